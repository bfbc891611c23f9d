package com.pelrofen.midp.cardsolo.games;

import javax.microedition.lcdui.Graphics;

import com.pelrofen.midp.cardsolo.model.Card;
import com.pelrofen.midp.cardsolo.model.Deck;

/**
 * Start with the 4 aces at the top, fill the tableau with 12 cards.
 * To win, you must build up the piles in each suit at the top 2, 3 .. queens, kings.
 * RULES:
 *  - stacks in the tableau must be in sequence AND same suit
 *  - foundation must be in sequence(+suit)
 *  - dealing from the pack fills the first gap in the tableau (from the waste if it has cards),
 *    otherwise the card goes to the waste
 *  - only the waste card can be moved to a gap
 *  - can move the top card of a pile on to another pile in sequence+suit
 *  
 * Selection model:
 *  - highlight active pile in the tableau (0..11), then the waste
 */
public class FortuneGame extends SolitaireCanvas {

	private Deck[] foundations = new Deck[4];
	private Deck[] tableau = new Deck[12];
	private Deck stock = null;
	private Deck waste = null;

	private boolean layoutComputed;
	private int columnPitch;
	private int rowPitch;

	private static int marginX = 2;
	private static int marginY = 3;

	private int cursor;
	private int pickedIndex;
	/**
	 * Cursor and pickedIndex use 0..11 for tableau piles and 12 for the waste. A pickedIndex of -1
	 * means nothing is picked.
	 */
	private final int wasteIndex = tableau.length;

	public FortuneGame(){
		newGame();
	}
	
	
	protected void newGame() {
		setCurrentScore(50);
		stock = new Deck(1);
		stock.shuffle();
		for(int i=0; i<foundations.length; i++) {
			foundations[i] = new Deck();
			// Removes rank 1 of each suit from the stock. Every foundation therefore starts
			// non-empty, and peekCard on it never returns null.
			Card ace = stock.removeCard(1, Card.allSuits[i]);
			foundations[i].addCard(ace);
		}
		for(int i=0; i<tableau.length; i++) {
			tableau[i] = new Deck();
			tableau[i].addCard(stock.drawCard());
		}
		waste = new Deck();
		cursor = 0;
		pickedIndex = -1;
	}


	/**
	 * Fills the first empty tableau pile from the waste's top card if there is one, else from the
	 * stock. With no gap, the card goes to the waste. Does nothing once the stock is empty. The
	 * cursor follows the placed card.
	 */
	protected void dealCard() {
		if(stock.isEmpty()) {
			return;
		}
		for(int i=0; i<tableau.length; i++) {
			Deck p = tableau[i];
			if(p.isEmpty()) {
				if(waste.isEmpty()) {
					p.addCard(stock.drawCard());					
				} else {
					p.addCard(waste.drawCard());
				}
				cursor = i;
				return;
			}
		}
		waste.addCard(stock.drawCard());
		cursor = wasteIndex;
	}

	public void paint(Graphics g) {
		super.paint(g);
		if(!layoutComputed) {
			layoutComputed = true;
			// Seven card columns (six tableau plus stock/waste) with nine gaps, and three rows
			// with five gaps. E.g. width 175 and card width 20 give (175-140)/9 = 3.
			marginX = Math.max(0, ((SolitaireCanvas.screenWidth - 7*SolitaireCanvas.cardWidth)/9));
			marginY = Math.max(0, ((SolitaireCanvas.screenHeight - 3*SolitaireCanvas.cardHeight)/5));
			columnPitch = SolitaireCanvas.cardWidth + marginX;
			rowPitch = SolitaireCanvas.cardHeight + marginY;
		}
		if(isWon()) {
			drawWinScreen(g);
		} else {
			for(int i=0; i<foundations.length; i++) {
				Card top = foundations[i].peekCard();
				drawHighlightedCard(g, top, marginX + columnPitch*(i+1), marginY, false);
			}
			for(int i=0; i<tableau.length; i++) {
				Card top = tableau[i].peekCard();
				// Piles 0..5 form row 1 and piles 6..11 form row 2. Foundations use columns 1..4
				// of row 0.
				drawCard(g, top, marginX + columnPitch*(i%(tableau.length/2)), 2*marginY + rowPitch*(i/(tableau.length/2) + 1), cursor == i, pickedIndex == i);
			}
			drawPile(g, marginX*3 + columnPitch*(tableau.length/2), marginY+rowPitch, stock.isEmpty());
			drawCard(g, waste.peekCard(), marginX*3 + columnPitch*(tableau.length/2), 2*marginY + rowPitch*2, 
					cursor == wasteIndex, pickedIndex == wasteIndex);
		}		
	}

