/*
 * Hosts web views and text input boxes on a full-screen FrameLayout, keyed by integer id. On
 * request it creates, moves, fades and removes them, and it forwards text edits, link choices and
 * cancel presses back to native code. Calls may come from another thread. List bookkeeping happens
 * at once on the caller's thread, while widget work is posted with runOnUiThread through small
 * Runnable subclasses that capture the arguments. A removed entry gets id -1, so lookups miss it
 * before the posted removal runs. URL loads start with the web view at alpha 0 and reveal it
 * through a fade tied to shared flags and a single progress dialog.
 */
package jp.jalrito.ubimemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.jalrito.ubimemo.network.HTTPConnectActivity;

//***********************************************************************************
// Myandroidネイティブクラス
//***********************************************************************************
// ★ネイティブからアクセスされる可能性があるため変更する場合は注意
//***********************************************************************************
public class SubViewActivity extends Activity {

	// Added to by the engine's thread and removed from on the UI thread, so a list that is safe to
	// share; the engine's loops read it through an iterator, which sees a snapshot.
	private CopyOnWriteArrayList<ViewData> mViewList = new CopyOnWriteArrayList<ViewData>();
    /**
     * The single loading spinner; while non-null, CreateLoadingDialog makes no new one, even if
     * this dialog was already cancelled.
     */
    private ProgressDialog	m_ProgressDlg = null;
    /**
     * Set when a URL load starts. While it is true, onPageFinished leaves the view transparent,
     * and the target web view's next size change starts the fade, which clears it.
     */
    boolean m_PageRead = false;
    /**
     * True while the fade runs, so a further size change does not restart it.
     */
    boolean m_WebViewAnimation = false;
    /**
     * While true, SetViewAlpha ignores alpha requests for text views; it is set for URL loads and
     * cleared when the fade ends or a web view is removed or loaded from data.
     */
    boolean m_WebViewAlphaBlock = false;
	/**
	 * Id of the web view whose size change may start the fade.
	 */
	int     m_AnimaItemId;
	/**
	 * Id last built by CreateTextView; a repeat call with this id is skipped until a focus change
	 * or removal resets it to -1.
	 */
	int 	m_OldCreateTextView = -1;
	int 	m_ActiveWebView = 0;
    /**
     * Decides whether the next loading dialog gets a message and a cancel button.
     */
    boolean m_WebViewCancel = false;
		
	//ネイティブクラス初期化
	private native void SetViewActivityJavaObject( ); 
    /**
     * TextViewEdit receives a box's accepted text; WebViewSelectLink receives each link a web view
     * is about to follow and returns true to stop the web view loading it itself; OnWebViewCancel
     * reports the dialog's cancel button.
     */
    private native void TextViewEdit( int id, String text, boolean Edit );
    private native void OnWebViewCancel();
    private native boolean WebViewSelectLink( String url, boolean action );
    private native void LobiReturn( );
    private native void setTouch( int x, int y, int id );

	private FrameLayout mMyLayout;
	private Activity mMyActivity;
		
	/**
	 * Set in onCreate and never cleared; the static resume and OutAreaTouch go through it, so they
	 * need an activity to have been created first.
	 */
	private static SubViewActivity m_Instance;
	
	protected class MyNumberFilter implements InputFilter {
	    
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
	    	String str = source.toString();
	    	
	    	if (str.matches("^[0-9%+-=*/]+$") == false) {
	    		return "";
	      	}
	    	
