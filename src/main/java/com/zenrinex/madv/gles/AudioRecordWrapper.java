/*
 * Captures microphone PCM through AudioRecord on a background thread and feeds it, with computed
 * presentation timestamps, into a caller-supplied MediaCodec encoder. setupRecordingMic must run
 * first to store the encoder and build the recorder. start then spawns a thread that loops over
 * sendAudioToEncoder until stop clears the running flag, and one last buffer is queued with the
 * end-of-stream flag. stop joins that thread before releasing the recorder, and a shared lock
 * keeps the release from racing a read. Errors and the final state reach the caller through
 * AudioRecordWrapperListener.
 */
package com.zenrinex.madv.gles;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaRecorder;
import android.util.Log;

import java.nio.ByteBuffer;

public class AudioRecordWrapper {

    private static final String TAG = "AudioRecordWrapper";
    private static final boolean LOGS_ENABLED = true;

    /**
     * Codes passed to the listener: 1001 when recording cannot start, 1002 when the loop ends on a
     * failed send, and 1003 and 1004 from codec exceptions in sendAudioToEncoder.
     */
    public static final int ERR_SUCCESS = 0;
    public static final int ERR_AUDIO_GENERIC_ERROR = 1000;
    public static final int ERR_AUDIO_UNABLE_TO_START_RECORDER = 1001;
    public static final int ERR_AUDIO_UNABLE_TO_ENCODE_DATA = 1002;
    public static final int ERR_AUDIO_ILLEGAL_STATE = 1003;
    public static final int ERR_AUDIO_ENCRYPTION_FAILS = 1004;

    private int mSampleRate = 48000;
    /**
     * Used as a byte count, not a sample count: each read asks for this many bytes, and it also
     * sizes the mute buffer.
     */
    private int mSamplesPerFrame = 1024;
    private int mAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private boolean mIsStereo = false;

    private AudioRecord mAudioRec = null;
    private MediaCodec mEncoder = null;
    private Thread mRecordThread = null;
    /**
     * Written by stop on the caller's thread and read by the record thread, hence volatile.
     */
    private volatile boolean mIsRunning = false;

    private AudioRecordWrapperListener mListener = null;
    private int mRecordState = ERR_SUCCESS;
    /**
     * Presentation time of the next queued buffer; set from System.nanoTime once recording starts
     * and advanced by each buffer's duration.
     */
    private long mRecordStartTimeUs = 0;

    private ByteBuffer[] mInputBuffers = null;

    private volatile boolean mIsMute = false;
    private volatile boolean mIsPaused = false;
    private ByteBuffer mMuteBuffer = null;

    /**
     * Guards mAudioRec so stop cannot release it while the record thread is reading from it.
     */
    private Object mAudioWrapperLock = new Object();

    public AudioRecordWrapper() {
        // A fresh byte array is all zeros, so mMuteBuffer ends up holding 1024 bytes of silence,
        // with its position rewound for reuse.
        byte[] tmpMuteContent = new byte[mSamplesPerFrame];
        mMuteBuffer = ByteBuffer.allocate(mSamplesPerFrame);
        mMuteBuffer.limit(mSamplesPerFrame);
        mMuteBuffer.position(0);
        mMuteBuffer.put(tmpMuteContent);
        mMuteBuffer.position(0);
    }

