/*
 * Named integer codes, each defined as an offset from a shared base of 10000, so every code here
 * is above 10000. Values are not contiguous and not in numeric order through the file: offsets 41,
 * 51 and 57 are unassigned, and offset 40 is declared after 46. All are static final ints with
 * constant initializers, so they are compile-time constants copied into the code that uses them,
 * and a changed value takes effect there only after that code is recompiled.
 */
package module;

/**
 * Codes are told apart only by value, so two constants sharing a number could not be
 * distinguished; every offset used below is currently distinct.
 */
public class CustomMessageConstant {

    /**
     * Every code below is this base plus a small offset; for example LOCAL_REFRESH_LIKE_LAYOUT is
     * 10000 + 10 = 10010, and changing the base shifts all of them together.
     */
    public final static int CUSTOM_MESSAGE_BASE= 10000;
    public final static int CLEAR_ACTIVITY= CUSTOM_MESSAGE_BASE + 1;
    public final static int CLEAR_PROFILE_ACTIVITY= CUSTOM_MESSAGE_BASE + 2;
    public final static int REFRESH_DIACOVERY_ITEM_LIKE= CUSTOM_MESSAGE_BASE + 3;
    public final static int REFRESH_UPLOAD_PROGRESS= CUSTOM_MESSAGE_BASE + 4;
    public final static int PROGRESS_FINISH= CUSTOM_MESSAGE_BASE + 5;
    public final static int WEIXIN_LOGIN= CUSTOM_MESSAGE_BASE + 6;
    public final static int CLEAR_UPLOAD_ACTIVITY= CUSTOM_MESSAGE_BASE + 7;
    public final static int CLEAR_UPLOAD_PROGRESS_ACTIVITY= CUSTOM_MESSAGE_BASE + 8;
    public final static int REFRESH_USER_LIKE_LIST= CUSTOM_MESSAGE_BASE + 9;
    public final static int LOCAL_REFRESH_LIKE_LAYOUT= CUSTOM_MESSAGE_BASE + 10;
    public final static int SHARE_SAVE_LOCAL= CUSTOM_MESSAGE_BASE + 11;
    public final static int UPLOAD_PROGRESS_ACTIVITY_UPLOAD_SUCCESS= CUSTOM_MESSAGE_BASE + 12;
    public final static int UPLOAD_LIST= CUSTOM_MESSAGE_BASE + 13;
    public final static int YZM_TYPE= CUSTOM_MESSAGE_BASE + 14;
    public final static int REFRESH_USER_INFO_PHONE= CUSTOM_MESSAGE_BASE + 15;
    public final static int REFRESH_EXPORT_PROGRESS= CUSTOM_MESSAGE_BASE + 16;//更新视频导出进度
    public final static int LOGIN_SUCCESS_MESSAGE= CUSTOM_MESSAGE_BASE + 17;
    public final static int IS_REGISTER_NUMBER= CUSTOM_MESSAGE_BASE + 18;//是否为注册的手机号
    public final static int CANCEL_UPLOAD_ACTIVITY= CUSTOM_MESSAGE_BASE + 19;//取消上传回调
    public final static int REFRESH_USER_LIST= CUSTOM_MESSAGE_BASE + 20;
    public final static int REFRESH_ALL_LIKE_NUM= CUSTOM_MESSAGE_BASE + 21;//点赞数更新
    public final static int REMOVE_LIKE= CUSTOM_MESSAGE_BASE + 22;//取消点赞
    public final static int DOWNLOAD_AUDIO_PROGRESS=  CUSTOM_MESSAGE_BASE + 23;//下载音乐进度
    public final static int DOWNLOAD_AUDIO_SUCCESS=  CUSTOM_MESSAGE_BASE + 24;//下载音乐成功
    public final static int DOWNLOAD_AUDIO_FAILED=  CUSTOM_MESSAGE_BASE + 25;//下载音乐失败
    public final static int SHARE_SNS_SUCCESS=  CUSTOM_MESSAGE_BASE + 26;//分享出发成功
    public final static int MODIFY_PROFILE=  CUSTOM_MESSAGE_BASE + 27;//修改个人信息
    public final static int VIDEO_EXPORT_ERROR=  CUSTOM_MESSAGE_BASE + 28;//导出视频失败
    public final static int VIDEO_EXPORT_ERROR_UPLOAD_ACTIVITY=  CUSTOM_MESSAGE_BASE + 29;//导出视频失败
    public final static int MEDIA_UPLOAD_ERROR=  CUSTOM_MESSAGE_BASE + 30;//上传失败
    public final static int MEDIA_UPLOAD_CANCEL=  CUSTOM_MESSAGE_BASE + 31;//上传取消
    public final static int SD_CARD_UNMOUNTED=  CUSTOM_MESSAGE_BASE + 32;
    public final static int DELETE_CAMERA_MEDIA=  CUSTOM_MESSAGE_BASE + 33;//删除照相机视频
    public final static int REFRESH_LIKE_NUM=  CUSTOM_MESSAGE_BASE + 34;//更新赞数
    public final static int DELETE_DISCOVERY_ITEM=  CUSTOM_MESSAGE_BASE + 35;//删除发现页面item
    public final static int APP_HTTP_NET_ERROR= CUSTOM_MESSAGE_BASE+36;
    public final static int DELETE_DOWNLOADED_MEDIA_FROM_BG=CUSTOM_MESSAGE_BASE+37;
    public final static int UPDATE_FILE_DOWNLOAD_COMPLETE=CUSTOM_MESSAGE_BASE+38;
    public final static int DELETE_SHARE=CUSTOM_MESSAGE_BASE+39;
    /**
     * Offsets jump here from 39 to 42, and 41 is never assigned, so it is free for a new code.
     */
    public final static int OPEN_ALBUM_FROM_CAMERA_PREVIEW=CUSTOM_MESSAGE_BASE+42; //从拍摄页面跳转到相册tab
    public final static int OPEN_CAMERA_PREVIEW_FROM_ALBUM=CUSTOM_MESSAGE_BASE+43; //从相册跳转到拍摄页面
    public final static int DELETE_DOWNLOADED_MUSIC=CUSTOM_MESSAGE_BASE+44;// 删除下载音乐item
    public final static int MAIN_TAB_BAR_HIDE=CUSTOM_MESSAGE_BASE+45;// 隐藏主页面 tabbar
    public final static int MAIN_TAB_BAR_SHOW=CUSTOM_MESSAGE_BASE+46;// 显示主页面 tabbar
    /**
     * Declared after offset 46, but its value is 10040, between DELETE_SHARE at 10039 and the
     * unused 10041.
     */
    public final static int CHECK_NEW_VERSION_REMINDER=CUSTOM_MESSAGE_BASE+40;// 检查是否有更新提醒

