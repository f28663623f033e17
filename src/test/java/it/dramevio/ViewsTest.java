/*
 * Checks the custom views directly, without a screen. Barra is tested for how it clamps values in
 * percent mode and in min/max mode. GraficoContinuo is measured to a fixed size, then tested for
 * how it maps time and values to pixels and back, how it places its line, and how it lays out its
 * path.
 */
package it.dramevio;

import static org.junit.Assert.*;

import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The drawing rules of the custom views. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
	@Test
	public void barraClampsToPercentOrToMinAndMax() {
		Barra b = new Barra(RuntimeEnvironment.getApplication(), null);
		b.setValue(150);
		assertEquals(100, Bench.<Float>field(b, "value"), 0);
		b.setValue(-5f);
		assertEquals(0, Bench.<Float>field(b, "value"), 0);
		// After noPerc(200, 80) the bounds are 80 to 200: 40 is raised to 80 and 250 is cut to
		// 200.
		b.noPerc(200, 80);
		b.setValue(40);
		assertEquals(80, Bench.<Float>field(b, "value"), 0);
		b.setValue(250f);
		assertEquals(200, Bench.<Float>field(b, "value"), 0);
	}

	/**
	 * Native graphics mode makes Path compute real geometry, which the computeBounds check below
	 * relies on.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void graficoMapsTimeAndValuesOntoItsPlot() {
		GraficoContinuo g = new GraficoContinuo(RuntimeEnvironment.getApplication(), null);
		g.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(240, View.MeasureSpec.EXACTLY));
		// On a 640 by 240 plot, a value of 50 lands at y 170, and 30000 ms lands at x 320, half
		// the width. getTime inverts the x mapping back to 30000.
		assertEquals(170, g.trasformaY(50));
		assertEquals(320, g.trasformaX(30000));
		assertEquals(30000, g.getTime(320));
		// A line at 1000 is placed at x 620, and one at 5 at x 20.
		g.setLine(1000);
		assertEquals(620, (int) Bench.field(g, "xLinea"));
		g.setLine(5);
		assertEquals(20, (int) Bench.field(g, "xLinea"));
		// The shown value keeps only the integer part: 42.7 becomes "42".
		g.addPoint(1000, 42.7);
		assertEquals("42", Bench.field(g, "value"));
		g.addPoint(2000, 42.7);
		// Measuring again at 480 high after two points must still leave the path's leftmost point
		// at x 610.
		g.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
		RectF line = new RectF();
		Bench.<Path>field(g, "path").computeBounds(line, true);
		assertEquals(610, line.left, 0);
	}
}
