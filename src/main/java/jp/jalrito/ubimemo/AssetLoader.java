/*
 * Gives handle-based file access over Android assets. AssetOpen reads a whole asset into memory
 * and files it under a caller-chosen id. AssetRead, AssetSeek, AssetTell and AssetFullRead then
 * work on that copy through a per-handle position. Init must supply the Activity before any asset
 * call, since each open uses its AssetManager. Handles stay in file_list until AssetClose or Term
 * drops them, and other helpers test existence, copy an asset to disk, or force a sync.
 */
package jp.jalrito.ubimemo;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class AssetLoader{

	Activity m_MyActivity;

	/**
	 * Searched linearly by id. Ids are not checked, so opening the same id twice adds a second
	 * entry and lookups find the first.
	 */
	List<ReadData> file_list = new ArrayList<ReadData>();

	public void Term()
	{
		for( int i = 0; i < file_list.size(); ++i ){
			ReadData create_data = file_list.get( i );
			create_data.buffer = null;
			create_data.file = null;
		}
		file_list.clear();
	}

	public void Init(Activity _MyActivity)
	{
		m_MyActivity = _MyActivity;

	}

	protected ReadData CreateNewBuffer( int _fid )
	{
		ReadData create_data = new ReadData();
		create_data.id = _fid;
		file_list.add( create_data );
		return create_data;
	}

	protected ReadData SerachBuffer( int _id )
	{
		ReadData buffer = null;
		for( int i = 0; i < file_list.size(); ++i ){
			ReadData serch_data = file_list.get( i );
			if( serch_data.id == _id ){
				buffer=serch_data;
				break;
			}
		}
		return buffer;
	}

	public int AssetOpen( String _FileName , int _fid){
		InputStream is = null;

        DebugLog.v("AssetOpen", "File:" + _FileName );

		// A .png name is first tried as the .pck asset with the same stem, so "a/b.png" becomes
		// "a/b.pck". The .png itself is read only if that open returns -1.
		if( _FileName.endsWith( ".png" ) ){
			String[] split_file = _FileName.split( "\\.png$" );
			String pack_file = split_file[0] + ".pck";
			int ret = AssetOpen( pack_file , _fid );
			if( ret >= 0 ){
				return ret;
			}
		}

		// The entry is registered before reading, so the catch must remove it again on failure.
		ReadData read_buffer = CreateNewBuffer( _fid );
		try {
			is = m_MyActivity.getAssets().open(_FileName);


			ByteArrayOutputStream byte_buf = new ByteArrayOutputStream();

			byte[] buf = new byte[ 32768 ];

			int read_size;
			while(true){
				read_size = is.read( buf );

				if(read_size <= -1){
					break;
				}
				byte_buf.write( buf, 0 , read_size );
			}
			read_buffer.buffer = byte_buf.toByteArray();
			read_buffer.file = _FileName;
			// stream を閉じる
			is.close();

		} catch (IOException e) {
			if(DebugLog.isDebug){
				e.printStackTrace();
			}
			file_list.remove( read_buffer );
			return -1;
		}
		read_buffer.pos = 0;

		return read_buffer.id;
	}

	public byte[] AssetRead( int id , int _Size ){
		ReadData read_buffer = SerachBuffer( id );
		if( read_buffer == null ){
			return null;
		}
		else{

			// Reads are clamped to what is left: with 100 bytes at pos 90, a request for 20
			// returns 10 bytes and leaves pos at 100. At the end the result is an empty array, and
			// null only for an unknown id.
			if( ( read_buffer.pos + _Size ) > read_buffer.buffer.length ){
				_Size = ( read_buffer.buffer.length - read_buffer.pos );
			}

			byte[] buf = new byte[ _Size ];
			System.arraycopy( read_buffer.buffer ,read_buffer.pos , buf , 0 , _Size );
			read_buffer.pos += _Size;
			return buf;
		}
	}
	public byte[] AssetFullRead( int id ){
		ReadData read_buffer = SerachBuffer( id );
		if( read_buffer == null ){
			return null;
		}
		else{
			// Returns the stored array itself, regardless of pos and without moving it.
			return read_buffer.buffer;
		}
	}

	public int AssetSeek( int id , int _Seek , int _Type ){
		ReadData read_buffer = SerachBuffer( id );
		if( read_buffer == null ){
			return -1;
		}

		final int max_pos = read_buffer.buffer.length;

		// 0 seeks from the start, 1 from the current pos, and 2 from the end, while other values
		// leave pos unchanged. The result is then clamped to 0..length, so -4 from the end of 100
		// bytes gives 96.
		if( _Type==0 ){
			read_buffer.pos = _Seek;
		}
		else if( _Type==1 ){
			read_buffer.pos = read_buffer.pos + _Seek;
		}
		else if( _Type==2 ){
			read_buffer.pos = max_pos + _Seek;
		}

		if( read_buffer.pos > max_pos ){
			read_buffer.pos = max_pos;
		}
		else if( read_buffer.pos < 0 ){
			read_buffer.pos = 0;
		}

		return read_buffer.pos;

	}

	public int AssetTell( int id ){
		ReadData read_buffer = SerachBuffer( id );
		if( read_buffer == null ){
			// An unknown id reports 0 here, whereas AssetSeek reports -1.
			return 0;
		}

		return read_buffer.pos;
	}

	public void AssetClose( int id ){
		ReadData read_buffer = SerachBuffer( id );
		if( read_buffer != null ){
			read_buffer.buffer = null;
			read_buffer.file = null;
			file_list.remove( read_buffer );
		}
	}

	/**
	 * Returns 1 or 0 rather than a boolean, unlike IsFile.
	 */
	public int IsAssetFile( String _File )
	{
		InputStream is = null;
		boolean exist = false;

		try {
			is = m_MyActivity.getAssets().open(_File);
			is.close();
			exist = true;
		}catch (IOException e) {
		}

		if( exist==true ){
			return 1;
		}
		return 0;
	}

	public boolean IsFile( String _File )
	{
		FileInputStream fi = null;
		boolean exist = false;

		try {
			fi = new FileInputStream( _File );
			fi.close();
			exist = true;
		}catch (IOException e) {
		}

		return exist;
	}

	public void AssetCopy( String _Input , String _Output )
	{
		InputStream is = null;

		try{
			is = m_MyActivity.getAssets().open( _Input );
			FileOutputStream write_stream = new FileOutputStream( _Output );

			byte[] buf = new byte[ 32768 ];

			int read_size = 0;
			while(true){
				read_size = is.read( buf );

				if(read_size <= -1){
					break;
				}
				write_stream.write( buf, 0 , read_size );
			}
			// Forces the copied bytes to the storage device before the stream closes.
			write_stream.getFD().sync();
			write_stream.close();
			is.close();
		} catch (IOException e) {
			if(DebugLog.isDebug){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes, syncs and deletes a 4-byte dummy.txt under MainActivity.LocalDocuments_Path. Errors
	 * are printed only when DebugLog.isDebug is set.
	 */
	public static void AssetFlush(){
		try{
			String output = MainActivity.LocalDocuments_Path + "/dummy.txt";

			FileOutputStream write_stream = new FileOutputStream( output );
			byte[] buf = new byte[ 4 ];
			int file_length = buf.length;

			write_stream.write( buf, 0 , file_length );
			write_stream.getFD().sync();
			write_stream.close();

			File dummy_file = new File(output);
			dummy_file.delete();
		} catch (IOException e) {
			if(DebugLog.isDebug){
				e.printStackTrace();
			}
		}
	}


	/**
	 * One open handle: the whole asset in buffer, the read offset pos, and the name actually read,
	 * which may be the .pck variant.
	 */
	class ReadData{
		public int id = 0;
		public int pos = 0;
		public byte[] buffer = null;
		public String file = null;
	}
}
