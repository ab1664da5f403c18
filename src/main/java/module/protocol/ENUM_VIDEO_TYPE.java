/*
 * Video quality tiers, each with a numeric value, and typeName maps a tier to its localized label.
 */
package module.protocol;

import com.zenrinex.madv.R;

import uikit.component.Util;

public enum ENUM_VIDEO_TYPE {
    VIDEO_720(720),
    VIDEO_1080(1080),
    VIDEO_4K(3456);

    private int value = 0;

    ENUM_VIDEO_TYPE(int value) {
        this.value = value;
    }

    public int value() {
        return this.value;
    }

    public String typeName() {
        // Only 720 and 1080 are matched; any other value, here 3456, gets the super-high label.
        return value == 720 ? Util.getString(R.string.madv_video_source_standard):value == 1080?Util.getString(R.string.madv_video_source_high):Util.getString(R.string.madv_video_source_super_high);
    }

}
