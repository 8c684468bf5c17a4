package news;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Holds one ad and moves it between components through a Parcel. The Parcel constructor reads
 * fields in exactly the order writeToParcel writes them, so any new field must be added at the
 * same place in both.
 */
public class Ads implements Parcelable {
    /**
     * The string fields start as the text "null", not a null reference, which marks a value as not
     * yet set.
     */
    private String id = "null";
    private String title = "null";
    private String imagePath = "null";
    private String url = "null";
    private int position;
    private int clicks;
    /**
     * Written with writeTypedList and read with createTypedArrayList(AdsButton.CREATOR), so every
     * element must be an AdsButton.
     */
    private ArrayList<AdsButton> buttons = new ArrayList<>();

    public Ads() {
    }

    protected Ads(Parcel in) {
        id = in.readString();
        title = in.readString();
        imagePath = in.readString();
        url = in.readString();
        position = in.readInt();
        clicks = in.readInt();
        // The buttons are read last, matching their position in writeToParcel.
        buttons = in.createTypedArrayList(AdsButton.CREATOR);
    }

    public static final Creator<Ads> CREATOR = new Creator<Ads>() {
        @Override
        public Ads createFromParcel(Parcel in) {
            return new Ads(in);
        }

        @Override
        public Ads[] newArray(int size) {
            return new Ads[size];
        }
    };

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getClicks() {
        return clicks;
    }

    public void setClicks(int clicks) {
        this.clicks = clicks;
    }

    public ArrayList<AdsButton> getButtons() {
        return buttons;
    }

    public void setButtons(ArrayList<AdsButton> buttons) {
        this.buttons = buttons;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(imagePath);
        dest.writeString(url);
        dest.writeInt(position);
        dest.writeInt(clicks);
        dest.writeTypedList(buttons);
    }
}
