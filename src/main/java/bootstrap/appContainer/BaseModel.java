package bootstrap.appContainer;

import android.app.Activity;
import android.content.Context;

import foundation.network.vender.androidquery.callback.AjaxStatus;
import foundation.network.wrapper.NetworkCallback;

import org.json.JSONObject;

import plugin.debug.mockserver.MockServer;

import uikit.component.MyProgressDialog;

/**
 * Base of the backend models. ajax() posts the callback's request to the service URL plus the
 * callback's url; every model callback first calls callback(...) here.
 */
public class BaseModel {
    protected Context mContext;
    private MyProgressDialog mProgressDialog;

    public BaseModel(Context context) {
        mContext = context;
    }

    /**
     * Runs first in every model callback, on the UI thread: it ends the progress dialog of
     * ajaxProgress.
     */
    public void callback(NetworkCallback<?> cb, String url, JSONObject jo, AjaxStatus status) {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    public void ajax(NetworkCallback<JSONObject> cb) {
        if (EnviromentConfig.environment() == EnviromentConfig.ENVIRONMENT_MOCKSERVER) {
            MockServer.ajax(cb);
        } else {
            cb.async(EnviromentConfig.serviceUrl() + cb.getUrl());
        }
    }

    /**
     * Same as ajax, with a progress dialog shown over the calling activity until the reply.
     */
    public void ajaxProgress(NetworkCallback<JSONObject> cb) {
        if (mContext instanceof Activity && !((Activity) mContext).isFinishing()) {
            if (mProgressDialog == null) {
                mProgressDialog = new MyProgressDialog(mContext);
            }
            mProgressDialog.show();
        }
        ajax(cb);
    }
}
