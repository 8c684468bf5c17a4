/*
 * Shows a mixed list of NewsItem entries, each either an ad or a news story, and picks the row
 * type from whether the item carries an Ads object. News rows show the title, date, counts, a play
 * badge and a special tag. They open the news detail screen on tap and let the user bookmark the
 * story. A bookmark is written to the local database at once and mirrored to the server through a
 * lazily created Volley queue with UserSession's auth headers. Ad rows show the ad image and open
 * the ad's address through an ACTION_VIEW intent.
 */
package adapters;

import Utils.Fonts;
import Utils.Server;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.jalneren.capitan.R;

import database.DatabaseController;

import java.util.ArrayList;
import java.util.Map;

import me.grantland.widget.AutofitTextView;

import news.Ads;
import news.News;
import news.NewsItem;
import news.VideoNewsActivity;

import org.json.JSONException;
import org.json.JSONObject;

import register.UserSession;

/**
 * News list with two row types: a news card for a news item and an image card for an ad.
 */
public class NewsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int NEWS_ROW = 0;
    private static final int AD_ROW = 1;
    /**
     * Tag put on every bookmark request, which Volley's RequestQueue.cancelAll can match.
     */
    private static final String TAG = "NEWS_ADAPTER_BOOKMARK_REQUEST";

    private ArrayList<NewsItem> items;
    private Context context;
    /**
     * Created when the first bookmark request is sent, then reused for all later ones from this
     * adapter.
     */
    private RequestQueue requestQueue;

    public NewsAdapter(ArrayList<NewsItem> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemViewType(int position) {
        // An item with a non-null Ads is an ad row; all other items are read through getNews, so
        // they must carry a News.
        return items.get(position).getAds() != null ? AD_ROW : NEWS_ROW;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == AD_ROW)
            return new AdViewHolder(inflater.inflate(R.layout.news_ad_item_layout, parent, false));
        return new NewsViewHolder(inflater.inflate(R.layout.test, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The holder class, chosen in onCreateViewHolder from the view type, tells which part of
        // the item to read.
        if (holder instanceof AdViewHolder)
            bindAd((AdViewHolder) holder, items.get(position).getAds());
        else
            bindNews((NewsViewHolder) holder, items.get(position).getNews());
    }

    private void bindNews(final NewsViewHolder holder, final News news) {
        holder.newsTitle.setText(news.getTitle());
        holder.newsDate.setText(news.getDate());
        holder.viewCountText.setText(news.getViewCount());
        holder.commentCountText.setText(news.getCommentCount());
        // The play badge appears only when the video URL is not the string "null".
        holder.playImage.setVisibility(news.getVideoUrl().equals("null") ? View.GONE : View.VISIBLE);
        setSpecialTag(holder, news);
        Glide.with(context).load(news.getImageUrl()).centerCrop().into(holder.newsImage);

        // The database decides the icon, as in the bookmarks list, so changes made elsewhere show
        // on the next bind.
        DatabaseController dbController = new DatabaseController(context);
        // A short-lived DatabaseController is opened and closed on every bind. The result also
        // overwrites the News flag that toggleBookmark reads later.
        news.setBookmarked(dbController.isNewsBookmarked(news.getId()));
        dbController.close();
        holder.bookmarkButton.setImageResource(news.isBookmarked() ? R.drawable.ic_bookmarked : R.drawable.ic_addbookmark);
        holder.bookmarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // holder and news are final so this listener can use them. Rebinding replaces the
                // listener, so a recycled row toggles the news it now shows.
                toggleBookmark(holder.bookmarkButton, news);
            }
        });

        // The detail screen also shows news without a video.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, VideoNewsActivity.class);
                // Only the news id goes in the intent, under the key NEWS_ID.
                intent.putExtra("NEWS_ID", news.getId());
                context.startActivity(intent);
            }
        });
    }

    private void bindAd(AdViewHolder holder, final Ads ads) {
        Glide.with(context).load(ads.getImagePath()).into(holder.adImage);
        holder.adImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For ad id "7" this opens domain + "/api/v1/ads/7/url" through whichever app
                // handles ACTION_VIEW for that link.
                String url = Server.domain + Server.api + "/ads/" + ads.getId() + "/url";
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
    }

    private void setSpecialTag(NewsViewHolder holder, News news) {
        // Each known tag sets the label text, card color and visibility together, and "null" hides
        // the card. Any other value leaves the card as the holder last showed it.
        switch (news.getSpecialTag()) {
            case "urgent":
                holder.specialTagText.setText("\u0641\u0648\u0631\u06cc");
                holder.specialTagCard.setCardBackgroundColor(ContextCompat.getColor(context, R.color.red));
                holder.specialTagCard.setVisibility(View.VISIBLE);
                break;
            case "important":
                holder.specialTagText.setText("\u0645\u0647\u0645");
                holder.specialTagCard.setCardBackgroundColor(ContextCompat.getColor(context, R.color.soft_blue));
                holder.specialTagCard.setVisibility(View.VISIBLE);
                break;
            case "advertorial":
                holder.specialTagText.setText("\u0631\u067e\u0631\u062a\u0627\u0698");
                holder.specialTagCard.setCardBackgroundColor(ContextCompat.getColor(context, R.color.orange));
                holder.specialTagCard.setVisibility(View.VISIBLE);
                break;
            case "null":
                holder.specialTagText.setText("");
                holder.specialTagCard.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * The icon, flag and database change at once; the server is told only when a token is stored.
     */
    private void toggleBookmark(ImageView bookmarkButton, News news) {
        DatabaseController dbController = new DatabaseController(context);
        // The current flag decides the direction. A bookmarked story is removed locally and sent
        // with DELETE; otherwise it is inserted locally and sent with POST.
        if (news.isBookmarked()) {
            bookmarkButton.setImageResource(R.drawable.ic_addbookmark);
            news.setBookmarked(false);
            dbController.deleteNews(news);
            // Example: news id 42 sends DELETE to domain + "/api/v1/user/bookmarks/news/42" with
            // no body.
            sendBookmarkRequest(Request.Method.DELETE, "/user/bookmarks/news/" + news.getId(), null);
        } else {
            bookmarkButton.setImageResource(R.drawable.ic_bookmarked);
            news.setBookmarked(true);
            dbController.insertNews(news);
            JSONObject body = new JSONObject();
            try {
                // The POST body is {"id": <news id>}. If put fails, the stack trace is printed and
                // an empty object is still sent.
                body.put("id", news.getId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendBookmarkRequest(Request.Method.POST, "/user/bookmarks/news", body);
        }
        // Closed after either branch, so the controller opened above is released whichever way the
        // toggle went.
        dbController.close();
    }

    private void sendBookmarkRequest(int method, String path, JSONObject body) {
        // Without a stored token the change stays local; the database and icon were already
        // updated by the caller.
        if (!UserSession.hasStoredToken(context))
            return;

        JsonObjectRequest request = new JsonObjectRequest(method, Server.domain + Server.api + path, body,
                new Response.Listener<JSONObject>() {
                    // A successful reply needs no handling, since the local state was set before
                    // sending.
                    @Override
                    public void onResponse(JSONObject response) {
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Failures only show a toast through Server.errorHandler; the local
                        // bookmark and icon are not rolled back.
                        Server.errorHandler(context, error);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                // Auth headers are taken from UserSession for this request.
                return UserSession.getAuthHeaders(context);
            }
        };
        request.setTag(TAG);
        // Volley.newRequestQueue starts a queue with its own worker threads, so it is built once
        // and kept.
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(context);
        requestQueue.add(request);
    }

    /**
     * Inner class so the constructor can use the adapter's context to set the fonts once per
     * holder rather than on every bind.
     */
    class NewsViewHolder extends RecyclerView.ViewHolder {
        ImageView newsImage;
        ImageView playImage;
        AutofitTextView newsTitle;
        TextView newsDate;
        TextView viewCountText;
        TextView commentCountText;
        ImageView bookmarkButton;
        TextView specialTagText;
        CardView specialTagCard;

        NewsViewHolder(View itemView) {
            super(itemView);
            newsImage = (ImageView) itemView.findViewById(R.id.news_image);
            playImage = (ImageView) itemView.findViewById(R.id.news_play_image);
            newsTitle = (AutofitTextView) itemView.findViewById(R.id.news_title);
            newsDate = (TextView) itemView.findViewById(R.id.news_date);
            viewCountText = (TextView) itemView.findViewById(R.id.news_view_count);
            commentCountText = (TextView) itemView.findViewById(R.id.news_comment_count);
            bookmarkButton = (ImageView) itemView.findViewById(R.id.news_bookmark);
            specialTagText = (TextView) itemView.findViewById(R.id.news_special_tag);
            specialTagCard = (CardView) itemView.findViewById(R.id.news_special_tag_card);

            newsTitle.setTypeface(Fonts.get_iran_sans_font(context));
            newsDate.setTypeface(Fonts.get_iran_sans_fa_num_font(context));
            viewCountText.setTypeface(Fonts.get_iran_sans_fa_num_font(context));
            commentCountText.setTypeface(Fonts.get_iran_sans_fa_num_font(context));
            specialTagText.setTypeface(Fonts.get_iran_sans_font(context));
        }
    }

    class AdViewHolder extends RecyclerView.ViewHolder {
        ImageView adImage;

        AdViewHolder(View itemView) {
            super(itemView);
            adImage = (ImageView) itemView.findViewById(R.id.news_ad_item_image);
        }
    }
}
