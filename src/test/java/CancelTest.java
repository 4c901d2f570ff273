/*
 * Starts a slow download of the main document and presses the right key while Stop is offered. It
 * then checks that only that one request was made, the start page stays and nothing is stored
 * under main.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import server.Server;

public class CancelTest {
	@Test
	public void rightKeyStopsTheDownloadAndThePageStays() throws Exception {
		Phone.start();
		Phone.key('5');
		Server.delay = 1000;
		BrowserCanvas.instance.keyPressed('5');
		Phone.waitFor(() -> BrowserCanvas.pendingTask == 12 && "c|br".equals(Phone.get("rightAction")));
		Phone.key(-7);
		// Waits past the 1000 ms server delay, so a late answer would have had time to arrive.
		Thread.sleep(1500);
		Phone.idle();
		assertEquals(1, Server.requests.size());
		assertEquals("Start", Phone.title());
		assertEquals("Select", Phone.get("leftLabel"));
		assertTrue(!Arrays.asList((String[]) Phone.get("recordKeys")).contains("main"));
	}
}
