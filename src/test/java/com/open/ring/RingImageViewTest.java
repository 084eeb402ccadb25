package com.open.ring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;

import cn.dorvemex.feverenglish.AppTestBase;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;

@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class RingImageViewTest extends AppTestBase {

	@Test
	public void arcSweepSwingsBetweenZeroAndHalfACircle() throws Exception {
		RingImageView ring = new RingImageView(app);
		Canvas canvas = new Canvas();
		ShadowCanvas drawn = shadowOf(canvas);
		float max = 0;
		boolean backFromTop = false;
		long end = System.currentTimeMillis() + 2300;
		while (System.currentTimeMillis() < end) {
			ring.draw(canvas);
			ShadowCanvas.ArcPaintHistoryEvent arc = drawn.getDrawnArc(drawn.getArcPaintHistoryCount() - 1);
			assertEquals(-180f, arc.startAngle, 0f);
			assertTrue(arc.sweepAngle >= 0 && arc.sweepAngle <= 180);
			backFromTop |= max == 180 && arc.sweepAngle < 180;
			max = Math.max(max, arc.sweepAngle);
			Thread.sleep(10);
		}
		assertEquals(180f, max, 0f);
		assertTrue(backFromTop);
	}
}
