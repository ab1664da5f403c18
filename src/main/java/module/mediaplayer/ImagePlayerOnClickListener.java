/*
 * Thirteen callbacks: seven take the clicked View, onMoreClick takes a show flag,
 * onWholeSplitClick and onPanBallClick add an int, and the rest take no arguments.
 */
package module.mediaplayer;

import android.view.View;

/**
 * 相片播放界面的按钮点击侦听
 */

public interface ImagePlayerOnClickListener {
    void onBackClick(View view);

    void onEditClick(View view);

    void onMoreClick(boolean show);

    void onGyroPhoneClick();

    void onGyroAdjustClick();

    void onDownloadClick(View view);

    void onWholeSplitClick(View view, int flag);

    void onPanBallClick(View view, int mode);

    void onScreenShotClick();

    void onContentInfoClick();

    void onExportClick();

    void onShareClick(View view);

    void onDeleteClick(View view);
}
