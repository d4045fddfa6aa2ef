/*
 * Drives the front-end screens of the game: the host loop calls enter when a screen starts, then
 * update and paint each frame, and forwards key presses and releases, all dispatched on
 * host.screenIndex. Keys go through onKeyPressed into onBack and onSelect, which change mode,
 * labels and Game fields, or ask the host for another screen. The intro, the ending and the two
 * text pages share one scroller: setScrollText loads lines and a box, drawScrollText measures and
 * draws them, scrollBy moves them, and atScrollEnd tells update when a one-way scroll has
 * finished. The code submenu turns unit levels in the saved record into a 13-digit code with a
 * checksum, and reads such a code back into the record.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

/**
 * Handles host screens 0 to 9: sound prompt, splash and title sequence, main menu with its
 * submenus and codes, settings, two scrolling text pages, and the intro and ending scrolls. The
 * last choice and the settings persist in game.
 */
public final class MenuScreen implements GameScreen {
   /**
    * The loop whose screenIndex picks the branch in enter, update, paint and the key handlers;
    * changeScreen moves to another screen, and stop ends the game from the main list.
    */
   public GameLoop host = null;
   /**
    * Shared game state: the menu reads and writes lastSelected, state, level, difficulty and the
    * save fields here, and draws all its text with this font.
    */
   public Game game = null;
   /**
    * Canvas size, read once in the constructor. Layouts centre a 176 by 208 area, so (width - 176)
    * / 2 is its left edge; on a 240-wide canvas that is 32.
    */
   public int width = 0;
   public int height = 0;
   /**
    * Count of paint calls since enter reset it; the splash, title and ending timings compare
    * against this count, not against milliseconds.
    */
   public int frames = 0;
   /**
    * Current list, whose meaning depends on the screen: main menu entries on screen 4, the
    * difficulty and sound values on screen 5, and the wrapped page lines on screens 6 to 9.
    */
   public String options[] = null;
   /**
    * Index into the active list, or in code entry the digit being edited (0 to 12). enter starts
    * it from game.lastSelected, so the menu reopens on the last choice.
    */
   public byte selected = 0;
   /**
    * Row on the settings screen (0 difficulty, 1 sound). The up and down keys move it along with
    * selected, but only the settings screen acts on it.
    */
   public byte row = 0;
   /**
    * Soft key captions. drawSoftKeys skips a label whose measured width is 0, so an empty string
    * hides that box.
    */
   public String leftLabel = null;
   public String rightLabel = null;
   /**
    * On screen 4: 0 main list, 1 start submenu, 2 list from game.stageNames, 3 clear-save
    * confirmation, 4 password submenu, 5 code entry, 6 code display, 7 failed check, 8 accepted
    * code.
    */
   public byte mode = 0;
   /**
    * Key held since the last press, cleared by onKeyReleased. update reads it every frame, so
    * holding a direction keeps changing a code digit or scrolling page 6, and paint speeds up the
    * intro and ending while down is held.
    */
   public int lastKey = 0;
   /**
    * Names indexed by game.difficulty, 0 to 3.
    */
   public String[] difficultyNames = {"\u7b80\u5355", "\u666e\u901a", "\u96be", "\u5f88\u96be"};
   /**
    * Wrapped prompt lines drawn under the settings.
    */
   public String[] textLines = null;
   /**
    * Start submenu. Entry 0 is a load label built from game.savedLevel, or a dashed entry when
    * savedLevel is not positive.
    */
   public String[] subOptions = null;
   /**
    * 45 symbols. A code digit's value is its index here, so digits run 0 to 44, and the wrap
    * limits in update and the checksum follow this length.
    */
   public char[] codeAlphabet = {'.', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'O', 'P', 'R', 'T', 'U', 'V', 'X', 'Y', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', ',', '!', ':', '\'', '-', '?', '+', '/', '@', '#', '*', '%', '(', ')'};
   /**
    * Thirteen digits of the code being entered or shown; the last one balances the checksum.
    */
   public byte[] codeDigits = null;
   /**
    * codeDigits as text. Code entry rebuilds it on every paint, and export builds it once.
    */
   public String codeText = null;
   /**
    * Set when drawScrollText has drawn a page tall enough for a scroll bar. Paint on screens 6 and
    * 7 then skips redrawing until scrollBy clears it.
    */
   private boolean scrollDone = false;
   /**
    * When true, the offset is held between scrollMin and 0 for free scrolling. When false, it may
    * run past scrollMin, so the text leaves the box and atScrollEnd can fire.
    */
   private boolean scrollLoops = false;
   private String[] scrollLines = null;
   /**
    * Vertical shift of the text, 0 or below; lines move up as it decreases.
    */
   public int scrollOffset = 0;
   /**
    * Lowest offset at which the last line still sits in the box: box height minus text height,
    * worked out during drawing.
    */
   private int scrollMin = 0;
   /**
    * Box height, bottom minus top, also set during drawing.
    */
   private int scrollSpan = 0;
   /**
    * Box edges copied from setScrollText; scrollRight only places the scroll bar.
    */
   private int scrollLeft = 0;
   private int scrollTop = 0;
   private int scrollRight = 0;
   private int scrollBottom = 0;
   /**
    * Spacing between scrolled lines, taken from the box (14 in each box here). The overflow checks
    * use the font's own lineHeight instead.
    */
   private int lineHeight = 0;

   /**
    * Stores the host and the game and reads the canvas size. enter sets the per-screen lists and
    * labels that paint uses.
    */
   public MenuScreen(GameLoop host, Game game) {
      this.scrollDone = false;
      this.scrollLoops = false;
      this.host = host;
      this.game = game;
      this.width = this.host.canvas.getWidth();
      this.height = this.host.canvas.getHeight();
      this.host.canvas.setLetterbox(false, 0);
   }

