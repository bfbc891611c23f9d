/*
 * Checks the rules play rests on without pressing keys: a pile's byte form, scores saved beyond
 * one byte, the fresh deal that replaces an unusable record, and which card may follow which. Each
 * game gets id 5, the byte saved records start with.
 */
package com.pelrofen.midp.cardsolo.games;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import com.pelrofen.midp.cardsolo.Host;
import com.pelrofen.midp.cardsolo.model.Card;
import com.pelrofen.midp.cardsolo.model.Pile;

/** The rules that play in part 001 rests on. Cards load images, so the host runs. */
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
	public void pileWritesItsTagCardsAndEndAndReadsThemBackInOrder() {
		Pile deck = new Pile(1);
		deck.shuffle();
		byte[] buf = new byte[60];
		// From offset 2 the pile writes a tag byte, 52 card bytes and a 0 end byte, 54 bytes in
		// all, and returns 56, the next free offset; the end byte lands at 2 + 1 + 52 = 55.
		assertEquals(2 + 54, deck.writeState(buf, 2, (byte) 9));
		assertEquals(9, buf[2]);
		assertEquals(0, buf[55]);
		Pile copy = new Pile();
		copy.add(new Card(0, 1));
		// Reading replaces the card copy already held, so it ends with 52 cards, not 53, and
		// returns the same next offset.
		assertEquals(56, copy.readState(2, buf));
		assertEquals(52, copy.size());
		while (!deck.isEmpty()) {
			assertEquals(deck.removeTop().toByte(), copy.removeTop().toByte());
		}
	}

	@Test
	public void scoresOver127SurviveSaveAndLoad() {
		FortuneGame g = game();
		// 70000 does not fit in two bytes, and setting 200 afterwards keeps it as the high score.
		g.setScore(70000);
		g.setScore(200);
		FortuneGame loaded = game();
		loaded.loadState(g.saveState());
		assertEquals(200, loaded.getScore());
		assertEquals(70000, loaded.getHighScore());
		assertArrayEquals(g.saveState(), loaded.saveState());
	}

	@Test
	public void aRecordOfAnotherSizeOrIdDealsAFreshGame() {
		FortuneGame g = game();
		g.foundations[0].add(g.stock.removeCard(2, Card.SUITS[0]));
		g.setScore(500);
		byte[] state = g.saveState();
		// A good record is 95 bytes; 94 bytes, 96 bytes, and the right size with id 4 are each
		// refused.
		byte[][] bad = { new byte[94], new byte[96], state.clone() };
		bad[2][0] = 4;
		for (int i = 0; i < bad.length; i++) {
			FortuneGame fresh = game();
			// The good record is loaded first, so each check shows that a bad one replaces it with
			// a fresh deal: one card on foundation 0, 36 in the stock and a score of 100.
			fresh.loadState(state);
			fresh.loadState(bad[i]);
			assertEquals(1, fresh.foundations[0].size());
			assertEquals(36, fresh.stock.size());
			assertEquals(100, fresh.getScore());
		}
	}

	@Test
	public void aCardFollowsTheRankBelowAndAnAceFollowsAKing() {
		// Cards are built as suit then rank. A card follows one rank below it in the same suit,
		// and an ace follows a king but not the reverse.
		assertTrue(new Card(1, 6).canFollow(new Card(1, 5)));
		assertFalse(new Card(1, 5).canFollow(new Card(1, 6)));
		assertFalse(new Card(1, 7).canFollow(new Card(1, 5)));
		assertTrue(new Card(1, 1).canFollow(new Card(1, 13)));
		assertFalse(new Card(1, 13).canFollow(new Card(1, 1)));
	}
}
