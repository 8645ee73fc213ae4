import java.util.Vector;
import cylalio.game.gmm.direct.GameMapManager;
import cylalio.mobile.ResourceReader;

public final class GameScreen extends BaseScreen {

    int[][] linkActionIDs;
    boolean[][] boolMatrix;
    static final short[] unitTypeCodes;
    int NBYTES;
    int NBYTES2;
    int NINTS;
    int NINTS2;
    int manCountScrollX;
    int manCountScrollY;
    int fromAinfo;
    int tempToAinfo;
    static String tempDebug;
    static boolean debugEnabled = false;
    static final short[] moveRanges;
    static final short[] expBonus;
    static final short[] pathTypeIDs;
    int ninth;
    Vector sprites;
    int offsetY;
    int scrollX;
    short[] currentSprite;
    PhoneAnimation appManager;
    short[][] spritesAnimation;
    short[] spriteInfo;
    static final short[][] energyCosts;
    static final short[][] actionConfigs;
    static final short[][] campLinks;
    static final short[] bonusTable;
    static final short[][] routeTable;
    static final short[] orderingInfo;
    int[] currentLoaction;
    static final short[][] pathsInfo;
    static final short[][] toAnimationIDs;
    static final String[] actionNames;
    String[] lockLors;
    short[] enemySprite;
    int[][] extraArrowInfo;
    static final short[][] terminalInfo;
    short[] aniInfo;
    static final short[] expThresholds;
    String recordName;
    short[] csprite;
    short[] selfUInfo;
    short[] fromAInfo;
    int[][] portRoutes;
    private static final int[] cursorFlags;
    private static final short[] stepFlags;
    boolean portSwitched;
    boolean[] attackedFlags;
    boolean[] supportFlags;
    boolean enemyNearby;
    int setAttackReady;
    private static int cursorIndex;
    int manCount;
    int[] attackedPrior;
    int[] attackPri;
    private static int previousCursorIndex;
    private static int frameCursor;
    private static int frameSlotCount;
    int tempLID;
    int surMapJ;
    int surMapI2;
    int surMapI;
    int surMapS;
    int endKind;
    short[][] mapMatrix;
    short[][] linkActionInfo;
    short[][] towerMatrix;
    short mapId;
    Vector spriteBooks;
    private static Vector cursorSlots;
    private static Vector stepSlots;
    Vector stepStack;
    short[] tempBackground;
    short[] tempLayer;
    short[] background;
    short[] gsprite;
    String[] surMsg;
    int[] spriteStateInfo;
    int[] ablePos;
    int[][] pathPos;
    short[] targetUnit;
    short[][] listG;
    short[] talkUnit;
    Vector branchOne;
    Vector branchTwo;

    // Moves the sprite one cell inwards when the acting unit stands on the map border.
    private void nudgeFromEdge(short[] sprite) {
        if (selfUInfo[21] == 0) {
            sprite[1] += GameMapManager.cellSize[0];
        } else if (selfUInfo[21] == mv.columnCount - 1) {
            sprite[1] -= GameMapManager.cellSize[0];
        }
        if (selfUInfo[22] == 0) {
            sprite[2] += GameMapManager.cellSize[1];
            return;
        }
        if (selfUInfo[22] == mv.rowCount - 1) {
            sprite[2] -= GameMapManager.cellSize[1];
        }
    }

