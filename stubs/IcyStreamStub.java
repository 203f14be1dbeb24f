/*
 * Stand-in for the stations' Shoutcast/Icecast servers. On 127.0.0.1 it streams, for each
 * station of data/streams.json (GET /NAME), the given seconds of silent MP3 frames (MPEG-1 Layer
 * III, 128 kbit/s, 44.1 kHz). A player that sends "Icy-MetaData: 1" gets "icy-metaint" and, in
 * the first metadata block, StreamTitle='Artist - Song'; later blocks are empty.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Executors;

public final class IcyStreamStub {
    public static final int METAINT = 8192;
    private static final int FRAME_LENGTH = 417;

    /**
     * Starts the server on the port (the bundled radios.json names 8703) and returns it.
     */
    public static HttpServer start(int port) throws IOException {
        JsonObject data = new Gson().fromJson(Files.readString(Paths.get("stubs/data/streams.json")), JsonObject.class);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            JsonObject station = data.getAsJsonObject(exchange.getRequestURI().getPath().substring(1));
            if (station == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            boolean icy = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-name", station.get("name").getAsString());
            if (icy) {
                exchange.getResponseHeaders().set("icy-metaint", String.valueOf(METAINT));
            }
            exchange.sendResponseHeaders(200, 0);
            byte[] frame = new byte[FRAME_LENGTH];
            frame[0] = (byte) 0xFF;
            frame[1] = (byte) 0xFB;
            frame[2] = (byte) 0x90;
            frame[3] = (byte) 0x64;
            long frames = Math.round(station.get("seconds").getAsDouble() * 44100 / 1152);
            byte[] title = metadata("StreamTitle='" + station.get("title").getAsString() + "';");
            try (OutputStream out = exchange.getResponseBody()) {
                int untilMetadata = METAINT;
                for (long i = 0; i < frames; i++) {
                    for (int position = 0; position < FRAME_LENGTH; ) {
                        int count = icy ? Math.min(untilMetadata, FRAME_LENGTH - position) : FRAME_LENGTH - position;
                        out.write(frame, position, count);
                        position += count;
                        untilMetadata -= count;
                        if (icy && untilMetadata == 0) {
                            out.write(title);
                            title = new byte[1];
                            untilMetadata = METAINT;
                        }
                    }
                }
            } catch (IOException closedByPlayer) {
                // The player left before the end of the stream.
            }
        });
        server.start();
        return server;
    }

    /**
     * A metadata block: its length in 16-byte units, then the text padded with zeros.
     */
    private static byte[] metadata(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        byte[] block = new byte[1 + (bytes.length + 15) / 16 * 16];
        block[0] = (byte) ((bytes.length + 15) / 16);
        System.arraycopy(bytes, 0, block, 1, bytes.length);
        return block;
    }
}