   public final void enter() {
      // Each box is left, top, right, bottom and line height. On a 176 by 208 canvas, storyBox
      // spans x 20 to 170 and y 10 to 175, a 165-pixel window.
      int[] storyBox = new int[]{(this.width - 176) / 2 + 20, (this.height - 208) / 2 + 10, (this.width - 176) / 2 + 170, (this.height - 208) / 2 + 175, 14};
      int[] endingBox = new int[]{(this.width - 176) / 2 + 12, (this.height - 208) / 2 + 142, (this.width - 176) / 2 + 164, (this.height - 208) / 2 + 175, 14};
      // textBox has a fixed top of 35 and ends 50 above the canvas bottom, so on a 208-high canvas
      // its window is 123 pixels.
      int[] textBox = new int[]{(this.width - 176) / 2 + 14, 35, (this.width - 176) / 2 + 168, this.height - 50, 14};
      this.frames = 0;
      // Every screen starts with frames at 0 and empty labels; the cases below fill in what they
      // need.
      this.selected = this.game.lastSelected;
      this.row = 0;
      this.mode = 0;
      this.leftLabel = "";
      this.rightLabel = "";
      this.host.canvas.setLetterbox(false, 0);
      switch(this.host.screenIndex) {
      case 0:
         this.leftLabel = "\u662f";
         this.rightLabel = "\u5426";
         // This fills game.stageNames once, on the first screen, for the list shown later in mode
         // 2.
         this.loadStageNames();
         return;
      case 4:
         this.mode = 0;
         this.leftLabel = "\u9009\u62e9";
         this.rightLabel = "\u9000\u51fa";
         // The load label embeds Math.abs(savedLevel), for example 3. onSelect rebuilds the same
         // text to recognise this entry, so both builders need the same format.
         this.subOptions = new String[]{this.game.savedLevel > 0 ? new StringBuffer("\u8bfb\u53d6\u5b58\u6863\uff1a\u7b2c").append(Math.abs(this.game.savedLevel)).append("\u5173").toString() : "---", "\u6218\u5f79\u6a21\u5f0f", "\u5355\u6311\u6a21\u5f0f", "\u6e05\u9664\u5b58\u6863"};
         // In game.state 7 one extra entry comes first and leads to screen 10 with game.state 5,
         // shifting every other index by one.
         if(this.game.state == 7) {
            this.options = new String[6];
            this.options[0] = "\u8fd4\u56de\u6e38\u620f";
            this.options[1] = "\u5f00\u59cb\u6e38\u620f";
            this.options[2] = "\u5bc6\u7801";
            this.options[3] = "\u8bbe\u5b9a";
            this.options[4] = "\u6e38\u620f\u7b80\u4ecb";
            this.options[5] = "\u5173\u4e8e";
         } else {
            this.options = new String[5];
            this.options[0] = "\u5f00\u59cb\u6e38\u620f";
            this.options[1] = "\u5bc6\u7801";
            this.options[2] = "\u8bbe\u5b9a";
            this.options[3] = "\u6e38\u620f\u7b80\u4ecb";
            this.options[4] = "\u5173\u4e8e";
         }
         // the main menu also starts the music, like the title screens
      case 2:
      case 3:
         // Screen 2 always calls playSound. Screen 3 and the main menu call it only when arriving
         // from screen 10, so moving between menu screens leaves the sound calls alone.
         if(this.host.screenIndex == 2 || ((GameCore)this.host).previousIndex == 10) {
            SoundManager.playSound(0, true);
            return;
         }
         return;
      case 5:
         // On settings, options holds the two value cells: the current difficulty name and the
         // sound state.
         this.options = new String[]{this.difficultyNames[this.game.difficulty], SoundManager.isSoundEnabled()?"\u5f00\u542f":"\u5173\u95ed"};
         // Wrap width is the canvas width minus twice the box's left edge, which gives equal
         // margins.
         this.textLines = this.game.font.wrapText("\u8fdb\u884c\u6e38\u620f\u4e4b\u524d\n\u8bf7\u5148\u9009\u62e9\u96be\u5ea6".toCharArray(), this.width - textBox[0] * 2);
         this.leftLabel = "\u9009\u62e9";
         this.rightLabel = "\u786e\u5b9a";
         return;
      case 6:
      case 7:
         this.options = this.game.font.wrapText((this.host.screenIndex == 7?"\n\u4e09\u56fd\u7fa4\u82f1\u4f20\nV1.0 \u6c49\u5316\u7248\nExamplesoft\u516c\u53f8\u51fa\u54c1\n\nxyz\u6c49\u5316\u5927\u8d5b\u53c2\u8d5b\u4f5c\u54c1\n\u963f\u4e1c\u6c49\u5316\n\u672a\u7ecf\u8bb8\u53ef\u4e0d\u5f97\u64c5\u81ea\u7528\u4e8e\u5546\u4e1a\u7528\u9014!":"\n\u8be5\u6e38\u620f\u5171\u670912\u4e2a\u6218\u5f79\uff0c\u6bcf\u4e00\u5173\u90fd\u6709\u4e0d\u540c\u7ea7\u522b\uff0c\u4e0d\u540c\u80fd\u529b\uff0c\u4e0d\u540c\u6cd5\u672f\u7684\u53c2\u6218\u4eba\u7269\u3002\n\u968f\u7740\u4e0d\u65ad\u6218\u80dc\u654c\u4eba\uff0c\u53c2\u6218\u4eba\u7269\u7684\u7ea7\u522b\u4e5f\u5c06\u4e0d\u65ad\u63d0\u5347\uff0c\u6709\u6548\u653b\u51fb\u8303\u56f4\u4e5f\u5c06\u968f\u4e4b\u6269\u5927\u3002\n\u56f4\u653b\u654c\u4eba\u53ef\u4ee5\u589e\u52a0\u653b\u51fb\u6548\u679c\uff0c\u4e0e\u540c\u4f34\u5171\u540c\u4f5c\u6218\u80fd\u964d\u4f4e\u654c\u4eba\u5bf9\u6211\u65b9\u7684\u4f24\u5bb3\u3002\n\u5b8c\u6210\u6240\u6709\u7684\u6218\u5f79\u540e\uff0c\u53ef\u4ee5\u8fdb\u884c\u96be\u5ea6\u66f4\u9ad8\u7684\u6e38\u620f\u548c\u5355\u6311\u6a21\u5f0f\u6e38\u620f\u3002\n\n\u547d\uff1a\u751f\u547d\u529b\n\u6cd5\uff1a\u6cd5\u529b\n\u7ea7\uff1a\u7ea7\u522b\n\u7ecf\uff1a\u7ecf\u9a8c\n\u529b\uff1a\u529b\u91cf\n\u9632\uff1a\u9632\u5fa1\u529b\n\n\u6309\u952e:\n2/\u4e0a\uff1a\u4e0a\n8/\u4e0b\uff1a\u4e0b\n4/\u5de6\uff1a\u5de6\n6/\u53f3\uff1a\u53f3\n#/5\uff1a\u653b\u51fb/\u786e\u5b9a\n0\uff1a\u53d6\u6d88\n*\uff1a\u663e\u793a\u6218\u6597\u6e38\u620f\u83dc\u5355\n9\uff1a\u4e0b\u4e00\u4e2a\u6218\u58eb\n\u5de6\u8f6f\u952e\uff1a\u4e3b\u83dc\u5355\n\u53f3\u8f6f\u952e\uff1a\u6e38\u620f\u6682\u505c").toCharArray(), this.width - textBox[0] * 2);
         // Both pages are wrapped once and handed to the looping scroller, which the keys then
         // move.
         this.setScrollText(this.options, true, textBox);
         this.rightLabel = "\u8fd4\u56de";
         return;
      case 8:
      case 9:
         if(this.host.screenIndex == 9) {
            // The ending stops all sound before its scroll.
            SoundManager.stopAll();
         }

         this.options = this.game.font.wrapText((this.host.screenIndex == 8?"\n\n     \u5386\u53f2\u80cc\u666f\n\n\u6c49\u671d\u672b\u5e74\uff0c\u7fa4\u96c4\u9010\u9e7f\u4e2d\u539f\u3002\u66f9\u64cd\u548c\u5b59\u6743\u5206\u522b\u5efa\u7acb\u4e86\u81ea\u5df1\u7684\u52bf\u529b\uff0c\u6c49\u5ba4\u540e\u88d4\u5218\u5907\u4e5f\u8bd5\u56fe\u4f9d\u9760\u4ed6\u7684\u4f20\u5947\u519b\u5e08\u8bf8\u845b\u4eae\u6062\u590d\u6c49\u671d\u6b63\u7edf...":"\n\n\u5b59\u6743\u7684\u52bf\u529b\u88ab\u6253\u57ae\uff0c\u5218\u5907\u7684\u52bf\u529b\u5f97\u4ee5\u5de9\u56fa\uff0c\u81ea\u6b64\uff0c\u4e2d\u56fd\u8fdb\u5165\u4e86\u4e09\u8db3\u9f0e\u7acb\u7684\u5386\u53f2\u65f6\u671f\u3002").toCharArray(), this.width - storyBox[0] * 2);
         // Intro and ending scroll one way and finish on their own; the ending uses a low box
         // under the pictures that paint draws on screen 9.
         this.setScrollText(this.options, false, this.host.screenIndex == 8?storyBox:endingBox);
         this.leftLabel = this.host.screenIndex == 8?"\u5f00\u59cb":"\u5b8c\u6210";
         break;
      default:
         break;
      }
   }

