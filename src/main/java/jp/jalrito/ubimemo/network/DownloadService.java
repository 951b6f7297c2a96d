/*
 * Runs one queued URL download at a time on the IntentService worker thread and streams the body
 * to a file. HTTPConnectActivity.FileDownload_Async starts it with the url, sendID, timeout,
 * optional OutputPath and flattened header extras. After each 4096-byte chunk it writes the data
 * and broadcasts progress, which the download progress receiver forwards to native code. A static
 * abort flag lets the activity stop a running transfer between chunks. Failures go to native code
 * as Network_ErrorType ordinals.
 */
package jp.jalrito.ubimemo.network;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import jp.jalrito.ubimemo.DebugLog;
import jp.jalrito.ubimemo.MainActivity;

public class DownloadService extends IntentService {

    // Logcat用タグ
    static final String TAG = "Download1";
    static SSLContext m_MySSLContext = null;
    /**
     * Abort request shared with HTTPConnectActivity.OnDownloadError. It is static so the activity
     * can set it without a reference to the running service, and it is checked after every chunk
     * read.
     */
    static boolean m_CompErrorFlag = false;


    public DownloadService() {
        super("DownloadService");
    }

    /**
     * Turns a pending abort into a plain Exception, so onHandleIntent's general catch reports it
     * as Failed rather than TimeOut.
     */
    protected void ErrorFlagChacke() throws Exception
    {
        if(m_CompErrorFlag)
        {
            throw new Exception("Zero Download Time Out");
        }
    }




    @Override
    protected void onHandleIntent(Intent intent) {
        final Bundle bundle = intent.getExtras();
        if (bundle == null) {
            DebugLog.d(TAG, "bundle == null");
        }
        else
        {
            final String UrlString = bundle.getString("url");
            final int sendID = bundle.getInt("sendID");
            // A flag left set while no download was running is discarded here, so only an abort
            // raised during this download stops it.
            m_CompErrorFlag= false;

            try {
               String output_path = bundle.getString("OutputPath");
               int TimeOutValue = bundle.getInt("timeOut");
               final String requestHeader = bundle.getString("requestHeader");

                DebugLog.d(TAG, UrlString);
                HttpURLConnection conn;
                URL url = new URL(UrlString);
                // The default destination is the tmp folder under the app data path, named after
                // the last URL path segment; an OutputPath extra replaces it.
                String FileName = MainActivity.LocalData_Path + "/tmp" +"/"+ getFilenameFromURL( UrlString);
                if(output_path != null) FileName = output_path;


                DebugLog.d(TAG, FileName);


                // For https, the pinned context from HTTPConnectActivity.LoadSSL is used when it
                // loaded; otherwise the platform's default trust applies.
                if (UrlString.startsWith("https://")) {
                    conn = (HttpsURLConnection)url.openConnection();
                    if (HTTPConnectActivity.m_MySSLContext != null)
                    {
                        ((HttpsURLConnection)conn).setSSLSocketFactory(HTTPConnectActivity.m_MySSLContext.getSocketFactory());
                    }
                }
                else {
                    conn = (HttpURLConnection)url.openConnection();
                }

                if(requestHeader != null && requestHeader.length() > 0) {
                    // Header pairs arrive flattened with "#,#" between every name and value, so
                    // "Authorization#,#MAC ...#,#Accept#,#json" sets two headers. A trailing name
                    // without a value is skipped by the i + 1 bound.
                    final String[] Request = requestHeader.split("#,#");
                    if (Request != null) {
                        for (int i = 0; i + 1 < Request.length; i += 2) {
                            DebugLog.d(TAG, "RequestHeader:"+Request[i]);
                            conn.setRequestProperty(Request[i], Request[i + 1]);
                        }
                    }
                 }


                // The activity passes its m_TimeOutMSec value here, in milliseconds.
                conn.setConnectTimeout(TimeOutValue);

                conn.connect();

                // This is -1 when the server sends no Content-Length, and sendProgressBroadcast
                // then reports percent -1.
                int fileLength = conn.getContentLength();
                DataInputStream dis = new DataInputStream(conn.getInputStream());
                FileOutputStream fos = new FileOutputStream(FileName);
                byte[] buf = new byte[4096];
                int totalByte = 0;

                // ダウンロードと書き込み
                while (true) {
                   int readByte = dis.read(buf);
                    if (readByte == -1) {
                        break;
                    }
                    // On abort both streams are closed before ErrorFlagChacke throws, because the
                    // catch blocks do not close them.
                    if(m_CompErrorFlag)
                    {
                        dis.close();
                        fos.close();
                    }

                    ErrorFlagChacke();


                    fos.write(buf, 0, readByte);


                    totalByte = totalByte + readByte;
                    // 進捗状態を通知
                    sendProgressBroadcast(fileLength, totalByte, FileName, sendID, readByte);
                }

                // Forces the written bytes to storage before the streams close and before the
                // closing broadcast.
                fos.getFD().sync();
                dis.close();
                fos.close();
                // With no Content-Length every loop broadcast carried -1 percent; this sends the
                // byte count as the size so the receiver sees completion. An empty body with a
                // length of 0 had no loop broadcast, so it gets this one too.
                if (fileLength <= 0) {
                    sendProgressBroadcast(totalByte, totalByte, FileName, sendID,0);
                }

                DebugLog.d(TAG, "FileDownLoadEnd:" + FileName);
            } catch (IOException e) {
                // Any I/O failure, a malformed URL or connect timeout included, is reported as
                // TimeOut; other exceptions are reported as Failed.
                DebugLog.d(TAG, "IOException");
                FileReciveError(sendID, HTTPConnectActivity.Network_ErrorType.TimeOut.ordinal());
                e.printStackTrace();
            }catch (Exception e) {
                FileReciveError(sendID, HTTPConnectActivity.Network_ErrorType.Failed.ordinal());
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends an implicit DOWNLOAD_PROGRESS_ACTION broadcast that the receiver registered in
     * HTTPConnectActivity.Initialize turns into native progress and completion calls. For example,
     * 8192 of 16384 bytes gives 50.
     */
    protected void sendProgressBroadcast(int fileLength, int totalByte, String filename, int sendID, int _NowRead) {
        Intent intent = new Intent();
        // Widened to long so large files don't overflow: 30,000,000 bytes times 100 is past the
        // int range. A size of 0 gives -1 too, as there is nothing to divide by.
        final int completePercent = fileLength <= 0 ? -1 : (int) ((long) totalByte * 100 / fileLength);
        intent.putExtra("completePercent", completePercent);
        intent.putExtra("totalByte", totalByte);
        intent.putExtra("fileSize", fileLength);
        intent.putExtra("filename", filename);
        intent.putExtra("sendID", sendID);
        intent.putExtra("read", _NowRead);
        intent.setAction("DOWNLOAD_PROGRESS_ACTION");
        getBaseContext().sendBroadcast(intent);
    }

    protected String getFilenameFromURL(String urlstr) {
        String[] p = urlstr.split("\\?");
        String[] q;
        if (p != null) {
            q = p[0].split("/");
        } else {
            q = urlstr.split("/");
        }
        return q[q.length - 1];
    }

    /**
     * Reports a failed download to native code, with a Network_ErrorType ordinal as the code.
     */
    private native void FileReciveError(int sendID, int errorType);
}
