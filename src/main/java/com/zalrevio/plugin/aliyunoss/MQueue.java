package com.zalrevio.plugin.aliyunoss;

import java.util.LinkedList;
import java.util.List;

/**
 * Hands out beans to worker threads and counts finished ones. Every bean taken by poll must be
 * followed by exactly one next(), or a non-forced quit returns only at a forced one.
 */
public class MQueue<T> {
	private static final int RUNNING_LIMIT = 4;
	private int current;
	private int runningCount;
	private LinkedList<T> beans = new LinkedList<T>();
	private volatile int size = 0;
	private boolean quit = false;
	private int runningLimit = RUNNING_LIMIT;

	public MQueue(List<T> beans, int limit) {
		this.beans.addAll(beans);
		this.size = beans.size();
		runningLimit = limit;
	}
	public MQueue(List<T> beans) {
		this(beans,RUNNING_LIMIT);
	}

	public int size() {
		return this.size;
	}

	public synchronized int current() {
		return this.current;
	}

	/**
	 * Blocks while runningLimit beans are in flight and no quit has come. Returns null once beans
	 * are drained or have been cleared by quit.
	 */
	public synchronized T poll() {
		while(runningCount>=runningLimit && !quit){
			try {
				wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		T poll = beans.pollFirst();
		if(poll!=null){
			runningCount++;
		}
		return poll;
	}

	public synchronized void next() {
		current++;
		runningCount--;
		this.notifyAll();
	}
	
	public synchronized void quit(boolean force) {
		if(quit){
			return;
		}
		if(!force){
			while(current<size && !quit){
				try {
					wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}	
		}
		beans.clear();
		quit = true;
		this.notifyAll();
	}
	public synchronized boolean isQuited() {
		return quit;
	}
}
