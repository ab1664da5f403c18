/*
 * Delivers an RTSP session as RTP packets, with video and, when the session reports audio, audio
 * each buffered by its own RtspBufferedStream. An instance either opens a new connection from a
 * URI or adopts one that is already connected, and seek, skipBytes and reconnects tear down and
 * rebuild the streams, all through the shared fields mRtspURLConnection, mBis and mBisAudio. When
 * a notify handler is supplied, a dedicated HandlerThread runs ReconnectHandler, and every stream
 * gets that handler so it can request a reconnect or a cancel. Failures are reported to the notify
 * handler as message 7. rtpMode is never reassigned, so every path taken is the UDP branch.
 */
package com.zenrinex.android.media.internal;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.zenrinex.android.media.BandwidthEstimator;
import com.zenrinex.android.media.internal.streaming.rtsp.RTPpacket;
import com.zenrinex.android.media.internal.streaming.rtsp.RtspURLConnection;
import com.zenrinex.madv.connection.AMBARequest;

import java.io.Closeable;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;

public class RtspBufferedDataSource extends DataSource {
    private static final String TAG = "RtspBufferedDataSource";
    private static final boolean LOGS_ENABLED = true;

    /**
     * Byte widths of the fixed-size reads (2, 4 and 8), used to size the scratch buffers in
     * readShort, readInt and readLong.
     */
    protected static final int SHORT = Short.SIZE / 8;
    protected static final int INT = Integer.SIZE / 8;
    protected static final int LONG = Long.SIZE / 8;

    /**
     * Video packet buffer; the audio buffer below stays null unless the connection reports audio.
     * Every close path sets both back to null.
     */
    protected RtspBufferedStream mBis = null;
    protected RtspBufferedStream mBisAudio = null;
    /**
     * mOffset is the start of the current range and is moved forward by skipBytes and doReconnect;
     * mCurrentOffset is the logical read position that skipBytes advances.
     */
    protected long mOffset = 0;
    protected long mCurrentOffset = 0;
    protected long mContentLength = 0;
    /**
     * Set only by setRange and cleared by every open, use and reconnect path; while it is true,
     * skipBytes may reopen the connection past the end of the stream.
     */
    protected boolean mRangeExtended = false;
    protected String mUri = null;
    /**
     * -1 means no range limit for mLength and no requested buffer size for mBufferSize; the open
     * and use paths write back the size they actually chose.
     */
    protected int mLength = -1, mBufferSize = -1;
    protected String mServerIP = null;

    private static int MODE_RTP_TCP = 1;
    private static int MODE_RTP_UDP = 2;

    /**
     * Private and never reassigned, so every call that passes rtpMode takes the non-TCP branch.
     */
    private int rtpMode = MODE_RTP_UDP;

    protected RtspURLConnection mRtspURLConnection;
    private long mDurationUs = 0;

    private Context mContext = null;

    /**
     * Adopts an already-connected RtspURLConnection at offset 0 with no range limit. The reconnect
     * handler is created before useConnectionsAndStreams so the new buffered streams receive it.
     */
    protected RtspBufferedDataSource(RtspURLConnection rtspURLConnection,
            int bufferSize, Handler notify,
            BandwidthEstimator bandwidthEstimator) throws IOException {
        mOffset = 0;
        mLength = -1;
        mBufferSize = bufferSize;
        mUri = rtspURLConnection.getURL().toString();
        mCurrentOffset = 0;
        mNotify = notify;
        mBandwidthEstimator = bandwidthEstimator;
        // Without a notify handler no reconnect thread exists, mReconnectHandler stays null, and
        // the streams are built with a null handler.
        if (mNotify != null) {
            mReconnectThread = new HandlerThread("Reconnect thread");
            mReconnectThread.start();
            mReconnectHandler = new ReconnectHandler(mReconnectThread.getLooper());
        }
        useConnectionsAndStreams(rtspURLConnection, rtpMode);
    }

