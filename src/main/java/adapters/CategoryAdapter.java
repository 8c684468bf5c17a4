/*
 * Binds each Category to a row that shows its name. A tap starts FilteredNewsActivity with the
 * category's id, its name as the title and the filter kind "categories". The context passed in is
 * used both to load the font and to start the activity.
 */
package adapters;

import Utils.Fonts;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalneren.capitan.R;

import java.util.ArrayList;

import news.Category;
import news.FilteredNews.FilteredNewsActivity;

/**
 * Horizontal strip of news categories; a tap opens the category's news.
 */
public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {

    private ArrayList<Category> categories;
    private Context context;

    public CategoryAdapter(ArrayList<Category> categories, Context context) {
        this.categories = categories;
        this.context = context;
    }

    @NonNull
    @Override
    public CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_item_layout, parent, false);
        return new CategoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CategoryViewHolder holder, int position) {
        // Final so the click listener below can capture it. Each bind replaces the listener, so a
        // recycled row always opens the category it now shows.
        final Category category = categories.get(position);
        holder.name.setText(category.getName());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, FilteredNewsActivity.class);
                intent.putExtra("ID", category.getId());
                // Always "categories" here, while ID and TITLE carry the tapped category.
                intent.putExtra("FILTER", "categories");
                intent.putExtra("TITLE", category.getName());
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    /**
     * Inner (non-static) so it can reach the adapter's context when setting the font.
     */
    class CategoryViewHolder extends RecyclerView.ViewHolder {
        TextView name;

        CategoryViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.category_item_name);
            name.setTypeface(Fonts.get_iran_sans_font(context));
        }
    }
}
