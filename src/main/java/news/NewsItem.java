/*
 * Both fields start null. writeParcelable accepts null, so a row with only one of the two set
 * comes back with the other still null.
 */
package news;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of a news list: either a news item or an ad.
 */
public class NewsItem implements Parcelable {
    private News news;
    private Ads ads;

    public NewsItem() {
    }

    protected NewsItem(Parcel in) {
        // Reads news then ads, the same order writeToParcel uses.
        news = in.readParcelable(News.class.getClassLoader());
        ads = in.readParcelable(Ads.class.getClassLoader());
    }

    public static final Creator<NewsItem> CREATOR = new Creator<NewsItem>() {
        @Override
        public NewsItem createFromParcel(Parcel in) {
            return new NewsItem(in);
        }

        @Override
        public NewsItem[] newArray(int size) {
            return new NewsItem[size];
        }
    };

    public News getNews() {
        return news;
    }

    public void setNews(News news) {
        this.news = news;
    }

    public Ads getAds() {
        return ads;
    }

    public void setAds(Ads ads) {
        this.ads = ads;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(news, flags);
        dest.writeParcelable(ads, flags);
    }
}
