/*
 * Shows a still photo in a panorama view: once the texture surface exists and an image URI is set,
 * any old renderer is stopped and an image texture renderer is built. When that renderer reports
 * it is prepared, the loaded flag is reset and the thumbnail, if one is set, is loaded first,
 * followed by the full image. Existing local files are decoded by the renderer from their path;
 * other URIs are fetched as bitmaps through Fresco's image pipeline and passed to the renderer.
 * The full-image callbacks set mImageLoaded under the view's lock, and the thumbnail callbacks
 * check it, so a thumbnail finishing late returns false and posts nothing. Progress goes to the
 * main loop as integer messages.
 */
package module.mediaplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.zenrinex.madv.gles.MadvImageTextureRenderer;
import com.zenrinex.madv.gles.TextureSurfaceRenderer;

import foundation.helper.SystemInfo;

import java.io.File;

/**
 * 静态相片播放组件
 */

public class ImagePlayerControlView extends PanoramaControlView {

    public static final String TAG = "QD.ImagePlayer";

    private String mImageURI;
    /**
     * Guarded by synchronized(this) because decode callbacks can run on other threads; set by
     * full-image callbacks, read by thumbnail callbacks, reset on each renderer preparation.
     */
    private boolean mImageLoaded = false;

    public ImagePlayerControlView(Context context) {
        this(context, null);
        this.mIsPhoneGyroEnabled = SystemInfo.getPhoneGyroStatus(0);
    }

