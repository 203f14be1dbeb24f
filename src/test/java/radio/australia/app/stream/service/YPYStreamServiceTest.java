package radio.australia.app.stream.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calteto.player.app.data.cache.repository.AppExecutors;
import com.calteto.player.app.data.cache.repository.BackgroundPrefs;
import com.calteto.player.app.data.cache.repository.ConfigRepository;
import com.calteto.player.app.data.cache.repository.JsonDataSource;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import app.support.core.common.shared.util.helpers.PlaybackController;
import app.support.core.common.shared.util.helpers.StreamPlayer;
import radio.australia.app.R;
import radio.australia.app.TestSupport;
import radio.australia.app.model.ConfigureModel;
import radio.australia.app.model.RadioModel;
import radio.australia.app.model.UIConfigModel;
import stubs.IcyStreamStub;
import stubs.LastFmStub;

@RunWith(RobolectricTestRunner.class)
public class YPYStreamServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServerSocket streams;
    private TestSupport.PlayerBroadcasts broadcasts;
    private YPYStreamService service;

    @Before
    public void setUp() throws Exception {
        streams = IcyStreamStub.start(8703);
        TestSupport.addMp3Decoder();
        // Nulling the singleton makes each test get a fresh repository, so models assigned by one
        // test do not carry over to the next.
        ConfigRepository.instance = null;
        stations("harbour", "outback");
        broadcasts = new TestSupport.PlayerBroadcasts();
        // Only create() runs here, so nothing plays until a test sends its first action.
        service = Robolectric.buildService(YPYStreamService.class).create().get();
    }

    @After
    public void tearDown() throws Exception {
        service.onDestroy();
        streams.close();
        // Restores the default locale, which the notification test switches to Arabic.
        Locale.setDefault(Locale.US);
    }

    /**
     * Builds one RadioModel per name from JSON, using the index as its id, "tags of NAME" as its
     * tags and /NAME on the stub as its link, and then selects index 0. For example, ("harbour",
     * "outback") gives ids 0 and 1. With no names the list is empty, which the tests use to reach
     * the service's no-station paths.
     */
    private void stations(String... names) {
        ArrayList<RadioModel> list = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            list.add(new Gson().fromJson("{id: " + i + ", name: '" + names[i] + "', tags: 'tags of " + names[i]
                    + "', link_radio: 'http://127.0.0.1:8703/" + names[i] + "'}", RadioModel.class));
        }
        PlaybackController.getInstance().setStations(list, 0);
    }

    /**
     * The action is prefixed with the package, so "ACTION_PLAY" becomes
     * PACKAGE.action.ACTION_PLAY. Idling the main looper afterwards runs the work the service
     * posted there before any assertion is made.
     */
    private void start(String action) {
        service.onStartCommand(new Intent(app.getPackageName() + ".action." + action), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(String action) throws InterruptedException {
        // Clearing the records first ensures that has("ACTION_PLAY") matches this call's broadcast
        // and not one left over from an earlier play.
        broadcasts.actions.clear();
        broadcasts.values.clear();
        start(action);
        TestSupport.waitFor(() -> broadcasts.has("ACTION_PLAY"), 20);
        assertEquals(2, service.playbackState);
    }

    private View notification() {
        // Inflates the RemoteViews of the most recent foreground notification, so each lookup sees
        // the layout as it was last posted.
        return shadowOf(service).getLastForegroundNotification().contentView.apply(app, null);
    }

    private String text(int id) {
        return ((TextView) notification().findViewById(id)).getText().toString();
    }

    private int icon(int id) {
        // Compares resources rather than drawables by returning the R.drawable id that the image
        // was created from.
        return shadowOf(((ImageView) notification().findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Reads the volume from the private exoPlayer field by reflection, and idles the looper first
     * so that queued work has run before the read.
     */
    private float volume() throws Exception {
        Field field = StreamPlayer.class.getDeclaredField("exoPlayer");
        field.setAccessible(true);
        shadowOf(Looper.getMainLooper()).idle();
        return ((ExoPlayer) field.get(service.player)).getVolume();
    }

    /**
     * Action names that start with "android" are passed as they are, and all others get the
     * package prefix. The result is the action of the next started service without the prefix, or
     * null if nothing was started. For example, ".action.ACTION_NEXT" yields
     * ".action.ACTION_NEXT". Each call consumes the recorded service start.
     */
    private String receive(String action) {
        new YPYIntentReceiver().onReceive(app, new Intent(action.startsWith("android") ? action : app.getPackageName() + action));
        Intent started = shadowOf(app).getNextStartedService();
        return started != null ? started.getAction().substring(app.getPackageName().length()) : null;
    }

    @Test
    public void playStartsTheChosenStation() throws Exception {
        play("ACTION_PLAY");
        // The loading broadcast must come before the broadcast that diminishes it.
        assertTrue(broadcasts.actions.indexOf(".action.ACTION_LOADING") < broadcasts.actions.indexOf(".action.ACTION_DIMINISH_LOADING"));
        assertEquals("harbour", service.radioModel.getName());
        assertEquals("harbour", text(R.id.tv_radio_name));

        // With an empty station list, ACTION_PLAY broadcasts an error and the service stops
        // itself.
        stations();
        start("ACTION_PLAY");
        assertTrue(broadcasts.has("ACTION_ERROR"));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void togglePausesAndRestarts() throws Exception {
        // The first toggle starts playback from idle, the second pauses it and shows the play
        // icon, and the third resumes it with the pause icon.
        play("ACTION_TOGGLE_PLAYBACK");
        start("ACTION_TOGGLE_PLAYBACK");
        assertEquals(3, service.playbackState);
        assertTrue(broadcasts.has("ACTION_PAUSE"));
        assertEquals(R.drawable.ic_play_arrow_white_36dp, icon(R.id.btn_play));
        play("ACTION_TOGGLE_PLAYBACK");
        assertEquals(R.drawable.ic_pause_white_36dp, icon(R.id.btn_play));
        // Forcing state 7, the connection-lost state, checks that a toggle also restarts playback
        // from there.
        service.playbackState = 7;
        play("ACTION_TOGGLE_PLAYBACK");

        assertEquals(".action.ACTION_TOGGLE_PLAYBACK", receive(".action.ACTION_TOGGLE_PLAYBACK"));
        stations();
        // With no stations, the receiver starts no service for a toggle.
        assertNull(receive(".action.ACTION_TOGGLE_PLAYBACK"));
    }

    @Test
    public void nextAndPreviousMoveThroughTheStations() throws Exception {
        play("ACTION_PLAY");
        assertEquals(".action.ACTION_NEXT", receive(".action.ACTION_NEXT"));
        // receive() only checks what the receiver forwards, and play() is what actually delivers
        // the action to the service.
        play("ACTION_NEXT");
        assertEquals("outback", service.radioModel.getName());
        // Once the last of the two stations is playing, the receiver starts no service for NEXT.
        assertNull(receive(".action.ACTION_NEXT"));
        play("ACTION_PREVIOUS");
        assertEquals("harbour", service.radioModel.getName());
    }

    @Test
    public void stopReleasesAndLeavesTheForeground() throws Exception {
        play("ACTION_PLAY");
        assertEquals(".action.ACTION_STOP", receive(".action.ACTION_STOP"));
        start("ACTION_STOP");
        assertEquals(4, service.playbackState);
        assertNull(service.player);
        assertTrue(broadcasts.has("ACTION_STOP"));
        // A stop releases the player and leaves the foreground, and the controller stops reporting
        // playback.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(PlaybackController.getInstance().isPlaying());

        CountDownLatch resolving = new CountDownLatch(1);
        // A task that waits on the latch keeps the disk executor busy while PLAY and then STOP are
        // sent. After the latch is released and 500 ms have passed, the player must still be null,
        // so the stop wins over any play work that was queued behind the task.
        AppExecutors.getInstance().diskIO().execute(() -> { try { resolving.await(); } catch (InterruptedException e) { } });
        start("ACTION_PLAY");
        start("ACTION_STOP");
        resolving.countDown();
        Thread.sleep(500);
        assertNull(service.player);
    }

    @Test
    public void becomingNoisyPausesOnlyWhilePlaying() throws Exception {
        // When nothing is playing, a noisy-audio broadcast starts nothing. While playing, the same
        // broadcast is turned into a toggle, which pauses playback.
        assertNull(receive(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        play("ACTION_PLAY");
        assertEquals(".action.ACTION_TOGGLE_PLAYBACK", receive(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }

    @Test
    public void streamTitlesReachTheStationNotificationAndCoverArt() throws Exception {
        // The config models are set directly on the fresh singleton, and the system property
        // points the app at the Last.fm stub on whatever free port it received.
        ConfigRepository.getInstance(app).configureModel = new Gson().fromJson("{last_fm_api_key: 'lastfm-test-key'}", ConfigureModel.class);
        ConfigRepository.getInstance(app).uiConfigModel = new Gson().fromJson("{ui_player: 1}", UIConfigModel.class);
        HttpServer lastFm = LastFmStub.start(0);
        System.setProperty(JsonDataSource.LAST_FM_URL_PROPERTY, "http://127.0.0.1:" + lastFm.getAddress().getPort() + "/2.0/");
        try {
            stations("reef");
            play("ACTION_PLAY");
            TestSupport.waitFor(() -> broadcasts.has("ACTION_RESET_INFO"), 20);
            // When a station gives no song, the song stays null and the notification's info line
            // falls back to the station's tags.
            assertNull(service.radioModel.getSong());
            assertEquals("tags of reef", text(R.id.tv_info));

            stations("harbour");
            play("ACTION_PLAY");
            TestSupport.waitFor(() -> broadcasts.has("ACTION_UPDATE_COVER_ART"), 20);
            assertTrue(broadcasts.has("ACTION_UPDATE_INFO"));
            // The stream title is split so that the song holds only the part after the artist,
            // while the notification shows the whole title.
            assertEquals("Harbour Nights", service.radioModel.getSong());
            assertEquals("The Southern Lights - Harbour Nights", text(R.id.tv_info));
            assertTrue(broadcasts.values.contains("http://127.0.0.1:8702/covers/night-ferry-300.png"));
        } finally {
            lastFm.stop(0);
            // Clearing the property sends later lookups back to the default URL.
            System.clearProperty(JsonDataSource.LAST_FM_URL_PROPERTY);
        }
    }

    @Test
    public void sleepTimerCountsDownAndStops() throws Exception {
        start("ACTION_UPDATE_SLEEP_MODE");
        // Without a configured timer, the sleep-mode broadcast carries 0.
        assertEquals(0L, broadcasts.values.get(broadcasts.actions.indexOf(".action.ACTION_UPDATE_SLEEP_MODE")));

        // A one-minute timer is 60000 ms, so finding 59000 shows that the remaining milliseconds
        // are broadcast as the countdown runs. After 61 simulated seconds the last sleep-mode
        // value is 0 and the final broadcast is the stop.
        app.getSharedPreferences(BackgroundPrefs.PREFS_NAME, 0).edit().putInt(BackgroundPrefs.KEY_SLEEP_TIMER_MINUTES, 1).commit();
        play("ACTION_PLAY");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(broadcasts.values.contains(59000L));
        assertEquals(0L, broadcasts.values.get(broadcasts.actions.lastIndexOf(".action.ACTION_UPDATE_SLEEP_MODE")));
        assertEquals(".action.ACTION_STOP", broadcasts.actions.get(broadcasts.actions.size() - 1));
    }

    @Test
    public void connectionLossStreamEndAndErrorsSetTheirStates() throws Exception {
        play("ACTION_PLAY");
        start("ACTION_CONNECTION_LOST");
        // A connection loss moves the service to state 7.
        assertEquals(7, service.playbackState);
        assertTrue(broadcasts.has("ACTION_CONNECTION_LOST"));

        stations("short");
        play("ACTION_PLAY");
        TestSupport.waitFor(() -> broadcasts.has("ACTION_COMPLETE"), 20);
        // A stream that ends on its own gives ACTION_COMPLETE and state 6.
        assertEquals(6, service.playbackState);

        stations("missing");
        start("ACTION_PLAY");
        TestSupport.waitFor(() -> broadcasts.has("ACTION_ERROR"), 20);
        // A station the stub does not serve ends in ACTION_ERROR and state 4.
        assertEquals(4, service.playbackState);
    }

    @Test
    public void audioFocusPausesResumesOrDucks() throws Exception {
        play("ACTION_PLAY");
        StreamPlayer player = service.player;
        assertEquals(1.0f, volume(), 0f);
        // Ducking drops the volume to 0.1, and a transient loss pauses playback into state 3.
        service.focusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.1f, volume(), 0f);
        service.focusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(3, service.playbackState);
        // Clearing the records means any ACTION_PLAY that is found must come from regaining focus.
        broadcasts.actions.clear();
        service.focusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1.0f, volume(), 0f);
        // Regaining focus restores full volume and resumes the same player instance without
        // building a new one.
        assertTrue(broadcasts.has("ACTION_PLAY") && service.player == player && player.isPlaying());

        start("ACTION_TOGGLE_PLAYBACK");
        service.focusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        service.focusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // A pause made by the user is not undone when focus returns.
        assertFalse(player.isPlaying());

        play("ACTION_PLAY");
        service.focusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(3, service.playbackState);
        // A permanent loss pauses playback and records that the service has neither focus nor
        // ducking.
        assertEquals(YPYStreamService.FocusState.NO_FOCUS_NO_DUCK, service.focusState);
    }

    @Test
    public void notificationLayoutFollowsTheAppModeAndLocale() throws Exception {
        start("ACTION_CONNECTION_LOST");
        // In the default locale, btn_next shows the skip-next icon.
        assertEquals(R.drawable.ic_skip_next_white_36dp, icon(R.id.btn_next));
        Locale.setDefault(new Locale("ar"));
        start("ACTION_CONNECTION_LOST");
        // Under Arabic, a right-to-left locale, the same button shows the skip-previous icon, and
        // the info line shows the title_unknown string.
        assertEquals(R.drawable.ic_skip_previous_white_36dp, icon(R.id.btn_next));
        assertEquals(app.getString(R.string.title_unknown), text(R.id.tv_info));

        ConfigRepository.getInstance(app).uiConfigModel = new Gson().fromJson("{is_multi_app: false}", UIConfigModel.class);
        start("ACTION_CONNECTION_LOST");
        // When the app is not in multi mode, the notification layout has no next button at all.
        assertNull(notification().findViewById(R.id.btn_next));
    }
}
