/*
 * Drives a MadvVideoTextureRenderer on a SurfaceTexture through a whole capture cycle: prepare,
 * set an output file, resume, pause, finish, stop. The listener's onPrepared counts down a latch
 * and each onFrameTimerTicked releases one semaphore permit, so the test can await frame counts
 * with timeouts. Frames must keep ticking both while capturing and after pausing. The finish
 * callback must arrive and the capture file must exist.
 */
package com.zenrinex.madv.gles;

import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;

import com.zenrinex.android.media.TextureMovieEncoder2;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MadvVideoTextureRendererTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void screenCaptureKeepsTheDisplayDrawingAndStopsWithACallback() throws Exception {
        final CountDownLatch prepared = new CountDownLatch(1);
        // Starts with no permits, so each permit is one frame tick.
        final Semaphore frames = new Semaphore(0);
        MadvVideoTextureRenderer renderer = new MadvVideoTextureRenderer(RuntimeEnvironment.getApplication(), "/sdcard/a.mp4",
                new SurfaceTexture(0), 640, 320, new MadvVideoTextureRenderer.StateListener() {
            @Override
            public void onPrepared(TextureSurfaceRenderer r) {
                prepared.countDown();
            }

            @Override
            public void onFrameTimerTicked(TextureSurfaceRenderer r, int deltaTimeMillis) {
                frames.release();
            }

            @Override
            public void onSurfaceTextureTimestampUpdated(SurfaceTexture surfaceTexture) {
            }
        });
        // Capture is set up only after the renderer reports it is prepared. The 10 second limit
        // fails the test instead of hanging it.
        assertTrue(prepared.await(10, TimeUnit.SECONDS));
        File output = new File(tmp.getRoot(), "capture.mp4");

        // Output is 320x180 while the display renders at 640x320. The null and false arguments are
        // passed as they stand.
        renderer.setVideoCaptureOutput(output, null, 320, 180, false);
        renderer.resumeVideoCapturing();
        // Drops ticks counted before capture began, so the five permits awaited next come only
        // from frames drawn while capturing.
        frames.drainPermits();
        // Frames go on while each one is handed to the encoder thread and back.
        assertTrue(frames.tryAcquire(5, 10, TimeUnit.SECONDS));
        renderer.pauseVideoCapturing();
        // Two more ticks after pausing show that the display keeps drawing while capture is
        // paused.
        assertTrue(frames.tryAcquire(2, 10, TimeUnit.SECONDS));
        final CountDownLatch stopped = new CountDownLatch(1);
        renderer.finishVideoCapturing(new TextureMovieEncoder2.MovieEncoderCallBack() {
            @Override
            public void onRecordStopped() {
                stopped.countDown();
            }
        });
        // Polls up to 200 times at 50 ms, about ten seconds. Each pass idles the Robolectric main
        // looper, so work queued on the main thread runs before the latch is checked again.
        for (int i = 0; i < 200 && stopped.getCount() > 0; i++) {
            ShadowLooper.idleMainLooper();
            stopped.await(50, TimeUnit.MILLISECONDS);
        }
        // The renderer is stopped and joined before the checks, so the output file is examined
        // after rendering has ended.
        renderer.stop();
        renderer.waitForFinished();
        assertTrue(stopped.getCount() == 0);
        assertTrue(output.exists());
    }
}
