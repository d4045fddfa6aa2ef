/**
 * Draws one battle popup per call, chosen by popupType, using data read from the BattleScreen it
 * is given and drawing through SpriteDrawer, UiPainter and the screen's font. It first picks an
 * active and a target unit array from screen.mode. Each case then either lays out a frame centred
 * on the screen or draws an overlay placed at a unit's pixel position minus the scroll offset.
 * Most cases only draw, but type 1 moves the cursor, type 12 commits the ring cursor, and type 11
 * runs the end-of-turn steps, which change units, mode, cursorRow, pendingIndex and actionStart.
 * Several cases measure elapsed time as tick minus actionStart, so their animations advance only
 * across repeated calls as tick grows.
 */
public final class BattlePopupRenderer
{

	/**
	 * activeUnits and targetUnits are set only in modes 6, 9 and 12. Popups that read
	 * activeUnits[selected] (type 1 with levelUpFlags[4], type 2 and type 12) rely on one of
	 * those modes. Type 11 also changes battle state, not just the drawing.
	 */
	public final void drawPopup(SpriteDrawer g, byte popupType, BattleScreen screen)
	{
		PlayerData activeUnits[] = null;
		PlayerData targetUnits[] = null;
		// the side whose turn it is and the side it faces
		switch(screen.mode)
		{
		case 6:
			activeUnits = screen.playerUnits;
			targetUnits = screen.enemyUnits;
			break;

		// Mode 9 uses the same enemy targets as mode 6 but takes its active units from the ally
		// array.
		case 9:
			activeUnits = screen.allyUnits;
			targetUnits = screen.enemyUnits;
			break;

		// Mode 12 reverses the roles, so enemies act and player units are the targets.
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
			// hints[turn - 1] is the hint for turn; turns past the last hint show nothing.
			if(popupType == 13 && screen.turn > screen.hints.length)
				break;
			// The text wraps 20 px narrower than the frame and starts 12 px from its left edge.
			// Ten or more wrapped lines switch to a 174-px frame with 154-px wrapping, which
			// usually brings the line count down. The text is wrapped a second time for this.
			int width = 154;
			String lines[];
			if((lines = screen.game.font.wrapText(
					(popupType == 0 ? screen.introText : screen.hints[screen.turn - 1]).toCharArray(),
					134)).length >= 10)
			{
				width = 174;
				lines = screen.game.font.wrapText((popupType == 0 ? screen.introText : screen.hints[screen.turn - 1]).toCharArray(), 154);
			}
			// The height is 12 px per line, plus one line for the next-step text in mode 18, plus
			// 34, plus 20 for the hint header, plus 4. For example, 5 lines as a hint give
			// 5*12+34+20+4 = 118.
			int height = (lines.length + (screen.mode == 18 && (screen.game.level < screen.stageCount || screen.game.battleMode != 0) ? 1 : 0)) * 12 + 34
					+ (popupType == 13 ? 20 : 0) + 4;
			// The frame is centred on both axes. For example, a 176-px-wide screen with width 154
			// gives left = 11.
			int left = (screen.screenWidth - width) / 2;
			int top = (screen.screenHeight - height) / 2;
			UiPainter.drawFrame(g, left, top, width, height);
			// The hint header carries the turn number and is centred 12 px below the top. The text
			// lines are then pushed 15 px lower so that they sit under it.
			if(popupType == 13)
				screen.game.font.drawAlignedText(g, screen.screenWidth / 2, top + 12,
						new StringBuffer("--- \u63d0\u793a").append(screen.turn).append(" ---").toString(), (byte)1);
			// Rows are 12 px apart, starting 12 px below the frame top. For example, row 2 of a
			// hint is drawn at top + 12 + 24 + 15 = top + 51.
			for(int row = 0; row < lines.length; row++)
				screen.game.font.drawText(g, left + 12, top + 12 + 12 * row + (popupType == 13 ? 15 : 0), lines[row]);

			// the confirmation prompt blinks
			if(screen.tick % 3 < 2)
			{
				// The prompt's baseline is 22 px above the frame bottom, and it moves up a further
				// 13 px when the extra next-step line is shown beneath it. For example, height 118
				// without the extra line puts the prompt at top + 96.
				screen.game.font.drawAlignedText(g, screen.screenWidth / 2,
						top + height - 19 - 3 - (screen.mode == 18 && (screen.game.level < screen.stageCount || screen.game.battleMode != 0) ? 13 : 0),
						"\u6309#\u786e\u8ba4", (byte)1);
				// The extra line is chosen by battleMode: value 0 picks the first label and any
				// other value picks the second. It takes the slot 22 px above the bottom that the
				// prompt left free.
				if(screen.mode == 18 && (screen.game.level < screen.stageCount || screen.game.battleMode != 0))
					screen.game.font.drawAlignedText(g, screen.screenWidth / 2, top + height - 19 - 3,
							screen.game.battleMode == 0 ? "\u8fdb\u5165\u4e0b\u4e00\u5173" : "\u8fd4\u56de\u4e3b\u83dc\u5355",
							(byte)1);
				// The clip is reset only on the ticks where the prompt is drawn, which is two of
				// every three ticks.
				g.setClip(0, 0, screen.screenWidth, screen.screenHeight);
			}
			break;
		}

		// Floating labels over units flagged in levelUpFlags. They are drawn relative to
		// actionStart, so they only animate while tick advances between calls.
		case 1:
		{
			// The label rises 1 px per frame and is drawn only during the first 10 frames after
			// actionStart.
			if(screen.tick - screen.actionStart >= 10)
				break;
			// targetIds, levelUpFlags and targetSides are parallel arrays. Flag 1
			// marks a unit to label, and side 0, 1 and 2 pick player, enemy or ally units.
			for(int index = 0; index < screen.targetIds.length; index++)
			{
				if(screen.levelUpFlags[index] != 1)
					continue;
				// A side value outside 0 to 2 leaves targetUnits as it was, either from the
				// previous flagged entry or from the mode switch at the top.
				switch(screen.targetSides[index])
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
				// PlayerData posX and posY are pixel positions on 24-px tiles, so +12 centres on the tile. The
				// clip and background extend 1 px beyond the text on each side.
				g.setClip(targetUnits[screen.targetIds[index]].posX - screen.scrollX + 12 - 1
						- screen.game.font.measureText("\u5347\u7ea7") / 2, targetUnits[screen.targetIds[index]].posY - screen.scrollY
						- (screen.tick - screen.actionStart) - 1, screen.game.font.measureText("\u5347\u7ea7") + 2, screen.game.font.lineHeight + 2);
				g.setColor(-2);
				// The background is a fixed 12 px high, while the clip above is lineHeight + 2 px
				// high, so the smaller of the two limits what is actually filled.
				g.fillRect(targetUnits[screen.targetIds[index]].posX - screen.scrollX + 12 - 1 - screen.game.font.measureText("\u5347\u7ea7")
						/ 2, targetUnits[screen.targetIds[index]].posY - screen.scrollY - (screen.tick - screen.actionStart) - 1,
						screen.game.font.measureText("\u5347\u7ea7") + 2, 12);
				// The text is drawn centred on the tile, 1 px above the top of its background box.
				// That top rises with elapsed frames, so the label and its box move together.
				screen.game.font.drawAlignedText(g, targetUnits[screen.targetIds[index]].posX - screen.scrollX + 12, targetUnits[screen.targetIds[index]].posY
						- screen.scrollY - (screen.tick - screen.actionStart) - 2, "\u5347\u7ea7", (byte)1);
			}

			// Entry 4 of levelUpFlags stands for the selected unit of the active side, so that
			// array needs at least 5 entries.
			if(screen.levelUpFlags[4] == 1)
			{
				// This uses the same layout as the target labels, but the clip is 1 px taller and
				// the text sits 1 px higher. The position comes from activeUnits, so it needs
				// modes 6, 9 or 12.
				g.setClip(activeUnits[screen.selected].posX - screen.scrollX + 12 - 1
						- screen.game.font.measureText("\u5347\u7ea7") / 2, activeUnits[screen.selected].posY - screen.scrollY
						- (screen.tick - screen.actionStart) - 1, screen.game.font.measureText("\u5347\u7ea7") + 2, screen.game.font.lineHeight + 3);
				g.setColor(-2);
				g.fillRect(activeUnits[screen.selected].posX - screen.scrollX + 12 - 1 - screen.game.font.measureText("\u5347\u7ea7")
						/ 2, activeUnits[screen.selected].posY - screen.scrollY - (screen.tick - screen.actionStart) - 1,
						screen.game.font.measureText("\u5347\u7ea7") + 2, 12);
				screen.game.font.drawAlignedText(g, activeUnits[screen.selected].posX - screen.scrollX + 12, activeUnits[screen.selected].posY
						- screen.scrollY - (screen.tick - screen.actionStart) - 3, "\u5347\u7ea7", (byte)1);
				// The cursor is moved to the selected unit's pixel position on every frame that
				// this label is drawn.
				screen.moveCursor(new int[] {
					activeUnits[screen.selected].posX, activeUnits[screen.selected].posY
				});
			}
			break;
		}

		case 2:
		{
			// A fixed 124 x 109 frame centred on the screen. Its title is centred at left + 62,
			// the frame's midpoint.
			int left = (screen.screenWidth - 124) / 2;
			int top = (screen.screenHeight - 109) / 2;
			UiPainter.drawFrame(g, left, top, 124, 109);
			screen.game.font.drawAlignedText(g, left + 62, top + 5, "- \u6cd5\u672f -", (byte)1);
			g.setColor(-16777216);
			// The 110 x 26 box holds the description of the highlighted spell and sits 20 px below
			// the frame top.
			g.drawRect(left + 7, top + 20, 110, 26);
			// With no spell array, only the frame, the title and the empty box appear. There is no
			// list and no arrows.
			if(screen.learnedSpells == null)
				break;
			if(screen.learnedSpells.length > 0)
			{
				// anim is the index into learnedSpells of the highlighted spell, and cursorRow is
				// that spell's row in the visible window.
				String description[];
				// Only the first two wrapped lines fit in the 26-px box, and a single line is
				// lowered 5 px. At refusedSpell, a fixed message replaces the description.
				if((description = screen.game.font.wrapText(
						(screen.anim == screen.refusedSpell ? "\u6cd5\u529b\u4e0d\u8db3" : screen.spellDescriptions[screen.learnedSpells[screen.anim]]).toCharArray(),
						107)).length > 0)
					screen.game.font.drawText(g, left + 10, top + 20 + 0 + (description.length > 1 ? 0 : 5), description[0]);
				// The second wrapped line is drawn 10 px below the first, at the box top + 10.
				if(description.length > 1)
					screen.game.font.drawText(g, left + 10, top + 20 + 10, description[1]);
				// The marker sits at x left + 6 on row cursorRow. Its 12-px rows start at top +
				// 48, 2 px below the list text rows at top + 46, so it lines up beside the
				// highlighted name.
				g.drawClippedImage(1, left + 6, top + 48 + 12 * screen.cursorRow, 6, 10, 0, 0);
			}
			else
			{
				// An empty spell array shows a fixed message in the box. The loop below then draws
				// nothing, and no arrows appear.
				screen.game.font.drawText(g, left + 10, top + 20 + 0, "\u65e0\u53ef\u7528\u6cd5\u672f");
			}
			// only six spells fit in the list
			for(int spell = 0; spell < screen.learnedSpells.length; spell++)
			{
				// The window shows six rows starting at anim - cursorRow. For example,
				// anim 8 and cursorRow 2 show spells 6 to 11.
				if(spell < screen.anim - screen.cursorRow || spell >= screen.anim - screen.cursorRow + 6)
					continue;
				// The name is drawn at row spell minus the window start. For example, spell 7 with
				// a window start of 6 lands at top + 46 + 12.
				screen.game.font.drawText(g, left + 13, top + 46 + 12 * (spell - (screen.anim - screen.cursorRow)), screen.spellNames[screen.learnedSpells[spell]]);
				// The cost is spellData[..][0] scaled by stats[1] as a percentage, with integer
				// truncation. For example, 20 * 150 / 100 = 30.
				screen.game.font.drawAlignedText(g, left + 124 - 12, top + 46 + 12 * (spell - (screen.anim - screen.cursorRow)),
						(new StringBuffer()).append(screen.spellData[screen.learnedSpells[spell]][0]
								* activeUnits[screen.selected].stats[1] / 100).toString(), (byte)2);
			}

			// The up arrow appears when spells exist above the window. It uses the same arrow
			// image as the down arrow, drawn flipped with transform 16384.
			if(screen.anim - screen.cursorRow > 0)
				g.drawFlippedImage(1, (screen.screenWidth - 10) / 2, top, 10, 6, -6, -2, 16384);
			// The down arrow appears when spells exist below the window. For example, 9 spells
			// with a window start of 3 give 3 < 3, which is false, so no down arrow is drawn
			// because spells 3 to 8 already fill the six rows.
			if(screen.anim - screen.cursorRow < screen.learnedSpells.length - 6)
				g.drawClippedImage(1, (screen.screenWidth - 10) / 2, top + 109 - 6, 10, 6, -6, -2);
			break;
		}

		case 3:
		{
			// Each tile becomes a 5-px cell. The width adds 17 px on each side, and the height
			// adds 34 px above for the title and 17 px below. For example, a 20 x 15 map gives a
			// 134 x 126 frame.
			int width = screen.terrain[0].length * 5 + 34;
			int height = screen.terrain.length * 5 + 51;
			int left = (screen.screenWidth - width) / 2;
			int top = (screen.screenHeight - height) / 2;
			int fillColor = 0;
			int edgeColor = 0;
			UiPainter.drawFrame(g, left, top, width, height);
			// stageNames is indexed with level - 1, so level counts from 1 here.
			screen.game.font.drawAlignedText(g, screen.screenWidth / 2, top + 17, screen.game.stageNames[screen.game.level - 1], (byte)1);
			g.setClip(0, 0, screen.screenWidth, screen.screenHeight);
			for(int row = 0; row < screen.terrain.length; row++)
			{
				for(int column = 0; column < screen.terrain[0].length; column++)
				{
					// Terrain codes are grouped into fill and edge colour pairs. A code that no
					// case lists keeps the colours of the previously drawn tile, because fillColor
					// and edgeColor persist across iterations.
					switch(screen.terrain[row][column])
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
					// The cell is filled 5 x 5 px, and then its top and right edges are drawn in
					// the edge colour, which gives each cell a thin outline on two sides.
					g.fillRect(left + 17 + column * 5, top + 34 + row * 5, 5, 5);
					g.setColor(edgeColor);
					g.drawLine(left + 17 + column * 5, top + 34 + row * 5, left + 17 + column
							* 5 + 4, top + 34 + row * 5);
					g.drawLine(left + 17 + column * 5 + 4, top + 34 + row * 5, left + 17
							+ column * 5 + 4, top + 34 + row * 5 + 4);
				}

			}

			// Each side gets its own marker colour. A unit's tile is posX / 24, and each tile maps
			// to 5 px, so posX 120 (tile 5) puts the 3 x 3 outline 25 px from the map's left edge
			// and 1 px lower than the cell top. This loop reuses activeUnits, which discards the
			// mode-based value for the rest of this case.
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
				// Units with actionState 3 or 4, or in state -1 or -2, get no marker. This matches
				// the target filter of the end-of-turn step.
				for(int index = 0; index < activeUnits.length; index++)
					if(activeUnits[index].actionState != 3 && activeUnits[index].actionState != 4
							&& activeUnits[index].state != -2 && activeUnits[index].state != -1)
						g.drawRect(left + 17 + activeUnits[index].posX / 24 * 5, top + 34
								+ activeUnits[index].posY / 24 * 5 + 1, 3, 3);

			}

			break;
		}

