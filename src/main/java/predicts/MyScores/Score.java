/*
 * Holds one league score entry (score, rank, name and the league's name in two forms) and is
 * Parcelable so a list of them fits in a saved-state Bundle.
 */
package predicts.MyScores;

import android.os.Parcel;
import android.os.Parcelable;

public class Score implements Parcelable {
    private int score;
    private int rank;
    private String name;
    private String leagueName;
    private String leaguePersianName;

    public Score() {

    }

    /**
     * Reads fields in the exact order writeToParcel writes them; changing one order without the
     * other puts values into the wrong fields.
     */
    protected Score(Parcel in) {
        score = in.readInt();
        rank = in.readInt();
        name = in.readString();
        leagueName = in.readString();
        leaguePersianName = in.readString();
    }

    /**
     * Used by Android to rebuild entries from a Parcel, as getParcelableArrayList does on restore.
     */
    public static final Creator<Score> CREATOR = new Creator<Score>() {
        @Override
        public Score createFromParcel(Parcel in) {
            return new Score(in);
        }

        @Override
        public Score[] newArray(int size) {
            return new Score[size];
        }
    };

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setLeagueName(String leagueName) {
        this.leagueName = leagueName;
    }

    public String getName() {

        return name;
    }

    public void setLeaguePersianName(String leaguePersianName) {
        this.leaguePersianName = leaguePersianName;
    }

    public String getLeagueName() {
        return leagueName;
    }

    /**
     * No file descriptors are written, so no flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public String getLeaguePersianName() {
        return leaguePersianName;
    }

    /**
     * The order must match the Parcel constructor: two ints, then three strings.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(score);
        dest.writeInt(rank);
        dest.writeString(name);
        dest.writeString(leagueName);
        dest.writeString(leaguePersianName);
    }
}
