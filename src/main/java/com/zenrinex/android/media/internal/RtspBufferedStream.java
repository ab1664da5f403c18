package com.zenrinex.android.media.internal;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.zenrinex.android.media.BandwidthEstimator;
import com.zenrinex.android.media.internal.streaming.rtsp.RTPpacket;
import com.zenrinex.android.media.internal.streaming.rtsp.RtspURLConnection;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayDeque;

/**
 * Stream that downloads RTP packets in background into an internal queue.
 *
 */
public final class RtspBufferedStream  implements Closeable{
    private static final boolean LOGS_ENABLED = true;
    private static final String TAG = "RtspBufferedStream";

    /**
     * Message with this code is sent to provided callback Handler (if any) when excessive
     * socket timeout is encountered during data transfer.
     */
    public static final int MSG_SOCKET_TIMEOUT = 2;

    /**
     * Message with this code if sent to provided callback Handler (if any) to
     * request reconnection in case of IOException encountered during data transfer.
     */
    public static final int MSG_RECONNECT = 1;

    /**
     * rtpMode picks the UDP branch, fed by RtspURLConnection packets, or the TCP branch, fed by
     * raw InputStream bytes.
     */
    private static int MODE_RTP_UDP = 1;
    private static int MODE_RTP_TCP = 2;

    /**
     * Passed as streamType to choose between read() and readAudio() on the connection.
     */
    public static int RTP_STREAM_TYPE_AUDIO = 1;
    public static int RTP_STREAM_TYPE_VIDEO = 2;


    /**
     * Whether the stream is closed.
     */
    private boolean mClosed = false;

    /**
     * Guards mRTPPackets between the downloader thread and read().
     */
    private final Object mStateLock = new Object();

    private int mStreamType = RTP_STREAM_TYPE_VIDEO;


    private Buffer mDataBuffer;

    private final int mBufferSize;

    private BandwidthEstimator mBandwidthEstimator;

    private Handler mCallback;

    private RtspURLConnection mRtspURLConnection;

    private int rtpMode = MODE_RTP_UDP;

    /**
     * Holds the newest packet at the head and the oldest at the tail. Access from both threads
     * goes through mStateLock.
     */
    private ArrayDeque<RTPpacket> mRTPPackets;

    private InputStream mInputStream;

    /**
     * Thread reading data from the connection or input stream into the internal queue
     */
    private DownloaderThread mDownloaderThread;

    /**
     * Bytes loaded since the downloader thread started
     */
    private long mTotalBytesLoaded = 0;

    /**
     * Create new {@link RtspBufferedStream} from the provided {@link RtspURLConnection}.
     * Content will be downloaded with using provided {@link RtspURLConnection}.
     * @param rtspURLConnection {@link RtspURLConnection} which is used to download content from,
     * must be in opened state.
     * @param bufferSize requested buffer size.
     * @param estimator Bandwidth estimator used to estimate free bandwidth.
     * @param handler optional {@link Handler} which will receive messages about
     * connectivity problems.
     * @param streamType stream type RTP_STREAM_TYPE_AUDIO/RTP_STREAM_TYPE_VIDEO
     */
    public RtspBufferedStream(RtspURLConnection rtspURLConnection,
                           final int bufferSize,
                           final BandwidthEstimator estimator,
                           Handler handler,int streamType) {
        if(LOGS_ENABLED){ Log.v(TAG, "(RtspURLConnection rtspURLConnection, int bufferSize, BandwidthEstimator estimator, Handler handler, int streamType)"); }

        mRtspURLConnection = rtspURLConnection;
        mBufferSize = bufferSize;
        mBandwidthEstimator = estimator;
        mRTPPackets = new  ArrayDeque<RTPpacket>();
        mCallback = handler;
        rtpMode = MODE_RTP_UDP;
        mStreamType = streamType;

        mDownloaderThread = new DownloaderThread();
        mDownloaderThread.setName("DownloaderThread");
        mDownloaderThread.start();

    }

