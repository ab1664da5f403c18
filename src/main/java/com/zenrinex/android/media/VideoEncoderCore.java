/*
 * Encodes frames drawn into an input Surface with an H.264 or HEVC MediaCodec encoder, optionally
 * encodes AAC audio, and muxes both into an MP4 file through MediaMuxer. The constructor picks the
 * video size, codec and bitrate, chooses an audio source, and lists one TrackRef per track in
 * mTracks. MuxerStart starts the write thread and one track's drain thread; each track's first
 * output-format change adds it to the muxer and starts the next unregistered track, and the muxer
 * starts once every track has an ID. Drained samples queue in mTmpWriteBuffers until the muxer
 * runs, then in mWriteBuffers, which TrackWriteThreadWorker empties into writeSampleData. Audio
 * comes from the microphone, from a mixer thread that blends player content with music PCM, or
 * pre-encoded from the player. stop() finishes the muxer first, then patches the closed file with
 * 360 metadata and appends a madv box, and only then shuts the threads down.
 */
package com.zenrinex.android.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Vector;

/**
 * This class wraps up the core components used for surface-input video encoding,
 * audio encoding and muxing.
 * <p/>
 * Once created, frames are fed to the input surface.
 */
public class VideoEncoderCore {
    /**
     * HEVC is used only when hardware HEVC encode and decode are both reported and the caller
     * asked for share mode; every other path creates an AVC encoder.
     */
    private static final String VIDEO_MIME_TYPE_HEVC = "video/hevc";
    private static final String VIDEO_MIME_TYPE_AVC = "video/avc";    // H.264 Advanced Video
    /**
     * Quality modes accepted by the constructor and by the bitrate estimator; any other value
     * falls into the estimator's default branch, which returns a flat 4 Mbps or 2 Mbps.
     */
    public static final int QualityModeOriginalMode = 0;
    public static final int QualityModeShareMode = 1;

    public static final String AUDIO_MIME_TYPE = "audio/mp4a-latm";    // Advanced Audio Coding
    private static final String TAG = "VideoEncoderCore";
    // parameters for the encoder
    private static final int IFRAME_INTERVAL = 1;          // 1 second between I-frames

    /**
     * Timeout in microseconds for dequeueOutputBuffer, so one drain pass blocks at most 17 ms
     * before the track thread checks isRunning again.
     */
    private static final int TIMEOUT_USEC = 17000;
    private static final int FRAME_RATE = 30;               // 30fps
    private static final boolean VERBOSE = true;
    /**
     * stopEncodingThread waits at most this long for a track thread to finish before dropping its
     * reference.
     */
    public static final long TRACK_STOP_TIMEOUT_MS = 500;
    /**
     * writeSample waits up to 20 tries of 10 ms, so a producer stalls for at most about 200 ms
     * before getting ERR_MUXER_BUFFERS_LIMIT_REACHED.
     */
    private static final int WRITE_TRIES_DELAY_MS = 10;
    private static final int MAX_WRITE_TRIES = 20;
    /**
     * Queue depth of mWriteBuffers above which writeSample first throttles and then refuses new
     * samples.
     */
    private static final int MAX_FRAMEBUFFERS = 250;
    private static int mAudioTrackID = 0;
    public ByteBuffer[] mOutputBuffers;
    FileOutputStream outputStream = null;
    /**
     * AAC encoder created for microphone capture (no player) or for music-overlay mixing; it stays
     * null when the player supplies already encoded audio.
     */
    private MediaCodec mAudioCodec = null;
    private AudioRecordWrapper mAudioRec = null;
    //audioMixer is used for recording videos with music
    private Thread mAudioMixerThread = null;
    private ArrayDeque<WriteBufferRef> mAudioSampleQueue;
    private ByteBuffer[] mAudioInputBuffers = null;
    /**
     * Volatile because stop() clears it from another thread while the mixer loop and
     * sendAudioToEncoder poll it.
     */
    private volatile boolean mAudioMixerIsRunning = false;
    /**
     * Stays 0 while mixing works; once sendAudioToEncoder fails it holds
     * ERR_AUDIOMIXER_UNABLE_TO_ENCODE_DATA and the mixer loop does not resume.
     */
    private int mAudioMixerState = 0;
    private long mAudioMixerStartTimeUs = 0;
    private Object mAudioMixerLock = new Object();
    private ByteBuffer mMuteBuffer = null;
    /**
     * Byte count of one mixed frame: 4096 bytes are 2048 little-endian 16-bit values, and the
     * synthetic timestamp step treats them as 1024 sample frames.
     */
    private int mSamplesPerFrame = 4096;//1024 * 2 * 2
    private int mSamplesPerFrameMP3 = 4608;
    /**
     * Carries music PCM left over from the last popped music buffer into the next frame; its
     * position marks the bytes already mixed. After startAudioMixer clears it, all 4608 bytes
     * count as remaining, so the first frame mixes 4096 zero bytes and leaves 512 for the next.
     */
    private ByteBuffer mRemainBuffer = ByteBuffer.allocate(mSamplesPerFrameMP3);
    /**
     * Scratch array holding one mixed frame of 2048 values; it is reused on every call, so only
     * the mixer thread may write to it.
     */
    short mAudioMixResult[] = new short[mSamplesPerFrame/2];
    /**
     * Set once every track has a muxer ID and mMuxer.start() ran, cleared first thing in stop();
     * it decides whether drained samples go to mWriteBuffers or wait in mTmpWriteBuffers, and
     * whether the write thread may drain.
     */
    private volatile boolean mIsNativeMuxerStarted = false;
    private MediaCodec mVideoCodec;
    private MediaCodec.BufferInfo mBufferInfo;
    private int mTrackIndex;
    private boolean mMuxerStarted;
    private Surface mInputSurface;
    private MediaPlayer mMediaPlayer = null;
    /**
     * Default used when there is no player or during screen capture; it sets KEY_FRAME_RATE (29.97
     * + 0.5 truncates to 30) and the gyro frame index in writeMadVData.
     */
    private float mFrameRate = 29.97f;
    /**
     * Percent volumes for player content and music, read from the player when the mixer thread
     * starts; each sample is scaled by vol / 100, so 50 halves it.
     */
    short curItemVol = 50;
    short musicVol = 50;

    /**
     * Path of the MP4 output; writeMadVData and writeMadVDataWithoutGyro reopen it in append mode,
     * and write360VideoMetaData rewrites it in place.
     */
    private String mExportFileName = null;
    private FileOutputStream mExportFileOutputStream = null;
    /**
     * Written as the single payload byte of the DISP box; the constructor replaces the 0x03
     * default with its dispMode argument.
     */
    private byte mDispMode = 0x03;

    /**
     * Next synthetic timestamp for music-only frames; it starts at 0 and grows by one step each
     * time such a frame is queued.
     */
    private long mPresetAudioTimeStampUs = 0;
    /**
     * 1024 × 1000000 / 48000 = 21333 µs per synthetic music-only frame.
     */
    private long mPresetAudioTimeStampStepUs = 1024L * 1000000 / 48000;                //1024 samples at 48 kHz

    /**
     * With no player, true selects microphone capture through AudioRecordWrapper; pause, resume
     * and stop act on the recorder only in that case.
     */
    private boolean mCaptureAudio = false;

    /**
     * Last timestamp queued in the content-plus-music case; it starts at -1 so a first frame at 0
     * is still accepted.
     */
    private long mPreviousAudioFrameTimeUs = -1;

    /**
     * When true, the player's frame rate and size are ignored and audio timestamps are not
     * reported back to the player.
     */
    private boolean mScreenCapture = false;

    private ArrayDeque<ByteBuffer> mAudioEncodedSampleQueue = new ArrayDeque<ByteBuffer>();
    private Object mAudioEncodedSampleQueueLock = new Object();
    private String fileName = "/sdcard/dump_audio_frame_before_encoder";

    private String mOutFileName = "";
    private int mOutFileFormat = 0;
    private MediaMuxer mMuxer = null;
    /**
     * Reset in MuxerStart and incremented by the write thread for each sample it writes; it is
     * only logged.
     */
    private long mTotalWrittenBytes = 0;
    /**
     * Incremented by the write thread for every video sample it takes off the queue, even if
     * writeSampleData then throws; writeMadVData uses it to size the GYRA payload.
     */
    private int mTotalWrittenVideoFrames = 0;
    private long mTotalWrittenAudioFrames = 0;
    /**
     * Guards mWriteBuffers, both recycle pools, and track registration with the muxer.
     */
    private Object mMuxerLock = new Object();
    /**
     * Serializes writeSampleData with the muxer stop and release in stop(), so once stop() sets
     * mMuxer to null the write thread sees null and skips the write.
     */
    private Object mMuxerWriterLock = new Object();
    private Object mTmpWriteBuffersLock = new Object();
    /**
     * Set by the TrackRef constructor of the video track from KEY_FRAME_RATE, and handed to
     * TrackWriteThreadWorker when setup() starts the writer.
     */
    private int mVideoFps = 0;
    /**
     * Current writer thread; the worker keeps looping only while this field still points at it, so
     * setting it to null ends the loop.
     */
    private Thread mWriteTread = null;
    /**
     * Monitor that writeSample notifies after each enqueue; without a notify the worker still
     * wakes every 500 ms.
     */
    private Object mWriteTrigger = new Object();
    /**
     * FIFO of samples ready for the muxer; the writer drains it only while mIsNativeMuxerStarted
     * is true.
     */
    private Vector<WriteBufferRef> mWriteBuffers = new Vector<WriteBufferRef>();
    /**
     * Samples drained before the muxer started; drainTrackEncoderBuffer moves them into
     * mWriteBuffers ahead of the next sample once the muxer runs.
     */
    private Vector<WriteBufferRef> mTmpWriteBuffers = new Vector<WriteBufferRef>();
    /**
     * Recycle pools of WriteBufferRef holders that the write thread returns after writing, kept
     * separately for video and audio; writeSample takes from the matching pool before allocating.
     */
    private Vector<WriteBufferRef> mWriteVBuffersPool = new Vector<WriteBufferRef>();
    private Vector<WriteBufferRef> mWriteABuffersPool = new Vector<WriteBufferRef>();
    public MediaFormat mFormat = null;
    /**
     * Cleared by MuxerStart and set after the first audio sample is written, or after any first
     * sample when the player has neither an audio track nor music. Until then a video track with a
     * player skips draining once the muxer has started.
     */
    private volatile boolean mIsAudioReady = false;
    /**
     * Built in the constructor with the video track first and at most one audio track; MuxerStart
     * and the registration methods walk it in this order.
     */
    Vector<TrackRef> mTracks = new Vector<TrackRef>();

    /**
     * Result codes returned by setup, stop, writeSample, MuxerStart and the drain methods; any
     * value other than ERR_SUCCESS makes a track thread finalize.
     */
    public static final int ERR_SUCCESS = 0;
    public static final int ERR_MUXER_GENERIC_ERROR = 2000;
    public static final int ERR_MUXER_NOT_STARTED = 2001;
    public static final int ERR_MUXER_FAILED_TO_WRITE_SAMPLE = 2002;
    public static final int ERR_MUXER_CORRUPT_ENCODED_DATA = 2003;
    public static final int ERR_MUXER_RESOURCE_BUSY = 2004;
    public static final int ERR_MUXER_NO_TRACKS = 2005;
    public static final int ERR_MUXER_BUFFERS_LIMIT_REACHED = 2006;
    public static final int ERR_MUXER_OUT_OF_MEMORY = 2007;
    public static final int ERR_AUDIOMIXER_UNABLE_TO_ENCODE_DATA = 2008;


