package com.zenrinex.madv.model;

import android.content.Context;

import bootstrap.appContainer.ElephantApp;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenrinex.madv.media.MVMedia;

import foundation.helper.SystemInfo;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import module.utils.MultiLanguageUtil;

/**
 * The connected camera as the client last heard it, plus the settings tree and the shooting-mode
 * parameter tree. Both trees are read from res/raw in the current language and dropped on a
 * language change; the camera's setting values are kept apart and applied again on reload.
 */
public class MVCameraDevice {

    /* option uids the app handles itself */
    public static final int OPTION_AUTO_DOWNLOAD = 16;
    public static final int OPTION_PREVIEW_MODE = 22;
    public static final int OPTION_GPS_INTERVAL = 28;

    public int videoCaptureResolution;
    /** 0 video, 1 photo */
    public int cameraMode = 1;
    public int cameraSubMode = 1;
    public int cameraSubModeParam;
    public MVMedia recentMedia;
    public boolean firstConnect;
    public String serialID;
    public String uuid;
    public String ssid;
    public String password;
    public String fwVer;
    /** Photos taken so far by the running interval shooting. */
    public int capIntervalNum;
    /** Step 0..2 of the running surround-exposure shot. */
    public int surExpNum;

    private static ArrayList<SettingTreeNode> sCameraSettings;
    private static ArrayList<SettingTreeNode> sCameraParams;
    /** Camera option msgID to the msgID of its value, as the camera last reported them. */
    private static final Map<Integer, Integer> sSettingValues = new HashMap<>();

    public int getCameraMode() {
        return cameraMode;
    }

    public int getCameraSubMode() {
        return cameraSubMode;
    }

    public int getCameraSubModeParam() {
        return cameraSubModeParam;
    }

    public int getCapIntervalNum() {
        return capIntervalNum;
    }

    public int getSurExpNum() {
        return surExpNum;
    }

    public String getFirmwareVersion() {
        return fwVer;
    }

    public String getSerialID() {
        return serialID;
    }

    public String getUUID() {
        return uuid;
    }

    public String getSSID() {
        return ssid;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Groups, each holding its options, each holding its parameters.
     */
    public static synchronized ArrayList<SettingTreeNode> getCameraSettings() {
        if (sCameraSettings == null) {
            Context context = ElephantApp.getInstance();
            sCameraSettings = readTree(context, MultiLanguageUtil.getCameraSettingRawID(context));
            for (SettingTreeNode group : sCameraSettings) {
                for (SettingTreeNode option : group.subOptions) {
                    Integer value = sSettingValues.get(option.msgID);
                    if (option.msgID != 0 && value != null) {
                        option.setSelectedSubOptionByMsgID(value);
                    }
                }
            }
            selectLocalOption(OPTION_AUTO_DOWNLOAD, SystemInfo.willAutoDownloadWhileCheckingImage() ? 1 : 0);
            selectLocalOption(OPTION_GPS_INTERVAL, SystemInfo.getGpsIntervalSeconds());
            SettingTreeNode previewMode = findOptionNodeByUID(OPTION_PREVIEW_MODE);
            if (previewMode != null && !previewMode.subOptions.isEmpty()) {
                previewMode.setSelectedSubOptionByMsgID(previewMode.subOptions.get(0).msgID);
            }
        }
        return sCameraSettings;
    }

    private static void selectLocalOption(int uid, int msgID) {
        SettingTreeNode option = findOptionNodeByUID(uid);
        if (option != null) {
            option.setSelectedSubOptionByMsgID(msgID);
        }
    }

    public static synchronized SettingTreeNode findOptionNodeByUID(int uid) {
        for (SettingTreeNode group : getCameraSettings()) {
            SettingTreeNode option = group.findSubOptionByUID(uid);
            if (option != null) {
                return option;
            }
        }
        return null;
    }

    /**
     * The option node of a camera setting by its msgID, or null.
     */
    public static synchronized SettingTreeNode findOptionNodeByMsgID(int msgID) {
        for (SettingTreeNode group : getCameraSettings()) {
            SettingTreeNode option = group.findSubOptionByMsgID(msgID);
            if (option != null) {
                return option;
            }
        }
        return null;
    }

    /**
     * Records a value the camera reported for one of its settings and selects it in the tree.
     */
    public static synchronized void setSettingValue(int optionMsgID, int valueMsgID) {
        sSettingValues.put(optionMsgID, valueMsgID);
        SettingTreeNode option = findOptionNodeByMsgID(optionMsgID);
        if (option != null) {
            option.setSelectedSubOptionByMsgID(valueMsgID);
        }
    }

    /**
     * The node of one sub-mode: its sub-options are the slider steps, each with the msgID sent to
     * the camera and value = step index.
     */
    public static synchronized SettingTreeNode getCameraModeParameters(int mode, int subMode) {
        if (sCameraParams == null) {
            Context context = ElephantApp.getInstance();
            sCameraParams = readTree(context, MultiLanguageUtil.getCameraParamRawID(context));
        }
        for (SettingTreeNode modeNode : sCameraParams) {
            if (modeNode.uid == mode) {
                return modeNode.findSubOptionByUID(subMode);
            }
        }
        return null;
    }

    public static synchronized void setCameraParamsNull() {
        sCameraParams = null;
    }

    public static synchronized void setCameraSettingsNull() {
        sCameraSettings = null;
    }

    private static ArrayList<SettingTreeNode> readTree(Context context, int rawID) {
        Type type = new TypeToken<ArrayList<SettingTreeNode>>() {}.getType();
        InputStream in = context.getResources().openRawResource(rawID);
        try {
            ArrayList<SettingTreeNode> tree = new Gson().fromJson(new InputStreamReader(in, "UTF-8"), type);
            return tree != null ? tree : new ArrayList<SettingTreeNode>();
        } catch (Exception e) {
            return new ArrayList<>();
        } finally {
            try {
                in.close();
            } catch (Exception ignored) {
            }
        }
    }
}
