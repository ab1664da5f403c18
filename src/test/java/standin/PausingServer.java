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
 * A file host on a free port for the downloader tests: each request gets 768 KiB from where its
 * Range starts and then waits until release(), after which it gets the rest.
 */
public final class PausingServer implements AutoCloseable {

    public final byte[] content = new byte[4 * 512 * 1024];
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
                int pause = Math.min(content.length, from + 3 * 256 * 1024);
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

    /** The waiting responses go on, and later ones don't wait. */
    public void release() {
        release.countDown();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
