/*
 * Checks the first start: the splash text, the version and start-count settings, Language with
 * Exit on the left key, and the English start page once English is picked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void splashThenLanguageViewThenEnglishStartPage() throws Exception {
		Phone.start();
		// With stage 2 and stageDeadline at Integer.MAX_VALUE, paint draws the splash that
		// paintSplash collects. Stage is then put back to 3.
		Phone.set("stageDeadline", Integer.MAX_VALUE);
		Phone.set("stage", 2);
		String splash = Phone.paintSplash();
		Phone.set("stage", 3);
		assertTrue(splash, splash.contains("Look At World!\n") && splash.contains("version 2.0\n"));
		assertEquals("2.0", Phone.setting("*vr"));
		assertEquals("1", Phone.setting("ss"));
		assertEquals("Language", Phone.title());
		assertEquals("English", Phone.cell(0));
		assertEquals("Exit", Phone.get("leftLabel"));
		assertEquals("c|ex", Phone.get("leftAction"));

		Phone.key('5');
		assertEquals("en", Phone.setting("la"));
		assertEquals("Start", Phone.title());
		assertEquals("Catalog", Phone.cell(0));
		assertEquals("Select", Phone.get("leftLabel"));
	}
}
