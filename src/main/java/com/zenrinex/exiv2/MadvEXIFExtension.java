package com.zenrinex.exiv2;

/**
 * What the camera records about a photo beside its EXIF (see MadvExiv2 for where it is kept).
 */
public class MadvEXIFExtension {

    /** 0: the photo is already stitched; anything else: the lenses' images still need stitching. */
    public int stitchType = 0;
    /** A LUT blob for stitching follows the image data (MadvExiv2.readLUTOffsetInJPEG). */
    public boolean withEmbeddedLUT = false;
    /** The camera's orientation when shooting, 9 (3x3) or 16 (4x4) values row by row; null if unknown. */
    public float[] gyroMatrix = null;
}
