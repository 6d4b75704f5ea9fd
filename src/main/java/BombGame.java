/*
 * Runs one level of a top-down shooter: the player steps tile by tile across a scrolling TileMap,
 * throws bombs at enemy actors, and those actors chase, shoot and can be destroyed. The host
 * canvas passes keys in through onKeyPressed and onKeyReleased, calls update once per tick, and
 * calls paintScene after setGraphics. update moves the player, runs the enemy AI, spawns bombs and
 * resolves hits. The draw methods also advance bomb, bullet and effect positions and timers.
 * Player, actors and projectiles all meet in the shared collision grid, where -1 is free, -2 is
 * occupied and any value above -1 is solid. loadLevel must run before update or paintScene,
 * because it resets state and allocates the grid and the pools of 20 bombs, 20 enemy bullets and
 * 20 effects.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BombGame {

	private int pendingState;

	private GameCanvas host;

	/**
	 * Set by setGraphics and used by paintScene, so setGraphics must be called before the first
	 * paint.
	 */
	private Graphics graphics;

	private Random random = new Random();

	private TileMap level;

	private byte flagByte;

	private int screenWidth;

	private int screenHeight;

	private int centerY;

	private int centerX;

	private int playerWidth = 16;

	private int playerHeight = 16;

	private int bonusCount = 0;

	private int maxEnergy = 20;

	private int bombBasePower = 2;

	private int bombSprite = 0;

	/**
	 * Filled by updateMoveFlags once, when a move starts, and read by updatePlayer on every step
	 * of that move; a cell that changes mid-move is not seen until the next move.
	 */
	private boolean[] moveAllowed = { true, true, true, true, true, true, true,
			true };

	/**
	 * Result of the last checkBlocked call. It is left unchanged when the actor's move direction
	 * is outside 0 to 3. moveEnemy loops while it is true, and chooseDirection clears it to end
	 * that loop.
	 */
	private boolean blockedAhead = false;

	public boolean soundOn = true;

	/**
	 * True while a one-tile player move is in progress. onKeyPressed ignores direction keys
	 * meanwhile, and updatePlayer clears it when the move ends.
	 */
	private boolean keyHeld = false;

	private final int timeLimit = 300;

	/**
	 * Counts down from 1 through 0 during a move, one step per moveDelay updates; drawPlayer also
	 * uses it to pick the walking frame.
	 */
	private int frameStep = 1;

	private int moveCounter = 0;

	private int moveDelay = 0;

	/**
	 * Map offset of the screen, copied back from the level after each player update; adding it
	 * turns screen coordinates into map pixels.
	 */
	private int scrollX;

	private int scrollY;

	private int mapPixelWidth;

	private int mapPixelHeight;

	private int mapRowsTiles;

	private int mapColsTiles;

	private int tileWidth = 16;

	private int tileHeight = 16;

	private int unusedScale = 256;

	/**
	 * Player's top-left corner on screen, copied from the level cursor after each player update.
	 */
	private int playerX = 0;

	private int playerY = 0;

	private int actorCount;

	private int mapType;

	/**
	 * In 1/16 px per update. 64 >> 4 moves 4 px on a straight step; diagonally, 64 * 707 / 1000 =
	 * 45, and 45 >> 4 = 2 px per axis.
	 */
	private int speedY = 64;

	private int speedX = 64;

	/**
	 * Slot count of the bomb, enemy bullet and effect pools; a spawn that finds no free slot is
	 * dropped.
	 */
	private final int spawnLimit = 20;

	/**
	 * gameState takes stateNone, stateWon or -1, and -1 is set when bullets drain the player's
	 * energy.
	 */
	private final int stateNone = 0;

	private final int stateWon = 1;

	private final int stateWalk = 2;

	private final int stateDead = 3;

	private final byte keySelect = -22;

	private final byte keyBack = -21;

	private final byte keyExit = -10;

	private final byte keyFire = -20;

	private final byte keyLeft = -2;

	private final byte keyRight = -5;

	private final byte keyDown = -6;

	private final byte keyUp = -1;

	public final int keyClear = -11;

	/**
	 * These are the character codes of '0' to '9', so subtracting 48 gives the keypad digit.
	 */
	public final int keyNum0 = 48;

	public final int keyNum1 = 49;

	public final int keyNum2 = 50;

	public final int keyNum3 = 51;

	public final int keyNum4 = 52;

	public final int keyNum5 = 53;

	public final int keyNum6 = 54;

	public final int keyNum7 = 55;

	public final int keyNum8 = 56;

	public final int keyNum9 = 57;

	private final int tileSmallBomb = 50;

	private final int tileGate = 60;

	private final int timeoutFrames = 400;

	private final int spriteNone = 0;

	/**
	 * Sprite type values come from spawnData, identify the actor kind, and serve as base indexes
	 * into spriteSheet.
	 */
	private final int spriteMedic = 24;

	private final int spriteDrone = 32;

	private final int spriteScout = 40;

	private final int spriteExplosion = 48;

	private final int spriteFlame = 9;

	private final int spriteDragoon = 50;

	private final int spriteFlyingDragon = 54;

	private final int spriteLightArchon = 62;

	private final int spriteDarkArchon = 64;

	private final int spriteGuardian = 66;

	private final int spriteDroneAlt = 32;

	private final int spriteDroneBase = 32;

	private final int spriteDragoonShot = 27;

	private final int spriteFlyingDragonShot = 28;

	private final int spriteLightArchonShot = 19;

	private final int spriteDarkArchonShot = 11;

	private final int spriteGuardianShot = 31;

	private final int spriteScoutShot = 32;

	private final int spriteDebris = 32;

	private final int spriteBoostIcon = 36;

	private final int spriteHurtIcon = 37;

	private final int spriteHealIcon = 38;

	private final int spriteFlash = 100;

	public final int spriteRuneA = 23;

	public final int tileEmpty = 0;

	public final int tileWall = 1;

	public final int tileCrate = 2;

	public final int tileSteel = 3;

	public final int tileWater = 4;

	public final int tileGrass = 5;

	public final int tileBrush = 6;

	public final int tileLadder = 7;

	public final int tileStone = 8;

	public final int tileBridge = 9;

	public final int tileSpikes = 10;

	public final int tileArrowA = 11;

	public final int tileArrowB = 12;

	public final int tileArrowC = 13;

	public final int tileArrowD = 14;

	public final int tileArrowE = 15;

	public final int tileArrowF = 16;

	public final int tileArrowG = 17;

	public final int tileArrowH = 18;

	public final int tileArrowI = 19;

	public final int tileArrowJ = 20;

	public final int tileArrowK = 21;

	public final int tileArrowL = 22;

	public final int frameLimitA = 20;

	public final int frameLimitB = 14;

	public final int frameLimitC = 17;

	public final int frameLimitD = 21;

	public final int dirDown = 0;

	public final int dirLeft = 1;

	public final int dirUp = 2;

	public final int dirRight = 3;

	public final int dirNone = 4;

	public final int dirAttack = 5;

	public final int dirSlide = 6;

	public final int dirSwing = 7;

	public final int dirBounce = 8;

	public final int dirTurn = 9;

	public final int frameTotal = 20;

	public final int dirStop = 10;

	public final int frameBase = 7;

	public final int frameCap = 20;

	/**
	 * Damage copied into each new bomb. reset sets it to bombBasePower, and destroying a medic
	 * makes it three times that.
	 */
	private int bombPower;

	private int energy;

	private int fireCounter;

	/**
	 * Updates between bombs while firing, less one: 4 normally, 2 during the power-up.
	 */
	private int fireDelay;

	/**
	 * Set to 20 by a skull hit and decremented once per paint. While it is nonzero, movement and
	 * fire keys are ignored.
	 */
	private int hurtTimer;

	private boolean healing;

	boolean firing;

	private boolean unusedFlag;

	private int unusedCounter;

	private boolean powerUp;

	private boolean invulnerable;

	private int powerTimer;

	/**
	 * Keypad digit 1 to 9, never 5, naming the direction the player faces; the dir constants share
	 * these values.
	 */
	private int facing;

	private int kills;

	private int medicCount;

	/**
	 * Number of light archons still standing; only type 7 maps use it to decide a win.
	 */
	private int requiredCount;

	private int tick;

	private int gameState;

	private int stateTimer;

	/**
	 * Power-ups still available this level; reset gives 4.
	 */
	private int bonusLeft;

	private Image skullImage;

	private Image flameImage;

	public Image[] unusedImages;

	public Image[] spriteSheet;

	public Image[] tileSprites;

	// actor positions are kept in 1/16 pixel units
	public int[][] actors;

	// -1 marks a free cell, -2 an occupied one
	public int[][] grid;

	public int[][] gridBackup;

	/**
	 * One row per actor, taken from the level: sprite type, then tile column and tile row.
	 */
	public int[][] spawnData;

	/**
	 * Bomb columns: 0,1 screen position; 2 damage; 3 remaining life, with -1 free and -2 stopped
	 * by a wall; 4,5 velocity per paint; 6 sprite index.
	 */
	private int[][] bombs;

	/**
	 * Enemy bullet columns: 0,1 map position; 2 damage; 3 remaining life; 4,5 velocity; 6 sprite,
	 * with -1 undrawn and -2 skull; 7,8 animation frame and last frame; 9 shooter's facing.
	 */
	private int[][] effects;

	/**
	 * Effect columns: 0,1 screen position; 2 countdown, with -1 free; 3 effect type.
	 */
	private int[][] explosions;

	/**
	 * centerY ends up half the screen height less 32. A failed image load is only printed, and the
	 * matching image field stays null.
	 */
	public BombGame(int screenWidth, int screenHeight, GameCanvas host) {
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		this.centerY = screenHeight >> 1;
		this.centerY -= 32;
		this.centerX = screenWidth >> 1;
		this.host = host;

		try {
			skullImage = Image.createImage("/yb.png");

			flameImage = Image.createImage("/yx.png");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void paintScene() {
		// Each method stores its own code in host.errorCode on entry, so the field names the
		// routine that ran last.
		this.host.errorCode = 215;
		try {
			// The draw order decides the layering: map, player, bombs, enemies, effects, then the
			// HUD. drawBombs also moves bombs and bullets, so their motion is tied to paint calls.
			this.level.paint(graphics);

			// A gameState of -1 hides the player after death.
			if (gameState != -1) {
				drawPlayer(graphics);
			}
			drawBombs(graphics);
			drawEnemies(graphics);
			drawEffects(graphics);

			// The HUD panel fills the bottom 31 pixels of the screen; anchor 20 is top-left.
			graphics.drawImage(tileSprites[8], 0, screenHeight - 31, 20);

			drawRadar(graphics);

			graphics.setColor(65280);
			// Minus binds tighter than >>, so x is (144 - textWidth) / 2, which centres the text
			// in the first 144 px. A 30 px text starts at 57.
			graphics.drawString(
					"" + energy + "/" + maxEnergy,
					144
							- graphics.getFont().stringWidth(
									"" + energy + "/" + maxEnergy) >> 1,
					screenHeight - 17, 20);

			if (powerUp) {
				// The power-up timer runs on paint calls. After 300 of them, fireDelay returns to
				// 4.
				powerTimer--;
				if (powerTimer < 0) {
					powerTimer = 300;
					fireDelay = 4;
					powerUp = false;
				}
				// The icon is drawn when powerTimer % 10 is 3 to 9, so it shows 7 paints out of
				// every 10 and blinks.
				if (powerTimer % 10 >= 3) {
					graphics.drawImage(tileSprites[spriteBoostIcon], 98, screenHeight - 31
							+ 17, 20);
				}
			}

			if (hurtTimer != 0) {
				// The hurt icon shows when tick % 10 is 0 to 3, which is 4 ticks in 10.
				if (tick % 10 <= 3) {
					graphics.drawImage(tileSprites[spriteHurtIcon], 113, screenHeight - 31
							+ 16, 20);
				}
				hurtTimer--;
			}

			if (healing) {
				// The heal icon shows 6 ticks in 10. moveEnemy sets and clears healing while a
				// medic faces the player.
				if (tick % 10 <= 5)
					graphics.drawImage(tileSprites[spriteHealIcon], 129,
							screenHeight - 31 + 16, 20);
			}
		} catch (Exception e) {
			System.out.println("runpe" + e.toString());
		}
	}

	public void stopFiring() {
		firing = false;
	}

	/**
	 * Order per tick: player step, enemy AI, possible bomb spawn, then either the end-of-level
	 * countdown or hit resolution.
	 */
	public final void update() {
		this.host.errorCode = 216;

		tick++;
		// tick runs from 0 to 1000. The blink and flicker tests use it modulo 2, 5 and 10, so the
		// wrap makes one uneven step.
		if (tick > 1000)
			tick = 0;
		updatePlayer();
		updateEnemies();

		// Holding fire spawns a bomb every fireDelay + 1 updates: every 5 normally, every 3 with
		// the power-up.
		if (firing) {
			fireCounter++;
			if (fireCounter > fireDelay) {
				spawnBomb();
				fireCounter = 0;
			}
		}

		// Once the level is won or lost, hits are no longer resolved and stateTimer, which reset
		// sets to 10, counts down. The host state changes only when it reaches exactly 0, and
		// later updates take it below zero without another change.
		if (gameState != stateNone) {

			stateTimer--;
			if (stateTimer == 0) {
				// A win on map type 8 or above goes to host state 50 and plays music 9; a win on a
				// lower type stops the music and goes to state 60. Losing stops the music and goes
				// to state 400.
				if (gameState == stateWon) {

					host.transitionActive = true;
					if (mapType < 8) {
						host.stopMusic();
						host.state = 60;
					} else {
						host.playMusic(9);
						host.frameCounter = 16;
						host.state = 50;
					}
				} else {
					host.stopMusic();
					host.state = 400;
				}
			}
		} else {
			updateBombs();
		}
	}

	/**
	 * Releasing any key stops firing, whichever key it was.
	 */
	public final void onKeyReleased(int keyCode) {
		firing = false;
	}

	/**
	 * Reads host.lastKey. Digits and arrows turn the player on the first press and start a
	 * one-tile move when the key already faced is pressed again. Fire and 5 start firing, and 0
	 * buys a power-up.
	 */
	public final void onKeyPressed() {
		this.host.errorCode = 214;

		// Direction and fire input is ignored while stunned or dead; only key 0 still works then.
		if (hurtTimer == 0 && gameState != -1) {
			if ((host.lastKey >= keyNum1 && host.lastKey <= keyNum9 && host.lastKey != keyNum5)
					&& !keyHeld) {
				// Even digits 2, 4, 6 and 8 are the straight directions, and they also start
				// firing.
				if (host.lastKey % 2 == 0) {
					firing = true;
				}
				// Orthogonal moves step every 2 updates and diagonal ones every 4. With 4 px or 2
				// px per step, both cover 16 px, one tile, over two frame steps.
				if (facing + 48 != host.lastKey) {
					facing = host.lastKey - 48;
				} else {
					keyHeld = true;
					if (facing % 2 == 0) {
						moveDelay = 2;
					} else {
						moveDelay = 4;
					}
					updateMoveFlags();
				}
			}

			// The arrow keys act as keypad 8, 6, 4 and 2 and always start firing.
			if (!keyHeld) {
				switch (host.lastKey) {
				case keyDown:
					firing = true;
					if (facing != dirBounce) {
						facing = dirBounce;
					} else {
						keyHeld = true;
						moveDelay = 2;
						updateMoveFlags();
					}
					break;
				case keyRight:
					firing = true;
					if (facing != dirSlide) {
						facing = dirSlide;
					} else {
						keyHeld = true;
						moveDelay = 2;
						updateMoveFlags();
					}
					break;
				case keyLeft:
					firing = true;
					if (facing != dirNone) {
						facing = dirNone;
					} else {
						keyHeld = true;
						moveDelay = 2;
						updateMoveFlags();
					}
					break;
				case keyUp:
					firing = true;
					if (facing != dirUp) {
						facing = dirUp;
					} else {
						keyHeld = true;
						moveDelay = 2;
						updateMoveFlags();
					}
					break;
				}
			}
		}
		switch (host.lastKey) {
		case keyFire:
		case keyNum5:
			if (hurtTimer == 0 && gameState != -1)
				firing = true;
			break;
		case keyNum0:
			// Costs 5 energy and needs more than 5, so buying it never empties energy. It then
			// halves the spacing between bombs for 300 paints.
			if (bonusLeft > 0 && energy > 5 && !powerUp) {
				bonusLeft--;
				powerTimer = 300;
				fireDelay = 2;
				powerUp = true;
				energy -= 5;
			}
			break;
		}
	}

	/**
	 * Moves no projectile itself, since drawBombs does that; it only tests where bombs and enemy
	 * bullets now are against the grid, actors and player.
	 */
	private void updateBombs() {
		this.host.errorCode = 200;
		int col = 0;
		int row = 0;
		int minCol = 0;
		int minRow = 0;
		int maxCol = 0;
		int maxRow = 0;
		for (int i = 0; i < spawnLimit; i++) {
			// Bomb positions are in screen pixels, so adding the scroll gives map pixels. A bomb
			// outside the map just frees its slot.
			if (bombs[i][3] > -1) {
				if (bombs[i][0] + scrollX >= 0
						&& bombs[i][0] + scrollX < mapPixelWidth
						&& bombs[i][1] + scrollY >= 0
						&& bombs[i][1] + scrollY < mapPixelHeight) {
					col = (bombs[i][0] + scrollX) / tileWidth;
					row = (bombs[i][1] + scrollY) / tileHeight;

					// The grid is padded by one cell, so tile (col, row) sits at [col + 1][row +
					// 1]. Free or occupied cells let the bomb reach the actor test; any other
					// value explodes it.
					if (grid[col + 1][row + 1] <= -1) {

						for (int a = 0; a < actorCount; a++) {
							if (actors[a][3] > 0) {
								// The footprint is inset 8 px from each edge. An actor at x 32 px
								// with width 16 covers column (32+8-8+8)/16 = 2 to (32+8+8-8)/16 =
								// 2; with width 32 it covers columns 2 to 3.
								minCol = ((actors[a][0] >> 4) + 8
										- actors[a][11] / 2 + 8)
										/ tileWidth;
								minRow = ((actors[a][1] >> 4) + 8
										- actors[a][12] / 2 + 8)
										/ tileHeight;
								maxCol = ((actors[a][0] >> 4) + 8
										+ actors[a][11] / 2 - 8)
										/ tileWidth;
								maxRow = ((actors[a][1] >> 4) + 8
										+ actors[a][12] / 2 - 8)
										/ tileHeight;

								for (int c = minCol; c <= maxCol; c++) {
									for (int r = minRow; r <= maxRow; r++) {
										if (col == c && row == r) {
											bombs[i][3] = -1;
											// Marking the actor hit in column 14 makes moveEnemy
											// keep it chasing even outside its sight range.
											actors[a][14] = 1;
											actors[a][3] -= bombs[i][2];

											if (actors[a][3] <= 0) {

												// A type 5 map is also won when the dark archon
												// (64) falls. A type 7 map is won when every light
												// archon (62) counted in requiredCount is gone.
												if (mapType == 5
														&& actors[a][2] == spriteDarkArchon) {
													gameState = stateWon;
												}
												if (mapType == 7
														&& actors[a][2] == spriteLightArchon) {
													requiredCount--;
													if (requiredCount <= 0) {
														gameState = stateWon;
													}
												}
												actors[a][14] = 0;

												// Destroying the medic sets bomb damage to three
												// times bombBasePower.
												if (actors[a][2] == spriteMedic) {
													bombSprite = 32;
													bombPower = bombBasePower * 3;
												} else {
													kills++;
												}

												// The level is won when every non-medic actor is
												// down; medics are counted in medicCount and do not
												// raise kills.
												if (kills == actorCount
														- medicCount) {
													gameState = stateWon;
												}

												// Wins on map types 3 and 5 raise maxEnergy and
												// bombBasePower. reset keeps both, so the reward
												// carries into later levels.
												if ((mapType == 3 || mapType == 5)
														&& gameState == stateWon) {
													maxEnergy += 2;
													bombBasePower++;
													bonusCount++;
												}
												// Clears the active flag, then turns the dead
												// actor's occupied cells back to free so others can
												// pass.
												actors[a][18] = 0;

												replaceTile(actors[a][0] >> 4,
														actors[a][1] >> 4,
														actors[a][11],
														actors[a][12], -2, -1);

												switch (actors[a][2]) {
												case spriteMedic:
													spawnEffect(spriteDebris,
															(actors[a][0] >> 4)
																	- scrollX
																	+ 8,
															(actors[a][1] >> 4)
																	- scrollY
																	+ 8, 0, 2);
													break;
												case spriteDragoon:
												case spriteDrone:
													spawnEffect(spriteDebris,
															(actors[a][0] >> 4)
																	- scrollX
																	+ 8,
															(actors[a][1] >> 4)
																	- scrollY
																	+ 8, 0, 2);
													break;
												case spriteFlyingDragon:
												case spriteScout:
													// One debris piece is spawned per footprint cell. x
													// is the left edge plus an even offset below the
													// width, and masking with 0x0fffffff keeps the
													// random value non-negative. The frame argument
													// random % 3 lies between -2 and 2 and shifts the
													// start delay.
													for (int e1 = minCol; e1 <= maxCol; e1++) {
														for (int e2 = minRow; e2 <= maxRow; e2++) {
															spawnEffect(
																	spriteDebris,
																	(actors[a][0] >> 4)
																			- scrollX
																			+ 8
																			- actors[a][11]
																			/ 2
																			+ ((random
																					.nextInt() & 0x0fffffff)
																					% (actors[a][11] / 2)) * 2,
																	(actors[a][1] >> 4)
																			- scrollY
																			+ 8
																			- actors[a][12]
																			/ 2
																			+ ((random
																					.nextInt() & 0x0fffffff)
																					% (actors[a][12] / 2)) * 2,
																	random
																			.nextInt() % 3,
																	2);
														}
													}
													break;
												case spriteLightArchon:
												case spriteGuardian:
												case spriteDarkArchon:
													for (int e1 = minCol; e1 <= maxCol; e1++) {
														for (int e2 = minRow; e2 <= maxRow; e2++) {
															spawnEffect(
																	spriteDebris,
																	(actors[a][0] >> 4)
																			- scrollX
																			+ 8
																			- actors[a][11]
																			/ 2
																			+ ((random
																					.nextInt() & 0x0fffffff)
																					% (actors[a][11] / 2)) * 2,
																	(actors[a][1] >> 4)
																			- scrollY
																			+ 8
																			- actors[a][12]
																			/ 2
																			+ ((random
																					.nextInt() & 0x0fffffff)
																					% (actors[a][12] / 2)) * 2,
																	random
																			.nextInt() % 3,
																	2);
														}
													}
													break;
												}
											}
											// Every hit, fatal or not, leaves an explosion at the
											// bomb's screen position.
											spawnEffect(spriteExplosion,
													bombs[i][0], bombs[i][1], 0,
													1);

											// Pushing all three counters past their bounds ends
											// every loop, so one bomb damages at most one actor.
											c = maxCol + 1;
											r = maxRow + 1;
											a = actorCount + 1;
										} else {
											// Each scanned cell that does not hold the bomb clears
											// the pursuit flag, so the flag lasts only until a
											// later in-flight bomb is checked against this actor
											// without hitting it.
											actors[a][14] = 0;
										}
									}
								}
							}
						}
					} else {
						// -2, unlike the -1 of a bomb leaving the map, marks a bomb stopped by a
						// solid cell; spawnBomb reuses either.
						bombs[i][3] = -2;
						spawnEffect(spriteExplosion, bombs[i][0], bombs[i][1],
								0, 1);
					}
				} else {
					bombs[i][3] = -1;
				}
			}
			if (effects[i][3] > -1) {
				if (effects[i][0] >= 0 && effects[i][0] <= mapPixelWidth
						&& effects[i][1] >= 0
						&& effects[i][1] <= mapPixelHeight) {
					// Bullet positions are map pixels, unlike bombs, and the grid lookup adds the
					// one-cell padding.
					col = effects[i][0] / tileWidth;
					row = effects[i][1] / tileHeight;
					if (grid[col + 1][row + 1] > -1) {
						effects[i][3] = -2;
						spawnEffect(spriteExplosion, effects[i][0] - scrollX,
								effects[i][1] - scrollY, 0, 1);
					} else {

						// Both cells are unpadded tile indexes, so they can be compared directly;
						// a hit means the bullet's tile holds the player's centre.
						int pc = (playerX + scrollX + playerWidth / 2)
								/ tileWidth;
						int pr = (playerY + scrollY + playerHeight / 2)
								/ tileHeight;
						if (pc == col && pr == row) {
							effects[i][3] = -2;
							// A skull costs no energy but stuns for 20 paints. Setting its life to
							// 0 keeps the slot out of reuse, and drawBombs then paints the flame
							// over the player for three paints as the life falls to -3.
							if (effects[i][6] == -2) {
								if (hurtTimer == 0) {
									hurtTimer = 20;
									effects[i][3] = 0;
								}
							}
							// While invulnerable (setInvulnerable), hits cost no energy.
							if (!invulnerable) {
								energy -= effects[i][2];
							}
							// Death disables input and player drawing. The burst spawns amt + 1
							// debris pieces, 6 to 10, near the player.
							if (energy <= 0) {
								gameState = -1;
								energy = 0;

								int amt = 5 + ((random.nextInt() & 0x0fffffff) % 5);
								for (int e = 0; e <= amt; e++) {
									spawnEffect(spriteDebris, playerX
											+ ((random.nextInt() & 0x0fffffff) % 8)
											* 2, playerY
											+ ((random.nextInt() & 0x0fffffff) % 8)
											* 2, random.nextInt() % (amt), 2);

								}
							} else if (effects[i][6] != -2) {
								// A surviving hit by anything but a skull shows a flame at the
								// player's centre.
								spawnEffect(spriteFlame, playerX + 8,
										playerY + 8, 0, 1);
							}
						}
					}
				} else {
					effects[i][3] = -1;
				}
			}
		}
	}

	/**
	 * Takes the first slot whose countdown is below 0 and stores duration + frame. A total above
	 * the type's last frame counts down undrawn first, so frame acts as a delay; a negative total
	 * leaves the slot free.
	 */
	private void spawnEffect(int effectType, int posX, int posY, int frame,
			int duration) {
		this.host.errorCode = 205;
		for (int i = 0; i < spawnLimit; i++) {
			if (explosions[i][2] <= -1) {
				explosions[i][0] = posX;
				explosions[i][1] = posY;
				explosions[i][3] = effectType;
				explosions[i][2] = duration + frame;
				i = spawnLimit;
			}
		}
	}

	/**
	 * Only counters from 0 to the type's last frame draw, using frame base + maxFrame - counter.
	 * An explosion at 1 shows sheet index 48, then 49 at 0. Visible frames step on even ticks
	 * only, so each frame lasts about two.
	 */
	private void drawEffects(Graphics g) {
		this.host.errorCode = 208;
		for (int i = 0; i < spawnLimit; i++) {
			if (explosions[i][2] > -1) {
				int maxFrame = 0;
				switch (explosions[i][3]) {
				case spriteFlame:
					maxFrame = 1;
					break;
				case spriteExplosion:
					maxFrame = 1;
					break;
				case spriteDebris:
					maxFrame = 2;
					break;
				}
				if (explosions[i][2] >= 0 && explosions[i][2] <= maxFrame) {
					if (explosions[i][3] == spriteExplosion) {
						g.drawImage(spriteSheet[explosions[i][3] + maxFrame
								- explosions[i][2]], explosions[i][0],
								explosions[i][1], 3);
					} else if (explosions[i][3] == spriteFlash) {
						g.drawImage(flameImage, explosions[i][0],
								explosions[i][1], 3);
					} else {
						g.drawImage(tileSprites[explosions[i][3] + maxFrame
								- explosions[i][2]], explosions[i][0],
								explosions[i][1], 3);
					}
					if (tick % 2 == 0) {
						explosions[i][2]--;
					}
				} else {
					explosions[i][2]--;
				}
			}
		}
	}

	/**
	 * mapData holds: 0 tile set, 1 columns, 2 rows, 3 map type, 4 and 5 passed to level.setup, 6
	 * and 7 the start cursor.
	 */
	public void loadLevel(int[] mapData) {
		this.host.errorCode = 212;
		mapType = mapData[3];
		mapColsTiles = mapData[1];
		mapRowsTiles = mapData[2];
		mapPixelWidth = tileWidth * mapColsTiles;
		mapPixelHeight = tileHeight * mapRowsTiles;

		reset();

		// Tiles are loaded only when no TileMap exists, so later loads keep the first tile set
		// until unload clears level.
		if (this.level == null) {
			level = new TileMap();
			level.loadTiles(mapData[0]);
		}

		level.setup(screenWidth, screenHeight, mapColsTiles, mapRowsTiles,
				mapType, mapData[4], mapData[5]);
		level.loadMap();
		level.setCursor(mapData[6], mapData[7]);

		// Each side gets one extra cell, so lookups one tile beyond the map edge still fall inside
		// the array.
		grid = new int[mapColsTiles + 2][mapRowsTiles + 2];
		grid = level.takeCollisionMap(grid);
		// This assigns the reference, so gridBackup and grid are the same array and any write
		// shows through both.
		gridBackup = grid;
		spawnData = null;
		spawnData = level.getSpawnData();
		actorCount = spawnData.length;

		bombs = new int[spawnLimit][7];
		effects = new int[spawnLimit][10];
		explosions = new int[spawnLimit][4];
		// Effects start free at -1. Bombs start free at -1 and bullets at -2, and both count as
		// free in their spawners.
		for (int i = 0; i < spawnLimit; i++) {
			explosions[i][2] = -1;
		}
		for (int i = 0; i < spawnLimit; i++) {
			bombs[i][3] = -1;
			effects[i][3] = -2;
		}
		spawnEnemies();

	}

	/**
	 * Dropping level makes the next loadLevel build a new TileMap and reload tiles.
	 */
	public void unload() {
		level = null;
		bombs = null;
		effects = null;
		explosions = null;
		spawnData = null;
		actors = null;
		grid = null;
	}

	/**
	 * Uses the first free slot and sends the bomb from a point on the player sprite that matches
	 * the facing. If all 20 slots are busy, nothing fires.
	 */
	private void spawnBomb() {
		this.host.errorCode = 207;
		for (int i = 0; i < spawnLimit; i++) {
			if (bombs[i][3] <= -1) {
				// Life 8 gives nine paint calls, from 8 down to 0, at 4 px each: 36 px straight,
				// or 18 px per axis diagonally.
				bombs[i][3] = 8;
				bombs[i][2] = bombPower;
				bombs[i][6] = bombSprite;
				if (powerUp) {
					// The power-up adds half again with integer division: power 2 becomes 3, and 6
					// becomes 9.
					bombs[i][2] += bombs[i][2] / 2;
				}
				switch (facing) {
				case dirLeft:
					bombs[i][4] = -2;
					bombs[i][5] = -2;
					bombs[i][0] = playerX + 0;
					bombs[i][1] = playerY + 0;
					break;
				case dirUp:
					bombs[i][4] = 0;
					bombs[i][5] = -4;
					bombs[i][0] = playerX + 11;
					bombs[i][1] = playerY + 1;
					break;
				case dirRight:
					bombs[i][4] = 2;
					bombs[i][5] = -2;
					bombs[i][0] = playerX + 16;
					bombs[i][1] = playerY + 1;
					break;
				case dirNone:
					bombs[i][4] = -4;
					bombs[i][5] = 0;
					bombs[i][0] = playerX + 0;
					bombs[i][1] = playerY + 5;
					break;
				case dirSlide:
					bombs[i][4] = 4;
					bombs[i][5] = 0;
					bombs[i][0] = playerX + 16;
					bombs[i][1] = playerY + 5;
					break;
				case dirSwing:
					bombs[i][4] = -2;
					bombs[i][5] = 2;
					bombs[i][0] = playerX + 3;
					bombs[i][1] = playerY + 13;
					break;
				case dirBounce:
					bombs[i][4] = 0;
					bombs[i][5] = 4;
					bombs[i][0] = playerX + 6;
					bombs[i][1] = playerY + 14;
					break;
				case dirTurn:
					bombs[i][4] = 2;
					bombs[i][5] = 2;
					bombs[i][0] = playerX + 12;
					bombs[i][1] = playerY + 13;
					break;
				}
				i = spawnLimit;
			}
		}
	}

	/**
	 * While a move runs, it frees the player's cell, moves the level by one step, and then claims
	 * the new cell. The level scrolls or moves the cursor, and the results are read back.
	 */
	private void updatePlayer() {
		this.host.errorCode = 204;
		int currentCol = (scrollX + playerX + playerWidth / 2) / tileWidth + 1;
		int currentRow = (scrollY + playerY + playerHeight / 2) / tileHeight + 1;

		if (keyHeld || frameStep != 1) {
			if (currentCol < grid.length && currentRow < grid[0].length) {
				// The cell is freed only where the collision map holds 0 or less, so solid cells
				// are never opened.
				if (gridBackup[currentCol][currentRow] <= 0) {
					grid[currentCol][currentRow] = -1;
				}
			}

			this.host.errorCode = 214 + currentCol * 10 + currentRow;

			// facing follows the numeric keypad layout
			switch (facing) {
			// Keypad 1 moves up-left. When the diagonal is blocked, it tries left, then up, and
			// switches to 2-update steps of 4 px so the move still spans one tile.
			case dirLeft:
				if (moveAllowed[4]) {
					level.moveLeft((speedX * 707 / 1000) >> 4);
					level.moveUp((speedY * 707 / 1000) >> 4);
					break;
				} else if (moveAllowed[1]) {
					moveDelay = 2;
					level.moveLeft(speedX >> 4);
				} else if (moveAllowed[0]) {
					moveDelay = 2;
					level.moveUp(speedY >> 4);
				}
				break;
			case dirUp:
				if (moveAllowed[0]) {
					level.moveUp(speedY >> 4);
				}
				break;
			case dirRight:
				if (moveAllowed[5]) {
					level.moveRight((speedX * 707 / 1000) >> 4,
							playerWidth);
					level.moveUp((speedY * 707 / 1000) >> 4);
					break;
				} else if (moveAllowed[2]) {
					moveDelay = 2;
					level.moveRight(speedX >> 4, playerWidth);
				} else if (moveAllowed[0]) {
					moveDelay = 2;
					level.moveUp(speedX >> 4);
				}
				break;
			case dirNone:
				if (moveAllowed[1]) {
					level.moveLeft(speedX >> 4);
				}
				break;
			case dirSlide:
				if (moveAllowed[2]) {
					level.moveRight(speedX >> 4, playerWidth);
				}
				break;
			case dirSwing:
				if (moveAllowed[6]) {
					level.moveLeft((speedX * 707 / 1000) >> 4);
					level.moveDown((speedY * 707 / 1000) >> 4,
							playerHeight);
					break;
				} else if (moveAllowed[1]) {
					moveDelay = 2;
					level.moveLeft(speedX >> 4);
				} else if (moveAllowed[3]) {
					moveDelay = 2;
					level.moveDown(speedX >> 4, playerWidth);
				}
				break;
			case dirBounce:
				if (moveAllowed[3]) {
					level.moveDown(speedY >> 4, playerHeight);
				}
				break;
			case dirTurn:
				if (moveAllowed[7]) {
					level.moveRight((speedX * 707 / 1000) >> 4,
							playerHeight);
					level.moveDown((speedY * 707 / 1000) >> 4,
							playerHeight);
					break;
				} else if (moveAllowed[2]) {
					moveDelay = 2;
					level.moveRight(speedX >> 4, playerWidth);
				} else if (moveAllowed[3]) {
					moveDelay = 2;
					level.moveDown(speedX >> 4, playerWidth);
				}
				break;
			}

			// Straight example: moveDelay 2 brings frameStep from 1 to 0 after 2 updates and to -1
			// after 4, which ends the move after 4 × 4 px = 16 px.
			moveCounter++;
			if (moveCounter == moveDelay) {
				moveCounter = 0;
				frameStep--;
				if (frameStep < 0) {
					frameStep = 1;
					keyHeld = false;
				}
			}
		}

		scrollX = level.scrollX;
		scrollY = level.scrollY;
		playerX = level.cursorX;
		playerY = level.cursorY;

		int nextCol = (scrollX + playerX + playerWidth / 2) / tileWidth + 1;
		int nextRow = (scrollY + playerY + playerHeight / 2) / tileHeight + 1;
		if (nextCol < grid.length && nextRow < grid[0].length) {
			// Claims the new cell only if it is free, marking it -2 so enemies cannot walk into
			// it.
			if (grid[nextCol][nextRow] == -1) {

				grid[nextCol][nextRow] = -2;
			}
		}
	}

	public void drawBombs(Graphics g) {
		this.host.errorCode = 211;
		for (int i = 0; i < spawnLimit; i++) {
			if (bombs[i][3] > -1) {
				bombs[i][3]--;
				bombs[i][0] += bombs[i][4];
				bombs[i][1] += bombs[i][5];
				if (bombs[i][0] + scrollX >= 0
						&& bombs[i][0] + scrollX <= mapPixelWidth
						&& bombs[i][1] + scrollY >= 0
						&& bombs[i][1] + scrollY <= mapPixelHeight) {
					if (bombs[i][6] != spriteDebris) {
						g.drawImage(tileSprites[bombs[i][6]], bombs[i][0],
								bombs[i][1], 3);
					}
				} else {
					bombs[i][3] = -1;
				}
			} else {
				bombs[i][3] = -1;
			}
			if (effects[i][3] > 0) {
				effects[i][3]--;
				effects[i][7]++;
				if (effects[i][7] > effects[i][8]) {
					effects[i][7] = 0;
				}
				effects[i][0] += effects[i][4];
				effects[i][1] += effects[i][5];
				if (effects[i][0] >= 0 && effects[i][0] <= mapPixelWidth
						&& effects[i][1] >= 0
						&& effects[i][1] <= mapPixelHeight) {
					// Light and dark archon bullets pick a frame pair by facing: base + facing*2 +
					// animation frame.
					if (effects[i][6] == spriteLightArchonShot
							|| effects[i][6] == spriteDarkArchonShot) {
						g.drawImage(tileSprites[effects[i][6] + effects[i][9]
								* 2 + effects[i][7]], effects[i][0] - scrollX,
								effects[i][1] - scrollY, 3);
					} else {
						if (effects[i][6] >= 0 && effects[i][6] != spriteDebris) {
							g.drawImage(tileSprites[effects[i][6]
									+ effects[i][7]], effects[i][0] - scrollX,
									effects[i][1] - scrollY, 3);
						} else if (effects[i][6] == -2) {
							g.drawImage(skullImage, effects[i][0] - scrollX,
									effects[i][1] - scrollY, 3);
						}
					}
				} else {
					effects[i][3] = -1;
				}
			} else {
				if (effects[i][6] == -2 && effects[i][3] > -3) {
					g.drawImage(flameImage, playerX, playerY, 20);
				}
				effects[i][3]--;
			}
		}

	}

	/**
	 * Sprite index is the direction base plus frameStep (0 or 1) plus mod, where mod alternates 0
	 * and 1 each tick while firing. Bases run clockwise: 2 at 0, 3 at 3, 6 at 6, 9 at 9, 8 at 12,
	 * 7 at 15, 4 at 18, 1 at 21.
	 */
	public void drawPlayer(Graphics g) {
		this.host.errorCode = 210;
		int mod = 0;
		if (firing) {
			mod = tick % 2;
		}

		switch (facing) {
		case dirLeft:
			g.drawImage(spriteSheet[frameCap + 1 + frameStep + mod], playerX,
					playerY, 20);
			// moveCounter % 2 - 2 is -2 or -1. Java's % keeps the dividend's sign, so the flash
			// shows on even ticks or on every tick.
			if (firing && tick % (moveCounter % 2 - 2) == 0) {
				g
						.drawImage(tileSprites[7], playerX + 1,
								playerY + 2, 8 | Graphics.BOTTOM);
			}
			break;
		case dirUp:
			g.drawImage(spriteSheet[frameStep + mod], playerX,
					playerY, 20);
			if (firing && tick % (moveCounter - 2) == 0) {
				g
						.drawImage(tileSprites[0], playerX + 10,
								playerY - 1, 4 | Graphics.BOTTOM);
			}
			break;
		case dirRight:
			g.drawImage(spriteSheet[3 + frameStep + mod], playerX,
					playerY, 20);
			if (firing && tick % (moveCounter % 2 - 2) == 0) {
				g.drawImage(tileSprites[1], playerX + 15,
						playerY + 2, 4 | Graphics.BOTTOM);
			}
			break;
		case dirNone:
			g.drawImage(spriteSheet[frameCap - 2 + frameStep + mod], playerX,
					playerY, 20);
			if (firing && tick % (moveCounter - 2) == 0) {
				g.drawImage(tileSprites[6], playerX + 0, playerY + 7,
						8 | Graphics.BOTTOM);
			}
			break;
		case dirSlide:
			g.drawImage(spriteSheet[6 + frameStep + mod], playerX,
					playerY, 20);
			if (firing && tick % (moveCounter - 2) == 0) {
				g.drawImage(tileSprites[2], playerX + 15,
						playerY + 7, 4 | Graphics.BOTTOM);
			}
			break;
		case dirSwing:
			g.drawImage(spriteSheet[frameTotal - 5 + frameStep + mod], playerX,
					playerY, 20);
			if (firing && tick % (moveCounter % 2 - 2) == 0) {
				g.drawImage(tileSprites[5], playerX + 5,
						playerY + 15, 8 | Graphics.BOTTOM);
			}
			break;
		case dirBounce:
			g.drawImage(spriteSheet[frameTotal - 8 + frameStep + mod], playerX,
					playerY, 20);
			if (firing && tick % (moveCounter - 2) == 0) {
				g.drawImage(tileSprites[4], playerX + 5,
						playerY + 16, 4 | Graphics.BOTTOM);
			}
			break;
		case dirTurn:
			g.drawImage(spriteSheet[frameTotal - 11 + frameStep + mod], playerX,
					playerY, 20);
			if (firing && tick % (moveCounter % 2 - 2) == 0) {
				g.drawImage(tileSprites[3], playerX + 10,
						playerY + 15, 4 | Graphics.BOTTOM);
			}
			break;
		}
	}

	/**
	 * Reads the eight cells around the player's centre tile; only an exact -1 counts as open, so
	 * cells held by actors block too. The player's tile must lie inside the map for the padded
	 * indexes to stay in range.
	 */
	public void updateMoveFlags() {
		this.host.errorCode = 203;
		int currentCol = (scrollX + playerX + playerWidth / 2) / tileWidth;
		int currentRow = (scrollY + playerY + playerHeight / 2) / tileHeight;

		// 0 up, 1 left, 2 right, 3 down, 4..7 the diagonals
		if (grid[currentCol + 1][currentRow - 1 + 1] != -1) {
			moveAllowed[0] = false;
		} else {
			moveAllowed[0] = true;
		}
		if (grid[currentCol - 1 + 1][currentRow + 1] != -1) {
			moveAllowed[1] = false;
		} else {
			moveAllowed[1] = true;
		}
		if (grid[currentCol + 1 + 1][currentRow + 1] != -1) {
			moveAllowed[2] = false;
		} else {
			moveAllowed[2] = true;
		}
		if (grid[currentCol + 1][currentRow + 1 + 1] != -1) {
			moveAllowed[3] = false;
		} else {
			moveAllowed[3] = true;
		}
		if (grid[currentCol - 1 + 1][currentRow - 1 + 1] != -1) {
			moveAllowed[4] = false;
		} else {
			moveAllowed[4] = true;
		}
		if (grid[currentCol + 1 + 1][currentRow - 1 + 1] != -1) {
			moveAllowed[5] = false;
		} else {
			moveAllowed[5] = true;
		}
		if (grid[currentCol - 1 + 1][currentRow + 1 + 1] != -1) {
			moveAllowed[6] = false;
		} else {
			moveAllowed[6] = true;
		}
		if (grid[currentCol + 1 + 1][currentRow + 1 + 1] != -1) {
			moveAllowed[7] = false;
		} else {
			moveAllowed[7] = true;
		}
	}

	/**
	 * Builds one actor row per spawnData row from the type's template. Actors start inactive
	 * (column 18 = 0) until drawEnemies first sees them on screen.
	 */
	public void spawnEnemies() {
		this.host.errorCode = 206;
		actors = null;
		// Actor columns: 0,1 position in 1/16 px; 2 sprite type; 3 hit points; 4,5 animation frame
		// and last frame; 6 attack and 7 sight range in tiles; 8 move direction; 9 facing; 10
		// fallback direction; 11,12 footprint width and height; 13 step in 1/16 px; 14 pursuit
		// flag, or charge for the medic; 15,16 animation counter and rate; 17 bullet damage; 18
		// active flag and retry counter; 19,20 fire counter and rate; 21 step counter; 22 steps
		// left on the current leg.
		actors = new int[actorCount][23];

		int a = 0;

		// Template columns: hit points, speed factor (step is 12 times it, and it sets animation
		// rate), attack range, sight range, bullet damage, last animation frame, fire rate. Row 7
		// is the medic.
		int[][] templates = { { 5, 7, 1, 5, 2, 1, 5 }, { 35, 6, 2, 3, 3, 0, 3 },
				{ 30, 3, 2, 4, 3, 1, 3 }, { 40, 3, 3, 5, 3, 1, 4 },
				{ 130, 3, 2, 4, 4, 1, 2 }, { 220, 3, 2, 4, 4, 1, 2 },
				{ 180, 2, 5, 3, 4, 1, 2 }, { 1000, 8, 1, 8, 0, 0, 0 }, };

		for (int i = 0; i < actorCount; i++) {
			actors[i][2] = spawnData[i][0];

			// A type not listed keeps the template index of the previous actor, or 0 for the
			// first.
			switch (actors[i][2]) {
			case spriteMedic:
				a = 7;
				break;
			case spriteDrone:
				a = 0;
				break;
			case spriteScout:
				a = 1;
				break;
			case spriteDragoon:
				a = 2;
				break;
			case spriteFlyingDragon:
				a = 3;
				break;
			case spriteLightArchon:
				a = 4;
				// Light archons are counted for the type 7 win check.
				requiredCount++;
				break;
			case spriteDarkArchon:
				a = 5;
				break;
			case spriteGuardian:
				a = 6;
				break;
			}
			// Tile to 1/16 px: tile 3 gives 3 × 16 = 48 px, then 48 << 4 = 768.
			actors[i][0] = ((spawnData[i][1] * 16) << 4);
			actors[i][1] = ((spawnData[i][2] * 16) << 4);
			actors[i][3] = templates[a][0];
			// Step per tick in 1/16 px: a drone's factor 7 gives 84, about 5 px.
			actors[i][13] = 12 * templates[a][1];
			actors[i][16] = templates[a][1];

			actors[i][6] = templates[a][2];
			actors[i][7] = templates[a][3];
			actors[i][17] = templates[a][4];
			actors[i][5] = templates[a][5];
			actors[i][20] = templates[a][6];

			actors[i][19] = 0;
			actors[i][4] = 0;
			actors[i][19] = 0;

			actors[i][18] = 0;

			// The footprint comes from the sprite image size and is swapped whenever the actor
			// turns between axes.
			actors[i][11] = spriteSheet[actors[i][2]].getWidth();

			actors[i][12] = spriteSheet[actors[i][2]].getHeight();
			actors[i][8] = dirNone;
			actors[i][9] = dirDown;
			actors[i][15] = 0;
			actors[i][21] = -1;
			actors[i][10] = 0;
			actors[i][22] = 0;
			actors[i][14] = 0;
			// The medic never moves and holds up to 50 charge, refilling 4 every 20 ticks (column
			// 21 is the interval, 17 the counter). It counts in medicCount so the level can be won
			// without destroying it.
			if (actors[i][2] == spriteMedic) {
				actors[i][13] = 0;
				medicCount++;
				actors[i][20] = 50;
				actors[i][14] = 50;
				actors[i][17] = 0;
				actors[i][21] = 20;
			}
		}
	}

	/**
	 * Runs when an actor finishes a tile and chooses one of three modes: idle out of sight, stand
	 * and fire when lined up in range, or chase along straight legs.
	 */
	private void moveEnemy(int i) {
		this.host.errorCode = 202;
		int ac = (scrollX + playerX + 8) / tileWidth;
		int ar = (scrollY + playerY + 8) / tileHeight;

		int ec = (((actors[i][0] >> 4) + 8)) / tileWidth;
		int er = (((actors[i][1] >> 4) + 8)) / tileHeight;

		this.host.errorCode = 2002;

		// Distances are squared tile gaps. With sight 5, gaps of 3 and 4 give 25, which is not
		// above 25, so the player is in sight.
		if (abs(ac - ec) * abs(ac - ec) + abs(ar - er) * abs(ar - er) > actors[i][7]
				* actors[i][7]
				&& actors[i][14] != 1) {
			actors[i][8] = dirNone;
			if (ar == er) {
				// For actors, dirUp (2) increases y and dirDown (0) decreases it, so a player on a
				// larger row is faced with dirUp.
				actors[i][9] = (ac > ec) ? dirRight : dirLeft;
			} else {
				actors[i][9] = (ar > er) ? dirUp : dirDown;
			}
			actors[i][22] = 0;
		} else {
			this.host.errorCode = 2003;
			// Within attack range and on the same row or column, it stands still (dirAttack) and
			// turns to fire.
			if (abs(ac - ec) * abs(ac - ec) + abs(ar - er) * abs(ar - er) <= actors[i][6]
					* actors[i][6]
					&& (ar == er || ac == ec)) {
				actors[i][8] = dirAttack;
				actors[i][22] = 0;

				int previous = actors[i][9];
				if (ar == er) {
					actors[i][9] = (ac > ec) ? dirRight : dirLeft;
				} else {
					actors[i][9] = (ar > er) ? dirUp : dirDown;
				}

				// Next to a medic, the player shows as healing until energy is full. At full energy
				// the medic leaves the standing state, so transfers stop.
				if (actors[i][2] == spriteMedic) {
					if (energy >= maxEnergy) {
						actors[i][8] = actors[i][9];
						healing = false;
						actors[i][5] = 0;
					} else {
						healing = true;
						actors[i][5] = 1;
					}
				}
				if (actors[i][9] % 2 != previous % 2) {
					int b = actors[i][11];
					actors[i][11] = actors[i][12];
					actors[i][12] = b;
				}
			} else {

				if (actors[i][2] == spriteMedic) {
					actors[i][5] = 0;
					healing = false;
				}

				// A new leg starts only when the last one is used up. It runs along the axis with
				// the smaller gap, and its length is that gap plus one tile.
				if (actors[i][22] == 0) {

					if (abs(ac - ec) < abs(ar - er)) {
						actors[i][8] = (ac < ec) ? dirLeft : dirRight;
						actors[i][22] = abs(ac - ec) + 1;
					} else {
						actors[i][8] = (ar < er) ? dirDown : dirUp;
						actors[i][22] = abs(ar - er) + 1;
					}

					// Once one axis is inside attack range but the other is not, the leg runs
					// along the far axis to close it.
					if (abs(ar - er) <= actors[i][6]
							&& abs(ac - ec) > actors[i][6]) {
						actors[i][8] = (ac < ec) ? dirLeft : dirRight;
						actors[i][22] = abs(ac - ec) + 1;
					} else if (abs(ar - er) > actors[i][6]
							&& abs(ac - ec) <= actors[i][6]) {
						actors[i][8] = (ar < er) ? dirDown : dirUp;
						actors[i][22] = abs(ar - er) + 1;
					}

					// On an exact diagonal, the axis is picked at random. nextInt() % 2 can be -1,
					// so each branch is taken about half the time.
					if (abs(ec - ac) == abs(er - ar)) {
						if (random.nextInt() % 2 == 0) {
							if (ec > ac) {
								actors[i][8] = dirLeft;
							} else {
								actors[i][8] = dirRight;
							}
						} else {
							if (er > ar) {
								actors[i][8] = dirDown;
							} else {
								actors[i][8] = dirUp;
							}
						}
					}
				}
				actors[i][22]--;

				if (actors[i][2] != spriteScout && actors[i][2] != spriteFlyingDragon
						&& actors[i][2] != spriteGuardian) {
					// Scouts, flying dragons and guardians skip the wall check and move through walls.
					checkBlocked(i);

					// Each pass raises the retry counter. chooseDirection tries the other fallback
					// side, then a random side, then a reversal; at the fifth pass it stops the
					// actor and clears blockedAhead, so the loop ends within five passes.
					while (blockedAhead) {
						actors[i][18]++;

						actors[i][22] = 1 + (int) (System.currentTimeMillis() % 3);
						actors[i][8] = abs(actors[i][10]);
						checkBlocked(i);
						if (blockedAhead) {
							actors[i][22] = 0;
							chooseDirection(i, 0, ec, er, ac, ar);
						}
					}
				}

				// When the move and the facing lie on different axes, width and height swap so the
				// footprint matches the turned sprite.
				if (actors[i][9] % 2 != actors[i][8] % 2) {
					int b = actors[i][11];
					actors[i][11] = actors[i][12];
					actors[i][12] = b;
				}

				if (actors[i][8] != dirNone) {
					actors[i][9] = actors[i][8];
				}

				// After a successful plan, it stores a fallback on the other axis toward the
				// player, for the next blocked step.
				chooseDirection(i, 1, ec, er, ac, ar);

				actors[i][18] = 1;
			}
			actors[i][4] = 0;
		}
	}

	/**
	 * Tests the row or column of cells just beyond the actor's inset footprint in its move
	 * direction. Any value other than -1 blocks, and the scan stops at the first blocked cell.
	 */
	private void checkBlocked(int i) {
		int c1 = 0;
		int r1 = 0;
		int c2 = 0;
		int r2 = 0;
		c1 = ((actors[i][0] >> 4) + 8 - actors[i][11] / 2 + 8) / tileWidth;
		r1 = ((actors[i][1] >> 4) + 8 - actors[i][12] / 2 + 8) / tileHeight;
		c2 = ((actors[i][0] >> 4) + 8 + actors[i][11] / 2 - 8) / tileWidth;
		r2 = ((actors[i][1] >> 4) + 8 + actors[i][12] / 2 - 8) / tileHeight;
		switch (actors[i][8]) {
		case dirDown:
			for (int d = c1; d <= c2; d++) {
				blockedAhead = grid[d + 1][r1 + 1 - 1] != -1;
				if (blockedAhead) {
					d = c2;
				}
			}
			break;
		case dirLeft:
			for (int d = r1; d <= r2; d++) {
				blockedAhead = grid[c1 + 1 - 1][d + 1] != -1;
				if (blockedAhead) {
					d = r2;
				}
			}
			break;
		case dirUp:
			for (int d = c1; d <= c2; d++) {
				blockedAhead = grid[d + 1][r2 + 1 + 1] != -1;
				if (blockedAhead) {
					d = c2;
				}
			}
			break;
		case dirRight:

			for (int d = r1; d <= r2; d++) {
				blockedAhead = grid[c2 + 1 + 1][d + 1] != -1;
				if (blockedAhead) {
					d = r2;
				}
			}
			break;
		}
	}

	/**
	 * With a = 1 it only sets the fallback. Otherwise column 18 counts retries: 2 to 3 flip the
	 * fallback between the two sides, 4 picks a random side, 5 reverses the facing, and anything
	 * higher stops the actor and resets the counter.
	 */
	private void chooseDirection(int i, int a, int ec, int er, int ac, int ar) {
		if (a == 1) {
			if (actors[i][8] % 2 == 0) {
				actors[i][10] = (ec > ac) ? dirLeft : dirRight;
			} else {
				actors[i][10] = (er > ar) ? dirDown : dirUp;
			}
		} else {
			if (actors[i][18] <= 3) {
				if (actors[i][8] % 2 == 0) {

					if (ec > ac) {
						if (actors[i][10] == dirLeft) {
							actors[i][10] = dirRight;
						} else {
							actors[i][10] = dirLeft;
						}
					} else {
						if (actors[i][10] == dirRight) {
							actors[i][10] = dirLeft;
						} else {
							actors[i][10] = dirRight;
						}
					}
				} else {
					if (er > ar) {
						if (actors[i][10] == dirDown) {
							actors[i][10] = dirUp;
						} else {
							actors[i][10] = dirDown;
						}
					} else {
						if (actors[i][10] == dirUp) {
							actors[i][10] = dirDown;
						} else {
							actors[i][10] = dirUp;
						}
					}
				}
			} else {
				if (actors[i][18] == 4) {
					// (move + 1) % 2 gives the other axis's parity: moving 0 or 2 yields 1 or 3,
					// and the clock's lowest bit picks which.
					actors[i][10] = (actors[i][8] + 1) % 2
							+ 2 * (int) (System.currentTimeMillis() % 2);
				} else {
					if (actors[i][18] == 5) {
						// Reverses the facing: 0 and 2 swap through 2 - f, and 1 and 3 swap
						// through 4 - f.
						actors[i][10] = (actors[i][9] % 2 == 0) ? (2 - actors[i][9])
								: (4 - actors[i][9]);
					} else {
						actors[i][18] = 1;
						actors[i][8] = dirNone;
						blockedAhead = false;
					}
				}
			}
		}
		// An exact diagonal overrides all of the above with a random axis toward the player.
		if (abs(ec - ac) == abs(er - ar)) {
			if (random.nextInt() % 2 == 0) {
				actors[i][10] = (ec > ac) ? dirLeft : dirRight;
			} else {
				actors[i][10] = (er > ar) ? dirDown : dirUp;
			}
		}
	}

	/**
	 * Converts a pixel rectangle to tiles inset 8 px and swaps oldTileType for newTileType in
	 * those cells; other values are kept. posX 40 with width 16 touches only column 3. Nothing
	 * happens when the top-left corner lies outside the map.
	 */
	private void replaceTile(int posX, int posY, int w, int h, int oldTileType,
			int newTileType) {
		this.host.errorCode = 217;
		if (posX >= 0 && posX < mapPixelWidth && posY >= 0
				&& posY < mapPixelHeight) {
			int startCol = (posX + 8) / tileWidth;
			int endCol = (posX + w - 8) / tileWidth;
			int startRow = (posY + 8) / tileHeight;
			int endRow = (posY + h - 8) / tileHeight;
			for (int c = startCol; c <= endCol; c++) {
				for (int r = startRow; r <= endRow; r++) {
					if (grid[c + 1][r + 1] == oldTileType) {
						grid[c + 1][r + 1] = newTileType;
					}
				}
			}
		}
	}

	private void updateEnemies() {
		this.host.errorCode = 201;
		for (int i = 0; i < actorCount; i++) {
			// Only actors flagged active by drawEnemies (on screen and alive) think and move.
			if (actors[i][18] >= 1) {

				if (actors[i][2] != spriteMedic) {
					// Column 21 is the step counter for enemies but the refill interval for the
					// medic, so the medic's is left alone.
					actors[i][21]++;
				}

				if (actors[i][13] != 0) {

					// An actor re-plans only after finishing a tile. Speed 0 (the medic) re-plans
					// every tick and never moves.
					if (actors[i][21] >= 256 / actors[i][13]) {
						actors[i][21] = 0;
						moveEnemy(i);
					}
				} else {
					moveEnemy(i);
				}

				// Moving actors release their footprint (-2 to -1) before stepping and claim it
				// again afterwards, so they block each other and the player but not themselves.
				// Scout, flying dragon and guardian (40, 54, 66) never occupy the grid.
				if (actors[i][8] <= dirRight) {
					if (actors[i][2] != spriteScout && actors[i][2] != spriteFlyingDragon
							&& actors[i][2] != spriteGuardian) {
						replaceTile((actors[i][0] >> 4) + 8 - actors[i][11]
								/ 2, (actors[i][1] >> 4) + 8 - actors[i][12]
								/ 2, actors[i][11], actors[i][12], -2, -1);
					}
					if (actors[i][13] != 0) {
						switch (actors[i][8]) {
						case dirDown:
							if (actors[i][21] == 0) {
								// The first step after a re-plan takes the remainder, 256 - step ×
								// (256 / step - 1), so integer division leaves no drift.
								actors[i][1] -= 256
										- actors[i][13]
										* (256 / actors[i][13] - 1);
							} else {
								actors[i][1] -= actors[i][13];
							}
							break;
						case dirLeft:
							if (actors[i][21] == 0) {
								actors[i][0] -= 256
										- actors[i][13]
										* (256 / actors[i][13] - 1);
							} else {
								actors[i][0] -= actors[i][13];
							}
							break;
						case dirUp:
							if (actors[i][21] == 0) {
								actors[i][1] += 256
										- actors[i][13]
										* (256 / actors[i][13] - 1);
							} else {
								actors[i][1] += actors[i][13];
							}
							break;
						case dirRight:
							if (actors[i][21] == 0) {
								actors[i][0] += 256
										- actors[i][13]
										* (256 / actors[i][13] - 1);
							} else {
								actors[i][0] += actors[i][13];
							}
							break;
						}
					}
					if (actors[i][2] != spriteScout && actors[i][2] != spriteFlyingDragon
							&& actors[i][2] != spriteGuardian) {
						replaceTile((actors[i][0] >> 4) + 8 - actors[i][11]
								/ 2, (actors[i][1] >> 4) + 8 - actors[i][12]
								/ 2, actors[i][11], actors[i][12], -1, -2);
					}
				} else {
					// Standing actors count up in column 19 and fire, or heal for the medic, when
					// the count reaches 12 minus the rate.
					if (actors[i][8] == dirAttack) {
						actors[i][19]++;
						// Fires when the fire counter reaches 12 - rate, so rate 5 fires every 7
						// standing ticks. The medic's rate of 50 makes this hold every tick, giving
						// 1 energy for 3 charge.
						if (actors[i][19] >= 12 - actors[i][20]) {
							if (actors[i][2] == spriteMedic) {
								// The medic transfers energy only while the player is alive and
								// below max and it holds at least 3 charge.
								if (energy < maxEnergy && gameState != -1
										&& actors[i][14] > 2) {
									actors[i][19] = 0;
									actors[i][14] -= 3;
									energy++;
								}
							} else {
								actors[i][19] = 0;
								spawnEnemyBullet(i);
							}
						}
					}
				}
				if (actors[i][2] == spriteMedic) {
					actors[i][17]++;
					if (actors[i][17] >= actors[i][21]) {
						actors[i][17] = 0;
						actors[i][14] += 4;
						if (actors[i][14] >= actors[i][20]) {
							actors[i][14] = actors[i][20];
						}
					}
				}
			}
		}
	}

	/**
	 * Fills the first bullet slot with negative life, starting at the actor's centre in map
	 * pixels. A slot held at life 0 by a stunning skull is not reused.
	 */
	private void spawnEnemyBullet(int i) {
		int speed = 4;
		for (int f = 0; f < effects.length; f++) {
			if (effects[f][3] < 0) {
				effects[f][2] = actors[i][17];
				effects[f][0] = (actors[i][0] >> 4) + 8;
				effects[f][1] = (actors[i][1] >> 4) + 8;
				effects[f][7] = 0;
				switch (actors[i][2]) {
				// The drone shares the medic's bullet with sprite -1, which drawBombs never draws.
				case spriteDrone:

				case spriteMedic:
					effects[f][8] = 0;
					effects[f][6] = -1;
					break;
				case spriteScout:
					effects[f][6] = spriteScoutShot;
					effects[f][8] = 0;
					speed = 6;
					break;
				case spriteDragoon:
					effects[f][6] = spriteDragoonShot;
					effects[f][8] = 0;
					speed = 6;
					break;
				case spriteFlyingDragon:
					effects[f][6] = spriteFlyingDragonShot;
					effects[f][8] = 2;
					break;
				case spriteLightArchon:
					effects[f][6] = spriteLightArchonShot;
					effects[f][8] = 1;
					break;
				case spriteDarkArchon:
					// nextInt() % 10 equals 1 for about one value in twenty, so a dark archon
					// fires a skull about once in twenty shots.
					if (random.nextInt() % 10 == 1) {
						effects[f][6] = -2;
						effects[f][8] = 0;
						effects[f][2] = 0;
					} else {
						effects[f][6] = spriteDarkArchonShot;
						effects[f][8] = 1;
					}
					break;
				case spriteGuardian:
					speed = 8;
					effects[f][6] = spriteGuardianShot;
					effects[f][8] = 0;
					break;
				}
				// Life is chosen so the bullet travels the attack range: range 1 at speed 4 gives
				// 16 / 4 = 4 ticks, and a guardian's range 5 at speed 8 gives 80 / 8 = 10.
				effects[f][3] = (tileWidth * actors[i][6]) / speed;
				// Same convention as actor movement: facing 0 moves toward smaller y.
				switch (actors[i][9]) {
				case dirDown:
					effects[f][4] = 0;
					effects[f][5] = -speed;
					break;
				case dirLeft:
					effects[f][4] = -speed;
					effects[f][5] = 0;
					break;
				case dirUp:
					effects[f][4] = 0;
					effects[f][5] = speed;
					break;
				case dirRight:
					effects[f][4] = speed;
					effects[f][5] = 0;
					break;
				}
				effects[f][9] = actors[i][9];
				f = effects.length;
			}
		}
	}

	/**
	 * Draws each living on-screen actor centred at its position plus 8 px, advances its animation,
	 * and sets its active flag: 1 when visible, 0 when off screen or dead.
	 */
	public void drawEnemies(Graphics g) {
		this.host.errorCode = 209;
		int dir = -1;
		int type = 0;
		for (int i = 0; i < actorCount; i++) {
			if (actors[i][3] > 0
					&& (actors[i][0] >> 4) - (scrollX) > (-actors[i][11])
					&& (actors[i][0] >> 4) - (scrollX) < screenWidth
					&& (actors[i][1] >> 4) - (scrollY) > (-actors[i][12])
					&& (actors[i][1] >> 4) - (scrollY) < screenHeight) {
				if (actors[i][18] == 0) {
					actors[i][18] = 1;
				}

				actors[i][15]++;

				// The frame advances when the counter reaches 8 minus the rate, so a drone at rate
				// 7 steps every paint and a guardian at rate 2 every 6.
				if (actors[i][15] >= 8 - actors[i][16]) {
					actors[i][4]++;
					actors[i][15] = 0;
					if (actors[i][4] > actors[i][5]) {
						actors[i][4] = 0;
					}
				}

				// Moving actors are drawn by move direction, standing ones by facing. Dragoons use a
				// frame set 2 further on while standing.
				if (actors[i][8] <= dirRight) {
					dir = actors[i][8];
					type = 0;
				} else {
					dir = actors[i][9];
					type = 2;
				}
				if (actors[i][2] == spriteDragoon) {
					g.drawImage(spriteSheet[actors[i][2] + type
							+ actors[i][4]], (actors[i][0] >> 4) - scrollX
							+ 8, (actors[i][1] >> 4) - scrollY + 8, 3);
				} else if (actors[i][2] != spriteDarkArchon
						&& actors[i][2] != spriteLightArchon) {
					// Direction offsets into the sheet: 0 uses base, 1 base + 6, 2 base + 4, 3
					// base + 2, each plus the animation frame. Scouts add an offset sprite while
					// moving and alternating 48/49 frames while attacking.
					switch (dir) {
					case 0:
						if (actors[i][2] == spriteScout
								&& actors[i][8] <= dirRight) {
							g.drawImage(spriteSheet[actors[i][2] + 1],
									(actors[i][0] >> 4) - scrollX + 7,
									(actors[i][1] >> 4) - scrollY + 31,
									1 | Graphics.BOTTOM);
						}
						g.drawImage(spriteSheet[actors[i][2]
								+ actors[i][4] + dir], (actors[i][0] >> 4)
								- scrollX + 8, (actors[i][1] >> 4)
								- scrollY + 8, 3);
						if (actors[i][2] == spriteScout
								&& actors[i][8] == dirAttack) {
							g.drawImage(spriteSheet[spriteExplosion
									+ tick % 2], (actors[i][0] >> 4)
									- scrollX + 8, (actors[i][1] >> 4)
									- scrollY + 8 - 11, 1 | Graphics.BOTTOM);
						}
						break;
					case 1:
						if (actors[i][2] == spriteScout
								&& actors[i][8] <= dirRight) {
							g.drawImage(spriteSheet[actors[i][2] + 7],
									(actors[i][0] >> 4) - scrollX + 23,
									(actors[i][1] >> 4) - scrollY + 7,
									4 | Graphics.BOTTOM);
						}
						g.drawImage(spriteSheet[actors[i][2] + 6
								+ actors[i][4]], (actors[i][0] >> 4)
								- scrollX + 8, (actors[i][1] >> 4)
								- scrollY + 8, 3);
						if (actors[i][2] == spriteScout
								&& actors[i][8] == dirAttack) {
							g.drawImage(spriteSheet[spriteExplosion
									+ tick % 2], (actors[i][0] >> 4)
									- scrollX + 8 - 15, (actors[i][1] >> 4)
									- scrollY + 8, 1 | Graphics.BOTTOM);
						}
						break;
					case 2:
						if (actors[i][2] == spriteScout
								&& actors[i][8] <= dirRight) {
							g.drawImage(spriteSheet[actors[i][2] + 5],
									(actors[i][0] >> 4) - scrollX + 7,
									(actors[i][1] >> 4) - scrollY - 5,
									1 | Graphics.BOTTOM);
						}
						g.drawImage(spriteSheet[actors[i][2] + 4
								+ actors[i][4]], (actors[i][0] >> 4)
								- scrollX + 8, (actors[i][1] >> 4)
								- scrollY + 8, 3);
						if (actors[i][2] == spriteScout
								&& actors[i][8] == dirAttack) {
							g.drawImage(spriteSheet[spriteExplosion
									+ tick % 2], (actors[i][0] >> 4)
									- scrollX + 8, (actors[i][1] >> 4)
									- scrollY + 8 + 17, 1 | Graphics.BOTTOM);
						}
						break;
					case 3:
						if (actors[i][2] == spriteScout
								&& actors[i][8] <= dirRight) {
							g.drawImage(spriteSheet[actors[i][2] + 3],
									(actors[i][0] >> 4) - scrollX - 14,
									(actors[i][1] >> 4) - scrollY + 7,
									4 | Graphics.BOTTOM);
						}
						g.drawImage(spriteSheet[actors[i][2] + 2
								+ actors[i][4]], (actors[i][0] >> 4)
								- scrollX + 8, (actors[i][1] >> 4)
								- scrollY + 8, 3);
						if (actors[i][2] == spriteScout
								&& actors[i][8] == dirAttack) {
							g.drawImage(spriteSheet[spriteExplosion
									+ tick % 2], (actors[i][0] >> 4)
									- scrollX + 8 + 13,
									(actors[i][1] >> 4) - scrollY + 8,
									1 | Graphics.BOTTOM);
						}
						break;
					}
				} else {
					// Archons and any type other than the dragoon use base + frame with no
					// direction offset.
					g.drawImage(spriteSheet[actors[i][2] + actors[i][4]],
							(actors[i][0] >> 4) - scrollX + 8,
							(actors[i][1] >> 4) - scrollY + 8, 3);
				}
			} else {

				actors[i][18] = 0;
			}
		}
	}

	/**
	 * Draws a 30 × 27 minimap in the HUD's bottom-left corner: the player dot is yellow while
	 * firing and red otherwise, with a pulsing ring, plus a dot for each living actor.
	 */
	private void drawRadar(Graphics g) {
		if (firing) {
			g.setColor(16776960);
		} else {
			g.setColor(16711680);
		}

		int posX = 0;
		int posY = 0;
		int radarWidth = 30;
		int radarHeight = 27;
		// Scales map pixels to radar pixels: at x 320 on a 640 px map, posX is 320 × 30 / 640 =
		// 15.
		posX = ((scrollX + playerX) * radarWidth) / mapPixelWidth;
		posY = ((scrollY + playerY) * radarHeight) / mapPixelHeight;
		g.fillRect(0 + posX, screenHeight - 31 + 5 + posY, 1, 1);
		g.setClip(0, screenHeight - 31 + 5, radarWidth, radarHeight);
		// On half of each 10 ticks, a full circle of radius tick % 5 pulses around the player dot.
		if (tick % 10 >= 5) {
			g.drawArc(0 + posX - tick % 5, screenHeight - 31 + 5 + posY - tick
					% 5, (tick % 5) * 2, (tick % 5) * 2, 360, 360);
		}
		for (int i = 0; i < actorCount; i++) {
			if (actors[i][3] > 0) {
				// Types from 32 up show green; the medic (24) shows blue.
				if (actors[i][2] >= spriteDroneAlt) {
					g.setColor(65280);
				} else {
					g.setColor(255);
				}
				g.fillRect((actors[i][0] >> 4) * radarWidth / mapPixelWidth,
						(actors[i][1] >> 4) * radarHeight / mapPixelHeight
								+ screenHeight - 31 + 5, 1, 1);
			}
		}
		// The clip returns to the full screen so later drawing is not confined to the radar.
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	public void setSoundOn(boolean soundOn) {
		this.soundOn = soundOn;
	}

	private int abs(int num) {
		return (num < 0) ? -num : num;
	}

	public void setGraphics(Graphics g) {
		this.graphics = g;
	}

	/**
	 * While true, bullet hits cost no energy, but skulls still stun and flames still show.
	 */
	public void setInvulnerable(boolean paused) {
		this.invulnerable = paused;
	}

	/**
	 * Keeps maxEnergy and bombBasePower so level rewards carry over, and refills energy to maxEnergy.
	 */
	public void reset() {
		// Nulls every per-level array, so loadLevel must allocate them again before any update or
		// paint.
		this.host.errorCode = 213;
		actors = null;
		grid = null;
		spawnData = null;
		bombs = null;
		effects = null;
		explosions = null;

		kills = 0;
		energy = maxEnergy;
		bombPower = bombBasePower;
		fireCounter = 0;
		fireDelay = 4;
		firing = false;
		unusedFlag = false;
		unusedCounter = 0;
		powerUp = false;
		facing = dirSlide;
		medicCount = 0;
		requiredCount = 0;
		healing = false;
		hurtTimer = 0;
		bombSprite = 32;
		gameState = stateNone;
		invulnerable = false;
		// Ten updates pass between a win or loss and the host state change.
		stateTimer = 10;
		bonusLeft = 4;
	}
}
