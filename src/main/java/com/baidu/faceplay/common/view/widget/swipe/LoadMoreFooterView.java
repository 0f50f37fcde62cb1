/*
 * Spins an image in a list footer while more items load. Both startLoading and onLoadMore go
 * through startLoadingAnimation, which loads the animation resource once and starts it on the image found
 * after inflation. stopLoading clears that animation. The move, prepare and release callbacks do
 * nothing, so the footer reacts only to loading starting and stopping.
 */
package com.baidu.faceplay.common.view.widget.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fantasy.fancyu.R;

public class LoadMoreFooterView extends RelativeLayout implements LoadMoreListener, LoadMoreUIHandler {

	public LoadMoreFooterView(Context context) {
		super(context);
	}

	public LoadMoreFooterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LoadMoreFooterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public void onMove(int yScrolled, boolean isComplete, boolean automatic) {
		
	}

	@Override
	public void onPrepare() {
		
	}

	@Override
	public void onRelease() {
		
	}

	@Override
	public void startLoading() {
		startLoadingAnimation();
	}

	@Override
	public void stopLoading() {
		stopLoadingAnimation();
	}

	@Override
	public void onLoadMore() {
		startLoadingAnimation();
	}
	
	private Animation mLoadAnimation;
	private ImageView mProgressView;
	
	public void startLoadingAnimation() {
		// The animation is created on the first call only and reused after that. The linear
		// interpolator keeps the spin at a constant speed.
		if (mLoadAnimation == null) {
			mLoadAnimation = AnimationUtils.loadAnimation(
								getContext(), R.anim.anim_loading_more);
			LinearInterpolator lir = new LinearInterpolator();
			mLoadAnimation.setInterpolator(lir);

		}
		
		if (mLoadAnimation != null
				&& mProgressView != null) {
			// Posting hands the start to the view's message queue instead of running it inside the
			// caller's call.
			mProgressView.post(new Runnable() {
				@Override
				public void run() {
					mProgressView.startAnimation(mLoadAnimation);	
				}
			});
		}
	}
	
	public void stopLoadingAnimation() {
		if (mProgressView != null) {
			mProgressView.clearAnimation();
			mProgressView.destroyDrawingCache();
		}
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Children exist only after inflation, so the lookup happens here. If the id is missing,
		// mProgressView stays null and start and stop do nothing.
		mProgressView = (ImageView) findViewById(R.id.googleProgress);
	}
	
}
