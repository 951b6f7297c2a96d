package jp.jalrito.ubimemo;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import host.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OutlineTest {

	static ViewGroup content() {
		Activity outline = Launcher.child(Launcher.start().get(), "TOS_OutLineActivity");
		return (ViewGroup) outline.findViewById(android.R.id.content);
	}

	static void assertBounds(View view, int left, int top, int right, int bottom) {
		assertEquals(left + "," + top + "," + right + "," + bottom,
				view.getLeft() + "," + view.getTop() + "," + view.getRight() + "," + view.getBottom());
	}

	@Test
	public void aTallerScreenGetsTheFrameAndTheLogoInTheSpaceLeft() {
		RuntimeEnvironment.setQualifiers("w320dp-h570dp-mdpi");
		ViewGroup content = content();
		assertEquals(2, content.getChildCount());
		// the 320x640 frame is drawn 640 wide, then scaled by 0.5 to fit 320 across, centred
		assertBounds(content.getChildAt(0), 0, -35, 320, 605);
		// the 100x40 logo, 10 units in from the frame's right edge and on its bottom
		assertBounds(content.getChildAt(1), 215, 565, 315, 605);
	}

	@Test
	public void withoutRoomForTheLogoOnlyTheFrameIsShown() {
		RuntimeEnvironment.setQualifiers("w320dp-h470dp-mdpi");
		assertEquals(1, content().getChildCount());
	}

	@Test
	public void aScreenOf640By960ProportionsShowsNothing() {
		RuntimeEnvironment.setQualifiers("w320dp-h480dp-mdpi");
		assertEquals(0, content().getChildCount());
	}
}
