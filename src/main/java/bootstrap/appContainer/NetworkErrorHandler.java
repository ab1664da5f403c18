/*
 * Static hook that forwards network and application errors to one optional NetworkErrorListener
 * held in a public field.
 */
package bootstrap.appContainer;

import android.content.Context;

import foundation.network.vender.androidquery.callback.AjaxStatus;
import foundation.network.wrapper.NetworkCallback;

import org.json.JSONObject;

public class NetworkErrorHandler {
    public static NetworkErrorListener networkErrorListener;

    public static boolean handleHttpError(NetworkCallback callback, String url, JSONObject json, AjaxStatus status) {
        // With a listener set, its answer is returned; with none, true.
        if (networkErrorListener != null)
            return networkErrorListener.handleHttpError(callback, url, json, status);
        return true;
    }

    public static boolean handleAppError(Context context, String url, int errorCode, String errorMsg) {
        if (networkErrorListener != null) {
            // The listener's result is discarded, so this always returns true.
            networkErrorListener.handleAppError(context, url, errorCode, errorMsg);
        }
        return true;
    }
}
