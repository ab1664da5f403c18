/*
 * Title bar that, once inflated from XML, adds a white text back control at its left edge; tapping
 * it walks the context chain to the hosting activity and finishes it.
 */
package module.home.view;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrinex.madv.R;

/**
 * Title bar of the notice screens: holds the layout's title (top_view_title) and adds a back
 * control at the start that finishes the host activity.
 */
public class TopView extends RelativeLayout {

    public TopView(Context context) {
        super(context);
    }

    public TopView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        // onFinishInflate runs only on XML inflation, so a TopView built with new gets no back
        // control; because it is added after the XML children, it is drawn above them.
        super.onFinishInflate();
        TextView back = new TextView(getContext());
        back.setText(R.string.top_back);
        back.setTextColor(0xFFFFFFFF);
        back.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        back.setGravity(Gravity.CENTER_VERTICAL);
        // 16dp in pixels, truncated: density 2.0 gives 32.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        back.setPadding(padding, 0, padding, 0);
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = findActivity(getContext());
                if (activity != null) {
                    activity.finish();
                }
            }
        });
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        lp.addRule(ALIGN_PARENT_LEFT);
        addView(back, lp);
    }

    private static Activity findActivity(Context context) {
        // Unwraps wrappers such as theme wrappers until an Activity appears; an application
        // context ends the loop with null, and the tap then does nothing.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
