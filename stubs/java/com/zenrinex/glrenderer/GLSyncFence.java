// Stand-in for the GL fence of the native panorama renderer library (not available here): one thread
// inserts, another waits; a GLES 3 sync object orders the GPU work and a Java monitor the threads.
package com.zenrinex.glrenderer;

import android.opengl.GLES20;
import android.opengl.GLES30;
import android.util.Log;

public class GLSyncFence {

    private static final String TAG = "GLSyncFence";
    /** Longest GPU wait for one fence, in nanoseconds. */
    private static final long GPU_WAIT_NS = 1000000000L;

    private final String name;
    private long sync = 0;
    private boolean inserted = false;
    private boolean destroyed = false;

    public GLSyncFence(String name) {
        this.name = name;
    }

    /**
     * Marks the GL commands issued so far on the calling thread. A fence not yet waited for is
     * replaced, so two inserts before one wait release one wait.
     */
    public synchronized void insertFence() {
        if (destroyed)
            return;
        if (sync != 0)
            GLES30.glDeleteSync(sync);
        sync = GLES30.glFenceSync(GLES30.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
        GLES20.glFlush();
        inserted = true;
        notifyAll();
    }

    /**
     * Blocks until the other thread has inserted the fence, then until the GPU has passed it. Returns
     * at once after destroy().
     */
    public void waitFence() {
        long waitSync;
        synchronized (this) {
            while (!inserted && !destroyed) {
                try {
                    wait();
                } catch (InterruptedException ex) {
                    Log.w(TAG, name + " : interrupted");
                    return;
                }
            }
            if (destroyed)
                return;
            inserted = false;
            waitSync = sync;
            sync = 0;
        }
        if (waitSync != 0) {
            GLES30.glClientWaitSync(waitSync, GLES30.GL_SYNC_FLUSH_COMMANDS_BIT, GPU_WAIT_NS);
            GLES30.glDeleteSync(waitSync);
        }
    }

    /**
     * Releases every waiter now and later; inserts after this do nothing.
     */
    public synchronized void destroy() {
        destroyed = true;
        inserted = false;
        notifyAll();
    }
}
