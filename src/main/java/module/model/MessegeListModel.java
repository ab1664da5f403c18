/*
 * Fetches the message list from the server with the "sysmsg" command and keeps the latest page in
 * public fields. Each request builds a fresh SysmsgApi, turns its request into a parameter map and
 * sends it through the inherited ajax call. The callback first hands the reply to
 * BaseModel.callback and then parses it. A zero rval stores the result and notifies the caller's
 * HttpApiResponse, a nonzero rval goes to NetworkErrorHandler.handleAppError with text from
 * getErrorDesc, and a null body goes to handleHttpError. getMessegeMore asks for the page after
 * the last stored item; with an empty list it sends the same null id as getMessege.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import module.protocol.MESSEGE_LIST;
import module.protocol.SysmsgApi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description:消息列表
 */
public class MessegeListModel extends BaseModel {
    /**
     * Replaced on every request; each response callback reads the object captured for its own
     * request when the reply arrives.
     */
    private SysmsgApi sysmsgApi;
    /**
     * Stays -1 until a reply with rval 0 arrives, and is 0 from then on, because it is only
     * written on that branch.
     */
    public int rval = -1;
    /**
     * Page size, sent as request.count by both request methods.
     */
    public int count = 15;
    /**
     * Replaced rather than appended to on every successful reply, so it holds only the most recent
     * page.
     */
    public ArrayList<MESSEGE_LIST> mResult = new ArrayList<>();

    public MessegeListModel(Context mContext) {
        super(mContext);
    }




    //获取消息列表
    public void getMessege(final HttpApiResponse businessResponse) {
        final SysmsgApi sysmsgApi = this.sysmsgApi = new SysmsgApi();
        sysmsgApi.request.cmd = "sysmsg";
        sysmsgApi.request.count= count;
        sysmsgApi.request.id=null;
        sysmsgApi.httpApiResponse = businessResponse;

        NetworkCallback<JSONObject> cb = new NetworkCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject jo, AjaxStatus status) {
                // The raw reply goes to BaseModel before any parsing, whatever the outcome.
                MessegeListModel.this.callback(this, url, jo, status);

                try {
                    if (jo != null) {
                        sysmsgApi.response.fromJson(jo);
                        int error_code = sysmsgApi.response.rval;
                        if (error_code == 0) {
                            // Empties the list object held so far before the field is pointed at
                            // the new result, so a caller still holding the old reference sees it
                            // become empty.
                            mResult.clear();
                            rval = sysmsgApi.response.rval;
                            mResult = sysmsgApi.response.result;
                            // The caller is notified only on success; error replies go to the
                            // handlers below instead of OnHttpResponse.
                            sysmsgApi.httpApiResponse.OnHttpResponse(sysmsgApi);
                        } else {
                            //服务器返回错误
                            String errorDesc = getErrorDesc(error_code);
                            NetworkErrorHandler.handleAppError(mContext, sysmsgApi.apiURI, error_code, errorDesc);
                        }
                    } else {
                        //网络返回错误
                        NetworkErrorHandler.handleHttpError(this, sysmsgApi.apiURI, jo, status);
                    }

                } catch (JSONException e) {

                    e.printStackTrace();
                }
            }
        };

        // get params
        Map<String, Object> params = new HashMap<>();
        // If the request cannot be turned into JSON, the empty map above is sent, so the request
        // still goes out, only without parameters.
        try {
            params = Utils.transformJsonToMap(sysmsgApi.request.toJson());
        } catch (JSONException e) {

            e.printStackTrace();
        }

        cb.url(sysmsgApi.apiURI).type(JSONObject.class).params(params);

        ajax(cb);
    }



    //获取消息列表更多
    public void getMessegeMore(final HttpApiResponse businessResponse) {
        final SysmsgApi sysmsgApi = this.sysmsgApi = new SysmsgApi();
        sysmsgApi.request.cmd = "sysmsg";
        sysmsgApi.request.count= count;
        sysmsgApi.request.id=null;
        // With an empty list id stays null, which makes this the same request as getMessege;
        // otherwise it is the msg.id of the last stored item, for example the 15th message of a
        // full page.
        if (mResult.size() > 0) {
            sysmsgApi.request.id=mResult.get(mResult.size()-1).msg.id;
        }
        sysmsgApi.httpApiResponse = businessResponse;

        NetworkCallback<JSONObject> cb = new NetworkCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject jo, AjaxStatus status) {
                MessegeListModel.this.callback(this, url, jo, status);

                try {
                    if (jo != null) {
                        sysmsgApi.response.fromJson(jo);
                        int error_code = sysmsgApi.response.rval;
                        if (error_code == 0) {
                            rval = sysmsgApi.response.rval;
                            // Unlike getMessege, no clear runs first; mResult becomes only the new
                            // page, and the next call pages on from that page's last item.
                            mResult = sysmsgApi.response.result;
                            sysmsgApi.httpApiResponse.OnHttpResponse(sysmsgApi);
                        } else {
                            //服务器返回错误
                            String errorDesc = getErrorDesc(error_code);
                            NetworkErrorHandler.handleAppError(mContext, sysmsgApi.apiURI, error_code, errorDesc);
                        }
                    } else {
                        //网络返回错误
                        NetworkErrorHandler.handleHttpError(this, sysmsgApi.apiURI, jo, status);
                    }

                } catch (JSONException e) {

                    e.printStackTrace();
                }
            }
        };

        // get params
        Map<String, Object> params = new HashMap<>();
        try {
            params = Utils.transformJsonToMap(sysmsgApi.request.toJson());
        } catch (JSONException e) {

            e.printStackTrace();
        }

        cb.url(sysmsgApi.apiURI).type(JSONObject.class).params(params);

        ajax(cb);
    }

    @NonNull
    private String getErrorDesc(int error_code) {
        String errorDesc;
        // Called only for nonzero codes; codes 1, 2 and 99 have fixed texts, and any other code,
        // such as 5, falls to the default text.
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
