/*
 * Stand-in for the app server (http://srv.example/englishsquare/...): profiles, ranking, invites,
 * system messages, books, recite records, feedback and the update check. The user is the one
 * named by the session cookie that user.php/login sets and user.php/logout ends.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class AppServer {
	static final String COOKIE = "ESSID";

	static final Map<String, Members.User> sessions = new HashMap<String, Members.User>();
	/** system messages: id, type, date (seconds), content; oldest first */
	static final List<Map<String, Object>> sysMessages = new ArrayList<Map<String, Object>>();
	static final List<Map<String, Object>> invites = new ArrayList<Map<String, Object>>();
	static final List<String> feedback = new ArrayList<String>();
	static final Map<String, Object> version = new LinkedHashMap<String, Object>();
	static List<BookShelf.Book> books = new ArrayList<BookShelf.Book>();

	static Object handle(Http r) {
		String[] seg = r.path.split("/");
		String action = seg.length < 2 ? "" : seg[seg.length - 2] + "/" + seg[seg.length - 1];
		Members.User me = sessions.get(String.valueOf(r.cookie(COOKIE)));
		Map<String, Object> m = ok();
		if (action.equals("user.php/login")) {
			Members.User u = Members.find("uid", r.p("uid"));
			if (u == null || (r.params.containsKey("access_token") && !u.token.equals(r.p("access_token")))) {
				return fail(1, "用户验证失败");
			}
			String sid = Members.hex(32);
			sessions.put(sid, u);
			r.ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + sid + "; Path=/");
			m.put("responseMsg", "ok");
			m.put("data", profile(u));
			return m;
		}
		if (action.equals("user.php/getuserinfo")) {
			Members.User u = Members.find("uid", r.p("uid"));
			return u == null ? fail(1, "用户不存在") : data(m, profile(u));
		}
		if (action.equals("sys_message.php/get")) {
			List<Object> list = new ArrayList<Object>();
			for (Map<String, Object> msg : sysMessages) {
				if ((Long) msg.get("date") > parseLong(r.p("date"))) {
					list.add(0, msg);
				}
			}
			return data(m, list);
		}
		if (action.equals("book.php/publisher")) {
			TreeMap<Integer, String> grades = new TreeMap<Integer, String>();
			TreeMap<Integer, Object> publishers = new TreeMap<Integer, Object>();
			for (BookShelf.Book b : books) {
				grades.put(b.grade, String.valueOf(b.grade));
				Map<String, Object> p = new LinkedHashMap<String, Object>();
				p.put("id", String.valueOf(b.publisherId));
				p.put("name", b.publisherName);
				publishers.put(b.publisherId, p);
			}
			m.put("grade", new ArrayList<Object>(grades.values()));
			m.put("publisher", new ArrayList<Object>(publishers.values()));
			return m;
		}
		if (action.equals("book.php/get")) {
			List<Object> list = new ArrayList<Object>();
			for (BookShelf.Book b : books) {
				boolean hit = r.params.containsKey("barcode") ? r.p("barcode").equals(b.barcode)
						: (r.num("publisher_id") == 0 || r.num("publisher_id") == b.publisherId)
						&& (r.num("grade") == 0 || r.num("grade") == b.grade);
				if (hit) {
					Map<String, Object> o = new LinkedHashMap<String, Object>();
					o.put("id", b.id);
					o.put("name", b.name);
					o.put("grade", b.grade);
					o.put("publisher_id", b.publisherId);
					o.put("cover", b.coverName);
					o.put("data", "http://files.example/books/" + b.fileName);
					list.add(o);
				}
			}
			m.put("responseNo", r.params.containsKey("barcode") && list.isEmpty() ? "1" : "0");
			return data(m, list);
		}
		if (action.equals("user.php/logout")) {
			sessions.values().removeAll(Collections.singleton(Members.find("uid", r.p("uid"))));
			return m;
		}
		if (action.equals("update.php/check")) {
			m.putAll(version);
			return m;
		}
		if (me == null) {
			return fail(2, "未登录");
		}
		if (action.equals("user.php/update")) {
			for (String key : me.profile.keySet()) {
				if (r.params.containsKey(key) && !key.matches("uid|point_value|level")) {
					me.profile.put(key, r.p(key));
				}
			}
			return data(m, profile(me));
		}
		if (action.equals("user.php/ranking")) {
			List<Members.User> order = new ArrayList<Members.User>(Members.users);
			Collections.sort(order, new Comparator<Members.User>() {
				public int compare(Members.User a, Members.User b) {
					return points(b) - points(a);
				}
			});
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < order.size(); i++) {
				Map<String, Object> p = profile(order.get(i));
				p.put("position", i + 1);
				list.add(p);
				if (order.get(i) == me) {
					list.add(0, p);
				}
			}
			return data(m, list);
		}
		if (action.equals("user.php/score")) {
			me.profile.put("point_value", String.valueOf(points(me) + r.num("score")));
			return data(m, profile(me));
		}
		if (action.equals("user.php/rock")) {
			List<Members.User> others = new ArrayList<Members.User>(Members.users);
			others.remove(me);
			if (others.isEmpty()) {
				return fail(1, "没有其他用户");
			}
			return data(m, profile(others.get(Members.random.nextInt(others.size()))));
		}
		if (action.equals("recite.php/get")) {
			String record = me.recite.get(r.p("book_id"));
			m.put("record", record == null ? "" : record);
			return m;
		}
		if (action.equals("recite.php/put")) {
			me.recite.put(r.p("book_id"), r.p("record"));
			m.put("record", r.p("record"));
			return m;
		}
		if (action.equals("feedback.php/suggest")) {
			feedback.add(me.uc.get("uid") + ": " + r.p("content"));
			return m;
		}
		if (action.equals("invite_message.php/send")) {
			Map<String, Object> inv = new LinkedHashMap<String, Object>();
			inv.put("id", invites.size() + 1);
			inv.put("invite_uid", me.uc.get("uid"));
			inv.put("invitee_uid", r.p("invitee_uid"));
			inv.put("avatar", me.profile.get("avatar"));
			inv.put("state", "0");
			inv.put("time", System.currentTimeMillis() / 1000);
			inv.put("content", r.p("content"));
			inv.put("dialog", r.p("dialog_id"));
			inv.put("speech", r.p("res"));
			inv.put("res_info", r.p("res_info"));
			invites.add(inv);
			return data(m, inv);
		}
		if (action.equals("invite_message.php/get")) {
			List<Object> list = new ArrayList<Object>();
			for (Map<String, Object> inv : invites) {
				if (inv.get("invitee_uid").equals(me.uc.get("uid")) && (Long) inv.get("time") > parseLong(r.p("date"))) {
					list.add(0, inv);
				}
			}
			return data(m, list);
		}
		if (action.startsWith("invite_message.php/")) {
			int id = r.num("id");
			if (id < 1 || id > invites.size()) {
				return fail(1, "邀请不存在");
			}
			Map<String, Object> inv = invites.get(id - 1);
			if (action.endsWith("/accept")) {
				inv.put("state", "1");
			} else if (action.endsWith("/complete")) {
				inv.put("state", "2");
				inv.put("result", r.p("res"));
				inv.put("result_info", r.p("res_info"));
			} else if (action.endsWith("/update")) {
				inv.put("state", r.p("status"));
			} else {
				return null;
			}
			return data(m, inv);
		}
		return null;
	}

	static Map<String, Object> profile(Members.User u) {
		Map<String, Object> p = new LinkedHashMap<String, Object>(u.profile);
		int pending = 0;
		for (Map<String, Object> inv : invites) {
			if (inv.get("invitee_uid").equals(u.uc.get("uid")) && "0".equals(inv.get("state"))) {
				pending++;
			}
		}
		p.put("invite_msg", String.valueOf(pending));
		p.put("sys_msg", String.valueOf(sysMessages.size()));
		return p;
	}

	static int points(Members.User u) {
		return Integer.parseInt(u.profile.get("point_value"));
	}

	static long parseLong(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static Map<String, Object> ok() {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("responseNo", 0);
		return m;
	}

	static Map<String, Object> data(Map<String, Object> m, Object data) {
		m.put("data", data);
		return m;
	}

	static Map<String, Object> fail(int no, String msg) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("responseNo", no);
		m.put("responseMsg", msg);
		return m;
	}
}
