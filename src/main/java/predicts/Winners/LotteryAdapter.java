/*
 * Shows each lottery as one row with its title, its image loaded through Glide, and either a
 * nested three-column grid of winners or a start-date line. The list is held by reference and not
 * copied, so the caller's changes appear after notifyDataSetChanged. createLotteryHolder builds
 * the holders, and bindLottery fills them in.
 */
package predicts.Winners;

import Utils.Fonts;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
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
 * Because the adapter type is raw, onBindViewHolder receives the base ViewHolder type and must
 * cast it.
 */
public class LotteryAdapter extends RecyclerView.Adapter{
    private Context context;
    private ArrayList<Lottery> lotteries;

    public LotteryAdapter(Context context, ArrayList<Lottery> lotteries){
        this.context = context;
        this.lotteries = lotteries;
    }

    @Override
    public int getItemCount() {
        return lotteries.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createLotteryHolder(parent,viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // The cast holds because createLotteryHolder is the only place holders are made, and it
        // returns a LotteryViewHolder for every view type.
        bindLottery((LotteryViewHolder)holder,position);
    }

    public void bindLottery(@NonNull LotteryViewHolder holder, int position){

        Lottery lottery = lotteries.get(position);

        holder.titleView.setText(lottery.getTitle());

        // A missing image reaches here as the text "null", which is what the fragment's getString
        // returns for a JSON null. When there is no image, Glide.clear drops any picture a
        // recycled holder still shows.
        if(!lottery.getImagePath().equals("null")&&lottery.getImagePath()!=null)
            Glide.with(context).load(lottery.getImagePath()).into(holder.imageView);
        else
            Glide.clear(holder.imageView);

        // A lottery with null winners, which happens when its "winners" value was not an object,
        // or with an empty list shows the start date. One winner or more shows the grid.
        if(lottery.getWinners()!=null&&lottery.getWinners().size()>0) {

            // Holders are recycled, so each branch sets both the start date and the winners list,
            // and a reused holder keeps nothing of the previous lottery.
            holder.startDateView.setVisibility(View.GONE);

            // A new WinnerAdapter and layout manager are made on every bind, so nothing of another
            // lottery's grid is reused.
            WinnerAdapter winnerAdapter = new WinnerAdapter(context, lottery.getWinners());
            // The grid has three columns, so seven winners fill three rows of 3, 3 and 1.
            GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 3, RecyclerView.VERTICAL, false);

            holder.winnersView.setAdapter(winnerAdapter);
            holder.winnersView.setLayoutManager(gridLayoutManager);
        }
        else{
            // A fixed label comes first and the raw start_at string is added after it,
            // unformatted.
            String title = " تاریخ شروع : ";
            title += lottery.getStartAt();

            holder.startDateView.setText(title);
            holder.startDateView.setVisibility(View.VISIBLE);
            holder.winnersView.setAdapter(null);
        }
    }

    @NonNull
    public LotteryViewHolder createLotteryHolder(@NonNull ViewGroup parent, int viewType){
        // attachToRoot is false because the RecyclerView attaches the row itself. The parent is
        // passed only so the layout's parameters apply.
        return new LotteryViewHolder(LayoutInflater.from(context).inflate(R.layout.lottery_list_item_layout,parent,false));
    }

    /**
     * This is an inner class rather than a static one so the constructor can use the adapter's
     * context to load fonts.
     */
    public class LotteryViewHolder extends RecyclerView.ViewHolder{
        TextView titleView;
        TextView startDateView;
        ImageView imageView;
        RecyclerView winnersView;

        public LotteryViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.lottery_item_title);
            startDateView = (TextView) itemView.findViewById(R.id.lottery_item_start_date);
            imageView = (ImageView) itemView.findViewById(R.id.lottery_item_image);
            startDateView.setTypeface(Fonts.get_iran_sans_fa_num_font(context));

            winnersView = (RecyclerView) itemView.findViewById(R.id.lottery_item_recycler_view);
            titleView.setTypeface(Fonts.get_iran_sans_font(context));
        }
    }
}
