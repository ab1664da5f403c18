/*
 * Fetches the system message list with the "syslist" command and keeps the returned SYSMSG
 * entries. getMessage creates a new SysMsgListApi in the shared field, converts its request to
 * parameters and sends it with ajax. The callback passes the reply to BaseModel.callback and then
 * parses it. An rval of 0 stores the list and notifies the caller, a nonzero rval goes to
 * handleAppError with text from getErrorDesc, and a null body is logged and passed to
 * handleHttpError.
 */
package module.model;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import bootstrap.appContainer.BaseModel;
import bootstrap.appContainer.NetworkErrorHandler;

import foundation.helper.Utils;
import foundation.network.vender.androidquery.callback.AjaxStatus;
import foundation.network.wrapper.HttpApiResponse;
import foundation.network.wrapper.NetworkCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import module.protocol.SYSMSG;
import module.protocol.SysMsgListApi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description:系统消息列表
 */
public class SysMsgListModel extends BaseModel {
    private SysMsgListApi sysMsgListApi;
    /**
     * Stays -1 until a reply with rval 0 arrives, and is written only on that branch.
     */
    public int rval = -1;
    public int count = 15;
    /**
     * Replaced by the server's list on each successful reply.
     */
    public ArrayList<SYSMSG> mResult = new ArrayList<>();

    public SysMsgListModel(Context mContext) {
        super(mContext);
    }

    //获取系统消息列表
    public void getMessage(final HttpApiResponse businessResponse) {
        sysMsgListApi = new SysMsgListApi();
        sysMsgListApi.request.cmd = "syslist";
        // sys is fixed at 2 on every call; the caller cannot choose it.
        sysMsgListApi.request.sys= 2;
        sysMsgListApi.httpApiResponse = businessResponse;

        NetworkCallback<JSONObject> cb = new NetworkCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject jo, AjaxStatus status) {
                // The raw reply goes to BaseModel before any parsing, whatever the outcome.
                SysMsgListModel.this.callback(this, url, jo, status);

                try {
                    if (jo != null) {
                        // The field is read when the reply arrives, so the reply is parsed into
                        // whichever SysMsgListApi the latest getMessage call stored.
                        sysMsgListApi.response.fromJson(jo);
                        int error_code = sysMsgListApi.response.rval;
                        if (error_code == 0) {
                            // Empties the previous list object before the field is repointed, so
                            // any reference held from an earlier reply becomes empty.
                            mResult.clear();
                            rval = sysMsgListApi.response.rval;
                            mResult = sysMsgListApi.response.result;
                            // The caller is notified only when rval is 0.
                            sysMsgListApi.httpApiResponse.OnHttpResponse(sysMsgListApi);
                        } else {
                            //服务器返回错误
                            String errorDesc = getErrorDesc(error_code);
                            NetworkErrorHandler.handleAppError(mContext, sysMsgListApi.apiURI, error_code, errorDesc);
                        }
                    } else {
                        // Logs the null body before the HTTP error handler runs; the caller is not
                        // notified on this path.
                        Log.d("SysMsgListModel","jo == null");
                        //网络返回错误
                        NetworkErrorHandler.handleHttpError(this, sysMsgListApi.apiURI, jo, status);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        // get params
        Map<String, Object> params = new HashMap<>();
        try {
            // On a JSON failure the empty map created above is sent.
            params = Utils.transformJsonToMap(sysMsgListApi.request.toJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        cb.url(sysMsgListApi.apiURI).type(JSONObject.class).params(params);

        ajax(cb);
    }


    @NonNull
    private String getErrorDesc(int error_code) {
        String errorDesc;
        // Called only for nonzero codes; codes 1, 2 and 99 have fixed texts, and any other code,
        // such as 7, gets the default.
        switch (error_code) {
            case 1:
                errorDesc = "参数为空";//参数
                break;
            case 2:
                errorDesc = "数据库错误";//数据库错误
                break;
            case 99:
                errorDesc = "未注册行为";//未注册行为
                break;
            default:
                errorDesc = "未定义";//未定义
        }
        return errorDesc;
    }

}
