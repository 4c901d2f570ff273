/*
 * Creates, renames and deletes a folder from the folder menu in the picture-folder browser. Each
 * change is checked on disk under Phone.memory and in the listed cells. The test then makes each
 * of the three fail.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

public class FolderEditTest {
	static boolean listed(String name) throws Exception {
		return Arrays.asList((String[]) Phone.get("cellTexts")).contains(name);
	}

	/** Opens the folder menu over the entry at index and picks its item. */
	static void menu(int index, String item) throws Exception {
		Phone.set("selectedIndex", index);
		Phone.key(-6);
		// Presses 8 once for each item above the wanted one, so it counts on the menu opening with
		// its first item selected.
		for (int i = 0; !item.equals(Phone.cell(i)); i++) {
			Phone.key('8');
		}
		Phone.key('5');
	}

	@Test
	public void createRenameDeleteAndTheirFailures() throws Exception {
		Phone.main();
		// c/photos with a file inside makes creating photos fail later, and it is the non-empty
		// folder that the last delete is refused.
		new File(Phone.memory, "c/photos").mkdirs();
		new File(Phone.memory, "c/photos/a.txt").createNewFile();
		Phone.run("g|main|set");
		Phone.set("selectedIndex", 8);
		Phone.key('5');
		Phone.key('5');
		// The left key over ../ at index 1 opens *sp2 rather than the folder menu; c|bk returns to
		// the listing.
		Phone.set("selectedIndex", 1);
		Phone.key(-6);
		assertEquals("*sp2", Phone.view());
		Phone.run("c|bk");

		menu(2, "New folder");
		Phone.type("new");
		assertTrue(new File(Phone.memory, "c/new").isDirectory());
		assertEquals("sp", Phone.view());
		assertEquals(2, Phone.get("historyIndex"));
		assertTrue(listed("new/"));

		menu(2, "Rename");
		Phone.type("old");
		assertTrue(new File(Phone.memory, "c/old").isDirectory());
		assertTrue(listed("old/") && !listed("new/"));

		menu(2, "Delete");
		assertTrue(!new File(Phone.memory, "c/old").exists());
		assertTrue(!listed("old/"));

		menu(2, "New folder");
		Phone.type("photos");
		assertEquals("Cannot create the folder", Phone.cell(0));
		Phone.key(-6);
		menu(2, "Rename");
		// A name with a slash cannot be used for the rename.
		Phone.type("a/b");
		assertEquals("Cannot write the file", Phone.cell(0));
		Phone.key(-6);
		menu(2, "Delete");
		assertEquals("Cannot delete", Phone.cell(0));
	}
}
