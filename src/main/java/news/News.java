/*
 * Model of one news story, passed between screens as a Parcelable together with nested Image,
 * Emotion, Source and Event objects. Several setters write the same field, so the last call wins:
 * setCoverUrl, setCover, setImage and setImagePath all set the cover; setComments and
 * setCommentCount set the comment count; setVideo and setVideoPath set the video. Some getters use
 * other names than their fields, such as getViewCount for seen, getDuration for videoLength and
 * getDate for persianDate. Most strings start as the text "null", which marks an absent value.
 */
package news;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class News implements Parcelable {
    /**
     * Every string default here is the text "null", so equals checks on a fresh object's getters
     * cannot throw.
     */
    private String id = "null";
    private String title = "null";
    private String content = "null";
    private ArrayList<Image> images = new ArrayList<>();
    // the cover, i.e. the first image's path
    private String imageUrl = "null";
    private String seen = "null";
    private String specialTag = "null";
    private String publishAt = "null";
    private String comments = "null";
    private String sourceId = "null";
    private String video = "null";
    private String videoSize = "null";
    private String videoLength = "null";
    private String persianDate = "null";
    private boolean bookmarked;
    /**
     * Emotion and source start as null. writeParcelable records a null marker and readParcelable
     * returns null for it, so a story without them still round-trips.
     */
    private Emotion emotion;
    private Source source;
    private ArrayList<Event> events = new ArrayList<>();

    public News() {
    }

    /**
     * The read order must equal writeToParcel's; a new field goes in the same place on both sides.
     */
    protected News(Parcel in) {
        id = in.readString();
        title = in.readString();
        content = in.readString();
        images = in.createTypedArrayList(Image.CREATOR);
        imageUrl = in.readString();
        seen = in.readString();
        specialTag = in.readString();
        publishAt = in.readString();
        comments = in.readString();
        sourceId = in.readString();
        video = in.readString();
        videoSize = in.readString();
        videoLength = in.readString();
        persianDate = in.readString();
        // The boolean travels as a byte, and any non-zero value reads as true.
        bookmarked = in.readByte() != 0;
        // The class loader lets the Parcel find the nested Parcelable's class when rebuilding it.
        emotion = in.readParcelable(Emotion.class.getClassLoader());
        source = in.readParcelable(Source.class.getClassLoader());
        events = in.createTypedArrayList(Event.CREATOR);
    }

    public static final Creator<News> CREATOR = new Creator<News>() {
        @Override
        public News createFromParcel(Parcel in) {
            return new News(in);
        }

        @Override
        public News[] newArray(int size) {
            return new News[size];
        }
    };

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public ArrayList<Image> getImages() {
        return images;
    }

    public void setImages(ArrayList<Image> images) {
        this.images = images;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * This and the next three setters all write imageUrl.
     */
    public void setCoverUrl(String coverUrl) {
        this.imageUrl = coverUrl;
    }

    public void setCover(String cover) {
        this.imageUrl = cover;
    }

    public void setImage(String image) {
        this.imageUrl = image;
    }

    public void setImagePath(String imagePath) {
        this.imageUrl = imagePath;
    }

    /**
     * Returns the seen field.
     */
    public String getViewCount() {
        return seen;
    }

    public void setSeen(String seen) {
        this.seen = seen;
    }

    public String getSpecialTag() {
        return specialTag;
    }

    public void setSpecialTag(String specialTag) {
        this.specialTag = specialTag;
    }

    public void setPublishAt(String publishAt) {
        this.publishAt = publishAt;
    }

    /**
     * Returns the comments field, which both setComments and setCommentCount write.
     */
    public String getCommentCount() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public void setCommentCount(String commentCount) {
        this.comments = commentCount;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getVideo() {
        return video;
    }

    public String getVideoUrl() {
        return video;
    }

    public void setVideo(String video) {
        this.video = video;
    }

    public void setVideoPath(String videoPath) {
        this.video = videoPath;
    }

    public String getVideoSize() {
        return videoSize;
    }

    public void setVideoSize(String videoSize) {
        this.videoSize = videoSize;
    }

    /**
     * Returns videoLength.
     */
    public String getDuration() {
        return videoLength;
    }

    public void setVideoLength(String videoLength) {
        this.videoLength = videoLength;
    }

    /**
     * Returns persianDate; publishAt has no getter.
     */
    public String getDate() {
        return persianDate;
    }

    public void setPersianDate(String persianDate) {
        this.persianDate = persianDate;
    }

    public boolean isBookmarked() {
        return bookmarked;
    }

    public void setBookmarked(boolean bookmarked) {
        this.bookmarked = bookmarked;
    }

    public void setEmotion(Emotion emotion) {
        this.emotion = emotion;
    }

    public Source getSource() {
        return source;
    }

    public void setSource(Source source) {
        this.source = source;
    }

    public void setEvents(ArrayList<Event> events) {
        this.events = events;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(content);
        dest.writeTypedList(images);
        dest.writeString(imageUrl);
        dest.writeString(seen);
        dest.writeString(specialTag);
        dest.writeString(publishAt);
        dest.writeString(comments);
        dest.writeString(sourceId);
        dest.writeString(video);
        dest.writeString(videoSize);
        dest.writeString(videoLength);
        dest.writeString(persianDate);
        // Writes 1 for true and 0 for false, matching the != 0 check in the Parcel constructor.
        dest.writeByte((byte) (bookmarked ? 1 : 0));
        dest.writeParcelable(emotion, flags);
        dest.writeParcelable(source, flags);
        // Events are written last, matching the constructor's final read.
        dest.writeTypedList(events);
    }
}