    private boolean isAllTrue() {
        int finished = 0;
        for (int row = mapMatrix.length - 1; row > 0; row--) {
            if (mapMatrix[row][0] == 1) {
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
        cursorSlots.removeAllElements();
        stepSlots.removeAllElements();
        for (int i = 0; i < cursorFlags.length; i++) {
            if (cursorFlags[i] == 1) {
                int[] temp = {i};
                cursorSlots.addElement(temp);
            }
        }
        for (int i = 0; i < stepFlags.length; i++) {
            if (stepFlags[i] == (short) 1) {
                int[] temp = {i};
                stepSlots.addElement(temp);
            }
        }
    }

    private void initNUM() {
        frameSlotCount = 0;
        int length = appManager.getFrameCount(0, 0, 0);
        for (int i = 0; i < length; i++) {
            short[] tempInt = appManager.getFrameData(0, 0, 0, i);
            if (tempInt != null) {
                short dir_AntoN = appManager.getLayerValue(tempInt, 0);
                if (dir_AntoN == 16) {
                    short ANxx = appManager.getLayerValue(tempInt, 3);
                    if ((byte) (255 & ANxx) == 13) {
                        frameSlotCount++;
                    }
                }
            }
        }
    }

    private boolean setFrameStart(int step) {
        for (int i = 0; i < stepSlots.size(); i++) {
            int[] temp = (int[]) stepSlots.elementAt(i);
            if (temp[0] == step) {
                applyFrameStep(step);
                return true;
            }
        }
        return false;
    }

    private void judgeInMindist() {
        if (selfUInfo[30] == (short) 1) {
            if (!isMoveEnable(selfUInfo, true)) {
                for (int i = 0; i <= manCount; i++) {
                    short[] sprite_enemy = (short[]) sprites.elementAt(i);
                    if (!isMoveEnable(sprite_enemy, true)) {
                        if (sprite_enemy[31] == (short) 19) {
                            if (sprite_enemy[30] == (short) 0) {
                                if ((Math.abs(sprite_enemy[21] - selfUInfo[21]) + Math.abs(sprite_enemy[22] - selfUInfo[22])) <= 4) {
                                    endKind = sprite_enemy[33];
                                    enemyNearby = true;
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private void judgeCamp() {
        if (mapMatrix != null && linkActionInfo != null) {
            for (int i = 0; i < campLinks.length; i++) {
                if (mapMatrix[campLinks[i][0]][0] != 1) {
                    if (linkActionInfo[i][0] >= campLinks[i][2]) {
                        if (linkActionInfo[i][1] != 1) {
                            if (mapMatrix[campLinks[i][1]][1] != 0) {
                                if (mapMatrix[campLinks[i][1]][0] == 1) {
                                    linkActionInfo[i][1] = 1;
                                    linkActionInfo[i][0] = 0;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private void addNextMCursor_right() {
        previousCursorIndex = cursorIndex;
        cursorIndex += 1;
        if (cursorIndex >= cursorSlots.size()) cursorIndex = 0;
        frameCursor += 1;
        if (frameCursor >= frameSlotCount) {
            frameCursor = frameSlotCount - 1;
            if (previousCursorIndex != cursorIndex) {
                setFrameStart(-1);
            }
        } else
            cursorSlots.size();
        cursorSlots.elementAt(cursorIndex);
    }

    private void addNextMCursor_left() {
        previousCursorIndex = cursorIndex;
        cursorIndex -= 1;
        if (cursorIndex < 0) {
            cursorIndex = cursorSlots.size() - 1;
        }
        frameCursor -= 1;
        if (frameCursor < 0) {
            frameCursor = 0;
            if (previousCursorIndex != cursorIndex) {
                setFrameStart(-1);
            }
        }
        cursorSlots.elementAt(cursorIndex);
    }

    private void setFrameReverse() {
        if (isReverse()) {
            setINTNUM_Natt(5, 0);
            setINTNUM_Natt(4, 1);
        } else {
            setINTNUM_Natt(5, 1);
            setINTNUM_Natt(4, 0);
        }
    }

    private void JageLikeRemote() {
        if (mapMatrix == null) return;
        for (int i = 0; i < pathTypeIDs.length; i++) {
            if (csprite[20] == pathTypeIDs[i]) continue;
            if (mapMatrix[pathTypeIDs[i]][0] == 1) continue;
            for (int j = 0; j < pathsInfo[i].length; j++) {
                if (tempLID != pathsInfo[i][j]) {
                    mapMatrix[pathTypeIDs[i]][1] = 0;
                } else {
                    mapMatrix[pathTypeIDs[i]][1] = 1;
                    portRoutes = getPortRoutes(csprite[20]);
                    break;
                }
            }
        }
    }

    private void setManInfor(short[] mainBody, short[] subBody) {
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
        if (mainBody[40] >= expThresholds[mainBody[39]]) {
            if (mainBody[39] == 20) {
                mainBody[40] = expThresholds[mainBody[39]];
            } else {
                mainBody[40] = 0;
                setLevel(mainBody, mainBody[39] + 1, false);
                mainBody[48] = (short) getMaxEnergy(mainBody);
            }
        }
    }

    private void LoadPath(Vector messList) {
        searchTree(messList, 0);
    }

    private boolean judgeHasSpritePath(short[] mainBody, short[] subBody, int start) {
        int xOffset = Math.abs(mainBody[21] - subBody[21]);
        int yOffset = Math.abs(mainBody[22] - subBody[22]);
        int min = Math.abs(getSpriteFrame(mainBody, start) - xOffset - yOffset);
        int max = Math.abs(moveCost(mainBody));
        int mindist = min;
        while (mindist <= max) {
            Vector pathData = getShortPath(mindist, mainBody);
            targetUnit = subBody;
            if (pathData == null || pathData.size() == 0) {
                ablePos = new int[]{mainBody[21], mainBody[22]};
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
                        if (!isPassable(tempPos[0], tempPos[1])) {
                            pathPos[start] = tempPos;
                            listG[start] = subBody;
                            return true;
                        }
                    }
                }
            }
            mindist++;
        }
        return false;
    }

    private int[] show(int x, int y) {
        short x2 = towerMatrix[x][0];
        short y2 = towerMatrix[x][1];
        short x3 = towerMatrix[y][0];
        short y3 = towerMatrix[y][1];
        int[] temp = {-(x2 - x3), -(y2 - y3)};
        return temp;
    }

    private int getScrollIntX(short[] manInfo) {
        int screenX = 0;
        if (manInfo[1] < 88) screenX = 0;
        else if (manInfo[1] > 264) screenX = 176;
        else screenX = manInfo[1] - 88;
        return screenX;
    }

    private void getSurMapIS(short[] manInfo) {
        int screenX = 0;
        int screenY = 0;
        screenX = manInfo[1] - scrollX;
        if (screenX < 0) screenX = 0;
        else if (screenX + mv.viewSize[0] > mv.mapSize[0])
            screenX = mv.mapSize[0] - mv.viewSize[0];
        screenY = manInfo[2] - getScrollIntY() - offsetY;
        if (screenY < 0) screenY = 0;
        else if (screenY + mv.viewSize[1] > mv.mapSize[1])
            screenY = mv.mapSize[1] - mv.viewSize[1];
        surMapI = (screenX - mv.offset[0]) / 20;
        surMapJ = (screenX - mv.offset[0]) % 20;
        surMapS = (screenY - mv.offset[1]) / 20;
        surMapI2 = (screenY - mv.offset[1]) % 20;
    }

    private int moveCost(short[] mainBody) {
        int cost = 0;
        int stepNum = 0;
        if (mainBody[30] == (short) 1) {
            stepNum = moveRanges[mainBody[20] - 7];
            if (mainBody[38] == 12
                    || mainBody[38] == 21) {
                stepNum += 1;
            }
        } else {
            stepNum = moveRanges[mainBody[20] - 0];
        }
        if (mainBody[20] == 4 || mainBody[20] == 11) {
        } else {
            int tempSPate = mainBody[44] * 10 / getMaxLuck(mainBody);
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

    private int getToRemovePriorSSV1(short[] mainBody, short[] subBody) {
        return getBodyRemoveAttack(mainBody, 1)
                + getAttackDamage(mainBody, subBody, 1, true) * 5
                - 0
                - getAttackDamage(mainBody, subBody, 1, false) * 5;
    }

    private int getToRemovePriorSSV0(short[] mainBody, short[] subBody) {
        return getBodyRemoveAttack(mainBody, 0)
                + getAttackDamage(mainBody, subBody, 0, true) * 5
                - 0
                - getAttackDamage(mainBody, subBody, 0, false) * 5;
    }

    private int getToRemovePriorSSV2(short[] mainBody, short[] subBody) {
        if (getAttackDamage(subBody, mainBody, 2, false) >= mainBody[44] + mainBody[45] + mainBody[46]) {
            return -1;
        }
        return getBodyRemoveAttack(mainBody, 2)
                + getAttackDamage(mainBody, subBody, 2, true) * 5
                - 0
                - getAttackDamage(subBody, mainBody, 2, false) * 5;
    }

    private boolean getToRemovePrior(int key) {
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
                if (selfUInfo[45] <= 0) return false;
                if (selfUInfo[47] <= 0) return false;
                if (!hasAttackTarget(selfUInfo, 0, 0)) return false;
                return true;
            case 1122:
                if (selfUInfo[45] + selfUInfo[44] + selfUInfo[46] <= 0) return false;
                if (!hasAttackTarget(selfUInfo, 2, 0)) return false;
                return true;
            case 1123:
                if (selfUInfo[44] <= 0) return false;
                if (!hasAttackTarget(selfUInfo, 1, 0)) return false;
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
                if (!hasSupportTarget(selfUInfo, 0)) {
                    return false;
                }
                return true;
            case 2122:
                if (!hasSupportTarget(selfUInfo, 1)) {
                    return false;
                }
                return true;
            case 2123:
                if (!hasSupportTarget(selfUInfo, 2)) {
                    return false;
                }
                return true;
            case 2124:
                if (supportFlags[0] == true) {
                    return false;
                } else if (supportFlags[1] == true) {
                    return false;
                } else if (supportFlags[2] == true) {
                    return false;
                } else {
                    return true;
                }
        }
        return true;
    }

    private int getToRemovePrior_(int key) {
        switch (key) {
            case 11:
                return 99999;
            case 21:
                return 99999;
            case 111:
                if (canAdvanceTo(selfUInfo)) return 99999;
                else return 0;
            case 112:
                if (canAdvanceTo(selfUInfo)) return 0;
                else return 99999;
            case 211:
                if (selfUInfo[45] + selfUInfo[44] + selfUInfo[46] <= 0) return 99999;
                return -1;
            case 212:
                if (selfUInfo[45] + selfUInfo[44] + selfUInfo[46] <= 0) return -1;
                return 99999;
            case 1121:
                return attackedPrior[0];
            case 1122:
                return attackedPrior[2];
            case 1123:
                return attackedPrior[1];
            case 1124:
                return 99999;
            case 2121:
                return attackPri[0];
            case 2122:
                return attackPri[1];
            case 2123:
                return attackPri[2];
            case 2124:
                return 99999;
        }
        return -1;
    }

    private void cueToTheGoodWay(int key) {
        switch (key) {
            case 11:
                return;
            case 21:
                return;
            case 111:
                targetUnit = getBodyRemove(selfUInfo);
                ablePos = new int[]{targetUnit[21], targetUnit[22]};
                setAttackReady = 0;
                return;
            case 112:
                return;
            case 211:
                targetUnit = getRemoInfoEx(selfUInfo);
                ablePos = new int[]{targetUnit[21], targetUnit[22]};
                setAttackReady = 0;
                return;
            case 212:
                return;
            case 1121:
                targetUnit = listG[0];
                ablePos = pathPos[0];
                setAttackReady = 3;
                return;
            case 1122:
                targetUnit = listG[2];
                ablePos = pathPos[2];
                setAttackReady = 1;
                return;
            case 1123:
                targetUnit = listG[1];
                ablePos = pathPos[1];
                setAttackReady = 2;
                return;
            case 1124:
                targetUnit = getRemoInfoEx(selfUInfo);
                ablePos = new int[]{targetUnit[21], targetUnit[22]};
                setAttackReady = 4;
                break;
            case 2121:
                targetUnit = listG[3];
                ablePos = pathPos[3];
                setAttackReady = 5;
                return;
            case 2122:
                targetUnit = listG[4];
                ablePos = pathPos[4];
                setAttackReady = 6;
                return;
            case 2123:
                targetUnit = listG[5];
                ablePos = pathPos[5];
                setAttackReady = 7;
                return;
            case 2124:
                targetUnit = getRemoInfoEx(selfUInfo);
                ablePos = new int[]{targetUnit[21], targetUnit[22]};
                setAttackReady = 4;
                break;
        }
    }

    private void choice(Vector reservedData, int i) {
        int[] tempArray = (int[]) reservedData.elementAt(i);
        int tempKey = tempArray[0];
        boolean isTrue = getToRemovePrior(tempKey);
        int reSet = -1;
        if (isTrue) {
            reSet = getToRemovePrior_(tempKey);
        }
        tempArray[4] = reSet;
    }

    private boolean judgeHasSpritePath0(short[] mainBody, short[] subBody, int start) {
        int xOffset = Math.abs(mainBody[21] - subBody[21]);
        int yOffset = Math.abs(mainBody[22] - subBody[22]);
        int min = Math.abs(getLoopStep() - xOffset - yOffset);
        int max = Math.abs(getLoopStep() - xOffset - yOffset);
        int mindist = min;
        while (mindist <= max) {
            Vector pathData = getShortPath(mindist, mainBody);
            targetUnit = subBody;
            if (pathData == null || pathData.size() == 0) {
                ablePos = new int[]{mainBody[21], mainBody[22]};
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
                        if (!isPassable(tempPos[0], tempPos[1])) {
                            pathPos[3 + start] = tempPos;
                            listG[3 + start] = subBody;
                            return true;
                        }
                    }
                }
            }
            mindist++;
        }
        return false;
    }

    private static short[] addCountryID(short[] mainBody) {
        short[] subBody = new short[mainBody.length];
        for (int i = mainBody.length - 1; i >= 0; i--) {
            subBody[i] = mainBody[i];
        }
        return subBody;
    }

    private static int[] transfrom(int key, int parent) {
        int[] temp = new int[5];
        temp[0] = key;
        temp[1] = parent;
        temp[2] = -1;
        temp[3] = -1;
        return temp;
    }

    private Vector setvectorone(int i) {
        Vector< int[] > returnVector = new Vector< int[] >();
        int[] temp = transfrom(i, -1);
        returnVector.addElement(temp);
        return returnVector;
    }

    // Builds a diamond-shaped grid whose rows shrink by two cells away from the centre row.
    private static Object Ttr(int i) {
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
    private static Vector getShortPath(int mindist, short[] mainBody) {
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

    private void setvectortwo() {
        branchOne = setvectorone(11);
        insertNode(branchOne, 0, 111);
        insertNode(branchOne, 0, 112);
        int index = branchOne.size() - 1;
        insertNode(branchOne, index, 1121);
        insertNode(branchOne, index, 1122);
        insertNode(branchOne, index, 1123);
        insertNode(branchOne, index, 1124);
    }

    private void setvectorthree() {
        branchTwo = setvectorone(21);
        insertNode(branchTwo, 0, 211);
        insertNode(branchTwo, 0, 212);
        int index = branchTwo.size() - 1;
        insertNode(branchTwo, index, 2121);
        insertNode(branchTwo, index, 2122);
        insertNode(branchTwo, index, 2123);
        insertNode(branchTwo, index, 2124);
    }

    private short[] creatBody(int i, int j, int x, int y, int um, int man, int state, int agi, int pow,
                              int able, int lev) {
        int bodyLife = 0;
        if (man == 11 || man == 4) bodyLife = 35;
        else bodyLife = 44;
        short[] temp = appManager.newDrawDescSized(i * GameMapManager.cellSize[0] + x, j * GameMapManager.cellSize[1] + y, agi, state, pow, 0, -1, 0, bodyLife);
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

    private int refresh(short[] mainBody, short[] subBody, int i) {
        if (i == 0) return getToRemovePriorSSV0(mainBody, subBody);
        else if (i == 2) return getToRemovePriorSSV2(mainBody, subBody);
        else if (i == 1) return getToRemovePriorSSV1(mainBody, subBody);
        else return -1;
    }

    private short[] getMenFromBody(short[] mainBody, int cn) {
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
            else count = ResourceReader.pick(mainBody[45]);
            if (mainBody[46] <= 0) deadGun = 0;
            else deadGun = ResourceReader.pick(mainBody[46]);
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
            tempDebug = "Alloc Man End:SeaMan=" + deadSea + " GunMan=" + deadGun
                    + " Cannoneer=" + count;
        }
        return numInfo;
    }

    public final void saveRecord() {
        try {
            ResourceReader.store(this.recordName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void checkClearance(int state) {
        if (state == 10) {
            prepareShop(csprite[20]);
        } else if (state == 2) {
            if (fromAInfo == null) {
                startLevel(bonusTable[csprite[20]], false);
            } else {
                mapId = fromAInfo[20];
                startLevel(bonusTable[fromAInfo[20]], false);
                portSwitched = true;
            }
        } else {
            if (state == 1) {
                loadAssets();
            }
        }
        towerMatrix = null;
        fromAInfo = null;
        background = null;
        tempBackground = null;
        tempLayer = null;
        talkUnit = null;
        portRoutes = null;
        stepStack = null;
        spriteBooks = null;
    }

    private void initLData() {
        gsprite = null;
        spriteStateInfo = null;
        enemySprite = null;
        surMsg = null;
        lockLors = null;
        System.gc();
        return;
    }

    private void destory() {
        sprites = null;
        currentSprite = null;
        System.gc();
        Runtime.getRuntime().gc();
        return;
    }

}
