// Game unit: script action dispatch, player input handling, target slot tracking and movement helpers.
final class Unit implements SpriteIndexTable, CodeTable, TableSizes{

	static  Unit[] pool = new Unit[4];

	public int flags2;
	public int state;
	public int delay;
	private static int idCounter;
	private static int pendingId;
	private static int slideSpeed;
	public static int frameCounter;
	public static int cameraY2;
	private static int facing = 0;
	private static int[] cameraState = new int[5];
	static Unit selected = null;
	private static int focusStartTick = -1;
	private static int cameraY;
	static int viewX;
	static int viewY;
	static Unit player;
	private static Unit[] allUnits = new Unit[250];
	private static Unit[] enemies = new Unit[96];
	static Unit[] units = new Unit[96];
	private static Unit[] pool2 = new Unit[64];
	private static Unit[][] actorGrid = new Unit[11][];
	
	private static int createdSince = 0;
	private static short[] angleTable;

	Unit target;
	Unit prevActor;
	private Unit attachedUnit;
	int kind;
	int lifetime;
	int posX;
	int posY;
	private int angle;
	int velX;
	int velY;
	int accelX;
	int lastPosX;
	int cooldown2;
	int[] stats;
	Unit[] links;
	SoundPlayer animation;
	int[] stats2;
	boolean[] keyStates = new boolean[8];

	private static short[] distanceTableA;
	static int[] angleTable2;
	private static Unit cachedUnit;
	private static int lastAction;
	private static int actionParam;
	private static int actionParam2;
	private static int rotation;
	private static int[] codeTable;
	static int scale;
	private static int cooldown;
	private static boolean gameSuspended;
	private static int slotIndex;
	private static int aimSlot;
	private static int targetSlot;
	public static int guardSlot;
	public static int allyIndex;
	private static int targetX;
	private static int targetY;
	static boolean clamped;
	static boolean hasTarget;
	private static boolean autoFire;
	static boolean paused;
	private static boolean debug;
	static boolean debugDraw;
	static boolean soundEnabled;
	static long lastActionMillis;
	private static byte[] byteBuffer1;
	private static byte[] byteBuffer2;
	static int difficulty;
	static int spawnCount;
	static int[] costTable;
	private static byte currentDir;
	public static boolean altMode;
	static int aimAngle;
	static int targetIndexY;
	static int[] offsetTable;
	static int[] valueTable;
	public static byte[] dataBytes;
	public static Unit cursorActor;


	private int paintSlot(int index) {
		switch (index) {
		case 0:
			// codeTable is indexed by kind - 501, so only kinds from 501 reach this case.
			angle = codeTable[kind - 501];
			if (kind == 504) {
				// For kind 504, scale is held at or below cooldown while suspended (action 1020),
				// and raised to at least 100 otherwise.
				if (scale > cooldown && gameSuspended) {
					scale = cooldown;
				} else if (scale < 100 && !gameSuspended) {
					scale = 100;
				}
			}
			game.redrawAll();
			return 1;
		case 1:
			// Extra flag 2048 blanks the whole 176x220 area and skips the layer.
			if (player.hasExtraFlag(2048)) {
					game.clipRect(game.canvas, 0, 0, 176, 220);
					game.canvas.setColor(0);
					game.fillRect(game.canvas, 0, 0, 176, 220);
					return 1;
			}
			if (kind == 503) {
				break;
			}
			int clipX = game.getClipX(game.canvas);
			int clipY = game.getClipY(game.canvas);
			int screen_width = game.getClipW(game.canvas);
			int screen_height = game.getClipH(game.canvas);
			// Kind 501 always draws at 100 percent; the others draw at scale percent.
			if (kind == 501) {
				SoundPlayer.speedPercent = 100;
			} else {
				SoundPlayer.speedPercent = scale;
			}
			if (scale <= 100) {
				// The clip is widened to cover the scaled area. For example, width 176 at 80
				// percent gives 176 * 100 / 80 = 220.
				game.clipRect(game.canvas, 0, 0, (screen_width * 100) / SoundPlayer.speedPercent, (screen_height * 100) / SoundPlayer.speedPercent);
			}
			SoundPlayer.setPosition(0 + kind - 501, viewX, viewY);
			SoundPlayer.paint(game.canvas, 0, 0, 0 + kind - 501);
			// restore the previous clip
			game.clipRect(game.canvas, clipX, clipY, screen_width, screen_height);
			return 1;
		default:
			break;
		}
		// Returns 1 when the slot was handled, and -1 for other indexes or kind 503.
		return -1;
	}


