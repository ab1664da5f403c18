/*
 * Runs the main screen's bottom bar: two tabs that swap fragments in one shared container, and a
 * camera button that leads the user to a live camera connection. A camera tap does one of three
 * things: it opens the camera screen, starts a connection through tryToConnectCamera and
 * doConnectCamera, or sends the user to the system Wi-Fi settings, after which a later resume
 * event retries the connection. Outcomes come back through the MVCameraClient state listener,
 * which is added on attach and removed on detach. App-wide messages arrive in onEvent from
 * EventHelper. The progress dialog, the Wi-Fi flag and the remembered SSID are the state these
 * paths share.
 */
package module.home.view;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zenrinex.madv.R;
import com.zenrinex.madv.connection.MVCameraClient;
import com.zenrinex.madv.connection.WiFiConnectManager;
import com.zenrinex.madv.model.MVCameraDevice;

import foundation.helper.NetUtil;
import foundation.helper.SystemInfo;
import foundation.helper.Utils;

import java.util.ArrayList;
import java.util.List;

import module.CustomMessageConstant;
import module.cameraconn.activity.CameraReConnActivity;
import module.home.activity.NewCameraActivity;
import module.home.fragment.ConnectInstructionDialog;
import module.home.fragment.FragmentGallery;
import module.home.fragment.FragmentSetting;
import module.utils.PermissionsManager;
import module.utils.PermissionsResultAction;

import uikit.component.BaseFragment;
import uikit.component.EventHelper;
import uikit.component.MyProgressDialog;
import uikit.component.SPHelper;
import uikit.component.ToastUtil;
import uikit.component.Util;
import uikit.component.base.BottomTextDialog;

/**
 * Listens to its own clicks, the camera button's clicks and camera client state changes; most
 * state callbacks are left empty, and only the connection outcomes are handled.
 */
public class MainCustomTabView extends FrameLayout implements View.OnClickListener, MVCameraClient.StateListener{

    /**
     * Starts at -1 so that the first switchTab(0) in initViews is not skipped by the equality
     * check there.
     */
    private int mCurTabIndex = -1;
    /**
     * Each TabItem's index equals its position in this list, which onBackPressed relies on when it
     * reads position 0.
     */
    private List<TabItem> mTabFragmentList;
    private ImageView mIvCamera;
    /**
     * At most one dialog is kept. doConnectCamera dismisses the old one before replacing it, and
     * didConnectFail checks whether it is still showing to tell an attempt started here from one
     * started elsewhere.
     */
    private MyProgressDialog progressDialog;
    /**
     * SSID of the camera that disconnectCamera asked to drop; it stays null otherwise.
     */
    private String mCurrentSSID;
    /**
     * Set by event JUMP_TO_WIFI_CONNECTION_PAGE and consumed by the next MAIN_ACTIVITY_ON_RESUME,
     * so one trip to the Wi-Fi settings page triggers at most one connect attempt.
     */
    private boolean wifiSetOpen;

