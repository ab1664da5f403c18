/*
 * Shows a full-screen, bottom-anchored dialog that walks through connection steps as four
 * swipeable pages with a circle indicator. The constructor wraps the base view's root in a Dialog
 * that neither the back key nor an outside touch can cancel, so it closes only through dismiss().
 * initViews builds the pages from string arrays and drawables. onClick routes three controls: the
 * close button, the go button (forwarded to a listener set with setOnGoListener) and a "don't
 * prompt" toggle that is stored in SystemInfo.
 */
package module.home.fragment;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.zenrinex.madv.R;

import foundation.helper.SystemInfo;

import java.util.ArrayList;
import java.util.List;

import uikit.component.CircleIndicator;
import uikit.component.Util;
import uikit.component.base.BaseBottomDialog;
import uikit.component.base.BaseDummyView;
import uikit.component.base.BasePagerAdapter;

public class ConnectInstructionDialog extends BaseDummyView<LinearLayout> {
    private ImageView           mIvStatus;
    private FrameLayout         mContentViewContainer;
    private CircleIndicator  mCircleIndicator;
    private ViewPager mPager;
    private View mTvPrompt;

    protected Dialog mDialog;
    /**
     * Optional; while it is null, tapping go does nothing.
     */
    private View.OnClickListener mClickListenerForGo;


    public ConnectInstructionDialog(Context activity) {
        super(activity);
        // mRootView must already exist when the base constructor returns, since it becomes the
        // dialog's content here.
        mDialog = new Dialog(mContext, R.style.connectInstructionDialog);
        mDialog.setContentView(mRootView);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setCancelable(false);
    }

    public void setOnGoListener(View.OnClickListener listener){
        mClickListenerForGo = listener;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.dialog_connect_instruction;
    }

    @Override
    protected void initViews() {
        // This view is passed in, and its onClick below handles both of these ids.
        getViewById(R.id.iv_close_instruction, this);
        getViewById(R.id.tv_go, this);

        ViewPager pager = (ViewPager) getViewById(R.id.pager);
        BasePagerAdapter adapter = new BasePagerAdapter(prepareData());
        pager.setAdapter(adapter);
        CircleIndicator indicator = (CircleIndicator)getViewById(R.id.circle_indicator);
        indicator.setViewPager(pager);

        // Selected means the user has opted out of the prompt; updatePromptStatus sets it from the
        // stored flag so the toggle opens in its saved state.
        mTvPrompt = getViewById(R.id.tv_no_prompt, this);
        updatePromptStatus();
    }



    private class InstructionEntity{
        int imageResId;
        String title;
        String desc;

        public InstructionEntity(int imageResId, String title, String desc){
            this.imageResId = imageResId;
            this.title = title;
            this.desc = desc;
        }
    }

    private List<BasePagerAdapter.Entity> prepareData() {
        // Both arrays need at least four items, or the indexing below throws
        // ArrayIndexOutOfBoundsException; page i pairs title i and description i with drawable i.
        String[] titleArr = mContext.getResources().getStringArray(R.array.connect_instruction_title);
        String[] descArr = mContext.getResources().getStringArray(R.array.connect_instruction_desc);
        List<InstructionEntity> list = new ArrayList<InstructionEntity>(4);
        list.add(new InstructionEntity(R.drawable.img_connection_instruction_0, titleArr[0], descArr[0]));
        list.add(new InstructionEntity(R.drawable.img_connection_instruction_1, titleArr[1], descArr[1]));
        list.add(new InstructionEntity(R.drawable.img_connection_instruction_2, titleArr[2], descArr[2]));
        list.add(new InstructionEntity(R.drawable.img_connection_instruction_3, titleArr[3], descArr[3]));


        List<BasePagerAdapter.Entity> seedList = new ArrayList<BasePagerAdapter.Entity>(list.size());
        for (InstructionEntity entity : list){
            // Each page gets its own freshly inflated view with no parent, wrapped in an adapter
            // entity.
            View view = mInflater.inflate(R.layout.item_connection_instruction, null, false);
            SimpleDraweeView sdv = (SimpleDraweeView) view.findViewById(R.id.sdv);
            sdv.setImageURI(Util.getUriForRes(entity.imageResId));
            TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
            tvTitle.setText(entity. title);
            TextView tvDesc = (TextView) view.findViewById(R.id.tv_desc);
            tvDesc.setText(entity.desc);
            seedList.add(new BasePagerAdapter.Entity(view));


        }

        return seedList;
    }



    private void updatePromptStatus() {
        // The inverse of the stored flag: when the prompt will show, the toggle is unselected.
        mTvPrompt.setSelected(!SystemInfo.willShowPromptForConnectInstruction());
    }


    public void dismiss(){
        // Does nothing when the dialog is not showing, so repeated calls are harmless.
        if (mDialog != null && mDialog.isShowing()){
            mDialog.dismiss();
        }
    }

    public static void dismiss(BaseBottomDialog dialog){
        if (dialog != null){
            dialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_no_prompt:
                // Flip, store the inverse, then re-read. Starting from willShow true, selected
                // goes from false to true, willShow is stored as false, and updatePromptStatus
                // sets selected to !false, which is true again.
                mTvPrompt.setSelected(!mTvPrompt.isSelected());
                SystemInfo.setWillShowPromptForConnectInstruction(!mTvPrompt.isSelected());
                updatePromptStatus();
                break;

            case R.id.iv_close_instruction:
                dismiss();
                break;

            case R.id.tv_go:
                if (mClickListenerForGo != null) {
                    mClickListenerForGo.onClick(v);
                }
                break;

            default:
                break;
        }
    }

    public void show(){
        // The window's attributes are changed after show(), pinning the dialog to the bottom edge
        // and stretching it to match the screen in both directions.
        mDialog.show();
        Window window = mDialog.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.gravity = Gravity.BOTTOM;

        wl.width = WindowManager.LayoutParams.MATCH_PARENT;
        wl.height = WindowManager.LayoutParams.MATCH_PARENT;

        // 设置显示位置
        window.setAttributes(wl);

    }
}