    /**
     * Create new {@link RtspBufferedStream} from the provided {@link InputStream}.
     * Data will be downloaded from {@link InputStream}.
     *
     * @param inputStream {@link InputStream} to download content from.
     * @param bufferSize requested buffer size.
     * @param estimator Bandwidth estimator used to estimate free bandwidth.
     * @param handler optional {@link Handler} which will receive messages about
     * connectivity problems.
     */
    public RtspBufferedStream(InputStream inputStream,
                           final int bufferSize,
                           final BandwidthEstimator estimator,
                           Handler handler) {
        if(LOGS_ENABLED){ Log.v(TAG, "RtspBufferedStream(InputStream inputStream, int bufferSize, BandwidthEstimator estimator, Handler handler)"); }

        mInputStream = inputStream;
        mBufferSize = bufferSize;
        mBandwidthEstimator = estimator;
        mRTPPackets = new  ArrayDeque<RTPpacket>();
        mDownloaderThread = new DownloaderThread();
        mDownloaderThread.setName("DownloaderThread");
        mDownloaderThread.start();
        mCallback = handler;
        rtpMode = MODE_RTP_TCP;
    }

    /**
     * Create new {@link RtspBufferedStream} from the provided {@link RtspURLConnection}.
     * Content will be downloaded with using provided {@link RtspURLConnection}.
     * @param rtspURLConnection {@link RtspURLConnection} which is used to download content from,
     * must be in opened state.
     * @param bufferSize requested buffer size.
     */
    public RtspBufferedStream(RtspURLConnection rtspURLConnection, int bufferSize) {
        // rtpMode is assigned after the delegated constructor has already started the thread. The
        // stream type defaults to video.
        this(rtspURLConnection,
                bufferSize,
                null,
                null,RTP_STREAM_TYPE_VIDEO);
        if(LOGS_ENABLED){ Log.v(TAG, "RtspBufferedStream(RtspURLConnection rtspURLConnection, int bufferSize)"); }
        rtpMode = MODE_RTP_UDP;
    }

    /**
     * Create new {@link RtspBufferedStream} from the provided {@link InputStream}.
     * Data will be downloaded from {@link InputStream}.
     *
     * @param inputStream {@link InputStream} to download content from.
     * @param bufferSize requested buffer size.
     */
    public RtspBufferedStream(InputStream inputStream, int bufferSize) {
        // rtpMode is assigned after the delegated constructor has already started the thread.
        this(inputStream,
                bufferSize,
                null,
                null);
        if(LOGS_ENABLED){ Log.v(TAG, "(RtspURLConnection rtspURLConnection, int bufferSize, BandwidthEstimator estimator, Handler handler, int streamType)"); }
        rtpMode = MODE_RTP_TCP;
    }


    public synchronized int available() throws IOException {
        if (mClosed) {
            throw streamIsClosed();
        }
        // This counts queued RTP packets, not bytes.
        return  mRTPPackets.size();
    }

    @Override
    public synchronized void close() throws IOException {
        if(LOGS_ENABLED){ Log.v(TAG, "RtspBufferedStream close()"); }
        // A second close() throws instead of returning quietly.
        if (mClosed) {
            throw streamIsClosed();
        }

        mClosed = true;

        if (mDownloaderThread != null) {
            try {
                // The wait is capped at 5 ms. The downloader's isClosed() needs this object's
                // monitor, which close() still holds, so the thread cannot see mClosed until
                // close() returns. A longer join would only stall the caller.
                mDownloaderThread.join(5);
            } catch (InterruptedException ignore) {
            }
        }

        if(mRtspURLConnection != null) {
            try {
                if(LOGS_ENABLED){ Log.v(TAG, "RTSPClose 1"); }
                mRtspURLConnection.close();
                mRtspURLConnection = null;
            }catch( Exception e){}
        }

        if (mDataBuffer != null) {
            mDataBuffer.close();
        }
        mDownloaderThread = null;
        mDataBuffer = null;
        mCallback = null;
        mBandwidthEstimator = null;
    }

