/*
 * Turns notification button taps and the system's audio-becoming-noisy broadcast into commands for
 * YPYStreamService. onReceive checks each action against PlaybackController's state, and
 * startServiceAction forwards the matching package-prefixed action to the service.
 */
package radio.australia.app.stream.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.text.TextUtils;

import com.calteto.player.app.data.cache.repository.PlatformUtils;
import app.support.core.common.shared.util.helpers.PlaybackController;

public class YPYIntentReceiver extends BroadcastReceiver {

    public static final String TAG = YPYIntentReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // A null intent or empty action is ignored, so the equals calls below never see a null
            // action.
            if (intent == null || TextUtils.isEmpty(intent.getAction())) {
                return;
            }

            String action = intent.getAction();
            String packageName = context.getPackageName();

            // Output about to switch to the speaker toggles only a playing stream, which pauses
            // it; a paused or stopped stream is left alone.
            if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                if (PlaybackController.getInstance().isPlaying()) {
                    startServiceAction(context, ".action.ACTION_TOGGLE_PLAYBACK");
                }
            } else if (action.equals(packageName + ".action.ACTION_NEXT")) {
                // Next is forwarded only when the controller is not on its last station, and
                // toggle only when a station is active; stop is always forwarded.
                if (!PlaybackController.getInstance().isLastStation()) {
                    startServiceAction(context, ".action.ACTION_NEXT");
                }
            } else if (action.equals(packageName + ".action.ACTION_TOGGLE_PLAYBACK")) {
                if (PlaybackController.getInstance().hasActiveStation()) {
                    startServiceAction(context, ".action.ACTION_TOGGLE_PLAYBACK");
                }
            } else if (action.equals(packageName + ".action.ACTION_STOP")) {
                startServiceAction(context, ".action.ACTION_STOP");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The suffix gets the package name prepended, the form onStartCommand compares against; on
     * Android 8.0 and later the service is started as a foreground service.
     */
    public final void startServiceAction(Context context, String action) {
        try {
            Intent serviceRadio = new Intent(context, YPYStreamService.class);
            serviceRadio.setAction(context.getPackageName() + action);

            if (PlatformUtils.isOreoPlus()) {
                context.startForegroundService(serviceRadio);
            } else {
                context.startService(serviceRadio);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
