/*
 * Keeps one session with the camera: connectCamera puts connectSequence on a single worker thread,
 * which opens the command socket, starts a reader thread and then makes a chain of blocking calls
 * (session token, data channel, client and device info, Wi-Fi, mode, battery, storage, work state,
 * settings, stitching table) before it marks the client connected. Requests from any thread hop
 * onto that worker, queue under this object's lock and are written one at a time by pump. The
 * reader thread cuts the byte stream into JSON objects, hands each reply to the one request in
 * flight and turns notifications into volatile state plus events posted to the UI thread. A
 * generation counter ties socket, reader and queued work to one session; closeSession bumps it,
 * fails every pending request, and stale replies, timeouts and closes of an earlier session are
 * then ignored.
 */
package com.zenrinex.madv.connection;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.PermissionChecker;

import bootstrap.appContainer.AppStorageManager;
import bootstrap.appContainer.ElephantApp;
import bootstrap.appContainer.UserAppConst;

import com.amap.api.location.AMapLocation;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenrinex.madv.R;
import com.zenrinex.madv.connection.ambarequest.AMBAGetFileRequest;
import com.zenrinex.madv.connection.ambarequest.AMBASetWifiRequest;
import com.zenrinex.madv.connection.ambaresponse.AMBAGetFileResponse;
import com.zenrinex.madv.connection.ambaresponse.AMBAGetMediaInfoResponse;
import com.zenrinex.madv.connection.ambaresponse.AMBAGetThumbnailResponse;
import com.zenrinex.madv.connection.ambaresponse.AMBAGetWiFiStatusResponse;
import com.zenrinex.madv.connection.ambaresponse.AMBAListResponse;
import com.zenrinex.madv.connection.ambaresponse.AMBASetCameraModeResponse;
import com.zenrinex.madv.connection.ambaresponse.AMBASetClientInfoResponse;
import com.zenrinex.madv.connection.ambaresponse.AMBAShootPhotoSurroundExpResponse;
import com.zenrinex.madv.media.MVMedia;
import com.zenrinex.madv.model.ImageFilterBean;
import com.zenrinex.madv.model.MVCameraDevice;
import com.zenrinex.madv.model.SettingTreeNode;
import com.zenrinex.madv.utils.FileUtil;

import foundation.activeandroid.util.Log;
import foundation.downloader.fresh.DLProxy;
import foundation.helper.FilesUtils;
import foundation.helper.SystemInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import module.home.location.LocationHelper;
import module.home.location.LocationListener;

import uikit.component.Util;

/**
 * The app's connection to the camera: one command socket speaking the JSON messages of
 * AMBARequest/AMBAResponse, one data socket (DATAConnectManager) for raw bytes. Requests go out one
 * at a time in the order they were made; each waits for its reply before the next is written.
 * Unsolicited notifications update the state below. Every StateListener callback runs on the UI
 * thread; ResponseListener callbacks of requests run on the client's reader thread.
 */
public class MVCameraClient {

    private static final String TAG = "MVCameraClient";

    /**
     * mState only ever takes these three values.
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 4;

    /** didDisconnect reasons: 1 another client took the camera, 2 storage mode, 3 standby, 4 asked by the app. */
    public static final int DISCONNECT_CAMERA_GONE = 0;
    /**
     * Given when a reply carries RVAL_INVALID_TOKEN; reason 0 is given when the connect sequence
     * fails or the reader loop ends.
     */
    public static final int DISCONNECT_OTHER_CLIENT = 1;

    /**
     * These four are option UIDs, looked up with findOptionNodeByUID or compared with the
     * optionUID a caller passes.
     */
    private static final int OPTION_VIDEO_RESOLUTION = 0;
    private static final int OPTION_FORMAT_SD = 21;
    private static final int OPTION_RESET = 33;
    private static final int OPTION_FIRMWARE_VERSION = 32;
    /**
     * Unlike the UIDs above, this is an option msgID and is looked up with findOptionNodeByMsgID.
     */
    private static final int OPTION_MSG_LOOP_RECORD = 4617;
    /**
     * Returned by getConnectingCameraPreviewMode when the preview-mode option is missing or has
     * nothing selected.
     */
    private static final int DEFAULT_PREVIEW_MODE = 3;

    /**
     * Camera path of the stitching-table blob that fetchLUTIfMissing pulls when the local tables
     * are absent.
     */
    private static final String LUT_REMOTE_PATH = "/tmp/FL0/lut.bin";
    private static final String LUT_FILE_NAME = "lut.bin";
    /**
     * Destination on the camera for the remote-control firmware that checkAndUpdateRemoter
     * uploads.
     */
    private static final String REMOTER_FW_REMOTE_PATH = "/tmp/SD0/update/rc_firmware.bin";

    private static final int CONNECT_TIMEOUT_MS = 10000;
    /**
     * Read timeout of the command socket, so the reader wakes each second to check whether the
     * request in flight has waited too long.
     */
    private static final int READ_POLL_MS = 1000;
    /**
     * Used both for each latch wait of the worker and as the oldest age a request in flight may
     * reach before checkReplyTimeout drops the socket.
     */
    private static final long REPLY_TIMEOUT_MS = 15000;

    /**
     * The instance is built on the first getInstance call; class initialisation makes that happen
     * once even under concurrent calls.
     */
    private static final class Holder {
        private static final MVCameraClient INSTANCE = new MVCameraClient();
    }

    public static MVCameraClient getInstance() {
        return Holder.INSTANCE;
    }

    private final Context mContext;
    /**
     * All StateListener and gyro callbacks are posted through this main-looper handler.
     */
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs connectSequence, the stop-session write and each sendRequest's enqueue in submission
     * order. A sendRequest made while connecting waits behind the whole connect sequence.
     */
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor();
    /**
     * Copy-on-write lists let the UI thread iterate while other threads add or remove listeners.
     */
    private final List<StateListener> mStateListeners = new CopyOnWriteArrayList<>();
    private final List<AdjustCameraGyroListener> mGyroListeners = new CopyOnWriteArrayList<>();

    /* session, guarded by this */
    private int mState = STATE_DISCONNECTED;
    /**
     * Raised only by closeSession; every task and reader captures it and quits or is ignored once
     * it no longer matches.
     */
    private int mGeneration;
    /**
     * Set by connectSequence once connected, cleared by closeSession; mOut being non-null is what
     * lets enqueue accept requests.
     */
    private Socket mSocket;
    private OutputStream mOut;
    /**
     * Token from the start-session reply, stamped into every request as it is queued; it is 0
     * while the start-session request itself is queued.
     */
    private int mToken;
    private final LinkedList<AMBARequest> mQueue = new LinkedList<>();
    /**
     * The one request written and still awaiting its reply; pump writes nothing while it is set.
     */
    private AMBARequest mInFlight;
    /**
     * Write time of mInFlight, compared against REPLY_TIMEOUT_MS by checkReplyTimeout.
     */
    private long mInFlightSince;
    /**
     * Receives the next put_file_complete notification; it is taken and cleared once delivered, or
     * failed by closeSession.
     */
    private AMBARequest.ResponseListener mPutFileListener;

    /* what the camera last reported */
    private volatile MVCameraDevice mDevice;
    /**
     * Written by the worker and reader threads and read from any thread, hence volatile rather
     * than guarded by the lock.
     */
    private volatile boolean mAllSettingReceived;
    private volatile boolean mShooting;
    private volatile boolean mVideoShooting;
    private volatile int mWorkState;
    /**
     * Starts at -1 and is set from the client-info reply on each successful connect.
     */
    private volatile int mUpdateState = -1;
    private volatile int mVoltagePercent;
    private volatile boolean mCharging;
    private volatile int mSDMountedState;
    private volatile int mStorageState;
    private volatile int mTotalKB;
    private volatile int mFreeKB;
    private volatile int mPhotoCapacity;
    private volatile int mVideoCapacity;
    private volatile int mStorageMid;
    private volatile int mStorageOid;
    private volatile String mStoragePnm;

