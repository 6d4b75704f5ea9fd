import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Class for handling the loading and rendering of a Tile Map.
 * Manages the loading of the tile images, the map layout, the object layer
 * and the spawn points, and the scrolling of the map.
 */
public final class TileMap {
  /** The width of this tile map. */
  int                  width;

  /** The height of this tile map. */
  int                  height;

  int                  halfHeight;

  int                  halfWidth;

  private Image        backBuffer;

  private Graphics     backGraphics;

  /** The width of this tile map in pixels. */
  int                  mapPixelWidth;

  /** The height of this tile map in pixels. */
  int                  mapPixelHeight;

  /** The array of the images needed to display each tile. */
  Image[]              tileImages;

  Image                mapImage;

  /** The data array used for the layout of the tile map layer. */
  int[][]              tileMap;

  /** The data array used for the checking of objects on the map layer. */
  int[][]              objectMap;

  /** The array used for checking collision of the player and the map objects. */
  int[][]              collisionMap;

  int[][]              spawnData     = null;

  /** The current map that is being loaded. */
  int                  mapNumber     = 1;

  /** The number of rows that are on the map. */
  int                  rows          = 8;

  /** The number of cols that are on the map. */
  int                  columns       = 32;

  /** The width of each tile in pixels. */
  int                  tileSize      = 16;

  int                  tileHeight    = 16;

  /** The x scroll of the tile map. */
  public int           scrollX;

  /** The y scroll of the tile map. */
  public int           scrollY;

  /** The map cursor x. */
  public int           cursorX;

  /** The board cursor y. */
  public int           cursorY       = 10;

  // looping temps
  int                  tempRow       = 0;

  int                  tempCol       = 0;

  int                  tempX         = 0;

  int                  tempY         = 0;

  int                  tempTileX     = 0;

  int                  tempTileY     = 0;

  int                  tempIndex     = 0;

  int                  tempColIndex  = 0;

  /**
   * Constructor for the main TileMap class.
   */
  public TileMap() {

  }

  /**
   * Sets up the main variables needed by the class.
   * 
   * @param width the width of the tile map
   * @param height the height of the tile map
   * @param rows the number of rows on the map required
   * @param columns the number of columns on the map required
   * @param mapNumber the map that will be loaded
   * @param scrollX the x scroll value
   * @param scrollY the y scroll value
   */
  public void setup(int width,
                    int height,
                    int rows,
                    int columns,
                    int mapNumber,
                    int scrollX,
                    int scrollY) {

    this.width = width;
    this.height = height;
    // Rounds half the screen down to whole tiles, e.g. width 176 with 16-pixel tiles: 176 / 32 =
    // 5, times 16 gives 80.
    halfWidth = this.width / (tileSize * 2) * tileSize;
    halfHeight = this.height / (tileHeight * 2) * tileHeight;
    System.out.println(halfHeight);
    this.rows = rows;
    this.columns = columns;
    // The first map index runs along x and the second along y, so rows give the pixel width and
    // columns the pixel height.
    mapPixelWidth = tileSize * this.rows;
    mapPixelHeight = tileHeight * this.columns;
    this.scrollX = scrollX;
    this.scrollY = scrollY;
    this.mapNumber = mapNumber;

    //set up map arrays
    tileMap = null;
    tileMap = new int[rows][columns];
    objectMap = new int[rows][columns];
    // Two larger than the map so every map cell has a neighbour on each side; the outer ring stays
    // 1 and map cell (i, j) sits at (i + 1, j + 1).
    collisionMap = new int[rows + 2][columns + 2];

    // add in buffer zone, for coll. detection
    for (int i = 0; i < rows + 2; i++) {
      for (int j = 0; j < columns + 2; j++) {
        collisionMap[i][j] = 1;
      }
    }

    for (int i = 0; i < rows; i++) {
      for (int j = 0; j < columns; j++) {
        tileMap[i][j] = -1;
        objectMap[i][j] = -1;
        collisionMap[i + 1][j + 1] = -1;
      }
    }
  }

  public void resetTemps() {

    // looping temps
    tempRow = 0;
    tempCol = 0;
    tempX = 0;
    tempY = 0;
    tempTileX = 0;
    tempTileY = 0;
    tempIndex = 0;
    tempColIndex = 0;

  }

  public void releaseImages(int total, int totalImages, int totalMemory) {
    for (int i = 0; i < total; i++) {
      Graphics g = tileImages[i].getGraphics();
      tileImages[i] = null;

    }
  }

