/*
 * Receives, on its own thread, the Message that HttpTaskBase.onPostExecute sends, copies the
 * Bundle values into public fields and then calls one of two abstract callbacks. The fields are
 * set before the callback runs, so subclasses can read them inside onPostCompleted or
 * onPostFailed.
 */
package jp.jalrito.ubimemo.network;

import android.os.Handler;
import android.os.Message;

public abstract class HttpPostHandler extends Handler {

    /**
     * Holds the ordinal of HTTPConnectActivity.Network_ErrorType sent under "http_error_type".
     */
    public int mErrorType = 0;

    /**
     * HTTP status code. It is 0 when no response was handled.
     */
    public int mStatusCoad;

    public int mSendID;

    public byte[] http_ret_data = null;

    public int http_ret_size = 0;

    /** ハンドラがメッセージを受信した際に呼ばれます */
    @Override
    public void handleMessage(Message msg) {
          // 受信したメッセージを利用してブーリアン値を取り出す．
        boolean isPostSuccess = msg.getData().getBoolean("http_post_success");
          // httpレスポンス
          String http_response = msg.getData().get("http_response").toString();
          // エラー種別
          mErrorType = msg.getData().getInt("http_error_type");
          // httpステータスコード
          mStatusCoad = msg.getData().getInt("status_coad");

          // 送信ID
          mSendID = msg.getData().getInt("sendID");
          // 受信データ
          http_ret_data = msg.getData().getByteArray("http_ret_data");
          // http_ret_data is null when the sender put no body. After a 204 the array has four
          // bytes while http_ret_size is 0, so read only http_ret_size bytes.
          http_ret_size = msg.getData().getInt("http_ret_size");

          // 投稿に成功した場合はonPostCompletedメソッドを，失敗した場合はonPostFailedメソッドを呼び出します．
          if (isPostSuccess) {
              // The success flag is true only when the sender had no error message.
              onPostCompleted(http_response);
          } else {
              onPostFailed(http_response);
          }
    }

    /** 投稿に失敗した場合に呼ばれる関数 */
    public abstract void onPostFailed(String msg);

    /** 投稿に成功した場合に呼ばれる関数 */
    public abstract void onPostCompleted(String msg);
}
