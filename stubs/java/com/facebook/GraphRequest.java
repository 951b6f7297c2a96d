/*
 * Stand-in for the Facebook SDK's Graph API request: a "me" request answers on the main thread with
 * the signed-in user's profile cut to the requested fields (null without a token).
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private final AccessToken accessToken;
	private final GraphJSONObjectCallback callback;
	private Bundle parameters = new Bundle();

	private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		this.accessToken = accessToken;
		this.callback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		return new GraphRequest(accessToken, callback);
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				JSONObject me = null;
				if (accessToken != null) {
					me = new JSONObject();
					String fields = parameters.getString("fields", "");
					for (String field : fields.split(",")) {
						try {
							if (accessToken.profile.has(field)) me.put(field, accessToken.profile.get(field));
						} catch (JSONException e) {
							throw new IllegalStateException(e);
						}
					}
				}
				callback.onCompleted(me, new GraphResponse(me));
			}
		});
	}
}
