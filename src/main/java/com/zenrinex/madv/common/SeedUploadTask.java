/*
 * Uploads a media file described by a Seed on the calling thread, blocking until the upload
 * returns, and reports the outcome through the seed's AsyncFileUploaderCallBack. obtain builds a
 * task only for a non-null seed whose host file passes Util.isNotValidFile. upload then takes one
 * of two paths: a WbFileUploader with the stored access token and status text, or an FDS path that
 * sends the thumbnail first and reuses the same uploader for the host file. Every callback names
 * the host file.
 */
package com.zenrinex.madv.common;

import foundation.fds.FdsParams;
import foundation.fds.FileUploader;
import foundation.fds.SimpleOnUploadListener;
import foundation.fds.UploadResult;
import foundation.fds.wb.WbFileUploader;
import foundation.fds.wb.WbParams;
import foundation.helper.SystemInfo;

import uikit.component.Util;

public class SeedUploadTask {

    private FileUploader mUploader;
    private AsyncFileUploader.AsyncFileUploaderCallBack callBack;
    private String localFilePath;
    private Seed mSeed;


    /**
     * Returns null for a null seed or a host file that fails the validity check, so callers must
     * test the result before calling upload.
     */
    public static SeedUploadTask obtain(Seed seed) {
        SeedUploadTask task = null;
        if (seed!= null && !Util.isNotValidFile(seed.hostFile)) {
            task = new SeedUploadTask();
            task.mSeed = seed;
            task.callBack = seed.hostCallback;
            task.localFilePath = seed.hostFile;
        }

        return task;
    }

    /**
     * Cancels whatever upload mUploader is running, so on the FDS path it stops either the
     * thumbnail or the host file, depending on timing.
     */
    public void cancelUpload() {
        if(mUploader != null) {
            mUploader.cancel();
        }
    }


    /**
     * forWb picks the path. wbStatusText is read only on the Wb path; thumbFile, thumbObjectName
     * and mediaType only on the FDS path.
     */
    public static class Seed {
        public boolean forWb;
        public AsyncFileUploader.AsyncFileUploaderCallBack hostCallback;
        public String wbStatusText;
        public String hostFile;
        public String hostObjectName;
        public int mediaType;
        public String thumbFile;
        public String thumbObjectName;

    }

    public void upload() {

        UploadResult result = null;

        if(mSeed.forWb) {
            WbParams params = new WbParams().accessToken(SystemInfo.getWbAccessToken())
                .statusText(mSeed.wbStatusText);
            params.pendingFile(mSeed.hostFile).listener(new SimpleOnUploadListener() {
                @Override
                public void onProgress(String localFile, int percent) {
                    if (callBack != null) {
                        callBack.onExecuteProgressUpdate(localFilePath, percent);
                    }
                }
            });
            mUploader = new WbFileUploader(params);

        } else {
            // The thumbnail goes in 10 MiB parts (10,485,760 bytes) with 5 retries and media type
            // 0. It has no listener, so no progress is reported for it.
            FdsParams thumbParams =  new FdsParams().pendingFile(mSeed.thumbFile).partSize(10*1024*1024).retryCount(5).mediaType(0).objectName(mSeed.thumbObjectName);
            mUploader = FileUploader.obtain(thumbParams);

            UploadResult thumbResult = mUploader.upload();

            // A failed or cancelled thumbnail upload is reported as a failure and ends the task
            // here, before the host file is sent and without going through onPostExecute.
            if( thumbResult == null || !thumbResult.isOk()) {
                if (callBack != null) {
                    callBack.onExecuteUploaderFail(localFilePath);
                }
                return;
            }

            // The host file uses 6 MiB parts (6,291,456 bytes) and the seed's mediaType, and reset
            // puts these params into the uploader that sent the thumbnail.
            FdsParams params = new FdsParams().pendingFile(mSeed.hostFile)
                    .retryCount(5).mediaType(mSeed.mediaType)
                    .partSize(6*1024*1024)
                    .objectName(mSeed.hostObjectName)
                    .listener(new SimpleOnUploadListener() {
                        @Override
                        public void onProgress(String localFile, int percent) {
                            if (callBack != null) {
                                callBack.onExecuteProgressUpdate(localFilePath, percent);
                            }
                        }
                    });

            mUploader.reset(params);
        }

        result = mUploader.upload();
        onPostExecute(result);
    }

    /**
     * Checks run in the order ok, cancel, timeout, invalid token, and the first match picks the
     * callback; a null result or anything else is reported as a failure.
     */
    protected void onPostExecute(UploadResult result) {
        if (callBack != null) {
            if (result == null) {
                callBack.onExecuteUploaderFail(localFilePath);
            } else {
                if (result.isOk()) {
                    callBack.onExecuteUploaderSuccess(localFilePath);
                } else if (result.isCancel()) {
                    callBack.onExecuteUploaderCancel(localFilePath);
                } else if(result.isTimeout()) {
                    callBack.onExecuteUploaderTimeout(localFilePath);
                } else if(result.isInvalidToken()) {
                    callBack.onWbAccessTokenInvalidate(localFilePath);
                } else {
                    callBack.onExecuteUploaderFail(localFilePath);
                }
            }
        }
    }
}
