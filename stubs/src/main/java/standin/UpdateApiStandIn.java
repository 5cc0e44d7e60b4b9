/*
 * Stand-in for the SpigotMC resource update API, on loopback: GET /legacy/update.php?resource=N
 * answers with the version recorded for N as plain text, and 404 for a resource it does not know.
 * Started as: java -cp standin-server.jar standin.UpdateApiStandIn PORT RESOURCE=VERSION...
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class UpdateApiStandIn {

    private UpdateApiStandIn() {
    }

    /**
     * Starts answering on 127.0.0.1 at the port (0 picks a free one); versions maps resource ids
     * to versions.
     */
    public static HttpServer start(int port, Map<String, String> versions) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/legacy/update.php", exchange -> {
            String resource = null;
            String query = exchange.getRequestURI().getQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith("resource=")) {
                    resource = pair.substring("resource=".length());
                }
            }
            String version = versions.get(resource);
            byte[] body = (version == null ? "Unknown resource" : version).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(version == null ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> versions = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            versions.put(pair[0], pair[1]);
        }
        HttpServer server = start(Integer.parseInt(args[0]), versions);
        System.out.println("Update API stand-in at http://127.0.0.1:" + server.getAddress().getPort()
                + "/legacy/update.php?resource=N answering " + versions);
    }
}