    /**
     * Opens a fresh connection for uri. An offset of -1 is normalised to 0, so both mOffset and
     * mCurrentOffset start at 0.
     */
    protected RtspBufferedDataSource(String uri, long offset, int length,
            int bufferSize, Handler notify,
            BandwidthEstimator bandwidthEstimator, Context context)
            throws FileNotFoundException, IOException {
        if (LOGS_ENABLED)
            Log.v(TAG, "Create uri=" + uri);
        if (LOGS_ENABLED)
            Log.v(TAG, "offset " + offset + " length " + length
                    + " bufferSize " + bufferSize);
        mContext = context;
        mOffset = offset;
        if (mOffset == -1)
            mOffset = 0;
        mLength = length;
        mBufferSize = bufferSize;
        mUri = uri;
        mCurrentOffset = mOffset;
        mNotify = notify;
        mBandwidthEstimator = bandwidthEstimator;
        if (mNotify != null) {
            mReconnectThread = new HandlerThread("Reconnect thread");
            mReconnectThread.start();
            mReconnectHandler = new ReconnectHandler(mReconnectThread.getLooper());
        }
        if (LOGS_ENABLED)
            Log.v(TAG, "RtspBufferedDataSource -> openConnectionsAndStreams:"
                    + rtpMode);

        // If opening fails, the caller never receives this object and cannot call close(), so the
        // reconnect thread is quit here before the exception is rethrown.
        try {
            openConnectionsAndStreams(rtpMode);
        } catch (IOException e) {
            if (mReconnectThread != null) {
                mReconnectThread.quit();
                mReconnectThread = null;
            }
            mReconnectHandler = null;
            throw e;
        }
    }

    /**
     * Returns the next video packet from the buffer, or null while no video stream exists, for
     * example after close or between the two steps of seek.
     */
    public RTPpacket read() throws IOException {
        if (mBis != null) {
            return mBis.read();
        } else {
            return null;
        }
    }

    /**
     * Same as read() for the audio buffer, which is null when the session has no audio.
     */
    public RTPpacket readAudio() throws IOException {
        if (mBisAudio != null) {
            return mBisAudio.read();
        } else {
            return null;
        }
    }

    public int read(byte[] buffer) throws IOException {
        return readAt(mCurrentOffset, buffer, buffer.length);
    }

    /**
     * A read of zero or fewer bytes is returned as the value itself instead of a decoded short;
     * otherwise peekShort decodes the two bytes from offset 0.
     */
    public short readShort() throws IOException, EOFException {
        byte[] buf = new byte[SHORT];
        int byteRead = readAt(mCurrentOffset, buf, buf.length);

        if (byteRead <= 0) {
            return (short) byteRead;
        } else {
            return peekShort(buf, 0);
        }
    }

    public int readInt() throws IOException, EOFException {
        byte[] buf = new byte[INT];
        int byteRead = readAt(mCurrentOffset, buf, buf.length);
        // byteRead is reused to hold the decoded int, so a non-positive read count comes back
        // unchanged.
        if (byteRead > 0) {
            byteRead = peekInt(buf, 0);
        }
        return byteRead;
    }

    public long readLong() throws IOException, EOFException {
        byte[] buf = new byte[LONG];
        int byteRead = readAt(mCurrentOffset, buf, buf.length);

        // A non-positive read count is widened and returned as is; otherwise peekLong decodes all
        // eight bytes.
        if (byteRead <= 0) {
            return byteRead;
        }

        return peekLong(buf, 0);
    }

    public int readByte() throws IOException {
        checkConnectionAndStream();
        // Do not use!!
        return 0;
    }

