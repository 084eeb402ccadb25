/*
 * Stand-in for the app's servers: the app server (srv.example), the files server (files.example),
 * on port 80, the user center (login.example) and the members service (members.example) on port
 * 443 with a self-signed key (server.p12, which the tests' JVM trusts), all on 127.0.0.1
 * (stubs/hosts maps the names). State lives in memory, seeded from stubs/server/data. Also starts
 * the v2 account service (AccountServer, port 8084, with the same key).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
	private static final char[] KEY_PASS = "stubpass".toCharArray();
	private static final Object LOCK = new Object();
	private static boolean started;

	public static synchronized void start() {
		if (home(StubServer.class) != StubServer.class) {
			onHome(StubServer.class, "start", new Class<?>[0]);
			return;
		}
		if (started) {
			return;
		}
		started = true;
		File data = new File(System.getProperty("stubs.dir", "stubs"), "server/data");
		try {
			seed(data);
			final Executor pool = Executors.newCachedThreadPool(new ThreadFactory() {
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "stub-server");
					t.setDaemon(true);
					return t;
				}
			});
			final List<HttpServer> servers = new ArrayList<HttpServer>();
			servers.add(bind(HttpServer.create(), 80));
			KeyStore ks = KeyStore.getInstance("PKCS12");
			FileInputStream in = new FileInputStream(new File(data, "server.p12"));
			ks.load(in, KEY_PASS);
			in.close();
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, KEY_PASS);
			final SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
			ssl.init(kmf.getKeyManagers(), null, null);
			jdkTlsReady(ssl);
			HttpsServer https = HttpsServer.create();
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			servers.add(bind(https, 443));
			// started from a daemon thread, the dispatcher threads are daemons too: serving alone
			// does not keep a JVM alive (main joins)
			Thread starter = new Thread(new Runnable() {
				public void run() {
					for (HttpServer s : servers) {
						if (s != null) {
							s.setExecutor(pool);
							s.start();
						}
					}
					AccountServer.start(ssl);
				}
			});
			starter.setDaemon(true);
			starter.start();
			starter.join();
		} catch (Exception e) {
			throw new IllegalStateException("server stand-in failed to start", e);
		}
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		Thread.currentThread().join();
	}

	/** The last code the members service sent to mobile, or null. */
	public static String lastSms(String mobile) {
		if (home(StubServer.class) != StubServer.class) {
			return (String) onHome(StubServer.class, "lastSms", new Class<?>[] {String.class}, mobile);
		}
		synchronized (LOCK) {
			return Members.lastSms.get(mobile);
		}
	}

	/** Changes what update.php/check answers. */
	public static void offerVersion(int versionCode, String versionName, String updateInfo, boolean force) {
		if (home(StubServer.class) != StubServer.class) {
			onHome(StubServer.class, "offerVersion", new Class<?>[] {int.class, String.class, String.class, boolean.class},
					versionCode, versionName, updateInfo, force);
			return;
		}
		synchronized (LOCK) {
			AppServer.version.put("versionCode", versionCode);
			AppServer.version.put("versionName", versionName);
			AppServer.version.put("updateInfo", updateInfo);
			AppServer.version.put("force", force);
		}
	}

	/**
	 * Robolectric loads test classes again in each sandbox class loader; every call goes to the copy
	 * of the system class loader, so one server and one state serve them all.
	 */
	static Class<?> home(Class<?> cls) {
		try {
			return Class.forName(cls.getName(), false, ClassLoader.getSystemClassLoader());
		} catch (ClassNotFoundException e) {
			return cls;
		}
	}

	static Object onHome(Class<?> cls, String name, Class<?>[] types, Object... args) {
		try {
			Method m = home(cls).getMethod(name, types);
			return m.invoke(null, args);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The JDK sets up its TLS tables on first use, and that fails while Robolectric's Conscrypt is
	 * the first security provider: set them up now, with Conscrypt put aside for that moment.
	 */
	private static void jdkTlsReady(SSLContext ssl) {
		Provider[] all = Security.getProviders();
		int at = 0;
		while (at < all.length && !all[at].getName().equals("Conscrypt")) {
			at++;
		}
		if (at < all.length) {
			Security.removeProvider("Conscrypt");
		}
		try {
			ssl.createSSLEngine();
		} finally {
			if (at < all.length) {
				Security.insertProviderAt(all[at], at + 1);
			}
		}
	}

	private static <T extends HttpServer> T bind(T server, int port) throws IOException {
		try {
			server.bind(new InetSocketAddress("127.0.0.1", port), 0);
		} catch (BindException e) {
			System.out.println("[srv] port " + port + " in use: the stand-in runs already");
			return null;
		}
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				serve(ex);
			}
		});
		return server;
	}

	private static void serve(HttpExchange ex) throws IOException {
		try {
			Http r = new Http(ex);
			Object out;
			synchronized (LOCK) {
				out = route(r);
				if (out == null) {
					r.code = 404;
					out = Members.err(404, "not found");
				}
				if (out != r) {
					r.json(out);
				}
			}
			System.out.println("[srv] " + r.method + " " + r.path + " -> " + r.code);
			r.send();
		} catch (IOException e) {
			ex.close(); // the client went away
		} catch (RuntimeException e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
			ex.close();
		}
	}

	private static Object route(Http r) {
		if (r.host.equals("login.example") && r.ex instanceof HttpsExchange) {
			return Members.userCenter(r);
		} else if (r.host.equals("members.example")) {
			return Members.members(r);
		} else if (r.host.equals("srv.example")) {
			return AppServer.handle(r);
		} else if (r.host.equals("files.example")) {
			return FileServer.handle(r);
		}
		return null;
	}

	private static void seed(File data) throws IOException {
		// users.txt: mobile, password, nick_name, gender, birthday, point_value (tab separated)
		for (String[] f : lines(new File(data, "users.txt"))) {
			Members.User u = Members.create(f[0], Members.md5(f[1]));
			u.profile.put("nick_name", f[2]);
			u.profile.put("gender", f[3]);
			u.profile.put("birthday", f[4]);
			u.profile.put("point_value", f[5]);
		}
		// sys_messages.txt: id, type, date "yyyy-MM-dd HH:mm" (China time), content
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		fmt.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
		for (String[] f : lines(new File(data, "sys_messages.txt"))) {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("id", Integer.parseInt(f[0]));
			m.put("type", Integer.parseInt(f[1]));
			try {
				m.put("date", fmt.parse(f[2]).getTime() / 1000);
			} catch (java.text.ParseException e) {
				throw new IOException(e);
			}
			m.put("content", f[3]);
			AppServer.sysMessages.add(m);
		}
		Map<String, String> v = Http.readFlatJson(new String(
				java.nio.file.Files.readAllBytes(new File(data, "version.json").toPath()), StandardCharsets.UTF_8));
		AppServer.version.put("versionCode", Integer.parseInt(v.get("versionCode")));
		AppServer.version.put("versionName", v.get("versionName"));
		AppServer.version.put("updateInfo", v.get("updateInfo"));
		AppServer.version.put("url", v.get("url"));
		AppServer.version.put("force", Boolean.parseBoolean(v.get("force")));
		File[] plain = new File(data, "files").listFiles();
		for (File f : plain == null ? new File[0] : plain) {
			FileServer.files.put(f.getName(), java.nio.file.Files.readAllBytes(f.toPath()));
		}
		AppServer.books = BookShelf.load(data);
		for (BookShelf.Book b : AppServer.books) {
			FileServer.files.put(b.fileName, b.rdg);
			FileServer.files.put(b.coverName, b.cover);
		}
	}

	/** the tab-separated fields of each line that is not empty or a # comment */
	private static List<String[]> lines(File f) throws IOException {
		List<String[]> out = new ArrayList<String[]>();
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			if (line.trim().length() > 0 && !line.startsWith("#")) {
				out.add(line.split("\t"));
			}
		}
		in.close();
		return out;
	}
}
