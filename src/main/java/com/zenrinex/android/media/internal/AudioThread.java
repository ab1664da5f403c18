package com.zenrinex.android.media.internal;

/**
 * Audio side of the player. The renderer hands it the current view angles every frame so that a
 * panoramic (four-channel) sound field can be turned with the picture when it is mixed down.
 */
public class AudioThread {
    private static final float[] sEulerAngles = new float[3];

    public static void setGlobalEulerAngles(float x, float y, float z) {
        synchronized (sEulerAngles) {
            sEulerAngles[0] = x;
            sEulerAngles[1] = y;
            sEulerAngles[2] = z;
        }
    }

}
