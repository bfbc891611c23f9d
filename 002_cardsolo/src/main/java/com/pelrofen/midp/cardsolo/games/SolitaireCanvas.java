/*
 * Base canvas for a solitaire game: it turns key releases into calls on abstract move methods,
 * repaints after each, and starts a win animation once isWon holds. Static drawing helpers lay out
 * cards using metrics computed on the first paint from the screen size, colour depth and card
 * images. Subclasses serialise their piles in getState and setState and use writeScores and
 * readScores to append the current and high score as two 3-byte fields.
 */
package com.pelrofen.midp.cardsolo.games;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.pelrofen.midp.cardsolo.GameListMidlet;
import com.pelrofen.midp.cardsolo.GameSession;
import com.pelrofen.midp.cardsolo.model.Card;

public abstract class SolitaireCanvas extends Canvas {
	
	
	/**
	 * Static layout values are filled once by initMetrics and then shared by every drawing helper;
	 * both screen fields hold the last pixel index, the width or height minus one.
	 */
	protected static int screenHeight;
	protected static int screenWidth;
	private static boolean layoutReady = false;
	public static int cardWidth;
	public static int cardHeight;

	private GameSession session;
	private static int imageHeight;
	private static int middlePadding;
	private static int topPadding;
	private static int bottomPadding;
	
