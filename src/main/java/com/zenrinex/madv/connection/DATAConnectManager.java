package com.zenrinex.madv.connection;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The camera's data channel: a second socket that carries the raw bytes announced by command
 * replies (file ranges, thumbnails) and the bytes of uploads. Transfers run one after another on
 * one thread, in the order their commands were answered, which is the order the camera sends
 * them in. Transfer callbacks run on that thread.
 */
public class DATAConnectManager {

    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 15000;
    private static final int CHUNK = 64 * 1024;

    private static final DATAConnectManager INSTANCE = new DATAConnectManager();

    public static DATAConnectManager getInstance() {
        return INSTANCE;
    }

    private final ExecutorService mTransfers = Executors.newSingleThreadExecutor();
    /** Set while a session is open. */
    private Context mContext;
    private Socket mSocket;

    /**
     * Opens the data socket of a new session (called by the client once the camera gave a token).
     */
    synchronized void open(Context context) throws IOException {
        close();
        mContext = context;
        socket();
    }

    /**
     * Ends the data channel with the session.
     */
    synchronized void close() {
        mContext = null;
        closeSocket();
    }

    /**
     * Drops a socket whose stream is no longer in step; the next transfer opens a new one.
     */
    private synchronized void closeSocket() {
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException ignored) {
            }
            mSocket = null;
        }
    }

    private synchronized Socket socket() throws IOException {
        if (mSocket == null) {
            if (mContext == null) {
                throw new IOException("no data connection");
            }
            Socket socket = new Socket();
            MVCameraClient.bindToWifi(mContext, socket);
            socket.connect(new InetSocketAddress(AMBARequest.CAMERA_HOST, AMBARequest.DATA_PORT), CONNECT_TIMEOUT_MS);
            socket.setSoTimeout(READ_TIMEOUT_MS);
            mSocket = socket;
        }
        return mSocket;
    }

    /**
     * Reads the next size bytes the camera sends into out (out is closed afterwards).
     */
    public void receive(final long size, final OutputStream out, final TransferCallback callback) {
        mTransfers.execute(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                try {
                    InputStream in = socket().getInputStream();
                    byte[] buffer = new byte[CHUNK];
                    long done = 0;
                    while (done < size) {
                        int count = in.read(buffer, 0, (int) Math.min(buffer.length, size - done));
                        if (count < 0) {
                            throw new IOException("data connection closed");
                        }
                        out.write(buffer, 0, count);
                        done += count;
                        callback.onProgress(done, size);
                    }
                    success = true;
                } catch (IOException e) {
                    closeSocket();
                } finally {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
                callback.onCompleted(success);
            }
        });
    }

    /**
     * Sends the whole file; stops early, unsuccessful, once cancel() of the handle is called.
     */
    public Transfer send(final File file, final TransferCallback callback) {
        final Transfer transfer = new Transfer();
        mTransfers.execute(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                InputStream in = null;
                try {
                    OutputStream out = socket().getOutputStream();
                    in = new FileInputStream(file);
                    byte[] buffer = new byte[CHUNK];
                    long size = file.length();
                    long done = 0;
                    int count;
                    while (!transfer.cancelled && (count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                        done += count;
                        callback.onProgress(done, size);
                    }
                    out.flush();
                    success = !transfer.cancelled;
                } catch (IOException e) {
                    // the camera may have stopped reading
                } finally {
                    if (!success) {
                        closeSocket();
                    }
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
                callback.onCompleted(success);
            }
        });
        return transfer;
    }

    public static String md5(byte[] data) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String md5(File file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[CHUNK];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    digest.update(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            return hex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    public static class Transfer {
        volatile boolean cancelled;

        public void cancel() {
            cancelled = true;
        }
    }

    public interface TransferCallback {
        void onProgress(long done, long total);

        void onCompleted(boolean success);
    }

    /**
     * Observer of the data channel's state (for a transfer log on screen).
     */
    public interface DataConnectionObserver {
        void onDataConnectionStateChanged(int newState, int oldState, Object o);

        void onReceiverEmptied();

        void onSpeedLogUpdated(String log);
    }
}
