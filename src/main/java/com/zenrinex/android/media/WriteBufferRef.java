package com.zenrinex.android.media;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * One sample on its way to the muxer or the audio mixer: its track, its bytes and their buffer
 * info. mMediaFormat is set on samples that carry their codec config (csd-0).
 */
public class WriteBufferRef {
    public int mTrackID;
    public ByteBuffer mData;
    public MediaCodec.BufferInfo mInfo;
    public boolean mIsVideo;
    public MediaFormat mMediaFormat;

    public WriteBufferRef(int trackID, ByteBuffer data, MediaCodec.BufferInfo info, boolean isVideo) {
        set(trackID, data, info, isVideo);
    }

    public void set(int trackID, ByteBuffer data, MediaCodec.BufferInfo info, boolean isVideo) {
        mTrackID = trackID;
        mData = data;
        mInfo = info;
        mIsVideo = isVideo;
    }

    public boolean isVideo() {
        return mIsVideo;
    }
}
