/*
 * Client for server commands, each sent as a map of form fields through HttpHelper.post with a cmd
 * entry naming the action. Successful ad responses are parsed into entity objects placed in the
 * result's obj field. Failures get a readable msg chosen from the result code.
 * uploadGPUDiagnoseInfo reports which GL shader patches worked on this device, but only after
 * consent and until a sent flag is set, posting on a background thread.
 */
package foundation.api;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import bootstrap.appContainer.ElephantApp;

import com.zenrinex.madv.R;
import com.zenrinex.madv.common.BackgroundExecutor;
import com.zenrinex.madv.gles.EglCore;

import foundation.fds.HttpHelper;
import foundation.fds.HttpResult;
import foundation.helper.SystemInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import module.protocol.AdAndSampleEntity;
import module.protocol.AdEntity;
import module.utils.MultiLanguageUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import uikit.component.ToastUtil;
import uikit.component.Util;

public class Api {
    /**
     * The singleton is created eagerly, and the private constructor leaves getInstance as the only
     * way to reach it.
     */
    private static final Api INSTANCE = new Api();

    private Api(){

    }

    public static Api getInstance(){
        return INSTANCE;
    }


    public HttpResult agreePrivacy(int accept) {
        Map<String,Object> map = new HashMap<>(2);
        map.put("cmd","agreeprivacy"   );
        map.put("sn" , SystemInfo.getPhoneSerialID()  );
        map.put("type", accept);

        // post returns the finished result, so the request blocks the calling thread.
        HttpResult result = HttpHelper.post(map);
        if (!result.isOk()) {
            extractError(result);
        }
        return result;
    }

    public HttpResult getAd() {
        Map<String,Object> map = new HashMap<>(2);
        map.put("cmd","ad");
        // location is the code of the current app language, so the server can answer per language.
        map.put("location", MultiLanguageUtil.getCurrentLang(ElephantApp.getInstance()).getCode());
        HttpResult result = HttpHelper.post(map);
        if (result.isOk()) {
            // The entity is built from the raw response data and handed back through result.obj,
            // which callers must cast.
            AdEntity entity = new AdEntity(result.data);
            result.obj = entity;
        } else {
            extractError(result);
        }
        return result;
    }

    public HttpResult getAdAndSample() {
        Map<String,Object> map = new HashMap<>(2);
        map.put("cmd","sample");
        map.put("location", MultiLanguageUtil.getCurrentLang(ElephantApp.getInstance()).getCode());
        HttpResult result = HttpHelper.post(map);
        if (result.isOk()) {
            // The same flow as getAd, but the sample command's data is parsed into an
            // AdAndSampleEntity.
            AdAndSampleEntity entity = new AdAndSampleEntity(result.data);
            result.obj = entity;
        } else {
            extractError(result);
        }
        return result;
    }


    private void extractError(HttpResult result) {
        String msg;
        // Code -2 is a network failure, 1 is empty parameters, 2 is a token check failure, 3 is a
        // database error, 99 is an unregistered action and anything else is unknown. Only -2 and 2
        // use localized resources; the rest are fixed Chinese strings.
        switch (result.code){
            case -2:
                msg = Util.getString(R.string.madv_network_error);
                break;
            case 1:
                msg = "参数为空";
                break;
            case 2:
                msg = Util.getString(R.string.madv_token_check_error);
                break;
            case 3:
                msg = "数据库错误";
                break;
            case 99:
                msg = "未注册行为";
                break;
            default:
                msg = "未知错误";
                break;
        }
        result.msg = msg;
    }


    public static void handleTokenInvalidError(Activity context, String result) {
        // Matches the exact text extractError sets for code 2. A match shows the separate
        // madv_token_error toast, posted to the UI thread.
        if (result.equals(context.getString(R.string.madv_token_check_error))) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.toastShow(R.string.madv_token_error);
                }
            });
        } else {
            ToastUtil.toastShow(context, result);
        }
    }

    public void uploadGPUDiagnoseInfo(Context context, final boolean willEndTesting) {
        // Returns early if the info was already sent or uploading was not agreed to.
        if (SystemInfo.getGLDiagnoseInfoSent()) {
            return;
        }
        if (!SystemInfo.getGLInfoUploadingAgreed()) {
            return;
        }
        final JSONArray patch_results = new JSONArray();

        Set<String> validPatches = SystemInfo.getValidGLShaderFlags();
        Set<String> invalidPatches = SystemInfo.getInvalidGLShaderFlags();
        // Stops only when both sets are null or empty; either set alone is enough to continue.
        if (validPatches == null || validPatches.size() == 0) {
            if (invalidPatches == null || invalidPatches.size() == 0) {
                return;
            }
        }

        final Map<String, Object> map = new HashMap<>();

        String token = "MADVENTURE_";
        String androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The device identifier is the Android ID followed directly by Build.SERIAL.
        String uuid = androidID + Build.SERIAL;

        map.put("cmd", "upload_gpuinfo");
        map.put("token", token);
        map.put("uuid", uuid);

        // GL details come from EglCore; any missing key puts a null value into the form.
        HashMap<String, String> glInfo = EglCore.getGLInfo();
        String glesVer = glInfo.get("GLVer");
        String gpuModel = glInfo.get("GPUModel");
        String gpuVender = glInfo.get("GPUVendor");
        String phoneModel = glInfo.get("PhoneModel");
        String sysVer = glInfo.get("SysVer");
        String sdkVer = glInfo.get("SDKVer");

        map.put("gpumodel",gpuModel);
        map.put("gpuvender", gpuVender);
        map.put("glesver", glesVer);
        map.put("model", phoneModel);
        map.put("sdkver", sdkVer);
        map.put("sysver", sysVer);

        // Each patch becomes an object whose works field is "1" for valid and "0" for invalid
        // flags. For example, valid A and invalid B give
        // [{patch:A,works:"1"},{patch:B,works:"0"}], with the valid entries first.
        if (validPatches != null) {
            for (String patch : validPatches) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("patch", patch);
                    jsonObject.put("works", "1");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                patch_results.put(jsonObject);
            }
        }
        if (invalidPatches != null) {
            for (String patch : invalidPatches) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("patch", patch);
                    jsonObject.put("works", "0");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                patch_results.put(jsonObject);
            }
        }

        map.put("patch_results", patch_results);

        // The post runs on BackgroundExecutor, so this method returns before the upload finishes;
        // map is final so the task can capture it.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                HttpResult result = HttpHelper.post(map);
                // The sent flag is set only when the post succeeds and GL auto-fix has not
                // started; otherwise a later call uploads again.
                if (result.isOk() && !SystemInfo.getGLAutoFixStarted()) {
                    SystemInfo.setGLDiagnoseInfoSent(true);
                }
            }
        });
    }


}
