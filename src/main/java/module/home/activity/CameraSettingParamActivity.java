/*
 * Lets the user pick one value of a single camera setting, passed in as a serialized
 * SettingTreeNode under the DATA extra. onCreate marks the sub-option whose uid matches the
 * client's current selection, then routes each tap by option: taps are refused while video is
 * shooting, some choices first need a confirmation dialog, and the GPS interval option also drives
 * LocationHelper and the stored interval. Every accepted choice ends in refresh, which moves the
 * highlighted row and sends the option and sub-option uids to MVCameraClient. A non-zero GPS
 * interval waits for fine location permission, and a dialog leading to the app's system settings
 * appears when it is missing.
 */
package module.home.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.PermissionChecker;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrinex.madv.R;
import com.zenrinex.madv.connection.MVCameraClient;
import com.zenrinex.madv.model.MVCameraDevice;
import com.zenrinex.madv.model.SettingTreeNode;

import foundation.helper.SystemInfo;

import module.home.adapter.CameraParamAdapter;
import module.home.location.LocationHelper;
import module.utils.PermissionsManager;
import module.utils.PermissionsResultAction;

import uikit.component.BaseActivity;
import uikit.component.ToastUtil;
import uikit.component.base.BottomTextDialog;

/**
 * Acts as click listener for the back button only.
 */
