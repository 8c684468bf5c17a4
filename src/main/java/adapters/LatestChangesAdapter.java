/*
 * Turns one flat list of strings into rows: a string is a header row if the same text appears in
 * headers and a change row otherwise. Both row kinds share ChangeViewHolder and differ only in the
 * layout inflated for them.
 */
package adapters;

import Utils.Fonts;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalneren.capitan.R;

import java.util.ArrayList;

/**
 * Rows of the latest changes dialog: a version header for each item found in headers, a bulleted
 * change line for every other item.
 */
public class LatestChangesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int HEADER = 0, CHANGE = 1;
    private Context context;
    private ArrayList<String> updates;
    private ArrayList<String> headers;

    public LatestChangesAdapter(Context context, ArrayList<String> updates, ArrayList<String> headers) {
        this.context = context;
        this.updates = updates;
        this.headers = headers;
    }

    @Override
    public int getItemViewType(int position) {
        // List.contains compares with equals, so a change line whose text equals a header is also
        // drawn as a header. The check scans headers once for each row.
        return headers.contains(updates.get(position)) ? HEADER : CHANGE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == HEADER ? R.layout.latest_changes_header_item : R.layout.latest_changes_item;
        return new ChangeViewHolder(LayoutInflater.from(context).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ChangeViewHolder) holder).text.setText(updates.get(position));
    }

    @Override
    public int getItemCount() {
        return updates.size();
    }

    class ChangeViewHolder extends RecyclerView.ViewHolder {
        TextView text;

        ChangeViewHolder(View itemView) {
            super(itemView);
            // Both layouts must contain a TextView with this id, because the same holder serves
            // headers and changes.
            text = (TextView) itemView.findViewById(R.id.latest_changes_item_text);
            text.setTypeface(Fonts.get_iran_sans_font(context));
        }
    }
}
