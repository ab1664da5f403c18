/*
 * Runs one download task: it probes the URL with a single request, follows up to five redirects by
 * hand, reads length, type and file name from the response headers, creates the target file and
 * then hands the transfer to one DLSThread worker. The worker reports back through the
 * synchronized IDLThreadListener callbacks, which add up progress, save task and thread records
 * through DLDBManager and forward events to the task's listener. Most ending paths remove the task
 * from DLManager by its baseUrl, while a worker error calls errorDLTask instead so the saved
 * records stay usable.
 */
package foundation.downloader.bizs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.zenrinex.madv.connection.AMBARequest;
import com.zenrinex.madv.media.MVMedia;
import com.zenrinex.madv.media.MVMediaManager;

import foundation.activeandroid.util.Log;
import foundation.helper.FilesUtils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.UUID;

import uikit.component.Util;

class DLSTask implements Runnable, IDLThreadListener {
    private static final String TAG = DLManager.class.getSimpleName();

    /**
     * Set by stop() and checked before each request and before the transfer starts; it does not
     * reach a DLSThread that is already running, which has its own flag.
     */
    private boolean stop;
    private Context context;
    private DLTaskInfo info;
    /**
     * Running byte count fed by worker callbacks; it starts from info.currentBytes so a resumed
     * task keeps counting from the bytes already saved instead of from zero.
     */
    private long totalProgress;

    DLSTask(@NonNull Context context, @NonNull DLTaskInfo info) {
        this.context = context;
        this.info = info;
        totalProgress = info.currentBytes;
        // Resumed tasks already have a database row, so only new tasks are inserted here.
        if (!info.isResume) {
            DLDBManager.getInstance().insertTaskInfo(info);
        }
    }

    public void stop() {
        stop = true;
    }

    /**
     * Called by the worker for every chunk it reads; synchronized so the total and
     * info.currentBytes change in step with the flush and finish callbacks. For example, 300 bytes
     * saved before a resume plus a 65536-byte chunk gives 65836.
     */
    @Override
    public synchronized void onProgress(DLThreadInfo threadInfo, long delta) {
        if (threadInfo != null) {
            totalProgress += delta;
            info.currentBytes = totalProgress;
        }
    }

    /**
     * Called on each buffer flush of the worker's file writer, so database records and listener
     * progress advance per flush rather than per chunk.
     */
    @Override
    public synchronized void onFlush(DLThreadInfo threadInfo) {
        if (threadInfo != null) {
            DLDBManager.getInstance().updateTaskInfo(info);
            DLDBManager.getInstance().updateThreadInfo(threadInfo);
            if (info.hasListener) {
                info.listener.onProgress(info.currentBytes);
            }
        }
    }

    /**
     * Deletes the finished thread's record; only when no thread records remain is the task
     * complete, so it reports totalBytes as final progress, then onFinish, then drops the task
     * from DLManager.
     */
    @Override
    public synchronized void onFinish(DLThreadInfo threadInfo) {
        if (threadInfo != null) {
            info.removeDLThread(threadInfo);
            DLDBManager.getInstance().deleteThreadInfo(threadInfo.id);
            if (info.dlThreadInfoList.isEmpty()) {
                Log.d(TAG, "DownloadFinish " + totalProgress);
                if (info.hasListener) {
                    info.listener.onProgress(info.totalBytes);
                    info.listener.onFinish(info.file);
                }
                DLManager.getInstance().removeDLTask(info.baseUrl, true);
            }
        }
    }

    /**
     * Saves the current offsets so the task can be resumed later, and marks the task failed in
     * DLManager rather than removing it.
     */
    @Override
    public synchronized void onError(DLThreadInfo threadInfo, int errCode, String errorMsg) {
        if (threadInfo != null) {
            DLDBManager.getInstance().updateTaskInfo(info);
            DLDBManager.getInstance().updateThreadInfo(threadInfo);
            DLManager.getInstance().errorDLTask(info.baseUrl);
            Log.d(TAG, "DownloadError " + errorMsg);
            if (info.hasListener) {
                info.listener.onError(errCode, errorMsg);
            }
        }
    }

