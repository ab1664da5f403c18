package module.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.Network;

import com.zenrinex.madv.connection.MVCameraClient;
import com.zenrinex.madv.media.MVMedia;

import java.io.File;
import java.io.FileOutputStream;

import module.imagepicker.view.CameraVideoItemView;

import org.robolectric.RuntimeEnvironment;

import standin.Screens;

/**
 * What the media-screen tests share: the camera session as the home screen opens it, the
 * gallery's camera cells and a camera panorama.
 */
public final class MediaScreensKit {

    private MediaScreensKit() {
    }

    /**
     * The camera session as the home screen opens it on the camera's Wi-Fi. Downloads from the
     * camera bind to a Wi-Fi network when the phone lists one; here the phone lists none.
     */
    public static void connectCamera() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        for (Network network : connectivity.getAllNetworks()) {
            if (connectivity.getNetworkInfo(network).getType() == ConnectivityManager.TYPE_WIFI) {
                shadowOf(connectivity).removeNetwork(network);
            }
        }
        MVCameraClient client = MVCameraClient.getInstance();
        if (client.getState() != MVCameraClient.STATE_DISCONNECTED) {
            client.disconnectCamera();
            Screens.waitFor("the camera let go", () -> client.getState() == MVCameraClient.STATE_DISCONNECTED);
        }
        client.connectCamera();
        Screens.waitFor("the camera connected", () -> client.getState() == MVCameraClient.STATE_CONNECTED);
    }

    /** The gallery's cell of a camera file, once shown. */
    public static CameraVideoItemView cameraItem(Activity activity, String name) {
        for (CameraVideoItemView item : Screens.findAll(activity.getWindow().getDecorView(), CameraVideoItemView.class)) {
            MVMedia media = (MVMedia) Screens.field(item, CameraVideoItemView.class, "mMvMedia");
            if (item.isShown() && media != null && media.getRemotePath().endsWith(name)) {
                return item;
            }
        }
        return null;
    }

    /** A 2:1 panorama as the camera writes it, shot at 22.5° S, 114.25° E. */
    public static File panorama(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(2048, 1024, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_MODEL, "360 Camera");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "22/1,30/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "S");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "114/1,15/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        exif.saveAttributes();
        return file;
    }
}
