/*
 * Drives SubViewActivity under Robolectric the way the engine does. It creates web views and text
 * boxes by id inside the activity's frame layout, then checks what they load, how they look and
 * which calls reach the engine. Before each test a new child activity is obtained through Launcher
 * and the Engine call log is emptied, so calls() shows only that test's traffic. The main looper
 * is idled wherever the activity posts work, such as cancel callbacks and fade-in animations.
 * Dialogs are checked through the Robolectric dialog shadows, which return the latest one shown.
 */
package jp.jalrito.ubimemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import host.Engine;
import host.Launcher;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.jalrito.ubimemo.network.HTTPConnectActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SubViewTest {
	SubViewActivity sub;
	/**
	 * The frame holding every created view; child counts and the web view lookup go through it.
	 */
	FrameLayout layout;

	@Before
	public void start() {
		// The log is cleared after the child activity exists, so calls made while it starts up
		// never count in a test.
		sub = Launcher.child(Launcher.start().get(), "TOS_SubViewActivity");
		layout = (FrameLayout) sub.findViewById(R.id.layout);
		Engine.clear();
	}

	/**
	 * Copies the engine's recorded calls into a list so tests can slice, search and compare them.
	 */
	static List<String> calls() {
		return Arrays.asList(Engine.calls());
	}

	/**
	 * Runs the tasks queued on the main looper right away; posted callbacks such as the web view
	 * cancel reach the engine only after this.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns the first WebView among the layout's children, or null once none is left, as after
	 * RemoveWebView.
	 */
	WebView findWeb(int id) {
		for (int i = 0; i < layout.getChildCount(); i++) {
			View child = layout.getChildAt(i);
			if (child instanceof WebView) return (WebView) child;
		}
		return null;
	}

	@Test
	public void aWebPageLoadsWithItsHeadersFadesInAndMoves() {
		// A pending Authorization value is sent with the page, and CreateWebView clears it
		// afterwards, as the assertNull below checks.
		HTTPConnectActivity.Authoriz = "MAC id=\"t\"";
		// The header string alternates names and values split by #,# so X-A maps to 1, while the
		// trailing X-B has no value and the expected map shows it dropped.
		sub.CreateWebView(1, "https://example.host/page", 10, 20, 300, 400, "X-A#,#1#,#X-B", true);
		WebView web = findWeb(1);
		assertEquals("https://example.host/page", shadowOf(web).getLastLoadedUrl());
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", "MAC id=\"t\"");
		headers.put("X-A", "1");
		assertEquals(headers, shadowOf(web).getLastAdditionalHttpHeaders());
		assertNull(HTTPConnectActivity.Authoriz);

		// With the last flag true the loading dialog has a cancel button; its OnWebViewCancel
		// report shows up only after the looper is idled.
		ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		loading.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// Only the last recorded call is compared, because loading the page may record other calls
		// first.
		assertEquals(Arrays.asList("OnWebViewCancel()"), calls().subList(calls().size() - 1, calls().size()));

		// The page starts fully transparent and fades in only after it has a size.
		assertEquals(0.0f, web.getAlpha(), 0);
		// A device's web engine sizes the view once the page is in (this host's fake one never does).
		SubViewActivity.MyWebView page = (SubViewActivity.MyWebView) web;
		page.onSizeChanged(300, 400, 0, 0);
		// myData keeps the placement given to CreateWebView: x 10, y 20, width 300, height 400.
		assertEquals("10,20,300,400", page.myData.x + "," + page.myData.y + "," + page.myData.width + "," + page.myData.height);
		assertNotNull(web.getAnimation());
		// The size change starts the fade animation; advancing the clock 1500 ms lets it run to
		// the end, leaving alpha at 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(1.0f, web.getAlpha(), 0);

		// MoveWebView overwrites the stored placement with the new rectangle.
		sub.MoveWebView(1, 0, 0, 100, 50);
		assertEquals("0,0,100,50", page.myData.x + "," + page.myData.y + "," + page.myData.width + "," + page.myData.height);

		sub.RemoveWebView(1);
		assertNull(findWeb(1));
		sub.CreateWebView(1, "http://example.host/again", 0, 0, 50, 50, "", false);
		assertEquals("http://example.host/again", shadowOf(findWeb(1)).getLastLoadedUrl());
		// Removing id 1 and creating it again leaves exactly one child, so a recreated id does not
		// stack a second view.
		assertEquals(1, layout.getChildCount());
		// With the cancel flag false the loading dialog's negative button is still there but
		// hidden.
		assertEquals(View.GONE, ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
	}

	@Test
	public void localPagesComeFromAssetsDataOrTheDownloadedData() throws Exception {
		sub.CreateWebView(2, "page.html", 0, 0, 10, 10, "", false);
		// The same call with a bare name resolves in two ways: page.html loads from the assets
		// Data folder and news.html from the _Data folder under LocalData_Path.
		assertEquals("file:///android_asset/Data/page.html", shadowOf(findWeb(2)).getLastLoadedUrl());
		sub.CreateWebView(2, "news.html", 0, 0, 10, 10, "", false);
		assertEquals("file://" + MainActivity.LocalData_Path + "/_Data/news.html", shadowOf(findWeb(2)).getLastLoadedUrl());

		// CreateWebView_Data loads HTML text with the documents html folder as base URL, so
		// relative references in the text resolve there.
		sub.CreateWebView_Data(3, "<p>hi</p>", 0, 0, 10, 10);
		WebView data = null;
		// Two web views now exist, so the data view is picked as the child that findWeb does not
		// return.
		for (int i = 0; i < layout.getChildCount(); i++) {
			if (layout.getChildAt(i) != findWeb(2)) data = (WebView) layout.getChildAt(i);
		}
		assertEquals("file://" + MainActivity.LocalDocuments_Path + "/html/", shadowOf(data).getLastLoadDataWithBaseURL().baseUrl);
		assertEquals("<p>hi</p>", shadowOf(data).getLastLoadDataWithBaseURL().data);
		// A finished load brings this view straight to full alpha, without waiting for a size
		// change.
		shadowOf(data).getWebViewClient().onPageFinished(data, "about:blank");
		assertEquals(1.0f, data.getAlpha(), 0);
	}

	@Test
	public void linksToOtherHostsLeaveAndCertificateErrorsCancel() {
		sub.CreateWebView(1, "http://game.host/", 0, 0, 10, 10, "", false);
		WebView web = findWeb(1);
		// The loading dialog is hidden and the log cleared first, so the later dialog and call
		// checks see only what the link handling does.
		sub.HideLoadingDialog();
		Engine.clear();
		// A link to another host is handed to an outside activity: true is returned, an intent
		// with that URL is started, and the game host is read through Getdefinestr instead of
		// reporting a link selection.
		assertTrue("the web view stays", shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1/elsewhere"));
		assertEquals("http://127.0.0.1/elsewhere", shadowOf(sub).getNextStartedActivity().getDataString());
		assertTrue(calls().contains("Getdefinestr(host)"));
		assertFalse(calls().toString().contains("WebViewSelectLink"));

		// A link on the same host stays in the web view (false), is reported with view id 1, and
		// shows the loading dialog again.
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://game.host/next"));
		assertTrue(calls().contains("WebViewSelectLink(http://game.host/next, 1)"));
		assertNull(shadowOf(sub).getNextStartedActivity());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		final boolean[] cancelled = new boolean[1];
		// Every certificate error passed here is answered by cancelling the handler; the null
		// SslError shows the cancel does not depend on the error's details.
		shadowOf(web).getWebViewClient().onReceivedSslError(web, new SslErrorHandler() {
			public void cancel() {
				cancelled[0] = true;
			}
		}, null);
		assertTrue(cancelled[0]);

		// the web view hands keys to its engine, so its key listener is called as the view would
		View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(web, "mListenerInfo"), "mOnKeyListener");
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// Back moves through the history and consumes the key only while there is history; with
		// none it returns false so the key falls through.
		shadowOf(web).setCanGoBack(true);
		assertTrue(keys.onKey(web, KeyEvent.KEYCODE_BACK, back));
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		shadowOf(web).setCanGoBack(false);
		assertFalse(keys.onKey(web, KeyEvent.KEYCODE_BACK, back));
	}

	@Test
	public void textBoxesTakeTheirTypeBorderAlignmentLimitAndHint() {
		// Expected input types for type codes 0 to 5 in order; code 1 uses the visible-password
		// variation of text.
		int[] inputs = { InputType.TYPE_CLASS_TEXT, InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT,
				InputType.TYPE_CLASS_NUMBER, InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_CLASS_TEXT,
				InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT, InputType.TYPE_CLASS_PHONE };
		// Type codes 2, 3 and 4 put one filter class, matched by name suffix, ahead of the length
		// filter; the other codes carry only the length filter.
		String[] filters = { null, null, "MySignFilter", "MyURLFilter", "MyMaileFilter", null };
		for (int type = 0; type < inputs.length; type++) {
			// Third argument 1 gives a border and fourth argument 1 left alignment; x, y, width
			// and height follow, then text, hint, a string, and a maximum length of 8.
			sub.CreateTextView(10 + type, type, 1, 1, 0, 0, 100, 50, "t", "hint", "", 8, true);
			TextView box = (TextView) sub.findViewById(10 + type);
			assertEquals(inputs[type], box.getInputType());
			InputFilter[] set = box.getFilters();
			assertEquals(filters[type] == null ? 1 : 2, set.length);
			if (filters[type] != null) assertTrue(set[0].getClass().getName().endsWith(filters[type]));
			assertEquals(8, ((InputFilter.LengthFilter) set[set.length - 1]).getMax());
			assertEquals("hint", box.getHint().toString());
			assertEquals(Gravity.LEFT, box.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
			// Every box, whatever its type, gets a 30 pixel text size.
			assertEquals(30f, box.getTextSize(), 0.01);
		}
		sub.CreateTextView(20, 0, 0, 0, 0, 0, 10, 10, "", "", "", 0, false);
		// Third argument 0 gives a plain white colour background and fourth argument 0 centres the
		// text.
		assertEquals(0xffffffff, ((ColorDrawable) sub.findViewById(20).getBackground()).getColor());
		assertEquals(Gravity.CENTER, ((TextView) sub.findViewById(20)).getGravity());
		sub.CreateTextView(21, 0, 3, 2, 0, 0, 10, 10, "", "", "", 0, false);
		assertEquals(0, ((ColorDrawable) sub.findViewById(21).getBackground()).getColor());
		// Third argument 3 gives colour 0 and fourth argument 2 right alignment; the check accepts
		// RIGHT alone or mixed with vertical bits.
		assertTrue(((TextView) sub.findViewById(21)).getGravity() == Gravity.RIGHT || (((TextView) sub.findViewById(21)).getGravity() & Gravity.RIGHT) == Gravity.RIGHT);
		sub.CreateTextView(22, 0, 2, 0, 0, 0, 10, 10, "", "", "", 0, false);
		assertTrue(sub.findViewById(22).getBackground() instanceof GradientDrawable);
		// Third argument 2 draws a GradientDrawable border, and a maximum length of 0 leaves no
		// filters at all, not even a length filter.
		assertEquals(0, ((TextView) sub.findViewById(22)).getFilters().length);
	}

	@Test
	public void theFiltersAcceptOnlyTheirCharacters() {
		// Boxes 1, 2 and 3 get type codes 2, 3 and 4, so filter [0] of each is the sign, URL and
		// mail filter in that order.
		sub.CreateTextView(1, 2, 1, 0, 0, 0, 10, 10, "", "", "", 0, true);
		sub.CreateTextView(2, 3, 1, 0, 0, 0, 10, 10, "", "", "", 0, true);
		sub.CreateTextView(3, 4, 1, 0, 0, 0, 10, 10, "", "", "", 0, true);
		// Each pair holds an input the filter keeps whole and one it empties: 1a fails the sign
		// filter, a space fails the URL filter, and : or / fail the mail filter.
		String[][] cases = { { "-12.5+3", "1a" }, { "http://a-b.c/d_e@f", "a b" }, { "a.b-c_d@e", "a:b/" } };
		for (int i = 0; i < cases.length; i++) {
			InputFilter filter = ((TextView) sub.findViewById(i + 1)).getFilters()[0];
			assertEquals(cases[i][0], filter.filter(cases[i][0], 0, cases[i][0].length(), null, 0, 0).toString());
			// The rejected inputs come back as an empty string rather than their allowed
			// characters, so one bad character refuses the whole insertion.
			assertEquals("", filter.filter(cases[i][1], 0, cases[i][1].length(), null, 0, 0).toString());
		}
	}

	@Test
	public void typingReachesTheEngineAndAnAtSignIsRefused() {
		sub.CreateTextView(5, 0, 1, 0, 0, 0, 10, 10, "", "", "", 0, true);
		EditText box = (EditText) sub.findViewById(5);
		Engine.clear();
		box.setText("ab");
		// Each text change reports TextViewEdit with the box id and its full text.
		assertEquals(Arrays.asList("TextViewEdit(5, ab, 1)"), calls());
		box.setText("ab@");
		// An @ is refused: an alert with that message text appears and the text goes back to its
		// earlier value ab.
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("javasubviewactivity.text00", shadowOf(alert).getMessage().toString());
		assertEquals("ab", box.getText().toString());

		Engine.clear();
		box.getText().append("c");
		assertTrue(box.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
		assertTrue(box.onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER)));
		// The append and the Enter key presses give two identical reports, and both key events are
		// consumed.
		assertEquals(Arrays.asList("TextViewEdit(5, abc, 1)", "TextViewEdit(5, abc, 1)"), calls());
		assertEquals("abc", sub.GetTextViewString(5));
	}

	@Test
	public void textsAreSetReadAndRemoved() {
		sub.CreateTextView(1, 0, 1, 0, 0, 0, 10, 10, "one", "", "", 0, true);
		sub.CreateTextView(2, 0, 1, 0, 0, 0, 10, 10, "two", "", "", 0, true);
		// the same id again is ignored until the box's focus changes or it is removed
		sub.CreateTextView(2, 0, 1, 0, 0, 0, 10, 10, "again", "", "", 0, true);
		assertEquals("two", sub.GetTextViewString(2));
		sub.SetTextViewString(1, "uno");
		assertEquals("uno", sub.GetTextViewString(1));
		// Id 9 matches no box, and the reads below show the text went to both boxes.
		sub.SetTextViewString(9, "all");
		assertEquals("all", sub.GetTextViewString(1));
		assertEquals("all", sub.GetTextViewString(2));

		sub.RemoveTextView(1);
		assertNull(sub.findViewById(1));
		// The text for id 1 is still answered after its box is removed, so the stored string
		// outlives the view.
		assertEquals("all", sub.GetTextViewString(1));
		sub.CreateTextView(2, 0, 1, 0, 0, 0, 10, 10, "again", "", "", 0, true);
		// This time the repeated create for id 2 takes effect and replaces the text with again.
		assertEquals("again", sub.GetTextViewString(2));
		sub.RemoveTextView();
		// RemoveTextView with no id clears what is left, leaving the layout with no children.
		assertEquals(0, layout.getChildCount());
	}

	@Test
	public void visibilityAlphaAndLayoutReset() {
		sub.CreateTextView(1, 0, 1, 0, 5, 6, 70, 80, "", "", "", 0, true);
		View box = sub.findViewById(1);
		// A box id hides only that box, while -1 hides or shows the whole layout.
		sub.SetVisible(1, false);
		assertEquals(View.INVISIBLE, box.getVisibility());
		sub.SetVisible(-1, false);
		assertEquals(View.INVISIBLE, layout.getVisibility());
		sub.SetVisible(-1, true);
		assertEquals(View.VISIBLE, layout.getVisibility());

		sub.SetViewAlpha(1, 0.5f);
		assertEquals(0.5f, box.getAlpha(), 0);
		sub.CreateWebView(2, "http://game.host/", 0, 0, 10, 10, "", false);
		sub.SetViewAlpha(1, 0.25f);
		// While a web view exists, alpha changes for other ids are held back; the web view's own
		// id still takes its alpha.
		assertEquals("held back while the page fades in", 0.5f, box.getAlpha(), 0);
		sub.SetViewAlpha(2, 0.75f);
		assertEquals(0.75f, findWeb(2).getAlpha(), 0);
		sub.RemoveWebView(2);
		sub.SetViewAlpha(1, 0.25f);
		// Once the web view is removed, alpha changes reach the box again.
		assertEquals(0.25f, box.getAlpha(), 0);

		box.layout(0, 0, 1, 1);
		SubViewActivity.resume();
		// The box was squeezed to 1 by 1 by hand; the static resume lays it out again from its
		// creation values x 5, y 6, width 70, height 80, giving right 75 and bottom 86.
		assertEquals("5,6,75,86", box.getLeft() + "," + box.getTop() + "," + box.getRight() + "," + box.getBottom());
	}

	@Test
	public void dialogsContentsAndLobi() throws Exception {
		sub.CreateLoadingDialog();
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		sub.HideLoadingDialog();
		assertFalse(loading.isShowing());

		File file = new File(MainActivity.LocalDocuments_Path, "contents.txt");
		Files.write(file.toPath(), "contents".getBytes());
		// LoadContentsFrom reads the file behind a file URI as bytes; a missing file gives an
		// empty array rather than null or an exception.
		assertEquals("contents", new String(sub.LoadContentsFrom(file.toURI().toString())));
		assertEquals(0, sub.LoadContentsFrom("file:///no/such/file").length);

		sub.ShowLobiView(0);
		// Without the package installed, ShowLobiView starts the web address string.
		assertEquals("lobi.android.weburl", shadowOf(sub).getNextStartedActivity().getDataString());
		PackageInfo lobi = new PackageInfo();
		lobi.packageName = "com.kayac.nakamap";
		shadowOf(sub.getPackageManager()).installPackage(lobi);
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.kayac.nakamap");
		shadowOf(sub.getPackageManager()).addResolveInfoForIntent(launch, new android.content.pm.ResolveInfo() {{
			activityInfo = new android.content.pm.ActivityInfo();
			activityInfo.packageName = "com.kayac.nakamap";
			activityInfo.name = "Main";
		}});
		sub.ShowLobiView(0);
		// Once the package and its launcher activity are registered with the package manager, the
		// app address string is started instead.
		assertEquals("lobi.android.appurl", shadowOf(sub).getNextStartedActivity().getDataString());
	}
}
