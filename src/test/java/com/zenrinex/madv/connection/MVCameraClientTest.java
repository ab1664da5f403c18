/*
 * Runs the process-wide MVCameraClient against the camera served by StandIns.camera over real
 * sockets. It covers session setup, file commands, shooting, disconnects, the settings reset on a
 * language change, and the RTSP live preview. connect() registers an event recorder before opening
 * the session and waits for the settings list. reply() turns a request's callback into a return
 * value, so each test reads as request, then assert. Client and camera carry over between tests,
 * so stopEvents removes the listener, and tests that change the camera mode or power put them
 * back.
 */
package com.zenrinex.madv.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenrinex.android.media.internal.streaming.rtsp.RTPpacket;
import com.zenrinex.android.media.internal.streaming.rtsp.RtspURLConnection;
import com.zenrinex.madv.connection.ambaresponse.AMBAGetMediaInfoResponse;
import com.zenrinex.madv.connection.ambaresponse.AMBAListResponse;
import com.zenrinex.madv.model.MVCameraDevice;
import com.zenrinex.madv.model.SettingTreeNode;

import foundation.downloader.fresh.DLEngine;
import foundation.downloader.fresh.DLProxy;
import foundation.downloader.fresh.DLTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import module.utils.MultiLanguageUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Screens;
import standin.StandIns;

