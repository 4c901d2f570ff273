/*
 * Checks deleting stored data. d|cat removes the catalog record, so the next opening asks the
 * server again, after a restart too. c|nb with md set to 0 leaves only fl, keys and values in the
 * store and i in the image cache. After a restart the main document's images are fetched again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

import server.Server;

public class StoredDataTest {
	@Test
	public void deleteOneThenClearAll() throws Exception {
		Phone.main();
		Phone.restart();
		Phone.run("g|cat|cat");
		Phone.run("c|bk");
		assertTrue(Phone.stored().contains("cat"));
		Phone.run("d|cat");
		assertTrue(!Phone.stored().contains("cat"));
		int asked = Server.requests.size();
		Phone.run("g|cat|cat");
		Phone.run("c|bk");
		// Once deleted, the catalog costs one more request when opened.
		assertEquals(asked + 1, Server.requests.size());
		Phone.run("d|cat");
		Phone.restart();
		Phone.run("g|cat|cat");
		assertEquals(asked + 2, Server.requests.size());
		assertEquals("Catalog", Phone.title());

		Phone.key('5');
		Phone.run("c|fl");
		Phone.run("c|nb;k|md|0");
		// These arrays keep null slots, so null is part of both sets.
		assertEquals(new HashSet<String>(Arrays.asList("fl", "keys", "values", null)), new HashSet<String>(Phone.stored()));
		assertEquals(new HashSet<String>(Arrays.asList("i", null)),
				new HashSet<String>(Arrays.asList((String[]) Phone.get("imageCacheKeys"))));
		Phone.restart();
		assertEquals("Start", Phone.title());
		Phone.key('5');
		assertTrue(Phone.lastRequest().startsWith("c=gr&i0=pi&i1=fi&i2=fo&i3=p1&"));
		assertEquals("Menu", Phone.title());
	}
}
