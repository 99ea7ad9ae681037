import numeric.Cell;

/*
 * One frame of the loop stack: it keeps the parameters of a running
 * DO or +DO loop.
 */

public final class LoopFrame {
	public int   returnAddress = 0;               // location of the loop
	public Cell  limit         = new Cell();
	public Cell  index         = new Cell();
	private int  remaining     = 0;               // remaining loops
	public Cell  step          = new Cell();      // step size
	
	/**
	 * The pass count is the distance over the step with the sign dropped, and limit is
	 * overwritten. "10 0 do" gives 10, and the body runs for i = 0 to 10.
	 */
	public final void setup() {       // set up the loop frame
		limit.subtract(index); 
		limit.divide(step);
		limit.abs();
		limit.round();
		remaining = limit.intValue();
	}

	public final void step() {        // step to the next pass of the loop
		index.add(step);
		remaining--;
	}

	public final boolean isFinished() {    // check if the loop is done
		// Passes run while remaining is zero or more, which gives remaining+1 passes with the
		// limit included.
		if (remaining<0)
			return true;
		else
			return false;
	}
}
