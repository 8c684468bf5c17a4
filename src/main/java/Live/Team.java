package Live;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable team; parcel order is name, shortName, code, home, coach, and both sides must keep
 * it.
 */
public class Team implements Parcelable {
    private String name;
    private String code;
    private String shortName;
    private String coach;
    private boolean home;

    protected Team(Parcel in) {
        name = in.readString();
        shortName = in.readString();
        code = in.readString();
        // The boolean travels as a single byte; any nonzero value reads back as true.
        home = in.readByte() != 0;
        coach = in.readString();
    }

    /**
     * Code and coach stay null and home stays false unless set afterwards.
     */
    public Team(String name, String shortName) {
        this.name = name;
        this.shortName = shortName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setHome(boolean home) {
        this.home = home;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setCoach(String coach) {
        this.coach = coach;
    }

    public boolean isHome() {
        return home;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getCoach() {
        return coach;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeString(name);
        out.writeString(shortName);
        out.writeString(code);
        // Written as 1 or 0 to match the nonzero test in the Parcel constructor.
        out.writeByte((byte) (home ? 1 : 0));
        out.writeString(coach);
    }

    /**
     * Framework looks up this CREATOR field by reflection to rebuild Team objects, including those
     * nested inside a Fixture parcel.
     */
    public static final Parcelable.Creator<Team> CREATOR = new Parcelable.Creator<Team>() {
        public Team newTeam(Parcel in) {
            return new Team(in);
        }


        public Team[] newTeamArray(int size) {
            return new Team[size];
        }

        @Override
        public Team createFromParcel(Parcel in) {
            return newTeam(in);
        }

        @Override
        public Team[] newArray(int size) {
            return newTeamArray(size);
        }
    };
}
