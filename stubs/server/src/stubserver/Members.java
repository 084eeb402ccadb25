/*
 * Stand-in for the user center (http://login.example/index.php?intent=index&action=...) and the
 * members service (https://members.example/...): the users, their tokens and the SMS codes.
 */
package stubserver;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

class Members {
	static final long CODE_LIFE = 10 * 60 * 1000;

	static class User {
		/** user center record: uid, username, mobile, password (md5 hex) and what modify sets */
		final Map<String, String> uc = new LinkedHashMap<String, String>();
		String token = hex(32);
		/** app server profile (PROFILE of the contract, without the computed counts) */
		final Map<String, String> profile = new LinkedHashMap<String, String>();
		final Map<String, String> recite = new HashMap<String, String>();
	}

	static class Code {
		String mobile, code;
		long time;
		boolean used;
	}

	static final List<User> users = new ArrayList<User>();
	static final Map<String, Code> serials = new HashMap<String, Code>();
	static final Map<String, String> lastSms = new HashMap<String, String>();
	static final Random random = new Random();

	static User create(String mobile, String md5) {
		User u = new User();
		u.uc.put("uid", String.valueOf(1001 + users.size()));
		u.uc.put("username", mobile);
		u.uc.put("mobile", mobile);
		u.uc.put("password", md5.toLowerCase());
		String[][] defaults = {{"nick_name", ""}, {"avatar", ""}, {"gender", "0"},
				{"birthday", "1990- 01- 01"}, {"tag", ""}, {"introduction", ""}, {"point_value", "0"},
				{"level", "1"}};
		u.profile.put("uid", u.uc.get("uid"));
		for (String[] d : defaults) {
			u.profile.put(d[0], d[1]);
		}
		users.add(u);
		return u;
	}

	static User find(String key, String value) {
		for (User u : users) {
			if (value != null && value.equals(u.uc.get(key))) {
				return u;
			}
		}
		return null;
	}

	static User byToken(String token) {
		for (User u : users) {
			if (u.token.equals(token)) {
				return u;
			}
		}
		return null;
	}

	/** login reply: the user center record without the password, with the token */
	static Map<String, Object> reply(User u) {
		Map<String, Object> m = ok();
		m.putAll(u.uc);
		m.remove("password");
		m.put("access_token", u.token);
		return m;
	}

	/** http://login.example/index.php?intent=index&action=... */
	static Object userCenter(Http r) {
		String action = r.p("action");
		if (action.equals("login")) {
			User u = find("username", r.p("username"));
			if (u == null) {
				u = find("uid", r.p("uid"));
			}
			if (u == null) {
				return err(1003, "用户不存在");
			}
			if (!u.uc.get("password").equalsIgnoreCase(r.p("password")) && !u.token.equals(r.p("access_token"))) {
				return err(1004, "密码错误");
			}
			return reply(u);
		}
		if (action.equals("info") || action.equals("modify")) {
			User u = byToken(r.p("access_token"));
			if (u == null) {
				return err(7009, "登录已失效");
			}
			if (action.equals("info") && !u.uc.get("uid").equals(r.p("uid"))) {
				return err(1003, "用户不存在");
			}
			if (action.equals("modify")) {
				for (Map.Entry<String, String> e : r.params.entrySet()) {
					if (!e.getKey().matches("access_token|intent|action|uid|sn")) {
						u.uc.put(e.getKey(), e.getKey().equals("password") ? e.getValue().toLowerCase() : e.getValue());
					}
				}
			}
			return reply(u);
		}
		return err(1002, "参数错误");
	}

	/** https://members.example/... */
	static Object members(Http r) {
		String mobile = r.p("mobile");
		if (r.path.equals("/member/status")) {
			Map<String, Object> m = ok();
			m.put("status", find("username", r.p("username")) == null ? "-1" : "0");
			return m;
		}
		if (r.path.equals("/mobile/verify")) {
			boolean known = find("mobile", mobile) != null;
			if (r.p("type").equals("2") && !known) {
				return err(1003, "用户不存在");
			}
			if (!r.p("type").equals("2") && known) {
				return err(1005, "手机号已注册");
			}
			Code c = new Code();
			c.mobile = mobile;
			c.code = String.format("%06d", random.nextInt(1000000));
			c.time = System.currentTimeMillis();
			String serial = hex(16);
			serials.put(serial, c);
			lastSms.put(mobile, c.code);
			System.out.println("SMS " + mobile + ": " + c.code);
			Map<String, Object> m = ok();
			m.put("serial", serial);
			return m;
		}
		if (r.path.equals("/mobile/register")) {
			if (find("mobile", mobile) != null) {
				return err(1005, "手机号已注册");
			}
			Object bad = checkCode(r, mobile);
			return bad != null ? bad : reply(create(mobile, r.p("password")));
		}
		if (r.path.equals("/mobile/resetpwd")) {
			User u = find("mobile", mobile);
			if (u == null) {
				return err(1003, "用户不存在");
			}
			Object bad = checkCode(r, mobile);
			if (bad != null) {
				return bad;
			}
			u.uc.put("password", r.p("password").toLowerCase());
			return ok();
		}
		if (r.path.equals("/mobile/rebind")) {
			User u = byToken(r.p("access_token"));
			if (u == null) {
				return err(7009, "登录已失效");
			}
			String newMobile = r.p("newmobile");
			if (find("mobile", newMobile) != null) {
				return err(7012, "手机号已被绑定");
			}
			Object bad = checkCode(r, newMobile);
			if (bad != null) {
				return bad;
			}
			u.uc.put("mobile", newMobile);
			u.uc.put("username", newMobile);
			return ok();
		}
		if (r.path.equals("/token/check")) {
			User u = byToken(r.p("access_token"));
			return u == null ? err(7009, "登录已失效") : reply(u);
		}
		return null;
	}

	/** null when the serial was issued to mobile and "verify" is its live code */
	private static Object checkCode(Http r, String mobile) {
		Code c = serials.get(r.p("serial"));
		if (c == null || !c.mobile.equals(mobile) || !c.code.equals(r.p("verify"))) {
			return err(1006, "验证码错误");
		}
		if (c.used || System.currentTimeMillis() - c.time > CODE_LIFE || !c.code.equals(lastSms.get(mobile))) {
			return err(1007, "验证码已过期");
		}
		c.used = true;
		return null;
	}

	static Map<String, Object> ok() {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("errno", 0);
		return m;
	}

	static Map<String, Object> err(int errno, String msg) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("errno", errno);
		m.put("errmsg", msg);
		return m;
	}

	static String hex(int digits) {
		StringBuilder sb = new StringBuilder();
		while (sb.length() < digits) {
			sb.append(Integer.toHexString(random.nextInt(16)));
		}
		return sb.toString();
	}

	static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, d));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
