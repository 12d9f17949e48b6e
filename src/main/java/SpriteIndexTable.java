interface SpriteIndexTable {
   /**
    * Fixed table of 49 short entries, where -1 marks slots without an index; values are used as
    * they stand.
    */
   short[] indices = new short[]{(short)2, (short)3, (short)12, (short)11, (short)-1, (short)-1, (short)9, (short)-1, (short)-1, (short)-1, (short)7, (short)4, (short)-1, (short)-1, (short)-1, (short)14, (short)-1, (short)-1, (short)-1, (short)-1, (short)19, (short)20, (short)-1, (short)21, (short)23, (short)-1, (short)18, (short)9, (short)23, (short)5, (short)5, (short)3, (short)3, (short)-1, (short)26, (short)3, (short)-1, (short)-1, (short)-1, (short)27, (short)19, (short)19, (short)27, (short)5, (short)5, (short)-1, (short)23, (short)-1, (short)-1};
}
