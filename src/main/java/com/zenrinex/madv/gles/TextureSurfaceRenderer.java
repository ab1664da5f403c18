/*
 * Runs an OpenGL ES render loop on its own thread, drawing into a window surface built from a
 * SurfaceTexture or, when there is none, into an offscreen pbuffer. Other threads queue new sizes
 * or a new output texture in the next* fields and wake the loop with setNeedRedraw(). The loop
 * applies these between frames by rebuilding the EGL surface. State moves NotReady, Ready,
 * Running; Paused and Finishing are set from outside, Finished on exit; waiters are woken through
 * the object's monitor. A static lock lets only one instance's loop run at a time. Subclasses
 * supply initGLComponents, draw and deinitGLComponents, which run on the render thread with the
 * context current.
 */
package com.zenrinex.madv.gles;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLUtils;
import android.util.Log;

@SuppressWarnings("WeakerAccess")
public abstract class TextureSurfaceRenderer implements Runnable {

	/**
	 * Values held in rendererState. isReady() counts Ready, Running and Paused, while
	 * waitForReady() also returns on Finished, so a caller does not block forever if the renderer
	 * ends before becoming ready.
	 */
	public static final int RendererStateNotReady  = 0;
	public static final int RendererStateReady     = 1;
	public static final int RendererStateRunning   = 2;
	public static final int RendererStatePaused    = 3;
	public static final int RendererStateFinishing = 4;
	public static final int RendererStateFinished  = 5;

	public static final int VIDEO_WIDTH  = 2160;
	public static final int VIDEO_HEIGHT = 1080;

	protected static final String LOG_TAG  = "QD.GL";

	// Constants Used by EGL
	private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
	private static final int EGL_OPENGL_ES3_BIT = 0x0040;
	private static final int EGL_OPENGL_ES2_BIT = 0x0004;

	protected static final int EGL_RECORDABLE_ANDROID = 0x3142;  // Recordable

	public static final int MaxBufferBytes = 32*1024*1024;

	@SuppressWarnings("FieldCanBeLocal")
	private static Object lock = new Object();
	/**
	 * Shared by all instances and guarded by lock: the renderer whose loop owns the render slot,
	 * or null when none does.
	 */
	private static TextureSurfaceRenderer currentRunningRenderer = null;

	protected EGLContext eglContext;
	protected EGLDisplay eglDisplay;
	protected EGLSurface eglSurface = null;
	protected StateListener listener;

	protected int inputWidth  = VIDEO_WIDTH;
	protected int inputHeight = VIDEO_HEIGHT;
	protected int outputWidth;
	protected int outputHeight;
	/**
	 * Pending values, written without synchronization by setter threads. run() copies them into
	 * the current fields at start, and again at the top of any frame where one differs.
	 */
	protected int nextInputWidth  = inputWidth;
	protected int nextInputHeight = inputHeight;
	protected int nextOutputWidth ;
	protected int nextOutputHeight;

	protected SurfaceTexture outputTexture;
	private SurfaceTexture nextOutputTexture;

	/**
	 * Wakes a paused loop for one frame; run() clears it after leaving the wait, so requests made
	 * before the loop picks one up collapse into a single frame.
	 */
	private boolean needsRedraw = false;
	private int rendererState = RendererStateNotReady;
	private float targetFPS = 30.0f;

	public EGLContext getEGLContext() {
		return eglContext;
	}

	/**
	 * A non-positive rate falls back to 60, so the pacing division in run() never uses zero or a
	 * negative rate; setTargetFPS(0) gives 60.
	 */
	public void setTargetFPS(float fps) { targetFPS = (fps > 0) ? fps : 60.0f; }

	public void setNeedRedraw(){
		synchronized (this) {
			needsRedraw = true;
			// Wakes the render thread if it is waiting in its paused loop.
			notifyAll();
		}
	}

	public void setInputSize(int width, int height) {
		nextInputWidth  = width;
		nextInputHeight = height;
		setNeedRedraw();
	}

	public void setOutputSize(int width, int height) {
		nextOutputWidth  = width;
		nextOutputHeight = height;
		setNeedRedraw();
	}

	public void setOutputTexture(SurfaceTexture outTexture) {
		this.nextOutputTexture = outTexture;
		setNeedRedraw();
	}