    /**
     * Skips byteCount bytes in the video buffer, looping until done. A partial skip adds to
     * mCurrentOffset and the running total, then sleeps 1 ms before retrying. A return of -1 ends
     * the stream; unless a range set by setRange is still unfinished, the bytes skipped so far are
     * returned. Example: byteCount 100, range 0..1000 set, first skip 40, then -1: mCurrentOffset
     * becomes 100, mOffset 100, the connection is reopened there, and 100 is returned.
     */
    public long skipBytes(long byteCount) throws IOException {
        // Throws, after sending message 7, unless the connection, the video stream and the audio
        // stream all exist.
        checkConnectionAndStream();
        long totalSkipped = 0;
        do {
            long skipped = mBis.skip(byteCount - totalSkipped);
            // When nothing could be skipped, compact(-1) is called on the buffer before the next
            // attempt.
            if (skipped == 0) {
                mBis.compact(-1);
            }
            if (skipped > -1) {
                mCurrentOffset += skipped;
                totalSkipped += skipped;
            } else {
                // End of stream is final when no range was set, when the range is unbounded (-1),
                // or when the position already reached mOffset + mLength.
                if (!mRangeExtended || mLength == -1
                        || mCurrentOffset >= (mOffset + mLength)) {
                    return totalSkipped;
                }
                if (LOGS_ENABLED)
                    Log.v(TAG,
                            "EOS when skipping  reconnect now at "
                                    + (mCurrentOffset + byteCount - totalSkipped));
                // The rest of the skip is applied to the position without reading, and the
                // reopened connection starts from that new offset.
                mCurrentOffset += (byteCount - totalSkipped);
                mOffset = mCurrentOffset;

                doCloseSync();
                if (LOGS_ENABLED)
                    Log.v(TAG, "skipBytes -> openConnectionsAndStreams:"
                            + rtpMode);
                openConnectionsAndStreams(rtpMode);

                // Forces the loop to end; the remainder counts as skipped even though no bytes
                // were consumed.
                totalSkipped = byteCount;
            }
            if (totalSkipped < byteCount) {
                try {
                    // Interruption is swallowed and the loop carries on.
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                }
            }
        } while (totalSkipped < byteCount);

        return totalSkipped;
    }

    /**
     * Records a byte range and enables the skip-past-end reopen in skipBytes. It does not reopen
     * the connection or move mCurrentOffset. The length is clamped to fit the int field:
     * 5000000000 becomes 2147483647.
     */
    public void setRange(long offset, long length) {
        if (LOGS_ENABLED)
            Log.v(TAG, "setRange " + offset + " length " + length);
        mOffset = offset;
        mRangeExtended = true;
        if (length < Integer.MAX_VALUE)
            mLength = (int) length;
        else
            mLength = Integer.MAX_VALUE;
    }

    public String getRemoteIP() {
        return mServerIP;
    }

    public long length() throws IOException {
        return mContentLength;
    }

    public long getCurrentOffset() {
        return mCurrentOffset;
    }

    /**
     * Tears down the streams and connection synchronously, then stops the reconnect thread.
     * Setting mReconnectHandler to null also stops ReconnectHandler from scheduling further
     * retries.
     */
    public void close() throws IOException {
        if (LOGS_ENABLED)
            Log.v(TAG, "RtspBufferedDataSource Close()");

        doCloseSync();

        if (mReconnectThread != null) {
            mReconnectThread.quit();
            mReconnectThread = null;
        }
        mReconnectHandler = null;
    }

    public void reset() {
    }

    public int readAt(long offset, byte[] data, int count)
            throws IOException {
        if (LOGS_ENABLED)
            Log.v(TAG, "readAt " + offset + ", " + count + " bytes");
        return 0;
    }

    /**
     * Always reports AVAILABLE, whatever the offset and size.
     */
    public DataSource.DataAvailability hasDataAvailable(long offset, int size) {
        return DataSource.DataAvailability.AVAILABLE;
    }

    /**
     * Seeks the live session to time (the connection layer logs it in microseconds). It keeps the
     * existing connection, closes both buffers with closeSeek, and rebuilds them at the new
     * position. mBis is null between those two steps.
     */
    public void seek(long time) throws IOException {
        if (LOGS_ENABLED)
            Log.v(TAG, "seek(" + time + ")");
        checkConnectionAndStream();
        // A stream that is already closed makes seek a no-op instead of an error.
        if (mBis.isStreamClosed())
            return;
        doCloseSyncSeek();
        if (LOGS_ENABLED)
            Log.v(TAG, "seek -> seekRtspConnection:" + time + " " + rtpMode);
        seekRtspConnection(time);

    }

