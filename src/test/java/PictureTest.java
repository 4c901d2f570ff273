/*
 * Opens the first catalog picture. Bytes that are not a picture give an Error view and leave the
 * picture in place. The test steps the zoom to both ends and scrolls, then reloads the picture. It
 * checks the w and h sent for the two size settings and a timed reload.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import server.Server;

public class PictureTest {
	static int zoom() throws Exception {
		return (Integer) Phone.get("zoomLevel");
	}

	@Test
	public void viewZoomScrollRefresh() throws Exception {
		Phone.main();
		Phone.key('5');
		Phone.key('5');
		assertTrue(Phone.lastRequest().startsWith("c=gp&p=cam/one.jpg&la=en"));
		assertEquals("Sunset", Phone.title());
		assertEquals("pix", Phone.view());
		assertEquals(320, Phone.get("contentWidth"));
		// c|pl runs on three bytes that are not a picture; Error follows, and going back leaves
		// contentWidth at 320.
		Phone.set("downloadBuffer", new byte[] { 1, 2, 3 });
		BrowserCanvas.downloadedBytes = 3;
		Phone.run("c|pl");
		assertEquals("Error", Phone.title());
		Phone.key(-6);
		assertEquals("Sunset", Phone.title());
		assertEquals(320, Phone.get("contentWidth"));

		// Each 0 raises zoomLevel by one and each * lowers it, held to 0..12: nine * from 8 stop
		// at 0, thirteen 0 stop at 12, and five * bring 12 to 7.
		Phone.key('0');
		assertEquals(8, zoom());
		for (int i = 0; i < 9; i++) {
			Phone.key('*');
		}
		assertEquals(0, zoom());
		for (int i = 0; i < 13; i++) {
			Phone.key('0');
		}
		assertEquals(12, zoom());
		for (int i = 0; i < 5; i++) {
			Phone.key('*');
		}
		assertEquals(7, zoom());
		// 6 is held for 300 ms through direct keyPressed and keyReleased calls, and scrollX grows
		// in that time.
		Phone.canvas.keyPressed('6');
		Thread.sleep(300);
		Phone.canvas.keyReleased('6');
		assertTrue((Integer) Phone.get("scrollX") > 0);

		Phone.key(-6);
		assertEquals("Picture", Phone.title());
		int asked = Server.requests.size();
		Server.delay = 100;
		Phone.key('5');
		Server.delay = 0;
		assertEquals(asked + 1, Server.requests.size());
		assertEquals("pix", Phone.view());
		assertEquals(2, Phone.get("historyIndex"));

		Phone.key(-7);
		// With these settings the request carries w=100&h=80, and the picture comes back 100 wide.
		Phone.run("k|cz|c;k|w|100;k|h|80");
		Phone.key('5');
		assertTrue(Phone.lastRequest(), Phone.lastRequest().startsWith("c=gp&p=cam/one.jpg&w=100&h=80&"));
		assertEquals(100, Phone.get("contentWidth"));
		Phone.key(-7);
		Phone.run("k|sz|c");
		Phone.key('5');
		// With sz the size sent is the view's width and the list's height.
		assertTrue(Phone.lastRequest(), Phone.lastRequest().startsWith("c=gp&p=cam/one.jpg&w=" + Phone.get("viewWidth") + "&h="
				+ Phone.get("listHeight") + "&"));
		asked = Server.requests.size();
		// With pr at 1 the picture reloads every second, so 2.5 s gives at least two more
		// requests.
		Phone.run("k|ap|c;k|pr|1");
		Thread.sleep(2500);
		assertTrue(Server.requests.size() >= asked + 2);
	}
}
