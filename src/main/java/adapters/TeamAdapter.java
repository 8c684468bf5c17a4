/*
 * Shows teams as rows with a Persian name and a Glide-loaded logo. Tapping a row starts
 * TeamActivity with that Team under the "TEAM" extra. The constructor's context is used both to
 * load images and to start the activity.
 */
package adapters;

import Predict.Team;

import Utils.Fonts;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.jalneren.capitan.R;

import java.util.ArrayList;

import teams.TeamActivity;

/**
 * Horizontal strip of teams (logo and Persian name); a tap opens the team's screen.
 */
public class TeamAdapter extends RecyclerView.Adapter<TeamAdapter.TeamViewHolder> {

    private ArrayList<Team> teams;
    private Context context;

    public TeamAdapter(ArrayList<Team> teams, Context context) {
        this.teams = teams;
        this.context = context;
    }

    @NonNull
    @Override
    public TeamViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.team_item_layout, parent, false);
        return new TeamViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TeamViewHolder holder, int position) {
        // Declared final so the anonymous click listener can capture it. Each bind sets a new
        // listener, which replaces the one from the row's previous position, so a recycled row
        // opens the team it now shows.
        final Team team = teams.get(position);
        holder.name.setText(team.getPersianName());
        Glide.with(context).load(team.getLogoPath()).into(holder.logo);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, TeamActivity.class);
                // TeamActivity has to read the Team back under this same "TEAM" key.
                intent.putExtra("TEAM", team);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return teams.size();
    }

    class TeamViewHolder extends RecyclerView.ViewHolder {
        ImageView logo;
        TextView name;

        TeamViewHolder(View itemView) {
            super(itemView);
            logo = (ImageView) itemView.findViewById(R.id.team_item_logo);
            name = (TextView) itemView.findViewById(R.id.team_item_name);
            // The typeface is applied once when the holder is created, not on each bind.
            name.setTypeface(Fonts.get_iran_sans_font(context));
        }
    }
}
