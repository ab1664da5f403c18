/*
 * Stand-in for the device's media player: its hardware video/audio decoders and the display path
 * that put a file's, an HTTP resource's or the camera's RTSP stream's frames on a Surface.
 * It decodes nothing. It reads the source through the app's own parsers (duration, size, frame
 * rate, the app's metadata, the samples and their times), keeps the playing clock (position,
 * speed, pause, seek), posts one blank frame to the Surface for each video sample that comes due,
 * and fires the listeners as the device player does, on the thread that created it.
 * In PREVIEW and EXPORT it walks the MediaEditorInfo clips; in EXPORT it hands VideoEncoderCore the
 * frame timestamps, the source's AAC samples as they are (or, with background music, silent PCM of
 * the same timing in place of the decoded sound), and reports export progress and completion.
 */
package com.zenrinex.android.media;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import com.zenrinex.android.media.internal.AccessUnit;
import com.zenrinex.android.media.internal.MediaParser;
import com.zenrinex.android.media.internal.MediaParserFactory;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.HashMap;

public class MediaPlayer {
    private static final String TAG = "MediaPlayer";

    private static final int MEDIA_ERROR_IO = -1004;
    private static final int MEDIA_ERROR_UNSUPPORTED = -1010;
    private static final int MEDIA_ERROR_CODEC_CONFIG = -1013;
    /** One decoded AAC frame: 1024 samples of 16-bit stereo. */
    private static final int PCM_FRAME_BYTES = 4096;
    private static final long PCM_FRAME_US = 1024 * 1000000L / 48000;
    private static final int MAX_QUEUED_AUDIO = 64;
    /** How far the audio handed to the encoder may run ahead of the last video frame. */
    private static final long AUDIO_LEAD_US = 300000;
    private static final long RENDER_WAIT_MS = 2000;
    private static final long TICK_MS = 10;
    private static final float DEFAULT_FRAME_RATE = 29.97f;

    private static final int EVENT_PREPARED = 1;
    private static final int EVENT_INFO = 2;
    private static final int EVENT_SEEK_COMPLETE = 3;
    private static final int EVENT_COMPLETION = 4;
    private static final int EVENT_BUFFERING_UPDATE = 5;
    private static final int EVENT_ERROR = 6;
    private static final int EVENT_VIDEO_BAD_DATA = 7;
    private static final int EVENT_EXPORT_PROGRESS = 8;
    private static final int EVENT_EXPORT_COMPLETE = 9;

    public enum State {
        IDLE, INITIALIZED, PREPARED, PLAYING, PAUSED, COMPLETED, END
    }

    public enum Mode {
        PLAYBACK, PREVIEW, EXPORT
    }

    public static class TimeStamp {
        public long pts_ms;

