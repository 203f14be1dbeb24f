/*
 * Station record filled by Gson, whose snake_case keys map through @SerializedName. Song, artist
 * and favorite are transient, so both Gson and Java serialization skip them and they start empty
 * after each load. Equality and hashing use the id alone, so lists compare and look up stations by
 * id.
 */
package radio.australia.app.model;

import android.content.Context;
import android.text.TextUtils;

import com.calteto.player.app.data.cache.repository.FavoriteItem;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A station. The song and artist come from the stream while it plays, and the favorite flag is
 * set from the favorites list, so neither is stored.
 */
public class RadioModel implements FavoriteItem, Serializable, Cloneable {
    private long id;
    private String name;
    private String tags;
    @SerializedName("link_radio")
    private String linkRadio;
    @SerializedName("user_agent")
    private String userAgent;
    private transient String song;
    private transient String artist;
    private transient boolean favorite;

    @Override
    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTags() {
        return tags;
    }

    public String getUserAgentRadio() {
        return userAgent;
    }

    public String getLinkRadio(Context context) {
        return linkRadio;
    }

    public String getSong() {
        return song;
    }

    public void setSong(String song) {
        this.song = song;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public boolean isFavorite() {
        return favorite;
    }

    @Override
    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    /**
     * "Artist - Song", or whichever of the two is known.
     */
    public String getMetaData() {
        // An empty or null artist yields the song, which may itself be null. For example, artist
        // "A" with song "S" gives "A - S", and artist "A" with no song gives "A".
        if (TextUtils.isEmpty(artist)) {
            return song;
        }
        return TextUtils.isEmpty(song) ? artist : artist + " - " + song;
    }

    /**
     * Shallow copy through Object.clone, so the transient song, artist and favorite values are
     * copied too. The class implements Cloneable, so the catch cannot run.
     */
    public RadioModel cloneObject() {
        try {
            return (RadioModel) clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Two stations with the same id are equal even when their names or links differ.
        return o instanceof RadioModel && ((RadioModel) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
