import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements AnimationTable {

   private static int frameCounter;
   static int sceneId;
   private static int activeScreen;
   private static boolean paused;
   private static boolean confirmed;
   private static int frameCount2;
   private static int elapsedTicks;
   private static Image spriteSheet;
   private static Graphics backBuffer = (spriteSheet = Image.createImage(348, 240)).getGraphics();
   private static int[] hiddenTiles;
   static int blendDepth;
   /**
    * -1 means no label on that soft key, and no touch response from it.
    */
   private static int lastSelection = -1;
   private static int currentSelection = -1;
   private static short[] hintTable;
   static final int keyCodeLeft;
   private static int[] laneWidths;
   private static byte[] gearFlags;
   private static int[] cursorPositions;
   private static byte[] eventTypes;
   private static int[] touchX;
   private static int[] touchY;
   private static int activeCount;
   private static long lastTouchTime;
   private static boolean flagE;
   private static boolean flagF;
   private static boolean flagG;
   private static boolean flagH;
   private static boolean flagI;
   private static boolean flagJ;
   private static boolean flagK;
   private static boolean flagL;
   private static boolean downPressed;
   private static boolean bottomArrowAnim;
   private static boolean downHeld;
   private static boolean blinkA;
   private static boolean blinkB;
   private static boolean button3Held;
   private static boolean button4Held;
   private static int[] bufferY;
   private static int counterH;
   private static int button1OffsetY;
   private static int button1OffsetX;
   private static int rightButtonX;
   private static int button2OffsetX;
   private static int button3OffsetY;
   private static int button3OffsetX;
   private static int button4OffsetY;
   private static int button4OffsetX;
   static Sprite[] sprites;
   private static int baseColor;
   private static int[] animTable;

   private static void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
      // Culls triangles lying wholly outside the 348x240 back buffer.
      if(Math.min(y1, Math.min(y2, y3)) > 240 || Math.max(y1, Math.max(y2, y3)) < 0) {
         return;
      }

      if(Math.min(x1, Math.min(x2, x3)) > 348 || Math.max(x1, Math.max(x2, x3)) < 0) {
         return;
      }

      // Skips collinear points, where the cross product is zero and the triangle has no area.
      if((x2 - x1) * (y3 - y1) == (x3 - x1) * (y2 - y1)) {
         return;
      }

      GameCanvas.graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
   }

   private static int blendColorAt(int yPos, int blendStart) {
      return blendByDistance(yPos, blendStart, baseColor);
   }

   private static int blendByDistance(int yPos, int refY, int baseColor) {
      int distance = yPos - refY;
      // Returns -1 when yPos is at most 10 below refY, otherwise baseColor.
      if(distance <= 10) {
         return -1;
      } else if(distance >= 10) {
         return baseColor;
      } else {
         int r = baseColor >>> 8 & 255;
         int g = baseColor >>> 4 & 255;
         int b = baseColor & 255;
         int dr = 255 - r;
         int dg = 255 - g;
         int db = 255 - b;
         r += dr * (distance - 10) / 190;
         g += dg * (distance - 10) / 190;
         b += db * (distance - 10) / 190;
         if(r > 255) {
            r = 255;
         }

         if(g > 255) {
            g = 255;
         }

         if(b > 255) {
            b = 255;
         }

         return baseColor & -16777216 | r << 8 | g << 4 | b;
      }
   }

   GameScreen(Object arg1, Object arg2) {
      super(arg1, arg2);
      this.confirmed = true;
      this.sceneId = 1;
      this.activeScreen = -1;
      this.paused = false;
      this.frameCounter = -1;
      this.elapsedTicks = this.frameCount2 = 0;
      this.hiddenTiles = new int[32];
      this.blendDepth = 0;
      // confirmed is true here, so the first renderFrame runs state 0 for scene 1.
      enterScene(1);
   }

   final void renderFrame() {
      // All drawing in this frame goes to the off-screen buffer. The real target is restored
      // before the rotated copy.
      Graphics savedGraphics = GameCanvas.graphics;
      GameCanvas.graphics = backBuffer;
      // On a scene's first frame the counters are reset and state 0 runs once. Scene 47 keeps the
      // previous screen contents.
      if(confirmed) {
         if(sceneId != 47) {
            GameCanvas.resetScreen();
         }

         confirmed = false;
         frameCount2 = elapsedTicks = 0;
         handleState(0);
      }

      handleState(1);
      GameCanvas.setViewport(0, 0, 348, 240);
      handleState(2);
      // After state 3, the scene named by activeScreen takes over and the old scene is kept in
      // frameCounter. Setting confirmed makes the next frame run state 0 for the new scene.
      if(paused) {
         handleState(3);
         paused = false;
         confirmed = true;
         frameCounter = sceneId;
         sceneId = activeScreen;
         activeScreen = -1;
      }

      Graphics hudGraphics = GameCanvas.graphics;
      if(currentSelection >= 0) {
         String menuLabel = menuLabel(currentSelection);
         if(menuLabel != null) {
            if(flagF) {
               // While a soft key release is pending, its label blinks with blinkTick(100). While
               // the key is only held, frame 5 stays lit.
               if(blinkTick(100)) {
                  sprites[13].draw(hudGraphics, 5, 2, 237, 0, 0, 0);
               }
            } else if(flagH) {
               sprites[13].draw(hudGraphics, 5, 2, 237, 0, 0, 0);
            } else {
               sprites[13].draw(hudGraphics, 3, 2, 237, 0, 0, 0);
            }
         }

         if(currentSelection == 6) {
            if(flagF) {
               if(blinkTick(100)) {
                  sprites[12].draw(hudGraphics, 14, 2, 237, 0, 0, 0);
               }
            } else if(flagH) {
               sprites[12].draw(hudGraphics, 14, 2, 237, 0, 0, 0);
            } else {
               sprites[12].draw(hudGraphics, 13, 2, 237, 0, 0, 0);
            }
         }
      }

      if(this.lastSelection >= 0) {
         String label = menuLabel(lastSelection);
         if(label != null) {
            if(flagG) {
               if(blinkTick(100)) {
                  sprites[13].draw(hudGraphics, 6, 346, 237, 0, 0, 0);
               }
            } else if(flagI) {
               sprites[13].draw(hudGraphics, 6, 346, 237, 0, 0, 0);
            } else {
               sprites[13].draw(hudGraphics, 4, 346, 237, 0, 0, 0);
            }
         }
      }

      ++frameCount2;
      elapsedTicks += GameCanvas.deltaTime;
      GameThread.resumeThread();
      GameCanvas.graphics = savedGraphics;
      // Copy the back buffer to the screen rotated by 90 degrees, in 87x60 tiles.
      Image sheet = spriteSheet;
      Graphics target = savedGraphics;
      // Transform 5 with anchor 20 turns each tile a quarter turn. Source row y lands at screen x
      // = 180 - y and source column x at screen y = x, so the 348x240 buffer fills a 240x348
      // screen. For example, the tile at (0,180) is drawn at (0,0).
      savedGraphics.drawRegion(sheet, 0, 180, 87, 60, 5, 0, 0, 20);
      target.drawRegion(sheet, 0, 120, 87, 60, 5, 60, 0, 20);
      target.drawRegion(sheet, 0, 60, 87, 60, 5, 120, 0, 20);
      target.drawRegion(sheet, 0, 0, 87, 60, 5, 180, 0, 20);
      target.drawRegion(sheet, 87, 180, 87, 60, 5, 0, 87, 20);
      target.drawRegion(sheet, 87, 120, 87, 60, 5, 60, 87, 20);
      target.drawRegion(sheet, 87, 60, 87, 60, 5, 120, 87, 20);
      target.drawRegion(sheet, 87, 0, 87, 60, 5, 180, 87, 20);
      target.drawRegion(sheet, 174, 180, 87, 60, 5, 0, 174, 20);
      target.drawRegion(sheet, 174, 120, 87, 60, 5, 60, 174, 20);
      target.drawRegion(sheet, 174, 60, 87, 60, 5, 120, 174, 20);
      target.drawRegion(sheet, 174, 0, 87, 60, 5, 180, 174, 20);
      target.drawRegion(sheet, 261, 180, 87, 60, 5, 0, 261, 20);
      target.drawRegion(sheet, 261, 120, 87, 60, 5, 60, 261, 20);
      target.drawRegion(sheet, 261, 60, 87, 60, 5, 120, 261, 20);
      target.drawRegion(sheet, 261, 0, 87, 60, 5, 180, 261, 20);
      GameScreen handler = this;
      int count = activeCount;
      // A deferred key is sent only when more than 1000 ms have passed since the last release. At
      // most one key is sent per frame, and no new touches are read while any of the three is
      // pending.
      if(System.currentTimeMillis() - lastTouchTime > 1000L && flagE) {
         handler.tapKeyFive();
         flagE = false;
      } else if(System.currentTimeMillis() - lastTouchTime > 1000L && flagF) {
         handler.keyPressed(SoftKeys.leftSoftKey);
         flagF = false;
      } else if(System.currentTimeMillis() - lastTouchTime > 1000L && flagG) {
         handler.keyPressed(SoftKeys.rightSoftKey);
         flagG = false;
      } else if(!flagE && !flagF && !flagG) {
         for(int i = 0; i < count; ++i) {
            // A type-3 event directly followed by another type-3 event is skipped.
            if(eventTypes[i] != 3 || i >= count - 1 || eventTypes[i + 1] != 3) {
               byte type = eventTypes[i];
               int x = touchX[i];
               int y = touchY[i];
               boolean insideMenu = inRect(x, y, 0, 0, 240, 348);
               boolean leftButton = inRect(x, y, 0, 3, 25, 40);
               boolean rightButton = inRect(x, y, 0, 305, 25, 40);
               boolean dpadA = inRect(x, y, 200 - button1OffsetX, button1OffsetY, 40, 40);
               boolean dpadB = inRect(x, y, 200 - button2OffsetX, rightButtonX, 40, 40);
               boolean dpadD = inRect(x, y, 200 - button3OffsetX, button3OffsetY, 40, 40);
               boolean dpadC = inRect(x, y, 200 - button4OffsetX, button4OffsetY, 40, 40);
               switch(type) {
               case 1:
                  if(leftButton && currentSelection != -1) {
                     flagH = true;
                  }

                  if(rightButton && sceneId != 47 && lastSelection != -1) {
                     flagI = true;
                  }

                  // Scenes 47, 13, 12 and 11 show no press highlight on the four round buttons.
                  if(dpadA && sceneId != 47 && sceneId != 13 && sceneId != 12 && sceneId != 11) {
                     blinkA = true;
                  }

                  if(dpadB && sceneId != 47 && sceneId != 13 && sceneId != 12 && sceneId != 11) {
                     blinkB = true;
                  }

                  if(dpadD && sceneId != 47 && sceneId != 13 && sceneId != 12 && sceneId != 11) {
                     button3Held = true;
                  }

                  if(dpadC && sceneId != 47 && sceneId != 13 && sceneId != 12 && sceneId != 11) {
                     button4Held = true;
                  }

                  for(int j = 0; j < counterH; ++j) {
                     if(inRectArray(x, y, bufferY, j * 7)) {
                        // Each bufferY record is 7 ints. Slots 4, 5 and 6 pack the action for
                        // event types 3, 1 and 2: the low byte is the first argument and the bits
                        // above it are the second. Only the first matching record fires.
                        handler.onKeyAction(bufferY[j * 7 + 5] & 255, bufferY[j * 7 + 5] >> 8);
                        break;
                     }
                  }
                  break;
               case 2:
                  if(leftButton && currentSelection != -1) {
                     flagF = true;
                     flagH = false;
                     lastTouchTime = System.currentTimeMillis();
                  }

                  if(rightButton && sceneId != 47 && lastSelection != -1) {
                     flagG = true;
                     flagI = false;
                     lastTouchTime = System.currentTimeMillis();
                  }

                  if(dpadA && sceneId != 47) {
                     blinkA = false;
                  }

                  if(dpadB && sceneId != 47) {
                     blinkB = false;
                  }

                  if(dpadD && sceneId != 47) {
                     button3Held = false;
                  }

                  if(dpadC && sceneId != 47) {
                     button4Held = false;
                  }

                  for(int j = 0; j < counterH; ++j) {
                     if(inRectArray(x, y, bufferY, j * 7)) {
                        handler.onKeyAction(bufferY[j * 7 + 6] & 255, bufferY[j * 7 + 6] >> 8);
                        break;
                     }
                  }

                  // This clears the highlight flags but leaves flagE, flagF and flagG set, so a
                  // key deferred by this same release still fires later.
                  if(insideMenu) {
                     flagK = false;
                     flagI = false;
                     flagH = false;
                     flagJ = false;
                     blinkA = false;
                     blinkB = false;
                     button3Held = false;
                     button4Held = false;
                     bottomArrowAnim = false;
                     flagL = false;
                     downPressed = false;
                     downHeld = false;
                  }
                  break;
               case 3:
                  for(int j = 0; j < counterH; ++j) {
                     if(inRectArray(x, y, bufferY, j * 7)) {
                        handler.onKeyAction(bufferY[j * 7 + 4] & 255, bufferY[j * 7 + 4] >> 8);
                        break;
                     }
                  }
               }
            }
         }
      }

      // Queued events are dropped every frame, even frames that sent a deferred key instead of
      // reading them.
      this.activeCount = 0;
   }

   /**
    * Throws any Throwable, checked ones included, without declaring it: T is inferred as an
    * unchecked type at the call site. It never returns normally; the return type only lets callers
    * write "throw rethrow(e)".
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

}
