/*
 * Tests the kiyosc tab of MainActivity and HeadlinesFragment. It covers the first page of five
 * headlines, paging to a sixth, refresh, the image viewer, bookmarking locally and on the server,
 * sharing, a tab whose headlines have no images, failed pages and refreshes, and a page request
 * left running across pause and resume. openTab is public so other test classes can reach this
 * tab. Some tests stop BackendTest's server and start a new one with LiveFragmentTest.serve,
 * making requests fail and then succeed.
 */
package headline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.jalneren.capitan.BackendTest;
import com.jalneren.capitan.MainActivity;
import com.jalneren.capitan.R;

import database.DatabaseController;
import imageViewer.ImageViewerActivity;
import register.UserSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import Live.LiveFragmentTest;
import videos.VideosFragmentTest;

public class HeadlinesFragmentTest extends BackendTest {
    /**
     * Titles of the first page in list order; the sixth title, which arrives by paging, is checked
     * separately.
     */
    static final String[] PAGE_1 = {"تیتر روزنامه استقلال جوان", "تیتر روزنامه گل", "تیتر روزنامه پیروزی",
            "تیتر روزنامه ایران ورزشی", "تیتر روزنامه خبر ورزشی"};

    /**
     * The title is read from the row's headline_item_source view.
     */
    static String title(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.headline_item_source)).getText().toString();
    }

    /**
     * Clicks the kiyosc item of the bottom navigation, then waits for the first page's five rows.
     */
    public static RecyclerView openTab(MainActivity activity) {
        activity.findViewById(R.id.bottom_navigation_view).findViewById(R.id.kiyosc).performClick();
        RecyclerView list = activity.findViewById(R.id.kiyosc_recycler_view);
        waitFor(() -> list.getChildCount() == 5);
        return list;
    }

    /**
     * Opens and closes its own controller, so each check reads the store as the click left it.
     */
    static boolean bookmarked(Activity activity, String id) {
        DatabaseController db = new DatabaseController(activity);
        boolean result = db.isHeadlineBookmarked(id);
        db.close();
        return result;
    }

    /** The ids of the headlines the server holds as bookmarked for the token's user. */
    String serverBookmarks(String token) throws Exception {
        // Ids are appended with no separator: one bookmark gives "5", none gives an empty string.
        StringBuilder ids = new StringBuilder();
        // Reads one page of up to 100 headlines with the user's token; a bookmark beyond that page
        // would not be seen.
        JSONArray data = new JSONObject(http("GET", "/headlines?per_page=100", null, token)).getJSONArray("data");
        for (int i = 0; i < data.length(); i++)
            if (data.getJSONObject(i).getBoolean("bookmarked")) ids.append(data.getJSONObject(i).getString("id"));
        return ids.toString();
    }

    @Test
    public void browseNextPageAndRefresh() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = openTab(activity);
        for (int i = 0; i < 5; i++) assertEquals(PAGE_1[i], title(list, i));
        assertEquals("26 اردیبهشت ۱۴۰۳", ((TextView) list.getChildAt(0).findViewById(R.id.headline_item_date)).getText().toString());
        // Laying the screen out 1280 high gives the list a size, so the scroll can reach its end
        // and ask for page 2.
        VideosFragmentTest.layout(activity, 1280);
        list.scrollBy(0, 10000);
        waitFor(() -> list.getChildCount() == 6);
        assertEquals("تیتر روزنامه ورزش سه", title(list, 5));
        // Refresh goes back to page one, five rows again.
        activity.findViewById(R.id.kiyosc_fragment_refresh).performClick();
        waitFor(() -> list.getChildCount() == 5);
        assertEquals(PAGE_1[0], title(list, 0));
    }

    @Test
    public void headlineOpensItsImagesFullScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Row 1 is the second headline; its title and its two images reach the viewer through the
        // intent.
        openTab(activity).getChildAt(1).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), intent.getComponent().getClassName());
        Activity viewer = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();
        assertEquals(PAGE_1[1], ((TextView) viewer.findViewById(R.id.image_viewer_title)).getText().toString());
        ViewPager pager = viewer.findViewById(R.id.image_viewer_view_pager);
        assertEquals(2, pager.getAdapter().getCount());
    }

    @Test
    public void bookmarkAndUnbookmark() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = openTab(activity);
        // Row 0 is headline id 6; the first click stores it and the second removes it.
        list.getChildAt(0).findViewById(R.id.headline_item_bookmark).performClick();
        assertTrue(bookmarked(activity, "6"));
        list.getChildAt(0).findViewById(R.id.headline_item_bookmark).performClick();
        assertFalse(bookmarked(activity, "6"));
    }

    @Test
    public void share() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        openTab(activity).getChildAt(0).findViewById(R.id.headline_item_share).performClick();
        // The share click starts a chooser; the SEND intent is its EXTRA_INTENT, holding date,
        // title and store link separated by blank lines.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("26 اردیبهشت ۱۴۰۳\n\nتیتر روزنامه استقلال جوان\n\nhttps://play.google.com/store/apps/details?id=com.jalneren.capitan",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void signedInBookmarksAreMirroredOnTheServer() throws Exception {
        String token = login("09120000001");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With a token saved, the bookmark clicks are expected to reach the server as well.
        UserSession.saveToken(activity, token);
        RecyclerView list = openTab(activity);
        list.getChildAt(1).findViewById(R.id.headline_item_bookmark).performClick();
        // serverBookmarks throws checked exceptions, which the condition lambda cannot, so they
        // are rethrown unchecked.
        waitFor(() -> {
            try {
                return serverBookmarks(token).equals("5");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        list.getChildAt(1).findViewById(R.id.headline_item_bookmark).performClick();
        waitFor(() -> {
            try {
                return serverBookmarks(token).isEmpty();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    public void headlinesWithoutImagesOnAFirstTab() throws Exception {
        JSONObject data = LiveFragmentTest.sampleData();
        JSONArray headlines = data.getJSONArray("headlines");
        // Every headline gets an empty images array, so rows must show without any image.
        for (int i = 0; i < headlines.length(); i++) headlines.getJSONObject(i).put("images", new JSONArray());
        server.stop();
        server = LiveFragmentTest.serve(data);
        // The fragment is started on its own through LiveFragmentTest.firstPage, not through
        // MainActivity.
        RecyclerView list = LiveFragmentTest.firstPage(new HeadlinesFragment()).get().findViewById(R.id.kiyosc_recycler_view);
        waitFor(() -> list.getChildCount() == 5);
        assertEquals(PAGE_1[0], title(list, 0));
    }

    @Test
    public void failedPageAndRefreshRunAgainAndRefreshDropsAPendingPage() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = openTab(activity);
        View spinner = activity.findViewById(R.id.kiyosc_fragment_progress_bar), refresh = activity.findViewById(R.id.kiyosc_fragment_refresh);
        VideosFragmentTest.layout(activity, 1280);
        // With the server stopped, the page 2 request fails; the spinner going away marks that
        // failure.
        server.stop();
        list.scrollBy(0, 10000);
        waitFor(() -> spinner.getVisibility() != View.VISIBLE);
        server = LiveFragmentTest.serve(LiveFragmentTest.sampleData());
        // Scrolling up and back down asks for the end of the list again, and this time the page
        // arrives.
        list.scrollBy(0, -100);
        list.scrollBy(0, 10000);
        waitFor(() -> list.getChildCount() == 6);
        assertEquals("تیتر روزنامه ورزش سه", title(list, 5));

        server.stop();
        // A refresh with no server fails too; the second refresh, after the restart, brings back
        // page one.
        refresh.performClick();
        waitFor(() -> spinner.getVisibility() != View.VISIBLE);
        server = LiveFragmentTest.serve(LiveFragmentTest.sampleData());
        refresh.performClick();
        waitFor(() -> list.getChildCount() == 5 && spinner.getVisibility() != View.VISIBLE);
        VideosFragmentTest.layout(activity, 1280);
        list.scrollBy(0, 10000);
        // Page 2 has just been asked for when the refresh runs; a second later the list must still
        // hold page one's five rows, so the late page was dropped.
        refresh.performClick();
        // A fixed one-second wait for a page that must not arrive, written as a waitFor condition
        // on the clock.
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(5, list.getChildCount());
        assertEquals(PAGE_1[0], title(list, 0));
    }

    @Test
    public void aPageOnItsWayWhenTheAppIsLeftEndsOnReturn() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView list = openTab(controller.get());
        VideosFragmentTest.layout(controller.get(), 1280);
        list.scrollBy(0, 10000);
        // Leaves and returns while page 2 is still loading; the sixth row must still appear.
        controller.pause().stop().restart().start().resume();
        waitFor(() -> list.getChildCount() == 6);
    }
}
