// Stand-in for the video-mail upload server, which can't be had here: the JDK's own HTTP server on a loopback port.
package uploadserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * POST /api/upload_mobile.php?id=KEY stores the body as KEY.mp4 in the folder and answers 200;
 * without an id it answers 400, on any other path 404.
 */
public class UploadServer {

    public final File folder;
    private final HttpServer server;

    public UploadServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    // the value for the app's videomail.server setting
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        int status = 404;
        if (exchange.getRequestMethod().equals("POST") && exchange.getRequestURI().getPath().equals("/api/upload_mobile.php")) {
            status = 400;
            for (String param : (query == null) ? new String[0] : query.split("&")) {
                if (param.startsWith("id=") && param.length() > 3) {
                    Files.copy(exchange.getRequestBody(), new File(folder, param.substring(3) + ".mp4").toPath(), StandardCopyOption.REPLACE_EXISTING);
                    status = 200;
                }
            }
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }
}
