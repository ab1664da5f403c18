/*
 * Shows a one-time guide overlay inside a container. obtain binds the container and a tag whose
 * flag in the "guide" preferences records whether the guide was dismissed. Builder setters choose
 * the anchor view, the guide layout, the id of the overlay part to position and an OK callback.
 * place measures the anchor and container on screen, lets a Processor position that part, and adds
 * the guide at full size. Its tv_ok button fades the guide out, removes it, stores false for the
 * tag and then calls the OK listener.
 */
package uikit.component;

import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenrinex.madv.R;

import uikit.component.anim.AnimHelper;

public class FreshGuideHelper {
    private SPHelper mSPHelper;
    private String mTag;
    private ViewGroup mContainer;
    private View mGuideView, mOk;
    private View mAnchor;
    private int mAnchorTopId;
    private View mAnchorTop;
    private boolean mIsShowing;
    private View.OnClickListener mOkListener;

    /**
     * Set on the whole guide so taps on it are consumed instead of reaching views beneath.
     */
    private View.OnClickListener EMPTY_LISTENER = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    private FreshGuideHelper() {
    }

    public static FreshGuideHelper obtain(ViewGroup container, String tag) {
        FreshGuideHelper helper = new FreshGuideHelper();
        helper.mSPHelper = SPHelper.obtain(container.getContext(), "guide");
        helper.mTag = tag;
        helper.mContainer = container;
        return helper;
    }

    public FreshGuideHelper okListener(View.OnClickListener listener) {
        mOkListener = listener;
        return this;
    }

    public FreshGuideHelper anchor(View view) {
        mAnchor = view;
        return this;
    }

    public boolean isFirst() {
        // Defaults to true, so the guide counts as first-time until OK has stored false for the
        // tag.
        return mSPHelper.getBoolean(mTag, true);
    }

    public FreshGuideHelper guideView(View view) {
        // Replacing the guide removes the previous one from the container first.
        if (mGuideView != null) {
            mContainer.removeView(mGuideView);
        }
        mGuideView = view;
        return this;
    }

    public FreshGuideHelper guideView(int layoutResId) {
        // Inflated with the container as parent only for layout params; it is not attached until
        // place.
        View view = LayoutInflater.from(mContainer.getContext()).inflate(layoutResId, mContainer, false);
        return guideView(view);
    }

    public FreshGuideHelper anchorOverlay(int resId) {
        mAnchorTopId = resId;
        return this;
    }

    public void removeGuideView() {
        if (mContainer != null && mGuideView != null) {
            mContainer.removeView(mGuideView);
        }
    }

    public boolean isShowing() {
        return mIsShowing;
    }

    public void place(Processor processor) {
        // Without a container, an anchor or a guide view, nothing is shown and mIsShowing stays
        // false.
        if (mContainer == null || mAnchor == null) {
            return;
        }
        if (mGuideView == null) {
            return;
        }
        mGuideView.setOnClickListener(EMPTY_LISTENER);
        // The guide layout must contain a tv_ok view, or the next line throws
        // NullPointerException.
        mOk = mGuideView.findViewById(R.id.tv_ok);
        mOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                AnimHelper.obtain(mGuideView).alpha(1f, 0f).onEnd(new AnimHelper.Listener() {
                    @Override
                    public void onAnim() {
                        removeGuideView();
                        // The flag is written only after the fade ends, so closing the screen
                        // mid-fade leaves the guide still marked first-time.
                        mSPHelper.setBoolean(mTag, false);
                        mIsShowing = false;
                        if (mOkListener != null) {
                            mOkListener.onClick(v);
                        }
                    }
                }).start();
            }
        });
        mAnchorTop = ViewHelper.getView(mGuideView, mAnchorTopId);
        Rect rect = new Rect();
        mAnchor.getGlobalVisibleRect(rect);
        Rect rectRoot = new Rect();
        mContainer.getGlobalVisibleRect(rectRoot);
        // Both rects are global visible rects, so the Processor can compute the anchor's position
        // relative to the container from them.
        processor.onPlace(mAnchorTop, rectRoot, rect);
        mAnchorTop.requestLayout();
        // Added last and at full size, so the guide sits on top of the container's other children.
        mContainer.addView(mGuideView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mIsShowing = true;
    }

    public interface Processor {
        void onPlace(View view, Rect rootRect, Rect anchorRect);
    }
}
