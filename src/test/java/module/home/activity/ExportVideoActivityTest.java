/*
 * Exercises the export of a single video, started from the video player. exportFromPlayer opens
 * VideoPlayerActivity for a downloaded video, presses share and opens the ExportVideoActivity that
 * the player launched; exported lists what landed in the export album. The tests cover the written
 * file's metadata and the share chooser, a retry at a lower resolution after the encoder refuses
 * its first configuration, a refusal when free space is short, and removal of the partial file on
 * cancel. Each test waits on text on screen, such as finish, hints or percentages, because the
 * export runs asynchronously.
 */
package module.home.activity;

import static module.mediaplayer.PlayerTestKit.downloadedVideo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.Screens.open;
import static standin.Screens.waitFor;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import bootstrap.appContainer.AppStorageManager;

import com.zenrinex.android.media.MetaData;
import com.zenrinex.android.media.MetaDataParserFactory;
import com.zenrinex.madv.R;
import com.zenrinex.madv.media.MVMedia;

import foundation.helper.SystemInfo;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import module.mediaplayer.PlayerTestKit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;

import standin.Screens;

@RunWith(RobolectricTestRunner.class)
public class ExportVideoActivityTest {

    /** The player the gallery opens for a local video; its share button starts the export. */
    static ExportVideoActivity exportFromPlayer(MVMedia media) throws Exception {
        VideoPlayerActivity player = open(VideoPlayerActivity.class, PlayerTestKit.playerIntent(media));
        PlayerTestKit.waitForPlayer(player);
        // onShareClick finishes the player and starts the export screen. destroyFinished then
        // tears down the finished player before the export screen opens.
        player.onShareClick(null);
        assertTrue(player.isFinishing());
        Screens.destroyFinished();
        Intent export = shadowOf(player).getNextStartedActivity();
        assertEquals(ExportVideoActivity.class.getName(), export.getComponent().getClassName());
        return open(ExportVideoActivity.class, export);
    }

    static File[] exported() {
        File[] files = new File(AppStorageManager.getExportAlbumDir()).listFiles();
        // listFiles returns null when the folder does not exist yet, so an empty array keeps
        // length checks valid before any export.
        return files == null ? new File[0] : files;
    }

    @Test
    public void exportWritesTheMovieWithTheAppBoxesIntoTheExportAlbumAndShares() throws Exception {
        final ExportVideoActivity export = exportFromPlayer(downloadedVideo("VID_0001.MP4", 2));

        waitFor(() -> export.getString(R.string.finish).contentEquals(export.mTvCancel.getText()));
        File[] files = exported();
        assertEquals(1, files.length);
        // The exported name is fourteen digits followed by .mp4.
        assertTrue(files[0].getName().matches("\\d{14}\\.mp4"));
        // The metadata parser reads the written boxes back. A normal export keeps width 2304,
        // display mode 3 and a lutz-offset of 0.
        MetaData data = MetaDataParserFactory.create(files[0].getPath()).getMetaData();
        assertEquals(1, data.getInteger("is-MadV"));
        assertEquals(3, data.getInteger("disp-mode"));
        assertEquals(0, data.getLong("lutz-offset"));
        assertEquals(2304, data.getInteger("widt"));
        // ISO-8859-1 maps each byte to one char, so the spherical XML tag can be searched in the
        // raw file as plain text.
        assertTrue(new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.ISO_8859_1)
                .contains("<GSpherical:Stitched>true"));

        export.findViewById(R.id.tv_share).performClick();
        Intent chooser = shadowOf(export).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("video/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        export.mTvCancel.performClick();
        assertTrue(export.isFinishing());
    }

    @Test
    public void aCodecThatRefusesTheSizeGetsTheLowerResolutionOffer() throws Exception {
        // Registers an AVC encoder limited to 1024 by 1024 whose process copies input to output
        // unchanged.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1024, 1024,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    boolean refused;

                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        // Only the first configure throws. The first attempt fails, and a later
                        // configure, at the lower size, succeeds.
                        if (!refused) {
                            refused = true;
                            throw new IllegalArgumentException("size not supported");
                        }
                    }
                }));
        final ExportVideoActivity export = exportFromPlayer(downloadedVideo("VID_0002.MP4", 2));

        // The player's dialog is remembered so that the wait finds the error dialog that follows
        // it.
        final Dialog playerDialog = ShadowDialog.getLatestDialog();
        waitFor(() -> ShadowDialog.getLatestDialog() != playerDialog);
        assertEquals(export.getString(R.string.stitch_error_pls_retry), export.mTvHint.getText().toString());
        // tv_ok accepts the offer to retry.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();

        waitFor(() -> export.getString(R.string.finish).contentEquals(export.mTvCancel.getText()));
        // Accepting sets the 720 export limit, so the output width is 1440 instead of the 2304 of
        // a normal export.
        assertTrue(SystemInfo.getExportLimit720(export));
        assertEquals(1440, MetaDataParserFactory.create(exported()[0].getPath()).getMetaData().getInteger("widt"));
        export.mTvCancel.performClick();
    }

    @Test
    public void withoutSpaceForTheEstimateNothingIsWritten() throws Exception {
        // Hundreds of hours at this size need terabytes.
        final ExportVideoActivity export = exportFromPlayer(downloadedVideo("VID_0003.MP4", 2000000));

        // The hint shows that space is short, and no file has been written to the export album.
        waitFor(() -> export.getString(R.string.no_more_usable_space).contentEquals(export.mTvHint.getText()));
        assertEquals(0, exported().length);
        export.onBackPressed();
    }

    @Test
    public void cancelMidExportDeletesThePartialFile() throws Exception {
        final ExportVideoActivity export = exportFromPlayer(downloadedVideo("VID_0004.MP4", 2));
        // The pattern matches 1% to 99%, so the export is underway but not finished when cancel is
        // pressed.
        waitFor(() -> export.mTvExportProgress.getText().toString().matches("[1-9]\\d?%"));

        export.mTvCancel.performClick();
        // Cancelling mid-export asks for confirmation; tv_ok confirms.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();

        waitFor(export::isFinishing);
        // The screen finishing and the file's removal are awaited separately, because either can
        // come first.
        waitFor(() -> exported().length == 0);
    }
}
