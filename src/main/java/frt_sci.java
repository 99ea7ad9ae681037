/*
 * Runs the MIDlet that hosts the Forth interpreter. It builds the program menu from menu.txt, an
 * input/output form, a help form and the drawing canvas, and commandAction dispatches every
 * command. A menu entry, the autostart resource or a file picked in the browser runs through
 * runScript: lib.txt is interpreted first, then the program text. The Ok command instead runs the
 * input field's text on a new thread. The file browser keeps its position in currentDir, which
 * enterDirectory changes and showFileBrowser lists. Text is read one byte at a time, with bytes
 * 192 to 255 shifted up by 848.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class frt_sci extends MIDlet implements CommandListener {
	
	/**
	 * commandAction compares commands by identity, so each one must remain the same object that
	 * was added to its screen.
	 */
	private Command 
		exitCommand 	= new Command("Exit", Command.EXIT, 2), 
		okCommand 		= new Command("Ok", Command.SCREEN, 2),
		backCommand 	= new Command("Back", Command.SCREEN, 2),
		clearOutCommand = new Command("Clear Out", Command.SCREEN, 2),
		clearInCommand  = new Command("Clear In", Command.SCREEN, 2),
		helpCommand 	= new Command("Help", Command.SCREEN, 2),
		sourceCommand	= new Command("Source", Command.SCREEN, 2),
		menuCommand		= new Command("Menu", Command.SCREEN, 2),
		backToFilesCommand,
		closeFilesCommand;
	
	private Display display;
	
	private List menuList;
	private Vector menuPaths;
	
	private Form mainForm;
	private StringItem outputItem;
	private TextField inputField;
	
	private Form helpForm;
	private StringItem helpText;
	
	private OutputCanvas canvas;
	
	private String currentDir;
	
	private String sourceText;
	
	public frt_sci() {
		backToFilesCommand = new Command("Back", Command.BACK, 2);
		closeFilesCommand = new Command("Exit", Command.EXIT, 3);
		canvas=new OutputCanvas();
		display = Display.getDisplay(this);
	}
	
	public void startApp() {
		mainForm = new Form("Frt-sci");
		
		mainForm.addCommand(okCommand);
		mainForm.addCommand(clearInCommand);
		mainForm.addCommand(clearOutCommand);
		mainForm.addCommand(helpCommand);
		mainForm.addCommand(sourceCommand);
		mainForm.addCommand(exitCommand);
		mainForm.addCommand(menuCommand);
		
		outputItem = new StringItem("","");
		mainForm.append(outputItem);
		// The input field holds up to 1024 characters, and its text becomes the program when Ok is
		// pressed.
		inputField = new TextField("","",1024,TextField.ANY);
		mainForm.append(inputField);
		
		mainForm.setCommandListener(this);
		
		canvas.addCommand(backCommand);
		canvas.setCommandListener(this);
		
		menuList=new List("Programs", List.IMPLICIT);
		menuList.addCommand(exitCommand);
		// "From file" takes index 0, so a menu index i maps to menuPaths element i-1.
		menuList.append("From file", null);
		menuPaths=new Vector();
		parseMenu(readResource("/menu.txt"), menuList, menuPaths);
		menuList.setCommandListener(this);
		display.setCurrent(menuList);
		
		//initialize the interpreter
		runner=new Interpreter(outputItem, inputField, canvas, menuList, display);
		
		//All things for help form
		helpForm = new Form("Help");
		helpText = new StringItem("","");
		helpForm.append(helpText);
		helpForm.addCommand(backCommand);
		helpForm.setCommandListener(this);
		
		// "/" marks the top level, where showFileBrowser lists file system roots instead of
		// opening a directory.
		currentDir="/";
		
		loadAutostart();

	}

		public void pauseApp() {
		}

		public void destroyApp(boolean unconditional) {
		}

		public void commandAction(Command c, Displayable s) {
		if (c==exitCommand) {
			destroyApp(false);
			notifyDestroyed();
		}
		if (c==okCommand) {
			// Each press starts another thread on the same interpreter, and runnerThread keeps
			// only the newest one.
			runner.source=inputField.getString();
			runnerThread = new Thread(runner);
			runnerThread.start();
		}
		if (c==backCommand)
			display.setCurrent(mainForm);
		if (c==clearOutCommand)
			runner.setOutputText("");
		if (c==clearInCommand)
			runner.setInputText("");
		// Selecting an item in the implicit menu list arrives as SELECT_COMMAND.
		if (c==List.SELECT_COMMAND && display.getCurrent()==menuList) {
			if (menuList.getSelectedIndex()!=0) {
				display.setCurrent(mainForm);
				// The path is read before the thread starts. The library and the program then run
				// on that new thread instead of inside commandAction.
				final String path = (String)menuPaths.elementAt(menuList.getSelectedIndex()-1);
				
				// in its own thread, as a file's program or the input runs
				(new Thread(new Runnable() { public void run() {
					//Loading the library
					runScript(readResource("/lib.txt"), "Error in lib.txt");
					
					//Loading and running program
					runScript(readResource(path), "Error in code.");
				} })).start();
			}
			else {
				// The file browser is offered only when the FileConnection package reports a
				// version, and the listing is started on a FileListLoader thread.
				if (System.getProperty("microedition.io.file.FileConnection.version")!=null) {
					try {
					(new Thread(new FileListLoader( this) )).start();
					} catch (SecurityException se) {} 
					catch (Exception e) {}
				}
				else {
					// Without file support, an info alert shows the MIDlet's name and vendor for
					// three seconds.
					StringBuffer msg = new StringBuffer(getAppProperty("MIDlet-Name"));
					msg.append("\n").append(getAppProperty("MIDlet-Vendor"));
					msg.append("\nFileConnection API not available");
					
					Alert alert = new Alert(null, msg.toString(), null , AlertType.INFO);
					alert.setTimeout(3 * 1000);
					Display.getDisplay(this).setCurrent(alert);
				}
			}
		}
		if (c==helpCommand) {
			helpText.setText(readResource("/help.txt"));
			display.setCurrent(helpForm);
		}
		if (c==sourceCommand) {
			// Source shows the text most recently passed to runScript, which is the program itself
			// because lib.txt runs first.
			helpText.setText(sourceText);
			display.setCurrent(helpForm);
		}
		if (c==menuCommand) {
			// Clears interpreter state and both text areas before returning to the menu.
			runner.reset();
			runner.setOutputText("");
			runner.setInputText("");
			display.setCurrent(menuList);
		}
		// Any selection on a list other than the menu counts as a file-browser choice, and it is
		// handled on a new thread.
		if (c==List.SELECT_COMMAND && s!=menuList) {
			List curList = (List)s;
			String fileName = curList.getString(curList.getSelectedIndex());
			(new Thread(new FileOpenTask(this, fileName))).start();
		}
		else if (c==backToFilesCommand) {
		    showFileBrowser();
		}
		else if(c==closeFilesCommand)
		    display.setCurrent(menuList);
		}

		private void loadAutostart() {
			String filename="/autostart.frt";
			// This read only decides whether autostart happens: any exception, such as from a
			// missing resource, returns before the form is shown.
			DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream(filename));
			StringBuffer result=new StringBuffer();
			int t=0;
			try {
				while ((t=dis.read())!=-1) {
					// Bytes 192 to 255 move up by 848, so 200 becomes character 1048, and a
					// carriage return becomes a space.
					if (t>=192 && t<=255) t+=848;
					else if (t==13) t=32;
					result.append((char) t);
				}
				dis.close();
			} 
			catch (Exception e) { return; }
			
			display.setCurrent(mainForm);
			
			//Loading the library
			runScript(readResource("/lib.txt"), "Error in lib.txt");
			
			//Loading and running program
			runScript(readResource(filename), "Error in code.");
		}
		
		private void runScript(String script, String errorPrefix) {
			// sourceText is set before interpreting, so Source still shows the script after it
			// fails.
			sourceText = script;
			runner.source= script;
			// Runs on the caller's thread. A non-halt exception shows its message after the prefix
			// and resets the interpreter.
			try {runner.interpret();} 
			catch (Exception e) {
				if (!runner.halted) { 
					Alert msg=new Alert("!", errorPrefix + runner.errorMessage(),null, null);
					runner.reset();
					Display.getDisplay(this).setCurrent(msg);
				}
			}
		}
		
		private String readResource(String filename) {
			DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream(filename));
			StringBuffer result=new StringBuffer();
			int t=0;
			try {
				while ((t=dis.read())!=-1) {
					if (t>=192 && t<=255) t+=848;
					else if (t==13) t=32;
					result.append((char) t);
				}
				dis.close();
			} 
			catch (Exception e) {
				// On a read failure, whatever was read so far is returned, possibly an empty
				// string.
				System.err.println("ERROR in getText() "+e);
			}
			return result.toString();
		}
		
		private static void parseMenu(String menu, List list, Vector paths) {
			// Each entry is a path, a space, then a title up to the newline. "a.frt Sine\nb.frt
			// Plot" yields paths "/a.frt" and "/b.frt" with titles "Sine" and "Plot", and parsing
			// stops when no further space is found.
			int beg=0, end=1;
			while (end>0) {
				end=menu.indexOf(" ", beg);
				if (end>0) {
					paths.addElement("/"+menu.substring(beg, end));
					beg=end+1;
					end=menu.indexOf("\n", beg);
					if (end<0)
						end=menu.length();
					list.append(menu.substring(beg, end), null);
					beg=end+1;
				}
			}
		}
		
		final void showFileBrowser() {
	        Enumeration fileEnum = null;
	        FileConnection currentDirFC = null;
	        List fileBrowser = null;
	        try {
	            // At the top level the roots are listed with no ".." entry.
	            if ("/".equals(currentDir)) 
	            {
	                fileEnum = FileSystemRegistry.listRoots();
	                fileBrowser = new List(currentDir, List.IMPLICIT);
	            } 
	            else 
	            {            
	                currentDirFC = (FileConnection) Connector.open(
	                        "file://localhost/" + currentDir);
	                
	                fileEnum = currentDirFC.list();
	                fileBrowser = new List(currentDir, List.IMPLICIT);
	                fileBrowser.append("..", null);
	            }
	            
	            while (fileEnum.hasMoreElements()) 
	            {
	                String fileName = (String) fileEnum.nextElement();
	                // Directories and files are appended alike, and FileOpenTask tells them apart
	                // later by a trailing "/".
	                if (fileName.charAt(fileName.length() - 1) == '/') 
	                {
	                    fileBrowser.append(fileName, null);
	                } 
	                else 
	                {
	                    fileBrowser.append(fileName, null);
	                }
	            }
	            
	            fileBrowser.addCommand(closeFilesCommand);
	            fileBrowser.setCommandListener(this);
	         
	            if (currentDirFC != null) 
	            {
	                currentDirFC.close();
	            }
	            // On an IOException nothing new is shown, and the previous screen stays.
	            Display.getDisplay(this).setCurrent(fileBrowser);
	            
	        } 
	        catch (IOException ioe) 
	        {
	        }
	        
	    } // showFileBrowser()
	    
	    final void enterDirectory(String fileName) {
	        // At the top level ".." does nothing, not even a refresh, and any other choice becomes
	        // the whole path, for example "root1/".
	        if(currentDir.equals("/")) {
	            if(fileName.equals(".."))
	                return;
	            
	            currentDir = fileName;
	        } 
	        else if (fileName.equals("..")) 
	        {
	            // Searching from length-2 skips the trailing slash: "root1/dir/" becomes "root1/",
	            // while "root1/" finds no earlier slash and returns to "/".
	            int index = currentDir.lastIndexOf('/', currentDir.length() - 2);
	            if (index != -1) {
	                currentDir = currentDir.substring(0, index + 1);
	            } 
	            else 
	            {
	                currentDir = "/";
	            }
	        } 
	        else 
	        {
	            // Directory names already end in "/", so appending keeps currentDir
	            // slash-terminated.
	            currentDir += fileName;
	        }            
	        showFileBrowser();
	    } // enterDirectory()

	     final void openFile(String fileName) {
	        FileConnection fc = null;
	    	try
	        {
	            fc = (FileConnection) Connector.open(
	                    "file://localhost/" + currentDir + fileName);
	            
	            // Any failure, a missing file included, is caught by the outer handler, which
	            // ignores it and leaves the browser showing.
	            if (!fc.exists()) throw new IOException("File does not exists");
	            	
	            InputStream is = fc.openInputStream();
	            int t=0;
	            StringBuffer sb = new StringBuffer();
	            
	            try {
	            	 while ((t=is.read())!=-1) {
			 				// Unlike readResource, this loop keeps carriage returns as they are.
			 				if (t>=192 && t<=255) t+=848;
			 				sb.append((char) t);
	            	 } 
	            } catch (Exception e) {
	            	System.err.println("ERROR in getText() "+e);
	            }

	            is.close();
	            fc.close();  
	            
	            // The program runs on the FileOpenTask thread after the form is shown.
	            display.setCurrent(mainForm);
				
				//Loading the library
				runScript(readResource("/lib.txt"), "Error in lib.txt");
				
				runScript(sb.toString(), "Error in code");
	        } 
	        catch (Exception e) {
	    }
	} // openFile

	
		/**
		 * Created in startApp and shared by every command and script thread.
		 */
		private Interpreter runner;
		private Thread runnerThread;
	}
