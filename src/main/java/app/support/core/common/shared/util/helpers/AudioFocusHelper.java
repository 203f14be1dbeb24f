/*
 * Requests long-lived music focus from the system AudioManager and turns each focus change it
 * reports into a call on one FocusListener. Call tryRequestFocus before playing and abandonFocus
 * when done; in between, the system calls onAudioFocusChange because this object is the registered
 * listener.
 */
package app.support.core.common.shared.util.helpers;

import android.content.Context;
import android.media.AudioManager;

/**
 * Asks AudioManager for music focus and reports its changes to a FocusListener.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private final AudioManager audioManager;
    private final FocusListener listener;

    public AudioFocusHelper(Context context, FocusListener listener) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    public boolean tryRequestFocus() {
        // Passing this as the listener is what makes onAudioFocusChange fire later; any result
        // code other than granted gives false.
        return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public void abandonFocus() {
        audioManager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                listener.onFocusGained();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                listener.onFocusLost();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // A transient loss maps to onDuck(false) and a duckable loss to onDuck(true);
                // other codes, such as a transient gain, are ignored.
                listener.onDuck(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                listener.onDuck(true);
                break;
            default:
                break;
        }
    }
}
