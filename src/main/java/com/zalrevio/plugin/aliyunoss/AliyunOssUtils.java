/*
 * Wraps the Aliyun OSS client for one transfer. checkSTSToken must run first, because it creates
 * mOss with a credential provider that every transfer method then uses. The provider fetches
 * temporary keys from the token URL with OkHttp whenever the OSS SDK asks for them. Resumable
 * transfers run asynchronously and report through TransferUtils.ProgressCallback, sending progress
 * with the bean and ending in Completion. upload and download block and throw instead.
 */
package com.zalrevio.plugin.aliyunoss;

import android.content.Context;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.alibaba.sdk.android.oss.common.utils.BinaryUtil;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.OSSResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.ResumableDownloadRequest;
import com.alibaba.sdk.android.oss.model.ResumableDownloadResult;
import com.alibaba.sdk.android.oss.model.ResumableUploadRequest;
import com.alibaba.sdk.android.oss.model.ResumableUploadResult;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Transfers files with Aliyun OSS on temporary credentials from the app's token server.
 */
public class AliyunOssUtils {
    /**
     * One OkHttp client, shared by all instances, for the token requests.
     */
    private static final OkHttpClient HTTP = new OkHttpClient();
    private final Context mContext;
    private final String mEndPoint;
    /**
     * Null until checkSTSToken runs; each transfer method dereferences it, so calling one earlier
     * throws NullPointerException.
     */
    private OSS mOss;

    public static class OssBean {
        public String bucketName;
        public String objectKey;
        public String filePath;
    }

    private AliyunOssUtils(Context context, String endPoint) {
        // Keeps the application context so the instance does not hold the activity passed in.
        mContext = context.getApplicationContext();
        mEndPoint = endPoint;
    }

    /** An instance for one transfer: it holds the credentials of its checkSTSToken. */
    public static AliyunOssUtils getInstance(Context context, String endPoint) {
        return new AliyunOssUtils(context, endPoint);
    }

    /**
     * Uses the credentials that federationAuthUrl gives to a request with the header head: token.
     */
    public void checkSTSToken(final String federationAuthUrl, final String head, final String token) {
        // Nothing is fetched here: the SDK calls getFederationToken when it needs credentials, so
        // a refused token shows up as a transfer's failure.
        mOss = new OSSClient(mContext, mEndPoint, new OSSFederationCredentialProvider() {
            @Override
            public OSSFederationToken getFederationToken() throws ClientException {
                Request request = new Request.Builder().url(federationAuthUrl).header(head, token).build();
                // try-with-resources closes the response on every path, including the paths that
                // throw.
                try (Response response = HTTP.newCall(request).execute()) {
                    // A non-2xx answer becomes a ClientException that carries the status, e.g.
                    // "STS token refused: HTTP 401".
                    if (!response.isSuccessful()) {
                        throw new ClientException("STS token refused: HTTP " + response.code());
                    }
                    // The body must be a JSON object with the four string fields read below; a
                    // missing field throws JSONException, which is rewrapped in the catch.
                    JSONObject json = new JSONObject(response.body().string());
                    return new OSSFederationToken(json.getString("AccessKeyId"), json.getString("AccessKeySecret"),
                            json.getString("SecurityToken"), json.getString("Expiration"));
                } catch (IOException | JSONException e) {
                    // The provider method may throw only ClientException, so I/O and parse errors
                    // are wrapped, keeping the cause.
                    throw new ClientException("STS token: " + e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Resumable upload of bean's file, sent with its Content-MD5; throws only when that MD5 cannot
     * be computed.
     */
    public void resumeUpload(final OssBean bean, final TransferUtils.ProgressCallback callback) throws IOException {
        ObjectMetadata metadata = new ObjectMetadata();
        // Computing the MD5 reads the whole file; if that fails, the IOException leaves this
        // method before the upload or any callback starts.
        metadata.setContentMD5(BinaryUtil.calculateBase64Md5(bean.filePath));
        ResumableUploadRequest request = new ResumableUploadRequest(bean.bucketName, bean.objectKey,
                bean.filePath, metadata);
        // Progress is passed on with the bean, so one callback can tell the files of a multi
        // transfer apart.
        request.setProgressCallback(new OSSProgressCallback<ResumableUploadRequest>() {
            @Override
            public void onProgress(ResumableUploadRequest request, long currentSize, long totalSize) {
                callback.onProgress(bean, currentSize, totalSize);
            }
        });
        mOss.asyncResumableUpload(request, new Completion<ResumableUploadRequest, ResumableUploadResult>(bean, callback));
    }

    /**
     * Resumable download of the object to bean's file.
     */
    public void resumeDownload(final OssBean bean, final TransferUtils.ProgressCallback callback) {
        // The fourth argument is the SDK's checkpoint directory, and the app's cache dir is used
        // for it.
        ResumableDownloadRequest request = new ResumableDownloadRequest(bean.bucketName, bean.objectKey,
                bean.filePath, mContext.getCacheDir().getPath());
        // The raw OSSProgressCallback delivers the request as Object; only the sizes are passed
        // on.
        request.setProgressListener(new OSSProgressCallback() {
            @Override
            public void onProgress(Object request, long currentSize, long totalSize) {
                callback.onProgress(bean, currentSize, totalSize);
            }
        });
        mOss.asyncResumableDownload(request, new Completion<ResumableDownloadRequest, ResumableDownloadResult>(bean, callback));
    }

    /**
     * Blocks the calling thread; errors are thrown, not reported through a callback.
     */
    public void upload(String bucketName, String objectKey, String filePath) throws ClientException, ServiceException {
        mOss.putObject(new PutObjectRequest(bucketName, objectKey, filePath));
    }

    public void download(String bucketName, String objectKey, String filePath) throws ClientException, ServiceException, IOException {
        // Copies the object's stream into filePath, creating or truncating that file.
        InputStream in = mOss.getObject(new GetObjectRequest(bucketName, objectKey)).getObjectContent();
        try (BufferedSink sink = Okio.buffer(Okio.sink(new File(filePath)))) {
            sink.writeAll(Okio.source(in));
        }
    }

    /** Ends a resumable transfer with onComplete or onFailure. */
    private static class Completion<R extends OSSRequest, T extends OSSResult> implements OSSCompletedCallback<R, T> {
        private final OssBean bean;
        private final TransferUtils.ProgressCallback callback;

        Completion(OssBean bean, TransferUtils.ProgressCallback callback) {
            this.bean = bean;
            this.callback = callback;
        }

        @Override
        public void onSuccess(R request, T result) {
            // The bean is not passed on, because onComplete takes no arguments.
            callback.onComplete();
        }

        @Override
        public void onFailure(R request, ClientException clientException, ServiceException serviceException) {
            // A server error code CODE with raw message MSG gives "CODE: MSG"; without a server
            // error, the client exception's message is used.
            callback.onFailure(bean, serviceException != null ? serviceException.getErrorCode() + ": "
                    + serviceException.getRawMessage() : clientException.getMessage());
        }
    }
}
