/*
 * Java-side network bridge that native code drives through the object registered by
 * SetNetworkJavaObject. Initialize registers the download progress receiver, builds a fixed pool
 * of request handles and loads a pinned CA certificate into a static SSLContext and an Apache
 * https Scheme. Async GET, DELETE, POST, PUT and PATCH calls hop to the UI thread, claim a free
 * handle and start a task whose handler reports back through GetRequestEnd. File downloads go to
 * DownloadService. CreateAuthorizationString stores a MAC header in the static Authoriz, and the
 * next async request or download consumes it, so it must be called just before that request.
 */
package jp.jalrito.ubimemo.network;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import jp.jalrito.ubimemo.DebugLog;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HTTPConnectActivity  extends Activity {


	/**
	 * Ordinals are passed to native code as error codes, so reordering these constants changes the
	 * values native code sees.
	 */
	public enum Network_ErrorType {
		Succeed,
		DataError,
		Failed,
		TimeOut,
		NotFound,
		StringCoadError
	}
    /**
     * One slot of the request pool; use is true from dispatch until its handler reports a result.
     */
    public class RequestHandleData
    {
    	public HttpPostHandler handle;
    	public boolean use;

    	public RequestHandleData()
    	{
    		// Run from onCreate on the UI thread, runOnUiThread executes this at once, so handle
    		// is set before the constructor returns.
    		runOnUiThread(new Runnable() {
    			public void run() {
    		    	handle = new HttpPostHandler(){
    		    		@Override
    		    		public void onPostCompleted(String response){
    		    			// The handler's result fields (mErrorType, mStatusCoad, http_ret_data,
    		    			// http_ret_size) go to native code. Freeing the slot afterwards lets
    		    			// SerchFreeHandle hand it out again.
    		    			GetRequestEnd(mErrorType,response ,mSendID, mStatusCoad, http_ret_data, http_ret_size );
    		    			use = false;
    		    		}
    		    		@Override
    		    		public void onPostFailed(String response)
    		    		{
    		    			// Native code always receives a byte array, even when a failure left
    		    			// no response data.
    		    			if(http_ret_data == null)
    		    			{
    		    				http_ret_data = new byte[4];
    		    			}
    		    			GetRequestEnd(mErrorType, response, mSendID, mStatusCoad, http_ret_data, http_ret_size );
    		    			use = false;
    		    		}
    		        };
    			}
            });

    		use = false;
    	}
    }
	private native void setTouch(int type,int x,int y);
	private native void GetRequestEnd(int errorType,String response,int SendID ,int statusCoad,byte[] RetByte,int RetSize);
	private native void PostRequestEnd(int errorType,String response,int SendID ,int statusCoad,byte[] RetByte,int RetSize);
	private native void SetNetworkJavaObject();


    RequestHandleData[] m_HandleList = null;
	IntentFilter m_IntentFilter;
	DownloadProgressBroadcastReceiver m_ProgressReceiver;
	/**
	 * Context passed to the tasks from inside the anonymous runnables; it is set in onCreate after
	 * Initialize.
	 */
	HTTPConnectActivity m_Instance;
    String m_Url;
    String m_Post;
    int m_TimeOutMSec;
    int m_SendID;
	/**
	 * Static so DownloadService can use the pinned trust. It stays null when LoadSSL fails, which
	 * makes callers fall back to default connections.
	 */
	public static SSLContext m_MySSLContext = null;
	Scheme m_MyScheme = null;
	/**
	 * Pending Authorization value set by CreateAuthorizationString; the next async request or
	 * FileDownload_Async takes it and clears it.
	 */
	public static String Authoriz = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	getWindow().setFormat(PixelFormat.TRANSPARENT);
    	// 20000 ms for connect and socket timeouts, and a pool of 4 concurrent async requests.
    	Initialize(20000, 4);
		m_Instance = this;
    }

    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	Term();
    }

    public void Initialize(int _TimeOutMSec, int _HandleNum)
    {
    	m_TimeOutMSec = _TimeOutMSec;
		m_ProgressReceiver = new DownloadProgressBroadcastReceiver();
		m_IntentFilter = new IntentFilter();
		m_IntentFilter.addAction("DOWNLOAD_PROGRESS_ACTION");
		// This registration must be matched by Term's unregisterReceiver in onDestroy.
		registerReceiver(m_ProgressReceiver, m_IntentFilter);
		SetNetworkJavaObject();
		m_HandleList = new RequestHandleData[_HandleNum];
    	for(int i=0;i<m_HandleList.length;i++)
    	{
    		m_HandleList[i] = new RequestHandleData();
    	}

    	//使用している証明書の読み込み
    	String Version ="";
    	try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			Version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
    	// Versions starting with "99" trust the debug certificate. If the package lookup fails,
    	// Version stays "" and the release certificate is loaded.
    	if(Version.startsWith("99"))
    	{
    		LoadSSL("cert_debug.crt");
    	}
    	else
    	{
    		LoadSSL("cert.crt");
    	}

    }

    public void Term()
    {
    	for(int i=0;i<m_HandleList.length;i++)
    	{
    		m_HandleList[i] = null;
    	}
    	// Once the list is null, later async calls reaching SerchFreeHandle fail with an exception
    	// instead of dispatching.
    	m_HandleList = null;

    	unregisterReceiver(m_ProgressReceiver);
    }


    public String GetRequest( String url)
    {
    	String ret = null;

    	try {

    		HttpGet method = new HttpGet(url); // GETメソッドでアクセスする
    		DefaultHttpClient client = new DefaultHttpClient();  //クライアントを生成する
    		// Registering the pinned Scheme makes the Apache client verify https on port 443
    		// against the loaded CA instead of the default trust store.
    		if(m_MyScheme != null)
    			if(url.startsWith("https://"))
    				client.getConnectionManager().getSchemeRegistry().register(m_MyScheme);
    		method.setHeader("Connection", "Keep-Alive"); //ヘッダーをセット

    		HttpParams params = client.getParams();
            HttpConnectionParams.setConnectionTimeout(params, m_TimeOutMSec);
            HttpConnectionParams.setSoTimeout(params, m_TimeOutMSec);

            HttpResponse response = client.execute(method); // クライアントを実行する

            int StatusCoad = response.getStatusLine().getStatusCode();
            // Any status other than 200 is thrown into the empty catch, so the caller gets null
            // for both network errors and error statuses.
            if(StatusCoad != HttpStatus.SC_OK)
            {
            	throw new Exception("");
            }

            HttpEntity entity = response.getEntity();

            ret = EntityUtils.toString(entity, "UTF-8"); //文字化け対応

    	} catch (Exception e) {
		}
    	return ret;
    }

    public void GetRequest_Async( final  String _Url,final int _SendID, final String _Header)
    {
        // MyRunable captures the pending Authorization when it is constructed on this calling
        // thread; run then executes later on the UI thread.
        runOnUiThread(new MyRunable(_Url,_SendID,_Header) {
  			public void run() {

				// When all handles are busy, the request is dropped and no native callback
				// follows.
				final RequestHandleData Handle = SerchFreeHandle();
				if (Handle != null) {
					Handle.use = true;
					if (Auth != null) {
						// The Authorization pair is prefixed in the same "#,#" format, so
						// "Accept#,#json" becomes "Authorization#,#<auth>#,#Accept#,#json".
						Header = "Authorization#,#" + Auth + "#,#" + Header;
					}
					HttpGetTask task = new HttpGetTask(m_Instance, Url, Handle.handle, m_TimeOutMSec, SendID, Header, m_MyScheme);
					task.execute();
				}
  			}
		  });
    }
    public void DeleteRequest_Async( final  String _Url,final int _SendID, final String _Header)
    {
        runOnUiThread(new MyRunable(_Url,_SendID,_Header) {
  			public void run() {

				final RequestHandleData Handle = SerchFreeHandle();
				if (Handle != null) {
					Handle.use = true;
					if (Auth != null) {
						Header = "Authorization#,#" + Auth + "#,#" + Header;
					}
					HttpDeleteTask task = new HttpDeleteTask(m_Instance, Url, Handle.handle, m_TimeOutMSec, SendID, Header, m_MyScheme);
					task.execute();
				}
  			}
		  });
    }



    public String PostRequest( String url, String post)
    {
    	String ret = null;

    	try {

    		HttpPost method = new HttpPost(url); // POSTメソッドでアクセスする
    		DefaultHttpClient client = new DefaultHttpClient();  //クライアントを生成する
    		if(m_MyScheme != null)
    			if(url.startsWith("https://"))
    				client.getConnectionManager().getSchemeRegistry().register(m_MyScheme);
    		HttpParams params = client.getParams();
            HttpConnectionParams.setConnectionTimeout(params, m_TimeOutMSec);
            HttpConnectionParams.setSoTimeout(params, m_TimeOutMSec);

            StringEntity paramEntity = new StringEntity(post);
            // Sends the body with a Content-Length as a form-encoded payload; status and
            // null-on-failure handling match GetRequest.
            paramEntity.setChunked(false);
            paramEntity.setContentType("application/x-www-form-urlencoded");
            method.setEntity(paramEntity);
            HttpResponse response = client.execute(method); // クライアントを実行する

            int StatusCoad = response.getStatusLine().getStatusCode();
            if(StatusCoad != HttpStatus.SC_OK)
            {
            	throw new Exception("");
            }

            HttpEntity entity = response.getEntity();
            ret = EntityUtils.toString(entity, "UTF-8"); //文字化け対応

    	} catch (Exception e) {
		}
    	return ret;
    }

    public void PostRequest_Async( final String _Url,final  byte[] _Param
    		,final int _SendID, final String _Header)
    {
        runOnUiThread(new MyRunable(_Url,_SendID,_Header,_Param) {
  			public void run() {
				final RequestHandleData Handle = SerchFreeHandle();
				if(Handle != null)
				{
					Handle.use = true;
					if(Auth != null)
					{
						Header = "Authorization#,#" + Auth + "#,#" + Header;
					}
					HttpPostTask task = new HttpPostTask(m_Instance, Url, Param, Handle.handle, m_TimeOutMSec, SendID, Header, m_MyScheme);
					task.execute();
				}
  			}
		  });
    }

    public void PutRequest_Async( final String _Url,final  byte[] _Param
    		,final int _SendID, final String _Header)
    {
        runOnUiThread(new MyRunable(_Url,_SendID,_Header,_Param) {
  			public void run() {
				final RequestHandleData Handle = SerchFreeHandle();
				if(Handle != null)
				{
					Handle.use = true;
					if(Auth != null)
					{
						Header = "Authorization#,#" + Auth + "#,#" + Header;
					}
					HttpPutTask task = new HttpPutTask(m_Instance, Url, Param, Handle.handle, m_TimeOutMSec, SendID, Header, m_MyScheme);
					task.execute();
				}
  			}
		  });
    }
    public void PatchRequest_Async( final String _Url,final  byte[] _Param
    		,final int _SendID, final String _Header)
    {
        runOnUiThread(new MyRunable(_Url,_SendID,_Header,_Param) {
  			public void run() {
				final RequestHandleData Handle = SerchFreeHandle();
				if(Handle != null)
				{
					Handle.use = true;
					if(Auth != null)
					{
						Header = "Authorization#,#" + Auth + "#,#" + Header;
					}
					HttpPatchTask task = new HttpPatchTask(m_Instance, Url, Param, Handle.handle, m_TimeOutMSec, SendID, Header, m_MyScheme);
					task.execute();
				}
  			}
		  });
    }



    /**
     * Blocking download with no progress or native callbacks. Errors are only printed, and the
     * partial file is kept.
     */
    public void FileDownload(String url_path, String output_path)
    {
    	HttpURLConnection urlConnection;
        try {
            FileOutputStream fos = new FileOutputStream(output_path);
            DataInputStream dis;

            URL url = new URL(url_path);
            // The pinned context applies only when it loaded and the URL is https; all other URLs
            // use a plain connection with default trust.
            if ((m_MySSLContext != null)&&(url_path.startsWith("https://"))) {
                HttpsURLConnection con = (HttpsURLConnection)url.openConnection();
                con.setSSLSocketFactory(m_MySSLContext.getSocketFactory());
                con.setReadTimeout(m_TimeOutMSec);
        		con.setConnectTimeout(m_TimeOutMSec);
        		con.connect();
                dis = new DataInputStream(con.getInputStream());
            }
            else {
            	urlConnection= (HttpURLConnection)url.openConnection();
            	urlConnection.setReadTimeout(m_TimeOutMSec);
        		urlConnection.setConnectTimeout(m_TimeOutMSec);
        		urlConnection.connect();
                dis = new DataInputStream(urlConnection.getInputStream());
            }
            byte[] buf = new byte[4096];
            while (true) {
                int num = dis.read(buf);
                if (num == -1) {
                    break;
                } else {
                    fos.write(buf, 0, num);
                }
            }

            dis.close();
            fos.close();
            System.out.println("ダウンロード完了しました");

        } catch (Exception e) {
            System.out.println(e + "例外が発生しました");
        }
    }

    public void FileDownload_Async(String url_path, String _OutputPath, final  int _SendID,final String _Header)
    {
    	DebugLog.v("FileDownload", "URLPath:" + url_path +":save_path:" + _OutputPath);

    	String Header = _Header;
    	// Takes and clears the pending Authorization here directly, because this path builds a
    	// service intent instead of a MyRunable.
    	if(Authoriz != null)
		{
    		Header = "Authorization#,#" + Authoriz + "#,#" + _Header;
			Authoriz = null;
		}

        Intent intent = new Intent(this, DownloadService.class);
        intent.putExtra("url", url_path);
        // Leaving OutputPath out makes DownloadService save into its tmp folder under the URL's
        // file name.
        if(_OutputPath != null)
        	intent.putExtra("OutputPath", _OutputPath);
        intent.putExtra("sendID", _SendID);
        intent.putExtra("timeOut", m_TimeOutMSec);
        intent.putExtra("requestHeader", Header);
        startService(intent);
    }

    public void OnDownloadError()
    {
    	// DownloadService checks this after its next chunk read, closes its streams and reports
    	// Failed for the running download.
    	DownloadService.m_CompErrorFlag =true;

    }




    public void OpenUrl(String _Url)
    {
    	Uri uri = Uri.parse(_Url);
    	// Hands the URI to whichever installed app handles ACTION_VIEW; the download is not done
    	// in-app.
    	Intent i = new Intent(Intent.ACTION_VIEW, uri);
    	startActivity(i);
    }



    public boolean isConnectNetwork() {
        ConnectivityManager cm =
            (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nInfo = cm.getActiveNetworkInfo();
        // Returns true only when an active network exists and is connected; no active network
        // gives false.
        return ((nInfo != null) && nInfo.isConnected());
    }

    /**
     * Must run on the UI thread, where every dispatcher calls it, so the use flags are read and
     * set on one thread.
     */
    protected RequestHandleData SerchFreeHandle()
    {
    	RequestHandleData Handle = null;
    	for(int i = 0;i < m_HandleList.length;i++)
    	{
    		// The scan keeps the last free slot rather than the first: with slots 0 and 2 free,
    		// slot 2 is returned. It returns null when none are free.
    		if(m_HandleList[i].use ==false)
    		{
    			Handle = m_HandleList[i];
    		}
    	}
    	return Handle;
    }


    /**
     * Carries the request arguments from the calling thread into the UI-thread run body.
     */
    abstract protected class MyRunable implements Runnable {
    	protected String Url;
    	protected   byte[] Param;
    	protected int SendID;
    	protected String Header;
    	// The pending Authorization is taken on the calling thread, so each request keeps the one
    	// made for it even when the engine signs the next before the UI thread runs this.
    	protected String Auth;
    	{ Auth = Authoriz; Authoriz = null; }

    	public MyRunable(final  String _Url,final int _SendID,final String _Header)
    	{
    		Url = _Url;
    		SendID = _SendID;
    		Header = _Header;
    	}

    	public MyRunable(final  String _Url,final int _SendID,final String _Header,byte[] _Param)
    	{
    		Url = _Url;
    		SendID = _SendID;
    		Header = _Header;
    		Param = _Param;
    	}
        abstract public void run();
    }

    /**
     * Builds trust from the single X.509 certificate in the named asset. The same one-entry
     * KeyStore feeds an SSLContext for HttpsURLConnection paths and an Apache SSLSocketFactory for
     * the sync and async task paths.
     */
    protected void LoadSSL(String _Path)
    {
    	 try {
             // CAの証明書を生成
             CertificateFactory cf = CertificateFactory.getInstance("X.509");

             // 信頼できるCAを格納しています
             InputStream caInput = new BufferedInputStream(getAssets().open(_Path) );
             Certificate ca;
             try {
                 ca = cf.generateCertificate(caInput);
                 System.out.println("ca=" + ((X509Certificate) ca).getSubjectDN());
             } finally {
                 caInput.close();
             }

             // CAを格納したKeyStoreを生成します
             String keyStoreType = KeyStore.getDefaultType();
             KeyStore keyStore = KeyStore.getInstance(keyStoreType);
             // Loading with null creates an empty in-memory store, so the asset CA is the only
             // trusted entry.
             keyStore.load(null, null);
             keyStore.setCertificateEntry("ca", ca);

             // 生成したCAを使用するTrustManagerを生成します
             String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
             TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
             tmf.init(keyStore);

             // SSLContextを生成します
             m_MySSLContext  = SSLContext.getInstance("TLS");
             m_MySSLContext.init(null, tmf.getTrustManagers(), null);

            // KeyStoreを使用するSSLSocketFactoryを生成します
             SSLSocketFactory sf = new SSLSocketFactory (keyStore);
             // The browser-compatible verifier accepts wildcard certificates matching any
             // subdomain level of the host.
             sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            m_MyScheme = new Scheme("https",sf,443);

         } catch (Exception e) {
        	 e.printStackTrace();
        	 // Any failure clears both objects, so no half-built pinned trust is left in place.
        	 m_MyScheme = null;
        	 m_MySSLContext = null;
         }
    }
    /**
     * Signs _signatureString with HMAC-SHA256 under _secret and Base64-encodes the result without
     * line breaks. For token "t", now_time 1000 and nonce "abc", it builds MAC id="t",
     * nonce="1000:abc", ts="1000", mac="<sig>".
     */
    public String CreateAuthorizationString(String _nonceString,String _url,String method,String host,String port
    		,byte[] _secret,String accessToken,byte[] _signatureString,long now_time)
    {
    	DebugLog.v("CreateAuthorizationString", "Start");
    	String _ret;
    	try
    	{
    		String type="HmacSHA256";
    		Mac mac = Mac.getInstance(type);
    		SecretKeySpec secret = new SecretKeySpec(_secret, type);
    		mac.init(secret);

            String _signature64=Base64.encodeToString(mac.doFinal(_signatureString),Base64.NO_WRAP);

            _ret=
            		"MAC id=\""+accessToken+"\","+
            		" nonce=\""+
            		now_time+":"+_nonceString+
            		"\","+
            		" ts=\""+now_time+"\","+
            		" mac=\""+_signature64+"\"";

    	} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
    		// On failure it returns "" and leaves Authoriz unchanged, so no header is queued.
    		return "";
    	} catch (InvalidKeyException e) {
			e.printStackTrace();
    		return "";
    	}
    	// Queues the header for the next async request or download, which takes and clears it.
    	Authoriz = _ret;
    	return _ret;
    }
}
