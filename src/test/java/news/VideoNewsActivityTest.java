/*
 * Drives the news item screen under Robolectric against the backend that BackendTest provides.
 * Each test starts the main activity, opens a slider entry, and works the screen's video,
 * download, share, bookmark and ad views, then checks views, started intents, the local database
 * and the server. The static helpers signIn, startApp, openSlide and icon are also imported by the
 * comment tests. Every test begins as a guest because the @Before hook clears the session, and
 * asynchronous work is awaited with waitFor conditions rather than fixed delays.
 */
package news;

import static news.NewsFragmentTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalneren.capitan.BackendTest;
import com.jalneren.capitan.MainActivity;
import com.jalneren.capitan.MainActivityTest;
import com.jalneren.capitan.R;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import Utils.Server;
import Utils.VideoControllerView;
import database.DatabaseController;
import register.UserSession;

/** A news item's screen: video (J21), download (J22), share (J23), bookmark (J24), ad (J30), and the bookmark state rule. */
public class VideoNewsActivityTest extends BackendTest {
    /**
     * Robolectric's application context, used for the session and for DatabaseController lookups.
     */
    final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set only by the instance overload openSlide(int), so tests that go back to the feed must
     * open their slide through that overload.
     */
    ActivityController<MainActivity> main;

    @Before
    public void signOut() {
        // Guests are the default; tests that need a user call signIn themselves.
        UserSession.clearSession(app);
    }

    /** Signs in with a one-time password as the app does, stores the token and loads the user. */
    public static String signIn(String phone) throws Exception {
        String token = login(phone);
        UserSession.saveToken(RuntimeEnvironment.getApplication(), token);
        UserSession.fetchUser(RuntimeEnvironment.getApplication());
        // fetchUser fills userId later, and it holds the text "null" until then, so the helper
        // waits for it to change.
        waitFor(() -> !UserSession.userId.equals("null"));
        return token;
    }

