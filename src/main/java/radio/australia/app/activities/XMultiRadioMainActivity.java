/*
 * Starts the app: after building the layout and fragment stack, it shows a loading dialog and
 * loads the config on a network thread. Back on the main thread it hides the dialog, paints the
 * background and hands the stations to PlaybackController before asking the service to play.
 */
package radio.australia.app.activities;

import android.os.Bundle;
import android.widget.RelativeLayout;

import com.calteto.player.app.data.cache.repository.AppExecutors;
import com.calteto.player.app.data.cache.repository.BaseActivity;
import com.calteto.player.app.data.cache.repository.ConfigRepository;

import java.util.ArrayList;

import app.support.core.common.shared.util.helpers.PlaybackController;
import radio.australia.app.R;
import radio.australia.app.model.RadioModel;
import radio.australia.app.stream.service.YPYIntentReceiver;

/**
 * The launcher: loads the config off the main thread behind the loading dialog, then shows the
 * theme background and plays the loaded stations through YPYStreamService.
 */
public class XMultiRadioMainActivity extends BaseActivity {
    private RelativeLayout layoutBackground;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        layoutBackground = findViewById(R.id.layout_bg);
        setupToolbarDefault(-1);
        initFragmentStack();
        restoreFragmentTags(savedInstanceState);

        showLoading();
        // loadConfig runs on the network pool because it may block; the result is handled through
        // runOnUiThread because views may only change on the main thread.
        AppExecutors.getInstance().networkIO().execute(() -> {
            ConfigRepository.getInstance(getApplicationContext()).loadConfig(getApplicationContext());
            runOnUiThread(this::onConfigLoaded);
        });
    }

    @SuppressWarnings("unchecked")
    private void onConfigLoaded() {
        hideProgress();
        loadBackground(layoutBackground);
        ArrayList<RadioModel> stations = (ArrayList<RadioModel>) ConfigRepository.getInstance(this).getList(9);
        // Selecting index 0 plays the first station; a null list leaves the controller empty, and
        // getCurrentRadio then returns null.
        PlaybackController.getInstance().setStations(stations, 0);
        new YPYIntentReceiver().startServiceAction(this, ".action.ACTION_PLAY");
    }
}
