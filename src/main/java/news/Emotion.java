package news;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Five reaction counts for a news item, fixed at construction and parcelled as five ints. The
 * class has no getters, so the counts leave an instance only through writeToParcel.
 */
public class Emotion implements Parcelable {
    private int dontcare;
    private int happy;
    private int saddened;
    private int surprised;
    private int angry;

    public Emotion(int dontcare, int happy, int saddened, int surprised, int angry) {
        this.dontcare = dontcare;
        this.happy = happy;
        this.saddened = saddened;
        this.surprised = surprised;
        this.angry = angry;
    }

    /**
     * Reads in the writer's order: dontcare, happy, saddened, surprised, angry.
     */
    protected Emotion(Parcel in) {
        dontcare = in.readInt();
        happy = in.readInt();
        saddened = in.readInt();
        surprised = in.readInt();
        angry = in.readInt();
    }

    public static final Creator<Emotion> CREATOR = new Creator<Emotion>() {
        @Override
        public Emotion createFromParcel(Parcel in) {
            return new Emotion(in);
        }

        @Override
        public Emotion[] newArray(int size) {
            return new Emotion[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(dontcare);
        dest.writeInt(happy);
        dest.writeInt(saddened);
        dest.writeInt(surprised);
        dest.writeInt(angry);
    }
}
