package news;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An event linked to a news item. All five fields are strings filled in through setters and
 * carried in a Parcel. With no getters, the values come back out only by reading the parcel.
 */
public class Event implements Parcelable {
    private String id;
    private String name;
    private String image;
    private String eventableId;
    private String eventId;

    public Event() {
    }

    /**
     * The order must match writeToParcel: id, name, image, eventableId, eventId.
     */
    protected Event(Parcel in) {
        id = in.readString();
        name = in.readString();
        image = in.readString();
        eventableId = in.readString();
        eventId = in.readString();
    }

    public static final Creator<Event> CREATOR = new Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel in) {
            return new Event(in);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setEventableId(String eventableId) {
        this.eventableId = eventableId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(image);
        dest.writeString(eventableId);
        dest.writeString(eventId);
    }
}
