/*
 * Robolectric tests of two screens. On the animated-removal list, tapped rows are removed only
 * after the button is pressed and the main looper runs, and the rows left are checked by reading
 * each row's shown sentence. On the tools screen, the back view finishes the activity.
 */
package cn.dorvemex.feverenglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import cn.dorvemex.feverenglish.myinfo.ToolActivity;
import cn.dorvemex.myfile.FileFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class AnimateDismissActivityTest extends AppTestBase {

	private static void tap(ListView list, int position) {
		// performItemClick needs the row view, found among the visible children by offsetting from
		// the first visible position.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
	}

	/** The label the row at that position shows. */
	private static String label(ListView list, int position) {
		FileFactory.Sentence shown = ReflectionHelpers.getField(
				list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.viewContent), "mSent");
		return shown.cn;
	}

	@Test
	public void tappedRowsAreRemovedAnimated() {
		AnimateDismissActivity activity = Robolectric.buildActivity(AnimateDismissActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.activity_animateremoval_listview);
		assertEquals(50, list.getCount());
		tap(list, 1);
		tap(list, 3);
		// Tapping row 3 twice still marks it only once: the count goes from 50 to 48, for rows 1
		// and 3.
		tap(list, 3);
		activity.findViewById(R.id.activity_animateremoval_button).performClick();
		// The count stays the same until the looper runs the removal.
		assertEquals(50, list.getCount());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(48, list.getCount());
		String[] expected = { "0", "2", "4", "5" };
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], label(list, i));
		}

		// the taps were cleared: the next removal takes only the new one, at the current positions
		tap(list, 1);
		activity.findViewById(R.id.activity_animateremoval_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(47, list.getCount());
		// Row 1 showed "2" after the first removal; removing it leaves "4" at position 1.
		assertEquals("4", label(list, 1));
	}

	@Test
	public void studyToolsBackCloses() {
		ToolActivity tools = Robolectric.buildActivity(ToolActivity.class).setup().get();
		tools.findViewById(R.id.tvBack).performClick();
		assertTrue(tools.isFinishing());
	}
}
