/*
 * Shows a mixed list of players and section headings in a RecyclerView, using one row layout for
 * each kind. getItemViewType picks the row type from the runtime class of each entry: Player
 * entries get the player row, and anything else gets the heading row. onBindViewHolder then casts
 * the entry back to Player or String to match. The list passed to the constructor is kept by
 * reference, so its owner can change its contents and call notifyDataSetChanged without making a
 * new adapter.
 */
package teams.teamPlayers;

import Utils.Fonts;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.jalneren.capitan.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class TeamPlayersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * View type codes returned by getItemViewType and switched on in both onCreateViewHolder and
     * onBindViewHolder.
     */
    private final int TYPE_PLAYER = 0, TYPE_SEPARATOR = 1;
    private ArrayList<Object> items = new ArrayList<>();

    public TeamPlayersAdapter(Context context , ArrayList<Object> items){
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Any entry that is not a Player is treated as a heading, and onBindViewHolder casts it to
        // String, so every non-Player entry in the list must be a String.
        if (items.get(position) instanceof Player)
            return TYPE_PLAYER;
        else
            return TYPE_SEPARATOR;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType){
            case TYPE_PLAYER :
                View playerView = LayoutInflater.from(context).inflate(R.layout.team_players_item_layout , parent , false);
                return new PlayerViewHolder(playerView);
            case TYPE_SEPARATOR:
                View separatorView = LayoutInflater.from(context).inflate(R.layout.team_players_separator_item_layout , parent , false);
                return new SeparatorViewHolder(separatorView);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Switches on the type the holder was created for, which getItemViewType set from the
        // entry at this position.
        switch (holder.getItemViewType()){
            case TYPE_PLAYER:
                Player player = (Player) items.get(position);
                bindPlayer((PlayerViewHolder) holder , player);
                break;
            case TYPE_SEPARATOR:
                String title = (String) items.get(position);
                bindSeparator((SeparatorViewHolder) holder , title);
                break;
        }

    }

    private void bindSeparator(SeparatorViewHolder holder , String title){
        holder.title.setText(title);
    }

    private void bindPlayer(PlayerViewHolder holder , Player player){
        holder.name.setText(player.getName());
        // Glide loads the image asynchronously into the circular view, so a recycled holder gets
        // this player's image once the load completes.
        Glide.with(context).load(player.getImagePath()).into(holder.image);
    }

    public class PlayerViewHolder extends RecyclerView.ViewHolder{
        CircleImageView image;
        TextView name;
        public PlayerViewHolder(View itemView) {
            super(itemView);
            image = (CircleImageView) itemView.findViewById(R.id.team_player_item_image);
            name = (TextView) itemView.findViewById(R.id.team_player_item_name);
            // The holders are inner classes so they can use the adapter's context to look up the
            // font from Fonts.
            name.setTypeface(Fonts.get_iran_sans_font(context));
        }
    }

    public class SeparatorViewHolder extends RecyclerView.ViewHolder{
        TextView title;
        public SeparatorViewHolder(View itemView) {
            super(itemView);
            title =(TextView) itemView.findViewById(R.id.team_players_separator_title);
            title.setTypeface(Fonts.get_iran_sans_font(context));
        }
    }
}
