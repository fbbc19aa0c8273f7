/*
 * Runs once after a layout pass. It splits the parent's width, minus padding, into six equal
 * columns and, if the watched view is wider than one column, forces that column width onto the
 * owner's command buttons and two views found by id. It then unregisters itself.
 */
package com.norritia.musicplayer;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * Resizes the player command buttons to prevent overflow
 *
 */
class ColumnWidthLayoutListener implements
		ViewTreeObserver.OnGlobalLayoutListener {
	final PlayerFragment owner;
	final View parentView;
	final int padding;
	final View watchedView;
	int itemWidth;

	ColumnWidthLayoutListener(PlayerFragment owner, final View view, final int padding,
			final View widthCheckView) {
		this.owner = owner;
		this.parentView = view;
		this.padding = padding;
		this.watchedView = widthCheckView;
	}

	private void applyItemWidth(final View item) {
		ViewGroup.LayoutParams layoutParams = item.getLayoutParams();
		// A view with no layout params yet is left unchanged.
		if (layoutParams != null) {
			layoutParams.width = itemWidth;
			item.setLayoutParams(layoutParams);
		}
	}

	@Override
	@SuppressWarnings("deprecation")
	public void onGlobalLayout() {
		// Integer division truncates; for example, (660 - 60) / 6 gives 100 pixels per item.
		itemWidth = (parentView.getWidth() - padding) / 6;
		// Widths change only when the watched view overflows one column.
		if (watchedView.getWidth() > itemWidth) {
			applyItemWidth(owner.moreButton);
			applyItemWidth(owner.prevButton);
			applyItemWidth(owner.playButton);
			applyItemWidth(owner.nextButton);
			applyItemWidth(owner.stopButton);
			applyItemWidth(owner.shuffleButton);
			applyItemWidth(owner.repeatButton);
			applyItemWidth(owner.rateButton);
			applyItemWidth(parentView
					.findViewById(R.id.player_vol));
			applyItemWidth(parentView
					.findViewById(R.id.player_equalizer));
		}
		// Remove the listener to prevent repetition of this work
		watchedView.getViewTreeObserver()
				.removeGlobalOnLayoutListener(this);
	}
}
