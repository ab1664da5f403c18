/*
 * Uploads a seed's thumbnail file and then its host file on a background thread, and reports
 * progress and the outcome to the seed's host callback, always keyed by the host file path. A task
 * exists only when uploadSeed starts it. The host upload runs only after the thumbnail upload
 * succeeds, on the same uploader reset with new parameters. Only the host upload reports progress,
 * and cancelUpload stops both the uploader and the task.
 */
package com.zenrinex.madv.common;

import android.os.AsyncTask;

import foundation.fds.FdsParams;
import foundation.fds.FileUploader;
import foundation.fds.SimpleOnUploadListener;
import foundation.fds.UploadResult;

import uikit.component.Util;

public class SeedUploadTaskWIthAsync extends AsyncTask<Void ,Integer ,UploadResult>{
    /**
     * One upload job made of two file and object-name pairs; thumbFile and thumbObjectName go
     * first, and hostFile and hostObjectName follow only after the thumbnail succeeds.
     */
    public static class Seed{
        public String hostFile;
        public String hostObjectName;
        public String thumbFile;
        public String thumbObjectName;
        public AsyncFileUploader.AsyncFileUploaderCallBack hostCallback;     //seed 定义回调；
    }

    private AsyncFileUploader.AsyncFileUploaderCallBack callBack;
    private String localFilePath;
    private FileUploader mUploader;
    private Seed mSeed;
   /**
    * Returns null, and starts nothing, when the seed is null or Util.isNotValidFile rejects
    * hostFile. THREAD_POOL_EXECUTOR lets several seeds upload in parallel instead of queuing on
    * AsyncTask's serial default executor.
    */
   public static  SeedUploadTaskWIthAsync uploadSeed(Seed seed){
        SeedUploadTaskWIthAsync task = null;
        if (seed != null && !Util.isNotValidFile(seed.hostFile)){
            task  = new SeedUploadTaskWIthAsync();
            task.mSeed = seed;
            task.callBack = seed.hostCallback;
            task.localFilePath = seed.hostFile;
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return task;
    }

    /**
     * Does nothing until doInBackground has assigned mUploader. After that, cancel(true) makes
     * AsyncTask call onCancelled in place of onPostExecute.
     */
    public void cancelUpload(){
        if (mUploader != null){
            mUploader.cancel();
            cancel(true);
        }
    }

    @Override
    protected void onPreExecute() {
        if (callBack != null){
            callBack.onPreExecuteUploader(mSeed.hostFile);
        }
    }

    @Override
    protected UploadResult doInBackground(Void... params) {
        // The thumbnail is sent in 10 MiB parts and has no listener, so it reports no progress.
        FdsParams param = new FdsParams()
                .pendingFile(mSeed.thumbFile)
                .partSize(10*1024*1024)
                .objectName(mSeed.thumbObjectName);
        mUploader = FileUploader.obtain(param);
        UploadResult thumbResult = mUploader.upload();
        // When the thumbnail result is null or not ok, that result is returned unchanged and is
        // reported against hostFile.
        if (thumbResult != null && thumbResult.isOk()){
         // The host file gets 6 MiB parts and 5 retries, and its listener forwards progress to
         // onProgressUpdate on the main thread.
         FdsParams fdsParams = new FdsParams()
               .pendingFile(mSeed.hostFile)
                .retryCount(5)
                 .partSize(6*1024*1024)
                .objectName(mSeed.hostObjectName)
                .listener(new SimpleOnUploadListener() {
                    @Override
                    public void onProgress(String file, int progress) {
                        publishProgress(progress);
                    }
                });
         // Reusing mUploader through reset means cancelUpload reaches whichever of the two uploads
         // is running.
         thumbResult = mUploader.reset(fdsParams).upload();
        }
        return thumbResult;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (callBack != null){
            callBack.onExecuteProgressUpdate(localFilePath,values[0]);
        }
    }

    @Override
    protected void onPostExecute(UploadResult result) {
        // A null result or any result that is neither ok nor cancelled counts as a failure.
        if (callBack != null){
            if (result == null)
                callBack.onExecuteUploaderFail(localFilePath);
            else if (result.isOk())
                callBack.onExecuteUploaderSuccess(localFilePath);
            else if (result.isCancel()){
                callBack.onExecuteUploaderCancel(localFilePath);
            }else {
                callBack.onExecuteUploaderFail(localFilePath);
            }

        }
    }

    @Override
    protected void onCancelled(UploadResult result) {
        if (callBack != null){
            callBack.onExecuteUploaderCancel(localFilePath);
        }
    }

}
