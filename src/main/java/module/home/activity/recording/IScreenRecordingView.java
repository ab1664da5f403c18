package module.home.activity.recording;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import module.protocol.RenderMode;

/**
 * The boolean results of startRecording and switchAudio gate the presenter's state. A refused
 * start leaves recording off. A refused audio switch is not saved as a preference.
 */
public interface IScreenRecordingView {

    /**
     * 切换视频比例
     */
    void changePlayerRatio(int index, @RatioType int ratio);

    /**
     * 初始化渲染模式item
     *
     * @param rms 可选的渲染模式
     */
    void initRenderMode(RenderMode[] rms);

    /**
     * 切换渲染模式
     */
    void changeRenderMode(RenderMode rm);

    /**
     * 初始化播放速率列表。
     */
    void initPlaySpeed(int[] iconResIds, int[] bIconResIds);

    /**
     * 切换播放速率
     */
    void changeSpeedParams(int pos, float speed);

    /**
     * 显示播放速率的调节面板。
     */
    void showSpeedParams();

    /**
     * 隐藏播放速率的调节面板。
     */
    void hideSpeedParams();

    /**
     * 通知ui开始录屏。
     *
     * @return true     允许录屏
     * false    不允许录屏
     */
    boolean startRecording();

    /**
     * 通知ui暂停录屏。
     */
    void pauseRecording();

    /**
     * 通知ui继续录屏。
     */
    void continueRecording();

    /**
     * 显示设置面板
     */
    void showSettingPanel();

    /**
     * 关闭设置面板
     */
    void hideSettingPanel();

    /**
     * 开始播放
     */
    void playVideo();

    /**
     * 暂停播放
     */
    void pauseVideo();

    /**
     * 切换视频渲染模式选择面板。
     *
     * @param isOn true     打开，false   关闭
     */
    void switchRenderModePanel(boolean isOn);

    /**
     * 关闭或打开陀螺仪。
     *
     * @param isOn true     打开，false   关闭
     */
    void switchGyro(boolean isOn);

    /**
     * 关闭或打开录音
     *
     * @param allow true    录，false   不录
     */
    boolean switchAudio(boolean allow);

    /**
     * 关闭或打开水印
     */
    void switchWatermark(boolean allow);

    /**
     * ui更新正在录制的编辑的时间。
     *
     * @param ms 时间为毫秒数
     */
    void updateRecordingDuration(long ms);

    /**
     * ui更新正在播放的时间。
     */
    void updateVideoPlayTime();

    /**
     * Source-only marker for ints holding one of the RATIO_ values. Nothing checks it at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface RatioType{}

    /**
     * The presenter stores these as the values of its index map. The constructor reads that map
     * back by key 0..size-1, so keep these three distinct.
     */
    int RATIO_1_1 = 0;
    int RATIO_16_9 = 1;
    int RATIO_9_16 = 2;

    /**
     * Playback speed factors, e.g. SPEED_1_8_X is 1/8 = 0.125. The presenter matches speeds by
     * exact float equality, so use these constants rather than recomputed values.
     */
    float SPEED_1_8_X = 0.125f;
    float SPEED_1_4_X = 0.25f;
    float SPEED_1_2_X = 0.5f;
    float SPEED_1_X = 1.0f;
    float SPEED_2_X = 2.0f;
    float SPEED_4_X = 4.0f;
    float SPEED_8_X = 8.0f;
}
