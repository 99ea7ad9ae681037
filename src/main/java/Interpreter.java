/*
 * Connects the Forth engine to the MIDP screens. Printed text goes to the form's output item, or
 * into the canvas's ring of text lines while plotting. Drawing calls queue DrawOp entries on the
 * shared OutputCanvas, and its paint method replays them. getKey takes the last key the canvas
 * recorded. run interprets whatever source frt_sci stored before starting the thread. On an
 * exception that is not a halt, run shows an alert, resets and returns to the program menu.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

// Interpreter's sub-class 
// Implements the host-specific methods
//			   and specifies in/out streams
public final class Interpreter extends Forth implements Runnable {
	
	private StringItem outputItem;
	private TextField inputField;
	private OutputCanvas canvas;
	private Display display;
	private List menuList;
	private int color;
	
	public Interpreter(StringItem outputItem, TextField inputField, OutputCanvas canvas, List menuList, Display display) {
		super();
		
		this.outputItem=outputItem;
		this.inputField=inputField;
		this.canvas=canvas;
		this.menuList=menuList;
		this.display=display;
		
		// The plot area is sized from the canvas as it measures at construction time.
		plotWidth=canvas.getWidth();
		plotHeight=canvas.getHeight();
		
		initialize();
	}

	public final void print(String s) {
		if (plotting) {
			// While plotting, each string takes one of the LINE_NUM canvas slots. After slot 9 the
			// index wraps to 0, so the eleventh string overwrites the first.
			canvas.textLines[ canvas.textIndex ]=s;
			++canvas.textIndex;
			if (canvas.textIndex>=OutputCanvas.LINE_NUM) canvas.textIndex=0;
		} else {
			// Outside plotting, output keeps growing in the form until setOutputText replaces it.
			String currentText = outputItem.getText();
			currentText += s;
			outputItem.setText(currentText);
		}
	}
	
	public final void showPlot() {
		// The plot arrays are handed to the canvas as they are, and paint draws plotCount series
		// of plotWidth points each.
		canvas.lineCount=plotCount;
		canvas.pointCount=plotWidth;
		canvas.lineData=plotValues;
		canvas.repaint();
	}
	
	public final void flushGraph() {
		// a new drawing: paint keeps drawing the shapes and text until then
		canvas.drawOps.removeAllElements();
		for (int i=0; i<OutputCanvas.LINE_NUM; ++i)
			canvas.textLines[i]="";
		canvas.textIndex = 0;
		// Showing the canvas here makes the cleared drawing visible before any new operations
		// arrive.
		display.setCurrent(canvas);
	}
	
	public final void run() {
		// run program, halt execution on crash 
		try {
			interpret();
		} 
		catch (Exception e) {
			// An exception raised while halted is passed over silently, with no alert and no
			// reset.
			if (!halted) {
				String errMsg = errorMessage();
				Alert msg=new Alert("!", errMsg + " Going reset.",null, null);
				
				display.setCurrent(msg);
				reset();
				// The three-second pause runs on the interpreter thread, keeping the alert up
				// before the menu replaces it.
				try {Thread.sleep(3000);} catch (Exception sleepException) {}
				display.setCurrent(menuList);
			}
		}
		// The trailing newline is added whether the run finished or failed.
		outputItem.setText(outputItem.getText() + "\n");
	}
	
	public final void setOutputText(String s) {
		outputItem.setText(s);
	}
	
	public final void setInputText(String s) {
		inputField.setChars(s.toCharArray(),0,s.length());
	}

	public final void clearScreen() {
		setInputText("");
	}

	public final void closeGraphics() {
		setOutputText("");
	}
	
	public final void sleep(long delay) {
		try {Thread.sleep(delay);} catch (Exception e) {}
	}
	
	public final void drawShape(int x, int y, int kind) {
		int startX;
		int startY;
		// Each shape starts where the previous queued operation ended, or at (0,0) when the queue
		// is empty.
		if ( canvas.drawOps.size() == 0 ) {
			startX = 0;
			startY = 0;
		} else {
			startX = ((DrawOp)canvas.drawOps.lastElement()).x2;
			startY = ((DrawOp)canvas.drawOps.lastElement()).y2;
		}
		// type 2 is a filled rectangle sized x by y
		if (kind==2) {
			// Example: after an operation ending at (5,5), a call with kind 2, x=10 and y=4 stores
			// corners (5,5) and (14,8). Paint fills that as 10 by 4, and the next shape starts at
			// (14,8).
			canvas.drawOps.addElement( new DrawOp( startX, startY, x+startX-1, y+startY-1, color, kind) );
		}
		else {
			// For other kinds, (x,y) is an absolute end point, so kind 1 draws a line from the
			// previous end point to it.
			canvas.drawOps.addElement( new DrawOp( startX, startY, x, y, color, kind) );
		}
	}
	
	public final void drawPixel(int x, int y) {
		// A pixel is stored as a 1x1 filled rectangle, which also moves the start point of the
		// next chained shape to (x,y).
		canvas.drawOps.addElement( new DrawOp( x,y, x,y, color, 2) );
	}
	
	public final void setColor(int aColor) {
		// The colour applies only to operations queued after this call.
		color=aColor;
	}
	
	public final int getKey() {
		synchronized (canvas) {    // no key is lost between reading and clearing it
			// Returns 0 when no key was pressed since the last read, so each key press is reported
			// at most once.
			int result=canvas.lastKey;
			canvas.lastKey=0;
			return result;
		}
	}

	public final void exitHook() {
		// Performs the same steps as the Menu command in frt_sci.
		reset();
		setOutputText("");
		setInputText("");
		display.setCurrent(menuList);
	}
}
