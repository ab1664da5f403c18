/*
 * Guide popup that floats centered above an anchor view. However it is dismissed, through the
 * cancel icon or an outside touch, it stores false under isFirstGuidePopup in the "guide"
 * preferences.
 */
package module.home.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.zenrinex.madv.R;

import uikit.component.SPHelper;

public class GuidePopup extends PopupWindow implements PopupWindow.OnDismissListener {
    private Context mContext;
    private ImageView mGuideCancel;
    private final int[] mLocation = new int[2];


    public GuidePopup(Context context,int width,int height) {
        mContext = context;

        // The popup takes no focus, but outside touches close it; the background drawable is set
        // so that PopupWindow handles those touches.
        setFocusable(false);
        setTouchable(true);
        setOutsideTouchable(true);
        setWidth(width);
        setHeight(height);
        setBackgroundDrawable(new BitmapDrawable());
        View view = LayoutInflater.from(mContext).inflate(R.layout.guide_popup, null);
        setContentView(view);

        mGuideCancel = (ImageView) view.findViewById(R.id.popup_cancel);
        mGuideCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        setOnDismissListener(this);
    }

    public void show(View anchor) {

        try {
            anchor.getLocationOnScreen(mLocation);
            // Centers the popup on the anchor and puts its bottom 10 px above the anchor's top.
            // For example, anchor x=100 and width 200 with popup width 120 gives x=140, and anchor
            // top 500 with popup height 80 gives y=410. Errors are only logged.
            showAtLocation(anchor, Gravity.NO_GRAVITY,
                    mLocation[0] + anchor.getWidth() / 2 - getWidth() / 2, mLocation[1] - getHeight() - 10);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDismiss() {
            SPHelper.obtain(mContext, "guide").setBoolean("isFirstGuidePopup",false);


    }
}
