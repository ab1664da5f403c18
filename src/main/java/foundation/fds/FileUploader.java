/*
 * Runs one upload end to end. It checks the file, opens it read-only and builds a SessionConfig
 * shared by every part. It then asks FdsParams for the part plan and URLs and uploads either in
 * one piece or part by part. A multipart upload ends with two completion calls. Failures go to the
 * listener through publishError. An instance uploads once unless reset.
 */
package foundation.fds;

import foundation.activeandroid.util.Log;
import foundation.helper.FilesUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

import org.json.JSONArray;
import org.json.JSONObject;

import uikit.component.Util;

public class FileUploader {
    protected FdsParams mParams;
    protected boolean mBegin;
    private boolean mCancel;
    protected SessionConfig mConfig;

    public FileUploader(FdsParams url) {
        if (url == null) throw new RuntimeException("param can not be null !!");
        this.mParams = url;
    }

    /**
     * Guards against a second upload on the same instance until reset clears mBegin.
     */
    protected void checkBegin() {
        if (mBegin) throw new RuntimeException("already begin !!");
    }

    public static FileUploader obtain(FdsParams url) {
        return new FileUploader(url);
    }

    public UploadResult upload() {
        checkBegin();
        final String filePath = mParams.filePath;
        final File file = new File(filePath);
        if (Util.isValidFile(file)) {
            RandomAccessFile accessFile = null;
            try {
                final long fileLength = file.length();
                accessFile = new RandomAccessFile(file, "r");
                // mBegin becomes true only after the file opens, so whenever isCancel reads
                // mConfig, it is non-null.
                mBegin = true;
                this.mConfig = new SessionConfig();
                // A cancel() issued before upload carries into the new session.
                mConfig.cancel = mCancel;
                // Must be set before getUploadUrl, because ensurePartSize works from fileLength.
                mParams.fileLength = fileLength;
                mConfig.file = file;
                mConfig.fileChannel = accessFile.getChannel();
                mConfig.byteBuffer = ByteBuffer.allocate(mConfig.blockSize);
                mConfig.uploadListener = mParams.onUploadListener;
                mConfig.filePath = filePath;
                mConfig.retryCount = mParams.retryCount;
                mConfig.totalLength = fileLength;

                if (mParams.getUploadUrl()) {
                    if (mParams.partCount > 1) {
                        return uploadByMultiPart(mConfig);
                    } else {
                        return uploadSolo(mConfig);
                    }
                } else return publishError("init multi part upload error !!");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return publishError(String.format("no this file : %s !!", filePath));
            } finally {
                // Runs after whichever upload path returns, so the channel stays open for the
                // whole transfer.
                FilesUtils.close(accessFile);
            }
        } else return publishError("not a valid file !!");
    }

    private UploadResult uploadByMultiPart(final SessionConfig config) {
        final int partCount = mParams.partCount;
        final JSONArray uploadResultList = new JSONArray();
        for (int i = 0; i < partCount; i++) {
            final FdsPart part = new FdsPart();
            part.partNumber = i;
            // Example: with a 6 MiB part size and a 20 MiB file there are 4 parts, at offsets 0,
            // 6, 12 and 18 MiB.
            part.offset = i * mParams.partSize;
            part.length = mParams.partSize;
            part.url = mParams.uploadUrlList.get(i);
            part.config = config;
            part.params = mParams;
            // The last part takes the remainder, which is 2 MiB in that example.
            if (i + 1 >= partCount) part.length = mParams.fileLength - part.offset;
            final FdsPart.AbsPartUploadResult partResult = part.uploadPart();
            // Cancellation is checked before the part's result, so a cancelled upload returns code
            // 1 rather than an error.
            if (isCancel()) return new UploadResult(1);
            if (!partResult.isOk(part))
                return publishError(String.format("upload part %s error !!", i));
            // The parts' JSON replies are kept in order and sent together as uploadPartResultList.
            uploadResultList.put(partResult.data);
        }

        // Completion has two steps: this server call supplies a completeurl, and the collected
        // part list is then posted to that URL.
        final HttpResult completeResult = HttpHelper.completeMultiUpload(mParams.objectName, mParams.uploadId, mParams.mediaType);
        if (completeResult.isOk()) {
            String completeUrl = completeResult.data.optString("completeurl");
            final JSONObject resultListObj = new JSONObject();
            Util.put(resultListObj, "uploadPartResultList", uploadResultList);
            byte[] bytes = resultListObj.toString().getBytes();
            final CompleteResult fdsCompleteResult = HttpHelper.completeMultiUploadToFds(completeUrl, bytes, mParams.mediaType, mParams.retryCount);
            return !fdsCompleteResult.isOk() ? publishError("complete multi part to fds server fail !!") :
                    isCancel() ? new UploadResult(1) : UploadResult.OK;
        }
        return publishError("complete multi part fail !!");
    }

    private UploadResult uploadSolo(final SessionConfig config) {
        final FdsPart part = new FdsPart();
        // Solo results are not checked against partNumber, so this value does not affect success.
        part.partNumber = 1;
        part.offset = 0;
        part.length = mParams.fileLength;
        part.url = mParams.uploadUrlList.get(0);
        part.config = config;
        part.params = mParams;
        final FdsPart.SoloUploadResult result = part.uploadSolo();
        return isCancel() ? new UploadResult(1) :
                !result.isOk() ? publishError("upload file error !!") : UploadResult.OK;
    }

    /**
     * Sets both flags, so it takes effect whether it is called before or during an upload.
     */
    public void cancel() {
        this.mCancel = true;
        final SessionConfig config = this.mConfig;
        if (config != null) config.cancel = true;
    }

    public boolean isCancel() {
        // Stays false before an upload begins, even after cancel().
        return this.mBegin && this.mConfig.cancel;
    }

    /**
     * Only mBegin and the params change; a cancel issued earlier still carries into the next
     * upload.
     */
    public FileUploader reset(FdsParams url) {
        this.mBegin = false;
        this.mParams = url;
        return this;
    }


    protected UploadResult publishError(String msg) {
        if (mParams.onUploadListener != null) mParams.onUploadListener.onError(mParams.filePath, msg);
        // Errors use code 2, while this class returns cancellations as code 1.
        final UploadResult result = new UploadResult(2, msg);
        Log.e("Feng", msg);
        return result;
    }
}
