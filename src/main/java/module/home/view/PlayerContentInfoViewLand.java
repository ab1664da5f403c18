/*
 * Landscape form of the content info panel. It keeps the portrait panel's behaviour, then resizes
 * the root, swaps in a type 1 animation and supplies the landscape row layout.
 */
package module.home.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.zenrinex.madv.R;

import module.imagepicker.utils.ScreenUtils;

import uikit.component.Util;
import uikit.component.anim.AnimUtil;

public class PlayerContentInfoViewLand extends PlayerContentInfoViewPort {

    public PlayerContentInfoViewLand(Context context) {
        super(context);
    }

    public PlayerContentInfoViewLand(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayerContentInfoViewLand(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initViews() {
        super.initViews();

        // The height takes the full screen width and the width takes a third of the screen height,
        // as ScreenUtils reports them.
        int h = ScreenUtils.getScreenW();
        int w = ScreenUtils.getScreenHScale(0.33333334f);

        Util.ensureViewHW(mRootView, w, h);

        mAnimUtil = AnimUtil.obtain(this).type(1);
    }

    @Override
    protected View inflateItemView() {
        return mInflater.inflate(R.layout.item_media_attr_land, null, false);
    }
}
