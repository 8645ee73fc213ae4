/*
 * Builds the three resource files the game reads, with art made of filled rectangles and text.
 * main fills portXY, then writeAnimation, writeImages and writeMap each write one file.
 * writeAnimation takes the tables from strings and has buildNodes append frames to the static
 * nodes tree through frame. It then flattens that tree into index ranges, delays and one flat list
 * of layers, which the layer helpers pack as short rows. portXY must be filled before buildNodes
 * reads it, and since nodes only grows, a second call in one run would append a second copy of
 * every frame.
 */
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/*
 * Writes the game's data set in its plainest working form:
 *   res/game.jAni             string tables, 40 animation nodes, frame delays, layers (PhoneAnimation.loadAnimation)
 *   png/png0.png              a pack of 25 blank PNGs; image 0 is the battle tileset, tile 10 open sea (loadImages)
 *   res/TheSea-176X208.jMef   the global block and the 19 battle stages (GameMapManager.loadStage)
 * Frames draw plain filled rectangles and text; no drawn art.
 * Run by hand:  javac -d /tmp/makedata tools/MakeData.java && java -cp /tmp/makedata MakeData src/main/resources
 */
public class MakeData {
    /**
     * Colours are 24-bit RGB. A short cannot hold 24 bits, so each layer stores the top 16 bits
     * and the low 8 bits apart: SEA 0x1E5AA0 becomes 0x1E5A and 0xA0.
     */
    static final int WHITE = 0xFFFFFF, BLACK = 0x000000, SEA = 0x1E5AA0, LAND = 0x6B8E3A, BOX = 0x283C64,
            GOLD = 0xFFD200, RED = 0xD03020, GREEN = 0x30B040, GREY = 0x808080, BLUE = 0x4080FF;

    // ------------------------------------------------------------------ string tables
    static String[][] strings() {
        // All 35 tables must be filled, since writeAnimation reads each one's length; the book
        // loop below fills tables 19-30 and 32-33.
        String[][] t = new String[35][];
        // Slot 0 stays empty; when a text screen opens, the game puts its title there, as
        // TitleTest checks.
        t[0] = new String[] {"", "Help", "About", "", "How to play", "Contents"};
        t[1] = new String[] {"Your fleet sails from port to port, a day at a time.", "Red ports are hostile: enter one to fight for it.",
                "Green ports are yours. Gold ports are shops that sell ships and items.", "On the sea chart up and down choose a route, fire sets sail.",
                "The left soft key opens the menu: fleet, save, load, help, sound and quit.", "In battle fire selects a ship; the cross of commands moves it, fires its guns, boards or waits.",
                "Sink every enemy ship to win the port.", "Win every hostile port to win the sea."};
        t[2] = new String[] {"The Sea", "A naval strategy game for MIDP 2.0 phones.", "The data of this build are plain placeholders.",
                "Its art is made of filled rectangles and text.", "Thanks for playing."};
        // The title menu in wheel order; TitleTest counts down moves from New Game, so Continue is
        // 1, Help 2, About 3, Sound: On 4 and Exit last.
        t[3] = new String[] {"New Game", "Continue", "Help", "About", "Sound: On", "Sound: Off", "Exit"};
        // digits, date glyphs, and the letters of the command icons 9-17
        t[4] = new String[] {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "Y", "M", "D",
                "C", "S", "B", "E", "W", "R", "A", "M", "V"};
        t[5] = new String[] {"Foe", "Own", "Shop", "", "On", "Off", "Press fire", "Fire: yes  Right: no",
                "Lv", "Hull", "Seamen", "Cannon", "Gunmen", "Ammo", "Up/down: ships, items, fitting", "Ships", "Items", "Fit an item",
                "Battle won", "Battle lost"};
        t[6] = new String[26];
        for (int i = 0; i < 26; i++) {
            t[6][i] = "Port " + i;
        }
        t[7] = new String[] {"Win every hostile port.", "Sail with up/down and fire.", "Fight on the tile map: fire selects a ship,",
                "the cross chooses move, attack or wait.", "Right soft key: back."};
        t[8] = new String[] {"Flagship", "Frigate", "Gunboat", "Galley", "Supply ship"};
        t[9] = new String[] {"Sea chart", "Ports", "Battle", "Commands", "Fleet", "Items", "Credits", "Keys"};
        t[10] = new String[24];
        t[12] = new String[24];
        for (int i = 0; i < 24; i++) {
            t[10][i] = "Item " + i;
            t[12][i] = "What item " + i + " does.";
        }
        // Message captions read by index: ShopTest and TitleTest expect 0 for a full fleet, 3 for
        // too little money, 4 for a failed load and 5 for an empty slot.
        t[11] = new String[] {"Fleet is full", "Game saved", "Save failed", "Not enough money", "Load failed", "Empty slot",
                "Overwrite?", "End the action?"};
        t[13] = new String[] {"Fleet", "Save", "Load", "Help", "Sound [SND]", "Quit"};
        t[14] = new String[] {"Fleet", "Save", "Load", "Help"};
        t[15] = new String[] {"In the year 719", "a captain sets sail", "with five ships", "and 5000 coins", "to win every port", "of the sea."};
        t[16] = new String[] {"Every port", "flies your flag.", "The sea is yours."};
        t[17] = new String[] {"Ships of the fleet", "Flagship, supply ship, gunboat, frigate, galley."};
        t[18] = new String[] {"Items", "Each ship carries one item."};
        // Each pair gives a table and a line count. The table gets the topic titles and the next
        // table their texts: {25, 11} fills tables 25 and 26 with 11 lines each, Topic 25.0 to
        // Topic 25.10 in table 25.
        int[][] book = {{19, 7}, {21, 6}, {23, 7}, {25, 11}, {27, 7}, {29, 5}, {32, 5}};
        for (int[] b : book) {
            t[b[0]] = new String[b[1]];
            t[b[0] + 1] = new String[b[1]];
            for (int i = 0; i < b[1]; i++) {
                t[b[0]][i] = "Topic " + b[0] + "." + i;
                t[b[0] + 1][i] = "Text of topic " + b[0] + "." + i + ".";
            }
        }
        t[31] = new String[] {"The Sea", "Data placeholders", "written by", "tools/MakeData.java", "", "", "Credits"};
        t[34] = new String[] {"The war is over.", "The captain rests.", "The End"};
        return t;
    }

