/*
 * Robolectric tests of the ranking screen reached from Home. The first test builds RankActivity
 * through an ActivityController from the intent Home started, so it can pause and resume it. It
 * then checks that the list is sorted by score and that the newly registered user is placed after
 * the demo user. The second test checks the offline toast and the empty list. answered waits for
 * the loading dialog to close after each request.
 */
package cn.dorvemex.feverenglish.myinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.dorvemex.feverenglish.AppTestBase;
import cn.dorvemex.feverenglish.HomeActivity;
import cn.dorvemex.feverenglish.R;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class RankActivityTest extends AppTestBase {

	@Test
	public void listsUsersByPointsWithTheCallersPlace() {
		HomeActivity home = register("13900070101");
		home.findViewById(R.id.layoutRank).performClick();
		// A controller is kept so the screen can be paused and resumed below.
		ActivityController<RankActivity> screen = Robolectric.buildActivity(RankActivity.class,
				shadowOf(app).getNextStartedActivity()).setup();
		RankActivity rank = screen.get();
		ListView list = (ListView) rank.findViewById(R.id.lstvRank);
		answered();
		// coming back fetches the ranking again, in place of the rows shown
		int users = list.getAdapter().getCount();
		// More than one user: the one just registered and others such as the demo user.
		assertTrue(users > 1);
		// Resuming fetches again; the count staying the same shows the new answer replaces the
		// rows rather than adding to them.
		screen.pause().resume();
		answered();
		assertEquals(users, list.getAdapter().getCount());
		assertEquals("总得分: 0", ((TextView) rank.findViewById(R.id.tvMyScore)).getText().toString());
		// The rank text is 1-based, so rank 5 means adapter index 4.
		int me = Integer.parseInt(((TextView) rank.findViewById(R.id.tvMyRank)).getText().toString()) - 1;
		int demo = -1;
		// Scores must not rise down the list; starting at the largest int lets the first row pass.
		int last = Integer.MAX_VALUE;
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// getView builds every row afresh, so rows that are off-screen are checked too.
			View row = adapter.getView(i, null, list);
			int score = Integer.parseInt(text(row, R.id.tvScore));
			assertTrue(score <= last);
			last = score;
			if (text(row, R.id.tvName).equals("小英")) {
				demo = i;
			}
			// medals for the first three, numbers from the fourth on
			assertEquals(i < 3 ? View.INVISIBLE : View.VISIBLE, row.findViewById(R.id.tvNumber).getVisibility());
			if (i == me) {
				// a user without a nickname
				assertEquals("未命名", text(row, R.id.tvName));
				assertEquals("0", text(row, R.id.tvScore));
			}
		}
		// The demo user is placed above the new user, who has score 0.
		assertTrue(demo >= 0 && demo < me);
	}

	@Test
	public void withoutNetworkSaysSo() {
		HomeActivity home = login(DEMO_PHONE, DEMO_PASSWORD);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		home.findViewById(R.id.layoutRank).performClick();
		RankActivity rank = next(RankActivity.class);
		assertEquals("网络未连接", toast());
		assertEquals(0, ((ListView) rank.findViewById(R.id.lstvRank)).getAdapter().getCount());
	}

	private void answered() {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !ShadowDialog.getLatestDialog().isShowing();
			}
		});
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
