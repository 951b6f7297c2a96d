/*
 * Wraps one Android MediaPlayer as a slot that plays audio or video from a file path, a bundled
 * asset or a URI, and for video adds a SurfaceView over the activity's content. Player creation,
 * loading and view setup are posted to the UI thread, so calls from other threads queue behind
 * them. play_flag records that play was asked for, prepear_flag that the player is prepared, and
 * view_init_flag that a surface exists; onPrepared, Play and the surface callbacks each start
 * playback once the flags they check are set. A non-looping movie that ends or is tapped stops,
 * reports its id to the SoundActivity and hides its view.
 */
package jp.jalrito.ubimemo.sound;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.io.FileInputStream;
import java.io.IOException;

import jp.jalrito.ubimemo.AssetLoader;
import jp.jalrito.ubimemo.DebugLog;
import jp.jalrito.ubimemo.MainActivity;

public class MediaPlayerManager extends SoundObjectBase {

	/**
	 * When false, AutoResize leaves the view's layout alone; SetVideoLayout still applies its own
	 * rectangle.
	 */
	private boolean view_auto_resize = true;
	private Movie_Resize_Type type = Movie_Resize_Type.FitAuto;
	private int pos_x;
	private int pos_y;
	private int width;
	private int height;

	private MediaPlayer mp = null;
	private SurfaceHolder myHolder = null;
	private SurfaceView surfaceView = null;
	/**
	 * Set by Play and Resume, cleared by Pause, Stop and Term; it records the request, not whether
	 * the player is actually running.
	 */
	private boolean play_flag = false;
	/**
	 * Set only in onPrepared; both load paths clear it before a new player prepares.
	 */
	private boolean prepear_flag = false;
	/**
	 * Set once a surface has been created or changed; until then a prepared movie is not started.
	 */
	private boolean view_init_flag = false;
	private boolean movie;
	
	/**
	 * Set when the surface is destroyed, so the next surfaceCreated only reattaches and restarts
	 * instead of repeating the first-time setup; Resume also holds off while it is set.
	 */
	private boolean surface_lost = false;
	
	private Activity parent_context = null;



	public MediaPlayerManager(Activity context)
	{
		mp = null;
		empty = true;
		parent_context = context;

		play_flag = false;
		prepear_flag = false;
		view_init_flag = false;
	}

