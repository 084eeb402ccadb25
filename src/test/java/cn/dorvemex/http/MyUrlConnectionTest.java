/*
 * Calls MyUrlConnection methods directly and waits on each reply. registerByMobile creates fresh
 * users through the code-then-register pair of calls. login, from AppTestBase, switches which user
 * the later calls act for, so call order matters: the invite test sends as the demo user and reads
 * as the invitee. Other tests check how Volley errors map to messages, how a non-JSON reply ends
 * in an error, and how DownloadFileRequest handles concurrent, already saved and truncated
 * downloads.
 */
package cn.dorvemex.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.dorvemex.feverenglish.AppTestBase;
import cn.dorvemex.feverenglish.user.BaseApi;
import cn.dorvemex.feverenglish.user.UsersUtil;
import cn.dorvemex.feverenglish.user.VolleyErrorHelper;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;

import stubserver.StubServer;

/** MyUrlConnection's calls that no screen makes, against the server stand-in. */
public class MyUrlConnectionTest extends AppTestBase {
	/**
	 * Every user registered here gets this password, and the later logins and MD5 checks depend on
	 * it.
	 */
	private static final String PASSWORD = "pass_123";

	/** Keeps the reply of one call. */
	private MyUrlConnection connection() {
		return MyUrlConnection.getInstance(app);
	}

	/** Registers phone through the members service calls RegisterActivity makes; the user-center reply. */
	private JSONObject registerByMobile(String phone) {
		// The code request's reply carries a serial, which must go with the SMS code into the
		// registration call.
		Reply code = new Reply();
		connection().getIdentifyMsg(phone, 1, code);
		String serial = await(code).optString("serial");
		Reply reg = new Reply();
		connection().userRegisterByMobile(phone, PASSWORD, StubServer.lastSms(phone), serial, reg);
		return await(reg);
	}

	@Test
	public void shakeThenInviteAcceptCompleteUpdate() throws Exception {
		String invitee = registerByMobile("13577003001").getString("uid");
		// From here on the calls act as the demo user, whose uid is "1001", as the invite read
		// back below shows.
		login(DEMO_PHONE, DEMO_PASSWORD);
		Reply shake = new Reply();
		connection().getShakeUser(shake);
		// The shaken user must be someone other than the caller.
		assertNotEquals("1001", await(shake).getJSONObject("data").getString("uid"));
		Reply send = new Reply();
		// Texts holding " & " check that an ampersand reaches the service intact instead of
		// splitting the request parameters; they are compared exactly when read back.
		connection().sendInvite(invitee, "hello & bye", "speech.mp3", "95 A", "7", send);
		String id = await(send).getJSONObject("data").getString("id");

		login("13577003001", PASSWORD);
		Reply get = new Reply();
		connection().getInviteInfo("0", get);
		// The invitee is a new user, so the invite just sent is the first entry of the list.
		JSONObject invite = await(get).getJSONArray("data").getJSONObject(0);
		assertEquals(id, invite.getString("id"));
		assertEquals("1001", invite.getString("invite_uid"));
		assertEquals("hello & bye", invite.getString("content"));
		assertEquals("95 A", invite.getString("res_info"));
		// The state moves "0" when sent, "1" on accept, "2" on complete, and then updateInvite
		// sets it to "3"; the read after the update also shows the complete call's result fields
		// were kept.
		assertEquals("0", invite.getString("state"));
		Reply accept = new Reply();
		connection().acceptInvite(id, accept);
		assertEquals("1", await(accept).getJSONObject("data").getString("state"));
		Reply complete = new Reply();
		connection().completeInvite(id, "mine.mp3", "88 & A", complete);
		assertEquals("2", await(complete).getJSONObject("data").getString("state"));
		Reply update = new Reply();
		connection().updateInvite(id, "3", update);
		await(update);
		Reply again = new Reply();
		connection().getInviteInfo("0", again);
		invite = await(again).getJSONArray("data").getJSONObject(0);
		assertEquals("3", invite.getString("state"));
		assertEquals("mine.mp3", invite.getString("result"));
		assertEquals("88 & A", invite.getString("result_info"));
	}

	@Test
	public void suggestIsTakenFromTheLoggedInUser() throws Exception {
		Reply before = new Reply();
		connection().userSuggest("多一些书", before);
		// Before any login no user is set, so the suggestion must be refused with a non-zero
		// response number.
		assertNotEquals(0, await(before).getInt("responseNo"));
		login(DEMO_PHONE, DEMO_PASSWORD);
		Reply suggest = new Reply();
		connection().userSuggest("多一些书 & more", suggest);
		assertEquals(0, await(suggest).getInt("responseNo"));
	}

