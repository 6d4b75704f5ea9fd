/*
 * Runs a MIDP game screen as a state machine keyed by the integer state. A worker thread started
 * by startThread loops in run at most once every 80 ms; each pass advances the current state's
 * timers and transitions and then repaints synchronously, while paint draws whatever that state
 * shows. Key events mostly record lastKey and the held and pending flags, and the loop then calls
 * handleInput on its own thread to move the menus and pass play keys to the BombGame world. The
 * usual path runs through splash and logo screens, the main menu, loading, the scrolling story, a
 * level briefing and play, then the pause, failure, level-complete or ending screens. Fields such
 * as frameCounter, textLine and textOffset are shared scratch that each state resets, and settings
 * and progress live in three records of the RecordStore named SCren.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so startThread can hand this object to a new Thread. All state updates and
 * input handling then happen in run, and that loop drives paint through repaint and
 * serviceRepaints.
 */
public final class GameCanvas extends Canvas implements Runnable {
   private Graphics screenGraphics;
   /**
    * Progress marker: loadImage sets it to 1 and handleInput sets it to 2. The error texts built
    * in paint and run append it after the state number, so a failure report shows which of those
    * steps ran last.
    */
   public int errorCode;
   /**
    * Text that paint's case 999 draws in red. The exception handlers in paint and run fill it with
    * the state, errorCode and exception text.
    */
   public String errorMessage = "";
   /**
    * State number that run switches to after an uncaught exception; paint's case 999 handles it.
    */
   final int quitState = 999;
   private byte[] buffer = new byte[11240];
   private Random random;
   /**
    * Milliseconds the last tick's work took. run sleeps for 80 minus this, so a tick that takes 30
    * ms is followed by a 50 ms sleep, and a tick over 80 ms gets no sleep.
    */
   private long frameTime;
   private int screenWidth;
   private int screenHeight;
   private final int menuCenterX;
   private final int menuCenterY;
   private final int stateSplash;
   private final int stateLogo;
   private final int stateFlash;
   private final int stateNewGame;
   private final int stateGame;
   private final int stateFail;
   private final int stateSettings;
   private final int stateMainMenu;
   private final int statePause;
   private final int stateSpecies;
   private final int stateCredits;
   private final int stateHelpMenu;
   private final int stateHelpText;
   private final int stateFinal;
   private final int stateComplete;
   private final int stateBriefing;
   private final int stateStory;
   /**
    * Positions in menuLabels. handleInput's state 600 branch compares choiceIndex with these, so
    * they must stay in the same order as the six labels.
    */
   private final int choiceStart;
   private final int choiceSettings;
   private final int choiceHelp;
   private final int choiceUnits;
   private final int choiceAbout;
   private final int choiceQuit;
   /**
    * Scrolled in state 40 by drawWrappedText at ten characters per line, with frameCounter as the
    * scroll offset in pixels.
    */
   String storyText;
   private final int accentColor;
   /**
    * Fill colour for the help, unit and main menu screens (states 80, 90 and 600).
    */
   private final int backgroundColor;
   /**
    * Width of one full-width character in the current font. initResources replaces the default of
    * 12 with a measured value, and many labels are centred with it; for example, a four-character
    * title goes at (176 - 4 * 12) >> 1 = 64.
    */
   private int charWidth;
   /**
    * Font height in pixels, also measured in initResources. Text rows, boxes and the bottom
    * soft-key labels are laid out in steps of it.
    */
   private int lineHeight;
   /**
    * The phone's key codes that keyPressed and handleInput compare with; they use 42 for '*' and
    * 48 to 57 for the digits.
    */
   private final byte keySelect;
   private final byte keyBack;
   private final byte keyExit;
   private final byte keyFire;
   private final byte keyLeft;
   private final byte keyRight;
   private final byte keyDown;
   private final byte keyUp;
   private final byte keyOther;
   /**
    * Owner whose exitApp run calls once its loop ends.
    */
   private SCrenMID midlet;
   /**
    * Game world that loads levels, updates and draws play in state 300, and receives key presses
    * and releases. paint and handleInput also reach into its spriteSheet, tileSprites and actors
    * arrays.
    */
   private BombGame world;
   private Thread gameThread;
   private Font font;
   private RecordStore recordStore;
   /**
    * Created at the end of initResources. playMusic and stopMusic call it, so they must not run
    * before state 100 has finished loading.
    */
   SoundPlayer player;
   /**
    * Track last loaded into player. Starting at -1 means the first playMusic call loads a file,
    * and later calls with the same number only request playback again.
    */
   int currentTrack;
   /**
    * Whatever player.play or player.stop last returned. hideNotify stops the player without
    * changing this flag, so that showNotify can resume the music.
    */
   boolean musicPlaying;
   /**
    * Current screen. paint, run and handleInput each switch on it, and it is written both by the
    * loop thread and by the hide and show callbacks.
    */
   public int state;
   /**
    * Index of the main menu entry shown between the arrows, 0 to 5. Left and right move it with
    * wrap-around.
    */
   private int choiceIndex;
   /**
    * Set by the exit key, the quit entries of the main and pause menus, the back key on the main
    * menu, or a paint failure. run's loop checks it once per tick and then exits the application.
    */
   private boolean quitRequested;
   /**
    * True while the opening transition over the play screen is still running. paint in state 300
    * keeps calling drawTransition until that method clears it.
    */
   public boolean transitionActive;
   /**
    * Row and character cursors shared by drawWrappedText, the briefing text and the unit list.
    * Each caller resets them before drawing because the wrapping loops advance them.
    */
   private int textLine;
   private int textOffset;
   /**
    * Briefing lines are shown one at a time, from dialogIndex up to but not including dialogEnd.
    * Both values are set when the briefing's first frame is painted.
    */
   private int dialogEnd;
   private int dialogIndex;
   /**
    * Multi-purpose counter whose meaning depends on state: the splash frame number; the scroll
    * offset in pixels for the story, ending and unit screens; a tick count for the briefing and
    * level-complete screens; and the transition step during play.
    */
   public int frameCounter;
   /**
    * One-shot request. When it is 1, paint in state 150 draws the flash screen once and resets it
    * to 0, so later ticks leave that frame alone.
    */
   private byte pendingFlash;
   /**
    * Page of the help screen or highlighted item of the pause menu, 0 to 4 in both.
    */
   public int menuCursor;
   public int extraCounter;
   byte unusedByte;
   /**
    * True between press and release, so run calls handleInput again on every tick while a key
    * stays down.
    */
   public boolean keyHeld;
   /**
    * Code of the last pressed key. Outside of play the fire key is rewritten to keySelect.
    * handleInput compares it with the key fields, with 42 and with the digit codes 48 to 57.
    */
   public int lastKey;
   /**
    * Ticks left before handleInput accepts another command. Each accepted command sets it to a
    * value from 3 to 15, and run counts it down once per tick, so 4 means about 320 ms at the 80
    * ms tick.
    */
   public int inputCooldown;
   /**
    * Marks a press that handleInput has not seen yet; run clears it after each handleInput call.
    */
   public boolean keyPending;
   /**
    * Sound setting, loaded from record 3 and written back by saveSound; playMusic passes it to
    * player.play.
    */
   private boolean soundOn;
   /**
    * Splash and logo images, held only while their screens draw and then set to null.
    */
   private Image titleImage;
   private Image sloganImage;
   /**
    * Background for the flash screen and the main menu. It is dropped when a game starts and
    * reloaded by returnToMenu.
    */
   private Image flashImage;
   /**
    * Counts loop ticks. The blinking text in states 50, 400 and 500 tests it modulo 10 or 6; for
    * example, tickCount % 6 <= 2 shows the text for three ticks out of six.
    */
   private int tickCount;
   /**
    * Index of the current level, 0 to 7. It selects the briefing lines and title, the row of
    * resetLevel's table and the music track levelIndex + 1.
    */
   public int levelIndex;
   public int extraValue;
   int scratchInt;
   /**
    * Time the flash screen started; run leaves state 150 for the main menu 2500 ms later.
    */
   long startTime;
   /**
    * Value set through setRecordValue and cleared by resetLevel. saveProgress stores it as four
    * big-endian bytes.
    */
   int recordValue;
   /**
    * Element 0 holds how many entries follow; the array is read from and written to record 1. With
    * nine elements it holds the count plus at most eight entries.
    */
   int[] unlockedLevels;
   /**
    * Digits typed in the pause menu. codeLength counts them up to seven and is reset to 0 when
    * play resumes.
    */
   byte[] enteredCode;
   int codeLength;
   /**
    * Ten save slots read from record 2: nine bytes in levelData[slot], followed by one int in
    * levelScores[slot].
    */
   int[] levelScores;
   int[][] levelData;
   int savedTrack;
   /**
    * Set when the typed digits match the first secret code. It also shows a label in the pause
    * menu until the next key there clears it.
    */
   boolean cheatActive;
   /**
    * Which answer is highlighted on the failure screen; true means retry the level.
    */
   boolean yesSelected;
   /**
    * Symbols that decodeText looks up by index, 0 to 46.
    */
   String[] charTable;
   byte[][] secretCodes;
   String[] menuLabels;
   /**
    * Set when the help screen is opened from the pause menu, so the back key returns to pause
    * (700) instead of the main menu (600).
    */
   boolean fromPauseMenu;
   /**
    * State remembered by hideNotify and restored by showNotify when the screen comes back.
    */
   int savedState;

   public GameCanvas(SCrenMID midlet) {
      this.random = new Random();
      // Initial size before full-screen mode; both values are replaced below before the world is
      // created.
      this.screenWidth = 128;
      this.screenHeight = 128;
      this.menuCenterX = 88;
      this.menuCenterY = 80;
      this.stateSplash = 0;
      this.stateLogo = 100;
      this.stateFlash = 150;
      this.stateNewGame = 200;
      this.stateGame = 300;
      this.stateFail = 400;
      this.stateSettings = 500;
      this.stateMainMenu = 600;
      this.statePause = 700;
      this.stateSpecies = 90;
      this.stateCredits = 99;
      this.stateHelpMenu = 80;
      this.stateHelpText = 90;
      this.stateFinal = 50;
      this.stateComplete = 60;
      this.stateBriefing = 70;
      this.stateStory = 40;
      this.choiceStart = 0;
      this.choiceSettings = 1;
      this.choiceHelp = 2;
      this.choiceUnits = 3;
      this.choiceAbout = 4;
      this.choiceQuit = 5;
      this.storyText = "\u795e\u65cf\u7684\u6bcd\u661f\u827e\u5c14\u661f\u7403\uff0c\u7ec8\u4e8e\u5728\u866b\u65cf\u5f3a\u5927\u7684\u653b\u51fb\u4e0b\u6ca6\u9677\u4e86\u3002\u867d\u7136\u9886\u4e3b\u88ab\u6467\u6bc1\u4e86\uff0c\u4f46\u662f\u866b\u65cf\u5728\u5609\u5229\u7518\u7684\u5e26\u9886\u4e0b\uff0c\u7ee7\u7eed\u5411\u5730\u7403\u8054\u90a6\u6839\u636e\u5730\u590f\u5361\u5217\u65af\u8fdb\u519b\uff0c\u4ee5\u771f\u6b63\u5f97\u5230\u5b87\u5b99\u7684\u7edf\u6cbb\u6743\u3002\u5728\u5730\u7403\u8054\u90a6\u9632\u5fa1\u6700\u524d\u7ebf\uff0c\u6218\u706b\u70b9\u71c3\u4e86\uff01\u866b\u65cf\u548c\u6b8b\u5b58\u7684\u795e\u65cf\u529b\u91cf\u5f00\u59cb\u5165\u4fb5\u4eba\u7c7b\u6700\u540e\u7684\u9886\u5730\u3002\u5e9e\u5927\u7684\u654c\u4eba\u6570\u91cf\uff0c\u4f7f\u5730\u7403\u8054\u90a6\u7684\u529b\u91cf\u88ab\u5206\u6563\u3002\u4e8e\u662f\uff0c\u8054\u90a6\u5f81\u96c6\u5fd7\u613f\u8005\uff0c\u524d\u5f80\u96f7\u6069\u65af\uff0c\u62b5\u6321\u654c\u4eba\u7684\u5165\u4fb5\u2026\u2026";
      this.accentColor = 12152587;
      this.backgroundColor = 1317666;
      this.charWidth = 12;
      this.lineHeight = 12;
      this.font = Font.getDefaultFont();
      this.keySelect = -22;
      this.keyBack = -21;
      this.keyExit = -10;
      this.keyFire = -20;
      this.keyLeft = -2;
      this.keyRight = -5;
      this.keyDown = -6;
      this.keyUp = -1;
      this.keyOther = -11;
      this.currentTrack = -1;
      this.musicPlaying = false;
      this.quitRequested = false;
      this.transitionActive = false;
      this.textLine = 0;
      this.textOffset = 0;
      this.dialogEnd = 0;
      this.dialogIndex = 0;
      this.inputCooldown = 0;
      this.keyPending = false;
      this.soundOn = true;
      this.flashImage = null;
      this.tickCount = 0;
      this.cheatActive = false;
      this.yesSelected = true;
      this.charTable = new String[]{
         "a",
         "b",
         "c",
         "d",
         "e",
         "f",
         "g",
         "h",
         "i",
         "j",
         "k",
         "l",
         "m",
         "n",
         "o",
         "p",
         "q",
         "r",
         "s",
         "t",
         "u",
         "v",
         "w",
         "x",
         "y",
         "z",
         "$",
         "*",
         "-",
         "+",
         "!",
         ":",
         "(",
         ")",
         ".",
         ">",
         "<",
         "0",
         "1",
         "2",
         "3",
         "4",
         "5",
         "6",
         "7",
         "8",
         "9"
      };
      // Only the first row is read, in handleInput's pause branch, where each entry is compared
      // with the value of a typed digit.
      this.secretCodes = new byte[][]{{9, 8, 8, 3, 4, 4, 4}, {8, 26}, {22, 22, 22, 8, 12, 24, 2, 13}, {31, 33, 33, 31}};
      this.menuLabels = new String[]{"\u5f00\u59cb", "\u8bbe\u7f6e", "\u5e2e\u52a9", "\u4ecb\u7ecd", "\u5173\u4e8e", "\u9000\u51fa"};
      this.fromPauseMenu = false;
      this.savedState = 0;
      this.midlet = midlet;
      // Full-screen mode removes the title and soft-key bars. The layout needs this because it
      // draws its own soft-key labels in the bottom corners.
      this.setFullScreenMode(true);
      // The layout is fixed at 176 by 204 pixels rather than read from getWidth and getHeight.
      // Every coordinate below and the world's size follow from these two values.
      this.screenWidth = 176;
      this.screenHeight = 204;
      // Built last so it receives the final screen size and a reference back to this canvas.
      this.world = new BombGame(this.screenWidth, this.screenHeight, this);
   }

