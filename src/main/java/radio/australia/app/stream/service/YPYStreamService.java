/*
 * Runs radio playback as a started foreground service driven by intent actions from
 * YPYIntentReceiver and the app. onStartCommand maps each action onto control methods that move
 * playbackState. beginPlayback resolves the station link on the disk executor, and playUrl then
 * builds a StreamPlayer on the network executor. StreamPlayer callbacks, audio focus callbacks and
 * a one-second Handler sleep timer all feed back into the same state fields. Each change is
 * mirrored to the UI through ACTION_BROADCAST_PLAYER broadcasts and to the notification rebuilt by
 * updateNotification; stopping releases the player, clears PlaybackController and stops the
 * service.
 */
package radio.australia.app.stream.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Locale;

import radio.australia.app.R;
import radio.australia.app.activities.XMultiRadioMainActivity;
import radio.australia.app.model.RadioModel;

import com.calteto.player.app.data.cache.repository.AppExecutors;
import app.support.core.common.shared.util.helpers.AudioFocusHelper;
import com.calteto.player.app.data.cache.repository.BackgroundPrefs;
import com.calteto.player.app.data.cache.repository.ConfigRepository;
import app.support.core.common.shared.util.helpers.FocusListener;
import com.calteto.player.app.data.cache.repository.JsonDataSource;
import app.support.core.common.shared.util.helpers.Logger;
import com.calteto.player.app.data.cache.repository.NetworkUtils;
import androidx.core.app.NotificationCompat;
import com.calteto.player.app.data.cache.repository.PlatformUtils;
import app.support.core.common.shared.util.helpers.PlaybackController;
import app.support.core.common.shared.util.helpers.StreamPlayer;

/**
 * Foreground radio playback service. playbackState codes seen here: 1 preparing, 2 playing, 3
 * paused (resumable), 4 idle, 5 error, 6 completed, 7 connection lost.
 */
public class YPYStreamService extends Service implements FocusListener {

    /**
     * Bound to the thread that creates the service. It carries only sleep-timer ticks, so
     * removeCallbacksAndMessages(null) cancels the whole countdown.
     */
    public final Handler handler = new Handler();
    /**
     * Station being played, replaced from PlaybackController by next, previous or current. Where
     * the control methods fetch it, null ends in an error stop.
     */
    public RadioModel radioModel;
    /**
     * Set while a stream is being resolved and started; beginPlayback ignores new requests until
     * playStreamUrl or a stop clears it. A stop while the link is still being resolved clears it,
     * so playStreamUrl then starts no player.
     */
    public volatile boolean startPending;
    public NotificationManager notificationManager;
    /**
     * Remaining sleep time in milliseconds, lowered by 1000 on each tick.
     */
    public int sleepTimerMillis;
    public AudioFocusHelper focusHelper;
    /**
     * Starts idle, so the first toggle goes through playStation instead of pausing.
     */
    public int playbackState = 4;
    /**
     * Starts without focus, so the first requestFocus actually asks the focus helper.
     */
    public FocusState focusState = FocusState.NO_FOCUS_NO_DUCK;

    /**
     * Set when the user toggles away from playing; it keeps onFocusGained from undoing that pause.
     * Play, next, previous and stop clear it.
     */
    public boolean pausedByUser;

