package com.baidu.faceplay.common.view.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fantasy.fancyu.R;

/**
 * Top bar of a screen: back on the left, a title in the middle, and on the right an icon (shown
 * by rightVisible) and a text action (shown when rightText is given). Clicks go to the config's
 * listener.
 */
public class TopNavigatorBar extends RelativeLayout implements View.OnClickListener {

    private final TextView backView;
    private final TextView titleView;
    private final ImageView rightIcon;
    private final TextView rightText;
    private NavigatorListener listener;

    public TopNavigatorBar(Context context) {
        this(context, null);
    }

    public TopNavigatorBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_top_navigator, this);
        if (getBackground() == null) {
            setBackgroundColor(getResources().getColor(R.color.navigator_bg));
        }
        backView = (TextView) findViewById(R.id.navigator_back);
        titleView = (TextView) findViewById(R.id.navigator_title);
        rightIcon = (ImageView) findViewById(R.id.navigator_right_icon);
        rightText = (TextView) findViewById(R.id.navigator_right_text);
        backView.setOnClickListener(this);
        rightIcon.setOnClickListener(this);
        rightText.setOnClickListener(this);
    }

    public void setupNavigator(NavigatorConfig config) {
        listener = config.listener;
        backView.setVisibility(config.backVisible ? VISIBLE : GONE);
        if (config.backIconRes != 0) {
            backView.setCompoundDrawablesWithIntrinsicBounds(config.backIconRes, 0, 0, 0);
        }
        backView.setText(config.backText);
        titleView.setText(config.title);
        if (config.rightVisible && config.rightIconRes != 0) {
            rightIcon.setImageResource(config.rightIconRes);
            rightIcon.setVisibility(VISIBLE);
        } else {
            rightIcon.setVisibility(GONE);
        }
        rightText.setText(config.rightText);
        rightText.setVisibility(TextUtils.isEmpty(config.rightText) ? GONE : VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (listener == null) {
            return;
        }
        if (v == backView) {
            listener.onBackClick();
        } else {
            listener.onRightClick();
        }
    }

    public static class NavigatorConfig {
        public boolean backVisible = true;
        public int backIconRes;
        public String backText;
        public String title;
        public boolean rightVisible;
        public int rightIconRes;
        public String rightText;
        public NavigatorListener listener;
    }

    public interface NavigatorListener {
        void onBackClick();

        void onRightClick();
    }
}
