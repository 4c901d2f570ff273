/*
 * Picks the second language at start and checks that its name, la, the left label and labels[3]
 * come out in Cyrillic.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RussianTest {
	@Test
	public void russianLabelsComeOutAsCyrillic() throws Exception {
		Phone.start();
		Phone.key('8');
		assertEquals("\u0420\u0443\u0441\u0441\u043a\u0438\u0439", Phone.cell(1));
		Phone.key('5');
		assertEquals("ru", Phone.setting("la"));
		assertEquals("\u0412\u044b\u0431\u043e\u0440", Phone.get("leftLabel"));
		assertEquals("\u041e\u0442\u043c\u0435\u043d\u0430", ((String[]) Phone.get("labels"))[3]);
	}
}