   /**
    * Called once from run in state 100, after the logo frame has been painted. It loads saved
    * data, picks the font, measures text, cuts the sprite sheet and creates the sound player.
    */
   private final void initResources() {
      // Reset to 0 again in state 200 before the first level is loaded.
      this.levelIndex = 1;
      this.frameCounter = 0;
      // These sizes must match what loadSaveData reads: seven code digits, nine entries for record
      // 1, and ten slots of nine bytes plus an int for record 2.
      this.enteredCode = new byte[7];
      this.unlockedLevels = new int[9];
      this.levelData = new int[10][9];
      this.levelScores = new int[10];
      // Runs before any music starts, so soundOn already holds the stored setting when playMusic
      // is first called.
      this.loadSaveData();
      // Font.getFont(0, 0, 8) asks for the system face, plain style and small size.
      this.font = Font.getFont(0, 0, 8);
      // Measured on a single full-width character, which is the width each character of the labels
      // takes in the layout.
      this.charWidth = this.font.stringWidth("\u6211");
      this.lineHeight = this.font.getHeight();
      // Byte length of each image packed back to back in the sprite resource. loadImageSheet cuts
      // the bytes in this order, so entry n becomes spriteSheet[n]; for example, the second image
      // starts at offset 338.
      int[] imageSizes = new int[]{
         338,
         338,
         384,
         336,
         327,
         362,
         323,
         314,
         362,
         332,
         328,
         372,
         326,
         327,
         394,
         331,
         324,
         370,
         323,
         315,
         363,
         337,
         327,
         362,
         331,
         332,
         314,
         326,
         329,
         324,
         318,
         325,
         334,
         334,
         329,
         329,
         333,
         333,
         328,
         329,
         379,
         260,
         355,
         225,
         385,
         259,
         358,
         224,
         222,
         218,
         376,
         385,
         386,
         373,
         341,
         363,
         316,
         339,
         339,
         363,
         313,
         341,
         601,
         587,
         566,
         588,
         436,
         430,
         445,
         432,
         437,
         426,
         444,
         430
      };
      // Sized to the table so each packed image gets its own slot. The unit screen reads entries
      // between 7 and 68.
      this.world.spriteSheet = new Image[imageSizes.length];
      // 26405 is the number of bytes read from the resource; the lengths above are cut from it in
      // order.
      this.loadImageSheet(this.world.spriteSheet, "enemy.png", 26405, imageSizes);
      // Created last. The first playMusic call comes later, in state 200.
      this.player = new SoundPlayer(this);
   }

   public final void startThread() {
      // Starts the loop in run on a new thread. The loop keeps going until quitRequested becomes
      // true.
      this.gameThread = new Thread(this);
      this.gameThread.start();
   }

   public final void stopThread() {
      // Drops the references to the world and the thread. run keeps looping until quitRequested is
      // set.
      this.world = null;
      this.gameThread = null;
   }

   // Draws text in fixed-length lines, scrolled up by the given offset and clipped to the text area.
   private void drawWrappedText(Graphics g, String text, int scroll, int lineLength) {
      // Clears the whole screen to black before drawing, so callers must draw any extra labels
      // after this call.
      g.setColor(0);
      g.fillRect(0, 0, this.screenWidth, this.screenHeight);
      g.setColor(65280);
      // Text-area clip. With lineHeight 12 it starts at y = 17 and is 204 - 24 - 10 = 170 pixels
      // tall, which leaves the top row and the bottom soft-key row untouched.
      g.setClip(10, this.lineHeight + 2 + 3, this.screenWidth, this.screenHeight - this.lineHeight * 2 - 10);

      // Cuts full lines of lineLength characters while more than one line remains. textOffset and
      // textLine advance even for lines that are not drawn, so the scroll value alone decides
      // which rows show.
      while (this.textOffset + lineLength < text.length()) {
         // Line y is (lineHeight + 2) * (textLine + 1) + 3 - scroll, and only lines between y = 3
         // and screenHeight - (lineHeight + 5) are drawn. With lineHeight 12, textLine 2 and
         // scroll 0, the first line sits at 14 * 3 + 3 = 45.
         if ((this.lineHeight + 2) * (this.textLine + 1) + 3 - scroll > 3
            && (this.lineHeight + 2) * (this.textLine + 1) + 3 - scroll < this.screenHeight - (this.lineHeight + 2 + 3)) {
            g.drawString(text.substring(this.textOffset, lineLength + this.textOffset), 10, (this.lineHeight + 2) * (this.textLine + 1) + 3 - scroll, 20);
         }

         this.textLine++;
         this.textOffset += lineLength;
      }

      // Draws the remaining fragment, between one character and lineLength long (empty only for an
      // empty text), without the range test; the clip cuts it off instead.
      g.drawString(text.substring(this.textOffset, text.length()), 10, (this.lineHeight + 2) * (this.textLine + 1) + 3 - scroll, 20);
      // Restores the full-screen clip so later drawing in the same paint call is not cut.
      g.setClip(0, 0, this.screenWidth, this.screenHeight);
   }

