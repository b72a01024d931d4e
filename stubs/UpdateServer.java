// Stand-in for the update download server (download2_uk.php), which these machines lack.
// Run: java stubs/UpdateServer.java PORT FILE. It listens on 127.0.0.1:PORT, answers GET /download2_uk.php
// with the bytes of FILE, prints each request's query and answers 404 to any other path.
// It checks no licence and makes no key.
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class UpdateServer {

    public static void main(String[] args) throws Exception {
        Path file = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            if (!"GET".equals(exchange.getRequestMethod()) || !"/download2_uk.php".equals(exchange.getRequestURI().getPath())) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                System.out.println(exchange.getRequestURI().getRawQuery());
                byte[] body = Files.readAllBytes(file);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }
}
