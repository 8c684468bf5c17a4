/*
 * Fills a RecyclerView from a list of Forecast objects, one inflated row per entry.
 * onCreateViewHolder inflates the row, and the holder finds its views and sets their fonts once.
 * onBindViewHolder then copies the fixture's date, teams and score, the user's goals and the vote
 * statistic into those views for each position. bindTeam is shared by the home and away sides.
 */
package predicts.MyForecasts;

import Predict.Team;

import Utils.Fonts;

import android.content.Context;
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

/**
 * One row per forecast: the two teams, the fixture's score or "-" before kick-off, the user's
 * predicted goals and how the other users voted.
 */
public class ForecastsAdapter extends RecyclerView.Adapter<ForecastsAdapter.ForecastViewHolder> {
    private Context context;
    private ArrayList<Forecast> forecasts;

    /**
     * Keeps the caller's list itself rather than a copy, so changes the caller makes to it appear
     * once the adapter is notified.
     */
    public ForecastsAdapter(Context context, ArrayList<Forecast> forecasts) {
        this.context = context;
        this.forecasts = forecasts;
    }

    @Override
    public int getItemCount() {
        return forecasts.size();
    }

    @NonNull
    @Override
    public ForecastViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ForecastViewHolder(LayoutInflater.from(context).inflate(R.layout.my_forecasts_item_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ForecastViewHolder holder, int position) {
        Forecast forecast = forecasts.get(position);
        // The fixture, its status, its teams and its statistic are used without null checks, so
        // every forecast in the list must carry all of them.
        Fixture fixture = forecast.getFixture();

        holder.dateView.setText(fixture.getDateTime());
        bindTeam(holder.homeNameView, holder.homeLogoView, fixture.getHomeTeam());
        bindTeam(holder.awayNameView, holder.awayLogoView, fixture.getAwayTeam());

        // Status "FT" with scores "2" and "1" shows "2 - 1", while "NS" or "TBA" shows only "-".
        // The status must not be a null reference.
        boolean notStarted = fixture.getStatus().equals("NS") || fixture.getStatus().equals("TBA");
        holder.scoreView.setText(notStarted ? "-" : fixture.getHomeScore() + " - " + fixture.getAwayScore());
        // Prefixes the localized label, so predicted goals 3 and 1 give the label followed by ": 3
        // - 1".
        holder.predictionView.setText(context.getString(R.string.my_forecast_label) + ": " +
                forecast.getHomeGoals() + " - " + forecast.getAwayGoals());

        ForecastStatistic statistic = fixture.getStatistic();
        // Labels the home, draw and away counts in that order, separated by bars.
        holder.statisticView.setText("میزبان " + statistic.getHomeVotes() + " | مساوی " +
                statistic.getDrawVotes() + " | میهمان " + statistic.getAwayVotes());
    }

    /**
     * Shows getName() when the translated name is the text "null", and shows the bundled icon when
     * the logo is the text "null". Otherwise Glide loads the logo into the view.
     */
    private void bindTeam(TextView nameView, ImageView logoView, Team team) {
        nameView.setText(team.getTranslatedName().equals("null") ? team.getName() : team.getTranslatedName());
        if (!team.getLogo().equals("null"))
            Glide.with(context).load(team.getLogo()).into(logoView);
        else
            logoView.setImageResource(R.drawable.icon);
    }

    /**
     * Is an inner class so it can use the adapter's context for fonts, which are set once per
     * holder rather than on every bind.
     */
    public class ForecastViewHolder extends RecyclerView.ViewHolder {
        TextView dateView, homeNameView, awayNameView, scoreView, predictionView, statisticView;
        ImageView homeLogoView, awayLogoView;

        public ForecastViewHolder(View itemView) {
            super(itemView);

            dateView = (TextView) itemView.findViewById(R.id.my_forecast_item_date);
            homeNameView = (TextView) itemView.findViewById(R.id.my_forecast_item_home_name);
            awayNameView = (TextView) itemView.findViewById(R.id.my_forecast_item_away_name);
            scoreView = (TextView) itemView.findViewById(R.id.my_forecast_item_score);
            predictionView = (TextView) itemView.findViewById(R.id.my_forecast_item_prediction);
            statisticView = (TextView) itemView.findViewById(R.id.my_forecast_item_statistic);
            homeLogoView = (ImageView) itemView.findViewById(R.id.my_forecast_item_home_logo);
            awayLogoView = (ImageView) itemView.findViewById(R.id.my_forecast_item_away_logo);

            homeNameView.setTypeface(Fonts.get_iran_sans_font(context));
            awayNameView.setTypeface(Fonts.get_iran_sans_font(context));
            predictionView.setTypeface(Fonts.get_iran_sans_fa_num_font(context));
            statisticView.setTypeface(Fonts.get_iran_sans_fa_num_font(context));
            dateView.setTypeface(Fonts.get_iran_sans_fa_num_font(context));
            scoreView.setTypeface(Fonts.get_iran_sans_fa_num_bold_font(context));
        }
    }
}
