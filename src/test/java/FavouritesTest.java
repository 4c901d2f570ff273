/*
 * Adds two catalog pictures to the favourites and opens one, which requests its path again. It
 * deletes one with the left key, whose label is Delete, and checks that the list survives a
 * restart. Deleting the last entry leaves a placeholder cell and no left action or label.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FavouritesTest {
	/** Opens the picture at index of the catalog and adds it to the favourites from the picture menu. */
	static void add(int index) throws Exception {
		Phone.run("g|cat|cat");
		Phone.set("selectedIndex", index);
		Phone.key('5');
		Phone.key(-6);
		// Two presses of 8 reach the third item of the picture menu, one below Save.
		Phone.key('8');
		Phone.key('8');
		Phone.key('5');
		assertEquals("Added to favourites", Phone.cell(0));
	}

	@Test
	public void addOpenDeleteAndKeepOverARestart() throws Exception {
		Phone.main();
		add(0);
		add(1);
		Phone.run("g|main|fl");
		assertEquals("Favourites", Phone.title());
		assertEquals("Sunset", Phone.cell(0));
		assertEquals("Sky", Phone.cell(1));
		assertEquals("Delete", Phone.get("leftLabel"));
		Phone.key('5');
		assertEquals("Sunset", Phone.title());
		assertTrue(Phone.lastRequest().startsWith("c=gp&p=cam/one.jpg&"));
		Phone.key(-7);
		// 8 then the left key deletes Sky, the second entry, leaving only Sunset.
		Phone.key('8');
		Phone.key(-6);
		assertEquals(1, Phone.get("cellCount"));
		Phone.key('5');
		assertEquals("Sunset", Phone.title());
		assertTrue(Phone.lastRequest().startsWith("c=gp&p=cam/one.jpg&"));

		Phone.restart();
		Phone.run("g|main|fl");
		assertEquals("Sunset", Phone.cell(0));
		add(1);
		Phone.run("g|main|fl");
		// After the restart Sunset is first again, so the left key at index 0 removes it and 5
		// opens Sky.
		Phone.key(-6);
		Phone.key('5');
		assertEquals("Sky", Phone.title());
		Phone.key(-7);
		Phone.key(-6);
		assertEquals("No favourites yet", Phone.cell(0));
		assertNull(Phone.get("leftAction"));
		assertNull(Phone.get("leftLabel"));
	}
}
