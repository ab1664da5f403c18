package foundation.downloader.bizs;

import android.content.Context;

import foundation.downloader.interfaces.IDListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs downloads on a thread pool, at most MAX_TASK at a time, the rest waiting in order. A
 * download stopped or failed part-way keeps its state, and starting the same URL again resumes it.
 */
public final class DLManager {
    private static final int MAX_TASK = 3;

    private static DLManager sInstance;

    private final Context context;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Map<String, DLTaskInfo> waiting = new LinkedHashMap<>();
    private final Map<String, DLSTask> running = new HashMap<>();
    private final Map<String, DLTaskInfo> runningInfos = new HashMap<>();
    private final Map<String, List<DLSThread>> threads = new HashMap<>();

    private DLManager(Context context) {
        this.context = context.getApplicationContext();
        DLDBManager.getInstance(this.context);
    }

    public static synchronized DLManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DLManager(context);
        }
        return sInstance;
    }

    static synchronized DLManager getInstance() {
        return sInstance;
    }

    /**
     * Downloads url into dirPath (fileName null: the name comes from the reply). A stored
     * unfinished download of the same url whose file is still there resumes.
     */
    public synchronized void dlStart(String url, String dirPath, String fileName, List<DLHeader> headers,
                                     IDListener listener) {
        if (running.containsKey(url) || waiting.containsKey(url)) {
            return;
        }
        DLTaskInfo info = DLDBManager.getInstance().queryTaskInfo(url);
        if (info != null && info.fileName != null && new File(info.dirPath, info.fileName).isFile()) {
            info.isResume = true;
        } else {
            if (info != null) {
                DLDBManager.getInstance().deleteTaskInfo(url);
            }
            info = new DLTaskInfo();
            info.baseUrl = url;
            info.realUrl = url;
            info.dirPath = dirPath;
            info.fileName = fileName;
        }
        if (headers != null) {
            info.requestHeaders = headers;
        }
        info.listener = listener;
        info.hasListener = listener != null;
        if (running.size() < MAX_TASK) {
            run(info);
        } else {
            waiting.put(url, info);
        }
    }

    /**
     * Stops the download of url; its state up to the last flush is kept for a resume.
     */
    public synchronized void dlStop(String url) {
        DLTaskInfo info = waiting.remove(url);
        DLSTask task = running.remove(url);
        if (task != null) {
            task.stop();
            stopThreads(url);
            info = runningInfos.remove(url);
            runNext();
        }
        if (info != null && info.hasListener) {
            info.listener.onStop(info.currentBytes);
        }
    }

    private void run(DLTaskInfo info) {
        DLSTask task = new DLSTask(context, info);
        running.put(info.baseUrl, task);
        runningInfos.put(info.baseUrl, info);
        pool.execute(task);
    }

    private void runNext() {
        while (running.size() < MAX_TASK && !waiting.isEmpty()) {
            String url = waiting.keySet().iterator().next();
            run(waiting.remove(url));
        }
    }

    private void stopThreads(String url) {
        List<DLSThread> list = threads.remove(url);
        if (list != null) {
            for (DLSThread thread : list) {
                thread.stop();
            }
        }
    }

    synchronized void executeDLSThread(DLSThread thread) {
        List<DLSThread> list = threads.get(thread.dlInfo.baseUrl);
        if (list == null) {
            list = new ArrayList<>();
            threads.put(thread.dlInfo.baseUrl, list);
        }
        list.add(thread);
        thread.dlThreadInfo.future = pool.submit(thread);
    }

    /**
     * Ends the task of url, finished or abandoned; deleteRecord also drops its stored state.
     */
    synchronized void removeDLTask(String url, boolean deleteRecord) {
        running.remove(url);
        runningInfos.remove(url);
        stopThreads(url);
        if (deleteRecord) {
            DLDBManager.getInstance().deleteTaskInfo(url);
        }
        runNext();
    }

    /**
     * Ends a failed task of url, keeping its stored state for a resume.
     */
    synchronized void errorDLTask(String url) {
        removeDLTask(url, false);
    }
}
