/*
 * Reads the team from the "TEAM" extra into the statics team and teamId before super.onCreate, so
 * tab fragments restored inside that call can read them. It then shows the logo, loaded by Glide,
 * or the app icon, and the name with an English fallback. Finally it links a three-page pager
 * (news, players, honors) to the tab layout.
 */
package teams;

import Predict.Team;

import Utils.Fonts;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.jalneren.capitan.R;

import favorites.FavoritesPagerAdapter;

import teams.honors.TeamHonorsFragment;
import teams.news.TeamNewsFragment;
import teams.teamPlayers.TeamPlayersFragment;

/**
 * A team's page: logo and name above three tabs (news, players, honors). The team comes in the
 * "TEAM" extra and is kept in the statics the tabs read.
 */
public class TeamActivity extends AppCompatActivity {

    public static Team team;
    public static String teamId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        team = getIntent().getParcelableExtra("TEAM");
        teamId = team.getId();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.team_activity_layout);

        ImageView logo = (ImageView) findViewById(R.id.team_activity_logo);
        // The text "null" means there is no logo path. A real path is loaded by Glide
        // asynchronously into the image view.
        if (!team.getLogoPath().equals("null"))
            Glide.with(this).load(team.getLogoPath()).into(logo);
        else
            logo.setImageResource(R.drawable.icon);

        TextView name = (TextView) findViewById(R.id.team_activity_name);
        name.setTypeface(Fonts.get_iran_sans_bold_font(this));
        // Falls back to getName() when the Persian name is the text "null".
        name.setText(team.getPersianName().equals("null") ? team.getName() : team.getPersianName());

        TabLayout tabLayout = (TabLayout) findViewById(R.id.team_activity_tab_layout);
        ViewPager viewPager = (ViewPager) findViewById(R.id.team_activity_viewpager);

        FavoritesPagerAdapter adapter = new FavoritesPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new TeamNewsFragment(), getString(R.string.team_news));
        adapter.addFragment(new TeamPlayersFragment(), getString(R.string.team_players));
        adapter.addFragment(new TeamHonorsFragment(), getString(R.string.team_honors));
        viewPager.setAdapter(adapter);
        // With three pages, a limit of 2 keeps every page alive from any position, so switching
        // tabs never recreates a page or its loaded content.
        viewPager.setOffscreenPageLimit(2);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // setupWithViewPager builds the tabs from the pager's adapter and keeps the selection in
        // step with the pager in both directions.
        tabLayout.setupWithViewPager(viewPager);
    }
}
