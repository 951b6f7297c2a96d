package jp.jalrito.ubimemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
	public void aNineBySixteenScreenGetsTheFrameAroundTheGameAreaAndTheLogoInTheBandBelow() {
		RuntimeEnvironment.setQualifiers("w1080dp-h1920dp-mdpi");
		ViewGroup content = content();
		assertEquals(2, content.getChildCount());
		// the 320x568 frame is drawn 640 wide, then scaled by 1.6875 to fit 1080 across, centred
		assertBounds(content.getChildAt(0), 0, 1, 1080, 1918);
		// the 100x40 logo, 10 units in from the frame's right edge and on its bottom, below the game area's 1770
		assertBounds(content.getChildAt(1), 725, 1783, 1062, 1918);
		// the game area (rows 44 to 523 of the frame) is seen through it; frame and logo differ
		Bitmap frame = BitmapFactory.decodeResource(content.getResources(), R.drawable.com_outside_nologo);
		Bitmap logo = BitmapFactory.decodeResource(content.getResources(), R.drawable.com_outside_logo);
		assertEquals(0, Color.alpha(frame.getPixel(160, 44)));
		assertEquals(0, Color.alpha(frame.getPixel(160, 523)));
		assertEquals(255, Color.alpha(frame.getPixel(160, 43)));
		assertEquals(255, Color.alpha(frame.getPixel(160, 524)));
		assertNotEquals(frame.getPixel(0, 0), logo.getPixel(0, 0));
	}

	@Test
	public void aThreeByFourScreenHasNoRoomForTheLogo() {
		RuntimeEnvironment.setQualifiers("w960dp-h1280dp-mdpi");
		ViewGroup content = content();
		assertEquals(1, content.getChildCount());
		assertBounds(content.getChildAt(0), 53, -117, 906, 1397);
	}

	@Test
	public void aScreenOf640By960ProportionsShowsNothing() {
		RuntimeEnvironment.setQualifiers("w320dp-h480dp-mdpi");
		assertEquals(0, content().getChildCount());
	}
}
