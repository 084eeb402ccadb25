/*
 * Stand-in for the files server (http://files.example): serves covers, book files, the apk and
 * uploaded files by name, with byte ranges, and stores multipart uploads.
 */
package stubserver;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class FileServer {
	static final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	static int uploads;

	static Object handle(Http r) {
		String name = r.path.substring(r.path.lastIndexOf('/') + 1);
		if (name.equals("index.php") && r.p("action").equals("upload")) {
			return upload(r);
		}
		if (name.equals("index.php")) {
			name = r.p("name");
		}
		byte[] data = files.get(name);
		if (data == null) {
			r.code = 404;
			return Members.err(404, "文件不存在");
		}
		r.type = type(name);
		r.body = data;
		r.off = 0;
		r.len = data.length;
		String range = r.ex.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes=")) {
			String[] ab = range.substring(6).split("-", 2);
			long a = Long.parseLong(ab[0].trim());
			long b = ab.length > 1 && ab[1].trim().length() > 0 ? Long.parseLong(ab[1].trim()) : data.length - 1;
			b = Math.min(b, data.length - 1);
			if (a > b) {
				r.code = 416;
				r.ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
				r.len = 0;
				return r;
			}
			r.code = 206;
			r.off = (int) a;
			r.len = (int) (b - a + 1);
			r.ex.getResponseHeaders().set("Content-Range", "bytes " + a + "-" + b + "/" + data.length);
		}
		r.ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		return r;
	}

	private static Object upload(Http r) {
		byte[] data = r.files.get("userfile");
		if (Members.byToken(r.p("access_token")) == null) {
			r.code = 403;
			return Members.err(7009, "登录已失效");
		}
		if (data == null) {
			r.code = 400;
			return Members.err(1002, "参数错误");
		}
		String original = r.fileNames.get("userfile");
		int dot = original.lastIndexOf('.');
		String name = r.p("type") + "_" + (++uploads) + (dot >= 0 ? original.substring(dot) : "");
		files.put(name, data);
		Map<String, Object> file = new LinkedHashMap<String, Object>();
		file.put("fullpath", "http://files.example/index.php?name=" + name);
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("userfile", file);
		return m;
	}

	static String type(String name) {
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		if (ext.equals("png") || ext.equals("gif")) {
			return "image/" + ext;
		}
		if (ext.equals("jpg") || ext.equals("jpeg")) {
			return "image/jpeg";
		}
		if (ext.equals("mp3")) {
			return "audio/mpeg";
		}
		if (ext.equals("apk")) {
			return "application/vnd.android.package-archive";
		}
		return "application/octet-stream";
	}
}
