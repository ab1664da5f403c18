package com.zenrinex.android.media.internal;

import android.media.MediaFormat;

import com.zenrinex.android.media.MetaData;
import com.zenrinex.android.media.MetaDataParser;
import com.zenrinex.android.media.TrackInfo;

import java.io.IOException;

/**
 * Base of the parsers the player reads media through: file-level metadata, tracks, formats and
 * access units of the selected tracks. release() closes the data source once; the metadata stays
 * readable after it.
 */
public abstract class MediaParser implements MetaDataParser {
    protected DataSource mDataSource;
    protected final MetaData mMetaData = new MetaData();
    private boolean mReleased;

    public MediaParser(DataSource source) {
        mDataSource = source;
    }

    public abstract boolean parse();

    public abstract AccessUnit dequeueAccessUnit(TrackInfo.TrackType type);

    public abstract long getDurationUs();

    public abstract MediaFormat getFormat(TrackInfo.TrackType type);

    public abstract TrackInfo[] getTrackInfo();

    public abstract void seekTo(long seekTimeUs);

    public abstract TrackInfo.TrackType selectTrack(boolean select, int index);

    public abstract int getSelectedTrackIndex(TrackInfo.TrackType type);

    public abstract boolean canParse();

    public abstract boolean hasDataAvailable(TrackInfo.TrackType type) throws IOException;

    @Override
    public MetaData getMetaData() {
        return mMetaData;
    }

    @Override
    public void release() {
        synchronized (this) {
            if (mReleased) {
                return;
            }
            mReleased = true;
        }
        if (mDataSource != null) {
            try {
                mDataSource.close();
            } catch (IOException e) {
                // nothing left to do with a source that fails to close
            }
        }
    }
}