   /**
    * Per-frame logic that does not draw: timed screen changes, repeated key actions while a key is
    * held, and the end of the one-way scrolls.
    */
   public final void update() {
      switch(this.host.screenIndex) {
      case 1:
         // The splash lasts until frame 51, then the title opens. paint advances frames, so the
         // delay follows the paint rate.
         if(this.frames > 50) {
            this.host.changeScreen((byte)2);
            return;
         }
         break;
      case 2:
         if(this.frames > 25) {
            this.host.changeScreen((byte)3);
            return;
         }
         break;
      case 4:
         // Only code entry repeats here. lastKey stays set while the key is held, so each update
         // steps the digit again.
         if(this.mode != 5) {
            return;
         }

         switch(this.lastKey) {
         case -2:
         case Canvas.KEY_NUM8:
            // Digits wrap inside 0..44: 44 plus one becomes 0, and 0 minus one becomes 44.
            ++this.codeDigits[this.selected];
            if(this.codeDigits[this.selected] > 44) {
               this.codeDigits[this.selected] = 0;
            }
            return;
         case -1:
         case Canvas.KEY_NUM2:
            --this.codeDigits[this.selected];
            if(this.codeDigits[this.selected] < 0) {
               this.codeDigits[this.selected] = 44;
            }
            return;
         default:
            return;
         }
      case 6:
         // Holding up or down scrolls page 6 by 9 pixels per update, and scrollBy clamps the
         // result.
         switch(this.lastKey) {
         case -2:
         case Canvas.KEY_NUM8:
            this.scrollBy(-9);
            return;
         case -1:
         case Canvas.KEY_NUM2:
            this.scrollBy(9);
            return;
         default:
            return;
         }
      case 8:
         // The intro hands over to screen 10, and the ending returns to the menu, once the text
         // has left the box.
         if(this.atScrollEnd()) {
            this.host.changeScreen((byte)10);
            return;
         }
         break;
      case 9:
         if(this.atScrollEnd()) {
            this.host.changeScreen((byte)4);
            return;
         }
         break;
      default:
         return;
      }
   }

   public final void pause() {
   }

   public final void onKeyReleased() {
      // Clearing the key stops the repeats in update and the faster scroll in paint.
      this.lastKey = 0;
   }

   public final void onKeyPressed(int key) {
      // Stores the key for repeats, then routes it by screen. Negative codes are paired with
      // keypad digits: -1 with 2, -2 with 8, -3 with 4 and -4 with 6. -7 and 0 go to onBack; -6,
      // -5, pound and 5 go to onSelect.
      this.lastKey = key;
      switch(this.host.screenIndex) {
      case 0:
         // On the sound prompt, -6 turns sound on and -7 turns it off, and either one moves to the
         // splash; other keys do nothing.
         if(key == -6) {
            SoundManager.setSoundEnabled(true);
            this.host.changeScreen((byte)1);
            return;
         }
         if(key == -7) {
            SoundManager.setSoundEnabled(false);
            this.host.changeScreen((byte)1);
            return;
         }
         break;
      case 3:
         // Any key on the title opens the main menu.
         this.host.changeScreen((byte)4);
         return;
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
         switch(key) {
         case -7:
         case Canvas.KEY_NUM0:
            this.onBack();
            return;
         case -6:
         case -5:
         case Canvas.KEY_POUND:
         case Canvas.KEY_NUM5:
            this.onSelect();
            return;
         case -4:
         case Canvas.KEY_NUM6:
            // On settings, right acts like select: it raises the difficulty on row 0 or toggles
            // sound on row 1.
            if(5 == this.host.screenIndex) {
               this.onSelect();
            }

            // In code entry, left and right move the edited digit within 0..12.
            if(this.mode == 5 && this.selected < 12) {
               ++this.selected;
            }

            return;
         case -3:
         case Canvas.KEY_NUM4:
            if(5 == this.host.screenIndex) {
               // Left lowers the difficulty, stopping at 0, on row 0; on row 1 it toggles sound
               // through onSelect.
               if(this.row == 0) {
                  if(this.game.difficulty > 0) {
                     --this.game.difficulty;
                     this.options[0] = this.difficultyNames[this.game.difficulty];
                  }
               } else {
                  this.onSelect();
               }
            }

            if(this.mode == 5 && this.selected > 0) {
               --this.selected;
            }

            return;
         case -2:
         case Canvas.KEY_NUM8:
            switch(this.mode) {
            case 0:
            case 1:
               // selected stays put on settings, where row alone tracks the cursor. Both stop at
               // the last entry of the main list or the submenu, whichever the mode shows.
               if(5 != this.host.screenIndex && this.selected < (this.mode == 1?this.subOptions:this.options).length - 1) {
                  ++this.selected;
               }

               if(this.row < (this.mode == 1?this.subOptions:this.options).length - 1) {
                  ++this.row;
               }

               // Page 6 also scrolls one step per press, on top of the repeat in update.
               if(6 == this.host.screenIndex) {
                  this.scrollBy(-9);
               }
               return;
            case 2:
               // Mode 2 steps through game.stageNames. Mode 4 has two entries, so it only moves
               // from 0 to 1.
               if(5 != this.host.screenIndex && this.selected < this.game.stageNames.length - 1) {
                  break;
               }
               return;
            case 4:
               if(this.selected == 0) {
                  break;
               }
               return;
            default:
               return;
            }

            // Reached only from the two breaks above: one more stage in mode 2, or from entry 0 to
            // 1 in mode 4.
            ++this.selected;
            return;
         case -1:
         case Canvas.KEY_NUM2:
            switch(this.mode) {
            case 0:
            case 1:
            case 2:
            case 4:
               // Up covers the main list, the submenu, the stage list and the code submenu,
               // stopping at 0; code entry and the message modes ignore it.
               if(5 != this.host.screenIndex && this.selected > 0) {
                  --this.selected;
               }

               if(this.row > 0) {
                  --this.row;
               }

               if(6 == this.host.screenIndex) {
                  this.scrollBy(9);
               }
               break;
            default:
               break;
            }

            return;
         default:
            return;
         }
      default:
         return;
      }
   }

