/*
 * Binds the Score list to rows of the scores layout, one row per entry. The list is held by
 * reference, so items the fragment adds appear once it notifies the adapter. Each row shows a
 * 1-based position, the league name and the score followed by a fixed word; the rank field is not
 * shown.
 */
package predicts.MyScores;

import Utils.Fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalneren.capitan.R;

import java.util.ArrayList;

public class ScoresAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * The same list the fragment fills; its size decides how many rows exist.
     */
    private ArrayList<Score> scores;

    public ScoresAdapter(Context context, ArrayList<Score> scores) {
        this.context = context;
        this.scores = scores;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createScoreViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever makes ScoreViewHolder.
        bindScore((ScoreViewHolder) holder, position);
    }

    public void bindScore(ScoreViewHolder holder, int position) {
        // The Persian name is compared with the text "null", which is what org.json's getString
        // gives for a JSON null.
        Score score = scores.get(position);
        // The number comes from list order, not the rank field: index 0 shows "1".
        holder.positionView.setText(String.valueOf(position + 1));
        // Fall back to the league's original name when no Persian name is set
        holder.leagueNameView.setText(score.getLeaguePersianName().equals("null") ? score.getLeagueName() :
                score.getLeaguePersianName());
        // The score is shown with a fixed word appended after it.
        holder.scoreView.setText(String.valueOf(score.getScore()) + " امتیاز");
    }

    public ScoreViewHolder createScoreViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.my_scores_item_layout, parent, false);
        return new ScoreViewHolder(view);
    }


    @Override
    public int getItemCount() {
        return scores.size();
    }

    /**
     * Non-static so it can reach the adapter's context to load fonts.
     */
    public class ScoreViewHolder extends RecyclerView.ViewHolder {
        TextView positionView;
        TextView leagueNameView;
        TextView scoreView;

        public ScoreViewHolder(View itemView) {
            super(itemView);

            positionView = (TextView) itemView.findViewById(R.id.my_score_item_pos);
            leagueNameView = (TextView) itemView.findViewById(R.id.my_score_item_league_name);
            scoreView = (TextView) itemView.findViewById(R.id.my_score_item_score);

            // Fonts are set once per holder, not on every bind.
            Typeface iransansFont = Fonts.get_iran_sans_font(context);

            // The numeric fields use a separate variant of the font.
            positionView.setTypeface(Fonts.get_iran_sans_fa_num_font(context));
            leagueNameView.setTypeface(iransansFont);
            scoreView.setTypeface(Fonts.get_iran_sans_fa_num_font(context));
        }
    }
}
