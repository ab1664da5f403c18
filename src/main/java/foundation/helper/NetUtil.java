/*
 * Network reachability helpers built on three checks. checkNet(Context) scans the device's
 * networks through ConnectivityManager and accepts mobile data, or Wi-Fi whose SSID is empty,
 * unknown or not a camera SSID. pingNet runs the system ping binary and reports its exit status.
 * checkNet(String, int) makes one HTTP request and judges by its response code. checkNet(Context)
 * and isConnectedToCamera both read the current SSID from WiFiConnectManager.
 */
package foundation.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.text.TextUtils;

import bootstrap.appContainer.AppConst;

import com.zenrinex.madv.R;
import com.zenrinex.madv.connection.WiFiConnectManager;

import foundation.activeandroid.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import uikit.component.Util;

public class NetUtil {

    /**
     * Compared with the SSID that WiFiConnectManager reports; in both methods a match is handled
     * the same way as an empty SSID.
     */
    public static final String SSID_NONE = "<unknown ssid>";

    public static boolean checkNet(Context context) {
        boolean isConnect = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network[] info = cm.getAllNetworks();
            // Returns on the first network that is both available and connected and is Wi-Fi or
            // mobile. Other transport types are passed over, and any exception thrown inside the
            // loop ends the scan.
            for (Network nw : info) {
                NetworkInfo ni = cm.getNetworkInfo(nw);
                boolean available = ni.isAvailable();
                boolean conn = ni.isConnected();
                if (available && conn) {
                    if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
                        String SSID = WiFiConnectManager.getInstance().getWiFiSSID();
                        // An empty or unknown SSID is accepted as connected without running the
                        // camera-prefix check.
                        if (TextUtils.isEmpty(SSID)) return true;
                        else if (SSID.equals(SSID_NONE)) return true;

                        // A Wi-Fi network with a camera SSID is skipped, so the loop goes on and
                        // can still succeed on a later mobile network.
                        if (!NetUtil.isConnectedToCamera(context)) {
                            return true;
                        }
                    } else if (ni.getType() == ConnectivityManager.TYPE_MOBILE) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when no network qualified or an exception was caught; isConnect is never
        // changed, so the result is false.
        return isConnect;
    }
    public static boolean pingNet(String ip){
        // Sends a single packet; a timeout of 0 adds no -w flag, so ping's own behaviour decides
        // how long this waits.
        return pingNet(ip, 1, 0);
    }
    public static boolean pingNet(String ip, int count, int timeoutInSec){
        Runtime runtime = Runtime.getRuntime();
        boolean result = false;

        try {

            StringBuilder sb = new StringBuilder();
            sb.append("/system/bin/ping ");
            // A count of 0 or less leaves out -c.
            if (count > 0) {
                sb.append("-c ").append(count).append(" ");
            }
            // A negative timeout becomes 30 seconds and zero leaves out -w. For example,
            // pingNet(ip, 3, -1) runs "/system/bin/ping -c 3 -w 30 ip".
            if (timeoutInSec < 0) {
                timeoutInSec = 30;
            }
            if (timeoutInSec > 0) {
                sb.append("-w ").append(timeoutInSec).append(" ");
            }
            sb.append(ip);
            Process p = runtime.exec(sb.toString());

            // Blocks the calling thread until ping exits. Only exit status 0 counts as success;
            // any other status, or an exception, gives false.
            int status = p.waitFor();

            if (status == 0) {
                // ping OK
                result = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException ie) {
            ie.printStackTrace();
        }
        return result;
    }
    /**
     * A full URL is needed, since a malformed one throws an
     * IOException and yields false. timeOut is in milliseconds for both connect and read. Only a
     * 200 response returns true.
     */
    public static boolean checkNet(String url, int timeOut) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setReadTimeout(timeOut);
            conn.setConnectTimeout(timeOut);
            boolean ok = conn.getResponseCode() == HttpURLConnection.HTTP_OK;
            return ok;
        } catch (IOException e) {
            Log.e("Jordan", e);
            return false;
        } finally {
            // The disconnect sits in finally so the connection is released after a success and
            // after an IOException alike.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public static boolean isConnectedToCamera(Context context) {
        boolean isConnect = false;
        try {
            // An empty or unknown SSID counts as a camera link, as does any SSID starting with a
            // camera prefix. The third prefix is tested only when AppConst.sSupportQJXJandMJXJ is
            // set, and any exception leaves the result false.
            String SSID = WiFiConnectManager.getInstance().getWiFiSSID();
            if (TextUtils.isEmpty(SSID)) {
                isConnect = true;
            } else if(SSID.equals(SSID_NONE)) {
                isConnect = true;
            }else if(SSID.startsWith(Util.getString(R.string.camera_SSID_prefix)) || SSID.startsWith(Util.getString(R.string.camera_SSID_RTXJ_prefix)) || (AppConst.sSupportQJXJandMJXJ && SSID.startsWith(Util.getString(R.string.camera_SSID_prefix_for_mj)))){
                isConnect = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isConnect;
    }
}
