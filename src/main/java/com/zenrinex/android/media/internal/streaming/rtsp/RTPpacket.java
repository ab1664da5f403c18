package com.zenrinex.android.media.internal.streaming.rtsp;

/**
 * One RTP packet (RFC 3550): the fixed 12-byte header, the CSRC list, an optional header extension
 * and padding are read off the received bytes; the payload is copied, because the receiving
 * socket reuses its buffer for the next packet.
 */
public class RTPpacket {
    static final int HEADER_SIZE = 12;

    private int SequenceNumber;
    /** RTP timestamp, the 32 bits as received (in the media clock's units). */
    public int TimeStamp;

    public byte[] payload = new byte[0];
    public int payload_size;

    private int mLength;
    private boolean mValid;

    public RTPpacket(byte[] data, int length) {
        mLength = length;
        if (data == null || length < HEADER_SIZE) {
            return;
        }
        int version = (data[0] >> 6) & 0x3;
        boolean padding = (data[0] & 0x20) != 0;
        boolean extension = (data[0] & 0x10) != 0;
        int csrcCount = data[0] & 0x0f;
        SequenceNumber = ((data[2] & 0xff) << 8) | (data[3] & 0xff);
        TimeStamp = readInt(data, 4);

        int offset = HEADER_SIZE + 4 * csrcCount;
        if (extension) {
            if (offset + 4 > length) {
                return;
            }
            int words = ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
            offset += 4 + 4 * words;
        }
        int end = length;
        if (padding) {
            end -= data[length - 1] & 0xff;
        }
        if (version != 2 || offset > end) {
            return;
        }
        payload_size = end - offset;
        payload = new byte[payload_size];
        System.arraycopy(data, offset, payload, 0, payload_size);
        mValid = true;
    }

    private static int readInt(byte[] data, int offset) {
        return ((data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16)
                | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
    }

    public boolean isValid() {
        return mValid;
    }

    public int getsequencenumber() {
        return SequenceNumber;
    }

    public int gettimestamp() {
        return TimeStamp;
    }

    /** Length of the whole packet as received, header included. */
    public int getlength() {
        return mLength;
    }

    public byte[] getpayloadOrig() {
        return payload;
    }

    public int getpayload_length() {
        return payload_size;
    }
}
