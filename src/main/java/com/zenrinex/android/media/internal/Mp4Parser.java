/*
 * Reads an MP4 file's structure once in parse() and then serves samples from tables held in
 * memory. Each trak becomes a Track of parallel per-sample arrays, and madv children go into the
 * file-level MetaData. After parse, the first video and audio tracks are selected.
 * dequeueAccessUnit reads the next sample of a selected track at its stored offset and advances
 * that track's cursor, while seekTo and selectTrack move the cursor and the selection.
 */
package com.zenrinex.android.media.internal;

import android.media.MediaFormat;

import com.zenrinex.android.media.MetaData;
import com.zenrinex.android.media.TrackInfo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Parser of MP4 (ISO base media) files as the camera and the app write them. A box is a 4-byte
 * big-endian size (header included; 1 = a 64-bit size follows the name, 0 = up to the end of the
 * file), a 4-character name and its payload.
 *
 * From moov it reads the duration (mvhd), each track's handler, sample entry, timing and sample
 * tables, and the positions VideoEncoderCore patches when it inserts its 360 box. From the
 * trailing madv box it reads the camera's and the app's data: lutz (the stitching LUT blob; only
 * its offset is kept), GYRA (gyro records of 36 bytes per frame), DISP (display mode byte), gpsx,
 * caif and CUTP (cut points, one little-endian 32-bit count of seconds each).
 */
public class Mp4Parser extends MediaParser {
    /**
     * Only reported as gyro-size-per-frame; the GYRA payload is handed on whole.
     */
    private static final int GYRO_SIZE_PER_FRAME = 36;
    /**
     * Divides the CUTP length into cut-count: 20 bytes give 5 points, and a partial trailing point
     * is dropped.
     */
    private static final int CUT_SIZE_PER_POINT = 4;
    /**
     * A moov larger than this is skipped rather than read, and parse fails unless another moov is
     * found.
     */
    private static final int MAX_MOOV_SIZE = 64 * 1024 * 1024;
    /**
     * A rate's position in this table is the AAC sampling frequency index written into csd-0.
     */
    private static final int[] AAC_SAMPLE_RATES = {
            96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350
    };

    /**
     * Every trak in moov order, unknown types included; a Track's index is its position here.
     */
    private final ArrayList<Track> mTracks = new ArrayList<Track>();
    /**
     * The tracks that dequeueAccessUnit, seekTo and getFormat work on; parse picks the first of
     * each type and selectTrack changes them.
     */
    private Track mVideoTrack;
    private Track mAudioTrack;
    private long mDurationUs;

    /**
     * Arrays are indexed by 0-based sample number; the length of offsets is the sample count that
     * reads go by.
     */
    private static class Track {
        TrackInfo.TrackType type = TrackInfo.TrackType.UNKNOWN;
        final MediaFormat format = new MediaFormat();
        final MetaData metaData = new MetaData();
        int index;
        long timescale;
        long durationUs;
        /**
         * Tables start empty, so a trak lacking one of them ends with zero samples instead of null
         * arrays.
         */
        long[] timesUs = new long[0];
        int[] sizes = new int[0];
        long[] offsets = new long[0];
        int[] syncSamples; // 1-based sample numbers; null when every sample is a sync sample
        int[] chunkRuns = new int[0]; // pairs of first chunk (1-based), samples per chunk
        long[] chunkOffsets = new long[0];
        /**
         * Index of the sample the next dequeueAccessUnit returns.
         */
        int next;
    }

    public Mp4Parser(DataSource source) {
        super(source);
    }