    @Override
    public void run() {
        // The redirect count lives on info and is never reset here, so at most five redirects are
        // followed over the task's life; each pass makes one request, and every outcome except a
        // redirect leaves the loop.
        while (info.redirect < 5) {
            if (stop) {
                return;
            }
            HttpURLConnection conn = null;
            try {
                // Requests to the camera host on port 50422 are bound to the first Wi-Fi network
                // found, using Network.openConnection, which needs Android 5.1 or later; without
                // Wi-Fi, or on older versions, the default route is used.
                if (info.baseUrl.startsWith("http://" + AMBARequest.CAMERA_HOST + ":50422/")
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    // Camera address: route the request over the Wi-Fi network
                    Network activeNics = null;
                    ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    Network[] networks = conMan.getAllNetworks();
                    for (Network nw : networks) {
                        NetworkInfo networkInfo = conMan.getNetworkInfo(nw);
                        if (networkInfo != null && ConnectivityManager.TYPE_WIFI == networkInfo.getType()) {
                            activeNics = nw;
                            break;
                        }
                    }
                    if (activeNics != null) {
                        URL url = new URL(info.realUrl);
                        conn = (HttpURLConnection) activeNics.openConnection(url);
                    } else {
                        URL url = new URL(info.realUrl);
                        conn = (HttpURLConnection) url.openConnection();
                    }
                } else {
                    URL url = new URL(info.realUrl);
                    conn = (HttpURLConnection) url.openConnection();
                }
                // Redirects are followed manually so realUrl and the redirect counter track each
                // hop.
                conn.setInstanceFollowRedirects(false);
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                addRequestHeaders(conn);
                int responseCode = conn.getResponseCode();
                Log.d(TAG, "ResponseCode " + responseCode);
                switch (responseCode) {
                    case HttpURLConnection.HTTP_OK:
                    case HttpURLConnection.HTTP_PARTIAL: {
                        // If stopped after the response arrived, the break below leaves the switch
                        // without creating the file.
                        if (!stop) {
                            dlInit(conn, responseCode);
                            break;
                        }
                    }
                    break;
                    case HttpURLConnection.HTTP_MOVED_PERM:
                    case HttpURLConnection.HTTP_MOVED_TEMP:
                    case HttpURLConnection.HTTP_SEE_OTHER:
                    case HttpURLConnection.HTTP_NOT_MODIFIED:
                    case 307: {
                        String location = conn.getHeaderField("location");
                        if (!TextUtils.isEmpty(location)) {
                            info.realUrl = new URL(new URL(info.realUrl), location).toString();
                            info.redirect++;
                            // continue skips the break after the switch, but the finally block
                            // still disconnects this connection before the next request.
                            continue;
                        } else {
                            if (info.hasListener) {
                                info.listener.onError(137,
                                        "Can not obtain real url from location in header");
                            }
                            DLManager.getInstance().removeDLTask(info.baseUrl, true);
                        }
                    }
                    break;
                    default:
                        if (info.hasListener) {
                            info.listener.onError(responseCode, conn.getResponseMessage());
                        }
                        DLManager.getInstance().removeDLTask(info.baseUrl, true);
                }
                break;
            } catch (Exception e) {
                if (info.hasListener) {
                    info.listener.onError(138, e.toString());
                }
                DLManager.getInstance().removeDLTask(info.baseUrl, true);
                break;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
        // Reached both after a normal break and after the fifth redirect; only the counter tells
        // the two apart.
        if (info.redirect >= 5) {
            if (info.hasListener) {
                info.listener.onError(137, "Too many redirects");
            }
            DLManager.getInstance().removeDLTask(info.baseUrl, true);
        }
    }

    /**
     * Called once the probe returns 200 or 206; the probe is used only for its headers, because
     * the body is fetched again by a DLSThread with its own Range request.
     */
    private void dlInit(HttpURLConnection conn, int responseCode) throws Exception {
        readResponseHeaders(conn);
        DLDBManager.getInstance().updateTaskInfo(info);
        // The file name may come from server headers, so it is rejected unless it resolves
        // strictly inside dirPath.
        if (!isInsideDir(info.dirPath, info.fileName)
                || !DLUtil.createFile(info.dirPath, info.fileName)) {
            if (info.hasListener) {
                info.listener.onError(1, "Can not create file");
            }
            DLManager.getInstance().removeDLTask(info.baseUrl, true);
        } else {
            info.file = new File(info.dirPath, info.fileName);
            if (info.hasListener) {
                // Stores the server-reported size on the camera media entry whose HTTP path equals
                // baseUrl, stopping at the first match.
                List<MVMedia> medias = MVMediaManager.sharedInstance().getCameraMedias(false);
                if (Util.isNotEmpty(medias)) {
                    for (MVMedia info : medias) {
                        if (info == null) {
                            continue;
                        }

                        if (Util.isAllNotEmptyAndEquals(this.info.baseUrl, MVMedia.getHttpPathFromRemotePath(info.getRemotePath()))) {
                            info.setSize(this.info.totalBytes);
                            info.save();
                            break;
                        }
                    }
                }
                // The space check and onStart run only when a listener is attached; zero or less
                // free space aborts with code 334.
                long availableBytes = MVMediaManager.sharedInstance().getAvailableSpace();
                Log.e("Feng", String.format("leftSpace =-> %s", FilesUtils.formatFileSize(availableBytes)));
                if (availableBytes <= 0) {
                    info.listener.onError(334, "space not enough");
                    DLManager.getInstance().removeDLTask(info.baseUrl, true);
                    return;
                }
                info.listener.onStart(info.fileName, info.realUrl, info.totalBytes);
            }
            // A length of -1 (unknown or chunked) or 0 counts as done at once, leaving the created
            // file as it is.
            if (info.totalBytes <= 0) {
                if (info.hasListener) {
                    info.listener.onFinish(info.file);
                }
                DLManager.getInstance().removeDLTask(info.baseUrl, true);
            } else {
                // A resumed task with saved thread records continues them; with none it starts a
                // fresh thread from byte zero.
                if (info.isResume) {
                    if (Util.isEmpty(info.dlThreadInfoList)) {
                        dispatchDLThread();
                    } else {
                        executeDLThread();
                    }
                } else {
                    dispatchDLThread();
                }
            }
        }
    }

    /**
     * Compares canonical paths, so '..' and symbolic links are resolved first. With dirPath
     * /data/dl, fileName ../x gives /data/x, which lacks the prefix /data/dl/ and fails; fileName
     * . gives /data/dl itself and fails too; a null name fails at once.
     */
    private static boolean isInsideDir(String dirPath, String fileName) throws IOException {
        if (fileName == null) {
            return false;
        }
        String base = new File(dirPath, ".").getCanonicalPath();
        String target = new File(dirPath, fileName).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix) && target.length() > prefix.length();
    }

    private void dispatchDLThread() {
        // A single thread spans the whole file, its last argument being totalBytes - 1, the index
        // of the final byte (999 for a 1000-byte file).
        DLThreadInfo threadInfo = new DLThreadInfo(UUID.randomUUID().toString(),
                info.baseUrl, 0, 0, info.totalBytes - 1);
        info.addDLThread(threadInfo);
        DLDBManager.getInstance().insertThreadInfo(threadInfo);
        executeDLThread();

    }

    private void executeDLThread() {
        // Only the first thread record is run, and only while its future is null, so a record
        // already carrying a future is not submitted again.
        if (info.dlThreadInfoList.size() > 0) {
            DLThreadInfo dlThreadInfo = info.dlThreadInfoList.get(0);
            if (dlThreadInfo.future == null) {
                DLSThread thread = new DLSThread(context, info, dlThreadInfo, this);
                DLManager.getInstance().executeDLSThread(thread);
            }
        }
    }

    private void addRequestHeaders(HttpURLConnection conn) {
        for (DLHeader header : info.requestHeaders) {
            conn.addRequestProperty(header.key, header.value);
        }
    }

    private void readResponseHeaders(HttpURLConnection conn) {
        info.disposition = conn.getHeaderField("Content-Disposition");
        info.location = conn.getHeaderField("Content-Location");
        info.mimeType = DLUtil.normalizeMimeType(conn.getContentType());
        // Content-Length is used only without Transfer-Encoding; a missing header makes parseLong
        // throw NumberFormatException, so both cases leave totalBytes at -1 and skip
        // onGetContentLength.
        String transferEncoding = conn.getHeaderField("Transfer-Encoding");
        if (TextUtils.isEmpty(transferEncoding)) {
            try {
                info.totalBytes = Long.parseLong(conn.getHeaderField("Content-Length"));
                if (info.hasListener) {
                    info.listener.onGetContentLength(info.totalBytes);
                }
            } catch (NumberFormatException e) {
                info.totalBytes = -1;
            }
        } else {
            info.totalBytes = -1;
        }
        // A caller-supplied name wins; otherwise one is derived from the final URL and the
        // disposition and location headers just read.
        if (TextUtils.isEmpty(info.fileName)) {
            info.fileName = DLUtil.obtainFileName(info.realUrl, info.disposition, info.location);
        }
    }

}
