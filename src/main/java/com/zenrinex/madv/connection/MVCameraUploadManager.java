/*
 * Runs one file upload to a camera as a small state machine. start() runs on a background thread
 * and computes the file's size and MD5 before sending the put-file command. An OK reply makes
 * sendBytes() register a listener for the camera's put-file completion reply and then stream the
 * bytes over the data connection. Each ending path goes through finish(). The task's monitor
 * guards mRunning, mCancelled and mTransfer, so cancel() from another thread and the upload path
 * see one consistent state. Whichever outcome reaches finish() first is the single callback posted
 * to the main looper.
 */
package com.zenrinex.madv.connection;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.annotations.Expose;
import com.zenrinex.madv.connection.ambaresponse.AMBACancelFileTransferResponse;
import com.zenrinex.madv.connection.ambaresponse.AMBAPutFileResponse;

import java.io.File;
import java.io.IOException;

/**
 * Uploads a file (camera firmware, remote-control firmware) to a camera path: the put-file command
 * announces size and MD5, the bytes go over the data channel, and the camera confirms with a
 * put_file_complete notification once it checked them. For the camera firmware the camera then
 * restarts to install it; the result is read after the next connection as the update state.
 */
public class MVCameraUploadManager {

    private static final MVCameraUploadManager INSTANCE = new MVCameraUploadManager();

    public static MVCameraUploadManager getInstance() {
        return INSTANCE;
    }

    /**
     * Starts the task; its callbacks run on the UI thread.
     */
    public void updateHardwareVersion(final UpdateHardwareTask task) {
        // start() hashes the whole file before sending anything, so it runs on its own named
        // thread rather than the caller's.
        new Thread(new Runnable() {
            @Override
            public void run() {
                task.start();
            }
        }, "camera-upload").start();
    }

    /**
     * The put-file command.
     */
    static class PutFileRequest extends AMBARequest {
        @Expose
        long size;
        @Expose
        String md5sum;

        PutFileRequest(ResponseListener listener) {
            super(listener, AMBAPutFileResponse.class);
        }
    }

    public static class UpdateHardwareTask {
        private final String mLocalFilePath;
        private final String mRemotePath;
        private final Callback mCallback;
        private final Handler mUiHandler = new Handler(Looper.getMainLooper());
        /** guarded by this */
        private boolean mRunning;
        /**
         * Also guarded by this. Only cancel() sets it and only start() clears it, and once it is
         * set finish() reports onCancel whatever the actual result was.
         */
        private boolean mCancelled;
        /**
         * Handle for the data transfer. It stays null until sendBytes() stores it, and cancel()
         * stops it only when it is present.
         */
        private DATAConnectManager.Transfer mTransfer;

        /**
         * callback may be null for an upload nobody watches.
         */
        public UpdateHardwareTask(String localFilePath, String remotePath, Callback callback) {
            mLocalFilePath = localFilePath;
            mRemotePath = remotePath;
            mCallback = callback;
        }

        /**
         * Stops a running upload; onCancel follows. Does nothing once the upload ended.
         */
        public void cancel() {
            // The flag is set and the transfer is cancelled under the lock. sendBytes() rechecks
            // the flag under the same lock after storing its handle, so a cancel arriving in
            // between is not lost.
            synchronized (this) {
                if (!mRunning || mCancelled) {
                    return;
                }
                mCancelled = true;
                if (mTransfer != null) {
                    mTransfer.cancel();
                }
            }
            // Sent outside the lock, with no listener, so its reply is ignored. onCancel is
            // reported only once some path reaches finish().
            AMBARequest request = new AMBARequest(null, AMBACancelFileTransferResponse.class);
            request.msg_id = AMBARequest.MSG_CANCEL_TRANSFER;
            MVCameraClient.getInstance().sendRequest(request);
        }

