// A small working replacement of the Consul agent (not Consul): an HTTP server on 127.0.0.1 that
// takes PUT /v1/agent/service/register, keeps and prints each service by its ID, and lists them
// on GET /v1/agent/services as a JSON object ID -> service. Run: ConsulAgent <port> (0 = any free port).
package local.replacements;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Keeps registered service bodies in a map sorted by ID; register writes to it and list returns
 * all of it, both served by the loopback HTTP server that the constructor starts and close stops.
 */
public class ConsulAgent implements AutoCloseable {
    private static final ObjectMapper JSON = new ObjectMapper();

    private final Map<String, JsonNode> services = new ConcurrentSkipListMap<>();
    private final HttpServer server;

    public ConsulAgent(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/agent/service/register", this::register);
        server.createContext("/v1/agent/services", this::list);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void register(HttpExchange exchange) throws IOException {
        if (!"PUT".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "");
            return;
        }
        final JsonNode service = JSON.readTree(exchange.getRequestBody());
        // Consul uses the Name as the ID when ID is missing, but this stub keys each service only
        // by its ID field.
        services.put(service.path("ID").asText(), service);
        System.out.println("Registered service " + service);
        answer(exchange, 200, "");
    }

    private void list(HttpExchange exchange) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "");
            return;
        }
        answer(exchange, 200, JSON.writeValueAsString(services));
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        final ConsulAgent agent = new ConsulAgent(Integer.parseInt(args[0]));
        System.out.println("Consul agent replacement listening on 127.0.0.1:" + agent.getPort());
    }
}
