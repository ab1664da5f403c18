/*
 * Holds a GL primitive type, defaulting to triangle strips, with a zero-filled short index array
 * sized to indexCount.
 */
package com.zenrinex.madv.gles;

import android.opengl.GLES20;

public class DrawablePrimitive {

    int type  = GLES20.GL_TRIANGLE_STRIP;
    short[] indices;
    int indexCount;

    public DrawablePrimitive(int type, int indexCount) {
        this.type = type;
        this.indexCount = indexCount;
        indices = new short[indexCount];
    }

}
