package predicts.Winners;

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

/**
 * Fills the grid cells for one lottery's winners, with an avatar through Glide, a name picked by
 * fallback, and a score with a label. LotteryAdapter creates a new instance each time it binds a
 * lottery, passing that lottery's winner list.
 */
public class WinnerAdapter extends RecyclerView.Adapter {
    private Context context;
    private ArrayList<Winner> winners;

    public WinnerAdapter(Context context, ArrayList<Winner> winners){
        this.context = context;
        this.winners = winners;
    }

    @Override
    public int getItemCount() {
        // The list is used as given, so a null list would fail here. LotteryAdapter only creates
        // this adapter for a non-empty list.
        return winners.size();

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createWinnerHolder(parent,viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createWinnerHolder only returns WinnerViewHolder instances.
        bindWinner((WinnerViewHolder)holder,position);

    }

    // Prefers the username, then the full name, else shows a guest label
    private void bindName(WinnerViewHolder holder,Winner winner){

        // "null" is the text the fragment stores for a JSON null. For example, username "null"
        // with fullname "x" shows "x", and both "null" shows the guest label.
        if(!winner.getUsername().equals("null"))
            holder.nameView.setText(winner.getUsername());

        else if(!winner.getFullname().equals("null"))
            holder.nameView.setText(winner.getFullname());

        else
            holder.nameView.setText(" کاربر مهمان ");
    }

    private void bindScore(WinnerViewHolder holder,Winner winner){

        // The score stays a string, so "120" becomes "120" followed by the fixed label, with no
        // number parsing.
        String score = winner.getScore() + " امتیاز ";

        holder.scoreView.setText(score);
    }

    public void bindWinner(WinnerViewHolder holder,int position){
        Winner winner = winners.get(position);

        // The avatar is loaded on every bind, replacing whatever a recycled cell showed before.
        Glide.with(context).load(winner.getAvatarPath()).into(holder.avatarView);

        bindName(holder,winner);
        bindScore(holder,winner);
    }

    public WinnerViewHolder createWinnerHolder(ViewGroup parent, int viewType){
        // attachToRoot is false because the grid RecyclerView attaches each cell itself.
        return new WinnerViewHolder(LayoutInflater.from(context).inflate(R.layout.winner_list_item_layout,parent,false));
    }

    /**
     * This is an inner class so it can reach the adapter's context when setting fonts.
     */
    public class WinnerViewHolder extends RecyclerView.ViewHolder{
        TextView nameView;
        TextView scoreView;
        CircleImageView avatarView;

        public WinnerViewHolder(View itemView) {
            super(itemView);

            avatarView = (CircleImageView) itemView.findViewById(R.id.winner_item_avatar);
            nameView = (TextView) itemView.findViewById(R.id.winner_item_name);
            scoreView = (TextView) itemView.findViewById(R.id.winner_item_score);

            nameView.setTypeface(Fonts.get_iran_sans_font(context));
            scoreView.setTypeface(Fonts.get_iran_sans_fa_num_font(context));
        }
    }
}
