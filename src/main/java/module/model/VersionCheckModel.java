/*
 * Builds a version-check request from the app, camera firmware and remote firmware version codes
 * plus device identifiers, and sends it through the base model's ajax call. When a reply has rval
 * 0, the three VERSION_INFO fields are filled and only then is the supplied HttpApiResponse
 * notified. A non-zero rval reaches NetworkErrorHandler only when showAppToast is true, and a null
 * reply goes to the HTTP error handler. Results arrive asynchronously, so the public fields are
 * meaningful only after the response callback has fired.
 */
package module.model;

import android.content.Context;
import android.support.annotation.NonNull;

import bootstrap.appContainer.BaseModel;
import bootstrap.appContainer.NetworkErrorHandler;

import foundation.helper.Utils;
import foundation.network.vender.androidquery.callback.AjaxStatus;
import foundation.network.wrapper.HttpApiResponse;
import foundation.network.wrapper.NetworkCallback;

import java.util.HashMap;
import java.util.Map;

import module.protocol.VERSION_INFO;
import module.protocol.VersioncheckApi;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionCheckModel extends BaseModel {
    /**
     * 软件的版本信息
     */
    public VERSION_INFO soft_version_info;
    /**
     * 相机固件的版本信息
     */
    public VERSION_INFO firm_version_info;
    /**
     * 遥控固件的版本信息
     */
    public VERSION_INFO remoter_version_info;
    private VersioncheckApi mVersioncheckApi;
    /**
     * Starts at -1 and is assigned only on a successful reply, so it becomes 0 after the first
     * success; nothing here resets it.
     */
    public int rval = -1;

    public VersionCheckModel(Context context) {
        super(context);
    }

    public void getVersion(HttpApiResponse httpApiResponse, String softwareVersion, String imei, String firmwareVersion, String sid, String remoterwareVersion, final boolean showAppToast) {
        // A fresh api object per call; the callback reads it back through this field rather than a
        // local copy.
        mVersioncheckApi = new VersioncheckApi();
        mVersioncheckApi.request.cmd = "versioncheck";
        mVersioncheckApi.request.software_version_code = softwareVersion;
        mVersioncheckApi.request.IMEI = imei;
        mVersioncheckApi.request.firmware_version_code = firmwareVersion;
        mVersioncheckApi.request.SID = sid;
        mVersioncheckApi.request.remoterware_version_code = remoterwareVersion;
        mVersioncheckApi.httpApiResponse = httpApiResponse;
        NetworkCallback<JSONObject> ajaxCallback = new NetworkCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject jo, AjaxStatus status) {
                // The base model sees every reply first, before any parsing or handler dispatch
                // below.
                VersionCheckModel.this.callback(this, url, jo, status);
                try {
                    if (jo != null) {
                        // A JSONException here is caught below and only printed, so neither
                        // httpApiResponse nor an error handler runs for that reply.
                        mVersioncheckApi.response.fromJson(jo);
                        int error_code = mVersioncheckApi.response.rval;
                        if (error_code == 0) {
                            rval = mVersioncheckApi.response.rval;

                            // The result map is keyed "soft", "hard" and "remoter"; a missing key
                            // leaves the matching field null.
                            soft_version_info = mVersioncheckApi.response.result.get("soft");
                            firm_version_info = mVersioncheckApi.response.result.get("hard");
                            remoter_version_info = mVersioncheckApi.response.result.get("remoter");
                            mVersioncheckApi.httpApiResponse.OnHttpResponse(mVersioncheckApi);
                        } else {
                            // Example: rval 2 with showAppToast true reports getErrorDesc(2); with
                            // false the failure is silent and httpApiResponse is never called.
                            if (showAppToast) {
                                String errorDesc = getErrorDesc(error_code);
                                NetworkErrorHandler.handleAppError(mContext, VersioncheckApi.apiURI, error_code,
                                        errorDesc);
                            }
                        }
                    } else {
                        NetworkErrorHandler.handleHttpError(this, VersioncheckApi.apiURI, jo, status);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        Map<String, Object> params = new HashMap<>();
        try {
            // If building the JSON or converting it fails, the request is still sent, with the
            // empty map created above.
            params = Utils.transformJsonToMap(mVersioncheckApi.request.toJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ajaxCallback.url(VersioncheckApi.apiURI).type(JSONObject.class).params(params);
        ajax(ajaxCallback);
    }

    @NonNull
    private String getErrorDesc(int error_code) {
        String errorDesc;
        switch (error_code) {
            case 1:
                errorDesc = "参数为空";
                break;
            case 2:
                errorDesc = "当前为最新版本";
                break;
            default:
                errorDesc = "未定义";
                break;
        }
        return errorDesc;
    }
}
