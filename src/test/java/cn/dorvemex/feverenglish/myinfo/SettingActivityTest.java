/*
 * Robolectric tests of the settings screen. settingsFromHome reaches it by logging in as the demo
 * user; the other tests build SettingActivity directly. They cover the version and phone number
 * shown, the two account actions opened through RegisterActivity, logging out, rating in an app
 * store and checking for an update. The update test changes what StubServer offers and puts the
 * usual offer back in finally, so later tests still see a newer version.
 */
package cn.dorvemex.feverenglish.myinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.TextView;

import cn.dorvemex.feverenglish.AppTestBase;
import cn.dorvemex.feverenglish.LoginActivity;
import cn.dorvemex.feverenglish.R;
import cn.dorvemex.feverenglish.RegisterActivity;
import cn.dorvemex.feverenglish.update.UpdateCheckTest;
import cn.dorvemex.feverenglish.user.UsersUtil;
import cn.dorvemex.http.MyUrlConnection;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import stubserver.StubServer;

public class SettingActivityTest extends AppTestBase {

	/** Home's menu → Settings, as the user reaches it. */
	private SettingActivity settingsFromHome() {
		login(DEMO_PHONE, DEMO_PASSWORD).findViewById(R.id.layoutSetting).performClick();
		return next(SettingActivity.class);
	}

	private static String text(SettingActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void settingsShowVersionOpenAccountScreensAndLogOut() {
		SettingActivity settings = settingsFromHome();
		// tvVersion is also where the update check writes its result.
		assertEquals("V1.0", text(settings, R.id.tvVersion));
		assertEquals("发烧英语V1.0", text(settings, R.id.viewVersion));
		assertEquals(DEMO_PHONE, text(settings, R.id.tvPhoneNum));

		settings.findViewById(R.id.layoutPhone).performClick();
		// Both rows open RegisterActivity, told apart only by the action extra.
		assertEquals("bindPhoneNumber", next(RegisterActivity.class).getIntent().getStringExtra("action"));
		settings.findViewById(R.id.layoutPassword).performClick();
		assertEquals("resetPassword", next(RegisterActivity.class).getIntent().getStringExtra("action"));

		settings.findViewById(R.id.btnLogout).performClick();
		// Logout finishes settings, clears the stored uid and token, and starts the login screen.
		assertTrue(settings.isFinishing());
		assertTrue(TextUtils.isEmpty(UsersUtil.getUid(app)));
		assertTrue(TextUtils.isEmpty(UsersUtil.getAccessToken(app)));
		next(LoginActivity.class);
		// the server ended the session: a call that needs it is refused until the next login
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !ShadowLog.getLogsForTag("UsersUtil").isEmpty();
			}
		});
		Reply suggest = new Reply();
		// With the session ended, the server answers the suggestion with responseNo 2.
		MyUrlConnection.getInstance(app).userSuggest("books", suggest);
		assertEquals(2, await(suggest).optInt("responseNo"));
	}

	@Test
	public void rateOpensStoreOrSaysNoneInstalled() throws Exception {
		// as on a device: starting an intent nothing resolves throws ActivityNotFoundException
		shadowOf(app).checkActivities(true);
		// Built directly rather than from Home, since rating needs no login.
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		settings.findViewById(R.id.layoutAdvise).performClick();
		// With nothing able to handle the view intent, a toast shows in place of the start.
		assertEquals("未检测到任何应用市场", toast());
		assertNull(shadowOf(app).getNextStartedActivity());

		ComponentName store = new ComponentName("com.example.store", "com.example.store.DetailsActivity");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addDataScheme("market");
		// Registers an activity that handles market addresses, so the same click now resolves.
		install(store, filter);
		settings.findViewById(R.id.layoutAdvise).performClick();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		// The address asks for the details of the app's own package.
		assertEquals(Uri.parse("market://details?id=cn.dorvemex.feverenglish"), started.getData());
	}

	@Test
	public void updateCheckWithNothingNewerOrNoNetwork() {
		// Offers version 1, named 1.0, which is not newer than the app, so the check must report
		// that it is up to date.
		StubServer.offerVersion(1, "1.0", "", false);
		try {
			final SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
			settings.findViewById(R.id.layoutUpdate).performClick();
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return text(settings, R.id.tvVersion).equals("已是最新版本");
				}
			});
		} finally {
			// Restores the offer of 1.1 with UpdateCheckTest's text, which other tests expect.
			StubServer.offerVersion(2, "1.1", UpdateCheckTest.UPDATE_INFO, false);
		}

		// Without network, the check fails with a toast and leaves the version text as it was.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		settings.findViewById(R.id.layoutUpdate).performClick();
		assertEquals("网络连接失败!", toast());
		assertEquals("V1.0", text(settings, R.id.tvVersion));
	}
}
