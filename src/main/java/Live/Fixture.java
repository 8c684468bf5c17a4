/*
 * Carries one fixture's score, timing, competition and note strings, its two Team objects and its
 * list of FixtureEvent entries, and makes the whole record Parcelable so it can be passed between
 * Android components. writeToParcel flattens the fields in declaration order. The Parcel
 * constructor, reached through CREATOR, reads them back in that same order. The two teams travel
 * as nested parcelables and the events as a list, and each of those uses its own parcel code.
 */
package Live;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Fixture implements Parcelable {
    /**
     * Scores and times are kept as raw strings, and nothing in this class parses or checks them,
     * so whatever format the producer uses passes through unchanged.
     */
    private String localScore;
    private String visitorScore;
    private String localPenaltyScore;
    private String visitorPenaltyScore;
    private String htScore;
    private String ftScore;
    private String etScore;
    private String minute;
    private String extraMinute;
    private String status;
    private String kickOff;
    private String competition;
    private String result;
    private String notes;
    /**
     * Teams and the events list are held by reference and not copied, so later changes to the
     * objects passed to the constructor or setters, or returned by getters, are seen by this
     * fixture.
     */
    private Team homeTeam;
    private Team awayTeam;
    private ArrayList<FixtureEvent> events;

    /**
     * Android finds this public static field by the name CREATOR when unparcelling a Fixture,
     * including one nested in a list or another parcelable; createFromParcel and newArray only
     * forward to the two helpers declared above them.
     */
    public static final Parcelable.Creator<Fixture> CREATOR = new Parcelable.Creator<Fixture>() {
        public Fixture newFixture(Parcel in) {
            return new Fixture(in);
        }

        public Fixture[] newFixtureArray(int size) {
            return new Fixture[size];
        }

        @Override
        public Fixture createFromParcel(Parcel in) {
            return newFixture(in);
        }

        @Override
        public Fixture[] newArray(int size) {
            return newFixtureArray(size);
        }
    };

    /**
     * Values are untagged, so this must read in exactly the sequence writeToParcel writes; adding,
     * removing or reordering a field on only one side shifts every later read onto the wrong data.
     */
    protected Fixture(Parcel in) {
        localScore = in.readString();
        visitorScore = in.readString();
        localPenaltyScore = in.readString();
        visitorPenaltyScore = in.readString();
        htScore = in.readString();
        ftScore = in.readString();
        etScore = in.readString();
        minute = in.readString();
        extraMinute = in.readString();
        status = in.readString();
        kickOff = in.readString();
        competition = in.readString();
        result = in.readString();
        notes = in.readString();
        // Team's class loader is passed so the nested object can be rebuilt through Team's own
        // CREATOR.
        homeTeam = in.readParcelable(Team.class.getClassLoader());
        awayTeam = in.readParcelable(Team.class.getClassLoader());
        // A fresh list is created before readList fills it, so a restored fixture always has a
        // non-null events list, which is empty when zero events were written.
        events = new ArrayList<FixtureEvent>();
        in.readList(events, FixtureEvent.class.getClassLoader());
    }


    /**
     * Only these six fields are set; the penalty scores, status and other strings stay null until
     * their setters are called.
     */
    public Fixture(String localScore, String visitorScore, String competition, Team homeTeam, Team awayTeam,
                   ArrayList<FixtureEvent> events) {
        this.localScore = localScore;
        this.visitorScore = visitorScore;
        this.competition = competition;
        this.homeTeam = homeTeam;
        this.awayTeam = awayTeam;
        this.events = events;
    }


    public String getLocalScore() {
        return localScore;
    }

    public void setHomeTeam(Team homeTeam) {
        this.homeTeam = homeTeam;
    }

    public void setLocalScore(String localScore) {
        this.localScore = localScore;
    }

    public void setEvents(ArrayList<FixtureEvent> events) {
        this.events = events;
    }

    public String getVisitorScore() {
        return visitorScore;
    }

    public void setAwayTeam(Team awayTeam) {
        this.awayTeam = awayTeam;
    }

    public void setVisitorScore(String visitorScore) {
        this.visitorScore = visitorScore;
    }

    public String getLocalPenaltyScore() {
        return localPenaltyScore;
    }

    public void setLocalPenaltyScore(String localPenaltyScore) {
        this.localPenaltyScore = localPenaltyScore;
    }

    public String getVisitorPenaltyScore() {
        return visitorPenaltyScore;
    }

    public void setVisitorPenaltyScore(String visitorPenaltyScore) {
        this.visitorPenaltyScore = visitorPenaltyScore;
    }

    /**
     * No file descriptors are written, so no special content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public String getHtScore() {
        return htScore;
    }

    public void setHtScore(String htScore) {
        this.htScore = htScore;
    }

    public String getFtScore() {
        return ftScore;
    }

    public void setFtScore(String ftScore) {
        this.ftScore = ftScore;
    }

    public String getEtScore() {
        return etScore;
    }

    public void setEtScore(String etScore) {
        this.etScore = etScore;
    }

    public String getMinute() {
        return minute;
    }

    public void setMinute(String minute) {
        this.minute = minute;
    }

    public String getExtraMinute() {
        return extraMinute;
    }

    public void setExtraMinute(String extraMinute) {
        this.extraMinute = extraMinute;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getKickOff() {
        return kickOff;
    }

    public void setKickOff(String kickOff) {
        this.kickOff = kickOff;
    }

    public String getCompetition() {
        return competition;
    }

    public void setCompetition(String competition) {
        this.competition = competition;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public Team getHomeTeam() {
        return homeTeam;
    }

    public Team getAwayTeam() {
        return awayTeam;
    }

    /**
     * Returns the stored list itself, so sorting or editing it changes this fixture's events
     * directly.
     */
    public ArrayList<FixtureEvent> getEvents() {
        return events;
    }

    /**
     * Mirrors the Parcel constructor field for field; the flags value is passed on unchanged to
     * both nested teams.
     */
    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeString(localScore);
        out.writeString(visitorScore);
        out.writeString(localPenaltyScore);
        out.writeString(visitorPenaltyScore);
        out.writeString(htScore);
        out.writeString(ftScore);
        out.writeString(etScore);
        out.writeString(minute);
        out.writeString(extraMinute);
        out.writeString(status);
        out.writeString(kickOff);
        out.writeString(competition);
        out.writeString(result);
        out.writeString(notes);
        out.writeParcelable(homeTeam, i);
        out.writeParcelable(awayTeam, i);
        // Each FixtureEvent is written as a parcelable entry, so the reading side rebuilds it
        // through FixtureEvent's CREATOR.
        out.writeList(events);
    }

}