		case 4:
		{
			// Mission text wraps at 100 px inside a 120-px frame. The height is 24 + 12 px per
			// line, so 3 lines give a 60-px frame centred vertically.
			String lines[] = screen.game.font.wrapText(screen.missionText.toCharArray(), 100);
			int left = (screen.screenWidth - 120) / 2;
			int top = (screen.screenHeight - 24 - 12 * lines.length) / 2;
			UiPainter.drawFrame(g, left, top, 120, 24 + 12 * lines.length);
			for(int row = 0; row < lines.length; row++)
				screen.game.font.drawText(g, left + 12, top + 12 + 12 * row, lines[row]);

			break;
		}

		case 5:
		{
			// The frame is centred as if it were 34 px high but drawn 42 px high, so it extends 8
			// px further below centre than above. The two answers are drawn on one row 19 px down,
			// with the first left-aligned at left + 10 and the second right-aligned at left + 90.
			int left = (screen.screenWidth - 100) / 2;
			int top = (screen.screenHeight - 34) / 2;
			UiPainter.drawFrame(g, left, top, 100, 42);
			screen.game.font.drawAlignedText(g, screen.screenWidth / 2, top + 5, "\u64a4\u9000\uff1f", (byte)1);
			screen.game.font.drawText(g, left + 10, top + 19, "#\uff1a\u662f");
			screen.game.font.drawAlignedText(g, left + 100 - 10, top + 19, "0\uff1a\u5426", (byte)2);
			break;
		}

