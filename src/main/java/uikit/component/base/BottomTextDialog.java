/*
 * Supplies a single text view as the body of a bottom dialog whose frame comes from
 * BaseBottomDialog. getContentView inflates that view and keeps it in mTvContent. The chained
 * content, link and gravity setters then change that view, so they need getContentView to have run
 * first.
 */
package uikit.component.base;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zenrinex.madv.R;

@SuppressWarnings({"WeakerAccess", "unused"})
public class BottomTextDialog extends BaseBottomDialog {

    // Protected so that subclasses can point it at their own text view; it is assigned only in
    // getContentView.
    protected TextView mTvContent;

    public static BottomTextDialog obtain(Context context) {
        return new BottomTextDialog(context);
    }

    protected BottomTextDialog(Context activity) {
        super(activity);
    }

    /**
     * 设置文本的内容
     */
    public BottomTextDialog content(int contentText) {
        this.mTvContent.setText(contentText);
        return this;
    }

    /**
     * 设置文本的内容
     */
    public BottomTextDialog content(CharSequence contentText) {
        this.mTvContent.setText(contentText);
        return this;
    }

    /**
     * 是否开启超链接
     */
    public BottomTextDialog enableContentClickableSpan(boolean enabled) {
        // LinkMovementMethod lets clickable spans in the text respond to taps; passing null
        // removes that handling.
        mTvContent.setMovementMethod(enabled ? LinkMovementMethod.getInstance() : null);
        return this;
    }

    /**
     * 设置对齐方式
     */
    public BottomTextDialog contentGravity(int gravity) {
        if (mTvContent != null) {
            mTvContent.setGravity(gravity);
        }
        return this;
    }

    @Override
    protected View getContentView() {
        mTvContent = (TextView) LayoutInflater.from(mContext).inflate(R.layout.view_dialog_bottom_text, null);
        return mTvContent;
    }


}
