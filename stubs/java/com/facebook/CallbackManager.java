/*
 * Stand-in for the Facebook SDK's callback manager: turns the sign-in screen's answer, handed on from
 * the activity's onActivityResult, into the registered callback's onSuccess, onCancel or onError.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginResult;

import org.json.JSONException;
import org.json.JSONObject;

public class CallbackManager {
	private FacebookCallback<LoginResult> loginCallback;

	public static class Factory {
		public static CallbackManager create() {
			return new CallbackManager();
		}
	}

	/**
	 * The SDK's CallbackManager has no such method; there, LoginManager.registerCallback ties a
	 * login callback to the manager.
	 */
	public void registerLoginCallback(FacebookCallback<LoginResult> callback) {
		loginCallback = callback;
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != FacebookActivity.REQUEST_CODE || loginCallback == null) return false;
		if (resultCode == Activity.RESULT_CANCELED) {
			loginCallback.onCancel();
			return true;
		}
		String token = data == null ? null : data.getStringExtra(FacebookActivity.EXTRA_TOKEN);
		if (resultCode != Activity.RESULT_OK || token == null) {
			loginCallback.onError(new FacebookException("sign-in failed"));
			return true;
		}
		JSONObject profile;
		try {
			profile = new JSONObject(data.getStringExtra(FacebookActivity.EXTRA_PROFILE));
		} catch (JSONException | NullPointerException e) {
			loginCallback.onError(new FacebookException("sign-in returned no profile"));
			return true;
		}
		AccessToken accessToken = new AccessToken(token, profile);
		AccessToken.setCurrentAccessToken(accessToken);
		loginCallback.onSuccess(new LoginResult(accessToken));
		return true;
	}
}
