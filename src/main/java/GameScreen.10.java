import java.io.DataOutputStream;
import java.util.Vector;
import cylalio.game.gmm.direct.GameMapManager;
import cylalio.mobile.ResourceReader;
import cylalio.mobile.moto.v3.GameSettings;

public final class GameScreen extends BaseScreen {

  short[] activeIds;

  boolean[][] cellFlags;

  int[][] counts;

  boolean[][] cellMask;

  static final short[] DEFAULT_ARRAY;

  int scrollX2;

  int TYPE_BYTE_2D;

  int TYPE_BYTE;

  int TYPE_INT_2D;

  int TYPE_INT;

  int scrollY2;

  int TYPE_SPRITE;

  int delay;

  int TYPE_VECTOR;

  static String debugMessage;

  static boolean debugEnabled = false;

  static final short[] ITEM_TABLE;

  int[] cellScale;

  Vector sprites;

  Vector effects2;

  int keyFlags;

  static int limitY;

  static int limitX;

  short[] currentSprite;

  short[] activeUnit;

  static final short[][] LEVEL_TABLE;

  static final short[] MOVE_TABLE;

  int[] cursorPos;

  static final short[] VALUE_TABLE;

  String[] hintTexts;

  int[] actionCodes;

  short[] cursorRow;

  short[] currentUnit;

  short[] activeSprite;

  short[] enemyStats;

  short[] attackIcon;

  short[] cursor;

  short[][] frames;

  private static final int[] SLOT_TABLE;

  boolean endTurnPending;

  boolean busy2;

  boolean actionStarted;

  boolean[] crossBlocked;

  boolean[] attackedFlags;

  boolean dragging;

  boolean paused;

  boolean blocked;

  boolean needsRedraw2;

  boolean showTarget;

  int phase;

  int lastCursor;

  int coins;

  int actionType2;

  int[] attackerIndex;

  int aliveCount;

  int enemyPhaseEnd;

  int[] costMoves;

  int turnPhase;

  int actionCount;

  int[] cursorTarget;

  short[] defaultSprite;

  Vector markers;

  Vector branchOne;

  Vector branchTwo;

  Vector pathResult;

  Vector moveSteps2;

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
            distributeMovement(activeSprite, defaultSprite);
            activeSprite[47]--;
          } else if (actionType2 == 6) {
            transferShield(activeSprite, defaultSprite);
            activeSprite[47]--;
          } else if (actionType2 == 7) {
            restoreStats(activeSprite, defaultSprite);
            activeSprite[47]--;
          }
        }
        so[36] = 4;
        updateFlags(activeSprite, false);
        updateFlags(defaultSprite, false);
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
      attackerIndex[0] = -1;
      costMoves[2] = -1;
      attackerIndex[2] = -1;
      costMoves[1] = -1;
      attackerIndex[1] = -1;
      crossBlocked[0] = false;
      crossBlocked[2] = false;
      crossBlocked[1] = false;
      attackedFlags[0] = false;
      attackedFlags[1] = false;
      attackedFlags[2] = false;
      actionStarted = false;
      if (activeSprite[20] == 4) {
        initMoves(branchTwo);
      } else {
        initMoves(branchOne);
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
        if ((planMove(activeSprite, array6[j], 1))) {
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
        defaultSprite = (short[]) sprites.elementAt(attackerIndex[moveIndxi[j]]);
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
      computeViewCells(activeSprite);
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
        if (!updateFlags(sprite, true)) {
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
    computeViewCells(sprite);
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
          updateMoveFlags(sprite);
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
            updateMoveFlags(sprite);
            sendMoveCommand(limitX - sprite[23], 0);
            advancePosition(sprite, limitX - sprite[23], 0);
            return false;
          }
          updateMoveFlags(sprite);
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
            updateMoveFlags(sprite);
            sendMoveCommand(0, limitY - sprite[24]);
            advancePosition(sprite, 0, limitY - sprite[24]);
            return false;
          }
          updateMoveFlags(sprite);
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
          updateMoveFlags(sprite);
          sendMoveCommand(0, limitY - sprite[24]);
          advancePosition(sprite, 0, limitY - sprite[24]);
          return false;
        }
        updateMoveFlags(sprite);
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

  public final void update2() {
    try {
      if (GameSettings.gameState == 1)
        ;
      else {
        if (!paused) {
          if (GameSettings.gameState == 9)
          {
            if (currentUnit[16] == 0) {
              spawnEnemy();
              refreshAvailability();
            }
          }
          updateLinks();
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
      sprite[43] = (short) getMaxAttack(sprite);
      sprite[47] = (short) getMaxDefense(sprite);
      sprite[44] = (short) getMaxLuck(sprite);
      sprite[45] = (short) getMaxAgility(sprite);
      sprite[46] = (short) getMaxSpeed(sprite);
      sprite[48] = (short) getMaxEnergy(sprite);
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

}
