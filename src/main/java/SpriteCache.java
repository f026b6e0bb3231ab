/*
 * Builds pixel data for sprite frames from Game.sprites and Game.cachedSprites, keeps it in a
 * static Hashtable, and draws it later with software scaling, clipping, rotation and quad
 * stretching. The load methods all end in buildFrames. It either pre-renders scaled Images per
 * palette, or composes the frame's modules into one buffer kept as palette indices or as ARGB, and
 * files the entry under a makeKey key. Draw methods look entries up by that same key, so a frame
 * draws only after it was loaded with the same cached flag; loadFrameTable and drawAnimated pair
 * the same way for animation 0. Before init, lookups return null and stores are dropped.
 * Game.sharedPixelBuffer is the working buffer for decoding and for every software draw.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each instance is one cache entry: a built frame (indexed pixels, ARGB pixels or scaled Images)
 * or an animation table; the static members hold the shared cache and the drawing state.
 */
public final class SpriteCache {
   /**
    * Maps makeKey Integers to entries; it is null until init, and put, get and remove check that
    * first.
    */
   private static Hashtable cache;
   /**
    * Per-palette ARGB colour arrays indexed by palette number, filled lazily by loadPalette; slots
    * for palettes never requested stay null.
    */
   private int[][] palettes;
   /**
    * Palette that rgbPixels was built with; it is -1 for a fresh unscaled entry, which the test in
    * drawFrameEx never matches while drawPalette is non-negative.
    */
   private int paletteIndex;
   /**
    * Frame pixels as palette indices, one byte each, row-major with stride frameBounds[0]; they
    * are read back with & 255.
    */
   private byte[] indexedPixels;
   /**
    * Frame pixels as ARGB, in the same layout as indexedPixels, kept when the frame came from
    * module images.
    */
   private int[] rgbPixels;
   /**
    * Four shorts per frame, or per scale step: width, height, left offset, top offset.
    */
   private short[] frameBounds;
   /**
    * Animation entries only: five shorts per frame, laid out as noted in loadFrameTable.
    */
   private short[] frameTable;
   private int frameCount;
   /**
    * Scaled entries only: images indexed [palette][step], with step 0 the smallest.
    */
   private Image[][] scaledImages;
   /**
    * Chooses how drawFrameEx and getMetricScaled read this entry: scaled entries use scaledImages
    * and the per-step bounds.
    */
   private boolean scaled;
   /**
    * Passed as the scaled flag by loadFrame, loadFrameSized, loadFrames and loadFrameTable; init
    * sets it to false.
    */
   private static boolean scaleEnabled;
   /**
    * Palette used by every draw; setDrawPalette sets it and reset zeroes it.
    */
   private static int drawPalette;
   private static boolean ready;
   private static int lastIndex;
   /**
    * Scratch space for drawRotated, holding four corners as x,y pairs and reused by every call.
    */
   private static int[] rotatedCorners = new int[8];

   /**
    * Entries are only created by the loaders in this class.
    */
   private SpriteCache(boolean scaled) {
      this.scaled = scaled;
   }

   public static void init(boolean scaled) {
      // A second init keeps the existing cache and reports code 3.
      if(cache != null) {
         reportError(null, 3);
      } else {
         cache = new Hashtable();
         scaleEnabled = false;
      }
   }

   /**
    * Stores an entry. A null cache reports code 0 and a null entry code 1, and in both cases
    * nothing is stored.
    */
   private static void put(Integer key, SpriteCache entry) {
      if(cache == null) {
         reportError(null, 0);
      } else if(entry == null) {
         reportError(key, 1);
      } else {
         // An entry already under the key is reported with code 2 and removed, so the new one
         // replaces it. When buildFrames puts back the same object it found, it is removed and
         // stored again unchanged.
         SpriteCache existing = get(key);
         if(existing != null) {
            reportError(key, 2);
            remove(key);
         }

         cache.put(key, entry);
      }
   }

   /**
    * Returns the entry for the key, or null when it is absent or init hasn't run.
    */
   private static SpriteCache get(Integer key) {
      if(cache == null) {
         reportError(null, 0);
         return null;
      } else {
         return (SpriteCache)cache.get(key);
      }
   }

   private static SpriteCache remove(Integer key) {
      if(cache == null) {
         reportError(null, 0);
         return null;
      } else {
         return (SpriteCache)cache.remove(key);
      }
   }

   // Key layout: (sprite << 10) + frame, bit 30 marks animation tables, bit 31 cached sprites.
   private static Integer makeKey(int sprite, int frame, boolean animation, boolean cached) {
      // frame fills the low ten bits, so it must stay below 1024 for neighbouring sprites' keys to
      // stay apart. Example: sprite 3, frame 5 gives 3077, plus 1 << 30 for an animation table.
      int key = (sprite << 10) + frame;
      // Bit 31 turns cached keys into negative ints, which still stay distinct from uncached keys.
      return new Integer(key + ((animation?1:0) << 30) + ((cached?1:0) << 31));
   }

   /**
    * Codes used by callers: 0 cache missing, 1 null entry, 2 duplicate key, 3 repeated init.
    */
   private static void reportError(Integer key, int errorCode) {
      if(key != null) {
         key.intValue();
      }
   }

   // Copies the palette once and returns the index of its first fully transparent colour.
   private static int loadPalette(SpriteCache cacheEntry, int spriteId, int paletteNumber, boolean cached) {
      Sprite sprite;
      if(cached) {
         sprite = Game.cachedSprites[spriteId];
      } else {
         sprite = Game.sprites[spriteId];
      }

      // The palettes array is sized from the sprite's paletteCount on first use and kept for the
      // life of the entry.
      if(cacheEntry.palettes == null) {
         cacheEntry.palettes = new int[sprite.paletteCount][];
      }

      // Only a palette not yet copied is scanned, so a repeat call for the same palette returns 0
      // wherever its transparent colour sits.
      if(cacheEntry.palettes[paletteNumber] == null) {
         if(cacheEntry.palettes[paletteNumber] == null) {
            cacheEntry.palettes[paletteNumber] = new int[sprite.paletteColors[paletteNumber].length];
            System.arraycopy(sprite.paletteColors[paletteNumber], 0, cacheEntry.palettes[paletteNumber], 0, sprite.paletteColors[paletteNumber].length);
         }

         for(int n = 0; n < sprite.paletteColors[paletteNumber].length; ++n) {
            // A colour counts as transparent when its top (alpha) byte is zero. Example: if the
            // third colour is the first with alpha 0, the result is 2.
            if((-16777216 & sprite.paletteColors[paletteNumber][n]) == 0) {
               return n;
            }
         }
      }

      // Also returned when no colour is transparent.
      return 0;
   }

   /**
    * Loads one uncached frame without scaling; a step count of -1 would make a scaled build return
    * at once.
    */
   public static void loadFrame(int sprite, int frame) {
      buildFrames(sprite, frame, null, -1, false, scaleEnabled);
   }