	public final int handleAction(int value1, int value2, int value3, int value4, Unit sender) {
		// The arguments are stored in statics before dispatch, so handleCode and helpers read them
		// from there. Nested calls such as 1011 overwrite them.
		lastAction = value1;  
		actionParam = value2;
		actionParam2 = value3;
		rotation = value4;
		cachedUnit = sender;
		switch (value1) {
		
		case 1001:
			setActive(!hasFlag(1));
			break;
		case 1002:
			clearFlags(8);
			break;
		case 1003:
			addFlags(8);
			break;
		case 1006:
			// Action 1006 finishes this unit only when handleCode reports -1.
			if (-1 == handleCode(value1, -1, -1)) {
				markFinished();
			}
			break;
		case 1007:
			game.playEffect(15);
			
			// The menu image is loaded once and reused on later calls.
			if (game.menuImages[0] == null) {
				game.loadResource("/6");
				game.menuImages[0] = game.loadImage(0, 3);
				game.clearImages();
			}
			game.postCommand(34);

			// sceneLevel stops at 5.
			if (game.sceneLevel < 5) {
				++game.sceneLevel;
			}

			game.refresh();
			game.flush();
			break;
		case 1008:
			game.postCommand(33);
			break;
		case 1009:
			saveGameState();
			break;
		case 1010:
			player.stats[5] = 0;
			game.setMode(5);
			
			Unit unit;
			// 1010 and 1012 are paired: 1010 clears extra flag 8 and sets stats[5] to 0, while
			// 1012 sets both.
			if (player.hasExtraFlag(8)) {
				player.clearExtraFlags(8);
			}
			
			unit = createActor(-4, 0, 0);
			unit.flags2 = 2;
			unit.state = 30;
			unit.angle = 1000;
			unit.addExtraFlags(1);
			unit.links[0] = this;
			player.stats[11] = 0;
 
			game.turnCount = 0;
			
			game.menuOpen = false;
			break;
		case 1011: 
			if (actionParam == 1) {
				handleAction(1012, actionParam2, 0, 0, this);
			}
			break;
		case 1012:
		  {
			player.stats[5] = 1;
			Unit unit0;
			
			unit0 = createActor(-4, 0, 0);
			unit0.flags2 = 2;
			unit0.state = 30;
			unit0.angle = 1000;
			if (!player.hasExtraFlag(8)) {
				player.addExtraFlags(8);
			}
			
			game.tutorialActive = true;
			
			player.stats[11] = 0;

			game.turnCount = 0;
			game.moveCount = 0;
			break;
		  }
		case 1013:
			if (actionParam == 1) {
				game.tutorialActive = true;
				player.stats[6] = rotation;
			} else if (actionParam == 0) {
				game.tutorialActive = false;
			}
			break;
		case 1014:
			game.screenMode = actionParam;
			game.screenX = actionParam2;
			game.screenY = rotation;
			if (game.screenMode == 1) {
				game.scrollX = 0;
			} else if (game.screenMode == 6) {
				game.scrollX = 0;
			} else if (game.screenMode == 7) {
				game.scrollX = 0;
			}
			game.postCommand(29);
			break;
		case 1020:
			if (value2 == 1) {
				gameSuspended = true;
				cooldown = 100;
				break;
			} else {
				gameSuspended = false;
			}
			break;
		case 1025:
			player.moveTo(131072, 0);
			player.setPriority(100);
			break;
		case 1026:
			break;
		case 1027:
			break;
		case 1028:
			if (sender.stats2[14] == 2) {
				cursorActor.stats[0] = game.randomInt(0, 2) == 0 ? -1 : 1;
				cursorActor.addExtraFlags(4);
			} else {
				cursorActor.stats[0] = sender.stats2[14];
				cursorActor.clearExtraFlags(4);
			}
			
			cursorActor.stats[1] = actionParam;
			cursorActor.stats[2] = actionParam2;
			cursorActor.stats[3] = rotation;
			cursorActor.addExtraFlags(8);
			cursorActor.delay = 0;
			break;
		case 1029:
			cursorActor.clearExtraFlags(8);
			cursorActor.stats[0] = 0;
			break;
		case 1031:
			if (value2 == 0) {
				game.setMode(value3);
			} else {
				game.setModeAlt(value3);
			}
			break;
		case 1032:
			break;
		case 1033:
			targetX = actionParam;
			targetY = actionParam2;
			int[] velocity = computeTarget(costTable[8] << 8, targetX, targetY);
			player.velX = velocity[0];
			player.velY = velocity[1];
			// The facing flips only when the target is to one side; an equal x keeps the current
			// facing.
			if (targetX < player.posX) {
				player.setActive(true);
			} else if (targetX > player.posX) {
				player.setActive(false);
			}
			player.moveTo(131072, 17);
			break;
		case 1034:
			applyTurn(value2);
			if(this == player){
				if(getAttack() <=0)player.handleAction(2007, 0, 0, 0, this);
			}
			break;
		case 1036:
			// The first call seeds the counter stats[9] from rotation, and flag 8192 marks a count
			// in progress. The count drops only while item 11 is held. When no free unit is
			// usable, a new unit is created and the count is left unchanged.
			if(!player.hasExtraFlag(8192)){
				player.stats[9] = player.stats[10] = rotation;
				player.addExtraFlags(8192);
			}
			int x2 = cachedUnit.posX + cachedUnit.stats2[6]/2;
			int y2 = cachedUnit.posY + cachedUnit.stats2[7]/2;
			Unit unit2 = getFreeUnit();
			if(unit2 == null || unit2.hasFlag(134217728)){
				createUnit(x2, y2, value2, -1);
				break;
			}
			
			triggerCell();
			getFreeUnit().setPos(x2, y2);
			if(game.hasItem(11)){
				player.stats[9]--;
				player.resetCooldown(0);
				player.playAnim(cachedUnit.stats2[14]);
			}
			
			if(cachedUnit.stats2[14] == 2 && player.animation.animId == 2 && player.animation.frameIndex == 0){
				Unit parts = spawnWithLayer(2, player.posX, player.posY, 211, game.menuImages[10]);
				parts.setActive(player.hasFlag(1));
				player.links[allyIndex] = parts;
			}
			
			// When the count reaches 0, the flag and stats[10] are cleared and the unit found by
			// value3 gets flag 8 cleared.
			if(player.stats[9] == 0){
				player.clearExtraFlags(8192);
				player.stats[10] = 0;
				skipTurn();
				Unit unit3 = findUnit(value3);
				unit3.clearFlags(8);
				
				cachedUnit.markFinished();
			}
			
			break;
		case 1038:
			cursorActor = createActor(-4, 0, 0);
			cursorActor.flags2 = 7;
			cursorActor.stats[3] = rotation;
			cursorActor.stats[0] = 0;
			cursorActor.addExtraFlags(2);
			if (actionParam != 0) {
				cursorActor.addExtraFlags(64);
			}
			break;
		case 1043:
			game.cursorX = actionParam - viewX;
			game.cursorY = value3 - viewY;
			game.refreshCursor();
			break;
		case 1048:
			break;
		case 1049:
			markFinished();
			break;
		case 1052:
			// A positive value4 is a step count, stored once under flag 524288. Each call uses one
			// step, and the last step finishes the sender.
			if(value4 > 0){
				if(!player.hasExtraFlag(65536 * 8)){
					player.stats[14] = value4;
					player.addExtraFlags(65536 * 8);
				}
				player.stats[14]--;
				if(player.stats[14] <= 0){
					cachedUnit.markFinished();
					player.clearExtraFlags(65536 * 8);
				}
			}
			// The player, the view and the camera target all shift by the same offset, so the
			// player stays put on screen. For example, value2 = 3 adds 3 to posX, viewX and
			// idCounter.
			player.posX += value2;
			player.posY += value3;
			player.lastPosX = player.posX;
			player.cooldown2 = player.posY;
			viewX += value2;
			viewY += value3;
			
			idCounter += value2;
			pendingId += value3;
			setCameraTarget(idCounter, pendingId, 0, 3);
			break;
		case 1053:
			// A sound starts only when nothing is sending, waiting or paused. sending then blocks
			// repeat calls until action 1056 clears it.
			if ((!game.sending) && (!game.waiting) && (!game.pausedFlag)) {
				game.sending = true;
				game.startSound(value2, 2 + game.soundLevel, value3, value4);
			}
			break;
		case 1054:
			// Values outside 0 to 3 are ignored.
			if (value2 >= 0 && value2 <= 3) {
				game.difficultyMode = value2;
			}
			break;
		case 1055:
			followPlayer(3);
			break;
		case 1056:
			game.channelCounts[0] = 0;
			game.lastTimes[0] = 0;
			game.sending = false;
			game.state = 0;
			break;
		case 1057:
			game.phase = 1;
			break;
		case 1060:
			player.moveTo(131072, 21);
			player.playAnim(79);
			break;
		case 1061:
			if (actionParam >= 0 && actionParam < 25) {
				// Parameters 0 to 6 set a flag (true when value3 is 0), 7 to 24 play an effect,
				// and anything else is ignored.
				if (actionParam <= 6) {
					game.setFlag(actionParam, value3 == 0);
				} else {
					game.playEffect(actionParam);
				}
			}
			break;
		case 1062:
			facing = actionParam == 0 ? 30 : -30;
			break;
		case 1063:
			game.scrollOffsetX = 0;
			game.scrollOffsetY = 0;
			break;
		case 1064:
			player.stats[15] = 220;
			break;
		case 1074:
			game.soundOn = false;
			break;
		case 1073:
			game.soundOn = true;
			if(actionParam == 2)altMode = true;
			break;
		default:
			// Codes from 1000 up that are not listed go to handleCode and return its result. Every
			// other path returns -1.
			if (value1 >= 1000) {
				return handleCode(value1, -1, -1);
			}
			break;
		}

		return -1;
	}
	

	
	private static boolean isPaused() {
		// Bit 0 of stats[13] is the pause bit that pause() sets.
		if ((player.stats[13] & 1) != 0) {
			return true;
		}
		return false;
	}


