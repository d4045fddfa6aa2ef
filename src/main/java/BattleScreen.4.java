/**
 * Battle map view: cursor movement, unit action animations, unit info panels and map overlay
 * layers. Map cells are 24 pixels square.
 */
public final class BattleScreen implements GameScreen {

    public Game game;
    public GameLoop commands;
    public byte[][] terrain;
    public int scrollX;
    public int scrollY;
    public int screenWidth;
    public int screenHeight;
    public int tick;
    public int posX;
    public int posY;
    public byte animState;
    public int eventTick;
    public int cursorIndex;
    public int animCounter;
    public int actionStart;
    public int lastTick;
    public int selected;
    public byte[][] reachMap;
    public int firstColumn;
    public int firstRow;
    public byte moveMode;
    public byte[][] campMap;
    public byte[][] blockMap;
    public int anim;
    public int[] frames;
    public int[] cellSizes;
    public String[] unitNames;
    public byte[][] unitInfo;
    public byte[] lootWeights;
    public byte[] lootChances;
    public byte[][] shopData;
    public PlayerData[] playerUnits;
    public PlayerData[] enemyUnits;
    public PlayerData[] allyUnits;

    /**
     * Moves the cursor from up to three direction sources. Keys 52, 54, 50 and 56 or codes -3, -4,
     * -1 and -2 mean left, right, up and down. A move halfway through a cell keeps going with no
     * input until it lands on the grid.
     */
    private void updateScroll() {
        if (cursorIndex != 0 || eventTick != 0 || animCounter != 0) {
            lastTick = tick;

            // These steps make every nonzero source equal to one value, so the OR in the switch
            // gives that value. eventTick wins over cursorIndex, and cursorIndex wins over
            // animCounter.
            if (cursorIndex != 0 && eventTick != 0 && cursorIndex != eventTick) cursorIndex = eventTick;
            if (cursorIndex != 0 && animCounter != 0 && cursorIndex != animCounter) animCounter = cursorIndex;
            if (animCounter != 0 && eventTick != 0 && animCounter != eventTick) animCounter = eventTick;
        }

        switch (cursorIndex | eventTick | animCounter) {

            case -3:
            case 52: // Left
                // A direction held more than 7 ticks past actionStart moves a whole cell when
                // aligned. Otherwise it moves half a cell, so a short press takes two calls.
                if (tick - actionStart > 7 && posX % 24 == 0) {
                    posX -= 24;
                    scrollX -= 24;
                } else {
                    posX -= 12;
                    scrollX -= 12;
                }
                // Subtracting the overshoot from scrollX too keeps the on-screen position posX -
                // scrollX where the step put it.
                if (posX < 0) {
                    scrollX -= posX;
                    posX = 0;
                }
                // When posX is 12 pixels off the grid, the direction stays in animCounter so the
                // next call ends the move. For example, 48 goes to 36 now and to 24 next call.
                // This must read eventTick before the next line clears it.
                animCounter = posX % 24 == 0 ? 0 : cursorIndex | eventTick | animCounter;
                // eventTick is a one-shot input, used for a single step.
                eventTick = 0;
                break;

            case -4:
            case 54: // Right
                if (tick - actionStart > 7 && posX % 24 == 0) {
                    posX += 24;
                    scrollX += 24;
                } else {
                    posX += 12;
                    scrollX += 12;
                }
                if (posX > (this.terrain[0].length - 1) * 24) {
                    // The left operand reads posX before the inner assignment clamps it to the
                    // last column, so scrollX loses exactly the overshoot.
                    scrollX -= posX - (posX = (this.terrain[0].length - 1) * 24);
                    posX = (this.terrain[0].length - 1) * 24;
                }
                animCounter = posX % 24 == 0 ? 0 : cursorIndex | eventTick | animCounter;
                eventTick = 0;
                break;

            case -1:
            case 50: // Up
                if (tick - actionStart > 7 && posY % 24 == 0) {
                    posY -= 24;
                    scrollY -= 24;
                } else {
                    posY -= 12;
                    scrollY -= 12;
                }
                if (posY < 0) {
                    scrollY -= posY;
                    posY = 0;
                }
                animCounter = posY % 24 == 0 ? 0 : cursorIndex | eventTick | animCounter;
                eventTick = 0;
                break;

            case -2:
            case 56: // Down
                if (tick - actionStart > 7 && posY % 24 == 0) {
                    posY += 24;
                    scrollY += 24;
                } else {
                    posY += 12;
                    scrollY += 12;
                }
                if (posY > (this.terrain.length - 1) * 24) {
                    scrollY -= posY - (this.terrain.length - 1) * 24;
                    posY = (this.terrain.length - 1) * 24;
                }
                animCounter = posY % 24 == 0 ? 0 : cursorIndex | eventTick | animCounter;
                eventTick = 0;
                break;

            case 0:
                // When no input has come for more than 3 ticks, an off-grid position snaps left or
                // up to its cell edge.
                if (tick - lastTick > 3) {
                    if (posX % 24 != 0) {
                        scrollX -= posX % 24;
                        posX -= posX % 24;
                    }
                    if (posY % 24 != 0) {
                        scrollY -= posY % 24;
                        posY -= posY % 24;
                    }
                }
                break;

            // Unknown codes drop the one-shot and continued moves but leave cursorIndex as it is.
            default:
                eventTick = 0;
                animCounter = 0;
                break;
        }
    }

