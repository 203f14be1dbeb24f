/*
 * Fetches and parses JSON for the app. loadFromAssets reads a bundled file, the fetch methods GET
 * api/ui, api/themes and api/radios under the end point with the api_key, and buildCoverArtUrl
 * asks Last.fm for album art. The network methods block on HttpURLConnection, so they belong on a
 * worker thread; failures inside the requests are printed and returned as null rather than thrown.
 */
package com.calteto.player.app.data.cache.repository;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import radio.australia.app.model.RadioModel;
import radio.australia.app.model.ThemeModel;
import radio.australia.app.model.UIConfigModel;

/**
 * Reads the bundled JSON assets, the radio API at the config's end point (GET api/ui, api/themes
 * and api/radios with the api_key) and Last.fm's track.getInfo for cover art.
 */
public final class JsonDataSource {
    /**
     * The system property that sets Last.fm's address, so that runs can point it at this machine.
     */
    public static final String LAST_FM_URL_PROPERTY = "lastfm.url";
    /**
     * This address is used when the lastfm.url system property is unset.
     */
    public static final String LAST_FM_URL = "https://ws.audioscrobbler.com/2.0/";

    private static final Gson GSON = new Gson();

    public static <T> ApiResponse<T> loadFromAssets(Context context, String file, Type type) {
        try (Reader reader = new InputStreamReader(context.getAssets().open(file), StandardCharsets.UTF_8)) {
            // The type must be a full ApiResponse type, such as one from a TypeToken; a missing
            // file or bad JSON returns null.
            return GSON.fromJson(reader, type);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static ApiResponse<UIConfigModel> fetchUiConfig(String url, String key) {
        return fetch(apiUri(url, "api/ui", key).build(), new TypeToken<ApiResponse<UIConfigModel>>() {}.getType());
    }

    public static ApiResponse<ThemeModel> fetchThemes(String url, String key) {
        return fetch(apiUri(url, "api/themes", key).build(), new TypeToken<ApiResponse<ThemeModel>>() {}.getType());
    }

    public static ApiResponse<RadioModel> fetchRadios(String url, String key, int offset, int limit) {
        // For offset 20 and limit 10, the request goes to api/radios under the end point with the
        // query api_key=…&offset=20&limit=10.
        Uri uri = apiUri(url, "api/radios", key).appendQueryParameter("offset", String.valueOf(offset))
                .appendQueryParameter("limit", String.valueOf(limit)).build();
        return fetch(uri, new TypeToken<ApiResponse<RadioModel>>() {}.getType());
    }

    /**
     * The URL of the largest album image that Last.fm has for the track; null without a key, a
     * match or an image.
     */
    public static String buildCoverArtUrl(String song, String artist, String lastFmKey) {
        if (TextUtils.isEmpty(lastFmKey)) {
            return null;
        }
        try {
            Uri uri = Uri.parse(System.getProperty(LAST_FM_URL_PROPERTY, LAST_FM_URL)).buildUpon()
                    .appendQueryParameter("method", "track.getInfo")
                    .appendQueryParameter("api_key", lastFmKey)
                    .appendQueryParameter("artist", artist != null ? artist : "")
                    .appendQueryParameter("track", song != null ? song : "")
                    .appendQueryParameter("format", "json").build();
            String body = get(uri);
            // A missing track, album or image level leaves null and ends as a null result; a value
            // of the wrong JSON type throws and is caught below.
            JsonObject track = body != null ? JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("track") : null;
            JsonObject album = track != null ? track.getAsJsonObject("album") : null;
            JsonArray images = album != null ? album.getAsJsonArray("image") : null;
            String url = null;
            if (images != null) {
                // The last non-empty #text wins: for images listed as small, medium and an empty
                // large, the medium one is returned.
                for (JsonElement image : images) {
                    String text = image.getAsJsonObject().get("#text").getAsString();
                    if (!TextUtils.isEmpty(text)) {
                        url = text;
                    }
                }
            }
            return url;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static Uri.Builder apiUri(String endPoint, String path, String key) {
        // appendEncodedPath keeps the path's slashes as given, and a null key is sent as an empty
        // api_key.
        return Uri.parse(endPoint).buildUpon().appendEncodedPath(path).appendQueryParameter("api_key", key != null ? key : "");
    }

    private static <T> ApiResponse<T> fetch(Uri uri, Type type) {
        try {
            String body = get(uri);
            return body != null ? GSON.fromJson(body, type) : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The body of a GET that answers 200, else null.
     */
    private static String get(Uri uri) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        // Connecting and each read may wait up to ten seconds before throwing.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            // Any status other than 200 gives null, so callers cannot tell an error status from an
            // unparsable body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which ends the loop; the bytes are
                // collected whole and decoded as UTF-8 once, so no character is split between
                // buffers.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8");
            }
        } finally {
            // disconnect runs on every path, including the early null return and exceptions.
            connection.disconnect();
        }
    }
}
