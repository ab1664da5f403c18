/*
 * Static front end to the DLEngine singleton: turns camera media into http urls, starts or resumes
 * their tasks, and stops or deletes them one at a time, by list or all together. init must run
 * first; it creates the engine and registers one instance for camera state changes, where a
 * disconnect clears the suspended list and stops all tasks. Around video shooting,
 * stopDueCameraShooting stops tasks on a background thread and records them in a shared list,
 * which startDueCameraStopShooting resumes once shooting has ended.
 */
package foundation.downloader.fresh;

import com.zenrinex.madv.common.BackgroundExecutor;
import com.zenrinex.madv.connection.MVCameraClient;
import com.zenrinex.madv.media.MVMedia;
import com.zenrinex.madv.model.MVCameraDevice;

import foundation.activeandroid.util.Log;

import java.util.ArrayList;
import java.util.List;

import uikit.component.Util;

/**
 * Description: 下载代理，所有操作都需要通过该类
 */
public class DLProxy implements MVCameraClient.StateListener {
    /**
     * Created once by init and used only as the camera state listener.
     */
    private static DLProxy INSTANCE;
    /**
     * Stands in for a null caller listener, so the engine can call info.listener without null
     * checks.
     */
    private static final DLProxyListener EMPTY_LISTENER = new SimpleDLListener();
    /**
     * The engine keeps the first config; the proxy is created and registered for camera state
     * changes on the first call only.
     */
    public static void init(DLConfig config) {
        DLEngine.initialize(config);
        if (INSTANCE == null) {
            INSTANCE = new DLProxy();
            MVCameraClient.getInstance().addStateListener(INSTANCE);
        }
    }

    private DLProxy() {

    }

    public static String getDecorFilePath(String destPath) {
        return DLEngine.getInstance().decorFilePath(destPath);
    }

    /**
     * 启动下载任务
     */
    public static void start(MVMedia media, final DLProxyListener listener) {
        // A null media is ignored with no callback; an empty remote path gets UrlEmptyError with a
        // null url and no task.
        if (media != null) {
            DLProxyListener l = listener == null ? EMPTY_LISTENER : listener;
            String remoteUrl = media.getRemotePath();
            if (Util.isEmpty(remoteUrl)) {
                l.onError(null, DLTask.Error.UrlEmptyError);
            } else {
                // The http url is the task key, so media sharing a remote path share one task.
                String url = MVMedia.getHttpPathFromRemotePath(remoteUrl);
                DLTask task = DLEngine.getInstance().getTask(url);
                if (task == null) {
                    String destPath = media.getLocalPath();
                    DLInfo info = new DLInfo();
                    info.url = url;
                    info.destPath = destPath;
                    info.listener = l;
                    // Size and downloaded size come from the media, though DLEngine.start replaces
                    // curLength with the size of the .tmp file.
                    info.length = media.getSize();
                    info.curLength = media.getDownloadedSize();
                    DLEngine.getInstance().start(info);
                } else {
                    // The new listener replaces the old one, so the earlier caller gets no further
                    // events; resume ignores tasks already queued, running or finished.
                    task.info.listener = l;
                    DLEngine.getInstance().resume(task);
                }
            }
        }
    }

    /**
     * length stays 0, so the per-task space need is zero or negative. A repeated url resumes its
     * task, as start(MVMedia) does; a finished one starts over, as after deleteLocal.
     */
    public static void start(String url, String destPath, final DLProxyListener listener) {
        DLProxyListener l = listener == null ? EMPTY_LISTENER : listener;
        DLTask task = DLEngine.getInstance().getTask(url);
        if (task != null) {
            if (task.getCurStatus() == DLTask.Status.Complete) {
                // resume skips Complete tasks, so without this reset the call would do nothing.
                task.info.curStatus = DLTask.Status.Idle;
                task.info.curLength = 0;
            }
            task.info.listener = l;
            DLEngine.getInstance().resume(task);
            return;
        }
        DLInfo info = new DLInfo();
        info.url = url;
        info.destPath = destPath;
        info.listener = l;
        DLEngine.getInstance().start(info);
    }

    public static boolean isBusy() {
        return DLEngine.getInstance().isBusy();
    }

    /**
     * 停止传输
     */
    public static void stop(MVMedia media) {
        // media must be non-null here, as in delete(MVMedia) and getTask.
        String url = MVMedia.getHttpPathFromRemotePath(media.getRemotePath());
        DLEngine.getInstance().stop(url);
    }

    public static void stop(String url) {
        DLEngine.getInstance().stop(url);
    }

    public static DLTask getTask(MVMedia media) {
        String url = MVMedia.getHttpPathFromRemotePath(media.getRemotePath());
        DLTask task = DLEngine.getInstance().getTask(url);
        return task;
    }

