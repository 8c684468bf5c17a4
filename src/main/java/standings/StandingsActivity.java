/*
 * Reads the season from the "SEASON" extra and publishes it as the static selectedLeague, with
 * both playoff flags set to true. It titles the screen and shows a pager whose only page is the
 * playoff bracket fragment.
 */
package standings;

import Live.Season;

import Utils.Fonts;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.jalneren.capitan.R;

import favorites.FavoritesPagerAdapter;

import standings.playoff.PlayoffStandingsFragment;

/**
 * Standings of the season passed in the "SEASON" extra (the live tab's chosen season), shown as
 * its playoff bracket. selectedLeague is set before the page loads.
 */
public class StandingsActivity extends AppCompatActivity {

    public static League selectedLeague;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        Season season = getIntent().getParcelableExtra("SEASON");
        // selectedLeague is set before super.onCreate because fragments restored from a saved
        // state are recreated inside that call and read the static.
        selectedLeague = new League(season.getId(), true, true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.standings_activity_layout);

        TextView title = (TextView) findViewById(R.id.standings_title);
        title.setTypeface(Fonts.get_iran_sans_bold_font(this));
        // The literal text "null" marks a missing Persian name; for example, a season whose
        // Persian name is "null" shows getName() instead.
        title.setText(season.getPersianName().equals("null") ? season.getName() : season.getPersianName());

        ViewPager viewPager = (ViewPager) findViewById(R.id.standings_viewpager);
        FavoritesPagerAdapter adapter = new FavoritesPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new PlayoffStandingsFragment(), getString(R.string.play_off));
        viewPager.setAdapter(adapter);
    }
}
