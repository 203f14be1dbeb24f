package radio.australia.app.model;

import com.google.gson.annotations.SerializedName;

/**
 * A background theme: an image, or a gradient from the start to the end colour at an angle.
 */
public class ThemeModel {
    private String image;
    @SerializedName("start_color")
    private String startColor;
    @SerializedName("end_color")
    private String endColor;
    private int orientation;

    public String getImage() {
        return image;
    }

    public String getStartColor() {
        return startColor;
    }

    public String getEndColor() {
        return endColor;
    }

    public int getOrientation() {
        return orientation;
    }
}
