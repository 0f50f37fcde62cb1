/*
 * Builds the rows of StatsOverlay's table: one row per label, the label's string resource on the
 * left and its value on the right.
 */
package com.obmeria.playerlibrary.ijkplayer.media;

import android.content.Context;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class InfoTableHelper {
    private final Context context;
    private final TableLayout layout;

    public InfoTableHelper(Context context, TableLayout layout) {
        this.context = context;
        this.layout = layout;
    }

    public View createRow(int nameId, String value) {
        TableRow row = new TableRow(context);
        TextView name = new TextView(context);
        name.setText(nameId);
        name.setPadding(0, 0, 16, 0);
        row.addView(name);
        TextView valueView = new TextView(context);
        valueView.setText(value);
        row.addView(valueView);
        layout.addView(row);
        return row;
    }

    public void setRowValue(View row, String value) {
        ((TextView) ((TableRow) row).getChildAt(1)).setText(value);
    }
}
