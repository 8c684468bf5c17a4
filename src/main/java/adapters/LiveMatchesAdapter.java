/*
 * Feeds an ExpandableListView with one group row per Fixture, showing both teams, the score and
 * the match state, and one child row for each of that fixture's FixtureEvent entries. Missing
 * values arrive as the literal string "null". The helpers at the end turn them into fallbacks: the
 * English team name, the app icon as logo, a "?" score, or a minute with no stoppage time. Ids are
 * plain positions and hasStableIds is false.
 */
package adapters;

import Live.Fixture;
import Live.FixtureEvent;
import Live.Team;

import Utils.Fonts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.jalneren.capitan.R;

import java.util.ArrayList;

/**
 * One group per fixture with its goals and cards as children.
 */
public class LiveMatchesAdapter extends BaseExpandableListAdapter {

    private Context context;
    private ArrayList<Fixture> fixtures;

    public LiveMatchesAdapter(Context context, ArrayList<Fixture> fixtures) {
        this.context = context;
        this.fixtures = fixtures;
    }

    @Override
    public int getGroupCount() {
        return fixtures.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return fixtures.get(groupPosition).getEvents().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return fixtures.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return fixtures.get(groupPosition).getEvents().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A recycled convertView is reused, and every text and image below is set on each call, so
        // nothing from the previous fixture remains.
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.live_match_group_layout, parent, false);
        Fixture fixture = fixtures.get(groupPosition);

        bindTeam(fixture.getHomeTeam(), (TextView) view.findViewById(R.id.live_match_local_name), (ImageView) view.findViewById(R.id.live_match_local_logo));
        bindTeam(fixture.getAwayTeam(), (TextView) view.findViewById(R.id.live_match_visitor_name), (ImageView) view.findViewById(R.id.live_match_visitor_logo));

        TextView score = (TextView) view.findViewById(R.id.live_match_score);
        score.setTypeface(Fonts.get_iran_sans_fa_num_bold_font(context));
        // Example: scores "1" and "1" with penalties "3" and "4" read "1 (3) - 1 (4)"; a score of
        // "null" reads "?".
        score.setText(withPenalty(fixture.getLocalScore(), fixture.getLocalPenaltyScore()) + " - " + withPenalty(fixture.getVisitorScore(), fixture.getVisitorPenaltyScore()));

        TextView status = (TextView) view.findViewById(R.id.live_match_status);
        status.setTypeface(Fonts.get_iran_sans_fa_num_font(context));
        String state = fixture.getStatus();
        // "NS" shows the kick-off value, "LIVE" shows the running minute, and any other status
        // string is shown as it comes.
        if (state.equals("NS"))
            status.setText(fixture.getKickOff());
        else if (state.equals("LIVE"))
            status.setText(minute(fixture.getMinute(), fixture.getExtraMinute()));
        else
            status.setText(state);
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.live_match_event_layout, parent, false);
        FixtureEvent event = fixtures.get(groupPosition).getEvents().get(childPosition);
        // Any side other than "local" goes in the visitor column. The other column gets an empty
        // string so that recycled rows are cleared.
        boolean local = event.getSide().equals("local");

        TextView localPlayer = (TextView) view.findViewById(R.id.live_event_local_player);
        TextView visitorPlayer = (TextView) view.findViewById(R.id.live_event_visitor_player);
        localPlayer.setTypeface(Fonts.get_iran_sans_font(context));
        visitorPlayer.setTypeface(Fonts.get_iran_sans_font(context));
        localPlayer.setText(local ? event.getPlayerName() : "");
        visitorPlayer.setText(local ? "" : event.getPlayerName());

        TextView minute = (TextView) view.findViewById(R.id.live_event_minute);
        minute.setTypeface(Fonts.get_iran_sans_fa_num_font(context));
        minute.setText(minute(event.getMinute(), event.getExtraMinute()));

        String type = event.getType();
        ImageView icon = (ImageView) view.findViewById(R.id.live_event_icon);
        // "redcard" and "yellowred" both show the red card, and every type not matched here, not
        // only goals, shows the goal icon.
        if (type.equals("yellowcard"))
            icon.setImageResource(R.drawable.yellow_card);
        else if (type.equals("redcard") || type.equals("yellowred"))
            icon.setImageResource(R.drawable.red_card);
        else
            icon.setImageResource(R.drawable.goal);
        return view;
    }

    private void bindTeam(Team team, TextView name, ImageView logo) {
        name.setTypeface(Fonts.get_iran_sans_font(context));
        // Falls back to getName only when the Persian name is the string "null".
        name.setText(team.getPersianName().equals("null") ? team.getName() : team.getPersianName());
        // Glide loads the logo from its path. Without a path, the app icon is set, so a reused
        // view does not keep another team's logo.
        if (!team.getLogoPath().equals("null"))
            Glide.with(context).load(team.getLogoPath()).into(logo);
        else
            logo.setImageResource(R.drawable.icon);
    }

    private String withPenalty(String score, String penalty) {
        String text = score.equals("null") ? "?" : score;
        // Penalties are added in brackets only when present: "2" and "5" give "2 (5)", and "null"
        // and "null" give "?".
        return penalty.equals("null") ? text : text + " (" + penalty + ")";
    }

    private String minute(String minute, String extra) {
        // Stoppage time is joined with a plus sign and a minute mark is added: "45" and "2" give
        // "45+2'", and "90" and "null" give "90'".
        return (extra.equals("null") ? minute : minute + "+" + extra) + "'";
    }
}
