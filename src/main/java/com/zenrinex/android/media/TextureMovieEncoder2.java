package com.zenrinex.android.media;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Owns a started VideoEncoderCore and stops it off the GL thread: the muxer, the metadata passes and
 * the track threads can take a while.
 */
public class TextureMovieEncoder2 {

    private static final String TAG = "TextureMovieEncoder2";

    private final VideoEncoderCore encoderCore;

    public TextureMovieEncoder2(VideoEncoderCore encoderCore) {
        this.encoderCore = encoderCore;
    }

    /**
     * Stops and releases the encoder on a new thread, writing the gyro data into the file when asked,
     * then calls back on the main thread once the file is complete.
     */
    public void stopRecording(final MovieEncoderCallBack callBack, final boolean writeGyroData) {
        Thread stopThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.v(TAG, "stopRecording : releasing encoder");
                encoderCore.release(writeGyroData);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callBack.onRecordStopped();
                    }
                });
            }
        }, "TextureMovieEncoder2.stop");
        stopThread.start();
    }

    public interface MovieEncoderCallBack {
        void onRecordStopped();
    }
}
