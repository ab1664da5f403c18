/*
 * Downloads one byte range of a task's file: it opens a connection asking for everything from
 * dlThreadInfo.start onward and copies the body into the file through a 512 KiB buffered
 * random-access writer. Each chunk advances start and is reported to the listener before it is
 * written, and each buffer flush is forwarded as onFlush so the owner can save the new offset. On
 * exit the thread reports onError or onFinish, or nothing at all when cancelled by stop() or an
 * interrupted read.
 */
package foundation.downloader.bizs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.annotation.NonNull;

import com.zenrinex.madv.common.BufferedRandomAccessFile;
import com.zenrinex.madv.connection.AMBARequest;

import foundation.activeandroid.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

class DLSThread implements Runnable, BufferedRandomAccessFile.Callback {
    private static final String TAG = DLManager.class.getSimpleName();

    public DLTaskInfo dlInfo;
    public DLThreadInfo dlThreadInfo;
    /**
     * Volatile because stop() is called from another thread while run() polls it between reads.
     */
    private volatile boolean stop;
    private Context context;
    private IDLThreadListener listener;

    public DLSThread(@NonNull Context context, @NonNull DLTaskInfo dlInfo,
                     @NonNull DLThreadInfo dlThreadInfo, @NonNull IDLThreadListener listener) {
        this.context = context;
        this.dlInfo = dlInfo;
        this.dlThreadInfo = dlThreadInfo;
        this.listener = listener;
    }

    public void stop() {
        this.stop = true;
    }

    @Override
    public void run() {
        BufferedInputStream bis = null;
        BufferedRandomAccessFile braf = null;
        boolean cancel = false;
        boolean error = false;
        String errorMsg = null;
        HttpURLConnection conn = null;
        // A thread stopped before it began makes no request and sends no callback.
        if (!this.stop) {
            try {
                // Same Wi-Fi binding for camera URLs as the task's probe request.
                if (dlInfo.baseUrl.startsWith("http://" + AMBARequest.CAMERA_HOST + ":50422/")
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
                        URL url = new URL(dlInfo.realUrl);
                        conn = (HttpURLConnection) activeNics.openConnection(url);
                    } else {
                        URL url = new URL(dlInfo.realUrl);
                        conn = (HttpURLConnection) url.openConnection();
                    }
                } else {
                    URL url = new URL(dlInfo.realUrl);
                    conn = (HttpURLConnection) url.openConnection();
                }
                conn.setInstanceFollowRedirects(false);
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                addRequestHeaders(conn);
                // Opening the input stream sends the request; an error status of 400 or above
                // surfaces here as an IOException and is reported as an error.
                bis = new BufferedInputStream(conn.getInputStream(), 64 * 1024);
                // Mode rwd makes each write of file content synchronous with the storage device;
                // the seek matches the Range offset, so bytes land where the server's data begins.
                braf = new BufferedRandomAccessFile(new RandomAccessFile(dlInfo.file, "rwd"), 512 * 1024, this);
                braf.seek(dlThreadInfo.start);
                byte data[] = new byte[64 * 1024];
                int count;
                // If stop is seen after a read, that chunk is dropped before start moves, so the
                // saved offset still points at the first unwritten byte.
                while ((count = bis.read(data)) != -1) {
                    if (stop) {
                        break;
                    }
                    dlThreadInfo.start += count;
                    listener.onProgress(dlThreadInfo, count);
                    braf.write(data, 0, count);
                }
                if (stop) {
                    cancel = true;
                }
            } catch (SocketTimeoutException e) {
                Log.d(TAG, "SocketTimeoutException " + e.getMessage());
                errorMsg = e.getMessage();
                error = true;
            } catch (InterruptedIOException e) {
                Log.d(TAG, "InterruptedIOException " + e.getMessage());
                cancel = true;
            } catch (IOException e) {
                Log.d(TAG, "IOException " + e.getMessage());
                errorMsg = e.getMessage();
                error = true;
            } catch (Exception e) {
                Log.d(TAG, "Exception " + e.getClass().getSimpleName());
                errorMsg = e.getClass().getSimpleName();
                error = true;
            } finally {
                Log.e("Feng", "finally !!!");
                try {
                    if (bis != null) bis.close();
                    if (braf != null) braf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (conn != null) {
                    conn.disconnect();
                }
                // A cancelled thread reports nothing, so its thread record is not deleted and the
                // task can resume from it later.
                if (!cancel) {
                    if (error) {
                        listener.onError(dlThreadInfo, 139, errorMsg);
                    } else {
                        listener.onFinish(dlThreadInfo);
                    }
                }
            }
        }
    }

    private void addRequestHeaders(HttpURLConnection conn) {
        // Open-ended range from the saved offset, e.g. start 1048576 sends bytes=1048576-, so a
        // resumed thread fetches only the remainder.
        conn.setRequestProperty("Range", "bytes=" + dlThreadInfo.start + "-");
    }

    @Override
    public void onFlush() {
        listener.onFlush(dlThreadInfo);
    }

}
