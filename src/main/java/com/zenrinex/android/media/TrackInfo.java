package com.zenrinex.android.media;

import android.media.MediaFormat;

/**
 * Describes one track of a media source: its type, its format and its duration.
 */
public class TrackInfo {

    public enum TrackType {
        AUDIO, VIDEO, UNKNOWN
    }

    private final TrackType mTrackType;
    private final MediaFormat mFormat;
    private final long mDurationUs;

    public TrackInfo(TrackType trackType, MediaFormat format, long durationUs) {
        mTrackType = trackType;
        mFormat = format;
        mDurationUs = durationUs;
    }

    public TrackType getTrackType() {
        return mTrackType;
    }

    public MediaFormat getFormat() {
        return mFormat;
    }

    public long getDurationUs() {
        return mDurationUs;
    }
}
