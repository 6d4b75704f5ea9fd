/*
 * Loads every level map by calling the canvas's private resetLevel through reflection while the
 * menu is shown, then checks the resulting world. Each grid is the map size plus a one-tile
 * border, and the start tile must be empty.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/** The eight level maps, loaded through BombGame.loadLevel as GameCanvas.resetLevel does. */
public class MapTest extends Phone {

  @Test
  public void everyMapLoadsInsideItsBoundsWithEnemiesAndAFreeStart() throws Exception {
    menu();
    BombGame world = world();
    Method resetLevel = GameCanvas.class.getDeclaredMethod("resetLevel");
    resetLevel.setAccessible(true);
    // Width and height of each map in tiles, with index n being level n+1.
    int[][] sizes = { { 16, 16 }, { 24, 14 }, { 24, 24 }, { 14, 14 }, { 24, 24 }, { 16, 16 }, { 32, 32 }, { 16, 16 } };
    int[] startRows = { 0, 1, 3, 4, 2, 1, 2, 1 };
    String known = " 24 32 40 50 54 62 64 66 ";
    for (int n = 0; n < 8; n++) {
      canvas.levelIndex = n;
      resetLevel.invoke(canvas);
      int width = sizes[n][0];
      int height = sizes[n][1];
      // The border adds two columns and two rows, so map tile (x,y) sits at grid[x+1][y+1].
      assertEquals(width + 2, world.grid.length);
      assertEquals(height + 2, world.grid[0].length);
      // The player starts in column 0 at row startRows[n]; an empty tile holds -1.
      assertEquals("start of map " + (n + 1), -1, world.grid[1][startRows[n] + 1]);
      assertTrue(world.actors.length >= 4);
      int enemies = 0;
      for (int[] actor : world.actors) {
        assertTrue(known.contains(" " + actor[2] + " "));
        // Actor coordinates shifted right by 8 give the tile.
        assertTrue(actor[0] >> 8 < width && actor[1] >> 8 < height && actor[0] >= 0 && actor[1] >= 0);
        assertEquals(16, actor[11]);
        if (actor[2] != 24) {
          enemies++;
        }
      }
      assertTrue(enemies > 0);
      // Only level 7 needs requiredCount 2; every other level needs 0.
      assertEquals(n == 6 ? 2 : 0, num(world, "requiredCount"));
      assertTrue(n != 4 || actorsOf(world, 64).length > 0);
    }
    canvas.levelIndex = 0;
    resetLevel.invoke(canvas);
    assertEquals(4, world.actors.length);
    // Map object (4,8) shows up at grid (5,9) because of the border offset; the border cell (0,0)
    // is 1.
    assertEquals(1, world.grid[5][9]);
    assertEquals(1, ((int[][]) get(get(world, "level"), "objectMap"))[4][8]);
    assertEquals(1, world.grid[0][0]);
  }
}
