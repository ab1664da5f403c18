/*
 * Draws a row of evenly spaced video frames, with a placeholder image in any slot whose frame is
 * not loaded yet. A width change sets the slot size, rebuilds the placeholder and, if a video URI
 * is set, starts a background load. The loader grabs one frame per slot, scales it and, when the
 * video carries a LUT, renders it through the media manager. After each frame it passes a copy of
 * its partial map to the UI thread, where returnBitmaps swaps it in and redraws. Detaching
 * recycles every bitmap.
 */
package module.mediaeditor.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.LongSparseArray;
import android.view.View;

import com.zenrinex.madv.R;
import com.zenrinex.madv.common.BackgroundExecutor;
import com.zenrinex.madv.common.UiThreadExecutor;
import com.zenrinex.madv.media.MVMediaManagerImpl;

import module.mediaeditor.utils.VideoUtil;

/**
 * 时间线 View
 */
public class TimeLineView extends View {

    private int mViewWidth, mViewHeight;
    /**
     * Slot width is w / mThumbNum rounded up, so the slots cover the full width: w=1080 with 4
     * slots gives 270, and w=1081 gives 271, letting the last slot run 3 px past the edge.
     */
    private int thumbWidth;
    private int thumbHeight;
    /**
     * Slot count, read from the styleable attributes with a fallback of 4; it sets both the
     * sampling interval and how many slots onDraw visits.
     */
    private int mThumbNum;
    private String mVideoUri;
    private Context mContext;
    /**
     * Keyed by slot index 0..mThumbNum-1; it is replaced as a whole, and only on the UI thread in
     * returnBitmaps.
     */
    private LongSparseArray<Bitmap> mBitmapList;
    /**
     * Placeholder scaled to exactly thumbWidth x thumbHeight so onDraw can draw it unscaled; owned
     * and recycled by this view.
     */
    private Bitmap defaultBitmap;

    public TimeLineView(Context context) {
        this(context, null);
    }

