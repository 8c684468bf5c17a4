/*
 * Stores one entry of a fixture's event list, covering its id, side, type, detail, team, player
 * and minute strings, and makes entries both parcelable and sortable. The Parcel constructor and
 * writeToParcel share one field order, and CREATOR connects them for Android. compareTo delegates
 * to compareByMinute, so sorting a list of events orders them by their minute string read as a
 * whole number.
 */
package Live;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

public class FixtureEvent implements Parcelable, Comparable {

    private String eventId;
    private String side;
    private String type;
    private String detail;
    private String team;
    private String playerName;
    private String minute;
    private String extraMinute;


    public static final Parcelable.Creator<FixtureEvent> CREATOR = new Parcelable.Creator<FixtureEvent>() {
        public FixtureEvent newFixtureEvent(Parcel in) {
            return new FixtureEvent(in);
        }


        public FixtureEvent[] newFixtureEventArray(int size) {
            return new FixtureEvent[size];
        }

        @Override
        public FixtureEvent createFromParcel(Parcel in) {
            return newFixtureEvent(in);
        }

        @Override
        public FixtureEvent[] newArray(int size) {
            return newFixtureEventArray(size);
        }
    };

    /**
     * Reads side before type, matching writeToParcel; the public constructor takes type before
     * side, so keep the two parcel methods aligned with each other rather than with the
     * constructor.
     */
    protected FixtureEvent(Parcel in) {
        eventId = in.readString();
        side = in.readString();
        type = in.readString();
        detail = in.readString();
        team = in.readString();
        playerName = in.readString();
        minute = in.readString();
        extraMinute = in.readString();
    }

    /**
     * Detail and team are not set here and stay null until their setters run.
     */
    public FixtureEvent(String eventId, String type, String side, String playerName, String minute,
                        String extraMinute) {
        this.eventId = eventId;
        this.type = type;
        this.side = side;
        this.playerName = playerName;
        this.minute = minute;
        this.extraMinute = extraMinute;
    }

    /**
     * Both minutes are parsed as decimal integers on every call, so a null, empty or non-numeric
     * minute on either event throws NumberFormatException, which also aborts any sort using this.
     * The result is always 1, -1 or 0; for example "45" against "9" gives 45 > 9, so 1, unlike
     * plain text order. Events with equal minutes compare as 0 whatever their extraMinute, so a
     * stable sort keeps their existing relative order.
     */
    public int compareByMinute(@NonNull FixtureEvent f) {
        final int compareMinute = Integer.parseInt(f.getMinute());
        final int thisMinute = Integer.parseInt(this.minute);
        int returnInt = 0;
        if(thisMinute > compareMinute) {
            returnInt = 1;
        }
        if (thisMinute < compareMinute) {
            returnInt = -1;
        }
        return returnInt;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getSide() {
        return side;
    }

    public void setSide(String side) {
        this.side = side;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * The raw Comparable takes Object, so the argument is cast, and anything that is not a
     * FixtureEvent throws ClassCastException.
     */
    @Override
    public int compareTo(@NonNull Object o) {
        return compareByMinute((FixtureEvent) o);
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getTeam() {
        return team;
    }

    public void setTeam(String team) {
        this.team = team;
    }

    public String getPlayerName() {
        return playerName;
    }

    public void setPlayerName(String playerName) {
        this.playerName = playerName;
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

    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeString(eventId);
        out.writeString(side);
        out.writeString(type);
        out.writeString(detail);
        out.writeString(team);
        out.writeString(playerName);
        out.writeString(minute);
        out.writeString(extraMinute);
    }
}
