/*
 * Checks which lookup-table directory MadvTextureRenderer.lutPathOfSourceURI picks for a JPEG. A
 * photo whose extension segment marks stitchType 1 and carries a LUT blob gets the temp LUT
 * directory, filled from that blob. One marked the same way without a LUT gets the default LUT
 * directory. A photo with no extension segment gets null. The test JPEGs are built in a temporary
 * folder with the MadvExiv2Test helpers.
 */
package com.zenrinex.madv.gles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenrinex.exiv2.MadvExiv2Test;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;

import bootstrap.appContainer.AppStorageManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MadvTextureRendererTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void anUnstitchedPhotoGetsItsEmbeddedOrTheDefaultLUT() throws Exception {
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(blob);
        // Writes eight length-prefixed entries. Each is a 4-byte big-endian length of 3, then
        // three bytes whose last is the entry index 0 to 7.
        for (int i = 0; i < 8; i++) {
            out.writeInt(3);
            out.write(new byte[]{'L', 'U', (byte) i});
        }
        File withLUT = MadvExiv2Test.jpeg(tmp.newFile("a.jpg"), MadvExiv2Test.extensionSegment("stitchType=1\nlut=1\n"), blob.toByteArray());
        File withoutLUT = MadvExiv2Test.jpeg(tmp.newFile("b.jpg"), MadvExiv2Test.extensionSegment("stitchType=1\n"), new byte[0]);
        // An empty segment and an empty payload give a photo with no extension metadata, for which
        // the last assertion expects null.
        File stitched = MadvExiv2Test.jpeg(tmp.newFile("c.jpg"), new byte[0], new byte[0]);

        String embedded = MadvTextureRenderer.lutPathOfSourceURI(withLUT.getPath(), false, null, RuntimeEnvironment.getApplication());
        assertEquals(AppStorageManager.getTempLutDir(), embedded);
        // The extracted r_y_min.png must hold the entry with index 7, the last of the eight
        // written above.
        assertArrayEquals(new byte[]{'L', 'U', 7}, Files.readAllBytes(new File(embedded, "r_y_min.png").toPath()));

        String fallback = MadvTextureRenderer.lutPathOfSourceURI(withoutLUT.getPath(), false, null, RuntimeEnvironment.getApplication());
        assertEquals(AppStorageManager.getLutDirEndWithSeparator(), fallback);
        // Only checks that the default directory holds a non-empty l_x_int.png, not its contents.
        assertTrue(new File(fallback, "l_x_int.png").length() > 0);

        assertNull(MadvTextureRenderer.lutPathOfSourceURI(stitched.getPath(), false, null, RuntimeEnvironment.getApplication()));
    }
}