  /**
   * Draws the tile map to the graphics object passed in.
   * 
   * @param g the graphics object to draw to
   */
  public void paint(Graphics g) {
    try {
      g.setColor(0x000000);
      g.fillRect(0, 0, width, height);
      // draw all tiles inside map and around for edge smoothing
      // starts off left hand minus to smooth edge
      tempRow = -(scrollX % tileSize);
      tempCol = -(scrollY % tileHeight);
      tempTileX = (scrollX) / tileSize;
      tempTileY = (scrollY) / tileHeight;
      // starts from top and wraps to bottom
      tempColIndex = tempTileY;
      for (tempY = tempCol; tempY < height;
        tempY = tempY + tileHeight, tempColIndex++) {

        tempIndex = tempTileX;
        for (tempX = tempRow; tempX < width;
        tempX = tempX + tileSize, tempIndex++) {
          // A value of -1 marks an empty cell and is skipped; an index past the map edge throws
          // and the catch ends drawing for this frame.
          if (tileMap[tempIndex][tempColIndex] > -1) {
            g.drawImage(tileImages[tileMap[tempIndex][tempColIndex]], tempX,
                        tempY, 20);
          }
          // Object tiles are drawn after map tiles, so they appear on top in the same cell.
          if (objectMap[tempIndex][tempColIndex] > -1)
            g.drawImage(tileImages[objectMap[tempIndex][tempColIndex]],
                        tempX,
                        tempY, 20);

        }
      }
    }
    catch (Exception e) {
    }
  }

  /**
   * Loads the actual tile map layout and object map
   */
  public void loadMap() {

    byte[] coords = new byte[3];

    try {
      InputStream stream;

      // The resource is read as raw bytes, not decoded as an image: rows * columns tile bytes,
      // then object triples, then spawn points.
      stream = getClass().getResourceAsStream("/map" + mapNumber + ".png");
      DataInputStream ds = new DataInputStream(stream);

      for (int i = 0; i < rows; i++) {
        for (int j = 0; j < columns; j++) {
          // Bytes are signed, so stored values above 127 read back negative; -2 marks a cell with
          // no tile.
          coords[0] = ds.readByte();

          // check for unused tile (-2 = no tile)
          if (coords[0] != -2) {
            tileMap[i][j] = coords[0];
          }
          else {
            tileMap[i][j] = -1;
          }
        }
      }

      // start objects
      coords[0] = ds.readByte();

      // end tag of map file (-1)
      while (coords[0] != -1) {
        // Each object is a triple of id, first index, second index, ending at an id of -1; the id
        // also goes into the collision map at the shifted position.
        coords[1] = ds.readByte();
        coords[2] = ds.readByte();
        objectMap[coords[1]][coords[2]] = coords[0];
        collisionMap[coords[1] + 1][coords[2] + 1] = coords[0];
        coords[0] = ds.readByte();
      }
      // start spawn points 
      byte numberOfSpawnPoints = ds.readByte();
      spawnData = null;
      // The count byte is followed by count + 1 triples, so a count of 2 yields three spawn
      // entries.
      spawnData = new int[numberOfSpawnPoints + 1][3];
      for (int i = 0; i <= numberOfSpawnPoints; i++) {
        spawnData[i][0] = ds.readByte();
        spawnData[i][1] = ds.readByte();
        spawnData[i][2] = ds.readByte();
      }
      ds.close();
    }
    catch (Exception e) {
      System.out.println("MAP Error" + e);
      e.printStackTrace();
    }

  }

  /**
   * Loads the array that holds all of the tile image src.
   * load all tiles at once to save space and instantiation
   * 
   * @param total the total number of tiles
   */
  public void loadTiles(int total) {

    tileImages = null;
    tileImages = new Image[total];

    // need the size of each image for drawing when cut
    int[] images = { 264, 254, 258, 290, 287, 283, 283, 287, 287, 307, 284, 264,
                    268, 263, 275, 236, 245, 239, 263, 231, 272, 253, 265, 265,
                    279, 283, 339, 295, 290, 317, 326, 329, 258, 256, 279, 280,
                    288, 284, 307, 316, 316, 312, 314, 300, 308 };

    try {
      InputStream stream;

      byte[] buffer = new byte[12699];

      stream = getClass().getResourceAsStream("/mapsrc.png");
      DataInputStream ds = new DataInputStream(stream);

      // Reads a fixed number of bytes one at a time; past the end of the stream read() returns -1,
      // which is stored as byte -1.
      for (int i = 0; i < buffer.length; i++) {
        buffer[i] = (byte) ds.read();
      }

      stream.read(buffer);
      ds.close();

      int x = 0;
      for (int i = 0; i < images.length; i++) {
        // Each entry of images is the byte length of one encoded tile, stored back to back; x is
        // the running offset, e.g. the second tile starts at byte 264.
        tileImages[i] = Image.createImage(buffer, x, images[i]);

        x = x + images[i];
      }

    }
    catch (Exception e) {
      e.printStackTrace();
    }

  }

