package news;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A news category's id, name, position and two timestamps, all stored as strings and carried as a
 * Parcelable. Only id and name have getters. Position and the timestamps are set and parcelled,
 * but are read back only through the Parcel constructor.
 */
public class Category implements Parcelable {
    private String id;
    private String name;
    /**
     * Kept as a string, as received, and not converted to a number.
     */
    private String position;
    private String createdAt;
    private String updatedAt;

    public Category() {
    }

    /**
     * Five readString calls in the same order as writeToParcel; reordering either side breaks the
     * round trip.
     */
    protected Category(Parcel in) {
        id = in.readString();
        name = in.readString();
        position = in.readString();
        createdAt = in.readString();
        updatedAt = in.readString();
    }

    public static final Creator<Category> CREATOR = new Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(position);
        dest.writeString(createdAt);
        dest.writeString(updatedAt);
    }
}
