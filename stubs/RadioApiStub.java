/*
 * Stand-in for the radio API server that an online app's config.json names as its end point.
 * It serves, on 127.0.0.1, the UI config, the themes and the radios of data/radio-api.json in the
 * ApiResponse shape: GET api/ui, api/themes and api/radios?offset=&limit=, each with the api_key
 * that the data file holds; another key gets 401.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class RadioApiStub {

    /**
     * Starts the server on the port (0 for any free one) and returns it; stop() ends it.
     */
    public static HttpServer start(int port) throws IOException {
        JsonObject data = new Gson().fromJson(Files.readString(Paths.get("stubs/data/radio-api.json")), JsonObject.class);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", exchange -> {
            java.util.Map<String, String> query = Http.query(exchange.getRequestURI());
            String name = exchange.getRequestURI().getPath().substring("/api/".length());
            JsonObject answer = new JsonObject();
            if (!data.get("api_key").getAsString().equals(query.get("api_key"))) {
                answer.addProperty("status", 401);
                answer.addProperty("msg", "invalid api key");
                Http.send(exchange, 401, answer.toString());
                return;
            }
            if (!data.has(name)) {
                Http.send(exchange, 404, "{\"status\":404,\"msg\":\"not found\"}");
                return;
            }
            JsonArray items = data.getAsJsonArray(name);
            int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
            int limit = Integer.parseInt(query.getOrDefault("limit", String.valueOf(items.size())));
            JsonArray page = new JsonArray();
            for (int i = offset; i < Math.min(items.size(), offset + limit); i++) {
                page.add(items.get(i));
            }
            answer.addProperty("status", 200);
            answer.addProperty("msg", "");
            answer.add("data", page);
            Http.send(exchange, 200, answer.toString());
        });
        server.start();
        return server;
    }
}
