/*
 * Sends the "isnetwork" command and records the server's rval from any reply that has a body.
 * testNetwork stores a new NetTestApi in mNetTestApi, converts its request into parameters and
 * sends them through ajaxProgress. The callback passes the reply to BaseModel.callback and then
 * parses it into that field's response.
 */
package module.model;

import android.content.Context;
import android.support.annotation.NonNull;

import bootstrap.appContainer.BaseModel;
import bootstrap.appContainer.NetworkErrorHandler;

import com.zenrinex.madv.R;

import foundation.helper.Utils;
import foundation.network.vender.androidquery.callback.AjaxStatus;
import foundation.network.wrapper.HttpApiResponse;
import foundation.network.wrapper.NetworkCallback;

import java.util.HashMap;
import java.util.Map;

import module.protocol.NetTestApi;

import org.json.JSONException;
import org.json.JSONObject;

import uikit.component.Util;

public class NetTestModel extends BaseModel {
    private NetTestApi mNetTestApi;
    /**
     * Starts at 1 and takes the parsed rval of each non-null reply, whatever that value is.
     */
    public int rval = 1;

    public NetTestModel(Context context) {
        super(context);
    }

    /**
     * @Description: 网络测试
     */
    public void testNetwork(final HttpApiResponse businessResponse) {
        mNetTestApi = new NetTestApi();
        mNetTestApi.request.cmd = "isnetwork";
        mNetTestApi.httpApiResponse = businessResponse;

        NetworkCallback<JSONObject> cb = new NetworkCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject jo, AjaxStatus status) {
                // The raw reply goes to BaseModel before any parsing, whatever the outcome.
                NetTestModel.this.callback(this, url, jo, status);
                try {
                    if (jo != null) {
                        // There is no rval check here, so a reply with a nonzero rval is still
                        // stored and passed to OnHttpResponse; the caller tells outcomes apart by
                        // rval.
                        mNetTestApi.response.fromJson(jo);
                        rval = mNetTestApi.response.rval;
                        mNetTestApi.httpApiResponse.OnHttpResponse(mNetTestApi);
                    } else {
                        // A null body is passed to the HTTP error handler, and the caller is not
                        // notified.
                        NetworkErrorHandler.handleHttpError(this, mNetTestApi.apiURI, jo, status);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        // get params
        Map<String, Object> params = new HashMap<>();

        try {
            // On a JSON failure the empty map is sent instead.
            params = Utils.transformJsonToMap(mNetTestApi.request.toJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        cb.url(mNetTestApi.apiURI).type(JSONObject.class).params(params);

        ajaxProgress(cb);
    }

    @NonNull
    private String getErrorDesc(int error_code) {
        String errorDesc;
        // Codes 1, 2, 3 and 99 are mapped. Code 2 reads its text from a string resource through
        // Util.getString, the other codes use fixed texts, and any other code gets the default.
        switch (error_code) {
            case 1:
                errorDesc = "参数为空";
                break;
            case 2:
                errorDesc = Util.getString(R.string.madv_token_check_error);//用户token校验
                break;
            case 3:
                errorDesc = "数据库错误";//数据库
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
