/*
 * Assembles MP4 bytes from nested boxes. box prefixes a big-endian size and a 4-character type,
 * and ints writes big-endian words. write lays out ftyp, an mdat of zeroed 10-byte samples, and a
 * moov whose stco offsets point into that mdat, then appends any trailing boxes.
 */
package com.zenrinex.android.media;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Builds small MP4 files box by box, as the camera and the app lay them out: ftyp, mdat, moov with
 * one video track (and optionally one AAC track), then the given trailing boxes.
 */
public final class Mp4Fixture {
    public static byte[] box(String type, byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The size counts the 8 header bytes, so a box with one 72-byte part has size 80.
        int size = 8;
        for (byte[] part : parts) {
            size += part.length;
        }
        out.write(ints(size), 0, 4);
        out.write(type.getBytes(StandardCharsets.ISO_8859_1), 0, 4);
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    public static byte[] ints(int... values) {
        byte[] b = new byte[values.length * 4];
        for (int i = 0; i < values.length; i++) {
            b[4 * i] = (byte) (values[i] >> 24);
            b[4 * i + 1] = (byte) (values[i] >> 16);
            b[4 * i + 2] = (byte) (values[i] >> 8);
            b[4 * i + 3] = (byte) values[i];
        }
        return b;
    }

    /** A track of frames samples of 10 bytes each at rate per second, all in one chunk at offset. */
    public static byte[] trak(String handler, byte[] sampleEntry, int frames, int rate, int chunkOffset) {
        int[] sizes = new int[frames];
        java.util.Arrays.fill(sizes, 10);
        byte[] stbl = box("stbl",
                box("stsd", ints(0, 1), sampleEntry),
                box("stts", ints(0, 1, frames, 1000)),
                box("stss", ints(0, 1, 1)),
                box("stsz", ints(0, 0, frames), ints(sizes)),
                box("stsc", ints(0, 1, 1, frames, 1)),
                box("stco", ints(0, 1, chunkOffset)));
        return box("trak", box("mdia",
                box("mdhd", ints(0, 0, 0, rate * 1000, frames * 1000, 0)),
                box("hdlr", ints(0, 0), handler.getBytes(StandardCharsets.ISO_8859_1), ints(0, 0, 0), new byte[1]),
                box("minf", stbl)));
    }

    public static byte[] videoEntry(int width, int height) {
        byte[] entry = new byte[70];
        // Width and height go at bytes 24 to 27 of the entry as 16-bit big-endian values, after
        // the 8 sample-entry bytes and 16 predefined and reserved bytes.
        entry[24] = (byte) (width >> 8);
        entry[25] = (byte) width;
        entry[26] = (byte) (height >> 8);
        entry[27] = (byte) height;
        return box("avc1", entry);
    }

    public static byte[] audioEntry() {
        // Two channels of 16-bit samples at 48000 Hz, with the rate stored as 16.16 fixed point.
        return box("mp4a", new byte[16], new byte[]{0, 2, 0, 16, 0, 0, 0, 0}, ints(48000 << 16));
    }

    /** Writes the file: 30 fps video of the given size and frame count, an audio track if asked. */
    public static File write(File file, int width, int height, int frames, boolean audio, byte[]... trailing)
            throws IOException {
        byte[] ftyp = box("ftyp", "isom".getBytes(StandardCharsets.ISO_8859_1), ints(0));
        // Counts 1024-sample AAC frames at 48 kHz over the video's length, using integer division:
        // 60 video frames give 60 * 48000 / 1024 / 30 = 93.
        int audioFrames = audio ? frames * 48000 / 1024 / 30 : 0;
        byte[] mdat = box("mdat", new byte[10 * (frames + audioFrames)]);
        // Samples start right after the mdat header. Since ftyp is 16 bytes, that is offset 24,
        // and the audio chunk follows the video's 10 * frames bytes.
        int dataOffset = ftyp.length + 8;
        byte[] mvhd = box("mvhd", ints(0, 0, 0, 1000, frames * 1000 / 30), new byte[80]);
        byte[] moov = audio
                ? box("moov", mvhd, trak("vide", videoEntry(width, height), frames, 30, dataOffset),
                        trak("soun", audioEntry(), audioFrames, 48000 / 1024, dataOffset + 10 * frames))
                : box("moov", mvhd, trak("vide", videoEntry(width, height), frames, 30, dataOffset));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(ftyp);
            out.write(mdat);
            out.write(moov);
            for (byte[] box : trailing) {
                out.write(box);
            }
        }
        return file;
    }
}