	public static void pause() {
		player.stats[13] |= 1;
	}


	private void handleInput() {
		
		// these modes ignore input while the busy flag is clear
		if(game.gameMode == 33 || game.gameMode == 11 || game.gameMode == 14 || game.gameMode == 15){
			if(game.busyFlag == 0)return;
		}
		
		if(game.getPhase() == 0  && animation.animId != 60){
			game.reset();
			clearExtraFlags(32);
			resetMotion();
			retargetOrIdle();
		}
		if (clamped) {
			if (hasExtraFlag(1028)) {
				clearExtraFlags(1028);
				return;
			}

			if (hasTarget) {
				moveToX(2);
				return;
			}
			if (paused && game.hasEvent(64)) {
				moveToX(3);
				return;
			}
			if (autoFire) {
				return;
			}
		} 
		else
		{
			// Both timed branches wait at least 200 ms since lastActionMillis.
			if (debugDraw && System.currentTimeMillis() - lastActionMillis > 200L) {
				if (!hasExtraFlag(4) && (game.soundLevel == 0 && isPaused() || game.soundLevel != 0)) {
					moveToX(15);
				}
				return;
			}
			
			if (soundEnabled && System.currentTimeMillis() - lastActionMillis > 200L && game.hasEvent(64)) {
				if (!hasExtraFlag(1024)) {
					moveToX(16);
				}

				return;
			}
			
			if (!debug && !player.hasExtraFlag(2)) {
				// eight-way movement from the direction keys
				if ((game.isKeyPressed(1) || game.isKeyPressed(8)) && !game.isKeyPressed(3) && !game.isKeyPressed(10)
						&& !game.isKeyPressed(4) && !game.isKeyPressed(12)) {
					aimAngle = computeAngle(0, -10);
				} else
				if ((game.isKeyPressed(2) || game.isKeyPressed(14)) && !game.isKeyPressed(3)
						&& !game.isKeyPressed(10) && !game.isKeyPressed(4) && !game.isKeyPressed(12)) {
					aimAngle = computeAngle(0, 10);
				} else
				if ((game.isKeyPressed(3) || game.isKeyPressed(10)) && !game.isKeyPressed(1)
						&& !game.isKeyPressed(8) && !game.isKeyPressed(2) && !game.isKeyPressed(14)) {
					aimAngle = computeAngle(-10, 0);
				} else
				if ((game.isKeyPressed(4) || game.isKeyPressed(12)) && !game.isKeyPressed(1)
						&& !game.isKeyPressed(8) && !game.isKeyPressed(2) && !game.isKeyPressed(14)) {
					aimAngle = computeAngle(10, 0);
				} else
				if (game.isKeyPressed(7) || game.isKeyPressed(3) && game.isKeyPressed(1)
						|| game.isKeyPressed(10) && game.isKeyPressed(8)) {
					aimAngle = computeAngle(-10, -10);
				} else
				if (game.isKeyPressed(9) || game.isKeyPressed(4) && game.isKeyPressed(1)
						|| game.isKeyPressed(12) && game.isKeyPressed(8)) {
					aimAngle = computeAngle(10, -10);
				} else
				if (game.isKeyPressed(13) || game.isKeyPressed(3) && game.isKeyPressed(2)
						|| game.isKeyPressed(10) && game.isKeyPressed(14)) {
					aimAngle = computeAngle(-10, 10);
				} else
				if (game.isKeyPressed(15) || game.isKeyPressed(4) && game.isKeyPressed(2)
						|| game.isKeyPressed(12) && game.isKeyPressed(14)) {
					aimAngle = computeAngle(10, 10);
				} else if (game.checkTrigger(6)) {
					moveTo(262144, 300);
				} else {

					// aimAngle -1 means no direction is held; the movement block below runs only
					// for 0 and above.
					aimAngle = -1;
					if (animation.animId == 60) {
						moveToX(2);
						playAnimWith(2, 0);
						Unit unit;
						unit = spawnWithLayer(2, posX, posY, 211, game.menuImages[10]);
						unit.setActive(hasFlag(1));
						unit.links[0] = this;
					} else {
						player.moveToX(0);
					}
					
				}
			}
			if (aimAngle >= 0) {
				int cost_0 = costTable[8] << 8;
				int[] velocity;
				
				if(targetIndexY < 49  && animation.animId != 4){
					// (cost << 1) / 4 halves the speed. For example, costTable[8] = 4 gives 1024,
					// which becomes 512.
					cost_0 = (cost_0<<1)/4;
				}
				velocity = computeVector(cost_0, aimAngle);
				
				velX = velocity[0];
				velY = velocity[1];
				if (velX > 0) {
					setActive(false);
					// The offset ahead is twice the step when moving right or down, and one step
					// when moving left or up.
					targetX = game.stepX << 1;
				} else if (velX < 0) {
					setActive(true);
					targetX = -game.stepX;
				}
				if (velY < 0) {
					targetY = -game.stepY;
				} else if (velY > 0) {
					targetY = game.stepY << 1;
				}
				
				moveToX(1);
				if (animation.animId != 60) {
					playAnim(4);
				}
			}

		}
	}

