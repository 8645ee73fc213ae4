import java.util.Vector;

import cylalio.game.gmm.direct.GameMapManager;
import cylalio.mobile.Tools;
import cylalio.mobile.moto.v3.GameSettings;

/**
 * The main gameplay screen.
 */
public final class GameScreen extends BaseScreen {

    short[]                 activeIds;
    int[][]                 counts;
    boolean[][]             visited;
    static final short[]    DEFAULT_ARRAY;
    int                     frameIndex;
    int                     frameCount;
    int                     itemIndex;
    int                     lineOffset;
    int                     menuIndex;
    static String           debugMessage;
    static boolean          DEBUG_SWITCH = false;
    static final short[]    bonusTable;
    static final short[]    bonusTable2;
    int                     turnCount;
    int[]                   cellSize;
    Vector                  sprites;
    Vector                  effects2;
    int                     paintOffsetY;
    int                     paintOffsetX;
    static int              limitY;
    static int              limitX;
    int                     selectedIndex;
    short[]                 attackTemplate;
    short[]                 captionSprite;
    String                  caption;
    short[]                 card;
    Renderer                renderer;
    short[][]               bookDirectors;
    short[]                 endCode;
    static final short[][]  LEVEL_TABLE;
    static final short[][]  propTable;
    static final short[]    portMapIds;
    static final short[][]  FRAME_TABLE;
    int[]                   actionCodes;
    static final short[][]  ROUTE_TABLE;
    int[][]                 frameTable2;
    String[]                hintTexts;
    short[]                 enemyUnit;
    int                     delay;
    static final short[][]  goodsPool;
    short[]                 attackIcon;
    short[]                 backdrop;
    short[]                 animData;
    static final short[]    rewardTable;
    int[]                   slotValues;
    short[]                 focusItem;
    String                  recordName;
    int[]                   hintLayout;
    short[]                 currentUnit;
    short[]                 endPoint;
    short                   bookNodeNo;
    short[]                 enemyStats;
    short[]                 cursor;
    short[][]               frames;
    String[]                bookLines;
    short[]                 battleState;
    String                  bookPath;
    short                   bookType;
    boolean                 captionDone;
    int[][]                 cycleTable;
    private short[]         helpSprite;
    private short[][]       helpFrames;
    private static final int[] SLOT_TABLE;
    String                  shopKey;
    short[]                 focusUnit;
    short[]                 cardUnit;
    boolean                 selectPadHit;
    boolean                 allowNorth, allowSouth, allowWest, allowEast;
    boolean                 listReady;
    boolean                 busy;
    boolean                 isBusier;
    boolean                 actionStarted;
    boolean                 cancelled;
    boolean                 dragging;
    boolean                 attackPending;
    boolean                 pendingDone;
    boolean                 pendingAttack;
    boolean                 paused;
    boolean                 hintVisible;
    boolean                 finished;
    int                     operateType;
    int                     boxNo;
    int                     scrollOffset;
    int                     score;
    int                     pointCount;
    int                     eventId;
    int                     health;
    private static int      cacheSlot;
    int                     currentMapId;
    int                     camX = 0;
    int                     headCount;
    int                     enemyPhaseEnd;
    int                     keys;
    private static int      helpSlot;
    int                     commandTick;
    int                     coins;
    int                     mapNo;
    int                     selectIndex;
    int                     highlightIndex;
    int                     effectCount;
    int                     homePort;
    int                     clearNum;
    public short            bookPage;
    int                     roundNo;
    int                     level;
    short[][]               actionRows;
    short[][]               linkStates;
    short[][]               cellMap;
    short                   shopId;
    short                   stage;
    Vector                  extraSprites;
    Vector                  itemList;
    Vector                  eventList;
    public Vector           enemies, dialogs;
    Vector                  actionQueue;
    short[]                 bgFar, bgMid, bgNear;
    short[]                 dialogBox;
    String[]                dialogLines;
    int                     rowHeight;
    int                     titleWidth;
    short[]                 foreground;
    short[]                 hoverTarget;
    String[]                labels;
    short[]                 bottomLayer;

