/*
 * value() gives each favored state its fixed integer code, independent of ordinal.
 */
package module.protocol;

// Y：已收藏，N：未收藏
public enum ENUM_FAVORED_TYPE {
    N(0),//未收藏
    Y(1);//已收藏

    private int value = 0;

    ENUM_FAVORED_TYPE(int value) {
        this.value = value;
    }

    public int value() {
        return this.value;
    }

}
