import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sequence {
   private short[] runIndex;
   private byte[] tileWidths;
   private int[] tileDataOffsets;
   private static int[] flipMapA = new int[]{0, 2, 1, 3, 5, 7, 4, 6};
   private int[] paletteMasks;
   private static int boundMaxY;
   private byte[] cellOffsetXBytes;
   // Character that acts as an invisible break point in text
   private static char textColorLe = '|';

   void setPixelsOnly() {
      this.tileFlagsA = null;
      this.tileFlagsB = null;
      this.tileWidths = null;
      this.tileHeights = null;
      this.pointShorts = null;
      this.pointBytes = null;
      this.frameCounts = null;
      this.cellIndexShorts = null;
      this.cellIndexLow = null;
      this.glyphWidths = null;
      this.frameStart = null;
      this.cellOffsetBytes = null;
      this.cellOffsets = null;
      this.cellExtraBytes = null;
      this.cellExtraShorts = null;
      this.cellRangeStarts = null;
      this.cellBase = null;
      if(this.frameTileMaps != null) {
         for(int i = 0; i < this.frameTileMaps.length; ++i) {
            this.frameTileMaps[i] = null;
         }

         this.frameTileMaps = null;
      }

      if(this.tilePixelCache != null) {
         for(int i = 0; i < this.tilePixelCache.length; ++i) {
            this.tilePixelCache[i] = null;
         }

         this.tilePixelCache = null;
      }

      if(this.frameImages != null) {
         for(int i = 0; i < this.frameImages.length; ++i) {
            this.frameImages[i] = null;
         }

         this.frameImages = null;
      }

   }

   // Parses the packed sprite resource; all multi-byte values are little-endian
   void initData(byte[] data, int unused) {
      if(data != null) {
         try {
            this.formatFlags = (data[2] & 255) + ((data[3] & 255) << 8) + ((data[4] & 255) << 16) + ((data[5] & 255) << 24);
            int pos = 8;
            this.tileCount = (short)((data[6] & 255) + ((data[7] & 255) << 8));
            if(this.tileCount > 0) {
               if((this.formatFlags & 2) != 0) {
                  this.tileFlagsA = new byte[this.tileCount];
                  this.tileFlagsB = new byte[this.tileCount];
               }

               this.tileWidths = new byte[this.tileCount];
               this.tileHeights = new byte[this.tileCount];
               int runCount = 0;
               int runLength = 0;
               short[][] runs = null;
               if((this.formatFlags & 4) != 0) {
                  this.tileFlagsC = new byte[this.tileCount];
               }

               boolean hasColor = false;
               boolean hasFlags = false;
               boolean hasSize = false;

               for(int tile = 0; tile < this.tileCount; ++tile) {
                  boolean hasArc = false;
                  boolean hasTriangle = false;
                  boolean hasGradient = false;
                  if((data[pos] & 255) == 0) {
                     ++pos;
                     hasColor = false;
                     hasFlags = true;
                     hasSize = true;
                     if((this.formatFlags & 4) != 0) {
                        this.tileFlagsC[tile] = data[pos++];
                     }
                  } else if((data[pos] & 255) == 255) {
                     ++pos;
                     this.ensureTileTypes(this.tileCount);
                     this.tileTypes[tile] = 1;
                     hasColor = true;
                     hasFlags = false;
                     hasSize = true;
                  } else if((data[pos] & 255) == 254) {
                     ++pos;
                     this.ensureTileTypes(this.tileCount);
                     this.tileTypes[tile] = 2;
                     hasColor = true;
                     hasFlags = false;
                     hasSize = true;
                  } else if((data[pos] & 255) == 253) {
                     ++pos;
                     this.ensureTileTypes(this.tileCount);
                     this.tileTypes[tile] = 5;
                     hasColor = false;
                     hasFlags = false;
                     hasSize = true;
                  } else if((data[pos] & 255) == 252) {
                     ++pos;
                     this.ensureTileTypes(this.tileCount);
                     this.tileTypes[tile] = 3;
                     hasColor = true;
                     hasFlags = false;
                     hasSize = true;
                     hasArc = true;
                  } else if((data[pos] & 255) == 251) {
                     ++pos;
                     this.ensureTileTypes(this.tileCount);
                     this.tileTypes[tile] = 4;
                     hasColor = true;
                     hasFlags = false;
                     hasSize = true;
                     hasArc = true;
                  } else if((data[pos] & 255) == 250) {
                     ++pos;
                     this.ensureTileTypes(this.tileCount);
                     this.tileTypes[tile] = 6;
                     hasColor = true;
                     hasFlags = false;
                     hasSize = false;
                     hasTriangle = true;
                  } else if((data[pos] & 255) == 249) {
                     ++pos;
                     this.ensureTileTypes(this.tileCount);
                     this.tileTypes[tile] = 7;
                     hasColor = true;
                     hasFlags = false;
                     hasSize = false;
                     hasTriangle = true;
                  } else if((data[pos] & 255) == 248) {
                     ++pos;
                     this.ensureTileTypes(this.tileCount);
                     this.tileTypes[tile] = 8;
                     hasColor = true;
                     hasFlags = false;
                     hasSize = true;
                     hasTriangle = false;
                  } else if((data[pos] & 255) == 247) {
                     ++pos;
                     this.ensureTileTypes(this.tileCount);
                     this.tileTypes[tile] = 9;
                     hasColor = true;
                     hasGradient = true;
                     hasFlags = false;
                     hasSize = true;
                     hasTriangle = false;
                  }

                  if(hasColor) {
                     this.tileColors[tile] = (data[pos++] & 255) + ((data[pos++] & 255) << 8) + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24);
                  }

                  if(hasGradient) {
                     if(runs == null) {
                        runs = new short[this.tileCount][];
                     }

                     short[] gradient = new short[3];
                     int endColor = (data[pos++] & 255) + ((data[pos++] & 255) << 8) + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24);
                     gradient[0] = (short)endColor;
                     gradient[1] = (short)(endColor >> 16);
                     gradient[2] = (short)data[pos++];
                     runs[tile] = gradient;
                     ++runCount;
                     runLength += 3;
                  }

                  if(hasFlags && (this.formatFlags & 2) != 0) {
                     this.tileFlagsA[tile] = data[pos++];
                     this.tileFlagsB[tile] = data[pos++];
                  }

                  if(hasSize) {
                     this.tileWidths[tile] = data[pos++];
                     this.tileHeights[tile] = data[pos++];
                  }

                  if(hasArc) {
                     if(runs == null) {
                        runs = new short[this.tileCount][];
                     }

                     short[] arc = new short[2];
                     arc[0] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                     arc[1] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                     runs[tile] = arc;
                     ++runCount;
                     runLength += 2;
                  }

                  if(hasTriangle) {
                     if(runs == null) {
                        runs = new short[this.tileCount][];
                     }

                     short[] triangle = new short[4];
                     triangle[0] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                     triangle[1] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                     triangle[2] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                     triangle[3] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                     runs[tile] = triangle;
                     ++runCount;
                     runLength += 4;
                  }
               }

               if(runCount > 0) {
                  this.runData = new short[runLength];
                  this.runIndex = new short[runCount << 1];
                  int run = 0;
                  short dataPos = 0;

                  for(short tile = 0; tile < this.tileCount; ++tile) {
                     int length = -1;
                     if(this.tileTypes[tile] == 3 || this.tileTypes[tile] == 4) {
                        length = 2;
                     } else if(this.tileTypes[tile] == 6 || this.tileTypes[tile] == 7) {
                        length = 4;
                     } else if(this.tileTypes[tile] == 9) {
                        length = 3;
                     }

                     if(length > 0) {
                        this.runIndex[run << 1] = tile;
                        this.runIndex[(run << 1) + 1] = dataPos;

                        for(int k = 0; k < length; ++k) {
                           this.runData[dataPos] = runs[tile][k];
                           ++dataPos;
                        }

                        runs[tile] = null;
                        ++run;
                     }
                  }
               }
            }

            short partCount = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
            if(partCount > 0) {
               if((this.formatFlags & 1048576) != 0) {
                  this.pointShorts = new short[partCount];
               } else {
                  this.pointBytes = new byte[partCount];
               }

               if((this.formatFlags & 1024) != 0) {
                  this.pointXShorts = new short[partCount];
                  this.pointYShorts = new short[partCount];
               } else {
                  this.pointXBytes = new byte[partCount];
                  this.pointYBytes = new byte[partCount];
               }

               this.cellIndexBytes = new byte[partCount];
               if((this.formatFlags & 16384) != 0) {
                  this.cellLevels = new byte[partCount];
               }

               for(int part = 0; part < partCount; ++part) {
                  if((this.formatFlags & 1048576) != 0) {
                     this.pointShorts[part] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                  } else {
                     this.pointBytes[part] = data[pos++];
                  }

                  if((this.formatFlags & 1024) != 0) {
                     if((this.formatFlags & 1024) != 0) {
                        this.pointXShorts[part] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                        this.pointYShorts[part] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                     } else {
                        this.pointXShorts[part] = (short)data[pos++];
                        this.pointYShorts[part] = (short)data[pos++];
                     }
                  } else {
                     this.pointXBytes[part] = data[pos++];
                     this.pointYBytes[part] = data[pos++];
                  }

                  if((this.formatFlags & 16384) != 0) {
                     this.cellLevels[part] = data[pos++];
                  }

                  this.cellIndexBytes[part] = data[pos++];
               }
            }

            if((this.formatFlags & 32768) != 0) {
               short boxCount = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
               if((this.formatFlags & 1024) == 0) {
                  this.cellExtraBytes = new byte[boxCount << 2];
                  System.arraycopy(data, pos, this.cellExtraBytes, 0, boxCount << 2);
                  pos += boxCount << 2;
               } else {
                  this.cellExtraShorts = new short[boxCount << 2];

                  for(int i = 0; i < boxCount << 2; ++i) {
                     this.cellExtraShorts[i] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                  }
               }
            }

            short frameCount = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
            if(frameCount > 0) {
               this.frameCounts = new byte[frameCount];
               this.frameStart = new short[frameCount];
               if((this.formatFlags & 32768) != 0) {
                  this.cellRangeStarts = new short[frameCount + 1];
               }

               short boxTotal = 0;

               for(int frame = 0; frame < frameCount; ++frame) {
                  this.frameCounts[frame] = data[pos++];
                  this.frameStart[frame] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                  if((this.formatFlags & 32768) != 0 && (this.formatFlags & 32768) != 0) {
                     this.cellRangeStarts[frame] = boxTotal;
                     boxTotal += data[pos++];
                  }
               }

               if((this.formatFlags & 32768) != 0) {
                  this.cellRangeStarts[this.cellRangeStarts.length - 1] = boxTotal;
               }

               if((this.formatFlags & 4096) == 0) {
                  int rectLength = frameCount << 2;
                  if((this.formatFlags & 1024) == 0) {
                     this.cellOffsetBytes = new byte[rectLength];

                     for(int i = 0; i < rectLength; ++i) {
                        this.cellOffsetBytes[i] = data[pos++];
                     }
                  } else {
                     this.cellOffsets = new short[rectLength];

                     for(int i = 0; i < rectLength; ++i) {
                        this.cellOffsets[i] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                     }
                  }
               }
            }

            short cellCount = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
            if(cellCount > 0) {
               if((this.formatFlags & 2097152) != 0) {
                  this.cellIndexShorts = new short[cellCount];
               } else {
                  this.cellIndexLow = new byte[cellCount];
               }

               this.cellFlagsA = new byte[cellCount];
               if((this.formatFlags & 262144) != 0) {
                  this.cellOffsetXShorts = new short[cellCount];
                  this.cellOffsetYShorts = new short[cellCount];
               } else {
                  this.cellOffsetXBytes = new byte[cellCount];
                  this.cellOffsetYBytes = new byte[cellCount];
               }

               this.cellFlagsB = new byte[cellCount];

               for(int cell = 0; cell < cellCount; ++cell) {
                  if((this.formatFlags & 2097152) != 0) {
                     this.cellIndexShorts[cell] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                  } else {
                     this.cellIndexLow[cell] = data[pos++];
                  }

                  this.cellFlagsA[cell] = data[pos++];
                  if((this.formatFlags & 262144) != 0) {
                     this.cellOffsetXShorts[cell] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                     this.cellOffsetYShorts[cell] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                  } else {
                     this.cellOffsetXBytes[cell] = data[pos++];
                     this.cellOffsetYBytes[cell] = data[pos++];
                  }

                  this.cellFlagsB[cell] = data[pos++];
               }
            }

            short animCount = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
            if(animCount > 0) {
               this.glyphWidths = new byte[animCount];
               this.cellBase = new short[animCount];

               for(int anim = 0; anim < animCount; ++anim) {
                  this.glyphWidths[anim] = data[pos++];
                  this.cellBase[anim] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
               }
            }

            if(this.tileCount <= 0) {
               return;
            }

            if((this.formatFlags & 16777216) != 0 && (this.formatFlags & 16777216) != 0 && pos < data.length) {
               short colorFormat = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
               byte groupCount = 1;
               if((this.formatFlags & 1073741824) != 0) {
                  groupCount = data[pos++];
               }

               if(this.paletteSizes == null) {
                  this.paletteSizes = new int[groupCount];
               }

               for(int group = 0; group < groupCount; ++group) {
                  this.paletteCount = data[pos++] & 255;
                  int colors = data[pos++] & 255;
                  this.paletteSizes[group] = colors;
                  if(this.tilePixelCache == null) {
                     this.tilePixelCache = new int[groupCount][16][];
                  }

                  for(int palette = 0; palette < this.paletteCount; ++palette) {
                     this.tilePixelCache[group][palette] = new int[colors];
                     int[] entries = this.tilePixelCache[group][palette];
                     if(colorFormat == -30584) {
                        for(int c = 0; c < colors; ++c) {
                           int argb = (data[pos++] & 255) + ((data[pos++] & 255) << 8) + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24);
                           if((argb & -16777216) != -16777216) {
                              this.hasAlphaPixels = true;
                              if((argb & -16777216) != 0) {
                                 this.hasPartialAlpha = true;
                              }
                           }

                           entries[c] = argb;
                        }
                     } else if(colorFormat == 21781) {
                        for(int c = 0; c < colors; ++c) {
                           short rgb555 = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                           int alpha = -16777216;
                           if((rgb555 & 32768) != 32768) {
                              alpha = 0;
                              this.hasAlphaPixels = true;
                           }

                           int argb = alpha | (rgb555 & 31744) << 9 | (rgb555 & 992) << 6 | (rgb555 & 31) << 3;
                           if(argb == 16253176) {
                              argb = 16711935;
                           }

                           entries[c] = argb;
                        }
                     }
                  }
               }

               this.paletteFormat = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
               if(this.paletteFormat == 25840 || this.paletteFormat == -22976) {
                  if(this.paletteMasks == null) {
                     this.paletteMasks = new int[groupCount];
                     this.paletteShifts = new int[groupCount];
                  }

                  for(int group = 0; group < groupCount; ++group) {
                     int bits = this.paletteSizes[group] - 1;
                     this.paletteMasks[group] = 1;
                     this.paletteShifts[group] = 0;

                     while(bits != 0) {
                        bits >>= 1;
                        this.paletteMasks[group] <<= 1;
                        ++this.paletteShifts[group];
                     }

                     --this.paletteMasks[group];
                  }
               }

               if(this.tileCount > 0) {
                  this.tileDataOffsets = new int[this.tileCount];
                  int total = 0;
                  int start = pos;

                  for(int tile = 0; tile < this.tileCount; ++tile) {
                     int length;
                     if((this.formatFlags & 128) != 0) {
                        length = (data[pos++] & 255) + ((data[pos++] & 255) << 8) + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24);
                     } else {
                        length = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                     }

                     this.tileDataOffsets[tile] = total;
                     total += length;
                     pos += length;
                  }

                  int readPos = start;
                  this.tileData = new byte[total];

                  for(int tile = 0; tile < this.tileCount; ++tile) {
                     int length;
                     if((this.formatFlags & 128) != 0) {
                        length = (data[readPos++] & 255) + ((data[readPos++] & 255) << 8) + ((data[readPos++] & 255) << 16) + ((data[readPos++] & 255) << 24);
                     } else {
                        length = (short)((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
                     }

                     System.arraycopy(data, readPos, this.tileData, this.getTileRowOffset(tile), length);
                     readPos += length;
                  }
               }
            }

            this.activeMapIndex = -1;
            this.frameTileMaps = new short[16][];
            if((this.formatFlags & 4096) == 0) {
               if((this.renderFlags & 4) != 0) {
                  this.renderFlags &= -5;
               }
            } else {
               // Frame bounds are not stored in the resource and are computed here
               int frames = this.getFrameCount();
               if(frames > 0) {
                  int rectPos = 0;
                  if((this.formatFlags & 1024) == 0 && (this.renderFlags & 4) == 0) {
                     this.cellOffsetBytes = new byte[frames << 2];

                     for(int frame = 0; frame < frames; ++frame) {
                        this.computeBoundsAt(transformOut, frame);
                        this.cellOffsetBytes[rectPos++] = (byte)transformOut[0];
                        this.cellOffsetBytes[rectPos++] = (byte)transformOut[1];
                        this.cellOffsetBytes[rectPos++] = (byte)(transformOut[2] - transformOut[0]);
                        this.cellOffsetBytes[rectPos++] = (byte)(transformOut[3] - transformOut[1]);
                     }
                  } else {
                     this.cellOffsets = new short[frames << 2];

                     for(int frame = 0; frame < frames; ++frame) {
                        this.computeBoundsAt(transformOut, frame);
                        this.cellOffsets[rectPos++] = (short)transformOut[0];
                        this.cellOffsets[rectPos++] = (short)transformOut[1];
                        this.cellOffsets[rectPos++] = (short)(transformOut[2] - transformOut[0]);
                        this.cellOffsets[rectPos++] = (short)(transformOut[3] - transformOut[1]);
                     }
                  }
               }
            }
         } catch (Exception ex) {
            ;
         }

      }
   }

   private void ensureTileTypes(int count) {
      if(this.tileTypes == null) {
         this.tileTypes = new byte[count];

         for(int i = 0; i < count; ++i) {
            this.tileTypes[i] = 0;
         }
      }

      if(this.tileColors == null) {
         this.tileColors = new int[count];
      }

   }

   void clearFrameData() {
      this.tilePixelCache = null;
      this.tileData = null;
      this.tileDataOffsets = null;
   }

   int getCellIndex(int anim, int frame) {
      return this.cellFlagsA[this.cellBase[anim] + frame] & 255;
   }

   int getCellFlags(int anim, int frame) {
      return this.cellFlagsB[this.cellBase[anim] + frame] & 15;
   }

   int getTileAttr(int anim) {
      return this.glyphWidths[anim] & 255;
   }

   private int getTileOffsetX(int cell) {
      return (this.formatFlags & 262144) != 0?this.cellOffsetXShorts[cell]:this.cellOffsetXBytes[cell];
   }

   int getCellOffsetX(int anim, int frame) {
      return this.getTileOffsetX(this.cellBase[anim] + frame);
   }

   private int getTileOffsetY(int cell) {
      return (this.formatFlags & 262144) != 0?this.cellOffsetYShorts[cell]:this.cellOffsetYBytes[cell];
   }

   int getCellOffsetY(int anim, int frame) {
      return this.getTileOffsetY(this.cellBase[anim] + frame);
   }

   private int getPointX(int part) {
      return (this.formatFlags & 1024) != 0?this.pointXShorts[part]:this.pointXBytes[part];
   }

   private int getPointY(int part) {
      return (this.formatFlags & 1024) != 0?this.pointYShorts[part]:this.pointYBytes[part];
   }

   int getFrameCellA(int frame) {
      return (this.formatFlags & 1024) == 0 && (this.renderFlags & 4) == 0?this.cellOffsetBytes[(frame << 2) + 2] & 255:this.cellOffsets[(frame << 2) + 2] & 65535;
   }

   int getFrameCellB(int frame) {
      return (this.formatFlags & 1024) == 0 && (this.renderFlags & 4) == 0?this.cellOffsetBytes[(frame << 2) + 3] & 255:this.cellOffsets[(frame << 2) + 3] & 65535;
   }

   private int getFrameOffsetX(int frame) {
      return this.getPointX(this.frameStart[frame]);
   }

   private int getFrameOffsetY(int index) {
      return this.getPointY(this.frameStart[0] + index);
   }

   int getCellDataValue(int anim, int frame) {
      int cell = this.cellBase[anim] + frame;
      return ((this.formatFlags & 2097152) != 0?this.cellIndexShorts[cell]:this.cellIndexLow[cell] & 255) | ((this.formatFlags & 2097152) == 0?(this.cellFlagsB[cell] & 192) << 2:0);
   }

   void computeBounds(int[] bounds, int anim, int frame, int transform) {
      boundMinX = Integer.MAX_VALUE;
      boundMinY = Integer.MAX_VALUE;
      boundMaxX = Integer.MIN_VALUE;
      boundMaxY = Integer.MIN_VALUE;
      boundsPass = 1;
      this.drawCell((Graphics)null, anim, frame, 0, 0, transform);
      boundsPass = 0;
      bounds[0] = boundMinX;
      bounds[1] = boundMinY;
      bounds[2] = boundMaxX;
      bounds[3] = boundMaxY;
   }

   private void computeBoundsAt(int[] bounds, int frame) {
      boundMinX = Integer.MAX_VALUE;
      boundMinY = Integer.MAX_VALUE;
      boundMaxX = Integer.MIN_VALUE;
      boundMaxY = Integer.MIN_VALUE;
      boundsPass = 1;
      this.drawTileAt((Graphics)null, frame, 0, 0, 0);
      boundsPass = 0;
      bounds[0] = boundMinX;
      bounds[1] = boundMinY;
      bounds[2] = boundMaxX;
      bounds[3] = boundMaxY;
   }

   int getFrameCount() {
      return this.frameCounts == null?0:this.frameCounts.length;
   }

   private int getTileRowOffset(int tile) {
      return this.tileDataOffsets != null?this.tileDataOffsets[tile]:-1;
   }

   int getFrameWidth(int frame) {
      return this.cellRangeStarts != null?this.cellRangeStarts[frame + 1] - this.cellRangeStarts[frame]:0;
   }

   void getCellBounds(int anim, int frame, int box, int[] out, int transform) {
      int cell = this.cellBase[anim] + frame;
      int index = ((this.formatFlags & 2097152) != 0?this.cellIndexShorts[cell]:this.cellIndexLow[cell] & 255) | ((this.formatFlags & 2097152) == 0?(this.cellFlagsB[cell] & 192) << 2:0);
      int flip = transform ^ this.cellFlagsB[cell] & 15;
      if(this.cellRangeStarts != null && out != null) {
         short start = this.cellRangeStarts[index];
         int count = this.cellRangeStarts[index + 1] - start;
         if(count > 0 && box < count) {
            int boxPos = start + box << 2;
            if((this.formatFlags & 1024) != 0) {
               if(this.cellExtraShorts != null) {
                  out[0] = this.cellExtraShorts[boxPos];
                  out[1] = this.cellExtraShorts[boxPos + 1];
                  out[2] = this.cellExtraShorts[boxPos + 2] & 65535;
                  out[3] = this.cellExtraShorts[boxPos + 3] & 65535;
               }
            } else if(this.cellExtraBytes != null) {
               out[0] = this.cellExtraBytes[boxPos];
               out[1] = this.cellExtraBytes[boxPos + 1];
               out[2] = this.cellExtraBytes[boxPos + 2] & 255;
               out[3] = this.cellExtraBytes[boxPos + 3] & 255;
            }

            if((flip & 1) != 0) {
               out[0] = -out[0] - out[2];
            }

            if((flip & 2) != 0) {
               out[1] = -out[1] - out[3];
            }

         } else {
            out[0] = 0;
            out[1] = 0;
            out[2] = 0;
            out[3] = 0;
         }
      }
   }

   // Returns a scratch buffer that is not the given one
   static int[] scratchFor(int[] inUse) {
      if(inUse != null && inUse == scratchPixels) {
         if(inUse == null || inUse != scratchPixelsAlt) {
            if(scratchPixelsAlt == null) {
               scratchPixelsAlt = new int[3200];
            }

            return scratchPixelsAlt;
         } else {
            return null;
         }
      } else {
         if(scratchPixels == null) {
            scratchPixels = new int[3200];
         }

         return scratchPixels;
      }
   }

   boolean isTileLoaded(int colorIndex) {
      if(colorIndex < 0) {
         return false;
      } else if(this.frameImages == null) {
         return false;
      } else if(colorIndex >= this.frameImages.length) {
         return false;
      } else {
         return this.frameImages[colorIndex] != null;
      }
   }

   // Decodes a tile's indexed pixels into ARGB using the current palette
   private int[] buildTilePixels(int tile) {
      if(this.tileDataOffsets != null && this.tileData != null) {
         byte group = this.tileFlagsC == null?(byte)0:this.tileFlagsC[tile];
         byte[] data = this.tileData;
         int pos = this.getTileRowOffset(tile);
         int width = this.tileWidths[tile] & 255;
         int height = this.tileHeights[tile] & 255;
         int out = 0;
         int count = width * height;
         if(scratchPixels == null) {
            scratchPixels = new int[3200];
         }

         int colorIndex = this.currentColorIndex;
         int[] palette = colorIndex >= 0 && colorIndex < this.paletteCount && this.tilePixelCache != null && colorIndex < this.tilePixelCache[group].length?this.tilePixelCache[group][colorIndex]:null;
         if(palette != null) {
            if(this.paletteFormat == 25840) {
               while(out < count) {
                  int value = data[pos++] & 255;
                  int argb = palette[value & this.paletteMasks[group]];
                  int run = value >> this.paletteShifts[group];

                  while(run-- >= 0) {
                     scratchPixels[out++] = argb;
                  }
               }
            } else if(this.paletteFormat == 5632) {
               int bytes = count + ((count & 1) == 0?0:2) >> 1;

               while(--bytes >= 0) {
                  byte packed = data[pos++];
                  scratchPixels[out++] = palette[packed >> 4 & 15];
                  scratchPixels[out++] = palette[packed & 15];
               }
            } else if(this.paletteFormat == 1024) {
               int bytes = count + ((count & 3) == 0?0:4) >> 2;

               while(--bytes >= 0) {
                  byte packed = data[pos++];
                  scratchPixels[out++] = palette[packed >> 6 & 3];
                  scratchPixels[out++] = palette[packed >> 4 & 3];
                  scratchPixels[out++] = palette[packed >> 2 & 3];
                  scratchPixels[out++] = palette[packed & 3];
               }
            } else if(this.paletteFormat == 512) {
               int bytes = count + ((count & 7) == 0?0:8) >> 3;

               while(--bytes >= 0) {
                  byte packed = data[pos++];
                  scratchPixels[out++] = palette[packed >> 7 & 1];
                  scratchPixels[out++] = palette[packed >> 6 & 1];
                  scratchPixels[out++] = palette[packed >> 5 & 1];
                  scratchPixels[out++] = palette[packed >> 4 & 1];
                  scratchPixels[out++] = palette[packed >> 3 & 1];
                  scratchPixels[out++] = palette[packed >> 2 & 1];
                  scratchPixels[out++] = palette[packed >> 1 & 1];
                  scratchPixels[out++] = palette[packed & 1];
               }
            }

            return scratchPixels;
         }
      }

      return null;
   }

   static void resetTextColor() {
      textColorLe = '|';
   }

   void setFontData(short[] table) {
      this.kerningCount = table[0];
      this.kerningTable = new short[this.kerningCount][];
      int pos = 1;

      for(int i = 0; i < this.kerningCount; ++i) {
         this.kerningTable[i] = new short[2];
         this.kerningTable[i][0] = table[pos++];
         this.kerningTable[i][1] = table[pos++];
      }

      int next = pos;

      while(next < table.length) {
         short bucket = table[next++];
         short extra = table[next++];
         short[] chain = new short[(extra << 1) + 2];
         chain[0] = this.kerningTable[bucket][0];
         chain[1] = this.kerningTable[bucket][1];

         for(int k = 0; k < extra; ++k) {
            chain[(k << 1) + 2] = table[next++];
            chain[(k << 1) + 3] = table[next++];
         }

         this.kerningTable[bucket] = chain;
      }

      this.baseOffset = -this.getFrameOffsetY(0);
      int top = this.getFrameOffsetY(1);
      this.lineAscent = this.baseOffset + top;
      this.computeLineHeight();
      this.spaceWidth = this.getFrameOffsetX(this.getKerning(32));
   }

   // Maps a character to its frame index through a hashed table
   private int getKerning(int ch) {
      if(this.kerningTable == null) {
         return 0;
      } else {
         int bucket = ch % this.kerningCount;
         if(this.kerningTable[bucket][0] == ch) {
            return this.kerningTable[bucket][1];
         } else {
            int i = 2;

            int length;
            for(length = this.kerningTable[bucket].length; i < length && this.kerningTable[bucket][i] != ch; i += 2) {
               ;
            }

            if(i >= length) {
               return 1;
            } else {
               return this.kerningTable[bucket][i + 1];
            }
         }
      }
   }

   int getLineSpacing() {
      return this.scalePercent >= 0?this.lineHeight * this.scalePercent >> 8:this.lineHeight;
   }

   void computeLineHeight() {
      this.lineHeight = this.getFrameOffsetY(2) - this.getFrameOffsetY(1);
   }

   int getScaledAscent() {
      return this.scalePercent >= 0?this.lineAscent * this.scalePercent >> 8:this.lineAscent;
   }

   int getScaledSpaceWidth() {
      return this.scalePercent >= 0?this.spaceWidth * this.scalePercent >> 8:this.spaceWidth;
   }

   private int getCharSpacing() {
      return this.scalePercent >= 0?0 * this.scalePercent >> 8:0;
   }

   int getAscent() {
      return this.scalePercent >= 0?this.lineAscent * this.scalePercent >> 8:this.lineAscent;
   }

   void updateAscent() {
      this.lineAscent = -this.getFrameOffsetY(0) + this.getFrameOffsetY(1);
   }

   private static int getGlyphWidthRaw(short[] lines, int line) {
      return lines[(line << 2) + 1];
   }

   private static int getGlyphSpacingRaw(short[] lines, int line) {
      return lines[(line << 2) + 2];
   }

   public static final int getGlyphAdvanceRaw(short[] lines, int line) {
      return lines[(line << 2) + 3];
   }

   // Splits text into lines; each line takes four entries: end index, width, height, style
   short[] wrapText(String text, int maxWidth, boolean unused) {
      if(wrapBuffer == null) {
         wrapBuffer = new short[2048];
      }

      int length = text.length();
      short lineWidth = 0;
      short pos = 1;
      int rowHeight = this.lineAscent;
      short breakIndex = 0;
      boolean breakStrike = this.strikeFlag;
      boolean breakUnderline = this.underlineFlag;
      int breakColor = this.currentColorIndex;
      boolean hasBreak = false;
      short sinceBreak = 0;
      boolean strike = this.strikeFlag;
      boolean underline = this.underlineFlag;
      int color = this.currentColorIndex;
      int style = color & 4095 | (strike?4096:0) | (underline?8192:0);

      for(int i = 0; i < length; ++i) {
         char ch = text.charAt(i);
         int charWidth = this.getCharWidth(this.getKerning(ch));
         int ascent = this.getAscent();
         if(rowHeight < ascent) {
            rowHeight = ascent;
         }

         if(ch != ' ' && ch != textColorLe) {
            if(ch == '\\') {
               ++i;
               char code = text.charAt(i);
               if(code == '^') {
                  strike = !strike;
               } else if(code == '_') {
                  underline = !underline;
               } else {
                  int index = code & 255;
                  index -= 48;
                  if(index < this.paletteCount) {
                     color = index;
                  }
               }
            } else if(ch == '\n') {
               wrapBuffer[pos++] = (short)i;
               wrapBuffer[pos++] = lineWidth;
               wrapBuffer[pos++] = (short)rowHeight;
               breakIndex = (short)i;
               lineWidth = 0;
               sinceBreak = 0;
               rowHeight = this.lineAscent;
               wrapBuffer[pos++] = (short)style;
               style = color & 4095 | (strike?4096:0) | (underline?8192:0);
            } else {
               if(ch < ' ') {
                  if(ch == '\u0001') {
                     ++i;
                     continue;
                  }

                  if(ch != '\u0002') {
                     continue;
                  }

                  ++i;
               }

               int advance = charWidth + this.getCharSpacing();
               if(strike) {
                  ++advance;
               }

               sinceBreak += (short)advance;
               lineWidth += (short)advance;
               if(lineWidth > maxWidth) {
                  boolean forced = !hasBreak;
                  if(forced) {
                     lineWidth -= (short)advance;
                     breakIndex = (short)(i - 1);
                  }

                  hasBreak = false;

                  for(int k = breakIndex; k >= 0 && (text.charAt(k) == ' ' || text.charAt(k) == '\n' || text.charAt(k) == textColorLe); --k) {
                     if(text.charAt(k) == ' ') {
                        lineWidth -= (short)this.getScaledSpaceWidth();
                     }
                  }

                  if(forced) {
                     breakStrike = strike;
                     breakUnderline = underline;
                     breakColor = color;
                     sinceBreak = 0;
                  }

                  if(text.charAt(breakIndex) != '\n') {
                     wrapBuffer[pos++] = (short)(breakIndex + 1);
                     wrapBuffer[pos++] = (short)(lineWidth - sinceBreak);
                     wrapBuffer[pos++] = (short)rowHeight;
                  }

                  wrapBuffer[pos++] = (short)style;
                  underline = breakUnderline;
                  color = breakColor;
                  style = breakColor & 4095 | (breakStrike?4096:0) | (breakUnderline?8192:0);
                  lineWidth = 0;
                  rowHeight = this.lineAscent;
                  i = breakIndex;
                  strike = breakStrike;
               }
            }
         } else {
            if(ch == ' ') {
               lineWidth += (short)this.getScaledSpaceWidth();
            }

            breakIndex = (short)i;
            breakStrike = strike;
            hasBreak = true;
            sinceBreak = 0;
            breakUnderline = underline;
            breakColor = color;
            if(lineWidth > maxWidth) {
               hasBreak = false;

               for(int k = breakIndex; k >= 0 && (text.charAt(k) == ' ' || text.charAt(k) == textColorLe); --k) {
                  if(text.charAt(k) == ' ') {
                     lineWidth -= (short)this.getScaledSpaceWidth();
                  }
               }

               for(; breakIndex < length && (text.charAt(breakIndex) == ' ' || text.charAt(breakIndex) == textColorLe); ++breakIndex) {
                  ;
               }

               i = --breakIndex;
               strike = breakStrike;
               wrapBuffer[pos++] = (short)(breakIndex + 1);
               wrapBuffer[pos++] = lineWidth;
               wrapBuffer[pos++] = (short)rowHeight;
               wrapBuffer[pos++] = (short)style;
               underline = breakUnderline;
               color = breakColor;
               style = breakColor & 4095 | (breakStrike?4096:0) | (breakUnderline?8192:0);
               lineWidth = 0;
               rowHeight = this.lineAscent;
            }
         }
      }

      wrapBuffer[pos++] = (short)length;
      wrapBuffer[pos++] = lineWidth;
      wrapBuffer[pos++] = (short)rowHeight;
      wrapBuffer[pos++] = (short)style;
      wrapBuffer[0] = (short)(pos / 4);
      return wrapBuffer;
   }

   void drawWrappedText(Graphics g, String text, short[] lines, int y, int firstLine, int maxChars) {
      this.drawWrappedTextFull(g, text, lines, 88, y, firstLine, 4, 3, maxChars, false);
   }

   void drawWrappedTextFull(Graphics g, String text, short[] lines, int x, int y, int firstLine, int lineCount, int anchor, int maxChars, boolean unused) {
      short lineTotal = lines[0];
      if(lineCount == -1) {
         lineCount = lineTotal;
      }

      if(firstLine + lineCount > lineTotal) {
         lineCount = lineTotal - firstLine;
      }

      int textHeight = getGlyphAdvanceRaw(lines, firstLine);

      for(int line = firstLine + 1; line < firstLine + lineCount; ++line) {
         textHeight += getGlyphAdvanceRaw(lines, line) + this.getLineSpacing();
      }

      if((anchor & 32) != 0) {
         y -= textHeight;
      } else if((anchor & 2) != 0) {
         y -= textHeight >> 1;
      }

      savedColorIndex = this.currentColorIndex;
      boolean savedStrike = this.strikeFlag;
      boolean savedUnderline = this.underlineFlag;
      if(maxChars >= 0) {
         drawMaxIndex = (firstLine > 0?getGlyphWidthRaw(lines, firstLine - 1):0) + maxChars;
      }

      int clipTop = Game.getClipY(g);
      int clipBottom = clipTop + Game.getClipHeight(g);
      int top = clipTop - textHeight;
      int bottom = clipBottom + textHeight;
      int drawn = 0;

      for(int line = firstLine; line < lineTotal && drawn <= lineCount - 1; ++drawn) {
         drawStartIndex = line > 0?getGlyphWidthRaw(lines, line - 1):0;
         endIdx = getGlyphWidthRaw(lines, line);
         if(drawStartIndex < text.length() && text.charAt(drawStartIndex) == '\n') {
            ++drawStartIndex;
         }

         y += line == firstLine?getGlyphAdvanceRaw(lines, line) - this.lineAscent:this.getLineSpacing() + getGlyphAdvanceRaw(lines, line);
         int lineX = x;
         int lineY = y;
         if(y >= top) {
            if(lineY > bottom) {
               break;
            }

            if((anchor & 43) != 0) {
               if(this.scalePercent >= 0) {
                  if((anchor & 8) != 0) {
                     lineX = x - (getGlyphSpacingRaw(lines, line) * this.scalePercent >> 8);
                  } else if((anchor & 1) != 0) {
                     lineX = x - (getGlyphSpacingRaw(lines, line) * this.scalePercent >> 9);
                  }
               } else if((anchor & 8) != 0) {
                  lineX = x - getGlyphSpacingRaw(lines, line);
               } else if((anchor & 1) != 0) {
                  lineX = x - (getGlyphSpacingRaw(lines, line) >> 1);
               }
            }

            short style = lines[(line << 2) + 4];
            this.strikeFlag = (style & 4096) != 0;
            this.underlineFlag = (style & 8192) != 0;
            this.setColorIndex(style & 4095);
            this.drawTextFlagged(g, text, lineX, lineY, 0, false);
         }

         ++line;
      }

      drawStartIndex = -1;
      endIdx = -1;
      drawMaxIndex = -1;
      this.currentColorIndex = savedColorIndex;
      this.strikeFlag = savedStrike;
      this.underlineFlag = savedUnderline;
   }

   void measureText(String text, char[] chars) {
      if(text != null || chars != null) {
         measuredWidth = 0;
         measuredHeight = this.getAscent();
         int width = 0;
         boolean isString = text != null;
         int i = drawStartIndex >= 0?drawStartIndex:0;
         int end;
         if(isString) {
            end = endIdx >= 0?endIdx:text.length();
         } else {
            end = endIdx >= 0?endIdx:chars.length;
         }

         boolean strike = this.strikeFlag;

         for(; i < end; ++i) {
            char ch = isString?text.charAt(i):chars[i];
            if(ch == '\\') {
               ++i;
               if((isString?text.charAt(i):chars[i]) == '^') {
                  strike = !strike;
               }
            } else {
               int glyph;
               if(ch > ' ') {
                  glyph = this.getKerning(ch);
               } else {
                  if(ch == ' ' || ch == textColorLe) {
                     if(ch == ' ') {
                        width += this.getScaledSpaceWidth();
                     }
                     continue;
                  }

                  if(ch == ' ') {
                     width += this.getScaledSpaceWidth();
                     continue;
                  }

                  if(ch == '\n') {
                     if(width > measuredWidth) {
                        measuredWidth = width;
                     }

                     width = 0;
                     measuredHeight += this.getLineSpacing() + this.getAscent();
                     continue;
                  }

                  if(ch == '\u0001') {
                     ++i;
                     continue;
                  }

                  if(ch != '\u0002') {
                     continue;
                  }

                  ++i;
                  glyph = isString?(int)text.charAt(i):(int)chars[i];
               }

               width += this.getCharWidth(glyph) + this.getCharSpacing();
               if(strike) {
                  ++width;
               }
            }
         }

         if(width > measuredWidth) {
            measuredWidth = width;
         }

         if(measuredWidth > 0) {
            measuredWidth -= this.getCharSpacing();
         }

      }
   }

   void drawText(Graphics g, String text, int x, int y, int anchor) {
      this.drawTextFlagged(g, text, x, y, anchor, true);
   }

   private void drawTextFlagged(Graphics g, String text, int x, int y, int anchor, boolean restoreColor) {
      this.drawTextInternal(g, text, (char[])null, x, y, anchor, restoreColor);
   }

   private void drawTextInternal(Graphics g, String text, char[] chars, int x, int y, int anchor, boolean restoreColor) {
      boolean isString = text != null;
      if(text != null || chars != null) {
         int drawY;
         if(this.scalePercent >= 0) {
            drawY = y + (this.baseOffset * this.scalePercent >> 8);
         } else {
            drawY = y + this.baseOffset;
         }

         this.measureText(text, chars);
         if((anchor & 43) != 0) {
            if((anchor & 8) != 0) {
               x -= measuredWidth;
            } else if((anchor & 1) != 0) {
               x -= measuredWidth >> 1;
            }

            if((anchor & 32) != 0) {
               drawY -= measuredHeight;
            } else if((anchor & 2) != 0) {
               drawY -= measuredHeight >> 1;
            }
         }

         int penX = x;
         int penY = drawY;
         if(restoreColor) {
            savedColorIndex = this.currentColorIndex;
         }

         int i = drawStartIndex >= 0?drawStartIndex:0;
         int end;
         if(isString) {
            end = endIdx >= 0?endIdx:text.length();
         } else {
            end = endIdx >= 0?endIdx:chars.length;
         }

         if(drawMaxIndex >= 0 && end > drawMaxIndex) {
            end = drawMaxIndex;
         }

         if(end > i) {
            for(; i < end; ++i) {
               char ch = isString?text.charAt(i):chars[i];
               if(ch == '\\') {
                  ++i;
                  char code = isString?text.charAt(i):chars[i];
                  if(code == '_') {
                     this.underlineFlag = !this.underlineFlag;
                  } else if(code == '^') {
                     this.strikeFlag = !this.strikeFlag;
                  } else {
                     this.setColorIndex((code & 255) - 48);
                  }
               } else if(ch != textColorLe) {
                  int glyph;
                  if(ch > ' ') {
                     glyph = this.getKerning(ch);
                  } else {
                     if(ch == ' ') {
                        if(this.underlineFlag) {
                           int underscore = this.getKerning(95);
                           this.drawTileAt(g, underscore, penX + (this.getScaledSpaceWidth() - this.getCharWidth(underscore) >> 1), penY, 0);
                        }

                        penX += this.getScaledSpaceWidth();
                        continue;
                     }

                     if(ch == '\n') {
                        penX = x;
                        penY += this.getLineSpacing() + this.getAscent();
                        continue;
                     }

                     if(ch == '\u0001') {
                        ++i;
                        char code = isString?text.charAt(i):chars[i];
                        if(code < this.paletteCount) {
                           this.setColorIndex(code);
                        }

                        if(code == '\u00ff') {
                           this.currentColorIndex = savedColorIndex;
                        }
                        continue;
                     }

                     if(ch != '\u0002') {
                        continue;
                     }

                     ++i;
                     glyph = isString?(int)text.charAt(i):(int)chars[i];
                  }

                  this.drawTileAt(g, glyph, penX, penY, 0);
                  if(this.underlineFlag) {
                     int underscore = this.getKerning(95);
                     this.drawTileAt(g, underscore, penX + (this.getCharWidth(glyph) - this.getCharWidth(underscore) >> 1), penY, 0);
                  }

                  if(this.strikeFlag) {
                     ++penX;
                     this.drawTileAt(g, glyph, penX, penY, 0);
                  }

                  penX += this.getCharWidth(glyph) + this.getCharSpacing();
               }
            }

            if(restoreColor) {
               this.currentColorIndex = savedColorIndex;
            }

         }
      }
   }

   private final int getCharWidth(int frame) {
      return this.scalePercent >= 0?this.getFrameOffsetX(frame) * this.scalePercent >> 8:this.getFrameOffsetX(frame);
   }

   void drawNumber(Graphics g, int value, int width, int height, int x, int y, int anchor, boolean restore) {
      char[] buffer = numberBuffer;
      int remaining = value;
      if(buffer == null) {
         buffer = numberBuffer = new char[33];
      }

      int length = buffer.length;
      int pos = length - 1;
      // Digits are produced from a non-positive value so that Integer.MIN_VALUE works
      boolean negative = remaining < 0;
      if(!negative) {
         remaining = -remaining;
      }

      for(; remaining <= -10; remaining /= 10) {
         buffer[pos--] = (char)(48 - remaining % 10);
      }

      buffer[pos] = (char)(48 - remaining);

      while(length - pos < 0) {
         --pos;
         buffer[pos] = '0';
      }

      if(negative) {
         --pos;
         buffer[pos] = '-';
      }

      int savedStart = drawStartIndex;
      int savedEnd = endIdx;
      drawStartIndex = pos;
      endIdx = 33;
      this.drawTextInternal(g, (String)null, numberBuffer, x, y, 0, true);
      drawStartIndex = savedStart;
      endIdx = savedEnd;
   }

   void setColorIndex(int colorIndex) {
      if(colorIndex < this.paletteCount && colorIndex >= 0) {
         this.currentColorIndex = colorIndex;
      }
   }

   int getCurrentColorIndex() {
      return this.currentColorIndex;
   }

   void prepareFrameImages(int colorIndex, int first, int last, int unused) {
      if(this.frameImages == null) {
         this.frameImages = new ImageHolder[this.paletteCount][];
      }

      if(this.frameImages[colorIndex] == null) {
         this.frameImages[colorIndex] = new ImageHolder[this.tileCount];
      }

      if(this.tileCount != 0) {
         if(last == -1) {
            last = this.tileCount - 1;
         }

         if((this.formatFlags & 16777224) != 0) {
            int previousColor = this.currentColorIndex;

            for(this.currentColorIndex = colorIndex; first <= last; ++first) {
               if((this.tileTypes != null?this.tileTypes[first]:0) == 0) {
                  int width = this.tileWidths[first] & 255;
                  int height = this.tileHeights[first] & 255;
                  int[] pixels;
                  if(width > 0 && height > 0 && (pixels = this.buildTilePixels(first)) != null) {
                     if(Game.pixelEffectsEnabled && (Game.transformFlags & 1046496) != 0) {
                        pixels = Game.applyPixelEffects((Graphics)null, pixels, 0, 0, width, height, 0, this.hasAlphaPixels, this.hasPartialAlpha, false);
                        width = Game.effectWidth;
                        height = Game.effectHeight;
                     }

                     int count = width * height;
                     boolean alpha = false;

                     for(int i = 0; i < count; ++i) {
                        if((pixels[i] & -16777216) != -16777216) {
                           alpha = true;
                           break;
                        }
                     }

                     this.frameImages[colorIndex][first] = new ImageHolder(Image.createRGBImage(pixels, width, height, alpha));
                  }
               }
            }

            this.currentColorIndex = previousColor;
         }

      }
   }

   void clearFrameImage(int colorIndex, int tile) {
      if(this.frameImages != null && colorIndex < this.frameImages.length) {
         if(tile == -1) {
            this.frameImages[colorIndex] = null;
         } else if(this.frameImages[colorIndex] != null) {
            this.frameImages[colorIndex][tile] = null;
         }
      }

   }

   void clearFrameImages(int colorIndex) {
      if(colorIndex >= 0 && colorIndex < this.paletteCount) {
         int tile = this.tileCount;

         while(--tile >= 0) {
            this.clearFrameImage(colorIndex, tile);
         }
      }

   }

   void drawCell(Graphics g, int anim, int frame, int x, int y, int transform) {
      int cell = this.cellBase[anim] + frame;
      int index = ((this.formatFlags & 2097152) != 0?this.cellIndexShorts[cell]:this.cellIndexLow[cell] & 255) | ((this.formatFlags & 2097152) == 0?(this.cellFlagsB[cell] & 192) << 2:0);
      int offsetX = this.getTileOffsetX(cell);
      int offsetY = this.getTileOffsetY(cell);
      int flags = this.cellFlagsB[cell] & 15;
      if((transform & 1) != 0) {
         flags = flipMapB[flags & 7] | flags & -8;
         offsetX = -offsetX;
      }

      if((transform & 2) != 0) {
         flags = flipMapC[flags & 7] | flags & -8;
         offsetY = -offsetY;
      }

      if((transform & 4) != 0) {
         flags = flipMapD[flags & 7] | flags & -8;
         if((Game.transformFlags & 65536) == 0) {
            int swap = offsetX;
            offsetX = -offsetY;
            offsetY = swap;
         }
      }

      if((Game.transformFlags & 8192) != 0 && Game.matrix[13][5] == 0) {
         int scaleX = Game.getScaleX();
         int scaleY = Game.getScaleY();
         offsetX = scaleX * offsetX / 100;
         offsetY = scaleY * offsetY / 100;
      }

      this.drawTileAt(g, index, x + offsetX, y + offsetY, flags);
   }

   void drawTileAt(Graphics g, int frame, int x, int y, int transform) {
      ++this.drawDepth;
      int count = this.frameCounts[frame] & 255;
      if(count > 0) {
         for(int n = 0; n < count; ++n) {
            int part = this.frameStart[frame] + n;
            int flags = this.cellIndexBytes[part] & 255;
            int tile;
            if((this.formatFlags & 1048576) != 0) {
               tile = this.pointShorts[part];
            } else {
               tile = this.pointBytes[part] & 255;
            }

            if((this.formatFlags & 16384) != 0 && (this.renderFlags & 16) == 0) {
               this.currentColorIndex = this.cellLevels[part] & 255;
            }

            int module = tile;
            int width = 0;
            int height = 0;
            if((flags & 16) == 0 && this.activeMapIndex >= 0) {
               tile = this.frameTileMaps[this.activeMapIndex][tile];
            }

            if((flags & 16) == 0) {
               width = this.tileWidths[tile] & 255;
               height = this.tileHeights[tile] & 255;
            }

            int tileWidth = width;
            int tileHeight = height;
            int offsetX = 0 + this.getPointX(part);
            int offsetY = 0 + this.getPointY(part);
            if((flags & 4) != 0) {
               int swap = width;
               width = height;
               height = swap;
            }

            if((transform & 1) != 0) {
               flags = flipMapB[flags & 7] | flags & -8;
               offsetX = -offsetX - width;
            }

            if((transform & 2) != 0) {
               flags = flipMapC[flags & 7] | flags & -8;
               offsetY = -offsetY - height;
            }

            if((transform & 4) != 0) {
               flags = flipMapD[flags & 7] | flags & -8;
               if((Game.transformFlags & 65536) == 0) {
                  int swap = offsetX;
                  offsetX = -offsetY - height;
                  offsetY = swap;
               }
            }

            if((Game.transformFlags & 8192) != 0 && boundsPass != 1 && Game.matrix[13][5] == 0) {
               int scaleX = Game.getScaleX();
               int scaleY = Game.getScaleY();
               if(Game.matrix[13][6] % Game.angleStep != 0) {
                  Game.matrix[16][1] = -offsetX;
                  Game.matrix[16][2] = -offsetY;
               }

               offsetX = scaleX * offsetX / 100;
               offsetY = scaleY * offsetY / 100;
            }

            if((Game.transformFlags & 65536) != 0 && boundsPass != 1) {
               Game.matrix[16][1] = -offsetX;
               Game.matrix[16][2] = -offsetY;
            }

            int drawX = x + offsetX;
            int drawY = y + offsetY;
            if((flags & 16) != 0) {
               this.drawTileAt(g, tile, drawX, drawY, flags & 15);
            } else {
               this.drawTile(g, module, drawX, drawY, flags & 15, tileWidth, tileHeight);
            }
         }
      }

      --this.drawDepth;
   }

   void drawScaledTile(Graphics g, int frame, int x, int y, int rotation) {
      Game.enableEffect(13, false);
      Game.setEffectLevel(rotation);
      this.drawCell(g, 4, frame, x, y, 0);
      Game.disableEffect(13, false);
   }

   private int findRunIndex(int tile) {
      if(this.runIndex != null) {
         for(int i = 0; i < this.runIndex.length; i += 2) {
            if(this.runIndex[i] == tile) {
               return this.runIndex[i + 1];
            }
         }
      }

      return -1;
   }

   void drawTile(Graphics g, int tile, int x, int y, int transform, int width, int height) {
      transformOut[0] = width;
      transformOut[1] = height;
      int[] size = transformOut;
      int flags = transform;
      int drawY = y;
      int drawX = x;
      int index = tile;
      if(this.activeMapIndex >= 0) {
         index = this.frameTileMaps[this.activeMapIndex][index];
      }

      if((Game.transformFlags & 8192) != 0 && Game.matrix[13][5] != 0) {
         int scaleX = Game.getScaleX();
         int scaleY = Game.getScaleY();
         drawX = drawX * scaleX / 100;
         drawY = drawY * scaleY / 100;
      }

      int baseWidth = size[0];
      int baseHeight = size[1];
      int drawWidth = baseWidth;
      int drawHeight = baseHeight;
      int srcWidth = drawWidth;
      int srcHeight = drawHeight;
      if((flags & 4) != 0) {
         int swap = drawWidth;
         drawWidth = drawHeight;
         drawHeight = swap;
      }

      // Vector shapes: rectangles, arcs, triangles, lines and gradients
      if((this.tileTypes != null?this.tileTypes[index]:0) != 0 && g != null) {
         int color;
         if((Game.transformFlags & 512) != 0) {
            color = Game.mapColor(this.tileColors[index]);
         } else if((Game.transformFlags & 16384) != 0) {
            color = Game.matrix[14][0];
         } else {
            color = this.tileColors[index];
         }

         g.setColor(color);
         switch(this.tileTypes[index]) {
         case 1:
            --drawWidth;
            --drawHeight;
            if((Game.transformFlags & 4096) != 0) {
               Game.drawRectAlpha(g, drawX, drawY, drawWidth, drawHeight, color & 16777215 | Game.matrix[12][1] << 24);
               return;
            }

            Game.drawRect(g, drawX, drawY, drawWidth, drawHeight);
            return;
         case 2:
            if((color & -16777216) != -16777216 && (color & -16777216) != 0) {
               Game.setFillColor(color);
               Game.fillRectAlpha(g, drawX, drawY, drawWidth, drawHeight);
               return;
            }

            if((Game.transformFlags & 4096) != 0) {
               Game.setFillColor(color | Game.matrix[12][1] << 24);
               Game.fillRectAlpha(g, drawX, drawY, drawWidth, drawHeight);
               return;
            }

            Game.fillRect(g, drawX, drawY, drawWidth, drawHeight);
            return;
         case 3:
         case 4: {
            int run = this.findRunIndex(index);
            if(run != -1) {
               int startAngle = this.runData[run];
               int arcAngle = this.runData[run + 1];
               if((flags & 1) != 0) {
                  startAngle = 180 - startAngle - arcAngle;
               }

               if((flags & 2) != 0) {
                  startAngle = -startAngle;
                  arcAngle = -arcAngle;
               }

               if((flags & 4) != 0) {
                  startAngle -= 90;
               }

               if(this.tileTypes[index] == 3) {
                  Game.drawArc(g, drawX, drawY, drawWidth, drawHeight, startAngle, arcAngle);
                  return;
               }

               Game.fillArc(g, drawX, drawY, drawWidth, drawHeight, startAngle, arcAngle);
            }

            return;
         }
         case 6:
         case 7: {
            int run = this.findRunIndex(index);
            if(run != -1) {
               int x1 = this.runData[run];
               int y1 = this.runData[run + 1];
               int x2 = this.runData[run + 2];
               int y2 = this.runData[run + 3];
               int originX = drawX;
               int originY = drawY;
               if((flags & 1) != 0) {
                  x1 = -x1;
                  x2 = -x2;
                  drawX += Math.abs(x1) > Math.abs(x2)?Math.abs(x1):Math.abs(x2);
               }

               if((flags & 2) != 0) {
                  y1 = -y1;
                  y2 = -y2;
                  drawY += Math.abs(y1) > Math.abs(y2)?Math.abs(y1):Math.abs(y2);
               }

               if((flags & 4) != 0) {
                  int extent = Math.abs(y1) > Math.abs(y2)?Math.abs(y1):Math.abs(y2);
                  int deltaY = drawY - originY;
                  drawY = originY + (drawX - originX);
                  drawX = originX - deltaY + extent;
                  int swap = x1;
                  x1 = -y1;
                  y1 = swap;
                  swap = x2;
                  x2 = -y2;
                  y2 = swap;
               }

               if(this.tileTypes[index] == 6) {
                  Game.drawLine(g, drawX, drawY, drawX + x1, drawY + y1);
                  Game.drawLine(g, drawX + x1, drawY + y1, drawX + x2, drawY + y2);
                  Game.drawLine(g, drawX, drawY, drawX + x2, drawY + y2);
                  return;
               }

               Game.fillTriangle(g, drawX, drawY, drawX + x1, drawY + y1, drawX + x2, drawY + y2, true);
            }

            return;
         }
         case 8: {
            int x1 = drawX;
            int x2 = drawX + drawWidth;
            int y1 = drawY;
            int y2 = drawY + drawHeight;
            if((flags & 1) != 0) {
               x1 = x2;
               x2 = drawX;
            }

            if((flags & 2) != 0) {
               y1 = y2;
               y2 = drawY;
            }

            if((flags & 4) != 0) {
               int swap = x1;
               x1 = x2;
               x2 = swap;
            }

            Game.drawLine(g, x1, y1, x2, y2);
            return;
         }
         case 9: {
            int run = this.findRunIndex(index);
            if(run != -1) {
               int endColor = this.runData[run] & 65535 | this.runData[run + 1] << 16 & -65536;
               if((Game.transformFlags & 512) != 0) {
                  endColor = Game.mapColor(endColor);
               } else if((Game.transformFlags & 16384) != 0) {
                  endColor = Game.matrix[14][0];
               }

               short direction = this.runData[run + 2];
               if((flags & 1) != 0 && direction < 2) {
                  int swap = color;
                  color = endColor;
                  endColor = swap;
               }

               if((flags & 2) != 0 && direction > 1) {
                  int swap = color;
                  color = endColor;
                  endColor = swap;
               }

               int gradientFlags;
               if(direction == 0) {
                  gradientFlags = 4;
               } else if(direction == 1) {
                  gradientFlags = 8;
               } else if(direction == 2) {
                  gradientFlags = 16;
               } else {
                  gradientFlags = 32;
               }

               if((flags & 4) != 0) {
                  if(gradientFlags == 4) {
                     gradientFlags = 16;
                  } else if(gradientFlags == 8) {
                     gradientFlags = 32;
                  } else if(gradientFlags == 16) {
                     gradientFlags = 8;
                  } else if(gradientFlags == 32) {
                     gradientFlags = 4;
                  }
               }

               if(color >>> 24 == 255 && endColor >>> 24 == 255) {
                  Game.fillGradient(g, drawX, drawY, drawWidth, drawHeight, color, endColor, gradientFlags);
                  break;
               }

               Game.fillGradientAlpha(g, drawX, drawY, drawWidth, drawHeight, color, endColor, gradientFlags);
               return;
            }

            break;
         }
         default:
            break;
         }

         return;
      }

      if((Game.transformFlags & 65536) != 0 || (Game.transformFlags & 8192) != 0 && Game.matrix[13][6] % 360 != 0) {
         int angle = (Game.transformFlags & 8192) != 0?Game.matrix[13][6]:Game.matrix[16][0];
         if((flags & 4) != 0) {
            flags &= -5;
            angle += 90 * Game.angleScale / 360;
         }

         Game.rotateOffset(Game.sin(Game.quarterTurn - angle), Game.sin(angle), drawWidth, drawHeight, transformOut);
         int rotatedWidth = transformOut[0];
         int rotatedHeight = transformOut[1];
         int pivotX = Game.matrix[16][1];
         int pivotY = Game.matrix[16][2];
         if((Game.transformFlags & 8192) != 0) {
            pivotX = pivotX * Game.getScaleX() / 100;
            pivotY = pivotY * Game.getScaleY() / 100;
            drawWidth = drawWidth * Game.getScaleX() / 100;
            drawHeight = drawHeight * Game.getScaleY() / 100;
            rotatedWidth = rotatedWidth * Game.getScaleX() / 100;
            rotatedHeight = rotatedHeight * Game.getScaleY() / 100;
         }

         Game.rotateOffsetAbs(Game.sin(Game.quarterTurn - angle), Game.sin(angle), (drawWidth >> 1) - pivotX, (drawHeight >> 1) - pivotY, transformOut);
         drawX += transformOut[0] - rotatedWidth / 2 + pivotX;
         drawY += transformOut[1] - rotatedHeight / 2 + pivotY;
      }

      if(boundsPass == 1) {
         if((this.tileTypes != null?this.tileTypes[index]:0) == 5) {
            drawX -= drawWidth >> 1;
            drawY -= drawHeight >> 1;
         }

         if(drawX < boundMinX) {
            boundMinX = drawX;
         }

         if(drawY < boundMinY) {
            boundMinY = drawY;
         }

         if(drawX + drawWidth > boundMaxX) {
            boundMaxX = drawX + drawWidth;
         }

         if(drawY + drawHeight > boundMaxY) {
            boundMaxY = drawY + drawHeight;
         }

         return;
      }

      if(drawWidth > 0 && drawHeight > 0) {
         if(g != null) {
            int visibleHeight = drawHeight;
            int visibleWidth = drawWidth;
            int clipX = Game.getClipX(g);
            int clipY = Game.getClipY(g);
            int clipWidth = Game.getClipWidth(g);
            int clipHeight = Game.getClipHeight(g);
            boolean visible;
            check: {
               if((Game.transformFlags & 8192) != 0) {
                  int scaleX = Game.getScaleX();
                  int scaleY = Game.getScaleY();
                  visibleWidth = visibleWidth * scaleX / 100;
                  visibleHeight = visibleHeight * scaleY / 100;
               } else if((Game.transformFlags & 32768) != 0) {
                  visible = true;
                  break check;
               }

               if((Game.transformFlags & 65536) != 0) {
                  int angle = Game.matrix[16][0];
                  Game.rotateOffset(Game.sin(Game.quarterTurn - angle), Game.sin(angle), visibleWidth, visibleHeight, transformOut);
                  visibleWidth = transformOut[0];
                  visibleHeight = transformOut[1];
               }

               visible = !(drawX + visibleWidth < clipX || drawY + visibleHeight < clipY || drawX >= clipX + clipWidth || drawY >= clipY + clipHeight);
            }

            if(!visible) {
               return;
            }
         }

         ImageHolder image = null;
         if((this.formatFlags & 16777224) != 0) {
            if(this.frameImages != null && this.frameImages[this.currentColorIndex] != null) {
               image = this.frameImages[this.currentColorIndex][index];
            }

            boolean alpha = this.hasAlphaPixels;
            if(image == null) {
               int[] pixels = this.buildTilePixels(index);
               if(pixels != null) {
                  boolean effectsApplied = false;
                  if(Game.pixelEffectsEnabled && (Game.transformFlags & 1046496) != 0) {
                     pixels = Game.applyPixelEffects(g, pixels, drawX, drawY, srcWidth, srcHeight, flags, alpha, this.hasPartialAlpha, true);
                     if(pixels == null) {
                        return;
                     }

                     alpha = Game.effectHasAlpha;
                     flags = 0;
                     drawX = Game.effectX;
                     drawY = Game.effectY;
                     srcWidth = Game.effectWidth;
                     srcHeight = Game.effectHeight;
                     Game.drawPixels(g, pixels, srcWidth, drawX, drawY, srcWidth, srcHeight, alpha, alpha, 0);
                     effectsApplied = true;
                  }

                  if(!effectsApplied) {
                     Game.drawPixels(g, pixels, srcWidth, drawX, drawY, srcWidth, srcHeight, alpha, alpha, flags);
                     return;
                  }
               }
            } else if(Game.pixelEffectsEnabled && (Game.transformFlags & 1046496) != 0) {
               int[] pixels = scratchFor((int[])null);
               Game.copyImagePixels(image, pixels, srcWidth, srcWidth, srcHeight);
               int[] processed = Game.applyPixelEffects(g, pixels, drawX, drawY, srcWidth, srcHeight, flags, alpha, this.hasPartialAlpha, true);
               if(processed != null) {
                  boolean effectAlpha = Game.effectHasAlpha;
                  int effectX = Game.effectX;
                  int effectY = Game.effectY;
                  int effectWidth = Game.effectWidth;
                  int effectHeight = Game.effectHeight;
                  Game.drawPixels(g, processed, effectWidth, effectX, effectY, effectWidth, effectHeight, effectAlpha, true, 0);
                  return;
               }
            } else if(image != null) {
               if(flipMapA[flags & 7] == 0) {
                  Game.drawImage(g, image, drawX, drawY);
                  return;
               }

               Game.drawRegion(g, image, 0, 0, baseWidth, baseHeight, flipMapA[flags & 7], drawX, drawY);
            }
         }
      }
   }

   // Returns the pixels flipped or rotated by the low three transform bits
   static int[] transformPixels(int[] src, int width, int height, int transform, int[] unused) {
      if((transform & 7) == 0) {
         return src;
      } else {
         int[] dst = scratchFor(src);
         int out = 0;
         int in = 0;
         switch(transform & 7) {
         case 1: {
            int dstPos = width * height;
            int srcPos = width * (height - 1);
            int row = height;

            while(--row >= 0) {
               int col = width;

               while(--col >= 0) {
                  --dstPos;
                  dst[dstPos] = src[srcPos++];
               }

               srcPos -= width << 1;
            }
            break;
         }
         case 2: {
            int dstPos = (height - 1) * width;
            int row = height;

            while(--row >= 0) {
               System.arraycopy(src, in, dst, dstPos, width);
               dstPos -= width;
               in += width;
            }
            break;
         }
         case 3: {
            int srcPos = width * height - 1;

            while(srcPos >= 0) {
               dst[out++] = src[srcPos--];
            }
            break;
         }
         case 4: {
            int dstPos = width * height;
            int row = height;

            while(--row >= 0) {
               int srcPos = row;
               int col = width;

               while(--col >= 0) {
                  --dstPos;
                  dst[dstPos] = src[srcPos];
                  srcPos += height;
               }
            }
            break;
         }
         case 5: {
            int dstPos = width * height;
            int row = height;

            while(--row >= 0) {
               int srcPos = height - 1 - row;
               int col = width;

               while(--col >= 0) {
                  --dstPos;
                  dst[dstPos] = src[srcPos];
                  srcPos += height;
               }
            }
            break;
         }
         case 6: {
            int dstPos = width * height;
            int srcStart = dstPos - 1;
            int row = height;

            while(--row >= 0) {
               int srcPos = srcStart--;
               int col = width;

               while(--col >= 0) {
                  --dstPos;
                  dst[dstPos] = src[srcPos];
                  srcPos -= height;
               }
            }
            break;
         }
         case 7: {
            int dstPos = width * height;
            int srcStart = dstPos - height;
            int row = height;

            while(--row >= 0) {
               int srcPos = srcStart++;
               int col = width;

               while(--col >= 0) {
                  --dstPos;
                  dst[dstPos] = src[srcPos];
                  srcPos -= height;
               }
            }
            break;
         }
         default:
            break;
         }

         return dst;
      }
   }

   static final int[] getScratchPixels(int[] inUse) {
      return scratchFor(inUse);
   }

   int paletteCount;
   private boolean strikeFlag = false;
   private int scalePercent = -1;
   private int[] paletteSizes;
   private boolean hasAlphaPixels;
   private short[][] frameTileMaps;
   private int activeMapIndex;
   private ImageHolder[][] frameImages;
   private static int[] scratchPixelsAlt;
   private static int boundMinY;
   private boolean hasPartialAlpha;
   private static int savedColorIndex;
   private int formatFlags;
   short[][] kerningTable;
   private int currentColorIndex;
   private byte[] tileFlagsA;
   private byte[] tileFlagsB;
   private byte[] tileTypes;
   private byte[] tileFlagsC;
   private short[] pointShorts;
   private byte[] pointBytes;
   private byte[] cellIndexBytes;
   private byte[] cellFlagsA;
   private byte[] cellLevels;
   private byte[] cellFlagsB;
   private byte[] frameCounts;
   private int[] tileColors;
   private short[] frameStart;
   private short[] runData;
   private int tileCount;
   private byte[] tileHeights;
   private short[] cellOffsets;
   private byte[] cellOffsetBytes;
   private byte[] cellExtraBytes;
   private short[] cellExtraShorts;
   private short[] cellRangeStarts;
   private byte[] cellIndexLow;
   private int[] paletteShifts;
   private short kerningCount;
   private byte[] cellOffsetYBytes;
   private short[] cellIndexShorts;
   private short[] cellOffsetYShorts;
   private short[] cellOffsetXShorts;
   private byte[] pointYBytes;
   private byte[] pointXBytes;
   private byte[] glyphWidths;
   private short paletteFormat;
   private short[] pointXShorts;
   private short[] pointYShorts;
   private short[] cellBase;
   private int renderFlags;
   private int[][][] tilePixelCache;
   private byte[] tileData;
   private static int boundMaxX;
   static int[] transformOut = new int[4];
   private static int boundMinX;
   static int[] scratchPixels;
   static int measuredWidth;
   private static int measuredHeight;
   private static char[] numberBuffer;
   private static short[] wrapBuffer;
   private static int boundsPass = 0;
   private static int drawStartIndex = -1;
   private static int endIdx = -1;
   private static int drawMaxIndex = -1;
   private int lineAscent;
   int lineHeight;
   private int spaceWidth;
   private int baseOffset;
   private boolean underlineFlag = false;
   private int drawDepth = 0;
   private static int[] flipMapB = new int[]{1, 0, 3, 2, 6, 7, 4, 5};
   private static int[] flipMapC = new int[]{2, 3, 0, 1, 5, 4, 7, 6};
   private static int[] flipMapD = new int[]{4, 5, 6, 7, 3, 2, 1, 0};
}
