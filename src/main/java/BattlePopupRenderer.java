import com.nokia.mid.ui.FullCanvas;

public final class BattlePopupRenderer
{

	/**
	 * activeUnits and targetUnits are set only in phases 6, 9 and 12. Popups that read
	 * activeUnits[selectedUnit] (type 1 with upgradeFlags[4], type 2 and type 12) rely on one of
	 * those phases. Type 11 also changes battle state, not just the drawing.
	 */
	public final void drawPopup(GameGraphics g, byte popupType, BattleScreen screen)
	{
		Unit activeUnits[] = (Unit[])null;
		Unit targetUnits[] = (Unit[])null;
		// the side whose turn it is and the side it faces
		switch(screen.phase)
		{
		case 6:
			activeUnits = screen.playerUnits;
			targetUnits = screen.enemyUnits;
			break;

		case 9:
			activeUnits = screen.allyUnits;
			targetUnits = screen.enemyUnits;
			break;

		case 12:
			activeUnits = screen.enemyUnits;
			targetUnits = screen.playerUnits;
			break;
		}
		switch(popupType)
		{
		case 0:
		case 13:
		{
			// turnHints[turn - 1] is the hint for turn; turns past the last hint show nothing.
			if(popupType == 13 && screen.turn > screen.turnHints.length)
				break;
			int width = 154;
			String lines[];
			// Text first wraps at 134 px. At 10 or more lines the panel grows to 174 and the text
			// rewraps at 154, keeping 20 px of margin.
			if((lines = screen.game.font.wrapText(
					(popupType == 0 ? screen.introText : screen.turnHints[screen.turn - 1]).toCharArray(),
					134)).length >= 10)
			{
				width = 174;
				lines = screen.game.font.wrapText((popupType == 0 ? screen.introText : screen.turnHints[screen.turn - 1]).toCharArray(), 154);
			}
			// The height is 12 px per line, plus one line for the next-step text in phase 18, plus
			// 34, plus 20 for the hint header, plus 4. For example, 5 lines as a hint give
			// 5*12+34+20+4 = 118.
			int height = (lines.length + (screen.phase == 18 && (screen.game.level < screen.levelCount || screen.game.mode != 0) ? 1 : 0)) * 12 + 34
					+ (popupType == 13 ? 20 : 0) + 4;
			int left = (screen.screenWidth - width) / 2;
			int top = (screen.screenHeight - height) / 2;
			new UIRenderer();
			UIRenderer.drawPanel(g, left, top, width, height);
			if(popupType == 13)
				screen.game.font.drawAlignedString(g, screen.screenWidth / 2, top + 12,
						new StringBuffer("--- \u63d0\u793a").append(screen.turn).append(" ---").toString(), (byte)1);
			for(int row = 0; row < lines.length; row++)
				screen.game.font.drawString(g, left + 12, top + 12 + 12 * row + (popupType == 13 ? 15 : 0), lines[row]);

			// the confirmation prompt blinks
			if(screen.frame % 3 < 2)
			{
				// The prompt moves up 13 px when the second line is drawn below it. This condition
				// must match the one in the height formula.
				screen.game.font.drawAlignedString(g, screen.screenWidth / 2,
						top + height - 19 - 3 - (screen.phase == 18 && (screen.game.level < screen.levelCount || screen.game.mode != 0) ? 13 : 0),
						"\u6309#\u786e\u8ba4", (byte)1);
				if(screen.phase == 18 && (screen.game.level < screen.levelCount || screen.game.mode != 0))
					screen.game.font.drawAlignedString(g, screen.screenWidth / 2, top + height - 19 - 3,
							screen.game.mode == 0 ? "\u8fdb\u5165\u4e0b\u4e00\u5173" : "\u8fd4\u56de\u4e3b\u83dc\u5355",
							(byte)1);
				g.setClip(0, 0, screen.screenWidth, screen.screenHeight);
			}
			break;
		}

		case 1:
		{
			// The label rises 1 px per frame and is drawn only during the first 10 frames after
			// effectStartFrame.
			if(screen.frame - screen.effectStartFrame >= 10)
				break;
			// upgradeUnitIndices, upgradeFlags and upgradeUnitSides are parallel arrays. Flag 1
			// marks a unit to label, and side 0, 1 and 2 pick player, enemy or ally units.
			for(int index = 0; index < screen.upgradeUnitIndices.length; index++)
			{
				if(screen.upgradeFlags[index] != 1)
					continue;
				switch(screen.upgradeUnitSides[index])
				{
				case 0:
					targetUnits = screen.playerUnits;
					break;

				case 1:
					targetUnits = screen.enemyUnits;
					break;

				case 2:
					targetUnits = screen.allyUnits;
					break;
				}
				// Unit x and y are pixel positions on 24-px tiles, so +12 centres on the tile. The
				// clip and background extend 1 px beyond the text on each side.
				g.setClip(targetUnits[screen.upgradeUnitIndices[index]].x - screen.cameraX + 12 - 1
						- screen.game.font.stringWidth("\u5347\u7ea7") / 2, targetUnits[screen.upgradeUnitIndices[index]].y - screen.cameraY
						- (screen.frame - screen.effectStartFrame) - 1, screen.game.font.stringWidth("\u5347\u7ea7") + 2, screen.game.font.height + 2);
				g.setColor(-2);
				g.fillRect(targetUnits[screen.upgradeUnitIndices[index]].x - screen.cameraX + 12 - 1 - screen.game.font.stringWidth("\u5347\u7ea7")
						/ 2, targetUnits[screen.upgradeUnitIndices[index]].y - screen.cameraY - (screen.frame - screen.effectStartFrame) - 1,
						screen.game.font.stringWidth("\u5347\u7ea7") + 2, 12);
				screen.game.font.drawAlignedString(g, targetUnits[screen.upgradeUnitIndices[index]].x - screen.cameraX + 12, targetUnits[screen.upgradeUnitIndices[index]].y
						- screen.cameraY - (screen.frame - screen.effectStartFrame) - 2, "\u5347\u7ea7", (byte)1);
			}

			// Entry 4 of upgradeFlags stands for the selected unit of the active side, so that
			// array needs at least 5 entries.
			if(screen.upgradeFlags[4] == 1)
			{
				g.setClip(activeUnits[screen.selectedUnit].x - screen.cameraX + 12 - 1
						- screen.game.font.stringWidth("\u5347\u7ea7") / 2, activeUnits[screen.selectedUnit].y - screen.cameraY
						- (screen.frame - screen.effectStartFrame) - 1, screen.game.font.stringWidth("\u5347\u7ea7") + 2, screen.game.font.height + 3);
				g.setColor(-2);
				g.fillRect(activeUnits[screen.selectedUnit].x - screen.cameraX + 12 - 1 - screen.game.font.stringWidth("\u5347\u7ea7")
						/ 2, activeUnits[screen.selectedUnit].y - screen.cameraY - (screen.frame - screen.effectStartFrame) - 1,
						screen.game.font.stringWidth("\u5347\u7ea7") + 2, 12);
				screen.game.font.drawAlignedString(g, activeUnits[screen.selectedUnit].x - screen.cameraX + 12, activeUnits[screen.selectedUnit].y
						- screen.cameraY - (screen.frame - screen.effectStartFrame) - 3, "\u5347\u7ea7", (byte)1);
				screen.focusCamera(new int[] {
					activeUnits[screen.selectedUnit].x, activeUnits[screen.selectedUnit].y
				});
			}
			break;
		}

		case 2:
		{
			int left = (screen.screenWidth - 124) / 2;
			int top = (screen.screenHeight - 109) / 2;
			new UIRenderer();
			UIRenderer.drawPanel(g, left, top, 124, 109);
			screen.game.font.drawAlignedString(g, left + 62, top + 5, "- \u6cd5\u672f -", (byte)1);
			g.setColor(-16777216);
			g.drawRect(left + 7, top + 20, 110, 26);
			// With no spell list, only the frame and the description box are drawn.
			if(screen.availableSpells == null)
				break;
			if(screen.availableSpells.length > 0)
			{
				String description[];
				// Only the first two wrapped lines fit in the 26-px box, and a single line is
				// lowered 5 px. At noManaIndex, a fixed message replaces the description.
				if((description = screen.game.font.wrapText(
						(screen.spellCursor == screen.noManaIndex ? "\u6cd5\u529b\u4e0d\u8db3" : screen.spellDescriptions[screen.availableSpells[screen.spellCursor]]).toCharArray(),
						107)).length > 0)
					screen.game.font.drawString(g, left + 10, top + 20 + 0 + (description.length > 1 ? 0 : 5), description[0]);
				if(description.length > 1)
					screen.game.font.drawString(g, left + 10, top + 20 + 10, description[1]);
				g.drawImage(1, left + 6, top + 48 + 12 * screen.cursorRow, 6, 10, 0, 0);
			}
			else
			{
				screen.game.font.drawString(g, left + 10, top + 20 + 0, "\u65e0\u53ef\u7528\u6cd5\u672f");
			}
			// only six spells fit in the list
			for(int spell = 0; spell < screen.availableSpells.length; spell++)
			{
				// The window shows six rows starting at spellCursor - cursorRow. For example,
				// spellCursor 8 and cursorRow 2 show spells 6 to 11.
				if(spell < screen.spellCursor - screen.cursorRow || spell >= screen.spellCursor - screen.cursorRow + 6)
					continue;
				screen.game.font.drawString(g, left + 13, top + 46 + 12 * (spell - (screen.spellCursor - screen.cursorRow)), screen.spellNames[screen.availableSpells[spell]]);
				// The cost is spellCosts[..][0] scaled by stats[1] as a percentage, with integer
				// truncation. For example, 20 * 150 / 100 = 30.
				screen.game.font.drawAlignedString(g, left + 124 - 12, top + 46 + 12 * (spell - (screen.spellCursor - screen.cursorRow)),
						(new StringBuffer()).append(screen.spellCosts[screen.availableSpells[spell]][0]
								* activeUnits[screen.selectedUnit].stats[1] / 100).toString(), (byte)2);
			}

			// The up arrow shows when spells lie above the window, the down arrow when more lie
			// below it.
			if(screen.spellCursor - screen.cursorRow > 0)
				g.drawImageTransformed(1, (screen.screenWidth - 10) / 2, top, 10, 6, -6, -2, 16384);
			if(screen.spellCursor - screen.cursorRow < screen.availableSpells.length - 6)
				g.drawImage(1, (screen.screenWidth - 10) / 2, top + 109 - 6, 10, 6, -6, -2);
			break;
		}

		case 3:
		{
			// Each tile is 5 px. Margins are 17 px on each side, 34 px on top and 17 px below,
			// which gives +34 and +51. At least one row is assumed.
			int width = screen.terrainMap[0].length * 5 + 34;
			int height = screen.terrainMap.length * 5 + 51;
			int left = (screen.screenWidth - width) / 2;
			int top = (screen.screenHeight - height) / 2;
			int fillColor = 0;
			int edgeColor = 0;
			new UIRenderer();
			UIRenderer.drawPanel(g, left, top, width, height);
			// level is 1-based here.
			screen.game.font.drawAlignedString(g, screen.screenWidth / 2, top + 17, screen.game.levelNames[screen.game.level - 1], (byte)1);
			g.setClip(0, 0, screen.screenWidth, screen.screenHeight);
			for(int row = 0; row < screen.terrainMap.length; row++)
			{
				for(int column = 0; column < screen.terrainMap[0].length; column++)
				{
					// A terrain code not listed keeps the colours of the previous tile.
					switch(screen.terrainMap[row][column])
					{
					case 0:
					case 15:
						fillColor = -11882436;
						edgeColor = -13986021;
						break;

					case 1:
						fillColor = -1655178;
						edgeColor = -4353725;
						break;

					case 2:
					case 16:
					case 17:
						fillColor = -3815995;
						edgeColor = -7171438;
						break;

					case 3:
						fillColor = -13148161;
						edgeColor = -16569397;
						break;

					case 4:
					case 12:
					case 13:
						fillColor = -5739776;
						edgeColor = -5739776;
						break;

					case 5:
						fillColor = -16225272;
						edgeColor = -16562941;
						break;

					case 6:
					case 7:
					case 8:
					case 9:
					case 14:
						fillColor = -7171438;
						edgeColor = -14935526;
						break;

					case 10:
					case 11:
						fillColor = -997376;
						edgeColor = -12050688;
						break;
					}
					g.setColor(fillColor);
					g.fillRect(left + 17 + column * 5, top + 34 + row * 5, 5, 5);
					g.setColor(edgeColor);
					// The edge colour on the top and right sides of each tile forms a grid.
					g.drawLine(left + 17 + column * 5, top + 34 + row * 5, left + 17 + column
							* 5 + 4, top + 34 + row * 5);
					g.drawLine(left + 17 + column * 5 + 4, top + 34 + row * 5, left + 17
							+ column * 5 + 4, top + 34 + row * 5 + 4);
				}

			}

			// activeUnits is reused here to loop over player, enemy and ally units in turn.
			for(int side = 0; side < 3; side++)
			{
				switch(side)
				{
				case 0:
					activeUnits = screen.playerUnits;
					g.setColor(-15911236);
					break;

				case 1:
					activeUnits = screen.enemyUnits;
					g.setColor(-3078912);
					break;

				case 2:
					activeUnits = screen.allyUnits;
					g.setColor(-2);
					break;
				}
				// Units in state 3 or 4, or in actionState -1 or -2, get no marker. This matches
				// the target filter of the end-of-turn step.
				for(int index = 0; index < activeUnits.length; index++)
					if(activeUnits[index].state != 3 && activeUnits[index].state != 4
							&& activeUnits[index].actionState != -2 && activeUnits[index].actionState != -1)
						g.drawRect(left + 17 + activeUnits[index].x / 24 * 5, top + 34
								+ activeUnits[index].y / 24 * 5 + 1, 3, 3);

			}

			break;
		}

		case 4:
		{
			String lines[] = screen.game.font.wrapText(screen.messageText.toCharArray(), 100);
			int left = (screen.screenWidth - 120) / 2;
			// The panel is 24 px plus 12 px per line, so 2 lines give 48.
			int top = (screen.screenHeight - 24 - 12 * lines.length) / 2;
			new UIRenderer();
			UIRenderer.drawPanel(g, left, top, 120, 24 + 12 * lines.length);
			for(int row = 0; row < lines.length; row++)
				screen.game.font.drawString(g, left + 12, top + 12 + 12 * row, lines[row]);

			break;
		}

		case 5:
		{
			int left = (screen.screenWidth - 100) / 2;
			int top = (screen.screenHeight - 34) / 2;
			new UIRenderer();
			UIRenderer.drawPanel(g, left, top, 100, 42);
			screen.game.font.drawAlignedString(g, screen.screenWidth / 2, top + 5, "\u64a4\u9000\uff1f", (byte)1);
			screen.game.font.drawString(g, left + 10, top + 19, "#\uff1a\u662f");
			screen.game.font.drawAlignedString(g, left + 100 - 10, top + 19, "0\uff1a\u5426", (byte)2);
			break;
		}

		case 6:
		{
			int left = (screen.screenWidth - 120) / 2;
			int top = (screen.screenHeight - 28) / 2;
			new UIRenderer();
			UIRenderer.drawPanel(g, left, top, 120, 28);
			// saveStatus 19 shows the in-progress text, and any other value shows the finished
			// text.
			screen.game.font.drawAlignedString(g, screen.screenWidth / 2, top + 5,
					screen.saveStatus == 19 ? "\u6b63\u5728\u4fdd\u5b58\u6e38\u620f" : "\u4fdd\u5b58\u6e38\u620f\u5b8c\u6210\uff01", (byte)1);
			break;
		}

		case 7:
		{
			int left = (screen.screenWidth - 100) / 2;
			int top = (screen.screenHeight - 32) / 2;
			g.setClip(0, 0, screen.screenWidth, screen.screenHeight);
			new UIRenderer();
			UIRenderer.drawPanel(g, left, top, 100, 40);
			screen.game.font.drawAlignedString(g, screen.screenWidth / 2, top + 5, new StringBuffer("\u7b2c").append(screen.turn).append("\u56de\u5408").toString(), (byte)1);
			// Phases 6 and 14 show the first label. Phases 12 and 11, or a battle without allies,
			// show the second. All other phases show the third.
			screen.game.font.drawAlignedString(g, screen.screenWidth / 2, top + 17,
					screen.phase != 6 && screen.phase != 14
					? screen.phase != 12 && screen.phase != 11 && screen.allyUnits.length != 0 ? "\u540c\u76df\u65b9\u56de\u5408"
					: "\u654c\u65b9\u56de\u5408" : "\u6211\u65b9\u56de\u5408", (byte)1);
			break;
		}

		case 8:
		{
			int width = screen.phase == 15 ? 144 : 80;
			int left = (screen.screenWidth - width) / 2;
			int top = (screen.screenHeight - 24) / 2;
			new UIRenderer();
			UIRenderer.drawPanel(g, left, top, width, 28);
			screen.game.font.drawAlignedString(g, screen.screenWidth / 2, top + 5,
					screen.phase == 15 ? "\u4f60\u7684\u90e8\u961f\u64a4\u9000\u4e86"
					: screen.phase == 16 ? "\u80dc\u5229\uff01" : "\u6218\u8d25\uff01", (byte)1);
			break;
		}

		case 9:
		{
			int left = (screen.screenWidth - 140) / 2;
			int top = (screen.screenHeight - 94) / 2;
			new UIRenderer();
			UIRenderer.drawPanel(g, left, top, 140, 94);
			String lines[] = screen.game.font.wrapText("\u5218\u5907\u6218\u8d25\u4e86...\u6c49\u5ba4\u7684\u547d\u8fd0\u5c06\u8d70\u5411\u4f55\u65b9\uff1f"
					.toCharArray(), 120);
			for(int row = 0; row < lines.length; row++)
				screen.game.font.drawString(g, left + 10, top + 12 + 12 * row, lines[row]);

			screen.game.font.drawAlignedString(g, screen.screenWidth / 2, top + 45, "\u518d\u6218\uff1f", (byte)1);
			screen.game.font.drawAlignedString(g, screen.screenWidth / 2, top + 57, "(\u6240\u6709\u7ea7\u522b\u5c06\u4fdd\u7559)", (byte)1);
			screen.game.font.drawString(g, left + 30, top + 69, "#:\u662f");
			screen.game.font.drawAlignedString(g, left + 120 - 10, top + 69, "0:\u5426", (byte)2);
			break;
		}

		case 10:
		{
			g.setClip(0, 0, screen.screenWidth, screen.screenHeight);
			new UIRenderer();
			UIRenderer.drawPanel(g, (screen.screenWidth - 110) / 2, (screen.screenHeight - 64) / 2, 110, 64);
			// The title is centred vertically in the top 25 px of the panel.
			screen.game.font.drawAlignedString(g, screen.screenWidth / 2, (screen.screenHeight - 64) / 2 + (25 - screen.game.font.height) / 2 + 4, "\u6e38\u620f\u6682\u505c", (byte)1);
			String options[] = {
				"\u8fd4\u56de\u6e38\u620f", "\u8bbe\u5b9a", "\u8fd4\u56de\u4e3b\u83dc\u5355"
			};
			// Only the current option is shown. The arrows mark options above and below, and
			// pauseMenuIndex runs from 0 to 2.
			screen.game.font.drawAlignedString(g, screen.screenWidth / 2, screen.screenHeight / 2 + 0 + 3, options[screen.pauseMenuIndex], (byte)1);
			if(screen.pauseMenuIndex > 0)
				g.drawImageTransformed(1, (screen.screenWidth - 10) / 2, screen.screenHeight / 2 + 0 - (25 - screen.game.font.height) / 2 - 1, 10, 6, -6, -2, 16384);
			if(screen.pauseMenuIndex < 2)
				g.drawImage(1, (screen.screenWidth - 10) / 2, screen.screenHeight / 2 + 0 + (25 + screen.game.font.height) / 2 + 1, 10, 6, -6, -2);
			int width = screen.screenWidth;
			int height = screen.screenHeight;
			// soft key labels
			g.setClip(0, 0, screen.screenWidth, screen.screenHeight);
			new UIRenderer();
			// The soft-key panels are 60x27 in the bottom corners.
			UIRenderer.drawPanel(g, 0, height - 26, 60, 27);
			screen.game.font.drawAlignedString(g, 30, height - 26 + 5, "\u9009\u62e9", (byte)1);
			g.setClip(0, 0, screen.screenWidth, screen.screenHeight);
			new UIRenderer();
			UIRenderer.drawPanel(g, 0 + width - 60, height - 26, 60, 27);
			screen.game.font.drawAlignedString(g, 0 + width - 30, height - 26 + 5, "\u8fd4\u56de", (byte)1);
			break;
		}

		case 11:
		{
			// end-of-turn processing, cursorRow holds the current step
			int found = 0;
			// End-of-turn steps are kept in cursorRow. The even steps (0 event check, 2
			// pending-action check, 4 reinforcement check, 6 phase advance) finish at once and
			// chain inside this loop. The odd steps (1, 3, 5) animate over several frames in the
			// switch below. The loop stops when cursorRow becomes odd, or after one pass when
			// phase is not 7, 10 or 13.
			while(screen.cursorRow == 0 || screen.cursorRow == 2 || screen.cursorRow == 4 || screen.cursorRow == 6)
			{
				new UIRenderer();
				// This panel is centred on the canvas size rather than on screenWidth and
				// screenHeight.
				UIRenderer.drawPanel(g, (((FullCanvas) screen.app.canvas).getWidth() - 110) / 2,
						(((FullCanvas) screen.app.canvas).getHeight() - 28) / 2, 110, 28);
				screen.game.font.drawAlignedString(g, ((FullCanvas) screen.app.canvas).getWidth() / 2,
						(((FullCanvas) screen.app.canvas).getHeight() - 28) / 2 + 5, "\u5904\u7406\u4e2d...", (byte)1);
				switch(screen.cursorRow)
				{
				case 0:
					// The event can fire only once, because eventTriggered is set when step 1
					// starts. When eventCondition is positive, it is matched against the next
					// turn, and only in phase 13.
					if(screen.eventTriggered == 0)
					{
						if(screen.turn + 1 == screen.eventCondition && screen.phase == 13)
						{
							screen.cursorRow = 1;
						}
						else if(screen.eventCondition == -2)
						{
							for(int index = 0; index < screen.playerUnits.length; index++)
							{
								// Zone bounds are inclusive tile coordinates; pixel positions
								// divide by 24 to give tiles.
								if((screen.playerUnits[index].behavior == -3 || screen.playerUnits[index].behavior == -4)
										&& screen.playerUnits[index].x / 24 >= screen.zoneLeft && screen.playerUnits[index].x / 24 <= screen.zoneRight
										&& screen.playerUnits[index].y / 24 >= screen.zoneTop && screen.playerUnits[index].y / 24 <= screen.zoneBottom)
								{
									screen.cursorRow = 1;
									break;
								}
							}
						}
						else if(screen.eventCondition == -3)
						{
							// Condition -3 never enters step 1 and never sets eventTriggered. It
							// only switches player units in actionState -1, -2 or -3 to -5, so it
							// can repeat every turn.
							int inZone = 0;
							for(int index = 0; index < screen.playerUnits.length; index++)
							{
								if((screen.playerUnits[index].behavior == -3 || screen.playerUnits[index].behavior == -4)
										&& screen.playerUnits[index].x / 24 >= screen.zoneLeft && screen.playerUnits[index].x / 24 <= screen.zoneRight
										&& screen.playerUnits[index].y / 24 >= screen.zoneTop && screen.playerUnits[index].y / 24 <= screen.zoneBottom)
								{
									inZone = 1;
									break;
								}
							}

							if(inZone != 0)
							{
								for(int index = 0; index < screen.playerUnits.length; index++)
								{
									if(screen.playerUnits[index].actionState == -1 || screen.playerUnits[index].actionState == -2 || screen.playerUnits[index].actionState == -3)
									{
										screen.playerUnits[index].actionState = -5;
										screen.updateUnit(screen.playerUnits[index]);
										screen.focusCamera(new int[] {
											screen.playerUnits[index].x, screen.playerUnits[index].y
										});
									}
								}
							}
							found = 0;
						}
					}
					if(screen.cursorRow == 1)
					{
						screen.eventTriggered = 1;
						// Finds the first enemy that is not in state 3 or 4 and not in actionState
						// -1 or -2. If none exists, unitCursor ends at enemyUnits.length and step
						// 1 hands over at once.
						for(screen.unitCursor = 0; screen.unitCursor < screen.enemyUnits.length
								&& (screen.enemyUnits[screen.unitCursor].state == 3 || screen.enemyUnits[screen.unitCursor].state == 4
										|| screen.enemyUnits[screen.unitCursor].actionState == -2 || screen.enemyUnits[screen.unitCursor].actionState == -1); screen.unitCursor++);
						// The start is set one frame ahead so the effect begins on the next drawn
						// frame.
						screen.effectStartFrame = screen.frame + 1;
						screen.animStartFrame = screen.frame + 1;
						if(screen.unitCursor < screen.enemyUnits.length)
						{
							screen.damageValues = new int[1];
							// The damage is negative half of stats[0], and hp is clamped at 0. For
							// example, stats[0] 75 gives -37.
							screen.damageValues[0] = -(screen.enemyUnits[screen.unitCursor].stats[0] / 2);
							screen.enemyUnits[screen.unitCursor].hp += screen.damageValues[0];
							if(screen.enemyUnits[screen.unitCursor].hp <= 0)
							{
								screen.enemyUnits[screen.unitCursor].hp = 0;
								screen.enemyUnits[screen.unitCursor].state = 3;
								SoundManager.playDeathSound();
								screen.updateUnit(screen.enemyUnits[screen.unitCursor]);
								screen.deathFrame = screen.frame;
							}
							screen.enemyUnits[screen.unitCursor].hurtTimer = (byte)(3 + GameLoop.randomInt(10));
							screen.focusCamera(new int[] {
								screen.enemyUnits[screen.unitCursor].x, screen.enemyUnits[screen.unitCursor].y
							});
						}
					}
					// With no event, processing goes straight to the pending-action check.
					if(screen.cursorRow == 0)
						screen.cursorRow = 2;
					break;

				case 2:
					// An enemy in actionState -1 with any actionMarks entry other than -1 still
					// has something to do, so step 3 runs.
					for(int index = 0; index < screen.enemyUnits.length; index++)
					{
						if(screen.enemyUnits[index].actionState != -1)
							continue;
						for(int mark = 0; mark < screen.enemyUnits[index].actionMarks.length; mark++)
						{
							if(screen.enemyUnits[index].actionMarks[mark] != -1)
							{
								screen.cursorRow = 3;
								found = 1;
								break;
							}
						}

						if(found != 0)
							break;
					}

					// Under condition -3, a player unit inside the zone also sends processing to
					// step 3.
					if(found == 0 && screen.eventCondition == -3)
					{
						for(int index = 0; index < screen.playerUnits.length; index++)
						{
							if((screen.playerUnits[index].behavior == -3 || screen.playerUnits[index].behavior == -4)
									&& screen.playerUnits[index].x / 24 >= screen.zoneLeft && screen.playerUnits[index].x / 24 <= screen.zoneRight
									&& screen.playerUnits[index].y / 24 >= screen.zoneTop && screen.playerUnits[index].y / 24 <= screen.zoneBottom)
							{
								screen.cursorRow = 3;
								found = 1;
								break;
							}
						}

					}
					if(found == 0)
						screen.cursorRow = 4;
					break;

				case 4:
					screen.cursorRow = 6;
					// reinforcements every fifth turn
					if(screen.eventTriggered == 0 && screen.phase == 13 && screen.reinforcements.length > 0 && screen.turn % 5 == 0)
					{
						for(int index = 0; index < screen.enemyUnits.length; index++)
						{
							if(screen.enemyUnits[index].state != 4)
								continue;
							for(screen.unitCursor = 0; screen.unitCursor < screen.reinforcements.length
									&& screen.unitGrid[screen.reinforcements[screen.unitCursor].y / 24][screen.reinforcements[screen.unitCursor].x / 24] != -1
									&& screen.obstacleGrid[screen.reinforcements[screen.unitCursor].y / 24][screen.reinforcements[screen.unitCursor].x / 24] != -1; screen.unitCursor++);
							if(screen.unitCursor < screen.reinforcements.length)
							{
								screen.cursorRow = 5;
								screen.focusCamera(new int[] {
									screen.reinforcements[screen.unitCursor].x, screen.reinforcements[screen.unitCursor].y
								});
							}
							break;
						}

					}
					break;

				case 6:
					// Only phases 7, 10 and 13 advance; any other phase is left unchanged.
					switch(screen.phase)
					{
					case 7:
						screen.phase = 8;
						break;

					case 10:
						screen.phase = 11;
						break;

					case 13:
						screen.phase = 14;
						break;
					}
					break;
				}
				// Step 6 moves phase from 7, 10 or 13 to 8, 11 or 14, which ends the loop here
				// even though cursorRow stays 6.
				if(screen.phase != 7 && screen.phase != 13 && screen.phase != 10)
					break;
			}

			switch(screen.cursorRow)
			{
			case 1:
			{
				// No target is left, so player units in actionState -1, -2 or -3 are set to -5 and
				// the next call runs step 2. The return leaves drawPopup.
				if(screen.unitCursor >= screen.enemyUnits.length)
				{
					screen.cursorRow = 2;
					for(int index = 0; index < screen.playerUnits.length; index++)
					{
						if(screen.playerUnits[index].actionState == -1 || screen.playerUnits[index].actionState == -2 || screen.playerUnits[index].actionState == -3)
						{
							screen.playerUnits[index].actionState = -5;
							screen.updateUnit(screen.playerUnits[index]);
							screen.focusCamera(new int[] {
								screen.playerUnits[index].x, screen.playerUnits[index].y
							});
						}
					}

					return;
				}
				// drawEffect returns the effect length in frames. The damage number appears after
				// the effect and rises 1 px per frame.
				int effectFrames = screen.drawEffect(g, 5, screen.enemyUnits[screen.unitCursor].x, screen.enemyUnits[screen.unitCursor].y);
				if(screen.frame - screen.effectStartFrame <= effectFrames + 1)
					return;
				String damage = new StringBuffer().append(screen.damageValues[0]).toString();
				if(screen.damageValues[0] != 0)
				{
					g.setClip(screen.enemyUnits[screen.unitCursor].x - screen.cameraX + 12 - 1 - screen.game.font.stringWidth(damage) / 2,
							screen.enemyUnits[screen.unitCursor].y - screen.cameraY - (screen.frame - screen.animStartFrame - effectFrames) - 1, screen.game.font.stringWidth(damage) + 2,
							screen.game.font.height + 2);
					g.setColor(-2);
					g.fillRect(screen.enemyUnits[screen.unitCursor].x - screen.cameraX + 12 - 1 - screen.game.font.stringWidth(damage) / 2,
							screen.enemyUnits[screen.unitCursor].y - screen.cameraY - (screen.frame - screen.animStartFrame - effectFrames) - 1, screen.game.font.stringWidth(damage) + 2,
							screen.game.font.height + 2);
					screen.game.font.drawAlignedString(g, screen.enemyUnits[screen.unitCursor].x - screen.cameraX + 12,
							screen.enemyUnits[screen.unitCursor].y - screen.cameraY - (screen.frame - screen.animStartFrame - effectFrames), damage, (byte)1);
				}
				// After effectFrames + 7 frames the next valid enemy is hit immediately. Once the
				// cursor runs past the end, the next call takes the branch above.
				if(screen.frame - screen.effectStartFrame < effectFrames + 7)
					return;
				screen.effectStartFrame = screen.frame;
				screen.animStartFrame = screen.frame;
				do
					screen.unitCursor++;
				while(screen.unitCursor < screen.enemyUnits.length && (screen.enemyUnits[screen.unitCursor].state == 3 || screen.enemyUnits[screen.unitCursor].state == 4
						|| screen.enemyUnits[screen.unitCursor].actionState == -2 || screen.enemyUnits[screen.unitCursor].actionState == -1));
				if(screen.unitCursor >= screen.enemyUnits.length)
					return;
				screen.damageValues[0] = -(screen.enemyUnits[screen.unitCursor].stats[0] / 2);
				screen.enemyUnits[screen.unitCursor].hp += screen.damageValues[0];
				if(screen.enemyUnits[screen.unitCursor].hp <= 0)
				{
					screen.enemyUnits[screen.unitCursor].hp = 0;
					screen.enemyUnits[screen.unitCursor].state = 3;
					SoundManager.playDeathSound();
					screen.updateUnit(screen.enemyUnits[screen.unitCursor]);
					screen.deathFrame = screen.frame;
				}
				screen.enemyUnits[screen.unitCursor].hurtTimer = (byte)(3 + GameLoop.randomInt(10));
				screen.focusCamera(new int[] {
					screen.enemyUnits[screen.unitCursor].x, screen.enemyUnits[screen.unitCursor].y
				});
				return;
			}

			case 3:
				// Only one enemy is handled per frame. The first enemy in actionState -1, -2 or -3
				// is set to -5, and step 4 follows only when none is found.
				for(int index = 0; index < screen.enemyUnits.length; index++)
				{
					if(screen.enemyUnits[index].actionState == -1 || screen.enemyUnits[index].actionState == -2 || screen.enemyUnits[index].actionState == -3)
					{
						screen.enemyUnits[index].actionState = -5;
						screen.updateUnit(screen.enemyUnits[index]);
						screen.focusCamera(new int[] {
							screen.enemyUnits[index].x, screen.enemyUnits[index].y
						});
						return;
					}
					if(index == screen.enemyUnits.length - 1)
						screen.cursorRow = 4;
				}

				return;

			case 5:
				for(int index = 0; index < screen.enemyUnits.length; index++)
				{
					// Each frame fills the first enemy slot in state 4 with a new Unit built from
					// reinforcements[unitCursor], provided its tile is free in both grids.
					if(screen.enemyUnits[index].state == 4
							&& screen.unitGrid[screen.reinforcements[screen.unitCursor].y / 24][screen.reinforcements[screen.unitCursor].x / 24] == -1
							&& screen.obstacleGrid[screen.reinforcements[screen.unitCursor].y / 24][screen.reinforcements[screen.unitCursor].x / 24] == -1)
					{
						screen.enemyUnits[index] = new Unit(screen.reinforcements[screen.unitCursor]);
						screen.enemyUnits[index].index = (byte)index;
						screen.enemyUnits[index].team = 1;
						if(screen.enemyUnits[index].state != 4)
							screen.enemyUnits[index].state = 0;
						// The level is experience / 100, so experience 250 gives level 2. hp and
						// mp start at stats[0] and stats[1].
						screen.enemyUnits[index].stats = screen.createStats(screen.enemyUnits[index].type, screen.enemyUnits[index].experience / 100);
						screen.enemyUnits[index].hp = screen.enemyUnits[index].stats[0];
						screen.enemyUnits[index].mp = screen.enemyUnits[index].stats[1];
						screen.enemyUnits[index].targetMarks = new byte[screen.enemyUnits.length];
						// actionMarks has 16 entries plus one per ally, and targetMarks has one
						// per enemy slot. In both, -1 means an empty mark.
						screen.enemyUnits[index].actionMarks = new byte[16 + screen.allyUnits.length];
						for(int mark = 0; mark < screen.enemyUnits[index].actionMarks.length; mark++)
							screen.enemyUnits[index].actionMarks[mark] = -1;

						for(int mark = 0; mark < screen.enemyUnits[index].targetMarks.length; mark++)
							screen.enemyUnits[index].targetMarks[mark] = -1;

						screen.updateUnit(screen.enemyUnits[index]);
						screen.focusCamera(new int[] {
							screen.reinforcements[screen.unitCursor].x, screen.reinforcements[screen.unitCursor].y
						});
						break;
					}
					// Reaching the last slot without a state-4 enemy ends reinforcement.
					if(index == screen.enemyUnits.length - 1)
						screen.cursorRow = 6;
				}

				// Skips spawn points whose tile is taken in either grid. Running out of spawn
				// points ends reinforcement.
				while(screen.unitCursor < screen.reinforcements.length
						&& (screen.unitGrid[screen.reinforcements[screen.unitCursor].y / 24][screen.reinforcements[screen.unitCursor].x / 24] != -1
								|| screen.obstacleGrid[screen.reinforcements[screen.unitCursor].y / 24][screen.reinforcements[screen.unitCursor].x / 24] != -1))
					screen.unitCursor++;
				if(screen.unitCursor >= screen.reinforcements.length)
					screen.cursorRow = 6;
				return;

			default:
				return;
			}
		}

		case 12:
		{
			// command ring around the selected unit
			int prevIndex = (screen.commandIndex - 1 < 0 ? screen.commandOptions.length : (int) screen.commandIndex) - 1;
			int nextIndex = screen.commandIndex + 1 > screen.commandOptions.length - 1 ? 0 : screen.commandIndex + 1;
			// One icon is the width of image 4 divided by its frame count.
			int iconWidth = g.getImageWidth(4) / screen.imageFrameCounts[0];
			if(screen.commandScroll != 0)
			{
				// The scroll animation draws in-between slot positions on frames 0 and 1 after
				// animStartFrame. On frame 2 it commits the new commandIndex and clears
				// commandScroll. -3 moves to the next option and -4 to the previous one.
				switch(screen.frame - screen.animStartFrame)
				{
				case 0:
				case 1:
					// A two-option ring has only two slots, so there is no third icon to slide.
					if(screen.commandOptions.length == 2)
					{
						if(screen.commandScroll == -3)
						{
							new UIRenderer();
							UIRenderer.drawSlot(g, (byte)1, activeUnits[screen.selectedUnit].x - screen.cameraX + iconWidth - 14 + 1, activeUnits[screen.selectedUnit].y - screen.cameraY - 15);
							// Image 0 holds 10x10 icons side by side, and the offset -10 * option
							// picks the column.
							g.drawImage(0, activeUnits[screen.selectedUnit].x - screen.cameraX + iconWidth - 14 + 3, activeUnits[screen.selectedUnit].y - screen.cameraY - 13, 10, 10,
									-10 * screen.commandOptions[nextIndex], 0);
							new UIRenderer();
							UIRenderer.drawSlot(g, (byte)2, activeUnits[screen.selectedUnit].x - screen.cameraX + (iconWidth - 16) / 2 - 3,
									activeUnits[screen.selectedUnit].y - screen.cameraY - 15 - 1);
							g.drawImage(0, activeUnits[screen.selectedUnit].x - screen.cameraX + (iconWidth - 16) / 2 - 0, activeUnits[screen.selectedUnit].y - screen.cameraY - 12 - 1, 10,
									10, -10 * screen.commandOptions[screen.commandIndex], 0);
							break;
						}
						if(screen.commandScroll == -4)
						{
							new UIRenderer();
							UIRenderer.drawSlot(g, (byte)1, activeUnits[screen.selectedUnit].x - screen.cameraX - 1, activeUnits[screen.selectedUnit].y - screen.cameraY - 15);
							g.drawImage(0, activeUnits[screen.selectedUnit].x - screen.cameraX + 1, activeUnits[screen.selectedUnit].y - screen.cameraY - 13, 10, 10, -10 * screen.commandOptions[prevIndex],
									0);
							new UIRenderer();
							UIRenderer.drawSlot(g, (byte)2, activeUnits[screen.selectedUnit].x - screen.cameraX + iconWidth - 16 + 2, activeUnits[screen.selectedUnit].y - screen.cameraY - 15 - 1);
							g.drawImage(0, activeUnits[screen.selectedUnit].x - screen.cameraX + iconWidth - 16 + 5, activeUnits[screen.selectedUnit].y - screen.cameraY - 12 - 1, 10, 10,
									-10 * screen.commandOptions[screen.commandIndex], 0);
						}
						break;
					}
					if(screen.commandScroll == -3)
					{
						new UIRenderer();
						UIRenderer.drawSlot(g, (byte)0, activeUnits[screen.selectedUnit].x - screen.cameraX - 7, activeUnits[screen.selectedUnit].y - screen.cameraY - 15 + 1);
						g.drawImage(0, activeUnits[screen.selectedUnit].x - screen.cameraX - 6, activeUnits[screen.selectedUnit].y - screen.cameraY - 14 + 1 + 1, 10, 10,
								-10 * screen.commandOptions[prevIndex], 0);
						new UIRenderer();
						UIRenderer.drawSlot(g, (byte)1, activeUnits[screen.selectedUnit].x - screen.cameraX + iconWidth - 14 + 7, activeUnits[screen.selectedUnit].y - screen.cameraY - 15);
						g.drawImage(0, activeUnits[screen.selectedUnit].x - screen.cameraX + iconWidth - 14 + 9, activeUnits[screen.selectedUnit].y - screen.cameraY - 13, 10, 10,
								-10 * screen.commandOptions[nextIndex], 0);
						new UIRenderer();
						UIRenderer.drawSlot(g, (byte)2, activeUnits[screen.selectedUnit].x - screen.cameraX + (iconWidth - 16) / 2 - 6,
								activeUnits[screen.selectedUnit].y - screen.cameraY - 15 - 1);
						g.drawImage(0, activeUnits[screen.selectedUnit].x - screen.cameraX + (iconWidth - 16) / 2 - 3, activeUnits[screen.selectedUnit].y - screen.cameraY - 12 - 1, 10, 10,
								-10 * screen.commandOptions[screen.commandIndex], 0);
						break;
					}
					if(screen.commandScroll == -4)
					{
						new UIRenderer();
						UIRenderer.drawSlot(g, (byte)0, activeUnits[screen.selectedUnit].x - screen.cameraX + (iconWidth - 12) / 2, activeUnits[screen.selectedUnit].y - screen.cameraY - 15 + 1);
						new UIRenderer();
						UIRenderer.drawSlot(g, (byte)1, activeUnits[screen.selectedUnit].x - screen.cameraX - 6, activeUnits[screen.selectedUnit].y - screen.cameraY - 15);
						g.drawImage(0, activeUnits[screen.selectedUnit].x - screen.cameraX - 4, activeUnits[screen.selectedUnit].y - screen.cameraY - 13, 10, 10, -10 * screen.commandOptions[prevIndex], 0);
						new UIRenderer();
						UIRenderer.drawSlot(g, (byte)2, activeUnits[screen.selectedUnit].x - screen.cameraX + iconWidth - 16 + 6, activeUnits[screen.selectedUnit].y - screen.cameraY - 15 - 1);
						g.drawImage(0, activeUnits[screen.selectedUnit].x - screen.cameraX + iconWidth - 16 + 9, activeUnits[screen.selectedUnit].y - screen.cameraY - 12 - 1, 10, 10,
								-10 * screen.commandOptions[screen.commandIndex], 0);
					}
					break;

				case 2:
					if(screen.commandOptions.length == 2)
					{
						if(screen.commandScroll == -3)
						{
							new UIRenderer();
							UIRenderer.drawSlot(g, (byte)1, activeUnits[screen.selectedUnit].x - screen.cameraX - 1, activeUnits[screen.selectedUnit].y - screen.cameraY - 15);
							g.drawImage(0, activeUnits[screen.selectedUnit].x - screen.cameraX + 1, activeUnits[screen.selectedUnit].y - screen.cameraY - 13, 10, 10,
									-10 * screen.commandOptions[screen.commandIndex], 0);
							new UIRenderer();
							UIRenderer.drawSlot(g, (byte)2, activeUnits[screen.selectedUnit].x - screen.cameraX + iconWidth - 16 + 2,
									activeUnits[screen.selectedUnit].y - screen.cameraY - 15 - 1);
							g.drawImage(0, activeUnits[screen.selectedUnit].x - screen.cameraX + iconWidth - 16 + 5, activeUnits[screen.selectedUnit].y - screen.cameraY - 12 - 1, 10, 10,
									-10 * screen.commandOptions[nextIndex], 0);
						}
						else if(screen.commandScroll == -4)
						{
							new UIRenderer();
							UIRenderer.drawSlot(g, (byte)1, activeUnits[screen.selectedUnit].x - screen.cameraX + iconWidth - 14 + 1,
									activeUnits[screen.selectedUnit].y - screen.cameraY - 15);
							g.drawImage(0, activeUnits[screen.selectedUnit].x - screen.cameraX + iconWidth - 14 + 3, activeUnits[screen.selectedUnit].y - screen.cameraY - 13, 10,
									10, -10 * screen.commandOptions[screen.commandIndex], 0);
							new UIRenderer();
							UIRenderer.drawSlot(g, (byte)2, activeUnits[screen.selectedUnit].x - screen.cameraX + (iconWidth - 16) / 2 - 3,
									activeUnits[screen.selectedUnit].y - screen.cameraY - 15 - 1);
							g.drawImage(0, activeUnits[screen.selectedUnit].x - screen.cameraX + (iconWidth - 16) / 2 - 0, activeUnits[screen.selectedUnit].y - screen.cameraY - 12 - 1, 10,
									10, -10 * screen.commandOptions[prevIndex], 0);
						}
					}
					else
					{
						if(screen.commandScroll == -3)
						{
							new UIRenderer();
							UIRenderer.drawSlot(g, (byte)0, activeUnits[screen.selectedUnit].x - screen.cameraX + (iconWidth - 12) / 2,
									activeUnits[screen.selectedUnit].y - screen.cameraY - 15 + 1);
							new UIRenderer();
							UIRenderer.drawSlot(g, (byte)1, activeUnits[screen.selectedUnit].x - screen.cameraX - 6, activeUnits[screen.selectedUnit].y - screen.cameraY - 15);
							g.drawImage(0, activeUnits[screen.selectedUnit].x - screen.cameraX - 4, activeUnits[screen.selectedUnit].y - screen.cameraY - 13, 10, 10,
									-10 * screen.commandOptions[screen.commandIndex], 0);
							new UIRenderer();
							UIRenderer.drawSlot(g, (byte)2, activeUnits[screen.selectedUnit].x - screen.cameraX + iconWidth - 16 + 6,
									activeUnits[screen.selectedUnit].y - screen.cameraY - 15 - 1);
							g.drawImage(0, activeUnits[screen.selectedUnit].x - screen.cameraX + iconWidth - 16 + 9, activeUnits[screen.selectedUnit].y - screen.cameraY - 12 - 1, 10, 10,
									-10 * screen.commandOptions[nextIndex], 0);
						}
						else if(screen.commandScroll == -4)
						{
							new UIRenderer();
							UIRenderer.drawSlot(g, (byte)0, activeUnits[screen.selectedUnit].x - screen.cameraX - 7, activeUnits[screen.selectedUnit].y - screen.cameraY - 15 + 1);
							new UIRenderer();
							UIRenderer.drawSlot(g, (byte)1, activeUnits[screen.selectedUnit].x - screen.cameraX + iconWidth - 14 + 7,
									activeUnits[screen.selectedUnit].y - screen.cameraY - 15);
							g.drawImage(0, activeUnits[screen.selectedUnit].x - screen.cameraX + iconWidth - 14 + 9, activeUnits[screen.selectedUnit].y - screen.cameraY - 13, 10,
									10, -10 * screen.commandOptions[screen.commandIndex], 0);
							new UIRenderer();
							UIRenderer.drawSlot(g, (byte)2, activeUnits[screen.selectedUnit].x - screen.cameraX + (iconWidth - 16) / 2 - 6,
									activeUnits[screen.selectedUnit].y - screen.cameraY - 15 - 1);
							g.drawImage(0, activeUnits[screen.selectedUnit].x - screen.cameraX + (iconWidth - 16) / 2 - 3, activeUnits[screen.selectedUnit].y - screen.cameraY - 12 - 1, 10,
									10, -10 * screen.commandOptions[prevIndex], 0);
						}
					}
					if(screen.commandScroll == -3)
						screen.commandIndex = (byte)(screen.commandIndex + 1);
					else if(screen.commandScroll == -4)
						screen.commandIndex = (byte)(screen.commandIndex - 1);
					// The index wraps at both ends of commandOptions.
					if(screen.commandIndex < 0)
						screen.commandIndex = (byte)(screen.commandOptions.length - 1);
					if(screen.commandIndex > screen.commandOptions.length - 1)
						screen.commandIndex = 0;
					screen.commandScroll = 0;
					break;
				}
			}
			else
			{
				// At rest, prev and next flank the selected icon unless there are exactly two
				// options. The selected command's name is drawn above the middle slot.
				if(screen.commandOptions.length != 2)
				{
					new UIRenderer();
					UIRenderer.drawSlot(g, (byte)1, activeUnits[screen.selectedUnit].x - screen.cameraX - 5, activeUnits[screen.selectedUnit].y - screen.cameraY - 15);
					g.drawImage(0, activeUnits[screen.selectedUnit].x - screen.cameraX - 3, activeUnits[screen.selectedUnit].y - screen.cameraY - 13, 10, 10, -10 * screen.commandOptions[prevIndex], 0);
					new UIRenderer();
					UIRenderer.drawSlot(g, (byte)1, activeUnits[screen.selectedUnit].x - screen.cameraX + iconWidth - 14 + 5, activeUnits[screen.selectedUnit].y - screen.cameraY - 15);
					g.drawImage(0, activeUnits[screen.selectedUnit].x - screen.cameraX + iconWidth - 14 + 7, activeUnits[screen.selectedUnit].y - screen.cameraY - 13, 10, 10, -10 * screen.commandOptions[nextIndex],
							0);
				}
				new UIRenderer();
				UIRenderer.drawSlot(g, (byte)2, activeUnits[screen.selectedUnit].x - screen.cameraX + (iconWidth - 16) / 2, activeUnits[screen.selectedUnit].y - screen.cameraY - 15 - 1);
				g.drawImage(0, activeUnits[screen.selectedUnit].x - screen.cameraX + (iconWidth - 16) / 2 + 3, activeUnits[screen.selectedUnit].y - screen.cameraY - 12 - 1, 10, 10,
						-10 * screen.commandOptions[screen.commandIndex], 0);
				g.setClip(0, 0, screen.screenWidth, screen.screenHeight);
				g.setColor(-2);
				g.fillRect(activeUnits[screen.selectedUnit].x - screen.cameraX + iconWidth / 2
						- (screen.game.font.stringWidth(screen.commandNames[screen.commandOptions[screen.commandIndex]]) + 2) / 2,
						activeUnits[screen.selectedUnit].y - screen.cameraY - 28, screen.game.font.stringWidth(screen.commandNames[screen.commandOptions[screen.commandIndex]]) + 2, 12);
				screen.game.font.drawAlignedString(g, activeUnits[screen.selectedUnit].x - screen.cameraX + iconWidth / 2, activeUnits[screen.selectedUnit].y - screen.cameraY - 30,
						screen.commandNames[screen.commandOptions[screen.commandIndex]], (byte)1);
			}
			// With two options the side arrows move 4 px inward to match the narrower ring.
			g.drawImageTransformed(1, activeUnits[screen.selectedUnit].x - screen.cameraX - 13
					+ (screen.commandOptions.length == 2 ? 4 : 0), activeUnits[screen.selectedUnit].y - screen.cameraY - 15, 6, 10, 0, 0, 8192);
			g.drawImage(1, activeUnits[screen.selectedUnit].x - screen.cameraX + iconWidth + 7
					- (screen.commandOptions.length == 2 ? 4 : 0), activeUnits[screen.selectedUnit].y - screen.cameraY - 15, 6, 10, 0, 0);
			break;
		}
		}
	}
}
