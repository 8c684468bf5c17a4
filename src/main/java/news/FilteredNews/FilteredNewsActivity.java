package news.FilteredNews;

import Utils.Fonts;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.jalneren.capitan.R;

import favorites.FavoritesPagerAdapter;

/**
 * News of one filter (e.g. a category) in two tabs: newest and most viewed.
 */
public class FilteredNewsActivity extends AppCompatActivity {

    /**
     * Read by MostNewFragment and MostViewFragment to build their request URLs.
     */
    public static String filterType;
    /**
     * Both fields are static, so opening a second filtered screen overwrites the values that
     * fragments of the first one read.
     */
    public static String filterId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filtered_news_activity_layout);

        // Set before the pager is attached, because the fragments load as soon as their views exist.
        filterType = getIntent().getStringExtra("FILTER");
        filterId = getIntent().getStringExtra("ID");

        TextView title = (TextView) findViewById(R.id.filtered_news_title);
        // A missing "TITLE" extra shows an empty title.
        title.setText(getIntent().getStringExtra("TITLE"));
        title.setTypeface(Fonts.get_iran_sans_bold_font(this));
        findViewById(R.id.filtered_news_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        TabLayout tabLayout = (TabLayout) findViewById(R.id.filtered_news_tab_layout);
        ViewPager viewPager = (ViewPager) findViewById(R.id.filtered_news_view_pager);
        // The tab order follows the add order, so newest comes first and most viewed second.
        FavoritesPagerAdapter adapter = new FavoritesPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new MostNewFragment(), getString(R.string.filtered_news_newest));
        adapter.addFragment(new MostViewFragment(), getString(R.string.filtered_news_most_viewed));
        viewPager.setAdapter(adapter);
        // This runs after setAdapter, so the tabs take their titles from the adapter.
        tabLayout.setupWithViewPager(viewPager);
    }
}
