/*
 * Mutable state for one upload session: the source file and channel, a transfer buffer, the
 * listener, byte totals, a cancel flag and a retry count.
 */
package foundation.fds;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class SessionConfig {
    /**
     * Default block of 32 * 1024 = 32768 bytes.
     */
    public int blockSize = 32 * 1024;

    public ByteBuffer byteBuffer;
    public FileChannel fileChannel;
    public OnUploadListener uploadListener;
    public File file;
    public long totalLength;
    public long alreadyPutLength;
    public String filePath;
    public boolean cancel;
    public int retryCount;
}
