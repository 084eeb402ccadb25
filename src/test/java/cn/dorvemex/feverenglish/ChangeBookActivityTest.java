/*
 * Drives the book-changing screen under Robolectric: each test reaches it from a logged-in Home
 * screen through openChangeBook, then filters, pages, scans or downloads books and checks the
 * grid, the database and the saved choice. Every step is an action on a view followed by a
 * condition passed to waitFor, because the list reloads and downloads complete later than the
 * click. download and stored work as a pair: a download counts as done only when the book row
 * count matches, and stored reads that count on a separate read-only connection. Grid contents are
 * read from the laid-out child views through names, not from the adapter's data.
 */
package cn.dorvemex.feverenglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.dorvemex.data.DataInfo.BookInfo;
import cn.dorvemex.data.MyDatabase;
import cn.dorvemex.data.MySharedPreferences;
import cn.zallavel.pulltorefresh.PullToRefreshGridView;
import cn.zallavel.zxing.demo.CaptureActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class ChangeBookActivityTest extends AppTestBase {

	@Test
	public void filterDownloadAndChooseBookThenHomeShowsItsCover() {
		// The controller is kept, not just the activity, so Home can later be paused and resumed
		// to reload the cover of the chosen book.
		ActivityController<HomeActivity> home = HomeActivityTest.loginHome(this);
		// a database made before: grades and publishers under one unique id
		String file = ReflectionHelpers.getField(MyDatabase.getInstance(app), "mFilename");
		SQLiteDatabase old = SQLiteDatabase.openDatabase(file, null, SQLiteDatabase.OPEN_READWRITE);
		// The grade table is recreated with a unique id before the screen opens, so the filter
		// lists the screen stores must be written into this stricter table.
		old.execSQL("DROP TABLE grade");
		old.execSQL("CREATE TABLE grade(id int unique,name varchar(64),type int)");
		old.close();
		// Clearing the singleton makes the next getInstance open the altered file afresh instead
		// of reusing an instance created earlier.
		ReflectionHelpers.setStaticField(MyDatabase.class, "mInstance", null);
		ChangeBookActivity changeBook = openChangeBook(home.get());
		final GridView grid = grid(changeBook);
		// The first page holds 10 books, with the built-in book first.
		assertEquals(10, grid.getAdapter().getCount());
		assertEquals("新英语900句", names(grid).get(0));

		changeBook.findViewById(R.id.tvGrade).performClick();
		ListView conditions = (ListView) changeBook.findViewById(R.id.listCondition);
		// The grade list has three entries; position 2 picks the third, and its name becomes the
		// label's text.
		assertEquals(3, conditions.getAdapter().getCount());
		conditions.performItemClick(null, 2, 2);
		assertEquals("4 年级", ((TextView) changeBook.findViewById(R.id.tvGrade)).getText().toString());
		waitForNames(grid, "阳光英语 四年级上册", "快乐英语 四年级", "阳光英语 四年级下册", "快乐英语 四年级下册",
				"阳光阅读 四年级", "快乐故事 四年级");
		changeBook.findViewById(R.id.tvPublish).performClick();
		// The same ListView now lists publishers; position 1 narrows the six grade-4 books to
		// three, so the two filters apply together.
		conditions.performItemClick(null, 1, 1);
		waitForNames(grid, "阳光英语 四年级上册", "阳光英语 四年级下册", "阳光阅读 四年级");
		// both filter lists were stored, the "all" entries included
		assertEquals(3, MyDatabase.getInstance(app).queryGrades().size());
		assertEquals(3, MyDatabase.getInstance(app).queryPublishs().size());

		// Taken before the click, so the time column of the stored book must have been written
		// during this download.
		long before = System.currentTimeMillis();
		// storedBooks is 1 because this is the first book row.
		View cell = download(grid, 0, 1);
		assertTrue(stored("SELECT time FROM book") >= before);
		assertEquals("下载 100%", ((TextView) cell.findViewById(R.id.tvProgress)).getText().toString());
		assertTrue(MyFactory.exist("sunny4a.rdg"));
		// The stored id 2 and filename tie the row to the first book of the filtered list.
		BookInfo stored = MyDatabase.getInstance(app).queryBooks(0, 0).get(0);
		assertEquals(2, stored.id);
		assertEquals("sunny4a.rdg", stored.filename);

		// A click on a cell that is already downloaded chooses the book instead of downloading it
		// again; tvSelected marks the choice.
		grid.performItemClick(cell, 0, 0);
		assertEquals(View.VISIBLE, cell.findViewById(R.id.tvSelected).getVisibility());
		changeBook.findViewById(R.id.tvBack).performClick();
		assertTrue(changeBook.isFinishing());
		home.pause().resume();
		Bitmap cover = ((BitmapDrawable) ((ImageView) home.get().findViewById(R.id.imgCover)).getDrawable()).getBitmap();
		// decodeCover decodes the same source with the reader's settings, so sameAs can match
		// pixel for pixel.
		assertTrue(cover.sameAs(HomeActivityTest.decodeCover("books/sunny4a")));
		assertEquals(2, MySharedPreferences.getInstance(app).mSaveInfo.bookId);

		// the downloaded book now comes from the local database, chosen, right after the built-in one
		GridView again = grid(openChangeBook(home.get()));
		assertEquals(Arrays.asList("新英语900句", "阳光英语 四年级上册", "阳光英语 三年级上册"), names(again).subList(0, 3));
		assertEquals(View.VISIBLE, again.getChildAt(1).findViewById(R.id.tvSelected).getVisibility());
		// The count stays at 10, so listing the local book does not make the first page longer.
		assertEquals(10, again.getAdapter().getCount());
	}

	@Test
	public void pullUpLoadsNextPageThenSaysNoMore() {
		ChangeBookActivity changeBook = openChangeBook(login(DEMO_PHONE, DEMO_PASSWORD));
		final GridView grid = grid(changeBook);
		assertEquals(10, grid.getAdapter().getCount());
		// A pull past the end loads the second page: 10 + 3 = 13 books.
		pullUp(changeBook);
		assertEquals(13, grid.getAdapter().getCount());
		// Selecting position 12 lays out the last cells; names only sees a book once its cell has
		// been laid out.
		grid.setSelection(12);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return names(grid).contains("快乐故事 四年级");
			}
		});
		// A second pull finds nothing more, so the count stays 13 and the tip dialog appears, then
		// closes itself.
		pullUp(changeBook);
		assertEquals(13, grid.getAdapter().getCount());
		waitForDialog("没有了，请期待更多的课本吧！");

		// a download from the second page, then filters: the next download in the shorter list works
		download(grid, 10, 1);
		changeBook.findViewById(R.id.tvGrade).performClick();
		ListView conditions = (ListView) changeBook.findViewById(R.id.listCondition);
		// Grade position 1 leaves six books; the count is polled because the list is replaced some
		// time after the click.
		conditions.performItemClick(null, 1, 1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return grid.getAdapter().getCount() == 6;
			}
		});
		changeBook.findViewById(R.id.tvPublish).performClick();
		conditions.performItemClick(null, 2, 2);
		waitForNames(grid, "快乐英语 三年级", "快乐英语 三年级下册", "快乐故事 三年级");
		// storedBooks 2 shows that a cell from the filtered list downloads, even though the
		// earlier download came from a list that was replaced.
		download(grid, 0, 2);
	}

	@Test
	public void scannedBarcodeListsItsBookAndUnknownCodeSaysNoBook() {
		ChangeBookActivity changeBook = openChangeBook(login(DEMO_PHONE, DEMO_PASSWORD));
		GridView grid = grid(changeBook);
		// a book downloaded and, after a second download, chosen before the scan; then the scanned
		// book is downloaded and chosen
		View cell = download(grid, 2, 1);
		download(grid, 3, 2);
		grid.performItemClick(cell, 2, 2);
		assertEquals(View.VISIBLE, cell.findViewById(R.id.tvSelected).getVisibility());
		// The scan replaces the list with the single book that has this code.
		scan(changeBook, "9787532100033");
		waitForNames(grid, "阳光英语 三年级上册");
		// This is the third stored row; choosing it sets the saved bookId to 1.
		cell = download(grid, 0, 3);
		grid.performItemClick(cell, 0, 0);
		assertEquals(View.VISIBLE, cell.findViewById(R.id.tvSelected).getVisibility());
		assertEquals(1, MySharedPreferences.getInstance(app).mSaveInfo.bookId);
		// An unknown code shows the no-book tip and leaves the previous one-book list unchanged.
		scan(changeBook, "9780000000002");
		waitForDialog("不好意思，没有发现你需要的课本");
		assertEquals(Arrays.asList("阳光英语 三年级上册"), names(grid));
	}

	/** Scans the code with CaptureActivity started from the barcode button and hands its result back. */
	private void scan(ChangeBookActivity changeBook, String code) {
		changeBook.findViewById(R.id.layouBarcode).performClick();
		Intent started = shadowOf(changeBook).peekNextStartedActivityForResult().intent;
		// Request code 0 is checked so that the result handed back later answers the request the
		// screen made.
		assertEquals(0, shadowOf(changeBook).peekNextStartedActivityForResult().requestCode);
		// The capture screen is built from the exact intent the change-book screen started.
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, started).setup().get();
		Camera camera = ReflectionHelpers.getField(capture, "mCamera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The barcode is drawn at the preview size, so each matrix cell maps to one luma byte of
		// the frame.
		BitMatrix matrix = new EAN13Writer().encode(code, BarcodeFormat.EAN_13, size.width, size.height);
		// This is a YUV 4:2:0 buffer: width*height luma bytes plus half as many chroma bytes, so
		// 640x480 gives 460800 bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// A value of 0x80 makes the chroma neutral; the loop below overwrites only the luma plane.
		Arrays.fill(frame, (byte) 0x80);
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				// Bars become dark (0x10) and gaps light (0xF0), giving the decoder strong
				// contrast.
				frame[y * size.width + x] = (byte) (matrix.get(x, y) ? 0x10 : 0xF0);
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);
		assertTrue(capture.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
		Intent result = shadowOf(capture).getResultIntent();
		assertEquals(code, result.getStringExtra("result"));
		// getNextStartedActivityForResult takes the start that peek only inspected, and
		// receiveResult delivers the scanned code to the screen.
		shadowOf(changeBook).receiveResult(shadowOf(changeBook).getNextStartedActivityForResult().intent,
				Activity.RESULT_OK, result);
	}

	private ChangeBookActivity openChangeBook(HomeActivity home) {
		home.findViewById(R.id.tvChangeBook).performClick();
		ChangeBookActivity changeBook = next(ChangeBookActivity.class);
		final GridView grid = grid(changeBook);
		// The screen is ready once more than one book is listed and at least one cell is laid out,
		// so callers can read names and click cells at once.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return grid.getAdapter().getCount() > 1 && grid.getChildCount() > 0;
			}
		});
		return changeBook;
	}

	/** Drags the grid up by 150 px once it can scroll no further. */
	private void pullUp(ChangeBookActivity changeBook) {
		PullToRefreshGridView pull = (PullToRefreshGridView) changeBook.findViewById(R.id.prgridBook);
		final GridView grid = pull.getRefreshableView();
		// The grid is selected to its last item and waited on until canScrollList(1) is false, so
		// an upward drag is read as a pull, not a scroll.
		grid.setSelection(grid.getAdapter().getCount() - 1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !grid.canScrollList(1);
			}
		});
		long t = SystemClock.uptimeMillis();
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
		// All events share one timestamp; the moves go from 280 up to 150 in 10 px steps, so the
		// drag arrives as a series of moves rather than a single jump.
		for (int y = 280; y >= 150; y -= 10) {
			pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 150, 0));
	}

	/** Taps the book at that grid position and waits until its download is done and stored. */
	private View download(GridView grid, int position, final int storedBooks) {
		// The child index is the adapter position minus the first visible one, so position 10 with
		// first visible 8 is child 2.
		final View cell = grid.getChildAt(position - grid.getFirstVisiblePosition());
		grid.performItemClick(cell, position, position);
		// This label right after the click shows that the click started a download rather than
		// choosing the book.
		assertEquals("下载 ...", ((TextView) cell.findViewById(R.id.tvProgress)).getText().toString());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// stored returns -1 while the app's connection is still open, so the count cannot
				// match before the download thread has finished with the database.
				return cell.findViewById(R.id.layoutProgress).getVisibility() == View.INVISIBLE
						&& stored("SELECT count(*) FROM book") == storedBooks;
			}
		});
		return cell;
	}

	/** A number from the database, read on a connection of its own once the download thread has closed the app's; else -1. */
	private long stored(String sql) {
		MyDatabase database = MyDatabase.getInstance(app);
		// The connection is reached through the mSqLite field and then its mDb field, to see
		// whether the app still holds it open.
		SQLiteDatabase shared = ReflectionHelpers.getField(ReflectionHelpers.getField(database, "mSqLite"), "mDb");
		if (shared != null && shared.isOpen()) {
			// -1 never equals a row count, so the waiting caller keeps polling.
			return -1;
		}
		String file = ReflectionHelpers.getField(database, "mFilename");
		SQLiteDatabase db = SQLiteDatabase.openDatabase(file, null, SQLiteDatabase.OPEN_READONLY);
		try {
			return DatabaseUtils.longForQuery(db, sql, null);
		} finally {
			db.close();
		}
	}

	private static GridView grid(ChangeBookActivity changeBook) {
		return ((PullToRefreshGridView) changeBook.findViewById(R.id.prgridBook)).getRefreshableView();
	}

	private void waitForNames(final GridView grid, String... expected) {
		final List<String> want = Arrays.asList(expected);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Both checks are needed: names sees only laid-out children, and the adapter count
				// rules out further books that are not laid out.
				return names(grid).equals(want) && grid.getAdapter().getCount() == want.size();
			}
		});
	}

	/** The names of the books the grid shows. */
	private static List<String> names(GridView grid) {
		// Only visible children are read, so for a long list this is its laid-out part.
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < grid.getChildCount(); i++) {
			names.add(((TextView) grid.getChildAt(i).findViewById(R.id.tvName)).getText().toString());
		}
		return names;
	}

	/** Waits for the tip dialog with that message, then for its own dismissal after two seconds. */
	private void waitForDialog(final String message) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Dialog dialog = ShadowDialog.getLatestDialog();
				// Before the tip appears, the latest dialog may be null or a dialog that has no
				// tips_message view.
				TextView text = dialog == null ? null : (TextView) dialog.findViewById(R.id.tips_message);
				return text != null && dialog.isShowing() && message.equals(text.getText().toString());
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The second wait keeps the next step from running while this tip is still
				// showing.
				return !ShadowDialog.getLatestDialog().isShowing();
			}
		});
	}
}
