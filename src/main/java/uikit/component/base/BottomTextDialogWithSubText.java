/*
 * Adds a second line of text that can be hidden below the main content of the bottom text dialog,
 * by inflating a layout that holds both text views.
 */
package uikit.component.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zenrinex.madv.R;

/**
 * 说明:带有副标题的底部Dialog
 */
public class BottomTextDialogWithSubText extends BottomTextDialog {

    private TextView mTvSubContent;

    public BottomTextDialogWithSubText(Context activity) {
        super(activity);
    }

    /**
     * 设置:副标题的内容
     */
    public BottomTextDialogWithSubText subContent(int resId) {
        mTvSubContent.setText(resId);
        return this;
    }

    /**
     * 设置:副标题是否显示
     */
    public BottomTextDialogWithSubText subContent(boolean show) {
        // Uses GONE rather than INVISIBLE, so a hidden subtitle takes up no space.
        mTvSubContent.setVisibility(show ? View.VISIBLE : View.GONE);
        return this;
    }

    @Override
    protected View getContentView() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.view_dialog_bottom_text_with_sub_text, null);
        // Filling the inherited mTvContent lets the parent's content setters keep working on this
        // layout's main text view.
        mTvContent = (TextView) view.findViewById(R.id.tv_content);
        mTvSubContent = (TextView) view.findViewById(R.id.tv_sub_content);
        return view;
    }
}
