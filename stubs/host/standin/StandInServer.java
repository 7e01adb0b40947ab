/*
 * Serves the files under root over HTTP on localhost at PORT, answering 200 with the file's bytes
 * or 404.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the app's update server: serves the files of one folder over HTTP on this machine,
 * at the port that the app's update and instruction addresses name (R.string.update_url,
 * R.string.html_url). A missing file is a 404.
 */
public class StandInServer {
    public static final int PORT = 18659;
    /** The folder that the start serves: an update document with no newer app, and instruction pages. */
    public static final File CONTENT = new File("stubs/server");

    private final HttpServer mServer;

    public StandInServer(File root) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        mServer.createContext("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath());
            if (file.isFile()) {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(body);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }
}
