/*
 * Stand-in for the v2 account service (https://useracc.app-vendor.example:8084/v2/, the key that
 * StubServer serves with) that
 * cn.dorvemex.feverenglish.user.User and Sms call: phone users, passwords, login tokens and
 * SMS codes are kept in memory; an SMS is a log line "SMS <phone>: <text>".
 */
package stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

public class AccountServer {

	static final String DEFAULT_PKG = "cn.dorvemex.feverenglish";
	static final String[] AVATARS = { "default0.png", "default1.png", "default2.png", "default3.png" };
	static final long TEN_MINUTES = 10 * 60 * 1000L;
	static final String[] MSG = { "成功", "签名错误", "参数错误", "用户不存在", "密码错误", "手机号已注册",
			"验证码错误", "验证码已过期", "令牌无效", "手机号格式错误" };

	static class Account {
		String uid, phone, pwd, token, avatar = "";
	}

	static class Code {
		String code, purpose, from;
		long expires;
	}

	private static boolean started;
	private static int nextUid = 10001;
	private static final Map<String, Account> byUid = new HashMap<String, Account>();
	private static final Map<String, Account> byPhone = new HashMap<String, Account>();
	private static final Map<String, List<Code>> codes = new HashMap<String, List<Code>>();
	private static final Map<String, String> sent = new HashMap<String, String>();
	private static final SecureRandom random = new SecureRandom();

