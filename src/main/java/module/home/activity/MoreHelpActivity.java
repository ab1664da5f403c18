/*
 * Shows the settings and help screen. It holds version rows that start app or firmware update
 * checks, a cache-size row with a clear action, a language entry, and image-view switches whose
 * selected state mirrors flags stored through SystemInfo. onCreate reads each stored flag once to
 * set the switches and reminder dots, and each click flips the view and the stored flag together.
 * The cache size is computed on a background thread by refreshCacheSize, which runs at start,
 * after a download-complete event and after clearing. Update checks share one lazily created
 * UpdateChecker, which OnHttpResponse finishes when the version reply arrives, and PrivacyManager
 * callbacks show or hide the revoke link.
 */
package module.home.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bootstrap.appContainer.AppStorageManager;

import com.zenrinex.android.media.PlatformUtils;
import com.zenrinex.madv.R;
import com.zenrinex.madv.common.BackgroundExecutor;
import com.zenrinex.madv.model.ExportVideoCache;

import foundation.activeandroid.query.Delete;
import foundation.helper.NetUtil;
import foundation.helper.SystemInfo;
import foundation.log.MvLog;
import foundation.network.wrapper.HttpApi;
import foundation.network.wrapper.HttpApiResponse;

import module.CustomMessageConstant;
import module.protocol.VersioncheckApi;
import module.utils.FileManager;
import module.utils.MultiLanguageUtil;
import module.utils.PermissionsManager;
import module.utils.UpdateChecker;

import uikit.component.BaseActivity;
import uikit.component.EventHelper;
import uikit.component.PrivacyManager;
import uikit.component.ToastUtil;
import uikit.component.base.BottomTextDialog;

public class MoreHelpActivity extends BaseActivity implements View.OnClickListener, HttpApiResponse, PrivacyManager.OnAgreeListener {
    private RelativeLayout evaluate;
    private RelativeLayout clean;
    private RelativeLayout appversion;
    private RelativeLayout hardversion;
    private RelativeLayout about;
    private View sdcardLayout;
    private RelativeLayout multiLanguage;
    private TextView mTitle;
    private TextView mCacheSize;
    private TextView mAppVersion;
    private TextView mHardVersion;
    private TextView mLanguage;
    private ImageView mBack;
    private View mNewAppUpdateReminder;
    private View mNewFirmUpdateReminder;
    private View mTvRevoke;
    /**
     * Formatted cache size, written on the background thread in refreshCacheSize and read on the
     * UI thread. It stays empty until the first computation finishes, and showDialog does nothing
     * while it is empty.
     */
    private String cacheSizeStr = "";

    private ImageView swFollowCodecApi;
    private TextView mAnnouncement;
    private ImageView swGLIssueAutoFix;
    private View mGLAutoFixReminder;
    private ImageView swUseSDCardStorage;
    private RelativeLayout mRlUploadLog;
    /**
     * Created on first use by ensureUpdateChecker and kept for the life of the activity, so the
     * firmware row, the app row and OnHttpResponse share one checker.
     */
    private UpdateChecker mUpdateChecker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initCustomStatusBar();
        setContentView(R.layout.user_more_help);
        evaluate = (RelativeLayout) findViewById(R.id.evaluate);
        clean = (RelativeLayout) findViewById(R.id.clean);
        about = (RelativeLayout) findViewById(R.id.about);
        appversion = (RelativeLayout) findViewById(R.id.appversion);
        hardversion = (RelativeLayout) findViewById(R.id.hardversion);
        multiLanguage = (RelativeLayout) findViewById(R.id.rl_multi_language);
        sdcardLayout = findViewById(R.id.secondary_storage);
        mRlUploadLog = (RelativeLayout) getViewById(R.id.rl_send_log, this);
        // 不显示日志上传开关
       mRlUploadLog.setVisibility(View.GONE);

        mTitle = (TextView) findViewById(R.id.user_top_view_title);
        mCacheSize = (TextView) findViewById(R.id.cache_size);
        mAppVersion = (TextView) findViewById(R.id.appversion_text);
        mHardVersion = (TextView) findViewById(R.id.hardversion_text);
        mLanguage = (TextView) findViewById(R.id.language_text);
        mAnnouncement = (TextView)findViewById(R.id.codec_api_announcement);

        mBack = (ImageView) findViewById(R.id.user_top_view_back);
        swFollowCodecApi = (ImageView) findViewById(R.id.follow_codec_api_switcher);
        swGLIssueAutoFix = (ImageView) findViewById(R.id.gl_issue_autofix_switcher);
        swUseSDCardStorage = (ImageView) findViewById(R.id.use_sdcard_switcher);

        mTitle.setText(getString(R.string.madv_more_help));
        mBack.setOnClickListener(this);
        evaluate.setOnClickListener(this);
        clean.setOnClickListener(this);
        about.setOnClickListener(this);
        appversion.setOnClickListener(this);
        hardversion.setOnClickListener(this);
        multiLanguage.setOnClickListener(this);
        swFollowCodecApi.setOnClickListener(this);
        swGLIssueAutoFix.setOnClickListener(this);
        swUseSDCardStorage.setOnClickListener(this);