    /**
     * Only 200 and 206 responses are accepted; any other code disconnects, sends message 7 if there
     * is a notify handler, and throws. URL and
     * protocol errors are rethrown as plain IOException so callers handle a single type.
     */
    private RtspURLConnection openRtspConnection(String uri, long offset,
            int length) throws IOException {
        // offset and length appear only in this log line; the connection is built from uri, port
        // 554 and the stored context.
        if (LOGS_ENABLED)
            Log.v(TAG, "openRtspConnection uri=" + uri + " time=" + offset
                    + " us");
        RtspURLConnection urlConnection = null;
        try {
            urlConnection = new RtspURLConnection(uri, 554, mContext);

            urlConnection.connect();
            // The reported server IP comes from resolving the CAMERA_HOST constant, not from the
            // host in uri.
            InetAddress inet = InetAddress.getByName(AMBARequest.CAMERA_HOST);
            mServerIP = inet.getHostAddress();

            int responseCode = urlConnection.getResponseCode();
            if (LOGS_ENABLED)
                Log.v(TAG, "responsecode done");
            if (responseCode != HttpURLConnection.HTTP_OK
                    && responseCode != HttpURLConnection.HTTP_PARTIAL) {
                Log.e(TAG, "Server responded with " + responseCode);
                urlConnection.disconnect();
                if (mNotify != null)
                    mNotify.sendEmptyMessage(7);
                throw new IOException("Not OK from server");
            }
            // Stored only after an accepted response. The time overload of
            // openConnectionsAndStreams uses it to reject positions past the end.
            mDurationUs = urlConnection.getDurationUs();
        } catch (MalformedURLException e) {
            if (LOGS_ENABLED)
                Log.v(TAG, "exception1!");
            throw new IOException("Not an Rtsp Url!");
        } catch (ProtocolException e) {
            if (LOGS_ENABLED)
                Log.v(TAG, "exception2!");
            throw new IOException("Unsupported response from server!");
        }
        return urlConnection;
    }

    /**
     * Reissues connect(time) on the existing mRtspURLConnection instead of creating a new one.
     * Unlike openRtspConnection, it does not disconnect on a rejected response code before
     * notifying and throwing.
     */
    private void seekRtspConnection(long time) throws IOException {
        if (LOGS_ENABLED)
            Log.v(TAG, "seekRtspConnection time=" + time + " us");
        RtspURLConnection urlConnection = null;
        try {
            mRtspURLConnection.connect(time);
            urlConnection = mRtspURLConnection;
            int responseCode = urlConnection.getResponseCode();
            if (LOGS_ENABLED)
                Log.v(TAG, "responsecode done");
            if (responseCode != HttpURLConnection.HTTP_OK
                    && responseCode != HttpURLConnection.HTTP_PARTIAL) {
                Log.e(TAG, "Server responded with " + responseCode);
                if (mNotify != null)
                    mNotify.sendEmptyMessage(7);
                throw new IOException("Not OK from server");
            }
            // Seek buffers always use this fixed size, whatever mBufferSize holds.
            int bufferSize = 15728640;
            if (LOGS_ENABLED)
                Log.v(TAG, "udp seek hasAudio:" + mRtspURLConnection.hasAudio());
            mBis = new RtspBufferedStream(mRtspURLConnection, bufferSize,
                    mBandwidthEstimator, mReconnectHandler,
                    RtspBufferedStream.RTP_STREAM_TYPE_VIDEO);

            if (mRtspURLConnection.hasAudio()) {
                mBisAudio = new RtspBufferedStream(mRtspURLConnection,
                        bufferSize, mBandwidthEstimator, mReconnectHandler,
                        RtspBufferedStream.RTP_STREAM_TYPE_AUDIO);
            }
        } catch (MalformedURLException e) {
            if (LOGS_ENABLED)
                Log.v(TAG, "exception1!");
            throw new IOException("Not an Rtsp Url!");
        } catch (ProtocolException e) {
            if (LOGS_ENABLED)
                Log.v(TAG, "exception2!");
            throw new IOException("Unsupported response from server!");
        }
    }

    public long getDurationUs() {
        return mDurationUs;
    }