	private static void setByteBuffer(int first, int second) {
		// Values are truncated to a byte, and the third byte is always 0. byteBuffer1 must hold at
		// least 3 bytes.
		byteBuffer1[0] = (byte) first;
		byteBuffer1[1] = (byte) second;
		byteBuffer1[2] = (byte) 0;
	}

	// checks whether the point lies on the open side of its 15-pixel tile
	private static boolean isPassable(int x, int y) {
		boolean bool = false;

		if (game.tileAt(x, y) == 3) {
			if (x - x / 15 * 15 > y - y / 15 * 15) {
				bool = true;
			}
		} else if (game.tileAt(x, y) == 2) {
			if (x - x / 15 * 15 < y - y / 15 * 15) {
				bool = true;
			}
		} else if (game.tileAt(x, y) == 6) {
			// Tiles 6 and 5 use the other diagonal, comparing the x offset with 15 minus the y
			// offset. For example, offsets 5 and 2 give 5 against 13.
			if (x - x / 15 * 15 > y / 15 * 15 + 15 - y) {
				bool = true;
			}
		} else if (game.tileAt(x, y) == 5) {
			if (x - x / 15 * 15 < y / 15 * 15 + 15 - y) {
				bool = true;
			}
		} else if (game.tileAt(x, y) == 0) {
			bool = true;
		}
		return bool;
	}

