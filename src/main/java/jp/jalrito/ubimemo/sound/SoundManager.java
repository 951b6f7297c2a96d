/*
 * Manages a fixed pool of player slots that Create builds once, either all MediaPlayerManager or
 * all VideoViewManager, and forwards each call to one slot chosen by index. Most control calls
 * treat a negative id as every slot and ignore ids at or past the pool size, while queries accept
 * only 0 to length-1 and otherwise return 0 or false. Loading with a negative id picks the first
 * empty slot and returns its index for later calls. onApplePause and onAppleResume use each slot's
 * user_pause flag so that only what was playing gets restarted. Slot volume is the master volume
 * times the slot's base volume.
 */
package jp.jalrito.ubimemo.sound;

import android.app.Activity;

/**
 * サウンドマネージャー
 * ・VideoView/MediaPlayerアクセスマネージャ
 * ・映像のサイズ変更など
 */
public class SoundManager {

	/// フラグ系
	private boolean m_bInit = false;
	/**
	 * Chooses the slot implementation in Create and is not changed afterwards.
	 */
	private boolean m_bUseMediaPlayer = true;
	/// サウンドのアクセスインスタンス
	private SoundObjectBase[] m_SoundPlayer = null;
	/// マスターボリューム
	private float m_MasterVolume = 1.0f;

	/**
	 * 初期化
	 * @param _BufferNum
	 */
	public void Create(Activity context, int _BufferNum, boolean _bUseMediaPlayer) {
		// m_bInit stays true after Term, so only the first call ever builds slots.
		if ( !m_bInit ) {
			m_bInit = true;
			m_bUseMediaPlayer = _bUseMediaPlayer;
			
			if ( m_bUseMediaPlayer ) {
				// One slot per buffer; a count of zero gives an empty array, so every id is out of
				// range.
				m_SoundPlayer = new MediaPlayerManager[_BufferNum];
				for ( int i = 0; i < m_SoundPlayer.length; i++ ) {
					m_SoundPlayer[i] = new MediaPlayerManager(context);
				}
			} else {
				m_SoundPlayer = new VideoViewManager[_BufferNum];
				for ( int i = 0; i < m_SoundPlayer.length; i++ ) {
					m_SoundPlayer[i] = new VideoViewManager(context);
				}
			}
		}
	}

	/**
	 * 終了処理
	 */
	public void Term() {
		// Every slot is terminated, empty ones included, and its reference dropped.
		for ( int i = 0; i < m_SoundPlayer.length; i++) {
			m_SoundPlayer[i].Term();
			m_SoundPlayer[i] = null;
		}
		m_SoundPlayer = null;
	}

	/**
	 * 復帰
	 */
	public void onAppleResume() {
		for ( int i = 0; i < m_SoundPlayer.length; i++) {
			// Only slots that onApplePause paused are restarted, and the flag is cleared so a
			// second resume does nothing to them.
			if ( (!m_SoundPlayer[i].empty) && (m_SoundPlayer[i].user_pause == true) ) {
				m_SoundPlayer[i].Resume();
				m_SoundPlayer[i].user_pause = false;
			}
		}
	}

	/**
	 * 中断
	 */
	public void onApplePause() {
		for ( int i = 0; i < m_SoundPlayer.length; i++) {
			// Only loaded slots that are playing are paused and marked for onAppleResume.
			if ( (!m_SoundPlayer[i].empty) && (m_SoundPlayer[i].isPlay()) ) {
				m_SoundPlayer[i].Pause();
				m_SoundPlayer[i].user_pause = true;
			}
		}
	}

	/**
	 * オブジェクトを解放する
	 * @param _Id
	 */
	public void Release(int _Id) {
		if ( m_SoundPlayer == null ) return;
		// A negative id releases all slots; an id at or past the length is ignored.
		if ( _Id < m_SoundPlayer.length ) {
			if ( _Id < 0 ) {
				for ( int i = 0; i < m_SoundPlayer.length; i++) {
					m_SoundPlayer[i].Term();
				}
			} else {
				if ( !m_SoundPlayer[_Id].empty ) m_SoundPlayer[_Id].Term();
			}
		}
	}

	/**
	 * ファイルを読み込む
	 * @param _Id
	 * @param _Path
	 * @param _bVideo
	 * @return Video->ViewManager使用時必須 audio->MediaPlayer指定時は必須ではない -1:失敗
	 */
	public int LoadFile(int _Id, String _Path, boolean _bVideo) {
		if ( m_SoundPlayer == null ) return -1;
		if ( _Id < m_SoundPlayer.length ) {
			// A negative id picks the first empty slot: with slots 0 and 1 loaded and 2 empty, the
			// file goes to 2 and 2 is returned. If none is empty, _Id is still negative and the
			// caller's value, such as -1, comes back.
			if ( _Id < 0 ) {
				for ( int i = 0; i < m_SoundPlayer.length; i++) {
					if ( m_SoundPlayer[i].empty ) {
						_Id = i;
						break;
					}
				}
				if ( _Id < 0 ) {
					return _Id;
				}
			}
			// An occupied slot is terminated before reuse. _Id is returned whatever the slot's
			// LoadFile reports.
			if ( !m_SoundPlayer[_Id].empty ) m_SoundPlayer[_Id].Term();
			m_SoundPlayer[_Id].empty = false;
			m_SoundPlayer[_Id].LoadFile(_Path, _bVideo);
			return _Id;
		}
		return -1;
	}

