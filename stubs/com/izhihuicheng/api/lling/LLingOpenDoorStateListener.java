/*
 * Stand-in for the LLing door SDK (com.izhihuicheng.api.lling), which no registry serves: the
 * callbacks of a door opening.
 */
package com.izhihuicheng.api.lling;

public interface LLingOpenDoorStateListener {
    void onOpenSuccess(String secretKey, String snCode, int foundType);

    void onOpenFaild(int errCode, int foundType, String secretKey, String snCode, String failReason);
}
