/*
 * Builds a three-page ViewPager with a TabLayout above it, reusing FavoritesPagerAdapter to hold
 * the forecasts, scores and winners fragments, then applies the app font to the tab labels.
 */
package predicts;

import Utils.Fonts;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalneren.capitan.R;

import favorites.FavoritesPagerAdapter;

import predicts.MyForecasts.ForecastsFragment;
import predicts.MyScores.ScoresFragment;
import predicts.Winners.WinnersFragment;

/**
 * The user's forecasts, scores and the lottery winners, in three tabs.
 */
public class PredictsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.predicts_activity_layout);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.predicts_tab_layout);
        ViewPager viewPager = (ViewPager) findViewById(R.id.predicts_view_pager);

        FavoritesPagerAdapter adapter = new FavoritesPagerAdapter(getSupportFragmentManager());
        // The order of the addFragment calls fixes the page order (index 0 forecasts, 1 scores, 2
        // winners), and setCurrentItem below depends on it.
        adapter.addFragment(new ForecastsFragment(), "پیش‌بینی‌ها");
        adapter.addFragment(new ScoresFragment(), "امتیازها");
        adapter.addFragment(new WinnersFragment(), "برندگان");
        viewPager.setAdapter(adapter);
        // Opens on the scores tab: the other two load when first made visible, which needs their views.
        viewPager.setCurrentItem(1);
        // Keeps all three pages alive, so switching tabs does not reload them.
        viewPager.setOffscreenPageLimit(2);
        // Moves the tab indicator as the pages are swiped.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        // Creates the tabs from the adapter's titles, so setTabFonts must run after this line or
        // it would find no tab labels.
        tabLayout.setupWithViewPager(viewPager);
        setTabFonts(tabLayout);
    }

    /**
     * Assumes the tab views are the children of the TabLayout's first child and sets the font on
     * each TextView inside them. A different view tree would make the casts throw.
     */
    private void setTabFonts(TabLayout tabLayout) {
        ViewGroup tabs = (ViewGroup) tabLayout.getChildAt(0);
        for (int j = 0; j < tabs.getChildCount(); j++) {
            ViewGroup tab = (ViewGroup) tabs.getChildAt(j);
            for (int i = 0; i < tab.getChildCount(); i++) {
                View child = tab.getChildAt(i);
                if (child instanceof TextView)
                    ((TextView) child).setTypeface(Fonts.get_iran_sans_font(this));
            }
        }
    }
}
