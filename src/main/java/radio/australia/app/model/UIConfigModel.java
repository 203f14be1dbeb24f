package radio.australia.app.model;

import com.google.gson.annotations.SerializedName;

/**
 * ui.json: one station (single app) or many, and the player style.
 */
public class UIConfigModel {
    @SerializedName("is_multi_app")
    private boolean multiApp;
    @SerializedName("ui_player")
    private int uiPlayer;

    public boolean isMultiApp() {
        return multiApp;
    }

    public int getUiPlayer() {
        return uiPlayer;
    }
}
