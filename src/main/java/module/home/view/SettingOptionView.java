/*
 * Shows one group of camera settings as a title with a non-scrolling list of its sub-options under
 * it. The child views are looked up once the layout has been inflated. After that, bindData fills
 * the title from the node's name and gives the list a new SettingSubOptionAdapter over the node's
 * sub-options.
 */
package module.home.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrinex.madv.R;
import com.zenrinex.madv.model.SettingTreeNode;

import foundation.helper.NoScrollListView;

import module.home.adapter.SettingSubOptionAdapter;

public class SettingOptionView extends LinearLayout{

    private Context mContext;
    private TextView mItemText;
    private NoScrollListView mListView;

    private SettingTreeNode mOption;
    private SettingSubOptionAdapter mAdapter;

    public SettingOptionView(Context context) {
        super(context);
        mContext = context;
    }

    public SettingOptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public SettingOptionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The child views exist only after inflation, so calling bindData before this point would
        // dereference null view fields.
        init();
    }

    private void init(){
        mItemText = (TextView)findViewById(R.id.camera_setting_item_group_title);
        mListView = (NoScrollListView)findViewById(R.id.camera_setting_sub_list);
    }

    /**
     * A null node is stored but changes nothing on screen. The title and list keep whatever was
     * bound before. Each non-null bind replaces the adapter, so any earlier adapter is dropped.
     */
    public void bindData(SettingTreeNode data){
        mOption = data;
        if(mOption != null){
            mItemText.setText(data.name);
            mAdapter = new SettingSubOptionAdapter(mContext, data.subOptions);
            mListView.setAdapter(mAdapter);
        }
    }
}
