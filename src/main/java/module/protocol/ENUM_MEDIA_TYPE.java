/*
 * value() gives each media kind its fixed integer code, independent of ordinal.
 */
package module.protocol;

// 0：照片，1：视频
public enum ENUM_MEDIA_TYPE {
    PHOTO(0),
    VIDEO(1);

    private int value = 0;

    ENUM_MEDIA_TYPE(int value) {
        this.value = value;
    }

    public int value() {
        return this.value;
    }

}