    /**
     * Works like close(), but leaves the connection open and discards queued packets. Because
     * mClosed is now set, a later close() throws and does not close the connection.
     */
    public synchronized void closeSeek() throws IOException {
        if (mClosed) {
            throw streamIsClosed();
        }

        mClosed = true;

        if (mDownloaderThread != null) {
            try {
                mDownloaderThread.join(5);
            } catch (InterruptedException ignore) {
            }
        }

        if (mDataBuffer != null) {
            mDataBuffer.close();
        }
        mDownloaderThread = null;
        mDataBuffer = null;
        mCallback = null;
        mBandwidthEstimator = null;
        if(LOGS_ENABLED){ Log.v(TAG, "clear PKT"); }
        synchronized(mStateLock) {
            mRTPPackets.clear();
        }
    }

    public synchronized  RTPpacket read() throws IOException {
        if ( mClosed) {
            throw streamIsClosed();
        }

        // The downloader locks only mStateLock, never this object, so it can keep adding packets
        // while a consumer holds the stream monitor.
        synchronized(mStateLock) {
            RTPpacket pkt = null;
            if(!mRTPPackets.isEmpty()) {
                // removeLast() returns the oldest queued packet. This call never blocks: it
                // returns null when the queue is empty.
                pkt = mRTPPackets.removeLast();

            }
            return pkt;
        }

    }

    public synchronized int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        if (mClosed) {
            throw streamIsClosed();
        }