   /**
    * Draws the current screen, then the soft keys on top. frames advances here, once per paint,
    * and the per-screen timers depend on it.
    */
   public final void paint(SpriteDrawer g) {
      System.gc();
      this.host.canvas.setLetterbox(false, 0);
      int arrowY = 0;
      ++this.frames;
      modeSwitch:
      switch(this.host.screenIndex) {
      case 0:
         if(this.frames > 1) {
            g.drawImage(6, (this.width - 176) / 2, (this.height - 208) / 2);
            UiPainter.drawFrame(g, (this.width - 100) / 2, (this.height - 30) / 2 + 60, 100, 30);
            this.game.font.drawAlignedText(g, this.width / 2, this.height / 2 - 9 + 60, "\u5f00\u542f\u58f0\u97f3\uff1f", (byte)1);
         }
         break;
      case 1:
         g.setARGBColor(-1);
         g.fillRect(0, 0, this.width, this.height);
         g.drawImage(35, (this.width - g.getImageWidth(35)) / 2, (this.height - g.getImageHeight(35)) / 2);
         break;
      case 2:
      case 3:
      case 4:
      case 8:
      case 9:
         // tile the background in half-height strips
         for(int tileRow = 0; tileRow < (this.height / g.getImageHeight(2) + 1) * 2; ++tileRow) {
            g.setClip(0, tileRow * g.getImageHeight(2) / 2, this.width, g.getImageHeight(2) / 2);

            for(int tileCol = 0; tileCol < this.width / g.getImageWidth(2) + 1; ++tileCol) {
               g.drawImage(2, tileCol * g.getImageWidth(2), tileRow * g.getImageHeight(2) / 2);
            }
         }

         g.setClip(0, 0, this.width, this.height);
         g.drawImage(6, (this.width - 176) / 2, (this.height - 208) / 2);
         // On screen 2 the title art appears only after frame 10; the other screens show it at
         // once.
         if(this.frames > 10 || this.host.screenIndex != 2) {
            g.drawImage(43, (this.width - g.getImageWidth(43)) / 2, (this.height - 208) / 2 + 10);
         }

         switch(this.host.screenIndex) {
         case 3:
            UiPainter.drawFrame(g, (this.width - 130) / 2, (this.height + 208) / 2 - 60 - (30 - this.game.font.lineHeight) / 2, 130, 30);
            // The prompt blinks on a 600 ms cycle and is visible for the second half.
            if(System.currentTimeMillis() % 600L > 300L) {
               this.game.font.drawAlignedText(g, this.width / 2, (this.height + 208) / 2 - 61, "\u8bf7\u6309\u4efb\u610f\u952e...", (byte)1);
            }
            break;
         case 4:
            switch(this.mode) {
            case 0:
               UiPainter.drawFrame(g, (this.width - 110) / 2, (this.height + 208) / 2 - 60 - (30 - this.game.font.lineHeight) / 2, 110, 30);
               // The main list shows one entry at a time, with an arrow above or below only when
               // there is an entry in that direction.
               this.game.font.drawAlignedText(g, this.width / 2, (this.height + 208) / 2 - 61, this.options[this.selected], (byte)1);
               if(this.selected > 0) {
                  g.drawFlippedImage(1, (this.width - 10) / 2, (this.height + 208) / 2 - 60 - 1 - (30 - this.game.font.lineHeight) / 2 - 7, 10, 6, -6, -2, 16384);
               }

               if(this.selected < this.options.length - 1) {
                  g.drawClippedImage(1, (this.width - 10) / 2, (this.height + 208) / 2 - 60 - 1 + (30 + this.game.font.lineHeight) / 2 + 1, 10, 6, -6, -2);
               }
               break modeSwitch;
            case 1:
               UiPainter.drawFrame(g, (this.width - 150) / 2, (this.height + 208) / 2 - 20 - 90, 150, 80);

               for(int i = 0; i < this.subOptions.length; ++i) {
                  this.game.font.drawAlignedText(g, this.width / 2, (this.height + 208) / 2 - 20 - 90 + 10 + 14 * i, this.subOptions[i], (byte)1);
               }

               // The cursor moves 14 pixels per entry, matching the text spacing; for selected 2
               // it sits 28 pixels below its place for entry 0.
               int cursorY = (this.height + 208) / 2 - 21 - 90 + 14 + 14 * this.selected;
               g.drawClippedImage(1, this.width / 2 - 80, cursorY, 6, 10, 0, 0);
               break modeSwitch;
            case 2:
               // With no unlocked levels, a notice replaces the stage list and nothing can be
               // chosen.
               if(this.game.unlockedLevels > 0) {
                  UiPainter.drawFrame(g, (this.width - 160) / 2, (this.height + 208) / 2 - 38 - 1 - (23 - this.game.font.lineHeight) / 2, 160, 23);
                  this.game.font.drawText(g, (this.width - 160) / 2 + 11, (this.height + 208) / 2 - 38 - 1, this.game.stageNames[this.selected]);
                  if(this.selected > 0) {
                     g.drawFlippedImage(1, (this.width - 10) / 2, (this.height + 208) / 2 - 38 - 1 - (23 - this.game.font.lineHeight) / 2 - 7, 10, 6, -6, -2, 16384);
                  }

                  if(this.selected < this.game.stageNames.length - 1) {
                     g.drawClippedImage(1, (this.width - 10) / 2, (this.height + 208) / 2 - 38 - 1 + (23 + this.game.font.lineHeight) / 2 + 1, 10, 6, -6, -2);
                  }
                  break modeSwitch;
               }

               UiPainter.drawFrame(g, (this.width - 150) / 2, (this.height + 208) / 2 - 80 - 1 - (60 - this.game.font.lineHeight) / 2, 150, 50);
               this.game.font.drawText(g, (this.width - 150) / 2 + 13, (this.height + 208) / 2 - 94 - 1, "\u5b8c\u6210\u6218\u5f79\u6a21\u5f0f\u624d\u53ef\u4ee5");
               this.game.font.drawText(g, (this.width - 150) / 2 + 13, (this.height + 208) / 2 - 80 - 1, "\u8fdb\u884c\u5355\u6311\u6a21\u5f0f");
               break modeSwitch;
            case 3:
               UiPainter.drawFrame(g, (this.width - 120) / 2, (this.height + 208) / 2 - 60 - 78, 120, 60);
               String[] warning = new String[]{"\u8be5\u64cd\u4f5c\u5c06\u6e05\u9664", "\u6240\u6709\u5b58\u6863\u7eaa\u5f55\uff0c", "\u662f\u5426\u6267\u884c\uff1f"};

               for(int i = 0; i < warning.length; ++i) {
                  this.game.font.drawAlignedText(g, this.width / 2, (this.height + 208) / 2 - 60 - 80 + 10 + 14 * i, warning[i], (byte)1);
               }
               break modeSwitch;
            case 4:
               UiPainter.drawFrame(g, (this.width - 120) / 2, (this.height + 208) / 2 - 38 - 45, 120, 45);
               this.game.font.drawAlignedText(g, this.width / 2, (this.height + 208) / 2 - 40 - 45 + 10, "\u5bfc\u5165\u6e38\u620f", (byte)1);
               this.game.font.drawAlignedText(g, this.width / 2, (this.height + 208) / 2 - 40 - 45 + 10 + 14, "\u5bfc\u51fa\u5bc6\u7801", (byte)1);
               int menuCursorY = (this.height + 208) / 2 - 41 - 45 + 14 + 14 * this.selected;
               g.drawClippedImage(1, this.width / 2 - 65, menuCursorY, 6, 10, 0, 0);
               break modeSwitch;
            case 5:
               // Rebuilt every paint, so edits made in update show at once; it then falls through
               // to the shared code box below.
               this.codeText = new StringBuffer().append(this.codeAlphabet[this.codeDigits[0]]).append(this.codeAlphabet[this.codeDigits[1]]).append(this.codeAlphabet[this.codeDigits[2]]).append(this.codeAlphabet[this.codeDigits[3]]).append(this.codeAlphabet[this.codeDigits[4]]).append(this.codeAlphabet[this.codeDigits[5]]).append(this.codeAlphabet[this.codeDigits[6]]).append(this.codeAlphabet[this.codeDigits[7]]).append(this.codeAlphabet[this.codeDigits[8]]).append(this.codeAlphabet[this.codeDigits[9]]).append(this.codeAlphabet[this.codeDigits[10]]).append(this.codeAlphabet[this.codeDigits[11]]).append(this.codeAlphabet[this.codeDigits[12]]).toString();
               break;
            case 6:
               break;
            case 7:
            case 8:
               // Result message after a code check; the lines shown depend only on whether mode is
               // 7.
               UiPainter.drawFrame(g, (this.width - 150) / 2, (this.height + 208) / 2 - 40 - 60, 150, 60);
               this.game.font.drawText(g, (this.width - 150) / 2 + 12, (this.height + 208) / 2 - 40 - 60 + 8, this.mode == 7?"\u5bc6\u7801\u9519\u8bef":"\u5bfc\u5165\u6210\u529f");
               this.game.font.drawText(g, (this.width - 150) / 2 + 12, (this.height + 208) / 2 - 40 - 60 + 22, this.mode == 7?"\u5fc5\u987b\u4f7f\u7528\u6b63\u786e\u7684\u5bc6\u7801":"\u9009\u62e9\u60a8\u8981\u8fdb\u884c\u7684");
               this.game.font.drawText(g, (this.width - 150) / 2 + 12, (this.height + 208) / 2 - 40 - 60 + 36, this.mode == 7?"\u624d\u53ef\u4ee5\u5bfc\u5165\u6e38\u620f":"\u6e38\u620f\u6a21\u5f0f");
               break modeSwitch;
            default:
               break modeSwitch;
            }

            // password entry (mode 5) and password display (mode 6)
            UiPainter.drawFrame(g, (this.width - 150) / 2, (this.height + 208) / 2 - 38 - 45, 150, 45);
            this.game.font.drawAlignedText(g, this.width / 2, (this.height + 208) / 2 - 40 - 45 + 10, "\u5bc6\u7801\uff1a", (byte)1);
            this.game.font.drawAlignedText(g, this.width / 2, (this.height + 208) / 2 - 40 - 45 + 10 + 14, this.codeText, (byte)1);
            if(this.frames % 2 == 0 && this.mode == 5) {
               // blinking underline below the digit being edited
               g.setARGBColor(-65536);
               // The underline spans the edited character. The code is centred, so it starts at
               // (width - text width) / 2, and the line runs from the width of the first selected
               // characters plus one to the width of the first selected + 1.
               g.drawLine((this.width - this.game.font.measureText(this.codeText)) / 2 + this.game.font.measureText(this.codeText.substring(0, this.selected)) + 1, (this.height + 208) / 2 - 40 - 45 + 10 + 14 + 6, (this.width - this.game.font.measureText(this.codeText)) / 2 + this.game.font.measureText(this.codeText.substring(0, this.selected + 1)), (this.height + 208) / 2 - 40 - 45 + 10 + 14 + 6);
            }
            break;
         case 8:
            // The intro draws its text, then repaints the top 20 pixels of the backdrop and the
            // frame over it, so lines rising past the top edge are hidden.
            g.drawImage(6, (this.width - 176) / 2, (this.height - 208) / 2);
            UiPainter.drawFrame(g, (this.width - 176) / 2 + 10, (this.height - 208) / 2 + 10, 156, 178);
            this.drawScrollText(g);
            g.setClip((this.width - 176) / 2, (this.height - 208) / 2, this.width, 20);
            g.drawClippedImage(6, (this.width - 176) / 2, (this.height - 208) / 2, g.getImageWidth(6), 20, 0, 0);
            UiPainter.drawFrame(g, (this.width - 176) / 2 + 10, (this.height - 208) / 2 + 10, 156, 178);
            // Three pixels a frame, or eight while down is held. With a 165-pixel window and 20
            // lines of 14, scrollMin is -115 and atScrollEnd fires at -280, after about 94 paints
            // at normal speed.
            this.scrollBy(-3 - (this.lastKey != Canvas.KEY_NUM8 && this.lastKey != -2 ? 0 : 5));
            break;
         case 9:
            for(int tileRow = 0; tileRow < (this.height / g.getImageHeight(2) + 1) * 2; ++tileRow) {
               g.setClip(0, tileRow * g.getImageHeight(2) / 2, this.width, g.getImageHeight(2) / 2);

               for(int tileCol = 0; tileCol < this.width / g.getImageWidth(2) + 1; ++tileCol) {
                  // Tiles here are drawn half a tile higher than on the other screens.
                  g.drawImage(2, tileCol * g.getImageWidth(2), (tileRow - 1) * g.getImageHeight(2) / 2);
               }
            }

            g.setClip(0, 0, this.width, this.height);
            g.drawImage(24, (this.width - g.getImageWidth(24)) / 2, (this.height - 208) / 2 + 2);
            // The ending pictures appear one after another, at frames 11, 17 and 23.
            if(this.frames > 10) {
               g.drawImage(25, (this.width - 176) / 2 + 67, (this.height - 208) / 2 + 45);
            }

            if(this.frames > 16) {
               g.drawImage(26, (this.width - 176) / 2 + 5, (this.height - 208) / 2 + 47);
            }

            if(this.frames > 22) {
               g.drawImage(27, (this.width - 176) / 2 + 105, (this.height - 208) / 2 + 71);
            }

            UiPainter.drawFrame(g, (this.width - 176) / 2 + 2, (this.height - 208) / 2 + 133, 172, 55);
            this.drawScrollText(g);
            // One pixel a frame, or four while down is held.
            this.scrollBy(-1 - (this.lastKey != Canvas.KEY_NUM8 && this.lastKey != -2 ? 0 : 3));
            break;
         default:
            break;
         }
         break;
      case 5:
         g.drawImage(6, (this.width - 176) / 2, (this.height - 208) / 2);
         (new UiPainter()).drawTitledFrame(g, (this.width - 176) / 2, 8, 176, this.height - 35);
         this.game.font.drawAlignedText(g, this.width / 2, 22, "\u8bbe\u5b9a", (byte)1);
         this.game.font.drawAlignedText(g, this.width / 2 - 40, this.height / 2 - 34, "\u96be\u5ea6", (byte)1);
         this.game.font.drawAlignedText(g, this.width / 2 + 40, this.height / 2 - 34, this.options[0], (byte)1);
         this.game.font.drawAlignedText(g, this.width / 2 - 40, this.height / 2 - 21, "\u58f0\u97f3", (byte)1);
         this.game.font.drawAlignedText(g, this.width / 2 + 40, this.height / 2 - 21, this.options[1], (byte)1);
         // The arrows bracket the selected value at its own text width; row 1's arrows sit 13
         // pixels below row 0's.
         switch(this.row) {
         case 0:
            arrowY = this.height / 2 - 31;
            break;
         case 1:
            arrowY = this.height / 2 - 18;
            break;
         case 2:
            arrowY = this.height / 2 - 5;
            break;
         default:
            break;
         }

         g.drawFlippedImage(1, this.width / 2 + 40 - this.game.font.measureText(this.options[this.row]) / 2 - 8, arrowY, 6, 10, 0, 0, 8192);
         g.drawClippedImage(1, this.width / 2 + 40 + this.game.font.measureText(this.options[this.row]) / 2 + 3, arrowY, 6, 10, 0, 0);

         for(int i = 0; i < this.textLines.length; ++i) {
            // Every prompt line starts at the x that centres the first line.
            this.game.font.drawText(g, (this.width - this.game.font.measureText(this.textLines[0])) / 2, this.height / 2 + 10 + i * 14, this.textLines[i]);
         }
         break;
      case 6:
      case 7:
         // Pages are drawn again only while scrollDone is false: on the first paint, after a
         // scroll, or on every frame when the text is too short for a bar.
         if(!this.scrollDone) {
            g.drawImage(6, (this.width - 176) / 2, (this.height - 208) / 2);
            (new UiPainter()).drawTitledFrame(g, (this.width - 176) / 2, 8, 176, this.height - 35);
            this.drawScrollText(g);
            this.game.font.drawAlignedText(g, this.width / 2, 22, this.host.screenIndex == 6?"\u6e38\u620f\u7b80\u4ecb":"\u5173\u4e8e", (byte)1);
         }
         break;
      default:
         break;
      }

      this.drawSoftKeys(g);
   }