    /**
     * Sends each fix as "latitude,longitude" with six decimals, with Locale.US so the decimal mark
     * is a point: 31.2304 and 121.4737 become "31.230400,121.473700". No listener is attached, so
     * the reply is dropped; fixes arriving while not connected are ignored.
     */
    private final LocationListener.LocationCallback mLocationCallback = new LocationListener.LocationCallback() {
        @Override
        public void onReceiveLocation(AMapLocation location) {
            if (location != null && getState() == STATE_CONNECTED) {
                sendRequest(newRequest(AMBARequest.MSG_SET_GPS, String.format(Locale.US, "%.6f,%.6f",
                        location.getLatitude(), location.getLongitude()), null));
            }
        }
    };

    private MVCameraClient() {
        // ElephantApp's instance serves as the context for system services, preferences and
        // strings.
        mContext = ElephantApp.getInstance();
    }

    /* ------------------------------------------------------------------ static helpers */

    /**
     * The camera's UUID reduced to letters and digits, usable as a folder name.
     */
    public static String formattedCameraUUID(String uuid) {
        // Strips everything but ASCII letters and digits, then upper-cases: "ab-12:cd" becomes
        // "AB12CD"; null becomes "".
        return uuid == null ? "" : uuid.replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.US);
    }

    /**
     * Folder holding the stitching tables (l_x_int.png ...) of one camera.
     */
    public static String lutDirectoryPath(String cameraUUID) {
        // Formats the UUID itself and ends without a separator, so callers add the file name as a
        // child File.
        return AppStorageManager.getLutDirEndWithSeparator() + formattedCameraUUID(cameraUUID);
    }

    /**
     * The stitching-table blob of one camera as fetched from it.
     */
    public static String cameraLUTFilePath(String formattedUUID) {
        // Expects an already formatted UUID, unlike lutDirectoryPath, which formats the raw one
        // itself.
        return AppStorageManager.getLutDirEndWithSeparator() + formattedUUID + File.separator + LUT_FILE_NAME;
    }

    public static boolean isIntervalShooting() {
        // True only while a shot runs in mode 1 with sub-mode 3; the sibling checks differ only in
        // the pair they pass.
        return getInstance().isShootingIn(1, 3);
    }

    public static boolean isDelayShooting() {
        return getInstance().isShootingIn(0, 1);
    }

    public static boolean isSlowShooting() {
        return getInstance().isShootingIn(0, 6);
    }

    public static boolean isSurExpShooting() {
        return getInstance().isShootingIn(1, 5);
    }

    public static boolean isTimingShooting() {
        return getInstance().isShootingIn(1, 2);
    }

    /**
     * Recording at one of the 120 fps capture resolutions.
     */
    public static boolean is120FPSShooting() {
        // Needs video recording, a sub-mode other than 6 and a capture resolution from 7 to 9
        // inclusive; mDevice is read once so a concurrent closeSession nulling it cannot break the
        // checks.
        MVCameraDevice device = getInstance().mDevice;
        return device != null && getInstance().mVideoShooting && device.cameraSubMode != 6
                && device.videoCaptureResolution >= 7 && device.videoCaptureResolution <= 9;
    }

    private boolean isShootingIn(int mode, int subMode) {
        // Reads mDevice once so the null check and the field reads see the same object.
        MVCameraDevice device = mDevice;
        return device != null && mShooting && device.cameraMode == mode && device.cameraSubMode == subMode;
    }

    /* ------------------------------------------------------------------ listeners */

    public void addStateListener(StateListener listener) {
        // Null and duplicate registrations are ignored, so each listener is called once per event.
        if (listener != null && !mStateListeners.contains(listener)) {
            mStateListeners.add(listener);
        }
    }

    public void removeStateListener(StateListener listener) {
        mStateListeners.remove(listener);
    }

    public void addAdjustCameraGyroListener(AdjustCameraGyroListener listener) {
        if (listener != null && !mGyroListeners.contains(listener)) {
            mGyroListeners.add(listener);
        }
    }

    public void removeAdjustCameraGyroListener(AdjustCameraGyroListener listener) {
        mGyroListeners.remove(listener);
    }

    private interface Event {
        void deliver(StateListener listener);
    }

    /**
     * Listeners are read when the runnable runs on the UI thread, so one added after post but
     * before delivery still receives the event.
     */
    private void post(final Event event) {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                for (StateListener listener : mStateListeners) {
                    event.deliver(listener);
                }
            }
        });
    }

    /* ------------------------------------------------------------------ connection */

    public synchronized int getState() {
        return mState;
    }

    /**
     * The connected camera, or null.
     */
    public MVCameraDevice connectingCamera() {
        // Null while connecting as well, since mDevice is published only when the state becomes
        // connected.
        return getState() == STATE_CONNECTED ? mDevice : null;
    }

    /**
     * The app reaches the camera's storage only over Wi-Fi or through the OTG import, never as a
     * disk of this client.
     */
    public boolean connectingCameraOnUDiskMode() {
        // Always false in this client.
        return false;
    }

    public String currentConnectingSSID() {
        MVCameraDevice device = connectingCamera();
        return device != null ? device.ssid : "";
    }

    /**
     * Opens a session with the camera on the current network. The result arrives as
     * didConnectSuccess (then didReceiveAllSettingItems) or didConnectFail.
     */
    public void connectCamera() {
        final int generation;
        synchronized (this) {
            // An already connected client replays didConnectSuccess with the current device
            // instead of reconnecting.
            if (mState == STATE_CONNECTED) {
                final MVCameraDevice device = mDevice;
                post(new Event() {
                    @Override
                    public void deliver(StateListener l) {
                        l.didConnectSuccess(device);
                    }
                });
                return;
            }
            // A connect already in progress makes this call a no-op with no callback; its own
            // result reaches every listener anyway.
            if (mState != STATE_DISCONNECTED) {
                return;
            }
            mState = STATE_CONNECTING;
            // The captured generation makes connectSequence abort if a disconnect bumps it before
            // or during the connect.
            generation = mGeneration;
        }
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                connectSequence(generation);
            }
        });
    }

    public void disconnectCamera() {
        // Reason 4 is the app-requested reason of the didDisconnect table.
        disconnectCamera(4);
    }

    /**
     * Ends the session; listeners get didDisconnect(reason). Nothing happens without a session.
     */
    public void disconnectCamera(final int reason) {
        final int generation;
        synchronized (this) {
            if (mState == STATE_DISCONNECTED) {
                return;
            }
            generation = mGeneration;
            // While connecting, the session is closed at once; closeSession re-enters this lock. A
            // waiting call then fails with "disconnected" or the post-connect generation check
            // throws, so listeners get didConnectFail, never didDisconnect, because the state was
            // not yet connected.
            if (mState == STATE_CONNECTING) {
                closeSession(generation, reason);
                return;
            }
        }
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                // The stop-session request is written directly, bypassing the queue, so it goes
                // out even while another request awaits its reply; the generation check keeps it
                // from reaching a newer session's socket.
                synchronized (MVCameraClient.this) {
                    if (generation == mGeneration && mOut != null) {
                        try {
                            AMBARequest stop = newRequest(AMBARequest.MSG_STOP_SESSION, null, null);
                            stop.token = mToken;
                            write(stop);
                        } catch (IOException ignored) {
                        }
                    }
                }
                closeSession(generation, reason);
            }
        });
    }

    /**
     * Brings a camera in standby back, before transfers.
     */
    public void wakeupCamera() {
        if (getState() == STATE_CONNECTED) {
            sendRequest(newRequest(AMBARequest.MSG_WAKEUP, null, null));
        }
    }

    private void connectSequence(int generation) {
        try {
            // Bound to Wi-Fi before connecting, since binding must precede connect.
            Socket socket = new Socket();
            bindToWifi(mContext, socket);
            socket.connect(new InetSocketAddress(AMBARequest.CAMERA_HOST, AMBARequest.COMMAND_PORT), CONNECT_TIMEOUT_MS);
            socket.setSoTimeout(READ_POLL_MS);
            synchronized (this) {
                // A disconnect during the blocking connect has already bumped the generation; the
                // fresh socket is discarded rather than installed into a closed session.
                if (generation != mGeneration) {
                    socket.close();
                    throw new IOException("connection closed");
                }
                mSocket = socket;
                mOut = socket.getOutputStream();
            }
            // The reader starts before the first call, because call blocks until the reader
            // delivers the reply.
            startReader(socket, generation);

            // call throws unless rval is RVAL_OK, so any refusal in this chain ends in
            // didConnectFail.
            AMBAResponse session = call(newWaitingRequest(AMBARequest.MSG_START_SESSION, null, AMBAResponse.class));
            synchronized (this) {
                mToken = session.paramInt();
            }
            // The data channel opens only after the camera accepted the session.
            DATAConnectManager.getInstance().open(mContext);

            MVCameraDevice device = new MVCameraDevice();
            AMBASetClientInfoResponse clientInfo = (AMBASetClientInfoResponse) call(
                    newWaitingRequest(AMBARequest.MSG_SET_CLIENT_INFO, "android", AMBASetClientInfoResponse.class));
            final int update = clientInfo.getUpdate();

            // Missing keys read as "" through stringOf; a non-object param reads as an empty map.
            Map<String, Object> info = asMap(call(newWaitingRequest(AMBARequest.MSG_GET_DEVICE_INFO, null, AMBAResponse.class)).param);
            device.serialID = stringOf(info, "serial");
            device.uuid = stringOf(info, "uuid");
            device.fwVer = stringOf(info, "fw_ver");
            // Stored for checkAndUpdateRemoter, which compares it with the firmware the app holds.
            SystemInfo.setRemoterVersionName(mContext, stringOf(info, "rc_fw_ver"));

            AMBAGetWiFiStatusResponse wifi = (AMBAGetWiFiStatusResponse) call(
                    newWaitingRequest(AMBARequest.MSG_GET_WIFI_STATUS, null, AMBAGetWiFiStatusResponse.class));
            device.ssid = wifi.SSID();
            device.password = stringOf(asMap(wifi.param), "PASSWD");

            AMBASetCameraModeResponse mode = (AMBASetCameraModeResponse) call(
                    newWaitingRequest(AMBARequest.MSG_GET_MODE, null, AMBASetCameraModeResponse.class));
            device.cameraMode = mode.paramInt();
            device.cameraSubMode = mode.getSub_mode();
            device.cameraSubModeParam = mode.getSub_mode_param();

            // notify false: no battery or storage events are posted before didConnectSuccess.
            applyBattery(asMap(call(newWaitingRequest(AMBARequest.MSG_GET_BATTERY, null, AMBAResponse.class)).param), false);
            applyStorage(asMap(call(newWaitingRequest(AMBARequest.MSG_GET_STORAGE, null, AMBAResponse.class)).param), false);
            mWorkState = call(newWaitingRequest(AMBARequest.MSG_GET_WORK_STATE, null, AMBAResponse.class)).paramInt();
            // Settings go into MVCameraDevice's option tree first, because the next line reads the
            // selected video resolution from that tree.
            applySettings(asMap(call(newWaitingRequest(AMBARequest.MSG_GET_ALL_SETTINGS, null, AMBAResponse.class)).param));
            device.videoCaptureResolution = selectedMsgID(MVCameraDevice.findOptionNodeByUID(OPTION_VIDEO_RESOLUTION), 0);
            // A failed table transfer throws and so fails the whole connect; a camera without a
            // table does not.
            fetchLUTIfMissing(device);

            device.firstConnect = true;
            // The last generation check and the publishing of device and state happen under one
            // lock, so no reader sees connected state without a device.
            synchronized (this) {
                if (generation != mGeneration) {
                    throw new IOException("connection closed");
                }
                mDevice = device;
                mUpdateState = update;
                mAllSettingReceived = true;
                mShooting = false;
                mVideoShooting = false;
                mState = STATE_CONNECTED;
            }
            startLocationForCamera();
            final MVCameraDevice connected = device;
            // Listeners see success first, then an update state only when it is nonzero, then the
            // settings-ready signal with error 0.
            post(new Event() {
                @Override
                public void deliver(StateListener l) {
                    l.didConnectSuccess(connected);
                    if (update != 0) {
                        l.didUpdateStateChange(update);
                    }
                    l.didReceiveAllSettingItems(0);
                }
            });
        } catch (final IOException e) {
            // closeSession is a no-op if a disconnect already closed this generation;
            // didConnectFail is posted either way, and didDisconnect is not, as the state never
            // reached connected.
            Log.e(TAG, "connect failed: " + e.getMessage());
            closeSession(generation, DISCONNECT_CAMERA_GONE);
            post(new Event() {
                @Override
                public void deliver(StateListener l) {
                    l.didConnectFail(e.getMessage());
                }
            });
        }
    }

    /**
     * Sends the phone's location fixes to the camera while the GPS option asks for them.
     */
    private void startLocationForCamera() {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                // The callback is registered on every connect, while location updates start only
                // when an interval is configured and fine-location permission is granted.
                LocationHelper.getInstance().registerLocationCallback(mLocationCallback);
                int interval = SystemInfo.getGpsIntervalSeconds();
                if (interval > 0 && PermissionChecker.checkSelfPermission(mContext,
                        "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                    LocationHelper.getInstance().initLocation(interval).startLocation();
                }
            }
        });
    }

    private void fetchLUTIfMissing(MVCameraDevice device) throws IOException {
        String lutDir = lutDirectoryPath(device.uuid);
        // The presence of l_x_int.png in the camera's folder stands for the whole set of extracted
        // tables.
        if (new File(lutDir, "l_x_int.png").exists()) {
            return;
        }
        Waiter waiter = new Waiter();
        AMBAGetFileRequest request = new AMBAGetFileRequest(waiter);
        request.msg_id = AMBARequest.MSG_GET_FILE;
        request.param = LUT_REMOTE_PATH;
        request.offset = "0";
        request.fetch_size = 0;
        // requireOk is false so that a refusal comes back as a response instead of an exception;
        // fetch_size 0 asks for the file up to its end.
        AMBAGetFileResponse response = (AMBAGetFileResponse) waiter.await(request, false);
        if (response.rval != AMBARequest.RVAL_OK) {
            // this camera has no table of its own: the bundled default is used
            return;
        }
        File blob = new File(cameraLUTFilePath(formattedCameraUUID(device.uuid)));
        blob.getParentFile().mkdirs();
        // The array and latch carry the data thread's result back to this worker thread.
        final boolean[] result = new boolean[1];
        final CountDownLatch done = new CountDownLatch(1);
        DATAConnectManager.getInstance().receive(response.getSize(), new FileOutputStream(blob), new DATAConnectManager.TransferCallback() {
            @Override
            public void onProgress(long done, long total) {
            }

            @Override
            public void onCompleted(boolean success) {
                result[0] = success;
                done.countDown();
            }
        });
        // The whole blob must arrive within REPLY_TIMEOUT_MS; otherwise this throws and the
        // connect fails.
        awaitLatch(done);
        if (!result[0]) {
            throw new IOException("LUT transfer failed");
        }
        // Unpacks the blob into the camera's table folder, where the next connect finds
        // l_x_int.png.
        FileUtil.extractLUTFiles(lutDir, blob.getPath(), 0);
    }

    /* ------------------------------------------------------------------ state getters */

    public boolean getAllSettingReceived() {
        return mAllSettingReceived;
    }

    /**
     * 0 idle, 1 standby, 2 USB storage, 6 photo while recording, 15 taking a photo.
     */
    public int getWorkState() {
        return mWorkState;
    }

    /**
     * -1 nothing to report, 0 normal, 1 firmware updated, 2 firmware update failed.
     */
    public int getUpdateState() {
        return mUpdateState;
    }

    public void setUpdateState(int updateState) {
        // Only stores the value; no event is posted.
        mUpdateState = updateState;
    }

    public int getVoltagePercent() {
        // The "level" value of the last battery reply or notification.
        return mVoltagePercent;
    }

    public boolean isCharging() {
        return mCharging;
    }

    public boolean isSDCardMounted() {
        // Only state 1 counts as mounted; the negative error states count as not mounted.
        return mSDMountedState == 1;
    }

    /**
     * -2 card not supported, -1 card error, 0 no card, 1 mounted.
     */
    public int getSDCardMountedState() {
        return mSDMountedState;
    }

    /**
     * 1 nearly full, 2 full, 0 or 3 otherwise.
     */
    public int getStorageState() {
        return mStorageState;
    }

    public int getPhotoCapacity() {
        // The "photos" value of the last storage reply or notification; 0 when the key was
        // missing.
        return mPhotoCapacity;
    }

    /**
     * Seconds of video that still fit.
     */
    public int getVideoCapacity() {
        return mVideoCapacity;
    }

    /**
     * Free space on the card in KB.
     */
    public int sdCardFreeSize() {
        return mFreeKB;
    }

    public int getStorageMid() {
        // Raw "mid", "oid" and "pnm" values of the storage param, kept as the camera sent them.
        return mStorageMid;
    }

    public int getStorageOid() {
        return mStorageOid;
    }

    public String getStoragePnm() {
        return mStoragePnm;
    }

    public boolean isVideoShooting() {
        return mVideoShooting;
    }

    public boolean isLoopRecord() {
        // A missing option or no selection yields 0 and so false.
        return selectedMsgID(MVCameraDevice.findOptionNodeByMsgID(OPTION_MSG_LOOP_RECORD), 0) == 1;
    }

    /**
     * Panorama mode the live preview is drawn in, from the preview-mode option.
     */
    public int getConnectingCameraPreviewMode() {
        // Falls back to DEFAULT_PREVIEW_MODE (3) when the option or its selection is missing.
        return selectedMsgID(MVCameraDevice.findOptionNodeByUID(MVCameraDevice.OPTION_PREVIEW_MODE), DEFAULT_PREVIEW_MODE);
    }

    public List<ImageFilterBean> getImageFilters() {
        return ImageFilterBean.getImageFilters();
    }

    /* ------------------------------------------------------------------ mode and shooting */

    public void setCameraMode(final int mode, final int subMode, final int param) {
        if (getState() != STATE_CONNECTED) {
            return;
        }
        // Gson writes this map as a JSON object in param.
        Map<String, Object> modeParam = new HashMap<>();
        modeParam.put("mode", mode);
        modeParam.put("sub_mode", subMode);
        modeParam.put("sub_mode_param", param);
        sendRequest(newRequest(AMBARequest.MSG_SET_MODE, modeParam, new Reply(AMBASetCameraModeResponse.class) {
            @Override
            void onReply(AMBAResponse response) {
                // On success the mode the camera reports back is applied, not the one requested,
                // and listeners get didCameraModeChange.
                if (response.rval == AMBARequest.RVAL_OK) {
                    AMBASetCameraModeResponse modeResponse = (AMBASetCameraModeResponse) response;
                    applyMode(modeResponse.paramInt(), modeResponse.getSub_mode(), modeResponse.getSub_mode_param());
                } else {
                    onError(response.rval);
                }
            }

            // A missing reply arrives here as RVAL_FAIL, so listeners see "-1".
            @Override
            void onError(final int error) {
                post(new Event() {
                    @Override
                    public void deliver(StateListener l) {
                        l.didSwitchCameraModeFail(String.valueOf(error));
                    }
                });
            }
        }));
    }

    /**
     * Takes a photo in photo mode, starts recording in video mode. didBeginShooting and
     * didEndShooting follow from the camera.
     */
    public void startShooting() {
        MVCameraDevice device = connectingCamera();
        if (device == null) {
            return;
        }
        // Mode 0 starts a recording and any other mode takes a photo: with cameraMode 1 message 23
        // is sent.
        int msgId = device.cameraMode == 0 ? AMBARequest.MSG_START_RECORD : AMBARequest.MSG_SHOOT_PHOTO;
        sendRequest(newRequest(msgId, null, new Reply(AMBAResponse.class) {
            @Override
            void onReply(AMBAResponse response) {
                // A successful reply posts nothing; didBeginShooting comes later from the
                // shoot_begin notification.
                if (response.rval != AMBARequest.RVAL_OK) {
                    onError(response.rval);
                }
            }

            @Override
            void onError(final int error) {
                post(new Event() {
                    @Override
                    public void deliver(StateListener l) {
                        l.didBeginShootingError(error);
                    }
                });
            }
        }));
    }

    /**
     * Stops recording, interval shooting or a running self-timer.
     */
    public void stopShooting() {
        if (getState() != STATE_CONNECTED) {
            return;
        }
        sendRequest(newRequest(AMBARequest.MSG_STOP_SHOOTING, null, new Reply(AMBAResponse.class) {
            @Override
            void onReply(AMBAResponse response) {
                if (response.rval != AMBARequest.RVAL_OK) {
                    onError(response.rval);
                }
            }

            @Override
            void onError(final int error) {
                post(new Event() {
                    @Override
                    public void deliver(StateListener l) {
                        l.didEndShootingError(error);
                    }
                });
            }
        }));
    }

    public void startAdjustCameraGyro() {
        Reply reply = new Reply(AMBAResponse.class) {
            @Override
            void onReply(AMBAResponse response) {
                // A refusal reports its rval, otherwise the camera's result in param: rval -2
                // (busy) gives onAdjusted(-2).
                report(response.rval != AMBARequest.RVAL_OK ? response.rval : response.paramInt());
            }

            @Override
            void onError(int error) {
                report(error);
            }

            private void report(final int result) {
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Every registered gyro listener receives each result, not only the
                        // caller.
                        for (AdjustCameraGyroListener listener : mGyroListeners) {
                            listener.onAdjusted(result);
                        }
                    }
                });
            }
        };
        // No state check here: without a session enqueue fails the request at once, which reaches
        // onError as -1 and so onAdjusted(-1).
        sendRequest(newRequest(AMBARequest.MSG_CALIBRATE_GYRO, null, reply));
    }

    /* ------------------------------------------------------------------ settings */

    /**
     * The selected parameter of an option. For the SD card and firmware rows the node carries the
     * text to show (free/total space, firmware version).
     */
    public SettingTreeNode getSelectedParamOfOption(int optionUID) {
        if (optionUID == OPTION_FORMAT_SD || optionUID == OPTION_FIRMWARE_VERSION) {
            // A fresh node that is not part of the option tree, carrying only the text to show.
            SettingTreeNode node = new SettingTreeNode();
            if (optionUID == OPTION_FIRMWARE_VERSION) {
                MVCameraDevice device = connectingCamera();
                node.name = device != null ? device.fwVer : "";
            } else if (isSDCardMounted()) {
                // Both sizes are in KB, shown as free over total.
                node.name = FilesUtils.formatSDStorageFromKb(mFreeKB) + "/" + FilesUtils.formatSDStorageFromKb(mTotalKB);
            } else {
                node.name = mContext.getString(R.string.sd_card_not_found);
            }
            return node;
        }
        SettingTreeNode option = MVCameraDevice.findOptionNodeByUID(optionUID);
        return option != null ? option.getSelectedSubOption() : null;
    }

    /**
     * Chooses a parameter (by uid) of an option; didSettingItemChanged follows, with an error text
     * when the camera refused. Options the app keeps itself change at once; action options send
     * paramUID as the value.
     */
    public void setSettingOption(final int optionUID, final int paramUID) {
        final SettingTreeNode option = MVCameraDevice.findOptionNodeByUID(optionUID);
        if (option == null) {
            return;
        }
        final SettingTreeNode param = option.findSubOptionByUID(paramUID);
        // msgID 0 marks an option the app keeps itself: the selection changes locally and
        // listeners are told at once, with no request and even when no session exists.
        if (option.msgID == 0) {
            if (param != null) {
                option.setSelectedSubOptionByMsgID(param.msgID);
                if (optionUID == MVCameraDevice.OPTION_AUTO_DOWNLOAD) {
                    // Auto-download is mirrored into SystemInfo as on exactly when the chosen
                    // value's msgID is 1.
                    SystemInfo.setAutoDownloadWhileCheckingImage(param.msgID == 1);
                }
            }
            postSettingChanged(optionUID, paramUID, null);
            return;
        }
        if (getState() != STATE_CONNECTED) {
            return;
        }
        // A uid that is no sub-option is sent as the raw value, as for action options.
        final int value = param != null ? param.msgID : paramUID;
        AMBARequest request = newRequest(AMBARequest.MSG_SET_SETTING, value, new Reply(AMBAResponse.class) {
            @Override
            void onReply(AMBAResponse response) {
                if (response.rval != AMBARequest.RVAL_OK) {
                    onError(response.rval);
                    return;
                }
                // The tree changes only after the camera accepts, and only for real sub-options.
                if (param != null) {
                    MVCameraDevice.setSettingValue(option.msgID, value);
                    MVCameraDevice device = mDevice;
                    if (optionUID == OPTION_VIDEO_RESOLUTION && device != null) {
                        device.videoCaptureResolution = value;
                    }
                }
                postSettingChanged(optionUID, paramUID, null);
                // Resetting changes many options, so all settings are fetched again afterwards.
                if (optionUID == OPTION_RESET) {
                    reloadSettings();
                }
            }

            @Override
            void onError(int error) {
                postSettingChanged(optionUID, paramUID, String.valueOf(error));
            }
        });
        // The option's msgID travels as a decimal string in type and the value's msgID in param,
        // for example type "4617" with param 1.
        request.type = String.valueOf(option.msgID);
        sendRequest(request);
    }

    private void postSettingChanged(final int optionUID, final int paramUID, final String error) {
        post(new Event() {
            @Override
            public void deliver(StateListener l) {
                l.didSettingItemChanged(optionUID, paramUID, error);
            }
        });
    }

    private void reloadSettings() {
        sendRequest(newRequest(AMBARequest.MSG_GET_ALL_SETTINGS, null, new Reply(AMBAResponse.class) {
            @Override
            void onReply(AMBAResponse response) {
                // Whatever settings came back are applied even on a refusal; a non-object param
                // adds nothing, and the rval is then reported to listeners.
                applySettings(asMap(response.param));
                MVCameraDevice device = mDevice;
                if (device != null) {
                    device.videoCaptureResolution = selectedMsgID(MVCameraDevice.findOptionNodeByUID(OPTION_VIDEO_RESOLUTION), 0);
                }
                report(response.rval);
            }

            @Override
            void onError(int error) {
                report(error);
            }

            private void report(final int error) {
                post(new Event() {
                    @Override
                    public void deliver(StateListener l) {
                        l.didReceiveAllSettingItems(error);
                    }
                });
            }
        }));
    }

    private static void applySettings(Map<String, Object> values) {
        // Keys are option msgIDs as decimal text and values are value msgIDs; Gson gives numbers
        // as Double, so {"4617": 1.0} sets option 4617 to 1. A non-numeric key is skipped.
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            try {
                MVCameraDevice.setSettingValue(Integer.parseInt(entry.getKey()), intOf(values, entry.getKey()));
            } catch (NumberFormatException ignored) {
            }
        }
    }

    private static int selectedMsgID(SettingTreeNode option, int fallback) {
        // Returns fallback when the option is missing or has no selected sub-option.
        SettingTreeNode selected = option != null ? option.getSelectedSubOption() : null;
        return selected != null ? selected.msgID : fallback;
    }

    /* ------------------------------------------------------------------ Wi-Fi */

    /**
     * The camera stores the new name and password and restarts its Wi-Fi, which ends the session.
     */
    public void setCameraWifi(final String ssid, final String password) {
        // The name and password travel in the request's own fields; param stays null.
        AMBASetWifiRequest request = new AMBASetWifiRequest(new Reply(AMBAResponse.class) {
            @Override
            void onReply(AMBAResponse response) {
                MVCameraDevice device = mDevice;
                // The cached device keeps the old values unless the camera accepted.
                if (response.rval == AMBARequest.RVAL_OK && device != null) {
                    device.ssid = ssid;
                    device.password = password;
                }
                post(wifiResult(true, response.rval));
            }

            @Override
            void onError(int error) {
                // Without a session or reply this reports failure with "-1".
                post(wifiResult(true, error));
            }
        });
        request.msg_id = AMBARequest.MSG_SET_WIFI;
        request.ssid = ssid;
        request.passwd = password;
        sendRequest(request);
    }

    public void restartCameraWiFi() {
        sendRequest(newRequest(AMBARequest.MSG_RESTART_WIFI, null, new Reply(AMBAResponse.class) {
            @Override
            void onReply(AMBAResponse response) {
                post(wifiResult(false, response.rval));
            }

            @Override
            void onError(int error) {
                post(wifiResult(false, error));
            }
        }));
    }

    private static Event wifiResult(final boolean set, final int rval) {
        return new Event() {
            @Override
            public void deliver(StateListener l) {
                // rval 0 means success with no error text; any other value becomes its decimal
                // text: RVAL_BUSY gives (false, "-2").
                String error = rval == AMBARequest.RVAL_OK ? null : String.valueOf(rval);
                if (set) {
                    l.didSetWifi(error == null, error);
                } else {
                    l.didRestartWifi(error == null, error);
                }
            }
        };
    }

    /* ------------------------------------------------------------------ files */

    /**
     * Lists the media files under a camera folder (for example /tmp/SD0/DCIM).
     */
    public void listFiles(String folder, AMBARequest.ResponseListener listener) {
        // The listener gets an AMBAListResponse on the reader thread, or onResponseError on the
        // worker thread when there is no session.
        sendRequest(newRequest(AMBARequest.MSG_LIST, folder, listener, AMBAListResponse.class));
    }

    public void getMediaInfo(String remotePath, AMBARequest.ResponseListener listener) {
        sendRequest(newRequest(AMBARequest.MSG_GET_MEDIA_INFO, remotePath, listener, AMBAGetMediaInfoResponse.class));
    }

    public void deleteFile(String remotePath, AMBARequest.ResponseListener listener) {
        sendRequest(newRequest(AMBARequest.MSG_DELETE_FILE, remotePath, listener, AMBAResponse.class));
    }

    /**
     * Writes the camera's JPEG thumbnail of a media file to out; the callback tells whether all of
     * it arrived with the checksum the camera gave.
     */
    public void getThumbnail(String remotePath, final OutputStream out, final DATAConnectManager.TransferCallback callback) {
        sendRequest(newRequest(AMBARequest.MSG_GET_THUMBNAIL, remotePath, new Reply(AMBAGetThumbnailResponse.class) {
            @Override
            void onReply(AMBAResponse response) {
                final AMBAGetThumbnailResponse thumbnail = (AMBAGetThumbnailResponse) response;
                if (thumbnail.rval != AMBARequest.RVAL_OK) {
                    onError(thumbnail.rval);
                    return;
                }
                // The thumbnail is buffered whole so it can be checked before any of it reaches
                // out; the capacity is clamped because a negative one would throw.
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream(Math.max(thumbnail.size, 0));
                DATAConnectManager.getInstance().receive(thumbnail.size, bytes, new DATAConnectManager.TransferCallback() {
                    @Override
                    public void onProgress(long done, long total) {
                        callback.onProgress(done, total);
                    }

                    @Override
                    public void onCompleted(boolean success) {
                        byte[] data = bytes.toByteArray();
                        // String.valueOf turns a null md5sum into "null", which never matches a
                        // hex digest.
                        boolean ok = success && DATAConnectManager.md5(data).equalsIgnoreCase(String.valueOf(thumbnail.md5sum));
                        if (ok) {
                            try {
                                // out is written only after the digest matched; receive closes the
                                // buffer, not out.
                                out.write(data);
                            } catch (IOException e) {
                                ok = false;
                            }
                        }
                        callback.onCompleted(ok);
                    }
                });
            }

            @Override
            void onError(int error) {
                callback.onCompleted(false);
            }
        }));
    }

    /**
     * Writes fetchSize bytes (0 = up to the end) of a camera file from offset to out.
     */
    public void getFile(String remotePath, long offset, long fetchSize, final OutputStream out,
                        final DATAConnectManager.TransferCallback callback) {
        final Reply reply = new Reply(AMBAGetFileResponse.class) {
            @Override
            void onReply(AMBAResponse response) {
                if (response.rval != AMBARequest.RVAL_OK) {
                    onError(response.rval);
                } else {
                    // receive streams straight into out and closes it once the transfer ends.
                    DATAConnectManager.getInstance().receive(((AMBAGetFileResponse) response).getSize(), out, callback);
                }
            }

            @Override
            void onError(int error) {
                callback.onCompleted(false);
            }
        };
        AMBAGetFileRequest request = new AMBAGetFileRequest(reply);
        request.msg_id = AMBARequest.MSG_GET_FILE;
        request.param = remotePath;
        // The offset goes as decimal text: offset 1048576 with fetchSize 0 asks for everything
        // from the second MiB on.
        request.offset = String.valueOf(offset);
        request.fetch_size = fetchSize;
        sendRequest(request);
    }

    /**
     * Uploads the remote-control firmware the app holds when it is newer than the one the camera
     * reported; the camera passes it on to the remote.
     */
    public void checkAndUpdateRemoter() {
        if (getState() != STATE_CONNECTED) {
            return;
        }
        String local = SystemInfo.getLocalRWVersionName(mContext);
        String remoter = SystemInfo.getRemoterVersionName(mContext);
        File file = new File(AppStorageManager.getDownloadDir() + "/" + UserAppConst.CACHE_DOWNLOAD_BIN + "/" + SystemInfo.getLocalRWFileName(mContext));
        // Uploads only when both versions are known, the local one compares higher and the file is
        // present in the download folder.
        if (Util.isAllNotEmpty(local, remoter) && Util.compareVersion(local, remoter) > 0 && file.isFile()) {
            MVCameraUploadManager.getInstance().updateHardwareVersion(
                    new MVCameraUploadManager.UpdateHardwareTask(file.getPath(), REMOTER_FW_REMOTE_PATH, null));
        }
    }

    /**
     * The listener gets the camera's put_file_complete notification of the running upload.
     */
    void setPutFileListener(AMBARequest.ResponseListener listener) {
        synchronized (this) {
            // A later call replaces a listener not yet used; only one upload can be awaited.
            mPutFileListener = listener;
        }
    }

    /* ------------------------------------------------------------------ requests */

    /**
     * Queues a request; it is written after the replies to all earlier ones. Without a session the
     * listener gets onResponseError at once.
     */
    public void sendRequest(final AMBARequest request) {
        // Going through the worker keeps the calls of one thread in order and puts them behind a
        // running connect sequence.
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                enqueue(request);
            }
        });
    }

    private void enqueue(AMBARequest request) {
        synchronized (this) {
            // Accepted while connecting as soon as the socket is set, which lets connectSequence's
            // own calls through.
            if (mOut != null && mState != STATE_DISCONNECTED) {
                request.token = mToken;
                mQueue.add(request);
                pump();
                return;
            }
        }
        // Called outside the lock, so the listener never runs holding it.
        fail(request, "not connected");
    }

    /**
     * Writes the next queued request when none is waiting for its reply. Holds this.
     */
    private void pump() {
        // Runs with the lock held, from enqueue and onMessage; at most one request is ever in
        // flight.
        while (mInFlight == null && !mQueue.isEmpty()) {
            AMBARequest next = mQueue.poll();
            try {
                write(next);
                mInFlight = next;
                mInFlightSince = System.currentTimeMillis();
            } catch (IOException e) {
                // The failed request goes back to the head and the socket is closed; the reader
                // then ends, and closeSession fails it with the rest.
                mQueue.addFirst(next);
                closeQuietly(mSocket);
                return;
            }
        }
    }

    private void write(AMBARequest request) throws IOException {
        // Objects are written back to back with no separator; the lock must be held and mOut set.
        mOut.write(request.toJson().getBytes("UTF-8"));
        mOut.flush();
    }

    private static void fail(AMBARequest request, String message) {
        // Failures carry RVAL_FAIL as the error code; a null listener is skipped.
        if (request.getResponseListener() != null) {
            request.getResponseListener().onResponseError(request, AMBARequest.RVAL_FAIL, message);
        }
    }

    private static AMBARequest newRequest(int msgId, Object param, AMBARequest.ResponseListener listener) {
        // A plain listener gets the base AMBAResponse; callers that need a specific class with a
        // plain listener use the overload below.
        Class<? extends AMBAResponse> responseClass = listener instanceof Reply ? ((Reply) listener).responseClass : AMBAResponse.class;
        return newRequest(msgId, param, listener, responseClass);
    }

    private static AMBARequest newRequest(int msgId, Object param, AMBARequest.ResponseListener listener,
                                          Class<? extends AMBAResponse> responseClass) {
        AMBARequest request = new AMBARequest(listener, responseClass);
        request.msg_id = msgId;
        request.param = param;
        return request;
    }

    private AMBARequest newWaitingRequest(int msgId, Object param, Class<? extends AMBAResponse> responseClass) {
        // Each request needs a fresh Waiter, since its latch fires only once.
        return newRequest(msgId, param, new Waiter(), responseClass);
    }

    /**
     * Sends a request from the worker thread and waits for a successful reply.
     */
    private AMBAResponse call(AMBARequest request) throws IOException {
        // Only for requests made by newWaitingRequest, whose listener is a Waiter.
        return ((Waiter) request.getResponseListener()).await(request, true);
    }

    private static void awaitLatch(CountDownLatch latch) throws IOException {
        try {
            // A timeout and an interrupt both become IOException, which ends a connect sequence.
            if (!latch.await(REPLY_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                throw new IOException("camera did not answer");
            }
        } catch (InterruptedException e) {
            throw new IOException("interrupted");
        }
    }

    /**
     * Listener of a request the worker thread waits for.
     */
    private class Waiter implements AMBARequest.ResponseListener {
        /**
         * Written on the reader or worker thread and read after the latch; the latch gives the
         * reader of mResponse a consistent view.
         */
        private final CountDownLatch mDone = new CountDownLatch(1);
        private AMBAResponse mResponse;
        private String mError;

        @Override
        public void onResponseReceived(AMBAResponse response) {
            mResponse = response;
            mDone.countDown();
        }

        @Override
        public void onResponseError(AMBARequest request, int error, String msg) {
            mError = msg;
            mDone.countDown();
        }

        AMBAResponse await(AMBARequest request, boolean requireOk) throws IOException {
            // enqueue is called directly, not through sendRequest: this runs on the worker, and a
            // task queued behind itself would never run. On a timeout the request stays in flight
            // until checkReplyTimeout drops the socket.
            enqueue(request);
            awaitLatch(mDone);
            if (mResponse == null) {
                throw new IOException(mError);
            }
            // With requireOk a refusal also throws, naming the message id and rval.
            if (requireOk && mResponse.rval != AMBARequest.RVAL_OK) {
                throw new IOException("camera refused request " + request.msg_id + ": " + mResponse.rval);
            }
            return mResponse;
        }
    }

    /**
     * Listener that treats a missing reply like a refusal.
     */
    private abstract static class Reply implements AMBARequest.ResponseListener {
        final Class<? extends AMBAResponse> responseClass;

        Reply(Class<? extends AMBAResponse> responseClass) {
            this.responseClass = responseClass;
        }

        abstract void onReply(AMBAResponse response);

        abstract void onError(int error);

        @Override
        public void onResponseReceived(AMBAResponse response) {
            onReply(response);
        }

        @Override
        public void onResponseError(AMBARequest request, int error, String msg) {
            // The message text is dropped; only the error code reaches onError.
            onError(error);
        }
    }

    /* ------------------------------------------------------------------ reading */

    private void startReader(final Socket socket, final int generation) {
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                readLoop(socket, generation);
            }
        }, "camera-reader");
        // A daemon thread, so it does not keep the process alive; one is started per session.
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Splits the stream into JSON objects by counting braces outside strings.
     */
    private void readLoop(Socket socket, int generation) {
        // Braces are counted only outside strings and escapes are skipped, so {"a":"}"} stays one
        // message; bytes outside an object, such as newlines, are dropped. Scanning bytes is sound
        // for UTF-8, whose multi-byte sequences contain no ASCII bytes.
        byte[] buffer = new byte[4096];
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        int depth = 0;
        boolean inString = false;
        boolean escaped = false;
        try {
            InputStream in = socket.getInputStream();
            while (true) {
                int count;
                try {
                    // A read timeout only checks the reply age and goes on; the partial frame and
                    // its depth survive across reads.
                    count = in.read(buffer);
                } catch (SocketTimeoutException e) {
                    checkReplyTimeout(generation);
                    continue;
                }
                // End of stream or a read error ends the loop and closes this generation's session
                // with reason 0.
                if (count < 0) {
                    break;
                }
                for (int i = 0; i < count; i++) {
                    byte b = buffer[i];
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
                        // The complete object is decoded as UTF-8 and handled on this reader
                        // thread before the next byte is scanned.
                        onMessage(frame.toString("UTF-8"), generation);
                        frame.reset();
                    }
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "camera connection lost: " + e.getMessage());
        }
        // A no-op when the session was already closed, for example by disconnectCamera.
        closeSession(generation, DISCONNECT_CAMERA_GONE);
    }

    private synchronized void checkReplyTimeout(int generation) {
        // Closing the socket makes the blocked read fail, so the loop ends and closeSession fails
        // the request. A request written at t=0 is dropped at the first poll after t=15000 ms.
        if (generation == mGeneration && mInFlight != null
                && System.currentTimeMillis() - mInFlightSince > REPLY_TIMEOUT_MS) {
            closeQuietly(mSocket);
        }
    }

    private void onMessage(String json, int generation) {
        JsonObject object;
        try {
            // Anything that is not a JSON object is logged and dropped, and the stream continues.
            object = JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException e) {
            Log.e(TAG, "bad message from camera: " + json);
            return;
        }
        // A message without msg_id reads as 0, which matches no request.
        int msgId = object.has("msg_id") ? object.get("msg_id").getAsInt() : 0;
        if (msgId == AMBARequest.MSG_NOTIFICATION) {
            onNotification(object, generation);
            return;
        }
        AMBARequest request;
        synchronized (this) {
            // A reply is used only if it belongs to this session and matches the msg_id in flight;
            // a late reply to an abandoned request is dropped.
            if (generation != mGeneration || mInFlight == null || mInFlight.msg_id != msgId) {
                return;
            }
            request = mInFlight;
            mInFlight = null;
            // The next request is written before this reply's listener runs, and the listener runs
            // outside the lock on the reader thread.
            pump();
        }
        AMBAResponse response = AMBARequest.GSON.fromJson(object, request.getResponseClass());
        if (request.getResponseListener() != null) {
            request.getResponseListener().onResponseReceived(response);
        }
        // The listener gets the reply before the session closes with reason 1.
        if (response.rval == AMBARequest.RVAL_INVALID_TOKEN) {
            // the camera serves another client now
            closeSession(generation, DISCONNECT_OTHER_CLIENT);
        }
    }

    private void onNotification(JsonObject object, int generation) {
        final AMBAResponse notification = AMBARequest.GSON.fromJson(object, AMBAResponse.class);
        String type = String.valueOf(notification.type);
        // A non-object param gives an empty map, so the map-based cases read zeros.
        final Map<String, Object> param = asMap(notification.param);
        final MVCameraDevice device = mDevice;
        switch (type) {
            case AMBARequest.NOTIFY_BATTERY:
                applyBattery(param, true);
                break;
            case AMBARequest.NOTIFY_STORAGE:
                applyStorage(param, true);
                break;
            case AMBARequest.NOTIFY_MODE:
                // Read again as the mode response type, to reach its sub_mode fields.
                AMBASetCameraModeResponse mode = AMBARequest.GSON.fromJson(object, AMBASetCameraModeResponse.class);
                applyMode(mode.paramInt(), mode.getSub_mode(), mode.getSub_mode_param());
                break;
            case AMBARequest.NOTIFY_WORK_STATE:
                mWorkState = notification.paramInt();
                post(new Event() {
                    @Override
                    public void deliver(StateListener l) {
                        l.didWorkStateChange(notification.paramInt());
                    }
                });
                break;
            case AMBARequest.NOTIFY_SETTING:
                applySettings(param);
                // Each changed option found by msgID is reported with its uid and newly selected
                // sub-option uid; unknown keys are skipped.
                for (String key : param.keySet()) {
                    SettingTreeNode option;
                    try {
                        option = MVCameraDevice.findOptionNodeByMsgID(Integer.parseInt(key));
                    } catch (NumberFormatException ignored) {
                        continue;
                    }
                    if (option != null) {
                        postSettingChanged(option.uid, option.getSelectedSubOptionUID(), null);
                    }
                }
                break;
            case AMBARequest.NOTIFY_SHOOT_BEGIN:
                mShooting = true;
                if (device != null) {
                    // Interval and bracket counters restart with each shot; video mode 0 also
                    // pauses downloads while recording.
                    device.capIntervalNum = 0;
                    device.surExpNum = 0;
                    if (device.cameraMode == 0) {
                        mVideoShooting = true;
                        DLProxy.stopDueCameraShooting();
                    }
                }
                post(new Event() {
                    @Override
                    public void deliver(StateListener l) {
                        l.didBeginShooting(notification.paramInt());
                    }
                });
                break;
            case AMBARequest.NOTIFY_SHOOT_TICK:
                if (device != null) {
                    // "count" goes to the device now, while the seconds are read from the map when
                    // the event runs.
                    device.capIntervalNum = intOf(param, "count");
                }
                post(new Event() {
                    @Override
                    public void deliver(StateListener l) {
                        l.didShootingTimerTick(intOf(param, "seconds"), intOf(param, "video_seconds"));
                    }
                });
                break;
            case AMBARequest.NOTIFY_COUNTDOWN:
                post(new Event() {
                    @Override
                    public void deliver(StateListener l) {
                        l.didCountDownTimerTick(notification.paramInt());
                    }
                });
                break;
            case AMBARequest.NOTIFY_SUR_EXP:
                if (device != null) {
                    // Read again as the bracket response type to get sur_exp, the step from 0 to
                    // 2.
                    device.surExpNum = AMBARequest.GSON.fromJson(object, AMBAShootPhotoSurroundExpResponse.class).getSur_exp();
                }
                break;
            case AMBARequest.NOTIFY_SHOOT_END:
                onShootingEnded(device, notification);
                break;
            case AMBARequest.NOTIFY_PUT_FILE_DONE:
                AMBARequest.ResponseListener putListener;
                // Taken and cleared under the lock, so the notification reaches one listener once.
                synchronized (this) {
                    putListener = mPutFileListener;
                    mPutFileListener = null;
                }
                if (putListener != null) {
                    putListener.onResponseReceived(notification);
                }
                break;
            case AMBARequest.NOTIFY_DISCONNECT:
                // The camera's param becomes the didDisconnect reason.
                closeSession(generation, notification.paramInt());
                break;
            case AMBARequest.NOTIFY_MESSAGE:
                post(new Event() {
                    @Override
                    public void deliver(StateListener l) {
                        // A non-string param is passed as its toString text.
                        l.didReceiveCameraNotification(String.valueOf(notification.param));
                    }
                });
                break;
            default:
                Log.w(TAG, "unknown notification " + type);
                break;
        }
    }

    private void onShootingEnded(MVCameraDevice device, final AMBAResponse notification) {
        // Downloads resume only when this shot was a recording.
        boolean wasVideo = mVideoShooting;
        mShooting = false;
        mVideoShooting = false;
        if (wasVideo) {
            DLProxy.startDueCameraStopShooting();
        }
        // The camera path is used only when param is a string; otherwise listeners get a null
        // path.
        final String remotePath = notification.param instanceof String ? (String) notification.param : null;
        if (notification.rval == AMBARequest.RVAL_OK && device != null && remotePath != null) {
            MVMedia media = MVMedia.create();
            media.setCameraUUID(device.uuid);
            media.setRemotePath(remotePath);
            // Media type 1 for video mode 0, otherwise 0.
            media.setMediaType(device.cameraMode == 0 ? 1 : 0);
            device.recentMedia = media;
        }
        post(new Event() {
            @Override
            public void deliver(StateListener l) {
                if (notification.rval == AMBARequest.RVAL_OK) {
                    l.didEndShooting(remotePath, 0, null);
                } else {
                    l.didEndShootingError(notification.rval);
                }
            }
        });
    }

    private void applyMode(final int mode, final int subMode, final int param) {
        MVCameraDevice device = mDevice;
        if (device != null) {
            device.cameraMode = mode;
            device.cameraSubMode = subMode;
            device.cameraSubModeParam = param;
        }
        // Listeners are told even when no device is cached.
        post(new Event() {
            @Override
            public void deliver(StateListener l) {
                l.didCameraModeChange(mode, subMode, param);
            }
        });
    }

    private void applyBattery(Map<String, Object> param, boolean notify) {
        mVoltagePercent = intOf(param, "level");
        // Any nonzero "charging" counts as charging.
        mCharging = intOf(param, "charging") != 0;
        if (notify) {
            final int percent = mVoltagePercent;
            final boolean charging = mCharging;
            post(new Event() {
                @Override
                public void deliver(StateListener l) {
                    l.didVoltagePercentChanged(percent, charging);
                }
            });
        }
    }

    private void applyStorage(Map<String, Object> param, boolean notify) {
        // Old values are kept so the event reports only what changed: if only free goes from 5000
        // to 4800, just didStorageTotalFreeChanged(total, 4800) is sent.
        final int oldMounted = mSDMountedState;
        final int oldState = mStorageState;
        final int oldTotal = mTotalKB;
        final int oldFree = mFreeKB;
        // Every field is overwritten; missing keys become 0 or "".
        mSDMountedState = intOf(param, AMBARequest.KEY_MOUNTED);
        mStorageState = intOf(param, AMBARequest.KEY_STORAGE_STATE);
        mTotalKB = intOf(param, AMBARequest.KEY_TOTAL_KB);
        mFreeKB = intOf(param, AMBARequest.KEY_FREE_KB);
        mPhotoCapacity = intOf(param, AMBARequest.KEY_PHOTOS);
        mVideoCapacity = intOf(param, AMBARequest.KEY_VIDEO_SECONDS);
        mStorageMid = intOf(param, AMBARequest.KEY_MID);
        mStorageOid = intOf(param, AMBARequest.KEY_OID);
        mStoragePnm = stringOf(param, AMBARequest.KEY_PNM);
        if (!notify) {
            return;
        }
        // Copied into finals because the fields may change again before the event runs on the UI
        // thread.
        final int mounted = mSDMountedState;
        final int state = mStorageState;
        final int total = mTotalKB;
        final int free = mFreeKB;
        post(new Event() {
            @Override
            public void deliver(StateListener l) {
                if (mounted != oldMounted) {
                    l.didStorageMountedStateChanged(mounted);
                }
                if (state != oldState) {
                    l.didStorageStateChanged(oldState, state);
                }
                if (total != oldTotal || free != oldFree) {
                    l.didStorageTotalFreeChanged(total, free);
                }
            }
        });
    }

    /* ------------------------------------------------------------------ closing */

    private void closeSession(int generation, final int reason) {
        List<AMBARequest> dropped = new ArrayList<>();
        boolean wasConnected;
        synchronized (this) {
            // The generation check makes each session close once, whichever thread gets here
            // first.
            if (generation != mGeneration) {
                return;
            }
            // Bumping it first turns stale readers, timeouts and worker tasks of this session into
            // no-ops.
            mGeneration++;
            wasConnected = mState == STATE_CONNECTED;
            mState = STATE_DISCONNECTED;
            closeQuietly(mSocket);
            mSocket = null;
            mOut = null;
            mToken = 0;
            // Pending requests are collected under the lock and failed after it is released.
            if (mInFlight != null) {
                dropped.add(mInFlight);
            }
            dropped.addAll(mQueue);
            mQueue.clear();
            mInFlight = null;
            mDevice = null;
            mAllSettingReceived = false;
            mShooting = false;
            mVideoShooting = false;
        }
        DATAConnectManager.getInstance().close();
        AMBARequest.ResponseListener putListener;
        synchronized (this) {
            putListener = mPutFileListener;
            mPutFileListener = null;
        }
        if (putListener != null) {
            // The put listener gets the error with a null request.
            putListener.onResponseError(null, AMBARequest.RVAL_FAIL, "disconnected");
        }
        for (AMBARequest request : dropped) {
            fail(request, "disconnected");
        }
        // Only a session that had connected reports didDisconnect; a failed connect reports
        // didConnectFail from connectSequence instead.
        if (wasConnected) {
            post(new Event() {
                @Override
                public void deliver(StateListener l) {
                    l.didDisconnect(reason);
                }
            });
        }
    }

    private static void closeQuietly(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Makes a socket use the Wi-Fi network (the camera's), not mobile data, where Android allows
     * choosing.
     */
    static void bindToWifi(Context context, Socket socket) {
        // Below API level 22 the socket keeps the default route.
        if (Build.VERSION.SDK_INT < 22) {
            return;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (Network network : manager.getAllNetworks()) {
            NetworkInfo info = manager.getNetworkInfo(network);
            // Binds to the first Wi-Fi network found; if binding fails or there is none, the
            // socket stays unbound.
            if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
                try {
                    network.bindSocket(socket);
                } catch (IOException e) {
                    Log.e(TAG, "bind socket fail: " + e.getMessage());
                }
                return;
            }
        }
    }

    /* ------------------------------------------------------------------ JSON values */

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object param) {
        // Gson gives JSON objects as Map; anything else, null included, becomes a new empty map.
        return param instanceof Map ? (Map<String, Object>) param : new HashMap<String, Object>();
    }

    private static int intOf(Map<String, Object> map, String key) {
        Object value = map.get(key);
        if (value instanceof Number) {
            // Gson numbers are Double and intValue truncates: 3.7 gives 3.
            return ((Number) value).intValue();
        }
        try {
            // Text is parsed as an integer: "12" gives 12, while "1.5" or "abc" give 0.
            return value != null ? Integer.parseInt(value.toString()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String stringOf(Map<String, Object> map, String key) {
        Object value = map.get(key);
        // Numbers come as Double, so a numeric 12345 reads "12345.0".
        return value != null ? value.toString() : "";
    }

    /* ------------------------------------------------------------------ listener types */

    /**
     * Camera events, delivered on the UI thread.
     */
    public interface StateListener {
        /**
         * Also sent again when connectCamera is called while already connected.
         */
        void didConnectSuccess(MVCameraDevice device);

        void didConnectFail(String errorMessage);

        void didSetWifi(boolean success, String errorMessage);

        void didRestartWifi(boolean success, String errorMessage);

        /** reason: 0 camera gone, 1 another client, 2 storage mode, 3 standby, 4 asked by the app */
        void didDisconnect(int reason);

        void didVoltagePercentChanged(int percent, boolean isCharging);

        void didCameraModeChange(int mode, int subMode, int param);

        void didSwitchCameraModeFail(String errorMessage);

        void didBeginShooting(int shootCount);

        void didBeginShootingError(int error);

        void didShootingTimerTick(int shootSeconds, int videoSeconds);

        void didCountDownTimerTick(int seconds);

        void didEndShooting(String remoteFilePath, int error, String errorMessage);

        void didEndShootingError(int error);

        void didSDCardSlowlyWrite();

        void didWaitSaveVideoDone();

        void didClippingBegin();

        void didClippingTimerTick(int seconds);

        void didClippingEnd(int error);

        /**
         * 0 after a connect; after a reload, the camera's rval or -1 when no reply came.
         */
        void didReceiveAllSettingItems(int error);

        /**
         * errorMessage is null on success, otherwise the refusal's rval as text.
         */
        void didSettingItemChanged(int optionUID, int paramUID, String errorMessage);

        void didWorkStateChange(int workState);

        /**
         * Sent at connect only when the client-info reply gave a nonzero update state.
         */
        void didUpdateStateChange(int updateState);

        void didStorageMountedStateChanged(int mountState);

        /**
         * Values as described for getStorageState, sent only when the state changed.
         */
        void didStorageStateChanged(int oldState, int newState);

        void didStorageTotalFreeChanged(int totalKB, int freeKB);

        void didReceiveCameraNotification(String notification);
    }

    /**
     * Each result goes to every registered listener on the UI thread, whoever started the
     * calibration.
     */
    public interface AdjustCameraGyroListener {
        /** 0 = calibrated */
        void onAdjusted(int result);
    }
}
