import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import cylalio.game.gmm.direct.GameMapManager;
import cylalio.mobile.ResourceReader;
import cylalio.mobile.moto.v3.GameSettings;

public final class GameScreen extends BaseScreen {
  int[][] counts;
  boolean[][] visited;
  static final short[] PATH_TABLE;
  int frameIndex;
  int levelIndex;
  int currentTurn;
  int focusX;
  int focusY;
  int levelScroll;
  int scrollX;
  int scrollY;
  int delay;
  static String debugMessage;
  static boolean debugEnabled = false;
  static final short[] INIT_EQUIPS;
  static final short[] abilityTable;
  int[] cellScale;
  short[] levelData;
  Vector sprites;
  int stage;
  static int limitY;
  static int limitX;
  short[] battleState;
  PhoneAnimation renderer;
  short[][] unitTable;
  static final short[][] animTable;
  static final short[][] enemyTable;
  int[][] frameTable2;
  static final short[] MOVE_TABLE;
  short[] backdrop;
  short[] animData;
  static final short[] spareTable;
  String recordName;
  String[] hintLines;
  int[] hintLayout;
  short[] activeSprite;
  short[] activeUnit;
  short[] pendingUnit;
  short[] actionData;
  private short[] helpSprite;
  short[] focusUnit;
  short[] spareStats;
  short[] cardUnit;
  int[] scratchCounts;
  boolean listReady;
  boolean endTurnPending;
  boolean busy;
  boolean attackPending;
  boolean paused;
  boolean busy3;
  boolean finished;
  int moveSteps;
  int baseGauge = 0;
  int budget;
  int gaugeStep;
  int endCode;
  short[][] animSheet;
  Vector extraSprites;
  short[] tileCache;
  short[] splashSource;
  short[] idleFrames;
  short[] attackFrames;
  String[] labels;
  short[] bottomLayer;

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
            > stats2[39] && ResourceReader.random(100)
            < 10) {
      short[] tmpshorts = allocatePassengers(stats2, stats2[44]
              + stats2[46] + stats2[45]);
      tmpshorts[3] = stats2[43];
      stats2[43] = 0;
      addSpriteRow(stats2, tmpshorts, 4);

    } else {
      int damage = getAttackDamage(stats, stats2, 1, true);
      tmpBuf = allocatePassengers(stats2, damage);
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
    short[] tmpshorts = allocatePassengers(stats2, getAttackDamage(stats, stats2, 0, true));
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

  private void setMode(int mode) {
    if (0 == mode) {
      attackFrames = renderer.newDrawDesc(0, 0, 36, 0, 2, 0, -1, 0);
      idleFrames = renderer.newDrawDesc(0, 0, 36, 2, 2, 0, -1, 0);
      changeState(4);
      resetLevel(true);
    } else if (1 == mode) {
      loadHints();
      setTrack(3, -1);
    } else if (3 == mode) {
      renderer.stringTables[0][0] = renderer.stringTables[0][2];
      setTrack(7, 2);
    } else if (2 == mode) {
      renderer.stringTables[0][0] = renderer.stringTables[0][1];
      setTrack(7, 1);
    } else if (mode == 6) {
      ResourceReader.openRecord(recordName);
      exitScreen();
    } else if (4 == mode) {
      setSlot(5, 1);
      setSlot(4, 0);
      rebuildQueues();
      setBusy(false);
      recordName = ResourceReader.readRecord(recordName, 0, getStageIndex());
      ResourceReader.openRecord(recordName);
    } else if (5 == mode) {
      setSlot(5, 0);
      setSlot(4, 1);
      rebuildQueues();
      setBusy(true);
      recordName = ResourceReader.readRecord(recordName, 0, getStageIndex());
      ResourceReader.openRecord(recordName);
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
    if (stats2[30] == 2 || checkCondition(stats2, true)) {
      return;
    }
    if (stats[20] == 6) {
      if (stats2[38] != 23) {
        short[] tmpshorts = allocatePassengers(stats2, activeSprite[39] * 2);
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
    checkCondition(stats2, false);
  }

  private void spawnEnemy() {
    if (pendingUnit == null && animSheet != null) {
      for (int idx = 0; idx < animSheet.length; idx++) {
        if (animSheet[idx][1] != 0) {
          if (bottomLayer == null) {
            pendingUnit = createTileSprite(enemyTable[idx][0],
                    enemyTable[idx][1]);
            extraSprites = new Vector();
            extraSprites = buildPathSprites(pendingUnit, enemyTable[idx][0],
                    enemyTable[idx][1], 4);
            moveSteps = (baseGauge - -clampedXIndex(pendingUnit))
                    / 6;
            listReady = true;
            animSheet[idx][1] = 0;
            animSheet[idx][0] = 0;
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

  private void transferShield(short[] stats, short[] stats2) {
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
    if (spirit[43] > getMaxAttack(spirit)) {
      spirit[43] = (short) getMaxAttack(spirit);
    }
    if (spirit[48] > getMaxEnergy(spirit)) {
      spirit[48] = (short) getMaxEnergy(spirit);
    }
  }

  private void distributeMovement(short[] stats, short[] stats2) {
    int tot = getAttackPower(stats);
    int vit = getMaxLuck(stats2) - stats2[44];
    int spr = getMaxAgility(stats2) - stats2[45];
    int nth = getMaxSpeed(stats2) - stats2[46];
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
    short[] tmpBuf1 = allocatePassengers(defender, damage);
    int counterDamage = getAttackDamage(defender, aggressor, 2, false);
    if (defender[20] == 4
            || defender[20] == 11) {
      counterDamage = 0;
    }
    if (defender[38] == 14) {
      counterDamage *= 4;
    }
    short[] tmpBuf2 = allocatePassengers(aggressor, counterDamage);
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
    busy = true;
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
            if (splashSource == null) {
              splashSource = createUnit(stats[21], stats[22], stats[23], stats[24],
                      9, 6, 1, 15, 1, 2, stats[39]);
            }
            useWeapon(splashSource, (short[]) sprites.elementAt(patternA));
            endTurnPending = false;
          }
        }
      }
    } else if (stats[38] == 15
            && !checkCondition(stats, true)) {
      stats[43] += 10;
      if (stats[43] > getMaxAttack(stats)) {
        stats[43] = (short) getMaxAttack(stats);
      }
      if (++stats[44] > getMaxLuck(stats)) {
        stats[44] = (short) getMaxLuck(stats);
      }
      if (++stats[45] > getMaxAgility(stats)) {
        stats[45] = (short) getMaxAgility(stats);
      }
      if (++stats[46] > getMaxSpeed(stats)) {
        stats[46] = (short) getMaxSpeed(stats);
      }
    }
    if (!finished && !busy3) {
      updateSprite(stats);
    }
    if (canAct()) {
      finished = true;
      if (finished) {
        gaugeStep = getDistanceCost(null);
        battleState = renderer.newDrawDescSized(0, 0, 33,
                2, 2, 0, -1, 0, 1);
        battleState[16] = 10;
        budget += gaugeStep;
        changeState(5);
        return;
      }
    }
    if (checkUnlock(endCode)) {
      busy3 = true;
      changeState(4);
      return;
    }
  }

  private boolean searchTree(Vector strategyTree, int p_idx) {
    int idx = p_idx;
    int[] param = (int[]) strategyTree.elementAt(idx);
    assignActionCost(strategyTree, idx);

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
      prepareAction(param2[0]);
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
      if (actionData != null) {
        handleAction();
      } else if (GameSettings.gameState == 2) {
        runBattle();
      } else if (GameSettings.gameState == 9) {
        updateTurn();
      } else if (10 == GameSettings.gameState) {
        runUnlock();
      } else if (1 == GameSettings.gameState) {
        runShop();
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
                / getMaxAgility(spirit1);
        damage = (spirit1[50] - (spirit2[48] * 2)
                + (spirit1[41] / 3)) * damage / 100;
        break;
      case 1:
        damage = 100 * spirit1[44]
                / getMaxLuck(spirit1);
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
                  / getMaxAgility(spirit1);
          damage = (spirit1[49] - (spirit2[48] / 2)
                  + (spirit1[41] / 20)) * damage / 100;
        }
        break;
      case 1:
        if (damage_reflect) {
          damage = 100 * spirit1[44]
                  / getMaxLuck(spirit1);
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

  private int getMaxAgility(short[] stats) {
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

  private int getMaxDefense(short[] stats) {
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
        return 3 + getEquipBonus(stats, 47)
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

  private int getMaxAttack(short[] stats) {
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

  private int getMaxEnergy(short[] stats) {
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

  private int getMaxSpeed(short[] stats) {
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

  private int getMaxLuck(short[] stats) {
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

}
