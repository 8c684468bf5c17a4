/*
 * Holds one news headline (id, title, cover image path, image list, bookmark flag and four date
 * strings) and lets it travel between Android components as a Parcelable. writeToParcel and the
 * Parcel constructor must handle the fields in exactly the same order, or every later field is
 * read into the wrong slot.
 */
package headline;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import news.Image;

public class Headline implements Parcelable {

    private String id;
    private String title;
    private String image;
    private String publishAt;
    private String createdAt;
    private String updatedAt;
    private String persianDate;
    private boolean bookmarked;
    private ArrayList<Image> images;

    /**
     * Rebuilds a headline by reading in the order writeToParcel writes: id, title, image, images,
     * bookmark byte, then publishAt, createdAt, updatedAt and persianDate. Adding or moving a
     * field needs the same change in both places.
     */
    protected Headline(Parcel in) {
        this.id = in.readString();
        this.title = in.readString();
        this.image = in.readString();
        this.images = in.createTypedArrayList(Image.CREATOR);
        // Any nonzero byte counts as bookmarked; writeToParcel only ever writes 1 or 0.
        this.bookmarked = in.readByte() != 0;
        this.publishAt = in.readString();
        this.createdAt = in.readString();
        this.updatedAt = in.readString();
        this.persianDate = in.readString();
    }

    /**
     * Used by Parcel and Bundle reads such as getParcelableArrayList to rebuild headlines;
     * newArray only allocates an empty array of the requested size.
     */
    public static final Creator<Headline> CREATOR = new Creator<Headline>() {

        @Override
        public Headline createFromParcel(Parcel in) {
            return new Headline(in);
        }

        @Override
        public Headline[] newArray(int size) {
            return new Headline[size];
        }
    };

    /**
     * Creates an empty headline that is filled through setters, as parseHeadline in the headlines
     * fragment does.
     */
    public Headline() {

    }

    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public void setImages(ArrayList<Image> images) {
        this.images = images;
    }
    public void setBookmarked(boolean bookmarked) {
        this.bookmarked = bookmarked;
    }
    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public String getImage() {
        return image;
    }
    public void setImage(String image) {
        this.image = image;
    }
    public ArrayList<Image> getImages() {
        return images;
    }
    public void setPublishAt(String publishAt) {
        this.publishAt = publishAt;
    }
    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }
    public boolean isBookmarked() {
        return bookmarked;
    }
    public String getPublishAt() {
        return publishAt;
    }
    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }
    public String getCreatedAt() {
        return createdAt;
    }
    public void setPersianDate(String persianDate) {
        this.persianDate = persianDate;
    }
    public String getUpdatedAt() {
        return updatedAt;
    }
    public String getPersianDate() {
        return persianDate;
    }
    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.title);
        dest.writeString(this.image);
        // Each Image is written through its own Parcelable code and read back with Image.CREATOR
        // in createTypedArrayList.
        dest.writeTypedList(this.images);
        dest.writeByte((byte) (this.bookmarked ? 1 : 0));
        dest.writeString(this.publishAt);
        dest.writeString(this.createdAt);
        dest.writeString(this.updatedAt);
        dest.writeString(this.persianDate);
    }
}
