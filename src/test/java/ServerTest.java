/*
 * Runs two server-driven scripts. For document q the app asks for a library, stores the choice as
 * lib and asks again with it. The hello request runs the script that comes back, which opens an
 * Info view.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import server.Server;

public class ServerTest {
	@BeforeClass
	public static void open() throws Exception {
		Phone.main();
	}

	@Test
	public void questionSetsTheLibraryAndAsksAgain() throws Exception {
		// The class shares one app, so the two q requests are found by index from this count.
		int before = Server.requests.size();
		Phone.run("g|q|q");
		assertEquals("Choose a library", Phone.title());
		assertEquals("*kl", Phone.view());
		Phone.key('5');
		assertEquals("animals", Phone.setting("lib"));
		assertTrue(Server.requests.get(before).startsWith("c=gd&n=q&la=en&vr=2.0&t="));
		assertTrue(Server.requests.get(before + 1).startsWith("c=gd&n=q&la=en&vr=2.0&lib=animals&t="));
		assertEquals("Animals", Phone.title());
	}

	@Test
	public void requestRunsTheScriptThatComesBack() throws Exception {
		Phone.run("r|hello|&from=tools");
		assertTrue(Phone.lastRequest().startsWith("c=rq&n=hello&from=tools&la=en&vr=2.0"));
		assertEquals("Info", Phone.title());
		assertEquals("The server says hello", Phone.cell(0));
	}
}