/** The camera client against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MVCameraClientTest {

    /**
     * The camera-side media folder; onCard maps paths in it into StandIns.camera's root directory.
     */
    private static final String MEDIA = "/tmp/SD0/DCIM/100MEDIA/";

    /**
     * This is a singleton, so its listeners and state carry over between tests.
     */
    private final MVCameraClient client = MVCameraClient.getInstance();
    private CameraTestSupport.Events events;

    @After
    public void stopEvents() {
        // Removing the listener stops this recorder from collecting events from later tests on the
        // shared client.
        if (events != null) {
            events.stop();
        }
    }

    private void connect() throws Exception {
        // The recorder is registered before connecting so that no session event is missed.
        events = new CameraTestSupport.Events();
        CameraTestSupport.connect();
        // Waiting for the settings list makes the commands in each test run on a session that has
        // finished setting up.
        events.await("didReceiveAllSettingItems");
    }

    private static File onCard(String path) {
        // Strips the "/tmp/" prefix, so MEDIA + "IMG_0900.JPG" becomes
        // SD0/DCIM/100MEDIA/IMG_0900.JPG under the root.
        return new File(StandIns.camera.root(), path.substring("/tmp/".length()));
    }

    /** The reply handed to the listener of a request; null when there was none. */
    private static AMBAResponse reply(Consumer<AMBARequest.ResponseListener> request) throws Exception {
        // The one-element array lets the anonymous listener hand the response back out.
        final AMBAResponse[] reply = new AMBAResponse[1];
        final CountDownLatch done = new CountDownLatch(1);
        request.accept(new AMBARequest.ResponseListener() {
            @Override
            public void onResponseReceived(AMBAResponse response) {
                reply[0] = response;
                done.countDown();
            }

            @Override
            public void onResponseError(AMBARequest request, int error, String msg) {
                // An error releases the latch without storing a response, so reply() returns null.
                done.countDown();
            }
        });
        // If neither callback arrives within ten seconds, the test fails instead of hanging.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return reply[0];
    }

    /** The session brings the device's values, its settings and its stitching tables. */
    @Test
    public void connect_reportsTheDevice() throws Exception {
        connect();
        MVCameraDevice device = (MVCameraDevice) events.last("didConnectSuccess")[0];
        assertEquals("C360A00017", device.getSerialID());
        assertEquals("1.3.106.114.5.18235", device.getFirmwareVersion());
        assertEquals(CameraTestSupport.SSID, device.getSSID());
        assertEquals("12345678", device.getPassword());
        assertEquals(1, device.getCameraMode());
        assertEquals(0, events.last("didReceiveAllSettingItems")[0]);
        assertEquals(6, client.getSelectedParamOfOption(0).msgID);
        assertEquals(80, client.getVoltagePercent());
        assertTrue(client.isSDCardMounted());
        // One of the stitching tables must now exist under the lutDirectoryPath for the device's
        // UUID.
        assertTrue(new File(MVCameraClient.lutDirectoryPath(device.getUUID()), "l_x_int.png").isFile());
    }

    /** Listing, media info, thumbnail and delete; a deleted file is refused. */
    @Test
    public void files_listInfoThumbnailDelete() throws Exception {
        final String path = MEDIA + "IMG_0900.JPG";
        // The photo goes onto the card before connecting so that the listing includes it.
        Files.copy(new File(StandIns.camera.root(), "samples/photo.jpg").toPath(), onCard(path).toPath());
        connect();
        AMBAListResponse list = (AMBAListResponse) reply(l -> client.listFiles("/tmp/SD0/DCIM", l));
        List<String> paths = new ArrayList<>();
        // Each listing entry is a map whose "path" holds the full camera path.
        for (java.util.Map<String, String> entry : list.listing) {
            paths.add(entry.get("path"));
        }
        assertTrue(paths.containsAll(Arrays.asList(path, MEDIA + "VID_0002.MP4")));
        AMBAGetMediaInfoResponse info = (AMBAGetMediaInfoResponse) reply(l -> client.getMediaInfo(MEDIA + "VID_0002.MP4", l));
        // The reported size must equal the file's real length on the card.
        assertEquals(onCard(MEDIA + "VID_0002.MP4").length(), info.getSize());

        final ByteArrayOutputStream thumbnail = new ByteArrayOutputStream();
        // null means not yet completed; waitFor polls until the callback sets the value.
        final Boolean[] ok = new Boolean[1];
        client.getThumbnail(path, thumbnail, new DATAConnectManager.TransferCallback() {
            @Override
            public void onProgress(long done, long total) {
            }

            @Override
            public void onCompleted(boolean success) {
                ok[0] = success;
            }
        });
        Screens.waitFor(() -> ok[0] != null);
        assertTrue(ok[0]);
        // FF D8 is the JPEG start-of-image marker, so the thumbnail arrives as JPEG data.
        assertEquals((byte) 0xFF, thumbnail.toByteArray()[0]);
        assertEquals((byte) 0xD8, thumbnail.toByteArray()[1]);

        assertEquals(AMBARequest.RVAL_OK, reply(l -> client.deleteFile(path, l)).rval);
        // Deleting removes the file from the card, and a later info request for it gets
        // RVAL_NO_SUCH_FILE.
        assertFalse(onCard(path).exists());
        assertEquals(AMBARequest.RVAL_NO_SUCH_FILE, reply(l -> client.getMediaInfo(path, l)).rval);
    }

    /** A photo and a video end with the new file's path; the camera refuses a setting while recording. */
    @Test
    public void shoot_photoAndVideo() throws Exception {
        connect();
        client.setCameraMode(1, 1, 0);
        events.await("didCameraModeChange");
        client.startShooting();
        events.await("didBeginShooting");
        // didEndShooting carries the new file's camera path as its first argument.
        String photo = (String) events.await("didEndShooting")[0];
        assertTrue(photo, photo.endsWith(".JPG") && onCard(photo).isFile());

        // Clearing drops the photo's didEndShooting, which await would otherwise return at once in
        // place of the video's.
        events.clear();
        client.setCameraMode(0, 0, 0);
        // No event is awaited here; polling the device's mode confirms the switch happened.
        Screens.waitFor(() -> client.connectingCamera().getCameraMode() == 0);
        client.startShooting();
        // A timer tick shows that recording has started.
        events.await("didShootingTimerTick");
        assertTrue(client.isVideoShooting());
        client.setSettingOption(3, 5);
        // A setting change during recording comes back as RVAL_BUSY, as a string in the event's
        // third argument.
        assertEquals(String.valueOf(AMBARequest.RVAL_BUSY), events.await("didSettingItemChanged")[2]);
        client.stopShooting();
        String video = (String) events.await("didEndShooting")[0];
        assertTrue(video, video.endsWith(".MP4") && onCard(video).isFile());
        // Puts the camera back in mode 1, the mode connect_reportsTheDevice asserts at session
        // start.
        client.setCameraMode(1, 1, 0);
        Screens.waitFor(() -> client.connectingCamera().getCameraMode() == 1);
    }

    /** Disconnecting ends the session; the app's start registered DLProxy, which stops the downloads. */
    @Test
    public void disconnect_stopsDownloads() throws Exception {
        // Port 0 picks a free port, and nothing reads from or answers on it, so the download
        // started below cannot finish before the disconnect.
        ServerSocket silent = new ServerSocket(0);
        connect();
        String url = "http://127.0.0.1:" + silent.getLocalPort() + "/DCIM/100MEDIA/VID_0002.MP4";
        DLProxy.start(url, new File(RuntimeEnvironment.getApplication().getCacheDir(), "silent.MP4").getPath(), null);
        client.disconnectCamera();
        // The client's own disconnect is reported with code 4, and the client is left with no
        // device.
        assertEquals(4, events.await("didDisconnect")[0]);
        assertEquals(MVCameraClient.STATE_DISCONNECTED, client.getState());
        assertNull(client.connectingCamera());
        // The pending download is stopped by the disconnect rather than left running.
        assertEquals(DLTask.Status.Stop, DLEngine.getInstance().getTask(url).getCurStatus());
        silent.close();
    }

    /** Camera gone mid-session or off at connect; another phone taking the camera. */
    @Test
    public void errors_cameraGoneAndTakenOver() throws Exception {
        connect();
        // Closing the camera's sockets mid-session is reported as a disconnect with code 0.
        StandIns.camera.dropConnections();
        assertEquals(0, events.await("didDisconnect")[0]);
        // After the drop, a request ends in an error instead of a reply.
        assertNull(reply(l -> client.listFiles("/tmp/SD0/DCIM", l)));

        connect();
        // Clearing drops the earlier disconnect so that the await below sees only the new one.
        events.clear();
        try (Socket other = new Socket("127.0.0.1", AMBARequest.COMMAND_PORT)) {
            OutputStream out = other.getOutputStream();
            // A second socket sends a JSON command with token 0 on the command port, and the
            // connected client must report DISCONNECT_OTHER_CLIENT.
            out.write("{\"msg_id\":1,\"token\":0}".getBytes(StandardCharsets.UTF_8));
            out.flush();
            assertEquals(MVCameraClient.DISCONNECT_OTHER_CLIENT, events.await("didDisconnect")[0]);
        }

        // With nothing answering on the camera's ports, connecting must end in didConnectFail.
        CameraTestSupport.cameraOff();
        try {
            client.connectCamera();
            assertNotNull(events.await("didConnectFail")[0]);
        } finally {
            // This sits in finally so the camera is back for later tests even if the assertion
            // fails; cameraOn retries while the ports are still held.
            CameraTestSupport.cameraOn();
        }
    }

    /** A language change drops the settings tree, with no camera to disconnect. */
    @Test
    public void language_resetsSettingsWithoutCamera() throws Exception {
        // This only calls rebind, with no connect, so the reset has to work while disconnected.
        CameraTestSupport.rebind();
        List<SettingTreeNode> before = MVCameraDevice.getCameraSettings();
        MultiLanguageUtil.initLanguageSetting();
        // A different list object shows the tree was rebuilt, not just edited in place.
        assertTrue(before != MVCameraDevice.getCameraSettings());
        assertEquals(MVCameraClient.STATE_DISCONNECTED, client.getState());
    }

    /** The live preview's RTSP session: OPTIONS to PLAY, RTP packets, TEARDOWN. */
    @Test
    public void rtsp_livePreview() {
        // 554 is the standard RTSP port.
        RtspURLConnection rtsp = new RtspURLConnection("rtsp://" + AMBARequest.CAMERA_HOST + "/live", 554,
                RuntimeEnvironment.getApplication());
        rtsp.connect();
        assertEquals(RtspURLConnection.RTSP_OK, rtsp.getResponseCode());
        RTPpacket packet = null;
        // read() can return null before a packet arrives, so it is tried up to 400 times.
        for (int i = 0; i < 400 && packet == null; i++) {
            packet = rtsp.read();
        }
        assertNotNull(packet);
        rtsp.disconnect();
        // After TEARDOWN the connection has no input stream.
        assertNull(rtsp.getInputStream());
    }
}
