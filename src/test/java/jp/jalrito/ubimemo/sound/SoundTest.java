/*
 * Exercises the sound and movie slots behind SoundActivity and SoundManager under Robolectric:
 * loading from documents, fallbacks and URLs, then playing, pausing, seeking, volume, on-screen
 * layout and release. The start hook makes every MediaPlayer created in a test report 3 s of media
 * and a 640x480 video. It also appends each player to players in creation order, so players.get(i)
 * is the i-th player made. Main-looper idles let prepares and posted work finish before
 * assertions. Surface and video-view callbacks are fired by hand.
 */
package jp.jalrito.ubimemo.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import host.Engine;
import host.Launcher;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import jp.jalrito.ubimemo.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {
	SoundActivity sound;
	/**
	 * JUnit makes a new test instance for each test, so this list starts empty every time.
	 */
	final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	@Before
	public void start() {
		sound = Launcher.child(Launcher.start().get(), "TOS_SoundActivity");
		// The host's part: the media the player is given is 3 s long, and a video is 640x480.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			// Sets the shadow's video size fields directly; the 640 and 480 that GetVideoWidth and
			// GetVideoHeight return in the tests come from here.
			ReflectionHelpers.setField(shadow, "videoWidth", 640);
			ReflectionHelpers.setField(shadow, "videoHeight", 480);
			// as on a device, a call the player's state does not allow throws
			shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
			players.add(player);
		});
		Engine.clear();
	}

	@After
	public void stop() {
		// Removes the create listener, so later players are no longer added to this test's list.
		ShadowMediaPlayer.setCreateListener(null);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Gives left,top,right,bottom, the format of the expected layout strings below.
	 */
	static String bounds(View view) {
		return view.getLeft() + "," + view.getTop() + "," + view.getRight() + "," + view.getBottom();
	}

	@Test
	public void aSoundFileLoadsIntoTheFreeSlotAndIsControlled() throws Exception {
		// An id of -1 asks for a free slot, and the first load gets slot 0.
		assertEquals(0, sound.LoadFile(-1, document(), false));
		idle();
		assertFalse("a prepared sound waits for Play", sound.isPlay(0));
		sound.Play(0, true);
		assertTrue(players.get(0).isPlaying());
		assertTrue(players.get(0).isLooping());
		// 3000 ms, from the media info set in start.
		assertEquals(3000, sound.GetLength(0));
		// Slot 0 is the only slot, as the id 1 check below shows, so a second free-slot request
		// finds none and returns -1.
		assertEquals(-1, sound.LoadFile(-1, document(), false));

		sound.Pause(0);
		assertFalse(sound.isPlay(0));
		assertFalse(players.get(0).isPlaying());
		sound.Resume(0);
		assertTrue(players.get(0).isPlaying());
		// Seek takes seconds: 1.5 s becomes a player position of 1500 ms once the looper has run.
		sound.Seek(0, 1.5f);
		idle();
		assertEquals(1500, sound.GetPosition(0));
		sound.Stop(0);
		assertFalse(sound.isPlay(0));
		// Play after Stop needs a looper run before it reports playing, and it starts from
		// position 0.
		sound.Play(0, false);
		idle();
		assertTrue(sound.isPlay(0));
		assertEquals(0, sound.GetPosition(0));

		// The player's volume is master times slot volume: 0.5 × 0.8 = 0.4.
		sound.SetMasterVolume(0.5f);
		sound.SetVolume(0, 0.8f);
		assertEquals(0.4f, shadowOf(players.get(0)).getLeftVolume(), 1e-6);
		assertEquals(0.8f, sound.GetVolume(0), 0);
		assertEquals(0.5f, sound.GetMasterVolume(), 0);
		// An out-of-range slot volume of 3 leaves the player at 0.4, where 0.5 × 3 would have
		// given 1.5.
		sound.SetVolume(0, 3f);
		assertEquals(0.4f, shadowOf(players.get(0)).getLeftVolume(), 1e-6);

		// the id equal to the slot count is no slot: ignored
		sound.Play(1, false);
		sound.Stop(1);
		assertFalse(sound.isPlay(1));
		assertEquals(0, sound.GetLength(1));

		// Release empties slot 0, which then reports not playing and a length of 0.
		sound.Release(0);
		assertFalse(sound.isPlay(0));
		assertEquals(0, sound.GetLength(0));
	}

	/**
	 * Writes 16 zero bytes as bgm.ogg in the documents folder so the path exists; the 3 s length
	 * the tests see comes from the media info set in start.
	 */
	static String document() throws Exception {
		File file = new File(MainActivity.LocalDocuments_Path, "bgm.ogg");
		Files.write(file.toPath(), new byte[16]);
		return file.getPath();
	}

	@Test
	public void aLoopedSoundPlaysOnPastItsEnd() throws Exception {
		sound.LoadFile(0, document(), false);
		sound.Play(0, true);
		// Runs the clock 4 s, past the 3 s length; a looping player must still be playing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertTrue(players.get(0).isPlaying());
	}

	@Test
	public void aPlayOrPauseGivenWhileTheSoundPreparesIsKept() throws Exception {
		// Play and Pause both arrive before the prepare has run. After idle the player stays
		// paused, and Resume starts it.
		sound.LoadFile(0, document(), false);
		sound.Play(0, false);
		sound.Pause(0);
		idle();
		assertFalse(players.get(0).isPlaying());
		sound.Resume(0);
		assertTrue(players.get(0).isPlaying());
	}

	@Test
	public void theVolumeAndLoopThatTheEngineGivesRightAfterALoadReachThePlayer() throws Exception {
		String path = document();
		// The calls come from another thread, and the looper runs only after all three have
		// returned. So the volume and loop given before the prepare must still reach the player.
		Thread engine = new Thread(() -> {
			sound.LoadFile(0, path, false);
			sound.SetVolume(0, 0.5f);
			sound.Play(0, true);
		});
		engine.start();
		engine.join();
		idle();
		assertEquals(0.5f, shadowOf(players.get(0)).getLeftVolume(), 0);
		assertTrue(players.get(0).isLooping());
	}

	@Test
	public void releasingEverySlotKeepsTheSlotsForReuse() throws Exception {
		sound.LoadFile(0, document(), false);
		idle();
		// An id of -1 releases every slot.
		sound.Release(-1);
		assertFalse(sound.isPlay(0));
		SoundActivity.pause();
		// The released slot 0 is free again; this load creates a second player, players.get(1).
		assertEquals(0, sound.LoadFile(-1, document(), false));
		idle();
		sound.Play(0, false);
		assertTrue(players.get(1).isPlaying());
	}

	@Test
	public void aMissingDocumentFallsBackToTheAssetsData() {
		// se.ogg was never written to the documents folder, yet the slot gets the 3 s length, so
		// the load must find it elsewhere.
		sound.LoadFile(0, MainActivity.LocalDocuments_Path + "/se.ogg", false);
		assertEquals(3000, sound.GetLength(0));
		// none.ogg is found nowhere, so slot 0 stays empty and Play does nothing.
		sound.LoadFile(0, MainActivity.LocalDocuments_Path + "/none.ogg", false);
		sound.Play(0, false);
		assertFalse("an empty slot does not play", sound.isPlay(0));
		// The failed load left slot 0 free, so the URL load with -1 gets slot 0.
		assertEquals(0, sound.LoadFile_URL(-1, "http://127.0.0.1/voice.ogg", false));
		sound.Play(0, false);
		idle();
		assertTrue(players.get(players.size() - 1).isPlaying());
	}

	@Test
	public void aMovieShowsOnItsSurfaceInEachResizeTypeAndReportsItsEnd() {
		// The true argument loads the URL as a movie, which puts a SurfaceView last among the
		// content view's children.
		sound.LoadFile_URL(0, "http://127.0.0.1/movie.mp4", true);
		idle();
		ViewGroup content = (ViewGroup) sound.findViewById(android.R.id.content);
		SurfaceView surface = (SurfaceView) content.getChildAt(content.getChildCount() - 1);
		sound.Play(0, false);
		assertFalse("a movie waits for its surface", players.get(0).isPlaying());
		SurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
		// The fake holder never calls its callbacks by itself. Only after surfaceCreated is sent
		// by hand does the pending Play start the movie.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) callback.surfaceCreated(holder);
		assertTrue(players.get(0).isPlaying());
		sound.Pause(0);
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) callback.surfaceChanged(holder, 0, 320, 240);
		assertFalse("a paused movie stays paused when its surface changes", players.get(0).isPlaying());
		sound.Resume(0);
		// The 640x480 video fits a 320-wide area that is 470 high: scaled to 320x240, it is placed
		// at top (470 − 240) / 2 = 115, bottom 355.
		assertEquals("0,115,320,355", bounds(surface));
		assertEquals(640, sound.GetVideoWidth(0));
		assertEquals(480, sound.GetVideoHeight(0));

		// Expected bounds per resize type for a 640x480 video. Type 1 keeps the video size. Type 2
		// fills the 320x470 area. Types 3 and 5 fit the width. Type 4 fills the height: width 640
		// × 470 / 480 ≈ 626, so left = (320 − 626) / 2 = −153.
		String[] layouts = { null, "0,0,640,480", "0,0,320,470", "0,115,320,355", "-153,0,473,470", "0,115,320,355" };
		for (int type = 1; type < layouts.length; type++) {
			sound.SetAutoResizeType(0, type);
			// A Stop followed by Play applies the newly set resize type.
			sound.Stop(0);
			sound.Play(0, false);
			assertEquals("type " + type, layouts[type], bounds(surface));
		}
		// The layout is x, y, width, height: 10 + 100 gives right 110, and 20 + 50 gives bottom
		// 70.
		sound.SetVideoLayout(0, 10, 20, 100, 50);
		assertEquals("10,20,110,70", bounds(surface));
		sound.SetAutoResizeType(0, 2);
		// With auto resize off, type 2 is not applied on the next Play, and the explicit layout
		// holds.
		sound.SetEnableAutoResize(0, false);
		sound.Stop(0);
		sound.Play(0, false);
		assertEquals("10,20,110,70", bounds(surface));

		Engine.clear();
		// Firing the completion listener ends the movie: the engine gets PlayMovieEnd(), the
		// surface is hidden and the slot stops playing.
		shadowOf(players.get(0)).invokeCompletionListener();
		idle();
		assertEquals(Arrays.asList("PlayMovieEnd()"), Arrays.asList(Engine.calls()));
		assertEquals(View.INVISIBLE, surface.getVisibility());
		assertFalse(sound.isPlay(0));

		int views = content.getChildCount();
		// A second movie in slot 0 replaces the old surface: the child count stays the same, and
		// the new surface is last.
		sound.LoadFile_URL(0, "http://127.0.0.1/next.mp4", true);
		idle();
		assertNull("the next movie's surface takes the old one's place", surface.getParent());
		assertEquals(views, content.getChildCount());
		surface = (SurfaceView) content.getChildAt(views - 1);
		holder = shadowOf(surface).getFakeSurfaceHolder();
		// No Play was given for this movie, so surfaceCreated alone does not start it.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) callback.surfaceCreated(holder);
		assertFalse("a movie waits for Play", players.get(players.size() - 1).isPlaying());
	}

	@Test
	public void theVideoViewModeLaysOutItsView() {
		// A separate manager on the same activity; here the loaded movie appears as a VideoView,
		// the content view's last child.
		SoundManager manager = new SoundManager();
		manager.Create(sound, 1, false);
		assertEquals(0, manager.LoadFile(0, MainActivity.LocalDocuments_Path + "/clip.mp4", true));
		ViewGroup content = (ViewGroup) sound.findViewById(android.R.id.content);
		VideoView video = (VideoView) content.getChildAt(content.getChildCount() - 1);
		// The layout is given before the video is prepared and is applied once onPrepared is fired
		// by hand below.
		manager.SetVideoLayout(0, 10, 20, 100, 50);
		MediaPlayer player = new MediaPlayer();
		shadowOf(video).getOnPreparedListener().onPrepared(player);
		assertEquals("10,20,110,70", bounds(video));
		assertEquals(640, manager.GetVideoWidth(0));
		// Type 5 on Play gives the same fitted bounds as on the surface: 0,115,320,355.
		manager.SetAutoResizeType(0, 5);
		manager.Play(0, false);
		assertEquals("0,115,320,355", bounds(video));
		assertTrue(manager.isPlay(0));

		shadowOf(video).getOnCompletionListener().onCompletion(player);
		assertFalse(manager.isPlay(0));
		// When the video completes, the slot stops playing and the view is removed from the
		// content view.
		assertNull("an ended video leaves the screen", video.getParent());
	}

	@Test
	public void aVideoViewTakesCallsBeforeItsViewIsMadeAndLoopsAtItsEnd() throws Exception {
		SoundManager manager = new SoundManager();
		manager.Create(sound, 1, false);
		// All four calls run on another thread before the view exists. After idle, the view is
		// made and the calls take effect, ending with the Stop.
		Executors.newSingleThreadExecutor().submit(() -> {
			manager.LoadFile(0, MainActivity.LocalDocuments_Path + "/clip.mp4", true);
			manager.Seek(0, 1f);
			manager.Play(0, false);
			manager.Stop(0);
			return null;
		}).get();
		idle();
		ViewGroup content = (ViewGroup) sound.findViewById(android.R.id.content);
		VideoView video = (VideoView) content.getChildAt(content.getChildCount() - 1);
		MediaPlayer player = new MediaPlayer();
		shadowOf(video).getOnPreparedListener().onPrepared(player);
		// The view was never started, which the assertion expects as the state -1.
		assertEquals("the stop given before the view was made holds", -1, shadowOf(video).getCurrentVideoState());

		manager.Play(0, true);
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		assertEquals(-1, shadowOf(video).getPrevVideoState());
		// With the loop set by Play(0, true), completion starts the view again, so its previous
		// state is START and the slot still plays.
		shadowOf(video).getOnCompletionListener().onCompletion(player);
		assertEquals("started again at its end", ShadowVideoView.START, shadowOf(video).getPrevVideoState());
		assertTrue(manager.isPlay(0));
	}
}
