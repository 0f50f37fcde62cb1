package com.baidu.faceplay.common.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * RecyclerView adapter whose rows are ItemViewHolders; a tap on a row goes to the
 * OnItemClickListener with the row view and its adapter position.
 */
public abstract class ItemClickAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected RecyclerView recyclerView;
    private OnItemClickListener onItemClickListener;

    public ItemClickAdapter(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    void onItemClick(View itemView, int position) {
        if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
            onItemClickListener.onItemClick(itemView, position);
        }
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder((ItemViewHolder) holder, position);
    }

    public abstract void onBindViewHolder(ItemViewHolder holder, int position);

    public interface OnItemClickListener {
        void onItemClick(View itemView, int position);
    }
}
