// A small working replacement of the Elasticsearch search endpoint, for runs and tests where no
// Elasticsearch server can be had: an HTTP server on 127.0.0.1 that loads documents from a
// JSON-lines file and answers what the 7.17 high-level REST client sends for a search: the product
// check (GET /) and _search with a bool of must/match clauses, _source includes, size and a sort on
// a field, returning the matching documents' sources as hits.
// Usage: ElasticsearchSearchReplacement <port, 0 = any free port> <documents.jsonl>
package local.replacements;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Serves a list of JSON-lines documents over loopback HTTP. GET / returns fixed cluster info, and
 * any path ending in _search goes to search. Search filters the documents with matches, orders
 * them by the sort fields through compare, and trims them to size, with source picking the fields
 * returned.
 */
public class ElasticsearchSearchReplacement {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static void main(String[] args) throws IOException {
        final HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Elasticsearch search replacement on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the server on 127.0.0.1 with the documents of the given JSON-lines file. */
    public static HttpServer start(int port, Path documentsFile) throws IOException {
        final List<ObjectNode> documents = new ArrayList<>();
        for (String line : Files.readAllLines(documentsFile)) {
            if (!line.isBlank()) {
                documents.add((ObjectNode) MAPPER.readTree(line));
            }
        }
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                final String path = exchange.getRequestURI().getPath();
                if (path.equals("/")) {
                    reply(exchange, 200, info());
                } else if (path.endsWith("/_search")) {
                    try (InputStream body = exchange.getRequestBody()) {
                        reply(exchange, 200, search(documents, MAPPER.readTree(body)));
                    }
                } else {
                    reply(exchange, 404, MAPPER.createObjectNode().put("error", "no handler for " + path).put("status", 404));
                }
            }
        });
        server.start();
        return server;
    }

    private static ObjectNode info() {
        final ObjectNode info = MAPPER.createObjectNode().put("name", "replacement").put("cluster_name", "replacement")
                .put("cluster_uuid", "replacement").put("tagline", "You Know, for Search");
        info.putObject("version").put("number", "7.17.25").put("build_flavor", "default").put("build_type", "tar")
                .put("build_hash", "replacement").put("build_date", "2024-01-01T00:00:00.000Z").put("build_snapshot", false)
                .put("lucene_version", "8.11.3").put("minimum_wire_compatibility_version", "6.8.0")
                .put("minimum_index_compatibility_version", "6.0.0-beta1");
        return info;
    }

    private static ObjectNode search(List<ObjectNode> documents, JsonNode request) {
        final List<Integer> matches = new ArrayList<>();
        for (int i = 0; i < documents.size(); i++) {
            if (matches(documents.get(i), request.path("query"))) {
                matches.add(i);
            }
        }
        Comparator<Integer> order = null;
        for (JsonNode sort : request.path("sort")) {
            final Map.Entry<String, JsonNode> field = sort.fields().next();
            Comparator<Integer> byField = Comparator.comparing(i -> documents.get(i).get(field.getKey()),
                    Comparator.nullsLast(ElasticsearchSearchReplacement::compare));
            // Reversing the whole comparator puts documents without the field first for desc.
            // Elasticsearch places missing values last in either order by default.
            byField = "desc".equals(field.getValue().path("order").asText()) ? byField.reversed() : byField;
            order = order == null ? byField : order.thenComparing(byField);
        }
        if (order != null) {
            matches.sort(order);
        }
        final int size = request.path("size").asInt(10);
        final ObjectNode response = MAPPER.createObjectNode().put("took", 0).put("timed_out", false);
        response.putObject("_shards").put("total", 1).put("successful", 1).put("skipped", 0).put("failed", 0);
        final ObjectNode hits = response.putObject("hits");
        hits.putObject("total").put("value", matches.size()).put("relation", "eq");
        hits.putNull("max_score");
        final ArrayNode hitList = hits.putArray("hits");
        for (int i : matches.subList(0, Math.min(size, matches.size()))) {
            final ObjectNode hit = hitList.addObject().put("_index", "replacement").put("_type", "_doc")
                    .put("_id", String.valueOf(i)).putNull("_score");
            hit.set("_source", source(documents.get(i), request.path("_source").path("includes")));
        }
        return response;
    }

    /** A bool query's must clauses of match queries: each field's value equals the query text. */
    private static boolean matches(ObjectNode document, JsonNode query) {
        for (JsonNode clause : query.path("bool").path("must")) {
            final Map.Entry<String, JsonNode> match = clause.path("match").fields().next();
            final JsonNode text = match.getValue().isObject() ? match.getValue().path("query") : match.getValue();
            final JsonNode value = document.get(match.getKey());
            // Elasticsearch analyzes match text and scores by terms, but here the field's whole
            // text must equal the query text, so case and word order matter.
            if (value == null || !value.asText().equals(text.asText())) {
                return false;
            }
        }
        return true;
    }

    private static int compare(JsonNode a, JsonNode b) {
        return a.isNumber() && b.isNumber() ? Double.compare(a.asDouble(), b.asDouble()) : a.asText().compareTo(b.asText());
    }

    private static ObjectNode source(ObjectNode document, JsonNode includes) {
        if (includes.isEmpty()) {
            return document;
        }
        final ObjectNode source = MAPPER.createObjectNode();
        for (Iterator<String> names = document.fieldNames(); names.hasNext();) {
            final String name = names.next();
            for (JsonNode include : includes) {
                if (include.asText().equals(name)) {
                    source.set(name, document.get(name));
                }
            }
        }
        return source;
    }

    private static void reply(HttpExchange exchange, int status, JsonNode body) throws IOException {
        final byte[] bytes = MAPPER.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.getResponseHeaders().set("X-Elastic-Product", "Elasticsearch");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
