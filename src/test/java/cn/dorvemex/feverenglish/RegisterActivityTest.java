/*
 * Drives the registration screen against the stub server. Each flow types a phone number and taps
 * the get-code arrow, which runs the status check. It waits for the code step, reads the code the
 * stub server recorded for that number, and moves on to the password step. The flows cover
 * registering then logging out and back in, resetting a password, and binding a new number from
 * settings. They also cover a failed status check while offline, an unreachable user center, and
 * the refusals the status check and code check give. Accounts, activities and waiting come from
 * the inherited helpers.
 */
package cn.dorvemex.feverenglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.dorvemex.feverenglish.myinfo.SettingActivity;
import cn.dorvemex.feverenglish.user.UsersUtil;
import cn.dorvemex.http.MyUrlConnection;

import java.net.ServerSocket;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

public class RegisterActivityTest extends AppTestBase {
	private void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	private boolean shown(Activity screen, int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Types the number and taps the get-code arrow that the typed number shows; the status check runs. */
	private void askCode(RegisterActivity reg, String phone) {
		type(reg, R.id.register_phone_number, phone);
		// The arrow must be visible before the click, otherwise performClick would tap a hidden
		// view and the test would stall later in awaitCode instead of failing here.
		assertTrue(shown(reg, R.id.get_identify_code));
		reg.findViewById(R.id.get_identify_code).performClick();
	}

	/** Waits for the code step with the code's serial arrived; returns the code the SMS carried. */
	private String awaitCode(final RegisterActivity reg, String phone) {
		// Both conditions are polled together, so the code is read from the stub server only once
		// the screen is ready to take it.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shown(reg, R.id.register_input_identify_layout)
						&& reg.findViewById(R.id.register_goto_input_password).isClickable();
			}
		});
		return StubServer.lastSms(phone);
	}

	private void waitToast(final String text) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	@Test
	public void registerReachesHomeThenLogoutAndLoginAgain() {
		HomeActivity home = register("13577001001");
		String uid = UsersUtil.getUid(home);
		assertEquals("13577001001", UsersUtil.getPhoneNumber(home));
		home.findViewById(R.id.layoutSetting).performClick();
		next(SettingActivity.class).findViewById(R.id.btnLogout).performClick();
		LoginActivity login = next(LoginActivity.class);
		// After logout the stored uid is the empty string, not null.
		assertEquals("", UsersUtil.getUid(login));
		// Logging in with NEW_PASSWORD returns the same uid, so register has to leave the account
		// with that password.
		assertEquals(uid, UsersUtil.getUid(login("13577001001", NEW_PASSWORD)));
	}

	@Test
	public void resetPasswordThenLoginWithTheNewOne() {
		String uid = UsersUtil.getUid(register("13577001002"));
		// The stored user is cleared so the login screen is built fresh, as for a signed-out user.
		UsersUtil.cleanUserInfo(app);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.forget_password).performClick();
		RegisterActivity reg = next(RegisterActivity.class);
		askCode(reg, "13577001002");
		type(reg, R.id.register_identify_code, awaitCode(reg, "13577001002"));
		reg.findViewById(R.id.register_goto_input_password).performClick();
		type(reg, R.id.register_password, "new_pass");
		reg.findViewById(R.id.register_finish).performClick();
		// The reset leads to HomeActivity under the same uid, so the flow updates the existing
		// account rather than creating a new one.
		assertEquals(uid, UsersUtil.getUid(next(HomeActivity.class)));
		assertEquals(uid, UsersUtil.getUid(login("13577001002", "new_pass")));
	}

	@Test
	public void bindPhoneFromSettingsChangesTheNumber() {
		HomeActivity home = register("13577001003");
		String uid = UsersUtil.getUid(home);
		home.findViewById(R.id.layoutSetting).performClick();
		next(SettingActivity.class).findViewById(R.id.layoutPhone).performClick();
		final RegisterActivity reg = next(RegisterActivity.class);
		askCode(reg, "13577001004");
		String code = awaitCode(reg, "13577001004");
		// a wrong code is refused and the number stays
		type(reg, R.id.register_identify_code, code.equals("000000") ? "111111" : "000000");
		reg.findViewById(R.id.register_goto_input_password).performClick();
		waitToast("验证码错误");
		assertEquals("13577001003", UsersUtil.getPhoneNumber(reg));
		type(reg, R.id.register_identify_code, code);
		reg.findViewById(R.id.register_goto_input_password).performClick();
		// Success ends with the activity finishing, so the test polls isFinishing before reading
		// the toast.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return reg.isFinishing();
			}
		});
		assertEquals(reg.getString(R.string.bind_phone_success), ShadowToast.getTextOfLatestToast());
		assertEquals("13577001004", UsersUtil.getPhoneNumber(reg));
		// The number is also checked in the raw "userInfo" preferences under "mobile", not only
		// through UsersUtil.
		assertEquals("13577001004", app.getSharedPreferences("userInfo", 0).getString("mobile", null));
		assertEquals(uid, UsersUtil.getUid(login("13577001004", NEW_PASSWORD)));
	}

	@Test
	public void failedRequestsLeaveTheirButtonsForAnotherTry() throws Exception {
		// offline, the status check fails: the get-code arrow asks again once online
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The original network info is kept so it can be restored after the offline part.
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network the app takes the offline branch and never reaches the stub
		// server.
		shadowOf(cm).setActiveNetworkInfo(null);
		final RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		askCode(reg, "13577001006");
		waitToast("网络未连接");
		// The arrow stays enabled after the failure, which is what lets the second tap below work.
		assertTrue(reg.findViewById(R.id.get_identify_code).isEnabled());
		shadowOf(cm).setActiveNetworkInfo(network);
		reg.findViewById(R.id.get_identify_code).performClick();
		type(reg, R.id.register_identify_code, awaitCode(reg, "13577001006"));
		reg.findViewById(R.id.register_goto_input_password).performClick();

		// registered, but the user center cannot be reached: the next tap logs in
		ServerSocket gone = new ServerSocket(0);
		gone.close();
		// USER_URL is a static field shared by every test, so the finally block must restore it
		// even when a wait times out.
		String userUrl = MyUrlConnection.USER_URL;
		MyUrlConnection.USER_URL = "http://127.0.0.1:" + gone.getLocalPort() + "/index.php";
		try {
			type(reg, R.id.register_password, NEW_PASSWORD);
			reg.findViewById(R.id.register_finish).performClick();
			// The finish button is enabled again once the failed request has returned, so waiting
			// for it marks the end of that request.
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return reg.findViewById(R.id.register_finish).isEnabled();
				}
			});
		} finally {
			MyUrlConnection.USER_URL = userUrl;
		}
		reg.findViewById(R.id.register_finish).performClick();
		assertEquals("13577001006", UsersUtil.getPhoneNumber(next(HomeActivity.class)));
	}

	@Test
	public void statusAndCodeBranches() {
		// reset for a number nobody registered: refused at the status check
		Intent reset = new Intent(app, RegisterActivity.class).putExtra("action", "resetPassword");
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class, reset).setup().get();
		askCode(reg, "13577001005");
		waitToast("未注册");
		assertTrue(shown(reg, R.id.register_input_phone_layout));

		// reset with a wrong code: back to the code step, the password stays
		reg = Robolectric.buildActivity(RegisterActivity.class, reset).setup().get();
		askCode(reg, DEMO_PHONE);
		String code = awaitCode(reg, DEMO_PHONE);
		// Only the last digit changes, by one modulo ten, so the code stays six digits and is
		// always wrong. For example, 123456 becomes 123457 and 123459 becomes 123450. This assumes
		// the code has exactly six characters.
		type(reg, R.id.register_identify_code, code.substring(0, 5) + (char) ('0' + (code.charAt(5) - '0' + 1) % 10));
		reg.findViewById(R.id.register_goto_input_password).performClick();
		type(reg, R.id.register_password, "other_pw");
		reg.findViewById(R.id.register_finish).performClick();
		waitToast("验证码错误");
		assertTrue(shown(reg, R.id.register_input_identify_layout));

		// register with a number already registered: the screen turns to password login
		reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		askCode(reg, DEMO_PHONE);
		// A final copy is needed for the anonymous Callable, because reg is reassigned in this
		// method.
		final RegisterActivity login = reg;
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shown(login, R.id.register_input_password_layout);
			}
		});
		assertTrue(((TextView) reg.findViewById(R.id.register_input_password_tip)).getText().toString().contains("已注册"));
		type(reg, R.id.register_password, DEMO_PASSWORD);
		reg.findViewById(R.id.register_finish).performClick();
		// The demo account's uid is "1001", so a login through this screen lands in HomeActivity
		// for that account.
		assertEquals("1001", UsersUtil.getUid(next(HomeActivity.class)));
	}
}
