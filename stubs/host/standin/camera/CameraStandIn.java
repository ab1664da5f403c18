// Stands in for the 360 camera device (not available here): its Wi-Fi command port speaking the
// app's JSON messages (ids and ports from AMBARequest), its data port, its HTTP media port and its
// RTSP live preview, over a folder standing for the camera's storage: camera path /tmp/SD0/... is
// <folder>/SD0/... (the SD card), /tmp/FL0/... is <folder>/FL0/... (its flash). <folder>/device.json
// describes the device; <folder>/samples holds what its sensors "capture".
package standin.camera;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.zenrinex.madv.connection.AMBARequest;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

public class CameraStandIn {

    private static final String FIRMWARE_PATH = "/tmp/FL0/MadvSysFW.zip";
    private static final String MEDIA_FOLDER = "SD0/DCIM/100MEDIA";
    private static final int OPTION_VIDEO_RESOLUTION = 4609;
    private static final int OPTION_FORMAT_SD = 4619;
    private static final int OPTION_POWER_OFF = 4620;
    private static final int OPTION_RESET = 4621;
    private static final int THUMBNAIL_WIDTH = 320;

    private final File mRoot;
    private final Gson mGson = new Gson();
    private final Map<String, Object> mDevice;
    private final Map<String, Integer> mSettings = new LinkedHashMap<>();
    private final ScheduledExecutorService mTimer = Executors.newSingleThreadScheduledExecutor();
    private final Map<String, Integer> mResolutionOfFile = new LinkedHashMap<>();
    private final Random mRandom = new Random();

    private ServerSocket mCommandServer;
    private ServerSocket mDataServer;
    private HttpFileServer mHttp;
    private RtspServer mRtsp;

    /* state, guarded by this */
    private String mSsid;
    private String mPassword;
    private int mMode;
    private int mSubMode;
    private int mSubModeParam;
    private int mPendingUpdate;
    private String mLastGps;
    private Session mSession;
    private Socket mDataSocket;
    private Shot mShot;
    private Upload mUpload;

    /**
     * Starts on the ports of AMBARequest.
     */
    public static CameraStandIn start(File root) throws IOException {
        return start(root, AMBARequest.COMMAND_PORT, AMBARequest.DATA_PORT, AMBARequest.HTTP_PORT, AMBARequest.RTSP_PORT);
    }

    /**
     * A negative rtspPort leaves the live preview off.
     */
    public static CameraStandIn start(File root, int commandPort, int dataPort, int httpPort, int rtspPort) throws IOException {
        CameraStandIn camera = new CameraStandIn(root);
        camera.open(commandPort, dataPort, httpPort, rtspPort);
        return camera;
    }

    public static void main(String[] args) throws Exception {
        File root = new File(args.length > 0 ? args[0] : "stubs/data/camera");
        start(root);
        System.out.println("camera stand-in on " + InetAddress.getLoopbackAddress().getHostAddress() + " serving " + root);
        Thread.currentThread().join();
    }

