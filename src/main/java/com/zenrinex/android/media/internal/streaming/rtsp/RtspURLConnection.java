/*
 * Drives an RTSP session with a fixed camera host over one TCP control connection and receives the
 * resulting RTP video and audio on two UDP sockets. The constructor opens the control connection
 * and a handler thread. connect then runs OPTIONS, DESCRIBE, SETUP and PLAY in order, each gated
 * on the state field, and the DESCRIBE reply decides whether a second SETUP for audio is sent.
 * Every request method holds mRTSPLock while it writes through send_RTSP_request and reads the
 * reply with the inner Response parser, so the heartbeat thread's GET_PARAMETER every 29 seconds
 * cannot interleave with a caller's request. Callers poll read and readAudio, which also keep loss
 * and rate figures.
 */
package com.zenrinex.android.media.internal.streaming.rtsp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.zenrinex.madv.connection.AMBARequest;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One instance serves one control connection. After disconnect the socket and stream fields are
 * null and no method here reopens them, so reconnecting needs a new instance.
 */
public class RtspURLConnection {
    private static final String TAG = "RtspURLConnection";

    static final String DES_FNAME = "session_info.txt";

    DatagramPacket rcvdp;
    DatagramPacket rcvdpAudio;  //UDP packet received from the server
    DatagramSocket RTPsocket;
    DatagramSocket RTPAudiosocket;//socket to be used to send and receive UDP packets
    /**
     * Both receive ports also appear as literal numbers, together with the port after each, in the
     * SETUP Transport headers built by send_RTSP_request, so changing one here needs the matching
     * header changed too.
     */
    static int RTP_RCV_PORT = 42338; //port where the client will receive the RTP packets
    static int RTP_AUDIO_RCV_PORT = 48908; //port where the client will receive the RTP packets

    /**
     * Microseconds; send_RTSP_request turns it into the seconds of the PLAY Range header.
     */
    long startTime = 0;    //indicates the time for which the client wants the video to be played.
    /**
     * Set only from a successful DESCRIBE reply. It gates the audio SETUP, readAudio, and the
     * closing of the audio socket in disconnect.
     */
    private boolean mHasAudio = false;
    private Context mContext = null;

    private static final int MODE_RTP_UDP = 1;
    private static final int MODE_RTP_TCP = 2;
    private static int STREAM_TYPE_AUDIO =1;
    private static int STREAM_TYPE_VIDEO =2;
   
    /**
     * Selects which branch of send_RTSP_request builds the request headers.
     */
    private int rtpMode = MODE_RTP_UDP;
    //------------------------------- variables for receiving rtp pks ----------------
    byte[] rtp_buf_audio;
    /**
     * Each 65535-byte buffer is larger than any UDP payload. Each backs its DatagramPacket,
     * created in the constructor, and every receive in read or readAudio fills it again.
     */
    byte[] rtp_buf;

