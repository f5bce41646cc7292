/*
 * Checks MQueue's limit on items in flight and its quit. poll hands items out in order and blocks
 * once the limit is reached, until next() frees a slot. A forced quit releases both a blocked
 * poll, which then returns null, and a waiting non-forced quit.
 */
package com.zalrevio.plugin.aliyunoss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class MQueueTest {
    @Test
    public void keepsAtMostItsLimitInFlight() throws Exception {
        final MQueue<Integer> queue = new MQueue<>(Arrays.asList(1, 2, 3, 4, 5, 6), 4);
        for (int i = 1; i <= 4; i++) {
            assertEquals(Integer.valueOf(i), queue.poll());
        }
        CompletableFuture<Integer> fifth = CompletableFuture.supplyAsync(queue::poll);
        // The sleep is long enough that a poll ignoring the limit would have returned by now.
        Thread.sleep(300);
        assertTrue("a fifth bean went out while four were in flight", !fifth.isDone());
        queue.next();
        assertEquals(Integer.valueOf(5), fifth.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void aForcedQuitReleasesAWaitingPollAndQuit() throws Exception {
        final MQueue<Integer> queue = new MQueue<>(Arrays.asList(1, 2), 1);
        queue.poll();
        CompletableFuture<Integer> poll = CompletableFuture.supplyAsync(queue::poll);
        // quit(false) is expected to wait while an item is still in flight.
        CompletableFuture<Void> quit = CompletableFuture.runAsync(() -> queue.quit(false));
        Thread.sleep(300);
        queue.quit(true);
        assertEquals(null, poll.get(5, TimeUnit.SECONDS));
        quit.get(5, TimeUnit.SECONDS);
    }
}
