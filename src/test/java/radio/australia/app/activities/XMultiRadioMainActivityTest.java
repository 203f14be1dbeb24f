/*
 * Builds the main activity under Robolectric with the ICY stream stub listening on port 8703, then
 * checks that it loads its config, dismisses its progress dialog, selects the station named
 * Harbour FM and asks for a play service start. Robolectric only records that start, so the test
 * replays the recorded intent into a service it builds itself and waits for the stream to reach
 * the playing state. The activity and the service share the PlaybackController singleton, which is
 * why both sides report the same station.
 */
package radio.australia.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.support.core.common.shared.util.helpers.PlaybackController;
import radio.australia.app.R;
import radio.australia.app.TestSupport;
import radio.australia.app.stream.service.YPYStreamService;
import stubs.IcyStreamStub;

@RunWith(RobolectricTestRunner.class)
public class XMultiRadioMainActivityTest {

    @Test
    public void startLoadsTheBundledConfigAndPlaysTheFirstStation() throws Exception {
        // The stub must already be listening when setup() runs, because the activity goes on to
        // start playback of a station on this port.
        ServerSocket streams = IcyStreamStub.start(8703);
        TestSupport.addMp3Decoder();
        try {
            Application app = RuntimeEnvironment.getApplication();
            XMultiRadioMainActivity activity = Robolectric.buildActivity(XMultiRadioMainActivity.class).setup().get();
            assertNotNull(activity.getSupportActionBar());
            // The dialog is shown during setup and is only checked as dismissed after the service
            // start appears, so loading finishes later than setup() returns.
            assertTrue(ShadowDialog.getShownDialogs().contains(activity.progressDialog));

            // The service start does not exist yet when setup() returns, so the test polls for it
            // instead of asserting at once.
            TestSupport.waitFor(() -> shadowOf(app).peekNextStartedService() != null, 10);
            Intent play = shadowOf(app).getNextStartedService();
            assertEquals(app.getPackageName() + ".action.ACTION_PLAY", play.getAction());
            assertFalse(activity.progressDialog.isShowing());
            assertTrue(activity.findViewById(R.id.layout_bg).getBackground() instanceof GradientDrawable);
            assertEquals("Harbour FM", PlaybackController.getInstance().getCurrentRadio().getName());

            TestSupport.PlayerBroadcasts broadcasts = new TestSupport.PlayerBroadcasts();
            // Robolectric records started services without running them, so the captured intent is
            // delivered by hand with flags 0 and start id 1.
            YPYStreamService service = Robolectric.buildService(YPYStreamService.class, play).create().startCommand(0, 1).get();
            TestSupport.waitFor(() -> broadcasts.has("ACTION_PLAY"), 20);
            // State 2 is the same value the service tests expect once ACTION_PLAY has been
            // broadcast.
            assertEquals(2, service.playbackState);
            assertTrue(broadcasts.has("ACTION_LOADING"));
            assertTrue(broadcasts.has("ACTION_DIMINISH_LOADING"));
            assertEquals("Harbour FM", service.radioModel.getName());
            assertTrue(PlaybackController.getInstance().isPlaying());
            // The service is torn down before the finally block closes the stub, so the player is
            // released before its stream socket goes away.
            service.onDestroy();
        } finally {
            // Closing the socket also ends the stub's accept thread and frees port 8703 for the
            // next test.
            streams.close();
        }
    }
}