    // ------------------------------------------------------------------ layers
    static short[] shorts(int... v) {
        // Each int is cast to short, so a value above 32767 wraps to a negative one: the top half
        // of GOLD, 0xFFD2, is stored as -46 and keeps its 16 bits.
        short[] r = new short[v.length];
        for (int i = 0; i < v.length; i++) {
            r[i] = (short) v[i];
        }
        return r;
    }

    static short[] rect(int x, int y, int w, int h, int color) {
        // Layer type 6: x, y, width, height and the two parts of the colour.
        return shorts(6, x, y, w, h, color >> 8 & 0xFFFF, color & 0xFF);
    }

    // one line of a string table; anchor 20 top-left, 17 top-centre
    static short[] text(int table, int line, int x, int y, int color, int anchor) {
        // Layer type 20 names a string table and a line, with the two parts of the colour placed
        // apart from each other.
        return shorts(20, table, x, y, line, 1, 0, 0, color >> 8 & 0xFFFF, 0, color & 0xFF, anchor);
    }

    // a text drawn by GameScreen.drawStringLayer
    static short[] widget(int id, int table, int x, int y, int w, int h, int color, int anchor) {
        // Layer type 21 carries its id last; the anchor 3 used for centred texts is
        // HCENTER|VCENTER in MIDP Graphics.
        return shorts(21, table, x, y, w, h, 0, 0, color >> 8 & 0xFFFF, 0, color & 0xFF, anchor, id);
    }

    // a part drawn by GameScreen.drawNodeLayer
    static short[] entry(int kind, int sub, int x, int y) {
        // Layer type 16 packs kind into the low byte and sub into the high byte, so a negative sub
        // survives as one byte: entry(13, -2, ...) stores 13 | 0xFE00, which is -499 as a short.
        return shorts(16, x, y, kind & 0xFF | (sub & 0xFF) << 8);
    }

    // a cell drawn by GameScreen.drawRectLayer
    static short[] cell(int type, int index, int x, int y, int w, int h) {
        // Layer type 17 packs type and index the same way as entry; StartTest finds the cell of
        // the loading bar by this tag.
        return shorts(17, x, y, w, h, type & 0xFF | (index & 0xFF) << 8);
    }

    /**
     * One animation frame: its layers in drawing order and a delay, which is later written as a
     * single byte and so must stay within 0-255.
     */
    static class Frame {
        List<short[]> layers = new ArrayList<short[]>();
        int delay;
    }

    /**
     * Indexed by node, then page, then frame; frame fills any gap with empty nodes and pages, so
     * numbers can be given out of order.
     */
    static List<List<List<Frame>>> nodes = new ArrayList<List<List<Frame>>>();

