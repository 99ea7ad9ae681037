/*
 * Keeps one double and changes it in place through arithmetic, transcendental, rounding and
 * comparison operations, reading the argument cell without changing it in every operation except
 * exchange. Constructors take ints, other cells or source tokens; a token holding any character
 * outside digits, point, signs and exponent letters becomes zero. format turns the value into
 * printed text using the significant digits and notation of a Settings, falling back to exponent
 * form when the plain form would need more digits than allowed. All cells draw random numbers from
 * one shared static generator, which seedRandom replaces.
 */
package numeric;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Random;

/*
 * The interpreter's number: a mutable floating point value. Every operation
 * changes this cell in place; the argument is left as it is.
 */
public final class Cell {
	/**
	 * These shared constants are ordinary mutable cells; passing one as the argument of an
	 * operation leaves it unchanged, since only the receiver is written.
	 */
	public static final Cell ZERO = new Cell(0);
	public static final Cell ONE  = new Cell(1);
	public static final Cell PI   = new Cell(Math.PI);

	/**
	 * Not final so that seedRandom can swap it; two seedings with the same seed give the same
	 * sequence from random.
	 */
	private static Random generator = new Random();

	private double value;

	public Cell() {
	}

	public Cell(int i) {
		value = i;
	}

	public Cell(Cell c) {
		value = c.value;
	}

	private Cell(double d) {
		value = d;
	}

	// a number as written in the source (12, -3.5, 1.5e-3); zero if it is none
	public Cell(String s) {
		// The character filter rejects text that Double.parseDouble would still accept, such as
		// "1d", "NaN" or surrounding spaces, leaving the default zero; "-" passes the filter but
		// fails to parse, so the catch also gives zero.
		for (int i = 0; i < s.length(); i++)
			if ("0123456789.+-eE".indexOf(s.charAt(i)) < 0) return;
		try {
			value = Double.parseDouble(s);
		} catch (NumberFormatException e) {
			value = 0;
		}
	}

	/**
	 * Replaces the generator for every cell at once, not only this one.
	 */
	public static void seedRandom(long seed) {
		generator = new Random(seed);
	}

	public void random() {            // uniform variate in [0,1)
		value = generator.nextDouble();
	}

	public void set(Cell c)      { value = c.value; }
	public void setInt(int i)    { value = i; }
	public void setLong(long l)  { value = l; }
	/**
	 * The casts truncate toward zero, clamp at the range of int or long and turn NaN into 0.
	 */
	public int intValue()        { return (int) value; }
	public long longValue()      { return (long) value; }

	/**
	 * Unlike the other operations this writes the argument too: both cells end up holding each
	 * other's old values.
	 */
	public void exchange(Cell c) {
		double t = c.value;
		c.value = value;
		value = t;
	}

	public void add(Cell c)         { value += c.value; }
	public void subtract(Cell c)    { value -= c.value; }
	public void multiply(Cell c)    { value *= c.value; }
	/**
	 * Dividing by zero gives an infinity, or NaN for 0/0, and throws nothing.
	 */
	public void divide(Cell c)      { value /= c.value; }
	public void multiplyInt(int i)  { value *= i; }
	public void divideInt(int i)    { value /= i; }
	public void power(Cell c)       { value = Math.pow(value, c.value); }
	public void scaleByPowerOfTwo(int n) { value = Math.scalb(value, n); }
	public void percent()           { value /= 100; }

	public void abs()   { value = Math.abs(value); }
	public void exp()   { value = Math.exp(value); }
	public void sqrt()  { value = Math.sqrt(value); }
	public void ln()    { value = Math.log(value); }
	public void log10() { value = Math.log10(value); }
	public void sin()   { value = Math.sin(value); }
	public void asin()  { value = Math.asin(value); }
	public void cos()   { value = Math.cos(value); }
	public void acos()  { value = Math.acos(value); }
	public void tan()   { value = Math.tan(value); }
	public void atan()  { value = Math.atan(value); }
	public void sinh()  { value = Math.sinh(value); }
	public void cosh()  { value = Math.cosh(value); }
	public void tanh()  { value = Math.tanh(value); }
	/**
	 * Works on the magnitude and restores the sign afterwards; for -1e9, x + sqrt(x*x+1) would
	 * cancel to 0 and give -Infinity, while this gives -log(2e9) = -21.416413.
	 */
	public void asinh() { double x = Math.abs(value); value = (value < 0 ? -1 : 1) * Math.log(x + Math.sqrt(x * x + 1)); }
	/**
	 * Gives NaN for any value below 1.
	 */
	public void acosh() { value = Math.log(value + Math.sqrt(value * value - 1)); }
	/**
	 * At 1 and -1 this gives +Infinity and -Infinity; beyond them the log of a negative quotient
	 * gives NaN.
	 */
	public void atanh() { value = 0.5 * Math.log((1 + value) / (1 - value)); }

