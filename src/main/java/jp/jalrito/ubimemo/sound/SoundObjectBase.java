package jp.jalrito.ubimemo.sound;

/**
 * 音声オブジェクトのベースクラス
 *
 */
public abstract class SoundObjectBase {

	/**
	 * リサイズタイプ
	 *
	 */
	public enum Movie_Resize_Type {
		/** No action. */
		None,
		/** 映像サイズ */
		VideoSize,
		/** 全画面表示 */
		FullScreen,
		/** 横幅からFit */
		FitWidth,
		/** 縦幅からFit */
		FitHeight,
		/** 自動フィット */
		FitAuto,
		/** 手動設定 */
		Manual,
	};

	///////////////////////////////////////////////////////////
	// 変数定義
	///////////////////////////////////////////////////////////

	/** ID */
	public int id = 0;
	/** 空判定 */
	public boolean empty = true;
	/** ファイル名 */
	public String file_name = null;
	/** SSにより一時停止状態であるかどうか */
	public boolean user_pause = false;
	/** 基本ボリューム */
	public float base_volume = 1.0f;
	/** ループ再生フラグ */
	protected boolean loop_play = false;

	///////////////////////////////////////////////////////////
	// 関数定義
	///////////////////////////////////////////////////////////

	/**
	 * バッファ作成
	 * @param _Hz
	 * @param _mono
	 * @param _bitrate
	 */
	public void CreateBuffer(int _Hz, boolean _mono, int _bitrate) {
	}

	/**
	 * 終了処理
	 */
	public abstract void Term();

	/**
	 * ファイル読み込み
	 * @param _Path
	 * @param _bVideo
	 */
	public abstract boolean LoadFile(String _Path, boolean _bVideo);

	/**
	 * ファイル読み込み(URL指定)
	 * @param _Url
	 * @param _bVideo
	 */
	public abstract boolean LoadFile_URL(String _Url, boolean _bVideo);

	/**
	 * 再生
	 * @param _bLoop ループ指定
	 */
	public abstract void Play(boolean _bLoop);

	/**
	 * 一時停止
	 */
	public abstract void Pause();

	/**
	 * 一時停止から再開
	 */
	public abstract void Resume();

	/**
	 * 停止
	 */
	public abstract void Stop();

	/**
	 * シーク設定(秒)
	 * @param _Sec
	 */
	public abstract void Seek(float _Sec);

	/**
	 * 音声ボリューム設定
	 * @param _Volume
	 */
	public abstract void SetVolume(float _Volume);

	/**
	 * 映像描画サイズ設定
	 * @param _x
	 * @param _y
	 * @param _width
	 * @param _height
	 */
	public void SetVideoLayout(int _x, int _y, int _width, int _height) {
	}

	/**
	 * 自動サイズ調整設定
	 * @param _bEnable
	 */
	public void SetEnableAutoResize(boolean _bEnable) {
	}

	/**
	 * リサイズタイプ設定
	 * @param _type
	 */
	public void SetAutoResizeType(Movie_Resize_Type _type) {
	}

	/**
	 * 音声の総時間(ミリ秒)取得
	 * @return
	 */
	public int GetLength() {
		// Default for players that report no duration. VideoViewManager returns the VideoView
		// duration in milliseconds.
		return 0;
	}

	/**
	 * 再生位置(ミリ秒)取得
	 * @return
	 */
	public abstract int GetPosition();

	/**
	 * 映像のwidth取得
	 * @return
	 */
	public int GetVideoWidth() {
		// 0 means no video width is known, as for audio-only players or before the video is
		// prepared.
		return 0;
	}

	/**
	 * 映像のheight取得
	 * @return
	 */
	public int GetVideoHeight() {
		// 0 means no video height is known, as for audio-only players or before the video is
		// prepared.
		return 0;
	}

	/**
	 * 再生中判定を行う
	 * @return
	 */
	public abstract boolean isPlay();

}
