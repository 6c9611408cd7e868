/*
 * A reusable BaseAdapter that shows a list of items in rows inflated from one layout. getView asks
 * ViewHolder.get for a holder. The holder either inflates a new row and stores itself in the row's
 * tag, or is taken back from a recycled row's tag. getView then hands the holder and the item to
 * the subclass's convert. Each holder caches child views by id, so later binds of a recycled row
 * skip findViewById.
 */
package com.example.kyle.yixinu_jinxiao_v1.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;

import java.util.List;

public abstract class CommonListAdapter<T> extends BaseAdapter {

    private List<T> items;
    private int layoutId;

    /**
     * The list is kept by reference, not copied.
     */
    public CommonListAdapter(List<T> items, int layoutId) {
        this.items = items;
        this.layoutId = layoutId;
    }

    /**
     * Called on every row bind with that row's holder. Subclasses fill its child views through the
     * chained setters.
     */
    abstract public void convert(ViewHolder viewHolder, T t);

    @Override
    public int getCount() {
        // A null list shows as empty.
        return items != null ? items.size() : 0;
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = ViewHolder.get(parent.getContext(), convertView, parent, layoutId, position);
        convert(viewHolder, getItem(position));
        return viewHolder.getConvertView();
    }

    public static class ViewHolder {
        private Context context;
        private View convertView;
        private SparseArray<View> views;
        private int position;

        private ViewHolder(Context context, ViewGroup parent, int layoutId) {
            this.views = new SparseArray<>();
            this.context = context;
            View convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
            convertView.setTag(this);
            this.convertView = convertView;
        }

        /**
         * A recycled row already carries the holder that the constructor stored in its tag.
         * position is overwritten on each call, so it always matches the current bind.
         */
        public static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId, int position) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder(context, parent, layoutId);
            } else {
                holder = (ViewHolder) convertView.getTag();
                holder.convertView = convertView;
            }
            holder.position = position;
            return holder;
        }

        public View getConvertView() {
            return convertView;
        }

        /**
         * The cast is unchecked: a wrong type parameter throws ClassCastException where the result
         * is used. A lookup that finds nothing stores null, so the next call searches again.
         */
        public <T extends View> T findView(int viewId) {
            View view = views.get(viewId);
            if (view == null) {
                view = convertView.findViewById(viewId);
                views.put(viewId, view);
            }
            return (T) view;
        }

        /**
         * ImageViews get the resource as their image; any other view gets it as its background.
         */
        public ViewHolder setResource(int viewId, int resId) {
            View view = findView(viewId);
            if (view instanceof ImageView) {
                ((ImageView) view).setImageResource(resId);
            } else {
                view.setBackgroundResource(resId);
            }
            return this;
        }

        public ViewHolder setClickListener(int viewId, View.OnClickListener listener) {
            View view = findView(viewId);
            view.setOnClickListener(listener);
            return this;
        }

        /**
         * Views that are not TextViews are skipped without notice.
         */
        public ViewHolder setText(int viewId, CharSequence text) {
            View view = findView(viewId);
            if (view instanceof TextView) {
                ((TextView) view).setText(text);
            }
            return this;
        }

        /**
         * Loads the uri into an ImageView through the given BitmapUtils; other views are skipped.
         */
        public ViewHolder setImage(BitmapUtils bitmapUtils, int viewId, String uri) {
            View view = findView(viewId);
            if (view instanceof ImageView) {
                bitmapUtils.display(view, uri);
            }
            return this;
        }

    }

}
