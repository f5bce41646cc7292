/*
 * Gives the app's Cordova plug-ins one entry point. execute hands each call to the subclass's
 * onExecute and turns an MArgumentException into an error result, while a JSONException still
 * reaches Cordova. Every error helper builds the same {code, msg} object, so the page reads
 * failures one way. getUiHandler and getContext give subclasses the main thread and the hosting
 * activity.
 */
package com.zalrevio.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zalrevio.core.exception.MArgumentException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The base of the app's plug-ins: hands each call to onExecute and answers errors as
 * {"code":…, "msg":…}.
 */
public abstract class MCordovaPlugin extends CordovaPlugin {
    /**
     * Created lazily on first use, shared by every plug-in instance and bound to the main looper.
     */
    private static Handler sUiHandler;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        try {
            return onExecute(action, args, callbackContext);
        } catch (MArgumentException e) {
            error(callbackContext, e.getMessage());
            return true;
        }
    }

    public abstract boolean onExecute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException, MArgumentException;

    public void success(CallbackContext callbackContext, String message) {
        callbackContext.success(message);
    }

    public void success(CallbackContext callbackContext, JSONArray message) {
        callbackContext.success(message);
    }

    public void error(CallbackContext callbackContext, JSONObject message) {
        callbackContext.error(message);
    }

    public void error(CallbackContext callbackContext, int code, String msg) {
        error(callbackContext, getErrJson(code, msg));
    }

    public void error(CallbackContext callbackContext, String msg) {
        error(callbackContext, getErrJson(msg));
    }

    public JSONObject getErrJson(String msg) {
        return getErrJson(-1, msg);
    }

    public JSONObject getErrJson(int code, String msg) {
        JSONObject json = new JSONObject();
        // For example getErrJson("bad file") gives {"code":-1,"msg":"bad file"}; a failing put is
        // only logged, and the partly filled object is still returned.
        try {
            json.put("code", code);
            json.put("msg", msg);
        } catch (JSONException e) {
            L.e("MCordovaPlugin", "getErrJson", e);
        }
        return json;
    }

    public static synchronized Handler getUiHandler() {
        if (sUiHandler == null) {
            sUiHandler = new Handler(Looper.getMainLooper());
        }
        return sUiHandler;
    }

    public Context getContext() {
        return cordova.getActivity();
    }
}
