/*
 * Watches directories for deletions and reports them to one listener. obtain binds the listener.
 * observeDelete maps a file to its parent directory, or a directory to itself and each nested
 * subdirectory, and keeps one DeleteObserver per directory path in mObserverMap. Each observer
 * reports a deleted entry as a full path and the deletion of the watched directory itself as the
 * directory path. stop halts all observers but keeps them in the map, so a later observeDelete
 * reuses and restarts the same objects.
 */
package uikit.component;

import android.os.FileObserver;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
public class FileObserverHelper {
    /**
     * Keyed by the absolute path of the watched directory.
     */
    private Map<String, DeleteObserver> mObserverMap = new HashMap<>();
    private OnDeleteFileListener mDeleteListener;

    private FileObserverHelper() {
    }

    public static FileObserverHelper obtain(OnDeleteFileListener listener) {
        FileObserverHelper helper = new FileObserverHelper();
        helper.mDeleteListener = listener;
        return helper;
    }

    public FileObserverHelper observeDelete(String filePath) {
        // An empty path returns this unchanged, so a call chain keeps going.
        return Util.isEmpty(filePath) ? this : observeDelete(new File(filePath));
    }

    public FileObserverHelper observeDelete(File file) {
        // Paths that do not exist are skipped, since there is nothing to watch yet.
        if(file == null || !file.exists()) {
            return this;
        }

        // Stays null for something that is neither a file nor a directory, and then nothing is
        // watched.
        String path = null;
        if(file.isFile()) {
            // For /sdcard/a/b.jpg the watch is on /sdcard/a, so deletions of sibling files there
            // are reported too.
            path = file.getParentFile().getAbsolutePath();
        }else if(file.isDirectory()) {
            path = file.getAbsolutePath();
        }

        if(Util.isNotEmpty(path)) {
            DeleteObserver observer = mObserverMap.get(path);
            // A path whose observer is already observing is skipped; stop() clears the flag, so
            // the same path can be watched again.
            if(observer == null || !observer.isObservingDelete()) {
                if(file.isFile()) {
                    addObserverDeleteListener(observer, path);
                }else if(file.isDirectory()) {
                    addObserverDeleteListener(observer, path);
                    File[] files = file.listFiles();
                    if(Util.isNotEmpty(files)) {
                        for (File f : files) {
                            // Only subdirectories are followed; files inside are already covered
                            // by their directory's observer.
                            if(f != null && f.isDirectory()) {
                                observeDelete(f);
                            }
                        }
                    }
                }
            }
        }
        return this;
    }

    private void  addObserverDeleteListener(DeleteObserver observer, String path) {
        // An observer is created and stored only when the map has none for the path; otherwise the
        // stopped one is restarted.
        if(observer == null) {
            observer = new DeleteObserver(path);
            mObserverMap.put(path, observer);
        }
        // With a null listener the flag stays false, so the same path is set up again on the next
        // observeDelete.
        observer.setDeleteListener(mDeleteListener);
        observer.startWatching();
    }

    public void stop() {
        // Observers are stopped but not removed, which is what lets observeDelete reuse them.
        for (String key : mObserverMap.keySet()) {
            DeleteObserver observer = mObserverMap.get(key);
            if(observer != null) {
                observer.stopWatching();
            }
        }
    }

    public interface OnDeleteFileListener {
        void onDelete(String deletePath);

        void onDeleteDir(String deleteDir);
    }

    private static class DeleteObserver extends FileObserver {
        private OnDeleteFileListener deleteListener;
        /**
         * True only after a non-null listener is set; stopWatching sets it back to false.
         */
        private boolean isObservingDelete;
        private String dirPath;

        public DeleteObserver(String path) {
            super(path);
            this.dirPath = path;
        }

        public void setDeleteListener(OnDeleteFileListener listener) {
            if (listener != null) {
                deleteListener = listener;
                isObservingDelete = true;
            }
        }

        public boolean isObservingDelete() {
            return isObservingDelete;
        }

        @Override
        public void stopWatching() {
            super.stopWatching();
            isObservingDelete = false;
        }

        @Override
        public void onEvent(int event, String path) {
            // FileObserver passes the entry name relative to the watched directory. With dirPath
            // /sdcard/a and path b.jpg this gives /sdcard/a/b.jpg.
            String fullPath = dirPath + File.separator + path;

            Log.e("DevLog", String.format("is main thread =-> %s, event =-> %s, path =-> %s", Util.isMainThread(), event, path));
            // Any other event is only logged.
            switch (event) {
                case FileObserver.DELETE:
                    Log.e("DevLog", String.format("%s was deleted !!", fullPath));
                    if(deleteListener != null) {
                        deleteListener.onDelete(fullPath);
                    }
                    break;

                case FileObserver.DELETE_SELF:
                    Log.e("DevLog", String.format("dir %s was deleted !!", dirPath));
                    if(deleteListener != null) {
                        deleteListener.onDeleteDir(dirPath);
                    }
                    break;
            }
        }
    }
}
