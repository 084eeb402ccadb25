/*
 * Runs the v2 account client (User, Sms) through one account's life and through refusals. Each SMS
 * code is read back with AccountServer.lastSms right after it is sent and is used in the next
 * call. Tokens are refreshed by logging in again after each change that needs them. Replies are
 * compared by their response number, read through no().
 */
package cn.dorvemex.feverenglish.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import cn.dorvemex.feverenglish.AppTestBase;

import org.json.JSONObject;
import org.junit.Test;

import stubserver.AccountServer;

/** The v2 account service client (User, Sms), called from the test thread as a worker thread would. */
public class AccountApiTest extends AppTestBase {
	private static final String PHONE = "13577002001";
	private static final String NEW_PHONE = "13577002002";
	private static final String OTHER = "13577002003";

	/**
	 * A reply without the field yields -1, so it can never pass as a 0 result.
	 */
	private static int no(JSONObject reply) {
		return reply.optInt(User.RESPONSE_NO, -1);
	}

	@Test
	public void registerLoginChangeResetRebindLogout() throws Exception {
		assertEquals(0, no(Sms.sendSmsByRegister(app, PHONE)));
		String code = AccountServer.lastSms(PHONE);
		// validSms gives the response number itself rather than a JSON reply.
		assertEquals(0, Sms.validSms(app, PHONE, code));
		String uid = User.register(app, PHONE, "first_1", code).getJSONObject("data").getString("uid");
		assertTrue(User.phoneNumberHasRegister(app, PHONE).getJSONObject("data").getBoolean("exists"));

		String token = User.login(app, PHONE, "first_1").getJSONObject("data").getString("token");
		assertEquals(PHONE, User.getUserInfo(app, uid, token).getJSONObject("data").getString("mobilePhoneNumber"));

		// The result of changePassword is not checked here; the two logins after it show whether
		// the change took effect.
		User.changePassword(app, uid, "first_1", "second_2", token);
		assertEquals(1004, no(User.login(app, PHONE, "first_1")));
		assertEquals(0, no(User.login(app, PHONE, "second_2")));

		assertEquals(0, no(Sms.sendSmsByResetPassword(app, PHONE)));
		assertTrue(User.resetPassword(app, PHONE, "third_3", AccountServer.lastSms(PHONE)));
		token = User.login(app, PHONE, "third_3").getJSONObject("data").getString("token");

		assertEquals(0, no(Sms.sendSmsByChangePhoneNumber(app, NEW_PHONE, PHONE)));
		User.changePhoneNumber(app, PHONE, NEW_PHONE, AccountServer.lastSms(NEW_PHONE), token);
		// After the number moves to NEW_PHONE, logging in with the old number must fail, and the
		// next login uses the new one.
		assertEquals(1003, no(User.login(app, PHONE, "third_3")));
		token = User.login(app, NEW_PHONE, "third_3").getJSONObject("data").getString("token");
		assertEquals(NEW_PHONE, User.getUserInfo(app, uid, token).getJSONObject("data").getString("mobilePhoneNumber"));

		assertTrue(User.logout(app, uid, token));
		// The token is still sent after logout, and the service must refuse it.
		assertEquals(1008, no(User.getUserInfo(app, uid, token)));
	}

	@Test
	public void wrongCodeOrBadSignIsRefused() throws Exception {
		assertEquals(0, no(Sms.sendSmsByRegister(app, OTHER)));
		String code = AccountServer.lastSms(OTHER);
		// Keeps the first five characters and raises the sixth digit by one, wrapping 9 to 0:
		// "123457" becomes "123458" and "123459" becomes "123450". This assumes the code has at
		// least six characters with a digit at index 5.
		String wrong = code.substring(0, 5) + (char) ('0' + (code.charAt(5) - '0' + 1) % 10);
		assertEquals(1006, Sms.validSms(app, OTHER, wrong));
		assertEquals(1006, no(User.register(app, OTHER, "pass_1", wrong)));
		// The refused registration must leave no account behind, so logging in is refused as well.
		assertEquals(1003, no(User.login(app, OTHER, "pass_1")));

		String uid = User.register(app, OTHER, "pass_1", code).getJSONObject("data").getString("uid");
		String token = User.login(app, OTHER, "pass_1").getJSONObject("data").getString("token");
		// The token with a "0" appended must be refused even though the uid is right.
		assertEquals(1001, no(User.getUserInfo(app, uid, token + "0")));
		assertFalse(User.changePassword(app, uid, "pass_1", "pass_2", "not" + token));
		// The change made with a bad token was refused, so the old password still logs in.
		assertEquals(0, no(User.login(app, OTHER, "pass_1")));
		// A second registration SMS for a number that is already registered is refused.
		assertNotEquals(0, no(Sms.sendSmsByRegister(app, OTHER)));
	}
}
