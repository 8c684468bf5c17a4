/*
 * Holds one lottery's text fields and its winners, and lets Android rebuild it from a Parcel, as a
 * saved-state Bundle does. The Parcel constructor must read the fields in exactly the order
 * writeToParcel writes them. If one order changes without the other, every later field comes back
 * shifted, and the winners list may be read from the wrong bytes.
 */
package predicts.Winners;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Lottery implements Parcelable {
    private String id;
    private String title;
    private String imagePath;
    private ArrayList<Winner> winners;
    private String startAt;
    private String startAtGeorgian;
    private String endAt;
    private String endAtGeorgian;

    public Lottery(){

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Used only by CREATOR. It mirrors writeToParcel field by field, so a field added there must
     * be read here at the same position.
     */
    protected Lottery(Parcel parcel){
        id = parcel.readString();
        title = parcel.readString();
        imagePath = parcel.readString();
        // Pairs with writeTypedList below and rebuilds each entry through Winner.CREATOR. A
        // lottery saved with null winners comes back with null, not an empty list.
        winners = parcel.createTypedArrayList(Winner.CREATOR);
        startAt = parcel.readString();
        startAtGeorgian = parcel.readString();
        endAt = parcel.readString();
        endAtGeorgian = parcel.readString();
    }

    public void setWinners(ArrayList<Winner> winners){
        this.winners = winners;
    }

    /**
     * Parcel and Bundle use this to recreate lotteries, for example from getParcelableArrayList
     * when the fragment restores its list.
     */
    public static final Creator<Lottery> CREATOR = new Creator<Lottery>(){

        @Override
        public Lottery createFromParcel(Parcel parcel) {
            return new Lottery(parcel);
        }

        @Override
        public Lottery[] newArray(int i) {
            return new Lottery[i];
        }
    };

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public ArrayList<Winner> getWinners() {
        return winners;
    }

    public void setStartAt(String startAt) {
        this.startAt = startAt;
    }

    @Override
    public int describeContents() {
        // Returns 0 because nothing written to the Parcel is a file descriptor.
        return 0;
    }

    public String getStartAt() {
        return startAt;
    }

    public void setStartAtGeorgian(String startAtGeorgian) {
        this.startAtGeorgian = startAtGeorgian;
    }

    public String getStartAtGeorgian() {
        return startAtGeorgian;
    }

    public void setEndAt(String endAt) {
        this.endAt = endAt;
    }

    public String getEndAt() {
        return endAt;
    }

    public void setEndAtGeorgian(String endAtGeorgian) {
        this.endAtGeorgian = endAtGeorgian;
    }

    public String getEndAtGeorgian() {
        return endAtGeorgian;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {

        parcel.writeString(id);
        parcel.writeString(title);
        parcel.writeString(imagePath);
        // Each winner writes itself through its own writeToParcel, so Winner must stay Parcelable.
        parcel.writeTypedList(winners);
        parcel.writeString(startAt);
        parcel.writeString(startAtGeorgian);
        parcel.writeString(endAt);
        parcel.writeString(endAtGeorgian);
    }
}
