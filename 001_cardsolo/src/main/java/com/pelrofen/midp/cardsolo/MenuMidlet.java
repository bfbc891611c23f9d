/*
 * Base MIDlet that owns the lazily built main game list and the current GameMenu. It saves that
 * menu's game whenever the main menu is shown or the app is destroyed. Subclasses supply items and
 * handle the list's commands.
 */
package com.pelrofen.midp.cardsolo;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The base MIDlet class
 * 
 */
public abstract class MenuMidlet extends MIDlet implements CommandListener {
	protected String[] items;
	protected List menu;
	protected Command exitCommand;
	private List currentList;
	protected GameMenu activeMenu;

	public MenuMidlet() {
		exitCommand = new Command("Exit", Command.EXIT, 1);
	}

	void show(Displayable d) {
		Display.getDisplay(this).setCurrent(d);
	}

	protected void showList(List l) {
		currentList = l;
		show(currentList);
	}

	/**
	 * Saving here covers returning from any game's option list, since GameMenu's menu command
	 * calls this method.
	 */
	public void showMainMenu() {
		if (activeMenu != null) {
			activeMenu.saveGame();
		}
		if (menu == null) {
			// Built once from items, which a subclass constructor must fill first.
			menu = new List("Card Solo", List.IMPLICIT, items, null);
			menu.addCommand(exitCommand);
			menu.setCommandListener(this);
		}
		showList(menu);
	}

	protected void startApp() throws MIDletStateChangeException {
		showMainMenu();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		if (activeMenu != null) {
			activeMenu.saveGame();
		}
	}

	public abstract void commandAction(Command command, Displayable displayable);
}