    public MainCustomTabView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflates the tab layout straight into this FrameLayout. initViews later looks these
        // children up, so it must run only after this constructor, which onFinishInflate ensures
        // when the view comes from XML.
        LayoutInflater.from(context).inflate(R.layout.view_main_tab_view, this, true);
        // Making the whole bar clickable means taps on its empty parts are consumed here; onClick
        // ignores any id other than the camera button.
        setOnClickListener(this);
    }

    public MainCustomTabView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Camera callbacks reach this view only between attach and detach.
        MVCameraClient.getInstance().addStateListener(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
    }

    private void initViews(){
        mIvCamera = (ImageView)findViewById(R.id.iv_camera);
        mIvCamera.setOnClickListener(this);

        mTabFragmentList = new ArrayList<>(2);
        // Tab 0 holds FragmentGallery and tab 1 holds FragmentSetting; each fragment is created
        // only when its tab is first shown.
        mTabFragmentList.add(new TabItem(0, FragmentGallery.class, findViewById(R.id.tv_gallery)));
        mTabFragmentList.add(new TabItem(1, FragmentSetting.class, findViewById(R.id.tv_setting)));
        // Creates and adds the first tab's fragment right away, so onBackPressed can assume it
        // exists.
        switchTab(0);

        // From here on onEvent receives posted messages until onDetachedFromWindow unregisters it.
        EventHelper.register(this);
    }

    /**
     *展示首次提示弹出
     */
    private void showGuide(){
        // Defaults to true when the preference is missing. This method only reads it, so the popup
        // appears on every SHOW_GUIDE_ON_MAIN_PAGE while the stored value stays true.
        boolean isFirstGuidePopup = SPHelper.obtain(getContext(), "guide").getBoolean("isFirstGuidePopup",true);

        if(isFirstGuidePopup){
            // Delayed by 500 ms and anchored to the camera button, with its 185 by 45 dp size
            // converted to pixels.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    GuidePopup mGuidePopup = new GuidePopup(getContext(), Utils.dip2px(getActivity(),185f), Utils.dip2px(getActivity(),45f));
                    mGuidePopup.setAnimationStyle(R.style.cricleBottomAnimation);
                    mGuidePopup.show(mIvCamera);
                }
            },500);
        }
    }

    public void onEvent(Object obj){
        // Objects that are not Message instances, and message ids not listed below, are ignored.
        if(obj instanceof Message){
            Message msg = (Message)obj;

            // event ids posted through EventHelper
            switch (msg.what){
                case CustomMessageConstant.OPEN_ALBUM_FROM_CAMERA_PREVIEW:
                    switchTab(0);
                    break;
                case CustomMessageConstant.MAIN_TAB_BAR_HIDE:
                    switchVisibility(false);
                    break;
                case CustomMessageConstant.MAIN_TAB_BAR_SHOW:
                    switchVisibility(true);
                    break;
                case CustomMessageConstant.SHOW_GUIDE_ON_MAIN_PAGE:
                    showGuide();
                    break;
                case CustomMessageConstant.JUMP_TO_WIFI_CONNECTION_PAGE:
                    wifiSetOpen = true;
                    break;
                case CustomMessageConstant.MAIN_ACTIVITY_ON_RESUME:
                    // MAIN_ACTIVITY_ON_RESUME starts a connection only if a MAIN_ACTIVITY_ON_RESUME
                    // has not already consumed the flag set by a preceding
                    // JUMP_TO_WIFI_CONNECTION_PAGE.
                    if (wifiSetOpen){
                        wifiSetOpen = false;
                        tryToConnectCamera();
                    }
                    break;
            }
        }
    }

    private void tryToConnectCamera(){
        // With Wi-Fi switched off, the attempt ends here with a toast and nothing is retried.
        if(WiFiConnectManager.getInstance().isWiFiOpened()) {
            // On API 28 and later, both location permissions must be granted before connecting,
            // and a denial reported by PermissionsManager leads to the help dialog. Older versions
            // connect directly.
            if (Build.VERSION.SDK_INT >= 28){
                PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(getActivity(), new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION}, new PermissionsResultAction() {
                    @Override
                    public void onGranted() {
                        doConnectCamera();
                    }

                    @Override
                    public void onDenied(String permission) {
                        showHelpDialog();
                    }
                });
            }else {
                doConnectCamera();
            }
        }else {
            ToastUtil.toastShow(R.string.pls_connect_to_wifi_starts_with_qjxj);
        }
    }

    private void doConnectCamera(){
        // STATE_CONNECTED on the camera's network opens the camera screen directly. On the camera's
        // network in any other state, a connection starts, and its outcome arrives through
        // didConnectSuccess, didConnectFail or didDisconnect.
        if(MVCameraClient.getInstance().getState() == MVCameraClient.STATE_CONNECTED && NetUtil.isConnectedToCamera(getContext())){
            Util.startActivity(getActivity(), NewCameraActivity.class);
        }else if(NetUtil.isConnectedToCamera(getContext())){
            // Any earlier dialog is closed first, so only one stays on screen.
            MyProgressDialog.dismiss(progressDialog);
            progressDialog = new MyProgressDialog(getActivity(), Util.getString(R.string.please_wait));
            // The dialog cannot be dismissed by touching outside it. It stays until a connection
            // callback closes it, and while it shows it marks this attempt as started here.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            MVCameraClient.getInstance().connectCamera();
        }else {
            ToastUtil.toastShow(R.string.pls_connect_to_wifi_starts_with_qjxj);
        }
    }

    private void showHelpDialog() {
        final Activity activity = getActivity();
        if (activity!= null) {
            // The positive button opens this app's system detail page, where location access can
            // be granted; the negative button only has its label set here.
            BottomTextDialog.obtain(activity).content(R.string.madv_helper_location_message).title(R.string.system_remider_text).positive(R.string.madv_helper_setting).negative(R.string.madv_helper_cancel).positive(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // The details page needs a package: URI that names the app.
                    intent.setData(Uri.parse("package:" + activity.getPackageName()));
                    activity.startActivity(intent);
                }
            }).show();
        }
    }

    /**
     * Required by StateListener; this view does not react to Wi-Fi setting results, and the same
     * holds for the other empty callbacks below.
     */
    @Override
    public void didSetWifi(boolean isSuccess, String message) {

    }

    @Override
    public void didRestartWifi(boolean isSuccess, String message) {

    }

    @Override
    public void didConnectSuccess(MVCameraDevice devInfo) {
        // Runs for any successful connection reported to the listener, not only one started from
        // this view, and opens the camera screen whenever the context Activity is non-null.
        MyProgressDialog.dismiss(progressDialog);
        Activity activity = getActivity();
        if(activity != null) {
            Intent intent = new Intent(activity, NewCameraActivity.class);
            activity.startActivity(intent);
        }
    }

    @Override
    public void didConnectFail(String reason) {
        // Read before dismissing. A showing dialog means doConnectCamera started this attempt, so
        // only then does the reconnect screen follow the toast; failures started elsewhere get
        // only the toast.
        boolean ownAttempt = progressDialog != null && progressDialog.isShowing();
        MyProgressDialog.dismiss(progressDialog);
        ToastUtil.toastShow(R.string.connect_camera_failed);
        if (ownAttempt) {
            // on the camera's Wi-Fi with no answer: the reconnect wizard (restart the camera, rejoin)
            Intent intent = new Intent(getContext(), CameraReConnActivity.class);
            // Passes the SSID of the Wi-Fi network the phone is on at the moment of failure.
            intent.putExtra(CameraReConnActivity.CAMERA_SSID, WiFiConnectManager.getInstance().getWiFiSSID());
            getContext().startActivity(intent);
        }
    }

    @Override
    public void didDisconnect(int exception) {
        MyProgressDialog.dismiss(progressDialog);
        // Codes 1, 2 and 3 each pick a specific message; any other code, including 0, falls
        // through to the general disconnect message.
        switch (exception){
            case 1:
                ToastUtil.toastShow(R.string.camera_on_connect_other);
                break;
            case 2:
                ToastUtil.toastShow(R.string.camera_on_storage_state);
                break;
            case 3:
                ToastUtil.toastShow(R.string.camera_on_standby_state);
                break;
            default:
                ToastUtil.toastShow(R.string.camera_disconnect);
                break;
        }
        // mCurrentSSID is set only by disconnectCamera and is cleared once used. Only the next
        // disconnect drops that network.
        if(Util.isNotEmpty(mCurrentSSID)) {
            WiFiConnectManager.getInstance().disconnectWP2WiFi(mCurrentSSID);
            mCurrentSSID = null;
        }
    }

    @Override
    public void didSwitchCameraModeFail(String error) {

    }

    @Override
    public void didCameraModeChange(int mode, int working, int percent) {

    }

    @Override
    public void didBeginShooting(int type) {

    }

    @Override
    public void didBeginShootingError(int errCode) {

    }

    @Override
    public void didShootingTimerTick(int recordTimeSec, int remainTimeSec) {

    }

    @Override
    public void didCountDownTimerTick(int seconds) {

    }

    @Override
    public void didEndShooting(String remoteFile, int type, String url) {

    }

    @Override
    public void didEndShootingError(int errCode) {

    }

    @Override
    public void didSDCardSlowlyWrite() {

    }

    @Override
    public void didWaitSaveVideoDone() {

    }

    @Override
    public void didClippingBegin() {

    }

    @Override
    public void didClippingTimerTick(int leftSec) {

    }

    @Override
    public void didClippingEnd(int errCode) {

    }

    @Override
    public void didReceiveAllSettingItems(int code) {

    }

    @Override
    public void didSettingItemChanged(int errCode, int itemUID, String optionValue) {

    }

    @Override
    public void didVoltagePercentChanged(int percent, boolean isCharging) {

    }

    @Override
    public void didWorkStateChange(int state) {

    }

    @Override
    public void didUpdateStateChange(int state) {

    }

    @Override
    public void didStorageMountedStateChanged(int isMounted) {

    }

    @Override
    public void didStorageStateChanged(int storageType, int state) {

    }

    @Override
    public void didStorageTotalFreeChanged(int total, int free) {

    }

    @Override
    public void didReceiveCameraNotification(String text) {

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Both subscriptions end together, so neither the event bus nor the camera client calls
        // back into a detached view.
        EventHelper.unRegister(this);
        MVCameraClient.getInstance().removeStateListener(this);
    }

    /**
     * Changes visibility only when it differs. Hiding uses GONE, so the bar also gives up its
     * layout space.
     */
    private void switchVisibility(boolean show){
        if(show){
            if(getVisibility() != View.VISIBLE){
                setVisibility(View.VISIBLE);
            }
        }else {
            if(getVisibility() == View.VISIBLE) {
                setVisibility(View.GONE);
            }
        }
    }

    /**
     * 切换Tab
     * @param index
     */
    private void switchTab(int index){
        // Tapping the current tab does nothing, so no empty transaction is committed.
        if(mCurTabIndex != index){
            FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
            // Every item is visited in one transaction. The chosen item is added on its first
            // visit, because initialize has just created its fragment, and shown on later visits;
            // the others are hidden only if their fragment exists. For example, the first
            // switchTab(1) from tab 0 hides the gallery fragment and adds the setting fragment.
            for(int i = mTabFragmentList.size() -1; i >= 0; i--){
                TabItem item = mTabFragmentList.get(i);
                if(item.index == index){
                    if(item.initialize()){
                        ft.add(R.id.main_fragment_container, item.fragment);
                    }else {
                        ft.show(item.fragment);
                    }
                }else if(item.fragment != null){
                    ft.hide(item.fragment);
                }
                // Keeps the selected state of the tab views in step with the visible fragment.
                item.tab.setSelected(item.index == index);
            }
            // Allows a commit after the Activity has saved its state instead of throwing; such a
            // change can be lost if the Activity is restored.
            ft.commitAllowingStateLoss();
            // Recorded after the commit, so the next call compares against this tab.
            mCurTabIndex = index;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_camera:
                // Posted on every tap, before any of the three branches below runs.
                EventHelper.post(CustomMessageConstant.OPEN_CAMERA_PREVIEW_FROM_ALBUM);
                // Already connected on the camera network opens the camera screen. On the camera
                // network but not connected goes through tryToConnectCamera. Off that network, the
                // user is sent to Wi-Fi settings, sometimes after the instruction dialog.
                if(MVCameraClient.getInstance().getState() == MVCameraClient.STATE_CONNECTED && NetUtil.isConnectedToCamera(getContext())){
                    Util.startActivity(getActivity(), NewCameraActivity.class);
                }else if(NetUtil.isConnectedToCamera(getContext())){
                    tryToConnectCamera();
                }else {
                    // SystemInfo decides whether the instruction dialog comes first; its Go button
                    // leads to the same Wi-Fi page and then closes the dialog.
                    if(SystemInfo.willShowPromptForConnectInstruction()) {
                        final ConnectInstructionDialog dialog = new ConnectInstructionDialog(getActivity());
                        dialog.setOnGoListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                jumpToWifiConnectionPage();
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    }else {
                        jumpToWifiConnectionPage();
                    }
                }
                break;
        }
    }

    private void jumpToWifiConnectionPage(){
        // Opens the system Wi-Fi settings page.
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        getContext().startActivity(intent);
        // onEvent turns this into wifiSetOpen = true, so the next MAIN_ACTIVITY_ON_RESUME retries
        // the connection.
        EventHelper.post(CustomMessageConstant.JUMP_TO_WIFI_CONNECTION_PAGE);
    }

    private Activity getActivity(){
        // The view must live in an Activity context; any other context makes this cast throw
        // ClassCastException.
        return (Activity)getContext();
    }

    /**
     * 拦截返回事件
     * @return 返回 true 表示拦截系统返回键；否则不拦截
     */
    public boolean onBackPressed(){
        // Only the first tab can intercept Back, by delegating to its fragment, which exists
        // because initViews already switched to tab 0. On any other tab this returns false.
        return mCurTabIndex == 0 && mTabFragmentList.get(0).fragment.onBackPressed();
    }

    /**
     * Does nothing unless the client reports a connecting camera and the phone is on the camera
     * network. In that case the SSID is kept for didDisconnect, which drops that network once the
     * disconnect is reported.
     */
    public void disconnectCamera() {
        MVCameraDevice connectingCamera = MVCameraClient.getInstance().connectingCamera();
        if (connectingCamera != null && NetUtil.isConnectedToCamera(getContext())) {
            mCurrentSSID = connectingCamera.getSSID();
            MVCameraClient.getInstance().disconnectCamera();
        }
    }

    /**
     * Pairs a tab view with the fragment class it shows; the fragment instance is created lazily
     * and then kept for show and hide.
     */
    private class TabItem{
        int index;
        Class<? extends BaseFragment> clazz;
        BaseFragment fragment;
        View tab;

        public TabItem(int index, Class<? extends BaseFragment> clazz, View tab) {
            this.index = index;
            this.clazz = clazz;
            this.tab = tab;
            // Each tab view switches to its own index when tapped.
            this.tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchTab(TabItem.this.index);
                }
            });
        }

        /**
         * Returns true only on the call that creates the fragment, which tells switchTab to add it
         * rather than show it; later calls return false. Creation goes through the class's
         * no-argument constructor, and any failure becomes a RuntimeException.
         */
        public boolean initialize(){
            boolean result = false;
            if(fragment == null){
                try {
                    fragment = clazz.newInstance();
                     result = true;
                } catch (Exception e) {
                    throw new RuntimeException("fragment initialize fail in TabItem !!");
                }
            }
            return result;
        }
    }
}
