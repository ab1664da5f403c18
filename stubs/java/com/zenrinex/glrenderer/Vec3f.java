// Stand-in for the 3D vector of the native panorama renderer library (not available here).
package com.zenrinex.glrenderer;

public class Vec3f {

    public float x;
    public float y;
    public float z;

    public Vec3f(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
