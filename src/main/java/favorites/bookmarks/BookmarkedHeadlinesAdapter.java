/*
 * Binds a list of Headline rows to a RecyclerView, showing the title, date and first image, with
 * bookmark and share buttons. The bookmark icon is read from the local database on every bind. A
 * tap flips it, writes the change to the database and, when a user token is stored, sends a POST
 * or DELETE to the server with a bearer header. A lazily built Volley queue carries every server
 * call under one tag. Tapping the row opens the image viewer with all of the headline's images.
 */
package favorites.bookmarks;

import Utils.Fonts;
import Utils.Server;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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

import headline.Headline;

import imageViewer.ImageViewerActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import news.Image;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import register.UserSession;

public class BookmarkedHeadlinesAdapter extends RecyclerView.Adapter<BookmarkedHeadlinesAdapter.HeadlineViewHolder> {
    /**
     * The constructor keeps the caller's list object itself, so items the caller adds or removes
     * show up here.
     */
    private ArrayList<Headline> headlines;
    private Context context;
    private RequestQueue requestQueue;
    private final String idTag = "HEADLINES_ID";
    /**
     * Every bookmark request carries this tag, so cancelAll with it stops them as a group.
     */
    private final String requestQueueTag = "HEADLINES_BOOKMARK_REQUEST_QUEUE";
    /**
     * Starts at -1 so row 0 animates. Only positions above the highest one animated so far
     * animate; after rows 0 to 5 have run, rebinding row 3 while scrolling back up does not
     * replay.
     */
    private int lastAnimatedPosition = -1;

    public BookmarkedHeadlinesAdapter (Context context,ArrayList<Headline> headlines){
        this.context = context;
        this.headlines = headlines;
    }