    @Override
    public boolean parse() {
        boolean foundMoov = false;
        try {
            long length = mDataSource.length();
            long offset = 0;
            byte[] header = new byte[8];
            while (offset + 8 <= length) {
                readFully(offset, header, 8);
                long size = u32(header, 0);
                String type = name(header, 4);
                int headerSize = 8;
                // Size 1 means the real size is the 64-bit value after the name, and the header is
                // then 16 bytes.
                if (size == 1) {
                    readFully(offset + 8, header, 8);
                    size = u64(header, 0);
                    headerSize = 16;
                } else if (size == 0) {
                    size = length - offset;
                }
                // A size below the header, or one running past the end, stops the walk but keeps
                // what was parsed; it also makes each step move forward.
                if (size < headerSize || offset + size > length) {
                    break;
                }
                // moov is read whole so that its nested boxes can be parsed from one array;
                // fileOffset lets parseMoov report file positions.
                if ("moov".equals(type) && size <= MAX_MOOV_SIZE) {
                    byte[] moov = new byte[(int) size];
                    readFully(offset, moov, moov.length);
                    parseMoov(moov, headerSize, offset);
                    foundMoov = true;
                } else if ("madv".equals(type)) {
                    parseMadv(offset + headerSize, offset + size);
                }
                offset += size;
            }
        } catch (IOException e) {
            return false;
        }
        if (foundMoov) {
            mMetaData.setString("mime", "video/mp4");
            for (Track track : mTracks) {
                if (track.type == TrackInfo.TrackType.VIDEO && mVideoTrack == null) {
                    mVideoTrack = track;
                } else if (track.type == TrackInfo.TrackType.AUDIO && mAudioTrack == null) {
                    mAudioTrack = track;
                }
            }
        }
        return foundMoov;
    }

    private void parseMoov(byte[] b, int start, long fileOffset) {
        // The file offset where moov, and so its size field, starts.
        mMetaData.setLong("moov-size-offset", fileOffset);
        for (int pos = start; pos + 8 <= b.length; ) {
            int size = (int) u32(b, pos);
            if (size < 8 || pos + size > b.length) {
                break;
            }
            String type = name(b, pos + 4);
            if ("mvhd".equals(type)) {
                // Version 1 widens the creation and modification times to 64 bits, moving
                // timescale to byte 28 and duration to byte 32. Timescale 1000 and duration 12345
                // give 12,345,000 us and a dura of 12345 ms.
                boolean v1 = b[pos + 8] == 1;
                long timescale = u32(b, pos + (v1 ? 28 : 20));
                long duration = v1 ? u64(b, pos + 32) : u32(b, pos + 24);
                if (timescale > 0) {
                    mDurationUs = duration * 1000000L / timescale;
                    mMetaData.setLong("dura", mDurationUs / 1000);
                }
            } else if ("trak".equals(type)) {
                Track track = new Track();
                track.index = mTracks.size();
                parseContainer(b, pos + 8, pos + size, track);
                // Needs the sizes, times and chunk tables that parseContainer has just filled.
                buildSampleOffsets(track);
                mTracks.add(track);
                // Only the first video trak sets these keys. The end offset is the trak's last
                // byte: a trak at 1108 with size 5000 ends at 6107.
                if (track.type == TrackInfo.TrackType.VIDEO && !mMetaData.containsKey("video-track-size-offset")) {
                    mMetaData.setLong("video-track-size-offset", fileOffset + pos);
                    mMetaData.setLong("video-track-end-offset", fileOffset + pos + size - 1);
                    mMetaData.setInteger("widt", track.metaData.getInteger("widt"));
                    mMetaData.setInteger("heig", track.metaData.getInteger("heig"));
                    mMetaData.setFloat("frmR", track.metaData.getFloat("frmR"));
                    mMetaData.setString("video-codec", track.metaData.getString("mime"));
                }
            }
            pos += size;
        }
    }

