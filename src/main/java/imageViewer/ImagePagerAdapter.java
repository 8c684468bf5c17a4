/*
 * Supplies ViewPager pages, one zoomable PhotoView per image, each filled by Picasso from the
 * image's path.
 */
package imageViewer;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.picasso.Picasso;
import com.github.chrisbanes.photoview.PhotoView;

import java.util.ArrayList;

import news.Image;

public class ImagePagerAdapter extends PagerAdapter {

    private Context context;
    private ArrayList<Image> images;

    public ImagePagerAdapter(Context context, ArrayList<Image> images) {
        this.context = context;
        this.images = images;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Each page view is added to the container and also returned as its key. That is why
        // isViewFromObject compares by identity and destroyItem can remove the key directly.
        PhotoView photoView = new PhotoView(container.getContext());
        Picasso.with(context).load(images.get(position).getPath()).into(photoView);
        container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        return photoView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