  public void setScroll(int x, int y) {
    scrollX = x;
    scrollY = y;

  }

  public void setCursor(int cursorX, int cursorY) {
    this.cursorX = cursorX;
    this.cursorY = cursorY;

  }

  public int[][] getSpawnData() {
    return spawnData;
  }

  /**
   * return the collision map to be used by
   * the logic class and player class; this tile map drops its own reference
   * 
   * @param c unused
   * @return the collision map
   */
  public int[][] takeCollisionMap(int[][] c) {
    // The tile map keeps no reference afterwards, so a second call returns null until setup runs
    // again.
    int[][] temp = collisionMap;
    collisionMap = null;
    return temp;

  }

  public void moveUp(int value) {

    // scroll the tile map up
    if (scrollY > 0 && cursorY <= halfHeight) {
      // The cursor stays at the middle row while the map scrolls; it only moves when the map is at
      // its start or end.
      scrollY -= value;
    }
    else
      if (scrollY <= 0 && cursorY <= halfHeight) {
        cursorY -= value;
        // The branch above can take scrollY below 0; this branch pins it back to 0.
        scrollY = 0;
      }
      else
        // move cursor to the end of the map
        if (mapPixelHeight - scrollY <= height && cursorY >= halfHeight) {

          cursorY -= value;
        }

    // make sure cursor doesnt leave map back
    if (cursorY < 0)
      cursorY = 0;
  }

  /**
   * Scrolls or moves the cursor forward.
   *
   */
  public void moveDown(int value, int spriteHeight) {

    // moving cursor or scrolling forward...
    if (mapPixelHeight - scrollY > height && cursorY >= halfHeight) {
      scrollY += value;
    }
    else
      if (mapPixelHeight - scrollY <= height && cursorY >= halfHeight) {
        // stop cursor leaving board
        if (cursorY + spriteHeight + value <= height - tileHeight) { // y + height + cursor speed
          // The sprite must stay clear of the last tile row: with height 208, tiles 16, sprite 16
          // and speed 4, the cursor moves only while cursorY is at most 172.
          cursorY += value;
        }
      }
      else
        // moving cursor
        if (scrollY <= 0 && cursorY <= halfHeight) {
          // stop cursor leaving board
          if (cursorY + spriteHeight + value <= height - tileHeight) { // y + height + cursor speed
            cursorY += value;
          }
          scrollY = 0;
        }
  }

  public void moveLeft(int value) {

    // scroll the tile map left
    if (scrollX > 0 && cursorX <= halfWidth) {

      // Same scheme as moveUp along x, using halfWidth and mapPixelWidth.
      scrollX -= value;
    }
    else
      if (scrollX <= 0 && cursorX <= halfWidth) {
        cursorX -= value;
        scrollX = 0;
      }
      else
        // move cursor to the end of the map
        if (mapPixelWidth - scrollX <= width && cursorX > halfWidth) {
          cursorX -= value;
        }

    // make sure cursor doesnt leave map back
    if (cursorX < 0)
      cursorX = 0;
  }

  /**
   * Scrolls the tile map forward.
   *
   */
  public void moveRight(int value, int spriteWidth) {

    // moving cursor or scrolling forward...
    if (mapPixelWidth - scrollX > width && cursorX >= halfWidth) {

      scrollX += value;
    }
    else
      if (mapPixelWidth - scrollX <= width && cursorX >= halfWidth) {
        // stop cursor leaving board
        if (cursorX + spriteWidth + value <= width + 1) { // x + width + cursor speed
          cursorX += value;
        }
      }
      else
        // moving cursor
        if (scrollX <= 0 && cursorX <= halfWidth) {
          // stop cursor leaving board
          if (cursorX + spriteWidth + value <= width + 1) { // x + width + cursor speed
            cursorX += value;
          }
          scrollX = 0;
        }
  }
}
