// Stands in for the camera's live preview: RTSP/1.0 (OPTIONS, DESCRIBE with SDP, SETUP, PLAY,
// PAUSE, GET_PARAMETER, TEARDOWN) and H.264 over RTP/UDP (RFC 6184: single NAL unit packets and
// FU-A fragments, 90 kHz clock), looping the frames of a sample Annex-B stream.
package standin.camera;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class RtspServer {

    private static final Pattern CLIENT_PORT = Pattern.compile("client_port=(\\d+)");
    private static final int FPS = 15;
    private static final int MAX_PAYLOAD = 1400;
    private static final int PAYLOAD_TYPE = 96;

    private final ServerSocket mServer;
    /** Access units of the sample stream, each a list of NAL units without start codes. */
    private final List<List<byte[]>> mFrames = new ArrayList<>();
    private byte[] mSps;
    private byte[] mPps;

    RtspServer(int port, File stream) throws IOException {
        splitFrames(Files.readAllBytes(stream.toPath()));
        mServer = new ServerSocket(port);
        CameraStandIn.daemon("camera-rtsp", new Runnable() {
            @Override
            public void run() {
                while (!mServer.isClosed()) {
                    try {
                        final Socket socket = mServer.accept();
                        CameraStandIn.daemon("camera-rtsp-client", new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        });
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        });
    }

    void stop() {
        CameraStandIn.close(mServer);
    }

    private void splitFrames(byte[] stream) {
        List<byte[]> nals = new ArrayList<>();
        int start = -1;
        for (int i = 0; i + 3 <= stream.length; i++) {
            if (stream[i] == 0 && stream[i + 1] == 0 && stream[i + 2] == 1) {
                if (start >= 0) {
                    nals.add(trimZeros(stream, start, i));
                }
                start = i + 3;
                i += 2;
            }
        }
        if (start >= 0) {
            nals.add(trimZeros(stream, start, stream.length));
        }
        List<byte[]> frame = new ArrayList<>();
        for (byte[] nal : nals) {
            int type = nal[0] & 0x1f;
            if (type == 7 && mSps == null) {
                mSps = nal;
            } else if (type == 8 && mPps == null) {
                mPps = nal;
            }
            frame.add(nal);
            if (type == 1 || type == 5) {
                mFrames.add(frame);
                frame = new ArrayList<>();
            }
        }
    }

    private static byte[] trimZeros(byte[] data, int from, int to) {
        while (to > from && data[to - 1] == 0) {
            to--;
        }
        byte[] nal = new byte[to - from];
        System.arraycopy(data, from, nal, 0, nal.length);
        return nal;
    }

    private void serve(Socket socket) {
        Sender sender = null;
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
            OutputStream out = socket.getOutputStream();
            String session = String.valueOf(10000000 + (int) (Math.random() * 80000000));
            String requestLine;
            while ((requestLine = in.readLine()) != null) {
                if (requestLine.isEmpty()) {
                    continue;
                }
                String cseq = "0";
                String transport = "";
                String line;
                while ((line = in.readLine()) != null && !line.isEmpty()) {
                    int colon = line.indexOf(':');
                    if (colon > 0) {
                        String key = line.substring(0, colon).trim();
                        String value = line.substring(colon + 1).trim();
                        if (key.equalsIgnoreCase("CSeq")) {
                            cseq = value;
                        } else if (key.equalsIgnoreCase("Transport")) {
                            transport = value;
                        }
                    }
                }
                String[] parts = requestLine.split(" ");
                String method = parts[0];
                String url = parts.length > 1 ? parts[1] : "";
                StringBuilder reply = new StringBuilder("RTSP/1.0 200 OK\r\nCSeq: " + cseq + "\r\n");
                String body = null;
                if (method.equals("OPTIONS")) {
                    reply.append("Public: OPTIONS, DESCRIBE, SETUP, PLAY, PAUSE, GET_PARAMETER, TEARDOWN\r\n");
                } else if (method.equals("DESCRIBE")) {
                    body = sdp();
                    reply.append("Content-Base: ").append(url).append("/\r\n");
                    reply.append("Content-Type: application/sdp\r\n");
                    // Content-Length: the app counts the lines after the blank one as body
                    reply.append("Content-Length: ").append(body.getBytes(StandardCharsets.US_ASCII).length).append("\r\n");
                } else if (method.equals("SETUP")) {
                    Matcher matcher = CLIENT_PORT.matcher(transport);
                    int clientPort = matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
                    if (sender != null) {
                        sender.stop();
                    }
                    sender = new Sender(socket.getInetAddress(), clientPort);
                    reply.append("Transport: RTP/AVP;unicast;client_port=").append(clientPort).append('-').append(clientPort + 1)
                            .append(";server_port=").append(sender.port()).append('-').append(sender.port() + 1).append("\r\n");
                    reply.append("Session: ").append(session).append("\r\n");
                } else if (method.equals("PLAY")) {
                    reply.append("Session: ").append(session).append("\r\n");
                    reply.append("Range: npt=0.000-\r\n");
                } else if (method.equals("PAUSE") || method.equals("TEARDOWN")) {
                    reply.append("Session: ").append(session).append("\r\n");
                    if (sender != null) {
                        sender.pause();
                    }
                } else if (!method.equals("GET_PARAMETER")) {
                    reply = new StringBuilder("RTSP/1.0 405 Method Not Allowed\r\nCSeq: " + cseq + "\r\n");
                }
                reply.append("\r\n");
                if (body != null) {
                    reply.append(body);
                }
                out.write(reply.toString().getBytes(StandardCharsets.US_ASCII));
                out.flush();
                if (method.equals("PLAY") && sender != null) {
                    sender.play();
                } else if (method.equals("TEARDOWN")) {
                    break;
                }
            }
        } catch (IOException ignored) {
        } finally {
            if (sender != null) {
                sender.stop();
            }
            CameraStandIn.close(socket);
        }
    }

    /**
     * The SDP of the stream; the app reads its lines up to the Content-Length.
     */
    private String sdp() {
        Base64.Encoder base64 = Base64.getEncoder();
        String sprop = mSps != null && mPps != null
                ? ";sprop-parameter-sets=" + base64.encodeToString(mSps) + "," + base64.encodeToString(mPps) : "";
        return "v=0\r\n"
                + "o=- 0 0 IN IP4 0.0.0.0\r\n"
                + "s=Live\r\n"
                + "c=IN IP4 0.0.0.0\r\n"
                + "t=0 0\r\n"
                + "a=range:npt=0-\r\n"
                + "m=video 0 RTP/AVP " + PAYLOAD_TYPE + "\r\n"
                + "a=rtpmap:" + PAYLOAD_TYPE + " H264/90000\r\n"
                + "a=fmtp:" + PAYLOAD_TYPE + " packetization-mode=1" + sprop + "\r\n"
                + "a=control:track1\r\n";
    }

    /**
     * Sends the frames to one client port at FPS frames per second while playing.
     */
    private class Sender implements Runnable {
        private final DatagramSocket mSocket;
        private final InetAddress mAddress;
        private final int mPort;
        private volatile boolean mPlaying;
        private volatile boolean mStopped;
        private int mSequence;
        private final int mSsrc = (int) (Math.random() * Integer.MAX_VALUE);

        Sender(InetAddress address, int port) throws IOException {
            mSocket = new DatagramSocket();
            mAddress = address;
            mPort = port;
            CameraStandIn.daemon("camera-rtp", this);
        }

        int port() {
            return mSocket.getLocalPort();
        }

        void play() {
            mPlaying = true;
        }

        void pause() {
            mPlaying = false;
        }

        void stop() {
            mStopped = true;
            mSocket.close();
        }

        @Override
        public void run() {
            long frameIndex = 0;
            while (!mStopped) {
                try {
                    if (mPlaying && !mFrames.isEmpty()) {
                        List<byte[]> frame = mFrames.get((int) (frameIndex % mFrames.size()));
                        long timestamp = frameIndex * 90000 / FPS;
                        for (int i = 0; i < frame.size(); i++) {
                            sendNal(frame.get(i), timestamp, i == frame.size() - 1);
                        }
                        frameIndex++;
                    }
                    Thread.sleep(1000 / FPS);
                } catch (IOException | InterruptedException e) {
                    return;
                }
            }
        }

        private void sendNal(byte[] nal, long timestamp, boolean lastOfFrame) throws IOException {
            if (nal.length <= MAX_PAYLOAD) {
                send(nal, 0, nal.length, null, timestamp, lastOfFrame);
                return;
            }
            // FU-A: indicator keeps F and NRI with type 28, header carries start/end and the type
            byte indicator = (byte) ((nal[0] & 0xe0) | 28);
            int type = nal[0] & 0x1f;
            for (int offset = 1; offset < nal.length; offset += MAX_PAYLOAD) {
                int length = Math.min(MAX_PAYLOAD, nal.length - offset);
                boolean first = offset == 1;
                boolean last = offset + length == nal.length;
                byte header = (byte) ((first ? 0x80 : 0) | (last ? 0x40 : 0) | type);
                send(nal, offset, length, new byte[]{indicator, header}, timestamp, last && lastOfFrame);
            }
        }

        private void send(byte[] data, int offset, int length, byte[] prefix, long timestamp, boolean marker) throws IOException {
            int prefixLength = prefix != null ? prefix.length : 0;
            byte[] packet = new byte[12 + prefixLength + length];
            packet[0] = (byte) 0x80;
            packet[1] = (byte) ((marker ? 0x80 : 0) | PAYLOAD_TYPE);
            int sequence = mSequence++ & 0xffff;
            packet[2] = (byte) (sequence >> 8);
            packet[3] = (byte) sequence;
            packet[4] = (byte) (timestamp >> 24);
            packet[5] = (byte) (timestamp >> 16);
            packet[6] = (byte) (timestamp >> 8);
            packet[7] = (byte) timestamp;
            packet[8] = (byte) (mSsrc >> 24);
            packet[9] = (byte) (mSsrc >> 16);
            packet[10] = (byte) (mSsrc >> 8);
            packet[11] = (byte) mSsrc;
            if (prefix != null) {
                System.arraycopy(prefix, 0, packet, 12, prefixLength);
            }
            System.arraycopy(data, offset, packet, 12 + prefixLength, length);
            mSocket.send(new DatagramPacket(packet, packet.length, mAddress, mPort));
        }
    }
}
