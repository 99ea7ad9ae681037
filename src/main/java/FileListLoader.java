final class FileListLoader implements Runnable {
	private final frt_sci worker;

	FileListLoader(frt_sci worker) {
		this.worker = worker;
	}

	@Override
    public final void run() {
		worker.showFileBrowser();
	}
}
