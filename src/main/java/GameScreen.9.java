import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import cylalio.mobile.ResourceReader;

public final class GameScreen extends BaseScreen {
    short[] activeIds;
    int[][] valueGrid;
    boolean[][] flagGrid;
    static final short[] defaultTable;
    // Type codes used by the save/load serializers
    int TYPE_BYTE;
    int TYPE_BYTE_2D;
    int TYPE_INT;
    int TYPE_INT_2D;
    int TYPE_SHORT;
    int TYPE_SHORT_2D;
    int TYPE_STRING;
    int TYPE_VECTOR;
    static String debugMessage;
    static boolean debugEnabled = false;
    int phase;
    short[] activeUnit2;
    Vector sprites;
    int targetX;
    int targetY;
    short[] activeUnit;
    short[] selectedUnit;
    PhoneAnimation animation;
    static final short[][] presetTables;
    short[] hudLayer;
    short[] backdrop;
    short[] animData;
    String settings;
    short[] currentUnit;
    short[] dialog;
    short[] resultBanner;
    short mode;
    short[] actingUnit;
    short[] effects;
    short[] cursorRow;
    short[] endPoint;
    short[] cursor;
    short[][] frames;
    short[] pendingUnit;
    short[] battleState;
    short[] barSprite;
    short[] barUnit;
    private short[] helpSprite;
    String progressText;
    boolean canScrollUp;
    boolean canScrollLeft;
    boolean canScrollRight;
    boolean canScrollDown;
    boolean endTurnPending;
    boolean stageCheckDone;
    boolean cancelled;
    boolean dragging;
    boolean busy;
    boolean blocked;
    boolean alive;
    boolean stageEnded;
    boolean gameOver;
    boolean stageClear;
    int chapter;
    int mapIndex;
    int difficulty;
    int energy;
    int bonus;
    int baseGauge = 0;
    int killCount;
    int playerGold;
    int enemyCount;
    int gameMode;
    int progressTotal;
    int endCode;
    int stage;
    int activeCount;
    int turn;
    int progressDone;
    short[][] heroTable;
    short[][] enemyTable;
    Vector extraSprites;
    Vector itemList;
    Vector eventList;
    public Vector enemies;
    public Vector allies;
    Vector actionQueue;
    short[] bgFar;
    short[] bgMid;
    short[] bgNear;
    short[] captionSprite;
    short[] foreground;
    short[] threatZone;
    short[] hoverTarget;
    short[] deathUnit;
    Vector markers;
    Vector notes;
    short[] idleFrames;
    short[] attackFrames;
    short[] bottomLayer;

    private void drawScene(Graphics g) {
        if (deathUnit != null) {
            animation.drawAndAdvance(g, deathUnit);
            return;
        }
        if (attackFrames != null || activeUnit2 != null) {
            if (attackFrames != null) {
                animation.drawAndAdvance(g, attackFrames);
                animation.drawAndAdvance(g, idleFrames);
            } else {
                animation.drawAndAdvance(g, activeUnit2);
            }
            if (dialog == null) return;
            animation.drawAndAdvance(g, dialog);
            if (dialog[4] == 5) return;
        }
        animation.drawFrameAt(g, bgFar, baseGauge, 0);
        animation.drawFrameAt(g, bgMid, baseGauge, 0);
        animation.drawFrameAt(g, bgNear, 0, 0);
        if (actionQueue != null) {
            for (int i = 0; i < actionQueue.size(); i++) {
                animation.drawFrameAt(g, (short[]) actionQueue.elementAt(i), baseGauge, 0);
            }
        }
        if (extraSprites != null) {
            for (int i = 0; i < extraSprites.size(); i++) {
                animation.drawFrameAt(g, (short[]) extraSprites.elementAt(i), baseGauge, 0);
            }
            animation.drawFrameAt(g, pendingUnit, baseGauge, 0);
        }
        animation.drawFrameAt(g, currentUnit, baseGauge, 0);
        animation.drawAndAdvance(g, hudLayer);
        animation.drawFrame(g, foreground, 0, 0, bottomLayer == null, false);
        if (bottomLayer != null) animation.drawFrameAt(g, bottomLayer, baseGauge, 0);
        if (captionSprite != null) drawHudOverlay(g);
        if (dialog != null) animation.drawAndAdvance(g, dialog);
    }
    private void drawDate(Graphics g, String s, int x, int y) {
        int length = s.length();
        y += 4;
        for (int i = 0; i < length; i++) {
            char c = s.charAt(i);
            if (Character.isDigit(c)) {
                animation.drawNodeByIndex(g, null, x,y+1,27, c - 48,0);
                x += 6;
            } else if (c == 'Y') {
                animation.drawNodeByIndex(g, null, x, y, 28, 1, 0);
                x += 11;
            } else if (c == 'M') {
                animation.drawNodeByIndex(g, null, x, y, 28, 2, 0);
                x += 11;
            } else if (c == 'D') {
                animation.drawNodeByIndex(g, null, x, y, 28, 3, 0);
                x += 11;
            }
        }
    }
    private void drawStatusBar(Graphics g) {
        animation.drawAndAdvance(g, battleState);
    }

