// Stand-in for the 2D vector of the native panorama renderer library (not available here).
package com.zenrinex.glrenderer;

public class Vec2f {

    public float x;
    public float y;

    public Vec2f(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
