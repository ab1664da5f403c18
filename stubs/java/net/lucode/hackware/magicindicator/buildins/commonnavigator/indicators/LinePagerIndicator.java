package net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import net.lucode.hackware.magicindicator.buildins.UIUtil;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the MagicIndicator library's line indicator (the library is not served here): a
 * line at the bottom under the selected title, as wide as the title or, in MODE_EXACTLY, of the
 * line width; it slides and changes color with the pager.
 */
public class LinePagerIndicator extends View implements IPagerIndicator {
    /**
     * The library also has MODE_MATCH_EDGE and MODE_WRAP_CONTENT; here every mode other than
     * MODE_EXACTLY spans the title's outer bounds.
     */
    public static final int MODE_EXACTLY = 2;

    private int mMode;
    /**
     * Starts at 0 here, unlike the library's 10 dp default.
     */
    private float mLineWidth;
    private final float mLineHeight;
    private Integer[] mColors = {0xFF000000};
    private List<Rect> mTitleBounds = new ArrayList<>();
    private int mPosition;
    private float mPositionOffset;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ArgbEvaluator mEvaluator = new ArgbEvaluator();

    public LinePagerIndicator(Context context) {
        super(context);
        mLineHeight = UIUtil.dip2px(context, 3);
    }

    public void setMode(int mode) {
        mMode = mode;
        invalidate();
    }

    public void setLineWidth(float lineWidth) {
        mLineWidth = lineWidth;
        invalidate();
    }

    public void setColors(Integer... colors) {
        if (colors != null && colors.length > 0) {
            mColors = colors;
            invalidate();
        }
    }

    @Override
    public void onTitlesPositioned(List<Rect> titleBounds) {
        mTitleBounds = titleBounds;
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        mPosition = position;
        mPositionOffset = positionOffset;
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        // The library's onPageSelected does nothing; this stub moves the line to the selected page
        // when no scroll offset is pending.
        if (mPositionOffset == 0) {
            mPosition = position;
            invalidate();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = mTitleBounds.size();
        if (count == 0) {
            return;
        }
        int current = Math.min(mPosition, count - 1);
        int next = Math.min(current + 1, count - 1);
        float left = lineLeft(mTitleBounds.get(current));
        float right = lineRight(mTitleBounds.get(current));
        left += (lineLeft(mTitleBounds.get(next)) - left) * mPositionOffset;
        right += (lineRight(mTitleBounds.get(next)) - right) * mPositionOffset;
        mPaint.setColor((Integer) mEvaluator.evaluate(mPositionOffset, mColors[current % mColors.length],
                mColors[next % mColors.length]));
        canvas.drawRect(left, getHeight() - mLineHeight, right, getHeight(), mPaint);
    }

    private float lineLeft(Rect title) {
        return mMode == MODE_EXACTLY ? title.exactCenterX() - mLineWidth / 2 : title.left;
    }

    private float lineRight(Rect title) {
        return mMode == MODE_EXACTLY ? title.exactCenterX() + mLineWidth / 2 : title.right;
    }
}
