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
        assertEquals("port 0's next route leads to port 1", 1, game.homePort);
        assertEquals(6, game.cycleTable[game.activeSlot][1]);
        assertEquals("the dotted route: a dot a day and the end", 7, game.actionQueue.size());
        assertEquals("the cursor shows a hostile port", game.bgNear[9], game.bgNear[8]);
        up();
        assertEquals(23, game.homePort);
        down();
        down();
        assertEquals("back at the port itself", 0, game.homePort);
        assertEquals(0, game.actionQueue.size());
    }

    @Test
    public void sailingTakesADayAStepAndOpensTheBattleOfAHostilePort() {
        newGame();
        game.budget = 990;
        up();
        fire();
        assertEquals(1, game.currentUnit[16]);
        frames(1);
        assertTrue(game.heroState > 20);
        assertEquals("a day passes for every day the route counts down", 6 - game.cycleTable[game.activeSlot][1], game.heroState - 20);
        until(() -> game.currentUnit[16] == 0, 20);
        assertEquals(1, game.currentUnit[20]);
        assertEquals(26, game.heroState);
        assertEquals("10 a day while under 1000", 1000, game.budget);
        assertEquals("port 1 is hostile: its battle", 2, state());
    }

    @Test
    public void theCalendarRollsOverMonthsAndYearsAndCountsTheRaids() {
        newGame();
        game.actionRows[1][0] = 1;
        game.currentBlock = 11;
        game.heroState = 29;
        up();
        fire();
        until(() -> game.currentUnit[16] == 0, 20);
        assertEquals("port 1 is ours: no battle", 9, state());
        assertEquals(12, game.currentBlock);
        assertEquals("November has 30 days", 5, game.heroState);
        game.heroState = 30;
        down();
        fire();
        until(() -> game.currentUnit[16] == 0, 20);
        assertEquals(0, game.currentUnit[20]);
        assertEquals(720, game.stageTime);
        assertEquals(1, game.currentBlock);
        assertEquals("December has 31", 5, game.heroState);
        assertEquals("a month passed for every raid route", 2, game.linkStates[0][0]);
    }

    @Test
    public void aRaiderSailsToItsTargetAndTurnsItHostile() {
        newGame();
        game.actionRows[23][0] = 1;
        game.linkStates[5][0] = 1;
        until(() -> game.pendingUnit != null, 5);
        assertNotNull("a raider sets out from port 22", game.pendingUnit);
        assertEquals(22, game.pendingUnit[20]);
        until(() -> game.pendingUnit == null, 60);
        assertEquals("port 23 is hostile again", 0, game.actionRows[23][0]);
        assertEquals(9, state());
    }

    @Test
    public void aRaiderThatReachesThePlayersPortStartsABattle() {
        newGame();
        game.currentUnit[20] = 23;
        game.actionRows[23][0] = 1;
        game.linkStates[5][0] = 1;
        until(() -> state() == 2, 60);
        assertEquals("the raider's home port is fought for", 22, game.endCode);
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
        assertFalse(ResourceReader.readResource(game.recordName, 0, true));
        assertEquals("Sound Off", game.dialogLines[4]);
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
        assertEquals(game.itemList.elementAt(0), game.enemyUnit);
        right();
        assertEquals(game.itemList.elementAt(1), game.enemyUnit);
        left();
        left();
        assertEquals(game.itemList.elementAt(4), game.enemyUnit);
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
        assertEquals(24, game.currentUnit[20]);
        game.budget = 4321;
        game.actionRows[2][0] = 1;
        saveInSlotZero();
        assertEquals(game.renderer.stringTables[11][1], game.caption);
        assertEquals("719Y4M24D", game.hintTexts[0]);
        fire();
        rightSoft();
        game.budget = 1;
        down();
        fire();
        assertEquals("the load page", 3, game.dialogUnit[4]);
        fire();
        loaded();
        assertEquals("loaded from the menu", 4321, game.budget);
        leftSoft();
        String stock = stock();
        int fleet = game.itemList.size();
        for (int i = 0; i < 5; i++) {
            down();
        }
        fire();
        assertEquals("quit to the title", 1, state());
        game.budget = 0;
        down();
        fire();
        fire();
        loaded();
        assertEquals(9, state());
        assertEquals(4321, game.budget);
        assertEquals(24, game.currentUnit[20]);
        assertEquals(24, game.heroState);
        assertEquals(1, game.actionRows[2][0]);
        assertEquals(fleet, game.itemList.size());
        assertEquals(stock, stock());
    }

    String stock() {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < game.dialogs.size(); i++) {
            short[] offer = (short[]) game.dialogs.elementAt(i);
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
        assertEquals("overwrite?", game.renderer.stringTables[11][6], game.caption);
        key(-7, 2);
        assertNull("no keeps the old save", game.captionSprite);
        fire();
        fire();
        assertEquals(game.renderer.stringTables[11][1], game.caption);
    }
}