    @Override
    public HeadlineViewHolder onCreateViewHolder (ViewGroup parent, int viewType)
    {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder (HeadlineViewHolder holder, int position)
    {
        bindHeadline(holder, position);
    }

    @Override
    public int getItemCount ()
    {
        return headlines.size();
    }

    public void bindHeadline(final HeadlineViewHolder holder, final int position){
        // Captured as final so the click listeners below act on the headline bound now, not on
        // whatever later fills this recycled holder.
        final Headline headline = headlines.get(position);

        holder.sourceText.setText(headline.getTitle());
        holder.dateText.setText(headline.getPersianDate());

        // getImage holds the first image's path when parseHeadline built the item, or null when
        // there were no images.
        Glide.with(context)
                .load(headlines.get(position).getImage())
                .centerCrop()
                .into(holder.imageView);

        // Queries the database on each bind and overwrites the model's flag, so the local
        // database, not a server flag, decides the shown state.
        if(isBookmarked(position))
        {
            holder.bookmarkButton.setImageResource(R.drawable.ic_bookmarked);
            headlines.get(position).setBookmarked(true);
        }
        else {
            holder.bookmarkButton.setImageResource(R.drawable.ic_addbookmark);
            headlines.get(position).setBookmarked(false);
        }

        holder.bookmarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v)
            {

                // toggleBookmark decides from the flag that was just synced from the database
                // above.
                toggleBookmark(holder.bookmarkButton, headline);
            }
        });

        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v)
            {
                shareHeadline(headline);
            }
        });


        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v)
            {
                Intent intent = new Intent(context, ImageViewerActivity.class);
                // Passes every image of the headline plus its title, not just the one shown in the
                // row.
                intent.putParcelableArrayListExtra("NEWS_IMAGES", headline.getImages());
                intent.putExtra("TITLE", headline.getTitle());
                context.startActivity(intent);
            }
        });


        // Animation

        if(position > lastAnimatedPosition){
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.up_from_bottom);
            holder.itemView.startAnimation(animation);
            lastAnimatedPosition = position;
        }

    }

    public HeadlineViewHolder inflateViewHolder(ViewGroup parent, int viewType){
        // attachToRoot is false because the RecyclerView attaches the row view itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.headlines_recycler_view_item_layout, parent, false);
        return new HeadlineViewHolder(v);
    }

    /**
     * Non-static so the constructor can read the adapter's context for the fonts.
     */
    public class HeadlineViewHolder extends RecyclerView.ViewHolder {
        TextView sourceText;
        TextView dateText;
        ImageView imageView;
        ImageView bookmarkButton;
        ImageView shareButton;

        public HeadlineViewHolder(View v){
            super(v);

            sourceText = (TextView) v.findViewById(R.id.headline_item_source);
            dateText = (TextView) v.findViewById(R.id.headline_item_date);
            imageView = (ImageView) v.findViewById(R.id.headline_item_image);
            bookmarkButton = (ImageView) v.findViewById(R.id.headline_item_bookmark);
            shareButton = (ImageView) v.findViewById(R.id.headline_item_share);

            sourceText.setTypeface(Fonts.get_iran_sans_font(context));
            dateText.setTypeface(Fonts.get_iran_sans_fa_num_font(context));
        }

    }

    /**
     * Any missing key among id, title, images and the date fields throws JSONException.
     * "bookmarked" is the exception: it falls back to false when absent or not a boolean.
     */
    private Headline parseHeadline(JSONObject headlineJson) throws JSONException {
        Headline headline = new Headline();

        String id = headlineJson.getString("id");
        String title = headlineJson.getString("title");
        ArrayList<Image> images = parseImages(headlineJson.getJSONArray("images"));

        // An empty images array leaves the cover image null rather than throwing.
        String image = images.isEmpty() ? null : images.get(0).getPath();
        boolean bookmarked;

        try {
            bookmarked = headlineJson.getBoolean("bookmarked");
        } catch (JSONException ex){
            bookmarked = false;
        }

        String publishDate = headlineJson.getString("publish_at");
        String createdDate = headlineJson.getString("created_at");
        String updatedDate = headlineJson.getString("updated_at");
        String persianDateText = headlineJson.getString("persian_date");

        headline.setId(id);
        headline.setTitle(title);
        headline.setImages(images);
        headline.setImage(image);
        headline.setBookmarked(bookmarked);
        headline.setPublishAt(publishDate);
        headline.setCreatedAt(createdDate);
        headline.setUpdatedAt(updatedDate);
        headline.setPersianDate(persianDateText);

        return headline;
    }

    /**
     * Keeps the array's order; an empty array yields an empty list.
     */
    private ArrayList<Image> parseImages(JSONArray jsonArray) throws JSONException {
        ArrayList<Image> images = new ArrayList<>();

        int arrayLength = jsonArray.length();
        for (int i = 0; i < arrayLength; i ++){
            JSONObject image = jsonArray.getJSONObject(i);

            images.add(parseImage(image));
        }

        return images;
    }

    /**
     * Looks up the headline by position when the click happens, not when the listener is set.
     */
    private void setImageClickListener(View imageView, final int position){
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ImageViewerActivity.class);
                intent.putParcelableArrayListExtra("NEWS_IMAGES", headlines.get(position).getImages());
                context.startActivity(intent);
            }
        });
    }

    /**
     * Updates the icon and model flag first, then the server (only when a token is stored), then
     * the database. The headline must still be in the list: indexOf returns -1 otherwise, and
     * headlines.get(-1) throws. Removing a bookmark leaves the row in the list; only its icon and
     * the database change.
     */
    private void toggleBookmark(ImageView imageView, Headline headline){
        if(headline.isBookmarked()) {
            imageView.setImageResource(R.drawable.ic_addbookmark);
            headline.setBookmarked(false);

            if(UserSession.hasStoredToken(context))
                removeBookmark(headline.getId());

            deleteBookmark(headlines.indexOf(headline));
        }
        else
        {
            imageView.setImageResource(R.drawable.ic_bookmarked);
            headline.setBookmarked(true);

            if(UserSession.hasStoredToken(context))
                addBookmark(headline.getId());

            insertBookmark(headlines.indexOf(headline));

        }

    }

    private void addToRequestQueue(Request request, String tag){
        // The tag has to be set before add so that a later cancelAll with the same tag matches
        // this request.
        request.setTag(tag);
        getRequestQueue().add(request);
    }


    private void shareHeadline(Headline headline){
        Intent  shareIntent = new Intent();
        // The shared text is the date, a blank line, the title, a blank line, then the app link
        // string resource.
        shareIntent.putExtra(Intent.EXTRA_TEXT,
                headline.getPersianDate() + "\n\n" +
                headline.getTitle() + "\n\n" +
                context.getString(R.string.google_play_link));
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        context.startActivity(Intent.createChooser(shareIntent, "Send To..."));
    }

    private void addBookmark(String headlineId){
        // url of this request
        String url = Server.domain + Server.api + "/user/bookmarks/headlines";

        // Json object to post ;
        JSONObject postData = new JSONObject();
        try {
            // If put fails the error is only printed and the request still goes out, with an empty
            // body.
            postData.put("id", headlineId);
        } catch (JSONException e){
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest (
                Request.Method.POST,
                url,
                postData,
                new Response.Listener<JSONObject>() {
                    // The response body is ignored; only failures are acted on, through
                    // Server.errorHandler.
                    @Override
                    public void onResponse(JSONObject response) {
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Server.errorHandler(context, error);
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();

                // Volley reads headers when it sends the request, so the token used is the one
                // stored at that moment.
                headers.put("Authorization", "Bearer " + UserSession.getToken(context));
                return headers;
            }

        };

        // The request is queued only if a token is still stored when this runs.
        if(UserSession.hasStoredToken(context))
            addToRequestQueue(jsonObjectRequest, requestQueueTag);
    }

    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // Built on first use and reused for the adapter's lifetime.
            requestQueue = Volley.newRequestQueue(context);
        }

        return requestQueue;
    }

    private Image parseImage(JSONObject input) throws JSONException {
        String name = input.getString("name");
        String path = input.getString("path");

        Image image = new Image();
        image.setName(name);
        image.setPath(path);

        return image;
    }

    private void removeBookmark(String headlineId){
        // The headline id goes in the URL path; a DELETE carries no body.
        String url = Server.domain + Server.api + "/user/bookmarks/headlines/" + headlineId;

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest (
                Request.Method.DELETE,
                url,
                (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                       // handling error
                        Server.errorHandler(context, error);
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();

                headers.put("Authorization", "Bearer " + UserSession.getToken(context));
                return headers;
            }

        };

        if(UserSession.hasStoredToken(context))
            addToRequestQueue(jsonObjectRequest, requestQueueTag);
    }

    private void insertBookmark(int position){
        // Each database helper here opens its own controller and closes it before returning, so no
        // connection outlives the call.
        DatabaseController dc = new DatabaseController(context);

        dc.insertHeadline(headlines.get(position));

        dc.close();
    }

    private void cancelPendingRequests(String requestTag) {
        // Goes through getRequestQueue, so it creates a queue if none exists yet.
        getRequestQueue().cancelAll(requestTag);
    }

    private void deleteBookmark(int position){
        DatabaseController dc = new DatabaseController(context);

        dc.deleteHeadline(headlines.get(position));

        dc.close();
    }

    private boolean isBookmarked(int position){
        DatabaseController databaseController = new DatabaseController(context);

        // Matches by the headline's id, so a database row counts however the Headline object was
        // built.
        boolean result = databaseController.isHeadlineBookmarked(headlines.get(position).getId());

        databaseController.close();

        return result;
    }


}
