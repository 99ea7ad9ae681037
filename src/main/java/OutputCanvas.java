/*
 * Paints the interpreter's output screen. Each repaint clears to white, draws lineCount plotted
 * series, replays every queued DrawOp in order, and finally draws the text lines on top.
 * Interpreter writes the public fields directly. Key presses and repeats store the latest key code
 * while holding the canvas lock, and Interpreter.getKey reads and clears it under the same lock.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class OutputCanvas extends Canvas {
	public int lineCount=0;
	public int[][] lineData;
	public Vector drawOps;
	public int pointCount=50;
	
	/**
	 * Series i is drawn in palette[i], which has ten entries.
	 */
	private int[] palette = new int[] {0xFF,   0xFF00, 0xFF0000, 0xFFFF, 0xFF00FF, 0xFFFF00, 0x0088,  0x008800, 0x880000, 0x888888};
	
	public final static int LINE_NUM=10;
	public String[] textLines=new String[LINE_NUM];
	private Font font;
	int textIndex = 0;
	private int fontHeight=0;
	
	public int lastKey=0;
	
	public OutputCanvas() {
		for (int i=0; i<LINE_NUM; ++i)
			textLines[i]="";
		drawOps = new Vector();
	}
	public final void paint(Graphics g) {
		//get font height
		font = g.getFont();
		fontHeight=font.getHeight();
		//Fill background
		int canvasWidth=getWidth();
		int canvasHeight=getHeight();
		
		g.setColor(0xFFFFFF);
		g.fillRect(0,0, canvasWidth, canvasHeight);
		
		for (int i=0; i<lineCount; ++i) {
			g.setColor(palette[i]);
			// Values are measured up from the bottom row. With a height of 100, a value of 20 is
			// drawn at y=79.
			for (int in=0; in<pointCount-1; ++in)
				g.drawLine(in, canvasHeight-1-lineData[i][in], in+1, canvasHeight-1-lineData[i][in+1]);
		}
		
		for (int i=0; i < drawOps.size(); ++i) {
			DrawOp op = (DrawOp)drawOps.elementAt(i);
			g.setColor(op.color);
			switch (op.kind) {
				case 2:
					g.fillRect(op.x1, op.y1, op.x2-op.x1+1, op.y2-op.y1+1);
					break;
				case 1:
					g.drawLine(op.x1, op.y1, op.x2, op.y2);
					break;
			}
		}
		
		//draw text
		g.setColor(0x0);
		
		for (int i=0; i<LINE_NUM; ++i) {
			// Slot i is drawn at a fixed row, so wrapped text overwrites rows rather than
			// scrolling.
			if (textLines[i].length()>0)
				g.drawString(textLines[i], 5, 5+i*fontHeight, Graphics.TOP|Graphics.LEFT);
		}
	}
	
	protected final synchronized void keyPressed(int keyCode) {
		lastKey=keyCode;
	}
	
	protected final synchronized void keyRepeated(int keyCode) {
		lastKey=keyCode;
	}
}
