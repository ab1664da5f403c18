/*
 * Holds the builder-style settings for one upload and turns them into a part plan and upload URLs.
 * ensurePartSize derives the part size and count from fileLength, so fileLength must be set first.
 * getUploadUrl then requests the upload and builds one signed URL per part.
 */
package foundation.fds;

import foundation.activeandroid.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import uikit.component.Util;

public class FdsParams {
    public OnUploadListener onUploadListener;
    /**
     * Default upper and lower bounds, in bytes (10 MiB and 6 MiB), used only when partSize is not
     * set.
     */
    public int partMax = 10 * 1024 * 1024;
    public int partMin = 6 * 1024 * 1024;
    public long partSize;
    public int mediaType = -1;
    public String filePath;
    public String uploadId;
    public String baseUrl;
    public String objectName;
    public List<String> uploadUrlList;
    public int partCount;
    public int retryCount;
    public long fileLength;

    public FdsParams listener(OnUploadListener listener) {
        this.onUploadListener = listener;
        return this;
    }


    public FdsParams partMax(int partMax) {
        this.partMax = partMax;
        return this;
    }


    public FdsParams partMin(int partMin) {
        this.partMin = partMin;
        return this;
    }


    public FdsParams pendingFile(String filePath) {
        this.filePath = filePath;
        return this;
    }

    public FdsParams mediaType(int mediaType) {
        this.mediaType = mediaType;
        return this;
    }

    public FdsParams partSize(long partSize) {
        this.partSize = partSize;
        return this;
    }

    public FdsParams retryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }


    public FdsParams objectName(String objectName) {
        this.objectName = objectName;
        return this;
    }


    /**
     * Reports success only when baseUrl is set and there is exactly one URL per part. A
     * zero-length file gives partCount 0, so it always fails here.
     */
    public boolean getUploadUrl() {
        ensurePartSize();
        RetryAssistant.dealWithRetry(new RetryAssistant.Operation() {
            @Override
            public boolean call() {
                final HttpResult result = HttpHelper.initMultiUpload(objectName, partCount, mediaType);
                final boolean isOk = result.isOk();
                if (isOk) {
                    baseUrl = result.data.optString("baseurl");
                    uploadUrlList = new ArrayList<>(partCount);
                    // With several parts, each URL is baseUrl plus a 1-based partNumber and that
                    // part's signature. A signature list shorter than partCount makes the final
                    // check fail.
                    if (partCount > 1) {
                        uploadId = result.data.optString("uploadid");
                        final JSONArray signArr = result.data.optJSONArray("signatures");
                        if (Util.isNotEmpty(signArr)) {
                            int N = signArr.length();
                            for (int i = 0; i < N; i++) {
                                final String url = baseUrl + "&partNumber=" + (i + 1) + "&Signature=" + signArr.optString(i);
                                uploadUrlList.add(url);
                            }
                        }
                    } else {
                        // With a single part, the plain baseUrl is the only upload URL.
                        uploadUrlList.add(baseUrl);
                    }
                }
                Log.e("Feng", String.format("getUploadUrl isOk =-> %s, parCount =-> %s", isOk, partCount));
                return isOk;
            }
        }, retryCount);
        return Util.isNotEmpty(baseUrl) && partCount > 0 && Util.getSize(uploadUrlList) == partCount;
    }


    /**
     * Example: for 1000 MiB, 1000/100 = 10 MiB, within the bounds, so there are 100 parts. For 200
     * MiB, 2 MiB is raised to 6 MiB, and 200/6 rounds up to 34 parts. For a file under 6 MiB there
     * is one part.
     */
    public void ensurePartSize() {
        if (this.partSize <= 0) {
            if (fileLength < partMin) {
                partSize = partMin;
            } else {
                long N = fileLength / 100;
                if (N > partMax) N = partMax;
                else if (N < partMin) N = partMin;
                partSize = N;
            }
        }
        partCount = (int) (fileLength / partSize);
        if (fileLength % partSize > 0) partCount++;
        // A single part covers the whole file exactly, instead of a padded partMin.
        if (partCount == 1) partSize = fileLength;
    }
}
