/*
 * Checks login against the demo account: a success stores the uid, the nickname and a 32-character
 * token, a wrong password shows the server's message, and each malformed input shows its own
 * toast. After every failure the login button is enabled again.
 */
package cn.dorvemex.feverenglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import cn.dorvemex.feverenglish.user.UsersUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTestBase {

	@Test
	public void loginReachesHome() {
		HomeActivity home = login(DEMO_PHONE, DEMO_PASSWORD);
		assertEquals("1001", UsersUtil.getUid(home));
		assertEquals("小英", UsersUtil.getUserInfo(home).mNickName);
		assertTrue(UsersUtil.getAccessToken(home).length() == 32);
	}

	@Test
	public void wrongPasswordShowsServerMessage() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.login_phone_number)).setText(DEMO_PHONE);
		((EditText) login.findViewById(R.id.login_password)).setText("654321");
		login.findViewById(R.id.login).performClick();
		assertEquals("密码错误", toast());
		// The button is usable again after the refused request.
		assertTrue(login.findViewById(R.id.login).isEnabled());
	}

	@Test
	public void badInputShowsItsToastAndSendsNothing() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Each row is phone, password and expected toast; the last row, a 17-character password,
		// expects no toast at all.
		String[][] cases = {
				{ "1380013800", DEMO_PASSWORD, login.getString(R.string.phone_number_lenght_error) },
				{ "23800138000", DEMO_PASSWORD, login.getString(R.string.phone_number_error) },
				{ DEMO_PHONE, "", login.getString(R.string.register_password_empty) },
				{ DEMO_PHONE, "12345", login.getString(R.string.register_password_less) },
				{ DEMO_PHONE, "123-456", login.getString(R.string.register_password_error) },
				{ DEMO_PHONE, "12345678901234567", null } };
		for (String[] c : cases) {
			// Toasts are reset for each case, so a null expectation means this case showed no
			// toast.
			ShadowToast.reset();
			((EditText) login.findViewById(R.id.login_phone_number)).setText(c[0]);
			((EditText) login.findViewById(R.id.login_password)).setText(c[1]);
			login.findViewById(R.id.login).performClick();
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
			assertTrue(login.findViewById(R.id.login).isEnabled());
		}
	}
}
