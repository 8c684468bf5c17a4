/*
 * Shows seasons in a RecyclerView, one row per season with a name and an image. The RecyclerView
 * callbacks delegate to createSeasonHolder, which inflates a row, and to bindSeasonHolder, which
 * fills it from the season at that index. The constructor stores the list itself rather than a
 * copy, so later changes to it show up once the adapter is notified.
 */
package adapters;

import Predict.Season;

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

public class SeasonAdapter extends RecyclerView.Adapter<SeasonAdapter.SeasonViewHolder> {

    /**
     * Read directly by the count and by binding, so it must be non-null before the RecyclerView
     * first asks for the count.
     */
    private ArrayList<Season> seasons;
    private Context context;

    public SeasonAdapter(Context context, ArrayList<Season> seasons){
        this.context = context;
        this.seasons = seasons;
    }

    @Override
    public int getItemCount() {
        return seasons.size();
    }

    @Override
    @NonNull
    public SeasonViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createSeasonHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull SeasonViewHolder holder, int position) {
        bindSeasonHolder(holder, position);
    }

    public void bindSeasonHolder(@NonNull SeasonViewHolder holder, int position){
        Season season = seasons.get(position);

        // The literal text "null" marks a missing description, and the season name is shown in its
        // place; a description of "null" with a name "Winter" displays "Winter".
        holder.nameText.setText(season.getDescription().equals("null")?season.getName():season.getDescription());
        holder.nameText.setTypeface(Fonts.get_iran_sans_fa_num_font(context));

        // A slug other than the text "null" is used as the Glide image source. Otherwise the
        // bundled icon is set, which also replaces an image left on a recycled row.
        if(!season.getSlug().equals("null"))
            Glide.with(context).load(season.getSlug()).into(holder.imageView);
        else
            holder.imageView.setImageResource(R.drawable.icon);
    }

    @NonNull
    public SeasonViewHolder createSeasonHolder(@NonNull ViewGroup parent, int viewType){
        // Passing attachToRoot false lets the RecyclerView attach the row itself while the
        // parent's layout params still apply.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.select_season_recycler_view_item, parent, false);
        return new SeasonViewHolder(view);
    }

    /**
     * Holds the two views each bind fills, so findViewById runs once per holder instead of once
     * per bind.
     */
    public class SeasonViewHolder extends RecyclerView.ViewHolder{

        TextView nameText;
        ImageView imageView;

        public SeasonViewHolder(View itemView) {
            super(itemView);

            nameText = (TextView) itemView.findViewById(R.id.select_season_season_name);
            imageView = (ImageView) itemView.findViewById(R.id.select_season_season_image);
        }
    }
}
