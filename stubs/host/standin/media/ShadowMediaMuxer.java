// Stands in for the device's MP4 muxer behind android.media.MediaMuxer (its native part is not
// here): a Robolectric shadow, registered in robolectric.properties, that writes the samples it is
// given into an MP4 file as the device does: ftyp, mdat with the samples in the order they come,
// then moov with one trak per added track (sample sizes, times, offsets, sync samples).
package standin.media;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaMuxer.class)
public class ShadowMediaMuxer {

    /** Track times are kept in microseconds. */
    private static final int TIMESCALE = 1000000;

    private static class Track {
        final MediaFormat format;
        final List<Integer> sizes = new ArrayList<Integer>();
        final List<Long> timesUs = new ArrayList<Long>();
        final List<Long> offsets = new ArrayList<Long>();
        final List<Integer> syncSamples = new ArrayList<Integer>();

        Track(MediaFormat format) {
            this.format = format;
        }

        boolean isVideo() {
            String mime = format.getString(MediaFormat.KEY_MIME);
            return mime != null && mime.startsWith("video/");
        }
    }

    private final List<Track> tracks = new ArrayList<Track>();
    private RandomAccessFile file;
    private long mdatStart;

    @Implementation
    protected void __constructor__(String path, int format) throws IOException {
        file = new RandomAccessFile(path, "rw");
        file.setLength(0);
        file.write(box("ftyp", ascii("isom"), ints(0x200), ascii("isomiso2avc1mp41")));
        mdatStart = file.getFilePointer();
        // A 64-bit mdat: size 1, the type, then the real size patched in at stop().
        file.write(ints(1));
        file.write(ascii("mdat"));
        file.write(new byte[8]);
    }

    @Implementation
    protected synchronized int addTrack(MediaFormat format) {
        if (file == null) {
            throw new IllegalStateException("Muxer is not initialized.");
        }
        tracks.add(new Track(format));
        return tracks.size() - 1;
    }

    @Implementation
    protected void start() {
    }

    @Implementation
    protected void setOrientationHint(int degrees) {
    }

    @Implementation
    protected void setLocation(float latitude, float longitude) {
    }

