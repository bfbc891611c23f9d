/*
 * Base canvas for card games: it holds static card geometry shared by every game, draws cards,
 * card backs and empty slots, keeps the current and high score, and encodes scores into a game's
 * save array. Geometry is computed in initLayout on the first paint of any canvas, so the static
 * draw helpers only give correct sizes after that paint. Subclasses provide state loading and
 * saving, the win test and the reset. newGame goes through loadState(null), and startWinAnimation
 * runs the repainting victory loop on its own thread.
 */
package com.pelrofen.midp.cardsolo.games;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.pelrofen.midp.cardsolo.MenuMidlet;
import com.pelrofen.midp.cardsolo.model.Card;

/**
 * Holds logic common to all card games, such as painting cards,
 * and persisting state
 * 
 */
public abstract class CardCanvas extends Canvas {
	/**
	 * Full height of canvas
	 */
	protected static int screenHeight;
	/**
	 * Full width of canvas
	 */
	protected static int screenWidth;
	/**
	 * Has the layout been built already?
	 */
	private static boolean initialized = false;
	/**
	 * Full width of a card 
	 */
	public static int cardWidth;
	/**
	 * Full height of a card 
	 */
	public static int cardHeight;
	/**
	 * A reference to the parent MIDlet
	 */
	private MenuMidlet midlet;
	/**
	 * Height of the rank image, used to place the suit image below it; set by initLayout.
	 */
	private static int cardImageHeight;
	private static int middleGap;
	private static int topGap;
	private static int bottomGap;
	/**
	 * ID of the game
	 */
	private byte gameId;

	/**
	 * Horizontal padding inside a card. It rises from 3 to 4 on screens that are not small, and
	 * counts twice in cardWidth.
	 */
	private static int cardInset = 3;

	/**
	 * True if the display only supports two colours
	 */
	protected static boolean monochrome = false;

	/**
	 * The highest score achieved so far on this game
	 */
	private long highScore;
	
	/**
	 * The current score
	 */
	private long score;

    /**
     * Flag used to represent whether the screen is too small to draw full card outlines
     */
	private static boolean smallScreen = false;
	
	public void setGameId(byte gameId) {
		this.gameId = gameId;
	}

	public byte getGameId() {
		return this.gameId;
	}

	public void setMidlet(MenuMidlet midlet) {
		this.midlet = midlet;
	}

	public abstract void loadState(byte[] bytes);

	public abstract byte[] saveState();

	protected void drawConfetti(Graphics g) {
		Random r = new Random();
		int topLeftX = r.nextInt() % screenWidth;
		int topLeftY = r.nextInt() % screenHeight;
		int width = Math.min(r.nextInt() % screenWidth, screenWidth
				- topLeftX);
		int height = Math.min(r.nextInt() % screenHeight, screenHeight
				- topLeftY);
		g.setColor(r.nextInt() % 0xFFFFFF);
		g.fillRect(topLeftX, topLeftY, width, height);
	}

	public abstract boolean isWon();

