// Stands in for the native library "madvframework" behind com.zenrinex.madv.utils.FileUtil (not
// available here): a Robolectric shadow, registered in robolectric.properties, doing the natives'
// work in Java.
package standin.natives;

import com.zenrinex.madv.utils.FileUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(FileUtil.class)
public class ShadowFileUtil {

    /** The LUT images in the order the blob holds them. */
    private static final String[] LUT_FILE_NAMES = {
            "l_x_int.png", "l_x_min.png", "l_y_int.png", "l_y_min.png",
            "r_x_int.png", "r_x_min.png", "r_y_int.png", "r_y_min.png"};

    private static final Pattern NUMBER = Pattern.compile("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");

    /**
     * Called as (destination directory, file holding the LUT blob, byte offset of the blob). The blob
     * is the eight LUT images of LUT_FILE_NAMES, each a 4-byte big-endian length and then its bytes.
     */
    @Implementation
    protected static boolean extractLUTFiles(String destDir, String sourceFile, int blobOffset) {
        try (RandomAccessFile source = new RandomAccessFile(sourceFile, "r")) {
            source.seek(blobOffset);
            File dir = new File(destDir);
            dir.mkdirs();
            for (String name : LUT_FILE_NAMES) {
                int length = source.readInt();
                if (length < 0 || length > source.length() - source.getFilePointer())
                    return false;
                byte[] image = new byte[length];
                source.readFully(image);
                try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                    out.write(image);
                }
            }
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * The first nine numbers of the text as a 3x3 matrix, row by row; null with fewer.
     */
    @Implementation
    protected static float[] getGyroMatrixFromString(String motionData) {
        if (motionData == null)
            return null;
        float[] matrix = new float[9];
        Matcher matcher = NUMBER.matcher(motionData);
        int count = 0;
        while (count < 9 && matcher.find())
            matrix[count++] = Float.parseFloat(matcher.group());
        return count == 9 ? matrix : null;
    }

    /**
     * Writes chunkLength bytes of the chunk at offsetInFile, the file first grown to totalSize, so
     * chunks may arrive in any order.
     */
    @Implementation
    protected static boolean saveFileChunk(String fileName, long offsetInFile, byte[] chunk, long chunkLength, long totalSize) {
        if (chunk == null || chunkLength < 0 || chunkLength > chunk.length || offsetInFile < 0)
            return false;
        try (RandomAccessFile file = new RandomAccessFile(fileName, "rw")) {
            if (file.length() < totalSize)
                file.setLength(totalSize);
            file.seek(offsetInFile);
            file.write(chunk, 0, (int) chunkLength);
            return true;
        } catch (IOException ex) {
            return false;
        }
    }
}
