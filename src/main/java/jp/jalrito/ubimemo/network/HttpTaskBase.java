/*
 * Shared state and life cycle for the per-method HTTP tasks. Subclasses fill the request settings
 * and implement doInBackground. onPreExecute runs first and creates the response handler. That
 * handler reads the status and full body into fields while the request executes, and turns the
 * status code into an error message and error type. onPostExecute then packs those fields into a
 * Bundle and sends it to ui_handler, whose keys HttpPostHandler reads. One instance holds one
 * request's result.
 */
package jp.jalrito.ubimemo.network;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import jp.jalrito.ubimemo.DebugLog;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ResponseHandler;
import org.apache.http.conn.scheme.Scheme;

abstract public class HttpTaskBase extends AsyncTask<Void, Void, Void> {

    // エンコードセット（アップロード系）
    protected String request_encoding = "UTF-8";

    // エンコードセット（ダウンロード系）
    protected String response_encoding = "UTF-8";

    protected HTTPConnectActivity parent_activity = null;

    // HTTP 送信先URL
    protected String send_url = null;

    // HTTP 返却処理用ハンドラ
    protected Handler ui_handler = null;

    // HTTP 送信パラメータ
    protected byte[] send_param = null;

    /**
     * Response body bytes. After a 204 it holds four bytes while http_ret_size is 0, so
     * http_ret_size is the length to use.
     */
    protected byte[] http_ret_data = null;

    protected int http_ret_size = 0;

    // レスポンスハンドラ
    protected ResponseHandler<Void> response_handler = null;

    // HTTPエラーメッセージ
    protected String http_err_msg = null;

    // HTTPリターンメッセージ
    protected String http_ret_msg = null;

    /**
     * Status code of the handled response. It stays 0 when no response arrived.
     */
    protected int status_coad;

    // HTTP タイムアウト時間
    protected int timeout_msec;

    protected int sendID;

    /**
     * Starts as Succeed and changes only when a URL, protocol, I/O or status error is recorded.
     */
    protected HTTPConnectActivity.Network_ErrorType err_type = HTTPConnectActivity.Network_ErrorType.Succeed;

    /**
     * Header names and values alternating, separated by "#,#".
     */
    protected String requestHeader = null;

    protected Scheme m_MyScheme = null;

    /**
     * Subclasses set their own debug log tag.
     */
    protected String LogType = "base";

    /**
     * Stores the settings without checking them, and resets err_type to Succeed.
     */
    public HttpTaskBase(HTTPConnectActivity parent_activity,
                   String post_url,
                   byte[] param,
                   Handler ui_handler,
                   int _timeout_msec,
                   int sendID,
            String _RequestHeader,
            Scheme _Scheme) {
          this.parent_activity = parent_activity;
          this.send_url = post_url;
          this.ui_handler = ui_handler;
          this.send_param = param;
          this.timeout_msec = _timeout_msec;
          this.err_type = HTTPConnectActivity.Network_ErrorType.Succeed;
          this.sendID = sendID;
          this.requestHeader = _RequestHeader;
          this.m_MyScheme = _Scheme;
    }

    @Override
    protected void onPreExecute() {
          // AsyncTask runs onPreExecute before doInBackground. The handler exists only when the
          // task is started with execute, because doInBackground needs it.
          response_handler = new ResponseHandler<Void>() {
              @Override
              public Void handleResponse(HttpResponse response)
                  throws IOException {
                      DebugLog.d(LogType, "レスポンスコード：" + response.getStatusLine().getStatusCode());
                  status_coad = response.getStatusLine().getStatusCode();

                // 返り値がある場合は読み込む
                if (response.getEntity() != null) {
                  // Copies the whole body into memory in chunks of up to 4096 bytes until read
                  // returns -1. This happens before the status switch, so the bodies of 404 and
                  // other error responses are delivered too.
                  InputStream is = response.getEntity().getContent();
                  ByteArrayOutputStream bout = new ByteArrayOutputStream();
                  byte[] buffer = new byte[4096];
                  int n = 0;
                  while ((n = is.read(buffer)) > -1) {
                    bout.write(buffer, 0, n);
                  }
                  http_ret_data = bout.toByteArray();
                  int size = http_ret_data.length;
                  DebugLog.d(LogType, "size:" + size);
                  http_ret_size = size;
                }

                // StatusLineを取得 -> コード部分のみ取り出し
                switch (response.getStatusLine().getStatusCode()) {
                  // For 204 No Content the data becomes four zero bytes with size 0, and the empty
                  // http_ret_msg makes the result a success.
                  case HttpStatus.SC_NO_CONTENT:
                  DebugLog.d(LogType, "成功");
                  http_ret_data = new byte[4];
                  http_ret_size = 0;
                  http_ret_msg = "";
                  break;
                  // 200 keeps the body as read and sets http_ret_msg to an empty string, so the
                  // result has a non-null message.
                  case HttpStatus.SC_OK:
                  DebugLog.d(LogType, "レスポンス取得に成功");
                    http_ret_msg = "";
                  break;
                  // A 404 sets the error message, and onPostExecute then reports failure with
                  // err_type NotFound.
                  case HttpStatus.SC_NOT_FOUND:
                  DebugLog.d(LogType, "存在しない");
                  http_err_msg = "404 Not Found";
                    err_type = HTTPConnectActivity.Network_ErrorType.NotFound;
                  break;
                  // Every other code, including other 2xx codes such as 201 and any redirect the
                  // client returns, is treated as a failure with err_type Failed.
                  default:
                  DebugLog.d(LogType, "通信エラー");
                  http_err_msg = "通信エラーが発生";
                        err_type = HTTPConnectActivity.Network_ErrorType.Failed;
                  break;
                }

                return null;
              }
            };
    }

    @Override
    abstract protected Void doInBackground(Void... unused);

    @Override
    protected void onPostExecute(Void unused) {
        // ハンドラに渡すmessageを生成
        Message m = new Message();
          // 戻り値をセットするBundle
        Bundle bd = new Bundle();

        // HTTP通信結果メッセージ
        if (http_err_msg != null) {

          // Success depends only on http_err_msg. For example, a 404 sets it, so the flag is false
          // and "404 Not Found" is sent as the response text.
          bd.putBoolean("http_post_success", false);
            bd.putString("http_response", this.http_err_msg);
        } else {

          bd.putBoolean("http_post_success", true);

          bd.putString("http_response", this.http_ret_msg);
        }

        bd.putInt("status_coad", status_coad);
        // The enum is sent as its ordinal, which HttpPostHandler stores in mErrorType.
        bd.putInt("http_error_type", err_type.ordinal());
        // 送信ID
        bd.putInt("sendID", sendID);
          // 受信サイズ
          bd.putInt("http_ret_size", http_ret_size);
        // 受信データ
          if (http_ret_data != null) {
          // The key is left out when there is no body, so the receiver's getByteArray returns
          // null.
          bd.putByteArray("http_ret_data", http_ret_data);
        }
        // The Message is queued to ui_handler and handled on that handler's thread.
        m.setData(bd);

        // ハンドラを通じてUIスレッドにm（メッセージ）を送信
        ui_handler.sendMessage(m);
    }
}
