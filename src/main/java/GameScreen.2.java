import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import cylalio.mobile.ResourceReader;

public final class GameScreen extends BaseScreen {
    int[][] cellValues;
    boolean[][] cellFlags;
    static final short[] defaultStats;
    int selectedIndex;
    int scrollOffset;
    int frameCounter;
    int menuIndex;
    int menuCount;
    int pageIndex;
    int pageCount;
    int timer;
    static String statusText;
    static boolean autoPlay = false;
    static final short[] levelTable;
    static final short[] locationDefaults;
    int stepCount;
    short[] victoryBanner;
    static int globalCounter;
    short[] promptAnim;
    String promptText;
    Engine engine;
    short[] unitSprites;
    // Per item: stat index to change (negative for special items) and the amount
    static final short[][] itemEffects;
    String[] optionLabels;
    short[] selectedUnit;
    int maxLineWidth;
    short[] pathBuffer;
    static final short[] expTable;
    short[] unitShadows;
    String titleText;
    String[] descriptionLines;
    int[] descriptionLayout;
    short[] playerPiece;
    short[] effectSprites;
    short[] closingAnim;
    short[] eventAnim;
    short[] rivalPiece;
    String[] menuLines;
    short[] menuSprite;
    short menuMode;
    int[] menuLayout;
    boolean promptConfirmed;
    short[] progressMarker;
    short[] progressAnim;
    int[][] routeOptions;
    short[] inspectedUnit;
    short[] selectedItem;
    short[] selectedCharacter;
    int[] helpLayout;
    boolean scrolling;
    boolean progressActive;
    int highlightedIndex;
    int routeIndex;
    int nextEventRound;
    int scrollSteps;
    int scrollY = 0;
    int selectedOption;
    int round;
    short[][] locations;
    short[][] locationPositions;
    short currentLocation;
    Vector rivalPath;
    Vector playerPath;
    short[] pendingEvent;
    String[] messageLines;
    int[] messageLayout;
    short[] effectShadows;
    short[] endingAnim;
    int[] slideState;
    String[] slideLines;
    short[] defeatBanner;
    String[] welcomeLines;
    short[] pendingCheckAnim;

