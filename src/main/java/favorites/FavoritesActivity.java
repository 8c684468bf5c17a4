/*
 * Hosts the favourites screen: a swipeable pager with two bookmark lists and a tab strip bound to
 * it. onCreate fills the pager adapter first, then binds the TabLayout, then restyles the tab
 * titles. Each step needs the one before it to have built its views. Pressing back closes the
 * screen with a slide-down exit.
 */
package favorites;

import Utils.Fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalneren.capitan.R;

import favorites.bookmarks.BookmarkedHeadlinesFragment;
import favorites.bookmarks2.BookmarkedNewsFragment;

public class FavoritesActivity extends AppCompatActivity {
    @Override
    public void onBackPressed ()
    {
        finish();
        // Called after finish() so it sets this screen's exit animation; 0 means the screen shown
        // underneath gets no enter animation.
        overridePendingTransition ( 0, R.anim.slide_bottom );
    }

    @Override
    protected void onCreate (@Nullable Bundle savedInstanceState)
    {
        super.onCreate ( savedInstanceState );
        setContentView ( R.layout.favorites_activity_layout );

        TabLayout tabLayout = (TabLayout) findViewById(R.id.favorites_tab_layout);
        ViewPager viewPager = (ViewPager) findViewById(R.id.favorites_viewpager);

        // The adapter must be set before setupWithViewPager, which creates one tab per adapter
        // page from getPageTitle.
        setupPager(viewPager, tabLayout);

        tabLayout.setupWithViewPager(viewPager);
        // Runs last, because the tab views it restyles exist only after setupWithViewPager has
        // built them.
        setTabFonts(tabLayout, getApplicationContext());
    }

    // Applies the app font to every tab title
    private void setTabFonts(TabLayout tabLayout, Context context){
        // Assumes TabLayout's first child is the strip holding one ViewGroup per tab; any other
        // child type makes these casts throw ClassCastException.
        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
        int tabsCount = vg.getChildCount();
        for (int j = 0; j < tabsCount; j++) {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            int tabChildsCount = vgTab.getChildCount();
            for (int i = 0; i < tabChildsCount; i++) {
                View tabViewChild = vgTab.getChildAt(i);
                if (tabViewChild instanceof TextView) {
                    Typeface typeface = Fonts.get_iran_sans_font(context);
                    ((TextView) tabViewChild).setTypeface(typeface);
                }
            }
        }
    }

    private void setupPager(ViewPager viewPager, TabLayout tabLayout){
        FavoritesPagerAdapter adapter = new FavoritesPagerAdapter(getSupportFragmentManager());
        // Insertion order fixes the page positions: the headlines fragment is page 0 and the news
        // fragment is page 1.
        adapter.addFragment(new BookmarkedHeadlinesFragment(), "کیوسک");
        adapter.addFragment(new BookmarkedNewsFragment(), "اخبار");
        viewPager.setAdapter(adapter);
        // The screen opens on page 1, the second tab added.
        viewPager.setCurrentItem(1);
        viewPager.setOffscreenPageLimit(2);
        // Moves the tab indicator in step with swipes of the pager.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
    }
}
