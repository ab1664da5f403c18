/*
 * Draws a full rim circle, a progress arc that starts at the top and runs clockwise, and optional
 * text centered in the ring. Sizes are fixed dp values converted once in the constructor. onDraw
 * fits the largest circle into the view minus this class's own padding fields, and each setter
 * clamps or normalises its value, then invalidates.
 */
package uikit.component.progressWheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring with an arc for the progress, given in degrees (0..360), and a text in the middle.
 */
public class ProgressWheel extends View {

    private final Paint mRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mCircleBounds = new RectF();
    private final int mDefaultSize;
    private final float mBarWidth;

    /**
     * These are separate from the View's own padding: they start at 2dp, change only through the
     * setters below, and are the only padding onDraw reads.
     */
    private int mPaddingTop;
    private int mPaddingBottom;
    private int mPaddingLeft;
    private int mPaddingRight;

    private int mProgress;
    private String mText = "";

    public ProgressWheel(Context context) {
        this(context, null);
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        mDefaultSize = (int) (40 * density);
        mBarWidth = 3 * density;
        mPaddingTop = mPaddingBottom = mPaddingLeft = mPaddingRight = (int) (2 * density);

        mRimPaint.setStyle(Paint.Style.STROKE);
        mRimPaint.setStrokeWidth(mBarWidth);
        mRimPaint.setColor(0x55FFFFFF);
        mBarPaint.setStyle(Paint.Style.STROKE);
        mBarPaint.setStrokeWidth(mBarWidth);
        mBarPaint.setColor(0xFF1E88E5);
        mTextPaint.setColor(0xFFFFFFFF);
        mTextPaint.setTextSize(12 * density);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize uses the 40dp default when the parent leaves the size free, caps it at an
        // AT_MOST limit, and takes an EXACTLY size as given.
        setMeasuredDimension(resolveSize(mDefaultSize, widthMeasureSpec), resolveSize(mDefaultSize, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int contentW = getWidth() - mPaddingLeft - mPaddingRight;
        int contentH = getHeight() - mPaddingTop - mPaddingBottom;
        // The bar width is subtracted so that half of the stroke, which straddles the path, stays
        // inside the content. At density 1 in a 40x40 view, the content is 36, the diameter 33,
        // and left = 2 + 1.5 = 3.5.
        float diameter = Math.min(contentW, contentH) - mBarWidth;
        float left = mPaddingLeft + (contentW - diameter) / 2f;
        float top = mPaddingTop + (contentH - diameter) / 2f;
        mCircleBounds.set(left, top, left + diameter, top + diameter);

        canvas.drawArc(mCircleBounds, 0, 360, false, mRimPaint);
        // The start angle -90 is the top of the circle, and a positive sweep runs clockwise, so 90
        // draws a quarter.
        canvas.drawArc(mCircleBounds, -90, mProgress, false, mBarPaint);
        if (mText.length() > 0) {
            // Ascent is negative and descent positive, so subtracting half their sum moves the
            // baseline down until the glyphs are centered vertically.
            float baseline = mCircleBounds.centerY() - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
            canvas.drawText(mText, mCircleBounds.centerX(), baseline, mTextPaint);
        }
    }

    /**
     * @param degrees the arc length, 0..360
     */
    public void setProgress(int degrees) {
        // Values are clamped to 0..360, so 400 draws a full ring and -5 draws nothing.
        mProgress = Math.max(0, Math.min(360, degrees));
        invalidate();
    }

    public void setText(String text) {
        // Null becomes "", so onDraw can check length without a null test.
        mText = text == null ? "" : text;
        invalidate();
    }

    public void setPaddingTop(int padding) {
        mPaddingTop = padding;
        invalidate();
    }

    public void setPaddingBottom(int padding) {
        mPaddingBottom = padding;
        invalidate();
    }

    public void setPaddingLeft(int padding) {
        mPaddingLeft = padding;
        invalidate();
    }

    public void setPaddingRight(int padding) {
        mPaddingRight = padding;
        invalidate();
    }
}
