package com.velvino.jasiohost;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Stand-in for the browser that loads the applet (no browser loads applets any more): puts a new
 * ExampleHost in a window, calls init() then start(), and shows it in an area as a page would
 * give it. Closing the window ends the program.
 */
public class AppletViewer {

	public static void main(String[] args) {
		Frame frame = new Frame("ExampleHost");
		ExampleHost applet = new ExampleHost();
		frame.add(applet);
		applet.init();
		applet.start();
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent event) {
				System.exit(0);
			}
		});
		// The area a page would give the applet, with room for the longer button texts.
		frame.setSize(800, 100);
		frame.setVisible(true);
	}
}
