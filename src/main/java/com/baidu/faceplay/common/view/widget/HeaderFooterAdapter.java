/*
 * RecyclerView adapter that lays out positions as headers, then data items, then footers, with the
 * header and footer counts kept in fields. Subclasses supply view holders for data rows through
 * two abstract methods; footers use a fixed bottom layout and are never bound. appendItems and
 * replaceItems change the data and then redraw the whole list.
 */
package com.baidu.faceplay.common.view.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fantasy.fancyu.R;
import com.taldatec.common.log.Logger;

import java.util.ArrayList;
import java.util.List;

public abstract class HeaderFooterAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int ITEM_TYPE_HEADER = 0;
    private static final int ITEM_TYPE_ITEM = 1;
    private static final int ITEM_TYPE_FOOTER = 2;

    protected Placeholder placeholder = null;
    protected LayoutInflater inflater;
    private Context context;
    /**
     * Position ranges: [0, headerCount) are headers, the next getDataCount() are items, the rest
     * are footers; e.g. 0 headers, 3 items and 1 footer give 4 positions, with 0 to 2 as items and
     * 3 as the footer.
     */
    private int headerCount = 0;
    private int footerCount = 0;
    private List<T> items;

    public HeaderFooterAdapter(Context context, List<T> items) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return headerCount + getDataCount() + footerCount;
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeader(position)) {
            return ITEM_TYPE_HEADER;
        } else if (isFooter(position)) {
            return ITEM_TYPE_FOOTER;
        } else {
            return ITEM_TYPE_ITEM;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == ITEM_TYPE_FOOTER) { //foot
            return new BottomViewHolder(inflater.inflate(R.layout.layout_bottom_view, parent,
                    false));
        } else if (viewType == ITEM_TYPE_HEADER) {
            Logger.log("RecyclerHeaderBottomAdapter", "create header view here if u need");
        } else if (viewType == ITEM_TYPE_ITEM) {
            return createItemViewHolder(parent, viewType);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Footer and empty holders carry nothing to bind, so only data rows reach
        // bindItemViewHolder, with the raw adapter position.
        if (holder instanceof BottomViewHolder) {
            return;
        }
        if (holder instanceof EmptyViewHolder) {
            return;
        }
        bindItemViewHolder(holder, position);
    }

    /**
     * Adds in place to the stored list, which is the same list object passed to the constructor; a
     * null or empty argument returns early without a refresh.
     */
    public void appendItems(List<T> appendItems) {
        if (appendItems == null || appendItems.isEmpty()) {
            return;
        }
        if (items != null) {
            items.addAll(appendItems);
        } else {
            items = new ArrayList<>(appendItems);
        }
        notifyDataSetChanged();
    }

    /**
     * A copy is stored, so later changes to the argument do not reach the adapter; a null or empty
     * argument is ignored, so this cannot clear the data.
     */
    public void replaceItems(List<T> items) {
        if (items == null || items.isEmpty()) {
            return;
        }
        this.items = new ArrayList<>(items);
        notifyDataSetChanged();
    }

    protected abstract RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType);

    protected abstract void bindItemViewHolder(RecyclerView.ViewHolder viewHolder, int position);

    public int getDataCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * Each call adds one more footer position at the end and refreshes the whole list.
     */
    public void addFooter() {
        ++footerCount;
        notifyDataSetChanged();
    }

    public boolean isHeader(int position) {
        return headerCount != 0 && position < headerCount;
    }

    public boolean isFooter(int position) {
        return footerCount != 0 && position >= (headerCount + getDataCount());
    }

    /**
     * Indexes items with the raw position, not shifted by headerCount, and returns null for header
     * or footer positions or an index past the list.
     */
    public T getItem(int position) {
        if (getItemViewType(position) == ITEM_TYPE_ITEM) {
            if (items != null && items.size() > position) {
                return items.get(position);
            }
        }
        return null;
    }

    public static class EmptyViewHolder extends RecyclerView.ViewHolder {
        protected EmptyViewHolder() {
            super(null);
        }
    }

    public static class BottomViewHolder extends RecyclerView.ViewHolder {

        public BottomViewHolder(View itemView) {
            super(itemView);
        }
    }

    public interface Placeholder {

    }
}
