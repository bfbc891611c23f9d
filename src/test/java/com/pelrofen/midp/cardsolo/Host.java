package com.pelrofen.midp.cardsolo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper shared by both parts: starts the suite's MIDlet in MicroEmulator's headless mode and
 * drives it the way a user does, through its lists, commands and keys.
 */
public final class Host {
	private static final String[] ARGS = { "--rms", "memory", "--appclassloader", "system",
			"com.pelrofen.midp.cardsolo.CardSoloDemo" };

	/**
	 * Starts the MIDlet, after closing one still running so that it saves into its own store. A
	 * non-null store hands over the record stores of an earlier run, as a phone keeps them across
	 * restarts; it is set before any game reads them.
	 */
	public static MIDlet start(RecordStoreManager store) throws Exception {
		MIDlet before = midlet();
		if (before != null) {
			MIDletBridge.notifyDestroyed();
		}
		Headless.main(ARGS);
		if (store != null) {
			((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(store);
		}
		for (int i = 0; i < 100 && (midlet() == before || current() == null); i++) {
			Thread.sleep(50);
		}
		sync();
		return midlet();
	}

	public static MIDlet midlet() {
		return MIDletBridge.getCurrentMIDlet();
	}

	public static Displayable current() {
		return Display.getDisplay(midlet()).getCurrent();
	}

	private static DisplayAccess access() {
		return MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess();
	}

	/** Picks the item with this label in the current implicit list. */
	public static void select(String item) throws InterruptedException {
		List list = (List) current();
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(item)) {
				list.setSelectedIndex(i, true);
				access().commandAction(List.SELECT_COMMAND, list);
				sync();
				return;
			}
		}
		throw new AssertionError("no item " + item + " in " + list.getTitle());
	}

	/** Opens Fortune from the main list and picks a choice of its menu; returns what it shows. */
	@SuppressWarnings("unchecked")
	public static <T> T open(String choice) throws InterruptedException {
		select("Fortune");
		select(choice);
		return (T) current();
	}

	/** Fires the command with this label on the current screen. */
	public static void command(String label) throws Exception {
		Displayable d = current();
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		for (Object c : (Vector<?>) m.invoke(d)) {
			if (((Command) c).getLabel().equals(label)) {
				access().commandAction((Command) c, d);
				sync();
				return;
			}
		}
		throw new AssertionError("no command " + label);
	}

	/** Releases a key on the current canvas and waits until the MIDlet has handled it. */
	public static void key(int keyCode) throws InterruptedException {
		access().keyReleased(keyCode);
		sync();
	}

	/** Releases the key of a game action, such as Canvas.RIGHT, on the current canvas. */
	public static void action(int gameAction) throws InterruptedException {
		key(((Canvas) current()).getKeyCode(gameAction));
	}

	/** Waits until the display's events queued so far are handled. */
	private static void sync() throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		Display.getDisplay(midlet()).callSerially(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		done.await(5, TimeUnit.SECONDS);
	}

	/** Paints the current screen into an image that starts black. */
	public static Image paint() {
		Displayable d = current();
		Image image = Image.createImage(d.getWidth(), d.getHeight());
		Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, d.getWidth(), d.getHeight());
		access().paint(g);
		return image;
	}

	/** Counts the pixels of one colour. */
	public static int count(Image image, int rgb) {
		int[] px = new int[image.getWidth() * image.getHeight()];
		image.getRGB(px, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		int n = 0;
		for (int i = 0; i < px.length; i++) {
			n += (px[i] & 0xFFFFFF) == rgb ? 1 : 0;
		}
		return n;
	}

	/** The text of the current form. */
	public static String text() {
		Form f = (Form) current();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < f.size(); i++) {
			sb.append(((StringItem) f.get(i)).getText());
		}
		return sb.toString();
	}

	/** The first record of the "cardsolo" store, or null. */
	public static byte[] record() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("cardsolo", true);
		try {
			return rs.getNumRecords() == 0 ? null : rs.enumerateRecords(null, null, false).nextRecord();
		} finally {
			rs.closeRecordStore();
		}
	}

	/** Reads a private field, to look at what the screen shows without parsing pixels. */
	public static Object field(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new AssertionError("no field " + name);
	}

	/** Reads a private int field. */
	public static int number(Object o, String name) throws Exception {
		return ((Integer) field(o, name)).intValue();
	}
}
