/*
 * Builds small JPEGs with a chosen segment put right after the start-of-image marker and chosen
 * bytes appended after the image. It then checks what MadvExiv2 reads back from them: the camera
 * extension values, the offset of the trailing LUT bytes, and the XMP panorama packet it writes.
 * Each test combines jpeg() with extensionSegment(). The segment sits ahead of every segment the
 * encoder wrote, and the trailer follows its end-of-image marker, so the trailer always starts at
 * file length minus trailer length.
 */
package com.zenrinex.exiv2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MadvExiv2Test {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A 64x32 JPEG with the given segment after SOI and the given bytes after EOI. */
    public static File jpeg(File file, byte[] segment, byte[] trailer) throws Exception {
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, image);
        byte[] data = image.toByteArray();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Bytes 0 and 1 are the FF D8 start-of-image marker, so the extra segment comes before
            // the encoder's own segments; an empty segment leaves the encoder output as it was.
            out.write(data, 0, 2);
            out.write(segment);
            out.write(data, 2, data.length - 2);
            // The trailer follows the encoder's end-of-image marker, so its first byte sits at
            // file.length() - trailer.length.
            out.write(trailer);
        }
        return file;
    }

    public static byte[] extensionSegment(String text) {
        // The text follows an 8-byte NUL-terminated tag; US_ASCII gives one byte per character, so
        // payload.length is the byte count.
        byte[] payload = ("PanoExt\0" + text).getBytes(StandardCharsets.US_ASCII);
        byte[] segment = new byte[4 + payload.length];
        segment[0] = (byte) 0xFF;
        segment[1] = (byte) 0xE9;
        // The big-endian length field counts its own two bytes plus the payload, but not the FF E9
        // marker. For "stitchType=1\nlut=1\n" the payload is 8 + 19 = 27 bytes, the field is 29
        // (00 1D) and the whole segment is 31 bytes.
        segment[2] = (byte) ((payload.length + 2) >> 8);
        segment[3] = (byte) (payload.length + 2);
        System.arraycopy(payload, 0, segment, 4, payload.length);
        return segment;
    }

    @Test
    public void readsTheCameraExtensionAndFindsTheEmbeddedLUT() throws Exception {
        // The five bytes after end-of-image are where readLUTOffsetInJPEG must point, hence the
        // file.length() - 5 below.
        File file = jpeg(tmp.newFile("a.jpg"), extensionSegment("stitchType=2\nlut=1\ngyro=1,0,0,0,0,-1,0,1,0\n"), new byte[]{0, 0, 0, 1, 9});

        MadvEXIFExtension ext = MadvExiv2.readMadvEXIFExtensionFromJPEG(file.getPath());

        assertEquals(2, ext.stitchType);
        assertTrue(ext.withEmbeddedLUT);
        assertArrayEquals(new float[]{1, 0, 0, 0, 0, -1, 0, 1, 0}, ext.gyroMatrix, 0);
        assertEquals(file.length() - 5, MadvExiv2.readLUTOffsetInJPEG(file.getPath()));
        // With stitchType 2 and lut=1, the bundle reports the picture as not stitched.
        assertFalse(new EXIFDataBundle(file.getPath()).isStitchedPicture());
    }

    @Test
    public void aPhotoWithoutExtensionIsStitchedAndAMissingFileGivesDefaults() throws Exception {
        // An empty segment and an empty trailer give the plain encoder output, with no extension
        // and nothing after end-of-image.
        File file = jpeg(tmp.newFile("b.jpg"), new byte[0], new byte[0]);

        assertEquals(0, MadvExiv2.readMadvEXIFExtensionFromJPEG(file.getPath()).stitchType);
        assertEquals(0, MadvExiv2.readLUTOffsetInJPEG(file.getPath()));
        // A path that was never created still returns an extension object holding default values
        // rather than failing.
        MadvEXIFExtension missing = MadvExiv2.readMadvEXIFExtensionFromJPEG(new File(tmp.getRoot(), "none.jpg").getPath());
        assertEquals(0, missing.stitchType);
        assertFalse(missing.withEmbeddedLUT);
    }

    @Test
    public void gPanoPacketIsWrittenOnceAndReadBackWithExifAndLUTKept() throws Exception {
        byte[] lut = {0, 0, 0, 2, 7, 7};
        File file = jpeg(tmp.newFile("c.jpg"), extensionSegment("stitchType=1\nlut=1\n"), lut);
        // Writing Make through ExifInterface first gives the file an EXIF block; that block
        // surviving shows setXmpGPanoPacket keeps existing metadata.
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_MAKE, "Maker");
        exif.saveAttributes();

        // Calling it twice checks that the second call adds no second packet.
        MadvExiv2.setXmpGPanoPacket(file.getPath());
        MadvExiv2.setXmpGPanoPacket(file.getPath());

        ExifInterface read = new ExifInterface(file.getPath());
        String xmp = read.getAttribute(ExifInterface.TAG_XMP);
        assertTrue(xmp, xmp.contains("GPano:ProjectionType=\"equirectangular\""));
        // The width and height match the 64x32 bitmap that jpeg() encodes.
        assertTrue(xmp, xmp.contains("GPano:FullPanoWidthPixels=\"64\"") && xmp.contains("GPano:FullPanoHeightPixels=\"32\""));
        // ISO_8859_1 maps each byte to one char, so the searches run over the raw file bytes,
        // including any copy that ExifInterface would not return.
        String all = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        assertEquals(all.indexOf("GPano:UsePanoramaViewer"), all.lastIndexOf("GPano:UsePanoramaViewer"));
        assertEquals("Maker", read.getAttribute(ExifInterface.TAG_MAKE));
        assertEquals(1, MadvExiv2.readMadvEXIFExtensionFromJPEG(file.getPath()).stitchType);
        // The LUT offset is still the file length minus the six trailer bytes, so the packet went
        // in before them and the trailer stayed at the end.
        assertEquals(file.length() - lut.length, MadvExiv2.readLUTOffsetInJPEG(file.getPath()));
    }
}
