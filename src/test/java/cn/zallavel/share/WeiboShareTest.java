/*
 * Drives the Sina and Tencent Weibo share managers with the apps missing, installed and removed,
 * using the shadow package manager. Each subclass records its callbacks in results, with null for
 * shareStart and the success flag for shareFinish, so the asserted lists show the order of calls.
 * Sina signs in by an activity result fed back through setCallBack, and its post outcome arrives
 * through setResponse. Tencent's sign-in state is set by writing ACCESS_TOKEN, AUTHORIZETIME and
 * EXPIRES_IN with Util.saveSharePersistent.
 */
package cn.zallavel.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;

import cn.dorvemex.feverenglish.AppTestBase;
import cn.zallavel.share.sina.AccessTokenKeeper;
import cn.zallavel.share.sina.ShareSinaManager;
import cn.zallavel.share.tencent.ShareTencentManager;

import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.tencent.weibo.sdk.android.api.util.Util;
import com.tencent.weibo.sdk.android.component.Authorize;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class WeiboShareTest extends AppTestBase {
	/**
	 * Shared by both subclasses; each test clears it before the step it checks.
	 */
	private final List<Boolean> results = new ArrayList<Boolean>();
	private final Bitmap picture = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);

	private Activity host() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * A package added this way is what the managers' checks for an installed app find.
	 */
	private void installApp(String pkg) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	@Test
	public void sinaReportsMissingAppThenSignsInAndPostsThroughTheApp() {
		final Activity host = host();
		final ShareSinaManager sina = new ShareSinaManager(host) {
			@Override
			public void shareStart() {
				results.add(null); // null marks the start
			}

			@Override
			public void shareFinish(boolean isSuccess) {
				results.add(isSuccess);
			}
		};
		sina.sinaShare("今天背了一课", picture);
		// With no app, sharing fails without calling shareStart and without starting any activity.
		assertEquals(Arrays.asList(false), results);
		assertNull(shadowOf(app).getNextStartedActivity());

		installApp("com.sina.weibo");
		results.clear();
		sina.sinaShare("今天背了一课", picture);
		// Sign-in goes through startActivityForResult on the host, aimed at the Weibo package; its
		// request code is reused below to deliver the answer.
		ShadowActivity.IntentForResult signIn = shadowOf(host).getNextStartedActivityForResult();
		assertEquals("com.sina.weibo", signIn.intent.getPackage());
		// the Weibo app signs the user in and answers
		Intent answer = new Intent().putExtra("access_token", "2.00abc").putExtra("uid", "5001")
				.putExtra("expires_in", "3600");
		// The answer's access_token, uid and expires_in must be saved so that AccessTokenKeeper
		// then reads back a valid session.
		sina.setCallBack(signIn.requestCode, Activity.RESULT_OK, answer);
		assertTrue(AccessTokenKeeper.readAccessToken(app).isSessionValid());
		Intent post = shadowOf(app).getNextStartedActivity();
		assertEquals("com.sina.weibo", post.getPackage());
		assertEquals("今天背了一课", post.getStringExtra(Intent.EXTRA_TEXT));

		// the Weibo app reports the post done
		sina.setResponse(new Intent().putExtra("_weibo_resp_errcode", 0), new IWeiboHandler.Response() {
			public void onResponse(BaseResponse response) {
				sina.onResponse(response);
			}
		});
		assertEquals(Arrays.asList(true), results);

		// the statuses API hands the post to the app too, and fails without it
		results.clear();
		sina.shareBySinaAPI("背完一课", picture);
		assertEquals("背完一课", shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		shadowOf(app.getPackageManager()).deletePackage("com.sina.weibo");
		sina.shareBySinaAPI("背完一课", picture);
		// The list holds no shareStart for the app post above, only for the two shareBySinaAPI
		// calls: the first succeeds with the app, the second fails after the package is deleted.
		assertEquals(Arrays.asList(null, true, null, false), results);
	}

	@Test
	public void tencentReportsMissingAppThenPostsThroughTheApp() {
		Activity host = host();
		ShareTencentManager tencent = new ShareTencentManager(host) {
			@Override
			public void shareFinish(boolean isSuccess) {
				results.add(isSuccess);
			}
		};
		tencent.tencentShare("今天背了一课", picture);
		assertEquals(Arrays.asList(false), results);
		// Without the app Tencent reports failure and still starts its Authorize activity.
		assertEquals(Authorize.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		installApp("com.tencent.WBlog");
		results.clear();
		tencent.tencentShare("今天背了一课", picture);
		assertEquals("com.tencent.WBlog", shadowOf(app).getNextStartedActivity().getPackage());
		// With the app but no saved token, only the app is opened and no result is reported.
		assertTrue(results.isEmpty());

		// signed in before: the post goes to the app, cut to 140 characters
		Util.saveSharePersistent(app, "ACCESS_TOKEN", "tok123");
		// 150 characters go in and the first 140 come out, so the text is cut, not refused.
		char[] longText = new char[150];
		Arrays.fill(longText, '背');
		tencent.tencentShare(new String(longText), picture);
		Intent post = shadowOf(app).getNextStartedActivity();
		assertEquals("com.tencent.WBlog", post.getPackage());
		assertEquals(new String(longText, 0, 140), post.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(Arrays.asList(true), results);

		// a token past its time: signing in again, no post
		Util.saveSharePersistent(app, "AUTHORIZETIME", String.valueOf(System.currentTimeMillis() / 1000L - 7200));
		Util.saveSharePersistent(app, "EXPIRES_IN", "3600");
		tencent.tencentShare("今天背了一课", picture);
		assertNull(shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(Arrays.asList(true), results);
	}
}
