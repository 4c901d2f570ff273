/*
 * Works the settings view. Its first entry toggles vf between c and unset. Entries 3 and 9 open
 * text boxes whose title, constraints and size follow the entry. OK stores the typed value,
 * reopening shows it, and Cancel leaves the setting as it was.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class SettingsTest {
	/**
	 * Sets the selection directly, presses 5 and returns the box that opens.
	 */
	static TextBox open(int index) throws Exception {
		Phone.set("selectedIndex", index);
		Phone.key('5');
		return (TextBox) Phone.get("textBox");
	}

	@Test
	public void checkboxTogglesAndFieldsTakeOkNotCancel() throws Exception {
		Phone.main();
		Phone.run("g|main|set");
		Phone.key('5');
		assertEquals("c", Phone.setting("vf"));
		Phone.key('5');
		assertNull(Phone.setting("vf"));

		TextBox box = open(3);
		assertEquals("Refresh every, s", box.getTitle());
		assertEquals(TextField.NUMERIC, box.getConstraints());
		assertEquals(7, box.getMaxSize());
		Phone.type("15");
		assertEquals("15", Phone.setting("pr"));
		box = open(3);
		assertEquals("15", box.getString());
		box.setString("99");
		Command cancel = (Command) Phone.get("cancelCommand");
		assertEquals("Cancel", cancel.getLabel());
		// Cancel is sent straight through commandAction and then idle waits, as Phone.type does
		// for OK.
		Phone.canvas.commandAction(cancel, box);
		Phone.idle();
		assertEquals("15", Phone.setting("pr"));

		box = open(9);
		assertEquals(TextField.EMAILADDR, box.getConstraints());
		assertEquals(32, box.getMaxSize());
	}
}
