// Stand-in for the render target of the native panorama renderer library (not available here): an
// RGBA texture behind a framebuffer, made with plain GLES 2 calls on the thread that owns the context.
package com.zenrinex.glrenderer;

import android.opengl.GLES20;

public class GLRenderTexture {

    private final boolean withDepth;
    private int width;
    private int height;
    private final int[] texture = new int[1];
    private final int[] framebuffer = new int[1];
    private final int[] depthBuffer = new int[1];
    private final int[] savedFramebuffer = new int[1];
    private final int[] savedViewport = new int[4];

    public GLRenderTexture(int width, int height) {
        this(width, height, false);
    }

    /**
     * withDepth adds a depth buffer, for targets that 3D geometry is drawn into.
     */
    public GLRenderTexture(int width, int height, boolean withDepth) {
        this.withDepth = withDepth;
        createGLObjects(width, height);
    }

    private void createGLObjects(int width, int height) {
        this.width = width;
        this.height = height;

        GLES20.glGenTextures(1, texture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, savedFramebuffer, 0);
        GLES20.glGenFramebuffers(1, framebuffer, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture[0], 0);
        if (withDepth) {
            GLES20.glGenRenderbuffers(1, depthBuffer, 0);
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, depthBuffer[0]);
            GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, width, height);
            GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, depthBuffer[0]);
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0);
        }
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, savedFramebuffer[0]);
        // An incomplete target (too large, out of memory) reports framebuffer 0 so that the caller
        // can retry smaller.
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE)
            releaseGLObjects();
    }

    public void resizeIfNecessary(int width, int height) {
        if (width == this.width && height == this.height && framebuffer[0] != 0)
            return;
        releaseGLObjects();
        createGLObjects(width, height);
    }

    /**
     * Directs drawing into this texture until unblit().
     */
    public void blit() {
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, savedFramebuffer, 0);
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, savedViewport, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer[0]);
        GLES20.glViewport(0, 0, width, height);
    }

    public void unblit() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, savedFramebuffer[0]);
        GLES20.glViewport(savedViewport[0], savedViewport[1], savedViewport[2], savedViewport[3]);
    }

    public int getFramebuffer() {
        return framebuffer[0];
    }

    public int getTexture() {
        return texture[0];
    }

    public int getTextureTarget() {
        return GLES20.GL_TEXTURE_2D;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void releaseGLObjects() {
        if (framebuffer[0] != 0)
            GLES20.glDeleteFramebuffers(1, framebuffer, 0);
        if (depthBuffer[0] != 0)
            GLES20.glDeleteRenderbuffers(1, depthBuffer, 0);
        if (texture[0] != 0)
            GLES20.glDeleteTextures(1, texture, 0);
        framebuffer[0] = 0;
        depthBuffer[0] = 0;
        texture[0] = 0;
    }
}