    /**
     * Builds the video encoder and its input Surface, picks the audio path, and lists the tracks,
     * but leaves muxing to MuxerStart. Throws IOException when the video encoder rejects its
     * configuration, after telling the player.
     */
    public VideoEncoderCore(int outputwidth, int outputheight, int outputBitrate, File outputFile, MediaPlayer mp, byte dispMode, int qualityMode, boolean captureAudio, boolean screenCapture)
            throws IOException {
        Log.v(TAG, "VideoEncoderCore() w:" + outputwidth + "h:" + outputheight + " path:" + outputFile.getPath());
        mMediaPlayer = mp;
        mDispMode = dispMode;
        //output video format parameters
        int width = outputwidth;
        int height = outputheight;
        int bitRate = outputBitrate;
        // Defaults used for the 720-limit check when there is no player or during screen capture.
        int originalWidth = 3840;
        int originalHeight = 1920;

        //setup video codec
        mBufferInfo = new MediaCodec.BufferInfo();
        mCaptureAudio = captureAudio;
        mScreenCapture = screenCapture;
        if (mp != null && !screenCapture) {
            // The player's frame rate replaces the 29.97 default and also feeds the bitrate
            // estimate and KEY_FRAME_RATE below.
            mFrameRate = mp.getVideoFormat().getFloat("frmR");
            originalWidth = mp.getVideoWidth();
            originalHeight = mp.getVideoHeight();
            Log.v(TAG, "original content video framerate:" + mFrameRate);
        }
        MediaFormat videoMediaFormat = null;
        // Scales to fit 1440 wide, then 720 high, keeping the aspect ratio; for example 1920x1080
        // becomes 1440x810 and then 1280x720, and 3840x1920 becomes 1440x720.
        if (PlatformUtils.isVideoTranscodeLimitedTo720(originalWidth, originalHeight)) {
            if (width > 1440) {
                height = (int) Math.round(1440.0 * height / width);
                width = 1440;
            }
            if (height > 720) {
                width = (int) Math.round(720.0 * width / height);
                height = 720;
            }
            // Portrait clips need adjustment
            if (720 == height && 405 == width) {
                width = 360;
                height = 640;
            }
            videoMediaFormat = MediaFormat.createVideoFormat(VIDEO_MIME_TYPE_AVC, width, height);
        } else if (PlatformUtils.isVideoTranscodeLimitedTo1080()) {
            // Integer division tests the aspect ratio: 3840/1920 = 2 with height 1920 gives
            // 1920x960, and 3840/960 = 4 with height above 512 gives 1920x480; other sizes pass
            // through unchanged.
            if (width / height == 2 && height >= 1080) {
                width = 1920;
                height = 960;
            } else if (width / height == 4 && height > 512) {
                width = 1920;
                height = 480;
            }

            videoMediaFormat = MediaFormat.createVideoFormat(VIDEO_MIME_TYPE_AVC, width, height);
        } else {
            if (PlatformUtils.isHEVCHWEncodeSupported()&&
                    PlatformUtils.isHEVCHWDecodeSupported()&&
                    qualityMode==QualityModeShareMode) {
                videoMediaFormat = MediaFormat.createVideoFormat(VIDEO_MIME_TYPE_HEVC, width, height);
            } else {
                videoMediaFormat = MediaFormat.createVideoFormat(VIDEO_MIME_TYPE_AVC, width, height);
            }
        }
        // The outputBitrate argument is replaced here by the estimate for the final width, height
        // and frame rate.
        bitRate=getEstimatedVideoEncodeBitrate(width,height,mFrameRate,qualityMode);
        Log.v(TAG, "Encode video with format:" + videoMediaFormat.toString() + " bitrate:" + bitRate);

        videoMediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        videoMediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        // Rounds the float rate to an int: 29.97 gives 30 and 59.94 gives 60.
        videoMediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, (int) (mFrameRate + 0.5));
        videoMediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
        Log.v(TAG, "format: " + videoMediaFormat);
        // Create a MediaCodec encoder, and configure it with our format.  Get a Surface
        // we can use for input.
        if (PlatformUtils.isVideoTranscodeLimitedTo720(originalWidth, originalHeight) || PlatformUtils.isVideoTranscodeLimitedTo1080()) {
            mVideoCodec = MediaCodec.createEncoderByType(VIDEO_MIME_TYPE_AVC);
        } else {
            if (PlatformUtils.isHEVCHWEncodeSupported()&&
                    PlatformUtils.isHEVCHWDecodeSupported()&&
                    qualityMode==QualityModeShareMode) {
                mVideoCodec = MediaCodec.createEncoderByType(VIDEO_MIME_TYPE_HEVC);
            } else {
                mVideoCodec = MediaCodec.createEncoderByType(VIDEO_MIME_TYPE_AVC);
            }
        }
        try {
            mVideoCodec.configure(videoMediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (Exception e) {
            Log.e(TAG, "encoder config error");
            if (mMediaPlayer != null) {
                mMediaPlayer.notifyUnsupportedCodecConfigError();
                Log.e(TAG, "notified Unsupported Codec Config Error");
            }
            throw (new IOException("video encoder config error"));
        }
        // createInputSurface must come after configure and before start, as MediaCodec requires
        // for surface input.
        mInputSurface = mVideoCodec.createInputSurface();
        mVideoCodec.start();
        MediaFormat audioMediaFormat = null;
        //setup audio encoding

        if (mMediaPlayer == null && mCaptureAudio) {
            mAudioCodec = MediaCodec.createEncoderByType(AUDIO_MIME_TYPE);
            if (mAudioCodec == null) {
                Log.v(TAG, "mAudioCodec create fail");
            }
            Settings settings = new Settings();
            AudioSettingsProfile aProfile = settings.getCurrentAudioProfile();

            // With a null profile the codec is created but never configured or started, and
            // audioMediaFormat stays null, so no audio track is listed.
            if (aProfile != null) {
                audioMediaFormat = aProfile.getMediaFormat();
                try {
                    // A configure failure is only logged, and start() is still called afterwards.
                    mAudioCodec.configure(audioMediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                } catch (IllegalStateException e) {
                    Log.v(TAG, "mAudioCodec Configure fail");
                }
                //call after configure
                mAudioCodec.start();

                mAudioRec = new AudioRecordWrapper();
                mAudioRec.setupRecordingMic(mAudioCodec, aProfile.isStereo());
            }
        } else {
            if (mMediaPlayer != null) {
                // Blocks the constructor, polling every 100 ms, until the player reports its audio
                // config as initialized; there is no time limit.
                while (true) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {

                    }
                    if (mMediaPlayer.isAudioConfigInit())
                        break;
                }
            }

            Settings settings = new Settings();
            //when the input has 4 channels, use profile 3 (48K, 4 channels)
            AudioSettingsProfile aProfile = settings.getAudioProfile(AudioSettingsProfile.PROFILE_HD_LOCALVIDEO_STEREO);
            // Profile 0 is 48 kHz stereo at 192 kbps; four-channel input switches to profile 3, 48
            // kHz with 4 channels at 384 kbps.
            if (mMediaPlayer != null && mMediaPlayer.getCurInputChannel() == 4)
                aProfile = settings.getAudioProfile(AudioSettingsProfile.PROFILE_HD_LOCALVIDEO_4);
            if (aProfile != null) {
                audioMediaFormat = aProfile.getMediaFormat();
            }
            // With music overlay this class owns an AAC encoder fed by the mixer thread; without
            // it, any audio arrives already encoded from the player.
            if (mMediaPlayer != null && mMediaPlayer.hasMusicOverlay()) {
                //audio codec is created outside of the mix thread
                Log.v(TAG, "hasMusicOverlay() true");
                mAudioCodec = MediaCodec.createEncoderByType(AUDIO_MIME_TYPE);
                if (mAudioCodec == null) {
                    Log.v(TAG, "mAudioCodec create fail");
                }
                if (aProfile != null) {
                    try {
                        mAudioCodec.configure(audioMediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    } catch (IllegalStateException e) {
                        Log.v(TAG, "mAudioCodec Configure fail");
                    }
                    //call after configure
                    mAudioCodec.start();
                    startAudioMixer();
                }
            }
        }
        //setup muxer
        if (videoMediaFormat != null) {
            // The video track always starts with ID -1; it gets a real ID only when its encoder
            // reports its output format.
            TrackRef vt = new TrackRef(mVideoCodec, videoMediaFormat, -1);
            mTracks.add(vt);
        }
        // No player: audio track with the mic encoder. Player with music: track with the mixer's
        // encoder. Player audio only: track with a null codec, fed by drainTrackQueueBuffer.
        // Neither: no audio track.
        if (audioMediaFormat != null) {
            if (mMediaPlayer == null) {
                if (mAudioCodec != null) {
                    TrackRef at = new TrackRef(mAudioCodec, audioMediaFormat, -1);
                    mTracks.add(at);
                }
            } else {
                if (mMediaPlayer.hasMusicOverlay()) {
                    TrackRef at = new TrackRef(mAudioCodec, audioMediaFormat, -1);
                    Log.v(TAG, "started mixing encoder");
                    mTracks.add(at);
                } else if (mMediaPlayer.hasAudioTrack()) {
                    TrackRef at = new TrackRef(null, audioMediaFormat, -1);
                    Log.v(TAG, "no music overlay, just take audio");
                    mTracks.add(at);
                } else {
                    Log.v(TAG, "no music overlay, no audio");
                }
            }
        }
        // The muxer is created here, but tracks are added and the muxer started only from the
        // drain threads when each encoder reports its output format.
        mMuxer = new MediaMuxer(outputFile.toString(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        mExportFileName = outputFile.toString();
        mTrackIndex = -1;
        mMuxerStarted = false;
        mMediaPlayer = mp;
    }

    /**
     * Converts the estimated bitrate in bits per second over the time span into mebibytes, then
     * adds 30%. For example 15,000,000 bps over 60 s gives 900,000,000 / 8,388,608 = 107.29,
     * truncated to 107.
     */
    public static int getEstimatedVideoEncodeFileSizeInMB(int width,int height,float startTimeInSecond,
                                                          float endTimeInSecond,float fps,int qualityMode) {
        int fileSizeInMB=0;
        int estimatedBitrate = getEstimatedVideoEncodeBitrate(width,height,fps,qualityMode);
        fileSizeInMB = (int) (estimatedBitrate*(endTimeInSecond-startTimeInSecond)/(1024*1024*8.0f));
        // The compound assignment converts back to int, so 107 * 1.3 = 139.1 becomes 139.
        fileSizeInMB *= 1.3;        //add 30% compensation
        return fileSizeInMB;
    }

    /**
     * Looks up a bitrate by platform limit, quality mode and output width, with some entries
     * scaled linearly by fps. Width 1080 has no case label, so 1080x1920 is handled in the default
     * branches; widths with no entry get the default's flat rate, and values left unset keep the
     * initial 2 Mbps.
     */
    public static int getEstimatedVideoEncodeBitrate(int width,int height,float fps,int qualityMode) {
        int bitRate=2 * 1000 * 1000;
        if (PlatformUtils.isVideoTranscodeLimitedTo1080()) {
            switch (qualityMode) {
                case QualityModeOriginalMode:
                    switch (width) {
                        case 720:
                            // Linear in frame rate: 29.97 fps gives 500,000 and 59.94 fps gives
                            // 1,000,000.
                            bitRate = (int)(500 * 1000*fps/29.97);
                            break;
                        case 1280:
                            bitRate = 7 * 1000 * 1000;
                            break;
                        case 1440:
                            bitRate = (int)(2 * 1000 * 1000*fps/29.97);
                            // Capped at 2 Mbps: 29.97 fps gives exactly 2,000,000, 59.94 fps would
                            // give 4,000,000 and is cut back, and 15 fps gives about 1,000,000.
                            if (bitRate >= 2 * 1000 * 1000) {
                                bitRate = 2 * 1000 * 1000;    //The output image will be 720P
                            }
                            break;
                        case 1920:
                            // Frame-rate bands around 30, 60 and 15 fps; a rate outside all three,
                            // such as 24, keeps the initial 2,000,000.
                            if (fps>27.0f&&fps<33.0f)
                                bitRate=15 * 1000 * 1000;
                            else if (fps>57.0f&&fps<63.0f)
                                bitRate=18 * 1000 * 1000;
                            else if (fps>12.0f&&fps<18.0f)
                                bitRate=6 * 1000 * 1000;

                            // Square 1920x1920 output gets 1.5 times the band value, for example
                            // 15,000,000 becomes 22,500,000 at 30 fps.
                            if(height==1920) {
                                bitRate=(int)(bitRate*1.5);
                            }
                            break;
                        case 2048:
                            // Scaled against 119.88 fps: 119.88 gives 16,000,000 and 29.97 gives
                            // 4,000,000.
                            bitRate = (int)(16 * 1000 * 1000*fps/119.88);
                            break;
                        default:
                            bitRate = 6 * 1000 * 1000;
                            // The default is set to 6 Mbps first, so 1080x1920 outside the three
                            // bands, or any other unlisted width, stays at 6,000,000.
                            if (width == 1080 && height == 1920) {
                                if (fps>27.0f&&fps<33.0f)
                                    bitRate=15 * 1000 * 1000;
                                else if (fps>57.0f&&fps<63.0f)
                                    bitRate=18 * 1000 * 1000;
                                else if (fps>12.0f&&fps<18.0f)
                                    bitRate=6 * 1000 * 1000;
                            }
                            break;
                    }
                    break;
                case QualityModeShareMode:
                    switch (width) {
                        case 720:
                            bitRate = (int)(500 * 1000*fps/29.97);
                            break;
                        case 1440:
                            bitRate = (int)(2 * 1000 * 1000*fps/29.97);
                            if (bitRate >= 2 * 1000 * 1000) {
                                bitRate = 2 * 1000 * 1000;    //The output image will be 720P
                            }
                            break;
                        case 1920:
                            if (fps>27.0f&&fps<33.0f)
                                bitRate=4 * 1000 * 1000;
                            else if (fps>57.0f&&fps<63.0f)
                                bitRate=6 * 1000 * 1000;
                            else if (fps>12.0f&&fps<18.0f)
                                bitRate=2 * 1000 * 1000;

                            if(height==1920) {
                                bitRate=(int)(bitRate*1.5);
                            }
                            break;
                        case 2048:
                            bitRate = (int)(4 * 1000 * 1000*fps/119.88);
                            break;
                        default:
                            bitRate = 2 * 1000 * 1000;
                            if (width == 1080 && height == 1920) {
                                if (fps>27.0f&&fps<33.0f)
                                    bitRate=4 * 1000 * 1000;
                                else if (fps>57.0f&&fps<63.0f)
                                    bitRate=6 * 1000 * 1000;
                                else if (fps>12.0f&&fps<18.0f)
                                    bitRate=2 * 1000 * 1000;
                            }
                            break;
                    }
                    break;
                default:
                    // A quality mode other than the two known ones gets a flat 4 Mbps on this
                    // platform branch.
                    bitRate = 4 * 1000 * 1000;
                    break;
            }
        } else {
            switch (qualityMode) {
                case QualityModeOriginalMode:
                    switch (width) {
                        case 720:
                            bitRate = (int)(500 * 1000*fps/29.97);
                            break;
                        case 1280:
                            bitRate = 7 * 1000 * 1000;
                            break;
                        case 1440:
                            bitRate = (int)(2 * 1000 * 1000*fps/29.97);
                            if (bitRate >= 2 * 1000 * 1000) {
                                bitRate = 2 * 1000 * 1000;    //The output image will be 720P
                            }
                            break;
                        case 1920:
                            if (fps>27.0f&&fps<33.0f)
                                bitRate=15 * 1000 * 1000;
                            else if (fps>57.0f&&fps<63.0f)
                                bitRate=18 * 1000 * 1000;
                            else if (fps>12.0f&&fps<18.0f)
                                bitRate=6 * 1000 * 1000;

                            if(height==1920) {
                                bitRate=(int)(bitRate*1.5);
                            }
                            break;
                        case 2048:
                            bitRate = (int)(16 * 1000 * 1000*fps/119.88);
                            break;
                        case 2304:
                            // The final else gives 6 Mbps for 2304-wide output at rates outside
                            // the three bands.
                            if (fps>27.0f&&fps<33.0f)
                                bitRate=16 * 1000 * 1000;
                            else if (fps>57.0f&&fps<63.0f)
                                bitRate=24 * 1000 * 1000;
                            else if (fps>12.0f&&fps<18.0f)
                                bitRate=12 * 1000 * 1000;
                            else
                                bitRate=6 * 1000 * 1000;
                            break;
                        case 3456:
                            // Linear in frame rate: 29.97 fps gives 36,000,000 and 59.94 fps gives
                            // 72,000,000.
                            bitRate = (int)(36 * 1000 * 1000*fps/29.97);
                            break;
                        case 3840:
                            // 29.97 fps gives 44,000,000; 59.94 fps gives 88,000,000.
                            bitRate = (int)(44 * 1000 * 1000*fps/29.97);
                            break;
                        default:
                            bitRate = 6 * 1000 * 1000;
                            if (width == 1080 && height == 1920) {
                                if (fps>27.0f&&fps<33.0f)
                                    bitRate=15 * 1000 * 1000;
                                else if (fps>57.0f&&fps<63.0f)
                                    bitRate=18 * 1000 * 1000;
                                else if (fps>12.0f&&fps<18.0f)
                                    bitRate=6 * 1000 * 1000;
                            }
                            break;
                    }
                    break;
                case QualityModeShareMode:
                    switch (width) {
                        case 720:
                            bitRate = (int)(500 * 1000*fps/29.97);
                            break;
                        case 1440:
                            bitRate = (int)(2 * 1000 * 1000*fps/29.97);
                            if (bitRate >= 2 * 1000 * 1000) {
                                bitRate = 2 * 1000 * 1000;    //The output image will be 720P
                            }
                            break;
                        case 1920:
                            if (fps>27.0f&&fps<33.0f)
                                bitRate=4 * 1000 * 1000;
                            else if (fps>57.0f&&fps<63.0f)
                                bitRate=6 * 1000 * 1000;
                            else if (fps>12.0f&&fps<18.0f)
                                bitRate=2 * 1000 * 1000;

                            if(height==1920) {
                                bitRate=(int)(bitRate*1.5);
                            }
                            break;
                        case 2048:
                            bitRate = (int)(4 * 1000 * 1000*fps/119.88);
                            break;
                        case 2304:
                            // Share-mode bands for 2304 width run from 7.5 Mbps near 60 fps down
                            // to 2 Mbps for every other rate.
                            if (fps>27.0f&&fps<33.0f)
                                bitRate=5 * 1000 * 1000;
                            else if (fps>57.0f&&fps<63.0f)
                                bitRate=7500 * 1000;
                            else if (fps>12.0f&&fps<18.0f)
                                bitRate=3750 * 1000;
                            else if (fps>4.5&&fps<10.5)
                                bitRate=2 * 1000 * 1000;
                            else
                                bitRate=2 * 1000 * 1000;
                            break;
                        case 3456:
                            // Share mode uses the same 9 Mbps base for 3456 and 3840 widths,
                            // scaled from 29.97 fps.
                            bitRate = (int)(9 * 1000 * 1000*fps/29.97);
                            break;
                        case 3840:
                            bitRate = (int)(9 * 1000 * 1000*fps/29.97);
                            break;
                        default:
                            bitRate = 2 * 1000 * 1000;
                            if (width == 1080 && height == 1920) {
                                if (fps>27.0f&&fps<33.0f)
                                    bitRate=4 * 1000 * 1000;
                                else if (fps>57.0f&&fps<63.0f)
                                    bitRate=6 * 1000 * 1000;
                                else if (fps>12.0f&&fps<18.0f)
                                    bitRate=2 * 1000 * 1000;
                            }
                            break;
                    }
                    break;
                default:
                    bitRate = 2 * 1000 * 1000;
                    break;
            }
        }
        return bitRate;
    }

    /**
     * Assumes 29.97 fps, the same value the constructor uses when there is no player.
     */
    public static int getEstimatedVideoEncodeBitrate(int width, int height,int qualityMode) {
        return getEstimatedVideoEncodeBitrate(width, height,29.97f,qualityMode);
    }

    /**
     * Surface created in the constructor; frames rendered into it feed the video encoder, and
     * stop() releases it.
     */
    public Surface getInputSurface() {
        return mInputSurface;
    }

    /**
     * Releases encoder resources.  May be called after partial / failed initialization.
     */
    public void release(boolean encodeWithGyroData) {
        Log.v(TAG, "releasing encoder objects");
        stop(encodeWithGyroData);
    }


    /**
     * Prepares objects for encoding.
     */
    public int setup() {
        int res = ERR_SUCCESS;
        startTrackWriteThread();
        return res;
    }

    /**
     * Clears the started flag first so drains and the writer stop feeding, then stops and releases
     * the muxer under mMuxerWriterLock. The MP4 must be finalized before its file is patched and
     * appended to; after that the mixer or recorder, the writer and the track threads stop, and
     * queued samples are dropped.
     */
    public int stop(boolean encodeWithGyroData) {
        int res = ERR_SUCCESS;
        Log.v(TAG, "stop()");
        mIsNativeMuxerStarted = false;
        Log.v(TAG, "stop:: mIsNativeMuxerStarted: " + mIsNativeMuxerStarted);
        synchronized (mMuxerWriterLock) {
            if (mMuxer != null) {
                try {
                    mMuxer.stop();
                } catch (IllegalStateException e) {
                    Log.e(TAG, "Exception during Muxer stop", e);
                    // A muxer stop failure, for example with no samples written, is reported as
                    // ERR_MUXER_GENERIC_ERROR, and release() still runs in finally.
                    res = ERR_MUXER_GENERIC_ERROR;
                } finally {
                    mMuxer.release();
                }
                mMuxer = null;
            }
        }
        Log.v(TAG, "stop() muxer");
        if (mMediaPlayer != null) {
            // The 360 metadata patch and the madv box apply only when encoding from a player.
            write360VideoMetaData();
        }
        try {
            // The player may throw IllegalStateException from getMediaMetaData once it has ended;
            // the madv box is then skipped.
            if (mMediaPlayer != null && mMediaPlayer.getMediaMetaData() != null) {
                if (encodeWithGyroData)
                    writeMadVData();
                else
                    writeMadVDataWithoutGyro();
            }
        } catch (IllegalStateException e) {
            Log.v(TAG, "Can't call getMediaMetaData from state END");
        }
        if (mMediaPlayer == null && mCaptureAudio) {
            //stop audio recording
            if (mAudioRec != null) {
                Log.v(TAG, "before mAudioRec.stop()");
                mAudioRec.stop();
                Log.v(TAG, "after mAudioRec.stop()");
                mAudioRec = null;
            }
            Log.v(TAG, "stop() audiorec");
        } else {
            try {
                // The flag ends the mixer loop; join has no timeout, so stop() waits for a
                // blocking sendAudioToEncoder call to return.
                mAudioMixerIsRunning = false;
                if (mAudioMixerThread != null) {
                    mAudioMixerThread.join();
                    mAudioMixerThread = null;
                }
            } catch (InterruptedException e) {
            }
        }
        // The writer is not joined; any write it still attempts finds mMuxer null and is skipped.
        stopTrackWriteThread();
        Log.v(TAG, "stop() write thread");
        for (int trC = 0; trC < mTracks.size(); trC++) {
            TrackRef track = mTracks.get(trC);
            if (track != null) {
                // Each track thread gets up to 500 ms; on its way out the thread itself stops and
                // releases its codec.
                track.stopEncodingThread();
            }
        }
        Log.v(TAG, "stop() all encoding thread");
        synchronized (mMuxerLock) {
            // Samples still queued at this point are discarded rather than written.
            mWriteBuffers.clear();
        }
        synchronized (mTmpWriteBuffersLock) {
            mTmpWriteBuffers.clear();
        }
        Log.v(TAG, "cleared writerBuffers");
        if (mInputSurface != null) {
            mInputSurface.release();
            Log.v(TAG, "release encoder input  surface");
        }
        return res;
    }

    /**
     * Queues one encoded sample for the write thread and wakes it. Returns
     * ERR_MUXER_BUFFERS_LIMIT_REACHED when more than 250 samples stay queued after about 200 ms of
     * retries, and ERR_MUXER_FAILED_TO_WRITE_SAMPLE when no writer thread exists.
     */
    public int writeSample(int trackID, ByteBuffer data, MediaCodec.BufferInfo info, boolean isVideo) {
        int res = ERR_MUXER_FAILED_TO_WRITE_SAMPLE;
        int checkAttempts = 0;
        //throttle writing to muxer if there are more than MAX_FRAMEBUFFERS frames accumulated
        while (mWriteBuffers.size() > MAX_FRAMEBUFFERS && checkAttempts < MAX_WRITE_TRIES) {
            Log.w(TAG, "Delay " + (isVideo ? "video " : "audio ") + "track write due to buffer limit");
            try {
                Thread.sleep(WRITE_TRIES_DELAY_MS);
                checkAttempts++;
            } catch (InterruptedException e) {
                break;
            }
        }
        if (mWriteBuffers.size() > MAX_FRAMEBUFFERS) {
            Log.e(TAG, "Muxer buffers limit reached.");
            res = ERR_MUXER_BUFFERS_LIMIT_REACHED;
        } else {
            //handle only if writer thread is up
            if (mWriteTread != null) {
                WriteBufferRef buffToAdd = null;
                synchronized (mMuxerLock) {
                    if (isVideo) {
                        // Reuses a holder returned by the write thread to avoid allocating per
                        // sample; set() refills it with this call's arguments.
                        if (mWriteVBuffersPool.size() > 0) {
                            buffToAdd = mWriteVBuffersPool.remove(0);
                        }
                    } else {
                        if (mWriteABuffersPool.size() > 0) {
                            buffToAdd = mWriteABuffersPool.remove(0);
                        }
                    }
                }
                if (buffToAdd != null) {
                    buffToAdd.set(trackID, data, info, isVideo);
                } else {
                    buffToAdd = new WriteBufferRef(trackID, data, info, isVideo);
                }
                synchronized (mMuxerLock) {
                    if (!buffToAdd.isVideo() && mMediaPlayer != null && !mScreenCapture) {
                        // Reports the audio timestamp to the player converted from microseconds to
                        // nanoseconds, so 21,333 µs becomes 21,333,000.
                        mMediaPlayer.setRenderedAudioTimeStamp(buffToAdd.mInfo.presentationTimeUs * 1000);
                    }
                    if (buffToAdd != null) {
                        mWriteBuffers.add(buffToAdd);
                    }
                }
                // notifyAll must run while holding the monitor; this wakes the worker out of its
                // 500 ms wait.
                synchronized (mWriteTrigger) {
                    mWriteTrigger.notifyAll();
                }
                res = ERR_SUCCESS;
            }
        }
        return res;
    }

    private void stopTrackWriteThread() {
        Log.v(TAG, "stopTrackWriteThread");
        //there is no reason to wait for the current thread to end;
        //its loop exits by itself once mWriteTread no longer refers to it
        mWriteTread = null;
    }

    /**
     * Uses mVideoFps as it is when called; the constructor has already built the video TrackRef,
     * so MuxerStart sees the video frame rate.
     */
    private void startTrackWriteThread() {
        Log.v(TAG, "startTrackWriteThread");
        mWriteTread = new Thread(new TrackWriteThreadWorker(mVideoFps));
        if (mWriteTread != null) {
            mWriteTread.start();
        }
    }

    /**
     * Set codec-specific data for encoder configuration. Currently ignored.
     *
     * @param codecConfigDataVideo Information for codecs such as H264, HVCC
     * @param codecConfigDataAudio Information for codecs such as AAC
     */
    public void setEncoderConfigData(byte[] codecConfigDataVideo, byte[] codecConfigDataAudio) {
    }

    /**
     * Called under mMuxerLock when a track's encoder reports its output format. It adds the track
     * and stores the ID, then finds the first track still at ID -1 and starts its thread; when
     * there is none, it starts the muxer once. Audio registering first starts video, and video
     * registering starts the muxer.
     */
    private boolean setTrackFormatCheckIfMuxerCanBeStarted(TrackRef trackRef, MediaFormat format) {
        Log.v(TAG, "TrackRef:setTrackFormatCheckIfMuxerCanBeStarted");
        boolean canStartMuxer = true;
        if (mMuxer != null) {
            Log.v(TAG, "add Track " + format);
            // addTrack is valid only before mMuxer.start(), which is why each track registers
            // before the muxer starts.
            trackRef.mTrackID = mMuxer.addTrack(format);
            trackRef.mFormat = format;
        }
        TrackRef trackRefToStartNext = null;

        for (int trC = 0; trC < mTracks.size(); trC++) {
            TrackRef track = mTracks.get(trC);
            if (track != null && track.mTrackID < 0) {
                trackRefToStartNext = track;
                canStartMuxer = false;
                Log.v(TAG, "TrackRef:setTrackFormatCheckIfMuxerCanBeStarted1");
                break;
            }
        }
        if (canStartMuxer && !mIsNativeMuxerStarted) {
            Log.v(TAG, "TrackRef:setTrackFormatCheckIfMuxerCanBeStarted2");
            mMuxer.start();
            mIsNativeMuxerStarted = true;
            Log.v(TAG, "setTrackFormatCheckIfMuxerCanBeStarted:: mIsNativeMuxerStarted: " + mIsNativeMuxerStarted);
        }
        if (trackRefToStartNext != null) {
            Log.v(TAG, "TrackRef:setTrackFormatCheckIfMuxerCanBeStarted5");
            trackRefToStartNext.startEncodingThread();
        }
        Log.v(TAG, "TrackRef:setTrackFormatCheckIfMuxerCanBeStarted6");
        return canStartMuxer;
    }

    /**
     * Registration for audio the player supplies already encoded; it waits for the player's audio
     * config, then replaces the format's csd-0 with a fixed 5-byte value before addTrack. The rest
     * matches setTrackFormatCheckIfMuxerCanBeStarted, but it returns true whether or not the muxer
     * started.
     */
    private boolean setTrackFormatCheckIfMuxerCanBeStartedFromPlayer(TrackRef trackRef, MediaFormat format) {
        Log.v(TAG, "TrackRef:setTrackFormatCheckIfMuxerCanBeStartedFromPlayer");
        if (mMediaPlayer != null) {
            while (true) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {

                }
                if (mMediaPlayer.isAudioConfigInit())
                    break;
            }
        }
        boolean canStartMuxer = true;
        if (mMuxer != null) {
            byte[] csd0 = new byte[5];
            //update CSD-0 here
            csd0[0] = (byte) 0x11;
            csd0[1] = (byte) 0x90;
            // Only the second byte differs between the four-channel input and the default case.
            if (mMediaPlayer != null && mMediaPlayer.getCurInputChannel() == 4) {
                csd0[1] = (byte) 0xA0;
            }
            csd0[2] = 0;
            csd0[3] = 0;
            csd0[4] = 0;
            format.setByteBuffer("csd-0", ByteBuffer.wrap(csd0));
            Log.v(TAG, "add Track " + format + format.getByteBuffer("csd-0"));
            trackRef.mTrackID = mMuxer.addTrack(format);
        }
        TrackRef trackRefToStartNext = null;

        for (int trC = 0; trC < mTracks.size(); trC++) {
            TrackRef track = mTracks.get(trC);
            if (track != null && track.mTrackID < 0) {
                trackRefToStartNext = track;
                canStartMuxer = false;
                Log.v(TAG, "TrackRef:setTrackFormatCheckIfMuxerCanBeStartedFromPlayer1");
                break;
            }
        }
        if (canStartMuxer && !mIsNativeMuxerStarted) {
            Log.v(TAG, "TrackRef:setTrackFormatCheckIfMuxerCanBeStartedFromPlayer2");
            mMuxer.start();
            mIsNativeMuxerStarted = true;
            Log.v(TAG, "setTrackFormatCheckIfMuxerCanBeStarted:: mIsNativeMuxerStarted: " + mIsNativeMuxerStarted);
        }
        if (trackRefToStartNext != null) {
            Log.v(TAG, "TrackRef:setTrackFormatCheckIfMuxerCanBeStartedFromPlayer5");
            trackRefToStartNext.startEncodingThread();
        }
        Log.v(TAG, "TrackRef:setTrackFormatCheckIfMuxerCanBeStartedFromPlayer6");
        return true;
    }

    /**
     * Starts the writer, then the thread of the first audio track, or of the first track if none
     * is audio; later tracks and the muxer itself start from the format-change chain. Any
     * exception is reported as ERR_MUXER_RESOURCE_BUSY.
     */
    public int MuxerStart() {
        int res = ERR_MUXER_GENERIC_ERROR;
        mTotalWrittenBytes = 0;
        mIsAudioReady = false;
        Log.v(TAG, "MuxerStart mIsAudioReady:" + mIsAudioReady + mFormat);
        try {
            res = setup();
            if (res == ERR_SUCCESS) {
                if (mTracks.size() > 0) {
                    TrackRef trackRefToStartFirst = null;
                    for (int trC = 0; trC < mTracks.size(); trC++) {
                        TrackRef track = mTracks.get(trC);
                        if (track != null && track.isAudio()) {
                            Log.v(TAG, "MuxerStart 0");
                            trackRefToStartFirst = track;
                            break;
                        }
                    }
                    Log.v(TAG, "MuxerStart 1");
                    if (trackRefToStartFirst == null) {
                        trackRefToStartFirst = mTracks.get(0);
                        Log.v(TAG, "MuxerStart 2");
                    }
                    Log.v(TAG, "MuxerStart 3");
                    if (trackRefToStartFirst != null) {
                        trackRefToStartFirst.startEncodingThread();
                        Log.v(TAG, "MuxerStart 4");
                        res = ERR_SUCCESS;
                    }
                } else {
                    Log.v(TAG, "MuxerStart 5");
                    res = ERR_MUXER_NO_TRACKS;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "failed to create MediaMuxer instance ", e);
            res = ERR_MUXER_RESOURCE_BUSY;
        }
        return res;
    }

    /**
     * Starts a thread that calls sendAudioToEncoder until stop() clears mAudioMixerIsRunning or a
     * call fails; returns false without starting anything when there is no audio encoder.
     */
    public boolean startAudioMixer() {
        boolean res = false;
        if (mAudioCodec == null) {
            Log.v(TAG, "startAudioMuxer mAudioCodec = null");
        } else {
            mAudioMixerIsRunning = true;
            byte[] newbuffer = new byte[mSamplesPerFrame];
            mMuteBuffer = ByteBuffer.allocate(mSamplesPerFrame);
            mMuteBuffer.limit(mSamplesPerFrame);
            mMuteBuffer.position(0);
            // Resets the leftover music buffer to position 0 and full limit, so its whole capacity
            // counts as remaining for the first frame.
            mRemainBuffer.clear();
            //start audio mixer thread
            mAudioMixerThread = new Thread(new Runnable() {
                public void run() {
                    mAudioMixerStartTimeUs = System.nanoTime() / 1000;
                    // Volumes are read once per mixer run; later volume changes on the player do
                    // not reach this run.
                    curItemVol = mMediaPlayer.getCurMediaItemVol();
                    musicVol = mMediaPlayer.getMusicClipVol();

                    while (mAudioMixerState == 0 && mAudioMixerIsRunning) {
                        // The loop only runs while the flag is true, so the EOS argument is false
                        // unless stop() clears the flag between the test and the call; when no
                        // samples are ready the call returns true at once and the loop spins.
                        if (sendAudioToEncoder(!mAudioMixerIsRunning) == false) {
                            mAudioMixerState = ERR_AUDIOMIXER_UNABLE_TO_ENCODE_DATA;
                            mAudioMixerIsRunning = false;
                            Log.v(TAG, "startAudioMixer sendToEncoder fail");
                            break;
                        }
                    }
                    Log.v(TAG, "exist audioMixer");
                }
            });
            mAudioMixerThread.start();
            Log.v(TAG, "audioMixerThread started");
            res = true;
        }
        return res;
    }

    /**
     * Produces at most one encoder input per call, chosen by the player's state: content mixed
     * with music, content alone when no music sample is ready, or music alone when there is no
     * content track. Returns false on codec errors or at the 100 ms cutoff, which ends the mixer.
     */
    public boolean sendAudioToEncoder(boolean signalEOS) {
        boolean res = true;
        try {
            if (mAudioInputBuffers == null) {
                // Cached once; the array stays valid for this codec as long as it is not
                // reconfigured.
                mAudioInputBuffers = mAudioCodec.getInputBuffers();
            }
            // 3 cases to handle here:
            // A: mix both content and BGM audio in
            // B: audio original content only
            // C: audio BGM only
            if (mMediaPlayer.hasAudioTrack() && mMediaPlayer.hasAudioOutputSample()) {
                //Case A and case B to be handled here
                if (mMediaPlayer.hasMusicOverlay()) {
                    if (mMediaPlayer.hasBGMAudioOutputSample()) {
                        WriteBufferRef bufferRef = mMediaPlayer.popAudioOutputSample();
                        if(mAudioMixerIsRunning) {
                            //stop mixing 100ms before the end of the video clips
                            long nComTS = (mMediaPlayer.getVideoClipsMs() - 100) * 1000;
                            long nSampleTS = bufferRef.mInfo.presentationTimeUs;
                            if (nSampleTS >= nComTS)
                                return false;
                        }
                        //Start of Music Mixing-----------------
                        int i;
                        bufferRef.mData.position(0);
                        for (i = 0; i < mSamplesPerFrame/2; i++) {
                            // Rebuilds each little-endian 16-bit value from two bytes and scales
                            // it: bytes 0x10, 0x02 give 16 + 512 = 528, which is 264 at volume 50.
                            // The high byte keeps its sign, so 0x00, 0xFF gives -256.
                            mAudioMixResult[i] = (short) ((((short) (bufferRef.mData.get() & 0xff)) + ((short) (bufferRef.mData.get() << 8))) * curItemVol / 100);
                        }
                        // Leftover music covers the whole frame, so no new music buffer is popped.
                        if (mRemainBuffer.remaining() >= mSamplesPerFrame) {
                            for (i = 0; i < mSamplesPerFrame/2; i++) {
                                // The += on a short narrows the sum back to 16 bits, so 30000 +
                                // 10000 is stored as -25536.
                                mAudioMixResult[i] += (short) (((short) (mRemainBuffer.get() & 0xff)) + ((short) (mRemainBuffer.get() << 8))) * musicVol / 100;
                            }
                        } else {
                            int remainBytesInRemainBuffer = mRemainBuffer.remaining();
                            for (i = 0; i < remainBytesInRemainBuffer/2; i++) {
                                mAudioMixResult[i] += (short) (((short) (mRemainBuffer.get() & 0xff)) + ((short) (mRemainBuffer.get() << 8))) * musicVol / 100;
                            }
                            WriteBufferRef bufferRefBGM = null;
                            // For example with 512 leftover bytes, 256 values are mixed above and
                            // 3584 bytes are still needed; a popped 4096-byte music buffer
                            // supplies 1792 more values and keeps 512 bytes for the next frame.
                            int remainBytesInBufferRef = mSamplesPerFrame - remainBytesInRemainBuffer;
                            // Spins without sleeping until enough music samples have been popped
                            // to fill 4096 bytes, and ends once the frame is complete or the mixer stops.
                            while (remainBytesInBufferRef > 0) {
                                if (mMediaPlayer.hasBGMAudioOutputSample()) {
                                    bufferRefBGM = mMediaPlayer.popBGMAudioOutputSample();
                                    bufferRefBGM.mData.position(0);
                                    int remainBytesInBGMBufferRef = bufferRefBGM.mData.remaining();
                                    int previousPos = i;
                                    int bytesToMix = remainBytesInBufferRef > remainBytesInBGMBufferRef ? remainBytesInBGMBufferRef : remainBytesInBufferRef;
                                    {
                                        for (; i < bytesToMix/2 + previousPos; i++) {
                                            mAudioMixResult[i] += (short) (((short) (bufferRefBGM.mData.get() & 0xff)) + ((short) (bufferRefBGM.mData.get() << 8))) * musicVol / 100;
                                            remainBytesInBufferRef -= 2;
                                            if (remainBytesInBufferRef <= 0)
                                                break;
                                        }
                                    }
                                } else if (!mAudioMixerIsRunning) {
                                    // Returns with no input queued; the partly mixed frame is
                                    // dropped.
                                    return true;
                                }
                            }
                            // The last popped music buffer becomes the leftover source, its
                            // position marking how much of it was used.
                            mRemainBuffer = bufferRefBGM.mData;
                        }
                        bufferRef.mData.position(0);

                        // Writes the mix back into the content sample's own buffer, low byte
                        // first, so that buffer becomes the encoder input.
                        for (i = 0; i < mSamplesPerFrame/2; i++) {
                            bufferRef.mData.put((byte) (mAudioMixResult[i] & 0xff));
                            bufferRef.mData.put((byte) ((mAudioMixResult[i] >> 8) & 0xff));
                        }
                        bufferRef.mData.position(0);
                        //End of Music Mixing-------------
                        //we really need to use blocking mode here to avoid discarding data that might be useful
                        int inputBufferIndex = mAudioCodec.dequeueInputBuffer(-1);
                        if (inputBufferIndex >= 0) {
                            int inputLength = 0;
                            long presentationTimeUs = bufferRef.mInfo.presentationTimeUs;
                            // A timestamp not above the previous one is queued with length 0,
                            // which hands the dequeued buffer back without adding a sample out of
                            // order.
                            if (mPreviousAudioFrameTimeUs < presentationTimeUs) {
                                ByteBuffer inputBuffer = mAudioInputBuffers[inputBufferIndex];
                                inputBuffer.clear();
                                inputBuffer.position(0);
                                bufferRef.mData.position(0);
                                inputBuffer.put(bufferRef.mData);
                                inputLength = inputBuffer.position();
                                Log.v(TAG, "with BGM Queued Audio to Encoder Timestamp 1:" + presentationTimeUs + " " + inputLength / 4);

                                mPreviousAudioFrameTimeUs = presentationTimeUs;
                            }
                            mAudioCodec.queueInputBuffer(inputBufferIndex, 0, inputLength, presentationTimeUs, signalEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                        }
                    } else {
                        //if no BGM sample available, fallback to case B
                        WriteBufferRef bufferRef = mMediaPlayer.popAudioOutputSample();
                        if(bufferRef!=null) {
                            int inputBufferIndex = mAudioCodec.dequeueInputBuffer(-1);
                            if (inputBufferIndex >= 0) {
                                ByteBuffer inputBuffer = mAudioInputBuffers[inputBufferIndex];
                                inputBuffer.clear();
                                inputBuffer.position(0);
                                bufferRef.mData.position(0);
                                inputBuffer.put(bufferRef.mData);
                                int inputLength = inputBuffer.position();
                                long presentationTimeUs = bufferRef.mInfo.presentationTimeUs;
                                Log.v(TAG, "Queued Audio to Encoder Timestamp " + presentationTimeUs + " " + inputLength / 4);
                                mAudioCodec.queueInputBuffer(inputBufferIndex, 0, inputLength, presentationTimeUs, signalEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                            }
                        }
                    }
                }
            } else if( !mMediaPlayer.hasAudioTrack() && mMediaPlayer.hasMusicOverlay() && mMediaPlayer.hasBGMAudioOutputSample()) {
                //only play music overlay
                //Start of Music Mixing-----------------
                int i;
                // The content contribution is silence here, so the frame starts at zero and only
                // the music is added.
                for (i = 0; i < mSamplesPerFrame/2; i++) {
                    mAudioMixResult[i] = 0;
                }
                if (mRemainBuffer.remaining() >= mSamplesPerFrame) {
                    for (i = 0; i < mSamplesPerFrame/2; i++) {
                        mAudioMixResult[i] += (short) (((short) (mRemainBuffer.get() & 0xff)) + ((short) (mRemainBuffer.get() << 8))) * musicVol / 100;
                    }
                } else {
                    int remainBytesInRemainBuffer = mRemainBuffer.remaining();
                    for (i = 0; i < remainBytesInRemainBuffer/2; i++) {
                        mAudioMixResult[i] += (short) (((short) (mRemainBuffer.get() & 0xff)) + ((short) (mRemainBuffer.get() << 8))) * musicVol / 100;
                    }
                    WriteBufferRef bufferRefBGM = null;
                    int remainBytesInBufferRef = mSamplesPerFrame - remainBytesInRemainBuffer;
                    while (remainBytesInBufferRef > 0) {
                        if (mMediaPlayer.hasBGMAudioOutputSample()) {
                            bufferRefBGM = mMediaPlayer.popBGMAudioOutputSample();
                            bufferRefBGM.mData.position(0);
                            int remainBytesInBGMBufferRef = bufferRefBGM.mData.remaining();
                            int previousPos = i;
                            int bytesToMix = remainBytesInBufferRef > remainBytesInBGMBufferRef ? remainBytesInBGMBufferRef : remainBytesInBufferRef;
                            {
                                for (; i < bytesToMix/2 + previousPos; i++) {
                                    mAudioMixResult[i] += (short) (((short) (bufferRefBGM.mData.get() & 0xff)) + ((short) (bufferRefBGM.mData.get() << 8))) * musicVol / 100;
                                    remainBytesInBufferRef -= 2;
                                    if (remainBytesInBufferRef <= 0)
                                        break;
                                }
                            }
                        } else if (!mAudioMixerIsRunning) {
                            return true;
                        }
                    }
                    mRemainBuffer = bufferRefBGM.mData;
                }
                // Music-only frames have no source timestamp, so they get synthetic ones starting
                // at 0 in steps of 1024 × 1000000 / 48000 = 21333 µs (integer division).
                WriteBufferRef bufferRef = allocatePresetAudioWriteBufferRef();
                bufferRef.mInfo.presentationTimeUs = mPresetAudioTimeStampUs;
                mPresetAudioTimeStampUs += mPresetAudioTimeStampStepUs;
                // Little-endian writes advance the buffer position, so it is reset to 0 before the
                // copy into the codec.
                for (i = 0; i < mSamplesPerFrame/2; i++) {
                    bufferRef.mData.put((byte) (mAudioMixResult[i] & 0xff));
                    bufferRef.mData.put((byte) ((mAudioMixResult[i] >> 8) & 0xff));
                }
                bufferRef.mData.position(0);
                //End of Music Mixing-------------
                //we really need to use blocking mode here to avoid discarding data that might be useful
                int inputBufferIndex = mAudioCodec.dequeueInputBuffer(-1);
                if (inputBufferIndex >= 0) {
                    int inputLength = 0;
                    ByteBuffer inputBuffer = mAudioInputBuffers[inputBufferIndex];
                    inputBuffer.clear();
                    inputBuffer.position(0);
                    bufferRef.mData.position(0);
                    inputBuffer.put(bufferRef.mData);
                    inputLength = inputBuffer.position();
                    long presentationTimeUs = bufferRef.mInfo.presentationTimeUs;
                    Log.v(TAG, "with BGM Queued Audio to Encoder Timestamp 2: " + presentationTimeUs + " " + inputLength / 4);
                    mAudioCodec.queueInputBuffer(inputBufferIndex, 0, inputLength, presentationTimeUs, signalEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                }

            }
        } catch (IllegalStateException ex) {
            res = false;
            Log.e(TAG, "sendAudioToEncoder exception ", ex);
        } catch (MediaCodec.CryptoException ce) {
            res = false;
            Log.e(TAG, "sendAudioToEncoder exception ", ce);
        }
        return res;
    }

    /**
     * Appends a madv box to the end of the finished output file. It holds GYRA (gyro data for the
     * written frames), DISP (one display-mode byte), gpsx and caif child boxes. Each box is a
     * 4-byte big-endian size that counts its own 8-byte header, then a 4-character name, then the
     * payload. On an IO error the file is cut back to its length before the madv box.
     */
    void writeMadVData() {
        Log.v(TAG, "write MadV data");
        try {
            // Opens the file in append mode after the muxer has closed it; an open failure is
            // swallowed.
            mExportFileOutputStream = new FileOutputStream(new File(mExportFileName), true);
        } catch (IOException e) {

        }
        // Length before any madv bytes, used to truncate the file back if a write fails.
        long origLength = new File(mExportFileName).length();
        int gyro_size = mMediaPlayer.getMediaMetaData().getInteger("gyro-size");
        int frameSize = mMediaPlayer.getMediaMetaData().getInteger("gyro-size-per-frame");
        int firstVideoTimeMs = mMediaPlayer.getVideoFirstTimestampMs();
        // Index of the first written frame in the gyro data: 1000 ms at 29.97 fps gives 1001 *
        // 29.97 / 1000 = 29.99997, truncated to 29; 0 ms gives 0.
        int firstFrame = (int) (((firstVideoTimeMs + 1) * mFrameRate) / 1000.0);
        int effective_gyro_data_offset = 0;
        int gyro_box_size = 0;
        byte[] gyro_data = null;
        byte[] GYRO_BOX_SIZE = null;
        byte[] GYRO_BOX_NAME = null;
        if (gyro_size > 0) {
            gyro_data = mMediaPlayer.getMediaMetaData().getByteBuffer("gyro-data");
            effective_gyro_data_offset = firstFrame * frameSize;
            // The payload is the smaller of written frames times frame size and what is left after
            // the offset. With gyro size 100,000, frame size 40 and offset 1160, 300 frames give
            // 12,008 including the header, and 2500 frames give 100,000 - 1160 + 8 = 98,848.
            if (effective_gyro_data_offset + mTotalWrittenVideoFrames * frameSize > gyro_size)
                gyro_box_size = gyro_size - effective_gyro_data_offset + 8;
            else
                gyro_box_size = mTotalWrittenVideoFrames * frameSize + 8;
            Log.v(TAG, "first videoTimeStamp:" + firstVideoTimeMs + "ms framerate:" + mFrameRate +
                    " totalFramesWritten:" + mTotalWrittenVideoFrames + " firstFrame(0-x):" + firstFrame +
                    " offset:" + effective_gyro_data_offset + " dataSize:" + gyro_box_size);
            // Box sizes are written big-endian, so 12,008 (0x2EE8) becomes 00 00 2E E8.
            GYRO_BOX_SIZE = new byte[]{
                    (byte) ((gyro_box_size >> 24) & 0xff),
                    (byte) ((gyro_box_size >> 16) & 0xff),
                    (byte) ((gyro_box_size >> 8) & 0xff),
                    (byte) (gyro_box_size & 0xff)
            };
            GYRO_BOX_NAME = new byte[]{
                    (byte) 'G',
                    (byte) 'Y',
                    (byte) 'R',
                    (byte) 'A',
            };
        }

        // DISP is always 9 bytes: the 8-byte header plus one display-mode byte.
        int disp_size = 1;
        int disp_box_size = disp_size + 8;
        byte[] DISP_BOX_SIZE = new byte[]{
                (byte) ((disp_box_size >> 24) & 0xff),
                (byte) ((disp_box_size >> 16) & 0xff),
                (byte) ((disp_box_size>> 8) & 0xff),
                (byte) (disp_box_size & 0xff)
        };
        byte[] DISP_BOX_NAME = new byte[]{
                (byte) 'D',
                (byte) 'I',
                (byte) 'S',
                (byte) 'P',
        };

        byte[] gpsx_data = null;
        int gpsx_size = mMediaPlayer.getMediaMetaData().getInteger("gpsx-size");
        // The gpsx box is written even when its size is 0, as a bare 8-byte header.
        int gpsx_box_size = gpsx_size + 8;
        if (gpsx_size > 0) {
            gpsx_data = mMediaPlayer.getMediaMetaData().getByteBuffer("gpsx-data");
        }
        byte[] GPSX_BOX_SIZE = new byte[]{
                (byte)((gpsx_box_size>> 24) & 0xff),
                (byte)((gpsx_box_size>> 16) & 0xff),
                (byte)((gpsx_box_size>> 8) & 0xff),
                (byte)(gpsx_box_size & 0xff)
        };
        byte[] GPSX_BOX_NAME = new byte[]{
                (byte) 'g',
                (byte) 'p',
                (byte) 's',
                (byte) 'x',
        };

        byte[] caif_data = null;
        int caif_size = mMediaPlayer.getMediaMetaData().getInteger("caif-size");
        int caif_box_size = caif_size + 8;
        if (caif_size > 0) {
            caif_data = mMediaPlayer.getMediaMetaData().getByteBuffer("caif-data");
            // Byte 20 of the caif payload is set to 0x30 before it is written; this requires at
            // least 21 bytes when caif_size is positive.
            caif_data[20] = 0x30;
        }
        byte[] CAIF_BOX_SIZE = new byte[]{
                (byte)((caif_box_size>> 24) & 0xff),
                (byte)((caif_box_size>> 16) & 0xff),
                (byte)((caif_box_size>> 8) & 0xff),
                (byte)(caif_box_size & 0xff)
        };
        byte[] CAIF_BOX_NAME = new byte[]{
                (byte) 'c',
                (byte) 'a',
                (byte) 'i',
                (byte) 'f',
        };

        // The total counts its own 8-byte header. Without gyro and with empty gpsx and caif it is
        // 9 + 8 + 8 + 8 = 33; with a 12,008-byte GYRA, 200 bytes of gpsx and 64 of caif it is
        // 12,008 + 9 + 208 + 72 + 8 = 12,305.
        int madv_size = (gyro_box_size + disp_box_size + gpsx_box_size + caif_box_size + 8);
        byte[] MADV_BOX_SIZE = new byte[]{
                (byte)((madv_size>> 24) & 0xff),
                (byte)((madv_size>> 16) & 0xff),
                (byte)((madv_size>> 8) & 0xff),
                (byte)(madv_size & 0xff)
        };
        byte[] MADV_BOX_NAME = new byte[]{
                (byte) 'm',
                (byte) 'a',
                (byte) 'd',
                (byte) 'v',
        };

        // Each group of writes has its own handler; any failure truncates the file to its original
        // length and returns early, so a partial madv box is not left behind.
        try {
            mExportFileOutputStream.write(MADV_BOX_SIZE);
            mExportFileOutputStream.write(MADV_BOX_NAME);
        } catch (IOException e) {
            PlatformUtils.discardAppended(mExportFileOutputStream, origLength);
            return;
        }
        // gyro_box_size stays 0 when the player has no gyro data, so neither GYRA nor its bytes
        // appear and the madv size excludes them.
        if (gyro_box_size > 0) {
            try {
                mExportFileOutputStream.write(GYRO_BOX_SIZE);
                mExportFileOutputStream.write(GYRO_BOX_NAME);
                mExportFileOutputStream.write(gyro_data, effective_gyro_data_offset, gyro_box_size - 8);
            } catch (IOException e) {
                PlatformUtils.discardAppended(mExportFileOutputStream, origLength);
                return;
            }
        }
        try {
            mExportFileOutputStream.write(DISP_BOX_SIZE);
            mExportFileOutputStream.write(DISP_BOX_NAME);
            mExportFileOutputStream.write(mDispMode);
        } catch (IOException e) {
            PlatformUtils.discardAppended(mExportFileOutputStream, origLength);
            return;
        }
        try {
            mExportFileOutputStream.write(GPSX_BOX_SIZE);
            mExportFileOutputStream.write(GPSX_BOX_NAME);
            if (gpsx_size > 0) {
                mExportFileOutputStream.write(gpsx_data);
            }
        } catch (IOException e) {
            PlatformUtils.discardAppended(mExportFileOutputStream, origLength);
            return;
        }
        try {
            mExportFileOutputStream.write(CAIF_BOX_SIZE);
            mExportFileOutputStream.write(CAIF_BOX_NAME);
            if (caif_size > 0) {
                mExportFileOutputStream.write(caif_data);
            }
        } catch (IOException e) {
            PlatformUtils.discardAppended(mExportFileOutputStream, origLength);
            return;
        }
        try {
            // A close failure is ignored; the box bytes were already handed to the stream.
            mExportFileOutputStream.close();
        } catch (IOException e) {

        }
    }

    /**
     * Appends the same madv layout as writeMadVData without the GYRA child, so the madv size is 9
     * + (gpsx + 8) + (caif + 8) + 8; empty gpsx and caif give 33.
     */
    void writeMadVDataWithoutGyro() {
        Log.v(TAG, "write MadV data");
        try {
            mExportFileOutputStream = new FileOutputStream(new File(mExportFileName), true);
        } catch (IOException e) {

        }
        long origLength = new File(mExportFileName).length();

        int disp_size = 1;
        int disp_box_size = disp_size + 8;
        byte[] DISP_BOX_SIZE = new byte[]{
                (byte) ((disp_box_size >> 24) & 0xff),
                (byte) ((disp_box_size >> 16) & 0xff),
                (byte) ((disp_box_size>> 8) & 0xff),
                (byte) (disp_box_size & 0xff)
        };
        byte[] DISP_BOX_NAME = new byte[]{
                (byte) 'D',
                (byte) 'I',
                (byte) 'S',
                (byte) 'P',
        };

        byte[] gpsx_data = null;
        int gpsx_size = mMediaPlayer.getMediaMetaData().getInteger("gpsx-size");
        int gpsx_box_size = gpsx_size + 8;
        if (gpsx_size > 0) {
            gpsx_data = mMediaPlayer.getMediaMetaData().getByteBuffer("gpsx-data");
        }
        byte[] GPSX_BOX_SIZE = new byte[]{
                (byte)((gpsx_box_size>> 24) & 0xff),
                (byte)((gpsx_box_size>> 16) & 0xff),
                (byte)((gpsx_box_size>> 8) & 0xff),
                (byte)(gpsx_box_size & 0xff)
        };
        byte[] GPSX_BOX_NAME = new byte[]{
                (byte) 'g',
                (byte) 'p',
                (byte) 's',
                (byte) 'x',
        };

        byte[] caif_data = null;
        int caif_size = mMediaPlayer.getMediaMetaData().getInteger("caif-size");
        int caif_box_size = caif_size + 8;
        if (caif_size > 0) {
            caif_data = mMediaPlayer.getMediaMetaData().getByteBuffer("caif-data");
            caif_data[20] = 0x30;
        }
        byte[] CAIF_BOX_SIZE = new byte[]{
                (byte)((caif_box_size>> 24) & 0xff),
                (byte)((caif_box_size>> 16) & 0xff),
                (byte)((caif_box_size>> 8) & 0xff),
                (byte)(caif_box_size & 0xff)
        };
        byte[] CAIF_BOX_NAME = new byte[]{
                (byte) 'c',
                (byte) 'a',
                (byte) 'i',
                (byte) 'f',
        };

        // Sum of the children plus the madv header; gpsx 200 and caif 64 give 9 + 208 + 72 + 8 =
        // 297.
        int madv_size = (disp_box_size + gpsx_box_size + caif_box_size + 8);
        byte[] MADV_BOX_SIZE = new byte[]{
                (byte)((madv_size>> 24) & 0xff),
                (byte)((madv_size>> 16) & 0xff),
                (byte)((madv_size>> 8) & 0xff),
                (byte)(madv_size & 0xff)
        };
        byte[] MADV_BOX_NAME = new byte[]{
                (byte) 'm',
                (byte) 'a',
                (byte) 'd',
                (byte) 'v',
        };

        try {
            mExportFileOutputStream.write(MADV_BOX_SIZE);
            mExportFileOutputStream.write(MADV_BOX_NAME);
        } catch (IOException e) {
            // Truncates to the length recorded before appending, as in writeMadVData.
            PlatformUtils.discardAppended(mExportFileOutputStream, origLength);
            return;
        }
        try {
            mExportFileOutputStream.write(DISP_BOX_SIZE);
            mExportFileOutputStream.write(DISP_BOX_NAME);
            mExportFileOutputStream.write(mDispMode);
        } catch (IOException e) {
            PlatformUtils.discardAppended(mExportFileOutputStream, origLength);
            return;
        }
        try {
            mExportFileOutputStream.write(GPSX_BOX_SIZE);
            mExportFileOutputStream.write(GPSX_BOX_NAME);
            if (gpsx_size > 0) {
                mExportFileOutputStream.write(gpsx_data);
            }
        } catch (IOException e) {
            PlatformUtils.discardAppended(mExportFileOutputStream, origLength);
            return;
        }
        try {
            mExportFileOutputStream.write(CAIF_BOX_SIZE);
            mExportFileOutputStream.write(CAIF_BOX_NAME);
            if (caif_size > 0) {
                mExportFileOutputStream.write(caif_data);
            }
        } catch (IOException e) {
            PlatformUtils.discardAppended(mExportFileOutputStream, origLength);
            return;
        }
        try {
            mExportFileOutputStream.close();
        } catch (IOException e) {

        }
    }

    /**
     * Builds a fresh audio holder for one music-only frame: a 4096-byte buffer, size 1024*2*2 =
     * 4096, offset and flags 0, track 0 and an AAC MIME format; the caller sets its timestamp.
     */
    private WriteBufferRef allocatePresetAudioWriteBufferRef() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.offset = 0;
        info.flags = 0;
        info.size = 1024*2*2;
        ByteBuffer buf = ByteBuffer.allocate(mSamplesPerFrame);
        buf.position(0);
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
        WriteBufferRef bufferRef = new WriteBufferRef(0, buf, info, false);
        bufferRef.mData.position(0);
        bufferRef.mTrackID = 0;
        bufferRef.mMediaFormat = format;
        bufferRef.mIsVideo = false;
        return bufferRef;
    }

    // Inserts a spherical video uuid box after the video trak box and patches the moov and trak sizes
    void write360VideoMetaData() {
        // Takes three offsets from the parsed MP4: the moov size field, the video trak size field,
        // and the last byte of the video trak.
        Log.e(TAG, "write360VideoMetaData " + mExportFileName);
        long moovSizeOffset = -1;
        long videoTrackSizeOffset = -1;
        long videoTrackEndOffset = -1;
        try {
            MetaDataParser parser = MetaDataParserFactory.create(mExportFileName);
            if (parser != null) {
                Log.e(TAG, "write360VideoMetaData parser != null");
                MetaData md = parser.getMetaData();
                moovSizeOffset = md.getLong("moov-size-offset");
                videoTrackSizeOffset = md.getLong("video-track-size-offset");
                videoTrackEndOffset = md.getLong("video-track-end-offset");
            }
            Log.e(TAG, "write360VideoMetaData moovSizeOffset:" + moovSizeOffset
                    + " videoTrackSizeOffset:" + videoTrackSizeOffset
                    + " videoTrackEndOffset:" + videoTrackEndOffset);
        }catch (Exception e1){
            Log.e(TAG, "write360VideoMetaData " + e1.getMessage());
        }

        // Offsets below 32, including the -1 left when parsing fails or returns no parser, skip
        // the patch.
        if(moovSizeOffset >= 32 && videoTrackSizeOffset >=32
                && videoTrackEndOffset >=32){
            try (RandomAccessFile raf = new RandomAccessFile(mExportFileName,"rw")) {
                long fileSize = raf.length();
                byte[] sizeBuff = new byte[4];
                Log.e(TAG, "write360VideoMetaData fileSize:" + fileSize
                        + " moovSizeOffset:" + moovSizeOffset
                        + " videoTrackSizeOffset:" + videoTrackSizeOffset
                        + " videoTrackEndOffset:" + videoTrackEndOffset
                );
                //update moov size
                raf.seek(moovSizeOffset);
                raf.read(sizeBuff);
                // Rebuilds the big-endian size and masks each byte to drop sign extension: bytes
                // 00 01 2C 48 give 76,872, and adding 454 gives 77,326, written back as 00 01 2E
                // 0E.
                int moovSize = ((sizeBuff[0] << 24) & 0xff_00_00_00)
                        | ((sizeBuff[1] << 16) & 0x00_ff_00_00)
                        | ((sizeBuff[2] << 8) & 0x00_00_ff_00)
                        | ((int) (sizeBuff[3]) & 0x00_00_00_ff);
                Log.e(TAG, "write360VideoMetaData read moovSize: "
                        + String.format("%x",sizeBuff[0]) + " "
                        + String.format("%x",sizeBuff[1]) + " "
                        + String.format("%x",sizeBuff[2]) + " "
                        + String.format("%x",sizeBuff[3]) + " in Decimal:"
                        + moovSize);
                // Adds a fixed 454 to the moov size; the video trak size below gets the same
                // increment.
                moovSize += 454;
                sizeBuff[0] = (byte)((moovSize>> 24) & 0xff);
                sizeBuff[1] =(byte)((moovSize>> 16) & 0xff);
                sizeBuff[2] =(byte)((moovSize>> 8) & 0xff);
                sizeBuff[3] =(byte)(moovSize & 0xff);
                raf.seek(moovSizeOffset);
                raf.write(sizeBuff);
                Log.e(TAG, "write360VideoMetaData write moovSize:" + moovSize
                        + " offset:" + moovSizeOffset);

                //update video track size
                raf.seek(videoTrackSizeOffset);
                raf.read(sizeBuff);
                int videoTrackSize = ((sizeBuff[0] << 24) & 0xff_00_00_00)
                        | ((sizeBuff[1] << 16) & 0x00_ff_00_00)
                        | ((sizeBuff[2] << 8) & 0x00_00_ff_00)
                        | ((int) (sizeBuff[3]) & 0x00_00_00_ff);
                videoTrackSize += 454;
                sizeBuff[0] = (byte)((videoTrackSize>> 24) & 0xff);
                sizeBuff[1] =(byte)((videoTrackSize>> 16) & 0xff);
                sizeBuff[2] =(byte)((videoTrackSize>> 8) & 0xff);
                sizeBuff[3] =(byte)(videoTrackSize & 0xff);
                raf.seek(videoTrackSizeOffset);
                raf.write(sizeBuff);
                Log.e(TAG, "write360VideoMetaData write videoTrackSize:" + videoTrackSize
                        + " offset:" + videoTrackSizeOffset);

                //insert new metadata
                int sizeFromVideoTrakBoxEndToFileEnd = (int)(fileSize - (1 + videoTrackEndOffset));
                Log.e(TAG, "write360VideoMetaData read tmp data size:" + sizeFromVideoTrakBoxEndToFileEnd
                        +"from offset:"+(1+videoTrackEndOffset));
                byte[] tmp = new byte[sizeFromVideoTrakBoxEndToFileEnd];
                raf.seek(1+videoTrackEndOffset);
                raf.read(tmp);

                //totally 454 bytes
                byte[] videoMetaData360 = new byte[]
                        {
                                (byte)0x00,(byte)0x00,(byte)0x01,(byte)0xc6,(byte)0x75,(byte)0x75,(byte)0x69,(byte)0x64,
                                (byte)0xff,(byte)0xcc,(byte)0x82,(byte)0x63,(byte)0xf8,(byte)0x55,(byte)0x4a,(byte)0x93,
                                (byte)0x88,(byte)0x14,(byte)0x58,(byte)0x7a,(byte)0x02,(byte)0x52,(byte)0x1f,(byte)0xdd,
                                (byte)0x3c,(byte)0x3f,(byte)0x78,(byte)0x6d,(byte)0x6c,(byte)0x20,(byte)0x76,(byte)0x65,
                                (byte)0x72,(byte)0x73,(byte)0x69,(byte)0x6f,(byte)0x6e,(byte)0x3d,(byte)0x22,(byte)0x31,
                                (byte)0x2e,(byte)0x30,(byte)0x22,(byte)0x3f,(byte)0x3e,(byte)0x3c,(byte)0x72,(byte)0x64,
                                (byte)0x66,(byte)0x3a,(byte)0x53,(byte)0x70,(byte)0x68,(byte)0x65,(byte)0x72,(byte)0x69,
                                (byte)0x63,(byte)0x61,(byte)0x6c,(byte)0x56,(byte)0x69,(byte)0x64,(byte)0x65,(byte)0x6f,
                                (byte)0x0a,(byte)0x78,(byte)0x6d,(byte)0x6c,(byte)0x6e,(byte)0x73,(byte)0x3a,(byte)0x72,
                                (byte)0x64,(byte)0x66,(byte)0x3d,(byte)0x22,(byte)0x68,(byte)0x74,(byte)0x74,(byte)0x70,
                                (byte)0x3a,(byte)0x2f,(byte)0x2f,(byte)0x77,(byte)0x77,(byte)0x77,(byte)0x2e,(byte)0x77,
                                (byte)0x33,(byte)0x2e,(byte)0x6f,(byte)0x72,(byte)0x67,(byte)0x2f,(byte)0x31,(byte)0x39,
                                (byte)0x39,(byte)0x39,(byte)0x2f,(byte)0x30,(byte)0x32,(byte)0x2f,(byte)0x32,(byte)0x32,
                                (byte)0x2d,(byte)0x72,(byte)0x64,(byte)0x66,(byte)0x2d,(byte)0x73,(byte)0x79,(byte)0x6e,
                                (byte)0x74,(byte)0x61,(byte)0x78,(byte)0x2d,(byte)0x6e,(byte)0x73,(byte)0x23,(byte)0x22,
                                (byte)0x0a,(byte)0x78,(byte)0x6d,(byte)0x6c,(byte)0x6e,(byte)0x73,(byte)0x3a,(byte)0x47,
                                (byte)0x53,(byte)0x70,(byte)0x68,(byte)0x65,(byte)0x72,(byte)0x69,(byte)0x63,(byte)0x61,
                                (byte)0x6c,(byte)0x3d,(byte)0x22,(byte)0x68,(byte)0x74,(byte)0x74,(byte)0x70,(byte)0x3a,
                                (byte)0x2f,(byte)0x2f,(byte)0x6e,(byte)0x73,(byte)0x2e,(byte)0x67,(byte)0x6f,(byte)0x6f,
                                (byte)0x67,(byte)0x6c,(byte)0x65,(byte)0x2e,(byte)0x63,(byte)0x6f,(byte)0x6d,(byte)0x2f,
                                (byte)0x76,(byte)0x69,(byte)0x64,(byte)0x65,(byte)0x6f,(byte)0x73,(byte)0x2f,(byte)0x31,
                                (byte)0x2e,(byte)0x30,(byte)0x2f,(byte)0x73,(byte)0x70,(byte)0x68,(byte)0x65,(byte)0x72,
                                (byte)0x69,(byte)0x63,(byte)0x61,(byte)0x6c,(byte)0x2f,(byte)0x22,(byte)0x3e,(byte)0x3c,
                                (byte)0x47,(byte)0x53,(byte)0x70,(byte)0x68,(byte)0x65,(byte)0x72,(byte)0x69,(byte)0x63,
                                (byte)0x61,(byte)0x6c,(byte)0x3a,(byte)0x53,(byte)0x70,(byte)0x68,(byte)0x65,(byte)0x72,
                                (byte)0x69,(byte)0x63,(byte)0x61,(byte)0x6c,(byte)0x3e,(byte)0x74,(byte)0x72,(byte)0x75,
                                (byte)0x65,(byte)0x3c,(byte)0x2f,(byte)0x47,(byte)0x53,(byte)0x70,(byte)0x68,(byte)0x65,
                                (byte)0x72,(byte)0x69,(byte)0x63,(byte)0x61,(byte)0x6c,(byte)0x3a,(byte)0x53,(byte)0x70,
                                (byte)0x68,(byte)0x65,(byte)0x72,(byte)0x69,(byte)0x63,(byte)0x61,(byte)0x6c,(byte)0x3e,
                                (byte)0x3c,(byte)0x47,(byte)0x53,(byte)0x70,(byte)0x68,(byte)0x65,(byte)0x72,(byte)0x69,
                                (byte)0x63,(byte)0x61,(byte)0x6c,(byte)0x3a,(byte)0x53,(byte)0x74,(byte)0x69,(byte)0x74,
                                (byte)0x63,(byte)0x68,(byte)0x65,(byte)0x64,(byte)0x3e,(byte)0x74,(byte)0x72,(byte)0x75,
                                (byte)0x65,(byte)0x3c,(byte)0x2f,(byte)0x47,(byte)0x53,(byte)0x70,(byte)0x68,(byte)0x65,
                                (byte)0x72,(byte)0x69,(byte)0x63,(byte)0x61,(byte)0x6c,(byte)0x3a,(byte)0x53,(byte)0x74,
                                (byte)0x69,(byte)0x74,(byte)0x63,(byte)0x68,(byte)0x65,(byte)0x64,(byte)0x3e,(byte)0x3c,
                                (byte)0x47,(byte)0x53,(byte)0x70,(byte)0x68,(byte)0x65,(byte)0x72,(byte)0x69,(byte)0x63,
                                (byte)0x61,(byte)0x6c,(byte)0x3a,(byte)0x53,(byte)0x74,(byte)0x69,(byte)0x74,(byte)0x63,
                                (byte)0x68,(byte)0x69,(byte)0x6e,(byte)0x67,(byte)0x53,(byte)0x6f,(byte)0x66,(byte)0x74,
                                (byte)0x77,(byte)0x61,(byte)0x72,(byte)0x65,(byte)0x3e,(byte)0x53,(byte)0x70,(byte)0x68,
                                (byte)0x65,(byte)0x72,(byte)0x69,(byte)0x63,(byte)0x61,(byte)0x6c,(byte)0x20,(byte)0x4d,
                                (byte)0x65,(byte)0x74,(byte)0x61,(byte)0x64,(byte)0x61,(byte)0x74,(byte)0x61,(byte)0x20,
                                (byte)0x54,(byte)0x6f,(byte)0x6f,(byte)0x6c,(byte)0x3c,(byte)0x2f,(byte)0x47,(byte)0x53,
                                (byte)0x70,(byte)0x68,(byte)0x65,(byte)0x72,(byte)0x69,(byte)0x63,(byte)0x61,(byte)0x6c,
                                (byte)0x3a,(byte)0x53,(byte)0x74,(byte)0x69,(byte)0x74,(byte)0x63,(byte)0x68,(byte)0x69,
                                (byte)0x6e,(byte)0x67,(byte)0x53,(byte)0x6f,(byte)0x66,(byte)0x74,(byte)0x77,(byte)0x61,
                                (byte)0x72,(byte)0x65,(byte)0x3e,(byte)0x3c,(byte)0x47,(byte)0x53,(byte)0x70,(byte)0x68,
                                (byte)0x65,(byte)0x72,(byte)0x69,(byte)0x63,(byte)0x61,(byte)0x6c,(byte)0x3a,(byte)0x50,
                                (byte)0x72,(byte)0x6f,(byte)0x6a,(byte)0x65,(byte)0x63,(byte)0x74,(byte)0x69,(byte)0x6f,
                                (byte)0x6e,(byte)0x54,(byte)0x79,(byte)0x70,(byte)0x65,(byte)0x3e,(byte)0x65,(byte)0x71,
                                (byte)0x75,(byte)0x69,(byte)0x72,(byte)0x65,(byte)0x63,(byte)0x74,(byte)0x61,(byte)0x6e,
                                (byte)0x67,(byte)0x75,(byte)0x6c,(byte)0x61,(byte)0x72,(byte)0x3c,(byte)0x2f,(byte)0x47,
                                (byte)0x53,(byte)0x70,(byte)0x68,(byte)0x65,(byte)0x72,(byte)0x69,(byte)0x63,(byte)0x61,
                                (byte)0x6c,(byte)0x3a,(byte)0x50,(byte)0x72,(byte)0x6f,(byte)0x6a,(byte)0x65,(byte)0x63,
                                (byte)0x74,(byte)0x69,(byte)0x6f,(byte)0x6e,(byte)0x54,(byte)0x79,(byte)0x70,(byte)0x65,
                                (byte)0x3e,(byte)0x3c,(byte)0x2f,(byte)0x72,(byte)0x64,(byte)0x66,(byte)0x3a,(byte)0x53,
                                (byte)0x70,(byte)0x68,(byte)0x65,(byte)0x72,(byte)0x69,(byte)0x63,(byte)0x61,(byte)0x6c,
                                (byte)0x56,(byte)0x69,(byte)0x64,(byte)0x65,(byte)0x6f,(byte)0x3e

                        };
                // Writes the array over the start of the tail that was saved in tmp.
                raf.seek(1+videoTrackEndOffset);
                raf.write(videoMetaData360);
                Log.e(TAG, "write360VideoMetaData write videoMetaData360 at offset:" + (1+videoTrackEndOffset));
                //copy data after video trak end
                raf.seek(videoMetaData360.length+videoTrackEndOffset+1);
                raf.write(tmp);
                Log.e(TAG, "write360VideoMetaData write videoMetaData360 at offset:" + (videoMetaData360.length+videoTrackEndOffset+1));
                raf.close();

            } catch (FileNotFoundException e) {
                Log.e(TAG, "write360VideoMetaData caught FileNotFoundException " + e.getMessage());
            } catch (IOException e){
                Log.e(TAG, "write360VideoMetaData caught IOException " + e.getMessage());
            }

        }
    }

    /**
     * Only the microphone recorder is paused; with a player there is nothing to pause here.
     */
    public void PauseEncoding() {
        if (mMediaPlayer == null && mCaptureAudio) {
            if (mAudioRec != null) {
                Log.v(TAG, "PauseEncoding audio");
                mAudioRec.pause();
            }
        }
    }

    public void ResumeEncoding() {
        if (mMediaPlayer == null && mCaptureAudio) {
            if (mAudioRec != null) {
                Log.v(TAG, "ResumeEncoding audio");
                mAudioRec.resume();
            }
        }
    }

    /**
     * Fixed AAC settings: PROFILES holds stereo profiles at indexes 0 to 2 and four-channel
     * profiles at indexes 3 to 5, all at 48 kHz. The private ids are still visible to the
     * enclosing class, which uses indexes 0 and 3.
     */
    public static class AudioSettingsProfile {

        private static final int PROFILE_HD_LOCALVIDEO_STEREO = 0;
        private static final int PROFILE_HD_LIVE_STEREO = 2;
        private static final int PROFILE_HD_LOCALVIDEO_4 = 3;

        public static final AudioSettingsProfile[] PROFILES = {
                new AudioSettingsProfile(48000, 2, 192000),
                new AudioSettingsProfile(48000, 2, 164000),
                new AudioSettingsProfile(48000, 2, 128000),
                new AudioSettingsProfile(48000, 4, 384000),
                new AudioSettingsProfile(48000, 4, 328000),
                new AudioSettingsProfile(48000, 4, 256000),
        };
        public static final AudioSettingsProfile[] LIVE_PROFILES = {
                new AudioSettingsProfile(48000, 2, 192000),
                new AudioSettingsProfile(48000, 2, 164000),
                new AudioSettingsProfile(48000, 2, 128000)
        };
        private int mChannelCount;
        private int mSampleRate;
        private int mBitrate;

        AudioSettingsProfile(int sampleRate, int channelCount, int bitRate) {
            setSampleRate(sampleRate);
            setChannelCount(channelCount);
            mBitrate = bitRate;
        }

        /**
         * Builds a new AAC-LC format on each call from the profile's sample rate, channel count
         * and bitrate.
         */
        public MediaFormat getMediaFormat() {
            MediaFormat mediaFormat = new MediaFormat();
            if (mediaFormat != null) {

                mediaFormat.setString(MediaFormat.KEY_MIME, AUDIO_MIME_TYPE);
                mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, getSampleRate());
                mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, getChannelCount());
                mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, mBitrate);

            }
            return mediaFormat;
        }

        /**
         * Exactly two channels; the four-channel profiles report false, which setupRecordingMic
         * receives.
         */
        public boolean isStereo() {
            return getChannelCount() == 2;
        }

        public int getBitrate() {
            return mBitrate;
        }

        public int getSampleRate() {
            return mSampleRate;
        }

        public void setSampleRate(int mSampleRate) {
            this.mSampleRate = mSampleRate;
        }

        public int getChannelCount() {
            return mChannelCount;
        }

        public void setChannelCount(int mChannelCount) {
            this.mChannelCount = mChannelCount;
        }
    }

    /**
     * Holds profile choices with fixed defaults, so getCurrentAudioProfile always returns
     * PROFILES[0] unless the id fields are changed.
     */
    public class Settings {
        public static final int HIGH = 0;
        public static final int MEDIUM = 1;
        public static final int LOW = 2;
        public static final int DOUBLE_HIGH = 3;
        public static final int LANDSCAPE = 0;
        public static final int PORTRAIT = 1;
        private static final String PREF_NAME_LIVE_PROFILE = "live.profile_id";
        private static final String PREF_NAME_LOCAL_PROFILE = "video.profile_id";
        private static final String PREF_NAME_ORIENTATION = "video.orientation";
        private static final String PREF_STORAGE_TYPE = "storage.type";
        private static final String PREF_STREAMING_TYPE = "streaming.type";
        public boolean mIsMute;
        private int mLocalProfileId = AudioSettingsProfile.PROFILE_HD_LOCALVIDEO_STEREO;
        private int mLiveProfileId = AudioSettingsProfile.PROFILE_HD_LIVE_STEREO;
        private int mOrientation = LANDSCAPE;

        public boolean isLandscape() {
            return mOrientation == LANDSCAPE;
        }

        public AudioSettingsProfile getCurrentAudioProfile() {
            return getAudioProfile(mLocalProfileId);
        }

        public int getProfileID() {
            return mLocalProfileId;
        }

        public int getOrientation() {
            return mOrientation;
        }

        public void setOrientation(int orientation) {
            mOrientation = orientation;
        }

        /**
         * Returns null for an id outside the PROFILES array, for example 6 or -1; callers then
         * skip audio setup.
         */
        public AudioSettingsProfile getAudioProfile(int profileId) {
            AudioSettingsProfile res = null;
            if (profileId >= 0 && profileId < AudioSettingsProfile.PROFILES.length) {
                res = AudioSettingsProfile.PROFILES[profileId];
            }
            return res;
        }

    }

    /**
     * One muxer track: its encoder, or null when the player supplies encoded audio, its format,
     * its muxer ID (-1 until registered) and the thread that drains it.
     */
    class TrackRef {
        public int mTrackID = -1;
        public MediaCodec mCodec = null;
        public MediaFormat mFormat = null;
        public ByteBuffer[] mOutputBuffers;
        public MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
        private Thread mMuxerTread = null;
        private volatile boolean isRunning = false;
        private int mSampleID = 0;
        private boolean mAddedToMuxer = false;
        private long mPrevPresentationTime;
        /**
         * Creating the video track also sets the outer mVideoFps from the integer KEY_FRAME_RATE
         * the constructor set.
         */
        public TrackRef(MediaCodec encoder, MediaFormat format, int trackID) {
            Log.v(TAG, "TrackRef:TrackRef" + mFormat + " " + mTrackID);
            mCodec = encoder;
            mFormat = format;
            mTrackID = trackID;
            if (isVideo()) {
                mVideoFps = mFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
            }
        }

        /**
         * Audio and video are told apart by MIME type only; a track with no format is neither.
         */
        public boolean isAudio() {
            boolean res = false;
            if (mFormat != null) {
                String mime = mFormat.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.equals(AUDIO_MIME_TYPE)) {
                    res = true;
                }
            }
            return res;
        }

        public boolean isVideo() {
            boolean res = false;
            if (mFormat != null) {
                String mime = mFormat.getString(MediaFormat.KEY_MIME);
                if (mime != null && (mime.equals(VIDEO_MIME_TYPE_AVC) || mime.equals(VIDEO_MIME_TYPE_HEVC))) {
                    res = true;
                }
            }
            return res;
        }

        /**
         * Starts the microphone recorder for an audio track in capture mode, then a loop picking
         * one source per pass: the player's encoded audio queue, nothing (a video track with a
         * player while the muxer runs before audio is ready), or the encoder. A failed pass or a
         * stop request leads to one final pass, then the codec is released.
         */
        public void startEncodingThread() {
            Log.v(TAG, "TrackRef:startEncodingThread" + mFormat + " " + mTrackID);
            if (isAudio() && mAudioRec != null && mCaptureAudio) {
                mAudioRec.start();
            }


            isRunning = true;
            mMuxerTread = new Thread(new Runnable() {
                public void run() {
                    boolean sholdFinalize = false;
                    int result = ERR_SUCCESS;
                    Boolean isEos = new Boolean(false);
                    while (true) {
                        // Read before draining, so the pass after isRunning goes false still runs
                        // once with endOfStream true before the loop exits.
                        sholdFinalize = !isRunning;

                        if (mMediaPlayer != null && !mMediaPlayer.hasMusicOverlay() && isAudio()) {
                            result = drainTrackQueueBuffer(sholdFinalize, isEos);
                        } else if (mIsNativeMuxerStarted && !mIsAudioReady && !isAudio() &&
                                (mMediaPlayer == null || mMediaPlayer.hasAudioTrack() || mMediaPlayer.hasMusicOverlay())) {
                            if (mMediaPlayer == null)
                                result = drainTrackEncoderBuffer(sholdFinalize, isEos);
                        } else
                            result = drainTrackEncoderBuffer(sholdFinalize, isEos);

                        if (result != ERR_SUCCESS) {
                            Log.v(TAG, "5. drainTrackEncoderBuffer finalize");
                            sholdFinalize = true;
                        }

                        if (sholdFinalize) {
                            Log.v(TAG, "6. drainTrackEncoderBuffer exit thread loop");
                            if (mCodec != null) {
                                mCodec.stop();
                                mCodec.release();
                                mCodec = null;
                            }
                            break;
                        } else {
                            // The encoder path waits up to 17 ms inside dequeue, but the queue
                            // path does not block, so that loop spins with only this yield between
                            // polls.
                            Thread.yield();
                        }
                    }

                }
            });

            mMuxerTread.start();
        }

        /**
         * After the join times out the reference is dropped even if the thread is still running;
         * it exits on its own once it sees isRunning false.
         */
        public void stopEncodingThread() {
            Log.v(TAG, "stopEncodingThread" + mFormat + " " + mTrackID);
            isRunning = false;
            try {
                if (mMuxerTread != null) {
                    mMuxerTread.join(TRACK_STOP_TIMEOUT_MS);
                    mMuxerTread = null;
                }
            } catch (InterruptedException e) {
                //do nothing here
            }
        }

        /**
         * Dequeues at most one output buffer per call. A format change registers the track; data
         * goes to writeSample once the muxer runs, after any held samples, and before that into
         * mTmpWriteBuffers. The output buffer is released back to the codec on every data path.
         */
        private int drainTrackEncoderBuffer(boolean endOfStream, Boolean outIsEosRef) {
            int res = ERR_SUCCESS;
            MediaCodec encoder = mCodec;
            if (mOutputBuffers == null) {
                try {
                    mOutputBuffers = encoder.getOutputBuffers();
                } catch (IllegalStateException e) {
                    res = ERR_MUXER_FAILED_TO_WRITE_SAMPLE;
                }
            }
            if (null != mOutputBuffers) {
                int encoderStatus = MediaCodec.INFO_OUTPUT_FORMAT_CHANGED;
                try {
                    // A codec already stopped by shutdown throws here; returning an error lets the
                    // thread loop finalize instead of crashing.
                    encoderStatus = encoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
                } catch (IllegalStateException esx) {
                    Log.v(TAG, "drainTrackEncoderBuffer exception" + esx.getMessage());
                    //drain call need to be masked so the Queue can be finalized after
                    //this call is interrupted by muxer Stop
                    return ERR_MUXER_FAILED_TO_WRITE_SAMPLE;
                }
                if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    mOutputBuffers = encoder.getOutputBuffers();
                    Log.v(TAG, "drainTrackEncoderBuffer MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED " + mFormat);
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    Log.v(TAG, "drainTrackEncoderBuffer MediaCodec.INFO_OUTPUT_FORMAT_CHANGED " + mFormat);
                    MediaFormat updatedFormat = encoder.getOutputFormat();
                    synchronized (mMuxerLock) {
                        setTrackFormatCheckIfMuxerCanBeStarted(this, updatedFormat);
                    }
                } else if (encoderStatus >= 0) {
                    ByteBuffer encodedData = mOutputBuffers[encoderStatus];
                    if (2 == mBufferInfo.flags) {
                        //this is CSD data (ignore)
                    }
                    if (mIsNativeMuxerStarted) {
                        // Held samples move ahead of the current one, keeping their drain order
                        // once the muxer starts.
                        while (!mTmpWriteBuffers.isEmpty() && mIsNativeMuxerStarted) {
                            WriteBufferRef tmpBuffer = null;
                            synchronized (mTmpWriteBuffersLock) {
                                if (!mTmpWriteBuffers.isEmpty()) {
                                    tmpBuffer = mTmpWriteBuffers.remove(0);
                                }
                            }
                            if (tmpBuffer != null) {
                                synchronized (mMuxerLock) {
                                    mWriteBuffers.add(tmpBuffer);
                                }
                            }
                        }
                        if (encodedData == null) {
                            Log.w(TAG, "encoderOutputBuffer " + encoderStatus + " was null " + mFormat);
                            res = ERR_MUXER_CORRUPT_ENCODED_DATA;
                        }
                        if (mBufferInfo.size != 0) {
                            encodedData.position(mBufferInfo.offset);
                            encodedData.limit(mBufferInfo.offset + mBufferInfo.size);
                            if(mBufferInfo.presentationTimeUs == 0) {

                            }
                            // A writeSample error such as the buffer limit becomes this call's
                            // result, which makes the track thread finalize.
                            res = writeSample(mTrackID, encodedData, mBufferInfo, isVideo());
                            // The first audio sample, or the first sample of any kind when the
                            // player has neither an audio track nor music, releases the video wait
                            // in the thread loop.
                            if(!mIsAudioReady && mMediaPlayer!=null && (isAudio() || (mMediaPlayer!=null && !mMediaPlayer.hasAudioTrack() && !mMediaPlayer.hasMusicOverlay()))) {
                                mIsAudioReady = true;
                            }
                        }
                        if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            if (!endOfStream) {
                                Log.w(TAG, "drainTrackEncoderBuffer reached end of stream unexpectedly " + mFormat);
                            }
                            if (outIsEosRef != null) {
                                Log.v(TAG, "drainTrackEncoderBuffer outIsEosRef " + mFormat);
                                outIsEosRef = new Boolean(true);
                            }
                        }
                    } else {
                        // Samples produced before the muxer starts are kept only while a writer
                        // thread exists; an OutOfMemoryError drops the sample after logging.
                        if (mWriteTread != null) {
                            Log.v(TAG, "drainTrackEncoderBuffer new WriteBufferRef isVideo:" + isVideo());
                            try {
                                WriteBufferRef buffToAdd = new WriteBufferRef(mTrackID, encodedData, mBufferInfo, isVideo());
                                synchronized (mTmpWriteBuffersLock) {
                                    if (buffToAdd != null) {
                                        Log.v(TAG, "drainTrackEncoderBuffer mTmpWriteBuffers.add(buffToAdd)");
                                        mTmpWriteBuffers.add(buffToAdd);
                                    }
                                }
                            } catch (OutOfMemoryError e) {
                                Log.v(TAG, e.getMessage());
                            }
                        }
                    }

                    encoder.releaseOutputBuffer(encoderStatus, false);
                }
            } else {
                Log.v(TAG, "drainTrackEncoderBuffer mOutputBuffers = null " + mFormat);
            }
            return res;
        }
        /**
         * Pulls at most one encoded audio sample from the player per call and returns at once when
         * none is ready. The first sample registers the track, and every sample is written under
         * this track's muxer ID.
         */
        private int drainTrackQueueBuffer(boolean endOfStream, Boolean outIsEosRef) {
            int res = ERR_SUCCESS;
            if (mMediaPlayer != null) {
                WriteBufferRef ref = mMediaPlayer.popAudioEncodedSample();
                if (ref != null) {
                    if (!mAddedToMuxer) {
                        mFormat.setByteBuffer("csd-0", ref.mMediaFormat.getByteBuffer("csd-0"));
                        setTrackFormatCheckIfMuxerCanBeStartedFromPlayer(this, mFormat);
                        mAddedToMuxer = true;
                    }
                    ref.mTrackID = mTrackID;
                    // Moves the read position to the sample's offset so the data passed to
                    // writeSample starts at the payload.
                    ref.mData.position(ref.mInfo.offset);
                    res = writeSample(ref.mTrackID, ref.mData, ref.mInfo, ref.mIsVideo);
                    if (!mIsAudioReady && isAudio()) {
                        mIsAudioReady = true;
                    }
                }
            }
            return res;
        }



    }