        TextView tvUserAgreement = (TextView) getViewById(R.id.tv_user_protocol);
        PrivacyManager.getInstance().setUserAgreementView(this, tvUserAgreement);

        TextView tvPrivacyPolicy = (TextView) getViewById(R.id.tv_privacy_item);
        PrivacyManager.getInstance().setPrivacyPolicyView(this, tvPrivacyPolicy);

        mNewAppUpdateReminder = getViewById(R.id.view_new_app_version_update);
        mNewFirmUpdateReminder = getViewById(R.id.view_new_firm_version_update);
        mGLAutoFixReminder = getViewById(R.id.view_gl_issue_autofix_notify);

        mAppVersion.setText(SystemInfo.getAppVersionName(this));
        mHardVersion.setText(SystemInfo.getCameraVersionName(this));
        mLanguage.setText(MultiLanguageUtil.getLanguageSettingString(this));

        // Each reminder dot is visible only while its update flag is true.
        boolean needUpdateApp =  SystemInfo.needUpdateApp(this);
        boolean needUpdateFirm =  SystemInfo.needUpdateFirm(this);
        boolean followCodecApiSwitcherStatus =  SystemInfo.getFollowCodecApiSwitcherStatus();

        mNewAppUpdateReminder.setVisibility(needUpdateApp?View.VISIBLE:View.GONE);
        mNewFirmUpdateReminder.setVisibility(needUpdateFirm?View.VISIBLE:View.GONE);

        swFollowCodecApi.setSelected(followCodecApiSwitcherStatus);

        boolean autoFixStarted = SystemInfo.getGLAutoFixStarted();
        swGLIssueAutoFix.setSelected(autoFixStarted);
        boolean autoFixReminded = SystemInfo.getGLAutoFixNotified();
        // The reminder shows until the user has touched the GL switch once, which sets the
        // notified flag.
        mGLAutoFixReminder.setVisibility(autoFixReminded ? View.GONE :View.VISIBLE);

        // Example: encoding limited to 1080 and decoding not limited gives the not-supported text
        // as the first format argument and the supported text as the second.
        boolean encodeNonsupport = PlatformUtils.isVideoEncodeLimitedTo1080();
        boolean decodeNonsupport = PlatformUtils.isVideoDecodeLimitedTo1080();
        String support = getString(R.string.str_support);
        String nonsupport = getString(R.string.str_nonsupport);
        String encodeText = encodeNonsupport ? nonsupport: support;
        String decodeText = decodeNonsupport ? nonsupport: support;
        String announcement = getString(R.string.codec_api_announcement, encodeText, decodeText);
        mAnnouncement.setText(announcement);

        refreshCacheSize();
        EventHelper.register(this);

        // The SD-card switch and directory hint show only when a secondary storage path exists;
        // otherwise the whole section stays hidden and the stored switch status is not read.
        String sdcardPath = AppStorageManager.getSecondaryStoragePath();
        if (sdcardPath!=null) {

            sdcardLayout.setVisibility(View.VISIBLE);
            boolean useSdcardSwitcherStatus =  SystemInfo.getUseSDCardSwitcherStatus();
            swUseSDCardStorage.setSelected(useSdcardSwitcherStatus);

            TextView tvSdCardPath = (TextView)getViewById(R.id.tv_sd_card_dir);
            // The hint shows the directory label, a line break, then the app's folder under the
            // card's Android/data, built from the package name.
            tvSdCardPath.setText(
                    getString(R.string.directory) + "\n"
                    + "SD Card/Android/data/" + getPackageName() +"/"
            );
        } else {
            sdcardLayout.setVisibility(View.GONE);
        }

        mTvRevoke = getViewById(R.id.tv_revoke_all, this);
        // mTvRevoke is bound before this because onAgree and onRevoke set its visibility.
        PrivacyManager.getInstance().setOnAgreeListener(this);
        PrivacyManager.getInstance().checkDeclareAndItems(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the EventHelper.register call in onCreate, so download-complete events stop
        // reaching this screen.
        EventHelper.unRegister(this);
    }