    public final void drawWidget(Graphics graphics, int textGroup, short[] data, int offsetX, int offsetY, int x,
            int y, int width, int height, int align, int shadow, int outline, int color, int effect, int widgetId) {
        if (widgetId == 2) {
            if (messageLayout == null) {
                messageLines = wrapText(font, messageLines, width, true);
                messageLayout = layoutLines(font, textMetrics, messageLines, width, height, false, 0);
                return;
            }
            drawLines(graphics, messageLines, messageLayout, x + offsetX, y + offsetY, width, align, shadow, outline,
                    color, false);
            return;
        }
        if (widgetId == 20) {
            engine.drawTextBox(graphics, new String[]{engine.texts[6][currentLocation]}, x + offsetX, y + offsetY,
                    width, height, 0, 1, align, shadow, outline, color, effect);
            return;
        }
        if (widgetId == 21) {
            if (routeOptions[routeIndex][1] != 0) {
                engine.drawText(graphics, new StringBuffer().append("").append(routeOptions[routeIndex][1])
                        .append("\u5929").toString(), x + offsetX, y + offsetY, align, shadow, outline, color, effect);
                return;
            }
            engine.drawText(graphics, "-- \u5929", x + offsetX, y + offsetY, align, shadow, outline, color, effect);
            return;
        }
        if (widgetId == 22) {
            engine.drawText(graphics, locations[currentLocation][2] >= 0
                    ? new StringBuffer().append("").append(locations[currentLocation][2]).toString() : "--",
                    x + offsetX, y + offsetY, align, shadow, outline, color, effect);
            return;
        }
        if (widgetId == 23) {
            if (graphics != null && welcomeLines != null) {
                engine.drawTextBox(graphics, welcomeLines, x, y, width, height, 0, welcomeLines.length, align, shadow,
                        outline, color, effect);
                return;
            }
            welcomeLines = wrapText(font,
                    new String[]{new StringBuffer().append("\u6b22\u8fce\u6765\u5230")
                            .append(engine.texts[6][playerPiece[20]]).toString()},
                    width, true);
            return;
        }
        if (widgetId == 24) {
            if (helpLayout == null) {
                helpLayout = layoutLines(font, textMetrics, engine.texts[7], width, height, true, 0);
                return;
            }
            drawLines(graphics, engine.texts[7], helpLayout, x, y, width, align, shadow, outline, color, true);
            return;
        }
        if (widgetId == 25) {
            if (descriptionLayout == null) {
                descriptionLines = wrapText(font, new String[]{engine.texts[8][selectedCharacter[0] - 7]}, width, true);
                descriptionLayout = layoutLines(font, textMetrics, descriptionLines, width, height, false, 0);
                return;
            }
            drawLines(graphics, descriptionLines, descriptionLayout, x, y, width, align, shadow, outline, color, false);
            return;
        }
        if (widgetId == 26) {
            engine.drawText(graphics, promptText, x + offsetX + (width >> 1), y + offsetY + (height >> 1), align,
                    shadow, outline, color, effect);
            return;
        }
        if (widgetId == 27) {
            if (selectedItem != null) {
                engine.drawText(graphics, engine.texts[10][selectedItem[0]], x + offsetX + (width >> 1),
                        y + offsetY + (height >> 1), align, shadow, outline, color, effect);
                return;
            }
        } else {
            if (widgetId == 28) {
                if (selectedItem == null) {
                    return;
                }
                engine.drawTextBox(graphics, new String[]{engine.texts[12][selectedItem[0]]}, x + offsetX,
                        y + offsetY, width, height, 0, 1, align, shadow, outline, color, effect);
                return;
            }
            if (widgetId == 29) {
                if (inspectedUnit != null && inspectedUnit[38] != -1) {
                    engine.drawTextBox(graphics, new String[]{engine.texts[12][inspectedUnit[38]]}, x + offsetX,
                            y + offsetY, width, height, 0, 1, align, shadow, outline, color, effect);
                    return;
                }
                return;
            }
            if (32 == widgetId) {
                if (selectedUnit != null) {
                    engine.drawText(graphics, selectedUnit[38] == -1 ? "--" : engine.texts[10][selectedUnit[38]],
                            x + offsetX + (width >> 1), y + offsetY + (height >> 1), align, shadow, outline, color,
                            effect);
                    return;
                }
            } else {
                if (widgetId == 30) {
                    if (promptText != null) {
                        engine.drawText(graphics, promptText, x + offsetX + (width >> 1), y + offsetY + (height >> 1),
                                align, shadow, outline, color, effect);
                        return;
                    }
                    engine.drawText(graphics,
                            new StringBuffer().append("\u7b2c").append(round).append("\u56de\u5408").toString(),
                            x + offsetX + (width >> 1), y + offsetY + (height >> 1), align, shadow, outline, color,
                            effect);
                    return;
                }
                if (widgetId == 31) {
                    if (messageLayout == null) {
                        messageLayout = layoutLines(font, textMetrics, messageLines, width, height, true, 0);
                        return;
                    }
                    drawLines(graphics, messageLines, messageLayout, x + offsetX, y + offsetY, width, align, shadow,
                            outline, color, true);
                    return;
                }
                if (widgetId == 33) {
                    if (selectedUnit == null) {
                        return;
                    }
                    if (descriptionLayout == null) {
                        descriptionLines = wrapText(font, new String[]{engine.texts[8][selectedUnit[20] - 7]}, width,
                                true);
                        descriptionLayout = layoutLines(font, textMetrics, descriptionLines, width, height, false, 0);
                        return;
                    }
                    drawLines(graphics, descriptionLines, descriptionLayout, x, y, width, align, shadow, outline,
                            color, false);
                    return;
                }
                if (widgetId == 34) {
                    if (selectedOption == 0) {
                        Engine.fillHighlight(graphics, x, y, width, height, color);
                    }
                    if (optionLabels[0] != null) {
                        drawLabel(graphics, optionLabels[0], x, y);
                        return;
                    }
                } else if (widgetId == 35) {
                    if (selectedOption == 1) {
                        Engine.fillHighlight(graphics, x, y, width, height, color);
                    }
                    if (optionLabels[1] != null) {
                        drawLabel(graphics, optionLabels[1], x, y);
                        return;
                    }
                } else if (widgetId == 36) {
                    if (selectedOption == 2) {
                        Engine.fillHighlight(graphics, x, y, width, height, color);
                    }
                    if (optionLabels[2] != null) {
                        drawLabel(graphics, optionLabels[2], x, y);
                        return;
                    }
                } else if (widgetId == 37) {
                    if (selectedOption == 3) {
                        Engine.fillHighlight(graphics, x, y, width, height, color);
                    }
                    if (optionLabels[3] != null) {
                        drawLabel(graphics, optionLabels[3], x, y);
                        return;
                    }
                } else if (widgetId == 3) {
                    if (slideState == null) {
                        if (victoryBanner != null) {
                            slideLines = wrapText(font, engine.texts[16], width, true);
                        } else {
                            slideLines = wrapText(font, engine.texts[15], width, true);
                        }
                        slideState = createSlide(x, 204, 0 - textMetrics[7] * slideLines.length, 0, 1, 0);
                        return;
                    }
                    if (!advanceSlide(slideState)) {
                        drawSlide(slideState, slideLines, graphics, offsetX, offsetY, x, y, width, height, align,
                                shadow, outline, color, effect);
                        return;
                    }
                    if (closingAnim == null) {
                        closingAnim = engine.createAnim(0, 0, 36, 5, 1, 0, -1, 0);
                        return;
                    }
                } else if (widgetId == 4) {
                    if (graphics == null) {
                        if (menuMode == 1 && menuLines != null) {
                            menuLines = wrapText(font, menuLines, width, true);
                        } else {
                            menuLines = wrapText(font, engine.texts[textGroup], width, true);
                        }
                        menuLayout = layoutLines(font, textMetrics, menuLines, width, height, false, 0);
                        return;
                    }
                    if (menuLayout != null) {
                        drawLines(graphics, menuLines, menuLayout, x, y, width, align, shadow, outline, color,
                                menuMode == 0);
                        return;
                    }
                } else if (widgetId == 5) {
                    engine.drawText(graphics, engine.texts[34][data[16]], x + (width >> 1), y + (height >> 1), align,
                            shadow, outline, color, effect);
                }
            }
        }
    }

