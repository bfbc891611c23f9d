/*
 * Shows the list of games and, when one is picked, builds a fresh GameMenu with its own
 * FortuneGame, saves whatever game was active, then shows the new game's option list. Exit saves
 * through destroyApp before the MIDlet ends.
 */
package com.pelrofen.midp.cardsolo;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import com.pelrofen.midp.cardsolo.games.FortuneGame;

/**
 * The MIDlet listing the available games
 * 
 */
public class CardSoloDemo extends MenuMidlet {
	public CardSoloDemo() {
		items = new String[] { "Fortune" };
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == List.SELECT_COMMAND) {
			GameMenu newGame = null;
			// Each pick constructs a new GameMenu, which restores the saved state for game id 5 in
			// its constructor.
			if (items[menu.getSelectedIndex()].equals("Fortune")) {
				newGame = new GameMenu(this, "Fortune", 
						"The aim is to build up the Aces at the top in suit sequence.\n Cards in the layout maybe packed in descending suit sequence.\n0 - deal a card, 7 or 9 - move card to foundation, 5 or fire - select or move a card in layout",
						(byte) 5, new FortuneGame());
			} 
			if (activeMenu != null) {
				activeMenu.saveGame();
			}
			activeMenu = newGame;
			showList(newGame.getList());
		} else if (command == exitCommand) {
			destroyApp(false);
			notifyDestroyed();
		}
	}
}
