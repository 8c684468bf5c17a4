/*
 * Shows one news item with its optional video, comments, ad and bookmark and download controls.
 * onCreate binds the views, then either restores the parcelled News and Ads from saved state or
 * fetches them with loadNews. showNews then fills the views, prepares the video player and starts
 * paged comment loading, and a scroll listener requests further pages. The activity serves as
 * media controller, surface callback, click listener and reply listener, so the mediaPlayer,
 * downloadTask and paging fields are shared across network callbacks, lifecycle hooks and user
 * clicks. Every request carries one tag and is cancelled in onDestroy.
 */
package news;

import Utils.CustomUtils;
import Utils.Fonts;
import Utils.ResizeSurfaceView;
import Utils.Server;
import Utils.VideoControllerView;

import adapters.AdsButtonAdapter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bartoszlipinski.viewpropertyobjectanimator.ViewPropertyObjectAnimator;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.jalneren.capitan.MainActivity;
import com.jalneren.capitan.R;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import database.DatabaseController;

import helpers.DownloadManager;
import helpers.VideoDownloadTask;

import imageViewer.ImageViewerActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import network.RequestManager;

import news.comment.Comment;
import news.comment.CommentAdapter;
import news.comment.CommentReplyListener;
import news.comment.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import register.UserSession;

/**
 * Implementing these interfaces lets the activity pass itself as the controller's player, the
 * MediaPlayer prepared listener, the surface callback, the click listener for the download icon
 * and comment field, and the CommentAdapter's reply listener.
 */