        TimeStamp(long ptsMs) {
            pts_ms = ptsMs;
        }
    }

    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mp);
    }

    public interface OnInfoListener {
        boolean onInfo(MediaPlayer mp, int what, int extra);
    }

    public interface OnSeekCompleteListener {
        void onSeekComplete(MediaPlayer mp);
    }

    public interface OnCompletionListener {
        void onCompletion(MediaPlayer mp);
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(MediaPlayer mp, int percent);
    }

    public interface OnErrorListener {
        boolean onError(MediaPlayer mp, int what, int extra);
    }

    public interface OnVideoBadDataListener {
        void onVideoBadData(MediaPlayer mp, int info);
    }

    public interface OnExportProgressListener {
        void onExportProgress(MediaPlayer mp, int percent);
    }

    public interface OnExportCompleteListener {
        void onExportComplete(MediaPlayer mp);
    }

    private final Context mContext;
    /** Listeners run on the looper of the thread that made the player, as the device player does. */
    private final Handler mEventHandler;
    /** The decoder side: preparing, the frame clock, seeks and the export run happen here. */
    private final HandlerThread mEngineThread;
    private final Handler mEngine;
    private final Handler mSourceErrorHandler;

    private OnPreparedListener mOnPreparedListener;
    private OnInfoListener mOnInfoListener;
    private OnSeekCompleteListener mOnSeekCompleteListener;
    private OnCompletionListener mOnCompletionListener;
    private OnBufferingUpdateListener mOnBufferingUpdateListener;
    private OnErrorListener mOnErrorListener;
    private OnVideoBadDataListener mOnVideoBadDataListener;
    private OnExportProgressListener mOnExportProgressListener;
    private OnExportCompleteListener mOnExportCompleteListener;

    // Player state, guarded by this.
    private State mState = State.IDLE;
    private Mode mMode = Mode.PLAYBACK;
    private String mSource;
    private MediaEditorInfo mEditorInfo;
    private MediaItem mItem;
    private Surface mSurface;
    private float mSpeed = 1f;
    /** Bumped by stop, reset and release so that engine work of an older session stops. */
    private int mSession;
    private boolean mErrorReported;
    private boolean mAudioConfigInit;
    private boolean mRenderingStarted;
    private MetaData mMetaData;
    private MediaFormat mVideoFormat;
    private MediaFormat mAudioFormat;
    private int mDurationMs;
    private int mPositionMs;
    private long mClockStartMs = -1;
    private int mFirstVideoTimestampMs;
    private long mVideoProducedUs;
    private long mRenderedVideoUs = -1;
    private long mBgmTimeUs;
    private int mBufferingPercent = -1;

    // Engine-thread state.
    private final HashMap<String, MediaParser> mParsers = new HashMap<String, MediaParser>();
    private MediaParser mParser;
    private AccessUnit mNextVideo;
    private AccessUnit mNextAudio;

    private final ArrayDeque<TimeStamp> mExportTimeStamps = new ArrayDeque<TimeStamp>();
    private final ArrayDeque<WriteBufferRef> mEncodedAudio = new ArrayDeque<WriteBufferRef>();
    private final ArrayDeque<WriteBufferRef> mPcmAudio = new ArrayDeque<WriteBufferRef>();

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            tick();
        }
    };

    public MediaPlayer(Context context) {
        mContext = context;
        Looper looper = Looper.myLooper();
        mEventHandler = new EventHandler(looper != null ? looper : Looper.getMainLooper());
        mEngineThread = new HandlerThread(TAG);
        mEngineThread.start();
        mEngine = new Handler(mEngineThread.getLooper());
        // The data sources send message 7 here when the connection or the file fails.
        mSourceErrorHandler = new Handler(mEngineThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 7) {
                    postError(MEDIA_ERROR_IO);
                }
            }
        };
    }

    // ---------------------------------------------------------------- control

    public synchronized void setEditMode(Mode mode) {
        mMode = mode;
    }

    public synchronized Mode getEditMode() {
        return mMode;
    }

    public synchronized void setDataSource(Context context, Uri uri) {
        String scheme = uri.getScheme();
        mSource = (scheme == null || "file".equals(scheme)) ? uri.getPath() : uri.toString();
        mEditorInfo = null;
        if (mState == State.IDLE) {
            mState = State.INITIALIZED;
        }
    }

    public synchronized void setDataSource(MediaEditorInfo info) {
        mEditorInfo = info;
        mSource = null;
        if (mState == State.IDLE) {
            mState = State.INITIALIZED;
        }
    }

    public synchronized void setSurface(Surface surface) {
        mSurface = surface;
    }

    /** The device player keeps the screen on through a SurfaceHolder; with a Surface there is none. */
    public void setScreenOnWhilePlaying(boolean screenOn) {
    }

    public synchronized void prepareAsync() {
        if (mState != State.INITIALIZED) {
            throw new IllegalStateException("prepareAsync in state " + mState);
        }
        final int session = mSession;
        mEngine.post(new Runnable() {
            @Override
            public void run() {
                prepare(session);
            }
        });
    }

    public synchronized void play() {
        if (mState == State.COMPLETED) {
            mPositionMs = startPosition();
            final int position = mPositionMs;
            mEngine.post(new Runnable() {
                @Override
                public void run() {
                    restartFrom(position);
                }
            });
        } else if (mState != State.PREPARED && mState != State.PAUSED) {
            Log.w(TAG, "play in state " + mState);
            return;
        }
        boolean startExport = mMode == Mode.EXPORT && mState == State.PREPARED;
        mState = State.PLAYING;
        mClockStartMs = now();
        notifyAll();
        if (startExport) {
            final int session = mSession;
            mEngine.post(new Runnable() {
                @Override
                public void run() {
                    runExport(session);
                }
            });
        } else if (mMode != Mode.EXPORT) {
            if (isRtsp() && !mRenderingStarted) {
                fire(EVENT_INFO, MediaInfo.BUFFERING_START);
            }
            mEngine.removeCallbacks(mTick);
            mEngine.post(mTick);
        }
    }

    public synchronized void pause() {
        if (mState == State.PLAYING) {
            mPositionMs = getCurrentPosition();
            mClockStartMs = -1;
            mState = State.PAUSED;
        }
    }

    /** Stops playing; the source stays set and has to be prepared again. */
    public synchronized void stop() {
        if (mState == State.IDLE || mState == State.END) {
            return;
        }
        endSession();
        mState = State.INITIALIZED;
    }

    public synchronized void reset() {
        if (mState == State.END) {
            return;
        }
        endSession();
        mState = State.IDLE;
        mSource = null;
        mEditorInfo = null;
        mSurface = null;
        mSpeed = 1f;
    }

    public void release() {
        synchronized (this) {
            if (mState == State.END) {
                return;
            }
            endSession();
            mState = State.END;
            mOnPreparedListener = null;
            mOnInfoListener = null;
            mOnSeekCompleteListener = null;
            mOnCompletionListener = null;
            mOnBufferingUpdateListener = null;
            mOnErrorListener = null;
            mOnVideoBadDataListener = null;
            mOnExportProgressListener = null;
            mOnExportCompleteListener = null;
        }
        mEngineThread.quitSafely();
        // As on the device, the source is let go when release() returns: a prepare still opening
        // it finishes, then the session's parsers are closed, before the engine thread ends.
        if (Thread.currentThread() != mEngineThread) {
            try {
                mEngineThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Drops everything of the current session; its parsers are closed on the engine thread. */
    private void endSession() {
        mSession++;
        mErrorReported = false;
        mAudioConfigInit = false;
        mRenderingStarted = false;
        mPositionMs = 0;
        mClockStartMs = -1;
        mMetaData = null;
        mVideoFormat = null;
        mAudioFormat = null;
        mDurationMs = 0;
        mItem = null;
        mBufferingPercent = -1;
        mFirstVideoTimestampMs = 0;
        mVideoProducedUs = 0;
        mRenderedVideoUs = -1;
        mBgmTimeUs = 0;
        mExportTimeStamps.clear();
        mEncodedAudio.clear();
        mPcmAudio.clear();
        notifyAll();
        mEngine.removeCallbacks(mTick);
        mEngine.post(new Runnable() {
            @Override
            public void run() {
                closeParsers();
            }
        });
    }

    public synchronized void seekTo(final int ms) {
        if (mState == State.IDLE || mState == State.END) {
            return;
        }
        if (mState == State.INITIALIZED) {
            // Before prepare the position is where playing will start.
            mPositionMs = ms;
            return;
        }
        if (mMode == Mode.EXPORT) {
            return;
        }
        final int session = mSession;
        mEngine.post(new Runnable() {
            @Override
            public void run() {
                seek(session, ms);
            }
        });
    }

    public synchronized void setSpeed(float speed) {
        if (speed <= 0) {
            throw new IllegalArgumentException("speed " + speed);
        }
        mPositionMs = getCurrentPosition();
        if (mClockStartMs >= 0) {
            mClockStartMs = now();
        }
        mSpeed = speed;
    }

    // ---------------------------------------------------------------- facts

    public synchronized State getState() {
        return mState;
    }

    public synchronized int getCurrentPosition() {
        if (mState != State.PLAYING || mClockStartMs < 0 || isRtsp() || mMode == Mode.EXPORT) {
            return mPositionMs;
        }
        long elapsed = now() - mClockStartMs;
        long position = mPositionMs + (long) (elapsed * mSpeed * itemSpeed());
        return (int) Math.min(position, endPosition());
    }

    public synchronized int getDuration() {
        return mDurationMs;
    }

    public synchronized int getVideoWidth() {
        return mVideoFormat != null && mVideoFormat.containsKey(MediaFormat.KEY_WIDTH)
                ? mVideoFormat.getInteger(MediaFormat.KEY_WIDTH) : 0;
    }

    public synchronized int getVideoHeight() {
        return mVideoFormat != null && mVideoFormat.containsKey(MediaFormat.KEY_HEIGHT)
                ? mVideoFormat.getInteger(MediaFormat.KEY_HEIGHT) : 0;
    }

    /** The video track's format; it always carries the frame rate as float "frmR". */
    public synchronized MediaFormat getVideoFormat() {
        return mVideoFormat;
    }

    public synchronized MetaData getMediaMetaData() {
        return mMetaData;
    }

    public int getVideoCaptureResolutionInMetaData() {
        return getVideoCaptureResolutionFromMetaData(getMediaMetaData());
    }

    /**
     * The camera's capture resolution mode is the digit at byte 20 of its caif record; an export
     * writes '0' there (VideoEncoderCore.writeMadVData). 0 without a caif record.
     */
    public static int getVideoCaptureResolutionFromMetaData(MetaData metaData) {
        byte[] caif = metaData != null ? metaData.getByteBuffer("caif-data") : null;
        if (caif == null || caif.length <= 20 || caif[20] < '0' || caif[20] > '9') {
            return 0;
        }
        return caif[20] - '0';
    }

    // ---------------------------------------------------------------- editing and export hooks

    public synchronized void setCurMediaItemVol(short value) {
        if (mEditorInfo != null) {
            mEditorInfo.setCurMediaItemVol(value);
        }
    }

    public synchronized void setCurMediaItemMusicClipVol(short value) {
        if (mEditorInfo != null) {
            mEditorInfo.setCurMediaItemMusicClipVol(value);
        }
    }

    public synchronized short getCurMediaItemVol() {
        return mItem != null ? mItem.Vol : 100;
    }

    public synchronized short getMusicClipVol() {
        return mItem != null ? mItem.MusicClipVol : 100;
    }

    public synchronized boolean isAudioConfigInit() {
        return mAudioConfigInit;
    }

    public synchronized int getCurInputChannel() {
        return mAudioFormat != null && mAudioFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)
                ? mAudioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 2;
    }

    public synchronized boolean hasAudioTrack() {
        return mAudioFormat != null;
    }

    public synchronized boolean hasMusicOverlay() {
        return mMode != Mode.PLAYBACK && mEditorInfo != null && mEditorInfo.hasMusicOverlay();
    }

    public synchronized boolean hasAudioOutputSample() {
        return !mPcmAudio.isEmpty();
    }

    public synchronized WriteBufferRef popAudioOutputSample() {
        WriteBufferRef ref = mPcmAudio.poll();
        notifyAll();
        return ref;
    }

    /** Music is handed out as far as the content has come, one decoded frame at a time. */
    public synchronized boolean hasBGMAudioOutputSample() {
        return hasMusicOverlay() && mAudioConfigInit && mBgmTimeUs <= mVideoProducedUs + AUDIO_LEAD_US;
    }

    public synchronized WriteBufferRef popBGMAudioOutputSample() {
        WriteBufferRef ref = pcmFrame(mBgmTimeUs);
        mBgmTimeUs += PCM_FRAME_US;
        return ref;
    }

    public synchronized WriteBufferRef popAudioEncodedSample() {
        WriteBufferRef ref = mEncodedAudio.poll();
        notifyAll();
        return ref;
    }

    public synchronized long getVideoClipsMs() {
        if (mEditorInfo == null || mEditorInfo.mItems.isEmpty()) {
            return mDurationMs;
        }
        return mEditorInfo.mItems.getLast().getVideoClipsMs();
    }

    public synchronized int getVideoFirstTimestampMs() {
        return mFirstVideoTimestampMs;
    }

    /** The encoder reports each audio sample it wrote; export audio is paced by video instead. */
    public void setRenderedAudioTimeStamp(long ns) {
    }

    public synchronized void setRenderedVideoTimeStamp(long ns) {
        mRenderedVideoUs = ns / 1000;
        notifyAll();
    }

    public synchronized TimeStamp popVideoOutputExportTimeStamp() {
        return mExportTimeStamps.poll();
    }

    public void notifyUnsupportedCodecConfigError() {
        postError(MEDIA_ERROR_CODEC_CONFIG);
    }

    // ---------------------------------------------------------------- listeners

    public synchronized void setOnPreparedListener(OnPreparedListener l) {
        mOnPreparedListener = l;
    }

    public synchronized void setOnInfoListener(OnInfoListener l) {
        mOnInfoListener = l;
    }

    public synchronized void setOnSeekCompleteListener(OnSeekCompleteListener l) {
        mOnSeekCompleteListener = l;
    }

    public synchronized void setOnCompletionListener(OnCompletionListener l) {
        mOnCompletionListener = l;
    }

    public synchronized void setOnBufferingUpdateListener(OnBufferingUpdateListener l) {
        mOnBufferingUpdateListener = l;
    }

    public synchronized void setOnErrorListener(OnErrorListener l) {
        mOnErrorListener = l;
    }

    public synchronized void setOnVideoBadDataListener(OnVideoBadDataListener l) {
        mOnVideoBadDataListener = l;
    }

    public synchronized void setOnExportProgressListener(OnExportProgressListener l) {
        mOnExportProgressListener = l;
    }

    public synchronized void setOnExportCompleteListener(OnExportCompleteListener l) {
        mOnExportCompleteListener = l;
    }

    /** Calls the listeners on the event looper; events of a session that has ended are dropped. */
    private class EventHandler extends Handler {
        EventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            synchronized (MediaPlayer.this) {
                if (msg.arg2 != mSession) {
                    return;
                }
            }
            MediaPlayer mp = MediaPlayer.this;
            switch (msg.what) {
                case EVENT_PREPARED:
                    if (mOnPreparedListener != null) {
                        mOnPreparedListener.onPrepared(mp);
                    }
                    break;
                case EVENT_INFO:
                    if (mOnInfoListener != null) {
                        mOnInfoListener.onInfo(mp, msg.arg1, 0);
                    }
                    break;
                case EVENT_SEEK_COMPLETE:
                    if (mOnSeekCompleteListener != null) {
                        mOnSeekCompleteListener.onSeekComplete(mp);
                    }
                    break;
                case EVENT_COMPLETION:
                    if (mOnCompletionListener != null) {
                        mOnCompletionListener.onCompletion(mp);
                    }
                    break;
                case EVENT_BUFFERING_UPDATE:
                    if (mOnBufferingUpdateListener != null) {
                        mOnBufferingUpdateListener.onBufferingUpdate(mp, msg.arg1);
                    }
                    break;
                case EVENT_ERROR:
                    if (mOnErrorListener != null) {
                        mOnErrorListener.onError(mp, msg.arg1, 0);
                    }
                    break;
                case EVENT_VIDEO_BAD_DATA:
                    if (mOnVideoBadDataListener != null) {
                        mOnVideoBadDataListener.onVideoBadData(mp, msg.arg1);
                    }
                    break;
                case EVENT_EXPORT_PROGRESS:
                    if (mOnExportProgressListener != null) {
                        mOnExportProgressListener.onExportProgress(mp, msg.arg1);
                    }
                    break;
                case EVENT_EXPORT_COMPLETE:
                    if (mOnExportCompleteListener != null) {
                        mOnExportCompleteListener.onExportComplete(mp);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void fire(int session, int event, int arg) {
        mEventHandler.obtainMessage(event, arg, session).sendToTarget();
    }

    private synchronized void fire(int event, int arg) {
        fire(mSession, event, arg);
    }

    /** One error per session, as the device player goes to its error state after the first. */
    private synchronized void postError(int what) {
        if (!mErrorReported && mState != State.END) {
            mErrorReported = true;
            fire(EVENT_ERROR, what);
        }
    }

    // ---------------------------------------------------------------- engine

    private boolean isRtsp() {
        return mSource != null && mSource.startsWith("rtsp://");
    }

    private float itemSpeed() {
        return mMode == Mode.PREVIEW && mItem != null && mItem.Speed > 0 ? mItem.Speed : 1f;
    }

    private int startPosition() {
        if (mEditorInfo == null) {
            return 0;
        }
        mItem = mEditorInfo.getFirstItem();
        return mItem != null ? mItem.ClipStartPos : 0;
    }

    private int endPosition() {
        if (mMode == Mode.PREVIEW && mItem != null) {
            return mItem.ClipEndPos;
        }
        return mDurationMs;
    }

    private MediaParser parserFor(String source) throws IOException {
        MediaParser parser = mParsers.get(source);
        if (parser == null) {
            parser = MediaParserFactory.createParser(source, 0L, Long.MAX_VALUE, -1, mSourceErrorHandler, mContext);
            mParsers.put(source, parser);
        }
        return parser;
    }

    private void closeParsers() {
        for (MediaParser parser : mParsers.values()) {
            parser.release();
        }
        mParsers.clear();
        mParser = null;
        mNextVideo = null;
        mNextAudio = null;
    }

    private void prepare(int session) {
        String source;
        MediaEditorInfo info;
        synchronized (this) {
            if (session != mSession) {
                return;
            }
            source = mSource;
            info = mEditorInfo;
        }
        MediaItem first = info != null ? info.getFirstItem() : null;
        if (first != null) {
            source = first.FilePath;
        }
        MediaParser parser;
        try {
            if (source == null) {
                throw new IOException("no data source");
            }
            parser = parserFor(source);
        } catch (IOException e) {
            Log.e(TAG, "prepare " + source + ": " + e.getMessage());
            boolean remote = source != null && (source.startsWith("http") || source.startsWith("rtsp"));
            postError(remote ? MEDIA_ERROR_IO : MEDIA_ERROR_UNSUPPORTED);
            return;
        }
        MediaFormat video = parser.getFormat(TrackInfo.TrackType.VIDEO);
        if (video == null) {
            postError(MEDIA_ERROR_UNSUPPORTED);
            return;
        }
        MediaFormat videoFormat = new MediaFormat();
        videoFormat.setString(MediaFormat.KEY_MIME, video.getString(MediaFormat.KEY_MIME));
        videoFormat.setInteger(MediaFormat.KEY_WIDTH, video.getInteger(MediaFormat.KEY_WIDTH));
        videoFormat.setInteger(MediaFormat.KEY_HEIGHT, video.getInteger(MediaFormat.KEY_HEIGHT));
        videoFormat.setFloat("frmR", video.containsKey("frmR") ? video.getFloat("frmR") : DEFAULT_FRAME_RATE);
        MediaFormat audio = parser.getFormat(TrackInfo.TrackType.AUDIO);
        int position;
        synchronized (this) {
            if (session != mSession) {
                return;
            }
            mParser = parser;
            mMetaData = parser.getMetaData();
            mVideoFormat = videoFormat;
            mAudioFormat = audio;
            mItem = first;
            if (mMode == Mode.EXPORT && info != null) {
                mDurationMs = info.mDuration;
            } else {
                mDurationMs = (int) (parser.getDurationUs() / 1000);
            }
            if (first != null) {
                mPositionMs = Math.max(first.ClipStartPos, Math.min(mPositionMs, first.ClipEndPos));
            }
            position = isRtsp() ? 0 : mPositionMs;
            mAudioConfigInit = true;
            mState = State.PREPARED;
        }
        if (position > 0) {
            parser.seekTo(position * 1000L);
        }
        fire(session, EVENT_PREPARED, 0);
    }

    private void seek(int session, int ms) {
        MediaParser parser;
        synchronized (this) {
            if (session != mSession || mParser == null) {
                return;
            }
            if (mMode == Mode.PREVIEW && mItem != null) {
                ms = Math.max(mItem.ClipStartPos, Math.min(ms, mItem.ClipEndPos));
            } else {
                ms = Math.max(0, mDurationMs > 0 ? Math.min(ms, mDurationMs) : ms);
            }
            mPositionMs = ms;
            if (mClockStartMs >= 0) {
                mClockStartMs = now();
            }
            if (mState == State.COMPLETED) {
                mState = State.PAUSED;
            }
            parser = mParser;
        }
        parser.seekTo(ms * 1000L);
        mNextVideo = null;
        mNextAudio = null;
        fire(session, EVENT_SEEK_COMPLETE, 0);
    }

    private void restartFrom(int position) {
        MediaParser parser;
        synchronized (this) {
            if (mItem != null && mMode == Mode.PREVIEW) {
                try {
                    mParser = parserFor(mItem.FilePath);
                } catch (IOException e) {
                    postError(MEDIA_ERROR_IO);
                    return;
                }
            }
            parser = mParser;
        }
        if (parser != null) {
            parser.seekTo(position * 1000L);
        }
        mNextVideo = null;
        mNextAudio = null;
    }

    /** One step of the playing clock (PLAYBACK and PREVIEW): frames and audio that came due. */
    private void tick() {
        int session;
        int position;
        MediaParser parser;
        boolean rtsp;
        synchronized (this) {
            if (mState != State.PLAYING || mParser == null) {
                return;
            }
            session = mSession;
            position = getCurrentPosition();
            parser = mParser;
            rtsp = isRtsp();
        }
        if (rtsp) {
            pumpLive(session, parser);
        } else {
            boolean frame = false;
            while (true) {
                if (mNextVideo == null) {
                    mNextVideo = parser.dequeueAccessUnit(TrackInfo.TrackType.VIDEO);
                }
                if (mNextVideo.status != AccessUnit.OK || mNextVideo.timeUs > position * 1000L) {
                    break;
                }
                if (mNextVideo.damaged) {
                    fire(session, EVENT_VIDEO_BAD_DATA, (int) (mNextVideo.timeUs / 1000));
                }
                mNextVideo = null;
                frame = true;
            }
            if (frame) {
                renderFrame();
            }
            while (true) {
                if (mNextAudio == null) {
                    mNextAudio = parser.dequeueAccessUnit(TrackInfo.TrackType.AUDIO);
                }
                if (mNextAudio.status != AccessUnit.OK || mNextAudio.timeUs > position * 1000L) {
                    break;
                }
                queueEncodedAudio(mNextAudio, mNextAudio.timeUs, true);
                mNextAudio = null;
            }
            reportBuffering();
            if (position >= endPositionLocked()) {
                if (!nextItem(session)) {
                    complete(session);
                    return;
                }
            }
        }
        try {
            Thread.sleep(TICK_MS);
        } catch (InterruptedException e) {
            return;
        }
        synchronized (this) {
            if (session == mSession && mState == State.PLAYING) {
                mEngine.post(mTick);
            }
        }
    }

    /** The decoder runs on the device's own clock, not on the app's message loops. */
    private static long now() {
        return System.nanoTime() / 1000000;
    }

    private synchronized int endPositionLocked() {
        return endPosition();
    }

    /** The camera's live stream: whatever access units the RTP parser has assembled. */
    private void pumpLive(int session, MediaParser parser) {
        boolean frame = false;
        long timeUs = -1;
        while (true) {
            AccessUnit unit = parser.dequeueAccessUnit(TrackInfo.TrackType.VIDEO);
            if (unit.status == AccessUnit.END_OF_STREAM) {
                complete(session);
                return;
            }
            if (unit.status != AccessUnit.OK) {
                break;
            }
            if (unit.damaged) {
                fire(session, EVENT_VIDEO_BAD_DATA, (int) (unit.timeUs / 1000));
            }
            frame = true;
            timeUs = unit.timeUs;
        }
        while (true) {
            AccessUnit unit = parser.dequeueAccessUnit(TrackInfo.TrackType.AUDIO);
            if (unit.status != AccessUnit.OK) {
                break;
            }
            queueEncodedAudio(unit, unit.timeUs, true);
        }
        if (frame) {
            boolean first;
            synchronized (this) {
                mPositionMs = (int) (timeUs / 1000);
                first = !mRenderingStarted;
            }
            renderFrame();
            if (first) {
                fire(EVENT_INFO, MediaInfo.BUFFERING_END);
                fire(EVENT_INFO, MediaInfo.VIDEO_RENDERING_START);
            }
        }
    }

    /** PREVIEW goes on with the next clip; false when there is none. */
    private boolean nextItem(int session) {
        MediaItem next;
        synchronized (this) {
            if (mMode != Mode.PREVIEW || mEditorInfo == null) {
                return false;
            }
            next = mEditorInfo.getNextItem();
            if (next == null) {
                return false;
            }
        }
        try {
            MediaParser parser = parserFor(next.FilePath);
            parser.seekTo(next.ClipStartPos * 1000L);
            synchronized (this) {
                mItem = next;
                mParser = parser;
                mPositionMs = next.ClipStartPos;
                mClockStartMs = now();
            }
        } catch (IOException e) {
            postError(MEDIA_ERROR_UNSUPPORTED);
            return false;
        }
        mNextVideo = null;
        mNextAudio = null;
        return true;
    }

    private synchronized void complete(int session) {
        if (session == mSession) {
            mPositionMs = endPosition();
            mClockStartMs = -1;
            mState = State.COMPLETED;
            fire(EVENT_COMPLETION, 0);
        }
    }

    /** For an HTTP source: how much of it has been loaded, as the device player reports it. */
    private synchronized void reportBuffering() {
        if (mSource == null || !mSource.startsWith("http") || mNextVideo == null) {
            return;
        }
        int percent = mNextVideo.status == AccessUnit.OK && mDurationMs > 0
                ? (int) Math.min(100, mNextVideo.timeUs / 10 / mDurationMs) : 100;
        if (percent != mBufferingPercent) {
            mBufferingPercent = percent;
            fire(EVENT_BUFFERING_UPDATE, percent);
        }
    }

    /** A decoder would draw the frame into the Surface; posting a blank one tells its consumer. */
    private void renderFrame() {
        Surface surface;
        boolean first;
        synchronized (this) {
            surface = mSurface;
            first = !mRenderingStarted && !isRtsp();
            mRenderingStarted = true;
        }
        if (surface != null && surface.isValid()) {
            try {
                Canvas canvas = surface.lockCanvas(null);
                canvas.drawColor(Color.BLACK);
                surface.unlockCanvasAndPost(canvas);
            } catch (RuntimeException e) {
                Log.w(TAG, "frame not posted: " + e.getMessage());
            }
        }
        if (first) {
            fire(EVENT_INFO, MediaInfo.VIDEO_RENDERING_START);
        }
    }

    /**
     * Queues an AAC sample for an encoder: the ones played (bounded, for a screen capture that may
     * take them) or the ones of an export (all of them).
     */
    private void queueEncodedAudio(AccessUnit unit, long ptsUs, boolean bounded) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, unit.size, ptsUs, 0);
        WriteBufferRef ref = new WriteBufferRef(0, ByteBuffer.wrap(unit.data, 0, unit.size), info, false);
        synchronized (this) {
            ref.mMediaFormat = mAudioFormat != null ? mAudioFormat : unit.format;
            mEncodedAudio.add(ref);
            while (bounded && mEncodedAudio.size() > MAX_QUEUED_AUDIO) {
                mEncodedAudio.poll();
            }
        }
    }

    private static WriteBufferRef pcmFrame(long ptsUs) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, PCM_FRAME_BYTES, ptsUs, 0);
        return new WriteBufferRef(0, ByteBuffer.allocate(PCM_FRAME_BYTES), info, false);
    }

    // ---------------------------------------------------------------- export

    /**
     * Walks the clips in order and hands out every video sample between each clip's start and end
     * as one frame: its timestamp (on the output timeline: the clip's global start plus the time
     * into the clip divided by its speed) is queued, the frame posted, and the next one waits until
     * the encoder reports it rendered. Audio goes along up to AUDIO_LEAD_US ahead.
     */
    private void runExport(int session) {
        MediaEditorInfo info;
        boolean music;
        synchronized (this) {
            if (session != mSession) {
                return;
            }
            info = mEditorInfo;
            music = hasMusicOverlay();
            mFirstVideoTimestampMs = -1;
        }
        int lastPercent = -1;
        long lastAudioPtsUs = Long.MIN_VALUE;
        for (MediaItem item = info.getFirstItem(); item != null; item = info.getNextItem()) {
            MediaParser parser;
            try {
                parser = parserFor(item.FilePath);
            } catch (IOException e) {
                postError(MEDIA_ERROR_UNSUPPORTED);
                return;
            }
            synchronized (this) {
                mItem = item;
            }
            float speed = item.Speed > 0 ? item.Speed : 1f;
            parser.seekTo(item.ClipStartPos * 1000L);
            AccessUnit audio = null;
            while (true) {
                if (!waitWhilePaused(session)) {
                    return;
                }
                AccessUnit video = parser.dequeueAccessUnit(TrackInfo.TrackType.VIDEO);
                if (video.status != AccessUnit.OK || video.timeUs > item.ClipEndPos * 1000L) {
                    break;
                }
                if (video.timeUs < item.ClipStartPos * 1000L) {
                    continue; // decoded from the sync sample before the clip, not shown
                }
                long ptsMs = item.GlobalStartPos + (long) ((video.timeUs / 1000 - item.ClipStartPos) / speed);
                // Audio of the clip up to a little past this frame.
                while (true) {
                    if (audio == null) {
                        audio = parser.dequeueAccessUnit(TrackInfo.TrackType.AUDIO);
                    }
                    if (audio.status != AccessUnit.OK || audio.timeUs > video.timeUs + AUDIO_LEAD_US
                            || audio.timeUs > item.ClipEndPos * 1000L) {
                        break;
                    }
                    long ptsUs = item.GlobalStartPos * 1000L
                            + (long) ((audio.timeUs - item.ClipStartPos * 1000L) / speed);
                    // At other speeds whole frames are dropped or left out so that none overlap.
                    if (audio.timeUs >= item.ClipStartPos * 1000L && ptsUs >= lastAudioPtsUs + PCM_FRAME_US) {
                        if (music) {
                            synchronized (this) {
                                mPcmAudio.add(pcmFrame(ptsUs));
                            }
                        } else {
                            queueEncodedAudio(audio, ptsUs, false);
                        }
                        lastAudioPtsUs = ptsUs;
                    }
                    audio = null;
                }
                synchronized (this) {
                    if (session != mSession) {
                        return;
                    }
                    if (mFirstVideoTimestampMs < 0) {
                        mFirstVideoTimestampMs = (int) (video.timeUs / 1000);
                    }
                    mPositionMs = (int) (video.timeUs / 1000);
                    mVideoProducedUs = ptsMs * 1000;
                    mExportTimeStamps.add(new TimeStamp(ptsMs));
                }
                renderFrame();
                waitRendered(session, ptsMs * 1000);
                int percent = info.getProgress((int) ptsMs);
                if (percent != lastPercent) {
                    lastPercent = percent;
                    fire(session, EVENT_EXPORT_PROGRESS, percent);
                }
            }
        }
        // Let the encoder take the audio still queued before reporting the end.
        long deadline = now() + RENDER_WAIT_MS;
        synchronized (this) {
            while (session == mSession && (!mEncodedAudio.isEmpty() || !mPcmAudio.isEmpty())
                    && now() < deadline) {
                waitQuietly(deadline - now());
            }
            if (session != mSession) {
                return;
            }
            mState = State.COMPLETED;
        }
        if (lastPercent != 100) {
            fire(session, EVENT_EXPORT_PROGRESS, 100);
        }
        fire(session, EVENT_EXPORT_COMPLETE, 0);
    }

    private synchronized boolean waitWhilePaused(int session) {
        while (session == mSession && mState == State.PAUSED) {
            waitQuietly(100);
        }
        return session == mSession;
    }

    /** With a Surface, the next frame waits until the encoder has taken this one (or a while). */
    private synchronized void waitRendered(int session, long ptsUs) {
        if (mSurface == null) {
            return;
        }
        long deadline = now() + RENDER_WAIT_MS;
        while (session == mSession && mRenderedVideoUs < ptsUs && now() < deadline) {
            waitQuietly(deadline - now());
        }
    }

    private void waitQuietly(long ms) {
        try {
            wait(Math.max(1, ms));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
