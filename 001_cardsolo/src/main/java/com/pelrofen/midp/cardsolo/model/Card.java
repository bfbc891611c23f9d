/*
 * Represents a playing card as a suit index 0–3 and a rank 1–13. The suit and rank images are
 * loaded into static arrays when the class initializes, and every card shares them. A card packs
 * into one byte as suit*stride+rank, and the int constructor decodes that form again. Rendering
 * code gets icons through getBottomImage and getTopImage, which index those shared arrays.
 */
package com.pelrofen.midp.cardsolo.model;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public class Card {
    private int suit;
    private int rank;
    /**
     * Stride 20 exceeds the top rank 13, so modulo recovers the rank: suit 3 rank 12 packs to 72
     * and decodes back to 3 and 12. The largest value, 73, still fits in a byte.
     */
    private final int stride = 20;

    private static final Image[] SUIT_IMAGES = new Image[4];
    private static final Image[] RANK_IMAGES;

    public static final int[] SUITS = new int[] {1,0,2,3}; // clubs, hearts, spades, diamonds
    public static final int[] RED_SUITS = new int[] {0,3}; // hearts, diamonds
    public static final int[] BLACK_SUITS = new int[] {1,2}; // clubs, spades
    
    static {
        SUIT_IMAGES[2] = loadImage("/icons/spade.png");
        SUIT_IMAGES[1] = loadImage("/icons/club.png");
        SUIT_IMAGES[0] = loadImage("/icons/heart.png");
        SUIT_IMAGES[3] = loadImage("/icons/diamond.png");

        RANK_IMAGES = new Image[13];
        for (int i = 0; i < RANK_IMAGES.length; i++)
            RANK_IMAGES[i] = loadImage("/icons/rank"+(i+1)+".png");
    }

    public Card(int suit, int rank) {
        this.suit = suit;
        this.rank = rank;
    }

    public Card(int i) {
        suit = i / stride;
        rank = i % stride;
    }

    public int getSuit() {
        return suit;
    }

    /**
     * Suits 1 and 2 give 0, suits 0 and 3 give 0xFF0000, and any other suit gives -1.
     */
    public final int getColour() {
        return suit == 1 || suit == 2 ? 0 : suit == 3 || suit == 0 ? 0xFF0000 : -1;
    }

    public final int getRank() {
        return rank;
    }

    public final boolean canFollow(Card card) {
        if (isOneAbove(card)) return true;
        // handle king-ace
        if (getRank() == 1 && card.getRank() == 13) return true;
        return false;
    }

    public final byte toByte() {
        return (byte) ((suit * stride) + rank);
    }

    public final boolean isOneAbove(Card card) {
        return (getRank() == (card.getRank() + 1));
    }

    public Image getBottomImage() {
        return bottomImage(suit);
    }

    public static final Image bottomImage(int suit) {
        return SUIT_IMAGES[suit];
    }

    public Image getTopImage() {
        return topImage(rank);
    }

    public static final Image topImage(int rank) {
        // Ranks 1–13 map to indices 0–12, so rank 0 or any rank above 13 throws
        // ArrayIndexOutOfBoundsException.
        return RANK_IMAGES[rank - 1];
    }

    /**
     * On IOException this prints the trace and returns null, so a missing icon leaves a null slot
     * instead of failing class initialization.
     */
    private static Image loadImage(String name) {
        Image image = null;
        try {
            image = Image.createImage(name);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return image;
    }
}
