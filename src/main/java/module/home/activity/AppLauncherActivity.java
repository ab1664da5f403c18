/*
 * Drives app start in order: the privacy agreement from PrivacyManager, then the storage
 * permission, then the choice of the next screen. onAgree asks for WRITE_EXTERNAL_STORAGE; a grant
 * leads to checkVersion, and a denial leads to a settings dialog that cannot be dismissed.
 * Returning from settings reruns onAgree once through mGoSettingPermission. checkVersion records
 * the version and launch time in SystemInfo and picks between two delayed starts, each run after
 * 500 ms under the task name startMainActivity.
 */
package module.home.activity;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.zenrinex.madv.R;
import com.zenrinex.madv.common.UiThreadExecutor;

import foundation.helper.SystemInfo;

import java.util.Calendar;
import java.util.Date;

import module.utils.PermissionsManager;
import module.utils.PermissionsResultAction;

import uikit.component.AdHelper;
import uikit.component.BaseActivity;
import uikit.component.PrivacyManager;
import uikit.component.Util;
import uikit.component.base.BaseBottomDialog;
import uikit.component.base.BottomTextDialog;

public class AppLauncherActivity extends BaseActivity implements PrivacyManager.OnAgreeListener {
    /**
     * Set when the user leaves for app settings and consumed by the next onResume.
     */
    private boolean mGoSettingPermission = false;
    private BaseBottomDialog mPermissionDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PrivacyManager.getInstance().setOnAgreeListener(this);
        PrivacyManager.getInstance().checkDeclareAndItems(this);
    }

    private void checkVersion() {
        String preAppVersion = SystemInfo.getPreAppVersionName(this);
        String curAppVersion = SystemInfo.getAppVersionName(this);
        // The current version is saved before the comparison, so the next launch compares against
        // this one. A first launch, or one where Util.compareVersion returns a positive value,
        // takes the guide path and returns before the launch time is saved.
        SystemInfo.setPreAppVersionName(this, curAppVersion);
        if (Util.isEmpty(preAppVersion) || Util.compareVersion(curAppVersion, preAppVersion) > 0) {
            startAppGuideActivity();
            return;
        }

        Date latestLauncherShowTime = SystemInfo.getLatestLauncherShowTime(this);
        // The time is saved before it is compared, so the seven days count from the last launch
        // that reached here; a launch eight days after that one takes the guide path, and one
        // after three days goes to startMainActivity.
        SystemInfo.setLatestLauncherShowTime(this, new Date());

        if (latestLauncherShowTime != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(latestLauncherShowTime);
            cal.add(Calendar.DATE, 7);
            Date newTime = cal.getTime();
            Date nowTime = new Date();

            if (nowTime.after(newTime)) {
                startAppGuideActivity();
            } else {
                startMainActivity();
            }
        } else {
            startAppGuideActivity();
        }

    }

    private void startAppGuideActivity() {
        // Opens MainActivity directly, skipping the ad check, then finishes this screen.
        UiThreadExecutor.runTask("startMainActivity", new Runnable() {
            @Override
            public void run() {
                Util.startActivity(AppLauncherActivity.this, MainActivity.class);
                finish();
            }
        }, 500);
    }

    private void startMainActivity() {
        UiThreadExecutor.runTask("startMainActivity", new Runnable() {
            @Override
            public void run() {
                // With an ad ready, the ad screen opens with a fade in; either way this activity
                // finishes.
                boolean showAd = AdHelper.obtain().willShowAd();
                if (showAd) {
                    Util.startActivity(AppLauncherActivity.this, AdActivity.class);
                    finish();
                    overridePendingTransition(R.anim.dark_fade_in, 0);
                } else {
                    Util.startActivity(AppLauncherActivity.this, MainActivity.class);
                    finish();
                }
            }
        }, 500);
    }

    @Override
    public void onAgree() {
        PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(this, new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionsResultAction() {
            @Override
            public void onGranted() {
                checkVersion();
            }

            @Override
            public void onDenied(String permission) {
                showHelpDialog();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mGoSettingPermission) {
            mGoSettingPermission = false;
            onAgree();
        }
    }

    private void showHelpDialog() {
        // The guard stops a second dialog from stacking when permission is denied again.
        if (!BaseBottomDialog.isDialogShowing(mPermissionDialog)) {
            mPermissionDialog = BottomTextDialog.obtain(this).content(R.string.madv_helper_storage_message)
                    .title(R.string.system_remider_text)
                    .positive(R.string.madv_helper_setting)
                    .negativeVisibility(View.GONE)
                    .cancelAble(false)
                    .positive(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The flag is set before leaving, so onResume can ask again on return.
                            mGoSettingPermission = true;
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.parse("package:" + AppLauncherActivity.this.getPackageName()));
                            startActivity(intent);
                        }
                    });
            mPermissionDialog.show();
        }
    }

    @Override
    public void onRevoke() {

    }
}