    /**
     * The single consumer of mWriteBuffers: it takes samples in FIFO order, writes them to the
     * muxer and recycles the holders. It also holds frame-delta limits derived from the video
     * frame rate.
     */
    private class TrackWriteThreadWorker implements Runnable {
        private long mIdealFrameDeltaUs = 0;
        private long mCriticalMinFrameDeltaUs = 0;
        private long mCriticalMaxFrameDeltaUs = 0;
        private long mAccumFrameDeltaTailUs = 0;
        private long mPreviousFrameTimeUs = 0;

        /**
         * At 30 fps the ideal delta is 1,000,000 / 30 = 33,333 µs, the lower limit 26,666 µs and
         * the upper limit 66,666 µs; with fps 0 all stay 0 and smoothing does nothing.
         */
        public TrackWriteThreadWorker(int videoFps) {
            Log.v(TAG, "TrackWriteThreadWorker");
            if (videoFps > 0) {
                mIdealFrameDeltaUs = 1000000 / videoFps;
                mCriticalMinFrameDeltaUs = mIdealFrameDeltaUs * 4 / 5;      //0.8
                mCriticalMaxFrameDeltaUs = mIdealFrameDeltaUs * 2;          //2.0
            }
        }

        /**
         * Snaps a timestamp to previous + ideal when it comes too fast, or when it moves against
         * the sign of the accumulated drift. With previous 1,000,000 and current 1,020,000 at 30
         * fps the delta 20,000 is below 26,666, so it becomes 1,033,333 and the drift grows by
         * -13,333.
         */
        private void smoothTimestampDeviation(MediaCodec.BufferInfo bufferInfo) {
            if (mIdealFrameDeltaUs > 0 && mPreviousFrameTimeUs > 0) {
                long curDeltaUs = bufferInfo.presentationTimeUs - mPreviousFrameTimeUs;
                if (curDeltaUs > 0) {
                    if ((curDeltaUs < mCriticalMinFrameDeltaUs) ||
                            (curDeltaUs < mIdealFrameDeltaUs && mAccumFrameDeltaTailUs > 0) ||
                            (curDeltaUs > mIdealFrameDeltaUs && curDeltaUs < mCriticalMaxFrameDeltaUs && mAccumFrameDeltaTailUs < 0)) {
                        bufferInfo.presentationTimeUs = mPreviousFrameTimeUs + mIdealFrameDeltaUs;
                    }
                    // Deltas of twice the ideal or more count as gaps and are left out of the
                    // drift.
                    if (curDeltaUs < mCriticalMaxFrameDeltaUs) {
                        mAccumFrameDeltaTailUs += (curDeltaUs - mIdealFrameDeltaUs);
                    }
                } else {
                    // A timestamp not after the previous one is moved to previous + lower limit so
                    // timestamps keep increasing.
                    bufferInfo.presentationTimeUs = mPreviousFrameTimeUs + mCriticalMinFrameDeltaUs;
                    if (mPreviousFrameTimeUs - bufferInfo.presentationTimeUs < mCriticalMaxFrameDeltaUs - mCriticalMinFrameDeltaUs) {
                        mAccumFrameDeltaTailUs += (curDeltaUs - mIdealFrameDeltaUs);
                    }
                }
            }
            // Stores the adjusted value, so the next delta is measured from the corrected
            // timestamp.
            mPreviousFrameTimeUs = bufferInfo.presentationTimeUs;
        }

