/*
 * Tests the favorites screen as reached from MainActivity, whose controller is in the main field.
 * Items are bookmarked through VideosFragmentTest.openTab and HeadlinesFragmentTest.openTab.
 * openFavorites then clicks the drawer row, checks the started intent and builds FavoritesActivity
 * from it. The tests cover the two bookmark lists' rows, their click, menu and unbookmark actions
 * checked against DatabaseController, that the screen leaves no Volley threads behind, and that
 * unbookmarking there shows on the main screen's rows after returning.
 */
package favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalneren.capitan.BackendTest;
import com.jalneren.capitan.MainActivity;
import com.jalneren.capitan.R;

import database.DatabaseController;
import headline.HeadlinesFragmentTest;
import imageViewer.ImageViewerActivity;
import news.Image;
import news.VideoNewsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;

import videos.VideosFragmentTest;

public class FavoritesActivityTest extends BackendTest {
    /**
     * Built but not set up; every test but leavingFavoritesStartsNoRequestQueue calls setup
     * itself, and openFavorites needs that done first.
     */
    ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class);

    /** Opens Favorites from the drawer, as the user does, and returns the screen the app started. */
    FavoritesActivity openFavorites() {
        // The navigation view's first child holds the drawer rows; each TextView row whose text
        // equals the label is clicked.
        ViewGroup rows = (ViewGroup) ((ViewGroup) main.get().findViewById(R.id.nav_view)).getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++)
            if (rows.getChildAt(i) instanceof TextView && ((TextView) rows.getChildAt(i)).getText().toString().equals("علاقه‌مندی‌ها"))
                rows.getChildAt(i).performClick();
        // Robolectric records the intent instead of starting the activity; building
        // FavoritesActivity from that intent gives it the same extras.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(FavoritesActivity.class.getName(), intent.getComponent().getClassName());
        FavoritesActivity favorites = Robolectric.buildActivity(FavoritesActivity.class, intent).setup().get();
        waitFor(() -> favorites.findViewById(R.id.bookmarked_news_recycler_view) != null
                && favorites.findViewById(R.id.bookmarked_headlines_recycler_view) != null);
        return favorites;
    }

    /**
     * Returns the resource id the row's ImageView drawable was created from, e.g.
     * R.drawable.ic_addbookmark after unbookmarking, so icons are compared without drawing.
     */
    static int icon(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void emptyFavoritesShowEmptyLists() {
        main.setup();
        FavoritesActivity favorites = openFavorites();
        // With no bookmarks, both lists have no rows and neither progress bar is left visible.
        assertEquals(0, ((RecyclerView) favorites.findViewById(R.id.bookmarked_news_recycler_view)).getChildCount());
        assertNotEquals(View.VISIBLE, favorites.findViewById(R.id.bookmarked_news_progress_bar).getVisibility());
        assertEquals(0, ((RecyclerView) favorites.findViewById(R.id.bookmarked_headlines_recycler_view)).getChildCount());
        assertNotEquals(View.VISIBLE, favorites.findViewById(R.id.bookmarked_headlines_progress_bar).getVisibility());
    }

    @Test
    public void leavingFavoritesStartsNoRequestQueue() {
        // Baseline count of live Volley threads; the check passes if opening and stopping the
        // screen adds none.
        long threads = volleyThreads();
        ActivityController<FavoritesActivity> favorites = Robolectric.buildActivity(FavoritesActivity.class).setup();
        waitFor(() -> favorites.get().findViewById(R.id.bookmarked_headlines_recycler_view) != null);
        favorites.pause().stop();
        assertTrue(volleyThreads() <= threads); // threads of earlier tests' queues may still end
    }

    @Test
    public void bookmarkedNews() {
        main.setup();
        // Bookmarks the first video item so the favorites news list has exactly one row.
        VideosFragmentTest.openTab(main.get()).getChildAt(0).findViewById(R.id.video_item_bookmark).performClick();
        FavoritesActivity favorites = openFavorites();
        RecyclerView list = favorites.findViewById(R.id.bookmarked_news_recycler_view);
        assertEquals(1, list.getChildCount());
        View row = list.getChildAt(0);
        assertTrue(texts(row).containsAll(Arrays.asList("گل های دیدنی هفته", "24 اردیبهشت ۱۴۰۳")));
        assertEquals(View.VISIBLE, row.findViewById(R.id.news_play_image).getVisibility());

        row.findViewById(R.id.news_title).performClick();
        Intent intent = shadowOf(favorites).getNextStartedActivity();
        assertEquals(VideoNewsActivity.class.getName(), intent.getComponent().getClassName());
        // A title click opens VideoNewsActivity with the bookmarked item's id, "4", as NEWS_ID.
        assertEquals("4", intent.getStringExtra("NEWS_ID"));

        row.findViewById(R.id.news_more).performClick();
        // The overflow menu is read from the latest popup window, whose content is a ListView of
        // MenuItems.
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("اشتراک‌گذاری", ((MenuItem) menu.getAdapter().getItem(0)).getTitle().toString());

        // Unbookmarking in place turns the icon back to ic_addbookmark and empties the news table;
        // the controller is closed after the check.
        row.findViewById(R.id.news_bookmark).performClick();
        assertEquals(R.drawable.ic_addbookmark, icon(row, R.id.news_bookmark));
        DatabaseController db = new DatabaseController(favorites);
        assertTrue(db.getBookmarkedNews().isEmpty());
        db.close();
    }

    @Test
    public void bookmarkedHeadlines() {
        main.setup();
        HeadlinesFragmentTest.openTab(main.get()).getChildAt(0).findViewById(R.id.headline_item_bookmark).performClick();
        FavoritesActivity favorites = openFavorites();
        // The tab strip's first child holds the tab views; tab 0 carries the headline label and is
        // clicked so its list is shown.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) favorites.findViewById(R.id.favorites_tab_layout)).getChildAt(0);
        assertEquals("کیوسک", texts(tabs.getChildAt(0)).get(0));
        tabs.getChildAt(0).performClick();
        RecyclerView list = favorites.findViewById(R.id.bookmarked_headlines_recycler_view);
        waitFor(() -> list.isShown());
        View row = list.getChildAt(0);
        assertEquals(Arrays.asList("تیتر روزنامه استقلال جوان", "26 اردیبهشت ۱۴۰۳"), texts(row));

        row.performClick();
        Intent intent = shadowOf(favorites).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), intent.getComponent().getClassName());
        // The viewer receives the headline's two images as a parcelable list; the second path ends
        // with the served image name.
        ArrayList<Image> images = intent.getParcelableArrayListExtra("NEWS_IMAGES");
        assertEquals(2, images.size());
        assertTrue(images.get(1).getPath().endsWith("/images/h6b.png"));

        row.findViewById(R.id.headline_item_bookmark).performClick();
        assertEquals(R.drawable.ic_addbookmark, icon(row, R.id.headline_item_bookmark));
        DatabaseController db = new DatabaseController(favorites);
        assertTrue(db.getBookmarkedHeadlines().isEmpty());
        db.close();
    }

    @Test
    public void unbookmarkingInFavoritesShowsInTheListsOnReturn() {
        main.setup();
        RecyclerView videos = VideosFragmentTest.openTab(main.get());
        videos.getChildAt(0).findViewById(R.id.video_item_bookmark).performClick();
        RecyclerView headlines = HeadlinesFragmentTest.openTab(main.get());
        headlines.getChildAt(0).findViewById(R.id.headline_item_bookmark).performClick();
        FavoritesActivity favorites = openFavorites();
        // Main is paused and stopped as when another activity covers it, so the return below goes
        // through restart, start and resume.
        main.pause().stop();
        ((RecyclerView) favorites.findViewById(R.id.bookmarked_news_recycler_view)).getChildAt(0)
                .findViewById(R.id.news_bookmark).performClick();
        ((RecyclerView) favorites.findViewById(R.id.bookmarked_headlines_recycler_view)).getChildAt(0)
                .findViewById(R.id.headline_item_bookmark).performClick();
        // After leaving favorites and resuming main, the rows main already showed are expected to
        // carry the add-bookmark icon.
        favorites.onBackPressed();
        main.restart().start().resume();
        assertEquals(R.drawable.ic_addbookmark, icon(videos.getChildAt(0), R.id.video_item_bookmark));
        assertEquals(R.drawable.ic_addbookmark, icon(headlines.getChildAt(0), R.id.headline_item_bookmark));
        // A new trip to favorites finds the news list empty.
        assertEquals(0, ((RecyclerView) openFavorites().findViewById(R.id.bookmarked_news_recycler_view)).getChildCount());
    }
}
