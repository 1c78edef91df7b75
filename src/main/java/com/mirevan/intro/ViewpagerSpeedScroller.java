package com.mirevan.intro;

import android.content.Context;
import android.widget.Scroller;

/**
 * A Scroller that takes the same, slower time for every page scroll.
 */
public class ViewpagerSpeedScroller extends Scroller {

	private static final int DURATION = 800;

	public ViewpagerSpeedScroller(Context context) {
		super(context);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy) {
		super.startScroll(startX, startY, dx, dy, DURATION);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		super.startScroll(startX, startY, dx, dy, DURATION);
	}
}
