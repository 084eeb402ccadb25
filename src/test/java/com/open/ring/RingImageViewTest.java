/*
 * Checks the turning arc of RingImageView and RingToggleButton. The first test draws repeatedly
 * into a canvas and reads each drawn arc from ShadowCanvas. The second reads each view's
 * mSweepAngle before and after a wait, after the activity holding them is destroyed, to show that
 * the arcs stop changing.
 */
package com.open.ring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Canvas;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import cn.dorvemex.feverenglish.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.ReflectionHelpers;

/**
 * Legacy graphics mode keeps ShadowCanvas's draw history, which getDrawnArc and
 * getArcPaintHistoryCount read.
 */
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class RingImageViewTest extends AppTestBase {

	@Test
	public void arcSweepSwingsBetweenZeroAndHalfACircle() throws Exception {
		RingImageView ring = new RingImageView(app);
		Canvas canvas = new Canvas();
		ShadowCanvas drawn = shadowOf(canvas);
		float max = 0;
		boolean backFromTop = false;
		// Draws for 2.3 s, every 10 ms, long enough for the sweep to reach 180 and come back down.
		long end = System.currentTimeMillis() + 2300;
		while (System.currentTimeMillis() < end) {
			ring.draw(canvas);
			ShadowCanvas.ArcPaintHistoryEvent arc = drawn.getDrawnArc(drawn.getArcPaintHistoryCount() - 1);
			assertEquals(-180f, arc.startAngle, 0f);
			assertTrue(arc.sweepAngle >= 0 && arc.sweepAngle <= 180);
			// Set once a draw after the maximum of 180 shows a smaller sweep, so the arc must
			// shrink as well as grow.
			backFromTop |= max == 180 && arc.sweepAngle < 180;
			max = Math.max(max, arc.sweepAngle);
			Thread.sleep(10);
		}
		assertEquals(180f, max, 0f);
		assertTrue(backFromTop);
	}

	@Test
	public void ringsStopTurningWhenTheirScreenCloses() throws Exception {
		ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
		LinearLayout layout = new LinearLayout(screen.get());
		RingImageView ring = new RingImageView(screen.get());
		RingToggleButton toggle = new RingToggleButton(screen.get());
		toggle.setOnRingCheckedChangeListener(new RingToggleButton.OnRingCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			}
		});
		layout.addView(ring);
		layout.addView(toggle);
		screen.get().setContentView(layout);
		toggle.setChecked(true);
		screen.pause().stop().destroy();
		// The short sleep lets any step already under way finish before the first reading is
		// taken.
		Thread.sleep(100);
		int ringAt = sweep(ring);
		int toggleAt = sweep(toggle);
		// Both sweeps are read again after 250 ms and must be unchanged.
		Thread.sleep(250);
		assertEquals(ringAt, sweep(ring));
		assertEquals(toggleAt, sweep(toggle));
	}

	private static int sweep(View ring) {
		// Both view classes keep the angle in a private int field of this name, read by
		// reflection.
		return ReflectionHelpers.<Integer>getField(ring, "mSweepAngle");
	}
}
