/*
 * Drives the title menu through GameTest's key helpers and checks each item: New Game through the
 * intro to the sea chart, the load page of Continue, the two text screens, the sound switch and
 * Exit. choose counts down moves from the item the wheel stands on. The wheel stays where the last
 * choice left it, so a later choose(1) after choose(2) lands on the item after Help.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import cylalio.mobile.ResourceReader;

public class TitleTest extends GameTest {
    /* turns the wheel down to the item and chooses it */
    void choose(int turns) {
        for (int i = 0; i < turns; i++) {
            down();
        }
        fire();
    }

    @Test
    public void newGameRunsTheIntroToTheSeaChart() {
        fire();
        assertNotNull("the intro", game.introScreen);
        assertEquals(0, game.introScreen[4]);
        assertEquals(2, game.introOverlay[4]);
        loaded();
        leftSoft();
        assertEquals("the closing animation", 5, game.dialog[4]);
        // until waits on each condition with a limit, 600 for the closing animation to move on to
        // page 6 and then 100 for the dialog to end.
        until(() -> game.dialog[4] != 5, 600);
        assertEquals(6, game.dialog[4]);
        until(() -> game.dialog == null, 100);
        assertNull(game.introScreen);
        assertNotNull("the help book opens on its first page", game.helpBook);
        rightSoft();
        assertNull(game.helpBook);
        assertEquals(9, state());
        // A new game starts at port 0 on day 20 of month 4 of year 719, with 5000 money and five
        // ships, as the intro text in MakeData says.
        assertEquals(0, game.fleetMarker[20]);
        assertEquals(719, game.year);
        assertEquals(4, game.month);
        assertEquals(20, game.day);
        assertEquals(5000, game.money);
        assertEquals(5, game.fleet.size());
    }

    @Test
    public void continueListsTheSlotsAndTellsAnEmptyOne() {
        // Settings fields 41 and 51 are written so that slot 1 shows the label 720Y1M5D while the
        // record store holds no save for it.
        game.settings = ResourceReader.setIntField(game.settings, 41, 2);
        game.settings = ResourceReader.setStringField(game.settings, 51, "720Y1M5D");
        choose(1);
        assertEquals("the load page", 3, game.dialogUnit[4]);
        assertNull(game.saveLabels[0]);
        assertEquals("720Y1M5D", game.saveLabels[1]);
        fire();
        assertEquals("an empty slot says so", game.renderer.stringTables[11][5], game.caption);
        fire();
        assertNull(game.captionSprite);
        down();
        fire();
        assertEquals("a slot without its record cannot be loaded", game.renderer.stringTables[11][4], game.caption);
        key(Canvas.KEY_NUM5, 2);
        rightSoft();
        assertNull(game.dialogUnit);
        assertEquals(1, state());
    }

    @Test
    public void textScreensScrollAndClose() {
        choose(2);
        assertEquals(7, game.dialogUnit[4]);
        // 0x283C64 is MakeData's BOX colour: the box of the long text dialog covers (10, 100),
        // which the title's own box, from x 28 to 148, does not.
        assertEquals("the dialog box shows on the title", 0x283C64, pixel(10, 100));
        // Opening a text screen copies its title into the empty slot 0 of table 0: Help here,
        // About below.
        assertEquals(game.renderer.stringTables[0][1], game.renderer.stringTables[0][0]);
        // Only the first four characters are compared: the dialog's first line must begin like the
        // first line of table 1.
        assertEquals(game.renderer.stringTables[1][0], game.dialogLines[0].substring(0, 4) + game.renderer.stringTables[1][0].substring(4));
        down();
        assertTrue("down scrolls the text", game.dialogLayout[11] > 0);
        up();
        assertEquals(0, game.dialogLayout[11]);
        rightSoft();
        assertNull(game.dialogUnit);
        choose(1);
        assertEquals("the other text screen", game.renderer.stringTables[0][2], game.renderer.stringTables[0][0]);
    }

    @Test
    public void soundItemTogglesAndIsKeptInTheSettings() {
        choose(4);
        // Each check reads with the opposite of the expected value as its default, so it passes
        // only if the field is really stored.
        assertFalse("the sound on item turns it off", ResourceReader.readBooleanField(game.settings, 0, true));
        startGame();
        assertFalse("the stored choice holds after a new start", ResourceReader.readBooleanField(game.settings, 0, true));
        choose(4);
        assertTrue("now the item in its place is sound off, which turns it on", ResourceReader.readBooleanField(game.settings, 0, false));
    }

    @Test
    public void exitSavesTheSettingsAndEndsTheMidlet() throws Exception {
        // Up from New Game wraps round to Exit, the last item.
        up();
        fire();
        assertEquals("the settings are stored", "SETTINGS", RecordStore.listRecordStores()[0]);
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertTrue(destroyed.getBoolean(midlet));
        // Deleting the store first shows that destroyApp writes it again by itself.
        RecordStore.deleteRecordStore("SETTINGS");
        midlet.destroyApp(true);
        assertEquals("the emulator's exit saves them too", "SETTINGS", RecordStore.listRecordStores()[0]);
    }
}
