/*
 * Full-screen gallery for a list of images passed in the NEWS_IMAGES extra. The images are shown
 * in a ViewPager with a scrolling page indicator, under a title taken from the TITLE extra.
 * onCreate takes the images from the saved Bundle when present and otherwise from the intent.
 * onSaveInstanceState stores the list and the current page for that path. shareImage downloads the
 * current image, saves it as a PNG, and offers it with the title through a share chooser.
 */
package imageViewer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.jalneren.capitan.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import me.grantland.widget.AutofitTextView;

import news.Image;

import ru.tinkoff.scrollingpagerindicator.ScrollingPagerIndicator;

public class ImageViewerActivity extends AppCompatActivity {

    private Context context;

    private String title;

    private ImageViewerViewPager viewPager;
    private ImagePagerAdapter adapter;
    private ScrollingPagerIndicator indicator;
    private ArrayList<Image> images;

    /**
     * Used on first start. The indicator must already be found in onCreate, because it is attached
     * to the pager here.
     */
    private void loadImages() {
        Intent intent = getIntent();
        images = intent.getParcelableArrayListExtra("NEWS_IMAGES");
        viewPager = findViewById(R.id.image_viewer_view_pager);
        adapter = new ImagePagerAdapter(context, images);
        viewPager.setAdapter(adapter);
        indicator.attachToPager(viewPager);
    }

    /**
     * Does the same binding from the saved Bundle, then sets the current page after the adapter is
     * in place so the index falls within its count.
     */
    private void restoreImages(Bundle savedInstanceState) {
        int currentItem = savedInstanceState.getInt("IMAGES_CURRENT_ITEM");
        images = savedInstanceState.getParcelableArrayList("IMAGES");
        viewPager = findViewById(R.id.image_viewer_view_pager);
        adapter = new ImagePagerAdapter(context, images);
        viewPager.setAdapter(adapter);
        indicator.attachToPager(viewPager);
        viewPager.setCurrentItem(currentItem);
    }

    /**
     * Reads the image at the pager's current index. Once Picasso delivers the bitmap, it is saved
     * to a file and sent as EXTRA_STREAM, with a fixed prefix and the title as EXTRA_TEXT.
     */
    private void shareImage() {
        int currentItem = viewPager.getCurrentItem();
        Image image = images.get(currentItem);
        Picasso.with(getApplicationContext())
                .load(image.getPath())
                .into(new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.setType("image/*");
                        shareIntent.putExtra(Intent.EXTRA_STREAM, saveBitmap(bitmap));
                        shareIntent.putExtra(Intent.EXTRA_TEXT, "@examplechannel\n" + title);
                        startActivity(Intent
                                .createChooser(shareIntent, "Send To"));
                    }
                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                    }
                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }
                });
    }

    /**
     * Writes the bitmap as a PNG under the app's external Pictures directory, using a file name
     * made unique by the current time in milliseconds. Returns its file Uri, or null on an
     * IOException. The quality of 90 has no effect because PNG is lossless.
     */
    public Uri saveBitmap(Bitmap bitmap) {
        try {
            File file = new File(this.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                    "share_image_" + System.currentTimeMillis() + ".png");
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.close();
            return Uri.fromFile(file);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_viewer_activity_layout);
        // The application context is what the adapter and Picasso receive.
        context = getApplicationContext();
        ImageView close = findViewById(R.id.image_viewer_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        ImageView share = findViewById(R.id.image_viewer_share);
        indicator = findViewById(R.id.image_viewer_indicator);
        AutofitTextView textView = findViewById(R.id.image_viewer_title);
        Intent intent = getIntent();
        title = intent.getStringExtra("TITLE");
        textView.setText(title);
        // A saved list takes precedence over the intent, so the current page survives a
        // configuration change.
        if (savedInstanceState != null && savedInstanceState
                .containsKey("IMAGES")) {
            restoreImages(savedInstanceState);
        } else {
            loadImages();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelableArrayList("IMAGES", images);
        outState.putInt("IMAGES_CURRENT_ITEM", viewPager.getCurrentItem());
        super.onSaveInstanceState(outState);
    }
}