	/**
	 * ファイルを読み込む(URLから)
	 * @param _Id
	 * @param _Url
	 * @param _bVideo
	 * @return Video->ViewManager使用時必須 audio->MediaPlayer指定時は必須ではない -1:失敗
	 */
	public int LoadFile_URL(int _Id, String _Url, boolean _bVideo) {
		if ( m_SoundPlayer == null ) return -1;
		if ( _Id < m_SoundPlayer.length ) {
			// Picks a slot in the same way as LoadFile.
			if ( _Id < 0 ) {
				for ( int i = 0; i < m_SoundPlayer.length; i++) {
					if ( m_SoundPlayer[i].empty ) {
						_Id = i;
						break;
					}
				}
				if ( _Id < 0 ) {
					return _Id;
				}
			}
			if ( !m_SoundPlayer[_Id].empty ) m_SoundPlayer[_Id].Term();
			m_SoundPlayer[_Id].empty = false;
			m_SoundPlayer[_Id].LoadFile_URL(_Url, _bVideo);
			return _Id;
		}
		return -1;
	}

	/**
	 * 再生
	 * @param _Id
	 * @param _bLoop ループ指定
	 */
	public void Play(int _Id, boolean _bLoop) {
		if ( m_SoundPlayer == null ) return;
		// Unlike Pause or Stop, a negative id plays nothing.
		if ( _Id < m_SoundPlayer.length && _Id >= 0 ) {
			if ( !m_SoundPlayer[_Id].empty ) m_SoundPlayer[_Id].Play(_bLoop);
		}
	}

	/**
	 * 一時停止
	 * @param _Id
	 */
	public void Pause(int _Id) {
		if ( m_SoundPlayer == null ) return;
		if ( _Id < m_SoundPlayer.length ) {
			// A negative id pauses every slot, empty ones included.
			if ( _Id < 0 ) {
				for ( int i = 0; i < m_SoundPlayer.length; i++) {
					m_SoundPlayer[i].Pause();
				}
			} else {
				m_SoundPlayer[_Id].Pause();
			}
		}
	}

	/**
	 * 停止から再開
	 * @param _Id
	 */
	public void Resume(int _Id) {
		if ( m_SoundPlayer == null ) return;
		if ( _Id < m_SoundPlayer.length ) {
			// A negative id resumes every slot without checking empty.
			if ( _Id < 0 ) {
				for ( int i = 0; i < m_SoundPlayer.length; i++) {
					m_SoundPlayer[i].Resume();
				}
			} else {
				m_SoundPlayer[_Id].Resume();
			}
		}
	}

	/**
	 * 停止
	 * @param _Id
	 */
	public void Stop(int _Id) {
		if ( m_SoundPlayer == null ) return;
		if ( _Id < m_SoundPlayer.length ) {
			// A negative id stops every slot.
			if ( _Id < 0 ) {
				for ( int i = 0; i < m_SoundPlayer.length; i++) {
					m_SoundPlayer[i].Stop();
				}
			} else {
				m_SoundPlayer[_Id].Stop();
			}
		}
	}

	/**
	 * シーク
	 * @param _Id
	 * @param _Sec 秒指定
	 */
	public void Seek(int _Id, float _Sec) {
		if ( m_SoundPlayer == null ) return;
		if ( _Id < m_SoundPlayer.length ) {
			// _Sec is in seconds and goes to each slot unchanged.
			if ( _Id < 0 ) {
				for ( int i = 0; i < m_SoundPlayer.length; i++) {
					m_SoundPlayer[i].Seek(_Sec);
				}
			} else {
				m_SoundPlayer[_Id].Seek(_Sec);
			}
		}
	}

	/**
	 * マスターボリューム設定
	 * @param _MasterVolume
	 */
	public void SetMasterVolume(float _MasterVolume) {
		// Only stored; players pick it up at their next SetVolume.
		m_MasterVolume = _MasterVolume;
	}

	/**
	 * マスターボリューム取得
	 * @return 
	 */
	public float GetMasterVolume() {
		return m_MasterVolume;
	}

	/**
	 * ボリューム設定
	 * @param _Id
	 * @param _Volume
	 */
	public void SetVolume(int _Id, float _Volume) {
		if ( m_SoundPlayer == null ) return;
		if ( _Id < m_SoundPlayer.length ) {
			if ( _Id < 0 ) {
				for ( int i = 0; i < m_SoundPlayer.length; i++) {
					// The unscaled value is kept for GetVolume, while the player gets the product,
					// e.g. master 0.5 and volume 0.8 give 0.4.
					m_SoundPlayer[i].base_volume = _Volume;
					m_SoundPlayer[i].SetVolume(m_MasterVolume * _Volume);
				}
			} else {
				m_SoundPlayer[_Id].base_volume = _Volume;
				m_SoundPlayer[_Id].SetVolume(m_MasterVolume * _Volume);
			}
		}
	}
	
