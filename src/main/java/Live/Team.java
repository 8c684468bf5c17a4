/*
 * Holds one team's id, names, logo path and home flag, and makes it Parcelable so a Fixture can
 * carry it as its home or away team.
 */
package Live;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable team; parcel order is id, name, persianName, home, logoPath, and both sides must
 * keep it.
 */
public class Team implements Parcelable {
    private String id;
    private String persianName;
    private String name;
    private String logoPath;
    private boolean home;

    protected Team(Parcel in) {
        id = in.readString();
        name = in.readString();
        persianName = in.readString();
        // The flag travels as a single byte: any nonzero byte reads as true, while writeToParcel
        // only ever writes 1 or 0.
        home = in.readByte() != 0;
        logoPath = in.readString();
    }

    /**
     * Persian name and logo path stay null and home stays false unless set afterwards.
     */
    public Team(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setHome(boolean home) {
        this.home = home;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPersianName() {
        return persianName;
    }

    public void setPersianName(String persianName) {
        this.persianName = persianName;
    }

    public void setLogoPath(String logoPath) {
        this.logoPath = logoPath;
    }

    public boolean isHome() {
        return home;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getLogoPath() {
        return logoPath;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeString(id);
        out.writeString(name);
        out.writeString(persianName);
        out.writeByte((byte) (home ? 1 : 0));
        out.writeString(logoPath);
    }

    /**
     * Must stay public, static, final and named CREATOR, because Fixture's readParcelable locates
     * it by that name to rebuild each Team.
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