    /**
     * Opens a connection from mUri at the current position and builds the buffers for the given
     * mode. Both branches clear mRangeExtended first.
     */
    protected void openConnectionsAndStreams(int mode)
            throws FileNotFoundException, IOException {
        if (LOGS_ENABLED)
            Log.v(TAG, "openConnectionsAndStreams mode:" + mode);
        if (mode == MODE_RTP_TCP) {
            InputStream inputStream = null;
            mRangeExtended = false;
            if (LOGS_ENABLED)
                Log.v(TAG, "tcp openConnectionsAndStreams at " + mCurrentOffset);
            // A URI that does not start with rtsp opens nothing. In TCP mode inputStream then
            // stays null, and the IOException below is thrown.
            if (mUri.startsWith("rtsp")) {
                int len = mLength;
                // Shrinks the requested length by what was already consumed. With mOffset 100,
                // mLength 1000 and mCurrentOffset 300, len is 800. With mLength -1 the test fails,
                // so len stays -1.
                if (mCurrentOffset < (mOffset + mLength))
                    len = (int) (len - (mCurrentOffset - mOffset));
                mRtspURLConnection = openRtspConnection(mUri, mCurrentOffset,
                        len);
                inputStream = mRtspURLConnection.getInputStream();
            }
            int bufferSize = 15728640;
            if (LOGS_ENABLED)
                Log.v(TAG, "tcp openConnectionsAndStreams hasAudio:"
                        + mRtspURLConnection.hasAudio());

            if (inputStream != null) {
                mBis = new RtspBufferedStream(inputStream, bufferSize,
                        mBandwidthEstimator, mReconnectHandler);
            } else {
                throw new IOException("Unable to open data stream");
            }

        } else {
            mRangeExtended = false;
            if (LOGS_ENABLED)
                Log.v(TAG, "udp openConnectionsAndStreams at " + mCurrentOffset);
            if (mUri.startsWith("rtsp")) {
                int len = mLength;
                if (mCurrentOffset < (mOffset + mLength))
                    len = (int) (len - (mCurrentOffset - mOffset));
                mRtspURLConnection = openRtspConnection(mUri, mCurrentOffset,
                        len);
            }

            // Buffer size: the default, replaced by mBufferSize when one is set, and by mLength +
            // 200 when a range is shorter than that. Example: mBufferSize -1 and mLength 4000 give
            // 4200. The choice is written back, so later reopens pick the same size.
            int bufferSize = 15728640;
            if (mBufferSize != -1) {
                bufferSize = mBufferSize;
            }
            if ((mLength != -1) && (mLength < bufferSize)) {
                bufferSize = mLength + 200;
            }
            mBufferSize = bufferSize;
            if (LOGS_ENABLED)
                Log.v(TAG, "udp openConnectionsAndStreams hasAudio:"
                        + mRtspURLConnection.hasAudio());

            mBis = new RtspBufferedStream(mRtspURLConnection, bufferSize,
                    mBandwidthEstimator, mReconnectHandler,
                    RtspBufferedStream.RTP_STREAM_TYPE_VIDEO);

            // The audio buffer shares the connection and buffer size with video and exists only
            // when the session reports audio.
            if (mRtspURLConnection.hasAudio()) {
                mBisAudio = new RtspBufferedStream(mRtspURLConnection,
                        bufferSize, mBandwidthEstimator, mReconnectHandler,
                        RtspBufferedStream.RTP_STREAM_TYPE_AUDIO);
            }

        }
    }

