package game.hexagon;

import javax.microedition.lcdui.Graphics;

public final class PageScreen {
   private static final int TYPE_WAITING = 2;
   private static final int TYPE_STRING_INPUT = 3;
   private static final int TYPE_INT_INPUT = 8;
   private static final int TYPE_HEX_PVP_ANIM = 9;
   private static final int TYPE_HEX_PVE_ANIM = 10;
   private static final int TYPE_SIMPLE = 11;
   public static int mode = 0;
   public GameCanvas canvas;
   public TextRenderer renderer;
   public int type = 0;
   public char[] text = new char[0];
   public short[][] lines;
   public char[] title = new char[0];
   public int inset = 0;
   public int topOffset = 0;
   public int width = 0;
   public int lineStart = 0;
   public int bottomY = 0;
   public int barMax = 0;
   public int barCount = 0;
   public int clipX = 0;
   public int clipY = 0;
   public int clipW = 0;
   public int clipH = 0;
   public int infoY = 0;
   public int scrollAction = -1;
   public boolean scrollable = false;
   public int scrollOffset = 0;
   public int linesPerPage = 0;
   public int result = 0;
   public int flags;
   private boolean running;

   private PageScreen(int type, int mode, char[] text, char[] title, TextRenderer renderer, GameCanvas canvas, int flags) {
      this.type = type;
      PageScreen.mode = mode;
      this.text = text;
      this.title = title;
      this.flags = flags;
      this.renderer = renderer;
      this.canvas = canvas;
      switch(mode) {
      case 0:
         this.inset = this.topOffset = 0;
         break;
      case 1:
      case 2:
      case 3:
         this.inset = 0;
         this.topOffset = 20;
      }

      this.width = 176 - this.inset * 2;
      if (mode == TYPE_HEX_PVP_ANIM || mode == TYPE_HEX_PVE_ANIM) {
         this.inset = 0;
         this.width = 110;
      }

      this.lineStart = this.topOffset * 3;
      this.bottomY = 220 - this.topOffset * 2;
      this.barCount = 5;
      this.barMax = this.barCount * 2;
      this.clipX = this.inset + 2;
      this.clipY = this.lineStart + this.barCount + 2;
      this.clipW = this.width - 4;
      this.clipH = 220 - this.lineStart * 2 + 4;
      if (mode == TYPE_HEX_PVP_ANIM) {
         this.clipX = 8;
         this.clipY = 166;
         this.clipW = 110;
         this.clipH = 36;
         this.lineStart = 159;
         this.bottomY -= 13;
      } else if (mode == TYPE_HEX_PVE_ANIM) {
         this.clipX = 46;
         this.clipY = 161;
         this.clipW = 126;
         this.clipH = 36;
         this.lineStart = 154;
         this.bottomY -= 18;
      } else if (mode == TYPE_SIMPLE) {
         this.clipX = 0;
         this.clipY = 86;
         this.clipW = 176;
         this.clipH = 55;
         this.lineStart = this.clipY - 7;
         this.bottomY = 146;
      }

      this.lines = renderer.wrap(text, this.clipW);
      int textH = this.lines.length * (renderer.glyphHeight + renderer.leading) - renderer.leading;
      this.scrollAction = -1;
      if (mode != TYPE_HEX_PVE_ANIM && mode != TYPE_HEX_PVP_ANIM ? textH > this.clipH : textH > this.clipH - 15) {
         this.scrollable = true;
      }

      this.linesPerPage = this.clipH / (renderer.glyphHeight + renderer.leading);
      switch(mode) {
      case 2:
         this.clipY += this.clipH - textH - 16 - 8 >> 1;
         this.infoY = this.clipY + textH + 8;
      default:
      }
   }