public class CameraSettingParamActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra key; the caller must put a SettingTreeNode under it, since onCreate reads and
     * uses it immediately.
     */
    public static final String DATA = "data";
    private SettingTreeNode mOption;
    private TextView mTitle;
    private ImageView mBack;
    private ListView mListView;
    private CameraParamAdapter mParamAdapter;
    /**
     * Index of the selected sub-option in the list; stays -1 when no sub-option uid matches the
     * client's selection.
     */
    private int mSelectPotion = -1;
    /**
     * msgID of the tapped GPS interval sub-option, kept in a field so the later permission
     * callback can still use it.
     */
    private int mRefreshLocalInterval = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.initCustomStatusBar();
        this.setContentView(R.layout.camera_setting_param);

        mBack = (ImageView) findViewById(R.id.user_top_view_back);
        mTitle = (TextView) findViewById(R.id.user_top_view_title);
        mListView = (ListView) findViewById(R.id.camera_setting_param_list);

        mOption = (SettingTreeNode) this.getIntent().getSerializableExtra(DATA);

        mTitle.setText(mOption.name);

        // The client reports the currently chosen parameter; the loop below turns its uid into a
        // list index.
        SettingTreeNode selectedOption = MVCameraClient.getInstance().getSelectedParamOfOption(mOption.uid);

        // Example: with sub-option uids 3, 7 and 9 and a selected uid of 7, mSelectPotion becomes
        // 1.
        for (int i = 0; i < mOption.subOptions.size(); i ++) {
            SettingTreeNode pos = mOption.subOptions.get(i);
            if (selectedOption.uid == pos.uid) {
                mSelectPotion = i;
                break;
            }
        }
        mParamAdapter = new CameraParamAdapter(this, mOption.subOptions);
        mParamAdapter.setSelected(mSelectPotion);
        mListView.setAdapter(mParamAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                // While video is shooting nothing is sent; only a toast appears.
                if (MVCameraClient.getInstance().isVideoShooting()) {
                    ToastUtil.toastShow(CameraSettingParamActivity.this, R.string.shoot_ing_pls_wait);
                } else if (mOption.msgID == 4617 && position == 1) {
                    // cycle record option
                    BottomTextDialog.obtain(CameraSettingParamActivity.this).content(R.string.cycle_record_hint).title(R.string.system_remider_text)
                            .positive(R.string.cycle_record_ok).positive(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Only the confirm action applies the choice, and it also closes the
                            // screen.
                            refresh(position);
                            CameraSettingParamActivity.this.finish();
                        }
                    }).show();
                } else if (mOption.uid == 6 && position == 1) {
                        //是打开声音提示
                        BottomTextDialog.obtain(CameraSettingParamActivity.this).content(R.string.pano_sound_hint).title(R.string.system_remider_text)
                                .positive(R.string.cycle_record_ok).positive(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // For option uid 6, positions 1 and 0 show different hint texts
                                // but are applied the same way: confirm, then refresh and close.
                                refresh(position);
                                CameraSettingParamActivity.this.finish();
                            }
                        }).show();
                } else if (mOption.uid == 6 && position == 0){
                    //是关闭声音提示
                    BottomTextDialog.obtain(CameraSettingParamActivity.this).content(R.string.pano_sound_hint2).title(R.string.system_remider_text)
                            .positive(R.string.cycle_record_ok).positive(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            refresh(position);
                            CameraSettingParamActivity.this.finish();
                        }
                    }).show();
                }
                else if (mOption.uid == 0) {
                    // video size option: high bitrate sizes need confirmation
                    SettingTreeNode settingOption = mOption.subOptions.get(position);
                    // Sub-options with msgID 10 or 11 need confirmation and offer a cancel button;
                    // after confirming, the screen stays open, unlike the dialogs above.
                    if (settingOption.msgID == 10 || settingOption.msgID == 11) {
                        BottomTextDialog.obtain(CameraSettingParamActivity.this).content(R.string.high_bitrate_text).title(R.string.system_remider_text)
                                .negative(R.string.system_cancel).positive(R.string.system_confirm).positive(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                refresh(position);
                            }
                        }).show();
                    } else {
                        // Every other video size is applied at once without a dialog.
                        refresh(position);
                    }
                } else if (mOption.uid == MVCameraDevice.OPTION_GPS_INTERVAL) {
                    //是GPS刷新频率选项
                    SettingTreeNode settingOption = mOption.subOptions.get(position);
                    // For OPTION_GPS_INTERVAL, the sub-option msgID is used directly as the
                    // location refresh interval. For example, msgID 0 stops location and stores 0,
                    // and any other value is stored as the interval only once permission is held.
                    mRefreshLocalInterval = settingOption.msgID;
                    if (mRefreshLocalInterval == 0) {
                        LocationHelper.getInstance().stopLocation();
                        refresh(position);
                        SystemInfo.setGpsIntervalSeconds(0);
                    } else {
                        // The row for a non-zero interval is highlighted only after location has
                        // started, inside refreshAndStartLocation.
                        checkLocationPermission();
                    }
                } else if (mOption.uid == MVCameraDevice.OPTION_AUTO_DOWNLOAD) {
                    refresh(position);
                } else {
                    refresh(position);
                }
            }
        });

        mBack.setOnClickListener(this);
    }

    /**
     * Checks permission again because it is also reached from the onGranted callback. With
     * permission it stores the interval, starts LocationHelper with it and selects the first
     * sub-option whose msgID equals it; for example, tapping a sub-option with msgID 5 stores 5
     * and selects that row. Without permission it shows the help dialog and nothing is sent.
     */
    private void refreshAndStartLocation() {
        if (PermissionChecker.checkSelfPermission(CameraSettingParamActivity.this, "android.permission.ACCESS_FINE_LOCATION") == PermissionChecker.PERMISSION_GRANTED) {
            SystemInfo.setGpsIntervalSeconds(mRefreshLocalInterval);
            LocationHelper.getInstance().initLocation(mRefreshLocalInterval).startLocation();
            for (int i = 0; i < mOption.subOptions.size(); i++) {
                SettingTreeNode settingNode = mOption.subOptions.get(i);
                if (mRefreshLocalInterval == settingNode.msgID) {
                    refresh(i);
                    break;
                }
            }
        } else {
            showHelpDialog();
        }
    }

    /**
     * Starts location directly when fine location is already granted; otherwise it requests fine
     * and coarse location through PermissionsManager, starting location on grant or showing the
     * help dialog on denial.
     */
    private void checkLocationPermission() {
        boolean openGPS = true;
        if (openGPS) {
            if (PermissionChecker.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PermissionChecker.PERMISSION_GRANTED) {
                refreshAndStartLocation();
            } else {
                PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(this, new String[]{
                        "android.permission.ACCESS_FINE_LOCATION",
                        "android.permission.ACCESS_COARSE_LOCATION"
                }, new PermissionsResultAction() {
                    @Override
                    public void onGranted() {
                        refreshAndStartLocation();
                    }

                    @Override
                    public void onDenied(String permission) {
                        showHelpDialog();
                    }
                });
            }
        } else {
            //GPS已关闭
            BottomTextDialog.obtain(this).content(R.string.gps_turn_off).title(R.string.system_remider_text)
                    .positive(R.string.i_know).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Hands the grant results to PermissionsManager, which made the request in
        // checkLocationPermission.
        PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults);
    }

    /**
     * Opens this app's details page in system settings, using a package: URI built from
     * getPackageName, so the user can grant location there.
     */
    private void showHelpDialog() {
        BottomTextDialog.obtain(this).content(R.string.madv_helper_location_message).title(R.string.system_remider_text)
                .positive(R.string.madv_helper_setting).negative(R.string.madv_helper_cancel).positive(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                i.setData(Uri.parse("package:" + CameraSettingParamActivity.this.getPackageName()));
                startActivity(i);
            }
        }).show();
    }

    /**
     * The row is highlighted before the choice is sent; the client receives the option uid and the
     * chosen sub-option's uid, not the list index.
     */
    private void refresh(int position) {
        mParamAdapter.setSelected(position);
        mParamAdapter.notifyDataSetChanged();
        SettingTreeNode settingOption = mOption.subOptions.get(position);
        MVCameraClient.getInstance().setSettingOption(mOption.uid, settingOption.uid);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.user_top_view_back:
                this.finish();
                break;
        }
    }
}
