/*
 * Checks the catalog grid of the current book. Each unit's cell shows a score badge taken from the
 * recite info on the server, and one to three bars for the unit's length. The first test logs in
 * with the demo account, uploads a score string, and opens the catalog. It then checks the badges,
 * the bars, and what a unit click saves and starts. The second test points the saved info at a
 * downloaded book nobody has recited.
 */
package cn.dorvemex.feverenglish.book;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import cn.dorvemex.data.MySharedPreferences;
import cn.dorvemex.feverenglish.AppTestBase;
import cn.dorvemex.feverenglish.HomeActivity;
import cn.dorvemex.feverenglish.R;
import cn.dorvemex.http.MyUrlConnection;
import cn.dorvemex.myfile.FileFactory;

import org.junit.Test;

public class CatalogActivityTest extends AppTestBase {

	@Test
	public void catalogShowsServerBadgesAndLengthBars() {
		HomeActivity home = login(DEMO_PHONE, DEMO_PASSWORD);
		Reply put = new Reply();
		// The letters S, A and B become the badges of units 0, 1 and 2, in that order.
		MyUrlConnection.getInstance(app).updataReciteInfo("0", "SAB", put);
		// The upload must finish before the catalog opens, or the grid could show the old scores.
		await(put);
		GridView grid = openCatalog(home);
		assertEquals(3, grid.getAdapter().getCount());
		int[] badges = { R.drawable.score_s, R.drawable.score_a, R.drawable.score_b };
		// The expected number of selected bars for units 0, 1 and 2.
		int[] bars = { 1, 2, 1 };
		for (int i = 0; i < 3; i++) {
			View cell = grid.getAdapter().getView(i, null, grid);
			assertEquals(badges[i], shadowOf(cell.findViewById(R.id.viewScore).getBackground()).getCreatedFromResId());
			assertEquals(bars[i], bars(cell));
		}

		// Clicking position 2 must start ContentActivity for that unit and store the book file,
		// section address and position in the saved info.
		grid.performItemClick(null, 2, 2);
		Intent content = shadowOf(app).getNextStartedActivity();
		assertEquals(ContentActivity.class.getName(), content.getComponent().getClassName());
		assertEquals(2, content.getIntExtra("position", -1));
		MySharedPreferences sp = MySharedPreferences.getInstance(app);
		assertEquals("english900.rdg", sp.mSaveInfo.LastFilename);
		assertEquals(FileFactory.getInstance().getSectAdr(), sp.mSaveInfo.LastAddr);
		assertEquals(2, sp.mSaveInfo.position);
	}

	@Test
	public void longUnitGetsThreeBarsAndNoRecordNoBadge() {
		HomeActivity home = login(DEMO_PHONE, DEMO_PASSWORD);
		downloadBook("sunny4a.rdg");
		// the book Change book chose: one no user has recited yet
		MySharedPreferences sp = MySharedPreferences.getInstance(app);
		// Setting the book and file directly in the saved info stands for the choice made in the
		// change-book screen.
		sp.mSaveInfo.bookId = 99;
		sp.mSaveInfo.filename = "sunny4a.rdg";

		GridView grid = openCatalog(home);
		assertEquals(2, grid.getAdapter().getCount());
		View cell = grid.getAdapter().getView(0, null, grid);
		assertEquals(3, bars(cell));
		// Without a score the badge view has no background at all.
		assertEquals(null, cell.findViewById(R.id.viewScore).getBackground());
		// The score string holds one '0' for each of the book's two units.
		assertEquals("00", sp.mSaveInfo.Scroes);
	}

	/**
	 * Counts the three bar views whose background was made from catalog_level_sel.
	 */
	private static int bars(View cell) {
		int count = 0;
		for (int id : new int[] { R.id.viewLevel1, R.id.viewLevel2, R.id.viewLevel3 }) {
			if (shadowOf(cell.findViewById(id).getBackground()).getCreatedFromResId() == R.drawable.catalog_level_sel) {
				count++;
			}
		}
		return count;
	}
}
