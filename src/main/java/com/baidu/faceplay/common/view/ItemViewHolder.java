package com.baidu.faceplay.common.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Row of an ItemClickAdapter: a tap on the row view is passed to the adapter's listener, unless
 * the row view already handles its own taps (as LongClickImageView does).
 */
public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final ItemClickAdapter adapter;

    public ItemViewHolder(ItemClickAdapter adapter, View itemView) {
        super(itemView);
        this.adapter = adapter;
        if (!itemView.hasOnClickListeners()) {
            itemView.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        adapter.onItemClick(v, getAdapterPosition());
    }
}
