package Live;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A live season as /seasons?filters=status:live lists it, shown under its league's name and logo.
 */
public class Season implements Parcelable {
    private String id;
    private String name;
    private String persianName;
    private String imagePath;
    /**
     * Not set from JSON. It starts false and survives parceling as a 0/1 byte.
     */
    private boolean selected;

    /**
     * Takes the JSON league_name, name, id, league_persian_name and league_image_path; the
     * season's own name is not kept.
     */
    public Season(String leagueName, String seasonName, String id, String persianName,
                  String imagePath) {
        // The spinner label comes from name, so it holds the league's name. seasonName is accepted
        // but never stored.
        this.name = leagueName;
        this.id = id;
        this.persianName = persianName;
        this.imagePath = imagePath;
    }

    /**
     * Reads in the exact order writeToParcel writes: id, name, persianName, imagePath, then
     * selected as a byte. A change on one side must be made on the other.
     */
    protected Season(Parcel in) {
        id = in.readString();
        name = in.readString();
        persianName = in.readString();
        imagePath = in.readString();
        selected = in.readByte() != 0;
    }

    public static final Creator<Season> CREATOR = new Creator<Season>() {
        @Override
        public Season createFromParcel(Parcel in) {
            return new Season(in);
        }

        @Override
        public Season[] newArray(int size) {
            return new Season[size];
        }
    };

    // the season id of the fixtures request
    public String getId() {
        return id;
    }

    // the league's name, shown when it has no Persian name
    public String getName() {
        return name;
    }

    public String getPersianName() {
        return persianName;
    }

    // the league's logo URL or "null"
    public String getImagePath() {
        return imagePath;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(persianName);
        dest.writeString(imagePath);
        dest.writeByte((byte) (selected ? 1 : 0));
    }
}