   protected final void paint(Graphics g) {
      g.setFont(this.font);

      // Any exception thrown while drawing is caught below, shown on screen and turned into a quit
      // request.
      try {
         switch (this.state) {
            // Splash sequence. Frame 0 loads the two splash images. Frames 1 to 11 reveal the
            // second image from left to right through a clip frameCounter * 10 pixels wide (50
            // pixels at frame 5). Frames 12 to 19 show both images, and frame 20 hands over to
            // state 100. frameCounter advances here in paint, because run only repaints in this
            // state.
            case 0:
               g.setColor(16777215);
               g.fillRect(0, 0, this.screenWidth, this.screenHeight);
               if (this.frameCounter == 0) {
                  g.setColor(16777215);
                  g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                  this.titleImage = this.loadImage("/monternet.png");
                  this.sloganImage = this.loadImage("/slogan.png");
                  // At frame 0 the clip width is 0, so this draw shows nothing yet.
                  g.setClip(28, 105, this.frameCounter * 10, 20);
                  g.drawImage(this.sloganImage, 28, 105, 20);
               } else if (this.frameCounter >= 20) {
                  // Tested before the >= 12 branch so that frame 20 leaves the splash. The images
                  // are released and frameCounter becomes -1, which the increment below turns into
                  // 0 for the logo state.
                  this.state = 100;
                  this.titleImage = null;
                  this.sloganImage = null;
                  this.frameCounter = -1;
               } else if (this.frameCounter >= 12) {
                  g.drawImage(this.titleImage, 27, 30, 20);
                  g.drawImage(this.sloganImage, 28, 105, 20);
               } else {
                  g.setClip(28, 105, this.frameCounter * 10, 20);
                  g.drawImage(this.sloganImage, 28, 105, 20);
               }

               // Together with run's synchronous repaint each tick, this gives one splash frame
               // per 80 ms tick, so the whole splash lasts about 1.6 s.
               this.frameCounter++;
               g.setClip(0, 0, this.screenWidth, this.screenHeight);
               break;
            case 40:
               // The story starts two rows down. textLine and textOffset are reset every frame
               // because drawWrappedText advances them.
               this.textLine = 2;
               this.textOffset = 0;
               // frameCounter, raised by one each tick in run, is the scroll in pixels, so the
               // story moves up one pixel per tick.
               this.drawWrappedText(g, this.storyText, this.frameCounter, 10);
               g.setColor(16777215);
               // Skip label in the bottom-right corner, two characters wide plus a 2-pixel margin:
               // x = 176 - 24 - 2 = 150. The select key skips the story.
               g.drawString(
                  "\u8df3\u8fc7", this.screenWidth - this.charWidth * 2 - 2, this.screenHeight - this.lineHeight - 2, 20
               );
               break;
            // Ending screen. While frameCounter is 120 or less the epilogue scrolls; above 120 the
            // static closing screen is shown. handleInput accepts a key to go back to the menu
            // once frameCounter passes 100.
            case 50:
               if (this.frameCounter > 120) {
                  g.setColor(0);
                  g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                  g.setColor(65280);
                  g.drawString("\u606d\u559c\u60a8\u901a\u5173", this.screenWidth >> 1, this.screenHeight / 9 + 2, 1 | 16);
                  // These lines share one left x that centres an eight-character line: (176 - 96)
                  // >> 1 = 40.
                  g.drawString(
                     "\u611f\u8c22\u60a8\u4f7f\u7528\u793a\u4f8b\u79d1",
                     this.screenWidth - this.charWidth * 8 >> 1,
                     this.screenHeight / 9 * 2 + 2,
                     20
                  );
                  g.drawString(
                     "\u6280\u6e38\u620f\u8f6f\u4ef6\u3002",
                     this.screenWidth - this.charWidth * 8 >> 1,
                     this.screenHeight / 9 * 3 + 2,
                     20
                  );
                  g.drawString(
                     "\u60a8\u7684\u652f\u6301\u662f\u6211\u4eec\u8fdb",
                     this.screenWidth - this.charWidth * 8 >> 1,
                     this.screenHeight / 9 * 4 + 2,
                     20
                  );
                  g.drawString(
                     "\u6b65\u7684\u52a8\u529b\uff0c\u8bf7\u5173\u6ce8",
                     this.screenWidth - this.charWidth * 8 >> 1,
                     this.screenHeight / 9 * 5 + 2,
                     20
                  );
                  g.drawString(
                     "\u672c\u516c\u53f8\u5176\u5b83\u6e38\u620f\u3002",
                     this.screenWidth - this.charWidth * 8 >> 1,
                     this.screenHeight / 9 * 6 + 2,
                     20
                  );
                  g.drawString(
                     "http://www.developer.example",
                     this.screenWidth - this.font.stringWidth("http://www.developer.example") >> 1,
                     this.screenHeight / 9 * 7 + 2,
                     20
                  );
                  // Blinks the prompt: it is shown while tickCount % 10 is 0 to 4 and hidden for
                  // the next five ticks.
                  if (this.tickCount % 10 <= 4) {
                     g.drawString(
                        "\u6309\u53f3\u952e\u91cd\u65b0\u5f00\u59cb", this.screenWidth >> 1, this.screenHeight - 2 - this.lineHeight, 1 | 16
                     );
                  }
               } else {
                  String epilogue = "\u5728\u866b\u65cf\u5e9e\u5927\u7684\u6570\u91cf\u548c\u795e\u65cf\u7684\u9ad8\u79d1\u6280\u9762\u524d\uff0c\u5730\u7403\u8054\u90a6\u663e\u5f97\u90a3\u4e48\u7684\u8106\u5f31\u548c\u4e0d\u582a\u4e00\u51fb\u3002\u590f\u5361\u5217\u65af\uff0c\u4eba\u7c7b\u6700\u540e\u7684\u7889\u5821\uff0c\u7ec8\u4e8e\u88ab\u866b\u65cf\u7d2b\u8272\u7684\u85e4\u8513\u6240\u8986\u76d6\u3002\u5730\u7403\u8054\u90a6\u4e5f\u5728\u827e\u5c14\u4e4b\u540e\u7684\u516d\u4e2a\u6708\u540e\uff0c\u6210\u4e3a\u866b\u65cf\u7684\u9886\u571f\u2026\u2026";
                  g.setColor(65280);
                  g.drawString("\u606d\u559c\u60a8\u901a\u5173", this.screenWidth >> 1, this.screenHeight / 9 + 2, 1 | 16);
                  // Resets the cursor before drawWrappedText, which advances it.
                  this.textOffset = 0;
                  this.textLine = 2;
                  this.drawWrappedText(g, epilogue, this.frameCounter, 10);
               }
               break;
            // Level complete. run counts 20 ticks in this state, then loads the next level and
            // opens its briefing.
            case 60:
               g.setColor(65280);
               g.drawString(
                  "\u4efb\u52a1\u5b8c\u6210",
                  (this.screenWidth - this.charWidth * 4 >> 1) + 1,
                  15 + this.lineHeight * 2,
                  20
               );
               break;
            case 70:
               // Frame 0 draws the static parts once and sets frameCounter to 1, so later paints
               // only redraw the boxes and the current line.
               if (this.frameCounter == 0) {
                  g.setColor(0);
                  g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                  g.setColor(16777215);
                  // White bars across the top and bottom lineHeight rows frame the briefing.
                  g.fillRect(0, 0, this.screenWidth, this.lineHeight);
                  g.fillRect(0, this.screenHeight - this.lineHeight, this.screenWidth, this.lineHeight);
                  String[] levelTitles = new String[]{"\u8bde\u751f", "\u6270\u4e71", "\u8fdb\u653b", "\u521d\u80dc", "\u8ffd\u51fb", "\u7a7a\u88ad", "\u8840\u6218", "\u4e89\u9738"};
                  g.setColor(0);
                  // The title shows levelIndex + 1, so level index 0 appears as 1. levelTitles has
                  // eight entries, one for each level index 0 to 7.
                  g.drawString(
                     "\u7b2c " + (this.levelIndex + 1) + " \u5173  " + levelTitles[this.levelIndex],
                     this.screenWidth >> 1,
                     2,
                     1 | 16
                  );
                  this.frameCounter = 1;
                  // Each level shows the briefing lines from dialogIndex up to dialogEnd.
                  switch (this.levelIndex) {
                     case 0:
                        this.dialogEnd = 2;
                        this.dialogIndex = 0;
                        break;
                     case 1:
                        this.dialogEnd = 4;
                        this.dialogIndex = 2;
                        break;
                     case 2:
                        this.dialogEnd = 7;
                        this.dialogIndex = 4;
                        break;
                     case 3:
                        this.dialogEnd = 10;
                        this.dialogIndex = 7;
                        break;
                     case 4:
                        this.dialogEnd = 13;
                        this.dialogIndex = 10;
                        break;
                     case 5:
                        this.dialogEnd = 15;
                        this.dialogIndex = 13;
                        break;
                     case 6:
                        this.dialogEnd = 20;
                        this.dialogIndex = 15;
                        break;
                     case 7:
                        this.dialogEnd = 22;
                        this.dialogIndex = 20;
                  }
               }

               // Two images from the tile sheet are anchored at the bottom-left and top-right
               // corners, so the tile sheet loaded in state 200 must already be present.
               g.drawImage(this.world.tileSprites[39], 2, this.screenHeight - this.lineHeight, 4 | 32);
               g.drawImage(this.world.tileSprites[40], this.screenWidth - 4, this.lineHeight, 8 | 16);
               g.setColor(65280);
               // Upper box for lines marked 1 and lower box for lines marked 0. Only the current
               // speaker's box is cleared below, so the other box keeps its previous line.
               g.drawRect(1, 15 + this.lineHeight, this.screenWidth - 3, 81);
               g.drawRect(1, 100 + this.lineHeight, this.screenWidth - 3, 51);
               // "1" marks a line from headquarters (upper box), "0" a reply (lower box).
               String[][] dialogLines = new String[][]{
                  {
                     "1",
                     "\u866b\u65cf\u7684\u5148\u5934\u90e8\u961f\u5df2\u7ecf\u767b\u9646\u3002\u4f60\u5fc5\u987b\u5c3d\u5feb\u6d88\u706d\u6240\u6709\u7684\u96c4\u8702\uff0c\u963b\u6b62\u5b83\u4eec\u5efa\u9020\u57fa\u5730\u3002"
                  },
                  {"0", "\u660e\u767d\uff01"},
                  {"1", "\u5e72\u7684\u4e0d\u9519\uff01\u4f46\u662fEC4\u5730\u533a\u5df2\u7ecf\u88ab\u795e\u65cf\u5360\u9886\u3002\u9a6c\u4e0a\u8d76\u53bb\u652f\u63f4\uff01"},
                  {"0", "\u660e\u767d\uff01\u547c\u53eb\u8fd0\u8f93\u8239\uff0c\u524d\u5f80EC4\uff01"},
                  {"0", "\u5df2\u91cd\u65b0\u593a\u56de\u8be5\u5730\u533a\u3002\u8bf7\u6c42\u884c\u52a8\u6307\u793a\uff01"},
                  {"1", "\u654c\u4eba\u5df2\u5728ED5\u5730\u533a\u5efa\u7acb\u9632\u5fa1\u63aa\u65bd\u3002\u7acb\u5373\u548c\u7b2c\u4e03\u5206\u961f\u53bb\u6467\u6bc1\u5b83\uff01"},
                  {"0", "\u660e\u767d\uff01\u7acb\u5373\u4e0e\u7b2c\u4e03\u5206\u961f\u6c47\u5408\uff01"},
                  {"0", "\u76ee\u6807\u5df2\u5360\u9886,\u961f\u5458\u5168\u90e8\u9635\u4ea1,\u5b8c\u6bd5\uff01"},
                  {"1", "\u6839\u636e\u60c5\u62a5\u663e\u793a\uff0c\u4f60\u7684\u9644\u8fd1\u6709\u5f3a\u5927\u7684\u529b\u91cf\uff0c\u7acb\u5373\u67e5\u660e\uff01"},
                  {"0", "\u660e\u767d\uff01"},
                  {"0", "\u5df2\u7ecf\u6d88\u706d\u5149\u660e\u6267\u653f\u5b98\u3002"},
                  {"1", "\u592a\u68d2\u4e86\uff01\u73b0\u5728ED6\u7684\u654c\u4eba\u6b63\u5728\u64a4\u9000\uff0c\u9a6c\u4e0a\u53c2\u4e0e\u8ffd\u51fb\uff01"},
                  {"0", "\u660e\u767d\uff01"},
                  {"1", "\u5f88\u4e0d\u5e78\uff0c\u524d\u7ebf\u9635\u5730\u6ca6\u9677\u3002\u654c\u4eba\u7684\u5927\u90e8\u961f\u5df2\u6210\u529f\u8fdb\u5165\u96f7\u6069\u65af\u3002\u5c0f\u5fc3\u7a7a\u4e2d\u652f\u63f4\uff01"},
                  {"0", "\u5df2\u7ecf\u6765\u4e86\uff01\u98de\u9f99\uff01"},
                  {"0", "\u547c\u53eb\u6307\u6325\u90e8\uff01"},
                  {"1", "\u6307\u6325\u90e8\u53d7\u5230\uff01\u62a5\u544a\u4f60\u7684\u60c5\u51b5\uff01"},
                  {"0", "\u5927\u6279\u654c\u4eba\u51fa\u73b0\uff01\u90e8\u961f\u88ab\u51b2\u6563\uff0c\u5371\u6025\uff01"},
                  {"1", "\u653e\u5f03\u96f7\u6069\u65af\uff01\u5c3d\u53ef\u80fd\u8054\u7cfb\u9644\u8fd1\u7684\u8fd0\u8f93\u90e8\u961f\uff0c\u9000\u56de\u603b\u90e8\uff01"},
                  {"0", "\u660e\u767d\uff01"},
                  {"1", "\u524d\u7ebf\u7684\u6307\u6325\u90e8\u9a6c\u4e0a\u5c31\u8981\u88ab\u653b\u9677\u4e86\u3002\u64a4\u9000\uff01"},
                  {"0", "\u660e\u767d\uff01\u7acb\u5373\u8d76\u5f80\u6700\u8fd1\u7684\u57fa\u5730\uff01"}
               };

               // Restarts the text cursor for the current line.
               this.textOffset = 0;
               this.textLine = 0;
               g.setColor(0);
               // The marker string is parsed as a number to pick the box: 1 clears the upper box
               // interior, and any other value clears the lower one.
               if (Integer.parseInt(dialogLines[this.dialogIndex][0]) == 1) {
                  g.fillRect(2, 16 + this.lineHeight, this.screenWidth - 5, 74);
               } else {
                  g.fillRect(2, 101 + this.lineHeight, this.screenWidth - 5, 49);
               }

               g.setColor(65280);
               // Draws only while a line remains. Lines wrap at ten characters per row, starting
               // at y = 17 + lineHeight in the upper box or 102 + lineHeight in the lower one, one
               // lineHeight apart.
               if (this.dialogIndex < this.dialogEnd) {
                  while (this.textOffset + 10 < dialogLines[this.dialogIndex][1].length()) {
                     if (Integer.parseInt(dialogLines[this.dialogIndex][0]) == 1) {
                        g.drawString(
                           dialogLines[this.dialogIndex][1].substring(this.textOffset, this.textOffset + 10),
                           13,
                           17 + this.lineHeight + this.lineHeight * this.textLine,
                           20
                        );
                     } else {
                        g.drawString(
                           dialogLines[this.dialogIndex][1].substring(this.textOffset, this.textOffset + 10),
                           13,
                           102 + this.lineHeight + this.lineHeight * this.textLine,
                           20
                        );
                     }

                     this.textLine++;
                     this.textOffset += 10;
                  }

                  // The final fragment of up to ten characters goes on the row after the last full
                  // one.
                  if (Integer.parseInt(dialogLines[this.dialogIndex][0]) == 1) {
                     g.drawString(
                        dialogLines[this.dialogIndex][1].substring(this.textOffset, dialogLines[this.dialogIndex][1].length()),
                        13,
                        17 + this.lineHeight + this.lineHeight * this.textLine,
                        20
                     );
                  } else {
                     g.drawString(
                        dialogLines[this.dialogIndex][1].substring(this.textOffset, dialogLines[this.dialogIndex][1].length()),
                        13,
                        102 + this.lineHeight + this.lineHeight * this.textLine,
                        20
                     );
                  }
               }
               break;
            // Help screen: five pages selected by menuCursor. An up arrow shows when a previous
            // page exists and a down arrow when a next one does.
            case 80:
               g.setColor(this.backgroundColor);
               g.fillRect(0, 0, this.screenWidth, this.screenHeight);
               // Left edge of a nine-character column centred on screen: (176 - 108) >> 1 = 34
               // with charWidth 12.
               int textX = this.screenWidth - this.charWidth * 9 >> 1;
               g.setColor(16777215);
               // Up arrow: five rows at x = 88, starting at y = screenHeight - 24 and widening
               // from 1 to 9 pixels going down, so the point faces up.
               if (this.menuCursor > 0) {
                  for (int row = 0; row < 5; row++) {
                     g.drawLine(88 - row, this.screenHeight - 14 - 10 + row, 88 + row, this.screenHeight - 14 - 10 + row);
                  }
               }

               // Down arrow: rows drawn upward from y = screenHeight - 14, widening from 1 to 9
               // pixels, so the point faces down.
               if (this.menuCursor < 4) {
                  for (int row = 0; row < 5; row++) {
                     g.drawLine(88 - row, this.screenHeight - 4 - 10 - row, 88 + row, this.screenHeight - 4 - 10 - row);
                  }
               }

               g.setColor(16777215);
               g.drawString("\u8fd4\u56de", 2, this.screenHeight - this.lineHeight - 2, 20);
               g.setColor(65280);
               // Each case draws one page; pages 3 and 4 are indented by one extra charWidth.
               switch (this.menuCursor) {
                  case 0:
                     g.drawString("\u6e38\u620f\u8bf4\u660e", this.screenWidth - this.charWidth * 4 >> 1, 8, 20);
                     g.drawString("\u6e38\u620f\u4e2d\uff0c\u60a8\u5c06\u626e\u6f14\u4e00", textX, (this.lineHeight + 2) * 2 - 2, 20);
                     g.drawString("\u4f4d\u52c7\u6562\u7684\u9646\u6218\u961f\u5458\uff0c", textX, (this.lineHeight + 2) * 3 - 2, 20);
                     g.drawString("\u5728\u6b8b\u9177\u7684\u661f\u9645\u6218\u573a\u4e2d", textX, (this.lineHeight + 2) * 4 - 2, 20);
                     g.drawString("\uff0c\u51fb\u6e83\u795e\u65cf\u548c\u866b\u65cf\u7684", textX, (this.lineHeight + 2) * 5 - 2, 20);
                     g.drawString("\u5165\u4fb5\uff01\u60a8\u4e0d\u662f\u5b64\u8eab\u4e00", textX, (this.lineHeight + 2) * 6 - 2, 20);
                     g.drawString("\u4eba\uff0c\u533b\u7597\u5175\u5c06\u5728\u60a8\u524d", textX, (this.lineHeight + 2) * 7 - 2, 20);
                     break;
                  case 1:
                     g.drawString("\u6e38\u620f\u8bf4\u660e", this.screenWidth - this.charWidth * 4 >> 1, 8, 20);
                     g.drawString("\u8fdb\u7684\u8def\u4e0a\uff0c\u5e2e\u52a9\u60a8\u56de", textX, (this.lineHeight + 2) * 2 - 2, 20);
                     g.drawString("\u590d\u751f\u547d\u3002\u62ff\u8d77\u60a8\u624b\u4e2d", textX, (this.lineHeight + 2) * 3 - 2, 20);
                     g.drawString("\u7684\u673a\u67aa\uff0c\u6d88\u706d\u524d\u6765\u5165", textX, (this.lineHeight + 2) * 4 - 2, 20);
                     g.drawString("\u4fb5\u7684\u5f02\u65cf\u52bf\u529b\uff01", textX, (this.lineHeight + 2) * 5 - 2, 20);
                     g.drawString("\u6bcf\u5173\u53ef\u4ee5\u6ce8\u5c04\u56db\u6b21\u5174", textX, (this.lineHeight + 2) * 7 - 2, 20);
                     break;
                  case 2:
                     g.drawString("\u6e38\u620f\u8bf4\u660e", this.screenWidth - this.charWidth * 4 >> 1, 8, 20);
                     g.drawString("\u594b\u5242\uff0c\u6ce8\u5c04\u540e\u653b\u51fb\u529b", textX, (this.lineHeight + 2) * 2 - 2, 20);
                     g.drawString("\u548c\u653b\u51fb\u9891\u7387\u90fd\u5c06\u589e\u52a0", textX, (this.lineHeight + 2) * 3 - 2, 20);
                     g.drawString("\u3002\u533b\u7597\u5175\u52a0\u8840\u6d88\u8017\u80fd", textX, (this.lineHeight + 2) * 4 - 2, 20);
                     g.drawString("\u91cf\uff0c\u5f53\u80fd\u91cf\u6d88\u8017\u5b8c\u540e", textX, (this.lineHeight + 2) * 5 - 2, 20);
                     g.drawString("\uff0c\u5c31\u4e0d\u80fd\u518d\u52a0\u8840\u3002  ", textX, (this.lineHeight + 2) * 6 - 2, 20);
                     break;
                  case 3:
                     g.drawString("\u64cd\u4f5c\u8bf4\u660e", this.screenWidth - this.charWidth * 4 >> 1, 8, 20);
                     g.drawString("\u6570\u5b57\u952e1\uff1a\u5de6\u4e0a", textX + this.charWidth, (this.lineHeight + 2) * 2 - 2, 20);
                     g.drawString("\u5411\u4e0a\u952e/2:\u5411\u4e0a", textX + this.charWidth, (this.lineHeight + 2) * 3 - 2, 20);
                     g.drawString("\u6570\u5b57\u952e3\uff1a\u53f3\u4e0a", textX + this.charWidth, (this.lineHeight + 2) * 4 - 2, 20);
                     g.drawString("\u5411\u5de6\u952e/4:\u5411\u5de6", textX + this.charWidth, (this.lineHeight + 2) * 5 - 2, 20);
                     g.drawString("\u5411\u53f3\u952e/6:\u5411\u53f3", textX + this.charWidth, (this.lineHeight + 2) * 6 - 2, 20);
                     g.drawString("\u6570\u5b57\u952e7\uff1a\u5de6\u4e0b", textX + this.charWidth, (this.lineHeight + 2) * 7 - 2, 20);
                     break;
                  case 4:
                     g.drawString("\u64cd\u4f5c\u8bf4\u660e", this.screenWidth - this.charWidth * 4 >> 1, 8, 20);
                     g.drawString("\u5411\u4e0b\u952e/8:\u5411\u4e0b", textX + this.charWidth, (this.lineHeight + 2) * 2 - 2, 20);
                     g.drawString("\u6570\u5b57\u952e9\uff1a\u53f3\u4e0b", textX + this.charWidth, (this.lineHeight + 2) * 3 - 2, 20);
                     g.drawString("\u6570\u5b57\u952e5\uff1a\u5f00\u706b", textX + this.charWidth, (this.lineHeight + 2) * 4 - 2, 20);
                     g.drawString("\u6570\u5b57\u952e0\uff1a\u6ce8\u5c04", textX + this.charWidth, (this.lineHeight + 2) * 5 - 2, 20);
                     g.drawString("\u5174\u594b\u5242\uff0c*\u952e\u5f00", textX + this.charWidth, (this.lineHeight + 2) * 6 - 2, 20);
                     g.drawString("\u5173\u97f3\u6548\u3002", textX + this.charWidth, (this.lineHeight + 2) * 7 - 2, 20);
                  default:
               }
               break;
            // Unit list: nine entries, each a sprite above its wrapped description, all scrolled
            // by frameCounter. run raises frameCounter by two per tick up to 2600, and the up and
            // down keys adjust it.
            case 90:
               g.setColor(this.backgroundColor);
               g.fillRect(0, 0, this.screenWidth, this.screenHeight);
               g.setColor(65280);
               // Each entry: sprite index in spriteSheet, then the description text.
               String[][] unitTexts = new String[][]{
                  {
                     "7",
                     "\u9646\u6218\u961f\u5458\uff1a\u4eba\u7c7b\u6700\u666e\u901a\u7684\u6218\u6597\u5355\u4f4d\u3002\u4ed6\u4eec\u7a7f\u7740\u529f\u80fd\u5f3a\u5927\u7684\u6218\u6597\u670d\uff0c\u4e3a\u4ed6\u4eec\u63d0\u4f9b\u751f\u547d\u4fdd\u969c\u548c\u751f\u5316\u4f20\u9001\u7cfb\u7edf\u3002\u914d\u5907\u201c\u7a7f\u900f\u578b\u201d\u7535\u78c1\u6b65\u67aa\uff0c\u4e3a\u4ed6\u4eec\u63d0\u4f9b\u5f3a\u5927\u7684\u706b\u529b\u3002"
                  },
                  {
                     "26",
                     "\u533b\u7597\u5175\uff1a\u533b\u751f\u90fd\u9075\u5faa\u4e00\u4e2a\u53e4\u8001\u800c\u5149\u8363\u7684\u4f20\u7edf\uff0c\u5979\u4eec\u65e0\u79c1\u5730\u628a\u81ea\u5df1\u7684\u80fd\u529b\u5949\u732e\u7ed9\u90a3\u4e9b\u5728\u6218\u6597\u4e2d\u53d7\u4e86\u4f24\u7684\u540c\u80de\u4eec\u3002\u8fd9\u4e9b\u52c7\u6562\u7684\u5973\u6027\u53ea\u6709\u4e00\u5c42\u9632\u62a4\u6027\u7684\u76d4\u7532\u4fdd\u62a4\u81ea\u5df1\uff0c\u4f46\u662f\u5979\u4eec\u5374\u662f\u975e\u5e38\u9ad8\u660e\u7684\u6cbb\u4f24\u4eba\u5458\uff0c\u53ef\u4ee5\u6709\u6548\u5730\u6062\u590d\u90a3\u4e9b\u53d7\u4f24\u58eb\u5175\u7684\u5065\u5eb7\u548c\u751f\u547d\u3002"
                  },
                  {
                     "34",
                     "\u96c4\u8702\uff1a\u866b\u65cf\u6700\u57fa\u672c\u7684\u5355\u4f4d\u3002\u5b83\u4eec\u4f53\u5185\u6709\u4e00\u4e9b\u9057\u4f20\u6a21\u7248\uff0c\u53ef\u4ee5\u901a\u8fc7\u8fd9\u4e9b\u6a21\u7248\u8fdb\u884c\u53d8\u5f62\u8fdb\u5316\u6210\u4efb\u4f55\u7684\u866b\u65cf\u57fa\u672c\u5efa\u7b51\u3002\u968f\u7740\u866b\u65cf\u7684\u4e0d\u65ad\u8fdb\u5316\u6f14\u53d8\uff0c\u8fd9\u4e9b\u96c4\u8702\u4f53\u5185\u5c31\u4f1a\u6ce8\u5165\u65b0\u7684\u9057\u4f20\u4ee3\u7801\uff0c\u5b83\u4eec\u4e5f\u5c31\u53ef\u4ee5\u53d8\u5f62\u8fdb\u5316\u6210\u66f4\u9ad8\u7ea7\u7684\u5efa\u7b51\u3002"
                  },
                  {
                     "56",
                     "\u98de\u9f99\uff1a\u5766\u7387\u5730\u8bf4\uff0c\u98de\u9f99\u5c31\u662f\u4e00\u4e2a\u8c1c\u3002\u4eba\u4eec\u59cb\u7ec8\u5f04\u4e0d\u6e05\u695a\u5b83\u4eec\u5728\u771f\u7a7a\u4e2d\u5982\u4f55\u9a7e\u9a6d\u81ea\u5df1\uff0c\u5728\u5927\u6c14\u4e2d\u5982\u4f55\u63a7\u5236\u98de\u884c\uff0c\u4f46\u662f\u5b83\u4eec\u53ef\u4ee5\u7d27\u5bc6\u5730\u9760\u5728\u4e00\u8d77\u5bf9\u4ed8\u654c\u4eba\u7684\u653b\u51fb\u3002\u98de\u9f99\u751f\u4ea7\u5e76\u53d1\u5c04\u4e00\u4e9b\u5f88\u5c0f\u7684\u751f\u7269\uff0c\u8fd9\u4e9b\u52a8\u7269\u53ef\u4ee5\u5f88\u5feb\u5730\u5728\u76ee\u6807\u4e4b\u95f4\u98de\u6765\u98de\u53bb\uff0c\u7136\u540e\u7206\u70b8\u5206\u89e3\u3002"
                  },
                  {
                     "68",
                     "\u5b88\u62a4\u8005\uff1a\u7531\u98de\u9f99\u8fdb\u5316\u800c\u6765\u7684\u9ad8\u9636\u751f\u7269\u3002\u5b83\u4eec\u62e5\u6709\u66f4\u5f3a\u5927\u7684\u653b\u51fb\u80fd\u529b\u3001\u66f4\u575a\u56fa\u7684\u9632\u5fa1\u5916\u58f3\u3001\u66f4\u987d\u5f3a\u7684\u751f\u547d\u529b\u3002\u4f46\u662f\u5b83\u4eec\u5931\u53bb\u4e86\u5bf9\u7a7a\u653b\u51fb\u7684\u80fd\u529b\u3002\u800c\u4e14\u4e00\u65e6\u98de\u9f99\u8fdb\u5316\u4e3a\u5b88\u62a4\u8005\uff0c\u5c06\u4e0d\u80fd\u91cd\u65b0\u53d8\u4e3a\u98de\u9f99\u3002"
                  },
                  {
                     "52",
                     "\u9f99\u9a91\uff1a\u795e\u65cf\u4e2d\u7684\u8001\u5175\u5728\u4ee5\u5f80\u7684\u6218\u6597\u4e2d\u53d7\u5230\u4e86\u81f4\u547d\u7684\u4f24\u5bb3\u6216\u8005\u81f4\u6b8b\u4e86\uff0c\u4e8e\u662f\u5b83\u4eec\u88ab\u79fb\u690d\u4e86\u9f99\u7684\u9aa8\u9abc\uff0c\u5728\u5f88\u77ed\u7684\u65f6\u95f4\u5185\uff0c\u5b83\u4eec\u53c8\u91cd\u65b0\u5b66\u4f1a\u6765\u63a7\u5236\u8fd9\u4e9b\u5927\u578b\u7684\u673a\u68b0\u9aa8\u9abc\u6765\u884c\u8d70\uff0c\u5c31\u597d\u50cf\u8fd9\u4e9b\u9aa8\u9abc\u4e0e\u751f\u4ff1\u6765\u5c31\u5728\u5b83\u4eec\u7684\u8eab\u4f53\u5185\u751f\u957f\u7740\u4e00\u6837\u3002\u5b83\u4eec\u53d1\u5c04\u7531\u4e00\u5c42\u7535\u8377\u8986\u76d6\u7740\u7684\u53cd\u7c92\u5b50\u7ec4\u6210\u7684\u95ea\u7535\uff0c\u5e76\u4ee5\u6b64\u653b\u51fb\u654c\u4eba\u3002"
                  },
                  {
                     "42",
                     "\u4fa6\u5bdf\u673a\uff1a\u4fa6\u5bdf\u673a\u662f\u795e\u65cf\u90e8\u961f\u4e2d\u6700\u7075\u6d3b\u591a\u6837\u548c\u5f3a\u6709\u529b\u5de5\u5177\uff0c\u795e\u65cf\u4e00\u822c\u628a\u8fd9\u79cd\u5355\u4eba\u4e58\u5750\u7684\u4fa6\u5bdf\u673a\u5f53\u6210\u63a2\u9669\u5de5\u5177\u548c\u5c0f\u578b\u6218\u6597\u673a\u6765\u4f7f\u7528\uff0c\u4f46\u662f\u5728\u5bf9\u4ed8\u90a3\u4e9b\u6280\u672f\u843d\u540e\u7684\u79cd\u65cf\u7684\u65f6\u5019\uff0c\u5b83\u4eec\u672c\u8eab\u5c31\u662f\u4e00\u79cd\u53ef\u6015\u7684\u6218\u6597\u529b\u91cf\u3002"
                  },
                  {
                     "62",
                     "\u5149\u660e\u6267\u653f\u5b98\uff1a\u4e24\u4e2a\u5723\u5802\u6b66\u58eb\u653e\u5f03\u81ea\u5df1\u4ee5\u524d\u7684\u7269\u7406\u5f62\u6001\uff0c\u53d8\u6210\u7eaf\u7cb9\u7684\u795e\u65cf\u65cf\u4eba\u5f62\u6001\u3002\u7136\u540e\u5b83\u4eec\u76f8\u4e92\u878d\u5408\uff0c\u6210\u4e3a\u6124\u6012\u7684\u5316\u8eab\u5149\u660e\u6267\u653f\u5b98\uff01\u5b83\u4eec\u88ab\u4e00\u5c42\u575a\u56fa\u65e0\u6bd4\u80fd\u91cf\u62a4\u7f69\u4fdd\u62a4\u7740\uff0c\u6267\u653f\u5b98\u90a3\u706b\u7130\u4e00\u6837\u7684\u5f62\u6001\u53ef\u4ee5\u7a7f\u8fc7\u5927\u91cf\u7684\u654c\u4eba\u90e8\u961f\uff0c\u5b83\u4eec\u4f7f\u7528\u7531\u795e\u65cf\u7cbe\u795e\u529b\u91cf\u5f62\u6210\u7684\u5927\u95ea\u7535\u6765\u6d88\u706d\u654c\u4eba\u3002\u90a3\u4e9b\u505a\u51fa\u4e86\u5982\u6b64\u5de8\u5927\u7684\u727a\u7272\u7684\u5723\u5802\u6b66\u58eb\u5c06\u6c38\u5b58\u4e8e\u5723\u5802\u6b66\u58eb\u7559\u5b58\u4e0b\u6765\u7684\u6863\u6848\u91cc\u3002"
                  },
                  {
                     "64",
                     "\u6697\u9ed1\u6267\u653f\u5b98\uff1a\u4e24\u4e2a\u6697\u9ed1\u5723\u5802\u6b66\u58eb\u5728\u7b49\u79bb\u5b50\u878d\u5408\u4e2d\u653e\u5f03\u81ea\u5df1\u539f\u6765\u5f62\u6001\uff0c\u6210\u4e3a\u6697\u9ed1\u6267\u653f\u5b98\u3002\u5b83\u90a3\u6df1\u7ea2\u8272\u7684\u71c3\u70e7\u7740\u7684\u6a21\u6837\u5728\u6218\u573a\u4e0a\u4f1a\u4ee4\u6240\u6709\u4eba\u611f\u5230\u6050\u60e7\u3002\u5b83\u4eec\u7531\u6709\u751f\u547d\u7684\u7b49\u79bb\u5b50\u80fd\u91cf\u7ec4\u6210\uff0c\u5e76\u6ce8\u5165\u4e86\u6c38\u6052\u7684\u6124\u6012\u3002\u5b83\u4eec\u53ef\u4ee5\u63a7\u5236\u65f6\u7a7a\u4e2d\u7684\u795e\u79d8\u7684\u80fd\u91cf\uff0c\u4f7f\u4e4b\u6210\u4e3a\u5a01\u529b\u5f3a\u5927\u7684\u6b66\u5668\u3002"
                  }
               };
               this.textOffset = 0;
               g.drawString("\u5175\u79cd\u4ecb\u7ecd", this.screenWidth - this.charWidth * 4 >> 1, 2, 20);
               // Same text-area clip as drawWrappedText, so scrolled rows disappear under the
               // title and the bottom label.
               g.setClip(10, this.lineHeight + 2 + 3, this.screenWidth, this.screenHeight - this.lineHeight * 2 - 10);
               // The first unit starts three rows down.
               this.textLine = 3;

               for (int unit = 0; unit <= 8; unit++) {
                  // The sprite is anchored by its bottom-left corner 3 pixels above the unit's
                  // first text row, so it sits in the gap left after the previous entry.
                  g.drawImage(
                     this.world.spriteSheet[Integer.parseInt(unitTexts[unit][0])],
                     10,
                     (this.lineHeight + 2) * (this.textLine + 1) + 3 - this.frameCounter - 3,
                     4 | 32
                  );

                  // Same ten-character wrap and visibility range as drawWrappedText, but the
                  // screen is not cleared and the clip is not reset for each unit.
                  while (this.textOffset + 10 < unitTexts[unit][1].length()) {
                     if ((this.lineHeight + 2) * (this.textLine + 1) + 3 - this.frameCounter > 3
                        && (this.lineHeight + 2) * (this.textLine + 1) + 3 - this.frameCounter < this.screenHeight - (this.lineHeight + 2 + 3)) {
                        g.drawString(unitTexts[unit][1].substring(this.textOffset, 10 + this.textOffset), 10, (this.lineHeight + 2) * (this.textLine + 1) + 3 - this.frameCounter, 20);
                     }

                     this.textLine++;
                     this.textOffset += 10;
                  }

                  g.drawString(unitTexts[unit][1].substring(this.textOffset, unitTexts[unit][1].length()), 10, (this.lineHeight + 2) * (this.textLine + 1) + 3 - this.frameCounter, 20);
                  // Adds four empty rows after each description to make room for the next unit's
                  // sprite.
                  this.textLine += 4;
                  this.textOffset = 0;
               }

               g.setClip(0, 0, this.screenWidth, this.screenHeight);
               g.setColor(16777215);
               g.drawString("\u8fd4\u56de", 2, this.screenHeight - this.lineHeight - 2, 20);
               break;
            // About screen: fixed white and yellow text with a back label. handleInput returns to
            // the menu on the back key.
            case 99:
               g.setColor(0);
               g.fillRect(0, 0, this.screenWidth, this.screenHeight);
               g.setColor(16777215);
               g.drawString("\u8fd4\u56de", 2, this.screenHeight - this.lineHeight - 2, 20);
               g.drawString("\u53d1\u884c\u5546\u7f51\u7ad9\uff1a", 16, 18 + this.lineHeight * 1, 20);
               g.drawString("\u5ba2\u670d\u7535\u8bdd\u4e0eEmail\uff1a", 16, 18 + this.lineHeight * 4, 20);
               g.setColor(16776960);
               g.drawString("\u793a\u4f8b\u4f20\u5a92\u4ee3\u7406\u53d1\u884c", 14, 18, 20);
               g.drawString("http://www.publisher.example", 14, 18 + this.lineHeight * 2, 20);
               g.drawString("000-00000000", 14, 18 + this.lineHeight * 5, 20);
               g.drawString("support@publisher.example", 14, 18 + this.lineHeight * 6, 20);
               g.drawString("\u5f00\u53d1\u5546\uff1a\u793a\u4f8b\u79d1\u6280", 14, 18 + this.lineHeight * 7, 20);
               break;
            // Logo: drawn once on frame 0, centred as a 124 by 152 image at x = (176 - 124) / 2 =
            // 26 and y = (204 - 152) / 2 = 26. The image is released right after drawing, and run
            // then loads resources while this frame stays on screen.
            case 100:
               if (this.frameCounter == 0) {
                  g.setColor(16777215);
                  g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                  this.titleImage = this.loadImage("/sinalogo.png");
                  g.drawImage(
                     this.titleImage, (this.screenWidth - 124) / 2, (this.screenHeight - 152) / 2, 20
                  );
                  this.titleImage = null;
                  this.frameCounter++;
               }
               break;
            // Flash screen: drawn only when pendingFlash is 1, so the frame is painted once. run
            // moves on after 2500 ms, and any key skips it.
            case 150:
               if (this.pendingFlash == 1) {
                  this.pendingFlash = 0;
                  g.setColor(16777215);
                  g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                  g.drawImage(this.flashImage, 0, 0, 20);
                  g.drawString(
                     "\u4efb\u610f\u952e\u8df3\u8fc7", this.screenWidth - this.charWidth * 5 >> 1, this.screenHeight - this.lineHeight - 2, 20
                  );
               }
               break;
            case 200:
               // Keeps the Graphics of this paint call. resetLevel, which runs on the next tick in
               // run's state 200, passes it to the world through setGraphics.
               this.screenGraphics = g;
               g.setColor(0);
               g.fillRect(0, 0, this.screenWidth, this.screenHeight);
               g.setColor(65280);
               // Anchored right and top at x = screenWidth, so the text ends at the right edge.
               g.drawString("\u8d44\u6e90\u88c5\u8f7d\u4e2d\u2026", this.screenWidth, this.screenHeight - 4 - this.lineHeight - 2, 8 | 16);
               break;
            case 300:
               // Clears the screen with whatever colour the Graphics currently holds before the
               // world draws the scene.
               g.fillRect(0, 0, this.screenWidth, this.screenHeight);
               // paintScene takes no Graphics argument; the world draws through the Graphics it
               // was given in resetLevel.
               this.world.paintScene();
               if (this.transitionActive) {
                  // Type 7 with delta 2 draws black squares that shrink by 2 pixels per frame over
                  // the scene. The returned step is stored in frameCounter until drawTransition
                  // clears transitionActive; after that, frameCounter is held at 0.
                  this.frameCounter = this.drawTransition(g, 7, this.frameCounter, 2);
               } else {
                  this.frameCounter = 0;
               }
               break;
            case 400:
               g.setColor(0);
               g.fillRect(0, 0, this.screenWidth, this.screenHeight);
               g.setColor(65280);
               // Rows are eighths of the screen: (204 - 12) >> 3 = 24, so the title sits at y =
               // 48, the question at 96 and the choices at 144.
               g.drawString(
                  "\u60a8\u5931\u8d25\u4e86", this.screenWidth - this.charWidth * 4 >> 1, (this.screenHeight - this.lineHeight >> 3) * 2, 20
               );
               g.drawString(
                  "\u7ee7\u7eed\u5417\uff1f",
                  this.screenWidth - this.charWidth * 3 - this.charWidth / 2 >> 1,
                  (this.screenHeight - this.lineHeight >> 3) * 4,
                  20
               );
               // When yesSelected is true the left option blinks and is underlined, and
               // selecting it retries the level. When it is false the right option does, and
               // selecting it returns to the menu. The right option sits at 176 - 60 + 30 - 12 =
               // 134 with charWidth 12.
               if (this.yesSelected) {
                  g.drawString(
                     "\u4e0d", this.screenWidth - 60 + 30 - this.charWidth, (this.screenHeight - this.lineHeight >> 3) * 6, 20
                  );
                  g.setColor(16777215);
                  if (this.tickCount % 6 <= 2) {
                     g.drawString("\u662f", 30, (this.screenHeight - this.lineHeight >> 3) * 6, 20);
                  }

                  // Underline under the left choice, from x = 28 to 58 + 12 + 2 - 30 = 42 with
                  // charWidth 12, one lineHeight below the choice row.
                  g.drawLine(
                     28,
                     (this.screenHeight - this.lineHeight >> 3) * 6 + this.lineHeight,
                     58 + this.charWidth + 2 - 30,
                     (this.screenHeight - this.lineHeight >> 3) * 6 + this.lineHeight
                  );
               } else {
                  g.drawString("\u662f", 30, (this.screenHeight - this.lineHeight >> 3) * 6, 20);
                  g.setColor(16777215);
                  if (this.tickCount % 6 <= 2) {
                     g.drawString(
                        "\u4e0d",
                        this.screenWidth - 60 + 30 - this.charWidth,
                        (this.screenHeight - this.lineHeight >> 3) * 6,
                        20
                     );
                  }

                  g.drawLine(
                     this.screenWidth - 60 - this.charWidth - 2 + 30,
                     (this.screenHeight - this.lineHeight >> 3) * 6 + this.lineHeight,
                     this.screenWidth - 60 - this.charWidth + this.charWidth + 30,
                     (this.screenHeight - this.lineHeight >> 3) * 6 + this.lineHeight
                  );
               }

               g.drawString(
                  "\u786e\u5b9a", this.screenWidth - this.charWidth * 2 - 2, this.screenHeight - this.lineHeight - 2, 20
               );
               break;
            // Settings: a single on/off choice for sound. The current value blinks in white and is
            // underlined, and the other value stays green.
            case 500:
               g.setColor(0);
               g.fillRect(0, 0, this.screenWidth, this.screenHeight);
               g.setColor(65280);
               g.drawString(
                  "\u6e38\u620f\u8bbe\u7f6e",
                  (this.screenWidth - this.charWidth * 4 >> 1) + 1,
                  15,
                  20
               );
               g.drawString(
                  "\u97f3\u6548",
                  (this.screenWidth - this.charWidth * 2 >> 1) + 1,
                  15 + this.lineHeight * 2,
                  20
               );
               if (this.soundOn) {
                  // The right-hand choice sits at x = 176 - 35 - 12 = 129 with charWidth 12; the
                  // left-hand one sits at x = 35.
                  g.drawString("\u5173", this.screenWidth - 35 - this.charWidth, (this.screenHeight - this.lineHeight >> 3) * 4, 20);
                  g.setColor(16777215);
                  if (this.tickCount % 6 <= 2) {
                     g.drawString("\u5f00", 35, (this.screenHeight - this.lineHeight >> 3) * 4, 20);
                  }

                  g.drawLine(33, (this.screenHeight - this.lineHeight >> 3) * 4 + this.lineHeight, 33 + this.charWidth + 2, (this.screenHeight - this.lineHeight >> 3) * 4 + this.lineHeight);
               } else {
                  g.drawString("\u5f00", 35, (this.screenHeight - this.lineHeight >> 3) * 4, 20);
                  g.setColor(16777215);
                  if (this.tickCount % 6 <= 2) {
                     g.drawString("\u5173", this.screenWidth - 35 - this.charWidth, (this.screenHeight - this.lineHeight >> 3) * 4, 20);
                  }

                  g.drawLine(this.screenWidth - 35 - this.charWidth - 2, (this.screenHeight - this.lineHeight >> 3) * 4 + this.lineHeight, this.screenWidth - 35 - this.charWidth + this.charWidth, (this.screenHeight - this.lineHeight >> 3) * 4 + this.lineHeight);
               }

               g.drawString("\u8fd4\u56de", 2, this.screenHeight - this.lineHeight - 2, 20);
               break;
            case 600:
               // Reset on every paint, so states entered from the menu start their counters at 0.
               this.frameCounter = 0;
               g.setColor(this.backgroundColor);
               g.fillRect(0, 0, this.screenWidth, this.screenHeight);
               // The flash image, reloaded by returnToMenu, serves as the menu background with its
               // top-left corner at the origin.
               g.drawImage(this.flashImage, 0, 0, 20);
               g.setColor(16777215);
               // Arrow heads 25 pixels either side of the centre, on a baseline 4 pixels below the
               // bottom text row: the left one points left and the right one points right,
               // matching the left and right keys that change the choice.
               this.drawDiagonalLines(g, (this.screenWidth >> 1) - 25, this.screenHeight - this.lineHeight + 4, 5, 1);
               this.drawDiagonalLines(g, (this.screenWidth >> 1) + 25, this.screenHeight - this.lineHeight + 4, 5, -1);
               g.drawString(
                  "\u786e\u5b9a", this.screenWidth - this.charWidth * 2 - 2, this.screenHeight - this.lineHeight - 2, 20
               );
               g.drawString("\u9000\u51fa", 2, this.screenHeight - this.lineHeight - 2, 20);
               // The selected label is centred horizontally and anchored by its bottom 6 pixels
               // above the screen edge, between the arrows.
               g.drawString(this.menuLabels[this.choiceIndex], this.screenWidth >> 1, this.screenHeight - 6, 1 | 32);
               break;
            // Pause menu: five items, with the highlighted one redrawn in white. The sound item
            // shows its current setting only while highlighted.
            case 700:
               g.setColor(0);
               g.fillRect(0, 0, this.screenWidth, this.screenHeight);
               g.setColor(65280);
               String soundLabel = "";
               int spaceWidth = this.font.stringWidth(" ");
               if (this.soundOn) {
                  soundLabel = "\u5f00";
               } else {
                  soundLabel = "\u5173";
               }

               String[] pauseItems = new String[]{"\u7ee7 \u7eed", "\u97f3 \u6548 ", "\u83dc \u5355", "\u5e2e\u52a9", "\u9000 \u51fa"};
               g.drawString("\u6e38\u620f\u6682\u505c", (this.screenWidth - this.charWidth * 4 >> 1) + 1, 20, 20);
               // The title is drawn twice, one pixel apart horizontally, to thicken it.
               g.drawString("\u6e38\u620f\u6682\u505c", this.screenWidth - this.charWidth * 4 >> 1, 20, 20);

               for (int item = 0; item < pauseItems.length; item++) {
                  // Item rows start at y = 30 + (lineHeight + 3), each lineHeight + 3 below the
                  // last. With lineHeight 12 the first is at 45 and the fifth at 105.
                  g.drawString(pauseItems[item], this.screenWidth - this.charWidth * 2 - spaceWidth >> 1, 30 + (this.lineHeight + 3) * (item + 1), 20);
               }

               // The next key in this menu clears cheatActive, so the label shows only until then.
               if (this.cheatActive) {
                  g.drawString("\u4f5c\u5f0a\u6a21\u5f0f", this.screenWidth - this.charWidth * 4 - spaceWidth >> 1, this.screenHeight - (this.lineHeight + 3), 20);
               }

               g.setColor(16777215);
               if (this.menuCursor == 1) {
                  g.drawString("\u97f3 \u6548 " + soundLabel, this.screenWidth - this.charWidth * 2 - spaceWidth >> 1, 30 + (this.lineHeight + 3) * (this.menuCursor + 1), 20);
               } else {
                  g.drawString(pauseItems[this.menuCursor], this.screenWidth - this.charWidth * 2 - spaceWidth >> 1, 30 + (this.lineHeight + 3) * (this.menuCursor + 1), 20);
               }

               g.drawString("\u786e\u5b9a", this.screenWidth - this.charWidth * 2 - 2, this.screenHeight - this.lineHeight - 2, 20);
               break;
            case 999:
               g.setColor(0);
               g.fillRect(0, 0, this.screenWidth, this.screenHeight);
               g.setColor(16711680);
               // Error text from a caught exception, drawn in red at y = 40.
               g.drawString(this.errorMessage, 0, 40, 20);
         }
      } catch (Exception ex) {
         // Also writes the state and errorCode to standard output. The text drawn on screen uses
         // the colour set to black just before.
         ex.printStackTrace();
         g.setColor(0);
         System.out.println("sccpg" + this.state + "e" + this.errorCode + ex.toString());
         this.errorMessage = "gs" + this.state + "e" + this.errorCode + ex.toString();
         g.drawString(ex.toString() + this.errorCode + "game" + this.state, 0, 20, 20);
         long errorTime = System.currentTimeMillis();

         // Keeps the error on screen for ten seconds before quitting.
         while (System.currentTimeMillis() - errorTime < 10000L) {
         }

         // run sees this flag at its next loop check and exits the application.
         this.quitRequested = true;
      }
   }

