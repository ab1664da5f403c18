/*
 * Loads JSON protocol files from the app's assets into three lookup maps and serves canned JSON
 * responses from them. Each file is split into enum, model and controller sections, and these are
 * parsed in that order. The enum results feed model parsing, and both feed controller parsing. The
 * single shared instance loads everything on first access, and later lookups only read controlMap.
 */
package plugin.debug.mockserver;

import android.content.Context;

import bootstrap.appContainer.ElephantApp;

import foundation.network.vender.androidquery.callback.AjaxCallback;
import foundation.network.wrapper.NetworkCallback;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MockServer {

    /**
     * Maps a request path, with its POST or GET prefix removed, to the sample response built for
     * it.
     */
    private Map<String, JSONObject> controlMap = new HashMap<>();
    /**
     * Holds each resolved model by name, so later references to the same model reuse one object.
     */
    private Map<String, JSONObject> modelMap = new HashMap<>();
    /**
     * Holds the sample value for each enum name and for each enum's first key.
     */
    private Map<String, Object> enumMap = new HashMap<>();

    private static MockServer instance;

    /**
     * The instance is created and loaded lazily without synchronization, so the first call from
     * two threads at once could build and load two instances.
     */
    static public MockServer getInstance(){
        if(MockServer.instance == null){
            MockServer.instance = new MockServer();
            instance.OpenProtocolFile(ElephantApp.getInstance(), "protocol");
        }
        return MockServer.instance;
    }

    /**
     * Hands the callback an empty JSON object both as its raw result string and through
     * NetworkCallback, together with the callback's own URL and status. The cast fails unless the
     * callback is also a NetworkCallback.
     */
    static public <K> void ajax(AjaxCallback<K> callback){
        JSONObject responseJsonObject = new JSONObject();
        callback.result = responseJsonObject.toString();
        ((NetworkCallback)callback).callback(callback.getUrl(), responseJsonObject, callback.getStatus());
    }

    public JSONObject getResponseObject(String apiInterface){
        if(controlMap.containsKey(apiInterface)){
            return controlMap.get(apiInterface);
        }else{
            return null;
        }
    }


    /**
     * Walks the asset tree recursively. An entry whose listing is empty is treated as a protocol
     * file, so an empty folder is opened as a file too and fails.
     */
    public void OpenProtocolFile(Context context, String path){
        try{
            String[] fileNames = context.getAssets().list(path);
            JSONObject protocolObject = null;
            if(fileNames.length > 0){
                for(String fileName : fileNames) {
                    OpenProtocolFile(context,path + "/" + fileName);
                }
            }else{
                protocolObject = this.getProtocolObject(context, path);

                // Enums must be parsed first because model parsing reads enumMap, and controllers
                // come last because they read both earlier maps.
                JSONObject enumObject = protocolObject.optJSONObject("enum");
                if(enumObject != null) {

                    EnumParse.parseProtocol(enumObject, enumMap);
                }

                JSONObject modelObject = protocolObject.optJSONObject("model");
                if(modelObject != null) {

                    ModelParse.parseProtocol(modelObject, modelMap, enumMap);
                }

                JSONObject controllerObject = protocolObject.optJSONObject("controller");
                if(controllerObject != null) {

                    ControllerParse.parseProtocol(controllerObject, enumMap, modelMap, controlMap);
                }



            }

        }catch(Exception e){
            // A failure only drops the rest of the current file. Whatever was already added to the
            // maps stays, and the other files still load.
            e.printStackTrace();
        }
    }

    public void getAllProtocolFile(){
        File file=new File("");
        new File(file.getAbsolutePath());
    }

    public JSONObject getProtocolObject(Context context, String filePath) throws IOException, JSONException {


        InputStream in = context.getAssets().open(filePath);


        // The whole asset is read in one read call sized by available().
        int length = in.available();


        byte[] buffer = new byte[length];


        in.read(buffer);


        in.close();


        String res = new String(buffer, "UTF-8");
        // Comments are stripped before parsing, because the JSON parser would reject them.
        res = DelCommentsInJava.delComments(res);
        JSONObject protocolObject = (JSONObject) parseToJSON(res);

        return protocolObject;

    }

    //解析协议->JSON格式
    protected Object parseToJSON(String protocolBody) throws JSONException {
        //去掉换行符
        String protocolBody1 = protocolBody.trim().replaceAll("\n","");


        char charIll = 0xfeff;

        String strIll = String.valueOf(charIll);

        // Removes that character wherever it occurs, including at the start of the text, so that
        // the next check sees the real first character.
        protocolBody1 = protocolBody1.replaceAll(strIll, "");



        String protocolContentFirst = protocolBody1.substring(0, 1);
        Object protocolJSONObj = null;

        // Text that starts with neither { nor [ leaves the result null, and getProtocolObject then
        // returns null.
        if (protocolBody1.startsWith("{") || protocolBody1.startsWith("[")) {
            JSONTokener tookener = new JSONTokener(protocolBody1);
            protocolJSONObj = tookener.nextValue();
        }

        JSONObject JSONObj;
        // Building a JSONObject here throws a JSONException for any text that is not a single JSON
        // object, including a top-level array.
        JSONObj = new JSONObject(protocolBody1);

        return protocolJSONObj;
    }
}
