/*
 * Uploads one local file on a background thread through FileUploader and reports progress and
 * outcome to an optional AsyncFileUploaderCallBack. onPreExecute announces the start.
 * doInBackground builds FdsParams, taking the object name from the FDSParam and adding a listener
 * that feeds publishProgress. onProgressUpdate and onPostExecute then pass progress and the final
 * result back on the main thread. cancelUpload can reach the upload only through mUploader, which
 * exists once doInBackground has created it.
 */
package com.zenrinex.madv.common;

import android.os.AsyncTask;

import foundation.fds.FdsParams;
import foundation.fds.FileUploader;
import foundation.fds.SimpleOnUploadListener;
import foundation.fds.UploadResult;

import java.io.File;

/**
 * Runs one upload as an AsyncTask. The file that gets uploaded is the path passed to execute(),
 * but every callback reports the constructor's localFilePath.
 */
public class AsyncFileUploader extends AsyncTask<String, Integer, UploadResult> {


    private String localFilePath = null;
    private FDSParam param = null;
    private AsyncFileUploaderCallBack callBack = null;
    private FileUploader mUploader;

    public AsyncFileUploader(String localFilePath, FDSParam param, AsyncFileUploaderCallBack callBack) {
        this.localFilePath = localFilePath;
        this.param = param;
        this.callBack = callBack;
    }

    public interface AsyncFileUploaderCallBack {
        void onWbAccessTokenInvalidate(String localFile);
        void onExecuteProgressUpdate(String sourceFile, int progress);
        void onExecuteUploaderSuccess(String sourceFile);
        void onExecuteUploaderCancel(String sourceFile);
        void onExecuteUploaderTimeout(String sourceFile);
        void onExecuteUploaderFail(String sourceFile);
        void onPreExecuteUploader(String sourceFile);
    }

    /**
     * Until doInBackground has created mUploader this does nothing, so a cancel issued that early
     * is not seen by the upload.
     */
    public void cancelUpload() {
        if(mUploader != null) {
            mUploader.cancel();
        }
    }

    @Override
    protected void onPreExecute() {
        if (callBack != null) {
            callBack.onPreExecuteUploader(localFilePath);
        }
    }

    @Override
    protected UploadResult doInBackground(String... params) {
        String localFile = params[0];
        UploadResult result = null;
        File pendingFile = new File(localFile);
        // A missing file or a null FDSParam skips the upload and returns null, which onPostExecute
        // reports as a failure.
        if (pendingFile.exists() && param != null) {
            FdsParams params1 = new FdsParams().pendingFile(localFile).objectName(param.getFilename())
                    .listener(new SimpleOnUploadListener() {
                        @Override
                        public void onProgress(String localFile, int percent) {
                            publishProgress(percent);
                        }
                    });
            mUploader = new FileUploader(params1);
            result = mUploader.upload();
        }
        return result;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (callBack != null) {
            callBack.onExecuteProgressUpdate(localFilePath, values[0]);
        }
    }

    @Override
    protected void onPostExecute(UploadResult result) {
        if (callBack != null) {
            // Only success and cancel get their own callbacks here. A timeout or any other non-ok
            // result falls through to onExecuteUploaderFail, and this class calls neither
            // onWbAccessTokenInvalidate nor onExecuteUploaderTimeout.
            if (result == null) {
                callBack.onExecuteUploaderFail(localFilePath);
            } else {
                if (result.isOk()) {
                    callBack.onExecuteUploaderSuccess(localFilePath);
                } else if (result.isCancel()) {
                    callBack.onExecuteUploaderCancel(localFilePath);
                } else {
                    callBack.onExecuteUploaderFail(localFilePath);
                }
            }
        }
    }
}
