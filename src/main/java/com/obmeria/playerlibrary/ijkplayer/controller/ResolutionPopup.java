/*
 * Shows a full-screen popup that lists resolutions and reports the user's choice through a
 * ResolutionListener. The constructor records which item starts selected, sizes the window to the
 * display and builds the list. A click on a new row updates the shared items' flags, passes that
 * row's name to the listener and fades the list out. Tapping the current row or the container
 * reports null, and a touch outside only closes the popup.
 */
package com.obmeria.playerlibrary.ijkplayer.controller;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.obmeria.playerlibrary.PlayerResources;

import java.util.List;

public class ResolutionPopup extends PopupWindow {

    private Context context;

    private View contentView;

    private ListView listView;

    private ResolutionAdapter adapter;

    private ResolutionListener listener;

    private Handler handler;

    private List<ResolutionAdapter.ResolutionItem> items;

    /**
     * Index of the item marked selected, or -1 when none is, in which case any row click counts as
     * a change.
     */
    private int selectedIndex;

    private AlphaAnimation fadeAnimation;

    public ResolutionPopup(Context context, List<ResolutionAdapter.ResolutionItem> items) {
        this.context = context;
        this.handler = new Handler(this.context.getMainLooper());

        this.items = items;

        fadeAnimation = new AlphaAnimation(1, 0);
        // The 300 ms duration matches the delay in dismissWithFade, so the window closes as the
        // fade ends.
        fadeAnimation.setDuration(300);

        // This is read before the list is built, and if several items are flagged, the first one
        // wins.
        selectedIndex = findSelectedIndex();

        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new BitmapDrawable());

        setWidth(context.getResources().getDisplayMetrics().widthPixels);
        setHeight(context.getResources().getDisplayMetrics().heightPixels);

        setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Only outside touches dismiss here, and returning false lets every event continue
                // to normal handling.
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    dismiss();
                }
                return false;
            }
        });

        contentView = LayoutInflater.from(this.context).inflate(PlayerResources.Layouts.popup_resolution, null);
        setContentView(contentView);

        setupList();
    }

    private int findSelectedIndex() {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).selected) {
                return i;
            }
        }

        return -1;
    }

    private void setupList() {
        listView = contentView.findViewById(PlayerResources.Ids.lv_resolution);

        // Any touch event on the container, not just a tap, reports null and dismisses, and
        // returning true consumes it.
        contentView.findViewById(PlayerResources.Ids.rl_resolution_container).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (listener != null) {
                    listener.onResolutionSelected(null);
                }
                dismiss();
                return true;
            }
        });

        // With no items, no adapter or click listener is installed, so only the container and
        // outside touches can close the popup.
        if (items.size() == 0) {
            return;
        }

        adapter = new ResolutionAdapter(context, items);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (selectedIndex == position) {
                    if (listener != null) {
                        listener.onResolutionSelected(null);
                    }
                    dismiss();
                } else {
                    selectedIndex = position;

                    // Every flag is rewritten so that exactly one item, the clicked one, is
                    // selected afterwards.
                    for (int i = 0; i < items.size(); i++) {
                        items.get(i).selected = i == position;
                    }

                    adapter.notifyDataSetChanged();

                    if (listener != null) {
                        listener.onResolutionSelected(items.get(position).name);
                    }

                    dismissWithFade();
                }
            }
        });
    }

    private void dismissWithFade() {
        // The list stays visible while it fades, and the popup is dismissed after 300 ms through
        // the main-looper handler.
        listView.startAnimation(fadeAnimation);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, 300);
    }

    public void setResolutionListener(ResolutionListener listener) {
        this.listener = listener;
    }
}
