package netscape.javascript;

import java.applet.Applet;
import java.util.Arrays;

/**
 * Stand-in for the browser's bridge to the page's JavaScript (no browser or page on these
 * machines): the page's window, whose functions (activate, noteOnT, noteOffT, noteOnB, noteOffB)
 * are called by printing one line with the function's name and its arguments.
 */
public class JSObject {

	private static final JSObject WINDOW = new JSObject();

	public static JSObject getWindow(Applet applet) {
		return WINDOW;
	}

	public Object call(String name, Object[] args) {
		String list = Arrays.toString(args == null ? new Object[0] : args);
		System.out.println("page: " + name + "(" + list.substring(1, list.length() - 1) + ")");
		return null;
	}
}
