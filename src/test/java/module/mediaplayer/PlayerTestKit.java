package module.mediaplayer;

import android.app.Activity;
import android.content.Intent;

import bootstrap.appContainer.AppStorageManager;

import com.zenrinex.android.media.Mp4Fixture;
import com.zenrinex.android.media.PlatformUtils;
import com.zenrinex.madv.media.MVMedia;

import java.io.File;
import java.nio.file.Files;

import module.home.activity.VideoPlayerActivity;

import org.robolectric.RuntimeEnvironment;

import standin.Screens;

/** What the editing, export and recording tests share: a camera video and its player. */
public final class PlayerTestKit {
    private PlayerTestKit() {
    }

    /**
     * A video as the camera records and the app downloads it: 2 s of 2304x1152 at 30 fps with
     * sound, gyro data and display mode in the madv box, then the stitching LUT appended.
     */
    public static File cameraVideo(File file) throws Exception {
        file.getParentFile().mkdirs();
        byte[] madv = Mp4Fixture.box("madv",
                Mp4Fixture.box("GYRA", new byte[60 * 36]),
                Mp4Fixture.box("DISP", new byte[]{3}));
        Mp4Fixture.write(file, 2304, 1152, 60, true, madv);
        byte[] lut = Files.readAllBytes(new File("stubs/data/camera/FL0/lut.bin").toPath());
        PlatformUtils.writeMadVData(file.getPath(), lut, lut.length);
        return file;
    }

    /** A camera video downloaded into the album, as the catalogue keeps it. */
    public static MVMedia downloadedVideo(String name, int seconds) throws Exception {
        MVMedia media = MVMedia.create();
        media.setLocalPath(cameraVideo(new File(AppStorageManager.getAlbumDir(), name)).getPath());
        media.setMediaType(1);
        media.setVideoDuration(seconds);
        media.setDownloadStatus(MVMedia.STATUS_DONE);
        media.save();
        return media;
    }

    /** The intent the gallery builds to play a local video. */
    public static Intent playerIntent(MVMedia media) {
        return new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
                .putExtra("MEDIA_FROM", 1).putExtra("VIDEO_URI", media.getLocalPath())
                .putExtra("MV_MEDIA", media).putExtra("TOP_BAR_MODEL", 3).putExtra("PLAYER_MODEL", 1)
                .putExtra("WATCH_MODEL", 1);
    }

    /** Waits until the screen's video player has its renderer and has started to prepare. */
    public static void waitForPlayer(Activity screen) {
        final VideoPlayerControlView view = Screens.find(screen.getWindow().getDecorView(), VideoPlayerControlView.class);
        Screens.waitFor("the player", () -> view.getPlayState() != com.zenrinex.android.media.MediaPlayer.State.IDLE);
    }
}
