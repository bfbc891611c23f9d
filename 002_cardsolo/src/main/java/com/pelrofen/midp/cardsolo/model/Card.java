/*
 * Models a playing card as a suit code 0–3 and a rank 1–13. It packs a card into one byte as
 * suit*20+rank and can unpack it again, and it decides whether one card may be stacked on another.
 * Suit and rank images load once, when the class initializes, and are looked up by those codes.
 * randomCard returns the same shared instance on every call, so a caller must copy its values
 * before calling again.
 */
package com.pelrofen.midp.cardsolo.model;

import java.io.IOException;

import javax.microedition.lcdui.Image;

import com.pelrofen.midp.cardsolo.GameListMidlet;

public class Card {

    // suit values: 0 = hearts, 1 = clubs, 2 = spades, 3 = diamonds
    public static final int[] allSuits = {1, 0, 2, 3};
    public static final int[] redSuits = {0, 3};
    public static final int[] blackSuits = {1, 2};

    private int suit;
    private int rank;
    /**
     * Multiplier for the byte code; with suit at most 3 and rank at most 13 the code peaks at 73,
     * which fits in a signed byte.
     */
    private final int stride = 20;

    private static final Card sharedCard = new Card(0,1);
    private static final Image[] suitImages = new Image[4];
    private static Image[] rankImages;

    static
    {
        suitImages[2] = loadImage("/icons/spade.png");
        suitImages[1] = loadImage("/icons/club.png");
        suitImages[0] = loadImage("/icons/heart.png");
        suitImages[3] = loadImage("/icons/diamond.png");

        rankImages = new Image[13];
        for (int i = 0; i < rankImages.length; i++) {

            rankImages[i] = loadImage("/icons/rank" + (i + 1) +".png");
        }
    }

    public Card(int suit, int rank) {
        setValues(suit, rank);
    }

    public Card(int value) {
        // Reverses toByte, e.g. 72 gives suit 72/20 = 3 and rank 72%20 = 12.
        setValues(value / stride, value % stride);
    }

    public static Card randomCard() {
        int suit = GameListMidlet.randomBelow(allSuits.length);
        int rank = GameListMidlet.randomOneTo(13);
        // Overwrites the shared card, so cards returned by earlier calls change as well.
        sharedCard.setValues(suit, rank);

        return sharedCard;
    }


    private void setValues(int suit, int rank) {
        this.suit = suit;
        this.rank = rank;
    }

    public int getSuit() {
        return suit;
    }

    public int getColor() {
        if (suit == 1 || suit == 2) {
            return (0x000000);
        } else if (suit == 3 || suit == 0) {
            return (0xFF0000);
        } else {
            return (-1);
        }
    }

    public int getRank() {
        return rank;
    }

    public boolean canStackOn(Card another) {
        if (isOneAbove(another)) return true;

        // Lets an ace go on a king, so the rank sequence wraps around.
        if ((getRank()==1 && another.getRank()==13)) return true;

        return false;
    }

    public byte toByte() {
        return (byte)(suit * stride + rank);
    }

    public boolean isOneAbove(Card another){
        if (getRank() == another.getRank() + 1)
                return true;
        return false;
    }

    public Image getSuitImage() {
        return suitImage(suit);
    }
    public static Image suitImage(int suit) {
        return suitImages[suit];
    }

    public Image getRankImage() {
        return rankImage(rank);
    }
    public static Image rankImage(int rank) {
        // Ranks start at 1, so rank 1 is stored at index 0.
        return rankImages[rank-1];
    }

    private static Image loadImage(String location) {
        Image image = null;
        try {
            image = Image.createImage(location);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Null when the resource cannot be read, and the image getters then return null.
        return image;
    }
}