		case 6:
		{
			int left = (screen.screenWidth - 120) / 2;
			int top = (screen.screenHeight - 28) / 2;
			UiPainter.drawFrame(g, left, top, 120, 28);
			// animState 19 shows the in-progress text, and any other value shows the finished
			// text.
			screen.game.font.drawAlignedText(g, screen.screenWidth / 2, top + 5,
					screen.animState == 19 ? "\u6b63\u5728\u4fdd\u5b58\u6e38\u620f" : "\u4fdd\u5b58\u6e38\u620f\u5b8c\u6210\uff01", (byte)1);
			break;
		}

		case 7:
		{
			// As in type 5, the top is computed from 32 while the frame is 40 high. The turn
			// number sits on the first line and the side label on the second, 12 px lower.
			int left = (screen.screenWidth - 100) / 2;
			int top = (screen.screenHeight - 32) / 2;
			g.setClip(0, 0, screen.screenWidth, screen.screenHeight);
			UiPainter.drawFrame(g, left, top, 100, 40);
			screen.game.font.drawAlignedText(g, screen.screenWidth / 2, top + 5, new StringBuffer("\u7b2c").append(screen.turn).append("\u56de\u5408").toString(), (byte)1);
			// Modes 6 and 14 show the first label. Modes 12 and 11, or a battle without allies,
			// show the second. All other modes show the third.
			screen.game.font.drawAlignedText(g, screen.screenWidth / 2, top + 17,
					screen.mode != 6 && screen.mode != 14
					? screen.mode != 12 && screen.mode != 11 && screen.allyUnits.length != 0 ? "\u540c\u76df\u65b9\u56de\u5408"
					: "\u654c\u65b9\u56de\u5408" : "\u6211\u65b9\u56de\u5408", (byte)1);
			break;
		}

		case 8:
		{
			// Mode 15 uses a wider 144-px frame for its longer message. Mode 16 and every other
			// mode share the 80-px frame and differ only in the text.
			int width = screen.mode == 15 ? 144 : 80;
			int left = (screen.screenWidth - width) / 2;
			int top = (screen.screenHeight - 24) / 2;
			UiPainter.drawFrame(g, left, top, width, 28);
			screen.game.font.drawAlignedText(g, screen.screenWidth / 2, top + 5,
					screen.mode == 15 ? "\u4f60\u7684\u90e8\u961f\u64a4\u9000\u4e86"
					: screen.mode == 16 ? "\u80dc\u5229\uff01" : "\u6218\u8d25\uff01", (byte)1);
			break;
		}

		case 9:
		{
			// The message is wrapped at 120 px inside a 140-px frame, and the rows start 12 px
			// below the top. The question, the note and the two answers sit at fixed offsets 45,
			// 57 and 69 regardless of how many lines the wrap produced.
			int left = (screen.screenWidth - 140) / 2;
			int top = (screen.screenHeight - 94) / 2;
			UiPainter.drawFrame(g, left, top, 140, 94);
			String lines[] = screen.game.font.wrapText("\u5218\u5907\u6218\u8d25\u4e86...\u6c49\u5ba4\u7684\u547d\u8fd0\u5c06\u8d70\u5411\u4f55\u65b9\uff1f"
					.toCharArray(), 120);
			for(int row = 0; row < lines.length; row++)
				screen.game.font.drawText(g, left + 10, top + 12 + 12 * row, lines[row]);

			screen.game.font.drawAlignedText(g, screen.screenWidth / 2, top + 45, "\u518d\u6218\uff1f", (byte)1);
			screen.game.font.drawAlignedText(g, screen.screenWidth / 2, top + 57, "(\u6240\u6709\u7ea7\u522b\u5c06\u4fdd\u7559)", (byte)1);
			screen.game.font.drawText(g, left + 30, top + 69, "#:\u662f");
			screen.game.font.drawAlignedText(g, left + 120 - 10, top + 69, "0:\u5426", (byte)2);
			break;
		}

