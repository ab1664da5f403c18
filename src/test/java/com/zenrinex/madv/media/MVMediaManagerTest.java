/*
 * Exercises the MVMediaManager media catalogue end to end. It lists and downloads camera files,
 * deletes local copies, replaces a video by its stitched export, lists and downloads backend
 * samples, filters a twice-recorded video name and merges duplicate database rows. One Recorder,
 * registered as data-source listener, download-status listener and event-bus subscriber, collects
 * what the manager reports. Tests poll it with await, which idles the Robolectric main looper
 * between checks. setUp reconnects the camera client before each test, and tearDown unregisters
 * the recorder and disposes ActiveAndroid. The manager is the shared instance, reused across
 * tests.
 */
package com.zenrinex.madv.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Message;

import bootstrap.appContainer.AppConst;
import bootstrap.appContainer.ElephantApp;

import com.zenrinex.madv.connection.MVCameraClient;

import foundation.activeandroid.ActiveAndroid;
import foundation.api.Api;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import module.CustomMessageConstant;
import module.home.activity.ExportVideoActivity;
import module.protocol.AdAndSampleEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.StandIns;

import uikit.component.EventHelper;

/**
 * The catalogue against the camera stand-in (on the camera's own ports) and the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MVMediaManagerTest {

    /**
     * Remote folder prefix for camera paths built by the tests. named matches by suffix, so
     * listings built with it are found by file name alone.
     */
    private static final String FOLDER = "/tmp/SD0/DCIM/100MEDIA/";

    /** What the catalogue told its listeners and posted. */
    public static class Recorder implements MVMediaManager.MediaDataSourceListener, MVMediaManager.MediaDownloadStatusListener {
        /**
         * Each camera-list reload is appended, so the latest list is always the last element.
         */
        final List<List<MVMedia>> cameraLists = new ArrayList<>();
        /**
         * Download statuses in arrival order, repeats kept. Tests either search them or dedupe
         * them.
         */
        final List<Integer> statuses = new ArrayList<>();
        final List<Long> progress = new ArrayList<>();
        /**
         * The list is synchronized, and event() also locks it while iterating, because posts can
         * arrive while the test thread reads.
         */
        final List<Message> events = Collections.synchronizedList(new ArrayList<Message>());

        public void didCameraMediasReloaded(List<MVMedia> medias, boolean replacingOnly) {
            cameraLists.add(medias);
        }

        public void didLocalMediasReloaded(List<MVMedia> medias, boolean replacingOnly) {
        }

        public void didFetchThumbnailImage(MVMedia media, Bitmap image) {
        }

        public void didFetchRecentMediaThumbnail(MVMedia media, Bitmap image) {
        }

        public void didFetchMediaInfo(MVMedia media, int errorCode) {
        }

        public void didDownloadStatusChange(MVMedia media, int status, int error) {
            statuses.add(status);
        }

        public void didDownloadProgressChange(MVMedia media, long done, long total) {
            progress.add(done);
        }

        public void onEvent(Object event) {
            // Message.obtain copies the posted message, so the recorded what and obj survive if
            // the original is recycled.
            events.add(Message.obtain((Message) event));
        }

        /**
         * Returns obj of the first recorded message with the given what, or null if none was
         * posted.
         */
        Object event(int what) {
            synchronized (events) {
                for (Message m : events) {
                    if (m.what == what) {
                        return m.obj;
                    }
                }
            }
            return null;
        }
    }

    private Recorder recorder;
    private MVMediaManager manager;

    @Before
    public void setUp() throws Exception {
        // The cast fails unless Robolectric runs the app's own ElephantApp class as the
        // application.
        ElephantApp app = (ElephantApp) RuntimeEnvironment.getApplication();
        manager = MVMediaManager.sharedInstance();
        recorder = new Recorder();
        manager.addMediaDataSourceListener(recorder);
        manager.addMediaDownloadStatusListener(recorder);
        EventHelper.register(recorder);
        // Starting the app drops the camera session (language setup); a new one is opened.
        MVCameraClient.getInstance().disconnectCamera();
        // Waits for the client to report state 0 after the disconnect before asking it to connect
        // again.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return MVCameraClient.getInstance().getState() == 0;
            }
        });
        MVCameraClient.getInstance().connectCamera();
        // Setup ends once connectingCamera() is non-null, so each test starts with a camera to
        // list and download from.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return MVCameraClient.getInstance().connectingCamera() != null;
            }
        });
    }

    @After
    public void tearDown() {
        manager.removeMediaDataSourceListener(recorder);
        manager.removeMediaDownloadStatusListener(recorder);
        EventHelper.unRegister(recorder);
        // Idles the main looper so callbacks queued during the test run before the database layer
        // is disposed.
        shadowOf(Looper.getMainLooper()).idle();
        ActiveAndroid.dispose();
    }

    /**
     * Checks the condition about every 10 ms for up to 15 seconds, idling the main looper each
     * pass so work posted to it can proceed. A timeout fails with "timed out". A final idle after
     * success flushes whatever the step that met the condition queued.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until the given status has been reported at least once, for any media, not for one in
     * particular.
     */
    private void awaitStatus(final int status) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return recorder.statuses.contains(status);
            }
        });
    }

    /** Reloads the camera list until it shows the named file. */
    private MVMedia cameraMedia(final String name) throws Exception {
        // Asks for the camera list, then waits until the most recently delivered list contains the
        // file. An earlier reload without it does not end the wait.
        manager.getCameraMedias(true);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !recorder.cameraLists.isEmpty() && named(recorder.cameraLists.get(recorder.cameraLists.size() - 1), name) != null;
            }
        });
        return named(recorder.cameraLists.get(recorder.cameraLists.size() - 1), name);
    }

    /**
     * Returns the first media whose remote path ends with the name, or null.
     */
    private static MVMedia named(List<MVMedia> medias, String name) {
        for (MVMedia m : medias) {
            if (m.getRemotePath().endsWith(name)) {
                return m;
            }
        }
        return null;
    }

    /**
     * Writes a 64x32 JPEG into the app's files directory under the given name, replacing any
     * earlier file of that name.
     */
    private static File file(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    @Test
    public void cameraFileIsDownloadedIntoTheAlbumWithProgressAndStatus() throws Exception {
        MVMedia photo = cameraMedia("IMG_0001.JPG");
        manager.startDownloadingByHttp(photo);
        awaitStatus(4);
        // The LinkedHashSet drops repeated statuses but keeps first-seen order. Progress reports
        // that repeat status 2 still reduce to exactly 1, 2, 4.
        assertEquals(Arrays.asList(1, 2, 4), new ArrayList<>(new java.util.LinkedHashSet<>(recorder.statuses)));
        assertFalse(recorder.progress.isEmpty());
        // The local copy must equal, byte for byte, the file served from the camera's root folder.
        assertArrayEquals(Files.readAllBytes(new File(StandIns.camera.root(), "SD0/DCIM/100MEDIA/IMG_0001.JPG").toPath()),
                Files.readAllBytes(new File(photo.getLocalPath()).toPath()));
        assertTrue(manager.getLocalMedias(true).contains(photo));
        assertNotNull(MVMedia.obtainDownloadedMedia(photo));
        // The same name from another camera does not overwrite it.
        final MVMedia other = manager.obtainCameraMedia("other", photo.getRemotePath(), false);
        manager.startDownloadingByHttp(other);
        // Waits on this media's own status, since awaitStatus would already be satisfied by the
        // first download's 4.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return other.getDownloadStatus() == 4;
            }
        });
        assertFalse(photo.getLocalPath().equals(other.getLocalPath()));
    }

    @Test
    public void localDeletePostsTheCopyAndSampleEvents() throws Exception {
        // A downloaded camera copy (status 4 with a real local file) and a sample with an http
        // remote path are deleted in one call. Each must post its own event carrying that same
        // object.
        MVMedia download = manager.obtainCameraMedia("uuid", FOLDER + "IMG_0001.JPG", false);
        download.setLocalPath(file("copy.jpg").getPath());
        download.setDownloadStatus(4);
        download.save();
        MVMedia sample = MVMedia.create();
        sample.setCameraUUID(AppConst.SAMPLE_CAMERA_UUID);
        sample.setRemotePath("http://127.0.0.1/sample.jpg");
        sample.save();
        manager.deleteLocalMedias(Arrays.asList(download, sample));
        assertSame(download, recorder.event(CustomMessageConstant.DELETE_DOWNLOADED_MEDIA_FROM_BG));
        assertSame(sample, recorder.event(CustomMessageConstant.DELETE_SAMPLE_MEDIA));
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "copy.jpg").exists());
        // After deletion the copy's file is gone, its status is back to 0, and no sample rows
        // remain.
        assertEquals(0, download.getDownloadStatus());
        assertTrue(MVMedia.querySampleMedias().isEmpty());
    }

    @Test
    public void stitchingExportTakesThePlaceOfTheVideo() throws Exception {
        File clip = new File(RuntimeEnvironment.getApplication().getFilesDir(), "clip.mp4");
        // The video comes from stubs/data/camera/samples and is imported from a copy in the files
        // directory.
        Files.copy(new File("stubs/data/camera/samples/video.mp4").toPath(), clip.toPath());
        MVMedia video = manager.importMedia(clip.getPath(), null, true, false, false);
        String out = file("clip-stitched.mp4").getPath();
        // updateAfterExportCompleted is expected to return the output path and to post
        // STITCHING_COMPLETED with a StitchResult naming the original and stitched paths.
        assertEquals(out, video.updateAfterExportCompleted(video.getLocalPath(), out));
        ExportVideoActivity.StitchResult result = (ExportVideoActivity.StitchResult) recorder.event(CustomMessageConstant.STITCHING_COMPLETED);
        assertEquals(video.getLocalPath(), result.oriPath);
        assertEquals(out, result.stitchedPath);
    }

    @Test
    public void sampleFromTheBackendIsListedAndDownloaded() throws Exception {
        // Takes the backend's ad-and-sample response and registers its sample list. The sample
        // titled "Lake at dawn" is then picked out of the catalogue.
        manager.addSampleMedias(((AdAndSampleEntity) Api.getInstance().getAdAndSample().obj).sampleMediaList);
        MVMedia lake = null;
        for (MVMedia m : manager.getSampleMedias()) {
            if ("Lake at dawn".equals(m.getTitle())) {
                lake = m;
            }
        }
        assertTrue(MVMedia.isSample(lake));
        manager.startDownloadSample(lake);
        awaitStatus(4);
        // Compares only file lengths with the backend's sample-lake.jpg.
        assertEquals(new File("stubs/data/backend/files/sample-lake.jpg").length(), new File(lake.getLocalPath()).length());
    }

    @Test
    public void onlyThePlayableCopyOfATwiceRecordedVideoIsListed() {
        // Three listing entries in the path/date map form that cameraMediasOfListing takes. The
        // result must drop V1AB.MP4 and keep V1AA.MP4 and V2AB.MP4.
        List<Map<String, String>> listing = new ArrayList<>();
        for (String name : new String[]{"V1AA.MP4", "V1AB.MP4", "V2AB.MP4"}) {
            Map<String, String> entry = new HashMap<>();
            entry.put("path", FOLDER + name);
            entry.put("date", "2020-01-02 03:04:05");
            listing.add(entry);
        }
        List<MVMedia> medias = MVMediaManagerImpl.sharedInstance().cameraMediasOfListing("uuid", listing);
        assertEquals(2, medias.size());
        assertNotNull(named(medias, "V1AA.MP4"));
        assertNotNull(named(medias, "V2AB.MP4"));
    }

    @Test
    public void aCameraFileSavedTwiceIsOneMediaUntilItsCopyGoes() throws Exception {
        // Two rows share a camera and remote path: the first has no download, the second is
        // downloaded with a local copy. obtainCameraMedia must return the downloaded row, and the
        // two must compare equal. Once the copy is deleted, the media it returns must report
        // status 0.
        MVMedia first = manager.obtainCameraMedia("uuid", FOLDER + "TWICE.JPG", false);
        first.save();
        File copy = file("twice.jpg");
        MVMedia second = MVMedia.create();
        second.setCameraUUID("uuid");
        second.setRemotePath(FOLDER + "TWICE.JPG");
        second.setLocalPath(copy.getPath());
        second.setDownloadStatus(4);
        second.save();
        assertEquals(second.getId(), manager.obtainCameraMedia("uuid", FOLDER + "TWICE.JPG", false).getId());
        assertEquals(first, second);
        copy.delete();
        assertEquals(0, manager.obtainCameraMedia("uuid", FOLDER + "TWICE.JPG", false).getDownloadStatus());
    }
}
