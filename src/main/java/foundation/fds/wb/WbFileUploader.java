/*
 * Uploads one file in parts. upload first fills a shared SessionConfig over an open read channel.
 * It then asks WbParams.initUploadUrl for the server's part size and per-part URLs, and uploadToWb
 * sends each part in order through WbPart. The read channel is closed in the finally block, so
 * every part must be sent before upload returns. A failed part, a 504 part error or a cancel stops
 * the loop at once.
 */
package foundation.fds.wb;

import foundation.fds.FileUploader;
import foundation.fds.SessionConfig;
import foundation.fds.UploadResult;
import foundation.helper.FilesUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

import uikit.component.Util;

public class WbFileUploader extends FileUploader {

    public WbFileUploader(WbParams params) {
        super(params);
    }

    public static WbFileUploader obtain(WbParams params) {
        return new WbFileUploader(params);
    }

    @Override
    public UploadResult upload() {
        checkBegin();
        UploadResult result = null;
        String filePath = mParams.filePath;
        File file = new File(filePath);
        if (Util.isValidFile(file)) {
            RandomAccessFile randomAccessFile = null;
            try {
                long length = file.length();
                randomAccessFile = new RandomAccessFile(file, "r");

                // 初始化必要条件
                mBegin = true;
                mConfig = new SessionConfig();
                mParams.fileLength = length;
                mConfig.file = file;
                mConfig.fileChannel = randomAccessFile.getChannel();
                mConfig.byteBuffer = ByteBuffer.allocate(mConfig.blockSize);
                mConfig.uploadListener = mParams.onUploadListener;
                mConfig.filePath = filePath;
                mConfig.retryCount = mParams.retryCount;
                mConfig.totalLength = length;
                // This makes a network call. It throws IllegalArgumentException on an empty access
                // token or a missing or empty file, which is not caught here and leaves upload,
                // though the finally block still closes the file.
                InitResult initResult = ((WbParams) mParams).initUploadUrl();
                if (initResult.isOk()) {
                    result = uploadToWb();
                } else {
                    // These two init error codes get result code 3 instead of the plain error
                    // result used for every other init failure.
                    if (initResult.code == 21501 || initResult.code == 21332) {
                        result = publishError("init multi part upload error !!");
                        result.code = 3;
                    } else {
                        result = publishError("init multi part upload error !!");
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                result = publishError(String.format("no this file : %s !!", filePath));
            } finally {
                FilesUtils.close(randomAccessFile);
            }
        } else {
            result = publishError("not a valid file !!");
        }
        return result;
    }

    private UploadResult uploadToWb() {
        UploadResult result = UploadResult.OK;
        // 分类处理上传
        final int size = mParams.partCount;
        for (int i = 0; i < size; i++) {
            WbPart part = new WbPart();
            part.partNumber = i;
            // Offsets follow the server part size: with 524288-byte parts, part 2 starts at
            // 1048576.
            part.offset = i * mParams.partSize;
            part.length = mParams.partSize;
            part.url = mParams.uploadUrlList.get(i);
            part.config = mConfig;
            // 处理最后一个包
            if (i + 1 >= size) {
                // The last part takes the remainder: a 1300000-byte file in three parts ends with
                // 1300000 - 1048576 = 251424 bytes.
                part.length = mParams.fileLength - part.offset;
            }

            WbPart.WbPartUploadResult pur = part.uploadPart();
            // 如果取消 则直接返回 CANCEL
            if (isCancel()) return new UploadResult(1);

            // Retries for a part happen inside uploadPart, so a failure here is final and later
            // parts are not sent.
            if (!pur.isOk(part)) {
                if (pur.errorCode == 504) {
                    result = UploadResult.TIMEOUT;
                } else {
                    result = publishError(String.format("upload part %s error !!", i));
                }
                return result;
            }
        }
        if (isCancel()) return new UploadResult(1);
        return result;
    }
}
