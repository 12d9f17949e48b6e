final class Unit implements SpriteIndexTable, CodeTable, TableSizes {
  public int flags2;
  public int state;
  public int frame;
  public int delay;
  public static int frameCounter;
  public static int cameraY2;
  static Unit selected = null;
  private static int cursorY;
  static int viewX;
  static int viewY;
  static int tick;
  private static int baseScale = 256;
  /** The player-controlled unit. */
  static Unit player;
  private static int[] rectA = new int[4];
  private static int[] rectB = new int[4];
  private static Unit[] allUnits = new Unit[250];
  private static Unit[] enemies = new Unit[96];
  private static Unit[][] actorGrid = new Unit[11][];
  private static int[] scratch = new int[4];
  Unit target;
  private Unit nextLink;
  int kind;
  int posX;
  int posY;
  private int angle;
  private int anchorX;
  int velX;
  int velY;
  int accelX;
  int lastPosX;
  int cooldown2;
  private int deltaX;
  int[] stats;
  private int[] bounds;
  Unit[] links;
  SoundPlayer animation;
  int[] stats2;
  boolean[] blockedDirs = new boolean[8];
  boolean[] keyStates = new boolean[8];
  static int[] effectTable;
  private static Unit lastUnit;
  static int scale;
  public static int allyIndex;
  static boolean paused;
  private static boolean debug;
  static boolean soundEnabled;
  private static byte[] bitmapData;
  static int difficulty;
  static int[] cooldowns;
  static int[] fireDamage;
  static int[] soundIds;
  static int[] colOffsets;
  private static int killCount;
  private static int[] currentPage;
  private static int colorR;
  private static int spawnY;
  private static int colorB;
  public static byte[] spriteData;
  
  private void updateFireState() {
	  // Only states 5, 11 and 16 fire. Every other state leaves here untouched.
	  if ((state != 5) && (state != 11) && (state != 16)) {
		  return;
	  }
	  if (kind == 6)
	    {
	      tryFindPath(0);
	      // A hit box of zero width after tryFindPath means this frame does not fire.
	      if (bounds[0] != bounds[2])
	      {
	        // The sound plays only while the shooter is inside the 176 by 220 view.
	        if ((posX > viewX) && (posX < viewX + 176) && (posY > viewY) && (posY < viewY + 220)) {
	          Game.playSound(13);
	        }
	        Unit e;
	        (e = allocActor(-8, posX + bounds[0], posY, 1, 0, Game.sprites[8])).moveToX(0);
	        
	        e.setActive(hasFlag(1));
	        // 5120 is 20 pixels per step in the facing direction.
	        e.velX = (hasFlag(1) ? -5120 : 5120);
	        e.links[0] = this;
	        if (player.flags2 == 262144) {
	          e.setBounds(0, -220, spawnY, -100);
	        } else {
	          e.setBounds(0, colorR, spawnY, colorB);
	        }
	        e.markStopped();
	        return;
	      }
	      
	    }
	    else
	    {
	      if (kind == 27)
	      {
	        tryFindPath(0);
	        if (bounds[0] != bounds[2])
	        {
	          Unit e;
	          (e = allocActor(-8, posX + bounds[0], posY, 2, 0, Game.sprites[16])).moveToX(3);
	          e.animation.play(0, 1);
	          
	          e.setActive(hasFlag(1));
	          int speed = e.animation.getLength(false);
	          
	          // aim at the player, spread over the animation length
	          int dx = player.posX - e.posX << 8;
	          int dy = player.posY - e.posY + 2 << 8;
	          dx /= speed;
	          dy /= speed;
	          if ((player.hasExtraFlag(16384)) && (player.flags2 == 262144))
	          {
	            dx <<= 1;
	            dy = (player.posY - e.posY - 60 << 8) / speed << 1;
	            e.animation.play(3, 1);
	          }
	          else if (player.flags2 == 262144)
	          {
	            dy = (player.posY + 15 - e.posY + 2 << 8) / speed;
	          }
	          e.velX = dx;
	          e.velY = dy;
	          e.markStopped();
	          return;
	        }
	        
	      }
	      else
	      {
	        tryFindPath(0);
	        if (bounds[0] != bounds[2])
	        {
	          setRotatedBounds(bounds);
	          // State 16 sends event 2012, which broadcastEvent also forwards to walkable enemies
	          // in blast range.
	          if (state == 16) {
	            broadcastEvent(2012, fireDamage[1]);
	          } else {
	            broadcastEvent(2007, fireDamage[1]);
	          }
	          if ((links[4] != null) && (isHit(links[4].posX, links[4].posY))) {
	            links[4].dispatch(2007, fireDamage[1], 0, 0, this);
	          }
	        }
	      }
	    }
  }
  
  private boolean canReachTarget() {
    int[] table = getTableB();
    // table[11] is a margin inside each screen edge. Units in that margin never reach.
    if (posX < viewX + table[11]) {
      return false;
    }
    if (posX > viewX + 176 - table[11]) {
      return false;
    }
    int offs = 0;
    if (player.animation.sequenceIndex == 83) {
      offs = (player.hasFlag(1) ? -60 : 60);
    }
    if (isHit(player.posX + offs, player.posY))
    {
      if (!canJump()) {
        return true;
      }
      {
        int dir = stats[0];
        int pX = player.posX;
        int pY = player.posY;
        boolean inRangeX = false;
        boolean inRangeY = false;
        if ((dir == 2) || (dir == 3))
        {
          if (posY <= pY - getBottom() / 3) {
            inRangeY = true;
          }
        }
        else if ((dir == 4) || (dir == 5))
        {
          if (posY >= pY - getTop() / 3) {
            inRangeY = true;
          }
        }
        else if ((posY >= pY - getBottom() / 3) && (posY <= pY - getTop() / 3)) {
          inRangeY = true;
        }
        if (dir % 2 == 0)
        {
          if (posX <= pX - getRight() / 3) {
            inRangeX = true;
          }
        }
        else if (posX >= pX + getRight() / 3) {
          inRangeX = true;
        }
        // Reaching clears the player's blocked flag for this direction and records the player in
        // links[1].
        if (inRangeX & inRangeY)
        {
          player.blockedDirs[stats[0]] = false;
          links[1] = player;
          return true;
        }
        // also in range if just close enough regardless of orientation
        if (distance(player.posX - posX, player.posY - posY) < 37) {
          player.blockedDirs[stats[0]] = false;
          links[1] = player;
          return true;
        }
      }
    }
    return false;
  }
  
  private boolean isPathClear(int dir, Unit that) {
    int[] table;
    int px;
    int py;
    px = that.posX;
    py = that.posY;
    table = getTableB();
    if (canJump()) {
      // Even directions test the side at lower X and odd ones higher X. Jumpers look one getRight
      // ahead, and others look one and a half getLeft ahead.
      if (dir % 2 == 0) {
        px -= getRight();
      } else {
        px += getRight();
      }
    } else if (dir % 2 == 0) {
      px -= getLeft() * 3 / 2;
    } else {
      px += getLeft() * 3 / 2;
    }
    if ((dir == 2) || (dir == 3)) {
      py -= getBottom();
    } else if ((dir == 4) || (dir == 5)) {
      py -= getTop();
    } else if (dir == 6) {
      // Directions 6 and 7 test straight above the target's X at twice the offset.
      px = that.posX;
      py -= getBottom() << 1;
    } else if (dir == 7) {
      px = that.posX;
      py -= getTop() << 1;
    }
    // The screen margin only blocks units that can jump.
    if (px < viewX + table[11])
    {
      if (canJump()) {
        return false;
      }
    }
    else if ((px > viewX + 176 - table[11]) && (canJump())) {
      return false;
    }
    if (Game.tileAt(px, py) == 0) {
      return true;
    }
    return false;
  }
  
  private boolean isInRange(int dir, Unit that) {
    int[] table = getTableB();
    if (posX < viewX + table[11]) {
      return false;
    }
    if (posX > viewX + 176 - table[11]) {
      return false;
    }
    if ((dir == 6) && (posY < that.posY - (getBottom() << 1))) {
      return true;
    }
    // Except for 6 and 7, alignment needs exact Y equality, so one pixel off fails.
    if ((dir == 2) || (dir == 3))
    {
      if (posY == that.posY - getBottom()) {
        return true;
      }
    }
    else if ((dir == 0) || (dir == 1))
    {
      if (posY == that.posY) {
        return true;
      }
    }
    else if ((dir == 4) || (dir == 5))
    {
      if (posY == that.posY - getTop()) {
        return true;
      }
    }
    else if ((dir == 7) && (posY > that.posY - (getTop() << 1))) {
      return true;
    }
    return false;
  }
  
  private int chooseTurnDirection(int x, int y)
  {
    if (posX < player.posX)
    {
      // A 3 pixel dead band keeps the unit from flipping between vertical choices when nearly
      // level.
      if (posY < y - 3)
      {
        if (y - posY > x - posX) {
          return player.posX < x ? 2 : 1;
        }
        return player.posX < x ? 2 : 3;
      }
      if (posY > y + 3)
      {
        if (posY - y > x - posX) {
          return player.posX < x ? 3 : 0;
        }
        return player.posX < x ? 3 : 2;
      }
      if (player.posX < x) {
        return Game.tileAt(player.posX, player.posY - 15) == 0 ? 2 : 3;
      }
      // Once level, Y is snapped to the goal.
      posY = y;
      if (canJump())
      {
        if (stats[0] != -1) {
          player.blockedDirs[stats[0]] = false;
        }
      }
      else
      {
        if (stats[0] != -1) {
          player.keyStates[stats[0]] = false;
        }
        if (Math.abs(x - posX) < 15)
        {
          if (player.posX < posX) {
            setActive(true);
          } else {
            setActive(false);
          }
          // -1 means this method has already started the move itself, so callers must not treat it
          // as a direction.
          moveTo(131072, 5);
          return -1;
        }
        if (posX >= x - 15) {
          return 4;
        }
      }
      return 5;
    }
    if (posX > player.posX)
    {
      if (posY < y - 3)
      {
        if (y - posY > posX - x) {
          return player.posX > x ? 1 : 3;
        }
        return player.posX > x ? 0 : 1;
      }
      if (posY > y + 3)
      {
        if (posY - y > posX - x) {
          return player.posX > x ? 0 : 2;
        }
        return player.posX > x ? 1 : 0;
      }
      if (player.posX > x) {
        return Game.tileAt(player.posX, player.posY - 15) == 0 ? 0 : 1;
      }
      posY = y;
      if (canJump())
      {
        if (stats[0] != -1) {
          player.blockedDirs[stats[0]] = false;
        }
      }
      else
      {
        if (stats[0] != -1) {
          player.keyStates[stats[0]] = false;
        }
        if (Math.abs(x - posX) < 15)
        {
          if (player.posX < posX) {
            setActive(true);
          } else {
            setActive(false);
          }
          moveTo(131072, 5);
          return -1;
        }
        if (posX <= x + 15) {
          return 5;
        }
      }
      return 4;
    }
    if (posX > x) {
      return posY < y ? 1 : 0;
    }
    return posY < y ? 3 : 2;
  }
  
  private void launch(int mag, int dir)
  {
    // Diagonal speeds are mag scaled by this sine over 256. Directions 4 to 7 use mag directly.
    int angle = Game.sin(Game.launchAngle - 32);
    if (dir == 0)
    {
      velX = (-mag * angle / 256);
      velY = (-mag * angle / 256);
    }
    else if (dir == 1)
    {
      velX = (-mag * angle / 256);
      velY = (mag * angle / 256);
    }
    else if (dir == 2)
    {
      velX = (mag * angle / 256);
      velY = (-mag * angle / 256);
    }
    else if (dir == 3)
    {
      velX = (mag * angle / 256);
      velY = (mag * angle / 256);
    }
    else if (dir == 4)
    {
      velX = (-mag);
      velY = 0;
    }
    else if (dir == 5)
    {
      velX = mag;
      velY = 0;
    }
    else if (dir == 6)
    {
      velX = 0;
      velY = (-mag);
    }
    else if (dir == 7)
    {
      velX = 0;
      velY = mag;
    }
    if (player.posX < posX) {
      setActive(true);
    } else if (player.posX > posX) {
      setActive(false);
    }
    // Vertical speed is dropped only when standing in an empty tile. It is dropped if the next
    // tile is solid or the player is more than 30 pixels away in the direction of travel.
    boolean bool = Game.tileAt(posX, posY) == 0;
    if (bool) {
      if ((velY < 0) && ((Game.tileAt(posX, posY + (velY >> 8)) != 0) || (player.posY - posY > 30))) {
        velY = 0;
      } else if ((velY > 0) && ((Game.tileAt(posX, posY + (velY >> 8)) != 0) || (posY - player.posY > 30))) {
        velY = 0;
      }
    }
  }
  
  private void updatePhysics()
  {
    int nX;
    if (velX != 0)
    {
      // With scale 100, 17600/scale is 176, the view width used elsewhere.
      if ((posX < viewX) || (posX > viewX + 17600 / scale))
      {
        // On leaving the view or meeting a solid tile, the unit steps back to anchorX minus deltaX
        // and bounces at an eighth of its speed. For example, 2048 becomes -256. If that step back
        // changes nothing, the state handling below is skipped for this frame.
        nX = (anchorX - deltaX >> 8);
        if (nX == posX) {
          return;
        }
        posX = nX;
        lastPosX = posX;
        anchorX = (posX << 8);
        refreshBounds();
        velX = (-(velX >> 3));
      }
      if (Game.tileAt(posX, posY + (velY >> 8)) != 0)
      {
        nX = (anchorX - deltaX >> 8);
        if (nX == posX) {
          return;
        }
        posX = nX;
        lastPosX = posX;
        anchorX = (posX << 8);
        refreshBounds();
        velX = (-(velX >> 3));
      }
    }
    if (animation.sequenceIndex == 9)
    {
      int[] table = getTableA();
      if (hasFlag(1)) {
        setBounds(-table[2], table[1], -table[0], table[3]);
      } else {
        setBounds(table[0], table[1], table[2], table[3]);
      }
      broadcastToNearby(2016, cooldowns[1]);
      tryFindPath(1);
    }
    switch (state)
    {
    case 103:
      tryFindPath(0);
      break;
    case 101:
      if (player.hasExtraFlag(262144))
      {
        setAttack(1);
        moveToX(105);
      }
      else if ((player.state == 10) && (animation.isDone()))
      {
        Game.defeatedCount += 1;
        spawnParticles(stats2[10], posX, posY, true);
        markFinished();
        killCount += 1;
      }
      else if (animation.isDone())
      {
        if ((animation.sequenceIndex == 9) || (animation.sequenceIndex == 41) || (animation.sequenceIndex == 51))
        {
          resetMotion();
          if (kind == 31) {
            animation.play(2, 1);
          } else if (stats[9] == 35) {
            animation.play(2, 1);
          } else {
            animation.play(2, 1);
          }
        }
        else
        {
          moveToX(102);
        }
      }
      break;
    case 102:
      if (animation.isDone())
      {
        if (links[2] != null) {
          links[2].delay = 0;
        }
        markFinished();
      }
      break;
    case 100:
      if (animation.isDone())
      {
        resetMotion();
        if ((animation.sequenceIndex == 9) || (animation.sequenceIndex == 15) || (animation.sequenceIndex == 1) || (animation.sequenceIndex == 41) || (animation.sequenceIndex == 44) || (animation.sequenceIndex == 36) || (animation.sequenceIndex == 51) || (animation.sequenceIndex == 62))
        {
          if (kind == 31)
          {
            if (getPathKeyLow() == 8)
            {
              setAnimation(42, 65536, 1);
              return;
            }
            stats[5] = tick;
            setAnimation(42, 65536, 8);
            return;
          }
          if (kind == 35)
          {
            if ((player.state == 10) && (player.links[allyIndex] != null)) {
              setAnimation(61, 65536, 1);
            } else {
              setAnimation(10, 65536, 1);
            }
            // After this animation the unit continues as kind 1.
            kind = 1;
            return;
          }
          if (kind == 20)
          {
            stats[10] = 1;
            setAnimation(10, 65536, 7);
          }
          else if (stats[9] == 35)
          {
            setAnimation(10, 65536, 1);
          }
          else
          {
            setAnimation(10, 65536, 7);
          }
        }
      }
      break;
    case 104:
      tryFindPath(0);
      break;
    case 105:
      if (!player.hasExtraFlag(262144))
      {
        moveTo(65536, 1);
        
        // Integer scaling by difficulty in tenths. For example, cooldowns[3] 40 at difficulty 5
        // gives 40 + 200/10 = 60.
        int attackSpeed = (cooldowns[3] + cooldowns[3] * difficulty / 10);
        
        dispatch(2003, attackSpeed, 0, 0, player);
      }
      break;
    }
  }
  
  private void broadcastEvent(int event, int data) {
    Unit victim = player;
    if (isAlive())
    {
      int offs = 0;
      // While the player shows sequence 83, the hit test aims 60 pixels to the facing side.
      if ((victim == player) && (player.animation.sequenceIndex == 83)) {
        offs = player.hasFlag(1) ? -60 : 60;
      }
      if (isHit(victim.posX + offs, victim.posY))
      {
        if (kind == 32) {
          if ((animation.itemIndex > 7) || (state == 6)) {
            victim.dispatch(2012, data, 0, 0, this);
          } else {
            victim.dispatch(2026, data, 0, 0, this);
          }
        } else {
          victim.dispatch(event, data, 0, 0, this);
        }
        if (getPathKeyLow() != 12)
        {
          if ((kind == 31) && (animation.sequenceIndex == 31))
          {
            stats[5] = tick;
            moveTo(65536, 8);
          }
          else if ((kind == 35) && (animation.sequenceIndex == 58))
          {
            moveTo(65536, 1);
          }
          else if ((kind == 1) && (animation.sequenceIndex == 13)) {
            moveTo(65536, 1);
          }
        }
      }
    }
    // The scan stops at the first null, so enemies must stay packed from index 0.
    for (int i = 0; ((i < enemies.length) && (enemies[i] != null)); i++) {
      if ((enemies[i].isWalkable()) && (event == 2012))
      {
        Unit enemy = enemies[i];
        if (isInBlastRange(enemy)) {
          enemy.dispatch(event, data, 0, 0, this);
        }
      }
    }
  }
  
  private int handleAction(int action) {
    // In mode 16, actions are ignored while the unit's stats2 position is outside the view. -1
    // means unhandled and 1 means handled.
    if ((Game.mode == 16) && (!overlapsView(stats2[1], stats2[2], 0, 0, 0))) {
      return -1;
    }
    switch (action)
    {
    case -4:
      setupKind(kind, 1, 0);
      loadKindData(kind, 9);
      break;
    case 2:
    case 6:
      break;
    case 0:
      if (hasExtraFlag(2048)) {
        animation.pendingFrame = 1;
      }
      switch (state)
      {
      case 1:
        setBounds(-75, -190, 75, 25);
        if (isHit(player.posX, player.posY))
        {
          if (hasExtraFlag(2048)) {
            moveToX(4);
          } else {
            moveToX(3);
          }
        }
        break;
      case 3:
        int[] vel;
        if (hasFlag(536870912)) {
          markStopped();
        }
        // 11520 is 45 pixels per step. Flag 1 raises it to 80.
        int speed = 11520;
        if (hasExtraFlag(1)) {
          speed = 20480;
        }
        if (hasExtraFlag(2048)) {
          vel = computeTarget(speed, player.posX, player.posY);
        } else {
          vel = computeTarget(speed, viewX + Game.hudX, viewY + Game.hudY);
        }
        velX = vel[0];
        velY = vel[1];
        step();
        if (hasExtraFlag(2048))
        {
          // Within 100 pixels of the player or the HUD point, the piece is collected.
          if (distance(posX - player.posX, posY - player.posY) < 100) {
            moveToX(4);
          }
        }
        else if (distance(posX - (viewX + Game.hudX), posY - (viewY + Game.hudY)) < 100) {
          moveToX(4);
        }
        break;
      case 0:
        if ((frame >= 1) && (player.state == 10)) {
          moveToX(3);
        }
        // Frame-driven vertical profile: it rises fast, slows, then falls.
        if (frame == 2) {
          velY = -5632;
        }
        if (frame == 3) {
          velY = -4608;
        }
        if (frame == 4) {
          velY = 0;
        }
        if (frame == 5) {
          velY = 3584;
        }
        if (frame == 6) {
          velY = 4608;
        }
        step();
        if (hasFlag(536870912)) {
          markStopped();
        }
        // stats[0] holds the Y recorded when the piece was created. The hop lands back there, or
        // ends at frame 8.
        if ((frame >= 8) || (posY >= stats[0]))
        {
          setPosY(stats[0]);
          moveToX(2);
        }
        break;
      case 2:
        if (hasFlag(536870912)) {
          markStopped();
        }
        if (distance(posX - player.posX, posY - player.posY) <= 100) {
          moveToX(3);
        }
        if (hasExtraFlag(2048))
        {
          // Pieces with flag 2048 expire after 75 frames. The others head for the HUD after 45.
          if (frame >= 75) {
            moveToX(5);
          }
        }
        else if (frame >= 45) {
          moveToX(3);
        }
        break;
      case 4:
        if ((hasExtraFlag(1)) && (frame >= 1)) {
          markFinished();
        }
        if (animation.isDone()) {
          moveToX(5);
        }
        break;
      }
      break;
    case -1:
    case -2:
      if (hasExtraFlag(1))
      {
        if (stats2[6] == 1)
        {
          animation.pendingFrame = 1;
          addExtraFlags(2048);
        }
        if (animation.sequenceIndex == 0) {
          addExtraFlags(1024);
        }
        moveToX(1);
      }
      else
      {
        // This records the landing height for state 0.
        stats[0] = posY;
        moveToX(0);
      }
      angle = 71;
      break;
    case 1:
      if (state == 2) {
        if ((hasExtraFlag(2048)) && (frame >= 45))
        {
          // blink while closing in on the player
          if (frame % 2 == 0) {
            render();
          }
        }
        else {
          render();
        }
      } else {
        render();
      }
      break;
    case 3:
      switch (state)
      {
      case 0:
        if (hasExtraFlag(1024)) {
          playAnim(0);
        } else {
          playAnim(4);
        }
        break;
      case 1:
        playAnim(stats2[3]);
        break;
      case 2:
        resetMotion();
        angle = 70;
        if (hasExtraFlag(1024)) {
          playAnim(0);
        } else {
          playAnim(4);
        }
        break;
      case 3:
        Game.playSound(11);
        if (hasExtraFlag(1024)) {
          playAnim(1);
        } else {
          playAnim(5);
        }
        break;
      case 4:
        if (hasExtraFlag(2048)) {
          player.addExtraFlags(16);
        }
        if (hasExtraFlag(1024))
        {
          if (hasExtraFlag(2048))
          {
            player.setAttack(player.getAttack() + 50);
            player.stats[1] += 50;
          }
          else
          {
            Game.addCoins(10);
            Game.coinsCollected += 10;
          }
          playAnimWith(0, 5);
        }
        else
        {
          if (hasExtraFlag(2048))
          {
            player.setAttack(player.getAttack() + 10);
            player.stats[1] += 10;
          }
          else
          {
            Game.addCoins(1);
            Game.coinsCollected += 1;
          }
          playAnimWith(4, 5);
        }
        // Attack never exceeds the player's maximum after a pickup.
        if (player.getAttack() > player.getMaxAttack()) {
          player.setAttack(player.getMaxAttack());
        }
        resetMotion();
        break;
      case 5:
        markFinished();
        break;
      }
      break;
    default:
      return -1;
    }
    return 1;
  }
  
  private void spawnParticles(int count, int x, int y, boolean debris) {
    if ((debris) && (!Game.dropsDisabled())) {
      spawnRandomDebris(x, y);
    }
    int i;
    // Ones digit of count gives small puffs and tens give large ones. For example, 23 gives 3
    // small and 2 large.
    for (i = 0; i < count % 10; i++)
    {
      Game.random(-50, 50);
      spawnSmoke(x, y + Game.random(0, 30), false, false);
    }
    for (i = 0; i < count / 10; i++)
    {
      Game.random(-50, 50);
      spawnSmoke(x, y + Game.random(0, 30), true, false);
    }
  }
  
  private void spawnRandomDebris(int x, int y)
  {
    int i;
    // drop table depends on the player's remaining share, in tenths
    switch (player.getAttack() * 100 / player.getMaxAttack() / 10)
    {
    case 1: 
    case 2: 
      currentPage[0] = 20;
      currentPage[1] = 15;
      currentPage[2] = 60;
      break;
    case 3: 
    case 4: 
      currentPage[0] = 15;
      currentPage[1] = 10;
      currentPage[2] = 50;
      break;
    case 5: 
    case 6: 
      currentPage[0] = 10;
      currentPage[1] = 5;
      currentPage[2] = 30;
      break;
    default:
      for (i = 0; i < currentPage.length; i++) {
        currentPage[i] = 0;
      }
    }
    // currentPage[2] acts as a rough percent chance. The burst size is a draw between
    // currentPage[1] and currentPage[0], times ten. Bucket 3, for example, gives 100 to 150.
    if ((currentPage[2] > 0) && 
      (Game.random(0, 100) + 1 <= currentPage[2]))
    {
      spawnBurst(Game.random(currentPage[1], currentPage[0]) * 10, x, y);
      return;
    }
  }
  
  private void spawnBurst(int count, int x, int y) {
    int i;
    // count%50/10 gives small pieces and count/50 gives large ones. For example, 120 gives 2 small
    // and 2 large.
    for (i = 0; i < count % 50 / 10; i++)
    {
      Game.random(-50, 50);
      spawnSmoke(x, y + Game.random(0, 30), false, true);
    }
    for (i = 0; i < count / 50; i++)
    {
      Game.random(-50, 50);
      spawnSmoke(x, y + Game.random(0, 30), true, true);
    }
  }
  
  private static void spawnSmoke(int x, int y, boolean large, boolean radial)
  {
    Unit actor;
    (actor = allocActor(-9, x, y, large ? 0 : 4, 0, Game.sprites[11])).performAction(-1, 0, 0);
    actor.velX = Game.random(-1024, 1024);
    // Velocities are 8.8 fixed point, shifted by 8 when applied. -6656 is 26 pixels per step
    // upward.
    actor.velY = -6656;
    if (radial)
    {
      // Flag 2048 makes the piece raise the player's attack when collected instead of adding
      // coins. Flag 1024 multiplies the amount.
      actor.addExtraFlags(2048);
      actor.animation.pendingFrame = 1;
    }
    if (large) {
      actor.addExtraFlags(1024);
    }
  }
}