    /** Walks the boxes of a trak (and mdia, minf, stbl below it) and reads the leaves it knows. */
    private void parseContainer(byte[] b, int start, int end, Track track) {
        for (int pos = start; pos + 8 <= end; ) {
            int size = (int) u32(b, pos);
            if (size < 8 || pos + size > end) {
                break;
            }
            String type = name(b, pos + 4);
            // Full-box fields begin after the 8-byte header plus 4 bytes of version and flags;
            // container boxes ignore p.
            int p = pos + 12; // after the version and flags of a full box
            if ("mdia".equals(type) || "minf".equals(type) || "stbl".equals(type)) {
                parseContainer(b, pos + 8, pos + size, track);
            } else if ("mdhd".equals(type)) {
                // Offsets follow the mvhd version rule, counted from p. Boxes are handled in file
                // order, and parseTimes reads timescale and type, so times and frame rate are
                // right only when mdhd and hdlr come before stbl.
                boolean v1 = b[pos + 8] == 1;
                track.timescale = u32(b, p + (v1 ? 16 : 8));
                long duration = v1 ? u64(b, p + 20) : u32(b, p + 12);
                if (track.timescale > 0) {
                    track.durationUs = duration * 1000000L / track.timescale;
                    track.metaData.setLong("dura", track.durationUs / 1000);
                }
            } else if ("hdlr".equals(type)) {
                // The handler type follows 4 pre_defined bytes; any other handler leaves the type
                // UNKNOWN.
                String handler = name(b, p + 4);
                if ("vide".equals(handler)) {
                    track.type = TrackInfo.TrackType.VIDEO;
                } else if ("soun".equals(handler)) {
                    track.type = TrackInfo.TrackType.AUDIO;
                }
            } else if ("stsd".equals(type)) {
                parseSampleEntry(b, p + 4, track);
            } else if ("stts".equals(type)) {
                parseTimes(b, p, track);
            } else if ("stss".equals(type)) {
                // isSync binary-searches this list, which relies on the sample numbers ascending.
                track.syncSamples = new int[(int) u32(b, p)];
                for (int i = 0; i < track.syncSamples.length; i++) {
                    track.syncSamples[i] = (int) u32(b, p + 4 + 4 * i);
                }
            } else if ("stsz".equals(type)) {
                // A nonzero sample_size means every sample has that size and no per-sample table
                // follows.
                int fixed = (int) u32(b, p);
                track.sizes = new int[(int) u32(b, p + 4)];
                for (int i = 0; i < track.sizes.length; i++) {
                    track.sizes[i] = fixed != 0 ? fixed : (int) u32(b, p + 8 + 4 * i);
                }
            } else if ("stsc".equals(type)) {
                // Each stsc entry is 12 bytes: first chunk, samples per chunk, and a sample
                // description index that is not kept.
                int count = (int) u32(b, p);
                track.chunkRuns = new int[2 * count];
                for (int i = 0; i < count; i++) {
                    track.chunkRuns[2 * i] = (int) u32(b, p + 4 + 12 * i);
                    track.chunkRuns[2 * i + 1] = (int) u32(b, p + 8 + 12 * i);
                }
            } else if ("stco".equals(type) || "co64".equals(type)) {
                boolean wide = "co64".equals(type);
                track.chunkOffsets = new long[(int) u32(b, p)];
                for (int i = 0; i < track.chunkOffsets.length; i++) {
                    track.chunkOffsets[i] = wide ? u64(b, p + 4 + 8 * i) : u32(b, p + 4 + 4 * i);
                }
            }
            pos += size;
        }
    }

