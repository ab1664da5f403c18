package foundation.downloader.fresh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.PausingServer;

@RunWith(RobolectricTestRunner.class)
public class DLProxyTest {

    /** A download stopped part-way keeps its .tmp file, resumes from it with a Range request and is renamed at the end. */
    @Test
    public void stoppedDownloadResumesFromTmpFile() throws Exception {
        try (PausingServer server = new PausingServer("track.mp3")) {
            String url = server.url;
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
            server.release();
            File tmp = new File(DLProxy.getDecorFilePath(dest.getPath()));
            long kept = -1;
            for (int i = 0; i < 50 && kept != tmp.length(); i++) {
                kept = tmp.length();
                Thread.sleep(200);
            }
            assertTrue(kept > 0 && kept < server.content.length);

            DLProxy.start(url, dest.getPath(), listener);
            String event;
            do {
                event = events.poll(20, TimeUnit.SECONDS);
            } while ("progress".equals(event));
            assertEquals("complete " + dest.getPath(), event);
            assertArrayEquals(server.content, Files.readAllBytes(dest.toPath()));
            assertEquals("bytes=" + kept + "-", server.ranges.get(server.ranges.size() - 1));
        }
    }
}
