package com.zenrinex.exiv2;

import android.media.ExifInterface;
import android.util.Log;

import java.io.IOException;

/**
 * The EXIF fields of a photo that the app shows. A file without EXIF gives nulls, 0 and NaN.
 */
public class EXIFDataBundle {

    private static final String TAG = "EXIFDataBundle";

    private final String jpegPath;
    private ExifInterface exif = null;

    public EXIFDataBundle(String jpegPath) {
        this.jpegPath = jpegPath;
        try {
            exif = new ExifInterface(jpegPath);
        } catch (IOException ex) {
            Log.e(TAG, "can't read EXIF of " + jpegPath + " : " + ex.getMessage());
        }
    }

    private String attribute(String tag) {
        return exif != null ? exif.getAttribute(tag) : null;
    }

    /**
     * "yyyy:MM:dd HH:mm:ss" as EXIF writes it: when the photo was taken, else when it was saved.
     */
    public String getDateTime() {
        String dateTime = attribute(ExifInterface.TAG_DATETIME_ORIGINAL);
        return dateTime != null ? dateTime : attribute(ExifInterface.TAG_DATETIME);
    }

    public String getMaker() {
        return attribute(ExifInterface.TAG_MAKE);
    }

    public String getDeviceModel() {
        return attribute(ExifInterface.TAG_MODEL);
    }

    /**
     * Seconds, as a fraction "1/n" below one second ("1/120"), else as a number ("2").
     */
    public String getExposureTime() {
        if (exif == null || attribute(ExifInterface.TAG_EXPOSURE_TIME) == null)
            return null;
        double seconds = exif.getAttributeDouble(ExifInterface.TAG_EXPOSURE_TIME, 0);
        if (seconds > 0 && seconds < 1)
            return "1/" + Math.round(1 / seconds);
        return seconds == Math.rint(seconds) ? String.valueOf((long) seconds) : String.valueOf(seconds);
    }

    /**
     * Exposure compensation in EV, e.g. "-0.7"; null when not recorded.
     */
    public String getExposureBiasValue() {
        if (exif == null || attribute(ExifInterface.TAG_EXPOSURE_BIAS_VALUE) == null)
            return null;
        double bias = exif.getAttributeDouble(ExifInterface.TAG_EXPOSURE_BIAS_VALUE, 0);
        return String.valueOf(Math.round(bias * 10) / 10.0);
    }

    /**
     * 0 when not recorded.
     */
    public int getISOSpeed() {
        return exif != null ? exif.getAttributeInt(ExifInterface.TAG_ISO_SPEED_RATINGS, 0) : 0;
    }

    /**
     * Degrees east; NaN when no GPS fix is recorded.
     */
    public double getLongitude() {
        float[] latLong = new float[2];
        return (exif != null && exif.getLatLong(latLong)) ? latLong[1] : Double.NaN;
    }

    /**
     * Degrees north; NaN when no GPS fix is recorded.
     */
    public double getLatitude() {
        float[] latLong = new float[2];
        return (exif != null && exif.getLatLong(latLong)) ? latLong[0] : Double.NaN;
    }

    /**
     * False for a camera photo whose lenses' images still need stitching.
     */
    public boolean isStitchedPicture() {
        return MadvExiv2.readMadvEXIFExtensionFromJPEG(jpegPath).stitchType == 0;
    }
}
