interface TableSizes {
   /**
    * Always equals the sprite index table length, 49, so the two stay in step.
    */
   int tableLength = SpriteIndexTable.indices.length;
}
