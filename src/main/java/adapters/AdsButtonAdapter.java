/*
 * Shows one button per AdsButton, labelled with its name. Every button in this adapter opens the
 * same ad address, built from adId rather than from the button, through an ACTION_VIEW intent, so
 * the system picks the app that handles the link.
 */
package adapters;

import Utils.Fonts;
import Utils.Server;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.jalneren.capitan.R;

import java.util.ArrayList;

import news.AdsButton;

/**
 * Buttons of a news ad; each opens the ad's click-through address in the browser.
 */
public class AdsButtonAdapter extends RecyclerView.Adapter<AdsButtonAdapter.ButtonViewHolder> {

    private Context context;
    private ArrayList<AdsButton> buttons;
    /**
     * Id of the ad all these buttons belong to; it is the only varying part of the click URL.
     */
    private String adId;

    public AdsButtonAdapter(Context context, ArrayList<AdsButton> buttons, String adId) {
        this.context = context;
        this.buttons = buttons;
        this.adId = adId;
    }

    @NonNull
    @Override
    public ButtonViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ads_button_item_layout, parent, false);
        return new ButtonViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ButtonViewHolder holder, int position) {
        holder.button.setText(buttons.get(position).getName());
        holder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For adId "7" this is domain + "/api/v1/ads/7/url", the same pattern NewsAdapter
                // uses for ad images.
                String url = Server.domain + Server.api + "/ads/" + adId + "/url";
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
    }

    @Override
    public int getItemCount() {
        return buttons.size();
    }

    /**
     * Non-static so it can reach the adapter's context for the font.
     */
    class ButtonViewHolder extends RecyclerView.ViewHolder {
        Button button;

        ButtonViewHolder(View itemView) {
            super(itemView);
            button = (Button) itemView.findViewById(R.id.ads_button_item);
            button.setTypeface(Fonts.get_iran_sans_font(context));
        }
    }
}
