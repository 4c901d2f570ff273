/*
 * Starts without file-system support and checks that Save and the picture-folder entry both report
 * that.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NoFilesTest {
	@Test
	public void withoutTheFileSystemSaveAndFolderFieldSayNoFileSystem() throws Exception {
		// An empty list leaves out the FileSystem --impl that Phone.start() passes by default.
		Phone.start(new String[0]);
		Phone.key('5');
		Phone.key('5');
		Phone.run("g|cat|cat");
		Phone.key('5');
		Phone.key(-6);
		Phone.key('8');
		Phone.key('5');
		assertEquals("No file system", Phone.cell(0));
		Phone.run("g|main|set");
		Phone.set("selectedIndex", 8);
		Phone.key('5');
		assertEquals("Info", Phone.title());
		assertEquals("No file system", Phone.cell(0));
	}
}
