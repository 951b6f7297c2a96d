package com.norratia.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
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

	private WebView webView;
	// Y position where the pull started
	private float pullStartY;
	// Last visible display height, used to detect the soft keyboard.
	private int visibleHeight = -1;
	// layout params captured on the first global layout
	private ViewGroup.LayoutParams capturedLayoutParams = null;

	private boolean refreshable = false;
	private boolean pulling = false;

	//distance of swipe down, as a fraction of the WebView height.
	private float refreshDistanceFraction = 0.3f;

	private HashSet<PullToRefreshListener> refreshListeners;

	/**
	 * Every constructor must create refreshListeners and webView before init(), because init()
	 * adds webView as a child.
	 */
	public CustomWebView(Context context) {
		super(context);
		refreshListeners = new HashSet<PullToRefreshListener>();
		webView = new WebView(context);
		init();
	}

	public CustomWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		refreshListeners = new HashSet<PullToRefreshListener>();
		webView = new WebView(context, attrs);
		init();
	}

	public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		refreshListeners = new HashSet<PullToRefreshListener>();
		webView = new WebView(context, attrs, defStyle);
		init();
	}

	/**
	 * Fills this layout with a transparent WebView and installs the touch handling for
	 * pull-to-refresh.
	 */
	private void init() {
		ViewGroup.LayoutParams webViewLayoutParams = new ViewGroup.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		webView.setLayoutParams(webViewLayoutParams);
		webView.setBackgroundColor(Color.TRANSPARENT);
		addView(webView);

		webView.setOnTouchListener(new OnTouchListener() {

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
					int oldPosition = webView.getScrollY();
					webView.scrollTo(
							webView.getScrollX(),
							webView.getScrollY() + 1);
					webView.scrollTo(webView.getScrollX(),
							oldPosition);
					break;
				}

				if (refreshable) {
					switch(event.getAction()){
					case MotionEvent.ACTION_DOWN:
						pulling = true;
						pullStartY = event.getY();

						// Id 100 marks the single progress bar, so at most one exists at a time.
						if(findViewById(100) == null){ //avoid multiple views popping
							// The bar only appears when a pull starts at the top. It is about 4 dp
							// high, for example 8 px at 320 xdpi, and starts 0 px wide.
							if (webView.getScrollY() == 0) { //if scrolled to top
								//show progress view
								RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
										0, Math.round(getContext()
												.getResources()
												.getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT * 4));
								layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
								layoutParams
								.addRule(RelativeLayout.CENTER_HORIZONTAL);
								LinearLayout viewToInsert = new LinearLayout(
										getContext());
								viewToInsert.setLayoutParams(layoutParams);
								viewToInsert.setId(100);
								viewToInsert.setBackgroundResource(Norratia
										.getResourceIdByName("color",
												"norratiaButtonActive"));
								addView(viewToInsert);
							}
						}
						break;
					case MotionEvent.ACTION_MOVE:
						if (pulling
								&& !webView.canScrollVertically(-1)) { // if dragging with finger and swiping down
							LinearLayout progress = (LinearLayout) findViewById(100);
							if (progress != null) { //progress != null checks if it exists
								// progress exists and update its size
								float dY = event.getY() - pullStartY;
								float fraction;
								// Moving above the start point moves the start point up instead,
								// so the pull distance never goes negative.
								if (dY < 0) {
									pullStartY += dY;
									dY = 0;
								}
								// Clamped to 0..1. With a height of 1000 and a fraction of 0.3, a 300 px
								// pull gives 1.
								fraction = Math
										.min(Math.max(
												dY
												/ (getHeight() * refreshDistanceFraction),
												0),
												1);
								// The bar is removed on a full pull, so later moves find no bar.
								// Listeners fire once per pull.
								if (fraction == 1) {
									Norratia.KC_a
									.a("CustomWebView", "Reloading page.");
									removeView(progress);
									for (PullToRefreshListener listener : refreshListeners) {
										listener.onRefresh();
									}
								}

								// custom exponential easing
								RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) progress
										.getLayoutParams();
								// Width follows the square root of the fraction, so a quarter pull
								// already fills half the width.
								layoutParams.width = (int) (getWidth() * Math
										.pow(fraction, 0.5));
								progress.setLayoutParams(layoutParams);
							}
						}
						break;
					case MotionEvent.ACTION_UP:
						//drag/touch stopped, remove view.
						pulling = false;

						View view = findViewById(100);
						if(view != null){
							removeView(view);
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
	private int getVisibleHeight() {
		Rect rect = new Rect();
		getWindowVisibleDisplayFrame(rect);
		return rect.bottom - rect.top;
	}

	/**
	 * Only on API 11 and up, where setTranslationY exists. It shifts this view whenever the
	 * visible window height changes.
	 */
	final void shiftAboveKeyboard() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			visibleHeight = getVisibleHeight();

			getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {

						@Override
						public final void onGlobalLayout() {
							// Captured once, and nothing is adjusted until layout params exist.
							if(capturedLayoutParams == null) { capturedLayoutParams = getLayoutParams(); }
							if(capturedLayoutParams != null) {
								int currentHeight = getVisibleHeight();
								if ( currentHeight != visibleHeight) {
									int calculatedHeight = getRootView().getHeight(); //screen height from device
									View mainView = getRootView().findViewById(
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
											setTranslationY(calculatedHeight-heightDiff-mainViewHeight);
										}
										else{
											setTranslationY(-heightDiff);
										}
										Norratia.KC_a.a("ClickCorrectWebView",
												"translating by " + heightDiff);
										// Updated only when the main view is found, so the change
										// is handled again on each layout until it is.
										visibleHeight = currentHeight;
									}
								}
							}
						}
					});
		}
	}

	public void addPullToRefreshListener(PullToRefreshListener listener) {
		// Held in a set, so adding the same listener twice still calls it once per refresh.
		refreshListeners.add(listener);
	}

	public void destroy() {
		webView.destroy();
		// Every other method uses webView, so none may be called after destroy().
		webView = null;
	}

	public WebSettings getSettings() {
		return webView.getSettings();
	}

	public WebView getWebView() {
		return webView;
	}

	public void loadData(String data, String mimeType, String encoding) {
		webView.loadData(data, mimeType, encoding);
	}

	public void loadUrl(String url) {
		webView.loadUrl(url);
	}

	public void postUrl(String url, byte[] postData) {
		webView.postUrl(url, postData);
	}

	public void removePullToRefreshListener(PullToRefreshListener listener) {
		refreshListeners.remove(listener);
	}

	public void setIsRefreshable(boolean isRefreshable) {
		refreshable = isRefreshable;
	}

	/**
	 * The distance as a height (Y) fraction of the WebView that has to be swiped down to trigger a refresh.
	 */
	public void setRefreshDistanceHeightFraction(float refreshDistanceFraction) {
		// Divides the pull distance, so it should be positive. With 0, any downward move triggers
		// at once. A negative value never triggers.
		this.refreshDistanceFraction = refreshDistanceFraction;
	}

	public void setWebViewClient(WebViewClient webViewClient) {
		webView.setWebViewClient(webViewClient);
	}


	interface PullToRefreshListener {
		public void onRefresh();
	}
}
