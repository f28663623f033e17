/*
 * Each test builds a fresh Bench, opens the screen and feeds it frames whose bytes are given to
 * data as index and value pairs. It then checks what the views show, either their text or private
 * fields read by reflection, so no screen state carries from one test into the next.
 */
package it.dramevio;

import static it.dramevio.Bench.data;
import static it.dramevio.Bench.field;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The screen's frame receiver: each frame decoded onto the views. */
@RunWith(RobolectricTestRunner.class)
public class FrameTest {
	/**
	 * Reads the private value field of the Barra found by id, which is the level the bar currently
	 * holds.
	 */
	private float value(Bench b, int barra) {
		return Bench.<Float>field(b.screen.findViewById(barra), "value");
	}

	/**
	 * The lambda is kept on the object in the screen's activityReceiver field, so it is read two
	 * reflection steps deep.
	 */
	private double lambda(Bench b) {
		return Bench.<Double>field(field(b.screen, "activityReceiver"), "lambda");
	}

	@Test
	public void decodesAFrameOntoTheGauges() throws Exception {
		Bench b = new Bench();
		b.open();
		// Bytes 1 and 2 form the RPM high byte first: 0x2E * 256 + 0xE0 = 11776 + 224 = 12000, the
		// value both the text and the rapid gauge must show.
		b.frame(0, 5, 1, data(1, 0x2E, 2, 0xE0, 3, 16, 4, 32, 5, 112, 6, 100, 7, 128, 8, 50, 9, 0xF0, 10, 20, 14, 30, 15, 40, 16, 3));
		assertEquals("12000", b.text(R.id.rpmValue));
		assertEquals(12000f, Bench.<Float>field(b.screen.findViewById(R.id.rpmRapid), "rpm"), 0);
		assertEquals("3", b.text(R.id.gearValue));
		assertEquals("16", b.text(R.id.tvCharge));
		assertEquals("32", b.text(R.id.tvRow));
		assertEquals("+12%", b.text(R.id.dcinjsupval));
		assertEquals("30.0°", b.text(R.id.dcinjinfval));
		assertEquals("map 1", b.text(R.id.tvInj));
		assertEquals(50, value(b, R.id.barraLambda), 0);
		assertEquals(30, value(b, R.id.barraLambda2), 0);
		assertEquals(40, value(b, R.id.barraAcc), 0);
		assertEquals(40, value(b, R.id.barraLambdaVera), 0);
	}

	@Test
	public void lightsTheShiftAndQuickLeds() throws Exception {
		Bench b = new Bench();
		b.open();
		b.frame(0, 5, 1, data(8, 5, 17, 0x20));
		// Both LEDs show status 2 when byte 8 is 5 and byte 17 is 0x20. The next frame, with byte
		// 8 at 50 and byte 17 at 0, must bring both back to 1.
		assertEquals(2, (int) field(b.screen.findViewById(R.id.sens1val), "status"));
		assertEquals(2, (int) field(b.screen.findViewById(R.id.sens2val), "status"));
		b.frame(0, 5, 1, data(8, 50, 17, 0));
		assertEquals(1, (int) field(b.screen.findViewById(R.id.sens1val), "status"));
		assertEquals(1, (int) field(b.screen.findViewById(R.id.sens2val), "status"));
	}

	@Test
	public void showsNeutralGearsOneToSixAndKeepsTheLastAboveSix() throws Exception {
		Bench b = new Bench();
		b.open();
		b.frame(0, 5, 1, data(16, 0));
		assertEquals("N", b.text(R.id.gearValue));
		b.frame(0, 5, 1, data(16, 6));
		// A gear byte of 9 leaves the previous frame's text in place, so the 6 checked below comes
		// from the frame before.
		b.frame(0, 5, 1, data(16, 9));
		assertEquals("6", b.text(R.id.gearValue));
	}

	@Test
	public void signsTheInjectionAndHalvesTheAdvance() throws Exception {
		Bench b = new Bench();
		b.open();
		// Byte 5 is shown less 100, and byte 6 less 40 then halved. So 95 gives -5% and 41 gives
		// (41 - 40) / 2 = 0.5°; in the first test, 112 gave +12% and 100 gave 30.0°.
		b.frame(0, 5, 1, data(5, 95, 6, 41));
		assertEquals("-5%", b.text(R.id.dcinjsupval));
		assertEquals("0.5°", b.text(R.id.dcinjinfval));
	}

	@Test
	public void readsLambdaByItsThreePathsAndSwitchesTheBarMode() throws Exception {
		Bench b = new Bench();
		b.open();
		// A frame setting byte 10 gives a lambda of twice its value (20 gives 40). Frames setting
		// byte 18 give other values, and the barraLambdaVera bar keeps 80 until a byte-10 frame
		// puts it back to 40.
		b.frame(0, 5, 1, data(10, 20));
		assertEquals(40, lambda(b), 0);
		b.frame(0, 5, 1, data(18, 50));
		assertEquals(80, lambda(b), 0);
		b.frame(0, 5, 1, data(18, 150));
		assertEquals(15, lambda(b), 0);
		assertEquals(80, value(b, R.id.barraLambdaVera), 0);
		b.frame(0, 5, 1, data(10, 20));
		assertEquals(40, value(b, R.id.barraLambdaVera), 0);
	}

	@Test
	public void scalesTpsBetweenTheFirstTminAndTmax() throws Exception {
		Bench b = new Bench();
		b.open();
		b.frame(1, 3, 1, data(7, 128));
		assertEquals(75, value(b, R.id.barraLambda), 0);
		// This frame brings other first three arguments, yet the bar still reads 75, so the values
		// from the first frame stay in use.
		b.frame(0, 5, 1, data(7, 128));
		assertEquals(75, value(b, R.id.barraLambda), 0);
	}

	@Test
	public void showsTheMapOnlyWithTheSwitch() throws Exception {
		Bench b = new Bench();
		b.open();
		// With the third frame argument at 0, byte 9 at 0xF0 shows - and at 100 shows map ?. With
		// it at 1, byte 9 at 5 shows map 2.
		b.frame(0, 5, 0, data(9, 0xF0));
		assertEquals("-", b.text(R.id.tvInj));
		b.frame(0, 5, 1, data(9, 5));
		assertEquals("map 2", b.text(R.id.tvInj));
		b.frame(0, 5, 0, data(9, 100));
		assertEquals("map ?", b.text(R.id.tvInj));
	}

	@Test
	public void ignoresFramesShorterThan19Bytes() throws Exception {
		Bench b = new Bench();
		b.open();
		// The frame has 18 bytes, one short: the gear text stays empty and start_connection stays
		// 0, so neither is updated.
		b.frame(0, 5, 1, new byte[18]);
		assertEquals("", b.text(R.id.gearValue));
		assertEquals(0L, (long) field(b.screen, "start_connection"));
	}
}
