/*
 * Holds one prediction the user made: predicted home and away goals, an optional penalty winner,
 * the ids of the fixture, league, season, stage and teams, a creation time, and the full Fixture
 * it refers to. It crosses screens as a Parcel, with the two goal counts written as ints between
 * forecastId and the other strings and the nested Fixture written last. ForecastsAdapter reads the
 * goals and the fixture to render a row.
 */
package predicts.MyForecasts;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One of the user's forecasts.
 */
public class Forecast implements Parcelable {
    private String forecastId = "null";
    /**
     * Goal counts are ints that default to 0, so an unset forecast reads as 0 - 0.
     */
    private int homeGoals;
    private int awayGoals;
    // "localteam", "visitorteam" or "null"
    private String penaltyWinner = "null";
    /**
     * These ids have setters but no getters here. They still go into the Parcel, so they survive
     * the trip.
     */
    private String fixtureId = "null";
    private String leagueId = "null";
    private String seasonId = "null";
    private String stageId = "null";
    private String homeTeamId = "null";
    private String awayTeamId = "null";
    private String createdAt = "null";
    /**
     * Has no default. ForecastsAdapter uses the result of getFixture() directly, so every forecast
     * it shows must have one.
     */
    private Fixture fixture;

    public Forecast() {
    }

    /**
     * Reads in the order writeToParcel writes: forecastId, the two int goal counts, the eight
     * remaining strings, then the Fixture.
     */
    protected Forecast(Parcel in) {
        forecastId = in.readString();
        homeGoals = in.readInt();
        awayGoals = in.readInt();
        penaltyWinner = in.readString();
        fixtureId = in.readString();
        leagueId = in.readString();
        seasonId = in.readString();
        stageId = in.readString();
        homeTeamId = in.readString();
        awayTeamId = in.readString();
        createdAt = in.readString();
        // Fixture's own Parcel constructor runs here and reads its nested statistic and teams in
        // turn.
        fixture = in.readParcelable(Fixture.class.getClassLoader());
    }

    public static final Creator<Forecast> CREATOR = new Creator<Forecast>() {
        @Override
        public Forecast createFromParcel(Parcel in) {
            return new Forecast(in);
        }

        @Override
        public Forecast[] newArray(int size) {
            return new Forecast[size];
        }
    };

    public String getForecastId() {
        return forecastId;
    }

    public void setForecastId(String forecastId) {
        this.forecastId = forecastId;
    }

    public int getHomeGoals() {
        return homeGoals;
    }

    public void setHomeGoals(int homeGoals) {
        this.homeGoals = homeGoals;
    }

    public int getAwayGoals() {
        return awayGoals;
    }

    public void setAwayGoals(int awayGoals) {
        this.awayGoals = awayGoals;
    }

    public String getPenaltyWinner() {
        return penaltyWinner;
    }

    public void setPenaltyWinner(String penaltyWinner) {
        this.penaltyWinner = penaltyWinner;
    }

    public void setFixtureId(String fixtureId) {
        this.fixtureId = fixtureId;
    }

    public void setLeagueId(String leagueId) {
        this.leagueId = leagueId;
    }

    public void setSeasonId(String seasonId) {
        this.seasonId = seasonId;
    }

    public void setStageId(String stageId) {
        this.stageId = stageId;
    }

    public void setHomeTeamId(String homeTeamId) {
        this.homeTeamId = homeTeamId;
    }

    public void setAwayTeamId(String awayTeamId) {
        this.awayTeamId = awayTeamId;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public Fixture getFixture() {
        return fixture;
    }

    public void setFixture(Fixture fixture) {
        this.fixture = fixture;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(forecastId);
        dest.writeInt(homeGoals);
        dest.writeInt(awayGoals);
        dest.writeString(penaltyWinner);
        dest.writeString(fixtureId);
        dest.writeString(leagueId);
        dest.writeString(seasonId);
        dest.writeString(stageId);
        dest.writeString(homeTeamId);
        dest.writeString(awayTeamId);
        dest.writeString(createdAt);
        dest.writeParcelable(fixture, flags);
    }
}