    private CameraStandIn(File root) throws IOException {
        mRoot = root;
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(new File(root, "device.json")), StandardCharsets.UTF_8)) {
            mDevice = mGson.fromJson(in, new TypeToken<Map<String, Object>>() {}.getType());
        }
        mSsid = text("ssid");
        mPassword = text("password");
        mMode = number("mode");
        mSubMode = number("sub_mode");
        mSubModeParam = number("sub_mode_param");
        resetSettings();
    }

    private void open(int commandPort, int dataPort, int httpPort, int rtspPort) throws IOException {
        try {
            mCommandServer = new ServerSocket(commandPort);
            mDataServer = new ServerSocket(dataPort);
            mHttp = new HttpFileServer(httpPort, this);
        } catch (IOException e) {
            // a port is taken: give back the ones already open
            close(mCommandServer);
            close(mDataServer);
            throw e;
        }
        if (rtspPort >= 0) {
            try {
                mRtsp = new RtspServer(rtspPort, new File(mRoot, "samples/live.h264"));
            } catch (IOException e) {
                System.err.println("camera stand-in: no live preview on port " + rtspPort + ": " + e.getMessage());
            }
        }
        daemon("camera-command", new Runnable() {
            @Override
            public void run() {
                acceptCommands();
            }
        });
        daemon("camera-data", new Runnable() {
            @Override
            public void run() {
                acceptData();
            }
        });
    }

    public void stop() {
        close(mCommandServer);
        close(mDataServer);
        mHttp.stop();
        if (mRtsp != null) {
            mRtsp.stop();
        }
        mTimer.shutdownNow();
        dropConnections();
    }

    public File root() {
        return mRoot;
    }

    public int httpPort() {
        return mHttp.port();
    }

    /**
     * Last location fix the app sent, "latitude,longitude".
     */
    public synchronized String lastGps() {
        return mLastGps;
    }

    /**
     * Like Wi-Fi going away (restart, power off): every client loses its connection.
     */
    public synchronized void dropConnections() {
        if (mSession != null) {
            mSession.close();
            mSession = null;
        }
        close(mDataSocket);
        mDataSocket = null;
    }

    /**
     * Like other firmware installed on the camera and its remote: what the device info reports
     * from the next session on.
     */
    public synchronized void setFirmware(String firmware, String remoteFirmware) {
        mDevice.put("fw_ver", firmware);
        mDevice.put("rc_fw_ver", remoteFirmware);
    }

    /**
     * Like the Wi-Fi set up on the camera itself (a reset leaves an open network, password ""):
     * what the camera reports from the next session on.
     */
    public synchronized void setWifi(String ssid, String password) {
        mSsid = ssid;
        mPassword = password;
    }

    /**
     * Like a card put in or pulled out (the SD0 folder added or removed): the camera reports its
     * storage to the connected app.
     */
    public void storageChanged() {
        Session session;
        synchronized (this) {
            session = mSession;
        }
        if (session != null) {
            notifyStorage(session).run();
        }
    }

    static void daemon(String name, Runnable runnable) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        thread.start();
    }

    static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /* ------------------------------------------------------------------ sockets */

    private void acceptCommands() {
        while (!mCommandServer.isClosed()) {
            try {
                final Session session = new Session(mCommandServer.accept());
                daemon("camera-session", session);
            } catch (IOException e) {
                return;
            }
        }
    }

    private void acceptData() {
        while (!mDataServer.isClosed()) {
            try {
                Socket socket = mDataServer.accept();
                synchronized (this) {
                    close(mDataSocket);
                    mDataSocket = socket;
                    notifyAll();
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    /**
     * The data socket of the current session; waits a little for the app to open it.
     */
    private synchronized Socket dataSocket() throws IOException {
        long end = System.currentTimeMillis() + 5000;
        while (mDataSocket == null && System.currentTimeMillis() < end) {
            try {
                wait(100);
            } catch (InterruptedException e) {
                break;
            }
        }
        if (mDataSocket == null) {
            throw new IOException("no data connection");
        }
        return mDataSocket;
    }

    /**
     * One client connection on the command port.
     */
    private class Session implements Runnable {
        final Socket socket;
        final OutputStream out;
        int token;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        void send(Map<String, Object> message) {
            try {
                synchronized (out) {
                    out.write(mGson.toJson(message).getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
            } catch (IOException e) {
                close();
            }
        }

        void notify(String type, Object param) {
            Map<String, Object> message = message(AMBARequest.MSG_NOTIFICATION, AMBARequest.RVAL_OK);
            message.put("type", type);
            message.put("param", param);
            send(message);
        }

        void close() {
            CameraStandIn.close(socket);
        }

        @Override
        public void run() {
            try {
                InputStream in = socket.getInputStream();
                ByteArrayOutputStream frame = new ByteArrayOutputStream();
                int depth = 0;
                boolean inString = false;
                boolean escaped = false;
                int b;
                while ((b = in.read()) >= 0) {
                    if (depth == 0 && b != '{') {
                        continue;
                    }
                    frame.write(b);
                    if (inString) {
                        if (escaped) {
                            escaped = false;
                        } else if (b == '\\') {
                            escaped = true;
                        } else if (b == '"') {
                            inString = false;
                        }
                    } else if (b == '"') {
                        inString = true;
                    } else if (b == '{') {
                        depth++;
                    } else if (b == '}' && --depth == 0) {
                        handle(this, JsonParser.parseString(frame.toString("UTF-8")).getAsJsonObject());
                        frame.reset();
                    }
                }
            } catch (IOException | RuntimeException ignored) {
            }
            close();
            synchronized (CameraStandIn.this) {
                if (mSession == this) {
                    mSession = null;
                }
            }
        }
    }

    private static Map<String, Object> message(int msgId, int rval) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("rval", rval);
        message.put("msg_id", msgId);
        return message;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /* ------------------------------------------------------------------ commands */

    private void handle(Session session, JsonObject request) throws IOException {
        int msgId = request.get("msg_id").getAsInt();
        Map<String, Object> reply = message(msgId, AMBARequest.RVAL_OK);
        Runnable after = null;
        synchronized (this) {
            if (msgId == AMBARequest.MSG_START_SESSION) {
                if (mSession != null && mSession != session) {
                    mSession.notify(AMBARequest.NOTIFY_DISCONNECT, 1);
                    mSession.close();
                }
                mSession = session;
                session.token = 1 + mRandom.nextInt(Integer.MAX_VALUE - 1);
                reply.put("param", session.token);
                session.send(reply);
                return;
            }
            if (session != mSession || intOf(request, "token") != session.token) {
                reply.put("rval", AMBARequest.RVAL_INVALID_TOKEN);
                session.send(reply);
                return;
            }
            after = command(session, msgId, request, reply);
        }
        session.send(reply);
        if (after != null) {
            after.run();
        }
    }

    /**
     * Fills the reply; what must follow it (bytes on the data port, notifications) is returned.
     * Holds this.
     */
    private Runnable command(final Session session, int msgId, JsonObject request, Map<String, Object> reply) throws IOException {
        final String path = request.has("param") && request.get("param").isJsonPrimitive() ? request.get("param").getAsString() : null;
        switch (msgId) {
            case AMBARequest.MSG_STOP_SESSION:
                mSession = null;
                return new Runnable() {
                    @Override
                    public void run() {
                        session.close();
                    }
                };
            case AMBARequest.MSG_SET_CLIENT_INFO:
                reply.put("update", mPendingUpdate);
                mPendingUpdate = 0;
                return null;
            case AMBARequest.MSG_WAKEUP:
                return null;
            case AMBARequest.MSG_GET_DEVICE_INFO:
                reply.put("param", map("serial", text("serial"), "uuid", text("uuid"), "model", text("model"),
                        "fw_ver", text("fw_ver"), "rc_fw_ver", text("rc_fw_ver")));
                return null;
            case AMBARequest.MSG_GET_WIFI_STATUS:
                reply.put("param", map("SSID", mSsid, "MAC", text("mac"), "PASSWD", mPassword));
                return null;
            case AMBARequest.MSG_SET_WIFI:
                String ssid = stringOf(request, "ssid");
                String password = stringOf(request, "passwd");
                if (ssid.isEmpty() || password.length() < 8) {
                    reply.put("rval", AMBARequest.RVAL_FAIL);
                    return null;
                }
                mSsid = ssid;
                mPassword = password;
                return restartLater();
            case AMBARequest.MSG_RESTART_WIFI:
                return restartLater();
            case AMBARequest.MSG_GET_BATTERY:
                reply.put("param", battery());
                return null;
            case AMBARequest.MSG_GET_STORAGE:
                reply.put("param", storage());
                return null;
            case AMBARequest.MSG_GET_WORK_STATE:
                reply.put("param", mShot != null && !mShot.video ? 15 : 0);
                return null;
            case AMBARequest.MSG_SET_GPS:
                mLastGps = path;
                return null;
            case AMBARequest.MSG_CALIBRATE_GYRO:
                if (mShot != null) {
                    reply.put("rval", AMBARequest.RVAL_BUSY);
                } else {
                    reply.put("param", 0);
                }
                return null;
            case AMBARequest.MSG_GET_MODE:
                putMode(reply);
                return null;
            case AMBARequest.MSG_SET_MODE:
                JsonObject mode = request.getAsJsonObject("param");
                int newMode = intOf(mode, "mode");
                boolean recording = mShot != null && mShot.video;
                if (recording || (newMode != 0 && newMode != 1)) {
                    reply.put("rval", recording ? AMBARequest.RVAL_BUSY : AMBARequest.RVAL_FAIL);
                    return null;
                }
                mMode = newMode;
                mSubMode = intOf(mode, "sub_mode");
                mSubModeParam = intOf(mode, "sub_mode_param");
                putMode(reply);
                return null;
            case AMBARequest.MSG_SHOOT_PHOTO:
            case AMBARequest.MSG_START_RECORD:
                return startShot(session, msgId == AMBARequest.MSG_START_RECORD, reply);
            case AMBARequest.MSG_STOP_SHOOTING:
                final Shot shot = mShot;
                return shot == null ? null : new Runnable() {
                    @Override
                    public void run() {
                        shot.stop();
                    }
                };
            case AMBARequest.MSG_GET_ALL_SETTINGS:
                reply.put("param", new LinkedHashMap<>(mSettings));
                return null;
            case AMBARequest.MSG_SET_SETTING:
                return setSetting(session, Integer.parseInt(stringOf(request, "type")), intOf(request, "param"), reply);
            case AMBARequest.MSG_LIST:
                reply.put("listing", listing(local(path)));
                return null;
            case AMBARequest.MSG_GET_MEDIA_INFO:
                File media = local(path);
                if (!media.isFile()) {
                    reply.put("rval", AMBARequest.RVAL_NO_SUCH_FILE);
                    return null;
                }
                reply.put("size", media.length());
                reply.put("res_id", mResolutionOfFile.containsKey(path) ? mResolutionOfFile.get(path) : 0);
                reply.put("duration", mp4Seconds(media));
                reply.put("scene_type", 0);
                reply.put("gyro", "");
                return null;
            case AMBARequest.MSG_GET_THUMBNAIL:
                byte[] thumbnail = thumbnail(local(path));
                if (thumbnail == null) {
                    reply.put("rval", AMBARequest.RVAL_NO_SUCH_FILE);
                    return null;
                }
                reply.put("size", thumbnail.length);
                reply.put("md5sum", md5(thumbnail));
                return sendData(thumbnail, 0, thumbnail.length);
            case AMBARequest.MSG_DELETE_FILE:
                File deleted = local(path);
                if (!deleted.isFile() || !deleted.delete()) {
                    reply.put("rval", AMBARequest.RVAL_NO_SUCH_FILE);
                    return null;
                }
                new File(deleted.getPath().replaceAll("\\.[^.]*$", ".THM")).delete();
                return notifyStorage(session);
            case AMBARequest.MSG_GET_FILE:
                File file = local(path);
                long offset = Long.parseLong(stringOf(request, "offset").isEmpty() ? "0" : stringOf(request, "offset"));
                if (!file.isFile() || offset < 0 || offset > file.length()) {
                    reply.put("rval", AMBARequest.RVAL_NO_SUCH_FILE);
                    return null;
                }
                long fetch = intOf(request, "fetch_size");
                long size = fetch <= 0 ? file.length() - offset : Math.min(fetch, file.length() - offset);
                reply.put("size", size);
                reply.put("rem_size", file.length() - offset - size);
                byte[] bytes = new byte[(int) size];
                try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                    in.seek(offset);
                    in.readFully(bytes);
                }
                return sendData(bytes, 0, bytes.length);
            case AMBARequest.MSG_PUT_FILE:
                if (FIRMWARE_PATH.equals(path) && number("battery") < 50) {
                    reply.put("rval", AMBARequest.RVAL_FAIL);
                    return notifyMessage(session, "Low battery");
                }
                mUpload = new Upload(session, path, intOf(request, "size"), stringOf(request, "md5sum"));
                final Upload upload = mUpload;
                return new Runnable() {
                    @Override
                    public void run() {
                        daemon("camera-upload", upload);
                    }
                };
            case AMBARequest.MSG_CANCEL_TRANSFER:
                if (mUpload != null) {
                    reply.put("transferred_size", mUpload.received);
                    mUpload.cancelled = true;
                    mUpload = null;
                    close(mDataSocket);
                    mDataSocket = null;
                }
                return null;
            default:
                reply.put("rval", AMBARequest.RVAL_FAIL);
                return null;
        }
    }

    private Runnable restartLater() {
        return new Runnable() {
            @Override
            public void run() {
                mTimer.schedule(new Runnable() {
                    @Override
                    public void run() {
                        dropConnections();
                    }
                }, 300, TimeUnit.MILLISECONDS);
            }
        };
    }

    private Runnable sendData(final byte[] bytes, final int offset, final int length) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    OutputStream out = dataSocket().getOutputStream();
                    out.write(bytes, offset, length);
                    out.flush();
                } catch (IOException e) {
                    System.err.println("camera stand-in: data port: " + e.getMessage());
                }
            }
        };
    }

    private Runnable notifyMessage(final Session session, final String text) {
        return new Runnable() {
            @Override
            public void run() {
                session.notify(AMBARequest.NOTIFY_MESSAGE, text);
            }
        };
    }

    private Runnable notifyStorage(final Session session) {
        return new Runnable() {
            @Override
            public void run() {
                Map<String, Object> storage;
                synchronized (CameraStandIn.this) {
                    storage = storage();
                }
                session.notify(AMBARequest.NOTIFY_STORAGE, storage);
            }
        };
    }

    private void putMode(Map<String, Object> reply) {
        reply.put("param", mMode);
        reply.put("sub_mode", mSubMode);
        reply.put("sub_mode_param", mSubModeParam);
    }

    private Runnable setSetting(final Session session, int option, int value, Map<String, Object> reply) {
        if (option == OPTION_FORMAT_SD) {
            File sd = new File(mRoot, "SD0");
            if (!sd.isDirectory()) {
                reply.put("rval", AMBARequest.RVAL_NO_SD_CARD);
                return notifyMessage(session, "No SDCard");
            }
            if (mShot != null) {
                reply.put("rval", AMBARequest.RVAL_BUSY);
                return notifyMessage(session, "Format while camera is busy");
            }
            deleteTree(new File(sd, "DCIM"));
            new File(mRoot, MEDIA_FOLDER).mkdirs();
            mResolutionOfFile.clear();
            final Runnable storage = notifyStorage(session);
            return new Runnable() {
                @Override
                public void run() {
                    storage.run();
                    session.notify(AMBARequest.NOTIFY_MESSAGE, "Format SDCard success");
                }
            };
        }
        if (option == OPTION_POWER_OFF) {
            return restartLater();
        }
        if (option == OPTION_RESET) {
            resetSettings();
            return null;
        }
        if (!mSettings.containsKey(String.valueOf(option))) {
            reply.put("rval", AMBARequest.RVAL_FAIL);
            return null;
        }
        if (mShot != null && mShot.video) {
            reply.put("rval", AMBARequest.RVAL_BUSY);
            return null;
        }
        mSettings.put(String.valueOf(option), value);
        return null;
    }

    @SuppressWarnings("unchecked")
    private void resetSettings() {
        mSettings.clear();
        for (Map.Entry<String, Object> entry : ((Map<String, Object>) mDevice.get("settings")).entrySet()) {
            mSettings.put(entry.getKey(), ((Number) entry.getValue()).intValue());
        }
    }

    /* ------------------------------------------------------------------ shooting */

    private Runnable startShot(final Session session, boolean video, Map<String, Object> reply) {
        if (!new File(mRoot, "SD0").isDirectory()) {
            reply.put("rval", AMBARequest.RVAL_NO_SD_CARD);
            return notifyMessage(session, "No SD card");
        }
        if (((Number) storage().get(AMBARequest.KEY_STORAGE_STATE)).intValue() == 2) {
            reply.put("rval", AMBARequest.RVAL_FAIL);
            return notifyMessage(session, "SD card full");
        }
        if (video != (mMode == 0)) {
            reply.put("rval", AMBARequest.RVAL_FAIL);
            return notifyMessage(session, "Wrong mode");
        }
        if (mShot != null) {
            if (!video && !mShot.video && mShot.subMode == 3) {
                // the shutter pressed again ends an interval series
                final Shot series = mShot;
                return new Runnable() {
                    @Override
                    public void run() {
                        series.stop();
                    }
                };
            }
            reply.put("rval", AMBARequest.RVAL_BUSY);
            return null;
        }
        final Shot shot = new Shot(session, video, mSubMode, mSubModeParam);
        mShot = shot;
        return new Runnable() {
            @Override
            public void run() {
                shot.begin();
            }
        };
    }

    /**
     * One photo, self-timer photo, interval series, bracketed photo or recording, from its begin
     * notification to its end notification.
     */
    private class Shot {
        final Session session;
        final boolean video;
        final int subMode;
        final int param;
        int seconds;
        int count;
        String lastPath;
        ScheduledFuture<?> ticks;

        Shot(Session session, boolean video, int subMode, int param) {
            this.session = session;
            this.video = video;
            this.subMode = subMode;
            this.param = param;
        }

        void begin() {
            session.notify(AMBARequest.NOTIFY_SHOOT_BEGIN, 0);
            if (video || (subMode == 3 && param > 0)) {
                ticks = mTimer.scheduleAtFixedRate(new Runnable() {
                    @Override
                    public void run() {
                        tick();
                    }
                }, 1, 1, TimeUnit.SECONDS);
            } else if (subMode == 2 && param > 0) {
                ticks = mTimer.scheduleAtFixedRate(new Runnable() {
                    @Override
                    public void run() {
                        countdown();
                    }
                }, 0, 1, TimeUnit.SECONDS);
            } else {
                if (subMode == 5) {
                    for (int step = 0; step < 3; step++) {
                        Map<String, Object> exposure = message(AMBARequest.MSG_NOTIFICATION, AMBARequest.RVAL_OK);
                        exposure.put("type", AMBARequest.NOTIFY_SUR_EXP);
                        exposure.put("sur_exp", step);
                        session.send(exposure);
                    }
                }
                lastPath = capture("samples/photo.jpg", "IMG_", ".JPG");
                end(AMBARequest.RVAL_OK);
            }
        }

        void countdown() {
            int left = param - seconds++;
            if (left > 0) {
                session.notify(AMBARequest.NOTIFY_COUNTDOWN, left);
            } else {
                ticks.cancel(false);
                lastPath = capture("samples/photo.jpg", "IMG_", ".JPG");
                end(AMBARequest.RVAL_OK);
            }
        }

        void tick() {
            seconds++;
            int videoSeconds = seconds;
            if (video && subMode == 1 && param > 0) {
                // time-lapse: one frame every param seconds, played at 30 fps
                videoSeconds = seconds / param / 30;
            } else if (video && subMode == 6 && param > 0) {
                videoSeconds = seconds * param;
            }
            if (!video && seconds % param == 0) {
                lastPath = capture("samples/photo.jpg", "IMG_", ".JPG");
                count++;
            }
            session.notify(AMBARequest.NOTIFY_SHOOT_TICK, map("seconds", seconds, "video_seconds", videoSeconds, "count", count));
            if (video && subMode == 3 && param > 0 && seconds >= param) {
                stop();
            }
        }

        synchronized void stop() {
            if (ticks != null) {
                ticks.cancel(false);
            }
            if (video) {
                lastPath = capture("samples/video.mp4", "VID_", ".MP4");
                capture("samples/video.THM", "VID_", ".THM");
                synchronized (CameraStandIn.this) {
                    mResolutionOfFile.put(lastPath, mSettings.get(String.valueOf(OPTION_VIDEO_RESOLUTION)));
                }
                end(AMBARequest.RVAL_OK);
            } else {
                end(lastPath != null ? AMBARequest.RVAL_OK : AMBARequest.RVAL_FAIL);
            }
        }

        synchronized void end(int rval) {
            synchronized (CameraStandIn.this) {
                if (mShot != this) {
                    return;
                }
                mShot = null;
            }
            Map<String, Object> end = message(AMBARequest.MSG_NOTIFICATION, rval);
            end.put("type", AMBARequest.NOTIFY_SHOOT_END);
            end.put("param", lastPath);
            session.send(end);
            notifyStorage(session).run();
        }
    }

    /**
     * Copies a sample into the media folder under the next free number; returns its camera path.
     * A video's thumbnail takes the number of the video just written.
     */
    private synchronized String capture(String sample, String prefix, String suffix) {
        File folder = new File(mRoot, MEDIA_FOLDER);
        folder.mkdirs();
        int number = 0;
        String[] names = folder.list();
        for (String name : names != null ? names : new String[0]) {
            try {
                number = Math.max(number, Integer.parseInt(name.replaceAll("\\..*$", "").replaceAll("\\D", "")));
            } catch (NumberFormatException ignored) {
            }
        }
        if (!".THM".equals(suffix)) {
            number++;
        }
        File target = new File(folder, String.format("%s%04d%s", prefix, number, suffix));
        try {
            Files.copy(new File(mRoot, sample).toPath(), target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            return null;
        }
        return cameraPath(target);
    }

    /* ------------------------------------------------------------------ uploads */

    /**
     * Reads an uploaded file from the data port, checks it and stores it; the camera firmware makes
     * the camera restart and install it.
     */
    private class Upload implements Runnable {
        final Session session;
        final String path;
        final long size;
        final String md5;
        volatile long received;
        volatile boolean cancelled;

        Upload(Session session, String path, long size, String md5) {
            this.session = session;
            this.path = path;
            this.size = size;
            this.md5 = md5;
        }

        @Override
        public void run() {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int rval = AMBARequest.RVAL_FAIL;
            try {
                InputStream in = dataSocket().getInputStream();
                byte[] buffer = new byte[64 * 1024];
                while (received < size && !cancelled) {
                    int count = in.read(buffer, 0, (int) Math.min(buffer.length, size - received));
                    if (count < 0) {
                        break;
                    }
                    bytes.write(buffer, 0, count);
                    received += count;
                }
                byte[] data = bytes.toByteArray();
                if (!cancelled && received == size && md5(data).equalsIgnoreCase(md5)) {
                    File target = local(path);
                    target.getParentFile().mkdirs();
                    Files.write(target.toPath(), data);
                    rval = AMBARequest.RVAL_OK;
                    if (FIRMWARE_PATH.equals(path)) {
                        String version = packageVersion(data);
                        synchronized (CameraStandIn.this) {
                            // a firmware package is a zip archive naming its version, which the
                            // camera runs from the restart on
                            mPendingUpdate = version != null ? 1 : 2;
                            if (version != null) {
                                mDevice.put("fw_ver", version);
                            }
                        }
                    }
                }
            } catch (IOException e) {
                System.err.println("camera stand-in: upload: " + e.getMessage());
            }
            synchronized (CameraStandIn.this) {
                if (mUpload == this) {
                    mUpload = null;
                }
            }
            if (cancelled) {
                return;
            }
            Map<String, Object> done = message(AMBARequest.MSG_NOTIFICATION, rval);
            done.put("type", AMBARequest.NOTIFY_PUT_FILE_DONE);
            done.put("param", path);
            session.send(done);
            if (rval == AMBARequest.RVAL_OK && FIRMWARE_PATH.equals(path)) {
                restartLater().run();
            }
        }
    }

    /** The text of a firmware package's "version" entry; null when the data is no such zip archive. */
    private static String packageVersion(byte[] data) {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (entry.getName().equals("version")) {
                    return new String(zip.readAllBytes(), StandardCharsets.UTF_8).trim();
                }
            }
        } catch (IOException e) {
            // not a zip archive
        }
        return null;
    }

    /* ------------------------------------------------------------------ storage */

    /**
     * The local file of a camera path (/tmp/SD0/..., /tmp/FL0/...).
     */
    File local(String cameraPath) throws IOException {
        if (cameraPath == null || !cameraPath.startsWith("/tmp/") || Arrays.asList(cameraPath.split("/")).contains("..")) {
            throw new IOException("not a camera path: " + cameraPath);
        }
        return new File(mRoot, cameraPath.substring("/tmp/".length()));
    }

    String cameraPath(File file) {
        String relative = mRoot.toURI().relativize(file.toURI()).getPath();
        return "/tmp/" + relative;
    }

    private List<Map<String, String>> listing(File folder) {
        List<Map<String, String>> listing = new ArrayList<>();
        File[] files = folder.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                String name = file.getName().toUpperCase();
                if (file.isDirectory()) {
                    listing.addAll(listing(file));
                } else if (name.endsWith(".JPG") || name.endsWith(".MP4")) {
                    Map<String, String> entry = new LinkedHashMap<>();
                    entry.put("path", cameraPath(file));
                    entry.put("size", String.valueOf(file.length()));
                    entry.put("date", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US)
                            .format(new java.util.Date(file.lastModified())));
                    listing.add(entry);
                }
            }
        }
        return listing;
    }

    private Map<String, Object> battery() {
        return map("level", number("battery"), "charging", number("charging"));
    }

    private Map<String, Object> storage() {
        File sd = new File(mRoot, "SD0");
        boolean mounted = sd.isDirectory();
        long total = mounted ? number("sd_total_kb") : 0;
        long free = Math.max(0, total - treeSize(sd) / 1024);
        long photoKB = Math.max(1, new File(mRoot, "samples/photo.jpg").length() / 1024);
        File video = new File(mRoot, "samples/video.mp4");
        long videoKBPerSecond = Math.max(1, video.length() / 1024 / Math.max(1, mp4Seconds(video)));
        int state = free == 0 ? 2 : (free < 20 * photoKB ? 1 : 0);
        return map(AMBARequest.KEY_MOUNTED, mounted ? 1 : 0, AMBARequest.KEY_STORAGE_STATE, mounted ? state : 0,
                AMBARequest.KEY_TOTAL_KB, total, AMBARequest.KEY_FREE_KB, free,
                AMBARequest.KEY_PHOTOS, free / photoKB, AMBARequest.KEY_VIDEO_SECONDS, free / videoKBPerSecond,
                AMBARequest.KEY_MID, number("sd_mid"), AMBARequest.KEY_OID, number("sd_oid"), AMBARequest.KEY_PNM, text("sd_pnm"));
    }

    private static long treeSize(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.isFile() ? file.length() : 0;
        }
        long size = 0;
        for (File child : children) {
            size += treeSize(child);
        }
        return size;
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    /**
     * A JPEG thumbnail: photos scaled down, videos from the .THM file the camera wrote with them.
     */
    private static byte[] thumbnail(File media) throws IOException {
        if (!media.isFile()) {
            return null;
        }
        if (media.getName().toUpperCase().endsWith(".MP4")) {
            File thm = new File(media.getPath().replaceAll("\\.[^.]*$", ".THM"));
            return thm.isFile() ? Files.readAllBytes(thm.toPath()) : null;
        }
        BufferedImage image = ImageIO.read(media);
        if (image == null) {
            return null;
        }
        int height = Math.max(1, image.getHeight() * THUMBNAIL_WIDTH / image.getWidth());
        BufferedImage small = new BufferedImage(THUMBNAIL_WIDTH, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = small.createGraphics();
        graphics.drawImage(image, 0, 0, THUMBNAIL_WIDTH, height, null);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(small, "jpg", out);
        return out.toByteArray();
    }

    /**
     * Duration in whole seconds from the movie header of an MP4 file, 0 for anything else.
     */
    static int mp4Seconds(File file) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            long moovEnd = findBox(in, 0, in.length(), "moov");
            if (moovEnd < 0) {
                return 0;
            }
            long moovStart = in.getFilePointer();
            if (findBox(in, moovStart, moovEnd, "mvhd") < 0) {
                return 0;
            }
            int version = in.read();
            in.skipBytes(3);
            in.skipBytes(version == 1 ? 16 : 8);
            long timescale = in.readInt() & 0xffffffffL;
            long duration = version == 1 ? in.readLong() : in.readInt() & 0xffffffffL;
            return timescale > 0 ? (int) Math.round((double) duration / timescale) : 0;
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Positions in at the payload of the first box of that type in [start, end); returns the box
     * end, or -1.
     */
    private static long findBox(RandomAccessFile in, long start, long end, String type) throws IOException {
        long position = start;
        while (position + 8 <= end) {
            in.seek(position);
            long size = in.readInt() & 0xffffffffL;
            byte[] name = new byte[4];
            in.readFully(name);
            long header = 8;
            if (size == 1) {
                size = in.readLong();
                header = 16;
            } else if (size == 0) {
                size = end - position;
            }
            if (size < header) {
                return -1;
            }
            if (type.equals(new String(name, StandardCharsets.US_ASCII))) {
                in.seek(position + header);
                return position + size;
            }
            position += size;
        }
        return -1;
    }

    static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /* ------------------------------------------------------------------ JSON values */

    private String text(String key) {
        Object value = mDevice.get(key);
        return value != null ? value.toString() : "";
    }

    private int number(String key) {
        Object value = mDevice.get(key);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    private static int intOf(JsonObject object, String key) {
        JsonElement value = object != null ? object.get(key) : null;
        if (value == null || !value.isJsonPrimitive()) {
            return 0;
        }
        try {
            return value.getAsInt();
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String stringOf(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
    }
}
