/*
 * Shows video news items in a RecyclerView and handles taps on each row. bindVideoHolder fills a
 * row from a News item, reads the local database to set the bookmark icon and the item's
 * bookmarked flag, and wires the row's click listeners. Tapping the row opens the news screen and
 * logs an analytics event. A bookmark toggle flips the flag and icon and updates the local
 * database. When a session token is stored, it also sends a POST or DELETE with a bearer header
 * through a Volley queue created on first use. Sharing sends plain text that ends with a link from
 * remote config.
 */
package adapters;

import Utils.Fonts;
import Utils.Server;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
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
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import database.DatabaseController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import me.grantland.widget.AutofitTextView;

import news.News;
import news.VideoNewsActivity;

import org.json.JSONException;
import org.json.JSONObject;

import register.UserSession;

public class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.VideoViewHolder> {

    private Context context;
    private ArrayList<News> newsList;
    private int position = -1;
    /**
     * Stays null until getRequestQueue first needs it.
     */
    private RequestQueue requestQueue;
    /**
     * Set on every bookmark request so cancelRequest can drop all of them from the queue with one
     * call.
     */
    private static final String BOOKMARK_REQUEST_TAG = "VIDEOS_BOOKMARK_REQUEST_QUEUE";
    /**
     * Fetched once in the constructor and used for both the video-opened and the bookmark events.
     */
    private FirebaseAnalytics analytics;

    public VideoListAdapter(Context context, ArrayList<News> newsList) {
        this.context = context;
        this.newsList = newsList;
        analytics = FirebaseAnalytics.getInstance(this.context);
    }

    /**
     * Maps the special tag to a label and a card colour: advertorial is orange, important is soft
     * blue and urgent is red. Any other tag hides the card. Each branch sets visibility because
     * holders are recycled, so a row that showed urgent must hide its card when it is rebound to
     * an untagged item. getSpecialTag must not return null, since a switch on a null string throws
     * NullPointerException.
     */
    private void bindSpecialTag(VideoViewHolder holder, News news){

        switch (news.getSpecialTag()) {
            case "advertorial":
                holder.specialTagText.setText("رپرتاژ");
                holder.specialTagCard.setCardBackgroundColor(ContextCompat.getColor(context, R.color.orange));
                holder.specialTagCard.setVisibility(View.VISIBLE);
                break;

            case "important":
                holder.specialTagText.setText("مهم");
                holder.specialTagCard.setCardBackgroundColor(ContextCompat.getColor(context, R.color.soft_blue));
                holder.specialTagCard.setVisibility(View.VISIBLE);
                break;

            case "urgent":
                holder.specialTagText.setText("فوری");
                holder.specialTagCard.setCardBackgroundColor(ContextCompat.getColor(context, R.color.red));
                holder.specialTagCard.setVisibility(View.VISIBLE);
                break;

            default:
                holder.specialTagCard.setVisibility(View.GONE);
        }
    }

    /**
     * Decides from the item's in-memory flag, which bindVideoHolder loads from the database. The
     * flag and icon flip first, then the server call runs if a token is stored, and the local
     * database changes last. Only adding a bookmark logs an analytics event.
     */
    private void toggleBookmark(ImageView bookmarkIcon, News news){
        if (news.isBookmarked()) {
            bookmarkIcon.setImageResource(R.drawable.ic_addbookmark);
            news.setBookmarked(false);
            if(UserSession.hasStoredToken(context))
                removeBookmarkRemote(news.getId());

            removeLocalBookmark(news);
        } else {
            bookmarkIcon.setImageResource(R.drawable.ic_bookmarked);
            news.setBookmarked(true);
            if(UserSession.hasStoredToken(context))
                addBookmarkRemote(news.getId());

            addLocalBookmark(news);

            logBookmarkEvent(news);
        }
    }

    /**
     * The tag is set before queuing so a later cancelAll with the same tag reaches this request.
     */
    private void addToQueue(Request request, String tag){
        request.setTag(tag);
        getRequestQueue().add(request);
    }

    private void addBookmarkRemote(String newsId){
        // Adding sends the id in a JSON body such as {"id": "12"}, while removal puts the id in
        // the path.
        String url = Server.domain + Server.api + "/user/bookmarks/news";

        JSONObject object = new JSONObject();
        try {
            object.put("id",newsId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Both listeners are empty, so whether the add succeeds or fails, the UI and database stay
        // as toggleBookmark already set them.
        Request request = new JsonObjectRequest(Request.Method.POST, url, object,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                })
        {
            // Sends the user's token as a bearer authorization header
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + UserSession.getToken(context));
                return headers;
            }
        };