    public final void drawCell(Graphics graphics, int baseX, int baseY, int x, int y, int width, int height,
            int cellType, int index) {
        if (cellType == -1) {
            drawLayer(graphics, index, baseX + x, baseY + y, 3, 18, unitShadows);
            drawLayer(graphics, index, baseX + x, baseY + y, 3, 17, unitSprites);
            drawLayer(graphics, index, baseX + x, baseY + y, 7, 18, effectShadows);
            drawLayer(graphics, index, baseX + x, baseY + y, 7, 17, effectSprites);
            drawLayer(graphics, index, baseX + x, baseY + y, 2, 17, effectSprites);
            return;
        }
        if (cellType == 20) {
            if (index == highlightedIndex) {
                engine.setClip(x + 2, y + 2, width, height);
                Engine.fillHighlight(graphics, x + 2, y + 2, width, height, 2829099);
                engine.setClip(x, y, width, height);
                Engine.fillHighlight(graphics, x, y, width, height, 6710835);
                engine.setClip(0, 0, 176, 204);
                return;
            }
        } else if (cellType == 21) {
            // Stat bar of the selected unit, filled by current / maximum
            short value = 0;
            int maximum = 1;
            if (selectedUnit == null) {
                return;
            }
            if (index == 4) {
                maximum = expTable[selectedUnit[39]];
                value = selectedUnit[40];
            } else if (index == 5) {
                value = selectedUnit[43];
                maximum = maxHp(selectedUnit);
            } else if (index == 6) {
                value = selectedUnit[44];
                maximum = maxAttack(selectedUnit);
            } else if (index == 7) {
                value = selectedUnit[45];
                maximum = maxDefense(selectedUnit);
            } else if (index == 8) {
                value = selectedUnit[46];
                maximum = maxAgility(selectedUnit);
            } else if (index == 3) {
                value = selectedUnit[47];
                maximum = maxEnergy(selectedUnit);
            }
            if (value == 0) {
                return;
            }
            if (index != 0) {
                engine.setClip(x, y, width * value / maximum, height);
                engine.drawFrame(graphics, null, x, y, 33, index, 0);
                engine.setClip(0, 0, 176, 204);
                return;
            }
        } else if (22 == cellType) {
            if (selectedOption == index) {
                engine.setClip(x + 2, y + 2, width, height);
                Engine.fillHighlight(graphics, x + 2, y + 2, width, height, 2829099);
                engine.setClip(x, y, width, height);
                Engine.fillHighlight(graphics, x, y, width, height, 6710835);
                engine.setClip(0, 0, 176, 204);
            }
            if (optionLabels[index] != null) {
                drawLabel(graphics, optionLabels[index], x, y);
                return;
            }
        } else if (1 == cellType) {
            // Progress bar; progressAnim[16] holds the percentage
            if (progressAnim[16] >= 100) {
                progressAnim = null;
                progressMarker = null;
                setBusy(false);
                progressActive = false;
                return;
            }
            int markerX = x + width - progressAnim[16] * width / 100;
            int markerY = y;
            engine.setClip(x, y, width, height);
            engine.drawFrame(graphics, null, markerX, y, 36, 4, 0);
            engine.setClip(0, 0, 176, 204);
            progressMarker[1] = (short) markerX;
            progressMarker[2] = (short) (markerY - 2);
            engine.drawAnim(graphics, progressMarker);
            drawNumber(graphics, progressAnim[16], markerX, markerY + 3);
        }
    }

