/*
 * Builds an eglChooseConfig attribute list from a caller's spec with six minimum sizes appended.
 * It then asks EGL for every matching config and returns the first whose reported red, green,
 * blue, alpha, depth and stencil sizes all meet those minimums. The constructor merges the list
 * once, and chooseConfig can then be called for any display.
 */
package com.zenrinex.madv.gles;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.util.Log;

/**
 * Picks an EGL14 config matching a spec plus minimum channel, depth and stencil sizes.
 */
public class MyEGLConfigChooser {

    private static final String TAG = "MyEGLConfigChooser";

    /**
     * Minimum sizes, in the same order as the attribute tables in withSizes and chooseConfig, so
     * index i of each names the same attribute.
     */
    private final int[] sizes;
    private final int[] configSpec;

    public MyEGLConfigChooser(int redSize, int greenSize, int blueSize, int alphaSize, int depthSize, int stencilSize, int[] configSpec) {
        this.sizes = new int[]{redSize, greenSize, blueSize, alphaSize, depthSize, stencilSize};
        this.configSpec = withSizes(configSpec, sizes);
    }

    /**
     * The spec's attribute pairs up to its EGL_NONE, then the minimum sizes, then EGL_NONE.
     */
    private static int[] withSizes(int[] spec, int[] sizes) {
        int length = 0;
        // Walks attribute/value pairs two ints at a time, so an EGL_NONE sitting in a value slot
        // is not taken as the end; e.g. {EGL_RENDERABLE_TYPE, v, EGL_NONE} stops at length 2.
        while (length < spec.length && spec[length] != EGL14.EGL_NONE)
            length += 2;
        // Six attribute/value pairs (12 ints) plus the closing EGL_NONE; the example above gives a
        // 15-int array.
        int[] full = new int[length + 13];
        System.arraycopy(spec, 0, full, 0, length);
        int[] attributes = {EGL14.EGL_RED_SIZE, EGL14.EGL_GREEN_SIZE, EGL14.EGL_BLUE_SIZE,
                EGL14.EGL_ALPHA_SIZE, EGL14.EGL_DEPTH_SIZE, EGL14.EGL_STENCIL_SIZE};
        for (int i = 0; i < 6; i++) {
            full[length + 2 * i] = attributes[i];
            full[length + 2 * i + 1] = sizes[i];
        }
        full[length + 12] = EGL14.EGL_NONE;
        return full;
    }

    /**
     * The first config that has at least the asked sizes; EGL's first match if none reports them;
     * null if EGL offers none.
     */
    public EGLConfig chooseConfig(EGLDisplay display) {
        int[] count = new int[1];
        EGLConfig[] probe = new EGLConfig[1];
        boolean found;
        // Doubles the buffer while EGL fills it completely, since a full buffer may hide more
        // matches: with 5 matches the sizes go 1, 2, 4, 8 and the loop stops at 8 with count 5.
        while ((found = EGL14.eglChooseConfig(display, configSpec, 0, probe, 0, probe.length, count, 0))
                && count[0] == probe.length)
            probe = new EGLConfig[probe.length * 2];
        if (!found || count[0] <= 0) {
            Log.e(TAG, "no EGL config matches");
            return null;
        }
        EGLConfig[] configs = new EGLConfig[count[0]];
        // A second query into an array sized to the count found, so it receives every match.
        EGL14.eglChooseConfig(display, configSpec, 0, configs, 0, configs.length, count, 0);
        int[] attributes = {EGL14.EGL_RED_SIZE, EGL14.EGL_GREEN_SIZE, EGL14.EGL_BLUE_SIZE,
                EGL14.EGL_ALPHA_SIZE, EGL14.EGL_DEPTH_SIZE, EGL14.EGL_STENCIL_SIZE};
        int[] value = new int[1];
        for (EGLConfig config : configs) {
            if (config == null)
                continue;
            boolean fits = true;
            for (int i = 0; i < attributes.length && fits; i++) {
                fits = EGL14.eglGetConfigAttrib(display, config, attributes[i], value, 0) && value[0] >= sizes[i];
            }
            if (fits)
                return config;
        }
        // No config reported all the minimums, or every attribute query failed, so EGL's first
        // match is returned.
        return configs[0];
    }
}
