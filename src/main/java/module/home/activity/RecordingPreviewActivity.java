/*
 * Plays back a just-recorded temporary video, adding Cancel and Save actions to the inherited
 * player screen. Saving renames the .tmp file to its final name, passes it to the media scanner
 * and then offers Finish or Share in a bottom dialog. Cancel and Back both ask for confirmation,
 * and giving up deletes the file unless mSaved shows it was already saved.
 */
package module.home.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zenrinex.madv.R;

import foundation.helper.FilesUtils;

import java.io.File;

import module.utils.MediaScannerUtil;

import uikit.component.ToastUtil;
import uikit.component.Util;
import uikit.component.base.BottomTextDialog;

public class RecordingPreviewActivity extends VideoPlayerNormalActivity {

    /**
     * Set only after a successful rename. Once it is true, giving up leaves the renamed file in
     * place.
     */
    private boolean mSaved;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getViewById(R.id.tv_cancel, this);
        getViewById(R.id.tv_save, this);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.tv_cancel) {
            checkBeforeExit();
        } else if (id == R.id.tv_save) {
            saveFile();
        } else super.onClick(v);
    }

    private void saveFile() {
        // Playback is paused before the file being played is renamed.
        if (videoPlaying) {
            pauseVideoPlayer();
        }
        File sourceFile = new File(playURI);
        boolean isSuccess = false;
        String newPath = null;
        File newFile= null;
        // Only a file that Util.isValidFile accepts and whose path contains .tmp is renamed. The
        // new path cuts everything from the last .tmp onward, so /a/clip.mp4.tmp becomes
        // /a/clip.mp4. Any other path, or a renameTo that returns false, leaves isSuccess false
        // and shows the failure toast.
        if (Util.isValidFile(sourceFile) && playURI.lastIndexOf(".tmp") >= 0) {
            newPath = playURI.substring(0, playURI.lastIndexOf(".tmp"));
            newFile = new File(newPath);
            isSuccess = sourceFile.renameTo(newFile);
        }
        if (isSuccess) {
            MediaScannerUtil.scan(newFile);
            mWillPlayOnResume = false;
            mSaved = true;
            // From here playURI names the renamed file, so Share and the give-up check both act on
            // the saved path.
            playURI = newPath;
            String string = getString(R.string.recording_success_and_save_to_album, "/DCIM/MadV360ScreenShot/");
            BottomTextDialog.obtain(this)
                    .title(string)
                    .showStatusImg(true)
                    .showContent(false)
                    .statusImg(R.drawable.save_success_icon)
                    .negative(R.string.finish)
                    .negative(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    }).positive(R.string.media_edit_complete_share)
                    .dismissOnOkClick(false)
                    .positive(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Util.shareBySystem(RecordingPreviewActivity.this, playURI);
                        }
                    }).show();
        } else ToastUtil.toastShow(R.string.save_fail_pls_retry);
    }

    /**
     * Cancel and Back both come here, so every exit the user starts goes through the same
     * confirmation.
     */
    private void checkBeforeExit() {
        BottomTextDialog.obtain(this)
                .content(R.string.r_u_sure_give_up)
                .title(R.string.system_remider_text)
                .positive(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Giving up deletes the recorded file before leaving, unless it was saved.
                        if (!mSaved) FilesUtils.delete(playURI);
                        finish();
                    }
                }).show();
    }

    @Override
    public void onBackPressed() {
        checkBeforeExit();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_recording_preview;
    }

    /**
     * The recording path is passed under the extra key VIDEO_URI, the only data this screen is
     * given.
     */
    public static void startActivity(final Activity activity, String uri) {
        Intent intent = new Intent(activity, RecordingPreviewActivity.class);
        intent.putExtra("VIDEO_URI", uri);
        activity.startActivity(intent);
    }
}
