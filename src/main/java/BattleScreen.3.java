/**
 * Battle map screen. paint() draws, in order: the tiled backdrop, terrain, terrain edges, effects,
 * units, overlay layers, panels and popups. Later draws cover earlier ones.
 */
public final class BattleScreen
  implements GameScreen {

  public Game game;
  public GameLoop commands;
  public int scrollX, scrollY, screenWidth, screenHeight;
  public int tick, posX, posY;

  public byte animState, cursor;

  public byte[][] frameTable;
  public String[] labels;
  public byte[] actionCodes;
  public String[] fileNames;
  public String[] hints;

  public int eventTick, cursorIndex, actionStart, lastTick, selected;

  public int[] damageValues;

  public byte[][] reachMap, attackMap;
  public boolean active;

  public byte[] actorIds, actorSides;
  public byte[][] campMap, blockMap;

  public byte mode;

  public int lastChange, waitStart, anim;

  public int[] frames, cellSizes, limitRange;
  public String[] tileNames;
  public byte[][] terrainInfo;
  public int[][] tileOffsets;
  public byte[][] effectInfo;
  public byte[][] unitInfo;
  public int[][] skillStats;
  public byte[][] shopData;
  public byte[][] terrain;
  public short[][][] effectPos;
  public PlayerData[] playerUnits, enemyUnits, allyUnits;


  public final void paint(SpriteDrawer d) {
    PlayerData[] units = this.playerUnits;
    // tick only advances while game.state is 1, so every tick-driven animation below stops in any
    // other state.
    if (this.game.state == 1) {
      ++this.tick;
    }

    this.commands.display.setMode(false, 0);
    // The backdrop is drawn in strips half an image tall, with each image placed half a height
    // above its strip. Every strip therefore shows only the lower half of image 2. For a 16 px
    // image, strip 0 is clipped to y 0..8 and the image is drawn at y -8.
    for (int i = 0; i < (this.screenHeight / d.getImageHeight(2) + 1) * 2; i++) {
      d.setClip(0, i * d.getImageHeight(2) / 2, this.screenWidth, d.getImageHeight(2) / 2);
      for (int j = 0; j < this.screenWidth / d.getImageWidth(2) + 1; j++) {
        d.drawImage(2, j * d.getImageWidth(2), (i - 1) * d.getImageHeight(2) / 2);
      }
    }

    // Restore the full clip, since the backdrop loop left it narrowed to one strip.
    d.setClip(0, 0, this.screenWidth, this.screenHeight);
    // Mode 0 shows only the backdrop. Modes 1 and 2 show an animation over it and never reach the
    // map.
    switch (this.mode) {
      case 0:
        return;
      case 1:
      case 2:
        // Image 38 is a sheet of 29x21 cells, 4 across and 2 down. anim cycles through the 8
        // cells: for anim 5, the column is 5 % 4 = 1 and the row is 5 % 8 / 4 = 1.
        d.drawClippedImage(38, (this.screenWidth - 29) / 2 + 22, (this.screenHeight - 21) / 2 + 8, 29, 21, -29 * (this.anim % 4), -21 * (this.anim % 8 / 4));
        d.setClip(0, 0, this.screenWidth, this.screenHeight);
        d.drawImage(39, (this.screenWidth - d.getImageWidth(39)) / 2, this.screenHeight / 2 + 5);
        ++this.anim;
        return;
      default: {
        // This is the last visible row plus one, capped at the map height so the loops never index
        // past the terrain. With scrollY 30 and height 208, (238) / 24 = 9, so rowEnd is 10 on a
        // map taller than 10 rows.
        int rowEnd = this.terrain.length - 1 > (this.scrollY + this.screenHeight) / 24 ? (this.scrollY + this.screenHeight) / 24 + 1 : this.terrain.length;
        int colEnd = this.terrain[0].length - 1 > (this.scrollX + this.screenWidth) / 24 ? (this.scrollX + this.screenWidth) / 24 + 1 : this.terrain[0].length;

        for (int col = this.scrollX / 24; col < colEnd; ++col) {
          if (col >= 0) {
            // One 24 px clip per column. The tile sheet is drawn shifted left, and only the wanted
            // cell falls inside the clip.
            d.setClip(col * 24 - this.scrollX, 0, 24, this.screenHeight);

            for (int row = this.scrollY / 24; row < rowEnd; ++row) {
              if (row >= 0) {
                // terrainInfo[t][2] picks the sheet column. Value 3 is swapped for 4 at random on
                // about half the frames, which makes that terrain flicker.
                d.drawImage(28, col * 24 - this.scrollX - 24 * ((this.terrainInfo[this.terrain[row][col]][2] == 3 && GameLoop.randomInt(2) == 0 ? (byte) 4 : this.terrainInfo[this.terrain[row][col]][2]) % this.limitRange[0]), row * 24 - this.scrollY);
              }
            }
          }
        }

        // edge pieces: width, height, source x, source y
        int[][] array = new int[][]{new int[]{24, 6, 0, -6}, new int[]{6, 24, -12, -12}, new int[]{24, 6, 0, 0}, new int[]{6, 24, -18, -12}, new int[]{6, 12, 0, -12}, new int[]{6, 12, -6, -12}, new int[]{6, 12, -6, -24}, new int[]{6, 12, 0, -24}};

        // The pieces in array by index are: 0 top strip, 1 right strip, 2 bottom strip, 3 left
        // strip, 4 top-left, 5 top-right, 6 bottom-right and 7 bottom-left corner. Right and
        // bottom pieces are placed by subtracting their size from the cell's far edge.
        for (int row = this.scrollY / 24; row < rowEnd; ++row) {
          if (row < 0) {
            continue;
          }

          for (int col = this.scrollX / 24; col < colEnd; ++col) {
            if (col < 0) {
              continue;
            }

            // Each tileOffsets row is an edge rule. [0] is the terrain it applies to, and [1] is
            // the neighbour terrain that triggers an edge, or -1 for any different terrain. [2] is
            // the image the pieces come from. [3] picks the sides: 0 for all sides and corners, 2
            // for top only, 1 for bottom only. Every matching rule is drawn, not just the first.
            for (int tag = 0; tag < this.tileOffsets.length; ++tag) {
              if (this.terrain[row][col] == this.tileOffsets[tag][0]) {
                if ((this.tileOffsets[tag][3] == 0 || this.tileOffsets[tag][3] == 2) && row > 0) {
                  // True means there is no top edge here. In that case only inner corners are
                  // checked: the side neighbour is the same terrain, but the diagonal neighbour
                  // would trigger an edge. Otherwise the full 24x6 top strip is drawn.
                  if (this.terrain[row - 1][col] != this.tileOffsets[tag][1] && (-1 != this.tileOffsets[tag][1] || this.terrain[row - 1][col] == this.terrain[row][col])) {
                    if (this.tileOffsets[tag][3] == 0) {
                      boolean sameLeft = false;
                      if (col > 0) {
                        if (this.terrain[row][col - 1] == this.terrain[row][col]) {
                          sameLeft = true;
                        }

                        if (sameLeft && (this.terrain[row - 1][col - 1] == this.tileOffsets[tag][1] || -1 == this.tileOffsets[tag][1] && this.terrain[row - 1][col - 1] != this.terrain[row][col])) {
                          d.drawClippedImage(this.tileOffsets[tag][2], col * 24 - this.scrollX, row * 24 - this.scrollY, array[4][0], array[4][1], array[4][2], array[4][3]);
                        }
                      }

                      boolean sameRight = false;
                      if (col < this.terrain[0].length - 1) {
                        if (this.terrain[row][col + 1] == this.terrain[row][col]) {
                          sameRight = true;
                        }

                        if (sameRight && (this.terrain[row - 1][col + 1] == this.tileOffsets[tag][1] || -1 == this.tileOffsets[tag][1] && this.terrain[row - 1][col + 1] != this.terrain[row][col])) {
                          d.drawClippedImage(this.tileOffsets[tag][2], (col + 1) * 24 - array[5][0] - this.scrollX, row * 24 - this.scrollY, array[5][0], array[5][1], array[5][2], array[5][3]);
                        }
                      }
                    }
                  } else {
                    d.drawClippedImage(this.tileOffsets[tag][2], col * 24 - this.scrollX, row * 24 - this.scrollY, array[0][0], array[0][1], array[0][2], array[0][3]);
                  }
                }

                if ((this.tileOffsets[tag][3] == 0 || this.tileOffsets[tag][3] == 1) && row < this.terrain.length - 1) {
                  if (this.terrain[row + 1][col] != this.tileOffsets[tag][1] && (-1 != this.tileOffsets[tag][1] || this.terrain[row + 1][col] == this.terrain[row][col])) {
                    if (this.tileOffsets[tag][3] == 0) {
                      boolean sameLeft = false;
                      if (col > 0) {
                        if (this.terrain[row][col - 1] == this.terrain[row][col]) {
                          sameLeft = true;
                        }

                        if (sameLeft && (this.terrain[row + 1][col - 1] == this.tileOffsets[tag][1] || -1 == this.tileOffsets[tag][1] && this.terrain[row + 1][col - 1] != this.terrain[row][col])) {
                          // array[1][1] - array[7][1] is 24 - 12 = 12, so the lower corner pieces
                          // sit in the bottom half of the cell.
                          d.drawClippedImage(this.tileOffsets[tag][2], col * 24 - this.scrollX, row * 24 + array[1][1] - array[7][1] - this.scrollY, array[7][0], array[7][1], array[7][2], array[7][3]);
                        }
                      }

                      boolean sameRight = false;
                      if (col < this.terrain[0].length - 1) {
                        if (this.terrain[row][col + 1] == this.terrain[row][col]) {
                          sameRight = true;
                        }

                        if (sameRight && (this.terrain[row + 1][col + 1] == this.tileOffsets[tag][1] || -1 == this.tileOffsets[tag][1] && this.terrain[row + 1][col + 1] != this.terrain[row][col])) {
                          d.drawClippedImage(this.tileOffsets[tag][2], (col + 1) * 24 - array[6][0] - this.scrollX, row * 24 + array[1][1] - array[6][1] - this.scrollY, array[6][0], array[6][1], array[6][2], array[6][3]);
                        }
                      }
                    }
                  } else {
                    d.drawClippedImage(this.tileOffsets[tag][2], col * 24 - this.scrollX, (row + 1) * 24 - array[2][1] - this.scrollY, array[2][0], array[2][1], array[2][2], array[2][3]);
                  }
                }

                if (this.tileOffsets[tag][3] == 0) {
                  if (col > 0 && (this.terrain[row][col - 1] == this.tileOffsets[tag][1] || -1 == this.tileOffsets[tag][1] && this.terrain[row][col - 1] != this.terrain[row][col])) {
                    d.drawClippedImage(this.tileOffsets[tag][2], col * 24 - this.scrollX, row * 24 - this.scrollY, array[3][0], array[3][1], array[3][2], array[3][3]);
                  }

                  if (col < this.terrain[0].length - 1 && (this.terrain[row][col + 1] == this.tileOffsets[tag][1] || -1 == this.tileOffsets[tag][1] && this.terrain[row][col + 1] != this.terrain[row][col])) {
                    d.drawClippedImage(this.tileOffsets[tag][2], (col + 1) * 24 - array[1][0] - this.scrollX, row * 24 - this.scrollY, array[1][0], array[1][1], array[1][2], array[1][3]);
                  }

                  // When the trigger is -1, outer corners are added too. One goes wherever both
                  // the side neighbour and the vertical neighbour differ, on top of the strips
                  // already drawn.
                  if (-1 == this.tileOffsets[tag][1]) {
                    if (row > 0) {
                      if (col > 0 && this.terrain[row][col - 1] != this.terrain[row][col] && this.terrain[row - 1][col] != this.terrain[row][col]) {
                        d.drawClippedImage(this.tileOffsets[tag][2], col * 24 - this.scrollX, row * 24 - this.scrollY, array[4][0], array[4][1], array[4][2], array[4][3]);
                      }

                      if (col < this.terrain[0].length - 1 && this.terrain[row][col + 1] != this.terrain[row][col] && this.terrain[row - 1][col] != this.terrain[row][col]) {
                        d.drawClippedImage(this.tileOffsets[tag][2], (col + 1) * 24 - array[5][0] - this.scrollX, row * 24 - this.scrollY, array[5][0], array[5][1], array[5][2], array[5][3]);
                      }
                    }

                    if (row < this.terrain.length - 1) {
                      if (col > 0 && this.terrain[row][col - 1] != this.terrain[row][col] && this.terrain[row + 1][col] != this.terrain[row][col]) {
                        d.drawClippedImage(this.tileOffsets[tag][2], col * 24 - this.scrollX, row * 24 + array[1][1] - array[7][1] - this.scrollY, array[7][0], array[7][1], array[7][2], array[7][3]);
                      }

                      if (col < this.terrain[0].length - 1 && this.terrain[row][col + 1] != this.terrain[row][col] && this.terrain[row + 1][col] != this.terrain[row][col]) {
                        d.drawClippedImage(this.tileOffsets[tag][2], (col + 1) * 24 - array[6][0] - this.scrollX, row * 24 + array[1][1] - array[6][1] - this.scrollY, array[6][0], array[6][1], array[6][2], array[6][3]);
                      }
                    }
                  }
                }
              }
            }
          }
        }

        // effectPos[tag] lists pixel positions. effectInfo[tag] gives the size in [2] and [3], and
        // the offsets into image 40 in [0] and [1].
        for (int tag = 0; tag < this.effectPos.length; ++tag) {
          for (int k = 0; k < this.effectPos[tag].length; ++k) {
            d.drawClippedImage(40, this.effectPos[tag][k][0] - this.scrollX, this.effectPos[tag][k][1] - this.scrollY, this.effectInfo[tag][2], this.effectInfo[tag][3], this.effectInfo[tag][0], this.effectInfo[tag][1]);
          }
        }

        // These layers are drawn before the units so the units appear over them.
        switch (this.mode) {
          case 6:
          case 9:
          case 12:
            switch (this.animState) {
              case 4:
                drawLayer(d, (byte) 1);
                break;
              case 7:
              case 11:
                drawLayer(d, (byte) 3);
                break;
            }
        }

        // This is the size of one cell in unit sheet 4. cellSizes[0] is the number of columns and
        // cellSizes[1] the number of rows.
        int cellW = d.getImageWidth(4) / this.cellSizes[0];
        int cellH = d.getImageHeight(4) / this.cellSizes[1];

        // Side 0 is the players, 1 the enemies, 2 the allies. Modes 6, 12 and 9 are the turns of
        // those sides respectively.
        for (int side = 0; side < 3; side++) {
          // blink period in milliseconds, faster for the side that is acting
          int period = 1980;

          switch (side) {
            case 0:
              units = this.playerUnits;

              if (this.mode == 6) {
                period = 1000;
              }
              break;
            case 1:
              units = this.enemyUnits;

              if (this.mode == 12) {
                period = 1000;
              }
              break;
            case 2:
              units = this.allyUnits;

              if (this.mode == 9) {
                period = 1000;
              }
              break;
          }

          for (int k = 0; k < units.length; k++) {
            // keys 3 becomes 4 after 10 ticks from waitStart, or at once in mode 7. A unit with
            // keys 4 is no longer drawn. A unit with keys 3 is drawn only on odd ticks, so it
            // blinks.
            if ((units[k].keys == 3) && ((this.mode == 7) || (this.tick - this.waitStart > 10))) {
              units[k].keys = 4;
              units[k].dirty = true;
            }

            // Units are drawn only if their 24 px box touches the screen and their state is not -1
            // or -2.
            if (((units[k].posX - this.scrollX + 24) > 0) && ((units[k].posY - this.scrollY + 24) > 0) && ((units[k].posX - this.scrollX) < this.screenWidth) && ((units[k].posY - this.scrollY) < this.screenHeight) && (units[k].keys != 4) && (units[k].state != -2) && (units[k].state != -1) && ((units[k].keys != 3) || ((this.tick % 2) != 0))) {
              int shake = 0;

              // Units hit by the current action shake for 6 ticks after actionStart. Over elapsed
              // ticks 0 to 5 the offset runs 0, 0, 2, 2, 0, 0. actorSides is matched against
              // level, so level holds the unit's side.
              if (((this.animState == 8) || (this.animState == 12)) && (this.actorSides != null)) {
                for (int j = 0; j < this.actorSides.length; j++) {
                  if ((this.actorSides[j] == units[k].level) && (k == this.actorIds[j]) && ((this.tick - this.actionStart) < 6)) {
                    shake = ((this.tick - this.actionStart) / 2) % 2 * 2;
                    break;
                  }
                }
              }

              // The clip is reset before each unit because the clipped draws before it may leave a
              // narrower clip.
              d.setClip(0, 0, this.screenWidth, this.screenHeight);
              d.drawImage(41, units[k].posX - this.scrollX + shake, units[k].posY - this.scrollY);

              byte frame = this.unitInfo[units[k].kind][1];
              // Both the sheet (4 or 5) and a 1 px drop switch at half the period, e.g. every 500
              // ms with period 1000. With 4 columns, frame 6 is taken from column 2, row 1.
              d.drawClippedImage(System.currentTimeMillis() % period > period / 2 ? 4 : 5, units[k].posX - this.scrollX + shake, units[k].posY - this.scrollY + (System.currentTimeMillis() % period > period / 2 ? 0 : 1), cellW, cellH, -(frame % this.cellSizes[0]) * cellW, -(frame / this.cellSizes[0]) * cellH);

              // terrainInfo[t][3] is an image drawn over units standing on that terrain, or -1 for
              // none. It is aligned to the cell bottom plus 1 px.
              if (this.terrainInfo[this.terrain[units[k].posY / 24][units[k].posX / 24]][3] != -1) {
                d.setClip(0, 0, this.screenWidth, this.screenHeight);
                d.drawImage(this.terrainInfo[this.terrain[units[k].posY / 24][units[k].posX / 24]][3], units[k].posX - this.scrollX, units[k].posY - this.scrollY + (24 - d.getImageHeight(this.terrainInfo[this.terrain[units[k].posY / 24][units[k].posX / 24]][3]) + 1));
              }

              if (units[k].keys == 2) {
                d.drawImage(7, units[k].posX - this.scrollX + 19, units[k].posY - this.scrollY + 16);
              }

              if (units[k].lives > 0) {
                d.drawClippedImage(23, units[k].posX - this.scrollX + 17, units[k].posY - this.scrollY, 10, 13, 0, 0);
              } else if (units[k].bombs > 0) {
                // Base stats come from level experience / 100, e.g. 250 experience gives level 2.
                // An icon appears only when the current stat exceeds the base value.
                if (units[k].stats[3] > this.getUnitStats(units[k].kind, units[k].experience / 100)[3]) {
                  d.drawClippedImage(23, units[k].posX - this.scrollX + 17, units[k].posY - this.scrollY, 10, 13, -10, 0);
                }

                if (units[k].stats[2] > this.getUnitStats(units[k].kind, units[k].experience / 100)[2]) {
                  d.drawClippedImage(23, units[k].posX - this.scrollX + 17, units[k].posY - this.scrollY, 8, 13, -20, 0);
                }
              }
            }
          }

          // The keys 3 marker is drawn in a second pass so it lies over every unit of the side. It
          // slides in over the first 4 ticks and switches between the two halves of image 22 each
          // tick.
          for (int k = 0; k < units.length; k++) {
            if (units[k].keys == 3) {
              d.drawClippedImage(22, units[k].posX - this.scrollX + (24 - d.getImageWidth(22) / 2) / 2, units[k].posY - this.scrollY - ((this.tick - this.waitStart < 4) ? d.getImageHeight(22) * (this.tick - this.waitStart) / 4 : d.getImageHeight(22)), d.getImageWidth(22) / 2, d.getImageHeight(22), -15 * (this.tick % 2), 0);
            }
          }
        }

        // Layer 0 goes over the units, except while actions are shown or game.state is 6.
        if (!(this.animState == 5 || this.animState == 8 || this.animState == 12 || this.game.state == 6)) {
          drawLayer(d, (byte) 0);
        }

        // Enemies are the default targets, and mode 12 targets the players. In any other mode,
        // units keeps the ally array left by the side loop above.
        PlayerData[] targetUnits = this.enemyUnits;

        switch (this.mode) {
          case 6:
            units = this.playerUnits;
            break;
          case 9:
            units = this.allyUnits;
            break;
          case 12:
            units = this.enemyUnits;
            targetUnits = this.playerUnits;
            break;
        }

        d.setClip(0, 0, this.screenWidth, this.screenHeight);

        switch (this.mode) {
          case 3:
          case 18:
            new DialogPainter().paintPopup(d, (byte) 0, this);
            break;
          case 4:
          case 5:
          case 6:
          case 9:
          case 12: {
            byte campId = -1;
            byte blockId = -1;

            // campMap and blockMap hold the unit index in a cell, or -1 for none. In campMap, 16
            // and up means ally index + 16 and below 16 means a player. blockMap holds enemies.
            if (this.campMap[this.posY / 24][this.posX / 24] > -1) {
              campId = this.campMap[this.posY / 24][this.posX / 24];
            }

            if (this.blockMap[this.posY / 24][this.posX / 24] > -1) {
              blockId = this.blockMap[this.posY / 24][this.posX / 24];
            }

            switch (this.animState) {
              case 0:
                if (this.animState == 14) {
                  break;
                }

                if ((campId > -1) || (blockId > -1)) {
                  int j = 0;

                  // An enemy in the cell takes precedence over a player or ally.
                  if (blockId > -1) {
                    targetUnits = this.enemyUnits;
                    j = blockId;
                  } else if (campId > -1) {
                    if (campId >= 16) {
                      targetUnits = this.allyUnits;
                      j = campId - 16;
                    } else {
                      targetUnits = this.playerUnits;
                      j = campId;
                    }
                  }

                  if (this.cursorIndex == 48) {
                    // The reach map is computed only while null, so it is reused until something
                    // clears it.
                    if (this.reachMap == null) {
                      this.markReach(new int[]{this.posX / 24, this.posY / 24}, (byte) targetUnits[j].stats[4], (byte) 1, targetUnits[j].level);
                    }

                    drawLayer(d, (byte) 1);
                  }

                  drawUnitPanels(d, campId, (campId >= 16) ? (byte) 2 : (byte) 0, blockId, (byte) 1);
                } else if (this.tick > this.lastTick + 25 && this.game.state != 6) {
                  byte bonus = this.terrainInfo[this.terrain[this.posY / 24][this.posX / 24]][1];

                  d.setClip(0, 0, this.screenWidth, this.screenHeight);
                  new UiPainter();
                  UiPainter.drawFrame(d, 0, this.screenHeight - 42, 82, 42);
                  d.drawClippedImage(28, 9, this.screenHeight - 42 + 9, 24, 24, -24 * (this.terrainInfo[this.terrain[this.posY / 24][this.posX / 24]][2] % this.limitRange[0]), -24 * (this.terrainInfo[this.terrain[this.posY / 24][this.posX / 24]][2] / this.limitRange[0]));
                  this.game.font.drawText(d, 36, this.screenHeight - 42 + 6, this.tileNames[this.terrain[this.posY / 24][this.posX / 24]]);
                  // A positive bonus gets "+", a negative one already carries "-", and zero shows
                  // as "00". So 10 gives "+10%", -5 gives "-5%" and 0 gives "00%".
                  this.game.font.drawText(d, 36, this.screenHeight - 42 + 20, new StringBuffer(String.valueOf(bonus != 0 ? bonus <= 0 ? new StringBuffer().append(bonus).toString() : new StringBuffer("+").append(bonus).toString() : "00")).append("%").toString());
                } else if (this.game.tutorial == 1 && this.mode == 6 && this.game.state != 6) {
                  d.setClip(0, 0, this.screenWidth, this.screenHeight);
                  new UiPainter();
                  UiPainter.drawFrame(d, 0, this.screenHeight - 40, 70, 40);
                  this.game.font.drawText(d, 9, this.screenHeight - 31 - 3, "#：确定");
                  this.game.font.drawText(d, 9, this.screenHeight - 31 + 9, "*：菜单");
                }
                break;
              case 3:
              case 6:
                if (campId > -1 || blockId > -1) {
                  drawUnitPanels(d, campId, (campId >= 16) ? (byte) 2 : (byte) 0, blockId, (byte) 1);
                }

                if (this.mode == 6) {
                  new DialogPainter().paintPopup(d, (byte) 12, this);
                }
                break;
              case 4:
                if (this.game.tutorial == 1 && this.mode == 6 && this.game.state != 6) {
                  d.setClip(0, 0, this.screenWidth, this.screenHeight);
                  new UiPainter();
                  UiPainter.drawFrame(d, 0, this.screenHeight - 40, 70, 40);
                  this.game.font.drawText(d, 9, this.screenHeight - 31 - 3, "#：确定");
                  this.game.font.drawText(d, 9, this.screenHeight - 31 + 9, "0：返回");
                }
                break;
              case 5: {
                // Each tick moves the unit one entry along attackMap. Step 1 uses entry 0, and
                // each entry holds cell coordinates that are scaled by 24.
                int step = this.tick - this.actionStart;

                if (step - 1 >= 0 && step - 1 < this.attackMap.length) {
                  units[this.selected].posX = this.attackMap[step - 1][0] * 24;
                  units[this.selected].posY = this.attackMap[step - 1][1] * 24;
                  this.moveCursor(new int[]{units[this.selected].posX, units[this.selected].posY});
                }
                break;
              }
              case 7:
              case 11: {
                byte targetIndex = -1;
                byte targetSide = 0;

                // An acting unit of side 1 finds its target in campMap. In state 11, blockMap
                // overrides that with a unit of its own side. Its own panel is passed second.
                if (units[this.selected].level == 1) {
                  if (this.campMap[this.posY / 24][this.posX / 24] != -1) {
                    targetSide = (byte) ((targetIndex = this.campMap[this.posY / 24][this.posX / 24]) >= 16 ? 2 : 0);
                  }

                  if (this.animState == 11 && this.blockMap[this.posY / 24][this.posX / 24] != -1) {
                    targetIndex = this.blockMap[this.posY / 24][this.posX / 24];
                    targetSide = 1;
                  }

                  drawUnitPanels(d, targetIndex, targetSide, this.selected, units[this.selected].level);
                  break;
                }

                if (this.blockMap[this.posY / 24][this.posX / 24] > -1) {
                  targetIndex = this.blockMap[this.posY / 24][this.posX / 24];
                  targetSide = 1;
                }

                if (this.animState == 11 && this.campMap[this.posY / 24][this.posX / 24] > -1) {
                  targetSide = (byte) ((targetIndex = this.campMap[this.posY / 24][this.posX / 24]) >= 16 ? 2 : 0);
                }

                // Ally indexes get +16 so drawUnitPanels sees the same encoding as campMap.
                drawUnitPanels(d, this.selected + (units[this.selected].level == 2 ? 16 : 0), units[this.selected].level, targetIndex, targetSide);
                break;
              }
              case 8:
              case 12: {
                int animId = 0;

                if (this.animState == 8) {
                  // State 8 takes the animation from the skill table. State 12 takes it from the
                  // shop entry at frames[anim].
                  animId = this.skillStats[this.unitInfo[units[this.selected].kind][0]][6];
                } else if (this.frames != null) {
                  animId = this.shopData[this.frames[this.anim]][3];
                }

                for (int j = 0; j < this.actorSides.length; j++) {
                  switch (this.actorSides[j]) {
                    case 0:
                      targetUnits = this.playerUnits;
                      break;
                    case 1:
                      targetUnits = this.enemyUnits;
                      break;
                    case 2:
                      targetUnits = this.allyUnits;
                      break;
                    default:
                      break;
                  }

                  int duration = this.playUnitAnimation(d, animId, targetUnits[this.actorIds[j]].posX, targetUnits[this.actorIds[j]].posY);

                  // After the animation length plus one tick, the number rises 1 px per tick. At 7
                  // ticks past the length, the cursor returns, active is set and the loop ends.
                  // With a length of 10, it shows from tick 12 to 17.
                  if (this.tick - this.actionStart > duration + 1) {
                    String s;
                    if (this.damageValues[j] > 0) {
                      s = new StringBuffer("+").append(this.damageValues[j]).toString();
                    } else if (this.damageValues[j] < 0) {
                      s = new StringBuffer().append(this.damageValues[j]).toString();
                    } else {
                      s = "00";
                    }

                    // In state 12 a zero value is never shown and ends the step at once.
                    if (this.animState != 12 || this.damageValues[j] != 0) {
                      d.setClip(targetUnits[this.actorIds[j]].posX - this.scrollX + 11 - this.game.font.measureText(s) / 2, targetUnits[this.actorIds[j]].posY - this.scrollY - (this.tick - this.actionStart - duration) - 1, this.game.font.measureText(s) + 1 + 1, this.game.font.lineHeight + 1 + 1);

                      d.setARGBColor(-2);

                      d.fillRect(targetUnits[this.actorIds[j]].posX - this.scrollX + 11 - this.game.font.measureText(s) / 2, targetUnits[this.actorIds[j]].posY - this.scrollY - (this.tick - this.actionStart - duration) - 1, this.game.font.measureText(s) + 1 + 1, 12);

                      this.game.font.drawAlignedText(d, targetUnits[this.actorIds[j]].posX - this.scrollX + 12, targetUnits[this.actorIds[j]].posY - this.scrollY - (this.tick - this.actionStart - duration) - 3, s, (byte) 1);
                    }

                    if (this.tick - this.actionStart >= duration + 7 || (this.animState == 12 && this.damageValues[j] == 0)) {
                      this.moveCursor(new int[]{units[this.selected].posX, units[this.selected].posY});
                      this.active = true;
                      break;
                    }
                  }
                }

                if (units[this.selected].level == 1) {
                  // When the actor is on side 1, the target's panel comes first.
                  drawUnitPanels(d, this.actorIds[0] + (this.actorSides[0] == 2 ? 16 : 0), this.actorSides[0], this.selected, units[this.selected].level);
                  break;
                }
                drawUnitPanels(d, this.selected + (units[this.selected].level == 2 ? 16 : 0), units[this.selected].level, this.actorIds[0] + (this.actorSides[0] == 2 ? 16 : 0), this.actorSides[0]);
                break;
              }
              case 9:
                new DialogPainter().paintPopup(d, (byte) 1, this);
                break;
              case 10:
                new DialogPainter().paintPopup(d, (byte) 2, this);
                break;
              case 13:
                this.drawSkillPanel(d);

                if (this.game.state != 6) {
                  d.setClip(0, 0, this.screenWidth, this.screenHeight);
                  new UiPainter();
                  UiPainter.drawFrame(d, (this.screenWidth - 70) / 2, (208 + this.screenHeight) / 2 - 26, 70, 27);
                  this.game.font.drawAlignedText(d, this.screenWidth / 2, (208 + this.screenHeight) / 2 - 30 + 9, "0：返回", (byte) 1);
                }
                break;
              case 14:
                new UiPainter();
                UiPainter.drawFrame(d, 0, this.screenHeight - 105, 84, 105);

                for (int k = 0; k < this.fileNames.length; k++) {
                  this.game.font.drawText(d, 10, this.screenHeight - 105 + 10 + 14 * k, this.fileNames[k]);
                }

                // The pointer follows the 14 px line spacing of the list.
                d.drawClippedImage(1, 3, this.screenHeight - 105 + 10 + 14 * this.cursor + 3, 6, 10, 0, 0);
                break;
              case 15:
                new DialogPainter().paintPopup(d, (byte) 3, this);
                break;
              case 17:
                new DialogPainter().paintPopup(d, (byte) 4, this);
                break;
              case 18:
                new DialogPainter().paintPopup(d, (byte) 5, this);
                break;
              case 19:
              case 20:
                new DialogPainter().paintPopup(d, (byte) 6, this);
                break;
              default:
                break;
            }

            if (this.mode == 5 || this.mode == 4) {
              break;
            }
            // In these modes the mode test always holds, so popup 7 shows only within 7 ticks of
            // lastChange.
            if (this.tick - this.lastChange > 7 && this.mode != 8 && this.mode != 14 && this.mode != 11) {
              break;
            }
            new DialogPainter().paintPopup(d, (byte) 7, this);
            break;
          }
          case 7:
          case 10:
          case 13:
            new DialogPainter().paintPopup(d, (byte) 11, this);
            break;
          case 8:
          case 11:
          case 14:
            // Here mode is always 8, 11 or 14, so this never breaks and popup 7 is always drawn.
            if (this.tick - this.lastChange > 7 && this.mode != 8 && this.mode != 14 && this.mode != 11) {
              break;
            }
            new DialogPainter().paintPopup(d, (byte) 7, this);
            break;
          case 15:
          case 16:
          case 17:
            new DialogPainter().paintPopup(d, (byte) 8, this);
            break;
          case 19:
            new DialogPainter().paintPopup(d, (byte) 9, this);
            break;
          case 21:
            new DialogPainter().paintPopup(d, (byte) 13, this);
            break;
          default:
            break;
        }

        // The state 6 popup is drawn last, over everything else.
        if (this.game.state == 6) {
          new DialogPainter().paintPopup(d, (byte) 10, this);
        }

        // Scrolling is updated after drawing, so it shows on the next frame, and only during the
        // player's turn in these states.
        if (this.mode == 6) {
          switch (this.animState) {
            case 0:
            case 4:
            case 7:
            case 11:
              updateScroll();
              return;
            default:
              return;
          }
        }
        return;
      }
    }
  }
}