    // Moves the piece one step and leaves a trail mark; returns true once no steps are left
    private boolean stepAlongPath(short[] piece, Vector trail) {
        if (--piece[19] >= 0) {
            piece[1] += piece[17];
            piece[2] += piece[18];
            trail.addElement(engine.createAnim(piece[1], piece[2], 3, 8, 2, 0, -1, 0));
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
                    if (lineWidth > maxLineWidth) {
                        maxLineWidth = lineWidth;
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
        if (itemEffects[unit[38]][0] >= 0) {
            if (equip) {
                unit[itemEffects[unit[38]][0]] += itemEffects[unit[38]][1];
            } else {
                unit[itemEffects[unit[38]][0]] -= itemEffects[unit[38]][1];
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
            unit[48] = (short) maxMp(unit);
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
            } else if (unit[43] > maxHp(unit)) {
                unit[43] = (short) maxHp(unit);
            }
            if (unit[47] <= 0) {
                unit[47] = 0;
            } else if (unit[47] > maxEnergy(unit)) {
                unit[47] = (short) maxEnergy(unit);
            }
            if (unit[44] <= 0) {
                unit[44] = 0;
            } else if (unit[44] > maxAttack(unit)) {
                unit[44] = (short) maxAttack(unit);
            }
            if (unit[45] < 0) {
                unit[45] = 0;
            } else if (unit[45] > (short) maxDefense(unit)) {
                unit[45] = (short) maxDefense(unit);
            }
            if (unit[46] < 0) {
                unit[46] = 0;
            } else if (unit[46] > maxAgility(unit)) {
                unit[46] = (short) maxAgility(unit);
            }
            if (unit[48] < 0) {
                unit[48] = 0;
                return;
            }
            if (unit[48] > maxMp(unit)) {
                unit[48] = (short) maxMp(unit);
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
        updateCommon(false);
        if (endingAnim != null) {
            if (Engine.isAnimFinished(endingAnim)) {
                if (++endingAnim[16] < engine.texts[34].length) {
                    engine.setAnim(endingAnim, endingAnim[4], 1, 0, -1, 0);
                    return;
                }
                endingAnim = null;
                finishEnding();
            }
            return;
        }
        if (closingAnim != null) {
            if (Engine.isAnimFinished(closingAnim)) {
                if (closingAnim[4] == 5) {
                    engine.setAnim(closingAnim, 6, 1, 0, -1, 0);
                    slideState = null;
                    slideLines = null;
                    if (lowMemoryMode && (defeatBanner != null || victoryBanner != null)) {
                        System.gc();
                        Runtime.getRuntime().gc();
                        engine.loadResource(BaseScreen.resources[1]);
                        return;
                    }
                } else {
                    if (defeatBanner != null) {
                        changeState(-1, -1, null, null);
                    } else if (victoryBanner != null) {
                        endingAnim = engine.createAnimOnLayer(0, 0, 36, 7, 1, 0, -1, 0, 1);
                    }
                    victoryBanner = null;
                    defeatBanner = null;
                    closingAnim = null;
                    slideState = null;
                    slideLines = null;
                }
            }
            return;
        }
        if (victoryBanner == null && defeatBanner == null) {
            if (pendingEvent != null) {
                processPendingEvent();
                return;
            }
            if (pendingCheckAnim != null) {
                if (Engine.isAnimFinished(pendingCheckAnim)) {
                    if (checkVictory()) {
                        victoryBanner = engine.createAnim(0, 0, 36, 1, 1, 0, -1, 0);
                    }
                    pendingCheckAnim = null;
                }
                return;
            }
            tick(1);
            if (scrolling) {
                int next;
                if (scrollSteps > 0) {
                    scrollSteps = next = scrollSteps - 1;
                } else {
                    scrollSteps = next = scrollSteps + 1;
                }
                scrollSteps = next;
                if (scrollSteps != 0) {
                    scrollY = scrollSteps > 0 ? scrollY - 6 : scrollY + 6;
                    return;
                }
                scrolling = false;
                return;
            }
            if (rivalPiece == null) {
                if (playerPiece[16] == 0) {
                    handleMapInput();
                    return;
                }
                if (playerPiece[16] == 1) {
                    if (!stepAlongPath(playerPiece, playerPath)) {
                        onPlayerStep(1);
                        routeOptions[routeIndex][1]--;
                        scrollY = -getPieceOffset(playerPiece);
                        return;
                    }
                    // Arrived at the destination
                    playerPiece[16] = 0;
                    playerPiece[20] = currentLocation;
                    playerPiece[1] = locationPositions[playerPiece[20]][0];
                    playerPiece[2] = locationPositions[playerPiece[20]][1];
                    if (locationDefaults[currentLocation] == -1) {
                        if (!autoPlay) {
                            triggerEvent(10);
                        }
                    } else if (locations[currentLocation][0] == 0) {
                        if (!autoPlay) {
                            triggerEvent(2);
                        }
                    } else {
                        playerPiece[1] = locationPositions[playerPiece[20]][0];
                        playerPiece[2] = locationPositions[playerPiece[20]][1];
                        routeOptions = null;
                        routeOptions = buildRouteOptions(playerPiece[20]);
                        playerPath = null;
                    }
                    if (autoPlay) {
                        playerPiece[1] = locationPositions[playerPiece[20]][0];
                        playerPiece[2] = locationPositions[playerPiece[20]][1];
                        routeOptions = null;
                        routeOptions = buildRouteOptions(playerPiece[20]);
                        playerPath = null;
                        return;
                    }
                }
            } else {
                scrollY = -getPieceOffset(rivalPiece);
                if (stepAlongPath(rivalPiece, rivalPath)) {
                    if (rivalPiece[16] == playerPiece[20]) {
                        triggerEvent(2);
                    } else {
                        locations[rivalPiece[16]][0] = 0;
                        locations[rivalPiece[16]][2] = locationDefaults[rivalPiece[16]];
                        scrollSteps = (scrollY - -getPieceOffset(playerPiece)) / 6;
                        scrolling = true;
                    }
                    rivalPiece = null;
                    rivalPath = null;
                }
            }
            return;
        }
        if ((isKeyPressed(16) || isKeyPressed(18)) && closingAnim == null) {
            closingAnim = engine.createAnim(0, 0, 36, 5, 1, 0, -1, 0);
        }
    }

    private void updateRandomEvent() {
        if (eventAnim == null && nextEventRound == round) {
            eventAnim = createRandomEvent();
            return;
        }
        if (eventAnim != null && Engine.isAnimFinished(eventAnim)) {
            eventAnim = null;
            nextEventRound = round + ResourceReader.randomInt(5);
        }
    }

    private void updateMenu() {
        if (isKeyPressed(12)) {
            if (menuLayout == null) {
                return;
            }
            if (menuMode == 0) {
                scrollUp(menuLayout);
                return;
            }
            pageUp(menuLayout);
            return;
        }
        if (isKeyPressed(13)) {
            if (menuLayout == null) {
                return;
            }
            if (menuMode == 0) {
                scrollDown(menuLayout);
                return;
            }
            pageDown(menuLayout);
            return;
        }
        if (!isKeyPressed(16) && !isKeyPressed(18)) {
            if (isKeyPressed(17)) {
                closeMenu(false);
                return;
            }
            if (isKeyPressed(11)) {
                menuSprite = null;
                menuLines = null;
                menuLayout = null;
            }
            return;
        }
        closeMenu(true);
    }

    private void updatePrompt() {
        switch (promptAnim[4]) {
            case 8:
                if (!isKeyPressed(17) && !isAnyKeyPressed()) {
                    break;
                }
                promptAnim = null;
                promptText = null;
                return;
            case 9:
                if (isKeyPressed(17)) {
                    promptAnim = null;
                    promptText = null;
                    return;
                }
                if (!isKeyPressed(16) && !isKeyPressed(18)) {
                    break;
                }
                promptConfirmed = true;
                return;
            default:
                promptAnim = null;
                break;
        }
    }
}
