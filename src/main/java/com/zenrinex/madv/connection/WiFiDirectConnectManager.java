/*
 * Wraps the platform Wi-Fi P2P manager as one shared instance that discovers peers, connects to
 * one, cancels a pending connection and leaves the current group, and passes each outcome to every
 * registered WiFiDirectActionCallBack. All outgoing calls use one channel created on the main
 * looper. Most successes are not reported from the action listeners. They arrive later as system
 * broadcasts, which handleWifiDirectBroadcast turns into requestPeers or requestConnectionInfo
 * calls with this object as the listener. Failures of discovery, connect, cancel and group removal
 * are reported straight from their listeners. registerWifiDirectReceiver must run before peer
 * lists, connect success or disconnect can be delivered.
 */
package com.zenrinex.madv.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.util.Log;

import bootstrap.appContainer.ElephantApp;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the three listener interfaces so it can pass itself to initialize, requestPeers and
 * requestConnectionInfo.
 */
public class WiFiDirectConnectManager implements WifiP2pManager.ChannelListener, WifiP2pManager.PeerListListener, WifiP2pManager.ConnectionInfoListener {

    private static final String TAG = "WiFiDirectConnect";
    /**
     * Holder idiom: the JVM initializes this nested class, and so builds the single instance, on
     * the first getInstance call, and class initialization runs only once even across threads.
     */
    private static final class WiFiDirectConnectManagerHolder {
        private static final WiFiDirectConnectManager INSTANCE = new WiFiDirectConnectManager();
    }

    /**
     * Application context rather than an activity, so the long-lived singleton is not tied to one
     * screen's lifetime.
     */
    private Context mContext;
    private WifiP2pManager mWifiDirectManager;
    /**
     * Created once in the constructor and passed to every manager call below.
     */
    private WifiP2pManager.Channel mChannel;
    private final IntentFilter mWifiDirectFilter;    // 系统广播过滤器
    private final BroadcastReceiver mWifiDirectReceiver;    // 广播接收对象
    /**
     * One list object reused for every peer result and handed to callbacks by reference, so its
     * contents change when the next peer result arrives.
     */
    private List<WifiP2pDevice> deviceList = new ArrayList<>();
    /**
     * Listeners in registration order; registerCallBack keeps out duplicates.
     */
    private List<WiFiDirectActionCallBack> callBacks = new ArrayList<>();

    public static final WiFiDirectConnectManager getInstance() {
        return WiFiDirectConnectManagerHolder.INSTANCE;
    }

