/*
 * Drives the shop through the key helpers it inherits from GameTest and checks the game's fields
 * after each key. Each test starts from the shop that a new game opens, state 10. Down and up step
 * through the rows of ship offers, item offers and fleet, which shopCaption[4] shows as 1, 2 and
 * 3; right moves within a row. The tests cover buying ships against money and fleet size, fitting
 * items in place of the old one, and keeping the stock after leaving.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ShopTest extends GameTest {
    /* a new game, then the shop of port 0 where the fleet lies */
    void enterShop() {
        newGame();
        fire();
        loaded();
        assertEquals(10, state());
    }

    @Test
    public void categoriesShowTheShipsTheItemsAndTheFleet() {
        enterShop();
        down();
        assertEquals("the ships on offer", 1, game.shopCaption[4]);
        assertSame(game.shipOffers.elementAt(0), game.shipOffer);
        right();
        assertSame(game.shipOffers.elementAt(1), game.shipOffer);
        down();
        assertEquals("the items", 2, game.shopCaption[4]);
        assertSame(game.itemOffers.elementAt(0), game.itemOffer);
        down();
        assertEquals("the fleet", 3, game.shopCaption[4]);
        right();
        assertSame(game.fleet.elementAt(1), game.selectedShip);
        up();
        assertEquals(2, game.shopCaption[4]);
    }

    @Test
    public void aShipIsBoughtWhenTheMoneyIsEnoughAndTheFleetHasRoom() {
        enterShop();
        down();
        short[] offer = game.shipOffer;
        // The price is the level squared times the base price of the type, with types counted from
        // 8: a level 2 ship of type 9 costs 4 × SHIP_PRICES[1].
        assertEquals("level squared times the price of the type", offer[1] * offer[1] * GameScreen.SHIP_PRICES[offer[0] - 8], offer[2]);
        // One coin short: the purchase is refused with the money caption and the fleet stays at 5
        // ships.
        game.money = offer[2] - 1;
        fire();
        assertEquals(game.renderer.stringTables[11][3], game.caption);
        assertEquals(5, game.fleet.size());
        // This fire dismisses the caption before the next try.
        fire();
        game.money = 40000;
        fire();
        assertEquals(40000 - offer[2], game.money);
        assertEquals(6, game.fleet.size());
        short[] ship = (short[]) game.fleet.elementAt(5);
        // The bought ship keeps the offer's type in slot 20 and its level in slot 39.
        assertEquals(offer[0], ship[20]);
        assertEquals(offer[1], ship[39]);
        assertFalse("it leaves the offer", game.shipOffers.contains(offer));
        game.money = 40000;
        fire();
        assertEquals("six ships are the most a battle takes", game.renderer.stringTables[11][0], game.caption);
        assertEquals(40000, game.money);
        assertEquals(6, game.fleet.size());
    }

    @Test
    public void anItemIsPaidAndFittedInPlaceOfTheOldOne() {
        enterShop();
        // Fixed offers make the effects known: item 0 and item 4, each level 1 at 200 coins, so
        // the money falls from 5000 to 4800.
        game.itemOffers.setElementAt(new short[] {0, 1, 200}, 0);
        game.itemOffers.setElementAt(new short[] {4, 1, 200}, 1);
        down();
        down();
        down();
        short[] ship = (short[]) game.fleet.elementAt(0);
        short seamen = ship[44];
        short hull = ship[43];
        up();
        down();
        fire();
        assertEquals(4800, game.money);
        assertEquals(0, ship[38]);
        assertEquals("item 0 adds 10 seamen", seamen + 10, ship[44]);
        up();
        assertSame(game.itemOffers.elementAt(0), game.itemOffer);
        down();
        fire();
        // The second item replaces slot 38, takes back the first item's seamen and adds its own
        // hull bonus.
        assertEquals(4, ship[38]);
        assertEquals("the old item's seamen are gone", seamen, ship[44]);
        assertEquals("item 4 adds 50 to the hull", hull + 50, ship[43]);
    }

    @Test
    public void leavingKeepsTheStockForTheSamePortAndMonth() {
        sailToTheShopOfPort24();
        assertEquals("the shop of port 24", 24, game.fleetMarker[20]);
        Object first = game.shipOffers.elementAt(0);
        // key(-7, 2) leaves the shop for the sea chart, state 9, with the fleet still at port 24.
        key(-7, 2);
        loaded();
        assertEquals(9, state());
        assertEquals(24, game.fleetMarker[20]);
        assertNull("the shop's objects are freed", game.shipOffer);
        fire();
        loaded();
        assertEquals(10, state());
        // Entering again in the same month gives back the very same offer object, not a fresh
        // stock.
        assertSame(first, game.shipOffers.elementAt(0));
    }
}
