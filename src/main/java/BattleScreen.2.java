import javax.microedition.lcdui.Canvas;

// Key input and the selection and battle-state transitions of the battle map.
public final class BattleScreen implements GameScreen
{
	public Game game;
	public GameLoop commands;
	public int scrollX;
	public int scrollY;
	public int screenWidth;
	public int tick;
	public int posX;
	public int posY;
	public byte animState;
	public byte phase;
	public byte cursor;
	public byte menuIndex;
	public byte[][] frameTable;
	public byte[] actionCodes;
	public String[] fileNames;
	public String[] hints;
	public int eventTick;
	public int cursorIndex;
	public int actionStart;
	public int lastTick;
	public byte hintIndex;
	public int selected;
	public byte[][] reachMap;
	public byte[] actorIds;
	public byte[] actorSides;
	public byte[][] tileUnits;
	public byte submode;
	public int lastChange;
	public int eventIndex;
	public int anim;
	public byte cursorRow;
	public byte itemCount;
	public byte nextState;
	public byte cursor2;
	public int[] frames;
	public int dragX;
	public int dragY;
	public byte levelCount;
	public PlayerData[] playerUnits;
	public PlayerData[] enemyUnits;
	public PlayerData[] allyUnits;
	
	public final void onKeyReleased() {
		cursorIndex = 0;
		// reachMap is dropped on release only when no selection is active.
		if (animState == 0)
			reachMap = null;
	}

