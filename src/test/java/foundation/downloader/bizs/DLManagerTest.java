package foundation.downloader.bizs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import foundation.downloader.interfaces.IDListener;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DLManagerTest {

    /** A download stopped part-way resumes with a Range request and ends with the whole file. */
    @Test
    public void stoppedDownloadResumes() throws Exception {
        final byte[] content = new byte[3 * 512 * 1024];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) (i * 31);
        }
        final CountDownLatch release = new CountDownLatch(1);
        final List<String> ranges = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/clip.mp4", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            ranges.add(String.valueOf(range));
            exchange.sendResponseHeaders(range == null ? 200 : 206, content.length - from);
            OutputStream out = exchange.getResponseBody();
            try {
                int pause = "bytes=0-".equals(range) ? content.length / 2 : from;
                out.write(content, from, pause - from);
                out.flush();
                release.await(20, TimeUnit.SECONDS);
                out.write(content, pause, content.length - pause);
                exchange.close();
            } catch (IOException | InterruptedException ignored) {
                // the client hung up
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/clip.mp4";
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
            assertEquals("progress", events.poll(20, TimeUnit.SECONDS));
            manager.dlStop(url);
            release.countDown();
            assertEquals("progress", events.poll(20, TimeUnit.SECONDS));

            manager.dlStart(url, dir.getPath(), null, listener);
            String event;
            do {
                event = events.poll(20, TimeUnit.SECONDS);
            } while ("progress".equals(event));
            assertEquals("finish", event);
            assertArrayEquals(content, Files.readAllBytes(new File(dir, "clip.mp4").toPath()));
            String resumed = ranges.get(ranges.size() - 1);
            assertTrue(resumed, resumed.matches("bytes=[1-9]\\d*-"));
            for (int i = 0; i < 50 && DLDBManager.getInstance().queryTaskInfo(url) != null; i++) {
                Thread.sleep(20);
            }
            assertNull(DLDBManager.getInstance().queryTaskInfo(url));
        } finally {
            server.stop(0);
        }
    }
}