    // page p of node n gets one more frame with the given delay and layers
    static void frame(int n, int p, int delay, short[]... layers) {
        while (nodes.size() <= n) {
            nodes.add(new ArrayList<List<Frame>>());
        }
        List<List<Frame>> pages = nodes.get(n);
        while (pages.size() <= p) {
            pages.add(new ArrayList<Frame>());
        }
        Frame f = new Frame();
        f.delay = delay;
        // A call with no layers still adds a frame; writeAnimation gives it a layer range whose
        // end is one below its start.
        for (short[] l : layers) {
            f.layers.add(l);
        }
        pages.get(p).add(f);
    }

    /**
     * The places of the 25 ports on a chart 352 wide, two screens of 176; main fills them before
     * buildNodes reads them.
     */
    static int[][] portXY = new int[25][];

    static void buildNodes() {
        // 0: title; page 0 counts one wheel slot, page 1 shows the chosen item with its neighbours
        frame(0, 0, 1, rect(0, 0, 176, 204, SEA), entry(13, 0, 88, 110));
        // The wheel shows the chosen item at sub 0, with two neighbours above it (-2, -1) and two
        // below it (1, 2), 18 to 20 pixels apart.
        short[][] title = {rect(0, 0, 176, 204, SEA), text(2, 0, 88, 30, GOLD, 17), rect(28, 104, 120, 20, BOX),
                entry(13, -2, 88, 70), entry(13, -1, 88, 88), entry(13, 0, 88, 108), entry(13, 1, 88, 128), entry(13, 2, 88, 146)};
        frame(0, 1, 1, title);
        // 1: the menu items
        for (int i = 0; i < 7; i++) {
            frame(1, i, 1, text(3, i, 0, 0, WHITE, 17));
        }
        // 2: the two halves of the sea chart with the ports
        for (int half = 0; half < 2; half++) {
            List<short[]> l = new ArrayList<short[]>();
            l.add(rect(0, 0, 176, 204, SEA));
            l.add(rect(half == 0 ? 60 : 40, 60, 50, 30, LAND));
            for (int p = 0; p < 25; p++) {
                // A port goes on the half its x falls in and is shifted back by 176 on the right
                // half: port 4, at x 212, is drawn at 36 on page 1.
                if (portXY[p][0] / 176 == half) {
                    l.add(entry(20, p, portXY[p][0] - half * 176, portXY[p][1]));
                }
            }
            frame(2, half, 1, l.toArray(new short[0][]));
        }
        // 3: port icons (0 hostile, 2 own, 4 shop), cursor, ship, raider, trail, route dots
        frame(3, 0, 1, rect(-4, -4, 8, 8, RED));
        // Pages 1 and 3 hold one frame that draws nothing, so pages 2 and 4 keep the port types
        // they stand for.
        frame(3, 1, 1);
        // The icon of an own port blinks: three frames of delay 4, a white square between two
        // green ones.
        frame(3, 2, 4, rect(-4, -4, 8, 8, GREEN));
        frame(3, 2, 4, rect(-6, -6, 12, 12, WHITE));
        frame(3, 2, 4, rect(-4, -4, 8, 8, GREEN));
        frame(3, 3, 1);
        frame(3, 4, 1, rect(-4, -4, 8, 8, GOLD));
        // the destination cursor in the colour of the port's type
        for (int c : new int[] {RED, GREEN, GOLD}) {
            frame(3, 5, 6, rect(-7, -7, 14, 2, c), rect(-7, 5, 14, 2, c), rect(-7, -7, 2, 14, c), rect(5, -7, 2, 14, c));
        }
        frame(3, 6, 1, rect(-5, -11, 10, 7, WHITE));
        frame(3, 7, 1, rect(-5, -11, 10, 7, RED));
        frame(3, 8, 1, rect(-1, -1, 2, 2, WHITE));
        frame(3, 9, 1, rect(-1, -1, 2, 2, GOLD));
        // 4: shop backdrop
        frame(4, 0, 1, rect(0, 0, 176, 204, BOX), widget(23, 0, 8, 6, 160, 30, GOLD, 20));
        // 5-9 the fleet's ship types 7, 11, 9, 8, 10; 10-14 the enemy types 0-4; 16 neutral units, page 0 on its cell as on the map
        int[][] ships = {{5, BLUE}, {6, GREEN}, {7, 0x40C0FF}, {8, 0x8080FF}, {9, 0x00A0A0},
                {10, RED}, {11, 0xE06000}, {12, 0xC00060}, {13, 0xA02020}, {14, 0xE0A000}, {16, GREY}};
        for (int[] sh : ships) {
            // Page 0 is an icon drawn from its top-left corner, except on node 16, whose page 0
            // uses the centred offset of the map pages.
            frame(sh[0], 0, 1, sh[0] == 16 ? rect(-7, -14, 14, 12, sh[1]) : rect(0, 0, 20, 14, sh[1]));
            frame(sh[0], 1, 1, rect(-7, -14, 14, 12, sh[1]));
            // On page 2 the fleet's nodes 5-9 turn grey, while the enemy nodes keep their colour.
            frame(sh[0], 2, 1, rect(-7, -14, 14, 12, sh[0] <= 9 ? GREY : sh[1]));
        }
        // 15 splash, 17 random event, 18/19 wrecks of own and enemy ships
        frame(15, 0, 1);
        frame(15, 1, 3, rect(-27, -36, 54, 54, GOLD));
        frame(15, 1, 3, rect(-20, -28, 40, 40, RED));
        frame(17, 0, 6, rect(-9, -9, 18, 18, WHITE));
        frame(17, 0, 6, rect(-6, -6, 12, 12, SEA));
        for (int n = 18; n <= 19; n++) {
            frame(n, 0, 4, rect(-7, -12, 14, 10, GREY));
            frame(n, 0, 4, rect(-7, -8, 14, 6, GREY));
            frame(n, 1, 1, rect(-7, -5, 14, 3, BLACK));
        }
        // 20: action effects (pages 0-5), losses shown as numbers (pages 6-9)
        for (int p = 0; p < 6; p++) {
            frame(20, p, 3, rect(-6, -18, 12, 12, WHITE));
            frame(20, p, 3, rect(-4, -16, 8, 8, GOLD));
        }
        int[] lossColor = {WHITE, 0xFF8080, GOLD, RED};
        for (int p = 6; p < 10; p++) {
            // The four loss pages stack 6 pixels apart, page 6 at y -28 down to page 9 at y -10,
            // each with its coloured square and a node 30 entry beside it.
            frame(20, p, 12, rect(-12, -28 + (p - 6) * 6, 6, 6, lossColor[p - 6]), entry(30, 0, -4, -28 + (p - 6) * 6));
        }
        // 21: command icons (0-8), chosen icons (9-17), target markers (18-26)
        for (int p = 0; p < 27; p++) {
            int color = p < 9 ? BOX : p < 18 ? GOLD : RED;
            if (p < 18) {
                // Icons 0-17 show the letters 13-21 of table 4 by p % 9, so icons 1 and 10 both
                // show S; the chosen set swaps to gold with black letters.
                frame(21, p, 1, rect(0, 0, 14, 14, color), text(4, 13 + p % 9, 4, 1, p < 9 ? WHITE : BLACK, 20));
            } else {
                frame(21, p, 1, rect(-9, -18, 18, 2, color), rect(-9, -2, 18, 2, color), rect(-9, -18, 2, 18, color), rect(7, -18, 2, 18, color));
            }
        }
        frame(22, 0, 1);
        // 23: move range marker, board cursor, attack range marker
        frame(23, 0, 1, rect(-8, -16, 16, 2, BLUE), rect(-8, -2, 16, 2, BLUE));
        frame(23, 1, 1, rect(-9, -18, 18, 2, WHITE), rect(-9, -1, 18, 2, WHITE), rect(-9, -18, 2, 19, WHITE), rect(8, -18, 2, 19, WHITE));
        frame(23, 2, 1, rect(-8, -16, 16, 2, RED), rect(-8, -2, 16, 2, RED));
        frame(24, 0, 1);
        // 25/26: the cross of commands before and after a move (26: the supply ship)
        for (int n = 25; n <= 26; n++) {
            for (int p = 0; p < 2; p++) {
                // The five entries of the cross sit left, up, centre, down and right of the ship,
                // 16 to 23 pixels apart.
                frame(n, p, 1, entry(51, 0, -30, -24), entry(51, 1, -7, -40), entry(51, 2, -7, -24), entry(51, 3, -7, -8),
                        entry(51, 4, 16, -24));
            }
        }
        // 27: digits
        for (int d = 0; d < 10; d++) {
            frame(27, d, 1, text(4, d, 0, 0, WHITE, 20));
        }
        // 28: the date and money bar; Y, M, D
        frame(28, 0, 1, rect(0, 190, 176, 14, BLACK), entry(21, 0, 2, 191), text(4, 10, 22, 191, GOLD, 20), entry(21, 1, 30, 191),
                text(4, 11, 44, 191, GOLD, 20), entry(21, 2, 54, 191), text(4, 12, 68, 191, GOLD, 20), entry(21, 3, 120, 191));
        for (int p = 1; p <= 3; p++) {
            frame(28, p, 1, text(4, 9 + p, 0, 0, GOLD, 20));
        }
        // 29: ship type icons of the types 7-11
        int[] typeColor = {BLUE, 0x8080FF, 0x40C0FF, 0x00A0A0, GREEN};
        for (int p = 0; p < 5; p++) {
            frame(29, p, 1, rect(0, 0, 20, 14, typeColor[p]));
        }
        frame(30, 0, 1);
        frame(31, 0, 1);
        // 32: dialogs: 0 command list, 1 fleet, 2 save, 3 load, 4 port box, 5 story, 6 highlight, 7 long text
        frame(32, 0, 1, rect(24, 36, 128, 100, BOX), widget(31, 0, 30, 42, 116, 88, WHITE, 20));
        List<short[]> fleet = new ArrayList<short[]>();
        fleet.add(rect(2, 2, 172, 186, BOX));
        for (int i = 0; i < 6; i++) {
            fleet.add(entry(31, i, 6 + i * 28, 6));
        }
        // level, hull, the three crews and ammo, each with its bar
        int[] statKinds = {1, 2, 3, 4, 5, 7};
        int[] statBars = {4, 5, 6, 7, 8, 3};
        for (int i = 0; i < statKinds.length; i++) {
            fleet.add(text(5, 8 + i, 32, 30 + i * 14, GOLD, 20));
            fleet.add(entry(28, statKinds[i], 76, 30 + i * 14));
            fleet.add(cell(21, statBars[i], 110, 34 + i * 14, 60, 4));
        }
        fleet.add(entry(28, 0, 8, 30));
        fleet.add(entry(28, 6, 32, 114));
        for (int i = 8; i <= 12; i++) {
            fleet.add(entry(28, i, 8 + (i - 8) * 32, 124));
        }
        fleet.add(widget(33, 0, 8, 140, 160, 24, WHITE, 20));
        fleet.add(widget(32, 0, 8, 164, 160, 20, GOLD, 3));
        frame(32, 1, 1, fleet.toArray(new short[0][]));
        // The save page has three slot cells and the load page four, 18 pixels apart; TitleTest
        // sees the load page as dialog unit 3.
        frame(32, 2, 1, rect(24, 40, 128, 80, BOX), text(13, 1, 88, 44, GOLD, 17), cell(22, 0, 40, 62, 96, 14),
                cell(22, 1, 40, 80, 96, 14), cell(22, 2, 40, 98, 96, 14));
        frame(32, 3, 1, rect(24, 40, 128, 98, BOX), text(13, 2, 88, 44, GOLD, 17), cell(22, 0, 40, 62, 96, 14), cell(22, 1, 40, 80, 96, 14),
                cell(22, 2, 40, 98, 96, 14), cell(22, 3, 40, 116, 96, 14));
        frame(32, 4, 1, rect(0, 0, 84, 32, BOX), widget(20, 0, 2, 2, 80, 14, WHITE, 20), widget(21, 0, 2, 16, 40, 14, GOLD, 20),
                widget(22, 0, 44, 16, 38, 14, GOLD, 20));
        frame(32, 5, 1);
        frame(32, 6, 1, rect(-2, -2, 24, 18, GOLD));
        frame(32, 7, 1, rect(6, 10, 164, 180, BOX), text(0, 0, 88, 14, GOLD, 17), widget(2, 0, 12, 30, 152, 154, WHITE, 20));
        // 33: 2 reward, 3-8 stat bars, 9 ammo pip, 10 round
        frame(33, 0, 1);
        // A rectangle of zero size, so page 1 has one layer that covers nothing.
        frame(33, 1, 1, rect(0, 0, 0, 0, BLACK));
        frame(33, 2, 1, rect(38, 80, 100, 30, GOLD), entry(29, 0, 70, 90));
        for (int b = 3; b <= 8; b++) {
            // Bar 3 is gold, bars 4-8 green.
            frame(33, b, 1, rect(0, 0, 60, 4, b == 3 ? GOLD : GREEN));
        }
        frame(33, 9, 1, rect(0, 0, 3, 5, GOLD));
        frame(33, 10, 1, rect(38, 84, 100, 24, BOX), widget(30, 0, 38, 84, 100, 24, GOLD, 3));
        // 34: shop captions 1 ships, 2 items, 3 fitting, 7 welcome; 8 message, 9 yes/no
        frame(34, 0, 1);
        frame(34, 1, 1, rect(8, 40, 160, 120, BLACK), text(5, 15, 88, 142, GOLD, 17), entry(23, 0, 16, 48), entry(23, 1, 60, 48),
                entry(23, 2, 100, 48), widget(25, 0, 16, 70, 144, 60, WHITE, 20));
        frame(34, 2, 1, rect(8, 40, 160, 120, BLACK), text(5, 16, 88, 142, GOLD, 17), entry(27, 0, 120, 48), widget(27, 0, 16, 44, 90, 16, WHITE, 3),
                widget(28, 0, 16, 70, 144, 60, WHITE, 20));
        frame(34, 3, 1, rect(8, 40, 160, 120, BLACK), text(5, 17, 88, 142, GOLD, 17), entry(26, 0, 16, 48), entry(26, 1, 60, 48),
                widget(29, 0, 16, 70, 144, 40, WHITE, 20), widget(27, 0, 16, 120, 144, 16, GOLD, 3));
        frame(34, 4, 1);
        frame(34, 5, 1);
        frame(34, 6, 1);
        frame(34, 7, 1, rect(8, 40, 160, 120, BLACK), text(5, 14, 88, 90, WHITE, 17));
        frame(34, 8, 1, rect(20, 150, 136, 30, GOLD), widget(26, 0, 20, 150, 136, 30, BLACK, 3));
        frame(34, 9, 1, rect(20, 150, 136, 30, GOLD), widget(26, 0, 20, 150, 136, 20, BLACK, 3), text(5, 7, 88, 166, BLACK, 17));
        frame(35, 0, 1);
        // 36: 0/2 intro, 1 victory, 3 loading bar, 4 its fill, 5 story, 6 closing, 7 ending lines
        frame(36, 0, 1, rect(0, 0, 176, 204, BLACK), text(2, 0, 88, 60, GOLD, 17));
        frame(36, 1, 1, rect(0, 0, 176, 204, BLACK), text(16, 0, 88, 90, GOLD, 17));
        frame(36, 2, 8, text(5, 6, 88, 150, WHITE, 17));
        frame(36, 2, 8);
        // The loading bar: a grey frame with the fill cell of type 1 inside it, the layer
        // StartTest checks.
        frame(36, 3, 1, rect(0, 0, 176, 204, BLACK), text(2, 0, 88, 60, GOLD, 17), rect(18, 148, 140, 12, GREY),
                cell(1, 0, 20, 150, 136, 8));
        frame(36, 4, 1, rect(0, 0, 136, 8, GOLD));
        for (int i = 0; i < 3; i++) {
            // Three equal story frames, each of delay 100.
            frame(36, 5, 100, rect(0, 0, 176, 204, BLACK), widget(3, 0, 8, 10, 160, 184, WHITE, 20));
        }
        frame(36, 6, 10, rect(0, 0, 176, 204, BLACK));
        frame(36, 7, 40, rect(0, 0, 176, 204, BLACK), widget(5, 0, 8, 90, 160, 24, WHITE, 3));
        // 37: battle won, lost
        frame(37, 0, 30, rect(28, 60, 120, 30, GOLD), text(5, 18, 88, 68, BLACK, 17));
        frame(37, 1, 30, rect(28, 60, 120, 30, RED), text(5, 19, 88, 68, BLACK, 17));
        for (int p = 0; p < 4; p++) {
            frame(38, p, 1);
        }
        // 39: the help book: 0 start page, 1-8 directories, 9 topic, 10-12 pages
        int[] lists = {7, 9, 19, 21, 23, 25, 27, 29, 32, 0, 17, 18, 17};
        int[][] titles = {{0, 4}, {0, 5}, {9, 0}, {9, 1}, {9, 2}, {9, 3}, {9, 4}, {9, 5}, {9, 7}, {0, 3}, {17, 0}, {18, 0}, {17, 0}};
        for (int p = 0; p < lists.length; p++) {
            frame(39, p, 1, rect(6, 6, 164, 178, BOX), text(titles[p][0], titles[p][1], 88, 10, GOLD, 17),
                    widget(4, lists[p], 12, 28, 152, 150, WHITE, 20));
        }
    }