public class VideoNewsActivity extends AppCompatActivity implements
        VideoControllerView.MediaPlayerControl, MediaPlayer.OnPreparedListener,
        SurfaceHolder.Callback, View.OnClickListener,
        CommentReplyListener {

    /**
     * Passed to RequestManager when each request is queued and again in cancelPendingRequests, so
     * the two strings must stay the same for the cancel to find the requests.
     */
    private static final String REQUEST_TAG = "NEWS_REQUEST";
    private TextView viewCount;
    private TextView imageCount;
    private TextView specialTag;
    private CardView specialTagCard;
    private TextView date;
    private TextView source;
    private TextView title;
    private TextView mainText;
    private CardView commentCard;
    private TextView commentCount;
    private EditText commentEdit;
    private ImageView sendIcon;
    private TextView sendingResponseMessage;
    private TextView adTitle;
    private CardView adBanner;
    private ImageView adImage;
    private RecyclerView adButtonsRecycler;
    private RecyclerView commentsRecycler;
    private CommentAdapter commentAdapter;
    private LinearLayoutManager commentLayoutManager;
    /**
     * Id of the comment being answered. onReplyClick sets it and clearReplyTo sets it back to
     * null. While it is null, postComment sends no reply_to key, so the comment is posted at the
     * top level.
     */
    private String replyToId;
    private RequestManager requestManager;
    private FirebaseAnalytics analytics;
    private String newsId;
    private Context context;
    /**
     * Stays null until loadNews parses a response or onCreate restores it from saved state.
     * updateBookmarkIcon and toggleBookmark later change its bookmarked flag in place.
     */
    private News news;
    /**
     * Null when the response carried no usable ad object. showAds then hides all the ad views, and
     * onSaveInstanceState parcels the null as it is.
     */
    private Ads ads;
    private ProgressBar progressBar;
    private CardView toolbarCard;
    private LinearLayout linearLayout;
    private NestedScrollView scrollView;
    private ImageView bookmarkIcon;
    private ImageView downloadIcon;
    /**
     * Casts the context to Activity, so any other kind of context throws ClassCastException. It
     * returns the default display's width in pixels, which onConfigurationChanged uses to stretch
     * the video container in landscape.
     */
    public static int screenWidth(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }
    /**
     * Counterpart of screenWidth that returns the display height in pixels, read for the
     * orientation in effect at the time of the call.
     */
    public static int screenHeight(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }
    /**
     * Created fresh in onCreate. onCreate asks it for a task already running for this newsId, and
     * bindViews asks whether that id is downloading.
     */
    private DownloadManager downloadManager;
    /**
     * The video download for this item, or null. onCreate sets it from downloadManager and
     * showDownloadDialog creates it. Every onFinish listener and the dialog's cancel listener set
     * it back to null.
     */
    private VideoDownloadTask downloadTask;
    private ImageView playIcon;
    private ImageView newsImage;

    private TextView videoSizeText;
    private ResizeSurfaceView surfaceView;
    private MediaPlayer mediaPlayer;
    private VideoControllerView videoController;
    private ConstraintLayout videoContainer;
    /**
     * Copied from the container's layout params in bindViews, before any rotation. In portrait it
     * restores the container and the controller anchor to this size, and onPrepared anchors the
     * controller with it.
     */
    private int containerWidth;
    private int containerHeight;
    private ProgressBar streamProgressBar;
    private ConstraintLayout viewInfoLayout;
    private FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
    /**
     * The same list instance is handed to CommentAdapter in bindViews, so appendComments only adds
     * to it and notifies the adapter.
     */
    private ArrayList<Comment> comments = new ArrayList<>();
    /**
     * Last comment page requested, starting at 1. The scroll listener pre-increments it, so the
     * second request asks for page 2.
     */
    private int page = 1;
    /**
     * Insert position for notifyItemInserted. It is kept equal to comments.size() because
     * appendComments is the only code that adds to the list. After a first page of 10 comments it
     * holds 10, and the next comment is notified at position 10.
     */
    private int commentOffset = 0;
    /**
     * True while a comment page request is outstanding. The scroll listener returns early while it
     * is set, and a successful page response clears it.
     */
    private boolean loading = false;
    /**
     * Set from the pagination metadata after each successful page. Once true, the scroll listener
     * stops asking for pages.
     */
    private boolean lastPage = false;
    /**
     * Read from the NOTIFICATION intent extra. It decides whether onBackPressed rebuilds the main
     * screen.
     */
    private boolean fromNotification = false;

    /**
     * Every element must have string name and path fields, otherwise the JSONException propagates
     * through parseNews to loadNews. An empty array yields an empty list.
     */
    private ArrayList<Image> parseImages(JSONArray imgArray) throws JSONException {

        int imgSize = imgArray.length();
        ArrayList<Image> imgList = new ArrayList<>();

        for (int i = 0; i < imgSize; i++) {
            JSONObject object = imgArray.getJSONObject(i);

            String name = object.getString("name");
            String path = object.getString("path");

            Image image = new Image();
            image.setName(name);
            image.setPath(path);

            imgList.add(image);

        }

        return imgList;
    }

    /**
     * Most keys are required, and a missing one throws to loadNews, which hides the main UI.
     * video_size, emotions and bookmarked are optional and fall back to an empty string, null and
     * false. With org.json, getString on a JSON null returns the text "null", which is why later
     * code compares against that string.
     */
    private News parseNews(JSONObject object) throws JSONException {

        News news = new News();

        String id = object.getString("id");
        String title = object.getString("title");
        String content = object.getString("content");
        JSONArray imgArray = object.getJSONArray("images");
        ArrayList<Image> imgList = parseImages(imgArray);
        // The first image becomes the cover; a news item with no images has none.
        String image = imgList.isEmpty() ? null : imgList.get(0).getPath();
        // A JSON null video arrives as the string "null". showNews checks for exactly that string
        // to decide whether to show the play icon.
        String videoSrc = object.getString("video");
        String videoSize = "";
        try {
            videoSize = object.getString("video_size");
        } catch (JSONException e) {
        }
        // Parsed here but not read by showNews, which takes its view count from
        // news.getViewCount().
        String seen = object.getString("seen");
        Emotion emotion;
        try {
            JSONObject emotionObject = object.getJSONObject("emotions");
            emotion = parseEmotion(emotionObject);
        } catch (JSONException e){
            emotion = null;
        }
        String specialTag = object.getString("special_tag");
        String sourceId = object.getString("source_id");
        String publishDate = object.getString("publish_at");
        String commentCount = object.getString("comments");
        String persianDate = object.getString("persian_date");
        boolean isBookmarked;
        try {
            isBookmarked = object.getBoolean("bookmarked");
        } catch (JSONException e) {
            isBookmarked = false;
        }

        // The source object is required. Its four fields are read in parseSource, and showNews
        // shows only the name.
        JSONObject sourceObject = object.getJSONObject("source");
        Source source = parseSource(sourceObject);

        JSONArray eventArray = object.getJSONArray("events");
        ArrayList<Event> events = parseEvents(eventArray);

        news.setId(id);
        news.setTitle(title);
        news.setContent(content);
        news.setImages(imgList);
        news.setImage(image);
        news.setVideo(videoSrc);
        news.setVideoSize(videoSize);
        news.setSeen(seen);
        news.setEmotion(emotion);
        news.setSpecialTag(specialTag);
        news.setSourceId(sourceId);
        news.setPublishAt(publishDate);
        news.setCommentCount(commentCount);
        news.setPersianDate(persianDate);
        news.setBookmarked(isBookmarked);
        news.setSource(source);
        news.setEvents(events);
        return news;
    }

    /**
     * Each event reads eventable_id and event_id from its nested pivot object. A missing pivot or
     * field throws and aborts the whole news parse. An empty array yields an empty list.
     */
    private ArrayList<Event> parseEvents(JSONArray eventsArray) throws JSONException {
        int eventsSize = eventsArray.length();
        ArrayList<Event> events = new ArrayList<>();
        for (int i = 0; i < eventsSize; i++) {
            Event event = new Event();
            JSONObject object = eventsArray.getJSONObject(i);
            String id = object.getString("id");
            String name = object.getString("name");
            String image = object.getString("image");
            String eventableId = object.getJSONObject("pivot").getString("eventable_id");
            String eventId = object.getJSONObject("pivot").getString("event_id");
            event.setId(id);
            event.setName(name);
            event.setImage(image);
            event.setEventableId(eventableId);
            event.setEventId(eventId);
            events.add(event);
        }
        return events;
    }

    /**
     * The five integer counters go to the Emotion constructor in the order written, with the
     * dontcare key feeding the first argument. A missing or non-numeric key throws, and parseNews
     * then stores null for the emotion.
     */
    private Emotion parseEmotion(JSONObject object) throws JSONException{
        int unattached = object.getInt("dontcare");
        int happy = object.getInt("happy");
        int sad = object.getInt("saddened");
        int wow = object.getInt("surprised");
        int angry = object.getInt("angry");

        return new Emotion(unattached, happy, sad, wow, angry);
    }

    /**
     * Fetches one page of comments with the session's auth headers. A successful response appends
     * the page, updates lastPage, clears loading and shows the list. A parse failure or network
     * error hides both the progress bar and the list.
     */
    private void loadComments(int page) {

        String url = Server.domain + Server.api + "/news/" + newsId + "/comments?page=" + page;

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            JSONArray dataArray = response.getJSONArray("data");
                            // The comments are appended before the metadata is read. If meta is
                            // missing, the new comments are already in the adapter when the catch
                            // hides the list.
                            appendComments(dataArray);

                            // Check if it's last page
                            JSONObject metaObject = response.getJSONObject("meta");
                            lastPage = isLastPage(metaObject);

                            // Clearing this flag is what lets the scroll listener ask for the next
                            // page.
                            loading = false;
                            progressBar.setVisibility(View.INVISIBLE);
                            commentsRecycler.setVisibility(View.VISIBLE);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            progressBar.setVisibility(View.GONE);
                            commentsRecycler.setVisibility(View.GONE);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Server.errorHandler(context, error);
                progressBar.setVisibility(View.GONE);
                commentsRecycler.setVisibility(View.GONE);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return UserSession.getAuthHeaders(context);
            }
        };

        requestManager.addToRequestQueue(request, REQUEST_TAG);
    }

    /**
     * Fetches the item with auth headers. The response's "new" object is the news and its optional
     * "ad" object the ad. The main views are shown before parsing, so a parse failure has to hide
     * them again in the catch.
     */
    private void loadNews(String newsId) {

        String url = Server.domain + Server.api + "/news/" + newsId;
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            // Show the main ui and set progress bar as invisible
                            setVisibilityAll(View.VISIBLE, toolbarCard, linearLayout,
                                    viewInfoLayout, scrollView, commentCard);
                            setVisibilityAll(View.INVISIBLE, progressBar);

                            JSONObject newsObject = response.getJSONObject("new");
                            news = parseNews(newsObject);

                            // ad object might be empty
                            try {
                                JSONObject adObject = response.getJSONObject("ad");
                                // A malformed ad is caught here as well as a missing one, so a bad
                                // ad never stops the news itself from showing.
                                ads = parseAd(adObject);

                            } catch (JSONException e) {
                                ads = null;
                            }

                            // Show the views with received values
                            showNews(news);
                            showAds(ads);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            setVisibilityAll(View.INVISIBLE, toolbarCard, linearLayout,
                                    viewInfoLayout, scrollView, commentCard);
                            setVisibilityAll(View.INVISIBLE, progressBar);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Server.errorHandler(context, error);
                setVisibilityAll(View.INVISIBLE, toolbarCard, linearLayout,
                        viewInfoLayout, scrollView, commentCard);
                setVisibilityAll(View.INVISIBLE, progressBar);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return UserSession.getAuthHeaders(context);
            }
        };
        // Every request uses this tag, so onDestroy cancels all of them together.
        requestManager.addToRequestQueue(request, REQUEST_TAG); // set tag to cancel on the flight requests
    }

    /**
     * The input and the send icon are hidden while the request is in flight. Every answer or error
     * shows them again.
     */
    private void postComment(String newsId, String commentText, String nickName, String parentId) {

        // Show the sending message while the comment is being sent
        sendingResponseMessage.setVisibility(View.VISIBLE);
        commentEdit.setVisibility(View.INVISIBLE);
        sendIcon.setVisibility(View.INVISIBLE);

        String url = Server.domain + Server.api + "/news/" + newsId + "/comments";

        JSONObject body = new JSONObject();

        try {
            body.put("nick_name", nickName);
            // The body always carries nick_name, imei and content. Only reply_to depends on the
            // caller.
            body.put("imei", "03829839021809382108");
            body.put("content", commentText);
            // A null parentId omits reply_to, so the server receives a top-level comment.
            if (parentId != null) {
                body.put("reply_to", parentId);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            sendingResponseMessage.setVisibility(View.GONE);
                            commentEdit.setVisibility(View.VISIBLE);
                            sendIcon.setVisibility(View.VISIBLE);
                            // Only the message value "successful" counts as posted. Any other
                            // message restores the input with the text kept and logs nothing. A
                            // missing message key throws into the catch below.
                            if (response.getString("message").equals("successful")) {
                                logCommentEvent(newsId);
                                Toast.makeText(context,
                                        "\u0646\u0638\u0631 \u0634\u0645\u0627 \u0628\u0627 \u0645\u0648\u0641\u0642\u06cc\u062a \u0627\u0631\u0633\u0627\u0644 \u0634\u062f",
                                        Toast.LENGTH_SHORT).show();
                                // Clearing the text fires the TextWatcher, which shrinks and hides
                                // the send icon. Focus then moves to the title so the keyboard's
                                // target leaves the field.
                                commentEdit.clearFocus();
                                commentEdit.getText().clear();
                                title.requestFocus();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            sendingResponseMessage.setVisibility(View.GONE);
                            commentEdit.setVisibility(View.VISIBLE);
                            sendIcon.setVisibility(View.VISIBLE);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Server.errorHandler(context, error);
                sendingResponseMessage.setVisibility(View.GONE);
                commentEdit.setVisibility(View.VISIBLE);
                sendIcon.setVisibility(View.VISIBLE);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return UserSession.getAuthHeaders(context);
            }
        };
        requestManager.addToRequestQueue(request, REQUEST_TAG);
    }

    /**
     * id, title, image_path and buttons are all required. A missing one throws to loadNews' inner
     * catch, which stores null for the ad.
     */
    private Ads parseAd(JSONObject object) throws JSONException {
        Ads ad = new Ads();
        String adId = object.getString("id");
        String adTitle = object.getString("title");
        String image = object.getString("image_path");
        JSONArray buttonsArray = object.getJSONArray("buttons");
        ArrayList<AdsButton> buttons = parseAdButtons(buttonsArray);

        ad.setId(adId);
        ad.setTitle(adTitle);
        ad.setImagePath(image);
        ad.setButtons(buttons);
        return ad;
    }

    /**
     * Each button needs a string name and url. An empty array gives an ad with no buttons.
     */
    private ArrayList<AdsButton> parseAdButtons(JSONArray object) throws JSONException {
        ArrayList<AdsButton> buttons = new ArrayList<>();
        for (int i = 0; i < object.length(); i++) {
            JSONObject button = object.getJSONObject(i);
            String name = button.getString("name");
            String url = button.getString("url");
            buttons.add(new AdsButton(name, url));
        }
        return buttons;
    }

    /**
     * All four fields are required strings. A missing one throws and aborts the whole news parse
     * in loadNews.
     */
    private Source parseSource(JSONObject object) throws JSONException {
        String id = object.getString("id");
        String name = object.getString("name");
        String logoPath = object.getString("logo_path");
        String url = object.getString("url");

        return new Source(id, name, logoPath, url);
    }

    /**
     * With a null ad, the title, banner, image and button list are hidden and nothing else is set
     * up. Otherwise the image is loaded with Glide, the buttons go into a horizontal list whose
     * adapter also gets the ad id, and a tap on the image opens a server URL for that ad in an
     * external viewer.
     */
    private void showAds(Ads adObject) {

        if (adObject == null) {
            adTitle.setVisibility(View.GONE);
            adBanner.setVisibility(View.GONE);
            adImage.setVisibility(View.GONE);
            adButtonsRecycler.setVisibility(View.GONE);
            return;
        }

        Glide.with(context)
                .load(adObject.getImagePath())
                .into(adImage);
        adTitle.setText(adObject.getTitle());

        // Give buttons to recyclerView
        AdsButtonAdapter adsButtonAdapter = new AdsButtonAdapter
                (context, adObject.getButtons(), adObject.getId());
        adButtonsRecycler.setAdapter(adsButtonAdapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        adButtonsRecycler.setLayoutManager(layoutManager);

        adImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link goes to the server's per-ad url endpoint, built from the ad id, rather
                // than to any address stored on the ad.
                String url = Server.domain + Server.api + "/ads/" + adObject.getId() + "/url";
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                context.startActivity(intent);
            }
        });
    }

    /**
     * Every view update runs inside one try that catches NullPointerException. A null anywhere
     * stops the later steps, including the video setup, bookmark wiring and comment loading, then
     * hides the toolbar, scroll view and comment card and shows a toast.
     */
    private void showNews(News news) {

        try {
            // A video size that was JSON null arrives as "null" and is shown as empty text. A
            // missing size is already an empty string from parseNews.
            videoSizeText.setText(news.getVideoSize().equals("null") ? "" : news.getVideoSize());
            viewCount.setText(news.getViewCount());
            // The count is the number of parsed images, which can be zero.
            imageCount.setText(String.valueOf(news.getImages().size()));
            date.setText(news.getDate());
            source.setText(news.getSource().getName());
            title.setText(news.getTitle());
            mainText.setText(Html.fromHtml(news.getContent()));
            commentCount.setText(news.getCommentCount());
            showSpecialTag(specialTag, specialTagCard, news);
            Glide.with(context).load(news.getImageUrl()).centerCrop().into(newsImage);
            // The image count opens the item's images full screen.
            imageCount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, ImageViewerActivity.class);
                    intent.putParcelableArrayListExtra("NEWS_IMAGES", news.getImages());
                    intent.putExtra("TITLE", news.getTitle());
                    startActivity(intent);
                }
            });

            // Check if video src is null or not
            if (!news.getVideo().equals("null")) {
                playIcon.setVisibility(View.VISIBLE);
                // The player and controller are created when the item loads, before any tap.
                // playVideo creates a new player only after surfaceDestroyed has released this
                // one.
                mediaPlayer = new MediaPlayer();
                videoController = new VideoControllerView(this);

                playIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        playVideo(news.getVideo());
                    }
                });
            }

            // Update bookmark icon to bookmarked or not bookmarked
            updateBookmarkIcon(news);

            bookmarkIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The listener reads the field bookmarkIcon, the same view that
                    // updateBookmarkIcon just set, so both agree on the shown state.
                    toggleBookmark(bookmarkIcon);
                }
            });

            // loading is set before the first request, so scroll callbacks fired while the first
            // page lays out cannot start page 2 at the same time.
            loading = true;
            loadComments(page);

            // Add scroll listener to comments recyclerView
            addScrollListener();

        } catch (NullPointerException e) {
            setVisibilityAll(View.INVISIBLE, toolbarCard, scrollView, commentCard);
            Toast.makeText(context,
                    "\u0645\u0634\u06a9\u0644 \u062f\u0631 \u0628\u0627\u0631\u06af\u0632\u0627\u0631\u06cc \u062e\u0628\u0631",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles four known tag values. Any other value leaves the tag text and card as they are in
     * the layout, and a null tag throws NullPointerException from the switch, which showNews
     * catches.
     */
    private void showSpecialTag(TextView specialTag, CardView tagCard, News news) {

        switch (news.getSpecialTag()) {
            case "urgent": // Set the text and background

                specialTag.setText("\u0641\u0648\u0631\u06cc");
                tagCard.setCardBackgroundColor(ContextCompat.getColor(context, R.color.red));
                break;
            case "important": // Set the text and background

                specialTag.setText("\u0645\u0647\u0645");
                tagCard.setCardBackgroundColor(ContextCompat.getColor(context, R.color.soft_blue));
                break;
            case "advertorial": // Set the text and background

                specialTag.setText("\u0631\u067e\u0631\u062a\u0627\u0698");
                tagCard.setCardBackgroundColor(ContextCompat.getColor(context, R.color.orange));
                break;
            case "null":

                specialTag.setText("");
                tagCard.setVisibility(View.GONE);
                break;
        }

    }

    /**
     * True only when the current page equals the total. For example, current_page 2 with
     * total_pages 5 gives false, so paging continues, and 5 of 5 gives true.
     */
    private boolean isLastPage(JSONObject meta) throws JSONException {

        JSONObject pagination = meta.getJSONObject("pagination");
        int currentPage = pagination.getInt("current_page");
        int totalPages = pagination.getInt("total_pages");
        return currentPage == totalPages;
    }

    /**
     * Applies one visibility to any number of views. Called with no views, it does nothing.
     */
    private void setVisibilityAll(int visibility, View... views) {
        for (View view : views)
            view.setVisibility(visibility);
    }

    /**
     * The shared text is the date, the title and the remote config value share_link, separated by
     * blank lines, sent as plain text through a system chooser.
     */
    private void shareNews() {
        Intent sendIntent = new Intent();
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        String text = news.getDate()
                + "\n\n"
                + news.getTitle()
                + "\n\n"
                + config.getString("share_link");
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        sendIntent.setType("text/plain");
        context.startActivity(Intent.createChooser(sendIntent, "Send To..."));
    }

    /**
     * Posts the news id with a Bearer token and is queued only when a token is stored. Both
     * callbacks are empty, so the icon and database state set by toggleBookmark stay as they are
     * whatever the server answers.
     */
    private void addBookmark(String newsId) {
        String url = Server.domain + Server.api + "/user/bookmarks/news";

        JSONObject body = new JSONObject();
        try {
            body.put("id", newsId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, body, new Response.Listener<JSONObject>() {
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
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + UserSession.getToken(context));
                return headers;
            }
        };

        if(UserSession.hasStoredToken(context))
        requestManager.addToRequestQueue(request, REQUEST_TAG);
    }

    /**
     * Deletes the server bookmark by id in the URL path. Unlike addBookmark, errors go to
     * Server.errorHandler, but the local state is not changed either way.
     */
    private void removeBookmark(String newsId) {

        String url = Server.domain + Server.api + "/user/bookmarks/news/"
                + newsId;

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.DELETE, url, (JSONObject) null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Server.errorHandler(context, error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {

                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + UserSession.getToken(context));
                return headers;
            }
        };

        if(UserSession.hasStoredToken(context))
        requestManager.addToRequestQueue(request, REQUEST_TAG);
    }

    /**
     * Flips the flag, the icon, the server copy when logged in, and the local database. The
     * database change runs with or without a token, so bookmarks also work for guests on this
     * device.
     */
    private void toggleBookmark(ImageView bookmark) {

        if (news.isBookmarked()) { // remove bookmark

            bookmark.setImageResource(R.drawable.ic_bookmark_border_black_24dp);
            news.setBookmarked(false);
            if (UserSession.hasStoredToken(context)) { // remove bookmark from server
                removeBookmark(news.getId());
            }
            removeBookmarkLocally();

        } else { // add bookmark

            bookmark.setImageResource(R.drawable.ic_bookmark_black_24dp);
            news.setBookmarked(true);
            if (UserSession.hasStoredToken(context)) {
                addBookmark(news.getId());
            }
            saveBookmarkLocally();
        }
    }

    /**
     * Each parsed comment is added to the shared list and notified at commentOffset, which then
     * moves on by one. An empty page changes nothing. A parse error partway leaves the comments
     * already added in place.
     */
    private void appendComments(JSONArray commentsArray) throws JSONException {

        int size = commentsArray.length();

        for (int i = 0; i < size; i++) {
            JSONObject comment = commentsArray.getJSONObject(i);
            comments.add(parseComment(comment));
            commentAdapter.notifyItemInserted(commentOffset++);
        }
    }

    /**
     * Builds a separate list and is used for replies. Because parseComment calls back into it,
     * nested replies are parsed to any depth.
     */
    private ArrayList<Comment> parseComments(JSONArray commentsArray) throws JSONException {

        int size = commentsArray.length();
        ArrayList<Comment> comments = new ArrayList<>();

        for (int i = 0; i < size; i++) {
            JSONObject commentObject = commentsArray.getJSONObject(i);
            comments.add(parseComment(commentObject));
        }

        return comments;
    }

    /**
     * id, nick_name, content, likes, dislikes and date are required. Replies and the user object
     * are optional: missing replies only print a stack trace, and a missing or partial user gives
     * a null author.
     */
    private Comment parseComment(JSONObject object) throws JSONException {

        Comment comment = new Comment();

        String id = object.getString("id");
        String userName = object.getString("nick_name");
        String text = object.getString("content");
        int likeCount = object.getInt("likes");
        int dislikeCount = object.getInt("dislikes");
        String date = object.getString("date");

        // try to add replies
        try {
            JSONArray repliesArray = object.getJSONArray("replies");
            comment.setReplies(new ArrayList<Comment>(parseComments(repliesArray)));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // -1 stands for no vote stored on this device. Otherwise the stored feedback value for
        // this comment id is used.
        int userVote = -1;
        DatabaseController db = new DatabaseController(context);
        if (db.hasCommentFeedback(id)) {
            userVote = db.getCommentFeedback(id);
        }

        // Author may be missing
        User user;
        try {
            String fullName = object.getJSONObject("user").getString("fullname");
            String username = object.getJSONObject("user").getString("username");
            String avatarPath = object.getJSONObject("user").getString("avatar_path");
            user = new User();
            user.setFullName(fullName);
            user.setUsername(username);
            user.setAvatarPath(avatarPath);
        } catch (JSONException e) {
            user = null;
        }

        comment.setCommentId(id);
        comment.setUserName(userName);
        comment.setText(text);
        comment.setLikeCount(likeCount);
        comment.setDislikeCount(dislikeCount);
        comment.setUserVote(userVote);
        comment.setDate(date);
        comment.setAuthor(user);

        return comment;
    }

    /**
     * Reads the remote config value once, when bindViews runs, and narrows the long to an int.
     * setFilters replaces any filters the field already had.
     */
    private void limitCommentLength() {

        int maxLength = (int) remoteConfig.getLong("comment_max_length");
        commentEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    }

    /**
     * Must run after onCreate has set context, downloadManager, newsId and downloadTask, because
     * it checks the download state, builds the comment adapter with newsId and captures the
     * container size. It only wires listeners and fonts, and does not need news to be loaded.
     */
    private void bindViews() {

        progressBar = (ProgressBar) findViewById(R.id.video_news_item_progress_bar);
        CustomUtils.changeProgressBarColor(progressBar, context);
        linearLayout = (LinearLayout) findViewById(R.id.video_news_linear);
        toolbarCard = (CardView) findViewById(R.id.video_news_item_toolbar);
        scrollView = (NestedScrollView) findViewById(R.id.video_news_item_scroll_bar);
        commentCard = (CardView) findViewById(R.id.video_news_item_comment_card_view);
        ImageView back = (ImageView) findViewById(R.id.video_news_item_back);
        bookmarkIcon = (ImageView) findViewById(R.id.video_news_item_bookmark);
        downloadIcon = (ImageView) findViewById(R.id.video_news_item_video_download);

        downloadIcon.setBackgroundResource(R.drawable.download_5);

        downloadIcon.setOnClickListener(this);

        // attachDownloadListener calls setListener on downloadTask, so this relies on getTask in
        // onCreate having returned the running task for this id.
        if (downloadManager.isDownloading(newsId)) {
            attachDownloadListener();
        }

        ImageView share = (ImageView) findViewById(R.id.video_news_item_share);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                onBackPressed();
            }
        });

        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                shareNews();
            }
        });

        ImageView commentImage = (ImageView) findViewById(R.id.video_news_item_comment_image_view);
        commentImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scrollToComments();
            }
        });

        playIcon = (ImageView) findViewById(R.id.video_news_item_play_icon);
        newsImage = (ImageView) findViewById(R.id.video_news_item_image);
        videoSizeText = (TextView) findViewById(R.id.video_news_item_video_size);

        videoContainer = (ConstraintLayout) findViewById(R.id.video_news_video_container);
        // Read before showNews or any rotation changes the container, so these values keep the
        // layout's own size.
        containerWidth = videoContainer.getLayoutParams().width;
        containerHeight = videoContainer.getLayoutParams().height;

        surfaceView = (ResizeSurfaceView) findViewById(R.id.video_news_item_video_surface_view);
        streamProgressBar = (ProgressBar) findViewById(R.id.video_news_item_video_stream_progress_bar);
        CustomUtils.changeProgressBarColor(streamProgressBar, context, R.color.white);

        viewInfoLayout = (ConstraintLayout) findViewById(R.id.video_news_item_view_info_layout);

        viewCount = (TextView) findViewById(R.id.video_news_item_view_count);
        imageCount = (TextView) findViewById(R.id.video_news_item_image_count);
        specialTag = (TextView) findViewById(R.id.video_news_item_special_tag);
        specialTagCard = (CardView) findViewById(R.id.video_news_item_special_tag_card);
        date = (TextView) findViewById(R.id.video_news_item_date);
        source = (TextView) findViewById(R.id.video_news_item_source);
        title = (TextView) findViewById(R.id.video_news_item_title);
        mainText = (TextView) findViewById(R.id.video_news_item_main_text);

        commentCard = (CardView) findViewById(R.id.video_news_item_comment_card_view);
        commentCount = (TextView) findViewById(R.id.video_news_item_comment_count);

        commentCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scrollToComments();
            }
        });

        commentCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scrollToComments();
            }
        });

        commentEdit = (EditText) findViewById(R.id.video_news_item_comment_edittext);
        commentEdit.setOnClickListener(this);
        limitCommentLength();

        sendIcon = (ImageView) findViewById(R.id.video_news_item_comment_send);
        sendingResponseMessage = (TextView) findViewById(R.id.video_news_item_comment_sending_response_message);
        watchCommentInput();

        sendIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendComment();
            }
        });


        adTitle = (TextView) findViewById(R.id.video_news_item_ad_title);
        adBanner = (CardView) findViewById(R.id.video_news_item_ad_banner);
        adImage = (ImageView) findViewById(R.id.video_news_item_ad_main_image);
        adButtonsRecycler = (RecyclerView) findViewById(R.id.video_news_item_ad_buttons_recycler_view);

        commentsRecycler = (RecyclerView) findViewById(R.id.video_news_item_comments_recycler_view);
        // With nested scrolling off, the list moves as part of the outer NestedScrollView, whose
        // scrollY is what scrollToComments animates.
        commentsRecycler.setNestedScrollingEnabled(false);

        // The activity is passed as the reply listener, so a reply tap in a row lands in
        // onReplyClick.
        commentAdapter = new CommentAdapter(context, comments, newsId, this);
        commentsRecycler.setAdapter(commentAdapter);

        commentLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        commentsRecycler.setLayoutManager(commentLayoutManager);

        // Set fonts

        Typeface iranSans = Fonts.get_iran_sans_font(context);
        Typeface iranSansFa = Fonts.get_iran_sans_fa_num_font(context);

        videoSizeText.setTypeface(iranSansFa);
        viewCount.setTypeface(iranSansFa);
        imageCount.setTypeface(iranSansFa);
        specialTag.setTypeface(iranSans);
        date.setTypeface(iranSansFa);
        source.setTypeface(iranSans);
        title.setTypeface(iranSans);
        mainText.setTypeface(iranSans);
        commentCount.setTypeface(iranSansFa);
        commentEdit.setTypeface(iranSans);
        sendingResponseMessage.setTypeface(iranSans);
        adTitle.setTypeface(iranSans);
    }

    /**
     * Shows the send icon with a scale-up animation when the field becomes non-empty, and scales
     * it down and hides it when it becomes empty. The visibility checks keep the animation from
     * replaying on every keystroke.
     */
    private void watchCommentInput() {

        commentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                if (commentEdit.getText().length() != 0) {

                    if (sendIcon.getVisibility() == View.VISIBLE)
                        return;

                    sendIcon.setVisibility(View.VISIBLE);
                    sendIcon.startAnimation(AnimationUtils.loadAnimation(
                            context, R.anim.send_icon_scale_up));

                } else {

                    if (sendIcon.getVisibility() == View.GONE)
                        return;

                    sendIcon.startAnimation(AnimationUtils.loadAnimation(
                            context, R.anim.send_icon_scale_down));

                    // The listener is attached to the animation just started, so the icon stays
                    // visible while it shrinks and is hidden only when the animation ends.
                    sendIcon.getAnimation().setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                            sendIcon.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    /**
     * Creates a player if surfaceDestroyed had released it, switches the views from the cover to
     * the surface, and prepares the stream asynchronously. onPrepared then starts playback. Any of
     * the caught exceptions is printed, and the views stay as set above.
     */
    private void playVideo(String videoSrc) {

        if (mediaPlayer == null)
            mediaPlayer = new MediaPlayer();
        playIcon.setVisibility(View.INVISIBLE);
        streamProgressBar.setVisibility(View.VISIBLE);
        surfaceView.setVisibility(View.VISIBLE);
        viewInfoLayout.setVisibility(View.INVISIBLE);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        // Registering the activity lets surfaceDestroyed release the player when the surface goes
        // away.
        surfaceHolder.addCallback(this);

        try {
            mediaPlayer.setDisplay(surfaceHolder);
            mediaPlayer.setDataSource(this, Uri.parse(videoSrc));
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * The local database alone decides the icon, so the bookmarked value parsed from the server is
     * overwritten on this.news.
     */
    private void updateBookmarkIcon(News news) {

        if (isBookmarkedLocally()) { // is bookmarked

            bookmarkIcon.setImageResource(R.drawable.ic_bookmark_black_24dp);
            this.news.setBookmarked(true);

        } else { // not bookmarked

            bookmarkIcon.setImageResource(R.drawable.ic_bookmark_border_black_24dp);
            this.news.setBookmarked(false);
        }
    }

    /**
     * Stores the whole News object, opening and closing its own database connection for this one
     * call.
     */
    private void saveBookmarkLocally() {

        DatabaseController databaseController = new DatabaseController(context);

        databaseController.insertNews(news);
        databaseController.close();
    }

    /**
     * Deletes the current news from local storage through a connection that is opened and closed
     * here.
     */
    private void removeBookmarkLocally() {

        DatabaseController databaseController = new DatabaseController(context);

        databaseController.deleteNews(news);
        databaseController.close();
    }

    /**
     * Looks up the current news id. This requires news to be set, which holds because it is only
     * reached from showNews.
     */
    private boolean isBookmarkedLocally() {

        DatabaseController controller = new DatabaseController(context);
        boolean isBookmarked = controller.isNewsBookmarked(news.getId());
        controller.close();
        return isBookmarked;
    }

    /**
     * Animates the outer scroll view's scrollY to the comment list's top offset, rather than
     * jumping there.
     */
    private void scrollToComments() {

        ViewPropertyObjectAnimator.animate(scrollView)
                .scrollY(commentsRecycler.getTop()).start();
    }

    /**
     * On each scroll, while no page is loading and the last page has not arrived, compares the
     * first visible position plus the visible child count with the item count. For example, with
     * 20 items, the first visible at 14 and 6 children, 20 >= 20, so page 2 is requested.
     */
    private void addScrollListener() {
        commentsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                // Prevent from sending request if is loading
                if (loading)
                    return;

                // Prevent from sending request if is last page
                if (lastPage)
                    return;

                // Get values
                int offset = commentLayoutManager.getChildCount();
                int count = commentLayoutManager.getItemCount();
                int offsetPlusVisibleItemsCount =
                        commentLayoutManager.findFirstVisibleItemPosition() + offset;

                if (offsetPlusVisibleItemsCount >= count) {

                    // The request is only queued here and its response arrives on the main thread
                    // later, so setting loading right after still happens before any response can
                    // clear it.
                    loadComments(++page);
                    loading = true;
                }
            }
        });
    }

    /**
     * Logs a "comments" analytics event whose news_id parameter is the commented item's id.
     */
    private void logCommentEvent(String newsId) {
        Bundle bundle = new Bundle();
        bundle.putString("news_id", newsId);

        analytics.logEvent("comments", bundle);
    }

    /**
     * Text that is blank after trimming is rejected with a toast, but the untrimmed text is what
     * gets sent. A session user name equal to the string "null" means no name is known, so the
     * nickname dialog asks for one first.
     */
    public void sendComment() {

        if (commentEdit.getText().toString().trim().isEmpty()) {
            Toast.makeText(context, context.getResources().getString(R.string.comment_filed_can_not_be_empty),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        if (UserSession.userName.equals("null")) {
            showNickNameDialog(commentEdit.getText().toString());
        } else {
            postComment(newsId, commentEdit.getText().toString(), UserSession.userName, replyToId);
        }
    }

    /**
     * Prefills the name from the USER_DETAILS preferences. Confirm saves the typed name, and
     * putString with null removes the key when the field is empty. It then posts with the name, or
     * "unknown" when empty, plus the current replyToId. Cancel only closes the dialog.
     */
    private void showNickNameDialog(final String commentText) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = LayoutInflater.from(context).inflate(R.layout.set_nick_name_doalog, null);
        builder.setView(view);


        TextView confirmText = (TextView) view.findViewById(R.id.comment_nick_name_confirm_text);
        TextView cancelText = (TextView) view.findViewById(R.id.comment_nick_name_cancel_text);
        CardView confirmButton = (CardView) view.findViewById(R.id.comment_nick_name_confirm_button);
        CardView cancelButton = (CardView) view.findViewById(R.id.comment_nick_name_cancel_button);
        final EditText nameEditText = (EditText) view.findViewById(R.id.comment_nick_name_name_edittext);
        final EditText emailEditText = (EditText) view.findViewById(R.id.comment_nick_name_email_edittext);

        confirmText.setTypeface(Fonts.get_iran_sans_font(context));
        cancelText.setTypeface(Fonts.get_iran_sans_font(context));
        // Both hints get the same fixed suffix in parentheses appended to the hint from the
        // layout.
        nameEditText.setHint(nameEditText.getHint() + " " + "(" + "\u0627\u062e\u062a\u06cc\u0627\u0631\u06cc" + ")" + " ");
        emailEditText.setHint(emailEditText.getHint() + " " + "(" + "\u0627\u062e\u062a\u06cc\u0627\u0631\u06cc" + ")" + " ");

        SharedPreferences preferences = context.getSharedPreferences("USER_DETAILS", MODE_PRIVATE);
        String savedNickName = preferences.getString("NICK_NAME", null);
        if (savedNickName != null) {
            nameEditText.setText(savedNickName);
        }

        final AlertDialog dialog = builder.create();
        dialog.show();

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences sharedPreferences =
                        context.getSharedPreferences("USER_DETAILS", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("NICK_NAME", !nameEditText.getText().toString().isEmpty() ?
                        nameEditText.getText().toString() : null);
                editor.apply();

                postComment(newsId, commentText, !nameEditText.getText().toString().isEmpty() ?
                                nameEditText.getText().toString() : "unknown",
                        replyToId);
                dialog.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Remembers the comment to answer and opens the keyboard on the field. requestFocus is not a
     * click, so onClick does not clear the reply target here. The next send carries reply_to
     * unless the user taps the field first.
     */
    @Override
    public void onReplyClick(Comment comment) {

        replyToId = comment.getCommentId();
        commentEdit.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);

        if (inputMethodManager != null) {
            inputMethodManager.showSoftInput(commentEdit, InputMethodManager.SHOW_FORCED);
        }
    }

    /**
     * Reached from onClick when the comment field is tapped, so tapping the field after choosing a
     * reply turns the next send into a top-level comment.
     */
    private void clearReplyTo() {
        replyToId = null;
    }


    /****
     *
     *
     * start of video controller region
     *
     *
     * **/

    @Override
    public boolean canPause() {
        // These three capability answers are fixed and tell VideoControllerView that pausing is
        // allowed and seeking in either direction is not.
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return false;
    }

    @Override
    public boolean canSeekForward() {
        return false;
    }

    @Override
    public int getBufferPercentage() {
        // Always reports zero buffering, whatever the stream's real state.
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        // Falls back to 0 once surfaceDestroyed has nulled the player, and getDuration below does
        // the same.
        if (mediaPlayer != null)
            return mediaPlayer.getCurrentPosition();
        else
            return 0;
    }

    @Override
    public int getDuration() {
        if (mediaPlayer != null)
            return mediaPlayer.getDuration();
        else
            return 0;
    }

    @Override
    public boolean isFullScreen() {
        // Full screen is inferred from the current orientation, which is exactly what
        // toggleFullScreen switches.
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    @Override
    public void pause() {
        if (mediaPlayer != null)
            mediaPlayer.pause();
    }

    @Override
    public void seekTo(int pos) {
        if (mediaPlayer != null)
            mediaPlayer.seekTo(pos);
    }

    @Override
    public void start() {
        if (mediaPlayer != null)
            mediaPlayer.start();
    }

    /**
     * Any touch that reaches the activity unconsumed shows the controller once it exists.
     * Returning false leaves the event unhandled by the activity.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (videoController != null)
            videoController.show();
        return false;
    }

    /**
     * Empty because playVideo attaches the holder to the player directly, and nothing has to wait
     * for the surface.
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
    }

    /**
     * The player is reset and released when the surface goes away, and the field is nulled. The
     * null-checked controller methods and lifecycle hooks then become no-ops until play is tapped
     * again.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

        // The play icon comes back, and playVideo then makes a new MediaPlayer.
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            playIcon.setVisibility(View.VISIBLE);
            streamProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Pauses, then requests the opposite fixed orientation. The views are rearranged in
     * onConfigurationChanged when that change is delivered there.
     */
    @Override
    public void toggleFullScreen() {
        // The controller stays attached after surfaceDestroyed released the player.
        if (mediaPlayer != null)
            mediaPlayer.pause();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        streamProgressBar.setVisibility(View.INVISIBLE);
        surfaceView.setVisibility(View.VISIBLE);
        // The controller is created in showNews whenever a video exists, so it is present before
        // playVideo can prepare a player.
        videoController.setMediaPlayer(this);
        videoController.setAnchorView((FrameLayout) findViewById(R.id.video_container_frame), containerWidth, containerHeight);

        mediaPlayer.start();
    }

    /***
     *
     *
     * end of video controller region
     *
     *
     * **/

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.video_news_item_comment_edittext:
                clearReplyTo();
                break;

            case R.id.video_news_item_video_download:
                onDownloadClick();
                break;
        }
    }

    /**
     * Both read and write storage permission are required. After a permission request the dialog
     * is not opened, so the user taps the icon again once access is granted.
     */
    private void onDownloadClick() {

        // check for read and write permissions, if not granted then request one
        if (!hasReadPermission() || !hasWritePermission()) {
            requestStoragePermission();
            return;
        }

        // permissions are granted, show dialog and start downloading
        showDownloadDialog();
    }

    /**
     * With no running task, builds one whose listener drives this dialog. If the file already
     * exists, it shows a toast and discards the task. Otherwise it registers the task and runs it.
     * With a running task, it only points its listener at this dialog's views. Cancel stops the
     * download and Hide keeps it running.
     */
    private void showDownloadDialog() {

        // reset download icon to it's default in case it's not default
        resetDownloadIcon();

        // make dialog
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        View view = LayoutInflater.from(context).inflate(R.layout.download_progress_dialog_layout, null);
        alertBuilder.setView(view);
        alertBuilder.setCancelable(false);

        // show how much downloaded as progressbar
        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.download_progressbar);
        progressBar.getIndeterminateDrawable().setColorFilter(
                getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        progressBar.getProgressDrawable().setColorFilter(
                getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        // Matches the percent range reported by onProgress, 0 to 100.
        progressBar.setMax(100);

        TextView downloadTextView = (TextView) view.findViewById(R.id.download_text_view);
        downloadTextView.setTypeface(Fonts.get_iran_sans_font(context));

        // get the percentage that is downloaded
        final TextView percentage = (TextView) view.findViewById(R.id.download_percentage);
        percentage.setTypeface(Fonts.get_iran_sans_fa_num_font(context));

        // get hide action button
        Button hideButton = (Button) view.findViewById(R.id.download_hide);
        hideButton.setTypeface(Fonts.get_iran_sans_font(context));

        // get cancel action button
        Button cancelButton = (Button) view.findViewById(R.id.download_cancel);
        cancelButton.setTypeface(Fonts.get_iran_sans_font(context));

        final AlertDialog alertDialog = alertBuilder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);

        // the folder the video is saved in
        String folderPath = Environment.getExternalStorageDirectory().getPath() +
                File.separator + "Capitan" + File.separator + "Videos" + File.separator;

        // get video url
        String videoUrl = news.getVideo();

        if (downloadTask == null) {

            downloadTask = new VideoDownloadTask(videoUrl, folderPath, new VideoDownloadTask.DownloadListener() {
                @Override
                public void onStart() {

                    alertDialog.show();
                }

                @Override
                public void onProgress(int percent) {

                    progressBar.setProgress(percent);
                    // A char plus a String concatenates, so 42 percent is shown as "%42".
                    percentage.setText('%' + String.valueOf(percent));
                }

                @Override
                public void onFinish() {

                    if (alertDialog.isShowing())
                        alertDialog.dismiss();
                    downloadManager.removeTask(downloadTask);
                    downloadTask = null;
                }
            });

            // Checked before addTask, so an existing file never registers a task with the manager.
            if (downloadTask.isAlreadyDownloaded()) {
                Toast.makeText(context,
                        "\u0648\u06cc\u062f\u0626\u0648 \u0642\u0628\u0644\u0627 \u062f\u0627\u0646\u0644\u0648\u062f \u0634\u062f\u0647 \u0627\u0633\u062a",
                        Toast.LENGTH_SHORT).show();
                downloadTask = null;
                return;
            }

            // set id
            downloadTask.setNewsId(newsId);

            downloadManager.addTask(downloadTask);

            // The thread pool executor runs the download alongside other AsyncTasks instead of
            // queueing it on the default serial executor.
            downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {

            // remember there is listener listen to it, so Instead of cancel the task
            // reattach listener

            downloadTask.setListener(new VideoDownloadTask.DownloadListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onProgress(int percent) {

                    progressBar.setProgress(percent);
                    percentage.setText('%' + String.valueOf(percent));
                }

                @Override
                public void onFinish() {
                    if (alertDialog.isShowing())
                        alertDialog.dismiss();
                    downloadManager.removeTask(downloadTask);
                    downloadTask = null;
                }
            });
        }

        // customize hide and cancel buttons
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {

                if (downloadTask != null) {
                    downloadManager.cancelTask(downloadTask, true);
                    downloadTask = null;
                }
            }
        });

        hideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                alertDialog.dismiss();
                attachDownloadListener();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                alertDialog.cancel();
            }
        });

        alertDialog.show();
    }

    /**
     * Starts the frame animation on the toolbar icon and swaps the task's listener for one that
     * ignores progress. When the download finishes, it restores the static icon and unregisters
     * the task. It requires downloadTask to be non-null.
     */
    private void attachDownloadListener() {

        downloadIcon.setBackgroundResource(R.drawable.download_animation);
        AnimationDrawable animationDrawable;
        animationDrawable = (AnimationDrawable) downloadIcon.getBackground();
        animationDrawable.start();
        downloadTask.setListener(new VideoDownloadTask.DownloadListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(int i) {

            }

            @Override
            public void onFinish() {

                downloadIcon.setBackgroundResource(R.drawable.download_5);
                downloadManager.removeTask(downloadTask);
                downloadTask = null;
            }
        });
    }

    /**
     * Puts back the static download icon, which also drops any running frame animation background
     * set by attachDownloadListener.
     */
    private void resetDownloadIcon() {
        downloadIcon.setBackgroundResource(R.drawable.download_5);
    }

    /**
     * Both checks compare against PERMISSION_GRANTED, so any other result counts as missing.
     */
    private boolean hasReadPermission() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasWritePermission() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Requests both storage permissions through Dexter. Permanently denied permissions produce a
     * long toast. When a rationale is due, the request continues without showing one.
     */
    private void requestStoragePermission() {
        Dexter.withActivity(this)
                .withPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (report.isAnyPermissionPermanentlyDenied())
                            Toast.makeText(context, context.getString(R.string.permanent_report), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {

                        token.continuePermissionRequest();
                    }
                }).check();
    }

    /**
     * Landscape hides the toolbar, scroll view and comment card, switches the window to full
     * screen and stretches the video container and controller anchor to the display. Portrait
     * restores the window flags and the stored portrait size.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        toolbarCard.setVisibility(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? View.GONE : View.VISIBLE);
        viewInfoLayout.setVisibility(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? View.GONE : View.GONE);
        scrollView.setVisibility(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? View.GONE : View.VISIBLE);
        commentCard.setVisibility(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? View.GONE : View.VISIBLE);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (videoController != null)
                videoController.setAnchorView((FrameLayout) findViewById(R.id.video_container_frame),
                        screenWidth(this), screenHeight(this));
            // screenWidth and screenHeight are read after the rotation, so in landscape the
            // container takes the display's current width and height.
            videoContainer.setLayoutParams(new LinearLayout.LayoutParams(screenWidth(context), screenHeight(context)));
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            if (videoController != null)
                videoController.setAnchorView((FrameLayout) findViewById(R.id.video_container_frame), containerWidth, containerHeight);
            // The portrait height adds the toolbar's layout height back. For example, a stored
            // height of 600 px and a toolbar of 150 px gives a 750 px container.
            videoContainer.setLayoutParams(new LinearLayout.LayoutParams(containerWidth,
                    containerHeight + toolbarCard.getLayoutParams().height));
        }
    }

    /**
     * The order matters: context, requestManager, downloadManager, newsId and downloadTask must be
     * set before bindViews, which reads all of them.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_news_activity_layout);
        context = this;
        requestManager = new RequestManager(context);
        analytics = FirebaseAnalytics.getInstance(context);
        downloadManager = new DownloadManager();
        // This id goes into every news, comment and bookmark URL and is the key for download
        // lookups.
        newsId = getIntent().getStringExtra("NEWS_ID");
        fromNotification = getIntent().getBooleanExtra("NOTIFICATION", false);
        downloadTask = downloadManager.getTask(newsId);

        bindViews();

        // The parcelled news and ads saved in onSaveInstanceState are restored here, and the
        // network load is skipped. The early return means loadNews runs only on a fresh start or
        // when no news had arrived before the state was saved.
        if (savedInstanceState != null && savedInstanceState.getParcelable("NEWS") != null) {
            progressBar.setVisibility(View.INVISIBLE);
            news = savedInstanceState.getParcelable("NEWS");
            ads = savedInstanceState.getParcelable("ADS");
            showNews(news);
            showAds(ads);
            return;
        }

        // Hide the main ui and set progress bar as visible
        setVisibilityAll(View.INVISIBLE, toolbarCard, linearLayout, viewInfoLayout, scrollView, commentCard);
        setVisibilityAll(View.VISIBLE, progressBar);

        loadNews(newsId);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Resumes playback when a player still exists. After surfaceDestroyed has released it the
     * field is null, and nothing happens.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (mediaPlayer != null)
            mediaPlayer.start();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Both values may be null if the activity is stopped before loadNews responds. A restore
        // then finds the NEWS key with a null value and loads the news again.
        outState.putParcelable("NEWS", news);
        outState.putParcelable("ADS", ads);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        // Pauses playback when the screen loses the foreground. onStop pauses again for the case
        // where it stops.
        super.onPause();
        if (mediaPlayer != null)
            mediaPlayer.pause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mediaPlayer != null)
            mediaPlayer.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending requests are cancelled when the screen goes, so their callbacks do not touch
        // views after this point; a screen only stopped still gets their answers.
        requestManager.cancelPendingRequests(REQUEST_TAG);
    }

    /**
     * super already finishes the activity. When opened from a notification, the main screen is
     * started in a fresh, cleared task, so leaving this item lands there instead of closing the
     * app.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (!fromNotification) {
            finish();
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }
}
