/*
 * Feeds hand-built RTP packets into RTPParser's packet queues and calls its assembly steps
 * directly. It checks H.264 and AAC access units, sequence-number wrap in the audio path, and that
 * release stops the parser's threads.
 */
package com.zenrinex.android.media.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zenrinex.android.media.TrackInfo;
import com.zenrinex.android.media.internal.streaming.rtsp.RTPpacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RTPParserTest {

    /** An RTP packet as it comes off the socket: version 2, one CSRC, padding of 2 bytes. */
    private static RTPpacket packet(int seq, int timestamp, int... payload) {
        // A 12-byte fixed header plus one 4-byte CSRC puts the payload at byte 16. The last byte
        // holds the padding count, so the two trailing bytes are not payload.
        byte[] b = new byte[16 + payload.length + 2];
        b[0] = (byte) 0xa1;
        b[1] = 96;
        b[2] = (byte) (seq >> 8);
        b[3] = (byte) seq;
        b[4] = (byte) (timestamp >> 24);
        b[5] = (byte) (timestamp >> 16);
        b[6] = (byte) (timestamp >> 8);
        b[7] = (byte) timestamp;
        for (int i = 0; i < payload.length; i++) {
            b[16 + i] = (byte) payload[i];
        }
        b[b.length - 1] = 2;
        return new RTPpacket(b, b.length);
    }

    @Test
    public void assemblesH264AndAacAccessUnitsFromRtpPackets() {
        RTPParser parser = queuedParser();
        try {
            parser.mRTPPacketQueue.addLast(packet(100, 0, 0x67, 1));          // SPS
            parser.mRTPPacketQueue.addLast(packet(101, 0, 0x68, 2));          // PPS
            parser.mRTPPacketQueue.addLast(packet(102, 0, 0x7c, 0x85, 3, 4)); // FU-A start of an IDR
            parser.mRTPPacketQueue.addLast(packet(103, 0, 0x7c, 0x45, 5));    // FU-A end
            // Five single-NAL slices follow, 3000 ticks apart on the 90 kHz video clock.
            for (int i = 1; i <= 5; i++) {
                parser.mRTPPacketQueue.addLast(packet(103 + i, 3000 * i, 0x41, i));
            }
            // Assembly is driven by hand until the queue is empty, since the parse methods are
            // stubbed out.
            while (!parser.mRTPPacketQueue.isEmpty()) {
                parser.assembleMore();
            }
            AccessUnit idr = parser.dequeueAccessUnit(TrackInfo.TrackType.VIDEO);
            assertEquals(0, idr.status);
            assertTrue(idr.isSyncSample);
            assertEquals(0, idr.timeUs);
            // The fragments are joined into one NAL behind an Annex B start code. Its header is
            // rebuilt from the FU indicator's top bits and the FU header's type: 0x7c & 0xe0 | 5 =
            // 0x65.
            assertArrayEquals(new byte[]{0, 0, 0, 1, 0x67, 1, 0, 0, 0, 1, 0x68, 2, 0, 0, 0, 1, 0x65, 3, 4, 5},
                    idr.data);
            // 3000 ticks at 90 kHz is 1/30 s, so the next unit's time is 33333 us.
            assertEquals(33333, parser.dequeueAccessUnit(TrackInfo.TrackType.VIDEO).timeUs);

            // AAC with one AU header (16 header bits: size 3, index 0), then the next RTP time.
            parser.mAudioRTPPacketQueue.addLast(packet(7, 960, 0, 16, 0, 3 << 3, 9, 8, 7));
            parser.mAudioRTPPacketQueue.addLast(packet(8, 1920, 0, 16, 0, 3 << 3, 6, 5, 4));
            // After two steps, the newest queued unit belongs to the first packet, so its time of
            // 0 shows that times count from the first RTP timestamp, 960.
            parser.assembleAudioMore();
            parser.assembleAudioMore();
            AccessUnit aac = parser.mAccessUnitAudioQueue.getLast();
            // The AU header bytes are stripped, leaving the three data bytes.
            assertArrayEquals(new byte[]{9, 8, 7}, aac.data);
            assertEquals(0, aac.timeUs);
        } finally {
            parser.release();
        }
    }

    /** A parser whose packets are queued by the test instead of the RTSP session's threads. */
    private static RTPParser queuedParser() {
        return new RTPParser(null) {
            @Override
            public boolean parse() {
                return false;
            }

            @Override
            public boolean parseAudio() {
                return false;
            }
        };
    }

    @Test
    public void audioGoesOnWhenTheSequenceNumberWraps() {
        RTPParser parser = queuedParser();
        try {
            // RTP sequence numbers are 16-bit, so 65535 is followed by 0 here.
            int[] seqs = {65534, 65535, 0, 1, 2};
            for (int i = 0; i < seqs.length; i++) {
                parser.mAudioRTPPacketQueue.addLast(packet(seqs[i], 960 * (i + 1), 0, 16, 0, 3 << 3, 9, 8, 7));
            }
            for (int i = 0; i < seqs.length; i++) {
                parser.assembleAudioMore();
            }
            // Each packet's unit is complete once the next RTP time arrives: all but the last.
            assertEquals(4, parser.mAccessUnitAudioQueue.size());
        } finally {
            parser.release();
        }
    }

    @Test
    public void releaseEndsTheParserThreads() throws Exception {
        // Threads are snapshotted before construction, so only threads the new parser starts are
        // counted; two whose names start with Parser are expected.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        RTPParser parser = queuedParser();
        List<Thread> threads = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("Parser")) {
                threads.add(thread);
            }
        }
        assertEquals(2, threads.size());
        parser.release();
        for (Thread thread : threads) {
            // Each thread gets up to 2 seconds to end after release before the test fails on it.
            thread.join(2000);
            assertFalse(thread.getName(), thread.isAlive());
        }
    }
}
