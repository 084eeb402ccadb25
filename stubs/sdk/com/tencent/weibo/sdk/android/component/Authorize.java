/*
 * Stand-in for the Tencent Weibo SDK's web sign-in screen
 * (com.tencent.weibo.sdk.android.component.Authorize): web sign-in is not available here, so the
 * screen says so and closes.
 */
package com.tencent.weibo.sdk.android.component;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

public class Authorize extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Toast.makeText(this, "腾讯微博网页授权在此不可用", Toast.LENGTH_LONG).show();
		// Finishing without setResult gives a caller that started this screen for a result
		// RESULT_CANCELED and no token, where the SDK's screen signs the user in.
		finish();
	}
}
