// Stand-in for the filter cache of the native panorama renderer library (not available here): draws a
// texture into a rectangle of the current target with plain GLES 2 calls, either copied (filter 0) or
// through one of the colour lookup images com.zenrinex.R.raw.lookup_* (filters 1 to 4).
package com.zenrinex.glrenderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;

public class GLFilterCache {

    private static final String TAG = "GLFilterCache";

    /**
     * Lookup image of each filter id from 1 on; any other id is drawn as a copy. A lookup image is
     * square and holds the cube of side s (s*s*s = width*width) as tiles of s x s, blue by tile.
     */
    private static final int[] FILTER_LOOKUPS = {
            com.zenrinex.R.raw.lookup_amatorka,
            com.zenrinex.R.raw.lookup_miss_etikate,
            com.zenrinex.R.raw.lookup_soft_elegance_1,
            com.zenrinex.R.raw.lookup_soft_elegance_2,
    };

    /** Any of these bits in the flags of render() flips the drawn texture vertically. */
    private static final int FLAG_FLIP_Y = 7;

    static final String VERTEX_SHADER =
            "attribute vec2 aPosition;\n" +
            "attribute vec2 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "varying vec2 vPosition;\n" +
            "void main() {\n" +
            "    vTexCoord = aTexCoord;\n" +
            "    vPosition = aPosition;\n" +
            "    gl_Position = vec4(aPosition, 0.0, 1.0);\n" +
            "}\n";

    private static final String FRAGMENT_SHADER_BODY =
            "uniform sampler2D uLookup;\n" +
            "uniform vec3 uLookupShape;\n" +
            "varying vec2 vTexCoord;\n" +
            "vec2 lookupCoord(vec2 rg, float slice) {\n" +
            "    float side = uLookupShape.x;\n" +
            "    vec2 tile = vec2(mod(slice, uLookupShape.y), floor(slice / uLookupShape.y));\n" +
            "    return (tile * side + rg * (side - 1.0) + 0.5) / uLookupShape.z;\n" +
            "}\n" +
            "void main() {\n" +
            "    vec4 color = texture2D(uTexture, vTexCoord);\n" +
            "#ifdef LOOKUP\n" +
            "    float blue = clamp(color.b, 0.0, 1.0) * (uLookupShape.x - 1.0);\n" +
            "    float slice0 = floor(blue);\n" +
            "    float slice1 = min(slice0 + 1.0, uLookupShape.x - 1.0);\n" +
            "    vec2 rg = clamp(color.rg, 0.0, 1.0);\n" +
            "    vec4 graded = mix(texture2D(uLookup, lookupCoord(rg, slice0)),\n" +
            "                      texture2D(uLookup, lookupCoord(rg, slice1)), blue - slice0);\n" +
            "    color = vec4(graded.rgb, color.a);\n" +
            "#endif\n" +
            "    gl_FragColor = color;\n" +
            "}\n";

    private final Context context;
    /** Programs by (external source) * 2 + (lookup). */
    private final int[] programs = new int[4];
    private final HashMap<Integer, int[]> lookupTextures = new HashMap<>();
    private final FloatBuffer vertices = ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

    public GLFilterCache(Context context) {
        this.context = context;
    }

    /**
     * Header of a fragment shader sampling uTexture from a texture of the given target.
     */
    static String fragmentHeader(int textureTarget, String precision) {
        if (textureTarget == GLES11Ext.GL_TEXTURE_EXTERNAL_OES)
            return "#extension GL_OES_EGL_image_external : require\nprecision " + precision + " float;\nuniform samplerExternalOES uTexture;\n";
        return "precision " + precision + " float;\nuniform sampler2D uTexture;\n";
    }

    static int compileProgram(String vertexSource, String fragmentSource) {
        int program = GLES20.glCreateProgram();
        int[] status = new int[1];
        String[] sources = {vertexSource, fragmentSource};
        int[] types = {GLES20.GL_VERTEX_SHADER, GLES20.GL_FRAGMENT_SHADER};
        for (int i = 0; i < 2; i++) {
            int shader = GLES20.glCreateShader(types[i]);
            GLES20.glShaderSource(shader, sources[i]);
            GLES20.glCompileShader(shader);
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
            if (status[0] == 0)
                Log.e(TAG, "shader compile failed: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glAttachShader(program, shader);
            GLES20.glDeleteShader(shader);
        }
        GLES20.glBindAttribLocation(program, 0, "aPosition");
        GLES20.glBindAttribLocation(program, 1, "aTexCoord");
        GLES20.glLinkProgram(program);
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0)
            Log.e(TAG, "program link failed: " + GLES20.glGetProgramInfoLog(program));
        return program;
    }

