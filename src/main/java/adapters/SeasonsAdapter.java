/*
 * Binds a list of Season objects to chip views. Each bind picks a display name, loads the season
 * image with Glide or falls back to a bundled icon, and styles the chip from the season's selected
 * flag. The selection lives on the Season objects, so a caller that changes it must notify the
 * adapter before the chip redraws.
 */
package adapters;

import Live.Season;

import Utils.Fonts;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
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
 * Live tab's season chips. The list is the caller's own; the selected chip is highlighted.
 */
public class SeasonsAdapter extends RecyclerView.Adapter<SeasonsAdapter.SeasonViewHolder> {

    /**
     * This is the caller's list object, kept by reference and not copied. Changes the caller makes
     * to it show up once the adapter is notified.
     */
    private ArrayList<Season> seasons;
    /**
     * Used for Glide, for colour and drawable lookups, and for the typeface set in each view
     * holder.
     */
    private Context context;

    public SeasonsAdapter(ArrayList<Season> seasons, Context context){
        this.seasons = seasons;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return seasons.size();
    }

    @Override
    @NonNull
    public SeasonViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.live_season_item_layout, parent, false);
        return new SeasonViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SeasonViewHolder holder, int position) {
        Season season = seasons.get(position);

        // A Persian name equal to the text "null" counts as absent, and the plain name is shown
        // instead.
        holder.nameText.setText(season.getPersianName().equals("null") ? season.getName() : season.getPersianName());

        // The same "null" text check applies to the image. The else branch is needed because
        // holders are recycled; without it a chip could keep the previous season's picture.
        if (!season.getImagePath().equals("null"))
            Glide.with(context).load(season.getImagePath()).into(holder.imageView);
        else
            holder.imageView.setImageResource(R.drawable.icon);

        // Both branches set the text colour and the background, because a recycled holder may
        // still carry the other state's style.
        if (season.isSelected()) {
            holder.nameText.setTextColor(ContextCompat.getColor(context, R.color.white));
            holder.itemView.setBackground(ContextCompat.getDrawable(context, R.drawable.selected_day_background));
        } else {
            holder.nameText.setTextColor(ContextCompat.getColor(context, R.color.dark_grey));
            holder.itemView.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
        }
    }

    public class SeasonViewHolder extends RecyclerView.ViewHolder{

        TextView nameText;
        ImageView imageView;

        public SeasonViewHolder(View itemView) {
            super(itemView);

            nameText = (TextView) itemView.findViewById(R.id.live_season_name);
            // The typeface is set once per holder here, not on every bind.
            nameText.setTypeface(Fonts.get_iran_sans_font(context));
            imageView = (ImageView) itemView.findViewById(R.id.live_season_image);
        }
    }
}
