/*
 * Robolectric tests of My works. openMyWorks logs in as the demo user and inserts one saved work
 * for uid 1001, pointing at the first unit's first section of the built-in book. It also writes
 * three small recording files where SoundFileCache expects them and opens the screen from Home.
 * One test opens the work and follows ContentActivity as it replays the recordings in order; the
 * other swipes the row open and deletes it. mRecordings is filled by openMyWorks and read by both
 * tests, so that call must come first.
 */
package cn.dorvemex.feverenglish.myinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.dorvemex.data.DataInfo;
import cn.dorvemex.data.MyDatabase;
import cn.dorvemex.feverenglish.AppTestBase;
import cn.dorvemex.feverenglish.HomeActivity;
import cn.dorvemex.feverenglish.R;
import cn.dorvemex.feverenglish.book.ContentActivity;
import cn.dorvemex.http.SoundFileCache;
import cn.dorvemex.myfile.FileFactory;

import com.open.listview.SlideView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class MyWorkActivityTest extends AppTestBase {
	/** The saved work's recordings (SoundFileCache.getPath makes their folder). */
	private final String[] mRecordings = new String[3];

	/** Logs in, saves a recited first dialogue of the built-in book (three recordings), opens My works. */
	private MyWorkActivity openMyWorks() throws Exception {
		HomeActivity home = login(DEMO_PHONE, DEMO_PASSWORD);
		// sectAdr is the first entry of the first unit's hls list in the book's catalog; the work
		// and its recordings share it.
		int sectAdr = FileFactory.getInstance().getCatalogJson().getJSONArray("uints").getJSONObject(0)
				.getJSONArray("hls").getInt(0);
		DataInfo.WorkInfo work = new DataInfo.WorkInfo();
		work.filename = "english900.rdg";
		work.sectAdr = sectAdr;
		work.name = "新英语900句";
		work.dialog = 1;
		// 1001 is the user id that the deletion test queries afterwards.
		work.uid = "1001";
		MyDatabase.getInstance(home).insertWork(work);
		for (int i = 0; i < 3; i++) {
			mRecordings[i] = SoundFileCache.getPath("english900", sectAdr, i);
			FileOutputStream out = new FileOutputStream(mRecordings[i]);
			// Each file starts with RIFF and ends with its own index, so the three files differ.
			out.write(new byte[] { 'R', 'I', 'F', 'F', (byte) i });
			out.close();
		}
		home.findViewById(R.id.layoutWork).performClick();
		return next(MyWorkActivity.class);
	}

	@Test
	public void openingAWorkReplaysItsRecordingsInOrder() throws Exception {
		MyWorkActivity works = openMyWorks();
		ListView list = (ListView) works.findViewById(R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getChildAt(0);
		// The row shows dialog followed by the work's dialog number, and the work's name below it.
		assertEquals("dialog1", ((TextView) row.findViewById(R.id.tvMsgType)).getText().toString());
		assertEquals("新英语900句", ((TextView) row.findViewById(R.id.tvMsgText)).getText().toString());

		list.performItemClick(row, 0, 0);
		ContentActivity content = next(ContentActivity.class);
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(View.GONE, content.findViewById(R.id.btnSkip).getVisibility());
		// The MediaPlayer sits two fields deep: mSoundPlay's mPlayer, then that object's own
		// mPlayer.
		Object player = ReflectionHelpers.getField(ReflectionHelpers.getField(content, "mSoundPlay"), "mPlayer");
		MediaPlayer mediaPlayer = ReflectionHelpers.getField(player, "mPlayer");
		// Each recording becomes the data source in turn and is playing; 500 ms of main-looper
		// time moves on to the next.
		for (int i = 0; i < 3; i++) {
			assertEquals(DataSource.toDataSource(mRecordings[i]), shadowOf(mediaPlayer).getDataSource());
			assertTrue(mediaPlayer.isPlaying());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		}
		assertFalse(mediaPlayer.isPlaying());
		// Another 5 seconds after the replay ends still bring up no dialog.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void slidingARowOpenDeletesTheWorkAndItsFiles() throws Exception {
		MyWorkActivity works = openMyWorks();
		ListView list = (ListView) works.findViewById(R.id.list);
		SlideView row = (SlideView) list.getChildAt(0);
		int y = row.getTop() + row.getHeight() / 2;
		// Unlike the messages test, all events share one time; the drag from x 250 to 100 is what
		// opens the row.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, y, 0));
		for (int x : new int[] { 230, 150, 100 }) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(row.getHodler().getWidth(), row.getScrollX());

		// Deleting removes the adapter row, the database entry for uid 1001 and the folder that
		// held the recordings.
		row.getHodler().performClick();
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(View.VISIBLE, works.findViewById(R.id.tvTip).getVisibility());
		assertTrue(MyDatabase.getInstance(works).queryWorks("1001").isEmpty());
		// The recordings' folder itself is gone, not only the files in it.
		assertFalse(new File(mRecordings[0]).getParentFile().exists());
	}
}