   /**
    * Like loadFrame but with six scale steps, so it also builds when scaleEnabled is set.
    */
   public static void loadFrameSized(int sprite, int frame, int steps) {
      buildFrames(sprite, frame, null, 6, false, scaleEnabled);
   }

   /**
    * Builds the cached sprite's frame unscaled, with every palette of the sprite.
    */
   public static void loadFrameEx(int sprite, int frameNumber, int[] palettes, boolean cached, boolean scaled) {
      buildFrames(sprite, frameNumber, null, -1, true, false);
   }

   /**
    * paletteList limits which palettes are copied; on the scaled path its first element also picks
    * the palette to render.
    */
   public static void loadFrames(int sprite, int frame, int[] palettesToLoad, int size, boolean cached) {
      buildFrames(sprite, frame, palettesToLoad, 6, cached, scaleEnabled);
   }

   /**
    * Two paths. The scaled one renders Image copies per step for one palette and returns; the
    * other composes the frame from its modules into one buffer and files it with its bounds. Both
    * store under the same non-animation key.
    */
   private static void buildFrames(int sprite, int frame, int[] paletteList, int scaleSteps, boolean cached, boolean scaled) {
      if(scaled) {
         // A scaled build needs at least one step; zero or negative counts build nothing.
         if(scaleSteps <= 0) {
            return;
         }

         Sprite sourceSprite;
         if(cached) {
            sourceSprite = Game.cachedSprites[sprite];
         } else {
            sourceSprite = Game.sprites[sprite];
         }

         int paletteTotal = sourceSprite.paletteCount;
         int renderPalette = sourceSprite.getPalette();
         if(paletteList != null) {
            // When paletteList is given, paletteList[0] picks the palette slot to render and to file the
            // images under, in place of the sprite's current one.
            renderPalette = paletteList[0];
         }

         // A palette already rendered for this frame is skipped, and an existing entry keeps the
         // frameBounds size from its first build.
         SpriteCache scaledEntry = get(makeKey(sprite, frame, false, cached));
         if(scaledEntry == null) {
            scaledEntry = new SpriteCache(scaled);
            // Four shorts per step.
            scaledEntry.frameBounds = new short[scaleSteps << 2];
            scaledEntry.scaledImages = new Image[paletteTotal][];
         }

         short[] frameBounds = scaledEntry.frameBounds;
         Image[][] scaledImages = scaledEntry.scaledImages;
         if(scaledImages[renderPalette] == null) {
            int[] frameRect = new int[4];
            // getBounds fills left, top, right and bottom; width and height are their differences.
            sourceSprite.getBounds(frameRect, frame, 0, 0, 0);

            int boundsX = frameRect[0];
            int boundsY = frameRect[1];
            int width = frameRect[2] - boundsX;
            int height = frameRect[3] - boundsY;
            // The shared scratch buffer must hold the whole frame. Both references are dropped
            // before System.gc() so the old array can be reclaimed before the larger one is
            // allocated. Afterwards Sprite.pixelBuffer and Game.sharedPixelBuffer are the same
            // array.
            if(width * height > Game.sharedPixelBuffer.length) {
               Game.sharedPixelBuffer = null;
               Sprite.pixelBuffer = null;
               System.gc();
               Sprite.pixelBuffer = Game.sharedPixelBuffer = new int[width * height];
            }

            // The frame is drawn over a solid key colour so its empty pixels can be found after
            // reading it back.
            Image image = Image.createImage(width, height);
            Graphics g = image.getGraphics();
            // getDisplayColor gives the colour the device really stores for the key, so the later
            // comparison, with alpha masked off, matches what fillRect left.
            int keyColor = g.getDisplayColor(16711935) & 16777215;
            g.setColor(16711935);
            g.fillRect(0, 0, width, height);
            if(paletteList != null) {
               // Switches the sprite to the requested palette before drawing and doesn't switch it
               // back.
               sourceSprite.setPalette(paletteList[0]);
            }

            // Drawing at -boundsX, -boundsY puts the frame's top-left corner at the image origin.
            sourceSprite.drawFrame(g, frame, -boundsX, -boundsY, 0, 0, 0);
            // From here on the frame's pixels are read from Game.sharedPixelBuffer with row stride
            // width, so this call must leave them there.
            Game.shiftImageRows(image, Game.sharedPixelBuffer, 0, width, 0, 0, width, height);
            System.gc();
            // One buffer is reused for every step; Image.createRGBImage builds an immutable image
            // from it, so overwriting it for the next step leaves earlier images intact.
            int[] rgbData = new int[width * height];
            scaledImages[renderPalette] = new Image[scaleSteps];

            // Pre-render one nearest-neighbour scaled copy per step, from 1/scaleSteps up to full size.
            for(int stepIndex = 0; stepIndex < scaleSteps; ++stepIndex) {
               // Step scale in 12-bit fixed point; stepIndex + 1 is shifted before the division. With
               // scaleSteps 6 the steps are 682, 1365, 2048, 2730, 3413 and 4096, so the last
               // copy is full size.
               int scale = (stepIndex + 1 << 12) / scaleSteps;
               int sizeX = GameCanvas.toInt(width * scale);
               int sizeY = GameCanvas.toInt(height * scale);
               // Tiny frames at small steps still get at least a 1 by 1 image rather than a
               // zero-size one, which createRGBImage would reject.
               if(sizeX < 1) {
                  sizeX = 1;
               }

               if(sizeY < 1) {
                  sizeY = 1;
               }

               // Each step stores its scaled size and the frame offset scaled by the same factor,
               // read back by drawFrameEx and getMetricScaled.
               frameBounds[stepIndex << 2] = (short)sizeX;
               frameBounds[(stepIndex << 2) + 1] = (short)sizeY;
               frameBounds[(stepIndex << 2) + 2] = (short)GameCanvas.toInt(frameRect[0] * scale);
               frameBounds[(stepIndex << 2) + 3] = (short)GameCanvas.toInt(frameRect[1] * scale);

               for(int y = 0; y < sizeY; ++y) {
                  for(int x = 0; x < sizeX; ++x) {
                     // Sampling is centred: the distance from the copy's centre is divided by the
                     // scale, added to the source centre and clamped to the frame. Example: width
                     // 12 at scale 2048 with sizeX 6 makes x 0 read source (0 - 3) * 2 + 6 = 0.
                     int sourceX = (x - (sizeX >> 1) << 12) / scale + (width >> 1);
                     int sourceY = (y - (sizeY >> 1) << 12) / scale + (height >> 1);
                     if(sourceX < 0) {
                        sourceX = 0;
                     }

                     if(sourceX >= width) {
                        sourceX = width - 1;
                     }

                     if(sourceY < 0) {
                        sourceY = 0;
                     }

                     if(sourceY >= height) {
                        sourceY = height - 1;
                     }

                     int px = Game.sharedPixelBuffer[sourceX + sourceY * width];
                     // Pixels showing the key colour become 16711935, whose alpha byte is zero, so
                     // createRGBImage with alpha processing makes them transparent; other pixels
                     // keep the alpha that was read back.
                     if((16777215 & px) == keyColor) {
                        px = 16711935;
                     }

                     rgbData[x + y * sizeX] = px;
                  }
               }

               scaledImages[renderPalette][stepIndex] = Image.createRGBImage(rgbData, sizeX, sizeY, true);
            }

            System.gc();
            put(makeKey(sprite, frame, false, cached), scaledEntry);
         }
         return;
      }

      // Unscaled path: an existing entry is reused and updated, so the palettes and indexedPixels
      // it already has are kept.
      SpriteCache entry = get(makeKey(sprite, frame, false, cached));
      if(entry == null) {
         entry = new SpriteCache(scaled);
         // -1 marks that no ARGB palette has been recorded yet.
         entry.paletteIndex = -1;
      }

      Sprite s;
      if(cached) {
         s = Game.cachedSprites[sprite];
      } else {
         s = Game.sprites[sprite];
      }

      // The index treated as empty in the composed frame: whatever loadPalette returned for the
      // last palette in the list, or 0.
      int transparent = 0;
      // Only sprites with encoded pixel data use palettes here; module-image sprites skip this and
      // keep transparent at 0.
      if(s.encodedPixels != null) {
         if(paletteList == null) {
            for(int k = 0; k < s.paletteCount; ++k) {
               transparent = loadPalette(entry, sprite, k, cached);
            }
         } else {
            for(int k = 0; k < paletteList.length; ++k) {
               transparent = loadPalette(entry, sprite, paletteList[k], cached);
            }
         }
      }

      boolean usePalette = false;
      int[] bounds = new int[4];
      s.getBounds(bounds, frame, 0, 0, 0);

      int left = bounds[0];
      int top = bounds[1];
      int width = bounds[2] - bounds[0];
      int height = bounds[3] - bounds[1];
      // Garbage is collected before the frame-sized buffer is allocated.
      System.gc();
      int[] framePixels = new int[width * height];

      // The frame starts filled with the transparent value, so pixels that no module covers read
      // as empty.
      for(int k = 0; k < framePixels.length; ++k) {
         framePixels[k] = transparent;
      }

      // A frame is a run of parts from frameStart onward; each part places one module at an offset
      // with flip flags.
      byte partCount = s.partCounts[frame];
      int part = s.frameStart[frame];

      for(int n3 = 0; n3 < partCount; ++n3) {
         int module = s.partIds[part] & 255;
         // Only modules of type 0 carry pixels; other types are skipped but still advance part.
         if(s.moduleTypes[module] == 0) {
            int partX = s.partX[part] - left;
            int partY = s.partY[part] - top;
            byte flags = s.partFlags[part];
            byte partWidth = s.moduleByteWidths[module];
            byte partHeight = s.moduleByteHeights[module];
            // Bit 1 of the part flags reverses each row, and bit 2 reverses the order of the rows.
            boolean flipAroundX = (flags & 1) != 0;
            boolean flipAroundY = (flags & 2) != 0;
            // Encoded modules decode to palette indices in the shared buffer, one int per pixel in
            // row-major order.
            if(s.encodedPixels != null) {
               int src = s.pixelOffsets[module];
               int sizeX = s.width(module);
               int sizeY = s.height(module);
               byte[] pixels = s.encodedPixels;
               int dst = 0;
               // The decoders below rely on the shared buffer holding at least this many pixels.
               int size = sizeX * sizeY;
               if(size > Game.sharedPixelBuffer.length) {
                  (new StringBuffer()).append("ERROR: sizeX x sizeY > s_rgbTemp.length (").append(sizeX).append(" x ").append(sizeY).append(" = ").append(size).append(" > ").append(Game.sharedPixelBuffer.length).append(") !!!");
               }

               int[] buffer = Game.sharedPixelBuffer;
               if(s.encoding == 25840) {
                  // Each byte holds a colour index and a repeat count.
                  while(dst < size) {
                     int value = pixels[src++] & 255;
                     int color = value & s.mask;
                     // The loop tests count before decrementing, so count + 1 pixels are written;
                     // a count of 0 still writes one pixel.
                     int count = value >> s.shift;

                     while(count-- >= 0) {
                        buffer[dst++] = color;
                     }
                  }
               } else if(s.encoding == 10225) {
                  // Bytes above 127 give a run length followed by the colour to repeat.
                  while(dst < size) {
                     int value = pixels[src++] & 255;
                     // Example: bytes 131 then 5 write index 5 three times; a single byte 7 writes
                     // one pixel of index 7.
                     if(value > 127) {
                        int color = pixels[src++] & 255;
                        value -= 128;

                        while(value-- > 0) {
                           buffer[dst++] = color;
                        }
                        continue;
                     }

                     buffer[dst++] = value;
                  }
               } else if(s.encoding == 22258) {
                  // Bytes above 127 start a literal block, others a run of the next byte.
                  while(dst < size) {
                     int value = pixels[src++] & 255;
                     // Example: 130 followed by 4 and 9 copies the two pixels 4 and 9; 3 followed
                     // by 6 writes 6 three times.
                     if(value > 127) {
                        value -= 128;

                        while(value-- > 0) {
                           buffer[dst++] = pixels[src++] & 255;
                        }
                        continue;
                     }

                     int color = pixels[src++] & 255;

                     while(value-- > 0) {
                        buffer[dst++] = color;
                     }
                  }
               } else if(s.encoding == 5632) {
                  // Two 4-bit indices per byte, high nibble first.
                  while(dst < size) {
                     byte packed = pixels[src++];
                     buffer[dst++] = packed >> 4 & 15;
                     buffer[dst++] = packed & 15;
                  }
               } else if(s.encoding == 1024) {
                  // Four 2-bit indices per byte, most significant pair first.
                  while(dst < size) {
                     byte packed = pixels[src++];
                     buffer[dst++] = packed >> 6 & 3;
                     buffer[dst++] = packed >> 4 & 3;
                     buffer[dst++] = packed >> 2 & 3;
                     buffer[dst++] = packed & 3;
                  }
               } else if(s.encoding == 512) {
                  // Eight 1-bit indices per byte, most significant bit first.
                  while(dst < size) {
                     byte packed = pixels[src++];
                     buffer[dst++] = packed >> 7 & 1;
                     buffer[dst++] = packed >> 6 & 1;
                     buffer[dst++] = packed >> 5 & 1;
                     buffer[dst++] = packed >> 4 & 1;
                     buffer[dst++] = packed >> 3 & 1;
                     buffer[dst++] = packed >> 2 & 1;
                     buffer[dst++] = packed >> 1 & 1;
                     buffer[dst++] = packed & 1;
                  }
               } else {
                  (new StringBuffer()).append("ERROR : sprite encoding Not Enabled, look at your configuration. Encoding requested : ").append(s.encoding);
               }

               // Marks that this part gave palette indices; the value left by the last part with
               // pixels decides how the whole frame is stored.
               usePalette = true;
            } else if(s.moduleImages != null && s.moduleImages[s.getPalette()] != null && s.moduleImages[s.getPalette()][module] != null) {
               Game.shiftImageRows(s.moduleImages[s.getPalette()][module], Game.sharedPixelBuffer, 0, partWidth, 0, 0, partWidth, partHeight);
               usePalette = false;
               entry.paletteIndex = s.getPalette();
            }

            // readIndex walks the module's pixels in the shared buffer in order; only the write
            // position is flipped.
            int readIndex = 0;
            int row;
            int end;
            int step;
            if(flipAroundY) {
               row = partHeight - 1;
               end = -1;
               step = -1;
            } else {
               row = 0;
               end = partHeight;
               step = 1;
            }

            for(; row != end; row += step) {
               // partX and partY are relative to the frame's left and top, so dst lands inside
               // framePixels.
               int dst = (partY + row) * width + partX;
               if(!flipAroundX) {
                  int count = partWidth;
                  while(count-- > 0) {
                     // Indexed pixels equal to transparent and ARGB pixels with zero alpha are
                     // skipped, so later parts paint over earlier ones only where they have
                     // content.
                     if(usePalette) {
                        if(Game.sharedPixelBuffer[readIndex] != transparent) {
                           framePixels[dst] = Game.sharedPixelBuffer[readIndex];
                        }
                     } else if((Game.sharedPixelBuffer[readIndex] & -16777216) != 0) {
                        framePixels[dst] = Game.sharedPixelBuffer[readIndex];
                     }

                     ++readIndex;
                     ++dst;
                  }
               } else {
                  // A mirrored row sets readIndex to the row's last pixel and reads backwards, then
                  // moves readIndex one past it to the next row. Example: partWidth 4 from
                  // readIndex 0 reads 3, 2, 1, 0 and leaves readIndex at 4.
                  readIndex += partWidth - 1;

                  for(int src = 0; src < partWidth; ++src) {
                     if(usePalette) {
                        if(Game.sharedPixelBuffer[readIndex - src] != transparent) {
                           framePixels[dst] = Game.sharedPixelBuffer[readIndex - src];
                        }
                     } else if((Game.sharedPixelBuffer[readIndex - src] & -16777216) != 0) {
                        framePixels[dst] = Game.sharedPixelBuffer[readIndex - src];
                     }

                     ++dst;
                  }

                  ++readIndex;
               }
            }
         }

         ++part;
      }

      // indexedPixels is written only once per entry, so a rebuild keeps the first indices. The
      // byte cast keeps the low 8 bits, which draws read back with & 255.
      if(usePalette) {
         if(entry.indexedPixels == null) {
            entry.indexedPixels = new byte[framePixels.length];

            for(int n3 = 0; n3 < framePixels.length; ++n3) {
               entry.indexedPixels[n3] = (byte)framePixels[n3];
            }
         }

         // Loading the palettes again copies any that are still missing and leaves those already
         // present as they are.
         if(paletteList == null) {
            for(int n3 = 0; n3 < s.paletteCount; ++n3) {
               loadPalette(entry, sprite, n3, cached);
            }
         } else {
            for(int n3 = 0; n3 < paletteList.length; ++n3) {
               loadPalette(entry, sprite, paletteList[n3], cached);
            }
         }
      } else {
         // ARGB frames keep the int buffer itself.
         entry.rgbPixels = framePixels;
      }

      // Bounds hold width, height and the frame's left and top offsets from its origin.
      entry.frameBounds = new short[4];
      entry.frameBounds[0] = (short)width;
      entry.frameBounds[1] = (short)height;
      entry.frameBounds[2] = (short)left;
      entry.frameBounds[3] = (short)top;
      put(makeKey(sprite, frame, false, cached), entry);
   }

