package com.zenrinex.madv.connection;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.lang.reflect.Field;
import java.net.BindException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.Screens;
import standin.StandIns;
import standin.camera.CameraStandIn;

/**
 * What the camera tests share: the phone on the camera's Wi-Fi, a session with the camera
 * stand-in and the client's events as a list.
 */
public final class CameraTestSupport {

    public static final String SSID = "CAM360_A00017";

    private CameraTestSupport() {
    }

    /**
     * Robolectric gives every test a new application; the app's process singletons keep the first
     * one. This points them at the current one, as a process start would.
     */
    public static void rebind() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        set(MVCameraClient.getInstance(), "mContext", app);
        final WiFiConnectManager wifi = WiFiConnectManager.getInstance();
        set(wifi, "mWifiManager", app.getSystemService(Context.WIFI_SERVICE));
        set(wifi, "mConnectivityManager", app.getSystemService(Context.CONNECTIVITY_SERVICE));
        final Method onBroadcast = WiFiConnectManager.class.getDeclaredMethod("onWifiBroadcast", Intent.class);
        onBroadcast.setAccessible(true);
        IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    onBroadcast.invoke(wifi, intent);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }, filter);
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /**
     * The phone joined the Wi-Fi network with that name, as the system reports it.
     */
    public static void onWifi(String ssid) {
        WifiManager manager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        manager.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(manager).setConnectionInfo(info);
        wifiState(NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED);
    }

    /**
     * The phone's Wi-Fi network went away (the camera restarted its Wi-Fi).
     */
    public static void wifiLost() {
        wifiState(NetworkInfo.DetailedState.DISCONNECTED, NetworkInfo.State.DISCONNECTED);
    }

    private static void wifiState(NetworkInfo.DetailedState detailed, NetworkInfo.State state) {
        Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(detailed,
                ConnectivityManager.TYPE_WIFI, 0, true, state));
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        Screens.idle();
    }

    /**
     * Opens a session with the camera stand-in as the app does on the camera's Wi-Fi.
     */
    public static void connect() throws Exception {
        rebind();
        onWifi(SSID);
        MVCameraClient.getInstance().connectCamera();
        Screens.waitFor("the camera connected", () -> MVCameraClient.getInstance().getState() == MVCameraClient.STATE_CONNECTED);
    }

    /**
     * Like the camera switched off: nothing answers on its ports until cameraOn().
     */
    public static void cameraOff() {
        StandIns.camera.stop();
    }

    /** The camera back on its fixed ports; another run on this machine may hold them a while (up to 10 minutes). */
    public static void cameraOn() throws Exception {
        for (int i = 0; ; i++) {
            try {
                StandIns.camera = CameraStandIn.start(StandIns.camera.root());
                return;
            } catch (BindException e) {
                if (i == 600) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
    }

    /**
     * Client events in order of delivery: names ("didX[args]") and their arguments.
     */
    public static final class Events {
        private final List<String> names = new ArrayList<>();
        private final List<Object[]> args = new ArrayList<>();
        public final MVCameraClient.StateListener listener = (MVCameraClient.StateListener) Proxy.newProxyInstance(
                MVCameraClient.StateListener.class.getClassLoader(), new Class[]{MVCameraClient.StateListener.class},
                (proxy, method, a) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == a[0] : method.invoke(this, a);
                    }
                    Object[] values = a != null ? a : new Object[0];
                    synchronized (this) {
                        names.add(method.getName() + Arrays.toString(values));
                        args.add(values);
                    }
                    return null;
                });

        public Events() {
            MVCameraClient.getInstance().addStateListener(listener);
        }

        public void stop() {
            MVCameraClient.getInstance().removeStateListener(listener);
        }

        public synchronized void clear() {
            names.clear();
            args.clear();
        }

        public synchronized String toString() {
            return names.toString();
        }

        /** Arguments of the last event with that name, or null. */
        public synchronized Object[] last(String name) {
            for (int i = names.size() - 1; i >= 0; i--) {
                if (names.get(i).startsWith(name + "[")) {
                    return args.get(i);
                }
            }
            return null;
        }

        /** Waits for an event with that name and returns its arguments. */
        public Object[] await(final String name) {
            Screens.waitFor(name, () -> last(name) != null);
            return last(name);
        }
    }
}
