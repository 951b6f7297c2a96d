/*
 * Stand-in for the Facebook sign-in screen: "Sign in" answers RESULT_OK with a new token and the
 * profile of the user it signs in, "Cancel" answers RESULT_CANCELED.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unlike the SDK's screen, no server is asked: the token is a random UUID, which is also the
 * profile's only field, id.
 */
public class FacebookActivity extends Activity {
	public static final int REQUEST_CODE = 64206;
	public static final String EXTRA_TOKEN = "access_token";
	public static final String EXTRA_PROFILE = "profile";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		Button signIn = new Button(this);
		signIn.setText("Sign in");
		signIn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String token = UUID.randomUUID().toString();
				Intent answer = new Intent();
				answer.putExtra(EXTRA_TOKEN, token);
				try {
					answer.putExtra(EXTRA_PROFILE, new JSONObject().put("id", token).toString());
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
				setResult(RESULT_OK, answer);
				finish();
			}
		});
		Button cancel = new Button(this);
		cancel.setText("Cancel");
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		layout.addView(signIn);
		layout.addView(cancel);
		setContentView(layout);
	}
}
