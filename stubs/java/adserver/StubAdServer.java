/*
 * Stand-in for the ad server, not the real one: on this machine's loopback it answers the SDK's
 * player script request (GET /?type=scm&aid=<package>, see ScSdkCache) with the stand-in player
 * script from a file, and anything else with 404.
 *
 * Start it from the project's root: java stubs/java/adserver/StubAdServer.java [port] [script]
 * (port 8080 and stubs/assets/smartplay/sdk.js unless given), then point the SDK at it with
 * ScBaseUrlProvider.setAll("127.0.0.1:" + port).
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

public class StubAdServer {

    private final HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();

    public StubAdServer(int port, final Path script) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String query = exchange.getRequestURI().getQuery();
                byte[] body = new byte[0];
                int status = 404;
                if ("/".equals(exchange.getRequestURI().getPath()) && query != null
                        && query.matches("type=scm&aid=[^&]+")) {
                    requests.incrementAndGet();
                    body = Files.readAllBytes(script);
                    status = 200;
                    exchange.getResponseHeaders().set("Content-Type", "application/javascript");
                }
                exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
    }

    public StubAdServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** How many player script requests have been answered. */
    public int requests() {
        return requests.get();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path script = Paths.get(args.length > 1 ? args[1] : "stubs/assets/smartplay/sdk.js");
        StubAdServer server = new StubAdServer(port, script).start();
        System.out.println("stand-in ad server on 127.0.0.1:" + server.port() + ", serving " + script);
    }
}
