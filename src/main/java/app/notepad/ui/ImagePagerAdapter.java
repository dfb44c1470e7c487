/*
 * Feeds a pager in which each page is a single ImageView showing one item of a list owned by the
 * caller. Files are loaded through Glide, using the default transition from DrawableOptions and a
 * cache signature taken from the file's modification time. Any other item is cast to Drawable and
 * set directly.
 */
package app.notepad.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zalterex.notepad.R;

import drawable.DrawableOptions;
import com.bumptech.glide.signature.ObjectKey;

import java.io.File;
import java.util.ArrayList;

public class ImagePagerAdapter extends RecyclerView.Adapter {
    private Context context;

    private ArrayList items;

    public ImagePagerAdapter(Context context, ArrayList items) {
        this.context = context;
        // Kept by reference, not copied, so changes the owner makes to the list appear after a
        // notify call.
        this.items = items;
    }

    @NonNull
    @Override
    public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.pager_image_view, parent, false);
        return new ImageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindImage((ImageViewHolder) holder, position);
    }

    public void bindImage(ImageViewHolder holder, int position) {
        Object item = items.get(position);
        if (item instanceof File) {
            File file = (File) item;
            // The modification time keys the cache so edited files are reloaded
            Glide.with(context)
                    .load(file)
                    .transition(DrawableOptions.createDefault())
                    .signature(new ObjectKey(String.valueOf(file.lastModified())))
                    .into(holder.imageView);
        } else {
            // Items that are not Files must be Drawables, or this cast throws ClassCastException.
            holder.imageView.setImageDrawable((Drawable) items.get(position));
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty and shows no pages.
        return items == null ? 0 : items.size();
    }

    /**
     * Holds the page's ImageView, looked up once for each inflated view.
     */
    class ImageViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;

        ImageViewHolder(View v) {
            super(v);
            imageView = v.findViewById(R.id.imageView);
        }
    }
}
