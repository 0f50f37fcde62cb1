/*
 * Feeds a list of resolution names to a ListView and shows each as a text row whose style marks
 * whether it is selected. The list is held by reference, so a caller that flips the selected flags
 * and calls notifyDataSetChanged gets the rows restyled on the next layout.
 */
package com.obmeria.playerlibrary.ijkplayer.controller;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obmeria.playerlibrary.PlayerResources;

import java.util.List;

public class ResolutionAdapter extends BaseAdapter {

    private LayoutInflater inflater;

    private List<ResolutionItem> items;

    private Context context;

    public ResolutionAdapter(Context context, List<ResolutionItem> items) {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Rows are inflated once and then recycled, and the holder cached in the tag saves
        // repeated findViewById calls on reused views.
        if (convertView == null) {
            convertView = inflater.inflate(PlayerResources.Layouts.player_resulution_list_item, null);
            holder = new ViewHolder();
            holder.nameView = convertView.findViewById(PlayerResources.Ids.player_resolution_item_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ResolutionItem item = items.get(position);

        holder.nameView.setText(item.name);

        if (item.selected) {
            holder.nameView.setBackground(context.getResources().getDrawable(PlayerResources.Drawables.quality_selected));

            holder.nameView.setTextColor(context.getResources().getColor(PlayerResources.Colors.player_text_resolution_color));

            holder.nameView.setTypeface(null, Typeface.BOLD);

            holder.nameView.setSelected(true);
        } else {
            // A recycled row may still carry selected styling, so every property set in the
            // selected branch is reset here.
            holder.nameView.setBackground(null);

            holder.nameView.setTextColor(context.getResources().getColor(PlayerResources.Colors.player_text_color));

            holder.nameView.setTypeface(null, Typeface.NORMAL);

            holder.nameView.setSelected(false);
        }
        return convertView;
    }

    class ViewHolder {
        public TextView nameView;
    }

    /**
     * A plain mutable item. Nothing here keeps only one item selected; the popup enforces that
     * when a row is clicked.
     */
    public static class ResolutionItem {

        public String name;
        public boolean selected;
    }

}
