/*
 * Runs downloads as DLTask jobs on a thread pool built from DLConfig, and keeps every started task
 * in one list that url lookup, stop, delete and the space check read. start points a DLInfo at a
 * .tmp file, checks free space and queues a task; resume requeues a task that is not already
 * queued, running or finished. As each task's DLListener it relays events to the DLInfo's
 * DLProxyListener, renames the .tmp file on completion and deletes a task on a space error.
 * initialize must run before getInstance.
 */
package foundation.downloader.fresh;

import bootstrap.appContainer.AppConst;
import bootstrap.appContainer.AppStorageManager;

import foundation.activeandroid.util.Log;
import foundation.helper.FilesUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import uikit.component.Util;

/**
 * Description: 下载引擎，单例
 */
public final class DLEngine implements DLListener{
    private static DLEngine sInstance;
    private DLConfig mConfig;
    /** 所有下载任务列表 */
    private List<DLTask> mAllTaskList;
    /** 任务线程池 */
    private ThreadPoolExecutor mTaskExecutor;

    private DLEngine(DLConfig config) {
        mConfig = config == null ? new DLConfig() : config;
        mAllTaskList = new ArrayList<>();
        LinkedBlockingQueue<Runnable> mTaskQueue = new LinkedBlockingQueue<>();
        // With an unbounded queue the executor adds no threads beyond coreSize, so coreSize, not
        // maxAtSameTime, caps concurrent downloads and further tasks wait in the queue.
        mTaskExecutor = new ThreadPoolExecutor(mConfig.coreSize, mConfig.maxAtSameTime, 60,
                TimeUnit.SECONDS, mTaskQueue);
    }

    /**
     * Double-checked creation: only the first call's config is used, and later calls return the
     * existing engine unchanged.
     */
    static DLEngine initialize(DLConfig config) {
        if (sInstance == null) {
            synchronized (DLEngine.class) {
                if (sInstance == null) {
                    sInstance = new DLEngine(config);
                }
            }
        }
        return sInstance;
    }

    public static DLEngine getInstance() {
        if (sInstance == null) {
            throw new RuntimeException("pls initialize DLEngine first !!");
        }
        return sInstance;
    }

    /**
     * 启动一条下载任务
     */
    public void start(DLInfo info) {
        // An empty url is reported straight to info.listener, which must be non-null; no task is
        // made or listed.
        if (Util.isEmpty(info.url)) {
            info.curStatus = DLTask.Status.Error;
            info.listener.onError(info.url, DLTask.Error.UrlEmptyError);
        } else {
            DLTask task = new DLTask(info, mConfig, this);
            info.tmpDestPath = decorFilePath(info.destPath);
            // A null result from makeSure is treated as lack of space.
            File file = FilesUtils.makeSure(info.tmpDestPath);
            if (file == null) {
                onError(task, DLTask.Error.SpaceNotEnoughError);
            } else {
                // The size of an existing .tmp file replaces whatever curLength the caller set, so
                // the space need counts only what is missing: 4 MB on disk of a 10 MB file gives a
                // need of 6 MB.
                info.curLength = file.length();
                // The task is listed before the space check; on failure onError deletes it and
                // onDelete takes it off the list again.
                mAllTaskList.add(task);
                if (isSpaceEnough(info)) {
                    onPending(task);
                    mTaskExecutor.execute(task);
                } else {
                    onError(task, DLTask.Error.SpaceNotEnoughError);
                }
            }
        }
    }

    /**
     * Only Downloading counts, so queued or connecting tasks leave the engine not busy.
     */
    public boolean isBusy() {
        if (Util.isNotEmpty(mAllTaskList)) {
            for (DLTask task : mAllTaskList) {
                if (task.info.curStatus == DLTask.Status.Downloading) {
                    return true;
                }
            }
        }
        return false;
    }

    public void resume(DLTask task) {
        // 如果已经下载过了且下载完成，或是正在下载中的就过滤掉
        DLTask.Status s = task.info.curStatus;
        // Only Idle, Stop, Error or another status not named here gets requeued.
        if (s == DLTask.Status.Pending || s == DLTask.Status.Connecting || s == DLTask.Status.Downloading
                || s == DLTask.Status.PreComplete || s == DLTask.Status.Complete) {
            return;
        }
        DLInfo info = task.info;
        // Setting Pending first makes getAvailableSpace count this task's remaining bytes, which
        // is why the check below passes null instead of the info.
        info.curStatus = DLTask.Status.Pending;
        if (isSpaceEnough(null)) {
            onPending(task);
            mTaskExecutor.execute(task);
        } else {
            onError(task, DLTask.Error.SpaceNotEnoughError);
        }
    }

    /**
     * Reserve is usable storage minus the remaining bytes of active tasks; with an info its own
     * need is subtracted too. E.g. reserve 4000, need 3000, minimum 500: 1000 > 500, so enough.
     */
    private boolean isSpaceEnough(DLInfo info) {
        long reserveSpace = getAvailableSpace();
        boolean isEnough = reserveSpace > AppConst.sMinLeftSpaceForDownload;
        if (info != null) {
            long need = info.length - info.curLength;
            isEnough = reserveSpace - need > AppConst.sMinLeftSpaceForDownload;
            Log.e("Feng", String.format("reserveSpace =-> %s, need =-> %s", reserveSpace, need));
        }

        return isEnough;
    }