    /**
     * EXPORT_1080 is 10047 and EXPORT_4K is 10048; these are ordinary integers that share set
     * bits, so combining them with bitwise OR would not keep them apart.
     */
    public final static int EXPORT_1080=CUSTOM_MESSAGE_BASE+47;// 中间变量标志位, 是否是导出1080p视频
    public final static int EXPORT_4K=CUSTOM_MESSAGE_BASE+48;// 同上
    public final static int PUBLISH_SUCCESS=CUSTOM_MESSAGE_BASE+49;// 发布成功
    public final static int WX_RESPONSE=CUSTOM_MESSAGE_BASE+50;// 微信回调
    /**
     * Offset 51 is skipped, so DELETE_SELF_PUBLISH is 10052, directly after WX_RESPONSE at 10050.
     */
    public final static int DELETE_SELF_PUBLISH=CUSTOM_MESSAGE_BASE+52;// 删除上传成功
    public final static int SYNC_DISCOVERY_CHANNEL=CUSTOM_MESSAGE_BASE+53;// 强制同步一次频道
    public final static int SELECT_LOCAL_VIDEO_FOR_IMPORT=CUSTOM_MESSAGE_BASE+54;// 选择相册页面的视频
    public final static int SELECT_LOCAL_IMAGE_FOR_IMPORT=CUSTOM_MESSAGE_BASE+55;// 选择相册页面的图片
    public final static int REFRESH_DISCOVERY_CHANNEL_STATUS=CUSTOM_MESSAGE_BASE+56;// 刷新channel的状态
    /**
     * Offset 57 is skipped, so REFRESH_SHARE_NUM is 10058.
     */
    public final static int REFRESH_SHARE_NUM=CUSTOM_MESSAGE_BASE+58;// 刷新shared num
    public final static int REFRESH_EXPORT_TYPE=CUSTOM_MESSAGE_BASE+59;// 刷新export type
    public final static int SHOW_GUIDE_ON_MAIN_PAGE=CUSTOM_MESSAGE_BASE+60;// 显示主页面引导图片
    public final static int SHARE_PLATFORM_CLICK= CUSTOM_MESSAGE_BASE+61;// 主动点击分享
    public final static int SELECT_MUSIC_FOR_EDITOR= CUSTOM_MESSAGE_BASE+62;// 选择音乐导入编辑页面
    public final static int UPDATE_OTG_DEVICE_STATUS= CUSTOM_MESSAGE_BASE+63;// 刷新otg device 状态
    public final static int UPDATE_LOCAL_LIST_DUE_OTG_OP= CUSTOM_MESSAGE_BASE+64;// 本地otg 操作引起的本地列表更新
    public final static int UPDATE_OTG_LIST_DUE_TO_DELETE_LOCAL= CUSTOM_MESSAGE_BASE+65;// 删除本地视频引起的otg列表更新
    public final static int ABANDON_RECORDING_FILE=CUSTOM_MESSAGE_BASE+66;// 废弃录像文件
    public final static int SAVE_RECORDING_FILE=CUSTOM_MESSAGE_BASE+67;// 保存文件
    public final static int PUBLISH_TO_WB_SUCCESS=CUSTOM_MESSAGE_BASE+68;
    public final static int WB_ACCESS_TOKEN_INVALIDATE=CUSTOM_MESSAGE_BASE+69;// wb access token 过期
    public final static int SHOW_IMPORT_DIALOG_FOR_PHONE=CUSTOM_MESSAGE_BASE+70;// 显示导入资源文件
    public final static int DELETE_SAMPLE_MEDIA=CUSTOM_MESSAGE_BASE+71;// 删除sample media
    public final static int FETCH_AD_AND_SAMPLE_FINISHED=CUSTOM_MESSAGE_BASE+72;// 拉取广告和样例视频结束
    public final static int JUMP_TO_WIFI_CONNECTION_PAGE=CUSTOM_MESSAGE_BASE+73;// jump to wifi connection page
    public final static int MAIN_ACTIVITY_ON_RESUME=CUSTOM_MESSAGE_BASE+74; // mainactivity onresume
    public final static int STITCHING_COMPLETED=CUSTOM_MESSAGE_BASE+75; // 拼接完成
    public final static int ENTER_PLAYER_FROM_OTG=CUSTOM_MESSAGE_BASE+76;   // 从otg进入播放器
    /**
     * The highest code in use is 10077; a new code can take offset 78 or one of the unused gaps.
     */
    public final static int CLUSTER_STITCHING_COMPLETED=CUSTOM_MESSAGE_BASE+77; // 组拼接

}
