package com.pelrofen.midp.cardsolo.model;

import static org.junit.Assert.*;

import org.junit.Test;

import com.pelrofen.midp.cardsolo.Host;

/** The card byte encoding, the same in both parts. Cards load images, so the host runs. */
public class CardTest {
	@Test
	public void everyCardEncodesToOneNonZeroByteAndBack() throws Exception {
		Host.start(null);
		for (int suit = 0; suit < 4; suit++) {
			for (int rank = 1; rank <= 13; rank++) {
				byte b = new Card(suit, rank).toByte();
				assertTrue(b > 0);
				Card c = new Card(b);
				assertEquals(suit, c.getSuit());
				assertEquals(rank, c.getRank());
			}
		}
	}
}
