/*
 * Plays a video from a file path or URI in a VideoView that is built, added to the activity's
 * content with its surface on top, and later removed, all on the UI thread. LoadFile or
 * LoadFile_URL records the source and posts InitVideoView, which creates the view and wires its
 * prepared, completion and touch listeners. Play may run before the video is prepared: it then
 * only sets play_flag, and onPrepared starts playback. AutoResize places the view by the chosen
 * Movie_Resize_Type from the display and video sizes. Loads with _bVideo false are refused, and
 * SetVolume does nothing.
 */
package jp.jalrito.ubimemo.sound;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.VideoView;

import java.io.FileInputStream;
import java.io.IOException;

import jp.jalrito.ubimemo.DebugLog;
import jp.jalrito.ubimemo.MainActivity;
import jp.jalrito.ubimemo.ViewData;

/**
 * VideoView管理
 *
 */
public class VideoViewManager extends SoundObjectBase {

	///////////////////////////////////////////////////////////
	// 変数定義
	///////////////////////////////////////////////////////////

	/** 自動リサイズ有効 */
	private boolean view_auto_resize = true;
	/**
	 * Layout rule used by AutoResize; SetVideoLayout switches it to Manual.
	 */
	private Movie_Resize_Type type = Movie_Resize_Type.FitAuto;

	/**
	 * Null after LoadFile_URL, which makes InitVideoView use file_uri instead.
	 */
	private String file_path;
	private Uri file_uri;
	private boolean movie;

	/**
	 * Position used by the VideoSize and Manual layouts; the size below is used only by Manual.
	 */
	private int pos_x;
	private int pos_y;
	private int width;
	private int height;

	/**
	 * Holds the video's pixel size captured in onPrepared and the ViewData through which
	 * AutoResize places the view.
	 */
	protected class MyVideoView extends VideoView {
		public int video_width;
		public int video_height;
		public ViewData myData;

		public MyVideoView(Context context) {
			super(context);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
		}
	};
	/**
	 * Null until the posted InitVideoView runs on the UI thread, and again after Term's posted
	 * removal.
	 */
	private MyVideoView videoView = null;

	private Activity parent_context;
	/**
	 * Set when play is requested, even before preparation; isPlay reports it.
	 */
	private boolean play_flag = false;
	/**
	 * Cleared by each load and set in onPrepared; Play only starts the view directly once it is
	 * true.
	 */
	private boolean prepear_flag = false;

	///////////////////////////////////////////////////////////
	// 関数定義
	///////////////////////////////////////////////////////////

	/**
	 * コンストラクタ
	 * @param context
	 */
	public VideoViewManager(Activity context) {
		videoView = null;
		empty = true;
		parent_context = context;
		play_flag = false;
		prepear_flag = false;
	}

	/**
	 * 再生終了
	 */
	protected void PlayFinish() {
		DebugLog.v("Movie", "onCompletion");
		// A looping video is left running; at its end the completion listener starts it again. A
		// non-looping one is stopped and its slot freed, both at completion and on a touch.
		if ( !loop_play ) {
			Stop();
			Term();
		}
	}

	/* (非 Javadoc)
	 * @see jp.jalrito.ubimemo.sound.SoundObjectBase#Term()
	 */
	public void Term() {
		if ( videoView != null ) {
			// The view is unregistered and taken out of the layout on the UI thread, while empty
			// is set at once, possibly before videoView is cleared.
			parent_context.runOnUiThread(new Runnable() {
				public void run() {
					parent_context.unregisterForContextMenu(videoView);
					((ViewGroup) videoView.getParent()).removeView(videoView);
					videoView = null;
				}
			});
		}
		empty = true;
	}

