/*
 * Plays Fortune patience on the shared canvas, with four foundations seeded from the shuffled
 * stock, twelve single-card tableau piles in two rows of six, a stock and a waste pile. On each
 * key release the game moves a cursor over indices 0 to 11 for the tableau and 12 for the waste.
 * It also deals from the stock, pushes cards to a foundation, or selects and moves cards between
 * piles, adjusting the score. It then repaints and checks for a win. State is saved as a fixed
 * 95-byte array whose first byte is the game id.
 */
package com.pelrofen.midp.cardsolo.games;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import com.pelrofen.midp.cardsolo.model.Card;
import com.pelrofen.midp.cardsolo.model.Pile;

public class FortuneGame extends CardCanvas {
	Pile foundations[] = new Pile[4];
	Pile tableau[] = new Pile[12];
	Pile stock = null;
	Pile waste = null;
	private boolean layoutComputed;
	private int stepX;
	private int stepY;
	private static int marginX = 2;
	private static int marginY = 3;
	private int cursor;
	private int selected;
	/**
	 * One past the last tableau index, so cursor and selected use this value to mean the waste
	 * pile.
	 */
	private final int wasteIndex = tableau.length;

	public FortuneGame() {
		super();
		resetGame();
	}

	protected final void resetGame() {
		stock = new Pile(1);
		stock.shuffle();
		for (int i = 0; i < foundations.length; i++) {
			foundations[i] = new Pile();
			// Each foundation starts with the card removeCard finds for 1 and that suit, taken out
			// of the stock before the tableau is dealt.
			foundations[i].add(stock.removeCard(1, Card.SUITS[i]));
		}
		for (int i = 0; i < tableau.length; i++) {
			tableau[i] = new Pile();
			tableau[i].add(stock.removeTop());
		}
		waste = new Pile();
		cursor = 0;
		selected = -1;
		// Every game starts at 100 points; foundation moves add 100 and layout moves subtract.
		setScore(100);
	}

	private final void fillEmptyColumn() {
		if (stock.isEmpty()) {
			return;
		}
		// The first empty tableau pile is refilled, from the waste if it has cards and from the
		// stock otherwise. Only when no pile is empty does a stock card go to the waste.
		for (int i = 0; i < tableau.length; i++) {
			Pile p = tableau[i];
			if (p.isEmpty()) {
				if (waste.isEmpty()) {
					p.add(stock.removeTop());
				} else {
					p.add(waste.removeTop());
				}
				cursor = i;
				return;
			}
		}
		waste.add(stock.removeTop());
		cursor = wasteIndex;
	}

	public final void paint(Graphics g) {
		super.paint(g);
		if (!layoutComputed) {
			layoutComputed = true;
			// Spacing splits the leftover width into 9 gaps around 7 card columns and the leftover
			// height into 5 gaps around 3 rows. For a 175-wide screen and 20-wide cards, marginX
			// is (175 - 140) / 9 = 3 and stepX is 23.
			marginX = Math.max(0, (screenWidth - 7 * cardWidth) / 9);
			marginY = Math.max(0, (screenHeight - 3 * cardHeight) / 5);
			stepX = cardWidth + marginX;
			stepY = cardHeight + marginY;
		}
		if (isWon()) {
			drawConfetti(g);
			return;
		}
		for (int i = 0; i < foundations.length; i++) {
			drawCard(g, foundations[i].getTop(), marginX + stepX * (1 + i), marginY,
					false, false);
		}
		for (int i = 0; i < tableau.length; i++) {
			// Piles 0 to 5 fill the second row and piles 6 to 11 the third, with one column per
			// index modulo 6.
			drawCard(g, tableau[i].getTop(), marginX + stepX * (i % 6), marginY * 2
					+ stepY * (1 + i / 6), cursor == i, selected == i);
		}
		drawCardOrSlot(g, marginX * 3 + stepX * 6, marginY + stepY, stock.isEmpty());
		drawCard(g, waste.getTop(), marginX * 3 + stepX * 6, marginY * 2 + stepY
				* 2, cursor == wasteIndex, selected == wasteIndex);
	}

	public final boolean isWon() {
		int total = 0;
		for (int i = 0; i < foundations.length; i++) {
			total += foundations[i].size();
		}
		return total == 52;
	}

