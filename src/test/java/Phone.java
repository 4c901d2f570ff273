import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

import com.sun.net.httpserver.HttpServer;

import server.Server;

/** Runs the real MIDlet in MicroEmulator's headless mode in this JVM, presses its keys and reads the canvas. */
class Phone {
	interface Check {
		boolean ok() throws Exception;
	}

	static BrowserCanvas canvas;
	static HttpServer server;

	/** The phone memory's roots: MicroEmulator keeps them under user.home, here a new folder. */
	static File memory;

	static void start() throws Exception {
		start("--impl", "org.microemu.cldc.file.FileSystem");
	}

	static void start(String... impl) throws Exception {
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
		memory = new File(System.getProperty("user.home"), ".microemulator/filesystem");
		final PrintStream out = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				printed.append((char) b);
				out.write(b);
			}
		}, true));
		server = Server.start(0);
		args = Arrays.copyOf(impl, impl.length + 4);
		System.arraycopy(new String[] { "--rms", "file", "--usesystemclassloader", "App" }, 0, args, impl.length, 4);
		launch();
	}

	static String[] args;
	static final StringBuffer printed = new StringBuffer();

	static void launch() throws Exception {
		BrowserCanvas before = BrowserCanvas.instance;
		org.microemu.app.Headless.main(args);
		waitFor(() -> BrowserCanvas.instance != before && (Integer) get("stage") == 3);
		canvas = BrowserCanvas.instance;
		idle();
	}

	/** Exits the app as its Exit does, then starts it again on the same record store and phone memory. */
	static void restart() throws Exception {
		run("c|ex");
		waitFor(() -> printed.indexOf("destroyMIDletContext") >= 0);
		printed.setLength(0);
		launch();
	}

	/** Starts in English and opens the server's document main from the start page. */
	static void main() throws Exception {
		start();
		key('5');
		key('5');
	}

	/** Runs a script as a page's action would. */
	static void run(String script) throws Exception {
		set("pendingAction", script);
		idle();
	}

	static Object call(String name, Object... args) throws Exception {
		for (Method m : BrowserCanvas.class.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return m.invoke(canvas, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** The last query the server received. */
	static String lastRequest() {
		return Server.requests.lastElement();
	}

	static Object get(String name) throws Exception {
		Field f = BrowserCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(BrowserCanvas.instance);
	}

	static void set(String name, Object value) throws Exception {
		Field f = BrowserCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(BrowserCanvas.instance, value);
	}

	static String setting(String key) throws Exception {
		return (String) call("getSetting", key);
	}

	static String title() throws Exception {
		return ((String[]) get("headerTexts"))[1];
	}

	/** The name of the view shown. */
	static String view() throws Exception {
		return ((String[]) get("history"))[((Integer) get("historyIndex") << 1) + 1];
	}

	/** The keys of the records in the record store. */
	static List<String> stored() throws Exception {
		return Arrays.asList((String[]) get("recordKeys"));
	}

	/** The caption of cell i of the view shown. */
	static String cell(int i) throws Exception {
		return ((String[]) get("cellTexts"))[(i << 2) + 2];
	}

	/** Types text into the text box that is open and presses its OK. */
	static void type(String text) throws Exception {
		TextBox box = (TextBox) get("textBox");
		box.setString(text);
		canvas.commandAction((Command) get("okCommand"), box);
		idle();
	}

	/** Presses a key on the display's event thread, as MicroEmulator hands on its keys, never during a paint. */
	static void key(int code) throws Exception {
		Display.getDisplay(App.instance).callSerially(() -> canvas.keyPressed(code));
		idle();
	}

	/** Waits until the canvas has taken every key, action, request and redraw, or has stopped for a text box. */
	static void idle() throws Exception {
		for (int settled = 0; settled < 3; settled++) {
			waitFor(Phone::settled);
			Thread.sleep(40);
		}
	}

	/**
	 * Reads the flags on the display's event thread, between two paints, as paint clears each at the start of its work;
	 * the request first, as its thread leaves the action it sets before it ends,
	 * and no request thread may be running. Once the app has stopped, answers at once.
	 */
	static boolean settled() throws Exception {
		if (!(Boolean) get("running")) {
			return true;
		}
		FutureTask<Boolean> check = new FutureTask<>(() -> BrowserCanvas.pendingTask == -1 && !(Boolean) get("keyPending")
				&& get("pendingAction") == null && (Integer) get("redrawRequest") == -1
				&& Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof WorkerThread));
		Display.getDisplay(App.instance).callSerially(check);
		try {
			return check.get(20, TimeUnit.MILLISECONDS);
		} catch (TimeoutException e) {
			return !(Boolean) get("running");
		}
	}

	static void waitFor(Check check) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; !check.ok();) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	/** Paints the splash once into a graphics that keeps the text drawn. */
	static String paintSplash() {
		final StringBuilder text = new StringBuilder();
		canvas.paint(new Graphics() {
			public void setColor(int rgb) {
			}

			public void fillRect(int x, int y, int w, int h) {
			}

			public void setFont(Font font) {
			}

			public void drawString(String s, int x, int y, int anchor) {
				text.append(s).append('\n');
			}
		});
		return text.toString();
	}
}
