/*
 * Drives SeedUploadTask and AsyncFileUploader with generated files. A callback recorder gives the
 * order of callbacks, and StandIns.backend lists what it received under "upload". Each test writes
 * files into the app's files directory and runs an upload. It then checks that the expected
 * callback came last and that the last stored object matches the local file byte for byte.
 */
package com.zenrinex.madv.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import foundation.helper.SystemInfo;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Screens;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class SeedUploadTaskTest {

    private static File file(String name, int size) throws Exception {
        // Seeding Random with the size makes the content repeatable, so a given size always yields
        // the same bytes.
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Files.write(file.toPath(), data);
        return file;
    }

    /** A callback that adds the name of each call it gets ("onExecuteUploaderSuccess", ...) to calls. */
    private static AsyncFileUploader.AsyncFileUploaderCallBack recorder(List<String> calls) {
        // A dynamic proxy implements the callback interface, so each call is recorded by method
        // name without a hand-written implementation.
        return (AsyncFileUploader.AsyncFileUploaderCallBack) Proxy.newProxyInstance(
                SeedUploadTaskTest.class.getClassLoader(), new Class<?>[]{AsyncFileUploader.AsyncFileUploaderCallBack.class},
                (proxy, method, args) -> calls.add(method.getName()));
    }

    /** Runs the seed's upload; the callbacks it got, by name. */
    private static List<String> upload(SeedUploadTask.Seed seed) {
        List<String> calls = new ArrayList<>();
        // A fresh recorder replaces any earlier callback, so a seed reused for a second upload
        // reports into a new list.
        seed.hostCallback = recorder(calls);
        // Callers read the list right after this returns, so they rely on the callbacks having
        // arrived during upload().
        SeedUploadTask.obtain(seed).upload();
        return calls;
    }

    private static Map<String, String> lastUpload() {
        List<Map<String, String>> uploads = StandIns.backend.received("upload");
        // The most recent upload is the last in the list; an empty list throws and fails the test.
        return uploads.get(uploads.size() - 1);
    }

    /** The thumbnail goes up in one PUT, the 13 MB video in three signed parts joined at completion. */
    @Test
    public void mediaUploadedToTheObjectStore() throws Exception {
        SeedUploadTask.Seed seed = new SeedUploadTask.Seed();
        seed.thumbFile = file("thumb.png", 4096).getPath();
        seed.thumbObjectName = "thumb-1.png";
        File video = file("VID_1.MP4", 13 * 1024 * 1024);
        seed.hostFile = video.getPath();
        seed.hostObjectName = "video-1.mp4";
        seed.mediaType = 1;
        List<String> calls = upload(seed);

        // Success must be the final callback, after any earlier ones.
        assertEquals("onExecuteUploaderSuccess", calls.get(calls.size() - 1));
        Map<String, String> stored = lastUpload();
        // The video is the last object stored, so it went up after the thumbnail.
        assertEquals("video-1.mp4", stored.get("object"));
        // Byte equality over the 13 MB file shows the parts were joined in order with nothing
        // lost.
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(new File(stored.get("path")).toPath()));
    }

    /** The uploader task stores one file under its object name and reports success. */
    @Test
    public void asyncUploaderStoresTheFile() throws Exception {
        File photo = file("IMG_3.JPG", 4096);
        List<String> calls = new ArrayList<>();
        // execute() runs the upload asynchronously, hence the wait for the recorded success.
        new AsyncFileUploader(photo.getPath(), new FDSParam("photo-3.jpg"), recorder(calls)).execute(photo.getPath());
        Screens.waitFor("uploaded", () -> calls.contains("onExecuteUploaderSuccess"));
        assertEquals("photo-3.jpg", lastUpload().get("object"));
    }

    /** The social upload goes in sections with the user's token; an expired token is reported as such. */
    @Test
    public void socialUploadAndExpiredToken() throws Exception {
        SeedUploadTask.Seed seed = new SeedUploadTask.Seed();
        seed.forWb = true;
        File photo = file("IMG_2.JPG", 600 * 1024);
        seed.hostFile = photo.getPath();
        seed.wbStatusText = "360 photo";
        // The token is set in SystemInfo before each run, and that alone decides which outcome the
        // upload reports.
        SystemInfo.setWbAccessToken("standin-access-token");
        List<String> calls = upload(seed);

        assertEquals("onExecuteUploaderSuccess", calls.get(calls.size() - 1));
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(lastUpload().get("path")).toPath()));
        // The same seed runs again with the token "expired"; the last callback must then be the
        // invalid-token one.
        SystemInfo.setWbAccessToken("expired");
        calls = upload(seed);
        assertEquals("onWbAccessTokenInvalidate", calls.get(calls.size() - 1));
    }
}
