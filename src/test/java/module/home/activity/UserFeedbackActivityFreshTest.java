/*
 * Tests the feedback form. setUp calls agreedAndGranted and builds a fresh screen, write fills the
 * content and email fields, and send taps send and then answers the consent dialog it raises. One
 * test checks that an agreed submission reaches the backend's received list with question, email
 * and an app version, and that the screen closes with the success toast. The other checks that
 * empty content never gets to the dialog, that a declined dialog adds no entry, and that a backend
 * outage leaves the screen open.
 */
package module.home.activity;

import static module.home.HomeTestSupport.agreedAndGranted;
import static module.home.HomeTestSupport.app;
import static module.home.HomeTestSupport.latestDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static standin.Screens.idle;
import static standin.Screens.waitFor;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.zenrinex.madv.R;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.BackendOutage;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class UserFeedbackActivityFreshTest {

    private Activity feedback;

    @Before
    public void setUp() {
        agreedAndGranted();
        // setup() runs create, start, resume and visible, so the clicks below reach a laid-out
        // window.
        feedback = Robolectric.buildActivity(UserFeedbackActivityFresh.class).setup().get();
    }

    private void write(String question) {
        ((EditText) feedback.findViewById(R.id.et_content)).setText(question);
        ((EditText) feedback.findViewById(R.id.et_email)).setText("user@example.com");
    }

    private void send(boolean agree) {
        feedback.findViewById(R.id.tv_send).performClick();
        // latestDialog must be the consent dialog raised by the send tap: tv_ok agrees and
        // tv_cancel declines.
        latestDialog().findViewById(agree ? R.id.tv_ok : R.id.tv_cancel).performClick();
    }

    /** Text and e-mail sent with the device details once the user agrees; the screen closes. */
    @Test
    public void agreedFeedbackIsStored() throws Exception {
        write("The stitching line is visible.");
        assertEquals("370", ((TextView) feedback.findViewById(R.id.tv_content_count)).getText().toString());
        // The count before sending is the index the new submission will occupy. get(stored) below
        // therefore reads this test's entry even when earlier tests left others in the list.
        int stored = StandIns.backend.received("feedback").size();
        send(true);
        // Waits until the screen closes before reading the received list, because the submission
        // is not recorded at the moment of the tap.
        waitFor("closed", feedback::isFinishing);
        Map<String, String> sent = StandIns.backend.received("feedback").get(stored);
        assertEquals("The stitching line is visible.", sent.get("question"));
        assertEquals("user@example.com", sent.get("email"));
        assertNotNull(sent.get("app_version"));
        assertEquals(app().getString(R.string.feedback_success), ShadowToast.getTextOfLatestToast());
    }

    /** Empty text is refused before the consent dialog; a declined consent or an unreachable server sends nothing. */
    @Test
    public void feedbackNotSent() throws Exception {
        int stored = StandIns.backend.received("feedback").size();
        feedback.findViewById(R.id.tv_send).performClick();
        // With no text written, a toast is expected and latestDialog must be null, so the content
        // check runs before the consent dialog is built.
        idle(100);
        assertEquals(app().getString(R.string.pls_input_feedback_content), ShadowToast.getTextOfLatestToast());
        assertNull(latestDialog());

        write("Exports stop at 99%.");
        send(false);
        idle(500);
        // Declining leaves the count exactly where it was before any send.
        assertEquals(stored, StandIns.backend.received("feedback").size());
        // BackendOutage.down runs the block while the backend cannot be reached. An agreed send
        // inside it must not close the screen.
        BackendOutage.down(() -> {
            send(true);
            idle(1000);
        });
        assertFalse(feedback.isFinishing());
    }
}
