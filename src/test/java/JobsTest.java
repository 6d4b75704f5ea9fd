/*
 * Plays the game in the headless emulator from start-up to quitting, with one test for each player
 * job. Each test starts a new run through Phone's helpers (menu, briefing, play, level), sends
 * keys and then polls the canvas's numeric state until the expected screen is reached. Private
 * fields of the canvas, the world and the record store are read by reflection, and some are
 * written to skip timed parts. Each test therefore depends on those field names and state numbers.
 * Phone's @After quit destroys any MIDlet a test leaves running.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** One test a job of ../shared/JOBS.md, each as a player reaches it. */
public class JobsTest extends Phone {

  @Test
  public void startRunsSplashLogoAndPictureIntoTheMenu() throws Exception {
    start(true);
    // The frame counter passing 12 in state 0 is the point where the slogan image is expected to
    // exist.
    waitFor("the slogan revealed", () -> canvas.state == 0 && canvas.frameCounter > 12);
    assertNotNull(get(canvas, "sloganImage"));
    waitState(100);
    // No key is pressed here, so the picture in state 150 runs its full time, unlike menu(), which
    // skips it with key 5.
    waitState(150);
    long picture = System.currentTimeMillis();
    assertNotNull(get(canvas, "flashImage"));
    waitState(600);
    // The picture must stay up at least 2000 ms before the menu (state 600) appears on its own.
    assertTrue(System.currentTimeMillis() - picture >= 2000);
    for (Image sprite : world().spriteSheet) {
      assertNotNull(sprite);
    }
    // Passing false means the store is not created, so the first start on a deleted save must have
    // written it, with three records.
    RecordStore store = RecordStore.openRecordStore("SCren", false);
    assertEquals(3, store.getNumRecords());
    assertArrayEquals(new byte[] { 6, 15, 11, 0, 24, 4, 17, 0, 0 }, store.getRecord(1));
    assertEquals(130, store.getRecord(2).length);
    // Record 3 holds one byte, 1 while sound is on; the next test sees it become 0 after the star
    // key.
    assertArrayEquals(new byte[] { 1 }, store.getRecord(3));
    store.closeRecordStore();
    assertEquals(6, ((int[]) get(canvas, "unlockedLevels"))[0]);
    assertTrue(flag(canvas, "soundOn"));
  }

  @Test
  public void menuCyclesBothWaysAndWrapsAround() throws Exception {
    menu();
    press(LEFT);
    // LEFT from choice 0 wraps to 5 and RIGHT wraps back to 0; choice 1 then opens the settings
    // screen, state 500.
    assertEquals(5, num(canvas, "choiceIndex"));
    press(RIGHT);
    assertEquals(0, num(canvas, "choiceIndex"));
    press(RIGHT);
    press(SELECT);
    waitState(500);
  }

  @Test
  public void newGameLoadsThenTellsTheStoryWithMusic() throws Exception {
    menu();
    press(SELECT);
    waitState(40);
    for (Image sprite : world().tileSprites) {
      assertNotNull(sprite);
    }
    // SELECT on choice 0 starts a new game, whose story screen (state 40) plays track 0.
    assertEquals(0, canvas.currentTrack);
    assertTrue(canvas.musicPlaying);
    // The star key turns the music off and writes 0 into record 3 at once, with no other save
    // step.
    press(STAR);
    assertFalse(canvas.musicPlaying);
    RecordStore store = RecordStore.openRecordStore("SCren", false);
    assertArrayEquals(new byte[] { 0 }, store.getRecord(3));
    store.closeRecordStore();
    // Moving the frame counter to 260 lets the story end on its own timer instead of by a key,
    // leading to the briefing in state 70.
    canvas.frameCounter = 260;
    waitState(70);
  }

  @Test
  public void briefingShowsItsLinesThenStartsTheLevel() throws Exception {
    briefing();
    // dialogEnd reaching 2 marks the first line as shown; key 5 then moves dialogIndex from 0 to
    // 1.
    waitFor("the first line", () -> num(canvas, "dialogEnd") == 2);
    assertEquals(0, num(canvas, "dialogIndex"));
    press(53);
    assertEquals(1, num(canvas, "dialogIndex"));
    waitState(300);
    // The level starts in state 300 with a transition running and track 1 playing.
    assertTrue(canvas.transitionActive);
    assertEquals(1, canvas.currentTrack);
    assertTrue(canvas.musicPlaying);
    waitFor("the transition to end", () -> !canvas.transitionActive);
  }

