/*
 * Feeds a spinner-style list with the weeks of one season, using its stages when the season is
 * active and its rounds otherwise. getCount and getView both branch on isActive, so the season's
 * active state must not change between counting and drawing. The selected flag is only stored here
 * and read back by callers.
 */
package adapters;

import Predict.Season;

import Utils.Fonts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalneren.capitan.R;

import java.util.ArrayList;

public class SeasonWeekAdapter extends BaseAdapter {

    private Season season;
    private LayoutInflater inflater;
    /**
     * Changed only through setSelected and read through isSelected; drawing rows does not use it.
     */
    private boolean selected;
    private Context context;

    public SeasonWeekAdapter(Season season, Context context) {
        this.season = season;
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setSelected(boolean selected){
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    @Override
    public int getCount() {
        // Counts whichever list getView will label, so an active season with 3 stages gives 3
        // rows.
        ArrayList<?> weekNumbers = season.isActive() ? season.getStages() : season.getRounds();
        return weekNumbers.size();
    }

    @Override
    public Object getItem(int position) {
        // Both item and id are just the position, so callers map a selection back to the stage or
        // round list by index.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Reuses the recycled row when the spinner passes one and inflates only when there is
        // none.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.predict_spinner_item, parent, false);

        TextView textView = (TextView) convertView.findViewById(R.id.league_week_text_view);

        // Active seasons show the stage title, or the stage name when the title is the text
        // "null". Inactive seasons show a fixed prefix followed by the round number, so round 5
        // shows the prefix and then 5.
        String item = season.isActive() ?
                (season.getStages().get(position).getTitle().equals("null") ? season.getStages().get(position).getName() : season.getStages().get(position).getTitle()) :
                "هفته " + season.getRounds().get(position).getNumber();

        textView.setText(item);

        textView.setTypeface(Fonts.get_iran_sans_fa_num_font(context));

        return convertView;
    }
}
