/*
 * value() gives the integer code sent for the ignore-old-password option.
 */
package module.protocol;

// 0：不执行，1：忽略输入旧密码
public enum ENUM_MEDIA_IGNORE_OLD_PWD {
    NOT_IGNORE(0),
    IS_IGNORE(1);

    private int value = 0;

    ENUM_MEDIA_IGNORE_OLD_PWD(int value) {
        this.value = value;
    }

    public int value() {
        return this.value;
    }

}