    /** Starts the app on its news tab and waits for the slider. */
    public static ActivityController<MainActivity> startApp() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The slider becoming visible after layout is the sign that the feed has loaded.
        waitFor(() -> layout(main.get()) && main.get().findViewById(R.id.news_image_slider).getVisibility() == View.VISIBLE);
        return main;
    }

    /** Opens a slide (0: news 1 with its ad, comments and two images; 1: video news 4). */
    public static VideoNewsActivity openSlide(MainActivity main, int slide) {
        ViewPager slider = main.findViewById(R.id.news_image_slider);
        // false jumps straight to the page without animation, so the click below lands on the
        // settled pager.
        slider.setCurrentItem(slide, false);
        // Clicks the children that are VISIBLE rather than indexing by slide, because the pager's
        // child order need not match page positions.
        for (int i = 0; i < slider.getChildCount(); i++)
            if (slider.getChildAt(i).getVisibility() == View.VISIBLE) slider.getChildAt(i).performClick();
        // Takes the activity the click started; the wait below treats a hidden progress bar as the
        // news having loaded.
        VideoNewsActivity news = next(main, VideoNewsActivity.class);
        waitFor(() -> layout(news) && news.findViewById(R.id.video_news_item_progress_bar).getVisibility() != View.VISIBLE);
        return news;
    }

    VideoNewsActivity openSlide(int slide) {
        main = startApp();
        return openSlide(main.get(), slide);
    }

    /**
     * Returns the resource id the drawable was created from, so icons can be compared with
     * R.drawable constants.
     */
    static int icon(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playVideo() {
        // Every data source reports a 60000 ms duration and a zero preparation delay, so the
        // shadow player can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        VideoNewsActivity news = openSlide(1);
        news.findViewById(R.id.video_news_item_play_icon).performClick();
        waitFor(() -> news.isPlaying());
        assertEquals(View.VISIBLE, news.findViewById(R.id.video_news_item_video_surface_view).getVisibility());
        assertNotEquals(View.VISIBLE, news.findViewById(R.id.video_news_item_video_stream_progress_bar).getVisibility());
        // a touch shows the controller over the video; its first button pauses
        news.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 600, 0));
        ViewGroup frame = news.findViewById(R.id.video_container_frame);
        VideoControllerView controller = (VideoControllerView) frame.getChildAt(frame.getChildCount() - 1);
        ((ViewGroup) controller.getChildAt(0)).getChildAt(0).performClick();
        assertFalse(news.isPlaying());
        // sent to the background, the surface goes and the player with it; back again, play starts anew
        news.surfaceDestroyed(((SurfaceView) news.findViewById(R.id.video_news_item_video_surface_view)).getHolder());
        assertEquals(View.VISIBLE, news.findViewById(R.id.video_news_item_play_icon).getVisibility());
        ((ViewGroup) controller.getChildAt(0)).getChildAt(4).performClick(); // the still attached controller's full screen
        news.findViewById(R.id.video_news_item_play_icon).performClick();
        waitFor(() -> news.isPlaying());
    }

    /**
     * Only builds the controller, so each test picks its own lifecycle steps; NEWS_ID selects the
     * news item.
     */
    ActivityController<VideoNewsActivity> open(String id) {
        return Robolectric.buildActivity(VideoNewsActivity.class, new Intent(app, VideoNewsActivity.class).putExtra("NEWS_ID", id));
    }

    @Test
    public void newsWithoutImages() throws Exception {
        JSONObject data = MainActivityTest.sampleData();
        // Empties the images of the fourth news entry (index 3, id 4), and serve puts the changed
        // data behind the server.
        data.getJSONArray("news").getJSONObject(3).put("images", new JSONArray());
        server = MainActivityTest.serve(server, data);
        VideoNewsActivity news = open("4").setup().get();
        waitFor(() -> shows(news, "گل های دیدنی هفته"));
        // With no images, the count shows "0" rather than leaving the view out.
        assertEquals("0", ((TextView) news.findViewById(R.id.video_news_item_image_count)).getText().toString());
    }

    @Test
    public void leftOrRecreatedWhileTheNewsLoads() {
        // Both screens load news 4 while the server is held: one goes through a full stop and
        // restart, the other is recreated, and each must still show the title once the answer
        // arrives.
        ActivityController<VideoNewsActivity> left = open("4"), recreated = open("4");
        synchronized (server) { // the server answers only after the screen is back
            left.setup().pause().stop().restart().start().resume();
        }
        waitFor(() -> shows(left.get(), "گل های دیدنی هفته"));
        synchronized (server) {
            recreated.setup().recreate();
        }
        waitFor(() -> shows(recreated.get(), "گل های دیدنی هفته"));
    }

    @Test
    public void downloadVideo() {
        VideoNewsActivity news = openSlide(1);
        // With storage permissions already granted, the click starts the download instead of
        // asking for them.
        shadowOf(news.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        news.findViewById(R.id.video_news_item_video_download).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        File file = new File(Environment.getExternalStorageDirectory(), "Capitan/Videos/v4.mp4");
        // The progress dialog closes when the download ends; it is still the latest dialog, so its
        // last percentage text can be read.
        waitFor(() -> !dialog.isShowing());
        assertTrue(file.length() > 0);
        assertEquals("%100", ((TextView) dialog.findViewById(R.id.download_percentage)).getText().toString());
        // the same video again: refused, no second download
        news.findViewById(R.id.video_news_item_video_download).performClick();
        assertEquals("ویدئو قبلا دانلود شده است", ShadowToast.getTextOfLatestToast());
        // The same dialog is still the latest, so the second click opened none.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void shareNews() {
        VideoNewsActivity news = openSlide(1);
        news.findViewById(R.id.video_news_item_share).performClick();
        // Sharing starts a chooser, and the chooser wraps the real SEND intent in EXTRA_INTENT.
        Intent chooser = shadowOf(news).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the date, a blank line, the title, a blank line and the store link.
        assertEquals("24 اردیبهشت ۱۴۰۳\n\nگل های دیدنی هفته\n\nhttps://play.google.com/store/apps/details?id=com.jalneren.capitan",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void bookmarkAndUnbookmark() throws Exception {
        // A signed-in user's bookmark goes to the server as well as to the local database.
        String token = signIn("09120000001");
        VideoNewsActivity news = openSlide(0);
        View bookmark = news.findViewById(R.id.video_news_item_bookmark);
        assertEquals(R.drawable.ic_bookmark_border_black_24dp, icon(bookmark));
        bookmark.performClick();
        assertEquals(R.drawable.ic_bookmark_black_24dp, icon(bookmark));
        // The local row is written at once; the server copy arrives later, hence the waits.
        assertTrue(new DatabaseController(app).isNewsBookmarked("1"));
        // Matching "\"id\":1," with the comma keeps an id such as 10 from counting as news 1.
        waitFor(() -> serverBookmarks(token).contains("\"id\":1,"));
        bookmark.performClick();
        assertEquals(R.drawable.ic_bookmark_border_black_24dp, icon(bookmark));
        assertFalse(new DatabaseController(app).isNewsBookmarked("1"));
        waitFor(() -> !serverBookmarks(token).contains("\"id\":1,"));
    }

    /**
     * Turns checked exceptions into unchecked ones so the call can be used inside waitFor lambdas.
     */
    static String serverBookmarks(String token) {
        try {
            return http("GET", "/user/bookmarks/news", null, token);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void bookmarkStateFollowsTheDatabase() throws Exception {
        // a guest's bookmark is kept on the phone only, and the screen shows it when opened again
        VideoNewsActivity news = openSlide(1);
        news.findViewById(R.id.video_news_item_bookmark).performClick();
        assertTrue(new DatabaseController(app).isNewsBookmarked("4"));
        // Reopening goes through a new startApp, so main now refers to this second main activity.
        VideoNewsActivity again = openSlide(1);
        assertEquals(R.drawable.ic_bookmark_black_24dp, icon(again.findViewById(R.id.video_news_item_bookmark)));
        // back on the feed the row shows the bookmark; the row's own button removes it
        main.pause().stop().restart().start().resume();
        RecyclerView feed = main.get().findViewById(R.id.news_news_recycler_view);
        View rowBookmark = feed.getChildAt(4).findViewById(R.id.news_bookmark);
        // The feed row uses different drawables from the item screen for the same bookmark state.
        assertEquals(R.drawable.ic_bookmarked, icon(rowBookmark));
        rowBookmark.performClick();
        assertEquals(R.drawable.ic_addbookmark, icon(rowBookmark));
        assertFalse(new DatabaseController(app).isNewsBookmarked("4"));
    }

    @Test
    public void openAdAndAdButtons() {
        VideoNewsActivity news = openSlide(0);
        assertTrue(shows(news, "فروشگاه ورزشی"));
        // Ads open through the server's /ads/{id}/url address; news 1's ad has id 2.
        String url = Server.domain + Server.api + "/ads/2/url";
        news.findViewById(R.id.video_news_item_ad_main_image).performClick();
        assertEquals(url, shadowOf(news).getNextStartedActivity().getDataString());
        RecyclerView buttons = news.findViewById(R.id.video_news_item_ad_buttons_recycler_view);
        // The ad has two buttons; the second, a label, opens the same ad URL with ACTION_VIEW.
        assertEquals(2, buttons.getChildCount());
        assertEquals("تماس", ((TextView) buttons.getChildAt(1)).getText().toString());
        buttons.getChildAt(1).performClick();
        Intent browser = shadowOf(news).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(url, browser.getDataString());
        // the feed's ad row
        ((RecyclerView) main.get().findViewById(R.id.news_news_recycler_view)).getChildAt(2).performClick();
        assertEquals(Server.domain + Server.api + "/ads/1/url", shadowOf(main.get()).getNextStartedActivity().getDataString());
    }
}
