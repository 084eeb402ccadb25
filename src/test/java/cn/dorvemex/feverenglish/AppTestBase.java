/*
 * Base for the app's Robolectric tests. Before a test class runs it starts StubServer, and before
 * each test it keeps the application and makes every ShadowMediaPlayer source report the same
 * media info. After each test it closes dialogs and connections and clears the singletons, so the
 * next test builds them again. waitFor idles the main looper and polls a condition for up to 15
 * seconds, and the waiting helpers and screen flows such as login, register and openCatalog are
 * built on it.
 */
package cn.dorvemex.feverenglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import cn.dorvemex.data.MyDatabase;
import cn.dorvemex.data.MySharedPreferences;
import cn.dorvemex.feverenglish.book.CatalogActivity;
import cn.dorvemex.feverenglish.tips.Tips;
import cn.dorvemex.feverenglish.user.UsersUtil;
import cn.dorvemex.http.DownloadFileRequest;
import cn.dorvemex.http.MyUrlConnection;
import cn.dorvemex.myfile.FileFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/**
 * The host's part for the tests: the server stand-in, the media player's media info, the app's
 * singletons reset after each test, and helpers that drive screens the way the app joins them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	public static final String DEMO_PHONE = "13800138000";
	public static final String DEMO_PASSWORD = "123456";
	public static final String NEW_PASSWORD = "abc_123";
	protected Application app;

	@BeforeClass
	public static void startServer() {
		// Runs once per test class, before any of its tests.
		StubServer.start();
	}

	@Before
	public void setUpHost() {
		app = RuntimeEnvironment.getApplication();
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
				// Every data source reports a 500 ms duration and a preparation delay of 0.
				return new ShadowMediaPlayer.MediaInfo(500, 0);
			}
		});
	}

	@After
	public void resetSingletons() {
		// a Tips dialog left open closes in its own test: its dismissal stops the shared timer
		Tips.MyDialog.close();
		// Runs what closing the dialog posted to the main looper before the singletons are torn
		// down.
		shadowOf(Looper.getMainLooper()).idle();
		// The static field is read directly, so a connection is closed only if one exists.
		MyUrlConnection connection = ReflectionHelpers.getStaticField(MyUrlConnection.class, "mInstance");
		if (connection != null) {
			connection.close();
		}
		// Released before its mInstance is cleared below, while the reference is still held.
		FileFactory.getInstance().release();
		for (Class<?> singleton : new Class<?>[] { MySharedPreferences.class, MyDatabase.class, FileFactory.class }) {
			// Nulling mInstance makes each singleton's next use, in a later test, start from a new
			// object.
			ReflectionHelpers.setStaticField(singleton, "mInstance", null);
		}
		UsersUtil.cleanUserInfo(app);
		MyUrlConnection.setAccessToken(null);
	}

	/** Runs the main looper until the condition holds (network replies arrive on other threads). */
	protected void waitFor(Callable<Boolean> condition) {
		// 15 s of wall-clock time; the looper is idled before each check so that main-thread
		// callbacks posted by those replies run.
		long end = System.currentTimeMillis() + 15000;
		try {
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call()) {
					return;
				}
				// Sleeps between checks so other threads can make progress.
				Thread.sleep(20);
			}
		} catch (Exception e) {
			// An exception from the condition or the sleep fails the test as an AssertionError
			// wrapping it.
			throw new AssertionError(e);
		}
		fail("timed out");
	}

	/** Waits for the next activity started and returns its intent. */
	protected Intent nextStarted() {
		final Intent[] started = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// getNextStartedActivity removes the intent it returns from the shadow's queue, so
				// each call sees a later start.
				started[0] = shadowOf(app).getNextStartedActivity();
				return started[0] != null;
			}
		});
		return started[0];
	}

	/** Waits for the next activity started and creates it from its intent. */
	protected <T extends Activity> T next(Class<T> cls) {
		Intent started = nextStarted();
		// Fails if the started activity is of another class.
		assertEquals(cls.getName(), started.getComponent().getClassName());
		// Built from the intent so its extras reach the activity, then taken through setup's
		// lifecycle.
		return Robolectric.buildActivity(cls, started).setup().get();
	}

	/** Waits for a toast and returns its text. */
	protected String toast() {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Any toast counts, including one shown earlier in the same test.
				return ShadowToast.getLatestToast() != null;
			}
		});
		return ShadowToast.getTextOfLatestToast();
	}

	/** Logs in from the launcher screen and returns the Home screen it opens. */
	protected HomeActivity login(String phone, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.login_phone_number)).setText(phone);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		// next waits for the login reply to start Home and fails after 15 s.
		login.findViewById(R.id.login).performClick();
		HomeActivity home = next(HomeActivity.class);
		assertNotNull(home);
		return home;
	}

	/** Registers a new number from the login screen (the code read from the server's log); returns Home. */
	protected HomeActivity register(final String phone) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.user_register).performClick();
		RegisterActivity register = next(RegisterActivity.class);
		((EditText) register.findViewById(R.id.register_phone_number)).setText(phone);
		register.findViewById(R.id.get_identify_code).performClick();
		final View toPassword = register.findViewById(R.id.register_goto_input_password);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits both for the code the server logged and for the next-step view to become
				// clickable.
				return StubServer.lastSms(phone) != null && toPassword.isClickable();
			}
		});
		((EditText) register.findViewById(R.id.register_identify_code)).setText(StubServer.lastSms(phone));
		toPassword.performClick();
		((EditText) register.findViewById(R.id.register_password)).setText(NEW_PASSWORD);
		register.findViewById(R.id.register_finish).performClick();
		return next(HomeActivity.class);
	}

	/** Keeps the reply of a MyUrlConnection call, or its error. */
	public static class Reply implements MyUrlConnection.UrlListener {
		Object result;
		String error;

		public void onResult(Object result) {
			this.result = result;
		}

		public void onError(String err) {
			// A null error is stored as an empty string, so await still sees that an error
			// arrived.
			error = err == null ? "" : err;
		}
	}

	/** Waits for the call's reply; it must not be an error. */
	protected JSONObject await(final Reply reply) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Both fields stay null until one of the callbacks runs.
				return reply.result != null || reply.error != null;
			}
		});
		// Fails with the error text when the call failed.
		assertNull(reply.error);
		// The cast expects the reply to be a JSON object.
		return (JSONObject) reply.result;
	}

	/** Downloads the server's book file into the app's folder, the way Change book does. */
	protected void downloadBook(String file) {
		Download download = new Download();
		// Downloads into the app's folder; the result path must be that folder plus the file name.
		MyUrlConnection.getInstance(app).downloadZipFile(MyFactory.getApPath(),
				"http://files.example/books/" + file, download);
		awaitEnd(download);
		assertNull(download.error);
		assertEquals(MyFactory.getApPath() + file, download.path);
	}

	/** Keeps the end of one download. */
	public static class Download implements DownloadFileRequest.DownLoadListener {
		/**
		 * volatile because the listener may run on download threads while waitFor polls on the
		 * test thread.
		 */
		public volatile String path, error;

		public void onResult(String result) {
			path = result;
		}

		public void onError(String err) {
			error = err;
		}

		public void onProgress(int curPos, int fileSize) {
		}
	}

	protected void awaitEnd(final Download download) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return download.path != null || download.error != null;
			}
		});
	}

	/** Home → cover → Catalog: its grid once the units are loaded. */
	protected GridView openCatalog(HomeActivity home) {
		home.findViewById(R.id.imgCover).performClick();
		CatalogActivity catalog = next(CatalogActivity.class);
		final GridView grid = (GridView) catalog.findViewById(R.id.gridCatalog);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The grid's adapter being set marks the units as loaded and ends the wait.
				return grid.getAdapter() != null;
			}
		});
		return grid;
	}

	/**
	 * A server on this machine that answers each of its next connections with that reply as it
	 * is, once the request has come in; returns its address.
	 */
	protected static String rawServer(final int connections, final byte[] reply) throws IOException {
		// Port 0 picks a free port; the backlog equals the number of connections, and the socket
		// listens on loopback only.
		final ServerSocket server = new ServerSocket(0, connections, InetAddress.getByName("127.0.0.1"));
		new Thread() {
			public void run() {
				try {
					for (int i = 0; i < connections; i++) {
						Socket s = server.accept();
						BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
						// Reads header lines up to the blank line that ends them, so the reply
						// goes out only after the request.
						while (in.readLine().length() > 0) {
						}
						s.getOutputStream().write(reply);
						s.close();
					}
					// The server socket closes after the given number of connections.
					server.close();
				} catch (IOException e) {
				}
			}
		}.start();
		// Returned while the thread waits; the socket already listens, so clients can connect at
		// once.
		return "http://127.0.0.1:" + server.getLocalPort() + "/";
	}

	/** Another app's activity answering the filter, installed in the package manager. */
	protected void install(ComponentName activity, IntentFilter filter) throws Exception {
		// The default category is added because implicit intents passed to startActivity match
		// only filters that include it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The activity is registered first, then its filter, so resolving the filter's intents
		// finds it.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, filter);
	}
}
