import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/*
 * Drives frt_sci as a user does: MicroEmulator's Headless starts it inside
 * this JVM, and commands go to the screen shown, on the emulator's event thread.
 */
final class Phone {
	static frt_sci midlet;

	static void start() {
		// A MIDlet already running is reused, so tests share one instance and its state.
		if (MIDletBridge.getCurrentMIDlet() instanceof frt_sci) {
			midlet = (frt_sci) MIDletBridge.getCurrentMIDlet();
			return;
		}
		// the file system's roots c/ and e/ are made under user.home
		System.setProperty("user.home", new File("target/phone").getAbsolutePath());
		Headless.main(new String[] {"--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem",
				"--propertiesjad", "frt_sci.jad", "frt_sci"});
		// The MIDlet must be current and showing a screen before commands can go to it.
		waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof frt_sci && current() != null);
		midlet = (frt_sci) MIDletBridge.getCurrentMIDlet();
		settle();
	}

	// Exit, then a new start
	static void restart() throws Exception {
		start();
		// The main form is shown first so that its Exit command is found.
		show(mainForm());
		press("Exit");
		waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof frt_sci));
		start();
	}

	// the main form, emptied, with a fresh interpreter: Menu, then a program of the list
	static void open() throws Exception {
		start();
		show(mainForm());
		press("Menu");
		calculations();
		// Output starts empty, so each run's text is just what it adds.
		press("Clear Out");
	}

	// picks Calculations on the Programs list and waits for the program's last line
	static void calculations() throws Exception {
		select("Calculations");
		// Its last line shows the whole program has run.
		waitFor(() -> output().endsWith("sqrt 2 = 1.4142136 \n"));
	}

	static Displayable current() {
		return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
	}

	static void show(Displayable screen) {
		Display.getDisplay(midlet).setCurrent(screen);
		settle();
	}

	// a soft key: the command of that label on the screen shown
	static void press(String label) throws Exception {
		Displayable screen = current();
		// getCommands is not public, so reflection reads the commands of the screen.
		Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
		getCommands.setAccessible(true);
		Vector commands = (Vector) getCommands.invoke(screen);
		for (int i = 0; i < commands.size(); i++) {
			Command c = (Command) commands.elementAt(i);
			if (c.getLabel().equals(label)) {
				command(c, screen);
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + screen.getTitle());
	}

	// picks an entry of the list shown
	static void select(String entry) {
		List list = (List) current();
		for (int i = 0; i < list.size(); i++)
			if (list.getString(i).equals(entry)) {
				list.setSelectedIndex(i, true);
				// An implicit list reports a pick as SELECT_COMMAND.
				command(List.SELECT_COMMAND, list);
				return;
			}
		throw new AssertionError("no entry " + entry + " in " + list.getTitle());
	}

	private static void command(final Command c, final Displayable screen) {
		// An array, so the lambda can set the flag.
		final boolean[] done = {false};
		// commandAction must run on the event thread; settle then waits for anything it queued
		// there.
		Display.getDisplay(midlet).callSerially(() -> {
			MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(c, screen);
			done[0] = true;
		});
		waitFor(() -> done[0]);
		settle();
	}

	// waits until the event thread has done what was asked of it so far
	static void settle() {
		// After Exit, callSerially would never run, and waiting would only time out.
		if (MIDletBridge.getCurrentMIDlet() != midlet) return;    // it has ended
		final boolean[] done = {false};
		Display.getDisplay(midlet).callSerially(() -> done[0] = true);
		waitFor(() -> done[0]);
	}

	static Form mainForm() throws Exception {
		Field f = frt_sci.class.getDeclaredField("mainForm");
		f.setAccessible(true);
		return (Form) f.get(midlet);
	}

	static String output() throws Exception {
		return ((StringItem) mainForm().get(0)).getText();
	}

	static TextField input() throws Exception {
		return (TextField) mainForm().get(1);
	}

	// types Forth into the input field, presses Ok and waits for the run to end
	static String run(String forth) throws Exception {
		input().setString(forth);
		final String before = output();
		press("Ok");
		// A run is over once output has grown and ends in a newline.
		waitFor(() -> output().length() > before.length() && output().endsWith("\n"));
		return output().substring(before.length());
	}

	// runs Forth that fails: the alert's text, once the Programs list is back
	static String runToError(String forth) throws Exception {
		input().setString(forth);
		press("Ok");
		String text = alert();
		// Waiting for Programs lets the next step find that list, not the alert.
		waitForScreen("Programs");
		return text;
	}

	// the text of the alert that comes up
	static String alert() {
		waitFor(() -> current() instanceof Alert);
		return ((Alert) current()).getString();
	}

	static void waitForScreen(final String title) {
		waitFor(() -> current() != null && title.equals(current().getTitle()));
	}

	interface Condition { boolean holds() throws Exception; }

	static void waitFor(Condition c) {
		try {
			// About 10 seconds: 200 tries 50 ms apart.
			for (int i = 0; i < 200; i++) {
				if (c.holds()) return;
				Thread.sleep(50);
			}
		} catch (Exception e) {
			// An exception from the condition fails the test at once.
			throw new RuntimeException(e);
		}
		throw new AssertionError("timed out");
	}
}