   public final void run() {
      // Each pass handles one tick: the state's work, a synchronous repaint, input handling, and a
      // sleep that pads the tick to 80 ms.
      this.frameTime = 0L;

      try {
         while (!this.quitRequested) {
            // Start time for the padding sleep at the end of the tick.
            long frameStart = System.currentTimeMillis();
            switch (this.state) {
               case 40:
                  // Story: one pixel of scroll per tick. After 270 ticks (at least 21.6 s) it
                  // stops the music and moves to the briefing, unless the select key skipped the
                  // story earlier.
                  this.frameCounter++;
                  if (this.frameCounter > 270) {
                     this.stopMusic();
                     this.state = 70;
                     this.frameCounter = 0;
                  }
                  this.repaint();
                  this.serviceRepaints();
                  break;
               case 50:
                  // Ending: frameCounter advances only once it is already above 15, and paint then
                  // scrolls the epilogue with it until it passes 120.
                  if (this.frameCounter > 15) {
                     this.frameCounter++;
                  }
                  this.repaint();
                  this.serviceRepaints();
                  break;
               case 60:
                  // Waits 20 ticks on the completion banner, then advances levelIndex and loads
                  // that level before its briefing. After the increment, levelIndex must still be
                  // a valid row of resetLevel's table and of the briefing arrays.
                  this.frameCounter++;
                  if (this.frameCounter >= 20) {
                     this.frameCounter = 0;
                     this.levelIndex++;
                     this.resetLevel();
                     this.state = 70;
                  }
                  this.repaint();
                  this.serviceRepaints();
                  break;
               case 70:
                  this.frameCounter++;
                  // Shows the next dialogue line every 20 ticks (1.6 s). On reaching dialogEnd it
                  // starts the level track (levelIndex + 1) and enters play with the opening
                  // transition.
                  if (this.frameCounter % 20 == 0) {
                     this.dialogIndex++;
                     if (this.dialogIndex == this.dialogEnd) {
                        this.transitionActive = true;
                        this.playMusic(this.levelIndex + 1);
                        this.state = 300;
                        this.pendingFlash = 1;
                        this.frameCounter = 0;
                     }
                     // Repaints only when the line changes, leaving the briefing on screen between
                     // steps.
                     this.repaint();
                     this.serviceRepaints();
                  }
                  break;
               case 90:
                  // Unit list auto-scroll: two pixels per tick, stopping once frameCounter reaches
                  // 2600.
                  if (this.frameCounter < 2600) {
                     this.frameCounter += 2;
                  }
                  this.repaint();
                  this.serviceRepaints();
                  break;
               case 100:
                  // Paints the logo before the slow resource loading, so it is visible while
                  // initResources runs.
                  this.repaint();
                  this.serviceRepaints();
                  this.initResources();
                  // The next paint in state 150 draws the flash image once, and startTime starts
                  // its 2500 ms display.
                  this.pendingFlash = 1;
                  this.flashImage = this.loadImage("/flash.png");
                  this.startTime = System.currentTimeMillis();
                  this.state = 150;
                  break;
               case 150:
                  // Leaves the flash screen after 2500 ms; handleInput can leave it sooner on any
                  // key.
                  if (System.currentTimeMillis() - this.startTime >= 2500L) {
                     this.state = 600;
                  }
                  this.repaint();
                  this.serviceRepaints();
                  break;
               case 200:
                  // Byte lengths of the 41 images packed in the tile resource, cut in order into
                  // world.tileSprites. The briefing screen draws indices 39 and 40, so the table
                  // must keep at least 41 entries.
                  int[] imageSizes = new int[]{
                     168,
                     171,
                     167,
                     172,
                     165,
                     173,
                     168,
                     172,
                     721,
                     208,
                     227,
                     318,
                     302,
                     314,
                     302,
                     323,
                     307,
                     316,
                     306,
                     316,
                     305,
                     314,
                     294,
                     315,
                     305,
                     315,
                     292,
                     213,
                     263,
                     253,
                     264,
                     195,
                     165,
                     197,
                     279,
                     238,
                     189,
                     200,
                     167,
                     377,
                     353
                  };
                  this.world.tileSprites = new Image[imageSizes.length];
                  this.loadImageSheet(this.world.tileSprites, "must.png", 10809, imageSizes);
                  // The first level is index 0, whatever value initResources set.
                  this.levelIndex = 0;
                  // resetLevel runs after the loading paint in state 200 has stored
                  // screenGraphics. This holds because handleInput's menu branch repaints
                  // synchronously right after switching to 200.
                  this.resetLevel();
                  // Track 0 plays under the story.
                  this.playMusic(0);
                  this.state = 40;
                  this.frameCounter = 0;
                  this.repaint();
                  this.serviceRepaints();
                  break;
               case 300:
                  // Play: the world advances one step per tick and is then drawn by paint's state
                  // 300.
                  this.world.update();
                  this.repaint();
                  this.serviceRepaints();
                  break;
               default:
                  // The remaining states (splash, menus, help, pause, failure and the error
                  // screen) only need repainting; their changes come from paint or handleInput.
                  this.repaint();
                  this.serviceRepaints();
            }

            this.tickCount++;
            // Input is processed here once per tick, after the repaint, while a key is held or a
            // press is pending. The press is then marked handled, but a held key repeats on later
            // ticks, throttled by inputCooldown.
            if (this.keyHeld || this.keyPending) {
               this.handleInput();
               this.keyPending = false;
            }

            if (this.inputCooldown > 0) {
               this.inputCooldown--;
            }

            // Pads each tick to 80 ms, about 12.5 ticks per second, which the tick counts used
            // elsewhere assume.
            this.frameTime = System.currentTimeMillis() - frameStart;
            if (this.frameTime < 80L) {
               Thread.sleep(80 - this.frameTime);
            }
         }
      } catch (Exception ex) {
         // Any exception in the loop switches to the error screen, with a message built from the
         // state and errorCode.
         ex.printStackTrace();
         this.errorMessage = "rs" + this.state + "e" + this.errorCode + ex.toString();
         this.state = this.quitState;
         this.repaint();
         // keyPressed still updates lastKey on the event thread, so the wait below can end.
         this.serviceRepaints();

         // Waits until the 0 key is pressed.
         while (this.lastKey != 48) {
         }
      }

      // Reached after quitRequested ends the loop, or after the error wait.
      this.midlet.exitApp();
   }