	/**
	 * ボリューム取得
	 * @param _Id
	 * @return
	 */
	public float GetVolume(int _Id) {
		if ( m_SoundPlayer == null ) return 0.0f;
		if ( _Id < m_SoundPlayer.length && _Id >= 0 ) {
			// Returns the base volume, not the product with the master volume.
			return m_SoundPlayer[_Id].base_volume;
		}
		return 0.0f;
	}

	/**
	 * 動画のサイズ決定
	 * @param _Id
	 * @param _x
	 * @param _y
	 * @param _width
	 * @param _height
	 */
	public void SetVideoLayout(int _Id, int _x, int _y, int _width, int _height) {
		if ( m_SoundPlayer == null ) return;
		if ( _Id < m_SoundPlayer.length ) {
			if ( _Id < 0 ) {
				for ( int i = 0; i < m_SoundPlayer.length; i++) {
					m_SoundPlayer[i].SetVideoLayout(_x, _y, _width, _height);
				}
			} else {
				m_SoundPlayer[_Id].SetVideoLayout(_x, _y, _width, _height);
			}
		}
	}

	/**
	 * 自動リサイズ有効
	 * @param _Id
	 * @param _bEnable
	 */
	public void SetEnableAutoResize(int _Id, boolean _bEnable) {
		if ( m_SoundPlayer == null ) return;
		if ( _Id < m_SoundPlayer.length ) {
			if ( _Id < 0 ) {
				for ( int i = 0; i < m_SoundPlayer.length; i++) {
					m_SoundPlayer[i].SetEnableAutoResize(_bEnable);
				}
			} else {
				m_SoundPlayer[_Id].SetEnableAutoResize(_bEnable);
			}
		}
	}

	/**
	 * 自動リサイズ設定
	 * @param _Id
	 * @param _type
	 * @see SoundObjectBase.Movie_Resize_Type
	 */
	public void SetAutoResizeType(int _Id, int _type) {
		if ( m_SoundPlayer == null ) return;
		if ( _Id < m_SoundPlayer.length ) {
			// _type is an ordinal of Movie_Resize_Type, so 0 is None and 5 is FitAuto.
			SoundObjectBase.Movie_Resize_Type[] values = SoundObjectBase.Movie_Resize_Type.values();
			if ( _Id < 0 ) {
				for ( int i = 0; i < m_SoundPlayer.length; i++) {
					m_SoundPlayer[i].SetAutoResizeType(values[_type]);
				}
			} else {
				m_SoundPlayer[_Id].SetAutoResizeType(values[_type]);
			}
		}
	}

	/**
	 * サウンドのサイズ取得
	 * @param _Id
	 * @return
	 */
	public int GetLength(int _Id) {
		// Length in milliseconds; slots that don't override it report 0.
		if ( m_SoundPlayer == null ) return 0;
		if ( _Id < m_SoundPlayer.length && _Id >= 0 ) {
			return m_SoundPlayer[_Id].GetLength();
		}
		return 0;
	}

	/**
	 * サウンドの再生位置取得
	 * @param _Id
	 * @return
	 */
	public int GetPosition(int _Id) {
		if ( m_SoundPlayer == null ) return 0;
		if ( _Id < m_SoundPlayer.length && _Id >= 0 ) {
			return m_SoundPlayer[_Id].GetPosition();
		}
		return 0;
	}

	/**
	 * 映像のwidth参照
	 * @param _Id
	 * @return
	 */
	public int GetVideoWidth(int _Id) {
		if ( m_SoundPlayer == null ) return 0;
		if ( _Id < m_SoundPlayer.length && _Id >= 0 ) {
			return m_SoundPlayer[_Id].GetVideoWidth();
		}
		return 0;
	}

	/**
	 * 映像のheight参照
	 * @param _Id
	 * @return
	 */
	public int GetVideoHeight(int _Id) {
		if ( m_SoundPlayer == null ) return 0;
		if ( _Id < m_SoundPlayer.length && _Id >= 0 ) {
			return m_SoundPlayer[_Id].GetVideoHeight();
		}
		return 0;
	}

	/**
	 * 再生状態の問い合わせ
	 * @param _Id
	 * @return
	 */
	public boolean isPlay(int _Id) {
		if ( m_SoundPlayer == null ) return false;
		if ( _Id < m_SoundPlayer.length ) {
			// A negative id asks whether any slot is playing.
			if ( _Id < 0 ) {
				for ( int i = 0; i < m_SoundPlayer.length; i++) {
					if ( m_SoundPlayer[i].isPlay() ) return true;
				}
				return false;
			}

			return m_SoundPlayer[_Id].isPlay();
		}
		return false;
	}

}
