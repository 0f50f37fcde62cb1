/*
 * Defines the two tab type codes in display order and reads the tab titles from a string array
 * resource.
 */
package com.baidu.faceplay.ui.footages;

import android.content.res.Resources;

import com.fantasy.fancyu.R;

/**
 * 脚本Tab配置类
 * @brief 脚本Tab配置类
 *
 */
public class FootageTabs {

    //新脚本
    public static final int TAB_LEFT = 1;

    //红人脚本
    public static final int TAB_MIDDLE = 2;

    public static int[] getTabTypes() {
        // Order here matches the pager's tab positions.
        return new int[] {
                TAB_LEFT,
                TAB_MIDDLE
        };
    }

    public static String[] getTabTitles(Resources resources) {
        return resources.getStringArray(R.array.lib_tab_title_list);
    }

}
