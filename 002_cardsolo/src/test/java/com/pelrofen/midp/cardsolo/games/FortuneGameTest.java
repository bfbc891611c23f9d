/*
 * Plays Fortune the way a user does, through Host's list, key and command helpers. After each step
 * it checks the game's piles, cursor, picked index, score, painted board, win animation and saved
 * record. The game keeps its piles in private fields, so deck and decks read them by name and the
 * cases then change them directly to lay out chosen cards. Every case starts a fresh MIDlet and
 * opens the game from the main list. The win case also watches a private session object's
 * frameDelay to tell whether the animation is still running.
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
import com.pelrofen.midp.cardsolo.model.Deck;

/** Playing part 002, each case driven from the MIDlet's start in the host. */
public class FortuneGameTest {
	@Before
	public void startMidlet() throws Exception {
		// Passing null hands over no earlier run's record stores; start also closes the MIDlet
		// left running by the previous case.
		start(null);
	}

	/**
	 * Package-visible because FortuneRulesTest imports it; this and decks look up a private field
	 * by name and cast it.
	 */
	static Deck deck(FortuneGame g, String name) throws Exception {
		return (Deck) field(g, name);
	}

	private static Deck[] decks(FortuneGame g, String name) throws Exception {
		return (Deck[]) field(g, name);
	}

	/** Takes a card from wherever it lies outside the foundations. */
	private static Card take(FortuneGame g, int rank, int suit) throws Exception {
		// Searches the stock first, then the twelve tableau piles in order, then the waste; a
		// non-null c stops the loop. Foundations are never searched.
		Card c = deck(g, "stock").removeCard(rank, suit);
		for (int i = 0; c == null && i < 12; i++) {
			c = decks(g, "tableau")[i].removeCard(rank, suit);
		}
		return c != null ? c : deck(g, "waste").removeCard(rank, suit);
	}

	/** Puts a card on top of a tableau pile, sending the pile's old top to the stock. */
	private static void place(FortuneGame g, int pile, int rank, int suit) throws Exception {
		// The card is taken before the pile's top is drawn, and the displaced top goes to the
		// stock, so no card leaves play.
		Card c = take(g, rank, suit);
		deck(g, "stock").addCard(decks(g, "tableau")[pile].drawCard());
		decks(g, "tableau")[pile].addCard(c);
	}

	@Test
	public void newGameDealsAndPaintsTheBoard() throws Exception {
		FortuneGame g = open("New Game");
		for (int i = 0; i < 4; i++) {
			Deck f = decks(g, "foundations")[i];
			// Each foundation holds the ace of its suit in Card.allSuits order, each of the twelve
			// tableau piles holds one card, and 4 + 12 + 36 = 52.
			assertEquals(1, f.size());
			assertEquals(1, f.peekCard().getRank());
			assertEquals(Card.allSuits[i], f.peekCard().getSuit());
		}
		for (int i = 0; i < 12; i++) {
			assertEquals(1, decks(g, "tableau")[i].size());
		}
		assertEquals(36, deck(g, "stock").size());
		assertTrue(deck(g, "waste").isEmpty());
		assertEquals(50, g.getCurrentScore());
		// The board must show pixels of both colours below and at least 16 white card faces, for
		// the 4 foundations plus 12 tableau piles, each counted without its one-pixel edge.
		Image board = paint();
		assertTrue(count(board, 0x5FFF5F) > 0);
		assertTrue(count(board, 0x808000) > 0);
		int card = (SolitaireCanvas.cardWidth - 2) * (SolitaireCanvas.cardHeight - 2);
		assertTrue(count(board, 0xFFFFFF) >= 16 * card);
	}

	@Test
	public void cursorRunsThroughThePilesAndSwapsRows() throws Exception {
		FortuneGame g = open("New Game");
		// The cursor has 13 positions, 0 to 12, and wraps both ways; 12 is the waste, where
		// turning a card puts it.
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
		// UP from 11 lands on 5 and DOWN returns to 11, so the rows are six piles apart.
		action(Canvas.UP);
		assertEquals(5, number(g, "cursor"));
		action(Canvas.DOWN);
		assertEquals(11, number(g, "cursor"));
	}

