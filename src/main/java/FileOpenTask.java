/**
 * Handles one file-browser choice on its own thread: a name ending in "/" or equal to ".." goes to
 * enterDirectory, and any other name goes to openFile.
 */
final class FileOpenTask implements Runnable {
	
    private final String fileName;
    private final frt_sci midlet;
    FileOpenTask(frt_sci midlet, String fileName) {
        this.midlet = midlet;
        this.fileName = fileName;
    }
    public final void run() {
        if (fileName.endsWith("/") || fileName.equals("..")) 
        {
            midlet.enterDirectory(fileName);
        } 
        else 
        {
            midlet.openFile(fileName);
        } 
    } // run
    
} // FileOpenTask
