/*
 * Checks the rules play rests on without pressing keys: a deck's byte form, scores saved beyond
 * one byte, the fresh deal that replaces an unusable record, and which card may stack on which.
 * Each game gets id 5, the byte saved records start with. The game's private waste and stock are
 * read through FortuneGameTest.deck.
 */
package com.pelrofen.midp.cardsolo.games;

import static com.pelrofen.midp.cardsolo.games.FortuneGameTest.deck;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import com.pelrofen.midp.cardsolo.Host;
import com.pelrofen.midp.cardsolo.model.Card;
import com.pelrofen.midp.cardsolo.model.Deck;

/** The rules that play in part 002 rests on. Cards load images, so the host runs. */
public class FortuneRulesTest {
	@BeforeClass
	public static void startHost() throws Exception {
		Host.start(null);
	}

	private static FortuneGame game() {
		FortuneGame g = new FortuneGame();
		g.setGameId((byte) 5);
		return g;
	}

	@Test
	public void deckWritesItsTagCardsAndEndAndReadsThemBackInOrder() {
		Deck deck = new Deck(1);
		deck.shuffle();
		byte[] buf = new byte[60];
		// From offset 2 the deck writes a tag, 52 card bytes and a 0 end byte, 54 bytes, and
		// returns 56; the end byte lands at 2 + 1 + 52 = 55.
		assertEquals(2 + 54, deck.writeTo(buf, 2, (byte) 9));
		assertEquals(9, buf[2]);
		assertEquals(0, buf[55]);
		Deck copy = new Deck();
		copy.addCard(new Card(0, 1));
		// Reading replaces the card copy already held, leaving 52 cards, not 53.
		assertEquals(56, copy.readFrom(2, buf));
		assertEquals(52, copy.size());
		while (!deck.isEmpty()) {
			assertEquals(deck.drawCard().toByte(), copy.drawCard().toByte());
		}
	}

	@Test
	public void scoresOver127SurviveSaveAndLoad() {
		FortuneGame g = game();
		// 70000 does not fit in two bytes, and setting 200 afterwards keeps it as the high score.
		g.setCurrentScore(70000);
		g.setCurrentScore(200);
		FortuneGame loaded = game();
		loaded.setState(g.getState());
		assertEquals(200, loaded.getCurrentScore());
		assertEquals(70000, loaded.getHighScore());
		assertArrayEquals(g.getState(), loaded.getState());
	}

	@Test
	public void aRecordOfAnotherSizeOrIdDealsAFreshGame() throws Exception {
		FortuneGame g = game();
		deck(g, "waste").addCard(deck(g, "stock").drawCard());
		g.setCurrentScore(500);
		byte[] state = g.getState();
		// A good record is 95 bytes; 94 bytes, 96 bytes, and the right size with id 4 are each
		// refused.
		byte[][] bad = { new byte[94], new byte[96], state.clone() };
		bad[2][0] = 4;
		for (int i = 0; i < bad.length; i++) {
			FortuneGame fresh = game();
			// The good record, with one waste card and a score of 500, is loaded first. Each bad
			// one then replaces it with a fresh deal: an empty waste, 36 in the stock and 50
			// points.
			fresh.setState(state);
			fresh.setState(bad[i]);
			assertTrue(deck(fresh, "waste").isEmpty());
			assertEquals(36, deck(fresh, "stock").size());
			assertEquals(50, fresh.getCurrentScore());
		}
	}

	@Test
	public void aCardStacksOnTheRankBelowAndAnAceOnAKing() {
		// Cards are built as suit then rank. Only one rank up in the same suit stacks, and an ace
		// stacks on a king but not the reverse.
		assertTrue(new Card(1, 6).canStackOn(new Card(1, 5)));
		assertFalse(new Card(1, 5).canStackOn(new Card(1, 6)));
		assertFalse(new Card(1, 7).canStackOn(new Card(1, 5)));
		assertTrue(new Card(1, 1).canStackOn(new Card(1, 13)));
		assertFalse(new Card(1, 13).canStackOn(new Card(1, 1)));
	}
}
