/*
 * Bottom dialog for picking one of two resolutions, 3840 or 2304; its title is set at construction
 * and its layout comes from getContentView. Callers chain the setters to register one listener per
 * option and to mark which option is selected. A tap on either option calls its listener, if one
 * is set, and then closes the dialog.
 */
package module.home.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zenrinex.madv.R;

import uikit.component.base.BaseBottomDialog;

public class DialogChooseResolution extends BaseBottomDialog {
    private View.OnClickListener mOnResolution3840SelectedListener;
    private View.OnClickListener mOnResolution2304SelectedListener;

    private TextView mTv3840, mTv2304;

    public DialogChooseResolution(Context activity) {
        super(activity);

        title(R.string.choose_resolution);
    }

    @Override
    protected void initViews() {

        // The select methods rely on these two fields, which stay null until initViews has run.
        mTv3840 = (TextView) getViewById(R.id.tv_res_3840, this);
        mTv2304 = (TextView) getViewById(R.id.tv_res_2304, this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_res_3840 : {
                if(mOnResolution3840SelectedListener != null) {
                    mOnResolution3840SelectedListener.onClick(v);
                }
                dismiss();

                break;
            }

            case R.id.tv_res_2304 : {
                if(mOnResolution2304SelectedListener != null) {
                    mOnResolution2304SelectedListener.onClick(v);
                }
                dismiss();

                break;
            }
        }
    }

    public DialogChooseResolution resolution3840SelectedListener(View.OnClickListener listener) {
        this.mOnResolution3840SelectedListener = listener;
        return this;
    }

    public DialogChooseResolution resolution2304SelectedListener(View.OnClickListener listener) {
        this.mOnResolution2304SelectedListener = listener;
        return this;
    }

    /**
     * Keeps selection exclusive: true selects 3840 and clears 2304, false does the reverse.
     */
    public DialogChooseResolution selectResolution3840(boolean isSelect) {
        mTv3840.setSelected(isSelect);
        mTv2304.setSelected(!isSelect);

        return this;
    }

    /**
     * Mirror of selectResolution3840, so selectResolution2304(false) leaves 3840 selected.
     */
    public DialogChooseResolution selectResolution2304(boolean isSelect) {
        mTv2304.setSelected(isSelect);
        mTv3840.setSelected(!isSelect);

        return this;
    }


    @Override
    protected View getContentView() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_choose_resulotion, null);
        return view;
    }
}