	    	return source;
	    }
	}
	/**
	 * Accepts an inserted chunk only if every character lies in '!'..'@', '^'..'`' or '{'..'~':
	 * digits and ASCII punctuation, but no letters and none of '[', '\', ']'. Any other chunk is
	 * replaced by nothing as a whole. A deletion passes an empty source, which fails the match and
	 * returns "", so deleting still works.
	 */
	protected class MySignFilter implements InputFilter {
	    
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
	    	String str = source.toString();
	    	
	    	if (str.matches("^[!-@^-`{-~]+$") == false) {
	    		return "";
	      	}
	    	
	    	return source;
	    }
	}

	/**
	 * Allows letters, digits and '@', '.', '_', ':', '/', '-'; a paste such as "a b" is refused
	 * whole because of the space.
	 */
	protected class MyURLFilter implements InputFilter {
	    
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
	    	String str = source.toString();
	    	
	    	if (str.matches("^[0-9a-zA-Z@\\.\\_:/\\-]+$") == false) {
	    		return "";
	      	}
	    	
	    	return source;
	    }
	}

	/**
	 * Same set as MyURLFilter but without ':' and '/'.
	 */
	protected class MyMaileFilter implements InputFilter {
	    
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
	    	String str = source.toString();
	    	
	    	if (str.matches("^[0-9a-zA-Z@\\.\\_\\-]+$") == false) {
	    		return "";
	      	}
	    	
	    	return source;
	    }
	}

	
	protected class MyAlphabetFilter implements InputFilter {
	    
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
	    	String str = source.toString();
	    	
	    	if (str.matches("^[a-zA-Z]+$") == false) {
	    		return "";
	      	}
	    	
	    	return source;
	    }
	}

	// Listenerクラス 文字変換
	protected class MyTextWatcher implements TextWatcher{

		/**
		 * The box this watcher serves; onTextChanged reads its id and writes back to it, so it
		 * must be set before text changes.
		 */
		public TextView my_view;

		MyTextWatcher() {
		}

		MyTextWatcher(TextView _view) {
			my_view = _view;
		}

		@Override
		public void afterTextChanged(Editable arg0) {
            //文字が変わった後に呼ばれる s には編集後のデータが入っている．
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            //文字が変わるときに呼ばれる。s には編集前のデータが入っている．
		}
		/**
		 * Text containing '@' is refused: a notice dialog shows and the box is reset to
		 * m_EditString, the last accepted text. Any other text becomes m_EditString and is sent to
		 * native code. E.g. "abc" plus a typed '@' gives "abc@", the dialog, then "abc" again.
		 */
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
            //文字が変更されたときに呼ばれる。s には編集後のデータが入っている。
			if ( s.toString().indexOf("@") >= 0 ) {
				AlertDialog.Builder  alertDialogBuilder = new AlertDialog.Builder(mMyActivity);
				alertDialogBuilder.setMessage(ConstText.get("javasubviewactivity.text00"));
				alertDialogBuilder.setPositiveButton( "OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); };
					}
				);
				alertDialogBuilder.setCancelable(true);
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
				// This setText re-enters onTextChanged with the old text, which is stored and
				// reported to native code again.
				my_view.setText(m_EditString);
			}
			else {
				m_EditString = s.toString();
				TextViewEdit( my_view.getId(), m_EditString, true );
			}
		}
	}
	
	protected class MyTextView extends TextView {
		public MyTextView(Context context) {
			super(context);
		}

		public ViewData myData;
		
		protected void onSizeChanged (int w, int h, int oldw, int oldh)
		{
			super.onSizeChanged(w, h, oldw, oldh);
			// After every size change the view is placed again at myData's rectangle, overriding
			// where the parent FrameLayout put it; myData must be set before the first layout.
			MyTextView.this.layout(myData.x, myData.y, myData.x + myData.width, myData.y + myData.height);
		}
	}


	protected class MyEditText extends EditText {

		public MyEditText(Context context) {
			super(context);
		}

		public MyEditText(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public MyEditText(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		public ViewData myData;
		
		protected void onSizeChanged (int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			MyEditText.this.layout(myData.x, myData.y, myData.x + myData.width, myData.y + myData.height);
		}
	}

	protected class MyWebView extends WebView {
		public MyWebView(Context context) {
			super(context);
		}

		public ViewData myData;
		
		protected void onSizeChanged (int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			MyWebView.this.layout(myData.x, myData.y, myData.x + myData.width, myData.y + myData.height);
			// Starts the fade only when a URL load has begun, no fade is running and this is the
			// view named by m_AnimaItemId. SetWebViewAlphaAnimation clears m_PageRead, so this
			// fires once per load.
			if ( m_Instance.m_PageRead == true && m_Instance.m_WebViewAnimation == false && m_Instance.m_AnimaItemId == myData.id ) {
				m_Instance.SetWebViewAlphaAnimation(MyWebView.this);
			}
		}

	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMyActivity = this;
		m_Instance = this;
		// Transparent window format, so transparent parts of the views show what lies beneath.
		getWindow().setFormat(PixelFormat.TRANSPARENT);
		DebugLog.v("SubViewActivity", "Create" );
        SetViewActivityJavaObject(); 
	
        //レイアウトの表示
        mMyLayout = (FrameLayout)findViewById(R.id.layout);
        // When no view with R.id.layout exists, a full-screen FrameLayout is created with that id,
        // so SetVisible's findViewById(R.id.layout) finds it later.
        if ( mMyLayout == null ) {
        	DebugLog.v("Error", "Not Find Main Layout");
        	mMyLayout = new FrameLayout(this);
        	mMyLayout.setId(R.id.layout);
            addContentView(mMyLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }

    }
    
	@Override 
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses a spinner still showing and drops every entry from the list.
		HideLoadingDialog();
		mViewList.clear();
		HideLoadingDialog();
	}
	
	/**
	 * Linear search for the first entry whose id matches; returns null for an empty list or no
	 * match. Entries marked -1 by a remove call stop matching at once, before the posted UI work
	 * runs.
	 */
	protected ViewData SerchViewItem(int _Id) {
		if ( mViewList == null ) return null;
		if ( mViewList.size() == 0 ) return null;
		
		boolean	hit = false;
		ViewData data = null;
		for (ViewData item : mViewList) {
			data = item;
			if ( data == null ) continue; 
			if ( data.id == _Id ) {
				hit = true;
				break;
			}
		}
		
		if ( hit == false ) data = null;
		
		return data;
	}
	
	/**
	 * These Runnable bases copy their arguments into fields when constructed, so the code posted
	 * to the UI thread uses the values passed on the calling thread.
	 */
	protected abstract class  MyRunable implements Runnable {
		protected ViewData data;
		public MyRunable( ViewData _data ) { data = _data; }
		public abstract void run();
	}
	protected abstract class  MySetTextRunable implements Runnable {
		protected ViewData data;
		protected String str;
		public MySetTextRunable( ViewData _data, String _str ) {
			data = _data;
			str = _str;
		}
		public abstract void run();
	}
	/**
	 * header uses the "#,#" format parsed in CreateWebView; init_flag 1 asks for a new widget.
	 */
	protected abstract class  MyWebViewRunable implements Runnable {
		protected ViewData data;
		protected int init_flag;
		protected String url;
		protected String header;
		public MyWebViewRunable( ViewData _data, int _flag,  String _url, String _RequestHeader ) {
			data = _data;
			init_flag = _flag;
			url = _url;
			header = _RequestHeader;
		}
		public abstract void run();
	}

	protected abstract class  MyTextViewRunable implements Runnable {
		protected ViewData view_data;
		protected boolean init_flag;
		protected int type;
		protected int borderStyle;
	 	protected int align;
	 	protected String text;
	 	protected String placeHolder;
	 	protected String backImage;
	 	protected int inputLimit;
	 	protected boolean _bEditText;
	 	
        public MyTextViewRunable( ViewData _data, boolean _init_flag, int _type,
        	 	    	int _borderStyle, int _align, String _text, String _placeHolder, String _backImage, int _inputLimit, boolean _EditText ) {
        	view_data = _data;
        	init_flag = _init_flag;
        	type = _type;
           	borderStyle = _borderStyle;
         	align = _align;
    		text = _text;
    		placeHolder = _placeHolder;
    		backImage = _backImage;
    		inputLimit = _inputLimit;
    		_bEditText = _EditText;
		}
        public abstract void run();
	}

	/**
	 * Listener that keeps the view whose alpha it sets.
	 */
	protected abstract class  MyAnimationListener implements Animation.AnimationListener {
		protected View mView;
		public MyAnimationListener( View _data ) { mView = _data; }
	}
	
	protected abstract class  MyAlphaRunable implements Runnable {
		protected ViewData data;
		protected float alpha;
		public MyAlphaRunable( ViewData _data, float _alpha ) {
			data = _data;
			alpha = _alpha;
		}
		public abstract void run();
	}

    /**
     * Static entry that reapplies every entry's stored rectangle through ViewLayoutReset.
     */
    public static void resume() {
    	m_Instance.ViewLayoutReset( );
    }

	public void ViewLayoutReset( ) {
		for (int i = 0; i < mViewList.size(); i ++) {
			ViewData data = mViewList.get(i);
			data.SetLayout(data.x, data.y, data.width, data.height);
		}
	}
    
	//*************************************************************************************
	// WebView
	//*************************************************************************************
	
	protected void InitWebView( ViewData view ) {
		// Builds a web view, links it and its ViewData both ways, marks the entry as not a text
		// view and records its id in m_ActiveWebView. Callers run it only from Runnables posted to
		// the UI thread.
		MyWebView webview = new MyWebView(this);
		webview.myData = view;
		view.mView = webview;
		view.text_view = false;
		// Alpha 1 of 255 gives an almost fully transparent background.
		webview.setBackgroundColor(Color.argb(1, 0, 0, 0));
		webview.setOverScrollMode(View.OVER_SCROLL_NEVER);
		m_ActiveWebView = view.id;
		
		// 外部ホストへのリンクは標準のブラウザで開く
        webview.setWebViewClient(new WebViewClient() {
        	
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	boolean RetStat = false;
            	
				if ( url.startsWith("https://") || url.startsWith("http://") ) {
					// http(s) links that don't contain the configured host are handed to an
					// external app through ACTION_VIEW; the web view stays on its page.
					if ( url.indexOf(Define.getStr("host")) == -1 ) {
						view.stopLoading();
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url)); 
						startActivity(i);
						return true;
					}			
					if ( m_ProgressDlg == null ) m_PageRead = true;
					CreateLoadingDialog();
            	}
            	
            	if ( WebViewSelectLink( url, true ) == true )
            		RetStat = true;
            	else
            		RetStat = super.shouldOverrideUrlLoading(view, url);
            	
                return RetStat;
            }

            // Any certificate error cancels the request.
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }
            
			public void onPageStarted(WebView view, String url, Bitmap favicon) {

                super.onPageStarted(view, url, favicon);
            }
            
            // Hides the spinner. When m_PageRead is false (a data load, or a fade already
            // started), the view is made opaque here; otherwise it stays transparent until
            // onSizeChanged starts the fade.
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view ,url);
				HideLoadingDialog();
				if ( m_PageRead == false ) view.setAlpha(1.0f);
            }
            
            // On a load error the spinner goes and the view is shown at once, whatever the fade
            // state.
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view ,errorCode, description, failingUrl);
				HideLoadingDialog();
				view.setAlpha(1.0f);
            }

        });

        // The back key steps back through the page history while there is one; otherwise the key
        // is passed on.
        webview.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                WebView webview = (WebView) v;
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_BACK) &&
                        webview.canGoBack()) {

                        webview.goBack();
                        return true;
                }
                return false;
            }
        });
    	
        view.AddView(this, mMyLayout);
		WebSettings websetting = webview.getSettings();
		if ( websetting != null ) {
	        // JavaScript on, zoom buttons off.
	        websetting.setJavaScriptEnabled(true);
	        websetting.setBuiltInZoomControls(false);
	        websetting.setPluginState(WebSettings.PluginState.ON);
		}

		String gpu_name = MainActivity.mGpuName;
		// A hardware layer only for a GPU whose reported name starts with this text; a software
		// layer for every other GPU or an unknown name.
		if ( gpu_name != null && gpu_name.startsWith("PowerVR SGX 540") ) {
			webview.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		} else {
			webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		webview.setSoundEffectsEnabled(false);
   }
	
	/**
	 * RemoveWebView marks any entry with this id -1 first, so the lookup below normally misses and
	 * a new entry with flag 1 is added. The old widget is detached later on the UI thread.
	 * _bCancel decides whether the spinner offers a cancel button.
	 */
	public void CreateWebView(int _id, String _Url, int _x, int _y, int _width, int _height, String _RequestHeader, boolean _bCancel) {
        
		DebugLog.v("SubViewActivity", "CreateWebView:" + _Url + ";" + _x + "," + _y + "," +_width + "," + _height);
		
		RemoveWebView( _id );
		int flag = 0;
		ViewData view = SerchViewItem(_id);
		m_WebViewCancel = _bCancel;
		if ( view == null || view.mView == null ) {
			view = new ViewData();
			view.id = _id;
			flag = 1;

			mViewList.add(view);
		}
		
		// Stores the rectangle so the overload can read it back and carry it over.
		view.SetLayout(_x, _y, _width, _height);

    	CreateWebView( _id, _Url, _RequestHeader, flag );
    }
	
	public void CreateWebView(int _id, String _Url, String _RequestHeader, int _flag) {

		if ( !_Url.startsWith("https://") && !_Url.startsWith("http://") ) {
	    	try{
		        InputStream is = getAssets().open("Data/" + _Url);
		        is.close();
				_Url = "file:///android_asset/Data/" + _Url;
	     	}catch(IOException e){
				_Url = "file://" + MainActivity.LocalData_Path + "/_Data/" + _Url;
	     	};
		}

		int flag = _flag;
		ViewData view = SerchViewItem(_id);
		boolean layout_cpy = false;
		
		int x = 0;
		int y = 0;
		int w = 0;
		int h = 0;
		// Saves the existing entry's rectangle so a rebuilt entry keeps it.
		if ( view != null ) {
			layout_cpy = true; 
			x = view.x;
			y = view.y;
			w = view.width;
			h = view.height;
		}

		// Flag 0 discards the existing entry and builds a fresh one, with flag 1, at the same
		// rectangle.
		if ( _flag == 0 ) {
			RemoveWebView( _id );
			view = null;
		}
		
		if ( view == null ) {
			view = new ViewData();
			view.id = _id;
			flag = 1;

			mViewList.add(view);
		}

		if ( layout_cpy == true ) {
			view.SetLayout(x, y, w, h);
		}
				
		// A pending Authorization value is put at the front of the header string and then cleared,
		// so it goes out with this load only.
		if ( HTTPConnectActivity.Authoriz != null ) {
			_RequestHeader = "Authorization#,#" + HTTPConnectActivity.Authoriz + "#,#" + _RequestHeader;
			HTTPConnectActivity.Authoriz = null;
		}
		
		runOnUiThread(new MyWebViewRunable( view, flag, _Url, _RequestHeader ) {
        	public void run() {
        		if ( init_flag == 1 || data.mView == null ) InitWebView( data );
        		
        		WebView webview = (WebView)data.mView;
    			Map<String, String> extraHeaders = new HashMap<String, String>();
    			if ( header != null && header.length() > 0 ) {
    				// The string alternates names and values split by "#,#": "A#,#1#,#B#,#2" gives
    				// A: 1 and B: 2. An unpaired final name is dropped by the i + 1 bound.
    				String[] Request = header.split("#,#");
    				if ( Request != null ) {
    					for (int i = 0; i + 1 < Request.length; i += 2) {
        	        		extraHeaders.put( Request[i], Request[i+1] );
    	        			DebugLog.i("WebHeader", Request[i] + ":" + Request[i+1]);
    					}
    				}
    			}
    			
    			// Makes this view the fade target, hides it, and blocks text-view alpha until the
    			// fade ends; the load and its spinner start after that.
    			m_AnimaItemId = data.id;
                m_WebViewAnimation = false;
                m_PageRead = true;
                m_WebViewAlphaBlock = true;
        		webview.setAlpha(0.0f);

    			webview.loadUrl(url, extraHeaders);
    			CreateLoadingDialog();
        	}
        });

	}
	
	/**
	 * Only updates the stored rectangle of whatever entry has this id; an unknown id does nothing.
	 */
	public void MoveWebView(int _id, int _x, int _y, int _width, int _height) {
		ViewData view = SerchViewItem( _id );
		if ( view != null )
			view.SetLayout(_x, _y, _width, _height);
	}
	
    /**
     * Loads an HTML string instead of a URL, using the same remove-then-create steps. The position
     * is written to the fields directly rather than through SetLayout. No spinner is shown, and
     * with m_PageRead false, onPageFinished reveals the view without a fade.
     */
    public void CreateWebView_Data(int _id, String _Data, int _x, int _y, int _width, int _height) {

    	RemoveWebView( _id );
		int flag = 0;
		ViewData view = SerchViewItem( _id );
		DebugLog.v("WebView","HitView:" + view);
		if ( view == null || view.mView == null ) {
			view = new ViewData();
			view.id = _id;
			flag = 1;

			mViewList.add(view);
		}

		view.x = _x;
		view.y = _y;
		view.width = _width;
		view.height = _height;
    	
		m_WebViewAlphaBlock = false;
        m_WebViewCancel = false;

		runOnUiThread(new MyWebViewRunable( view, flag, _Data, null ) {

        	public void run() {
        		if ( init_flag == 1 || data.mView == null ) InitWebView( data );
        		data.mView.setAlpha(0.0f);
				m_AnimaItemId = data.id;
                m_WebViewAnimation = false;
                m_PageRead = false;
			
        		WebView webview = (WebView)data.mView;
    			// Relative links inside the HTML resolve against the html folder under the local
    			// documents path.
    			String base_url = "file://" + MainActivity.LocalDocuments_Path + "/html/";
    			webview.loadDataWithBaseURL(base_url, url, "text/html", "UTF-8", null);

        	}
        });

	}
	
    /**
     * Marks the entry -1 right away so lookups miss it. The UI thread then detaches the widget,
     * drops the entry and hides the spinner. Fade flags are cleared on the calling thread. An
     * unknown id does nothing.
     */
    public void RemoveWebView(int _id) {
		ViewData view = SerchViewItem( _id );
		if ( view != null ) {
			view.id = -1;
			runOnUiThread(new MyRunable( view ) {
	        	public void run() {
	        		data.id = -1;
					data.RemoveView(mMyActivity, mMyLayout);
	        		mViewList.remove(data);
	        		HideLoadingDialog();
	        	}
	        });
			m_WebViewAnimation = false;
            m_WebViewAlphaBlock = false;
		}
	}

    //******************************************************************
	// アニメーション
	//******************************************************************

	protected void SetWebViewAlphaAnimation( WebView _View ) {
		// Over 1000 ms, CycleInterpolator(1) gives sin(2πt), so alpha runs 1 − sin(2πt): 1 at
		// start, 0 at 250 ms, 1 at 500 ms, and above 1 until the end. Fill before and after keep
		// the animation's alpha applied outside that span.
		AlphaAnimation alpha_anime = new AlphaAnimation(1.0f, 0.0f);
		alpha_anime.setDuration(1000);
		alpha_anime.setInterpolator(new CycleInterpolator(1.0f));
		alpha_anime.setFillEnabled(true);
		alpha_anime.setFillBefore(true);
		alpha_anime.setFillAfter(true);
		alpha_anime.setAnimationListener( new MyAnimationListener(_View) {
	            // Ends the fade, lifts the text-view alpha block and leaves the view opaque.
	            public void onAnimationEnd( Animation animation ) {
	        		m_WebViewAnimation = false;
	        		m_WebViewAlphaBlock = false;
	        		mView.setAlpha(1.0f);
	            }
	            public void onAnimationRepeat( Animation animation ) {
	            }
	            // The view's own alpha was 0 from the load; setting it to 1 lets only the
	            // animation's alpha show.
	            public void onAnimationStart( Animation animation ) {
	        		mView.setAlpha(1.0f);
	            }
	        });
		
		_View.startAnimation(alpha_anime);
		// Clearing m_PageRead stops onSizeChanged starting another fade for this load.
		m_WebViewAnimation = true;
		m_PageRead = false;
	}