	public boolean isWon() {
		int total = 0;
		for(int i=0; i<foundations.length; i++) {
			total += foundations[i].size();
		}
		// Won when all 52 cards are on the foundations.
		return total == 52;
	}

	protected void moveDown() {
		moveRow();
	}

	/**
	 * Cycles 0..11, then the waste, then back to 0.
	 */
	protected void moveRight() {
		if(cursor < tableau.length-1) {
			cursor = (cursor+1)%tableau.length;
		} else if(cursor == tableau.length-1) {
			cursor = wasteIndex;
		} else {
			cursor = 0;
		}
	}

	protected void moveLeft() {
		if(cursor > 0 && cursor < tableau.length) {
			cursor = (cursor + tableau.length - 1) % tableau.length;
		} else if(cursor == 0) {
			cursor = wasteIndex;
		} else {
			cursor = tableau.length - 1;
		}
	}

	/**
	 * Swaps between the two tableau rows (i and i+6). On the waste it does nothing.
	 */
	protected void moveRow() {
		if(cursor < tableau.length) {
			cursor = (cursor + tableau.length/2) % tableau.length;
		}
	}

	protected void moveSelectedToFoundation() {
		moveCardToFoundation();
	}

	/**
	 * The first press picks a non-empty pile. The second press tries to place and always clears
	 * the pick. Only the waste card may go to an empty pile, costing 5. A same-suit stack move
	 * costs 1. A pick whose pile has since been emptied is dropped first.
	 */
	protected void selectOrPlace() {
		if(pickedIndex != -1 && pileAt(pickedIndex).isEmpty()) {
			pickedIndex = -1;
		}
		if(pickedIndex == -1 && !cursorPile().isEmpty()) {
			pickedIndex = cursor;
		} else if (pickedIndex != -1) {
			Deck source = pileAt(pickedIndex);
			Deck target = cursorPile();
			if(target.isEmpty() || target == waste) {
				if(source == waste && target != waste) {
					addScore(-5);
					target.addCard(source.drawCard());
				}
			} else {
				Card sourceTop = source.peekCard();
				Card targetTop = target.peekCard();
				if(targetTop.getSuit() == sourceTop.getSuit() && targetTop.canStackOn(sourceTop)) {
					addScore(-1);
					target.addCard(source.drawCard());
				}
			}
			pickedIndex = -1;
		}
	}

	private Deck cursorPile() {
		return pileAt(cursor);
	}


	private Deck pileAt(int index) {
		Deck pile = null;
		if(index < tableau.length) {
			pile = tableau[index];
		} else {
			pile = waste;
		}
		return pile;
	}

	protected void moveCardToFoundation() {
		Deck pile = cursorPile();
		Card card = pile.peekCard();
		if(card != null) {
			for(int f=0; f<foundations.length; f++) {
				Card fc = foundations[f].peekCard();
				// Foundations only take the next rank of their own suit. Each move earns 10.
				if(card.getSuit() == fc.getSuit() && card.isOneAbove(fc)) {
					addScore(10);
					foundations[f].addCard(pile.drawCard());
					break;
				}
			}
		}
	}

	/**
	 * Accepts only 95 bytes with this game's id at byte 0; anything else starts a new game. Reads
	 * must follow getState's order: stock, waste, 4 foundations, 12 tableau, then 6 score bytes.
	 */
	public void setState(byte[] data) {
		if(data == null) {
			newGame();
			return;
		}
		if(data.length != 95) {
			// bad data ignore it
			System.err.println("Invalid number of bytes received for state ("+data.length+") - ignoring it");
			newGame();
			return;
		}
		if(data[0] != getGameId()) {
			// bad data ignore it
			System.err.println("Invalid game id on state array");
			newGame();
			return;
		}
		int i = 1;
		i = stock.readFrom(i, data);
		i = waste.readFrom(i, data);
		for(int f=0; f<foundations.length; f++) {
			i = foundations[f].readFrom(i, data);
		}
		for(int j=0; j<tableau.length; j++) {
			i = tableau[j].readFrom(i, data);
		}
		readScores(i, data);
	}



	public byte[] getState() {
		byte[] data = new byte[95];
		data[0] = getGameId();
		int i = 1;
		i = stock.writeTo(data, i, (byte)1);
		i = waste.writeTo(data, i, (byte)2);
		for(int f=0; f<foundations.length; f++) {
			i = foundations[f].writeTo(data, i, (byte)(10+f));
		}
		for(int j=0; j<tableau.length; j++) {
			i = tableau[j].writeTo(data, i, (byte)(30+j));
		}
		writeScores(data, i);
		return data;
	}

}
