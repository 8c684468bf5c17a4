/*
 * Holds one season of the predict tab as parseSeason builds it: its text fields, the active flag,
 * and its stage and round lists. The active flag decides which of the two lists supplies the
 * spinner's weeks and the fixtures filter. It is a Parcelable whose write and read orders match,
 * with the lists written as typed lists through the Stage and Round creators.
 */
package Predict;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A season to predict: an active one is picked by stage, any other by round (week).
 */
public class Season implements Parcelable {
    private String id = "null";
    private String name = "null";
    private String description = "null";
    // the season's image URL
    private String slug = "null";
    private boolean active;
    /**
     * Both lists start out empty rather than null, because parseSeason adds straight into
     * getStages() and getRounds(). The getters hand out the live lists, so callers change the
     * season's own data.
     */
    private ArrayList<Stage> stages = new ArrayList<>();
    private ArrayList<Round> rounds = new ArrayList<>();

    public Season() {
    }

    protected Season(Parcel in) {
        id = in.readString();
        name = in.readString();
        description = in.readString();
        slug = in.readString();
        active = in.readByte() != 0;
        // The lists are rebuilt through each element's CREATOR, in the same order they are
        // written, stages before rounds.
        stages = in.createTypedArrayList(Stage.CREATOR);
        rounds = in.createTypedArrayList(Round.CREATOR);
    }

    public static final Creator<Season> CREATOR = new Creator<Season>() {
        @Override
        public Season createFromParcel(Parcel in) {
            return new Season(in);
        }

        @Override
        public Season[] newArray(int size) {
            return new Season[size];
        }
    };

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public ArrayList<Stage> getStages() {
        return stages;
    }

    public void setStages(ArrayList<Stage> stages) {
        this.stages = stages;
    }

    public ArrayList<Round> getRounds() {
        return rounds;
    }

    public void setRounds(ArrayList<Round> rounds) {
        this.rounds = rounds;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(slug);
        // active is stored as one byte, 1 or 0, ahead of the two lists that Season(Parcel) reads
        // after it.
        dest.writeByte((byte) (active ? 1 : 0));
        dest.writeTypedList(stages);
        dest.writeTypedList(rounds);
    }
}
