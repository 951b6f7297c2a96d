/*
 * Exposes device actions to native code through one activity: intents for Twitter, Facebook, LINE
 * and mail, a Facebook login that pulls profile fields, a stored connection flag, and calls into
 * the Norratia recorder. The constructor first hands this object to native code through
 * SetPostJavaObject. The Facebook path must start at showFacebookLoginButton, which builds the
 * callback manager and share dialog that onActivityResult and the Graph callback use. A successful
 * login starts an asynchronous profile request, and its result is fed back through AddDevice,
 * AddLanguage, SetFacebookData and finally PostFacebookData. Several senders check isAppInstalled
 * to choose between an app URI and a web fallback.
 */
package jp.jalrito.ubimemo;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.norratia.android.Norratia;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge activity between Java and native code. Facebook, Twitter, LINE, mail and Norratia actions
 * are exposed here, and Facebook profile data is passed back through the native methods at the
 * end.
 */
public class PostActivity extends Activity {

    /**
     * The native registration happens at construction, before onCreate or any other method of this
     * object runs.
     */
    public PostActivity() {
        super();

        SetPostJavaObject();
    }

    public void callTwitter(String _msg){
        if (isAppInstalled("com.twitter.android")) {
            String uri = "twitter://post?message=" + _msg;

            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(uri));
            startActivity(i);
        } else {
            Uri uri = Uri.parse("http://twitter.com/intent/tweet?text="+ get64Str(_msg));
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(i);
        }
    }

    // Facebook連携のためのフィールド群--------------------------------------------
    CallbackManager mCallbackManager;
    /**
     * Both fields stay null until showFacebookLoginButton runs. onActivityResult forwards to
     * mCallbackManager and the Graph callback uses shareDialog, so that method must be called
     * first.
     */
    ShareDialog shareDialog;

    /**
     * Initializes the SDK, creates the callback manager and share dialog, registers the login
     * callback, and then starts a login that asks for two read permissions. The callback is
     * registered before logInWithReadPermissions so that the login result, which arrives through
     * onActivityResult, reaches it.
     */
    public void showFacebookLoginButton() {
        FacebookSdk.sdkInitialize(getApplicationContext());

        mCallbackManager = CallbackManager.Factory.create();

        shareDialog = new ShareDialog(this);

        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>()
        {
            @Override
            public void onSuccess(LoginResult loginResult)
            {
                // A successful login does not return profile data itself. It starts a Graph "me"
                // request with the current access token, and the code below runs later, when that
                // request completes.
                Log.d("fbCallback", "onSuccess");

                // Graph User API にアクセスします。
                GraphRequest request = GraphRequest.newMeRequest(
                        AccessToken.getCurrentAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback()
                        {
                            @Override
                            public void onCompleted(JSONObject jsonObject, GraphResponse response)
                            {
                                Log.d("fbGraphRequest", "FB onCompleted called");
                                Log.d("fbGraphRequest", "FB onCompleted jsonObject: " + jsonObject);
                                Log.d("fbGraphRequest", "FB onCompleted response: " + response);

                                // Defaults let the native calls below get values even when fields
                                // are absent: empty strings, zero ages, and null arrays that make
                                // the loops below do nothing.
                                String relationship_status = "";
                                String gender = "";
                                JSONArray languagesJsonArray = null;
                                JSONArray devicesJsonArray = null;
                                long age_range_min = 0;
                                long age_range_max = 0;
                                // A missing field keeps its default ("", null, 0) and the others
                                // are still read. If only "max" is absent, min is still set.
                                try {
                                    relationship_status = jsonObject.optString("relationship_status");
                                    gender = jsonObject.optString("gender");
                                    JSONObject ageRangeJSON = jsonObject.optJSONObject("age_range");
                                    languagesJsonArray = jsonObject.optJSONArray("languages");
                                    devicesJsonArray = jsonObject.optJSONArray("devices");
                                    if (ageRangeJSON != null) {
                                        age_range_min = ageRangeJSON.getLong("min");
                                        age_range_max = ageRangeJSON.getLong("max");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // Each device entry becomes one AddDevice call. An entry that is
                                // not an object is skipped. Because os is read before hardware, an
                                // entry {"hardware":"X"} throws on os and still yields
                                // AddDevice("", "").
                                if (devicesJsonArray != null) {
                                    for (int loop = 0; loop < devicesJsonArray.length(); loop++) {
                                        JSONObject deviceJSON;
                                        try {
                                            deviceJSON = devicesJsonArray.getJSONObject(loop);
                                        } catch (JSONException e1) {
                                            e1.printStackTrace();
                                            continue;
                                        }
                                        String os = "", hardware = "";
                                        try {
                                            os = deviceJSON.getString("os");
                                            hardware = deviceJSON.getString("hardware");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        AddDevice(os, hardware);
                                    }
                                }
                                // Languages follow the same pattern. id is read before name, so an
                                // entry that lacks id gives AddLanguage("", "") even if it has a
                                // name.
                                if (languagesJsonArray != null) {
                                    for (int loop = 0; loop < languagesJsonArray.length(); loop++) {
                                        JSONObject languageJSON;
                                        try {
                                            languageJSON = languagesJsonArray.getJSONObject(loop);
                                        } catch (JSONException e1) {
                                            e1.printStackTrace();
                                            continue;
                                        }
                                        String id = "", name = "";
                                        try {
                                            id = languageJSON.getString("id");
                                            name = languageJSON.getString("name");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        AddLanguage(id, name);
                                    }
                                }
                                // The scalar profile values are sent after all devices and
                                // languages, and PostFacebookData is called last, once every piece
                                // has been passed in.
                                SetFacebookData(relationship_status, gender, age_range_min, age_range_max);

                                //Facebookへデータの整形・送出
                                PostFacebookData();

                                //シェアページの作成
                                if (ShareDialog.canShow(ShareLinkContent.class)) {
                                    // A fixed sample link is shared only when the dialog reports
                                    // that it can show link content. shareDialog was created with
                                    // this activity in showFacebookLoginButton.
                                    ShareLinkContent content = new ShareLinkContent.Builder()
                                            .setContentTitle("Hello Facebook")
                                            .setContentDescription(
                                                    "The 'Hello Facebook' sample  showcases simple Facebook integration")
                                            .setContentUrl(Uri.parse("http://developers.facebook.com/android"))
                                            .build();

                                    shareDialog.show(content);
                                }
                            }
                        }
                );
                // The fields parameter limits the Graph response to the listed keys, which are the
                // ones parsed in onCompleted. executeAsync returns at once, and the callback runs
                // when the response arrives.
                Bundle parameters = new Bundle();
                //取得する情報の種類を指定
                parameters.putString("fields", "id,name,languages,age_range,devices,gender,relationship_status");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel()
            {
                // Cancellation and errors are only logged. No native method is called, so native
                // code gets no profile data on these paths.
                Log.d("fbCallback", "onCancel");
            }

            @Override
            public void onError(FacebookException exception)
            {
                Log.d("fbCallback", "onError");
            }
        });

        //アクセス許可
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList
            (
                "user_relationships"
                , "user_likes"
            ));
    }
    /**
     * Records the connection in the default shared preferences under the key that
     * isFacebookConnected reads. commit writes synchronously and returns false on failure, which
     * is only logged. On success the value is read back for the log.
     */
    public void connectFacebook() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        boolean result = sp.edit().putBoolean("isFacebookConnected", true).commit();
        if(!result)
            Log.d("PutSystemIntData", "PutError WTF");
        else {
            boolean IsRead = sp.getBoolean("isFacebookConnected", false);
            Log.d("isFacebookConnected", "connectFacebook() after setting... isFacebookConnected = " + IsRead);
        }
    }



    /**
     * FaceBook連携判定
     * @return 連携済みなら true
     */
    public boolean isFacebookConnected() {
        // Returns false when the key was never written, so a fresh install reports not connected
        // until connectFacebook runs.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        boolean IsRead = sp.getBoolean("isFacebookConnected", false);
        Log.d("isFacebookConnected", "isFacebookConnected = " + IsRead);
        return IsRead;
    }

    /**
     * Login and share results reach the Facebook SDK here. mCallbackManager must already exist, so
     * showFacebookLoginButton has to run before any result arrives.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public void callFacebook(String _msg){
        if (isAppInstalled("com.facebook.katana")) {
            String uri = "facebook://facebook.com/inbox";
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(uri));
            startActivity(i);
        } else {
            Uri uri = Uri.parse("https://ja-jp.facebook.com/");
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(i);
        }
    }

    public void callLine(String _msg){
        if(!isAppInstalled("jp.naver.line.android")) {
            return;
        }
        String uri = "line://msg/text/?" + get64Str(_msg);

        DebugLog.d("Bridge", uri);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(uri));
        startActivity(i);
    }



    /**
     * The argument is a package name. getPackageInfo throws NameNotFoundException for a package
     * that is not installed, and that exception is turned into false.
     */
    boolean isAppInstalled(String uri) {
        PackageManager pm = getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Builds a mailto: URI from the address and sends ACTION_SENDTO with the subject and body as
     * extras to whichever app handles mailto:. FLAG_ACTIVITY_NEW_TASK starts that app in its own
     * task.
     */
    public void callMailer(String _Adress,String _Title,String _Body)
    {

        DebugLog.d("Bridge",_Adress);
        DebugLog.d("Bridge",_Title);
        DebugLog.d("Bridge",_Body);
        Uri uri = Uri.parse("mailto:"+_Adress);
        Intent i = new Intent(Intent.ACTION_SENDTO, uri);
        i.putExtra(Intent.EXTRA_SUBJECT, _Title);
        i.putExtra(Intent.EXTRA_TEXT, _Body);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    /**
     * URL-encodes the string as UTF-8, so spaces become + and reserved characters become %XX
     * sequences. Null input gives null, and an encoding exception would also leave null.
     */
    public static String get64Str(String _str){
        String ret_str = null;
        try {
            ret_str = _str == null ? null : URLEncoder.encode(_str,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return ret_str;
    }

    /**
     * These methods forward directly to the static Norratia API.
     */
    public void startNorratiaRecording() {
        Norratia.startRecording();
    }

    public void stopNorratiaRecording() {
        Norratia.stopRecording();
    }

    public void resumeNorratiaRecording() {
        Norratia.resumeRecording();
    }

    public void pauseNorratiaRecording() {
        Norratia.pauseRecording();
    }

    public void showNorratiaViewController() {
        DebugLog.v("tag", "showNorratiaViewController");
        Norratia.showView();
    }

    public void showNorratiaWatchViewController() {
        DebugLog.v("tag", "showNorratiaWatchViewController");
        Norratia.showWatchView();
    }

    /**
     * Each of these queries returns the library's current state directly, with nothing cached on
     * the Java side.
     */
    public boolean isNorratiaRecording() {
        DebugLog.v("tag", "Norratia isNorratiaRecording Call");
        return Norratia.isRecording();
    }

    public boolean isNorratiaPaused() {
        DebugLog.v("tag", "Norratia isNorratiaPaused Call");
        return Norratia.isPaused();
    }

    public boolean isNorratiaEnabled() {
        DebugLog.v("tag", "Norratia isNorratiaEnabled Call");
        return Norratia.isEnabled();
    }
    
    //facebook関連
    private native void SetPostJavaObject();
    /**
     * These are implemented in native code. For each completed Graph request, onCompleted calls
     * AddDevice and AddLanguage once per entry, then SetFacebookData, then PostFacebookData.
     */
    public native void AddDevice(String os, String hardware);
    public native void AddLanguage(String id, String name);
    public native void SetFacebookData(String relationship_status, String gender, long age_range_min, long age_range_max);
    public native void PostFacebookData();

}