    /**
     * Draws one tick of the action animation for unit, aimed at (x, y). Returns the animation
     * length in ticks: the frame count, or 2 when unit is negative. Frame t is tick - actionStart
     * - 1. The sprite is a horizontal strip, and a negative source x picks the frame.
     */
    public final int playUnitAnimation(SpriteDrawer drawer, int unit, int x, int y) {
        if (unit < 0) return 2;

        byte sprite = this.lootChances[unit];
        int width = drawer.getImageWidth(sprite);
        int height = drawer.getImageHeight(sprite);
        PlayerData[] list = playerUnits;
        switch (moveMode) {
            case 1:
                list = enemyUnits;
                break;
            case 2:
                list = allyUnits;
                break;
        }

        // In most types, x - (frameWidth - 24) / 2 centres the frame on the cell and y - (height -
        // 24) rests it on the cell bottom. For example, a 288-pixel, 6-frame strip gives 48-pixel
        // frames drawn 12 pixels left of the cell.
        switch (lootWeights[unit]) {
            case 6:
                drawer.drawClippedImage(sprite, x - scrollX - (width / 6 - 24) / 2, y - scrollY - (height - 24),
                        width / 6,
                        height,
                        -width / 6 * ((tick - actionStart - 1) / 1), 0);
                return 6;
            case 7:
                drawer.drawClippedImage(sprite, x - scrollX - (width / 7 - 24) / 2, y - scrollY - (height - 24),
                        width / 7,
                        height,
                        -width / 7 * ((tick - actionStart - 1) / 1), 0);
                return 7;
            // Type 8 uses a 9-frame strip and lasts 9 ticks.
            case 8:
                drawer.drawClippedImage(sprite, x - scrollX - (width / 9 - 24) / 2, y - scrollY - (height - 24),
                        width / 9,
                        height,
                        -width / 9 * ((tick - actionStart - 1) / 1), 0);
                return 9;
            case 9:
                if (tick - actionStart > 9) return 9;
                // Cycles three frames, moving by thirds: (+5,-8), then (-5,-3), then (+5,+2).
                drawer.drawClippedImage(sprite, x - scrollX + ((tick - actionStart - 1) / 3 == 0 ? 5 : (tick - actionStart - 1) / 3 == 2 ? 5 : -5),
                        y - scrollY + ((tick - actionStart - 1) / 3 == 0 ? -8 : (tick - actionStart - 1) / 3 == 2 ? 2 : -3),
                        width / 3,
                        height,
                        -width / 3 * ((tick - actionStart - 1) % 3), 0);
                return 9;
            case 10:
                drawer.drawClippedImage(sprite, x - scrollX - (width / 10 - 24) / 2, y - scrollY - (height - 24),
                        width / 10,
                        height,
                        -width / 10 * ((tick - actionStart - 1) / 1), 0);
                return 10;
            case 11:
                drawer.drawClippedImage(sprite, x - scrollX - (width / 5 - 24) / 2, y - scrollY - (height - 24) / 2,
                        width / 5,
                        height,
                        -width / 5 * ((tick - actionStart - 1) / 1), 0);
                return 5;
            case 12:
                // x_ and y_ point from the acting unit, picked from the side list by moveMode, to
                // the target.
                int x_ = x - list[selected].posX;
                int y_ = y - list[selected].posY;
                if (tick - actionStart > 9) return 9;
                // For 5 ticks the shot flies in a straight line from the acting unit, raised 5, 10
                // and 5 pixels at t = 1, 2, 3. From t = 5 on it plays impact frames 1, 1, 2, 2.
                if (tick - actionStart - 1 < 5) {
                    drawer.drawClippedImage(sprite, list[selected].posX - scrollX + x_ * (tick - actionStart - 1) / 5, list[selected].posY - scrollY + y_ * (tick - actionStart - 1) / 5 - (height - 24) / 2 - ((tick - actionStart - 1 == 1 || tick - actionStart - 1 == 3) ? 5 : (tick - actionStart - 1 == 2) ? 10 : 0),
                            width / 3,
                            height,
                            0, 0);
                } else {
                    drawer.drawClippedImage(sprite, x - scrollX - (width / 3 - 24) / 2, y - scrollY - (height - 24) / 2,
                            width / 3,
                            height,
                            -width / 3 * ((tick - actionStart - 1 - 5) / 2 + 1), 0);
                }
                return 9;
            case 13:
                x_ = x - list[selected].posX;
                y_ = y - list[selected].posY;
                // upper is true when the vertical distance is the larger one. In the 14-frame
                // strip, frame 0 flies sideways and frames 1-6 are its impact. Frame 7 flies
                // vertically and frames 8-13 are its impact.
                boolean upper = Math.abs(y_) > Math.abs(x_);
                if (tick - actionStart > 12) return 12;
                // Downward or leftward flights use the anchored draw with a flag. Other directions
                // use the plain clipped draw with the same frames.
                if (upper && y_ > 0 || !upper && x_ < 0) {
                    if (tick - actionStart - 1 < 6) {
                        drawer.drawAnchoredImage(sprite, list[selected].posX - scrollX + x_ * (tick - actionStart - 1) / 6 - (width / 14 - 24) / 2, list[selected].posY - scrollY + y_ * (tick - actionStart - 1) / 6 - (height - 24) / 2,
                                width / 14,
                                height,
                                -width / 14 * (upper ? 7 : 0), 0, upper ? 16384 : 8192);
                    } else {
                        drawer.drawAnchoredImage(sprite, x - scrollX - (width / 14 - 24) / 2, y - scrollY - (height - 24) / 2,
                                width / 14,
                                height,
                                -width / 14 * (tick - actionStart - 1 - 6 + (upper ? 8 : 1)), 0, upper ? 16384 : 8192);
                    }
                } else {
                    if (tick - actionStart - 1 < 6) {
                        drawer.drawClippedImage(sprite, list[selected].posX - scrollX + x_ * (tick - actionStart - 1) / 6 - (width / 14 - 24) / 2, list[selected].posY - scrollY + y_ * (tick - actionStart - 1) / 6 - (height - 24) / 2,
                                width / 14,
                                height,
                                -width / 14 * (upper ? 7 : 0), 0);
                    } else {
                        drawer.drawClippedImage(sprite, x - scrollX - (width / 14 - 24) / 2, y - scrollY - (height - 24) / 2,
                                width / 14,
                                height,
                                -width / 14 * (tick - actionStart - 1 - 6 + (upper ? 8 : 1)), 0);
                    }
                }
                // moveCursor gets the shot's current position, so the cursor follows it during
                // flight and ends on the target.
                if (tick - actionStart - 1 < 6) {
                    moveCursor(new int[]{list[selected].posX + x_ * (tick - actionStart - 1) / 6, list[selected].posY + y_ * (tick - actionStart - 1) / 6 - (height - 24) / 2});
                } else {
                    moveCursor(new int[]{x, y});
                }
                return 12;
            case 14:
                x_ = x - list[selected].posX;
                y_ = y - list[selected].posY;
                if (tick - actionStart > 10) return 10;
                // Frames 0-4 play at the target. Then frame 4 moves back toward the acting unit
                // over 5 ticks.
                if (tick - actionStart - 1 < 5) {
                    drawer.drawClippedImage(sprite, x - scrollX - (width / 5 - 24) / 2, y - scrollY - (height - 24),
                            width / 5,
                            height,
                            -width / 5 * (tick - actionStart - 1), 0);
                } else {
                    drawer.drawClippedImage(sprite, x - scrollX - (width / 5 - 24) / 2 - x_ * (tick - actionStart - 1 - 5) / 5, y - scrollY - y_ * (tick - actionStart - 1 - 5) / 5 - (height - 24),
                            width / 5,
                            height,
                            -width / 5 * (4), 0);
                }
                return 10;
        }
        // Unknown types draw nothing and report 6 ticks.
        return 6;
    }

