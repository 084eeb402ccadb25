/*
 * Stand-in for the app's servers (part of the server stand-in): one request and its reply.
 * Parses the query, url-encoded and multipart/form-data bodies and cookies, and writes JSON.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Http {
	final HttpExchange ex;
	final String method, host, path;
	final Map<String, String> params = new LinkedHashMap<String, String>();
	final Map<String, String> fileNames = new LinkedHashMap<String, String>();
	final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();

	int code = 200;
	String type = "application/json; charset=utf-8";
	byte[] body = new byte[0];
	int off, len;

	Http(HttpExchange ex) throws IOException {
		this.ex = ex;
		method = ex.getRequestMethod();
		String h = ex.getRequestHeaders().getFirst("Host");
		h = h == null ? "" : h.toLowerCase();
		host = h.indexOf(':') >= 0 ? h.substring(0, h.indexOf(':')) : h;
		// URLs like ".../englishsquare//user.php/login" and encoded "index.php%3Fname%3Dx" occur
		String p = ex.getRequestURI().getPath().replaceAll("/{2,}", "/");
		int q = p.indexOf('?');
		if (q >= 0) {
			parseForm(p.substring(q + 1));
			p = p.substring(0, q);
		}
		path = p;
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null) {
			parseForm(raw);
		}
		byte[] in = readAll(ex.getRequestBody());
		String ct = ex.getRequestHeaders().getFirst("Content-Type");
		if (ct != null && ct.startsWith("multipart/form-data")) {
			parseMultipart(in, match(ct, "boundary=\"?([^\";]+)"));
		} else if (in.length > 0) {
			parseForm(new String(in, StandardCharsets.UTF_8));
		}
	}

	String p(String key) {
		String v = params.get(key);
		return v == null ? "" : v;
	}

	int num(String key) {
		try {
			return Integer.parseInt(p(key).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	String cookie(String name) {
		List<String> all = ex.getRequestHeaders().get("Cookie");
		if (all != null) {
			for (String line : all) {
				for (String c : line.split(";")) {
					String[] kv = c.trim().split("=", 2);
					if (kv.length == 2 && kv[0].equals(name)) {
						return kv[1];
					}
				}
			}
		}
		return null;
	}

	Http json(Object o) {
		body = toJson(o).getBytes(StandardCharsets.UTF_8);
		off = 0;
		len = body.length;
		return this;
	}

	void send() throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, len == 0 ? -1 : len);
		if (len > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(body, off, len);
		}
		ex.close();
	}

	private void parseForm(String s) {
		for (String pair : s.split("&")) {
			if (pair.length() > 0) {
				String[] kv = pair.split("=", 2);
				params.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
			}
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private void parseMultipart(byte[] in, String boundary) {
		String all = new String(in, StandardCharsets.ISO_8859_1);
		String sep = "--" + boundary;
		int at = all.indexOf(sep);
		while (at >= 0) {
			int start = at + sep.length();
			int next = all.indexOf("\r\n" + sep, start);
			if (next < 0 || all.startsWith("--", start)) {
				break;
			}
			String part = all.substring(start + 2, next);
			int split = part.indexOf("\r\n\r\n");
			String head = part.substring(0, split);
			String name = match(head, "name=\"([^\"]*)\"");
			String file = match(head, "filename=\"([^\"]*)\"");
			byte[] data = part.substring(split + 4).getBytes(StandardCharsets.ISO_8859_1);
			if (file != null) {
				files.put(name, data);
				fileNames.put(name, file);
			} else if (name != null) {
				params.put(name, new String(data, StandardCharsets.UTF_8));
			}
			at = next + 2;
		}
	}

	private static String match(String s, String regex) {
		Matcher m = Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(s);
		return m.find() ? m.group(1) : null;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	/** Map, List, String, Number, Boolean or null as JSON text. */
	static String toJson(Object o) {
		StringBuilder sb = new StringBuilder();
		if (o instanceof Map) {
			sb.append('{');
			Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) o).entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<?, ?> e = it.next();
				sb.append(toJson(String.valueOf(e.getKey()))).append(':').append(toJson(e.getValue()));
				sb.append(it.hasNext() ? "," : "");
			}
			sb.append('}');
		} else if (o instanceof List) {
			sb.append('[');
			for (int i = 0; i < ((List<?>) o).size(); i++) {
				sb.append(i > 0 ? "," : "").append(toJson(((List<?>) o).get(i)));
			}
			sb.append(']');
		} else if (o instanceof String) {
			sb.append('"');
			for (char c : ((String) o).toCharArray()) {
				if (c == '"' || c == '\\') {
					sb.append('\\').append(c);
				} else if (c < 0x20) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
			sb.append('"');
		} else {
			sb.append(String.valueOf(o));
		}
		return sb.toString();
	}

	/** The members of a flat JSON object (strings unescaped, other values as their text). */
	static Map<String, String> readFlatJson(String s) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		Matcher x = Pattern.compile("\"([^\"]+)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^,}\\s]+)").matcher(s);
		while (x.find()) {
			String v = x.group(3) != null ? x.group(3) : x.group(2);
			if (x.group(3) != null) {
				Matcher u = Pattern.compile("\\\\u([0-9a-fA-F]{4})").matcher(v);
				StringBuffer sb = new StringBuffer();
				while (u.find()) {
					u.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(u.group(1), 16))));
				}
				u.appendTail(sb);
				v = sb.toString().replace("\\n", "\n").replaceAll("\\\\(.)", "$1");
			}
			m.put(x.group(1), v);
		}
		return m;
	}
}
