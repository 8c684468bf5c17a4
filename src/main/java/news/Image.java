package news;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One image of a news item: a name and a path, each starting as the text "null" until set. Both
 * are parcelled as strings in the order name, then path.
 */
public class Image implements Parcelable {
    private String name = "null";
    private String path = "null";

    public Image() {
    }

    /**
     * Reading a parcel overwrites the "null" defaults with whatever was written, null references
     * included.
     */
    protected Image(Parcel in) {
        name = in.readString();
        path = in.readString();
    }

    public static final Creator<Image> CREATOR = new Creator<Image>() {
        @Override
        public Image createFromParcel(Parcel in) {
            return new Image(in);
        }

        @Override
        public Image[] newArray(int size) {
            return new Image[size];
        }
    };

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(path);
    }
}