    private void resetLevel(boolean newGame) {
        setActive(true);
        paused = true;
        health = 100;
        actionQueue = null;
        extraSprites = null;
        scrollOffset = 0;
        bgFar = renderer.newDrawDesc(0, 0, 2, 0, 2, 0, -1, 0);
        bgMid = renderer.newDrawDesc(176, 0, 2, 1, 2, 0, -1, 0);
        bgNear = renderer.newDrawDesc(0, 0, 3, 5, 2, 0, -1, 0);

        if (newGame) {
            stage = 0;
            level = 719;
            mapNo = 4;
            score = 20;
            coins = 5000;
            // 渲染图层资源。
            if (ready) {
                System.gc();
                Runtime.getRuntime().gc();
                renderer.loadImages(BaseScreen.tileTable[4]);
            }
        } else {
            // 渲染图层资源。
            if (ready) {
                System.gc();
                Runtime.getRuntime().gc();
                renderer.loadImages(BaseScreen.tileTable[1]);
            }
            setStage(actionRows[stage][0]);
        }
        foreground = renderer.newDrawDesc(0, 0, 32, 4, 2, 0, -1, 0);
        
        titleWidth = font.stringWidth(renderer.stringTables[6][1]);
        rowHeight = font.getHeight() * 3;
        listReady = false;

        if(actionRows == null || newGame) {
            actionRows = buildTerrainTable();
        }
        cycleTable = getPortRoutes(stage);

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
        camX = -clampedXIndex(currentUnit);

        if(linkStates == null || newGame) {
            linkStates = new short[propTable.length][2];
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

        GameSettings.screenState = 9;
        if (DEBUG_SWITCH && ready) {
            System.out.println(Runtime.getRuntime().freeMemory() / 1024L);
        }
    }

    /**
     * 初始化一次不可变的数据。
     */
    private void initOnce() {
        buildBranchOne();
        initBranches();
        boxNo = -1;
        isBusier = true;
        paintOffsetX = 88;
        paintOffsetY = 102;
        cellSize[0] = GameMapManager.cellSize[0];
        cellSize[1] = GameMapManager.cellSize[1];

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

        clearNum = 0;
        pointCount = 0;
        headCount = 0;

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

            short[] data = createUnit(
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
                ++clearNum;
                data[37] = -1;
                for (j = 0; j < 6; ++j) {
                    if (activeIds[j] == -1) {
                        activeIds[j] = (short) sprites.size();
                        break;
                    }
                }
            } else if (data[30] == 0)  {
                ++headCount;
                enemyPhaseEnd = sprites.size();
            } else if (data[30] == 2) {
                if (data[20] == 6) {
                    renderer.changeDrawDescPage(data, 0, 1, 0, -1, 0);
                }

                keys = sprites.size();
            }

            if (data[30] != 2) {
                setLevel(data, data[39], true);
                data[42] = (short) moveCost(data);
                if (DEBUG_SWITCH) {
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
            bookNodeNo = 0;
        } else {
            bookNodeNo = bookDirectors[row][column];
            if (bookNodeNo >= 0) {
                renderer.changeDrawDescPage(battleState, bookNodeNo, 2, 0, -1, 0);
                bookType = 0;
            } else {
                renderer.stringTables[0][3] = title;
                renderer.changeDrawDescPage(battleState, 9, 2, 0, -1, 0);
                bookType = 1;
                if (bookNodeNo != -31) {
                    bookLines = new String[] {
                        renderer.stringTables[Math.abs(bookNodeNo) + 1][column],
                    };
                } else {
                    bookLines = renderer.stringTables[Math.abs(bookNodeNo)];
                }
            }

            bookPath = palette + "/" + bookNodeNo;
        }

        if (bookNodeNo == 10 || bookNodeNo == 11 || bookNodeNo == 12) {
            bookType = 1;
        }
        
        renderer.drawNodeByIndex(null, battleState, 0, 0, battleState[3], battleState[4], 0);

        if (DEBUG_SWITCH) {
            debugMessage = " BOOK PATH= " + bookPath;
            debugMessage = " Now Director: " + bookNodeNo + " Now Type:  " +
                (bookType == 1 ? "帮助项 " : "帮助目录");
        }
    }

    /**
     * 把 nextTarget 放到 toMove 附近最近的空位上。
     */
    private void stepPath(short[] toMove, short[] nextTarget) {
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
        GameSettings.screenState = 1;

        // 渲染图层资源。
        if (ready) {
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

        toggleDirection();
        countReadyItems();

        helpSlot = 0;
        cacheSlot = 0;

        rebuildQueues();

        tryClaimSlot(1);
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

    private void setTrack(int showbuff, int selectbuff) {
        if (dialogBox == null) {
            dialogBox = renderer.newDrawDesc(0, 0, 32, showbuff, -2, 0, -1, 0);
        } else {
            if (dialogBox[4] != showbuff) {
                renderer.changeDrawDescPage(dialogBox, showbuff, 2, 0, -1, 0);
            }
        }

        highlightIndex = 0;

        if (selectbuff < 0) {
            dialogLines = null;
            return;
        }

        renderer.stringTables[13][4] = replaceText(renderer.stringTables[13][4], "[SND]",  (isSoundEnabled() ? renderer.stringTables[5][4] : renderer.stringTables[5][5]));

        dialogLines = renderer.stringTables[selectbuff];
        commandTick = selectbuff;
        enemyUnit = null;
    }


    /**
     * 生成商品列表。
     */
    private void buildGoods(int val) {
        if (goodsPool[bookPage][0] != val) {
            for (int i = goodsPool.length - 1; i >= 0; --i) {
                if (goodsPool[i][0] == val) {
                    bookPage = (short) i;
                    break;
                }
            }
        }

        dialogs = null;

        enemies = new Vector();
        dialogs = new Vector();
        
        short[] newestData = null;

        for (int i = 0; i < 17; ++i) {
            newestData = new short[3];
            if (i < 12) {
                while (true) {
                    //种类确定
                    int type = i / 3;
                    newestData[0] = (short) (8 + type);
                    newestData[1] = (short) (Tools.random(goodsPool[bookPage][type + 1]) + 1);
                    // 价格[等级因子 * 常数]。
                    newestData[2] =
                            (short) (newestData[1] * newestData[1] * DEFAULT_ARRAY[type]);
                    
                    boolean add = true;
                    for (int j = enemies.size() - 1; j >= 0; --j) {
                        short[] thatData = (short[]) enemies.elementAt(j);
                        if (thatData[0] == newestData[0]
                            && thatData[1] == newestData[1])
                        {
                            add = false;
                            break;
                        }
                    }
                    
                    if (add) {
                        enemies.addElement(newestData);
                        break;
                    }
                }
            } else {
                int rate = goodsPool[bookPage][5];
                int curLevel = Tools.random(rate - 1) + 1;

                newestData[0] = (short) (LEVEL_TABLE[curLevel - 1][0]
                    + Tools.random(LEVEL_TABLE[curLevel][0] - LEVEL_TABLE[curLevel - 1][0]));
                newestData[1] = (short) curLevel;
                newestData[2] = LEVEL_TABLE[curLevel - 1][1];
                dialogs.addElement(newestData);
            }


            if (DEBUG_SWITCH) {
                debugMessage = "good[GOODS_PROP_TYPE]:" + newestData[0]
                        + " good[GOODS_PROP_LEVL]:" + newestData[1]
                        + "  good[GOODS_PROP_PRICE]:" + newestData[2]
                        ;
            }
        }

        if (DEBUG_SWITCH) {
            dialogs.removeAllElements();
            for(int i = 0; i < 24; ++i) {
                newestData = new short[3];
                newestData[0] = (short) i;
                newestData[2] = (short) i;
                dialogs.addElement(newestData);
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
            int word = Tools.readInt(recordName, 40 + i, -1);
            if (word <= 0) {
                hintTexts[i] = null;
                continue;
            }

            hintTexts[i] = Tools.readString(recordName, 50 + i, "--");
        }
    }

    /***
     * @param mapId 要加载的地图 ID。
     * @param keep true-只加载地图 false-同时创建精灵
     */
    private void startLevel(int mapId, boolean keep) {
        clearFlags();
        // 渲染图层资源。
        if (ready) {
            System.gc();
            Runtime.getRuntime().gc();
            renderer.loadImages(BaseScreen.tileTable[3]);
        }

        if (mapId != portMapIds[currentUnit[20]]) {
            currentMapId = -mapId;
            selectPadHit = true;
        } else {
            currentMapId = mapId;
            selectPadHit = false;
        }

        setActive(true);
        paused = true;
        health = 100;

        busy = false;
        endPoint = null;
        hintVisible = false;
        finished = false;
        hoverTarget = null;

        GameSettings.screenState = 2;

        pendingAttack = false;
        cursor = createUnit(10, 10,
                limitX, limitY, -1, -1, 1, 23, 2,
                -1,
                0);

        enemyStats = createUnit(10, 10,
                limitX, limitY, -1, -1, 18, 21, 2,
                -1,
                0);

        cursor[34] = 11;
        enemyStats[34] = 11;

        eventId = roundNo + Tools.random(3);

        eventList = new Vector();

        loadScene(mapId, keep);
        effectCount = 0;
        operateType = 1;
        selectNextTarget();
        isBusier = false;

        if (!keep) {
            roundNo = 1;
            pointCount = 0;

            card = renderer.newDrawDescSized(0, 0, 33, 10, 2, 0, -1, 0, 1);
            card[16] = 10;

            homePort = stage;

            showBook(1, 2);
        }

        if (DEBUG_SWITCH && ready) {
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

        pendingAttack = false;
        pendingDone = false;
    }

    /**
     * 准备商店界面。
     *
     * @param mapId 商店所在的地图Id
     */
    private void prepareShop(int mapId) {
        if (ready) {
            renderer.loadImages(BaseScreen.tileTable[2]);
        }

        String key = level + "/" + mapNo;
        if (enemies == null || enemies.size() == 0 || shopId != mapId || shopKey == null || !shopKey.equals(key)) {
            shopKey = key;
            buildGoods(mapId);
        }

        backdrop = renderer.newDrawDesc(0, 0, 4, 0, 2, 0, -1, 0);
        animData = renderer.newDrawDesc(0, 0, 34, 7, 1, 0, -1, 0);

        labels = null;

        GameSettings.screenState = 10;

        if (DEBUG_SWITCH && ready) {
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
            cardUnit = (short[]) enemies.elementAt(selectIndex);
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
        list.addElement(newPathNode(id, index));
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

            if (data[30] == 0 && !applyItem(data, true)) {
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
                        && (!applyItem(sprite, true) || (sprite[31] != 19 && sprite[31] != 26)))
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 判断某个地图块是否可以移动过去。
     *
     * @param curColumn 列索引。
     * @param curRow 行索引。
     *
     * @return 是否可以移动过去。
     */
    private boolean isPassable(int curColumn, int curRow) {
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

}
