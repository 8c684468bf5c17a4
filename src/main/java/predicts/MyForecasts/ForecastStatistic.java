/*
 * Keeps three vote counts as strings, which are set once in the constructor and have no setters
 * afterward, and copies them through a Parcel in the order home, away, draw.
 */
package predicts.MyForecasts;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * How many users predicted a home win, an away win or a draw.
 */
public class ForecastStatistic implements Parcelable {
    /**
     * The counts stay as text, so they are shown as received and are never added up.
     */
    private String homeVotes;
    private String awayVotes;
    private String drawVotes;

    /**
     * Takes its arguments in the order home, away, draw, while ForecastsAdapter prints them as
     * home, draw, away, so callers must not follow the display order here.
     */
    public ForecastStatistic(String homeVotes, String awayVotes, String drawVotes) {
        this.homeVotes = homeVotes;
        this.awayVotes = awayVotes;
        this.drawVotes = drawVotes;
    }

    protected ForecastStatistic(Parcel in) {
        homeVotes = in.readString();
        awayVotes = in.readString();
        drawVotes = in.readString();
    }

    public static final Creator<ForecastStatistic> CREATOR = new Creator<ForecastStatistic>() {
        @Override
        public ForecastStatistic createFromParcel(Parcel in) {
            return new ForecastStatistic(in);
        }

        @Override
        public ForecastStatistic[] newArray(int size) {
            return new ForecastStatistic[size];
        }
    };

    public String getHomeVotes() {
        return homeVotes;
    }

    public String getAwayVotes() {
        return awayVotes;
    }

    public String getDrawVotes() {
        return drawVotes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(homeVotes);
        dest.writeString(awayVotes);
        dest.writeString(drawVotes);
    }
}
