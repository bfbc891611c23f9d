/*
 * Ties one CardCanvas game to its option list, help screen and scores screen, and keeps its state
 * in the "cardsolo" record store. The constructor wires the game to this listener and restores its
 * last saved bytes. Each record is found by its first byte, which saveState sets to the game id.
 * Saving replaces every record of that id with a single new one, and it happens whenever the
 * player backs out of the game or another screen.
 */
package com.pelrofen.midp.cardsolo;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import com.pelrofen.midp.cardsolo.games.CardCanvas;

public class GameMenu implements CommandListener {
	protected Command menuCommand;
	protected Command backCommand;
	protected List gameList;
	protected String[] options;
	private MenuMidlet midlet;
	private String helpText;
	private byte gameId;
	private String title;
	private CardCanvas game;

	public GameMenu(MenuMidlet midlet, String title, String helpText, byte gameId,
			CardCanvas game) {
		options = new String[] { "Resume Game", "New Game",
				"Scores", "Help" };
		this.midlet = midlet;
		// Both commands carry the label "Menu". This EXIT-type one sits on the option list and
		// leads to the main menu. backCommand is placed on the game canvas and on the help and
		// score forms, and returns to this list.
		menuCommand = new Command("Menu", Command.EXIT, 1);
		backCommand = new Command("Menu", Command.BACK, 1);
		this.title = title;
		this.helpText = helpText;
		this.gameId = gameId;
		this.game = game;
		// The id must be set before loadState, which rejects state whose first byte differs from
		// it. The midlet must be set before the first paint, since the layout reads the display
		// through it.
		this.game.setGameId(gameId);
		this.game.setMidlet(getMidlet());
		this.game.addCommand(backCommand);
		this.game.setCommandListener(this);
		byte[] state = loadRecord(getGameId());
		this.game.loadState(state);
	}

	/**
	 * deletes any existing RecordStore entries matching recordType
	 * and then saves buffer to a new RecordStore entry
	 */
	protected final void saveRecord(final byte recordType, byte[] buffer) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("cardsolo", true /*createIfNecessary*/); 

			// The filter keeps records whose first byte equals recordType; all of them are
			// deleted, so after the add at most one record of that type remains.
			RecordEnumeration myRecords = rs.enumerateRecords(
					new RecordFilter() {
						public boolean matches(byte[] candidate) { 
							if (candidate != null
								&& candidate[0] == recordType) {
								return true;
							} else {
								return false;
							}
							} }, null, false);
			
			while (myRecords.hasNextElement()) { 
				int id = myRecords.nextRecordId(); 
				rs.deleteRecord(id); 
			}
			rs.addRecord(buffer, 0, buffer.length);
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} finally {
			// close the RMS when we're done with it - this will store all of our objects.
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (RecordStoreException e) {
					e.printStackTrace();
				}
			}
		}
	}

	protected final byte[] loadRecord(final byte recordType) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("cardsolo", true /*createIfNecessary*/); 
			RecordEnumeration myRecords = rs.enumerateRecords(
					new RecordFilter() {
						public boolean matches(byte[] candidate) { 
							if (candidate != null
								&& candidate[0] == recordType) {
								return true;
							} else {
								return false;
							}
							} }, null, false);
			// Only the first matching record is returned. For FortuneGame, a null result,
			// including one from a store error, leads to a fresh deal.
			if (myRecords.hasNextElement()) {
				return myRecords.nextRecord();
			} else {
				return null;
			}
		} catch (RecordStoreException e) {
			e.printStackTrace();
			return null;
		} finally {
			// close the RMS when we're done with it - this will store all of our objects.
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (RecordStoreException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public List getList() {
		// Built on the first request and reused, so later calls return the same list with its
		// selection kept.
		if (gameList == null) {
			gameList = new List(getTitle(), List.IMPLICIT, options, null);
			gameList.addCommand(menuCommand);
			gameList.setCommandListener(this);
		}
		return gameList;
	}

	private byte getGameId() {
		return gameId;
	}

	private String getTitle() {
		return title;
	}

	protected void saveGame() {
		if (game != null) {
			saveRecord(getGameId(), game.saveState());
		}
	}

	public final void commandAction(Command c, Displayable s) {
		if (c == menuCommand) {
			midlet.showMainMenu();
		} else if (c == List.SELECT_COMMAND) {
			// Choices are matched by option text, so renaming an entry in options must be mirrored
			// here.
			if (options[gameList.getSelectedIndex()].equals("New Game")) {
				startGame(true);
			} else if (options[gameList.getSelectedIndex()]
					.equals("Resume Game")) {
				startGame(false);
			} else if (options[gameList.getSelectedIndex()].equals("Help")) {
				Form f = new Form(getTitle());
				StringItem d = new StringItem("", getHelpText());
				f.addCommand(backCommand);
				f.setCommandListener(this);
				f.append(d);
				midlet.show(f);
			} else if (options[gameList.getSelectedIndex()].equals("Scores")) {
				Form f = new Form(getTitle());
				StringBuffer sb = new StringBuffer();
				sb.append("----------------");
				sb.append("\nCurrent: " + game.getScore());
				sb.append("\n----------------");
				sb.append("\nHigh: " + game.getHighScore());
				StringItem d = new StringItem("", sb.toString());
				f.append(d);
				f.addCommand(backCommand);
				f.setCommandListener(this);
				midlet.show(f);
			}
		} else if (c == backCommand) {
			// Leaving the game or a form stores the current state before the option list
			// reappears.
			saveGame();
			midlet.show(getList());
		}
	}

	private String getHelpText() {
		return helpText;
	}

	protected final void startGame(boolean newGame) {
		if (newGame) {
			game.newGame();
		} else {
			// Resuming a won game deals a new one rather than showing the finished layout.
			if (game.isWon()) {
				game.newGame();
			} else {
				// ok, carry on with existing game
			}
		}
		midlet.show(game);
	}

	public MenuMidlet getMidlet() {
		return midlet;
	}
}
