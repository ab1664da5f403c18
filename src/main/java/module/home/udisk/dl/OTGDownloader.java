/*
 * Runs OTG copy tasks on one worker thread so files are copied one after another. It keeps a map
 * from each media to its latest task so a copy can be cancelled later. Cancelling only sets the
 * task's flag, and the task stops and removes its temp file itself.
 */
package module.home.udisk.dl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import module.home.udisk.OTGMedia;

public class OTGDownloader {

    private static OTGDownloader INSTANCE;
    private Map<OTGMedia, OTGDLTask> mAllTaskMap = new HashMap<>();
    private ThreadPoolExecutor mTaskExecutor;

    public static OTGDownloader getInstance() {
        if (INSTANCE == null) {
            synchronized (OTGDownloader.class) {
                if (INSTANCE == null) {
                    INSTANCE = new OTGDownloader();
                }
            }
        }
        return INSTANCE;
    }

    private OTGDownloader() {
        //单线程依次执行拷贝任务
        LinkedBlockingQueue<Runnable> mTaskQueue = new LinkedBlockingQueue<>();
        // One core thread, one maximum thread and an unbounded queue: tasks run in submission
        // order and are never rejected for lack of capacity.
        mTaskExecutor = new ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS, mTaskQueue);
    }

    public void start(List<OTGMedia> list) {
        for (OTGMedia otgMedia : list) {
            start(otgMedia);
        }
    }

    public void start(OTGMedia otgMedia) {
        OTGDLTask task = new OTGDLTask(otgMedia);
        mTaskExecutor.execute(task);
        // A repeated start for an equal media replaces the map entry, so later delete calls reach
        // only the newest task.
        mAllTaskMap.put(otgMedia, task);
    }

    public void delete(OTGMedia otgMedia) {
        OTGDLTask task = mAllTaskMap.get(otgMedia);
        if (task != null) {
            mAllTaskMap.remove(otgMedia);
            task.delete();
        }
    }

    /**
     * Only Downloading or Error tasks are flagged. Every entry leaves the map either way, so other
     * tasks keep running and can no longer be cancelled through this class.
     */
    public void clear() {
        for (Map.Entry<OTGMedia, OTGDLTask> entry : mAllTaskMap.entrySet()) {
            OTGMedia.Status status = entry.getKey().curStatus;
            if (status == OTGMedia.Status.Downloading || status == OTGMedia.Status.Error) {
                entry.getValue().delete();
            }
        }
        mAllTaskMap.clear();
    }

}
