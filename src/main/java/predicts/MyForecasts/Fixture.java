/*
 * Holds one match's id, kick-off time, score fields, live minute fields, status, vote statistic
 * and the two teams, and carries them across a Parcel. Every value except the three nested objects
 * is a string that starts as the text "null", the marker that the adapter and profile code here
 * test for an absent value. writeToParcel writes the thirteen strings first and the statistic and
 * the two teams last, and the Parcel constructor reads them back in exactly that sequence.
 * ForecastsAdapter later reads the status, scores, teams and statistic to draw a row.
 */
package predicts.MyForecasts;

import android.os.Parcel;
import android.os.Parcelable;

import Predict.Team;

/**
 * The fixture of one of the user's forecasts.
 */
public class Fixture implements Parcelable {
    /**
     * Each string field below defaults to the text "null" rather than a null reference, so calling
     * equals on it does not throw before a setter has run.
     */
    private String matchId = "null";
    private String dateTime = "null";
    private String homeScore = "null";
    private String awayScore = "null";
    private String homePenaltyScore = "null";
    private String awayPenaltyScore = "null";
    private String htScore = "null";
    private String ftScore = "null";
    private String etScore = "null";
    private String elapsedMinutes = "null";
    private String extraMinute = "null";
    private String injuryMinute = "null";
    /**
     * ForecastsAdapter treats "NS" and "TBA" as not yet started and shows "-" in place of the
     * scores.
     */
    private String status = "null";
    /**
     * The three nested objects have no default and stay null until set. ForecastsAdapter
     * dereferences each of them, so any Fixture it shows needs all three.
     */
    private ForecastStatistic statistic;
    private Team homeTeam;
    private Team awayTeam;

    public Fixture() {
    }

    /**
     * Must mirror writeToParcel field for field. Because all of these are strings, swapping two
     * reads would not fail; it would put, for example, the away score into homeScore.
     */
    protected Fixture(Parcel in) {
        matchId = in.readString();
        dateTime = in.readString();
        homeScore = in.readString();
        awayScore = in.readString();
        homePenaltyScore = in.readString();
        awayPenaltyScore = in.readString();
        htScore = in.readString();
        ftScore = in.readString();
        etScore = in.readString();
        elapsedMinutes = in.readString();
        extraMinute = in.readString();
        injuryMinute = in.readString();
        status = in.readString();
        // Each nested object is read with its own class loader so the Parcel can create the right
        // class, and a null written by writeParcelable comes back as null.
        statistic = in.readParcelable(ForecastStatistic.class.getClassLoader());
        homeTeam = in.readParcelable(Team.class.getClassLoader());
        awayTeam = in.readParcelable(Team.class.getClassLoader());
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

    public String getMatchId() {
        return matchId;
    }

    public void setMatchId(String matchId) {
        this.matchId = matchId;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    /**
     * Scores are kept as text exactly as received. The adapter joins them as "home - away", so "2"
     * and "1" give "2 - 1".
     */
    public String getHomeScore() {
        return homeScore;
    }

    public void setHomeScore(String homeScore) {
        this.homeScore = homeScore;
    }

    public String getAwayScore() {
        return awayScore;
    }

    public void setAwayScore(String awayScore) {
        this.awayScore = awayScore;
    }

    public String getHomePenaltyScore() {
        return homePenaltyScore;
    }

    public void setHomePenaltyScore(String homePenaltyScore) {
        this.homePenaltyScore = homePenaltyScore;
    }

    public String getAwayPenaltyScore() {
        return awayPenaltyScore;
    }

    public void setAwayPenaltyScore(String awayPenaltyScore) {
        this.awayPenaltyScore = awayPenaltyScore;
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

    public String getElapsedMinutes() {
        return elapsedMinutes;
    }

    public void setElapsedMinutes(String elapsedMinutes) {
        this.elapsedMinutes = elapsedMinutes;
    }

    public String getExtraMinute() {
        return extraMinute;
    }

    public void setExtraMinute(String extraMinute) {
        this.extraMinute = extraMinute;
    }

    public String getInjuryMinute() {
        return injuryMinute;
    }

    public void setInjuryMinute(String injuryMinute) {
        this.injuryMinute = injuryMinute;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public ForecastStatistic getStatistic() {
        return statistic;
    }

    public void setStatistic(ForecastStatistic statistic) {
        this.statistic = statistic;
    }

    public Team getHomeTeam() {
        return homeTeam;
    }

    public void setHomeTeam(Team homeTeam) {
        this.homeTeam = homeTeam;
    }

    public Team getAwayTeam() {
        return awayTeam;
    }

    public void setAwayTeam(Team awayTeam) {
        this.awayTeam = awayTeam;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(matchId);
        dest.writeString(dateTime);
        dest.writeString(homeScore);
        dest.writeString(awayScore);
        dest.writeString(homePenaltyScore);
        dest.writeString(awayPenaltyScore);
        dest.writeString(htScore);
        dest.writeString(ftScore);
        dest.writeString(etScore);
        dest.writeString(elapsedMinutes);
        dest.writeString(extraMinute);
        dest.writeString(injuryMinute);
        dest.writeString(status);
        // flags pass through unchanged to the nested writes.
        dest.writeParcelable(statistic, flags);
        dest.writeParcelable(homeTeam, flags);
        dest.writeParcelable(awayTeam, flags);
    }
}
