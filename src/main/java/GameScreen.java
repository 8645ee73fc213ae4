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
    int keys;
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
            activeUnit = renderer.newDrawDescSized(0, 0, 33, 2, 2, 0, -1, 0, 1);
            activeUnit[16] = 10;
            budget += gaugeStep;
            coins++;
        }
        short[] newStats = createBody(stats[21], stats[22], stats[23], stats[24], 26, stats[20], 0, stats[30] == 0 ? 19 : 18, 1, stats[30], stats[39]);
        for (int i = 16; i < stats.length; i++) {
            newStats[i] = stats[i];
        }
        newStats[31] = 26;
        newStats[42] = (short) (chapter + 3);
        sprites.setElementAt(newStats, sprites.indexOf(stats));
        return true;
    }

    // Draws one HUD element chosen by kind and sub; with a null graphics, kind 20 only records the position.
    public final void drawNodeLayer(Graphics graphics, short[] stats, int slot, int baseX, int baseY, int x, int y, int kind, int sub) {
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
                        drawNumber(graphics, getAttackDamage(enemyUnit, null, 2, false), x + baseX, y + baseY);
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
                        newStats = renderer.newDrawDesc(0, 0, 21, moveLog[actionType][sub] - 9, 1, 0, -1, 0);
                    } else {
                        newStats = renderer.newDrawDesc(0, 0, 21, counts[actionType][sub] - 9, 1, 0, -1, 0);
                    }
                    renderer.drawFrameAt(graphics, newStats, baseX + x, baseY + y);
                    if (sub == menuChoice) {
                        short[] otherStats;
                        if (stats[3] == 26) {
                            otherStats = renderer.newDrawDesc(0, 0, 21, moveLog[actionType][menuChoice], 1, 0, -1, 0);
                        } else {
                            otherStats = renderer.newDrawDesc(0, 0, 21, counts[actionType][menuChoice], 1, 0, -1, 0);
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

    public final void drawStringLayer(Graphics graphics, int textGroup, short[] data, int offsetX, int offsetY, int x,
            int y, int width, int height, int align, int shadow, int outline, int color, int effect, int widgetId) {
        if (widgetId == 2) {
            if (dialogLayout == null) {
                dialogLines = wrapText(font, dialogLines, width, true);
                dialogLayout = computeTextLayout(font, grid, dialogLines, width, height, false, 0);
                return;
            }
            drawTextList(graphics, dialogLines, dialogLayout, x + offsetX, y + offsetY, width, align, shadow, outline,
                    color, false);
            return;
        }
        if (widgetId == 20) {
            renderer.drawStringLines(graphics, new String[]{renderer.stringTables[6][homePort]}, x + offsetX, y + offsetY,
                    width, height, 0, 1, align, shadow, outline, color, effect);
            return;
        }
        if (widgetId == 21) {
            if (cycleTable[activeSlot][1] != 0) {
                renderer.drawStringEffect(graphics, new StringBuffer().append("").append(cycleTable[activeSlot][1])
                        .append("\u5929").toString(), x + offsetX, y + offsetY, align, shadow, outline, color, effect);
                return;
            }
            renderer.drawStringEffect(graphics, "-- \u5929", x + offsetX, y + offsetY, align, shadow, outline, color, effect);
            return;
        }
        if (widgetId == 22) {
            renderer.drawStringEffect(graphics, actionRows[homePort][2] >= 0
                    ? new StringBuffer().append("").append(actionRows[homePort][2]).toString() : "--",
                    x + offsetX, y + offsetY, align, shadow, outline, color, effect);
            return;
        }
        if (widgetId == 23) {
            if (graphics != null && labels != null) {
                renderer.drawStringLines(graphics, labels, x, y, width, height, 0, labels.length, align, shadow,
                        outline, color, effect);
                return;
            }
            labels = wrapText(font,
                    new String[]{new StringBuffer().append("\u6b22\u8fce\u6765\u5230")
                            .append(renderer.stringTables[6][currentUnit[20]]).toString()},
                    width, true);
            return;
        }
        if (widgetId == 24) {
            if (scratchCounts == null) {
                scratchCounts = computeTextLayout(font, grid, renderer.stringTables[7], width, height, true, 0);
                return;
            }
            drawTextList(graphics, renderer.stringTables[7], scratchCounts, x, y, width, align, shadow, outline, color, true);
            return;
        }
        if (widgetId == 25) {
            if (hintLayout == null) {
                hintLines = wrapText(font, new String[]{renderer.stringTables[8][cardUnit[0] - 7]}, width, true);
                hintLayout = computeTextLayout(font, grid, hintLines, width, height, false, 0);
                return;
            }
            drawTextList(graphics, hintLines, hintLayout, x, y, width, align, shadow, outline, color, false);
            return;
        }
        if (widgetId == 26) {
            renderer.drawStringEffect(graphics, caption, x + offsetX + (width >> 1), y + offsetY + (height >> 1), align,
                    shadow, outline, color, effect);
            return;
        }
        if (widgetId == 27) {
            if (spareStats != null) {
                renderer.drawStringEffect(graphics, renderer.stringTables[10][spareStats[0]], x + offsetX + (width >> 1),
                        y + offsetY + (height >> 1), align, shadow, outline, color, effect);
                return;
            }
        } else {
            if (widgetId == 28) {
                if (spareStats == null) {
                    return;
                }
                renderer.drawStringLines(graphics, new String[]{renderer.stringTables[12][spareStats[0]]}, x + offsetX,
                        y + offsetY, width, height, 0, 1, align, shadow, outline, color, effect);
                return;
            }
            if (widgetId == 29) {
                if (focusUnit != null && focusUnit[38] != -1) {
                    renderer.drawStringLines(graphics, new String[]{renderer.stringTables[12][focusUnit[38]]}, x + offsetX,
                            y + offsetY, width, height, 0, 1, align, shadow, outline, color, effect);
                    return;
                }
                return;
            }
            if (32 == widgetId) {
                if (enemyUnit != null) {
                    renderer.drawStringEffect(graphics, enemyUnit[38] == -1 ? "--" : renderer.stringTables[10][enemyUnit[38]],
                            x + offsetX + (width >> 1), y + offsetY + (height >> 1), align, shadow, outline, color,
                            effect);
                    return;
                }
            } else {
                if (widgetId == 30) {
                    if (caption != null) {
                        renderer.drawStringEffect(graphics, caption, x + offsetX + (width >> 1), y + offsetY + (height >> 1),
                                align, shadow, outline, color, effect);
                        return;
                    }
                    renderer.drawStringEffect(graphics,
                            new StringBuffer().append("\u7b2c").append(chapter).append("\u56de\u5408").toString(),
                            x + offsetX + (width >> 1), y + offsetY + (height >> 1), align, shadow, outline, color,
                            effect);
                    return;
                }
                if (widgetId == 31) {
                    if (dialogLayout == null) {
                        dialogLayout = computeTextLayout(font, grid, dialogLines, width, height, true, 0);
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
                        hintLayout = computeTextLayout(font, grid, hintLines, width, height, false, 0);
                        return;
                    }
                    drawTextList(graphics, hintLines, hintLayout, x, y, width, align, shadow, outline,
                            color, false);
                    return;
                }
                if (widgetId == 34) {
                    if (highlightIndex == 0) {
                        PhoneAnimation.drawFillRect(graphics, x, y, width, height, color);
                    }
                    if (hintTexts[0] != null) {
                        drawDate(graphics, hintTexts[0], x, y);
                        return;
                    }
                } else if (widgetId == 35) {
                    if (highlightIndex == 1) {
                        PhoneAnimation.drawFillRect(graphics, x, y, width, height, color);
                    }
                    if (hintTexts[1] != null) {
                        drawDate(graphics, hintTexts[1], x, y);
                        return;
                    }
                } else if (widgetId == 36) {
                    if (highlightIndex == 2) {
                        PhoneAnimation.drawFillRect(graphics, x, y, width, height, color);
                    }
                    if (hintTexts[2] != null) {
                        drawDate(graphics, hintTexts[2], x, y);
                        return;
                    }
                } else if (widgetId == 37) {
                    if (highlightIndex == 3) {
                        PhoneAnimation.drawFillRect(graphics, x, y, width, height, color);
                    }
                    if (hintTexts[3] != null) {
                        drawDate(graphics, hintTexts[3], x, y);
                        return;
                    }
                } else if (widgetId == 3) {
                    if (menuLayout == null) {
                        if (activeUnit2 != null) {
                            menuLines = wrapText(font, renderer.stringTables[16], width, true);
                        } else {
                            menuLines = wrapText(font, renderer.stringTables[15], width, true);
                        }
                        menuLayout = makeDirectionRecord(x, 204, 0 - grid[7] * menuLines.length, 0, 1, 0);
                        return;
                    }
                    if (!advanceSlide(menuLayout)) {
                        drawClippedText(menuLayout, menuLines, graphics, offsetX, offsetY, x, y, width, height, align,
                                shadow, outline, color, effect);
                        return;
                    }
                    if (dialog == null) {
                        dialog = renderer.newDrawDesc(0, 0, 36, 5, 1, 0, -1, 0);
                        return;
                    }
                } else if (widgetId == 4) {
                    if (graphics == null) {
                        if (bookType == 1 && bookLines != null) {
                            bookLines = wrapText(font, bookLines, width, true);
                        } else {
                            bookLines = wrapText(font, renderer.stringTables[textGroup], width, true);
                        }
                        nameLayout = computeTextLayout(font, grid, bookLines, width, height, false, 0);
                        return;
                    }
                    if (nameLayout != null) {
                        drawTextList(graphics, bookLines, nameLayout, x, y, width, align, shadow, outline, color,
                                bookType == 0);
                        return;
                    }
                } else if (widgetId == 5) {
                    renderer.drawStringEffect(graphics, renderer.stringTables[34][data[16]], x + (width >> 1), y + (height >> 1), align,
                            shadow, outline, color, effect);
                }
            }
        }
    }

    public final void drawRectLayer(Graphics graphics, int baseX, int baseY, int x, int y, int width, int height,
            int cellType, int index) {
        if (cellType == -1) {
            drawEffectIfFacing(graphics, index, baseX + x, baseY + y, 3, 18, attackIcon);
            drawEffectIfFacing(graphics, index, baseX + x, baseY + y, 3, 17, attackTemplate);
            drawEffectIfFacing(graphics, index, baseX + x, baseY + y, 7, 18, auraUnit);
            drawEffectIfFacing(graphics, index, baseX + x, baseY + y, 7, 17, effectB);
            drawEffectIfFacing(graphics, index, baseX + x, baseY + y, 2, 17, effectB);
            return;
        }
        if (cellType == 20) {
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
            if (index == 4) {
                maximum = abilityTable[enemyUnit[39]];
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
            if (value == 0) {
                return;
            }
            if (index != 0) {
                renderer.setClip(x, y, width * value / maximum, height);
                renderer.drawNodeByIndex(graphics, null, x, y, 33, index, 0);
                renderer.setClip(0, 0, 176, 204);
                return;
            }
        } else if (22 == cellType) {
            if (highlightIndex == index) {
                renderer.setClip(x + 2, y + 2, width, height);
                PhoneAnimation.drawFillRect(graphics, x + 2, y + 2, width, height, 2829099);
                renderer.setClip(x, y, width, height);
                PhoneAnimation.drawFillRect(graphics, x, y, width, height, 6710835);
                renderer.setClip(0, 0, 176, 204);
            }
            if (hintTexts[index] != null) {
                drawDate(graphics, hintTexts[index], x, y);
                return;
            }
        } else if (1 == cellType) {
            // Progress bar; barUnit[16] holds the percentage
            if (barUnit[16] >= 100) {
                barUnit = null;
                barSprite = null;
                setLoading(false);
                paused = false;
                return;
            }
            int markerX = x + width - barUnit[16] * width / 100;
            int markerY = y;
            renderer.setClip(x, y, width, height);
            renderer.drawNodeByIndex(graphics, null, markerX, y, 36, 4, 0);
            renderer.setClip(0, 0, 176, 204);
            barSprite[1] = (short) markerX;
            barSprite[2] = (short) (markerY - 2);
            renderer.drawAndAdvance(graphics, barSprite);
            drawNumber(graphics, barUnit[16], markerX, markerY + 3);
        }
    }

    // Moves the piece one step and leaves a trail mark; returns true once no steps are left
    private boolean stepAlongPath(short[] piece, Vector trail) {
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
        pendingAction = 0;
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
                        if (token.equals("{") && (close = source.indexOf("}", pos)) != -1) {
                            token = source.substring(pos + 1, close);
                            next = close + 1;
                        }
                        int tagEnd;
                        if (token.equals("<") && (tagEnd = source.indexOf(">", pos)) != -1) {
                            String tag = source.substring(pos, tagEnd + 1);
                            line = new StringBuffer().append(line).append(tag).toString();
                            pos = tagEnd + 1;
                            continue;
                        }
                        int tokenWidth;
                        if ((tokenWidth = font.stringWidth(token)) + lineWidth > maxWidth) {
                            break;
                        }
                        lineWidth += tokenWidth;
                        line = new StringBuffer().append(line).append(token).toString();
                        lastLength = token.length();
                        lastPos = pos;
                        pos = next;
                    }
                    if (avoidLeadingPunctuation && pos > 0 && pos < source.length()) {
                        String punctuation = ".,!?:\u3002\uff0c\uff01\uff1f\uff1a";
                        while (pos > 0 && punctuation.indexOf(source.charAt(pos)) != -1) {
                            pos = lastPos;
                            line = line.substring(0, line.length() - lastLength);
                            lastPos--;
                        }
                    }
                    if (lineWidth > pendingAction) {
                        pendingAction = lineWidth;
                    }
                    lines.addElement(new String(line));
                }
            } else {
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
        if (animTable[unit[38]][0] >= 0) {
            if (equip) {
                unit[animTable[unit[38]][0]] += animTable[unit[38]][1];
            } else {
                unit[animTable[unit[38]][0]] -= animTable[unit[38]][1];
            }
        } else if (equip) {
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
            } else if (unit[45] > (short) getMaxCannoneers(unit)) {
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
        switch (unit[31]) {
            case 3:
                performSpecialAction(unit);
                break;
            default:
                break;
        }
    }

    private void updateMap() {
        handleInput(false);
        if (deathUnit != null) {
            if (PhoneAnimation.isNodeDone(deathUnit)) {
                if (++deathUnit[16] < renderer.stringTables[34].length) {
                    renderer.changeDrawDescPage(deathUnit, deathUnit[4], 1, 0, -1, 0);
                    return;
                }
                deathUnit = null;
                finishEnding();
            }
            return;
        }
        if (dialog != null) {
            if (PhoneAnimation.isNodeDone(dialog)) {
                if (dialog[4] == 5) {
                    renderer.changeDrawDescPage(dialog, 6, 1, 0, -1, 0);
                    menuLayout = null;
                    menuLines = null;
                    if (imagesPerScreen && (attackFrames != null || activeUnit2 != null)) {
                        System.gc();
                        Runtime.getRuntime().gc();
                        renderer.loadImages(BaseScreen.tileTable[1]);
                        return;
                    }
                } else {
                    if (attackFrames != null) {
                        openHelp(-1, -1, null, null);
                    } else if (activeUnit2 != null) {
                        deathUnit = renderer.newDrawDescSized(0, 0, 36, 7, 1, 0, -1, 0, 1);
                    }
                    activeUnit2 = null;
                    attackFrames = null;
                    dialog = null;
                    menuLayout = null;
                    menuLines = null;
                }
            }
            return;
        }
        if (activeUnit2 == null && attackFrames == null) {
            if (dialogUnit != null) {
                processPendingEvent();
                return;
            }
            if (bottomLayer != null) {
                if (PhoneAnimation.isNodeDone(bottomLayer)) {
                    if (allPortsCaptured()) {
                        activeUnit2 = renderer.newDrawDesc(0, 0, 36, 1, 1, 0, -1, 0);
                    }
                    bottomLayer = null;
                }
                return;
            }
            playTrack(1);
            if (listReady) {
                int next;
                if (moveSteps > 0) {
                    moveSteps = next = moveSteps - 1;
                } else {
                    moveSteps = next = moveSteps + 1;
                }
                moveSteps = next;
                if (moveSteps != 0) {
                    baseGauge = moveSteps > 0 ? baseGauge - 6 : baseGauge + 6;
                    return;
                }
                listReady = false;
                return;
            }
            if (pendingUnit == null) {
                if (currentUnit[16] == 0) {
                    handleMenuInput();
                    return;
                }
                if (currentUnit[16] == 1) {
                    if (!stepAlongPath(currentUnit, actionQueue)) {
                        advanceTimer(1);
                        cycleTable[activeSlot][1]--;
                        baseGauge = -getChartScrollX(currentUnit);
                        return;
                    }
                    // Arrived at the destination
                    currentUnit[16] = 0;
                    currentUnit[20] = homePort;
                    currentUnit[1] = cellMap[currentUnit[20]][0];
                    currentUnit[2] = cellMap[currentUnit[20]][1];
                    if (bonusTable2[homePort] == -1) {
                        if (!debugEnabled) {
                            checkClearance(10);
                        }
                    } else if (actionRows[homePort][0] == 0) {
                        if (!debugEnabled) {
                            checkClearance(2);
                        }
                    } else {
                        currentUnit[1] = cellMap[currentUnit[20]][0];
                        currentUnit[2] = cellMap[currentUnit[20]][1];
                        cycleTable = null;
                        cycleTable = getPortRoutes(currentUnit[20]);
                        actionQueue = null;
                    }
                    if (debugEnabled) {
                        currentUnit[1] = cellMap[currentUnit[20]][0];
                        currentUnit[2] = cellMap[currentUnit[20]][1];
                        cycleTable = null;
                        cycleTable = getPortRoutes(currentUnit[20]);
                        actionQueue = null;
                        return;
                    }
                }
            } else {
                baseGauge = -getChartScrollX(pendingUnit);
                if (stepAlongPath(pendingUnit, extraSprites)) {
                    if (pendingUnit[16] == currentUnit[20]) {
                        checkClearance(2);
                    } else {
                        actionRows[pendingUnit[16]][0] = 0;
                        actionRows[pendingUnit[16]][2] = bonusTable2[pendingUnit[16]];
                        moveSteps = (baseGauge - -getChartScrollX(currentUnit)) / 6;
                        listReady = true;
                    }
                    pendingUnit = null;
                    extraSprites = null;
                }
            }
            return;
        }
        if ((isKeyPressed(16) || isKeyPressed(18)) && dialog == null) {
            dialog = renderer.newDrawDesc(0, 0, 36, 5, 1, 0, -1, 0);
        }
    }

    private void updateRandomEvent() {
        if (effects == null && nextEvent == chapter) {
            effects = spawnRandomSprite();
            return;
        }
        if (effects != null && PhoneAnimation.isNodeDone(effects)) {
            effects = null;
            nextEvent = chapter + ResourceReader.nextInt(5);
        }
    }

    private void updateMenu() {
        if (isKeyPressed(12)) {
            if (nameLayout == null) {
                return;
            }
            if (bookType == 0) {
                stepBack(nameLayout);
                return;
            }
            shrinkSpan(nameLayout);
            return;
        }
        if (isKeyPressed(13)) {
            if (nameLayout == null) {
                return;
            }
            if (bookType == 0) {
                stepForward(nameLayout);
                return;
            }
            growSpan(nameLayout);
            return;
        }
        if (!isKeyPressed(16) && !isKeyPressed(18)) {
            if (isKeyPressed(17)) {
                closeMenu(false);
                return;
            }
            if (isKeyPressed(11)) {
                battleState = null;
                bookLines = null;
                nameLayout = null;
            }
            return;
        }
        closeMenu(true);
    }

    private void updatePrompt() {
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
        int finished = 0;
        for (int row = actionRows.length - 1; row > 0; row--) {
            if (actionRows[row][0] == 1) {
                finished++;
            }
        }
        if (finished == 18) {
            return true;
        } else {
            return false;
        }
    }

    private static void resetSlotLists() {
        activeSlots.removeAllElements();
        waitingSlots.removeAllElements();
        for (int i = 0; i < SLOT_TABLE.length; i++) {
            if (SLOT_TABLE[i] == 1) {
                int[] temp = {i};
                activeSlots.addElement(temp);
            }
        }
        for (int i = 0; i < lockFlags.length; i++) {
            if (lockFlags[i] == (short) 1) {
                int[] temp = {i};
                waitingSlots.addElement(temp);
            }
        }
    }

    private void countWheelSlots() {
        pendingCount = 0;
        int length = renderer.getFrameCount(0, 0, 0);
        for (int i = 0; i < length; i++) {
            short[] tempInt = renderer.getFrameData(0, 0, 0, i);
            if (tempInt != null) {
                short dir_AntoN = renderer.getLayerValue(tempInt, 0);
                if (dir_AntoN == 16) {
                    short ANxx = renderer.getLayerValue(tempInt, 3);
                    if ((byte) (255 & ANxx) == 13) {
                        pendingCount++;
                    }
                }
            }
        }
    }

    private boolean setFrameStart(int step) {
        for (int i = 0; i < waitingSlots.size(); i++) {
            int[] temp = (int[]) waitingSlots.elementAt(i);
            if (temp[0] == step) {
                moveCursor(step);
                return true;
            }
        }
        return false;
    }

    private void detectHiddenEnemyNearby() {
        if (activeSprite[30] == (short) 1) {
            if (!checkDead(activeSprite, true)) {
                for (int i = 0; i <= enemyPhaseEnd; i++) {
                    short[] sprite_enemy = (short[]) sprites.elementAt(i);
                    if (!checkDead(sprite_enemy, true)) {
                        if (sprite_enemy[31] == (short) 19) {
                            if (sprite_enemy[30] == (short) 0) {
                                if ((Math.abs(sprite_enemy[21] - activeSprite[21]) + Math.abs(sprite_enemy[22] - activeSprite[22])) <= 4) {
                                    endKind = sprite_enemy[33];
                                    blocked = true;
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
        if (actionRows != null && linkStates != null) {
            for (int i = 0; i < enemyTable.length; i++) {
                if (actionRows[enemyTable[i][0]][0] != 1) {
                    if (linkStates[i][0] >= enemyTable[i][2]) {
                        if (linkStates[i][1] != 1) {
                            if (actionRows[enemyTable[i][1]][1] != 0) {
                                if (actionRows[enemyTable[i][1]][0] == 1) {
                                    linkStates[i][1] = 1;
                                    linkStates[i][0] = 0;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private void selectNextWheelItem() {
        prevHead = cacheSlot;
        cacheSlot += 1;
        if (cacheSlot >= activeSlots.size()) cacheSlot = 0;
        helpSlot += 1;
        if (helpSlot >= pendingCount) {
            helpSlot = pendingCount - 1;
            if (prevHead != cacheSlot) {
                setFrameStart(-1);
            }
        } else
            activeSlots.size();
        activeSlots.elementAt(cacheSlot);
    }

    private void selectPreviousWheelItem() {
        prevHead = cacheSlot;
        cacheSlot -= 1;
        if (cacheSlot < 0) {
            cacheSlot = activeSlots.size() - 1;
        }
        helpSlot -= 1;
        if (helpSlot < 0) {
            helpSlot = 0;
            if (prevHead != cacheSlot) {
                setFrameStart(-1);
            }
        }
        activeSlots.elementAt(cacheSlot);
    }

    private void updateSoundMenuItems() {
        if (isSoundEnabled()) {
            setSlot(5, 0);
            setSlot(4, 1);
        } else {
            setSlot(5, 1);
            setSlot(4, 0);
        }
    }

    private void updateSeasonalPorts() {
        if (actionRows == null) return;
        for (int i = 0; i < PATH_TABLE.length; i++) {
            if (currentUnit[20] == PATH_TABLE[i]) continue;
            if (actionRows[PATH_TABLE[i]][0] == 1) continue;
            for (int j = 0; j < routeTable[i].length; j++) {
                if (currentBlock != routeTable[i][j]) {
                    actionRows[PATH_TABLE[i]][1] = 0;
                } else {
                    actionRows[PATH_TABLE[i]][1] = 1;
                    cycleTable = getPortRoutes(currentUnit[20]);
                    break;
                }
            }
        }
    }

    private void awardExperience(short[] mainBody, short[] subBody) {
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
        if (mainBody[40] >= abilityTable[mainBody[39]]) {
            if (mainBody[39] == 20) {
                mainBody[40] = abilityTable[mainBody[39]];
            } else {
                mainBody[40] = 0;
                setLevel(mainBody, mainBody[39] + 1, false);
                mainBody[48] = (short) getMaxArmor(mainBody);
            }
        }
    }

    private void runStrategyTree(Vector messList) {
        searchTree(messList, 0);
    }

    private boolean findAttackPosition(short[] mainBody, short[] subBody, int start) {
        int xOffset = Math.abs(mainBody[21] - subBody[21]);
        int yOffset = Math.abs(mainBody[22] - subBody[22]);
        int min = Math.abs(getSpriteFrame(mainBody, start) - xOffset - yOffset);
        int max = Math.abs(getMoveRange(mainBody));
        int mindist = min;
        while (mindist <= max) {
            Vector pathData = cellsAtDistance(mindist, mainBody);
            defaultSprite = subBody;
            if (pathData == null || pathData.size() == 0) {
                cursorTarget = new int[]{mainBody[21], mainBody[22]};
                return true;
            }
            for (int i = 0; i < pathData.size(); i++) {
                int[] tempPos = (int[]) pathData.elementAt(i);
                int tempXOffset = Math.abs(subBody[21] - tempPos[0]);
                int tempYOffset = Math.abs(subBody[22] - tempPos[1]);
                int maxmaxdist = Math.abs(tempXOffset + tempYOffset);
                if (maxmaxdist == getSpriteFrame(mainBody, start)) {
                    int temp1 = findSprite(mainBody, tempPos[0], tempPos[1], 0);
                    if (temp1 == -1) {
                        if (!isBlocked(tempPos[0], tempPos[1])) {
                            pathSteps[start] = tempPos;
                            unitRoutes[start] = subBody;
                            return true;
                        }
                    }
                }
            }
            mindist++;
        }
        return false;
    }

    private int[] getPortOffset(int x, int y) {
        short x2 = cellMap[x][0];
        short y2 = cellMap[x][1];
        short x3 = cellMap[y][0];
        short y3 = cellMap[y][1];
        int[] temp = {-(x2 - x3), -(y2 - y3)};
        return temp;
    }

    private int getChartScrollX(short[] manInfo) {
        int screenX = 0;
        if (manInfo[1] < 88) screenX = 0;
        else if (manInfo[1] > 264) screenX = 176;
        else screenX = manInfo[1] - 88;
        return screenX;
    }

    private void setScrollTarget(short[] manInfo) {
        int screenX = 0;
        int screenY = 0;
        screenX = manInfo[1] - offsetX;
        if (screenX < 0) screenX = 0;
        else if (screenX + mapManager.viewSize[0] > mapManager.mapSize[0])
            screenX = mapManager.mapSize[0] - mapManager.viewSize[0];
        screenY = manInfo[2] - zero() - elapsed;
        if (screenY < 0) screenY = 0;
        else if (screenY + mapManager.viewSize[1] > mapManager.mapSize[1])
            screenY = mapManager.mapSize[1] - mapManager.viewSize[1];
        cellX = (screenX - mapManager.offset[0]) / 20;
        subX = (screenX - mapManager.offset[0]) % 20;
        cellY = (screenY - mapManager.offset[1]) / 20;
        subY = (screenY - mapManager.offset[1]) % 20;
    }

    private int getMoveRange(short[] mainBody) {
        int cost = 0;
        int stepNum = 0;
        if (mainBody[30] == (short) 1) {
            stepNum = levelData[mainBody[20] - 7];
            if (mainBody[38] == 12
                    || mainBody[38] == 21) {
                stepNum += 1;
            }
        } else {
            stepNum = levelData[mainBody[20] - 0];
        }
        if (mainBody[20] == 4 || mainBody[20] == 11) {
        } else {
            int tempSPate = mainBody[44] * 10 / getMaxSeamen(mainBody);
            if (tempSPate <= 7) {
                if (tempSPate > 3) {
                    stepNum = stepNum - 1;
                } else if (tempSPate > 0) {
                    stepNum = stepNum - 2;
                } else if (tempSPate == 0) {
                    stepNum = 0;
                }
            }
            if (stepNum < 0) stepNum = 0;
        }
        return stepNum;
    }

    private int scoreStrikeAttack(short[] mainBody, short[] subBody) {
        return getResistance(mainBody, 1)
                + getAttackDamage(mainBody, subBody, 1, true) * 5
                - 0
                - getAttackDamage(mainBody, subBody, 1, false) * 5;
    }

    private int scoreCannonAttack(short[] mainBody, short[] subBody) {
        return getResistance(mainBody, 0)
                + getAttackDamage(mainBody, subBody, 0, true) * 5
                - 0
                - getAttackDamage(mainBody, subBody, 0, false) * 5;
    }

    private int scoreBoardingAttack(short[] mainBody, short[] subBody) {
        if (getAttackDamage(subBody, mainBody, 2, false) >= mainBody[44] + mainBody[45] + mainBody[46]) {
            return -1;
        }
        return getResistance(mainBody, 2)
                + getAttackDamage(mainBody, subBody, 2, true) * 5
                - 0
                - getAttackDamage(subBody, mainBody, 2, false) * 5;
    }

    private boolean isStrategyOptionAvailable(int key) {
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
                if (attackedFlags[0] == true) {
                    return false;
                } else if (attackedFlags[1] == true) {
                    return false;
                } else if (attackedFlags[2] == true) {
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
                if (crossBlockedFlags[0] == true) {
                    return false;
                } else if (crossBlockedFlags[1] == true) {
                    return false;
                } else if (crossBlockedFlags[2] == true) {
                    return false;
                } else {
                    return true;
                }
        }
        return true;
    }

    private int getStrategyOptionScore(int key) {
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
                return costMoves[0];
            case 1122:
                return costMoves[2];
            case 1123:
                return costMoves[1];
            case 1124:
                return 99999;
            case 2121:
                return attackScore[0];
            case 2122:
                return attackScore[1];
            case 2123:
                return attackScore[2];
            case 2124:
                return 99999;
        }
        return -1;
    }

    private void applyStrategyOption(int key) {
        switch (key) {
            case 11:
                return;
            case 21:
                return;
            case 111:
                defaultSprite = findNearestAlly(activeSprite);
                cursorTarget = new int[]{defaultSprite[21], defaultSprite[22]};
                actionType2 = 0;
                return;
            case 112:
                return;
            case 211:
                defaultSprite = findNearestEnemy(activeSprite);
                cursorTarget = new int[]{defaultSprite[21], defaultSprite[22]};
                actionType2 = 0;
                return;
            case 212:
                return;
            case 1121:
                defaultSprite = unitRoutes[0];
                cursorTarget = pathSteps[0];
                actionType2 = 3;
                return;
            case 1122:
                defaultSprite = unitRoutes[2];
                cursorTarget = pathSteps[2];
                actionType2 = 1;
                return;
            case 1123:
                defaultSprite = unitRoutes[1];
                cursorTarget = pathSteps[1];
                actionType2 = 2;
                return;
            case 1124:
                defaultSprite = findNearestEnemy(activeSprite);
                cursorTarget = new int[]{defaultSprite[21], defaultSprite[22]};
                actionType2 = 4;
                break;
            case 2121:
                defaultSprite = unitRoutes[3];
                cursorTarget = pathSteps[3];
                actionType2 = 5;
                return;
            case 2122:
                defaultSprite = unitRoutes[4];
                cursorTarget = pathSteps[4];
                actionType2 = 6;
                return;
            case 2123:
                defaultSprite = unitRoutes[5];
                cursorTarget = pathSteps[5];
                actionType2 = 7;
                return;
            case 2124:
                defaultSprite = findNearestEnemy(activeSprite);
                cursorTarget = new int[]{defaultSprite[21], defaultSprite[22]};
                actionType2 = 4;
                break;
        }
    }

    private void scoreStrategyNode(Vector reservedData, int i) {
        int[] tempArray = (int[]) reservedData.elementAt(i);
        int tempKey = tempArray[0];
        boolean isTrue = isStrategyOptionAvailable(tempKey);
        int reSet = -1;
        if (isTrue) {
            reSet = getStrategyOptionScore(tempKey);
        }
        tempArray[4] = reSet;
    }

    private boolean findSupplyPosition(short[] mainBody, short[] subBody, int start) {
        int xOffset = Math.abs(mainBody[21] - subBody[21]);
        int yOffset = Math.abs(mainBody[22] - subBody[22]);
        int min = Math.abs(getLoopStep() - xOffset - yOffset);
        int max = Math.abs(getLoopStep() - xOffset - yOffset);
        int mindist = min;
        while (mindist <= max) {
            Vector pathData = cellsAtDistance(mindist, mainBody);
            defaultSprite = subBody;
            if (pathData == null || pathData.size() == 0) {
                cursorTarget = new int[]{mainBody[21], mainBody[22]};
                return true;
            }
            for (int i = 0; i < pathData.size(); i++) {
                int[] tempPos = (int[]) pathData.elementAt(i);
                int tempXOffset = Math.abs(subBody[21] - tempPos[0]);
                int tempYOffset = Math.abs(subBody[22] - tempPos[1]);
                int maxmaxdist = Math.abs(tempXOffset + tempYOffset);
                if (maxmaxdist == getLoopStep()) {
                    int temp1 = findSprite(mainBody, tempPos[0], tempPos[1], 0);
                    if (temp1 == -1) {
                        if (!isBlocked(tempPos[0], tempPos[1])) {
                            pathSteps[3 + start] = tempPos;
                            unitRoutes[3 + start] = subBody;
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
        short[] subBody = new short[mainBody.length];
        for (int i = mainBody.length - 1; i >= 0; i--) {
            subBody[i] = mainBody[i];
        }
        return subBody;
    }

    private static int[] newStrategyNode(int key, int parent) {
        int[] temp = new int[5];
        temp[0] = key;
        temp[1] = parent;
        temp[2] = -1;
        temp[3] = -1;
        return temp;
    }

    private Vector newStrategyTree(int i) {
        Vector< int[] > returnVector = new Vector< int[] >();
        int[] temp = newStrategyNode(i, -1);
        returnVector.addElement(temp);
        return returnVector;
    }

    // Builds a diamond-shaped grid whose rows shrink by two cells away from the centre row.
    private static Object newDiamondGrid(int i) {
        if (i == 0) {
            return new boolean[][]{{false}};
        }
        boolean[][] bo = new boolean[i * 2 + 1][];
        int center = i;
        bo[center] = new boolean[(center) * 2 + 1];
        int index = center * 2 - 1;
        for (int i2 = center + 1; i2 < center * 2 + 1; i2++) {
            bo[i2] = new boolean[index];
            index -= 2;
        }
        int index2 = center * 2 - 1;
        for (int i3 = center - 1; i3 >= 0; i3--) {
            bo[i3] = new boolean[index2];
            index2 -= 2;
        }
        return bo;
    }

    // Collects the cells lying exactly mindist steps away from the body's cell.
    private static Vector cellsAtDistance(int mindist, short[] mainBody) {
        Vector returnVector = new Vector();
        int i = -mindist;
        int index = 0;
        for (; i <= mindist; ) {
            if (i != -mindist && i != mindist) {
                int[] temp = {mainBody[21] + index, mainBody[22] + i};
                returnVector.addElement(temp);

                temp = new int[]{mainBody[21] - index, mainBody[22] + i};
                returnVector.addElement(temp);
            } else {
                int[] temp = {mainBody[21], mainBody[22] + i};
                returnVector.addElement(temp);
            }

            i++;
            if (i <= 0) index++;
            else index--;
        }

        return returnVector;
    }

    private void buildCombatStrategyTree() {
        branchOne = newStrategyTree(11);
        insertNode(branchOne, 0, 111);
        insertNode(branchOne, 0, 112);
        int index = branchOne.size() - 1;
        insertNode(branchOne, index, 1121);
        insertNode(branchOne, index, 1122);
        insertNode(branchOne, index, 1123);
        insertNode(branchOne, index, 1124);
    }

    private void buildSupplyStrategyTree() {
        branchTwo = newStrategyTree(21);
        insertNode(branchTwo, 0, 211);
        insertNode(branchTwo, 0, 212);
        int index = branchTwo.size() - 1;
        insertNode(branchTwo, index, 2121);
        insertNode(branchTwo, index, 2122);
        insertNode(branchTwo, index, 2123);
        insertNode(branchTwo, index, 2124);
    }

    private short[] createBody(int i, int j, int x, int y, int um, int man, int state, int agi, int pow,
                              int able, int lev) {
        int bodyLife = 0;
        if (man == 11 || man == 4) bodyLife = 35;
        else bodyLife = 44;
        short[] temp = renderer.newDrawDescSized(i * GameMapManager.cellSize[0] + x, j * GameMapManager.cellSize[1] + y, agi, state, pow, 0, -1, 0, bodyLife);
        temp[20] = (short) man;
        temp[39] = (short) lev;
        temp[21] = (short) i;
        temp[22] = (short) j;
        temp[23] = (short) x;
        temp[24] = (short) y;
        temp[31] = (short) um;
        temp[30] = (short) able;
        temp[36] = (short) 6;
        temp[34] = (short) 1;
        return temp;
    }

    private int scoreAttackTarget(short[] mainBody, short[] subBody, int i) {
        if (i == 0) return scoreCannonAttack(mainBody, subBody);
        else if (i == 2) return scoreBoardingAttack(mainBody, subBody);
        else if (i == 1) return scoreStrikeAttack(mainBody, subBody);
        else return -1;
    }

    private short[] killCrew(short[] mainBody, int cn) {
        int totalNum = 0;
        totalNum = cn;
        int oldTotalNum = totalNum;
        int deadSea = 0;
        int deadGun = 0;
        int deadSub = 0;
        int count = 0;
        if (totalNum == 0) {
            short[] temp5 = {0, 0, 0, 0};
            return temp5;
        }
        if (totalNum >= mainBody[45] + mainBody[46] + mainBody[44]) {
            short[] numInfo = new short[((3 + 1))];
            numInfo[0] = mainBody[44];
            numInfo[1] = mainBody[45];
            numInfo[2] = mainBody[46];
            mainBody[45] = 0;
            mainBody[46] = 0;
            mainBody[44] = 0;
            if (debugEnabled) System.out.print("Dead total number bigger than the boat have,everyBody dead!s");
            return numInfo;
        }
        boolean tag = false;
        do {
            if (mainBody[45] <= 0) count = 0;
            else count = ResourceReader.nextInt(mainBody[45]);
            if (mainBody[46] <= 0) deadGun = 0;
            else deadGun = ResourceReader.nextInt(mainBody[46]);
            deadSea = oldTotalNum - count - deadGun;
            deadSub++;
            if (deadSea >= 0 && deadSea <= mainBody[44]) {
                tag = true;
                break;
            }
            if (deadSub > 100) {
                tag = false;
                break;
            }
        } while (tag == false);

        if (!tag) {
            // No random split fitted: take cannoneers first, then gunmen, then seamen.
            count = 0;
            deadSea = 0;
            deadGun = 0;
            while (totalNum > 0) {
                if (mainBody[45] - count > 0) {
                    count++;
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
        mainBody[45] -= count;
        mainBody[46] -= deadGun;
        mainBody[44] -= deadSea;
        short[] numInfo = new short[((3 + 1))];
        numInfo[0] = (short) deadSea;
        numInfo[1] = (short) count;
        numInfo[2] = (short) deadGun;

        if (debugEnabled) {
            debugMessage = "Alloc Man End:SeaMan=" + deadSea + " GunMan=" + deadGun
                    + " Cannoneer=" + count;
        }
        return numInfo;
    }

    public final void saveRecord() {
        try {
            ResourceReader.saveSettings(this.recordName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void checkClearance(int state) {
        if (state == 10) {
            prepareShop(currentUnit[20]);
        } else if (state == 2) {
            if (pendingUnit == null) {
                startLevel(bonusTable[currentUnit[20]], false);
            } else {
                homePort = pendingUnit[20];
                startLevel(bonusTable[pendingUnit[20]], false);
                needsRedraw = true;
            }
        } else {
            if (state == 1) {
                loadAssets();
            }
        }
        cellMap = null;
        pendingUnit = null;
        bgNear = null;
        bgFar = null;
        bgMid = null;
        foreground = null;
        cycleTable = null;
        actionQueue = null;
        extraSprites = null;
    }

    private void closeDialog() {
        dialogUnit = null;
        dialogLayout = null;
        enemyUnit = null;
        dialogLines = null;
        hintTexts = null;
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
    spareStats = null;
    tileCache = null;
    hintLines = null;
    hintLayout = null;
    focusUnit = null;
    cardUnit = null;
    scratchCounts = null;
    labels = null;
    backdrop = null;
    animData = null;
    System.gc();
    Runtime.getRuntime().gc();
  }

  private void strikeTarget(short[] stats, short[] stats2) {
    short[] tmpBuf;
    if (stats[38] == 16 && stats[39]
            > stats2[39] && ResourceReader.nextInt(100)
            < 10) {
      short[] tmpshorts = killCrew(stats2, stats2[44]
              + stats2[46] + stats2[45]);
      tmpshorts[3] = stats2[43];
      stats2[43] = 0;
      addSpriteRow(stats2, tmpshorts, 4);

    } else {
      int damage = getAttackDamage(stats, stats2, 1, true);
      tmpBuf = killCrew(stats2, damage);
      stats2[48] -= getResistance(stats, 1);
      damage = getWeaponDamage(stats, stats2, 1);
      stats2[43] -= damage;
      tmpBuf[3] = (short) damage;
      addSpriteRow(stats2, tmpBuf, 4);
    }
    if (stats2[48] < 0) {
      stats2[48] = 0;
    }
  }

  private void strikeRanged(short[] stats, short[] stats2) {
    short[] tmpshorts = killCrew(stats2, getAttackDamage(stats, stats2, 0, true));
    int damage = getWeaponDamage(stats, stats2, 0);
    stats2[43] -= damage;
    stats2[48] -= getResistance(stats, 0);
    if (stats2[48] < 0) {
      stats2[48] = 0;
    }
    tmpshorts[3] = (short) damage;
    addSpriteRow(stats2, tmpshorts, 4);
  }

  private void finishTurn(short[] stats) {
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
    attackPending = false;
  }

  private void runTitleCommand(int mode) {
    if (0 == mode) {
      attackFrames = renderer.newDrawDesc(0, 0, 36, 0, 2, 0, -1, 0);
      idleFrames = renderer.newDrawDesc(0, 0, 36, 2, 2, 0, -1, 0);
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
      ResourceReader.saveSettings(recordName);
      exitScreen();
    } else if (4 == mode) {
      setSlot(5, 1);
      setSlot(4, 0);
      resetSlotLists();
      setSoundEnabled(false);
      recordName = ResourceReader.setIntField(recordName, 0, getSoundSetting());
      ResourceReader.saveSettings(recordName);
    } else if (5 == mode) {
      setSlot(5, 0);
      setSlot(4, 1);
      resetSlotLists();
      setSoundEnabled(true);
      recordName = ResourceReader.setIntField(recordName, 0, getSoundSetting());
      ResourceReader.saveSettings(recordName);
    }
  }

  private void moveCursor(int y) {
    if (y == -1) {
      renderer.changeDrawDescPage(helpSprite, -1, 1, 0, -1,
              0);
      return;
    }

    if (y == -1) {
      renderer.changeDrawDescPage(helpSprite, -1, 1, 0, -1,
              0);
    } else if (y == 1) {
      renderer.changeDrawDescPage(helpSprite, 1, 1, 0, -1,
              0);
    } else if (y == -1) {
      renderer.changeDrawDescPage(helpSprite, -1, 1, 0, -1,
              0);
    }
  }

  private void useWeapon(short[] stats, short[] stats2) {
    if (stats2[30] == 2 || checkDead(stats2, true)) {
      return;
    }
    if (stats[20] == 6) {
      if (stats2[38] != 23) {
        short[] tmpshorts = killCrew(stats2, activeSprite[39] * 2);
        addSpriteRow(stats2, tmpshorts, 4);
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
      short[] tmpshorts = new short[4];
      tmpshorts[3] = (short) damage;
      addSpriteRow(stats2, tmpshorts, 4);
    }
    checkDead(stats2, false);
  }

  private void spawnEnemy() {
    if (pendingUnit == null && linkStates != null) {
      for (int idx = 0; idx < linkStates.length; idx++) {
        if (linkStates[idx][1] != 0) {
          if (bottomLayer == null) {
            pendingUnit = createTileSprite(enemyTable[idx][0],
                    enemyTable[idx][1]);
            extraSprites = new Vector();
            extraSprites = buildPathSprites(pendingUnit, enemyTable[idx][0],
                    enemyTable[idx][1], 4);
            moveSteps = (baseGauge - -getChartScrollX(pendingUnit))
                    / 6;
            listReady = true;
            linkStates[idx][1] = 0;
            linkStates[idx][0] = 0;
            if (debugEnabled) {
              debugMessage = enemyTable[idx][0]
                      + "攻击" + enemyTable[idx][1];
            }
            break;
          }
        }
      }
    }
  }

  private void transferAmmo(short[] stats, short[] stats2) {
    int tot;
    if ((tot = getHpLoss(stats2)) > stats[47]) {
      stats2[47] += stats[47];
      stats[47] = 0;
    } else {
      stats2[47] += tot;
      stats[47] -= tot;
    }
  }

  private void restoreStats(short[] basespirit, short[] spirit) {
    int luk = getStatBonus(basespirit, 43);
    int rnk = getStatBonus(basespirit, 48);
    spirit[43] += luk;
    spirit[48] += rnk;
    if (spirit[43] > getMaxHull(spirit)) {
      spirit[43] = (short) getMaxHull(spirit);
    }
    if (spirit[48] > getMaxArmor(spirit)) {
      spirit[48] = (short) getMaxArmor(spirit);
    }
  }

  private void transferCrew(short[] stats, short[] stats2) {
    int tot = getAttackPower(stats);
    int vit = getMaxSeamen(stats2) - stats2[44];
    int spr = getMaxCannoneers(stats2) - stats2[45];
    int nth = getMaxGunmen(stats2) - stats2[46];
    int giveA = (tot > stats[44] ? stats[44] : tot);
    int giveB = (tot > stats[45] ? stats[45] : tot);
    int giveN = (tot > stats[46] ? stats[46] : tot);
    if (stats[44] + stats[45] + stats[46]
            <= giveA + giveN + giveB) // 技能点不够
    {
      if (giveA >= 1) {
        giveA--;
      } else if (giveN >= 1) {
        giveN--;
      } else if (giveB >= 1) {
        giveB--;
      }
    }
    if (giveA >= vit) {
      stats2[44] += vit;
      stats[44] -= vit;
    } else {
      stats2[44] += giveA;
      stats[44] -= giveA;
    }
    if (giveB >= spr) {
      stats2[45] += spr;
      stats[45] -= spr;
    } else {
      stats2[45] += giveB;
      stats[45] -= giveB;
    }
    if (giveN >= nth) {
      stats2[46] += nth;
      stats[46] -= nth;
    } else {
      stats2[46] += giveN;
      stats[46] -= giveN;
    }
    if (debugEnabled) {
      debugMessage = "补给完成";
    }
  }

  private void exchangeDamage(short[] aggressor, short[] defender) {
    int damage = getAttackDamage(aggressor, defender, 2, true);
    short[] tmpBuf1 = killCrew(defender, damage);
    int counterDamage = getAttackDamage(defender, aggressor, 2, false);
    if (defender[20] == 4
            || defender[20] == 11) {
      counterDamage = 0;
    }
    if (defender[38] == 14) {
      counterDamage *= 4;
    }
    short[] tmpBuf2 = killCrew(aggressor, counterDamage);
    if (damage != 0) {
      buildSpriteGroup(defender, tmpBuf1, 4, aggressor, tmpBuf2, 4);
    }
    if (debugEnabled) {
      debugMessage = "我方损失=" + counterDamage + " 敌方损失=" + damage;
    }
  }

  private void drawEffectIfFacing(Graphics g, int y, int posX, int posY,
          int facing, int f, short[] draw) {
    if ((y == -facing && f == 17) || (y == facing && f == 18)) {
      //效果与方向有关
      renderer.drawFrameAt(g, draw, posX, posY);
    }
  }

  private void drawCursor(Graphics g, int x, int y, int f) {
    int drawX = x * GameMapManager.cellSize[0] + limitX - mapManager.offset[0];
    int drawY = y * GameMapManager.cellSize[1] + limitY - mapManager.offset[1];
    short[] draw = renderer.newDrawDesc(0, 0, 23,
            f, 1, 0, -1, 0);
    renderer.drawFrameAt(g, draw, drawX, drawY);
  }

  private void beginTurn(short[] stats) {
    busy2 = true;
    stats[36] = 6;
    endTurnPending = true;
    if (stats[30] != 2 && stats[31] != 19
            && stats[31] != 26) {
      setTurnAction(stats, 2, 2);
    } else if (stats[20] == 6 && PhoneAnimation.isNodeDone(stats)) {
      renderer.changeDrawDescPage(stats, 0, 1, 0, -1, 0);
    }
    if (stats[38] == 23) {
      // 对周围的单位造成伤害
      for (int fy = -1; fy <= 1; fy++) {
        for (int fx = -1; fx <= 1; fx++) {
          int patternA;
          if ((patternA = findSprite((short[]) null, stats[21] + fy,
                  stats[22] + fx, 0)) != -1
                  && patternA != sprites.indexOf(stats)
                  && ((short[]) sprites.elementAt(patternA))[30] != 2) {
            if (threatZone == null) {
              threatZone = createBody(stats[21], stats[22], stats[23], stats[24],
                      9, 6, 1, 15, 1, 2, stats[39]);
            }
            useWeapon(threatZone, (short[]) sprites.elementAt(patternA));
            endTurnPending = false;
          }
        }
      }
    } else if (stats[38] == 15
            && !checkDead(stats, true)) {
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
    if (!finished && !busy3) {
      afterUnitTurn(stats);
    }
    if (canAct()) {
      finished = true;
      if (finished) {
        gaugeStep = getDistanceCost(null);
        activeUnit = renderer.newDrawDescSized(0, 0, 33,
                2, 2, 0, -1, 0, 1);
        activeUnit[16] = 10;
        budget += gaugeStep;
        playTrack(5);
        return;
      }
    }
    if (isStageOver(endCode)) {
      busy3 = true;
      playTrack(4);
      return;
    }
  }

  private boolean searchTree(Vector strategyTree, int p_idx) {
    int idx = p_idx;
    int[] param = (int[]) strategyTree.elementAt(idx);
    scoreStrategyNode(strategyTree, idx);

    int child = param[2];
    // 该点是子树点,则继续搜索
    if (child != -1) {
      return searchTree(strategyTree, child);
    } // 该点是叶子点
    else {
      // 准备树的初始化点
      int[] param2;
      int param_idx;
      if (param[1] == -1) //根节点就是叶子
      {
        param2 = param;
        param_idx = idx;
      } else {
        param2 = (int[]) strategyTree.elementAt(param[1]);
        param2 = (int[]) strategyTree.elementAt(param2[3]);
        param_idx = ((int[]) strategyTree.elementAt(param[1]))[3];
      }
      int maxIdx = param_idx;
      int maxValue = (int) param2[4];
      int tmp;
      // 准备寻找实施值最大的改层
      while (param2[2] != -1) {
        tmp = param2[2]; //准备另一条子树root
        param2 = (int[]) strategyTree.elementAt(param2[2]);//另一条子树root
        if ((int) param2[4] > maxValue) {
          maxIdx = tmp;
          maxValue = param2[4];
        }
      }
      // 没有找到解
      if (maxIdx == -1 && debugEnabled) {
        debugMessage = "策略树调试计算错误(搜寻改层实施值最大的节点)。";
        debugMessage = "错误发生在父节点为:" + param_idx;
      }
      param2 = (int[]) strategyTree.elementAt(maxIdx);
      applyStrategyOption(param2[0]);
      if (param2[3] == -1) {
        return true;
      }
      return searchTree(strategyTree, param2[3]);
    }
  }

  private int[] findFreeTile(short[] src, int dist_x, int dist_y) {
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
          if (findSprite(src, dist_x + x, dist_y + y, 0) == -1) {
            return new int[]{dist_x + x, dist_y + y};
          }
        }
      }
    }
    return null;
  }

  public final void update() {
    try {
      if (paused) {
        return;
      }
      if (battleState != null) {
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
    int tot;
    switch (kind) {
      case 0:
        tot = spirit[51];
        break;
      case 1:
        tot = spirit[54];
        break;
      case 2:
        tot = 0;
        break;
      default:
        tot = 0;
        break;
    }
    if (debugEnabled) {
      debugMessage = "对防御的影响值:" + tot;
    }
    return tot;
  }

  private int getWeaponDamage(short[] spirit1, short[] spirit2, int kind) {
    int damage = 0;
    switch (kind) {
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
    if (stats[30] == 1 && stats[38] != -1
            && animTable[stats[38]][0] >= 0
            && animTable[stats[38]][0] == kind) {
      return animTable[stats[38]][1];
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
		int[][] origin = new int[menuItems[startPortType].length][2];
		int legalCount = 0;
		for (int i = 0; i < origin.length; i++) {
			int n = menuItems[startPortType][i] >> 7;
			if (actionRows == null || actionRows[n][1] != 0) {
				origin[i][0] = n;
				origin[i][1] = menuItems[startPortType][i] % 128;
				legalCount++;
				if (debugEnabled) {
					debugMessage = new StringBuffer().append("Port:").append(origin[i][0]).append("  Distance:").append(origin[i][1])
							.toString();
				}
			} else {
				origin[i][0] = -1;
			}
		}
		int[][] routes = new int[legalCount][2];
		for (int i = 0, k = 0; i < origin.length && k < routes.length; i++) {
			if (origin[i][0] != -1) {
				routes[k][0] = origin[i][0];
				routes[k][1] = origin[i][1];
				if (routes[k][0] == homePort) {
					activeSlot = k;
				}
				k++;
			}
		}
		if (activeSlot >= routes.length) {
			activeSlot = 0;
		}
		if (debugEnabled) {
			debugMessage = new StringBuffer().append("TOTAL CAN SELECT=").append(origin.length).append(", 实际可用：").append(routes.length)
					.toString();
		}
		return routes;
	}

	private int expGainFor(short[] actor, short[] subActor, int parmNo) {
		int exp = 0;
		int doubleN = 1;
		if (actor[30] == 1 && actor[38] == 8) {
			doubleN = 2;
		}
		// parmNo selects the situation the experience is awarded for
		switch (parmNo) {
			case 0:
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
				exp = expGainFor(actor, subActor, 0) / 6;
				break;
			case 2:
				exp = 7 + actor[39];
				break;
		}
		if (debugEnabled) {
			debugMessage = new StringBuffer().append("获得经验值:").append(exp * doubleN).append(" 修正值：").append(doubleN).toString();
		}
		return exp * doubleN;
	}

	private static int adjacencyScore(int x, int y, int tx, int ty) {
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
		for (int i = x - dis; i < x + dis * 2; i++) {
			for (int j = y - dis; j < y + dis * 2; j++) {
				if (i != x || j != y) {
					if (!isBlocked(i, j)) {
						if (!containsCell(effects2, i, j)) {
							if (findSprite((short[]) null, i, j, 0) == -1) {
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

	private int getDistanceCost(short[] attacker) {
		if (attacker == null) {
			return 1000;
		}
		int distance = 50 * attacker[39];
		return distance;
	}

	private static int compareDirections(int from[], int to[]) {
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
		short[] nearestEnemy = null;
		int nearestDist = Integer.MAX_VALUE;
		for (int i = 0; i < sprites.size(); i++) {
			short[] s2 = (short[]) sprites.elementAt(i);
			if (s[30] != s2[30] && s2[31] != 19 && s2[31] != 26 && s2[30] != 2) {
				int dist = manhattanDistance(s[21], s[22], s2[21], s2[22]);
				if (dist < nearestDist) {
					nearestEnemy = s2;
					nearestDist = dist;
				}
			}
		}
		return nearestEnemy;
	}

	private short[] findNearestAlly(short[] s) {
		short[] nearestAlly = null;
		int nearestDist = Integer.MAX_VALUE;
		for (int i = 0; i < sprites.size(); i++) {
			short[] s2 = (short[]) sprites.elementAt(i);
			if (s[30] == s2[30] && s2[31] != 19 && s2[31] != 26 && s2[20] == 4) {
				int dist = manhattanDistance(s[21], s[22], s2[21], s2[22]);
				if (dist < nearestDist) {
					nearestAlly = s2;
					nearestDist = dist;
				}
			}
		}
		return nearestAlly;
	}

	private void advanceTurn() {
		if (busy3) {
			return;
		}
		if (finished) {
			return;
		}
		while (true) {
			lastCursor++;
			if (phase == 2) {
				if (keys < 0 || lastCursor > keys) {
					lastCursor = -1;
					phase = 1;
					actionCount = 0;
					clearFlags2();
					selectNextTarget();
					setTurnState(1, 2);
					chapter++;
					if (chapter % 10 == 0) {
						advanceTimer(1);
					}
					activeUnit = renderer.newDrawDescSized(0, 0, 33, 10, 2, 0, -1, 0, 1);
					activeUnit[16] = 10;
					return;
				}
			} else if (phase == 0) {
				if (lastCursor > enemyPhaseEnd) {
					lastCursor = -1;
					phase = 2;
					continue;
				}
			} else if (phase == 1) {
				selectNextTarget();
				if (lastCursor == -1) {
					phase = 0;
					continue;
				}
			}
			short[] activeUnit = (short[]) sprites.elementAt(lastCursor);
			if ((phase != 0 || activeUnit[30] != 1 && activeUnit[30] != 2 && activeUnit[31] != 19)
					&& (phase != 2 || activeUnit[30] != 1 && activeUnit[30] != 0)) {
				return;
			}
		}
	}

	private int typeTagOf(Object tab2) {
		if (tab2 instanceof byte[]) {
			return TYPE_BYTE;
		} else if (tab2 instanceof short[]) {
			return scrollX2;
		} else if (tab2 instanceof int[]) {
			return TYPE_INT;
		} else if (tab2 instanceof byte[][]) {
			return TYPE_BYTE_2D;
		} else if (tab2 instanceof short[][]) {
			return scrollY2;
		} else if (tab2 instanceof int[][]) {
			return TYPE_INT_2D;
		} else if (tab2 instanceof Vector) {
			return TYPE_VECTOR;
		} else if (tab2 instanceof String) {
			return delay;
		}
		return levelIndex;
	}

	private Vector buildPathSprites(short[] activeUnit, int from, int desc, int steps) {
		Vector vector = new Vector();
		if (from == desc) {
			return vector;
		}
		int x = cellMap[from][0];
		int y = cellMap[from][1];
		short endX = cellMap[desc][0];
		short endY = cellMap[desc][1];
		int[] offset = getPortOffset(from, desc);
		short stepX = (short) (offset[0] / steps);
		short stepY = (short) (offset[1] / steps);
		activeUnit[17] = stepX;
		activeUnit[18] = stepY;
		activeUnit[19] = (short) steps;
		for (int i = 0; i < steps; i++) {
			x += stepX;
			y += stepY;
			vector.addElement(renderer.newDrawDesc(x, y, 3, 9, 2, 0, -1, 0));
		}
		vector.addElement(renderer.newDrawDesc(endX, endY, 3, 9, 2, 0, -1, 0));
		return vector;
	}

	private static short[][] buildTerrainTable() {
		short[][] spTable = new short[25][3];
		for (int i = 0; i < spTable.length; i++) {
			spTable[i][2] = bonusTable2[i];
			spTable[i][0] = 0;
			spTable[i][1] = 1;
			if (spTable[i][2] == -1) {
				spTable[i][0] = 2;
			} else if (spTable[i][2] == 0) {
				spTable[i][0] = 1;
			}
			for (int j = PATH_TABLE.length - 1; j > 0; j--) {
				if (PATH_TABLE[j] == i) {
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

	private int getExpOf(short[] defender2) {
		return getMoveRange(defender2);
	}

	private int getHpLoss(short[] defender) {
		return getMaxAmmo(defender) - defender[47];
	}

	private static int getStatBonus(short[] unit, int statId) {
		if (statId == 43) {
			return 50 + unit[39] * 12 + unit[41];
		} else if (statId == 48) {
			return 2 * unit[39];
		}
		return 0;
	}

	private int getAttackPower(short[] attacker2) {
		int ret = 0;
		if (attacker2[38] == 20) {
			ret = (attacker2[39] * 3 + attacker2[41] / 15) * 2;
		} else {
			ret = attacker2[39] * 3 + attacker2[41] / 15;
		}
		return ret;
	}

	private void randomizeCursor(short[] s) {
		if (ResourceReader.nextInt(100) < 50) {
			cursorTarget[0] = s[21] + ResourceReader.nextInt(5);
		} else {
			cursorTarget[0] = s[21] - ResourceReader.nextInt(5);
		}
		if (ResourceReader.nextInt(100) < 50) {
			cursorTarget[1] = s[22] + ResourceReader.nextInt(5);
		} else {
			cursorTarget[1] = s[22] - ResourceReader.nextInt(5);
		}
	}

	private static int getSpeedFactor(int i) {
		int s = 0 == i ? 5 : 1;
		return s;
	}

	private static int getDefaultStep() {
		return 1;
	}

	private Vector floodReachable(short[] actor, int startX, int startY, int maxMove, boolean unreachable, boolean unreachable2,
			boolean unreachable3) {
		// node: x, y, remaining move
		Vector nodes = new Vector();
		nodes.addElement(new int[] { startX, startY, maxMove });
		int size = 0;
		for (int i = 0; i <= size; i++) {
			int[] parent = (int[]) nodes.elementAt(i);
			for (int k = 0; k < 4; k++) {
				int nextX = parent[0] + dirDx[k];
				int nextY = parent[1] + dirDy[k];
				int remaining = parent[2] - getDefaultStep();
				int existed = indexOfNodeFrom(nextX, nextY, i, size, nodes);
				int existedNearest = indexOfNode(nextX, nextY, i, nodes);
				if (unreachable3 || !isBlocked(nextX, nextY)) {
					if (!unreachable2 && !unreachable) {
						if (nextX == 13) {
							debugMessage = "ssdfssf";
						}
						if (findSprite(actor, nextX, nextY, 0) != -1) {
							continue;
						}
					} else if (!unreachable2 && unreachable) {
						if (nextX == 13 && nextY == 14) {
							debugMessage = "ssdfssf";
						}
						if (findSprite(actor, nextX, nextY, 2) != -1) {
							continue;
						}
					} else if (!unreachable && unreachable2 && findSprite(actor, nextX, nextY, 1) != -1) {
						continue;
					}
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
		boolean[][] selfRangeFlag = (boolean[][]) newDiamondGrid(range);
		for (int i = 0; i < path.size(); i++) {
			int[] pos = (int[]) path.elementAt(i);
			int offsetX = pos[0] - actor[21];
			int offsetY = pos[1] - actor[22];
			if (offsetX == 0 && offsetY == 7) {
				debugMessage = "dfsdf";
			}
			setCell(selfRangeFlag, offsetX, offsetY, true);
		}
		return selfRangeFlag;
	}

	private void tracePath(short[] actor, Vector path, boolean[][] reachable, boolean enemyTile) {
		moveSteps2 = new Vector();
		int i = path.size() - 1;
		int[] enemyPos = null;
		while (--i != -1) {
			int[] curNode = (int[]) path.elementAt(i);
			int[] nextNode = (int[]) path.elementAt(i + 1);
			if (!isWalkable(reachable, curNode[0] - actor[21], curNode[1] - actor[22])) {
				break;
			}
			if (!enemyTile && findSprite(actor, curNode[0], curNode[1], 0) != -1) {
				enemyPos = nextNode;
				break;
			}
			int[] t = new int[3];
			t[0] = curNode[0] * cellScale[0] + limitX;
			t[1] = curNode[1] * cellScale[1] + limitY;
			t[2] = compareDirections(nextNode, curNode);
			moveSteps2.addElement(t);
		}
		if (enemyPos != null) {
			int[] start = (int[]) path.elementAt(0);
			boolean random = isStarting();
			pathResult = findPath(actor, (short) enemyPos[0], enemyPos[1], start[0], start[1], 100, false, false, random);
			if (pathResult == null) {
				int[] freeNode = findFreeTile(actor, start[0], start[1]);
				if (freeNode == null) {
					return;
				}
				pathResult = findPath(actor, enemyPos[0], enemyPos[1], freeNode[0], freeNode[1], 100, false, false, random);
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
				int[] t = new int[3];
				t[0] = curNode[0] * cellScale[0] + limitX;
				t[1] = curNode[1] * cellScale[1] + limitY;
				t[2] = compareDirections(nextNode, curNode);
				moveSteps2.addElement(t);
			}
		}
	}

	private int lengthOfArray(int type, Object tab, int index) {
		if (type == TYPE_BYTE_2D) {
			return ((byte[][]) tab)[index].length;
		} else if (type == scrollY2) {
			return ((short[][]) tab)[index].length;
		} else if (type == this.TYPE_INT_2D) {
			return ((int[][]) tab)[index].length;
		} else if (type == TYPE_VECTOR) {
			short[] desA;
			// noinspection RedundantCast
			return (desA = (short[]) ((Vector) tab).elementAt(index)).length;
		}
		return -1;
	}

	private int getSpriteFrame(short[] s, int kind) {
		int animType = 0;
		if (s[30] == 0) {
			animType = s[20] - 0;
		} else if (s[30] == 1) {
			animType = s[20] - 7;
		} else {
			return 1;
		}
		if (kind == 0) {
			return frameTable[0][animType] + (s[38] == 13 ? 1 : 0);
		} else if (kind == 1) {
			return frameTable[1][animType];
		}
		return 1;
	}

	private int scoreAttack(short[] attacker2, short[] defender2, int mode) {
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

	private static int getLoopStep() {
		return 1;
	}

	private boolean canRetreat(short[] attacker2) {
		if ((attacker2[43] >= 30 * attacker2[39] && attacker2[44] + attacker2[45] + attacker2[46] >= 5 * attacker2[39]) || false == hasEnemies) {
			return false;
		}
		return true;
	}

	private Vector findPath(short[] ss, int curX, int curY, int targetX, int targetY, int maxMove, boolean stop, boolean ignored,
			boolean stop2) {
		System.currentTimeMillis();
		if (curX == targetX && curY == targetY) {
			return null;
		}
		if (!stop && !ignored && findSprite(ss, curX, curY, 0) != -1) {
			return null;
		}
		Vector open = new Vector();
		Vector closed = new Vector();
		// node: x, y, parent index in closed, F, G, unused
		int[] startNode = new int[6];
		startNode[0] = curX;
		startNode[1] = curY;
		startNode[3] = manhattanDistance(curX, curY, targetX, targetY);
		startNode[4] = 0;
		startNode[5] = 0;
		startNode[2] = 0;
		open.addElement(startNode);
		int breakTimes = -1;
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
				if (stop2 || !isBlocked(x, y)) {
					if (!stop && !ignored && (x != targetX || y != targetY)) {
						if (findSprite(ss, x, y, 0) != -1) {
							continue;
						}
					} else if (!stop && ignored && (x != targetX || y != targetY)) {
						if (findSprite(ss, x, y, 1) != -1) {
							continue;
						}
					} else if (stop && !ignored && (x != targetX || y != targetY)) {
						if (findSprite(ss, x, y, 2) != -1) {
							continue;
						}
					}
					// 在两个列表中寻找，如果都找不到，则加入到open列表
					int[] adjacentNodeInClosedXY = null;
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
							if (open.size() > maxMove) {
								// 无法找到通路
								return null;
							}
							// 如果该节点恰好是目标节点，结束程序
							if (x == targetX && y == targetY) {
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
								System.currentTimeMillis();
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
		renderer = new PhoneAnimation(this);
		renderer.loadAnimation("/res/game.jAni");
		if (!imagesPerScreen) {
			renderer.loadImages((byte[]) null);
		}
		energy = 100;
		setLoading(true);
		paused = true;
		setTracks(levelNames);
		recordName = ResourceReader.readText();
		setSoundEnabled(ResourceReader.readResource(recordName, 0, true));
		setVolume(100);
		mapManager.configure(this, 15, 15, 176, 204, 18, 18, 0, -1, true);
		initOnce();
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
        setLoading(true);
        paused = true;
        energy = 100;
        actionQueue = null;
        extraSprites = null;
        activeSlot = 0;
        bgFar = renderer.newDrawDesc(0, 0, 2, 0, 2, 0, -1, 0);
        bgMid = renderer.newDrawDesc(176, 0, 2, 1, 2, 0, -1, 0);
        bgNear = renderer.newDrawDesc(0, 0, 3, 5, 2, 0, -1, 0);

        if (newGame) {
            homePort = 0;
            stageTime = 719;
            currentBlock = 4;
            heroState = 20;
            budget = 5000;
            // 渲染图层资源。
            if (imagesPerScreen) {
                System.gc();
                Runtime.getRuntime().gc();
                renderer.loadImages(BaseScreen.tileTable[4]);
            }
        } else {
            // 渲染图层资源。
            if (imagesPerScreen) {
                System.gc();
                Runtime.getRuntime().gc();
                renderer.loadImages(BaseScreen.tileTable[1]);
            }
            setLinkIndex(actionRows[homePort][0]);
        }
        foreground = renderer.newDrawDesc(0, 0, 32, 4, 2, 0, -1, 0);
        
        titleWidth = font.stringWidth(renderer.stringTables[6][1]);
        rowHeight = font.getHeight() * 3;
        listReady = false;

        if(actionRows == null || newGame) {
            actionRows = buildTerrainTable();
        }
        cycleTable = getPortRoutes(homePort);

        cellMap = null;
        cellMap = new short[25][2];

        renderer.drawAndAdvance(null, bgFar);
        renderer.drawAndAdvance(null, bgMid);

        if(currentUnit == null || newGame) {
            currentUnit = renderer.newDrawDescSized(0, 0, 3, 6, 2, 0, -1, 0, 21);
            currentUnit[16] = 0;
            currentUnit[20] = 0;
            currentUnit[1] = cellMap[currentUnit[20]][0];
            currentUnit[2] = cellMap[currentUnit[20]][1];
        }
        baseGauge = -getChartScrollX(currentUnit);

        if(linkStates == null || newGame) {
            linkStates = new short[enemyTable.length][2];
        }

        if(itemList == null || newGame) {
            itemList = new Vector();
            itemList.addElement(createMoveSprite((short) 7, (short) 1, 5));
            itemList.addElement(createMoveSprite((short) 11, (short) 3, 6));
            itemList.addElement(createMoveSprite((short) 9, (short) 3, 7));
            itemList.addElement(createMoveSprite((short) 8, (short) 3, 9));
            itemList.addElement(createMoveSprite((short) 10, (short) 3, 8));
        }

        if(bottomLayer != null) {
            bottomLayer[1] = cellMap[currentUnit[20]][0];
            bottomLayer[2] = cellMap[currentUnit[20]][1];
        }

        GameSettings.gameState = 9;
        if (debugEnabled && imagesPerScreen) {
            System.out.println(Runtime.getRuntime().freeMemory() / 1024L);
        }
    }

    /**
     * 初始化一次不可变的数据。
     */
    private void initOnce() {
        buildCombatStrategyTree();
        buildSupplyStrategyTree();
        lastCursor = -1;
        busy2 = true;
        offsetX = 88;
        elapsed = 102;
        cellScale[0] = GameMapManager.cellSize[0];
        cellScale[1] = GameMapManager.cellSize[1];

        activeIds = new short[6];
        for (int i = 0; i < 6; ++i) {
            activeIds[i] = -1;
        }

        selectedIndex = renderer.getLayerValue(renderer.getFrameData(33, 1, 0, 0), 1);
    }

    /**
     * 创建游戏精灵。
     * 此函数会对相应的列表进行赋值
     */
    private void createSprites() {
        sprites = null;
        sprites = new Vector();

        lastSlot = 0;
        coins = 0;
        aliveCount = 0;

        int i, j;

        for (i = 0; i < 6; ++i) {
            activeIds[i] = -1;
        }

        for (i = 0; i < GameMapManager.itemTable.length; ++i) {
            short kind = GameMapManager.itemTable[i][1];

            short propertyId = GameMapManager.itemTable[i][4];
            short curColumn = GameMapManager.itemTable[i][2];
            short curRow = GameMapManager.itemTable[i][3];
            short method = GameMapManager.itemTable[i][7];
            // 所属阵营。
            short side = GameMapManager.itemTable[i][0];
            short teamIndex = GameMapManager.itemTable[i][6];

            int hp = frameTable2[kind][0];

            short[] data = createBody(
                    curColumn,
                    curRow,
                    limitX, limitY,
                    propertyId,
                    kind,
                    1,
                    side,
                    2,
                    hp, 
                    method);
            data[32] = (short) sprites.size();
            data[33] = (short) teamIndex;

            if (data[30] == 1) {
                ++lastSlot;
                data[37] = -1;
                for (j = 0; j < 6; ++j) {
                    if (activeIds[j] == -1) {
                        activeIds[j] = (short) sprites.size();
                        break;
                    }
                }
            } else if (data[30] == 0)  {
                ++aliveCount;
                enemyPhaseEnd = sprites.size();
            } else if (data[30] == 2) {
                if (data[20] == 6) {
                    renderer.changeDrawDescPage(data, 0, 1, 0, -1, 0);
                }

                keys = sprites.size();
            }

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
        if (battleState == null) {
            battleState = renderer.newDrawDesc(0, 0, 39, 0, 2, 0, -1, 0);
        }

        if (row == -1) {
            bookPath = "/0";
            bookType = 1;
            bookIndex = 0;
        } else {
            bookIndex = bookDirectors[row][column];
            if (bookIndex >= 0) {
                renderer.changeDrawDescPage(battleState, bookIndex, 2, 0, -1, 0);
                bookType = 0;
            } else {
                renderer.stringTables[0][3] = title;
                renderer.changeDrawDescPage(battleState, 9, 2, 0, -1, 0);
                bookType = 1;
                if (bookIndex != -31) {
                    bookLines = new String[] {
                        renderer.stringTables[Math.abs(bookIndex) + 1][column],
                    };
                } else {
                    bookLines = renderer.stringTables[Math.abs(bookIndex)];
                }
            }

            bookPath = palette + "/" + bookIndex;
        }

        if (bookIndex == 10 || bookIndex == 11 || bookIndex == 12) {
            bookType = 1;
        }
        
        renderer.drawNodeByIndex(null, battleState, 0, 0, battleState[3], battleState[4], 0);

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
        if (effects2 == null) {
            effects2 = new Vector();
        }

        int curColumn = toMove[21];
        int curRow = toMove[22];

        int v = 1;
        int[] eachPos = findFreeNeighbor(curColumn, curRow, 1);
        while (eachPos == null) {
            v++;
            eachPos = findFreeNeighbor(curColumn, curRow, v);
        }

        nextTarget[21] = (short) eachPos[0];
        nextTarget[22] = (short) eachPos[1];

        nextTarget[1] = (short) (toMove[1] + (nextTarget[21] - toMove[21]) * GameMapManager.cellSize[0]);
        nextTarget[2] = (short) (toMove[2] + (nextTarget[22] - toMove[22]) * GameMapManager.cellSize[1]);
        nextTarget[23] = (short) limitX;
        nextTarget[24] = (short) limitY;

        nextTarget[1] = nextTarget[1];
        nextTarget[2] = nextTarget[2];
    }

    /**
     * 设置说明。
     *
     * @param title 说明的标题。
     * @param text 说明内容。
     */
    private void setCaption(int title, String text) {
        captionSprite = renderer.newDrawDesc(0, 0, 34, title, 2, 0, -1, 0);
        caption = text;
        captionDone = false;
    }

    private void loadAssets() {
        GameSettings.gameState = 1;

        // 渲染图层资源。
        if (imagesPerScreen) {
            System.gc();
            Runtime.getRuntime().gc();
            renderer.loadImages(BaseScreen.tileTable[0]);
        }

        if (helpSprite == null) {
            helpSprite = renderer.newDrawDesc(0, 0, 0, 0, 2, 0, -1, 0);

            helpFrames = new short[SLOT_TABLE.length][];
            for (int i = 0; i < helpFrames.length; ++i) {
                helpFrames[i] = renderer.newDrawDesc(0, 0, 1, i, 1, 0, -1, 0);
            }
        } else {
            renderer.changeDrawDescPage(helpSprite, 0, 2, 0, -1, 0);
        }

        updateSoundMenuItems();
        countWheelSlots();

        helpSlot = 0;
        cacheSlot = 0;

        resetSlotLists();

        setFrameStart(1);
    }

    private void loadScene(int mapId, boolean keep) {
        mapManager.loadStage("/res/TheSea-176X208.jMef", mapId, 0);
        mapManager.setTopLeft(0, 0);
        mapManager.loadImages(renderer.images);

        limitX = GameMapManager.cellSize[0] >> 1;
        limitY = GameMapManager.cellSize[1] - 1;
        allowNorth = true;
        allowEast = true;
        allowSouth = true;
        allowWest = true;

        // 仅更新地图时不再创建精灵。
        if (!keep) {
            createSprites();
            initSprites();
            clearFlags2();
        }

    }

    private void openDialog(int showbuff, int selectbuff) {
        if (dialogUnit == null) {
            dialogUnit = renderer.newDrawDesc(0, 0, 32, showbuff, -2, 0, -1, 0);
        } else {
            if (dialogUnit[4] != showbuff) {
                renderer.changeDrawDescPage(dialogUnit, showbuff, 2, 0, -1, 0);
            }
        }

        highlightIndex = 0;

        if (selectbuff < 0) {
            dialogLines = null;
            return;
        }

        dialogLines = new String[renderer.stringTables[selectbuff].length];
        for (int i = 0; i < dialogLines.length; ++i) {
            dialogLines[i] = replaceFirst(renderer.stringTables[selectbuff][i], "[SND]",  (isSoundEnabled() ? renderer.stringTables[5][4] : renderer.stringTables[5][5]));
        }
        commandTick = selectbuff;
        enemyUnit = null;
    }

    /**
     * 生成商品列表。
     */
    private void buildGoods(int val) {
        if (goodsPool[lastAction][0] != val) {
            for (int i = goodsPool.length - 1; i >= 0; --i) {
                if (goodsPool[i][0] == val) {
                    lastAction = (short) i;
                    break;
                }
            }
        }

        notes = null;

        dialogs = new Vector();
        notes = new Vector();
        
        short[] newestData = null;

        for (int i = 0; i < 17; ++i) {
            newestData = new short[3];
            if (i < 12) {
                while (true) {
                    //种类确定
                    int type = i / 3;
                    newestData[0] = (short) (8 + type);
                    newestData[1] = (short) (ResourceReader.nextInt(goodsPool[lastAction][type + 1]) + 1);
                    // 价格[等级因子 * 常数]。
                    newestData[2] =
                            (short) (newestData[1] * newestData[1] * DEFAULT_ARRAY[type]);
                    
                    boolean add = true;
                    for (int j = dialogs.size() - 1; j >= 0; --j) {
                        short[] thatData = (short[]) dialogs.elementAt(j);
                        if (thatData[0] == newestData[0]
                            && thatData[1] == newestData[1])
                        {
                            add = false;
                            break;
                        }
                    }
                    
                    if (add) {
                        dialogs.addElement(newestData);
                        break;
                    }
                }
            } else {
                int rate = goodsPool[lastAction][5];
                int curLevel = ResourceReader.nextInt(rate - 1) + 1;

                newestData[0] = (short) (LEVEL_TABLE[curLevel - 1][0]
                    + ResourceReader.nextInt(LEVEL_TABLE[curLevel][0] - LEVEL_TABLE[curLevel - 1][0]));
                newestData[1] = (short) curLevel;
                newestData[2] = LEVEL_TABLE[curLevel - 1][1];
                notes.addElement(newestData);
            }


            if (debugEnabled) {
                debugMessage = "good[GOODS_PROP_TYPE]:" + newestData[0]
                        + " good[GOODS_PROP_LEVL]:" + newestData[1]
                        + "  good[GOODS_PROP_PRICE]:" + newestData[2]
                        ;
            }
        }

        if (debugEnabled) {
            notes.removeAllElements();
            for(int i = 0; i < 24; ++i) {
                newestData = new short[3];
                newestData[0] = (short) i;
                newestData[2] = (short) i;
                notes.addElement(newestData);
            }

            return;
        }
    }

    /**
     * 读取提示文本。
     */
    private void loadHints() {
        hintTexts = new String[4];
        for (int i = 3; i >= 0; --i) {
            int word = ResourceReader.readInt(recordName, 40 + i, -1);
            if (word <= 0) {
                hintTexts[i] = null;
                continue;
            }

            hintTexts[i] = ResourceReader.readString(recordName, 50 + i, "--");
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
            renderer.loadImages(BaseScreen.tileTable[3]);
        }

        if (mapId != bonusTable[currentUnit[20]]) {
            bonusIndex = -mapId;
            needsRedraw = true;
        } else {
            bonusIndex = mapId;
            needsRedraw = false;
        }

        setLoading(true);
        paused = true;
        energy = 100;

        busy = false;
        endPoint = null;
        busy3 = false;
        finished = false;
        hoverTarget = null;

        GameSettings.gameState = 2;

        alive = false;
        cursor = createBody(10, 10,
                limitX, limitY, -1, -1, 1, 23, 2,
                -1,
                0);

        enemyStats = createBody(10, 10,
                limitX, limitY, -1, -1, 18, 21, 2,
                -1,
                0);

        cursor[34] = 11;
        enemyStats[34] = 11;

        nextEvent = chapter + ResourceReader.nextInt(3);

        eventList = new Vector();

        loadScene(mapId, keep);
        gaugeStep = 0;
        actionType = 1;
        selectNextTarget();
        busy2 = false;

        if (!keep) {
            chapter = 1;
            coins = 0;

            activeUnit = renderer.newDrawDescSized(0, 0, 33, 10, 2, 0, -1, 0, 1);
            activeUnit[16] = 10;

            endCode = homePort;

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
        dragging = false;
        cancelled = false;
        attackPending = false;

        alive = false;
        pendingDone = false;
    }

    /**
     * 准备商店界面。
     *
     * @param mapId 商店所在的地图Id
     */
    private void prepareShop(int mapId) {
        if (imagesPerScreen) {
            renderer.loadImages(BaseScreen.tileTable[2]);
        }

        String key = stageTime + "/" + currentBlock;
        if (dialogs == null || dialogs.size() == 0 || lastStage != mapId || levelKey == null || !levelKey.equals(key)) {
            levelKey = key;
            lastStage = (short) mapId;
            buildGoods(mapId);
        }

        backdrop = renderer.newDrawDesc(0, 0, 4, 0, 2, 0, -1, 0);
        animData = renderer.newDrawDesc(0, 0, 34, 7, 1, 0, -1, 0);

        labels = null;

        GameSettings.gameState = 10;

        if (debugEnabled && imagesPerScreen) {
            System.out.println(Runtime.getRuntime().freeMemory() / 1024L);
        }
    }

    /**
     * 更换当前选中的选项。
     *
     * @param mode 操作模式。
     *
     * @return 是否更换成功。
     */
    private boolean selectItem(int mode, int category) {
        captionDone = false;

        switch (mode) {
        case 1:
            cardUnit = null;
            break;
        case 3:
            focusUnit = null;
            break;
        default:
            break;
        }

        selectIndex = 0;

        renderer.changeDrawDescPage(animData, category, 1, 0, -1, 0);
        switch (category) {
        case 1:
            cardUnit = (short[]) dialogs.elementAt(selectIndex);
            hintLayout = null;
            break;
        case 2:
            focusUnit = (short[]) itemList.elementAt(selectIndex);
            break;
        case 3:
            focusUnit = (short[]) itemList.elementAt(selectIndex);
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
        if (list == null || index > list.size() - 1) {
            return false;
        }

        int[] oldCapData = (int[]) list.elementAt(index);
        list.addElement(newStrategyNode(id, index));
        if (oldCapData[3] != -1) {
            int[] temp = (int[]) list.elementAt(oldCapData[3]);
            while (temp[2] != -1) {
                temp = (int[]) list.elementAt(temp[2]);
            }
            temp[2] = list.size() - 1;
            return true;
        }
        oldCapData[3] = list.size() - 1;

        return true;
    }

    /**
     * @return 阵营0中未被排除的精灵是否都满足 applyItem 的条件。
     */
    private boolean allPlaced() {
        for (int i = 0; i <= enemyPhaseEnd; ++i) {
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
     * 是否有阵营1的精灵在 device 附近。
     */
    private boolean hasNearbySprite(short[] device, int distanceX, int distanceY) {
        for (int i = 0; i < sprites.size(); ++i) {
            short[] data = (short[]) sprites.elementAt(i);

            if (data[30] == 1
                    && data[21] - device[21] < distanceX
                    && data[21] - device[21] > -distanceX
                    && data[22] - device[22] < distanceY
                    && data[22] - device[22] > -distanceY)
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
        for (int i = 0; i < sprites.size(); ++i) {
            short[] temp = (short[]) sprites.elementAt(i);
            if (temp[31] == 19 || temp[31] == 26) {
                continue;
            }

            // 如果是你自己，先忽略
            if (type != 0x03 && data != null && temp[32] == data[32]) {
                continue;
            }

            if (curColumn == temp[21] && curRow == temp[22])
            {
                switch (type) {
                case 0x00:
                    return i;
                case 0x01:
                    if (data[30] == temp[30]) {
                        return i;
                    }
                    break;
                case 0x02:
                    if (data[30] != temp[30]) {
                        return i;
                    }
                    break;
                case 0x03:
                    if (temp[30] == 1) {
                        return i;
                    }
                    break;
                case 0x04:
                    if (temp[30] != 2) {
                        return i;
                    }
                    break;
                case 0x05:
                    if (temp[30] == 0) {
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
    private boolean allDone(int data) {
        for (int i = 0; i <= sprites.size() - 1; ++i) {
            short[] sprite = (short[]) sprites.elementAt(i);
            if (sprite[30] == 0) {
                if (sprite[33] == data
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
        if (curColumn < 0 || curColumn >= mapManager.gridCountX || curRow < 0 || curRow >= mapManager.gridCountY) {
            return true;
        }
        
        byte id = mapManager.tileAt(0, curColumn, curRow);        
        if (id == 10) {
            return false;
        }
        
        return true;
    }

    
    /**
     * 在前 maxCount + 1 个节点中查找坐标相同的节点，返回其在数列中的位置。<br>
     * 若没有找到返回-1。
     */
    private static int indexOfNode(int column, int row, int maxCount, Vector tree) {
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
    private static boolean isWalkable(final boolean[][] grid, int iInR, int jInR) {
        if(grid == null) {
            return true;
        }
        int halfX = (grid.length - 1) >> 1;
        if(jInR > halfX || jInR < -halfX) {
            return false;
        }
        jInR += halfX;
        int halfY = (grid[jInR].length - 1) >> 1;
        iInR += halfY;
        if(iInR >= grid[jInR].length || iInR < 0) {
            return false;
        }
        return grid[jInR][iInR];
    }

	// Picks the best-scoring hostile unit in range; with moveCostType 0 the
	// unit's movement is added to the range and the target must be reachable.
	private boolean pickAttackTarget(short[] unit, int index, int moveCostType) {
		costMoves[index] = -1;
		attackerArr[index] = -1;
		Vector moveData = new Vector();
		for (int i = 0; i < sprites.size(); i++) {
			short[] hostileUnit = (short[]) sprites.elementAt(i);
			if (hostileUnit[30] != unit[30] && hostileUnit[30] != 2 && hostileUnit[31] != 19 && hostileUnit[31] != 26) {
				int ddx = Math.abs(unit[21] - hostileUnit[21]) + Math.abs(unit[22] - hostileUnit[22]);
				int roundRange = (moveCostType == 0 ? getMoveRange(unit) : 0) + getSpriteFrame(unit, index);
				if (ddx <= roundRange) {
					int scroe = scoreAttackTarget(unit, hostileUnit, index);
					int[] a = new int[] { i, scroe, 0 };
					moveData.addElement(a);
				}

			}
		}
		boolean isMoveBest = false;
		int tryCount = 0;
		do {
			int scroeLevel = -1;
			int hostileId = -1;
			int dataPos = -1;
			for (int j = 0; j < moveData.size(); j++) {
				int[] data = (int[]) moveData.elementAt(j);
				// entries marked -1 were already rejected
				if (data[2] != -1) {
					sprites.elementAt(data[0]);
					if (data[1] > scroeLevel) {
						scroeLevel = data[1];
						hostileId = data[0];
						dataPos = j;
					}
				}
			}
			if (hostileId == -1) {
				break;
			}
			int[] a = (int[]) moveData.elementAt(dataPos);
			short[] moveTarget = (short[]) sprites.elementAt(hostileId);
			if (moveCostType == 0 ? findAttackPosition(activeSprite, moveTarget, index) : true) {
				isMoveBest = true;
				costMoves[index] = a[1];
				attackerArr[index] = hostileId;
				attackedFlags[index] = true;
			} else {
				a[2] = -1;
			}
		} while (!isMoveBest);

		return isMoveBest;
	}

	// Picks the best-scoring friendly unit within reach for a support action.
	private boolean pickSupplyTarget(short[] unit, int index) {
		costMoves[index] = -1;
		attackerArr[index] = -1;
		Vector attackData = new Vector();
		for (int i = 0; i < sprites.size(); i++) {
			short[] hostileUnit = (short[]) sprites.elementAt(i);
			if (hostileUnit[30] == unit[30] && hostileUnit[30] != 2 && hostileUnit[32] != unit[32] && hostileUnit[20] != 4 && hostileUnit[31] != 19
					&& hostileUnit[31] != 26) {
				int ddx = Math.abs(unit[21] - hostileUnit[21]) + Math.abs(unit[22] - hostileUnit[22]);
				int roundRange = getMoveRange(unit) + getLoopStep();
				if (ddx <= roundRange) {
					int scroe = scoreAttack(unit, hostileUnit, index);
					if (scroe > 0) {
						int[] a = new int[] { i, scroe, 0 };
						attackData.addElement(a);
					}
				}

			}
		}
		boolean isMoveBest = false;
		int tryCount = 0;
		do {
			int scroeLevel = -1;
			int hostileId = -1;
			int dataPos = -1;
			for (int j = 0; j < attackData.size(); j++) {
				int[] data = (int[]) attackData.elementAt(j);
				// entries marked -1 were already rejected
				if (data[2] != -1) {
					sprites.elementAt(data[0]);
					if (data[1] > scroeLevel) {
						scroeLevel = data[1];
						hostileId = data[0];
						dataPos = j;
					}
				}
			}
			if (dataPos == -1) {
				break;
			}
			int[] a = (int[]) attackData.elementAt(dataPos);
			short[] moveTarget = (short[]) sprites.elementAt(hostileId);
			if (findSupplyPosition(activeSprite, moveTarget, index)) {
				isMoveBest = true;
				attackScore[index] = a[1];
				attackTarget[index] = hostileId;
				crossBlockedFlags[index] = true;
			} else {
				a[2] = -1;
			}
		} while (!isMoveBest);
		return isMoveBest;
	}

	private void moveToTarget(short[] stableUnit) {
		if (activeSprite[20] != 11) {
			targetIndex = findSprite(null, stableUnit[21], stableUnit[22], 5);
		} else {
			targetIndex = findSprite(null, stableUnit[21], stableUnit[22], 3);
		}
		// the unit picked itself
		if (targetIndex == sprites.indexOf(activeSprite)) {
			return;
		}
		if (targetIndex != -1) {
			enemyUnit = (short[]) sprites.elementAt(targetIndex);
			defaultSprite = enemyUnit;
			if (activeSprite[20] != 11) {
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
				case 4:
					actionCodes = new int[] { 1, 20, 1 };
					buildImageList(actionCodes);
					short oldExp = enemyUnit[43];
					restoreStats(activeSprite, enemyUnit);
					// the restore is paid from the budget; undo it when unaffordable
					int costExp = activeSprite[41];
					int buff = (enemyUnit[43] - oldExp) - costExp;
					if (buff < 0) {
						buff = 0;
					}
					if (budget < buff) {
						enemyUnit[43] = oldExp;
						break;
					}
					budget -= buff;
					break;
				case 3:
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
			awardExperience(activeSprite, enemyUnit);
			boolean rl = checkDead(activeSprite, false);
			checkDead(enemyUnit, false);
			activeSprite[37] = 1;
			if (!rl) {
				setTurnAction(activeSprite, 2, 2);
			}
			cancelled = false;
			endTurnPending = true;
		}
	}

	private void handleMenuInput() {
		if (isKeyPressed(11)) {
			selectRoute("/0/1/2");
		} else if (isKeyPressed(18)) {
			openDialog(0, 13);
		} else if (isKeyPressed(16)) {
			if (homePort == currentUnit[20]) {
				if (actionRows[homePort][0] == 0) {
					checkClearance(2);
				} else if (actionRows[homePort][0] == 2) {
					checkClearance(10);
				} else {
					setLinkIndex(actionRows[homePort][0]);
				}
			} else {
				currentUnit[16] = 1;
				short[] virtualPic = renderer.newDrawDesc(currentUnit[1], currentUnit[2], 3, 8, 2, 0, -1, 0);
				actionQueue.addElement(virtualPic);
				if (debugEnabled) {
					debugMessage = "boat X:" + currentUnit[17] + "boat y:" + currentUnit[18];
				}

			}
		} else if (isKeyPressed(12) || isKeyPressed(14)) {
			if (++activeSlot >= cycleTable.length) {
				activeSlot = 0;
			}
			homePort = (short) cycleTable[activeSlot][0];
			setLinkIndex(actionRows[homePort][0]);
			actionQueue = null;
			actionQueue = buildPathSprites(currentUnit, currentUnit[20], homePort, cycleTable[activeSlot][1]);
		} else if (isKeyPressed(13) || isKeyPressed(15)) {
			if (--activeSlot < 0) {
				activeSlot = (short) cycleTable.length - 1;
			}
			homePort = (short) cycleTable[activeSlot][0];
			setLinkIndex(actionRows[homePort][0]);
			actionQueue = null;
			actionQueue = buildPathSprites(currentUnit, currentUnit[20], homePort, cycleTable[activeSlot][1]);
		}
	}

	private void selectNextUnit() {
		if (isKeyPressed(15)) {
			if (++selectIndex > itemList.size() - 1) {
				selectIndex = 0;
			}
		} else if (isKeyPressed(14)) {
			if (--selectIndex < 0) {
				selectIndex = itemList.size() - 1;
			}
		}
		focusUnit = (short[]) itemList.elementAt(selectIndex);
	}

	private void startMoveAnimation(int peaceType) {
		int actionType = -1;
		if (menuChoice == 1) {
			actionType = 0;
			if (activeSprite[20] != 11 && activeSprite[45] <= 0) {
				return;
			} else if (activeSprite[20] == 11 && activeSprite[47] <= 0) {
				return;
			}
		} else if (menuChoice == 4) {
			actionType = 1;
			if (activeSprite[44] <= 0 && activeSprite[20] != 11) {
				return;
			} else if (activeSprite[20] == 11 && budget <= 0) {
				return;
			}
		} else if (menuChoice == 3) {
			actionType = 2;
			if (activeSprite[46] <= 0 && activeSprite[20] != 11) {
				return;
			}
		}
		if (menuChoice == 0) {
			if (peaceType == 0) {
				actionCount = 2;
				attackPending = false;
				dragging = true;
				activeSprite[36] = 0;
			} else {
				setCaption(9, renderer.stringTables[11][7]);
			}
		} else if (menuChoice == 2) {
			activeSprite[37] = 1;
			setTurnAction(activeSprite, 2, 2);
			attackPending = false;
		}
		if (menuChoice != 2 && menuChoice != 0) {
			int ddIndex = 0;
			cancelled = true;
			dragging = false;
			pendingDone = true;
			attackPending = false;
			enemyStats[1] = activeSprite[1];
			enemyStats[2] = activeSprite[2];
			enemyStats[21] = activeSprite[21];
			enemyStats[22] = activeSprite[22];
			enemyStats[23] = activeSprite[23];
			enemyStats[24] = activeSprite[24];
			int pn;
			if (activeSprite[20] != 11) {
				notesList = floodReachable(activeSprite, activeSprite[21], activeSprite[22], getSpriteFrame(activeSprite, actionType), true, true, true);
				pn = counts[peaceType][menuChoice];
			} else {
				notesList = floodReachable(activeSprite, activeSprite[21], activeSprite[22], getSpriteFrame(activeSprite, actionType), true, true, true);
				pn = moveLog[peaceType][menuChoice];
			}

			pn += 9;
			renderer.changeDrawDescPage(enemyStats, pn, 2, 0, -1, 0);

			visited = markReachable(activeSprite, getSpriteFrame(activeSprite, actionType), notesList);
			cursorPos[0] = activeSprite[21];
			cursorPos[1] = activeSprite[22];
		}
	}

	private void handleInput(boolean replaceDebug) {
		if (replaceDebug) {
			if (this.tick != 0) {
				this.tick--;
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
				this.tick = 20;
				this.hintText = "";
			}
			System.out.println("|" + this.hintText + " " + this.tick);
			return;
		}

		if (debugEnabled && isKeyPressed(0)) {
			this.updateHeroStats();
		} else if (debugEnabled && isKeyPressed(3)) {
			this.resetCaption();
		} else if (debugEnabled && isKeyPressed(1)) {
			if (sprites == null) {
				return;
			}
			short[] ons = (short[]) sprites.elementAt(0);
			this.setLevel(ons, ons[39] + 1, true);
		} else if (debugEnabled && isKeyPressed(9)) {
			this.finished = true;
		}
	}

	private void handleCursorInput() {
		if (dialogUnit != null) {
			processPendingEvent();
			return;
		}
		handleInput(true);
		if (isKeyPressed(12) || isKeyPressed(14)) {
			selectPreviousWheelItem();
		} else if (isKeyPressed(13) || isKeyPressed(15)) {
			selectNextWheelItem();
		} else if (isKeyPressed(16) || isKeyPressed(18)) {
			if (!setFrameStart(-1)) {
				runTitleCommand(((int[]) activeSlots.elementAt(cacheSlot))[0]);
			}
		}
	}

	private void handleMenuAction() {
		if (isKeyPressed(17)) {
			if (GameSettings.gameState == 1 || dialogUnit[4] == 0) {
				closeDialog();
			} else {
				this.openDialog(0, commandTick);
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
				int entry = dialogLayout[0];
				if (entry < 3) {
					loadHints();
					targetIndex = 0;
					this.openDialog(entry + 1, -1);
				} else if (entry == 3) {
					selectRoute("/0/1");
				} else if (entry == 4) {
					runTitleCommand(isSoundEnabled() ? 4 : 5);
					this.openDialog(0, commandTick);
				} else {
					closeDialog();
					checkClearance(1);
				}
			}
			break;

		// load a saved slot
		case 3:
			if (isKeyPressed(12)) {
				if (--this.highlightIndex < 0) {
					this.highlightIndex = 3;
				}
			} else if (isKeyPressed(13)) {
				if (++this.highlightIndex >= 4) {
					this.highlightIndex = 0;
				}
			} else if (isKeyPressed(16)) {
				if (this.hintTexts[this.highlightIndex] != null) {
					if (this.highlightIndex == 3) {
						if (loadMap(3, "SAVED3")) {
							if (bonusIndex >= 0) {
								startLevel(bonusTable[currentUnit[20]], true);
							} else {
								startLevel(Math.abs(bonusIndex), true);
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
			if (this.captionDone) {
				this.captionSprite = null;
				if (saveGame(this.highlightIndex, this.stageTime + "Y" + this.currentBlock + "M" + this.heroState + "D")) {
					this.setCaption(8, renderer.stringTables[11][1]);
					loadHints();
				} else {
					this.setCaption(8, renderer.stringTables[11][2]);
				}
			} else {
				if (isKeyPressed(12)) {
					if (--this.highlightIndex < 0) {
						this.highlightIndex = 2;
					}
				} else if (isKeyPressed(13)) {
					if (++this.highlightIndex >= 3) {
						this.highlightIndex = 0;
					}
				} else if (isKeyPressed(16)) {
					if (this.hintTexts[this.highlightIndex] != null) {
						this.setCaption(9, renderer.stringTables[11][6]);
					} else {
						if (saveGame(this.highlightIndex, this.stageTime + "Y" + this.currentBlock + "M" + this.heroState + "D")) {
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
			if (isKeyPressed(11)) {
				selectRoute("/0/1/6");
			} else if (isKeyPressed(15)) {
				if (++this.targetIndex >= this.itemList.size()) {
					this.targetIndex = 0;
				}
				hintLayout = null;
			} else if (isKeyPressed(14)) {
				if (--this.targetIndex < 0) {
					this.targetIndex = this.itemList.size() - 1;
				}
				hintLayout = null;
			}
			enemyUnit = (short[]) this.itemList.elementAt(this.targetIndex);
			break;
		case 7:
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
		if (this.phase != 1) {
			return;
		} else {

			short[] s = null;
			if (attackPending && isKeyPressed(11)) {
				selectRoute("/0/1/5");
				return;
			}
			if (!cancelled && !dragging && !attackPending && isKeyPressed(11)) {
				selectRoute("/0/1/4");
				return;
			}
			if (isKeyPressed(11)) {
				selectRoute("/0/1");
				return;
			}

			if (!attackPending && !busy2 && !dragging && !cancelled) {
				if (isKeyPressed(18)) {
					openDialog(0, 14);
					return;
				}
			}
			// cycle to the next unit that has not acted yet
			if (actionCount == 0 && !attackPending && !busy2 && !dragging && !cancelled) {

				if (isKeyPressed(17)) {
					int n = 0;
					int bt = 0;
					int currentId;
					short[] nt = null;
					for (currentId = 0; currentId < lastSlot; currentId++) {
						if (activeIds[currentId] == activeSprite[32]) {
							break;
						}
					}
					int walkidx = currentId;
					do {
						if (++walkidx >= lastSlot) {
							walkidx = 0;
						}
						nt = (short[]) sprites.elementAt(activeIds[walkidx]);
						if (!(nt[37] == -1 && nt[31] != 19 && nt[31] != 26)) {
							nt = null;
						}
						if (walkidx == currentId) {
							break;
						}
					} while (nt == null);

					if (nt != null) {
						placeSprite(cursor, nt[21], nt[22]);
						cursor[34] = 11;
						activeSprite = nt;
						setScrollTarget(cursor);
						checkMovement(true);
					}
					hoverTarget = null;
				}
			}

			if (actionCount == 2) {
				if (alive) {
					s = cursor;
				} else if (pendingDone) {
					s = enemyStats;
				} else {
					s = currentSprite;
				}
				if (!attackPending && dragging && isKeyPressed(17)) {
					actionCount = 0;
					placeSprite(activeSprite, cursorPos[0], cursorPos[1]);
					attackPending = true;
					dragging = false;
					setScrollTarget(activeSprite);
					checkMovement(true);
				} else if (!attackPending && cancelled && isKeyPressed(17)) {
					cancelled = false;
					attackPending = true;
					pendingDone = false;
					setScrollTarget(activeSprite);
					checkMovement(true);
				} else if (!attackPending && dragging && isKeyPressed(16)) {
					if (activeSprite[34] != 11) {
						return;
					}
					// the target cell is occupied
					int tmpdrt = findSprite(activeSprite, activeSprite[21], activeSprite[22], 0);
					if (tmpdrt != -1) {
						return;
					}
					attackPending = true;
					actionType = 1;
					dragging = false;
					int pn = (activeSprite[20] == 11) ? 26 : 25;
					cursorRow = renderer.newDrawDesc(0, 0, pn, 1, 1, 0, -1, 0);
					cursorRow[1] = activeSprite[1];
					cursorRow[2] = activeSprite[2];
					nudgeFromEdge(cursorRow);
				} else if (attackPending && !dragging && isKeyPressed(16)) {
					this.startMoveAnimation(1);
					if (menuChoice != 2 && menuChoice != 0) {
						s = enemyStats;
					} else {
						clearSelection();
					}
				} else if (!attackPending && cancelled && isKeyPressed(16)) {
					moveToTarget(s);
				}
				if (attackPending) {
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
				if (alive) {
					s = cursor;
				}
				if (pendingDone) {
					s = enemyStats;
				}
				if (!attackPending && !cancelled && isKeyPressed(16)) {
					// select an own unit under the cursor that has not acted yet
					int currentId = findSprite(null, cursor[21], cursor[22], 3);
					if (currentId != -1) {
						short[] currentTarget = (short[]) sprites.elementAt(currentId);
						if (currentTarget[30] == 1 && currentTarget[37] == -1) {
							currentTarget[37] = 1;
							activeSprite = currentTarget;
							cursorPos[0] = activeSprite[21];
							cursorPos[1] = activeSprite[22];
							alive = false;
							attackPending = true;
							this.lastCursor = currentId;
							int pn = (activeSprite[20] == 11) ? 26 : 25;
							cursorRow = renderer.newDrawDesc(0, 0, pn, 0, 1, 0, -1, 0);
							cursorRow[1] = currentTarget[1];
							cursorRow[2] = currentTarget[2];
							nudgeFromEdge(cursorRow);
						}
					}
				} else if (!attackPending && cancelled && isKeyPressed(16)) {
					moveToTarget(s);
				} else if (attackPending && isKeyPressed(17)) {
					// release the selected unit again
					int currentId = findSprite(null, cursor[21], cursor[22], 3);
					if (currentId != -1) {
						short[] currentTarget = (short[]) sprites.elementAt(currentId);
						if (currentTarget[30] == 1 && currentTarget[37] == 1) {
							currentTarget[37] = -1;
							attackPending = false;
							alive = true;
							cursorRow[1] = currentTarget[1];
							cursorRow[2] = currentTarget[2];
						}
					}

				} else if (pendingDone && isKeyPressed(17)) {
					attackPending = true;
					pendingDone = false;
					cancelled = false;
				}
				if (attackPending) {
					if (isKeyPressed(14) && (menuChoice == 4 || menuChoice == 2)) {
						menuChoice -= 2;
					} else if (isKeyPressed(15) && (menuChoice == 0 || menuChoice == 2)) {
						menuChoice += 2;
					} else if (isKeyPressed(12) && (menuChoice == 3 || menuChoice == 2)) {
						menuChoice--;
					} else if (isKeyPressed(13) && (menuChoice == 1 || menuChoice == 2)) {
						menuChoice++;
					}
					if (isKeyPressed(16)) {
						this.startMoveAnimation(0);
						if (menuChoice != 2 && menuChoice != 0) {
							s = enemyStats;
						} else {
							clearSelection();
							s = null;
						}
					}
				}

			}

			// move the chosen marker one cell in the held direction
			if (pendingDone || dragging || s == null || s != currentSprite) {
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
	private boolean loadMap(int type, String mid) {
		paused = true;
		try {
			byte[] data;
			if ((data = ResourceReader.readRecord(mid)) == null) {
				paused = false;
				return false;
			}
			DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
			int[] header = (int[]) readObject(stream, new int[0]);
			budget = header[0];
			chapter = header[1];
			stageTime = header[2];
			currentBlock = header[3];
			heroState = header[4];
			int activeIndex = header[5];
			lastSlot = header[6];
			enemyPhaseEnd = header[7];
			keys = header[8];
			aliveCount = header[9];
			coins = header[10];
			endCode = header[11];
			lastCursor = header[12];
			int levelMajor = header[13];
			int levelMinor = header[14];
			bonusIndex = header[15];
			levelKey = levelMajor + "/" + levelMinor;
			if (type == 3) {
				activeIds = new short[0];
				activeIds = (short[]) readObject(stream, activeIds);
				sprites = new Vector();
				sprites = (Vector) readObjectTable(stream, sprites);
				activeSprite = (short[]) sprites.elementAt(activeIndex);
			} else {
				itemList = new Vector();
				itemList = (Vector) readObjectTable(stream, itemList);
			}
			dialogs = new Vector();
			notes = new Vector();
			dialogs = (Vector) readObjectTable(stream, dialogs);
			notes = (Vector) readObjectTable(stream, notes);
			actionRows = new short[0][];
			linkStates = new short[0][];
			actionRows = (short[][]) readObjectTable(stream, actionRows);
			linkStates = (short[][]) readObjectTable(stream, linkStates);
			currentUnit = new short[0];
			currentUnit = (short[]) readObject(stream, currentUnit);
			homePort = currentUnit[20];
		} catch (Exception e) {
			paused = false;
			return false;
		}
		paused = false;
		return true;
	}

    public final boolean loadGameData(final DataInputStream stream) {
        try {
            stream.readShort();
            GameMapManager.readStrings(stream);
            return true;
        } catch (final Exception ex) {
            return false;
        }
    }

    // Reads a one-dimensional array (byte, short or int, chosen by the type tag of the target) or a string.
    private Object readObject(final DataInputStream stream, final Object array) {
        final int type = typeTagOf(array);
        try {
            stream.readInt();
            final int count;
            if ((count = stream.readInt()) == 0) {
                return null;
            }
            final int index1 = stream.readInt();
            final int index2 = stream.readInt();
            final int size = stream.readInt();
            int[] list = null;
            if (size > 0) {
                list = new int[size];
            }
            for (int i = 0; i < size; i++) {
                list[i] = stream.readInt();
            }
            if (count > 0) {
                final Object array2 = ensureArray(array, type, count);
                for (int k = index1; k <= index2; k++) {
                    if (type == TYPE_BYTE) {
                        ((byte[]) array2)[k] = stream.readByte();
                    } else if (type == scrollX2) {
                        ((short[]) array2)[k] = stream.readShort();
                    } else if (type == TYPE_INT) {
                        ((int[]) array2)[k] = stream.readInt();
                    }
                }
                if (list != null) {
                    for (int l = 0; l < list.length; l++) {
                        if (type == TYPE_BYTE) {
                            ((byte[]) array2)[list[l]] = stream.readByte();
                        } else if (type == scrollX2) {
                            ((short[]) array2)[list[l]] = stream.readShort();
                        } else if (type == TYPE_INT) {
                            ((int[]) array2)[list[l]] = stream.readInt();
                        }
                    }
                    return array2;
                }
                return array2;
            } else {
                final byte[] array3 = new byte[stream.readInt()];
                for (int i2 = 0; i2 < array3.length; i2++) {
                    array3[i2] = stream.readByte();
                }
                return new String(array3);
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
        try {
            stream.readInt();
            final int count;
            if ((count = stream.readInt()) == -1) {
                return null;
            }
            final int index1 = stream.readInt();
            final int index2 = stream.readInt();
            final int min2 = stream.readInt();
            final int max2 = stream.readInt();
            final int size = stream.readInt();
            int[] list = null;
            if (size > 0) {
                list = new int[size];
            }
            for (int i = 0; i < size; i++) {
                list[i] = stream.readInt();
            }
            final int type = typeTagOf(o);
            Object resolve = o;
            boolean defaultElements = false;
            final Object ensured;
            if ((ensured = ensureArray(resolve, type, count)) != resolve) {
                defaultElements = true;
                resolve = ensured;
            }
            for (int max = index1; max <= index2; max++) {
                int min;
                if ((min = stream.readInt()) == -1 && type == TYPE_VECTOR) {
                    ((Vector) resolve).addElement(null);
                } else if ((min != -1 || type == TYPE_VECTOR) && min >= 0) {
                    final int size2 = stream.readInt();
                    if (defaultElements) {
                        if (type == TYPE_BYTE_2D) {
                            ((byte[][]) resolve)[max] = new byte[size2];
                        } else if (type == scrollY2) {
                            ((short[][]) resolve)[max] = new short[size2];
                        } else if (type == TYPE_INT_2D) {
                            ((int[][]) resolve)[max] = new int[size2];
                        } else if (type == TYPE_VECTOR) {
                            final short[] array = new short[size2];
                            ((Vector) resolve).addElement(array);
                        }
                        int j;
                        if (max2 == -1) {
                            j = lengthOfArray(type, resolve, max) - 1;
                        } else {
                            j = max2;
                        }
                        for (int k = min2; k <= j; k++) {
                            readArrayElement(stream, type, resolve, max, k);
                        }
                        if (list != null) {
                            for (int l = 0; l < list.length; l++) {
                                readArrayElement(stream, type, resolve, max, list[l]);
                            }
                        }
                    }
                }
            }
            return resolve;
        } catch (final Exception ex) {
            if (GameScreen.debugEnabled) {
                ex.printStackTrace();
            }
            return null;
        }
    }

    // The route string ends in ".../<last>/<current>".
    private void selectRoute(final String s) {
        final int last = Integer.parseInt(s.substring(s.lastIndexOf(47) + 1));
        final String parent;
        final int last2 = Integer.parseInt((parent = s.substring(0, s.lastIndexOf(47))).substring(parent.lastIndexOf(47) + 1));
        int index = -1;
        String s2 = "";
        for (int i = 0; i < this.bookDirectors[last2].length; ++i) {
            if (this.bookDirectors[last2][i] == last) {
                index = i;
                break;
            }
        }
        if (GameScreen.debugEnabled) {
            GameScreen.debugMessage = new StringBuffer().append("Current = ").append(last).append("  Last = ").append(last2).append("  Last Choose= ").append(index).toString();
        }
        if (last < 0) {
            s2 = this.renderer.stringTables[Math.abs(last)][index];
        }
        this.openHelp(index, last2, s2, parent);
    }

    private short[] createMoveSprite(final short unitId, final short level, final int n2) {
        final short[] array;
        (array = this.createBody(0, 0, 0, 0, 5, unitId, 1, n2, 2, 1, level))[38] = -1;
        this.setLevel(array, level, true);
        return array;
    }

    private short[] spawnRandomSprite() {
        final short[] array = this.renderer.newDrawDesc(0, 0, 17, 0, 1, 0, -1, 0);
        int n;
        int n2;
        do {
            n = ResourceReader.nextInt(this.mapManager.gridCountX);
            n2 = ResourceReader.nextInt(this.mapManager.gridCountY);
        } while (this.findSprite((short[]) null, n, n2, 0) != -1 || this.isBlocked(n, n2));
        array[1] = (short) (n * GameMapManager.cellSize[0]);
        array[2] = (short) (n2 * GameMapManager.cellSize[1]);
        return array;
    }

    private short[] createTileSprite(final short n, final short n2) {
        final short[] array = this.renderer.newDrawDescSized(0, 0, 3, 7, 2, 0, -1, 0, 21);
        array[16] = n2;
        array[20] = n;
        array[1] = this.cellMap[n][0];
        array[2] = this.cellMap[n][1];
        return array;
    }

    private void buildSpriteGroup(final short[] array, final short[] array2, final int n, final short[] array3, final short[] array4, final int n2) {
        final short[][] add = new short[n + n2][];
        int n3 = 0;
        for (int i = 0; i < array2.length; ++i) {
            if (array2[i] > 0) {
                final short[] newDrawDescSized;
                (newDrawDescSized = this.renderer.newDrawDescSized(array[1], array[2], 20, 6 + i, 1, 0, -1, 0, 1))[16] = array2[i];
                add[n3++] = newDrawDescSized;
            }
        }
        for (int j = 0; j < array4.length; ++j) {
            if (array4[j] > 0) {
                final short[] newDrawDescSized2;
                (newDrawDescSized2 = this.renderer.newDrawDescSized(array3[1], array3[2], 20, 6 + j, 1, 0, -1, 0, 1))[16] = array4[j];
                add[n3++] = newDrawDescSized2;
            }
        }
        this.eventList.addElement(add);
    }

    private void addSpriteRow(final short[] array, final short[] array2, final int n) {
        final short[][] add = new short[n][];
        int n2 = 0;
        for (int i = 0; i < array2.length; ++i) {
            if (array2[i] != 0) {
                final short[] newDrawDescSized;
                (newDrawDescSized = this.renderer.newDrawDescSized(array[1], array[2], 20, 6 + i, 1, 0, -1, 0, 1))[16] = array2[i];
                add[n2++] = newDrawDescSized;
            }
        }
        this.eventList.addElement(add);
    }

    private static int[] makeDirectionRecord(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        final int[] array = new int[6 + n6];
        if (n4 < 0 || n4 > 3) {
            GameScreen.debugMessage = "ERROR>>DIRECTION OUT OF DEFINE(0-3)";
            return null;
        }
        array[0] = n;
        array[1] = n2;
        array[2] = n3;
        array[3] = n4;
        array[4] = n5;
        array[5] = 0;
        return array;
    }

    private static int[] computeTextLayout(final Font font, final int[] array, final String[] array2, final int n, final int n2, final boolean b, final int n3) {
        int max = 0;
        for (int i = 0; i < array2.length; ++i) {
            int stringWidth;
            if ((stringWidth = font.stringWidth(array2[i])) > max) {
                max = stringWidth;
            }
        }
        final int length = array2.length;
        final int n4;
        final int n5 = (n4 = (n2 + array[5]) / (array[3] + array[5])) * (array[3] + array[5]) - array[5];
        final int[] array3 = new int[12 + n3];
        array3[0] = 0;
        array3[11] = 0;
        array3[1] = 0;
        array3[2] = length - n4;
        array3[8] = length;
        array3[3] = max;
        array3[4] = n5;
        array3[6] = (n - max) / 2;
        array3[7] = (n2 - n5) / 2;
        array3[9] = (length - 1) / n4 + 1;
        array3[10] = (b ? (n4 > length ? length : n4) : n4);
        array3[5] = array[3] + array[5];
        return array3;
    }

    // Each entry takes three values: anchor (0 = active sprite), then two draw parameters.
    private void buildImageList(final int[] array) {
        final int n = array.length / 3;
        this.frames = new short[n][];
        for (int i = 0; i < n; ++i) {
            final short[] array2 = (array[i * 3] == 0) ? this.activeSprite : this.defaultSprite;
            this.frames[i] = this.renderer.newDrawDesc(array2[1], array2[2], array[i * 3 + 1], array[i * 3 + 2], 1, 0, -1, 0);
        }
    }

    private boolean moveSprite(final short[] array, int n, int n2) {
        final int n3;
        if (n != 0) {
            n3 = ((n > 0) ? 3 : 2);
        } else {
            if (n2 == 0) {
                return false;
            }
            n3 = ((n2 > 0) ? 1 : 0);
        }
        array[25] = (short) n3;
        if (!this.applyMove(array, n, n2)) {
            return false;
        }
        return true;
    }

    private void sendMoveCommand(int n, int n2) {
        int n3;
        if (n == 0) {
            n3 = -1;
        } else {
            n3 = ((n > 0) ? 3 : 2);
        }
        int n4;
        if (n2 == 0) {
            n4 = -1;
        } else {
            n4 = ((n2 > 0) ? 1 : 0);
        }
        if (n4 == 1 && this.allowEast) {
            this.mapManager.moveAxis(n2, 1);
        } else if (n4 == 0 && this.allowWest) {
            this.mapManager.moveAxis(-n2, 0);
        }
        if (n3 == 3 && this.allowSouth) {
            this.mapManager.moveAxis(n, 3);
        } else if (n3 == 2 && this.allowNorth) {
            this.mapManager.moveAxis(-n, 2);
        }
    }

    private boolean checkMovement(final boolean b) {
        boolean checkHorizontal = true;
        boolean checkVertical = true;
        this.allowEast = true;
        this.allowWest = true;
        this.allowNorth = true;
        this.allowSouth = true;
        if (b) {
            while (checkHorizontal) {
                checkHorizontal = this.checkHorizontal();
            }
            while (checkVertical) {
                checkVertical = this.checkVertical();
            }
        } else {
            checkHorizontal = this.checkHorizontal();
            checkVertical = this.checkVertical();
        }
        if (!checkHorizontal && !checkVertical) {
            this.scrollY = (this.scrollX = 0);
            return false;
        }
        return true;
    }

    // Moves the sprite by pixels and keeps its cell index and in-cell offset in step.
    private void advancePosition(final short[] array, final int n, final int n2) {
        if (n != 0) {
            array[1] += n;
            array[23] += n;
            if (array[23] > GameMapManager.cellSize[0]) {
                array[23] -= GameMapManager.cellSize[0];
                array[21]++;
            }
            if (array[23] < 0) {
                array[23] += GameMapManager.cellSize[0];
                array[21]--;
            }
        }
        if (n2 != 0) {
            array[2] += n2;
            array[24] += n2;
            if (array[24] > GameMapManager.cellSize[1]) {
                array[24] -= GameMapManager.cellSize[1];
                array[22]++;
            }
            if (array[24] < 0) {
                array[24] += GameMapManager.cellSize[1];
                array[22]--;
            }
        }
    }

    private boolean applyMove(final short[] array, final int n, final int n2) {
        this.updateScrollLimits(array);
        this.advancePosition(array, n, n2);
        this.sendMoveCommand(n, n2);
        return true;
    }

    private void stepDirection(final short[] array, int n, int n2) {
        if (n == 2 || n == 3) {
            if (n == 2) {
                n2 = -n2;
            }
            this.moveSprite(array, n2, 0);
            return;
        }
        if (n == 0 || n == 1) {
            if (n == 0) {
                n2 = -n2;
            }
            this.moveSprite(array, 0, n2);
        }
    }

    private boolean followPath(final short[] array, final int n, final int n2, final Vector vector, final boolean b, final boolean b2) {
        if (vector == null || vector.size() == 0) {
            return true;
        }
        if (!b) {
            final int[] array2;
            array[1] = (short) (array2 = (int[]) vector.elementAt(vector.size() - 1))[0];
            array[2] = (short) array2[1];
            array[21] = (short) (array[1] / GameMapManager.cellSize[0]);
            array[22] = (short) (array[2] / GameMapManager.cellSize[1]);
            array[23] = (short) (array[1] % GameMapManager.cellSize[0]);
            array[24] = (short) (array[2] % GameMapManager.cellSize[1]);
            return true;
        }
        if (array[35] > vector.size() - 1) {
            return true;
        }
        int[] array3 = (int[]) vector.elementAt(array[35]);
        if (array[35] == vector.size() - 1) {
            if (array[1] == array3[0] && array[2] == array3[1]) {
                return true;
            }
        }
        if (array[1] == array3[0] && array[2] == array3[1]) {
            array[35]++;
            array3 = (int[]) vector.elementAt(array[35]);
        }
        final int n3 = array3[2];
        if (array3[2] == 2 || array3[2] == 3) {
            final int abs;
            if ((abs = Math.abs(array3[0] - array[1])) < n && abs > 0) {
                this.stepDirection(array, n3, abs);
                return false;
            }
            if (abs >= n) {
                this.stepDirection(array, n3, n);
            }
        } else if (array3[2] == 0 || array3[2] == 1) {
            final int abs2;
            if ((abs2 = Math.abs(array3[1] - array[2])) < n2 && abs2 > 0) {
                this.stepDirection(array, n3, abs2);
                return false;
            }
            if (abs2 >= n2) {
                this.stepDirection(array, n3, n2);
            }
        }
        return false;
    }

    private void autoWalk(final short[] array, final int n, final boolean[][] array2, final int n2, final int n3) {
        if (array[34] == 10) {
            if (array[23] == GameScreen.limitX && array[21] == this.mapManager.gridCountX - 1) {
                array[34] = 11;
                return;
            }
            if (array2 != null && array[23] == GameScreen.limitX && !this.isWalkable(array2, array[21] + 1 - n2, array[22] - n3)) {
                array[34] = 11;
                return;
            }
            int n4;
            if (array[21] < array[28]) {
                n4 = this.cellScale[0] - array[23] + GameScreen.limitX;
            } else {
                n4 = GameScreen.limitX - array[23];
            }
            if (n4 > 15) {
                this.moveSprite(array, n, 0);
            } else {
                this.moveSprite(array, n4, 0);
                array[34] = 11;
            }
        }
        if (array[34] == 8) {
            if (array[24] == GameScreen.limitY && array[22] == this.mapManager.gridCountY - 1) {
                array[34] = 11;
                return;
            }
            if (array2 != null && array[24] == GameScreen.limitY && !this.isWalkable(array2, array[21] - n2, array[22] + 1 - n3)) {
                array[34] = 11;
                return;
            }
            int n5;
            if (array[22] < array[29]) {
                n5 = this.cellScale[1] - array[24] + GameScreen.limitY;
            } else {
                n5 = GameScreen.limitY - array[24];
            }
            if (n5 > 15) {
                this.moveSprite(array, 0, n);
            } else {
                this.moveSprite(array, 0, n5);
                array[34] = 11;
            }
        } else if (array[34] == 9) {
            if (array[23] == GameScreen.limitX && array[21] == 0) {
                array[34] = 11;
                return;
            }
            if (array2 != null && array[23] == GameScreen.limitX && !this.isWalkable(array2, array[21] - 1 - n2, array[22] - n3)) {
                array[34] = 11;
                return;
            }
            int n6;
            if (array[21] > array[28]) {
                n6 = this.cellScale[0] + array[23] - GameScreen.limitX;
            } else {
                n6 = array[23] - GameScreen.limitX;
            }
            if (n6 > 15) {
                this.moveSprite(array, -n, 0);
            } else {
                this.moveSprite(array, -n6, 0);
                array[34] = 11;
            }
        } else if (array[34] == 7) {
            if (array[24] == GameScreen.limitY && array[22] == 0) {
                array[34] = 11;
                return;
            }
            if (array2 != null && array[24] == GameScreen.limitY && !this.isWalkable(array2, array[21] - n2, array[22] - 1 - n3)) {
                array[34] = 11;
                return;
            }
            int n7;
            if (array[22] > array[29]) {
                n7 = this.cellScale[1] + array[24] - GameScreen.limitY;
            } else {
                n7 = array[24] - GameScreen.limitY;
            }
            if (n7 > 15) {
                this.moveSprite(array, 0, -n);
            } else {
                this.moveSprite(array, 0, -n7);
                array[34] = 11;
            }
        }
    }

    // Replaces an empty container of the given type with a new one of the requested size.
    private Object ensureArray(final Object o, final int n, final int n2) {
        if (n == this.TYPE_BYTE) {
            if (((byte[]) o).length == 0) {
                return new byte[n2];
            }
        } else {
            if (n == this.scrollX2) {
                if (((short[]) o).length == 0) {
                    return new short[n2];
                }
                return o;
            } else if (n == this.TYPE_INT) {
                if (((int[]) o).length == 0) {
                    return new int[n2];
                }
                return o;
            } else {
                if (n == this.TYPE_BYTE_2D) {
                    if (((byte[][]) o).length == 0) {
                        return new byte[n2][];
                    }
                    return o;
                } else if (n == this.scrollY2) {
                    if (((short[][]) o).length == 0) {
                        return new short[n2][];
                    }
                    return o;
                } else if (n == this.TYPE_INT_2D) {
                    if (((int[][]) o).length == 0) {
                        return new int[n2][];
                    }
                    return o;
                } else if (n == this.TYPE_VECTOR) {
                    if (((Vector) o).size() == 0) {
                        return new Vector();
                    }
                    return o;
                } else {
                    return null;
                }
            }
        }
        return o;
    }

    private void selectNextTarget() {
        if (this.busy3 || this.finished) {
            return;
        }
        short n = -1;
        int i = 0;
        while (i < this.activeIds.length) {
            short[] array;
            if (this.activeIds[i] >= 0 && (array = (short[]) this.sprites.elementAt(this.activeIds[i]))[37] == -1 && array[31] != 19 && array[31] != 26) {
                n = this.activeIds[i];
                break;
            }
            else {
                ++i;
            }
        }
        if (n != -1) {
            this.actionCount = 0;
            this.actionType = 0;
            this.pendingDone = false;
            this.alive = true;
            this.cancelled = false;
            this.lastCursor = n;
            final short[] sprite = (short[]) this.sprites.elementAt(n);
            this.placeSprite(this.cursor, sprite[21], sprite[22]);
            this.cursor[34] = 11;
            this.activeSprite = sprite;
            this.hoverTarget = null;
            this.setScrollTarget(this.cursor);
            this.checkMovement(true);
        }
        else {
            this.actionCount = 2;
            this.phase = 0;
            this.lastCursor = -1;
            this.pendingDone = false;
            this.alive = false;
            this.cancelled = false;
            this.busy2 = true;
        }
    }

    public final void drawScreen(final Graphics graphics) {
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
        if (this.battleState != null) {
            this.drawStatusBar(graphics);
        }
        if (GameScreen.debugEnabled) {
            graphics.setClip(0, 0, 176, 204);
            graphics.setColor(255, 0, 0);
            graphics.setFont(Font.getFont(0, 2, 8));
            graphics.drawString("\u6d4b\u8bd5\u6a21\u5f0f...", 0, 0, 20);
            if (GameScreen.debugMessage != null) {
                graphics.drawString(GameScreen.debugMessage, 0, 204, 36);
            }
        }
    }

    // Draws one slot of the help wheel; the slot index wraps around the list of active slots.
    private boolean drawWheel(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int index) {
        if (GameSettings.gameState != 1) {
            return false;
        }
        if (n5 == 13) {
            int index2;
            if ((index2 = GameScreen.cacheSlot + (index - GameScreen.helpSlot)) < 0) {
                index2 += GameScreen.activeSlots.size();
            } else if (index2 >= GameScreen.activeSlots.size()) {
                index2 -= GameScreen.activeSlots.size();
            }
            if (index == GameScreen.helpSlot) {
                final int[] slot = (int[]) GameScreen.activeSlots.elementAt(GameScreen.cacheSlot);
                this.renderer.drawFrameAt(graphics, this.helpFrames[slot[0]], n + n3, n2 + n4);
            } else {
                final int[] slot = (int[]) GameScreen.activeSlots.elementAt(index2);
                this.renderer.drawFrameAt(graphics, this.helpFrames[slot[0]], n + n3, n2 + n4);
            }
            return true;
        } else if (n5 == 14) {
            int index3;
            if ((index3 = GameScreen.cacheSlot + (index - GameScreen.helpSlot)) < 0) {
                index3 += GameScreen.activeSlots.size();
            } else if (index3 >= GameScreen.activeSlots.size()) {
                index3 -= GameScreen.activeSlots.size();
            }
            final int[] slot = (int[]) GameScreen.activeSlots.elementAt(index3);
            this.renderer.drawFrameAt(graphics, this.helpFrames[slot[0]], n + n3, n2 + n4);
        }
        return false;
    }

    private void drawScene(Graphics g) {
        if (deathUnit != null) {
            renderer.drawAndAdvance(g, deathUnit);
            return;
        }
        if (attackFrames != null || activeUnit2 != null) {
            if (attackFrames != null) {
                renderer.drawAndAdvance(g, attackFrames);
                renderer.drawAndAdvance(g, idleFrames);
            } else {
                renderer.drawAndAdvance(g, activeUnit2);
            }
            if (dialog == null) return;
            renderer.drawAndAdvance(g, dialog);
            if (dialog[4] == 5) return;
        }
        renderer.drawFrameAt(g, bgFar, baseGauge, 0);
        renderer.drawFrameAt(g, bgMid, baseGauge, 0);
        renderer.drawFrameAt(g, bgNear, 0, 0);
        if (actionQueue != null) {
            for (int i = 0; i < actionQueue.size(); i++) {
                renderer.drawFrameAt(g, (short[]) actionQueue.elementAt(i), baseGauge, 0);
            }
        }
        if (extraSprites != null) {
            for (int i = 0; i < extraSprites.size(); i++) {
                renderer.drawFrameAt(g, (short[]) extraSprites.elementAt(i), baseGauge, 0);
            }
            renderer.drawFrameAt(g, pendingUnit, baseGauge, 0);
        }
        renderer.drawFrameAt(g, currentUnit, baseGauge, 0);
        renderer.drawAndAdvance(g, hudLayer);
        renderer.drawFrame(g, foreground, 0, 0, bottomLayer == null, false);
        if (bottomLayer != null) renderer.drawFrameAt(g, bottomLayer, baseGauge, 0);
        if (dialogUnit != null) drawHudOverlay(g);
        if (dialog != null) renderer.drawAndAdvance(g, dialog);
    }

    private void drawDate(Graphics g, String s, int x, int y) {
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
        renderer.drawAndAdvance(g, battleState);
    }

    public final void paintLoading(Graphics g) {
        if (g == null || renderer == null || renderer.images==null) return;
        PhoneAnimation.drawFillRect(g, 0, 0, 176, 204, 0);
        if (barUnit == null) {
            barUnit = renderer.newDrawDescSized(0, 0, 36, 3, 2, 0, -1, 0, 1);
            barSprite = renderer.newDrawDesc(0, 0, 5, 1, 2, 0, -1, 0);
            barUnit[16] = 0;
            debugMessage = "Load init";
        }
        else { if (barUnit[16] <= energy) {
            barUnit[16] += ResourceReader.nextInt(5);
        }
        renderer.drawAndAdvance(g, barUnit);
        }
    }

    private void drawLowerBar(Graphics g) {
        renderer.drawAndAdvance(g, helpSprite);
        if (dialogUnit != null) drawHudOverlay(g);
    }

    private void drawHudOverlay(Graphics g) {
        renderer.drawAndAdvance(g, dialogUnit);
        if (captionSprite != null) renderer.drawAndAdvance(g, captionSprite);
    }

    private void drawNumber(Graphics g, int value, int x, int y) {
        String s = "" + value;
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
        for (int z = 0; z < list[10] && z + list[11] < lines.length; z++) {
            if (highlight && list[0] == z + list[11]) {
                renderer.setClip(left + 2, y, width, 1 + (grid[3]));
                PhoneAnimation.drawFillRect(g, left + 2, y, width, 1 + (grid[3]), 2829099);
                renderer.setClip(left, y - 2, width, 1 + (grid[3]));
                PhoneAnimation.drawFillRect(g, left, y - 2, width, 1 + (grid[3]), 6710835);
                renderer.setClip(0,0,176,204);
                renderer.drawStringEffect(g, lines[z + list[11]], x, y, fontId, color, borderColor, style, 20);
            } else
                renderer.drawStringEffect(g, lines[z + list[11]], x, y, fontId, color, borderColor, style, 20);
            y += list[5];
        }
    }

    private void drawClippedText(int[] list, String[] lines, Graphics g, int x, int y, int offsetX, int offsetY, int width,
                                int height, int fontId, int color, int borderColor, int style, int spacing) {
        g.setClip(x + offsetX, y + offsetY, width, height);
        renderer.drawStringLines(g, lines, list[0], list[1], width, height, 0, -1, fontId, color, borderColor, style, spacing);
        g.setClip(0, 0, 176, 204);
    }

    private void drawWorldLayers(Graphics g) {
        g.setClip(0, 0, 176, 204);
        mapManager.drawMap(g, 0, 0);
        if (dragging && markers != null) {
            for (int i = 0; i < markers.size(); i++) {
                int loc[] = (int[]) markers.elementAt(i);
                drawCursor(g, loc[0], loc[1], 0);
            }
        }
        if (cancelled && notesList != null) {
            for (int i = 0; i < notesList.size(); i++) {
                int loc[] = (int[]) notesList.elementAt(i);
                drawCursor(g, loc[0], loc[1], 2);
            }
        }
        if (sprites != null) {
            short[] sprite;
            int i;
            for (i = sprites.size() - 1; i >= 0; i--) {
                sprite = (short[]) sprites.elementAt(i);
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
            for (i = lastSlot - 1; i >= 0; i--) {
                sprite = (short[]) sprites.elementAt(activeIds[i]);
                if (sprite[31] == 19 || sprite[31] == 26) continue;
                renderer.drawFrameAt(g, sprite, -mapManager.offset[0], -mapManager.offset[1]);
                if (debugEnabled) drawNumber(g, sprite[48], sprite[1] - mapManager.offset[0], sprite[2] - mapManager.offset[1]);
            }
        }
        if (alive) renderer.drawFrameAt(g, cursor, -mapManager.offset[0], -mapManager.offset[1]);
        if (pendingDone) renderer.drawFrameAt(g, enemyStats, -mapManager.offset[0], -mapManager.offset[1]);
        if (attackPending) renderer.drawFrameAt(g, cursorRow, -mapManager.offset[0], -mapManager.offset[1]);
        if (frames != null) {
            int t;
            for (t = 0; t < frames.length && PhoneAnimation.isNodeDone(frames[t]); t++) {}
            renderer.drawFrameAt(g, frames[t], -mapManager.offset[0], -mapManager.offset[1]);
            if (t == frames.length -1 && PhoneAnimation.isNodeDone(frames[t])) {
                frames = null;
            }
        }
        if (endTurnPending && frames == null && eventList != null) {
            for (int i = eventList.size()-1; i >= 0; i--) {
                short[][] chain = (short[][]) eventList.elementAt(i);
                int t;
                // Skip the finished steps of the chain; stop at the first empty or running one
                for (t = 0; t < chain.length; t++) {
                    if (chain[t] == null || !PhoneAnimation.isNodeDone(chain[t]))
                        break;
                }
                if (t < chain.length && chain[t] != null) {
                    renderer.drawFrameAt(g, chain[t], -mapManager.offset[0], -mapManager.offset[1]);
                } else {
                    eventList.removeElement(chain);
                }
            }
        }
        if (effects != null) {
            renderer.drawFrameAt(g, effects, -mapManager.offset[0], -mapManager.offset[1]);
        }
        renderer.drawAndAdvance(g, hudLayer);
        if (hoverTarget != null) renderer.drawAndAdvance(g, hoverTarget);
        if (threatZone != null) {
            renderer.drawFrameAt(g, threatZone, -mapManager.offset[0], -mapManager.offset[1]);
            if (PhoneAnimation.isNodeDone(threatZone)) {
                threatZone = null;
                endTurnPending = true;
            }
        } else if (!endTurnPending && activeUnit != null) {
            renderer.drawAndAdvance(g, activeUnit);
        }
        if (endPoint != null) renderer.drawAndAdvance(g, endPoint);
        if (dialogUnit != null) drawHudOverlay(g);
        if (captionSprite != null) renderer.drawAndAdvance(g, captionSprite);
    }

    private void drawBackdrop(Graphics g) {
        renderer.drawAndAdvance(g, backdrop);
        if (animData != null) renderer.drawAndAdvance(g, animData);
        renderer.drawAndAdvance(g, hudLayer);
        if (captionSprite != null) renderer.drawAndAdvance(g, captionSprite);
    }

    private void buildSpriteList() {
        if (itemList != null) itemList.removeAllElements();
        else itemList = new Vector();
        short[] hero = (short[]) sprites.elementAt(0);
        if (hero[43] <= 0) hero[43] = 1;
        if (hero[44] + hero[45] + hero[46] == 0) {
            hero[44] = 1;
            hero[45] = 1;
            hero[46] = 1;
        }
        short[] sprite = createMoveSprite((short) 7, (short) 1, 5);
        System.arraycopy(hero, 38, sprite, 38, sprite.length - 37 - 1);
        itemList.addElement(sprite);
        for (int i = 1; i < lastSlot; i++) {
            hero = (short[]) sprites.elementAt(activeIds[i]);
            if (!checkDead(hero, true)) {
                hero[31] = 5;
                short[] data = copyUnit(hero);
                itemList.addElement(data);
            }
        }
        if (debugEnabled) {
            debugMessage = "REBACK HERO" + itemList.size();
        }
    }

    private void readArrayElement(DataInputStream dis, int type, Object root, int row, int col) {
        try {
            if (type == TYPE_BYTE_2D) {
                ((byte[][]) root)[row][col] = dis.readByte();
            } else if (type == scrollY2) {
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
        int index = text.indexOf(target);
        if (index != -1) {
            text = text.substring(0, index) + replacement + text.substring(index + target.length());
        }
        return text;
    }

    private void updateHeroStats() {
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
        if (levelKey == null) {
            done = this.stageTime;
            total = this.currentBlock;
        } else {
            // levelKey has the form "done/total"
            done = Integer.parseInt(levelKey.substring(0, levelKey.indexOf("/")));
            total = Integer.parseInt(levelKey.substring(levelKey.indexOf("/") + 1));
        }
        int[] header = {budget, chapter, this.stageTime, this.currentBlock, heroState,
                sprites == null ? -1 : sprites.indexOf(activeSprite), lastSlot, enemyPhaseEnd, keys, aliveCount,
                coins, endCode, lastCursor, done, total, bonusIndex};
        boolean ok = writeArray(out, header, header.length, 0, header.length - 1, null);
        if (slot == 3) {
            ok = ok & writeArray(out, activeIds, activeIds.length, 0, activeIds.length - 1, null)
                    & writeArray2D(out, sprites, sprites.size(), 0, sprites.size() - 1, 0, -1, null);
        } else {
            ok = ok & writeArray2D(out, itemList, itemList.size(), 0, itemList.size() - 1, 0, -1, null);
        }
        ok = ok & writeArray2D(out, dialogs, dialogs.size(), 0, dialogs.size() - 1, 0, -1, null)
                & writeArray2D(out, notes, notes.size(), 0, notes.size() - 1, 0, -1, null)
                & writeArray2D(out, actionRows, actionRows.length, 0, actionRows.length - 1, 0, -1, null)
                & writeArray2D(out, linkStates, linkStates.length, 0, linkStates.length - 1, 0, -1, null)
                & writeArray(out, currentUnit, currentUnit.length, 0, currentUnit.length - 1, null);
        ResourceReader.saveRecord("SAVED" + slot, bytes.toByteArray());
        recordName = ResourceReader.setIntField(recordName, 40 + slot, slot + 1);
        recordName = ResourceReader.setStringField(recordName, 50 + slot, label);
        ResourceReader.saveSettings(recordName);
        if (debugEnabled) {
            debugMessage = "SAVE GAME=" + ok;
        }
        return ok;
    }

    private boolean writeArray(DataOutputStream out, Object array, int length, int from, int to, int[] extra) {
        int type = typeTagOf(array);
        try {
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
                } else if (type == scrollX2) {
                    out.writeShort(((short[]) array)[idx]);
                } else if (type == TYPE_INT) {
                    out.writeInt(((int[]) array)[idx]);
                }
            }
            if (type == delay) {
                byte[] data = ((String) array).getBytes();
                out.writeInt(data.length);
                out.write(data, 0, data.length);
                return true;
            }
            if (extra != null) {
                for (int idx = 0; idx < extra.length; idx++) {
                    if (type == TYPE_BYTE) {
                        out.writeByte(((byte[]) array)[extra[idx]]);
                    } else if (type == scrollX2) {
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
        if (unit[30] != 2) {
            if (unit[31] == 26 && --unit[42] <= chapter) {
                unit[31] = 19;
            }
        } else if (unit[20] == 6 && activeSprite[31] != 19) {
            // Hit every unit in the 3x3 area around the acting unit
            int left = activeSprite[21] - 1;
            int top = activeSprite[22] - 1;
            for (int dx = 0; dx <= 2; dx++) {
                for (int dy = 0; dy <= 2; dy++) {
                    int index;
                    if ((index = findSprite((short[]) null, left + dx, top + dy, 0)) != -1
                            && index != sprites.indexOf(activeSprite)
                            && ((short[]) sprites.elementAt(index))[30] != 2) {
                        useWeapon(activeSprite, (short[]) sprites.elementAt(index));
                    }
                }
            }
            endTurnPending = true;
        }
        switch (endCode) {
            case 1:
                if (chapter == 6) {
                    endKind = 1;
                    blocked = true;
                    return;
                }
                if (chapter == 12) {
                    endKind = 2;
                    blocked = true;
                    return;
                }
                break;
            case 3:
                if (chapter == 10) {
                    endKind = 1;
                    blocked = true;
                    return;
                }
                break;
            case 6:
                if (!busy && allDone(0)) {
                    for (int i = sprites.size() - 1; i >= 0; i--) {
                        short[] other = (short[]) sprites.elementAt(i);
                        if (other[30] == 0 && other[33] == 1 && (checkDead(other, true) || other[31] != 19)) {
                            busy = true;
                            return;
                        }
                    }
                    endKind = 1;
                    blocked = true;
                    busy = true;
                    return;
                }
                break;
            case 10:
                if (chapter == 5) {
                    triggerEvent(9, 0);
                    return;
                }
                if (chapter == 10) {
                    triggerEvent(9, 1);
                    return;
                }
                if (chapter == 15) {
                    triggerEvent(9, 2);
                    return;
                }
                if (chapter == 20) {
                    endKind = 3;
                    blocked = true;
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
                if (chapter == 8) {
                    triggerEvent(9, 1);
                    return;
                }
                if (chapter == 15) {
                    triggerEvent(9, 2);
                    return;
                }
                break;
            case 19:
                if (chapter == 20) {
                    endKind = 1;
                    blocked = true;
                    return;
                }
                break;
            case 20:
                if (chapter == 30) {
                    endKind = 1;
                    blocked = true;
                    return;
                }
                break;
            default:
                break;
        }
    }

    private boolean isStageOver(int stageId) {
        short[] hero = (short[]) sprites.elementAt(0);
        if (hero[31] != 19 && hero[31] != 26) {
            switch (stageId) {
                case 7:
                    if (chapter >= 25) {
                        return true;
                    }
                    break;
                case 12:
                case 19:
                    if (chapter >= 30) {
                        return true;
                    }
                    break;
                case 22:
                    if (chapter >= 20) {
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
        if (!busy3 && !finished) {
            finishLoad();
            runState();
            return;
        }
        endPoint = renderer.newDrawDesc(0, 0, 37, finished ? 0 : 1, 1, 0, -1, 0);
    }

    private void updateScrollLimits(short[] unit) {
        allowEast = true;
        allowWest = true;
        allowNorth = true;
        allowSouth = true;
        if (unit[1] < 84 || unit[1] > mapManager.mapSize[0] - 84) {
            allowNorth = false;
            allowSouth = false;
        }
        if (unit[2] < 98 || unit[2] > mapManager.mapSize[1] - 84) {
            allowWest = false;
            allowEast = false;
        }
    }

  private final boolean canAct() {
    if (blocked) {
      return false;
    } else {
      if (coins < aliveCount && !allPlaced()) {
        return false;
      }
    }
    return true;
  }

  // Advances the state machine of the sprite whose turn it is; its state is kept in so[36].
  private final void runState() throws Exception {
    if (busy2) {
      return;
    }
    short[] so = (short[]) sprites.elementAt(lastCursor);
    if (actionCount == 0) {
      return;
    }
    showTarget = true;
    if (so[30] == 1) {
      currentSprite = so;
      phase = 1;
      needsRedraw2 = false;
    } else if (so[30] == 0) {
      phase = 0;
      needsRedraw2 = false;
    } else {
      phase = 2;
    }
    if (so[31] == 19 || so[31] == 7 || so[31] == 26) {
      so[36] = 4;
    }
    switch (so[36]) {
    case 0:
      dragging = true;
      markers = floodReachable(so, so[21], so[22], getExpOf(so), true, false, false);
      cellFlags = markReachable(so, getExpOf(so), markers);
      cursorPos[0] = so[21];
      cursorPos[1] = so[22];
      if (so[30] == 1) {
        so[36] = 7;
        so[34] = 11;
        cursor[34] = 11;
        enemyStats[34] = 11;
        return;
      } else {
        if (so[31] == 13) {
          so[36] = 16;
          return;
        }
      }
      so[36] = 8;
      return;
    case 1:
      boolean starting = isStarting();
      pathResult = findPath(so, so[21], so[22], cursorTarget[0], cursorTarget[1], 300, true, true, starting);
      if (pathResult == null) {
        if (actionType2 == 1 || actionType2 == 2 || actionType2 == 3 || actionType2 == 6 || actionType2 == 5 || actionType2 == 7) {
          so[36] = 3;
        } else if (actionType2 == 8) {
          so[36] = 11;
        } else if (actionType2 == 9) {
          so[36] = 15;
        } else {
          so[36] = 4;
        }
        return;
      }
      tracePath(so, pathResult, cellFlags, needsRedraw2);
      if (moveSteps2 != null && moveSteps2.size() > 0) {
        moveSteps2.elementAt(0);
      }
      so[36] = 2;
      return;
    case 2:
      if (so[31] == 25) {
        showTarget = false;
      }
      if (so[31] == 21) {
        so[36] = 4;
        return;
      }
      if (!followPath(so, 8, 8, moveSteps2, showTarget, true)) {
        int i = 1;
        if (so[31] == 13 && ((i = findSprite(so, so[21], so[22], 0)) != -1)) {
          useWeapon(activeSprite, (short[]) sprites.elementAt(i));
          endTurnPending = true;
          return;
        }
        break;
      }
      so[35] = 0;
      dragging = false;
      if ((so[21] == cursorTarget[0] && so[22] == cursorTarget[1]) || so[30] != 0) {
        if (actionType2 == 1 || actionType2 == 2 || actionType2 == 3 || actionType2 == 6 || actionType2 == 5 || actionType2 == 7) {
          so[36] = 3;// waiting for ensuring attack
        } else if (actionType2 == 8) {
          so[36] = 11;
        } else if (actionType2 == 9) {
          so[36] = 15;
        } else {
          if (so[31] == 13) {
            endTurnPending = true;
          }
          so[36] = 4;
        }
      } else {
        so[36] = 15;
      }
      return;
    case 3:
      if (so[31] == 21 && so[20] != 4) {
        so[36] = 4;
        return;
      }
      // waiting for ensuring attack
      if (!actionStarted) {
        dragging = false;
        actionStarted = true;
        if (actionType2 == 1) {
          actionCodes = new int[] {
              1, 20, 2 };
        } else if (actionType2 == 2) {
          actionCodes = new int[] {
              0, 20, 3, 1, 20, 4 };
        } else if (actionType2 == 3) {
          actionCodes = new int[] {
              1, 20, 5 };
        } else if (actionType2 == 6) {
          actionCodes = new int[] {
              1, 20, 0 };
        } else if (actionType2 == 7) {
          actionCodes = new int[] {
              1, 20, 1 };
        } else if (actionType2 == 5) {
          actionCodes = new int[] {
              1, 20, 0 };
        }
        buildImageList(actionCodes);
        return;
      }
      if (frames == null) {
        // here,start attack
        if (defaultSprite[38] == 22 && ResourceReader.nextInt(100) < 30) {
        } else {
          if (actionType2 == 1) {
            exchangeDamage(activeSprite, defaultSprite);
          } else if (actionType2 == 2) {
            strikeTarget(activeSprite, defaultSprite);
          } else if (actionType2 == 3) {
            strikeRanged(activeSprite, defaultSprite);
            activeSprite[47]--;
          } else if (actionType2 == 5) {
            transferCrew(activeSprite, defaultSprite);
            activeSprite[47]--;
          } else if (actionType2 == 6) {
            transferAmmo(activeSprite, defaultSprite);
            activeSprite[47]--;
          } else if (actionType2 == 7) {
            restoreStats(activeSprite, defaultSprite);
            activeSprite[47]--;
          }
        }
        so[36] = 4;
        checkDead(activeSprite, false);
        checkDead(defaultSprite, false);
        return;
      }
      break;
    case 4:
      beginTurn(so);
      break;
    case 6:
      if (!checkMovement(false)) {
        if (so[31] == 0) {
          so[36] = 4;
          return;
        }
        if (so[30] == 0 && so[31] == 21) {
          if (hasNearbySprite(so, 4, 4)) {
            so[31] = 9;
            so[36] = 0;
            return;
          } else {
            so[36] = 8;
            return;
          }
        } else if (so[30] == 0 && so[31] == 23) {
          return;
        } else if (so[30] == 2 && so[31] == 13) {
          markers = null;
          cellFlags = null;
          so[36] = 16;
          return;
        } else if (so[30] == 2 && so[31] == 25) {
          markers = null;
          cellFlags = null;
          so[36] = 17;
          return;
        } else {
          if (turnPhase == 0) {
            so[36] = 0;
            return;
          } else if (turnPhase == 1) {
            so[36] = 7;
            return;
          }
        }
      }
      break;
    case 7:
      tickUnit(so);
      return;
    case 8:
      actionType2 = -1;
      so[36] = -1;
      defaultSprite = null;
      cursorTarget = null;
      costMoves[0] = -1;
      attackerArr[0] = -1;
      costMoves[2] = -1;
      attackerArr[2] = -1;
      costMoves[1] = -1;
      attackerArr[1] = -1;
      attackedFlags[0] = false;
      attackedFlags[2] = false;
      attackedFlags[1] = false;
      crossBlockedFlags[0] = false;
      crossBlockedFlags[1] = false;
      crossBlockedFlags[2] = false;
      actionStarted = false;
      if (activeSprite[20] == 4) {
        runStrategyTree(branchTwo);
      } else {
        runStrategyTree(branchOne);
      }

      so[36] = 1;
      return;
    case 15:
      if (so[20] == 4) {
        so[36] = 4;
        return;
      }
      int[] array6 = {
          0, 1, 2 };
      int[] array22 = {
          3, 2, 1 };
      int[] array23 = new int[3];
      int isplaced2 = 0;
      int indexier2 = 0;
      for (int j = 0; j < array6.length; j++) {
        if ((pickAttackTarget(activeSprite, array6[j], 1))) {
          isplaced2++;
          array23[j] = 1;
        }
      }
      if ((isplaced2) > 0) {
        // slots that can act, picked from at random
        int[] moveIndxi = new int[(isplaced2)];
        for (int i = 0; i < 3; i++) {
          if (array23[i] == 1) {
            moveIndxi[indexier2] = array6[i];
            indexier2++;
          }
        }
        int j = ResourceReader.nextInt((isplaced2));
        actionType2 = array22[moveIndxi[j]];
        defaultSprite = (short[]) sprites.elementAt(attackerArr[moveIndxi[j]]);
        so[36] = 3;
        return;
      } else {
        so[36] = 4;
        return;
      }
    case 16:
      randomizeCursor(so);
      while (cursorTarget[0] < 0 || cursorTarget[0] >= mapManager.gridCountX || cursorTarget[1] < 0 || cursorTarget[1] >= mapManager.gridCountY) {
        randomizeCursor(so);
      }
      so[36] = 1;
      actionType2 = -1;
      needsRedraw2 = true;
      return;
    case 17:
      randomizeCursor(so);
      while (cursorTarget[0] < 0 || cursorTarget[0] >= mapManager.gridCountX || cursorTarget[1] < 0 || cursorTarget[1] >= mapManager.gridCountY) {
        randomizeCursor(so);
      }
      so[36] = 1;
      actionType2 = -1;
      return;
    }
  }

  private final void finishLoad() {
    if (busy2) {
      advanceTurn();
      activeSprite = (short[]) sprites.elementAt(lastCursor);
      setScrollTarget(activeSprite);
      turnPhase = 0;
      busy2 = false;
    }
  }

  // t[0] is the position, t[11] the first visible entry, t[10] the visible count
  private final static boolean stepForward(int[] t) {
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
    for (int i = 0; i < activeIds.length; i++) {
      if (activeIds[i] >= 0) {
        short[] sprite;
        (sprite = (short[]) sprites.elementAt(activeIds[i]))[37] = -1;
        setTurnAction(sprite, 1, 2);
      }
    }
  }

  private final static void setSlot(int slot, int value) {
    if (slot == -1) {
      return;
    }
    SLOT_TABLE[slot] = value;
  }

  // The matrix is centred: r and c are offsets from its middle cell.
  private static boolean setCell(boolean[][] matrix, int r, int c, boolean flag) {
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
    sprite[21] = (short) col;
    sprite[22] = (short) row;
    sprite[23] = (short) limitX;
    sprite[24] = (short) limitY;
    sprite[1] = (short) (sprite[21] * GameMapManager.cellSize[0] + sprite[23]);
    sprite[2] = (short) (sprite[22] * GameMapManager.cellSize[1] + sprite[24]);
  }

  private final boolean checkClear(int flag) {
    effects2 = new Vector();
    for (int i = 0; i <= enemyPhaseEnd; i++) {
      short[] sprite;
      if ((sprite = (short[]) sprites.elementAt(i))[30] == 0 && sprite[31] == 19 && sprite[33] == flag) {
        if (!checkDead(sprite, true)) {
          moveSprite(sprite, (short) 9);
          return false;
        }
      }
    }
    return true;
  }

  private final void moveSprite(short[] sprite, short state2) {
    int offset = 1;
    if (findSprite((short[]) null, sprite[21], sprite[22], 0) != -1) {
      // search ever wider rings until a free cell is found
      int[] next = findFreeNeighbor(sprite[21], sprite[22], offset);
      while (next == null) {
        next = findFreeNeighbor(sprite[21], sprite[22], ++offset);
      }
      sprite[31] = state2;
      sprite[21] = (short) next[0];
      sprite[22] = (short) next[1];
      sprite[1] = (short) (sprite[21] * GameMapManager.cellSize[0] + sprite[23]);
      sprite[2] = (short) (sprite[22] * GameMapManager.cellSize[1] + sprite[24]);
      sprite[1] = (short) (sprite[1]);
      sprite[2] = (short) (sprite[2]);
      effects2 = null;
    } else {
      sprite[31] = state2;
    }
    if (debugEnabled) {
      debugMessage = new StringBuffer().append("Show Sprite:").append(sprite[32]).toString();
    }
    setScrollTarget(sprite);
    checkMovement(true);
  }

  private final void stopIfBlocked(short[] sprite) {
    if (sprite[34] == 0) {
      if (!tryPush(sprite, 8, 8)) {
        sprite[34] = 1;
      }
    }
  }

  private final boolean tryPush(short[] sprite, int forceStepX, int forceStepY) {
    int dx = sprite[28] - sprite[26];
    int dy = sprite[29] - sprite[27];
    if (dx != 0 && dy != 0) {
      return false;
    }
    if (dx > 0) {
      if (sprite[21] <= sprite[26] + dx) {
        if (sprite[22] == sprite[27]) {
          if (sprite[21] == sprite[26] + dx && sprite[23] >= limitX) {
            return false;
          }
          if (sprite[21] == sprite[26] + dx && (limitX - sprite[23]) < forceStepX) {
            sendMoveCommand(limitX - sprite[23], 0);
            advancePosition(sprite, limitX - sprite[23], 0);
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
          if (sprite[21] == sprite[26] + dx && sprite[23] <= limitX) {
            return false;
          }
          if (sprite[21] == sprite[26] + dx && (sprite[23] - limitX) < forceStepX) {
            updateScrollLimits(sprite);
            sendMoveCommand(limitX - sprite[23], 0);
            advancePosition(sprite, limitX - sprite[23], 0);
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
          if (sprite[22] == sprite[27] + dy && sprite[24] >= limitY) {
            return false;
          }
          if (sprite[22] == sprite[27] + dy && (limitY - sprite[24]) < forceStepY) {
            updateScrollLimits(sprite);
            sendMoveCommand(0, limitY - sprite[24]);
            advancePosition(sprite, 0, limitY - sprite[24]);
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
        if (sprite[22] == sprite[27] - dy && sprite[24] < limitY) {
          return false;
        }
        if (sprite[22] == sprite[27] + dy && (sprite[24] - limitY) < forceStepY) {
          updateScrollLimits(sprite);
          sendMoveCommand(0, limitY - sprite[24]);
          advancePosition(sprite, 0, limitY - sprite[24]);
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
    try {
      if (GameSettings.gameState == 1)
        ;
      else {
        if (!paused) {
          if (GameSettings.gameState == 9)
          {
            if (currentUnit[16] == 0) {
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
    applyItem(sprite, true);
    return true;
  }

  // ///////////////////////////////////////////////////////
  // game data format
  // ///////////////////////////////////////////////////////

  private final void writeEntry(DataOutputStream dos, int type, Object data, int idx, int subIdx) {
    try {
      if (type == TYPE_BYTE_2D) {
        dos.writeByte(((byte[][]) data)[idx][subIdx]);
      } else if (type == scrollY2) {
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
    try {
      Object arr = null;
      if (type == TYPE_BYTE_2D) {
        arr = ((byte[][]) data)[idx];
      } else if (type == scrollY2) {
        arr = ((short[][]) data)[idx];
      } else if (type == TYPE_INT_2D) {
        arr = ((int[][]) data)[idx];
      } else if (type == TYPE_VECTOR) {
        arr = ((Vector) data).elementAt(idx);
      }
      if (arr == null) {
        dos.writeInt(-1);
      } else {
        dos.writeInt(idx);
        if (type == TYPE_BYTE_2D) {
          dos.writeByte(((byte[]) arr).length);
        } else if (type == scrollY2) {
          dos.writeInt(((short[]) arr).length);
        } else if (type == TYPE_INT_2D) {
          dos.writeInt(((int[]) arr).length);
        } else if (type == TYPE_VECTOR) {
          dos.writeInt(((short[]) arr).length);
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
        if (endPoint != null) {
            if (PhoneAnimation.isNodeDone(endPoint)) {
                if (finished) {
                    actionRows[endCode][0] = 1;
                    bottomLayer = renderer.newDrawDesc(0, 0, 3, 2, 1, 0, -1, 0);
                }
                buildSpriteList();
                releaseSprites();
                resetLevel(false);
            }
            return;
        }
        if (captionSprite != null) {
            if (!captionDone) {
                updatePrompt();
                return;
            }
            // yes: the unit ends its action where it is
            captionSprite = null;
            attackPending = false;
        }
        if (dialogUnit != null) {
            processPendingEvent();
            return;
        }
        if (activeUnit != null && --activeUnit[16] < 0) {
            activeUnit = null;
        }
        if (blocked) {
            blocked = false;
            triggerEvent(9, endKind);
        }
        handleTurnInput();
        autoWalk(cursor, 6, null, 0, 0);
        autoWalk(enemyStats, 6, visited, cursorPos[0], cursorPos[1]);
        if (phase == 1 && !busy2 && !alive && !attackPending && !cancelled && !dragging && frames == null) {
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
        autoWalk(unit, 6, cellFlags, cursorPos[0], cursorPos[1]);
    }

    // Puts the player's fleet into the battle: the flagship takes the place of the map's first unit, the others come beside it.
    private void initSprites() {
        short[] hero = (short[]) sprites.elementAt(0);
        System.arraycopy((short[]) itemList.elementAt(0), 38, hero, 38, hero.length - 38);
        for (int i = 1; i < itemList.size(); i++) {
            short[] ship = copyUnit((short[]) itemList.elementAt(i));
            placeBeside(hero, ship);
            ship[32] = (short) sprites.size();
            activeIds[lastSlot++] = ship[32];
            sprites.addElement(ship);
        }
    }

    // The unit shows that it has acted (page 2) or is ready again (page 1).
    private void setTurnAction(short[] unit, int page, int direction) {
        renderer.changeDrawDescPage(unit, page, direction, 0, -1, 0);
    }

    // A new round of a side begins, with its music.
    private void setTurnState(int side, int track) {
        phase = side;
        playTrack(track);
    }

    // Wakes the hidden units of a team one by one, each brought into view; checkClear gives them state 9, the only one that is asked for.
    private void triggerEvent(int state, int team) {
        while (!checkClear(team)) {
        }
    }

    // The destination cursor shows the type of the chosen port: hostile, own or shop.
    private void setLinkIndex(int portType) {
        renderer.changeDrawDescPage(bgNear, 5, 0, portType, portType, 0);
    }

    // A new month: every raid route comes a month closer to its raid.
    private void advanceBlock() {
        for (int i = 0; i < linkStates.length; i++) {
            linkStates[i][0]++;
        }
    }

    // Keys typed on the title while the input is open after the 0 key.
    private void appendInput(String key) {
        if (tick != 0) {
            hintText += key;
        }
    }

    // Scrolls the view one step toward the target that setScrollTarget chose; false once it is there.
    private boolean checkHorizontal() {
        int step = scrollStep(cellX, subX, 3, 2);
        if (cellX != 0) {
            cellX -= step / 20;
        } else {
            subX = 0;
        }
        return step != 0;
    }

    private boolean checkVertical() {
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
        int step = steps != 0 ? (steps > 0 ? 20 : -20) : rest;
        if (step != 0) {
            mapManager.moveAxis(Math.abs(step), step > 0 ? forward : backward);
        }
        return step;
    }

    // A unit that does not stand on open sea may cross land to get out.
    private boolean isStarting() {
        return isBlocked(activeSprite[21], activeSprite[22]);
    }

    // The cross of commands closes; the next one opens on its first choice.
    private void clearSelection() {
        menuChoice = 1;
    }

    // The help book: confirm opens the chosen entry of a directory, back goes up a level and closes at the top.
    private void closeMenu(boolean confirmed) {
        if (confirmed) {
            if (bookType == 0) {
                bookLines = null;
                int entry = nameLayout[0];
                int target = bookDirectors[bookIndex][entry];
                openHelp(entry, bookIndex, target < 0 ? renderer.stringTables[-target][entry] : "", bookPath);
            }
            return;
        }
        String parent = bookPath.substring(0, bookPath.lastIndexOf('/'));
        if (parent.lastIndexOf('/') > 0) {
            selectRoute(parent);
        } else {
            battleState = null;
            bookLines = null;
            nameLayout = null;
        }
    }

    // A unit of behaviour 3 withdraws from the battle.
    private void performSpecialAction(short[] unit) {
        finishTurn(unit);
    }

    // The dialog box takes the keys; a prompt over it is answered first.
    private void processPendingEvent() {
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
        checkClearance(1);
    }

    // The port shop: up/down change the category, left/right go through it, fire buys, the right soft key leaves.
    private void runUnlock() {
        if (captionSprite != null) {
            updatePrompt();
            return;
        }
        int category = animData[4] % 7;
        if (isKeyPressed(17)) {
            clearCaches();
            resetLevel(false);
        } else if (isKeyPressed(13)) {
            selectItem(category, category % 3 + 1);
        } else if (isKeyPressed(12)) {
            selectItem(category, (category + 1) % 3 + 1);
        } else if (category == 3) {
            selectNextUnit();
            if (isKeyPressed(16) && spareStats != null) {
                buyGoods(spareStats);
            }
        } else if (category != 0) {
            Vector goods = category == 1 ? dialogs : notes;
            if (isKeyPressed(15)) {
                selectIndex = (selectIndex + 1) % goods.size();
                hintLayout = null;
            } else if (isKeyPressed(14)) {
                selectIndex = (selectIndex + goods.size() - 1) % goods.size();
                hintLayout = null;
            }
            short[] offer = goods.size() == 0 ? null : (short[]) goods.elementAt(selectIndex);
            if (category == 1) {
                cardUnit = offer;
                if (isKeyPressed(16) && offer != null) {
                    buyGoods(offer);
                }
            } else {
                spareStats = offer;
            }
        }
    }

    // Pays for a ship, which joins the fleet, or for an item, which the chosen ship of the fleet carries from now on.
    private void buyGoods(short[] offer) {
        if (budget < offer[2] || offer == cardUnit && itemList.size() >= activeIds.length) {
            setCaption(8, renderer.stringTables[11][budget < offer[2] ? 3 : 0]);
            return;
        }
        budget -= offer[2];
        if (offer == cardUnit) {
            itemList.addElement(createMoveSprite(offer[0], offer[1], MOVE_TABLE[offer[0] - 7]));
            dialogs.removeElement(offer);
            selectIndex = 0;
            cardUnit = dialogs.size() == 0 ? null : (short[]) dialogs.elementAt(0);
            hintLayout = null;
        } else {
            applyItem(focusUnit, false);
            focusUnit[38] = offer[0];
            applyItem(focusUnit, true);
            notes.removeElement(offer);
            spareStats = null;
        }
    }
}
