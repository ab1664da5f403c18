/*
 * Lets the user pick the app language from a list and applies it by restarting the app. onCreate
 * marks the stored language in the adapter, and item clicks only move that mark and remember the
 * chosen item. Saving with a different language clears cached camera data, disconnects the camera,
 * stores and applies the new setting, then starts AppLauncherActivity in a fresh task. Saving with
 * no change or no choice just closes the screen.
 */
package module.home.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrinex.madv.R;
import com.zenrinex.madv.connection.MVCameraClient;
import com.zenrinex.madv.model.MVCameraDevice;

import module.home.adapter.LanguageListAdapter;
import module.protocol.LANGUAGE_ITEM;
import module.utils.MultiLanguageUtil;

import uikit.component.BaseActivity;

/**
 * 多语言设置界面
 */

public class MultiLanguageActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private ImageView mBack;
    private TextView mTitle;
    private TextView mRightBtn;
    private ListView mLanguageList;
    private LanguageListAdapter mAdapter;

    /**
     * Stored language, read once in onCreate; it stays fixed while the list mark moves, so save
     * can compare against it.
     */
    private String curLanguageType;//当前应用语言
    /**
     * Null until an item is clicked; save treats null as no change.
     */
    private LANGUAGE_ITEM selectItem;//选中项

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initCustomStatusBar();
        setContentView(R.layout.activity_multi_language);
        mBack = (ImageView) findViewById(R.id.user_top_view_back);
        mTitle = (TextView) findViewById(R.id.user_top_view_title);
        mRightBtn = (TextView) findViewById(R.id.user_top_view_right);
        mLanguageList = (ListView) findViewById(R.id.language_list);
        mTitle.setText(getString(R.string.multi_language));
        mRightBtn.setText(getString(R.string.media_edit_save));
        mRightBtn.setVisibility(View.VISIBLE);
        mBack.setOnClickListener(this);
        mRightBtn.setOnClickListener(this);

        mAdapter = new LanguageListAdapter(this);
        curLanguageType = MultiLanguageUtil.getLanguageSetting(this);
        mAdapter.setCurLanguageType(curLanguageType);
        mAdapter.clearAndAddData(MultiLanguageUtil.languageItemList);
        mLanguageList.setAdapter(mAdapter);
        mLanguageList.setOnItemClickListener(this);
    }

    @Override
    public void onClick(int viewId) {
        switch (viewId) {
            case R.id.user_top_view_back:
                finish();
                break;
            case R.id.user_top_view_right:
                // A restart happens only for a real change; the same language or no pick just
                // finishes.
                if (selectItem != null && !selectItem.languageType.equals(curLanguageType)) {
                    MVCameraDevice.setCameraParamsNull();// 点击切换语言时将相机setting、param置空
                    MVCameraDevice.setCameraSettingsNull();
                    MVCameraClient.getInstance().disconnectCamera();
                    MultiLanguageUtil.setLanguageSetting(this, selectItem.languageType);

                    MultiLanguageUtil.setApplicationLanguage(this);

                    finish();

                    Intent intent = new Intent(this, AppLauncherActivity.class);
                    // NEW_TASK with CLEAR_TASK removes every existing activity in the task, so all
                    // screens are rebuilt with the new language, starting from the launcher
                    // activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } else {
                    finish();
                }

                break;
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectItem = mAdapter.getItem(position);
        mAdapter.setCurLanguageType(selectItem.languageType);
    }
}
