/*
 * Robolectric tests of the messages screen for the demo account. open clicks Home's message entry
 * and waits until the loading dialog is hidden; texts idles the main looper and reads each shown
 * row's text. The first test checks that the server's messages show newest first, are stored once,
 * and are read back from the database when the network is gone. The second opens a row by a
 * sideways swipe and deletes it. MyDatabase is a singleton, so a restart is imitated by clearing
 * its instance field.
 */
package cn.dorvemex.feverenglish.myinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.dorvemex.data.MyDatabase;
import cn.dorvemex.feverenglish.AppTestBase;
import cn.dorvemex.feverenglish.HomeActivity;
import cn.dorvemex.feverenglish.R;
import cn.dorvemex.feverenglish.user.UsersUtil;

import com.open.listview.SlideView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class MessageActivityTest extends AppTestBase {
	private static final String NEWEST = "新学期开始啦！";
	private static final String MIDDLE = "新书上架";
	private static final String OLDEST = "欢迎来到发烧英语！";

	@Test
	public void messagesComeOnceNewestFirstAndStayAfterARestart() {
		HomeActivity home = login(DEMO_PHONE, DEMO_PASSWORD);
		MessageActivity screen = open(home);
		List<String> texts = texts(screen);
		// Three messages, newest first.
		assertEquals(3, texts.size());
		assertTrue(texts.get(0).startsWith(NEWEST));
		assertTrue(texts.get(1).startsWith(MIDDLE));
		assertTrue(texts.get(2).startsWith(OLDEST));
		// the last date is the newest message's, in seconds (2024-09-01 08:00 China time)
		assertEquals("1725148800", home.getSharedPreferences(UsersUtil.getUid(home), Context.MODE_PRIVATE)
				.getString("date", null));
		screen.finish();

		// Opening again after the first fetch shows the same three rows, so messages already
		// received are not added twice.
		assertEquals(texts, texts(open(home)));

		// a restart without network: the messages come from the database
		ReflectionHelpers.setStaticField(MyDatabase.class, "mInstance", null);
		// With no active network the screen shows a toast instead of fetching.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		home.findViewById(R.id.layoutMessage).performClick();
		MessageActivity offline = next(MessageActivity.class);
		assertEquals("网络未连接", toast());
		assertEquals(texts, texts(offline));
	}

	@Test
	public void slidingARowOpenAndDeletingItRemovesItFromTheDatabase() {
		HomeActivity home = login(DEMO_PHONE, DEMO_PASSWORD);
		MessageActivity screen = open(home);
		ListView list = (ListView) screen.findViewById(R.id.list);
		// Child 1 is the middle message.
		SlideView row = (SlideView) list.getChildAt(1);
		int y = row.getTop() + row.getHeight() / 2;
		long down = SystemClock.uptimeMillis();
		// A down at x 250 followed by moves to 230, 150 and 100 drags the row 150 px to the left.
		int[][] moves = { { MotionEvent.ACTION_DOWN, 250 }, { MotionEvent.ACTION_MOVE, 230 },
				{ MotionEvent.ACTION_MOVE, 150 }, { MotionEvent.ACTION_MOVE, 100 }, { MotionEvent.ACTION_UP, 100 } };
		for (int[] m : moves) {
			list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), m[0], m[1], y, 0));
		}
		// 500 ms lets the row's scroll finish; fully open means scrolled by the width of its
		// holder.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(row.getHodler().getWidth(), row.getScrollX());

		// Clicking the revealed holder deletes the row, taking the middle message out of both the
		// list and the database.
		row.getHodler().performClick();
		List<String> left = texts(screen);
		assertEquals(2, left.size());
		assertTrue(left.get(0).startsWith(NEWEST));
		assertTrue(left.get(1).startsWith(OLDEST));
		assertEquals(2, MyDatabase.getInstance(home).queryMessages(UsersUtil.getUid(home)).size());
		screen.finish();
		assertEquals(left, texts(open(home)));

		// deleting every row shows the tip instead of the list
		screen = open(home);
		list = (ListView) screen.findViewById(R.id.list);
		((SlideView) list.getChildAt(0)).getHodler().performClick();
		// Idling lets the list rebuild after the first delete, so child 0 is then the remaining
		// row.
		shadowOf(Looper.getMainLooper()).idle();
		((SlideView) list.getChildAt(0)).getHodler().performClick();
		// With no row left, the list is hidden and the tip is shown.
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.tvTip).getVisibility());
		assertEquals(0, MyDatabase.getInstance(home).queryMessages(UsersUtil.getUid(home)).size());
	}

	/** Opens the messages from Home's menu and waits for the server's answer. */
	private MessageActivity open(HomeActivity home) {
		home.findViewById(R.id.layoutMessage).performClick();
		MessageActivity screen = next(MessageActivity.class);
		// The loading dialog is shown while the server is asked, so its hiding marks the answer.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !ShadowDialog.getLatestDialog().isShowing();
			}
		});
		return screen;
	}

	/** The texts of the rows shown, top to bottom. */
	private List<String> texts(MessageActivity screen) {
		// Idles first so pending list updates reach the rows; only the children laid out are read.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) screen.findViewById(R.id.list);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			texts.add(((TextView) list.getChildAt(i).findViewById(R.id.tvMsgText)).getText().toString());
		}
		return texts;
	}
}
