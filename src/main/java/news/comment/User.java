/*
 * Carries a comment author's full name, user name and avatar path, each starting as the text
 * "null" until a setter runs, and passes them through a Parcel by writing and reading the three
 * strings in one fixed order.
 */
package news.comment;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The registered author of a comment.
 */
public class User implements Parcelable {
    private String fullName = "null";
    private String userName = "null";
    private String avatarPath = "null";

    public User() {
    }

    protected User(Parcel in) {
        fullName = in.readString();
        userName = in.readString();
        avatarPath = in.readString();
    }

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    /**
     * Returns the full name, not the user name.
     */
    public String getName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Writes the same field as setUserName, so the two spellings are interchangeable.
     */
    public void setUsername(String username) {
        this.userName = username;
    }

    /**
     * Returns avatarPath exactly as stored, with no url built around it.
     */
    public String getImageUrl() {
        return avatarPath;
    }

    public void setAvatarPath(String avatarPath) {
        this.avatarPath = avatarPath;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fullName);
        dest.writeString(userName);
        dest.writeString(avatarPath);
    }
}
