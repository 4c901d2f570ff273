/*
 * Ends the app without its Exit path, with running cleared first, and checks that a fresh launch
 * comes up at Language.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HardExitTest {
	@Test
	public void aStartAfterTheAppEndedUntoldComesUp() throws Exception {
		Phone.main();
		Phone.set("running", false);
		App.instance.notifyDestroyed();
		Phone.launch();
		assertEquals("Language", Phone.title());
	}
}
