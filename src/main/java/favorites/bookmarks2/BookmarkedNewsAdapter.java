package favorites.bookmarks2;

import Utils.CustomTypefaceSpan;
import Utils.Fonts;
import Utils.Server;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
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

import java.util.ArrayList;
import java.util.Map;

import me.grantland.widget.AutofitTextView;

import news.News;
import news.VideoNewsActivity;

import org.json.JSONException;
import org.json.JSONObject;

import register.UserSession;

/**
 * An adapter which handles display of bookmarked news fragment.
 */
public class BookmarkedNewsAdapter extends RecyclerView.Adapter implements PopupMenu.OnMenuItemClickListener {


    /**
     * Unique volley request queue tag.
     */
    private static final String TAG = "NEWS_BOOKMARK_REQUEST_QUEUE";
    /**
     * Request queue that save requests until the are done or problem occurred.
     */
    private RequestQueue mRequestQueue;
    /**
     * Key for the news id possessed by the bounded intent.
     */
    private static final String KEY = "NEWS_ID";
    /**
     * Represents the context this adapter is used in.
     */
    private Context mContext;
    /**
     * The list of the news to display.
     */
    private ArrayList<News> mNewsList;
    /**
     * The last position that has been seen by the user.
     * It's used to track the position of the last news item
     * that has been seen and is shown on the screen.
     * It's the max value of all the visible news position.
     */
    private int mLastPosition = -1;

    /**
     * The constructor for the news adapter.
     *
     * @param context  The context used to inflate this adapter.
     * @param newsList The list of all news.
     */
    BookmarkedNewsAdapter(ArrayList<News> newsList, Context context) {
        mNewsList = newsList;
        mContext = context;
    }

