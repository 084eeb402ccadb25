/*
 * Checks the Home screen under Robolectric after a login: its cover, the sliding menu, the back
 * key, the continue button and score upload. Tests that change the saved book or scores keep the
 * controller from loginHome and pause and resume it, which makes Home use the new saved state.
 * Server records are read and written directly through MyUrlConnection by serverRecord and
 * putServerRecord, each blocking on a Reply. loginHome and decodeCover are static so that
 * ChangeBookActivityTest can reuse them.
 */
package cn.dorvemex.feverenglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import cn.dorvemex.data.MySharedPreferences;
import cn.dorvemex.feverenglish.book.ContentActivity;
import cn.dorvemex.feverenglish.myinfo.InformationActivity;
import cn.dorvemex.feverenglish.myinfo.MessageActivity;
import cn.dorvemex.feverenglish.myinfo.MyWorkActivity;
import cn.dorvemex.feverenglish.myinfo.RankActivity;
import cn.dorvemex.feverenglish.myinfo.SettingActivity;
import cn.dorvemex.http.MyUrlConnection;
import cn.dorvemex.myfile.FileFactory;

import com.open.slidingMenu.SlidingMenu;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class HomeActivityTest extends AppTestBase {

	@Test
	public void homeShowsBuiltInCoverAndMenuOpensScreens() throws Exception {
		HomeActivity home = login(DEMO_PHONE, DEMO_PASSWORD);
		Bitmap cover = ((BitmapDrawable) ((ImageView) home.findViewById(R.id.imgCover)).getDrawable()).getBitmap();
		assertTrue(cover.sameAs(decodeCover("english900")));
		// Comparing against a different book's cover shows that the first check does not pass for
		// any cover.
		assertFalse(cover.sameAs(decodeCover("books/sunny4a")));

		SlidingMenu menu = (SlidingMenu) home.findViewById(R.id.slidingMenu);
		int closed = menu.getScrollX();
		// A closed menu is scrolled aside, so its scrollX is positive; when it is open, scrollX is
		// 0.
		assertTrue(closed > 0);
		home.findViewById(R.id.btnMenu).performClick();
		// Idling the main looper for 300 ms lets the menu's scroll finish before its state is
		// read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertTrue(menu.isOpen());
		assertEquals(0, menu.getScrollX());
		int[] items = { R.id.layoutHead, R.id.layoutRank, R.id.layoutMessage, R.id.layoutWork, R.id.layoutSetting };
		Class<?>[] screens = { InformationActivity.class, RankActivity.class, MessageActivity.class,
				MyWorkActivity.class, SettingActivity.class };
		// Each menu row must start its own screen; rows and screens are paired by index.
		for (int i = 0; i < items.length; i++) {
			home.findViewById(items[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		}
		home.findViewById(R.id.btnMenu).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertFalse(menu.isOpen());
		assertEquals(closed, menu.getScrollX());
	}

	@Test
	public void continueOpensCatalogUnitAfterRestart() {
		ActivityController<HomeActivity> home = loginHome(this);
		home.get().findViewById(R.id.btnLastWork).performClick();
		// Before any unit has been opened, continue shows the missing-file toast and starts
		// nothing.
		assertEquals("上次学习的文件不存在", toast());
		assertEquals(null, shadowOf(app).getNextStartedActivity());
		GridView grid = openCatalog(home.get());
		// Opening unit 1 records its section address, which must be the same after the restart.
		grid.performItemClick(null, 1, 1);
		Intent content = shadowOf(app).getNextStartedActivity();
		assertEquals(ContentActivity.class.getName(), content.getComponent().getClassName());
		int unitAdr = FileFactory.getInstance().getSectAdr();
		assertTrue(unitAdr > 0);

		// the process ends and starts again
		home.pause().stop().destroy();
		// Releasing FileFactory and clearing both singletons makes the next getInstance calls
		// start from stored state, as in a new process.
		FileFactory.getInstance().release();
		ReflectionHelpers.setStaticField(MySharedPreferences.class, "mInstance", null);
		ReflectionHelpers.setStaticField(FileFactory.class, "mInstance", null);
		ActivityController<HomeActivity> restarted = Robolectric.buildActivity(HomeActivity.class).setup();
		restarted.get().findViewById(R.id.btnLastWork).performClick();
		content = shadowOf(app).getNextStartedActivity();
		assertEquals(ContentActivity.class.getName(), content.getComponent().getClassName());
		// The position extra must point back to unit 1, the unit opened before the restart.
		assertEquals(1, content.getIntExtra("position", -1));
		assertEquals(unitAdr, FileFactory.getInstance().getSectAdr());

		// a one-unit book chosen and its catalog shown, then continue: this book shows its own badges
		putServerRecord("SAB");
		downloadBook("sunny4b.rdg");
		MySharedPreferences sp = MySharedPreferences.getInstance(app);
		// The book is chosen by writing both its id and its filename into the saved info, then
		// resuming Home.
		sp.mSaveInfo.bookId = 6;
		sp.mSaveInfo.filename = "sunny4b.rdg";
		restarted.pause().resume();
		assertEquals(1, openCatalog(restarted.get()).getAdapter().getCount());
		restarted.get().findViewById(R.id.btnLastWork).performClick();
		assertEquals(ContentActivity.class.getName(), nextStarted().getComponent().getClassName());
		restarted.pause().resume();
		grid = openCatalog(restarted.get());
		int[] badges = { R.drawable.score_s, R.drawable.score_a, R.drawable.score_b };
		for (int i = 0; i < 3; i++) {
			// getView builds cells 0 to 2 directly, and their badges must come out as S, A and B
			// in that order.
			View cell = grid.getAdapter().getView(i, null, grid);
			assertEquals(badges[i], shadowOf(cell.findViewById(R.id.viewScore).getBackground()).getCreatedFromResId());
		}
	}

	@Test
	public void backTwiceExitsAndBackClosesOpenMenu() {
		HomeActivity home = login(DEMO_PHONE, DEMO_PASSWORD);
		SlidingMenu menu = (SlidingMenu) home.findViewById(R.id.slidingMenu);
		home.findViewById(R.id.btnMenu).performClick();
		back(home);
		// With the menu open, the first back only closes it, and no toast is shown.
		assertFalse(menu.isOpen());
		assertEquals(null, ShadowToast.getLatestToast());
		back(home);
		// The next back on the closed menu only warns; the one after it finishes the screen.
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(home.isFinishing());
		back(home);
		assertTrue(home.isFinishing());
	}

	@Test
	public void changedScoresUploadOnResumeOnly() throws Exception {
		ActivityController<HomeActivity> home = loginHome(this);
		openCatalog(home.get());
		final MySharedPreferences sp = MySharedPreferences.getInstance(app);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The condition waits until the saved score string has three letters.
				return sp.mSaveInfo.Scroes != null && sp.mSaveInfo.Scroes.length() == 3;
			}
		});
		// a recited unit changes its score letter
		final String scores = sp.mSaveInfo.Scroes.charAt(0) == 'S' ? "B00" : "S00";
		sp.mSaveInfo.Scroes = scores;
		home.pause().resume();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// mScoreFromHttp matching the new string marks the upload as done; the server
				// record for book 0 must then match it too.
				return scores.equals(sp.mSaveInfo.mScoreFromHttp);
			}
		});
		assertEquals(scores, serverRecord("0"));

		// unchanged scores are not sent again
		putServerRecord("A00");
		// The server value was changed without the app; if the unchanged scores were sent again on
		// resume, A00 would be overwritten.
		home.pause().resume();
		// When nothing is sent there is no state to poll, so the test waits a fixed half second.
		settle();
		assertEquals("A00", serverRecord("0"));

		// scores left from the old book are not sent under the book chosen next
		downloadBook("sunny4b.rdg");
		sp.mSaveInfo.Scroes = "S0B";
		sp.mSaveInfo.bookId = 6;
		sp.mSaveInfo.filename = "sunny4b.rdg";
		home.pause().resume();
		settle();
		// The new book's server record must not take the scores that were set before switching.
		assertNotEquals("S0B", serverRecord("6"));
	}

	@Test
	public void aBookWithoutCoverOpensWithTheFailureCover() throws Exception {
		ActivityController<HomeActivity> home = loginHome(this);
		byte[] book = Files.readAllBytes(new File(MyFactory.getApPath() + "english900.rdg").toPath());
		// The first UTF-16LE match of the quoted key is replaced by a key of the same length, so
		// the file keeps its layout but no cover entry is found.
		byte[] cover = "\"cover\"".getBytes("UTF-16LE");
		for (int at = 0;; at++) {
			if (Arrays.equals(cover, Arrays.copyOfRange(book, at, at + cover.length))) {
				System.arraycopy("\"cavor\"".getBytes("UTF-16LE"), 0, book, at, cover.length);
				break;
			}
		}
		Files.write(new File(MyFactory.getApPath() + "nocover.rdg").toPath(), book);
		MySharedPreferences.getInstance(app).mSaveInfo.filename = "nocover.rdg";
		home.pause().resume();
		ImageView img = (ImageView) home.get().findViewById(R.id.imgCover);
		// The failure drawable is shown, and the catalog still loads from the same file.
		assertEquals(R.drawable.fail_book, shadowOf(img.getDrawable()).getCreatedFromResId());
		assertTrue(openCatalog(home.get()).getAdapter().getCount() > 0);
	}

	/** Logs in and returns the controller of the Home screen that opens. */
	static ActivityController<HomeActivity> loginHome(final AppTestBase test) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.login_phone_number)).setText(DEMO_PHONE);
		((EditText) login.findViewById(R.id.login_password)).setText(DEMO_PASSWORD);
		login.findViewById(R.id.login).performClick();
		// A one-element array lets the anonymous Callable pass the started intent back out.
		final Intent[] started = new Intent[1];
		test.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				started[0] = shadowOf(test.app).getNextStartedActivity();
				return started[0] != null;
			}
		});
		// Home is built from the intent that Login started, so it receives whatever extras the
		// login put in it.
		return Robolectric.buildActivity(HomeActivity.class, started[0]).setup();
	}

	/** A book source's cover decoded the way the book reader decodes it. */
	static Bitmap decodeCover(String source) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// RGB_565 matches the app's decode; sameAs also compares the bitmap config, so a different
		// config would never match.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		return BitmapFactory.decodeFile("stubs/server/data/" + source + "/cover.png", options);
	}

	private void back(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** Gives a request that the last step may have sent half a second to arrive. */
	private void settle() {
		final long settled = System.currentTimeMillis() + 500;
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return System.currentTimeMillis() > settled;
			}
		});
	}

	private String serverRecord(String bookId) {
		Reply reply = new Reply();
		MyUrlConnection.getInstance(app).getReciteInfo(bookId, reply);
		// Blocks on the reply and reads the record the server holds for that book id.
		return await(reply).optString("record");
	}

	private void putServerRecord(String record) {
		Reply reply = new Reply();
		// Always writes under book id 0.
		MyUrlConnection.getInstance(app).updataReciteInfo("0", record, reply);
		await(reply);
	}
}