    /**
     * Variant that starts at a media time instead of the byte position. Only the UDP branch uses
     * time; the TCP branch behaves exactly like the single-argument version.
     */
    protected void openConnectionsAndStreams(int mode, long time)
            throws FileNotFoundException, IOException {
        if (LOGS_ENABLED)
            Log.v(TAG, "openConnectionsAndStreams mode:" + mode + " time:"
                    + time + " us");
        if (mode == MODE_RTP_TCP) {
            InputStream inputStream = null;
            mRangeExtended = false;
            if (LOGS_ENABLED)
                Log.v(TAG, "tcp openConnectionsAndStreams at " + mCurrentOffset);
            if (mUri.startsWith("rtsp")) {
                int len = mLength;
                if (mCurrentOffset < (mOffset + mLength))
                    len = (int) (len - (mCurrentOffset - mOffset));
                mRtspURLConnection = openRtspConnection(mUri, mCurrentOffset,
                        len);
                inputStream = mRtspURLConnection.getInputStream();
            }
            int bufferSize = 15728640;
            if (LOGS_ENABLED)
                Log.v(TAG, "tcp openConnectionsAndStreams hasAudio:"
                        + mRtspURLConnection.hasAudio());

            if (inputStream != null) {
                mBis = new RtspBufferedStream(inputStream, bufferSize,
                        mBandwidthEstimator, mReconnectHandler);
            } else {
                throw new IOException("Unable to open data stream");
            }

        } else {
            mRangeExtended = false;
            if (LOGS_ENABLED)
                Log.v(TAG, "udp openConnectionsAndStreams at " + time);
            // With a known duration (greater than 0), a time past it returns without touching the
            // existing streams. Example: duration 10000000 us and time 12000000 us returns at
            // once. A duration of 0 skips the check.
            if (mDurationUs > 0 && time > mDurationUs) {
                if (LOGS_ENABLED)
                    Log.v(TAG, "seeking to " + time + " us out of range ("
                            + mDurationUs + " us)");
                return;
            }

            if (mUri.startsWith("rtsp")) {
                // Opened with length 0, because the position is given by time instead of a byte
                // range.
                mRtspURLConnection = openRtspConnection(mUri, time, 0);
            }

            int bufferSize = 15728640;
            if (mBufferSize != -1) {
                bufferSize = mBufferSize;
            }
            if ((mLength != -1) && (mLength < bufferSize)) {
                bufferSize = mLength + 200;
            }
            mBufferSize = bufferSize;
            if (LOGS_ENABLED)
                Log.v(TAG, "udp openConnectionsAndStreams hasAudio:"
                        + mRtspURLConnection.hasAudio());
            mBis = new RtspBufferedStream(mRtspURLConnection, bufferSize,
                    mBandwidthEstimator, mReconnectHandler,
                    RtspBufferedStream.RTP_STREAM_TYPE_VIDEO);

            if (mRtspURLConnection.hasAudio()) {
                mBisAudio = new RtspBufferedStream(mRtspURLConnection,
                        bufferSize, mBandwidthEstimator, mReconnectHandler,
                        RtspBufferedStream.RTP_STREAM_TYPE_AUDIO);
            }
        }
    }

    /**
     * Builds the buffers on a connection supplied by the caller instead of opening one. The
     * range-based shrink is absent because the adopting constructor leaves mLength at -1.
     */
    protected void useConnectionsAndStreams(RtspURLConnection rtspURLConnection,
            int mode) throws IOException {
        if (mode == MODE_RTP_TCP) {
            mRangeExtended = false;
            if (LOGS_ENABLED)
                Log.v(TAG, "useConnectionsAndStreams at " + mCurrentOffset);

            mRtspURLConnection = useRtspConnection(rtspURLConnection);
            InputStream inputStream = mRtspURLConnection.getInputStream();

            int bufferSize = 15728640;
            if (mBufferSize != -1) {
                bufferSize = mBufferSize;
            }
            mBufferSize = bufferSize;

            if (LOGS_ENABLED)
                Log.v(TAG, "tcp useConnectionsAndStreams, hasAudio:"
                        + mRtspURLConnection.hasAudio());
            if (inputStream != null) {
                mBis = new RtspBufferedStream(inputStream, bufferSize,
                        mBandwidthEstimator, mReconnectHandler);
            } else {
                throw new IOException("Unable to open data stream");
            }

        } else {
            mRangeExtended = false;
            if (LOGS_ENABLED)
                Log.v(TAG, "useConnectionsAndStreams at " + mCurrentOffset);

            // useRtspConnection returns either the same connection or throws, so the null check
            // below only guards the value it returns.
            mRtspURLConnection = useRtspConnection(rtspURLConnection);
            int bufferSize = 15728640;
            if (mBufferSize != -1) {
                bufferSize = mBufferSize;
            }
            mBufferSize = bufferSize;

            if (mRtspURLConnection != null) {
                mBis = new RtspBufferedStream(mRtspURLConnection, bufferSize,
                        mBandwidthEstimator, mReconnectHandler,
                        RtspBufferedStream.RTP_STREAM_TYPE_VIDEO);

                if (mRtspURLConnection.hasAudio()) {
                    mBisAudio = new RtspBufferedStream(mRtspURLConnection,
                            bufferSize, mBandwidthEstimator, mReconnectHandler,
                            RtspBufferedStream.RTP_STREAM_TYPE_AUDIO);
                }
            } else {
                throw new IOException("Unable to open data stream");
            }

        }
    }

