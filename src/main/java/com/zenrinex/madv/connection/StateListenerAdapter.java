/*
 * Implements every MVCameraClient.StateListener callback with an empty body, covering connection,
 * Wi-Fi, battery, mode, shooting, clipping, settings, work and update state, and storage events. A
 * subclass overrides only the events it handles and silently ignores the rest. The class holds no
 * state, and none of its handlers has side effects.
 */
package com.zenrinex.madv.connection;

import com.zenrinex.madv.model.MVCameraDevice;

/**
 * A camera state listener that ignores every event; subclasses override the ones they need.
 */
public class StateListenerAdapter implements MVCameraClient.StateListener {

    /**
     * A subclass that overrides only this event still gets every other event, which reaches these
     * empty bodies and is dropped.
     */
    @Override
    public void didConnectSuccess(MVCameraDevice device) {
    }

    @Override
    public void didConnectFail(String errorMessage) {
    }

    @Override
    public void didSetWifi(boolean success, String errorMessage) {
    }

    @Override
    public void didRestartWifi(boolean success, String errorMessage) {
    }

    @Override
    public void didDisconnect(int reason) {
    }

    @Override
    public void didVoltagePercentChanged(int percent, boolean isCharging) {
    }

    @Override
    public void didCameraModeChange(int mode, int subMode, int param) {
    }

    @Override
    public void didSwitchCameraModeFail(String errorMessage) {
    }

    @Override
    public void didBeginShooting(int shootCount) {
    }

    @Override
    public void didBeginShootingError(int error) {
    }

    @Override
    public void didShootingTimerTick(int shootSeconds, int videoSeconds) {
    }

    @Override
    public void didCountDownTimerTick(int seconds) {
    }

    /**
     * The default drops both the remote path and the error. A subclass that uses the path should
     * check error and errorMessage first.
     */
    @Override
    public void didEndShooting(String remoteFilePath, int error, String errorMessage) {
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
    public void didClippingTimerTick(int seconds) {
    }

    @Override
    public void didClippingEnd(int error) {
    }

    @Override
    public void didReceiveAllSettingItems(int error) {
    }

    @Override
    public void didSettingItemChanged(int optionUID, int paramUID, String errorMessage) {
    }

    @Override
    public void didWorkStateChange(int workState) {
    }

    /**
     * Update-state changes arrive here. A screen that follows a firmware update has to override
     * this method, or the state is ignored.
     */
    @Override
    public void didUpdateStateChange(int updateState) {
    }

    @Override
    public void didStorageMountedStateChanged(int mountState) {
    }

    @Override
    public void didStorageStateChanged(int oldState, int newState) {
    }

    @Override
    public void didStorageTotalFreeChanged(int totalKB, int freeKB) {
    }

    /**
     * Raw notification strings end here unless a subclass overrides this method to parse them.
     */
    @Override
    public void didReceiveCameraNotification(String notification) {
    }
}
