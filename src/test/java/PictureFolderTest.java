/*
 * Browses phone memory from the picture-folder setting, goes into c/photos and back, and picks c/
 * as the folder. Each listing starts with the path shown, followed by ../ and any subfolders, and
 * its files come in name order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class PictureFolderTest {
	@Test
	public void chooseThePictureFolder() throws Exception {
		Phone.main();
		Phone.run("g|main|set");
		for (int i = 0; i < 8; i++) {
			Phone.key('8');
		}
		// The files are made after the selection moves but before the browser opens, and the
		// listing shows them.
		new File(Phone.memory, "c/photos").mkdirs();
		for (String name : new String[] { "p", "pq", "pqr" }) {
			new File(Phone.memory, "c/photos/" + name).createNewFile();
		}
		Phone.key('5');
		assertEquals("Folders", Phone.title());
		assertEquals("/", Phone.cell(0));
		assertEquals("c/", Phone.cell(1));
		Phone.key('5');
		assertEquals("c/", Phone.cell(0));
		assertEquals("../", Phone.cell(1));
		assertEquals("photos/", Phone.cell(2));
		Phone.key('8');
		Phone.key('5');
		assertEquals("c/photos/", Phone.cell(0));
		assertTrue(Phone.cell(3).compareTo(Phone.cell(4)) < 0);
		Phone.key('5');
		assertEquals("c/", Phone.cell(0));
		// Coming back up selects photos/, the folder just left, at index 2.
		assertEquals(2, Phone.get("selectedIndex"));
		Phone.key(-6);
		assertEquals("*sp", Phone.view());
		// In *sp, 5 stores the folder shown as pp and returns to Settings.
		Phone.key('5');
		assertEquals("c/", Phone.setting("pp"));
		assertEquals("Settings", Phone.title());
	}
}
