/*
 * Hosts the main tabbed screen and holds back most start-up work until the privacy declaration is
 * agreed. onCreate only inflates the layout and asks PrivacyManager, whose onAgree callback runs
 * init. init registers for EventBus messages, starts the SD-card whitelist sync, and registers the
 * OTG helper. It also reads a filename from the launch URI, or starts the update check when there
 * is no URI. Network results arrive through OnHttpResponse, where the whitelist reply is written
 * to the local database on a background thread. Back presses go first to the tab view, then
 * possibly back to the camera screen, and otherwise need a second press within mBackAliveDuration
 * to exit.
 */
package module.home.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;

import bootstrap.appContainer.AppConst;

import com.zenrinex.madv.R;
import com.zenrinex.madv.common.BackgroundExecutor;
import com.zenrinex.madv.connection.MVCameraClient;
import com.zenrinex.madv.model.SDCardWhiteListCache;

import foundation.activeandroid.query.Delete;
import foundation.activeandroid.query.Select;
import foundation.api.Api;
import foundation.eventbus.EventBus;
import foundation.helper.SystemInfo;
import foundation.network.wrapper.HttpApi;
import foundation.network.wrapper.HttpApiResponse;

import java.util.ArrayList;

import module.CustomMessageConstant;
import module.home.location.LocationHelper;
import module.home.udisk.OTGHelper;
import module.home.view.MainCustomTabView;
import module.model.SDWhiteListModel;
import module.protocol.FavorApi;
import module.protocol.SDCARDINFO;
import module.protocol.SDWhiteListApi;
import module.protocol.ShareApi;
import module.protocol.UploadReportApi;
import module.protocol.VersioncheckApi;
import module.utils.PermissionsManager;
import module.utils.UpdateChecker;

import uikit.component.AdHelper;
import uikit.component.BaseActivity;
import uikit.component.EventHelper;
import uikit.component.PrivacyManager;
import uikit.component.ToastUtil;
import uikit.component.Util;

public class MainActivity extends BaseActivity implements HttpApiResponse, PrivacyManager.OnAgreeListener {

    public static final String ACTION_PUSHCLICK = "bccsclient.action.PUSHCLICK";
    public static final String CUSTOM_CONTENT = "CustomContent";
    private static final int USER_GUIDE_REQUEST = 1001;
    private MainCustomTabView mTabView;
    /**
     * Sent as arg1 of the favorite-response message; nothing in this class changes it from 1.
     */
    private int isHomePage = 1;
    private String mFilename;
    private long mLastBackTime;
    /**
     * Window in milliseconds for the second back press that exits the app; see onBackPressed.
     */
    private int mBackAliveDuration = 2000;
    /**
     * Set and cleared by onEvent messages; while true, back can return to the camera screen
     * instead of starting the exit sequence.
     */
    private boolean openFromCameraPreview = false;
    /**
     * Assigned only when an update check starts in init or onActivityResult; OnHttpResponse calls
     * endCheck on it when the version-check reply arrives.
     */
    private UpdateChecker mUpdateChecker;
    private SDWhiteListModel sdWhiteListModel;//白名单列表缓存

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Both branches of the ternary pass null, so the superclass never receives saved state and
        // nothing is restored from a previous instance.
        super.onCreate(savedInstanceState != null ? null : savedInstanceState);

        // When a launcher MAIN intent arrives while this activity is not the task root, the task
        // already holds other screens, so this copy closes and leaves that task as it was.
        if (!isTaskRoot()) {
            Intent mainIntent = getIntent();
            String action = mainIntent.getAction();
            if (mainIntent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(action)) {
                finish();
                return;
            }
        }

        // ToastUtil keeps these resources until the exit path in onBackPressed sets them to null.
        ToastUtil.setResources(getResources());
        setContentView(R.layout.main);
        mTabView = (MainCustomTabView) findViewById(R.id.main_tab_view);
        AdHelper.obtain().refreshAd();

