import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.microemu.app.Headless;

import cylalio.mobile.moto.v3.GameSettings;

/*
 * Runs the game under MicroEmulator's headless device: GameMidlet builds the screen as on a phone,
 * the test steps its frames (logic, then one paint) and presses its keys through GameSettings.
 */
public abstract class GameTest {
    static Image screenImage;
    static Graphics screenGraphics;

    GameMidlet midlet;
    GameScreen game;

    /* the MIDlet that brings the emulator up; the game itself is built by the test */
    public static class Boot extends MIDlet {
        protected void startApp() {
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }

    @Before
    public void newPhone() {
        // The emulator and the 176x220 screen image are made once per JVM and shared by all later
        // tests.
        if (screenGraphics == null) {
            Headless.main(new String[] {"--appclassloader", "system", "GameTest$Boot"});
            screenImage = Image.createImage(176, 220);
            screenGraphics = screenImage.getGraphics();
        }
        // Every test starts with no record stores, so settings and saves never carry over between
        // tests.
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            try {
                RecordStore.deleteRecordStore(stores[i]);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        startGame();
    }

    /* the phone starts the game: its MIDlet, the loading screen, the title */
    void startGame() {
        midlet = new GameMidlet();
        game = midlet.screen;
        game.initGame();
        // 120 frames take the game through its loading screen to the title.
        frames(120);
    }

    void frames(int count) {
        for (int i = 0; i < count; i++) {
            game.nextFrame();
            game.paint(screenGraphics);
        }
    }

    /* presses and releases a key, then lets the game run a few frames */
    void key(int keyCode, int after) {
        // The key is down for one whole frame, so nextFrame sees the press; the release follows.
        game.keyPressed(keyCode);
        frames(1);
        game.keyReleased(keyCode);
        frames(after);
    }

    void action(int gameAction) {
        key(game.getKeyCode(gameAction), 2);
    }

    void fire() {
        action(Canvas.FIRE);
    }

    void up() {
        action(Canvas.UP);
    }

    void down() {
        action(Canvas.DOWN);
    }

    void left() {
        action(Canvas.LEFT);
    }

    void right() {
        action(Canvas.RIGHT);
    }

    void leftSoft() {
        key(-6, 2);
    }

    void rightSoft() {
        key(-7, 2);
    }

    /* runs frames until the condition holds, at most the given number */
    void until(java.util.function.BooleanSupplier condition, int most) {
        // Stops silently at the limit; callers assert the state afterwards.
        for (int i = 0; i < most && !condition.getAsBoolean(); i++) {
            frames(1);
        }
    }

    /* the colour painted at a point of the screen */
    int pixel(int x, int y) {
        int[] rgb = new int[1];
        screenImage.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte, so colours compare as 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    int state() {
        return GameSettings.gameState;
    }

    /* runs frames until the game is out of its loading screen */
    void loaded() {
        until(() -> !game.paused, 400);
    }

    /* a new game; port 0's third route leads to the shop of port 24, four days away */
    void sailToTheShopOfPort24() {
        newGame();
        up();
        up();
        up();
        fire();
        until(() -> state() == 10, 20);
        loaded();
    }

    /* from the title: a new game, through the intro and its help page, to the sea chart */
    void newGame() {
        fire();
        loaded();
        fire();
        // Waits for the intro dialog to close and the help page to open; the right soft key then
        // leaves it for the sea chart.
        until(() -> game.dialog == null && game.helpBook != null, 600);
        rightSoft();
    }
}