        @Override
        public void run() {
            Log.v(TAG, "TrackWriteThreadWorker::run");
            // Keeps running only while this thread is still the registered writer;
            // stopTrackWriteThread ends it by clearing the reference.
            while (Thread.currentThread() == mWriteTread) {
                synchronized (mWriteTrigger) {
                    try {
                        // The 500 ms timeout makes the worker re-check its exit condition and the
                        // queue even when no notify arrives.
                        mWriteTrigger.wait(500);
                    } catch (InterruptedException e) {
                        //do nothing
                    }
                }
                // Samples stay queued until the muxer has started, because writeSampleData is
                // invalid before start.
                while (!mWriteBuffers.isEmpty() && mIsNativeMuxerStarted) {
                    WriteBufferRef nextBuffer = null;
                    synchronized (mMuxerLock) {
                        nextBuffer = mWriteBuffers.remove(0);
                    }
                    if (nextBuffer != null) {
                        try {
                            if (nextBuffer.isVideo()) {
                                // Counted before the write, so a frame whose write throws still
                                // counts toward the gyro size in writeMadVData.
                                mTotalWrittenVideoFrames++;
                            }
                            Log.v(TAG, "Writing one sample isVideo:" + nextBuffer.isVideo() + ",no:" + mTotalWrittenVideoFrames
                                    + " " + nextBuffer.mInfo.presentationTimeUs + "us " + mTotalWrittenBytes);
                            synchronized (mMuxerWriterLock) {
                                if (mMuxer != null) {
                                    // Done under mMuxerWriterLock with a null check, so it does
                                    // not overlap the muxer stop and release in stop().
                                    mMuxer.writeSampleData(nextBuffer.mTrackID, nextBuffer.mData, nextBuffer.mInfo);
                                }
                            }
                            mTotalWrittenBytes += nextBuffer.mInfo.size;
                        } catch (Exception exx) {
                            //the media muxer can be stopped while samples are still queued
                            Log.e(TAG, "failed to write sample to muxer. Exception: " + exx.getMessage());
                        }
                    }
                    // Every holder goes back to the pool for its kind whether or not its write
                    // succeeded, for writeSample to reuse.
                    synchronized (mMuxerLock) {
                        if (nextBuffer.isVideo()) {
                            mWriteVBuffersPool.add(nextBuffer);
                        } else {
                            mWriteABuffersPool.add(nextBuffer);
                        }

                    }
                }
            }
        }
    }

}
