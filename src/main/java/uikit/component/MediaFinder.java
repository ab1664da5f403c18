/*
 * Chained query holder bound to a Context, with media-kind constants and value types for found
 * media. obtain makes a new instance each call. The chaining methods return that same instance so
 * calls can be strung together, and orderBy(field) means orderBy(field, false).
 */
package uikit.component;

import android.content.Context;
import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public class MediaFinder {

    private Context mContext;

    private MediaFinder(Context context) {
        mContext = context;
    }

    public static MediaFinder obtain(Context context) {
        return new MediaFinder(context);
    }

    public MediaFinder video() {
        return this;
    }

    public MediaFinder image() {
        return this;
    }

    public MediaFinder audio() {
        return this;
    }

    public MediaFinder filter() {
        return this;
    }

    public MediaFinder orderBy(String field, boolean desc) {
        return this;
    }

    public MediaFinder orderBy(String field) {
        return orderBy(field, false);
    }

    @SuppressWarnings("rawtypes")
    public List find() {
        return null;
    }

    public MediaFinder reset() {
        return this;
    }

    /**
     * Source-only IntDef, so lint checks that annotated ints are VIDEO, IMAGE or AUDIO; NONE is
     * not among them.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({VIDEO, IMAGE, AUDIO})
    public @interface MediaType {
    }

    /**
     * Set to -1, outside the IntDef values, and used as Config's starting findType.
     */
    public final static int NONE = -1;
    public final static int VIDEO = 0;
    public final static int IMAGE = 1;
    public final static int AUDIO = 2;

    /**
     * Holds a file path; each subclass reports its kind through getMediaType.
     */
    private static abstract class AbsMedia {
        private String path;

        public AbsMedia(String path) {
            this.path = path;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        @MediaType
        public abstract int getMediaType();
    }

    public static class VideoInfo extends AbsMedia {
        public String time;
        public boolean isMontage;
        public boolean isMadV;
        public String thumbPath;

        public int w;
        public int h;

        public VideoInfo(String path) {
            super(path);
        }

        /**
         * Always VIDEO, so callers can tell video entries apart without instanceof.
         */
        @Override
        public int getMediaType() {
            return VIDEO;
        }
    }

    public static class Config {
        private
        @MediaType
        int findType;
        private String specifiedType;
        private boolean defaultOrder;
        private String orderField;

        {
            findType = NONE;
        }
    }
}