	/**
	 * VideoView初期化
	 */
	protected void InitVideoView() {
		parent_context.runOnUiThread(new Runnable() {
			public void run() {
				videoView = new MyVideoView(parent_context);
				// The view starts invisible.
				videoView.setVisibility(View.INVISIBLE);

				videoView.myData = new ViewData();
				videoView.myData.mView = videoView;

				videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					public void onPrepared(MediaPlayer player) {
						// The sizes are stored before AutoResize because the fit layouts divide by
						// them.
						videoView.video_width = player.getVideoWidth();
						videoView.video_height = player.getVideoHeight();
						AutoResize();
						prepear_flag = true;
						// Starts a Play that arrived before preparation.
						if ( play_flag ) videoView.start();
					}
				});
				videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						if ( loop_play ) videoView.start();
						PlayFinish();
					}
				});
				videoView.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						PlayFinish();
						return false;			// 強制終了のみ行うのでfalseを返す
					}
				});

				// The translucent format and z-order put the video surface above the window
				// content.
				videoView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
				videoView.setZOrderOnTop(true);
				videoView.setZOrderMediaOverlay(true);

				// A null path means LoadFile_URL was the last load, so the parsed URI is used.
				if ( file_path == null ) {
					videoView.setVideoURI(file_uri);
				} else {
					videoView.setVideoPath(file_path);
				}
				parent_context.addContentView(videoView, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
			}
		});
	}

	/**
	 * 自動サイズ調整
	 * SetAutoResizeType()で設定されたサイズに自動で調整する
	 */
	protected void AutoResize() {
		// Does nothing before the view exists or while auto resize is off; None falls through to
		// default.
		if ( (videoView != null) && (view_auto_resize) ) {
			WindowManager wm;
			Display disp;

			wm = (WindowManager)parent_context.getSystemService(Context.WINDOW_SERVICE);
			disp = wm.getDefaultDisplay();

			float per;
			int m;
			int n;

			switch ( type ) {
			case VideoSize:
				videoView.myData.SetLayout(pos_x, pos_y, videoView.video_width, videoView.video_height);
				break;
			case FullScreen:
				videoView.myData.SetLayout(0, 0, disp.getWidth(), disp.getHeight());
				break;
			case FitWidth:
				// Scales to the display width and centres vertically: a 640x480 video on a
				// 1280x720 display gives per 2.0 and height 960, so y is (720-960)*0.5 = -120.
				per = (float)disp.getWidth() / videoView.video_width;
				n = (int)(videoView.video_height * per);
				m = (int)((disp.getHeight() - n) * 0.5f);
				videoView.myData.SetLayout(0, m, disp.getWidth(), n);
				break;
			case FitHeight:
				per = (float)disp.getHeight() / videoView.video_height;
				n = (int)(videoView.video_width * per);
				m = (int)((disp.getWidth() - n) * 0.5f);
				videoView.myData.SetLayout(m, 0, n, disp.getHeight());
				break;
			case FitAuto:
			{
				// Uses the smaller scale so the whole video fits: 640x480 on 1280x720 gives per_x
				// 2.0 and per_y 1.5, so per 1.5, width 960 and x (1280-960)*0.5 = 160, laid out at
				// (160, 0, 960, 720).
				float per_x = (float)disp.getWidth() / videoView.video_width;
				float per_y = (float)disp.getHeight() / videoView.video_height;
				if ( per_x < per_y ) {
					per = per_x;
					n = (int)(videoView.video_height * per);
					m = (int)((disp.getHeight() - n) * 0.5f);
					videoView.myData.SetLayout(0, m, disp.getWidth(), n);
				} else {
					per = per_y;
					n = (int)(videoView.video_width * per);
					m = (int)((disp.getWidth() - n) * 0.5f);
					videoView.myData.SetLayout(m, 0, n, disp.getHeight());
				}
				break;
			}
			case Manual:
				// Uses the rectangle last given to SetVideoLayout.
				videoView.myData.SetLayout(pos_x, pos_y, width, height);
				break;
			default:
				break;
			}
		}
	}

	/* (非 Javadoc)
	 * @see jp.jalrito.ubimemo.sound.SoundObjectBase#LoadFile(java.lang.String, boolean)
	 */
	@Override
	public boolean LoadFile(String _Path, boolean _bVideo) {
		if ( _bVideo ) {
			DebugLog.v("VideoView", "Path:"+_Path+":video:"+_bVideo);
			prepear_flag = false;
			file_path = _Path;
			{
				boolean read_miss = false;
				try{
					// Probes whether the path can be opened as a plain file.
					FileInputStream in = new FileInputStream(_Path);
					in.close();
				} catch(Exception e) {
					e.printStackTrace();
					read_miss = true;
				}

				if ( read_miss ) {
					// 書き込みパスからでは読めないため、Dataパスで再度検索
					String name;
					int index;
					// A path starting with LocalDocuments_Path is mapped to the asset name "Data"
					// plus the rest, e.g. LocalDocuments_Path + "/a.mp4" becomes "Data/a.mp4"; a
					// failure there is only logged.
					index = _Path.indexOf(MainActivity.LocalDocuments_Path);
					if ( index == 0 ) {
						index = MainActivity.LocalDocuments_Path.length();
						name = _Path.substring(index);
						name = "Data"+name;
					} else {
						name = _Path;
					}
					try {
						DebugLog.v("MeditPlayer", "PathChange:"+name);
						AssetFileDescriptor afd = parent_context.getAssets().openFd(name);
						afd.close();
						file_path = _Path;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			movie = _bVideo;
			if ( movie ) InitVideoView();
			// Marked loaded at once, while the view is still being built on the UI thread.
			empty = false;
			return true;
		}
		return false;
	}

	/* (非 Javadoc)
	 * @see jp.jalrito.ubimemo.sound.SoundObjectBase#LoadFile_URL(java.lang.String, boolean)
	 */
	@Override
	public boolean LoadFile_URL(String _Url, boolean _bVideo) {
		if ( _bVideo ) {
			file_path = null;
			// Clearing file_path makes InitVideoView use this URI.
			file_uri = Uri.parse(_Url);
			prepear_flag = false;
			movie = _bVideo;
			if ( movie ) InitVideoView();
			empty = false;
			return true;
		}
		return false;
	}

	/* (非 Javadoc)
	 * @see jp.jalrito.ubimemo.sound.SoundObjectBase#Play(boolean)
	 */
	@Override
	public void Play(boolean _bLoop) {
		// Ignored while already playing; after Pause, Play rewinds to 0, whereas Resume continues
		// from where it stopped.
		if ( !play_flag ) {
			loop_play = _bLoop;
			play_flag = true;
			if ( prepear_flag ) {
				if ( videoView != null ) {
					AutoResize();
					videoView.seekTo(0);
					videoView.start();
				}
			}
		}
	}

	/* (非 Javadoc)
	 * @see jp.jalrito.ubimemo.sound.SoundObjectBase#Pause()
	 */
	@Override
	public void Pause() {
		if ( play_flag && videoView != null ) {
			videoView.pause();
			// Clearing the flag makes isPlay false, so SoundManager.onApplePause skips this slot.
			play_flag = false;
		}
	}

	/* (非 Javadoc)
	 * @see jp.jalrito.ubimemo.sound.SoundObjectBase#Resume()
	 */
	@Override
	public void Resume() {
		if ( (!play_flag) && videoView != null ) {
			videoView.start();
			play_flag = true;
		}
	}

	/* (非 Javadoc)
	 * @see jp.jalrito.ubimemo.sound.SoundObjectBase#Stop()
	 */
	@Override
	public void Stop() {
		if ( play_flag ) {
			// stopPlayback releases the VideoView's player. Before the view is made, clearing
			// play_flag keeps onPrepared from starting it.
			if ( videoView != null ) videoView.stopPlayback();
			play_flag = false;
		}
	}

	/* (非 Javadoc)
	 * @see jp.jalrito.ubimemo.sound.SoundObjectBase#Seek(float)
	 */
	@Override
	public void Seek(float _Sec) {
		// Seconds to milliseconds, e.g. 1.5 becomes 1500. Ignored before the view is made.
		if ( videoView != null ) videoView.seekTo((int)(_Sec * 1000.0f));
	}

	/* (非 Javadoc)
	 * @see jp.jalrito.ubimemo.sound.SoundObjectBase#SetVolume(float)
	 */
	@Override
	public void SetVolume(float _Volume) {
	}

	/* (非 Javadoc)
	 * @see jp.jalrito.ubimemo.sound.SoundObjectBase#SetVideoLayout(int, int, int, int)
	 */
	@Override
	public void SetVideoLayout(int _x, int _y, int _width, int _height) {
		// The rectangle is kept and the type set to Manual so a later AutoResize keeps it.
		pos_x = _x;
		pos_y = _y;
		width = _width;
		height = _height;
		type = Movie_Resize_Type.Manual;
		if ( videoView != null ) {
			// Applies it at once with right and bottom edges, e.g. (10, 20, 300, 200) becomes (10,
			// 20, 310, 220).
			videoView.layout(_x, _y, _x + _width, _y + _height);
		}
	}

	/* (非 Javadoc)
	 * @see jp.jalrito.ubimemo.sound.SoundObjectBase#SetEnableAutoResize(boolean)
	 */
	@Override
	public void SetEnableAutoResize(boolean _bEnable) {
		// False turns AutoResize into a no-op in both onPrepared and Play.
		view_auto_resize = _bEnable;
	}

	/* (非 Javadoc)
	 * @see jp.jalrito.ubimemo.sound.SoundObjectBase#SetAutoResizeType(jp.jalrito.ubimemo.sound.SoundObjectBase.Movie_Resize_Type)
	 */
	@Override
	public void SetAutoResizeType(Movie_Resize_Type _type) {
		// Takes effect at the next AutoResize, at preparation or Play.
		type = _type;
	}

	/* (非 Javadoc)
	 * @see jp.jalrito.ubimemo.sound.SoundObjectBase#GetLength()
	 */
	@Override
	public int GetLength() {
		// Duration in milliseconds from the VideoView, or 0 before the view exists.
		return videoView == null ? 0 : videoView.getDuration();
	}

	/* (非 Javadoc)
	 * @see jp.jalrito.ubimemo.sound.SoundObjectBase#GetPosition()
	 */
	@Override
	public int GetPosition() {
		return videoView == null ? 0 : videoView.getCurrentPosition();
	}

	/* (非 Javadoc)
	 * @see jp.jalrito.ubimemo.sound.SoundObjectBase#GetVideoWidth()
	 */
	@Override
	public int GetVideoWidth() {
		// Stays 0 until onPrepared has stored the size.
		return videoView == null ? 0 : videoView.video_width;
	}

	/* (非 Javadoc)
	 * @see jp.jalrito.ubimemo.sound.SoundObjectBase#GetVideoHeight()
	 */
	@Override
	public int GetVideoHeight() {
		return videoView == null ? 0 : videoView.video_height;
	}

	/* (非 Javadoc)
	 * @see jp.jalrito.ubimemo.sound.SoundObjectBase#isPlay()
	 */
	@Override
	public boolean isPlay() {
		// Reports the requested state, so it is already true while a video waits for preparation.
		return play_flag;
	}

}