	/**
	 * Called after each key release; nothing happens unless the game is won. The 500 ms pause runs
	 * on the calling thread. A new thread then repaints 60 times at 500 ms intervals, about 30
	 * seconds, and resets the game if it is still won at the end.
	 */
	protected void startWinAnimation() {
		if (isWon()) {
			try {
				// short pause before the win animation
				Thread.sleep(500);
				Thread.yield();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// fire off a thread to show 60 animations of win
			Runnable winAnimation = new Runnable() {
				public void run() {
					for (int i = 0; i < 60; i++) {
						try {
							// victory dance
							repaint();
							Thread.sleep(500);
							Thread.yield();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// and return back to unplayed cards
					if (isWon()) {
						resetGame();
					}
				}
			};
			Thread th = new Thread(winAnimation);
			th.start();
		}
	}

	protected abstract void resetGame();

	/**
	 * Resets the game internally, and starts a new one.
	 */
	public final void newGame() {
		loadState(null);
	}

	public void paint(Graphics g) {
		// The flag is static, so the layout is computed once for all canvases, from whichever one
		// paints first.
		if (!initialized) {
			initialized = true;
			initLayout(this, g);
		}
		g.setColor(0x5FFF5F);
		// screenWidth and screenHeight are one less than the canvas size, so adding 1 covers the
		// whole canvas.
		g.fillRect(0, 0, screenWidth + 1, screenHeight + 1);
	}

	public final static void drawCard(Graphics g, Card c, int x, int y,
			boolean hasCursor, boolean isSelected) {
		// On two-colour displays the cursor is shown as a black outline instead of by border
		// colour.
		if (monochrome && hasCursor) {
			drawSlotMarker(g, 0, x, y);
		}
		// The border is blue, 0xFF, under the cursor and green otherwise.
		drawCardWithBorder(g, c, x, y, true, (hasCursor ? 0xFF : 0x00FF00), isSelected);
	}
	
	public final static void drawCardWithBorder(Graphics g, Card c, int x,
			int y, boolean hasBorder, int colour, boolean isSelected) {
		drawCursorBox(isSelected, g, x, y);
		// A null card draws only an empty slot outline in the border colour.
		if (c == null) {
			drawSlot(g, x, y, colour);
			return;
		}
		drawSlotBackground(isSelected, g, x, y);
		drawFrame(hasBorder, g, colour, x, y);
		g.setColor(c.getColour());
		// Images are offset by the inset horizontally and by topGap vertically; the suit image
		// sits cardImageHeight plus middleGap below the rank image.
		x+= cardInset;
		y+= topGap;
		g.drawImage(c.getTopImage(), x, y, Graphics.LEFT | Graphics.TOP);
		g.drawImage(c.getBottomImage(), x, y + cardImageHeight + middleGap, Graphics.LEFT | Graphics.TOP);
	}

	private static void drawFrame(boolean hasBorder, Graphics g, int colour,
			int x, int y) {
		if (hasBorder) {
			if (!monochrome) {
				g.setColor(colour);
			} else {
				g.setColor(0);
			}
			if (!smallScreen) {
				g.drawRoundRect(x, y, cardWidth, cardHeight, 3, 3);
			}
		}
	}

	private static void drawCursorBox(boolean isSelected, Graphics g, int x, int y) {
		if (isSelected && monochrome) {
			g.setColor(0);
			g.drawRect(x, y, cardWidth, cardHeight);
		}
	}

	private static void drawSlotBackground(boolean isSelected, Graphics g, int x, int y) {
		if (!monochrome) {
			if (isSelected) {
				g.setColor(0xFFFF80);
			} else {
				g.setColor(0x00FFFFFF);
			}
			g.fillRoundRect(x, y, cardWidth, cardHeight, 3, 3);
		}
	}

	private static void drawSlotOutline(Graphics g, int colour, int x, int y) {
		if (!monochrome) {
			g.setColor(colour);
		} else {
			g.setColor(0);
		}
		if (!smallScreen) {
			g.drawRoundRect(x, y, cardWidth, cardHeight, 3, 3);
		} else {
			// Small screens get a dotted box over the central half of the card area instead of a
			// full outline.
			g.setStrokeStyle(Graphics.DOTTED);
			g.drawRect(x + cardWidth / 4, y + cardHeight / 4, cardWidth / 2,
					cardHeight / 2);
			g.setStrokeStyle(Graphics.SOLID);
		}
	}

	private static void drawSlotMarker(Graphics g, int colour, int x, int y) {
		if (!monochrome) {
			g.setColor(colour);
		} else {
			g.setColor(0);
		}
		if (!smallScreen) {
			g.drawRoundRect(x, y, cardWidth, cardHeight, 3, 3);
		} else {
			// Small screens mark the slot with four short ticks at the middle of each edge.
			g.drawLine(x + cardWidth / 2, y + cardHeight, x
					+ cardWidth / 2 + 1, y + cardHeight);
			g.drawLine(x + cardWidth / 2, y, x + cardWidth / 2
					+ 1, y);
			g.drawLine(x + cardWidth, y + cardHeight / 2 - 1, x + cardWidth, y
					+ cardHeight / 2 + 1);
			g.drawLine(x, y + cardHeight / 2 - 1, x, y + cardHeight / 2 + 1);
		}
	}

	public final static void drawCardOrSlot(Graphics g, int x, int y,
			boolean isSlot) {
		if (isSlot) {
			drawSlot(g, x, y, 0);
		} else {
			drawCardBack(g, x, y);
		}
	}

	public final static void drawCardBack(Graphics g, int x, int y) {
		g.setColor(0x808000);
		g.fillRoundRect(x, y, cardWidth, cardHeight, 3, 3);
		g.setColor(0x00FFFFFF);
		g.setStrokeStyle(Graphics.DOTTED);
		// One vertical line per pixel column, shifted down by one on odd columns, gives the back
		// its pattern.
		for (int i = x + 1; i < x + cardWidth - 1; i++) {
			g.drawLine(i, y + 2 + i % 2, i, y + cardHeight - 3 + i % 2);
		}
		g.setStrokeStyle(Graphics.SOLID);
	}

	public final static void drawSlot(Graphics g, int x, int y, int colour) {
		drawSlotOutline(g, colour, x, y);
	}

	public final static void initLayout(CardCanvas cardCanvas, Graphics g) {
		screenHeight = cardCanvas.getHeight() - 1;
		screenWidth = cardCanvas.getWidth() - 1;
		System.out.println("W = " + screenWidth + ", H = " + screenHeight);
		topGap = 1;
		middleGap = 1;
		bottomGap = 1;
		// A screen counts as small only if it is both under 90 high and under 100 wide. Such
		// screens keep one-pixel gaps and inset 3, and skip card outlines.
		if (screenHeight < 90 && screenWidth < 100) {
			smallScreen = true;
			System.out.println("smaller screen!");
		} else {
			// larger screens get wider gaps and inset
			topGap = 4;
			middleGap = 3;
			bottomGap = 4;
			cardInset = 4;
		}
		if (Display.getDisplay(cardCanvas.midlet).numColors() == 2) {
			CardCanvas.monochrome = true;
		}
		System.out.println("isColor = "
				+ Display.getDisplay(cardCanvas.midlet).isColor());
		System.out.println("numColors = "
				+ Display.getDisplay(cardCanvas.midlet).numColors());
		System.out.println("Font.getDefaultFont().getHeight() = "
				+ Font.getDefaultFont().getHeight());
		Image rankImage = Card.topImage(1);
		cardImageHeight =  rankImage.getHeight();
		Image suitImage = Card.bottomImage(0);
		// For example, with images 9 wide on a larger screen, cardWidth is 9 + 2*4 - 1 = 16.
		cardWidth = Math.max(rankImage.getWidth(), suitImage.getWidth()) + cardInset*2 - 1;
		cardHeight = rankImage.getHeight() + suitImage.getHeight() + topGap + middleGap + bottomGap;
	}

	protected int writeScores(byte[] data, int i) {
		i = writeScore(data, i, getScore());
		i = writeScore(data, i, getHighScore());
		return i;
	}
	
	/**
	 * Writes the lowest three base-256 digits of score, lowest first, and returns the index after
	 * the last byte; a score of 100 becomes 100, 0, 0.
	 */
	private int writeScore(byte[] data, int i, long score) {
		byte b1 = (byte) (score % 256);
		byte b2 = (byte) (((score - b1)/256) % 256);
		byte b3 = (byte) (((score - b2*256 - b1)/(256*256)) % 256);
		data[i++] = b1;
		data[i++] = b2;
		data[i++] = b3;
		return i;
	}
	
	/**
	 * Reads the score and the high score from six bytes at i and returns the offset past them. A
	 * stored high score can only raise the current one.
	 */
	protected int readScores(int i, byte[] data) {
		setScore(readScore(i, data));
		i+= 3; 
		updateHighScore(readScore(i, data));
		i+= 3;
		return i;
	}

	private long readScore(int i, byte[] data) {
		long score = 0;
		score += data[i++];
		score += data[i++] * 256;
		score += data[i++] * 256 * 256;
		return score;
	}

	private void updateHighScore(long score) {
		if (score > highScore) {
			highScore = score;
		}
	}

	public long getHighScore() {
		return highScore;
	}

	public long getScore() {
		return score;
	}
	protected void setScore(long l) {
		// Negative values are ignored, so a penalty that would go below zero leaves the score
		// unchanged; for example, addScore(-5) at 3 keeps 3.
		if (l >= 0) {
			score = l;
			updateHighScore(score);
		}
	}

	protected void addScore(int i) {
		setScore(getScore()+i);
	}
	
}
