/*
 * An HTTP request body that streams one slice of a file, given by a part's offset and length, from
 * the session's shared file channel. It reads in blockSize chunks and adds each chunk to the
 * session-wide alreadyPutLength before reporting progress to the listener. The length comes from
 * the part, not from the empty array given to the parent class.
 */
package foundation.fds;

import foundation.activeandroid.util.Log;
import foundation.helper.FilesUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class ByteArrayEntity extends org.apache.http.entity.ByteArrayEntity {
    private long mOffset, mTotalRead = 0;
    private long mLength;
    private SessionConfig config;
    private OnPutListener mListener;

    public ByteArrayEntity(FdsPart part, OnPutListener listener) {
        super(new byte[0]);
        this.config = part.config;
        this.mOffset = part.offset;
        this.mLength = part.length;
        mListener = listener;
    }

    @Override
    public long getContentLength() {
        return mLength;
    }

    @Override
    public void writeTo(OutputStream os) throws IOException {
        // mTotalRead is never reset, so once the whole slice has been written, any later call
        // sends nothing.
        if (mTotalRead != mLength) {
            Log.e("Feng", "ByteArrayEntity  =->  writeTo");
            FileChannel channel = config.fileChannel;
            ByteBuffer bb = config.byteBuffer;
            int bufSize = config.blockSize;

            // Rounds up to whole blocks: a length of 10 with a bufSize of 4 gives 2 full blocks
            // plus a final block of 2.
            long blockCount = mLength / bufSize;
            if (mLength % bufSize > 0) blockCount++;
            byte[] tmpArr = new byte[bufSize];

            for (int i = 0; i < blockCount; i++) {
                // The session's cancel flag is checked before each block; cancelling closes the
                // output stream and aborts by throwing.
                if (config.cancel) {
                    FilesUtils.close(os);
                    throw new CancelUploadException();
                }
                long read = mTotalRead;
                bb.clear();
                // never read past the end of this part
                bb.limit((int) Math.min(bufSize, mLength - mTotalRead));
                // A positional read does not move the channel's own position, so parts that share
                // the one channel start at the right byte.
                int len = channel.read(bb, mOffset + read);
                bb.flip();
                bb.get(tmpArr, 0, len);
                if (len <= 0) return;
                config.alreadyPutLength += len;
                mTotalRead = mTotalRead + len;
                os.write(tmpArr, 0, len);

                if (mListener != null) {
                    mListener.transferred(config.filePath, config.totalLength, config.alreadyPutLength);
                }
            }
        }
    }
}