	public void setStateListener(StateListener listener) {
		this.listener = listener;
	}

	public boolean isReady() {
		return (RendererStateReady == rendererState) ||
			   (RendererStateRunning == rendererState) ||
			   (RendererStatePaused == rendererState);
	}

	/**
	 * Interruptions are printed and the wait resumes rather than returning early.
	 */
	public void waitForReady() {
		synchronized (this) {
			while (  (RendererStateReady != rendererState) &&
					(RendererStateRunning != rendererState) &&
					(RendererStatePaused != rendererState) &&
					(RendererStateFinished != rendererState) ) {
				try {
					wait();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	public void waitForFinished() {
		synchronized (this) {
			while ( RendererStateFinished != rendererState )
			{
				try {
					wait();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	abstract protected void initGLComponents();
	abstract protected void deinitGLComponents();
	abstract public boolean draw();

	/**
	 * The render thread starts in start(), which a subclass calls once its constructor has set the
	 * fields that run() and initGLComponents() read.
	 */
	public TextureSurfaceRenderer(SurfaceTexture surface, int width, int height, StateListener listener) {
		// Current and next values start equal, so the first frame sees no pending change unless a
		// setter ran before then.
		outputTexture = surface;
		nextOutputTexture = surface;
		nextOutputWidth  = width;
		nextOutputHeight = height;
		outputWidth  = width;
		outputHeight = height;
		nextInputWidth  = inputWidth;
		nextInputHeight = inputHeight;
		this.listener = listener;
		rendererState = RendererStateNotReady;
	}

	protected void start() {
		new Thread(this).start();
	}

	public void run() {
		Log.e(LOG_TAG, "TextureSurfaceRenderer::run() : OpenGL init.");

		// Takes any values set between construction and thread start, so initGL() builds the
		// surface from the latest ones.
		inputWidth   = nextInputWidth;
		inputHeight  = nextInputHeight;
		outputWidth  = nextOutputWidth;
		outputHeight = nextOutputHeight;
		outputTexture = nextOutputTexture;

		// initGL() makes the context current on this thread, which initGLComponents() relies on.
		initGL();
		initGLComponents();

		Log.e(LOG_TAG, "TextureSurfaceRenderer::run() : OpenGL init OK.");

		synchronized (lock) {
			// GL setup above runs before this wait, so a new renderer's init can overlap the
			// previous one's teardown, but its loop cannot start until the previous one clears the
			// slot in its finally block and notifies lock.
			while (currentRunningRenderer != null && currentRunningRenderer != this) {
				try {
					Log.v(LOG_TAG, "TextureSurfaceRenderer(" + hashCode() + ") :: run() # wait for previous renderer");
					lock.wait();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			Log.v(LOG_TAG, "TextureSurfaceRenderer(" + hashCode() + ") :: run() # Wakeup from previous renderer");
			currentRunningRenderer = this;
			lock.notifyAll();
		}
		try {

		Log.v(LOG_TAG, "TextureSurfaceRenderer(" + hashCode() + ") :: run() Before synchronize#1, rendererState = " + rendererState);
		synchronized (this) {
			// stop() may already have set Finishing during init or the slot wait; the state is
			// then kept and the loop below is skipped, going straight to teardown.
			if  (RendererStateFinishing != rendererState) {
				rendererState = RendererStateReady;
				notifyAll();
			}
		}
		Log.v(LOG_TAG, "TextureSurfaceRenderer(" + hashCode() + ") :: run() After synchronize#1, rendererState = " + rendererState);

		// Called outside the monitor with the context current, so the listener may call pause() or
		// stop(); the Ready check below then leaves Paused or Finishing in place.
		if (listener != null)
			listener.onPrepared(this);

		Log.v(LOG_TAG, "TextureSurfaceRenderer(" + hashCode() + ") :: run() Before synchronize#2, rendererState = " + rendererState);
		synchronized (this) {
			if  (RendererStateReady == rendererState) {
				rendererState = RendererStateRunning;
				notifyAll();
			}
		}
		Log.v(LOG_TAG, "TextureSurfaceRenderer(" + hashCode() + ") :: run() After synchronize#2, rendererState = " + rendererState);

		// Pacing counts running time only: previousLoopRunsTotalTime sums closed running spans,
		// currentLoopRunStartTime marks the open span (-1 while paused), and totalFramesCount
		// counts frames across all spans.
		long previousLoopRunsTotalTime = 0;
		long currentLoopRunStartTime = -1;
		long totalFramesCount = 0;
		long prevTimeMills = -1;

		while ( RendererStateFinishing != rendererState ) {
			synchronized(this){
				while (RendererStatePaused == rendererState && !needsRedraw) {
					if (RendererStatePaused == rendererState) {
						// Closes the open span so paused time is not counted toward pacing.
						previousLoopRunsTotalTime += (currentLoopRunStartTime > 0) ? (System.currentTimeMillis() - currentLoopRunStartTime) : 0;
						currentLoopRunStartTime = -1;
					}
					try {
						Log.v(LOG_TAG, "TextureSurfaceRenderer(" + hashCode() + ") :: run() # wait : needRedraw = " + needsRedraw + ", renderState = " + rendererState);
						wait();
						Log.v(LOG_TAG, "TextureSurfaceRenderer(" + hashCode() + ") :: run() # After waiting");
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				// Rechecked inside the monitor because stop() may be what ended the paused wait.
				if (RendererStateFinishing == rendererState ||
					RendererStateFinished == rendererState ) {
					Log.v(LOG_TAG, "TextureSurfaceRenderer(" + hashCode() + ") :: run() # Finishing");
					break;
				}
				if (needsRedraw) {
					needsRedraw = false;
				}
			} /* endof "synchronized" */

			long nowTimeMills = System.currentTimeMillis();
			// On the first frame or after a pause, a new running span starts here.
			if (-1 == currentLoopRunStartTime) currentLoopRunStartTime = nowTimeMills;
			if (-1 == prevTimeMills) prevTimeMills = nowTimeMills;

			pingFps();

			// A pending change rebuilds only the EGL surface; the context and the subclass's GL
			// objects are kept.
			if ((nextInputWidth != inputWidth) ||
				(nextInputHeight != inputHeight) ||
				(nextOutputTexture != outputTexture) ||
				(nextOutputWidth != outputWidth) ||
				(nextOutputHeight != outputHeight)) {
				Log.v(LOG_TAG, "Begin reiniting GL");
				inputWidth = nextInputWidth;
				inputHeight = nextInputHeight;
				outputWidth   = nextOutputWidth;
				outputHeight  = nextOutputHeight;
				outputTexture = nextOutputTexture;
				recreateEGLSurface();
				Log.v(LOG_TAG, "End reiniting GL");
			}

			if (listener != null)
				listener.onFrameTimerTicked(this,(int)(nowTimeMills - prevTimeMills));
			prevTimeMills = nowTimeMills;

			draw();

			totalFramesCount++;

			// Frame N is due at N*1000/fps ms of running time. At 30 fps, after frame 3 the target
			// is 100 ms; if 70 ms have run, the thread sleeps 30 ms. A late schedule gives a
			// negative delta and no sleep, so frames run back-to-back until it catches up.
			float targetTimeMills = totalFramesCount * 1000.0f / targetFPS;
			long waitDelta = Math.round(targetTimeMills) - ((System.currentTimeMillis() - currentLoopRunStartTime) + previousLoopRunsTotalTime);
			if (waitDelta > 0) {
				try {
					Thread.sleep(waitDelta);
				} catch (InterruptedException ignored) {
				}
			}

		}

		Log.e(LOG_TAG, "TextureSurfaceRenderer::run() : OpenGL deinit.");

		deinitGLComponents();
		deinitGL();

		Log.e(LOG_TAG, "TextureSurfaceRenderer::run() : OpenGL deinit OK.");
		} finally {

		// On a normal exit Finished is set only after GL teardown, so waitForFinished() returns once
		// EGL resources are released.
		synchronized (this) {
			// Exceptions thrown after the slot is taken still reach here, releasing
			// waitForFinished() callers.
			rendererState = RendererStateFinished;
			notifyAll();
			Log.v(LOG_TAG, "TextureSurfaceRenderer(" + hashCode() + ") :: run() # rendererState = RendererStateFinished;");
		}

		synchronized (lock) {
			// Frees the slot only after this renderer's teardown, waking any renderer blocked in
			// run() waiting for it.
			currentRunningRenderer = null;
			lock.notifyAll();
			Log.v(LOG_TAG, "TextureSurfaceRenderer(" + hashCode() + ") :: run() # Wakeup by setting currentRunningRenderer = null;");
		}
		}
	}

	private int frames;
	private long lastFpsOutput = 0;
	/**
	 * Counts frames in one-second windows, resetting the counter once more than 1000 ms have
	 * passed since the window began.
	 */
	private void pingFps() {
		if (0 == lastFpsOutput) lastFpsOutput = System.currentTimeMillis();
		frames++;
		if (System.currentTimeMillis() - lastFpsOutput > 1000) {
			lastFpsOutput = System.currentTimeMillis();
			frames = 0;
		}
	}

	/**
	 * Only Ready or Running become Paused; the loop sees this at its next top-of-frame check, so a
	 * frame in progress finishes first.
	 */
	public synchronized void pause(){
		if  (RendererStateRunning == rendererState ||
			 RendererStateReady == rendererState) {
			rendererState = RendererStatePaused;
		}
	}

	/**
	 * From Paused the loop resumes and opens a new running span; from any other state the state is
	 * unchanged but waiters are still woken.
	 */
	public synchronized void resume(){
		if  (RendererStatePaused == rendererState) {
			rendererState = RendererStateRunning;
		}
		notifyAll();
	}

	public synchronized void stop(){
		Log.v(LOG_TAG, "TextureSurfaceRenderer(" + hashCode() + ") :: stop()");
		// Finished is never overwritten, so stop() after exit leaves the state as is; otherwise
		// the loop exits at its next check, after any draw() and pacing sleep in progress.
		if  ( RendererStateFinished != rendererState) {
			rendererState = RendererStateFinishing;
		}
		notifyAll();
	}

    /**
     * Both paths create a context with client version 3. A missing surface or a failed
     * make-current throws a RuntimeException carrying the EGL error.
     */
    private void initGL() {
		Log.d(LOG_TAG, "TextrueSurfaceRenderer::initGL()");

		eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);

		if (outputTexture != null) {
			int[] version = new int[2];
			EGL14.eglInitialize(eglDisplay, version, 0, version, 1);
			EGLConfig eglConfig = chooseEglConfig(eglDisplay, true);
			eglContext = createContext(eglDisplay, eglConfig);

			int[] surfaceAttribs = {EGL14.EGL_NONE};
			eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, outputTexture, surfaceAttribs, 0);
			Log.e("QD:GL", "TextureSurfaceRenderer : initGL with SurfaceTexture");
		} else {
			int[] version = new int[2];
			EGL14.eglInitialize(eglDisplay, version, 0, version, 1);
			EGLConfig eglConfig = chooseEglConfig(eglDisplay, false);
			eglContext = createContext(eglDisplay, eglConfig);

			// Without an output texture the pbuffer is sized from the input dimensions.
			setupPixelBufferEGLSurface(inputWidth, inputHeight);
		}

		if  (eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE ) {
			throw new RuntimeException("GL Error: " + GLUtils.getEGLErrorString(EGL14.eglGetError()));
		}

		if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
			throw new RuntimeException("GL Make current error: " + GLUtils.getEGLErrorString(EGL14.eglGetError()));
		}
	}

    private void deinitGL(){
		Log.d(LOG_TAG, "TextrueSurfaceRenderer::deinitGL()");

		// Unbinds before destroying the surface and context, then terminates the display; it runs
		// on the render thread that made them current.
		EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
		EGL14.eglDestroySurface(eglDisplay, eglSurface);
		EGL14.eglDestroyContext(eglDisplay, eglContext);
		EGL14.eglTerminate(eglDisplay);

		Log.d(LOG_TAG, "OpenGL deinit OK.");
	}

	/**
	 * Unbinds and destroys the old surface, then binds a new one to the existing context; a
	 * pbuffer again uses the input size.
	 */
	private void recreateEGLSurface() {
		if (eglSurface != null)
			EGL14.eglDestroySurface(eglDisplay, eglSurface);
		EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
		if (outputTexture != null) {
			EGLConfig eglConfig = chooseEglConfig(eglDisplay, true);
			int[] surfaceAttribs = {EGL14.EGL_NONE};
			eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, outputTexture, surfaceAttribs, 0);
			Log.e("QD:GL", "TextureSurfaceRenderer : initGL with SurfaceTexture");
		} else {
			setupPixelBufferEGLSurface(inputWidth,inputHeight);
		}
		if  (eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE ) {
			throw new RuntimeException("GL Error: " + GLUtils.getEGLErrorString(EGL14.eglGetError()));
		}

		if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
			throw new RuntimeException("GL Make current error: " + GLUtils.getEGLErrorString(EGL14.eglGetError()));
		}
	}

	protected EGLContext createContext(EGLDisplay eglDisplay, EGLConfig eglConfig) {
		Log.d(LOG_TAG, "TextrueSurfaceRenderer::createContext(EGL10 egl, EGLDisplay eglDisplay, EGLConfig eglConfig)");

		int[] attribList = {
				EGL_CONTEXT_CLIENT_VERSION, 3,
				EGL14.EGL_NONE
		};

		return EGL14.eglCreateContext(eglDisplay, eglConfig, EGL14.EGL_NO_CONTEXT, attribList, 0);
	}

	/**
	 * Callers in this class pass inputWidth and inputHeight. Any existing surface is destroyed
	 * before the new pbuffer is created.
	 */
	public void setupPixelBufferEGLSurface(int outputWidth, int outputHeight) {

		Log.e("QD:GL", "setupPixelBufferEGLSurface : outputWidth = " + outputWidth + ", outputHeight = " + outputHeight);

		if( eglSurface != null ) {
			Log.e("QD:GL", "setupPixelBufferEGLSurface : Destroy");
			EGL14.eglDestroySurface(eglDisplay, eglSurface);
		}

		EGLConfig eglConfig = chooseEglConfig(eglDisplay, false);

		int[] attribListPbuffer = {
				EGL14.EGL_WIDTH,     outputWidth,
				EGL14.EGL_HEIGHT,    outputHeight,
				EGL14.EGL_NONE,
		};

		eglSurface = EGL14.eglCreatePbufferSurface(eglDisplay, eglConfig, attribListPbuffer, 0);
	}

	protected EGLConfig chooseEglConfig(EGLDisplay eglDisplay, boolean displayable) {
		Log.d(LOG_TAG, "TextrueSurfaceRenderer::chooseEglConfig()");

		EGLConfig eglConfig;

		int[] configSpec = getConfigSpec(displayable);
		MyEGLConfigChooser configChooser = new MyEGLConfigChooser(5, 5, 5, 0, 0, 0, configSpec);
		eglConfig = configChooser.chooseConfig(eglDisplay);

		return eglConfig;
	}

	protected int[] getConfigSpec(boolean displayable) {
		Log.d(LOG_TAG, "TextrueSurfaceRenderer::getConfig()");
		int[] configSpec;

		// Both lists ask for the same renderable type and the recordable flag. They differ in
		// surface type, which matches eglCreateWindowSurface or eglCreatePbufferSurface; the
		// window list also adds the transparency attribute.
		if (displayable) {
			Log.e("#EGLConfig#", "displayable=1");
			configSpec = new int[]{
					EGL14.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
					EGL14.EGL_SURFACE_TYPE,    EGL14.EGL_WINDOW_BIT,
					EGL_RECORDABLE_ANDROID,    1,
					EGL14.EGL_TRANSPARENT_TYPE, EGL14.EGL_NONE,
					EGL14.EGL_NONE
			};
		} else {
			Log.e("#EGLConfig#", "displayable=0");
			configSpec = new int[]{
					EGL14.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
					EGL14.EGL_SURFACE_TYPE,    EGL14.EGL_PBUFFER_BIT,
					EGL_RECORDABLE_ANDROID,    1,
					EGL14.EGL_NONE
			};
		}

		return configSpec;
	}

	protected void finalize() throws Throwable {
		Log.d(LOG_TAG, "TextureSurfaceRenderer::finalize()");
		super.finalize();
		// If collected before finishing, moves the state to Finishing.
		stop();
	}

	/**
	 * Both callbacks run on the render thread: onPrepared once before the loop starts, and
	 * onFrameTimerTicked before each draw() with the milliseconds since the previous tick.
	 */
	public interface StateListener {
		void onPrepared(TextureSurfaceRenderer renderer);
		void onFrameTimerTicked(TextureSurfaceRenderer renderer, int deltaTimeMillis);
	}

}
