/*
 * Stand-in for the stations' Shoutcast/Icecast servers. On 127.0.0.1 it streams, for each
 * station of data/streams.json (GET /NAME), the given seconds of silent MP3 frames (MPEG-1 Layer
 * III, 128 kbit/s, 44.1 kHz). A player that sends "Icy-MetaData: 1" gets "icy-metaint" and, in
 * the first metadata block, StreamTitle='Artist - Song'; later blocks are empty. It answers on a
 * plain socket, as those servers do, so that its header names keep their lower case.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class IcyStreamStub {
    public static final int METAINT = 8192;
    private static final int FRAME_LENGTH = 417;

    /**
     * Starts the server on the port (the bundled radios.json names 8703); closing the socket that
     * it returns stops it.
     */
    public static ServerSocket start(int port) throws IOException {
        JsonObject data = new Gson().fromJson(Files.readString(Paths.get("stubs/data/streams.json")), JsonObject.class);
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    Thread stream = new Thread(() -> serve(client, data));
                    stream.setDaemon(true);
                    stream.start();
                } catch (IOException closed) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    private static void serve(Socket client, JsonObject data) {
        try (Socket socket = client; OutputStream out = socket.getOutputStream()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String path = in.readLine().split(" ")[1];
            boolean icy = false;
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                icy |= line.toLowerCase().replace(" ", "").equals("icy-metadata:1");
            }
            JsonObject station = data.getAsJsonObject(path.substring(1));
            if (station == null) {
                out.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            out.write(("HTTP/1.0 200 OK\r\ncontent-type: audio/mpeg\r\nicy-name: " + station.get("name").getAsString()
                    + "\r\n" + (icy ? "icy-metaint: " + METAINT + "\r\n" : "") + "\r\n").getBytes(StandardCharsets.UTF_8));
            byte[] frame = new byte[FRAME_LENGTH];
            frame[0] = (byte) 0xFF;
            frame[1] = (byte) 0xFB;
            frame[2] = (byte) 0x90;
            frame[3] = (byte) 0x64;
            long frames = Math.round(station.get("seconds").getAsDouble() * 44100 / 1152);
            byte[] title = metadata("StreamTitle='" + station.get("title").getAsString() + "';");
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