    static void writeAnimation(File file) throws IOException {
        String[][] tables = strings();
        buildNodes();
        // entries: the nodes, then every page, then every frame (node 0 page 0 frame 0 lowest)
        List<short[]> layers = new ArrayList<short[]>();
        List<Integer> starts = new ArrayList<Integer>(), ends = new ArrayList<Integer>(), delays = new ArrayList<Integer>();
        // All pages are counted first because frame entries are numbered after the last page.
        int pageCount = 0;
        for (List<List<Frame>> n : nodes) {
            pageCount += n.size();
        }
        int page = nodes.size(), frameEntry = nodes.size() + pageCount;
        for (List<List<Frame>> n : nodes) {
            // With 40 nodes, node 0 and its two pages get pages 40-41, and node 1 starts at 42.
            starts.add(page);
            ends.add(page + n.size() - 1);
            page += n.size();
        }
        // Frame layer ranges are held back so that they land in starts and ends after every page
        // entry.
        List<short[]> frameRanges = new ArrayList<short[]>();
        for (List<List<Frame>> n : nodes) {
            for (List<Frame> p : n) {
                starts.add(frameEntry);
                ends.add(frameEntry + p.size() - 1);
                frameEntry += p.size();
                for (Frame f : p) {
                    // A frame of 3 layers, added while layers holds 10, gets the range 10-12.
                    frameRanges.add(shorts(layers.size(), layers.size() + f.layers.size() - 1));
                    layers.addAll(f.layers);
                    delays.add(f.delay);
                }
            }
        }
        for (short[] r : frameRanges) {
            starts.add((int) r[0]);
            ends.add((int) r[1]);
        }
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        // The sections follow, each behind a tag byte: 2 strings, 3 starts and ends, 4 delays, 6
        // layers.
        out.writeShort(4);
        out.writeByte(2);
        out.writeShort(tables.length);
        for (String[] t : tables) {
            out.writeShort(t.length);
            for (String line : t) {
                // writeUTF writes a 2-byte length and modified UTF-8, which limits each line to
                // 65535 bytes.
                out.writeUTF(line);
            }
        }
        out.writeByte(3);
        // All of starts is written, then all of ends, each behind its count; both hold one value
        // per entry.
        for (List<Integer> list : new List[] {starts, ends}) {
            out.writeShort(list.size());
            for (int v : list) {
                out.writeShort(v);
            }
        }
        out.writeByte(4);
        out.writeShort(delays.size());
        for (int d : delays) {
            // writeByte keeps only the low 8 bits of each delay.
            out.writeByte(d);
        }
        out.writeByte(6);
        writeRows(out, layers.toArray(new short[0][]));
        out.close();
    }

