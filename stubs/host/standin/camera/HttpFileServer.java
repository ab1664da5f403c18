// Stands in for the camera's HTTP media server: GET and HEAD of the files on its storage, with
// byte ranges (206, 416). /DCIM/... is on the SD card; full camera paths /tmp/SD0/... work too.
package standin.camera;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class HttpFileServer {

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final ServerSocket mServer;
    private final CameraStandIn mCamera;

    HttpFileServer(int port, CameraStandIn camera) throws IOException {
        mServer = new ServerSocket(port);
        mCamera = camera;
        CameraStandIn.daemon("camera-http", new Runnable() {
            @Override
            public void run() {
                while (!mServer.isClosed()) {
                    try {
                        final Socket socket = mServer.accept();
                        CameraStandIn.daemon("camera-http-client", new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        });
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        });
    }

    int port() {
        return mServer.getLocalPort();
    }

    void stop() {
        CameraStandIn.close(mServer);
    }

    private void serve(Socket socket) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            OutputStream out = socket.getOutputStream();
            String requestLine = in.readLine();
            if (requestLine == null) {
                return;
            }
            String range = null;
            String line;
            while ((line = in.readLine()) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Range")) {
                    range = line.substring(colon + 1).trim();
                }
            }
            String[] parts = requestLine.split(" ");
            String method = parts[0];
            String path = parts.length > 1 ? URLDecoder.decode(parts[1].replaceAll("\\?.*$", ""), "UTF-8") : "/";
            File file;
            try {
                file = mCamera.local(path.startsWith("/tmp/") ? path : "/tmp/SD0" + path);
            } catch (IOException e) {
                file = null;
            }
            if (!"GET".equals(method) && !"HEAD".equals(method)) {
                head(out, "405 Method Not Allowed", 0, null);
                return;
            }
            if (file == null || !file.isFile()) {
                head(out, "404 Not Found", 0, null);
                return;
            }
            long length = file.length();
            long start = 0;
            long end = length - 1;
            String status = "200 OK";
            if (range != null) {
                Matcher matcher = RANGE.matcher(range);
                if (matcher.matches()) {
                    start = Long.parseLong(matcher.group(1));
                    if (!matcher.group(2).isEmpty()) {
                        end = Math.min(end, Long.parseLong(matcher.group(2)));
                    }
                    if (start >= length || start > end) {
                        head(out, "416 Range Not Satisfiable", 0, "Content-Range: bytes */" + length);
                        return;
                    }
                    status = "206 Partial Content";
                }
            }
            long count = end - start + 1;
            head(out, status, count, status.startsWith("206") ? "Content-Range: bytes " + start + "-" + end + "/" + length : null);
            if ("GET".equals(method)) {
                try (RandomAccessFile data = new RandomAccessFile(file, "r")) {
                    data.seek(start);
                    byte[] buffer = new byte[64 * 1024];
                    while (count > 0) {
                        int read = data.read(buffer, 0, (int) Math.min(buffer.length, count));
                        if (read < 0) {
                            break;
                        }
                        out.write(buffer, 0, read);
                        count -= read;
                    }
                }
            }
            out.flush();
        } catch (IOException ignored) {
        } finally {
            CameraStandIn.close(socket);
        }
    }

    private static void head(OutputStream out, String status, long length, String extra) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append("\r\n")
                .append("Accept-Ranges: bytes\r\n")
                .append("Content-Length: ").append(length).append("\r\n")
                .append("Connection: close\r\n");
        if (extra != null) {
            head.append(extra).append("\r\n");
        }
        head.append("\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }
}
