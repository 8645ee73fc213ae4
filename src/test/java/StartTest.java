/*
 * Checks the start-up path and the data files the game reads. One test runs the MIDlet as the
 * emulator does and waits for the game's own thread to reach the title. The other opens game.jAni,
 * the image pack and each battle stage of the map file with the game's loaders, and checks values
 * that MakeData writes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

import cylalio.game.gmm.direct.GameMapManager;
import cylalio.mobile.moto.v3.GameSettings;

public class StartTest extends GameTest {
    /* the phone's way: the emulator makes the MIDlet current and starts it; startApp starts the game's own thread,
     * which loads and runs the title, painting as the device asks, until the exit */
    @Test
    public void startAppRunsTheLoadingBarToTheTitle() throws Exception {
        midlet = new GameMidlet();
        game = midlet.screen;
        MIDletBridge.setCurrentMIDlet(midlet);
        midlet.startApp();
        // Polls for at most 400 × 50 ms = 20 s, until initGame has set settings and the loading
        // bar has cleared paused.
        for (int i = 0; i < 400 && (game.settings == null || game.paused); i++) {
            Thread.sleep(50);
        }
        game.exitGame();
        // The thread field is private to GameSettings, so reflection reads it from the game
        // screen; join then waits up to 2 s for it to stop before the state is read.
        Field field = GameSettings.class.getDeclaredField("thread");
        field.setAccessible(true);
        Thread thread = (Thread) field.get(game);
        assertNotNull("startApp started the game's thread", thread);
        thread.join(2000);
        assertNotNull("initGame ran on the game's thread", game.settings);
        assertFalse("the loading bar reached 100 % and let the game run", game.paused);
        assertEquals(1, state());
    }

    @Test
    public void dataFilesLoadThroughTheGamesLoaders() {
        PhoneAnimation animation = new PhoneAnimation(game);
        assertTrue(animation.loadAnimation("/res/game.jAni"));
        assertEquals(35, animation.stringTables.length);
        assertTrue(animation.stringTables[13][4].indexOf("[SND]") >= 0);
        assertEquals(26, animation.stringTables[6].length);
        assertEquals("40 nodes before their pages", 40, animation.nodeStarts[0]);
        // Layer 3 of node 36, page 3, frame 0 is the cell that MakeData writes with type tag 17,
        // the fourth layer after a rect, a text and another rect.
        assertEquals("the loading bar is a rectangle layer of type 1", 17, animation.getLayerValue(animation.getLayer(36, 3, 0, 3), 0));

        assertTrue(animation.loadImages(null));
        assertEquals(25, animation.images.length);
        Image tiles = animation.images[0];
        assertEquals(180, tiles.getWidth());
        assertEquals(18, tiles.getHeight());

        GameMapManager map = new GameMapManager();
        map.configure(game, 15, 15, 176, 204, 18, 18, 0, -1, true);
        // All 19 stages must load with the flagship as unit 0 on a sea tile; MakeData puts it at
        // column 3, row 8, clear of the island columns 6-8 and of the coast in column 0.
        for (int stage = 0; stage < 19; stage++) {
            assertTrue("stage " + stage, map.loadStage("/res/TheSea-176X208.jMef", stage, 0));
            short[] flagship = GameMapManager.itemTable[0];
            assertEquals("the flagship comes first", 7, flagship[1]);
            assertEquals("it starts on open sea", 10, map.tileAt(0, flagship[2], flagship[3]));
            assertTrue(GameMapManager.itemTable.length > 2);
        }
    }
}
