/*
 * Checks the sea chart of a new game, which starts in port 0 on day 20. The tests step through
 * routes and sail day by day with the calendar and income, let raiders turn ports hostile or start
 * battles, and use the left soft key's menu for sound, the fleet page, saving and loading.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import cylalio.mobile.ResourceReader;

public class SeaTest extends GameTest {
    @Test
    public void upAndDownStepThroughTheRoutesOfThePort() {
        newGame();
        up();
        assertEquals("port 0's next route leads to port 1", 1, game.destPort);
        assertEquals(6, game.routeList[game.routeIndex][1]);
        // A six-day route draws seven dots: one per day plus the end.
        assertEquals("the dotted route: a dot a day and the end", 7, game.routeDots.size());
        assertEquals("the cursor shows a hostile port", game.destCursor[9], game.destCursor[8]);
        up();
        assertEquals(23, game.destPort);
        down();
        down();
        assertEquals("back at the port itself", 0, game.destPort);
        assertEquals(0, game.routeDots.size());
    }

    @Test
    public void sailingTakesADayAStepAndOpensTheBattleOfAHostilePort() {
        newGame();
        game.money = 990;
        up();
        fire();
        assertEquals(1, game.fleetMarker[16]);
        frames(1);
        assertTrue(game.day > 20);
        // The route counter drops by one a day, so the days passed are 6 minus what is left.
        assertEquals("a day passes for every day the route counts down", 6 - game.routeList[game.routeIndex][1], game.day - 20);
        until(() -> game.fleetMarker[16] == 0, 20);
        assertEquals(1, game.fleetMarker[20]);
        assertEquals(26, game.day);
        // Income is 10 a day only below 1000: 990 reaches 1000 on the first day, and five more
        // days add nothing.
        assertEquals("10 a day while under 1000", 1000, game.money);
        assertEquals("port 1 is hostile: its battle", 2, state());
    }

    @Test
    public void theCalendarRollsOverMonthsAndYearsAndCountsTheRaids() {
        newGame();
        game.portStates[1][0] = 1;
        game.month = 11;
        game.day = 29;
        up();
        fire();
        until(() -> game.fleetMarker[16] == 0, 20);
        assertEquals("port 1 is ours: no battle", 9, state());
        assertEquals(12, game.month);
        // From day 29 of month 11, six days give day 30, then days 1 to 5 of month 12.
        assertEquals("November has 30 days", 5, game.day);
        game.day = 30;
        down();
        fire();
        until(() -> game.fleetMarker[16] == 0, 20);
        assertEquals(0, game.fleetMarker[20]);
        assertEquals(720, game.year);
        assertEquals(1, game.month);
        // From day 30 of month 12, six days give day 31, then days 1 to 5 of month 1 in year 720.
        assertEquals("December has 31", 5, game.day);
        assertEquals("a month passed for every raid route", 2, game.raidTimers[0][0]);
    }

    @Test
    public void aRaiderSailsToItsTargetAndTurnsItHostile() {
        newGame();
        game.portStates[23][0] = 1;
        // A timer of 1 sends port 22's raider within five frames; on arrival port 23 turns hostile
        // and the chart stays open.
        game.raidTimers[5][0] = 1;
        until(() -> game.raider != null, 5);
        assertNotNull("a raider sets out from port 22", game.raider);
        assertEquals(22, game.raider[20]);
        until(() -> game.raider == null, 60);
        assertEquals("port 23 is hostile again", 0, game.portStates[23][0]);
        assertEquals(9, state());
    }

    @Test
    public void aRaiderThatReachesThePlayersPortStartsABattle() {
        newGame();
        game.fleetMarker[20] = 23;
        game.portStates[23][0] = 1;
        game.raidTimers[5][0] = 1;
        // With the fleet at port 23, the raider's arrival starts a battle for its home port, 22.
        until(() -> state() == 2, 60);
        assertEquals("the raider's home port is fought for", 22, game.battlePort);
    }

    @Test
    public void theMenuShowsTheSoundStateEachTimeItOpens() {
        newGame();
        leftSoft();
        assertEquals(0, game.dialogUnit[4]);
        assertEquals("Sound On", game.dialogLines[4]);
        for (int i = 0; i < 4; i++) {
            down();
        }
        fire();
        assertFalse(ResourceReader.readBooleanField(game.settings, 0, true));
        assertEquals("Sound Off", game.dialogLines[4]);
        // The table keeps its [SND] mark after the toggle, so each opening writes On or Off into
        // dialogLines, not into the table.
        assertTrue("the table keeps its [SND]", game.renderer.stringTables[13][4].indexOf("[SND]") >= 0);
        rightSoft();
        assertNull("the right soft key closes the list", game.dialogUnit);
    }

    @Test
    public void theFleetPageGoesThroughTheShips() {
        newGame();
        leftSoft();
        fire();
        assertEquals(1, game.dialogUnit[4]);
        assertEquals(game.fleet.elementAt(0), game.enemyUnit);
        right();
        assertEquals(game.fleet.elementAt(1), game.enemyUnit);
        left();
        // From ship 1, two LEFTs pass ship 0 and wrap round to ship 4, the last of five.
        left();
        assertEquals(game.fleet.elementAt(4), game.enemyUnit);
        rightSoft();
        assertEquals("back to the list", 0, game.dialogUnit[4]);
    }

    /* from the sea chart: the menu's save page, slot 0 */
    void saveInSlotZero() {
        leftSoft();
        down();
        fire();
        assertEquals(2, game.dialogUnit[4]);
        fire();
    }

    @Test
    public void aSavedGameComesBackFromTheTitleAsItWas() {
        sailToTheShopOfPort24();
        rightSoft();
        loaded();
        assertEquals(24, game.fleetMarker[20]);
        game.money = 4321;
        game.portStates[2][0] = 1;
        saveInSlotZero();
        assertEquals(game.renderer.stringTables[11][1], game.caption);
        // Year 719, month 4, day 24: four days of sailing after day 20.
        assertEquals("719Y4M24D", game.saveLabels[0]);
        fire();
        rightSoft();
        game.money = 1;
        down();
        fire();
        assertEquals("the load page", 3, game.dialogUnit[4]);
        fire();
        loaded();
        assertEquals("loaded from the menu", 4321, game.money);
        leftSoft();
        String stock = stock();
        int fleetSize = game.fleet.size();
        // Five DOWNs reach quit; from the title, DOWN, fire and fire load the save, which must
        // restore money, port, day, port states, fleet and offers.
        for (int i = 0; i < 5; i++) {
            down();
        }
        fire();
        assertEquals("quit to the title", 1, state());
        game.money = 0;
        down();
        fire();
        fire();
        loaded();
        assertEquals(9, state());
        assertEquals(4321, game.money);
        assertEquals(24, game.fleetMarker[20]);
        assertEquals(24, game.day);
        assertEquals(1, game.portStates[2][0]);
        assertEquals(fleetSize, game.fleet.size());
        assertEquals(stock, stock());
    }

    String stock() {
        StringBuffer b = new StringBuffer();
        // Writes each offer's first two values as "a/b ", so two stocks compare as one string.
        for (int i = 0; i < game.shipOffers.size(); i++) {
            short[] offer = (short[]) game.shipOffers.elementAt(i);
            b.append(offer[0]).append('/').append(offer[1]).append(' ');
        }
        return b.toString();
    }

    @Test
    public void aUsedSlotAsksBeforeItIsSavedOver() {
        newGame();
        saveInSlotZero();
        fire();
        fire();
        // A used slot asks with table 11 entry 6 first; the right soft key declines, and two more
        // presses of fire save.
        assertEquals("overwrite?", game.renderer.stringTables[11][6], game.caption);
        key(-7, 2);
        assertNull("no keeps the old save", game.captionSprite);
        fire();
        fire();
        assertEquals(game.renderer.stringTables[11][1], game.caption);
    }
}
