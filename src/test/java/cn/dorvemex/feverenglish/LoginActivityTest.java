package cn.dorvemex.feverenglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import cn.dorvemex.feverenglish.user.UsersUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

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
		assertTrue(login.findViewById(R.id.login).isEnabled());
	}
}