	@Test
	public void dealFillsTheFirstGapElseTurnsAStockCard() throws Exception {
		FortuneGame g = open("New Game");
		Deck stock = deck(g, "stock");
		Deck waste = deck(g, "waste");
		Deck[] tableau = decks(g, "tableau");
		Card top = stock.peekCard();
		// With no gap in the tableau, 0 turns the stock's top onto the waste, leaving 35 cards,
		// and moves the cursor to 12.
		key(Canvas.KEY_NUM0);
		assertSame(top, waste.peekCard());
		assertEquals(35, stock.size());
		assertEquals(12, number(g, "cursor"));
		// Gaps are opened at piles 3 and 5, and the stock grows to 37.
		stock.addCard(tableau[3].drawCard());
		stock.addCard(tableau[5].drawCard());
		// With the waste picked, the deal fills the first gap, pile 3, with the waste card, and
		// the cursor follows to it.
		key(Canvas.KEY_NUM5);
		key(Canvas.KEY_NUM0);
		assertSame(top, tableau[3].peekCard());
		assertTrue(waste.isEmpty());
		assertEquals(3, number(g, "cursor"));
		top = stock.peekCard();
		// The waste is empty now, so pile 5 is filled from the stock.
		key(Canvas.KEY_NUM0);
		assertSame(top, tableau[5].peekCard());
		// the picked waste was dealt away: the next press picks the cursor's pile
		key(Canvas.KEY_NUM5);
		assertEquals(5, number(g, "pickedIndex"));
		key(Canvas.KEY_NUM5);
		// The stock is emptied onto the waste, 37 cards; with nothing to turn, the deal leaves
		// pile 5 empty.
		stock.addCard(tableau[5].drawCard());
		while (!stock.isEmpty()) {
			waste.addCard(stock.drawCard());
		}
		key(Canvas.KEY_NUM0);
		assertTrue(tableau[5].isEmpty());
		assertEquals(37, waste.size());
	}

	@Test
	public void sevenAndNineMoveTheNextRankToItsFoundation() throws Exception {
		FortuneGame g = open("New Game");
		int suit = Card.allSuits[2];
		Deck foundation = decks(g, "foundations")[2];
		// The third suit's 2 goes up from pile 0 on 7, raising the score from 50 to 60, 10 per
		// card.
		place(g, 0, 2, suit);
		key(Canvas.KEY_NUM7);
		assertEquals(2, foundation.size());
		assertEquals(60, g.getCurrentScore());
		place(g, 0, 4, suit);
		// A 4 cannot follow the 2, so 9 moves nothing.
		key(Canvas.KEY_NUM9);
		assertEquals(2, foundation.size());
		place(g, 0, 3, suit);
		// With pile 0 picked, 9 sends the 3 up: rank 3 on top and 70 points.
		key(Canvas.KEY_NUM5);
		key(Canvas.KEY_NUM9);
		assertEquals(3, foundation.peekCard().getRank());
		assertEquals(70, g.getCurrentScore());
		// the picked pile went up empty: pick and place on other piles as usual
		place(g, 1, 5, 1);
		place(g, 2, 6, 1);
		action(Canvas.RIGHT);
		key(Canvas.KEY_NUM5);
		action(Canvas.RIGHT);
		key(Canvas.KEY_NUM5);
		assertEquals(5, decks(g, "tableau")[2].peekCard().getRank());
	}

	@Test
	public void fiveOrFireMovesACardOntoTheNextRankOfItsSuit() throws Exception {
		FortuneGame g = open("New Game");
		Deck[] tableau = decks(g, "tableau");
		// Pile 0 gets a 5, pile 1 a 6 of another suit and pile 2 a 6 of the 5's suit.
		place(g, 0, 5, 1);
		place(g, 1, 6, 0);
		place(g, 2, 6, 1);
		// The 5 onto the other suit's 6 is refused and the score stays at 50; the 6 onto the 5
		// below is refused too.
		key(Canvas.KEY_NUM5);
		action(Canvas.RIGHT);
		key(Canvas.KEY_NUM5);
		assertEquals(1, tableau[0].size());
		assertEquals(50, g.getCurrentScore());
		key(Canvas.KEY_NUM5);
		action(Canvas.LEFT);
		key(Canvas.KEY_NUM5);
		assertEquals(1, tableau[1].size());
		key(Canvas.KEY_NUM5);
		action(Canvas.RIGHT);
		action(Canvas.RIGHT);
		// FIRE places the 5 on its own suit's 6, costs one point (50 to 49) and clears pickedIndex
		// to -1.
		action(Canvas.FIRE);
		assertTrue(tableau[0].isEmpty());
		assertEquals(5, tableau[2].peekCard().getRank());
		assertEquals(49, g.getCurrentScore());
		assertEquals(-1, number(g, "pickedIndex"));
		// only the waste card may go to an empty pile, for 5 points
		key(Canvas.KEY_NUM5);
		action(Canvas.LEFT);
		action(Canvas.LEFT);
		key(Canvas.KEY_NUM5);
		assertTrue(tableau[0].isEmpty());
		// With the score set to 3, LEFT wraps from pile 0 to the waste. Its card fills the empty
		// pile and the score stays at 3.
		deck(g, "waste").addCard(deck(g, "stock").drawCard());
		g.setCurrentScore(3);
		action(Canvas.LEFT);
		key(Canvas.KEY_NUM5);
		action(Canvas.RIGHT);
		key(Canvas.KEY_NUM5);
		assertEquals(1, tableau[0].size());
		assertTrue(deck(g, "waste").isEmpty());
		assertEquals(3, g.getCurrentScore());
	}

