/*
 * Submits user feedback to the feedback API. feedBack fills a FeedbackApi request with the
 * question and email, turns it into parameters, and appends device and app details when agree is
 * true. It then sends the request through the BaseModel ajaxProgress call. The response callback
 * parses the reply into mFeedBack and notifies the caller only when rval is 0. Nonzero codes and
 * null replies go to NetworkErrorHandler.
 */
package module.model;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;

import bootstrap.appContainer.BaseModel;
import bootstrap.appContainer.ElephantApp;
import bootstrap.appContainer.NetworkErrorHandler;

import com.zenrinex.android.media.PlatformUtils;

import foundation.helper.SystemInfo;
import foundation.helper.Utils;
import foundation.network.vender.androidquery.callback.AjaxStatus;
import foundation.network.wrapper.HttpApiResponse;
import foundation.network.wrapper.NetworkCallback;

import java.util.HashMap;
import java.util.Map;

import module.protocol.FeedbackApi;

import org.json.JSONException;
import org.json.JSONObject;

import uikit.component.Util;

public class FeedBackModel extends BaseModel {

    private FeedbackApi mFeedBack;
    /**
     * Stays -1 until a reply with code 0 arrives.
     */
    public int rval = -1;

    public FeedBackModel(Context context) {
        super(context);
    }

    public void feedBack(HttpApiResponse businessResponse, String question, String email, boolean agree) {

        // The callback reads mFeedBack when the reply arrives, so it parses into whichever request
        // object the latest feedBack call stored here.
        mFeedBack = new FeedbackApi();
        mFeedBack.request.cmd = "feedback";

        mFeedBack.request.question = question;
        mFeedBack.request.email = email;

        mFeedBack.httpApiResponse = businessResponse;

        NetworkCallback<JSONObject> cb = new NetworkCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject jo, AjaxStatus status) {

                // The BaseModel callback runs before the reply is examined.
                FeedBackModel.this.callback(this, url, jo, status);

                try {
                    if (jo != null) {
                        mFeedBack.response.fromJson(jo);
                        int error_code = mFeedBack.response.rval;
                        if (error_code == 0) {
                            rval = mFeedBack.response.rval;
                            mFeedBack.httpApiResponse.OnHttpResponse(mFeedBack);
                        } else {
                            String errorDesc = getErrorDesc(error_code);
                            NetworkErrorHandler.handleAppError(mContext, FeedbackApi.apiURI, error_code, errorDesc);
                        }
                    } else {
                        NetworkErrorHandler.handleHttpError(this, FeedbackApi.apiURI, jo, status);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        };

        // If toJson throws, params stays this empty map, so only the device fields are sent, and
        // only when agree is true.
        Map<String, Object> params = new HashMap<>();

        try {
            params = Utils.transformJsonToMap(mFeedBack.request.toJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The agree flag is not part of the request object. It only decides whether five extra
        // fields are added after the request is flattened, and Map.put makes them overwrite any
        // request field with the same name.
        if (agree) {
            // 同意上传系统信息
            // 获取手机系统版本放置 sys_version
            String sysVersion = Util.getSysVersion();
            params.put("sys_version", sysVersion);
            // 获取相机固件版本 fw_version
            String fwVersion = SystemInfo.getCameraVersionName(ElephantApp.getInstance());
            // A null camera version is sent as an empty string, so fw_version is present whenever
            // agree is true.
            fwVersion = fwVersion == null ? "" : fwVersion;
            params.put("fw_version", fwVersion);

            // 手机型号 phone_info
            String phoneInfo = PlatformUtils.getDeviceName();
            params.put("phone_info", phoneInfo);

            // 芯片型号 chip = Build.HARDWARE
            String chip = Build.HARDWARE;
            params.put("chip", chip);

            // 获取手机 app 版本 app_version
            String appVersion = Util.getAppVersionName();
            params.put("app_version", appVersion);
        }

        cb.url(FeedbackApi.apiURI).type(JSONObject.class).params(params);
        ajaxProgress(cb);
    }


    @NonNull
    private String getErrorDesc(int error_code) {
        // Maps nonzero API codes to Chinese text for NetworkErrorHandler. Any code other than 1, 3
        // or 99 becomes 未定义.
        String errorDesc;
        switch (error_code) {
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
