package news;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A name and URL pair for an ad button, fixed at construction and parcelled as two strings. The
 * Parcel constructor and writeToParcel both use the order name, then url.
 */
public class AdsButton implements Parcelable {
    private String name;
    private String url;

    public AdsButton(String name, String url) {
        this.name = name;
        this.url = url;
    }

    /**
     * Reads the fields in the same order writeToParcel writes them.
     */
    protected AdsButton(Parcel in) {
        name = in.readString();
        url = in.readString();
    }

    public static final Creator<AdsButton> CREATOR = new Creator<AdsButton>() {
        @Override
        public AdsButton createFromParcel(Parcel in) {
            return new AdsButton(in);
        }

        @Override
        public AdsButton[] newArray(int size) {
            return new AdsButton[size];
        }
    };

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(url);
    }
}
