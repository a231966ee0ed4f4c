/*
 * ViewPager whose swiping can be switched off, with the most recently constructed pager kept in a
 * static field for lookup from anywhere. While paging is disabled, touch handling and interception
 * return false without calling the pager, so gestures go to child views.
 */
package org.linphone.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class GlobalViewPager extends ViewPager {

	private boolean isPagingEnabled = true;
	/**
	 * Each constructor overwrites this, so only the latest pager is reachable.
	 */
	private static GlobalViewPager instance;

	public GlobalViewPager(Context context) {
		super(context);
		instance = this;
	}

	public GlobalViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		instance = this;
	}
	
	public static GlobalViewPager getInstance() {
		return instance;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return this.isPagingEnabled && super.onTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		try {
			return this.isPagingEnabled && super.onInterceptTouchEvent(event);
		} catch (Exception ex) {
			// An exception from the pager counts as an intercepted event
			return true;
		}
	}

	/**
	 * The accessors are synchronized, but the touch handlers read the flag without locking.
	 */
	public synchronized boolean getPagingEnabled() {
		return this.isPagingEnabled;
	}

	public synchronized void setPagingEnabled(boolean enabled) {
		this.isPagingEnabled = enabled;
	}
}