	public void erfc() {              // complementary error function
		double x = Math.abs(value), r;
		// Series erf(x) = 2/sqrt(pi) e^(-x²) Σ x^(2n+1)·2^n/(1·3·…·(2n+1)): each term is the
		// previous one times 2x²/(2n+1), and with all terms positive nothing cancels; 100 terms
		// are always summed.
		if (x < 2.5) {                // erf by its series of positive terms
			double term = x, sum = x;
			for (int n = 1; n < 100; n++) {
				term *= 2 * x * x / (2 * n + 1);
				sum += term;
			}
			r = 1 - 2 / Math.sqrt(Math.PI) * Math.exp(-x * x) * sum;
		} else {                      // continued fraction for the tail
			// Evaluates the continued fraction x + (1/2)/(x + 1/(x + (3/2)/…)) from depth 60 back
			// toward the top, so f ends as its value; at x = 3 this gives 0.000022090497.
			double f = x;
			for (int n = 60; n >= 1; n--)
				f = x + n / 2.0 / f;
			r = Math.exp(-x * x) / Math.sqrt(Math.PI) / f;
		}
		// Uses erfc(-x) = 2 - erfc(x); for -1 that is 2 - 0.15729921 = 1.8427008.
		value = value < 0 ? 2 - r : r;
	}

	public void truncate() {          // toward zero
		// For -2.7, ceil gives -2, where floor would give -3.
		value = value < 0 ? Math.ceil(value) : Math.floor(value);
	}

	public void round() {             // to the nearest integer, halves away from zero
		// Mirrors negatives so halves go outward: -2.5 becomes -floor(3) = -3, where floor(value +
		// 0.5) alone would give -2.
		value = value < 0 ? -Math.floor(0.5 - value) : Math.floor(value + 0.5);
	}

	public boolean greaterThan(Cell c)    { return value > c.value; }
	public boolean lessThan(Cell c)       { return value < c.value; }
	public boolean lessOrEqual(Cell c)    { return value <= c.value; }
	public boolean greaterOrEqual(Cell c) { return value >= c.value; }
	/**
	 * Exact double comparison; NaN is never equal, even to itself.
	 */
	public boolean isEqual(Cell c)        { return value == c.value; }
	public boolean isEqualInt(int i)      { return value == i; }
	public boolean isZero()               { return value == 0; }

	// the text that "." prints
	public String format(Settings settings) {
		// Also catches -0.0, which compares equal to 0.
		if (value == 0) return "0";
		// BigDecimal cannot hold these values, so they print as Java prints doubles.
		if (Double.isNaN(value) || Double.isInfinite(value)) return Double.toString(value);
		// Starts from the exact binary value and rounds to settings.digits significant digits;
		// with 8, one third becomes 0.33333333.
		BigDecimal d = new BigDecimal(value).round(new MathContext(settings.digits));
		// For 123456789 rounded to 1.2345679E+8, precision 8 and scale -1 give 8 - (-1) - 1 = 8.
		int exponent = d.precision() - d.scale() - 1;    // power of ten of the first digit
		// Normal notation prints plainly only while the exponent is strictly between -digits and
		// digits; 123456789 has exponent 8, not below 8, so it prints as 1.2345679e8.
		if (settings.notation == 0 && exponent < settings.digits && exponent > -settings.digits)
			return d.stripTrailingZeros().toPlainString();
		if (settings.notation == 3)                       // engineering: a multiple of three
			exponent -= ((exponent % 3) + 3) % 3;
		// Every notation other than 0 and 3 ends here with one digit before the point; 12345 with
		// exponent 4 prints as 1.2345e4.
		return d.movePointLeft(exponent).stripTrailingZeros().toPlainString() + "e" + exponent;
	}

	public String toString() {        // as dump shows it
		// Default Settings: 8 digits in normal notation.
		return format(new Settings());
	}
}
