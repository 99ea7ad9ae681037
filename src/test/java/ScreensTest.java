/*
 * Drives the screens of frt_sci through Phone, pressing soft keys, picking list entries and
 * reading titles, fields and alert texts. Some tests write menu.txt, autostart.frt or a program
 * into the test classes folder before Phone.restart, which exits and starts the MIDlet again so
 * the files are read. They delete the files in finally and restart once more, so later tests get
 * the default Programs list back. Programs to browse are written under
 * target/phone/.microemulator/filesystem, where the emulator keeps its roots c/ and e/ because
 * Phone sets user.home to target/phone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

// the screens of frt_sci and their commands
public class ScreensTest {

	@Test public void startsOnProgramsListWithTheProgramsOfMenuTxt() throws Exception {
		// Restarting checks the screen shown at start, not one left behind by an earlier test.
		Phone.restart();
		List list = (List) Phone.current();
		assertEquals("Programs", list.getTitle());
		// Four entries are expected, though only three of them are checked by name.
		assertEquals(4, list.size());
		assertEquals("From file", list.getString(0));
		assertEquals("Calculations", list.getString(1));
		assertEquals("Drawing", list.getString(3));
	}

	@Test public void autostartRunsAfterLibAtStart() throws Exception {
		// Placed at the root of the classes folder, next to menu.txt; sq is not defined here, so
		// the 9 shows that lib was loaded before this file ran.
		File autostart = new File(Phone.class.getResource("/").toURI().getPath(), "autostart.frt");
		write(autostart, "3 sq . cr");
		try {
			Phone.restart();
			assertEquals("Frt-sci", Phone.current().getTitle());
			assertEquals("9 \n", Phone.output());
		} finally {
			autostart.delete();
		}
		// With the file gone, a new start goes back to the Programs list.
		Phone.restart();
		assertEquals("Programs", Phone.current().getTitle());
	}

	@Test public void programFromTheListRunsAfterLib() throws Exception {
		Phone.open();
		Phone.press("Menu");
		Phone.calculations();
		assertEquals("Frt-sci", Phone.current().getTitle());
		// The whole output can be compared because Phone.calculations waits for the program's last
		// line.
		assertEquals("Squares: 1 4 9 16 25 \n10! = 3628800 \nsqrt 2 = 1.4142136 \n", Phone.output());
	}

	@Test public void programFromTheListLeavesTheScreensFreeWhileItRuns() throws Exception {
		File classes = new File(Phone.class.getResource("/").toURI().getPath());
		// This menu.txt holds one line: the file to run, then the label shown on the list.
		write(new File(classes, "menu.txt"), "wait.frt Wait for a key");
		write(new File(classes, "wait.frt"), ": w 1 0 graph begin ?key until show ; w 1 .");
		try {
			Phone.restart();
			Phone.select("Wait for a key");    // the canvas comes up while the program waits for a key
			Phone.waitFor(() -> Phone.current() instanceof OutputCanvas);
			// The key press can only end the loop if the key event is handled while the program
			// runs; "1 " shows that the program went on after show.
			MIDletBridge.getMIDletAccess(Phone.midlet).getDisplayAccess().keyPressed(Canvas.KEY_NUM5);
			Phone.waitFor(() -> Phone.output().equals("1 "));
		} finally {
			new File(classes, "menu.txt").delete();
			new File(classes, "wait.frt").delete();
		}
		// Starts again without the test's menu.txt so later tests see the default list.
		Phone.restart();
	}

	@Test public void okRunsTheInputAndKeepsItsDefinitions() throws Exception {
		Phone.open();
		// A definition prints nothing, so the output gets only the newline.
		assertEquals("\n", Phone.run(": cube dup dup * * ;"));
		assertEquals("27 \n", Phone.run("3 cube ."));
	}

	@Test public void errorFromOkAlertsAndGoesBackToPrograms() throws Exception {
		Phone.open();
		// The alert ends with "Going reset", and runToError then waits for the Programs list.
		assertEquals("Error. foo not found. Going reset.", Phone.runToError("1 foo"));
	}

	@Test public void clearInAndClearOut() throws Exception {
		Phone.open();
		Phone.run("1 .");
		Phone.press("Clear In");
		assertEquals("", Phone.input().getString());
		Phone.press("Clear Out");
		assertEquals("", Phone.output());
	}

	@Test public void helpShowsHelpTxtAndBackReturns() throws Exception {
		Phone.open();
		Phone.press("Help");
		Form help = (Form) Phone.current();
		assertEquals("Help", help.getTitle());
		assertTrue(((StringItem) help.get(0)).getText().startsWith("Frt-sci: a Forth calculator."));
		Phone.press("Back");
		assertEquals("Frt-sci", Phone.current().getTitle());
	}

	@Test public void sourceShowsTheLastProgram() throws Exception {
		Phone.open();
		Phone.press("Source");
		Form help = (Form) Phone.current();
		// Source shows the Calculations program that Phone.open loaded last.
		assertTrue(((StringItem) help.get(0)).getText().startsWith("( definitions and loops )"));
		Phone.press("Back");
		assertEquals("Frt-sci", Phone.current().getTitle());
	}

	@Test public void menuResetsAndEmptiesBothFields() throws Exception {
		Phone.open();
		// Leaves 7 and 8 on the stack, so the later depth of 0 shows that Menu also reset the
		// stack.
		Phone.run("7 8");
		Phone.press("Menu");
		assertEquals("Programs", Phone.current().getTitle());
		assertEquals("", Phone.output());
		assertEquals("", Phone.input().getString());
		Phone.calculations();
		Phone.press("Clear Out");
		assertEquals("0 \n", Phone.run("depth ."));
	}

	@Test public void exitEndsTheMidlet() throws Exception {
		Phone.open();
		Phone.press("Exit");
		Phone.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof frt_sci));
	}

	@Test public void fromFileBrowsesFoldersAndRunsAFileAfterLib() throws Exception {
		// The c/ root of the emulated file system is this folder under target/phone.
		write(new File("target/phone/.microemulator/filesystem/c/progs/square.frt"), "4 sq .");
		Phone.open();
		Phone.press("Menu");
		Phone.select("From file");
		Phone.waitForScreen("/");
		Phone.select("c/");
		Phone.waitForScreen("c/");
		Phone.select("progs/");
		Phone.waitForScreen("c/progs/");
		// ".." goes up one folder.
		Phone.select("..");
		Phone.waitForScreen("c/");
		// Exit from the browser returns to Programs; the next From file opens again in c/, the
		// last folder, not at the root.
		Phone.press("Exit");
		assertEquals("Programs", Phone.current().getTitle());
		Phone.select("From file");
		Phone.waitForScreen("c/");
		Phone.select("progs/");
		Phone.waitForScreen("c/progs/");
		Phone.select("square.frt");
		Phone.waitForScreen("Frt-sci");
		Phone.waitFor(() -> Phone.output().equals("16 "));
	}

	@Test public void errorInAProgramAlertsWithTheMessage() throws Exception {
		write(new File("target/phone/.microemulator/filesystem/e/bad.frt"), "1 nosuchword");
		Phone.open();
		Phone.press("Menu");
		Phone.select("From file");
		Phone.waitForScreen("/");
		Phone.select("e/");
		Phone.waitForScreen("e/");
		Phone.select("bad.frt");
		// An error from a file names the place, has no "Going reset" and is read straight from the
		// alert.
		assertEquals("Error in codeError. nosuchword not found.", Phone.alert());
	}

	@Test public void fromFileWithoutTheApiAlertsNameAndVendor() throws Exception {
		Phone.open();
		Phone.press("Menu");
		// Clearing the property makes the FileConnection API look absent; it is restored in
		// finally so later tests can browse files again.
		String version = System.clearProperty("microedition.io.file.FileConnection.version");
		try {
			Phone.select("From file");
			// Three lines: the MIDlet's name, its vendor and the reason.
			assertEquals("Frt-sci\nFrt-sci project\nFileConnection API not available", Phone.alert());
		} finally {
			System.setProperty("microedition.io.file.FileConnection.version", version);
		}
	}

	@Test public void cliCloAndByeFromTheLanguage() throws Exception {
		Phone.open();
		// cli empties the input field.
		Phone.run("1 . cli");
		assertEquals("", Phone.input().getString());
		Phone.input().setString("2 . clo 3 .");
		Phone.press("Ok");
		// clo empties the output in the middle of the run, so only the 3 printed after it remains.
		Phone.waitFor(() -> Phone.output().equals("3 \n"));
		Phone.input().setString("bye");
		Phone.press("Ok");
		// bye leaves the main form for the Programs list.
		Phone.waitForScreen("Programs");
	}

	private static void write(File file, String text) throws Exception {
		// Creates any missing folders, such as c/progs/ under the emulator's roots.
		file.getParentFile().mkdirs();
		FileWriter writer = new FileWriter(file);
		writer.write(text);
		writer.close();
	}
}
