/*
 * Drives the full-screen recording screen over a downloaded clip. The screen is started through
 * its own startActivity helper from a plain host activity, with the params packed into the intent.
 * After two taps on the record control and a tap on finish, the test checks that no further screen
 * is opened and that the source file is still on disk.
 */
package module.home.activity;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.Screens.open;

import android.app.Activity;

import com.zenrinex.madv.R;
import com.zenrinex.madv.media.MVMedia;

import java.io.File;

import module.mediaplayer.PlayerTestKit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordingScreenActivityWholeTest {

    @Test
    public void theFullScreenVariantNeverHandsTheSourceVideoToThePreview() throws Exception {
        MVMedia media = PlayerTestKit.downloadedVideo("VID_0008.MP4", 2);
        // endPos equals totalDuration, so the selected range runs to the very end of the clip.
        RecordingScreenActivity.RecordingParams params = new RecordingScreenActivity.RecordingParams();
        params.videoPath = media.getLocalPath();
        params.endPos = 2000;
        params.totalDuration = 2000;
        params.renderMode = 3;
        Activity host = Robolectric.setupActivity(Activity.class);
        RecordingScreenActivityWhole.startActivity(host, params);
        // On a Robolectric host, startActivity only records the intent on the host's shadow. open
        // builds the screen from that recorded intent, so the screen reads whatever extras
        // startActivity packed.
        RecordingScreenActivityWhole screen = open(RecordingScreenActivityWhole.class,
                shadowOf(host).getNextStartedActivity());
        PlayerTestKit.waitForPlayer(screen);

        // The record control is tapped twice before finish. The assertions below then require that
        // no activity was started and that the source file remains.
        screen.findViewById(R.id.iv_record_control).performClick();
        screen.findViewById(R.id.iv_record_control).performClick();
        screen.findViewById(R.id.tv_finish).performClick();
        // This screen records nothing of its own, so there is no recording to preview (and the
        // preview's cancel would delete what it is given).
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertTrue(new File(media.getLocalPath()).exists());
    }
}
