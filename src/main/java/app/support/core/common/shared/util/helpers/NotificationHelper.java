package app.support.core.common.shared.util.helpers;

import android.content.Context;

import androidx.core.app.NotificationCompat;

public final class NotificationHelper {

    /**
     * NotificationCompat.Builder under the name the service uses.
     */
    public static class Builder extends NotificationCompat.Builder {

        public Builder(Context context, String channelId) {
            super(context, channelId);
        }
    }
}
