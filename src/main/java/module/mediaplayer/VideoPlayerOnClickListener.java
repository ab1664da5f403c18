/*
 * Callback contract that a video player screen implements to receive taps on its control buttons
 * and drag events from its SpotSeekBar, with one method per control.
 */
package module.mediaplayer;

import android.view.View;

import uikit.component.SpotSeekBar;

/**
 * 视频播放器UI上按钮点击的事件接口
 *
 */
public interface VideoPlayerOnClickListener {

    void onBackClick(View v);

    void onPlayPauseClick(View view);

    void onEditClick(View view);

    void onMoreClick(boolean selected);

    void onShareClick(View view);

    void onSourceClick(View view);

    void onDeleteClick(View view);

    void onScreenShotClick();

    void onGyroPhoneClick();

    void onGyroAdjustClick();

    void onContentInfoClick();

    void onRecordingScreenClick();

    boolean onExportClick();

    void onDownloadClick(View view);

    void onWholeSplitClick(View view, int resId);

    void onPanBallClick(View view, int id);

    /**
     * The three seek bar methods receive the SpotSeekBar itself, along with the progress and
     * fromUser values that bar reports.
     */
    void onProgressChanged(SpotSeekBar seekBar, int progress, boolean fromUser);

    void onStartTrackingTouch(SpotSeekBar seekBar);

    void onStopTrackingTouch(SpotSeekBar seekBar);

}
