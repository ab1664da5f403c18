package com.zenrinex.madv.connection;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

/**
 * One JSON command sent to the camera on its command socket. Only @Expose fields are written, so
 * subclasses add their own fields the same way. The camera answers with one JSON object carrying
 * the same msg_id, which is read into responseClass and handed to the listener.
 *
 * This class also holds the one table of the camera's address, ports, message ids and result
 * codes; the client and the camera stand-in both use it.
 */
public class AMBARequest {

    /**
     * Address of the camera on its own Wi-Fi. The system property madv.camera.host points it at
     * another machine (for example a camera stand-in).
     */
    public static final String CAMERA_HOST = System.getProperty("madv.camera.host", "192.168.42.1");

    /** JSON commands and replies, one object after another. */
    public static final int COMMAND_PORT = 50420;
    /** Raw bytes of file ranges, thumbnails and uploads. */
    public static final int DATA_PORT = 50421;
    /** Media files over HTTP, with Range. */
    public static final int HTTP_PORT = 50422;
    /** Live preview. */
    public static final int RTSP_PORT = 554;

    /* session */
    public static final int MSG_START_SESSION = 1;      // reply param: token
    public static final int MSG_STOP_SESSION = 2;
    public static final int MSG_SET_CLIENT_INFO = 3;    // param: client type; reply: update
    public static final int MSG_WAKEUP = 4;
    public static final int MSG_NOTIFICATION = 5;       // camera to app only: type, param
    /* device */
    public static final int MSG_GET_DEVICE_INFO = 11;   // reply param: serial, uuid, fw_ver, rc_fw_ver
    public static final int MSG_GET_WIFI_STATUS = 12;   // reply param: SSID, MAC, PASSWD
    public static final int MSG_SET_WIFI = 13;          // ssid, passwd
    public static final int MSG_RESTART_WIFI = 14;
    public static final int MSG_GET_BATTERY = 15;       // reply param: level, charging
    public static final int MSG_GET_STORAGE = 16;       // reply param: see storage keys
    public static final int MSG_GET_WORK_STATE = 17;    // reply param: work state
    public static final int MSG_SET_GPS = 18;           // param: "latitude,longitude"
    public static final int MSG_CALIBRATE_GYRO = 19;    // reply param: result, 0 = ok
    /* mode and shooting */
    public static final int MSG_GET_MODE = 21;          // reply param: mode; sub_mode, sub_mode_param
    public static final int MSG_SET_MODE = 22;          // param: mode, sub_mode, sub_mode_param
    public static final int MSG_SHOOT_PHOTO = 23;
    public static final int MSG_START_RECORD = 24;
    public static final int MSG_STOP_SHOOTING = 25;
    /* settings */
    public static final int MSG_GET_ALL_SETTINGS = 31;  // reply param: option msgID -> value msgID
    public static final int MSG_SET_SETTING = 32;       // type: option msgID, param: value msgID
    /* files */
    public static final int MSG_LIST = 41;              // param: folder; reply listing
    public static final int MSG_GET_MEDIA_INFO = 42;    // param: path
    public static final int MSG_GET_THUMBNAIL = 43;     // param: path; bytes follow on DATA_PORT
    public static final int MSG_DELETE_FILE = 44;       // param: path
    public static final int MSG_GET_FILE = 45;          // param: path; offset, fetch_size
    public static final int MSG_PUT_FILE = 46;          // param: path; size, md5sum
    public static final int MSG_CANCEL_TRANSFER = 47;

    /* notification types (type of a MSG_NOTIFICATION) */
    public static final String NOTIFY_BATTERY = "battery";           // param: level, charging
    public static final String NOTIFY_STORAGE = "storage";           // param: storage keys
    public static final String NOTIFY_MODE = "mode";                 // param: mode; sub_mode ...
    public static final String NOTIFY_WORK_STATE = "work_state";     // param: state
    public static final String NOTIFY_SETTING = "setting";           // param: option msgID, value msgID
    public static final String NOTIFY_SHOOT_BEGIN = "shoot_begin";   // param: photo count so far
    public static final String NOTIFY_SHOOT_TICK = "shoot_tick";     // param: seconds, video seconds
    public static final String NOTIFY_COUNTDOWN = "countdown";       // param: seconds left
    public static final String NOTIFY_SUR_EXP = "sur_exp";           // sur_exp: step 0..2
    public static final String NOTIFY_SHOOT_END = "shoot_end";       // param: camera path; rval
    public static final String NOTIFY_PUT_FILE_DONE = "put_file_complete"; // param: path; rval
    public static final String NOTIFY_DISCONNECT = "disconnect";     // param: reason
    public static final String NOTIFY_MESSAGE = "message";           // param: text for the user

    /* keys of the storage param */
    public static final String KEY_MOUNTED = "mounted";
    public static final String KEY_STORAGE_STATE = "state";
    public static final String KEY_TOTAL_KB = "total";
    public static final String KEY_FREE_KB = "free";
    public static final String KEY_PHOTOS = "photos";
    public static final String KEY_VIDEO_SECONDS = "video_seconds";
    public static final String KEY_MID = "mid";
    public static final String KEY_OID = "oid";
    public static final String KEY_PNM = "pnm";

    /* rval */
    public static final int RVAL_OK = 0;
    public static final int RVAL_FAIL = -1;
    public static final int RVAL_BUSY = -2;
    public static final int RVAL_INVALID_TOKEN = -4;
    public static final int RVAL_NO_SUCH_FILE = -5;
    public static final int RVAL_NO_SD_CARD = -6;

    static final Gson GSON = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    @Expose
    public int msg_id;
    @Expose
    public int token;
    @Expose
    public String type;
    @Expose
    public Object param;

    private final ResponseListener responseListener;
    private final Class<? extends AMBAResponse> responseClass;

    public AMBARequest(ResponseListener responseListener, Class<? extends AMBAResponse> responseClass) {
        this.responseListener = responseListener;
        this.responseClass = responseClass;
    }

    public ResponseListener getResponseListener() {
        return responseListener;
    }

    public Class<? extends AMBAResponse> getResponseClass() {
        return responseClass;
    }

    public String toJson() {
        return GSON.toJson(this);
    }

    /**
     * Called on the client's reader thread.
     */
    public interface ResponseListener {
        /** The camera answered; rval tells whether it did what was asked. */
        void onResponseReceived(AMBAResponse response);

        /** No answer: the connection is gone or the camera did not reply in time. */
        void onResponseError(AMBARequest request, int error, String msg);
    }
}
