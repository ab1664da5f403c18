/*
 * Declares native JPEG encoding. writeImageToJPEG encodes a whole buffer in one call.
 * startWritingImageToJPEG instead returns a handle that appendImageStrideToJPEG fills band by
 * band, flagging the last band, and releaseJPEGCompressOutput frees it.
 */
package com.zenrinex.madv.utils;

public class ImageUtil {

    public static native void writeImageToJPEG(
            String pszJPEGFileName,
            int iWidth,
            int iHeight,
            int iQuality,
            byte[] pbyImage,
            int iStride,
            int iImageFormat);

    public static native long startWritingImageToJPEG(
            String pszJPEGFileName,
            int iWidth,
            int iHeight,
            int iQuality,
            int iStride,
            int iImageFormat);

    public static native boolean appendImageStrideToJPEG(
            long iJPEGCompressOutputPtr,
            byte[] pbyImage,
            int iHeight,
            int iStride,
            boolean bLastStride);

    public static native void releaseJPEGCompressOutput(long iJPEGCompressOutputPtr);

    static {
        System.loadLibrary("madvframework");
    }
}