   /**
    * Draws the two caption boxes, each 60 pixels wide, at the left and right ends of the centred
    * 176-wide area. On screens 3, 4, 8 and 9 they sit at the bottom of the 208-high area; on other
    * screens, at the canvas bottom.
    */
   private void drawSoftKeys(SpriteDrawer g) {
      int bottom = this.height;
      int left = (this.width - 176) / 2;
      switch(this.host.screenIndex) {
      case 3:
      case 4:
      case 8:
      case 9:
         bottom = (this.height + 208) / 2;
         break;
      default:
         break;
      }

      if(this.game.font.measureText(this.leftLabel) != 0) {
         // The clip is reset first because earlier drawing, such as the tiled background and the
         // intro, leaves a narrower clip.
         g.setClip(0, 0, this.width, this.height);
         UiPainter.drawFrame(g, left, bottom - 26, 60, 27);
         this.game.font.drawAlignedText(g, left + 30, bottom - 37 + 16, this.leftLabel, (byte)1);
      }

      if(this.game.font.measureText(this.rightLabel) != 0) {
         g.setClip(0, 0, this.width, this.height);
         UiPainter.drawFrame(g, left + 176 - 60, bottom - 26, 60, 27);
         this.game.font.drawAlignedText(g, left + 176 - 30, bottom - 37 + 16, this.rightLabel, (byte)1);
      }
   }

