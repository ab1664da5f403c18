/*
 * Installs one process-wide error listener into NetworkErrorHandler's static field at init time,
 * replacing any listener set earlier. HTTP failures with no body are turned into a posted
 * network-error event. App-level errors become toasts.
 */
package bootstrap.appContainer;

import android.app.Activity;
import android.content.Context;

import com.zenrinex.madv.R;

import foundation.network.vender.androidquery.callback.AjaxStatus;
import foundation.network.wrapper.NetworkCallback;

import module.CustomMessageConstant;

import org.json.JSONObject;

import uikit.component.EventHelper;
import uikit.component.ToastUtil;

public class AppNetErrorHandler {
    public static void init(final Context context) {

        // The init context is not used by either handler; handleAppError works with its own
        // context argument, which shadows it.
        NetworkErrorHandler.networkErrorListener = new NetworkErrorListener() {
            @Override
            public boolean handleHttpError(NetworkCallback callback, String url, JSONObject result, AjaxStatus status) {
                // Only a missing body triggers the event. Failures that still return JSON pass
                // through silently here.
                if (result == null) {
                    // no response body: report the network as unavailable
                    EventHelper.post(CustomMessageConstant.APP_HTTP_NET_ERROR);
                }
                return false;
            }

            @Override
            public boolean handleAppError(Context context, String url, int errorCode, String description) {
                // The description must be non-null. In this branch, context must be an Activity or
                // the cast throws.
                if (description.equals(context.getString(R.string.madv_token_check_error))) {
                    ToastUtil.toastShow(context, R.string.madv_token_error);
                    ((Activity)context).overridePendingTransition(R.anim.push_buttom_in, R.anim.push_buttom_out);
                } else {
                    ToastUtil.toastShow(context, description);
                }
                // Both handlers return false on every path.
                return false;
            }
        };
    }
}