	public final void onKeyPressed(int keyScan)
	{
		// pause handling is skipped in these submodes
		if (submode != 19 && submode != 17 && submode != 15 && submode != 16)
		{
			if (keyScan == -7)
			{
				if (submode == 6)
				{
					if (game.state == 1)
					{ // pausar
						// State 14 is reset to 0 before pausing, so resuming returns to free
						// cursor movement rather than that menu.
						if (animState == 14)
							animState = 0;

						game.state = 6;
						SoundManager.stopAll(); // detener sonido
						nextState = 0;
					} else if (game.state == 6)
					{
						// Falls through to the KEY_NUM0 branch (48), which leaves the pause and
						// restarts the submode's sound.
						onKeyPressed(48);
					}
				}
			} else if (keyScan == -6)
			{
				if (submode == 6)
				{
					if (game.state == 1)
					{ // pausar
						if (animState == 14)
							animState = 0;

						game.state = 7;
						game.index = 0;
						nextState = submode;
						SoundManager.stopAll(); // detener sonido
						commands.changeScreen((byte) 4);
					} else if (game.state == 6)
					{
						// Reuses the KEY_POUND branch (35), so this key confirms the highlighted
						// pause entry.
						onKeyPressed(35);
					}
				}
			}
			else if (keyScan == -5 || keyScan == Canvas.KEY_NUM5 || keyScan == Canvas.KEY_POUND)
			{
				if (game.state == 6)
				{
					// While paused, nextState is the pause-menu cursor (0 to 2). The leaving
					// branches overwrite it with submode before switching screens.
					switch (nextState)
					{
					case 0:
					{
						game.state = 1;
						if (submode == 6 || submode == 9)
						{
							SoundManager.playSound(1, true);
							return;
						}

						if (submode == 12)
						{ // enemyphase
							SoundManager.playSound(2, true);
							return;
						}

						return;
					}
					case 1:
					{
						nextState = submode;
						commands.changeScreen((byte) 5);
						return;
					}
					case 2:
					{
						game.state = 7;
						game.index = 0;
						nextState = submode;
						commands.changeScreen((byte) 4);
						return;
					}
					}
					return;
				}
			}
			else if (keyScan == -2 || keyScan == Canvas.KEY_NUM8)
			{ // es abajo

				// si está en pausa
				if (game.state == 6)
				{
					// The pause menu has three entries, 0 to 2, with no wrap-around.
					if (nextState < 2)
						nextState++;
					return;
				}
			}
			else if (keyScan == -1 || keyScan == Canvas.KEY_NUM2)
			{ // es arriba

				// si está en pausa
				if (game.state == 6)
				{
					if (nextState > 0)
						nextState--;
					return;
				}
			}
			else if (keyScan == Canvas.KEY_NUM0)
			{
				// para salir de pausa
				if (game.state == 6)
				{
					game.state = 1;
					if (submode == 6 || submode == 9)
					{
						SoundManager.playSound(1, true);
						return;
					}

					if (submode == 12)
					{ // enemyphase
						SoundManager.playSound(2, true);
					}

					return;
				}
			}
			else if (game.state == 6)
			{
				// other keys are ignored while paused
				return;
			}
		}
		
		// Submode picks the side whose units are browsed and edited: 9 uses allyUnits, 12 uses
		// enemyUnits, and anything else uses playerUnits.
		PlayerData[] palette;
		switch (submode)
		{
		case 9:
			palette = allyUnits;
			break;
		case 12:
			palette = enemyUnits;
			break;
		default:
			palette = playerUnits;
		}

		// Input timestamps are not refreshed in these states. actionStart moves only while no
		// horizontal menu step is pending.
		if (animState != 5 && animState != 8 && animState != 12 && submode != 13 && submode != 7 && submode != 10)
		{
			lastTick = tick;
			if (menuIndex == 0)
				actionStart = tick;
		}

		switch (submode)
		{
		case 3:
			if (keyScan == -5 || keyScan == Canvas.KEY_NUM5 || keyScan == Canvas.KEY_POUND)
			{
				submode = 4;
				animState = 15;
			}
			return;
		case 4: submode = 5; animState = 17; return;
		case 5:
			animState = 0;
			lastChange = tick;
			// The hint screen (submode 21) appears only on level 1 when game.busy is 0.
			if (game.busy == 0 && game.level == 1 && hintIndex <= hints.length)
			{
				submode = 21;
				return;
			}
			submode = 6;
			return;
		case 18:
			if (keyScan != -5 && keyScan != Canvas.KEY_NUM5 && keyScan != Canvas.KEY_POUND)
				return;
			saveGame((byte) 1);
			if (game.busy == 0)
			{
				// Advances to the next level only while level is below levelCount. After the last
				// level the game counts a clear and goes to screen 9.
				if (game.level < levelCount)
				{
					// start the next level
					game.level++;
					animState = 0;
					submode = 0;
					lastChange = tick;
					eventIndex = -1;
					return;
				}
				game.state = 0;
				game.clearCount++;
				// Saved a second time so the incremented clearCount is stored too.
				saveGame((byte) 1);
				commands.changeScreen((byte) 9);
				return;
			}
			game.state = 0;
			commands.changeScreen((byte) 4);
			return;
		case 19:
			if (keyScan == Canvas.KEY_NUM0)
			{
				game.index = 0;
				commands.changeScreen((byte) 4);
				return;
			} else if (keyScan == -5 || keyScan == Canvas.KEY_NUM5 || keyScan == Canvas.KEY_POUND)
			{
				anim = 0;
				submode = 1;
				return;
			}
			return;
		case 21:
			if (keyScan == -5 || keyScan == Canvas.KEY_NUM5 || keyScan == Canvas.KEY_POUND)
			{
				lastChange = tick;
				submode = 6;
			}
			return;
		case 6:
		{
			// Key presses are ignored until more than 7 ticks have passed since lastChange. For
			// example, with lastChange at 100, the first accepted tick is 108.
			if (tick - lastChange <= 7)
				return;
			
			switch (animState)
			{
			case 0:
				eventTick = keyScan;
				cursorIndex = keyScan;
				prepare();
				// phase keeps the state to return to when states 7 and 13 are cancelled.
				phase = animState;
				switch (keyScan)
				{
				case -5:
				case Canvas.KEY_NUM5:
				case Canvas.KEY_POUND:
					//seleccionar unidad
					menuIndex = 0;

					// only when the cursor sits exactly on a tile
					if (posX % 24 == 0 && posY % 24 == 0)
					{
						onAction((byte) 0);
						return;
					}
					return;
				case Canvas.KEY_STAR:
					animState = 14;
					cursor = 0;
					return;
					
				case Canvas.KEY_NUM9:
					// jump to the next unit that can still be selected
					int index = 0;
					// tileUnits is indexed by row, then column, in 24-pixel tiles.
					if (tileUnits[posY / 24][posX / 24] != -1)
					{
						if (tileUnits[posY / 24][posX / 24] < 16)
							index = tileUnits[posY / 24][posX / 24];
					}
					
					index++;
					if (index == palette.length)
						index = 0;
					do
					{
						if (palette[index].keys != 2 && palette[index].keys != 4 && palette[index].keys != 3 && palette[index].state!=-2 && palette[index].state!=-1)
							break;
						index++;
						if (index == palette.length)
							index = 0;
					} while (true);
					moveCursor(new int[] {  palette[index].posX,  palette[index].posY });
					
					return;
				}
				return;
			case 7:
				eventTick = keyScan;
				cursorIndex = keyScan;
				switch (keyScan)
				{
				case -5:
				case Canvas.KEY_NUM5:
				case Canvas.KEY_POUND:
					onAction((byte) 4);
					return;
				case Canvas.KEY_NUM0:
					animState = phase;
					moveCursor(new int[] { palette[selected].posX, palette[selected].posY });
					cursor = 0;
					return;
				default:
					return;
				}
			case 3:
			case 6:
				// event for battle menu
				switch (keyScan)
				{
				case -5:
				case Canvas.KEY_NUM5:
				case Canvas.KEY_POUND:
					onAction((byte) 1);// seleccionado
					menuIndex = 0;
					return;
				case -4:
				case Canvas.KEY_NUM6:
					// A horizontal step is recorded only if none is pending, so repeated presses
					// are not queued.
					if (menuIndex == 0)
					{
						menuIndex = -4;
					}
					return;
				case -3:
				case Canvas.KEY_NUM4:
					if (menuIndex == 0)
					{
						menuIndex = -3;
					}
					return;
				case Canvas.KEY_NUM0:
					if (animState == 6)
					{
						// put the unit back where it was
						palette[selected].posX = dragX;
						palette[selected].posY = dragY;
						moveUnit(new int[] {  palette[selected].posX / 24,  palette[selected].posY / 24 }, (byte)  palette[selected].stat[4], (byte) 1,  palette[selected].level);
						placeUnit(palette[selected]);
						moveCursor(new int[] { palette[selected].posX, palette[selected].posY });
						cursor = 0;
						animState = 4;
					}
					else
					{
						animState = 0;
					}
					return;
				}
				return;
			case 4:
				// event de selecccion de tile
				eventTick = keyScan;
				cursorIndex = keyScan;
				prepare();
				switch (keyScan)
				{
				case -5:
				case Canvas.KEY_NUM5:
				case Canvas.KEY_POUND:
					onAction((byte) 2);
					return;
				case Canvas.KEY_NUM0:
					moveCursor(new int[] { palette[selected].posX, palette[selected].posY });
					// The action list depends on whether canReach holds for the selected unit.
					if (canReach(palette[selected]))
					{
						actionCodes = frameTable[1];
					} else
					{
						actionCodes = frameTable[0];
					}
					cursor = 0;
					animState = 3;
					return;
				default:
					return;
				}
			case 10:
				cursor2 = -1;
				switch (keyScan)
				{
				case -5:
				case Canvas.KEY_NUM5:
				case Canvas.KEY_POUND:
					onAction((byte) 5);// seleccionado
					return;

				case -2:
				case Canvas.KEY_NUM8:
					// anim is the item index and cursorRow is the visible row, capped at 5. With
					// 10 items, seven presses give anim 7 and cursorRow 5.
					if (anim < itemCount - 1)
						anim++;
					if (cursorRow < 5 && cursorRow < itemCount - 1)
						cursorRow++;
					return;
				case -1:
				case Canvas.KEY_NUM2:

					if (anim > 0)
						anim--;
					if (cursorRow > 0)
						cursorRow--;
					return;
				case Canvas.KEY_NUM0:
					cursor = 0;
					animState = 3;
					frames = null;

					return;
				}
				return;
			case 11:
				eventTick = keyScan;
				cursorIndex = keyScan;
				switch (keyScan)
				{
				case -5:
				case Canvas.KEY_NUM5:
				case Canvas.KEY_POUND:
					onAction((byte) 3);// seleccionado
					return;
				case Canvas.KEY_NUM0:
					animState = 10;
					moveCursor(new int[] { palette[selected].posX, palette[selected].posY });
					cursor = 0;
					return;
				}
				return;

			case 13:
				switch (keyScan)
				{
				case -5:
				case Canvas.KEY_NUM5:
				case Canvas.KEY_POUND:    case Canvas.KEY_NUM0:
				{
					animState = phase;
					actorIds = null;
					actorSides = null;
					cursor = 0;
					return;
				}
				case -4:
				case Canvas.KEY_NUM6:
					// pages of six entries
					if (anim < (itemCount - 1) / 6)
						anim++;
					return;
				case -3:
				case Canvas.KEY_NUM4:
					if (anim > 0)
						anim--;
					return;
				}
				return;

			
			case 14:
				switch (keyScan)
				{
				case -5:
				case Canvas.KEY_NUM5:
				case Canvas.KEY_POUND:
					menuIndex = 0;
					onAction((byte) 6);
					return;
				case Canvas.KEY_NUM0:
					animState = 0;
					cursor = 0;
					return;
				case -2:
				case Canvas.KEY_NUM8:
					// The file cursor wraps around at both ends of fileNames.
					cursor++;
					if (cursor > fileNames.length - 1)
						cursor = 0;
					return;
				case -1:
				case Canvas.KEY_NUM2:
					cursor--;
					if (cursor < 0)
						cursor = (byte) (fileNames.length - 1);
					return;
				}
				return;
			case 18:
				if (keyScan == -5 || keyScan == Canvas.KEY_NUM5 || keyScan == Canvas.KEY_POUND)
				{
					submode = 15;
					lastChange = tick;
				} else if (keyScan == Canvas.KEY_NUM0)
				{
					animState = 14;
					cursor = 0;
				}
				return;
			case 20:
				switch (keyScan)
				{
				case -5:
				case Canvas.KEY_NUM5:
				case Canvas.KEY_POUND:    case Canvas.KEY_NUM0:
				{
					animState = 14;
					cursor = 0;
					return;
				}
				}
				return;
			case 15:
			case 17:
				switch (keyScan)
				{
				case -5:
				case Canvas.KEY_NUM5:
				case Canvas.KEY_POUND:    case Canvas.KEY_NUM0:
				{
					animState = 14;
					cursor = 0;
					return;
				}
				}
				return;
			case 5: // no handler
				return;
			}
			return;
		}

		}
	}
}
