/*
 * Holds one match as the predict tab and the playoff bracket read it. Its text fields are filled
 * by PredictFragment.parseFixture from the fixtures JSON, and its forecast fields are filled later
 * by mergeForecasts from SQLite. It carries two Team objects for the sides and a UI-only drawer
 * flag. It crosses component boundaries as a Parcelable: writeToParcel and the Parcel constructor
 * go through the same fields in the same order.
 */
package Predict;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A match of the predict tab and of the playoff bracket. Scores per team live on the Teams.
 */
public class Fixture implements Parcelable {
    /**
     * Every text field starts as the literal text "null", not a Java null, so an unset field still
     * parcels as a non-null string and can be compared with equals without a null check.
     */
    private String id = "null";
    private String status = "null";
    // "yyyy-MM-dd HH:mm:ss"
    private String start = "null";
    private String minute = "null";
    private String htScore = "null";
    // "H-A" or "null"
    private String ftScore = "null";
    private String etScore = "null";
    // "null" for knock-out ties
    private String group = "null";
    // "localteam", "visitorteam" or "null"
    private String penaltyWinner = "null";
    private String forecastId = "null";
    private String localTeamId = "null";
    private String visitorTeamId = "null";
    private Team localTeam;
    private Team visitorTeam;
    // whether the row's last-results drawer is open
    private boolean drawerOpen;

    public Fixture() {
    }

    protected Fixture(Parcel in) {
        id = in.readString();
        status = in.readString();
        start = in.readString();
        minute = in.readString();
        htScore = in.readString();
        ftScore = in.readString();
        etScore = in.readString();
        group = in.readString();
        penaltyWinner = in.readString();
        forecastId = in.readString();
        localTeamId = in.readString();
        visitorTeamId = in.readString();
        // Both teams are read with Team's class loader. A team that was never set is written by
        // writeParcelable as null and comes back from readParcelable as null.
        localTeam = in.readParcelable(Team.class.getClassLoader());
        visitorTeam = in.readParcelable(Team.class.getClassLoader());
        // The drawer flag is stored as the last byte, where 1 means open and 0 means closed.
        drawerOpen = in.readByte() != 0;
    }

    public static final Creator<Fixture> CREATOR = new Creator<Fixture>() {
        @Override
        public Fixture createFromParcel(Parcel in) {
            return new Fixture(in);
        }

        @Override
        public Fixture[] newArray(int size) {
            return new Fixture[size];
        }
    };

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * PredictFragment splits this value at the space and keeps the "yyyy-MM-dd" part as the key
     * for its day headers.
     */
    public String getStartingAt() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public String getMinute() {
        return minute;
    }

    public void setMinute(String minute) {
        this.minute = minute;
    }

    public void setHtScore(String htScore) {
        this.htScore = htScore;
    }

    public String getFinalScore() {
        return ftScore;
    }

    public void setFtScore(String ftScore) {
        this.ftScore = ftScore;
    }

    public void setEtScore(String etScore) {
        this.etScore = etScore;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getPenaltyWinner() {
        return penaltyWinner;
    }

    public void setPenaltyWinner(String penaltyWinner) {
        this.penaltyWinner = penaltyWinner;
    }

    public String getForecastId() {
        return forecastId;
    }

    public void setForecastId(String forecastId) {
        this.forecastId = forecastId;
    }

    public void setLocalTeamId(String localTeamId) {
        this.localTeamId = localTeamId;
    }

    public void setVisitorTeamId(String visitorTeamId) {
        this.visitorTeamId = visitorTeamId;
    }

    public Team getLocalTeam() {
        return localTeam;
    }

    public void setLocalTeam(Team localTeam) {
        this.localTeam = localTeam;
    }

    public Team getVisitorTeam() {
        return visitorTeam;
    }

    public void setVisitorTeam(Team visitorTeam) {
        this.visitorTeam = visitorTeam;
    }

    public boolean isDrawerOpen() {
        return drawerOpen;
    }

    public void setDrawerOpen(boolean drawerOpen) {
        this.drawerOpen = drawerOpen;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match Fixture(Parcel) field for field. A field added in one
        // place but not the other shifts every later read onto the wrong value.
        dest.writeString(id);
        dest.writeString(status);
        dest.writeString(start);
        dest.writeString(minute);
        dest.writeString(htScore);
        dest.writeString(ftScore);
        dest.writeString(etScore);
        dest.writeString(group);
        dest.writeString(penaltyWinner);
        dest.writeString(forecastId);
        dest.writeString(localTeamId);
        dest.writeString(visitorTeamId);
        // The flags from the caller are passed on, so both teams are written under the same flags
        // as the fixture.
        dest.writeParcelable(localTeam, flags);
        dest.writeParcelable(visitorTeam, flags);
        dest.writeByte((byte) (drawerOpen ? 1 : 0));
    }
}
