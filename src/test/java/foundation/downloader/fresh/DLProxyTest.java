/*
 * Tests DLProxy downloads, which write into the path given by getDecorFilePath and end with the
 * file at its destination. The first test runs start and stop twice against a PausingServer and
 * checks that nothing is saved and that the partial file settles below full length. It then
 * resumes with a Range from exactly the kept length, and later fetches again once the destination
 * is deleted. The second test plants a 1000-byte partial file and a server that always answers 200
 * with the whole body, and expects the destination to equal the full content. Events arrive
 * through a blocking queue, and next() skips progress reports.
 */
package foundation.downloader.fresh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.PausingServer;

@RunWith(RobolectricTestRunner.class)
public class DLProxyTest {

    /**
     * The music list's download, cancel, download, cancel: the second cancel stops the resumed
     * download (a repeated url reuses its task) and nothing is saved; a download stopped part-way
     * keeps its .tmp file, resumes from it with a Range request and is renamed at the end; asked
     * for again once its file is gone, it is fetched anew.
     */
    @Test
    public void stoppedDownloadResumesFromTmpFile() throws Exception {
        try (PausingServer server = new PausingServer("track.mp3")) {
            String url = server.url;
            File dest = new File(RuntimeEnvironment.getApplication().getFilesDir(), "audios/track.mp3");
            // Path of the partial download derived from the destination, read after the stops to
            // find the resume offset.
            File tmp = new File(DLProxy.getDecorFilePath(dest.getPath()));
            final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
            DLProxyListener listener = new SimpleDLListener() {
                @Override
                public void onProgress(String u, long length, long curLength) {
                    events.add("progress");
                }

                @Override
                public void onStop(String u) {
                    events.add("stop");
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

            // Two start/stop passes on the same url. Each must report progress first and then a
            // stop event, with any further progress skipped by next().
            for (int pass = 0; pass < 2; pass++) {
                DLProxy.start(url, dest.getPath(), listener);
                assertEquals("progress", events.poll(20, TimeUnit.SECONDS));
                DLProxy.stop(url);
                assertEquals("stop", next(events));
            }
            // The stopped responses go on, and the download stays stopped: nothing is saved.
            server.release();
            // Waits until the partial file stops growing, then takes its length as the expected
            // resume offset.
            long kept = settledLength(tmp);
            // No event may arrive within the next second: the stopped download neither completes
            // nor fails on its own.
            assertNull(events.poll(1, TimeUnit.SECONDS));
            assertFalse(dest.exists());
            // The partial file must hold some but not all of the content.
            assertTrue(kept > 0 && kept < server.content.length);

            DLProxy.start(url, dest.getPath(), listener);
            assertEquals("complete " + dest.getPath(), next(events));
            assertArrayEquals(server.content, Files.readAllBytes(dest.toPath()));
            // The resume request must start exactly at the kept length, e.g. bytes=65536- when
            // 65536 bytes were kept.
            assertEquals("bytes=" + kept + "-", server.ranges.get(server.ranges.size() - 1));

            // Its file gone, the finished download is fetched anew.
            dest.delete();
            DLProxy.start(url, dest.getPath(), listener);
            assertEquals("complete " + dest.getPath(), next(events));
            assertArrayEquals(server.content, Files.readAllBytes(dest.toPath()));
        }
    }

    /** A server that ignores the Range of a resumed download sends the whole file: it replaces the partial one. */
    @Test
    public void resumeAnsweredWholeRestartsFile() throws Exception {
        // 307200 bytes of the pattern i*7 cut to a byte, so a copy shifted by any offset would
        // differ.
        final byte[] content = new byte[300 * 1024];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) (i * 7);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/whole.mp3", exchange -> {
            exchange.sendResponseHeaders(200, content.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(content);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/whole.mp3";
            File dest = new File(RuntimeEnvironment.getApplication().getFilesDir(), "audios/whole.mp3");
            File tmp = new File(DLProxy.getDecorFilePath(dest.getPath()));
            tmp.getParentFile().mkdirs();
            // Seeds a 1000-byte partial file whose bytes already match the content, so the start
            // resumes from offset 1000. The server ignores Range and sends all 307200 bytes with
            // status 200.
            Files.write(tmp.toPath(), Arrays.copyOf(content, 1000));
            final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
            DLProxy.start(url, dest.getPath(), new SimpleDLListener() {
                @Override
                public void onComplete(String u, String destPath) {
                    events.add("complete");
                }

                @Override
                public void onError(String u, DLTask.Error err) {
                    events.add("error " + err);
                }
            });
            assertEquals("complete", events.poll(20, TimeUnit.SECONDS));
            // Matches only if the partial prefix was replaced rather than appended to; appending
            // would give 1000 + 307200 bytes.
            assertArrayEquals(content, Files.readAllBytes(dest.toPath()));
        } finally {
            server.stop(0);
        }
    }

    /**
     * Returns the first event that is not a progress report, or null after 20 seconds with nothing
     * queued.
     */
    private static String next(LinkedBlockingQueue<String> events) throws InterruptedException {
        String event;
        do {
            event = events.poll(20, TimeUnit.SECONDS);
        } while ("progress".equals(event));
        return event;
    }

    /**
     * Samples the length every 200 ms and returns once two samples in a row match, giving up after
     * 50 samples, about ten seconds, with the last one. A missing file reads as 0 twice and
     * returns 0.
     */
    private static long settledLength(File file) throws InterruptedException {
        long length = -1;
        for (int i = 0; i < 50 && length != file.length(); i++) {
            length = file.length();
            Thread.sleep(200);
        }
        return length;
    }
}