	/**
	 * Builds a fresh player with the current loop setting and both listeners; callers run Term
	 * first so any previous player is already released.
	 */
	protected void CreateMediaPlayer()
	{
		mp = new MediaPlayer();
		mp.setLooping(loop_play);
		mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				prepear_flag = true;
				// Starts only what Play asked for; a Pause or Stop before this keeps it still.
				if (play_flag)
				{
					// 動画かつサーフェイス準備してないならスルー
					if ((movie == false || (movie == true && view_init_flag == true)))
					{
						// The display can be attached only once the view and holder exist; for
						// audio they stay null and only start runs.
						if (surfaceView != null && mp != null && myHolder != null)
						{
							mp.setDisplay(myHolder);
							AutoResize();
						}
						mp.start();
					}
				}
			}
		});
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				// Stop pauses rather than stops, so a finished one-shot clip stays prepared and a
				// later Play can rewind and restart it.
				if (loop_play == false)
				{
					Stop();

					if (movie)
					{
						((SoundActivity) parent_context).MovieEnd(id);
						// might be Thread!
						parent_context.runOnUiThread(new Runnable() {
							public void run() {
								surfaceView.setVisibility(View.INVISIBLE);
							}
						});
					}
				}
			}
		});
	}

	@Override
	public void Term()
	{
		// stop is called only while playing, but release always runs; then every flag is reset and
		// empty is set.
		// mp is cleared before the view goes, so the surface callbacks find no released player.
		if(mp != null)
		{
			if(play_flag)
				mp.stop();
			mp.release();
			mp = null;
		}

		if (surfaceView != null)
		{
			// might be Thread!
			parent_context.runOnUiThread(new Runnable() {
				public void run() {
					if (view_init_flag == true) {
						surfaceView.setVisibility(View.INVISIBLE);
						parent_context.unregisterForContextMenu(surfaceView);
					}
					// Taken out of the layout, so loads in sequence leave no surfaces behind.
					if (surfaceView != null)
						((ViewGroup) surfaceView.getParent()).removeView(surfaceView);
					surfaceView = null;
				}
			});
		}

		play_flag = false;
		prepear_flag = false;
		view_init_flag = false;

		empty = true;
	}

	protected void InitVideoView()
	{
		// Cleared at once, before the posted setup runs, so a Play arriving meanwhile does not
		// start a movie that has no surface.
		view_init_flag = false;
		// might be Thread!
		parent_context.runOnUiThread(new Runnable() {
			public void run() {
			
				surfaceView = new SurfaceView(parent_context);
				// Placed on top of the window with a translucent format so the video shows above
				// the rest of the activity's content.
				surfaceView.setZOrderOnTop(true);
				surfaceView.setZOrderMediaOverlay(true);
				parent_context.addContentView(surfaceView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
				surfaceView.setSoundEffectsEnabled(false);
				myHolder = surfaceView.getHolder();
				myHolder.setFormat(PixelFormat.TRANSLUCENT);
				// Push buffers is the surface type the player needs on older Android releases;
				// newer ones set it themselves and ignore this call.
				myHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
				myHolder.addCallback(new SurfaceHolder.Callback() {
					// might be Thread!
					public void surfaceChanged(SurfaceHolder holder, int format, int width,
							int height) {
						// Runs after creation and on each size change: reattaches the player, lays
						// out the view again and starts a prepared, requested play that is not yet
						// running.
						if (mp != null)
						{
							mp.setDisplay(holder);
							myHolder = holder;
							AutoResize();
							surfaceView.requestFocus();
							view_init_flag = true;
							if (play_flag && prepear_flag && mp.isPlaying() == false)
							{
								mp.start(); 
							}
						}
					}
					public void surfaceCreated(SurfaceHolder holder) {
						if (mp != null)
						{
							mp.setDisplay(holder);
							myHolder = holder;
							// After a loss only the display is restored and playback continues
							// from where surfaceDestroyed paused it; layout and focus are left as
							// they were.
							if(surface_lost)
							{
								if (prepear_flag && play_flag)
								{
									mp.start();
								}
							}
							else
							{
								AutoResize();
								surfaceView.requestFocus();
								view_init_flag = true;
								if (play_flag && prepear_flag && mp.isPlaying() == false)
								{
									mp.start(); 
								}
							}
							surface_lost = false;
						}
					}
					public void surfaceDestroyed(SurfaceHolder holder) {
						if (mp != null)
						{
							// Without a surface the player cannot render, so it is paused and
							// detached; play_flag stays set so the next surfaceCreated restarts
							// it.
							if(mp.isPlaying())
								mp.pause();
							mp.setDisplay(null);
						}
						myHolder = null;
						surface_lost = true;
					}
				});
				surfaceView.setOnClickListener(new View.OnClickListener(){
					// might be Thread!
					public void onClick(View view) {
						// 再生中の場合、止める
						if(play_flag && view_init_flag && loop_play == false)
						{
							Stop();
							if(movie)
							{
								((SoundActivity)parent_context).MovieEnd(id);
								// might be Thread!
								parent_context.runOnUiThread(new Runnable() {
									public void run() {
										surfaceView.setVisibility(View.INVISIBLE);
									}
								});
							}
						}
					}
				});
			}
		});
	}

	/**
	 * Lays out the view per type from the display's full size and the video's own size; VideoSize
	 * and the Fit modes read mp, so a player must exist.
	 */
	protected void AutoResize()
	{
		if (surfaceView == null || view_auto_resize == false)
		{
			return;
		}
	
		WindowManager wm = (WindowManager)parent_context.getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
			
		switch (type)
		{
				// 手動指定
		case Manual:
			//------------------------------------------
			surfaceView.layout(pos_x, pos_y, pos_x + width, pos_y + height);
			break;
			
			// ムービーに合わせる
		case VideoSize:
			//------------------------------------------
			surfaceView.layout(pos_x, pos_y, pos_x + mp.getVideoWidth(), pos_y + mp.getVideoHeight());
			break;
			
			// フルスクリーン
		case FullScreen:
			//------------------------------------------
			surfaceView.layout(0,
					0,
					disp.getWidth(),
					disp.getHeight());
			break;
			
			// 画面幅に合わせる
		case FitWidth:
			//------------------------------------------
		{
			// Scales to the display width and centres vertically: a 640x360 video on a 1280x800
			// display gives per 2.0, n 720, m 40, so the view spans y 40 to 760.
			float per = (float) disp.getWidth() / mp.getVideoWidth();
			int n = (int)(mp.getVideoHeight() * per);
			int m = (int)((disp.getHeight() - n) * 0.5f);
			surfaceView.layout(0, m, disp.getWidth(), n + m);
		}
			break;
			
			// 画面高さに合わせる
		case FitHeight:
			//------------------------------------------
		{
			float per = (float) disp.getHeight() / mp.getVideoHeight();
			int n = (int)(mp.getVideoWidth() * per);
			int m = (int)((disp.getWidth() - n) * 0.5f);
			surfaceView.layout(m, 0, n + m, disp.getHeight());
		}
			break;
			
			// 短い辺に合わせる
		case FitAuto:
			//------------------------------------------
		{
			// Uses the smaller scale so the whole video fits: 640x480 on 1280x800 gives per 2.0
			// and per2 about 1.67, so the height fills and the width becomes 1066, centred from x
			// 107.
			float per = (float) disp.getWidth() / mp.getVideoWidth();
			float per2 = (float) disp.getHeight() / mp.getVideoHeight();
			if(per < per2)
			{
				int n = (int)(mp.getVideoHeight() * per);
				int m = (int)((disp.getHeight() - n) * 0.5f);
				surfaceView.layout(0, m, disp.getWidth(), n + m);
			}
			else
			{
				int n = (int)(mp.getVideoWidth() * per2);
				int m = (int)((disp.getWidth() - n) * 0.5f);
				surfaceView.layout(m, 0, n + m, disp.getHeight());
			}
		}
			break;
		}
	}

	public boolean LoadFile(final String _Path, final boolean _bVideo)
	{
		// Term runs first, so its posted view removal reaches the UI thread before the posted load
		// below.
		AssetLoader.AssetFlush();
		Term();
		// The slot stays taken while the load waits, so a Play that comes first is kept.
		empty = false;
	
		// might be Thread!
		parent_context.runOnUiThread(new MyRunable(_Path, _bVideo) {
			public void run() {
			
				CreateMediaPlayer();
				
				DebugLog.v("MeditPlayer", "Path:" + _Path + ":video:" + _bVideo);
				
				prepear_flag = false;
				boolean read_miss = false;
				try
				{
					// The player takes its own reference to the descriptor, so the stream can be
					// closed as soon as setDataSource returns.
					FileInputStream in = new FileInputStream(_Path);
					try { mp.setDataSource(in.getFD()); } finally { in.close(); }
					mp.prepareAsync();
				}
				catch(Exception e)
				{
					read_miss = true;
				}
				
				if(read_miss == true)
				{
					// A path under MainActivity.LocalDocuments_Path has that prefix swapped for
					// Data, so LocalDocuments_Path + "/a.mp3" becomes "Data/a.mp3"; any other path
					// is tried as an asset name unchanged.
					String name = _Path;
					int index = name.indexOf(MainActivity.LocalDocuments_Path);
					if(index == 0)
					{
						index = MainActivity.LocalDocuments_Path.length();
						name = name.substring(index);
						name = "Data" + name;
					}
				
					// Dataフォルダから
					try
					{
						DebugLog.v("MeditPlayer", "PathChange:" + name);
						AssetFileDescriptor afd = parent_context.getAssets().openFd(name);
						try { mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()); } finally { afd.close(); }
						// This branch prepares synchronously, unlike the first attempt. If it
						// fails as well, Term empties the slot again and run returns early.
						mp.prepare();
					}
					catch (IOException e) {
						e.printStackTrace();
						Term();
						return;
					}
				}
				
				movie = _bVideo;
				if (movie)
				{
					// Movies wait for their surface: onPrepared holds the start until the surface
					// callbacks set view_init_flag.
					InitVideoView();
				}
				empty = false;

			}
		});
		// Returns true before the load has run; a failed load only shows as the slot turning empty.
		return true;
	}

	/**
	 * Like LoadFile but for a URI carried in MyRunable's _Path field, with no asset fallback; if
	 * the source fails, run returns before the slot is marked as loaded, so it stays empty.
	 */
	public boolean LoadFile_URL(final String _Url, final boolean _bVideo)
	{
		prepear_flag = false;
		Term();
	
		// might be Thread!
		parent_context.runOnUiThread(new MyRunable(_Url, _bVideo) {
			public void run() {
			
				CreateMediaPlayer();
				
				Uri url = Uri.parse(_Path);
				try
				{
					mp.setDataSource(parent_context, url);
					mp.prepareAsync();
				}
				catch(Exception e)
				{
					e.printStackTrace();
					return;
				}
			
				movie = _bVideo;
				if (movie)
				{
					InitVideoView();
				}
				empty = false;
			}
		});
		return true;
	}

	/**
	 * Ignored while play is already requested. The flag is set even without a prepared player or
	 * surface, so onPrepared or the surface callbacks start it later.
	 */
	public void Play(boolean _bLoop)
	{
		if (play_flag == false)
		{
			loop_play = _bLoop;
			play_flag = true;

			if(mp != null) {
				mp.setLooping(_bLoop);
				// A player still preparing can't seek; it starts at 0 anyway.
				if (prepear_flag)
					mp.seekTo(0);
				AutoResize();
				if ((movie == false || (movie == true && view_init_flag == true)) && prepear_flag) {
					mp.start();
				}
			}
		}
	}

	/**
	 * Clearing the flag also stops onPrepared and the surface callbacks from starting the player
	 * later.
	 */
	public void Pause()
	{
		if (play_flag)
		{
			if (mp != null)
			{
				if (mp.isPlaying())
				{
					mp.pause();
				}
			}
			play_flag = false;
		}
	}

	/**
	 * Restarts without rewinding, unlike Play; with the surface gone it only sets the flag and
	 * leaves the restart to surfaceCreated.
	 */
	public void Resume()
	{
		if (play_flag == false)
		{
			if (mp != null)
			{
				if(surface_lost == false && mp.isPlaying() == false)
					mp.start();
			}
			play_flag = true;
		}
	}

	/**
	 * Pauses rather than stops the player, so it stays prepared and a later Play rewinds with
	 * seekTo(0) and starts again.
	 */
	public void Stop()
	{
		if (play_flag)
		{
			if (mp != null)
			{
				mp.pause();
			}
			play_flag = false;
		}
	}

	/**
	 * Converts seconds to milliseconds, truncating: 1.5 becomes 1500 and 0.0015 becomes 1.
	 */
	public void Seek(float _Sec)
	{
		if(mp != null)
			mp.seekTo((int)(_Sec * 1000.0f));
	}

	public void SetVolume(float _Volume)
	{
		// Values outside 0 to 1 are dropped, not clamped; an accepted value is set on both
		// channels.
		if (_Volume < 0.0f || _Volume > 1.0f)
		{
			return;
		}
		// might be Thread! Queued behind a load that is still to run, so it reaches its player.
		parent_context.runOnUiThread(new MyParamRunable(_Volume) {
			public void run() {
				if (mp != null)
				{
					mp.setVolume(param, param);
				}
			}
		});
	}

	/**
	 * Stores the rectangle and switches to Manual, so later AutoResize calls reuse it; with auto
	 * resize off, it is applied only here and only if the view exists.
	 */
	public void SetVideoLayout(int _x, int _y, int _width, int _height)
	{
		pos_x = _x;
		pos_y = _y;
		width = _width;
		height = _height;

		type = Movie_Resize_Type.Manual;

		if (surfaceView != null)
		{
			surfaceView.layout(_x, _y, _x + _width, _y + _height);
		}
	}

	public void SetEnableAutoResize(boolean _bEnable)
	{
		view_auto_resize = _bEnable;
	}

	public void SetAutoResizeType(Movie_Resize_Type _type)
	{
		type = _type;
	}

	/**
	 * Duration from the player, or 0 when there is no player.
	 */
	public int GetLength()
	{
		return mp == null ? 0 : mp.getDuration();
	}
	public int GetPosition()
	{
		return mp == null ? 0 : mp.getCurrentPosition();
	}

	public int GetVideoWidth()
	{
		return mp == null ? 0 : mp.getVideoWidth();
	}

	public int GetVideoHeight()
	{
		return mp == null ? 0 : mp.getVideoHeight();
	}

	/**
	 * Reports the request flag, which stays set while a movie waits for its surface or is paused
	 * by a lost surface.
	 */
	public boolean isPlay()
	{
		return play_flag;
	}


	/**
	 * Carries the load arguments into the posted runnable; LoadFile_URL passes its URL through
	 * _Path.
	 */
	protected abstract class MyRunable implements Runnable {

		protected String _Path;
		protected boolean _bVideo;

		public MyRunable(String _Path, boolean _bVideo)
		{
			this._Path = _Path;
			this._bVideo = _bVideo;
		}

		@Override
		public abstract void run();
	}
	
	/**
	 * Carries one float into a posted runnable, as SetVolume does with the volume.
	 */
	protected abstract class MyParamRunable implements Runnable {

		protected float param;

		public MyParamRunable(float _param)
		{
			param = _param;
		}

		@Override
		public abstract void run();
	}
}
