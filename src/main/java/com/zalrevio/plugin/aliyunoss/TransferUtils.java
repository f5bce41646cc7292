/*
 * Runs OSS uploads or downloads for a list of file beans and reports to an optional
 * ProgressCallback. execute checks the params and then picks one of two paths. The single path
 * hands only the first bean to the resumable transfer of AliyunOssUtils. The multi path feeds
 * every bean through an MQueue onto a four-thread pool, and the calling thread blocks in poll and
 * then in quit(false) until the batch ends. Each worker ends with executeSuccess, which calls next
 * on the queue, or executeFail, which calls next or force-quits it, and so the queue's counts
 * drive onProgress and onComplete.
 */
package com.zalrevio.plugin.aliyunoss;

import android.content.Context;

import com.zalrevio.core.L;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TransferUtils {
    private static final String TAG = "TransferUtils";
    /**
     * The pool has four threads, and MQueue's default in-flight limit is also four, so one batch
     * can keep every pool thread busy. The pool belongs to the singleton, so every execute call
     * shares it.
     */
    private ExecutorService mThreadPool;
    /**
     * Only the context passed to the first getInstance call is kept. Contexts passed later are
     * ignored.
     */
    private Context mContext;

    public interface ProgressCallback {
        /**
         * 文件传输开始
         */
        void onStart();

        /**
         * 文件传输进度
         */
        void onProgress(AliyunOssUtils.OssBean bean, long currentSize, long totalSize);

        /**
         * 文件传输结束
         */
        void onComplete();

        /**
         * 文件传输出错
         */
        void onFailure(AliyunOssUtils.OssBean bean,String errMsg);
    }

    /**
     * This field is volatile so that the double-checked locking in getInstance hands other threads
     * a fully constructed instance.
     */
    private static volatile TransferUtils sInstance = null;

    public static TransferUtils getInstance(Context context) {
        if (sInstance == null) {
            synchronized (TransferUtils.class) {
                if (sInstance == null) {
                    sInstance = new TransferUtils(context);
                }
            }
        }
        return sInstance;
    }

    private TransferUtils(Context context) {
        mThreadPool = Executors.newFixedThreadPool(4);
        mContext = context;
    }

    /**
     * Null params, a null file list or an empty file list are only logged, and the callback is
     * never told. In multi mode this call blocks the caller until the whole batch has finished or
     * been aborted.
     */
    public void execute(final MAliyunOSS.OssParams ossParams, final ProgressCallback callback, final boolean upload) {
        if (ossParams == null || ossParams.fileParams == null || ossParams.fileParams.size() == 0) {
            L.d(TAG, "参数不合法");
            return;
        }
        if(!ossParams.multi){
            executeSingle(ossParams,callback,upload);
        }else{
            executeMulti(ossParams,callback,upload);
        }
    }
    
    /**
     * The STS token is checked before the transfer. Beans after the first are ignored. Only an
     * IOException from resumeUpload is caught here, and it is reported as an MD5 check failure.
     * onStart is not called on this path.
     */
    private void executeSingle(MAliyunOSS.OssParams ossParams, ProgressCallback callback, boolean upload) {
        final AliyunOssUtils oss = AliyunOssUtils.getInstance(mContext, ossParams.endPoint);
        oss.checkSTSToken(ossParams.federationAuthUrl, ossParams.head, ossParams.mToken);
        AliyunOssUtils.OssBean ossBean = ossParams.fileParams.get(0);
        if(upload){
            try {
                oss.resumeUpload(ossBean,callback);
            } catch (IOException e) {
                L.e(TAG,"md5校验失败:",e);
                notifyFailure(callback,ossBean,"md5校验失败:"+e.getMessage());
            }
        }else{
            oss.resumeDownload(ossBean,callback);
        }
    }
    
    /**
     * onStart fires once, before any bean is handed out. poll blocks while four beans are in
     * flight, and each non-null bean is submitted to the pool.
     */
    private void executeMulti(final MAliyunOSS.OssParams ossParams, final ProgressCallback callback, final boolean upload) {
        final AliyunOssUtils oss = AliyunOssUtils.getInstance(mContext, ossParams.endPoint);
        oss.checkSTSToken(ossParams.federationAuthUrl, ossParams.head, ossParams.mToken);
        notifyStart(callback);

        final MQueue<AliyunOssUtils.OssBean> queue = new MQueue<AliyunOssUtils.OssBean>(ossParams.fileParams);
        while (true) {
            final AliyunOssUtils.OssBean bean = queue.poll();
            // null means no beans are left, either all handed out or cleared by a forced quit. A
            // non-forced quit blocks until every bean has called next() or a forced quit, then
            // reports completion if every bean is counted. After a forced quit, onComplete is skipped.
            if (bean == null) {
                if (!queue.isQuited()) {
                    queue.quit(false);
                    if (queue.current() == queue.size()) {
                        notifyComplete(callback);
                    }
                }
                break;
            }
            // Each task ends in executeSuccess or executeFail, so every bean it takes gives the
            // queue exactly one next call or a forced quit. Without that, quit(false) on the
            // submitting thread would never return.
            mThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    if(upload) {
                        upload(bean,queue,ossParams,callback,oss);
                    } else {
                        download(bean,queue,ossParams,callback,oss);
                    }
                }
            });
    
        }
    }

    /**
     * Any exception from the blocking download goes to executeFail, which applies the params'
     * mode.
     */
    public void download(final AliyunOssUtils.OssBean bean,final MQueue<AliyunOssUtils.OssBean> queue, final MAliyunOSS.OssParams ossParams, final ProgressCallback callback, final AliyunOssUtils oss) {
        try {
            oss.download(bean.bucketName,bean.objectKey,bean.filePath);
            executeSuccess(callback,queue,bean);
        }catch (Exception e){
            L.e(TAG, "uploadOss Exception:", e);
            executeFail(callback,queue,bean,e.getMessage(),ossParams.mode);
        }
    }
    
    /**
     * If the local file is missing, the bean fails before any OSS call is made.
     */
    public void upload(final AliyunOssUtils.OssBean bean,
                       final MQueue<AliyunOssUtils.OssBean> queue,
                       final MAliyunOSS.OssParams ossParams,
                       final ProgressCallback callback,
                       final AliyunOssUtils oss) {
        try {
            if (!new File(bean.filePath).exists()) {
                L.e(TAG, "upload !file.exist()." +bean.filePath);
                executeFail(callback,queue,bean,"file not exists, filePath="+bean.filePath,ossParams.mode);
            } else {
                oss.upload(bean.bucketName,bean.objectKey,bean.filePath);
                executeSuccess(callback,queue,bean);
            }
        }catch (Exception e){
            L.e(TAG, "uploadOss Exception:", e);
            executeFail(callback,queue,bean,e.getMessage(),ossParams.mode);
        }
    }

    /**
     * Mode 0 force-quits the queue. That clears the beans not yet handed out and wakes the
     * submitting thread, which then skips onComplete. Any other mode counts the failed bean
     * through next, so the batch goes on. Example: with 3 beans in mode 1 and one failure, current
     * reaches 3 == size, and onComplete follows the single onFailure.
     */
    private void executeFail(ProgressCallback callback, MQueue<AliyunOssUtils.OssBean> queue, AliyunOssUtils.OssBean bean,String errMsg, int mode) {
        notifyFailure(callback,bean, errMsg);
        if(mode==0){
            queue.quit(true);
        }else{
            queue.next();
        }
    }

    /**
     * Holding the queue's monitor across next and current makes each report carry the count this
     * bean produced, for example 2 of 5. onProgress runs while that monitor is held.
     */
    private void executeSuccess(ProgressCallback callback, MQueue<AliyunOssUtils.OssBean> queue, AliyunOssUtils.OssBean bean) {
        L.d(TAG, "postFileByOss upload success., filePath:" + bean.filePath);
        synchronized (queue) {
            queue.next();
            notifyProgress(callback,bean,queue.current(),queue.size());
        }
    }

    /**
     * Each notify helper skips a null callback. In multi mode, onStart and onComplete run on the
     * submitting thread, while onProgress and onFailure run on pool threads.
     */
    private void notifyStart(final ProgressCallback callback) {
        if (callback == null) return;
        callback.onStart();
    }

    private void notifyProgress(final ProgressCallback callback, AliyunOssUtils.OssBean bean, int current, int size) {
        if (callback == null) return;
        callback.onProgress(bean, current, size);
    }

    private void notifyComplete(final ProgressCallback callback) {
        if (callback == null) return;
        callback.onComplete();
    }

    private void notifyFailure(final ProgressCallback callback, AliyunOssUtils.OssBean bean,String errMsg) {
        if (callback == null) return;
        callback.onFailure(bean,errMsg);
    }
    
    
    
}
