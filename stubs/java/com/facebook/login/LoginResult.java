/* Stand-in for the Facebook SDK's sign-in result. */
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {
	final AccessToken accessToken;

	public LoginResult(AccessToken accessToken) {
		this.accessToken = accessToken;
	}
}
