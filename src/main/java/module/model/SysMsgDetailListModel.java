/*
 * Loads the detail entries of one system message group, given as sys, with the "sysdetail"
 * command, ten at a time, and keeps the latest page. Both request methods create a new
 * SysMsgDetailListApi in the shared field, set cmd, sys, id and count, convert the request to
 * parameters, append phone and camera identifiers, and send the request with ajax. Each callback
 * keeps its own copy of the API object from when it was built, passes the reply to
 * BaseModel.callback, and then either stores the result and notifies the caller on rval 0, reports
 * a nonzero rval through handleAppError, or reports a null body through handleHttpError.
 * getMessageDetailMore pages on from the last entry that mResult holds.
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

import module.protocol.SYSMSGDETAIL;
import module.protocol.SysMsgDetailListApi;

import org.json.JSONException;
import org.json.JSONObject;

public class SysMsgDetailListModel extends BaseModel {
    /**
     * Overwritten by each request; the callbacks do not read it at reply time but copy it when
     * they are created.
     */
    private SysMsgDetailListApi sysMsgDetailListApi;
    /**
     * Stays -1 until a reply with rval 0 arrives.
     */
    public int rval = -1;
    /**
     * Page size sent as request.count by both request methods.
     */
    public int count = 10;
    /**
     * Holds only the most recent page, because each successful reply replaces it.
     */
    public ArrayList<SYSMSGDETAIL> mResult = new ArrayList<>();

    public SysMsgDetailListModel(Context mContext) {
        super(mContext);
    }

    //获取系统消息详情
    public void getMessageDetail(final HttpApiResponse businessResponse, int sys) {
        sysMsgDetailListApi = new SysMsgDetailListApi();
        sysMsgDetailListApi.request.cmd = "sysdetail";
        sysMsgDetailListApi.request.sys = sys;
        // The first page starts from an empty id, while the more-call sends the last stored id
        // instead.
        sysMsgDetailListApi.request.id = "";
        sysMsgDetailListApi.request.count = count;
        sysMsgDetailListApi.httpApiResponse = businessResponse;

        NetworkCallback<JSONObject> cb = new NetworkCallback<JSONObject>() {
            // Copies the field when the callback object is built, so the reply is parsed into this
            // request's own API object even if another call replaces the field before the reply
            // arrives.
            private final SysMsgDetailListApi sysMsgDetailListApi = SysMsgDetailListModel.this.sysMsgDetailListApi;

            @Override
            public void callback(String url, JSONObject jo, AjaxStatus status) {
                // The raw reply goes to BaseModel before parsing, whatever the outcome.
                SysMsgDetailListModel.this.callback(this, url, jo, status);

                try {
                    if (jo != null) {
                        sysMsgDetailListApi.response.fromJson(jo);
                        int error_code = sysMsgDetailListApi.response.rval;
                        if (error_code == 0) {
                            // Empties the previous list object before the field is repointed, so
                            // any reference held from an earlier reply becomes empty.
                            mResult.clear();
                            rval = sysMsgDetailListApi.response.rval;
                            mResult = sysMsgDetailListApi.response.result;
                            sysMsgDetailListApi.httpApiResponse.OnHttpResponse(sysMsgDetailListApi);
                        } else {
                            //服务器返回错误
                            String errorDesc = getErrorDesc(error_code);
                            NetworkErrorHandler.handleAppError(mContext, sysMsgDetailListApi.apiURI, error_code, errorDesc);
                        }
                    } else {
                        //网络返回错误
                        NetworkErrorHandler.handleHttpError(this, sysMsgDetailListApi.apiURI, jo, status);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        Map<String, Object> params = new HashMap<>();

        try {
            params = Utils.transformJsonToMap(sysMsgDetailListApi.request.toJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Added after the conversion, so the identifiers are sent even if toJson throws, and they
        // overwrite any request field with the same key.
        params.put("IMEI", SystemInfo.getPhoneSerialID());
        params.put("hardware_version_code", SystemInfo.getCameraVersionName(ElephantApp.getInstance()));
        params.put("SID", SystemInfo.getCameraSerialID(ElephantApp.getInstance()));

        cb.url(sysMsgDetailListApi.apiURI).type(JSONObject.class).params(params);

        ajax(cb);
    }

    //获取系统消息详情更多
    public void getMessageDetailMore(final HttpApiResponse businessResponse, int sys) {
        sysMsgDetailListApi = new SysMsgDetailListApi();
        sysMsgDetailListApi.request.cmd = "sysdetail";
        sysMsgDetailListApi.request.sys = sys;
        // id is set only when the list is non-empty, to the id of the last stored entry, for
        // example the 10th of a full page; otherwise it keeps whatever a new SysMsgDetailListApi
        // holds.
        if (mResult.size() > 0) {
            sysMsgDetailListApi.request.id = mResult.get(mResult.size() - 1).id;
        }
        sysMsgDetailListApi.request.count = count;
        sysMsgDetailListApi.httpApiResponse = businessResponse;

        NetworkCallback<JSONObject> cb = new NetworkCallback<JSONObject>() {
            // Same capture as in getMessageDetail, so this reply is parsed into the more-call's
            // own API object.
            private final SysMsgDetailListApi sysMsgDetailListApi = SysMsgDetailListModel.this.sysMsgDetailListApi;

            @Override
            public void callback(String url, JSONObject jo, AjaxStatus status) {
                SysMsgDetailListModel.this.callback(this, url, jo, status);

                try {
                    if (jo != null) {
                        sysMsgDetailListApi.response.fromJson(jo);
                        int error_code = sysMsgDetailListApi.response.rval;
                        if (error_code == 0) {
                            rval = sysMsgDetailListApi.response.rval;
                            // No clear runs here; mResult becomes just the new page, and a further
                            // more-call continues from that page's last entry.
                            mResult = sysMsgDetailListApi.response.result;
                            sysMsgDetailListApi.httpApiResponse.OnHttpResponse(sysMsgDetailListApi);
                        } else {
                            //服务器返回错误
                            String errorDesc = getErrorDesc(error_code);
                            NetworkErrorHandler.handleAppError(mContext, sysMsgDetailListApi.apiURI, error_code, errorDesc);
                        }
                    } else {
                        //网络返回错误
                        NetworkErrorHandler.handleHttpError(this, sysMsgDetailListApi.apiURI, jo, status);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        Map<String, Object> params = new HashMap<>();

        try {
            params = Utils.transformJsonToMap(sysMsgDetailListApi.request.toJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        params.put("IMEI", SystemInfo.getPhoneSerialID());
        params.put("hardware_version_code", SystemInfo.getCameraVersionName(ElephantApp.getInstance()));
        params.put("SID", SystemInfo.getCameraSerialID(ElephantApp.getInstance()));

        cb.url(sysMsgDetailListApi.apiURI).type(JSONObject.class).params(params);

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
