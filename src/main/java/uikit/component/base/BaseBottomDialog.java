/*
 * Wraps an Android Dialog as a bottom sheet with an optional title, a status image, a "no prompt"
 * toggle, subclass content, and OK/Cancel buttons. The constructor inflates the shared layout,
 * wires the toggle and button handlers, inserts the view from getContentView into the container,
 * then calls initViews. The fluent setters return the same instance, so configuration can be
 * chained before show, which pins the window to the bottom edge at full width. By default the
 * dialog cannot be cancelled by back press or outside touch, and each button dismisses the dialog
 * before running its listener.
 */
package uikit.component.base;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrinex.madv.R;

public abstract class BaseBottomDialog implements OnClickListener {
    private TextView mTvTitle;
    private TextView mTvCancel;
    protected TextView mTvOk;
    private ImageView mIvStatus;
    protected Context mContext;
    protected Dialog mDialog;
    private View.OnClickListener mCancelListener;
    private View.OnClickListener mOkListener;
    private TextView mTvCheckBox;
    protected FrameLayout mContentViewContainer;
    /**
     * When true, tapping OK closes the dialog before mOkListener runs; dismissOnOkClick(false)
     * leaves it open and only runs the listener.
     */
    private boolean mDismissDialogOnOkClick = true;
    private boolean mDismissDialogOnCancelClick = true;
    private OnCheckListener mCheckBoxCheckedListener;
    private View mLlBottomButtonContainer;