//**********************************************************************************
//* テキストファイル読み込み
//**********************************************************************************
    
   	public byte[] LoadContentsFrom(String url) {
		// リソースデータの読み込み
		byte out_datas[] = new byte[0];
		// Reads the whole stream in 1024-byte chunks; any IOException returns an empty array,
		// never null.
		try { 
			// URLからInputStreamを取得する
			InputStream inputStream = new URL(url).openStream();
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
	    	byte[] buffer = new byte[1024];
			while(true){
				int len = inputStream.read(buffer);
				if(len < 0){
					break;
				}
				byteArrayOutputStream.write(buffer, 0, len);
			}
			inputStream.close();
			out_datas = byteArrayOutputStream.toByteArray();
		} catch (IOException e) {
			// エラー処理をここで実行する
			DebugLog.v("error", "get contents failed (" + url + ")");
            return out_datas;
		}		
		return out_datas;
	}
	
    /**
     * The launch intent only tests whether the package is installed. If it is, the app URL from
     * ConstText is opened; if not, the web URL is opened, both through ACTION_VIEW.
     */
    public void ShowLobiView(int _id){
    	DebugLog.v("lobi","ShowLobiView inside");
        Intent ReadIntent = getPackageManager().getLaunchIntentForPackage("com.kayac.nakamap");
        String lobi_web_url = ConstText.get("lobi.android.weburl");
        String lobi_app_urlscheme = ConstText.get("lobi.android.appurl");
        if( ReadIntent == null ){
        	DebugLog.v("lobi","Lobi is not installed");
            ReadIntent = new Intent( Intent.ACTION_VIEW, Uri.parse( lobi_web_url ));
        }else{
        	DebugLog.v("lobi","Launching Lobi");
        	ReadIntent = new Intent( Intent.ACTION_VIEW, Uri.parse( lobi_app_urlscheme ));
        }
        startActivity( ReadIntent );
    }

    /**
     * Last accepted text, shared by all boxes. It is set on creation, on accepted edits and by
     * SetTextViewString. It is restored after a refused '@' and returned when no widget exists.
     */
    private String m_EditString;

    //******************************************************************
  	// テキスト入力ボックス
    //******************************************************************
    public void CreateTextView(int id, int type, int borderStyle, int align, int x, int y, int width, int height, String text, String placeHolder, String backImage, int inputLimit, boolean _bEditText) {
        DebugLog.v("SubViewActivity", "CreateTextView:" + id + ":text:" + text + ":type:" + type + ":borderStyle:" + borderStyle  + ":align:" + align + ":inputLimit:" + inputLimit );

        // A repeat call for the id last built is skipped entirely; e.g. creating id 3 twice with
        // no focus change between builds it once.
        if ( m_OldCreateTextView != id ) {

        	ViewData view_data = SerchViewItem(id);
        	boolean init_flag = false;
	        // Reuses an entry that has a live widget; otherwise a new entry is added and its
	        // widget is built on the UI thread.
	        if (view_data == null || view_data.mView == null) {
	        	init_flag = true;
	            view_data = new ViewData();
	            view_data.id = id;
				DebugLog.v("SubViewActivity", "NewTextObject" );

	            mViewList.add(view_data);
	        }
	        m_OldCreateTextView = id;
	        view_data.text_view = true;
			view_data.SetLayout(x, y, width, height);
	        
			runOnUiThread(new MyTextViewRunable( view_data, init_flag, type, borderStyle, align, text, placeHolder, backImage, inputLimit, _bEditText ) {
	        	public void run() {
	        		TextView view = null;
	        		// A new entry gets a MyEditText or a MyTextView by _bEditText; a reused one
	        		// keeps its widget, cast to the requested class.
	        		if ( init_flag == true || view_data.mView == null ) {
	        			if ( _bEditText == true )
	        				view = new MyEditText(mMyActivity);
	        			else
	        				view = new MyTextView(mMyActivity);
	                    
	                    view.setId(view_data.id);
						if ( _bEditText == true )
							((MyEditText)view).myData = view_data;
						else
							((MyTextView)view).myData = view_data;
	    		        view_data.mView = view;
	    		        view_data.AddView(mMyActivity, mMyLayout);
					} else {
						if ( _bEditText == true )
							view = (MyEditText)view_data.mView;
						else
							view = (MyTextView)view_data.mView;
	                    view.setId(view_data.id);
	        		}
	        		
	        		InputFilter[] _inputFilter;
	        		InputFilter code_Filter = null;
	        		
	        		//inputType
	        		switch (type) {
	            		// Type codes: 0 text; 1 visible password; 2 number keyboard with
	            		// MySignFilter; 3 URL with MyURLFilter; 4 email with MyMaileFilter; 5 and
	            		// 6 phone keyboard with no character filter. Other codes keep the widget's
	            		// input type.
	            		case 0: //普通のテキスト入力
	                		view.setInputType(InputType.TYPE_CLASS_TEXT);
	                		break;
                		case 1: //パスワード
	                		view.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
	                		break;
	            		case 2: //数字
	                		view.setInputType(InputType.TYPE_CLASS_NUMBER);
	            			code_Filter = new MySignFilter();
	                		break;
	            		case 3: // URL
	                		view.setInputType(InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_CLASS_TEXT);
	            			code_Filter = new MyURLFilter();
	                		break;
	            		case 4: // メールアドレス
	                		view.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
	            			code_Filter = new MyMaileFilter();
	                		break;
	            		case 5: // 数字入力
	            		case 6: // 記号を含む数字入力
	            			view.setInputType(InputType.TYPE_CLASS_PHONE);
	                		break;
	            		default:
	                		break;
	            	}

	        		//setBackground
	        		switch (borderStyle) {
	            		// Codes 0 and 3 set a colour after the drawable, and the colour replaces
	            		// it: white for 0, clear for 3. Codes 1 and 2 use the bordered drawable.
	            		case 0: //枠なし
	            			view.setBackgroundResource(R.layout.text_noborder);
	            			view.setBackgroundColor(Color.argb(255,255,255,255));
	                		break;
	            		case 1: //枠あり
	            			view.setBackgroundResource(R.layout.text_border);
	                		break;
	            		case 2: //ユーザ指定
	            			view.setBackgroundResource(R.layout.text_border);
	                		break;
	            		case 3: //枠なし
							view.setBackgroundResource(R.layout.text_noborder);
							view.setBackgroundColor(Color.argb(0,0,0,0));
	                		break;
	            		default:
	                		break;
	        		}
	
	                // フォントサイズの設定
	                view.setTextSize(TypedValue.COMPLEX_UNIT_PX,view_data.height * 0.6f);
	                
	                // テキストの設定
	                view.setText(text);
	
	                // テキストの色を指定
	                view.setTextColor(Color.BLACK);
	
	                // hintの設定
	                view.setHint(placeHolder);
	                
	    			// Stored so a later refused '@' resets the box to this text.
	    			m_EditString = text;
	    			
	    			// Unknown align codes keep the current gravity.
	    			switch (align) {
	    				case 0: //中央揃え
	    					view.setGravity(Gravity.CENTER);
	    					break;
	    				case 1: //左揃え
	    					view.setGravity(Gravity.LEFT);
	    					break;
	    				case 2: //右揃え
	    					view.setGravity(Gravity.RIGHT);
	    					break;
	    			}
	
	    			InputFilter Length_Filter = null;
	
	    			// A limit of 0 or less adds no length filter.
	    			if ( inputLimit > 0) {
	    				Length_Filter = new InputFilter.LengthFilter(inputLimit);
	    			}
	
	    			// Puts the character filter before the length filter; type 3 with limit 20
	    			// gives [MyURLFilter, LengthFilter(20)]. With neither filter, setFilters is
	    			// not called and a reused widget keeps its earlier filters.
	    			int cnt = 0;
	    			
	    			if ( code_Filter != null ) cnt++;
	    			if ( Length_Filter != null ) cnt++;
	    			
	    			if ( cnt != 0 ) {
	    				
	    				_inputFilter = new InputFilter[cnt];
	    				
	    				cnt = 0;
	    				if ( code_Filter != null )
	    			    	_inputFilter[cnt ++] = code_Filter;
	 
	    			    if ( Length_Filter != null )
	    			    	_inputFilter[cnt ++] = Length_Filter;
	
	    			    view.setFilters(_inputFilter);
	    			}
	
				     // Handles only key events for Enter; IME actions with a null event return
				     // false. Enter down and up are both consumed. On up, the keyboard hides and
				     // the '@' check runs, but a refused text is cleared rather than restored.
				     view.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				    	 
					      //入力・選択が確定時に呼び出されるイベント
					      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					          boolean isEnabled = false;
					          if( (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) ) {
					              if( event.getAction() == KeyEvent.ACTION_UP ) {
					            	  InputMethodManager keybord = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					            	  keybord.hideSoftInputFromWindow(v.getWindowToken(), 0);
									  SpannableStringBuilder sb = (SpannableStringBuilder)v.getText();
									  String str = sb.toString();
									  DebugLog.v("Text", str );
									  
									  if ( str.indexOf("@") >= 0 ) {
											AlertDialog.Builder  alertDialogBuilder = new AlertDialog.Builder(mMyActivity);
											alertDialogBuilder.setMessage(ConstText.get("javasubviewactivity.text00"));
											alertDialogBuilder.setPositiveButton( "OK",
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); };
												}
											);
											alertDialogBuilder.setCancelable(true);
											AlertDialog alertDialog = alertDialogBuilder.create();
											alertDialog.show();
											v.setText("");
									  }
									  else {
										  m_EditString = str;
										  TextViewEdit( v.getId(), str, true );
									  }
								  }
					              isEnabled = true;
					          }
					          return isEnabled;
					     }
				    });
				     
			        // The watcher reports each accepted change to native code, including changes
			        // made by setText.
			        view.addTextChangedListener(new MyTextWatcher(view));
				    
			        // Losing focus hides the keyboard; any focus change lets the next
			        // CreateTextView for this id run again.
			        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	                	
	                	@Override
	                	public void onFocusChange(View v, boolean hasFocus) { 
	                		 if (!hasFocus) {
	                             InputMethodManager keybord = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
	                             keybord.hideSoftInputFromWindow(v.getWindowToken(), 0);
	                		 }
	                         m_OldCreateTextView = -1;
	                	}
	            	});
	        	}
	    	});
        }
    }
	
    /**
     * Static path that hides the keyboard for every text box through m_Instance.
     */
    public static void OutAreaTouch() {
    	m_Instance.InvisibleKeyboard();
    }

	public void InvisibleKeyboard() {
		for (int i = 0; i < mViewList.size(); i ++) {
			ViewData data = mViewList.get(i);
			if ( data.text_view == true ) {
	            InputMethodManager keybord = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
	            keybord.hideSoftInputFromWindow(data.mView.getWindowToken(), 0);
			}
		}
	}

    /**
     * With a live widget for the id, only that widget changes. Otherwise the text goes into
     * m_EditString and into every live text box. Either way setText fires the watcher, which
     * reports the text or refuses it if it holds '@'.
     */
    public void SetTextViewString(int _id, String _str) {
    	ViewData view_data = SerchViewItem(_id);
        if ( view_data != null && view_data.mView != null ) {

			runOnUiThread(new MySetTextRunable( view_data, _str ) {
	        	public void run() {
	        		TextView view = (TextView)data.mView;
		            view.setText(str);
				}
			});
        }
        else {
        	m_EditString = _str;

        	runOnUiThread(new MySetTextRunable( null, _str ) {
	        	public void run() {
	        		for (int i = 0; i < mViewList.size(); i ++) {
	        			ViewData data = mViewList.get(i);
	        			if ( data == null 
	        				|| data.text_view == false
	        				|| data.mView == null ) continue; 
	        			((TextView)data.mView).setText(str);
	        		}
				}
        	});
        }
    }
    
	/**
	 * Unlike RemoveWebView, the id stays until the UI thread runs, so lookups still find the entry
	 * until then. The widget is then hidden, loses its id, releases the keyboard and is detached.
	 */
	public void RemoveTextView(int _id) {
		ViewData view_data = SerchViewItem( _id );
		if ( view_data != null ) {
			m_OldCreateTextView = -1;
			runOnUiThread(new MyRunable( view_data ) {
	        	public void run() {
	        		data.id = -1;
	                data.mView.setVisibility(View.INVISIBLE);
	                data.mView.setId(-1);
		            InputMethodManager keybord = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		            keybord.hideSoftInputFromWindow(data.mView.getWindowToken(), 0);
					data.RemoveView(mMyActivity, mMyLayout);
		            data.mView = null;
	        		mViewList.remove(data);
	        	}
	        });
		}
	}

	/**
	 * Marks every text entry -1 at once; the UI thread then removes each marked text entry. i--
	 * keeps the index on the element that slid into the freed slot: removing t1 from [w, t1, t2]
	 * puts t2 at index 1, which is checked next.
	 */
	public void RemoveTextView() {
		for (ViewData data : mViewList) {
			if ( data.text_view == true ) data.id = -1;
		}
		m_OldCreateTextView = -1;
		runOnUiThread(new  Runnable() {public void run() {
    		for (int i = 0; i < mViewList.size(); i ++) {
    			ViewData data = mViewList.get(i);
    			if ( data.text_view == false || data.id != -1 ) continue; 
                data.mView.setVisibility(View.INVISIBLE);
	            data.mView.setId(-1);
	            InputMethodManager keybord = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
	            keybord.hideSoftInputFromWindow(data.mView.getWindowToken(), 0);
				data.RemoveView(mMyActivity, mMyLayout);
	            data.mView = null;
	            mViewList.remove(data);									
	            i --;
    		}}});
	}

	/**
	 * Returns the live widget's text for the id, or m_EditString when there is none.
	 */
	public String GetTextViewString(int _id) {
		String str;
		ViewData view_data = SerchViewItem( _id );
		if ( view_data != null && view_data.mView != null ) {
			EditText	text = (EditText)view_data.mView;
			str = text.getText().toString();
		}
		else
			str = m_EditString; 
		return str;
	} 
	public String GetTextViewString() {
		return m_EditString;
	}
	
	/**
	 * Web-view alpha always applies; text-view alpha is dropped while m_WebViewAlphaBlock is set.
	 * An unknown id does nothing.
	 */
	public void SetViewAlpha(int _id, float _alpha) {

		ViewData view = SerchViewItem(_id);
		if ( view != null ) {
			runOnUiThread(new MyAlphaRunable( view, _alpha ) {
	        	public void run() {
					if ( data.text_view == false || m_WebViewAlphaBlock == false )
						data.mView.setAlpha(alpha);
		        }
			});
		}		
	}
	
	//レイアウトの表示切り替え
	public void SetVisible(int id, boolean _bVisible) {
        // A negative id toggles the whole layout; otherwise the child with that view id, such as a
        // text box, which carries its entry id. INVISIBLE keeps the space.
        FrameLayout layout = (FrameLayout)findViewById(R.id.layout);
        
        if ( layout != null ) {
	        if ( id < 0 )	{
	        	if ( _bVisible == true ) 
	        		layout.setVisibility(View.VISIBLE);
	        	else
	        		layout.setVisibility(View.INVISIBLE);
	        }
	        else {
	        	View view = layout.findViewById(id);
        		if ( view != null ) {
                  if ( _bVisible == true ) 
                      view.setVisibility(View.VISIBLE);
                  else
                	  view.setVisibility(View.INVISIBLE);
                }
	        }
        }
    }
	
	/**
	 * Shows at most one spinner, which back or an outside touch cannot dismiss. With
	 * m_WebViewCancel it adds a message and a button that informs native code and cancels the
	 * dialog. The field stays set after a cancel until HideLoadingDialog runs.
	 */
	public void CreateLoadingDialog() {

	    if ( m_ProgressDlg == null ) {
	    	m_ProgressDlg = new ProgressDialog(this);
	    	m_ProgressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    	m_ProgressDlg.setCancelable(false);
	    	if ( m_WebViewCancel == true ) {
	    		m_ProgressDlg.setMessage(ConstText.get("javasubviewactivity.text01"));
	    		m_ProgressDlg.setButton(DialogInterface.BUTTON_NEGATIVE, ConstText.get("javasubviewactivity.text02"),
		                  new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int which) {
	    					// キャンセルボタンが押された時の処理
	    	    	    	OnWebViewCancel();
	    	    	    	dialog.cancel();
	    				}
	    			});
	    	}
	    	m_ProgressDlg.show();
	    }
	}
	
	/**
	 * Dismisses and clears; a second call finds null and does nothing more.
	 */
	public void HideLoadingDialog() {
		if ( m_ProgressDlg != null ) 
			m_ProgressDlg.dismiss();
		m_ProgressDlg = null;
	}

}
