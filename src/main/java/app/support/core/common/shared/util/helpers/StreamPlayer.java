/*
 * Wraps one ExoPlayer for a network audio stream and forwards its readiness, errors, end and ICY
 * titles to a PlayerListener. play, pause, resume, setVolume and release only set flags and post
 * work to the main-thread handler, so the posted steps run one after another in call order. The
 * usual order is play, then wait for onPrepared, then resume; release ends both the player and all
 * later callbacks.
 */
package app.support.core.common.shared.util.helpers;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.icy.IcyInfo;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

/**
 * Plays one stream with ExoPlayer. Every call may come from any thread: ExoPlayer is made and
 * touched only on the main thread, its application thread, where the listener is called too.
 * A prepared stream waits for resume() to play.
 */
public class StreamPlayer {
    /**
     * All ExoPlayer work is posted here, which makes the main looper the player's application
     * thread whichever thread calls the public methods.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final String userAgent;
    private PlayerListener listener;
    private ExoPlayer exoPlayer;
    /**
     * This is set on the first ready state and never reset, so onPrepared fires once per
     * StreamPlayer even when buffering later returns the player to ready.
     */
    private boolean prepared;
    private volatile boolean playing;
    private volatile boolean released;

    public StreamPlayer(Context context, String userAgent) {
        this.context = context.getApplicationContext();
        this.userAgent = userAgent;
    }

    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    public void play(String url) {
        handler.post(() -> {
            if (released) {
                return;
            }
            DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory()
                    .setAllowCrossProtocolRedirects(true);
            // An empty or null user agent leaves the factory's default in place.
            if (!TextUtils.isEmpty(userAgent)) {
                dataSourceFactory.setUserAgent(userAgent);
            }
            exoPlayer = new ExoPlayer.Builder(context).build();
            exoPlayer.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int state) {
                    if (released) {
                        return;
                    }
                    // STATE_ENDED clears playing before onComplete, so isPlaying is already false
                    // inside that callback.
                    if (state == Player.STATE_READY && !prepared) {
                        prepared = true;
                        listener.onPrepared();
                    } else if (state == Player.STATE_ENDED) {
                        playing = false;
                        listener.onComplete();
                    }
                }

                @Override
                public void onPlayerError(PlaybackException error) {
                    if (released) {
                        return;
                    }
                    playing = false;
                    listener.onError();
                }

                @Override
                public void onMetadata(Metadata metadata) {
                    // released is checked on each pass, so a release partway through stops further
                    // titles; each IcyInfo entry gives its own onMetadata call.
                    for (int i = 0; i < metadata.length() && !released; i++) {
                        if (metadata.get(i) instanceof IcyInfo) {
                            listener.onMetadata(SongInfo.fromTitle(((IcyInfo) metadata.get(i)).title));
                        }
                    }
                }
            });
            exoPlayer.setMediaSource(new ProgressiveMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(MediaItem.fromUri(Uri.parse(url))));
            // prepare loads the stream, but playWhenReady stays false, so nothing is heard until
            // resume sets it.
            exoPlayer.prepare();
        });
    }

    public void pause() {
        // The flag changes at once on the calling thread, so isPlaying answers before the posted
        // call reaches ExoPlayer; the null check covers a pause before play's task has run or
        // after release.
        playing = false;
        handler.post(() -> {
            if (exoPlayer != null) {
                exoPlayer.setPlayWhenReady(false);
            }
        });
    }

    public void resume() {
        playing = true;
        handler.post(() -> {
            if (exoPlayer != null) {
                exoPlayer.setPlayWhenReady(true);
            }
        });
    }

    /**
     * True from resume() until pause(), release(), an error or the stream's end.
     */
    public boolean isPlaying() {
        return playing;
    }

    public void setVolume(float volume) {
        handler.post(() -> {
            if (exoPlayer != null) {
                exoPlayer.setVolume(volume);
            }
        });
    }

    /**
     * No listener call follows, even one that ExoPlayer had already queued.
     */
    public void release() {
        // released is set before posting, so every listener callback already queued on the main
        // thread sees it and returns; the posted release runs after any earlier posted play, so
        // the player that play builds is still freed.
        released = true;
        playing = false;
        handler.post(() -> {
            if (exoPlayer != null) {
                exoPlayer.release();
                exoPlayer = null;
            }
        });
    }

    public interface PlayerListener {
        void onPrepared();

        void onError();

        void onComplete();

        void onMetadata(SongInfo songInfo);
    }

    /**
     * The song playing, from the stream's ICY title "Artist - Song".
     */
    public static class SongInfo {
        public String song;
        public String artist;
        public String coverArt;

        /**
         * Null for an empty title; a title without " - " is the song alone.
         */
        public static SongInfo fromTitle(String title) {
            if (title == null || title.trim().isEmpty()) {
                return null;
            }
            SongInfo info = new SongInfo();
            // indexOf finds the first separator: "A - B - C" gives artist "A" and song "B - C",
            // and the + 3 skips the three characters of " - ".
            int separator = title.indexOf(" - ");
            if (separator < 0) {
                info.song = title.trim();
            } else {
                info.artist = title.substring(0, separator).trim();
                info.song = title.substring(separator + 3).trim();
            }
            return info;
        }
    }
}
