package com.zenrinex.madv.gles;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.zenrinex.android.media.MediaPlayer;
import com.zenrinex.android.media.TextureMovieEncoder2;

import java.io.File;

/**
 * Exports a panorama video offscreen: every frame the player decodes into getVideoTexture() is drawn
 * as the flat, stitched and filtered panorama at the export size and handed to a VideoEncodeLooper,
 * which encodes it into the output file.
 */
public class MadvVideoExportTextureRenderer extends MadvTextureRenderer {

    /** Longest wait for the player's next frame inside one draw, in milliseconds. */
    private static final long FRAME_WAIT_MS = 20;

    private final MediaPlayer mediaPlayer;
    private SurfaceTexture videoTexture = null;
    private boolean frameAvailable = false;
    private volatile VideoEncodeLooper videoEncodeLooper = null;

    /**
     * sourcePath is the video being exported (for its LUT and gyro data); the output file is given to
     * startEncoder().
     */
    public MadvVideoExportTextureRenderer(Context context, String sourcePath, TextureSurfaceRenderer.StateListener stateListener, MediaPlayer mediaPlayer) {
        super(context, sourcePath, null, VIDEO_WIDTH, VIDEO_HEIGHT, stateListener);
        this.mediaPlayer = mediaPlayer;
        // The export is the whole equirectangular panorama.
        panoramaMode = 0;
        // The player's frames pace the export; the render loop adds no frame delay of its own.
        setTargetFPS(1000.0f);
        start();
    }

    @Override
    protected void initGLComponents() {
        super.initGLComponents();
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, sourceTextures[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        selectSourceTexture(0);
        videoTexture = new SurfaceTexture(sourceTextures[0]);
        videoTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                synchronized (MadvVideoExportTextureRenderer.this) {
                    frameAvailable = true;
                    MadvVideoExportTextureRenderer.this.notifyAll();
                }
            }
        });
    }

    @Override
    protected void deinitGLComponents() {
        if (videoTexture != null) {
            videoTexture.release();
            videoTexture = null;
        }
        super.deinitGLComponents();
    }

    public SurfaceTexture getVideoTexture() {
        return videoTexture;
    }

    /**
     * The export size: the panorama is drawn to this size as well as read at it.
     */
    @Override
    public void setInputSize(int width, int height) {
        super.setInputSize(width, height);
        setOutputSize(width, height);
    }

    /**
     * Starts the encoder on the export size last set; displayMode goes into the file for players.
     */
    public void startEncoder(File outputFile, int displayMode, int qualityMode, boolean startNow) {
        VideoEncodeLooper looper = new VideoEncodeLooper(getEGLContext(), ctx);
        looper.startEncoder(outputFile, displayMode, qualityMode, mediaPlayer,
                getNextInputWidth(), getNextInputHeight(), startNow, false, false);
        videoEncodeLooper = looper;
    }

    public boolean isRunning() {
        VideoEncodeLooper looper = videoEncodeLooper;
        return looper != null && looper.isRunning();
    }

    /**
     * Ends the export; the callback runs on the main thread once the file is complete. Gyro data goes
     * into the file only when the frames were not already corrected with it.
     */
    public void stopEncoder(TextureMovieEncoder2.MovieEncoderCallBack callBack) {
        VideoEncodeLooper looper = videoEncodeLooper;
        videoEncodeLooper = null;
        if (looper != null)
            looper.stopEncoder(callBack, !isGyroAdjustEnabled());
    }

    /**
     * Draws and encodes only when the player has delivered a new frame, waiting briefly for it.
     */
    @Override
    public boolean draw() {
        synchronized (this) {
            if (!frameAvailable) {
                try {
                    wait(FRAME_WAIT_MS);
                } catch (InterruptedException ignored) {
                }
            }
            if (!frameAvailable || videoTexture == null)
                return false;
            frameAvailable = false;
        }
        videoTexture.updateTexImage();
        videoTexture.getTransformMatrix(textureMatrix);
        updateGyroData(videoTexture.getTimestamp(), 0);

        VideoEncodeLooper looper = videoEncodeLooper;
        boolean encoding = looper != null && looper.isEncoding();
        if (encoding) {
            looper.beginEncodingFrame(false);
            requestSnapshotTexture(outputWidth, outputHeight);
        }
        boolean drawn = super.draw();
        if (encoding)
            looper.endEncodingFrame(0, snapshotRenderTexture, false);
        return drawn;
    }
}
