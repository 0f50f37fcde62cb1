/*
 * Builds the fixed list of drawer entries from two resource arrays, one of icons and one of
 * titles. Each entry's id equals its list position (0 to 5), and both DrawerAdapter's id-4 check
 * and NavigationDrawerFragment's position switch rely on that mapping.
 */
package com.baidu.faceplay.ui.drawer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import com.fantasy.fancyu.R;

import java.util.ArrayList;
import java.util.List;

public class DrawerItemLoader {
    private Context context;

    public DrawerItemLoader(Context context) {
        this.context = context;
    }

    /**
     * Builds six items that pair the icon and title arrays by index; both arrays need at least
     * six entries.
     */
    public List<DrawerItem> createItems() {
        List<DrawerItem> list = new ArrayList<>();
        // The ids equal the loop index, so for example the fifth entry gets id 4 and sits at
        // position 4.
        int[] ids = new int[]{0, 1, 2, 3, 4, 5};
        TypedArray icons = context.getResources().obtainTypedArray(R.array.drawer_icon_list);
        String[] titles = context.getResources().getStringArray(R.array.drawer_title_list);
        for (int i = 0; i < ids.length; i++) {
            DrawerItem item = new DrawerItem();
            item.id = ids[i];
            item.icon = icons.getDrawable(i);
            item.title = titles[i];
            list.add(item);
        }
        // The TypedArray is released only after every drawable has been read; reading from it
        // after recycle is not allowed.
        icons.recycle();
        return list;
    }

    /**
     * A plain mutable holder. It is a non-static inner class, so each instance also keeps a
     * reference to its loader.
     */
    public class DrawerItem {
        public int id;
        public Drawable icon;
        public String title;
    }
}
