// Stands in for the platform part of android.net.Network.openConnection (Android's network-bound
// URL connection, whose libcore calls the JVM lacks): the URL is opened with the JVM's own
// connection, over this machine's network.
package standin.net;

import android.net.Network;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

@Implements(Network.class)
public class ShadowNetworkConnection extends ShadowNetwork {

    @Implementation
    protected URLConnection openConnection(URL url) throws IOException {
        return url.openConnection();
    }
}
