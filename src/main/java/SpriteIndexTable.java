interface SpriteIndexTable {
   /**
    * The Game.sprites sheet of each unit kind 0-48, where -1 marks a kind without a sheet of its
    * own.
    */
   short[] spriteIds = new short[]{2, 3, 12, 11, -1, -1, 9, -1, -1, -1, 7, 4, -1, -1, -1, 14, -1, -1, -1, -1, 19, 20, -1, 21, 23, -1, 18, 9, 23, 5, 5, 3, 3, -1, 26, 3, -1, -1, -1, 27, 19, 19, 27, 5, 5, -1, 23, -1, -1};
}
