/*
 * Stand-in for Last.fm's web service, method track.getInfo, which the app asks for cover art.
 * It answers on 127.0.0.1 from data/lastfm.json in Last.fm's JSON shape: the track with its
 * album images, error 6 for an unknown track and error 10 for a key other than the file's.
 * Runs point the app at it with the system property lastfm.url.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

public final class LastFmStub {

    /**
     * Starts the server on the port (0 for any free one); its address is
     * http://127.0.0.1:PORT/2.0/.
     */
    public static HttpServer start(int port) throws IOException {
        JsonObject data = new Gson().fromJson(Files.readString(Paths.get("stubs/data/lastfm.json")), JsonObject.class);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/2.0/", exchange -> {
            Map<String, String> query = Http.query(exchange.getRequestURI());
            if (!data.get("api_key").getAsString().equals(query.get("api_key"))) {
                Http.send(exchange, 403, "{\"error\":10,\"message\":\"Invalid API key\"}");
                return;
            }
            if (!"track.getInfo".equals(query.get("method"))) {
                Http.send(exchange, 400, "{\"error\":3,\"message\":\"Invalid Method\"}");
                return;
            }
            for (JsonElement element : data.getAsJsonArray("tracks")) {
                JsonObject known = element.getAsJsonObject();
                if (known.get("artist").getAsString().equalsIgnoreCase(query.get("artist"))
                        && known.get("track").getAsString().equalsIgnoreCase(query.get("track"))) {
                    JsonObject track = new JsonObject();
                    track.addProperty("name", known.get("track").getAsString());
                    track.add("album", known.get("album"));
                    JsonObject answer = new JsonObject();
                    answer.add("track", track);
                    Http.send(exchange, 200, answer.toString());
                    return;
                }
            }
            Http.send(exchange, 200, "{\"error\":6,\"message\":\"Track not found\"}");
        });
        server.start();
        return server;
    }
}
