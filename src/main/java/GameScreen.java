/*
 * Runs a turn-based naval campaign on a Java ME screen: a title wheel, a sea chart where the fleet
 * sails between ports, a port shop and grid battles, chosen by GameSettings.gameState (1 title, 9
 * chart, 10 shop, 2 battle). update and updateCampaign advance the current state once per frame
 * and drawScreen paints it, while the layout callbacks drawNodeLayer, drawStringLayer and
 * drawRectLayer fill in the dynamic parts of each screen. Every unit, marker and popup is a
 * short[] draw descriptor from PhoneAnimation whose fixed slots hold position, cell, side,
 * behaviour, level, crew and stats, so most methods share data by slot number. In battle,
 * advanceTurn picks the acting unit, runState steps that unit's turn state in slot 36, and
 * beginTurn ends the turn and checks for victory or defeat. Progress is written to and read from
 * records as tagged, length-prefixed arrays.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import cylalio.game.gmm.direct.GameMapManager;
import cylalio.mobile.ResourceReader;
import cylalio.mobile.moto.v3.GameSettings;

public final class GameScreen extends BaseScreen {
    /**
     * Sprite indices of the player's units in the current battle, up to six; -1 marks an empty
     * entry. createSprites, initSprites and loadMap fill it, and selectNextTarget and
     * handleTurnInput walk it to find units that have not acted yet.
     */
    short[] ownShipIds;
    /**
     * Move range of the unit being steered, as a diamond grid centred on its cell (see
     * newDiamondGrid); autoWalk stops the unit at the edge of the cells that floodReachable
     * reached.
     */
    boolean[][] moveRangeGrid;
    /**
     * Command cross icon pages: the row is 0 before the unit has moved and 1 after, the column is
     * menuChoice. drawNodeLayer draws value minus 9 as the plain icon and the value itself as the
     * highlight, and startMoveAnimation adds 9 to get the target marker page.
     */
    int[][] crossIcons;
    /**
     * Same centred diamond layout as moveRangeGrid, but limiting the target marker while an attack
     * or supply target is chosen.
     */
    boolean[][] actionRangeGrid;
    /**
     * Base price per ship type 0 to 3; buildGoods charges level squared times this, so a level 3
     * ship of type 0 costs 9 * 80 = 720.
     */
    static final short[] SHIP_PRICES;
    /**
     * Type tags of the save format. typeTagOf maps a container to one of these, and the readers
     * and writers choose their casts from it; the values are set in the constructor.
     */
    int TYPE_BYTE;
    int TYPE_BYTE_2D;
    int TYPE_INT;
    int TYPE_INT_2D;
    int TYPE_SHORT;
    int TYPE_SHORT_2D;
    int TYPE_STRING;
    int TYPE_NONE;
    int TYPE_VECTOR;
    /**
     * Debug text painted along the bottom of the screen when debugEnabled; many methods overwrite
     * it, so only the latest message is visible.
     */
    static String debugMessage;
    static boolean debugEnabled = false;
    /**
     * Cells of movement per hull kind, read at index kind for side 0 and kind minus 7 for side 1
     * by getMoveRange.
     */
    static final short[] baseMoves;
    /**
     * Starting value of each of the 25 ports; -1 marks a shop port. buildTerrainTable copies it
     * into portStates, and a raid that takes a port back restores the port's value from here.
     */
    static final short[] portValues;
    /**
     * Ports that open only in some months; entry i pairs with row i of seasonMonths.
     */
    static final short[] SEASONAL_PORTS;
    /**
     * Frames left in which title key presses are appended to inputBuffer; key 0 opens it with 20.
     */
    int inputTimer;
    int[] cellScale;
    short[] victoryScreen;
    /**
     * Every unit of the battle in creation order. A unit's slot 32 holds its index here, and sunk
     * units are replaced in place by wrecks, so stored indices such as ownShipIds and
     * lastEnemyIndex stay valid.
     */
    Vector sprites;
    /**
     * Cells already handed out by findFreeNeighbor, so that several units placed in one pass do
     * not land on the same cell.
     */
    Vector effects2;
    /**
     * Half of the 176 by 204 view, set in initOnce; setScrollTarget subtracts these to centre a
     * unit.
     */
    int viewHalfHeight;
    int viewHalfWidth;
    /**
     * Pixel point inside a cell where units stand, set in loadScene to the middle column and last
     * row of a cell.
     */
    static int cellAnchorY;
    static int cellAnchorX;
    int selectedIndex;
    /**
     * Last player unit handed to runState; handleTurnInput moves it when neither the cursor nor
     * the target marker is shown.
     */
    short[] currentSprite;
    short[] captionSprite;
    String caption;
    short[] banner;
    /**
     * Loads, draws and advances every animation descriptor; all short[] sprites in this class are
     * created through it.
     */
    PhoneAnimation renderer;
    /**
     * Help book directories: row r lists the entries of directory r. Non-negative values are book
     * pages; negative values name a string table that holds the entry's text.
     */
    short[][] bookDirectors;
    short[] attackTemplate;
    /**
     * Per item id, {stat slot it changes, amount}; a negative slot marks an item that applyItem
     * handles by id or that has no stat change.
     */
    static final short[][] itemEffects;
    /**
     * Item tiers as {first item id, price}; tier l offers ids from the id in row l-1 up to, but
     * not including, the id in row l.
     */
    static final short[][] ITEM_LEVELS;
    /**
     * Raid routes as {origin port, target port, months between raids}, paired by index with
     * raidTimers.
     */
    static final short[][] raidRoutes;
    /**
     * Battle map id for each port, -1 where the port has none.
     */
    static final short[] portStages;
    /**
     * Neighbours of each port, packed as neighbour * 128 + sailing days; getPortRoutes unpacks
     * them.
     */
    static final short[][] portLinks;
    static final short[] ITEM_TABLE;
    /**
     * Cell the steered marker started from; autoWalk measures range-grid offsets from it.
     */
    int[] cursorPos;
    /**
     * Months in which the matching SEASONAL_PORTS entry is open.
     */
    static final short[][] seasonMonths;
    /**
     * Attack reach per hull kind: row 0 for cannon fire, row 1 for strikes; getActionRange gives 1
     * for any other kind of action.
     */
    static final short[][] actionRanges;
    /**
     * Music files handed to setTracks; playTrack takes an index into this list.
     */
    static final String[] trackPaths;
    /**
     * Side for each hull kind: 0 for kinds 0 to 4, 2 for kinds 5 and 6, 1 for kinds 7 to 11.
     */
    int[][] kindSides;
    /**
     * Animation node of a bought ship, indexed by kind minus 7.
     */
    static final short[] SHIP_NODES;
    /**
     * Date labels of the four save slots, null where a slot is empty.
     */
    String[] saveLabels;
    /**
     * Unit shown in the info panel and fleet list; drawNodeLayer kind 28, the drawRectLayer bars
     * and several text widgets read its slots.
     */
    short[] enemyUnit;
    int maxLineWidth;
    int[][] supplyCrossIcons;
    /**
     * Shop stock per map: {map id, highest ship level of each of the four ship types, item tier
     * limit}.
     */
    static final short[][] goodsPool;
    short[] hudLayer;
    short[] backdrop;
    short[] shopCaption;
    /**
     * Experience needed to leave each level; the entry for level 20 caps experience at the top
     * level.
     */
    static final short[] levelExp;
    /**
     * Script for buildImageList, three values per animation step.
     */
    int[] actionCodes;
    short[] attackIcon;
    String settings;
    String[] hintLines;
    int[] hintLayout;
    short[] fleetMarker;
    short[] effectB;
    short[] dialog;
    short[] resultBanner;
    short bookIndex;
    short[] activeSprite;
    short[] randomEvent;
    short[] targetMarker;
    short[] commandCross;
    short[] cursor;
    short[][] frames;
    short[] raider;
    String[] bookLines;
    short[] helpBook;
    String bookPath;
    short bookType;
    int[] bookLayout;
    /**
     * canRetreat refuses a retreat while this is false.
     */
    boolean hasEnemies;
    boolean captionDone;
    short[] loadingShip;
    short[] loadingBar;
    /**
     * Routes from the fleet's port as {neighbour port, days}; updateMap counts the days of the
     * chosen route down while sailing.
     */
    int[][] routeList;
    String stockDate;
    short[] selectedShip;
    short[] itemOffer;
    short[] shipOffer;
    int[] tipsLayout;
    boolean needsRedraw;
    boolean allowScrollDown;
    boolean allowScrollLeft;
    boolean allowScrollRight;
    boolean allowScrollUp;
    boolean panning;
    /**
     * While set, battle loss popups are drawn and the round banner is hidden.
     */
    boolean endTurnPending;
    /**
     * Set once the battle-6 reinforcement check in afterUnitTurn has run, so it runs once per
     * battle.
     */
    boolean busy;
    /**
     * True while the next acting unit still has to be chosen: runState does nothing and finishLoad
     * advances the turn and clears it.
     */
    boolean busy2;
    boolean actionStarted;
    boolean choosingTarget;
    /**
     * Which of the three attack kinds (0 cannon, 1 strike, 2 boarding) found a target during the
     * current AI decision.
     */
    boolean[] strikeFound;
    boolean[] supportFound;
    boolean choosingMove;
    boolean commandCrossOpen;
    boolean targetMarkerShown;
    boolean cursorShown;
    boolean paused;
    boolean targetSet;
    boolean wakePending;
    boolean passThroughUnits;
    boolean animateMove;
    boolean battleLost;
    boolean battleWon;
    /**
     * Row of the command cross icons, 0 before the unit moves and 1 after.
     */
    int crossRow;
    /**
     * Side whose units are acting: 1 the player, 0 side 0, 2 side 2.
     */
    int phase;
    int actingIndex;
    /**
     * Position on the command cross: 1 top, 3 bottom, 0 left, 4 right, 2 centre.
     */
    int menuChoice;
    int myTurnId;
    int routeIndex;
    int day;
    int enemiesSunk;
    /**
     * Round at which the next random decoration sprite appears.
     */
    int nextEvent;
    /**
     * Action the AI chose for runState: 0 move, 1 boarding, 2 strike, 3 cannon, 4 approach, 5
     * crew, 6 ammo, 7 repair; -1 for none.
     */
    int aiAction;
    int bonusA;
    int bonusB;
    int loadingLimit;
    /**
     * Battle map id saved with a game; negative when the battle was not at the fleet's own port,
     * so loading knows which map to restart.
     */
    int battleStageId;
    /**
     * Remaining 6-pixel chart pan steps; the sign gives the direction.
     */
    int panSteps;
    /**
     * Horizontal chart offset, the negative of getChartScrollX for the followed ship.
     */
    int chartScrollX = 0;
    int[] strikeTargetIds;
    int attackerIndex;
    int enemyCount;
    int lastEnemyIndex;
    int lastNeutralIndex;
    int[] strikeScores;
    int[] supportScores;
    int[] supportTargetIds;
    /**
     * String table that the open dialog was built from, reopened when a subpage is left.
     */
    int commandTable;
    int money;
    int month;
    int turnPhase;
    /**
     * Leftover pixels of a scroll after whole 20-pixel steps, set by setScrollTarget.
     */
    int subX;
    int subY;
    int scrollX;
    int scrollY;
    /**
     * Whole 20-pixel scroll steps still to make; -1 before the first scroll target is set.
     */
    int cellX;
    int cellY;
    int tempA;
    int tempB;
    int selectIndex;
    int focusIndex;
    int highlightIndex;
    int targetIndex;
    int battleReward;
    int wakeTeam;
    /**
     * 0 while the player picks a unit, 2 while a unit acts; runState waits while it is 0.
     */
    int actionCount;
    /**
     * Port whose battle is being fought; afterUnitTurn and isStageOver pick the stage rules by it.
     */
    int battlePort;
    int ownShipCount;
    /**
     * Row of goodsPool used for the current shop.
     */
    public short goodsPoolRow;
    int round;
    int year;
    /**
     * One row per port: {state, open flag, value}. State 0 is hostile, 1 owned by the player, 2 a
     * shop; a 0 open flag hides the port from routes and the chart.
     */
    short[][] portStates;
    /**
     * One row per raid route: {months since the last raid, pending flag}.
     */
    short[][] raidTimers;
    /**
     * Screen position of every port, filled by the layout pass of drawNodeLayer kind 20.
     */
    short[][] portPositions;
    short stockPort;
    /**
     * Port chosen as the next destination on the chart.
     */
    short destPort;
    Vector raiderTrail;
    /**
     * The player's ships between battles; element 0 is the flagship.
     */
    Vector fleet;
    /**
     * Each element is a chain of loss popups for one hit, shown one after another.
     */
    Vector lossPopups;
    public Vector shipOffers;
    public Vector itemOffers;
    /**
     * Dots marking the chosen route on the chart.
     */
    Vector routeDots;
    short[] bgFar;
    short[] bgMid;
    short[] destCursor;
    short[] dialogUnit;
    String[] dialogLines;
    int[] dialogLayout;
    /**
     * Target cell of the AI's move.
     */
    int[] goalCell;
    /**
     * Cell from which each planned action can be made: entries 0 to 2 attack kinds, 3 to 5 support
     * kinds, with planTargets holding the matching unit.
     */
    int[][] planCells;
    short[] actionTarget;
    short[][] planTargets;
    /**
     * Directions right, left, up, down, then four diagonals; path searches use only the first
     * four.
     */
    int[] dirDx;
    int[] dirDy;
    short[] auraUnit;
    String inputBuffer;
    int rowHeight;
    int titleWidth;
    short[] portBox;
    short[] tileCache;
    short[] threatZone;
    short[] hoverTarget;
    short[] endingLines;
    /**
     * Scroll state of the story text from makeDirectionRecord.
     */
    int[] storySlide;
    String[] storyLines;
    Vector moveRange;
    Vector actionRange;
    Vector warshipTree;
    Vector supplyShipTree;
    Vector pathResult;
    /**
     * Pixel waypoints {x, y, direction} that followPath walks through.
     */
    Vector pathWaypoints;
    short[] introOverlay;
    short[] introScreen;
    String[] welcomeLines;
    short[] takenPortIcon;
    private short[] titleScreen;
    private short[][] titleItems;
    /**
     * 1 marks a title item as shown; setSlot switches the sound items 4 and 5.
     */
    private static final int[] SLOT_TABLE;
    /**
     * Flags turned into waitingSlots; setFrameStart only acts for steps that appear there.
     */
    private static final short[] lockFlags;
    /**
     * Index into shownTitleItems of the selected title item.
     */
    private static int titleChoice;
    private static int prevTitleChoice;
    /**
     * Visible wheel position of the selection, from 0 to titleWheelSlots - 1.
     */
    private static int titleWheelSlot;
    private static int titleWheelSlots;
    private static Vector shownTitleItems;
    private static Vector waitingSlots;

    static {
        debugMessage = null;
        trackPaths = new String[]{"/snd/banquan", "/snd/map", "/snd/bg1", "/snd/bg2", "/snd/ending", "/snd/win"};
        // Example: 134 is 1 * 128 + 6, so port 0 reaches port 1 in 6 days, and 2952 is 23 * 128 +
        // 8, port 23 in 8 days.
        portLinks = new short[][]{{0, 134, 2952, 3076}, {6, 128, 268, 1802, 2948, 3076}, {140, 256, 390, 1288, 1670, 1798},
                {262, 384, 516, 1284}, {388, 512, 650, 780, 1288}, {522, 640, 774}, {524, 646, 768, 900, 1286},
                {772, 896, 1160}, {1024, 1156}, {904, 1028, 1152, 1284}, {264, 388, 520, 774, 1156, 1280, 1424},
                {1296, 1408, 1538, 1666}, {1410, 1536, 1666}, {262, 1410, 1538, 1664, 1796, 1924},
                {138, 262, 1668, 1792, 1922, 2054}, {1668, 1794, 1920, 2052, 2184},
                {1798, 1924, 2048, 2182, 2310, 2696, 2952}, {1928, 2054, 2176, 2306}, {2054, 2178, 2304, 2436, 2696},
                {2308, 2432, 2570}, {2442, 2560, 2692}, {2056, 2312, 2564, 2688, 2822}, {2694, 2816, 2948, 3076},
                {8, 132, 2056, 2820, 2944, 3074}, {4, 132, 2820, 2946, 3072}};
        portStages = new short[]{-1, 0, 1, 2, -1, 3, 4, 5, 6, -1, 7, -1, 8, 9, 10, -1, 11, 12, -1, 13, 14, 15, 16, 17, -1, 18};
        SEASONAL_PORTS = new short[]{5, 11, 13, 19, 24};
        // The first seasonal port, 5, opens in months 1 to 3; the second, 11, in months 1 to 6.
        seasonMonths = new short[][]{{1, 2, 3}, {1, 2, 3, 4, 5, 6}, {7, 8, 9}, {7, 8, 9, 10, 11, 12}, {4, 5, 6}};
        portValues = new short[]{-1, 198, 363, 440, -1, 1084, 706, 1322, 1688, -1, 589, -1, 1534, 954, 638, -1, 635, 1713, -1,
                2117, 1670, 726, 615, 319, -1};
        raidRoutes = new short[][]{{12, 13, 1}, {13, 12, 1}, {10, 3, 2}, {5, 6, 3}, {6, 7, 2}, {22, 23, 1}, {19, 20, 3},
                {20, 21, 2}};
        // Example row {15, 15, 15, 15, 10, 3}: map 15 has level limits 15, 15, 15 and 10 for ship
        // types 0 to 3 and an item tier limit of 3.
        goodsPool = new short[][]{{0, 10, 10, 10, 10, 2}, {15, 15, 15, 15, 10, 3}, {18, 10, 20, 10, 10, 4},
                {24, 20, 10, 10, 15, 2}, {4, 10, 10, 10, 20, 3}, {9, 15, 15, 15, 15, 2}, {11, 10, 10, 20, 10, 3}};
        SHIP_PRICES = new short[]{80, 70, 50, 60};
        ITEM_LEVELS = new short[][]{{0, 200}, {8, 1000}, {14, 8000}, {21, 30000}, {24, 30000}};
        ITEM_TABLE = new short[]{1, 10, 1};
        baseMoves = new short[]{4, 3, 4, 5, 3};
        // Example: a level 3 unit must gather 120 experience to reach level 4.
        levelExp = new short[]{0, 100, 120, 144, 173, 207, 249, 299, 358, 430, 516, 619, 743, 892, 1070, 1284, 1541, 1849,
                2219, 2662, 9000};
        // Example: item 0 is {44, 10}, adding 10 to seamen in applyItem and 10 to their maximum in
        // getEquipBonus.
        itemEffects = new short[][]{{44, 10}, {45, 10}, {46, 10}, {47, 2}, {43, 50}, {48, 5}, {50, 10}, {53, 10}, {-8, 0},
                {-9, 0}, {49, 5}, {52, 5}, {42, 1}, {55, 1}, {-13, 0}, {-15, 0}, {-16, 0}, {-17, 0}, {41, 100},
                {-19, 0}, {-20, 0}, {-21, 0}, {-22, 0}, {-23, 0}};
        SHIP_NODES = new short[]{5, 9, 7, 8, 6};
        actionRanges = new short[][]{{4, 4, 3, 2, 1}, {1, 1, 2, 1, 1}};
        SLOT_TABLE = new int[]{1, 1, 1, 1, 0, 1, 1};
        shownTitleItems = new Vector<>(1);
        lockFlags = new short[]{1, 1};
        waitingSlots = new Vector<>(1);
    }

    public GameScreen(MIDlet dlet) {
        super(dlet);
        panning = false;
        panSteps = 0;
        // Starting calendar of the campaign; resetLevel sets the same values for a new game.
        year = 719;
        month = 4;
        day = 20;
        shipOffers = new Vector<>();
        itemOffers = new Vector<>();
        captionDone = false;
        targetSet = false;
        actionCount = -1;
        actionStarted = false;
        choosingMove = false;
        choosingTarget = false;
        commandCrossOpen = false;
        cursorShown = false;
        targetMarkerShown = false;
        ownShipCount = -1;
        enemyCount = -1;
        lastEnemyIndex = -1;
        targetIndex = 0;
        paused = false;
        needsRedraw = false;
        busy = false;
        menuChoice = 1;
        crossRow = 0;
        // Rows are used as crossIcons[row][menuChoice]; the supply table differs in the centre and
        // the two side arms.
        crossIcons = new int[][]{{17, 9, 13, 11, 10}, {12, 9, 13, 11, 10}};
        supplyCrossIcons = new int[][]{{17, 15, 13, 16, 14}, {12, 15, 13, 16, 14}};
        allowScrollLeft = false;
        allowScrollRight = false;
        allowScrollUp = false;
        allowScrollDown = false;
        cellScale = new int[2];
        animateMove = true;
        // Indexed by hull kind from the map's item table; createSprites reads element 0 as the
        // unit's side.
        kindSides = new int[][]{{0}, {0}, {0}, {0}, {0}, {2}, {2}, {1}, {1}, {1}, {1}, {1}};
        cursorPos = new int[2];
        goalCell = new int[2];
        phase = -1;
        cellX = -1;
        cellY = -1;
        dirDx = new int[]{1, -1, 0, 0, -1, -1, 1, 1};
        dirDy = new int[]{0, 0, -1, 1, -1, 1, 1, -1};
        strikeScores = new int[3];
        strikeTargetIds = new int[]{-1, -1, -1};
        supportScores = new int[3];
        supportTargetIds = new int[]{-1, -1, -1};
        planCells = new int[6][2];
        planTargets = new short[6][];
        hasEnemies = false;
        strikeFound = new boolean[]{false, false, false};
        supportFound = new boolean[]{false, false, false};
        TYPE_BYTE = 0;
        TYPE_SHORT = 1;
        TYPE_INT = 2;
        TYPE_BYTE_2D = 3;
        TYPE_SHORT_2D = 4;
        TYPE_INT_2D = 5;
        TYPE_VECTOR = 6;
        TYPE_STRING = 7;
        TYPE_NONE = -1;
        // Example: row 1 lists pages 2 to 8 and entry -31, which openHelp shows as the whole of
        // string table 31.
        bookDirectors = new short[][]{{1}, {2, 3, 4, 5, 6, 7, -31, 8}, {-19, -19, -19, -19, -19, -19, -19},
                {-21, -21, -21, -21, -21, -21}, {-23, -23, -23, -23, -23, -23, -23},
                {-25, 10, -25, -25, -25, -25, -25, -25, -25, -25, -25}, {-27, 11, -27, -27, -27, -27, -27},
                {-29, 12, -29, -29, -29}, {-32, -32, -32, -32, -32}};
    }

    // Advances the day counter, rolling over after 28, 30 or 31 days per block and after 12 blocks.
    private void advanceTimer(int amount) {
        // The allowance is paid on every call, so each sailing day and each tenth battle round
        // adds 10 until money reaches 1000.
        if (money < 1000) {
            money += 10;
        }
        day += amount;
        // Month 2 rolls after 28 days, months 4, 6, 9 and 11 after 30, the rest after 31; a roll
        // resets the day to 1 and lets advanceBlock age the raid timers. At most one month rolls
        // per call.
        switch (month) {
            case 2:
                if (day > 28) {
                    month++;
                    day = 1;
                    advanceBlock();
                }
                break;
            case 4:
            case 6:
            case 9:
            case 11:
                if (day > 30) {
                    month++;
                    day = 1;
                    advanceBlock();
                }
                break;
            default:
                if (day > 31) {
                    month++;
                    day = 1;
                    advanceBlock();
                }
                break;
        }
        // Checked after the month switch so that month 12 rolling to 13 becomes month 1 of the
        // next year.
        if (month > 12) {
            year++;
            month = 1;
        }
    }

    /**
     * Returns false while the unit has hull (slot 43) and at least one crew member in slots 44 to
     * 46. With checkOnly it only answers; otherwise a sunk side-0 unit outside the neutral phase
     * adds 50 per level to battleReward and money, shows the reward banner and counts toward
     * enemiesSunk, and the unit is replaced by a wreck.
     */
    private boolean checkDead(short[] stats, boolean checkOnly) {
        if (stats[43] > 0 && stats[44] + stats[45] + stats[46] > 0) {
            debugMessage = new StringBuffer().append("Checek ").append(stats[32]).append("Dead!").toString();
            return false;
        }
        if (checkOnly) {
            return true;
        }
        if (stats[30] == 0 && phase != 2) {
            battleReward += getReward(stats);
            banner = renderer.newDrawDescSized(0, 0, 33, 2, 2, 0, -1, 0, 1);
            banner[16] = 10;
            money += battleReward;
            enemiesSunk++;
        }
        // The wreck keeps cell, in-cell offset, kind, side and level, with node 19 for side 0 and
        // 18 otherwise. Copying every slot from 16 on carries identity (slot 32) and stats across;
        // then slot 31 becomes 26 and slot 42 becomes round + 3, a countdown that afterUnitTurn
        // decrements until the wreck becomes behaviour 19.
        short[] wreck = createBody(stats[21], stats[22], stats[23], stats[24], 26, stats[20], 0, stats[30] == 0 ? 19 : 18, 1, stats[30], stats[39]);
        for (int i = 16; i < stats.length; i++) {
            wreck[i] = stats[i];
        }
        wreck[31] = 26;
        wreck[42] = (short) (round + 3);
        // Writing at the old index keeps every stored index pointing at the same unit.
        sprites.setElementAt(wreck, sprites.indexOf(stats));
        return true;
    }

    // Draws one HUD element chosen by kind and sub; with a null graphics, kind 20 only records the position.
    public final void drawNodeLayer(Graphics graphics, short[] stats, int slot, int baseX, int baseY, int x, int y, int kind, int sub) {
        // Kind 13 is a title wheel slot; drawWheel returns true only when it drew it during the
        // title state.
        if (kind == 13) {
            if (drawWheel(graphics, baseX, baseY, x, y, kind, sub)) {
                return;
            }
        } else if (kind == 20) {
            // These positions feed buildPathSprites, createTileSprite and the fleet marker, so a
            // layout pass must run before any chart movement uses them.
            if (graphics == null) {
                portPositions[sub][0] = (short) (x + baseX);
                portPositions[sub][1] = (short) (y + baseY);
                return;
            }
            // Closed ports are not drawn; open ones use frame 0 when hostile, 2 when owned and 4
            // for a shop.
            if (portStates[sub][1] != 0) {
                int frameIndex = 0;
                switch (portStates[sub][0]) {
                    case 0:
                        frameIndex = 0;
                        break;
                    case 1:
                        frameIndex = 2;
                        break;
                    case 2:
                        frameIndex = 4;
                        break;
                    default:
                        break;
                }
                renderer.drawNodeByIndex(graphics, stats, x + baseX, y + baseY, 3, frameIndex, 0);
                // For the chosen destination the cursor jumps onto the port and the name box is
                // placed beside it, flipped left or up when it would cross the 176 by 204 screen,
                // then clamped at 0. Example: a port at x 150 with titleWidth 40 puts the box at
                // 110.
                if (sub == destPort) {
                    destCursor[1] = (short) (x + baseX);
                    destCursor[2] = (short) (y + baseY);
                    if (destCursor[1] + titleWidth >= 176) {
                        portBox[1] = (short) (destCursor[1] - titleWidth);
                    } else {
                        portBox[1] = destCursor[1];
                    }
                    if (destCursor[2] + rowHeight >= 204) {
                        portBox[2] = (short) (destCursor[2] - rowHeight);
                    } else {
                        portBox[2] = destCursor[2];
                    }
                    portBox[1] = portBox[1] >= 0 ? portBox[1] : 0;
                    portBox[2] = portBox[2] >= 0 ? portBox[2] : 0;
                    return;
                }
            }
        } else if (kind == 21) {
            // Kind 21 prints the calendar and money as digit sprites.
            if (sub == 0) {
                drawNumber(graphics, year, x, y);
                return;
            }
            if (sub == 1) {
                drawNumber(graphics, month, x, y);
                return;
            }
            if (sub == 2) {
                drawNumber(graphics, day, x, y);
                return;
            }
            if (sub == 3) {
                drawNumber(graphics, money, x, y);
                return;
            }
        } else {
            if (kind == 22) {
                renderer.drawNodeByIndex(graphics, null, x, y, 28, sub, 0);
                return;
            }
            // Kind 23 shows the ship offer under the shop cursor: its picture (kind minus 7 as
            // frame), level and price.
            if (kind == 23) {
                if (sub == 0) {
                    renderer.drawNodeByIndex(graphics, null, x, y, 29, shipOffer[0] - 7, 0);
                    return;
                }
                if (sub == 1) {
                    drawNumber(graphics, shipOffer[1], x, y);
                    return;
                }
                if (sub == 2) {
                    drawNumber(graphics, shipOffer[2], x, y);
                    return;
                }
            } else if (kind == 26) {
                // Kind 26 shows the picture and level of the fleet ship picked in the shop.
                if (selectedShip == null) {
                    return;
                }
                if (sub == 0) {
                    renderer.drawNodeByIndex(graphics, null, x, y, 29, selectedShip[20] - 7, 0);
                    return;
                }
                if (sub == 1) {
                    drawNumber(graphics, selectedShip[39], x, y);
                    return;
                }
            } else if (kind == 27) {
                if (itemOffer != null) {
                    drawNumber(graphics, itemOffer[2], x, y);
                    return;
                }
            } else if (kind == 25) {
                // Kind 25 shows the scratch values tempA, tempB, bonusA and bonusB; sub 0
                // multiplies tempB by ITEM_TABLE[0], and sub 2 shows tileCache once targetSet is
                // true.
                if (sub == 0) {
                    drawNumber(graphics, tempB * ITEM_TABLE[0], x + baseX, y + baseY);
                    return;
                }
                if (sub == 1) {
                    drawNumber(graphics, tempB, x + baseX, y + baseY);
                    return;
                }
                if (sub == 2) {
                    if (targetSet) {
                        renderer.drawFrameAt(graphics, tileCache, x, y);
                        return;
                    }
                    renderer.drawNodeByIndex(graphics, null, x, y, 20, 1, 1);
                    return;
                }
                if (sub == 3) {
                    drawNumber(graphics, tempA, x + baseX, y + baseY);
                    return;
                }
                if (sub == 5) {
                    drawNumber(graphics, bonusB, x + baseX, y + baseY);
                    return;
                }
                if (sub == 4) {
                    drawNumber(graphics, bonusA, x + baseX, y + baseY);
                    return;
                }
            } else if (kind == 28) {
                // Kind 28 shows the info panel of enemyUnit: picture, level, then hull and the
                // three crew counts.
                if (enemyUnit == null) {
                    return;
                }
                if (sub == 0) {
                    renderer.drawNodeByIndex(graphics, null, x, y, enemyUnit[3], 0, 0);
                    return;
                }
                if (sub == 1) {
                    drawNumber(graphics, enemyUnit[39], x + baseX, y + baseY);
                    return;
                }
                if (sub == 2) {
                    drawNumber(graphics, enemyUnit[43], x + baseX, y + baseY);
                    return;
                }
                if (sub == 3) {
                    drawNumber(graphics, enemyUnit[44], x + baseX, y + baseY);
                    return;
                }
                if (sub == 4) {
                    drawNumber(graphics, enemyUnit[45], x + baseX, y + baseY);
                    return;
                }
                if (sub == 5) {
                    drawNumber(graphics, enemyUnit[46], x + baseX, y + baseY);
                    return;
                }
                if (sub == 6) {
                    // One ammo pip per unit, 4 pixels apart, stopping after 20.
                    for (int pip = 0; pip < enemyUnit[47]; pip++) {
                        if (pip >= 20) {
                            return;
                        }
                        renderer.drawNodeByIndex(graphics, null, x + pip * 4, y, 33, 9, 0);
                    }
                } else {
                    if (sub == 7) {
                        drawNumber(graphics, enemyUnit[47], x + baseX, y + baseY);
                        return;
                    }
                    // Kind 11 units stop here, so the attack values of subs 8 to 12 are not shown
                    // for them.
                    if (enemyUnit[20] == 11) {
                        return;
                    }
                    if (sub == 8) {
                        drawNumber(graphics, enemyUnit[49], x + baseX, y + baseY);
                        return;
                    }
                    if (sub == 9) {
                        drawNumber(graphics, enemyUnit[50], x + baseX, y + baseY);
                        return;
                    }
                    if (sub == 10) {
                        drawNumber(graphics, enemyUnit[52], x + baseX, y + baseY);
                        return;
                    }
                    if (sub == 11) {
                        drawNumber(graphics, enemyUnit[53], x + baseX, y + baseY);
                        return;
                    }
                    if (sub == 12) {
                        // Sub 12 shows the halved boarding value, the one used when a unit strikes
                        // back in exchangeDamage.
                        drawNumber(graphics, getAttackDamage(enemyUnit, null, 2, false), x + baseX, y + baseY);
                        return;
                    }
                }
            } else {
                if (kind == 29) {
                    drawNumber(graphics, battleReward, x + baseX, y + baseY);
                    return;
                }
                if (kind == 30) {
                    drawNumber(graphics, stats[16], x + baseX, y + baseY);
                    return;
                }
                if (kind == 51) {
                    // Kind 51 draws one arm of the command cross: every arm gets its plain icon,
                    // and the arm at menuChoice gets the highlighted icon drawn over it. A cross
                    // built on node 26 uses the supply icon table.
                    short[] newStats;
                    if (stats[3] == 26) {
                        newStats = renderer.newDrawDesc(0, 0, 21, supplyCrossIcons[crossRow][sub] - 9, 1, 0, -1, 0);
                    } else {
                        newStats = renderer.newDrawDesc(0, 0, 21, crossIcons[crossRow][sub] - 9, 1, 0, -1, 0);
                    }
                    renderer.drawFrameAt(graphics, newStats, baseX + x, baseY + y);
                    if (sub == menuChoice) {
                        short[] otherStats;
                        if (stats[3] == 26) {
                            otherStats = renderer.newDrawDesc(0, 0, 21, supplyCrossIcons[crossRow][menuChoice], 1, 0, -1, 0);
                        } else {
                            otherStats = renderer.newDrawDesc(0, 0, 21, crossIcons[crossRow][menuChoice], 1, 0, -1, 0);
                        }
                        renderer.drawFrameAt(graphics, otherStats, baseX + x, baseY + y);
                        return;
                    }
                } else if (31 == kind) {
                    // Kind 31 is the fleet list: a ring marks targetIndex and each position shows
                    // the fleet ship with that index, if there is one.
                    if (targetIndex == sub) {
                        renderer.drawNodeByIndex(graphics, null, x + baseX, y + baseY, 32, 6, 0);
                    }
                    if (sub < fleet.size()) {
                        short[] newStats = (short[]) fleet.elementAt(sub);
                        renderer.drawNodeByIndex(graphics, newStats, x + baseX, y + baseY, newStats[3], 0, 0);
                    }
                }
            }
        }
    }

    public final void drawStringLayer(Graphics graphics, int textGroup, short[] data, int offsetX, int offsetY, int x,
            int y, int width, int height, int align, int shadow, int outline, int color, int effect, int widgetId) {
        // Widget 2 is a dialog list: the first call wraps and lays out the lines without drawing,
        // later calls draw from that layout. Clearing dialogLayout makes the next call rebuild it.
        if (widgetId == 2) {
            if (dialogLayout == null) {
                dialogLines = wrapText(font, dialogLines, width, true);
                dialogLayout = computeTextLayout(font, textMetrics, dialogLines, width, height, false, 0);
                return;
            }
            drawTextList(graphics, dialogLines, dialogLayout, x + offsetX, y + offsetY, width, align, shadow, outline,
                    color, false);
            return;
        }
        if (widgetId == 20) {
            // Widget 20 shows the name of the chosen destination port from string table 6.
            renderer.drawStringLines(graphics, new String[]{renderer.stringTables[6][destPort]}, x + offsetX, y + offsetY,
                    width, height, 0, 1, align, shadow, outline, color, effect);
            return;
        }
        if (widgetId == 21) {
            // Days to the chosen port with a fixed suffix, or dashes when the count is zero;
            // updateMap counts it down while sailing.
            if (routeList[routeIndex][1] != 0) {
                renderer.drawStringEffect(graphics, new StringBuffer().append("").append(routeList[routeIndex][1])
                        .append("\u5929").toString(), x + offsetX, y + offsetY, align, shadow, outline, color, effect);
                return;
            }
            renderer.drawStringEffect(graphics, "-- \u5929", x + offsetX, y + offsetY, align, shadow, outline, color, effect);
            return;
        }
        if (widgetId == 22) {
            // The port's value, or dashes when it is negative, as for a shop port's -1.
            renderer.drawStringEffect(graphics, portStates[destPort][2] >= 0
                    ? new StringBuffer().append("").append(portStates[destPort][2]).toString() : "--",
                    x + offsetX, y + offsetY, align, shadow, outline, color, effect);
            return;
        }
        if (widgetId == 23) {
            // The welcome text is built from the name of the fleet's port on the first call (or
            // any call without graphics) and drawn on later ones.
            if (graphics != null && welcomeLines != null) {
                renderer.drawStringLines(graphics, welcomeLines, x, y, width, height, 0, welcomeLines.length, align, shadow,
                        outline, color, effect);
                return;
            }
            welcomeLines = wrapText(font,
                    new String[]{new StringBuffer().append("\u6b22\u8fce\u6765\u5230")
                            .append(renderer.stringTables[6][fleetMarker[20]]).toString()},
                    width, true);
            return;
        }
        if (widgetId == 24) {
            // Tips from string table 7 are drawn with the selected line highlighted.
            if (tipsLayout == null) {
                tipsLayout = computeTextLayout(font, textMetrics, renderer.stringTables[7], width, height, true, 0);
                return;
            }
            drawTextList(graphics, renderer.stringTables[7], tipsLayout, x, y, width, align, shadow, outline, color, true);
            return;
        }
        if (widgetId == 25) {
            // Description of the ship offer, from string table 8 at kind minus 7; runUnlock clears
            // hintLayout whenever the offer changes so the text is rewrapped.
            if (hintLayout == null) {
                hintLines = wrapText(font, new String[]{renderer.stringTables[8][shipOffer[0] - 7]}, width, true);
                hintLayout = computeTextLayout(font, textMetrics, hintLines, width, height, false, 0);
                return;
            }
            drawTextList(graphics, hintLines, hintLayout, x, y, width, align, shadow, outline, color, false);
            return;
        }
        if (widgetId == 26) {
            // Centre anchored: half the widget size is added to its corner.
            renderer.drawStringEffect(graphics, caption, x + offsetX + (width >> 1), y + offsetY + (height >> 1), align,
                    shadow, outline, color, effect);
            return;
        }
        if (widgetId == 27) {
            // Item name from table 10 and, in widget 28, its description from table 12.
            if (itemOffer != null) {
                renderer.drawStringEffect(graphics, renderer.stringTables[10][itemOffer[0]], x + offsetX + (width >> 1),
                        y + offsetY + (height >> 1), align, shadow, outline, color, effect);
                return;
            }
        } else {
            if (widgetId == 28) {
                if (itemOffer == null) {
                    return;
                }
                renderer.drawStringLines(graphics, new String[]{renderer.stringTables[12][itemOffer[0]]}, x + offsetX,
                        y + offsetY, width, height, 0, 1, align, shadow, outline, color, effect);
                return;
            }
            if (widgetId == 29) {
                // Description of the item carried by the selected fleet ship; -1 means it carries
                // none.
                if (selectedShip != null && selectedShip[38] != -1) {
                    renderer.drawStringLines(graphics, new String[]{renderer.stringTables[12][selectedShip[38]]}, x + offsetX,
                            y + offsetY, width, height, 0, 1, align, shadow, outline, color, effect);
                    return;
                }
                return;
            }
            if (32 == widgetId) {
                // Name of enemyUnit's item, or dashes for none.
                if (enemyUnit != null) {
                    renderer.drawStringEffect(graphics, enemyUnit[38] == -1 ? "--" : renderer.stringTables[10][enemyUnit[38]],
                            x + offsetX + (width >> 1), y + offsetY + (height >> 1), align, shadow, outline, color,
                            effect);
                    return;
                }
            } else {
                if (widgetId == 30) {
                    // Shows the caption when set, otherwise the round number between two fixed
                    // strings.
                    if (caption != null) {
                        renderer.drawStringEffect(graphics, caption, x + offsetX + (width >> 1), y + offsetY + (height >> 1),
                                align, shadow, outline, color, effect);
                        return;
                    }
                    renderer.drawStringEffect(graphics,
                            new StringBuffer().append("\u7b2c").append(round).append("\u56de\u5408").toString(),
                            x + offsetX + (width >> 1), y + offsetY + (height >> 1), align, shadow, outline, color,
                            effect);
                    return;
                }
                if (widgetId == 31) {
                    // Same two-pass pattern as widget 2, but the lines are not rewrapped and the
                    // selected line is highlighted.
                    if (dialogLayout == null) {
                        dialogLayout = computeTextLayout(font, textMetrics, dialogLines, width, height, true, 0);
                        return;
                    }
                    drawTextList(graphics, dialogLines, dialogLayout, x + offsetX, y + offsetY, width, align, shadow,
                            outline, color, true);
                    return;
                }
                if (widgetId == 33) {
                    if (enemyUnit == null) {
                        return;
                    }
                    if (hintLayout == null) {
                        hintLines = wrapText(font, new String[]{renderer.stringTables[8][enemyUnit[20] - 7]}, width,
                                true);
                        hintLayout = computeTextLayout(font, textMetrics, hintLines, width, height, false, 0);
                        return;
                    }
                    drawTextList(graphics, hintLines, hintLayout, x, y, width, align, shadow, outline,
                            color, false);
                    return;
                }
                if (widgetId == 34) {
                    // Widgets 34 to 37 are the four save slot rows: the highlighted one gets a
                    // filled background, and a used slot shows its date label.
                    if (highlightIndex == 0) {
                        PhoneAnimation.drawFillRect(graphics, x, y, width, height, color);
                    }
                    if (saveLabels[0] != null) {
                        drawDate(graphics, saveLabels[0], x, y);
                        return;
                    }
                } else if (widgetId == 35) {
                    if (highlightIndex == 1) {
                        PhoneAnimation.drawFillRect(graphics, x, y, width, height, color);
                    }
                    if (saveLabels[1] != null) {
                        drawDate(graphics, saveLabels[1], x, y);
                        return;
                    }
                } else if (widgetId == 36) {
                    if (highlightIndex == 2) {
                        PhoneAnimation.drawFillRect(graphics, x, y, width, height, color);
                    }
                    if (saveLabels[2] != null) {
                        drawDate(graphics, saveLabels[2], x, y);
                        return;
                    }
                } else if (widgetId == 37) {
                    if (highlightIndex == 3) {
                        PhoneAnimation.drawFillRect(graphics, x, y, width, height, color);
                    }
                    if (saveLabels[3] != null) {
                        drawDate(graphics, saveLabels[3], x, y);
                        return;
                    }
                } else if (widgetId == 3) {
                    // Widget 3 scrolls the story text upward one pixel per frame from y 204 until
                    // it has moved its own height above the top; then the page-5 dialog is
                    // created, which updateMap waits for. Example: 10 lines with textMetrics[7] of
                    // 14 stop past y -140.
                    if (storySlide == null) {
                        // The victory screen uses the ending text (table 16) and the intro uses
                        // table 15.
                        if (victoryScreen != null) {
                            storyLines = wrapText(font, renderer.stringTables[16], width, true);
                        } else {
                            storyLines = wrapText(font, renderer.stringTables[15], width, true);
                        }
                        storySlide = makeDirectionRecord(x, 204, 0 - textMetrics[7] * storyLines.length, 0, 1, 0);
                        return;
                    }
                    if (!advanceSlide(storySlide)) {
                        drawClippedText(storySlide, storyLines, graphics, offsetX, offsetY, x, y, width, height, align,
                                shadow, outline, color, effect);
                        return;
                    }
                    if (dialog == null) {
                        dialog = renderer.newDrawDesc(0, 0, 36, 5, 1, 0, -1, 0);
                        return;
                    }
                } else if (widgetId == 4) {
                    // The layout pass wraps the help text and builds its layout; drawing only
                    // happens once a layout exists.
                    if (graphics == null) {
                        // A help entry shows its own lines (bookType 1); a directory shows the
                        // string table chosen by textGroup.
                        if (bookType == 1 && bookLines != null) {
                            bookLines = wrapText(font, bookLines, width, true);
                        } else {
                            bookLines = wrapText(font, renderer.stringTables[textGroup], width, true);
                        }
                        bookLayout = computeTextLayout(font, textMetrics, bookLines, width, height, false, 0);
                        return;
                    }
                    if (bookLayout != null) {
                        drawTextList(graphics, bookLines, bookLayout, x, y, width, align, shadow, outline, color,
                                bookType == 0);
                        return;
                    }
                } else if (widgetId == 5) {
                    // Widget 5 shows one line of the ending, picked by slot 16 of the layer's
                    // data, which updateMap advances.
                    renderer.drawStringEffect(graphics, renderer.stringTables[34][data[16]], x + (width >> 1), y + (height >> 1), align,
                            shadow, outline, color, effect);
                }
            }
        }
    }

    public final void drawRectLayer(Graphics graphics, int baseX, int baseY, int x, int y, int width, int height,
            int cellType, int index) {
        // Layers of type -1 draw the action effects: each effect is drawn only when the layer's
        // direction index matches it, as checked by drawEffectIfFacing.
        if (cellType == -1) {
            drawEffectIfFacing(graphics, index, baseX + x, baseY + y, 3, 18, attackIcon);
            drawEffectIfFacing(graphics, index, baseX + x, baseY + y, 3, 17, attackTemplate);
            drawEffectIfFacing(graphics, index, baseX + x, baseY + y, 7, 18, auraUnit);
            drawEffectIfFacing(graphics, index, baseX + x, baseY + y, 7, 17, effectB);
            drawEffectIfFacing(graphics, index, baseX + x, baseY + y, 2, 17, effectB);
            return;
        }
        if (cellType == 20) {
            // Highlight of the current turn entry: a dark rectangle shifted 2 pixels as a shadow
            // under a lighter one, with the clip restored to the full screen after each.
            if (index == myTurnId) {
                renderer.setClip(x + 2, y + 2, width, height);
                PhoneAnimation.drawFillRect(graphics, x + 2, y + 2, width, height, 2829099);
                renderer.setClip(x, y, width, height);
                PhoneAnimation.drawFillRect(graphics, x, y, width, height, 6710835);
                renderer.setClip(0, 0, 176, 204);
                return;
            }
        } else if (cellType == 21) {
            // Stat bar of the selected unit, filled by current / maximum
            short value = 0;
            int maximum = 1;
            if (enemyUnit == null) {
                return;
            }
            // Index 4 is experience against levelExp, 5 hull, 6 seamen, 7 cannoneers, 8 gunmen and
            // 3 ammo, each against its maximum.
            if (index == 4) {
                maximum = levelExp[enemyUnit[39]];
                value = enemyUnit[40];
            } else if (index == 5) {
                value = enemyUnit[43];
                maximum = getMaxHull(enemyUnit);
            } else if (index == 6) {
                value = enemyUnit[44];
                maximum = getMaxSeamen(enemyUnit);
            } else if (index == 7) {
                value = enemyUnit[45];
                maximum = getMaxCannoneers(enemyUnit);
            } else if (index == 8) {
                value = enemyUnit[46];
                maximum = getMaxGunmen(enemyUnit);
            } else if (index == 3) {
                value = enemyUnit[47];
                maximum = getMaxAmmo(enemyUnit);
            }
            // An empty stat draws nothing; this also keeps the clip from being zero wide.
            if (value == 0) {
                return;
            }
            if (index != 0) {
                // The clip cuts the bar sprite to width * value / maximum. Example: 150 of 300
                // hull in a 40-pixel bar shows 20 pixels.
                renderer.setClip(x, y, width * value / maximum, height);
                renderer.drawNodeByIndex(graphics, null, x, y, 33, index, 0);
                renderer.setClip(0, 0, 176, 204);
                return;
            }
        } else if (22 == cellType) {
            // Save slot row drawn from a rectangle layer; same highlight and date label as widgets
            // 34 to 37.
            if (highlightIndex == index) {
                renderer.setClip(x + 2, y + 2, width, height);
                PhoneAnimation.drawFillRect(graphics, x + 2, y + 2, width, height, 2829099);
                renderer.setClip(x, y, width, height);
                PhoneAnimation.drawFillRect(graphics, x, y, width, height, 6710835);
                renderer.setClip(0, 0, 176, 204);
            }
            if (saveLabels[index] != null) {
                drawDate(graphics, saveLabels[index], x, y);
                return;
            }
        } else if (1 == cellType) {
            // Progress bar; loadingBar[16] holds the percentage
            if (loadingBar[16] >= 100) {
                // At 100 percent the loading screen ends: the bar and ship are dropped, loading is
                // switched off and update resumes.
                loadingBar = null;
                loadingShip = null;
                setLoading(false);
                paused = false;
                return;
            }
            // The marker runs from the right edge to the left as the percentage grows: at 25
            // percent of a 100-pixel bar it sits 75 pixels in.
            int markerX = x + width - loadingBar[16] * width / 100;
            renderer.setClip(x, y, width, height);
            renderer.drawNodeByIndex(graphics, null, markerX, y, 36, 4, 0);
            renderer.setClip(0, 0, 176, 204);
            loadingShip[1] = (short) markerX;
            loadingShip[2] = (short) (y - 2);
            renderer.drawAndAdvance(graphics, loadingShip);
            drawNumber(graphics, loadingBar[16], markerX, y + 3);
        }
    }

    // Moves the piece one step and leaves a trail mark; returns true once no steps are left
    private boolean stepAlongPath(short[] piece, Vector trail) {
        // Slot 19 holds the steps left and slots 17 and 18 the pixel move per step, set by
        // buildPathSprites; each step also leaves a trail dot.
        if (--piece[19] >= 0) {
            piece[1] += piece[17];
            piece[2] += piece[18];
            trail.addElement(renderer.newDrawDesc(piece[1], piece[2], 3, 8, 2, 0, -1, 0));
            return false;
        }
        return true;
    }

    // slide: x, y, target, direction, speed, done flag
    private static boolean advanceSlide(int[] slide) {
        if (slide[5] == 0) {
            // Direction 0 lowers y, 1 raises y, 2 lowers x and 3 raises x; done is set once the
            // position has passed the target, not when it equals it.
            switch (slide[3]) {
                case 0:
                    slide[1] -= slide[4];
                    if (slide[1] < slide[2]) {
                        slide[5] = 1;
                    }
                    break;
                case 1:
                    slide[1] += slide[4];
                    if (slide[1] > slide[2]) {
                        slide[5] = 1;
                    }
                    break;
                case 2:
                    slide[0] -= slide[4];
                    if (slide[0] < slide[2]) {
                        slide[5] = 1;
                    }
                    break;
                case 3:
                    slide[0] += slide[4];
                    if (slide[0] > slide[2]) {
                        slide[5] = 1;
                    }
                    break;
                default:
                    break;
            }
        }
        if (slide[5] == 0) {
            return false;
        }
        return true;
    }

    // Breaks text into lines of at most maxWidth pixels; "{...}" is one token, "<...>" tags take no width
    private String[] wrapText(Font font, String[] texts, int maxWidth, boolean avoidLeadingPunctuation) {
        // Reset so that maxLineWidth ends up as the widest line of this call.
        maxLineWidth = 0;
        Vector lines = new Vector();
        for (int index = 0; index < texts.length; index++) {
            String source = texts[index];
            int pos = 0;
            int lastPos = 0;
            if (source.length() != 0) {
                while (pos < source.length()) {
                    int lineWidth = 0;
                    int lastLength = 0;
                    String line = "";
                    while (pos < source.length()) {
                        String token = source.substring(pos, pos + 1);
                        int next = pos + 1;
                        int close;
                        // A brace group is one token that cannot be split, and only its contents,
                        // without the braces, go into the line.
                        if (token.equals("{") && (close = source.indexOf("}", pos)) != -1) {
                            token = source.substring(pos + 1, close);
                            next = close + 1;
                        }
                        int tagEnd;
                        // A tag is copied whole into the line without adding to its width.
                        if (token.equals("<") && (tagEnd = source.indexOf(">", pos)) != -1) {
                            String tag = source.substring(pos, tagEnd + 1);
                            line = new StringBuffer().append(line).append(tag).toString();
                            pos = tagEnd + 1;
                            continue;
                        }
                        int tokenWidth;
                        // The first token that would overflow ends the line; pos stays on that
                        // token so the next line starts with it.
                        if ((tokenWidth = font.stringWidth(token)) + lineWidth > maxWidth) {
                            break;
                        }
                        lineWidth += tokenWidth;
                        line = new StringBuffer().append(line).append(token).toString();
                        lastLength = token.length();
                        lastPos = pos;
                        pos = next;
                    }
                    // When the next line would start with punctuation, the line gives up its last
                    // token so that token and the mark move down together. Example: "abc," where
                    // only "abc" fits becomes "ab" and "c,".
                    if (avoidLeadingPunctuation && pos > 0 && pos < source.length()) {
                        String punctuation = ".,!?:\u3002\uff0c\uff01\uff1f\uff1a";
                        while (pos > 0 && punctuation.indexOf(source.charAt(pos)) != -1) {
                            pos = lastPos;
                            line = line.substring(0, line.length() - lastLength);
                            lastPos--;
                        }
                    }
                    if (lineWidth > maxLineWidth) {
                        maxLineWidth = lineWidth;
                    }
                    lines.addElement(new String(line));
                }
            } else {
                // An empty text still takes one empty line, so blank paragraphs keep their place.
                lines.addElement(new String(""));
            }
        }
        String[] result = new String[lines.size()];
        for (int index = 0; index < result.length; index++) {
            result[index] = new String((String) lines.elementAt(index));
        }
        return result;
    }

    // Adds (equip) or removes the effect of the unit's item, then clamps the stats when adding
    private void applyItem(short[] unit, boolean equip) {
        if (unit[38] == -1) {
            return;
        }
        // A non-negative first entry names the stat slot to change by the second. Example: item 3
        // is {47, 2}, adding 2 ammo.
        if (itemEffects[unit[38]][0] >= 0) {
            if (equip) {
                unit[itemEffects[unit[38]][0]] += itemEffects[unit[38]][1];
            } else {
                unit[itemEffects[unit[38]][0]] -= itemEffects[unit[38]][1];
            }
        } else if (equip) {
            // Item 19 doubles slots 49 and 50 and removes the armour; item 21 adds 500 hull, 50
            // armour and 20 of each crew. Removing reverses this, with item 19 restoring armour to
            // its maximum.
            if (unit[38] == 19) {
                unit[49] *= 2;
                unit[50] *= 2;
                unit[48] = 0;
            } else if (unit[38] == 21) {
                unit[43] += 500;
                unit[48] += 50;
                unit[44] += 20;
                unit[45] += 20;
                unit[46] += 20;
            }
        } else if (unit[38] == 19) {
            unit[49] /= 2;
            unit[50] /= 2;
            unit[48] = (short) getMaxArmor(unit);
        } else if (unit[38] == 21) {
            unit[43] -= 500;
            unit[48] -= 50;
            unit[44] -= 20;
            unit[45] -= 20;
            unit[46] -= 20;
        }
        // Only equipping clamps; the maxima already include the item bonus from getEquipBonus, so
        // the new limits apply at once.
        if (equip) {
            if (unit[43] <= 0) {
                unit[43] = 0;
            } else if (unit[43] > getMaxHull(unit)) {
                unit[43] = (short) getMaxHull(unit);
            }
            if (unit[47] <= 0) {
                unit[47] = 0;
            } else if (unit[47] > getMaxAmmo(unit)) {
                unit[47] = (short) getMaxAmmo(unit);
            }
            if (unit[44] <= 0) {
                unit[44] = 0;
            } else if (unit[44] > getMaxSeamen(unit)) {
                unit[44] = (short) getMaxSeamen(unit);
            }
            if (unit[45] < 0) {
                unit[45] = 0;
            } else if (unit[45] > getMaxCannoneers(unit)) {
                unit[45] = (short) getMaxCannoneers(unit);
            }
            if (unit[46] < 0) {
                unit[46] = 0;
            } else if (unit[46] > getMaxGunmen(unit)) {
                unit[46] = (short) getMaxGunmen(unit);
            }
            if (unit[48] < 0) {
                unit[48] = 0;
                return;
            }
            if (unit[48] > getMaxArmor(unit)) {
                unit[48] = (short) getMaxArmor(unit);
            }
        }
    }

    private void runUnitBehavior(short[] unit) {
        // Only behaviour 3 has a per-frame action; runBattle calls this for the active unit every
        // frame.
        switch (unit[31]) {
            case 3:
                performSpecialAction(unit);
                break;
            default:
                break;
        }
    }

    private void updateMap() {
        // With false this handles only the debug keys.
        handleInput(false);
        // The ending text, the story dialog, an open menu and the capture animation each take the
        // frame in turn, returning early so the chart waits beneath them.
        if (endingLines != null) {
            if (PhoneAnimation.isNodeDone(endingLines)) {
                // Each finished page moves slot 16 to the next line of string table 34; after the
                // last one finishEnding returns to the title.
                if (++endingLines[16] < renderer.stringTables[34].length) {
                    renderer.changeDrawDescPage(endingLines, endingLines[4], 1, 0, -1, 0);
                    return;
                }
                endingLines = null;
                finishEnding();
            }
            return;
        }
        if (dialog != null) {
            if (PhoneAnimation.isNodeDone(dialog)) {
                // Page 5 is the prompt after the story; when it ends the dialog switches to page 6
                // and, when images are loaded per screen, the chart images are loaded.
                if (dialog[4] == 5) {
                    renderer.changeDrawDescPage(dialog, 6, 1, 0, -1, 0);
                    storySlide = null;
                    storyLines = null;
                    if (imagesPerScreen && (introScreen != null || victoryScreen != null)) {
                        System.gc();
                        Runtime.getRuntime().gc();
                        renderer.loadImages(BaseScreen.imageMasks[1]);
                        return;
                    }
                } else {
                    // After page 6 the intro leads into the help book and the victory screen into
                    // the ending text.
                    if (introScreen != null) {
                        openHelp(-1, -1, null, null);
                    } else if (victoryScreen != null) {
                        endingLines = renderer.newDrawDescSized(0, 0, 36, 7, 1, 0, -1, 0, 1);
                    }
                    victoryScreen = null;
                    introScreen = null;
                    dialog = null;
                    storySlide = null;
                    storyLines = null;
                }
            }
            return;
        }
        if (victoryScreen == null && introScreen == null) {
            if (dialogUnit != null) {
                processPendingEvent();
                return;
            }
            if (takenPortIcon != null) {
                // When the capture animation ends, owning 18 ports opens the victory screen.
                if (PhoneAnimation.isNodeDone(takenPortIcon)) {
                    if (allPortsCaptured()) {
                        victoryScreen = renderer.newDrawDesc(0, 0, 36, 1, 1, 0, -1, 0);
                    }
                    takenPortIcon = null;
                }
                return;
            }
            playTrack(1);
            // A pan moves the chart 6 pixels per frame while panSteps counts toward zero. Example:
            // panning from scroll 0 to one of 60 sets panSteps 10, and the chart moves nine times,
            // 54 pixels, because the count reaches zero before the tenth move.
            if (panning) {
                if (panSteps > 0) {
                    panSteps = panSteps - 1;
                } else {
                    panSteps = panSteps + 1;
                }
                if (panSteps != 0) {
                    chartScrollX = panSteps > 0 ? chartScrollX - 6 : chartScrollX + 6;
                    return;
                }
                panning = false;
                return;
            }
            if (raider == null) {
                // fleetMarker slot 16 is 0 while anchored, so the route keys work, and 1 while
                // sailing.
                if (fleetMarker[16] == 0) {
                    handleMenuInput();
                    return;
                }
                if (fleetMarker[16] == 1) {
                    // Each sailing step is one day: the calendar advances, the route's day count
                    // drops and the chart follows the ship.
                    if (!stepAlongPath(fleetMarker, routeDots)) {
                        advanceTimer(1);
                        routeList[routeIndex][1]--;
                        chartScrollX = -getChartScrollX(fleetMarker);
                        return;
                    }
                    // Arrived at the destination
                    fleetMarker[16] = 0;
                    // On arrival the marker snaps to the port's exact position, since integer
                    // steps from buildPathSprites can stop short.
                    fleetMarker[20] = destPort;
                    fleetMarker[1] = portPositions[fleetMarker[20]][0];
                    fleetMarker[2] = portPositions[fleetMarker[20]][1];
                    // A port value of -1 marks a shop and opens it; a hostile port starts its
                    // battle; an own port only reloads the routes. With debugEnabled no scene
                    // change happens.
                    if (portValues[destPort] == -1) {
                        if (!debugEnabled) {
                            checkClearance(10);
                        }
                    } else if (portStates[destPort][0] == 0) {
                        if (!debugEnabled) {
                            checkClearance(2);
                        }
                    } else {
                        fleetMarker[1] = portPositions[fleetMarker[20]][0];
                        fleetMarker[2] = portPositions[fleetMarker[20]][1];
                        routeList = null;
                        routeList = getPortRoutes(fleetMarker[20]);
                        routeDots = null;
                    }
                    if (debugEnabled) {
                        fleetMarker[1] = portPositions[fleetMarker[20]][0];
                        fleetMarker[2] = portPositions[fleetMarker[20]][1];
                        routeList = null;
                        routeList = getPortRoutes(fleetMarker[20]);
                        routeDots = null;
                        return;
                    }
                }
            } else {
                // The chart follows the raider; on arrival it forces a battle when it reached the
                // fleet's port, otherwise the target turns hostile with its starting value and the
                // chart pans back to the fleet.
                chartScrollX = -getChartScrollX(raider);
                if (stepAlongPath(raider, raiderTrail)) {
                    if (raider[16] == fleetMarker[20]) {
                        checkClearance(2);
                    } else {
                        portStates[raider[16]][0] = 0;
                        portStates[raider[16]][2] = portValues[raider[16]];
                        panSteps = (chartScrollX - -getChartScrollX(fleetMarker)) / 6;
                        panning = true;
                    }
                    raider = null;
                    raiderTrail = null;
                }
            }
            return;
        }
        // While the intro or victory screen shows, key 16 or 18 opens the page-5 prompt that leads
        // on.
        if ((isKeyPressed(16) || isKeyPressed(18)) && dialog == null) {
            dialog = renderer.newDrawDesc(0, 0, 36, 5, 1, 0, -1, 0);
        }
    }

    private void updateRandomEvent() {
        // At round nextEvent a decoration sprite appears on a free sea cell; when its animation
        // ends the next one is scheduled ResourceReader.nextInt(5) rounds later.
        if (randomEvent == null && nextEvent == round) {
            randomEvent = spawnRandomSprite();
            return;
        }
        if (randomEvent != null && PhoneAnimation.isNodeDone(randomEvent)) {
            randomEvent = null;
            nextEvent = round + ResourceReader.nextInt(5);
        }
    }

    private void updateMenu() {
        // In a directory up and down move the selection; in a text entry they scroll the visible
        // span.
        if (isKeyPressed(12)) {
            if (bookLayout == null) {
                return;
            }
            if (bookType == 0) {
                stepBack(bookLayout);
                return;
            }
            shrinkSpan(bookLayout);
            return;
        }
        if (isKeyPressed(13)) {
            if (bookLayout == null) {
                return;
            }
            if (bookType == 0) {
                stepForward(bookLayout);
                return;
            }
            growSpan(bookLayout);
            return;
        }
        // Keys 16 and 18 open the selected entry, key 17 goes up one level, and key 11 closes the
        // book at once.
        if (!isKeyPressed(16) && !isKeyPressed(18)) {
            if (isKeyPressed(17)) {
                closeMenu(false);
                return;
            }
            if (isKeyPressed(11)) {
                helpBook = null;
                bookLines = null;
                bookLayout = null;
            }
            return;
        }
        closeMenu(true);
    }

    private void updatePrompt() {
        // Page 8 is a notice closed by key 17 or any key; page 9 is a question where key 17
        // answers no and drops it, and key 16 or 18 sets captionDone for the caller to act on. Any
        // other page is dropped at once.
        switch (captionSprite[4]) {
            case 8:
                if (!isKeyPressed(17) && !isAnyKeyPressed()) {
                    break;
                }
                captionSprite = null;
                caption = null;
                return;
            case 9:
                if (isKeyPressed(17)) {
                    captionSprite = null;
                    caption = null;
                    return;
                }
                if (!isKeyPressed(16) && !isKeyPressed(18)) {
                    break;
                }
                captionDone = true;
                return;
            default:
                captionSprite = null;
                break;
        }
    }

    // Moves the sprite one cell inwards when the acting unit stands on the map border.
    private void nudgeFromEdge(short[] sprite) {
        // The unit's cell is read from activeSprite, so the sprite passed in must belong to the
        // acting unit.
        if (activeSprite[21] == 0) {
            sprite[1] += GameMapManager.cellSize[0];
        } else if (activeSprite[21] == mapManager.gridCountX - 1) {
            sprite[1] -= GameMapManager.cellSize[0];
        }
        if (activeSprite[22] == 0) {
            sprite[2] += GameMapManager.cellSize[1];
            return;
        }
        if (activeSprite[22] == mapManager.gridCountY - 1) {
            sprite[2] -= GameMapManager.cellSize[1];
        }
    }

    private boolean allPortsCaptured() {
        int ownCount = 0;
        // Row 0 is never counted; eighteen own ports among rows 1 to 24 win the campaign.
        for (int row = portStates.length - 1; row > 0; row--) {
            if (portStates[row][0] == 1) {
                ownCount++;
            }
        }
        if (ownCount == 18) {
            return true;
        } else {
            return false;
        }
    }

    private static void resetSlotLists() {
        // Each item flagged 1 in SLOT_TABLE becomes a wheel entry holding its item index, in table
        // order; with sound on, updateSoundMenuItems leaves item 4 shown and item 5 hidden.
        shownTitleItems.removeAllElements();
        waitingSlots.removeAllElements();
        for (int i = 0; i < SLOT_TABLE.length; i++) {
            if (SLOT_TABLE[i] == 1) {
                shownTitleItems.addElement(new int[]{i});
            }
        }
        for (int i = 0; i < lockFlags.length; i++) {
            if (lockFlags[i] == 1) {
                waitingSlots.addElement(new int[]{i});
            }
        }
    }

    private void countWheelSlots() {
        // Counts the title layout layers with draw mode 16 whose low byte of value 3 is 13, the
        // kind drawNodeLayer sends to drawWheel; that count is the number of visible wheel
        // positions.
        titleWheelSlots = 0;
        int length = renderer.getLayerCount(0, 0, 0);
        for (int i = 0; i < length; i++) {
            short[] layer = renderer.getLayer(0, 0, 0, i);
            if (layer != null) {
                short drawMode = renderer.getLayerValue(layer, 0);
                if (drawMode == 16) {
                    short kindAndSub = renderer.getLayerValue(layer, 3);
                    if ((255 & kindAndSub) == 13) {
                        titleWheelSlots++;
                    }
                }
            }
        }
    }

    private boolean setFrameStart(int step) {
        // Pages the title screen only when step matches an entry of waitingSlots, and reports
        // whether it did. With lockFlags as set in the static block the entries are 0 and 1, so a
        // step of -1 returns false and handleCursorInput runs the chosen command.
        for (int i = 0; i < waitingSlots.size(); i++) {
            int[] slot = (int[]) waitingSlots.elementAt(i);
            if (slot[0] == step) {
                moveCursor(step);
                return true;
            }
        }
        return false;
    }

    private void detectHiddenEnemyNearby() {
        // For a living player unit, the first living, still hidden (behaviour 19) side-0 unit
        // within 4 cells of Manhattan distance has its team woken on the next battle frame.
        if (activeSprite[30] == 1) {
            if (!checkDead(activeSprite, true)) {
                for (int i = 0; i <= lastEnemyIndex; i++) {
                    short[] enemy = (short[]) sprites.elementAt(i);
                    if (!checkDead(enemy, true)) {
                        if (enemy[31] == 19) {
                            if (enemy[30] == 0) {
                                if ((Math.abs(enemy[21] - activeSprite[21]) + Math.abs(enemy[22] - activeSprite[22])) <= 4) {
                                    wakeTeam = enemy[33];
                                    wakePending = true;
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private void scheduleRaids() {
        if (portStates != null && raidTimers != null) {
            // A route becomes pending when its origin is not the player's, at least its number of
            // months has passed, it is not pending already, and its target is open and owned by
            // the player; the timer restarts at 0. Example: route {12, 13, 1} fires a month after
            // the last raid.
            for (int i = 0; i < raidRoutes.length; i++) {
                if (portStates[raidRoutes[i][0]][0] != 1) {
                    if (raidTimers[i][0] >= raidRoutes[i][2]) {
                        if (raidTimers[i][1] != 1) {
                            if (portStates[raidRoutes[i][1]][1] != 0) {
                                if (portStates[raidRoutes[i][1]][0] == 1) {
                                    raidTimers[i][1] = 1;
                                    raidTimers[i][0] = 0;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private void selectNextWheelItem() {
        // The selection wraps through all shown items; the highlight moves with it until the last
        // visible slot, after which the items scroll under a fixed highlight.
        prevTitleChoice = titleChoice;
        titleChoice += 1;
        if (titleChoice >= shownTitleItems.size()) titleChoice = 0;
        titleWheelSlot += 1;
        if (titleWheelSlot >= titleWheelSlots) {
            titleWheelSlot = titleWheelSlots - 1;
            if (prevTitleChoice != titleChoice) {
                setFrameStart(-1);
            }
        }
    }

    private void selectPreviousWheelItem() {
        // Mirror of selectNextWheelItem: the highlight stops at slot 0 and the items scroll
        // beneath it.
        prevTitleChoice = titleChoice;
        titleChoice -= 1;
        if (titleChoice < 0) {
            titleChoice = shownTitleItems.size() - 1;
        }
        titleWheelSlot -= 1;
        if (titleWheelSlot < 0) {
            titleWheelSlot = 0;
            if (prevTitleChoice != titleChoice) {
                setFrameStart(-1);
            }
        }
    }

    private void updateSoundMenuItems() {
        // While sound is on, item 4 (turn sound off) is shown and item 5 hidden, and the other way
        // round.
        if (isSoundEnabled()) {
            setSlot(5, 0);
            setSlot(4, 1);
        } else {
            setSlot(5, 1);
            setSlot(4, 0);
        }
    }

    private void updateSeasonalPorts() {
        // The fleet's own port and owned ports are skipped. The inner loop writes the flag for
        // each month of the row until one matches, so a port ends open exactly when the current
        // month is in its row; each opening also refreshes routeList.
        if (portStates == null) return;
        for (int i = 0; i < SEASONAL_PORTS.length; i++) {
            if (fleetMarker[20] == SEASONAL_PORTS[i]) continue;
            if (portStates[SEASONAL_PORTS[i]][0] == 1) continue;
            for (int j = 0; j < seasonMonths[i].length; j++) {
                if (month != seasonMonths[i][j]) {
                    portStates[SEASONAL_PORTS[i]][1] = 0;
                } else {
                    portStates[SEASONAL_PORTS[i]][1] = 1;
                    routeList = getPortRoutes(fleetMarker[20]);
                    break;
                }
            }
        }
    }

    private void awardExperience(short[] mainBody, short[] subBody) {
        // A target without hull or crew counts as sunk (case 0); otherwise a kind-11 actor earns
        // the support amount (case 2) and any other actor case 1. Slot 41 grows by 5 for a sinking
        // and 1 otherwise, capped at 300 unless the item is 18.
        if (subBody[43] <= 0) {
            mainBody[41] += getSpeedFactor(0);
            mainBody[40] += expGainFor(mainBody, subBody, 0);
        } else {
            if (subBody[44] + subBody[45] + subBody[46] == 0) {
                mainBody[41] += getSpeedFactor(0);
                mainBody[40] += expGainFor(mainBody, subBody, 0);
            } else {
                if (mainBody[20] == 11) {
                    mainBody[41] += getSpeedFactor(2);
                    mainBody[40] += expGainFor(mainBody, subBody, 2);
                } else {
                    mainBody[41] += getSpeedFactor(1);
                    mainBody[40] += expGainFor(mainBody, subBody, 1);
                }
            }
        }
        if (mainBody[41] > 300) {
            if (mainBody[38] != 18) {
                mainBody[41] = 300;
            }
        }
        // Reaching the level's levelExp entry raises the level, resets experience and refills
        // armour; at level 20 experience stays at the table value. Example: at level 1, 100
        // experience reaches level 2.
        if (mainBody[40] >= levelExp[mainBody[39]]) {
            if (mainBody[39] == 20) {
                mainBody[40] = levelExp[mainBody[39]];
            } else {
                mainBody[40] = 0;
                setLevel(mainBody, mainBody[39] + 1, false);
                mainBody[48] = (short) getMaxArmor(mainBody);
            }
        }
    }

    private void runStrategyTree(Vector messList) {
        // The search starts at the root, node 0, and applies the best option of each level it
        // passes.
        searchTree(messList, 0);
    }

    private boolean findAttackPosition(short[] mainBody, short[] subBody, int start) {
        // Looks for a free sea cell from which subBody is exactly the action range away, checking
        // rings around mainBody from |range - distance| outward up to the move range. Example:
        // range 2 and a target 3 cells away start at ring 1. A find is stored in planCells and
        // planTargets at index start.
        int xOffset = Math.abs(mainBody[21] - subBody[21]);
        int yOffset = Math.abs(mainBody[22] - subBody[22]);
        int max = Math.abs(getMoveRange(mainBody));
        int mindist = Math.abs(getActionRange(mainBody, start) - xOffset - yOffset);
        while (mindist <= max) {
            Vector pathData = cellsAtDistance(mindist, mainBody);
            actionTarget = subBody;
            if (pathData == null || pathData.size() == 0) {
                goalCell = new int[]{mainBody[21], mainBody[22]};
                return true;
            }
            for (int i = 0; i < pathData.size(); i++) {
                int[] cell = (int[]) pathData.elementAt(i);
                int dx = Math.abs(subBody[21] - cell[0]);
                int dy = Math.abs(subBody[22] - cell[1]);
                int distance = Math.abs(dx + dy);
                if (distance == getActionRange(mainBody, start)) {
                    int occupant = findSprite(mainBody, cell[0], cell[1], 0);
                    if (occupant == -1) {
                        if (!isBlocked(cell[0], cell[1])) {
                            planCells[start] = cell;
                            planTargets[start] = subBody;
                            return true;
                        }
                    }
                }
            }
            mindist++;
        }
        return false;
    }

    private int[] getPortOffset(int from, int to) {
        // Offset from port from to port to in chart pixels.
        short fromX = portPositions[from][0];
        short fromY = portPositions[from][1];
        short toX = portPositions[to][0];
        short toY = portPositions[to][1];
        return new int[]{-(fromX - toX), -(fromY - toY)};
    }

    private int getChartScrollX(short[] manInfo) {
        // Keeps the ship 88 pixels from the left edge, between offsets 0 and 176. Example: x 200
        // gives 112, and the chart is drawn at -112.
        int screenX = 0;
        if (manInfo[1] < 88) screenX = 0;
        else if (manInfo[1] > 264) screenX = 176;
        else screenX = manInfo[1] - 88;
        return screenX;
    }

    private void setScrollTarget(short[] manInfo) {
        int screenX = 0;
        int screenY = 0;
        // The view origin that centres the unit is clamped to the map, then split into whole
        // 20-pixel steps (cellX, cellY) and a remainder (subX, subY) for checkHorizontal and
        // checkVertical. Example: 130 pixels from the current offset give 6 steps and 10 pixels.
        screenX = manInfo[1] - viewHalfWidth;
        if (screenX < 0) screenX = 0;
        else if (screenX + mapManager.viewSize[0] > mapManager.mapSize[0])
            screenX = mapManager.mapSize[0] - mapManager.viewSize[0];
        screenY = manInfo[2] - zero() - viewHalfHeight;
        if (screenY < 0) screenY = 0;
        else if (screenY + mapManager.viewSize[1] > mapManager.mapSize[1])
            screenY = mapManager.mapSize[1] - mapManager.viewSize[1];
        cellX = (screenX - mapManager.offset[0]) / 20;
        subX = (screenX - mapManager.offset[0]) % 20;
        cellY = (screenY - mapManager.offset[1]) / 20;
        subY = (screenY - mapManager.offset[1]) % 20;
    }

    private int getMoveRange(short[] mainBody) {
        int stepNum = 0;
        // The base comes from baseMoves by kind (minus 7 for side 1); a player unit with item 12
        // or 21 gets one more.
        if (mainBody[30] == 1) {
            stepNum = baseMoves[mainBody[20] - 7];
            if (mainBody[38] == 12
                    || mainBody[38] == 21) {
                stepNum += 1;
            }
        } else {
            stepNum = baseMoves[mainBody[20] - 0];
        }
        // Kinds 4 and 11 ignore their crew. For the others a short crew cuts the range: seamen
        // tenths 4 to 7 cost one cell, 1 to 3 two, and 0 stops the ship. Example: 9 of 20 seamen
        // are 4 tenths, turning 4 cells into 3.
        if (mainBody[20] == 4 || mainBody[20] == 11) {
        } else {
            int seamenTenths = mainBody[44] * 10 / getMaxSeamen(mainBody);
            if (seamenTenths <= 7) {
                if (seamenTenths > 3) {
                    stepNum = stepNum - 1;
                } else if (seamenTenths > 0) {
                    stepNum = stepNum - 2;
                } else if (seamenTenths == 0) {
                    stepNum = 0;
                }
            }
            if (stepNum < 0) stepNum = 0;
        }
        return stepNum;
    }

    private int scoreStrikeAttack(short[] mainBody, short[] subBody) {
        // Resistance value plus five times the crew killed; the subtracted term is zero, since
        // getAttackDamage gives 0 for kind 1 when its last argument is false.
        return getResistance(mainBody, 1)
                + getAttackDamage(mainBody, subBody, 1, true) * 5
                - 0
                - getAttackDamage(mainBody, subBody, 1, false) * 5;
    }

    private int scoreCannonAttack(short[] mainBody, short[] subBody) {
        // Same shape as scoreStrikeAttack for cannon fire (kind 0).
        return getResistance(mainBody, 0)
                + getAttackDamage(mainBody, subBody, 0, true) * 5
                - 0
                - getAttackDamage(mainBody, subBody, 0, false) * 5;
    }

    private int scoreBoardingAttack(short[] mainBody, short[] subBody) {
        // A boarding whose counter would take the attacker's whole crew scores -1, which
        // pickAttackTarget never picks, since a candidate must beat -1.
        if (getAttackDamage(subBody, mainBody, 2, false) >= mainBody[44] + mainBody[45] + mainBody[46]) {
            return -1;
        }
        return getResistance(mainBody, 2)
                + getAttackDamage(mainBody, subBody, 2, true) * 5
                - 0
                - getAttackDamage(subBody, mainBody, 2, false) * 5;
    }

    private boolean isStrategyOptionAvailable(int key) {
        // Checking a leaf calls pickAttackTarget or pickSupplyTarget, which also fills the scores
        // getStrategyOptionScore reads, so this must run first. The fallbacks 1124 and 2124 come
        // last in their chains and are available only when none of the three siblings found a
        // target.
        switch (key) {
            case 11:
                return true;
            case 21:
                return true;
            case 111:
                return true;
            case 112:
                return true;
            case 211:
                return true;
            case 212:
                return true;
            case 1121:
                if (activeSprite[45] <= 0) return false;
                if (activeSprite[47] <= 0) return false;
                if (!pickAttackTarget(activeSprite, 0, 0)) return false;
                return true;
            case 1122:
                if (activeSprite[45] + activeSprite[44] + activeSprite[46] <= 0) return false;
                if (!pickAttackTarget(activeSprite, 2, 0)) return false;
                return true;
            case 1123:
                if (activeSprite[44] <= 0) return false;
                if (!pickAttackTarget(activeSprite, 1, 0)) return false;
                return true;
            case 1124:
                if (strikeFound[0] == true) {
                    return false;
                } else if (strikeFound[1] == true) {
                    return false;
                } else if (strikeFound[2] == true) {
                    return false;
                } else {
                    return true;
                }
            case 2121:
                if (!pickSupplyTarget(activeSprite, 0)) {
                    return false;
                }
                return true;
            case 2122:
                if (!pickSupplyTarget(activeSprite, 1)) {
                    return false;
                }
                return true;
            case 2123:
                if (!pickSupplyTarget(activeSprite, 2)) {
                    return false;
                }
                return true;
            case 2124:
                if (supportFound[0] == true) {
                    return false;
                } else if (supportFound[1] == true) {
                    return false;
                } else if (supportFound[2] == true) {
                    return false;
                } else {
                    return true;
                }
        }
        return true;
    }

    private int getStrategyOptionScore(int key) {
        // 99999 makes an option win outright; 111 and 112 split on canRetreat, and 211 and 212 on
        // whether the supply ship has crew left.
        switch (key) {
            case 11:
                return 99999;
            case 21:
                return 99999;
            case 111:
                if (canRetreat(activeSprite)) return 99999;
                else return 0;
            case 112:
                if (canRetreat(activeSprite)) return 0;
                else return 99999;
            case 211:
                if (activeSprite[45] + activeSprite[44] + activeSprite[46] <= 0) return 99999;
                return -1;
            case 212:
                if (activeSprite[45] + activeSprite[44] + activeSprite[46] <= 0) return -1;
                return 99999;
            case 1121:
                return strikeScores[0];
            case 1122:
                // Boarding is kind index 2 and strikes index 1, so 1122 and 1123 read those
                // entries.
                return strikeScores[2];
            case 1123:
                return strikeScores[1];
            case 1124:
                return 99999;
            case 2121:
                return supportScores[0];
            case 2122:
                return supportScores[1];
            case 2123:
                return supportScores[2];
            case 2124:
                return 99999;
        }
        return -1;
    }

    private void applyStrategyOption(int key) {
        // Turns the chosen option into goalCell, actionTarget and aiAction for runState; the
        // attack and support leaves reuse the cell and target found while scoring.
        switch (key) {
            case 11:
                return;
            case 21:
                return;
            case 111:
                actionTarget = findNearestAlly(activeSprite);
                goalCell = new int[]{actionTarget[21], actionTarget[22]};
                aiAction = 0;
                return;
            case 112:
                return;
            case 211:
                actionTarget = findNearestEnemy(activeSprite);
                goalCell = new int[]{actionTarget[21], actionTarget[22]};
                aiAction = 0;
                return;
            case 212:
                return;
            case 1121:
                actionTarget = planTargets[0];
                goalCell = planCells[0];
                aiAction = 3;
                return;
            case 1122:
                actionTarget = planTargets[2];
                goalCell = planCells[2];
                aiAction = 1;
                return;
            case 1123:
                actionTarget = planTargets[1];
                goalCell = planCells[1];
                aiAction = 2;
                return;
            case 1124:
                actionTarget = findNearestEnemy(activeSprite);
                goalCell = new int[]{actionTarget[21], actionTarget[22]};
                aiAction = 4;
                break;
            case 2121:
                actionTarget = planTargets[3];
                goalCell = planCells[3];
                aiAction = 5;
                return;
            case 2122:
                actionTarget = planTargets[4];
                goalCell = planCells[4];
                aiAction = 6;
                return;
            case 2123:
                actionTarget = planTargets[5];
                goalCell = planCells[5];
                aiAction = 7;
                return;
            case 2124:
                actionTarget = findNearestEnemy(activeSprite);
                goalCell = new int[]{actionTarget[21], actionTarget[22]};
                aiAction = 4;
                break;
        }
    }

    private void scoreStrategyNode(Vector reservedData, int i) {
        // The score goes into node slot 4; an unavailable option scores -1 and so never beats a
        // sibling that scored 0 or more.
        int[] node = (int[]) reservedData.elementAt(i);
        int key = node[0];
        boolean available = isStrategyOptionAvailable(key);
        int score = -1;
        if (available) {
            score = getStrategyOptionScore(key);
        }
        node[4] = score;
    }

    private boolean findSupplyPosition(short[] mainBody, short[] subBody, int start) {
        int xOffset = Math.abs(mainBody[21] - subBody[21]);
        int yOffset = Math.abs(mainBody[22] - subBody[22]);
        // The start and end rings are equal, so only the ring |1 - distance| around the supplier
        // is searched; finds go into plan entries 3 to 5.
        int max = Math.abs(getSupplyRange() - xOffset - yOffset);
        int mindist = Math.abs(getSupplyRange() - xOffset - yOffset);
        while (mindist <= max) {
            Vector pathData = cellsAtDistance(mindist, mainBody);
            actionTarget = subBody;
            if (pathData == null || pathData.size() == 0) {
                goalCell = new int[]{mainBody[21], mainBody[22]};
                return true;
            }
            for (int i = 0; i < pathData.size(); i++) {
                int[] cell = (int[]) pathData.elementAt(i);
                int dx = Math.abs(subBody[21] - cell[0]);
                int dy = Math.abs(subBody[22] - cell[1]);
                int distance = Math.abs(dx + dy);
                if (distance == getSupplyRange()) {
                    int occupant = findSprite(mainBody, cell[0], cell[1], 0);
                    if (occupant == -1) {
                        if (!isBlocked(cell[0], cell[1])) {
                            planCells[3 + start] = cell;
                            planTargets[3 + start] = subBody;
                            return true;
                        }
                    }
                }
            }
            mindist++;
        }
        return false;
    }

    private static short[] copyUnit(short[] mainBody) {
        // A new array with every slot copied, so the copy can be changed apart from the original.
        short[] subBody = new short[mainBody.length];
        for (int i = mainBody.length - 1; i >= 0; i--) {
            subBody[i] = mainBody[i];
        }
        return subBody;
    }

    private static int[] newStrategyNode(int key, int parent) {
        // Node layout: {key, parent index, next sibling, first child, score}, with -1 for no link.
        int[] node = new int[5];
        node[0] = key;
        node[1] = parent;
        node[2] = -1;
        node[3] = -1;
        return node;
    }

    private Vector newStrategyTree(int key) {
        // The root has no parent; insertNode adds the children.
        Vector< int[] > returnVector = new Vector< int[] >();
        returnVector.addElement(newStrategyNode(key, -1));
        return returnVector;
    }

    // Builds a diamond-shaped grid whose rows shrink by two cells away from the centre row.
    private static boolean[][] newDiamondGrid(int center) {
        // A range of 0 gives a single cell.
        if (center == 0) {
            return new boolean[][]{{false}};
        }
        // Example: center 2 gives rows of length 1, 3, 5, 3 and 1, so cell (dx, dy) exists exactly
        // when |dx| + |dy| <= 2.
        boolean[][] grid = new boolean[center * 2 + 1][];
        grid[center] = new boolean[(center) * 2 + 1];
        int lowerLength = center * 2 - 1;
        for (int row = center + 1; row < center * 2 + 1; row++) {
            grid[row] = new boolean[lowerLength];
            lowerLength -= 2;
        }
        int upperLength = center * 2 - 1;
        for (int row = center - 1; row >= 0; row--) {
            grid[row] = new boolean[upperLength];
            upperLength -= 2;
        }
        return grid;
    }

    // Collects the cells lying exactly mindist steps away from the body's cell.
    private static Vector cellsAtDistance(int mindist, short[] mainBody) {
        Vector returnVector = new Vector();
        // dx grows toward the middle row and shrinks after it, adding the two cells at +dx and
        // -dx. Example: mindist 2 gives the 8 cells of the ring, and the top and bottom rows add
        // one cell each.
        int dy = -mindist;
        int dx = 0;
        for (; dy <= mindist; ) {
            if (dy != -mindist && dy != mindist) {
                returnVector.addElement(new int[]{mainBody[21] + dx, mainBody[22] + dy});

                returnVector.addElement(new int[]{mainBody[21] - dx, mainBody[22] + dy});
            } else {
                returnVector.addElement(new int[]{mainBody[21], mainBody[22] + dy});
            }

            dy++;
            if (dy <= 0) dx++;
            else dx--;
        }

        return returnVector;
    }

    private void buildCombatStrategyTree() {
        // Root 11 with children 111 (retreat to a supply ship) and 112 (fight); 112 holds the
        // leaves 1121 cannon, 1122 boarding, 1123 strike and 1124 approach.
        warshipTree = newStrategyTree(11);
        insertNode(warshipTree, 0, 111);
        insertNode(warshipTree, 0, 112);
        int index = warshipTree.size() - 1;
        insertNode(warshipTree, index, 1121);
        insertNode(warshipTree, index, 1122);
        insertNode(warshipTree, index, 1123);
        insertNode(warshipTree, index, 1124);
    }

    private void buildSupplyStrategyTree() {
        // Root 21 with children 211 and 212; 212 holds the leaves 2121 crew, 2122 ammo, 2123
        // repair and 2124 approach.
        supplyShipTree = newStrategyTree(21);
        insertNode(supplyShipTree, 0, 211);
        insertNode(supplyShipTree, 0, 212);
        int index = supplyShipTree.size() - 1;
        insertNode(supplyShipTree, index, 2121);
        insertNode(supplyShipTree, index, 2122);
        insertNode(supplyShipTree, index, 2123);
        insertNode(supplyShipTree, index, 2124);
    }

    private short[] createBody(int column, int row, int x, int y, int behaviour, int kind, int page, int node, int direction,
                              int side, int level) {
        // The unit is placed at cell (column, row) plus the in-cell pixel offset; kinds 4 and 11
        // get a shorter body than other kinds.
        int extraFields = 0;
        if (kind == 11 || kind == 4) extraFields = 35;
        else extraFields = 44;
        short[] body = renderer.newDrawDescSized(column * GameMapManager.cellSize[0] + x, row * GameMapManager.cellSize[1] + y, node, page, direction, 0, -1, 0, extraFields);
        body[20] = (short) kind;
        body[39] = (short) level;
        body[21] = (short) column;
        body[22] = (short) row;
        body[23] = (short) x;
        body[24] = (short) y;
        body[31] = (short) behaviour;
        body[30] = (short) side;
        // Slot 36, the turn state, starts at 6 and slot 34 at 1.
        body[36] = 6;
        body[34] = 1;
        return body;
    }

    private int scoreAttackTarget(short[] mainBody, short[] subBody, int i) {
        // Index 0 is cannon, 1 strike and 2 boarding, matching the kind numbers of
        // getAttackDamage.
        if (i == 0) return scoreCannonAttack(mainBody, subBody);
        else if (i == 2) return scoreBoardingAttack(mainBody, subBody);
        else if (i == 1) return scoreStrikeAttack(mainBody, subBody);
        else return -1;
    }

    private short[] killCrew(short[] mainBody, int losses) {
        // Takes losses from the crew in slots 44 to 46 and returns {seamen, cannoneers, gunmen,
        // 0}, leaving slot 3 for the caller's hull damage. Up to 100 random splits are tried,
        // where cannoneer and gunmen losses are drawn below their counts and seamen take the rest;
        // a split is kept when that rest fits.
        int totalNum = losses;
        int oldTotalNum = totalNum;
        int deadSea = 0;
        int deadGun = 0;
        int attempts = 0;
        int deadCannoneers = 0;
        if (totalNum == 0) {
            return new short[]{0, 0, 0, 0};
        }
        // Losses at least equal to the whole crew kill everyone and report the old counts.
        if (totalNum >= mainBody[45] + mainBody[46] + mainBody[44]) {
            short[] numInfo = new short[4];
            numInfo[0] = mainBody[44];
            numInfo[1] = mainBody[45];
            numInfo[2] = mainBody[46];
            mainBody[45] = 0;
            mainBody[46] = 0;
            mainBody[44] = 0;
            if (debugEnabled) System.out.print("Dead total number bigger than the boat have,everyBody dead!s");
            return numInfo;
        }
        boolean fitted = false;
        do {
            if (mainBody[45] <= 0) deadCannoneers = 0;
            else deadCannoneers = ResourceReader.nextInt(mainBody[45]);
            if (mainBody[46] <= 0) deadGun = 0;
            else deadGun = ResourceReader.nextInt(mainBody[46]);
            deadSea = oldTotalNum - deadCannoneers - deadGun;
            attempts++;
            if (deadSea >= 0 && deadSea <= mainBody[44]) {
                fitted = true;
                break;
            }
            if (attempts > 100) {
                fitted = false;
                break;
            }
        } while (fitted == false);

        // Example of the fallback: 5 losses against 3 cannoneers and 1 gunman take 3, then 1, then
        // 1 seaman.
        if (!fitted) {
            // No random split fitted: take cannoneers first, then gunmen, then seamen.
            deadCannoneers = 0;
            deadSea = 0;
            deadGun = 0;
            while (totalNum > 0) {
                if (mainBody[45] - deadCannoneers > 0) {
                    deadCannoneers++;
                    totalNum--;
                } else {
                    if (mainBody[46] - deadGun > 0) {
                        deadGun++;
                        totalNum--;
                    } else {
                        if (mainBody[44] - deadSea > 0) {
                            deadSea++;
                            totalNum--;
                        } else {
                            break;
                        }
                    }
                }
                if (totalNum <= 0) {
                    break;
                }
            }
        }
        mainBody[45] -= deadCannoneers;
        mainBody[46] -= deadGun;
        mainBody[44] -= deadSea;
        short[] numInfo = new short[4];
        numInfo[0] = (short) deadSea;
        numInfo[1] = (short) deadCannoneers;
        numInfo[2] = (short) deadGun;

        if (debugEnabled) {
            debugMessage = "Alloc Man End:SeaMan=" + deadSea + " GunMan=" + deadGun
                    + " Cannoneer=" + deadCannoneers;
        }
        return numInfo;
    }

    public final void saveRecord() {
        try {
            ResourceReader.saveSettings(this.settings);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void checkClearance(int state) {
        // State 10 opens the shop at the fleet's port, 2 starts a battle, and 1 returns to the
        // title; all of them drop the chart descriptors, which resetLevel rebuilds.
        if (state == 10) {
            prepareShop(fleetMarker[20]);
        } else if (state == 2) {
            if (raider == null) {
                // With a raider present, destPort and the battle map come from the raider's slot
                // 20, which createTileSprite set to the raid's origin port.
                startLevel(portStages[fleetMarker[20]], false);
            } else {
                destPort = raider[20];
                startLevel(portStages[raider[20]], false);
                needsRedraw = true;
            }
        } else {
            if (state == 1) {
                loadAssets();
            }
        }
        portPositions = null;
        raider = null;
        destCursor = null;
        bgFar = null;
        bgMid = null;
        portBox = null;
        routeList = null;
        routeDots = null;
        raiderTrail = null;
    }

    private void closeDialog() {
        // Drops the dialog and what it showed, so the next openDialog and layout pass start
        // afresh.
        dialogUnit = null;
        dialogLayout = null;
        enemyUnit = null;
        dialogLines = null;
        saveLabels = null;
        System.gc();
        return;
    }

    private void releaseSprites() {
        sprites = null;
        currentSprite = null;
        System.gc();
        Runtime.getRuntime().gc();
        return;
    }

  private void clearCaches() {
    // Drops the shop's descriptors and text layouts when the shop is left.
    itemOffer = null;
    tileCache = null;
    hintLines = null;
    hintLayout = null;
    selectedShip = null;
    shipOffer = null;
    tipsLayout = null;
    welcomeLines = null;
    backdrop = null;
    shopCaption = null;
    System.gc();
    Runtime.getRuntime().gc();
  }

  private void strikeTarget(short[] stats, short[] stats2) {
    // A unit with item 16 and a higher level than its target has a 10 percent chance to take all
    // its crew and hull at once.
    short[] losses;
    if (stats[38] == 16 && stats[39]
            > stats2[39] && ResourceReader.nextInt(100)
            < 10) {
      short[] allLost = killCrew(stats2, stats2[44]
              + stats2[46] + stats2[45]);
      allLost[3] = stats2[43];
      stats2[43] = 0;
      addSpriteRow(stats2, allLost, 4);

    } else {
      // Otherwise seamen-based crew damage kills crew, armour drops by the attacker's
      // getResistance value (slot 54), and hull drops by getWeaponDamage; all losses go into one
      // popup row.
      int damage = getAttackDamage(stats, stats2, 1, true);
      losses = killCrew(stats2, damage);
      stats2[48] -= getResistance(stats, 1);
      damage = getWeaponDamage(stats, stats2, 1);
      stats2[43] -= damage;
      losses[3] = (short) damage;
      addSpriteRow(stats2, losses, 4);
    }
    if (stats2[48] < 0) {
      stats2[48] = 0;
    }
  }

  private void strikeRanged(short[] stats, short[] stats2) {
    // Cannon fire: crew losses from the cannoneers, hull damage, and armour cut by slot 51. The
    // caller pays the ammo.
    short[] losses = killCrew(stats2, getAttackDamage(stats, stats2, 0, true));
    int damage = getWeaponDamage(stats, stats2, 0);
    stats2[43] -= damage;
    stats2[48] -= getResistance(stats, 0);
    if (stats2[48] < 0) {
      stats2[48] = 0;
    }
    losses[3] = (short) damage;
    addSpriteRow(stats2, losses, 4);
  }

  private void finishTurn(short[] stats) {
    // Unless it carries item 17, a withdrawing unit halves crew, hull and ammo, rounding up, and
    // becomes hidden (behaviour 19). Example: 7 seamen become 4. In every case it is marked as
    // acted.
    if (stats[38] != 17) {
      stats[44] = (short) ((stats[44] + 1) / 2);
      stats[46] = (short) ((stats[46] + 1) / 2);
      stats[45] = (short) ((stats[45] + 1) / 2);
      stats[43] = (short) ((stats[43] + 1) / 2);
      stats[47] = (short) ((stats[47] + 1) / 2);
      stats[31] = 19;
    }
    stats[37] = 1;
    setTurnAction(stats, 2, 2);
    commandCrossOpen = false;
  }

  private void runTitleCommand(int mode) {
    // Mode 0 starts a new game with the intro, 1 opens the load dialog, 2 and 3 open a dialog of
    // table 7 under a chosen heading, 4 and 5 switch sound off and on and save the setting, 6
    // saves and exits.
    if (0 == mode) {
      introScreen = renderer.newDrawDesc(0, 0, 36, 0, 2, 0, -1, 0);
      introOverlay = renderer.newDrawDesc(0, 0, 36, 2, 2, 0, -1, 0);
      playTrack(4);
      resetLevel(true);
    } else if (1 == mode) {
      loadHints();
      openDialog(3, -1);
    } else if (3 == mode) {
      renderer.stringTables[0][0] = renderer.stringTables[0][2];
      openDialog(7, 2);
    } else if (2 == mode) {
      renderer.stringTables[0][0] = renderer.stringTables[0][1];
      openDialog(7, 1);
    } else if (mode == 6) {
      ResourceReader.saveSettings(settings);
      exitScreen();
    } else if (4 == mode) {
      setSlot(5, 1);
      setSlot(4, 0);
      resetSlotLists();
      setSoundEnabled(false);
      settings = ResourceReader.setIntField(settings, 0, getSoundSetting());
      ResourceReader.saveSettings(settings);
    } else if (5 == mode) {
      setSlot(5, 0);
      setSlot(4, 1);
      resetSlotLists();
      setSoundEnabled(true);
      settings = ResourceReader.setIntField(settings, 0, getSoundSetting());
      ResourceReader.saveSettings(settings);
    }
  }

  private void moveCursor(int direction) {
    // Direction -1 pages the title screen back and 1 forward; other values do nothing.
    if (direction == -1) {
      renderer.changeDrawDescPage(titleScreen, -1, 1, 0, -1,
              0);
      return;
    }

    if (direction == 1) {
      renderer.changeDrawDescPage(titleScreen, 1, 1, 0, -1,
              0);
    }
  }

  private void useWeapon(short[] stats, short[] stats2) {
    // Side-2 units and sunk units are not hit.
    if (stats2[30] == 2 || checkDead(stats2, true)) {
      return;
    }
    // Kind 6 kills crew equal to twice the active unit's level, unless the target carries item 23;
    // other kinds take hull of (15 * level - slot 41 / 2) / 3, not below 0. Example: level 4 with
    // slot 41 at 20 gives (60 - 10) / 3 = 16.
    if (stats[20] == 6) {
      if (stats2[38] != 23) {
        short[] losses = killCrew(stats2, activeSprite[39] * 2);
        addSpriteRow(stats2, losses, 4);
      }
    } else {
      int damage = ((activeSprite[39] * 15) - stats2[41] / 2) / 3;
      if (damage < 0) {
        damage = 0;
      }
      stats2[43] -= damage;
      if (stats2[43] <= 0) {
        stats2[43] = 0;
      }
      short[] losses = new short[4];
      losses[3] = (short) damage;
      addSpriteRow(stats2, losses, 4);
    }
    checkDead(stats2, false);
  }

  private void spawnEnemy() {
    // Launches at most one raider: the first pending route, while no capture animation plays,
    // becomes a chart sprite sailing from origin to target in four steps, the chart pans to it,
    // and the route's timer and flag are reset.
    if (raider == null && raidTimers != null) {
      for (int idx = 0; idx < raidTimers.length; idx++) {
        if (raidTimers[idx][1] != 0) {
          if (takenPortIcon == null) {
            raider = createTileSprite(raidRoutes[idx][0],
                    raidRoutes[idx][1]);
            raiderTrail = new Vector();
            raiderTrail = buildPathSprites(raider, raidRoutes[idx][0],
                    raidRoutes[idx][1], 4);
            panSteps = (chartScrollX - -getChartScrollX(raider))
                    / 6;
            panning = true;
            raidTimers[idx][1] = 0;
            raidTimers[idx][0] = 0;
            if (debugEnabled) {
              debugMessage = raidRoutes[idx][0]
                      + "攻击" + raidRoutes[idx][1];
            }
            break;
          }
        }
      }
    }
  }

  private void transferAmmo(short[] stats, short[] stats2) {
    int shortfall;
    // The receiver takes what it is missing, limited by the supplier's ammo. Example: 5 missing
    // against 3 available moves all 3.
    if ((shortfall = getAmmoShortfall(stats2)) > stats[47]) {
      stats2[47] += stats[47];
      stats[47] = 0;
    } else {
      stats2[47] += shortfall;
      stats[47] -= shortfall;
    }
  }

  private void restoreStats(short[] basespirit, short[] spirit) {
    // Repairs hull by 50 + 12 * level + slot 41 of the supplier and armour by twice its level,
    // both capped at the receiver's maximum.
    spirit[43] += getRepairAmount(basespirit, 43);
    spirit[48] += getRepairAmount(basespirit, 48);
    if (spirit[43] > getMaxHull(spirit)) {
      spirit[43] = (short) getMaxHull(spirit);
    }
    if (spirit[48] > getMaxArmor(spirit)) {
      spirit[48] = (short) getMaxArmor(spirit);
    }
  }

  private void transferCrew(short[] stats, short[] stats2) {
    // Each crew type gives at most getCrewSupply, limited by what the supplier has. If that would
    // empty the supplier, one seaman, else one gunman, else one cannoneer is held back; the
    // receiver then takes only as many as it has room for.
    int supply = getCrewSupply(stats);
    int seamenRoom = getMaxSeamen(stats2) - stats2[44];
    int cannoneerRoom = getMaxCannoneers(stats2) - stats2[45];
    int gunmenRoom = getMaxGunmen(stats2) - stats2[46];
    int seamenGiven = (supply > stats[44] ? stats[44] : supply);
    int cannoneersGiven = (supply > stats[45] ? stats[45] : supply);
    int gunmenGiven = (supply > stats[46] ? stats[46] : supply);
    if (stats[44] + stats[45] + stats[46]
            <= seamenGiven + gunmenGiven + cannoneersGiven) // 补给船至少留一名船员
    {
      if (seamenGiven >= 1) {
        seamenGiven--;
      } else if (gunmenGiven >= 1) {
        gunmenGiven--;
      } else if (cannoneersGiven >= 1) {
        cannoneersGiven--;
      }
    }
    if (seamenGiven >= seamenRoom) {
      stats2[44] += seamenRoom;
      stats[44] -= seamenRoom;
    } else {
      stats2[44] += seamenGiven;
      stats[44] -= seamenGiven;
    }
    if (cannoneersGiven >= cannoneerRoom) {
      stats2[45] += cannoneerRoom;
      stats[45] -= cannoneerRoom;
    } else {
      stats2[45] += cannoneersGiven;
      stats[45] -= cannoneersGiven;
    }
    if (gunmenGiven >= gunmenRoom) {
      stats2[46] += gunmenRoom;
      stats[46] -= gunmenRoom;
    } else {
      stats2[46] += gunmenGiven;
      stats[46] -= gunmenGiven;
    }
    if (debugEnabled) {
      debugMessage = "补给完成";
    }
  }

  private void exchangeDamage(short[] aggressor, short[] defender) {
    // Boarding: the defender loses (7 * gunmen + slot 41) / 10 crew and strikes back with half
    // that formula from its own values. Example: 10 gunmen and slot 41 of 0 deal 7 and take 3
    // back. Kinds 4 and 11 do not strike back, and item 14 quadruples the counter.
    int damage = getAttackDamage(aggressor, defender, 2, true);
    short[] defenderLosses = killCrew(defender, damage);
    int counterDamage = getAttackDamage(defender, aggressor, 2, false);
    if (defender[20] == 4
            || defender[20] == 11) {
      counterDamage = 0;
    }
    if (defender[38] == 14) {
      counterDamage *= 4;
    }
    short[] aggressorLosses = killCrew(aggressor, counterDamage);
    // Popups appear only when the attacker dealt damage.
    if (damage != 0) {
      buildSpriteGroup(defender, defenderLosses, 4, aggressor, aggressorLosses, 4);
    }
    if (debugEnabled) {
      debugMessage = "我方损失=" + counterDamage + " 敌方损失=" + damage;
    }
  }

  private void drawEffectIfFacing(Graphics g, int direction, int posX, int posY,
          int facing, int f, short[] draw) {
    // Facing direction d with f 18 draws the effect, and facing -d with f 17 draws it mirrored, so
    // one layer index serves both sides.
    if ((direction == -facing && f == 17) || (direction == facing && f == 18)) {
      //效果与方向有关
      renderer.drawFrameAt(g, draw, posX, posY);
    }
  }

  private void drawCursor(Graphics g, int x, int y, int f) {
    // Cell to screen: cell times cell size, plus the standing point, minus the view offset.
    int drawX = x * GameMapManager.cellSize[0] + cellAnchorX - mapManager.offset[0];
    int drawY = y * GameMapManager.cellSize[1] + cellAnchorY - mapManager.offset[1];
    short[] draw = renderer.newDrawDesc(0, 0, 23,
            f, 1, 0, -1, 0);
    renderer.drawFrameAt(g, draw, drawX, drawY);
  }

  private void beginTurn(short[] stats) {
    // Ends the unit's turn: busy2 makes finishLoad pick the next unit, and slot 36 goes back to 6.
    busy2 = true;
    stats[36] = 6;
    endTurnPending = true;
    // A visible unit of side 0 or 1 shows its acted page; a finished kind-6 unit restarts its idle
    // page.
    if (stats[30] != 2 && stats[31] != 19
            && stats[31] != 26) {
      setTurnAction(stats, 2, 2);
    } else if (stats[20] == 6 && PhoneAnimation.isNodeDone(stats)) {
      renderer.changeDrawDescPage(stats, 0, 1, 0, -1, 0);
    }
    // Item 23 hits every other non-side-2 unit on the 3 by 3 cells around the carrier, through a
    // threat zone body created once; drawing that zone sets endTurnPending again when it ends.
    if (stats[38] == 23) {
      // 对周围的单位造成伤害
      for (int fy = -1; fy <= 1; fy++) {
        for (int fx = -1; fx <= 1; fx++) {
          int neighbour;
          if ((neighbour = findSprite(null, stats[21] + fy,
                  stats[22] + fx, 0)) != -1
                  && neighbour != sprites.indexOf(stats)
                  && ((short[]) sprites.elementAt(neighbour))[30] != 2) {
            if (threatZone == null) {
              threatZone = createBody(stats[21], stats[22], stats[23], stats[24],
                      9, 6, 1, 15, 1, 2, stats[39]);
            }
            useWeapon(threatZone, (short[]) sprites.elementAt(neighbour));
            endTurnPending = false;
          }
        }
      }
    } else if (stats[38] == 15
            && !checkDead(stats, true)) {
      // Item 15 repairs 10 hull and adds one of each crew per turn, each capped at its maximum.
      stats[43] += 10;
      if (stats[43] > getMaxHull(stats)) {
        stats[43] = (short) getMaxHull(stats);
      }
      if (++stats[44] > getMaxSeamen(stats)) {
        stats[44] = (short) getMaxSeamen(stats);
      }
      if (++stats[45] > getMaxCannoneers(stats)) {
        stats[45] = (short) getMaxCannoneers(stats);
      }
      if (++stats[46] > getMaxGunmen(stats)) {
        stats[46] = (short) getMaxGunmen(stats);
      }
    }
    if (!battleWon && !battleLost) {
      afterUnitTurn(stats);
    }
    // canAct is true when no wake is pending and every side-0 unit is sunk: the battle is won with
    // a fixed reward of 1000.
    if (canAct()) {
      battleWon = true;
      battleReward = getReward(null);
      banner = renderer.newDrawDescSized(0, 0, 33,
              2, 2, 0, -1, 0, 1);
      banner[16] = 10;
      money += battleReward;
      playTrack(5);
      return;
    }
    // A lost flagship or a stage's round limit ends the battle as lost.
    if (isStageOver(battlePort)) {
      battleLost = true;
      playTrack(4);
      return;
    }
  }

  private boolean searchTree(Vector strategyTree, int idx) {
    // Scores this node, then recurses along its sibling chain, so a whole level is scored in chain
    // order before choosing. That order matters: the fallback leaves read the found flags set by
    // the siblings before them.
    int[] node = (int[]) strategyTree.elementAt(idx);
    scoreStrategyNode(strategyTree, idx);

    int child = node[2];
    // 该点是子树点,则继续搜索
    if (child != -1) {
      return searchTree(strategyTree, child);
    } // 该点是叶子点
    else {
      // 准备树的初始化点
      int[] sibling;
      int firstSibling;
      // At the last sibling the search goes back to the first child of the parent, or to the root
      // itself, and keeps the highest score; ties keep the earlier node.
      if (node[1] == -1) //根节点就是叶子
      {
        sibling = node;
        firstSibling = idx;
      } else {
        sibling = (int[]) strategyTree.elementAt(node[1]);
        sibling = (int[]) strategyTree.elementAt(sibling[3]);
        firstSibling = ((int[]) strategyTree.elementAt(node[1]))[3];
      }
      int maxIdx = firstSibling;
      int maxValue = sibling[4];
      int siblingIndex;
      // 准备寻找实施值最大的改层
      while (sibling[2] != -1) {
        siblingIndex = sibling[2]; //准备另一条子树root
        sibling = (int[]) strategyTree.elementAt(sibling[2]);//另一条子树root
        if (sibling[4] > maxValue) {
          maxIdx = siblingIndex;
          maxValue = sibling[4];
        }
      }
      // 没有找到解
      if (maxIdx == -1 && debugEnabled) {
        debugMessage = "策略树调试计算错误(搜寻改层实施值最大的节点)。";
        debugMessage = "错误发生在父节点为:" + firstSibling;
      }
      // The chosen option is applied at once, then the search descends into its children, if any.
      sibling = (int[]) strategyTree.elementAt(maxIdx);
      applyStrategyOption(sibling[0]);
      if (sibling[3] == -1) {
        return true;
      }
      return searchTree(strategyTree, sibling[3]);
    }
  }

  private int[] findFreeTile(short[] src, int centerX, int centerY) {
    int x, y, radius;
    // 由近到远搜索周围一圈圈的空格
    for (radius = 1; radius <= 3; radius++) {
      for (y = -radius; y <= radius; y++) {
        for (x = -radius; x <= radius; x++) {
          if (((Math.abs(x) < radius ? 1 : 0)
                  & (Math.abs(y) < radius ? 1 : 0))
                  != 0) {
            continue;
          }
          if (findSprite(src, centerX + x, centerY + y, 0) == -1) {
            return new int[]{centerX + x, centerY + y};
          }
        }
      }
    }
    return null;
  }

  public final void update() {
    // Dispatches one frame: the help book takes priority, then the current game state. Errors are
    // caught and put into debugMessage so the frame loop keeps running.
    try {
      if (paused) {
        return;
      }
      if (helpBook != null) {
        updateMenu();
      } else if (GameSettings.gameState == 2) {
        runBattle();
      } else if (GameSettings.gameState == 9) {
        updateMap();
      } else if (10 == GameSettings.gameState) {
        runUnlock();
      } else if (1 == GameSettings.gameState) {
        handleCursorInput();
      }
    } catch (Exception ex) {
      debugMessage = ex.getMessage();
    }
    return;
  }

  private static int getResistance(short[] spirit, int kind) {
    int resistance;
    // Kind 0 uses slot 51 and kind 1 slot 54; boarding has none.
    switch (kind) {
      case 0:
        resistance = spirit[51];
        break;
      case 1:
        resistance = spirit[54];
        break;
      case 2:
        resistance = 0;
        break;
      default:
        resistance = 0;
        break;
    }
    if (debugEnabled) {
      debugMessage = "对防御的影响值:" + resistance;
    }
    return resistance;
  }

  private int getWeaponDamage(short[] spirit1, short[] spirit2, int kind) {
    int damage = 0;
    switch (kind) {
      // Hull damage: the crew strength in percent scales (attack - 2 * armour + slot 41 / 3).
      // Example: 15 of 20 cannoneers give 75; slot 50 at 60, armour 10 and slot 41 at 30 give (60
      // - 20 + 10) * 75 / 100 = 37.
      case 0:
        damage = 100 * spirit1[45]
                / getMaxCannoneers(spirit1);
        damage = (spirit1[50] - (spirit2[48] * 2)
                + (spirit1[41] / 3)) * damage / 100;
        break;
      case 1:
        damage = 100 * spirit1[44]
                / getMaxSeamen(spirit1);
        damage = (spirit1[53] - (spirit2[48] * 2)
                + (spirit1[41] / 3)) * damage / 100;
        break;
      case 2:
        damage = 0;
        break;
      default:
        damage = 0;
        break;
    }
    if (debugEnabled) {
      debugMessage = "对耐久的影响值:" + damage;
    }
    if (damage > 0) {
      return damage;
    } else {
      return 0;
    }
  }

  private int getAttackDamage(short[] spirit1, short[] spirit2, int kind, boolean damage_reflect) {
    int damage = 0;
    // Crew damage: like getWeaponDamage with half the armour and slot 41 / 20, only when
    // damage_reflect is set; boarding uses gunmen, divided by 10 when attacking and 20 when
    // striking back.
    switch (kind) {
      case 0:
        if (damage_reflect) {
          damage = 100 * spirit1[45]
                  / getMaxCannoneers(spirit1);
          damage = (spirit1[49] - (spirit2[48] / 2)
                  + (spirit1[41] / 20)) * damage / 100;
        }
        break;
      case 1:
        if (damage_reflect) {
          damage = 100 * spirit1[44]
                  / getMaxSeamen(spirit1);
          damage = (spirit1[52] - (spirit2[48] / 2)
                  + (spirit1[41] / 20)) * damage / 100;
        }
        break;
      case 2:
        if (damage_reflect) {
          damage = (spirit1[46] * 7 + spirit1[41]) / 10;
        } else {
          damage = (spirit1[46] * 7 + spirit1[41]) / 20;
        }
        break;
      default:
        damage = 0;
        break;
    }
    if (damage > 0) {
      return damage;
    } else {
      return 0;
    }
  }

  private static int getMaxHp(short[] stats) {
    // Kind k and k + 7 share a formula, so one hull class has the same values on both sides.
    // Example: kind 0 at level 3 has 70 + 10 = 80. Only expGainFor uses it.
    switch (stats[20]) {
      case 0:
      case 7:
        return 70 + (stats[39] - 1) * 5;
      case 1:
      case 8:
        return 40 + (stats[39] - 1) * 6;
      case 2:
      case 9:
        return 25 + (stats[39] - 1) * 5;
      case 3:
      case 10:
        return 25 + (stats[39] - 1) * 5;
      case 4:
      case 11:
        return 30 + (stats[39] - 1) * 5;
      default:
        break;
    }
    return 0;
  }

  private int getMaxCannoneers(short[] stats) {
    // Example: kind 0 at level 3 holds 20 + 8 = 28 cannoneers plus any item bonus.
    switch (stats[20]) {
      case 0:
      case 7:
        return 20 + (stats[39] - 1) * 4
                + getEquipBonus(stats, 45);
      case 1:
      case 8:
        return 20 + (stats[39] - 1) * 4
                + getEquipBonus(stats, 45);
      case 2:
      case 9:
        return 10 + (stats[39] - 1) * 2
                + getEquipBonus(stats, 45);
      case 3:
      case 10:
        return 5 + (stats[39] - 1)
                + getEquipBonus(stats, 45);
      case 4:
      case 11:
        return 30 + (stats[39] - 1) * 5
                + getEquipBonus(stats, 45);
      default:
        break;
    }
    return -1;
  }

  private int getMaxAmmo(short[] stats) {
    // Example: kind 0 at level 3 holds 8 + 6 = 14 ammo; kind 4 at level 4 holds 20 + 1 = 21.
    switch (stats[20]) {
      case 0:
      case 7:
        return 8 + (stats[39] - 1) * 3
                + getEquipBonus(stats, 47);
      case 1:
      case 8:
        return 12 + (stats[39] - 1) / 2
                + getEquipBonus(stats, 47);
      case 2:
      case 9:
        return 6 + (stats[39] - 1) / 5
                + getEquipBonus(stats, 47);
      case 3:
      case 10:
        return 3 + (stats[39] - 1)
                + getEquipBonus(stats, 47);
      case 4:
      case 11:
        return 20 + (stats[39] - 1) / 3
                + getEquipBonus(stats, 47);
      default:
        break;
    }
    return -1;
  }

  private int getMaxHull(short[] stats) {
    // Example: kind 0 at level 3 has 400 + 80 = 480 hull plus any bonus, 500 more with item 21.
    switch (stats[20]) {
      case 0:
      case 7:
        return 400 + (stats[39] - 1) * 40
                + getEquipBonus(stats, 43);
      case 1:
      case 8:
        return 150 + (stats[39] - 1) * 25
                + getEquipBonus(stats, 43);
      case 2:
      case 9:
        return 250 + (stats[39] - 1) * 35
                + getEquipBonus(stats, 43);
      case 3:
      case 10:
        return 130 + (stats[39] - 1) * 20
                + getEquipBonus(stats, 43);
      case 4:
      case 11:
        return 200 + (stats[39] - 1) * 25
                + getEquipBonus(stats, 43);
      default:
        break;
    }
    return -1;
  }

  private int getMaxArmor(short[] stats) {
    // Example: kind 0 at level 1 has 5 armour, while kinds 1 to 4 start at 0.
    switch (stats[20]) {
      case 0:
      case 7:
        return 5 + (stats[39] - 1) * 5
                + getEquipBonus(stats, 48);
      case 1:
      case 8:
        return (stats[39] - 1) * 3
                + getEquipBonus(stats, 48);
      case 2:
      case 9:
        return (stats[39] - 1) * 5
                + getEquipBonus(stats, 48);
      case 3:
      case 10:
        return (stats[39] - 1) * 2
                + getEquipBonus(stats, 48);
      case 4:
      case 11:
        return stats[39] - 1
                + getEquipBonus(stats, 48);
      default:
        break;
    }
    return -1;
  }

  private int getMaxGunmen(short[] stats) {
    // Example: kind 3 at level 2 holds 20 + 4 = 24 gunmen.
    switch (stats[20]) {
      case 0:
      case 7:
        return 20 + (stats[39] - 1) * 4
                + getEquipBonus(stats, 46);
      case 1:
      case 8:
        return 10 + (stats[39] - 1) * 2
                + getEquipBonus(stats, 46);
      case 2:
      case 9:
        return 5 + (stats[39] - 1)
                + getEquipBonus(stats, 46);
      case 3:
      case 10:
        return 20 + (stats[39] - 1) * 4
                + getEquipBonus(stats, 46);
      case 4:
      case 11:
        return 30 + (stats[39] - 1) * 5
                + getEquipBonus(stats, 46);
      default:
        break;
    }
    return -1;
  }

  private int getMaxSeamen(short[] stats) {
    // Example: kind 1 at level 5 holds 5 + 4 = 9 seamen.
    switch (stats[20]) {
      case 0:
      case 7:
        return 20 + (stats[39] - 1) * 4
                + getEquipBonus(stats, 44);
      case 1:
      case 8:
        return 5 + (stats[39] - 1)
                + getEquipBonus(stats, 44);
      case 2:
      case 9:
        return 20 + (stats[39] - 1) * 4
                + getEquipBonus(stats, 44);
      case 3:
      case 10:
        return 10 + (stats[39] - 1) * 2
                + getEquipBonus(stats, 44);
      case 4:
      case 11:
        return 30 + (stats[39] - 1) * 5
                + getEquipBonus(stats, 44);
      default:
        break;
    }
    return -1;
  }

  private int getEquipBonus(short[] stats, int kind) {
    // A player unit's item adds its amount to the stat it names; item 21 adds 500 hull, 50 armour
    // and 20 to any other stat on either side.
    if (stats[30] == 1 && stats[38] != -1
            && itemEffects[stats[38]][0] >= 0
            && itemEffects[stats[38]][0] == kind) {
      return itemEffects[stats[38]][1];
    }
    if (stats[38] == 21) {
      if (kind == 43) {
        return 500;
      } else if (kind == 48) {
        return 50;
      } else {
        return 20;
      }
    }
    return 0;
  }

	private int[][] getPortRoutes(int startPortType) {
		// Keeps the open neighbours of the start port as {port, days}: 134 becomes port 1 at 6
		// days. routeIndex follows destPort into the new list and falls back to 0 when out of
		// range.
		int[][] candidates = new int[portLinks[startPortType].length][2];
		int legalCount = 0;
		for (int i = 0; i < candidates.length; i++) {
			int n = portLinks[startPortType][i] >> 7;
			if (portStates == null || portStates[n][1] != 0) {
				candidates[i][0] = n;
				candidates[i][1] = portLinks[startPortType][i] % 128;
				legalCount++;
				if (debugEnabled) {
					debugMessage = new StringBuffer().append("Port:").append(candidates[i][0]).append("  Distance:").append(candidates[i][1])
							.toString();
				}
			} else {
				candidates[i][0] = -1;
			}
		}
		int[][] routes = new int[legalCount][2];
		for (int i = 0, k = 0; i < candidates.length && k < routes.length; i++) {
			if (candidates[i][0] != -1) {
				routes[k][0] = candidates[i][0];
				routes[k][1] = candidates[i][1];
				if (routes[k][0] == destPort) {
					routeIndex = k;
				}
				k++;
			}
		}
		if (routeIndex >= routes.length) {
			routeIndex = 0;
		}
		if (debugEnabled) {
			debugMessage = new StringBuffer().append("TOTAL CAN SELECT=").append(candidates.length).append(", 实际可用：").append(routes.length)
					.toString();
		}
		return routes;
	}

	private int expGainFor(short[] actor, short[] subActor, int parmNo) {
		int exp = 0;
		int multiplier = 1;
		// A player unit with item 8 earns double.
		if (actor[30] == 1 && actor[38] == 8) {
			multiplier = 2;
		}
		// parmNo selects the situation the experience is awarded for
		switch (parmNo) {
			case 0:
				// Integer division gives whole fifths or tenths of the level gap. Example: a level
				// 5 actor against a level 3 target worth 80 gets 80 * (1 - 0) = 80. A negative
				// result becomes 1 in the first branch.
				if (actor[40] - subActor[40] > 0) {
					exp = getMaxHp(subActor) * (1 - (actor[39] - subActor[39]) / 5);
					if (exp < 0) {
						exp = 1;
					}
				} else {
					exp = getMaxHp(subActor) * (1 - (actor[39] - subActor[39]) / 10);
				}
				break;
			case 1:
				// A hit that does not sink earns a sixth of the sinking amount.
				exp = expGainFor(actor, subActor, 0) / 6;
				break;
			case 2:
				exp = 7 + actor[39];
				break;
		}
		if (debugEnabled) {
			debugMessage = new StringBuffer().append("获得经验值:").append(exp * multiplier).append(" 修正值：").append(multiplier).toString();
		}
		return exp * multiplier;
	}

	private static int adjacencyScore(int x, int y, int tx, int ty) {
		// 1 for an orthogonal neighbour, 2 for a diagonal one, -1 otherwise; the path search moves
		// only orthogonally, so it adds 1 per step.
		if (x - tx <= 1 && x - tx >= -1 && y - ty <= 1 && y - ty >= -1) {
			if (x == tx && y != ty || x != tx && y == ty) {
				return 1;
			} else {
				return 2;
			}
		}
		return -1;
	}

	private int[] findFreeNeighbor(int x, int y, int dis) {
		// Scans columns and rows from dis before the centre to dis * 2 - 1 after it, skipping the
		// centre, and takes the first sea cell that is free and not yet handed out; the cell is
		// recorded in effects2.
		for (int i = x - dis; i < x + dis * 2; i++) {
			for (int j = y - dis; j < y + dis * 2; j++) {
				if (i != x || j != y) {
					if (!isBlocked(i, j)) {
						if (!containsCell(effects2, i, j)) {
							if (findSprite(null, i, j, 0) == -1) {
								effects2.addElement(new int[] { i, j });
								return new int[] { i, j };
							}
						}
					}
				}
			}
		}
		return null;
	}

	// compares cell coordinates, since int[] equality is by identity
	private static boolean containsCell(Vector cells, int x, int y) {
		for (int k = 0; k < cells.size(); k++) {
			Object cell = cells.elementAt(k);
			if (cell instanceof int[] && ((int[]) cell)[0] == x && ((int[]) cell)[1] == y) {
				return true;
			}
		}
		return false;
	}

	private static int manhattanDistance(int fromX, int fromY, int toX, int toY) {
		return Math.abs(fromX - toX) + Math.abs(fromY - toY);
	}

	public final int getMinRange() {
		return 0;
	}

	private int getReward(short[] attacker) {
		// 1000 for a won battle, 50 per level of a sunk unit.
		if (attacker == null) {
			return 1000;
		}
		return 50 * attacker[39];
	}

	private static int compareDirections(int from[], int to[]) {
		// 3 right, 2 left, 1 down, 0 up, matching the directions moveSprite stores in slot 25.
		if (to[0] > from[0]) {
			return 3;
		} else if (to[0] < from[0]) {
			return 2;
		} else if (to[1] > from[1]) {
			return 1;
		}
		return 0;
	}

	private short[] findNearestEnemy(short[] s) {
		// Visible units of another side, leaving out side 2; the first of equally near units is
		// kept. null when none exists.
		short[] nearestEnemy = null;
		int nearestDist = Integer.MAX_VALUE;
		for (int i = 0; i < sprites.size(); i++) {
			short[] other = (short[]) sprites.elementAt(i);
			if (s[30] != other[30] && other[31] != 19 && other[31] != 26 && other[30] != 2) {
				int dist = manhattanDistance(s[21], s[22], other[21], other[22]);
				if (dist < nearestDist) {
					nearestEnemy = other;
					nearestDist = dist;
				}
			}
		}
		return nearestEnemy;
	}

	private short[] findNearestAlly(short[] s) {
		// Visible supply ships (kind 4) of the same side, which is where a retreating unit heads.
		short[] nearestAlly = null;
		int nearestDist = Integer.MAX_VALUE;
		for (int i = 0; i < sprites.size(); i++) {
			short[] other = (short[]) sprites.elementAt(i);
			if (s[30] == other[30] && other[31] != 19 && other[31] != 26 && other[20] == 4) {
				int dist = manhattanDistance(s[21], s[22], other[21], other[22]);
				if (dist < nearestDist) {
					nearestAlly = other;
					nearestDist = dist;
				}
			}
		}
		return nearestAlly;
	}

	private void advanceTurn() {
		if (battleLost) {
			return;
		}
		if (battleWon) {
			return;
		}
		// Steps actingIndex through sprites: side 0 goes through indices up to lastEnemyIndex,
		// then side 2 up to lastNeutralIndex, then a new round returns control to the player.
		while (true) {
			actingIndex++;
			if (phase == 2) {
				if (lastNeutralIndex < 0 || actingIndex > lastNeutralIndex) {
					actingIndex = -1;
					phase = 1;
					actionCount = 0;
					clearFlags2();
					selectNextTarget();
					setTurnState(1, 2);
					round++;
					// Every tenth round a day passes on the calendar.
					if (round % 10 == 0) {
						advanceTimer(1);
					}
					banner = renderer.newDrawDescSized(0, 0, 33, 10, 2, 0, -1, 0, 1);
					banner[16] = 10;
					return;
				}
			} else if (phase == 0) {
				if (actingIndex > lastEnemyIndex) {
					actingIndex = -1;
					phase = 2;
					continue;
				}
			} else if (phase == 1) {
				// In the player phase selectNextTarget picks the unit; when none is left it sets
				// actingIndex to -1 and the loop moves on to side 0.
				selectNextTarget();
				if (actingIndex == -1) {
					phase = 0;
					continue;
				}
			}
			short[] unit = (short[]) sprites.elementAt(actingIndex);
			// Phase 0 stops only at visible side-0 units and phase 2 only at side-2 units; other
			// units are skipped.
			if ((phase != 0 || unit[30] != 1 && unit[30] != 2 && unit[31] != 19)
					&& (phase != 2 || unit[30] != 1 && unit[30] != 0)) {
				return;
			}
		}
	}

	private int typeTagOf(Object tab2) {
		// The order matters: a container must match exactly one tag, and anything else gets
		// TYPE_NONE.
		if (tab2 instanceof byte[]) {
			return TYPE_BYTE;
		} else if (tab2 instanceof short[]) {
			return TYPE_SHORT;
		} else if (tab2 instanceof int[]) {
			return TYPE_INT;
		} else if (tab2 instanceof byte[][]) {
			return TYPE_BYTE_2D;
		} else if (tab2 instanceof short[][]) {
			return TYPE_SHORT_2D;
		} else if (tab2 instanceof int[][]) {
			return TYPE_INT_2D;
		} else if (tab2 instanceof Vector) {
			return TYPE_VECTOR;
		} else if (tab2 instanceof String) {
			return TYPE_STRING;
		}
		return TYPE_NONE;
	}

	private Vector buildPathSprites(short[] piece, int from, int desc, int steps) {
		// Splits the chart line between two ports into equal steps, stores the per-step offset in
		// slots 17 and 18 and the count in 19 for stepAlongPath, and returns one dot per step plus
		// one at the end. Integer division drops the rest: 50 pixels in 4 steps move 12 each.
		Vector vector = new Vector();
		if (from == desc) {
			return vector;
		}
		int x = portPositions[from][0];
		int y = portPositions[from][1];
		short endX = portPositions[desc][0];
		short endY = portPositions[desc][1];
		int[] offset = getPortOffset(from, desc);
		short stepX = (short) (offset[0] / steps);
		short stepY = (short) (offset[1] / steps);
		piece[17] = stepX;
		piece[18] = stepY;
		piece[19] = (short) steps;
		for (int i = 0; i < steps; i++) {
			x += stepX;
			y += stepY;
			vector.addElement(renderer.newDrawDesc(x, y, 3, 9, 2, 0, -1, 0));
		}
		vector.addElement(renderer.newDrawDesc(endX, endY, 3, 9, 2, 0, -1, 0));
		return vector;
	}

	private static short[][] buildTerrainTable() {
		// State 2 for ports valued -1, 1 for value 0, else 0 (hostile); every port starts open
		// except the seasonal ones. The loop stops before index 0, so SEASONAL_PORTS[0] starts
		// open.
		short[][] spTable = new short[25][3];
		for (int i = 0; i < spTable.length; i++) {
			spTable[i][2] = portValues[i];
			spTable[i][0] = 0;
			spTable[i][1] = 1;
			if (spTable[i][2] == -1) {
				spTable[i][0] = 2;
			} else if (spTable[i][2] == 0) {
				spTable[i][0] = 1;
			}
			for (int j = SEASONAL_PORTS.length - 1; j > 0; j--) {
				if (SEASONAL_PORTS[j] == i) {
					spTable[i][1] = 0;
					break;
				}
			}
		}
		return spTable;
	}

	private static int zero() {
		return 0;
	}

	private int getMoveRangeOf(short[] defender2) {
		return getMoveRange(defender2);
	}

	private int getAmmoShortfall(short[] defender) {
		// Ammo the receiver can still take.
		return getMaxAmmo(defender) - defender[47];
	}

	private static int getRepairAmount(short[] unit, int statId) {
		// Example: a level 3 supplier with slot 41 at 20 repairs 50 + 36 + 20 = 106 hull and 6
		// armour.
		if (statId == 43) {
			return 50 + unit[39] * 12 + unit[41];
		} else if (statId == 48) {
			return 2 * unit[39];
		}
		return 0;
	}

	private int getCrewSupply(short[] attacker2) {
		// Example: level 3 and slot 41 of 30 give 9 + 2 = 11 crew per type; item 20 doubles it to
		// 22.
		int ret = 0;
		if (attacker2[38] == 20) {
			ret = (attacker2[39] * 3 + attacker2[41] / 15) * 2;
		} else {
			ret = attacker2[39] * 3 + attacker2[41] / 15;
		}
		return ret;
	}

	private void randomizeCursor(short[] s) {
		// Each axis gets a random sign and a random offset from ResourceReader.nextInt(5); callers
		// repeat until the cell lies on the map.
		if (ResourceReader.nextInt(100) < 50) {
			goalCell[0] = s[21] + ResourceReader.nextInt(5);
		} else {
			goalCell[0] = s[21] - ResourceReader.nextInt(5);
		}
		if (ResourceReader.nextInt(100) < 50) {
			goalCell[1] = s[22] + ResourceReader.nextInt(5);
		} else {
			goalCell[1] = s[22] - ResourceReader.nextInt(5);
		}
	}

	private static int getSpeedFactor(int i) {
		// 5 for a sinking, 1 for other actions.
		return 0 == i ? 5 : 1;
	}

	private static int getDefaultStep() {
		return 1;
	}

	private Vector floodReachable(short[] actor, int startX, int startY, int maxMove, boolean passAllies, boolean passEnemies,
			boolean crossLand) {
		// node: x, y, remaining move
		Vector nodes = new Vector();
		nodes.addElement(new int[] { startX, startY, maxMove });
		int size = 0;
		// Breadth-first flood from the start, storing {x, y, moves left} per cell; size is the
		// index of the last node added, so the loop ends when no new node is left to expand.
		for (int i = 0; i <= size; i++) {
			int[] parent = (int[]) nodes.elementAt(i);
			for (int k = 0; k < 4; k++) {
				int nextX = parent[0] + dirDx[k];
				int nextY = parent[1] + dirDy[k];
				int remaining = parent[2] - getDefaultStep();
				// existed looks among the nodes not yet expanded and existedNearest among those
				// already expanded, which are never revisited.
				int existed = indexOfNodeFrom(nextX, nextY, i, size, nodes);
				int existedNearest = indexOfNode(nextX, nextY, i, nodes);
				if (crossLand || !isBlocked(nextX, nextY)) {
					// Occupied cells block unless passing is allowed: findSprite type 0 finds any
					// unit, 2 one of another side, 1 one of the same side.
					if (!passEnemies && !passAllies) {
						if (findSprite(actor, nextX, nextY, 0) != -1) {
							continue;
						}
					} else if (!passEnemies && passAllies) {
						if (findSprite(actor, nextX, nextY, 2) != -1) {
							continue;
						}
					} else if (!passAllies && passEnemies && findSprite(actor, nextX, nextY, 1) != -1) {
						continue;
					}
					// A cell already waiting keeps the lower count of moves left instead of being
					// added twice.
					if (remaining >= 0 && existedNearest <= -1) {
						if (existed > -1) {
							int[] node = (int[]) nodes.elementAt(existed);
							if (remaining < node[2]) {
								node[2] = remaining;
							}
						} else {
							size++;
							nodes.addElement(new int[] { nextX, nextY, remaining });
						}
					}
				}
			}
		}
		return nodes;
	}

	private boolean[][] markReachable(short[] actor, int range, Vector path) {
		// Marks each reached cell at its offset from the unit; the grid is as large as the range,
		// so cells outside it are ignored by setCell.
		boolean[][] reachable = newDiamondGrid(range);
		for (int i = 0; i < path.size(); i++) {
			int[] pos = (int[]) path.elementAt(i);
			int dx = pos[0] - actor[21];
			int dy = pos[1] - actor[22];
			setCell(reachable, dx, dy, true);
		}
		return reachable;
	}

	private void tracePath(short[] actor, Vector path, boolean[][] reachable, boolean enemyTile) {
		pathWaypoints = new Vector();
		// findPath returns the target first and the start last, so the walk goes backwards from
		// the element after the start. Each step becomes a pixel waypoint with the direction from
		// the previous cell.
		int i = path.size() - 1;
		int[] enemyPos = null;
		while (--i != -1) {
			int[] curNode = (int[]) path.elementAt(i);
			int[] nextNode = (int[]) path.elementAt(i + 1);
			// Steps outside the reachable grid end the walk there.
			if (!isWalkable(reachable, curNode[0] - actor[21], curNode[1] - actor[22])) {
				break;
			}
			// An occupied cell ends the walk unless enemyTile allows it; the last free cell
			// becomes the point to turn back from.
			if (!enemyTile && findSprite(actor, curNode[0], curNode[1], 0) != -1) {
				enemyPos = nextNode;
				break;
			}
			int[] waypoint = new int[3];
			waypoint[0] = curNode[0] * cellScale[0] + cellAnchorX;
			waypoint[1] = curNode[1] * cellScale[1] + cellAnchorY;
			waypoint[2] = compareDirections(nextNode, curNode);
			pathWaypoints.addElement(waypoint);
		}
		// The unit then takes a path from that point back toward its start, or toward the nearest
		// free cell to the start when the start is blocked, so it does not stop on an occupied
		// cell.
		if (enemyPos != null) {
			int[] start = (int[]) path.elementAt(0);
			boolean crossLand = isStarting();
			pathResult = findPath(actor, enemyPos[0], enemyPos[1], start[0], start[1], 100, false, false, crossLand);
			if (pathResult == null) {
				int[] freeNode = findFreeTile(actor, start[0], start[1]);
				if (freeNode == null) {
					return;
				}
				pathResult = findPath(actor, enemyPos[0], enemyPos[1], freeNode[0], freeNode[1], 100, false, false, crossLand);
				if (pathResult == null) {
					return;
				}
			}
			for (i = pathResult.size() - 2; i >= 0; i--) {
				int[] curNode = (int[]) pathResult.elementAt(i);
				int[] nextNode = (int[]) pathResult.elementAt(i + 1);
				if (!isWalkable(reachable, curNode[0] - actor[21], curNode[1] - actor[22])) {
					return;
				}
				int[] waypoint = new int[3];
				waypoint[0] = curNode[0] * cellScale[0] + cellAnchorX;
				waypoint[1] = curNode[1] * cellScale[1] + cellAnchorY;
				waypoint[2] = compareDirections(nextNode, curNode);
				pathWaypoints.addElement(waypoint);
			}
		}
	}

	private int lengthOfArray(int type, Object tab, int index) {
		// Length of one row of a table, as needed when colTo is -1.
		if (type == TYPE_BYTE_2D) {
			return ((byte[][]) tab)[index].length;
		} else if (type == TYPE_SHORT_2D) {
			return ((short[][]) tab)[index].length;
		} else if (type == this.TYPE_INT_2D) {
			return ((int[][]) tab)[index].length;
		} else if (type == TYPE_VECTOR) {
			return ((short[]) ((Vector) tab).elementAt(index)).length;
		}
		return -1;
	}

	private int getActionRange(short[] s, int kind) {
		// Side 0 reads the table at kind and side 1 at kind minus 7; side 2 units reach 1.
		int animType = 0;
		if (s[30] == 0) {
			animType = s[20] - 0;
		} else if (s[30] == 1) {
			animType = s[20] - 7;
		} else {
			return 1;
		}
		if (kind == 0) {
			// Item 13 adds one to cannon range. Example: kind 7 on side 1 reaches 4 with cannon
			// and 1 with strikes.
			return actionRanges[0][animType] + (s[38] == 13 ? 1 : 0);
		} else if (kind == 1) {
			return actionRanges[1][animType];
		}
		return 1;
	}

	private int scoreSupport(short[] attacker2, short[] defender2, int mode) {
		// Mode 1 scores ammo, mode 2 missing hull, mode 0 missing crew; ammo and crew count what
		// the supplier can actually give, times 5. Example: 8 missing ammo against 3 in stock
		// scores 15.
		if (mode == 1) {
			int v = getMaxAmmo(defender2) - defender2[47];
			if (attacker2[47] < v) {
				v = attacker2[47];
			}
			return v * 5;
		} else if (mode == 2) {
			return getMaxHull(defender2) - defender2[43];
		} else if (mode == 0) {
			int v = getMaxCannoneers(defender2) + getMaxGunmen(defender2) + getMaxSeamen(defender2) - defender2[46] - defender2[45] - defender2[44];
			if (attacker2[46] + attacker2[45] + attacker2[44] < v) {
				v = attacker2[46] + attacker2[45] + attacker2[44];
			}
			return v * 5;
		}
		return -1;
	}

	private static int getSupplyRange() {
		return 1;
	}

	private boolean canRetreat(short[] attacker2) {
		// Retreat is refused when hasEnemies is false, or when hull is at least 30 per level and
		// crew at least 5 per level. Example: level 4 keeps fighting with 120 hull and 20 crew.
		if ((attacker2[43] >= 30 * attacker2[39] && attacker2[44] + attacker2[45] + attacker2[46] >= 5 * attacker2[39]) || false == hasEnemies) {
			return false;
		}
		return true;
	}

	private Vector findPath(short[] actor, int curX, int curY, int targetX, int targetY, int maxMove, boolean passAllies, boolean passEnemies,
			boolean crossLand) {
		// No path is returned when start and target are the same, or when the start is occupied
		// and units may not be passed.
		if (curX == targetX && curY == targetY) {
			return null;
		}
		if (!passAllies && !passEnemies && findSprite(actor, curX, curY, 0) != -1) {
			return null;
		}
		Vector open = new Vector();
		Vector closed = new Vector();
		// node: x, y, parent index in closed, F, G, unused
		int[] startNode = new int[6];
		// Node slots: x, y, index of the parent in closed, F = G + estimate, G = steps so far.
		startNode[0] = curX;
		startNode[1] = curY;
		startNode[3] = manhattanDistance(curX, curY, targetX, targetY);
		startNode[4] = 0;
		startNode[5] = 0;
		startNode[2] = 0;
		open.addElement(startNode);
		int breakTimes = -1;
		// The open list is kept sorted by falling F, so its last element is the best node;
		// breakTimes only counts rounds for the debug message.
		while (true) {
			breakTimes++;
			if (open.size() == 0) {
				// 无法找到通路
				debugMessage = new StringBuffer().append("****:").append(breakTimes).toString();
				return null;
			}
			int[] currentNode = (int[]) open.lastElement();
			// 将该节点放入到close列表
			closed.addElement(currentNode);
			// 将该节点从open列表中去除
			open.removeElementAt(open.size() - 1);
			// 寻找当前节点的所有邻接节点
			for (int i = 0; i < 4; i++) {
				// 获得邻接节点：
				int x = currentNode[0] + dirDx[i];
				int y = currentNode[1] + dirDy[i];
				// With crossLand land cells are allowed; otherwise only sea cells are searched.
				// The target cell may be occupied, so an attacker can path onto its target's cell.
				if (crossLand || !isBlocked(x, y)) {
					if (!passAllies && !passEnemies && (x != targetX || y != targetY)) {
						if (findSprite(actor, x, y, 0) != -1) {
							continue;
						}
					} else if (!passAllies && passEnemies && (x != targetX || y != targetY)) {
						if (findSprite(actor, x, y, 1) != -1) {
							continue;
						}
					} else if (passAllies && !passEnemies && (x != targetX || y != targetY)) {
						if (findSprite(actor, x, y, 2) != -1) {
							continue;
						}
					}
					// 在两个列表中寻找，如果都找不到，则加入到open列表
					int[] adjacentNodeInClosedXY = null;
					// A linear search over the closed list; cost grows with the square of the
					// nodes searched.
					for (int j = 0; j < closed.size(); j++) {
						int[] closedNode = (int[]) closed.elementAt(j);
						if (closedNode[0] == x && closedNode[1] == y) {
							adjacentNodeInClosedXY = closedNode;
							break;
						}
					}
					if (adjacentNodeInClosedXY == null) {
						// 在closed列表中没有找到，那么在open列表中寻找
						int[] adjacentNodeInOpen = null;
						for (int k = 0; k < open.size(); k++) {
							int[] on = (int[]) open.elementAt(k);
							if (on[0] == x && on[1] == y) {
								adjacentNodeInOpen = on;
								break;
							}
						}
						if (adjacentNodeInOpen != null) {
							// 如果在open列表中找到了，那么判断如果G1小于G2则刷新
							int G1 = adjacencyScore(currentNode[0], currentNode[1], x, y) + currentNode[4];
							// A cheaper route to a waiting node updates its G, parent and F,
							// keeping the same estimate.
							if (G1 < adjacentNodeInOpen[4]) {
								int forF = adjacentNodeInOpen[3] - adjacentNodeInOpen[4];
								adjacentNodeInOpen[4] = G1;
								adjacentNodeInOpen[2] = closed.size() - 1;
								if (adjacentNodeInOpen[2] == -1) {
									System.gc();
								}
								adjacentNodeInOpen[3] = G1 + forF;
							}
						} else {
							// 如果在open列表中找不到，那么放入到open列表,然后按照F指数大小，放到open列表合适的地方
							int[] pNode = new int[6];
							// A new node is inserted before every node with a lower or equal F, so
							// it keeps the order and the last element stays the cheapest.
							pNode[0] = x;
							pNode[1] = y;
							pNode[2] = closed.size() - 1;
							pNode[4] = adjacencyScore(currentNode[0], currentNode[1], x, y) + currentNode[4];
							pNode[3] = pNode[4] + manhattanDistance(x, y, targetX, targetY);
							pNode[5] = 0;
							boolean flagno = false;
							int pos;
							for (pos = open.size() - 1; pos >= 0; pos--) {
								int[] oNodeTemp = (int[]) open.elementAt(pos);
								if (oNodeTemp[3] > pNode[3]) {
									flagno = true;
									break;
								}
							}
							if (flagno) {
								open.insertElementAt(pNode, pos + 1);
							}
							if (!flagno) {
								open.insertElementAt(pNode, 0);
							}
							// maxMove caps the size of the open list rather than the path length,
							// so large open areas give up early.
							if (open.size() > maxMove) {
								// 无法找到通路
								return null;
							}
							// 如果该节点恰好是目标节点，结束程序
							if (x == targetX && y == targetY) {
								// Reaching the target rebuilds the path through the parent links,
								// from the target back to the start, which tracePath expects.
								Vector cPath = new Vector();
								int[] p2 = new int[2];
								p2[0] = pNode[0];
								p2[1] = pNode[1];
								cPath.addElement(p2);
								for (int ii = pNode[2]; p2[0] != curX || p2[1] != curY;) {
									int[] closeNode = (int[]) closed.elementAt(ii);
									p2 = new int[2];
									p2[0] = closeNode[0];
									p2[1] = closeNode[1];
									cPath.addElement(p2);
									ii = closeNode[2];
									if (ii == -1) {
										break;
									}
								}
								debugMessage = new StringBuffer().append("*****:").append(breakTimes).toString();
								return cPath;
							}
						}
					}
				}
			}
		}
	}

	public final void initGame() {
		// Loads the animation and, unless images are loaded per screen, all images first; the
		// title screen needs them.
		renderer = new PhoneAnimation(this);
		renderer.loadAnimation("/res/game.jAni");
		if (!imagesPerScreen) {
			renderer.loadImages(null);
		}
		// The loading screen runs until drawRectLayer sees the bar reach 100 and resumes update.
		loadingLimit = 100;
		setLoading(true);
		paused = true;
		setTracks(trackPaths);
		settings = ResourceReader.readSettings();
		setSoundEnabled(ResourceReader.readBooleanField(settings, 0, true));
		setVolume(100);
		// The map area is 176 by 204, the size every clip in this class uses.
		mapManager.configure(this, 15, 15, 176, 204, 18, 18, 0, -1, true);
		initOnce();
		// Action effect sprites shared by every battle; drawRectLayer draws them by direction.
		attackIcon = renderer.newDrawDesc(0, 0, 38, 0, 2, 0, -1, 0);
		attackTemplate = renderer.newDrawDesc(0, 0, 38, 1, 2, 0, -1, 0);
		auraUnit = renderer.newDrawDesc(0, 0, 38, 2, -2, 0, -1, 0);
		effectB = renderer.newDrawDesc(0, 0, 38, 3, -2, 0, -1, 0);
		hudLayer = renderer.newDrawDesc(0, 0, 28, 0, 2, 0, -1, 0);
		loadAssets();
		if (debugEnabled && imagesPerScreen) {
			System.out.println(Runtime.getRuntime().freeMemory() / 1024L);
		}
	}

    private void resetLevel(boolean newGame) {
        // Rebuilds the chart after a load, a battle or the shop; newGame resets calendar, money
        // and every chart table, otherwise ports, fleet and raid timers stay.
        setLoading(true);
        paused = true;
        loadingLimit = 100;
        routeDots = null;
        raiderTrail = null;
        routeIndex = 0;
        bgFar = renderer.newDrawDesc(0, 0, 2, 0, 2, 0, -1, 0);
        bgMid = renderer.newDrawDesc(176, 0, 2, 1, 2, 0, -1, 0);
        destCursor = renderer.newDrawDesc(0, 0, 3, 5, 2, 0, -1, 0);

        if (newGame) {
            destPort = 0;
            year = 719;
            month = 4;
            day = 20;
            money = 5000;
            // 渲染图层资源。
            if (imagesPerScreen) {
                System.gc();
                Runtime.getRuntime().gc();
                renderer.loadImages(BaseScreen.imageMasks[4]);
            }
        } else {
            // 渲染图层资源。
            if (imagesPerScreen) {
                System.gc();
                Runtime.getRuntime().gc();
                renderer.loadImages(BaseScreen.imageMasks[1]);
            }
            // The destination cursor shows the kind of the remembered destination port.
            setLinkIndex(portStates[destPort][0]);
        }
        portBox = renderer.newDrawDesc(0, 0, 32, 4, 2, 0, -1, 0);
        
        // The name box size comes from one port name and three text rows, so drawNodeLayer can
        // keep it on screen.
        titleWidth = font.stringWidth(renderer.stringTables[6][1]);
        rowHeight = font.getHeight() * 3;
        panning = false;

        if(portStates == null || newGame) {
            portStates = buildTerrainTable();
        }
        // Routes need portStates to filter closed ports, so the table is built first.
        routeList = getPortRoutes(destPort);

        portPositions = null;
        portPositions = new short[25][2];

        // Drawing the backgrounds without graphics runs the layout pass that fills portPositions,
        // which the fleet marker below reads.
        renderer.drawAndAdvance(null, bgFar);
        renderer.drawAndAdvance(null, bgMid);

        if(fleetMarker == null || newGame) {
            fleetMarker = renderer.newDrawDescSized(0, 0, 3, 6, 2, 0, -1, 0, 21);
            fleetMarker[16] = 0;
            fleetMarker[20] = 0;
            fleetMarker[1] = portPositions[fleetMarker[20]][0];
            fleetMarker[2] = portPositions[fleetMarker[20]][1];
        }
        chartScrollX = -getChartScrollX(fleetMarker);

        if(raidTimers == null || newGame) {
            raidTimers = new short[raidRoutes.length][2];
        }

        if(fleet == null || newGame) {
            fleet = new Vector();
            // A new game starts with five ships: kind 7 at level 1 and four ships of kinds 8 to 11
            // at level 3.
            fleet.addElement(createMoveSprite((short) 7, (short) 1, 5));
            fleet.addElement(createMoveSprite((short) 11, (short) 3, 6));
            fleet.addElement(createMoveSprite((short) 9, (short) 3, 7));
            fleet.addElement(createMoveSprite((short) 8, (short) 3, 9));
            fleet.addElement(createMoveSprite((short) 10, (short) 3, 8));
        }

        if(takenPortIcon != null) {
            takenPortIcon[1] = portPositions[fleetMarker[20]][0];
            takenPortIcon[2] = portPositions[fleetMarker[20]][1];
        }

        // The chart state is only entered once everything above is ready.
        GameSettings.gameState = 9;
        if (debugEnabled && imagesPerScreen) {
            System.out.println(Runtime.getRuntime().freeMemory() / 1024L);
        }
    }

    /**
     * 初始化一次不可变的数据。
     */
    private void initOnce() {
        // Builds both AI trees and the view constants once; later battles reuse them.
        buildCombatStrategyTree();
        buildSupplyStrategyTree();
        actingIndex = -1;
        busy2 = true;
        viewHalfWidth = 88;
        viewHalfHeight = 102;
        cellScale[0] = GameMapManager.cellSize[0];
        cellScale[1] = GameMapManager.cellSize[1];

        ownShipIds = new short[6];
        for (int i = 0; i < 6; ++i) {
            ownShipIds[i] = -1;
        }

        // Read from a layer of node 33 once; the field is not used again in this class.
        selectedIndex = renderer.getLayerValue(renderer.getLayer(33, 1, 0, 0), 1);
    }

    /**
     * 创建游戏精灵。
     * 此函数会对相应的列表进行赋值
     */
    private void createSprites() {
        // Builds the battle units from the map's item table, rows {node, kind, column, row,
        // behaviour, ?, team, level}; the table is dropped afterwards, so this runs once per
        // loaded map.
        sprites = null;
        sprites = new Vector();

        ownShipCount = 0;
        enemiesSunk = 0;
        enemyCount = 0;

        int i, j;

        for (i = 0; i < 6; ++i) {
            ownShipIds[i] = -1;
        }

        for (i = 0; i < GameMapManager.itemTable.length; ++i) {
            short kind = GameMapManager.itemTable[i][1];

            short behaviour = GameMapManager.itemTable[i][4];
            short curColumn = GameMapManager.itemTable[i][2];
            short curRow = GameMapManager.itemTable[i][3];
            short level = GameMapManager.itemTable[i][7];
            short node = GameMapManager.itemTable[i][0];
            short teamIndex = GameMapManager.itemTable[i][6];

            // 所属阵营。
            int side = kindSides[kind][0];

            short[] data = createBody(
                    curColumn,
                    curRow,
                    cellAnchorX, cellAnchorY,
                    behaviour,
                    kind,
                    1,
                    node,
                    2,
                    side, 
                    level);
            // Slot 32 is the unit's index in sprites, used to recognise the unit itself in
            // findSprite.
            data[32] = (short) sprites.size();
            data[33] = teamIndex;

            // Player units are listed in ownShipIds and start as not acted (slot 37 = -1); the
            // last index of side 0 and of side 2 bound the phases of advanceTurn.
            if (data[30] == 1) {
                ++ownShipCount;
                data[37] = -1;
                for (j = 0; j < 6; ++j) {
                    if (ownShipIds[j] == -1) {
                        ownShipIds[j] = (short) sprites.size();
                        break;
                    }
                }
            } else if (data[30] == 0)  {
                ++enemyCount;
                lastEnemyIndex = sprites.size();
            } else if (data[30] == 2) {
                if (data[20] == 6) {
                    renderer.changeDrawDescPage(data, 0, 1, 0, -1, 0);
                }

                lastNeutralIndex = sprites.size();
            }

            // Units of sides 0 and 1 get their level stats and full crew; slot 42 keeps their move
            // range.
            if (data[30] != 2) {
                setLevel(data, data[39], true);
                data[42] = (short) getMoveRange(data);
                if (debugEnabled) {
                    debugMessage = "Create Sprite Data:(SPNO.=" + data[32]
                            + "   SPSeamanNum=" + data[44]
                            + "   SPGunmanNum=" + data[46]
                            + "   SPCannoneerNum=" + data[45]
                            + "    SPMovePower=" + data[42]
                            + "    SPDamageDegree" + data[43]
                            ;
                }
            }
            sprites.addElement(data);
        }

        // 精灵已创建完毕，释放地图物品表。
        GameMapManager.itemTable = null;
    }

    /**
     * 显示帮助。
     */
    private void openHelp(int column, int row, String title, String palette) {
        // Row -1 opens the book's root; otherwise the entry of directory row at position column is
        // looked up. A non-negative entry is a page shown as a directory, a negative one names the
        // string table whose text is shown.
        if (helpBook == null) {
            helpBook = renderer.newDrawDesc(0, 0, 39, 0, 2, 0, -1, 0);
        }

        if (row == -1) {
            bookPath = "/0";
            bookType = 1;
            bookIndex = 0;
        } else {
            bookIndex = bookDirectors[row][column];
            if (bookIndex >= 0) {
                renderer.changeDrawDescPage(helpBook, bookIndex, 2, 0, -1, 0);
                bookType = 0;
            } else {
                renderer.stringTables[0][3] = title;
                renderer.changeDrawDescPage(helpBook, 9, 2, 0, -1, 0);
                bookType = 1;
                // Entry -31 shows all of table 31; other negative entries show one line, the one
                // at column in table |entry| + 1.
                if (bookIndex != -31) {
                    bookLines = new String[] {
                        renderer.stringTables[Math.abs(bookIndex) + 1][column],
                    };
                } else {
                    bookLines = renderer.stringTables[Math.abs(bookIndex)];
                }
            }

            // bookPath records the route of directories, which closeMenu walks back through.
            bookPath = palette + "/" + bookIndex;
        }

        if (bookIndex == 10 || bookIndex == 11 || bookIndex == 12) {
            bookType = 1;
        }
        
        // A layout pass without graphics so the text widgets can wrap their lines before the first
        // drawing.
        renderer.drawNodeByIndex(null, helpBook, 0, 0, helpBook[3], helpBook[4], 0);

        if (debugEnabled) {
            debugMessage = " BOOK PATH= " + bookPath;
            debugMessage = " Now Director: " + bookIndex + " Now Type:  " +
                (bookType == 1 ? "帮助项 " : "帮助目录");
        }
    }

    /**
     * 把 nextTarget 放到 toMove 附近最近的空位上。
     */
    private void placeBeside(short[] toMove, short[] nextTarget) {
        // Moves nextTarget onto the nearest free sea cell around toMove, widening the search until
        // one is found; effects2 remembers the cells given out in this pass.
        if (effects2 == null) {
            effects2 = new Vector();
        }

        int curColumn = toMove[21];
        int curRow = toMove[22];

        int radius = 1;
        int[] freeCell = findFreeNeighbor(curColumn, curRow, 1);
        while (freeCell == null) {
            radius++;
            freeCell = findFreeNeighbor(curColumn, curRow, radius);
        }

        nextTarget[21] = (short) freeCell[0];
        nextTarget[22] = (short) freeCell[1];

        // The pixel position is moved by the same number of cells as the cell index.
        nextTarget[1] = (short) (toMove[1] + (nextTarget[21] - toMove[21]) * GameMapManager.cellSize[0]);
        nextTarget[2] = (short) (toMove[2] + (nextTarget[22] - toMove[22]) * GameMapManager.cellSize[1]);
        nextTarget[23] = (short) cellAnchorX;
        nextTarget[24] = (short) cellAnchorY;
    }

    /**
     * 设置说明。
     *
     * @param kind 说明的页：8 提示，9 是/否。
     * @param text 说明内容。
     */
    private void setCaption(int kind, String text) {
        // Page 8 is a notice and 9 a yes/no question; captionDone is cleared so an old answer is
        // not reused.
        captionSprite = renderer.newDrawDesc(0, 0, 34, kind, 2, 0, -1, 0);
        caption = text;
        captionDone = false;
    }

    private void loadAssets() {
        // Enters the title state and resets the wheel to its first item and slot.
        GameSettings.gameState = 1;

        // 渲染图层资源。
        if (imagesPerScreen) {
            System.gc();
            Runtime.getRuntime().gc();
            renderer.loadImages(BaseScreen.imageMasks[0]);
        }

        // The title descriptors are created once and only paged back afterwards.
        if (titleScreen == null) {
            titleScreen = renderer.newDrawDesc(0, 0, 0, 0, 2, 0, -1, 0);

            titleItems = new short[SLOT_TABLE.length][];
            for (int i = 0; i < titleItems.length; ++i) {
                titleItems[i] = renderer.newDrawDesc(0, 0, 1, i, 1, 0, -1, 0);
            }
        } else {
            renderer.changeDrawDescPage(titleScreen, 0, 2, 0, -1, 0);
        }

        updateSoundMenuItems();
        countWheelSlots();

        titleWheelSlot = 0;
        titleChoice = 0;

        resetSlotLists();

        // A step of 1 is in waitingSlots, so the title page is advanced once.
        setFrameStart(1);
    }

    private void loadScene(int mapId, boolean keep) {
        // All battle maps come from one map file; mapId picks the stage.
        mapManager.loadStage("/res/TheSea-176X208.jMef", mapId, 0);
        mapManager.setTopLeft(0, 0);
        mapManager.loadImages(renderer.images);

        cellAnchorX = GameMapManager.cellSize[0] >> 1;
        cellAnchorY = GameMapManager.cellSize[1] - 1;
        allowScrollLeft = true;
        allowScrollDown = true;
        allowScrollRight = true;
        allowScrollUp = true;

        // 仅更新地图时不再创建精灵。
        if (!keep) {
            createSprites();
            initSprites();
            clearFlags2();
        }

    }

    private void openDialog(int showbuff, int selectbuff) {
        // Reuses the dialog descriptor and only changes its page when another dialog opens.
        if (dialogUnit == null) {
            dialogUnit = renderer.newDrawDesc(0, 0, 32, showbuff, -2, 0, -1, 0);
        } else {
            if (dialogUnit[4] != showbuff) {
                renderer.changeDrawDescPage(dialogUnit, showbuff, 2, 0, -1, 0);
            }
        }

        highlightIndex = 0;

        // A negative selectbuff leaves the dialog without a list.
        if (selectbuff < 0) {
            dialogLines = null;
            return;
        }

        dialogLines = new String[renderer.stringTables[selectbuff].length];
        for (int i = 0; i < dialogLines.length; ++i) {
            // [SND] in a line is replaced with the current sound state text.
            dialogLines[i] = replaceFirst(renderer.stringTables[selectbuff][i], "[SND]",  (isSoundEnabled() ? renderer.stringTables[5][4] : renderer.stringTables[5][5]));
        }
        commandTable = selectbuff;
        enemyUnit = null;
    }

    /**
     * 生成商品列表。
     */
    private void buildGoods(int mapId) {
        // Looks up the goodsPool row of this map, starting from the current one.
        if (goodsPool[goodsPoolRow][0] != mapId) {
            for (int i = goodsPool.length - 1; i >= 0; --i) {
                if (goodsPool[i][0] == mapId) {
                    goodsPoolRow = (short) i;
                    break;
                }
            }
        }

        itemOffers = null;

        shipOffers = new Vector();
        itemOffers = new Vector();
        
        short[] good = null;

        // Seventeen goods: twelve ships, three per type 0 to 3, then five items.
        for (int i = 0; i < 17; ++i) {
            good = new short[3];
            if (i < 12) {
                while (true) {
                    //种类确定
                    int type = i / 3;
                    good[0] = (short) (8 + type);
                    // Level from ResourceReader.nextInt(limit) + 1 and price level squared times
                    // the type's base; the inner loop redraws until no earlier offer has the same
                    // type and level.
                    good[1] = (short) (ResourceReader.nextInt(goodsPool[goodsPoolRow][type + 1]) + 1);
                    // 价格[等级因子 * 常数]。
                    good[2] =
                            (short) (good[1] * good[1] * SHIP_PRICES[type]);
                    
                    boolean unique = true;
                    for (int j = shipOffers.size() - 1; j >= 0; --j) {
                        short[] other = (short[]) shipOffers.elementAt(j);
                        if (other[0] == good[0]
                            && other[1] == good[1])
                        {
                            unique = false;
                            break;
                        }
                    }
                    
                    if (unique) {
                        shipOffers.addElement(good);
                        break;
                    }
                }
            } else {
                int rate = goodsPool[goodsPoolRow][5];
                // A tier is drawn below the map's limit; the item id is drawn within that tier and
                // its price is the tier's price. Example: tier 2 draws ids from 8 upward below 14
                // at a price of 1000.
                int curLevel = ResourceReader.nextInt(rate - 1) + 1;

                good[0] = (short) (ITEM_LEVELS[curLevel - 1][0]
                    + ResourceReader.nextInt(ITEM_LEVELS[curLevel][0] - ITEM_LEVELS[curLevel - 1][0]));
                good[1] = (short) curLevel;
                good[2] = ITEM_LEVELS[curLevel - 1][1];
                itemOffers.addElement(good);
            }


            if (debugEnabled) {
                debugMessage = "good[GOODS_PROP_TYPE]:" + good[0]
                        + " good[GOODS_PROP_LEVL]:" + good[1]
                        + "  good[GOODS_PROP_PRICE]:" + good[2]
                        ;
            }
        }

        // Debug mode replaces the items with all 24 ids priced at their id.
        if (debugEnabled) {
            itemOffers.removeAllElements();
            for(int i = 0; i < 24; ++i) {
                good = new short[3];
                good[0] = (short) i;
                good[2] = (short) i;
                itemOffers.addElement(good);
            }

            return;
        }
    }

    /**
     * 读取各存档位的标签（存档日期）。
     */
    private void loadHints() {
        saveLabels = new String[4];
        // Settings field 40 + i marks a used slot and 50 + i holds its label.
        for (int i = 3; i >= 0; --i) {
            int slotMark = ResourceReader.readIntField(settings, 40 + i, -1);
            if (slotMark <= 0) {
                saveLabels[i] = null;
                continue;
            }

            saveLabels[i] = ResourceReader.readStringField(settings, 50 + i, "--");
        }
    }

    /***
     * @param mapId 要加载的地图 ID。
     * @param keep true-只加载地图 false-同时创建精灵
     */
    private void startLevel(int mapId, boolean keep) {
        clearFlags();
        // 渲染图层资源。
        if (imagesPerScreen) {
            System.gc();
            Runtime.getRuntime().gc();
            renderer.loadImages(BaseScreen.imageMasks[3]);
        }

        // battleStageId is negative when the map is not the fleet port's own stage, as for a raid
        // battle, so a saved game can restart the same map.
        if (mapId != portStages[fleetMarker[20]]) {
            battleStageId = -mapId;
            needsRedraw = true;
        } else {
            battleStageId = mapId;
            needsRedraw = false;
        }

        setLoading(true);
        paused = true;
        loadingLimit = 100;

        busy = false;
        resultBanner = null;
        battleLost = false;
        battleWon = false;
        hoverTarget = null;

        GameSettings.gameState = 2;

        cursorShown = false;
        // The cursor and target marker start at cell (10, 10) in the idle walk state 11.
        cursor = createBody(10, 10,
                cellAnchorX, cellAnchorY, -1, -1, 1, 23, 2,
                -1,
                0);

        targetMarker = createBody(10, 10,
                cellAnchorX, cellAnchorY, -1, -1, 18, 21, 2,
                -1,
                0);

        cursor[34] = 11;
        targetMarker[34] = 11;

        // The first decoration appears ResourceReader.nextInt(3) rounds after the start.
        nextEvent = round + ResourceReader.nextInt(3);

        lossPopups = new Vector();

        loadScene(mapId, keep);
        battleReward = 0;
        crossRow = 1;
        selectNextTarget();
        busy2 = false;

        if (!keep) {
            // A fresh battle starts at round 1 with the round banner and the player's turn; a
            // restored battle keeps its saved round.
            round = 1;
            enemiesSunk = 0;

            banner = renderer.newDrawDescSized(0, 0, 33, 10, 2, 0, -1, 0, 1);
            banner[16] = 10;

            battlePort = destPort;

            setTurnState(1, 2);
        }

        if (debugEnabled && imagesPerScreen) {
            System.out.println(Runtime.getRuntime().freeMemory() / 1024L);
        }
    }

    /**
     * 清空一系列的标记位。
     */
    private void clearFlags() {
        actionStarted = false;
        choosingMove = false;
        choosingTarget = false;
        commandCrossOpen = false;

        cursorShown = false;
        targetMarkerShown = false;
    }

    /**
     * 准备商店界面。
     *
     * @param mapId 商店所在的地图Id
     */
    private void prepareShop(int mapId) {
        // The stock is rebuilt only when the port or the month differs from the last stock, so
        // returning in the same month shows the same goods.
        if (imagesPerScreen) {
            renderer.loadImages(BaseScreen.imageMasks[2]);
        }

        String key = year + "/" + month;
        if (shipOffers == null || shipOffers.size() == 0 || stockPort != mapId || stockDate == null || !stockDate.equals(key)) {
            stockDate = key;
            stockPort = (short) mapId;
            buildGoods(mapId);
        }

        backdrop = renderer.newDrawDesc(0, 0, 4, 0, 2, 0, -1, 0);
        shopCaption = renderer.newDrawDesc(0, 0, 34, 7, 1, 0, -1, 0);

        welcomeLines = null;

        // Enters the shop state after its descriptors exist.
        GameSettings.gameState = 10;

        if (debugEnabled && imagesPerScreen) {
            System.out.println(Runtime.getRuntime().freeMemory() / 1024L);
        }
    }

    /**
     * 更换当前选中的选项。
     *
     * @param oldCategory 离开的类别。
     * @param category 选中的类别。
     *
     * @return 是否更换成功。
     */
    private boolean selectItem(int oldCategory, int category) {
        // Leaving category 1 drops the ship offer and leaving 3 the selected ship; the new
        // category starts at its first entry.
        captionDone = false;

        switch (oldCategory) {
        case 1:
            shipOffer = null;
            break;
        case 3:
            selectedShip = null;
            break;
        default:
            break;
        }

        selectIndex = 0;

        renderer.changeDrawDescPage(shopCaption, category, 1, 0, -1, 0);
        switch (category) {
        case 1:
            shipOffer = (short[]) shipOffers.elementAt(selectIndex);
            hintLayout = null;
            break;
        case 2:
            selectedShip = (short[]) fleet.elementAt(selectIndex);
            break;
        case 3:
            selectedShip = (short[]) fleet.elementAt(selectIndex);
            break;
        default:
            break;
        }

        return true;
    }

    /**
     * 在 list 末尾添加一个新节点，并把它挂到 index 节点的子链末尾。
     *
     * @param list 将要插入数据的List
     * @param index 父节点的位置
     * @param id 新节点的数据
     *
     * @return 是否插入成功
     */
    private boolean insertNode(Vector list, int index, int id) {
        // Appends a node and links it at the end of the parent's child chain, either as the first
        // child or as the next sibling of the last one. Returns false for a missing list or a
        // parent index out of range.
        if (list == null || index > list.size() - 1) {
            return false;
        }

        int[] parent = (int[]) list.elementAt(index);
        list.addElement(newStrategyNode(id, index));
        if (parent[3] != -1) {
            int[] lastChild = (int[]) list.elementAt(parent[3]);
            while (lastChild[2] != -1) {
                lastChild = (int[]) list.elementAt(lastChild[2]);
            }
            lastChild[2] = list.size() - 1;
            return true;
        }
        parent[3] = list.size() - 1;

        return true;
    }

    /**
     * @return 阵营0中未被排除的精灵是否都已沉没。
     */
    private boolean allEnemiesSunk() {
        // Hidden units (behaviour 19) do not count as still afloat.
        for (int i = 0; i <= lastEnemyIndex; ++i) {
            short[] data = (short[]) sprites.elementAt(i);
            if (data[31] == 19) {
                continue;
            }

            if (data[30] == 0 && !checkDead(data, true)) {
                return false;
            }
        }

        return true;
    }

    /**
     * 是否有阵营1的精灵在 unit 附近。
     */
    private boolean hasNearbySprite(short[] unit, int distanceX, int distanceY) {
        // Strict comparisons: distance 4 finds player units up to 3 cells away on each axis.
        for (int i = 0; i < sprites.size(); ++i) {
            short[] data = (short[]) sprites.elementAt(i);

            if (data[30] == 1
                    && data[21] - unit[21] < distanceX
                    && data[21] - unit[21] > -distanceX
                    && data[22] - unit[22] < distanceY
                    && data[22] - unit[22] > -distanceY)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * 查找位于指定格子上的精灵。
     *
     * @param type
     *            0-任意 1-同阵营 2-不同阵营 3-阵营1 4-非阵营2 5-阵营0
     * @return 精灵索引，找不到返回-1
     */
    private int findSprite(short[] data, int curColumn, int curRow, int type) {
        // Wrecks and hidden units are ignored, and so is data itself except for type 3; the first
        // unit found on the cell that meets the type is returned.
        for (int i = 0; i < sprites.size(); ++i) {
            short[] other = (short[]) sprites.elementAt(i);
            if (other[31] == 19 || other[31] == 26) {
                continue;
            }

            // 如果是你自己，先忽略
            if (type != 0x03 && data != null && other[32] == data[32]) {
                continue;
            }

            if (curColumn == other[21] && curRow == other[22])
            {
                switch (type) {
                case 0x00:
                    return i;
                case 0x01:
                    if (data[30] == other[30]) {
                        return i;
                    }
                    break;
                case 0x02:
                    if (data[30] != other[30]) {
                        return i;
                    }
                    break;
                case 0x03:
                    if (other[30] == 1) {
                        return i;
                    }
                    break;
                case 0x04:
                    if (other[30] != 2) {
                        return i;
                    }
                    break;
                case 0x05:
                    if (other[30] == 0) {
                        return i;
                    }
                    break;
                default:
                    break;
                }
            }
        }

        return -1;
    }

    /**
     * @return 指定小队中阵营0的精灵是否都已结束。
     */
    private boolean allDone(int team) {
        // False while the team still has a side-0 unit that is alive or not yet hidden or wrecked.
        for (int i = 0; i <= sprites.size() - 1; ++i) {
            short[] sprite = (short[]) sprites.elementAt(i);
            if (sprite[30] == 0) {
                if (sprite[33] == team
                        && (!checkDead(sprite, true) || (sprite[31] != 19 && sprite[31] != 26)))
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 判断某个地图块是否不能移动过去（出界或不是海面）。
     *
     * @param curColumn 列索引。
     * @param curRow 行索引。
     *
     * @return 是否不能移动过去。
     */
    private boolean isBlocked(int curColumn, int curRow) {
        // Only tile 10 of layer 0 is sea; outside the map counts as blocked.
        if (curColumn < 0 || curColumn >= mapManager.gridCountX || curRow < 0 || curRow >= mapManager.gridCountY) {
            return true;
        }
        
        if (mapManager.tileAt(0, curColumn, curRow) == 10) {
            return false;
        }
        
        return true;
    }

    
    /**
     * 在前 maxCount + 1 个节点中查找坐标相同的节点，返回其在数列中的位置。<br>
     * 若没有找到返回-1。
     */
    private static int indexOfNode(int column, int row, int maxCount, Vector tree) {
        // Search over nodes 0 to maxCount inclusive.
        for(int i = 0; i <= maxCount; i++) {
            int [] node = (int[]) tree.elementAt(i);
            if(node[0] == column && node[1] == row) {
                return i;
            }
        }
        return -1;
        
    }

    
    /**
     * 在 from 之后、to 之内查找坐标相同的节点，返回其在数列中的位置。<br>
     * 若没有找到返回-1。
     */
    private static int indexOfNodeFrom(final int column, final int row, final int from, final int to, Vector tree) {
        // Search over nodes after from up to to inclusive.
        for(int i = from + 1; i <= to; i++) {
            int [] node = (int[]) tree.elementAt(i);
            if(node[0] == column && node[1] == row) {
                return i;
            }
        }
        return -1;
        
    }

    
    /**
     * 以 grid 中心为原点查询偏移处的值，超出范围时返回 false；grid 为 null 时返回 true。
     */
    private static boolean isWalkable(final boolean[][] grid, int dx, int dy) {
        // A null grid allows every cell, as for the free-moving cursor.
        if(grid == null) {
            return true;
        }
        // Rows are centred on the origin row and each row on the origin column.
        int halfRows = (grid.length - 1) >> 1;
        if(dy > halfRows || dy < -halfRows) {
            return false;
        }
        dy += halfRows;
        int halfCols = (grid[dy].length - 1) >> 1;
        dx += halfCols;
        if(dx >= grid[dy].length || dx < 0) {
            return false;
        }
        return grid[dy][dx];
    }

	// Picks the best-scoring hostile unit in range; with moveCostType 0 the
	// unit's movement is added to the range and the target must be reachable.
	private boolean pickAttackTarget(short[] unit, int index, int moveCostType) {
		// Collects hostile visible units within move range plus reach (moveCostType 0) or reach
		// alone, with their scores. The best is taken; with moveCostType 0 it must also have an
		// attack cell, and a rejected candidate is marked -1 before trying the next.
		strikeScores[index] = -1;
		strikeTargetIds[index] = -1;
		Vector candidates = new Vector();
		for (int i = 0; i < sprites.size(); i++) {
			short[] target = (short[]) sprites.elementAt(i);
			if (target[30] != unit[30] && target[30] != 2 && target[31] != 19 && target[31] != 26) {
				int distance = Math.abs(unit[21] - target[21]) + Math.abs(unit[22] - target[22]);
				int roundRange = (moveCostType == 0 ? getMoveRange(unit) : 0) + getActionRange(unit, index);
				if (distance <= roundRange) {
					int score = scoreAttackTarget(unit, target, index);
					candidates.addElement(new int[] { i, score, 0 });
				}

			}
		}
		boolean found = false;
		do {
			int bestScore = -1;
			int bestIndex = -1;
			int bestEntry = -1;
			for (int j = 0; j < candidates.size(); j++) {
				int[] candidate = (int[]) candidates.elementAt(j);
				// entries marked -1 were already rejected
				if (candidate[2] != -1) {
					if (candidate[1] > bestScore) {
						bestScore = candidate[1];
						bestIndex = candidate[0];
						bestEntry = j;
					}
				}
			}
			if (bestIndex == -1) {
				break;
			}
			int[] best = (int[]) candidates.elementAt(bestEntry);
			short[] moveTarget = (short[]) sprites.elementAt(bestIndex);
			if (moveCostType == 0 ? findAttackPosition(activeSprite, moveTarget, index) : true) {
				found = true;
				strikeScores[index] = best[1];
				strikeTargetIds[index] = bestIndex;
				strikeFound[index] = true;
			} else {
				best[2] = -1;
			}
		} while (!found);

		return found;
	}

	// Picks the best-scoring friendly unit within reach for a support action.
	private boolean pickSupplyTarget(short[] unit, int index) {
		// Candidates are same-side visible units other than itself and supply ships, within move
		// range plus 1, that would gain from the support. The best one with a support cell wins
		// and fills supportScores and supportTargetIds.
		strikeScores[index] = -1;
		strikeTargetIds[index] = -1;
		Vector candidates = new Vector();
		for (int i = 0; i < sprites.size(); i++) {
			short[] ally = (short[]) sprites.elementAt(i);
			if (ally[30] == unit[30] && ally[30] != 2 && ally[32] != unit[32] && ally[20] != 4 && ally[31] != 19
					&& ally[31] != 26) {
				int distance = Math.abs(unit[21] - ally[21]) + Math.abs(unit[22] - ally[22]);
				int roundRange = getMoveRange(unit) + getSupplyRange();
				if (distance <= roundRange) {
					int score = scoreSupport(unit, ally, index);
					if (score > 0) {
						candidates.addElement(new int[] { i, score, 0 });
					}
				}

			}
		}
		boolean found = false;
		do {
			int bestScore = -1;
			int bestIndex = -1;
			int bestEntry = -1;
			for (int j = 0; j < candidates.size(); j++) {
				int[] candidate = (int[]) candidates.elementAt(j);
				// entries marked -1 were already rejected
				if (candidate[2] != -1) {
					if (candidate[1] > bestScore) {
						bestScore = candidate[1];
						bestIndex = candidate[0];
						bestEntry = j;
					}
				}
			}
			if (bestEntry == -1) {
				break;
			}
			int[] best = (int[]) candidates.elementAt(bestEntry);
			short[] moveTarget = (short[]) sprites.elementAt(bestIndex);
			if (findSupplyPosition(activeSprite, moveTarget, index)) {
				found = true;
				supportScores[index] = best[1];
				supportTargetIds[index] = bestIndex;
				supportFound[index] = true;
			} else {
				best[2] = -1;
			}
		} while (!found);
		return found;
	}

	private void moveToTarget(short[] marker) {
		// Warships look for a side-0 unit on the marker's cell and supply ships (kind 11) for a
		// player unit.
		if (activeSprite[20] != 11) {
			targetIndex = findSprite(null, marker[21], marker[22], 5);
		} else {
			targetIndex = findSprite(null, marker[21], marker[22], 3);
		}
		// the unit picked itself
		if (targetIndex == sprites.indexOf(activeSprite)) {
			return;
		}
		// An empty cell does nothing, so the marker stays open.
		if (targetIndex != -1) {
			enemyUnit = (short[]) sprites.elementAt(targetIndex);
			actionTarget = enemyUnit;
			if (activeSprite[20] != 11) {
				// menuChoice 1 fires the cannon for one ammo, 4 strikes and 3 boards; each builds
				// the animation script before the effect is applied.
				switch (menuChoice) {
				case 1:
					activeSprite[47]--;
					actionCodes = new int[] { 1, 20, 5 };
					buildImageList(actionCodes);
					strikeRanged(activeSprite, enemyUnit);
					break;
				case 4:
					actionCodes = new int[] { 0, 20, 3, 1, 20, 4 };
					buildImageList(actionCodes);
					strikeTarget(activeSprite, enemyUnit);
					break;
				case 3:
					actionCodes = new int[] { 1, 20, 2 };
					buildImageList(actionCodes);
					exchangeDamage(activeSprite, enemyUnit);
					break;
				default:
					break;
				}
			} else {
				switch (menuChoice) {
				// For a supply ship 4 repairs, 3 transfers crew and 1 transfers ammo.
				case 4:
					actionCodes = new int[] { 1, 20, 1 };
					buildImageList(actionCodes);
					short oldExp = enemyUnit[43];
					restoreStats(activeSprite, enemyUnit);
					// the restore is paid from the budget; undo it when unaffordable
					int costExp = activeSprite[41];
					// The hull gained beyond the supplier's slot 41 is charged to money; if money
					// does not cover it the hull is set back. Example: 100 repaired with slot 41
					// at 30 costs 70.
					int buff = (enemyUnit[43] - oldExp) - costExp;
					if (buff < 0) {
						buff = 0;
					}
					if (money < buff) {
						enemyUnit[43] = oldExp;
						break;
					}
					money -= buff;
					break;
				case 3:
					// A supplier with a single crew member cannot give crew and the action is
					// cancelled.
					if (activeSprite[44] + activeSprite[45] + activeSprite[46] > 1) {
						actionCodes = new int[] { 1, 20, 0 };
						buildImageList(actionCodes);
						transferCrew(activeSprite, enemyUnit);
					} else {
						return;
					}
					break;
				case 1:
					actionCodes = new int[] { 1, 20, 0 };
					buildImageList(actionCodes);
					transferAmmo(activeSprite, enemyUnit);
					break;
				}
			}
			// Experience and sinking checks follow every action; a sunk actor does not switch to
			// the acted page.
			awardExperience(activeSprite, enemyUnit);
			boolean actorDead = checkDead(activeSprite, false);
			checkDead(enemyUnit, false);
			activeSprite[37] = 1;
			if (!actorDead) {
				setTurnAction(activeSprite, 2, 2);
			}
			choosingTarget = false;
			// Closing target choice and setting endTurnPending lets runBattle end the turn and
			// show the loss popups.
			endTurnPending = true;
		}
	}

	private void handleMenuInput() {
		// Chart keys: 11 opens help, 18 the menu, 16 sails or enters the port, 12 and 14 or 13 and
		// 15 cycle the routes.
		if (isKeyPressed(11)) {
			selectRoute("/0/1/2");
		} else if (isKeyPressed(18)) {
			openDialog(0, 13);
		} else if (isKeyPressed(16)) {
			// At the destination already, a hostile port starts its battle and a shop port opens
			// the shop.
			if (destPort == fleetMarker[20]) {
				if (portStates[destPort][0] == 0) {
					checkClearance(2);
				} else if (portStates[destPort][0] == 2) {
					checkClearance(10);
				} else {
					setLinkIndex(portStates[destPort][0]);
				}
			} else {
				// Sailing starts; updateMap moves the marker along the route dots built when the
				// route was chosen.
				fleetMarker[16] = 1;
				routeDots.addElement(renderer.newDrawDesc(fleetMarker[1], fleetMarker[2], 3, 8, 2, 0, -1, 0));
				if (debugEnabled) {
					debugMessage = "boat X:" + fleetMarker[17] + "boat y:" + fleetMarker[18];
				}

			}
		} else if (isKeyPressed(12) || isKeyPressed(14)) {
			// Changing the route rebuilds its dots with one step per day of sailing.
			if (++routeIndex >= routeList.length) {
				routeIndex = 0;
			}
			destPort = (short) routeList[routeIndex][0];
			setLinkIndex(portStates[destPort][0]);
			routeDots = null;
			routeDots = buildPathSprites(fleetMarker, fleetMarker[20], destPort, routeList[routeIndex][1]);
		} else if (isKeyPressed(13) || isKeyPressed(15)) {
			if (--routeIndex < 0) {
				routeIndex = routeList.length - 1;
			}
			destPort = (short) routeList[routeIndex][0];
			setLinkIndex(portStates[destPort][0]);
			routeDots = null;
			routeDots = buildPathSprites(fleetMarker, fleetMarker[20], destPort, routeList[routeIndex][1]);
		}
	}

	private void selectNextUnit() {
		if (isKeyPressed(15)) {
			// Keys 15 and 14 cycle through the fleet with wrap-around.
			if (++selectIndex > fleet.size() - 1) {
				selectIndex = 0;
			}
		} else if (isKeyPressed(14)) {
			if (--selectIndex < 0) {
				selectIndex = fleet.size() - 1;
			}
		}
		selectedShip = (short[]) fleet.elementAt(selectIndex);
	}

	private void startMoveAnimation(int peaceType) {
		// Actions need their crew or, for supply ships, their stock: cannon needs cannoneers (ammo
		// for kind 11), strike needs seamen (money for kind 11), boarding needs gunmen.
		int rangeKind = -1;
		if (menuChoice == 1) {
			rangeKind = 0;
			if (activeSprite[20] != 11 && activeSprite[45] <= 0) {
				return;
			} else if (activeSprite[20] == 11 && activeSprite[47] <= 0) {
				return;
			}
		} else if (menuChoice == 4) {
			rangeKind = 1;
			if (activeSprite[44] <= 0 && activeSprite[20] != 11) {
				return;
			} else if (activeSprite[20] == 11 && money <= 0) {
				return;
			}
		} else if (menuChoice == 3) {
			rangeKind = 2;
			if (activeSprite[46] <= 0 && activeSprite[20] != 11) {
				return;
			}
		}
		if (menuChoice == 0) {
			// Choosing move before moving starts move choice; after moving it asks whether to end
			// where the unit is.
			if (peaceType == 0) {
				actionCount = 2;
				commandCrossOpen = false;
				choosingMove = true;
				activeSprite[36] = 0;
			} else {
				setCaption(9, renderer.stringTables[11][7]);
			}
		} else if (menuChoice == 2) {
			// Choosing the centre ends the unit's action.
			activeSprite[37] = 1;
			setTurnAction(activeSprite, 2, 2);
			commandCrossOpen = false;
		}
		// Attack and support choices show the target marker on the unit and limit it to the reach
		// of the chosen action.
		if (menuChoice != 2 && menuChoice != 0) {
			choosingTarget = true;
			choosingMove = false;
			targetMarkerShown = true;
			commandCrossOpen = false;
			targetMarker[1] = activeSprite[1];
			targetMarker[2] = activeSprite[2];
			targetMarker[21] = activeSprite[21];
			targetMarker[22] = activeSprite[22];
			targetMarker[23] = activeSprite[23];
			targetMarker[24] = activeSprite[24];
			int page;
			if (activeSprite[20] != 11) {
				// Reach ignores land and units, so targets on any cell within range can be chosen.
				actionRange = floodReachable(activeSprite, activeSprite[21], activeSprite[22], getActionRange(activeSprite, rangeKind), true, true, true);
				page = crossIcons[peaceType][menuChoice];
			} else {
				actionRange = floodReachable(activeSprite, activeSprite[21], activeSprite[22], getActionRange(activeSprite, rangeKind), true, true, true);
				page = supplyCrossIcons[peaceType][menuChoice];
			}

			page += 9;
			renderer.changeDrawDescPage(targetMarker, page, 2, 0, -1, 0);

			// The marker's walking is limited to this grid, centred at cursorPos.
			actionRangeGrid = markReachable(activeSprite, getActionRange(activeSprite, rangeKind), actionRange);
			cursorPos[0] = activeSprite[21];
			cursorPos[1] = activeSprite[22];
		}
	}

	private void handleInput(boolean replaceDebug) {
		// With replaceDebug the title input records keys: key 0 opens a 20-frame window, and keys
		// 10, 11 and 2 append their characters while it is open.
		if (replaceDebug) {
			if (this.inputTimer != 0) {
				this.inputTimer--;
			}
			if (isKeyPressed(10)) {
				appendInput("#");
			}
			if (isKeyPressed(11)) {
				appendInput("*");
			}
			if (isKeyPressed(2)) {
				appendInput("2");
			}
			if (isKeyPressed(0)) {
				this.inputTimer = 20;
				this.inputBuffer = "";
			}
			System.out.println("|" + this.inputBuffer + " " + this.inputTimer);
			return;
		}

		// Debug keys: 0 refills the flagship, 3 clears the caption, 1 raises the flagship a level,
		// 9 wins the battle.
		if (debugEnabled && isKeyPressed(0)) {
			this.updateHeroStats();
		} else if (debugEnabled && isKeyPressed(3)) {
			this.resetCaption();
		} else if (debugEnabled && isKeyPressed(1)) {
			if (sprites == null) {
				return;
			}
			short[] flagship = (short[]) sprites.elementAt(0);
			this.setLevel(flagship, flagship[39] + 1, true);
		} else if (debugEnabled && isKeyPressed(9)) {
			this.battleWon = true;
		}
	}

	private void handleCursorInput() {
		// An open dialog takes the keys first.
		if (dialogUnit != null) {
			processPendingEvent();
			return;
		}
		handleInput(true);
		// Left and up turn the wheel back, right and down forward; confirm runs the chosen item's
		// command.
		if (isKeyPressed(12) || isKeyPressed(14)) {
			selectPreviousWheelItem();
		} else if (isKeyPressed(13) || isKeyPressed(15)) {
			selectNextWheelItem();
		} else if (isKeyPressed(16) || isKeyPressed(18)) {
			if (!setFrameStart(-1)) {
				runTitleCommand(((int[]) shownTitleItems.elementAt(titleChoice))[0]);
			}
		}
	}

	private void handleMenuAction() {
		// Key 17 closes the dialog on the title or on the command list, and goes back to the
		// command list from a subpage.
		if (isKeyPressed(17)) {
			if (GameSettings.gameState == 1 || dialogUnit[4] == 0) {
				closeDialog();
			} else {
				this.openDialog(0, commandTable);
			}
			return;
		}
		switch (dialogUnit[4]) {

		// the command list: the fleet, save and load pages, help, sound, quit
		case 0:
			if (isKeyPressed(12)) {
				stepBack(dialogLayout);
			} else if (isKeyPressed(13)) {
				stepForward(dialogLayout);
			} else if (isKeyPressed(16)) {
				// Entries 0 to 2 open the fleet list, save and load pages; 3 opens help, 4
				// switches sound, and the last returns to the title.
				int entry = dialogLayout[0];
				if (entry < 3) {
					loadHints();
					targetIndex = 0;
					this.openDialog(entry + 1, -1);
				} else if (entry == 3) {
					selectRoute("/0/1");
				} else if (entry == 4) {
					runTitleCommand(isSoundEnabled() ? 4 : 5);
					this.openDialog(0, commandTable);
				} else {
					closeDialog();
					checkClearance(1);
				}
			}
			break;

		// load a saved slot
		case 3:
			// Load page: four slots with wrap-around; slot 3 restores a battle and slots 0 to 2 a
			// chart game.
			if (isKeyPressed(12)) {
				if (--this.highlightIndex < 0) {
					this.highlightIndex = 3;
				}
			} else if (isKeyPressed(13)) {
				if (++this.highlightIndex >= 4) {
					this.highlightIndex = 0;
				}
			} else if (isKeyPressed(16)) {
				if (this.saveLabels[this.highlightIndex] != null) {
					if (this.highlightIndex == 3) {
						// A battle save restarts its map with its saved units, using the fleet
						// port's stage or the map stored in battleStageId.
						if (loadMap(3, "SAVED3")) {
							if (battleStageId >= 0) {
								startLevel(portStages[fleetMarker[20]], true);
							} else {
								startLevel(Math.abs(battleStageId), true);
							}
							closeDialog();
						} else {
							this.setCaption(8, renderer.stringTables[11][4]);
						}
					} else {
						if (loadMap(this.highlightIndex, "SAVED" + this.highlightIndex)) {
							this.resetLevel(false);
							closeDialog();
						} else {
							this.setCaption(8, renderer.stringTables[11][4]);
						}
					}
				} else {
					this.setCaption(8, renderer.stringTables[11][5]);
				}
			}
			break;

		// save into a slot
		case 2:
			// Save page: after a yes to the overwrite question the save runs on the next frame.
			if (this.captionDone) {
				this.captionSprite = null;
				if (saveGame(this.highlightIndex, this.year + "Y" + this.month + "M" + this.day + "D")) {
					this.setCaption(8, renderer.stringTables[11][1]);
					loadHints();
				} else {
					this.setCaption(8, renderer.stringTables[11][2]);
				}
			} else {
				if (isKeyPressed(12)) {
					// Save slots wrap within 0 to 2.
					if (--this.highlightIndex < 0) {
						this.highlightIndex = 2;
					}
				} else if (isKeyPressed(13)) {
					if (++this.highlightIndex >= 3) {
						this.highlightIndex = 0;
					}
				} else if (isKeyPressed(16)) {
					// A used slot asks before overwriting; an empty one is saved at once. The
					// label is year, month and day with Y, M and D after them.
					if (this.saveLabels[this.highlightIndex] != null) {
						this.setCaption(9, renderer.stringTables[11][6]);
					} else {
						if (saveGame(this.highlightIndex, this.year + "Y" + this.month + "M" + this.day + "D")) {
							this.setCaption(8, renderer.stringTables[11][1]);
							loadHints();
						} else {
							this.setCaption(8, renderer.stringTables[11][2]);
						}
					}
				}
			}
			break;

		case 1:
			// Fleet page: left and right pick the ship shown in the info panel, and the cached
			// description is dropped so it is rewrapped.
			if (isKeyPressed(11)) {
				selectRoute("/0/1/6");
			} else if (isKeyPressed(15)) {
				if (++this.targetIndex >= this.fleet.size()) {
					this.targetIndex = 0;
				}
				hintLayout = null;
			} else if (isKeyPressed(14)) {
				if (--this.targetIndex < 0) {
					this.targetIndex = this.fleet.size() - 1;
				}
				hintLayout = null;
			}
			enemyUnit = (short[]) this.fleet.elementAt(this.targetIndex);
			break;
		case 7:
			// Text pages scroll their visible span.
			if (isKeyPressed(12)) {
				shrinkSpan(this.dialogLayout);
			} else if (isKeyPressed(13)) {
				growSpan(this.dialogLayout);
			}
			break;
		default:
			break;
		}
	}

	private void handleTurnInput() {
		// Only the player phase takes battle keys.
		if (this.phase != 1) {
			return;
		} else {

			short[] s = null;
			// Key 11 opens help on a page that depends on what is open: the command cross, free
			// cursor, or any other mode.
			if (commandCrossOpen && isKeyPressed(11)) {
				selectRoute("/0/1/5");
				return;
			}
			if (!choosingTarget && !choosingMove && !commandCrossOpen && isKeyPressed(11)) {
				selectRoute("/0/1/4");
				return;
			}
			if (isKeyPressed(11)) {
				selectRoute("/0/1");
				return;
			}

			// Key 18 opens the battle menu when nothing is selected and the turn is settled.
			if (!commandCrossOpen && !busy2 && !choosingMove && !choosingTarget) {
				if (isKeyPressed(18)) {
					openDialog(0, 14);
					return;
				}
			}
			// cycle to the next unit that has not acted yet
			if (actionCount == 0 && !commandCrossOpen && !busy2 && !choosingMove && !choosingTarget) {

				// Key 17 with nothing selected moves the cursor to the next player unit that has
				// not acted, wrapping once around ownShipIds.
				if (isKeyPressed(17)) {
					int ownIndex;
					short[] nextShip = null;
					for (ownIndex = 0; ownIndex < ownShipCount; ownIndex++) {
						if (ownShipIds[ownIndex] == activeSprite[32]) {
							break;
						}
					}
					int walkidx = ownIndex;
					do {
						if (++walkidx >= ownShipCount) {
							walkidx = 0;
						}
						nextShip = (short[]) sprites.elementAt(ownShipIds[walkidx]);
						if (!(nextShip[37] == -1 && nextShip[31] != 19 && nextShip[31] != 26)) {
							nextShip = null;
						}
						if (walkidx == ownIndex) {
							break;
						}
					} while (nextShip == null);

					if (nextShip != null) {
						placeSprite(cursor, nextShip[21], nextShip[22]);
						cursor[34] = 11;
						activeSprite = nextShip;
						setScrollTarget(cursor);
						checkMovement(true);
					}
					hoverTarget = null;
				}
			}

			// actionCount 2: the unit is moving or choosing a target, and s is the marker the held
			// keys will move.
			if (actionCount == 2) {
				if (cursorShown) {
					s = cursor;
				} else if (targetMarkerShown) {
					s = targetMarker;
				} else {
					s = currentSprite;
				}
				// Back while moving returns the unit to its start cell and reopens the cross.
				if (!commandCrossOpen && choosingMove && isKeyPressed(17)) {
					actionCount = 0;
					placeSprite(activeSprite, cursorPos[0], cursorPos[1]);
					commandCrossOpen = true;
					choosingMove = false;
					setScrollTarget(activeSprite);
					checkMovement(true);
				} else if (!commandCrossOpen && choosingTarget && isKeyPressed(17)) {
					// Back while choosing a target hides the marker and reopens the cross.
					choosingTarget = false;
					commandCrossOpen = true;
					targetMarkerShown = false;
					setScrollTarget(activeSprite);
					checkMovement(true);
				} else if (!commandCrossOpen && choosingMove && isKeyPressed(16)) {
					// Confirming a move waits until the unit has stopped on a cell centre, and
					// refuses a cell held by another unit.
					if (activeSprite[34] != 11) {
						return;
					}
					// the target cell is occupied
					if (findSprite(activeSprite, activeSprite[21], activeSprite[22], 0) != -1) {
						return;
					}
					// The post-move cross (row 1) opens at the new position.
					commandCrossOpen = true;
					crossRow = 1;
					choosingMove = false;
					int node = (activeSprite[20] == 11) ? 26 : 25;
					commandCross = renderer.newDrawDesc(0, 0, node, 1, 1, 0, -1, 0);
					commandCross[1] = activeSprite[1];
					commandCross[2] = activeSprite[2];
					nudgeFromEdge(commandCross);
				} else if (commandCrossOpen && !choosingMove && isKeyPressed(16)) {
					// From the post-move cross the chosen action starts with peaceType 1.
					this.startMoveAnimation(1);
					if (menuChoice != 2 && menuChoice != 0) {
						s = targetMarker;
					} else {
						clearSelection();
					}
				} else if (!commandCrossOpen && choosingTarget && isKeyPressed(16)) {
					moveToTarget(s);
				}
				// The cross is a plus shape: from the centre each direction key picks an arm and
				// the opposite key returns to the centre.
				if (commandCrossOpen) {
					if (isKeyPressed(14) && (menuChoice == 4 || menuChoice == 2)) {
						menuChoice -= 2;
					} else if (isKeyPressed(15) && (menuChoice == 0 || menuChoice == 2)) {
						menuChoice += 2;
					} else if (isKeyPressed(12) && (menuChoice == 3 || menuChoice == 2)) {
						menuChoice--;
					} else if (isKeyPressed(13) && (menuChoice == 1 || menuChoice == 2)) {
						menuChoice++;
					}
				}
			} else if (actionCount == 0) {
				// actionCount 0: the player picks a unit with the cursor.
				if (cursorShown) {
					s = cursor;
				}
				if (targetMarkerShown) {
					s = targetMarker;
				}
				if (!commandCrossOpen && !choosingTarget && isKeyPressed(16)) {
					// select an own unit under the cursor that has not acted yet
					int unitIndex = findSprite(null, cursor[21], cursor[22], 3);
					// Only player units that have not acted can be picked; picking marks them
					// acted and opens the pre-move cross on them.
					if (unitIndex != -1) {
						short[] picked = (short[]) sprites.elementAt(unitIndex);
						if (picked[30] == 1 && picked[37] == -1) {
							picked[37] = 1;
							activeSprite = picked;
							cursorPos[0] = activeSprite[21];
							cursorPos[1] = activeSprite[22];
							cursorShown = false;
							commandCrossOpen = true;
							this.actingIndex = unitIndex;
							int node = (activeSprite[20] == 11) ? 26 : 25;
							commandCross = renderer.newDrawDesc(0, 0, node, 0, 1, 0, -1, 0);
							commandCross[1] = picked[1];
							commandCross[2] = picked[2];
							nudgeFromEdge(commandCross);
						}
					}
				} else if (!commandCrossOpen && choosingTarget && isKeyPressed(16)) {
					moveToTarget(s);
				} else if (commandCrossOpen && isKeyPressed(17)) {
					// release the selected unit again
					int unitIndex = findSprite(null, cursor[21], cursor[22], 3);
					// Back returns the picked unit to not acted and shows the cursor again.
					if (unitIndex != -1) {
						short[] picked = (short[]) sprites.elementAt(unitIndex);
						if (picked[30] == 1 && picked[37] == 1) {
							picked[37] = -1;
							commandCrossOpen = false;
							cursorShown = true;
							commandCross[1] = picked[1];
							commandCross[2] = picked[2];
						}
					}

				} else if (targetMarkerShown && isKeyPressed(17)) {
					// Back from a target opened before moving returns to the cross.
					commandCrossOpen = true;
					targetMarkerShown = false;
					choosingTarget = false;
				}
				if (commandCrossOpen) {
					if (isKeyPressed(14) && (menuChoice == 4 || menuChoice == 2)) {
						menuChoice -= 2;
					} else if (isKeyPressed(15) && (menuChoice == 0 || menuChoice == 2)) {
						menuChoice += 2;
					} else if (isKeyPressed(12) && (menuChoice == 3 || menuChoice == 2)) {
						menuChoice--;
					} else if (isKeyPressed(13) && (menuChoice == 1 || menuChoice == 2)) {
						menuChoice++;
					}
					// From the pre-move cross the chosen action starts with peaceType 0; move and
					// end clear the marker choice.
					if (isKeyPressed(16)) {
						this.startMoveAnimation(0);
						if (menuChoice != 2 && menuChoice != 0) {
							s = targetMarker;
						} else {
							clearSelection();
							s = null;
						}
					}
				}

			}

			// move the chosen marker one cell in the held direction
			if (targetMarkerShown || choosingMove || s == null || s != currentSprite) {
				// A held direction starts a one-cell walk only while the marker is idle (state
				// 11), storing the target column or row in slot 28 or 29; autoWalk then moves it.
				if (getKeyHold(14) != 0 && s != null) {
					if (s[34] == 11) {
						s[34] = 9;
						s[28] = (short) (s[21] - 1);
					}
					hoverTarget = null;
				} else if (getKeyHold(15) != 0 && s != null) {
					if (s[34] == 11) {
						s[34] = 10;
						s[28] = (short) (s[21] + 1);
					}
					hoverTarget = null;
				} else if (getKeyHold(12) != 0 && s != null) {
					if (s[34] == 11) {
						s[34] = 7;
						s[29] = (short) (s[22] - 1);
					}
					hoverTarget = null;
				} else if (getKeyHold(13) != 0 && s != null) {
					if (s[34] == 11) {
						s[34] = 8;
						s[29] = (short) (s[22] + 1);
					}
					hoverTarget = null;
				}
			}

		}

	}

	// Restores the game state from a saved record; type 3 also restores the unit list.
	private boolean loadMap(int slot, String recordKey) {
		// Reads in the order saveGame wrote: header, units or fleet, both offer lists, port
		// states, raid timers and the fleet marker; any read error reports failure.
		paused = true;
		try {
			byte[] data;
			if ((data = ResourceReader.readRecord(recordKey)) == null) {
				paused = false;
				return false;
			}
			DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
			// Header: money, round, calendar, active unit index, unit counts and indices, battle
			// port, acting index, the two stockDate numbers and battleStageId.
			int[] header = (int[]) readObject(stream, new int[0]);
			money = header[0];
			round = header[1];
			year = header[2];
			month = header[3];
			day = header[4];
			int activeIndex = header[5];
			ownShipCount = header[6];
			lastEnemyIndex = header[7];
			lastNeutralIndex = header[8];
			enemyCount = header[9];
			enemiesSunk = header[10];
			battlePort = header[11];
			actingIndex = header[12];
			int levelMajor = header[13];
			int levelMinor = header[14];
			battleStageId = header[15];
			stockDate = levelMajor + "/" + levelMinor;
			// Slot 3 holds a battle with all units; slots 0 to 2 hold the fleet between battles.
			if (slot == 3) {
				ownShipIds = new short[0];
				ownShipIds = (short[]) readObject(stream, ownShipIds);
				sprites = new Vector();
				sprites = (Vector) readObjectTable(stream, sprites);
				activeSprite = (short[]) sprites.elementAt(activeIndex);
			} else {
				fleet = new Vector();
				fleet = (Vector) readObjectTable(stream, fleet);
			}
			shipOffers = new Vector();
			itemOffers = new Vector();
			shipOffers = (Vector) readObjectTable(stream, shipOffers);
			itemOffers = (Vector) readObjectTable(stream, itemOffers);
			// The readers create new containers only for empty ones, so each field is first set to
			// an empty container.
			portStates = new short[0][];
			raidTimers = new short[0][];
			portStates = (short[][]) readObjectTable(stream, portStates);
			raidTimers = (short[][]) readObjectTable(stream, raidTimers);
			fleetMarker = new short[0];
			fleetMarker = (short[]) readObject(stream, fleetMarker);
			// The fleet sits at its saved port, which also becomes the destination.
			destPort = fleetMarker[20];
		} catch (Exception e) {
			paused = false;
			return false;
		}
		paused = false;
		return true;
	}

    public final boolean loadGameData(final DataInputStream stream) {
        try {
            // Skips one short, then reads the shared string tables.
            stream.readShort();
            GameMapManager.readStrings(stream);
            return true;
        } catch (final Exception ex) {
            return false;
        }
    }

    // Reads a one-dimensional array (byte, short or int, chosen by the type tag of the target) or a string.
    private Object readObject(final DataInputStream stream, final Object array) {
        // Format: tag, count (0 gives null), first and last index, extra index count and indices,
        // then the values of first to last and of the extras. A count of 0 or less with a non-zero
        // value reads a byte-length string instead.
        final int type = typeTagOf(array);
        try {
            stream.readInt();
            final int count;
            if ((count = stream.readInt()) == 0) {
                return null;
            }
            final int from = stream.readInt();
            final int to = stream.readInt();
            final int extraCount = stream.readInt();
            int[] extraIndexes = null;
            if (extraCount > 0) {
                extraIndexes = new int[extraCount];
            }
            for (int i = 0; i < extraCount; i++) {
                extraIndexes[i] = stream.readInt();
            }
            if (count > 0) {
                // The passed array must be empty to get a new one of size count.
                final Object result = ensureArray(array, type, count);
                for (int k = from; k <= to; k++) {
                    if (type == TYPE_BYTE) {
                        ((byte[]) result)[k] = stream.readByte();
                    } else if (type == TYPE_SHORT) {
                        ((short[]) result)[k] = stream.readShort();
                    } else if (type == TYPE_INT) {
                        ((int[]) result)[k] = stream.readInt();
                    }
                }
                if (extraIndexes != null) {
                    for (int l = 0; l < extraIndexes.length; l++) {
                        if (type == TYPE_BYTE) {
                            ((byte[]) result)[extraIndexes[l]] = stream.readByte();
                        } else if (type == TYPE_SHORT) {
                            ((short[]) result)[extraIndexes[l]] = stream.readShort();
                        } else if (type == TYPE_INT) {
                            ((int[]) result)[extraIndexes[l]] = stream.readInt();
                        }
                    }
                }
                return result;
            } else {
                final byte[] bytes = new byte[stream.readInt()];
                for (int i2 = 0; i2 < bytes.length; i2++) {
                    bytes[i2] = stream.readByte();
                }
                return new String(bytes);
            }
        } catch (final Exception ex) {
            if (GameScreen.debugEnabled) {
                ex.printStackTrace();
            }
            return null;
        }
    }

    // Reads a two-dimensional array or a vector of short arrays, row by row.
    private Object readObjectTable(final DataInputStream stream, final Object o) {
        // Format: tag, row count (-1 gives null), first and last row, first and last column (-1
        // for to the end of each row), extra columns, then per row its index or -1 for null, its
        // length and its values.
        try {
            stream.readInt();
            final int count;
            if ((count = stream.readInt()) == -1) {
                return null;
            }
            final int from = stream.readInt();
            final int to = stream.readInt();
            final int colFrom = stream.readInt();
            final int colTo = stream.readInt();
            final int extraCount = stream.readInt();
            int[] extraIndexes = null;
            if (extraCount > 0) {
                extraIndexes = new int[extraCount];
            }
            for (int i = 0; i < extraCount; i++) {
                extraIndexes[i] = stream.readInt();
            }
            final int type = typeTagOf(o);
            Object table = o;
            boolean created = false;
            final Object ensured;
            // Rows are filled only when a new container was made, so callers pass an empty one.
            if ((ensured = ensureArray(table, type, count)) != table) {
                created = true;
                table = ensured;
            }
            for (int row = from; row <= to; row++) {
                int storedRow;
                // A null row is kept as a null element in a Vector; in arrays it stays unset.
                if ((storedRow = stream.readInt()) == -1 && type == TYPE_VECTOR) {
                    ((Vector) table).addElement(null);
                } else if ((storedRow != -1 || type == TYPE_VECTOR) && storedRow >= 0) {
                    final int rowLength = stream.readInt();
                    if (created) {
                        if (type == TYPE_BYTE_2D) {
                            ((byte[][]) table)[row] = new byte[rowLength];
                        } else if (type == TYPE_SHORT_2D) {
                            ((short[][]) table)[row] = new short[rowLength];
                        } else if (type == TYPE_INT_2D) {
                            ((int[][]) table)[row] = new int[rowLength];
                        } else if (type == TYPE_VECTOR) {
                            ((Vector) table).addElement(new short[rowLength]);
                        }
                        int lastCol;
                        if (colTo == -1) {
                            lastCol = lengthOfArray(type, table, row) - 1;
                        } else {
                            lastCol = colTo;
                        }
                        for (int k = colFrom; k <= lastCol; k++) {
                            readArrayElement(stream, type, table, row, k);
                        }
                        if (extraIndexes != null) {
                            for (int l = 0; l < extraIndexes.length; l++) {
                                readArrayElement(stream, type, table, row, extraIndexes[l]);
                            }
                        }
                    }
                }
            }
            return table;
        } catch (final Exception ex) {
            if (GameScreen.debugEnabled) {
                ex.printStackTrace();
            }
            return null;
        }
    }

    // The route string ends in ".../<last>/<current>".
    private void selectRoute(final String route) {
        // Example: "/0/1/5" gives current 5 and parent 1; the entry's position in directory 1 is
        // looked up and, for a negative entry, its title comes from that string table.
        final int current = Integer.parseInt(route.substring(route.lastIndexOf(47) + 1));
        final String parentPath;
        final int parentId = Integer.parseInt((parentPath = route.substring(0, route.lastIndexOf(47))).substring(parentPath.lastIndexOf(47) + 1));
        int index = -1;
        String title = "";
        for (int i = 0; i < this.bookDirectors[parentId].length; ++i) {
            if (this.bookDirectors[parentId][i] == current) {
                index = i;
                break;
            }
        }
        if (GameScreen.debugEnabled) {
            GameScreen.debugMessage = new StringBuffer().append("Current = ").append(current).append("  Last = ").append(parentId).append("  Last Choose= ").append(index).toString();
        }
        if (current < 0) {
            title = this.renderer.stringTables[Math.abs(current)][index];
        }
        this.openHelp(index, parentId, title, parentPath);
    }

    private short[] createMoveSprite(final short unitId, final short level, final int node) {
        // A player ship (side 1, behaviour 5) with no item; setLevel fills its stats and crew.
        final short[] sprite;
        (sprite = this.createBody(0, 0, 0, 0, 5, unitId, 1, node, 2, 1, level))[38] = -1;
        this.setLevel(sprite, level, true);
        return sprite;
    }

    private short[] spawnRandomSprite() {
        // Tries random cells until one is sea and free; a map without such a cell would keep
        // trying.
        final short[] sprite = this.renderer.newDrawDesc(0, 0, 17, 0, 1, 0, -1, 0);
        int column;
        int row;
        do {
            column = ResourceReader.nextInt(this.mapManager.gridCountX);
            row = ResourceReader.nextInt(this.mapManager.gridCountY);
        } while (this.findSprite(null, column, row, 0) != -1 || this.isBlocked(column, row));
        sprite[1] = (short) (column * GameMapManager.cellSize[0]);
        sprite[2] = (short) (row * GameMapManager.cellSize[1]);
        return sprite;
    }

    private short[] createTileSprite(final short fromPort, final short toPort) {
        // Raider marker: slot 16 holds the target port and slot 20 the origin.
        final short[] sprite = this.renderer.newDrawDescSized(0, 0, 3, 7, 2, 0, -1, 0, 21);
        sprite[16] = toPort;
        sprite[20] = fromPort;
        sprite[1] = this.portPositions[fromPort][0];
        sprite[2] = this.portPositions[fromPort][1];
        return sprite;
    }

    private void buildSpriteGroup(final short[] first, final short[] firstLosses, final int firstCount, final short[] second, final short[] secondLosses, final int secondCount) {
        // One chain for both units of a boarding, each non-zero loss getting a popup with frame 6
        // plus its position in the loss array.
        final short[][] popups = new short[firstCount + secondCount][];
        int count = 0;
        for (int i = 0; i < firstLosses.length; ++i) {
            if (firstLosses[i] > 0) {
                final short[] popup;
                (popup = this.renderer.newDrawDescSized(first[1], first[2], 20, 6 + i, 1, 0, -1, 0, 1))[16] = firstLosses[i];
                popups[count++] = popup;
            }
        }
        for (int j = 0; j < secondLosses.length; ++j) {
            if (secondLosses[j] > 0) {
                final short[] popup;
                (popup = this.renderer.newDrawDescSized(second[1], second[2], 20, 6 + j, 1, 0, -1, 0, 1))[16] = secondLosses[j];
                popups[count++] = popup;
            }
        }
        this.lossPopups.addElement(popups);
    }

    private void addSpriteRow(final short[] unit, final short[] losses, final int capacity) {
        // Non-zero losses become popups in loss order: seamen, cannoneers, gunmen, hull; the chain
        // has room for capacity entries.
        final short[][] popups = new short[capacity][];
        int count = 0;
        for (int i = 0; i < losses.length; ++i) {
            if (losses[i] != 0) {
                final short[] popup;
                (popup = this.renderer.newDrawDescSized(unit[1], unit[2], 20, 6 + i, 1, 0, -1, 0, 1))[16] = losses[i];
                popups[count++] = popup;
            }
        }
        this.lossPopups.addElement(popups);
    }

    private static int[] makeDirectionRecord(final int x, final int y, final int target, final int direction, final int speed, final int extra) {
        // Direction must be 0 to 3, otherwise null is returned.
        final int[] slide = new int[6 + extra];
        if (direction < 0 || direction > 3) {
            GameScreen.debugMessage = "ERROR>>DIRECTION OUT OF DEFINE(0-3)";
            return null;
        }
        slide[0] = x;
        slide[1] = y;
        slide[2] = target;
        slide[3] = direction;
        slide[4] = speed;
        slide[5] = 0;
        return slide;
    }

    private static int[] computeTextLayout(final Font font, final int[] metrics, final String[] lines, final int width, final int height, final boolean clampToLineCount, final int extra) {
        // Builds the layout array: [0] selected line, [1] lowest and [2] highest first visible
        // line, [3] widest line, [4] visible height, [5] row pitch, [6] and [7] centring offsets,
        // [8] line count, [9] pages, [10] rows drawn, [11] first visible line.
        int max = 0;
        for (int i = 0; i < lines.length; ++i) {
            int stringWidth;
            if ((stringWidth = font.stringWidth(lines[i])) > max) {
                max = stringWidth;
            }
        }
        final int lineCount = lines.length;
        final int visibleRows;
        // Example: height 60 with metrics[3] 12 and metrics[5] 3 fits (60 + 3) / 15 = 4 rows and 4
        // * 15 - 3 = 57 pixels.
        final int visibleHeight = (visibleRows = (height + metrics[5]) / (metrics[3] + metrics[5])) * (metrics[3] + metrics[5]) - metrics[5];
        final int[] layout = new int[12 + extra];
        layout[0] = 0;
        layout[11] = 0;
        layout[1] = 0;
        layout[2] = lineCount - visibleRows;
        layout[8] = lineCount;
        layout[3] = max;
        layout[4] = visibleHeight;
        layout[6] = (width - max) / 2;
        layout[7] = (height - visibleHeight) / 2;
        layout[9] = (lineCount - 1) / visibleRows + 1;
        // With clampToLineCount fewer lines than rows draw only the lines that exist.
        layout[10] = (clampToLineCount ? (visibleRows > lineCount ? lineCount : visibleRows) : visibleRows);
        layout[5] = metrics[3] + metrics[5];
        return layout;
    }

    // Each entry takes three values: anchor (0 = active sprite), then two draw parameters.
    private void buildImageList(final int[] codes) {
        final int count = codes.length / 3;
        // Each step is anchored at the acting unit (code 0) or its target and is drawn in order by
        // drawWorldLayers.
        this.frames = new short[count][];
        for (int i = 0; i < count; ++i) {
            final short[] anchor = (codes[i * 3] == 0) ? this.activeSprite : this.actionTarget;
            this.frames[i] = this.renderer.newDrawDesc(anchor[1], anchor[2], codes[i * 3 + 1], codes[i * 3 + 2], 1, 0, -1, 0);
        }
    }

    private boolean moveSprite(final short[] sprite, int dx, int dy) {
        // The direction is stored for the sprite's facing; a zero move does nothing.
        final int direction;
        if (dx != 0) {
            direction = ((dx > 0) ? 3 : 2);
        } else {
            if (dy == 0) {
                return false;
            }
            direction = ((dy > 0) ? 1 : 0);
        }
        sprite[25] = (short) direction;
        if (!this.applyMove(sprite, dx, dy)) {
            return false;
        }
        return true;
    }

    private void sendMoveCommand(int dx, int dy) {
        // Scrolls the map with the moving unit on each axis that updateScrollLimits allowed.
        int xDirection;
        if (dx == 0) {
            xDirection = -1;
        } else {
            xDirection = ((dx > 0) ? 3 : 2);
        }
        int yDirection;
        if (dy == 0) {
            yDirection = -1;
        } else {
            yDirection = ((dy > 0) ? 1 : 0);
        }
        if (yDirection == 1 && this.allowScrollDown) {
            this.mapManager.moveAxis(dy, 1);
        } else if (yDirection == 0 && this.allowScrollUp) {
            this.mapManager.moveAxis(-dy, 0);
        }
        if (xDirection == 3 && this.allowScrollRight) {
            this.mapManager.moveAxis(dx, 3);
        } else if (xDirection == 2 && this.allowScrollLeft) {
            this.mapManager.moveAxis(-dx, 2);
        }
    }

    private boolean checkMovement(final boolean untilSettled) {
        // With untilSettled the view scrolls straight to the target set by setScrollTarget;
        // otherwise it moves one step on each axis. Returns true while scrolling continues.
        boolean scrollingX = true;
        boolean scrollingY = true;
        this.allowScrollDown = true;
        this.allowScrollUp = true;
        this.allowScrollLeft = true;
        this.allowScrollRight = true;
        if (untilSettled) {
            while (scrollingX) {
                scrollingX = this.checkHorizontal();
            }
            while (scrollingY) {
                scrollingY = this.checkVertical();
            }
        } else {
            scrollingX = this.checkHorizontal();
            scrollingY = this.checkVertical();
        }
        if (!scrollingX && !scrollingY) {
            this.scrollY = (this.scrollX = 0);
            return false;
        }
        return true;
    }

    // Moves the sprite by pixels and keeps its cell index and in-cell offset in step.
    private void advancePosition(final short[] sprite, final int dx, final int dy) {
        // Example: with 20-pixel cells, an in-cell x of 18 moved by 6 becomes 4 and the column
        // grows by one.
        if (dx != 0) {
            sprite[1] += dx;
            sprite[23] += dx;
            if (sprite[23] > GameMapManager.cellSize[0]) {
                sprite[23] -= GameMapManager.cellSize[0];
                sprite[21]++;
            }
            if (sprite[23] < 0) {
                sprite[23] += GameMapManager.cellSize[0];
                sprite[21]--;
            }
        }
        if (dy != 0) {
            sprite[2] += dy;
            sprite[24] += dy;
            if (sprite[24] > GameMapManager.cellSize[1]) {
                sprite[24] -= GameMapManager.cellSize[1];
                sprite[22]++;
            }
            if (sprite[24] < 0) {
                sprite[24] += GameMapManager.cellSize[1];
                sprite[22]--;
            }
        }
    }

    private boolean applyMove(final short[] sprite, final int dx, final int dy) {
        // Scroll limits are checked at the old position, before the move.
        this.updateScrollLimits(sprite);
        this.advancePosition(sprite, dx, dy);
        this.sendMoveCommand(dx, dy);
        return true;
    }

    private void stepDirection(final short[] sprite, int direction, int distance) {
        // Directions 2 and 3 move on x and 0 and 1 on y, negative for 2 and 0.
        if (direction == 2 || direction == 3) {
            if (direction == 2) {
                distance = -distance;
            }
            this.moveSprite(sprite, distance, 0);
            return;
        }
        if (direction == 0 || direction == 1) {
            if (direction == 0) {
                distance = -distance;
            }
            this.moveSprite(sprite, 0, distance);
        }
    }

    private boolean followPath(final short[] sprite, final int stepX, final int stepY, final Vector path, final boolean animate, final boolean unused) {
        // Returns true when the path is done. Without animation the sprite jumps to the last
        // waypoint and its cell is recomputed from its pixels.
        if (path == null || path.size() == 0) {
            return true;
        }
        if (!animate) {
            final int[] last;
            sprite[1] = (short) (last = (int[]) path.elementAt(path.size() - 1))[0];
            sprite[2] = (short) last[1];
            sprite[21] = (short) (sprite[1] / GameMapManager.cellSize[0]);
            sprite[22] = (short) (sprite[2] / GameMapManager.cellSize[1]);
            sprite[23] = (short) (sprite[1] % GameMapManager.cellSize[0]);
            sprite[24] = (short) (sprite[2] % GameMapManager.cellSize[1]);
            return true;
        }
        if (sprite[35] > path.size() - 1) {
            return true;
        }
        // Slot 35 indexes the current waypoint; reaching one moves on to the next.
        int[] waypoint = (int[]) path.elementAt(sprite[35]);
        if (sprite[35] == path.size() - 1) {
            if (sprite[1] == waypoint[0] && sprite[2] == waypoint[1]) {
                return true;
            }
        }
        if (sprite[1] == waypoint[0] && sprite[2] == waypoint[1]) {
            sprite[35]++;
            waypoint = (int[]) path.elementAt(sprite[35]);
        }
        final int direction = waypoint[2];
        if (waypoint[2] == 2 || waypoint[2] == 3) {
            final int remaining;
            // Steps are stepX or stepY pixels, and the last piece is shortened to land exactly on
            // the waypoint.
            if ((remaining = Math.abs(waypoint[0] - sprite[1])) < stepX && remaining > 0) {
                this.stepDirection(sprite, direction, remaining);
                return false;
            }
            if (remaining >= stepX) {
                this.stepDirection(sprite, direction, stepX);
            }
        } else if (waypoint[2] == 0 || waypoint[2] == 1) {
            final int remaining;
            if ((remaining = Math.abs(waypoint[1] - sprite[2])) < stepY && remaining > 0) {
                this.stepDirection(sprite, direction, remaining);
                return false;
            }
            if (remaining >= stepY) {
                this.stepDirection(sprite, direction, stepY);
            }
        }
        return false;
    }

    private void autoWalk(final short[] sprite, final int speed, final boolean[][] reachable, final int originColumn, final int originRow) {
        // Walk state 10 moves right, 8 down, 9 left and 7 up toward the target cell in slot 28 or
        // 29, at speed pixels per frame and then the rest; state 11 means idle.
        if (sprite[34] == 10) {
            if (sprite[23] == GameScreen.cellAnchorX && sprite[21] == this.mapManager.gridCountX - 1) {
                sprite[34] = 11;
                return;
            }
            // The walk ends at the map edge or where the next cell lies outside the reachable
            // grid.
            if (reachable != null && sprite[23] == GameScreen.cellAnchorX && !this.isWalkable(reachable, sprite[21] + 1 - originColumn, sprite[22] - originRow)) {
                sprite[34] = 11;
                return;
            }
            int remaining;
            if (sprite[21] < sprite[28]) {
                // Distance to the standing point of the next cell, or of this one when the target
                // is reached.
                remaining = this.cellScale[0] - sprite[23] + GameScreen.cellAnchorX;
            } else {
                remaining = GameScreen.cellAnchorX - sprite[23];
            }
            if (remaining > 15) {
                this.moveSprite(sprite, speed, 0);
            } else {
                this.moveSprite(sprite, remaining, 0);
                sprite[34] = 11;
            }
        }
        if (sprite[34] == 8) {
            if (sprite[24] == GameScreen.cellAnchorY && sprite[22] == this.mapManager.gridCountY - 1) {
                sprite[34] = 11;
                return;
            }
            if (reachable != null && sprite[24] == GameScreen.cellAnchorY && !this.isWalkable(reachable, sprite[21] - originColumn, sprite[22] + 1 - originRow)) {
                sprite[34] = 11;
                return;
            }
            int remaining;
            if (sprite[22] < sprite[29]) {
                remaining = this.cellScale[1] - sprite[24] + GameScreen.cellAnchorY;
            } else {
                remaining = GameScreen.cellAnchorY - sprite[24];
            }
            if (remaining > 15) {
                this.moveSprite(sprite, 0, speed);
            } else {
                this.moveSprite(sprite, 0, remaining);
                sprite[34] = 11;
            }
        } else if (sprite[34] == 9) {
            if (sprite[23] == GameScreen.cellAnchorX && sprite[21] == 0) {
                sprite[34] = 11;
                return;
            }
            if (reachable != null && sprite[23] == GameScreen.cellAnchorX && !this.isWalkable(reachable, sprite[21] - 1 - originColumn, sprite[22] - originRow)) {
                sprite[34] = 11;
                return;
            }
            int remaining;
            if (sprite[21] > sprite[28]) {
                remaining = this.cellScale[0] + sprite[23] - GameScreen.cellAnchorX;
            } else {
                remaining = sprite[23] - GameScreen.cellAnchorX;
            }
            if (remaining > 15) {
                this.moveSprite(sprite, -speed, 0);
            } else {
                this.moveSprite(sprite, -remaining, 0);
                sprite[34] = 11;
            }
        } else if (sprite[34] == 7) {
            if (sprite[24] == GameScreen.cellAnchorY && sprite[22] == 0) {
                sprite[34] = 11;
                return;
            }
            if (reachable != null && sprite[24] == GameScreen.cellAnchorY && !this.isWalkable(reachable, sprite[21] - originColumn, sprite[22] - 1 - originRow)) {
                sprite[34] = 11;
                return;
            }
            int remaining;
            if (sprite[22] > sprite[29]) {
                remaining = this.cellScale[1] + sprite[24] - GameScreen.cellAnchorY;
            } else {
                remaining = sprite[24] - GameScreen.cellAnchorY;
            }
            if (remaining > 15) {
                this.moveSprite(sprite, 0, -speed);
            } else {
                this.moveSprite(sprite, 0, -remaining);
                sprite[34] = 11;
            }
        }
    }

    // Replaces an empty container of the given type with a new one of the requested size.
    private Object ensureArray(final Object container, final int type, final int size) {
        if (type == this.TYPE_BYTE) {
            if (((byte[]) container).length == 0) {
                return new byte[size];
            }
        } else {
            if (type == this.TYPE_SHORT) {
                if (((short[]) container).length == 0) {
                    return new short[size];
                }
                return container;
            } else if (type == this.TYPE_INT) {
                if (((int[]) container).length == 0) {
                    return new int[size];
                }
                return container;
            } else {
                if (type == this.TYPE_BYTE_2D) {
                    if (((byte[][]) container).length == 0) {
                        return new byte[size][];
                    }
                    return container;
                } else if (type == this.TYPE_SHORT_2D) {
                    if (((short[][]) container).length == 0) {
                        return new short[size][];
                    }
                    return container;
                } else if (type == this.TYPE_INT_2D) {
                    if (((int[][]) container).length == 0) {
                        return new int[size][];
                    }
                    return container;
                } else if (type == this.TYPE_VECTOR) {
                    if (((Vector) container).size() == 0) {
                        return new Vector();
                    }
                    return container;
                } else {
                    return null;
                }
            }
        }
        return container;
    }

    /**
     * Finds the first player unit that has not acted and is not hidden or wrecked, and puts the
     * cursor on it.
     */
    private void selectNextTarget() {
        if (this.battleLost || this.battleWon) {
            return;
        }
        short unitIndex = -1;
        int i = 0;
        while (i < this.ownShipIds.length) {
            short[] unit;
            if (this.ownShipIds[i] >= 0 && (unit = (short[]) this.sprites.elementAt(this.ownShipIds[i]))[37] == -1 && unit[31] != 19 && unit[31] != 26) {
                unitIndex = this.ownShipIds[i];
                break;
            }
            else {
                ++i;
            }
        }
        if (unitIndex != -1) {
            this.actionCount = 0;
            this.crossRow = 0;
            this.targetMarkerShown = false;
            this.cursorShown = true;
            this.choosingTarget = false;
            this.actingIndex = unitIndex;
            final short[] sprite = (short[]) this.sprites.elementAt(unitIndex);
            this.placeSprite(this.cursor, sprite[21], sprite[22]);
            this.cursor[34] = 11;
            this.activeSprite = sprite;
            this.hoverTarget = null;
            this.setScrollTarget(this.cursor);
            this.checkMovement(true);
        }
        else {
            // With no such unit the player's phase ends: side 0 acts next and busy2 lets
            // finishLoad advance the turn.
            this.actionCount = 2;
            this.phase = 0;
            this.actingIndex = -1;
            this.targetMarkerShown = false;
            this.cursorShown = false;
            this.choosingTarget = false;
            this.busy2 = true;
        }
    }

    public final void drawScreen(final Graphics graphics) {
        // Each state has its own draw method; the help book draws on top of any of them.
        this.renderer.setClip(0, 0, 176, 204);
        graphics.setFont(this.font);
        if (GameSettings.gameState == 9) {
            this.drawScene(graphics);
        } else if (GameSettings.gameState == 2) {
            this.drawWorldLayers(graphics);
        } else if (10 == GameSettings.gameState) {
            this.drawBackdrop(graphics);
        } else if (1 == GameSettings.gameState) {
            this.drawLowerBar(graphics);
        }
        if (this.helpBook != null) {
            this.drawStatusBar(graphics);
        }
        if (GameScreen.debugEnabled) {
            graphics.setClip(0, 0, 176, 204);
            graphics.setColor(255, 0, 0);
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_SMALL));
            graphics.drawString("\u6d4b\u8bd5\u6a21\u5f0f...", 0, 0, Graphics.TOP | Graphics.LEFT);
            if (GameScreen.debugMessage != null) {
                graphics.drawString(GameScreen.debugMessage, 0, 204, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
    }

    // Draws one slot of the help wheel; the slot index wraps around the list of active slots.
    private boolean drawWheel(final Graphics graphics, final int baseX, final int baseY, final int x, final int y, final int kind, final int sub) {
        if (GameSettings.gameState != 1) {
            return false;
        }
        if (kind == 13) {
            int itemIndex;
            // Wheel slots show the items around the selection with wrap-around. Example: 5 items,
            // choice 0 and highlight slot 1 put item 4 in slot 0.
            if ((itemIndex = GameScreen.titleChoice + (sub - GameScreen.titleWheelSlot)) < 0) {
                itemIndex += GameScreen.shownTitleItems.size();
            } else if (itemIndex >= GameScreen.shownTitleItems.size()) {
                itemIndex -= GameScreen.shownTitleItems.size();
            }
            if (sub == GameScreen.titleWheelSlot) {
                final int[] slot = (int[]) GameScreen.shownTitleItems.elementAt(GameScreen.titleChoice);
                this.renderer.drawFrameAt(graphics, this.titleItems[slot[0]], baseX + x, baseY + y);
            } else {
                final int[] slot = (int[]) GameScreen.shownTitleItems.elementAt(itemIndex);
                this.renderer.drawFrameAt(graphics, this.titleItems[slot[0]], baseX + x, baseY + y);
            }
            return true;
        } else if (kind == 14) {
            int itemIndex;
            if ((itemIndex = GameScreen.titleChoice + (sub - GameScreen.titleWheelSlot)) < 0) {
                itemIndex += GameScreen.shownTitleItems.size();
            } else if (itemIndex >= GameScreen.shownTitleItems.size()) {
                itemIndex -= GameScreen.shownTitleItems.size();
            }
            final int[] slot = (int[]) GameScreen.shownTitleItems.elementAt(itemIndex);
            this.renderer.drawFrameAt(graphics, this.titleItems[slot[0]], baseX + x, baseY + y);
        }
        return false;
    }

    private void drawScene(Graphics g) {
        // The ending text and the intro or victory screens hide the chart; only the page-5 prompt
        // lets the chart show.
        if (endingLines != null) {
            renderer.drawAndAdvance(g, endingLines);
            return;
        }
        if (introScreen != null || victoryScreen != null) {
            if (introScreen != null) {
                renderer.drawAndAdvance(g, introScreen);
                renderer.drawAndAdvance(g, introOverlay);
            } else {
                renderer.drawAndAdvance(g, victoryScreen);
            }
            if (dialog == null) return;
            renderer.drawAndAdvance(g, dialog);
            if (dialog[4] == 5) return;
        }
        // Chart layers that scroll with chartScrollX, then the HUD, the port box and overlays.
        renderer.drawFrameAt(g, bgFar, chartScrollX, 0);
        renderer.drawFrameAt(g, bgMid, chartScrollX, 0);
        renderer.drawFrameAt(g, destCursor, 0, 0);
        if (routeDots != null) {
            for (int i = 0; i < routeDots.size(); i++) {
                renderer.drawFrameAt(g, (short[]) routeDots.elementAt(i), chartScrollX, 0);
            }
        }
        if (raiderTrail != null) {
            for (int i = 0; i < raiderTrail.size(); i++) {
                renderer.drawFrameAt(g, (short[]) raiderTrail.elementAt(i), chartScrollX, 0);
            }
            renderer.drawFrameAt(g, raider, chartScrollX, 0);
        }
        renderer.drawFrameAt(g, fleetMarker, chartScrollX, 0);
        renderer.drawAndAdvance(g, hudLayer);
        renderer.drawFrame(g, portBox, 0, 0, takenPortIcon == null, false);
        if (takenPortIcon != null) renderer.drawFrameAt(g, takenPortIcon, chartScrollX, 0);
        if (dialogUnit != null) drawHudOverlay(g);
        if (dialog != null) renderer.drawAndAdvance(g, dialog);
    }

    private void drawDate(Graphics g, String s, int x, int y) {
        // Digits are drawn 6 pixels apart and the letters Y, M and D as 11-pixel glyphs.
        int length = s.length();
        y += 4;
        for (int i = 0; i < length; i++) {
            char c = s.charAt(i);
            if (Character.isDigit(c)) {
                renderer.drawNodeByIndex(g, null, x,y+1,27, c - 48,0);
                x += 6;
            } else if (c == 'Y') {
                renderer.drawNodeByIndex(g, null, x, y, 28, 1, 0);
                x += 11;
            } else if (c == 'M') {
                renderer.drawNodeByIndex(g, null, x, y, 28, 2, 0);
                x += 11;
            } else if (c == 'D') {
                renderer.drawNodeByIndex(g, null, x, y, 28, 3, 0);
                x += 11;
            }
        }
    }

    private void drawStatusBar(Graphics g) {
        renderer.drawAndAdvance(g, helpBook);
    }

    public final void paintLoading(Graphics g) {
        // Nothing is drawn before images exist.
        if (g == null || renderer == null || renderer.images==null) return;
        PhoneAnimation.drawFillRect(g, 0, 0, 176, 204, 0);
        if (loadingBar == null) {
            loadingBar = renderer.newDrawDescSized(0, 0, 36, 3, 2, 0, -1, 0, 1);
            loadingShip = renderer.newDrawDesc(0, 0, 5, 1, 2, 0, -1, 0);
            loadingBar[16] = 0;
            debugMessage = "Load init";
        }
        else { if (loadingBar[16] <= loadingLimit) {
            loadingBar[16] += ResourceReader.nextInt(5);
        }
        renderer.drawAndAdvance(g, loadingBar);
        }
    }

    private void drawLowerBar(Graphics g) {
        renderer.drawAndAdvance(g, titleScreen);
        if (dialogUnit != null) drawHudOverlay(g);
    }

    private void drawHudOverlay(Graphics g) {
        renderer.drawAndAdvance(g, dialogUnit);
        if (captionSprite != null) renderer.drawAndAdvance(g, captionSprite);
    }

    private void drawNumber(Graphics g, int value, int x, int y) {
        String s = "" + value;
        // Each digit is a sprite frame of node 27, 6 pixels apart.
        int i = s.length()-1;
        while (i >= 0) {
            int c = s.charAt(i) - 48;
            renderer.drawNodeByIndex(g, null, x + ((i) * 6),y,27, c, 0);
            i--;
        }

    }

    private void drawTextList(Graphics g, String[] lines, int[] list, int x, int y, int width, int fontId,
                             int color, int borderColor, int style, boolean highlight) {
        int left = x;
        x += list[6];
        // Draws the visible rows from list[11] on; the selected line gets the two-rectangle
        // highlight.
        for (int z = 0; z < list[10] && z + list[11] < lines.length; z++) {
            if (highlight && list[0] == z + list[11]) {
                renderer.setClip(left + 2, y, width, 1 + (textMetrics[3]));
                PhoneAnimation.drawFillRect(g, left + 2, y, width, 1 + (textMetrics[3]), 2829099);
                renderer.setClip(left, y - 2, width, 1 + (textMetrics[3]));
                PhoneAnimation.drawFillRect(g, left, y - 2, width, 1 + (textMetrics[3]), 6710835);
                renderer.setClip(0,0,176,204);
                renderer.drawStringEffect(g, lines[z + list[11]], x, y, fontId, color, borderColor, style, Graphics.TOP | Graphics.LEFT);
            } else
                renderer.drawStringEffect(g, lines[z + list[11]], x, y, fontId, color, borderColor, style, Graphics.TOP | Graphics.LEFT);
            y += list[5];
        }
    }

    private void drawClippedText(int[] list, String[] lines, Graphics g, int x, int y, int offsetX, int offsetY, int width,
                                int height, int fontId, int color, int borderColor, int style, int spacing) {
        // Clips to the widget and draws the lines at the slide's position.
        g.setClip(x + offsetX, y + offsetY, width, height);
        renderer.drawStringLines(g, lines, list[0], list[1], width, height, 0, -1, fontId, color, borderColor, style, spacing);
        g.setClip(0, 0, 176, 204);
    }

    private void drawWorldLayers(Graphics g) {
        g.setClip(0, 0, 176, 204);
        mapManager.drawMap(g, 0, 0);
        // Order of drawing: map, range cells, wrecks, other units, player units on top, markers,
        // action steps, popups, HUD, banners and dialogs.
        if (choosingMove && moveRange != null) {
            for (int i = 0; i < moveRange.size(); i++) {
                int loc[] = (int[]) moveRange.elementAt(i);
                drawCursor(g, loc[0], loc[1], 0);
            }
        }
        if (choosingTarget && actionRange != null) {
            for (int i = 0; i < actionRange.size(); i++) {
                int loc[] = (int[]) actionRange.elementAt(i);
                drawCursor(g, loc[0], loc[1], 2);
            }
        }
        if (sprites != null) {
            short[] sprite;
            int i;
            for (i = sprites.size() - 1; i >= 0; i--) {
                sprite = (short[]) sprites.elementAt(i);
                // This test lets only behaviour-26 wrecks through; a wreck whose first animation
                // has ended switches to page 1.
                if (sprite[31] == 19 || sprite[31] != 26) continue;
                if (sprite[4] == 0 && PhoneAnimation.isNodeDone(sprite)) {
                    renderer.changeDrawDescPage(sprite, 1, 2, 0, -1, 0);
                }
                renderer.drawFrameAt(g, sprite, -mapManager.offset[0], -mapManager.offset[1]);
            }
            for (i = sprites.size() - 1; i >= 0; i--) {
                sprite = (short[]) sprites.elementAt(i);
                if (sprite[30] == 1 || sprite[31] == 19 || sprite[31] == 26) continue;
                renderer.drawFrameAt(g, sprite, -mapManager.offset[0], -mapManager.offset[1]);
                if (debugEnabled) drawNumber(g, sprite[48], sprite[1] - mapManager.offset[0], sprite[2] - mapManager.offset[1]);
            }
            for (i = ownShipCount - 1; i >= 0; i--) {
                sprite = (short[]) sprites.elementAt(ownShipIds[i]);
                if (sprite[31] == 19 || sprite[31] == 26) continue;
                renderer.drawFrameAt(g, sprite, -mapManager.offset[0], -mapManager.offset[1]);
                if (debugEnabled) drawNumber(g, sprite[48], sprite[1] - mapManager.offset[0], sprite[2] - mapManager.offset[1]);
            }
        }
        if (cursorShown) renderer.drawFrameAt(g, cursor, -mapManager.offset[0], -mapManager.offset[1]);
        if (targetMarkerShown) renderer.drawFrameAt(g, targetMarker, -mapManager.offset[0], -mapManager.offset[1]);
        if (commandCrossOpen) renderer.drawFrameAt(g, commandCross, -mapManager.offset[0], -mapManager.offset[1]);
        // The first step still running is drawn; after the last step ends frames becomes null,
        // which runState waits for before applying the effect.
        if (frames != null) {
            int step;
            for (step = 0; step < frames.length && PhoneAnimation.isNodeDone(frames[step]); step++) {}
            renderer.drawFrameAt(g, frames[step], -mapManager.offset[0], -mapManager.offset[1]);
            if (step == frames.length -1 && PhoneAnimation.isNodeDone(frames[step])) {
                frames = null;
            }
        }
        // Popups wait until the action animation is over; each chain shows its first unfinished
        // popup and is removed when all are done.
        if (endTurnPending && frames == null && lossPopups != null) {
            for (int i = lossPopups.size()-1; i >= 0; i--) {
                short[][] chain = (short[][]) lossPopups.elementAt(i);
                int t;
                // Skip the finished steps of the chain; stop at the first empty or running one
                for (t = 0; t < chain.length; t++) {
                    if (chain[t] == null || !PhoneAnimation.isNodeDone(chain[t]))
                        break;
                }
                if (t < chain.length && chain[t] != null) {
                    renderer.drawFrameAt(g, chain[t], -mapManager.offset[0], -mapManager.offset[1]);
                } else {
                    lossPopups.removeElement(chain);
                }
            }
        }
        if (randomEvent != null) {
            renderer.drawFrameAt(g, randomEvent, -mapManager.offset[0], -mapManager.offset[1]);
        }
        renderer.drawAndAdvance(g, hudLayer);
        if (hoverTarget != null) renderer.drawAndAdvance(g, hoverTarget);
        // While a threat zone plays the round banner waits, and endTurnPending is set again when
        // it ends.
        if (threatZone != null) {
            renderer.drawFrameAt(g, threatZone, -mapManager.offset[0], -mapManager.offset[1]);
            if (PhoneAnimation.isNodeDone(threatZone)) {
                threatZone = null;
                endTurnPending = true;
            }
        } else if (!endTurnPending && banner != null) {
            renderer.drawAndAdvance(g, banner);
        }
        if (resultBanner != null) renderer.drawAndAdvance(g, resultBanner);
        if (dialogUnit != null) drawHudOverlay(g);
        if (captionSprite != null) renderer.drawAndAdvance(g, captionSprite);
    }

    private void drawBackdrop(Graphics g) {
        renderer.drawAndAdvance(g, backdrop);
        if (shopCaption != null) renderer.drawAndAdvance(g, shopCaption);
        renderer.drawAndAdvance(g, hudLayer);
        if (captionSprite != null) renderer.drawAndAdvance(g, captionSprite);
    }

    private void buildSpriteList() {
        // After a battle the fleet is rebuilt: a flagship without hull or crew gets 1 hull and one
        // of each crew, and its values from slot 38 on are copied into a new kind-7 body.
        if (fleet != null) fleet.removeAllElements();
        else fleet = new Vector();
        short[] hero = (short[]) sprites.elementAt(0);
        if (hero[43] <= 0) hero[43] = 1;
        if (hero[44] + hero[45] + hero[46] == 0) {
            hero[44] = 1;
            hero[45] = 1;
            hero[46] = 1;
        }
        short[] flagship = createMoveSprite((short) 7, (short) 1, 5);
        System.arraycopy(hero, 38, flagship, 38, flagship.length - 37 - 1);
        fleet.addElement(flagship);
        // Other surviving player units return with behaviour 5.
        for (int i = 1; i < ownShipCount; i++) {
            hero = (short[]) sprites.elementAt(ownShipIds[i]);
            if (!checkDead(hero, true)) {
                hero[31] = 5;
                fleet.addElement(copyUnit(hero));
            }
        }
        if (debugEnabled) {
            debugMessage = "REBACK HERO" + fleet.size();
        }
    }

    private void readArrayElement(DataInputStream dis, int type, Object root, int row, int col) {
        try {
            if (type == TYPE_BYTE_2D) {
                ((byte[][]) root)[row][col] = dis.readByte();
            } else if (type == TYPE_SHORT_2D) {
                ((short[][]) root)[row][col] = dis.readShort();
            } else if (type == TYPE_INT_2D) {
                ((int[][]) root)[row][col] = dis.readInt();
            } else if (type == TYPE_VECTOR) {
                short[] entry = (short[]) ((Vector) root).elementAt(row);
                entry[col] = dis.readShort();
            }
        } catch (Exception ex) {
            if (debugEnabled) ex.printStackTrace();
        }
    }

    private static String replaceFirst(String text, String target, String replacement) {
        // Replaces the first occurrence only.
        int index = text.indexOf(target);
        if (index != -1) {
            text = text.substring(0, index) + replacement + text.substring(index + target.length());
        }
        return text;
    }

    private void updateHeroStats() {
        // Debug refill of the flagship's hull, crew and ammo.
        short[] hero = (short[]) sprites.elementAt(0);
        hero[43] = (short) getMaxHull(hero);
        hero[44] = (short) getMaxSeamen(hero);
        hero[47] = (short) getMaxAmmo(hero);
        hero[46] = (short) getMaxGunmen(hero);
        hero[45] = (short) getMaxCannoneers(hero);
    }

    private boolean saveGame(int slot, String label) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int done;
        int total;
        // stockDate travels in the header as two numbers, or year and month when no stock exists
        // yet.
        if (stockDate == null) {
            done = this.year;
            total = this.month;
        } else {
            // stockDate has the form "done/total"
            done = Integer.parseInt(stockDate.substring(0, stockDate.indexOf("/")));
            total = Integer.parseInt(stockDate.substring(stockDate.indexOf("/") + 1));
        }
        int[] header = {money, round, this.year, this.month, day,
                sprites == null ? -1 : sprites.indexOf(activeSprite), ownShipCount, lastEnemyIndex, lastNeutralIndex, enemyCount,
                enemiesSunk, battlePort, actingIndex, done, total, battleStageId};
        // Non-short-circuit & writes every part even after a failure, so the record keeps its
        // layout.
        boolean ok = writeArray(out, header, header.length, 0, header.length - 1, null);
        if (slot == 3) {
            ok = ok & writeArray(out, ownShipIds, ownShipIds.length, 0, ownShipIds.length - 1, null)
                    & writeArray2D(out, sprites, sprites.size(), 0, sprites.size() - 1, 0, -1, null);
        } else {
            ok = ok & writeArray2D(out, fleet, fleet.size(), 0, fleet.size() - 1, 0, -1, null);
        }
        ok = ok & writeArray2D(out, shipOffers, shipOffers.size(), 0, shipOffers.size() - 1, 0, -1, null)
                & writeArray2D(out, itemOffers, itemOffers.size(), 0, itemOffers.size() - 1, 0, -1, null)
                & writeArray2D(out, portStates, portStates.length, 0, portStates.length - 1, 0, -1, null)
                & writeArray2D(out, raidTimers, raidTimers.length, 0, raidTimers.length - 1, 0, -1, null)
                & writeArray(out, fleetMarker, fleetMarker.length, 0, fleetMarker.length - 1, null);
        // The record is written whatever ok is; the slot's mark and label are stored in the
        // settings.
        ResourceReader.saveRecord("SAVED" + slot, bytes.toByteArray());
        settings = ResourceReader.setIntField(settings, 40 + slot, slot + 1);
        settings = ResourceReader.setStringField(settings, 50 + slot, label);
        ResourceReader.saveSettings(settings);
        if (debugEnabled) {
            debugMessage = "SAVE GAME=" + ok;
        }
        return ok;
    }

    private boolean writeArray(DataOutputStream out, Object array, int length, int from, int to, int[] extra) {
        int type = typeTagOf(array);
        try {
            // Format: tag 1, length or -1 for null, first and last index, extra indices or -1,
            // then the values; a string writes its byte length and bytes.
            out.writeInt(1);
            if (array == null) {
                out.writeInt(-1);
                return true;
            }
            out.writeInt(length);
            out.writeInt(from);
            out.writeInt(to);
            if (extra != null) {
                for (int index : extra) {
                    out.writeInt(index);
                }
            } else {
                out.writeInt(-1);
            }
            for (int idx = from; idx <= to; idx++) {
                if (type == TYPE_BYTE) {
                    out.writeByte(((byte[]) array)[idx]);
                } else if (type == TYPE_SHORT) {
                    out.writeShort(((short[]) array)[idx]);
                } else if (type == TYPE_INT) {
                    out.writeInt(((int[]) array)[idx]);
                }
            }
            if (type == TYPE_STRING) {
                byte[] data = ((String) array).getBytes();
                out.writeInt(data.length);
                out.write(data, 0, data.length);
                return true;
            }
            if (extra != null) {
                for (int idx = 0; idx < extra.length; idx++) {
                    if (type == TYPE_BYTE) {
                        out.writeByte(((byte[]) array)[extra[idx]]);
                    } else if (type == TYPE_SHORT) {
                        out.writeShort(((short[]) array)[extra[idx]]);
                    } else if (type == TYPE_INT) {
                        out.writeInt(((int[]) array)[extra[idx]]);
                    }
                }
                return true;
            }
            return true;
        } catch (Exception ex) {
            if (debugEnabled) ex.printStackTrace();
            return false;
        }
    }

    private boolean writeArray2D(DataOutputStream out, Object table, int length, int from, int to, int colFrom,
            int colTo, int[] extra) {
        try {
            // Format: tag 2, length or -1 for null, row range, column range, extra columns or -1,
            // then per row a header from writeRowHeader and its values.
            out.writeInt(2);
            if (table == null) {
                out.writeInt(-1);
                return true;
            }
            out.writeInt(length);
            out.writeInt(from);
            out.writeInt(to);
            out.writeInt(colFrom);
            out.writeInt(colTo);
            if (extra != null) {
                for (int index : extra) {
                    out.writeInt(index);
                }
            } else {
                out.writeInt(-1);
            }
            if (from <= 0) {
                from = 0;
            }
            int type = typeTagOf(table);
            for (int row = from; row <= to; row++) {
                writeRowHeader(out, type, table, row);
                int last;
                // colTo of -1 means up to the end of each row
                if (colTo == -1) {
                    last = lengthOfArray(type, table, row) - 1;
                } else {
                    last = colTo;
                }
                for (int col = colFrom; col <= last; col++) {
                    writeEntry(out, type, table, row, col);
                }
                if (extra != null) {
                    for (int idx = 0; idx < extra.length; idx++) {
                        writeEntry(out, type, table, row, extra[idx]);
                    }
                }
            }
            return true;
        } catch (Exception ex) {
            if (debugEnabled) ex.printStackTrace();
            return false;
        }
    }

    private void afterUnitTurn(short[] unit) {
        // A wreck's slot 42 counts down at each turn end; once it reaches the round the wreck
        // becomes hidden.
        if (unit[30] != 2) {
            if (unit[31] == 26 && --unit[42] <= round) {
                unit[31] = 19;
            }
        } else if (unit[20] == 6 && activeSprite[31] != 19) {
            // Hit every unit in the 3x3 area around the acting unit
            int left = activeSprite[21] - 1;
            int top = activeSprite[22] - 1;
            for (int dx = 0; dx <= 2; dx++) {
                for (int dy = 0; dy <= 2; dy++) {
                    int index;
                    if ((index = findSprite(null, left + dx, top + dy, 0)) != -1
                            && index != sprites.indexOf(activeSprite)
                            && ((short[]) sprites.elementAt(index))[30] != 2) {
                        useWeapon(activeSprite, (short[]) sprites.elementAt(index));
                    }
                }
            }
            endTurnPending = true;
        }
        // Stage events by battle port: at set rounds a hidden team is woken, or for port 12 the
        // other team once one is finished.
        switch (battlePort) {
            case 1:
                if (round == 6) {
                    wakeTeam = 1;
                    wakePending = true;
                    return;
                }
                if (round == 12) {
                    wakeTeam = 2;
                    wakePending = true;
                    return;
                }
                break;
            case 3:
                if (round == 10) {
                    wakeTeam = 1;
                    wakePending = true;
                    return;
                }
                break;
            case 6:
                // In battle 6 team 1 is woken once team 0 is done and no team-1 unit is already
                // awake; busy keeps this to one check.
                if (!busy && allDone(0)) {
                    for (int i = sprites.size() - 1; i >= 0; i--) {
                        short[] other = (short[]) sprites.elementAt(i);
                        if (other[30] == 0 && other[33] == 1 && (checkDead(other, true) || other[31] != 19)) {
                            busy = true;
                            return;
                        }
                    }
                    wakeTeam = 1;
                    wakePending = true;
                    busy = true;
                    return;
                }
                break;
            case 10:
                if (round == 5) {
                    triggerEvent(9, 0);
                    return;
                }
                if (round == 10) {
                    triggerEvent(9, 1);
                    return;
                }
                if (round == 15) {
                    triggerEvent(9, 2);
                    return;
                }
                if (round == 20) {
                    wakeTeam = 3;
                    wakePending = true;
                    return;
                }
                break;
            case 12:
                if (allDone(0) && !allDone(1)) {
                    triggerEvent(9, 1);
                    return;
                }
                if (!allDone(0) && allDone(1)) {
                    triggerEvent(9, 0);
                    return;
                }
                break;
            case 14:
                detectHiddenEnemyNearby();
                break;
            case 17:
                if (round == 8) {
                    triggerEvent(9, 1);
                    return;
                }
                if (round == 15) {
                    triggerEvent(9, 2);
                    return;
                }
                break;
            case 19:
                if (round == 20) {
                    wakeTeam = 1;
                    wakePending = true;
                    return;
                }
                break;
            case 20:
                if (round == 30) {
                    wakeTeam = 1;
                    wakePending = true;
                    return;
                }
                break;
            default:
                break;
        }
    }

    private boolean isStageOver(int stageId) {
        // The battle is lost when the flagship is hidden or a wreck, or when the port's round
        // limit is reached.
        short[] hero = (short[]) sprites.elementAt(0);
        if (hero[31] != 19 && hero[31] != 26) {
            switch (stageId) {
                case 7:
                    if (round >= 25) {
                        return true;
                    }
                    break;
                case 12:
                case 19:
                    if (round >= 30) {
                        return true;
                    }
                    break;
                case 22:
                    if (round >= 20) {
                        return true;
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
        return true;
    }

    private void checkStageEnd() throws Exception {
        // While the battle runs, the next unit is chosen and its turn advanced; at the end the
        // result banner appears.
        if (!battleLost && !battleWon) {
            finishLoad();
            runState();
            return;
        }
        resultBanner = renderer.newDrawDesc(0, 0, 37, battleWon ? 0 : 1, 1, 0, -1, 0);
    }

    private void updateScrollLimits(short[] unit) {
        // Scrolling stops on an axis while the unit is within 84 pixels of the map's start or end,
        // and within 98 pixels of the top.
        allowScrollDown = true;
        allowScrollUp = true;
        allowScrollLeft = true;
        allowScrollRight = true;
        if (unit[1] < 84 || unit[1] > mapManager.mapSize[0] - 84) {
            allowScrollLeft = false;
            allowScrollRight = false;
        }
        if (unit[2] < 98 || unit[2] > mapManager.mapSize[1] - 84) {
            allowScrollUp = false;
            allowScrollDown = false;
        }
    }

  private final boolean canAct() {
    // Returns true when all side-0 units are sunk and no wake is pending, which beginTurn treats
    // as victory.
    if (wakePending) {
      return false;
    } else {
      if (enemiesSunk < enemyCount && !allEnemiesSunk()) {
        return false;
      }
    }
    return true;
  }

  // Advances the state machine of the sprite whose turn it is; its state is kept in unit[36].
  private final void runState() throws Exception {
    // Runs one step of the acting unit's turn; busy2 or actionCount 0 means no unit is acting yet.
    if (busy2) {
      return;
    }
    short[] unit = (short[]) sprites.elementAt(actingIndex);
    if (actionCount == 0) {
      return;
    }
    animateMove = true;
    // The unit's side sets the phase; player units are remembered as currentSprite.
    if (unit[30] == 1) {
      currentSprite = unit;
      phase = 1;
      passThroughUnits = false;
    } else if (unit[30] == 0) {
      phase = 0;
      passThroughUnits = false;
    } else {
      phase = 2;
    }
    // Hidden, behaviour-7 and wrecked units end their turn at once.
    if (unit[31] == 19 || unit[31] == 7 || unit[31] == 26) {
      unit[36] = 4;
    }
    switch (unit[36]) {
    // State 0: computes the move range; player units then walk by keys (7), behaviour 13 wanders
    // (16), and the others decide by the strategy tree (8).
    case 0:
      choosingMove = true;
      moveRange = floodReachable(unit, unit[21], unit[22], getMoveRangeOf(unit), true, false, false);
      moveRangeGrid = markReachable(unit, getMoveRangeOf(unit), moveRange);
      cursorPos[0] = unit[21];
      cursorPos[1] = unit[22];
      if (unit[30] == 1) {
        unit[36] = 7;
        unit[34] = 11;
        cursor[34] = 11;
        targetMarker[34] = 11;
        return;
      } else {
        if (unit[31] == 13) {
          unit[36] = 16;
          return;
        }
      }
      unit[36] = 8;
      return;
    case 1:
      // State 1: a path to goalCell that may pass units; a unit standing on land may cross land.
      // Without a path the action is tried from where the unit is.
      boolean starting = isStarting();
      pathResult = findPath(unit, unit[21], unit[22], goalCell[0], goalCell[1], 300, true, true, starting);
      if (pathResult == null) {
        if (aiAction == 1 || aiAction == 2 || aiAction == 3 || aiAction == 6 || aiAction == 5 || aiAction == 7) {
          unit[36] = 3;
        } else if (aiAction == 8) {
          unit[36] = 11;
        } else if (aiAction == 9) {
          unit[36] = 15;
        } else {
          unit[36] = 4;
        }
        return;
      }
      tracePath(unit, pathResult, moveRangeGrid, passThroughUnits);
      unit[36] = 2;
      return;
    case 2:
      // State 2: behaviour 25 jumps, 21 stays, others move 8 pixels a frame; a wandering
      // behaviour-13 unit that lands on another unit hits it.
      if (unit[31] == 25) {
        animateMove = false;
      }
      if (unit[31] == 21) {
        unit[36] = 4;
        return;
      }
      if (!followPath(unit, 8, 8, pathWaypoints, animateMove, true)) {
        int i = 1;
        if (unit[31] == 13 && ((i = findSprite(unit, unit[21], unit[22], 0)) != -1)) {
          useWeapon(activeSprite, (short[]) sprites.elementAt(i));
          endTurnPending = true;
          return;
        }
        break;
      }
      unit[35] = 0;
      choosingMove = false;
      // At the goal (or for sides other than 0) the planned action follows; a side-0 unit that
      // stopped short tries whatever attack it can reach (15).
      if ((unit[21] == goalCell[0] && unit[22] == goalCell[1]) || unit[30] != 0) {
        if (aiAction == 1 || aiAction == 2 || aiAction == 3 || aiAction == 6 || aiAction == 5 || aiAction == 7) {
          unit[36] = 3;// waiting for ensuring attack
        } else if (aiAction == 8) {
          unit[36] = 11;
        } else if (aiAction == 9) {
          unit[36] = 15;
        } else {
          if (unit[31] == 13) {
            endTurnPending = true;
          }
          unit[36] = 4;
        }
      } else {
        unit[36] = 15;
      }
      return;
    case 3:
      // State 3: the first frame builds the animation script; the effect is applied when the
      // script has finished.
      if (unit[31] == 21 && unit[20] != 4) {
        unit[36] = 4;
        return;
      }
      // waiting for ensuring attack
      if (!actionStarted) {
        choosingMove = false;
        actionStarted = true;
        if (aiAction == 1) {
          actionCodes = new int[] {
              1, 20, 2 };
        } else if (aiAction == 2) {
          actionCodes = new int[] {
              0, 20, 3, 1, 20, 4 };
        } else if (aiAction == 3) {
          actionCodes = new int[] {
              1, 20, 5 };
        } else if (aiAction == 6) {
          actionCodes = new int[] {
              1, 20, 0 };
        } else if (aiAction == 7) {
          actionCodes = new int[] {
              1, 20, 1 };
        } else if (aiAction == 5) {
          actionCodes = new int[] {
              1, 20, 0 };
        }
        buildImageList(actionCodes);
        return;
      }
      // A target with item 22 avoids the effect 30 percent of the time; support actions also cost
      // the supplier one ammo.
      if (frames == null) {
        // here,start attack
        if (actionTarget[38] == 22 && ResourceReader.nextInt(100) < 30) {
        } else {
          if (aiAction == 1) {
            exchangeDamage(activeSprite, actionTarget);
          } else if (aiAction == 2) {
            strikeTarget(activeSprite, actionTarget);
          } else if (aiAction == 3) {
            strikeRanged(activeSprite, actionTarget);
            activeSprite[47]--;
          } else if (aiAction == 5) {
            transferCrew(activeSprite, actionTarget);
            activeSprite[47]--;
          } else if (aiAction == 6) {
            transferAmmo(activeSprite, actionTarget);
            activeSprite[47]--;
          } else if (aiAction == 7) {
            restoreStats(activeSprite, actionTarget);
            activeSprite[47]--;
          }
        }
        unit[36] = 4;
        checkDead(activeSprite, false);
        checkDead(actionTarget, false);
        return;
      }
      break;
    case 4:
      beginTurn(unit);
      break;
    case 6:
      // State 6: waits until the view has scrolled to the unit, then starts the turn by behaviour:
      // behaviour 21 wakes when a player unit is within 3 cells, behaviour 23 waits.
      if (!checkMovement(false)) {
        if (unit[31] == 0) {
          unit[36] = 4;
          return;
        }
        if (unit[30] == 0 && unit[31] == 21) {
          if (hasNearbySprite(unit, 4, 4)) {
            unit[31] = 9;
            unit[36] = 0;
            return;
          } else {
            unit[36] = 8;
            return;
          }
        } else if (unit[30] == 0 && unit[31] == 23) {
          return;
        } else if (unit[30] == 2 && unit[31] == 13) {
          moveRange = null;
          moveRangeGrid = null;
          unit[36] = 16;
          return;
        } else if (unit[30] == 2 && unit[31] == 25) {
          moveRange = null;
          moveRangeGrid = null;
          unit[36] = 17;
          return;
        } else {
          if (turnPhase == 0) {
            unit[36] = 0;
            return;
          } else if (turnPhase == 1) {
            unit[36] = 7;
            return;
          }
        }
      }
      break;
    case 7:
      tickUnit(unit);
      return;
    case 8:
      // State 8: clears the AI scratch values, runs the tree for the unit's kind, then moves on to
      // path finding.
      aiAction = -1;
      unit[36] = -1;
      actionTarget = null;
      goalCell = null;
      strikeScores[0] = -1;
      strikeTargetIds[0] = -1;
      strikeScores[2] = -1;
      strikeTargetIds[2] = -1;
      strikeScores[1] = -1;
      strikeTargetIds[1] = -1;
      strikeFound[0] = false;
      strikeFound[2] = false;
      strikeFound[1] = false;
      supportFound[0] = false;
      supportFound[1] = false;
      supportFound[2] = false;
      actionStarted = false;
      if (activeSprite[20] == 4) {
        runStrategyTree(supplyShipTree);
      } else {
        runStrategyTree(warshipTree);
      }

      unit[36] = 1;
      return;
    case 15:
      // State 15: picks at random among the attack kinds that have a target in reach without
      // moving; supply kind 4 just ends.
      if (unit[20] == 4) {
        unit[36] = 4;
        return;
      }
      int[] kinds = {
          0, 1, 2 };
      int[] actionForKind = {
          3, 2, 1 };
      int[] usable = new int[3];
      int usableCount = 0;
      int filled = 0;
      for (int j = 0; j < kinds.length; j++) {
        if ((pickAttackTarget(activeSprite, kinds[j], 1))) {
          usableCount++;
          usable[j] = 1;
        }
      }
      if ((usableCount) > 0) {
        // slots that can act, picked from at random
        int[] usableKinds = new int[(usableCount)];
        for (int i = 0; i < 3; i++) {
          if (usable[i] == 1) {
            usableKinds[filled] = kinds[i];
            filled++;
          }
        }
        int j = ResourceReader.nextInt((usableCount));
        aiAction = actionForKind[usableKinds[j]];
        actionTarget = (short[]) sprites.elementAt(strikeTargetIds[usableKinds[j]]);
        unit[36] = 3;
        return;
      } else {
        unit[36] = 4;
        return;
      }
    case 16:
      // States 16 and 17 pick a random goal within a few cells; 16 may pass through units.
      randomizeCursor(unit);
      while (goalCell[0] < 0 || goalCell[0] >= mapManager.gridCountX || goalCell[1] < 0 || goalCell[1] >= mapManager.gridCountY) {
        randomizeCursor(unit);
      }
      unit[36] = 1;
      aiAction = -1;
      passThroughUnits = true;
      return;
    case 17:
      randomizeCursor(unit);
      while (goalCell[0] < 0 || goalCell[0] >= mapManager.gridCountX || goalCell[1] < 0 || goalCell[1] >= mapManager.gridCountY) {
        randomizeCursor(unit);
      }
      unit[36] = 1;
      aiAction = -1;
      return;
    }
  }

  private final void finishLoad() {
    // Runs once per unit change: advances to the next unit, scrolls to it and clears busy2.
    if (busy2) {
      advanceTurn();
      activeSprite = (short[]) sprites.elementAt(actingIndex);
      setScrollTarget(activeSprite);
      turnPhase = 0;
      busy2 = false;
    }
  }

  // t[0] is the position, t[11] the first visible entry, t[10] the visible count
  private final static boolean stepForward(int[] t) {
    // Moves the selection down; the view follows when the selection reaches its last visible row.
    if (t[0] < t[8] - 1) {
      t[0]++;
      if (t[0] >= (t[10] + t[11] - 1)) {
        if (t[11] < t[2]) {
          t[11]++;
        }
      }
      return true;
    }
    return false;
  }

  private final static void stepBack(int[] t) {
    // Moves the selection up; the view follows at its first visible row.
    if (t[0] > t[1]) {
      t[0]--;
      if (t[0] <= t[11]) {
        if (t[11] > t[1]) {
          t[11]--;
        }
      }
    }
  }

  private final static void growSpan(int[] t) {
    // Scrolls the view down one line without moving the selection.
    if (t[11] < t[2]) {
      t[11]++;
    }
  }

  private final static void shrinkSpan(int[] t) {
    if (t[11] > t[1]) {
      t[11]--;
    }
  }

  private final void clearFlags2() {
    // A new round marks every player unit as not acted and shows its ready page.
    for (int i = 0; i < ownShipIds.length; i++) {
      if (ownShipIds[i] >= 0) {
        short[] sprite;
        (sprite = (short[]) sprites.elementAt(ownShipIds[i]))[37] = -1;
        setTurnAction(sprite, 1, 2);
      }
    }
  }

  private final static void setSlot(int slot, int value) {
    // Slot -1 is ignored.
    if (slot == -1) {
      return;
    }
    SLOT_TABLE[slot] = value;
  }

  // The matrix is centred: r and c are offsets from its middle cell.
  private static boolean setCell(boolean[][] matrix, int r, int c, boolean flag) {
    // r is the column offset and c the row offset from the centre; offsets outside the diamond are
    // not written.
    int halfRows = (matrix.length - 1) >> 1;
    if (c > halfRows || c < -halfRows) {
      return false;
    }
    int idx = c + halfRows;
    int halfCols = (matrix[idx].length - 1) >> 1;
    if ((idx = r + halfCols) >= matrix[c + halfRows].length || idx < 0) {
      return false;
    }
    matrix[c + halfRows][r + halfCols] = flag;
    return true;
  }

  private final void placeSprite(short[] sprite, int col, int row) {
    // Puts the sprite on the standing point of the cell.
    sprite[21] = (short) col;
    sprite[22] = (short) row;
    sprite[23] = (short) cellAnchorX;
    sprite[24] = (short) cellAnchorY;
    sprite[1] = (short) (sprite[21] * GameMapManager.cellSize[0] + sprite[23]);
    sprite[2] = (short) (sprite[22] * GameMapManager.cellSize[1] + sprite[24]);
  }

  private final boolean checkClear(int team) {
    // Wakes one hidden unit of the team per call, moving it off any occupied cell; returns true
    // once none is left.
    effects2 = new Vector();
    for (int i = 0; i <= lastEnemyIndex; i++) {
      short[] sprite;
      if ((sprite = (short[]) sprites.elementAt(i))[30] == 0 && sprite[31] == 19 && sprite[33] == team) {
        if (!checkDead(sprite, true)) {
          moveSprite(sprite, (short) 9);
          return false;
        }
      }
    }
    return true;
  }

  private final void moveSprite(short[] sprite, short behaviour) {
    // An occupied cell moves the unit to the nearest free cell, widening the search; then it gets
    // the new behaviour and the view scrolls to it.
    int radius = 1;
    if (findSprite(null, sprite[21], sprite[22], 0) != -1) {
      // search ever wider rings until a free cell is found
      int[] next = findFreeNeighbor(sprite[21], sprite[22], radius);
      while (next == null) {
        next = findFreeNeighbor(sprite[21], sprite[22], ++radius);
      }
      sprite[31] = behaviour;
      sprite[21] = (short) next[0];
      sprite[22] = (short) next[1];
      sprite[1] = (short) (sprite[21] * GameMapManager.cellSize[0] + sprite[23]);
      sprite[2] = (short) (sprite[22] * GameMapManager.cellSize[1] + sprite[24]);
      effects2 = null;
    } else {
      sprite[31] = behaviour;
    }
    if (debugEnabled) {
      debugMessage = new StringBuffer().append("Show Sprite:").append(sprite[32]).toString();
    }
    setScrollTarget(sprite);
    checkMovement(true);
  }

  private final void stopIfBlocked(short[] sprite) {
    // In walk state 0 a failed push stops the walk with state 1.
    if (sprite[34] == 0) {
      if (!tryPush(sprite, 8, 8)) {
        sprite[34] = 1;
      }
    }
  }

  private final boolean tryPush(short[] sprite, int forceStepX, int forceStepY) {
    // Pushes the sprite forceStep pixels from its origin cell (slots 26, 27) toward the target
    // cell (28, 29) in a straight line, landing on the standing point; returns false when done or
    // when the move is diagonal.
    int dx = sprite[28] - sprite[26];
    int dy = sprite[29] - sprite[27];
    if (dx != 0 && dy != 0) {
      return false;
    }
    if (dx > 0) {
      if (sprite[21] <= sprite[26] + dx) {
        if (sprite[22] == sprite[27]) {
          if (sprite[21] == sprite[26] + dx && sprite[23] >= cellAnchorX) {
            return false;
          }
          if (sprite[21] == sprite[26] + dx && (cellAnchorX - sprite[23]) < forceStepX) {
            sendMoveCommand(cellAnchorX - sprite[23], 0);
            advancePosition(sprite, cellAnchorX - sprite[23], 0);
            return false;
          }
          updateScrollLimits(sprite);
          sendMoveCommand(forceStepX, 0);
          advancePosition(sprite, forceStepX, 0);
          return true;
        } else {
          return false;
        }
      } else {
        return false;
      }
    }
    if (dx < 0) {
      if (sprite[21] >= sprite[26] + dx) {
        if (sprite[22] == sprite[27]) {
          if (sprite[21] == sprite[26] + dx && sprite[23] <= cellAnchorX) {
            return false;
          }
          if (sprite[21] == sprite[26] + dx && (sprite[23] - cellAnchorX) < forceStepX) {
            updateScrollLimits(sprite);
            sendMoveCommand(cellAnchorX - sprite[23], 0);
            advancePosition(sprite, cellAnchorX - sprite[23], 0);
            return false;
          }
          updateScrollLimits(sprite);
          sendMoveCommand(-forceStepX, 0);
          advancePosition(sprite, -forceStepX, 0);
          return true;
        } else {
          return false;
        }
      } else {
        return false;
      }
    }
    if (dy > 0) {
      if (sprite[22] <= sprite[27] + dy) {
        if (sprite[21] == sprite[26]) {
          if (sprite[22] == sprite[27] + dy && sprite[24] >= cellAnchorY) {
            return false;
          }
          if (sprite[22] == sprite[27] + dy && (cellAnchorY - sprite[24]) < forceStepY) {
            updateScrollLimits(sprite);
            sendMoveCommand(0, cellAnchorY - sprite[24]);
            advancePosition(sprite, 0, cellAnchorY - sprite[24]);
            return false;
          }
          updateScrollLimits(sprite);
          sendMoveCommand(0, forceStepY);
          advancePosition(sprite, 0, forceStepY);
          return true;
        } else {
          return false;
        }
      } else {
        return false;
      }
    }
    if (sprite[22] >= sprite[27] + dy) {
      if (sprite[21] == sprite[26]) {
        if (sprite[22] == sprite[27] - dy && sprite[24] < cellAnchorY) {
          return false;
        }
        if (sprite[22] == sprite[27] + dy && (sprite[24] - cellAnchorY) < forceStepY) {
          updateScrollLimits(sprite);
          sendMoveCommand(0, cellAnchorY - sprite[24]);
          advancePosition(sprite, 0, cellAnchorY - sprite[24]);
          return false;
        }
        updateScrollLimits(sprite);
        sendMoveCommand(0, -forceStepY);
        advancePosition(sprite, 0, -forceStepY);
        return true;
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  public final void updateCampaign() {
    // Chart upkeep: while the fleet is anchored, raids start and seasonal ports update; raid
    // scheduling runs in every state but the title.
    try {
      if (GameSettings.gameState == 1)
        ;
      else {
        if (!paused) {
          if (GameSettings.gameState == 9)
          {
            if (fleetMarker[16] == 0) {
              spawnEnemy();
              updateSeasonalPorts();
            }
          }
          scheduleRaids();
        }
        return;
      }
    } catch (Exception e) {
      if (debugEnabled) {
        e.printStackTrace();
      }
    }
  }

  private final boolean setLevel(short[] sprite, int level, boolean isPlayer) {
    // Sets the level and the attack and resistance values of slots 49 to 54 for kinds 0 to 3 and 7
    // to 10; with isPlayer the crew, hull, ammo and armour are refilled. Levels above 20 are
    // refused.
    if (level > 20) {
      return false;
    }
    sprite[39] = (short) level;
    switch (sprite[20]) {
    case 0:
    case 7:
      sprite[50] = (short) (40 + (level - 1) * 10);
      sprite[49] = (short) (10 + (level - 1) * 2);
      sprite[51] = (short) (level / 2);
      sprite[53] = (short) (30 + (level - 1) * 8);
      sprite[52] = (short) (5 + level - 1);
      sprite[54] = (short) (level / 2);
      break;
    case 1:
    case 8:
      sprite[50] = (short) (40 + (level - 1) * 10);
      sprite[49] = (short) (10 + (level - 1) * 2);
      sprite[51] = (short) (level / 2);
      sprite[53] = (short) (20 + (level - 1) * 5);
      sprite[52] = (short) (3 + (level - 1) / 2);
      sprite[54] = (short) (level / 3);
      break;
    case 2:
    case 9:
      sprite[50] = (short) (20 + (level - 1) * 5);
      sprite[49] = (short) (5 + (level - 1));
      sprite[51] = (short) (level / 3);
      sprite[53] = (short) (40 + (level - 1) * 10);
      sprite[52] = (short) (6 + (level - 1));
      sprite[54] = (short) (level);
      break;
    case 3:
    case 10:
      sprite[50] = (short) (20 + (level - 1) * 5);
      sprite[49] = (short) (5 + (level - 1));
      sprite[51] = (short) (level / 4);
      sprite[53] = (short) (10 + (level - 1) * 4);
      sprite[52] = (short) (3 + (level - 1) / 2);
      sprite[54] = (short) (level / 4);
      break;
    }
    if (isPlayer) {
      sprite[43] = (short) getMaxHull(sprite);
      sprite[47] = (short) getMaxAmmo(sprite);
      sprite[44] = (short) getMaxSeamen(sprite);
      sprite[45] = (short) getMaxCannoneers(sprite);
      sprite[46] = (short) getMaxGunmen(sprite);
      sprite[48] = (short) getMaxArmor(sprite);
    }
    // The item is applied on top of the new base values.
    applyItem(sprite, true);
    return true;
  }

  // ///////////////////////////////////////////////////////
  // game data format
  // ///////////////////////////////////////////////////////

  private final void writeEntry(DataOutputStream dos, int type, Object data, int idx, int subIdx) {
    // Writes one cell of a table; Vector rows are short arrays.
    try {
      if (type == TYPE_BYTE_2D) {
        dos.writeByte(((byte[][]) data)[idx][subIdx]);
      } else if (type == TYPE_SHORT_2D) {
        dos.writeShort(((short[][]) data)[idx][subIdx]);
      } else if (type == TYPE_INT_2D) {
        dos.writeInt(((int[][]) data)[idx][subIdx]);
      } else if (type == TYPE_VECTOR) {
        dos.writeShort(((short[]) ((Vector) data).elementAt(idx))[subIdx]);
      }
    } catch (Exception e) {
      if (debugEnabled) {
        e.printStackTrace();
      }
    }
  }

  private final void writeRowHeader(DataOutputStream dos, int type, Object data, int idx) {
    // A null row writes -1; otherwise the row index and its length.
    try {
      Object row = null;
      if (type == TYPE_BYTE_2D) {
        row = ((byte[][]) data)[idx];
      } else if (type == TYPE_SHORT_2D) {
        row = ((short[][]) data)[idx];
      } else if (type == TYPE_INT_2D) {
        row = ((int[][]) data)[idx];
      } else if (type == TYPE_VECTOR) {
        row = ((Vector) data).elementAt(idx);
      }
      if (row == null) {
        dos.writeInt(-1);
      } else {
        dos.writeInt(idx);
        if (type == TYPE_BYTE_2D) {
          dos.writeByte(((byte[]) row).length);
        } else if (type == TYPE_SHORT_2D) {
          dos.writeInt(((short[]) row).length);
        } else if (type == TYPE_INT_2D) {
          dos.writeInt(((int[]) row).length);
        } else if (type == TYPE_VECTOR) {
          dos.writeInt(((short[]) row).length);
        }
      }
    } catch (Exception e) {
      if (debugEnabled) {
        e.printStackTrace();
      }
    }
  }

    // The battle frame: the result banner, prompts and menus first, then the player's keys and the units' turns.
    private void runBattle() throws Exception {
        // When the result banner ends, a won battle makes the port the player's and shows the
        // capture icon; survivors return to the fleet and the chart reloads.
        if (resultBanner != null) {
            if (PhoneAnimation.isNodeDone(resultBanner)) {
                if (battleWon) {
                    portStates[battlePort][0] = 1;
                    takenPortIcon = renderer.newDrawDesc(0, 0, 3, 2, 1, 0, -1, 0);
                }
                buildSpriteList();
                releaseSprites();
                resetLevel(false);
            }
            return;
        }
        // An open question holds the battle until it is answered.
        if (captionSprite != null) {
            if (!captionDone) {
                updatePrompt();
                return;
            }
            // yes: the unit ends its action where it is
            captionSprite = null;
            commandCrossOpen = false;
        }
        if (dialogUnit != null) {
            processPendingEvent();
            return;
        }
        // Slot 16 of the banner counts down the frames it stays.
        if (banner != null && --banner[16] < 0) {
            banner = null;
        }
        if (wakePending) {
            wakePending = false;
            triggerEvent(9, wakeTeam);
        }
        handleTurnInput();
        // The cursor walks freely; the target marker stays in the action range.
        autoWalk(cursor, 6, null, 0, 0);
        autoWalk(targetMarker, 6, actionRangeGrid, cursorPos[0], cursorPos[1]);
        // A player unit with nothing left open has acted, and its turn ends through state 4.
        if (phase == 1 && !busy2 && !cursorShown && !commandCrossOpen && !choosingTarget && !choosingMove && frames == null) {
            // the chosen unit has acted: its turn ends
            activeSprite[36] = 4;
            actionCount = 2;
        }
        runUnitBehavior(activeSprite);
        updateRandomEvent();
        checkStageEnd();
    }

    // A player unit waiting for orders follows the held keys inside its move range.
    private void tickUnit(short[] unit) {
        // Moves at 6 pixels per frame within the move range grid around cursorPos.
        autoWalk(unit, 6, moveRangeGrid, cursorPos[0], cursorPos[1]);
    }

    // Puts the player's fleet into the battle: the flagship takes the place of the map's first unit, the others come beside it.
    private void initSprites() {
        short[] hero = (short[]) sprites.elementAt(0);
        // The flagship's values from slot 38 on are copied into the map's first unit; the other
        // fleet ships are copied and placed beside it.
        System.arraycopy((short[]) fleet.elementAt(0), 38, hero, 38, hero.length - 38);
        for (int i = 1; i < fleet.size(); i++) {
            short[] ship = copyUnit((short[]) fleet.elementAt(i));
            placeBeside(hero, ship);
            ship[32] = (short) sprites.size();
            ownShipIds[ownShipCount++] = ship[32];
            sprites.addElement(ship);
        }
    }

    // The unit shows that it has acted (page 2) or is ready again (page 1).
    private void setTurnAction(short[] unit, int page, int direction) {
        // The direction value is passed through to the animation.
        renderer.changeDrawDescPage(unit, page, direction, 0, -1, 0);
    }

    // A new round of a side begins, with its music.
    private void setTurnState(int side, int track) {
        // Plays the side's music at the start of its phase.
        phase = side;
        playTrack(track);
    }

    // Wakes the hidden units of a team one by one, each brought into view; checkClear gives them state 9, the only one that is asked for.
    private void triggerEvent(int state, int team) {
        // state is not read; checkClear gives each woken unit behaviour 9.
        while (!checkClear(team)) {
        }
    }

    // The destination cursor shows the type of the chosen port: hostile, own or shop.
    private void setLinkIndex(int portType) {
        // The port type is passed as the frame range of page 5.
        renderer.changeDrawDescPage(destCursor, 5, 0, portType, portType, 0);
    }

    // A new month: every raid route comes a month closer to its raid.
    private void advanceBlock() {
        for (int i = 0; i < raidTimers.length; i++) {
            // Called at each month roll, so the timers count months.
            raidTimers[i][0]++;
        }
    }

    // Keys typed on the title while the input is open after the 0 key.
    private void appendInput(String key) {
        if (inputTimer != 0) {
            // Keys are recorded only while the input window is open.
            inputBuffer += key;
        }
    }

    // Scrolls the view one step toward the target that setScrollTarget chose; false once it is there.
    private boolean checkHorizontal() {
        // Scrolls one 20-pixel step right or left while whole steps remain, then the remainder.
        int step = scrollStep(cellX, subX, 3, 2);
        if (cellX != 0) {
            cellX -= step / 20;
        } else {
            subX = 0;
        }
        return step != 0;
    }

    private boolean checkVertical() {
        // Same for the vertical axis.
        int step = scrollStep(cellY, subY, 1, 0);
        if (cellY != 0) {
            cellY -= step / 20;
        } else {
            subY = 0;
        }
        return step != 0;
    }

    // 20 pixels while whole steps are left, then the rest.
    private int scrollStep(int steps, int rest, int forward, int backward) {
        // Example: steps 2 and rest 10 give 20, 20, then 10.
        int step = steps != 0 ? (steps > 0 ? 20 : -20) : rest;
        if (step != 0) {
            mapManager.moveAxis(Math.abs(step), step > 0 ? forward : backward);
        }
        return step;
    }

    // A unit that does not stand on open sea may cross land to get out.
    private boolean isStarting() {
        // True when the acting unit stands on a cell that is not sea.
        return isBlocked(activeSprite[21], activeSprite[22]);
    }

    // The cross of commands closes; the next one opens on its first choice.
    private void clearSelection() {
        // The next cross opens on its top arm.
        menuChoice = 1;
    }

    // The help book: confirm opens the chosen entry of a directory, back goes up a level and closes at the top.
    private void closeMenu(boolean confirmed) {
        if (confirmed) {
            // Confirm in a directory opens its selected entry, with a title from the string table
            // of a negative entry.
            if (bookType == 0) {
                bookLines = null;
                int entry = bookLayout[0];
                int target = bookDirectors[bookIndex][entry];
                openHelp(entry, bookIndex, target < 0 ? renderer.stringTables[-target][entry] : "", bookPath);
            }
            return;
        }
        // Back goes to the parent of bookPath, or closes the book at the top.
        String parent = bookPath.substring(0, bookPath.lastIndexOf('/'));
        if (parent.lastIndexOf('/') > 0) {
            selectRoute(parent);
        } else {
            helpBook = null;
            bookLines = null;
            bookLayout = null;
        }
    }

    // A unit of behaviour 3 withdraws from the battle.
    private void performSpecialAction(short[] unit) {
        // Behaviour 3 withdraws with finishTurn.
        finishTurn(unit);
    }

    // The dialog box takes the keys; a prompt over it is answered first.
    private void processPendingEvent() {
        // A question or notice over the dialog is answered first.
        if (captionSprite != null && !captionDone) {
            updatePrompt();
        } else {
            handleMenuAction();
        }
    }

    private void resetCaption() {
        captionSprite = null;
        caption = null;
    }

    // The last line of the ending is gone: back to the title.
    private void finishEnding() {
        // Returns to the title.
        checkClearance(1);
    }

    // The port shop: up/down change the category, left/right go through it, fire buys, the right soft key leaves.
    private void runUnlock() {
        if (captionSprite != null) {
            updatePrompt();
            return;
        }
        // The caption page gives the category: 0 none, 1 ships, 2 items, 3 fleet.
        int category = shopCaption[4] % 7;
        if (isKeyPressed(17)) {
            clearCaches();
            resetLevel(false);
        } else if (isKeyPressed(13)) {
            // Down moves to the next category and up to the previous one: 1 to 2 to 3 to 1.
            selectItem(category, category % 3 + 1);
        } else if (isKeyPressed(12)) {
            selectItem(category, (category + 1) % 3 + 1);
        } else if (category == 3) {
            // In the fleet category left and right pick the ship and confirm buys the chosen item
            // for it.
            selectNextUnit();
            if (isKeyPressed(16) && itemOffer != null) {
                buyGoods(itemOffer);
            }
        } else if (category != 0) {
            // Ships and items are browsed with wrap-around; changing the offer drops the
            // description so it is rewrapped.
            Vector goods = category == 1 ? shipOffers : itemOffers;
            if (isKeyPressed(15)) {
                selectIndex = (selectIndex + 1) % goods.size();
                hintLayout = null;
            } else if (isKeyPressed(14)) {
                selectIndex = (selectIndex + goods.size() - 1) % goods.size();
                hintLayout = null;
            }
            short[] offer = goods.size() == 0 ? null : (short[]) goods.elementAt(selectIndex);
            if (category == 1) {
                shipOffer = offer;
                if (isKeyPressed(16) && offer != null) {
                    buyGoods(offer);
                }
            } else {
                itemOffer = offer;
            }
        }
    }

    // Pays for a ship, which joins the fleet, or for an item, which the chosen ship of the fleet carries from now on.
    private void buyGoods(short[] offer) {
        // Too little money or a full fleet shows a notice instead; a fleet is full at six ships.
        if (money < offer[2] || offer == shipOffer && fleet.size() >= ownShipIds.length) {
            setCaption(8, renderer.stringTables[11][money < offer[2] ? 3 : 0]);
            return;
        }
        money -= offer[2];
        if (offer == shipOffer) {
            fleet.addElement(createMoveSprite(offer[0], offer[1], SHIP_NODES[offer[0] - 7]));
            shipOffers.removeElement(offer);
            selectIndex = 0;
            shipOffer = shipOffers.size() == 0 ? null : (short[]) shipOffers.elementAt(0);
            hintLayout = null;
        } else {
            // The old item's effect is removed before the new one is applied, so bonuses do not
            // stack.
            applyItem(selectedShip, false);
            selectedShip[38] = offer[0];
            applyItem(selectedShip, true);
            itemOffers.removeElement(offer);
            itemOffer = null;
        }
    }
}