   public final void render(Graphics out) {
      out.setClip(0, 0, 176, 220);
      if (this.type == TYPE_HEX_PVP_ANIM) {
         GameCanvas.background.paintGame(out);
      }

      if (mode == 0) {
         out.setColor(-16777216);
         out.fillRect(0, 0, 176, 220);
      } else if (GameCanvas.screenState == 4 || GameCanvas.screenState == 5 || GameCanvas.screenState == 6) {
         GameCanvas.background.paintGame(out);
      } else {
         GameCanvas.drawBackground(out);
      }

      if (this.title != null && !this.title.equals("")) {
         this.renderer.drawString(out, this.title, 0, 13, 176, 20, 3);
      }

      out.setClip(this.clipX, this.clipY, this.clipW, this.clipH);
      switch(this.type) {
      case 0:
      case 1:
      case TYPE_WAITING:
      case TYPE_SIMPLE:
         if (this.scrollable) {
            this.renderer.drawLines(out, this.text, this.lines, this.clipX, this.clipY - this.scrollOffset % (this.renderer.glyphHeight + this.renderer.leading), this.clipW, 1, this.scrollOffset / (this.renderer.glyphHeight + this.renderer.leading), this.linesPerPage + 1);
         } else if (GameCanvas.stage != 7) {
            this.renderer.drawString(out, this.text, this.clipX, this.clipY, this.clipW, this.clipH, 3);
         } else {
            this.renderer.drawString(out, this.text, this.clipX, this.clipY - this.clipY / 10, this.clipW, this.clipH, 3);
         }
         break;
      case TYPE_STRING_INPUT:
         this.renderer.drawString(out, this.text, this.clipX, this.clipY, this.clipW, this.clipH, 17);
         break;
      case TYPE_HEX_PVP_ANIM:
      case TYPE_HEX_PVE_ANIM:
         if (this.scrollable) {
            this.renderer.drawLinesAlt(out, this.text, this.lines, this.clipX, this.clipY - this.scrollOffset % (this.renderer.glyphHeight + this.renderer.leading), this.clipW, 4, this.scrollOffset / (this.renderer.glyphHeight + this.renderer.leading), this.linesPerPage + 1);
         } else {
            this.renderer.drawString(out, this.text, this.clipX, this.clipY, this.clipW, this.clipH, 6);
         }
      }

      out.setClip(0, 0, 176, 220);
      switch(this.type) {
      case TYPE_STRING_INPUT:
         out.drawRect(4, this.infoY, 167, 15);
         this.renderer.drawString(out, GameCanvas.input.text.toString(), 88, this.infoY + 8, 3);
         break;
      case TYPE_INT_INPUT:
         out.drawRect(4, this.infoY, 167, 15);
         this.renderer.drawString(out, GameCanvas.input.text.toString(), 88, this.infoY + 8, 3);
      }

      if (this.scrollable) {
         if (this.type != TYPE_HEX_PVP_ANIM && this.type != TYPE_HEX_PVE_ANIM) {
            out.setColor(-16777216);
         } else {
            out.setColor(255, 255, 255);
         }

         for(int i = 0; i < this.barCount; ++i) {
            int w = this.barMax - i * 2;
            int x = (176 - w) / 2;
            out.drawLine(x, this.lineStart + this.barCount - i - 1, x + w - 1, this.lineStart + this.barCount - i - 1);
            out.drawLine(x, this.bottomY - this.barCount + i, x + w - 1, this.bottomY - this.barCount + i);
         }
      }

      if (this.type != TYPE_WAITING) {
         GameCanvas.drawSoftKeys(out, this.flags);
      }

   }

   public static int show(int type, int mode, char[] text, char[] title, TextRenderer renderer, GameCanvas canvas, int flags) {
      canvas.pageScreen = new PageScreen(type, mode, text, title, renderer, canvas, flags);
      canvas.pageScreen.runLoop();
      int result = canvas.pageScreen.result;
      canvas.pageScreen = null;
      System.gc();
      return result;
   }

   public static String promptText(char[] text, char[] title, TextRenderer renderer, GameCanvas canvas, int style, int maxLength) {
      GameCanvas.input.setEditing(true, maxLength);
      if (GameCanvas.input.text.length() > 0) {
         GameCanvas.input.text.delete(0, GameCanvas.input.text.length());
      }

      canvas.pageScreen = new PageScreen(TYPE_STRING_INPUT, 2, text, title, renderer, canvas, 4);
      canvas.pageScreen.runLoop();
      GameCanvas.input.setEditing(false, 0);
      canvas.pageScreen = null;
      System.gc();
      return GameCanvas.input.text.toString();
   }

   public static String promptCode(char[] text, char[] title, TextRenderer renderer, GameCanvas canvas, int style, int maxLength) {
      GameCanvas.input.setEditing(true, maxLength);
      if (GameCanvas.input.text.length() > 0) {
         GameCanvas.input.text.delete(0, GameCanvas.input.text.length());
      }

      canvas.pageScreen = new PageScreen(TYPE_INT_INPUT, 2, text, title, renderer, canvas, 4);
      canvas.pageScreen.runLoop();
      GameCanvas.input.setEditing(false, 0);
      canvas.pageScreen = null;
      System.gc();
      return GameCanvas.input.text.toString();
   }

   public static void showWhileLoading(char[] text, char[] title, TextRenderer renderer, Thread thread, GameCanvas canvas) throws Exception {
      canvas.pageScreen = new PageScreen(TYPE_WAITING, 1, text, title, renderer, canvas, -1);
      canvas.repaint();
      canvas.serviceRepaints();
      thread.join();
      canvas.pageScreen = null;
      System.gc();
   }