   /**
    * Back steps up one level. In the menu it walks from the message or code modes to their parent,
    * and from the main list it stops the host. From settings and the text pages it returns to
    * screen 4.
    */
   private void onBack() {
      switch(this.host.screenIndex) {
      case 4:
         switch(this.mode) {
         case 0:
            this.host.stop();
            return;
         case 1:
         case 4:
            this.mode = 0;
            this.selected = 0;
            this.leftLabel = "\u9009\u62e9";
            this.rightLabel = "\u9000\u51fa";
            return;
         case 2:
         case 3:
            this.mode = 1;
            // Returning to the submenu puts the cursor on the entry that led here, which onSelect
            // stored in game.lastSelected.
            this.selected = this.game.lastSelected;
            this.leftLabel = "\u9009\u62e9";
            this.rightLabel = "\u8fd4\u56de";
            return;
         case 5:
            this.mode = 4;
            this.selected = 0;
            this.leftLabel = "\u9009\u62e9";
            this.rightLabel = "\u8fd4\u56de";
            return;
         case 6:
            this.mode = 4;
            this.selected = 0;
            this.leftLabel = "\u9009\u62e9";
            this.rightLabel = "\u8fd4\u56de";
            return;
         case 7:
            // After a failed check, back returns to entry with the digits kept, so a single digit
            // can be corrected.
            this.mode = 5;
            this.leftLabel = "\u786e\u5b9a";
            this.rightLabel = "\u8fd4\u56de";
            return;
         case 8:
            this.mode = 4;
            this.selected = 0;
            this.leftLabel = "\u9009\u62e9";
            this.rightLabel = "\u8fd4\u56de";
            return;
         default:
            return;
         }
      case 5:
         // When entered with game.state 6, back goes to screen 10 with game.state 4 instead of the
         // menu.
         if(this.game.state == 6) {
            this.game.state = 4;
            this.host.changeScreen((byte)10);
            return;
         }

         this.host.changeScreen((byte)4);
         return;
      case 6:
      case 7:
         this.host.changeScreen((byte)4);
         return;
      default:
         return;
      }
   }

