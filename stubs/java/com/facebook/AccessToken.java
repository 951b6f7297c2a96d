/* Stand-in for the Facebook SDK's access token: the token of the last sign-in and its user's profile. */
package com.facebook;

import org.json.JSONObject;

public class AccessToken {
	private static AccessToken current;

	final String token;
	final JSONObject profile;

	AccessToken(String token, JSONObject profile) {
		this.token = token;
		this.profile = profile;
	}

	public static AccessToken getCurrentAccessToken() {
		return current;
	}

	static void setCurrentAccessToken(AccessToken token) {
		current = token;
	}
}