    /** 为下载文件装饰一个tmp尾缀 */
    public String decorFilePath(final String destPath) {
        // E.g. a.mp4 becomes a.mp4.tmp; onComplete renames it back.
        return destPath + ".tmp";
    }

    /**
     * 停止下载，UI需要可以手动停止下载
     */
    public void stop(String url) {
        DLTask task = getTask(url);
        stop(task);
    }

    /**
     * Idle, PreComplete, Complete and Error tasks are left alone with no event; an already stopped
     * task just repeats onStop.
     */
    public void stop(DLTask task) {
        if (task != null) {
            DLTask.Status s = task.getCurStatus();
            if (s == DLTask.Status.Stop) {
                onStop(task);
            } else if (s == DLTask.Status.Pending) {
                task.stop();
                // Takes the queued task out of the executor so no thread runs it later.
                mTaskExecutor.remove(task);
                onStop(task);
            } else if (s == DLTask.Status.Connecting || s == DLTask.Status.Downloading) {
                task.stop();
                onStop(task);
            }
        }
    }

    /**
     * Linear search returning the first task whose url equals the argument, or null; a null
     * argument matches nothing.
     */
    public DLTask getTask(String url) {
        DLTask task = null;
        for (DLTask dltask:mAllTaskList) {
            if (dltask.info.url.equals(url)) {
                task = dltask;
                break;
            }
        }
        return task;
    }

    /**
     * UI任务可以手动删除下载
     */
    public void delete(String url) {
        DLTask task = getTask(url);
        delete(task);
    }

    /**
     * Deletes in any status; a queued task is also pulled from the executor, and onDelete then
     * drops it from the list and notifies.
     */
    public void delete(DLTask task) {
        if (task != null) {
            DLTask.Status s = task.getCurStatus();
            if (s == DLTask.Status.Pending) {
                task.delete();
                mTaskExecutor.remove(task);
            } else {
                task.delete();
            }
            onDelete(task);
        }
    }

    public List<DLTask> getTaskList() {
        // Returns the live list, not a copy, so later adds and removals show through to the
        // caller.
        return mAllTaskList;
    }

    /** 状态为等待、连接中、下载中、此时池子里的任务都需要占用空间 */
    private long getAvailableSpace() {
        long realLeftSpace = AppStorageManager.getExternalStorageUsableSpace();
        long toBeNeedSpace = 0;
        for (DLTask task:mAllTaskList) {
            DLTask.Status s = task.getCurStatus();
            if (s == DLTask.Status.Pending || s == DLTask.Status.Connecting
                    || s == DLTask.Status.Downloading || s == DLTask.Status.PreComplete) {
                toBeNeedSpace += task.info.length - task.info.curLength;
            }
        }
        realLeftSpace -= toBeNeedSpace;
        Log.e("Feng", String.format("realLeftSpace =- > %s, toBeNeedSpace =-> %s", realLeftSpace, toBeNeedSpace));
        return realLeftSpace;
    }

    @Override
    public void onPending(DLTask task) {
        DLInfo info = task.info;
        info.listener.onPending(info.url);
    }

    @Override
    public boolean onStart(DLTask task) {
        DLInfo info = task.info;
        boolean isSuccessful;
        if (isSpaceEnough(null)) {
            info.listener.onStart(info.url, info.length);
            isSuccessful = true;
        } else {
            onError(task, DLTask.Error.SpaceNotEnoughError);
            isSuccessful = false;
        }
        return isSuccessful;
    }

    @Override
    public void onProgress(DLTask task) {
        DLInfo info = task.info;
        info.listener.onProgress(info.url, info.length, info.curLength);
    }

    @Override
    public void onStop(DLTask task) {
        DLInfo info = task.info;
        info.listener.onStop(info.url);
    }

    @Override
    public void onPreComplete(DLTask task) {
        DLInfo info = task.info;
        // Progress is reported one byte short, matching DLListener's note that the last byte is
        // held back until real completion.
        info.listener.onProgress(info.url, info.length, info.curLength - 1);
        info.listener.onPreComplete(info.url, info.tmpDestPath);
    }

    @Override
    public void onComplete(DLTask task) {
        DLInfo info = task.info;
        File tmpFile = new File(info.tmpDestPath);
        // The .tmp file is moved to destPath before the listener hears onComplete with that path.
        tmpFile.renameTo(new File(info.destPath));
        info.listener.onComplete(info.url, info.destPath);
    }

    @Override
    public void onError(DLTask task, DLTask.Error err) {
        DLInfo info = task.info;
        // Status becomes Error first; a space error also deletes the task, so the listener gets
        // onDelete before onError.
        info.curStatus = DLTask.Status.Error;
        if (err != null) {
            if (err == DLTask.Error.SpaceNotEnoughError) {
                delete(task);
            }
        }
        info.listener.onError(info.url, err);
    }

    @Override
    public void onDelete(DLTask task) {
        // The only place a task leaves mAllTaskList.
        mAllTaskList.remove(task);
        DLInfo info = task.info;
        info.listener.onDelete(info.url);
    }
}
