/*
 * Plays battles at port 1 through real key presses and checks the game's fields after each step.
 * Each test reaches the battle through enterBattle, which runs newGame and sails port 0's route to
 * port 1 until state 2 is reached and the banner is gone. The helpers find own ships through
 * ownShipIds, move units to chosen cells with place, and pick arms of the command cross with
 * command, so a test can stage a position before it acts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest extends GameTest {
    /* a new game, then sailing from port 0 to the hostile port 1 */
    void enterBattle() {
        newGame();
        sailToPort1();
    }

    void sailToPort1() {
        // UP picks port 0's route to port 1 and fire sets sail; every wait has a frame limit, so a
        // stalled game fails at the next assertion instead of hanging.
        up();
        fire();
        until(() -> state() == 2, 20);
        loaded();
        until(() -> game.banner == null, 20);
    }

    short[] unit(int index) {
        return (short[]) game.sprites.elementAt(index);
    }

    short[] ship(int i) {
        // Own ships sit at no fixed sprite index; ownShipIds maps fleet order to sprite index.
        return unit(game.ownShipIds[i]);
    }

    /* puts a unit on a cell */
    void place(short[] unit, int col, int row) {
        // Cells are 18 pixels square, and the pixel position is the cell's horizontal centre, 17
        // pixels down: column 2, row 3 gives x 45, y 71.
        unit[21] = (short) col;
        unit[22] = (short) row;
        unit[1] = (short) (col * 18 + 9);
        unit[2] = (short) (row * 18 + 17);
    }

    /* chooses a command of the open cross: 0 left, 1 up, 2 centre, 3 down, 4 right */
    void command(int choice) {
        assertTrue("the cross is open", game.commandCrossOpen);
        // Returns to the centre arm first by pressing the arrow opposite the chosen arm until
        // menuChoice is 2.
        while (game.menuChoice != 2) {
            if (game.menuChoice == 1) {
                down();
            } else if (game.menuChoice == 3) {
                up();
            } else if (game.menuChoice == 0) {
                right();
            } else {
                left();
            }
        }
        // From the centre one arrow picks an arm; choice 2 needs none, and fire takes it.
        if (choice == 0) {
            left();
        } else if (choice == 4) {
            right();
        } else if (choice == 1) {
            up();
        } else if (choice == 3) {
            down();
        }
        fire();
    }

    @Test
    public void theFleetSailsIntoTheBattleAndThePlayerMovesFirst() {
        enterBattle();
        assertEquals(game.fleet.size(), game.ownShipCount);
        for (int i = 0; i < game.ownShipCount; i++) {
            short[] bought = (short[]) game.fleet.elementAt(i);
            // Each battle ship carries the bought ship's [20] and [39], and [30] is 1 on every own
            // ship.
            assertEquals(bought[20], ship(i)[20]);
            assertEquals(bought[39], ship(i)[39]);
            assertEquals(1, ship(i)[30]);
        }
        assertEquals(1, game.phase);
        assertEquals("the cursor is on the flagship", unit(0)[21], game.cursor[21]);
        assertEquals(unit(0)[22], game.cursor[22]);
        assertEquals("the camera shows it", 0, game.mapManager.offset[0]);
        fire();
        assertTrue("fire opens the cross on it", game.commandCrossOpen);
        assertEquals(25, game.commandCross[3]);
    }

    @Test
    public void theArrowsMoveTheCursorAndTheRightSoftKeyClosesTheCross() {
        enterBattle();
        int col = game.cursor[21];
        right();
        assertEquals(col + 1, game.cursor[21]);
        left();
        fire();
        // Opening the cross sets [37] to 1; the right soft key closes it and sets [37] back to -1.
        assertEquals(1, unit(0)[37]);
        key(-7, 2);
        assertFalse(game.commandCrossOpen);
        assertEquals("the ship has not acted", -1, unit(0)[37]);
        key(-7, 2);
        assertSame("the right soft key goes to the next idle ship", ship(1), game.activeSprite);
        assertEquals(ship(1)[21], game.cursor[21]);
    }

    @Test
    public void aShipMovesInsideItsRangeAndCanBeSentBack() {
        enterBattle();
        short[] hero = unit(0);
        int col = hero[21];
        fire();
        // The left arm moves the ship as the arrows are pressed; the right soft key returns it to
        // its column and reopens the cross.
        command(0);
        assertTrue(game.choosingMove);
        assertTrue("the range is shown", game.moveRange.size() > 1);
        right();
        right();
        assertEquals(col + 2, hero[21]);
        key(-7, 2);
        assertEquals("sent back", col, hero[21]);
        assertTrue(game.commandCrossOpen);
        command(0);
        right();
        fire();
        assertEquals(col + 1, hero[21]);
        assertEquals("after the move the cross shows its other page", 1, game.commandCross[4]);
    }

    @Test
    public void cannonFireHitsAnEnemyAndASunkShipBecomesAWreckThatPays() {
        enterBattle();
        short[] hero = unit(0);
        short[] enemy = unit(1);
        place(enemy, hero[21] + 1, hero[22]);
        short hull = enemy[43];
        short ammo = hero[47];
        fire();
        // The up arm aims; the enemy is one column to the right, so one RIGHT targets it, and the
        // shot costs one [47].
        command(1);
        assertTrue("the range", game.choosingTarget);
        assertTrue(game.actionRange.size() > 1);
        right();
        fire();
        assertTrue("the hull falls", unit(1)[43] < hull);
        assertEquals(ammo - 1, hero[47]);
        assertNotNull("the animation", game.frames);
        assertTrue("the losses are shown", game.lossPopups.size() > 0);
        // Waits for the attack to finish; the right soft key then skips ship(1), so ship(2) is
        // active.
        until(() -> game.activeSprite != hero, 60);
        key(-7, 2);
        assertSame(ship(2), game.activeSprite);

        short[] second = unit(2);
        place(second, ship(2)[21] + 1, ship(2)[22]);
        // Hull 1 sinks in one shot; the reward is 50 times [39], so 3 would pay 150.
        second[43] = 1;
        int money = game.money;
        fire();
        command(1);
        right();
        fire();
        assertEquals("a wreck", 26, unit(2)[31]);
        assertEquals(1, game.enemiesSunk);
        assertEquals(money + 50 * second[39], game.money);
    }

    /* in a new battle, the supply ship gives its command to the flagship beside it */
    short[] supplyTheFlagship(int command, int hull, int ammo, int money) {
        // A fresh game per call keeps the four supply checks from sharing money or hulls.
        startGame();
        enterBattle();
        key(-7, 2);
        short[] supply = ship(1);
        assertEquals(11, supply[20]);
        short[] hero = unit(0);
        // The flagship goes one row above the supply ship, so a single UP selects it as the
        // command's target.
        place(hero, supply[21], supply[22] - 1);
        hero[43] = (short) hull;
        hero[47] = (short) ammo;
        hero[44] = 1;
        game.money = money;
        fire();
        command(command);
        up();
        fire();
        return hero;
    }

    @Test
    public void theSupplyShipRepairsForMoneyAndHandsOverAmmoAndCrew() {
        short[] hero = supplyTheFlagship(4, 100, 0, 5000);
        assertTrue("repaired", hero[43] > 100);
        assertTrue("and paid for", game.money < 5000);
        // The price comes from the first repair; with one less, for example 299 against a price of
        // 300, hull and money stay unchanged.
        int price = 5000 - game.money;
        hero = supplyTheFlagship(4, 100, 0, price - 1);
        assertEquals("too dear: undone", 100, hero[43]);
        assertEquals(price - 1, game.money);
        // The up arm hands over ammo and the down arm seamen; [44] starts at 1 so any gain shows.
        hero = supplyTheFlagship(1, 100, 0, 5000);
        assertTrue("ammo handed over", hero[47] > 0);
        hero = supplyTheFlagship(3, 100, 0, 5000);
        assertTrue("seamen handed over", hero[44] > 1);
    }

    @Test
    public void waitingEndsAShipsActionAndTheEnemyTurnFollows() {
        enterBattle();
        short[] hero = unit(0);
        fire();
        // The centre arm waits: the ship gets look 2 and the cursor moves on. After the last ship,
        // phase 0 runs the enemy turn.
        command(2);
        assertEquals("the done look", 2, hero[4]);
        assertSame("the cursor goes on to the next ship", ship(1), game.activeSprite);
        for (int i = 1; i < game.ownShipCount; i++) {
            fire();
            command(2);
        }
        assertEquals("the enemies' turn", 0, game.phase);
        short[] enemy = unit(1);
        int col = enemy[21];
        until(() -> game.phase == 1, 3000);
        assertTrue("the enemy sailed toward the fleet", enemy[21] < col);
        assertEquals(2, game.round);
        assertNotNull("the round banner", game.banner);
        for (int i = 0; i < game.ownShipCount; i++) {
            assertEquals(-1, ship(i)[37]);
            assertEquals(1, ship(i)[4]);
        }
    }

    @Test
    public void sinkingEveryEnemyWinsThePortAndTheFleetSailsHome() {
        enterBattle();
        // Hidden units with [31] 19 are skipped; sinking the rest and one wait win the battle and
        // pay 1000.
        for (int i = 1; i <= game.lastEnemyIndex; i++) {
            if (unit(i)[31] != 19) {
                unit(i)[43] = 0;
            }
        }
        int money = game.money;
        fire();
        command(2);
        assertTrue(game.battleWon);
        assertEquals(money + 1000, game.money);
        assertEquals(37, game.resultBanner[3]);
        assertEquals("the battle is won", 0, game.resultBanner[4]);
        until(() -> state() == 9, 200);
        assertEquals(1, game.portStates[1][0]);
        assertEquals(5, game.fleet.size());
        assertNotNull("the port is taken before the victory check", game.takenPortIcon);
    }

    /* the flagship, sunk, waits on the player's turn: the battle is lost */
    void loseTheBattle() {
        enterBattle();
        // The flagship becomes a hull-less wreck; the next ship's wait then loses the battle.
        unit(0)[43] = 0;
        unit(0)[31] = 26;
        key(-7, 2);
        fire();
        command(2);
    }

    @Test
    public void losingTheFlagshipLosesTheBattle() {
        loseTheBattle();
        assertTrue(game.battleLost);
        assertEquals("the failed banner", 1, game.resultBanner[4]);
        until(() -> state() == 9, 200);
        // Port 1 stays hostile and the flagship returns to the fleet with hull 1.
        assertEquals(0, game.portStates[1][0]);
        assertEquals("the flagship comes back afloat", 1, ((short[]) game.fleet.elementAt(0))[43]);
    }

    /* the first battle's camera ended between two rows; the next battle's map starts at its corner */
    @Test
    public void theNextBattleDrawsItsMapUnderItsShips() {
        loseTheBattle();
        until(() -> state() == 9, 200);
        loaded();
        sailToPort1();
        int row = 0;
        // Finds the first row of column 7 whose tile is not 10; x and y are that cell's centre and
        // top edge on screen after the camera offset.
        while (game.mapManager.tileAt(0, 7, row) == 10) {
            row++;
        }
        int x = 7 * 18 + 9 - game.mapManager.offset[0];
        int y = row * 18 - game.mapManager.offset[1];
        assertEquals("open sea above the island", pixel(x, 0), pixel(x, y - 1));
        assertTrue("the island from its row on", pixel(x, 0) != pixel(x, y));
    }

    @Test
    public void aHiddenTeamWakesOnItsRound() {
        enterBattle();
        short[] hidden = unit(3);
        assertEquals(19, hidden[31]);
        assertEquals(1, hidden[33]);
        // Round 6 and one wait wake team 1's unit 3 from 19 to 9 within two frames; unit 4 stays
        // hidden.
        game.round = 6;
        fire();
        command(2);
        frames(2);
        assertEquals("team 1 comes out at round 6 of port 1", 9, hidden[31]);
        assertEquals(19, unit(4)[31]);
    }

    @Test
    public void theMineDriftsAndTheRandomEventComesAndGoes() {
        enterBattle();
        short[] mine = unit(5);
        assertEquals(6, mine[20]);
        int col = mine[21];
        int row = mine[22];
        // Runs at most five full rounds and stops as soon as the mine leaves its cell.
        for (int round = 0; round < 5 && mine[21] == col && mine[22] == row; round++) {
            for (int i = 0; i < game.ownShipCount; i++) {
                fire();
                command(2);
            }
            until(() -> game.phase == 1, 3000);
        }
        assertTrue("the mine drifted", mine[21] != col || mine[22] != row);
        // A nextEvent equal to the round brings an event next frame, which clears within 100
        // frames.
        game.nextEvent = game.round;
        frames(1);
        assertNotNull(game.randomEvent);
        until(() -> game.randomEvent == null, 100);
        assertNull("the event goes away", game.randomEvent);
    }
}
