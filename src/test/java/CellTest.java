/*
 * Checks the number rules of Cell by printing results through format, so each expected value is
 * the exact text a cell gives under a chosen notation with the default 8 digits.
 */
import static org.junit.Assert.assertEquals;

import numeric.Cell;
import numeric.Settings;

import org.junit.Test;

// the rules of the interpreter's numbers
public class CellTest {

	/**
	 * Only the notation is changed; digits stay at the default 8.
	 */
	private static String show(Cell c, int notation) {
		Settings settings = new Settings();
		settings.notation = notation;
		return c.format(settings);
	}

	private static String show(String number) {
		return show(new Cell(number), 0);
	}

	@Test public void readsNumbersAndGivesZeroForAnyOtherText() {
		assertEquals("-0.0015", show("-1.5e-3"));
		// "1d" fails the character filter although parseDouble would accept it; "-" passes the
		// filter but cannot be parsed.
		assertEquals("0", show("1d"));
		assertEquals("0", show("-"));
	}

	@Test public void formatsInEachNotation() {
		Cell third = new Cell(1);
		third.divideInt(3);
		assertEquals("0.33333333", show(third, 0));
		// Nine digits round to eight, and exponent 8 is not below 8, so even normal notation uses
		// exponent form.
		assertEquals("1.2345679e8", show("123456789"));
		assertEquals("1.2345e4", show(new Cell("12345"), 2));
		assertEquals("12.345e3", show(new Cell("12345"), 3));
		assertEquals("-120e-6", show(new Cell("-0.00012"), 3));
	}

	@Test public void roundsHalvesAwayFromZeroAndTruncatesTowardZero() {
		Cell a = new Cell("-2.5"), b = new Cell("2.5"), c = new Cell("-2.7");
		a.round();
		b.round();
		c.truncate();
		assertEquals(-3, a.intValue());
		assertEquals(3, b.intValue());
		assertEquals(-2, c.intValue());
	}

	@Test public void erfcBySeriesByContinuedFractionAndForNegatives() {
		String[] x = {"1", "3", "-1"};
		// 1 runs the series, 3 the continued fraction, and -1 the reflection 2 - erfc(1).
		String[] erfc = {"0.15729921", "0.000022090497", "1.8427008"};
		for (int i = 0; i < x.length; i++) {
			Cell c = new Cell(x[i]);
			c.erfc();
			assertEquals(erfc[i], show(c, 0));
		}
	}
}
