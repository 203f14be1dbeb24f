/*
 * Holds, as one process-wide instance, the station list handed in at start, the index of the
 * selected station and the StreamPlayer that plays it. setStations fills the list, the next and
 * previous methods move the index within the list's bounds, and attachPlayer, detachPlayer or
 * clearState set the player that isPlaying asks. Every method is synchronized on the instance, so
 * the service and the screens see one consistent state.
 */
package app.support.core.common.shared.util.helpers;

import java.util.ArrayList;

import radio.australia.app.model.RadioModel;

/**
 * The stations the start hands in, the selected one, and the player that plays it.
 */
public class PlaybackController {
    private static PlaybackController instance;

    private final ArrayList<RadioModel> stations = new ArrayList<>();
    private int index;
    private StreamPlayer player;
    private boolean loading;
    private StreamPlayer.SongInfo songInfo;

    public static synchronized PlaybackController getInstance() {
        if (instance == null) {
            instance = new PlaybackController();
        }
        return instance;
    }

    public synchronized void setStations(ArrayList<RadioModel> list, int selected) {
        // The caller's elements are copied into this list, so later changes to the caller's list
        // do not reach it; a null list leaves it empty.
        stations.clear();
        if (list != null) {
            stations.addAll(list);
        }
        // selected is not checked here: an index outside the list makes getCurrentRadio return
        // null.
        index = selected;
    }

    public synchronized RadioModel getCurrentRadio() {
        return index >= 0 && index < stations.size() ? stations.get(index) : null;
    }

    /**
     * Moves one station on, never past the last.
     */
    public synchronized RadioModel getNextRadio() {
        // With three stations and index 2 the index stays 2, and station 2 is returned again.
        if (index < stations.size() - 1) {
            index++;
        }
        return getCurrentRadio();
    }

    /**
     * Moves one station back, never before the first.
     */
    public synchronized RadioModel getPreviousRadio() {
        if (index > 0) {
            index--;
        }
        return getCurrentRadio();
    }

    public synchronized boolean isLastStation() {
        // With an empty list this compares against -1, so index 0 reports true.
        return index >= stations.size() - 1;
    }

    public synchronized boolean hasActiveStation() {
        return getCurrentRadio() != null;
    }

    public synchronized void attachPlayer(StreamPlayer player) {
        this.player = player;
    }

    public synchronized void detachPlayer() {
        player = null;
    }

    public synchronized boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public synchronized void setLoading(boolean loading) {
        this.loading = loading;
    }

    public synchronized void setSongInfo(StreamPlayer.SongInfo songInfo) {
        this.songInfo = songInfo;
    }

    /**
     * Forgets the player, the loading flag and the song; the stations stay.
     */
    public synchronized void clearState() {
        player = null;
        loading = false;
        songInfo = null;
    }
}