   /**
    * Always builds from cachedSprites, animation 0 and six scale steps, whatever cached and
    * stepCount are passed in.
    */
   public static void loadFrameTable(int sprite, int frameIndex, int[] frames, int stepCount, boolean cached) {
      boolean scaled = scaleEnabled;
      cached = true;
      stepCount = 6;
      int animation = 0;
      SpriteCache animationEntry = new SpriteCache(scaled);
      Sprite s;
      if(cached) {
         s = Game.cachedSprites[sprite];
      } else {
         s = Game.sprites[sprite];
      }

      // Every frame of animation 0 is built with buildFrames and recorded in the table.
      int animFrameCount = s.getFrameCount(animation);
      animationEntry.frameCount = animFrameCount;
      animationEntry.frameTable = new short[animFrameCount * 5];

      // Each entry: duration, x offset, y offset, flags, frame.
      for(int i = 0; i < animFrameCount; ++i) {
         int animFrame = s.getFrameIndex(animation, i);
         // Each referenced frame is built first so drawAnimated can draw it through drawFrameEx
         // under the same cached key.
         buildFrames(sprite, animFrame, null, stepCount, cached, scaled);
         animationEntry.frameTable[i * 5 + 0] = (short)s.getFrameDuration(animation, i);
         animationEntry.frameTable[i * 5 + 1] = (short)s.getAnimFrameX(s.animStart[animation] + i);
         animationEntry.frameTable[i * 5 + 2] = (short)s.getAnimFrameY(s.animStart[animation] + i);
         animationEntry.frameTable[i * 5 + 3] = (short)s.animFlags[s.animStart[animation] + i];
         // The frame number is stored as a short; drawAnimated passes it back as the frame to
         // draw.
         animationEntry.frameTable[i * 5 + 4] = (short)animFrame;
      }

      // Filed under frame 0 with the animation bit set, which is the key drawAnimated reads.
      put(makeKey(sprite, animation, true, cached), animationEntry);
   }

