package com.zenrinex.android.media.internal;

/**
 * Reads bit fields, most significant bit first, from a byte array. Bits past the end read as 0.
 */
public class BitReader {
    private final byte[] mData;
    private long mBitOffset;

    public BitReader(byte[] data) {
        mData = data;
    }

    public int getBits(int n) {
        int value = 0;
        for (int i = 0; i < n; i++) {
            int byteIndex = (int) (mBitOffset >> 3);
            int bit = 0;
            if (byteIndex < mData.length) {
                bit = (mData[byteIndex] >> (7 - (int) (mBitOffset & 7))) & 1;
            }
            value = (value << 1) | bit;
            mBitOffset++;
        }
        return value;
    }
}
