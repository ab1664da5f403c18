/*
 * Holds an EGL display and one context, optionally sharing objects with another context, and makes
 * window or pbuffer surfaces with the same config. The constructor initializes the default display
 * and tries GLES client versions in order, keeping the first config and context that succeed.
 * Surfaces are then created, made current, swapped and destroyed through this object, and
 * release() destroys the context. getGLInfo builds a throwaway instance on the calling thread to
 * read the GL strings, then restores whatever context that thread had bound before.
 */
package com.zenrinex.madv.gles;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Build;
import android.util.Log;

import java.util.HashMap;

/**
 * An EGL display and context, optionally sharing objects with another context, for surfaces that
 * encoder threads draw into.
 */
public class EglCore {

    private static final String TAG = "EglCore";

    /** The surfaces feed a video encoder. */
    public static final int FLAG_RECORDABLE = 0x01;
    /** Ask for GLES 3 first, falling back to GLES 2. */
    public static final int FLAG_TRY_GLES3 = 0x02;

    /**
     * Android extension attribute marking configs whose surfaces can feed a video encoder.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;
    /**
     * Renderable-type bit for GLES 3 configs, which EGL14 does not define.
     */
    private static final int EGL_OPENGL_ES3_BIT = 0x0040;

    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLConfig eglConfig = null;

