/*
 * value() gives each shared state its fixed integer code, independent of ordinal.
 */
package module.protocol;

// Y：已分享，N：未分享
public enum ENUM_SHARED_TYPE {
    N(0),//未分享
    Y(1);//已分享

    private int value = 0;

    ENUM_SHARED_TYPE(int value) {
        this.value = value;
    }

    public int value() {
        return this.value;
    }

}
