/*
 * Holds one winner's id, user name, full name, avatar path and score as strings, each starting as
 * the text "null", and carries them through a Parcel in the order id, username, fullname,
 * avatarPath, score.
 */
package predicts.Winners;

import android.os.Parcel;
import android.os.Parcelable;

public class Winner implements Parcelable {
    /**
     * The id can be set but has no getter. It is still written to and read from the Parcel.
     */
    private String id = "null";
    private String username = "null";
    private String fullname = "null";
    private String avatarPath = "null";
    /**
     * The score is stored as text exactly as received, with no numeric parsing here.
     */
    private String score = "null";

    public Winner() {
    }

    /**
     * Must read the five strings in the same order writeToParcel writes them, or values land in
     * the wrong fields.
     */
    protected Winner(Parcel in) {
        id = in.readString();
        username = in.readString();
        fullname = in.readString();
        avatarPath = in.readString();
        score = in.readString();
    }

    public static final Creator<Winner> CREATOR = new Creator<Winner>() {
        @Override
        public Winner createFromParcel(Parcel in) {
            return new Winner(in);
        }

        @Override
        public Winner[] newArray(int size) {
            return new Winner[size];
        }
    };

    public void setId(String id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFullname() {
        return fullname;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public String getAvatarPath() {
        return avatarPath;
    }

    public void setAvatarPath(String avatarPath) {
        this.avatarPath = avatarPath;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(username);
        dest.writeString(fullname);
        dest.writeString(avatarPath);
        dest.writeString(score);
    }
}
