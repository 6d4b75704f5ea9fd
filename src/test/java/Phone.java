import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts SCrenMID in the headless emulator as its window starts it, sends keys through the
 * canvas's keyPressed and keyReleased and reads the canvas, its world and RMS.
 */
public abstract class Phone {
  static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20, SOFT_LEFT = -21,
      SOFT_RIGHT = -22, END = -10, STAR = 42;

  GameCanvas canvas;

  MIDlet midlet;

  /** Starts the game, on a new save when fresh, and waits for its canvas. */
  void start(boolean fresh) throws Exception {
    if (fresh) {
      new File(System.getProperty("user.home"), ".microemulator/suite-null/SCren.rs").delete();
    }
    Headless.main(new String[] { "--rms", "file", "--device", "scren/device.xml",
                                 "--appclassloader", "system", "SCrenMID" });
    waitFor("the canvas", () -> current() instanceof GameCanvas);
    midlet = MIDletBridge.getCurrentMIDlet();
    canvas = (GameCanvas) current();
  }

  /** A fresh start, the picture skipped by a key, at the main menu. */
  void menu() throws Exception {
    start(true);
    waitState(150);
    press(53);
    waitState(600);
  }

  /** The unit list, chosen from the menu. */
  void unitList() throws Exception {
    menu();
    press(LEFT);
    press(LEFT);
    press(LEFT);
    press(SELECT);
    waitState(90);
  }

  /** A new game from the menu, the story skipped, at the briefing of level 1. */
  void briefing() throws Exception {
    menu();
    press(SELECT);
    waitState(40);
    press(SOFT_RIGHT);
    waitState(70);
  }

  /** A new game from the menu, the story skipped, at play in level 1. */
  BombGame play() throws Exception {
    briefing();
    return briefingToPlay();
  }

  BombGame briefingToPlay() throws Exception {
    waitState(70);
    while (canvas.state == 70) {
      press(53);
    }
    waitState(300);
    return world();
  }

  /** Level n (1 to 8) through the game's own level-complete step. */
  BombGame level(int n) throws Exception {
    canvas.levelIndex = n - 2;
    canvas.frameCounter = 0;
    canvas.state = 60;
    return briefingToPlay();
  }

  static Object current() {
    MIDlet m = MIDletBridge.getCurrentMIDlet();
    return m == null ? null : Display.getDisplay(m).getCurrent();
  }

  boolean destroyed() {
    return MIDletBridge.getCurrentMIDlet() != midlet;
  }

  /** A key held until the game has read it once, then released. */
  void press(int key) {
    waitFor("input", () -> canvas.inputCooldown == 0);
    canvas.keyPressed(key);
    waitFor("key " + key, () -> !canvas.keyPending);
    canvas.keyReleased(key);
  }

  /** A key held until the condition holds. */
  void hold(int key, String what, BooleanSupplier until) {
    canvas.keyPressed(key);
    try {
      waitFor(what, until);
    }
    finally {
      canvas.keyReleased(key);
    }
  }

  void waitState(int state) {
    waitFor("state " + state, () -> canvas.state == state);
  }

  static void waitFor(String what, BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 15000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
      try {
        Thread.sleep(10);
      }
      catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }
  }

  BombGame world() {
    return (BombGame) get(canvas, "world");
  }

  /** Puts actor a on the given tile of the map. */
  static void place(BombGame world, int a, int tileX, int tileY) {
    world.actors[a][0] = tileX * 16 << 4;
    world.actors[a][1] = tileY * 16 << 4;
  }

  /** Puts actor a on the tile in front of the player, who faces right. */
  static void placeInFront(BombGame world, int a) {
    TileMap map = (TileMap) get(world, "level");
    place(world, a, (map.scrollX + map.cursorX) / 16 + 1, (map.scrollY + map.cursorY) / 16);
  }

  /** Holds the actors in front of the player (who faces right), at 1 hit point, and fires until they fall. */
  void shootDown(BombGame world, int... actors) {
    world.setInvulnerable(true);
    for (int a : actors) {
      world.actors[a][3] = 1;
    }
    hold(53, "the actors to fall", () -> {
      boolean down = true;
      for (int a : actors) {
        if (world.actors[a][3] > 0) {
          placeInFront(world, a);
          down = false;
        }
      }
      return down;
    });
  }

  /** Keeps a drone beside the player at 2 energy until its shot ends the game. */
  void dieInLevelOne(BombGame world) {
    set(world, "energy", 2);
    int drone = actorsOf(world, 32)[0];
    waitFor("the player to fall", () -> {
      place(world, drone, 1, 0);
      return canvas.state == 400;
    });
  }

  /** Indexes of the actors of the given type, or of every non-medic actor for type 0. */
  static int[] actorsOf(BombGame world, int type) {
    int[] found = new int[world.actors.length];
    int n = 0;
    for (int a = 0; a < world.actors.length; a++) {
      if (type == 0 ? world.actors[a][2] != 24 : world.actors[a][2] == type) {
        found[n++] = a;
      }
    }
    return java.util.Arrays.copyOf(found, n);
  }

  static Object get(Object o, String name) {
    try {
      return field(o, name).get(o);
    }
    catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    }
  }

  static int num(Object o, String name) {
    return ((Number) get(o, name)).intValue();
  }

  static boolean flag(Object o, String name) {
    return (Boolean) get(o, name);
  }

  static void set(Object o, String name, Object value) {
    try {
      field(o, name).set(o, value);
    }
    catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    }
  }

  private static Field field(Object o, String name) {
    try {
      Field f = o.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f;
    }
    catch (NoSuchFieldException e) {
      throw new RuntimeException(e);
    }
  }

  /** Ends a game left running: End quits, and 0 releases the loop's error wait. */
  @After
  public void quit() {
    if (canvas != null && !destroyed()) {
      canvas.keyPressed(END);
      canvas.keyPressed(48);
      waitFor("the game to quit", this::destroyed);
    }
  }
}
