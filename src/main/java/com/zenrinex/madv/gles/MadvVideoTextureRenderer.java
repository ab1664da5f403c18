package com.zenrinex.madv.gles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import com.zenrinex.android.media.MediaPlayer;
import com.zenrinex.android.media.TextureMovieEncoder2;
import com.zenrinex.android.media.VideoEncoderCore;

import java.io.File;

/**
 * Shows a panorama video: the player decodes into getVideoTexture(), sampled as the external source
 * slot, with a still bitmap in the 2D slot until the first frame. It can also record what it shows
 * into a file through a VideoEncodeLooper sharing its EGL context.
 */
public class MadvVideoTextureRenderer extends MadvTextureRenderer {

    private SurfaceTexture videoTexture = null;
    private boolean frameAvailable = false;
    private boolean videoFrameShown = false;
    private Bitmap pendingThumbnail = null;

    private volatile VideoEncodeLooper videoEncodeLooper = null;

    public MadvVideoTextureRenderer(Context context, String videoURI, SurfaceTexture outputTexture, int outputWidth, int outputHeight, StateListener stateListener) {
        super(context, videoURI, outputTexture, outputWidth, outputHeight, stateListener);
        start();
    }

    @Override
    protected void initGLComponents() {
        super.initGLComponents();
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, sourceTextures[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        videoTexture = new SurfaceTexture(sourceTextures[0]);
        videoTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                synchronized (MadvVideoTextureRenderer.this) {
                    frameAvailable = true;
                }
                setNeedRedraw();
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

    /**
     * The texture the player renders into; it exists once the renderer has been prepared.
     */
    public SurfaceTexture getVideoTexture() {
        return videoTexture;
    }

    /**
     * A still shown until the video's first frame arrives.
     */
    public synchronized void setThumbnailSource(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled())
            return;
        pendingThumbnail = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        setNeedRedraw();
    }

    /**
     * Latches a new video frame, if one came, into the external texture: its transform becomes the
     * texture matrix and its time stamp picks the gyro data. Returns the texture then, else null.
     */
    protected SurfaceTexture updateVideoFrame() {
        boolean newFrame;
        Bitmap thumbnail;
        synchronized (this) {
            newFrame = frameAvailable;
            frameAvailable = false;
            thumbnail = pendingThumbnail;
            pendingThumbnail = null;
        }
        if (thumbnail != null) {
            if (!videoFrameShown) {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, sourceTextures[1]);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, thumbnail, 0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
                selectSourceTexture(1);
            }
            thumbnail.recycle();
        }
        if (!newFrame || videoTexture == null)
            return null;
        videoTexture.updateTexImage();
        videoTexture.getTransformMatrix(textureMatrix);
        updateGyroData(videoTexture.getTimestamp(), 0);
        if (!videoFrameShown) {
            videoFrameShown = true;
            selectSourceTexture(0);
        }
        return videoTexture;
    }

    @Override
    public boolean draw() {
        SurfaceTexture frame = updateVideoFrame();
        if (frame != null && listener instanceof StateListener)
            ((StateListener) listener).onSurfaceTextureTimestampUpdated(frame);

        VideoEncodeLooper looper = videoEncodeLooper;
        boolean capturing = looper != null && looper.isEncoding();
        if (capturing) {
            // Drawn into the snapshot texture at the capture size, which the encoder thread then
            // copies to its surface while this thread goes on.
            looper.beginEncodingFrame(false);
            requestSnapshotTexture(looper.getDestWidth(), looper.getDestHeight());
        }
        boolean drawn = super.draw();
        if (capturing)
            looper.endEncodingFrame(0, snapshotRenderTexture, false);
        return drawn;
    }

    /**
     * Starts recording what this renderer shows into the file, width x height, paused until
     * resumeVideoCapturing(). audioMix records the microphone too. The player's own sound is not
     * taken: outside an export it plays to the speaker.
     */
    public void setVideoCaptureOutput(File outputFile, MediaPlayer mediaPlayer, int width, int height, boolean audioMix) {
        if (videoEncodeLooper != null) {
            Log.e(TAG, "setVideoCaptureOutput : already capturing");
            return;
        }
        VideoEncodeLooper looper = new VideoEncodeLooper(getEGLContext(), ctx);
        looper.startEncoder(outputFile, panoramaMode, VideoEncoderCore.QualityModeOriginalMode, null,
                width, height, false, audioMix, true);
        videoEncodeLooper = looper;
    }

    public void pauseVideoCapturing() {
        VideoEncodeLooper looper = videoEncodeLooper;
        if (looper != null)
            looper.pauseEncoding();
    }

    public void resumeVideoCapturing() {
        VideoEncodeLooper looper = videoEncodeLooper;
        if (looper != null)
            looper.resumeEncoding();
    }

    /**
     * Ends the recording; the callback runs on the main thread once the file is complete.
     */
    public void finishVideoCapturing(TextureMovieEncoder2.MovieEncoderCallBack callBack) {
        VideoEncodeLooper looper = videoEncodeLooper;
        videoEncodeLooper = null;
        if (looper != null)
            looper.stopEncoder(callBack, false);
    }

    public interface StateListener extends TextureSurfaceRenderer.StateListener {
        void onSurfaceTextureTimestampUpdated(SurfaceTexture surfaceTexture);
    }
}
