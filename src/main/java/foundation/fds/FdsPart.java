/*
 * Describes one slice of the file and uploads it through HttpHelper.putData, retrying up to the
 * session's retryCount. Each reply is parsed into a result object that checks it against the part.
 * uploadPart serves multipart uploads and uploadSolo serves whole-file uploads.
 */
package foundation.fds;

import foundation.activeandroid.util.Log;

import org.json.JSONObject;

import uikit.component.Util;

public class FdsPart {
    public int partNumber;
    public long offset;
    public long length;
    public FdsParams params;
    public SessionConfig config;
    public String url;

    public AbsPartUploadResult uploadPart() {
        final ObjWrapper<PartUploadResult> result = new ObjWrapper<>();
        // The progress counter is saved before any attempt and restored at the start of each
        // retry, so the bytes of a failed attempt are not counted twice.
        final long already = config.alreadyPutLength;
        RetryAssistant.dealWithRetry(new RetryAssistant.Operation() {
            @Override
            public boolean call() {
                config.alreadyPutLength = already;
                final String res = HttpHelper.putData(FdsPart.this);
                result.obj = new PartUploadResult(res);
                return result.obj.isOk(FdsPart.this);
            }
        }, config.retryCount);
        // Returns the last attempt's result, which may still be a failure; the caller checks isOk
        // again.
        return result.obj;
    }


    public SoloUploadResult uploadSolo() {
        final ObjWrapper<SoloUploadResult> result = new ObjWrapper<>();
        RetryAssistant.dealWithRetry(new RetryAssistant.Operation() {
            @Override
            public boolean call() {
                // A solo upload is the whole file, so each attempt restarts progress from zero.
                config.alreadyPutLength = 0;
                final String res = HttpHelper.putData(FdsPart.this);
                result.obj = new SoloUploadResult(res);
                return result.obj.isOk();
            }
        }, config.retryCount);
        return result.obj;
    }

    public static abstract class AbsPartUploadResult {
        public JSONObject data;

        /**
         * create() runs inside this constructor, before subclass field initializers. Subclass
         * fields filled by create() must therefore have no initializers, or those would overwrite
         * the parsed values.
         */
        public AbsPartUploadResult(String res) {
            if (Util.isNotEmpty(res)) {
                Log.e("Feng", res);
            }
            this.data = Util.getJSONObject(res);
            create();
        }

        public abstract void create();

        public abstract boolean isOk(FdsPart part);
    }

    public static abstract class AbsSoloUploadResult {
        public JSONObject data;

        public AbsSoloUploadResult(String res) {
            if (Util.isNotEmpty(res)) {
                Log.e("Feng", res);
            }
            this.data = Util.getJSONObject(res);
            create();
        }

        public abstract void create();

        public abstract boolean isOk();
    }

    public static class SoloUploadResult extends AbsSoloUploadResult {
        String bucketName;
        String objectName;

        public SoloUploadResult(String res) {
            super(res);
        }

        @Override
        public void create() {
            if (data != null) {
                bucketName = data.optString("bucketName");
                objectName = data.optString("objectName");
            }
        }

        @Override
        public boolean isOk() {
            return Util.isNotEmpty(bucketName) && Util.isNotEmpty(objectName);
        }
    }

    public static class PartUploadResult extends AbsPartUploadResult {
        String etag;
        int partNumber;
        int partSize;

        public PartUploadResult(String res) {
            super(res);
        }

        @Override
        public void create() {
            if (data != null) {
                etag = data.optString("etag");
                // A missing partNumber defaults to -1, which never matches, so such a reply fails.
                partNumber = data.optInt("partNumber", -1);
                partSize = data.optInt("partSize");
            }
        }

        @Override
        public boolean isOk(FdsPart part) {
            // The server's partNumber is 1-based while the part's is 0-based. For example, part 0
            // of 6 MiB must come back as partNumber 1 with partSize 6291456.
            return Util.isNotEmpty(etag) && partNumber == part.partNumber + 1 && partSize == part.length;
        }
    }
}