	public static synchronized void start(SSLContext ssl) {
		if (started) {
			return;
		}
		try {
			HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 8084), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(ssl));
			server.createContext("/", new HttpHandler() {
				public void handle(HttpExchange ex) throws IOException {
					serve(ex);
				}
			});
			server.start();
		} catch (BindException e) {
			// already runs
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		started = true;
	}

	/** The last code (or text) sent to that phone, or null; asks the copy that serves (see StubServer). */
	public static String lastSms(String phone) {
		if (StubServer.home(AccountServer.class) != AccountServer.class) {
			return (String) StubServer.onHome(AccountServer.class, "lastSms", new Class<?>[] {String.class}, phone);
		}
		synchronized (AccountServer.class) {
			return sent.get(phone);
		}
	}

	static void serve(HttpExchange ex) throws IOException {
		Http r = new Http(ex);
		String[] seg = r.path.replaceAll("^/|/$", "").split("/");
		String reply;
		synchronized (AccountServer.class) {
			reply = answer(r.method, seg, ex.getRequestHeaders(), r.params);
		}
		r.body = reply.getBytes("UTF-8");
		r.len = r.body.length;
		r.send();
	}

	static String answer(String m, String[] seg, Headers h, Map<String, String> p) {
		if (seg.length < 3 || !"v2".equals(seg[0])) {
			return reply(1002, null);
		}
		String a = seg[2];
		String b = seg.length > 3 ? seg[3] : null;
		if ("consumer".equals(seg[1])) {
			if (m.equals("POST") && a.equals("phone-register")) return register(h, p);
			if (m.equals("GET") && a.equals("login") && b != null) return login(b, h, p);
			if (m.equals("DELETE") && a.equals("logout") && b != null) return logout(b, h);
			if (m.equals("PUT") && a.equals("resetpwd")) return resetPwd(h, p);
			if (m.equals("GET") && a.equals("pwd") && b != null) return fetchPwd(b, h, p);
			if (m.equals("PUT") && a.equals("pwd") && b != null) return changePwd(b, h, p);
			if (m.equals("GET") && a.equals("exists") && b != null) return exists(b, h);
			if (m.equals("GET") && a.equals("avatarlist")) return avatarList();
			if (m.equals("PUT") && a.equals("phone") && b != null) return changePhone(b, h, p);
			if (m.equals("PUT") && a.equals("avatar") && b != null) return nextAvatar(b, h);
			if (m.equals("GET") && b == null) return info(a, h);
		} else if ("token".equals(seg[1])) {
			if (m.equals("GET") && a.equals("verify") && b != null) return verify(b, p);
		} else if ("sms".equals(seg[1]) && b != null) {
			if (m.equals("POST") && a.equals("smsvalid")) return smsValid(b, h, p);
			if (m.equals("GET")) return sendSms(a, b, h, p);
		}
		return reply(1002, null);
	}

	static String register(Headers h, Map<String, String> p) {
		if (!packageSign(h)) return reply(1001, null);
		String phone = p.get("mobilePhoneNumber"), pwd = p.get("pwd"), num = p.get("num");
		if (phone == null || pwd == null || num == null) return reply(1002, null);
		if (!isPhone(phone)) return reply(1009, null);
		if (byPhone.containsKey(phone)) return reply(1005, null);
		int r = useCode(phone, num, "register", null);
		if (r != 0) return reply(r, null);
		Account u = new Account();
		u.uid = String.valueOf(nextUid++);
		u.phone = phone;
		u.pwd = pwd;
		byUid.put(u.uid, u);
		byPhone.put(phone, u);
		return reply(0, "{\"uid\":" + q(u.uid) + ",\"mobilePhoneNumber\":" + q(phone) + "}");
	}

	static String login(String phone, Headers h, Map<String, String> p) {
		if (!packageSign(h)) return reply(1001, null);
		String pwd = p.get("pwd");
		if (pwd == null) return reply(1002, null);
		Account u = byPhone.get(phone);
		if (u == null) return reply(1003, null);
		if (!u.pwd.equals(pwd)) return reply(1004, null);
		u.token = Members.hex(32);
		return reply(0, "{\"uid\":" + q(u.uid) + ",\"token\":" + q(u.token)
				+ ",\"mobilePhoneNumber\":" + q(u.phone) + "}");
	}

	static String logout(String uid, Headers h) {
		Account u = byUid.get(uid);
		int r = tokenSign(u, h);
		if (r != 0) return reply(r, null);
		u.token = null;
		return reply(0, null);
	}

	static String resetPwd(Headers h, Map<String, String> p) {
		if (!packageSign(h)) return reply(1001, null);
		String phone = p.get("mobilePhoneNumber"), pwd = p.get("pwd"), num = p.get("num");
		if (phone == null || pwd == null || num == null) return reply(1002, null);
		Account u = byPhone.get(phone);
		if (u == null) return reply(1003, null);
		int r = useCode(phone, num, null, null);
		if (r != 0) return reply(r, null);
		u.pwd = pwd;
		return reply(0, null);
	}

	static String fetchPwd(String phone, Headers h, Map<String, String> p) {
		if (!packageSign(h)) return reply(1001, null);
		String num = p.get("num");
		if (num == null) return reply(1002, null);
		Account u = byPhone.get(phone);
		if (u == null) return reply(1003, null);
		int r = useCode(phone, num, null, null);
		if (r != 0) return reply(r, null);
		sms(phone, u.pwd);
		return reply(0, null);
	}

	static String changePwd(String uid, Headers h, Map<String, String> p) {
		Account u = byUid.get(uid);
		int r = tokenSign(u, h);
		if (r != 0) return reply(r, null);
		String oldPwd = p.get("oldPwd"), newPwd = p.get("newPwd");
		if (oldPwd == null || newPwd == null) return reply(1002, null);
		if (!u.pwd.equals(oldPwd)) return reply(1004, null);
		u.pwd = newPwd;
		return reply(0, null);
	}

	static String exists(String phone, Headers h) {
		if (!packageSign(h)) return reply(1001, null);
		return reply(0, "{\"exists\":" + byPhone.containsKey(phone) + "}");
	}

	static String info(String uid, Headers h) {
		Account u = byUid.get(uid);
		int r = tokenSign(u, h);
		if (r != 0) return reply(r, null);
		return reply(0, "{\"uid\":" + q(u.uid) + ",\"mobilePhoneNumber\":" + q(u.phone)
				+ ",\"avatar\":" + q(u.avatar) + "}");
	}

	static String verify(String token, Map<String, String> p) {
		Account u = byPhone.get(p.get("mobilePhoneNumber"));
		return reply(u != null && token.equals(u.token) ? 0 : 1008, null);
	}

	static String avatarList() {
		StringBuilder s = new StringBuilder("[");
		for (int i = 0; i < AVATARS.length; i++) {
			s.append(i > 0 ? "," : "").append(q(AVATARS[i]));
		}
		return reply(0, s.append("]").toString());
	}

	static String changePhone(String oldPhone, Headers h, Map<String, String> p) {
		Account u = byPhone.get(oldPhone);
		int r = tokenSign(u, h);
		if (r != 0) return reply(r, null);
		String newPhone = p.get("newPhone"), num = p.get("num");
		if (newPhone == null || num == null) return reply(1002, null);
		if (!isPhone(newPhone)) return reply(1009, null);
		if (byPhone.containsKey(newPhone)) return reply(1005, null);
		r = useCode(newPhone, num, "phone", oldPhone);
		if (r != 0) return reply(r, null);
		byPhone.remove(oldPhone);
		byPhone.put(newPhone, u);
		u.phone = newPhone;
		return reply(0, "{\"uid\":" + q(u.uid) + ",\"mobilePhoneNumber\":" + q(newPhone) + "}");
	}

	static String nextAvatar(String uid, Headers h) {
		Account u = byUid.get(uid);
		int r = tokenSign(u, h);
		if (r != 0) return reply(r, null);
		int i = 0;
		for (int k = 0; k < AVATARS.length; k++) {
			if (AVATARS[k].equals(u.avatar)) {
				i = (k + 1) % AVATARS.length;
			}
		}
		u.avatar = AVATARS[i];
		return reply(0, "{\"avatar\":" + q(u.avatar) + "}");
	}

	static String smsValid(String phone, Headers h, Map<String, String> p) {
		if (!packageSign(h)) return reply(1001, null);
		String num = p.get("num");
		if (num == null) return reply(1002, null);
		return reply(checkCode(phone, num, null, null, false), null);
	}

	/** GET /v2/sms/{register|resetpwd|pwd|phone}/{phone}: makes a code and "sends" it. */
	static String sendSms(String kind, String phone, Headers h, Map<String, String> p) {
		if (!packageSign(h)) return reply(1001, null);
		if (!isPhone(phone)) return reply(1009, null);
		String to = phone, from = null;
		if (kind.equals("register")) {
			if (byPhone.containsKey(phone)) return reply(1005, null);
		} else if (kind.equals("resetpwd") || kind.equals("pwd")) {
			if (!byPhone.containsKey(phone)) return reply(1003, null);
		} else if (kind.equals("phone")) {
			to = p.get("newPhone");
			from = phone;
			if (to == null) return reply(1002, null);
			if (!isPhone(to)) return reply(1009, null);
			if (!byPhone.containsKey(phone)) return reply(1003, null);
			if (byPhone.containsKey(to)) return reply(1005, null);
		} else {
			return reply(1002, null);
		}
		Code c = new Code();
		c.code = String.format("%06d", random.nextInt(1000000));
		c.purpose = kind;
		c.from = from;
		c.expires = System.currentTimeMillis() + TEN_MINUTES;
		List<Code> list = codes.get(to);
		if (list == null) {
			list = new ArrayList<Code>();
			codes.put(to, list);
		}
		list.add(c);
		sms(to, c.code);
		return reply(0, null);
	}

	static int useCode(String phone, String num, String purpose, String from) {
		return checkCode(phone, num, purpose, from, true);
	}

	/** 0 when num is an unexpired code sent to phone (for purpose/from when given), 1007 stale, else 1006. */
	static int checkCode(String phone, String num, String purpose, String from, boolean use) {
		List<Code> list = codes.get(phone);
		int r = 1006;
		if (list == null) return r;
		for (Iterator<Code> it = list.iterator(); it.hasNext();) {
			Code c = it.next();
			if (!c.code.equals(num) || (purpose != null && !purpose.equals(c.purpose))
					|| (from != null && !from.equals(c.from))) {
				continue;
			}
			if (c.expires < System.currentTimeMillis()) {
				r = 1007;
				continue;
			}
			if (use) {
				it.remove();
			}
			return 0;
		}
		return r;
	}

	static void sms(String phone, String text) {
		sent.put(phone, text);
		System.out.println("SMS " + phone + ": " + text);
	}

	static boolean packageSign(Headers h) {
		String pkg = h.getFirst("pkg");
		return signOk(h.getFirst("sign"), pkg != null ? pkg : DEFAULT_PKG);
	}

	/** The token form: the sign is made with the named user's token. */
	static int tokenSign(Account u, Headers h) {
		if (u == null) return 1003;
		if (u.token == null) return 1008;
		return signOk(h.getFirst("sign"), u.token) ? 0 : 1001;
	}

	/** sign = time (yyyyMMddHHmmss, within 10 minutes of now) + md5hex(key + time). */
	static boolean signOk(String sign, String key) {
		if (sign == null || sign.length() != 46) return false;
		String time = sign.substring(0, 14);
		try {
			SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
			f.setLenient(false);
			Date d = f.parse(time);
			if (Math.abs(System.currentTimeMillis() - d.getTime()) > TEN_MINUTES) return false;
			return Members.md5(key + time).equalsIgnoreCase(sign.substring(14));
		} catch (Exception e) {
			return false;
		}
	}

	static boolean isPhone(String s) {
		return s.matches("^1[3-9]\\d{9}$");
	}

	static String reply(int no, String data) {
		return "{\"responseNo\":" + no + ",\"responseMsg\":" + q(MSG[no == 0 ? 0 : no - 1000])
				+ (data != null ? ",\"data\":" + data : "") + "}";
	}

	static String q(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
