/*
 * Holds one release record parsed from the server's version JSON and lets it pass between Android
 * components as a Parcelable. writeToParcel and the Parcel constructor handle the fields in the
 * same fixed order, and CREATOR relies on that order to rebuild an instance.
 */
package versioning;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Version implements Parcelable{
    private String version;
    private int major, minor, patch;
    private String postfix, releasedAt;
    /**
     * Starts empty so that an instance built with the no-argument constructor returns a list from
     * getLogs until setLogs replaces it.
     */
    private ArrayList<String> logs = new ArrayList<>();

    public String getVersion() {
        return version;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setLogs(ArrayList<String> logs) {
        this.logs = logs;
    }

    public int getMajor() {
        return major;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }

    public void setPostfix(String postfix) {
        this.postfix = postfix;
    }

    public int getMinor() {
        return minor;
    }

    public void setPatch(int patch) {
        this.patch = patch;
    }

    public void setReleasedAt(String releasedAt) {
        this.releasedAt = releasedAt;
    }

    public int getPatch() {
        return patch;
    }

    @Override
    public int describeContents() {
        // No field holds a file descriptor, so no special content flag is reported.
        return 0;
    }

    public String getPostfix() {
        return postfix;
    }

    public String getReleasedAt() {
        return releasedAt;
    }

    public ArrayList<String> getLogs() {
        return logs;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the reads in Version(Parcel); changing one side alone would put
        // values into the wrong fields.
        dest.writeString(version);
        dest.writeInt(major);
        dest.writeInt(minor);
        dest.writeInt(patch);
        dest.writeString(postfix);
        dest.writeString(releasedAt);
        dest.writeStringList(logs);
    }

    public static final Parcelable.Creator<Version> CREATOR
            = new Parcelable.Creator<Version>() {
        @Override
        public Version createFromParcel(Parcel in) {
            return new Version(in);
        }

        @Override
        public Version[] newArray(int size) {
            return new Version[size];
        }
    };

    /**
     * Called by CREATOR; it reads each value back in the order writeToParcel wrote it.
     */
    protected Version(Parcel in) {
        version = in.readString();
        major = in.readInt();
        minor = in.readInt();
        patch = in.readInt();
        postfix = in.readString();
        releasedAt = in.readString();
        // Builds a new list, or gives null if a null list was written.
        logs = in.createStringArrayList();
    }

    public Version(){}
}
