interface SpriteIndexTable {
   /**
    * The Game.sprites sheet of each unit kind 0-48, where -1 marks a kind without a sheet of its
    * own.
    */
   short[] spriteIds = new short[]{(short)2, (short)3, (short)12, (short)11, (short)-1, (short)-1, (short)9, (short)-1, (short)-1, (short)-1, (short)7, (short)4, (short)-1, (short)-1, (short)-1, (short)14, (short)-1, (short)-1, (short)-1, (short)-1, (short)19, (short)20, (short)-1, (short)21, (short)23, (short)-1, (short)18, (short)9, (short)23, (short)5, (short)5, (short)3, (short)3, (short)-1, (short)26, (short)3, (short)-1, (short)-1, (short)-1, (short)27, (short)19, (short)19, (short)27, (short)5, (short)5, (short)-1, (short)23, (short)-1, (short)-1};
}