   /**
    * Called on the platform's event thread. It records the key and the flags, and run's next tick
    * acts on them through handleInput.
    */
   protected final void keyPressed(int keyCode) {
      this.keyHeld = true;
      this.keyPending = true;
      // The exit key requests quitting from any state.
      if (keyCode == this.keyExit) {
         this.quitRequested = true;
      }

      // During play the raw code is kept for the world. Elsewhere the fire key is treated as the
      // select key, so it confirms menu choices.
      if (this.state == 300) {
         this.lastKey = keyCode;
      } else if (keyCode == this.keyFire) {
         this.lastKey = this.keySelect;
      } else {
         this.lastKey = keyCode;
      }
   }

   /**
    * Releasing any key stops the repeat in run; during play the world is also told which key was
    * released.
    */
   protected final void keyReleased(int keyCode) {
      this.keyHeld = false;
      if (this.state == 300) {
         this.world.onKeyReleased(keyCode);
      }

      this.keyPending = false;
   }

   /**
    * Acts on lastKey for the current state. Most branches wait for inputCooldown to reach 0 and
    * then set it again, so a held key repeats at most every few ticks.
    */
   private final void handleInput() {
      this.errorCode = 2;
      switch (this.state) {
         // Story: select skips to the briefing. The star key (42) toggles sound, restarting track
         // 0 or stopping it, and saves the setting.
         case 40:
            if (this.inputCooldown == 0) {
               this.inputCooldown = 3;
               if (this.lastKey == this.keySelect) {
                  this.stopMusic();
                  this.state = 70;
                  this.frameCounter = 0;
                  this.repaint();
                  this.serviceRepaints();
               } else if (this.lastKey == 42) {
                  this.inputCooldown = 3;
                  this.soundOn = !this.soundOn;
                  if (this.soundOn) {
                     this.playMusic(0);
                  } else {
                     this.stopMusic();
                  }

                  this.world.setSoundOn(this.soundOn);
                  this.saveSound(this.soundOn);
               }
            }
            break;
         // Ending: any key after frameCounter passes 100 returns to the main menu.
         case 50:
            if (this.inputCooldown == 0 && this.frameCounter > 100) {
               this.inputCooldown = 15;
               this.returnToMenu();
            }
            break;
         // Briefing: any key shows the next line at once. After the last line it starts the
         // level's music and enters play.
         case 70:
            if (this.inputCooldown == 0) {
               this.inputCooldown = 10;
               this.dialogIndex++;
               if (this.dialogIndex == this.dialogEnd) {
                  this.playMusic(this.levelIndex + 1);
                  this.state = 300;
                  this.pendingFlash = 1;
                  this.frameCounter = 0;
               }

               this.repaint();
               this.serviceRepaints();
            }
            break;
         // Help: back leaves the screen, and down and up turn the five pages (0 to 4), stopping at
         // each end.
         case 80:
            if (this.inputCooldown == 0) {
               this.inputCooldown = 4;
               if (this.lastKey == this.keyBack) {
                  this.keyHeld = false;
                  this.menuCursor = 0;
                  // Back goes to the pause menu if help was opened from there, otherwise to the
                  // main menu.
                  if (this.fromPauseMenu) {
                     this.fromPauseMenu = false;
                     this.state = 700;
                  } else {
                     this.state = 600;
                  }

                  this.repaint();
                  this.serviceRepaints();
               } else if (this.lastKey == this.keyDown && this.menuCursor < 4) {
                  this.menuCursor++;
               } else if (this.lastKey == this.keyUp && this.menuCursor > 0) {
                  this.menuCursor--;
               }
            }
            break;
         // Unit list: back stops the music and returns to the main menu; star toggles sound using
         // track 10.
         case 90:
            if (this.inputCooldown == 0) {
               this.inputCooldown = 4;
               if (this.lastKey == this.keyBack) {
                  this.keyHeld = false;
                  this.menuCursor = 0;
                  this.stopMusic();
                  this.state = 600;
                  this.repaint();
                  this.serviceRepaints();
               } else if (this.lastKey == 42) {
                  this.inputCooldown = 3;
                  this.soundOn = !this.soundOn;
                  if (this.soundOn) {
                     this.playMusic(10);
                  } else {
                     this.stopMusic();
                  }

                  this.world.setSoundOn(this.soundOn);
                  this.saveSound(this.soundOn);
               }
            }

            // Scrolling sits outside the cooldown, so a held up or down key moves the list on
            // every tick: up adds 7 pixels and down removes 9.
            if (this.lastKey == this.keyDown && this.frameCounter > 0) {
               this.frameCounter -= 9;
            } else if (this.lastKey == this.keyUp && this.frameCounter < 2600) {
               this.frameCounter += 7;
            }
            break;
         // About screen: only the back key leaves.
         case 99:
            if (this.inputCooldown == 0 && this.lastKey == this.keyBack) {
               this.inputCooldown = 4;
               this.state = 600;
               this.keyHeld = false;
            }
            break;
         // Flash screen: any key goes straight to the main menu.
         case 150:
            if (this.inputCooldown == 0) {
               this.inputCooldown = 4;
               this.state = 600;
               this.keyHeld = false;
            }
            break;
         // Play: back pauses and stops the music, star toggles sound with the level's track, and
         // select restarts the level's briefing without reloading the level.
         case 300:
            if (this.lastKey == this.keyBack && this.inputCooldown == 0) {
               this.stopMusic();
               this.menuCursor = 0;
               this.state = 700;
               this.inputCooldown = 3;
            } else if (this.lastKey == 42 && this.inputCooldown == 0) {
               this.inputCooldown = 3;
               this.soundOn = !this.soundOn;
               if (this.soundOn) {
                  this.playMusic(this.levelIndex + 1);
               } else {
                  this.stopMusic();
               }

               this.world.setSoundOn(this.soundOn);
               this.saveSound(this.soundOn);
            } else if (this.lastKey == this.keySelect && this.inputCooldown == 0) {
               this.inputCooldown = 4;
               this.frameCounter = 0;
               this.stopMusic();
               this.state = 70;
               this.repaint();
               this.serviceRepaints();
            } else {
               // Any other key goes to the world with no cooldown, and so do back, star and select
               // while the cooldown is still running.
               this.world.onKeyPressed();
            }
            break;
         // Failure screen: keys 2 and 8 (codes 50 and 56) and left and right flip the highlighted
         // answer; select or 5 (code 53) confirms it.
         case 400:
            if (this.inputCooldown == 0) {
               this.inputCooldown = 3;
               if (this.lastKey == 50 || this.lastKey == this.keyLeft || this.lastKey == 56 || this.lastKey == this.keyRight) {
                  this.yesSelected = !this.yesSelected;
               }

               // Retry reloads the current level and replays its briefing.
               if ((this.lastKey == this.keySelect || this.lastKey == 53) && this.yesSelected) {
                  this.frameCounter = 0;
                  this.resetLevel();
                  this.state = 70;
                  this.repaint();
                  this.serviceRepaints();
               }

               // Both tests read yesSelected after any flip above, so a single key can trigger at
               // most one of them.
               if ((this.lastKey == this.keySelect || this.lastKey == 53) && !this.yesSelected) {
                  this.returnToMenu();
                  this.keyHeld = false;
               }
            }
            break;
         // Settings: the same keys as on the failure screen flip soundOn; back or 5 saves the
         // value and returns to the main menu.
         case 500:
            if (this.inputCooldown == 0) {
               this.inputCooldown = 3;
               if (this.lastKey == 50 || this.lastKey == this.keyLeft || this.lastKey == 56 || this.lastKey == this.keyRight) {
                  this.soundOn = !this.soundOn;
               }

               if (this.lastKey == this.keyBack || this.lastKey == 53) {
                  this.saveSound(this.soundOn);
                  this.state = 600;
                  this.repaint();
                  this.serviceRepaints();
               }
            }
            break;
         case 600:
            if (this.inputCooldown == 0) {
               this.inputCooldown = 4;
               // Left and right wrap around the six menuLabels.
               if (this.lastKey == this.keyLeft) {
                  if (this.choiceIndex == 0) {
                     this.choiceIndex = this.menuLabels.length - 1;
                  } else {
                     this.choiceIndex--;
                  }
               } else if (this.lastKey == this.keyRight) {
                  if (this.choiceIndex == this.menuLabels.length - 1) {
                     this.choiceIndex = 0;
                  } else {
                     this.choiceIndex++;
                  }
               } else if (this.lastKey == this.keySelect || this.lastKey == 53) {
                  if (this.choiceIndex == this.choiceStart) {
                     // Start: drops the menu background and goes to state 200, whose paint and
                     // loop tick load the game.
                     this.state = 200;
                     this.flashImage = null;
                     this.inputCooldown = 0;
                  } else if (this.choiceIndex == this.choiceSettings) {
                     this.state = 500;
                     this.pendingFlash = 1;
                  } else if (this.choiceIndex == this.choiceUnits) {
                     // Units: resets tickCount, loads the sprite sheet if it is not already there,
                     // starts track 10 and opens the list.
                     this.tickCount = 0;
                     if (this.world.spriteSheet == null) {
                        // Same table as in initResources; both must describe the same packed
                        // resource.
                        int[] imageSizes = new int[]{
                           338,
                           338,
                           384,
                           336,
                           327,
                           362,
                           323,
                           314,
                           362,
                           332,
                           328,
                           372,
                           326,
                           327,
                           394,
                           331,
                           324,
                           370,
                           323,
                           315,
                           363,
                           337,
                           327,
                           362,
                           331,
                           332,
                           314,
                           326,
                           329,
                           324,
                           318,
                           325,
                           334,
                           334,
                           329,
                           329,
                           333,
                           333,
                           328,
                           329,
                           379,
                           260,
                           355,
                           225,
                           385,
                           259,
                           358,
                           224,
                           222,
                           218,
                           376,
                           385,
                           386,
                           373,
                           341,
                           363,
                           316,
                           339,
                           339,
                           363,
                           313,
                           341,
                           601,
                           587,
                           566,
                           588,
                           436,
                           430,
                           445,
                           432,
                           437,
                           426,
                           444,
                           430
                        };
                        this.world.spriteSheet = new Image[imageSizes.length];
                        this.loadImageSheet(this.world.spriteSheet, "enemy.png", 26405, imageSizes);
                     }

                     this.playMusic(10);
                     this.state = 90;
                  } else if (this.choiceIndex == this.choiceHelp) {
                     this.state = 80;
                  } else if (this.choiceIndex == this.choiceAbout) {
                     this.state = 99;
                  }

                  // Every selection resets the page cursor and clears keyHeld, so a still-held
                  // select key does not repeat into the new screen.
                  this.menuCursor = 0;
                  this.keyHeld = false;
                  this.repaint();
                  this.serviceRepaints();
                  if (this.choiceIndex == this.choiceQuit) {
                     this.quitRequested = true;
                  }
               } else if (this.lastKey == this.keyBack) {
                  this.quitRequested = true;
               }
            }
            break;
         // Pause: up and down, or 2 and 8, move the cursor through the five items with
         // wrap-around; select or 5 acts on the highlighted item.
         case 700:
            if (this.inputCooldown == 0) {
               this.inputCooldown = 3;
               // Any accepted key clears the cheat label that paint shows.
               if (this.cheatActive) {
                  this.cheatActive = false;
               }

               if (this.lastKey == this.keyUp || this.lastKey == 50) {
                  if (this.menuCursor == 0) {
                     this.menuCursor = 4;
                  } else {
                     this.menuCursor--;
                  }
               } else if (this.lastKey == this.keyDown || this.lastKey == 56) {
                  if (this.menuCursor == 4) {
                     this.menuCursor = 0;
                  } else {
                     this.menuCursor++;
                  }
               }

               if (this.lastKey == this.keySelect || this.lastKey == 53) {
                  if (this.menuCursor == 0) {
                     // Resume: a cooldown of 10 ticks (about 0.8 s) delays play's back, star and
                     // select commands, so the confirming key does not trigger one at once. The
                     // typed digits are discarded and the level track restarts.
                     this.inputCooldown = 10;
                     this.codeLength = 0;
                     this.cheatActive = false;
                     this.playMusic(this.levelIndex + 1);
                     this.state = 300;
                  } else if (this.menuCursor == 1) {
                     // Flips the sound setting and passes it to the world; the new value appears
                     // next to the item.
                     this.soundOn = !this.soundOn;
                     this.world.setSoundOn(this.soundOn);
                  } else if (this.menuCursor == 2) {
                     // Menu: leaves the level through returnToMenu.
                     this.returnToMenu();
                  } else if (this.menuCursor == 3) {
                     // Help opened from pause; fromPauseMenu makes back return here.
                     this.fromPauseMenu = true;
                     this.state = 80;
                     this.menuCursor = 0;
                  } else if (this.menuCursor == 4) {
                     this.quitRequested = true;
                  }
               }

               // Seven digits typed in the pause menu are compared with the first secret code.
               if (this.lastKey >= 48 && this.lastKey <= 57 && this.codeLength <= 6) {
                  // The codeLength <= 6 test guarantees a free slot in the seven-byte array, so
                  // once seven digits are in, further digits are ignored until play resumes.
                  // Digits 2, 5 and 8 still move or select in the menu above while they are
                  // recorded.
                  this.enteredCode[this.codeLength] = (byte)(this.lastKey - 48);
                  this.codeLength++;
                  if (this.codeLength == 7) {
                     // Stays true only if all seven digits match: a mismatch sets it to false and
                     // ends the loop by moving index to codeLength. For example, if the third
                     // digit differs, the first two set it to true, and the third sets it to false
                     // and stops the loop.
                     for (int index = 0; index < this.codeLength; index++) {
                        if (this.enteredCode[index] == this.secretCodes[0][index]) {
                           this.cheatActive = true;
                        } else {
                           this.cheatActive = false;
                           index = this.codeLength;
                        }
                     }

                     // Only a full match is passed on, as true, to the world's setInvulnerable.
                     if (this.cheatActive) {
                        this.world.setInvulnerable(this.cheatActive);
                     }
                  }
               }
            }
      }
   }