    @Implementation
    protected synchronized void writeSampleData(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo info) {
        // An invalid track index gives IllegalStateException here, where MediaMuxer throws
        // IllegalArgumentException.
        if (file == null || trackIndex < 0 || trackIndex >= tracks.size()) {
            throw new IllegalStateException("writeSampleData to track " + trackIndex);
        }
        byte[] data = new byte[info.size];
        ByteBuffer source = byteBuf.duplicate();
        source.position(info.offset);
        source.get(data);
        Track track = tracks.get(trackIndex);
        try {
            track.offsets.add(file.getFilePointer());
            file.write(data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        track.sizes.add(info.size);
        track.timesUs.add(info.presentationTimeUs);
        if ((info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
            track.syncSamples.add(track.sizes.size());
        }
    }

    @Implementation
    protected synchronized void stop() {
        if (file == null) {
            throw new IllegalStateException("Muxer is not started.");
        }
        try {
            long end = file.getFilePointer();
            file.seek(mdatStart + 8);
            file.writeLong(end - mdatStart);
            file.seek(end);
            file.write(moov());
            file.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            file = null;
        }
    }

    @Implementation
    protected synchronized void release() {
        if (file != null) {
            try {
                file.close();
            } catch (IOException ignored) {
            }
            file = null;
        }
    }

    private byte[] moov() {
        long durationUs = 0;
        List<byte[]> parts = new ArrayList<byte[]>();
        parts.add(null);
        for (int i = 0; i < tracks.size(); i++) {
            Track track = tracks.get(i);
            long trackDurationUs = duration(track);
            durationUs = Math.max(durationUs, trackDurationUs);
            parts.add(trak(track, i + 1, trackDurationUs));
        }
        parts.set(0, box("mvhd", ints(0, 0, 0, 1000, (int) (durationUs / 1000), 0x10000), new byte[]{1, 0},
                new byte[10], matrix(), new byte[24], ints(tracks.size() + 1)));
        return box("moov", parts.toArray(new byte[0][]));
    }

    /** From the first sample's time to the last one's end (taken as one more of the last step). */
    private static long duration(Track track) {
        int n = track.timesUs.size();
        if (n == 0) {
            return 0;
        }
        long step = n > 1 ? track.timesUs.get(n - 1) - track.timesUs.get(n - 2) : 0;
        return track.timesUs.get(n - 1) - track.timesUs.get(0) + step;
    }

    private static byte[] trak(Track track, int id, long durationUs) {
        boolean video = track.isVideo();
        int width = video ? track.format.getInteger(MediaFormat.KEY_WIDTH) : 0;
        int height = video ? track.format.getInteger(MediaFormat.KEY_HEIGHT) : 0;
        byte[] tkhd = box("tkhd", ints(3, 0, 0, id, 0, (int) (durationUs / 1000), 0, 0, 0),
                new byte[]{video ? 0 : (byte) 1, 0, 0, 0}, matrix(), ints(width << 16, height << 16));
        byte[] mdhd = box("mdhd", ints(0, 0, 0, TIMESCALE, (int) durationUs), new byte[]{0x55, (byte) 0xc4, 0, 0});
        byte[] hdlr = box("hdlr", ints(0, 0), ascii(video ? "vide" : "soun"), new byte[12],
                ascii(video ? "VideoHandle\0" : "SoundHandle\0"));
        byte[] header = video ? box("vmhd", ints(1, 0, 0)) : box("smhd", ints(0, 0));
        byte[] dinf = box("dinf", box("dref", ints(0, 1), box("url ", ints(1))));
        List<byte[]> stbl = new ArrayList<byte[]>();
        // The sample entries carry no codec configuration from the format's csd buffers, which
        // MediaMuxer writes into the file.
        stbl.add(box("stsd", ints(0, 1), video ? visualEntry(track.format, width, height) : audioEntry(track.format)));
        stbl.add(box("stts", times(track)));
        if (video) {
            stbl.add(box("stss", ints(0, track.syncSamples.size()), ints(toArray(track.syncSamples))));
        }
        stbl.add(box("stsz", ints(0, 0, track.sizes.size()), ints(toArray(track.sizes))));
        stbl.add(box("stsc", ints(0, 1, 1, 1, 1)));
        int[] offsets = new int[track.offsets.size()];
        for (int i = 0; i < offsets.length; i++) {
            offsets[i] = (int) (long) track.offsets.get(i);
        }
        stbl.add(box("stco", ints(0, offsets.length), ints(offsets)));
        return box("trak", tkhd, box("mdia", mdhd, hdlr,
                box("minf", header, dinf, box("stbl", stbl.toArray(new byte[0][])))));
    }

    /** stts: runs of equal steps between sample times; the last sample repeats the step before it. */
    private static byte[] times(Track track) {
        ByteArrayOutputStream runs = new ByteArrayOutputStream();
        int n = track.timesUs.size();
        int count = 0;
        int runCount = 0;
        long runDelta = -1;
        for (int i = 0; i < n; i++) {
            long delta = i + 1 < n ? track.timesUs.get(i + 1) - track.timesUs.get(i)
                    : (n > 1 ? track.timesUs.get(i) - track.timesUs.get(i - 1) : 0);
            delta = Math.max(0, delta);
            if (delta != runDelta && runCount > 0) {
                runs.write(ints(runCount, (int) runDelta), 0, 8);
                count++;
                runCount = 0;
            }
            runDelta = delta;
            runCount++;
        }
        if (runCount > 0) {
            runs.write(ints(runCount, (int) runDelta), 0, 8);
            count++;
        }
        return concat(ints(0, count), runs.toByteArray());
    }

    private static byte[] visualEntry(MediaFormat format, int width, int height) {
        String mime = format.getString(MediaFormat.KEY_MIME);
        byte[] entry = new byte[78];
        entry[7] = 1; // data reference index
        entry[24] = (byte) (width >> 8);
        entry[25] = (byte) width;
        entry[26] = (byte) (height >> 8);
        entry[27] = (byte) height;
        System.arraycopy(ints(0x480000, 0x480000, 0), 0, entry, 28, 12);
        entry[41] = 1; // frame count
        entry[75] = 0x18; // depth
        entry[76] = (byte) 0xff; // pre-defined -1
        entry[77] = (byte) 0xff;
        return box(MediaFormat.MIMETYPE_VIDEO_HEVC.equals(mime) ? "hvc1" : "avc1", entry);
    }

    private static byte[] audioEntry(MediaFormat format) {
        int channels = format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)
                ? format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 2;
        int rate = format.containsKey(MediaFormat.KEY_SAMPLE_RATE)
                ? format.getInteger(MediaFormat.KEY_SAMPLE_RATE) : 48000;
        byte[] entry = new byte[28];
        entry[7] = 1; // data reference index
        entry[17] = (byte) channels;
        entry[19] = 16; // bits per sample
        System.arraycopy(ints(rate << 16), 0, entry, 24, 4);
        return box("mp4a", entry);
    }

    private static byte[] matrix() {
        return ints(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000);
    }

    private static int[] toArray(List<Integer> values) {
        int[] array = new int[values.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = values.get(i);
        }
        return array;
    }

    private static byte[] box(String type, byte[]... parts) {
        int size = 8;
        for (byte[] part : parts) {
            size += part.length;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(size);
        out.write(ints(size), 0, 4);
        out.write(ascii(type), 0, 4);
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static byte[] ints(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(4 * values.length);
        for (int value : values) {
            buffer.putInt(value);
        }
        return buffer.array();
    }
}
