// Stands for Android's download provider, the system service behind DownloadManager, which
// Robolectric does not have (its DownloadManager only records the requests). Each enqueued request
// gets a row (ids from 1, as the provider's table gives them) and is fetched over HTTP on its own
// thread into the request's destination file; then, on the main looper, the row's status becomes
// SUCCESSFUL (or FAILED) and ACTION_DOWNLOAD_COMPLETE is broadcast with its id. query() reads the
// rows. LegacyRequest: for an app targeting an SDK before Q (legacy external storage) the framework
// makes any public folder itself, under the external storage root as on a device; Robolectric's
// Request applies the Q rule (standard folders only) to every app and puts public folders apart
// from that root. Both are registered in src/test/resources/robolectric.properties.
package standin.system;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

@Implements(DownloadManager.class)
public class ShadowDownloads {
    private static final AtomicLong LAST_ID = new AtomicLong();
    private static final Map<Long, Row> ROWS = new ConcurrentHashMap<>();

    private static final class Row {
        final Uri uri;
        final File file;
        volatile int status = DownloadManager.STATUS_RUNNING;
        volatile long size = -1;

        Row(Uri uri, File file) {
            this.uri = uri;
            this.file = file;
        }
    }

    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        ShadowDownloadManager.ShadowRequest shadow = Shadow.extract(request);
        final long id = LAST_ID.incrementAndGet();
        final Row row = new Row(shadow.getUri(), new File(shadow.getDestination().getPath()));
        ROWS.put(id, row);
        final Context context = RuntimeEnvironment.getApplication();
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final long size = fetch(row.uri, row.file);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        row.size = size;
                        row.status = size >= 0 ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED;
                        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                        done.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
                        context.sendBroadcast(done);
                    }
                });
            }
        }, "download-" + id).start();
        return id;
    }

    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        ShadowDownloadManager.ShadowQuery shadow = Shadow.extract(query);
        MatrixCursor cursor = new MatrixCursor(new String[]{DownloadManager.COLUMN_ID, DownloadManager.COLUMN_URI,
                DownloadManager.COLUMN_LOCAL_URI, DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
                DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR});
        for (long id : shadow.getIds()) {
            Row row = ROWS.get(id);
            if (row != null) {
                cursor.addRow(new Object[]{id, row.uri.toString(), Uri.fromFile(row.file).toString(), row.status,
                        row.size, Math.max(row.size, 0)});
            }
        }
        return cursor;
    }

    @Implementation
    protected int remove(long... ids) {
        int removed = 0;
        for (long id : ids) {
            Row row = ROWS.remove(id);
            if (row != null) {
                row.file.delete();
                removed++;
            }
        }
        return removed;
    }

    /** Copies the resource into the file; its length, or -1 (and no file) when it can't be had. */
    private static long fetch(Uri uri, File file) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(uri.toString()).openConnection();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return -1;
            }
            file.getParentFile().mkdirs();
            long size = 0;
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[64 * 1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    size += n;
                }
            }
            return size;
        } catch (IOException e) {
            file.delete();
            return -1;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Implements(DownloadManager.Request.class)
    public static class LegacyRequest extends ShadowDownloadManager.ShadowRequest {
        @RealObject
        private DownloadManager.Request request;

        @Implementation
        @Override
        protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath)
                throws Exception {
            if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.Q) {
                return super.setDestinationInExternalPublicDir(dirType, subPath);
            }
            File dir = new File(Environment.getExternalStorageDirectory(), dirType);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IllegalStateException("Unable to create directory: " + dir.getAbsolutePath());
            }
            setDestinationFromBase(dir, subPath);
            return request;
        }
    }
}
