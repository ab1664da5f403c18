/*
 * value() returns each constant's fixed integer code, which here matches its ordinal.
 */
package module.protocol;

// 0：撤销，1：收藏
public enum ENUM_ACTION_TYPE {
    UNFAVORED(0),
    FAVORED(1);

    private int value = 0;

    ENUM_ACTION_TYPE(int value) {
        this.value = value;
    }

    public int value() {
        return this.value;
    }

}