    public void render(int filterID, int x, int y, int width, int height, int texture, int textureTarget) {
        render(filterID, (float) x, (float) y, (float) width, (float) height, texture, textureTarget, 0, new Vec2f(0, 0), new Vec2f(1, 1));
    }

    /**
     * Draws the part texMin..texMax of the texture into the rectangle (x, y, width, height) of the
     * current target, blending by alpha.
     */
    public void render(int filterID, float x, float y, float width, float height, int texture, int textureTarget,
                       int flags, Vec2f texMin, Vec2f texMax) {
        boolean external = textureTarget == GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
        int[] lookup = (filterID >= 1 && filterID <= FILTER_LOOKUPS.length) ? lookupTexture(filterID) : null;
        int index = (external ? 2 : 0) + (lookup != null ? 1 : 0);
        if (programs[index] == 0) {
            String header = fragmentHeader(textureTarget, "mediump") + (lookup != null ? "#define LOOKUP\n" : "");
            programs[index] = compileProgram(VERTEX_SHADER, header + FRAGMENT_SHADER_BODY);
        }
        int program = programs[index];

        float bottom = texMin.y, top = texMax.y;
        if ((flags & FLAG_FLIP_Y) != 0) {
            bottom = texMax.y;
            top = texMin.y;
        }
        vertices.clear();
        vertices.put(new float[]{
                -1, -1, texMin.x, bottom,
                1, -1, texMax.x, bottom,
                -1, 1, texMin.x, top,
                1, 1, texMax.x, top});

        GLES20.glViewport(Math.round(x), Math.round(y), Math.round(width), Math.round(height));
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glUseProgram(program);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(textureTarget, texture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTexture"), 0);
        if (lookup != null) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, lookup[0]);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uLookup"), 1);
            GLES20.glUniform3f(GLES20.glGetUniformLocation(program, "uLookupShape"), lookup[1], lookup[2], lookup[3]);
        }

        vertices.position(0);
        GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 16, vertices);
        vertices.position(2);
        GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 16, vertices);
        GLES20.glEnableVertexAttribArray(0);
        GLES20.glEnableVertexAttribArray(1);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(0);
        GLES20.glDisableVertexAttribArray(1);

        if (lookup != null) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        }
        GLES20.glBindTexture(textureTarget, 0);
        GLES20.glUseProgram(0);
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /**
     * The lookup texture of a filter, loaded on first use: {texture, cube side, tiles per row, width}.
     * Null when the image can't be read.
     */
    private int[] lookupTexture(int filterID) {
        int[] lookup = lookupTextures.get(filterID);
        if (lookup != null)
            return lookup;
        Bitmap bitmap = null;
        try {
            InputStream in = context.getResources().openRawResource(FILTER_LOOKUPS[filterID - 1]);
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
        } catch (Exception ex) {
            Log.e(TAG, "lookup image of filter " + filterID + " not readable", ex);
        }
        if (bitmap == null)
            return null;
        int size = bitmap.getWidth();
        int side = (int) Math.round(Math.cbrt((double) size * size));
        lookup = new int[]{0, side, Math.max(1, size / side), size};
        int[] names = new int[1];
        GLES20.glGenTextures(1, names, 0);
        lookup[0] = names[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, lookup[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        bitmap.recycle();
        lookupTextures.put(filterID, lookup);
        return lookup;
    }

    public void releaseGLObjects() {
        for (int i = 0; i < programs.length; i++) {
            if (programs[i] != 0)
                GLES20.glDeleteProgram(programs[i]);
            programs[i] = 0;
        }
        for (int[] lookup : lookupTextures.values())
            GLES20.glDeleteTextures(1, lookup, 0);
        lookupTextures.clear();
    }
}
