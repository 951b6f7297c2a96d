/*
 * Checks ActivityGroupActivity as the window that passes touches, keys and lifecycle events on to
 * the engine and to child activities. Each test starts its own group through Launcher and clears
 * the Engine log just before the events it checks, so only their calls are compared.
 */
package jp.jalrito.ubimemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import host.Engine;
import host.Launcher;

import java.util.Arrays;
import java.util.List;

import jp.jalrito.ubimemo.sound.SoundActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class WindowTest {

	static List<String> calls() {
		return Arrays.asList(Engine.calls());
	}

	@Test
	public void touchesGoToTheEngineAndADownHidesTheKeyboard() {
		ActivityGroupActivity group = Launcher.start().get();
		SubViewActivity sub = Launcher.child(group, "TOS_SubViewActivity");
		sub.CreateTextView(7, 0, 1, 0, 0, 0, 100, 40, "", "", "", 0, true);
		View box = sub.findViewById(7);
		InputMethodManager imm = (InputMethodManager) sub.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(box, 0);
		assertTrue(shadowOf(imm).isSoftInputVisible());

		Engine.clear();
		// Down, move and up become touch codes 2, 1 and 3 with the event's coordinates, except
		// that the up is sent as -1, -1; the down also hides the soft keyboard opened for box 7.
		group.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
		group.onTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_MOVE, 15, 25, 0));
		group.onTouchEvent(MotionEvent.obtain(0, 2, MotionEvent.ACTION_UP, 15, 25, 0));
		assertEquals(Arrays.asList("setTouch(2, 10, 20)", "setTouch(1, 15, 25)", "setTouch(3, -1, -1)"), calls());
		assertFalse(shadowOf(imm).isSoftInputVisible());
	}

	@Test
	public void backIsConsumedAndOnlyItsKeyUpReachesTheEngine() {
		ActivityGroupActivity group = Launcher.start().get();
		Engine.clear();
		// Back down is consumed with nothing sent; back up is consumed, sends only SetMainTouchOn,
		// and the group keeps running.
		assertTrue(group.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(calls().isEmpty());
		assertTrue(group.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertEquals(Arrays.asList("SetMainTouchOn()"), calls());
		assertFalse(group.isFinishing());
	}

	@Test
	public void pauseAndResumeReachMainAndOnlyThePlayingSound() {
		ActivityController<ActivityGroupActivity> controller = Launcher.start();
		ActivityGroupActivity group = controller.get();
		SoundActivity sound = Launcher.child(group, "TOS_SoundActivity");
		// The shadow player needs media info for the URL, here 5000 ms long, before it can load;
		// idling lets the load finish before Play.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1/bgm.ogg"), new ShadowMediaPlayer.MediaInfo(5000, 0));
		sound.LoadFile_URL(0, "http://127.0.0.1/bgm.ogg", false);
		shadowOf(Looper.getMainLooper()).idle();
		sound.Play(0, true);
		// The GL view's own pause is a no-op on this host; MainActivity.pause and resume run all the same.
		controller.pause();
		// Pausing the group stops a playing sound, and resuming starts it again.
		assertFalse(sound.isPlay(0));
		controller.resume();
		assertTrue(sound.isPlay(0));

		// A sound stopped by the engine itself stays stopped across a pause and resume.
		sound.Pause(0);
		controller.pause().resume();
		assertFalse(sound.isPlay(0));
	}

	@Test
	public void appFinishEndsTheGroupAndTheProcess() {
		ActivityGroupActivity group = Launcher.start().get();
		// appFinish clears the static instance, finishes the group and kills the process.
		group.appFinish();
		assertNull(ActivityGroupActivity.m_Instance);
		assertTrue(group.isFinishing());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}
}