	private void updateTarget() {
		// The speed is costTable[8] << 8, so a table value of 4 gives 1024.
		int[] velArr = computeTarget(costTable[8] << 8, targetX, targetY);
		velX = velArr[0];
		velY = velArr[1];
	}

	private void moveTo2(int x, int y) {
		targetX = x;
		targetY = y;
		updateTarget();
		// An equal x keeps the current facing.
		if (targetX < posX) {
			setActive(true);
		} else if (targetX > posX) {
			setActive(false);
		}
		moveTo(131072, 1);
	}

	private int[] computeTarget(int speed, int x, int y) {
		int direction = computeDirection(posX, posY, x, y);
		return computeVector(speed, direction);
	}

	// picks a random passable direction around the player that is not used yet and marks it as used
	private static int pickFreeSlot() {
		int start = game.randomInt(0, 8);
		if (isPassable(player.posX + angleTable[start << 1], player.posY + angleTable[(start << 1) + 1])
				&& (currentDir & 1 << start) == 0) {
			currentDir = (byte) (currentDir | 1 << start);
			return start;
		}
		int found = 0;
		int picked = -1;
		if (start > 3) {
			for (int dir = 0; dir < start; dir++) {
				if (isPassable(player.posX + angleTable[dir << 1], player.posY + angleTable[(dir << 1) + 1])
						&& (currentDir & 1 << dir) == 0) {
					found = 1;
					picked = dir;
					break;
				}
			}
			if (found == 0) {
				for (int dir = start - 1; dir >= 0; dir--) {
					if (isPassable(player.posX + angleTable[dir << 1], player.posY + angleTable[(dir << 1) + 1])
							&& (currentDir & 1 << dir) == 0) {
						picked = dir;
						break;
					}
				}
			}
		} else {
			for (int dir = start - 1; dir >= 0; dir--) {
				if (isPassable(player.posX + angleTable[dir << 1], player.posY + angleTable[(dir << 1) + 1])
						&& (currentDir & 1 << dir) == 0) {
					found = 1;
					picked = dir;
					break;
				}
			}
			if (found == 0) {
				for (int dir = 0; dir < start; dir++) {
					if (isPassable(player.posX + angleTable[dir << 1], player.posY + angleTable[(dir << 1) + 1])
							&& (currentDir & 1 << dir) == 0) {
						picked = dir;
						break;
					}
				}
			}
		}
		if (picked == -1) {
			return -1;
		}
		int tmp = picked;
		currentDir = (byte) (currentDir | 1 << tmp);
		return tmp;
	}

