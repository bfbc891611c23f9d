/*
 * Runs the top-level list of games and switches between them. startApp shows a list built once
 * from gameNames; picking an entry asks the subclass's createGame for a session and shows that
 * session's own menu. The current session's game state is saved to the record store when it is
 * replaced, when the list is shown again and when the MIDlet is destroyed.
 */
package com.pelrofen.midp.cardsolo;

import java.util.Random;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class GameListMidlet extends MIDlet implements CommandListener {

	protected String[] gameNames;
	protected List gameMenu;
	protected Command exitCommand = new Command("Exit", Command.EXIT, 1);
	private List currentList;
	protected GameSession currentGame;

	public static final Random random = new Random();

	public GameListMidlet() {
		super();
	}

	// random number in the range 0 .. bound-1
	public static int randomBelow(int bound) {
		// Taking the absolute value keeps the remainder non-negative for negative draws; e.g.
		// nextInt() = -17 with bound 5 gives 17 % 5 = 2.
		return Math.abs(random.nextInt())%bound;
	}
	
	/**
	 * Range 1 .. max.
	 */
	public static int randomOneTo(int max) {
		return randomBelow(max)+1;
	}
	
	void showDisplayable(Displayable next) {
		Display.getDisplay(this).setCurrent(next);
	}

	protected void showList(List list) {
		currentList = list;
		showDisplayable(currentList);
	}

	public void showMenu() {
		if(currentGame != null) {
			currentGame.saveGame();
		}
		if(gameMenu == null) {
			gameMenu = new List("Card Solo", Choice.IMPLICIT, gameNames, null);
			gameMenu.addCommand(exitCommand);
			gameMenu.setCommandListener(this);
		} 
		showList(gameMenu);
	}

	protected void startApp() throws MIDletStateChangeException {
		showMenu();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		if(currentGame != null) {
			currentGame.saveGame();
		}
	}

	public void commandAction(Command command, Displayable displayable) {
		if(command == List.SELECT_COMMAND) {
			// The new session is built before the old one is saved; its constructor already loads
			// any stored state for its own game id.
			GameSession next = createGame(gameNames[gameMenu.getSelectedIndex()]);
			if(currentGame != null) {
				currentGame.saveGame();
			}
			currentGame = next;
			showList(currentGame.getMenu());
		} else if (command == exitCommand){
			// destroyApp(false) saves the current game before the platform is told the MIDlet is
			// finished.
			destroyApp(false);
			notifyDestroyed();
		}
	}

	protected abstract GameSession createGame(String gameName);

}
