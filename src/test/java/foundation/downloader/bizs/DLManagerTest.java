/*
 * Tests the DLManager downloader against local HTTP servers. The first test starts a download from
 * a PausingServer, stops it after the first progress report, releases the server and starts again.
 * It then expects the file to complete, the last request to carry an open-ended Range from a
 * non-zero offset, and the task record to leave DLDBManager. The second test serves a 302 with a
 * relative Location and expects the body from the redirected path. Listener callbacks go onto a
 * blocking queue, so the test thread can wait for them with timeouts.
 */
package foundation.downloader.bizs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import foundation.downloader.interfaces.IDListener;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.PausingServer;

@RunWith(RobolectricTestRunner.class)
public class DLManagerTest {

    /** A download stopped part-way resumes with a Range request and ends with the whole file. */
    @Test
    public void stoppedDownloadResumes() throws Exception {
        // try-with-resources closes the server even when an assertion fails.
        try (PausingServer server = new PausingServer("clip.mp4")) {
            String url = server.url;
            File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dl");
            final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
            IDListener listener = new IDListener() {
                public void onStart(String name, String u, long total) { }
                public void onGetContentLength(long total) { }
                public void onProgress(long len) { events.add("progress"); }
                public void onStop(long len) { }
                public void onError(int code, String message) { events.add("error " + code); }
                public void onFinish(File file) { events.add("finish"); }
            };
            DLManager manager = DLManager.getInstance(RuntimeEnvironment.getApplication());

            manager.dlStart(url, dir.getPath(), null, listener);
            // Waits up to 20 seconds for the first progress report, so some bytes have arrived
            // before the stop.
            assertEquals("progress", events.poll(20, TimeUnit.SECONDS));
            manager.dlStop(url);
            server.release();
            // One more progress event is expected after the release and before the restart.
            assertEquals("progress", events.poll(20, TimeUnit.SECONDS));

            // A second start of the same url is expected to resume from the stored progress.
            manager.dlStart(url, dir.getPath(), null, listener);
            String event;
            // Skips any number of progress events. The first other event must be finish; an error
            // would show here as "error <code>", and a 20 second silence as null.
            do {
                event = events.poll(20, TimeUnit.SECONDS);
            } while ("progress".equals(event));
            assertEquals("finish", event);
            assertArrayEquals(server.content, Files.readAllBytes(new File(dir, "clip.mp4").toPath()));
            String resumed = server.ranges.get(server.ranges.size() - 1);
            // The last request's Range must start at a non-zero offset with no end, such as
            // bytes=4096-. The pattern rejects bytes=0- and leading zeros.
            assertTrue(resumed, resumed.matches("bytes=[1-9]\\d*-"));
            // The task record may be removed after finish is reported, so it is polled up to 50
            // times at 20 ms, about one second, before the null check.
            for (int i = 0; i < 50 && DLDBManager.getInstance().queryTaskInfo(url) != null; i++) {
                Thread.sleep(20);
            }
            assertNull(DLDBManager.getInstance().queryTaskInfo(url));
        }
    }

    /** A redirect to a relative Location is followed from the URL that gave it. */
    @Test
    public void relativeRedirectIsFollowed() throws Exception {
        final byte[] content = "clip".getBytes("UTF-8");
        // Port 0 lets the system choose a free port, read back through getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/old/clip.mp4", exchange -> {
            // Against /old/clip.mp4, the relative ../new/clip.mp4 resolves to /new/clip.mp4, the
            // second context. A length of -1 sends no body.
            exchange.getResponseHeaders().add("Location", "../new/clip.mp4");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.createContext("/new/clip.mp4", exchange -> {
            exchange.sendResponseHeaders(200, content.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(content);
            }
        });
        server.start();
        try {
            File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dl-redirect");
            final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
            DLManager.getInstance(RuntimeEnvironment.getApplication()).dlStart(
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/old/clip.mp4", dir.getPath(), null,
                    new IDListener() {
                        public void onStart(String name, String u, long total) { }
                        public void onGetContentLength(long total) { }
                        public void onProgress(long len) { }
                        public void onStop(long len) { }
                        public void onError(int code, String message) { events.add("error " + code); }
                        public void onFinish(File file) { events.add("finish"); }
                    });
            assertEquals("finish", events.poll(20, TimeUnit.SECONDS));
            assertArrayEquals(content, Files.readAllBytes(new File(dir, "clip.mp4").toPath()));
        } finally {
            // Stops the server with no delay, whether or not the test passed.
            server.stop(0);
        }
    }
}
