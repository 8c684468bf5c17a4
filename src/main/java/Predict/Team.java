/*
 * Holds a team's identity and its per-fixture state. The score and penalty score come from the
 * fixture JSON, the predicted score from the SQLite forecasts, and the last results feed the
 * drawer. PredictFragment builds it with the four-argument constructor and then sets the rest. It
 * round-trips through a Parcel in one fixed field order.
 */
package Predict;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A team as the news strip, the team screen, the predictions and the playoff bracket use it.
 * The Persian name is shown as the translated name, the logo path as the logo.
 */
public class Team implements Parcelable {
    private String id = "null";
    private String seasonId = "null";
    private String name = "null";
    private String persianName = "null";
    private String logoPath = "null";
    /**
     * score is an int that defaults to 0, so a Team built without scores reads as 0 rather than
     * "null".
     */
    private int score;
    private String penaltyScore = "null";
    // null while the user has no prediction for this team's fixture
    private String predictedScore;
    // results of the last five games: "Win", "Lose" or "Draw"
    private String[] lastResults;

    public Team() {
    }

    /**
     * This constructor leaves seasonId and penaltyScore as "null", score as 0, and predictedScore
     * and lastResults as null until their setters run.
     */
    public Team(String id, String name, String persianName, String logoPath) {
        this.id = id;
        this.name = name;
        this.persianName = persianName;
        this.logoPath = logoPath;
    }

    protected Team(Parcel in) {
        id = in.readString();
        seasonId = in.readString();
        name = in.readString();
        persianName = in.readString();
        logoPath = in.readString();
        score = in.readInt();
        penaltyScore = in.readString();
        // predictedScore may be null, and writeString and readString carry null through unchanged.
        predictedScore = in.readString();
        // A null lastResults array is written by writeStringArray and rebuilt by createStringArray
        // as null. PredictFragment always sets a five-entry array.
        lastResults = in.createStringArray();
    }

    public static final Creator<Team> CREATOR = new Creator<Team>() {
        @Override
        public Team createFromParcel(Parcel in) {
            return new Team(in);
        }

        @Override
        public Team[] newArray(int size) {
            return new Team[size];
        }
    };

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSeasonId() {
        return seasonId;
    }

    public void setSeasonId(String seasonId) {
        this.seasonId = seasonId;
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

    public String getTranslatedName() {
        return persianName;
    }

    public void setPersianName(String persianName) {
        this.persianName = persianName;
    }

    public String getLogoPath() {
        return logoPath;
    }

    public String getLogo() {
        return logoPath;
    }

    public void setLogoPath(String logoPath) {
        this.logoPath = logoPath;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public String getPenaltyScore() {
        return penaltyScore;
    }

    public void setPenaltyScore(String penaltyScore) {
        this.penaltyScore = penaltyScore;
    }

    public String getPredictedScore() {
        return predictedScore;
    }

    public void setPredictedScore(String predictedScore) {
        this.predictedScore = predictedScore;
    }

    public String[] getLastResults() {
        return lastResults;
    }

    public void setLastResults(String[] lastResults) {
        this.lastResults = lastResults;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match Team(Parcel) exactly, ending with the results array.
        dest.writeString(id);
        dest.writeString(seasonId);
        dest.writeString(name);
        dest.writeString(persianName);
        dest.writeString(logoPath);
        dest.writeInt(score);
        dest.writeString(penaltyScore);
        dest.writeString(predictedScore);
        dest.writeStringArray(lastResults);
    }
}
