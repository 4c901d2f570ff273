/*
 * Starts the MIDlet by showing a new BrowserCanvas, and on destroy clears that canvas's running
 * flag and saves its settings. A static initializer classifies the handset once, at class load,
 * into platformType from the microedition.platform property and a vendor class probe; a property
 * lookup that throws yields null.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class App extends MIDlet {
	public App() {
		instance = this;
	}

	public void startApp() {
		Display.getDisplay(this).setCurrent(new BrowserCanvas());
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		BrowserCanvas.instance.running = false;
		BrowserCanvas.instance.saveSettings();
	}

	private static boolean isClassAvailable(String className) {
		try {
			Class.forName(className);
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	static String getSystemProperty(String key) {
		try {
			return System.getProperty(key);
		} catch (Exception e) {
			return null;
		}
	}

	static int platformType;
	static App instance;

	// Detect the handset platform from the platform property and vendor classes
	static {
		String p = getSystemProperty("microedition.platform");
		String lowp = p == null ? "" : p.toLowerCase().trim();
		// For example, "Nokia6300" lowercases to contain "nokia", giving 6; a null property
		// becomes "", so only the Siemens class probe decides between 2 and 7.
		platformType = lowp.endsWith("javasdk") || lowp.endsWith("wtk") ? 0
				: lowp.indexOf("nokia") != -1 ? 6 : lowp.indexOf("sagem") != -1 ? 1 : lowp.startsWith("sonye") ? 3
						: isClassAvailable("com.siemens.mp.lcdui.Image") ? 2 : 7;
	}
}