		case 10:
		{
			g.setClip(0, 0, screen.screenWidth, screen.screenHeight);
			// A 110 x 64 pause frame centred on the screen. The title is vertically centred in the
			// frame's top 25-px band, so a lineHeight of 13 gives an offset of (25 - 13) / 2 + 4 =
			// 10.
			UiPainter.drawFrame(g, (screen.screenWidth - 110) / 2, (screen.screenHeight - 64) / 2, 110, 64);
			screen.game.font.drawAlignedText(g, screen.screenWidth / 2, (screen.screenHeight - 64) / 2 + (25 - screen.game.font.lineHeight) / 2 + 4, "\u6e38\u620f\u6682\u505c", (byte)1);
			String options[] = {
				"\u8fd4\u56de\u6e38\u620f", "\u8bbe\u5b9a", "\u8fd4\u56de\u4e3b\u83dc\u5355"
			};
			// Only the current option is shown. The arrows mark options above and below, and
			// nextState runs from 0 to 2.
			screen.game.font.drawAlignedText(g, screen.screenWidth / 2, screen.screenHeight / 2 + 0 + 3, options[screen.nextState], (byte)1);
			// The up arrow is shown unless the first option is current, and the down arrow is
			// shown unless the last option (index 2) is current. Both sit half a 25-px band away
			// from the option text.
			if(screen.nextState > 0)
				g.drawFlippedImage(1, (screen.screenWidth - 10) / 2, screen.screenHeight / 2 + 0 - (25 - screen.game.font.lineHeight) / 2 - 1, 10, 6, -6, -2, 16384);
			if(screen.nextState < 2)
				g.drawClippedImage(1, (screen.screenWidth - 10) / 2, screen.screenHeight / 2 + 0 + (25 + screen.game.font.lineHeight) / 2 + 1, 10, 6, -6, -2);
			int width = screen.screenWidth;
			int height = screen.screenHeight;
			// soft key labels
			g.setClip(0, 0, screen.screenWidth, screen.screenHeight);
			// The two soft-key frames are 60 x 27 and sit in the bottom corners, starting 26 px
			// above the screen bottom, so they reach 1 px past it. Each label is centred 30 px in
			// from its edge.
			UiPainter.drawFrame(g, 0, height - 26, 60, 27);
			screen.game.font.drawAlignedText(g, 30, height - 26 + 5, "\u9009\u62e9", (byte)1);
			g.setClip(0, 0, screen.screenWidth, screen.screenHeight);
			UiPainter.drawFrame(g, 0 + width - 60, height - 26, 60, 27);
			screen.game.font.drawAlignedText(g, 0 + width - 30, height - 26 + 5, "\u8fd4\u56de", (byte)1);
			break;
		}

