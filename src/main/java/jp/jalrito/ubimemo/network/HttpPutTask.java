/*
 * Sends an HTTP PUT carrying the caller's bytes on the background thread, and reports the outcome
 * through HttpTaskBase. The constructor passes everything to the base class. doInBackground turns
 * send_url into a URI, sets the "#,#" header pairs, attaches a non-empty body, registers the
 * custom scheme for https URLs, sets one timeout for connecting and reading, and executes the
 * request. The base response handler records the status and body, the catch blocks record
 * failures, and onPostExecute sends both to ui_handler.
 */
package jp.jalrito.ubimemo.network;

import android.os.Handler;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import jp.jalrito.ubimemo.DebugLog;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpPutTask  extends HttpTaskBase {

    public HttpPutTask(HTTPConnectActivity parent_activity,
                   String put_url,
                   byte[] param,
                   Handler ui_handler,
                   int _timeout_msec,
                   int sendID,
            String _RequestHeader,
            Scheme _Scheme) {
          // 親クラスのコンストラクタ呼び出し
          super(parent_activity, put_url, param, ui_handler, _timeout_msec, sendID, _RequestHeader, _Scheme);
          // The log tag marks this task's debug lines. The assignments below set fields the base
          // constructor has already filled with the same values.
          LogType = "puttest";
          this.parent_activity = parent_activity;
          this.send_url = put_url;
          this.ui_handler = ui_handler;
          this.send_param = param;
          this.timeout_msec = _timeout_msec;
          this.err_type = HTTPConnectActivity.Network_ErrorType.Succeed;
          this.sendID = sendID;
          this.requestHeader = _RequestHeader;
          this.m_MyScheme = _Scheme;
    }

    @Override
    protected Void doInBackground(Void... unused) {

          /* URIオブジェクトを生成 */
          URI url = null;
          try {
                // On a URISyntaxException no request is sent. err_type becomes Failed, and
                // onPostExecute reports "不正なURL" as the failed result.
                url = new URI(this.send_url);
                DebugLog.d(LogType, "URLはOK");
          }catch(URISyntaxException e) {
                e.printStackTrace();
                this.http_err_msg = "不正なURL";
                this.err_type = HTTPConnectActivity.Network_ErrorType.Failed;
                return null;
          }

        /* PUTメソッドのためのHttpPutオブジェクトを生成 */
        HttpPut request = new HttpPut(url);

          // リクエストヘッダは "#,#" 区切りの名前と値の組
          if ((this.requestHeader != null) && (this.requestHeader.length() > 0)) {
            String[] Request = this.requestHeader.split("#,#");
            if (Request != null) {
              // Names and values alternate, so "K1#,#v1#,#K2#,#v2" yields two headers. A final
              // name without a partner is ignored.
              for (int i = 0; i+1 < Request.length; i+=2) {
                DebugLog.d(LogType, "RequestHeader:" + Request[i] + ":" + Request[i+1]);
                request.setHeader(Request[i], Request[i+1]);
              }
            }
          }

        /* 送信パラメータをByteArrayEntityとしてセット */
        if ((this.send_param != null) && (this.send_param.length > 0)) {
          // A null or empty param leaves the PUT without an entity. Otherwise the byte array is
          // the request body exactly as given.
          ByteArrayEntity bae = new ByteArrayEntity(this.send_param);

          /* bae:ByteArrayEntity -> request:HttpPut */
          request.setEntity(bae);
        }

          /* HttpClientインスタンスを生成 */
        DefaultHttpClient httpClient = new DefaultHttpClient();

          if ((this.m_MyScheme != null) && (this.send_url.startsWith("https://"))) {
                    httpClient.getConnectionManager().getSchemeRegistry().register(this.m_MyScheme);
          }

        /* HttpClientのexecute()メソッドの実行 */
          HttpParams httpParams = httpClient.getParams();
          // Both connection and socket timeouts use timeout_msec.
          HttpConnectionParams.setConnectionTimeout(httpParams, this.timeout_msec);
          HttpConnectionParams.setSoTimeout(httpParams, this.timeout_msec);
          DebugLog.d(LogType, "put開始");
          /* レスポンスハンドラを用いてサーバにリクエストを送信 */
        try {
          // Failures thrown by execute are all recorded as TimeOut, with different messages for
          // protocol and I/O errors.
          httpClient.execute(request, this.response_handler);
        } catch (ClientProtocolException e) {
          e.printStackTrace();
          this.http_err_msg = "プロトコルのエラー";
          this.err_type = HTTPConnectActivity.Network_ErrorType.TimeOut;
        } catch (IOException e) {
          e.printStackTrace();
          this.http_err_msg = "IOエラー";
          this.err_type = HTTPConnectActivity.Network_ErrorType.TimeOut;
        }
          // Reached after success and after caught exceptions, so the connections are released in
          // those cases.
          httpClient.getConnectionManager().shutdown();

        return null;
    }
}
