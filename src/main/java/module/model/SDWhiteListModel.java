/*
 * Requests the SD card whitelist with the "sdwhitelist" command, passing the caller's update time,
 * and keeps the returned SDCARDINFO list. getSDWhiteList builds a fresh SDWhiteListApi, converts
 * its request to a parameter map, adds phone and camera identifiers, and sends it with ajax. The
 * callback first gives the reply to BaseModel.callback. An rval of 0 stores the list and notifies
 * the caller, a nonzero rval is reported through handleAppError with text from getErrorDesc, and a
 * null body is reported through handleHttpError.
 */
package module.model;

import android.content.Context;
import android.support.annotation.NonNull;

import bootstrap.appContainer.BaseModel;
import bootstrap.appContainer.ElephantApp;
import bootstrap.appContainer.NetworkErrorHandler;

import foundation.helper.SystemInfo;
import foundation.helper.Utils;
import foundation.network.vender.androidquery.callback.AjaxStatus;
import foundation.network.wrapper.HttpApiResponse;
import foundation.network.wrapper.NetworkCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import module.protocol.SDCARDINFO;
import module.protocol.SDWhiteListApi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: SD卡白名单
 */
public class SDWhiteListModel extends BaseModel {
    private SDWhiteListApi sdWhiteListApi;
    /**
     * Stays -1 until a reply with rval 0 arrives, and is written only on that branch.
     */
    public int rval = -1;
    /**
     * Replaced by the server's list on each successful reply.
     */
    public ArrayList<SDCARDINFO> mResult = new ArrayList<>();

    public SDWhiteListModel(Context mContext) {
        super(mContext);
    }

    //获取SD卡白名单
    public void getSDWhiteList(final HttpApiResponse businessResponse, int updateTime) {
        sdWhiteListApi = new SDWhiteListApi();
        sdWhiteListApi.request.cmd = "sdwhitelist";
        // The caller's update time is forwarded unchanged as a request field.
        sdWhiteListApi.request.update_time = updateTime;
        sdWhiteListApi.httpApiResponse = businessResponse;

        NetworkCallback<JSONObject> cb = new NetworkCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject jo, AjaxStatus status) {
                SDWhiteListModel.this.callback(this, url, jo, status);

                try {
                    if (jo != null) {
                        sdWhiteListApi.response.fromJson(jo);
                        int error_code = sdWhiteListApi.response.rval;
                        if (error_code == 0) {
                            // Empties the old list object before the field is repointed, so any
                            // reference taken from an earlier reply becomes empty.
                            mResult.clear();
                            rval = sdWhiteListApi.response.rval;
                            mResult = sdWhiteListApi.response.result;
                            // The caller is notified only when rval is 0.
                            sdWhiteListApi.httpApiResponse.OnHttpResponse(sdWhiteListApi);
                        } else {
                            //服务器返回错误
                            String errorDesc = getErrorDesc(error_code);
                            NetworkErrorHandler.handleAppError(mContext, sdWhiteListApi.apiURI, error_code, errorDesc);
                        }
                    } else {
                        //网络返回错误
                        NetworkErrorHandler.handleHttpError(this, sdWhiteListApi.apiURI, jo, status);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        Map<String, Object> params = new HashMap<>();

        try {
            // If conversion throws, params stays the empty map created above.
            params = Utils.transformJsonToMap(sdWhiteListApi.request.toJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // These three entries are added after the conversion, so they are sent even when toJson
        // fails; a request field with the same key would be overwritten by them.
        params.put("IMEI", SystemInfo.getPhoneSerialID());
        params.put("hardware_version_code", SystemInfo.getCameraVersionName(ElephantApp.getInstance()));
        params.put("SID", SystemInfo.getCameraSerialID(ElephantApp.getInstance()));

        cb.url(sdWhiteListApi.apiURI).type(JSONObject.class).params(params);

        ajax(cb);
    }


    @NonNull
    private String getErrorDesc(int error_code) {
        String errorDesc;
        // Called only for nonzero codes; codes 1, 2 and 99 have fixed texts, and any other code
        // gets the default.
        switch (error_code) {
            case 1:
                errorDesc = "参数为空";//参数

                break;
            case 2:
                errorDesc = "数据库错误";

                break;
            case 99:
                errorDesc = "未注册行为";

                break;
            default:
                errorDesc = "未定义";
        }
        return errorDesc;
    }


}
