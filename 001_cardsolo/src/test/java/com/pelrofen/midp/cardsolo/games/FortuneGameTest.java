/*
 * Plays Fortune the way a user does, through Host's list, key and command helpers. After each step
 * it checks the game's piles, cursor, selection, score, painted board and saved record. Every case
 * starts a fresh MIDlet and opens the game from the main list, so no case depends on another. The
 * helpers take and place lay out chosen cards on the stock, tableau and waste before keys are
 * pressed. The private fields cursor and selected are read by name through Host.number.
 */
package com.pelrofen.midp.cardsolo.games;

import static com.pelrofen.midp.cardsolo.Host.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;

import com.pelrofen.midp.cardsolo.CardSoloDemo;
import com.pelrofen.midp.cardsolo.Host;
import com.pelrofen.midp.cardsolo.model.Card;
import com.pelrofen.midp.cardsolo.model.Pile;

/** Playing part 001, each case driven from the MIDlet's start in the host. */
public class FortuneGameTest {
	@Before
	public void startMidlet() throws Exception {
		// Passing null hands over no earlier run's record stores; start also closes the MIDlet
		// left running by the previous case.
		start(null);
	}

	/** Takes a card from wherever it lies outside the foundations. */
	private static Card take(FortuneGame g, int rank, int suit) {
		// Searches the stock first, then each tableau pile in order, then the waste; the loop ends
		// at the first pile that yields the card, because a non-null c stops it. Foundations are
		// never searched.
		Card c = g.stock.removeCard(rank, suit);
		for (int i = 0; c == null && i < g.tableau.length; i++) {
			c = g.tableau[i].removeCard(rank, suit);
		}
		return c != null ? c : g.waste.removeCard(rank, suit);
	}

	/** Puts a card on top of a pile, sending the pile's old top to the stock. */
	private static void place(FortuneGame g, Pile p, int rank, int suit) {
		// The card is taken before the pile's top moves, and the displaced top goes to the stock,
		// so no card leaves play: a card taken from the stock leaves the stock's size unchanged,
		// and one taken from elsewhere raises it by one.
		Card c = take(g, rank, suit);
		g.stock.add(p.removeTop());
		p.add(c);
	}

	@Test
	public void newGameDealsAndPaintsTheBoard() throws Exception {
		FortuneGame g = open("New Game");
		for (int i = 0; i < 4; i++) {
			// Each foundation holds the ace of its suit in Card.SUITS order, each of the twelve
			// tableau piles holds one card, and 4 + 12 + 36 = 52 cards in all.
			assertEquals(1, g.foundations[i].size());
			assertEquals(1, g.foundations[i].getTop().getRank());
			assertEquals(Card.SUITS[i], g.foundations[i].getTop().getSuit());
		}
		for (int i = 0; i < 12; i++) {
			assertEquals(1, g.tableau[i].size());
		}
		assertEquals(36, g.stock.size());
		assertTrue(g.waste.isEmpty());
		assertEquals(100, g.getScore());
		// The board must show pixels of both colours below and at least 16 white card faces, for
		// the 4 foundations plus 12 tableau piles. Each face is counted as its inside, with one
		// pixel taken off each side.
		Image board = paint();
		assertTrue(count(board, 0x5FFF5F) > 0);
		assertTrue(count(board, 0x808000) > 0);
		int card = (CardCanvas.cardWidth - 2) * (CardCanvas.cardHeight - 2);
		assertTrue(count(board, 0xFFFFFF) >= 16 * card);
	}

	@Test
	public void cursorRunsThroughThePilesAndSwapsRows() throws Exception {
		FortuneGame g = open("New Game");
		// The cursor has 13 positions, 0 to 12. RIGHT wraps it from 12 to 0 and LEFT from 0 to 12;
		// 12 is where turning a card to the waste puts it in the deal test.
		for (int i = 1; i <= 12; i++) {
			action(Canvas.RIGHT);
			assertEquals(i, number(g, "cursor"));
		}
		action(Canvas.RIGHT);
		assertEquals(0, number(g, "cursor"));
		action(Canvas.LEFT);
		assertEquals(12, number(g, "cursor"));
		action(Canvas.LEFT);
		assertEquals(11, number(g, "cursor"));
		// UP from 11 lands on 5 and DOWN from 5 returns to 11, so the two rows are six piles
		// apart.
		action(Canvas.UP);
		assertEquals(5, number(g, "cursor"));
		action(Canvas.DOWN);
		assertEquals(11, number(g, "cursor"));
	}