    /**
     * Checks the response code of an already-connected connection and returns that same object if
     * it is 200 or 206. Unlike openRtspConnection, it neither connects nor disconnects. It also
     * records mServerIP from CAMERA_HOST.
     */
    private RtspURLConnection useRtspConnection(
            RtspURLConnection rtspURLConnection) throws IOException {
        RtspURLConnection urlConnection = null;
        try {
            InetAddress inet = InetAddress.getByName(AMBARequest.CAMERA_HOST);
            mServerIP = inet.getHostAddress();

            int responseCode = rtspURLConnection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK
                    && responseCode != HttpURLConnection.HTTP_PARTIAL) {
                Log.e(TAG, "Server responded with " + responseCode);
                if (mNotify != null)
                    mNotify.sendEmptyMessage(7);
                throw new IOException("Not OK from server");
            }
            urlConnection = rtspURLConnection;
        } catch (MalformedURLException e) {
            throw new IOException("Not an Rtsp Url!");
        } catch (ProtocolException e) {
            throw new IOException("Unsupported response from server!");
        }
        return urlConnection;
    }

    /**
     * Runs on the reconnect thread when a stream asks for it. It reopens at mOffset plus the bytes
     * the video buffer has loaded, then advances mOffset by that count so the next reconnect
     * starts further on. Example: mOffset 0 and 5000 bytes loaded reopen at 5000 and leave mOffset
     * at 5000. The existing buffer objects are reconnected, not replaced, so readers keep the same
     * mBis.
     */
    protected void doReconnect(int mode) throws IOException {
        if (mode == MODE_RTP_TCP) {
            InputStream inputStream = null;
            mRangeExtended = false;
            if (LOGS_ENABLED)
                Log.v(TAG, "Reconnect at " + mOffset);

            if (mUri.startsWith("rtsp")) {
                mRtspURLConnection = openRtspConnection(mUri, mOffset
                        + mBis.getTotalBytesLoaded(), mLength);
                inputStream = mRtspURLConnection.getInputStream();
            }
            // Checked after the open attempt, because the new connection's input stream is handed
            // to the existing mBis.
            if (inputStream == null || mBis == null) {
                throw new IOException("Unable to open data stream");
            }
            mOffset += mBis.getTotalBytesLoaded();
            mBis.reconnect(inputStream);
        } else {
            mRangeExtended = false;
            if (LOGS_ENABLED)
                Log.v(TAG, "Reconnect at " + mOffset);

            if (mUri.startsWith("rtsp")) {
                mRtspURLConnection = openRtspConnection(mUri, mOffset
                        + mBis.getTotalBytesLoaded(), mLength);
            }
            if (mRtspURLConnection == null || mBis == null) {
                throw new IOException("Unable to open data stream");
            }
            mOffset += mBis.getTotalBytesLoaded();
            mBis.reconnect(mRtspURLConnection);
            // In this mode the audio stream, when there is one, is reconnected as well.
            if (mBisAudio != null) {
                // The audio byte count is added to mOffset as well, after the video count.
                mOffset += mBisAudio.getTotalBytesLoaded();
                mBisAudio.reconnect(mRtspURLConnection);
            }
        }
    }

    /**
     * Checks, in order, for the connection, the video stream and the audio stream. Each missing
     * piece sends message 7 when a notify handler exists, then throws.
     */
    protected void checkConnectionAndStream() throws IOException {
        if (mRtspURLConnection == null) {
            if (mNotify != null)
                mNotify.sendEmptyMessage(7);
            throw new IOException("No Rtsp connection availble");
        }
        if (mBis == null) {
            if (mNotify != null)
                mNotify.sendEmptyMessage(7);
            throw new IOException("No data stream availble");
        }
        if (mBisAudio == null) {
            if (mNotify != null)
                mNotify.sendEmptyMessage(7);
            throw new IOException("No data stream availble");
        }
    }

    /**
     * Always throws; the teardown paths are doCloseSync, doCloseSyncSeek and doCloseAsync.
     */
    protected void doClose() {
        throw new RuntimeException("You should not use this function!!");
    }

    /**
     * Closes video, then audio, then disconnects, ignoring close errors, and nulls each field.
     * Afterwards read() returns null and checkConnectionAndStream throws.
     */
    protected void doCloseSync() {
        if (LOGS_ENABLED)
            Log.v(TAG, "doCloseSilently video");
        doCloseSilently(mBis);
        if (LOGS_ENABLED)
            Log.v(TAG, "doCloseSilently video done");
        mBis = null;
        if (LOGS_ENABLED)
            Log.v(TAG, "doCloseSilently audio");
        doCloseSilently(mBisAudio);
        if (LOGS_ENABLED)
            Log.v(TAG, "doCloseSilently audio done");
        mBisAudio = null;
        if (mRtspURLConnection != null) {
            mRtspURLConnection.disconnect();
            mRtspURLConnection = null;
        }
    }

    /**
     * Closes both buffers with closeSeek but keeps mRtspURLConnection, so seekRtspConnection can
     * reuse it.
     */
    protected void doCloseSyncSeek() {
        try {
            mBis.closeSeek();
        } catch (IOException doNotCare) {
        }
        mBis = null;
        try {
            mBisAudio.closeSeek();
        } catch (IOException e) {
        }
        mBisAudio = null;
    }

    /**
     * Same teardown as doCloseSync, run on a new thread so the caller returns at once; the fields
     * become null only once that thread gets to them.
     */
    protected void doCloseAsync() {
        Thread closer = new Thread() {
            public void run() {
                doCloseSilently(mBis);
                mBis = null;
                doCloseSilently(mBisAudio);
                mBisAudio = null;
                if (mRtspURLConnection != null) {
                    try {
                        mRtspURLConnection.disconnect();
                    } catch (Exception e) {
                        Log.e(TAG, "Exception from mRtspURLConnection.disconnect()", e);
                    }
                    mRtspURLConnection = null;
                }
            }
        };
        closer.start();
    }

    /**
     * Closes c if it is non-null and discards any IOException.
     */
    protected void doCloseSilently(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException doNotCare) {
            }
        }
    }

    /**
     * Both exist only when a notify handler was given; close() and a failed URI constructor set
     * both to null.
     */
    private HandlerThread mReconnectThread;
    private Handler mReconnectHandler;

    /**
     * Runs on mReconnectThread's looper and receives messages from the buffered streams that were
     * given mReconnectHandler. It dereferences mNotify without a check because it is created only
     * when mNotify is non-null.
     */
    class ReconnectHandler extends Handler {

        public ReconnectHandler(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                // Reconnect request from the stream
                try {
                    if (mBis != null) {
                        // A stream that cannot be reconnected is closed and the failure is
                        // reported, instead of attempting doReconnect.
                        if (!mBis.isValidForReconnect()) {
                            mBis.close();
                            mNotify.sendEmptyMessage(7);
                        } else {
                            doReconnect(rtpMode);
                        }
                    }
                } catch (IOException e) {
                    // Read into a local once, so a concurrent close() that nulls the field cannot
                    // cause a null dereference. Each failure re-posts message 1 one second later,
                    // and retries continue until a reconnect succeeds or close() clears the
                    // handler.
                    Handler handler = mReconnectHandler;
                    if (handler != null)
                        handler.sendEmptyMessageAtTime(
                                1, SystemClock
                                        .uptimeMillis()
                                        + 1000L);
                }
                break;
            case 2:
                // Cancel request: close both streams
                try {
                    if (mBis != null) {
                        mBis.close();
                    }
                    if (mBisAudio != null) {
                        mBisAudio.close();
                    }
                } catch (IOException e) {
                } finally {
                    // Message 7 is sent whether or not closing either stream failed.
                    mNotify.sendEmptyMessage(7);
                }

            default:
                break;
            }
        }
    }

}
