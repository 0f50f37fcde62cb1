/*
 * A ListView adapter for the navigation drawer. Its rows come once, at construction, from
 * DrawerItemLoader, and each row shows an icon and a title. It reuses row views through a tag-held
 * ViewHolder. Only the row with id 4 shows a right-hand label, the cache size string, which
 * setCacheSize can update from any thread because the refresh is posted to the main handler.
 */
package com.baidu.faceplay.ui.drawer;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fantasy.fancyu.R;
import com.taldatec.common.utils.MainThread;

import java.util.ArrayList;
import java.util.List;

public class DrawerAdapter extends BaseAdapter {

    private List<DrawerItemLoader.DrawerItem> items = new ArrayList<>();
    private Context context;
    private LayoutInflater inflater;
    /**
     * Null or empty is displayed as "0B". NavigationDrawerFragment sets it to "" after a cache
     * clean.
     */
    private String cacheSize;

    public DrawerAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        loadItems();
    }

    private void loadItems() {
        items = new DrawerItemLoader(context).createItems();
    }

    public void setCacheSize(String cacheSize) {
        this.cacheSize = cacheSize;
        // notifyDataSetChanged must run on the UI thread, so the refresh is posted rather than
        // called directly.
        MainThread.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getCount() {
        // The null guards cover a null items list; the loader shown always returns a non-null
        // list.
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items != null ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return items != null ? items.get(position).id : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // A new row is inflated only when ListView has nothing to recycle. Recycled rows carry
        // their ViewHolder in the tag, which avoids repeated findViewById calls.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.drawer_item, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Ids equal list positions, as DrawerItemLoader assigns them, so id 4 is the entry that
        // NavigationDrawerFragment.selectItem treats as cache cleaning. Every other row must hide
        // the label explicitly, because a recycled view may still show it.
        if (((DrawerItemLoader.DrawerItem) getItem(position)).id == 4) {
            viewHolder.rightTitle.setVisibility(View.VISIBLE);
            viewHolder.rightTitle.setText(TextUtils.isEmpty(cacheSize) ? "0B" : cacheSize);
        } else {
            viewHolder.rightTitle.setVisibility(View.GONE);
        }
        viewHolder.icon.setImageDrawable(((DrawerItemLoader.DrawerItem) getItem(position)).icon);
        viewHolder.title.setText(((DrawerItemLoader.DrawerItem) getItem(position)).title);
        return convertView;
    }

    private static class ViewHolder {
        ImageView icon;
        TextView title;
        TextView rightTitle;

        ViewHolder(View v) {
            icon = (ImageView) v.findViewById(R.id.icon);
            title = (TextView) v.findViewById(R.id.title);
            rightTitle = (TextView) v.findViewById(R.id.right_title);
        }
    }

}