    public boolean start() {
        boolean result = false;
        // Returns false without spawning a thread unless setupRecordingMic has supplied both the
        // encoder and the recorder.
        if (mEncoder != null && mAudioRec != null) {
            mIsRunning = true;
            mRecordState = ERR_SUCCESS;
            mRecordThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mAudioRec.startRecording();
                    }catch(IllegalStateException ex) {
                        Log.e(TAG, "startRecording exception: ", ex);
                        // A failed start leaves the state non-success, so the loop below is
                        // skipped and onAudioStopped reports 1001.
                        mRecordState = ERR_AUDIO_UNABLE_TO_START_RECORDER;
                        if(mListener!=null)
                            mListener.onAudioError(ERR_AUDIO_UNABLE_TO_START_RECORDER);
                    }
                    mRecordStartTimeUs = System.nanoTime()/1000;
                    while (mRecordState == ERR_SUCCESS) {
                        // Sampled before sending, so after stop clears mIsRunning exactly one more
                        // buffer goes out, flagged end-of-stream, and then the loop exits.
                        final boolean endOfStream = !mIsRunning;
                        boolean res = sendAudioToEncoder(endOfStream);
                        if(res == false){
                            mRecordState = ERR_AUDIO_UNABLE_TO_ENCODE_DATA;
                            mIsRunning = false;
                            break;
                        }
                        if (endOfStream)
                            break;
                    }
                    if(mListener!=null)
                        mListener.onAudioStopped(mRecordState);
                }
            });
            mRecordThread.start();
            result = true;
        }
        return result;
    }

    public boolean sendAudioToEncoder(boolean endOfStream) {
        boolean res = false;

        try {
            if (mInputBuffers == null) {
                mInputBuffers = mEncoder.getInputBuffers();
            }

            int index = 0;
            // A timeout of -1 blocks until the encoder frees an input buffer.
            index = mEncoder.dequeueInputBuffer(-1);

            if (index >= 0) {
                ByteBuffer buffer = mInputBuffers[index];
                buffer.clear();
                int size = mSamplesPerFrame;
                int audioDataByteLength = 0;

                synchronized (mAudioWrapperLock) {
                    // stop may already have released the recorder; returning false here makes the
                    // loop end with state 1002.
                    if (mAudioRec == null) {
                        return res;
                    }

                    audioDataByteLength = mAudioRec.read(buffer, size);

                    // put writes the zero block at the buffer's position, which read leaves at 0,
                    // so the captured bytes are replaced by silence while the encoder still gets a
                    // full-length buffer with advancing timestamps.
                    if (mIsMute || mIsPaused) {
                        buffer.put(mMuteBuffer);
                        mMuteBuffer.position(0);
                    }

                    if (LOGS_ENABLED) Log.d(TAG, "Audio Timestamp " + mRecordStartTimeUs);

                    // Converts bytes to per-channel samples: a full 1024-byte read of 16-bit mono
                    // is 512 samples, so the timestamp advances 1000000*512/48000 = 10666 µs;
                    // stereo halves that to 5333 µs.
                    int audioDataSampleCount = audioDataByteLength;
                    if (mAudioRec.getAudioFormat() == AudioFormat.ENCODING_PCM_16BIT) {
                        audioDataSampleCount /= 2;
                    }

                    if (mIsStereo) {
                        audioDataSampleCount /= 2;
                    }

                    if (mEncoder != null) {
                        long audioDataTimeUs = 0;
                        audioDataTimeUs = (1000000L * (audioDataSampleCount)) / mSampleRate;
                        // The buffer is stamped with the current start time and the counter is
                        // advanced only afterwards, so each timestamp marks the beginning of its
                        // audio.
                        mEncoder.queueInputBuffer(index, 0, audioDataByteLength, mRecordStartTimeUs,
                                endOfStream ? MediaCodec.BUFFER_FLAG_END_OF_STREAM
                                        : 0);
                        mRecordStartTimeUs += audioDataTimeUs;
                        if (LOGS_ENABLED)
                            Log.d(TAG, "queue audio input buffer");
                    }
                }
            }
            // Also reached when no input buffer was dequeued, so only the caught exceptions make
            // this method return false.
            res = true;
        } catch (IllegalStateException ex) {
            Log.e(TAG, "sendAudioToEncoder exception ", ex);
            if(mListener!=null)
                mListener.onAudioError(ERR_AUDIO_ILLEGAL_STATE);
        }catch(MediaCodec.CryptoException ce) {
            Log.e(TAG, "sendAudioToEncoder exception ", ce);
            if(mListener!=null)
                mListener.onAudioError(ERR_AUDIO_ENCRYPTION_FAILS);
        }

        return res;
    }

    public void stop() {
        if (LOGS_ENABLED) Log.d(TAG, "stop");
        // Clearing the flag lets the record thread send its end-of-stream buffer, and joining
        // waits for that before the recorder is stopped and released.
        mIsRunning = false;

        try {
            if (mRecordThread != null) {
                mRecordThread.join();
                mRecordThread = null;
            }
        } catch (InterruptedException e) {
        }

        synchronized (mAudioWrapperLock) {
            if (LOGS_ENABLED) Log.d(TAG, "before audiorec stop");
            // Does nothing without setupRecordingMic or a second time; after this a new setup is
            // needed before start.
            if (mAudioRec != null) {
                try {
                    mAudioRec.stop();
                } catch (IllegalStateException ise) {
                    Log.e(TAG, "audiorec stop exception: ", ise);
                }
                mAudioRec.release();
                if (LOGS_ENABLED) Log.d(TAG, "after audiorec stop");
                mAudioRec = null;
            }
        }
    }

    public void setupRecordingMic(MediaCodec encoder, boolean isStereo) {
        this.mEncoder = encoder;
        // Cleared so the next sendAudioToEncoder fetches the input buffers of this encoder.
        mInputBuffers = null;
        int numChannels = 1;

        // Recorder buffer size in bytes: 1024 for mono, doubled for 16-bit to 2048, and doubled
        // again for stereo to 4096.
        int bufferSize = mSamplesPerFrame * numChannels;
        mIsStereo = isStereo;

        if (mAudioFormat == AudioFormat.ENCODING_PCM_16BIT) {
            bufferSize *= 2;
        }

        int channelConfig = AudioFormat.CHANNEL_IN_MONO;

        if (isStereo) {
            channelConfig = AudioFormat.CHANNEL_IN_STEREO;
            bufferSize *= 2;
        }

        int minBufferSizeSystem = AudioRecord.getMinBufferSize(mSampleRate, channelConfig,
                mAudioFormat);

        if (bufferSize < minBufferSizeSystem) {
            // Rounds up past the system minimum to a whole multiple of 1024 and then doubles it: a
            // minimum of 3840 gives (3+1)*1024*2 = 8192 bytes.
            int samplesPerFrameMultipler = (minBufferSizeSystem / mSamplesPerFrame) + 1;
            bufferSize = samplesPerFrameMultipler * mSamplesPerFrame * numChannels;
            bufferSize *= 2;
        }

        mAudioRec = new AudioRecord(MediaRecorder.AudioSource.MIC, mSampleRate, channelConfig,
                mAudioFormat, bufferSize);
    }

    public void setListener(AudioRecordWrapperListener listener){
        this.mListener = listener;
    }

    /**
     * Mute and pause both make sendAudioToEncoder replace captured audio with silence, while
     * recording and timestamps keep running.
     */
    public  void mute(boolean isMute){
        this.mIsMute = isMute;
    }
    public void pause(){
        this.mIsPaused = true;
    }
    public void resume(){
        this.mIsPaused = false;
    }

    /**
     * Nominal duration of one 1024-byte read, truncated to whole milliseconds: 16-bit mono gives
     * 1000*512/48000 = 10 ms. It reads the format from mAudioRec, so it needs a recorder from
     * setupRecordingMic that stop has not yet released.
     */
    public int getAudioFrameLengthMs(){
        int audioDataSampleCount = mSamplesPerFrame;
        int audioDataTimeMs = 0;

        if(mSampleRate == 0){
            return audioDataTimeMs;
        }

        if (mAudioRec.getAudioFormat() == AudioFormat.ENCODING_PCM_16BIT) {
            audioDataSampleCount /= 2;
        }

        if (mIsStereo) {
            audioDataSampleCount /= 2;
        }

        audioDataTimeMs = (int) ((1000L * (audioDataSampleCount)) / mSampleRate);

        return audioDataTimeMs;
    }

    /**
     * onAudioStopped runs on the record thread once its loop ends and carries the final state.
     */
    public interface AudioRecordWrapperListener {
        void onAudioError(int errCode);
        void onAudioStopped(int errCode);
        void onAudioStarted();
    }
}
