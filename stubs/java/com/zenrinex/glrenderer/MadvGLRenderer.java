// Stand-in for the native panorama renderer (not available here). It stitches nothing: the source is
// taken as one equirectangular texture (the LUT directory is ignored) and drawn with plain GLES 2
// calls, flat for modes 0 and 4 (turned by the media's gyro and the drag's yaw), as a "little planet"
// (stereographic) for mode 2 and as the view from inside the sphere for the other modes, looking where
// its PanoCameraController points.
package com.zenrinex.glrenderer;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Set;

public class MadvGLRenderer {

    private static final String TAG = "MadvGLRenderer";

    /**
     * Shader variants tried in turn by the GL auto-fix dialog. Bit 1 asks for highp floats in the
     * fragment shader, bit 2 wraps the longitude in the shader instead of relying on GL_REPEAT
     * (which external textures lack).
     */
    public static final int[] NextGLShaderFlagToTest = {0, 1, 2, 3};
    private static final int FLAG_HIGHP = 1;
    private static final int FLAG_WRAP_IN_SHADER = 2;

    private static volatile int glShaderFlags = 0;

    private static final String FRAGMENT_SHADER_BODY =
            "uniform mat3 uRotation;\n" +
            "uniform mat4 uTexMatrix;\n" +
            "uniform vec2 uTanHalfFov;\n" +
            "uniform int uProjection;\n" +
            "uniform float uFlipY;\n" +
            "varying vec2 vPosition;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    vec3 ray;\n" +
            "    if (uProjection == 0) {\n" +
            "        float longitude = (vTexCoord.x - 0.5) * 6.2831853;\n" +
            "        float latitude = (vTexCoord.y - 0.5) * uFlipY * 3.1415927;\n" +
            "        ray = vec3(sin(longitude) * cos(latitude), sin(latitude), -cos(longitude) * cos(latitude));\n" +
            "    } else {\n" +
            "        vec2 p = vec2(vPosition.x, vPosition.y * uFlipY) * uTanHalfFov;\n" +
            "        if (uProjection == 2) {\n" +
            "            float r2 = dot(p, p);\n" +
            "            ray = vec3(2.0 * p, r2 - 1.0) / (r2 + 1.0);\n" +
            "        } else {\n" +
            "            ray = normalize(vec3(p, -1.0));\n" +
            "        }\n" +
            "    }\n" +
            "    vec3 d = uRotation * ray;\n" +
            "    vec2 uv = vec2(0.5 + atan(d.x, -d.z) / 6.2831853, 0.5 + asin(clamp(d.y, -1.0, 1.0)) / 3.1415927);\n" +
            "#ifdef WRAP_IN_SHADER\n" +
            "    uv.x = fract(uv.x);\n" +
            "#endif\n" +
            "    gl_FragColor = texture2D(uTexture, (uTexMatrix * vec4(uv, 0.0, 1.0)).xy);\n" +
            "}\n";

    private final int[] programs = new int[2];
    private int programFlags = -1;
    private final FloatBuffer vertices = ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

    private final float[] textureMatrix = new float[16];
    private boolean enableDebug = false;
    private boolean flipY = false;

    /** Set by the controller that steers this renderer. */
    PanoCameraController cameraController;
    /** Height / width of the last panorama drawn, for the controller's vertical FOV. */
    volatile float lastViewportAspect = 0;

    /**
     * The first valid flag in the set (numbers as strings) becomes the shader flags; an empty set
     * keeps the current ones.
     */
    public MadvGLRenderer(String lutPath, Vec2f leftSrcSize, Vec2f rightSrcSize, Set<String> validGLShaderFlags) {
        android.opengl.Matrix.setIdentityM(textureMatrix, 0);
        if (validGLShaderFlags != null) {
            for (String flag : validGLShaderFlags) {
                try {
                    glShaderFlags = Integer.parseInt(flag.trim());
                    break;
                } catch (NumberFormatException ex) {
                    Log.w(TAG, "ignored shader flag '" + flag + "'");
                }
            }
        }
        Log.d(TAG, "MadvGLRenderer : lutPath = " + lutPath + ", shader flags = " + glShaderFlags);
    }

    public static int getGLShaderFlags() {
        return glShaderFlags;
    }

    /**
     * Moves on to the next entry of NextGLShaderFlagToTest; the shaders are rebuilt at the next draw.
     */
    public void testNextGLShaderFlag() {
        int next = 0;
        for (int i = 0; i < NextGLShaderFlagToTest.length; i++) {
            if (NextGLShaderFlagToTest[i] == glShaderFlags) {
                next = (i + 1) % NextGLShaderFlagToTest.length;
                break;
            }
        }
        glShaderFlags = NextGLShaderFlagToTest[next];
    }

    /**
     * The stand-in keeps no LUT, so there is nothing to drop.
     */
    public static void clearCachedLUT(String lutPath) {
    }

    public synchronized void setTextureMatrix(float[] matrix) {
        System.arraycopy(matrix, 0, textureMatrix, 0, 16);
    }