    /**
     * 停止传输
     */
    public static void stop(List<MVMedia> mediaList) {
        // Works on a copy, so changes to the caller's list during the loop don't affect it; null
        // entries and media without a task are skipped.
        List<MVMedia> listNew = new ArrayList<>(mediaList);
        int N = Util.getSize(listNew);
        if (N > 0) {
            int temp = 0;
            List<DLTask> notStopTask = new ArrayList<>();
            for (int i = 0;i < N;i++) {
                MVMedia media = listNew.get(i);
                if (media != null) {
                    DLTask task = getTask(media);
                    if (task != null) {
                        // Queued tasks are stopped first so that a pool thread freed by stopping a
                        // running task finds none of them left to start.
                        if (task.getCurStatus() == DLTask.Status.Pending) {
                            DLEngine.getInstance().stop(task);
                            temp++;
                            Log.e("Feng", String.format("total =- %s, current stop =-> %s", N, temp));
                        } else {
                            notStopTask.add(task);
                        }
                    }
                }
            }

            for (DLTask task:notStopTask) {
                DLEngine.getInstance().stop(task);
                temp++;
                Log.e("Feng", String.format("total =- %s, current stop =-> %s", N, temp));
            }
        }
    }

    public static void stopAll() {
        List<DLTask> notStopTask = new ArrayList<>();
        // Same order as stop(List): queued tasks first, the others after.
        for (DLTask task:DLEngine.getInstance().getTaskList()) {
            if (task.getCurStatus() == DLTask.Status.Pending) {
                DLEngine.getInstance().stop(task);
            } else {
                notStopTask.add(task);
            }
        }

        for (DLTask task:notStopTask) {
            DLEngine.getInstance().stop(task);
        }
    }

    /**
     * 本地文件被删除后（不删除远程文件）重置对应的任务，比如从相册删除
     */
    public static void deleteLocal(MVMedia media) {
        // Matches on destPath rather than url and only resets fields, whatever the status: no
        // stop, removal or callback, so a later start(MVMedia) finds the Idle task and resume
        // requeues it.
        if (media != null) {
            String localPath = media.getLocalPath();
            for (DLTask task:DLEngine.getInstance().getTaskList()) {
                if (Util.isAllNotEmptyAndEquals(localPath, task.info.destPath)) {
                    task.info.curStatus = DLTask.Status.Idle;
                    task.info.curLength = 0;
                }
            }
        }
    }

    /**
     * 删除传输任务和本地文件
     */
    public static void delete(MVMedia media) {
        String url = MVMedia.getHttpPathFromRemotePath(media.getRemotePath());
        DLEngine.getInstance().delete(url);
    }

    public static void delete(String url) {
        DLEngine.getInstance().delete(url);
    }

