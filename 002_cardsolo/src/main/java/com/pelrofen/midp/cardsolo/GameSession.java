/*
 * Ties one game canvas to its menu, help and score screens and to persistent storage. The
 * constructor wires the canvas to this session and restores its last state from the shared
 * "cardsolo" record store, where matches selects records whose first byte equals the game id. Menu
 * choices start or resume play; leaving play saves state and stops the win animation. run is the
 * per-frame repaint step that the canvas's timer calls.
 */
package com.pelrofen.midp.cardsolo;

import java.util.TimerTask;

import javax.microedition.lcdui.Choice;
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

import com.pelrofen.midp.cardsolo.games.SolitaireCanvas;

public class GameSession extends TimerTask implements CommandListener, RecordFilter {

	protected Command menuCommand;
	protected Command backCommand;
	protected List menuList;
	protected String[] menuItems = {
		"Resume Game",
		"New Game",
		"Scores",
		"Help"
	};
	
	private GameListMidlet owner;
	private String description;
	private byte gameId;
	private String title;
	private SolitaireCanvas game;
	private int frameDelay = 500;

	
	public GameSession(GameListMidlet owner, String title, String description, byte gameId, SolitaireCanvas game) {
		super();
		this.owner = owner;
		// Both commands read "Menu": the EXIT one sits on the session menu and returns to the game
		// list, the BACK one sits on the canvas and the help and score forms and returns to this
		// session's menu.
		this.menuCommand = new Command("Menu", Command.EXIT, 1);
		this.backCommand = new Command("Menu", Command.BACK, 1);
		this.title = title;
		this.description = description;
		this.gameId = gameId;
		this.game = game;
		// Id and session are set before setState so the canvas can check the stored id, and later
		// reach the owner for display metrics.
		this.game.setGameId(this.gameId);
		this.game.setSession(this);
		game.addCommand(backCommand);
		game.setCommandListener(this);
		// Any failure while loading falls back to setState(null), which deals a fresh game.
		try {
			game.setState(loadState(this));
		} catch(Throwable t) {
			t.printStackTrace();
			game.setState(null);
		}
	}
	
	protected static void saveState(GameSession filter, byte[] state) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("cardsolo", true);
			// This game's earlier records are deleted first, so a save replaces them rather than
			// adding beside them; other games' records do not match the filter and stay.
			if (rs != null && rs.getNumRecords() > 0) {
				RecordEnumeration rEnum = rs.enumerateRecords(filter, null, false);
				while (rEnum != null && rEnum.hasNextElement()) {
					rs.deleteRecord(rEnum.nextRecordId());
				}
			}
			// The record is stored whole, id byte included, so loadState can hand it straight back
			// to setState.
			rs.addRecord(state, 0, state.length);
		} catch (RecordStoreException recordStoreException) {
			recordStoreException.printStackTrace();
		} finally {
			if(rs != null) {
				try {
					rs.closeRecordStore();
				} catch (RecordStoreException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	public boolean matches(byte[] candidate) {
		// Record filter: a null or empty record never matches; otherwise its first byte must equal
		// the game id, e.g. 5 for Fortune.
		return candidate != null && candidate.length > 0 && candidate[0] == getGameId();
	}

	protected static byte[] loadState(GameSession filter) {
		RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("cardsolo", true);
            if (rs != null && rs.getNumRecords() > 0) {
                RecordEnumeration renum = rs.enumerateRecords(filter, 
                                                              null, 
                                                              false);
                // Only the first matching record is returned; with none, or on a store error, the
                // method ends with null.
                if (renum != null  && renum.hasNextElement())
                {
                	byte[] result = renum.nextRecord();
                	return result;
                }
            }
        } catch (RecordStoreException recordStoreException) {
            recordStoreException.printStackTrace();
        } finally {
            if(rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return null;
	}

	public List getMenu() {
		if(menuList == null) {
			//	      create the menu
			menuList = new List(getTitle(), Choice.IMPLICIT, menuItems, null);
			menuList.addCommand(menuCommand);
			menuList.setCommandListener(this);
		}
		return menuList;
	}

	/**
	 * @return Returns the gameId.
	 */
	private byte getGameId() {
		return gameId;
	}

	/**
	 * @return Returns the title.
	 */
	private String getTitle() {
		return title;
	}
	
	protected void saveGame() {
		if(game != null) {
			saveState(this, game.getState());
		}
	}

	public void commandAction(Command command, Displayable displayable) {
		if(command == menuCommand) {
			owner.showMenu();
		} else if(command == List.SELECT_COMMAND) {
			// Items are told apart by their text, so renaming an entry in menuItems needs the
			// matching string changed here.
			if(menuItems[menuList.getSelectedIndex()].equals("New Game")){
				startGame(true);
			} else if(menuItems[menuList.getSelectedIndex()].equals("Resume Game")) {
				startGame(false);
			} else if(menuItems[menuList.getSelectedIndex()].equals("Help")) {
				Form help = new Form(getTitle());
				StringItem text = new StringItem("", getDescription());
				help.addCommand(backCommand);
				help.setCommandListener(this);
				help.append(text);
				owner.showDisplayable(help);
			} else if(menuItems[menuList.getSelectedIndex()].equals("Scores")) {
				Form scoreForm = new Form(getTitle());
				StringBuffer scoreText = new StringBuffer();
				String initLine = "----------------";
				scoreText.append(initLine);
				scoreText.append("\nCurrent: " + game.getCurrentScore());
				scoreText.append("\n" + initLine);
				scoreText.append("\nHigh: "+game.getHighScore());
				scoreForm.append(new StringItem("", scoreText.toString()));
				scoreForm.addCommand(backCommand);
				scoreForm.setCommandListener(this);
				owner.showDisplayable(scoreForm);
			}
		} else if(command == backCommand) {
			// Saving here means a later Resume or exit sees the latest position; stopping the
			// timer ends the repaint loop that a win starts.
			saveGame();
			game.stopAnimation();
			owner.showDisplayable(getMenu());			
		}
	}
	
	/**
	 * @return Returns the description.
	 */
	private String getDescription() {
		return description;
	}

	protected void startGame(boolean newGame) {
		if(!newGame) {
			// Resuming a finished game deals a new one instead of showing the win screen again.
			if(game.isWon()) {
				game.setState(null);
			}
		} else { // new game
			game.setState(null);
		}
		owner.showDisplayable(game);
	}

	/**
	 * @return Returns the owner.
	 */
	public GameListMidlet getOwner() {
		return owner;
	}

	// animation step: repaint, then wait a little less each time
	public void run() {
		// Runs on the canvas's timer thread every 60 ms after a win, but the sleep below holds
		// that thread, so frames follow roughly at frameDelay rather than the period.
		game.repaint();
		Thread.yield();
		try {
			Thread.sleep(frameDelay);
		} catch(InterruptedException e) {
			e.printStackTrace();
		}
		// Integer arithmetic: 500 becomes 495, 490, 485; from 100 down it loses one per step (99,
		// 98, ...) until it reaches 0.
		frameDelay = (99*frameDelay)/100;
	}

	

}