    /**
     * Attacker panel on the right half, target panel on the left half. Indices of 16 and up on a
     * non-enemy side are allyUnits[index - 16]. Side 1 indexes enemyUnits directly. A negative
     * index hides its panel.
     */
    private void drawUnitPanels(SpriteDrawer drawer, int lastMoved, byte attackerSide, int lastTarget, byte targetSide) {
        int width = drawer.getImageWidth(4) / this.cellSizes[0];
        int height = drawer.getImageHeight(4) / this.cellSizes[1];
        int i = this.screenHeight - 59;
        if (lastMoved > -1) {
            int j = this.screenWidth / 2;
            if (lastTarget > -1) {
                // Both panels are shown, so each is clipped to its own 88x59 box.
                drawer.setClip(j, i, 88, 59);
            } else {
                drawer.setClip(0, 0, this.screenWidth, this.screenHeight);
            }
            // indices from 16 up refer to allied units
            PlayerData[] list = attackerSide == 1 ? enemyUnits : (lastMoved >= 16 ? allyUnits : playerUnits);
            int k = list[attackerSide == 1 ? lastMoved : (lastMoved >= 16 ? lastMoved - 16 : lastMoved)].kind;
            byte byte0 = this.unitInfo[k][1];
            new UiPainter();
            UiPainter.drawFrame(drawer, j - 2, i - 10, 90, 69);
            drawer.drawClippedImage(3, j + 7, i - 2 - 10, 72, 13, -37, 0);

            // Portrait cell in image 4 is a grid cellSizes[0] wide. For example, with 4 columns,
            // cell 6 is column 2, row 1.
            drawer.drawClippedImage(4, j + 47 + 8, i + 13 - 10, width, height, -(byte0 % this.cellSizes[0]) * width, -(byte0 / this.cellSizes[0]) * height);
            // Shows experience / 100, so 250 shows as 2.
            game.font.drawText(drawer, j + 8, i, new StringBuffer().append("级:").append(list[attackerSide == 1 ? lastMoved : (lastMoved >= 16 ? lastMoved - 16 : lastMoved)].experience / 100).toString());
            game.font.drawText(drawer, j + 8, i + 12, new StringBuffer().append("命:").append(list[attackerSide == 1 ? lastMoved : (lastMoved >= 16 ? lastMoved - 16 : lastMoved)].nextTick).toString());
            game.font.drawText(drawer, j + 8, i + 24, new StringBuffer().append("法:").append(list[attackerSide == 1 ? lastMoved : (lastMoved >= 16 ? lastMoved - 16 : lastMoved)].nextSpawn).toString());

            game.font.drawAlignedText(drawer, j + 78, i + 36, this.unitNames[list[attackerSide == 1 ? lastMoved : (lastMoved >= 16 ? lastMoved - 16 : lastMoved)].kind], (byte) 2);
        }
        if (lastTarget > -1) {
            int j = this.screenWidth / 2 - 88;
            if (lastMoved > -1) {
                drawer.setClip(j, i, 88, 59);
            } else {
                drawer.setClip(0, 0, this.screenWidth, this.screenHeight);
            }
            PlayerData[] list = targetSide == 1 ? enemyUnits : (lastTarget >= 16 ? allyUnits : playerUnits);
            int k = list[targetSide == 1 ? lastTarget : (lastTarget >= 16 ? lastTarget - 16 : lastTarget)].kind;
            byte byte0 = this.unitInfo[k][1];
            new UiPainter();
            UiPainter.drawFrame(drawer, j, i - 10, 90, 69);
            // Same header as the attacker's, from the strip row 13 pixels lower.
            drawer.drawClippedImage(3, j + 8, i - 2 - 10, 72, 13, -37, -13);
            drawer.drawClippedImage(4, j + 47 + 8, i + 13 - 10, width, height, -(byte0 % this.cellSizes[0]) * width, -(byte0 / this.cellSizes[0]) * height);
            game.font.drawText(drawer, j + 10, i, new StringBuffer().append("级:").append(list[targetSide == 1 ? lastTarget : (lastTarget >= 16 ? lastTarget - 16 : lastTarget)].experience / 100).toString());
            game.font.drawText(drawer, j + 10, i + 12, new StringBuffer().append("命:").append(list[targetSide == 1 ? lastTarget : (lastTarget >= 16 ? lastTarget - 16 : lastTarget)].nextTick).toString());
            game.font.drawText(drawer, j + 10, i + 24, new StringBuffer().append("法:").append(list[targetSide == 1 ? lastTarget : (lastTarget >= 16 ? lastTarget - 16 : lastTarget)].nextSpawn).toString());

            game.font.drawAlignedText(drawer, j + 78, i + 36, this.unitNames[list[targetSide == 1 ? lastTarget : (lastTarget >= 16 ? lastTarget - 16 : lastTarget)].kind], (byte) 2);
        }
    }