   /**
    * Draws a filled triangle from vertical lines. For each step from 0 to length, a line at x +
    * step * direction spans y - step to y + step, so direction 1 puts the point at x facing left
    * and -1 gives one facing right. With length 5 the widest line is 11 pixels tall.
    */
   private void drawDiagonalLines(Graphics g, int x, int y, int length, int direction) {
      for (int step = 0; step <= length; step++) {
         g.drawLine(x + step * direction, y - step * direction, x + step * direction, y + step * direction);
      }
   }

   // Builds a string from indices into charTable; the first element holds the count.
   String decodeText(int[] codes) {
      StringBuffer text = new StringBuffer("");
      int index = 0;

      // Appends codes[1] through codes[count], so the array needs count + 1 elements. For codes
      // {2, 0, 1} it returns "ab", and a count of 0 returns an empty string.
      for (int count = codes[index]; index < count; index++) {
         text.append(this.charTable[codes[index + 1]]);
      }

      return text.toString();
   }

   // Splits one packed resource into images of the given byte lengths.
   private void loadImageSheet(Image[] images, String name, int size, int[] lengths) {
      try {
         byte[] bytes = new byte[size];
         // readFully fills the buffer of exactly size bytes, over as many reads as that takes.
         DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/" + name));
         stream.readFully(bytes);
         stream.close();
         int offset = 0;

         // Image n starts where image n - 1 ended, so with lengths 338 and 338 the second image
         // covers bytes 338 to 675. A failure stops the slicing and leaves the remaining slots
         // null; the exception is only printed.
         for (int index = 0; index < lengths.length; index++) {
            images[index] = Image.createImage(bytes, offset, lengths[index]);
            offset += lengths[index];
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   /**
    * Loads one image from the application's resources by absolute path. It returns null and prints
    * the path if the image cannot be created.
    */
   private Image loadImage(String path) {
      this.errorCode = 1;

      try {
         return Image.createImage(path);
      } catch (Exception ex) {
         System.out.println("Image " + path + ex);
         return null;
      }
   }

   // Records: 1 = unlocked levels, 2 = ten 13-byte slots (9 bytes and an int), 3 = sound flag.
   private void loadSaveData() {
      try {
         // The true argument creates the store if it does not exist.
         this.recordStore = RecordStore.openRecordStore("SCren", true);
         // A new store gets its three default records first, so the reads below find ids 1, 2 and
         // 3. Record ids in a record store start at 1 and follow the order of addRecord calls.
         if (this.recordStore.getNumRecords() == 0) {
            this.createSaveData();
         }

         for (int recordId = 1; recordId <= 3; recordId++) {
            byte[] record = this.recordStore.getRecord(recordId);
            ByteArrayInputStream input = new ByteArrayInputStream(record);
            DataInputStream data = new DataInputStream(input);
            switch (recordId) {
               case 1:
                  // Record 1 begins with a count byte followed by that many entries, which fill
                  // unlockedLevels from index 1.
                  this.unlockedLevels[0] = data.readByte();

                  for (int level = 0; level < this.unlockedLevels[0]; level++) {
                     this.unlockedLevels[level + 1] = data.readByte();
                  }
                  break;
               case 2:
                  for (int slot = 0; slot < 10; slot++) {
                     for (int field = 0; field < 9; field++) {
                        this.levelData[slot][field] = data.readByte();
                     }

                     // Each slot is 13 bytes: nine single bytes, then a four-byte big-endian int
                     // read with readInt.
                     this.levelScores[slot] = data.readInt();
                  }
                  break;
               case 3:
                  // Any positive first byte means sound on.
                  this.soundOn = record[0] > 0;
            }

            data.close();
         }

         // Closed and set to null so that saveSound and saveProgress find no open store and open
         // their own.
         this.recordStore.closeRecordStore();
         this.recordStore = null;
      } catch (Exception ex) {
         // On any failure the remaining reads are abandoned, the arrays keep whatever was read so
         // far and their zero defaults, and the store reference is dropped.
         System.out.println(ex.toString());
         this.recordStore = null;
      }
   }

   private void createSaveData() {
      // Default content: written alone as record 1, and as the nine-byte part of every save slot
      // in record 2.
      byte[] defaults = new byte[]{6, 15, 11, 0, 24, 4, 17, 0, 0};

      try {
         // This is the first addRecord on an empty store, so it becomes record 1.
         this.recordStore.addRecord(defaults, 0, defaults.length);
         ByteArrayOutputStream output = new ByteArrayOutputStream();
         DataOutputStream data = new DataOutputStream(output);
         int count = 10;

         // Ten slots of the same nine bytes plus a zero int: 10 * 13 = 130 bytes for record 2.
         while (count > 0) {
            data.write(defaults);
            data.writeInt(0);
            count--;
         }

         byte[] slots = output.toByteArray();
         data.close();
         this.recordStore.addRecord(slots, 0, slots.length);
         // Record 3: sound on by default.
         byte[] soundFlag = new byte[]{1};
         this.recordStore.addRecord(soundFlag, 0, soundFlag.length);
      } catch (Exception ex) {
         // If creation fails, the store is closed and dropped, so the reads in loadSaveData fail
         // and fall into its own handler.
         ex.printStackTrace();
         if (this.recordStore != null) {
            try {
               this.recordStore.closeRecordStore();
            } catch (Exception ignored) {
            }

            this.recordStore = null;
         }
      }
   }

   /**
    * Writes the setting as the one-byte record 3, 1 for on and 0 for off, opening and closing the
    * store itself.
    */
   private void saveSound(boolean on) {
      byte[] flag = new byte[1];
      if (on) {
         flag[0] = 1;
      } else {
         flag[0] = 0;
      }

      try {
         // Writes only when no store is currently open through recordStore; otherwise the call
         // does nothing.
         if (this.recordStore == null) {
            this.recordStore = RecordStore.openRecordStore("SCren", true);
            this.recordStore.setRecord(3, flag, 0, flag.length);
            this.recordStore.closeRecordStore();
            this.recordStore = null;
         }
      } catch (Exception ex) {
         System.out.println("saving sound" + ex);
      }
   }

   /**
    * recordId 1 rewrites record 1 from unlockedLevels; any other recordId updates one 13-byte slot
    * of record 2 in place.
    */
   private void saveProgress(int recordId, int slot) {
      try {
         if (this.recordStore == null) {
            this.recordStore = RecordStore.openRecordStore("SCren", true);
         }

         if (recordId == 1) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(output);

            // Writes the count at index 0 and then that many entries, the layout loadSaveData
            // reads.
            for (int index = 0; index <= this.unlockedLevels[0]; index++) {
               data.writeByte(this.unlockedLevels[index]);
            }

            byte[] bytes = output.toByteArray();
            data.close();
            this.recordStore.setRecord(1, bytes, 0, bytes.length);
         } else {
            // Reads the whole slot record, changes bytes slot * 13 to slot * 13 + 12 and writes it
            // back; slot 2 therefore covers bytes 26 to 38. slot must be 0 to 9 to fit the
            // 130-byte record.
            byte[] record = this.recordStore.getRecord(2);

            for (int index = 0; index < this.unlockedLevels.length; index++) {
               // The nine unlockedLevels entries fill the slot's nine byte fields.
               record[slot * 13 + index] = (byte)this.unlockedLevels[index];
            }

            // Stores recordValue in big-endian order to match readInt, so 0x01020304 becomes 1, 2,
            // 3, 4. The & 0xFF after the shift trims the sign bits that >> copies down from a
            // negative value.
            record[slot * 13 + 9] = (byte)((this.recordValue & -16777216) >> 24 & 0xFF);
            record[slot * 13 + 10] = (byte)((this.recordValue & 16711680) >> 16 & 0xFF);
            record[slot * 13 + 11] = (byte)((this.recordValue & 65280) >> 8 & 0xFF);
            record[slot * 13 + 12] = (byte)(this.recordValue & 255);
            this.recordStore.setRecord(2, record, 0, record.length);
         }

         this.recordStore.closeRecordStore();
         this.recordStore = null;
      } catch (Exception ex) {
         System.out.println("saving " + ex);
      }
   }

   /**
    * Reloads the level at levelIndex into the world and clears per-attempt values. Used for a new
    * game, for the next level and for a retry.
    */
   private void resetLevel() {
      // One row per level index 0 to 7, each passed whole to the world's loadLevel. A levelIndex
      // outside that range throws here.
      int[][] levels = new int[][]{
         {45, 16, 16, 1, 0, 0, 0, 0},
         {45, 24, 14, 2, 0, 0, 0, 16},
         {45, 24, 24, 3, 0, 0, 0, 48},
         {45, 14, 14, 4, 0, 0, 0, 64},
         {45, 24, 24, 5, 0, 0, 0, 32},
         {45, 16, 16, 6, 0, 0, 0, 16},
         {45, 32, 32, 7, 0, 0, 0, 32},
         {45, 16, 16, 8, 0, 0, 0, 16}
      };
      this.world.loadLevel(levels[this.levelIndex]);
      // Gives the world the Graphics captured by paint in state 200.
      this.world.setGraphics(this.screenGraphics);
      this.world.setSoundOn(this.soundOn);
      this.savedTrack = -1;
      this.recordValue = 0;
      // Clears the key flags so a key still held from the menu or briefing is not replayed into
      // the new level.
      this.keyHeld = false;
      this.keyPending = false;
   }

   /**
    * Frees the level's actors and tile images, unloads the world, then reloads the flash image as
    * the menu background. The sprite sheet is kept for the unit list.
    */
   private void returnToMenu() {
      this.world.actors = null;
      this.world.tileSprites = null;
      this.world.unload();
      this.flashImage = this.loadImage("/flash.png");
      this.state = 600;
   }

   /**
    * Stores the value that saveProgress later writes into a slot; resetLevel clears it.
    */
   public void setRecordValue(int value) {
      this.recordValue = value;
   }

   // Draws a grid of black squares that grow (type 6) or shrink (type 7) with each step.
   private int drawTransition(Graphics g, int type, int step, int delta) {
      // step advances by delta before drawing, and the new step is returned so the caller can keep
      // it in frameCounter.
      step += delta;
      switch (type) {
         // Growing squares: the screen is a grid of cells screenWidth / 8 = 22 wide and
         // screenHeight / 8 = 25 tall, and each cell gets a black square of width step and height
         // step * 204 / 176. Once step exceeds 25 the transition ends.
         case 6:
            g.setColor(0);
            if (step > this.screenHeight / 8) {
               this.transitionActive = false;
               return step;
            } else {
               for (int row = 0; row <= this.screenHeight / 8; row++) {
                  for (int col = 0; col <= this.screenWidth / 8; col++) {
                     g.fillRect(
                        this.screenWidth / 8 * col,
                        this.screenHeight / 8 * row,
                        step,
                        step * this.screenHeight / this.screenWidth
                     );
                  }
               }
            }
         // Shrinking squares: each cell is covered by a black rectangle of (22 - step) by (25 -
         // step * 204 / 176). At step 2 that is 20 by 23, since 408 / 176 rounds down to 2.
         case 7:
            g.setColor(0);
            if (step <= this.screenHeight / 8) {
               for (int row = 0; row <= this.screenHeight / 8; row++) {
                  for (int col = 0; col <= this.screenWidth / 8; col++) {
                     g.fillRect(
                        this.screenWidth / 8 * col,
                        this.screenHeight / 8 * row,
                        this.screenWidth / 8 - step,
                        this.screenHeight / 8 - step * this.screenHeight / this.screenWidth
                     );
                  }
               }

               return step;
            } else {
               // Once step passes 25 nothing more is drawn and paint's state 300 stops calling
               // this method.
               this.transitionActive = false;
               return step;
            }
         default:
            return step;
      }
   }

   /**
    * Tracks are MIDI resources named by number: 0 for the story, levelIndex + 1 for each level and
    * 10 for the unit list, so track 3 loads /3.mid.
    */
   void playMusic(int track) {
      if (this.currentTrack != track) {
         this.currentTrack = track;
         this.player.load("/" + track + ".mid", "audio/midi");
      }

      // Playback is requested on every call with soundOn passed along, and the result is stored in
      // musicPlaying.
      this.musicPlaying = this.player.play(-1, this.soundOn);
   }

   void stopMusic() {
      // musicPlaying takes whatever stop returns.
      this.musicPlaying = this.player.stop();
   }

   /**
    * Runs when the canvas leaves the screen. It clears the key flags and stops any music; during
    * play it also tells the world to stop firing and parks the game in state 1000, which run only
    * repaints and paint draws nothing for.
    */
   protected void hideNotify() {
      this.keyHeld = false;
      this.keyPending = false;
      if (this.musicPlaying) {
         this.player.stop();
      }

      if (this.state == 300) {
         this.state = 1000;
         this.world.stopFiring();
      } else if (this.state != -1000) {
         // Any other state is remembered so showNotify can restore it.
         this.savedState = this.state;
      }
   }

   protected void showNotify() {
      // A game interrupted during play comes back paused in state 700; any other state is restored
      // as saved.
      if (this.state == 1000) {
         this.state = 700;
      } else {
         this.state = this.savedState;
         // A restored briefing restarts at its first frame so the full layout is redrawn.
         if (this.state == 70) {
            this.frameCounter = 0;
            this.repaint();
            this.serviceRepaints();
         }

         // Music resumes only if it was playing when the canvas was hidden.
         if (this.musicPlaying) {
            this.musicPlaying = this.player.play(-1, this.soundOn);
         }
      }
   }
}
