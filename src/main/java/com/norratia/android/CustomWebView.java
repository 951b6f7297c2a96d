package com.norratia.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.HashSet;

/**
 * RelativeLayout wrapping a WebView with pull-to-refresh support.
 */
@SuppressLint("ClickableViewAccessibility")
public class CustomWebView extends RelativeLayout {

	// the wrapped WebView
	private WebView c;
	// Y position where the pull started
	private float f;
	// Last visible display height, used to detect the soft keyboard.
	private int a = -1;
	// layout params captured on the first global layout
	private ViewGroup.LayoutParams b = null;

	// whether pull-to-refresh is enabled
	private boolean d = false;
	// whether a pull is in progress
	private boolean e = false;

	//distance of swipe down, as a fraction of the WebView height.
	private float g = 0.3f;

	// pull-to-refresh listeners
	private HashSet<KC_a> h;

	/**
	 * Every constructor must create h and c before b(), because b() adds c as a child.
	 */
	public CustomWebView(Context context) {
		super(context);
		h = new HashSet<KC_a>();
		c = new WebView(context);
		this.b();
	}

	public CustomWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		h = new HashSet<KC_a>();
		c = new WebView(context, attrs);
		this.b();
	}

	public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		h = new HashSet<KC_a>();
		c = new WebView(context, attrs, defStyle);
		this.b();
	}

	/**
	 * Fills this layout with a transparent WebView and installs the touch handling for
	 * pull-to-refresh.
	 */
	private void b() {
		ViewGroup.LayoutParams webViewLayoutParams = new ViewGroup.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		c.setLayoutParams(webViewLayoutParams);
		c.setBackgroundColor(0x00000000);
		this.addView(c);

		final CustomWebView self = this;

		c.setOnTouchListener(new OnTouchListener() {

			@Override
			@SuppressLint("ClickableViewAccessibility")
			public final boolean onTouch(View v, MotionEvent event) {
				// A disabled WebView swallows touches, so neither scrolling nor a pull starts.
				if(!v.isEnabled()){
					return true;
				}

				// Nudge the scroll position by one pixel and back on touch down.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					int oldPosition = self.c.getScrollY();
					self.c.scrollTo(
							self.c.getScrollX(),
							self.c.getScrollY() + 1);
					self.c.scrollTo(self.c.getScrollX(),
							oldPosition);
					break;
				}

				if (self.d) {
					switch(event.getAction()){
					case MotionEvent.ACTION_DOWN:
						self.e = true;
						self.f = event.getY();

						// Id 100 marks the single progress bar, so at most one exists at a time.
						if(self.findViewById(100) == null){ //avoid multiple views popping
							// The bar only appears when a pull starts at the top. It is about 4 dp
							// high, for example 8 px at 320 xdpi, and starts 0 px wide.
							if (self.c.getScrollY() == 0) { //if scrolled to top
								//show progress view
								RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
										0, Math.round(self.getContext()
												.getResources()
												.getDisplayMetrics().xdpi / 160 * 4));
								layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
								layoutParams
								.addRule(RelativeLayout.CENTER_HORIZONTAL);
								LinearLayout viewToInsert = new LinearLayout(self
										.getContext());
								viewToInsert.setLayoutParams(layoutParams);
								viewToInsert.setId(100);
								viewToInsert.setBackgroundResource(Norratia
										.getResourceIdByName("color",
												"norratiaButtonActive"));
								self.addView(viewToInsert);
							}
						}
						break;
					case MotionEvent.ACTION_MOVE:
						if (self.e
								&& !self.c.canScrollVertically(-1)) { // if dragging with finger and swiping down
							LinearLayout progress = (LinearLayout) self
									.findViewById(100);
							if (progress != null) { //progress != null checks if it exists
								// progress exists and update its size
								float dY = event.getY() - self.f;
								float fraction;
								// Moving above the start point moves the start point up instead,
								// so the pull distance never goes negative.
								if (dY < 0) {
									self.f += dY;
									dY = 0;
								}
								// Clamped to 0..1. With a height of 1000 and g of 0.3, a 300 px
								// pull gives 1.
								fraction = Math
										.min(Math.max(
												dY
												/ (self.getHeight() * self.g),
												0),
												1);
								// The bar is removed on a full pull, so later moves find no bar.
								// Listeners fire once per pull.
								if (fraction == 1) {
									Norratia.KC_a
									.a("CustomWebView", "Reloading page.");
									self.removeView(progress);
									for (KC_a listener : self.h) {
										listener.a_();
									}
								}

								// custom exponential easing
								RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) progress
										.getLayoutParams();
								// Width follows the square root of the fraction, so a quarter pull
								// already fills half the width.
								layoutParams.width = (int) (self.getWidth() * Math
										.pow(fraction, 0.5));
								progress.setLayoutParams(layoutParams);
							}
						}
						break;
					case MotionEvent.ACTION_UP:
						//drag/touch stopped, remove view.
						self.e = false;

						View view = self.findViewById(100);
						if(view != null){
							self.removeView(view);
						}
						break;
					}
				}

				// Always false on an enabled view, so the WebView still scrolls and clicks
				// normally.
				return false;
			}
		});
	}

	/**
	 * Height of the visible window area.
	 */
	private int c() {
		Rect rect = new Rect();
		this.getWindowVisibleDisplayFrame(rect);
		return rect.bottom - rect.top;
	}

	/**
	 * Only on API 11 and up, where setTranslationY exists. It shifts this view whenever the
	 * visible window height changes.
	 */
	final void a() {
		if (Build.VERSION.SDK_INT >= 11) {
			this.a = this.c();
			final CustomWebView self = this;

			this.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {

						@Override
						public final void onGlobalLayout() {
							// Captured once, and nothing is adjusted until layout params exist.
							if(self.b == null) { self.b = self.getLayoutParams(); }
							if(self.b != null) {
								int currentHeight = self.c();
								if ( currentHeight != self.a) {
									int calculatedHeight = self.getRootView().getHeight(); //screen height from device
									View mainView = self.getRootView().findViewById(
											Norratia.getResourceIdByName("id",
													"norratia_main"));
									if(mainView != null){
										int heightDiff;
										int mainViewHeight = mainView.getBottom();
										// For example, a 1920 root with 1200 visible gives a
										// heightDiff of 720.
										heightDiff = calculatedHeight-currentHeight; //diff between calculated and current is when keyboard pops up
										if(heightDiff > 0){
											// This works out to currentHeight minus the main
											// view's bottom. With 1200 visible and a bottom of
											// 900, the shift is 300.
											self.setTranslationY(calculatedHeight-heightDiff-mainViewHeight);
										}
										else{
											self.setTranslationY(-heightDiff);
										}
										Norratia.KC_a.a("ClickCorrectWebView",
												"translating by " + heightDiff);
										// Updated only when the main view is found, so the change
										// is handled again on each layout until it is.
										self.a = currentHeight;
									}
								}
							}
						}
					});
		}
	}

	public void addPullToRefreshListener(KC_a listener) {
		// Held in a set, so adding the same listener twice still calls it once per refresh.
		this.h.add(listener);
	}

	public void destroy() {
		c.destroy();
		// Every other method uses c, so none may be called after destroy().
		c = null;
	}

	public WebSettings getSettings() {
		return c.getSettings();
	}

	public WebView getWebView() {
		return c;
	}

	public void loadData(String data, String mimeType, String encoding) {
		c.loadData(data, mimeType, encoding);
	}

	public void loadUrl(String url) {
		c.loadUrl(url);
	}

	public void postUrl(String url, byte[] postData) {
		c.postUrl(url, postData);
	}

	public void removePullToRefreshListener(KC_a listener) {
		h.remove(listener);
	}

	public void setIsRefreshable(boolean isRefreshable) {
		this.d = isRefreshable;
	}

	/**
	 * The distance as a height (Y) fraction of the WebView that has to be swiped down to trigger a refresh.
	 */
	public void setRefreshDistanceHeightFraction(float refreshDistanceFraction) {
		// Divides the pull distance, so it should be positive. With 0, any downward move triggers
		// at once. A negative value never triggers.
		this.g = refreshDistanceFraction;
	}

	public void setWebViewClient(WebViewClient webViewClient) {
		this.c.setWebViewClient(webViewClient);
	}


	// pull-to-refresh callback
	interface KC_a {
		public void a_();
	}
}