   /**
    * Confirms the current choice by screen and mode. Main menu and submenu entries are matched by
    * their text, so the order and the extra first entry do not affect which action runs.
    */
   private void onSelect() {
      switch(this.host.screenIndex) {
      case 4:
         switch(this.mode) {
         case 0:
            String option = this.options[this.selected];
            // Remembered so that enter reopens the menu on this entry.
            this.game.lastSelected = this.selected;
            if(option.equals("\u8fd4\u56de\u6e38\u620f")) {
               this.game.state = 5;
               this.host.changeScreen((byte)10);
            } else if(option.equals("\u5f00\u59cb\u6e38\u620f")) {
               this.mode = 1;
               this.selected = 0;
               this.leftLabel = "\u9009\u62e9";
               this.rightLabel = "\u8fd4\u56de";
            } else if(option.equals("\u5bc6\u7801")) {
               this.mode = 4;
               this.selected = 0;
               this.leftLabel = "\u9009\u62e9";
               this.rightLabel = "\u8fd4\u56de";
            } else if(option.equals("\u8bbe\u5b9a")) {
               this.host.changeScreen((byte)5);
            } else if(option.equals("\u6e38\u620f\u7b80\u4ecb")) {
               this.host.changeScreen((byte)6);
            } else if(option.equals("\u5173\u4e8e")) {
               this.host.changeScreen((byte)7);
            }
            return;
         case 1:
            String subOption = this.subOptions[this.selected];
            this.game.lastSelected = this.selected;
            this.selected = 0;
            // This matches only when savedLevel is positive; the dashed entry does nothing. For
            // example, savedLevel 3 rebuilds the same label as enter and loads level 3.
            if(subOption.equals(new StringBuffer("\u8bfb\u53d6\u5b58\u6863\uff1a\u7b2c").append(Math.abs(this.game.savedLevel)).append("\u5173").toString())) {
               this.game.state = 3;
               this.game.level = this.game.savedLevel;
               this.host.changeScreen((byte)10);
            } else if(subOption.equals("\u6218\u5f79\u6a21\u5f0f")) {
               // Campaign play starts at level 1 with the current difficulty and passes through
               // the intro scroll (screen 8) before screen 10.
               this.game.battleMode = 0;
               this.game.state = 2;
               this.game.selectedDifficulty = this.game.difficulty;
               this.game.level = 1;
               this.game.lastSelected = 0;
               this.host.changeScreen((byte)8);
            } else if(subOption.equals("\u6e05\u9664\u5b58\u6863")) {
               this.mode = 3;
               this.leftLabel = "\u662f";
               this.rightLabel = "\u5426";
            } else if(subOption.equals("\u5355\u6311\u6a21\u5f0f")) {
               // The stage list still opens without unlocked levels, but with its select label
               // removed it only shows the notice.
               this.mode = 2;
               if(this.game.unlockedLevels <= 0) {
                  this.leftLabel = "";
               }
            }
            return;
         case 2:
            if(this.game.unlockedLevels > 0) {
               this.game.battleMode = 1;
               this.game.selectedDifficulty = this.game.difficulty;
               this.game.state = 2;
               // The stage index is zero-based and levels are one-based, so the first name starts
               // level 1.
               this.game.level = (byte)(this.selected + 1);
               this.game.lastSelected = 0;
               this.host.changeScreen((byte)10);
            }
            return;
         case 3:
            // Nothing is written when there is no save and hasSave is not 1. Either way the screen
            // returns to the submenu.
            if(this.game.savedLevel > 0 || this.game.hasSave == 1) {
               // 318 = 10 + 11 * 28, the same header-plus-eleven-entries layout the password code
               // reads. Everything past byte 4 is written as zero, including the unit levels.
               byte[] record = new byte[318];
               // The cleared fields are set before they are copied into the header, so bytes 1 and
               // 2 are written as 0. Records 1 and 2 get the same bytes.
               this.game.hasSave = 0;
               this.game.savedLevel = 0;
               this.game.level = 1;
               record[0] = this.game.unlockedLevels;
               record[1] = this.game.savedLevel;
               record[2] = this.game.hasSave;
               record[3] = 1;
               record[4] = 1;
               Storage.writeRecord("LoeGame", 1, record);
               Storage.writeRecord("LoeGame", 2, record);
               this.subOptions = new String[]{"---", "\u6218\u5f79\u6a21\u5f0f", "\u5355\u6311\u6a21\u5f0f", "\u6e05\u9664\u5b58\u6863"};
            }

            this.mode = 1;
            this.selected = this.game.lastSelected;
            this.leftLabel = "\u9009\u62e9";
            this.rightLabel = "\u8fd4\u56de";
            return;
         case 4:
            this.rightLabel = "\u8fd4\u56de";
            // Import starts code entry from all-zero digits.
            if(this.selected == 0) {
               this.mode = 5;
               this.leftLabel = "\u786e\u5b9a";
               this.codeDigits = new byte[13];
               return;
            }

            if(this.selected != 1) {
               return;
            }

            // Export shows the code with no select label, so only back leaves it.
            this.mode = 6;
            this.leftLabel = "";
            this.codeDigits = new byte[13];
            // eleven unit levels are packed in base 51 and written out as base-45 digits
            int[] unitLevels = new int[11];
            // Reads record 2, the same record that import writes back to.
            byte[] record = Storage.readRecord("LoeGame", 2);

            for(int i = 0; i < 11; ++i) {
               // The record holds a 10-byte header, then 28 bytes per unit kind. Bytes 16..19 of each
               // entry hold an int that is divided by 100 here, so a stored 300 becomes 3.
               unitLevels[i] = Storage.bytesToInt(record[10 + i * 28 + 16], record[10 + i * 28 + 17], record[10 + i * 28 + 18], record[10 + i * 28 + 19]) / 100;
            }

            // Each value must lie in 0..50 to stay a separate base-51 digit. 51^11 is about
            // 6.1e18, so the packed total fits in a long. Example: levels 3 and 2 for the first
            // two units, with the rest 0, give 3 + 2 * 51 = 105.
            long packed = 0L;

            for(int i = 0; i < unitLevels.length; ++i) {
               long weight = 1L;

               for(int j = 0; j < i; ++j) {
                  weight *= 51L;
               }

               packed += unitLevels[i] * weight;
            }

            // Repeated division gives base-45 digits, least significant first. 51^11 is below
            // 45^12, so the first 12 digits hold any packed value and digit 12 is 0 before the
            // checksum. Example: 105 gives 15, then 2, then zeros.
            for(int i = 0; i < this.codeDigits.length; ++i) {
               this.codeDigits[i] = (byte)(packed % 45L);
               packed /= 45L;
            }

            // Continuing the example, the digits sum to 17, so the last digit becomes 44 - 17 = 27
            // and the total is 44.
            long digitSum = 0L;

            for(int i = 0; i < this.codeDigits.length; ++i) {
               digitSum += this.codeDigits[i];
            }

            // last digit is a checksum: all digits must sum to 44 modulo 45
            this.codeDigits[this.codeDigits.length - 1] = (byte)(44L - digitSum % 45L);
            // Each digit is used as an index into codeAlphabet.
            this.codeText = new StringBuffer().append(this.codeAlphabet[this.codeDigits[0]]).append(this.codeAlphabet[this.codeDigits[1]]).append(this.codeAlphabet[this.codeDigits[2]]).append(this.codeAlphabet[this.codeDigits[3]]).append(this.codeAlphabet[this.codeDigits[4]]).append(this.codeAlphabet[this.codeDigits[5]]).append(this.codeAlphabet[this.codeDigits[6]]).append(this.codeAlphabet[this.codeDigits[7]]).append(this.codeAlphabet[this.codeDigits[8]]).append(this.codeAlphabet[this.codeDigits[9]]).append(this.codeAlphabet[this.codeDigits[10]]).append(this.codeAlphabet[this.codeDigits[11]]).append(this.codeAlphabet[this.codeDigits[12]]).toString();
            return;
         case 5:
            this.rightLabel = "\u8fd4\u56de";
            this.leftLabel = "";
            // Checking removes the select label; the result modes are left with back.
            int sum = 0;

            for(int i = 0; i < this.codeDigits.length; ++i) {
               sum += this.codeDigits[i];
            }

            // Any 13 digits whose sum is 44 modulo 45 pass the checksum. Mode 8 follows a passing
            // code and mode 7 a failed check. Only the passing path touches the record.
            if(sum % 45 == 44) {
               this.mode = 8;
               byte[] saved = Storage.readRecord("LoeGame", 2);
               long value = 0L;

               // Only the first 12 digits carry data, and the last is the checksum. They are read
               // least significant first, the inverse of export.
               for(int i = 0; i < this.codeDigits.length - 1; ++i) {
                  long weight = 1L;

                  for(int j = 0; j < i; ++j) {
                     weight *= 45L;
                  }

                  value += this.codeDigits[i] * weight;
               }

               // A code whose sum runs past a long and comes out negative is no export: it fails like
               // a bad checksum.
               if(value < 0L) {
                  this.mode = 7;
                  return;
               }

               byte[] levels = new byte[11];

               // Splits the value back into eleven base-51 values, each 0 to 50; whatever is left
               // above 51^11 after the eleven divisions is not written. Each value goes back as
               // value * 100 into the same four bytes that export reads, so 3 becomes 300.
               for(int i = 0; i < levels.length; ++i) {
                  levels[i] = (byte)(value % 51L);
                  value /= 51L;
               }

               for(int i = 0; i < levels.length; ++i) {
                  System.arraycopy(Storage.intToBytes(levels[i] * 100), 0, saved, 10 + i * 28 + 16, 4);
               }

               Storage.writeRecord("LoeGame", 2, saved);
               return;
            }

            this.mode = 7;
            return;
         default:
            return;
         }
      case 5:
         switch(this.row) {
         case 0:
            // The highest allowed index is 1 + unlockedLevels, capped at 3: with 0 unlocked the
            // limit is index 1, with 1 it is index 2, and with 2 or more it is index 3.
            if(this.game.difficulty < this.difficultyNames.length - 3 + this.game.unlockedLevels) {
               ++this.game.difficulty;
               if(this.game.difficulty > 3) {
                  this.game.difficulty = 3;
               }

               this.options[0] = this.difficultyNames[this.game.difficulty];
            }
            return;
         case 1:
            // Turning sound off stops playback first; turning it on starts sound 0 again.
            if(SoundManager.isSoundEnabled()) {
               this.options[1] = "\u5173\u95ed";
               SoundManager.stopAll();
               SoundManager.setSoundEnabled(false);
               return;
            }

            this.options[1] = "\u5f00\u542f";
            SoundManager.setSoundEnabled(true);
            SoundManager.playSound(0, true);
            return;
         default:
            return;
         }
      case 8:
         // Select skips the intro straight to screen 10; on the ending it returns to the menu.
         this.host.changeScreen((byte)10);
         break;
      case 9:
         this.host.changeScreen((byte)4);
         return;
      default:
         break;
      }
   }

