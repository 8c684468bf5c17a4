/*
 * Holds one round (week) of a non-active season. Its id feeds the round_id filter of the fixtures
 * request. It round-trips through a Parcel as two strings.
 */
package Predict;

import android.os.Parcel;
import android.os.Parcelable;

public class Round implements Parcelable {
    /**
     * Both fields default to the literal "null" text, so they always parcel as non-null strings.
     */
    private String id = "null";
    // the week number
    private String number = "null";

    public Round() {
    }

    protected Round(Parcel in) {
        id = in.readString();
        number = in.readString();
    }

    public static final Creator<Round> CREATOR = new Creator<Round>() {
        @Override
        public Round createFromParcel(Parcel in) {
            return new Round(in);
        }

        @Override
        public Round[] newArray(int size) {
            return new Round[size];
        }
    };

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match Round(Parcel): id first, then number.
        dest.writeString(id);
        dest.writeString(number);
    }
}
