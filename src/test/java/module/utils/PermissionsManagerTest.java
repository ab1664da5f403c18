/*
 * Checks PermissionsManager through a Recorder that appends each callback to a string, so the
 * number and order of calls show in one assertion. The first test covers an already granted
 * permission and one asked for and answered through notifyPermissionsChange. It also covers a
 * second answer after the action is done and an undeclared permission. The second test covers an
 * empty answer, as from an interrupted dialog.
 */
package module.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PermissionsManagerTest {

    /**
     * Records "granted;" for onGranted and "denied <permission>;" for each denial. It starts
     * empty, so "" means no callback ran yet.
     */
    private static class Recorder extends PermissionsResultAction {
        String result = "";

        @Override
        public void onGranted() {
            result += "granted;";
        }

        @Override
        public void onDenied(String permission) {
            result += "denied " + permission + ";";
        }
    }

    /** Granted at once; otherwise asked and answered through notifyPermissionsChange; undeclared counts as denied. */
    @Test
    public void grantAndDeny() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Application app = activity.getApplication();
        String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        String audio = Manifest.permission.RECORD_AUDIO;
        PermissionsManager manager = PermissionsManager.getInstance();

        // With storage already granted, the request completes at once without asking.
        shadowOf(app).grantPermissions(storage);
        Recorder granted = new Recorder();
        manager.requestPermissionsIfNecessaryForResult(activity, new String[]{storage}, granted);
        assertEquals("granted;", granted.result);

        shadowOf(app).denyPermissions(audio);
        Recorder asked = new Recorder();
        manager.requestPermissionsIfNecessaryForResult(activity, new String[]{storage, audio}, asked);
        assertEquals("", asked.result);
        // Only the missing audio permission is requested; the granted storage permission is left
        // out.
        assertArrayEquals(new String[]{audio}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        manager.notifyPermissionsChange(new String[]{audio}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("denied " + audio + ";", asked.result);
        // A later answer reaches no finished action.
        manager.notifyPermissionsChange(new String[]{audio}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("denied " + audio + ";", asked.result);

        Recorder undeclared = new Recorder();
        manager.requestPermissionsIfNecessaryForResult(activity, new String[]{Manifest.permission.READ_CONTACTS}, undeclared);
        assertEquals("denied " + Manifest.permission.READ_CONTACTS + ";", undeclared.result);
    }

    /** A permission dialog interrupted (empty answer arrays) denies the waiting action. */
    @Test
    public void interruptedDialogDenies() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String camera = Manifest.permission.CAMERA;
        shadowOf(activity.getApplication()).denyPermissions(camera);
        Recorder asked = new Recorder();
        PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(activity, new String[]{camera}, asked);
        // Empty arrays, as an interrupted dialog delivers, still finish the waiting action with a
        // denial of camera.
        PermissionsManager.getInstance().notifyPermissionsChange(new String[0], new int[0]);
        assertEquals("denied " + camera + ";", asked.result);
    }
}
