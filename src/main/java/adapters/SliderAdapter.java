/*
 * Builds the pages of an image slider from slides that each carry an image, a title and a link.
 * instantiateItem inflates a page, loads its image through Glide, adds it to the container and
 * returns the view as the page key. isViewFromObject compares that key by identity, and
 * destroyItem removes it. A tap chooses by link: a numeric link is taken as a news id for the news
 * screen, and any other link goes to the system as a URI.
 */
package adapters;

import Utils.Fonts;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.jalneren.capitan.R;

import java.util.ArrayList;

import me.grantland.widget.AutofitTextView;

import news.Slide;
import news.VideoNewsActivity;

public class SliderAdapter extends PagerAdapter {

    private ArrayList<Slide> slides;
    private LayoutInflater inflater;
    private Context context;

    public SliderAdapter(Context context, ArrayList<Slide> slides) {
        this.context = context;
        this.slides = slides;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Matches an optional minus sign, digits and an optional fraction, so "42", "-7" and "3.5"
     * pass while "abc" fails.
     */
    private static boolean isNumeric(String str){
        return str.matches("-?\\d+(\\.\\d+)?");
    }

    @Override
    public int getCount() {
        return slides.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Holds because instantiateItem returns the page view itself as the key object.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // Inflated without a parent, so the item layout's root layout params are not applied; the
        // view is added to the container further down.
        View view = inflater.inflate(R.layout.slider_item_layout,null);

        ImageView imageView = (ImageView) view.findViewById(R.id.slider_item_image);
        AutofitTextView textView = (AutofitTextView) view.findViewById(R.id.slider_item_title);

        Glide.with(context).load(slides.get(position).getImageUrl()).centerCrop().into(imageView);
        textView.setText(slides.get(position).getTitle());

        textView.setTypeface(Fonts.get_iran_sans_font(context));

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The position is captured when the page is built, but the list is read again at
                // tap time, so the slide shown is whatever sits at that index then. The catch
                // below handles an index past the end of the list by showing a short toast.
                if(isNumeric(slides.get(position).getLink())){
                    try {
                        Slide slide = slides.get(position);
                        Intent intent = new Intent(context, VideoNewsActivity.class);
                        // Every slide opens the news screen, which shows news with or without a
                        // video.
                        if(slide.isVideo())
                            intent = new Intent(context, VideoNewsActivity.class);

                        // The numeric link string goes out under the "NEWS_ID" extra, the same key
                        // VideoListAdapter uses to open an item.
                        intent.putExtra("NEWS_ID",slides.get(position).getLink());
                        context.startActivity(intent);
                    }catch (IndexOutOfBoundsException exception){
                        Toast.makeText(context,"خبر یافت نشد",Toast.LENGTH_SHORT).show();
                    }
                }else {
                    // A non-numeric link, such as a web address, goes to whatever app handles
                    // ACTION_VIEW. If none does, ActivityNotFoundException is caught and a toast
                    // is shown.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(slides.get(position).getLink()));
                    try {
                        context.startActivity(browserIntent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(context, "wrong link", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Index 0 puts the page first among the container's children; the pager places pages on
        // screen itself.
        container.addView(view,0);

        return view;
    }

    // Removes the page view from the pager
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }
}
