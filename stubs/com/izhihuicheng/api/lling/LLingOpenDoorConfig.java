/*
 * Stand-in for the LLing door SDK (com.izhihuicheng.api.lling), which no registry serves: which
 * doors a scan or an opening is for.
 */
package com.izhihuicheng.api.lling;

public class LLingOpenDoorConfig {
    final String[] keys;

    public LLingOpenDoorConfig(int type, String[] keys) {
        this.keys = keys;
    }
}