    public ImagePlayerControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mIsPhoneGyroEnabled = SystemInfo.getPhoneGyroStatus(0);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The loading view is on from inflation until the message handling in the main loop
        // changes it.
        showLoadingView(true);
    }

    @Override
    protected void createTextureRenderer(int width, int height) {
        // 创建渲染器
        mRenderer = new MadvImageTextureRenderer(getContext(),
                mImageURI, getTextureView().getSurfaceTexture(),
                width, height, this);

        // 更新陀螺仪开关
        setPhoneGyroEnabled(isPhoneGyroEnabled(), false);
    }

    public void setImageURI(String URI) {
        Log.d(TAG, URI);
        // This only stores the URI; a renderer that already exists loads it through updateImage.
        this.mImageURI = URI;
    }

    public void updateImage() {
        // Before the renderer is ready, the load is left to onSurfaceRendererPrepared.
        if (mRenderer != null && mRenderer.isReady()) {
            // 加载原始相片
            loadImage();
        }
    }

    private void loadThumbnail() {
        if (!TextUtils.isEmpty(mThumbnailURI)) {
            String localThumbnailPath = null;
            Uri imageURI;
            if (mThumbnailURI.startsWith("https") || mThumbnailURI.startsWith("http")
                    || mThumbnailURI.startsWith("file") || mThumbnailURI.startsWith("content")) {
                imageURI = Uri.parse(mThumbnailURI);
                if (mThumbnailURI.startsWith("file://")) {
                    localThumbnailPath = mThumbnailURI.substring("file://".length());
                }
            } else {
                imageURI = Uri.parse("file://" + mThumbnailURI);
                localThumbnailPath = mThumbnailURI;
            }

            if (localThumbnailPath != null) {
                File file = new File(localThumbnailPath);
                if (file.exists()) {
                    if (mRenderer != null) {
                        ((MadvImageTextureRenderer)mRenderer).setTextureWithBitmapSourcePathAsync(localThumbnailPath,
                                new MadvImageTextureRenderer.ImageDecodeCallback() {
                                    @Override
                                    public boolean onImageDecodingDone(Object userData) {
                                        synchronized (ImagePlayerControlView.this) {
                                            Log.e(TAG, "loadThumbnail # onImageDecodingDone : mImageLoaded = " + mImageLoaded);
                                            // The lock makes this read see a flag set by a
                                            // full-image callback on another thread.
                                            if (mImageLoaded) {
                                                // 快照或者已经加载了原始文件
                                                return false;
                                            }
                                        }
                                        // 缩略图加载完成
                                        sendMessageToMainLoop(5, null);
                                        return true;
                                    }
                                });
                    }
                    // An existing local file never reaches the pipeline; a missing one falls
                    // through and is requested with its file URI.
                    return;
                }
            }

            // 创建加载请求
            ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(imageURI)
                    .setProgressiveRenderingEnabled(true)
                    .build();
            ImagePipeline imagePipeline = null;
            // If the pipeline cannot be obtained, the thumbnail is dropped and no message is
            // posted.
            try {
                imagePipeline = Fresco.getImagePipeline();
            }catch (Exception ex){
                ex.printStackTrace();
                return;
            }

            DataSource<CloseableReference<CloseableImage>> dataSource = imagePipeline.fetchDecodedImage(imageRequest, mContext);
            // CallerThreadExecutor runs the callbacks on the thread that delivers the result, not
            // the UI thread.
            dataSource.subscribe(new BaseBitmapDataSubscriber() {
                @Override
                protected void onNewResultImpl(final Bitmap bitmap) {
                    // mRenderer is read when the result arrives, and is null once the surface is
                    // destroyed, so a late result is dropped.
                    final MadvImageTextureRenderer renderer = (MadvImageTextureRenderer) mRenderer;
                    if (renderer == null) {
                        return;
                    }
                    renderer.setTextureWithBitmapAsync(bitmap, false,
                            new MadvImageTextureRenderer.ImageDecodeCallback() {
                                @Override
                                public boolean onImageDecodingDone(Object userData) {
                                    synchronized (ImagePlayerControlView.this) {
                                        if (mImageLoaded) {
                                            // 快照或者已经加载了原始文件
                                            return false;
                                        }
                                    }
                                    // 缩略图加载完成
                                    sendMessageToMainLoop(5, null);
                                    return true;
                                }
                            });
                }

                @Override
                protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                    // 缩略图加载失败
                    sendMessageToMainLoop(4, null);
                }
            }, CallerThreadExecutor.getInstance());
        }
    }

    private void loadImage() {
        if (!TextUtils.isEmpty(mImageURI)) {
            // 显示加载进度
            sendMessageToMainLoop(6, null);
            String localPath = null;
            Uri imageURI;
            if (mImageURI.startsWith("https") || mImageURI.startsWith("http")
                    || mImageURI.startsWith("file") || mImageURI.startsWith("content")) {
                imageURI = Uri.parse(mImageURI);
                if (mImageURI.startsWith("file://")) {
                    localPath = mImageURI.substring("file://".length());
                }
            } else {
                imageURI = Uri.parse("file://" + mImageURI);
                localPath = mImageURI;
            }

            // A local path is never sent to the pipeline: if the file is missing or there is no
            // renderer, nothing is loaded and no completion message follows.
            if (localPath != null) {
                File file = new File(localPath);
                if (file.exists() && mRenderer != null) {
                    ((MadvImageTextureRenderer)mRenderer).setTextureWithBitmapSourcePathAsync(localPath,
                            new MadvImageTextureRenderer.ImageDecodeCallback() {
                                @Override
                                public boolean onImageDecodingDone(Object userData) {
                                    Log.e(TAG, "loadImage # onImageDecodingDone");
                                    synchronized (ImagePlayerControlView.this) {
                                        // The flag is set before message 3 is posted, so a
                                        // thumbnail decode that finishes later sees it and backs
                                        // off.
                                        mImageLoaded = true;
                                    }
                                    // 相片加载完成
                                    sendMessageToMainLoop(3, null);
                                    return true;
                                }
                            });
                }
            } else {
                // 创建加载请求
                ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(imageURI)
                                .setProgressiveRenderingEnabled(true)
                                .build();
                // Unlike loadThumbnail, this call has no try/catch around it.
                ImagePipeline imagePipeline = Fresco.getImagePipeline();
                DataSource<CloseableReference<CloseableImage>> dataSource = imagePipeline.fetchDecodedImage(imageRequest, mContext);
                dataSource.subscribe(new BaseBitmapDataSubscriber() {
                    @Override
                    protected void onNewResultImpl(final Bitmap bitmap) {
                        final MadvImageTextureRenderer renderer = (MadvImageTextureRenderer) mRenderer;
                        if (renderer == null) {
                            return;
                        }
                        renderer.setTextureWithBitmapAsync(bitmap, false,
                                new MadvImageTextureRenderer.ImageDecodeCallback() {
                            @Override
                            public boolean onImageDecodingDone(Object userData) {
                                synchronized (ImagePlayerControlView.this) {
                                    mImageLoaded = true;
                                }
                                // 相片加载完成
                                sendMessageToMainLoop(3, null);
                                return true;
                            }
                        });
                    }

                    @Override
                    protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                        // 相片加载失败
                        sendMessageToMainLoop(2, null);
                    }
                }, CallerThreadExecutor.getInstance());
            }
        }
    }

    @Override
    protected void onSurfaceRendererPrepared(TextureSurfaceRenderer renderer) {
        // A newly prepared renderer holds no image, so the flag is reset before loading starts.
        super.onSurfaceRendererPrepared(renderer);

        // 重置加载状态
        synchronized (this) {
            mImageLoaded = false;
        }

        // A prepared renderer that has already been replaced by a newer one is ignored.
        if (renderer == mRenderer) {
            if (!TextUtils.isEmpty(mThumbnailURI)) {
                // 加载缩略图
                loadThumbnail();
            }

            // 加载相片
            loadImage();
        }
    }

    @Override
    protected void onLoadThumbnailNewResult(Bitmap bitmap) {
        // do nothing now.
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log.d(TAG, "onSurfaceTextureAvailable");
        super.onSurfaceTextureAvailable(surface, width, height);

        // 初始化渲染器
        if (!TextUtils.isEmpty(mImageURI)) {
            // With an image URI the old renderer is stopped and rebuilt for the new surface size;
            // without one, any existing renderer is kept and set up again.
            if (mRenderer != null) {
                mRenderer.stop();
                mRenderer = null;
            }
            createTextureRenderer(width, height);
        }

        if (mRenderer != null) {
            showLoadingView(true);
            setupTextureRenderer();
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.d(TAG, "onSurfaceTextureDestroyed");
        // Dropping the reference makes pending pipeline results find null and skip the texture
        // upload.
        if (mRenderer != null) {
            mRenderer.stop();
            mRenderer = null;
        }
        // Returning false tells TextureView not to release the SurfaceTexture itself.
        return false;
    }

}
