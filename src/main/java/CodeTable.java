interface CodeTable {
   /**
    * The sizes of the 13 components: entry 2c is the number of stats slots of component c, entry
    * 2c + 1 its number of links slots.
    */
   int[] componentSizes = new int[]{0, 0, 1, 2, 2, 0, 2, 0, 0, 1, 0, 1, 0, 1, 1, 0, 0, 1, 4, 0, 1, 0, 4, 0, 2, 0};
}