		// Each call runs the instant steps and at most one frame of an animated step. The effect
		// of end-of-turn processing is therefore spread over many frames, with cursorRow and
		// pendingIndex carrying progress between calls.
		case 11:
		{
			// end-of-turn processing, cursorRow holds the current step
			int found = 0;
			// End-of-turn steps are kept in cursorRow. The even steps (0 event check, 2
			// pending-action check, 4 reinforcement check, 6 mode advance) finish at once and
			// chain inside this loop. The odd steps (1, 3, 5) animate over several frames in the
			// switch below. The loop stops when cursorRow becomes odd, or after one pass when
			// mode is not 7, 10 or 13.
			while(screen.cursorRow == 0 || screen.cursorRow == 2 || screen.cursorRow == 4 || screen.cursorRow == 6)
			{
				// The processing frame is centred using the host canvas size rather than
				// screenWidth and screenHeight, and it is redrawn on every pass of the loop.
				UiPainter.drawFrame(g, (screen.host.canvas.getWidth() - 110) / 2,
						(screen.host.canvas.getHeight() - 28) / 2, 110, 28);
				screen.game.font.drawAlignedText(g, screen.host.canvas.getWidth() / 2,
						(screen.host.canvas.getHeight() - 28) / 2 + 5, "\u5904\u7406\u4e2d...", (byte)1);
				switch(screen.cursorRow)
				{
				case 0:
					// The event can fire only once, because eventFired is set when step 1
					// starts. When eventCondition is positive, it is matched against the next
					// turn, and only in mode 13.
					if(screen.eventFired == 0)
					{
						// A positive eventCondition fires in mode 13 when the coming turn, turn +
						// 1, equals it.
						if(screen.turn + 1 == screen.eventCondition && screen.mode == 13)
						{
							screen.cursorRow = 1;
						}
						else if(screen.eventCondition == -2)
						{
							// The zone test converts pixel positions to tiles with / 24 and treats
							// the zone bounds as inclusive. For example, posX 100 is tile 4, which
							// passes for zoneLeft 4. Only units with role -3 or -4 count, and the
							// first match starts step 1.
							for(int index = 0; index < screen.playerUnits.length; index++)
							{
								if((screen.playerUnits[index].role == -3 || screen.playerUnits[index].role == -4)
										&& screen.playerUnits[index].posX / 24 >= screen.zoneLeft && screen.playerUnits[index].posX / 24 <= screen.zoneRight
										&& screen.playerUnits[index].posY / 24 >= screen.zoneTop && screen.playerUnits[index].posY / 24 <= screen.zoneBottom)
								{
									screen.cursorRow = 1;
									break;
								}
							}
						}
						else if(screen.eventCondition == -3)
						{
							// Condition -3 never enters step 1 and never sets eventFired. It
							// only switches player units in state -1, -2 or -3 to -5, so it
							// can repeat every turn.
							int inZone = 0;
							for(int index = 0; index < screen.playerUnits.length; index++)
							{
								if((screen.playerUnits[index].role == -3 || screen.playerUnits[index].role == -4)
										&& screen.playerUnits[index].posX / 24 >= screen.zoneLeft && screen.playerUnits[index].posX / 24 <= screen.zoneRight
										&& screen.playerUnits[index].posY / 24 >= screen.zoneTop && screen.playerUnits[index].posY / 24 <= screen.zoneBottom)
								{
									inZone = 1;
									break;
								}
							}

							if(inZone != 0)
							{
								for(int index = 0; index < screen.playerUnits.length; index++)
								{
									if(screen.playerUnits[index].state == -1 || screen.playerUnits[index].state == -2 || screen.playerUnits[index].state == -3)
									{
										// Each unit that switches to state -5 is placed again and
										// the cursor follows it. The cursor therefore ends on the
										// last switched unit.
										screen.playerUnits[index].state = -5;
										screen.placeUnit(screen.playerUnits[index]);
										screen.moveCursor(new int[] {
											screen.playerUnits[index].posX, screen.playerUnits[index].posY
										});
									}
								}
							}
							found = 0;
						}
					}
					if(screen.cursorRow == 1)
					{
						// eventFired is set before any damage is dealt, so steps 0 and 4 skip
						// their event and reinforcement checks from now on.
						screen.eventFired = 1;
						// Finds the first enemy that does not have actionState 3 or 4 and is not in state
						// -1 or -2. If none exists, pendingIndex ends at enemyUnits.length and step
						// 1 hands over at once.
						for(screen.pendingIndex = 0; screen.pendingIndex < screen.enemyUnits.length
								&& (screen.enemyUnits[screen.pendingIndex].actionState == 3 || screen.enemyUnits[screen.pendingIndex].actionState == 4
										|| screen.enemyUnits[screen.pendingIndex].state == -2 || screen.enemyUnits[screen.pendingIndex].state == -1); screen.pendingIndex++);
						// actionStart is one tick ahead, so the elapsed time in step 1 reads -1
						// during this call and the effect timing begins at 0 on the next tick.
						screen.actionStart = screen.tick + 1;
						if(screen.pendingIndex < screen.enemyUnits.length)
						{
							screen.damageValues = new int[1];
							// The damage is negative half of stats[0], and health is clamped at 0. For
							// example, stats[0] 75 gives -37.
							screen.damageValues[0] = -(screen.enemyUnits[screen.pendingIndex].stats[0] / 2);
							screen.enemyUnits[screen.pendingIndex].health += screen.damageValues[0];
							// A unit reduced to 0 is given actionState 3, which the search filters
							// skip from then on, and it is placed again. hitTick records the tick
							// of the hit.
							if(screen.enemyUnits[screen.pendingIndex].health <= 0)
							{
								screen.enemyUnits[screen.pendingIndex].health = 0;
								screen.enemyUnits[screen.pendingIndex].actionState = 3;
								SoundManager.vibrate();
								screen.placeUnit(screen.enemyUnits[screen.pendingIndex]);
								screen.hitTick = screen.tick;
							}
							// Each damaged enemy is disabled for 3 plus GameLoop.randomInt(10)
							// turns, stored as a byte.
							screen.enemyUnits[screen.pendingIndex].disabledTurns = (byte)(3 + GameLoop.randomInt(10));
							screen.moveCursor(new int[] {
								screen.enemyUnits[screen.pendingIndex].posX, screen.enemyUnits[screen.pendingIndex].posY
							});
						}
					}
					// No event started, so the loop moves straight on to step 2 in this same call.
					if(screen.cursorRow == 0)
						screen.cursorRow = 2;
					break;

				case 2:
					// An enemy in state -1 with any foesSeen entry other than -1 still
					// has something to do, so step 3 runs.
					for(int index = 0; index < screen.enemyUnits.length; index++)
					{
						if(screen.enemyUnits[index].state != -1)
							continue;
						for(int mark = 0; mark < screen.enemyUnits[index].foesSeen.length; mark++)
						{
							if(screen.enemyUnits[index].foesSeen[mark] != -1)
							{
								screen.cursorRow = 3;
								found = 1;
								break;
							}
						}

						if(found != 0)
							break;
					}

					// With condition -3, a role -3 or -4 player unit inside the zone also sends
					// the loop to step 3, even when no enemy has marks left.
					if(found == 0 && screen.eventCondition == -3)
					{
						for(int index = 0; index < screen.playerUnits.length; index++)
						{
							if((screen.playerUnits[index].role == -3 || screen.playerUnits[index].role == -4)
									&& screen.playerUnits[index].posX / 24 >= screen.zoneLeft && screen.playerUnits[index].posX / 24 <= screen.zoneRight
									&& screen.playerUnits[index].posY / 24 >= screen.zoneTop && screen.playerUnits[index].posY / 24 <= screen.zoneBottom)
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
					// The mode advance is set first, so it becomes the next step whenever no
					// reinforcement can be placed.
					screen.cursorRow = 6;
					// reinforcements every fifth turn
					if(screen.eventFired == 0 && screen.mode == 13 && screen.reinforcements.length > 0 && screen.turn % 5 == 0)
					{
						// Reinforcements are attempted only when some enemy slot has actionState
						// 4. Only the first such slot triggers the search, which looks for the
						// first template whose tile is -1 in both campMap and enemyMap.
						for(int index = 0; index < screen.enemyUnits.length; index++)
						{
							if(screen.enemyUnits[index].actionState != 4)
								continue;
							for(screen.pendingIndex = 0; screen.pendingIndex < screen.reinforcements.length
									&& (screen.campMap[screen.reinforcements[screen.pendingIndex].posY / 24][screen.reinforcements[screen.pendingIndex].posX / 24] != -1
									|| screen.enemyMap[screen.reinforcements[screen.pendingIndex].posY / 24][screen.reinforcements[screen.pendingIndex].posX / 24] != -1); screen.pendingIndex++);
							if(screen.pendingIndex < screen.reinforcements.length)
							{
								screen.cursorRow = 5;
								screen.moveCursor(new int[] {
									screen.reinforcements[screen.pendingIndex].posX, screen.reinforcements[screen.pendingIndex].posY
								});
							}
							break;
						}

					}
					break;

				case 6:
					// Only modes 7, 10 and 13 advance; any other mode is left unchanged.
					switch(screen.mode)
					{
					case 7:
						screen.mode = 8;
						break;

					case 10:
						screen.mode = 11;
						break;

					case 13:
						screen.mode = 14;
						break;
					}
					break;
				}
				// Step 6 moves mode from 7, 10 or 13 to 8, 11 or 14, which ends the loop here
				// even though cursorRow stays 6.
				if(screen.mode != 7 && screen.mode != 13 && screen.mode != 10)
					break;
			}

			// At this point cursorRow is odd, or the loop stopped because mode left 7, 10 and 13.
			// Only the odd steps have work in this switch.
			switch(screen.cursorRow)
			{
			case 1:
			{
				// No target is left, so player units in state -1, -2 or -3 are set to -5 and
				// the next call runs step 2. The return leaves drawPopup.
				if(screen.pendingIndex >= screen.enemyUnits.length)
				{
					screen.cursorRow = 2;
					for(int index = 0; index < screen.playerUnits.length; index++)
					{
						if(screen.playerUnits[index].state == -1 || screen.playerUnits[index].state == -2 || screen.playerUnits[index].state == -3)
						{
							screen.playerUnits[index].state = -5;
							screen.placeUnit(screen.playerUnits[index]);
							screen.moveCursor(new int[] {
								screen.playerUnits[index].posX, screen.playerUnits[index].posY
							});
						}
					}

					return;
				}
				// playUnitAnimation returns the effect length in frames. The damage number appears after
				// the effect and rises 1 px per frame.
				int effectFrames = screen.playUnitAnimation(g, 5, screen.enemyUnits[screen.pendingIndex].posX, screen.enemyUnits[screen.pendingIndex].posY);
				// For example, with effectFrames 8, nothing more is drawn until the elapsed time
				// reaches 10. The number then shows for elapsed 10 to 15, lifted 2 to 7 px, and
				// the next enemy is taken at 15.
				if(screen.tick - screen.actionStart <= effectFrames + 1)
					return;
				String damage = new StringBuffer().append(screen.damageValues[0]).toString();
				// A zero damage value is not drawn, but its timing still holds the step for the
				// same number of frames.
				if(screen.damageValues[0] != 0)
				{
					g.setClip(screen.enemyUnits[screen.pendingIndex].posX - screen.scrollX + 12 - 1 - screen.game.font.measureText(damage) / 2,
							screen.enemyUnits[screen.pendingIndex].posY - screen.scrollY - (screen.tick - screen.actionStart - effectFrames) - 1, screen.game.font.measureText(damage) + 2,
							screen.game.font.lineHeight + 2);
					g.setColor(-2);
					g.fillRect(screen.enemyUnits[screen.pendingIndex].posX - screen.scrollX + 12 - 1 - screen.game.font.measureText(damage) / 2,
							screen.enemyUnits[screen.pendingIndex].posY - screen.scrollY - (screen.tick - screen.actionStart - effectFrames) - 1, screen.game.font.measureText(damage) + 2,
							screen.game.font.lineHeight + 2);
					screen.game.font.drawAlignedText(g, screen.enemyUnits[screen.pendingIndex].posX - screen.scrollX + 12,
							screen.enemyUnits[screen.pendingIndex].posY - screen.scrollY - (screen.tick - screen.actionStart - effectFrames), damage, (byte)1);
				}
				if(screen.tick - screen.actionStart < effectFrames + 7)
					return;
				// The timer restarts from this tick, so the next enemy's effect begins with an
				// elapsed time of 0.
				screen.actionStart = screen.tick;
				screen.actionStart = screen.tick;
				// The skip uses the same filter as the first search in step 0, so defeated or
				// excluded enemies take no damage.
				do
					screen.pendingIndex++;
				while(screen.pendingIndex < screen.enemyUnits.length && (screen.enemyUnits[screen.pendingIndex].actionState == 3 || screen.enemyUnits[screen.pendingIndex].actionState == 4
						|| screen.enemyUnits[screen.pendingIndex].state == -2 || screen.enemyUnits[screen.pendingIndex].state == -1));
				// When no enemy is left, the call ends here. The next call then takes the
				// pendingIndex >= length branch at the top of step 1, switches player units and
				// moves on to step 2.
				if(screen.pendingIndex >= screen.enemyUnits.length)
					return;
				// The next enemy receives the same half-of-stats[0] damage, with the same
				// clamping, disabling and cursor move as in step 0.
				screen.damageValues[0] = -(screen.enemyUnits[screen.pendingIndex].stats[0] / 2);
				screen.enemyUnits[screen.pendingIndex].health += screen.damageValues[0];
				if(screen.enemyUnits[screen.pendingIndex].health <= 0)
				{
					screen.enemyUnits[screen.pendingIndex].health = 0;
					screen.enemyUnits[screen.pendingIndex].actionState = 3;
					SoundManager.vibrate();
					screen.placeUnit(screen.enemyUnits[screen.pendingIndex]);
					screen.hitTick = screen.tick;
				}
				screen.enemyUnits[screen.pendingIndex].disabledTurns = (byte)(3 + GameLoop.randomInt(10));
				screen.moveCursor(new int[] {
					screen.enemyUnits[screen.pendingIndex].posX, screen.enemyUnits[screen.pendingIndex].posY
				});
				return;
			}

			case 3:
				// Only one enemy is handled per frame. The first enemy in state -1, -2 or -3
				// is set to -5, and step 4 follows only when none is found.
				for(int index = 0; index < screen.enemyUnits.length; index++)
				{
					if(screen.enemyUnits[index].state == -1 || screen.enemyUnits[index].state == -2 || screen.enemyUnits[index].state == -3)
					{
						screen.enemyUnits[index].state = -5;
						screen.placeUnit(screen.enemyUnits[index]);
						screen.moveCursor(new int[] {
							screen.enemyUnits[index].posX, screen.enemyUnits[index].posY
						});
						return;
					}
					// cursorRow reaches 4 only after the scan of the last slot finds no unit to
					// switch. The loop in the next call then runs step 4.
					if(index == screen.enemyUnits.length - 1)
						screen.cursorRow = 4;
				}

				return;

			case 5:
				for(int index = 0; index < screen.enemyUnits.length; index++)
				{
					// Each frame fills the first enemy slot with actionState 4 with a new PlayerData built from
					// reinforcements[pendingIndex], provided its tile is free in both grids.
					if(screen.enemyUnits[index].actionState == 4
							&& screen.campMap[screen.reinforcements[screen.pendingIndex].posY / 24][screen.reinforcements[screen.pendingIndex].posX / 24] == -1
							&& screen.enemyMap[screen.reinforcements[screen.pendingIndex].posY / 24][screen.reinforcements[screen.pendingIndex].posX / 24] == -1)
					{
						// The slot is overwritten with a PlayerData built from the template. Its
						// index is set to the slot number and its side to 1.
						screen.enemyUnits[index] = new PlayerData(screen.reinforcements[screen.pendingIndex]);
						screen.enemyUnits[index].index = (byte)index;
						screen.enemyUnits[index].side = 1;
						// A template whose actionState is 4 keeps it; any other value is reset to
						// 0.
						if(screen.enemyUnits[index].actionState != 4)
							screen.enemyUnits[index].actionState = 0;
						// The level is experience / 100, so experience 250 gives level 2. health and
						// mana start at stats[0] and stats[1].
						screen.enemyUnits[index].stats = screen.getUnitStats(screen.enemyUnits[index].kind, screen.enemyUnits[index].experience / 100);
						screen.enemyUnits[index].health = screen.enemyUnits[index].stats[0];
						screen.enemyUnits[index].mana = screen.enemyUnits[index].stats[1];
						screen.enemyUnits[index].friendsSeen = new byte[screen.enemyUnits.length];
						// foesSeen has 16 entries plus one per ally, and friendsSeen has one
						// per enemy slot. In both, -1 means an empty mark.
						screen.enemyUnits[index].foesSeen = new byte[16 + screen.allyUnits.length];
						for(int mark = 0; mark < screen.enemyUnits[index].foesSeen.length; mark++)
							screen.enemyUnits[index].foesSeen[mark] = -1;

						for(int mark = 0; mark < screen.enemyUnits[index].friendsSeen.length; mark++)
							screen.enemyUnits[index].friendsSeen[mark] = -1;

						screen.placeUnit(screen.enemyUnits[index]);
						screen.moveCursor(new int[] {
							screen.reinforcements[screen.pendingIndex].posX, screen.reinforcements[screen.pendingIndex].posY
						});
						// Only one slot is filled per frame, and the cursor moves to the new
						// unit's position.
						break;
					}
					// Reaching the last slot without an actionState-4 enemy ends reinforcement.
					if(index == screen.enemyUnits.length - 1)
						screen.cursorRow = 6;
				}

				// pendingIndex is advanced past templates whose tile is now taken in either grid.
				// When none remain, step 6 comes next.
				while(screen.pendingIndex < screen.reinforcements.length
						&& (screen.campMap[screen.reinforcements[screen.pendingIndex].posY / 24][screen.reinforcements[screen.pendingIndex].posX / 24] != -1
								|| screen.enemyMap[screen.reinforcements[screen.pendingIndex].posY / 24][screen.reinforcements[screen.pendingIndex].posX / 24] != -1))
					screen.pendingIndex++;
				if(screen.pendingIndex >= screen.reinforcements.length)
					screen.cursorRow = 6;
				return;

			// No odd step is pending, because the loop ended on a mode change. Nothing more is
			// drawn this frame.
			default:
				return;
			}
		}

		case 12:
		{
			// command ring around the selected unit
			int prevIndex = (screen.cursor - 1 < 0 ? screen.actionCodes.length : screen.cursor) - 1;
			int nextIndex = screen.cursor + 1 > screen.actionCodes.length - 1 ? 0 : screen.cursor + 1;
			// iconWidth is the width of image 4 divided by unitSheetCells[0]. The ring is laid out
			// relative to this width around the unit.
			int iconWidth = g.getImageWidth(4) / screen.unitSheetCells[0];
			if(screen.ringTurn != 0)
			{
				// The scroll animation draws in-between slot positions on frames 0 and 1 after
				// actionStart. On frame 2 it commits the new cursor and clears
				// ringTurn. -3 moves to the next option and -4 to the previous one.
				switch(screen.tick - screen.actionStart)
				{
				case 0:
				case 1:
					// With exactly two actions, the ring has no back slot. It shows only a side
					// icon and a front icon, so its in-between positions differ from the
					// three-slot layout below.
					if(screen.actionCodes.length == 2)
					{
						if(screen.ringTurn == -3)
						{
							UiPainter.drawCheckBox(g, (byte)1, activeUnits[screen.selected].posX - screen.scrollX + iconWidth - 14 + 1, activeUnits[screen.selected].posY - screen.scrollY - 15);
							// Each icon is a 10 x 10 cell of image 0, chosen by shifting the image
							// -10 px per action code. For example, code 3 draws the cell that
							// starts at x 30.
							g.drawClippedImage(0, activeUnits[screen.selected].posX - screen.scrollX + iconWidth - 14 + 3, activeUnits[screen.selected].posY - screen.scrollY - 13, 10, 10,
									-10 * screen.actionCodes[nextIndex], 0);
							UiPainter.drawCheckBox(g, (byte)2, activeUnits[screen.selected].posX - screen.scrollX + (iconWidth - 16) / 2 - 3,
									activeUnits[screen.selected].posY - screen.scrollY - 15 - 1);
							g.drawClippedImage(0, activeUnits[screen.selected].posX - screen.scrollX + (iconWidth - 16) / 2 - 0, activeUnits[screen.selected].posY - screen.scrollY - 12 - 1, 10,
									10, -10 * screen.actionCodes[screen.cursor], 0);
							break;
						}
						if(screen.ringTurn == -4)
						{
							UiPainter.drawCheckBox(g, (byte)1, activeUnits[screen.selected].posX - screen.scrollX - 1, activeUnits[screen.selected].posY - screen.scrollY - 15);
							g.drawClippedImage(0, activeUnits[screen.selected].posX - screen.scrollX + 1, activeUnits[screen.selected].posY - screen.scrollY - 13, 10, 10, -10 * screen.actionCodes[prevIndex],
									0);
							UiPainter.drawCheckBox(g, (byte)2, activeUnits[screen.selected].posX - screen.scrollX + iconWidth - 16 + 2, activeUnits[screen.selected].posY - screen.scrollY - 15 - 1);
							g.drawClippedImage(0, activeUnits[screen.selected].posX - screen.scrollX + iconWidth - 16 + 5, activeUnits[screen.selected].posY - screen.scrollY - 12 - 1, 10, 10,
									-10 * screen.actionCodes[screen.cursor], 0);
						}
						break;
					}
					if(screen.ringTurn == -3)
					{
						UiPainter.drawCheckBox(g, (byte)0, activeUnits[screen.selected].posX - screen.scrollX - 7, activeUnits[screen.selected].posY - screen.scrollY - 15 + 1);
						g.drawClippedImage(0, activeUnits[screen.selected].posX - screen.scrollX - 6, activeUnits[screen.selected].posY - screen.scrollY - 14 + 1 + 1, 10, 10,
								-10 * screen.actionCodes[prevIndex], 0);
						UiPainter.drawCheckBox(g, (byte)1, activeUnits[screen.selected].posX - screen.scrollX + iconWidth - 14 + 7, activeUnits[screen.selected].posY - screen.scrollY - 15);
						g.drawClippedImage(0, activeUnits[screen.selected].posX - screen.scrollX + iconWidth - 14 + 9, activeUnits[screen.selected].posY - screen.scrollY - 13, 10, 10,
								-10 * screen.actionCodes[nextIndex], 0);
						UiPainter.drawCheckBox(g, (byte)2, activeUnits[screen.selected].posX - screen.scrollX + (iconWidth - 16) / 2 - 6,
								activeUnits[screen.selected].posY - screen.scrollY - 15 - 1);
						g.drawClippedImage(0, activeUnits[screen.selected].posX - screen.scrollX + (iconWidth - 16) / 2 - 3, activeUnits[screen.selected].posY - screen.scrollY - 12 - 1, 10, 10,
								-10 * screen.actionCodes[screen.cursor], 0);
						break;
					}
					if(screen.ringTurn == -4)
					{
						UiPainter.drawCheckBox(g, (byte)0, activeUnits[screen.selected].posX - screen.scrollX + (iconWidth - 12) / 2, activeUnits[screen.selected].posY - screen.scrollY - 15 + 1);
						UiPainter.drawCheckBox(g, (byte)1, activeUnits[screen.selected].posX - screen.scrollX - 6, activeUnits[screen.selected].posY - screen.scrollY - 15);
						g.drawClippedImage(0, activeUnits[screen.selected].posX - screen.scrollX - 4, activeUnits[screen.selected].posY - screen.scrollY - 13, 10, 10, -10 * screen.actionCodes[prevIndex], 0);
						UiPainter.drawCheckBox(g, (byte)2, activeUnits[screen.selected].posX - screen.scrollX + iconWidth - 16 + 6, activeUnits[screen.selected].posY - screen.scrollY - 15 - 1);
						g.drawClippedImage(0, activeUnits[screen.selected].posX - screen.scrollX + iconWidth - 16 + 9, activeUnits[screen.selected].posY - screen.scrollY - 12 - 1, 10, 10,
								-10 * screen.actionCodes[screen.cursor], 0);
					}
					break;

				// The third frame draws the final slot positions and then commits the move. The
				// ring is drawn in its resting form only once ringTurn is 0 again.
				case 2:
					if(screen.actionCodes.length == 2)
					{
						if(screen.ringTurn == -3)
						{
							UiPainter.drawCheckBox(g, (byte)1, activeUnits[screen.selected].posX - screen.scrollX - 1, activeUnits[screen.selected].posY - screen.scrollY - 15);
							g.drawClippedImage(0, activeUnits[screen.selected].posX - screen.scrollX + 1, activeUnits[screen.selected].posY - screen.scrollY - 13, 10, 10,
									-10 * screen.actionCodes[screen.cursor], 0);
							UiPainter.drawCheckBox(g, (byte)2, activeUnits[screen.selected].posX - screen.scrollX + iconWidth - 16 + 2,
									activeUnits[screen.selected].posY - screen.scrollY - 15 - 1);
							g.drawClippedImage(0, activeUnits[screen.selected].posX - screen.scrollX + iconWidth - 16 + 5, activeUnits[screen.selected].posY - screen.scrollY - 12 - 1, 10, 10,
									-10 * screen.actionCodes[nextIndex], 0);
						}
						else if(screen.ringTurn == -4)
						{
							UiPainter.drawCheckBox(g, (byte)1, activeUnits[screen.selected].posX - screen.scrollX + iconWidth - 14 + 1,
									activeUnits[screen.selected].posY - screen.scrollY - 15);
							g.drawClippedImage(0, activeUnits[screen.selected].posX - screen.scrollX + iconWidth - 14 + 3, activeUnits[screen.selected].posY - screen.scrollY - 13, 10,
									10, -10 * screen.actionCodes[screen.cursor], 0);
							UiPainter.drawCheckBox(g, (byte)2, activeUnits[screen.selected].posX - screen.scrollX + (iconWidth - 16) / 2 - 3,
									activeUnits[screen.selected].posY - screen.scrollY - 15 - 1);
							g.drawClippedImage(0, activeUnits[screen.selected].posX - screen.scrollX + (iconWidth - 16) / 2 - 0, activeUnits[screen.selected].posY - screen.scrollY - 12 - 1, 10,
									10, -10 * screen.actionCodes[prevIndex], 0);
						}
					}
					else
					{
						if(screen.ringTurn == -3)
						{
							UiPainter.drawCheckBox(g, (byte)0, activeUnits[screen.selected].posX - screen.scrollX + (iconWidth - 12) / 2,
									activeUnits[screen.selected].posY - screen.scrollY - 15 + 1);
							UiPainter.drawCheckBox(g, (byte)1, activeUnits[screen.selected].posX - screen.scrollX - 6, activeUnits[screen.selected].posY - screen.scrollY - 15);
							g.drawClippedImage(0, activeUnits[screen.selected].posX - screen.scrollX - 4, activeUnits[screen.selected].posY - screen.scrollY - 13, 10, 10,
									-10 * screen.actionCodes[screen.cursor], 0);
							UiPainter.drawCheckBox(g, (byte)2, activeUnits[screen.selected].posX - screen.scrollX + iconWidth - 16 + 6,
									activeUnits[screen.selected].posY - screen.scrollY - 15 - 1);
							g.drawClippedImage(0, activeUnits[screen.selected].posX - screen.scrollX + iconWidth - 16 + 9, activeUnits[screen.selected].posY - screen.scrollY - 12 - 1, 10, 10,
									-10 * screen.actionCodes[nextIndex], 0);
						}
						else if(screen.ringTurn == -4)
						{
							UiPainter.drawCheckBox(g, (byte)0, activeUnits[screen.selected].posX - screen.scrollX - 7, activeUnits[screen.selected].posY - screen.scrollY - 15 + 1);
							UiPainter.drawCheckBox(g, (byte)1, activeUnits[screen.selected].posX - screen.scrollX + iconWidth - 14 + 7,
									activeUnits[screen.selected].posY - screen.scrollY - 15);
							g.drawClippedImage(0, activeUnits[screen.selected].posX - screen.scrollX + iconWidth - 14 + 9, activeUnits[screen.selected].posY - screen.scrollY - 13, 10,
									10, -10 * screen.actionCodes[screen.cursor], 0);
							UiPainter.drawCheckBox(g, (byte)2, activeUnits[screen.selected].posX - screen.scrollX + (iconWidth - 16) / 2 - 6,
									activeUnits[screen.selected].posY - screen.scrollY - 15 - 1);
							g.drawClippedImage(0, activeUnits[screen.selected].posX - screen.scrollX + (iconWidth - 16) / 2 - 3, activeUnits[screen.selected].posY - screen.scrollY - 12 - 1, 10,
									10, -10 * screen.actionCodes[prevIndex], 0);
						}
					}
					// -3 advances the cursor and -4 steps it back. The cursor is stored as a byte
					// and wrapped to the array bounds below.
					if(screen.ringTurn == -3)
						screen.cursor = (byte)(screen.cursor + 1);
					else if(screen.ringTurn == -4)
						screen.cursor = (byte)(screen.cursor - 1);
					// The index wraps at both ends of actionCodes.
					if(screen.cursor < 0)
						screen.cursor = (byte)(screen.actionCodes.length - 1);
					if(screen.cursor > screen.actionCodes.length - 1)
						screen.cursor = 0;
					screen.ringTurn = 0;
					break;
				}
			}
			else
			{
				// Three or more actions show the previous and next icons on either side. With two,
				// only the current icon and the arrows appear.
				if(screen.actionCodes.length != 2)
				{
					UiPainter.drawCheckBox(g, (byte)1, activeUnits[screen.selected].posX - screen.scrollX - 5, activeUnits[screen.selected].posY - screen.scrollY - 15);
					g.drawClippedImage(0, activeUnits[screen.selected].posX - screen.scrollX - 3, activeUnits[screen.selected].posY - screen.scrollY - 13, 10, 10, -10 * screen.actionCodes[prevIndex], 0);
					UiPainter.drawCheckBox(g, (byte)1, activeUnits[screen.selected].posX - screen.scrollX + iconWidth - 14 + 5, activeUnits[screen.selected].posY - screen.scrollY - 15);
					g.drawClippedImage(0, activeUnits[screen.selected].posX - screen.scrollX + iconWidth - 14 + 7, activeUnits[screen.selected].posY - screen.scrollY - 13, 10, 10, -10 * screen.actionCodes[nextIndex],
							0);
				}
				// The current action's icon sits centred above the unit, 1 px higher than the side
				// icons.
				UiPainter.drawCheckBox(g, (byte)2, activeUnits[screen.selected].posX - screen.scrollX + (iconWidth - 16) / 2, activeUnits[screen.selected].posY - screen.scrollY - 15 - 1);
				g.drawClippedImage(0, activeUnits[screen.selected].posX - screen.scrollX + (iconWidth - 16) / 2 + 3, activeUnits[screen.selected].posY - screen.scrollY - 12 - 1, 10, 10,
						-10 * screen.actionCodes[screen.cursor], 0);
				g.setClip(0, 0, screen.screenWidth, screen.screenHeight);
				g.setColor(-2);
				// The action name's background is the text width + 2 px wide and 12 px high,
				// centred on the unit at posX - scrollX + iconWidth / 2 and 28 px above its y. The
				// name is then drawn 2 px higher than the box.
				g.fillRect(activeUnits[screen.selected].posX - screen.scrollX + iconWidth / 2
						- (screen.game.font.measureText(screen.actionNames[screen.actionCodes[screen.cursor]]) + 2) / 2,
						activeUnits[screen.selected].posY - screen.scrollY - 28, screen.game.font.measureText(screen.actionNames[screen.actionCodes[screen.cursor]]) + 2, 12);
				screen.game.font.drawAlignedText(g, activeUnits[screen.selected].posX - screen.scrollX + iconWidth / 2, activeUnits[screen.selected].posY - screen.scrollY - 30,
						screen.actionNames[screen.actionCodes[screen.cursor]], (byte)1);
			}
			// The arrows on both sides use image 1, with the left one flipped by transform 8192.
			// With two actions, each arrow moves 4 px closer to the unit.
			g.drawFlippedImage(1, activeUnits[screen.selected].posX - screen.scrollX - 13
					+ (screen.actionCodes.length == 2 ? 4 : 0), activeUnits[screen.selected].posY - screen.scrollY - 15, 6, 10, 0, 0, 8192);
			g.drawClippedImage(1, activeUnits[screen.selected].posX - screen.scrollX + iconWidth + 7
					- (screen.actionCodes.length == 2 ? 4 : 0), activeUnits[screen.selected].posY - screen.scrollY - 15, 6, 10, 0, 0);
			break;
		}
		}
	}
}