	@Test
	public void userInfoTokenAndPasswordLogin() throws Exception {
		JSONObject user = registerByMobile("13577003002");
		// The registration reply gives uid as an int and access_token, and both are reused below
		// for the token calls and the by-token login.
		int uid = user.getInt("uid");
		String token = user.getString("access_token");
		login("13577003002", PASSWORD);
		Reply profile = new Reply();
		connection().getUserInfo("1001", profile);
		assertEquals("小英", await(profile).getJSONObject("data").getString("nick_name"));

		Reply info = new Reply();
		connection().fetchUserInfo(uid, token, info);
		assertEquals("13577003002", await(info).getString("mobile"));
		Reply check = new Reply();
		connection().userLogin(check, token);
		assertEquals(uid, await(check).getInt("uid"));
		Reply badToken = new Reply();
		// Flips the first character between "0" and "1": "0abc" becomes "1abc", and any other
		// first character becomes "0", so the token always differs in one place.
		connection().checkToken((token.startsWith("0") ? "1" : "0") + token.substring(1), badToken);
		assertEquals(7009, await(badToken).getInt("errno"));

		Map<String, String> change = new HashMap<String, String>();
		// The new password is sent as its MD5, the same form userLoginEncrypted takes below.
		change.put("password", UsersUtil.stringToMD5("newpass_1"));
		Reply modify = new Reply();
		connection().updateUserInfo(change, modify);
		assertEquals(0, await(modify).getInt("errno"));
		Reply oldPassword = new Reply();
		connection().userLoginEncrypted("13577003002", UsersUtil.stringToMD5(PASSWORD), null, 0, oldPassword);
		assertEquals(1004, await(oldPassword).getInt("errno"));
		Reply newPassword = new Reply();
		connection().userLoginEncrypted("13577003002", UsersUtil.stringToMD5("newpass_1"), null, 0, newPassword);
		// Logging in with the new password gives the same token as registration, so the password
		// change does not replace the token.
		assertEquals(token, await(newPassword).getString("access_token"));
		Reply byToken = new Reply();
		// An empty password together with the token and uid still logs in, through the token.
		connection().userLoginEncrypted("13577003002", "", token, uid, byToken);
		assertEquals(uid, await(byToken).getInt("uid"));
	}

	/**
	 * Sends a GET whose success listener does nothing and whose error listener records the error,
	 * then waits until an error is recorded; a request that succeeded would leave the slot null,
	 * so the wait could never be met.
	 */
	private VolleyError errorOf(RequestQueue queue, String url, int timeoutMs) {
		final VolleyError[] error = new VolleyError[1];
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
				new Response.Listener<JSONObject>() {
					public void onResponse(JSONObject response) {
					}
				}, new Response.ErrorListener() {
					public void onErrorResponse(VolleyError e) {
						error[0] = e;
					}
				});
		// Zero retries with backoff multiplier 1 make one attempt that lasts timeoutMs, so the
		// timeout cases end after about 300 ms.
		request.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, 0, 1f));
		queue.add(request);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return error[0] != null;
			}
		});
		return error[0];
	}

	@Test
	public void volleyErrorsGetTheirMessages() throws Exception {
		RequestQueue queue = Volley.newRequestQueue(app);
		// A missing file and a reply that is not JSON must map to two different messages.
		assertEquals(BaseApi.ServerProblem, VolleyErrorHelper.getMessage(
				errorOf(queue, "http://files.example/index.php?name=none.png", 5000), app));
		assertEquals(BaseApi.Generic_error, VolleyErrorHelper.getMessage(
				errorOf(queue, "http://files.example/index.php?name=900_cover.png", 5000), app));
		// accepts connections (backlog) but never answers
		ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		String url = "http://127.0.0.1:" + silent.getLocalPort() + "/";
		assertEquals(BaseApi.TimoutError, VolleyErrorHelper.getMessage(errorOf(queue, url, 300), app));
		// With the socket closed, the same URL is refused at once, which must map to NoInternet
		// rather than the timeout message.
		silent.close();
		assertEquals(BaseApi.NoInternet, VolleyErrorHelper.getMessage(errorOf(queue, url, 300), app));
		queue.stop();
	}

	@Test
	public void aReplyThatIsNotJsonIsAnError() {
		final String[] error = new String[1];
		// USER_URL is a static field, so it is restored in finally; otherwise every later test
		// would log in against the PNG URL.
		String userUrl = MyUrlConnection.USER_URL;
		MyUrlConnection.USER_URL = "http://files.example/books/900_cover.png";
		try {
			connection().logIn(DEMO_PHONE, DEMO_PASSWORD, new MyUrlConnection.UrlListener() {
				public void onResult(Object result) {
				}

				public void onError(String err) {
					error[0] = err;
				}
			});
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return error[0] != null;
				}
			});
			assertEquals(MyUrlConnection.UNKNOWN_ERROR, error[0]);
		} finally {
			MyUrlConnection.USER_URL = userUrl;
		}
	}

	@Test
	public void downloadsKeepOtherFilesAndEndInAResultOrAnError() throws Exception {
		assertEquals("http://files.example/index.php?name=happy3.rdg",
				DownloadFileRequest.formatUrl("http://files.example/index.php?name=happy3.rdg"));
		// The trailing slash is needed because file paths are built by appending names to dir, as
		// the assertions below do.
		String dir = Files.createTempDirectory("books").toString() + "/";
		// the first download waits (no Wi-Fi) with its temp file open while a second one starts
		Download first = new Download();
		DownloadFileRequest paused = new DownloadFileRequest("http://files.example/books/happy3.rdg", dir, first);
		paused.setWifiState(true);
		final File tmp = new File(dir, "happy3.rdg.tmp");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return tmp.exists();
			}
		});
		// The sleep holds the first download with its temp file open while the second starts in
		// the same folder; both must still end at their own names.
		Thread.sleep(300);
		Download second = new Download();
		new DownloadFileRequest("http://files.example/books/happy4.rdg", dir, second);
		paused.setWifiState(false);
		awaitEnd(first);
		awaitEnd(second);
		assertEquals(dir + "happy3.rdg", first.path);
		assertEquals(dir + "happy4.rdg", second.path);
		// a file already saved is given as it is
		Download saved = new Download();
		// No awaitEnd here: the path of a file already saved is given while the request is being
		// built.
		new DownloadFileRequest("http://files.example/books/happy3.rdg", dir, saved);
		assertEquals(dir + "happy3.rdg", saved.path);
		assertTrue(new File(dir, "happy3.rdg").exists());

		// a reply that ends before its length is an error
		String cut = rawServer(2, "HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n0123456789".getBytes());
		Download shortReply = new Download();
		new DownloadFileRequest(cut + "short.rdg", dir, shortReply);
		awaitEnd(shortReply);
		assertNull(shortReply.path);
	}
}
