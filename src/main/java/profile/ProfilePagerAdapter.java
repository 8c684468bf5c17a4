/*
 * Supplies the profile pager's pages. Position 0 yields a new AboutMeFragment, position 1 a new
 * UserCommentsFragment, and any other position also falls back to an AboutMeFragment. The page
 * count is whatever the caller passes in; ProfileActivity passes 2. FragmentPagerAdapter calls
 * getItem only for positions that have no fragment yet.
 */
package profile;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import profile.aboutme.AboutMeFragment;
import profile.comments.UserCommentsFragment;

public class ProfilePagerAdapter extends FragmentPagerAdapter
{
    private int pageCount;

    /**
     * count is returned as is by getCount and must not exceed the positions getItem handles.
     */
    public ProfilePagerAdapter(FragmentManager fm, int count)
    {
        super(fm);
        this.pageCount = count;
    }

    @Override
    public Fragment getItem(int position)
    {
        AboutMeFragment aboutMeFragment = new AboutMeFragment();

        switch (position)
        {
            case 0:
                return new AboutMeFragment();
            case 1:
                return new UserCommentsFragment();
        }

        return aboutMeFragment;
    }

    @Override
    public int getCount()
    {
        return this.pageCount;
    }
}