	private void updateSlots() {
		// The slot tiers rank units, then enemies, then kind-21 units. A lower tier is searched
		// only while every higher slot is empty. A kept link is dropped once it leaves the hit
		// area or can dive.
		if (links[slotIndex] != null && (!isHit(links[slotIndex].posX, links[slotIndex].posY)
				|| links[slotIndex].canDive())) {
			links[slotIndex] = null;
		}
		if (links[slotIndex] == null) {
			// The scan stops at the first null, so units is expected to be packed from index 0.
			for (int idx = 0; idx < units.length && units[idx] != null; idx++) {
				if (!units[idx].canDive() && isHit(units[idx].posX, units[idx].posY)) {
					links[slotIndex] = units[idx];
					break;
				}
			}
			if (links[slotIndex] == null) {
				// look the other way as well
				setActive(!hasFlag(1));
				for (int idx = 0; idx < units.length && units[idx] != null; idx++) {
					if (isHit(units[idx].posX, units[idx].posY)) {
						links[slotIndex] = units[idx];
						break;
					}
				}
				setActive(!hasFlag(1));
			}
		}
		if (links[slotIndex] != null) {
			updateDepth(links[slotIndex]);
		}
		Unit obj = this;
		if (links[slotIndex] == null) {
			if (obj.links[aimSlot] != null
					&& ((obj.links[aimSlot].hasExtraFlag(2048)
							? (!obj.isHit(obj.links[aimSlot].posX, obj.links[aimSlot].posY)
									&& !obj.isHit(obj.links[aimSlot].posX - 40, obj.links[aimSlot].posY - 40))
							: !obj.isHit(obj.links[aimSlot].posX, obj.links[aimSlot].posY))
							|| obj.links[aimSlot].isStationary())) {
				obj.links[aimSlot] = null;
			}
			if (obj.links[aimSlot] == null) {
				for (int idx = 0; idx < enemies.length && enemies[idx] != null; idx++) {
					if (!enemies[idx].isStationary()
							&& (enemies[idx].hasExtraFlag(2048)
									? (obj.isHit(enemies[idx].posX, enemies[idx].posY)
											|| obj.isHit(enemies[idx].posX - 40, enemies[idx].posY - 40))
									: obj.isHit(enemies[idx].posX, enemies[idx].posY))) {
						obj.links[aimSlot] = enemies[idx];
						break;
					}
				}
				if (obj.links[aimSlot] == null) {
					obj.setActive(!obj.hasFlag(1));
					for (int idx = 0; idx < enemies.length && enemies[idx] != null; idx++) {
						if (!enemies[idx].isStationary()
								&& (enemies[idx].hasExtraFlag(2048)
										? (obj.isHit(enemies[idx].posX, enemies[idx].posY)
												|| obj.isHit(enemies[idx].posX - 40, enemies[idx].posY - 40))
										: obj.isHit(enemies[idx].posX, enemies[idx].posY))) {
							obj.links[aimSlot] = enemies[idx];
							break;
						}
					}
					obj.setActive(!obj.hasFlag(1));
				}
			}
			if (obj.links[aimSlot] != null) {
				obj.updateDepth(obj.links[aimSlot]);
			}
		}
		Unit obj2 = this;
		if (links[aimSlot] == null && obj2.links[slotIndex] == null) {
			if (obj2.links[targetSlot] != null
					&& (!obj2.isHit(obj2.links[targetSlot].posX, obj2.links[targetSlot].posY)
							|| obj2.links[targetSlot].isBusy())) {
				obj2.links[targetSlot] = null;
			}
			if (obj2.links[targetSlot] == null) {
				// allUnits is scanned in full with a null check because, unlike units and enemies,
				// it may have gaps.
				for (int i = 0; i < allUnits.length; i++) {
					if (allUnits[i] != null && allUnits[i].kind == 21 && !allUnits[i].isBusy()) {
						if (obj2.isHit(allUnits[i].posX, allUnits[i].posY)) {
							obj2.links[targetSlot] = allUnits[i];
							break;
						}
					}
				}
				if (obj2.links[targetSlot] == null) {
					obj2.setActive(!obj2.hasFlag(1));
					for (int i = 0; i < allUnits.length; i++) {
						if (allUnits[i] != null && allUnits[i].kind == 21 && !allUnits[i].isBusy()) {
							if (obj2.isHit(allUnits[i].posX, allUnits[i].posY)) {
								obj2.links[targetSlot] = allUnits[i];
								break;
							}
						}
					}
					obj2.setActive(!obj2.hasFlag(1));
				}
			}
			if (obj2.links[targetSlot] != null) {
				obj2.updateDepth(obj2.links[targetSlot]);
			}
		}
	}

	private static boolean isAlive() {
		// Any state other than 9 counts as alive.
		if (player.state != 9) {
			return true;
		}
		return false;
	}


}
