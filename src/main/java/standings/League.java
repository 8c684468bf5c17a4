package standings;

/**
 * The league whose standings are shown (StandingsActivity.selectedLeague).
 */
public class League {
    private String seasonId;
    private boolean playOff;
    private boolean playOffRanking;

    /**
     * StandingsActivity passes true for both flags.
     */
    public League(String seasonId, boolean playOff, boolean playOffRanking) {
        this.seasonId = seasonId;
        this.playOff = playOff;
        this.playOffRanking = playOffRanking;
    }

    public String getSeasonId() {
        return seasonId;
    }

    public boolean hasPlayOff() {
        return playOff;
    }

    // whether a third-place match is played
    public boolean hasPlayOffRanking() {
        return playOffRanking;
    }
}