   private void update() {
      if (this.scrollable) {
         if (this.scrollAction == 1) {
            this.scrollUp();
         } else if (this.scrollAction == 2) {
            this.scrollDown();
         }
      }

      switch(this.type) {
      case TYPE_STRING_INPUT:
      case TYPE_INT_INPUT:
         if (GameCanvas.input.text.length() == 0) {
            this.flags = 4;
         } else if (GameCanvas.input.text.length() < 3) {
            this.flags = 8;
         } else if (GameCanvas.input.text.length() >= 3) {
            this.flags = 9;
         }
      default:
         break;
      case TYPE_HEX_PVP_ANIM:
      case TYPE_HEX_PVE_ANIM:
         GameCanvas.idleMillis += 80L;
         SyvoZo.rightArrowTime += 80;
         SyvoZo.leftArrowTime += 80;
         SyvoZo.hexAnimTime += 80;
         SyvoZo.heartAnimTime += 80;
         if (!this.scrollable && GameCanvas.idleMillis > 3000L) {
            this.running = false;
            SyvoZo.avatarPhase = 3;
            GameCanvas.idleMillis = 0L;
         }
      }

   }

   private void handleInput() {
      if (GameCanvas.input != null) {
         while(GameCanvas.input.pending) {
            this.scrollAction = -1;
            char key = GameCanvas.input.readKey();
            switch(GameCanvas.input.state) {
            case 0:
               switch(key) {
               case '5':
               case '\u0000':
               case '\u0002':
                  switch(this.type) {
                  case 0:
                  case TYPE_STRING_INPUT:
                  case TYPE_INT_INPUT:
                     if ((this.flags & 1) != 1) {
                        continue;
                     }
                     break;
                  case 1:
                     this.result = 1;
                     break;
                  case TYPE_HEX_PVP_ANIM:
                  case TYPE_HEX_PVE_ANIM:
                     SyvoZo.avatarPhase = 3;
                     break;
                  default:
                     continue;
                  }

                  this.running = false;
                  break;
               case '\u0001':
                  switch(this.type) {
                  case 0:
                  case TYPE_SIMPLE:
                     if ((this.flags & 4) != 4) {
                        continue;
                     }
                     break;
                  case 1:
                     this.result = 2;
                     break;
                  case TYPE_STRING_INPUT:
                  case TYPE_INT_INPUT:
                     this.deleteChar();
                     continue;
                  case TYPE_HEX_PVP_ANIM:
                  case TYPE_HEX_PVE_ANIM:
                     SyvoZo.avatarPhase = 3;
                     break;
                  default:
                     continue;
                  }

                  this.running = false;
                  break;
               case '\u0005':
               case '2':
                  if (this.scrollable) {
                     this.scrollAction = 1;
                     this.scrollUp();
                  }
                  break;
               case '\u0006':
               case '8':
                  if (this.scrollable) {
                     this.scrollAction = 2;
                     this.scrollDown();
                  }
                  break;
               case '\t':
                  this.deleteChar();
               }
               break;
            case 1:
               this.scrollAction = -1;
            }
         }

         GameCanvas.input.state = -100;
      }
   }

   private void deleteChar() {
      if (GameCanvas.input.text != null) {
         if (GameCanvas.input.text.length() > 0) {
            GameCanvas.input.text.deleteCharAt(GameCanvas.input.text.length() - 1);
         } else {
            this.running = false;
         }
      }

   }

   private void scrollDown() {
      this.scrollOffset += 8;
      if (this.scrollOffset >= (this.lines.length - this.linesPerPage) * (this.renderer.glyphHeight + this.renderer.leading)) {
         this.scrollOffset = Math.max(0, (this.lines.length - this.linesPerPage) * (this.renderer.glyphHeight + this.renderer.leading));
      }

   }

   private void scrollUp() {
      this.scrollOffset -= 8;
      if (this.scrollOffset < 0) {
         this.scrollOffset = 0;
      }

   }

   private void runLoop() {
      GameCanvas.input.clear();
      GameCanvas.lastFrameTime = System.currentTimeMillis();
      GameCanvas.frameAccum = 0;
      this.running = true;

      while(this.running && GameCanvas.gameRunning) {
         GameCanvas.needsRepaint = false;
         int elapsed = (int)(GameCanvas.frameAccum + GameCanvas.frameDelta());

         // run one update per elapsed 80 ms frame
         for(GameCanvas.frameAccum = elapsed; GameCanvas.frameAccum > 80 && this.running; GameCanvas.frameAccum -= 80) {
            GameCanvas.needsRepaint = true;
            this.update();
         }

         if (GameCanvas.needsRepaint) {
            this.canvas.repaint();
            this.canvas.serviceRepaints();
         }

         try {
            Thread.sleep(5L);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }

         this.handleInput();
      }

      GameCanvas.input.clear();
   }
}
