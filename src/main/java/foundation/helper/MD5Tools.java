package foundation.helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as lower-case hex strings.
 */
public class MD5Tools {

    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes, boolean upperCase) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format(upperCase ? "%02X" : "%02x", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * The MD5 of the key's UTF-8 bytes, usable as a file name.
     */
    public static String hashKeyForDisk(String key) {
        MessageDigest digest = newDigest();
        digest.update(String.valueOf(key).getBytes(StandardCharsets.UTF_8));
        return toHex(digest.digest(), false);
    }

    /**
     * The MD5 of a file's content, or null when it cannot be read to the end.
     */
    public static String getFileMD5(File file) throws FileNotFoundException {
        InputStream in = new FileInputStream(file);
        try {
            MessageDigest digest = newDigest();
            byte[] buf = new byte[64 * 1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                digest.update(buf, 0, len);
            }
            return toHex(digest.digest(), false);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The MD5 of length bytes from offset, in upper-case hex when upperCase is set; null when
     * the section cannot be read whole.
     */
    public static String getMd5(RandomAccessFile raf, int offset, int length, boolean upperCase) {
        try {
            MessageDigest digest = newDigest();
            raf.seek(offset);
            byte[] buf = new byte[64 * 1024];
            int left = length;
            while (left > 0) {
                int len = raf.read(buf, 0, Math.min(buf.length, left));
                if (len == -1) {
                    return null;
                }
                digest.update(buf, 0, len);
                left -= len;
            }
            return toHex(digest.digest(), upperCase);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
