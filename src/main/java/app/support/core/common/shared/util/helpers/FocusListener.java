package app.support.core.common.shared.util.helpers;

/**
 * What the player hears of audio focus changes.
 */
public interface FocusListener {
    void onFocusGained();

    void onFocusLost();

    void onDuck(boolean canDuck);
}
