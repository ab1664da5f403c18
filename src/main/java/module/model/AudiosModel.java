/*
 * Fetches the audio list from the audios API and keeps it in mResult. getAudios builds a request
 * with cmd "audios", flattens it into parameters and sends it through the BaseModel ajax call. The
 * callback parses the reply and, on rval 0, refreshes mResult and rval before it notifies the
 * caller's HttpApiResponse. Nonzero codes and missing replies go to NetworkErrorHandler instead,
 * and the caller is not notified.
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

import module.protocol.AUDIOS;
import module.protocol.AudiosApi;

import org.json.JSONException;
import org.json.JSONObject;

public class AudiosModel extends BaseModel {

    private AudiosApi mAudiosApi;
    /**
     * Stays -1 until a successful reply arrives, because it is assigned only when the response
     * code is 0.
     */
    public int rval = -1;
    /**
     * Replaced as a whole on each successful reply, so it holds only the latest list rather than
     * an accumulation.
     */
    public ArrayList<AUDIOS> mResult = new ArrayList<>();


    public AudiosModel(Context context) {
        super(context);
    }

    /**
     * Each call replaces mAudiosApi. The callback reads the request object created by its own call.
     */
    public void getAudios(HttpApiResponse businessResponse) {

        mAudiosApi = new AudiosApi();
        mAudiosApi.request.cmd = "audios";
        mAudiosApi.httpApiResponse = businessResponse;
        final AudiosApi api = mAudiosApi;

        NetworkCallback<JSONObject> cb = new NetworkCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject jo, AjaxStatus status) {

                // The BaseModel callback runs first, before the reply is examined.
                AudiosModel.this.callback(this, url, jo, status);

                try {
                    if (jo != null) {
                        api.response.fromJson(jo);
                        int error_code = api.response.rval;
                        if (error_code == 0) {
                            // Clearing before addAll replaces the previous list: a reply of 5
                            // items after one of 8 leaves exactly 5.
                            mResult.clear();
                            mResult.addAll(api.response.result);
                            rval = api.response.rval;
                            api.httpApiResponse.OnHttpResponse(api);
                        } else {
                            String errorDesc = getErrorDesc(error_code);
                            NetworkErrorHandler.handleAppError(mContext, AudiosApi.apiURI, error_code, errorDesc);
                        }
                    } else {
                        NetworkErrorHandler.handleHttpError(this, AudiosApi.apiURI, jo, status);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        };

        Map<String, Object> params = new HashMap<>();

        try {
            // If toJson throws, params stays the empty map created above and the request is still
            // sent.
            params = Utils.transformJsonToMap(mAudiosApi.request.toJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        cb.url(AudiosApi.apiURI).type(JSONObject.class).params(params);
        ajax(cb);
    }

    @NonNull
    private String getErrorDesc(int error_code) {
        // Turns an API error code into a Chinese description for NetworkErrorHandler. Codes other
        // than 0, 1, 3 and 99 map to 未定义.
        String errorDesc;
        switch (error_code) {
            case 0:
                errorDesc = "获取音乐成功";
                break;
            case 1:
                errorDesc = "参数为空";
                break;
            case 3:
                errorDesc = "数据库错误";
                break;
            case 99:
                errorDesc = "未注册行为";
                break;
            default:
                errorDesc = "未定义";
                break;
        }
        return errorDesc;
    }

}
