// Starts the stand-ins for what the app talks to on this machine (the backend server and the camera
// device) and points the app's settings at them. Used by the tests and the start harness; call
// start() before any app class reads its settings (the tests' standin.TestApp does, before
// ElephantApp.onCreate; the start harness in a @BeforeClass).
package standin;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

import com.zenrinex.madv.connection.AMBARequest;

import standin.backend.BackendServer;
import standin.camera.CameraStandIn;

public final class StandIns {

    public static BackendServer backend;
    public static CameraStandIn camera;

    private StandIns() {
    }

    /**
     * Starts both once (per class loader): the backend on a free port over stubs/data/backend, the
     * camera on its fixed ports over a fresh copy of stubs/data/camera.
     */
    public static synchronized void start() throws IOException {
        if (backend == null) {
            File work = Files.createTempDirectory("backend-work").toFile();
            backend = BackendServer.start(0, new File("stubs/data/backend"), work);
            System.setProperty("madv.api.url", backend.apiUrl());
            System.setProperty("madv.h5.url", backend.apiUrl());
            System.setProperty("madv.wb.url", backend.socialUploadUrl());
        }
        if (System.getProperty("madv.location") == null) {
            // the location stand-in's fix (read once, so set before any test starts the app)
            System.setProperty("madv.location", "39.9042,116.4074");
        }
        if (camera == null) {
            System.setProperty("madv.camera.host", "127.0.0.1");
            waitForCameraPorts();
            camera = CameraStandIn.start(copyOf(new File("stubs/data/camera")));
        }
    }

    /** Another run on this machine may hold the camera's fixed ports: wait (up to 10 minutes) until they are free. */
    private static void waitForCameraPorts() {
        int[] ports = {AMBARequest.COMMAND_PORT, AMBARequest.DATA_PORT, AMBARequest.HTTP_PORT, AMBARequest.RTSP_PORT};
        for (int i = 0; i < 600; i++) {
            boolean free = true;
            for (int port : ports) {
                try (ServerSocket socket = new ServerSocket(port)) {
                    socket.setReuseAddress(true);
                } catch (IOException e) {
                    free = false;
                }
            }
            if (free) {
                return;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** A fresh copy of a data folder in a temporary folder, so that a run may change it. */
    public static File copyOf(File source) throws IOException {
        File to = Files.createTempDirectory(source.getName()).toFile();
        copy(source, to);
        return to;
    }

    /** The camera's folders (its card, firmware folder) back as stubs/data/camera has them. */
    public static void resetCamera() throws IOException {
        Path root = camera.root().toPath();
        try (Stream<Path> paths = Files.walk(root)) {
            for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                if (!path.equals(root)) {
                    Files.delete(path);
                }
            }
        }
        copy(new File("stubs/data/camera"), root.toFile());
    }

    private static void copy(File source, File dest) throws IOException {
        Path from = source.toPath();
        Path to = dest.toPath();
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