        int bytesRead = 0;
        return bytesRead;
    }

    public synchronized int read(byte[] buffer) throws IOException {
        if (mClosed) {
            throw streamIsClosed();
        }

        return 0;
    }

    public synchronized void reset() throws IOException {
        if (mClosed) {
            throw streamIsClosed();
        }
    }

    public synchronized  long skip(long byteCount) {
        if (mClosed) {
            // Unlike the other methods, a closed stream gives -1 here rather than an exception.
            return -1;
        }

        return 0;
    }

    /**
     * Rewinding is not supported.
     *
     * @param rewindBytes number of bytes to rewind.
     * @return always false.
     */
    protected synchronized boolean rewind(long rewindBytes) {
        return false;
    }

    /**
     * Fast forwarding is not supported; does nothing.
     *
     * @param fastForwardBytes number of bytes in stream to fast forward.
     */
    protected synchronized void fastForward(long fastForwardBytes) {
        if (mClosed) {
            return;
        }
    }

    /**
     * @return -1 if the stream is closed, 0 otherwise.
     */
    protected synchronized int freeSpace() {
        if (mClosed) {
            return -1;
        }

        int freeSpace = 0;

        return freeSpace;
    }

    /**
     * @param bytes number of bytes to be saved
     * @return always true.
     */
    protected synchronized boolean canDataFit(long bytes) {
        return true;
    }

    /**
     * @param bytesToRewind number of bytes to check
     * @return always true.
     */
    protected synchronized boolean canRewind(long bytesToRewind) {
        return true;
    }

    /**
     * @param bytesToFastForward number of bytes to check
     * @return always true.
     */
    protected synchronized boolean canFastForward(long bytesToFastForward) {
        return true;
    }

    /**
     * Compacting is not supported; does nothing.
     *
     * @param bytesToDiscard number of bytes to discard
     */
    protected synchronized void compact(int bytesToDiscard) {
        if (mClosed) {
            return;
        }
    }

    /**
     * Starts a new downloader thread on the given connection.
     * This method does not take care of closing previous RtspURLConnection. Client should
     * close RtspURLConnection explicitly.
     *
     * @param rtspURLConnection new RtspURLConnection to be used to download data.
     */
    public synchronized void reconnect(RtspURLConnection rtspURLConnection) {
        // mClosed is not cleared, so after close() or closeSeek() the new thread leaves its loop
        // at once.
        mRtspURLConnection = rtspURLConnection;
        mDownloaderThread = new DownloaderThread();
        mDownloaderThread.setName("DownloaderThread");
        mDownloaderThread.start();
    }

    /**
     * Same as the connection overload. This one replaces the input stream the new thread reads
     * from.
     */
    public synchronized void reconnect(InputStream in) {
        mInputStream = in;
        mDownloaderThread = new DownloaderThread();
        mDownloaderThread.setName("DownloaderThread");
        mDownloaderThread.start();
    }

    /**
     * Gets total bytes loaded since the downloader thread started.
     *
     * @return Total bytes loaded.
     */
    public long getTotalBytesLoaded() {
        // Counts every packet length received, including packets the queue did not keep. The
        // counter is reset to 0 each time a downloader thread starts.
        return mTotalBytesLoaded;
    }

    private IOException streamIsClosed() {
        return new IOException("Stream is closed");
    }

    private class DownloaderThread extends Thread {

        private boolean mEos = false;

        public boolean isAtEndOfStream() {
            return mEos;
        }

        @Override
        public void run() {
            // Runs at audio priority so packets are pulled off the connection promptly.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            // RTP over UDP is always used
             rtpMode = MODE_RTP_UDP;
            if(LOGS_ENABLED){ Log.v(TAG, "run() rtpmode = "+rtpMode); }
            if(rtpMode == MODE_RTP_UDP) {
                if(LOGS_ENABLED){ Log.v(TAG, "run UDP"); }
                RTPpacket pkt ;

                mTotalBytesLoaded = 0;

                if (mBandwidthEstimator != null) {
                    mBandwidthEstimator.onDataTransferStarted();
                }

                if (LOGS_ENABLED) { Log.v(TAG, "DownloaderThread will now start."); }
                if(LOGS_ENABLED){ Log.v(TAG, "udp isClosed " + isClosed() + " mEos " + mEos + " mRtspURLConnection "+ mRtspURLConnection); }
                while (!isClosed() && !mEos && mRtspURLConnection != null) {
                    try {

                        // The stream type picks which channel of the shared connection this stream
                        // consumes.
                        if(mStreamType == RTP_STREAM_TYPE_VIDEO)
                            pkt = mRtspURLConnection.read();
                        else
                            pkt = mRtspURLConnection.readAudio();

                        // mClosed may have been set while read() was blocked. In that case the
                        // packet is discarded and the loop ends through mEos.
                        if (mClosed != true) {

                            if(pkt != null){
                                // The estimator is fed before the queue check, so it measures
                                // received bytes, not queued ones.
                                if (mBandwidthEstimator != null)
                                    mBandwidthEstimator.onDataTransferred(pkt.getlength());

                                mTotalBytesLoaded += pkt.getlength();
                                // Don't add if we don't want this packet
                                // otherwise we might consume huge amount of memory
                                synchronized(mStateLock) {//如果不为空，则把pkt放到队列里。
                                    // Packets go in at the head and read() takes them from the
                                    // tail, so the queue is first in, first out. Once it holds 700
                                    // packets, new ones are dropped, and so are zero-length ones.
                                    // A dropped packet still counts toward mTotalBytesLoaded and
                                    // the bandwidth estimate.
                                    if (pkt.getlength() > 0 && mRTPPackets.size() < 700) {
                                        mRTPPackets.addFirst(pkt);
                                    }
                                }
                            }
                        }else{
                            // mClosed was set, so this marks end of stream and stops the loop.
                            mEos = true;
                        }
                    } catch (RuntimeException e) {
                        Log.e(TAG, "Exception during read!", e);
                        if(mRtspURLConnection != null) {
                            try {
                                if (LOGS_ENABLED) {
                                    Log.v(TAG, "RTSPClose 3");
                                }
                                mRtspURLConnection.close();
                            }catch(Exception ee){

                            }finally {
                                mRtspURLConnection  = null;
                            }
                        }
                        // Without a callback to report to, the error ends the stream.
                        mEos = true;
                    }
                }
                if(LOGS_ENABLED){ Log.v(TAG, "udp isClosed " + isClosed() + " mEos " + mEos + " mRtspURLConnection "+ mRtspURLConnection); }
                if (mBandwidthEstimator != null)
                    mBandwidthEstimator.onDataTransferEnded();

                // When close() ended the loop, close() closes the connection itself. Here the
                // connection is closed only when the loop ended on its own.
                if(mClosed != true && mRtspURLConnection != null) {
                    try {
                        if (LOGS_ENABLED) {
                            Log.v(TAG, "RTSPClose 2");
                        }
                        mRtspURLConnection.close();
                        mRtspURLConnection = null;
                    }catch(Exception e){}
                }

                if(LOGS_ENABLED){ Log.v(TAG, "DownloaderThread will now exit, stream should be closed by now."); }

            }else{
                if(LOGS_ENABLED){ Log.v(TAG, "run TCP"); }
                // Reads in chunks of at most 1024 bytes. bytesRead may be anything from 0 to 1024.
                final byte[] data = new byte[1024];
                int bytesRead;

                mTotalBytesLoaded = 0;

                if (mBandwidthEstimator != null) {
                    mBandwidthEstimator.onDataTransferStarted();
                }
                if (LOGS_ENABLED) { Log.v(TAG, "DownloaderThread will now start."); }
                if(LOGS_ENABLED){ Log.v(TAG, "tcp isClosed " + isClosed() + " mEos " + mEos + " mRtspURLConnection "+ mRtspURLConnection); }
                while (!isClosed() && !mEos && mInputStream != null) {
                    try {
                        bytesRead = mInputStream.read(data);
                        if (bytesRead != -1 && mClosed != true) {
                            if (mBandwidthEstimator != null)
                                mBandwidthEstimator.onDataTransferred(bytesRead);

                            mTotalBytesLoaded += bytesRead;
                            int canRead = 0;
                            // waits until the stream is closed; received data is not stored
                            while (isClosed() != true && canRead < bytesRead) {
                            }

                        }else{
                            mEos = true;
                        }
                    } catch (SocketTimeoutException e) {
                        Log.e(TAG, "SocketTimeoutException during read!", e);
                        if(mInputStream != null) {
                            try {
                                mInputStream.close();
                            }catch(IOException ee){

                            }finally {
                                mInputStream  = null;
                            }
                        }

                        // mInputStream is already null, so the loop ends either way. The message
                        // only tells the consumer why.
                        if (mCallback != null) { // let consumer know problems, nothing to retry here.
                            mCallback.sendEmptyMessage(MSG_SOCKET_TIMEOUT);
                        } else {
                            mEos = true;
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "IOException during read!", e);
                        if(mInputStream != null) {
                            try {
                                mInputStream.close();
                            }catch(IOException ee){

                            }finally {
                                mInputStream  = null;
                            }
                        }
                        if (mCallback != null) { // let consumer  aware about errors
                            // The message is posted 1000 ms ahead. mEos stays false, but
                            // mInputStream is now null, so this thread exits. A new thread starts
                            // only through reconnect(InputStream).
                            mCallback.sendEmptyMessageAtTime(MSG_RECONNECT, SystemClock.uptimeMillis() + 1000);
                        } else {
                            mEos = true;
                        }
                    }catch (RuntimeException e) {
                        Log.e(TAG, "Exception during read!", e);
                        if(mInputStream != null) {
                            try {
                                mInputStream.close();
                            }catch(IOException ee){

                            }finally {
                                mInputStream  = null;
                            }
                        }
                        // Unchecked errors always end the stream, whether or not a callback is
                        // set.
                        mEos = true;
                    }
                }

                if (mBandwidthEstimator != null)
                    mBandwidthEstimator.onDataTransferEnded();

                // As in the UDP branch, the stream is closed here only when the loop ended without
                // close().
                if(mClosed != true && mInputStream != null) {
                    try {
                        mInputStream.close();
                        mInputStream = null;
                    }catch(Exception e){}
                }
                if(LOGS_ENABLED){ Log.v(TAG, "DownloaderThread will now exit, stream should be closed by now."); }
            }
        }

        /**
         * Reads mClosed under the outer object's monitor, so it waits while any synchronized
         * method of the stream is running.
         */
        private boolean isClosed() {
            synchronized (RtspBufferedStream.this) {
                return mClosed;
            }
        }
    }

    public synchronized boolean isStreamClosed() {
        return mClosed;
    }

    public synchronized boolean isAtEndOfStream() {
        // Reports true once close() has cleared the thread, and also when the thread stopped on an
        // error or after closing.
        return mDownloaderThread == null || mDownloaderThread.isAtEndOfStream();
    }

    /**
     * @return always true.
     */
    public synchronized boolean isValidForReconnect() {
        return true;
    }


}
