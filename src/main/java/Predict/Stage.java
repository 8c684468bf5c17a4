/*
 * Holds one stage of an active season. Its id feeds the stage_id filter of the fixtures request.
 * It parcels as three strings.
 */
package Predict;

import android.os.Parcel;
import android.os.Parcelable;

public class Stage implements Parcelable {
    /**
     * Every field defaults to the literal "null" text, not to a Java null.
     */
    private String id = "null";
    private String name = "null";
    private String title = "null";

    public Stage() {
    }

    protected Stage(Parcel in) {
        id = in.readString();
        name = in.readString();
        title = in.readString();
    }

    public static final Creator<Stage> CREATOR = new Creator<Stage>() {
        @Override
        public Stage createFromParcel(Parcel in) {
            return new Stage(in);
        }

        @Override
        public Stage[] newArray(int size) {
            return new Stage[size];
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

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match Stage(Parcel): id, name, then title.
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(title);
    }
}
