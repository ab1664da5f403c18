/*
 * Builds a dialog anchored to the screen bottom that lists tappable text rows above a cancel
 * button. The constructor builds the dialog once through initViews. Chained setters then set the
 * cancel behaviour, and addItem appends rows. show displays the dialog and then stretches its
 * window to full width at the bottom. Each row is a TextView made from an Item's title and
 * listener. Cancel taps go through onClick, which can dismiss the dialog before calling the cancel
 * listener.
 */
package uikit.component.base;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrinex.madv.R;

import java.util.List;

import module.imagepicker.utils.ScreenUtils;

import uikit.component.Util;

@SuppressWarnings({"WeakerAccess", "unused"})
public class BottomListDialog implements View.OnClickListener {

    private Context mContext;
    private Dialog mDialog;
    private TextView mTvCancel;
    private LinearLayout mLlContainer;
    private View.OnClickListener mCancelListener;
    // Defaults to true, so a cancel tap closes the dialog unless dismissDialogOnCancelClick(false)
    // is called.
    private boolean mDismissDialogOnCancelClick = true;

    // Private, so instances come only from obtain; the context is stored first because initViews
    // builds the Dialog from it.
    private BottomListDialog(Context activity) {
        this.mContext = activity;
        initViews();
    }

    public static BottomListDialog obtain(Context context) {
        return new BottomListDialog(context);
    }

    /**
     * 设置:点击外部是否关闭
     */
    public BottomListDialog cancelable(boolean cancelable) {
        // One flag drives both settings, so back-key cancelling and outside-touch cancelling
        // cannot be set apart here; initViews starts both as false.
        mDialog.setCancelable(cancelable);
        mDialog.setCanceledOnTouchOutside(cancelable);
        return this;
    }

    /**
     * 设置:点击取消按钮时是否关闭
     */
    public BottomListDialog dismissDialogOnCancelClick(boolean dismiss) {
        this.mDismissDialogOnCancelClick = dismiss;
        return this;
    }

    /**
     * 设置取消按钮的显示内容
     */
    public BottomListDialog cancel(int cancelText) {
        this.mTvCancel.setText(cancelText);
        return this;
    }

    /**
     * 设置取消按钮监听器
     */
    public BottomListDialog cancel(View.OnClickListener listener) {
        mCancelListener = listener;
        return this;
    }

    public void initViews() {
        // Builds new views only when there is no dialog yet or it is hidden; while it is showing,
        // the current dialog and its rows are kept.
        if (mDialog == null || !mDialog.isShowing()) {

            mDialog = new Dialog(mContext, R.style.uploadProgressDialog);
            mDialog.setContentView(R.layout.dialog_bottom_list);
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.setCancelable(false);

            mLlContainer = (LinearLayout) mDialog.findViewById(R.id.ll_container);
            mTvCancel = (TextView) mDialog.findViewById(R.id.tv_cancel);
            // The cancel view reports to this object's onClick, which dispatches on the view id.
            mTvCancel.setOnClickListener(this);
        }
    }

    /**
     * 关闭Dialog
     */
    public void dismiss() {
        if(mDialog != null && mDialog.isShowing()){
            mDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                // When the flag is true the dialog is dismissed before the cancel listener runs,
                // so the listener sees it already closed.
                if (mDismissDialogOnCancelClick) {
                    dismiss();
                }
                if (mCancelListener != null) {
                    mCancelListener.onClick(v);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 显示Dialog
     */
    public void show() {
        // The layout attributes are changed after show, on the shown dialog's window: bottom
        // gravity, full width, and a height that wraps the rows.
        mDialog.show();
        Window window = mDialog.getWindow();

        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        window.setAttributes(layoutParams);
    }

    /**
     * 添加Item
     */
    public BottomListDialog addItem(Item item) {
        if (item != null) {
            TextView itemView = generateItemView(item);
            // Every row gets the same height, ScreenUtils.dp2px(48), and the container's full
            // width; rows appear in the order they are added.
            int itemHeight = ScreenUtils.dp2px(48);
            mLlContainer.addView(itemView, LinearLayout.LayoutParams.MATCH_PARENT, itemHeight);
        }
        return this;
    }

    /**
     * 添加Item
     */
    public BottomListDialog addItem(List<Item> itemList) {
        // A list that Util.isNotEmpty rejects adds nothing; null entries are skipped here and are
        // checked again inside addItem(Item).
        if (Util.isNotEmpty(itemList)) {
            for (Item item : itemList) {
                if (item != null) {
                    addItem(item);
                }
            }
        }
        return this;
    }

    /**
     * 生成item的view
     */
    private TextView generateItemView(Item item) {
        // A row tap only runs the item's listener and does not dismiss the dialog; with a null
        // listener the row has no click handler.
        TextView tv = new TextView(mContext);
        tv.setTextSize(14);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(ContextCompat.getColor(mContext, R.color.black_80_percent));
        tv.setText(item.title);

        if (item.listener != null) {
            tv.setOnClickListener(item.listener);
        }

        return tv;
    }

    // Describes one row: title is its text, and listener, set directly because no constructor
    // takes it, handles its clicks.
    public static class Item {

        public String title;
        public View.OnClickListener listener;

        public Item(String title) {
            this.title = title;
        }

        public Item(int titleResId) {
            // The resource id is turned into a string at construction, through Util.getString.
            this.title = Util.getString(titleResId);
        }
    }
}
