/*
 * Decodes a single H.264 frame that follows a fixed 22-byte prefix, using the jcodec decoder. One
 * method converts the decoded picture to RGB and packs it into an ARGB_8888 Bitmap; the other
 * returns the decoded planes unchanged. Each call builds its own decoder and buffers, so calls
 * share no state.
 */
package com.zenrinex.android.media;

import android.graphics.Bitmap;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;
import org.jcodec.scale.Transform;

public class ThumbnailExtractor {

    private static String TAG = "ThumbnailExtractor";
    /**
     * Bytes stripped from the start of every input; an input shorter than this makes a negative
     * array size, which throws NegativeArraySizeException.
     */
    private static int H264_FRAME_DATA_OFFSET_AMBA = 22;

    /**
     * The Bitmap takes the cropped size reported by the decoder, not the 1500x750 buffer size, and
     * every pixel is fully opaque.
     */
    public static Bitmap getThumbBitmapFromOneFrame(byte[] frame) {
        int nH264FrameLength = frame.length - H264_FRAME_DATA_OFFSET_AMBA;

        byte[] data = new byte[nH264FrameLength];
          for(int i = 0; i <nH264FrameLength; i++) {
            data[i] = frame[H264_FRAME_DATA_OFFSET_AMBA + i];
          }
        Log.v(TAG, "start decode one frame");
        ByteBuffer bb = ByteBuffer.wrap(data);

        H264Decoder decoder = new H264Decoder();

        // Preallocated buffer handed to decodeFrame; the returned Picture carries the actual size
        // and crop.
        Picture out = Picture.create(1500, 750, ColorSpace.YUV420);
        Picture real = decoder.decodeFrame(bb, out.getData());
        Log.v(TAG, "end decode one frame");

        Transform transform = ColorUtil.getTransform(real.getColor(), ColorSpace.RGB);
        Picture rgb = Picture.create(real.getWidth(), real.getHeight(), ColorSpace.RGB,
                real.getCrop());
        transform.transform(real, rgb);
        Log.v(TAG, "decode ok return bitmap");

        int[] srcData = rgb.getPlaneData(0);

        // Sized for full width times height, which is at least the cropped area the loop fills.
        int[] packed = new int[rgb.getWidth() * rgb.getHeight()];

        Bitmap bitmap = Bitmap
                .createBitmap(rgb.getCroppedWidth(), rgb.getCroppedHeight(), Bitmap.Config.ARGB_8888);
        // source holds three interleaved components per pixel; skip the cropped part of each row
        int i = 0, i_s, i_r;
        for (i_s = 0, i_r = 0; i_r < rgb.getCroppedHeight(); i_s += (rgb.getWidth() - rgb.getCroppedWidth()) * 3, i_r++) {
            for (int j = 0; j < rgb.getCroppedWidth(); j++, i_s += 3, i++) {
                // Packs one pixel: components 0x12, 0x34, 0x56 become 0xFF123456.
                packed[i] = (0xff << 24) | (srcData[i_s] << 16) | (srcData[i_s + 1] << 8)
                        | srcData[i_s + 2];
            }
        }

        bitmap.copyPixelsFromBuffer(IntBuffer.wrap(packed));
        Log.v(TAG, "decode ok return bitmap");
        return bitmap;
    }

    /**
     * Returns the plane arrays of the decoded picture without color conversion, decoded into a
     * buffer preallocated at 3456x1800.
     */
    public static int[][] getThumbFromOneFrame(byte[] frame) {
        int nH264FrameLength = frame.length - H264_FRAME_DATA_OFFSET_AMBA;

        byte[] data = new byte[nH264FrameLength];
        for(int i = 0; i <nH264FrameLength; i++) {
            data[i] = frame[H264_FRAME_DATA_OFFSET_AMBA + i];
        }
        Log.v(TAG, "start decode one frame");
        ByteBuffer bb = ByteBuffer.wrap(data);

        H264Decoder decoder = new H264Decoder();
        Picture out = Picture.create(3456, 1800, ColorSpace.YUV420);
        Picture real = decoder.decodeFrame(bb, out.getData());
        Log.v(TAG, "end decode one frame");

        return real.getData();
    }

}
