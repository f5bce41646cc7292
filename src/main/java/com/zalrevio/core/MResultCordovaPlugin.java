/*
 * Lets subclasses answer without passing a CallbackContext around. Each call stores its context in
 * one field before the two-argument onExecute runs, and the success and error helpers reply
 * through that stored context.
 */
package com.zalrevio.core;

import com.zalrevio.core.exception.MArgumentException;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * A plug-in that keeps the CallbackContext of its latest call and answers through it.
 */
public abstract class MResultCordovaPlugin extends MCordovaPlugin {
    private CallbackContext mCallbackContext;

    @Override
    public boolean onExecute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException, MArgumentException {
        // Stored before dispatch so the helpers reach this call; each later call replaces it.
        mCallbackContext = callbackContext;
        return onExecute(action, args);
    }

    public abstract boolean onExecute(String action, JSONArray args) throws JSONException, MArgumentException;

    public CallbackContext getCallbackContext() {
        return mCallbackContext;
    }

    public void success() {
        mCallbackContext.success();
    }

    public void success(String message) {
        success(mCallbackContext, message);
    }

    public void error(int code, String msg) {
        error(mCallbackContext, code, msg);
    }
}
