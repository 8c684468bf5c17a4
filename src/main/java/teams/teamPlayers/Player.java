/*
 * A Parcelable squad member whose fields are all text and default to the string "null", so a field
 * that was never set reads as "null" rather than Java null. The parcel constructor reads the seven
 * fields in the same order that writeToParcel writes them. Changing either order alone would shift
 * values into the wrong fields.
 */
package teams.teamPlayers;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A squad member; the coach is a Player with only a name and an image.
 */
public class Player implements Parcelable {
    /**
     * The "null" text default lets screens test for a missing value with equals("null") without a
     * null check.
     */
    private String name = "null";
    /**
     * Numeric values are kept as text as received, for example a shirt number of "10".
     */
    private String number = "null";
    // "Goalkeeper", "Defender", "Midfielder" or "Attacker"
    private String position = "null";
    private String weight = "null";
    private String height = "null";
    private String age = "null";
    private String imagePath = "null";

    public Player() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them.
     */
    protected Player(Parcel in) {
        name = in.readString();
        number = in.readString();
        position = in.readString();
        weight = in.readString();
        height = in.readString();
        age = in.readString();
        imagePath = in.readString();
    }

    /**
     * The Parcelable contract requires this static CREATOR, which Android uses to rebuild a Player
     * from a Parcel, for example when it is read from an intent extra.
     */
    public static final Creator<Player> CREATOR = new Creator<Player>() {
        @Override
        public Player createFromParcel(Parcel in) {
            return new Player(in);
        }

        @Override
        public Player[] newArray(int size) {
            return new Player[size];
        }
    };

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds only strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in Player(Parcel).
        dest.writeString(name);
        dest.writeString(number);
        dest.writeString(position);
        dest.writeString(weight);
        dest.writeString(height);
        dest.writeString(age);
        dest.writeString(imagePath);
    }
}
