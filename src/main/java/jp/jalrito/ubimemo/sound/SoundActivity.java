/*
 * Activity that owns a SoundManager and exposes its per-id operations (loading, playback, seeking,
 * volume, video layout and queries) as instance methods, each passing its arguments straight to
 * the manager. onCreate builds the manager with one buffer and MediaPlayer use enabled, then
 * registers this object with native code; onDestroy ends the manager. MovieEnd tells the native
 * side that a movie finished, and the static resume and pause reach whichever instance is live.
 */
package jp.jalrito.ubimemo.sound;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Bundle;

public class SoundActivity extends Activity {

	/**
	 * Called from MediaPlayerManager when a non-looping movie ends or is tapped to a stop; the id
	 * is dropped, so native code learns only that some movie ended.
	 */
	public void MovieEnd(int id)
	{
		PlayMovieEnd();
	}

	/**
	 * SetSoundActivityJavaObject is called only after the manager exists, so native calls back
	 * into this object find it ready.
	 */
	private native void SetSoundActivityJavaObject();
	private native void PlayMovieEnd();
	private native void setTouch(final int touchType, final int x, final int y);

	private int buffer_num = 1;
	private boolean m_bUseMediaPlayer = true;
	private SoundManager m_SndManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	
        getWindow().setFormat( PixelFormat.TRANSPARENT );        
        
        // The static resume and pause reach the manager through this instance; before onCreate has
        // run and after onDestroy they do nothing.
        m_Instance = this;

        // サウンド構築
        m_SndManager = new SoundManager();
        m_SndManager.Create(this, buffer_num, m_bUseMediaPlayer);

		SetSoundActivityJavaObject();
    }

    @Override
    protected void onDestroy()
    {
    	super.onDestroy();

    	// Runs after the superclass call; clearing the instance next makes any later static resume
    	// or pause a no-op.
    	m_SndManager.Term();
    	m_Instance = null;
    }

    private static SoundActivity m_Instance = null;
    static public void resume()
    {
    	if(m_Instance != null)
    		m_Instance.m_SndManager.onAppleResume();
    }

    static public void pause()
    {
    	if(m_Instance != null)
    		m_Instance.m_SndManager.onApplePause();
    }


	// サウンド系

	public int LoadFile(int _Id, String _Path, boolean _bVideo)
	{
		return m_SndManager.LoadFile(_Id, _Path, _bVideo);
	}

	public int LoadFile_URL(int _Id, String _Url, boolean _bVideo)
	{
		return m_SndManager.LoadFile_URL(_Id, _Url, _bVideo);
	}

	public void Release( int _Id )
	{
		m_SndManager.Release(_Id);
	}
	
	public void Play( int _Id, boolean _bLoop )
	{
		m_SndManager.Play(_Id, _bLoop);
	}

	public void Pause( int _Id )
	{
		m_SndManager.Pause(_Id);
	}
	
	public void Resume( int _Id )
	{
		m_SndManager.Resume(_Id);
	}
	
	public void Stop( int _Id )
	{
		m_SndManager.Stop(_Id);
	}
	
	public void Seek( int _Id, float _Sec )
	{
		m_SndManager.Seek(_Id, _Sec);
	}
	
	public void SetVolume( int _Id, float _Volume )
	{
		m_SndManager.SetVolume(_Id, _Volume);
	}
	public float GetVolume( int _Id )
	{
		return m_SndManager.GetVolume(_Id);
	}

	public void SetVideoLayout(int _Id, int _x, int _y, int _width, int _height)
	{
		m_SndManager.SetVideoLayout(_Id, _x, _y, _width, _height);
	}

	public void SetEnableAutoResize(int _Id, boolean _bEnable)
	{
		m_SndManager.SetEnableAutoResize(_Id, _bEnable);
	}

	public void SetAutoResizeType(int _Id, int _type)
	{
		m_SndManager.SetAutoResizeType(_Id, _type);
	}
	
	public int  GetLength( int _Id )
	{
		return m_SndManager.GetLength(_Id);
	}

	public int GetPosition( int _Id )
	{
		return m_SndManager.GetPosition(_Id);
	}

	public int GetVideoWidth(int _Id)
	{
		return m_SndManager.GetVideoWidth(_Id);
	}

	public int GetVideoHeight(int _Id)
	{
		return m_SndManager.GetVideoHeight(_Id);
	}

	public boolean isPlay( int _Id )
	{
		return m_SndManager.isPlay(_Id);
	}

	public void SetMasterVolume(float _MasterVolume)
	{
		m_SndManager.SetMasterVolume(_MasterVolume);
	}
	public float GetMasterVolume()
	{
		return m_SndManager.GetMasterVolume();
	}
}
