import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import cylalio.game.gmm.direct.GameMapManager;
import cylalio.mobile.ResourceReader;
import cylalio.mobile.moto.v3.GameSettings;

public final class GameScreen extends BaseScreen {
    short[] activeIds;
    int[][] counts;
    boolean[][] visited;
    static final short[] DEFAULT_ARRAY;
    int TYPE_BYTE;
    int TYPE_BYTE_2D;
    int TYPE_INT;
    int TYPE_INT_2D;
    int scrollX2;
    int scrollY2;
    int TYPE_VECTOR;
    static String debugMessage;
    static boolean debugEnabled = false;
    int[] cellScale;
    Vector sprites;

    int offsetX;
    static int limitY;
    static int limitX;
    int selectedIndex;
    PhoneAnimation renderer;
    short[][] bookDirectors;
    short[] dialog;
    short[] endPoint;
    short[] activeSprite;
    short[] cursor;
    short[][] frames;
    short[] battleState;
    private short[][] helpFrames;
    boolean allowEast;
    boolean allowNorth;
    boolean allowSouth;
    boolean allowWest;
    boolean busy2;
    boolean cancelled;
    boolean pendingDone;
    boolean alive;
    boolean busy3;
    boolean finished;
    int actionType;
    int phase;
    int lastCursor;
    int actionType2;
    private static int cacheSlot;
    private static int helpSlot;
    int scrollX;
    int scrollY;
    int actionCount;
    short[][] cellMap;
    Vector eventList;
    private static Vector activeSlots;

    short[] defaultSprite;
    short[] hoverTarget;

    public final boolean loadState(final DataInputStream stream) {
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
        (array = this.createUnit(0, 0, 0, 0, 5, unitId, 1, n2, 2, 1, level))[38] = -1;
        this.setLevel(array, level, true);
        return array;
    }

    private short[] spawnRandomSprite() {
        final short[] array = this.renderer.newDrawDesc(0, 0, 17, 0, 1, 0, -1, 0);
        int n;
        int n2;
        do {
            n = ResourceReader.randomIndex(this.mapManager.gridCountX);
            n2 = ResourceReader.randomIndex(this.mapManager.gridCountY);
        } while (this.findSprite((short[]) null, n, n2, 0) != -1 || this.isPassable(n, n2));
        array[1] = (short) (n * GameMapManager.cellSize[0]);
        array[2] = (short) (n2 * GameMapManager.cellSize[1]);
        return array;
    }

    private short[] createTileSprite(final short n, final short n2) {
        final short[] array = this.renderer.newDrawDesc(0, 0, 3, 7, 2, 0, -1, 0, 21);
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
            this.frames[i] = this.renderer.newDrawDescSized(array2[1], array2[2], array[i * 3 + 1], array[i * 3 + 2], 1, 0, -1, 0);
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
        this.updateMoveFlags(array);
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
            this.computeViewCells(this.cursor);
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
}
