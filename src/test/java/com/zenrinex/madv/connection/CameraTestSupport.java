package com.zenrinex.madv.connection;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.StandIns;
import standin.camera.CameraStandIn;

/**
 * What the camera tests share: the phone on the camera's Wi-Fi, a session with the camera
 * stand-in, the client's events as a list, and a bounded wait.
 */
public final class CameraTestSupport {

    public static final String SSID = "CAM360_A00017";

    private static final List<ActivityController<?>> SCREENS = new ArrayList<>();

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
        idle();
    }

    /**
     * Opens a session with the camera stand-in as the app does on the camera's Wi-Fi.
     */
    public static void connect() throws Exception {
        rebind();
        onWifi(SSID);
        MVCameraClient.getInstance().connectCamera();
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MVCameraClient.getInstance().getState() == MVCameraClient.STATE_CONNECTED;
            }
        });
    }

    /**
     * Ends any session and lets its events through.
     */
    public static void disconnect() {
        MVCameraClient.getInstance().disconnectCamera();
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MVCameraClient.getInstance().getState() == MVCameraClient.STATE_DISCONNECTED;
            }
        });
        idle();
    }

    /**
     * Like the camera switched off: nothing answers on its ports until cameraOn().
     */
    public static void cameraOff() {
        StandIns.camera.stop();
    }

    public static void cameraOn() throws Exception {
        StandIns.camera = CameraStandIn.start(StandIns.camera.root());
    }

    /**
     * Starts a screen with the intent the app builds, up to resumed, and shows its surfaces as
     * the display does once the window is laid out.
     */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        SCREENS.add(controller);
        showSurfaces(controller.get().getWindow().getDecorView());
        idle();
        return controller.get();
    }

    public static <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /**
     * The next screen the app started (waiting for it), started in turn.
     */
    public static Activity startNext() {
        until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        try {
            return start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The next screen of that class the app started (others started before it are passed over).
     */
    public static <T extends Activity> T startNext(final Class<T> type) {
        final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        until(() -> {
            Intent next;
            while ((next = app.peekNextStartedActivity()) != null && (next.getComponent() == null
                    || !type.getName().equals(next.getComponent().getClassName()))) {
                app.getNextStartedActivity();
            }
            return next != null;
        });
        return type.cast(startNext());
    }

    /**
     * The user leaves a screen (to the system's Wi-Fi settings) and comes back to it.
     */
    public static void leaveAndReturn(Activity screen) {
        for (ActivityController<?> controller : SCREENS) {
            if (controller.get() == screen) {
                controller.pause().stop().restart().start().resume();
            }
        }
        idle();
    }

    /**
     * Ends the screens a test started, as the system does once they are left.
     */
    public static void closeAll() {
        for (ActivityController<?> controller : SCREENS) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        SCREENS.clear();
        idle();
    }

    private static void showSurfaces(View view) {
        if (view instanceof TextureView) {
            TextureView textureView = (TextureView) view;
            if (textureView.getSurfaceTexture() == null && textureView.getSurfaceTextureListener() != null) {
                SurfaceTexture texture = new SurfaceTexture(0);
                textureView.setSurfaceTexture(texture);
                textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 640, 320);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                showSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    public static void click(Activity screen, int id) {
        assertTrue(screen.findViewById(id).performClick());
        idle();
    }

    /**
     * The dialog on screen that shows a text starting with that one, or null.
     */
    public static Dialog dialog(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && shows(dialog.getWindow().getDecorView(), text)) {
                return dialog;
            }
        }
        return null;
    }

    /**
     * Whether the view or one inside it shows a text starting with that one.
     */
    public static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper, its clock moving on with real time, until the condition holds; fails
     * after 10 s (or the time given).
     */
    public static void until(Callable<Boolean> condition) {
        until(condition, 10000);
    }

    public static void until(Callable<Boolean> condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("condition not reached");
                }
                shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        idle();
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
            until(() -> last(name) != null);
            return last(name);
        }
    }
}
