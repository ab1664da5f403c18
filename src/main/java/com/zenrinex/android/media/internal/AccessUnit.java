package com.zenrinex.android.media.internal;

import android.media.MediaFormat;

/**
 * One access unit (a coded frame or audio frame) handed from a parser to the player.
 * status: 0 ok, -1 end of stream, -3 nothing yet, try again later.
 */
public class AccessUnit {
    public static final int OK = 0;
    public static final int END_OF_STREAM = -1;
    public static final int TRY_AGAIN_LATER = -3;

    public int status;
    public long timeUs;
    public byte[] data;
    public int size;
    public boolean isSyncSample;
    public boolean damaged;
    public MediaFormat format = new MediaFormat();
    public int trackIndex;

    public AccessUnit() {
    }

    public AccessUnit(int status) {
        this.status = status;
    }
}