    public EglCore(EGLContext sharedContext, int flags) {
        // Null means the new context shares with no other context.
        if (sharedContext == null)
            sharedContext = EGL14.EGL_NO_CONTEXT;
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        if (eglDisplay == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(eglDisplay, version, 0, version, 1))
            throw new RuntimeException("unable to initialize EGL14");

        // With FLAG_TRY_GLES3 it tries GLES 3 and then 2; without it, only GLES 2.
        int[] clientVersions = (flags & FLAG_TRY_GLES3) != 0 ? new int[]{3, 2} : new int[]{2};
        for (int clientVersion : clientVersions) {
            EGLConfig config = chooseConfig(clientVersion, (flags & FLAG_RECORDABLE) != 0);
            // A null config skips this version, so the loop tries the next one.
            if (config == null)
                continue;
            int[] attributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, clientVersion, EGL14.EGL_NONE};
            EGLContext context = EGL14.eglCreateContext(eglDisplay, config, sharedContext, attributes, 0);
            // The context is kept only if EGL also reports no error; otherwise the loop goes on to
            // the next version.
            if (context != null && context != EGL14.EGL_NO_CONTEXT && EGL14.eglGetError() == EGL14.EGL_SUCCESS) {
                eglConfig = config;
                eglContext = context;
                Log.d(TAG, "EGL context with GLES " + clientVersion);
                break;
            }
        }
        // Neither version gave a context; the display stays initialized.
        if (eglContext == EGL14.EGL_NO_CONTEXT)
            throw new RuntimeException("unable to create an EGL context");
    }

    private EGLConfig chooseConfig(int clientVersion, boolean recordable) {
        int[] spec = {
                EGL14.EGL_RENDERABLE_TYPE, clientVersion >= 3 ? EGL_OPENGL_ES3_BIT : EGL14.EGL_OPENGL_ES2_BIT,
                EGL_RECORDABLE_ANDROID, recordable ? 1 : 0,
                EGL14.EGL_NONE};
        // The constructor treats a null result as no config for this client version.
        return new MyEGLConfigChooser(8, 8, 8, 8, 0, 0, spec).chooseConfig(eglDisplay);
    }

    public EGLSurface createWindowSurface(Object surface) {
        int[] attributes = {EGL14.EGL_NONE};
        EGLSurface eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, surface, attributes, 0);
        // Fails loudly with the EGL error code rather than returning EGL_NO_SURFACE.
        if (eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE)
            throw new RuntimeException("unable to create a window surface, EGL error 0x" + Integer.toHexString(EGL14.eglGetError()));
        return eglSurface;
    }

    public EGLSurface createOffscreenSurface(int width, int height) {
        // The pbuffer is width by height pixels; getGLInfo asks for 1 by 1.
        int[] attributes = {EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE};
        EGLSurface eglSurface = EGL14.eglCreatePbufferSurface(eglDisplay, eglConfig, attributes, 0);
        if (eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE)
            throw new RuntimeException("unable to create a pbuffer surface, EGL error 0x" + Integer.toHexString(EGL14.eglGetError()));
        return eglSurface;
    }

    public void makeCurrent(EGLSurface eglSurface) {
        // The same surface is used for both drawing and reading.
        if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext))
            throw new RuntimeException("eglMakeCurrent failed, EGL error 0x" + Integer.toHexString(EGL14.eglGetError()));
    }

    public boolean swapBuffers(EGLSurface eglSurface) {
        // Returns false on failure instead of throwing, unlike makeCurrent.
        return EGL14.eglSwapBuffers(eglDisplay, eglSurface);
    }

    public void setPresentationTime(EGLSurface eglSurface, long nsecs) {
        // The time, in nanoseconds, is attached to the frame sent by the next swap on this
        // surface.
        EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, nsecs);
    }

    public int querySurface(EGLSurface eglSurface, int what) {
        int[] value = new int[1];
        EGL14.eglQuerySurface(eglDisplay, eglSurface, what, value, 0);
        // If the query fails, value[0] stays 0.
        return value[0];
    }

    public void releaseSurface(EGLSurface eglSurface) {
        EGL14.eglDestroySurface(eglDisplay, eglSurface);
    }

    /**
     * Unbinds and destroys the context; the display stays initialized for other users.
     */
    public void release() {
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            // The context is unbound from this thread before it is destroyed; a second release()
            // skips this block because the display was reset.
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroyContext(eglDisplay, eglContext);
        }
        eglDisplay = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglConfig = null;
    }

    /**
     * GPU and system facts for the GPU report: GLVer, GPUModel, GPUVendor, PhoneModel, SysVer,
     * SDKVer. The GL strings come from a short-lived context made on the calling thread; they are
     * empty when none can be made.
     */
    public static HashMap<String, String> getGLInfo() {
        HashMap<String, String> info = new HashMap<>();
        String glVersion = null, renderer = null, vendor = null;
        EglCore core = null;
        EGLSurface surface = null;
        // The thread's current binding is saved because makeCurrent below replaces it; the finally
        // block puts it back.
        EGLContext previousContext = EGL14.eglGetCurrentContext();
        EGLDisplay previousDisplay = EGL14.eglGetCurrentDisplay();
        EGLSurface previousDraw = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        EGLSurface previousRead = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
        try {
            // No shared context and no recordable flag: the context only has to exist long enough
            // to read the strings.
            core = new EglCore(null, FLAG_TRY_GLES3);
            surface = core.createOffscreenSurface(1, 1);
            core.makeCurrent(surface);
            glVersion = GLES20.glGetString(GLES20.GL_VERSION);
            renderer = GLES20.glGetString(GLES20.GL_RENDERER);
            vendor = GLES20.glGetString(GLES20.GL_VENDOR);
        } catch (RuntimeException ex) {
            // A failure in the constructor, surface creation or makeCurrent leaves the strings
            // null, and they are stored as "".
            Log.e(TAG, "getGLInfo : no GL context", ex);
        } finally {
            if (core != null) {
                if (surface != null)
                    core.releaseSurface(surface);
                // release unbinds the context, leaving the thread with none until the step below
                // rebinds the saved one.
                core.release();
            }
            // Rebinds only if the thread had a context before; otherwise it stays with none.
            if (previousContext != null && previousContext != EGL14.EGL_NO_CONTEXT)
                EGL14.eglMakeCurrent(previousDisplay, previousDraw, previousRead, previousContext);
        }
        info.put("GLVer", glVersion != null ? glVersion : "");
        info.put("GPUModel", renderer != null ? renderer : "");
        info.put("GPUVendor", vendor != null ? vendor : "");
        info.put("PhoneModel", Build.MODEL);
        info.put("SysVer", Build.VERSION.RELEASE);
        info.put("SDKVer", String.valueOf(Build.VERSION.SDK_INT));
        return info;
    }
}
