/*
 * Calls private BrowserCanvas helpers by reflection. They cover attribute parsing and rewriting, $
 * variable expansion, line wrapping, the zoom tables and the folding of key codes. The class setup
 * starts the app and picks English. keyCodes stops the canvas loop while it feeds keys and then
 * starts a new thread for it, since test order here is not fixed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest {
	@BeforeClass
	public static void open() throws Exception {
		Phone.start();
		Phone.key('5');
	}

	static String attr(String line, char key) throws Exception {
		return (String) Phone.call("attrString", line, key);
	}

	@Test
	public void attributes() throws Exception {
		// An unquoted value ends at a space and a quoted one may hold spaces; ac=x does not answer
		// for key a.
		String line = "t=b c=\"Two words\" ac=x a=g|main|set";
		assertEquals("b", attr(line, 't'));
		assertEquals("Two words", attr(line, 'c'));
		assertEquals("g|main|set", attr(line, 'a'));
		assertNull(attr(line, 'i'));
		assertNull(attr("x", 'i'));
		assertEquals(40, Phone.call("attrInt", "t=d w=40", 'w'));
		// A value after # is read as hex, so E0FF gives 57599; a missing key gives 0.
		assertEquals(0xE0FF, Phone.call("attrInt", "t=d f=#E0FF", 'f'));
		assertEquals(0, Phone.call("attrInt", "t=d", 'w'));
		// The old c is removed and the new value goes on the end, quoted; null only removes it.
		assertEquals("t=d n=pix c=\"New one\"", Phone.call("setAttr", "t=d c=\"Old one\" n=pix", 'c', "New one"));
		assertEquals("t=d", Phone.call("setAttr", "t=d c=Old", 'c', null));
	}

	@Test
	public void variables() throws Exception {
		// $la gives en and $*vr gives 2.0, an unknown name gives null, and punctuation ends a
		// name.
		assertEquals("en, 2.0) null.", Phone.call("expandVariables", "$la, $*vr) $none."));
		assertEquals("@", Phone.call("expandVariables", "$em"));
		assertNull(Phone.call("expandVariables", (Object) null));
	}

	@Test
	public void lineWrapping() throws Exception {
		// The font is picked first so that textWidth measures with the font used for the wrapping.
		Phone.call("selectFont", 0);
		int w = (Integer) Phone.call("textWidth", "Two words");
		// One pixel less than the width of Two words breaks at the space, putting line two at
		// index 4. Newlines force 3 lines and empty text gives 0. Twowords has no space, so at the
		// width of Twowo it is cut after 5 chars.
		assertEquals(1, Phone.call("layoutLines", w, "Two words", null, 0, 0));
		assertEquals(2, Phone.call("layoutLines", w - 1, "Two words", null, 0, 0));
		assertEquals(3, Phone.call("layoutLines", w, "a\nb\nc", null, 0, 0));
		assertEquals(0, Phone.call("layoutLines", w, "", null, 0, 0));
		int[] starts = new int[4];
		assertEquals(2, Phone.call("layoutLines", w - 1, "Two words", starts, 0, 0));
		assertEquals(4, starts[1]);
		int[] cut = new int[4];
		assertEquals(2, Phone.call("layoutLines", (Integer) Phone.call("textWidth", "Twowo"), "Twowords", cut, 0, 0));
		assertEquals(5, cut[1]);
	}

	@Test
	public void zoomTables() throws Exception {
		Phone.set("contentWidth", 320);
		Phone.set("contentHeight", 240);
		// Each row is zoomLevel, tileWidth, tileGap, virtualWidth for a 320 by 240 picture: zoom 7
		// gives 320, zoom 9 gives 640 and zoom 12 gives 1280.
		int[][] cases = { { 0, 1, 9, 32 }, { 3, 1, 2, 106 }, { 6, 3, 1, 240 }, { 7, 1, 1, 320 }, { 8, 2, 1, 480 },
				{ 9, 2, 0, 640 }, { 10, 2, 3, 800 }, { 12, 4, 0, 1280 } };
		for (int[] c : cases) {
			Phone.set("zoomLevel", c[0]);
			Phone.call("updateViewport");
			assertEquals(c[1], Phone.get("tileWidth"));
			assertEquals(c[2], Phone.get("tileGap"));
			assertEquals("zoom " + c[0], c[3], Phone.get("virtualWidth"));
		}
	}

	@Test
	public void keyCodes() throws Exception {
		// Clearing running and waiting lets the canvas loop end, so pendingKey stays as keyPressed
		// left it.
		Phone.set("running", false);
		Thread.sleep(200);
		// Pairs of raw code and stored code: several raw codes fold to -6, -7 or 5, '3' becomes 3,
		// and '*' and -8 pass unchanged.
		int[][] codes = { { -21, -6 }, { 57345, -6 }, { -22, -7 }, { 106, -7 }, { -10, 5 }, { 13, 5 }, { '3', 3 },
				{ '*', '*' }, { -8, -8 } };
		for (int[] c : codes) {
			Phone.canvas.keyPressed(c[0]);
			assertEquals("key " + c[0], c[1], Phone.get("pendingKey"));
		}
		// Clears the key flag and starts the canvas loop again so the other tests find it running.
		Phone.set("keyPending", false);
		Phone.set("running", true);
		new Thread(Phone.canvas).start();
	}
}
