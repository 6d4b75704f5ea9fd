/*
 * Checks the finer rules behind the jobs, each reached from play or the menu through Phone's
 * helpers: pause-cursor wrapping, the level-win conditions, the continue screen's no choice, the
 * cheat code, the energy boost, the medic refill, every way to quit, and hiding a screen. Private
 * world fields are set by reflection to reach each case quickly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;

/** The rules the jobs rest on: cursors, winning, losing, the cheat, the boost, the medic, quitting and hiding. */
public class RulesTest extends Phone {

  @Test
  public void pauseCursorWrapsWithArrowsAndDigits() throws Exception {
    play();
    press(SOFT_LEFT);
    waitState(700);
    press(UP);
    // The pause screen has five items, 0 to 4. UP and key 2 move up and DOWN and key 8 move down,
    // and all of them wrap at both ends.
    assertEquals(4, canvas.menuCursor);
    press(56);
    assertEquals(0, canvas.menuCursor);
    press(50);
    assertEquals(4, canvas.menuCursor);
    press(DOWN);
    assertEquals(0, canvas.menuCursor);
  }

  @Test
  public void typeFiveFallsWithItsDarkArchonAndTypeSevenWithItsLastLightArchon() throws Exception {
    play();
    BombGame world = level(5);
    // Level 5 is won by downing only its type-64 actors while a type-32 actor still has hit
    // points. Level 6 then starts with maxEnergy 22 and bombBasePower 3.
    shootDown(world, actorsOf(world, 64));
    waitState(60);
    assertTrue(world.actors[actorsOf(world, 32)[0]][3] > 0);
    assertEquals(22, num(world, "maxEnergy"));
    assertEquals(3, num(world, "bombBasePower"));
    level(7);
    int[] lightArchons = actorsOf(world, 62);
    shootDown(world, lightArchons[0]);
    int tick = num(world, "tick");
    // With one of the two type-62 actors down, play (state 300) goes on for more than 15 ticks.
    // Only the second one ends the level.
    waitFor("the win delay to pass", () -> num(world, "tick") > tick + 15);
    assertEquals(300, canvas.state);
    shootDown(world, lightArchons[1]);
    waitState(60);
    assertTrue(world.actors[actorsOf(world, 32)[0]][3] > 0);
  }

  @Test
  public void noAfterDeathReturnsToMenuAndUnloadsTheLevel() throws Exception {
    BombGame world = play();
    dieInLevelOne(world);
    // Key 8 moves the continue choice to no, and key 5 confirms it, which returns to the menu and
    // sets actors and level to null.
    press(56);
    press(53);
    waitState(600);
    assertNull(world.actors);
    assertNull(get(world, "level"));
  }

  @Test
  public void cheatNeedsAllSevenDigitsThenBlocksDamageForTheLevel() throws Exception {
    BombGame world = play();
    press(SOFT_LEFT);
    waitState(700);
    // Six right digits and a wrong seventh leave the cheat off. The two 8s also move the pause
    // cursor to item 2, so two UPs come back to item 0, resume.
    for (char digit : "9883443".toCharArray()) {
      press(digit);
    }
    assertFalse(canvas.cheatActive);
    assertFalse(flag(world, "invulnerable"));
    press(UP);
    press(UP);
    press(SELECT);
    waitState(300);
    press(SOFT_LEFT);
    waitState(700);
    for (char digit : "9883444".toCharArray()) {
      press(digit);
    }
    assertTrue(canvas.cheatActive);
    press(UP);
    press(UP);
    press(SELECT);
    waitState(300);
    set(world, "energy", 2);
    int drone = actorsOf(world, 32)[0];
    int tick = num(world, "tick");
    waitFor("a few shots", () -> {
      place(world, drone, 1, 0);
      return num(world, "tick") > tick + 40;
    });
    assertEquals(2, num(world, "energy"));
    assertEquals(300, canvas.state);
  }

  @Test
  public void boostCostsFiveNeedsMoreThanFiveAndComesFourTimes() throws Exception {
    BombGame world = play();
    world.setInvulnerable(true);
    set(world, "energy", 5);
    // A boost needs more than 5 energy, so with exactly 5 it does not start.
    press(48);
    assertFalse(flag(world, "powerUp"));
    for (int boost = 0; boost < 5; boost++) {
      set(world, "energy", 20);
      press(48);
      // Each of the first four boosts costs 5 energy (20 to 15), and a second press while one is
      // active costs nothing. The fifth attempt leaves 20 and no boost.
      assertEquals(boost < 4 ? 15 : 20, num(world, "energy"));
      assertEquals(boost < 4, flag(world, "powerUp"));
      press(48);
      assertEquals(boost < 4 ? 15 : 20, num(world, "energy"));
      set(world, "powerTimer", 0);
      waitFor("the boost to end", () -> !flag(world, "powerUp"));
    }
  }

  @Test
  public void medicRefillsEnergyWhileThePlayerStandsBesideIt() throws Exception {
    BombGame world = play();
    world.setInvulnerable(true);
    int medic = actorsOf(world, 24)[0];
    ((TileMap) get(world, "level")).setCursor((world.actors[medic][0] >> 8) * 16 - 16, (world.actors[medic][1] >> 8) * 16);
    set(world, "energy", 10);
    waitFor("the refill", () -> flag(world, "healing"));
    waitFor("full energy", () -> num(world, "energy") == 20);
    assertTrue(world.actors[medic][14] < 50);
  }

  @Test
  public void quitFromTheMenuItemTheMenuSoftKeyAndThePauseItem() throws Exception {
    menu();
    // Menu choice 5 quits, and so does the menu's left soft key. In pause, UP from item 0 reaches
    // item 4, which quits too.
    press(LEFT);
    press(SELECT);
    waitFor("quit from the menu item", this::destroyed);
    // start() launches a new MIDlet, so menu() works again after the previous one was destroyed.
    menu();
    press(SOFT_LEFT);
    waitFor("quit from the menu soft key", this::destroyed);
    play();
    press(SOFT_LEFT);
    waitState(700);
    press(UP);
    press(SELECT);
    waitFor("quit from pause", this::destroyed);
  }

  @Test
  public void hidingAnotherScreenKeepsItAndResumesItsMusic() throws Exception {
    unitList();
    Player player = (Player) get(canvas.player, "player");
    Display.getDisplay(midlet).setCurrent(new Form("call"));
    waitFor("the music to stop", () -> player.getState() == Player.PREFETCHED);
    Display.getDisplay(midlet).setCurrent(canvas);
    waitFor("the music to resume", () -> player.getState() == Player.STARTED);
    // Unlike play, the unit list stays in its own state 90 while hidden and resumes its music when
    // it is shown again.
    assertEquals(90, canvas.state);
  }
}