	protected final void keyReleased(int keyCode) {
		super.keyReleased(keyCode);
		if (getGameAction(keyCode) == Canvas.RIGHT) {
			// RIGHT steps from 0 to 11 in order, 11 goes to the waste, and the waste wraps to 0;
			// LEFT mirrors this.
			if (cursor < tableau.length - 1) {
				cursor = (cursor + 1) % tableau.length;
			} else if (cursor == tableau.length - 1) {
				cursor = wasteIndex;
			} else {
				cursor = 0;
			}
		}
		if (getGameAction(keyCode) == Canvas.LEFT) {
			if (cursor > 0 && cursor < tableau.length) {
				cursor = (cursor + tableau.length - 1) % tableau.length;
			} else if (cursor == 0) {
				cursor = wasteIndex;
			} else {
				cursor = tableau.length - 1;
			}
		}
		if (getGameAction(keyCode) == Canvas.UP
				|| getGameAction(keyCode) == Canvas.DOWN) {
			if (cursor < tableau.length) {
				// UP and DOWN both jump six places to the other tableau row, for example 2 to 8
				// and 8 to 2; the waste cursor stays put.
				cursor = (cursor + tableau.length / 2) % tableau.length;
			}
		}
		if (keyCode == KEY_NUM0) {
			fillEmptyColumn();
		}
		if (keyCode == KEY_NUM9 || keyCode == KEY_NUM7) {
			moveToFoundation();
		}
		if (keyCode == KEY_NUM5 || getGameAction(keyCode) == FIRE) {
			selectOrMove();
		}

		repaint();
		startWinAnimation();
	}

	/**
	 * The first press selects a non-empty pile. The second press tries the move and always clears
	 * the selection. A move onto a non-empty pile needs the same suit and canFollow, and costs 1
	 * point. Only the waste can move onto an empty pile, and that costs 5 points. A selection
	 * whose pile has since been emptied is dropped first.
	 */
	private final void selectOrMove() {
		if (selected != -1 && pileAt(selected).isEmpty()) {
			selected = -1;
		}
		if (selected == -1 && !currentPile().isEmpty()) {
			selected = cursor;
		} else if (selected != -1) {
			Pile source = pileAt(selected);
			Pile target = currentPile();
			if (!(target.isEmpty() || target == waste)) {
				Card sc = source.getTop();
				Card tc = target.getTop();
				if (tc.getSuit() == sc.getSuit() && tc.canFollow(sc)) {
					addScore(-1);
					target.add(source.removeTop());
				}
			} else if (source == waste && target != waste) {
				addScore(-5);
				target.add(source.removeTop());
			}
			selected = -1;
		}
	}

	private final Pile currentPile() {
		return pileAt(cursor);
	}

	private final Pile pileAt(int index) {
		Pile p = null;
		if (index < tableau.length) {
			p = tableau[index];
		} else {
			p = waste;
		}
		return p;
	}

	private final void moveToFoundation() {
		Pile p = currentPile();
		Card c = p.getTop();
		if (c == null) {
			return;
		}
		for (int i = 0; i < foundations.length; i++) {
			Card f = foundations[i].getTop();
			// The card goes to the first foundation whose top has the same suit and which
			// canFollow accepts, earning 100 points.
			if (c.getSuit() == f.getSuit() && c.canFollow(f)) {
				addScore(100);
				foundations[i].add(p.removeTop());
				return;
			}
		}
	}

	public final void loadState(byte[] bytes) {
		if (bytes == null) {
			resetGame();
			return;
		}
		// The length must equal the 95 bytes saveState writes; any other size, or a wrong first
		// byte, starts a new game instead.
		if (bytes.length != 95) {
			// hard-coded state size
			System.err
					.println("Invalid number of bytes received for state ("
							+ bytes.length + ") - ignoring it");
			resetGame();
			return;
		}
		if (bytes[0] != getGameId()) {
			System.err.println("Invalid game id on state array");
			resetGame();
			return;
		}
		// Piles are read in the order saveState writes them: stock, waste, foundations, then
		// tableau. Each read returns the next offset, and the score bytes come last.
		int offset = stock.readState(1, bytes);
		offset = waste.readState(offset, bytes);
		for (int i = 0; i < foundations.length; i++) {
			offset = foundations[i].readState(offset, bytes);
		}
		for (int i = 0; i < tableau.length; i++) {
			offset = tableau[i].readState(offset, bytes);
		}
		readScores(offset, bytes);
	}

	public final byte[] saveState() {
		byte[] array = new byte[95];
		array[0] = getGameId();
		int offset = stock.writeState(array, 1, (byte) 1);
		offset = waste.writeState(array, offset, (byte) 2);
		for (int i = 0; i < foundations.length; i++) {
			offset = foundations[i].writeState(array, offset, (byte) (10 + i));
		}
		for (int i = 0; i < tableau.length; i++) {
			offset = tableau[i].writeState(array, offset, (byte) (30 + i));
		}
		writeScores(array, offset);
		return array;
	}
}
