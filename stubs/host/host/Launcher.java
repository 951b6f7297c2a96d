/*
 * Host launcher: does Android's part under Robolectric. It launches SplashActivity, follows the
 * intent it starts into ActivityGroupActivity and, run as a program, prints what the window shows.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.IntentService;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;

import jp.jalrito.ubimemo.ActivityGroupActivity;
import jp.jalrito.ubimemo.SplashActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Unlike the system, which hands each intent to the service's worker thread, runStartedServices
 * runs create, onHandleIntent and destroy on the calling thread, one service after another; a
 * service started meanwhile is also run, because the loop drains the queue.
 */
public class Launcher {
	public static final String[] CHILDREN = { "TOS_MainActivity", "TOS_SubViewActivity", "TOS_HTTPConnectActivity",
			"TOS_SoundActivity", "TOS_PurchaseActivity", "TOS_PostActivity", "TOS_OutLineActivity", "TOS_UtilPurchaseActivity" };

	public static ActivityController<ActivityGroupActivity> start() {
		// The platform's SDK-sandbox context flag makes LocalActivityManager fail on this host.
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);

		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next = shadowOf(splash).getNextStartedActivity();
		return Robolectric.buildActivity(ActivityGroupActivity.class, next).setup();
	}

	public static <T extends Activity> T child(ActivityGroup group, String id) {
		@SuppressWarnings("unchecked")
		T activity = (T) group.getLocalActivityManager().getActivity(id);
		return activity;
	}

	/** Runs each IntentService that the app started, as the system would. */
	public static void runStartedServices() throws ClassNotFoundException {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			Class<? extends IntentService> service = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
			Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
		}
	}

	static void print(View view, String indent) {
		String id = view.getId() == View.NO_ID ? "" : " #" + view.getId();
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getName() + id + text + " [" + view.getLeft() + "," + view.getTop() + ","
				+ view.getRight() + "," + view.getBottom() + "]" + (view.getVisibility() == View.VISIBLE ? "" : " hidden"));
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
		}
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Host {
		@Test
		public void run() {
			ActivityGroupActivity group = start().get();
			for (String id : CHILDREN) {
				Activity activity = child(group, id);
				boolean shown = activity.getWindow().getDecorView().getParent() != null;
				System.out.println(id + ": " + activity.getClass().getName() + (shown ? "" : " (runs without a view in the window)"));
				if (shown) print(activity.getWindow().getDecorView(), "  ");
			}
		}
	}

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Host.class);
		for (org.junit.runner.notification.Failure failure : result.getFailures()) System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
