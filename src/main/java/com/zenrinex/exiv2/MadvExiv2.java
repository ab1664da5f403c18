package com.zenrinex.exiv2;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the parts of a camera JPEG that the app uses besides EXIF:
 * <ul>
 * <li>the extension (MadvEXIFExtension): an APP9 segment whose payload is "PanoExt\0" followed by
 * ASCII lines "key=value": stitchType=&lt;int&gt;, lut=1 when a LUT blob is embedded, and
 * gyro=&lt;9 or 16 comma-separated numbers&gt;; a photo without it counts as stitched;</li>
 * <li>the embedded LUT blob: the bytes after the image's EOI marker, in the form that
 * FileUtil.extractLUTFiles reads;</li>
 * <li>the GPano XMP packet: an APP1 segment "http://ns.adobe.com/xap/1.0/\0" + XMP that marks the
 * photo as an equirectangular panorama for other viewers.</li>
 * </ul>
 */
public class MadvExiv2 {

    private static final String TAG = "MadvExiv2";

    private static final Charset ASCII = Charset.forName("US-ASCII");
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static final int MARKER_SOS = 0xDA;
    private static final int MARKER_EOI = 0xD9;
    private static final int MARKER_APP1 = 0xE1;
    private static final int MARKER_EXTENSION = 0xE9;
    private static final byte[] EXTENSION_ID = "PanoExt\0".getBytes(ASCII);
    private static final byte[] XMP_ID = "http://ns.adobe.com/xap/1.0/\0".getBytes(ASCII);

    /**
     * Never null: a file that can't be read or carries no extension gives the defaults (stitched, no
     * LUT, no gyro).
     */
    public static MadvEXIFExtension readMadvEXIFExtensionFromJPEG(String jpegPath) {
        MadvEXIFExtension extension = new MadvEXIFExtension();
        byte[] jpeg = readFile(jpegPath);
        List<int[]> segments = headerSegments(jpeg);
        if (segments == null)
            return extension;
        for (int[] segment : segments) {
            if (segment[0] != MARKER_EXTENSION || !startsWith(jpeg, segment[2], segment[3], EXTENSION_ID))
                continue;
            int start = segment[2] + EXTENSION_ID.length;
            String text = new String(jpeg, start, segment[3] - start, ASCII);
            for (String line : text.split("\n")) {
                int equals = line.indexOf('=');
                if (equals < 0)
                    continue;
                String key = line.substring(0, equals).trim();
                String value = line.substring(equals + 1).trim();
                try {
                    if ("stitchType".equals(key)) {
                        extension.stitchType = Integer.parseInt(value);
                    } else if ("lut".equals(key)) {
                        extension.withEmbeddedLUT = "1".equals(value);
                    } else if ("gyro".equals(key)) {
                        String[] numbers = value.split(",");
                        if (numbers.length == 9 || numbers.length == 16) {
                            float[] matrix = new float[numbers.length];
                            for (int i = 0; i < numbers.length; i++)
                                matrix[i] = Float.parseFloat(numbers[i].trim());
                            extension.gyroMatrix = matrix;
                        }
                    }
                } catch (NumberFormatException ex) {
                    Log.w(TAG, "bad extension line '" + line + "' in " + jpegPath);
                }
            }
        }
        return extension;
    }

    /**
     * Byte offset of the LUT blob that follows the image data, or 0 when nothing follows it.
     */
    public static long readLUTOffsetInJPEG(String jpegPath) {
        byte[] jpeg = readFile(jpegPath);
        List<int[]> segments = headerSegments(jpeg);
        if (segments == null || segments.isEmpty() || segments.get(segments.size() - 1)[0] != MARKER_SOS)
            return 0;
        int end = endOfImage(jpeg, segments.get(segments.size() - 1)[1]);
        return (end > 0 && end < jpeg.length) ? end : 0;
    }

    /**
     * Rewrites the photo with a GPano XMP packet (equirectangular, the full image as the panorama),
     * replacing any XMP packet it had. Other segments, the image data and anything after it are
     * kept.
     */
    public static void setXmpGPanoPacket(String jpegPath) {
        byte[] jpeg = readFile(jpegPath);
        List<int[]> segments = headerSegments(jpeg);
        if (segments == null || segments.isEmpty() || segments.get(segments.size() - 1)[0] != MARKER_SOS) {
            Log.e(TAG, "setXmpGPanoPacket : not a JPEG : " + jpegPath);
            return;
        }
        int width = 0, height = 0;
        for (int[] segment : segments) {
            int marker = segment[0];
            boolean startOfFrame = marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC;
            if (startOfFrame && segment[3] - segment[2] >= 5) {
                height = ((jpeg[segment[2] + 1] & 0xFF) << 8) | (jpeg[segment[2] + 2] & 0xFF);
                width = ((jpeg[segment[2] + 3] & 0xFF) << 8) | (jpeg[segment[2] + 4] & 0xFF);
                break;
            }
        }
        byte[] xmpSegment = xmpSegment(width, height);

        ByteArrayOutputStream out = new ByteArrayOutputStream(jpeg.length + xmpSegment.length);
        out.write(jpeg, 0, 2);
        boolean xmpWritten = false;
        int imageStart = segments.get(segments.size() - 1)[1];
        for (int[] segment : segments) {
            if (segment[0] == MARKER_SOS)
                break;
            if (segment[0] == MARKER_APP1 && startsWith(jpeg, segment[2], segment[3], XMP_ID))
                continue;
            // The packet goes after the leading JFIF (APP0) and Exif (APP1) segments.
            if (!xmpWritten && segment[0] != 0xE0 && segment[0] != MARKER_APP1) {
                out.write(xmpSegment, 0, xmpSegment.length);
                xmpWritten = true;
            }
            out.write(jpeg, segment[1], segment[3] - segment[1]);
        }
        if (!xmpWritten)
            out.write(xmpSegment, 0, xmpSegment.length);
        out.write(jpeg, imageStart, jpeg.length - imageStart);

        File file = new File(jpegPath);
        File tmpFile = new File(jpegPath + ".xmp.tmp");
        try {
            FileOutputStream fos = new FileOutputStream(tmpFile);
            try {
                out.writeTo(fos);
            } finally {
                fos.close();
            }
            if (!tmpFile.renameTo(file))
                throw new IOException("rename failed");
        } catch (IOException ex) {
            Log.e(TAG, "setXmpGPanoPacket : " + jpegPath, ex);
            tmpFile.delete();
        }
    }

