/*
 * Serves a fixed set of fragments to a ViewPager, each paired with a tab title by its shared index
 * in two parallel lists.
 */
package favorites;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class FavoritesPagerAdapter extends FragmentPagerAdapter {

    /**
     * Index i here matches index i in titles; addFragment is the only writer and appends to both,
     * which keeps them aligned.
     */
    private final List<Fragment> fragments = new ArrayList<>();

    private final List<String> titles = new ArrayList<>();

    public FavoritesPagerAdapter (FragmentManager fm)
    {
        super ( fm );
    }

    @Override
    public int getCount ()
    {
        return fragments.size();
    }

    @Override
    public Fragment getItem (int i)
    {
        // Returns the stored instance; an out-of-range index throws IndexOutOfBoundsException.
        return fragments.get(i);
    }

    public void addFragment(Fragment fragment, String title){
        fragments.add(fragment);

        titles.add(title);
    }

    @Override
    public CharSequence getPageTitle (int position)
    {
        return titles.get ( position );
    }
}
