package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * A file host on a free port for the downloader tests: the first request gets half the file and
 * then waits until release(); a request with a Range gets the rest from there.
 */
public final class PausingServer implements AutoCloseable {

    public final byte[] content = new byte[3 * 512 * 1024];
    /** The Range header of each request ("null" when there was none). */
    public final List<String> ranges = new CopyOnWriteArrayList<>();
    public final String url;
    private final CountDownLatch release = new CountDownLatch(1);
    private final HttpServer server;

    public PausingServer(String name) throws IOException {
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) (i * 31);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/" + name, exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            ranges.add(String.valueOf(range));
            exchange.sendResponseHeaders(range == null ? 200 : 206, content.length - from);
            OutputStream out = exchange.getResponseBody();
            try {
                int pause = from == 0 ? content.length / 2 : from;
                out.write(content, from, pause - from);
                out.flush();
                release.await(20, TimeUnit.SECONDS);
                out.write(content, pause, content.length - pause);
                exchange.close();
            } catch (IOException | InterruptedException ignored) {
                // the client hung up
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** The first response goes on. */
    public void release() {
        release.countDown();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
