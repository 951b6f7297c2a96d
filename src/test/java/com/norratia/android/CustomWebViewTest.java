/*
 * Drives CustomWebView's pull-to-refresh through raw touch events sent to its inner web view, and
 * watches the bar with id 100 and a counting listener. A down event adds the bar only while the
 * view is refreshable and the page is at the top. Moves widen the bar, a long enough pull fires
 * the listeners once and removes the bar, and a release also removes it.
 */
package com.norratia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import host.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomWebViewTest {

	static void touch(CustomWebView view, int action, float y) {
		// Down and event times are both 0, and x stays at 10, so only the action and y differ
		// between calls.
		view.getWebView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, y, 0));
	}

	@Test
	public void aFullPullFiresTheListenersOnceAndReleaseRemovesTheBar() {
		Launcher.start();
		CustomWebView view = new CustomWebView(RuntimeEnvironment.getApplication());
		// The view is measured and laid out at 200 by 1000 so the bar has a parent size to grow in
		// before any touch.
		view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 200, 1000);
		final int[] fired = new int[1];
		view.addPullToRefreshListener(new CustomWebView.PullToRefreshListener() {
			public void onRefresh() {
				fired[0]++;
			}
		});

		touch(view, MotionEvent.ACTION_DOWN, 0);
		// While not refreshable, a down event adds no bar.
		assertNull("not refreshable yet", view.findViewById(100));

		view.setIsRefreshable(true);
		touch(view, MotionEvent.ACTION_DOWN, 0);
		View bar = view.findViewById(100);
		assertNotNull(bar);
		// The bar's ColorDrawable must have a non-zero colour.
		assertTrue(((android.graphics.drawable.ColorDrawable) bar.getBackground()).getColor() != 0);
		touch(view, MotionEvent.ACTION_MOVE, 75);
		assertEquals(100, bar.getLayoutParams().width);
		assertEquals(0, fired[0]);
		// A pull to y 300 fires the listener and drops the bar in the same move, so the move to
		// 400 finds no bar and fires nothing more.
		touch(view, MotionEvent.ACTION_MOVE, 300);
		assertEquals(1, fired[0]);
		assertNull(view.findViewById(100));
		touch(view, MotionEvent.ACTION_MOVE, 400);
		assertEquals(1, fired[0]);

		touch(view, MotionEvent.ACTION_DOWN, 0);
		assertNotNull(view.findViewById(100));
		touch(view, MotionEvent.ACTION_UP, 10);
		assertNull(view.findViewById(100));

		// Once the page is scrolled 50 down it is no longer at its top.
		view.getWebView().scrollTo(0, 50);
		touch(view, MotionEvent.ACTION_DOWN, 0);
		assertNull("a page scrolled down gets no bar", view.findViewById(100));
	}
}
