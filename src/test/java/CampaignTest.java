/*
 * Follows two long campaign paths: the help book opened with the star key, and the end of the game
 * reached by winning the last hostile port, through the victory and ending screens back to the
 * title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class CampaignTest extends GameTest {
    @Test
    public void theHelpBookLeadsFromItsDirectoriesToItsPagesAndBack() {
        newGame();
        // helpBook[4] is the page: 2 a directory, 9 a topic, 1 the contents, 6 the fleet page's
        // help.
        key(Canvas.KEY_STAR, 2);
        assertEquals(2, game.helpBook[4]);
        down();
        fire();
        assertEquals("a topic", 9, game.helpBook[4]);
        assertEquals(game.renderer.stringTables[19][1], game.renderer.stringTables[0][3]);
        assertEquals(game.renderer.stringTables[20][1], game.bookLines[0]);
        key(-7, 2);
        assertEquals("back to its directory", 2, game.helpBook[4]);
        key(-7, 2);
        assertEquals("up to the contents", 1, game.helpBook[4]);
        // Six DOWNs from the top of the contents reach the credits, which show table 31 itself.
        for (int i = 0; i < 6; i++) {
            down();
        }
        fire();
        assertEquals("the credits are the whole table 31", game.renderer.stringTables[31], game.bookLines);
        key(-7, 2);
        key(-7, 2);
        assertNull(game.helpBook);
        leftSoft();
        fire();
        key(Canvas.KEY_STAR, 2);
        assertEquals("the fleet page's help", 6, game.helpBook[4]);
    }

    @Test
    public void winningTheLastHostilePortEndsTheCampaignAndTheTitleFollows() {
        newGame();
        // Ports 2 to 24 that are still hostile become ours, so port 1 is the last one left.
        for (int port = 2; port < 25; port++) {
            if (game.portStates[port][0] == 0) {
                game.portStates[port][0] = 1;
            }
        }
        up();
        fire();
        until(() -> state() == 2, 20);
        loaded();
        for (int i = 1; i <= game.lastEnemyIndex; i++) {
            short[] enemy = (short[]) game.sprites.elementAt(i);
            if (enemy[31] != 19) {
                enemy[43] = 0;
            }
        }
        fire();
        key(game.getKeyCode(Canvas.DOWN), 2);
        fire();
        until(() -> state() == 9, 200);
        loaded();
        assertNotNull(game.takenPortIcon);
        until(() -> game.victoryScreen != null, 100);
        assertEquals("the victory banner", 1, game.victoryScreen[4]);
        fire();
        // The ending lines may take up to 800 frames to appear, and as many again before the title
        // clears them.
        until(() -> game.endingLines != null, 800);
        assertEquals("the ending lines", 7, game.endingLines[4]);
        until(() -> state() == 1, 800);
        assertNull(game.endingLines);
    }
}
