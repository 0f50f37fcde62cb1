package com.baidu.faceplay.common.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.facebook.drawee.view.SimpleDraweeView;
import com.fantasy.fancyu.R;

/**
 * Fresco image that reports taps and long presses to its LongClickCallback. With setShowPop(true)
 * a long press also pops up a delete button over the image, and a tap on it reports onDeleteClick.
 */
public class LongClickImageView extends SimpleDraweeView implements View.OnClickListener,
        View.OnLongClickListener {

    private LongClickCallback action;
    private boolean showPop;
    private PopupWindow popup;

    public LongClickImageView(Context context) {
        super(context);
        init();
    }

    public LongClickImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOnClickListener(this);
        setOnLongClickListener(this);
    }

    public void setShowPop(boolean showPop) {
        this.showPop = showPop;
    }

    public void setAction(LongClickCallback action) {
        this.action = action;
    }

    @Override
    public void onClick(View v) {
        if (action != null) {
            action.onItemClick(this);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (action != null) {
            action.onItemLongClick(this);
        }
        if (showPop) {
            showDeletePop();
        }
        return true;
    }

    private void showDeletePop() {
        View content = LayoutInflater.from(getContext()).inflate(R.layout.pop_delete_view, null);
        popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        content.findViewById(R.id.pop_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                if (action != null) {
                    action.onDeleteClick(LongClickImageView.this);
                }
            }
        });
        content.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        int x = (getWidth() - content.getMeasuredWidth()) / 2;
        int y = -(getHeight() + content.getMeasuredHeight());
        popup.showAsDropDown(this, x, y);
    }

    public interface LongClickCallback {
        void onItemClick(View view);

        void onItemLongClick(View view);

        void onDeleteClick(View view);
    }
}
