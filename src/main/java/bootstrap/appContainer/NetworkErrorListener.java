/*
 * Contract for the object assigned to NetworkErrorHandler.networkErrorListener. handleHttpError's
 * boolean is passed back to callers, while the handler discards handleAppError's.
 */
package bootstrap.appContainer;

import android.content.Context;

import foundation.network.vender.androidquery.callback.AjaxStatus;
import foundation.network.wrapper.NetworkCallback;

import org.json.JSONObject;

/**
 * 网络层错误处理抽象
 */
public interface NetworkErrorListener {

    public boolean handleHttpError(NetworkCallback callback, String url, JSONObject json, AjaxStatus status);

    public boolean handleAppError(Context context, String url, int errorCode, String errorMsg);

}
