/*
 * Runs a dedicated encoder loop that copies frames drawn by a render thread into a video encoder's
 * input surface, using its own EGL context shared with the renderer. The render thread brackets
 * each frame with beginEncodingFrame and endEncodingFrame. The loop thread waits on the render
 * fence, draws the recorded texture through a filter, stamps a presentation time and swaps, then
 * inserts the encode fence that the render thread waits on next. startEncoder must come first,
 * since it creates both fences and launches the loop, and stopEncoder ends the loop, waits for its
 * GL objects to be released, then stops the recording. Pause and resume gate the loop and keep a
 * running total of encoded wall-clock time, which becomes the timestamp outside export mode.
 */
package com.zenrinex.madv.gles;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.util.Log;

import com.zenrinex.android.media.MediaPlayer;
import com.zenrinex.android.media.TextureMovieEncoder2;
import com.zenrinex.android.media.VideoEncoderCore;
import com.zenrinex.glrenderer.GLFilterCache;
import com.zenrinex.glrenderer.GLRenderTexture;
import com.zenrinex.glrenderer.GLSyncFence;
import com.zenrinex.glrenderer.Vec2f;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class VideoEncodeLooper extends Thread{

    private static final String TAG = "#VideoCapture#V.E.L.#";

    public static final boolean DebugWithoutDedicatedThread = false;

    /**
     * Set by startEncoder and cleared by stopAndWaitForFinish or a failed init; the loop checks it
     * after every blocking step, so a stop ends it within one frame.
     */
    private boolean running = false;
    /**
     * Set by the loop thread once its EGL objects are released; stopAndWaitForFinish waits on this
     * flag.
     */
    private boolean finished = false;
    /**
     * Inserted by the render thread in endEncodingFrame and waited on by the loop thread before it
     * draws.
     */
    private GLSyncFence renderGLFence;
    /**
     * Inserted by the loop thread after each encoded frame and waited on by the render thread in
     * beginEncodingFrame.
     */
    private GLSyncFence encodeGLFence;

    private GLFilterCache filterCache = null;

    /**
     * Frame parameters handed over by the render thread in endEncodingFrame and read by
     * encodeOneFrame after the render fence wait returns.
     */
    int currentFilterID;
    GLRenderTexture currentRenderTexture;
    boolean currentFlipY;

    private VideoEncoderCore encoderCore;
    private EglCore encoderEglCore;
    File outputFile;
    int destWidth;
    int destHeight;
    int qualityMode;
    int displayMode;
    MediaPlayer mediaPlayer;

    public int debugRenderFrameNumber = -1;
    public int debugEncodeFrameNumber = -1;

    private EGLContext sharedEGLContext;
    private Context applicationContext;

    private TextureMovieEncoder2 videoEncoder = null;

    private WindowSurface inputWindowSurface = null;
    private boolean encoding = false;
    /**
     * Becomes true after the first encode fence is inserted; until then only a first pusher waits
     * on that fence.
     */
    private boolean didSignalOneFrameEncoded = false;

    /**
     * Wall-clock time of the latest resume, or -1 while paused.
     */
    private long resumeTimeMills = -1;
    /**
     * Milliseconds of encoding time gathered over earlier resume/pause spans; it stays -1 until
     * the first resume sets it to 0.
     */
    private long destFrameTimeMillsBase = -1;

    private boolean captureAudio = false;

    private boolean isForScreenCapture = false;

    public VideoEncodeLooper(EGLContext sharedEGLContext, Context context) {
        this.sharedEGLContext = sharedEGLContext;
        this.applicationContext = context;
    }

    /**
     * Stores the output settings, creates both fences and starts the loop on a new thread wrapping
     * this object. The encoder itself is built later by init on that thread, so a build failure
     * shows only as the loop ending; this method returns true in every case.
     */
    public synchronized boolean startEncoder(File outputFile, int displayMode, int qualityMode, MediaPlayer mediaPlayer,
                                             int destWidth, int destHeight, boolean startEncodingImmediately,
                                             boolean captureAudio, boolean isForScreenCapture) {

        this.outputFile = outputFile;
        this.displayMode = displayMode;
        this.qualityMode = qualityMode;
        this.mediaPlayer = mediaPlayer;
        this.destWidth = destWidth;
        this.destHeight = destHeight;

        Log.e(TAG,"VideoEncodeLoooper $ startEncoder");

        renderGLFence = new GLSyncFence("Renderer");
        encodeGLFence = new GLSyncFence("Encoder");

        this.captureAudio = captureAudio;
        this.isForScreenCapture = isForScreenCapture;

        running = true;
        new Thread(this).start();

        if(startEncodingImmediately)
            resumeEncoding();

        return true;
    }

    /**
     * Stops the loop first so the EGL surface and filter objects are released before the recording
     * is stopped; stopRecording runs only when the loop had built the encoder core.
     */
    public synchronized void stopEncoder(TextureMovieEncoder2.MovieEncoderCallBack callBack, boolean writeGyroData){

        Log.e(TAG,"#VideoCapture#M.V.E.T.R# VideoEncodeLooper $ stopEncoder : encoderCore=" + encoderCore + ", videoEncoder=" + videoEncoder);

        stopAndWaitForFinish();

        Log.e(TAG,"#VideoCapture#M.V.E.T.R# VideoEncodeLooper $ stopEncoder #1");

        if(encoderCore != null) {
            encoderCore = null;
            if(videoEncoder != null){
                videoEncoder.stopRecording(callBack, writeGyroData);
                Log.e(TAG,"#VideoCapture#M.V.E.T.R# VideoEncodeLooper $ stopEncoder #2");
                videoEncoder = null;
            }
        }

        Log.e(TAG,"#VideoCapture#M.V.E.T.R# VideoEncodeLooper $ stopEncoder #3");
    }

    public boolean isRunning(){
        return running;
    }

    /**
     * Example: the first resume moves the base from -1 to 0 and stamps the wall clock, so a frame
     * 40 ms later is timed at 40 ms. notify wakes the loop if it is waiting while paused.
     */
    public synchronized void resumeEncoding(){
        Log.e(TAG,"VideoEncodeLoooper $ resumeEncoding");
        encoding = true;
        resumeTimeMills = System.currentTimeMillis();
        if(0 > destFrameTimeMillsBase)
            destFrameTimeMillsBase = 0;

        if(encoderCore != null)
            encoderCore.ResumeEncoding();

        notify();
        Log.e(TAG,"VideoEncodeLoooper $ resumeEncoding finished");
    }

    public synchronized void pauseEncoding(){

        Log.e(TAG,"VideoEncodeLoooper $ pauseEncoding");
        encoding = false;

        // Folds the span since the last resume into the base. For example, resuming at T and
        // pausing at T+100 ms makes the base 100; a later resume at T+500 then times a frame at
        // T+520 as 120 ms, so paused time is skipped.
        if(0 <= resumeTimeMills && 0 <= destFrameTimeMillsBase) {
            destFrameTimeMillsBase += (System.currentTimeMillis() - resumeTimeMills);
            resumeTimeMills = -1;
        }

        if(encoderCore != null)
            encoderCore.PauseEncoding();

        // Wakes the loop so it rechecks the encoding flag and goes back to waiting.
        notify();
    }

    public boolean isEncoding(){
        return encoding;
    }

    /**
     * Destroys both fences and clears running under the monitor, then waits until run reports it
     * has finished. wait releases the monitor, which run needs in order to set finished. Does
     * nothing if the loop is not running.
     */
    public synchronized void stopAndWaitForFinish(){
        Log.e(TAG,"#VideoCapture#M.V.E.T.R# VideoEncodeLooper $ stopAndWaitForFinish #0");
        if(running){
            Log.e(TAG,"#VideoCapture#M.V.E.T.R# VideoEncodeLooper $ stopAndWaitForFinish #1");
            finished = false;
            renderGLFence.destroy();
            encodeGLFence.destroy();
            Log.e(TAG,"#VideoCapture#M.V.E.T.R# VideoEncodeLooper $ stopAndWaitForFinish #2");
            running = false;
            notifyAll();
            Log.v(TAG,"#GLSync# stopAndWaitForFinish");
            Log.e(TAG,"#VideoCapture#M.V.E.T.R# VideoEncodeLooper $ stopAndWaitForFinish #3A");
            while(!finished){
                try {
                    Log.e(TAG,"#VideoCapture#M.V.E.T.R# VideoEncodeLooper $ stopAndWaitForFinish #4A");
                    Log.v(TAG,"#GLSync# stopAndWaitForFinish wait");
                    wait();//Wait for GLES thread to be stopped.
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            Log.e(TAG,"#VideoCapture#M.V.E.T.R# VideoEncodeLooper $ stopAndWaitForFinish #5");
            Log.v(TAG,"#GLSync# stopAndWaitForFinish #1");
        }
    }

    /**
     * Called by the render thread before drawing a frame; it waits for the encode fence only once
     * the loop has inserted one, or when the caller is the first pusher.
     */
    public void beginEncodingFrame(boolean isFirstPusher){
        Log.v(TAG,"beginEncodingFrame");



        if(isFirstPusher || didSignalOneFrameEncoded)
        {
            waitEncodeGLSyncFence();
        }

        Log.v(TAG,"beginEncodingFrame#N");
    }

    /**
     * Called by the render thread after drawing; the values are stored before the fence is
     * inserted, so the loop reads them once its fence wait returns.
     */
    public void endEncodingFrame(int filterID, GLRenderTexture renderTexture, boolean flipY){
        currentFilterID = filterID;
        currentRenderTexture = renderTexture;
        currentFlipY = flipY;
        insertRenderGLSyncFence();
    }

    private void insertRenderGLSyncFence(){
        renderGLFence.insertFence();
    }

    private void waitEncodeGLSyncFence(){
        encodeGLFence.waitFence();
    }

    /**
     * Draws the current render texture onto the encoder surface and submits it with a presentation
     * time in nanoseconds. Any exception is logged and the frame is dropped, while the loop
     * carries on.
     */
    private void encodeOneFrame(Context context){
        long destFrameTimeNanos = -1;
        try {
            Log.v(TAG,"Before inputWindowSurface.makeCurrent();");
            inputWindowSurface.makeCurrent();

            // Created lazily here, after the encoder surface is current, so its GL objects belong
            // to the encoder context.
            if(null == filterCache)
                filterCache = new GLFilterCache(context);

            Log.v(TAG,"VideoExport :: Before Rendering to encoder;");
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            Log.v(TAG,"VideoExport :: Rendering to encoder #0;");
            GLES30.glClearDepthf(1.0f);
            GLES30.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);
            Log.v(TAG,"Rendering to encoder #1;");
            Log.v(TAG,"Rendering to encoder #2; inputWindowSurface.size={" + inputWindowSurface.getWidth()+","+inputWindowSurface.getHeight()+"}, " +
                    "sourceTexture.size={" + currentRenderTexture.getWidth() + "," + currentRenderTexture.getHeight() + "}");

            // Flip flags: 7 when flipping, 0 otherwise
            filterCache.render(currentFilterID, 0.0f, 0.0f, inputWindowSurface.getWidth(), inputWindowSurface.getHeight(),
                    currentRenderTexture.getTexture(), currentRenderTexture.getTextureTarget(),
                    (currentFlipY ? 7 : 0),
                    new Vec2f(0.0f, 0.0f), new Vec2f(1.0f, 1.0f));

            Log.v(TAG,"After Rendering to encoder;");

            // In export mode the timestamp comes from the player: this spins until a timestamp is
            // available or the loop is stopped. A stop returns without swapping, so no frame is
            // submitted.
            if (null != mediaPlayer && MediaPlayer.Mode.EXPORT == mediaPlayer.getEditMode()) {
                MediaPlayer.TimeStamp videoTimeStamp = null;
                do {
                    videoTimeStamp = mediaPlayer.popVideoOutputExportTimeStamp();
                } while (running && null != mediaPlayer && videoTimeStamp == null);
                if (!running) {
                    return;
                }

                // Milliseconds to nanoseconds, e.g. pts_ms 33 gives 33,000,000.
                destFrameTimeNanos = videoTimeStamp.pts_ms * 1000000L;
                mediaPlayer.setRenderedVideoTimeStamp(destFrameTimeNanos);

                Log.v(TAG, "After mediaPlayer.setRenderedVideoTimeStamp() " + destFrameTimeNanos);
            }

            // Outside export mode the time is the accumulated base plus the time since the last
            // resume, read under the monitor because pause and resume change both fields. For
            // example, a base of 100 and 20 ms since resume gives 120,000,000 ns.
            if(-1 == destFrameTimeNanos) {
                synchronized (this) {
                    destFrameTimeNanos = destFrameTimeMillsBase;
                    long nowTimeMills = System.currentTimeMillis();
                    if (0 < resumeTimeMills) {
                        destFrameTimeNanos += (nowTimeMills - resumeTimeMills);
                    }
                    destFrameTimeNanos *= 1000000;
                }
            }

            // The presentation time is set before swapBuffers, which submits the frame to the
            // encoder surface.
            inputWindowSurface.setPresentationTime(destFrameTimeNanos);
            inputWindowSurface.swapBuffers();

            Log.v(TAG,"After inputWindowSurface.setPresentationTime() " + destFrameTimeNanos);

        }catch (Exception ex){
            Log.v(TAG, "Exception : " + ex.getMessage());
        }
    }

    /**
     * Reports failure for an IOException from VideoEncoderCore and for a runtime exception from
     * the later steps.
     */
    private boolean init(boolean captureAudio){
        // Builds the encoder core first because its input surface is needed for the window
        // surface; false from either step sends run to its failure branch.
        try {

            encoderCore = new VideoEncoderCore(destWidth, destHeight, 0, outputFile, mediaPlayer,
                    (byte)displayMode,qualityMode, captureAudio, isForScreenCapture);
        } catch (IOException ioe) {
            return false;
        }
        try {
        // Shares the renderer's context so the render texture can be sampled on this thread.
        encoderEglCore = new EglCore(sharedEGLContext, 3);
        inputWindowSurface = new WindowSurface(encoderEglCore, encoderCore.getInputSurface(), true);

        videoEncoder = new TextureMovieEncoder2(encoderCore);
        // The muxer is started only after every EGL object has been built.
        encoderCore.MuxerStart();
        } catch (RuntimeException re) {
            return false;
        }

        return true;
    }

    /**
     * Makes the encoder surface current so the filter's GL objects are deleted in the context that
     * created them, then releases the surface before the EGL core that owns it.
     */
    private void release(){
        if(inputWindowSurface != null){
            inputWindowSurface.makeCurrent();
            if(null != filterCache){
                filterCache.releaseGLObjects();
                filterCache = null;
            }

            inputWindowSurface.release();
            inputWindowSurface = null;
        }
        if(encoderEglCore != null){
            encoderEglCore.release();
            encoderEglCore = null;
        }
    }

    @Override
    public void run(){
        // Reset on each run, so the render thread waits on the encode fence only after this run
        // has inserted one.
        didSignalOneFrameEncoded = false;
        if(init(captureAudio)) {
            inputWindowSurface.makeCurrent();

            while (running) {

                //Wait encoding signal when pause(pause/resume)
                synchronized (this) {
                    // Sleeps while paused; resumeEncoding, pauseEncoding and stopAndWaitForFinish
                    // all notify.
                    while (running && !encoding) {
                        try {
                            wait();
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }

                    if(!running)
                        break;
                }

                //Wait for Render Thread OpenGLES fence
                renderGLFence.waitFence();

                // A stop during the fence wait or the draw ends the loop without encoding or
                // signalling any further frames.
                if (!running) {
                    break;
                }

                encodeOneFrame(applicationContext);

                // Blocks until the frame's GL commands have completed, before the encode fence
                // signals the render thread.
                GLES30.glFinish();

                if(!running){
                    break;
                }

                encodeGLFence.insertFence();

                didSignalOneFrameEncoded = true;
            }

            release();

            // finished is set under the monitor so the waiting stopAndWaitForFinish wakes and sees
            // it.
            synchronized (this) {
                finished = true;
                notifyAll();
            }
        }else{
            //failed
            synchronized (this) {
                // On failure the loop never starts: running is cleared, any EGL objects already
                // built are released, and finished is set so a waiting stop returns.
                running = false;
                release();
                finished = true;
                notifyAll();
            }
        }
    }

    public int getDestWidth() {
        return destWidth;
    }

    public int getDestHeight() {
        return destHeight;
    }

    static int debug_bitmap_count = 0;
    /**
     * Writes the bitmap as a PNG named with a counter that grows on every call, replacing any file
     * of the same name; write errors are only printed.
     */
    public void saveBitmap(Bitmap bm)
    {
        String picName="render"+debug_bitmap_count+".png";

        //指定我们想要存储文件的地址
        Log.e(TAG, "保存图片");
        File f =new File("/sdcard/DCIM/",picName);
        if(f.exists())
        {
            f.delete();
        }

        try
                {
            FileOutputStream out =new FileOutputStream(f);

            bm.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();
            Log.i(TAG, "已经保存");
        } catch (FileNotFoundException e)
{
            e.printStackTrace();
        } catch (IOException e)
{
            e.printStackTrace();
        }

        debug_bitmap_count++;
    }



}