    // a count, then every row as its length and its shorts
    static void writeRows(DataOutputStream out, short[][] rows) throws IOException {
        // Counts and lengths are shorts, so a count above 32767 would wrap.
        out.writeShort(rows.length);
        for (short[] row : rows) {
            out.writeShort(row.length);
            for (short v : row) {
                out.writeShort(v);
            }
        }
    }

    // ------------------------------------------------------------------ images
    static void writeImages(File file) throws IOException {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        // A byte count, then each PNG as a short length and its bytes; only image 0 has content.
        out.writeByte(25);
        for (int i = 0; i < 25; i++) {
            BufferedImage img;
            if (i == 0) {
                // the battle tileset: 10 plain tiles of 18x18, tile 10 open sea, the others land
                img = new BufferedImage(180, 18, BufferedImage.TYPE_INT_RGB);
                for (int x = 0; x < 180; x++) {
                    for (int y = 0; y < 18; y++) {
                        // Map bytes count tiles from 1, so byte 10 picks the tenth strip, x
                        // 162-179, drawn in SEA, and bytes 1-9 are land.
                        img.setRGB(x, y, x / 18 == 9 ? SEA : LAND);
                    }
                }
            } else {
                // The other 24 images are 1x1 ARGB with a zero, fully transparent pixel.
                img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            out.writeShort(png.size());
            out.write(png.toByteArray());
        }
        out.close();
    }

    // ------------------------------------------------------------------ battle stages
    // a unit: animation node, type (0-4 enemy, 5-6 neutral, 7 flagship), column, row, behaviour, 0, team, level
    static short[] unit(int node, int type, int col, int row, int behaviour, int team, int level) {
        return shorts(node, type, col, row, behaviour, 0, team, level);
    }

    static short[][] stageUnits(int stage) {
        List<short[]> u = new ArrayList<short[]>();
        // Unit 0 is always the flagship, node 5 and type 7, at column 3, row 8, which StartTest
        // requires of every stage.
        u.add(unit(5, 7, 3, 8, 5, 0, 1));
        // Enemy level rises every three stages: stages 0-2 are level 1, stage 18 is level 7.
        int level = 1 + stage / 3;
        // Two enemies of types stage % 5 and (stage + 2) % 5, each on its enemy node 10 + type:
        // stage 4 gives types 4 and 1 on nodes 14 and 11.
        u.add(unit(10 + stage % 5, stage % 5, 11, 6, 9, 0, level));
        u.add(unit(10 + (stage + 2) % 5, (stage + 2) % 5, 12, 10, stage % 2 == 0 ? 9 : 21, 0, level));
        switch (stage) {
            case 0:  // port 1: team 1 comes at round 6, team 2 at round 12
                u.add(unit(12, 2, 13, 2, 19, 1, 1));
                u.add(unit(13, 3, 13, 13, 19, 2, 1));
                break;
            case 2:  // port 3: team 1 at round 10
            case 4:  // port 6: team 1 when team 0 is gone
            case 8:  // port 12
            case 12: // port 17
                u.add(unit(11, 1, 14, 3, 19, 1, level));
                u.add(unit(14, 4, 14, 12, stage == 12 ? 19 : 3, 2, level));
                break;
            case 7:  // port 10: teams 0, 1, 2 wake at rounds 5, 10, 15
                u.add(unit(12, 2, 14, 2, 19, 1, level));
                u.add(unit(13, 3, 14, 13, 19, 2, level));
                break;
            case 10: // port 14: a hidden ship wakes when a ship of the player comes near
                u.add(unit(11, 1, 8, 12, 19, 1, level));
                break;
            default:
                u.add(unit(13, 3, 10, 2, 0, 0, level));
                break;
        }
        // a neutral: a drifting mine or a wanderer
        u.add(stage % 2 == 0 ? unit(16, 6, 7, 3, 25, 0, level) : unit(16, 5, 7, 13, 13, 0, level));
        return u.toArray(new short[0][]);
    }

    static byte[] stageBlock(int stage) throws IOException {
        // Each map is 16x16 tiles of one byte each.
        int w = 16, h = 16;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(1);     // sub-stages
        out.writeInt(0);       // offset of sub-stage 0
        out.writeShort(0);     // top-left
        out.writeShort(0);
        out.writeShort(1);     // one layer
        out.writeShort(w);
        out.writeShort(h);
        out.writeByte(1);      // drawn
        out.writeByte(0);      // with image 0
        out.writeShort(w);
        out.writeShort(h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // The 3x3 island moves down one row per stage modulo 3, so stage 1 covers rows
                // 7-9. Its tiles 1-9 vary by (x + y) % 9 and can never be 10, so every other cell
                // is sea.
                boolean island = x >= 6 && x <= 8 && y >= 6 + stage % 3 && y <= 8 + stage % 3;
                boolean coast = x == 0 && y < 4;
                out.writeByte(island || coast ? 1 + (x + y) % 9 : 10);
            }
        }
        // The units of the stage follow the tiles, as rows of eight shorts.
        writeRows(out, stageUnits(stage));
        out.writeShort(0);
        out.writeShort(0);
        out.close();
        return bytes.toByteArray();
    }

