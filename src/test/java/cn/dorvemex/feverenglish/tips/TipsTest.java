/*
 * Checks that showing a second Tips dialog while one is up leaves the latest dialog showing, and
 * that the listener passed with it is told exactly once, after that dialog has closed itself. The
 * main looper is idled after each step so work posted to it runs before the count is checked.
 */
package cn.dorvemex.feverenglish.tips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import cn.dorvemex.feverenglish.AppTestBase;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class TipsTest extends AppTestBase {

	@Test
	public void aDialogShownOverAnotherClosesItselfAndTellsItsListenerOnce() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final int[] told = new int[1];
		// The first dialog has a null listener, so it alone can never raise the count; any call
		// seen later comes from the second dialog's listener.
		Tips.MyDialog.show(activity, Tips.MyDialog.DIALOG_NO_BOOK, null);
		Tips.MyDialog.show(activity, Tips.MyDialog.DIALOG_WAIT_BOOKS, new Tips.DialogDismissListener() {
			public void dismiss() {
				told[0]++;
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		// Zero here shows the listener is not called just because the second dialog replaced the
		// first.
		assertEquals(0, told[0]);
		final Dialog shown = ShadowDialog.getLatestDialog();
		assertTrue(shown.isShowing());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !shown.isShowing();
			}
		});
		// The looper is idled again after the dialog closes, so a dismissal callback posted to it
		// has run before the count is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, told[0]);
	}
}
