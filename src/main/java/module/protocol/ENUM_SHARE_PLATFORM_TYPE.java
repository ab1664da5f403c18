/*
 * value() returns each platform's fixed code. Codes 5 and 8 are skipped, so from YOUKU on the code
 * differs from the ordinal: YOUKU has ordinal 5 but value 6.
 */
package module.protocol;

// 0：微信，1：朋友圈，2：微博，3：QQ，4：复制网址，6：优酷，7：youtube，9：LINE，10：twitter，11：veer
public enum ENUM_SHARE_PLATFORM_TYPE {
    WEIXIN(0),
    FRIENDLINE(1),
    WEIBO(2),
    QQ(3),
    COPY(4),
    YOUKU(6),
    YOUTUBE(7),
    LINE(9),
    TWITTER(10),
    VEER(11);

    private int value = 0;

    ENUM_SHARE_PLATFORM_TYPE(int value) {
        this.value = value;
    }

    public int value() {
        return this.value;
    }

}