    protected BaseBottomDialog(Context activity) {
        mContext = activity;
        mDialog = new Dialog(mContext, R.style.uploadProgressDialog);
        mDialog.setContentView(R.layout.dialog_bottom_base);
        // Both kinds of cancel start disabled; cancelAble or cancelableOnTouchOutside re-enable
        // them.
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setCancelable(false);

        mLlBottomButtonContainer = mDialog.findViewById(R.id.ll_bottom_button_container);
        mTvTitle = (TextView) mDialog.findViewById(R.id.tv_title);
        mTvCancel = (TextView) mDialog.findViewById(R.id.tv_cancel);
        mTvOk = (TextView) mDialog.findViewById(R.id.tv_ok);
        mIvStatus = (ImageView) mDialog.findViewById(R.id.iv_status);
        // The toggle keeps its state in the view's selected flag rather than in a field;
        // isNoPromptChecked reads it back from there.
        mTvCheckBox = (TextView) mDialog.findViewById(R.id.tv_no_prompt);

        mTvCheckBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is flipped first, so the listener gets the new state: an
                // unselected toggle reports true after the tap.
                mTvCheckBox.setSelected(!isNoPromptChecked());
                if (mCheckBoxCheckedListener != null) {
                    mCheckBoxCheckedListener.onChecked(v, isNoPromptChecked());
                }
            }
        });
        mTvCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissal comes before the callback; with dismissOnCancelClick(false) the dialog
                // stays open and only mCancelListener runs.
                if (mDismissDialogOnCancelClick) {
                    dismiss();
                }
                if (mCancelListener != null) {
                    mCancelListener.onClick(v);
                }
            }
        });
        mTvOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDismissDialogOnOkClick) {
                    dismiss();
                }
                if (mOkListener != null) {
                    mOkListener.onClick(v);
                }
            }
        });

        // getContentView is abstract and is called from this constructor, so a subclass's own
        // fields are not yet initialized when it runs. Its view is added at full width (-1) and
        // wrap-content height (-2).
        mContentViewContainer = getViewById(R.id.fl_container);
        mContentViewContainer.addView(getContentView(), new FrameLayout.LayoutParams(-1, -2));
        // initViews runs last, after the content view is inside the dialog, so subclasses can find
        // their views here with getViewById.
        initViews();
    }

    /**
     * Sets back-press cancel and outside-touch cancel together; cancelableOnTouchOutside changes
     * only the second one.
     */
    public BaseBottomDialog cancelAble(boolean b) {
        mDialog.setCancelable(b);
        mDialog.setCanceledOnTouchOutside(b);
        return this;
    }

    public BaseBottomDialog setCheckBox(boolean check) {
        mTvCheckBox.setSelected(check);
        return this;
    }

    public BaseBottomDialog hideCheckBox(boolean b) {
        mTvCheckBox.setVisibility(b ? View.GONE : View.VISIBLE);
        return this;
    }

    public BaseBottomDialog checkBoxText(int textResId) {
        mTvCheckBox.setText(textResId);
        return this;
    }

    public BaseBottomDialog checkBoxListener(OnCheckListener listener) {
        mCheckBoxCheckedListener = listener;
        return this;
    }

    public boolean isNoPromptChecked() {
        return mTvCheckBox.isSelected();
    }

    public BaseBottomDialog cancelableOnTouchOutside(boolean b) {
        mDialog.setCanceledOnTouchOutside(b);
        return this;
    }

    abstract protected View getContentView();

    public BaseBottomDialog hideCancel(boolean b) {
        mTvCancel.setVisibility(b ? View.GONE : View.VISIBLE);
        return this;
    }

    public BaseBottomDialog hideBottomButton(boolean b) {
        mLlBottomButtonContainer.setVisibility(b ? View.GONE : View.VISIBLE);
        return this;
    }

    /**
     * The int overloads of positive and negative take a string resource id for the button text.
     */
    public BaseBottomDialog positive(int okText) {
        mTvOk.setText(okText);
        return this;
    }

    public BaseBottomDialog negative(int cancelText) {
        mTvCancel.setText(cancelText);
        return this;
    }

    /**
     * Takes a View visibility constant directly, unlike the boolean in hideCancel.
     */
    public BaseBottomDialog negativeVisibility(int visibility) {
        mTvCancel.setVisibility(visibility);
        return this;
    }

    public BaseBottomDialog positive(OnClickListener listener) {
        mOkListener = listener;
        return this;
    }

    /**
     * Applies the text and then the listener through the single-purpose overloads.
     */
    public BaseBottomDialog positive(int resId, OnClickListener listener) {
        positive(resId);
        positive(listener);
        return this;
    }

    public BaseBottomDialog negative(int resId, OnClickListener listener) {
        negative(resId);
        negative(listener);
        return this;
    }

    public BaseBottomDialog positiveTextColorStateList(int resId) {
        mTvOk.setTextColor(ContextCompat.getColorStateList(mContext, resId));
        return this;
    }

    public BaseBottomDialog negative(OnClickListener listener) {
        mCancelListener = listener;
        return this;
    }

    public BaseBottomDialog dismissOnOkClick(boolean b) {
        mDismissDialogOnOkClick = b;
        return this;
    }

    public BaseBottomDialog dismissOnCancelClick(boolean b) {
        mDismissDialogOnCancelClick = b;
        return this;
    }

    public BaseBottomDialog title(int titleText) {
        mTvTitle.setText(titleText);
        return this;
    }

    public BaseBottomDialog title(String titleText) {
        mTvTitle.setText(titleText);
        return this;
    }

    public BaseBottomDialog showTitle(boolean b) {
        mTvTitle.setVisibility(b ? View.VISIBLE : View.GONE);
        return this;
    }

    public BaseBottomDialog showStatusImg(boolean b) {
        mIvStatus.setVisibility(b ? View.VISIBLE : View.GONE);
        return this;
    }

    public BaseBottomDialog statusImg(int imgId) {
        mIvStatus.setImageResource(imgId);
        return this;
    }

    public BaseBottomDialog showContent(boolean b) {
        mContentViewContainer.setVisibility(b ? View.VISIBLE : View.GONE);
        return this;
    }

    protected void initViews() {

    }

    /**
     * Only a showing dialog is dismissed, so repeated calls do nothing.
     */
    public void dismiss() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    /**
     * Accepts a null reference and then does nothing.
     */
    public static void dismiss(BaseBottomDialog dialog) {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Empty here; subclasses override it to handle views registered through getViewById(id, this).
     */
    @Override
    public void onClick(View v) {

    }

    public <T extends View> T getViewById(int id) {
        // The cast is unchecked: a wrong expected type fails with ClassCastException where the
        // result is assigned.
        T view = (T) mDialog.findViewById(id);
        return view;
    }

    public <T extends View> T getViewById(int id, OnClickListener listener) {
        T view = getViewById(id);
        if (view != null) {
            view.setOnClickListener(listener);
        }
        return view;
    }

    /**
     * The window attributes are changed after show: gravity becomes BOTTOM, width -1
     * (MATCH_PARENT) and height -2 (WRAP_CONTENT). This makes the sheet span the full width at the
     * bottom edge.
     */
    public void show() {
        mDialog.show();
        Window window = mDialog.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.width = -1;
        layoutParams.height = -2;
        window.setAttributes(layoutParams);
    }

    /**
     * Returns false for a null wrapper as well as for a hidden dialog.
     */
    public static boolean isDialogShowing(BaseBottomDialog dialog) {
        return dialog != null && dialog.mDialog != null && dialog.mDialog.isShowing();
    }

    /**
     * Receives the toggle view and its new selected state after each tap.
     */
    public interface OnCheckListener {
        void onChecked(View v, boolean checked);
    }
}
