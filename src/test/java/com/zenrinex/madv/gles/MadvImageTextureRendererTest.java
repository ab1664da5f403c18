/*
 * Renders a blank 400x200 photo into an 800x400 surface with MadvImageTextureRenderer. It checks
 * that a drag and a phone rotation turn the view by the expected yaw, and that a snapshot has the
 * expected size. Latches gate the test on onPrepared and on the decode callback.
 * onFrameTimerTicked counts frames with a semaphore and runs a one-shot task on the render thread,
 * which is how the snapshot is requested.
 */
package com.zenrinex.madv.gles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.zenrinex.glrenderer.Vec2f;
import com.zenrinex.glrenderer.Vec3f;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MadvImageTextureRendererTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void showsAPhotoTurnsWithDragAndPhoneAndSnapshotsIt() throws Exception {
        File photo = tmp.newFile("pano.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        final CountDownLatch prepared = new CountDownLatch(1);
        // One permit is released for each frame drawn.
        final Semaphore frames = new Semaphore(0);
        // Runs on the render thread just before a frame is drawn.
        final AtomicReference<Runnable> beforeFrame = new AtomicReference<>();
        MadvImageTextureRenderer renderer = new MadvImageTextureRenderer(RuntimeEnvironment.getApplication(), photo.getPath(),
                new SurfaceTexture(0), 800, 400, new TextureSurfaceRenderer.StateListener() {
            @Override
            public void onPrepared(TextureSurfaceRenderer r) {
                prepared.countDown();
            }

            @Override
            public void onFrameTimerTicked(TextureSurfaceRenderer r, int deltaTimeMillis) {
                // getAndSet(null) makes a queued task run only once, on the first frame after it
                // was set.
                Runnable task = beforeFrame.getAndSet(null);
                if (task != null)
                    task.run();
                frames.release();
            }
        });
        // Loading the texture waits until the renderer reports it is prepared.
        assertTrue(prepared.await(10, TimeUnit.SECONDS));
        final CountDownLatch decoded = new CountDownLatch(1);
        renderer.setTextureWithBitmapSourcePathAsync(photo.getPath(), new MadvImageTextureRenderer.ImageDecodeCallback() {
            @Override
            public boolean onImageDecodingDone(Object userData) {
                decoded.countDown();
                return true;
            }
        });
        assertTrue(decoded.await(10, TimeUnit.SECONDS));

        // Dragging a quarter of the view to the right turns the view left by a quarter of the FOV.
        renderer.startTouchControll(new Vec2f(0, 0));
        renderer.setDragPoint(new Vec2f(0.25f, 0));
        renderer.stopTouchControll(new Vec2f(0, 0));
        // The yaw comes back in radians: a quarter of a 100-degree FOV is 25 degrees, about
        // 0.4363.
        Vec3f dragged = renderer.panoCameraController.getEulerAnglesFromViewMatrix();
        assertEquals(Math.toRadians(25), dragged.y, 1e-4);
        // The phone held upright facing east (device to east-north-up, row by row) turns it right.
        renderer.setCameraRotation(new float[]{0, 0, -1, 0, -1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1}, Surface.ROTATION_0);
        Vec3f turned = renderer.panoCameraController.getEulerAnglesFromViewMatrix();
        // The phone's orientation adds -90 degrees to the dragged yaw: 0.4363 - 1.5708 = -1.1345
        // radians.
        assertEquals(Math.toRadians(25) - Math.PI / 2, turned.y, 1e-4);

        // The snapshot of the default sphere view at FOV 100 of a 400x200 photo on 800x400 is
        // the visible slice tripled: 3 * round(400 * 100/360) x 3 * round(200 * sin(atan(tan 50 / 2))).
        frames.drainPermits();
        // Old permits are discarded first, so at least two frames are drawn after the decode and
        // the rotation before the snapshot is requested.
        assertTrue(frames.tryAcquire(2, 10, TimeUnit.SECONDS));
        final File snapshot = new File(tmp.getRoot(), "snapshot.jpg");
        final CountDownLatch snapped = new CountDownLatch(1);
        final MadvImageTextureRenderer shown = renderer;
        // The snapshot is requested from the frame callback so that takeSnapshot runs on the
        // render thread.
        beforeFrame.set(new Runnable() {
            @Override
            public void run() {
                shown.takeSnapshot(snapshot.getPath(), new Runnable() {
                    @Override
                    public void run() {
                        snapped.countDown();
                    }
                });
            }
        });
        assertTrue(snapped.await(10, TimeUnit.SECONDS));
        renderer.stop();
        // The test waits for the render thread to finish before reading the file back.
        renderer.waitForFinished();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are decoded, which gives the size without loading the pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(snapshot.getPath(), options);
        // 400 × 100/360 = 111.1, rounded to 111, and times 3 gives 333.
        assertEquals(333, options.outWidth);
        // tan 50° = 1.192, halved is 0.596, its atan is 30.8°, the sine of that is 0.512; times
        // 200 gives 102.4, rounded to 102, and times 3 gives 306.
        assertEquals(306, options.outHeight);
    }
}
