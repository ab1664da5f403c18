// Stands for a removable SD card beside the phone's primary storage, which Robolectric's Context
// does not offer (it lists one external files folder). insert(root) puts a card in: the app's
// folder on it is listed second by getExternalFilesDirs, as Android lists it, and Environment
// reports it removable; eject() takes it out. Registered in src/test/resources/robolectric.properties.
package standin.system;

import java.io.File;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;

@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ShadowRemovableStorage extends ShadowContextImpl {
    private static File sCardFilesDir;

    /** The card mounted at root; returns the app's files folder on it. */
    public static File insert(File root) {
        File dir = new File(root, "Android/data/" + RuntimeEnvironment.getApplication().getPackageName() + "/files");
        dir.mkdirs();
        ShadowEnvironment.setExternalStorageRemovable(dir, true);
        sCardFilesDir = dir;
        return dir;
    }

    public static void eject() {
        sCardFilesDir = null;
    }

    @Implementation
    @Override
    protected File[] getExternalFilesDirs(String type) {
        File[] dirs = super.getExternalFilesDirs(type);
        if (sCardFilesDir == null) {
            return dirs;
        }
        return new File[]{dirs[0], type == null ? sCardFilesDir : new File(sCardFilesDir, type)};
    }
}