    public TimeLineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimeLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Without attrs, the default thumbnail count is used.
     */
    private void init(Context context, AttributeSet attrs) {
        this.mContext = context;
        // 缩略图数量，默认 4 张
        mThumbNum = 4;
        if (attrs == null) {
            return;
        }
        TypedArray ta = context.obtainStyledAttributes(attrs,
                R.styleable.TimeLineView);
        // Index 0 is the first attribute of the TimeLineView styleable array; recycle() must
        // follow so the TypedArray can be reused.
        mThumbNum = ta.getInteger(0, 4);
        ta.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With an EXACTLY spec this is the parent's size; otherwise it is padding plus suggested
        // minimum, capped by an AT_MOST limit, so the layout normally has to give a fixed size.
        mViewWidth = resolveSizeAndState(getPaddingLeft()
                + getPaddingRight() + getSuggestedMinimumWidth(), widthMeasureSpec, 1);
        mViewHeight = resolveSizeAndState(getPaddingBottom()
                + getPaddingTop() + getSuggestedMinimumHeight(), heightMeasureSpec, 1);

        setMeasuredDimension(mViewWidth, mViewHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The first layout counts as a width change because oldw is then 0.
        if (w != oldw) {
            thumbWidth = (int) Math.ceil((float) w / mThumbNum);
            thumbHeight = h;

            // 清理默认图片
            if (defaultBitmap != null) {
                Log.e("QD", "TimeLineView :: onSizeChanged : defaultBitmap recycled " + defaultBitmap);
                defaultBitmap.recycle();
                defaultBitmap = null;
            }

            Bitmap tempBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.time_line_default_image);
            if (tempBitmap != null) {
                // A resource that already matches the slot size is kept as is and not copied.
                if (tempBitmap.getWidth() == thumbWidth && tempBitmap.getHeight() == thumbHeight) {
                    defaultBitmap = tempBitmap;
                } else {
                    defaultBitmap = Bitmap.createScaledBitmap(tempBitmap, thumbWidth, thumbHeight, false);
                    // createScaledBitmap can hand back its source, so the source is recycled only
                    // when a new bitmap was made.
                    if (tempBitmap != defaultBitmap) {
                        tempBitmap.recycle();
                        Log.e("QD", "TimeLineView :: onSizeChanged : tempBitmap recycled " + tempBitmap);
                    }
                }
            }

            // 更新缩略图
            if (!TextUtils.isEmpty(mVideoUri)) {
                // Reloads so the frames match the new slot size; on the first layout this also
                // starts the load for a URI set before layout.
                loadThumbnailBitmap();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // 清理默认bitmap
        if (defaultBitmap != null) {
            Log.e("QD", "TimeLineView :: onDetachedFromWindow : defaultBitmap recycled " + defaultBitmap);
            defaultBitmap.recycle();
            defaultBitmap = null;
        }

        // 清理缩略图bitmap
        if (mBitmapList != null) {
            // valueAt(i) walks by position, so every stored bitmap is reached whatever its key.
            for (int i = 0; i < mBitmapList.size(); i++) {
                Bitmap bitmap = mBitmapList.valueAt(i);

                if (bitmap != null) {
                    bitmap.recycle();
                    Log.e("QD", "TimeLineView :: onDetachedFromWindow : bitmap recycled " + bitmap);
                }
            }
            // After clearing, onDraw finds no frames and, with the placeholder also gone, draws
            // nothing.
            mBitmapList.clear();
        }
    }

    /**
     * 加载缩略图
     */
    private void loadThumbnailBitmap() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("timeline", 0, "timeline") {
            @Override
            public void execute() {
                // 创建媒体资源
                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                try {
                    // A new map for each run, written only by this background thread.
                    LongSparseArray<Bitmap> thumbnailList = new LongSparseArray<>();
                    Uri videoUri = Uri.parse(mVideoUri);

                    // A failure here or in the duration lookup lands in the outer catch, and no
                    // thumbnails are produced.
                    mediaMetadataRetriever.setDataSource(getContext(), videoUri);

                    // 获取视频长度
                    long videoLengthInMs = VideoUtil.getVideoDuration(mVideoUri);
                    boolean videoWithLut = VideoUtil.videoContainsLut(mVideoUri);

                    // 采样分析
                    long interval = videoLengthInMs / mThumbNum;
                    for (int i = 0; i < mThumbNum; i++) {
                        // Times are in microseconds: for 2500 ms they are -1, 2499999, 4999999 and
                        // 7499999 µs. The negative first time lets the retriever return any frame
                        // it considers representative, and CLOSEST_SYNC takes the nearest sync
                        // frame, so each frame can fall a little off its time.
                        Bitmap tempBitmap = mediaMetadataRetriever.getFrameAtTime(-1 + i * interval * 1000,
                                MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                        if (tempBitmap != null) {
                            try {
                                // 创建中间结果
                                Bitmap bitmap = Bitmap.createScaledBitmap(tempBitmap, thumbWidth,
                                        thumbHeight, false);
                                // Same identity check as for the placeholder: the raw frame is
                                // recycled only if scaling made a copy.
                                if (tempBitmap != bitmap) {
                                    tempBitmap.recycle();
                                    Log.e("QD", "TimeLineView :: loadThumbnailBitmap : tempBitmap recycled " + tempBitmap);
                                }
                                // 查看视频是否携带滤镜信息
                                if (videoWithLut) {
                                    // 加载视频中携带的滤镜信息，并渲染缩略图
                                    tempBitmap =
                                    MVMediaManagerImpl.renderBitmap(bitmap, thumbWidth, thumbHeight,
                                            true, null, null, 0, null, 0, 0);
                                    // The render result replaces the scaled frame only if it is
                                    // non-null and a different bitmap; otherwise the unrendered
                                    // frame is kept.
                                    if (tempBitmap != null && tempBitmap != bitmap) {
                                        bitmap.recycle();
                                        Log.e("QD", "TimeLineView :: loadThumbnailBitmap : bitmap recycled " + bitmap);
                                        bitmap = tempBitmap;
                                    }
                                }
                                // The key is the slot index, so a frame that could not be grabbed
                                // leaves a gap that onDraw fills with the placeholder.
                                thumbnailList.put(i, bitmap);

                                // 返回结果，毋须等待全部完成
                                returnBitmaps(thumbnailList.clone());
                            } catch (Exception e) {
                                // A failure on one frame skips only that slot; the loop goes on.
                                e.printStackTrace();
                            }
                        }
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    // 释放
                    try {
                        // Released in finally so the retriever is freed on success and failure
                        // alike.
                        mediaMetadataRetriever.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * 将创建之缩略图返回给主线程
     *
     * @param thumbnailList 创建完成之缩略图
     */
    private void returnBitmaps(final LongSparseArray<Bitmap> thumbnailList) {
        UiThreadExecutor.runTask("timeline", new Runnable() {
            @Override
            public void run() {
                if (mBitmapList != null) {
                    for (int i = 0; i < mBitmapList.size(); i++) {
                        Bitmap old = mBitmapList.valueAt(i);
                        // Earlier snapshots from the same run share their frames with the new one,
                        // so those are kept; only bitmaps missing from the new map, such as those
                        // from a previous load, are recycled.
                        if (old != null && thumbnailList.indexOfValue(old) < 0) {
                            old.recycle();
                        }
                    }
                }
                mBitmapList = thumbnailList;
                // Redraws with the new frames; this runs on the UI thread, as invalidate()
                // requires.
                invalidate();
            }
        }, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        int x = 0;
        for (int i = 0; i < mThumbNum; i++) {
            // Slots without a loaded frame draw the placeholder.
            Bitmap bitmap = mBitmapList != null ? mBitmapList.get(i) : null;
            if (bitmap == null) {
                bitmap = defaultBitmap;
            }
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, x, 0, null);
            }
            // x advances for every slot, so each frame stays in its own slot.
            x += thumbWidth;
        }
    }

    /**
     * Stores the URI; loading starts here once laid out, otherwise from onSizeChanged.
     */
    public void setVideoURI(String uri) {
        mVideoUri = uri;
        // thumbWidth is still 0 before the first onSizeChanged, so loading then waits for layout.
        if (thumbWidth > 0 && !TextUtils.isEmpty(mVideoUri)) {
            loadThumbnailBitmap();
        }
    }

}
