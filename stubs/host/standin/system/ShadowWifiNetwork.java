// Stands in for the phone's per-network connections (android.net.Network.openConnection), which
// resolve and bind through the device's network stack and can't be had on this machine: a
// Robolectric shadow, registered in robolectric.properties, that opens the connection on this
// machine's own network, where the camera stand-in answers.
package standin.system;

import android.net.Network;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

@Implements(Network.class)
public class ShadowWifiNetwork extends ShadowNetwork {

    @Implementation
    protected URLConnection openConnection(URL url) throws IOException {
        return url.openConnection();
    }
}