	private byte gameId;
	private static int insetX = 3;
	private static boolean monochrome = false;
	private long highScore;
	private long currentScore;
	/**
	 * Non-null only while the win animation is running.
	 */
	private Timer timer;
	private Font messageFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_LARGE);
	private static boolean smallScreen = false;

	
	/**
	 * @param gameId The gameId to set.
	 */
	public void setGameId(byte gameId) {
		this.gameId = gameId;
	}
	
	/**
	 * @return Returns the gameId.
	 */
	public byte getGameId() {
		return gameId;
	}
	
	/**
	 * @param session The session to set.
	 */
	public void setSession(GameSession session) {
		this.session = session;
	}
	
	/**
	 * GameSession passes null both for a new game and when loading fails, so an implementation
	 * must treat null as a fresh deal.
	 */
	public abstract void setState(byte[] state);
	
	/**
	 * The array is saved as one record; its first byte must be the game id for GameSession.matches
	 * to find it again.
	 */
	public abstract byte[] getState();
	
	
	/**
	 * Once the game is won, paint skips the background fill, so each timer frame adds one more
	 * random card without clearing the screen.
	 */
	protected void drawWinScreen(Graphics g) {
		drawCard(g, Card.randomCard(), GameListMidlet.randomBelow(screenWidth), GameListMidlet.randomBelow(screenHeight), false, false);
		Font previousFont = g.getFont();
		g.setFont(messageFont);
		// Four yellow copies offset 2 pixels diagonally form a halo behind the blue text drawn
		// last at the centre.
		g.setColor(0xffff00);
		g.drawString("It's All Over!", screenWidth/2 + 2, screenHeight/2 + 2, Graphics.HCENTER | Graphics.BASELINE);
		g.drawString("It's All Over!", screenWidth/2 - 2, screenHeight/2 - 2, Graphics.HCENTER | Graphics.BASELINE);
		g.drawString("It's All Over!", screenWidth/2 - 2, screenHeight/2 + 2, Graphics.HCENTER | Graphics.BASELINE);
		g.drawString("It's All Over!", screenWidth/2 + 2, screenHeight/2 - 2, Graphics.HCENTER | Graphics.BASELINE);
		g.setColor(0xff);
		g.drawString("It's All Over!", screenWidth/2, screenHeight/2, Graphics.HCENTER | Graphics.BASELINE);
		g.setFont(previousFont);
	}

	public abstract boolean isWon();

	protected void startAnimation() {
		// Starts only once won and only if not already running. The session's run repaints each
		// frame. A TimerTask runs on one timer only, so each start schedules a new one.
		if(isWon() && timer == null) {
			timer = new Timer();
			// Repeats every 60 ms from now until stopAnimation cancels the timer; each run hands
			// over to the session, which repaints and sleeps.
			timer.schedule(new TimerTask() {
				public void run() {
					session.run();
				}
			}, 0, 60);
		}
	}
	
	public void stopAnimation() {
		if(timer != null) {
			// Clearing the field lets startAnimation create a fresh timer on a later key release
			// after a win.
			timer.cancel();
			timer = null;
		}
	}

	public void paint(Graphics g) {
		// Metrics need the canvas size and the owner's display, so they are computed on the first
		// paint, once for the whole class.
		if(!layoutReady ) {
			layoutReady = true;
			initMetrics(this, g);
		}
		if(!isWon()) {
			g.setColor(0x5fff5f);
			// One pixel wider and taller than the stored size because screenWidth and screenHeight
			// are the last pixel indices.
			g.fillRect(0, 0, screenWidth+1, screenHeight+1);
		}
	}
	
	public static void drawCard(Graphics g, Card card, int x, int y, boolean highlighted, boolean picked) {
		// On two-colour displays colour alone cannot show the cursor, so a black outline is drawn
		// first.
		if(monochrome && highlighted ) {
			drawOutline(g, 0x0, x, y);
		}
		// Cursor cards get a blue outline and the others green; drawCardInColor is asked to
		// outline every card.
		int outlineColor = highlighted ? 0xff : 0xff00;
		drawCardInColor(g, card, x, y, true, outlineColor, picked);
	}


	public static void drawHighlightedCard(Graphics g, Card card, int x, int y, boolean highlighted) {
		// The yellow outline appears only when highlighted, and the card is never shown as picked.
		drawCardInColor(g, card, x, y, highlighted, 0xffff00, false);
	}
	
	public static void drawCardInColor(Graphics g, Card card, int x, int y, boolean outline, int outlineColor, boolean picked) {
		drawMonoCursor(picked, g, x, y);
		// A null card means an empty pile, shown as an empty slot in the outline colour.
		if(card == null) {
			drawEmptySlot(g, x, y, outlineColor);
			return;
		}
		// The suit image sits below the rank image: top padding, rank height, then middle padding.
		int suitTop = y+topPadding+imageHeight+middlePadding;
		fillCardBackground(picked, g, x, y);
		drawSelectionBorder(outline, g, outlineColor, x, y);
		g.setColor(card.getColor());
		g.drawImage(card.getRankImage(), x + insetX, y + topPadding, Graphics.LEFT | Graphics.TOP);
		g.drawImage(card.getSuitImage(), x + insetX, suitTop, Graphics.LEFT | Graphics.TOP);
	}

	private static void drawSelectionBorder(boolean outline, Graphics g, int outlineColor, int x, int y) {
		if(outline) {
			if(!monochrome) {
				g.setColor(outlineColor);
			} else {
				g.setColor(0x0);
			}
			if(!smallScreen)
				g.drawRoundRect(x, y, cardWidth, cardHeight, 3, 3);
		} 
	}

	/**
	 * Monochrome replacement for the yellow picked background that fillCardBackground skips there.
	 */
	private static void drawMonoCursor(boolean picked, Graphics g, int x, int y) {
		if(picked && monochrome) {
			g.setColor(0x0);
			g.drawRect(x, y, cardWidth, cardHeight);
		}
	}

	private static void fillCardBackground(boolean picked, Graphics g, int x, int y) {
		if(!monochrome) {
			if(picked) {
				g.setColor(0xffff80);
			} else {
				g.setColor(0xffffff);
			}
			g.fillRoundRect(x, y, cardWidth, cardHeight, 3, 3);
		}
	}

	private static void drawOutline(Graphics g, int outlineColor, int screenX, int screenY) {
		if(!monochrome) {
			g.setColor(outlineColor);
		} else {
			g.setColor(0x0);
		}
		if(!smallScreen)
			g.drawRoundRect(screenX, screenY, cardWidth, cardHeight, 3, 3);
		else {
			// Small screens mark the outline with four short strokes at the middles of the edges
			// instead of a full rectangle.
			g.drawLine(screenX + cardWidth/2, screenY + cardHeight, screenX + cardWidth/2 + 1, screenY + cardHeight);
			g.drawLine(screenX + cardWidth/2, screenY, screenX + cardWidth/2 + 1, screenY);
			g.drawLine(screenX + cardWidth, screenY + cardHeight/2 - 1, screenX + cardWidth, screenY + cardHeight/2 + 1);
			g.drawLine(screenX, screenY + cardHeight/2 - 1, screenX, screenY + cardHeight/2 + 1);
		}
	}


	public static void drawPile(Graphics g, int x, int y, boolean isEmpty) {
		if(isEmpty) {
			drawEmptySlot(g, x, y, 0x0);
		} else {
			drawCardBack(g, x, y);
		}
	}
	public static void drawCardBack(Graphics g, int x, int y) {
		g.setColor(0x808000);
		g.fillRoundRect(x, y, cardWidth, cardHeight, 3, 3);
		g.setColor(0xffffff);
		g.setStrokeStyle(Graphics.DOTTED);
		// Vertical dotted lines, each shifted one pixel by the parity of x, give a checked
		// pattern.
		for(int i=x+1; i<x+cardWidth-1; i++) {
			g.drawLine(i, y+2+(i%2), i, y+cardHeight-3+(i%2));
		}
		// Restores the solid stroke that the other helpers draw with.
		g.setStrokeStyle(Graphics.SOLID);
	}

	public static void drawEmptySlot(Graphics g, int x, int y, int outlineColor) {
		if(!monochrome) {
			g.setColor(outlineColor);
		} else {
			g.setColor(0x0);
		}
		if(!smallScreen)
			g.drawRoundRect(x, y, cardWidth, cardHeight, 3, 3);
		else  {
			g.setStrokeStyle(Graphics.DOTTED);
			// Small screens show a dotted rectangle half the card size, centred in the slot.
			g.drawRect(x + cardWidth/4, y + cardHeight/4, cardWidth/2, cardHeight/2);
			g.setStrokeStyle(Graphics.SOLID);
		}
	}
	
	public static void initMetrics(SolitaireCanvas canvas, Graphics g) {
		screenHeight = canvas.getHeight()-1;
		screenWidth = canvas.getWidth()-1;
		topPadding = 1;
		middlePadding = 1;
		bottomPadding = 1;
		// Both dimensions must be small; then the paddings stay at 1 and insetX at its initial 3.
		if(screenHeight < 90 && screenWidth < 100) {
			smallScreen = true;
		} else {
			topPadding = 4;
			middlePadding = 3;
			bottomPadding = 4;
			insetX = 4;
		}
		// Reaches the MIDlet through the session, so setSession must have run before the first
		// paint.
		if(Display.getDisplay(canvas.session.getOwner()).numColors() == 2) {
			monochrome = true;
		}
		imageHeight = Card.rankImage(1).getHeight();
		// Example: a rank image 9 wide, a suit image 7 wide and insetX 4 give 9 + 8 - 1 = 16
		// pixels; the height is both image heights plus the three paddings.
		cardWidth = Math.max(
				Card.rankImage(1).getWidth(),
				Card.suitImage(0).getWidth()
				) + insetX*2 - 1;
		cardHeight = Card.rankImage(1).getHeight() + 
				Card.suitImage(0).getHeight() + 
				topPadding+middlePadding+bottomPadding;
	}
	
	protected int writeScores(byte[] data, int index) {
		index = writeScore(data, index, getCurrentScore());
		index = writeScore(data, index, getHighScore());
		return index;
	}


	/**
	 * NB only supports positive 3-byte numbers
	 */
	private static int writeScore(byte[] data, int index, long value) {
		// Example: 70000 gives low 112, medium 17 and high 1, since 112 + 17*256 + 65536 = 70000;
		// the bytes are stored low first.
		byte low = (byte)(value%256);
		byte medium = (byte)(((value - low)/256)%256);
		byte high = (byte)(((value - medium*256 - low)/(256*256))%256);
		data[index++] = low;
		data[index++] = medium;
		data[index++] = high;
		return index;
	}
	
	protected int readScores(int i, byte[] data) {
		setCurrentScore(readScore(i, data));
		// Each score takes 3 bytes, matching writeScore, so the index moves by 3 after each read.
		i += 3;
		// Goes through updateHighScore, so a stored high score below the one already held is
		// ignored.
		updateHighScore(readScore(i, data));
		i += 3;
		return i;
	}

	
	private static long readScore(int index, byte[] data) {
		long result = 0;
		result += data[index++];
		result += data[index++]*256;
		result += data[index++]*256*256;
		return result;
	}
	
	private void updateHighScore(long newScore) {
		if(newScore > highScore) {
			highScore = newScore;
		}
	}
	
	/**
	 * @return Returns the highScore.
	 */
	public long getHighScore() {
		return highScore;
	}
	
	/**
	 * @return Returns the currentScore.
	 */
	public long getCurrentScore() {
		return currentScore;
	}
	
	/**
	 * @param newScore The currentScore to set.
	 */
	protected void setCurrentScore(long newScore) {
		// Negative results are rejected, so a penalty that would drop below zero leaves the score
		// unchanged; e.g. at 3, addScore(-5) keeps 3.
		if(newScore >= 0) {
			this.currentScore = newScore;
			// Each accepted score also raises the high score when it exceeds it.
			updateHighScore(currentScore);
		}
	}
	
	protected void addScore(int delta) {
		setCurrentScore(getCurrentScore() + delta);
	}

	protected void keyReleased(int key) {
		super.keyReleased(key);
		// The checks are not exclusive: a key that passes more than one test triggers each
		// matching call in turn.
		if(getGameAction(key) == Canvas.RIGHT) {
			moveRight();
		}
		if(getGameAction(key) == Canvas.LEFT) {
			moveLeft();
		}
		if(getGameAction(key) == Canvas.UP) {
			moveRow();
		}
		if(getGameAction(key) == Canvas.DOWN) {
			moveDown();
		}
		if(key == Canvas.KEY_NUM0) {
			dealCard();
		}
		if(key == Canvas.KEY_NUM7) {
			moveCardToFoundation();
		}
		if(key == Canvas.KEY_NUM9) {
			moveSelectedToFoundation();
		}
		if(key == Canvas.KEY_NUM5 || getGameAction(key) == Canvas.FIRE) {
			selectOrPlace();
		}
		// Repaints after every release, then tries to start the win animation, which does nothing
		// unless the game is won and no timer is running.
		this.repaint();
		startAnimation();
	}

	/**
	 * 5 / fire
	 */
	protected abstract void selectOrPlace();

	/**
	 * 7
	 */
	protected abstract void moveCardToFoundation();

	/**
	 * 9
	 */
	protected abstract void moveSelectedToFoundation();

	/**
	 * 0
	 */
	protected abstract void dealCard();

	/**
	 * Joy Right
	 */
	protected abstract void moveRight();

	/**
	 * Joy Left 
	 */
	protected abstract void moveLeft();

	/**
	 * Joy Up
	 */
	protected abstract void moveRow();
	
	/**
	 * Joy Down
	 */
	protected abstract void moveDown();

}
