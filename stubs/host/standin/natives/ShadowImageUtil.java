// Stands in for the native library "madvframework" behind com.zenrinex.madv.utils.ImageUtil (not
// available here): a Robolectric shadow, registered in robolectric.properties, that collects rows read
// back from GL and writes them as a JPEG with Bitmap.compress.
package standin.natives;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.zenrinex.madv.utils.ImageUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

@Implements(ImageUtil.class)
public class ShadowImageUtil {

    private static final HashMap<Long, JPEGOutput> outputs = new HashMap<>();
    private static long lastHandle = 0;

    private static class JPEGOutput {
        String path;
        int quality;
        int width;
        int height;
        int[] pixels;
        int rowsWritten;
    }

    /**
     * Called as (path, GL format, GL type, quality, width, height); only GL_RGBA / GL_UNSIGNED_BYTE
     * rows are taken. Returns the handle for the calls below, 0 on bad arguments.
     */
    @Implementation
    protected static synchronized long startWritingImageToJPEG(String path, int glFormat, int glType, int quality, int width, int height) {
        if (path == null || glFormat != GLES20.GL_RGBA || glType != GLES20.GL_UNSIGNED_BYTE || width <= 0 || height <= 0)
            return 0;
        JPEGOutput output = new JPEGOutput();
        output.path = path;
        output.quality = quality;
        output.width = width;
        output.height = height;
        output.pixels = new int[width * height];
        outputs.put(++lastHandle, output);
        return lastHandle;
    }

    /**
     * Called as (handle, RGBA bytes, byte offset, rows, last). Chunks come from the top of the image
     * down, and the rows inside a chunk bottom-up as glReadPixels returns them.
     */
    @Implementation
    protected static synchronized boolean appendImageStrideToJPEG(long handle, byte[] rgba, int offset, int rows, boolean last) {
        JPEGOutput output = outputs.get(handle);
        if (output == null || rows <= 0 || output.rowsWritten + rows > output.height
                || offset + rows * output.width * 4 > rgba.length)
            return false;
        for (int row = 0; row < rows; row++) {
            int src = offset + (rows - 1 - row) * output.width * 4;
            int dst = (output.rowsWritten + row) * output.width;
            for (int x = 0; x < output.width; x++, src += 4) {
                output.pixels[dst + x] = 0xFF000000 | ((rgba[src] & 0xFF) << 16) | ((rgba[src + 1] & 0xFF) << 8) | (rgba[src + 2] & 0xFF);
            }
        }
        output.rowsWritten += rows;
        return true;
    }

    /**
     * Writes the JPEG and forgets the handle.
     */
    @Implementation
    protected static synchronized void releaseJPEGCompressOutput(long handle) {
        JPEGOutput output = outputs.remove(handle);
        if (output == null)
            return;
        Bitmap bitmap = Bitmap.createBitmap(output.pixels, output.width, output.height, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(output.path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, output.quality, out);
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            bitmap.recycle();
        }
    }
}
