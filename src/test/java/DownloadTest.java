/*
 * Follows the first download of the main document. A gd request fetches the document and a gr
 * request fetches its four images, and the document and images all land in the record store. The
 * test then counts requests as the catalog and the Russian catalog are opened, left and opened
 * again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import server.Server;

public class DownloadTest {
	@Test
	public void downloadStoresDocumentAndImagesThenOpensFromStore() throws Exception {
		Phone.start();
		Phone.key('5');
		Server.delay = 300;
		BrowserCanvas.instance.keyPressed('5');
		Phone.waitFor(() -> BrowserCanvas.pendingTask == 12 && "Stop".equals(Phone.get("rightLabel")));
		assertEquals("c|br", Phone.get("rightAction"));
		// The document's request ends late, after the image request it started.
		Phone.waitFor(() -> BrowserCanvas.pendingTask == 10);
		// Phone.settled waits for pendingTask to be -1, so it is cleared here by hand before
		// idle() is called.
		BrowserCanvas.pendingTask = -1;
		Server.delay = 0;
		Phone.idle();
		assertEquals(2, Server.requests.size());
		assertTrue(Server.requests.get(0).startsWith("c=gd&n=main&la=en&vr=2.0&t="));
		assertTrue(Server.requests.get(1).startsWith("c=gr&i0=pi&i1=fi&i2=fo&i3=p1&"));
		assertTrue(Phone.stored().containsAll(Arrays.asList("main", "pi", "fi", "fo", "p1")));
		assertEquals("1", Phone.setting("md"));
		assertEquals(0, Phone.get("historyIndex"));
		assertEquals("Menu", Phone.title());

		Phone.key('5');
		assertEquals("Catalog", Phone.title());
		assertTrue(Phone.lastRequest().startsWith("c=gr&i0=p3&i1=p2&"));
		Phone.key(-7);
		Phone.key('5');
		assertEquals("Catalog", Phone.title());
		assertEquals(4, Server.requests.size());

		Phone.key(-7);
		Phone.key('8');
		Phone.key('5');
		assertEquals("\u041a\u0430\u0442\u0430\u043b\u043e\u0433", Phone.title());
		assertTrue(Phone.lastRequest().startsWith("c=gd&n=ru&"));
		// Unlike main, the ru document is not kept in the record store, so opening it again asks
		// the server once more, giving the sixth request.
		assertTrue(!Phone.stored().contains("ru"));
		Phone.key(-7);
		Phone.key('5');
		assertEquals(6, Server.requests.size());
		Phone.key('5');
		Phone.key(-6);
		Phone.run("c|bk");
		Phone.key(-7);
		assertEquals("\u041a\u0430\u0442\u0430\u043b\u043e\u0433", Phone.title());
	}
}
