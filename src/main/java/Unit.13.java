final class Unit implements SpriteIndexTable, CodeTable, TableSizes
{
	static Unit[] pool = new Unit[ 4 ];
	public int flags2;
	public int state;
	public int frame;
	public int delay;

	public static int frameCounter;

	public static int cameraY2;

	private static int[] cameraState = new int[ 5 ];
	static Unit selected = null;

	private static int shakeCount;
	private static boolean paused2;
	// Viewport position
	static int viewX, viewY;

	static Unit player;
	static Unit cameraActor;
	private static int[] bounds2 = new int[ 4 ];

	// Unit pool.
	private static Unit[] allUnits = new Unit[ 250 ];

	// Unit grid.
	private static Unit[][] actorGrid = new Unit[ 11 ][];

	private static int[] scratch = new int[ 4 ];


	Unit target;

	int kind;
	int lifetime;
	int posX, posY;
	private int angle;
	int velX, velY;
	int accelX, accelY;
	int lastPosX;

	int cooldown2;

	int[] stats;
	private int[] bounds;
	Unit[] links;
	SoundPlayer animation;
	int[] stats2;

	boolean[] keyStates = new boolean[ 8 ];


	private static int[] pairTable;
	static int[] lookupTable;

	private static int actionParam;

	static int scale;
	static boolean paused, soundEnabled;
	private static byte[] bitmapData;
	static int[] cooldowns;
	private static byte currentDir;
	static int[] indexTable;
	private static int colorR;
	private static int spawnY;
	private static int colorB;
	public static byte[] spriteData;
	public static int[] bottomTable;

	/**
	 * Returns 1 if the event id is handled, -1 otherwise.
	 */
	private int runEvent( int id )
	{
	switch( id )
	{
	    case -4:
		markBlocked( kind, 2 );
		markBlocked( kind, 9 );
		markBlocked( kind, 7 );
		markBlocked( kind, 10 );

		setMoveCost( kind, 62 );
		addPairEntry( kind, 6, 2 );
		break;

	    case -2:
	    case -1:
		addExtraFlags( 67108864 );
		addExtraFlags( 536870912 );

		setMaxAttack( bottomTable[ 4 ] );
		if ( hasExtraFlag( 8 ) )
		{
		    moveTo( 0, 1 );
		}
		else
		{
		    moveTo( 0, 0 );
		}

		// stats[3] is always passed to setPriority after it changes, so the two stay equal.
		stats[ 3 ] = 175;
		setPriority( stats[ 3 ] );

		// -1 means no linked unit.
		if ( stats2[ 7 ] != -1 )
		{
		    links[ 0 ] = findById( stats2[ 7 ] );
		}

		if ( stats2[ 8 ] != -1 )
		{
		    links[ 1 ] = findById( stats2[ 8 ] );
		}
		break;

	    case 0:
	    {
		step();

		incrementCooldown( 1 );
		switch ( state )
		{
		    case 0:
				if ( getCooldown() > bottomTable[ 7 ] )
				{
			    	setMode( 1 );
				}
				break;

		    case 1:
		    {
				tryFindPath( 0 );
				if ( bounds[ 0 ] != bounds[ 2 ] && shakeCount <= 0 )
				{
					setShake( 2, 5, false );
				}

				// The speed is shifted left 8, i.e. times 256, e.g. 3 becomes 768.
				final int[] nhret5 = computeTarget( bottomTable[ 10 ] << 8, player.posX, player.posY );
				velX = nhret5[ 0 ];
				velY = nhret5[ 1 ];

				updateDepth( player );

				final int nhtmp6 = distance( posX - player.posX, posY - player.posY );

				// Keep approaching while the cooldown runs and the player is not close
				if ( getCooldown() <= bottomTable[ 9 ] && nhtmp6 >= bottomTable[ 22 ] )
				{
				    	break;
				}
				resetMotion();
				if ( nhtmp6 < bottomTable[ 6 ] )
				{
					setMode( 4 );
					break;
				}
				setMode( 2 );
				break;
		    }

		    case 2:
		    {
				// This targets its own posX, so only the vertical gap to the player closes. Within
				// 20 it switches to mode 5.
				final int[] nhret2 = computeTarget( bottomTable[ 10 ] << 8, posX, player.posY );
				velX = nhret2[ 0 ];
				velY = nhret2[ 1 ];

				updateDepth( player );

				if ( Math.abs( posY - player.posY ) < 20 )
				{
				    resetMotion();
				    setMode( 5 );
				}

				break;
		    }

		    case 3:
				tryFindPath( 0 );
				if ( bounds[ 0 ] != bounds[ 2 ] )
				{
				    setRotatedBounds( bounds );
				    broadcastEvent( 2012, hasExtraFlag( 8 ) ? 0 : bottomTable[ 11 ] );
				}
				else
				{
				    setBounds( 0, 0, 0, 0 );
				}
				if ( frame >= 1 && frame <= 5 && !hasExtraFlag( 8 ) )
				{
					stats[ 3 ] += 25;
					setPriority( stats[ 3 ] );
				}
				break;

		    case 4:
				if ( frame == bottomTable[ 16 ] )
				{
				    setShake( bottomTable[ 17 ], 15, false );
				    game.setMode( 9 );
				}

				if ( hasExtraFlag( 1 ) )
				{
				    tryFindPath( 0 );
				    if ( bounds[ 0 ] != bounds[ 2 ] )
				    {
						setRotatedBounds( bounds );

						broadcastEvent( 2012, bottomTable[ 12 ] );

						spawnWithLayer( 2, posX, posY, 70, game.sprites[ 15 ] );
						addExtraFlags( 16777216 );
						resetCooldown( 0 );
				    }

				    // After each spawn, event 2012 keeps being broadcast while the cooldown is
				    // under 5, then the flag is dropped.
				    if ( hasExtraFlag( 16777216 ) )
				    {
						if ( getCooldown() < 5 )
						{
						    tryFindPath( 0 );
						    if ( bounds[ 0 ] != bounds[ 2 ] )
						    {
								setRotatedBounds( bounds );
						    }

						    broadcastEvent( 2012, bottomTable[ 12 ] );
						    break;
						}
						clearExtraFlags( 16777216 );
				    }
				    break;
				}

				tryFindPath( 0 );
				if ( bounds[ 0 ] != bounds[ 2 ] )
				{
					setRotatedBounds( bounds );
					broadcastEvent( 2012, hasExtraFlag( 8 ) ? 0 : bottomTable[ 12 ] );
				}
				if ( frame >= 12 && frame <= 14 )
				{
					spawnWithLayer( 2, posX + game.randomBetween( bounds[ 0 ], bounds[ 2 ] ), posY + game.randomBetween( bounds[ 1 ], bounds[ 3 ] ), 70, game.sprites[ 15 ] );
				}
				break;

		    case 5:
				if ( frame == bottomTable[ 18 ] )
				{
				    setShake( bottomTable[ 19 ], 15, false );
				    game.setMode( 9 );
				}

				if ( hasExtraFlag( 1 ) )
				{
				    tryFindPath( 0 );
				    if ( bounds[ 0 ] != bounds[ 2 ] )
				    {
						// Screen x is world x * scale / 100, so 17600 / scale is the world width
						// of the 176-pixel view. At scale 100 it is 176; at scale 50 it is 352.
						final Unit spawned = allocActor( -8, viewX + game.randomBetween( 0, 17600 / scale ), viewY, 18, 0, game.sprites[ 6 ] );
						spawned.playAnim( 18 );
						spawned.setMode( 5 );
						spawned.velY = 10240;
						spawned.setBounds( 0, colorR, spawnY, colorB );
						spawned.stats[ 0 ] = game.randomBetween( 2440, 2600 );
						spawned.markStopped();

						// The first one is aimed at the player
						if ( !hasExtraFlag( Integer.MIN_VALUE ) )
						{
							addExtraFlags( Integer.MIN_VALUE );

						    spawned.setPosX( player.posX );
						    spawned.stats[ 0 ] = player.posY;
						}
				    }
				    break;
				}

				tryFindPath( 0 );
				if ( bounds[ 0 ] != bounds[ 2 ] )
				{
					setRotatedBounds( bounds );
					broadcastEvent( 2012, hasExtraFlag( 8 ) ? 0 : bottomTable[ 13 ] );
				}

				tryFindPath( 1 );
				if ( bounds[ 0 ] != bounds[ 2 ] )
				{
					// Three projectiles at posY - 1, posY and posY + 1, moving left or right by
					// flag 1.
					for ( int index3 = -1; index3 < 2; index3++ )
					{
						final Unit newActor3 = allocActor( -8, posX + bounds[ 0 ], posY + index3, 1, 0, game.sprites[ 15 ] );
						newActor3.setMode( 2 );
						newActor3.setActive( hasFlag( 1 ) );
						newActor3.velX = hasFlag( 1 ) ? -7680 : 7680;
						newActor3.setBounds( 0, colorR, spawnY, colorB );
						newActor3.markStopped();
						newActor3.links[ 0 ] = this;
					}
				}
				break;

		    case 6:
				if ( getCooldown() > bottomTable[ 8 ] )
				{
				    setMode( 7 );
				}
				break;

		    case 9:
				// Last frame of the animation reached
				if ( animation.itemIndex == animation.getFrameCount() - 1 )
				{
				    // Flag 1073741824 makes state 11 go to mode 3 instead of picking 3 or 4 at
				    // random.
				    if ( getCooldown() <= bottomTable[ 8 ] )
				    {
						setMode( 6 );
				    }
				    else
				    {
						addExtraFlags( 1073741824 );
						setMode( 11 );
				    }
				}

				tryFindPath( 0 );
				break;

		    case 11:
				if ( frame > bottomTable[ 20 ] )
				{
				    if ( hasExtraFlag( 1073741824 ) )
				    {
					    setMode( 3 );
					    clearExtraFlags( 1073741824 );
				    }
				    else
				    {
					    setMode( game.randomBetween( 0, 2 ) == 0 ? 4 : 3 );
				    }
				}
				updateDepth( player );
				break;

		    case 14:
				if ( frame < 30 )
				{
				    // This spawns on frames 2, 6, ..., 26, seven times in all, before frame 30
				    // returns to mode 0.
				    if ( frame % 4 == 2 )
				    {
						spawnWithLayer( 2, posX, posY, 70, game.sprites[ 15 ] );
						addExtraFlags( 16777216 );
						resetCooldown( 0 );
				    }

				    if ( hasExtraFlag( 16777216 ) )
				    {
						if ( getCooldown() < 5 )
						{
						    tryFindPath( 0 );
						    if ( bounds[ 0 ] != bounds[ 2 ] )
						    {
								setRotatedBounds( bounds );
						    }

						    broadcastEvent( 2012, bottomTable[ 12 ] );
						    break;
						}
						clearExtraFlags( 16777216 );
				    }
				    break;
				}
				setMode( 0 );
				break;

		    default:
				break;
		}

		// This runs after the state switch, so it overrides any mode chosen above for this tick.
		if ( ( state == 0 || state == 1 || state == 2 || state == 7 ) && getPathKeyLow() == 100
				&& ( player.state == 2 || player.state == 3 || player.state == 5 || player.state == 6 || player.state == 7 )
				&& player.isInRange( posX, posY ) )
		{
		    setMode( 11 );
		}

		// stats[1] counts up only once set to zero or more, as mode 13 does.
		if ( stats[ 1 ] >= 0 )
		{
		    stats[ 1 ]++;
		}

		animate();
		break;
	    }

	    case 1:
	    {
		// Raised after event 1021 in steps of 25 per draw until 175. From 100 that takes three
		// draws (125, 150, 175), and the fourth clears the flag.
		if ( hasExtraFlag( 268435456 ) )
		{
		    if ( stats[ 3 ] < 175 )
		    {
				stats[ 3 ] += 25;
				setPriority( stats[ 3 ] );
		    }
		    else
		    {
				clearExtraFlags( 268435456 );
		    }
		}

		// Shadow
		game.screen.setColor( 0 );
		// The same world-to-screen mapping applies here. The offsets roughly centre the 37x11
		// ellipse, e.g. posX - viewX = 200 at scale 50 gives 100 - 18 = 82.
		int _x = ( posX - viewX ) * scale / 100 - 18;
		int _y = ( posY - viewY ) * scale / 100 - 5;
		game.fillArc( game.screen, _x, _y, 37, 11, 0, 360 );

		if ( stats[ 5 ] > 0 )
		{
		    stats[ 5 ]--;
		}

		render();

		// Health bar
		if ( state != 10 && !game.isBusy() )
		{
			_x = ( posX - viewX ) * scale / 100 - 40;
			_y = ( posY - viewY ) * scale / 100 - 95;
			final int eh = game.sprites[ 4 ].getFrameCellA( 8 );
			// The bar width is proportional to attack over its maximum. For example, attack 30,
			// maximum 120 and cell width 64 give 16, plus 5 below.
			int _w = getAttack() * eh / getMaxAttack();
			game.sprites[ 4 ].drawCell( game.screen, 10, 0, _x, _y, 0 );

			if ( stats[ 3 ] > 100 )
			{
			    game.sprites[ 4 ].setColorIndex( 0 );
			}

			_w += 5;
			game.drawBar( game.screen, _x, _y, _w, 10 );

			game.sprites[ 4 ].drawCell( game.screen, 11, 0, _x, _y, 0 );

			game.drawBar( game.screen, 0, 0, 176, 220 );
			game.sprites[ 4 ].setColorIndex( 0 );
		}
		break;
	    }

	    case 2:
		switch ( state )
		{
		    case 5:
				clearExtraFlags( Integer.MIN_VALUE );
				break;
		    case 14:
				clearExtraFlags( 16777216 );
				break;
		    default:
				break;
		}
		break;

	    case 3:
		switch ( state )
		{
		    case 0:
				playAnim( 0 );
				if ( hasExtraFlag( 8 ) )
				{
				    resetCooldown( 0 );
				    break;
				}
				if ( getPriorityOrPath() == 3 )
				{
				    stats[ 3 ] = 175;
				    setPriority( stats[ 3 ] );
				    stats[ 4 ] = bottomTable[ 21 ];
				    break;
				}
				if ( getPriorityOrPath() == 8 )
				{
				    stats[ 3 ] -= 25;
				    setPriority( stats[ 3 ] );

				    if ( stats[ 3 ] == 100 )
				    {
					animation.pendingFrame = 0;
				    }

				    stats[ 4 ] = bottomTable[ 21 ];
				    stats[ 5 ] = 10;
				    break;
				}
				resetCooldown( 0 );
				break;

		    case 1:
				playAnim( 3 );
				if ( getPriorityOrPath() != 3 )
				{
				    resetCooldown( 0 );
				}
				break;

		    case 2:
				playAnim( 3 );
				break;

		    case 3:
				game.setMode( 9 );
				playAnimWith( 9, 0 );
				break;

		    case 4:
		    {
				game.setMode( 9 );

				if ( hasExtraFlag( 67108864 ) )
				{
				    clearExtraFlags( 67108864 );
				}
				else if ( getPathKeyLow() == 100 )
				{
				    // When getPathKeyLow() is 100, flag 33554432 flips on each entry and so
				    // selects 13 every other time. Flag 67108864, set at start, skips the first
				    // flip.
				    if ( hasExtraFlag( 33554432 ) )
				    {
						clearExtraFlags( 33554432 );
				    }
				    else
				    {
						addExtraFlags( 33554432 );
				    }
				}

				final int _moves = hasExtraFlag( 33554432 ) && getPathKeyLow() == 100 ? 13 : hasExtraFlag( 1 ) ? 14 : 0;

				playAnimWith( game.randomBetween( 0, 5 ) % 2 == 0 ? 7 : 6, _moves );
				stats[ 0 ] = 0;
				break;
		    }

		    case 5:
		    {
				game.setMode( 9 );

				if ( hasExtraFlag( 67108864 ) )
				{
				    clearExtraFlags( 67108864 );
				}
				else if ( getPathKeyLow() == 100 )
				{
				    if ( hasExtraFlag( 33554432 ) )
				    {
						clearExtraFlags( 33554432 );
				    }
				    else
				    {
						addExtraFlags( 33554432 );
				    }
				}

				final int _moves = hasExtraFlag( 33554432 ) && getPathKeyLow() == 100 ? 13 : 0;

				playAnimWith( 6, _moves );
				stats[ 0 ] = 0;
				break;
		    }

		    case 6:
				playAnim( 4 );
				if ( !hasExtraFlag( 8388608 ) )
				{
				    addExtraFlags( 8388608 );
				    if ( !hasExtraFlag( 16 ) && links[ 0 ] != null && links[ 0 ].kind != kind )
				    {
						links[ 0 ].clearFlags( 8 );
				    }
				}
				break;

		    case 7:
				playAnimWith( 10, 11 );
				addExtraFlags( 1073741824 );
				break;

		    case 8:
				game.setMode( 10 );
				playAnimWith( 2, 0 );
				resetMotion();
				break;

		    case 9:
				game.setMode( 10 );
				playAnim( 5 );
				break;

		    case 10:
				game.setMode( 10 );
				playAnimWith( 1, 12 );

				if ( isRetreating() )
				{
				    game.resetWorld();
				    game.clearWorld();
				}
				break;

		    case 11:
		    {
				game.setMode( 9 );
				playAnim( 8 );
				updateDepth( player );

				final Unit _weapon = spawnWithLayer( 0, posX, posY, 209, game.sprites[ 15 ] );
				_weapon.links[ 0 ] = this;
				_weapon.setActive( hasFlag( 1 ) );

				resetMotion();
				stats[ 0 ]++;
				break;
		    }

		    case 12:
				if ( hasExtraFlag( 2 ) )
				{
				    final Unit shockwave = createActor( -4, 0, 0 );
				    shockwave.flags2 = 9;
				    shockwave.setPos( posX, posY );
				    shockwave.angle = 70;

				    if ( hasExtraFlag( 4 ) )
				    {
						shockwave.addExtraFlags( 32 );
				    }

				    if ( hasExtraFlag( 32 ) )
				    {
						shockwave.addExtraFlags( 128 );
				    }
				}

				if ( hasExtraFlag( 16 ) )
				{
				    final Unit weapon = allocActor( 6, posX, posY, 70, game.sprites[ 20 ] );
				    weapon.links[ 1 ] = links[ 0 ];
				    weapon.setBounds( -75, -190, 75, 25 );
				    weapon.setPriority( 50 );
				}
				else
				{
				    if ( links[ 0 ] != null && links[ 0 ].kind == kind )
				    {
						links[ 0 ].clearFlags( 8 );
				    }

				    if ( links[ 1 ] != null && links[ 1 ].kind == kind )
				    {
						links[ 1 ].clearFlags( 8 );
				    }
				}
				spawnParticles( stats2[ 6 ], posX, posY, true );
				markFinished();
				break;

		    case 13:
				playAnimWith( 11, 6 );
				stats[ 1 ] = 0;
				resetCooldown( 0 );
				break;

		    case 14:
				playAnim( 0 );
				break;

		    default:
				break;
		}
		break;

	    case 6:
		break;

	    case 1021:
		addExtraFlags( 268435456 );
		animation.pendingFrame = 0;
		stats[ 4 ] = bottomTable[ 21 ];
		break;

	    case 2001:
	    case 2002:
	    case 2003:
	    case 2004:
	    case 2005:
	    case 2006:
	    case 2008:
	    case 2009:
	    case 2022:
	    case 2023:
	    case 2024:
	    case 2025:
	    case 2027:
		// Hits only count in certain states. When getPathKeyLow() is 100 they apply only in states
		// 13, 6 and 9; otherwise they apply in every state except 8, 4 and 5.
		if ( getPathKeyLow() == 100 ? state == 13 || state == 6 || state == 9 : state != 8 && state != 4 && state != 5 )
		{
		    if ( id == 2006 )
		    {
				if ( state != 9 && state != 8 )
				{
					if ( game.moveBlocked[ 0 ] )
						changeAttack( -getMaxAttack() );
					game.onAction( id );

					clearExtraFlags( 134217728 );
					if ( getPathKeyLow() == 100 )
					{
						// When getPathKeyLow() is 100, attack drops by a quarter of actionParam
						// and stats[4] is untouched. Otherwise stats[4] drops by the full amount
						// and attack by half. With actionParam 40 that is 10, versus 40 and 20.
						changeAttack( -( actionParam >> 2 ) );
						setMode( 9 );
						spawnWithLayer( 3, posX, posY, 209, game.sprites[ 15 ] ).setActive( hasFlag( 1 ) );
					}
					else
					{
						stats[ 4 ] -= actionParam;
						changeAttack( -( actionParam >> 1 ) );
						if ( stats[ 4 ] <= 0 )
						{
							setMode( 8 );
						}
					}
				}
		    }
		    else if ( id == 2003 )
		    {
				// A 2003 hit applies only once while flag 134217728 is set. Every other hit clears
				// that flag, so the next 2003 counts again.
				if ( !hasExtraFlag( 134217728 ) )
				{
					if ( game.moveBlocked[ 0 ] )
						changeAttack( -getMaxAttack() );
					game.onAction( id );
					addExtraFlags( 134217728 );

					if ( getPathKeyLow() == 100 )
					{
						changeAttack( -( actionParam >> 2 ) );
						if ( state != 9 )
						{
							setMode( 9 );
						}
						spawnWithLayer( 3, posX, posY, 209, game.sprites[ 15 ] ).setActive( hasFlag( 1 ) );
					}
					else
					{
						stats[ 4 ] -= actionParam;
						changeAttack( -( actionParam >> 1 ) );
						if ( stats[ 4 ] <= 0 )
						{
							setMode( 8 );
						}
					}
				}
		    }
		    else
		    {
				if ( game.moveBlocked[ 0 ] )
					changeAttack( -getMaxAttack() );
				game.onAction( id );
				clearExtraFlags( 134217728 );

				if ( getPathKeyLow() == 100 )
				{
					changeAttack( -( actionParam >> 2 ) );
					if ( state != 9 )
					{
						setMode( 9 );
					}
					spawnWithLayer( 3, posX, posY, 209, game.sprites[ 15 ] ).setActive( hasFlag( 1 ) );
				}
				else
				{
					stats[ 4 ] -= actionParam;
					changeAttack( -( actionParam >> 1 ) );
					if ( stats[ 4 ] <= 0 )
					{
						setMode( 8 );
					}
				}
		    }

			// Destroyed
			if ( getAttack() <= 0 )
			{
				setMode( 10 );
			}
		}
		break;

	    case 2029:
		// This applies eight times actionParam with no state check, e.g. 5 becomes 40.
		changeAttack( -( actionParam << 3 ) );
		break;

	    default:
		return -1;
	}
	return 1;
	}

	/**
	 * Returns 1 if the id is handled, -1 otherwise.
	 */
	private int runPress( int id )
	{
	switch( id )
	{
	case -1:
	case -2:
		clearExtraFlags( Integer.MIN_VALUE );
		setMode( 0 );
		return 1;

	case 0:
		{
		    final Unit cameraActor3 = findById( stats2[ 8 ] );
		    switch( state )
		    {
			case 0:
			    if ( cameraActor3 != null && isPathClear( player.posX, player.posY, bounds ) && !hasExtraFlag( Integer.MIN_VALUE ) && player.flags2 == 131072 )
			    {
					addExtraFlags( Integer.MIN_VALUE );
					player.moveTo( 131072, 20 );
					player.stats[ 12 ] = 255;
					break;
				}
				if ( hasExtraFlag( Integer.MIN_VALUE ) )
				{
					// The fade runs 255, 205, 155, 105, 55, 5, then below zero, clamped to 0,
					// which triggers the transfer.
					player.stats[ 12 ] -= 50;
					if ( player.stats[ 12 ] < 0 )
					{
					    player.stats[ 12 ] = 0;
					    setMode( 1 );

					    player.resetMotion();
					    player.playAnim( 96 );

					    final Unit die = createActor( -4, 0, 0 );
					    die.flags2 = 4;
					    die.state = 459781;

					    snapCameraToView();

					    clearExtraFlags( Integer.MIN_VALUE );
					}
				}
				break;

			case 1:
			{
				if ( frame == 1 )
				{
				    game.setMode( 24 );
				}

				final int _x2 = cameraActor3.posX;
				final int _y2 = cameraActor3.posY;

				// For the first six frames only the camera follows; the player is moved on frame
				// 7.
				if ( frame < 7 )
				{
				    snapCameraToView();
				    break;
				}

				// Move the player to the linked unit
				player.setPosX( _x2 );
				player.setPosY( _y2 );
				player.setActive( cameraActor3.hasFlag( 1 ) );

				cameraState[ 3 ] = 0;
				followPlayer( 3 );
				cameraActor.deactivateUnlessKept();

				setMode( 0 );

				cameraActor3.setMode( 2 );

				player.resetMotion();

				setMode( 0 );
				break;
			}

			case 2:
				// The fade back in goes up 50 per tick, capped at 255, before control returns.
				if ( player.stats[ 12 ] < 255 )
				{
				    player.stats[ 12 ] += 50;
				    if ( player.stats[ 12 ] > 255 )
				    {
						player.stats[ 12 ] = 255;
				    }
				    break;
				}

				player.resetMotion();
				player.moveTo( 131072, 0 );

				setMode( 0 );
				break;

			default:
				break;
		    }
		    return 1;
		}

	case 6:
		// Area the units should stay in
		bounds[ 0 ] = 0;
		bounds[ 1 ] = 0;
		bounds[ 2 ] = stats2[ 6 ];
		bounds[ 3 ] = stats2[ 7 ];
		return 1;

	default:
		return -1;
	}
	}
}