        // The token is checked here as well as in toggleBookmark; without one the request is built
        // but never queued.
        if(UserSession.hasStoredToken(context))
            addToQueue(request,BOOKMARK_REQUEST_TAG);
    }

    private void shareNews(News news) {

        // The text is the date, a blank line, the title, another blank line and then the
        // share_link value from Firebase remote config.
        Intent share = new Intent();
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        share.putExtra(
                Intent.EXTRA_TEXT,
                news.getDate() + "\n\n" +
                        news.getTitle() + "\n\n" +
                        firebaseRemoteConfig.getString("share_link"));

        share.setAction(Intent.ACTION_SEND);
        share.setType("text/plain");
        // The chooser lets the user pick the target app on each share, with "Send To..." as its
        // title.
        context.startActivity(Intent.createChooser(share, "Send To..."));
    }

    /**
     * The first call builds the queue from the adapter's context and later calls reuse it, so
     * every bookmark request shares one queue.
     */
    private RequestQueue getRequestQueue(){
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(context);

        return requestQueue;
    }

    private void removeBookmarkRemote(String newsId){
        // The item id is appended to the path, so id 12 gives a URL ending in
        // /user/bookmarks/news/12.
        String url = Server.domain+Server.api+"/user/bookmarks/news/" + newsId;

        // The (JSONObject) null cast picks the constructor that takes a JSON body, so the DELETE
        // goes out with no body.
        Request request = new JsonObjectRequest(Request.Method.DELETE, url, (JSONObject) null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Unlike the add request, a failed delete is passed to Server.errorHandler.
                Server.errorHandler(context, error);
            }
        })
        {
            // Sends the user's token as a bearer authorization header
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + UserSession.getToken(context));
                return headers;
            }
        };

        if(UserSession.hasStoredToken(context))
            addToQueue(request,BOOKMARK_REQUEST_TAG);
    }

    private void addLocalBookmark(News news){
        // Each local bookmark helper creates its own DatabaseController and closes it straight
        // away, so no controller is kept between calls.
        DatabaseController db = new DatabaseController(context);
        db.insertNews(news);
        db.close();
    }

    private void cancelRequest(String tag){
        getRequestQueue().cancelAll(tag);
    }

    private void removeLocalBookmark(News news){
        DatabaseController db = new DatabaseController(context);
        db.deleteNews(news);
        db.close();
    }

    /**
     * Runs on every bind, so each row shown queries the database once on the UI thread.
     */
    private boolean isBookmarkedLocal(News news){
        DatabaseController db = new DatabaseController(context);
        boolean isBookmarked = db.isNewsBookmarked(news.getId());
        db.close();
        return isBookmarked;
    }

    /**
     * Both logged events carry news_id and news_title and differ only in the event name.
     */
    private void logVideoOpened(News news){
        Bundle bundle = new Bundle();
        bundle.putString("news_id", news.getId());
        bundle.putString("news_title", news.getTitle());
        analytics.logEvent("videos", bundle);
    }

    private void logBookmarkEvent(News news){
        Bundle bundle = new Bundle();
        bundle.putString("news_id", news.getId());
        bundle.putString("news_title", news.getTitle());
        analytics.logEvent("videos_bookmark", bundle);
    }

    @Override
    public int getItemCount() {
        return newsList.size();
    }

    @Override
    @NonNull
    public VideoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createVideoHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull VideoViewHolder holder, int position) {
        bindVideoHolder(holder, position);
    }

    /**
     * An inner, non-static class, so its click handler can reach the adapter's list, context and
     * logging method.
     */
    public class VideoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        TextView dateText;
        TextView viewCountText;
        TextView commentCountText;
        TextView lengthText;
        TextView sourceText;
        TextView specialTagText;
        AutofitTextView titleText;
        ImageView mainImage;
        CardView specialTagCard;
        CardView lengthCard;
        ImageView viewIcon;
        ImageView commentIcon;
        ImageView bookmarkIcon;
        ImageView shareIcon;
        ImageView playIcon;

        public VideoViewHolder(View itemView) {
            super(itemView);
            // The whole row is the click target, and child views that get their own listeners in
            // bindVideoHolder take their own taps.
            itemView.setOnClickListener(this);

            dateText = (TextView) itemView.findViewById(R.id.video_item_date);
            sourceText = (TextView) itemView.findViewById(R.id.video_item_source);
            titleText = (AutofitTextView) itemView.findViewById(R.id.video_item_title);
            mainImage = (ImageView) itemView.findViewById(R.id.video_item_main_image);
            viewCountText = (TextView) itemView.findViewById(R.id.video_item_view_count);
            commentCountText = (TextView) itemView.findViewById(R.id.video_item_comment_count);
            lengthText = (TextView) itemView.findViewById(R.id.video_item_length);
            lengthCard = (CardView) itemView.findViewById(R.id.video_item_length_card_view);
            viewIcon = (ImageView) itemView.findViewById(R.id.video_item_view_image);
            commentIcon = (ImageView) itemView.findViewById(R.id.video_item_comment_image);
            bookmarkIcon = (ImageView) itemView.findViewById(R.id.video_item_bookmark);
            shareIcon = (ImageView) itemView.findViewById(R.id.video_item_share);
            playIcon = (ImageView) itemView.findViewById(R.id.video_item_play_icon);
            specialTagText = (TextView) itemView.findViewById(R.id.video_item_special_tag);
            specialTagCard = (CardView) itemView.findViewById(R.id.video_item_special_tag_card);

            // Fonts are fetched once per holder. The number variant goes to the date, counts and
            // length, and the plain one to the source, title and tag.
            Typeface iran_sans_font = Fonts.get_iran_sans_font(context);
            Typeface iran_sans_fa_num_font = Fonts.get_iran_sans_fa_num_font(context);
            dateText.setTypeface(iran_sans_fa_num_font);
            sourceText.setTypeface(iran_sans_font);
            titleText.setTypeface(iran_sans_font);
            viewCountText.setTypeface(iran_sans_fa_num_font);
            commentCountText.setTypeface(iran_sans_fa_num_font);
            lengthText.setTypeface(iran_sans_fa_num_font);
            specialTagText.setTypeface(iran_sans_font);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the row's current position rather than the one it was bound
            // at, so a row that moved opens the item now at that index.
            News newsItem = newsList.get(getAdapterPosition());

            Intent intent = new Intent(context, VideoNewsActivity.class);
            intent.putExtra("NEWS_ID", newsItem.getId());
            context.startActivity(intent);

            // Logged after the news screen is started, with the same item.
            logVideoOpened(newsItem);
        }
    }

    /**
     * Runs every time a row is shown, including on recycled holders, so every field and listener
     * is set again here. The listeners capture this row's News object, and bookmark taps change
     * that object's flag directly.
     */
    public void bindVideoHolder(@NonNull VideoViewHolder holder, final int position){
        final News news = newsList.get(position);
        holder.dateText.setText(news.getDate());
        holder.sourceText.setText(news.getSource().getName());
        holder.titleText.setText(news.getTitle());

        bindSpecialTag(holder,news);

        Glide.with(context).load(news.getImageUrl()).into(holder.mainImage);
        holder.viewCountText.setText(news.getViewCount());
        holder.commentCountText.setText(news.getCommentCount());

        // A duration of "null" hides the length card; any other shows it, also on a recycled row.
        if(!news.getDuration().equals("null")) {
            holder.lengthText.setText(news.getDuration());
            holder.lengthCard.setVisibility(View.VISIBLE);
        } else
            holder.lengthCard.setVisibility(View.GONE);

        // The local database, not the server, decides the icon on every bind. Its answer is
        // written back into the list item so toggleBookmark starts from the stored state.
        if (isBookmarkedLocal(news)) {
            holder.bookmarkIcon.setImageResource(R.drawable.ic_bookmarked);
            newsList.get(position).setBookmarked(true);
        } else {
            holder.bookmarkIcon.setImageResource(R.drawable.ic_addbookmark);
            newsList.get(position).setBookmarked(false);
        }

        // Each bind replaces the holder's earlier listeners, so a recycled row never toggles the
        // item it showed before.
        holder.bookmarkIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleBookmark(holder.bookmarkIcon, news);
            }
        });

        holder.viewIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleBookmark(holder.bookmarkIcon, news);
            }
        });

        holder.viewCountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleBookmark(holder.bookmarkIcon, news);
            }
        });

        holder.commentIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleBookmark(holder.bookmarkIcon, news);
            }
        });

        holder.commentCountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleBookmark(holder.bookmarkIcon, news);
            }
        });

        // Shares the same News object this bind captured.
        holder.shareIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareNews(news);
            }
        });
    }

    @NonNull
    public VideoViewHolder createVideoHolder(@NonNull ViewGroup parent, int viewType){
        // attachToRoot false leaves attaching to the RecyclerView while the parent's layout params
        // still apply to the row.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.video_list_item_layout, parent, false);
        return new VideoViewHolder(view);
    }
}