	@Test
	public void dealFillsTheFirstGapElseTurnsAStockCard() throws Exception {
		FortuneGame g = open("New Game");
		Card top = g.stock.getTop();
		// With no gap in the tableau, 0 turns the stock's top onto the waste, leaving 36 - 1 = 35,
		// and moves the cursor to the waste at 12.
		key(Canvas.KEY_NUM0);
		assertSame(top, g.waste.getTop());
		assertEquals(35, g.stock.size());
		assertEquals(12, number(g, "cursor"));
		// Gaps are opened at piles 3 and 5, and both displaced cards go to the stock, which grows
		// to 37.
		g.stock.add(g.tableau[3].removeTop());
		g.stock.add(g.tableau[5].removeTop());
		// With the waste selected, the deal fills the first gap, pile 3, with the waste card
		// instead of a stock card, and the cursor follows to the gap.
		key(Canvas.KEY_NUM5);
		key(Canvas.KEY_NUM0);
		assertSame(top, g.tableau[3].getTop());
		assertTrue(g.waste.isEmpty());
		assertEquals(3, number(g, "cursor"));
		top = g.stock.getTop();
		// The waste is now empty, so the next deal fills pile 5 from the stock.
		key(Canvas.KEY_NUM0);
		assertSame(top, g.tableau[5].getTop());
		// the selected waste was dealt away: the next press selects the cursor's pile
		key(Canvas.KEY_NUM5);
		assertEquals(5, number(g, "selected"));
		key(Canvas.KEY_NUM5);
		// The stock is emptied onto the waste, 37 cards; with nothing left to turn, the deal
		// leaves pile 5 empty and the waste as it was.
		g.stock.add(g.tableau[5].removeTop());
		while (!g.stock.isEmpty()) {
			g.waste.add(g.stock.removeTop());
		}
		key(Canvas.KEY_NUM0);
		assertTrue(g.tableau[5].isEmpty());
		assertEquals(37, g.waste.size());
	}

	@Test
	public void sevenAndNineMoveTheNextRankToItsFoundation() throws Exception {
		FortuneGame g = open("New Game");
		int suit = Card.SUITS[2];
		// The third suit's 2 sits on pile 0 under the cursor; 7 sends it onto its ace and the
		// score goes from 100 to 200, 100 per card raised.
		place(g, g.tableau[0], 2, suit);
		key(Canvas.KEY_NUM7);
		assertEquals(2, g.foundations[2].size());
		assertEquals(200, g.getScore());
		place(g, g.tableau[0], 4, suit);
		// A 4 cannot follow the 2 on the foundation, so 9 moves nothing.
		key(Canvas.KEY_NUM9);
		assertEquals(2, g.foundations[2].size());
		place(g, g.tableau[0], 3, suit);
		// With pile 0 selected, 9 sends the 3 up, giving rank 3 on top and 300 points.
		key(Canvas.KEY_NUM5);
		key(Canvas.KEY_NUM9);
		assertEquals(3, g.foundations[2].getTop().getRank());
		assertEquals(300, g.getScore());
		// the selected pile went up empty: select and move on other piles as usual
		place(g, g.tableau[1], 5, 1);
		place(g, g.tableau[2], 6, 1);
		action(Canvas.RIGHT);
		key(Canvas.KEY_NUM5);
		action(Canvas.RIGHT);
		key(Canvas.KEY_NUM5);
		assertEquals(5, g.tableau[2].getTop().getRank());
	}

	@Test
	public void fiveOrFireMovesACardOntoTheNextRankOfItsSuit() throws Exception {
		FortuneGame g = open("New Game");
		// Pile 0 gets a 5, pile 1 a 6 of another suit and pile 2 a 6 of the 5's suit.
		place(g, g.tableau[0], 5, 1);
		place(g, g.tableau[1], 6, 0);
		place(g, g.tableau[2], 6, 1);
		// Moving the selected 5 onto the 6 of pile 1 is refused because the suits differ, and the
		// score stays at 100.
		key(Canvas.KEY_NUM5);
		action(Canvas.RIGHT);
		key(Canvas.KEY_NUM5);
		assertEquals(1, g.tableau[0].size());
		assertEquals(100, g.getScore());
		// The reverse move, a 6 onto a 5, is refused as well.
		key(Canvas.KEY_NUM5);
		action(Canvas.LEFT);
		key(Canvas.KEY_NUM5);
		assertEquals(1, g.tableau[1].size());
		// The 5 onto the 6 of its own suit succeeds through FIRE just as through 5. It costs one
		// point, 100 to 99, and clears the selection to -1.
		key(Canvas.KEY_NUM5);
		action(Canvas.RIGHT);
		action(Canvas.RIGHT);
		action(Canvas.FIRE);
		assertTrue(g.tableau[0].isEmpty());
		assertEquals(5, g.tableau[2].getTop().getRank());
		assertEquals(99, g.getScore());
		assertEquals(-1, number(g, "selected"));
		// only the waste card may go to an empty pile, for 5 points
		key(Canvas.KEY_NUM5);
		action(Canvas.LEFT);
		action(Canvas.LEFT);
		key(Canvas.KEY_NUM5);
		assertTrue(g.tableau[0].isEmpty());
		// With the score set to 3, LEFT from pile 0 wraps to the waste at 12. Its card then goes
		// to the empty pile 0 and the score stays at 3.
		g.waste.add(g.stock.removeTop());
		g.setScore(3);
		action(Canvas.LEFT);
		key(Canvas.KEY_NUM5);
		action(Canvas.RIGHT);
		key(Canvas.KEY_NUM5);
		assertEquals(1, g.tableau[0].size());
		assertTrue(g.waste.isEmpty());
		assertEquals(3, g.getScore());
	}

