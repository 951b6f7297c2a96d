/*
 * Exercises PostActivity, a child of the activity group, for posts, sign-in and recording. Posts
 * open the installed app's URI or else fall back to a web page. A sign-in result's profile becomes
 * engine calls once the main looper runs, and then a share chooser opens. Recording makes each
 * drawn frame start, pull, skip or stop the engine's capture. Each test starts the group afresh
 * and clears the engine's recorded calls, so only the calls under test show.
 */
package jp.jalrito.ubimemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.facebook.FacebookActivity;

import host.Engine;
import host.Launcher;

import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PostTest {
	ActivityGroupActivity group;
	PostActivity post;

	@Before
	public void start() {
		group = Launcher.start().get();
		post = Launcher.child(group, "TOS_PostActivity");
		Engine.clear();
	}

	void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		// Registering a PackageInfo with the shadow package manager makes that app count as
		// installed for the activity.
		shadowOf(post.getPackageManager()).installPackage(info);
	}

	Intent started() {
		Intent intent = shadowOf(post).getNextStartedActivity();
		// Some intents are started by the post activity and others by the group, so both are
		// polled, and null means neither started anything.
		return intent != null ? intent : shadowOf(group).getNextStartedActivity();
	}

	static List<String> calls() {
		return Arrays.asList(Engine.calls());
	}

	@Test
	public void postsOpenTheAppWhenInstalledElseTheWeb() {
		post.callTwitter("a b&c");
		// The text is form-encoded: the space becomes "+" and "&" becomes "%26".
		assertEquals("http://twitter.com/intent/tweet?text=a+b%26c", started().getDataString());
		post.callFacebook("x");
		assertEquals("https://ja-jp.facebook.com/", started().getDataString());
		post.callLine("hi there");
		// The LINE post has no web fallback, so without the app nothing is started.
		assertNull("LINE is not installed", started());

		install("com.twitter.android");
		install("com.facebook.katana");
		install("jp.naver.line.android");
		post.callTwitter("hello");
		assertEquals("twitter://post?message=hello", started().getDataString());
		post.callFacebook("x");
		assertEquals("facebook://facebook.com/inbox", started().getDataString());
		post.callLine("hi there");
		assertEquals("line://msg/text/?hi+there", started().getDataString());

		post.callMailer("a@example.com", "Subject", "Body");
		Intent mail = started();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:a@example.com", mail.getDataString());
		assertEquals("Subject", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Body", mail.getStringExtra(Intent.EXTRA_TEXT));
		// get64Str gives null for null rather than throwing.
		assertNull(PostActivity.get64Str(null));
	}

	Intent signIn(String profile) {
		post.showFacebookLoginButton();
		Intent screen = started();
		// The login button must start FacebookActivity. The result built next carries a token and
		// the profile JSON under that activity's extras.
		assertEquals(FacebookActivity.class.getName(), screen.getComponent().getClassName());
		Intent answer = new Intent();
		answer.putExtra(FacebookActivity.EXTRA_TOKEN, "token");
		answer.putExtra(FacebookActivity.EXTRA_PROFILE, profile);
		return answer;
	}

	@Test
	public void aSignInSendsTheProfileToTheEngineThenShares() {
		Intent answer = signIn("{\"id\":\"1\",\"name\":\"N\",\"relationship_status\":\"Single\",\"gender\":\"female\","
				+ "\"age_range\":{\"min\":21,\"max\":30},\"languages\":[{\"id\":\"7\",\"name\":\"Japanese\"},{\"id\":\"8\"}],"
				+ "\"devices\":[{\"os\":\"Android\",\"hardware\":\"Phone\"},\"not an object\",{\"os\":\"iOS\"}],\"email\":\"not asked\"}");
		post.onActivityResult(FacebookActivity.REQUEST_CODE, Activity.RESULT_OK, answer);
		// The result is handled on a later turn of the main looper, so nothing reaches the engine
		// until it is idled.
		assertTrue(calls().isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
		// Devices come first, then languages, then the profile fields, then the post. The device
		// entry that is not an object is skipped, missing fields become empty strings, and "email"
		// and "name" are not sent.
		assertEquals(Arrays.asList("AddDevice(Android, Phone)", "AddDevice(iOS, )", "AddLanguage(7, Japanese)", "AddLanguage(8, )",
				"SetFacebookData(Single, female, 21, 30)", "PostFacebookData()"), calls());
		Intent share = started();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		// The chooser wraps a send intent whose text is the shared link.
		assertEquals("http://developers.facebook.com/android", ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aProfileMissingFieldsStillSendsTheOthers() {
		post.onActivityResult(FacebookActivity.REQUEST_CODE, Activity.RESULT_OK,
				signIn("{\"gender\":\"male\",\"age_range\":{\"min\":18},\"devices\":[{\"os\":\"Android\",\"hardware\":\"Tab\"}]}"));
		shadowOf(Looper.getMainLooper()).idle();
		// A missing relationship status becomes "", a missing age maximum becomes 0, and with no
		// languages no AddLanguage call is made.
		assertEquals(Arrays.asList("AddDevice(Android, Tab)", "SetFacebookData(, male, 18, 0)", "PostFacebookData()"), calls());
	}

	@Test
	public void aCancelledOrFailedSignInEndsInItsCallback() {
		signIn("{}");
		ShadowLog.clear();
		// A cancelled result reaches onCancel and an OK result without a token reaches onError,
		// each logged under "fbCallback", and neither calls the engine.
		post.onActivityResult(FacebookActivity.REQUEST_CODE, Activity.RESULT_CANCELED, null);
		post.onActivityResult(FacebookActivity.REQUEST_CODE, Activity.RESULT_OK, new Intent());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("onCancel", ShadowLog.getLogsForTag("fbCallback").get(0).msg);
		assertEquals("onError", ShadowLog.getLogsForTag("fbCallback").get(1).msg);
		assertTrue(calls().isEmpty());
	}

	@Test
	public void theConnectedFlagIsStored() {
		assertFalse(post.isFacebookConnected());
		post.connectFacebook();
		assertTrue(post.isFacebookConnected());
	}

	@Test
	public void recordingPullsTheEngineAudioOnEachDrawnFrame() {
		assertTrue(post.isNorratiaEnabled());
		GLRenderer renderer = RenderTest.renderer(group);
		GL10 gl = RenderTest.gl();
		// One frame is drawn first so that the renderer's one-time mainInit is done before the
		// engine is cleared.
		renderer.onDrawFrame(gl);

		Engine.clear();
		post.startNorratiaRecording();
		assertTrue(post.isNorratiaRecording());
		renderer.onDrawFrame(gl);
		// A recording frame pulls 441 frames of 2 channels into a buffer of 441 × 2 = 882 shorts.
		assertTrue(calls().toString(), calls().contains("GetCriPlaySamples(short[882], 2, 441)"));
		assertEquals("StartCriCapture()", calls().get(0));

		post.pauseNorratiaRecording();
		assertTrue(post.isNorratiaPaused());
		Engine.clear();
		renderer.onDrawFrame(gl);
		// While paused, a frame only renders and pulls no audio.
		assertEquals(Arrays.asList("mainRend()"), calls());
		post.resumeNorratiaRecording();
		assertFalse(post.isNorratiaPaused());
		// Index 1, because the paused frame's mainRend() is at index 0.
		assertEquals("SkipCriCapture()", calls().get(1));

		post.stopNorratiaRecording();
		assertFalse(post.isNorratiaRecording());
		assertEquals("StopCriCapture()", calls().get(calls().size() - 1));
		post.showNorratiaViewController();
		// Both controllers must open without throwing.
		post.showNorratiaWatchViewController();
	}
}
