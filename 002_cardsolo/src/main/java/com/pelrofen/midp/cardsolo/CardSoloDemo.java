/*
 * Supplies the one game the menu lists: the constructor fills the inherited name array, and
 * createGame maps the chosen name to a session that wraps a FortuneGame canvas under game id 5.
 */
package com.pelrofen.midp.cardsolo;

import com.pelrofen.midp.cardsolo.games.FortuneGame;

public class CardSoloDemo extends GameListMidlet {

	public CardSoloDemo() {
		super();
		// Must be set before showMenu first builds the list, since that list is created once from
		// this array and then reused.
		super.gameNames = new String[] {"Fortune"};
	}

	protected GameSession createGame(String gameName) {
		GameSession gameSession = null;
        if(gameName.equals("Fortune")) {
            // Id 5 becomes the first byte of each record this game saves, which is how the shared
            // record store tells its state apart.
            gameSession = new GameSession(
                this, 
                "Fortune", 
                "The aim is to build up the Aces at the top in suit sequence.\n Cards in the layout maybe packed in descending suit sequence.\n"+
                "0 - deal a card, 7 or 9 - move card to foundation, 5 or fire - select or move a card in layout", 
                (byte)5, 
                new FortuneGame()
            );
        } 
        return gameSession;
	}

}
