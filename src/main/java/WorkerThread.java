/**
 * Hands a request code, address and path to BrowserCanvas.instance.performRequest on a new thread,
 * which the constructor starts after resetting shared download state.
 */
public final class WorkerThread extends Thread {
	int code;
	String path;
	String address;

	public WorkerThread(int code, String address, String path) {
		this.address = address;
		this.path = path;
		this.code = code;
		BrowserCanvas.downloadedBytes = 0;
		BrowserCanvas.pendingTask = code;
		start();
	}

	public final void run() {
		BrowserCanvas.instance.performRequest(this);
	}
}
