/*
 * Bridges the page's upload and download calls to TransferUtils. onExecute parses args[0] into an
 * OssParams with one OssBean per file on the calling thread, so malformed JSON throws back to
 * Cordova at once. It then runs the transfer on Cordova's thread pool. ResultCallback turns each
 * transfer event into a PluginResult on the call's CallbackContext and keeps the callback open
 * until the call is over.
 */
package com.zalrevio.plugin.aliyunoss;

import com.zalrevio.core.MCordovaPlugin;
import com.zalrevio.core.exception.MArgumentException;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads or downloads files with Aliyun OSS. args[0] = {endPoint, federationAuthUrl, head, token,
 * multi, mode, files:[{bucketName, objectKey, filePath}]}.
 */
public class MAliyunOSS extends MCordovaPlugin {
    private static final String ACTION_UPLOAD = "upload";
    private static final String ACTION_DOWNLOAD = "download";

    public static class OssParams {
        public String endPoint;
        public String federationAuthUrl;
        public String head;
        public String mToken;
        public List<AliyunOssUtils.OssBean> fileParams;
        public boolean multi;
        /** 0 stops a multi transfer at its first failure, other modes go on. */
        public int mode;
    }

    @Override
    public boolean onExecute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException, MArgumentException {
        // Any other action returns false, which Cordova answers as an invalid action.
        final boolean upload = ACTION_UPLOAD.equals(action);
        if (!upload && !ACTION_DOWNLOAD.equals(action)) {
            return false;
        }
        JSONObject json = args.getJSONObject(0);
        final OssParams params = new OssParams();
        params.endPoint = json.getString("endPoint");
        params.federationAuthUrl = json.getString("federationAuthUrl");
        params.head = json.getString("head");
        params.mToken = json.getString("token");
        // A missing multi or mode reads as false or 0.
        params.multi = json.optBoolean("multi");
        params.mode = json.optInt("mode");
        params.fileParams = new ArrayList<>();
        // files is required; an empty array still hands TransferUtils an empty list.
        JSONArray files = json.getJSONArray("files");
        for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.getJSONObject(i);
            AliyunOssUtils.OssBean bean = new AliyunOssUtils.OssBean();
            bean.bucketName = file.getString("bucketName");
            bean.objectKey = file.getString("objectKey");
            bean.filePath = file.getString("filePath");
            params.fileParams.add(bean);
        }
        // The transfer runs off the WebView thread; returning true at once lets results arrive
        // later through callbackContext.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                TransferUtils.getInstance(getContext()).execute(params, new ResultCallback(callbackContext, params), upload);
            }
        });
        return true;
    }

    /** Turns a transfer's progress into results: all but the last keep the callback. */
    private class ResultCallback implements TransferUtils.ProgressCallback {
        private final CallbackContext callbackContext;
        private final OssParams params;

        ResultCallback(CallbackContext callbackContext, OssParams params) {
            this.callbackContext = callbackContext;
            this.params = params;
        }

        @Override
        public void onStart() {
            // Marks the start without data and keeps the callback open for the results that
            // follow.
            send(new PluginResult(PluginResult.Status.OK), true);
        }

        @Override
        public void onProgress(AliyunOssUtils.OssBean bean, long currentSize, long totalSize) {
            JSONObject progress = new JSONObject();
            try {
                // Each progress result reads like {"objectKey":"a.bin","current":100,"total":300}.
                progress.put("objectKey", bean.objectKey).put("current", currentSize).put("total", totalSize);
            } catch (JSONException e) {
                // put fails only on a null key or a non-finite double, and neither occurs here, so
                // any failure becomes an unchecked exception.
                throw new IllegalStateException(e);
            }
            send(new PluginResult(PluginResult.Status.OK, progress), true);
        }

        @Override
        public void onComplete() {
            // Completion releases the callback, so the page gets nothing further for this call.
            send(new PluginResult(PluginResult.Status.OK), false);
        }

        @Override
        public void onFailure(AliyunOssUtils.OssBean bean, String errMsg) {
            // An error ends the call unless the transfer is multi with a non-zero mode; with
            // multi=true and mode=1 the ERROR keeps the callback and the later files still report.
            send(new PluginResult(PluginResult.Status.ERROR, getErrJson(errMsg)), params.multi && params.mode != 0);
        }

        private void send(PluginResult result, boolean keepCallback) {
            // Cordova drops the callback after a result without keepCallback, so only the final
            // result of a call may be sent with false.
            result.setKeepCallback(keepCallback);
            callbackContext.sendPluginResult(result);
        }
    }
}
