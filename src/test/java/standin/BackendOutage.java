package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.backend.BackendServer;

/** Takes the backend stand-in off its port for a while (the app's setting keeps pointing there). */
public final class BackendOutage {

    public interface Work {
        void run() throws Exception;
    }

    private BackendOutage() {
    }

    /** Nothing listens on the backend's port while the work runs. */
    public static void down(Work work) throws Exception {
        replaced(null, work);
    }

    /** Something that is not the backend answers every request with this body while the work runs. */
    public static void replaced(String body, Work work) throws Exception {
        int port = StandIns.backend.port();
        StandIns.backend.stop();
        HttpServer other = null;
        try {
            if (body != null) {
                other = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
                other.createContext("/", exchange -> {
                    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                    exchange.sendResponseHeaders(200, bytes.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(bytes);
                    }
                });
                other.start();
            }
            work.run();
        } finally {
            if (other != null) {
                other.stop(0);
            }
            File workDir = Files.createTempDirectory("backend-work").toFile();
            StandIns.backend = BackendServer.start(port, new File("stubs/data/backend"), workDir);
        }
    }
}
