interface CodeTable {
   /**
    * Fixed table of 26 int codes with values between 0 and 4.
    */
   int[] codes = new int[]{0, 0, 1, 2, 2, 0, 2, 0, 0, 1, 0, 1, 0, 1, 1, 0, 0, 1, 4, 0, 1, 0, 4, 0, 2, 0};
}
