package foundation.downloader.fresh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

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
public class DLProxyTest {

    /** A download stopped part-way keeps its .tmp file, resumes from it with a Range request and is renamed at the end. */
    @Test
    public void stoppedDownloadResumesFromTmpFile() throws Exception {
        final byte[] content = new byte[3 * 512 * 1024];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) (i * 7);
        }
        final CountDownLatch release = new CountDownLatch(1);
        final List<String> ranges = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/track.mp3", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            ranges.add(String.valueOf(range));
            exchange.sendResponseHeaders(range == null ? 200 : 206, content.length - from);
            OutputStream out = exchange.getResponseBody();
            try {
                int pause = range == null ? content.length / 2 : from;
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
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
            File dest = new File(RuntimeEnvironment.getApplication().getFilesDir(), "audios/track.mp3");
            final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
            DLProxyListener listener = new SimpleDLListener() {
                @Override
                public void onProgress(String u, long length, long curLength) {
                    events.add("progress");
                }

                @Override
                public void onComplete(String u, String destPath) {
                    events.add("complete " + destPath);
                }

                @Override
                public void onError(String u, DLTask.Error err) {
                    events.add("error " + err);
                }
            };

            DLProxy.start(url, dest.getPath(), listener);
            assertEquals("progress", events.poll(20, TimeUnit.SECONDS));
            DLProxy.stop(url);
            release.countDown();
            File tmp = new File(DLProxy.getDecorFilePath(dest.getPath()));
            long kept = -1;
            for (int i = 0; i < 50 && kept != tmp.length(); i++) {
                kept = tmp.length();
                Thread.sleep(200);
            }
            assertTrue(kept > 0 && kept < content.length);

            DLProxy.start(url, dest.getPath(), listener);
            String event;
            do {
                event = events.poll(20, TimeUnit.SECONDS);
            } while ("progress".equals(event));
            assertEquals("complete " + dest.getPath(), event);
            assertArrayEquals(content, Files.readAllBytes(dest.toPath()));
            assertEquals("bytes=" + kept + "-", ranges.get(ranges.size() - 1));
        } finally {
            server.stop(0);
        }
    }
}