    /**
     * Layer 0 is the cursor. Layers 1 and 3-5 draw the reach overlay. Layer 2 only resets the
     * clip.
     */
    private void drawLayer(SpriteDrawer drawer, byte layer) {
        drawer.setClip(0, 0, this.screenWidth, this.screenHeight);
        int i = 0;
        switch (layer) {
            case 0:
                int j = this.posX - this.scrollX;
                int k = this.posY - this.scrollY;
                if (this.animState == 7 || this.animState == 11) {
                    // When the current frames entry has shopData flag 1, a 2x2-cell area is
                    // marked. Each cell has its own clip so image 37 tiles exactly.
                    if (frames != null && shopData[frames[anim]][1] == 1) {
                        drawer.setClip(j - 1, k - 1, 50, 50);
                        drawer.setARGBColor(2013233023);
                        drawer.drawRect(j, k, 48, 48);
                        drawer.setARGBColor(-4521984);
                        drawer.drawRect(j - 1, k - 1, 49, 49);
                        drawer.setARGBColor(-65536);
                        drawer.drawRect(j, k, 47, 47);

                        drawer.setClip(j, k, 24, 24);
                        drawer.drawImage(37, j, k);
                        drawer.setClip(j + 24, k, 24, 24);
                        drawer.drawImage(37, j + 24, k);
                        drawer.setClip(j, k + 24, 24, 24);
                        drawer.drawImage(37, j, k + 24);
                        drawer.setClip(j + 24, k + 24, 24, 24);
                        drawer.drawImage(37, j + 24, k + 24);
                    } else {
                        drawer.setClip(j, k, 24, 24);
                        drawer.drawImage(37, j, k);
                        drawer.setARGBColor(-4521984);
                        drawer.drawRect(j - 1, k - 1, 24 + 1, 24 + 1);
                        drawer.setARGBColor(-65536);
                        drawer.drawRect(j, k, 24 - 1, 24 - 1);
                    }
                } else {
                    // In animState 0 the corner brackets jump 2 pixels outward for 300 of every
                    // 800 ms.
                    if (this.animState == 0 && System.currentTimeMillis() % 800L < 300L) i = 2;
                    // Two passes per corner: the inner bracket is 1 pixel in, the outer one sits
                    // on the cell edge.
                    drawer.setARGBColor(-2);
                    drawer.drawLine(j + 1 - i, k + 1 - i, j + 4 - i, k + 1 - i);
                    drawer.drawLine(j + 1 - i, k + 1 - i, j + 1 - i, k + 4 - i);
                    drawer.drawLine(j + 24 - 5 + i, k + 1 - i, j + 24 - 2 + i, k + 1 - i);
                    drawer.drawLine(j + 24 - 2 + i, k + 1 - i, j + 24 - 2 + i, k + 4 - i);
                    drawer.drawLine(j + 1 - i, k + 24 - 5 + i, j + 1 - i, k + 24 - 2 + i);
                    drawer.drawLine(j + 1 - i, k + 24 - 2 + i, j + 4 - i, k + 24 - 2 + i);
                    drawer.drawLine(j + 24 - 5 + i, k + 24 - 2 + i, j + 24 - 2 + i, k + 24 - 2 + i);
                    drawer.drawLine(j + 24 - 2 + i, k + 24 - 5 + i, j + 24 - 2 + i, k + 24 - 2 + i);
                    drawer.setARGBColor(-16573533);
                    drawer.drawLine(j - i, k - i, j + 4 - i, k - i);
                    drawer.drawLine(j - i, k - i, j - i, k + 4 - i);
                    drawer.drawLine(j + 24 - 5 + i, k - i, j + 24 - 1 + i, k - i);
                    drawer.drawLine(j + 24 - 1 + i, k - i, j + 24 - 1 + i, k + 4 - i);
                    drawer.drawLine(j - i, k + 24 - 5 + i, j - i, k + 24 - 1 + i);
                    drawer.drawLine(j - i, k + 24 - 1 + i, j + 4 - i, k + 24 - 1 + i);
                    drawer.drawLine(j + 24 - 5 + i, k + 24 - 1 + i, j + 24 - 1 + i, k + 24 - 1 + i);
                    drawer.drawLine(j + 24 - 1 + i, k + 24 - 5 + i, j + 24 - 1 + i, k + 24 - 1 + i);
                }
                return;
            case 1:
            case 3:
            case 4:
            case 5:
                if (reachMap != null) {
                    // reachMap is a window whose top-left map cell is (firstRow, firstColumn).
                    // Cells of 0 or more are reachable.
                    for (int l = firstColumn; l < firstColumn + reachMap[0].length; l++) {
                        // The clip is one column wide, so each tile stays inside its column.
                        drawer.setClip(l * 24 - scrollX, 0, 24, this.screenHeight);
                        for (int j1 = firstRow; j1 < firstRow + reachMap.length; j1++) {
                            // Layer 1 marks only cells where blockMap and campMap are both
                            // negative, and draws them one cell to the left.
                            if (reachMap[j1 - firstRow][l - firstColumn] >= 0 && (layer != 1 || blockMap[j1][l] < 0 && campMap[j1][l] < 0)) {
                                drawer.drawImage(37, l * 24 - scrollX - 24 * (layer == 1 ? 1 : 0), j1 * 24 - scrollY);
                            }
                        }

                    }

                }
                break;
            case 2:
        }

    }
}
