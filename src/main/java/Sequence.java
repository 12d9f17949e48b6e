import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sequence {
   private short[] shapeIndex;
   private byte[] tileWidths;
   private int[] tileDataOffsets;
   private static int[] spriteTransforms = new int[]{0, 2, 1, 3, 5, 7, 4, 6};
   private int[] paletteMasks;
   private static int boundMaxY;
   private byte[] cellOffsetXBytes;
   // Character that acts as an invisible break point in text
   private static char breakChar = '|';

   void setPixelsOnly() {
      this.tileFlagsA = null;
      this.tileFlagsB = null;
      this.tileWidths = null;
      this.tileHeights = null;
      this.partTileShorts = null;
      this.partTileBytes = null;
      this.framePartCounts = null;
      this.cellFrameShorts = null;
      this.cellFrameBytes = null;
      this.animFrameCounts = null;
      this.framePartStarts = null;
      this.frameRectBytes = null;
      this.frameRectShorts = null;
      this.boxBytes = null;
      this.boxShorts = null;
      this.frameBoxStarts = null;
      this.animCellStarts = null;
      if(this.frameTileMaps != null) {
         for(int i = 0; i < this.frameTileMaps.length; ++i) {
            this.frameTileMaps[i] = null;
         }

         this.frameTileMaps = null;
      }

      if(this.palettes != null) {
         for(int i = 0; i < this.palettes.length; ++i) {
            this.palettes[i] = null;
         }

         this.palettes = null;
      }

      if(this.tileImages != null) {
         for(int i = 0; i < this.tileImages.length; ++i) {
            this.tileImages[i] = null;
         }

         this.tileImages = null;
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
               int shapeCount = 0;
               int shapeParamTotal = 0;
               short[][] tileShapeParams = null;
               if((this.formatFlags & 4) != 0) {
                  this.tilePaletteGroups = new byte[this.tileCount];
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
                        this.tilePaletteGroups[tile] = data[pos++];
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
                     if(tileShapeParams == null) {
                        tileShapeParams = new short[this.tileCount][];
                     }

                     short[] gradient = new short[3];
                     int endColor = (data[pos++] & 255) + ((data[pos++] & 255) << 8) + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24);
                     gradient[0] = (short)endColor;
                     gradient[1] = (short)(endColor >> 16);
                     gradient[2] = data[pos++];
                     tileShapeParams[tile] = gradient;
                     ++shapeCount;
                     shapeParamTotal += 3;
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
                     if(tileShapeParams == null) {
                        tileShapeParams = new short[this.tileCount][];
                     }

                     short[] arc = new short[2];
                     arc[0] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                     arc[1] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                     tileShapeParams[tile] = arc;
                     ++shapeCount;
                     shapeParamTotal += 2;
                  }

                  if(hasTriangle) {
                     if(tileShapeParams == null) {
                        tileShapeParams = new short[this.tileCount][];
                     }

                     short[] triangle = new short[4];
                     triangle[0] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                     triangle[1] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                     triangle[2] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                     triangle[3] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                     tileShapeParams[tile] = triangle;
                     ++shapeCount;
                     shapeParamTotal += 4;
                  }
               }

               if(shapeCount > 0) {
                  this.shapeParams = new short[shapeParamTotal];
                  this.shapeIndex = new short[shapeCount << 1];
                  int shape = 0;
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
                        this.shapeIndex[shape << 1] = tile;
                        this.shapeIndex[(shape << 1) + 1] = dataPos;

                        for(int k = 0; k < length; ++k) {
                           this.shapeParams[dataPos] = tileShapeParams[tile][k];
                           ++dataPos;
                        }

                        tileShapeParams[tile] = null;
                        ++shape;
                     }
                  }
               }
            }

            short partCount = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
            if(partCount > 0) {
               if((this.formatFlags & 1048576) != 0) {
                  this.partTileShorts = new short[partCount];
               } else {
                  this.partTileBytes = new byte[partCount];
               }

               if((this.formatFlags & 1024) != 0) {
                  this.pointXShorts = new short[partCount];
                  this.pointYShorts = new short[partCount];
               } else {
                  this.pointXBytes = new byte[partCount];
                  this.pointYBytes = new byte[partCount];
               }

               this.partFlags = new byte[partCount];
               if((this.formatFlags & 16384) != 0) {
                  this.partColorIndexes = new byte[partCount];
               }

               for(int part = 0; part < partCount; ++part) {
                  if((this.formatFlags & 1048576) != 0) {
                     this.partTileShorts[part] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                  } else {
                     this.partTileBytes[part] = data[pos++];
                  }

                  if((this.formatFlags & 1024) != 0) {
                     if((this.formatFlags & 1024) != 0) {
                        this.pointXShorts[part] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                        this.pointYShorts[part] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                     } else {
                        this.pointXShorts[part] = data[pos++];
                        this.pointYShorts[part] = data[pos++];
                     }
                  } else {
                     this.pointXBytes[part] = data[pos++];
                     this.pointYBytes[part] = data[pos++];
                  }

                  if((this.formatFlags & 16384) != 0) {
                     this.partColorIndexes[part] = data[pos++];
                  }

                  this.partFlags[part] = data[pos++];
               }
            }

            if((this.formatFlags & 32768) != 0) {
               short boxCount = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
               if((this.formatFlags & 1024) == 0) {
                  this.boxBytes = new byte[boxCount << 2];
                  System.arraycopy(data, pos, this.boxBytes, 0, boxCount << 2);
                  pos += boxCount << 2;
               } else {
                  this.boxShorts = new short[boxCount << 2];

                  for(int i = 0; i < boxCount << 2; ++i) {
                     this.boxShorts[i] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                  }
               }
            }

            short frameCount = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
            if(frameCount > 0) {
               this.framePartCounts = new byte[frameCount];
               this.framePartStarts = new short[frameCount];
               if((this.formatFlags & 32768) != 0) {
                  this.frameBoxStarts = new short[frameCount + 1];
               }

               short boxTotal = 0;

               for(int frame = 0; frame < frameCount; ++frame) {
                  this.framePartCounts[frame] = data[pos++];
                  this.framePartStarts[frame] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                  if((this.formatFlags & 32768) != 0 && (this.formatFlags & 32768) != 0) {
                     this.frameBoxStarts[frame] = boxTotal;
                     boxTotal += data[pos++];
                  }
               }

               if((this.formatFlags & 32768) != 0) {
                  this.frameBoxStarts[this.frameBoxStarts.length - 1] = boxTotal;
               }

               if((this.formatFlags & 4096) == 0) {
                  int rectLength = frameCount << 2;
                  if((this.formatFlags & 1024) == 0) {
                     this.frameRectBytes = new byte[rectLength];

                     for(int i = 0; i < rectLength; ++i) {
                        this.frameRectBytes[i] = data[pos++];
                     }
                  } else {
                     this.frameRectShorts = new short[rectLength];

                     for(int i = 0; i < rectLength; ++i) {
                        this.frameRectShorts[i] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                     }
                  }
               }
            }

            short cellCount = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
            if(cellCount > 0) {
               if((this.formatFlags & 2097152) != 0) {
                  this.cellFrameShorts = new short[cellCount];
               } else {
                  this.cellFrameBytes = new byte[cellCount];
               }

               this.cellDurations = new byte[cellCount];
               if((this.formatFlags & 262144) != 0) {
                  this.cellOffsetXShorts = new short[cellCount];
                  this.cellOffsetYShorts = new short[cellCount];
               } else {
                  this.cellOffsetXBytes = new byte[cellCount];
                  this.cellOffsetYBytes = new byte[cellCount];
               }

               this.cellFlags = new byte[cellCount];

               for(int cell = 0; cell < cellCount; ++cell) {
                  if((this.formatFlags & 2097152) != 0) {
                     this.cellFrameShorts[cell] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                  } else {
                     this.cellFrameBytes[cell] = data[pos++];
                  }

                  this.cellDurations[cell] = data[pos++];
                  if((this.formatFlags & 262144) != 0) {
                     this.cellOffsetXShorts[cell] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                     this.cellOffsetYShorts[cell] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                  } else {
                     this.cellOffsetXBytes[cell] = data[pos++];
                     this.cellOffsetYBytes[cell] = data[pos++];
                  }

                  this.cellFlags[cell] = data[pos++];
               }
            }

            short animCount = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
            if(animCount > 0) {
               this.animFrameCounts = new byte[animCount];
               this.animCellStarts = new short[animCount];

               for(int anim = 0; anim < animCount; ++anim) {
                  this.animFrameCounts[anim] = data[pos++];
                  this.animCellStarts[anim] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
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
                  if(this.palettes == null) {
                     this.palettes = new int[groupCount][16][];
                  }

                  for(int palette = 0; palette < this.paletteCount; ++palette) {
                     this.palettes[group][palette] = new int[colors];
                     int[] entries = this.palettes[group][palette];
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

               this.pixelFormat = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
               if(this.pixelFormat == 25840 || this.pixelFormat == -22976) {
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

                     System.arraycopy(data, readPos, this.tileData, this.getTileDataOffset(tile), length);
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
                     this.frameRectBytes = new byte[frames << 2];

                     for(int frame = 0; frame < frames; ++frame) {
                        this.computeBoundsAt(transformOut, frame);
                        this.frameRectBytes[rectPos++] = (byte)transformOut[0];
                        this.frameRectBytes[rectPos++] = (byte)transformOut[1];
                        this.frameRectBytes[rectPos++] = (byte)(transformOut[2] - transformOut[0]);
                        this.frameRectBytes[rectPos++] = (byte)(transformOut[3] - transformOut[1]);
                     }
                  } else {
                     this.frameRectShorts = new short[frames << 2];

                     for(int frame = 0; frame < frames; ++frame) {
                        this.computeBoundsAt(transformOut, frame);
                        this.frameRectShorts[rectPos++] = (short)transformOut[0];
                        this.frameRectShorts[rectPos++] = (short)transformOut[1];
                        this.frameRectShorts[rectPos++] = (short)(transformOut[2] - transformOut[0]);
                        this.frameRectShorts[rectPos++] = (short)(transformOut[3] - transformOut[1]);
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

   void clearPixelData() {
      this.palettes = null;
      this.tileData = null;
      this.tileDataOffsets = null;
   }

   int getCellDuration(int anim, int frame) {
      return this.cellDurations[this.animCellStarts[anim] + frame] & 255;
   }

   int getCellFlags(int anim, int frame) {
      return this.cellFlags[this.animCellStarts[anim] + frame] & 15;
   }

   int getAnimFrameCount(int anim) {
      return this.animFrameCounts[anim] & 255;
   }

   private int getCellOffsetXAt(int cell) {
      return (this.formatFlags & 262144) != 0?this.cellOffsetXShorts[cell]:this.cellOffsetXBytes[cell];
   }

   int getCellOffsetX(int anim, int frame) {
      return this.getCellOffsetXAt(this.animCellStarts[anim] + frame);
   }

   private int getCellOffsetYAt(int cell) {
      return (this.formatFlags & 262144) != 0?this.cellOffsetYShorts[cell]:this.cellOffsetYBytes[cell];
   }

   int getCellOffsetY(int anim, int frame) {
      return this.getCellOffsetYAt(this.animCellStarts[anim] + frame);
   }

   private int getPointX(int part) {
      return (this.formatFlags & 1024) != 0?this.pointXShorts[part]:this.pointXBytes[part];
   }

   private int getPointY(int part) {
      return (this.formatFlags & 1024) != 0?this.pointYShorts[part]:this.pointYBytes[part];
   }

   int getFrameWidth(int frame) {
      return (this.formatFlags & 1024) == 0 && (this.renderFlags & 4) == 0?this.frameRectBytes[(frame << 2) + 2] & 255:this.frameRectShorts[(frame << 2) + 2] & 65535;
   }

   int getFrameHeight(int frame) {
      return (this.formatFlags & 1024) == 0 && (this.renderFlags & 4) == 0?this.frameRectBytes[(frame << 2) + 3] & 255:this.frameRectShorts[(frame << 2) + 3] & 65535;
   }

   private int getFrameOffsetX(int frame) {
      return this.getPointX(this.framePartStarts[frame]);
   }

   private int getFrameOffsetY(int index) {
      return this.getPointY(this.framePartStarts[0] + index);
   }

   int getCellFrame(int anim, int frame) {
      int cell = this.animCellStarts[anim] + frame;
      return ((this.formatFlags & 2097152) != 0?this.cellFrameShorts[cell]:this.cellFrameBytes[cell] & 255) | ((this.formatFlags & 2097152) == 0?(this.cellFlags[cell] & 192) << 2:0);
   }

   void computeBounds(int[] bounds, int anim, int frame, int transform) {
      boundMinX = Integer.MAX_VALUE;
      boundMinY = Integer.MAX_VALUE;
      boundMaxX = Integer.MIN_VALUE;
      boundMaxY = Integer.MIN_VALUE;
      boundsPass = 1;
      this.drawCell(null, anim, frame, 0, 0, transform);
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
      this.drawFrame(null, frame, 0, 0, 0);
      boundsPass = 0;
      bounds[0] = boundMinX;
      bounds[1] = boundMinY;
      bounds[2] = boundMaxX;
      bounds[3] = boundMaxY;
   }

   int getFrameCount() {
      return this.framePartCounts == null?0:this.framePartCounts.length;
   }

   private int getTileDataOffset(int tile) {
      return this.tileDataOffsets != null?this.tileDataOffsets[tile]:-1;
   }

   int getFrameBoxCount(int frame) {
      return this.frameBoxStarts != null?this.frameBoxStarts[frame + 1] - this.frameBoxStarts[frame]:0;
   }

   void getCellBounds(int anim, int frame, int box, int[] out, int transform) {
      int cell = this.animCellStarts[anim] + frame;
      int index = ((this.formatFlags & 2097152) != 0?this.cellFrameShorts[cell]:this.cellFrameBytes[cell] & 255) | ((this.formatFlags & 2097152) == 0?(this.cellFlags[cell] & 192) << 2:0);
      int flip = transform ^ this.cellFlags[cell] & 15;
      if(this.frameBoxStarts != null && out != null) {
         short start = this.frameBoxStarts[index];
         int count = this.frameBoxStarts[index + 1] - start;
         if(count > 0 && box < count) {
            int boxPos = start + box << 2;
            if((this.formatFlags & 1024) != 0) {
               if(this.boxShorts != null) {
                  out[0] = this.boxShorts[boxPos];
                  out[1] = this.boxShorts[boxPos + 1];
                  out[2] = this.boxShorts[boxPos + 2] & 65535;
                  out[3] = this.boxShorts[boxPos + 3] & 65535;
               }
            } else if(this.boxBytes != null) {
               out[0] = this.boxBytes[boxPos];
               out[1] = this.boxBytes[boxPos + 1];
               out[2] = this.boxBytes[boxPos + 2] & 255;
               out[3] = this.boxBytes[boxPos + 3] & 255;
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

   boolean hasTileImages(int colorIndex) {
      if(colorIndex < 0) {
         return false;
      } else if(this.tileImages == null) {
         return false;
      } else if(colorIndex >= this.tileImages.length) {
         return false;
      } else {
         return this.tileImages[colorIndex] != null;
      }
   }

   // Decodes a tile's indexed pixels into ARGB using the current palette
   private int[] buildTilePixels(int tile) {
      if(this.tileDataOffsets != null && this.tileData != null) {
         byte group = this.tilePaletteGroups == null?0:this.tilePaletteGroups[tile];
         byte[] data = this.tileData;
         int pos = this.getTileDataOffset(tile);
         int width = this.tileWidths[tile] & 255;
         int height = this.tileHeights[tile] & 255;
         int out = 0;
         int count = width * height;
         if(scratchPixels == null) {
            scratchPixels = new int[3200];
         }

         int colorIndex = this.currentColorIndex;
         int[] palette = colorIndex >= 0 && colorIndex < this.paletteCount && this.palettes != null && colorIndex < this.palettes[group].length?this.palettes[group][colorIndex]:null;
         if(palette != null) {
            if(this.pixelFormat == 25840) {
               while(out < count) {
                  int value = data[pos++] & 255;
                  int argb = palette[value & this.paletteMasks[group]];
                  int run = value >> this.paletteShifts[group];

                  while(run-- >= 0) {
                     scratchPixels[out++] = argb;
                  }
               }
            } else if(this.pixelFormat == 5632) {
               int bytes = count + ((count & 1) == 0?0:2) >> 1;

               while(--bytes >= 0) {
                  byte packed = data[pos++];
                  scratchPixels[out++] = palette[packed >> 4 & 15];
                  scratchPixels[out++] = palette[packed & 15];
               }
            } else if(this.pixelFormat == 1024) {
               int bytes = count + ((count & 3) == 0?0:4) >> 2;

               while(--bytes >= 0) {
                  byte packed = data[pos++];
                  scratchPixels[out++] = palette[packed >> 6 & 3];
                  scratchPixels[out++] = palette[packed >> 4 & 3];
                  scratchPixels[out++] = palette[packed >> 2 & 3];
                  scratchPixels[out++] = palette[packed & 3];
               }
            } else if(this.pixelFormat == 512) {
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

   static void resetBreakChar() {
      breakChar = '|';
   }

   void setFontData(short[] table) {
      this.charMapSize = table[0];
      this.charMap = new short[this.charMapSize][];
      int pos = 1;

      for(int i = 0; i < this.charMapSize; ++i) {
         this.charMap[i] = new short[2];
         this.charMap[i][0] = table[pos++];
         this.charMap[i][1] = table[pos++];
      }

      int next = pos;

      while(next < table.length) {
         short bucket = table[next++];
         short extra = table[next++];
         short[] chain = new short[(extra << 1) + 2];
         chain[0] = this.charMap[bucket][0];
         chain[1] = this.charMap[bucket][1];

         for(int k = 0; k < extra; ++k) {
            chain[(k << 1) + 2] = table[next++];
            chain[(k << 1) + 3] = table[next++];
         }

         this.charMap[bucket] = chain;
      }

      this.baseOffset = -this.getFrameOffsetY(0);
      this.lineAscent = this.baseOffset + this.getFrameOffsetY(1);
      this.computeLineHeight();
      this.spaceWidth = this.getFrameOffsetX(this.getCharFrame(32));
   }

   // Maps a character to its frame index through a hashed table
   private int getCharFrame(int ch) {
      if(this.charMap == null) {
         return 0;
      } else {
         int bucket = ch % this.charMapSize;
         if(this.charMap[bucket][0] == ch) {
            return this.charMap[bucket][1];
         } else {
            int i = 2;

            int length;
            for(length = this.charMap[bucket].length; i < length && this.charMap[bucket][i] != ch; i += 2) {
               ;
            }

            if(i >= length) {
               return 1;
            } else {
               return this.charMap[bucket][i + 1];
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

   private static int getWrappedLineEnd(short[] lines, int line) {
      return lines[(line << 2) + 1];
   }

   private static int getWrappedLineWidth(short[] lines, int line) {
      return lines[(line << 2) + 2];
   }

   public static final int getWrappedLineHeight(short[] lines, int line) {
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
      boolean breakBold = this.boldFlag;
      boolean breakUnderline = this.underlineFlag;
      int breakColor = this.currentColorIndex;
      boolean hasBreak = false;
      short sinceBreak = 0;
      boolean bold = this.boldFlag;
      boolean underline = this.underlineFlag;
      int color = this.currentColorIndex;
      int style = color & 4095 | (bold?4096:0) | (underline?8192:0);

      for(int i = 0; i < length; ++i) {
         char ch = text.charAt(i);
         int charWidth = this.getCharWidth(this.getCharFrame(ch));
         int ascent = this.getAscent();
         if(rowHeight < ascent) {
            rowHeight = ascent;
         }

         if(ch != ' ' && ch != breakChar) {
            if(ch == '\\') {
               ++i;
               char code = text.charAt(i);
               if(code == '^') {
                  bold = !bold;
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
               style = color & 4095 | (bold?4096:0) | (underline?8192:0);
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
               if(bold) {
                  ++advance;
               }

               sinceBreak += advance;
               lineWidth += advance;
               if(lineWidth > maxWidth) {
                  boolean forced = !hasBreak;
                  if(forced) {
                     lineWidth -= advance;
                     breakIndex = (short)(i - 1);
                  }

                  hasBreak = false;

                  for(int k = breakIndex; k >= 0 && (text.charAt(k) == ' ' || text.charAt(k) == '\n' || text.charAt(k) == breakChar); --k) {
                     if(text.charAt(k) == ' ') {
                        lineWidth -= this.getScaledSpaceWidth();
                     }
                  }

                  if(forced) {
                     breakBold = bold;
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
                  style = breakColor & 4095 | (breakBold?4096:0) | (breakUnderline?8192:0);
                  lineWidth = 0;
                  rowHeight = this.lineAscent;
                  i = breakIndex;
                  bold = breakBold;
               }
            }
         } else {
            if(ch == ' ') {
               lineWidth += this.getScaledSpaceWidth();
            }

            breakIndex = (short)i;
            breakBold = bold;
            hasBreak = true;
            sinceBreak = 0;
            breakUnderline = underline;
            breakColor = color;
            if(lineWidth > maxWidth) {
               hasBreak = false;

               for(int k = breakIndex; k >= 0 && (text.charAt(k) == ' ' || text.charAt(k) == breakChar); --k) {
                  if(text.charAt(k) == ' ') {
                     lineWidth -= this.getScaledSpaceWidth();
                  }
               }

               for(; breakIndex < length && (text.charAt(breakIndex) == ' ' || text.charAt(breakIndex) == breakChar); ++breakIndex) {
                  ;
               }

               i = --breakIndex;
               bold = breakBold;
               wrapBuffer[pos++] = (short)(breakIndex + 1);
               wrapBuffer[pos++] = lineWidth;
               wrapBuffer[pos++] = (short)rowHeight;
               wrapBuffer[pos++] = (short)style;
               underline = breakUnderline;
               color = breakColor;
               style = breakColor & 4095 | (breakBold?4096:0) | (breakUnderline?8192:0);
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
      this.drawWrappedTextFull(g, text, lines, Game.SCREEN_WIDTH / 2, y, firstLine, 4, 3, maxChars, false);
   }

   void drawWrappedTextFull(Graphics g, String text, short[] lines, int x, int y, int firstLine, int lineCount, int anchor, int maxChars, boolean unused) {
      short lineTotal = lines[0];
      if(lineCount == -1) {
         lineCount = lineTotal;
      }

      if(firstLine + lineCount > lineTotal) {
         lineCount = lineTotal - firstLine;
      }

      int textHeight = getWrappedLineHeight(lines, firstLine);

      for(int line = firstLine + 1; line < firstLine + lineCount; ++line) {
         textHeight += getWrappedLineHeight(lines, line) + this.getLineSpacing();
      }

      if((anchor & 32) != 0) {
         y -= textHeight;
      } else if((anchor & 2) != 0) {
         y -= textHeight >> 1;
      }

      savedColorIndex = this.currentColorIndex;
      boolean savedBold = this.boldFlag;
      boolean savedUnderline = this.underlineFlag;
      if(maxChars >= 0) {
         drawMaxIndex = (firstLine > 0?getWrappedLineEnd(lines, firstLine - 1):0) + maxChars;
      }

      int clipTop = Game.getClipY(g);
      int clipBottom = clipTop + Game.getClipHeight(g);
      int top = clipTop - textHeight;
      int bottom = clipBottom + textHeight;
      int drawn = 0;

      for(int line = firstLine; line < lineTotal && drawn <= lineCount - 1; ++drawn) {
         drawStartIndex = line > 0?getWrappedLineEnd(lines, line - 1):0;
         endIdx = getWrappedLineEnd(lines, line);
         if(drawStartIndex < text.length() && text.charAt(drawStartIndex) == '\n') {
            ++drawStartIndex;
         }

         y += line == firstLine?getWrappedLineHeight(lines, line) - this.lineAscent:this.getLineSpacing() + getWrappedLineHeight(lines, line);
         int lineX = x;
         int lineY = y;
         if(y >= top) {
            if(lineY > bottom) {
               break;
            }

            if((anchor & 43) != 0) {
               if(this.scalePercent >= 0) {
                  if((anchor & 8) != 0) {
                     lineX = x - (getWrappedLineWidth(lines, line) * this.scalePercent >> 8);
                  } else if((anchor & 1) != 0) {
                     lineX = x - (getWrappedLineWidth(lines, line) * this.scalePercent >> 9);
                  }
               } else if((anchor & 8) != 0) {
                  lineX = x - getWrappedLineWidth(lines, line);
               } else if((anchor & 1) != 0) {
                  lineX = x - (getWrappedLineWidth(lines, line) >> 1);
               }
            }

            short style = lines[(line << 2) + 4];
            this.boldFlag = (style & 4096) != 0;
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
      this.boldFlag = savedBold;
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

         boolean bold = this.boldFlag;

         for(; i < end; ++i) {
            char ch = isString?text.charAt(i):chars[i];
            if(ch == '\\') {
               ++i;
               if((isString?text.charAt(i):chars[i]) == '^') {
                  bold = !bold;
               }
            } else {
               int glyph;
               if(ch > ' ') {
                  glyph = this.getCharFrame(ch);
               } else {
                  if(ch == ' ' || ch == breakChar) {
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
                  glyph = isString?text.charAt(i):chars[i];
               }

               width += this.getCharWidth(glyph) + this.getCharSpacing();
               if(bold) {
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
      this.drawTextInternal(g, text, null, x, y, anchor, restoreColor);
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
                     this.boldFlag = !this.boldFlag;
                  } else {
                     this.setColorIndex((code & 255) - 48);
                  }
               } else if(ch != breakChar) {
                  int glyph;
                  if(ch > ' ') {
                     glyph = this.getCharFrame(ch);
                  } else {
                     if(ch == ' ') {
                        if(this.underlineFlag) {
                           int underscore = this.getCharFrame(95);
                           this.drawFrame(g, underscore, penX + (this.getScaledSpaceWidth() - this.getCharWidth(underscore) >> 1), penY, 0);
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
                     glyph = isString?text.charAt(i):chars[i];
                  }

                  this.drawFrame(g, glyph, penX, penY, 0);
                  if(this.underlineFlag) {
                     int underscore = this.getCharFrame(95);
                     this.drawFrame(g, underscore, penX + (this.getCharWidth(glyph) - this.getCharWidth(underscore) >> 1), penY, 0);
                  }

                  if(this.boldFlag) {
                     ++penX;
                     this.drawFrame(g, glyph, penX, penY, 0);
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
      this.drawTextInternal(g, null, numberBuffer, x, y, 0, true);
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

   void prepareTileImages(int colorIndex, int first, int last, int unused) {
      if(this.tileImages == null) {
         this.tileImages = new ImageHolder[this.paletteCount][];
      }

      if(this.tileImages[colorIndex] == null) {
         this.tileImages[colorIndex] = new ImageHolder[this.tileCount];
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
                     if(Game.pixelEffectsEnabled && (Game.effectFlags & Game.PIXEL_EFFECTS) != 0) {
                        pixels = Game.applyPixelEffects(null, pixels, 0, 0, width, height, 0, this.hasAlphaPixels, this.hasPartialAlpha, false);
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

                     this.tileImages[colorIndex][first] = new ImageHolder(Image.createRGBImage(pixels, width, height, alpha));
                  }
               }
            }

            this.currentColorIndex = previousColor;
         }

      }
   }

   void clearTileImage(int colorIndex, int tile) {
      if(this.tileImages != null && colorIndex < this.tileImages.length) {
         if(tile == -1) {
            this.tileImages[colorIndex] = null;
         } else if(this.tileImages[colorIndex] != null) {
            this.tileImages[colorIndex][tile] = null;
         }
      }

   }

   void clearTileImages(int colorIndex) {
      if(colorIndex >= 0 && colorIndex < this.paletteCount) {
         int tile = this.tileCount;

         while(--tile >= 0) {
            this.clearTileImage(colorIndex, tile);
         }
      }

   }

   void drawCell(Graphics g, int anim, int frame, int x, int y, int transform) {
      int cell = this.animCellStarts[anim] + frame;
      int index = ((this.formatFlags & 2097152) != 0?this.cellFrameShorts[cell]:this.cellFrameBytes[cell] & 255) | ((this.formatFlags & 2097152) == 0?(this.cellFlags[cell] & 192) << 2:0);
      int offsetX = this.getCellOffsetXAt(cell);
      int offsetY = this.getCellOffsetYAt(cell);
      int flags = this.cellFlags[cell] & 15;
      if((transform & 1) != 0) {
         flags = flipXTransforms[flags & 7] | flags & -8;
         offsetX = -offsetX;
      }

      if((transform & 2) != 0) {
         flags = flipYTransforms[flags & 7] | flags & -8;
         offsetY = -offsetY;
      }

      if((transform & 4) != 0) {
         flags = rotateTransforms[flags & 7] | flags & -8;
         if((Game.effectFlags & 65536) == 0) {
            int swap = offsetX;
            offsetX = -offsetY;
            offsetY = swap;
         }
      }

      if((Game.effectFlags & 8192) != 0 && Game.effectSettings[13][5] == 0) {
         int scaleX = Game.getScaleX();
         int scaleY = Game.getScaleY();
         offsetX = scaleX * offsetX / 100;
         offsetY = scaleY * offsetY / 100;
      }

      this.drawFrame(g, index, x + offsetX, y + offsetY, flags);
   }

   void drawFrame(Graphics g, int frame, int x, int y, int transform) {
      ++this.drawDepth;
      int count = this.framePartCounts[frame] & 255;
      if(count > 0) {
         for(int n = 0; n < count; ++n) {
            int part = this.framePartStarts[frame] + n;
            int flags = this.partFlags[part] & 255;
            int tile;
            if((this.formatFlags & 1048576) != 0) {
               tile = this.partTileShorts[part];
            } else {
               tile = this.partTileBytes[part] & 255;
            }

            if((this.formatFlags & 16384) != 0 && (this.renderFlags & 16) == 0) {
               this.currentColorIndex = this.partColorIndexes[part] & 255;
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
               flags = flipXTransforms[flags & 7] | flags & -8;
               offsetX = -offsetX - width;
            }

            if((transform & 2) != 0) {
               flags = flipYTransforms[flags & 7] | flags & -8;
               offsetY = -offsetY - height;
            }

            if((transform & 4) != 0) {
               flags = rotateTransforms[flags & 7] | flags & -8;
               if((Game.effectFlags & 65536) == 0) {
                  int swap = offsetX;
                  offsetX = -offsetY - height;
                  offsetY = swap;
               }
            }

            if((Game.effectFlags & 8192) != 0 && boundsPass != 1 && Game.effectSettings[13][5] == 0) {
               int scaleX = Game.getScaleX();
               int scaleY = Game.getScaleY();
               if(Game.effectSettings[13][6] % Game.angleStep != 0) {
                  Game.effectSettings[16][1] = -offsetX;
                  Game.effectSettings[16][2] = -offsetY;
               }

               offsetX = scaleX * offsetX / 100;
               offsetY = scaleY * offsetY / 100;
            }

            if((Game.effectFlags & 65536) != 0 && boundsPass != 1) {
               Game.effectSettings[16][1] = -offsetX;
               Game.effectSettings[16][2] = -offsetY;
            }

            int drawX = x + offsetX;
            int drawY = y + offsetY;
            if((flags & 16) != 0) {
               this.drawFrame(g, tile, drawX, drawY, flags & 15);
            } else {
               this.drawTile(g, module, drawX, drawY, flags & 15, tileWidth, tileHeight);
            }
         }
      }

      --this.drawDepth;
   }

   void drawScaledCell(Graphics g, int frame, int x, int y, int percent) {
      Game.enableEffect(13, false);
      Game.setScalePercent(percent);
      this.drawCell(g, 4, frame, x, y, 0);
      Game.disableEffect(13, false);
   }

   private int findShapeParams(int tile) {
      if(this.shapeIndex != null) {
         for(int i = 0; i < this.shapeIndex.length; i += 2) {
            if(this.shapeIndex[i] == tile) {
               return this.shapeIndex[i + 1];
            }
         }
      }

      return -1;
   }

   void drawTile(Graphics g, int tile, int x, int y, int transform, int width, int height) {
      transformOut[0] = width;
      transformOut[1] = height;
      int flags = transform;
      int drawY = y;
      int drawX = x;
      int index = tile;
      if(this.activeMapIndex >= 0) {
         index = this.frameTileMaps[this.activeMapIndex][index];
      }

      if((Game.effectFlags & 8192) != 0 && Game.effectSettings[13][5] != 0) {
         int scaleX = Game.getScaleX();
         int scaleY = Game.getScaleY();
         drawX = drawX * scaleX / 100;
         drawY = drawY * scaleY / 100;
      }

      int baseWidth = transformOut[0];
      int baseHeight = transformOut[1];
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
         if((Game.effectFlags & 512) != 0) {
            color = Game.mapColor(this.tileColors[index]);
         } else if((Game.effectFlags & 16384) != 0) {
            color = Game.effectSettings[14][0];
         } else {
            color = this.tileColors[index];
         }

         g.setColor(color);
         switch(this.tileTypes[index]) {
         case 1:
            --drawWidth;
            --drawHeight;
            if((Game.effectFlags & 4096) != 0) {
               Game.drawRectAlpha(g, drawX, drawY, drawWidth, drawHeight, color & 16777215 | Game.effectSettings[12][1] << 24);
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

            if((Game.effectFlags & 4096) != 0) {
               Game.setFillColor(color | Game.effectSettings[12][1] << 24);
               Game.fillRectAlpha(g, drawX, drawY, drawWidth, drawHeight);
               return;
            }

            Game.fillRect(g, drawX, drawY, drawWidth, drawHeight);
            return;
         case 3:
         case 4: {
            int paramStart = this.findShapeParams(index);
            if(paramStart != -1) {
               int startAngle = this.shapeParams[paramStart];
               int arcAngle = this.shapeParams[paramStart + 1];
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
            int paramStart = this.findShapeParams(index);
            if(paramStart != -1) {
               int x1 = this.shapeParams[paramStart];
               int y1 = this.shapeParams[paramStart + 1];
               int x2 = this.shapeParams[paramStart + 2];
               int y2 = this.shapeParams[paramStart + 3];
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
            int paramStart = this.findShapeParams(index);
            if(paramStart != -1) {
               int endColor = this.shapeParams[paramStart] & 65535 | this.shapeParams[paramStart + 1] << 16 & -65536;
               if((Game.effectFlags & 512) != 0) {
                  endColor = Game.mapColor(endColor);
               } else if((Game.effectFlags & 16384) != 0) {
                  endColor = Game.effectSettings[14][0];
               }

               short direction = this.shapeParams[paramStart + 2];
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

      if((Game.effectFlags & 65536) != 0 || (Game.effectFlags & 8192) != 0 && Game.effectSettings[13][6] % 360 != 0) {
         int angle = (Game.effectFlags & 8192) != 0?Game.effectSettings[13][6]:Game.effectSettings[16][0];
         if((flags & 4) != 0) {
            flags &= -5;
            angle += 90 * Game.angleScale / 360;
         }

         Game.rotatedSize(Game.cos(Game.quarterTurn - angle), Game.cos(angle), drawWidth, drawHeight, transformOut);
         int rotatedWidth = transformOut[0];
         int rotatedHeight = transformOut[1];
         int pivotX = Game.effectSettings[16][1];
         int pivotY = Game.effectSettings[16][2];
         if((Game.effectFlags & 8192) != 0) {
            pivotX = pivotX * Game.getScaleX() / 100;
            pivotY = pivotY * Game.getScaleY() / 100;
            drawWidth = drawWidth * Game.getScaleX() / 100;
            drawHeight = drawHeight * Game.getScaleY() / 100;
            rotatedWidth = rotatedWidth * Game.getScaleX() / 100;
            rotatedHeight = rotatedHeight * Game.getScaleY() / 100;
         }

         Game.rotateVector(Game.cos(Game.quarterTurn - angle), Game.cos(angle), (drawWidth >> 1) - pivotX, (drawHeight >> 1) - pivotY, transformOut);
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
               if((Game.effectFlags & 8192) != 0) {
                  int scaleX = Game.getScaleX();
                  int scaleY = Game.getScaleY();
                  visibleWidth = visibleWidth * scaleX / 100;
                  visibleHeight = visibleHeight * scaleY / 100;
               } else if((Game.effectFlags & 32768) != 0) {
                  visible = true;
                  break check;
               }

               if((Game.effectFlags & 65536) != 0) {
                  int angle = Game.effectSettings[16][0];
                  Game.rotatedSize(Game.cos(Game.quarterTurn - angle), Game.cos(angle), visibleWidth, visibleHeight, transformOut);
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
            if(this.tileImages != null && this.tileImages[this.currentColorIndex] != null) {
               image = this.tileImages[this.currentColorIndex][index];
            }

            boolean alpha = this.hasAlphaPixels;
            if(image == null) {
               int[] pixels = this.buildTilePixels(index);
               if(pixels != null) {
                  boolean effectsApplied = false;
                  if(Game.pixelEffectsEnabled && (Game.effectFlags & Game.PIXEL_EFFECTS) != 0) {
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
            } else if(Game.pixelEffectsEnabled && (Game.effectFlags & Game.PIXEL_EFFECTS) != 0) {
               int[] pixels = scratchFor(null);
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
               if(spriteTransforms[flags & 7] == 0) {
                  Game.drawImage(g, image, drawX, drawY);
                  return;
               }

               Game.drawRegion(g, image, 0, 0, baseWidth, baseHeight, spriteTransforms[flags & 7], drawX, drawY);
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
   private boolean boldFlag = false;
   private int scalePercent = -1;
   private int[] paletteSizes;
   private boolean hasAlphaPixels;
   private short[][] frameTileMaps;
   private int activeMapIndex;
   private ImageHolder[][] tileImages;
   private static int[] scratchPixelsAlt;
   private static int boundMinY;
   private boolean hasPartialAlpha;
   private static int savedColorIndex;
   private int formatFlags;
   short[][] charMap;
   private int currentColorIndex;
   private byte[] tileFlagsA;
   private byte[] tileFlagsB;
   private byte[] tileTypes;
   private byte[] tilePaletteGroups;
   private short[] partTileShorts;
   private byte[] partTileBytes;
   private byte[] partFlags;
   private byte[] cellDurations;
   private byte[] partColorIndexes;
   private byte[] cellFlags;
   private byte[] framePartCounts;
   private int[] tileColors;
   private short[] framePartStarts;
   private short[] shapeParams;
   private int tileCount;
   private byte[] tileHeights;
   private short[] frameRectShorts;
   private byte[] frameRectBytes;
   private byte[] boxBytes;
   private short[] boxShorts;
   private short[] frameBoxStarts;
   private byte[] cellFrameBytes;
   private int[] paletteShifts;
   private short charMapSize;
   private byte[] cellOffsetYBytes;
   private short[] cellFrameShorts;
   private short[] cellOffsetYShorts;
   private short[] cellOffsetXShorts;
   private byte[] pointYBytes;
   private byte[] pointXBytes;
   private byte[] animFrameCounts;
   private short pixelFormat;
   private short[] pointXShorts;
   private short[] pointYShorts;
   private short[] animCellStarts;
   private int renderFlags;
   private int[][][] palettes;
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
   private static int[] flipXTransforms = new int[]{1, 0, 3, 2, 6, 7, 4, 5};
   private static int[] flipYTransforms = new int[]{2, 3, 0, 1, 5, 4, 7, 6};
   private static int[] rotateTransforms = new int[]{4, 5, 6, 7, 3, 2, 1, 0};
}