  @Test
  public void playTurnsMovesAndFires() throws Exception {
    BombGame world = play();
    press(DOWN);
    // The first DOWN only turns the player: facing takes the keypad digit of the direction (DOWN
    // 8, key 9 gives 9, key 6 gives 6), and the position stays put. The second DOWN moves one
    // 16-pixel tile.
    assertEquals(8, num(world, "facing"));
    assertEquals(0, num(world, "playerY"));
    press(DOWN);
    waitFor("a tile down", () -> num(world, "playerY") == 16);
    press(57);
    assertEquals(9, num(world, "facing"));
    PrintStream out = System.out;
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    // Output is captured while the player fires and moves together, so the game's dropped-frame
    // message can be looked for afterwards.
    System.setOut(new PrintStream(log, true));
    try {
      // Key 5 is pressed without a release so that fire stays held while hold() keeps key 9 down,
      // moving from (0,16) to (16,32).
      canvas.keyPressed(53);
      waitFor("fire", () -> world.firing);
      hold(57, "a tile down and right while firing",
           () -> num(world, "playerX") == 16 && num(world, "playerY") == 32);
    }
    finally {
      // Restored in finally so that a timeout does not leave System.out captured for later tests.
      System.setOut(out);
    }
    assertFalse("a dropped frame: " + log, log.toString().contains("runpe"));
    waitFor("the move to end", () -> !flag(world, "keyHeld"));
    press(54);
    assertEquals(6, num(world, "facing"));
    int[][] bombs = (int[][]) get(world, "bombs");
    // Index 3 of a bomb slot is -1 when no shot is in flight, so both slots must be free before
    // the aimed shot.
    waitFor("the shots to end", () -> bombs[0][3] == -1 && bombs[1][3] == -1);
    int drone = actorsOf(world, 32)[0];
    // 99 hit points let one hit be seen as a drop below 99 without downing the drone.
    world.actors[drone][3] = 99;
    placeInFront(world, drone);
    hold(53, "a shot", () -> bombs[0][3] > -1);
    assertFalse(world.firing);
    waitFor("the hit", () -> {
      // Re-placed on every poll because the drone keeps moving away from the tile in front.
      placeInFront(world, drone);
      return world.actors[drone][3] < 99;
    });
    // Actor field 14 becomes 1 after the drone is hit.
    assertEquals("a drone hit gives chase", 1, world.actors[drone][14]);
    press(STAR);
    assertFalse(canvas.musicPlaying);
    // Star during play turns off both the canvas music and the world's sound.
    assertFalse(world.soundOn);
    press(SOFT_RIGHT);
    waitState(70);
  }

  @Test
  public void downingEveryEnemyCompletesTheLevel() throws Exception {
    BombGame world = play();
    // Type 0 selects every actor except the type-24 medic. Downing them all runs state 60, then
    // the briefing of level 2 (index 1).
    shootDown(world, actorsOf(world, 0));
    waitState(60);
    waitState(70);
    assertEquals(1, canvas.levelIndex);
    assertEquals(2, num(world, "mapType"));
    assertEquals(20, num(world, "maxEnergy"));
  }

  @Test
  public void winningLevelEightEndsWithTheEpilogue() throws Exception {
    play();
    // level(8) sets index 6 and state 60, so the game's own level-complete step moves on to index
    // 7.
    BombGame world = level(8);
    shootDown(world, actorsOf(world, 0));
    // Winning the last level goes to state 50 with track 9, not to a briefing.
    waitState(50);
    assertEquals(9, canvas.currentTrack);
    waitFor("the congratulations page", () -> canvas.frameCounter > 120);
    press(53);
    waitState(600);
  }

  @Test
  public void deathAsksToContinueAndYesRetries() throws Exception {
    BombGame world = play();
    dieInLevelOne(world);
    assertEquals(0, num(world, "energy"));
    press(RIGHT);
    // RIGHT moves the continue choice to no, and key 2 moves it back to yes, so SELECT retries
    // level 1 with full energy 20.
    assertFalse(flag(canvas, "yesSelected"));
    press(50);
    press(SELECT);
    waitState(70);
    assertEquals(0, canvas.levelIndex);
    assertEquals(20, num(world, "energy"));
  }

  @Test
  public void pauseResumesTogglesSoundHelpsAndReturnsToMenu() throws Exception {
    BombGame world = play();
    press(SOFT_LEFT);
    // The pause screen (700) stops the music, and SELECT on item 0 resumes play with the music.
    waitState(700);
    assertFalse(canvas.musicPlaying);
    press(SELECT);
    waitState(300);
    assertTrue(canvas.musicPlaying);
    press(SOFT_LEFT);
    // DOWN then SELECT on item 1 turns the sound off in both the canvas and the world.
    press(DOWN);
    press(SELECT);
    assertFalse(flag(canvas, "soundOn"));
    assertFalse(world.soundOn);
    // Two presses of key 8 move from item 1 to item 3, which opens help (state 80).
    press(56);
    press(56);
    press(SELECT);
    waitState(80);
    press(SOFT_LEFT);
    waitState(700);
    // The reopened pause screen starts at item 0 again, so two DOWNs reach item 2, the return to
    // the menu.
    press(DOWN);
    press(DOWN);
    press(SELECT);
    waitState(600);
  }

