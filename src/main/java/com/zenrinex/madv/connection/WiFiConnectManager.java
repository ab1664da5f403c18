/*
 * Wraps the phone's Wi-Fi service for joining and leaving a camera network and reports Wi-Fi
 * events to registered callbacks. One lazily created instance registers a receiver for four system
 * broadcasts, and onWifiBroadcast turns each into callback calls. connectWiFi runs on a worker
 * thread and records the network it is joining under this object's lock. A later broadcast settles
 * that join: onNetworkConnected reports success or a join to another network, and an
 * authentication error reports failure. mConnected and mConnectedSSID hold the last connected
 * network, so onConnected fires only on a change and onDisconnected fires once per connection.
 */
package com.zenrinex.madv.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import bootstrap.appContainer.ElephantApp;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The phone's Wi-Fi, for joining the camera's network: state and current network, joining a
 * network with a password, leaving it, and the system's Wi-Fi broadcasts fanned out to the
 * registered callbacks (on the main thread).
 */
public class WiFiConnectManager {

    /**
     * The SSID the system reports when it cannot name the network; onNetworkConnected keeps a
     * pending join open while it sees this value.
     */
    private static final String UNKNOWN_SSID = "<unknown ssid>";

    /**
     * The holder class is initialized on the first getInstance call, so the instance is built
     * once, lazily, under the JVM's class-initialization lock.
     */
    private static final class Holder {
        private static final WiFiConnectManager INSTANCE = new WiFiConnectManager();
    }

    public static WiFiConnectManager getInstance() {
        return Holder.INSTANCE;
    }

    private final WifiManager mWifiManager;
    private final ConnectivityManager mConnectivityManager;
    /**
     * Copy-on-write lets the broadcast loops iterate over a snapshot while callbacks register or
     * unregister, even from inside a callback, without ConcurrentModificationException.
     */
    private final List<WiFiActionCallBack> mCallBacks = new CopyOnWriteArrayList<>();
    /** Network that connectWiFi is joining, quoted; null when none. Guarded by this. */
    private String mPendingSSID;
    /**
     * True when the pending network's saved entry could not be updated; it is passed unchanged to
     * the success or failure callback.
     */
    private boolean mPendingConfigFromOthers;
    /**
     * Read and written only from onWifiBroadcast, so it needs no lock.
     */
    private boolean mConnected;
    private String mConnectedSSID = "";

