/*
 * Sets two colours and font 4, and with # turns on offscreen mode with the view as wide as the
 * canvas is high. It loads a bundled image under key x and checks that the look survives a
 * restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class LookTest {
	static Font[] fonts() throws Exception {
		return (Font[]) Phone.get("fonts");
	}

	static void kept() throws Exception {
		assertEquals(0x102030, ((int[]) Phone.get("palette"))[0]);
		assertEquals(0x405060, ((int[]) Phone.get("palette"))[1]);
		assertEquals("4", Phone.setting("df"));
		assertEquals(fonts()[4], fonts()[0]);
		assertEquals(fonts()[7], fonts()[1]);
		assertTrue((Boolean) Phone.get("offscreenMode"));
		assertEquals(Phone.get("canvasHeight"), Phone.get("viewWidth"));
	}

	@Test
	public void coloursFontLandscapeAndBundledImage() throws Exception {
		Phone.main();
		Phone.run("t|#102030,#405060");
		Phone.run("f|4");
		Phone.key('#');
		kept();
		// With the view turned, 4 moves the selection from 0 to 1.
		Phone.key('4');
		assertEquals(1, Phone.get("selectedIndex"));
		Phone.run("l|x|i.png");
		assertTrue(Arrays.asList((String[]) Phone.get("imageCacheKeys")).contains("x"));
		Phone.restart();
		kept();
	}
}