	private static void nearlyWin(FortuneGame g) throws Exception {
		// Builds every foundation up to its king from the other piles, then returns the first king
		// to pile 0, so one press of 7 there wins.
		Deck[] foundations = decks(g, "foundations");
		for (int i = 0; i < 4; i++) {
			for (int rank = 2; rank <= 13; rank++) {
				foundations[i].addCard(take(g, rank, Card.allSuits[i]));
			}
		}
		decks(g, "tableau")[0].addCard(foundations[0].drawCard());
		while (number(g, "cursor") != 0) {
			action(Canvas.RIGHT);
		}
	}

	/** The animation runs while each frame shrinks the session's delay. */
	private static boolean animating(Object session) throws Exception {
		// The first sleep lets frames start before the reading. The result is false when the delay
		// holds or grows over the next 1200 ms, as after Menu.
		Thread.sleep(600);
		int before = number(session, "frameDelay");
		Thread.sleep(1200);
		return number(session, "frameDelay") < before;
	}

	@Test
	public void everyWinAnimatesUntilMenu() throws Exception {
		FortuneGame g = open("New Game");
		// Read once and kept, since the same session is watched across both wins.
		Object session = field(g, "session");
		nearlyWin(g);
		key(Canvas.KEY_NUM7);
		assertTrue(g.isWon());
		// The won board paints pixels of 0xFFFF00.
		assertTrue(count(paint(), 0xFFFF00) > 0);
		assertTrue(animating(session));
		// Menu shows the Fortune list and stops the animation.
		command("Menu");
		assertEquals("Fortune", current().getTitle());
		assertFalse(animating(session));
		// Resuming a won game deals anew with a full 36-card stock, and the next win animates
		// again until Menu.
		select("Resume Game");
		assertFalse(g.isWon());
		assertEquals(36, deck(g, "stock").size());
		nearlyWin(g);
		key(Canvas.KEY_NUM7);
		assertTrue(g.isWon());
		assertTrue(animating(session));
		command("Menu");
		assertFalse(animating(session));
	}

	@Test
	public void scoresShowCurrentAndHigh() throws Exception {
		// Scores are read without opening a game, and both show the starting 50.
		select("Fortune");
		select("Scores");
		assertEquals("Fortune", current().getTitle());
		assertTrue(text().contains("Current: 50"));
		assertTrue(text().contains("High: 50"));
	}

	@Test
	public void menuOnCanvasHelpAndScoresSavesAndReturns() throws Exception {
		FortuneGame g = open("New Game");
		// A deal changes the game before Menu, so a matching record shows that leaving the canvas
		// saved it.
		key(Canvas.KEY_NUM0);
		command("Menu");
		assertEquals("Fortune", current().getTitle());
		assertArrayEquals(g.getState(), record());
		String[] forms = { "Help", "Scores" };
		for (int i = 0; i < forms.length; i++) {
			select(forms[i]);
			// The change is made while Help or Scores is shown, so the record matches only if
			// leaving that form saves again.
			deck(g, "waste").addCard(deck(g, "stock").drawCard());
			command("Menu");
			assertTrue(current() instanceof List);
			assertArrayEquals(g.getState(), record());
		}
	}

	@Test
	public void menuOnTheGameListSavesAndShowsTheMainList() throws Exception {
		FortuneGame g = open("New Game");
		command("Menu");
		// The change is made while the Fortune list is shown, so only leaving it for the main list
		// can have saved this state.
		deck(g, "waste").addCard(deck(g, "stock").drawCard());
		command("Menu");
		assertEquals("Card Solo", current().getTitle());
		assertArrayEquals(g.getState(), record());
	}

	@Test
	public void savedGameIsResumedAfterARestart() throws Exception {
		FortuneGame g = open("New Game");
		key(Canvas.KEY_NUM0);
		// Setting 300 and then 120 leaves 120 as current and 300 as high.
		g.setCurrentScore(300);
		g.setCurrentScore(120);
		byte[] state = g.getState();
		command("Menu");
		command("Menu");
		byte[] saved = record();
		// The record is 95 bytes and starts with the game id 5; resuming builds a new game object
		// with the same bytes.
		assertEquals(95, saved.length);
		assertEquals(5, saved[0]);
		FortuneGame again = open("Resume Game");
		assertNotSame(g, again);
		assertArrayEquals(state, again.getState());
		// The same record store manager is handed to the restarted MIDlet, so the record outlives
		// Exit.
		RecordStoreManager store = MIDletBridge.getRecordStoreManager();
		command("Menu");
		command("Menu");
		command("Exit");
		start(store);
		again = open("Resume Game");
		assertArrayEquals(state, again.getState());
		assertEquals(120, again.getCurrentScore());
		assertEquals(300, again.getHighScore());
	}

	@Test
	public void exitSavesTheGameAndEnds() throws Exception {
		FortuneGame g = open("New Game");
		command("Menu");
		command("Menu");
		// The game is changed while it is not shown, so only Exit can have saved it; afterwards
		// the host no longer runs a CardSoloDemo.
		deck(g, "waste").addCard(deck(g, "stock").drawCard());
		command("Exit");
		assertArrayEquals(g.getState(), record());
		assertFalse(Host.midlet() instanceof CardSoloDemo);
	}
}
