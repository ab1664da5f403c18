package com.zenrinex.madv.gles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import java.util.ArrayList;

/**
 * Shows a panorama photo: bitmaps are decoded off the render thread and uploaded into the 2D source
 * slot on it.
 */
public class MadvImageTextureRenderer extends MadvTextureRenderer {

    private static final int DEFAULT_MAX_TEXTURE_SIZE = 4096;

    private int maxTextureSize = DEFAULT_MAX_TEXTURE_SIZE;
    /** Decoded bitmaps waiting for the render thread, in arrival order, each with who to ask before showing it. */
    private final ArrayList<Bitmap> pendingBitmaps = new ArrayList<>();
    private final ArrayList<ImageDecodeCallback> pendingCallbacks = new ArrayList<>();

    public MadvImageTextureRenderer(Context context, String imageURI, SurfaceTexture outputTexture, int outputWidth, int outputHeight, StateListener stateListener) {
        super(context, imageURI, outputTexture, outputWidth, outputHeight, stateListener);
        start();
    }

    @Override
    protected void initGLComponents() {
        super.initGLComponents();
        int[] size = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, size, 0);
        if (size[0] > 0)
            maxTextureSize = size[0];
    }

    /**
     * Decodes the file on a new thread, scaled down by powers of two to fit a texture.
     */
    public void setTextureWithBitmapSourcePathAsync(final String path, final ImageDecodeCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                options.inSampleSize = 1;
                while (options.outWidth / options.inSampleSize > maxTextureSize
                        || options.outHeight / options.inSampleSize > maxTextureSize)
                    options.inSampleSize *= 2;
                options.inJustDecodeBounds = false;
                Bitmap bitmap = BitmapFactory.decodeFile(path, options);
                if (bitmap == null) {
                    Log.e(TAG, "setTextureWithBitmapSourcePathAsync : can't decode " + path);
                    return;
                }
                postBitmap(bitmap, callback);
            }
        }, "ImageDecode").start();
    }

    /**
     * recycle: the renderer owns the bitmap and recycles it once shown; otherwise it takes a copy now,
     * since the caller may reuse the bitmap after this returns.
     */
    public void setTextureWithBitmapAsync(Bitmap bitmap, boolean recycle, ImageDecodeCallback callback) {
        if (bitmap == null || bitmap.isRecycled())
            return;
        Bitmap own = recycle ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, false);
        if (own != null)
            postBitmap(own, callback);
    }

    private synchronized void postBitmap(Bitmap bitmap, ImageDecodeCallback callback) {
        pendingBitmaps.add(bitmap);
        pendingCallbacks.add(callback);
        setNeedRedraw();
    }

    /**
     * Waiting bitmaps are offered to their callbacks in arrival order; the last one accepted is shown
     * from this frame on.
     */
    @Override
    public boolean draw() {
        while (true) {
            Bitmap bitmap;
            ImageDecodeCallback callback;
            synchronized (this) {
                if (pendingBitmaps.isEmpty())
                    break;
                bitmap = pendingBitmaps.remove(0);
                callback = pendingCallbacks.remove(0);
            }
            if (callback == null || callback.onImageDecodingDone(bitmap)) {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, sourceTextures[1]);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
                checkGlError("upload image");
                selectSourceTexture(1);
                setInputSize(bitmap.getWidth(), bitmap.getHeight());
            }
            bitmap.recycle();
        }
        return super.draw();
    }

    public interface ImageDecodeCallback {
        /**
         * Called on the render thread with the decoded bitmap; returning false drops it unshown.
         */
        boolean onImageDecodingDone(Object userData);
    }
}
