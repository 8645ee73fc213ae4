import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends BaseScreen {
    short[] activeIds;
    boolean[][] cellFlags;
    int[][] counts;
    boolean[][] visited;
    static final short[] DEFAULT_ARRAY;
    int TYPE_BYTE;
    int TYPE_BYTE_2D;
    int TYPE_INT;
    int TYPE_INT_2D;
    int scrollX2;
    int scrollY2;
    int delay;
    int levelIndex;
    int TYPE_VECTOR;
    static String debugMessage;
    static boolean debugEnabled = false;
    static final short[] levelData;
    static final short[] bonusTable2;
    static final short[] PATH_TABLE;
    int tick;
    int[] cellScale;
    short[] activeUnit2;
    Vector sprites;
    Vector effects2;
    int elapsed;
    int offsetX;
    static int limitY;
    static int limitX;
    int selectedIndex;
    short[] currentSprite;
    short[] captionSprite;
    String caption;
    short[] activeUnit;
    PhoneAnimation renderer;
    short[][] bookDirectors;
    short[] attackTemplate;
    static final short[][] animTable;
    static final short[][] LEVEL_TABLE;
    static final short[][] enemyTable;
    static final short[] bonusTable;
    static final short[][] menuItems;
    static final short[] ITEM_TABLE;
    int[] cursorPos;
    static final short[][] routeTable;
    static final short[][] frameTable;
    static final String[] levelNames;
    int[][] frameTable2;
    static final short[] MOVE_TABLE;
    String[] hintTexts;
    short[] enemyUnit;
    int pendingAction;
    int[][] moveLog;
    static final short[][] goodsPool;
    short[] hudLayer;
    short[] backdrop;
    short[] animData;
    static final short[] abilityTable;
    int[] actionCodes;
    short[] attackIcon;
    String recordName;
    String[] hintLines;
    int[] hintLayout;
    short[] currentUnit;
    short[] effectB;
    short[] dialog;
    short[] endPoint;
    short bookIndex;
    short[] activeSprite;
    short[] effects;
    short[] enemyStats;
    short[] cursorRow;
    short[] cursor;
    short[][] frames;
    short[] pendingUnit;
    String[] bookLines;
    short[] battleState;
    String bookPath;
    short bookType;
    int[] nameLayout;
    boolean hasEnemies;
    boolean captionDone;
    short[] barSprite;
    short[] barUnit;
    int[][] cycleTable;
    String levelKey;
    short[] focusUnit;
    short[] spareStats;
    short[] cardUnit;
    int[] scratchCounts;
    boolean needsRedraw;
    boolean allowEast;
    boolean allowNorth;
    boolean allowSouth;
    boolean allowWest;
    boolean listReady;
    boolean endTurnPending;
    boolean busy;
    boolean busy2;
    boolean actionStarted;
    boolean cancelled;
    boolean[] attackedFlags;
    boolean[] crossBlockedFlags;
    boolean dragging;
    boolean attackPending;
    boolean pendingDone;
    boolean alive;
    boolean paused;
    boolean targetSet;
    boolean blocked;
    boolean needsRedraw2;
    boolean showTarget;
    boolean busy3;
    boolean finished;
    int actionType;
    int phase;
    int lastCursor;
    int menuChoice;
    int myTurnId;
    int activeSlot;
    int heroState;
    int coins;
    int nextEvent;
    int actionType2;
    int bonusA;
    int bonusB;
    int energy;
    int bonusIndex;
    int moveSteps;
    int baseGauge = 0;
    int[] attackerArr;
    int attackerIndex;
    int aliveCount;
    int enemyPhaseEnd;
    int[] costMoves;
    int[] attackScore;
    int[] attackTarget;
    int commandTick;
    int budget;
    int currentBlock;
    int turnPhase;
    int subX;
    int subY;
    int scrollX;
    int scrollY;
    int cellX;
    int cellY;
    int tempA;
    int tempB;
    int selectIndex;
    int focusIndex;
    int highlightIndex;
    int targetIndex;
    int gaugeStep;
    int endKind;
    int actionCount;
    int endCode;
    int lastSlot;
    public short lastAction;
    int chapter;
    int stageTime;
    short[][] actionRows;
    short[][] linkStates;
    short[][] cellMap;
    short lastStage;
    short homePort;
    Vector extraSprites;
    Vector itemList;
    Vector eventList;
    public Vector dialogs;
    public Vector notes;
    Vector actionQueue;
    short[] bgFar;
    short[] bgMid;
    short[] bgNear;
    short[] dialogUnit;
    String[] dialogLines;
    int[] dialogLayout;
    int[] cursorTarget;
    int[][] pathSteps;
    short[] defaultSprite;
    short[][] unitRoutes;
    int[] dirDx;
    int[] dirDy;
    short[] auraUnit;
    String hintText;
    int rowHeight;
    int titleWidth;
    short[] foreground;
    short[] tileCache;
    short[] threatZone;
    short[] hoverTarget;
    short[] deathUnit;
    int[] menuLayout;
    String[] menuLines;
    Vector markers;
    Vector notesList;
    Vector branchOne;
    Vector branchTwo;
    Vector pathResult;
    Vector moveSteps2;
    short[] idleFrames;
    short[] attackFrames;
    String[] labels;
    short[] bottomLayer;
    private short[] helpSprite;
    private short[][] helpFrames;
    private static final int[] SLOT_TABLE;
    private static final short[] lockFlags;
    private static int cacheSlot;
    private static int prevHead;
    private static int helpSlot;
    private static int pendingCount;
    private static Vector activeSlots;
    private static Vector waitingSlots;

    static {
        debugMessage = null;
        levelNames = new String[]{"/snd/banquan", "/snd/map", "/snd/bg1", "/snd/bg2", "/snd/ending", "/snd/win"};
        menuItems = new short[][]{{0, 134, 2952, 3076}, {6, 128, 268, 1802, 2948, 3076}, {140, 256, 390, 1288, 1670, 1798},
                {262, 384, 516, 1284}, {388, 512, 650, 780, 1288}, {522, 640, 774}, {524, 646, 768, 900, 1286},
                {772, 896, 1160}, {1024, 1156}, {904, 1028, 1152, 1284}, {264, 388, 520, 774, 1156, 1280, 1424},
                {1296, 1408, 1538, 1666}, {1410, 1536, 1666}, {262, 1410, 1538, 1664, 1796, 1924},
                {138, 262, 1668, 1792, 1922, 2054}, {1668, 1794, 1920, 2052, 2184},
                {1798, 1924, 2048, 2182, 2310, 2696, 2952}, {1928, 2054, 2176, 2306}, {2054, 2178, 2304, 2436, 2696},
                {2308, 2432, 2570}, {2442, 2560, 2692}, {2056, 2312, 2564, 2688, 2822}, {2694, 2816, 2948, 3076},
                {8, 132, 2056, 2820, 2944, 3074}, {4, 132, 2820, 2946, 3072}};
        bonusTable = new short[]{-1, 0, 1, 2, -1, 3, 4, 5, 6, -1, 7, -1, 8, 9, 10, -1, 11, 12, -1, 13, 14, 15, 16, 17, -1, 18};
        PATH_TABLE = new short[]{5, 11, 13, 19, 24};
        routeTable = new short[][]{{1, 2, 3}, {1, 2, 3, 4, 5, 6}, {7, 8, 9}, {7, 8, 9, 10, 11, 12}, {4, 5, 6}};
        bonusTable2 = new short[]{-1, 198, 363, 440, -1, 1084, 706, 1322, 1688, -1, 589, -1, 1534, 954, 638, -1, 635, 1713, -1,
                2117, 1670, 726, 615, 319, -1};
        enemyTable = new short[][]{{12, 13, 1}, {13, 12, 1}, {10, 3, 2}, {5, 6, 3}, {6, 7, 2}, {22, 23, 1}, {19, 20, 3},
                {20, 21, 2}};
        goodsPool = new short[][]{{0, 10, 10, 10, 10, 2}, {15, 15, 15, 15, 10, 3}, {18, 10, 20, 10, 10, 4},
                {24, 20, 10, 10, 15, 2}, {4, 10, 10, 10, 20, 3}, {9, 15, 15, 15, 15, 2}, {11, 10, 10, 20, 10, 3}};
        DEFAULT_ARRAY = new short[]{80, 70, 50, 60};
        LEVEL_TABLE = new short[][]{{0, 200}, {8, 1000}, {14, 8000}, {21, 30000}, {24, 30000}};
        ITEM_TABLE = new short[]{1, 10, 1};
        levelData = new short[]{4, 3, 4, 5, 3};
        abilityTable = new short[]{0, 100, 120, 144, 173, 207, 249, 299, 358, 430, 516, 619, 743, 892, 1070, 1284, 1541, 1849,
                2219, 2662, 9000};
        animTable = new short[][]{{44, 10}, {45, 10}, {46, 10}, {47, 2}, {43, 50}, {48, 5}, {50, 10}, {53, 10}, {-8, 0},
                {-9, 0}, {49, 5}, {52, 5}, {42, 1}, {55, 1}, {-13, 0}, {-15, 0}, {-16, 0}, {-17, 0}, {41, 100},
                {-19, 0}, {-20, 0}, {-21, 0}, {-22, 0}, {-23, 0}};
        MOVE_TABLE = new short[]{5, 9, 7, 8, 6};
        frameTable = new short[][]{{4, 4, 3, 2, 1}, {1, 1, 2, 1, 1}};
        SLOT_TABLE = new int[]{1, 1, 1, 1, 0, 1, 1};
        activeSlots = new Vector<>(1);
        lockFlags = new short[]{1, 1};
        waitingSlots = new Vector<>(1);
    }

    public GameScreen(MIDlet dlet) {
        super(dlet);
        listReady = false;
        moveSteps = 0;
        stageTime = 719;
        currentBlock = 4;
        heroState = 20;
        dialogs = new Vector<>();
        notes = new Vector<>();
        captionDone = false;
        targetSet = false;
        actionCount = -1;
        actionStarted = false;
        dragging = false;
        cancelled = false;
        attackPending = false;
        alive = false;
        pendingDone = false;
        lastSlot = -1;
        aliveCount = -1;
        enemyPhaseEnd = -1;
        targetIndex = 0;
        paused = false;
        needsRedraw = false;
        busy = false;
        menuChoice = 1;
        actionType = 0;
        counts = new int[][]{{17, 9, 13, 11, 10}, {12, 9, 13, 11, 10}};
        moveLog = new int[][]{{17, 15, 13, 16, 14}, {12, 15, 13, 16, 14}};
        allowNorth = false;
        allowSouth = false;
        allowWest = false;
        allowEast = false;
        cellScale = new int[2];
        showTarget = true;
        frameTable2 = new int[][]{{0}, {0}, {0}, {0}, {0}, {2}, {2}, {1}, {1}, {1}, {1}, {1}};
        cursorPos = new int[2];
        cursorTarget = new int[2];
        phase = -1;
        cellX = -1;
        cellY = -1;
        dirDx = new int[]{1, -1, 0, 0, -1, -1, 1, 1};
        dirDy = new int[]{0, 0, -1, 1, -1, 1, 1, -1};
        costMoves = new int[3];
        attackerArr = new int[]{-1, -1, -1};
        attackScore = new int[3];
        attackTarget = new int[]{-1, -1, -1};
        pathSteps = new int[6][2];
        unitRoutes = new short[6][];
        hasEnemies = false;
        attackedFlags = new boolean[]{false, false, false};
        crossBlockedFlags = new boolean[]{false, false, false};
        TYPE_BYTE = 0;
        scrollX2 = 1;
        TYPE_INT = 2;
        TYPE_BYTE_2D = 3;
        scrollY2 = 4;
        TYPE_INT_2D = 5;
        TYPE_VECTOR = 6;
        delay = 7;
        levelIndex = -1;
        boolean[] flags = {false, false, false, false};
        bookDirectors = new short[][]{{1}, {2, 3, 4, 5, 6, 7, -31, 8}, {-19, -19, -19, -19, -19, -19, -19},
                {-21, -21, -21, -21, -21, -21}, {-23, -23, -23, -23, -23, -23, -23},
                {-25, 10, -25, -25, -25, -25, -25, -25, -25, -25, -25}, {-27, 11, -27, -27, -27, -27, -27},
                {-29, 12, -29, -29, -29}, {-32, -32, -32, -32, -32}};
    }

    // Advances the day counter, rolling over after 28, 30 or 31 days per block and after 12 blocks.
    private void advanceTimer(int amount) {
        if (budget < 1000) {
            budget += 10;
        }
        heroState += amount;
        switch (currentBlock) {
            case 2:
                if (heroState > 28) {
                    currentBlock++;
                    heroState = 1;
                    advanceBlock();
                }
                break;
            case 4:
            case 6:
            case 9:
            case 11:
                if (heroState > 30) {
                    currentBlock++;
                    heroState = 1;
                    advanceBlock();
                }
                break;
            default:
                if (heroState > 31) {
                    currentBlock++;
                    heroState = 1;
                    advanceBlock();
                }
                break;
        }
        if (currentBlock > 12) {
            stageTime++;
            currentBlock = 1;
        }
    }

    private boolean checkDead(short[] stats, boolean checkOnly) {
        if (stats[43] > 0 && stats[44] + stats[45] + stats[46] > 0) {
            debugMessage = new StringBuffer().append("Checek ").append(stats[32]).append("Dead!").toString();
            return false;
        }
        if (checkOnly) {
            return true;
        }
        if (stats[30] == 0 && phase != 2) {
            gaugeStep += getDistanceCost(stats);
            activeUnit = renderer.createDesc(0, 0, 33, 2, 2, 0, -1, 0, 1);
            activeUnit[16] = 10;
            budget += gaugeStep;
            coins++;
        }
        short[] newStats = createUnit(stats[21], stats[22], stats[23], stats[24], 26, stats[20], 0, stats[30] == 0 ? 19 : 18, 1, stats[30], stats[39]);
        for (int i = 16; i < stats.length; i++) {
            newStats[i] = stats[i];
        }
        newStats[31] = 26;
        newStats[42] = (short) (chapter + 3);
        sprites.setElementAt(newStats, sprites.indexOf(stats));
        return true;
    }

    // Draws one HUD element chosen by kind and sub; with a null graphics, kind 20 only records the position.
    public final void paintEntry(Graphics graphics, short[] stats, int slot, int baseX, int baseY, int x, int y, int kind, int sub) {
        if (kind == 13) {
            if (drawWheel(graphics, baseX, baseY, x, y, kind, sub)) {
                return;
            }
        } else if (kind == 20) {
            if (graphics == null) {
                cellMap[sub][0] = (short) (x + baseX);
                cellMap[sub][1] = (short) (y + baseY);
                return;
            }
            if (actionRows[sub][1] != 0) {
                int frameIndex = 0;
                switch (actionRows[sub][0]) {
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
                if (sub == homePort) {
                    bgNear[1] = (short) (x + baseX);
                    bgNear[2] = (short) (y + baseY);
                    if (bgNear[1] + titleWidth >= 176) {
                        foreground[1] = (short) (bgNear[1] - titleWidth);
                    } else {
                        foreground[1] = bgNear[1];
                    }
                    if (bgNear[2] + rowHeight >= 204) {
                        foreground[2] = (short) (bgNear[2] - rowHeight);
                    } else {
                        foreground[2] = bgNear[2];
                    }
                    foreground[1] = foreground[1] >= 0 ? foreground[1] : (short) 0;
                    foreground[2] = foreground[2] >= 0 ? foreground[2] : (short) 0;
                    return;
                }
            }
        } else if (kind == 21) {
            if (sub == 0) {
                drawNumber(graphics, stageTime, x, y);
                return;
            }
            if (sub == 1) {
                drawNumber(graphics, currentBlock, x, y);
                return;
            }
            if (sub == 2) {
                drawNumber(graphics, heroState, x, y);
                return;
            }
            if (sub == 3) {
                drawNumber(graphics, budget, x, y);
                return;
            }
        } else {
            if (kind == 22) {
                renderer.drawNodeByIndex(graphics, null, x, y, 28, sub, 0);
                return;
            }
            if (kind == 23) {
                if (sub == 0) {
                    renderer.drawNodeByIndex(graphics, null, x, y, 29, cardUnit[0] - 7, 0);
                    return;
                }
                if (sub == 1) {
                    drawNumber(graphics, cardUnit[1], x, y);
                    return;
                }
                if (sub == 2) {
                    drawNumber(graphics, cardUnit[2], x, y);
                    return;
                }
            } else if (kind == 26) {
                if (focusUnit == null) {
                    return;
                }
                if (sub == 0) {
                    renderer.drawNodeByIndex(graphics, null, x, y, 29, focusUnit[20] - 7, 0);
                    return;
                }
                if (sub == 1) {
                    drawNumber(graphics, focusUnit[39], x, y);
                    return;
                }
            } else if (kind == 27) {
                if (spareStats != null) {
                    drawNumber(graphics, spareStats[2], x, y);
                    return;
                }
            } else if (kind == 25) {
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
                        drawNumber(graphics, getPassCount(enemyUnit, null, 2, false), x + baseX, y + baseY);
                        return;
                    }
                }
            } else {
                if (kind == 29) {
                    drawNumber(graphics, gaugeStep, x + baseX, y + baseY);
                    return;
                }
                if (kind == 30) {
                    drawNumber(graphics, stats[16], x + baseX, y + baseY);
                    return;
                }
                if (kind == 51) {
                    short[] newStats;
                    if (stats[3] == 26) {
                        newStats = renderer.createBaseDesc(0, 0, 21, moveLog[actionType][sub] - 9, 1, 0, -1, 0);
                    } else {
                        newStats = renderer.createBaseDesc(0, 0, 21, counts[actionType][sub] - 9, 1, 0, -1, 0);
                    }
                    renderer.drawFrameAt(graphics, newStats, baseX + x, baseY + y);
                    if (sub == menuChoice) {
                        short[] otherStats;
                        if (stats[3] == 26) {
                            otherStats = renderer.createBaseDesc(0, 0, 21, moveLog[actionType][menuChoice], 1, 0, -1, 0);
                        } else {
                            otherStats = renderer.createBaseDesc(0, 0, 21, counts[actionType][menuChoice], 1, 0, -1, 0);
                        }
                        renderer.drawFrameAt(graphics, otherStats, baseX + x, baseY + y);
                        return;
                    }
                } else if (31 == kind) {
                    if (targetIndex == sub) {
                        renderer.drawNodeByIndex(graphics, null, x + baseX, y + baseY, 32, 6, 0);
                    }
                    if (sub < itemList.size()) {
                        short[] newStats = (short[]) itemList.elementAt(sub);
                        renderer.drawNodeByIndex(graphics, newStats, x + baseX, y + baseY, newStats[3], 0, 0);
                    }
                }
            }
        }
    }
}
