/**
 * Wraps a call to showFileBrowser on the given frt_sci object in a Runnable, so the call happens
 * each time run is invoked.
 */
final class FileListLoader implements Runnable {
	private final frt_sci midlet;

	FileListLoader(frt_sci midlet) {
		this.midlet = midlet;
	}

	@Override
    public final void run() {
		midlet.showFileBrowser();
	}
}