        // The listener must be set before the check so that onAgree can call init; onDestroy
        // clears it again.
        PrivacyManager.getInstance().setOnAgreeListener(this);
        PrivacyManager.getInstance().checkDeclareAndItems(this);

    }

    private void init(){
        // Registered here rather than in onCreate, so onEvent receives nothing until privacy
        // agreement has run init.
        EventBus.getDefault().register(this);

        sdWhiteListModel = new SDWhiteListModel(this);
        syncSDWhiteList();//白名单列表从服务器同步到本地

        // A data URI carries a filename, e.g. "filename=a.mp4" gives "a.mp4". Only the value of the
        // filename parameter is kept. Without a data URI, the update check runs instead.
        String dataUriString = getIntent().getDataString();
        if (Util.isNotEmpty(dataUriString)) {
            Uri uri = Uri.parse(dataUriString);
            String query = uri.getQuery();
            // The query must be non-empty and contain the key text before the parameter is read;
            // an empty value leaves any earlier mFilename unchanged.
            if (Util.isNotEmpty(query) && query.contains("filename=")) {
                String filename = uri.getQueryParameter("filename");
                if (Util.isNotEmpty(filename)) {
                    mFilename = filename;
                }
            }
        } else {
            // 检测App更新
            mUpdateChecker = UpdateChecker.obtain(this).startCheck();
            EventHelper.post(CustomMessageConstant.SHOW_GUIDE_ON_MAIN_PAGE);
        }
        OTGHelper.getInstance().register(this);
        // 上报用户GPU信息（GL自动修复状态）
        Api.getInstance().uploadGPUDiagnoseInfo(this, !SystemInfo.getGLAutoFixStarted());
    }

    /**
     * 白名单列表同步到本地
     */
    private void syncSDWhiteList() {
        // Reads the newest cached row by updateTime; its time, or 0 when the cache table is empty,
        // goes to the model request, whose reply is handled in OnHttpResponse.
        SDCardWhiteListCache sdCard = new Select().from(SDCardWhiteListCache.class).orderBy("updateTime DESC").executeSingle();

        if (null != sdCard) {
            sdWhiteListModel.getSDWhiteList(this, sdCard.updateTime);
        } else {
            sdWhiteListModel.getSDWhiteList(this, 0);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Stores the new intent so later getIntent calls see it; only the filename is taken here,
        // and unlike init no update check starts.
        setIntent(intent);
        String dataUriString = getIntent().getDataString();
        if (Util.isNotEmpty(dataUriString)) {
            Uri uri = Uri.parse(dataUriString);
            String query = uri.getQuery();
            if (Util.isNotEmpty(query) && query.contains("filename=")) {
                String filename = uri.getQueryParameter("filename");
                if (Util.isNotEmpty(filename)) {
                    mFilename = filename;
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The guide request returning RESULT_OK starts the same update check and guide message
        // that init runs when no data URI is present.
        if (resultCode == RESULT_OK && requestCode == USER_GUIDE_REQUEST) {
            // 检测App更新
            mUpdateChecker = UpdateChecker.obtain(this).startCheck();
            EventHelper.post(CustomMessageConstant.SHOW_GUIDE_ON_MAIN_PAGE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // The tab view gets the back press first. Otherwise, if this screen was opened from camera
        // preview and the camera client state is STATE_CONNECTED, back returns to the camera
        // screen.
        if (!mTabView.onBackPressed()) {
            if (openFromCameraPreview && MVCameraClient.getInstance().getState() == MVCameraClient.STATE_CONNECTED) {
                openFromCameraPreview = false;
                Util.startActivity(this, NewCameraActivity.class);
                overridePendingTransition(R.anim.anim_up_down_in, 0);
            } else {
                // Example with the 2000 ms window: a press at 10000 ms shows the hint and stores
                // 10000; a second press at 11500 ms gives 1500, not above 2000, so the app exits;
                // a press at 12500 ms would show the hint again instead.
                if (System.currentTimeMillis() - mLastBackTime > mBackAliveDuration) {
                    toastShow(R.string.back_press_again);
                    mLastBackTime = System.currentTimeMillis();
                } else {
                    // Clears the resources set in onCreate before leaving; the camera is
                    // disconnected first only when the app-wide flag asks for it.
                    ToastUtil.setResources(null);
                    if (AppConst.sDisconnectCameraWhenExitingApp) {
                        mTabView.disconnectCamera();
                    }
                    super.onBackPressed();
                }
            }
        }
    }

    @Override
    public void OnHttpResponse(HttpApi api) {
        // Dispatch compares exact classes, so a subclass of any listed API matches no branch.
        if (api.getClass().equals(FavorApi.class)) {
            Message msg = new Message();
            // EventBus subscribers receive message 10013 with arg1 set from isHomePage.
            msg.what = 10013;
            msg.arg1 = isHomePage;
            EventBus.getDefault().post(msg);
        } else if (api.getClass().equals(ShareApi.class)) {//分享
        } else if (api.getClass().equals(VersioncheckApi.class)) { //app更新
            mUpdateChecker.endCheck();
        } else if (api.getClass().equals(SDWhiteListApi.class)) {  //手机白名单列表
            // The result is read now into a final local, so the background task writes the list
            // that was current when this reply arrived.
            final ArrayList<SDCARDINFO> result = sdWhiteListModel.mResult;

            BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
                @Override
                public void execute() {

                    if (null != result) {

                        // The whole cache table is replaced: all rows are deleted, then one row is
                        // saved per server entry. An empty list leaves the table empty, and a null
                        // result leaves it untouched.
                        new Delete().from(SDCardWhiteListCache.class).execute();
                        for (SDCARDINFO info : result) {
                            SDCardWhiteListCache sdCache = new SDCardWhiteListCache();
                            sdCache.sdName = info.sd_name;
                            sdCache.sdMid = info.sd_mid;
                            sdCache.sdOid = info.sd_oid;
                            sdCache.sdPnm = info.sd_pnm;
                            sdCache.updateTime = info.update_time;
                            sdCache.save();
                        }
                    }
                }
            });
        } else if (api.getClass().equals(UploadReportApi.class)) { //上传程序错误

        }
    }

    public void onEvent(Object event) {
        // Every event is cast to Message, so a posted object of another type throws here.
        Message msg = (Message) event;
        if (msg.what == CustomMessageConstant.OPEN_ALBUM_FROM_CAMERA_PREVIEW) {
            openFromCameraPreview = true;
        } else if (msg.what == CustomMessageConstant.OPEN_CAMERA_PREVIEW_FROM_ALBUM) {
            openFromCameraPreview = false;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        EventHelper.post(CustomMessageConstant.MAIN_ACTIVITY_ON_RESUME);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //注销
        EventBus.getDefault().unregister(this);
        // Releases the OTG registration made in init, stops location updates together with their
        // callbacks, and clears the privacy listener set in onCreate.
        OTGHelper.getInstance().unRegister(this);
        LocationHelper.getInstance().stopLocationClearCallback();
        PrivacyManager.getInstance().setOnAgreeListener(null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Permission results are forwarded without the request code; PermissionsManager gets only
        // the permission names and grant results.
        PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults);
    }

    @Override
    public void onAgree() {
        // Privacy agreement is the only path to init in this class.
        init();
    }

    @Override
    public void onRevoke() {

    }
}
