package com.pelrofen.midp.cardsolo.model;

import java.util.Enumeration;
import java.util.Random;
import java.util.Stack;

public class Pile {
    Stack cards = null;

    public Pile() {
        this(false);
    }

    /**
     *
     * @param filled True if pile should be filled with an unshuffled deck
     */
    public Pile(boolean filled) {
        cards = new Stack();
        if (filled) fillDeck();
    }

    private void fillDeck() {
        for (int s = 0; s < DECK_SUITS.length; s++) {
            for (int r = 1; r <= 13; r++) {
                cards.push(new Card(DECK_SUITS[s], r));
            }
        }
    }

    /**
     * Fill up a pile with cards. If decks > 1, multiple unshuffled decks are added one after another.
     * @param decks the number of decks to fill the pile with
     */
    public Pile(int decks) {
        this(false);
        for (int i = 0; i < decks; i++) {
            fillDeck();
        }

    }

    /**
     * Remove the top card from the pile.
     *
     * @return returns null if pile is empty
     */
    public final Card removeTop() {
        // An empty pile returns null instead of throwing.
        return cards.size() > 0 ? (Card) cards.pop() : null;
    }

    /**
     * Does this pile have any cards left?
     *
     * @return boolean
     */
    public final boolean isEmpty() {
        return cards.empty();
    }

    public final void add(Card card) {
        if (card != null) cards.push(card);
    }

    /**
     * View the top card of the pile (but do not remove it from the pile).
     *
     * @return returns null if pile is empty
     */
    public final Card getTop() {
        return cards.isEmpty() ? null : (Card) cards.peek();
    }

    public final void shuffle() {
        // Makes 5 * size random swaps. An empty pile runs no iterations, so randomIndex is never
        // asked for a modulo of 0.
        for (int i = 0; i < 5 * cards.size(); i++) {
            int a = randomIndex(cards.size());
            Object card1 = cards.elementAt(a);
            int b = randomIndex(cards.size());
            Object card2 = cards.elementAt(b);
            cards.setElementAt(card1, b);
            cards.setElementAt(card2, a);
        }
    }

    private final int randomIndex(int cardsInCurrentPile) {
        return Math.abs(RANDOM.nextInt()) % cardsInCurrentPile;
    }

    /**
     * Writes tag, then one byte per card from bottom to top, then a 0 terminator. The
     * array needs size() + 2 free bytes from offset. Returns the offset just past the terminator.
     */
    public final int writeState(byte[] record, int offset, byte tag) {
        record[offset++] = tag;
        Enumeration en = cards.elements();
        while (en.hasMoreElements()) {
            Card card = (Card) en.nextElement();
            record[offset++] = card.toByte();
        }
        record[offset++] = 0;
        return offset;
    }

    public final int readState(int offset, byte[] record) {
        cards.removeAllElements();
        // Skips the tag byte without reading it.
        offset++;
        byte value;
        while ((value = record[offset++]) != 0) {
            // Cards are pushed back in their saved bottom-to-top order, so the top card stays the
            // same.
            cards.push(new Card(value));
        }
        return offset;
    }

    public int size() {
        return cards.size();
    }

    public Card removeCard(int rank, int suit) {
        Enumeration en = cards.elements();
        while (en.hasMoreElements()) {
            Card card = (Card) en.nextElement();
            if (card.getRank() == rank && card.getSuit() == suit) {
                // The method returns straight after removing the card, so the enumeration is never
                // advanced over the changed stack.
                cards.removeElement(card);
                return card;
            }
        }
        return null;
    }

    int[] DECK_SUITS = new int[] {
        1, 3, 0, 2
    };
    private static final Random RANDOM = new Random();
}