    private static byte[] xmpSegment(int width, int height) {
        String xmp = "<?xpacket begin=\"\uFEFF\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>\n"
                + "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\">\n"
                + " <rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">\n"
                + "  <rdf:Description rdf:about=\"\" xmlns:GPano=\"http://ns.google.com/photos/1.0/panorama/\"\n"
                + "    GPano:UsePanoramaViewer=\"True\"\n"
                + "    GPano:ProjectionType=\"equirectangular\"\n"
                + "    GPano:CroppedAreaImageWidthPixels=\"" + width + "\"\n"
                + "    GPano:CroppedAreaImageHeightPixels=\"" + height + "\"\n"
                + "    GPano:FullPanoWidthPixels=\"" + width + "\"\n"
                + "    GPano:FullPanoHeightPixels=\"" + height + "\"\n"
                + "    GPano:CroppedAreaLeftPixels=\"0\"\n"
                + "    GPano:CroppedAreaTopPixels=\"0\"/>\n"
                + " </rdf:RDF>\n"
                + "</x:xmpmeta>\n"
                + "<?xpacket end=\"w\"?>";
        byte[] packet = xmp.getBytes(UTF8);
        int length = 2 + XMP_ID.length + packet.length;
        byte[] segment = new byte[2 + length];
        segment[0] = (byte) 0xFF;
        segment[1] = (byte) MARKER_APP1;
        segment[2] = (byte) (length >> 8);
        segment[3] = (byte) length;
        System.arraycopy(XMP_ID, 0, segment, 4, XMP_ID.length);
        System.arraycopy(packet, 0, segment, 4 + XMP_ID.length, packet.length);
        return segment;
    }

    /**
     * The segments before the image data, each {marker, offset of its 0xFF, payload start, end},
     * ending with the SOS marker's entry when there is one; null if this is not a JPEG.
     */
    private static List<int[]> headerSegments(byte[] jpeg) {
        if (jpeg == null || jpeg.length < 4 || (jpeg[0] & 0xFF) != 0xFF || (jpeg[1] & 0xFF) != 0xD8)
            return null;
        List<int[]> segments = new ArrayList<>();
        int pos = 2;
        while (pos + 4 <= jpeg.length && (jpeg[pos] & 0xFF) == 0xFF) {
            int marker = jpeg[pos + 1] & 0xFF;
            if (marker == 0xFF) {
                pos++;
                continue;
            }
            if (marker == MARKER_SOS) {
                segments.add(new int[]{marker, pos, pos, pos});
                break;
            }
            if (marker == MARKER_EOI)
                break;
            int end = pos + 2 + (((jpeg[pos + 2] & 0xFF) << 8) | (jpeg[pos + 3] & 0xFF));
            if (end < pos + 4 || end > jpeg.length)
                break;
            segments.add(new int[]{marker, pos, pos + 4, end});
            pos = end;
        }
        return segments;
    }

    /**
     * Offset just past the EOI marker, walking the scans from the first SOS; -1 if there is none.
     */
    private static int endOfImage(byte[] jpeg, int pos) {
        while (pos + 2 <= jpeg.length) {
            int marker = jpeg[pos + 1] & 0xFF;
            if (marker == MARKER_EOI)
                return pos + 2;
            if (pos + 4 > jpeg.length)
                return -1;
            pos += 2 + (((jpeg[pos + 2] & 0xFF) << 8) | (jpeg[pos + 3] & 0xFF));
            if (marker != MARKER_SOS)
                continue;
            // Entropy-coded data: 0xFF is followed by a stuffed 0x00, a restart marker or fill.
            while (pos + 1 < jpeg.length) {
                if ((jpeg[pos] & 0xFF) != 0xFF) {
                    pos++;
                    continue;
                }
                int next = jpeg[pos + 1] & 0xFF;
                if (next == 0xFF)
                    pos++;
                else if (next == 0x00 || (next >= 0xD0 && next <= 0xD7))
                    pos += 2;
                else
                    break;
            }
        }
        return -1;
    }

    private static boolean startsWith(byte[] data, int start, int end, byte[] prefix) {
        if (end - start < prefix.length)
            return false;
        for (int i = 0; i < prefix.length; i++) {
            if (data[start + i] != prefix[i])
                return false;
        }
        return true;
    }

    private static byte[] readFile(String path) {
        if (path == null)
            return null;
        try {
            RandomAccessFile file = new RandomAccessFile(path, "r");
            try {
                byte[] data = new byte[(int) file.length()];
                file.readFully(data);
                return data;
            } finally {
                file.close();
            }
        } catch (IOException ex) {
            Log.e(TAG, "can't read " + path + " : " + ex.getMessage());
            return null;
        }
    }
}
