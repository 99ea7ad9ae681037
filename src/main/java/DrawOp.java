/*
 * One shape that OutputCanvas draws: kind 1 is a line from (x1,y1) to
 * (x2,y2), kind 2 a filled rectangle with those corners.
 */
public final class DrawOp {
	public int x1, y1, x2, y2, color, kind;

	DrawOp(int x1, int y1, int x2, int y2, int color, int kind) {
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
		this.color = color;
		this.kind = kind;
	}
}