    /**
     * 删除传输任务和本地文件
     */
    public static void delete(List<MVMedia> mediaList) {
        // Unlike stop(List) this loops over the caller's list directly; queued tasks are still
        // deleted before the others.
        int N = Util.getSize(mediaList);
        if (N > 0) {
            int temp = 0;
            List<DLTask> notStopTask = new ArrayList<>();
            for (MVMedia media:mediaList) {
                DLTask task = getTask(media);
                if (task != null) {
                    if (task.getCurStatus() == DLTask.Status.Pending) {
                        DLEngine.getInstance().delete(task);
                        temp++;
                        Log.e("Feng", String.format("total =- %s, current delete =-> %s", temp, N));
                    } else {
                        notStopTask.add(task);
                    }
                }
            }

            for (DLTask task:notStopTask) {
                DLEngine.getInstance().delete(task);
                temp++;
                Log.e("Feng", String.format("total =- %s, current delete =-> %s", temp, N));
            }
        }
    }
    /** 因录像中止所有的下载，录像结束重启 */
    private final static List<DLTask> sSuspendingListDueCameraShooting = new ArrayList<>();
    /**
     * Runs on a background thread under the class lock shared with startDueCameraStopShooting and
     * clearSuspendingList. The first pass stops connecting and downloading tasks; the second
     * re-reads the list and stops every other task not already suspended or in Stop. Each stopped
     * task is recorded for resuming. Before each stop the camera is checked, and once it is no
     * longer shooting the pass breaks, leaving later tasks untouched. Tasks already in Stop
     * beforehand are not recorded, so they stay stopped afterwards.
     */
    public static void stopDueCameraShooting() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                synchronized (DLProxy.class) {
                    List<DLTask> list = DLEngine.getInstance().getTaskList();
                    int N = Util.getSize(list);
                    // 连接中和传输中的先停止
                    int temp = 0;
                    for (int i = 0;i < N;i++) {
                        DLTask task = list.get(i);
                        DLInfo info = task.info;
                        DLTask.Status status = info.curStatus;
                        if (status == DLTask.Status.Connecting || status == DLTask.Status.Downloading) {
                            if (!MVCameraClient.getInstance().isVideoShooting()) {
                                Log.e("Feng", "stopDueCameraShooting 1 break");
                                break;
                            }
                            temp++;
                            Log.e("Feng", String.format("stopDueCameraShooting total =- %s, current delete =-> %s status =-> %s"
                                    , N, temp, status));
                            DLEngine.getInstance().stop(task.info.url);
                            sSuspendingListDueCameraShooting.add(task);
                        }
                    }

                    // 然后停止剩下的
                    list = DLEngine.getInstance().getTaskList();
                    N = Util.getSize(list);
                    for (int i = 0;i < N;i++) {
                        DLTask task = list.get(i);
                        DLTask.Status status = task.info.curStatus;
                        // Idle, Pending, Error, PreComplete and Complete tasks also reach here;
                        // stop ignores all but Pending, yet each is recorded, so resume later
                        // tries to requeue the Idle and Error ones too.
                        if (!sSuspendingListDueCameraShooting.contains(task) && status != DLTask.Status.Stop) {
                            if (!MVCameraClient.getInstance().isVideoShooting()) {
                                Log.e("Feng", "stopDueCameraShooting 2 break");
                                break;
                            }
                            temp++;
                            Log.e("Feng", String.format("stopDueCameraShooting total =- %s, current delete =-> %s status =-> %s"
                                    , N, temp, status));
                            DLEngine.getInstance().stop(task.info.url);
                            sSuspendingListDueCameraShooting.add(task);
                        }
                    }
                }
            }
        });
    }
    /**
     * The method lock only covers scheduling; the work runs later on a background thread under the
     * class lock and does nothing while the camera is still shooting.
     */
    public static synchronized void startDueCameraStopShooting() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                synchronized (DLProxy.class) {
                    if (!MVCameraClient.getInstance().isVideoShooting()) {
                        int temp = 0;
                        int N = Util.getSize(sSuspendingListDueCameraShooting);
                        for (DLTask task:sSuspendingListDueCameraShooting) {
                            // If shooting starts again midway the loop breaks, yet the whole list
                            // is still cleared below, so tasks not reached stay stopped and are
                            // forgotten.
                            if (MVCameraClient.getInstance().isVideoShooting()) {
                                break;
                            }
                            // resume may also fail a task with a space error, which deletes it
                            // from the engine.
                            DLEngine.getInstance().resume(task);
                            temp++;
                            Log.e("Feng", String.format("startDueCameraStopShooting total =- %s, current delete =-> %s status =-> %s"
                                    , N, temp, task.getCurStatus()));
                        }
                        sSuspendingListDueCameraShooting.clear();
                    }
                }
            }
        });
    }
    /**
     * Locks both the instance and the class; the class lock is the one shared with the background
     * jobs.
     */
    public synchronized void clearSuspendingList() {
        synchronized (DLProxy.class) {
            sSuspendingListDueCameraShooting.clear();
        }
    }

    /**
     * Of the camera state callbacks only didDisconnect acts on downloads; this one and the others
     * below are empty.
     */
    @Override
    public void didConnectSuccess(MVCameraDevice device) {

    }

    @Override
    public void didConnectFail(String errMessage) {

    }

    @Override
    public void didSetWifi(boolean success, String errMessage) {

    }

    @Override
    public void didRestartWifi(boolean success, String errMessage) {

    }

    @Override
    public void didDisconnect(int reason) {
        // Clearing first means a later-run startDueCameraStopShooting finds nothing to resume;
        // then every task is stopped.
        clearSuspendingList();
        stopAll();
    }

    @Override
    public void didVoltagePercentChanged(int voltagePercent, boolean isCharging) {

    }

    @Override
    public void didCameraModeChange(int deviceMode, int errorCode, int preferError) {

    }

    @Override
    public void didSwitchCameraModeFail(String errorMsg) {

    }

    @Override
    public void didBeginShooting(int error) {

    }

    @Override
    public void didBeginShootingError(int error) {

    }

    @Override
    public void didShootingTimerTick(int duration, int duationForGPS) {

    }

    @Override
    public void didCountDownTimerTick(int timeLeft) {

    }

    @Override
    public void didEndShooting(String fileName, int duration, String url) {

    }

    @Override
    public void didEndShootingError(int error) {

    }

    @Override
    public void didSDCardSlowlyWrite() {

    }

    @Override
    public void didWaitSaveVideoDone() {

    }

    @Override
    public void didClippingBegin() {

    }

    @Override
    public void didClippingTimerTick(int leftCount) {

    }

    @Override
    public void didClippingEnd(int mediaCount) {

    }

    @Override
    public void didReceiveAllSettingItems(int reason) {

    }

    @Override
    public void didSettingItemChanged(int optionUID, int paramUID, String errorMessage) {

    }

    @Override
    public void didWorkStateChange(int state) {

    }

    @Override
    public void didUpdateStateChange(int state) {

    }

    @Override
    public void didStorageMountedStateChanged(int mountPoint) {

    }

    @Override
    public void didStorageStateChanged(int state, int timeLeftInSeconds) {

    }

    @Override
    public void didStorageTotalFreeChanged(int total, int free) {

    }

    @Override
    public void didReceiveCameraNotification(String noticeContent) {

    }
}
