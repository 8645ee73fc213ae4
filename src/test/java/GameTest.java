import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.microemu.app.Headless;

import cylalio.mobile.moto.v3.GameSettings;

/*
 * Runs the game under MicroEmulator's headless device: GameMidlet builds the screen as on a phone,
 * the test steps its frames (logic, then one paint) and presses its keys through GameSettings.
 */
public abstract class GameTest {
    static Graphics screen;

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
    public void startGame() {
        if (screen == null) {
            Headless.main(new String[] {"--appclassloader", "system", "GameTest$Boot"});
            screen = Image.createImage(176, 220).getGraphics();
        }
        midlet = new GameMidlet();
        game = midlet.screen;
        game.initGame();
        frames(120);
    }

    void frames(int count) {
        for (int i = 0; i < count; i++) {
            game.nextFrame();
            game.paint(screen);
        }
    }

    /* presses and releases a key, then lets the game run a few frames */
    void key(int keyCode, int after) {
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

    int state() {
        return GameSettings.gameState;
    }

    /* runs frames until the game is out of its loading screen */
    void loaded() {
        for (int i = 0; i < 400 && game.paused; i++) {
            frames(1);
        }
    }

    /* from the title: a new game, through the intro and its help page, to the sea chart */
    void newGame() {
        fire();
        loaded();
        fire();
        for (int i = 0; i < 600 && (game.dialog != null || game.battleState == null); i++) {
            frames(1);
        }
        rightSoft();
    }
}