	private static void nearlyWin(FortuneGame g) throws Exception {
		// Builds every foundation up to its king with cards from everywhere else, then returns the
		// first king to pile 0, so 51 cards are up and one press of 7 on pile 0 wins.
		for (int i = 0; i < 4; i++) {
			for (int rank = 2; rank <= 13; rank++) {
				g.foundations[i].add(take(g, rank, Card.SUITS[i]));
			}
		}
		g.tableau[0].add(g.foundations[0].removeTop());
		// Steps the cursor right until it wraps back to pile 0, where the king lies.
		while (number(g, "cursor") != 0) {
			action(Canvas.RIGHT);
		}
	}

	@Test
	public void winningShowsConfettiThenDealsAgain() throws Exception {
		FortuneGame g = open("New Game");
		nearlyWin(g);
		// The won board shows no white at all, so no card face is painted.
		key(Canvas.KEY_NUM7);
		assertTrue(g.isWon());
		assertEquals(0, count(paint(), 0xFFFFFF));
		command("Menu");
		// Resuming a won game deals anew: the game is no longer won and the stock is back to 36.
		select("Resume Game");
		assertFalse(g.isWon());
		assertEquals(36, g.stock.size());
		nearlyWin(g);
		key(Canvas.KEY_NUM7);
		assertTrue(g.isWon());
		// No menu is used this time. The game is polled every 500 ms, up to 70 times or 35
		// seconds, until it deals again by itself.
		for (int i = 0; i < 70 && g.isWon(); i++) {
			Thread.sleep(500);
		}
		assertFalse(g.isWon());
		assertEquals(12, g.tableau.length);
		assertEquals(36, g.stock.size());
	}

	@Test
	public void scoresShowCurrentAndHigh() throws Exception {
		// Scores are read without opening a game, and both show the starting 100.
		select("Fortune");
		select("Scores");
		assertEquals("Fortune", current().getTitle());
		assertTrue(text().contains("Current: 100"));
		assertTrue(text().contains("High: 100"));
	}

	@Test
	public void menuOnCanvasHelpAndScoresSavesAndReturns() throws Exception {
		FortuneGame g = open("New Game");
		// A deal changes the game before Menu, so a matching record shows that leaving the canvas
		// saved it.
		key(Canvas.KEY_NUM0);
		command("Menu");
		assertEquals("Fortune", current().getTitle());
		assertArrayEquals(g.saveState(), record());
		String[] forms = { "Help", "Scores" };
		for (int i = 0; i < forms.length; i++) {
			select(forms[i]);
			// The change is made while Help or Scores is shown, so the record matches only if
			// leaving that form saves again.
			g.waste.add(g.stock.removeTop());
			command("Menu");
			assertTrue(current() instanceof List);
			assertArrayEquals(g.saveState(), record());
		}
	}

	@Test
	public void menuOnTheGameListSavesAndShowsTheMainList() throws Exception {
		FortuneGame g = open("New Game");
		command("Menu");
		// The change is made while the Fortune list is shown, so the record matches only if
		// leaving it for the main list saves.
		g.waste.add(g.stock.removeTop());
		command("Menu");
		assertEquals("Card Solo", current().getTitle());
		assertArrayEquals(g.saveState(), record());
	}

	@Test
	public void savedGameIsResumedAfterARestart() throws Exception {
		FortuneGame g = open("New Game");
		key(Canvas.KEY_NUM0);
		// Setting 300 and then 120 leaves 120 as current and 300 as high.
		g.setScore(300);
		g.setScore(120);
		byte[] state = g.saveState();
		command("Menu");
		command("Menu");
		byte[] saved = record();
		// The saved record is 95 bytes and starts with the game id 5.
		assertEquals(95, saved.length);
		assertEquals(5, saved[0]);
		// Resuming builds a new game object that gives back the same saved bytes.
		FortuneGame again = open("Resume Game");
		assertNotSame(g, again);
		assertArrayEquals(state, again.saveState());
		// The same record store manager is handed to the restarted MIDlet, so the record outlives
		// Exit and start as it would on a phone.
		RecordStoreManager store = MIDletBridge.getRecordStoreManager();
		command("Menu");
		command("Menu");
		command("Exit");
		start(store);
		again = open("Resume Game");
		assertArrayEquals(state, again.saveState());
		assertEquals(120, again.getScore());
		assertEquals(300, again.getHighScore());
	}

	@Test
	public void exitSavesTheGameAndEnds() throws Exception {
		FortuneGame g = open("New Game");
		command("Menu");
		command("Menu");
		// The game is changed while it is not shown, so only Exit can have saved this state;
		// afterwards the host no longer runs a CardSoloDemo.
		g.waste.add(g.stock.removeTop());
		command("Exit");
		assertArrayEquals(g.saveState(), record());
		assertFalse(Host.midlet() instanceof CardSoloDemo);
	}
}
