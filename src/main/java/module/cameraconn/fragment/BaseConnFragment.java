/*
 * Base page for the camera connection wizard: it leaves view creation to subclasses, reports
 * itself to the host on every resume, and gives every camera state callback an empty default. A
 * subclass supplies initViews and overrides only the state events it reacts to. The host must hand
 * each page its OnAttachCallBack before the page resumes, or that report is skipped.
 */
package module.cameraconn.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenrinex.madv.connection.MVCameraClient;
import com.zenrinex.madv.model.MVCameraDevice;

/**
 * A page of the camera connection wizard (a framework fragment in the host's R.id.container).
 * The camera callbacks are empty here; a page overrides those it needs. Each time a page is on
 * screen it reports itself to the host through the OnAttachCallBack it was given.
 */
public abstract class BaseConnFragment extends Fragment implements MVCameraClient.StateListener {

    /**
     * The host learns which page is current from these calls, since the latest call comes from the
     * page that was just resumed.
     */
    public interface OnAttachCallBack {
        void onAttachFragment(BaseConnFragment fragment);
    }

    /**
     * A plain field, not put in the arguments or the saved state, so a page that the framework
     * re-creates has it null until it is set again.
     */
    private OnAttachCallBack mOnAttachCallBack;

    public void setOnAttachCallBack(OnAttachCallBack onAttachCallBack) {
        mOnAttachCallBack = onAttachCallBack;
    }

    public OnAttachCallBack getOnAttachCallBack() {
        return mOnAttachCallBack;
    }

    /**
     * Called from onCreateView with the same arguments; the view it returns becomes the page's
     * root, and null gives a page without UI.
     */
    protected abstract View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return initViews(inflater, container, savedInstanceState);
    }

    /**
     * Also runs when the page comes back from the back stack, where onAttach does not.
     */
    @Override
    public void onResume() {
        super.onResume();
        // With no callback set, the page still resumes normally; it just goes unreported.
        if (mOnAttachCallBack != null) {
            mOnAttachCallBack.onAttachFragment(this);
        }
    }

    /**
     * Each empty override lets a page ignore that event; a page that needs an event overrides it,
     * and the rest stay no-ops.
     */
    @Override
    public void didConnectSuccess(MVCameraDevice device) {
    }

    @Override
    public void didConnectFail(String errorMessage) {
    }

    @Override
    public void didSetWifi(boolean success, String errMessage) {
    }

    @Override
    public void didRestartWifi(boolean success, String errMessage) {
    }

    @Override
    public void didDisconnect(int cameraException) {
    }

    @Override
    public void didVoltagePercentChanged(int voltagePercent, boolean isCharging) {
    }

    @Override
    public void didCameraModeChange(int mode, int subMode, int param) {
    }

    @Override
    public void didSwitchCameraModeFail(String errorMessage) {
    }

    @Override
    public void didBeginShooting(int error) {
    }

    @Override
    public void didBeginShootingError(int error) {
    }

    @Override
    public void didShootingTimerTick(int shootTime, int videoTime) {
    }

    @Override
    public void didCountDownTimerTick(int timeLeft) {
    }

    @Override
    public void didEndShooting(String remoteFilePath, int error, String errMsg) {
    }

    @Override
    public void didEndShootingError(int error) {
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
    public void didClippingTimerTick(int leftCount) {
    }

    @Override
    public void didClippingEnd(int mediaCount) {
    }

    @Override
    public void didReceiveAllSettingItems(int reason) {
    }

    @Override
    public void didSettingItemChanged(int optionUID, int paramUID, String errMsg) {
    }

    @Override
    public void didWorkStateChange(int state) {
    }

    @Override
    public void didUpdateStateChange(int state) {
    }

    @Override
    public void didStorageMountedStateChanged(int mounted) {
    }

    @Override
    public void didStorageStateChanged(int oldState, int newState) {
    }

    @Override
    public void didStorageTotalFreeChanged(int total, int free) {
    }

    /**
     * Like the other defaults, the notification text is dropped unless a page overrides this
     * method.
     */
    @Override
    public void didReceiveCameraNotification(String notification) {
    }
}
