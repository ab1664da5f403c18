/*
 * Stores one real JPEG thumbnail through two caches, the local-media disk cache and the camera
 * bitmap cache, and checks that each gives back a path to a file holding the data.
 */
package com.zenrinex.madv.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import module.imagepicker.utils.MVBitmapCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MVThumbnailDiskCacheTest {

    /** Both thumbnail caches keep their entries under keys with a '.' ("x.png", "md5.JPG") and find them again. */
    @Test
    public void thumbnailsAreStoredUnderDottedKeys() throws Exception {
        // This is a relative path, so the test needs the project directory as its working
        // directory; the same bytes serve as the local photo and as the camera thumbnail.
        byte[] jpeg = Files.readAllBytes(new File("stubs/data/backend/files/sample-lake-thumb.jpg").toPath());
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "IMG_0001.JPG");
        Files.write(photo.toPath(), jpeg);

        MVThumbnailDiskCache local = MVThumbnailDiskCache.sharedInstance();
        // The generated thumbnail keeps the source's ".JPG" extension and must not be empty.
        String path = local.getThumbnailDiskPath(photo.getPath(), 0, false, 0);
        assertTrue(path.endsWith(".JPG") && new File(path).length() > 0);
        // The one-argument lookup must find the same file the four-argument call created.
        assertEquals(path, local.getThumbnailDiskPath(photo.getPath()));

        MVBitmapCache camera = MVBitmapCache.sharedInstance();
        String key = MVBitmapCache.thumbnailKey("SD0_DCIM_VID_0001.MP4");
        camera.putThumbnailDataToDisk(key, jpeg);
        // The stored file must hold exactly the bytes passed in, with no re-encoding.
        assertArrayEquals(jpeg, Files.readAllBytes(new File(camera.getThumbnailLocalPath(key)).toPath()));
        assertNotNull(camera.loadThumbnail(key));
    }
}
