/*
 * Drives selection and scrolling on the tools view of the main document with number keys, as the
 * asserted selectedIndex and scrollY show. 8 and 2 step the selection, 9 and 1 jump to the last
 * entry and back to the top, and 6 and 4 scroll with no selection. The test then catches a gliding
 * scroll part way and checks the history after a run of view changes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BrowseTest {
	static int selected() throws Exception {
		return (Integer) Phone.get("selectedIndex");
	}

	static int scroll() throws Exception {
		return (Integer) Phone.get("scrollY");
	}

	@Test
	public void moveSkipLabelsPageTopBottomAndGlide() throws Exception {
		Phone.main();
		Phone.run("g|main|tools");
		assertEquals(0, selected());
		Phone.key('8');
		assertEquals(1, selected());
		Phone.key('2');
		assertEquals(0, selected());
		Phone.key('9');
		assertEquals(11, selected());
		int bottom = (Integer) Phone.get("maxScrollY");
		assertTrue(bottom > 0);
		assertEquals(bottom, scroll());
		Phone.key('8');
		// At the last entry 8 keeps index 11, so the selection does not wrap round.
		assertEquals(11, selected());
		Phone.key('1');
		assertEquals(0, selected());
		assertEquals(0, scroll());
		Phone.key('6');
		assertEquals(-1, selected());
		assertTrue(scroll() > 0);
		Phone.key('4');
		assertEquals(0, scroll());

		Phone.run("k|vf|c;g|main|set");
		int end = (Integer) Phone.get("maxScrollY");
		// keyPressed is called straight from the test thread with no idle, so the glide can be
		// seen part way, with dragState 1 and scrollY between 0 and maxScrollY, before it stops at
		// the end.
		Phone.canvas.keyPressed('9');
		Phone.waitFor(() -> (Integer) Phone.get("dragState") == 1 && scroll() > 0 && scroll() < end);
		Phone.waitFor(() -> scroll() == end);

		Phone.run("g|main|fl;g|main|*pm;g|main|*inf;g|main|*err;g|main|*sp2");
		Phone.run("g|cat|cat");
		assertEquals("Catalog", Phone.title());
		assertEquals(7, Phone.get("historyIndex"));
		Phone.run("c|bk");
		assertEquals("*err", Phone.view());
	}
}
