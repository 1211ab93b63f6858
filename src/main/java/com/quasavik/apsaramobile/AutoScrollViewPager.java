package com.quasavik.apsaramobile;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager that, once startAutoScroll is called, moves to the next page every interval. With
 * cycle on it goes from the last page back to the first, otherwise it stays on the last. With
 * stop-when-touch on it holds while a finger is down and goes on after.
 */
public class AutoScrollViewPager extends ViewPager {

	private long interval = 1500;
	private boolean cycle;
	private boolean stopScrollWhenTouch;
	private boolean autoScroll;
	private final Handler handler = new Handler();

	private final Runnable scrollToNext = new Runnable() {
		public void run() {
			PagerAdapter adapter = getAdapter();
			int count = adapter == null ? 0 : adapter.getCount();
			int next = getCurrentItem() + 1;
			if (next >= count && cycle) {
				next = 0;
			}
			if (next < count) {
				setCurrentItem(next);
			}
			handler.postDelayed(this, interval);
		}
	};

	public AutoScrollViewPager(Context context) {
		super(context);
	}

	public AutoScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setInterval(long interval) {
		this.interval = interval;
	}

	public void setCycle(boolean cycle) {
		this.cycle = cycle;
	}

	public void setStopScrollWhenTouch(boolean stopScrollWhenTouch) {
		this.stopScrollWhenTouch = stopScrollWhenTouch;
	}

	public void startAutoScroll() {
		autoScroll = true;
		handler.removeCallbacks(scrollToNext);
		handler.postDelayed(scrollToNext, interval);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (autoScroll && stopScrollWhenTouch) {
			int action = ev.getActionMasked();
			if (action == MotionEvent.ACTION_DOWN) {
				handler.removeCallbacks(scrollToNext);
			} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				startAutoScroll();
			}
		}
		return super.dispatchTouchEvent(ev);
	}
}
