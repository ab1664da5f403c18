/*
 * Depacketizes an RTSP session's RTP streams into timestamped access units: H.264 video and AAC
 * audio each run on their own parser thread. Each thread repeatedly pulls one RTP packet from the
 * buffered data source, keeps it in a per-track packet queue ordered by arrival, checks sequence
 * numbers, and turns payloads into NAL units or raw AAC frames. Units that share an RTP timestamp
 * are joined into one access unit, which is pushed onto an output queue that the player drains
 * through dequeueAccessUnit. Both threads, the consumer and seekTo meet on mSeekLock, so a seek
 * never interleaves with the parsing of a single packet. Track formats are fixed in the
 * constructor rather than read from the stream.
 */
package com.zenrinex.android.media.internal;

import android.media.MediaFormat;
import android.util.Log;

import com.zenrinex.android.media.MetaData;
import com.zenrinex.android.media.TrackInfo;
import com.zenrinex.android.media.internal.streaming.rtsp.RTPpacket;
import com.zenrinex.android.media.internal.streaming.rtsp.RtspURLConnection;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class RTPParser extends MediaParser {

    private static String TAG = "RTPParser";

    private byte[] buffer;
    private RtspURLConnection mRTSPConnection;
    protected MediaFormat  mediaFormat;
    protected MediaFormat mediaFormatAudio;
    private RtspBufferedDataSource mRtspBufferedDataSource;
    private FileOutputStream outputStream_pkt;
    private FileOutputStream outputStream_au;

    /**
     * Packet queues hold packets in arrival order (addLast, read from the front). Access unit
     * queues are filled with addFirst and drained with removeLast, so the oldest unit always
     * leaves first.
     */
    protected ArrayDeque< RTPpacket > mRTPPacketQueue;
    protected ArrayDeque< RTPpacket > mAudioRTPPacketQueue;
    protected ArrayDeque< AccessUnit> mAccessUnitQueue;
    protected ArrayDeque< AccessUnit> mAccessUnitAudioQueue;
    protected ArrayDeque< NALUnit >mNALUnits;
    protected ArrayDeque< NALUnit >mAudioNALUnits;
    /**
     * RTP timestamp shared by every NAL unit now in mNALUnits; a unit with a different timestamp
     * closes the current access unit.
     */
    public long mAccessUnitRTPTime;
    public boolean mNextExpectedSeqNoValid;
    /**
     * Advanced with plain increments and never reduced modulo 65536, so it can reach 65536; the
     * 30000 gap tests in addNALUnit absorb that wrap.
     */
    public int mNextExpectedSeqNo;
    public boolean mAccessUnitDamaged;

    public boolean mAudioNextExpectedSeqNoValid;
    public int mAudioNextExpectedSeqNo;
    public boolean mAudioAccessUnitDamaged;
    public long mAudioAccessUnitRTPTime;

    /**
     * Time of the first WRONG_SEQUENCE_NUMBER result, kept as currentTimeMillis times 1000; -1
     * means no mismatch is pending.
     */
    public long mFirstFailureTimeUs =-1;
    public long mAudioFirstFailureTimeUs =-1;
    /**
     * Seek target in microseconds, added to every access unit time produced after the seek so
     * output times continue from that position.
     */
    public long mStartTime =0;
    protected Object mRTPPacketQueueLock = new Object();
    protected Object mAudioRTPPacketQueueLock = new Object();
    protected Object mAccessUnitQueueLock = new Object();
    protected Object mAccessUnitQueueAudioLock = new Object();
    protected Object mNALUnitsLock = new Object();
    protected Object mAudioNALUnitsLock = new Object();
    /**
     * Held by both parser threads for each parse step, by dequeueAccessUnit, and by seekTo while
     * it clears all queues and resets sequence state.
     */
    protected Object mSeekLock = new Object();
    private String filename_pkt ="/sdcard/rtsp_pkt_dump";
    private String filename_au ="/sdcard/rtsp_au_dump";
    /**
     * Volatile so both parser loops see release() setting it without sharing a lock.
     */
    volatile boolean mClosed = false;
    /**
     * False until the output queue first reaches its prebuffer threshold (7 audio, 5 video);
     * seekTo clears them again.
     */
    boolean bInitAudioBuffer = false;
    boolean bInitBuffer = false;
    /**
     * -33 means no access unit has been timed since creation or the last seek; the first one sets
     * the base that later times are measured from.
     */
    long mFirstAudioTimeStamp = -33;
    long mFirstTimeStamp = -33;
    private ParserThread mParserThread = null;
    private ParserAudioThread mParserAudioThread = null;

    /**
     * Fixed five-byte codec-specific data, attached to the audio format and again to every audio
     * access unit.
     */
    private byte[] csd0 = new byte[5];
    private ByteBuffer csd0ByteBuffer;
    int OMX_AUDIO_AACObjectLC = 2;

    /**
     * Prepares both formats with fixed values, assigns the audio AU header layout, and starts both
     * parser threads, so packets are read as soon as the object exists. The source must be an
     * RtspBufferedDataSource, or the cast below throws ClassCastException.
     */
    public RTPParser(DataSource source){
        super(source);
        Log.v(TAG, "RTPParser");
        mAccessUnitRTPTime = 0;
        mNextExpectedSeqNoValid = false;
        mNextExpectedSeqNo = 0;
        mAccessUnitDamaged = false;
        Log.v(TAG, "create RTPParser from source");
        mediaFormat = new MediaFormat();
        mediaFormat.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        mediaFormat.setInteger(MediaFormat.KEY_WIDTH, 1440);
        mediaFormat.setInteger(MediaFormat.KEY_HEIGHT, 720);
        mediaFormat.setInteger("sar_width",1440);
        mediaFormat.setInteger("sar_height",720);

        mediaFormatAudio = new MediaFormat();
        mediaFormatAudio.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
        mediaFormatAudio.setInteger(MediaFormat.KEY_AAC_PROFILE, OMX_AUDIO_AACObjectLC);
        mediaFormatAudio.setInteger(MediaFormat.KEY_SAMPLE_RATE, 48000);
        mediaFormatAudio.setInteger(MediaFormat.KEY_CHANNEL_COUNT,2);
        mediaFormatAudio.setInteger(MediaFormat.KEY_BIT_RATE,128000);

        csd0[0] = (byte)0x11;
        csd0[1] = (byte)0x90;
        csd0[2] = (byte)0;
        csd0[3] = (byte)0;
        csd0[4] = (byte)0;
        mediaFormatAudio.setByteBuffer("csd-0", ByteBuffer.wrap(csd0));

        // Kept with its concrete type because read, readAudio, getDurationUs and mBisAudio are
        // only used through it.
        mRtspBufferedDataSource = (RtspBufferedDataSource) source;
        mRTPPacketQueue = new ArrayDeque<>();
        mAudioRTPPacketQueue = new ArrayDeque<>();
        mAccessUnitQueue = new ArrayDeque<>();
        mAccessUnitAudioQueue = new ArrayDeque<>();
        mNALUnits = new ArrayDeque<>();
        mAudioNALUnits = new ArrayDeque<>();
        Log.v(TAG,"RTP Parser created");

        // Layout for each audio AU header: a 13-bit size followed by a 3-bit index for the first
        // header and a 3-bit index delta for the rest; addAudioPacket reads these lengths.
        mAudioIsGeneric = true;
        mAudioSizeLength = 13;
        mAudioIndexLength = 3;
        mAudioIndexDeltaLength = 3;
        mAudioSampleRate = 48000;
        mAudioChannelConfig = 2;// stereo
        mAudioSampleRateIndex = 3;//[3]:48000Hz
        mAudioHasAUHeader = true;
        // The thread fields are still null at this point, so both threads are always created and
        // started here.
        if(mParserThread == null) {
            mParserThread = new ParserThread();
            mParserThread.setName("ParserThread");
        }
        mParserThread.start();

        if(mParserAudioThread == null) {
            mParserAudioThread = new ParserAudioThread();
            mParserAudioThread.setName("ParserAudioThread");
        }
        mParserAudioThread.start();

    }


    /**
     * Reads one video RTP packet and feeds it to the assembler. An IOException is swallowed so the
     * parser thread keeps looping, and the result is always false.
     */
    @Override
    public boolean parse() {
        try {
            parseRTP(mRtspBufferedDataSource.read());
        }catch (IOException e){
        }

        return false;
    }

    @Override
    public int getTrackCount() {
        Log.v(TAG,"getTrackCount");
        return 0;
    }

    @Override
    public MetaData getTrackMetaData(int index) {
        Log.v(TAG,"getTrackMediaData");
        return null;
    }

    /**
     * Returns the oldest finished unit for the track. Status -3 means try again later: used while
     * prebuffering (fewer than 5 video or 7 audio units queued before the first dequeue) or when
     * the queue is empty. Status -1 marks end of stream once the unit's time is within 0.5 s of a
     * known, positive duration; for example, with duration 60,000,000 µs a unit at 59,600,000 µs
     * is flagged.
     */
    @Override
    public AccessUnit dequeueAccessUnit(TrackInfo.TrackType type) {

        synchronized(mSeekLock) {
            AccessUnit au = new AccessUnit();
            if (type == TrackInfo.TrackType.VIDEO) {
                synchronized (mAccessUnitQueueLock) {
                    // Once the threshold is met, the flag stays true until seekTo, so later
                    // dequeues only need a non-empty queue.
                    if (bInitBuffer == false) {
                        if (mAccessUnitQueue.size() < 5) {
                            au.status = -3;//try again later
                            return au;

                        }else
                            bInitBuffer = true;

                    }
                    if (mAccessUnitQueue.isEmpty()) {
                        au.status = -3;//try again later
                    } else {
                        try {
                            // removeLast takes the oldest unit, because producers insert with
                            // addFirst.
                            au = mAccessUnitQueue.removeLast();
                            if(getDurationUs() > 0  && au.timeUs > getDurationUs() - 500000) {
                                au.status = -1;// end of stream
                            }
                        } catch (NoSuchElementException e) {
                            au.status = -3;//try again later
                        }
                    }

                    return au;
                }
            }

            else
            {
                synchronized (mAccessUnitQueueAudioLock) {
                    // Any type other than VIDEO is served from the audio queue.
                    if (bInitAudioBuffer == false) {
                        if (mAccessUnitAudioQueue.size() < 7) {
                            au.status = -3;//try again later
                            return au;
                        }
                        bInitAudioBuffer = true;

                    }
                    if (mAccessUnitAudioQueue.isEmpty()) {
                        au.status = -3;//try again later
                    } else {
                        try {
                            au = mAccessUnitAudioQueue.removeLast();
                            if(getDurationUs() >0 && au.timeUs > getDurationUs() - 500000)
                                au.status = -1;// end of stream
                        } catch (NoSuchElementException e) {
                            au.status = -3;//try again later
                        }
                    }
                    return au;
                }
            }
        }
    }

    /**
     * Zero when there is no source, which turns off the end-of-stream check in dequeueAccessUnit.
     */
    @Override
    public long getDurationUs() {
        return mRtspBufferedDataSource != null ? mRtspBufferedDataSource.getDurationUs() : 0;
    }

    /**
     * Audio gets a format only when the data source has an audio stream (mBisAudio set); for any
     * other type the result is null.
     */
    @Override
    public MediaFormat getFormat(TrackInfo.TrackType type) {
        MediaFormat mf = null;
        Log.v(TAG,"getFormat " + type);
        if(type == TrackInfo.TrackType.VIDEO){
            mf = mediaFormat;
        }else if(type == TrackInfo.TrackType.AUDIO){
            if(mRtspBufferedDataSource.mBisAudio != null)
                mf = mediaFormatAudio;
        }
        return mf;

    }

    @Override
    public TrackInfo[] getTrackInfo() {
        Log.v(TAG,"getTrackInfo");
        return new TrackInfo[0];
    }

    /**
     * Under mSeekLock no parser step is running, so clearing every queue here also drops
     * half-assembled access units and pending fragments. Prebuffering and timestamp bases restart,
     * and sequence tracking resyncs on the next packet of each track. An IOException from the
     * source seek is only logged.
     */
    @Override
    public void seekTo(long seekTimeUs) {
        Log.v(TAG,"seekTo:"+seekTimeUs);
        try {
            synchronized(mSeekLock) {

                // Added to the rebased times of every later access unit, so the first unit after
                // the seek is timed at seekTimeUs.
                mStartTime = seekTimeUs;

                bInitBuffer = false;
                bInitAudioBuffer = false;
                mFirstTimeStamp = -33;
                mFirstAudioTimeStamp = -33;
                mNextExpectedSeqNoValid = false;
                mAudioNextExpectedSeqNoValid = false;
                synchronized (mAccessUnitQueueAudioLock) {
                    mAccessUnitAudioQueue.clear();
                }
                synchronized (mAccessUnitQueueLock) {
                    mAccessUnitQueue.clear();
                }
                synchronized (mAudioNALUnitsLock) {
                    mAudioNALUnits.clear();
                }
                synchronized (mNALUnitsLock) {
                    mNALUnits.clear();
                }

                synchronized (mRTPPacketQueueLock) {
                    mRTPPacketQueue.clear();
                }

                synchronized (mAudioRTPPacketQueueLock) {
                    mAudioRTPPacketQueue.clear();
                }
                // The source is repositioned last, after the queues are empty, so no pre-seek
                // packet can be paired with post-seek state.
                mDataSource.seek(seekTimeUs);
            }
        }catch (IOException e){
            Log.v(TAG, " seekTo throw " +  e.toString());
        }
    }

    @Override
    public TrackInfo.TrackType selectTrack(boolean select, int index) {
        Log.v(TAG,"selectTrack:"+select+" "+index);
        return null;
    }

    /**
     * Only video has a selected index (0); every other type reports -1.
     */
    @Override
    public int getSelectedTrackIndex(TrackInfo.TrackType type) {
        Log.v(TAG,"getSelectedTrackIndex:"+type);
        int ret = -1;
        if(type == TrackInfo.TrackType.VIDEO){
            ret = 0;
        }
        return ret;
    }

    @Override
    public boolean canParse() {
        Log.v(TAG,"canParse");
        return true;
    }

    /**
     * Uses the same thresholds as dequeueAccessUnit, so true means the next dequeue for that type
     * returns a unit rather than status -3.
     */
    @Override
    public boolean hasDataAvailable(TrackInfo.TrackType type) throws IOException {
        Log.v(TAG,"hasDataAvailable:"+type);
        boolean available = false;
        if(type == TrackInfo.TrackType.VIDEO){
            synchronized (mAccessUnitQueueLock) {
                if(bInitBuffer == false){
                    if(mAccessUnitQueue.size()  >= 5)
                        available = true;
                } else if (mAccessUnitQueue.isEmpty()) {
                    available = false;
                } else{
                    available = true;
                }
            }
        } else if(type == TrackInfo.TrackType.AUDIO){
            synchronized (mAccessUnitQueueAudioLock) {
                if(bInitAudioBuffer == false){
                    if(mAccessUnitAudioQueue.size()  >= 7)
                        available = true;
                } else if (mAccessUnitAudioQueue.isEmpty()) {
                    available = false;
                } else{
                    available = true;
                }
            }
        }
        return available;
    }

    /**
     * Null or invalid packets are dropped without touching any state; the rest join the queue and
     * one assembly step runs.
     */
    private boolean parseRTP(RTPpacket pkt){
        boolean ret = false;
        if(pkt == null || pkt.isValid() == false)
            return ret;
        mRTPPacketQueue.addLast(pkt);
        ret = processRTPPacket();
        return ret;
    }
    /**
     * Only a mismatch that lasts triggers packetLost. The first WRONG_SEQUENCE_NUMBER records the
     * time; a later mismatch whose time difference is over 200 clears the timer and calls
     * packetLost, which forces a resync. Any other status resets the timer.
     */
    private boolean processRTPPacket() {
        AssemblyStatus status = assembleMore();

        if(status == AssemblyStatus.WRONG_SEQUENCE_NUMBER){
            if(mFirstFailureTimeUs >= 0){
                if(System.currentTimeMillis()*1000 - mFirstFailureTimeUs >  200) {
                    mFirstFailureTimeUs = -1;
                    Log.v(TAG, "processRTPPacket->packetlost" );
                    packetLost();
                }
            }else{
                mFirstFailureTimeUs = System.currentTimeMillis()*1000;
            }
        }else {
            mFirstFailureTimeUs = -1;
            if (status == AssemblyStatus.NOT_ENOUGH_DATA){
            }
        }

        return false;
    }

    /**
     * Consumes at most one NAL-bearing unit from the front of the video packet queue: a single
     * NAL, a whole STAP-A, or every fragment of a FU-A. It keeps mNextExpectedSeqNo in step with
     * what it consumes. Packets that cannot be used yet stay queued for the next call.
     */
    AssemblyStatus addNALUnit(){

        AssemblyStatus ret = AssemblyStatus.OK;
        if(mRTPPacketQueue.isEmpty()){
            Log.v(TAG,"addNALUnit return NOT_ENOUGH_DATA 1");
            return AssemblyStatus.NOT_ENOUGH_DATA;
        }
        // Stale packets below the expected number are dropped. A gap of more than 30000 is treated
        // as wraparound: with expected 65536 and a packet numbered 3, 65536 - 3 > 30000, so the
        // packet is kept.
        if(mNextExpectedSeqNoValid) {
            // Drop packets older than the expected one, unless the sequence number wrapped around.
            Iterator<RTPpacket> it = mRTPPacketQueue.iterator();
            while (it.hasNext()) {
                RTPpacket pkt = it.next();
                if(pkt.getsequencenumber() >= mNextExpectedSeqNo){
                    break;
                }
                else if(mNextExpectedSeqNo - pkt.getsequencenumber() > 30000){
                    break;
                }

                else{
                    Log.v(TAG, "Video addNalUnit remove unexpeced pkt" + pkt.getsequencenumber());

                    it.remove();
                }
            }
            if(mRTPPacketQueue.isEmpty()){
                Log.v(TAG, "addNALUnit return NOT_ENOUGH_DATA 2");
                return AssemblyStatus.NOT_ENOUGH_DATA;
            }
        }
        RTPpacket firstPkt = mRTPPacketQueue.getFirst();
        // The same wrap test on the head packet resyncs expectation to it; in the example above,
        // expected becomes 3.
        if(mNextExpectedSeqNo - firstPkt.getsequencenumber() > 30000){
            mNextExpectedSeqNoValid = false;
        }
        if (mNextExpectedSeqNoValid == false) {
            mNextExpectedSeqNoValid = true;
            mNextExpectedSeqNo = firstPkt.getsequencenumber();
            Log.v(TAG, "Video addNALUnit expNo set:" + firstPkt.getsequencenumber());
        } else if (firstPkt.getsequencenumber() != mNextExpectedSeqNo) {

            Log.v(TAG, "Video Not the sequence number I expected cur:" + firstPkt.getsequencenumber() +" exp:" + mNextExpectedSeqNo);

            Log.v(TAG, "Video addNALUnit return WRONG_SEQ_NO");

            // Only the head packet is kept, so packets queued behind it are discarded. With NAL
            // units pending, packetLost marks the current unit damaged and the next call resyncs
            // to this packet; otherwise the packet waits until processRTPPacket's timer calls
            // packetLost.
            mRTPPacketQueue.clear();
            mRTPPacketQueue.addLast(firstPkt);
            if (!mNALUnits.isEmpty()) {
                packetLost();
            }

            return AssemblyStatus.WRONG_SEQUENCE_NUMBER;
        }

        byte[] data = firstPkt.getpayloadOrig();
        int size = firstPkt.getpayload_length();
        // An empty payload or a set top bit in the first byte (the H.264 forbidden bit) drops the
        // packet and moves expectation past it.
        if(size < 1 || (data[0] & 0x80) !=0){
            Log.v(TAG, "Video Ignoring corrupt buffer. remove pkt:" + firstPkt.getsequencenumber() );
            // Corrupt.
            mRTPPacketQueue.removeFirst();
            ++mNextExpectedSeqNo;
            Log.v(TAG,"Video addNALUnit return MALFORMED_PKT");
            return AssemblyStatus.MALFORMED_PACKET;
        }
        // The low five bits of the first payload byte give the NAL type that picks the
        // packetization mode.
        int nalType = data[0] & 0x1f;

        if(nalType >=1 && nalType <=23) {
            // Types 1–23 carry exactly one NAL unit, which is copied whole, header byte included.
            NALUnit nalUnit = new NALUnit(firstPkt.payload, firstPkt.payload_size);
            nalUnit.TimeStamp = firstPkt.gettimestamp();
            addSingleNALUnit(nalUnit);
            mRTPPacketQueue.removeFirst();
            ++mNextExpectedSeqNo;
            ret = AssemblyStatus.OK;
        }else if ( nalType == 28) {//fragment unit
            ret = addFragmentedNALUnit();
        }else if (nalType == 24) { // STAP-A
            boolean success = addSingleTimeAggregationPacket(firstPkt);
            mRTPPacketQueue.removeFirst();
            ++mNextExpectedSeqNo;
            ret =  success ? AssemblyStatus.OK : AssemblyStatus.MALFORMED_PACKET;

        } else if(nalType == 0) { // unspecified NAL type, skipped
            mRTPPacketQueue.removeFirst();
            ++mNextExpectedSeqNo;
            ret = AssemblyStatus.OK;
        }else {
            mRTPPacketQueue.removeFirst();
            ++mNextExpectedSeqNo;
            ret = AssemblyStatus.MALFORMED_PACKET;
        }

        return ret;
    }

    /**
     * Flushes the pending access unit when the timestamp changes, so a unit is submitted only
     * after the first NAL of the next one arrives.
     */
    void addSingleNALUnit(NALUnit nalUnit) {

        if((!mNALUnits.isEmpty()) && nalUnit.gettimestamp() != mAccessUnitRTPTime) {
            submitAccessUnit();
        }

        mAccessUnitRTPTime = nalUnit.gettimestamp();
        mNALUnits.addLast(nalUnit);

    }

    /**
     * Splits a STAP-A payload. Each entry after the one-byte header is a 16-bit big-endian length
     * and that many NAL bytes. Example: 10 bytes with entries of 3 and 2 bytes gives 9, then
     * 9-5=4, then 4-4=0. On a bad length, entries already extracted stay queued and false is
     * returned.
     */
    boolean addSingleTimeAggregationPacket(RTPpacket pkt) {
        int size = pkt.getpayload_length();
        byte[] data = pkt.getpayloadOrig();

        int offset = 0;

        if (size < 3) {
            Log.v(TAG, "Discarding too small STAP-A packet.");
            return false;
        }
        ++offset;
        --size;
        while (size >= 2) {
            // 16-bit unsigned NAL unit size
            int NALUnitSize = ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff);

            // The two length bytes plus the NAL must fit in what remains, or the rest of the
            // packet is unusable.
            if (size < 2 + NALUnitSize) {
                Log.v(TAG, "Discarding malformed STAP-A packet.");
                return false;
            }

            NALUnit nalUnit = new NALUnit(NALUnitSize);
            System.arraycopy(data, offset + 2, nalUnit.payload, 0, NALUnitSize);
            nalUnit.TimeStamp = pkt.TimeStamp;
            addSingleNALUnit(nalUnit);


            offset += 2 + NALUnitSize;
            size -= 2 + NALUnitSize;
        }

        // A leftover byte ends the loop (fewer than 2 remain) and is only logged; the packet still
        // counts as successful.
        if (size != 0) {
            Log.v(TAG, "Unexpected padding at end of STAP-A packet.");
        }

        return true;
    }

    /**
     * Rebuilds one NAL unit from a FU-A run that starts at the queue head. The first byte is the
     * FU indicator; the second is the FU header with start bit 0x80, end bit 0x40 and the original
     * type in its low five bits. The unit is assembled only when a contiguous run ending in an end
     * bit is queued; otherwise NOT_ENOUGH_DATA leaves the packets in place to be rechecked when
     * more arrive.
     */
    AssemblyStatus addFragmentedNALUnit() {

        RTPpacket pkt = mRTPPacketQueue.getFirst();
        int size = pkt.getpayload_length();
        byte[] data = pkt.getpayloadOrig();

        int indicator = data[0];
        if (size < 2)
        {
            Log.v(TAG, "Ignoring malformed FU, remove pkt n: " + pkt.getsequencenumber() + " s:"  + size+ " return MALFORMED_PKT"+ " return MALFORMED_PKT");


            mRTPPacketQueue.removeFirst();
            ++mNextExpectedSeqNo;
            return AssemblyStatus.MALFORMED_PACKET;
        }

        // A run must begin with a start fragment; a continuation fragment at the head cannot be
        // placed and is dropped.
        if ((data[1] & 0x80) == 0) {
            // Start bit not set on the first buffer.
            Log.v(TAG, "Start bit not set on first buffer, remove pkt n:" + pkt.getsequencenumber() + " s:0" + pkt.getpayload_length()+ " return MALFORMED_PKT");

            mRTPPacketQueue.removeFirst();
            ++mNextExpectedSeqNo;
            return AssemblyStatus.MALFORMED_PACKET;
        }

        // The rebuilt header combines the type from the FU header with the two NRI bits from the
        // indicator.
        int nalType = (data[1] & 0x1f);
        int nriType = (data[0] >> 5) & 3;
        int expectedSeqNo = pkt.getsequencenumber() + 1;

        // size will be the complete size of the reassembled NAL unit,
        // without the FU indicator and FU header of each fragment
        size -= 2;

        boolean success = true;

        // Only the presence of the end bit is checked first, so a packet with both start and end
        // set is one complete NAL.
        if ((data[1] & 0x40) == 0) {
            // Fragment is not the last fragment, iterate through the queue
            // and see if we can find the end and verify that the packets
            // we are interested in are contiguous.
            success = false;

            Iterator<RTPpacket> it = mRTPPacketQueue.iterator();
            it.next();
            while (it.hasNext()) {
                RTPpacket pktin = it.next();

                int sizein = pktin.getpayload_length();
                byte[] datain = pktin.getpayloadOrig();

                boolean packetLost = false;
                // A sequence gap inside the run means a fragment was lost; the pending access unit
                // is marked damaged if it already has NAL units.
                if(pktin.getsequencenumber() != expectedSeqNo) {
                    Log.v(TAG, "Video sequence not complete, expected seqNo " + expectedSeqNo
                            + ", got " + pktin.getsequencenumber());
                    Log.v(TAG,"Video addFragmentedNALUnit->set pktlost = true");
                    packetLost = true;

                    if(!mNALUnits.isEmpty()){
                        mAccessUnitDamaged = true;
                    }

                }

                // Each follow-on fragment must be contiguous, at least two bytes long, carry the
                // same indicator and type, and lack a start bit. The first packet that fails ends
                // the whole run.
                if (sizein < 2
                        || packetLost
                        || datain[0] != indicator
                        || (datain[1] & 0x1f) != nalType
                        || (datain[1] & 0x80) != 0) {

                    Log.v(TAG, "Video Ignoring malformed FU buffer. remove all pkt in queue");
                    // The failing packet is kept because it may begin a new run. Expectation is
                    // invalidated, so the next call resyncs to it.
                    mRTPPacketQueue.clear();
                    Log.v(TAG,"addFragmentedNALUnit add back pkt:"+pktin.getsequencenumber());
                    mRTPPacketQueue.addLast(pktin);
                    mNextExpectedSeqNoValid = false;
                    Log.v(TAG,"Video addFragmentedNALUnit->return MALFORMED_PKT");
                    return AssemblyStatus.MALFORMED_PACKET;
                }

                sizein -= 2;
                size += sizein;
                ++expectedSeqNo;

                if ((datain[1] & 0x40) != 0) {
                    // This is the last fragment.
                    success = true;
                    break;
                }
            }
        } else {
            Log.v(TAG, "Grrr. This isn't fragmented at all.");
        }

        // No end fragment queued yet; the run is left untouched for a later call.
        if (!success) {
            return AssemblyStatus.NOT_ENOUGH_DATA;
        }

        // Number of packets in the run. Example: lengths 100, 100 and 50 give 98+98+48 = 244 bytes
        // of fragment data, plus 1 for the header = 245, over 3 packets.
        int fragmentCount = expectedSeqNo - pkt.getsequencenumber();
        mNextExpectedSeqNo = expectedSeqNo;
        // one more byte for the rebuilt NAL unit header
        ++size;
        NALUnit nalUnit = new NALUnit(size);

        nalUnit.TimeStamp = pkt.TimeStamp;
        // The rebuilt header byte goes first; each fragment then adds its data after its two FU
        // bytes.
        nalUnit.payload[0] = (byte) ((nriType<<5)|nalType);

        int offset = 1;
        Iterator<RTPpacket> it = mRTPPacketQueue.iterator();
        // The run sits at the queue head, so removing the first fragmentCount packets consumes
        // exactly the fragments that were measured.
        for (int i = 0; i < fragmentCount && it.hasNext(); ++i) {
            RTPpacket nal = it.next();
            System.arraycopy(nal.payload, 2, nalUnit.payload, offset, nal.getpayload_length() - 2);
            offset += (nal.getpayload_length() - 2);
            it.remove();
        }
        nalUnit.payload_size = size ;

        addSingleNALUnit(nalUnit);

        return AssemblyStatus.OK;
    }

    /**
     * Writes each pending NAL unit behind a four-byte 00 00 00 01 start code into one buffer, then
     * queues it for the consumer. Must only run with mNALUnits non-empty, since getFirst and
     * getLast throw on an empty deque; callers check this first.
     */
    void submitAccessUnit() {
        int totalSize = 0;
        Iterator<NALUnit> it = mNALUnits.iterator();
        while (it.hasNext()) {

            NALUnit nal = it.next();

            totalSize += 4 + nal.getlength();
        }

        AccessUnit accessUnit = new AccessUnit(0);

        // The unit is marked as a sync sample only when its last NAL is type 5 (IDR slice).
        NALUnit naltmp = mNALUnits.getLast();
        if((naltmp.payload[0] & 0x1f) == 5){
            accessUnit.isSyncSample = true;
        }

        accessUnit.data = new byte[totalSize];

        accessUnit.size = totalSize;

        int offset = 0;
        Iterator<NALUnit> it2 = mNALUnits.iterator();
        byte[] sync = {0, 0 , 0, 1};
        while (it2.hasNext()) {
            NALUnit nal = it2.next();

            System.arraycopy(sync, 0, accessUnit.data, offset, 4);
            offset += 4;
            System.arraycopy(nal.payload, 0, accessUnit.data, offset, nal.getlength());
            offset += nal.getlength();
        }

        // 90 kHz RTP clock to microseconds
        accessUnit.timeUs = mNALUnits.getFirst().TimeStamp*100/9;
        // Converts the 90 kHz RTP clock: 900 ticks × 100 / 9 = 10000 µs. Times are rebased to the
        // first unit after creation or seek, so that unit gets 0 (or mStartTime after a positive
        // seek).
        if(mFirstTimeStamp == -33)
            mFirstTimeStamp = accessUnit.timeUs;
        accessUnit.timeUs -= mFirstTimeStamp;
        if(mStartTime > 0)
            accessUnit.timeUs += mStartTime;
        // The damage flag, set by losses or malformed packets since the last submit, goes onto
        // this unit and is then cleared.
        if (mAccessUnitDamaged) {
            accessUnit.damaged = true;
        }
        mNALUnits.clear();
        synchronized(mAccessUnitQueueLock) {
            // addFirst under the queue lock, because dequeueAccessUnit takes from the other end on
            // another thread.
            mAccessUnitQueue.addFirst(accessUnit);
        }
        mAccessUnitDamaged = false;
    }

    /**
     * A malformed packet arriving while no NAL units are pending marks the next access unit as
     * damaged.
     */
    AssemblyStatus assembleMore() {
        AssemblyStatus status = addNALUnit();
        if (status == AssemblyStatus.MALFORMED_PACKET
                && mNALUnits.isEmpty()) {
            // We already hit the end of the current access unit,
            // mark this access unit as damaged.
            Log.v(TAG,"Video assemblerMore set mAccessUnitDamaged = true");
            mAccessUnitDamaged = true;
        }
        return status;
    }

    /**
     * Forces the next addNALUnit call to resync to whatever packet is at the head, and marks the
     * unit being built as damaged.
     */
    void packetLost() {
        Log.v(TAG, "Video packetLost expected:" + mNextExpectedSeqNo + " set mAccessUnitDamaged = true mExpNoValid = false");
        mNextExpectedSeqNoValid = false;
        mAccessUnitDamaged = true;
    }

    void onByeReceived() {

    }



    /**
     * Sets mClosed so both loops exit after their current step, waits at most 5 ms per thread with
     * join, then releases the base parser.
     */
    @Override
    public void release() {
        Log.v(TAG,"rtpparser release()");
        if(mParserThread != null) {
            mClosed  = true;
            try {
                Log.v(TAG,"rtpparser join before 5");
                mParserThread.join(5);
                Log.v(TAG,"rtpparser join after 5");
            }catch (InterruptedException e) {
            }
        }
        if(mParserAudioThread != null) {
            mClosed  = true;
            try {
                Log.v(TAG,"rtpparser audio join before 5");
                mParserAudioThread.join(5);
                Log.v(TAG,"rtpparser audio join after 5");
            }catch (InterruptedException e) {
            }
        }

        super.release();
    }


    /**
     * Result of one assembly step. Only WRONG_SEQUENCE_NUMBER starts the loss timer;
     * MALFORMED_PACKET may mark the access unit damaged.
     */
    enum AssemblyStatus {
        MALFORMED_PACKET,
        WRONG_SEQUENCE_NUMBER,
        NOT_ENOUGH_DATA,
        OK
    }
    /**
     * Holds one H.264 NAL unit or one AAC frame. Both constructors allocate a fresh payload array
     * of payload_size bytes.
     */
    public class NALUnit {

        public int payload_size;				//size of the payload
        public byte[] payload;			//bitstream of the payload
        public long TimeStamp;
        public int SequenceNumber;

        public boolean isValid = true;

        public NALUnit(int packet_size)
        {//constructor: fill by 0;
            payload_size = packet_size;
            payload =  new byte[payload_size];
        }

        //-------------------------
        //Constructor copying the payload from the packet bitstream
        //-------------------------
        public NALUnit(byte[] packet, int packet_size){
            payload_size = packet_size;

            payload = new byte[payload_size];
            // Copies the first packet_size bytes, so the source array must be at least that long.
            for (int i=0; i < packet_size; i++)
                payload[i] = packet[i];
        }

        //--------------------------
        //getpayload: copies the payload bitstream and returns its size
        //--------------------------
        public int getpayload(byte[] data) {

            // The destination must hold at least payload_size bytes, or an
            // ArrayIndexOutOfBoundsException is thrown.
            for (int i=0; i < payload_size; i++)
                data[i] = payload[i];
            return payload_size;
        }
        public int getlength(){
            return payload_size;
        }
        //--------------------------
        //getpacket: copies the payload bitstream and returns its length
        //--------------------------
        public int getpacket(byte[] packet)
        {
            for (int i=0; i < payload_size; i++)
                packet[i] = payload[i];

            return(payload_size);
        }

        //--------------------------
        //gettimestamp
        //--------------------------
        public long gettimestamp() {
            return TimeStamp;
        }

        //--------------------------
        //getsequencenumber
        //--------------------------
        public int getsequencenumber() {
            return SequenceNumber;
        }

        //--------------------------
        //isValid
        //--------------------------

        boolean isValid() {

            return isValid;
        }


    }
    /**
     * One parsed AU header: frame size in bytes and its serial, built from the index and
     * index-delta fields.
     */
    class AudioAUHeader {
        int mSize;
        int mSerial;
    }


    private boolean mAudioIsGeneric = false;
    private boolean mAudioHasAUHeader = false;
    private int mAudioSizeLength;
    private int mAudioIndexLength;
    private int mAudioIndexDeltaLength;


    private int mAudioSampleRate;
    private int mAudioSampleRateIndex; //aac
    private int mAudioChannelConfig;

    /**
     * Video producer running at display priority. It parses one packet per turn under mSeekLock,
     * and sleeps 10 ms whenever 15 or more access units wait unconsumed.
     */
    public class ParserThread extends Thread
    {
        @Override
        public void run(){
            Log.v(TAG, "Video ParserThread will now start.");

            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
            while(!mClosed) {
                if (!mClosed && mAccessUnitQueue.size() < 15)
                {
                    synchronized (mSeekLock){
                        RTPParser.this.parse();
                    }
                }else{
                    try{
                        sleep(10);
                    }catch (InterruptedException e){
                        Log.v(TAG, "interruptedException" + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Audio producer running at audio priority. It parses one packet per turn under mSeekLock, and
     * sleeps 10 ms once 20 or more audio units are queued.
     */
    public class ParserAudioThread extends Thread
    {
        @Override
        public void run(){
            Log.v(TAG, "Audio ParserAudioThread will now start.");

            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
            while(!mClosed){
                if(!mClosed && mAccessUnitAudioQueue.size() < 20)
                {
                    synchronized(mSeekLock) {
                        RTPParser.this.parseAudio();
                    }
                }else {
                    try{
                        sleep(10);
                    }catch (InterruptedException e) {
                        Log.v(TAG, "interruptedException" + e.getMessage());
                    }
                }
            }

        }
    }

    /**
     * Reads one audio RTP packet from the source and assembles it. IOExceptions are swallowed and
     * the result is always false.
     */
    public boolean parseAudio(){
        boolean ret = false;
        try {
            parseRTPAudio(mRtspBufferedDataSource.readAudio());
        }catch (IOException e){

        }

        return ret;

    }

    private boolean parseRTPAudio(RTPpacket pkt){
        boolean ret = false;
        if(pkt == null || pkt.isValid() == false)
            return ret;
        mAudioRTPPacketQueue.addLast(pkt);
        ret = processAudioRTPPacket();

        return ret;

    }

    /**
     * Same persistence rule as processRTPPacket, using a separate failure time for audio.
     */
    private boolean processAudioRTPPacket() {

        AssemblyStatus status = assembleAudioMore();

        if(status == AssemblyStatus.WRONG_SEQUENCE_NUMBER){
            if(mAudioFirstFailureTimeUs >= 0){
                if(System.currentTimeMillis()*1000 - mAudioFirstFailureTimeUs >  200) {
                    mAudioFirstFailureTimeUs = -1;
                    Log.v(TAG,"processAudioRTPPacket->packetlost");
                    packetAudioLost();
                }
            }else{
                mAudioFirstFailureTimeUs = System.currentTimeMillis()*1000;
            }
        }else {
            mAudioFirstFailureTimeUs = -1;
            if (status == AssemblyStatus.NOT_ENOUGH_DATA){

            }

        }

        return false;
    }

    /**
     * Consumes one audio packet from the queue head. Its AU headers are parsed and each frame is
     * cut out as a NALUnit. Frames collect in mAudioNALUnits until a packet with a new RTP
     * timestamp flushes them as one access unit.
     */
    AssemblyStatus addAudioPacket(){
        if(mAudioRTPPacketQueue.isEmpty()){
            Log.v(TAG,"addAudioPacket return NOT_ENOUGH_DATA 1");
            return AssemblyStatus.NOT_ENOUGH_DATA;
        }

        if(mAudioNextExpectedSeqNoValid) {
            Iterator<RTPpacket> it_audio = mAudioRTPPacketQueue.iterator();
            while (it_audio.hasNext()) {
                RTPpacket pkt = it_audio.next();
                if(pkt.getsequencenumber() >= mAudioNextExpectedSeqNo){
                    break;
                }
                else if(mAudioNextExpectedSeqNo - pkt.getsequencenumber() > 30000){
                    break;
                }

                else{
                    Log.v(TAG, "addAudioPacket remove unexpeced pkt" + pkt.getsequencenumber());
                    it_audio.remove();
                }
            }
            if(mAudioRTPPacketQueue.isEmpty()){
                Log.v(TAG,"addAudioPacket return NOT_ENOUGH_DATA 2");
                return AssemblyStatus.NOT_ENOUGH_DATA;
            }
        }
        RTPpacket firstPkt = mAudioRTPPacketQueue.getFirst();
        // Same wrap resync as video: a gap of more than 30000 means the sequence numbers wrapped.
        if(mAudioNextExpectedSeqNo - firstPkt.getsequencenumber() > 30000){
            mAudioNextExpectedSeqNoValid = false;
        }
        if (mAudioNextExpectedSeqNoValid == false) {
            mAudioNextExpectedSeqNoValid = true;
            mAudioNextExpectedSeqNo = firstPkt.getsequencenumber();
            Log.v(TAG, "addAudioPacket expNo set:" + firstPkt.getsequencenumber());
        } else if (firstPkt.getsequencenumber() != mAudioNextExpectedSeqNo) {

            Log.v(TAG, "(Audio)Not the sequence number I expected cur:" + firstPkt.getsequencenumber() +" exp:" + mAudioNextExpectedSeqNo);

            Log.v(TAG,"addAudioPacket return WRONG_SEQ_NO");

            if(!mAudioNALUnits.isEmpty()){
                packetAudioLost();
            }
            // The head packet is not dropped here. Expectation jumps to its number, so the next
            // call accepts it; audio loses no queued packets on a mismatch.
            mAudioNextExpectedSeqNo = firstPkt.getsequencenumber();
            return AssemblyStatus.WRONG_SEQUENCE_NUMBER;

        }

        // Flushing happens before the packet is checked, so a malformed packet with a new
        // timestamp still closes the previous access unit.
        int rtpTime = firstPkt.gettimestamp();

        if (mAudioNALUnits.size() > 0 && rtpTime != mAudioAccessUnitRTPTime) {
            submitAudioAccessUnit();
        }
        mAudioAccessUnitRTPTime = rtpTime;

        // At least the two length bytes are needed before any AU headers can be read.
        if(firstPkt.getpayload_length() < 2){
            mAudioRTPPacketQueue.removeFirst();
            mAudioNextExpectedSeqNo++;
            return AssemblyStatus.MALFORMED_PACKET;
        }

        int payload_size = firstPkt.getpayload_length();
        byte[] data = firstPkt.getpayloadOrig();
        BitReader bits = new BitReader( data);

        // AU-headers-length in bits
        int AU_headers_length = (bits.getBits(8) << 8);
        AU_headers_length += bits.getBits(8);

        // The header section is rounded up to whole bytes. Example: 16 bits of headers need 2 + 2
        // = 4 bytes.
        if (payload_size < 2 + (AU_headers_length + 7) / 8) {
            mAudioRTPPacketQueue.removeFirst();
            mAudioNextExpectedSeqNo++;
            return AssemblyStatus.MALFORMED_PACKET;
        }

        ArrayDeque<AudioAUHeader> headers = new ArrayDeque<>();

        int numBitsLeft = AU_headers_length;
        int AU_serial = 0;
        // Each header is 13 size bits plus 3 index bits (16 bits), so a 32-bit header section
        // yields two frames. Leftover bits too short for a full header are ignored.
        while (numBitsLeft >= mAudioSizeLength) {
            int AU_size = bits.getBits(mAudioSizeLength);
            numBitsLeft -= mAudioSizeLength;

            int indexLength;
            if (headers.isEmpty()) {
                indexLength = mAudioIndexLength;
            } else {
                indexLength = mAudioIndexDeltaLength;
            }

            // A size without room for its index field is discarded and parsing stops.
            if (numBitsLeft < indexLength) {
                break;
            }

            int AU_index = bits.getBits(indexLength);
            numBitsLeft -= indexLength;

            // The first header's index is the serial itself; later ones store a delta, so indexes
            // 2, 0, 0 give serials 2, 3, 4.
            if (headers.isEmpty()) {
                AU_serial = AU_index;
            } else {
                AU_serial = AU_serial + AU_index + 1;
            }

            AudioAUHeader header;
            header = new AudioAUHeader();
            header.mSize = AU_size;
            header.mSerial = AU_serial;
            headers.addLast(header);
        }
        // Frame data begins right after the padded header section, e.g. at byte 6 when there are
        // two headers.
        int offset = 2 + (AU_headers_length + 7) / 8;

        for (Iterator<AudioAUHeader> it = headers.iterator(); it.hasNext();) {
            AudioAUHeader header = it.next();
            // A frame that runs past the payload drops the whole packet. Frames taken from it
            // earlier stay in mAudioNALUnits.
            if (payload_size < offset + header.mSize) {
                Log.v(TAG, "addAudioPacket return MALFORMED_PACKET 1");
                mAudioRTPPacketQueue.removeFirst();
                mAudioNextExpectedSeqNo++;
                return AssemblyStatus.MALFORMED_PACKET;
            }


            NALUnit nal = new NALUnit(header.mSize);
            System.arraycopy(data, offset, nal.payload, 0, header.mSize);
            offset += header.mSize;
            // 48 kHz RTP clock to microseconds
            nal.TimeStamp = firstPkt.gettimestamp()*1000L/48;

            // Each frame carries the packet's time, from the 48 kHz clock: 1024 ticks × 1000 / 48
            // = 21333 µs.
            synchronized(mAccessUnitQueueAudioLock) {
                mAudioNALUnits.addLast(nal);
            }
        }

        // Extra bytes after the last frame are only logged; the packet still counts as OK.
        if (offset != payload_size) {
            Log.v(TAG,"audio potentially malformed packet (offset "+offset +", size "+payload_size+")");
        }
        // The packet is removed only after all its frames have been extracted.
        mAudioRTPPacketQueue.removeFirst();
        mAudioNextExpectedSeqNo++;

        return AssemblyStatus.OK;
    }

    /**
     * Turns the pending frames into one audio access unit, queues it for the consumer with
     * addFirst, then clears the frames and the damage flag. Does nothing when no frames are
     * pending.
     */
    void submitAudioAccessUnit() {

        if ( !mAudioNALUnits.isEmpty()) {
            Log.v(TAG,"Audio Access unit complete (" + mAudioNALUnits.size() + " nal units)");

            // The profile argument is passed as 2 - 1 = 1.
            AccessUnit accessUnit = MakeADTSCompoundFromAACFrames(OMX_AUDIO_AACObjectLC - 1,
                    mAudioSampleRateIndex,
                    mAudioChannelConfig);

            if (mAudioAccessUnitDamaged) {
                accessUnit.damaged = true;

            }
            synchronized(mAccessUnitQueueAudioLock) {
                mAccessUnitAudioQueue.addFirst(accessUnit);
            }
            mAudioNALUnits.clear();
            mAudioAccessUnitDamaged = false;

        }
    }

    /**
     * Unlike video, every malformed audio packet marks the pending unit damaged, whether or not
     * frames are waiting.
     */
    AssemblyStatus assembleAudioMore() {
        AssemblyStatus status =  addAudioPacket();

        if (status == AssemblyStatus.MALFORMED_PACKET) {
            // Mark this access unit as damaged.
            Log.v(TAG,"Audio access unit is damaged");
            mAudioAccessUnitDamaged = true;
        }

        return status;
    }

    /**
     * Next addAudioPacket call resyncs to the head packet; the unit being collected is flagged
     * damaged.
     */
    void packetAudioLost() {
        Log.v(TAG,"Audio packetLost (expected " + mAudioNextExpectedSeqNo + ")");
        mAudioNextExpectedSeqNoValid = false;
        mAudioAccessUnitDamaged = true;
    }


    /**
     * Concatenates the pending frame payloads back to back with nothing inserted between them, and
     * times the result from the first frame. Requires mAudioNALUnits to be non-empty, since
     * getFirst throws otherwise.
     */
    AccessUnit MakeADTSCompoundFromAACFrames(
            int profile, int samplingRateIndex, int channelConfig) {
        int totalSize = 0;
        for (Iterator<NALUnit> it = mAudioNALUnits.iterator(); it.hasNext();) {
            NALUnit nal = it.next();

            totalSize += nal.payload_size;
        }

        AccessUnit accessUnit = new AccessUnit(0);

        accessUnit.data = new byte[totalSize];
        accessUnit.size = totalSize;

        int offset = 0;
        for (Iterator<NALUnit> it = mAudioNALUnits.iterator(); it.hasNext();) {
            NALUnit nal = it.next();

            System.arraycopy(nal.payload,0,accessUnit.data,offset,nal.payload_size);
            offset += nal.payload_size;
        }
        // Frame times are already in microseconds; they are rebased to the first audio unit after
        // creation or seek, then shifted by mStartTime after a positive seek.
        accessUnit.timeUs = mAudioNALUnits.getFirst().gettimestamp();
        if(mFirstAudioTimeStamp == -33)
            mFirstAudioTimeStamp = accessUnit.timeUs;
        accessUnit.timeUs -= mFirstAudioTimeStamp;
        if(mStartTime > 0)
            accessUnit.timeUs += mStartTime;
        // Every audio unit repeats the fixed codec-specific data and is flagged as a sync sample
        // on track index 0.
        accessUnit.format.setByteBuffer("csd-0",ByteBuffer.wrap(csd0));
        accessUnit.isSyncSample = true;
        accessUnit.trackIndex = 0;
        return accessUnit;
    }
}