    public void onEvent(Object event) {
        Message msg = (Message) event;
        // Message UPDATE_FILE_DOWNLOAD_COMPLETE triggers a fresh cache-size read. Any event that is
        // not a Message fails the cast.
        if (msg.what == CustomMessageConstant.UPDATE_FILE_DOWNLOAD_COMPLETE) {
            refreshCacheSize();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.user_top_view_back:
                finish();
                break;
            case R.id.clean:
                showDialog();
                break;
            case R.id.hardversion:
                // The firmware check needs a network; without one only the error toast is shown
                // and no checker is created.
                if (NetUtil.checkNet(this)) {
                    ensureUpdateChecker().startCheckFirm();
                } else {
                    ToastUtil.toastShow(R.string.madv_network_error);
                }
                break;
            case R.id.appversion:
                // As for the firmware row, with the app's own version.
                if (NetUtil.checkNet(this)) {
                    ensureUpdateChecker().startCheckSoft();
                } else {
                    ToastUtil.toastShow(R.string.madv_network_error);
                }
                break;
            case R.id.rl_send_log:
                MvLog.upload("user_send_log");
                break;
            case R.id.rl_multi_language:
                Intent it = new Intent(this, MultiLanguageActivity.class);
                startActivity(it);
                break;
            case R.id.follow_codec_api_switcher:
                // Selected means following the codec API is on. Switching it off goes through a
                // confirmation dialog, while switching it on applies at once.
                if (swFollowCodecApi.isSelected()) {
                    BottomTextDialog.obtain(this).content(R.string.follow_codec_api_announcement_text)
                            .title(R.string.system_remider_text).positive(R.string.connect_failed_confirm)
                            .negative(R.string.connect_failed_cancel).positive(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // On confirm, the switch, the stored status, the 1080 export limit and
                            // the download dialog-shown flag are all set to false, and
                            // PlatformUtils stops following the Android codec capability.
                            swFollowCodecApi.setSelected(false);
                            SystemInfo.setFollowCodecApiSwitcherStatus(false);
                            SystemInfo.setExportLimit1080(getApplicationContext(), false);
                            SystemInfo.setDownloadABDialogShown(getApplicationContext(), false);
                            PlatformUtils.setFollowAndroidVideoCodecCapability(false);

                        }
                    }).show();
                } else {
                    swFollowCodecApi.setSelected(true);
                    SystemInfo.setFollowCodecApiSwitcherStatus(true);
                    PlatformUtils.setFollowAndroidVideoCodecCapability(true);
                }
                break;
            case R.id.gl_issue_autofix_switcher:
                // Any tap, in either direction, marks the GL reminder as seen and hides its dot
                // for good.
                SystemInfo.setGLAutoFixNotified(true);
                mGLAutoFixReminder.setVisibility(View.GONE);
                if (swGLIssueAutoFix.isSelected()) {
                    swGLIssueAutoFix.setSelected(false);
                    SystemInfo.setGLAutoFixStarted(false);
                } else {
                    swGLIssueAutoFix.setSelected(true);
                    SystemInfo.setGLAutoFixStarted(true);
                }
                break;
            case R.id.use_sdcard_switcher:
                // Same flip as the GL switch: the view's selected state and the stored status
                // change together, so they keep matching what onCreate loaded.
                if (swUseSDCardStorage.isSelected()) {
                    swUseSDCardStorage.setSelected(false);
                    SystemInfo.setUseSDCardSwitcherStatus(false);
                } else {
                    swUseSDCardStorage.setSelected(true);
                    SystemInfo.setUseSDCardSwitcherStatus(true);
                }
                break;
            case R.id.tv_revoke_all:
                PrivacyManager.getInstance().revokeAll(this);
                break;
            default:
                break;
        }
    }

    private UpdateChecker ensureUpdateChecker() {
        if (mUpdateChecker == null) {
            mUpdateChecker = UpdateChecker.obtain(this);
        }
        return mUpdateChecker;
    }

    private void showDialog() {
        // No dialog opens while the size is still being computed or was never computed, since
        // cacheSizeStr is then empty.
        if (!TextUtils.isEmpty(cacheSizeStr)) {
            BottomTextDialog.obtain(this).content(R.string.clear_cache_confirm_text).title(R.string.system_remider_text).positive(R.string.system_confirm).negative(R.string.system_cancel).positive(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The toast shows the size read before clearing; then the app cache files and
                    // all ExportVideoCache rows are removed and the size is computed again.
                    ToastUtil.toastShow(MoreHelpActivity.this, getString(R.string.clear_cache_text) + cacheSizeStr);
                    AppStorageManager.clearAppCache(getApplicationContext());
                    new Delete().from(ExportVideoCache.class).execute();
                    refreshCacheSize();
                }
            }).show();
        }

    }

    @Override
    public void OnHttpResponse(HttpApi api) {
        if (api.getClass().equals(VersioncheckApi.class)) {
            // The version reply ends the check through the page-specific method, not the endCheck
            // used by the main screen.
            ensureUpdateChecker().endCheckInMoreHelpPage();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Same forwarding as the main screen; requestCode is ignored.
        PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults);
    }

    private void refreshCacheSize() {
        // Runs the size query off the UI thread, then posts only the text update back with
        // runOnUiThread, because views may be touched only on the UI thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("cache", 0L, "cache") {
            @Override
            public void execute() {
                long cacheSize = AppStorageManager.getAppCacheSize(getApplicationContext());
                cacheSizeStr = FileManager.FormatFileSize(cacheSize);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mCacheSize.setText(cacheSizeStr);
                    }
                });
            }
        });
    }

    @Override
    public void onAgree() {
        // The revoke link is visible only while consent is agreed; onRevoke hides it again.
        mTvRevoke.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRevoke() {
        mTvRevoke.setVisibility(View.GONE);
    }
}