    //-------------------------------RTSP variables to test rtp over tcp ------------
    InputStream rtspIn;
    // ---------------------------------RTSP variables------------------------------
    //rtsp states
    final static int INIT = 0;
    final static int READY = 1;
    final static int PLAYING = 2;
    final static int PAUSE = 3;
    static final int IDLE = -1;
    /**
     * Starts at IDLE and moves to INIT when the constructor succeeds. SETUP moves it to READY,
     * PLAY to PLAYING, PAUSE back to READY, and TEARDOWN to INIT.
     */
    int state = IDLE;
    Socket RTSPsocket;           //socket used to send/receive RTSP messages
    //input and output stream filters
    BufferedReader RTSPBufferedReader;
    OutputStream RTSPBufferedWriter;
    private static final boolean LOGS_ENABLED = true;
    String mURL, VideoFileName, VideoFileNameSetup,AudioFileNameSetup, VideoFileName_UDP;
    InetAddress ServerIPAddr;
    /**
     * Incremented before each request, so the CSeq header carries the new number.
     */
    int RTSPSeqNb = 0;           //Sequence number of RTSP messages within the session
    /**
     * Filled from the Session header of a successful SETUP, with all text after the colon. It is
     * sent back in the Session header of every later request except OPTIONS and DESCRIBE.
     */
    String RTSPid = null;              // -----------Response from SEteup message
    final static String CRLF = "\r\n";
    /**
     * Guards each request and its reply on the shared control socket. The heartbeat thread and
     * callers both take it; Java monitors are reentrant, so the handler can hold it while
     * GetParameter takes it again.
     */
    private final Object mRTSPLock = new Object();
    //RTCP variables
    double statTotalPlayTime;   //total play time
    /**
     * Video statistics, updated only by read: byte totals, times in milliseconds, and counts in
     * packets.
     */
    int statTotalBytes;        //total number of received bytes
    int statCumLost;   //number of packets lost
    int statExpRtpNb;  //expected Receive RTP packet number
    int statHighSeqNb; //Highest sequence number received in session
    double statStartTime;
    double statDataRate;          //Receive data rate
    float statFractionLost;
    //-----------------------------RTSP Audio Streaming variable----------------------------
    double statTotalPlayTimeAudio;
    int statTotalBytesAudio;
    int statCumLostAudio;
    double statStartTimeAudio;
    int statExpRtpNbAudio;
    int statHighSeqNbAudio;
    double statDataRateAudio;
    float statFractionLostAudio;
    //Response code
    int ResponseCode;
    /**
     * Stream length taken from the SDP range line of the DESCRIBE reply. It is zero until one is
     * parsed and is reset by connect().
     */
    private long mDurationUs = 0;
    /**
     * Counts calls to connect() and is used only in log output.
     */
    private int connectionID = 0;
    /**
     * EventHandler handles only the two heartbeat codes. Any other what value falls to its default
     * branch and is only logged.
     */
    protected static final int MSG_RTCP_START = 1;
    protected static final int MSG_RTCP_STOP = 2;
    protected static final int MSG_SEND_RTCP_RECEIVER_REPORT = 3;
    protected static final int MSG_RTSP_HEARTBEAT_START = 4;
    protected static final int MSG_RTSP_HEARTBEAT_STOP = 5;
    protected static final int MSG_SEND_RTSP_GET_PARAMETER = 6;
    /**
     * Every request method treats only 200 as success.
     */
    public static final int RTSP_OK = 200;
    public static final int RTSP_PARTIAL = 206;
    /**
     * Created once in the constructor and shut down by disconnect. Its looper runs EventHandler,
     * so heartbeat requests block that thread rather than the caller.
     */
    private HandlerThread mEventThread = null;
    private EventHandler mEventHandler = null;
    Timer timer;
    /**
     * Runs the keep-alive. A START message sets the flag and posts the first GET_PARAMETER. Each
     * GET_PARAMETER message then posts the next one 29 seconds later for as long as the flag stays
     * true.
     */
    class EventHandler extends Handler{
        /**
         * Cleared by TearDown and by disconnect. A GET_PARAMETER message already queued then finds
         * it false and ends the chain without sending anything.
         */
        public volatile boolean keepRTSPHeartbeatLoop = false;
        public EventHandler(Looper looper){
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case MSG_RTSP_HEARTBEAT_START:
                    {
                        if(LOGS_ENABLED) Log.v(TAG,"MSG_RTSP_HEARTBEAT_START");
                        // A second START while the loop is running is ignored, so repeated
                        // successful PLAY replies do not start parallel chains.
                        if(!keepRTSPHeartbeatLoop){
                            keepRTSPHeartbeatLoop = true;
                            if(mEventHandler != null){
                                sendEmptyMessage(MSG_SEND_RTSP_GET_PARAMETER);
                            }
                        }
                        break;
                    }
                case MSG_SEND_RTSP_GET_PARAMETER:
                    {
                        if(LOGS_ENABLED) Log.v(TAG,"MSG_SEND_RTSP_GET_PARAMETER");
                        // The flag is checked under the lock. A disconnect clears it under the
                        // same lock, so it either finishes before this check or waits until this
                        // request and its reply are done.
                        synchronized (mRTSPLock) {
                        if(keepRTSPHeartbeatLoop){
                            GetParameter();
                            if(mEventHandler != null){
                                // Scheduled on uptime: a request sent at uptime 100000 ms
                                // schedules the next one for 129000 ms. disconnect sets the outer
                                // handler field to null, which stops further posting.
                                mEventHandler.sendEmptyMessageAtTime(MSG_SEND_RTSP_GET_PARAMETER, SystemClock.uptimeMillis()+29000);
                            }
                        }
                        }
                        break;
                    }
                default:
                    {
                        Log.w(TAG,"Unknown message");
                        break;
                    }
            }
        }
    }

    /**
     * If name lookup, connect or stream setup fails, state stays IDLE, the streams stay null and
     * no handler thread is started. The caller gets no exception; every later request simply gets
     * no reply.
     */
    public RtspURLConnection(String RtspServerHost,int RtspServerPort,Context context){
        Log.v(TAG, "host=" + RtspServerHost + " port=" + RtspServerPort);
        mContext = context;
        // the RTSP server address and port are fixed; the arguments only name the stream
        String RtspServer = AMBARequest.CAMERA_HOST;
        int port = 554;
        VideoFileName = RtspServerHost;
        VideoFileName_UDP=RtspServerHost;
        // SETUP targets these sub-paths: a stream path X gives X/track1 for video and X/track2 for
        // audio.
        VideoFileNameSetup=VideoFileName+"/track1";
        AudioFileNameSetup=VideoFileName+"/track2";
        boolean failed = false;

        mURL = RtspServerHost;
        //try to convert the hostname to an ip address object
        try {
            ServerIPAddr = InetAddress.getByName(RtspServer);
        } catch (UnknownHostException e) {
            failed = true;
        }

        // try to connect to the server's RTSP socket
        if (!failed) {
            try {
                RTSPsocket = new Socket();
                // Binding has to happen before connect, so the connection goes out over the Wi-Fi
                // network that bindSocket picks.
                bindSocket( RTSPsocket);
                // The connect timeout is 30 seconds. A timeout surfaces as an IOException and
                // marks the connection as failed.
                RTSPsocket.connect(new InetSocketAddress(RtspServer,port),30000);
            } catch (UnknownHostException e) {
                failed = true;
            } catch (IOException e) {
                failed = true;
            }

            // if connected, try to initialise the socket's streams
            if (!failed) {
                try {
                    rtspIn = RTSPsocket.getInputStream();
                    // The reader and rtspIn wrap the same socket stream. Bytes the reader has
                    // already buffered cannot be seen through rtspIn.
                    RTSPBufferedReader = new BufferedReader(new InputStreamReader(RTSPsocket.getInputStream()));
                    RTSPBufferedWriter = new BufferedOutputStream(RTSPsocket.getOutputStream());
                    if(LOGS_ENABLED) Log.v(TAG, "RTSP init ok");
                } catch (UnknownHostException e) {
                    if(LOGS_ENABLED) Log.v(TAG, "RTSP init fail1");
                    failed = true;
                } catch (IOException e) {
                    if(LOGS_ENABLED) Log.v(TAG, "RTSP init fail2");
                    failed = true;
                } catch (NullPointerException e) {
                    if(LOGS_ENABLED) Log.v(TAG, "RTSP init fail3");
                    failed = true;
                }
               if(!failed){
                   if(LOGS_ENABLED) Log.v(TAG,"Start RTCP and RTSP Heartbeat Thread");
                   //start rtcp and rtsp heartbeat thread
                   if (mEventThread == null) {
                       mEventThread = new HandlerThread("RTSPSenderThread",-1);
                       mEventThread.start();
                       // getLooper waits until the started thread has prepared its looper, so the
                       // handler can be used immediately.
                       mEventHandler = new EventHandler(mEventThread.getLooper());
                   }
                   //init rtp recv packet
                   rtp_buf = new byte[65535];
                   rcvdp = new DatagramPacket(rtp_buf, rtp_buf.length);
                   rtp_buf_audio = new byte[65535];
                   rcvdpAudio = new DatagramPacket(rtp_buf_audio, rtp_buf_audio.length);
                   // init RTSP state:
                   state = INIT;
               }
            }
        }
    }
    
    /**
     * Each step checks state itself, so a failed step makes the later ones do nothing. For
     * example, if SETUP gets no 200 the state stays INIT, and PLAY, which needs READY, sends
     * nothing. DESCRIBE must come before SETUP because it sets mHasAudio. Callers learn the
     * outcome from the state and from getResponseCode.
     */
    public void connect() {
        mDurationUs = 0;
        connectionID++;
        if(LOGS_ENABLED) Log.v(TAG,"connect() connectionID:"+connectionID);
        Options();
        Describe();
        Setup();
        Play();
        if(LOGS_ENABLED) Log.v(TAG,"connected()");
    }

    /**
     * From INIT it runs the full sequence and plays from zero; timeUs is not used in that branch.
     * Otherwise it pauses and plays again from timeUs. Pause acts only while PLAYING and the timed
     * Play only from READY, so a session already in READY skips the pause and seeks directly.
     */
    public void connect(long timeUs) {
        if(LOGS_ENABLED) Log.v(TAG, "connect("+timeUs+")");
        if (state == INIT) {
            Options();
            Describe();
            Setup();
            Play();
        }
        else {
            Pause();
            Play(timeUs);
        }
        if(LOGS_ENABLED) Log.v(TAG, "connected("+timeUs+")");
    }

    /**
     * TEARDOWN and the shutdown run under mRTSPLock, so no heartbeat request can be in flight
     * while the streams close. The streams close in order: reader, writer, raw input, socket. The
     * first IOException skips the rest of that block, but the finally block still drops the
     * references and closes the UDP sockets.
     */
    public void disconnect() {
        if(LOGS_ENABLED) Log.v(TAG,"disconnect() connectionID:"+connectionID);
        // A null socket means the constructor failed or disconnect already ran, so a second call
        // only logs.
        if (RTSPsocket != null) {
            synchronized (mRTSPLock) {
            // TearDown runs before the streams close because it needs them to send the request and
            // read the reply. Everything is closed afterwards even if the TEARDOWN fails.
            TearDown();
            if(mEventThread != null) {
                // The flag is cleared before quit, so a message still queued would send nothing
                // even if it ran.
                mEventHandler.keepRTSPHeartbeatLoop = false;
                mEventThread.quit();
                mEventThread = null;
                mEventHandler = null;
            }
            try {
                if (RTSPBufferedReader != null) { RTSPBufferedReader.close(); if(LOGS_ENABLED) Log.v(TAG, "RTSPBufferedReader closed"); }
                if (RTSPBufferedWriter != null) { RTSPBufferedWriter.close(); if(LOGS_ENABLED) Log.v(TAG, "RTSPBufferedWriter closed"); }
                if (rtspIn != null) { rtspIn.close(); if(LOGS_ENABLED) Log.v(TAG, "rtspIn closed"); }
                if (RTSPsocket != null && !RTSPsocket.isClosed()) { RTSPsocket.close(); if(LOGS_ENABLED) Log.v(TAG, "RTSPsocket closed"); }
            }
            catch (IOException e) {
                Log.v(TAG, "disconnect failed" + e.getMessage());
            }
            finally {
                if(LOGS_ENABLED) Log.v(TAG, "disconnect finally");
                RTSPBufferedReader = null;
                RTSPBufferedWriter = null;
                rtspIn = null;
                // Closing the UDP sockets in the finally block frees the fixed receive ports even
                // when closing a control stream threw. A later instance needs those ports free to
                // bind them. The audio socket is closed and set to null only when the stream had
                // audio.
                if (RTPsocket != null && !RTPsocket.isClosed()) { RTPsocket.close(); if(LOGS_ENABLED) Log.v(TAG, "RTPsocket closed"); }
                if (mHasAudio && RTPAudiosocket != null && !RTPAudiosocket.isClosed()) { RTPAudiosocket.close(); if(LOGS_ENABLED) Log.v(TAG, "RTPAudiosocket closed"); }
                RTSPsocket = null;
                RTPsocket = null;
                if(mHasAudio) {
                    RTPAudiosocket = null;
                }
                if(LOGS_ENABLED) Log.v(TAG, "disconnect finally all set null");
            }
            }
            if(LOGS_ENABLED) Log.v(TAG,"disconnected");
        }
        else {
            if(LOGS_ENABLED) Log.v(TAG, "already disconnected");
        }
    }

    // Same as disconnect()
    public void close() {
        disconnect();
    }

    /**
     * Holds the status of the most recent reply. It is 0 before any reply, when a status line does
     * not match, when a video SETUP cannot open its socket, or when a PLAY reply cannot be read.
     */
    public int getResponseCode() { return ResponseCode; }

    public String getURL() { return mURL; }

    public InputStream getInputStream() { return rtspIn; }


    //------------------------------------
    //main RTSP
    //------------------------------------

    //------------------------------------
    //SETUP
    //------------------------------------
    public void Setup() {
        synchronized (mRTSPLock) {

            System.out.println("RTSP Setup !");
            // SETUP is sent only from INIT, so calling this again after a success does nothing.
            if (state == INIT) {
                RTSPSeqNb++;
                if(LOGS_ENABLED) Log.v(TAG,"Setup rtpmode:"+rtpMode);
                send_RTSP_request("SETUP",STREAM_TYPE_VIDEO);
                try {

                    Response resp = new Response();
                    resp.parseResponse(RTSPBufferedReader, "SETUP");
                    ResponseCode = resp.status;
                    if (resp.status != RTSP_OK) {
                        System.out.println("Invalid Server Response");
                    } else {
                        //change RTSP state and print new state
                        RTSPid = resp.mSessionID;
                        state = READY;
                        System.out.println("New RTSP state: READY");
                        //init RTP socket
                        try {
                            //open the client's RTP receiving port
                            RTPsocket = new DatagramSocket(RTP_RCV_PORT);
                            // The port bound here must equal the first client_port value in the
                            // video SETUP Transport header, or the server's packets go to a port
                            // no socket listens on.
                            RTPsocket.setReuseAddress(true);
                            bindDatagramSocket(RTPsocket);
                            // A 5 ms timeout makes read return null almost at once when no packet
                            // is waiting, so callers can poll it in a loop.
                            RTPsocket.setSoTimeout(5);
                        } catch (SocketException se) {
                            System.out.println("Socket exception: " + se);
                            // Without its socket the video track cannot be received. Resetting to
                            // INIT and 0 keeps PLAY from being sent and lets the next Setup call
                            // send SETUP again.
                            state = INIT;
                            ResponseCode = 0;
                        }
                    }
                } catch (IOException ignored) {
                } catch (IllegalStateException ignored) {
                } catch (NullPointerException ignored) {
                }
                //send SETUP message audio to the Server
                if (mHasAudio && state == READY) {
                    // The audio SETUP is sent only after the video SETUP succeeded. Its reply
                    // overwrites RTSPid and ResponseCode. A failure here leaves state READY, so
                    // video plays without audio.
                    RTSPSeqNb++;
                    send_RTSP_request("SETUP",STREAM_TYPE_AUDIO);
                    try {
                        Response resp = new Response();
                        resp.parseResponse(RTSPBufferedReader, "SETUP");
                        ResponseCode = resp.status;
                        if (resp.status != RTSP_OK) {
                            System.out.println("Invalid Server Response");
                        } else {
                            //change RTSP state and print new state
                            RTSPid = resp.mSessionID;
                            state = READY;
                            System.out.println("New RTSP state: READY");
                            //init RTP socket
                            try {
                                //open the client's RTP receiving port
                                RTPAudiosocket = new DatagramSocket(RTP_AUDIO_RCV_PORT);
                                RTPAudiosocket.setReuseAddress(true);
                                bindDatagramSocket(RTPAudiosocket);
                                RTPAudiosocket.setSoTimeout(5);
                            } catch (SocketException se) {
                                // A failure to open the audio socket is only printed. readAudio
                                // then returns null because the socket stays null.
                                System.out.println("Socket exception: " + se);
                            }
                        }
                    } catch (IOException ignored) {
                    } catch (IllegalStateException ignored) {
                    } catch (NullPointerException ignored) {
                    }
                }
            }
        }
    }
    //------------------------------------
    //GET_PARAMETER
    //------------------------------------
    public void GetParameter() {
        // Sends a keep-alive on the session whatever the state. A reply other than 200 is only
        // printed and recorded in ResponseCode. The heartbeat thread calls it every 29 seconds.
        synchronized (mRTSPLock) {

            System.out.println("RTSP Get Parameter !");
            RTSPSeqNb++;
            send_RTSP_request("GET_PARAMETER",STREAM_TYPE_VIDEO);
            try {
                Response resp = new Response();
                resp.parseResponse(RTSPBufferedReader, "GET_PARAMETER");
                ResponseCode = resp.status;
                if (resp.status != RTSP_OK) {
                    System.out.println("Invalid Server Response");
                }
            } catch (IOException ignored) {}
            catch (IllegalStateException ignored) { }
            catch (NullPointerException ignored) {}
        }
    }


    //------------------------------------
    //Play
    //------------------------------------
    public void Play() {
        synchronized (mRTSPLock) {
            System.out.println("RTSP Play !");
            // The start time is reset even when state is not READY. The first packet after this
            // call therefore measures play time from here, for video and audio alike.
            statStartTime = System.currentTimeMillis();
            statStartTimeAudio = statStartTime;
            // PLAY is sent only from READY. A startTime of 0 makes the Range header npt=0.0-, so
            // the stream plays from the beginning.
            if (state == READY) {
                startTime = 0;
                //increase RTSP sequence number
                RTSPSeqNb++;
                //Send PLAY message to the server
                send_RTSP_request("PLAY",STREAM_TYPE_VIDEO);
                //Wait for the response
                try {
                    Response resp = new Response();
                    resp.parseResponse(RTSPBufferedReader, "PLAY");
                    ResponseCode = resp.status;
                    if (resp.status != RTSP_OK) {
                        System.out.println("Invalid Server Response");
                    } else {
                        //change RTSP state and print out new state
                        state = PLAYING;
                        System.out.println("New RTSP state: PLAYING");
                        if (mEventHandler != null) {
                            // A START message is posted on every successful PLAY; EventHandler
                            // ignores it while its loop is already running.
                            mEventHandler.sendEmptyMessage(MSG_RTSP_HEARTBEAT_START);
                        }
                    }
                }catch (IOException e) {
                    // A reply that cannot be read, including a closed connection reported as
                    // SocketException, sets ResponseCode to 0 and leaves state READY.
                    ResponseCode = 0;
                }catch (IllegalStateException ignored) {
                }catch (NullPointerException ignored) {
                }
            }
        }
    }

    //------------------------------------
    //Play with start time
    //------------------------------------
    public void Play(long timeUs) {
        synchronized (mRTSPLock) {
            System.out.println("RTSP Play from "+(timeUs/1000)+"ms!");
            statStartTime = System.currentTimeMillis();
            statStartTimeAudio = statStartTime;
            if (state == READY) {
                // send_RTSP_request reads startTime for the Range header: a timeUs of 2500000
                // gives npt=2.5-.
                startTime = timeUs;
                //increase RTSP sequence number
                RTSPSeqNb++;
                //Send PLAY message to the server
                send_RTSP_request("PLAY",STREAM_TYPE_VIDEO);
                //Wait for the response
                try {
                    Response resp = new Response();
                    resp.parseResponse(RTSPBufferedReader, "PLAY");
                    ResponseCode = resp.status;
                    if (resp.status != RTSP_OK) {
                        System.out.println("Invalid Server Response");
                    } else {
                        //change RTSP state and print out new state
                        state = PLAYING;
                        System.out.println("New RTSP state: PLAYING");
                        if (mEventHandler != null) {
                            mEventHandler.sendEmptyMessage(MSG_RTSP_HEARTBEAT_START);
                        }
                    }
                }catch (IOException e) {
                    ResponseCode = 0;
                }catch (IllegalStateException ignored) {
                }catch (NullPointerException ignored) {
                }
            }
        }
    }
    //------------------------------------
    //Pause
    //------------------------------------
    public void Pause() {
        synchronized (mRTSPLock) {
            System.out.println("RTSP Pause !");
            // PAUSE is sent only while PLAYING. On 200 the state returns to READY so the timed
            // Play can seek. The heartbeat keeps running while paused.
            if (state == PLAYING) {
                //increase RTSP sequence number
                RTSPSeqNb++;
                //Send PAUSE message to the server
                send_RTSP_request("PAUSE",STREAM_TYPE_VIDEO);
                //Wait for the response
                try {
                    Response resp = new Response();
                    resp.parseResponse(RTSPBufferedReader, "PAUSE");
                    ResponseCode = resp.status;
                    if (resp.status != RTSP_OK) {
                        System.out.println("Invalid Server Response");
                    } else {

                        //change RTSP state and print out new state
                        state = READY;
                        System.out.println("New RTSP state: READY");
                    }
                } catch (IOException ignored) {
                } catch (IllegalStateException ignored) {
                } catch (NullPointerException ignored) {
                }
            }
        }
    }
    //------------------------------------
    //Teardown
    //------------------------------------
    public void TearDown() {
        synchronized (mRTSPLock) {

            System.out.println("RTSP Teardown !");
            // Sent regardless of state, so it also goes out from READY or after a failed setup.
            // Only a 200 reply resets state to INIT and stops the heartbeat chain; disconnect
            // stops the chain in any case.
            RTSPSeqNb++;
            //Send TEARDOWN message to the server
            send_RTSP_request("TEARDOWN",STREAM_TYPE_VIDEO);
            //Wait for the response
            try {
                Response resp = new Response();
                resp.parseResponse(RTSPBufferedReader, "TEARDOWN");
                ResponseCode = resp.status;
                if (resp.status != RTSP_OK) {
                    System.out.println("Invalid Server Response");
                } else {
                    //change RTSP state and print out new state
                    state = INIT;
                    System.out.println("New RTSP state: INIT");
                    if (mEventHandler != null) {
                        mEventHandler.keepRTSPHeartbeatLoop = false;
                    }
                }
            } catch (IOException ignored) {
            }
            catch (IllegalStateException ignored) { }
            catch (NullPointerException ignored) {}
        }
    }
    //------------------------------------
    //Describe
    //------------------------------------

    public void Describe() {
        synchronized (mRTSPLock) {

            System.out.println("Sending DESCRIBE request");
            // No state check is made, so DESCRIBE can be sent at any time. Parsing the reply also
            // sets mDurationUs when the SDP carries a range line.
            RTSPSeqNb++;
            //Send DESCRIBE message to the server
            send_RTSP_request("DESCRIBE",STREAM_TYPE_VIDEO);
            if(LOGS_ENABLED) Log.v(TAG,"sent Describe");
            try {
                //Wait for the response
                Response resp = new Response();
                resp.parseResponse(RTSPBufferedReader, "DESCRIBE");
                ResponseCode = resp.status;
                if (resp.status != RTSP_OK) {
                    System.out.println("Invalid Server Response");
                } else {
                    System.out.println("Received response for DESCRIBE");
                    // Only a 200 reply updates mHasAudio. Any other status keeps the previous
                    // value, which is false on a fresh instance.
                    mHasAudio = resp.mAudioDescribed;
                }
            } catch (IOException ignored) {
            }
            catch (IllegalStateException ignored) { }
            catch (NullPointerException ignored) {}
        }
    }

    //------------------------------------
    //Options
    //------------------------------------
    public void Options() {
        synchronized (mRTSPLock) {

            System.out.println("Sending Options request");
            // The reply is parsed only to consume it and record its status; none of its headers
            // are used.
            RTSPSeqNb++;
            //Send OPTIONS message to the server
            send_RTSP_request("OPTIONS",STREAM_TYPE_VIDEO);
            if(LOGS_ENABLED) Log.v(TAG,"sent Options");
            try {
                //Wait for the response
                Response resp = new Response();
                resp.parseResponse(RTSPBufferedReader, "OPTIONS");
                ResponseCode = resp.status;
                if (resp.status != RTSP_OK) {
                    System.out.println("Invalid Server Response");
                } else {
                    System.out.println("Received response for OPTIIONS");
                }
            } catch (IOException ignored) {
            }
            catch (IllegalStateException ignored) { }
            catch (NullPointerException ignored) {}
        }
    }



    //------------------------------------
    //RTP REader
    //------------------------------------
    public RTPpacket read() {
        // Blocks for at most the 5 ms socket timeout. It returns null when there is no video
        // socket, on timeout, or on any other I/O error, so a null means nothing to process right
        // now rather than end of stream.
        try {
            // check if no socket - no reading
            if (RTPsocket == null) {
                return null;
            } else {
                //receive the DP from the socket
                RTPsocket.receive(rcvdp);
                // Play time adds the gap since the previous packet, or since Play for the first
                // packet, in milliseconds. Packets arriving 1000 and 1040 ms after Play add 1000
                // and then 40.
                double curTime = System.currentTimeMillis();
                statTotalPlayTime += curTime - statStartTime;
                statStartTime = curTime;
                //create an RTPpacket object from the DP
                RTPpacket rtp_packet = new RTPpacket(rcvdp.getData(), rcvdp.getLength());
                int seqNb = rtp_packet.getsequencenumber();
                int payload_length = rtp_packet.getlength();
                // calculate statistics of video
                statExpRtpNb++;
                /* Check if the seq number is larger */
                if (seqNb > statHighSeqNb) {
                    statHighSeqNb = seqNb;
                }
                // Loss is counted by comparing the RTP sequence number with the number of packets
                // received so far. With sequence numbers 1, 2 and 4 the counter runs 1, 2, 3, so
                // the third packet adds one to statCumLost.
                if (statExpRtpNb != seqNb) {
                    statCumLost++;
                }
                // The rate uses the bytes counted before this packet: 50000 bytes over 2000 ms
                // gives 25000 bytes per second. Zero play time gives 0 instead of dividing by
                // zero.
                statDataRate = statTotalPlayTime == 0 ? 0 : (statTotalBytes / (statTotalPlayTime / 1000.0));
                // Float division, so a highest sequence number of 0 yields NaN or infinity rather
                // than an exception.
                statFractionLost = (float) statCumLost / statHighSeqNb;
                statTotalBytes += payload_length;
                return rtp_packet;
            }
        } catch (InterruptedIOException iioe) {
            // nothing to read before the socket timeout
            return null;
        } catch (IOException ioe) {
            // SocketTimeoutException is an InterruptedIOException, so the 5 ms timeout is caught
            // in the branch above and only other errors are printed here.
            System.out.println("Exception caught: " + ioe);
            return null;
        }
    }

    //------------------------------------
    //AUDIO RTP REader
    //------------------------------------
    public RTPpacket readAudio() {
        // Uses the same polling and statistics as read, but on the audio socket and the Audio
        // fields. It returns null whenever the DESCRIBE reply listed no audio.
        try {
            // check if no socket - no reading
            if (mHasAudio && RTPAudiosocket!=null) {
                //receive the DP from the socket
                RTPAudiosocket.receive(rcvdpAudio);
                double curTime = System.currentTimeMillis();
                // Play set statStartTimeAudio together with the video start time, so both streams
                // measure from the same moment.
                statTotalPlayTimeAudio += curTime - statStartTimeAudio;
                statStartTimeAudio = curTime;
                //create an RTPpacket object from the DP
                RTPpacket rtp_packet = new RTPpacket(rcvdpAudio.getData(), rcvdpAudio.getLength());
                int seqNb = rtp_packet.getsequencenumber();
                int payload_length = rtp_packet.getlength();
                // calculate statistics of audio
                statExpRtpNbAudio++;
                /* Check if the seq number is larger */
                if (seqNb > statHighSeqNbAudio) {
                    statHighSeqNbAudio = seqNb;
                }
                if (statExpRtpNbAudio != seqNb) {
                    statCumLostAudio++;
                }
                statDataRateAudio = statTotalPlayTimeAudio == 0 ? 0 : (statTotalBytesAudio / (statTotalPlayTimeAudio / 1000.0));
                statFractionLostAudio = (float) statCumLostAudio / statHighSeqNbAudio;
                statTotalBytesAudio += payload_length;
                return rtp_packet;
            } else {
                return null;
            }
        } catch (InterruptedIOException iioe) {
            // nothing to read before the socket timeout
            return null;
        } catch (IOException ioe) {
            System.out.println("Exception caught: " + ioe);
            return null;
        }
    }

    //---------------------------------------
    //Send RTSP Request
    //---------------------------------------

    private void send_RTSP_request(String request_type,int streamType) {
        // Writes one request to the buffered writer and flushes it. The caller must already have
        // incremented RTSPSeqNb and must read the reply itself. Any exception while writing is
        // printed and swallowed, so the caller still goes on to parseResponse.
        if(LOGS_ENABLED) Log.v(TAG,"send_RTSP_request");
        if (rtpMode == MODE_RTP_TCP) {
            if(LOGS_ENABLED) Log.v(TAG,"send_RTSP_request tcp");
            try {
                String msg;
                // Request types are compared with ==. This matches because every caller passes a
                // string literal, and equal literals are the same interned object.
                if (request_type == "SETUP") {
                    msg = new String(request_type + " " + VideoFileNameSetup + " RTSP/1.0" + CRLF);
                } else {
                    msg = new String(request_type + " " + VideoFileName + " RTSP/1.0" + CRLF);
                }
                RTSPBufferedWriter.write(msg.getBytes());
                //write the CSeq line:
                msg = "CSeq: " + RTSPSeqNb + CRLF;
                RTSPBufferedWriter.write(msg.getBytes());
                //check if request is equal to SETUP and in this case append the RTP transport ss to send rtp packets over tcp
                if (request_type == "SETUP") {
                    // Interleaved transport: RTP and RTCP are requested on channels 0 and 1 of the
                    // control connection instead of on UDP ports.
                    msg = "Transport: RTP/AVP/TCP;unicast;interleaved=" + 0 + "-" + 1 + CRLF;
                    RTSPBufferedWriter.write(msg.getBytes());
                } else if (request_type == "DESCRIBE") {
                    msg = "Accept: application/sdp" + CRLF;
                    RTSPBufferedWriter.write(msg.getBytes());
                } else {
                    String msg1 = "Session: " + RTSPid + CRLF;
                    RTSPBufferedWriter.write(msg1.getBytes());
                }
                //send extra empty line to end the message:
                msg = "" + CRLF;
                RTSPBufferedWriter.write(msg.getBytes());
                RTSPBufferedWriter.flush();
            } catch (Exception ex) {
                System.out.println("Exception caught: " + ex);
            }
        } else {
            try {
                // A null writer means the constructor failed or disconnect ran. Nothing is sent;
                // the caller's parseResponse then gets a null reader and throws SocketException,
                // which every request method catches.
                if (RTSPBufferedWriter == null) {
                    if(LOGS_ENABLED) Log.v(TAG,"RTSPBufferedWriter is null");
                } else {
                    if(LOGS_ENABLED) Log.v(TAG,"udp");
                    String msg;
                    // In the request line, SETUP names the track path for its stream type; every
                    // other request names the stream path given to the constructor.
                    if (request_type == "SETUP") {
                        if(LOGS_ENABLED) Log.v(TAG,"udp setup");
                        if(streamType == STREAM_TYPE_AUDIO){
                            msg = new String (request_type + " " + AudioFileNameSetup + " RTSP/1.0" + CRLF);
                            System.out.println("audio setup"+msg);
                        } else {
                            msg = new String(request_type + " " + VideoFileNameSetup + " RTSP/1.0" + CRLF);
                            System.out.println("video setup"+msg);
                        }
                    } else {
                        if(LOGS_ENABLED) Log.v(TAG,"udp not setup");
                        if (request_type == "OPTIONS" || request_type == "DESCRIBE") {
                            msg = new String(request_type + " " + VideoFileName_UDP + " RTSP/1.0" + CRLF);
                        } else {
                            msg = new String(request_type + " " + VideoFileName + " RTSP/1.0" + CRLF);
                        }
                    }
                    RTSPBufferedWriter.write(msg.getBytes());
                    System.out.println("udp setup 1:"+msg);
                    //write the CSeq line:
                    msg = "CSeq: " + RTSPSeqNb + CRLF;
                    RTSPBufferedWriter.write(msg.getBytes());
                    System.out.println("udp setup 2:"+msg);
                    msg = "User-Agent: MadV360-test" + CRLF;
                    RTSPBufferedWriter.write(msg.getBytes());
                    // check if request is equal to SETUP and in this case append the RTP transport idp to send rtp packets over UDP
                    if (request_type == "SETUP") {
                        // Each client_port pair gives the RTP port and the port after it for RTCP.
                        // The first number matches the port that Setup binds for that stream.
                        if (streamType == STREAM_TYPE_AUDIO) {
                            msg = "Transport: RTP/AVP;unicast;client_port=48908-48909" + CRLF;
                        } else {
                            msg = "Transport: RTP/AVP;unicast;client_port=42338-42339" + CRLF;
                        }
                        System.out.println("udp setup 3:"+msg);
                        RTSPBufferedWriter.write(msg.getBytes());
                    } else if (request_type == "DESCRIBE") {
                        msg = "Accept: application/sdp" + CRLF;
                        RTSPBufferedWriter.write(msg.getBytes());
                    } else if (request_type != "OPTIONS") {
                        msg = "Session: " + RTSPid + CRLF;
                        RTSPBufferedWriter.write(msg.getBytes());
                    }
                    if (request_type == "PLAY") {
                        //Send the Range header
                        float npt = (float) startTime / 1000000;
                        if(LOGS_ENABLED) Log.v(TAG," starttime "+startTime+" npt "+npt);
                        msg = "Range: npt=" + npt + "-" + CRLF;
                        RTSPBufferedWriter.write(msg.getBytes());
                    }
                    // The empty line ends the request under RTSP framing. flush then sends the
                    // bytes still held in the BufferedOutputStream.
                    msg = "" + CRLF;
                    RTSPBufferedWriter.write(msg.getBytes());
                    RTSPBufferedWriter.flush();
                }
            } catch (Exception ex) {
                System.out.println("Exception caught: " + ex);
            }
        }
    }
    //------------------------------------

    //class Response: RTSP Response
    //------------------------------------

    class Response {
        // Pattern used to parse lines
        public final Pattern regexStatus = Pattern.compile("RTSP/\\d.\\d (\\d+) (\\w+)", Pattern.CASE_INSENSITIVE);
        /**
         * Splits a line at a colon followed by at least one character and keeps the value with its
         * leading space. Session: 1234;timeout=60 yields key Session and value " 1234;timeout=60".
         */
        public final Pattern rexegHeader = Pattern.compile("(\\S+):(.+)", Pattern.CASE_INSENSITIVE);
        public final Pattern rexegAuthenticate = Pattern.compile("realm=\"(.+)\",\\s+nonce=\"(\\w+)\"", Pattern.CASE_INSENSITIVE);
        public final Pattern rexegSession = Pattern.compile("(\\d+)", Pattern.CASE_INSENSITIVE);
        public final Pattern rexegTransport = Pattern.compile("client_port=(\\d+)-(\\d+).+server_port=(\\d+)-(\\d+)",Pattern.CASE_INSENSITIVE);

        // Rtsp status code
        public int status;
        /**
         * Recomputed by every parse; it is true when any line of the reply, header or SDP body,
         * contains m=audio.
         */
        public boolean mAudioDescribed;
        // Response headers
        public HashMap<String, String> headers = new HashMap<>();
        /**
         * Holds the raw Session value when the reply has one; otherwise it stays null.
         */
        public String mSessionID = null;

        public Response() { }

        /**
         * Reads one reply: a status line, headers up to a blank line, and, when Content-Length is
         * nonzero, a body of about that many bytes. It throws SocketException when the reader is
         * null or the input ends first, and swallows NullPointerException. Besides its own fields
         * it sets the outer mDurationUs from an SDP range line.
         */
        public void parseResponse(BufferedReader input, String request)
                throws IOException, IllegalStateException, SocketException {
            try {
                if (input != null) {
                    String line, session_id;
                    Matcher matcher;
                    //Parsing Status Line:
                    // get response from request
                    line = input.readLine();
                    if (line != null) {
                        System.out.println(line);
                        //------------------
                        //parse Status Line
                        //------------------
                        matcher = regexStatus.matcher(line);
                        // A status line such as RTSP/1.0 200 OK gives status 200. A line that does
                        // not match leaves status at 0, which every caller treats as a failed
                        // reply.
                        if (matcher.find()) {
                            status = Integer.parseInt(matcher.group(1));
                            if (LOGS_ENABLED) Log.v(TAG, "rtsp response found status by matcher:"+status);
                        }
                        int content_length = 0;
                        boolean start_count = false;
                        mAudioDescribed = false;
                        while (input != null && (line = input.readLine()) != null) {
                            System.out.println(line);
                            System.out.println("line len:"+line.length());
                            if (line.length() > 2) { // shorter lines are treated as the end of the headers

                                //Found Audio display that Audio is described
                                if(line.contains("m=audio")) {
                                    if(LOGS_ENABLED) Log.v(TAG,"The contents contains audio");
                                    mAudioDescribed =true;
                                }
                                //parseHeader
                                matcher = rexegHeader.matcher(line);
                                //if header parsed
                                if (matcher.find()) {
                                    // Keys are stored lower-cased in headers, but the checks below
                                    // compare the original key case-sensitively. Only the exact
                                    // spellings Content-Length and Session are picked up.
                                    headers.put(matcher.group(1).toLowerCase(Locale.US), matcher.group(2));
                                    String key = matcher.group(1);
                                    if (key.equals("Content-Length")) {
                                        String strlen = matcher.group(2);
                                        // Content-Length: 460 yields 460 once the leading space is
                                        // trimmed.
                                        content_length = Integer.parseInt(strlen.trim());
                                    }
                                    if (key.equals("Session")) {
                                        session_id = matcher.group(2);
                                        mSessionID = session_id;
                                    }
                                    // SDP body lines match the header pattern too. For
                                    // a=range:npt=0-12.5 the key is a=range, the part after the
                                    // dash is 12.5, and mDurationUs becomes 12500000. An open
                                    // range such as npt=0- splits into one part and leaves the
                                    // duration unchanged.
                                    if (key.equals("a=range")) {
                                        String srange = matcher.group(2);
                                        String [] sr = srange.split("-");
                                        if(sr!=null && sr.length > 1){
                                            srange = sr[1];

                                            if(srange!=null && srange.length() > 1){
                                                mDurationUs =(long) (Float.parseFloat(srange) * 1000000);
                                            }
                                        }
                                    }
                                }
                                // After the blank line that ends the headers, every body line
                                // subtracts its byte length plus 2 for CRLF. Reading stops when
                                // the count reaches 0 or below. With 12 pending, "v=0" (5) and
                                // "o=abc" (7) bring it to 0.
                                if (content_length != 0) {
                                    if (start_count) {
                                        content_length = content_length - (line.getBytes().length + 2);
                                    }
                                    if (start_count && content_length <= 0) {
                                        System.out.println("Content-length:"+content_length);
                                        break;
                                    }
                                }
                                System.out.println("Content-length:"+content_length);
                            } else {
                                System.out.println("content-length remain:" + content_length);
                                System.out.println("line length:" + line.length());
                                // A blank line ends the reply at once when no Content-Length was
                                // seen. Otherwise the first blank line only starts the byte count,
                                // and later short body lines are deducted as in the branch above.
                                if (content_length == 0)
                                    break;
                                if (start_count) {
                                    content_length = content_length - (line.getBytes().length + 2);
                                    if (content_length <= 0)
                                        break;
                                } else
                                    start_count = true;
                            }
                        }
                        // Running out of input before the end of the reply means the connection
                        // closed. The SocketException reaches the caller's IOException handler.
                        if (line == null) {
                            throw new SocketException("Connection lost");
                        } else {
                            if(LOGS_ENABLED) Log.v(TAG, "Response from server: " + status);
                        }
                    } else {
                        throw new SocketException("Connection lost");
                    }
                } else {
                    throw new SocketException("Connection lost");
                }
            } catch (NullPointerException ex) {
            }
        }
    }
    /**
     * Microseconds from the last DESCRIBE reply; 0 when the SDP had no closed range or connect()
     * has just reset it.
     */
    public long getDurationUs(){
        if(LOGS_ENABLED) Log.v(TAG, "getDuration:" + mDurationUs + " us");
        return mDurationUs;
    }

    public boolean hasAudio() {
        return mHasAudio;
    }

    /**
     * On API 22 and above, routes the socket through the first network whose type is Wi-Fi, even
     * when another network is the default. With no Wi-Fi network, or on older releases, the socket
     * keeps the default routing. A bind failure is only logged.
     */
    private void bindSocket(Socket s) {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if(Build.VERSION.SDK_INT >= 22){
            Network wifiNetwork = null;
            Network[] networks = connectivityManager.getAllNetworks();
            for(Network network: networks){
                if (ConnectivityManager.TYPE_WIFI == connectivityManager.getNetworkInfo(network).getType()) {
                    wifiNetwork = network;
                    break;
                }
            }
            if(wifiNetwork != null){
                try {
                    wifiNetwork.bindSocket(s);
                } catch (IOException e) {
                    Log.e(TAG, "bind socket fail: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Applies the same Wi-Fi selection to the UDP receive sockets opened in Setup; it differs from
     * bindSocket only in the socket type.
     */
    private void bindDatagramSocket(DatagramSocket s) {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if(Build.VERSION.SDK_INT >= 22){
            Network wifiNetwork = null;
            Network[] networks = connectivityManager.getAllNetworks();
            for(Network network: networks){
                if (ConnectivityManager.TYPE_WIFI == connectivityManager.getNetworkInfo(network).getType()) {
                    wifiNetwork = network;
                    break;
                }
            }
            if(wifiNetwork != null){
                try {
                    wifiNetwork.bindSocket(s);
                } catch (IOException e) {
                    Log.e(TAG, "bind socket fail: " + e.getMessage());
                }
            }
        }
    }
}