    /** The first sample entry of stsd: a visual entry (avc1, hvc1, ...) or an audio one (mp4a). */
    private void parseSampleEntry(byte[] b, int pos, Track track) {
        String type = name(b, pos + 4);
        int p = pos + 8 + 8; // after the header, 6 reserved bytes and the data reference index
        String mime = null;
        if ("avc1".equals(type) || "avc3".equals(type)) {
            mime = MediaFormat.MIMETYPE_VIDEO_AVC;
        } else if ("hvc1".equals(type) || "hev1".equals(type)) {
            mime = MediaFormat.MIMETYPE_VIDEO_HEVC;
        } else if ("mp4a".equals(type)) {
            mime = MediaFormat.MIMETYPE_AUDIO_AAC;
        }
        if (mime == null) {
            return;
        }
        track.metaData.setString("mime", mime);
        track.format.setString(MediaFormat.KEY_MIME, mime);
        if (mime.startsWith("video/")) {
            // In a visual entry, 16 bytes of pre_defined and reserved fields precede width and
            // height.
            int width = u16(b, p + 16);
            int height = u16(b, p + 18);
            track.metaData.setInteger("widt", width);
            track.metaData.setInteger("heig", height);
            track.format.setInteger(MediaFormat.KEY_WIDTH, width);
            track.format.setInteger(MediaFormat.KEY_HEIGHT, height);
        } else {
            // The channel count follows 8 reserved bytes. The rate is 16.16 fixed point, and the
            // shift keeps its integer part: 0xAC440000 gives 44100.
            int channels = u16(b, p + 8);
            int sampleRate = (int) (u32(b, p + 16) >>> 16);
            track.format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channels);
            track.format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
            // AudioSpecificConfig of AAC-LC: object type 2, sampling frequency index, channels.
            int rateIndex = 15;
            // A rate that is not listed leaves index 15; 44100 ends at 4.
            for (int i = 0; i < AAC_SAMPLE_RATES.length; i++) {
                if (AAC_SAMPLE_RATES[i] == sampleRate) {
                    rateIndex = i;
                }
            }
            // 5 bits of object type, 4 bits of frequency index, 4 bits of channels and 3 zero
            // bits: 44100 Hz stereo gives 0x1000 | 0x200 | 0x10 = 0x1210.
            int config = (2 << 11) | (rateIndex << 7) | ((channels & 0xf) << 3);
            track.format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{(byte) (config >> 8), (byte) config}));
        }
    }

    /** stts: runs of (sample count, duration); gives each sample's time and the frame rate. */
    private void parseTimes(byte[] b, int p, Track track) {
        // An entry count, then (sample count, delta) pairs in timescale units; this first pass
        // sums the counts to size timesUs.
        int runs = (int) u32(b, p);
        int samples = 0;
        for (int i = 0; i < runs; i++) {
            samples += (int) u32(b, p + 4 + 8 * i);
        }
        track.timesUs = new long[samples];
        long t = 0;
        int n = 0;
        for (int i = 0; i < runs; i++) {
            int count = (int) u32(b, p + 4 + 8 * i);
            long delta = u32(b, p + 8 + 8 * i);
            for (int j = 0; j < count; j++) {
                // A time is the sum of the earlier deltas: at timescale 30000 and delta 1001,
                // index 3 is at tick 3003, or 100100 us. Without a timescale, all times are 0.
                track.timesUs[n++] = track.timescale > 0 ? t * 1000000L / track.timescale : 0;
                t += delta;
            }
        }
        if (t > 0) {
            // 300 samples of 1001 ticks at 30000 give 300 * 30000 / 300300 = 29.97, and
            // KEY_FRAME_RATE is rounded to 30. Audio tracks get frmR in their metadata only.
            float frameRate = (float) (samples * (double) track.timescale / t);
            track.metaData.setFloat("frmR", frameRate);
            if (track.type == TrackInfo.TrackType.VIDEO) {
                track.format.setFloat("frmR", frameRate);
                track.format.setInteger(MediaFormat.KEY_FRAME_RATE, Math.round(frameRate));
            }
        }
    }

    /** Spreads the chunk offsets (stco) over the samples, chunk by chunk as stsc assigns them. */
    private static void buildSampleOffsets(Track track) {
        int count = Math.min(track.sizes.length, track.timesUs.length);
        track.offsets = new long[count];
        int sample = 0;
        for (int chunk = 0; chunk < track.chunkOffsets.length && sample < count; chunk++) {
            int perChunk = 0;
            // The last run whose first chunk is at or below this 1-based chunk applies: with runs
            // (1,4) and (3,2), chunks 1 and 2 hold 4 samples and each later chunk holds 2.
            for (int i = 0; i < track.chunkRuns.length; i += 2) {
                if (track.chunkRuns[i] <= chunk + 1) {
                    perChunk = track.chunkRuns[i + 1];
                }
            }
            long offset = track.chunkOffsets[chunk];
            for (int i = 0; i < perChunk && sample < count; i++) {
                track.offsets[sample] = offset;
                offset += track.sizes[sample];
                sample++;
            }
        }
        // When the chunk tables cover fewer samples, offsets is shortened and the uncovered
        // samples are never returned.
        if (sample < count) {
            track.offsets = Arrays.copyOf(track.offsets, sample);
        }
        track.format.setLong(MediaFormat.KEY_DURATION, track.durationUs);
    }

    /** The madv box the camera and the app append after the movie. */
    private void parseMadv(long start, long end) throws IOException {
        mMetaData.setInteger("is-MadV", 1);
        // A madv without lutz reports offset 0; a lutz in a later madv overwrites the value.
        if (!mMetaData.containsKey("lutz-offset")) {
            mMetaData.setLong("lutz-offset", 0);
        }
        byte[] header = new byte[8];
        // Only 32-bit sizes are read here; a size below 8 or one past madv's end stops the walk.
        for (long pos = start; pos + 8 <= end; ) {
            readFully(pos, header, 8);
            long size = u32(header, 0);
            String type = name(header, 4);
            if (size < 8 || pos + size > end) {
                break;
            }
            int length = (int) (size - 8);
            if ("lutz".equals(type)) {
                // pos + 8 is the file offset of the lutz payload, whose bytes are not read.
                mMetaData.setLong("lutz-offset", pos + 8);
            } else if ("GYRA".equals(type) || "DISP".equals(type) || "gpsx".equals(type)
                    || "caif".equals(type) || "CUTP".equals(type)) {
                byte[] data = new byte[length];
                readFully(pos + 8, data, length);
                if ("GYRA".equals(type)) {
                    // The record count is gyro-size divided by the per-frame size: 3600 bytes hold
                    // 100 records.
                    mMetaData.setInteger("gyro-size", length);
                    mMetaData.setInteger("gyro-size-per-frame", GYRO_SIZE_PER_FRAME);
                    mMetaData.setByteBuffer("gyro-data", data);
                } else if ("DISP".equals(type)) {
                    if (length > 0) {
                        mMetaData.setInteger("disp-mode", data[0]);
                    }
                } else if ("CUTP".equals(type)) {
                    mMetaData.setInteger("cut-count", length / CUT_SIZE_PER_POINT);
                    mMetaData.setInteger("cut-size-per-point", CUT_SIZE_PER_POINT);
                    mMetaData.setByteBuffer("cut-data", data);
                } else {
                    mMetaData.setInteger(type + "-size", length);
                    mMetaData.setByteBuffer(type + "-data", data);
                }
            }
            pos += size;
        }
    }

    @Override
    public int getTrackCount() {
        return mTracks.size();
    }

    @Override
    public MetaData getTrackMetaData(int index) {
        return index >= 0 && index < mTracks.size() ? mTracks.get(index).metaData : null;
    }

    @Override
    public TrackInfo[] getTrackInfo() {
        TrackInfo[] infos = new TrackInfo[mTracks.size()];
        for (int i = 0; i < infos.length; i++) {
            Track track = mTracks.get(i);
            infos[i] = new TrackInfo(track.type, track.format, track.durationUs);
        }
        return infos;
    }

    @Override
    public TrackInfo.TrackType selectTrack(boolean select, int index) {
        // Returns null for a bad index; a track of unknown type returns UNKNOWN and changes
        // nothing.
        if (index < 0 || index >= mTracks.size()) {
            return null;
        }
        Track track = mTracks.get(index);
        if (track.type == TrackInfo.TrackType.VIDEO) {
            // Deselecting clears only the track currently selected; the track's read cursor is not
            // reset.
            mVideoTrack = select ? track : (mVideoTrack == track ? null : mVideoTrack);
        } else if (track.type == TrackInfo.TrackType.AUDIO) {
            mAudioTrack = select ? track : (mAudioTrack == track ? null : mAudioTrack);
        }
        return track.type;
    }

    @Override
    public int getSelectedTrackIndex(TrackInfo.TrackType type) {
        Track track = selected(type);
        return track != null ? track.index : -1;
    }

    private Track selected(TrackInfo.TrackType type) {
        return type == TrackInfo.TrackType.VIDEO ? mVideoTrack
                : type == TrackInfo.TrackType.AUDIO ? mAudioTrack : null;
    }

    @Override
    public MediaFormat getFormat(TrackInfo.TrackType type) {
        Track track = selected(type);
        return track != null ? track.format : null;
    }

    @Override
    public long getDurationUs() {
        return mDurationUs;
    }

    @Override
    public boolean canParse() {
        return !mTracks.isEmpty();
    }

    @Override
    public boolean hasDataAvailable(TrackInfo.TrackType type) {
        Track track = selected(type);
        return track != null && track.next < track.offsets.length;
    }

    /** The next sample of the selected track of this type, read from the file. */
    @Override
    public AccessUnit dequeueAccessUnit(TrackInfo.TrackType type) {
        Track track = selected(type);
        // An unselected track and one past its last sample both give END_OF_STREAM;
        // TRY_AGAIN_LATER is never returned.
        if (track == null || track.next >= track.offsets.length) {
            return new AccessUnit(AccessUnit.END_OF_STREAM);
        }
        int i = track.next;
        AccessUnit unit = new AccessUnit(AccessUnit.OK);
        unit.size = track.sizes[i];
        unit.data = new byte[unit.size];
        try {
            // A failed read marks the unit damaged but still advances the cursor, so the next call
            // moves on to the following sample.
            readFully(track.offsets[i], unit.data, unit.size);
        } catch (IOException e) {
            unit.damaged = true;
        }
        unit.timeUs = track.timesUs[i];
        unit.isSyncSample = isSync(track, i);
        unit.format = track.format;
        unit.trackIndex = track.index;
        track.next++;
        return unit;
    }

    /** Moves the selected video track to the sync sample at or before the time, audio next to it. */
    @Override
    public void seekTo(long seekTimeUs) {
        // Each selected track goes to its last sample starting at or before the time, then back to
        // a sync sample. With syncs 1, 31 and 61 at 30 fps, a seek to 1.5 s reaches index 45 and
        // then backs to index 30, at 1.0 s.
        for (Track track : new Track[]{mVideoTrack, mAudioTrack}) {
            if (track == null) {
                continue;
            }
            int i = 0;
            while (i + 1 < track.offsets.length && track.timesUs[i + 1] <= seekTimeUs) {
                i++;
            }
            // Index 0 is kept even when the first sample is not a sync sample.
            while (i > 0 && !isSync(track, i)) {
                i--;
            }
            track.next = i;
        }
    }

    private static boolean isSync(Track track, int sample) {
        return track.syncSamples == null || Arrays.binarySearch(track.syncSamples, sample + 1) >= 0;
    }

    /**
     * readAt always writes from index 0 of its array, so after a partial read the rest goes into a
     * scratch array and is then copied to position read.
     */
    private void readFully(long offset, byte[] data, int count) throws IOException {
        byte[] chunk = data;
        int read = 0;
        while (read < count) {
            if (read > 0 && chunk == data) {
                chunk = new byte[count - read];
            }
            int n = mDataSource.readAt(offset + read, chunk, count - read);
            if (n <= 0) {
                throw new IOException("unexpected end of data at " + (offset + read));
            }
            if (chunk != data) {
                System.arraycopy(chunk, 0, data, read, n);
            }
            read += n;
        }
    }

    private static String name(byte[] b, int pos) {
        return new String(b, pos, 4, java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    private static int u16(byte[] b, int pos) {
        return ((b[pos] & 0xff) << 8) | (b[pos + 1] & 0xff);
    }

    private static long u32(byte[] b, int pos) {
        // The first byte is widened to long before shifting, so values of 2^31 and above stay
        // positive.
        return ((long) (b[pos] & 0xff) << 24) | ((b[pos + 1] & 0xff) << 16) | ((b[pos + 2] & 0xff) << 8) | (b[pos + 3] & 0xff);
    }

    private static long u64(byte[] b, int pos) {
        return (u32(b, pos) << 32) | u32(b, pos + 4);
    }
}
