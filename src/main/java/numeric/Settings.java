package numeric;

/*
 * How Cell.format shows a number: the significant digits and the notation
 * (0 normal, 2 scientific, 3 engineering).
 */
public final class Settings {
	public int digits = 8;
	public int notation = 0;
}