    /**
     * Applies the custom font to menus.
     *
     * @param menu The menu.
     */
    private void applyFontToMenu(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null && subMenu.size() > 0) {
                for (int j = 0; j < subMenu.size(); j++) {
                    applyFontToMenuItem(subMenu.getItem(j));
                }
            }
            applyFontToMenuItem(menuItem);
        }
    }


    private void applyFontToMenuItem(MenuItem item) {
        Typeface typeface = Fonts.get_iran_sans_font(mContext);
        SpannableString mNewTitle = new SpannableString(item.getTitle());
        mNewTitle.setSpan(new CustomTypefaceSpan("", typeface), 0, mNewTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        item.setTitle(mNewTitle);
    }

    /**
     * Prepares and inflates more menu popup.
     *
     * @param v The more button that user has clicked on.
     */
    private void showMoreMenu(View v) {
        PopupMenu popupMenu = new PopupMenu(mContext, v);

        // Inflating the menu.
        popupMenu.inflate(R.menu.more_popup_menu);
        applyFontToMenu(popupMenu.getMenu());
        popupMenu.setGravity(Gravity.END);
        MenuPopupHelper mMenuPopup = new MenuPopupHelper(mContext, (MenuBuilder) popupMenu.getMenu(), v);
        mMenuPopup.setForceShowIcon(true);
        mMenuPopup.setGravity(Gravity.END);
        mMenuPopup.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        return false;
    }

    /**
     * Adds click listener to the news card.
     * News cards are open to an Activity that shows the detailed
     * information about this particular news.
     *
     * @param v    The view to bound the click listener to.
     * @param news The current news model.
     */
    private void bindOpenNewsClick(View v, final News news) {

        // News card click listeners.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, VideoNewsActivity.class);
                // The literal string "null" marks a news item without a video; a real null from
                // getVideoUrl would throw here rather than select NewsActivity.
                if (!news.getVideoUrl().equals("null")) {
                    intent = new Intent(mContext, VideoNewsActivity.class);
                }
                // The receiving activity reads the id under the same KEY, so both sides must keep
                // "NEWS_ID" in step.
                intent.putExtra(KEY, news.getId());
                mContext.startActivity(intent);
                ((Activity) mContext).overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            }
        });
    }

    /**
     * Toggles the currently selected news bookmark.
     *
     * @param bookmarkButton The bookmark button.
     * @param news           The current news item.
     */
    private void toggleBookmark(ImageView bookmarkButton, News news) {
        // If the current state is bookmarked.
        if (news.isBookmarked()) {
            // Change the state to un-bookmarked.
            bookmarkButton.setImageResource(R.drawable.ic_addbookmark);
            // The flag is flipped before the server call and database write so a quick second tap
            // takes the opposite branch even while the request is still pending.
            news.setBookmarked(false);

            // Without a stored token the bookmark is kept only locally; removeBookmarkOnServer
            // checks the token again before queueing.
            if (UserSession.hasStoredToken(mContext)) {
                // Send a request to the server as well.
                removeBookmarkOnServer(news.getId());
            }

            // Remove the news from the database.
            deleteNewsFromDatabase(mNewsList.indexOf(news));
        } else {
            // Adding a bookmark mirrors the removal path: icon, flag, optional server call, then
            // the local database.
            bookmarkButton.setImageResource(R.drawable.ic_bookmarked);
            news.setBookmarked(true);

            if (UserSession.hasStoredToken(mContext)) {
                // Send a request to the server as well.
                addBookmarkOnServer(news.getId());
            }

            // Save the news to the database.
            saveNewsToDatabase(mNewsList.indexOf(news));
        }

    }

    /**
     * Adds the request to the mRequestQueue and
     * starts the mRequestQueue.
     *
     * @param request The request to be added to the mRequestQueue.
     */
    private void addToRequestQueue(Request request, String tag) {
        // Set the tag on the request.
        request.setTag(tag);

        // Start the request.
        getRequestQueue().add(request);
    }

    /**
     * Gets the volley mRequestQueue.
     * If it's already null, then it's created.
     *
     * @return The volley request queue.
     */
    private RequestQueue getRequestQueue() {
        // Checking to see  if the request queue already exists or not.
        if (mRequestQueue == null) {
            // If the request queue has not been created, then create it now.
            mRequestQueue = Volley.newRequestQueue(mContext);
        }

        // Return the currently created request queue.
        return mRequestQueue;
    }

    /**
     * Cancels all the requests in the mRequestQueue
     * that have the request tag provided.
     *
     * @param tag The request tag to all the requests to check for.
     */
    private void cancelRequests(String tag) {
        // Check and cancel all the request with the tag provided.
        getRequestQueue().cancelAll(tag);
    }

    /**
     * Checks to see whether a news item is saved
     * in database or not.
     *
     * @param position The news position provided by calling adapter.
     * @return True if the news is bookmarked.
     */
    private boolean isNewsBookmarked(int position) {
        // A new DatabaseController is opened and closed on every bind, so this lookup runs once
        // per visible row on the calling thread.
        DatabaseController dbController = new DatabaseController(mContext);
        // Throws IndexOutOfBoundsException if position is outside mNewsList, so callers must pass
        // a current adapter position.
        boolean isBookmarked = dbController.isNewsBookmarked(mNewsList.get(position).getId());
        dbController.close();
        return isBookmarked;
    }

    /**
     * Saves the news to the database.
     *
     * @param newsPosition The position of the news
     *                     in mNewsList.
     */
    private void saveNewsToDatabase(int newsPosition) {
        DatabaseController dbController = new DatabaseController(mContext);
        // The index comes from mNewsList.indexOf, which is -1 for an item no longer in the list,
        // and get(-1) throws.
        dbController.insertNews(mNewsList.get(newsPosition));
        dbController.close();
    }

    /**
     * Deletes the bookmarked news from the database.
     *
     * @param newsPosition The position of the news
     *                     in mNewsList.
     */
    private void deleteNewsFromDatabase(int newsPosition) {
        DatabaseController dbController = new DatabaseController(mContext);
        // Deleting from the database does not remove the item from mNewsList, so the row stays on
        // screen with the un-bookmarked icon.
        dbController.deleteNews(mNewsList.get(newsPosition));
        dbController.close();
    }

    /**
     * Deletes the bookmarked news on the server.
     *
     * @param newsId The news id in database.
     */
    private void removeBookmarkOnServer(final String newsId) {
        // News url to be deleted on server.
        String url = Server.domain + Server.api + "/user/bookmarks/news/" + newsId;

        // The request to be sent to the server.
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.DELETE, url, (JSONObject) null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Server error handler.
                Server.errorHandler(mContext, error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Auth headers are read when Volley sends the request, not when it is built, so a
                // token changed in between is the one used.
                return UserSession.getAuthHeaders(mContext);
            }
        };


        // The token is checked again here even though toggleBookmark already checked it; the
        // request is built either way but only queued with a token.
        if (UserSession.hasStoredToken(mContext)) {
            // Add to request queue.
            addToRequestQueue(request, TAG);
        }

    }

    /**
     * Sends request to the server API to bookmark
     * the selected news item.
     *
     * @param newsId The news id in database that should be bookmarked.
     */
    private void addBookmarkOnServer(String newsId) {
        // news url.
        String url = Server.domain + Server.api + "/user/bookmarks/news";

        // Request body.
        JSONObject body = new JSONObject();
        try {
            // put with a String value only fails on a null key, so the body always carries "id"
            // here.
            body.put("id", newsId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Making a POST request.
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST, url, body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return UserSession.getAuthHeaders(mContext);
            }
        };

        // Both server calls share TAG, so cancelRequests(TAG) on detach drops pending adds and
        // removes alike.
        if (UserSession.hasStoredToken(mContext)) {
            // Add the request to the queue with the request tag "TAG".
            addToRequestQueue(request, TAG);
        }

    }

    @Override
    public int getItemCount() {
        return mNewsList.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createNewsViewHolder(parent, viewType);
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        // The cast assumes every holder came from createNewsViewHolder; a different holder type
        // would throw ClassCastException.
        recycleNewsViewHolder((NewsViewHolder) holder);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindNewsViewHolder((NewsViewHolder) holder, position);
    }

    /**
     * Cancels all the server requests of this adapter.
     *
     * @param recyclerView The recycle view recycleView.
     */
    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        // Cancelling on detach stops callbacks from reaching mContext after the list is gone,
        // including the error handler.
        super.onDetachedFromRecyclerView(recyclerView);
        // Cancel all the request to the server.
        cancelRequests(TAG);
    }


    public void recycleNewsViewHolder(@NonNull final NewsViewHolder holder) {
        super.onViewRecycled(holder);
        // Clearing the animation stops a recycled row from replaying the entry animation when it
        // is rebound.
        holder.itemView.clearAnimation();
    }

    /**
     * Creates view holder and returns it to the onCreate.
     *
     * @param viewGroup The parent view group.
     * @param position  The position of the child.
     * @return A new view holder.
     */
    @NonNull
    public NewsViewHolder createNewsViewHolder(@NonNull ViewGroup viewGroup, int position) {
        // Inflating the new layout.
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.test, viewGroup, false);
        // The viewType argument is passed along as "position" but this adapter has a single row
        // type, so it is not used.
        return new NewsViewHolder(view);
    }

    /**
     * Binds the news to it's view holder.
     *
     * @param holder     The holder to bin news to.
     * @param newsNumber The number of the news to be bind.
     */
    public void bindNewsViewHolder(@NonNull final NewsViewHolder holder, int newsNumber) {

        // Returning the news that matches the given news number.
        final News news = mNewsList.get(newsNumber);

        // Hiding the view and comment counters.
        holder.viewCountText.setVisibility(View.GONE);
        // Counters are hidden on every bind, yet their text is still set below so showing them
        // again only needs a visibility change.
        holder.commentCountText.setVisibility(View.GONE);
        holder.viewIcon.setVisibility(View.GONE);
        holder.commentIcon.setVisibility(View.GONE);

        // Setting the text for the news views.
        holder.newsTitle.setText(news.getTitle());
        holder.newsDate.setText(news.getDate());

        // If getViewCount returns an int, setText treats it as a string resource id; it must
        // return text.
        holder.viewCountText.setText(news.getViewCount());
        holder.commentCountText.setText(news.getCommentCount());

        // More floating menu opens up on more button click.
        holder.moreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showMoreMenu(holder.moreButton);
            }
        });


        // Shows the play icon for video news.
        if (!news.getVideoUrl().equals("null")) {
            holder.playImage.setVisibility(View.VISIBLE);
        } else {
            // Recycled rows from a video item lose the play icon.
            holder.playImage.setVisibility(View.GONE);
        }

        // Customize special tag.
        setSpecialTag(holder, news);


        // The database, not the list model, decides the icon, so bookmarks changed elsewhere show
        // correctly on the next bind.
        if (isNewsBookmarked(newsNumber)) {
            holder.bookmarkButton.setImageResource(R.drawable.ic_bookmarked);
            mNewsList.get(newsNumber).setBookmarked(true);
        } else {
            holder.bookmarkButton.setImageResource(R.drawable.ic_addbookmark);
            mNewsList.get(newsNumber).setBookmarked(false);
        }

        // Toggles the bookmark mode.
        holder.bookmarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleBookmark(holder.bookmarkButton, news);
            }
        });

        // Image loading goes through Glide bound to mContext, with fitCenter() applied before
        // loading into newsImage.
        Glide.with(mContext).load(news.getImageUrl())
                .fitCenter().into(holder.newsImage);


        // Each text and image view gets its own listener so taps on any of them open the detail
        // screen, while the more and bookmark buttons keep their own actions.
        bindOpenNewsClick(holder.newsTitle, news);
        bindOpenNewsClick(holder.newsDate, news);
        bindOpenNewsClick(holder.viewCountText, news);
        bindOpenNewsClick(holder.commentCountText, news);
        bindOpenNewsClick(holder.newsImage, news);


        // News appearing animation.
        if (newsNumber > mLastPosition) {

            // Getting the animation model from resources.
            Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.news_up_from_bottom);

            // Starting the animation.
            holder.itemView.startAnimation(animation);

            // Updating the latest position index of the news displayed.
            mLastPosition = newsNumber;
        }

    }

    /**
     * Customizes the news special tag according
     * to the text of the tag.
     *
     * @param holder The holder that is bounded.
     * @param news   The news that is bounded.
     */
    private void setSpecialTag(NewsViewHolder holder, News news) {

        // Customizing the new's
        // special tag if there's any.
        switch (news.getSpecialTag()) {

            // An unknown tag matches no case and leaves the card as the recycled row left it.
            case "urgent":
                holder.specialTagText.setText("\u0641\u0648\u0631\u06cc");
                holder.specialTagCard.setCardBackgroundColor(ContextCompat
                        .getColor(mContext, R.color.red));
                holder.specialTagCard.setVisibility(View.VISIBLE);
                break;
            case "important":
                holder.specialTagText.setText("\u0645\u0647\u0645");
                holder.specialTagCard.setCardBackgroundColor(ContextCompat
                        .getColor(mContext, R.color.soft_blue));
                holder.specialTagCard.setVisibility(View.VISIBLE);
                break;

            // Advertorial tag with -> special tag.
            case "advertorial":
                holder.specialTagText.setText("\u0631\u067e\u0631\u062a\u0627\u0698");
                // Coloring the special tag card.
                holder.specialTagCard.setCardBackgroundColor(ContextCompat
                        .getColor(mContext, R.color.orange));
                // Showing the special tag.
                holder.specialTagCard.setVisibility(View.VISIBLE);
                break;

            // Without special tag.
            case "null":
                // A literal "null" tag hides the card; a Java null here would throw in the switch.
                holder.specialTagText.setText("");
                holder.specialTagCard.setVisibility(View.GONE);
                break;
        }
    }


    /**
     * Holds the views of one news row and sets their fonts once when the row is created, not on
     * every bind.
     */
    class NewsViewHolder extends RecyclerView.ViewHolder {

        /**
         * Represents the news image.
         */
        ImageView newsImage;
        /**
         * The image that indicates that the
         * video is there for playing the video news.
         */
        ImageView playImage;
        /**
         * Represents the news title.
         */
        AutofitTextView newsTitle;
        /**
         * The news date.
         */
        TextView newsDate;
        /**
         * The views count of the news.
         * This is the number of people who
         * have seen the news.
         */
        TextView viewCountText;
        /**
         * The comment count of the news.
         * This is the number of comments
         * that are submitted on this particularly
         * news.
         */
        TextView commentCountText;
        /**
         * The image that indicates the number of people
         * who have seen this news.
         */
        ImageView viewIcon;
        /**
         * The image that indicates the number of comments
         * that have been written under this news.
         */
        ImageView commentIcon;
        /**
         * The button that opens a menu
         * with more options.
         */
        ImageView moreButton;
        /**
         * The button that indicates whether
         * this news in bookmarked or not.
         */
        ImageView bookmarkButton;
        /**
         * The textView the represents
         * the special tag type of this news.
         */
        TextView specialTagText;
        /**
         * The cardView that contains the special tag.
         */
        CardView specialTagCard;

        /**
         * The constructor of the news view holder.
         *
         * @param itemView The inflated view obtained from
         *                 the LayoutInflater.
         */
        public NewsViewHolder(View itemView) {
            super(itemView);

            newsImage = (ImageView) itemView.findViewById(R.id.news_image);
            playImage = (ImageView) itemView.findViewById(R.id.news_play_image);
            newsTitle = (AutofitTextView) itemView.findViewById(R.id.news_title);
            newsDate = (TextView) itemView.findViewById(R.id.news_date);
            viewCountText = (TextView) itemView.findViewById(R.id.news_view_count);
            commentCountText = (TextView) itemView.findViewById(R.id.news_comment_count);
            viewIcon = (ImageView) itemView.findViewById(R.id.news_view_image);
            commentIcon = (ImageView) itemView.findViewById(R.id.news_comment_image);
            moreButton = (ImageView) itemView.findViewById(R.id.news_more);
            bookmarkButton = (ImageView) itemView.findViewById(R.id.news_bookmark);
            specialTagText = (TextView) itemView.findViewById(R.id.news_special_tag);
            specialTagCard = (CardView) itemView.findViewById(R.id.news_special_tag_card);

            // Change text fonts.
            newsDate.setTypeface(Fonts.get_iran_sans_fa_num_font(mContext));
            // The title uses the plain font while numeric fields use the variant with Persian
            // digits.
            newsTitle.setTypeface(Fonts.get_iran_sans_font(mContext));
            viewCountText.setTypeface(Fonts.get_iran_sans_fa_num_font(mContext));
            commentCountText.setTypeface(Fonts.get_iran_sans_fa_num_font(mContext));
            commentCountText.setTypeface(Fonts.get_iran_sans_fa_num_font(mContext));
            specialTagText.setTypeface(Fonts.get_iran_sans_font(mContext));

        }
    }
}