  @Test
  public void settingsSaveTheSoundChoiceForTheNextStart() throws Exception {
    menu();
    press(RIGHT);
    press(SELECT);
    waitState(500);
    // On the settings screen RIGHT turns the sound off, and the soft key saves it and goes back to
    // the menu.
    press(RIGHT);
    assertFalse(flag(canvas, "soundOn"));
    press(SOFT_LEFT);
    waitState(600);
    quit();
    // Restarting without deleting the save must read the sound choice back from the store.
    start(false);
    waitState(150);
    assertFalse(flag(canvas, "soundOn"));
  }

  @Test
  public void helpTurnsFivePages() throws Exception {
    menu();
    press(RIGHT);
    press(RIGHT);
    press(SELECT);
    waitState(80);
    for (int page = 0; page < 5; page++) {
      press(DOWN);
    }
    // Five DOWNs on five pages stop at page 4 instead of wrapping as the menus do.
    assertEquals(4, canvas.menuCursor);
    press(UP);
    assertEquals(3, canvas.menuCursor);
    press(SOFT_LEFT);
    waitState(600);
  }

  @Test
  public void unitListScrollsWithItsMusic() throws Exception {
    // LEFT three times from choice 0 selects choice 3, the unit list (state 90) with track 10.
    unitList();
    assertEquals(10, canvas.currentTrack);
    assertTrue(canvas.musicPlaying);
    waitFor("the list to scroll", () -> canvas.frameCounter > 20);
    canvas.frameCounter = 2600;
    press(DOWN);
    // The list's scroll position is kept in frameCounter, and DOWN moves it back.
    assertTrue(canvas.frameCounter < 2600);
    press(STAR);
    assertFalse(canvas.musicPlaying);
    press(STAR);
    assertTrue(canvas.musicPlaying);
    press(SOFT_LEFT);
    waitState(600);
    assertFalse(canvas.musicPlaying);
  }

  @Test
  public void creditsPageReturnsToMenu() throws Exception {
    menu();
    // Two LEFTs select choice 4, the credits page (state 99).
    press(LEFT);
    press(LEFT);
    press(SELECT);
    waitState(99);
    press(SOFT_LEFT);
    waitState(600);
  }

  @Test
  public void endQuitsFromPlay() throws Exception {
    play();
    // A raw keyPressed, because after END the MIDlet is gone and press() would wait for a key that
    // is never read.
    canvas.keyPressed(END);
    waitFor("the MIDlet destroyed", this::destroyed);
  }

  @Test
  public void hidingPlayParksItAndShowingOpensPause() throws Exception {
    play();
    Player player = (Player) get(canvas.player, "player");
    Display.getDisplay(midlet).setCurrent(new Form("call"));
    // Showing another screen over play moves the game to state 1000 and stops the player at
    // PREFETCHED. Showing the canvas again opens pause with the music still stopped.
    waitState(1000);
    assertEquals(Player.PREFETCHED, player.getState());
    Display.getDisplay(midlet).setCurrent(canvas);
    waitState(700);
    assertEquals(Player.PREFETCHED, player.getState());
  }

  @Test
  public void musicLoopsMidiAndReloadsWhenTheDeviceReturns() throws Exception {
    unitList();
    // An empty errorMessage means starting the music raised no error.
    assertEquals("", canvas.errorMessage);
    Player first = (Player) get(canvas.player, "player");
    assertEquals("audio/midi", first.getContentType());
    assertEquals(Player.STARTED, first.getState());
    assertEquals(-1, canvas.player.loopCount);
    // The emulator player's listener list, read by reflection, must hold the canvas's player
    // wrapper.
    Vector listeners = (Vector) get(first, "vListeners");
    assertTrue(listeners.contains(canvas.player));
    for (Object listener : listeners) {
      ((PlayerListener) listener).playerUpdate(first, PlayerListener.DEVICE_AVAILABLE, null);
    }
    Player second = (Player) get(canvas.player, "player");
    // DEVICE_AVAILABLE while the music plays makes the wrapper build a new player and start it.
    assertTrue(second != first);
    assertEquals(Player.STARTED, second.getState());
    press(SOFT_LEFT);
    waitState(600);
    canvas.player.playerUpdate(second, PlayerListener.DEVICE_AVAILABLE, null);
    // Once the menu has stopped the music, the same event keeps the old player and leaves it at
    // PREFETCHED.
    assertTrue(get(canvas.player, "player") == second);
    assertEquals(Player.PREFETCHED, second.getState());
  }
}
