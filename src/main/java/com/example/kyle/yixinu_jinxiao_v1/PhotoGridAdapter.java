/*
 * Fills a RecyclerView grid from a list of picked images, with 80dp square cells built in code.
 * The item count and the view type together place the add cell: it sits at the one position past
 * the list, and only while the list is under maxCount. Each bound cell gets a click handler that
 * passes its captured position, or -1 for the add cell, to the listener given through
 * setOnItemClickListener. setImages replaces the list and redraws the whole grid.
 */
package com.example.kyle.yixinu_jinxiao_v1;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lzy.imagepicker.a.b_2;

import java.util.List;

/**
 * The photo grid of a store visit: one cell a picked image, then, while fewer than maxCount are
 * picked, an add cell. A tap reports the image's position, or -1 for the add cell.
 */
public class PhotoGridAdapter extends RecyclerView.Adapter<PhotoGridAdapter.CellHolder> {

    public interface OnPhotoClickListener {
        void onItemClick(View view, int position);
    }

    private static final int TYPE_IMAGE = 0;
    private static final int TYPE_ADD = 1;
    private final Context context;
    private final int maxCount;
    private List<b_2> images;
    private OnPhotoClickListener listener;

    public PhotoGridAdapter(Context context, List<b_2> images, int maxCount) {
        this.context = context;
        this.images = images;
        this.maxCount = maxCount;
    }

    public void setOnItemClickListener(OnPhotoClickListener listener) {
        this.listener = listener;
    }

    public List<b_2> getImages() {
        return images;
    }

    public void setImages(List<b_2> images) {
        this.images = images;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Example: with maxCount 9 and 3 images there are 4 items, the last being the add cell;
        // with 9 images there are 9 items and no add cell.
        return images.size() < maxCount ? images.size() + 1 : images.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Any position at or past the list's end is the add cell, which only ever sits at index
        // images.size().
        return position < images.size() ? TYPE_IMAGE : TYPE_ADD;
    }

    @Override
    public CellHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 80dp in pixels; at density 2.0 this is 160 px, used for both width and height.
        int size = (int) (80 * context.getResources().getDisplayMetrics().density);
        View cell;
        if (viewType == TYPE_ADD) {
            TextView add = new TextView(context);
            add.setText("+");
            add.setTextSize(32);
            add.setTextColor(Color.DKGRAY);
            add.setGravity(Gravity.CENTER);
            add.setBackgroundColor(Color.rgb(0xE0, 0xE0, 0xE0));
            cell = add;
        } else {
            ImageView image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cell = image;
        }
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(size, size);
        params.setMargins(4, 4, 4, 4);
        cell.setLayoutParams(params);
        return new CellHolder(cell);
    }

    @Override
    public void onBindViewHolder(final CellHolder holder, int position) {
        // -1 tells the listener the add cell was tapped; image cells pass their adapter position.
        final int clicked = getItemViewType(position) == TYPE_ADD ? -1 : position;
        if (clicked >= 0) {
            // The cell's layout width, set in onCreateViewHolder, also serves as the requested
            // image size.
            int size = holder.itemView.getLayoutParams().width;
            // The cast needs the context given to the constructor to be an Activity.
            com.lzy.imagepicker.b_2.a().getImageLoader().displayImage((Activity) context, images.get(position).b, (ImageView) holder.itemView, size, size);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so one set after binding still gets clicks.
                if (listener != null) {
                    listener.onItemClick(v, clicked);
                }
            }
        });
    }

    static class CellHolder extends RecyclerView.ViewHolder {
        CellHolder(View itemView) {
            super(itemView);
        }
    }
}
