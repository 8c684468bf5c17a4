/*
 * Holds a news source's id, name, logo path and url and carries them through an Android Parcel
 * between screens. createFromParcel rebuilds a Source through the protected constructor, which
 * must read the four strings in the same order writeToParcel writes them.
 */
package news;

import android.os.Parcel;
import android.os.Parcelable;

public class Source implements Parcelable {
    private String id;
    private String name;
    private String logoPath;
    private String url;

    public Source(String id, String name, String logoPath, String url) {
        this.id = id;
        this.name = name;
        this.logoPath = logoPath;
        this.url = url;
    }

    /**
     * Reads id, name, logoPath and url in that order, so a new field must be added at the same
     * position here and in writeToParcel.
     */
    protected Source(Parcel in) {
        id = in.readString();
        name = in.readString();
        logoPath = in.readString();
        url = in.readString();
    }

    public static final Creator<Source> CREATOR = new Creator<Source>() {
        @Override
        public Source createFromParcel(Parcel in) {
            return new Source(in);
        }

        @Override
        public Source[] newArray(int size) {
            return new Source[size];
        }
    };

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(logoPath);
        dest.writeString(url);
    }
}
