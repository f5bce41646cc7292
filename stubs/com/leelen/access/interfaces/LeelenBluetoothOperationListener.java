/*
 * Stand-in for the Leelen door SDK (com.leelen.access), which no registry serves: the callbacks of
 * a door operation.
 */
package com.leelen.access.interfaces;

import java.util.ArrayList;

public interface LeelenBluetoothOperationListener {
    void onSuccess(String devCode);

    void onFailure(String devCode, String errorCode);

    void onSelect(ArrayList gateInfos);
}
