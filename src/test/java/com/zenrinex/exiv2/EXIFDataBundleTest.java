/*
 * Writes EXIF tags into a JPEG with ExifInterface and checks how EXIFDataBundle reads them back,
 * including the formats it converts them to. It also checks what the bundle returns for a JPEG
 * without EXIF.
 */
package com.zenrinex.exiv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.ExifInterface;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EXIFDataBundleTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsTheShownFieldsOfAPhoto() throws Exception {
        File file = MadvExiv2Test.jpeg(tmp.newFile("a.jpg"), new byte[0], new byte[0]);
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2020:07:15 10:20:30");
        exif.setAttribute(ExifInterface.TAG_MAKE, "Maker");
        exif.setAttribute(ExifInterface.TAG_MODEL, "360 Camera");
        exif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, "0.008");
        exif.setAttribute(ExifInterface.TAG_EXPOSURE_BIAS_VALUE, "-7/10");
        exif.setAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS, "200");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "22/1,30/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "S");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "114/1,15/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        // The tags are saved to the file before the bundle is built from its path.
        exif.saveAttributes();

        EXIFDataBundle bundle = new EXIFDataBundle(file.getPath());

        assertEquals("2020:07:15 10:20:30", bundle.getDateTime());
        assertEquals("Maker", bundle.getMaker());
        assertEquals("360 Camera", bundle.getDeviceModel());
        // An exposure of 0.008 s is shown as a fraction, since 1 / 0.008 = 125.
        assertEquals("1/125", bundle.getExposureTime());
        // The rational -7/10 comes back as the decimal -0.7.
        assertEquals("-0.7", bundle.getExposureBiasValue());
        assertEquals(200, bundle.getISOSpeed());
        // Degrees, minutes and seconds become decimal degrees: 22 + 30/60 = 22.5 is negated for
        // the S reference, and 114 + 15/60 = 114.25 stays positive for E.
        assertEquals(-22.5, bundle.getLatitude(), 1e-4);
        assertEquals(114.25, bundle.getLongitude(), 1e-4);
        assertTrue(bundle.isStitchedPicture());
    }

    @Test
    public void aPhotoWithoutExifGivesNoValues() throws Exception {
        EXIFDataBundle bundle = new EXIFDataBundle(MadvExiv2Test.jpeg(tmp.newFile("b.jpg"), new byte[0], new byte[0]).getPath());

        // Missing text fields come back as null and missing coordinates as NaN, not 0.
        assertNull(bundle.getExposureTime());
        assertNull(bundle.getExposureBiasValue());
        assertTrue(Double.isNaN(bundle.getLatitude()) && Double.isNaN(bundle.getLongitude()));
    }
}
