/*
 * Saves a catalog picture to phone memory, first with no folder chosen and then into c/ under a
 * typed name. A second save under the same name fails. The saved file then opens from the folder
 * browser, and a corrupted copy gives Error.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class SaveTest {
	/** Opens the picture menu and picks Save. */
	static void save() throws Exception {
		Phone.key(-6);
		Phone.key('8');
		Phone.key('5');
	}

	@Test
	public void saveThePictureThenOpenIt() throws Exception {
		Phone.main();
		Phone.run("g|cat|cat");
		Phone.key('5');
		save();
		assertEquals("Choose a picture folder first", Phone.cell(0));
		Phone.key(-6);
		Phone.run("c|bk");

		new File(Phone.memory, "c").mkdirs();
		// Sets pp to c/ directly, the value choosing that folder stores.
		Phone.run("k|pp|c/");
		save();
		assertEquals("File name", ((javax.microedition.lcdui.TextBox) Phone.get("textBox")).getTitle());
		Phone.type("sunset");
		assertEquals("Picture saved", Phone.cell(0));
		byte[] sent = (byte[]) Phone.get("downloadBuffer");
		// The typed name gets .jpg, and the file holds exactly the downloaded bytes.
		assertArrayEquals(sent, Files.readAllBytes(new File(Phone.memory, "c/sunset.jpg").toPath()));
		Phone.key(-6);
		save();
		Phone.type("sunset");
		// c/sunset.jpg already exists, so this write fails.
		assertEquals("Cannot write the file", Phone.cell(0));

		Phone.run("g|main|set");
		Phone.set("selectedIndex", 8);
		Phone.key('5');
		Phone.key('5');
		// The file is third, after c/ and ../.
		assertEquals("sunset.jpg", Phone.cell(2));
		// contentWidth is zeroed so that the 320 afterwards shows the file was decoded.
		Phone.set("contentWidth", 0);
		Phone.key('8');
		Phone.key('5');
		assertEquals("sunset.jpg", Phone.title());
		assertEquals(320, Phone.get("contentWidth"));
		Files.write(new File(Phone.memory, "c/sunset.jpg").toPath(), new byte[] { 1, 2, 3 });
		Phone.key(-7);
		Phone.key('5');
		assertEquals("Error", Phone.title());
	}
}
