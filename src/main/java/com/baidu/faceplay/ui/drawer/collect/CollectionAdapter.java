/*
 * Binds FaceVideoItem rows for a RecyclerView: each row shows a 4:3 thumbnail loaded from the
 * item's thumb URI, the item's name and its creation time. The list is swapped in through
 * setItems, and the caller must notify the adapter afterwards. Row clicks are handled by the
 * ItemClickAdapter base, which is given the RecyclerView and is passed to each holder.
 */
package com.baidu.faceplay.ui.drawer.collect;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.faceplay.common.format.DateFormatter;
import com.baidu.faceplay.common.image.RatioDraweeView;
import com.baidu.faceplay.common.view.ItemClickAdapter;
import com.baidu.faceplay.common.view.ItemViewHolder;
import com.baidu.faceplay.ui.drawer.collect.model.FaceVideoItem;
import com.fantasy.fancyu.R;

import java.util.List;

public class CollectionAdapter extends ItemClickAdapter {

    private final Context context;
    private final LayoutInflater inflater;
    private List<FaceVideoItem> items;

    public CollectionAdapter(Context context, RecyclerView recyclerView) {
        super(recyclerView);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        // items stays null until setItems is first called, and that state is reported as zero
        // rows.
        return items != null ? items.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The cast in onBindViewHolder relies on createHolder, which here returns only ItemHolder
        // instances.
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        ItemHolder itemHolder = (ItemHolder) holder;
        FaceVideoItem item = items.get(position);
        itemHolder.thumb.setAspectRatio(4, 3);
        itemHolder.thumb.setImageURI(item.thumbUri);
        itemHolder.name.setText(item.name);
        long createTime = item.createTime;
        // createTime is formatted with a month-day and 24-hour-clock pattern, so the year is not
        // shown.
        String timeString = DateFormatter.format(createTime, "MM-dd HH:mm:ss");
        itemHolder.time.setText(timeString);
    }

    public void setItems(List<FaceVideoItem> items) {
        this.items = items;
    }

    public ItemViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.collect_item, parent, false);
        return new ItemHolder(this, view);
    }

    /**
     * Caches the three child views once per inflated row, so binding needs no further view
     * lookups.
     */
    final class ItemHolder extends ItemViewHolder {

        RatioDraweeView thumb;
        TextView time;
        TextView name;

        public ItemHolder(ItemClickAdapter itemAdapter, View convertView) {
            super(itemAdapter, convertView);
            thumb = (RatioDraweeView) convertView.findViewById(R.id.video_thumb);
            time = (TextView) convertView.findViewById(R.id.time);
            name = (TextView) convertView.findViewById(R.id.name);
        }
    }
}
