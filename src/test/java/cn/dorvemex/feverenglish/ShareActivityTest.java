/*
 * Checks the share popup. Share buttons send the saved result image to an app that accepts image
 * sends, and buttons whose app is missing show a tips dialog. A touch outside the panel closes the
 * activity, while a touch inside leaves it open. Every button tap finishes the activity, so each
 * case builds a fresh ShareActivity.
 */
package cn.dorvemex.feverenglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ShareActivityTest extends AppTestBase {

	/** The result page saves its image here before btnShare opens the share popup. */
	private File saveResultImage() throws Exception {
		// The file lives under the app path under ShareActivity.Sharefile, the same location
		// ShareActivity reads from.
		File image = new File(MyFactory.getApPath() + ShareActivity.Sharefile);
		FileOutputStream out = new FileOutputStream(image);
		// A small 40 by 30 PNG is enough for the share intent to carry a real file.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return image;
	}

	private ShareActivity share() {
		return Robolectric.buildActivity(ShareActivity.class, new Intent(app, ShareActivity.class)).setup().get();
	}

	@Test
	public void qqAndQZoneGetTheResultImage() throws Exception {
		File image = saveResultImage();
		ComponentName qq = new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.JumpActivity");
		IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
		send.addDataType("image/*");
		install(qq, send);

		// Each pair holds a button id and the "cflag" extra that button's intent must carry: 2 for
		// one button and 1 for the other.
		int[][] buttonsAndFlags = { { R.id.btnQQ, 2 }, { R.id.btnQQSpace, 1 } };
		for (int[] buttonAndFlag : buttonsAndFlags) {
			ShareActivity activity = share();
			activity.findViewById(buttonAndFlag[0]).performClick();
			assertTrue(activity.isFinishing());
			Intent started = nextStarted();
			assertEquals("com.tencent.mobileqq", started.getPackage());
			assertEquals(Uri.fromFile(image), started.getParcelableExtra(Intent.EXTRA_STREAM));
			assertEquals(buttonAndFlag[1], started.getIntExtra("cflag", 0));
		}
	}

	@Test
	public void weChatMissingSaysSo() throws Exception {
		// No app is installed for these two buttons, so both take the missing-app branch.
		saveResultImage();
		for (int button : new int[] { R.id.btnWeixin, R.id.btnWeixinFriends }) {
			ShareActivity activity = share();
			activity.findViewById(button).performClick();
			assertTrue(activity.isFinishing());
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			assertEquals("微信未安装", ((TextView) dialog.findViewById(R.id.tips_message)).getText().toString());
			// Each dialog is dismissed before the next button is tried, so only the newest dialog
			// is left showing.
			dialog.dismiss();
		}
	}

	@Test
	public void touchOutsideThePanelCloses() {
		ShareActivity activity = share();
		View panel = activity.findViewById(R.id.popupShare);
		int[] at = new int[2];
		// at[1] is the panel's top edge in window coordinates.
		panel.getLocationInWindow(at);
		// Half the panel's height below its top lies inside the panel, so the activity must stay
		// open.
		touch(activity, at[1] + panel.getHeight() / 2);
		assertFalse(activity.isFinishing());
		// Half the distance to the panel's top lies above the panel, so this touch counts as
		// outside.
		touch(activity, at[1] / 2);
		assertTrue(activity.isFinishing());
	}

	private static void touch(ShareActivity activity, float y) {
		long now = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			// Down and up share one timestamp and x = 20, so together they form a tap at the given
			// height.
			MotionEvent event = MotionEvent.obtain(now, now, action, 20, y, 0);
			activity.dispatchTouchEvent(event);
			event.recycle();
		}
	}
}
