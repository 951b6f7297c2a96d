/*
 * Starts the activity group and checks that every child in Launcher.CHILDREN has a window and is
 * not finishing. It then checks that four children's views are stacked, in a fixed order, in one
 * frame, and that the children have handed their Java objects to the engine.
 */
package jp.jalrito.ubimemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import host.Engine;
import host.Launcher;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startShowsTheChildrenAndRegistersThemWithTheEngine() {
		Engine.clear();
		ActivityGroupActivity group = Launcher.start().get();

		for (String id : Launcher.CHILDREN) {
			Activity child = Launcher.child(group, id);
			assertTrue(id, child.getWindow() != null && !child.isFinishing());
		}
		// Main, SubView, Sound and Outline are shown, in that order, in the group's one frame.
		ViewGroup frame = (ViewGroup) ((Activity) Launcher.child(group, "TOS_MainActivity")).getWindow().getDecorView().getParent();
		String[] shown = { "TOS_MainActivity", "TOS_SubViewActivity", "TOS_SoundActivity", "TOS_OutLineActivity" };
		// Exactly four views, so the remaining children add nothing to the frame.
		assertEquals(shown.length, frame.getChildCount());
		for (int i = 0; i < shown.length; i++) {
			assertEquals(((Activity) Launcher.child(group, shown[i])).getWindow().getDecorView(), frame.getChildAt(i));
		}

		List<String> calls = Arrays.asList(Engine.calls());
		for (String call : new String[] { "SetActivityJavaObject()", "SetViewActivityJavaObject()", "SetNetworkJavaObject()",
				"SetSoundActivityJavaObject()", "SetPostJavaObject()", "SetPurchaseGatewayJavaObject()", "SetUtilPurchaseJavaObject()",
				"SetMainJavaObject(jp.jalrito.ubimemo.AssetLoader, jp.jalrito.ubimemo.SQLManager)" }) {
			// Only membership is checked, so the order in which children register does not matter
			// here.
			assertTrue(call, calls.contains(call));
		}
		// MainActivity.onCreate makes the tmp directory under LocalData_Path.
		assertTrue(new java.io.File(MainActivity.LocalData_Path + "/tmp").isDirectory());
	}
}
