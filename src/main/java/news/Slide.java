package news;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One slider entry: title, link, image path, priority and publishing window as strings, plus a
 * video flag, carried between screens as a Parcelable. Id, priority and the publish times have
 * setters only, so they leave the object only through the parcel. The image is stored as imagePath
 * but returned by getImageUrl.
 */
public class Slide implements Parcelable {
    private String id;
    private String title;
    // a numeric link is a news id, anything else a URL
    private String link;
    private String imagePath;
    private String priority;
    private String publishAt;
    private String publishUntil;
    /**
     * Parcelled as a single byte, 1 for true and 0 for false.
     */
    private boolean isVideo;

    public Slide() {
    }

    /**
     * Eight reads in writeToParcel's order, with the video flag last.
     */
    protected Slide(Parcel in) {
        id = in.readString();
        title = in.readString();
        link = in.readString();
        imagePath = in.readString();
        priority = in.readString();
        publishAt = in.readString();
        publishUntil = in.readString();
        // Any non-zero byte reads back as true.
        isVideo = in.readByte() != 0;
    }

    public static final Creator<Slide> CREATOR = new Creator<Slide>() {
        @Override
        public Slide createFromParcel(Parcel in) {
            return new Slide(in);
        }

        @Override
        public Slide[] newArray(int size) {
            return new Slide[size];
        }
    };

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    /**
     * Returns the imagePath field that setImagePath sets.
     */
    public String getImageUrl() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public void setPublishAt(String publishAt) {
        this.publishAt = publishAt;
    }

    public void setPublishUntil(String publishUntil) {
        this.publishUntil = publishUntil;
    }

    public boolean isVideo() {
        return isVideo;
    }

    /**
     * The setter is named setIsVideo to match the field, while the getter is isVideo.
     */
    public void setIsVideo(boolean isVideo) {
        this.isVideo = isVideo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(link);
        dest.writeString(imagePath);
        dest.writeString(priority);
        dest.writeString(publishAt);
        dest.writeString(publishUntil);
        dest.writeByte((byte) (isVideo ? 1 : 0));
    }
}
