package radio.australia.app.model;

import com.google.gson.annotations.SerializedName;

/**
 * config.json: whether the app reads the radio API, where and with which key, how many hours a
 * fetched copy stays fresh (0 reloads on every start), and the Last.fm key for cover art.
 */
public class ConfigureModel {
    @SerializedName("online_app")
    private boolean onlineApp;
    @SerializedName("url_end_point")
    private String urlEndPoint;
    @SerializedName("api_key")
    private String apiKey;
    @SerializedName("cache_expiration")
    private int cacheExpiration;
    @SerializedName("last_fm_api_key")
    private String lastFmApiKey;

    public boolean isOnlineApp() {
        return onlineApp;
    }

    public String getUrlEndPoint() {
        return urlEndPoint;
    }

    public String getApiKey() {
        return apiKey;
    }

    public int getCacheExpiration() {
        return cacheExpiration;
    }

    public String getLastFmApiKey() {
        return lastFmApiKey;
    }
}