    public final void paintScreen(Graphics g) {
        if (g == null || animation == null || animation.images==null) return;
        PhoneAnimation.drawHorizonRect(g, 0, 0, 176, 204, 0);
        if (barUnit == null) {
            barUnit = animation.newDrawDescSized(0, 0, 36, 3, 2, 0, -1, 0, 1);
            barSprite = animation.newDrawDesc(0, 0, 5, 1, 2, 0, -1, 0);
            barUnit[16] = 0;
            debugMessage = "Load init";
        }
        else { if (barUnit[16] <= energy) {
            barUnit[16] += ResourceReader.randomInt(5);
        }
        animation.drawAndAdvance(g, barUnit);
        }
    }
    private void drawLowerBar(Graphics g) {
        animation.drawAndAdvance(g, helpSprite);
        if (captionSprite != null) drawHudOverlay(g);
    }
    private void drawHudOverlay(Graphics g) {
        animation.drawAndAdvance(g, captionSprite);
        if (activeUnit != null) animation.drawAndAdvance(g, activeUnit);
    }
    private void drawNumber(Graphics g, int value, int x, int y) {
        String s = "" + value;
        int i = s.length()-1;
        while (i >= 0) {
            int c = s.charAt(i) - 48;
            animation.drawNodeByIndex(g, null, x + ((i) * 6),y,27, c, 0);
            i--;
        }

    }
    private void drawTextList(Graphics g, String[] lines, int[] list, int x, int y, int width, int fontId,
                             int color, int borderColor, int style, boolean highlight) {
        int left = x;
        x += list[6];
        for (int z = 0; z < list[10] && z + list[11] < lines.length; z++) {
            if (highlight && list[0] == z + list[11]) {
                animation.setClip(left + 2, y, width, 1 + (grid[3]));
                PhoneAnimation.drawHorizonRect(g, left + 2, y, width, 1 + (grid[3]), 2829099);
                animation.setClip(left, y - 2, width, 1 + (grid[3]));
                PhoneAnimation.drawHorizonRect(g, left, y - 2, width, 1 + (grid[3]), 6710835);
                animation.setClip(0,0,176,204);
                animation.drawStringEffect(g, lines[z + list[11]], x, y, fontId, color, borderColor, style, 20);
            } else
                animation.drawStringEffect(g, lines[z + list[11]], x, y, fontId, color, borderColor, style, 20);
            y += list[5];
        }
    }
    private void drawClippedText(int[] list, String[] lines, Graphics g, int x, int y, int offsetX, int offsetY, int width,
                                int height, int fontId, int color, int borderColor, int style, int spacing) {
        g.setClip(x + offsetX, y + offsetY, width, height);
        animation.drawStringLines(g, lines, list[0], list[1], width, height, 0, -1, fontId, color, borderColor, style, spacing);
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
        if (cancelled && notes != null) {
            for (int i = 0; i < notes.size(); i++) {
                int loc[] = (int[]) notes.elementAt(i);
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
                    animation.changeDrawDescPage(sprite, 1, 2, 0, -1, 0);
                }
                animation.drawFrameAt(g, sprite, -mapManager.offset[0], -mapManager.offset[1]);
            }
            for (i = sprites.size() - 1; i >= 0; i--) {
                sprite = (short[]) sprites.elementAt(i);
                if (sprite[30] == 1 || sprite[31] == 19 || sprite[31] == 26) continue;
                animation.drawFrameAt(g, sprite, -mapManager.offset[0], -mapManager.offset[1]);
                if (debugEnabled) drawNumber(g, sprite[48], sprite[1] - mapManager.offset[0], sprite[2] - mapManager.offset[1]);
            }
            for (i = activeCount - 1; i >= 0; i--) {
                sprite = (short[]) sprites.elementAt(activeIds[i]);
                if (sprite[31] == 19 || sprite[31] == 26) continue;
                animation.drawFrameAt(g, sprite, -mapManager.offset[0], -mapManager.offset[1]);
                if (debugEnabled) drawNumber(g, sprite[48], sprite[1] - mapManager.offset[0], sprite[2] - mapManager.offset[1]);
            }
        }
        if (alive) animation.drawFrameAt(g, cursor, -mapManager.offset[0], -mapManager.offset[1]);
        if (blocked) animation.drawFrameAt(g, cursorRow, -mapManager.offset[0], -mapManager.offset[1]);
        if (busy) animation.drawFrameAt(g, endPoint, -mapManager.offset[0], -mapManager.offset[1]);
        if (frames != null) {
            int t;
            for (t = 0; t < frames.length && PhoneAnimation.isNodeDone(frames[t]); t++) {}
            animation.drawFrameAt(g, frames[t], -mapManager.offset[0], -mapManager.offset[1]);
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
                    animation.drawFrameAt(g, chain[t], -mapManager.offset[0], -mapManager.offset[1]);
                } else {
                    eventList.removeElement(chain);
                }
            }
        }
        if (effects != null) {
            animation.drawFrameAt(g, effects, -mapManager.offset[0], -mapManager.offset[1]);
        }
        animation.drawAndAdvance(g, hudLayer);
        if (hoverTarget != null) animation.drawAndAdvance(g, hoverTarget);
        if (threatZone != null) {
            animation.drawFrameAt(g, threatZone, -mapManager.offset[0], -mapManager.offset[1]);
            if (PhoneAnimation.isNodeDone(threatZone)) {
                threatZone = null;
                endTurnPending = true;
            }
        } else if (!endTurnPending && selectedUnit != null) {
            animation.drawAndAdvance(g, selectedUnit);
        }
        if (resultBanner != null) animation.drawAndAdvance(g, resultBanner);
        if (captionSprite != null) drawHudOverlay(g);
        if (activeUnit != null) animation.drawAndAdvance(g, activeUnit);
    }

    private void drawBackdrop(Graphics g) {
        animation.drawAndAdvance(g, backdrop);
        if (animData != null) animation.drawAndAdvance(g, animData);
        animation.drawAndAdvance(g, hudLayer);
        if (activeUnit != null) animation.drawAndAdvance(g, activeUnit);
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
        for (int i = 1; i < activeCount; i++) {
            hero = (short[]) sprites.elementAt(activeIds[i]);
            if (!isInactive(hero, true)) {
                hero[31] = 5;
                short[] data = reverseArray(hero);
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
        int index = text.indexOf(target);
        if (index != -1) {
            text = text.substring(0, index) + replacement + text.substring(index + target.length());
        }
        return text;
    }

    private void updateHeroStats() {
        short[] hero = (short[]) sprites.elementAt(0);
        hero[43] = (short) computeLevel(hero);
        hero[44] = (short) computeStrength(hero);
        hero[47] = (short) computeExperience(hero);
        hero[46] = (short) computeDefense(hero);
        hero[45] = (short) computeAgility(hero);
    }

    private boolean saveGame(int slot, String label) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int done;
        int total;
        if (progressText == null) {
            done = this.progressDone;
            total = this.progressTotal;
        } else {
            // progressText has the form "done/total"
            done = Integer.parseInt(progressText.substring(0, progressText.indexOf("/")));
            total = Integer.parseInt(progressText.substring(progressText.indexOf("/") + 1));
        }
        int[] header = {gameMode, turn, this.progressDone, this.progressTotal, mapIndex,
                sprites == null ? -1 : sprites.indexOf(actingUnit), activeCount, playerGold, enemyCount, killCount,
                difficulty, stage, chapter, done, total, bonus};
        boolean ok = writeArray(out, header, header.length, 0, header.length - 1, null);
        if (slot == 3) {
            ok = ok & writeArray(out, activeIds, activeIds.length, 0, activeIds.length - 1, null)
                    & writeArray2D(out, sprites, sprites.size(), 0, sprites.size() - 1, 0, -1, null);
        } else {
            ok = ok & writeArray2D(out, itemList, itemList.size(), 0, itemList.size() - 1, 0, -1, null);
        }
        ok = ok & writeArray2D(out, enemies, enemies.size(), 0, enemies.size() - 1, 0, -1, null)
                & writeArray2D(out, allies, allies.size(), 0, allies.size() - 1, 0, -1, null)
                & writeArray2D(out, heroTable, heroTable.length, 0, heroTable.length - 1, 0, -1, null)
                & writeArray2D(out, enemyTable, enemyTable.length, 0, enemyTable.length - 1, 0, -1, null)
                & writeArray(out, currentUnit, currentUnit.length, 0, currentUnit.length - 1, null);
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
        int type = typeCodeOf(array);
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
            int type = typeCodeOf(table);
            for (int row = from; row <= to; row++) {
                writeRowHeader(out, type, table, row);
                int last;
                // colTo of -1 means up to the end of each row
                if (colTo == -1) {
                    last = rowLength(type, table, row) - 1;
                } else {
                    last = colTo;
                }
                for (int col = colFrom; col <= last; col++) {
                    writeArrayElement(out, type, table, row, col);
                }
                if (extra != null) {
                    for (int idx = 0; idx < extra.length; idx++) {
                        writeArrayElement(out, type, table, row, extra[idx]);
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
            if (unit[31] == 26 && --unit[42] <= turn) {
                unit[31] = 19;
            }
        } else if (unit[20] == 6 && actingUnit[31] != 19) {
            // Hit every unit in the 3x3 area around the acting unit
            int left = actingUnit[21] - 1;
            int top = actingUnit[22] - 1;
            for (int dx = 0; dx <= 2; dx++) {
                for (int dy = 0; dy <= 2; dy++) {
                    int index;
                    if ((index = findUnitAt((short[]) null, left + dx, top + dy, 0)) != -1
                            && index != sprites.indexOf(actingUnit)
                            && ((short[]) sprites.elementAt(index))[30] != 2) {
                        applyAttack(actingUnit, (short[]) sprites.elementAt(index));
                    }
                }
            }
            endTurnPending = true;
        }
        switch (stage) {
            case 1:
                if (turn == 6) {
                    endCode = 1;
                    stageEnded = true;
                    return;
                }
                if (turn == 12) {
                    endCode = 2;
                    stageEnded = true;
                    return;
                }
                break;
            case 3:
                if (turn == 10) {
                    endCode = 1;
                    stageEnded = true;
                    return;
                }
                break;
            case 6:
                if (!stageCheckDone && isTriggerMet(0)) {
                    for (int i = sprites.size() - 1; i >= 0; i--) {
                        short[] other = (short[]) sprites.elementAt(i);
                        if (other[30] == 0 && other[33] == 1 && (isInactive(other, true) || other[31] != 19)) {
                            stageCheckDone = true;
                            return;
                        }
                    }
                    endCode = 1;
                    stageEnded = true;
                    stageCheckDone = true;
                    return;
                }
                break;
            case 10:
                if (turn == 5) {
                    triggerEvent(9, 0);
                    return;
                }
                if (turn == 10) {
                    triggerEvent(9, 1);
                    return;
                }
                if (turn == 15) {
                    triggerEvent(9, 2);
                    return;
                }
                if (turn == 20) {
                    endCode = 3;
                    stageEnded = true;
                    return;
                }
                break;
            case 12:
                if (isTriggerMet(0) && !isTriggerMet(1)) {
                    triggerEvent(9, 1);
                    return;
                }
                if (!isTriggerMet(0) && isTriggerMet(1)) {
                    triggerEvent(9, 0);
                    return;
                }
                break;
            case 14:
                updateScriptedEvents();
                break;
            case 17:
                if (turn == 8) {
                    triggerEvent(9, 1);
                    return;
                }
                if (turn == 15) {
                    triggerEvent(9, 2);
                    return;
                }
                break;
            case 19:
                if (turn == 20) {
                    endCode = 1;
                    stageEnded = true;
                    return;
                }
                break;
            case 20:
                if (turn == 30) {
                    endCode = 1;
                    stageEnded = true;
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
                    if (turn >= 25) {
                        return true;
                    }
                    break;
                case 12:
                case 19:
                    if (turn >= 30) {
                        return true;
                    }
                    break;
                case 22:
                    if (turn >= 20) {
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
        if (!gameOver && !stageClear) {
            finishTurn();
            startTurn();
            return;
        }
        resultBanner = animation.newDrawDesc(0, 0, 37, stageClear ? 0 : 1, 1, 0, -1, 0);
    }

    private void updateScrollLimits(short[] unit) {
        canScrollUp = true;
        canScrollDown = true;
        canScrollLeft = true;
        canScrollRight = true;
        if (unit[1] < 84 || unit[1] > mapManager.size[0] - 84) {
            canScrollLeft = false;
            canScrollRight = false;
        }
        if (unit[2] < 98 || unit[2] > mapManager.size[1] - 84) {
            canScrollDown = false;
            canScrollUp = false;
        }
    }
};
