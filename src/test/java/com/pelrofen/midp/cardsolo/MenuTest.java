/*
 * Checks the screens around the game, each case from a fresh MIDlet. The main list holds only
 * Fortune, and Fortune's list offers its four choices in this order. Help begins with the rules.
 */
package com.pelrofen.midp.cardsolo;

import static com.pelrofen.midp.cardsolo.Host.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;

/** The menus, the same in both parts, driven from the MIDlet's start in the host. */
public class MenuTest {
	@Before
	public void startMidlet() throws Exception {
		start(null);
	}

	@Test
	public void startShowsTheGameList() {
		List list = (List) current();
		assertEquals("Card Solo", list.getTitle());
		assertEquals(1, list.size());
		assertEquals("Fortune", list.getString(0));
	}

	@Test
	public void fortuneShowsItsMenu() throws Exception {
		select("Fortune");
		List list = (List) current();
		assertEquals("Fortune", list.getTitle());
		String[] items = { "Resume Game", "New Game", "Scores", "Help" };
		for (int i = 0; i < items.length; i++) {
			assertEquals(items[i], list.getString(i));
		}
		// Menu on the Fortune list goes back to the main list, titled Card Solo.
		command("Menu");
		assertEquals("Card Solo", current().getTitle());
	}

	@Test
	public void helpShowsTheRules() throws Exception {
		select("Fortune");
		select("Help");
		assertTrue(text().startsWith("The aim is to build up the Aces"));
	}
}