    /**
     * The capture resolution picks a lens layout for stitching, which the stand-in doesn't do.
     */
    public void setTextureMatrix(float[] matrix, int videoCaptureResolution) {
        setTextureMatrix(matrix);
    }

    /**
     * For the camera's live-preview layout, which the stand-in doesn't remap.
     */
    public void setIllusionTextureMatrix(float[] matrix, int videoCaptureResolution) {
    }

    public void setEnableDebug(boolean enableDebug) {
        this.enableDebug = enableDebug;
    }

    /**
     * The caps (a logo over the poles) are not drawn by the stand-in.
     */
    public void setNeedDrawCaps(boolean needDrawCaps) {
    }

    public void setCapsTexture(int texture, int textureTarget) {
    }

    public void setFlipY(boolean flipY) {
        this.flipY = flipY;
    }

    /**
     * Draws the panorama into the rectangle (x, y, width, height) of the current target. The low
     * four bits of renderMode give the panorama mode; bit 64 (LUT stitching) is ignored, as are the
     * second texture and separateSources.
     */
    public void draw(int renderMode, int x, int y, int width, int height, boolean separateSources,
                     int sourceTextureTarget, int sourceTexture, int sourceTexture2) {
        int mode = renderMode & 0x0f;
        int projection = (mode == 0 || mode == 4) ? 0 : (mode == 2 ? 2 : 1);
        drawProjection(projection, x, y, width, height, sourceTextureTarget, sourceTexture);
    }

    /**
     * Mode 4: the whole equirectangular panorama, flat. The band height is not needed without
     * stitching.
     */
    public void drawRemappedPanorama(int lutMode, int x, int y, int width, int height, int bandHeight,
                                     int sourceTextureTarget, int sourceTexture) {
        drawProjection(0, x, y, width, height, sourceTextureTarget, sourceTexture);
    }

    private void drawProjection(int projection, int x, int y, int width, int height, int textureTarget, int texture) {
        if (width <= 0 || height <= 0)
            return;
        int flags = glShaderFlags;
        if (flags != programFlags)
            releasePrograms();
        programFlags = flags;
        int index = textureTarget == GLES11Ext.GL_TEXTURE_EXTERNAL_OES ? 1 : 0;
        if (programs[index] == 0) {
            String header = GLFilterCache.fragmentHeader(textureTarget, (flags & FLAG_HIGHP) != 0 ? "highp" : "mediump");
            if ((flags & FLAG_WRAP_IN_SHADER) != 0)
                header += "#define WRAP_IN_SHADER\n";
            programs[index] = GLFilterCache.compileProgram(GLFilterCache.VERTEX_SHADER, header + FRAGMENT_SHADER_BODY);
        }
        int program = programs[index];

        float[] rotation = new float[9];
        float fovDegree = 100;
        if (cameraController != null) {
            cameraController.getSamplingRotation(rotation, projection == 0);
            fovDegree = cameraController.getFOVDegree();
        } else {
            rotation[0] = rotation[4] = rotation[8] = 1;
        }
        float tanHalfWidth = (float) Math.tan(Math.toRadians(Math.min(fovDegree, 179f)) / 2);
        float tanHalfHeight = tanHalfWidth * height / width;
        lastViewportAspect = (float) height / width;

        vertices.clear();
        vertices.put(new float[]{-1, -1, 0, 0, 1, -1, 1, 0, -1, 1, 0, 1, 1, 1, 1, 1});

        GLES20.glViewport(x, y, width, height);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(textureTarget, texture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTexture"), 0);
        // GLSL matrices are column-major; the rotation is kept row-major, hence the transpose.
        float[] columns = {rotation[0], rotation[3], rotation[6], rotation[1], rotation[4], rotation[7], rotation[2], rotation[5], rotation[8]};
        GLES20.glUniformMatrix3fv(GLES20.glGetUniformLocation(program, "uRotation"), 1, false, columns, 0);
        synchronized (this) {
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, textureMatrix, 0);
        }
        GLES20.glUniform2f(GLES20.glGetUniformLocation(program, "uTanHalfFov"), tanHalfWidth, tanHalfHeight);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uProjection"), projection);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uFlipY"), flipY ? -1f : 1f);

        vertices.position(0);
        GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 16, vertices);
        vertices.position(2);
        GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 16, vertices);
        GLES20.glEnableVertexAttribArray(0);
        GLES20.glEnableVertexAttribArray(1);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(0);
        GLES20.glDisableVertexAttribArray(1);
        GLES20.glBindTexture(textureTarget, 0);
        GLES20.glUseProgram(0);
        if (enableDebug)
            Log.v(TAG, "draw : projection = " + projection + ", viewport = " + width + "x" + height + ", fov = " + fovDegree);
    }

    private void releasePrograms() {
        for (int i = 0; i < programs.length; i++) {
            if (programs[i] != 0)
                GLES20.glDeleteProgram(programs[i]);
            programs[i] = 0;
        }
    }

    public void releaseNativeGLRenderer() {
        releasePrograms();
        cameraController = null;
    }
}