   /**
    * Builds the stage names from resources: "/#" holds the count as one byte, and "/1" to "/count"
    * each hold one UTF string. Names get a two-digit number prefix, so stage 3 becomes "03." plus
    * its name and stage 12 becomes "12." plus its name. The array starts empty, so a failure
    * before the count is read leaves a zero-length list.
    */
   private void loadStageNames() {
      this.game.stageNames = new String[0];

      try {
         DataInputStream countStream = Storage.openResource("/#");
         byte count = countStream.readByte();
         countStream.close();
         System.gc();
         this.game.stageNames = new String[count];

         for(int i = 1; i < count + 1; ++i) {
            DataInputStream lineStream = Storage.openResource(new StringBuffer("/").append(i).toString());
            this.game.stageNames[i - 1] = new StringBuffer(String.valueOf(i < 10?"0":"")).append(i).append(".").append(lineStream.readUTF()).toString();
            lineStream.close();
            System.gc();
         }
      } catch (Exception e) {
         // a missing or broken resource leaves the list as far as it was read
      }
   }

   /**
    * Loads the lines and a box and resets the scroll to the top. scrollMin starts at -3 and is
    * replaced by the measured value on the first draw; at -3, scrollBy does not move anything for
    * a font taller than three pixels.
    */
   private void setScrollText(String[] lines, boolean loops, int[] box) {
      this.scrollLines = null;
      this.scrollDone = false;
      this.scrollLines = lines;
      this.scrollOffset = 0;
      this.scrollMin = -3;
      this.scrollSpan = 0;
      this.scrollLoops = loops;
      this.scrollLeft = box[0];
      this.scrollTop = box[1];
      this.scrollRight = box[2];
      this.scrollBottom = box[3];
      this.lineHeight = box[4];
   }

   /**
    * True once the offset is a full box height below scrollMin, that is, once the whole text has
    * risen above the box top. Only the one-way scrolls reach it, because looping ones are clamped
    * at scrollMin.
    */
   private boolean atScrollEnd() {
      return this.scrollOffset <= this.scrollMin - this.scrollSpan;
   }

   private void scrollBy(int delta) {
      if(this.scrollLines != null) {
         // Text that fits, or that overflows by less than one font line, never moves.
         if(this.scrollMin <= -this.game.font.lineHeight) {
            this.scrollOffset += delta;
            // Looping pages stop at scrollMin, and every scroll stops at 0 on the way back down.
            if(this.scrollLoops && this.scrollOffset < this.scrollMin) {
               this.scrollOffset = this.scrollMin;
            }

            if(this.scrollOffset > 0) {
               this.scrollOffset = 0;
            }

            // A moved page needs redrawing on screens 6 and 7.
            this.scrollDone = false;
         }
      }
   }

   private void drawScrollText(SpriteDrawer g) {
      if(this.scrollLines != null) {
         if(!this.scrollDone) {
            for(int i = 0; i < this.scrollLines.length; ++i) {
               // A line is drawn only when its top lies in [top, bottom), so lines appear and
               // vanish whole rather than being clipped.
               if(this.scrollTop + this.lineHeight * i + this.scrollOffset >= this.scrollTop && this.scrollTop + this.lineHeight * i + this.scrollOffset < this.scrollBottom) {
                  this.game.font.drawText(g, this.scrollLeft, this.scrollTop + this.lineHeight * i + this.scrollOffset, this.scrollLines[i]);
               }
            }

            // The extents are recomputed on every draw from the box and the line count.
            this.scrollSpan = (short)(this.scrollBottom - this.scrollTop);
            short textHeight = (short)(this.scrollLines.length * this.lineHeight);
            this.scrollMin = (short)(this.scrollSpan - textHeight);
            if(this.scrollLoops && this.scrollMin < -this.game.font.lineHeight) {
               // scroll bar track and thumb
               g.setClip(0, 0, this.width, this.height);
               g.setARGBColor(-2);
               g.drawLine(this.scrollRight - 1, this.scrollTop, this.scrollRight - 1, this.scrollBottom);
               g.setARGBColor(-9421824);
               // The thumb shows the window's share of the text: it is span^2 / textHeight high
               // and moves by offset * span / textHeight. For a 123-pixel window over 560 pixels
               // of text the thumb is 27 high, and at offset -100 it starts 22 pixels below the
               // box top.
               g.fillRect(this.scrollRight - 2, this.scrollTop + -this.scrollOffset * this.scrollSpan / textHeight + 1, 2, this.scrollSpan * this.scrollSpan / textHeight);
               this.scrollDone = true;
            }
         }
      }
   }
}
