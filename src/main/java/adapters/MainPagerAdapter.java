/*
 * Supplies a fixed number of tab pages to a view pager and builds a new fragment each time the
 * pager asks for a position. The count comes from the constructor, not from the switch, so it
 * decides how many of the mapped pages can be reached. Positions 0 to 4 map to videos,
 * predictions, news, live and headlines, and any other position falls back to a news page.
 */
package adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import headline.HeadlinesFragment;
import Live.LiveFragment;
import news.NewsFragment;
import Predict.PredictFragment;
import videos.VideosFragment;

public class MainPagerAdapter extends FragmentPagerAdapter {

    /**
     * Number of pages the pager shows, e.g. 3 makes only positions 0 to 2 reachable.
     */
    private int pageCount;

    public MainPagerAdapter(FragmentManager fm, int pageCount) {
        super(fm);
        this.pageCount = pageCount;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public Fragment getItem(int position) {
        // This fallback is built on every call, even when a case below returns. It is only
        // returned for positions outside 0 to 4, such as 7 or -1.
        NewsFragment defaultFragment = new NewsFragment();
        switch (position) {
            case 0:
                return new VideosFragment();

            case 1:
                return new PredictFragment();

            case 2:
                return new NewsFragment();

            case 3:
                return new LiveFragment();

            case 4:
                return new HeadlinesFragment();
        }

        return defaultFragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
    }
}
