/*
 * Renders a test JPEG onto itself with MVMediaManagerImpl.renderJPEGToJPEG, using the gyro matrix
 * read back from its extension segment. The output must keep its 64x32 size, and the stitch type
 * read afterwards must be 0.
 */
package com.zenrinex.madv.media;

import static org.junit.Assert.assertEquals;

import android.graphics.BitmapFactory;

import com.zenrinex.exiv2.MadvExiv2;
import com.zenrinex.exiv2.MadvExiv2Test;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RenderJPEGToJPEGTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aCameraPhotoIsRenderedInPlaceWithItsGyroAndKeepsItsSize() throws Exception {
        // The extension segment marks stitchType 1 and carries a nine-value gyro matrix. The size
        // assertions expect the helper's image to be 64x32.
        File photo = MadvExiv2Test.jpeg(tmp.newFile("IMG.JPG"),
                MadvExiv2Test.extensionSegment("stitchType=1\ngyro=1,0,0,0,0,-1,0,1,0\n"), new byte[0]);
        float[] gyro = MadvExiv2.readMadvEXIFExtensionFromJPEG(photo.getPath()).gyroMatrix;

        // Source and destination are the same path, so the file is rewritten in place. The
        // remaining arguments are passed as they stand.
        MVMediaManagerImpl.renderJPEGToJPEG(photo.getPath(), photo.getPath(), 0, 0, false, null, 0, gyro, 3);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes only the dimensions, not the pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo.getPath(), options);
        assertEquals(64, options.outWidth);
        assertEquals(32, options.outHeight);
        assertEquals(0, MadvExiv2.readMadvEXIFExtensionFromJPEG(photo.getPath()).stitchType);
    }
}