   /**
    * Drops only uncached, non-animation entries; cached frames and animation tables stay.
    */
   public static void release(int sprite, int frame) {
      remove(makeKey(sprite, frame, false, false));
   }

   public static void drawFrame(int sprite, int frame, int scale, int x, int y, int flags) {
      drawFrameEx(sprite, frame, scale, x, y, flags, false);
   }

   /**
    * Scaled entries draw the nearest pre-rendered copy. Other entries are scaled in software into
    * Game.sharedPixelBuffer and clipped to a 348 by 240 area. A frame that was never loaded
    * draws nothing.
    */
   public static void drawFrameEx(int sprite, int frame, int scale, int x, int y, int flags, boolean cached) {
      SpriteCache entry = get(makeKey(sprite, frame, false, cached));
      if(entry == null) {
         return;
      }

      if(entry.scaled) {
         // Scaled entries skip clipping and use drawPalette directly as the index into
         // scaledImages.
         Image[] images = entry.scaledImages[drawPalette];
         int length = images.length;
         // scale is clamped to full size so the computed step stays within the image array.
         if(scale > GameCanvas.UNIT) {
            scale = GameCanvas.UNIT;
         }

         // The half-unit offset picks the pre-rendered copy whose step scale is nearest the
         // requested one.
         int index = GameCanvas.toInt(length * scale - (GameCanvas.UNIT >> 1) - 1);
         int boundsOffset = index << 2;
         short[] bounds = entry.frameBounds;
         int drawX = x + bounds[boundsOffset + 2];
         int drawY = y + bounds[boundsOffset + 3];
         Image image = images[index];
         // The stored offsets are already scaled, so they are added as they are; flags go through
         // Sprite.flagTransforms to a transform.
         GameCanvas.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.flagTransforms[flags], drawX, drawY, Graphics.TOP | Graphics.LEFT);
         return;
      }