    private WiFiConnectManager() {
        Context context = ElephantApp.getInstance().getApplicationContext();
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        // With no handler given, onReceive runs on the main thread, which is where every callback
        // in this class is invoked; nothing unregisters this receiver.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onWifiBroadcast(intent);
            }
        }, filter);
    }

    public void registerCallBack(WiFiActionCallBack callBack) {
        // Null and already-registered callbacks (by equals) are ignored.
        if (callBack != null && !mCallBacks.contains(callBack)) {
            mCallBacks.add(callBack);
        }
    }

    public void unregisterCallBack(WiFiActionCallBack callBack) {
        mCallBacks.remove(callBack);
    }

    public boolean isWiFiOpened() {
        return mWifiManager.isWifiEnabled();
    }

    public void openWiFi() {
        mWifiManager.setWifiEnabled(true);
    }

    /**
     * SSID of the current network without quotes; "" or "<unknown ssid>" when unknown.
     */
    public String getWiFiSSID() {
        WifiInfo info = mWifiManager.getConnectionInfo();
        String ssid = info != null ? info.getSSID() : null;
        if (ssid == null) {
            return "";
        }
        // The system wraps UTF-8 names in quotes, so "\"Cam\"" becomes Cam; a lone quote character
        // is left as it is.
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    public boolean activeNetworkInfoIsWifi() {
        NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public boolean isEqualsWithCurrentWiFi(String ssid) {
        return ssid != null && ssid.equals(getWiFiSSID());
    }

    /**
     * Starts joining a network; blocks, so call it off the UI thread. The outcome arrives as
     * onConnectDeviceSuccess or onConnectDeviceFail. Returns false when the join could not start.
     */
    public boolean connectWiFi(String ssid, String password, WiFiConnectSecurities.ENUM_SECURITIES_TYPE type) {
        // Saved configurations store SSIDs in quotes, so Cam is looked up as "\"Cam\"".
        String quotedSSID = "\"" + ssid + "\"";
        WifiConfiguration config = findConfiguration(quotedSSID);
        boolean configFromOthers = false;
        int networkId;
        if (config != null) {
            setSecurity(config, password, type);
            networkId = mWifiManager.updateNetwork(config);
            // updateNetwork returns -1 when this app may not change the saved entry, so the join
            // uses the entry's own id with its stored settings.
            if (networkId == -1) {
                // saved by another app or the user: it can only be used as it is
                networkId = config.networkId;
                configFromOthers = true;
            }
        } else {
            config = new WifiConfiguration();
            config.SSID = quotedSSID;
            setSecurity(config, password, type);
            networkId = mWifiManager.addNetwork(config);
        }
        // Only a refused addNetwork reaches this with -1, because the update branch replaces -1
        // with the saved entry's id.
        if (networkId == -1) {
            return false;
        }
        // The pending network is set before enableNetwork, so a broadcast that arrives during the
        // join already finds it; the lock is needed because broadcasts read it on the main thread.
        synchronized (this) {
            mPendingSSID = quotedSSID;
            mPendingConfigFromOthers = configFromOthers;
        }
        // Short-circuit: reconnect is called only if enableNetwork succeeds; passing true to
        // enableNetwork also disables the other saved networks.
        boolean started = mWifiManager.enableNetwork(networkId, true) && mWifiManager.reconnect();
        if (!started) {
            synchronized (this) {
                // Clearing it keeps a later broadcast from reporting an outcome for a join that
                // never started.
                mPendingSSID = null;
            }
        }
        return started;
    }

    /**
     * Leaves the camera's network so the phone goes back to its usual one.
     */
    public void disconnectWP2WiFi(String ssid) {
        WifiConfiguration config = findConfiguration("\"" + ssid + "\"");
        if (config != null) {
            // Disabling the saved entry stops the system from picking this network again on its
            // own.
            mWifiManager.disableNetwork(config.networkId);
        }
        // Disconnect only when the phone is on this network, so a call for another SSID leaves the
        // current connection alone.
        if (isEqualsWithCurrentWiFi(ssid)) {
            mWifiManager.disconnect();
        }
    }

    /**
     * Returns the first saved entry whose SSID matches exactly and case-sensitively, or null when
     * none matches or the list is unavailable.
     */
    private WifiConfiguration findConfiguration(String quotedSSID) {
        List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                if (quotedSSID.equals(config.SSID)) {
                    return config;
                }
            }
        }
        return null;
    }

    /**
     * The camera offers an open network or WPA2-PSK; anything else is joined as WPA2-PSK.
     */
    private static void setSecurity(WifiConfiguration config, String password, WiFiConnectSecurities.ENUM_SECURITIES_TYPE type) {
        // Cleared first so that a reused saved entry keeps no old key management; for OPEN, an
        // existing preSharedKey is left untouched.
        config.allowedKeyManagement.clear();
        if (type == WiFiConnectSecurities.ENUM_SECURITIES_TYPE.OPEN) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            // A quoted preSharedKey is read as a passphrase, not as a hex key.
            config.preSharedKey = "\"" + password + "\"";
        }
    }

    private void onWifiBroadcast(Intent intent) {
        String action = intent.getAction();
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            // Only ENABLED and DISABLED reach the callbacks; the enabling, disabling and unknown
            // states are dropped.
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            for (WiFiActionCallBack callBack : mCallBacks) {
                if (state == WifiManager.WIFI_STATE_ENABLED) {
                    callBack.onEnabled();
                } else if (state == WifiManager.WIFI_STATE_DISABLED) {
                    callBack.onDisabled();
                }
            }
        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (info != null && info.isConnected()) {
                onNetworkConnected();
            } else if (info != null && info.getState() == NetworkInfo.State.DISCONNECTED && mConnected) {
                mConnected = false;
                for (WiFiActionCallBack callBack : mCallBacks) {
                    callBack.onDisconnected(mConnectedSSID);
                }
            }
        } else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
            // False means the scan failed and the results are old; a missing extra counts as true.
            boolean updated = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, true);
            List<ScanResult> results = mWifiManager.getScanResults();
            for (WiFiActionCallBack callBack : mCallBacks) {
                callBack.onScanResult(updated, results);
            }
        } else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
            // The pending join is read and cleared in one locked step, so one authentication error
            // reports the failure once, with isAuthError true.
            if (intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0) == WifiManager.ERROR_AUTHENTICATING) {
                String pending;
                boolean fromOthers;
                synchronized (this) {
                    pending = mPendingSSID;
                    fromOthers = mPendingConfigFromOthers;
                    mPendingSSID = null;
                }
                if (pending != null) {
                    for (WiFiActionCallBack callBack : mCallBacks) {
                        callBack.onConnectDeviceFail(pending, true, false, fromOthers);
                    }
                }
            }
        }
    }

    private void onNetworkConnected() {
        String ssid = getWiFiSSID();
        // For example, connected to Home and now to Cam gives true; a repeat broadcast for Cam
        // gives false.
        boolean changed = !mConnected || !ssid.equals(mConnectedSSID);
        mConnected = true;
        mConnectedSSID = ssid;
        if (changed) {
            for (WiFiActionCallBack callBack : mCallBacks) {
                callBack.onConnected(ssid);
            }
        }
        String pending;
        boolean fromOthers;
        synchronized (this) {
            pending = mPendingSSID;
            fromOthers = mPendingConfigFromOthers;
            // With an unknown SSID the pending join stays open, so a later broadcast that carries
            // the real name can settle it.
            if (pending == null || UNKNOWN_SSID.equals(ssid)) {
                return;
            }
            mPendingSSID = null;
        }
        String quoted = "\"" + ssid + "\"";
        for (WiFiActionCallBack callBack : mCallBacks) {
            // Both sides are quoted and compared case-insensitively; a mismatch means the phone
            // joined another network, reported as a failure with connectedOthers true.
            if (pending.equalsIgnoreCase(quoted)) {
                callBack.onConnectDeviceSuccess(quoted, fromOthers);
            } else {
                callBack.onConnectDeviceFail(pending, false, true, fromOthers);
            }
        }
    }

    /**
     * Wi-Fi events, on the main thread.
     */
    public interface WiFiActionCallBack {
        void onEnabled();

        void onDisabled();

        void onConnected(String ssid);

        void onDisconnected(String ssid);

        void onScanResult(boolean success, List<ScanResult> scanResults);

        /** ssid is quoted, as the system reports it. */
        void onConnectDeviceSuccess(String ssid, boolean configFromOthers);

        /**
         * isAuthError is true for a wrong password; connectedOthers is true when the phone joined
         * a different network.
         */
        void onConnectDeviceFail(String ssid, boolean isAuthError, boolean connectedOthers, boolean configFromOthers);
    }
}