    public StreamPlayer player;

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        focusHelper = new AudioFocusHelper(getApplicationContext(), this);
    }

    @Override
    public void onDestroy() {
        // stopPlayback runs first, so onFocusLost finds no player to pause and only abandons focus
        // and resets focusState.
        super.onDestroy();
        stopPlayback();
        onFocusLost();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means a killed service is not restarted with a null intent.
        if (intent == null) return Service.START_NOT_STICKY;

        final String action = intent.getAction();
        if (TextUtils.isEmpty(action)) return Service.START_NOT_STICKY;

        final String packageName = getPackageName();

        if (action.equalsIgnoreCase(packageName + ".action.ACTION_TOGGLE_PLAYBACK")) {
            // States 6 and 7 restart the stream, any other state toggles play/pause
            if (playbackState == 6 || playbackState == 7) {
                startSleepTimer();
                resumePlayback();
            } else {
                // From state 2 the toggle is a user pause, so the flag is set; from any other
                // state it is cleared.
                pausedByUser = playbackState == 2;
                togglePlayback();
            }
        } else if (action.equalsIgnoreCase(packageName + ".action.ACTION_PLAY")) {

            updateNotification();
            startSleepTimer();
            resumePlayback();
        } else if (action.equalsIgnoreCase(packageName + ".action.ACTION_NEXT")) {
            updateNotification();
            playNextStation();
        } else if (action.equalsIgnoreCase(packageName + ".action.ACTION_PREVIOUS")) {
            updateNotification();
            playPreviousStation();
        } else if (action.equalsIgnoreCase(packageName + ".action.ACTION_STOP")) {
            updateNotification();
            stopWithBroadcast();
        } else if (action.equals(packageName + ".action.ACTION_UPDATE_SLEEP_MODE")) {
            startSleepTimer();
        } else if (action.equals(packageName + ".action.ACTION_CONNECTION_LOST")) {
            // State 7 is set before handleConnectionLost, which keeps it, so a later toggle
            // command takes the restart branch.
            playbackState = 7;
            handleConnectionLost();
            sendAction(".action.ACTION_CONNECTION_LOST");
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Rebuilds the custom RemoteViews notification from radioModel and PlaybackController's
     * playing flag and posts it with startForeground under id 1000. Each call therefore replaces
     * the same notification and keeps the service in the foreground; any failure is only logged.
     */
    public final void updateNotification() {
        try {
            boolean isSingleApp = ConfigRepository.getInstance(getApplicationContext()).isSingleApp();
            String packageName = getPackageName();
            Intent intentAction = new Intent(getApplicationContext(), XMultiRadioMainActivity.class);
            intentAction.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intentAction.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // API 31 and later need a mutability flag on each PendingIntent. FLAG_UPDATE_CURRENT
            // lets a later build update the existing intent with request code 1000.
            int additionalFlag = this.isApi31Plus() ? PendingIntent.FLAG_IMMUTABLE : 0;
            int intentFlag = additionalFlag | PendingIntent.FLAG_UPDATE_CURRENT;
            int requestCode = 1000;

            PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), requestCode, intentAction, intentFlag);
            String channelId = getPackageName() + ".N2";
            String channelName = getPackageName() + "XRadioChannel";

            if (PlatformUtils.isOreoPlus()) {
                try {
                    // Creating a channel whose id already exists does not add a second one, so
                    // repeating this on every rebuild leaves a single channel.
                    NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
                    notificationChannel.enableLights(true);
                    notificationChannel.setLightColor(Color.RED);
                    notificationChannel.setShowBadge(true);
                    notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    notificationManager.createNotificationChannel(notificationChannel);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(YPYStreamService.this, channelId);
            builder.setPriority(Notification.PRIORITY_HIGH);

            builder.setSmallIcon(R.drawable.ic_notification_24dp);
            builder.setColor(getResources().getColor(R.color.color_noti_background));
            builder.setAutoCancel(false);
            // The three button intents share request code 100 but carry different actions, so the
            // system keeps them as three distinct PendingIntents.
            int additionalNextFlag = this.isApi31Plus() ? (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0) : 0;
            int requestCodeNextIntent = 100;
            Intent nextIntent = new Intent(this, YPYIntentReceiver.class);
            nextIntent.setAction(packageName + ".action.ACTION_NEXT");
            PendingIntent nextPendingIntent = PendingIntent.getBroadcast(YPYStreamService.this, requestCodeNextIntent, nextIntent, additionalNextFlag);
            int additionalStopFlag = this.isApi31Plus() ? (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0) : 0;
            int requestCodeStopIntent = 100;
            Intent stopIntent = new Intent(this, YPYIntentReceiver.class);
            stopIntent.setAction(packageName + ".action.ACTION_STOP");
            PendingIntent stopPendingIntent = PendingIntent.getBroadcast(YPYStreamService.this, requestCodeStopIntent, stopIntent, additionalStopFlag);
            int additionalPlayFlag = this.isApi31Plus() ? (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0) : 0;
            int requestCodePlayIntent = 100;
            Intent playIntent = new Intent(this, YPYIntentReceiver.class);
            playIntent.setAction(packageName + ".action.ACTION_TOGGLE_PLAYBACK");
            PendingIntent playPendingIntent = PendingIntent.getBroadcast(YPYStreamService.this, requestCodePlayIntent, playIntent, additionalPlayFlag);

            // The single-app layout has no next button, so the next click intent is attached only
            // to the multi layout.
            int layoutId = isSingleApp ? R.layout.item_single_notification_music : R.layout.item_multi_notification_music;
            RemoteViews remoteViews = new RemoteViews(getPackageName(), layoutId);
            remoteViews.setOnClickPendingIntent(R.id.btn_stop, stopPendingIntent);
            if (!isSingleApp) {
                remoteViews.setOnClickPendingIntent(R.id.btn_next, nextPendingIntent);
            }
            remoteViews.setOnClickPendingIntent(R.id.btn_play, playPendingIntent);

            String notificationTitle = radioModel != null ? radioModel.getName() : getString(R.string.app_name);
            remoteViews.setTextViewText(R.id.tv_radio_name, notificationTitle);

            // In right-to-left locales the next button shows the skip-previous drawable, but a tap
            // still sends ACTION_NEXT.
            if (!isSingleApp && isRtl()) {
                remoteViews.setImageViewResource(R.id.btn_next, R.drawable.ic_skip_previous_white_36dp);
            }

            // Falls back in order: metadata when a song is set, else the station tags, else
            // title_unknown. For example, no song and empty tags show title_unknown.
            String songInfo = radioModel != null ? radioModel.getTags() : getString(R.string.title_unknown);
            if (radioModel != null && !TextUtils.isEmpty(radioModel.getSong())) {
                songInfo = radioModel.getMetaData();
            }
            songInfo = TextUtils.isEmpty(songInfo) ? getString(R.string.title_unknown) : songInfo;

            remoteViews.setTextViewText(R.id.tv_info, songInfo);
            // The icon follows the controller: pause while it reports playing, play otherwise.
            int iconRes = PlaybackController.getInstance().isPlaying() ? R.drawable.ic_pause_white_36dp : R.drawable.ic_play_arrow_white_36dp;
            remoteViews.setImageViewResource(R.id.btn_play, iconRes);

            builder.setContent(remoteViews);
            builder.setVisibility(Notification.VISIBILITY_PRIVATE);

            Notification notification = builder.build();
            notification.contentIntent = pi;
            // FLAG_NO_CLEAR keeps the notification from being cleared by the user's clear-all.
            notification.flags = notification.flags | Notification.FLAG_NO_CLEAR;
            startForeground(1000, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final boolean isRtl() {
        try {
            final Locale locale = Locale.getDefault();
            return TextUtils.getLayoutDirectionFromLocale(locale) == View.LAYOUT_DIRECTION_RTL;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads the sleep setting in minutes and restarts the countdown. For 15 minutes,
     * sleepTimerMillis becomes 15 * 60 * 1000 = 900000 and the first tick follows a second later.
     * Zero or less broadcasts ACTION_UPDATE_SLEEP_MODE with value 0 instead.
     */
    public final void startSleepTimer() {
        try {
            int sleepTimerMinutes = BackgroundPrefs.getSleepTimerMinutes(this);
            // Pending ticks are dropped first, so calling this again never runs two countdowns at
            // once.
            handler.removeCallbacksAndMessages(null);

            if (sleepTimerMinutes > 0) {
                sleepTimerMillis = sleepTimerMinutes * 60 * 1000;
                scheduleSleepTick();
            } else {
                broadcastAction(".action.ACTION_UPDATE_SLEEP_MODE", 0L);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes audio focus, then lets startPending turn away any second start request while a link is
     * still resolving. It is synchronized with startPlayback, so the check and set of startPending
     * cannot interleave.
     */
    public final synchronized void beginPlayback() {
        requestFocus();

        if (startPending) {
            return;
        }

        // The state is reset to idle before the null check. A missing station then moves it to 5,
        // and stopWithBroadcast reports ACTION_ERROR.
        playbackState = 4;
        startPending = true;
        if (radioModel == null) {
            playbackState = 5;
            stopWithBroadcast();
            return;
        }

        if (player != null) {
            releasePlayer(true);
        }

        startPlayback();
    }

    /**
     * Releases any player, announces loading and refreshes the notification, then hands link
     * resolution to the disk executor so getLinkRadio does not run on the calling thread.
     */
    public final synchronized void startPlayback() {
        if (radioModel == null) {
            return;
        }

        releasePlayer(true);
        sendAction(".action.ACTION_LOADING");
        updateNotification();

        PlaybackController.getInstance().setLoading(true);
        AppExecutors.getInstance().diskIO().execute(this::resolveStreamUrl);
    }

    /**
     * Runs on the disk executor and reads radioModel as beginPlayback left it; the resolved link
     * is then played on the network executor.
     */
    private void resolveStreamUrl() {
        String uriStream = radioModel.getLinkRadio(this);
        Logger.log("DCM", "========>uriStream=" + uriStream);
        AppExecutors.getInstance().networkIO().execute(() -> playStreamUrl(uriStream));
    }

    private void playStreamUrl(final String uriStream) {
        // A stop during resolution has already cleared startPending, so the link is dropped. The
        // flag is cleared only after playUrl, so new start requests stay ignored until the player
        // has been started.
        if (!startPending) {
            return;
        }
        playUrl(uriStream);
        startPending = false;
    }

    /**
     * Builds a StreamPlayer with the station's user agent, null when there is no station. It wires
     * the player's callbacks into playbackState, the notification and the broadcasts, then
     * registers it with PlaybackController; a failure here ends in an error stop.
     */
    public final void createPlayer() {
        try {
            String userAgent = null;
            if (radioModel != null) {
                userAgent = radioModel.getUserAgentRadio();
            }

            player = new StreamPlayer(this, userAgent);
            player.setListener(new StreamPlayer.PlayerListener() {
                @Override
                public void onPrepared() {
                    sendAction(".action.ACTION_DIMINISH_LOADING");
                    // The state must become 2 before resumePlayerWithFocus, which acts only in
                    // states 2 and 3 and applies the current focus volume.
                    playbackState = 2;
                    PlaybackController.getInstance().setLoading(false);

                    resumePlayerWithFocus();
                    updateNotification();
                }

                @Override
                public void onError() {
                    try {
                        PlaybackController.getInstance().setLoading(false);
                        sendAction(".action.ACTION_DIMINISH_LOADING");
                        playbackState = 5;
                        stopWithBroadcast();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onMetadata(StreamPlayer.SongInfo songInfo) {
                    PlaybackController.getInstance().setSongInfo(songInfo);
                    // Null metadata clears song and artist, so the notification falls back to the
                    // tags. Non-null metadata is stored on the station, broadcast and shown, then
                    // used to look up cover art.
                    if (songInfo == null) {
                        if (radioModel != null) {
                            radioModel.setSong(null);
                            radioModel.setArtist(null);
                        }
                        updateNotification();
                        sendAction(".action.ACTION_RESET_INFO");
                    } else {
                        String song = songInfo.song;
                        String artist = songInfo.artist;

                        if (radioModel != null) {
                            radioModel.setSong(song);
                            radioModel.setArtist(artist);
                        }

                        sendAction(".action.ACTION_UPDATE_INFO");
                        updateNotification();
                        updateMetadata(song, artist, songInfo);
                    }
                }

                @Override
                public void onComplete() {
                    // Completion is state 6; handleConnectionLost keeps that state, so the next
                    // toggle command restarts the stream.
                    playbackState = 6;
                    handleConnectionLost();
                    sendAction(".action.ACTION_COMPLETE");
                }
            });

            PlaybackController.getInstance().attachPlayer(player);
        } catch (Exception e) {
            e.printStackTrace();
            playbackState = 5;
            stopWithBroadcast();
        }
    }

    public final void playUrl(String link) {
        createPlayer();

        try {
            if (player != null) {
                // State 1 (preparing) holds until onPrepared sets 2 or onError sets 5.
                playbackState = 1;
                player.play(link);
            }
        } catch (Exception e) {
            e.printStackTrace();
            playbackState = 5;
            stopWithBroadcast();
        }
    }

    /**
     * Cover art is looked up only when the device is online and the song or the artist is known;
     * the lookup runs on the disk executor.
     */
    public final void updateMetadata(final String song, final String artist, final StreamPlayer.SongInfo songInfo) {
        if (!NetworkUtils.isOnline(this)) {
            return;
        }

        if (songInfo == null || (TextUtils.isEmpty(song) && TextUtils.isEmpty(artist))) {
            return;
        }

        AppExecutors.getInstance().diskIO().execute(() -> loadCoverArt(song, artist, songInfo));
    }

    /**
     * Every player event goes out as one ACTION_BROADCAST_PLAYER broadcast with the event in
     * KEY_ACTION. A sleep of -1 adds no value extra; any other number, such as the remaining sleep
     * milliseconds, goes in value as a long.
     */
    public final void broadcastAction(final String action, final long sleep) {
        try {
            Intent intent = new Intent(getPackageName() + ".action.ACTION_BROADCAST_PLAYER");
            intent.putExtra("KEY_ACTION", action);

            if (sleep != -1) {
                intent.putExtra("value", sleep);
            }

            sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same broadcast as broadcastAction but with a String value; cover art sends its URL through
     * it.
     */
    public final void broadcastSongInfo(String action, final String value) {
        try {
            Intent intent = new Intent(getPackageName() + ".action.ACTION_BROADCAST_PLAYER");
            intent.putExtra("KEY_ACTION", action);
            intent.putExtra("value", value);
            sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // region [ Player Controls ]

    public final void pausePlayback() {
        // Without a station or a player there is nothing to pause, so the service stops with an
        // error.
        if (radioModel == null || player == null) {
            playbackState = 5;
            stopWithBroadcast();
            return;
        }

        try {
            // Only a playing stream is paused; in any other state nothing changes and nothing is
            // broadcast.
            if (playbackState == 2) {
                playbackState = 3;

                player.pause();
                updateNotification();

                sendAction(".action.ACTION_PAUSE");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A pause failure moves on to the next station instead of leaving playback
            // half-stopped.
            playNextStation();
        }
    }

    /**
     * isResume is true, so playStation restarts the station from any state it accepts instead of
     * resuming the existing player.
     */
    public final void resumePlayback() {
        pausedByUser = false;
        playStation(true);
    }

    /**
     * A null next station from the controller ends in an error stop; otherwise beginPlayback
     * starts it.
     */
    public final void playNextStation() {
        try {
            pausedByUser = false;
            radioModel = PlaybackController.getInstance().getNextRadio();
            if (radioModel == null) {
                playbackState = 5;
                stopWithBroadcast();
            } else {
                beginPlayback();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors playNextStation with the controller's previous station.
     */
    public final void playPreviousStation() {
        try {
            pausedByUser = false;
            radioModel = PlaybackController.getInstance().getPreviousRadio();
            if (radioModel == null) {
                playbackState = 5;
                stopWithBroadcast();
            } else {
                beginPlayback();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the station from PlaybackController's getCurrentRadio. Idle, playing or resume requests
     * restart it; state 3 resumes the existing player.
     */
    public final void playStation(boolean isResume) {
        radioModel = PlaybackController.getInstance().getCurrentRadio();
        if (radioModel == null) {
            playbackState = 5;
            stopWithBroadcast();
            return;
        }

        // isResume forces a fresh start. Without it, state 3 resumes the existing player in place,
        // and states 1, 5, 6 and 7 do nothing.
        if (playbackState == 4 || playbackState == 2 || isResume) {
            beginPlayback();
            sendAction(".action.ACTION_NEXT");
        } else if (playbackState == 3) {
            playbackState = 2;
            requestFocus();
            resumePlayerWithFocus();
            updateNotification();
        }
    }

    public final void togglePlayback() {
        try {
            // Worked cases: state 2 pauses, 3 resumes the existing player and 4 restarts through
            // playStation. In state 1, pausePlayback changes nothing because it only pauses state
            // 2.
            boolean shouldPause = playbackState != 3 && playbackState != 4;
            if (shouldPause) {
                pausePlayback();
            } else {
                playStation(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels the sleep countdown and releases the player, which resets the state to idle. It then
     * leaves the foreground, stops the service and clears the controller's state.
     */
    public final void stopPlayback() {
        handler.removeCallbacksAndMessages(null);
        releasePlayer(true);
        try {
            stopForeground(true);
            stopSelf();
            PlaybackController.getInstance().clearState();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void stopWithBroadcast() {
        boolean shouldBroadcastError = false;
        startPending = false;
        pausedByUser = false;
        // stopPlayback resets playbackState to 4, so the error state has to be read first. An
        // onError stop broadcasts ACTION_ERROR, while a user stop broadcasts ACTION_STOP.
        if (playbackState == 5) {
            shouldBroadcastError = true;
        }

        try {
            stopPlayback();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (shouldBroadcastError) {
            sendAction(".action.ACTION_ERROR");
        } else {
            sendAction(".action.ACTION_STOP");
        }
    }

    /**
     * Drops the player but keeps playbackState (6 or 7 from the callers) and the running service,
     * so the notification stays and a toggle command restarts the stream.
     */
    public final void handleConnectionLost() {
        startPending = false;
        try {
            if (player != null) {
                releasePlayer(false);
            }
            updateNotification();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies focusState to a player in state 2 or 3. Without focus, a playing player is paused
     * through togglePlayback; with ducking allowed it plays at volume 0.1 and when focused at 1.0,
     * resuming if needed and broadcasting ACTION_PLAY.
     */
    public final void resumePlayerWithFocus() {
        try {
            if (player == null || !(playbackState == 2 || playbackState == 3)) {
                return;
            }

            if (focusState == FocusState.NO_FOCUS_NO_DUCK) {
                if (player.isPlaying()) {
                    togglePlayback();
                }
            } else {
                if (focusState == FocusState.NO_FOCUS_CAN_DUCK) {
                    player.setVolume(0.1f);
                } else {
                    player.setVolume(1.0f);
                }

                if (!player.isPlaying()) player.resume();
                sendAction(".action.ACTION_PLAY");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Detaches the player from PlaybackController before nulling the field, and applies the state
     * reset even if release throws.
     */
    public final void releasePlayer(boolean shouldResetPlaybackState) {
        try {
            if (player != null) {
                player.release();
                PlaybackController.getInstance().detachPlayer();
                player = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (shouldResetPlaybackState) {
            playbackState = 4;
        }
    }

    /**
     * Only schedules while time remains, so the countdown ends on its own once sleepTimerMillis
     * reaches zero.
     */
    public final void scheduleSleepTick() {
        try {
            if (sleepTimerMillis > 0) {
                handler.postDelayed(this::sleepTick, 1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each tick subtracts one second and broadcasts what remains. Starting from 3000 ms, the
     * broadcasts carry 2000, 1000 and 0, and the 0 tick stops playback.
     */
    private void sleepTick() {
        sleepTimerMillis -= 1000;
        broadcastAction(".action.ACTION_UPDATE_SLEEP_MODE", sleepTimerMillis);
        if (sleepTimerMillis <= 0) {
            stopWithBroadcast();
        } else {
            scheduleSleepTick();
        }
    }

    // endregion

    // region [ Audio Focus ]

    public final void requestFocus() {
        try {
            // Asks for focus only when not already FOCUSED; a refused request leaves focusState
            // unchanged.
            if (focusState != null && focusState != FocusState.FOCUSED && focusHelper != null && focusHelper.tryRequestFocus()) {
                focusState = FocusState.FOCUSED;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFocusGained() {
        try {
            requestFocus();
            // Resumes only a paused stream (3) that was not paused by the user's toggle; as in
            // playStation, the resumed stream is playing (2) again.
            if (playbackState == 3 && !pausedByUser) {
                playbackState = 2;
                resumePlayerWithFocus();
                updateNotification();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFocusLost() {
        try {
            if (focusHelper != null) {
                focusHelper.abandonFocus();
            }
            // Lost focus counts as no-duck, so a later resumePlayerWithFocus pauses instead of
            // playing quietly.
            focusState = FocusState.NO_FOCUS_NO_DUCK;

            if (player != null && player.isPlaying()) {
                pausePlayback();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDuck(boolean canDuck) {
        try {
            // A ducking change is applied only to a player that is playing; a paused player keeps
            // its state until focus returns.
            focusState = canDuck ? FocusState.NO_FOCUS_CAN_DUCK : FocusState.NO_FOCUS_NO_DUCK;

            if (player != null && player.isPlaying()) {
                resumePlayerWithFocus();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // endregion

    // region [ Coverart ]

    private void loadCoverArt(final String song, final String artist, final StreamPlayer.SongInfo songInfo) {
        // Builds the cover-art URL from song, artist and the configured key. An empty URL leaves
        // coverArt as an empty string, while the broadcast carries the URL as returned.
        String lastFmApiKey = ConfigRepository.getInstance(getApplicationContext()).getLastFmApiKey();
        final String url = JsonDataSource.buildCoverArtUrl(song, artist, lastFmApiKey);

        String coverart = "";
        Logger.log("DCM", "=====>startGetImageOfSong=" + url);
        if (!TextUtils.isEmpty(url)) {
            coverart = url;
        }

        songInfo.coverArt = coverart;
        broadcastSongInfo(".action.ACTION_UPDATE_COVER_ART", url);
    }

    // endregion

    public final void sendAction(String action) {
        broadcastAction(action, -1L);
    }

    public final boolean isApi31Plus() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    /**
     * Audio focus state of the player, including whether it may duck (lower its volume).
     */
    public enum FocusState {
        NO_FOCUS_NO_DUCK,
        NO_FOCUS_CAN_DUCK,
        FOCUSED,
    }

}
