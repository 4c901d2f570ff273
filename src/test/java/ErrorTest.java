/*
 * Checks the Error view for a document the server lacks, left with the left key back to Menu, and
 * again after the test server is stopped.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ErrorTest {
	@Test
	public void notFoundThenNoServer() throws Exception {
		Phone.main();
		Phone.run("g|none|none");
		assertEquals("Error", Phone.title());
		assertEquals("Not found", Phone.cell(0));
		Phone.key(-6);
		assertEquals("Menu", Phone.title());

		Phone.server.stop(0);
		Phone.key('5');
		assertEquals("Error", Phone.title());
		// The cell is passed as the assertion message, so a failure shows the text that came back.
		assertTrue(Phone.cell(0), Phone.cell(0).startsWith("Connection error: java.net.ConnectException"));
	}
}
