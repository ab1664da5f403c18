/*
 * Defines integer message codes for the image picker. Each code is an offset added to
 * CUSTOM_MESSAGE_BASE, which keeps them in one numeric range. The codes cover select-all and
 * select-mode changes, selection events, and replacing or deleting media.
 */
package module.imagepicker;

public class ImagePickerConst {
	/**
	 * The codes below use offsets 2 through 18, each exactly once, though not in declaration
	 * order. A new code needs an unused offset, such as 19, to stay distinct, giving 20000 + 19 =
	 * 20019.
	 */
	public final static int CUSTOM_MESSAGE_BASE = 20000;

	public static final int ALBUM_BACK = CUSTOM_MESSAGE_BASE + 2;

	public static final int ABLUM = CUSTOM_MESSAGE_BASE + 3;

	public static final int SELECT_PHOTO = CUSTOM_MESSAGE_BASE + 4;

	/*
	 * 全部全景照片选中
	 */
	public static final int CHANGE_CAMERA_SELECT_ALL = CUSTOM_MESSAGE_BASE + 6;
	/*
	 * 全部全景照片取消选中
	 */
	public static final int CHANGE_CAMERA_UNSELECT_ALL = CUSTOM_MESSAGE_BASE + 10;

	public static final int CHANGE_LOCAL_VIDEO_SELECT_ALL = CUSTOM_MESSAGE_BASE + 8;

	public static final int CHANGE_LOCAL_VIDEO_UNSELECT_ALL = CUSTOM_MESSAGE_BASE + 11;

	public static final int CAMERA_VIDEO_SELECTED = CUSTOM_MESSAGE_BASE + 15;
	/**
	 * 本地视频选择
	 */
	public static final int LOCAL_VIDEO_SELECTED = CUSTOM_MESSAGE_BASE + 9;
	/**
	 * 照相机上面的全选/全取消
	 */
	public static final int SELECT_GROUP_ALL_STATUS = CUSTOM_MESSAGE_BASE + 12;
	/**
	 * 本地相册上面的全选/全取消
	 */
	public static final int SELECT_LOCAL_GROUP_ALL_STATUS = CUSTOM_MESSAGE_BASE + 13;
	/**
	 * 本地选择
	 */
	public static final int LOCAL_SELECT = CUSTOM_MESSAGE_BASE + 14;

	public static final int CHANGE_CAMERA_SELECT_MODE = CUSTOM_MESSAGE_BASE + 5;

	public static final int CHANGE_LOCAL_VIDEO_SELECT_MODE = CUSTOM_MESSAGE_BASE + 7;
	/**
	 * 替换本地媒体文件
	 */
	public static final int REPLACE_LOCAL_MEDIA = CUSTOM_MESSAGE_BASE + 16;
	/**
	 * 替换相机中的媒体文件
	 */
	public static final int REPLACE_CAMERA_MEDIA = CUSTOM_MESSAGE_BASE + 17;

	/**
	 * 删除本地的文件
	 */
	public static final int DELETE_LOCAL_MEDIA = CUSTOM_MESSAGE_BASE + 18;

}