      int palette = drawPalette;
      int[] paletteColors = null;
      byte[] indexed = null;
      int[] rgbPixels = null;
      // Indexed data is drawn unless ARGB pixels exist for the current drawPalette; a palette past
      // those loaded falls back to 0.
      if(entry.indexedPixels != null && (entry.rgbPixels == null || palette != entry.paletteIndex)) {
         if(palette > entry.palettes.length - 1) {
            palette = 0;
         }

         paletteColors = entry.palettes[palette];
         indexed = entry.indexedPixels;
      } else {
         rgbPixels = entry.rgbPixels;
      }

      // Masking reads the stored shorts as unsigned sizes.
      int width = entry.frameBounds[0] & '\uffff';
      int height = entry.frameBounds[1] & '\uffff';
      short offsetX = entry.frameBounds[2];
      short offsetY = entry.frameBounds[3];
      int clipX = 0;
      int clipY = 0;
      int clipWidth = 0;
      int clipHeight = 0;
      // The frame's edges relative to the anchor, scaled; their differences give the size on
      // screen.
      int left = GameCanvas.toInt(offsetX * scale);
      int top = GameCanvas.toInt(offsetY * scale);
      int right = GameCanvas.toInt((width + offsetX) * scale);
      int bottom = GameCanvas.toInt((height + offsetY) * scale);
      int drawWidth = right - left;
      int drawHeight = bottom - top;
      // A frame that scales to zero width or height draws nothing.
      if(drawWidth != 0 && drawHeight != 0) {
         int startX;
         int endX;
         int stepX;
         int screenX;
         // Bit 1 mirrors horizontally: columns are walked from the right edge back, and the frame
         // lands to the left of x.
         if((flags & 1) == 0) {
            // Columns past the 348-pixel width are trimmed from the end and columns left of 0 from
            // the start. Example: x + left at -5 with drawWidth 20 sets clipX to 5, moves x so
            // drawing starts at screen 0, and leaves 15 columns.
            if(x + right > 348) {
               clipWidth = x + right - 348;
            }

            if(x + left < 0) {
               clipX = -(x + left);
               x += clipX;
            }

            startX = clipX;
            endX = drawWidth - clipWidth;
            stepX = 1;
            screenX = x + left;
         } else {
            // In the mirrored case the source is walked backwards, so the two clip amounts swap
            // roles.
            if(x - left > 348) {
               clipX = x - left - 348;
            }

            if(x - right < 0) {
               clipWidth = -(x - right);
               x += clipWidth;
            }

            startX = drawWidth - 1 - clipWidth;
            endX = clipX - 1;
            stepX = -1;
            screenX = x - right;
         }

         int startY;
         int endY;
         int stepY;
         int screenY;
         // Bit 2 mirrors vertically in the same way against the 240-row height.
         if((flags & 2) == 0) {
            if(y + bottom > 240) {
               clipHeight = y + bottom - 240;
            }

            if(y + top < 0) {
               clipY = -(y + top);
               y += clipY;
            }

            startY = clipY;
            endY = drawHeight - clipHeight;
            stepY = 1;
            screenY = y + top;
         } else {
            if(y - top > 240) {
               clipY = y - top - 240;
            }

            if(y - bottom < 0) {
               clipHeight = -(y - bottom);
               y += clipHeight;
            }

            startY = drawHeight - 1 - clipHeight;
            endY = clipY - 1;
            stepY = -1;
            screenY = y - bottom;
         }

         int visibleWidth = drawWidth - clipX - clipWidth;
         int visibleHeight = drawHeight - clipY - clipHeight;
         // Nothing is drawn if the visible block is empty or wouldn't fit in the shared buffer.
         if(visibleWidth * visibleHeight < Game.sharedPixelBuffer.length) {
            if(visibleWidth > 0 && visibleHeight > 0) {
               // Source step per screen pixel in 20.12 fixed point.
               int step = GameCanvas.UNIT * GameCanvas.UNIT / scale;
               int u;
               // Forward walks start at the clipped offset. Backward walks start at the last
               // source column less what was clipped, rounded up within that column.
               if(stepX > 0) {
                  u = startX * step;
               } else {
                  u = (width - 1 << 12) - clipWidth * step + GameCanvas.UNIT - 1;
               }

               int v;
               if(stepY > 0) {
                  v = startY * step;
               } else {
                  v = (height - 1 << 12) - clipHeight * step + GameCanvas.UNIT - 1;
               }

               int du = step * stepX;
               int dv = step * stepY;
               int dst = 0;
               int[] buffer = Game.sharedPixelBuffer;
               int skipped = 0;
               // The indexed and ARGB loops are the same apart from the palette lookup.
               if(indexed != null) {
                  for(int row = startY; row != endY; row += stepY) {
                     int srcY = GameCanvas.toInt(v);
                     int srcU = u;
                     int rowOffset = srcY * width;
                     int rowStart = dst;
                     // Rows whose source lies past the frame's last row write nothing and are
                     // counted in skipped, which shortens the drawn block by that many rows.
                     if(srcY >= 0 && srcY < height) {
                        for(int col = startX; col != endX; col += stepX) {
                           buffer[dst] = paletteColors[indexed[(srcU >> 12) + rowOffset] & 255];
                           ++dst;
                           srcU += du;
                        }
                     } else if(srcY >= 0) {
                        ++skipped;
                     }

                     // dst is reset to the row start plus visibleWidth, so every output row keeps
                     // the same stride whatever was written.
                     dst = rowStart + visibleWidth;
                     v += dv;
                  }
               } else {
                  for(int row = startY; row != endY; row += stepY) {
                     int srcY = GameCanvas.toInt(v);
                     int srcU = u;
                     int rowOffset = srcY * width;
                     int rowStart = dst;
                     if(srcY >= 0 && srcY < height) {
                        for(int col = startX; col != endX; col += stepX) {
                           buffer[dst] = rgbPixels[(srcU >> 12) + rowOffset];
                           ++dst;
                           srcU += du;
                        }
                     } else if(srcY >= 0) {
                        ++skipped;
                     }

                     dst = rowStart + visibleWidth;
                     v += dv;
                  }
               }

               try {
                  // An exception from drawing ends the call without drawing.
                  GameCanvas.drawPixels(GameCanvas.graphics, buffer, 0, visibleWidth, screenX, screenY, visibleWidth, visibleHeight - skipped, true);
               } catch (Exception e) {
                  return;
               }
            }
         }
      }
   }

   /**
    * Rotates the uncached entry for sprite 25, frame 1 by angle and draws it at offsetScreenX plus
    * its frame offset, with y added vertically; only an unscaled ARGB entry is drawn, and any
    * other entry draws nothing.
    */
   public static void drawRotated(int rotatedSprite, int rotatedFrame, int screenOffsetX, int y, int rx, int angle, int pivotX, int pivotY) {
      int centerY = 54;
      int centerX = 84;
      int offsetScreenX = 59;
      SpriteCache rotatedEntry = get(makeKey(25, 1, false, false));
      if(rotatedEntry != null && !rotatedEntry.scaled && rotatedEntry.indexedPixels == null) {
         int[] rgbPixels = rotatedEntry.rgbPixels;
         int width = rotatedEntry.frameBounds[0] & '\uffff';
         int height = rotatedEntry.frameBounds[1] & '\uffff';
         short frameLeft = rotatedEntry.frameBounds[2];
         short frameTop = rotatedEntry.frameBounds[3];
         int[] bounds = new int[4];
         // cos is taken as the sine of the complementary angle, from the same sine function.
         int cos = GameCanvas.sin(GameCanvas.QUARTER_ANGLE - angle);
         int sin = GameCanvas.sin(angle);
         int x0 = -centerX;
         int x1 = width - centerX;
         int y0 = -centerY;
         int y1 = height - centerY;
         // Rotated corners of the image around its centre, stored as x/y pairs.
         rotatedCorners[0] = GameCanvas.toInt(x0 * sin + y0 * cos);
         rotatedCorners[1] = GameCanvas.toInt(centerX * cos + y0 * sin);
         rotatedCorners[2] = GameCanvas.toInt(x0 * sin + y1 * cos);
         rotatedCorners[3] = GameCanvas.toInt(centerX * cos + y1 * sin);
         rotatedCorners[4] = GameCanvas.toInt(x1 * sin + y0 * cos);
         rotatedCorners[5] = GameCanvas.toInt(-x1 * cos + y0 * sin);
         rotatedCorners[6] = GameCanvas.toInt(x1 * sin + y1 * cos);
         rotatedCorners[7] = GameCanvas.toInt(-x1 * cos + y1 * sin);
         // Indices of the extreme corners, with even slots holding x and odd slots y; the scan
         // starts from corner 0 and compares it with the other three.
         int minX = 0;
         int maxX = 0;
         int minY = 1;
         int maxY = 1;

         for(int k = 2; k < 8; ++k) {
            if((k & 1) == 0) {
               if(rotatedCorners[minX] > rotatedCorners[k]) {
                  minX = k;
               } else if(rotatedCorners[maxX] < rotatedCorners[k]) {
                  maxX = k;
               }
            } else if(rotatedCorners[minY] > rotatedCorners[k]) {
               minY = k;
            } else if(rotatedCorners[maxY] < rotatedCorners[k]) {
               maxY = k;
            }
         }

         int right = rotatedCorners[maxX];
         int left = rotatedCorners[minX];
         int bottom = rotatedCorners[maxY];
         int top = rotatedCorners[minY];
         // The size of the rotated bounding box sets the output block.
         int rotatedWidth = right - left;
         int rotatedHeight = bottom - top;
         int[] pixels = Game.sharedPixelBuffer;
         // The shared buffer grows when the rotated box needs more pixels than it holds.
         if(pixels.length < rotatedWidth * rotatedHeight) {
            Game.sharedPixelBuffer = null;
            pixels = Game.sharedPixelBuffer = new int[rotatedWidth * rotatedHeight];
         }

         // Inverse mapping: each output pixel steps through source coordinates in 12-bit fixed
         // point, starting from the box's top-left corner mapped back into the source.
         int negCos = -cos;
         int rowY = (centerY << 12) + (-left * negCos + top * sin);
         int rowX = (centerX << 12) + left * sin + top * negCos;
         int p = 0;

         for(int row = 0; row < rotatedHeight; ++row) {
            int srcX = rowX;
            int srcY = rowY;

            for(int px = 0; px < rotatedWidth; ++px) {
               int sx = srcX >> 12;
               int sy = srcY >> 12;
               // Nearest-neighbour sampling; output pixels that map outside the source are set to
               // zero.
               if(sx >= 0 && sx < width && sy >= 0 && sy < height) {
                  pixels[p] = rgbPixels[sy * width + sx];
               } else {
                  pixels[p] = 0;
               }

               ++p;
               // Along a row the source advances by (sin, cos); each new row starts (negCos, sin)
               // further on from the previous row's start.
               srcX += sin;
               srcY += cos;
            }

            rowX += negCos;
            rowY += sin;
         }

         bounds[0] = left;
         bounds[1] = top;
         bounds[2] = rotatedWidth;
         bounds[3] = rotatedHeight;
         // The box's offset from the centre plus the frame's stored offsets positions the result.
         int drawX = frameLeft + (bounds[0] + centerX);
         int drawY = frameTop + (bounds[1] + centerY);
         GameCanvas.drawPixels(GameCanvas.graphics, Game.sharedPixelBuffer, 0, bounds[2], offsetScreenX + drawX, y + drawY, bounds[2], bounds[3], true);
      }
   }

   /**
    * Returns true when the animation has run its full length or no table was loaded, and false
    * otherwise.
    */
   public static boolean drawAnimated(int sprite, int animIndex, int scale, int x, int y, int flags, int time, int totalTime, boolean flipX) {
      SpriteCache animationTable = get(makeKey(sprite, 0, true, true));
      if(animationTable == null) {
         return true;
      }

      boolean finished = false;
      int totalDuration = 0;

      // The sum of all frame durations is the span that totalTime is scaled onto.
      for(int i = 0; i < animationTable.frameCount; ++i) {
         totalDuration += animationTable.frameTable[i * 5 + 0];
      }

      int index = animationTable.frameCount;
      // totalTime must not be zero. Example: durations 2, 3, 5, time 4 and totalTime 10 give
      // remaining 4. It goes negative on the second entry, so index is 1. At or past totalTime it
      // never goes negative: the last frame is shown and the animation is finished.
      int remaining = time * totalDuration / totalTime;

      for(int i = 0; i < animationTable.frameCount; ++i) {
         if((remaining -= animationTable.frameTable[i * 5 + 0]) < 0) {
            index = i;
            break;
         }
      }

      // When no frame was selected, the last one is held and finished becomes true.
      if(index > animationTable.frameCount - 1) {
         index = animationTable.frameCount - 1;
         finished = true;
      }

      // Frame offsets are scaled and then mirrored along with the caller's flags.
      int offsetX = GameCanvas.toInt(animationTable.frameTable[index * 5 + 1] * scale);
      int offsetY = GameCanvas.toInt(animationTable.frameTable[index * 5 + 2] * scale);
      int drawX;
      if((flags & 1) != 0) {
         drawX = x - offsetX;
      } else {
         drawX = x + offsetX;
      }

      int drawY;
      if((flags & 2) != 0) {
         drawY = y - offsetY;
      } else {
         drawY = y + offsetY;
      }

      // The frame's own flags are XORed with the caller's, so a frame mirrored in the table draws
      // unmirrored when the caller mirrors it too; drawing uses the cached entries built by
      // loadFrameTable.
      drawFrameEx(sprite, animationTable.frameTable[index * 5 + 4], scale, drawX, drawY, animationTable.frameTable[index * 5 + 3] ^ flags, true);
      return finished;
   }

   // Draws the sprite stretched onto a quad whose left and right edges are vertical.
   public static void drawScaledSprite(int sprite, int frame, int left, int right, int topLeft, int topRight, int bottomRight, int bottomLeft, int flags, boolean cached) {
      // Requires a positive width and edges that are not inverted; a quad lying wholly off the
      // 348-pixel width draws nothing.
      if(right > left && bottomLeft >= topLeft && bottomRight >= topRight) {
         if(right > 0 && left < 348) {
            try {
               // The texture is frame 0 of the cached sprite.
               SpriteCache textureEntry = get(makeKey(sprite, 0, false, true));
               if(textureEntry == null) {
                  return;
               }

               int palette = drawPalette;
               boolean flipX = (flags & 1) != 0;
               int width = textureEntry.frameBounds[0] & '\uffff';
               int height = textureEntry.frameBounds[1] & '\uffff';
               int columns = right - left;
               int fullColumns = columns;
               // Texture columns are tracked in 12-bit fixed point, and texUStep is the texture
               // width covered per screen column. Example: a 64-wide texture over 32 columns steps
               // two texels.
               int texWidth = width << 12;
               int texUStep = texWidth / columns;
               int texU = 0;
               // Mirrored drawing starts at the last texture column and walks back.
               if(flipX) {
                  texU = texWidth - texUStep;
                  texUStep = -texUStep;
               }

               // topStep and bottomStep are the per-column changes of the top and bottom edges in
               // fixed point.
               int topDelta = topRight - topLeft;
               int topStep = (topDelta << 12) / columns;
               int bottomDelta = bottomRight - bottomLeft;
               int bottomStep = (bottomDelta << 12) / columns;
               int columnsPerRow = 0;
               // columnsPerRow converts rows of top-edge slope into columns, used below to skip
               // columns whose top lies below the screen; it stays zero for a flat top.
               if(topRight != topLeft) {
                  columnsPerRow = (fullColumns << 12) / Math.abs(topDelta);
               }

               int topFixed = topLeft << 12;
               int bottomFixed = bottomLeft << 12;
               // Columns left of the screen are skipped by advancing the texture and edges as if
               // they were drawn; a texture position that leaves the texture ends the draw.
               if(left < 0) {
                  int skip = 0 - left;
                  columns -= skip;
                  if((texU += texUStep * skip) < 0 || texU >= texWidth) {
                     return;
                  }

                  topFixed += topStep * skip;
                  bottomFixed += bottomStep * skip;
                  topLeft = GameCanvas.toInt(topFixed);
                  bottomLeft = GameCanvas.toInt(bottomFixed);
                  left = 0;
               }

               // Columns past the right edge are cut from the end, pulling topRight and
               // bottomRight back along their edges.
               if(right > 348) {
                  int skip = right - 348;
                  columns -= skip;
                  if(flipX && (texU + texUStep * skip < 0 || texU + texUStep * skip >= texWidth)) {
                     return;
                  }

                  topRight = GameCanvas.toInt((topRight << 12) - topStep * skip);
                  bottomRight = GameCanvas.toInt((bottomRight << 12) - bottomStep * skip);
                  right = 348;
               }

               int column;
               // column is the texture column for the first drawn screen column.
               if((column = texU >> 12) < 0 || column >= width || columns <= 0) {
                  return;
               }

               // A top edge starting at or below row 240 skips the columns that columnsPerRow
               // gives for the rows down from 239, and topLeft is pinned at 239.
               if(topLeft >= 240) {
                  int skip = GameCanvas.toInt((topLeft - 240 + 1) * columnsPerRow);
                  columns -= skip;
                  left += skip;
                  if((texU += texUStep * skip) < 0 || texU >= texWidth) {
                     return;
                  }

                  bottomLeft = GameCanvas.toInt(bottomFixed += bottomStep * skip);
                  topLeft = 239;
                  topFixed = 239 << 12;
               }

               // The same trim is applied at the right end when the top edge there is below the
               // screen.
               if(topRight >= 240) {
                  int skip = GameCanvas.toInt((topRight - 240 + 1) * columnsPerRow);
                  columns -= skip;
                  right = left + columns;
                  bottomRight = GameCanvas.toInt((bottomRight << 12) - bottomStep * skip);
                  topRight = 239;
               }

               if(columns <= 0) {
                  return;
               }

               // When clipping removed columns, a texture step under a fifth of a texel is raised
               // to that size, and reduced again where it would step past the texture's end.
               if(columns != fullColumns) {
                  int minStep = GameCanvas.UNIT / 5;
                  if(Math.abs(texUStep) < minStep) {
                     if(flipX) {
                        if(texU - minStep * columns < 0) {
                           if((texU = columns * minStep) >= texWidth - minStep) {
                              texU = texWidth - minStep;
                           }

                           texUStep = -minStep;
                        } else {
                           texUStep = -minStep;
                        }
                     } else if(texU + minStep * columns >= width << 12) {
                        texUStep = ((width << 12) - texU) / columns - 1;
                     } else {
                        texUStep = minStep;
                     }
                  }
               }

               // The output block spans from the higher top edge to the lower bottom edge, clamped
               // to rows 0 to 240.
               int min = Math.min(topLeft, topRight);
               if(min < 0) {
                  min = 0;
               }

               int max = Math.max(bottomRight, bottomLeft);
               if(max > 240) {
                  max = 240;
               }

               int rows = max - min;
               if(rows <= 0) {
                  return;
               }

               // Nothing is drawn if the block wouldn't fit in the shared buffer.
               if(rows * columns >= Game.sharedPixelBuffer.length) {
                  return;
               }

               int[] paletteColors = null;
               byte[] indexedPixels = null;
               int[] rgbPixels = null;
               // Indexed textures use drawPalette, falling back to 0 when it exceeds the loaded
               // palettes.
               if(textureEntry.indexedPixels != null) {
                  if(palette > textureEntry.palettes.length - 1) {
                     palette = 0;
                  }

                  paletteColors = textureEntry.palettes[palette];
                  indexedPixels = textureEntry.indexedPixels;
               } else {
                  rgbPixels = textureEntry.rgbPixels;
               }

               int top = GameCanvas.toInt(topFixed);
               int bottom = GameCanvas.toInt(bottomFixed);
               int[] buffer = Game.sharedPixelBuffer;
               // The block is row-major with stride columns; each screen column is filled from top
               // to bottom in turn.
               if(paletteColors != null) {
                  for(int x = left; x < right; ++x) {
                     if(bottom >= min && top < max) {
                        int offset = x - left;

                        // Rows above this column's top edge and below its bottom edge are zeroed
                        // so earlier contents of the shared buffer don't show.
                        for(int k = top - min - 1; k >= 0; --k) {
                           buffer[offset] = 0;
                           offset += columns;
                        }

                        offset = (rows - 1) * columns + x - left;

                        for(int k = max - bottom - 1; k >= 0; --k) {
                           buffer[offset] = 0;
                           offset -= columns;
                        }

                        if(top < bottom) {
                           int dst = x - left;
                           int texV = 0;
                           int texRow = 0;
                           int src = column;
                           // texStep stretches the full texture height over the column's span.
                           // Example: height 16 over 32 rows steps half a texel per row.
                           int texStep = (height << 12) / (bottom - top);
                           // A top edge above the block skips the texture rows that would fall
                           // above it; otherwise writing starts at the edge's row in the block.
                           if(top < min) {
                              texV = texStep * (min - top) + 0;
                              top = min;
                           } else {
                              dst += columns * (top - min);
                           }

                           if(bottom > max) {
                              bottom = max;
                           }

                           // The colour is fetched again only when the texture row changes, and
                           // src moves down by whole texture rows.
                           int color = paletteColors[indexedPixels[src] & 255];

                           for(; top < bottom; ++top) {
                              int srcRow = texV >> 12;
                              if(texRow != srcRow) {
                                 src += (srcRow - texRow) * width;
                                 color = paletteColors[indexedPixels[src] & 255];
                                 texRow = srcRow;
                              }

                              buffer[dst] = color;
                              dst += columns;
                              texV += texStep;
                           }
                        }
                     } else {
                        // A column wholly above or below the block draws nothing.
                        for(int k = x - left; k < rows * columns; k += columns) {
                           buffer[k] = 0;
                        }
                     }

                     // Every column moves the edges and the texture on, drawn or not.
                     topFixed += topStep;
                     bottomFixed += bottomStep;
                     texU += texUStep;
                     top = topFixed >> 12;
                     bottom = bottomFixed >> 12;
                     column = texU >> 12;
                  }
               } else {
                  // ARGB textures follow the same steps, reading rgbPixels directly.
                  for(int x = left; x < right; ++x) {
                     if(bottom >= min && top < max) {
                        int offset = x - left;

                        for(int k = top - min - 1; k >= 0; --k) {
                           buffer[offset] = 0;
                           offset += columns;
                        }

                        offset = (rows - 1) * columns + x - left;

                        for(int k = max - bottom - 1; k >= 0; --k) {
                           buffer[offset] = 0;
                           offset -= columns;
                        }

                        if(top < bottom) {
                           int dst = x - left;
                           int texV = 0;
                           int texRow = 0;
                           int src = column;
                           int texStep = (height << 12) / (bottom - top);
                           if(top < min) {
                              texV = texStep * (min - top) + 0;
                              top = min;
                           } else {
                              dst += columns * (top - min);
                           }

                           if(bottom > max) {
                              bottom = max;
                           }

                           int color = rgbPixels[src];

                           for(; top < bottom; ++top) {
                              int srcRow = texV >> 12;
                              if(texRow != srcRow) {
                                 src += (srcRow - texRow) * width;
                                 color = rgbPixels[src];
                                 texRow = srcRow;
                              }

                              buffer[dst] = color;
                              dst += columns;
                              texV += texStep;
                           }
                        }
                     } else {
                        // A column wholly above or below the block draws nothing.
                        for(int k = x - left; k < rows * columns; k += columns) {
                           buffer[k] = 0;
                        }
                     }

                     // Every column moves the edges and the texture on, drawn or not.
                     topFixed += topStep;
                     bottomFixed += bottomStep;
                     texU += texUStep;
                     top = topFixed >> 12;
                     bottom = bottomFixed >> 12;
                     column = texU >> 12;
                  }
               }

               // The block is drawn at the clipped left edge and top row min; any exception ends
               // the call without drawing.
               GameCanvas.drawPixels(GameCanvas.graphics, buffer, 0, columns, left, min, columns, rows, true);
            } catch (Exception drawError) {
               return;
            }
         }
      }
   }

   /**
    * Returns slot 1 of the uncached frame's bounds, its height, whatever index is passed.
    */
   public static int getMetric(int sprite, int frame, int index, int scale) {
      return getMetricScaled(sprite, frame, 1, scale, false);
   }

   /**
    * index selects width, height, left or top; the result is 0 when the frame isn't loaded.
    */
   public static int getMetricScaled(int sprite, int frame, int index, int metricScale, boolean cached) {
      SpriteCache entry = get(makeKey(sprite, frame, false, cached));
      if(entry == null) {
         return 0;
      }

      int result;
      if(entry.scaled) {
         // Scaled entries pick the step the same way drawFrameEx does and return its stored value,
         // which is already scaled.
         int count = entry.frameBounds.length >> 2;
         if(metricScale > GameCanvas.UNIT) {
            metricScale = GameCanvas.UNIT;
         }

         int step = GameCanvas.toInt(count * metricScale - (GameCanvas.UNIT >> 1) - 1);
         result = entry.frameBounds[(step << 2) + index];
      } else {
         // Unscaled entries scale the stored value by metricScale.
         result = GameCanvas.toInt(entry.frameBounds[index] * metricScale);
      }

      return result;
   }

   /**
    * Restores drawing to palette 0.
    */
   public static void reset() {
      drawPalette = 0;
      ready = false;
      lastIndex = -1;
   }

   /**
    * Takes effect for every following draw. Scaled draws use it as a direct index into
    * scaledImages; unscaled ones fall back to 0 when it is too large.
    */
   public static void setDrawPalette(int newPalette) {
      drawPalette = newPalette;
   }
}
