/*
 * Runs Forth text the way a user does, by typing it into the input field and pressing Ok, then
 * compares only the text the run added to the output. Each test begins with Phone.open, which goes
 * through Menu and the Calculations program and then clears the output. Runs that fail are read
 * through the alert's text with Phone.runToError, which returns once the Programs list is shown
 * again. The drawing tests wait with Phone.settle for the event thread to finish painting, then
 * read fields of OutputCanvas or count pixels of the emulator's display image.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;

// the language, typed into the input field and run with Ok
public class LanguageTest {

	@Test public void calculates() throws Exception {
		Phone.open();
		// "." prints the top of the stack and a space; each run's text ends with the newline that
		// Phone.run waits for.
		assertEquals("5 1.4142136 0.15729921 4 3 -21.416413 \n", Phone.run("2 3 + . 2 sqrt . 1 erfc . 3 4 max . 3 4 min . -1e9 asinh ."));
		assertEquals("1.2345e4 12.345e3 0.5 \n", Phone.run("sci 12345 . eng 12345 . norm 50 % ."));
		// Traced: swap prints 1 2, rot turns 1 2 3 into 2 3 1 and prints 1 3 2, over prints 1 2 1,
		// and depth 1 above 3 prints 1 3.
		assertEquals("1 2 1 3 2 1 2 1 1 3 \n", Phone.run("1 2 swap . . 1 2 3 rot . . . 1 2 over . . . 3 dup drop depth . ."));
		// "4 format" sets the digits, so pi prints as 3.142; "8 format" restores the default
		// before int truncates -1.5 to -1.
		assertEquals("3.142 8 -1 \n", Phone.run("4 format pi . 2 3 ^ . 8 format -1.5 int ."));
		// True is 1 and false 0; the five flags print from the top down, the reverse of the order
		// they were pushed.
		assertEquals("0 1 1 0 1 \n", Phone.run("1 2 < 1 2 > 2 2 <= 0 not 1 0 and . . . . ."));
	}

	@Test public void definesAndControls() throws Exception {
		Phone.open();
		assertEquals("-1 1 0 \n", Phone.run(": sign dup 0 < if drop -1 else 0 > if 1 else 0 then then ; -5 sign . 5 sign . 0 sign ."));
		assertEquals("3 2 1 2 1 \n", Phone.run(": cd begin dup . 1- dup 0 = until drop ; 3 cd : cw begin dup 0 > while dup . 1- repeat drop ; 2 cw"));
		// The limit comes before the start and is included: the outer and inner loops each run
		// once and the middle one twice; k, j and i are the outer, middle and inner indexes.
		assertEquals("1 1 3 1 2 3 \n", Phone.run(": t3 1 1 do 2 1 do 3 3 do k . j . i . loop loop loop ; t3"));
		// The immediate word hi prints while t is being compiled, and [ ] prints 7 then as well;
		// [compile] puts the immediate ." into say instead of running it there, so u prints yes.
		assertEquals("hi 7 1 yes\n", Phone.run(": hi .\" hi \" ; immediate : t hi [ 7 . ] 1 . ; t ( a comment ) : say [compile] .\" ; immediate : u say yes\" ; u"));
		// ' gives a word's address for exec, and ['] compiles it; r@ copies the top of the return
		// stack, so 5 r doubles to 10.
		assertEquals("9 16 10 \n", Phone.run(": sq2 dup * ; 3 ' sq2 exec . : t ['] sq2 exec ; 4 t . : r >r r@ r> + ; 5 r ."));
	}

	@Test public void loopsRunToTheirLimitInclusiveInEitherDirection() throws Exception {
		Phone.open();
		assertEquals("1 2 3 \n", Phone.run(": up 3 1 do i . loop ; up"));
		// With +do the step is the third number: from 10 down to 0 by -5, the limit included.
		assertEquals("10 5 0 \n", Phone.run(": down 0 10 -5 +do i . loop ; down"));
		// Fractional steps work: the index takes 0, 0.5 and 1, and step prints 0.5 on each pass.
		assertEquals("0 0.5 0.5 0.5 1 0.5 \n", Phone.run(": half 1 0 0.5 +do i . step . loop ; half"));
	}

	@Test public void quitStopsTheRunWithoutAlert() throws Exception {
		Phone.open();
		assertEquals("1 \n", Phone.run(": t 1 . quit 2 . ; t"));
		assertEquals("Frt-sci", Phone.current().getTitle());
	}

	@Test public void reportsUnknownWordsAndStackUnderflow() throws Exception {
		Phone.open();
		// After an error the run ends on the Programs list, so a new open is needed before the
		// next case.
		assertEquals("Error. Stack underflow.  Going reset.", Phone.runToError("drop ."));
		Phone.open();
		assertEquals("Error. nothing not found. Going reset.", Phone.runToError(": t nothing ;"));
	}

	@Test public void keepsData() throws Exception {
		Phone.open();
		// 1+ moves one cell, so tbl 1+ @ reads 2; here before and after 3 allot differ by 3.
		assertEquals("2 7 3 \n", Phone.run("create tbl 1 , 2 , 3 , tbl 1+ @ . create buf here 3 allot here swap - 7 buf 2 + ! buf 2 + @ . ."));
		assertEquals("42 \n", Phone.run(": const create , does> @ ; 42 const answer answer ."));
		assertEquals("7 9 \n", Phone.run("val x 7 to x x . : setx to x ; 9 setx x ."));
		// s" leaves an address under the length 2; c! overwrites the first character, so the
		// second c@ reads H.
		assertEquals("2 hHA B\nok\n", Phone.run("s\" hi\" . dup dup c@ emit 72 swap c! c@ emit 65 emit space 66 emit cr .\" ok\""));
		// i@ and i! read and write the first code cell of w; once it is overwritten with -4, 1 2 w
		// . prints 1, not 2.
		assertEquals("-3 1 1 \n", Phone.run(": w dup ; ' w i@ . -4 ' w i! 1 2 w . last_word ' w = ."));
		assertEquals("5 \n", Phone.run("5 . create"));    // no name after it: the run ends
		assertEquals("Frt-sci", Phone.current().getTitle());
	}

	@Test public void dumpsTheCompiledCode() throws Exception {
		Phone.open();
		String dump = Phone.run(": t 12 . ; dump");
		// Only the tail is checked: the last cells are those compiled for t, the literal 12 among
		// them.
		assertTrue(dump, dump.endsWith(", -5, 12, -6, -1]\n"));
	}

	@Test public void tellsTimeAndChance() throws Exception {
		Phone.open();
		String today = Phone.run("today . . .");
		// The year is the deepest of the three values today pushes, so it prints last.
		assertTrue(today, today.endsWith(Calendar.getInstance().get(Calendar.YEAR) + " \n"));
		// The two top values of now are checked against 60 and the deepest against 24.
		assertEquals("1 1 1 \n", Phone.run("now 60 < swap 60 < rot 24 < . . ."));
		assertEquals("1 \n", Phone.run("milliseconds 200 sleep milliseconds swap - 200 >= ."));
		// Reseeding with 5 repeats the same rnd, which lies in [0,1).
		assertEquals("1 1 \n", Phone.run("5 randomize rnd 5 randomize rnd = . rnd dup 0 >= swap 1 < and ."));
	}

	@Test public void plotsWordsScaledToTheirExtremesOrToGivenLimits() throws Exception {
		Phone.open();
		assertEquals("\n", Phone.run(": p 6.28 0 graph plot sin plot cos 5 . show ; p"));
		Phone.settle();
		OutputCanvas canvas = (OutputCanvas) Phone.current();
		int height = canvas.getHeight();
		assertEquals(2, canvas.lineCount);
		assertEquals(canvas.getWidth(), canvas.pointCount);
		// Each plotted word gets one row of lineData with a point per column, scaled to its own
		// extremes, so sin 0 sits halfway and cos 0, its maximum, at the full height.
		assertEquals(height / 2, canvas.lineData[0][0], 1);   // sin 0 halfway
		assertEquals(height, canvas.lineData[1][0]);          // cos 0 on top
		Phone.press("Back");
		assertEquals("Frt-sci", Phone.current().getTitle());
		Phone.run(": q 6.28 0 graph plot sin -2 2 yshow ; q");
		int top = 0;
		for (int i = 0; i < canvas.pointCount; i++) top = Math.max(top, canvas.lineData[0][i]);
		assertEquals(1, canvas.lineCount);
		assertEquals(height / 2, canvas.lineData[0][0]);
		// Fixed limits of -2 and 2 put sin's peak of 1 at three quarters of the height.
		assertEquals(height * 3 / 4, top, 1);
	}

	@Test public void drawsOnTheCanvas() throws Exception {
		Phone.open();
		Phone.press("Menu");
		Phone.select("Drawing");    // color, pixel, line and box between graph and show
		// Exactly 600 red pixels and at least 200 blue ones are expected.
		Phone.waitFor(() -> count(0xFF0000) == 600 && count(0xFF) >= 200);    // the box and the lines
		Phone.settle();
		OutputCanvas canvas = (OutputCanvas) Phone.current();
		// Counting again after a repaint shows the drawing is kept rather than lost.
		canvas.repaint();    // painted again, as when the screen is uncovered: the drawing stays
		Phone.settle();
		assertEquals(600, count(0xFF0000));
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Canvas.KEY_NUM5);
		Phone.press("Back");
		// 53 is the character code of the 5 pressed earlier; the second ?key gives 0 once that
		// press has been read.
		assertEquals(canvas.getWidth() + " " + canvas.getHeight() + " 53 0 \n", Phone.run("xsize . ysize . ?key . ?key ."));
	}

	private static int count(int color) {
		// The mask drops the alpha byte, so only the colour is compared.
		int[] screen = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getData();
		int n = 0;
		for (int i = 0; i < screen.length; i++)
			if ((screen[i] & 0xFFFFFF) == color) n++;
		return n;
	}
}
