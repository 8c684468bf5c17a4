package Live;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Parcelable fixture; the parcel order of fields is fixed by writeToParcel and must be mirrored
 * exactly by the Parcel constructor below.
 */
public class Fixture implements Parcelable {
    private String fixtureId;
    private String date;
    private String venue;
    private String referee;
    private String status;
    private String season;
    private String round;
    private String stadium;
    private String city;
    private String country;
    private String kickOff;
    private String competition;
    private String result;
    private String notes;
    private Team homeTeam;
    private Team awayTeam;
    private ArrayList<FixtureEvent> events;

    /**
     * Required static field named CREATOR; the Android framework looks it up by reflection to
     * rebuild Fixture instances from a Parcel.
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
     * Reads fields in the same order writeToParcel writes them; adding, removing or reordering a
     * field on one side only shifts every later read onto the wrong value.
     */
    protected Fixture(Parcel in) {
        fixtureId = in.readString();
        date = in.readString();
        venue = in.readString();
        referee = in.readString();
        status = in.readString();
        season = in.readString();
        round = in.readString();
        stadium = in.readString();
        city = in.readString();
        country = in.readString();
        kickOff = in.readString();
        competition = in.readString();
        result = in.readString();
        notes = in.readString();
        // The Team class loader is passed so the nested Parcelable can be resolved when the
        // default loader cannot see app classes.
        homeTeam = in.readParcelable(Team.class.getClassLoader());
        awayTeam = in.readParcelable(Team.class.getClassLoader());
        // The list is created before readList fills it, so events is never null after
        // unparcelling, even when the parcelled list was empty.
        events = new ArrayList<FixtureEvent>();
        in.readList(events, FixtureEvent.class.getClassLoader());
    }


    /**
     * Only these six fields are set; venue, referee, status and the other strings stay null until
     * their setters are called.
     */
    public Fixture(String fixtureId, String date, String competition, Team homeTeam, Team awayTeam,
                   ArrayList<FixtureEvent> events) {
        this.fixtureId = fixtureId;
        this.date = date;
        this.competition = competition;
        this.homeTeam = homeTeam;
        this.awayTeam = awayTeam;
        // The caller's list is stored by reference, so later changes to it show through getEvents.
        this.events = events;
    }


    public String getFixtureId() {
        return fixtureId;
    }

    public void setHomeTeam(Team homeTeam) {
        this.homeTeam = homeTeam;
    }

    public void setFixtureId(String fixtureId) {
        this.fixtureId = fixtureId;
    }

    public void setEvents(ArrayList<FixtureEvent> events) {
        this.events = events;
    }

    public String getDate() {
        return date;
    }

    public void setAwayTeam(Team awayTeam) {
        this.awayTeam = awayTeam;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getVenue() {
        return venue;
    }

    public void setVenue(String venue) {
        this.venue = venue;
    }

    public String getReferee() {
        return referee;
    }

    public void setReferee(String referee) {
        this.referee = referee;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getSeason() {
        return season;
    }

    public void setSeason(String season) {
        this.season = season;
    }

    public String getRound() {
        return round;
    }

    public void setRound(String round) {
        this.round = round;
    }

    public String getStadium() {
        return stadium;
    }

    public void setStadium(String stadium) {
        this.stadium = stadium;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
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

    public ArrayList<FixtureEvent> getEvents() {
        return events;
    }

    /**
     * Write order here is the parcel format; the Parcel constructor must read in this same
     * sequence. Null strings are written and read back as null.
     */
    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeString(fixtureId);
        out.writeString(date);
        out.writeString(venue);
        out.writeString(referee);
        out.writeString(status);
        out.writeString(season);
        out.writeString(round);
        out.writeString(stadium);
        out.writeString(city);
        out.writeString(country);
        out.writeString(kickOff);
        out.writeString(competition);
        out.writeString(result);
        out.writeString(notes);
        // The flags argument is forwarded so nested Teams see the same write context as this
        // Fixture.
        out.writeParcelable(homeTeam, i);
        out.writeParcelable(awayTeam, i);
        // writeList stores each element with its class, which readList needs to recreate
        // FixtureEvent objects.
        out.writeList(events);
    }

}
