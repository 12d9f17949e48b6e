interface TableSizes {
   /**
    * The number of unit kinds with a table row of their own (0-48): the sprite table's length, 49,
    * so the two stay in step.
    */
   int kindCount = SpriteIndexTable.spriteIds.length;
}