    /**
     * Initializing the channel with the main looper makes channel and action-listener callbacks
     * run on the main thread. The receiver is created here but only registered by
     * registerWifiDirectReceiver.
     */
    private WiFiDirectConnectManager() {
        // 获取上下文
        mContext = ElephantApp.getInstance().getApplicationContext();
        // 初始化管理对象
        mWifiDirectManager = (WifiP2pManager) mContext.getSystemService(Context.WIFI_P2P_SERVICE);
        // 获取通信频道
        mChannel = mWifiDirectManager.initialize(mContext, Looper.getMainLooper(), this);
        // 初始化广播过滤器
        mWifiDirectFilter = new IntentFilter();
        // P2P状态变化广播
        mWifiDirectFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        // P2P设备列表变化广播
        mWifiDirectFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        // P2P连接状态变化广播
        mWifiDirectFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        // P2P设备状态变化广播
        mWifiDirectFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        // 初始化广播接收对象
        mWifiDirectReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Every action passing the filter is handled in one place.
                handleWifiDirectBroadcast(intent);
            }
        };
    }

    /** The channel to the framework has been disconnected. */
    @Override
    public void onChannelDisconnected() {

    }

    /**
     * The requested connection info is available
     */
    @Override
    public void onConnectionInfoAvailable(final WifiP2pInfo info) {
        // Reached only after requestConnectionInfo in the connection-changed branch, so this is
        // where a connect attempt is reported as succeeded.
        onConnectPeerSuccess(info);
    }

    /**
     * The requested peer list is available.
     */
    @Override
    public void onPeersAvailable(WifiP2pDeviceList peers) {
        // Clearing before adding keeps the list a snapshot of the latest result rather than a
        // running total; for example, 3 peers followed by 1 peer leaves 1 entry.
        deviceList.clear();
        deviceList.addAll(peers.getDeviceList());
        onDiscoverPeersSuccess(deviceList);
    }

    /**
     * 注册P2P设备状态改变广播
     */
    public void registerWifiDirectReceiver() {
        // The receiver is registered without a handler, so onReceive runs on the main thread.
        mContext.registerReceiver(mWifiDirectReceiver, mWifiDirectFilter);
    }

    /**
     * 注销P2P设备状态改变广播
     */
    public void unregisterWifiDirectReceiver() {
        // Stops the broadcast-driven events: peer lists, connect success and disconnect.
        mContext.unregisterReceiver(mWifiDirectReceiver);
    }

    /**
     * 手动查询P2P设备列表
     */
    public void requestPeers() {
        // The result goes to onPeersAvailable, the same path a peers-changed broadcast takes.
        mWifiDirectManager.requestPeers(mChannel, WiFiDirectConnectManager.this);
    }

    /**
     * 搜索WifiP2p设备
     */
    public void discoverWifiP2pDevice() {
        // Success here only means the scan started; peers found are delivered through
        // WIFI_P2P_PEERS_CHANGED_ACTION, then requestPeers, then onPeersAvailable.
        mWifiDirectManager.discoverPeers(mChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(int reason) {
                // The reason code is dropped; callbacks only learn that discovery failed.
                onDiscoverPeersFailure();
            }
        });
    }

    /**
     * 连接指定WifiP2p设备
     *
     * @param device 设备
     */
    public void connectWifiP2pDevice(final WifiP2pDevice device) {
        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = device.deviceAddress;
        // Push-button WPS setup, so no PIN is exchanged.
        config.wps.setup = WpsInfo.PBC;
        // Success only means the request was accepted. The working link is reported through the
        // connection-changed broadcast, then requestConnectionInfo, then
        // onConnectionInfoAvailable.
        mWifiDirectManager.connect(mChannel, config, new WifiP2pManager.ActionListener() {

            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(int reason) {
                onConnectPeerFailure();
            }
        });
    }

    /**
     * 取消当前WifiP2p连接
     */
    public void cancelConnectWifiP2pDevice() {
        // Unlike connect, both outcomes of cancelling are reported straight from this listener.
        mWifiDirectManager.cancelConnect(mChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                onCancelConnectPeerSuccess();
            }

            @Override
            public void onFailure(int reason) {
                onCancelConnectPeerFailure();
            }
        });
    }

    /**
     * 断开当前WifiP2p群组
     */
    public void disconnectWifiP2pDevice() {
        // Success is reported later, when a connection-changed broadcast shows the link is down
        // and onDisconnectPeerSuccess fires.
        mWifiDirectManager.removeGroup(mChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(int reason) {
                onDisconnectPeerFailure();
            }
        });
    }

    /**
     * 处理P2P状态改变广播
     *
     * @param intent intent
     */
    private void handleWifiDirectBroadcast(Intent intent) {
        // 获取广播类型
        String action = intent.getAction();
        // Compares by action string; an action that matches no branch does nothing.
        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
            // P2P状态变化
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
            // The extra defaults to -1 when absent, so any value other than ENABLED, including a
            // missing extra, is reported as disabled.
            if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                onWiFiDirectEnable();
            } else {
                onWiFiDirectDisable();
            }
            Log.d(TAG, "P2P state changed - " + state);
        } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
            // P2P设备列表变化
            if (mWifiDirectManager != null) {
                // A changed peer set is fetched again; the list arrives in onPeersAvailable.
                mWifiDirectManager.requestPeers(mChannel, WiFiDirectConnectManager.this);
            }
            Log.d(TAG, "P2P peers changed");
        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
            // P2P连接状态更改
            if (mWifiDirectManager == null) {
                return;
            }
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
            // Any connection-changed broadcast whose network is not connected is reported as a
            // disconnect success, whether or not disconnectWifiP2pDevice started it.
            if (networkInfo.isConnected()) {
                // connected with the other device, request connection info
                mWifiDirectManager.requestConnectionInfo(mChannel, WiFiDirectConnectManager.this);
            } else {
                // It's a disconnect
                onDisconnectPeerSuccess();
            }
        } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
            // P2P设备状态改变
            if (mWifiDirectManager == null) {
                return;
            }
            // This device's change is only logged; no callback is notified.
            WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
            Log.d(TAG, "P2P device changed " + device.deviceName);
        }
    }

    /**
     * Each notify helper below walks callBacks in order and skips null entries.
     */
    private void onWiFiDirectEnable() {
        for (WiFiDirectActionCallBack callBack : callBacks) {
            if (callBack != null) {
                callBack.onWiFiDirectEnable();
            }
        }
    }

    private void onWiFiDirectDisable() {
        for (WiFiDirectActionCallBack callBack : callBacks) {
            if (callBack != null) {
                callBack.onWiFiDirectDisable();
            }
        }
    }

    /**
     * Every callback receives the same shared deviceList instance.
     */
    private void onDiscoverPeersSuccess(List<WifiP2pDevice> deviceList) {
        for (WiFiDirectActionCallBack callBack : callBacks) {
            if (callBack != null) {
                callBack.onDiscoverPeersSuccess(deviceList);
            }
        }
    }

    private void onDiscoverPeersFailure() {
        for (WiFiDirectActionCallBack callBack : callBacks) {
            if (callBack != null) {
                callBack.onDiscoverPeersFailure();
            }
        }
    }

    /**
     * Carries the group info obtained through requestConnectionInfo.
     */
    private void onConnectPeerSuccess(WifiP2pInfo info) {
        for (WiFiDirectActionCallBack callBack : callBacks) {
            if (callBack != null) {
                callBack.onConnectPeerSuccess(info);
            }
        }
    }

    private void onConnectPeerFailure() {
        for (WiFiDirectActionCallBack callBack : callBacks) {
            if (callBack != null) {
                callBack.onConnectPeerFailure();
            }
        }
    }

    private void onCancelConnectPeerSuccess() {
        for (WiFiDirectActionCallBack callBack : callBacks) {
            if (callBack != null) {
                callBack.onCancelConnectPeerSuccess();
            }
        }
    }

    private void onCancelConnectPeerFailure() {
        for (WiFiDirectActionCallBack callBack : callBacks) {
            if (callBack != null) {
                callBack.onCancelConnectPeerFailure();
            }
        }
    }

    /**
     * Fired from the broadcast branch, not from removeGroup's listener.
     */
    private void onDisconnectPeerSuccess() {
        for (WiFiDirectActionCallBack callBack : callBacks) {
            if (callBack != null) {
                callBack.onDisconnectPeerSuccess();
            }
        }
    }

    private void onDisconnectPeerFailure() {
        for (WiFiDirectActionCallBack callBack : callBacks) {
            if (callBack != null) {
                callBack.onDisconnectPeerFailure();
            }
        }
    }

    /**
     * contains uses equals, so registering the same callback twice still gives one notification
     * per event.
     */
    public void registerCallBack(WiFiDirectActionCallBack callBack) {
        if (!callBacks.contains(callBack)) {
            callBacks.add(callBack);
        }
    }

    /**
     * A callback that was never registered is ignored.
     */
    public void unregisterCallBack(WiFiDirectActionCallBack callBack) {
        if (callBacks.contains(callBack)) {
            callBacks.remove(callBack);
        }
    }

    /**
     * One method per notify helper above. Events come either from the main-looper channel or from
     * the receiver registered without a handler, so implementations run on the main thread.
     */
    public interface WiFiDirectActionCallBack {
        void onWiFiDirectEnable();

        void onWiFiDirectDisable();

        void onDiscoverPeersSuccess(List<WifiP2pDevice> deviceList);

        void onDiscoverPeersFailure();

        void onConnectPeerSuccess(WifiP2pInfo info);

        void onConnectPeerFailure();

        void onCancelConnectPeerSuccess();

        void onCancelConnectPeerFailure();

        void onDisconnectPeerSuccess();

        void onDisconnectPeerFailure();
    }

}