    static void writeMap(File file) throws IOException {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        // global block: no items, the game's short, no strings, one more short
        out.writeInt(8);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(0);
        int count = 19;
        byte[][] blocks = new byte[count][];
        for (int i = 0; i < count; i++) {
            blocks[i] = stageBlock(i);
        }
        // After the global block come one int offset per stage and then the stage blocks.
        out.writeShort(count);
        // the reader takes the k-th offset and skips that many bytes after the table
        int before = 0;
        for (int k = 0; k < count; k++) {
            // Each offset counts from the end of its own entry to its block: the entries still to
            // come plus the blocks before it. With 19 stages, entry 0 is 4 × 18 = 72 and entry 1
            // is 68 plus the length of block 0.
            out.writeInt(4 * (count - 1 - k) + before);
            before += blocks[k].length;
        }
        for (byte[] b : blocks) {
            out.write(b);
        }
        out.close();
    }

    public static void main(String[] args) throws IOException {
        for (int p = 0; p < 25; p++) {
            // Seven ports to a row, 48 pixels apart, rows 48 apart, odd rows shifted right by 20:
            // port 24, in column 3 of row 3, lies at (184, 168), on the right half.
            portXY[p] = new int[] {20 + p % 7 * 48 + p / 7 % 2 * 20, 24 + p / 7 * 48};
        }
        // The first argument is the resources root; without one the files go to
        // src/main/resources.
        File root = new File(args.length > 0 ? args[0] : "src/main/resources");
        // FileOutputStream does not create folders, so both are made first.
        new File(root, "res").mkdirs();
        new File(root, "png").mkdirs();
        writeAnimation(new File(root, "res/game.jAni"));
        writeImages(new File(root, "png/png0.png"));
        writeMap(new File(root, "res/TheSea-176X208.jMef"));
    }
}
