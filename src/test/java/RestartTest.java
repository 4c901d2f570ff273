/*
 * Checks the settings kept across an exit. ss counts the starts, while tc and tl carry over and
 * *lc is gone after the restart. After destroyApp and notifyDestroyed a setting written just
 * before is kept too.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class RestartTest {
	@Test
	public void exitSavesAndTheNextStartRestores() throws Exception {
		Phone.main();
		String bytes = Phone.setting("tl");
		assertEquals("2", Phone.setting("tc"));
		assertEquals("2", Phone.setting("*lc"));
		assertEquals(bytes, Phone.setting("*ll"));
		Phone.run("g|main|set");
		// The first settings entry sets vf to c; the restart must keep it.
		Phone.key('5');

		Phone.restart();
		assertEquals("2", Phone.setting("ss"));
		assertEquals("c", Phone.setting("vf"));
		assertEquals("Menu", Phone.title());
		assertEquals(0, Phone.get("historyIndex"));
		assertEquals("2", Phone.setting("tc"));
		assertNull(Phone.setting("*lc"));
		Phone.run("g|main|tools");
		// Cell 12 of the tools view shows the kept totals, with nothing yet for this session.
		assertEquals("Requests 2, bytes " + bytes + "; this session null, null", Phone.cell(12));

		Phone.run("k|em|me@example.org");
		App.instance.destroyApp(true);
		App.instance.notifyDestroyed();
		Phone.launch();
		assertEquals("3", Phone.setting("ss"));
		assertEquals("me@example.org", Phone.setting("em"));
	}
}
