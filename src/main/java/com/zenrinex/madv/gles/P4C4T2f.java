package com.zenrinex.madv.gles;

/**
 * One vertex as Mesh3D lays it out: position (x, y, z, w), colour (r, g, b, a), texture coordinate
 * (s, t).
 */
public class P4C4T2f {

    public float x, y, z, w;
    public float r, g, b, a;
    public float s, t;
}
