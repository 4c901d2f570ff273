/*
 * Runs the SMS, web link, call and exit scripts and waits for each to show up in the output that
 * Phone collects in printed.
 */
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order runs the SMS test before the exit test, which leaves exitRequested set.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PhoneServicesTest {
	@BeforeClass
	public static void open() throws Exception {
		Phone.main();
	}

	static void printed(String line) throws Exception {
		Phone.waitFor(() -> Phone.printed.indexOf(line) >= 0);
	}

	@Test
	public void smsGoesToTheDigitsOfTheNumber() throws Exception {
		Phone.run("s|+1 (555) 010-99+7|Hello there");
		// Spaces, brackets, the dash and the second + are dropped, so the number becomes
		// +1555010997.
		printed("SMS +155501099" + "7 Hello there\n");
	}

	@Test
	public void webLinkCallAndExit() throws Exception {
		Phone.run("w|http://example.org/");
		printed("handle the following URL: http://example.org/");
		Phone.run("p|5550100");
		printed("handle the following URL: tel:5550100");
		Phone.run("e|http://example.org/bye");
		printed("handle the following URL: http://example.org/bye");
		assertTrue((Boolean) Phone.get("exitRequested"));
	}
}