        void start() {
            // A second start() while running is ignored. After finish() clears mRunning the same
            // task can start again with a cleared flag and no transfer.
            synchronized (this) {
                if (mRunning) {
                    return;
                }
                mRunning = true;
                mCancelled = false;
                mTransfer = null;
            }
            final File file = new File(mLocalFilePath);
            PutFileRequest request = new PutFileRequest(new AMBARequest.ResponseListener() {
                @Override
                public void onResponseReceived(AMBAResponse response) {
                    // A non-OK rval means the camera refused the file. That is reported as
                    // UPDATE_FAILED with the rval as the callback's error code; otherwise the
                    // bytes follow.
                    if (response.rval != AMBARequest.RVAL_OK) {
                        finish(Result.UPDATE_FAILED, response.rval);
                    } else {
                        sendBytes(file);
                    }
                }

                @Override
                public void onResponseError(AMBARequest request, int error, String msg) {
                    // A command-level error counts as UPLOAD_FAILED, and onUploadFailed carries no
                    // code.
                    finish(Result.UPLOAD_FAILED, error);
                }
            });
            request.msg_id = AMBARequest.MSG_PUT_FILE;
            request.param = mRemotePath;
            request.size = file.length();
            try {
                request.md5sum = DATAConnectManager.md5(file);
            } catch (IOException e) {
                // mRunning is already true here, so this finish() reports the failure (or
                // onCancel) and resets the task.
                finish(Result.UPLOAD_FAILED, AMBARequest.RVAL_FAIL);
                return;
            }
            MVCameraClient.getInstance().sendRequest(request);
        }

        private void sendBytes(File file) {
            // The listener is installed before any byte is sent, so the camera's completion reply
            // cannot arrive unheard. Its rval decides between COMPLETED and UPLOAD_FAILED.
            MVCameraClient.getInstance().setPutFileListener(new AMBARequest.ResponseListener() {
                @Override
                public void onResponseReceived(AMBAResponse response) {
                    finish(response.rval == AMBARequest.RVAL_OK ? Result.COMPLETED : Result.UPLOAD_FAILED, response.rval);
                }

                @Override
                public void onResponseError(AMBARequest request, int error, String msg) {
                    finish(Result.UPLOAD_FAILED, error);
                }
            });
            DATAConnectManager.Transfer transfer = DATAConnectManager.getInstance().send(file, new DATAConnectManager.TransferCallback() {
                // Starts at -1 so the first progress event, even 0%, is posted.
                private int mPercent = -1;

                @Override
                public void onProgress(long done, long total) {
                    // done*100 is computed in long before the division, so large files do not
                    // overflow int. For example, 512 of 2048 bytes gives 25. A zero total reports
                    // 100, and only changed values are posted to the UI.
                    final int percent = total > 0 ? (int) (done * 100 / total) : 100;
                    if (percent != mPercent && mCallback != null) {
                        mPercent = percent;
                        mUiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mCallback.onProgress(percent);
                            }
                        });
                    }
                }

                @Override
                public void onCompleted(boolean success) {
                    // Success needs nothing here, because the result comes from the camera's
                    // reply. On failure the listener is removed so a later reply is not taken as
                    // this upload's result.
                    if (!success) {
                        MVCameraClient.getInstance().setPutFileListener(null);
                        finish(Result.UPLOAD_FAILED, AMBARequest.RVAL_FAIL);
                    }
                }
            });
            // Storing the handle and rechecking the flag under cancel()'s lock covers a cancel()
            // that ran while send() was starting and still saw mTransfer as null.
            synchronized (this) {
                mTransfer = transfer;
                if (mCancelled) {
                    transfer.cancel();
                }
            }
        }

        private enum Result {COMPLETED, UPLOAD_FAILED, UPDATE_FAILED}

        /**
         * The first call of a run clears mRunning and every later call returns at once, so exactly
         * one outcome is reported per run.
         */
        private void finish(final Result result, final int error) {
            final boolean cancelled;
            synchronized (this) {
                if (!mRunning) {
                    return;
                }
                mRunning = false;
                cancelled = mCancelled;
            }
            // The running state is reset even without a callback, so the task still ends.
            if (mCallback == null) {
                return;
            }
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (cancelled) {
                        mCallback.onCancel();
                    } else if (result == Result.COMPLETED) {
                        mCallback.onCompleted();
                    } else if (result == Result.UPDATE_FAILED) {
                        mCallback.onUpdateFailed(error);
                    } else {
                        mCallback.onUploadFailed();
                    }
                }
            });
        }

        /**
         * Every method is called on the main looper, and onUpdateFailed receives the camera's
         * rval.
         */
        public interface Callback {
            void onCompleted();

            void onCancel();

            void onUploadFailed();

            void onUpdateFailed(int errorCode);

            void onProgress(int percent);
        }
    }
}
