/*
 * Holds cards on a stack whose top is the last card pushed. It can fill itself with whole 52-card
 * sets, shuffle, draw, add, find and remove cards, and save or restore its contents as bytes.
 * writeTo and readFrom share one layout: an eyecatcher byte, then one byte per card from bottom to
 * top, then a zero byte.
 */
package com.pelrofen.midp.cardsolo.model;

import java.util.Enumeration;
import java.util.Stack;

import com.pelrofen.midp.cardsolo.GameListMidlet;

public class Deck {

    Stack cards = null;
    /**
     * Suits are pushed in this order, so the last suit ends on top; a freshly filled deck first
     * draws suit 2, rank 13.
     */
    int[] suitOrder = new int[]{1, 3, 0, 2};

    public Deck() {
        this(false);
    }

    public Deck(boolean fill) {
        cards = new Stack();
        if (fill) fillDeck();
    }

    private void fillDeck() {
        for (int suit=0; suit < suitOrder.length; suit++) {
            for (int rank=1; rank <= 13; rank++) {
                Card card = new Card(suitOrder[suit], rank);
                cards.push(card);
            }
        }
    }

    /**
     * Stacks decks full 52-card sets in one deck; zero or less leaves it empty.
     */
    public Deck(int decks) {
        this(false);
        for (int i=0; i < decks; i++) {
            fillDeck();
        }
    }

    /**
     * Returns null instead of throwing when the deck is empty.
     */
    public Card drawCard() {
        if (cards.size() > 0) {
            return (Card)cards.pop();
        } else {
            return null;
        }
    }

    public boolean isEmpty() {
        return cards.empty();
    }

    public void addCard(Card card) {
        if (card != null)
            cards.push(card);
    }

    public Card peekCard() {
        if (cards.isEmpty()) {
            return null;
        }
        return (Card)cards.peek();
    }

    /* Shuffle the deck by swapping random cards a few times over !
     */
    public void shuffle() {
        // Makes five random swaps per card, e.g. 260 for one 52-card set; an empty deck is left as
        // it is because the loop bound is zero.
        for (int i = 0; i < 5*cards.size(); i++) {
            int first = randomIndex(cards.size());
            Object firstCard = cards.elementAt(first);

            int second = randomIndex(cards.size());
            Object secondCard = cards.elementAt(second);

            cards.setElementAt(firstCard, second);
            cards.setElementAt(secondCard, first);
        }
    }

    private static int randomIndex(int max) {
        return GameListMidlet.randomBelow(max);
    }

    /** write the contents of the deck into a byte array.
     *  add the byte eyecatcher in front.
     */
    public int writeTo(byte[] buf, int fromIdx, byte eyecatcher) {
        int idx = fromIdx;
        // The buffer needs room for size()+2 bytes from fromIdx.
        buf[idx++] = eyecatcher;
        Card card;
        for (Enumeration enumeration = cards.elements(); enumeration.hasMoreElements(); ) {
            card = (Card)enumeration.nextElement();
            buf[idx++] = card.toByte();
        }
        // zero byte to mark the end
        buf[idx++] = 0;
        // Index just past the marker, where the next section can go.
        return idx;
    }

    public int readFrom(int fromIdx, byte[] buf) {
        cards.removeAllElements();
        int idx = fromIdx;
        byte b;
        // just ignore the eyecatcher byte at the start
        idx++;
        while ((b = buf[idx++]) != 0) {
            // Cards are pushed in the order they were written, which restores the bottom-to-top
            // order.
            cards.push(new Card(b));
        }
        return idx;
    }

    public int size() {
        return cards.size();
    }

    public Card removeCard(int cardRank, int cardSuit) {
        Card card;
        for (Enumeration enumeration = cards.elements(); enumeration.hasMoreElements(); ) {
            card = (Card)enumeration.nextElement();
            if (card.getRank()==cardRank && card.getSuit()==cardSuit) {
                    // Only the first matching card is removed, which matters when several sets are
                    // stacked in one deck.
                    cards.removeElement(card);
                    return card;
            }
        }
        return null;
    }
}
