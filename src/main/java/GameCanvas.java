import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameCanvas extends Canvas
{

  /**
   * Owning MIDlet; pauseGame reports the pause through it and the constructor reads the cheat
   * property from it.
   */
  private Vampire midlet;
  /**
   * Pixel widths of the glyphs a to z, used for both cases; in letter.png the glyphs sit in 7-px
   * cells, so no width exceeds 7 and drawText clips each glyph to its width.
   */
  private static final int[] letterWidths = {5, 5, 5, 5, 4, 3, 5, 5, 2, 3, 5, 3, 7, 5, 5, 5, 5, 5, 5, 4, 5, 5, 7, 5, 4, 3};
  /**
   * Widths for '!' to '@' at indices 0 to 31, then four extra glyphs at 32 to 35 that charWidth
   * and drawText use for sharp s, c cedilla, the inverted exclamation mark and the inverted
   * question mark.
   */
  private static final int[] symbolWidths = {2, 5, 6, 4, 7, 6, 2, 3, 3, 5, 5, 2, 3, 2, 3, 5, 3, 5, 5, 5, 5, 5, 3, 5, 5, 2, 2, 6, 6, 6, 6, 6, 4, 4, 2, 6};
  /**
   * Help-page scrolling state: lastLine is the highest usable line number, lineOffset the first
   * line shown and visibleLines how many lines fit.
   */
  private int lastLine;
  private int visibleLines;
  private int lineOffset;
  /**
   * Start offsets of each laid-out help line plus a final entry for the end of the text, filled by
   * layoutText and read in pairs by paint.
   */
  private short[] lineBreaks;
  /**
   * Screen y, 80 with the fixed 208-px view, at which upward and downward moves switch between
   * moving the player and scrolling the camera.
   */
  private int topLimit;
  /**
   * Off-screen image 192 px wide (12 map columns of 16 px) and 32 px taller than the view;
   * renderTiles fills it and paint blits it with the sub-tile scroll offsets.
   */
  private Image backBuffer;
  /**
   * Helper built with this canvas and backBuffer; it owns the sprites Vector, image loading, tile
   * rendering and the nextRandom source used throughout.
   */
  private MapRenderer spriteLayer;
  private int screenWidth;
  private int screenHeight;
  private int centerX;
  private int centerY;
  protected final int maxWidth = 176;
  protected final int viewHeight;
  protected final int menuHalfWidth;
  protected final int menuBaseY;
  /**
   * Screen mode read by paint and keyPressed: 6 and 8 intro images, 9 then 1 main menu, 39 help
   * menu, 40 then 3 help page, 43 story pages, 25 or 46 then 36 loading bar, 11 then 5 play, 30
   * then 21 in-game menu, 42 then 31 continue prompt, 45 and 48 options, 397 paused.
   */
  protected int state;
  private Timer timer;
  /**
   * Task scheduled on timer every 100 ms; its stage and ticks fields are set here whenever the
   * mode changes.
   */
  private GameTimer ticker;
  /**
   * Word-wrap scratch shared by layoutText and drawTextPage: lastSpace is the index just past the
   * most recent space, lineWidth the pixel width measured so far.
   */
  private int lastSpace;
  private int lineWidth;
  /**
   * lineStart and textIndex bound the current line of a story page; textIndex keeps its value
   * between paints, so each repaint resumes the page where the last one stopped.
   */
  private int lineStart;
  private int reservedH;
  private int textIndex;
  /**
   * Scratch for drawText: charCursor walks the string, glyphWidth holds the current glyph's width
   * and textWidth the running pen offset.
   */
  private int charCursor;
  private int glyphWidth;
  private int textWidth;
  private int alignOffset;
  private char currentChar;
  private int textLength;
  private Image letterImage;
  private Image frameImage;
  private Image symbolImage;
  private Image introImage2;
  private Image guiImage;
  private Image jvhImage;
  private Image eveImage;
  private Image introImage1;
  private Image titleImage;
  private Image backgroundImage;
  /**
   * Horizontal sub-tile scroll in pixels; updateGame subtracts 16 and pulls in a new column each
   * time it reaches 16, and every change is a multiple of 4, so it stays one of 0, 4, 8 or 12
   * between updates.
   */
  protected int scrollX;
  /**
   * Vertical camera offset into the 256-px-tall map, held between 0 and 256 - viewHeight, which is
   * 48 on this screen.
   */
  private int scrollY;
  /**
   * Counts continue-prompt paints for its countdown; loadLevel and every key press during play set
   * it back to 0.
   */
  private int idleCounter;
  private Sprite player;
  /**
   * Loading bar inputs; state 36 turns loadProgress into a percentage of loadTotal.
   */
  public int loadProgress;
  public int loadTotal;
  /**
   * Set when a climb begins so that the first climb step can realign x before moving.
   */
  private boolean moveStarted;
  private int animFrame;
  /**
   * Highlighted entry of the current menu, 0-based, wrapping between 0 and menuCount - 1.
   */
  protected int selected;
  /**
   * True once a level has been started; leaving the help menu then goes to the in-game menu (21)
   * rather than the main menu.
   */
  protected boolean continuePossible;
  public boolean paused;
  public boolean needsLayout;
  private int reservedF;
  protected int menuCount;
  private boolean soundEnabled;
  /**
   * Per tile id from the map stream: [0] a sprite type, spawned for values 10 to 36; [1] a
   * collision attribute (1 blocks, 2 to 5 select snapToGrid offsets, 6 allows climbing, 7 marks
   * the start, 8 ends the level); [2] a hazard (2 drains health, 3 starts the fall).
   */
  protected int tileInfo[][];
  /**
   * Number of rows counted as visible, 15 here; a falling type-700 sprite stops at this row.
   */
  protected int visibleRows;
  /**
   * Tile ids indexed [column][row]: 12 columns of 16 rows, each tile 16 px square, column 0 at the
   * left of the view before scrollX is applied.
   */
  protected int tileMap[][];
  /**
   * stage (1 to 6) and level (1 to 3) pick the map resource and the story text entry (stage - 1) *
   * 3 + level - 1; stage 2 level 3 reads entry 5.
   */
  private int stage;
  private int level;
  public boolean mapLoaded;
  /**
   * Left open during play so advanceMapColumn can read 16 more bytes for each new column.
   */
  private DataInputStream mapStream;
  /**
   * Net camera movement within one updateGame call, reset at its start: X grows as the map scrolls
   * left and Y grows as the camera moves up. The closing loop shifts each sprite by them, and
   * paint uses them to keep particles on the map.
   */
  protected int scrollDeltaX;
  protected int scrollDeltaY;
  /**
   * Upward pixels per update for a jump, indexed by stepIndex; the 11 steps rise 92 px in all and
   * the last step is 0.
   */
  private static final int[] jumpSpeeds = {16, 16, 12, 12, 8, 8, 8, 4, 4, 4, 0};
  /**
   * Per-update step for the dash (state 18), applied both forward and upward; the seven steps add
   * up to 52 px.
   */
  private static final int[] dashSpeeds = {16, 12, 8, 8, 4, 4, 0};
  /**
   * Shared by falls (player and sprites in state 9, read after incrementing, so the first step is
   * -4 and the last, 16, repeats) and by the type-13 bobbing, which cycles all seven entries.
   */
  private static final int[] fallSpeeds = {-8, -4, 0, 4, 8, 8, 16};
  /**
   * Position in jumpSpeeds, dashSpeeds or fallSpeeds for the player's current move; each move sets
   * it to 0 when it starts.
   */
  private int stepIndex;
  /**
   * True while a jump runs; it ends when the steps run out, when the head is blocked, or when a
   * climb starts.
   */
  private boolean jumping;
  /**
   * Set by the ground test at the end of updateGame when nothing is underfoot; it blocks new jumps
   * and changes which tiles stop walking right.
   */
  public boolean airborne;
  /**
   * Timed forms granted by pickup types 19, 20 and 21; all three share effectTimer.
   */
  public boolean batForm;
  public boolean vapourForm;
  public boolean boosted;
  /**
   * Pixels still to scroll back after grabbing a sprite to the player's right; state 16 consumes 4
   * per update.
   */
  private int slideDistance;
  /**
   * Ammunition for the attack key: a type-25 pickup sets it to 5, each throw uses one and the HUD
   * draws one icon per stake.
   */
  private int stakes;
  public int score;
  /**
   * Per-step offsets for burst particles: a particle with life n moves by entry n horizontally and
   * entry n + 1 vertically as its life counts towards 0.
   */
  private int bounceTable[] = {9, 7, 5, 3, 1, 0, 1, 4, 5, 7};
  /**
   * Twenty particle slots; life 0 marks a free slot, and the colour value also selects how paint
   * moves the particle.
   */
  private int particleX[];
  private int particleY[];
  private int particleLife[];
  private int particleColor[];
  /**
   * Screen offset of the 176-wide view; both are 0 on the fixed 176x208 screen, so the side bars
   * paint fills have no width.
   */
  private int viewOffsetX;
  private int viewOffsetY;
  /**
   * Selection box animation for drawDialog: cursorOffset shrinks from 18 by 4 per call and
   * selectionWidth is the measured width of the highlighted entry.
   */
  private int cursorOffset;
  private int selectionWidth;
  /**
   * Set once any type 14 to 18 sprite reaches x 160 or less; right walks and dashes then move the
   * player instead of scrolling the map.
   */
  private boolean bossInView;
  /**
   * Story page being shown; drawTextPage increments it when a page's text runs out.
   */
  private int pageIndex;
  /**
   * Set when a defeated type 14 to 18 sprite has left the screen; the next updateGame then ends
   * the level.
   */
  private boolean bossDefeated;
  private boolean cheatEnabled;
  private int reservedT;
  /**
   * Counts updates of the active form; while boosted, its low bit also makes sprites update only
   * on even counts.
   */
  private int effectTimer;
  private boolean reservedFlagI;
  /**
   * Set when a jump or dash drives scrollY to 0, so the rest of the rise moves the player instead
   * of the camera; each new jump or dash clears it.
   */
  private boolean cameraAtTop;
  /**
   * Set when advanceMapColumn fails to read a column; walking and dashing then move the player
   * instead of scrolling.
   */
  private boolean streamEnded;
  /**
   * Persisted flag set by the final story pages; like cheatEnabled, it enables the level-skip key.
   */
  private boolean bonusUnlocked;
  public boolean reservedFlagG;
  /**
   * True when '#' maps to FIRE; the number-key fallbacks are then skipped and the extra actions
   * move to 0, 5, 6 and 7.
   */
  private boolean hasGameKeys;
  /**
   * 96 here; snapToGrid moves the player instead of the camera when the camera sits at an end and
   * the player is on the far side of this y.
   */
  private int centerThreshold;
  private long freeMemory;
  
  /**
   * Fixes the screen at 176x208, derives the layout from it, loads every image, restores settings
   * and starts the 100 ms timer on the first intro screen.
   */
  public GameCanvas(Vampire vampire)
  {
    // Menu labels are drawn at centerX - titleOffset, which is 88 - 28 = 60.
    titleOffset = 28;
    setFullScreenMode(true);
    lineStart = 0;
    reservedH = 0;
    textIndex = 0;
    charCursor = 0;
    glyphWidth = 0;
    textWidth = 0;
    alignOffset = 0;
    textLength = 0;
    scrollX = 0;
    scrollY = 0;
    idleCounter = 0;
    loadProgress = 0;
    loadTotal = 1;
    moveStarted = false;
    animFrame = 0;
    selected = 0;
    continuePossible = false;
    paused = false;
    needsLayout = false;
    reservedF = 0;
    menuCount = 0;
    soundEnabled = true;
    tileMap = new int[12][16];
    stage = 1;
    level = 1;
    mapLoaded = false;
    mapStream = null;
    stepIndex = 0;
    jumping = false;
    airborne = false;
    batForm = false;
    vapourForm = false;
    boosted = false;
    slideDistance = 0;
    stakes = 0;
    score = 0;
    int i = 20;
    particleX = new int[i];
    particleY = new int[i];
    particleLife = new int[i];
    particleColor = new int[i];
    cursorOffset = 18;
    selectionWidth = 0;
    bossInView = false;
    pageIndex = 0;
    bossDefeated = false;
    cheatEnabled = false;
    reservedT = 0;
    effectTimer = 0;
    reservedFlagI = false;
    cameraAtTop = false;
    streamEnded = false;
    bonusUnlocked = false;
    reservedFlagG = false;
    // Probes the device's key mapping once; the result chooses between the two key layouts
    // keyPressed supports.
    hasGameKeys = getGameAction(KEY_POUND) == FIRE;
    centerThreshold = 0;
    freeMemory = 0L;
    midlet = vampire;
    // The size is fixed rather than read from the display; getWidth and getHeight report the same
    // numbers.
    screenWidth = maxWidth;
    screenHeight = 208;
    centerX = screenWidth / 2;
    centerY = screenHeight / 2;
    // 208 is a multiple of 16, so viewHeight is 208, visibleRows 15 and menuBaseY 104.
    viewHeight = screenHeight - (screenHeight & 0xf);
    visibleRows = (viewHeight >> 4) + 2;
    menuHalfWidth = 88;
    menuBaseY = viewHeight >> 1;
    // 192 x 240: twelve 16-px columns, and the 208-px view plus two spare tile rows for vertical
    // sub-tile scrolling.
    backBuffer = Image.createImage(192, viewHeight + 32);
    spriteLayer = new MapRenderer(this, backBuffer);
    // Both offsets work out to 0: 88 - 88 and 104 - (208 >> 1).
    viewOffsetX = centerX - 88;
    viewOffsetY = centerY - (viewHeight >> 1);
    // topLimit: 208 - (104 + 16) = 88, less its remainder 8 below a multiple of 16, gives 80;
    // centerThreshold: 104 less its remainder 8 gives 96.
    topLimit = viewHeight - (menuBaseY + 16) - (viewHeight - (menuBaseY + 16) & 0xf);
    centerThreshold = (viewHeight >> 1) - (viewHeight >> 1 & 0xf);
    symbolImage = spriteLayer.loadImage("special.png");
    letterImage = spriteLayer.loadImage("letter.png");
    // menu.png is loaded directly; a failure is ignored and leaves frameImage null.
    try
    {
      frameImage = Image.createImage("/menu.png");
    }
    catch(Exception exception) { }
    introImage2 = spriteLayer.loadImage("2.png");
    backgroundImage = spriteLayer.loadImage("background.png");
    guiImage = spriteLayer.loadImage("gui.png");
    eveImage = spriteLayer.loadImage("eve.png");
    jvhImage = spriteLayer.loadImage("jvh.png");
    introImage1 = spriteLayer.loadImage("1needDO.png");
    titleImage = spriteLayer.loadImage("title.png");
    spriteLayer.loadImages();
    // Starts on the first intro image; a key then moves to state 8 and another to state 9.
    state = 6;
    continuePossible = false;
    // Restores sound, stage, level and bonus flag, so starting a game from the main menu resumes
    // at the saved stage and level.
    loadSettings();
    // The cheat flag is set only when the MIDlet-CHEAT application property is present and equals
    // the fixed string.
    cheatEnabled = vampire.getAppProperty("MIDlet-CHEAT") != null && vampire.getAppProperty("MIDlet-CHEAT").compareTo("THINGSTHATDONTEXIST") == 0;
    timer = new Timer();
    ticker = new GameTimer(this);
    // First run after 100 ms, then every 100 ms, on the Timer's own background thread.
    timer.schedule(ticker, 100L, 100L);
    ticker.stage = 1;
  }

  /**
   * Report the fixed layout size rather than the device size, so anything sizing from these agrees
   * with screenWidth and screenHeight.
   */
  public int getWidth()
  {
    return 176;
  }

  public int getHeight()
  {
    return 208;
  }

  /**
   * Reads record 1 of store "r": byte 0 sound, byte 1 stage, byte 2 level, byte 3 bonus flag. A
   * stage outside 1 to 5 or a level outside 1 to 3 falls back to 1, so a saved stage 6 reads back
   * as 1.
   */
  private final void loadSettings()
  {
    try
    {
      // Opening with false makes a missing store throw RecordStoreNotFoundException, which the
      // first catch below handles.
      RecordStore recordstore = RecordStore.openRecordStore("r", false);
      byte abyte0[] = recordstore.getRecord(1);
      recordstore.closeRecordStore();
      soundEnabled = abyte0[0] == 1;
      stage = abyte0[1];
      if(stage < 1 || stage > 5)
        stage = 1;
      level = abyte0[2];
      if(level < 1 || level > 3)
        level = 1;
      bonusUnlocked = abyte0[3] == 1;
    }
    catch(RecordStoreNotFoundException recordstorenotfoundexception)
    {
      // First run: no store yet, so the current defaults are written to create it.
      saveSettings();
    }
    catch(Exception exception) { }
  }

  /**
   * Writes the four bytes loadSettings reads; in a new store the first added record gets id 1,
   * which later saves overwrite with setRecord.
   */
  private final void saveSettings()
  {
    try
    {
      byte abyte0[] = new byte[4];
      abyte0[0] = soundEnabled ? (byte)1 : 0;
      abyte0[1] = (byte)stage;
      abyte0[2] = (byte)level;
      abyte0[3] = bonusUnlocked ? (byte)1 : 0;
      RecordStore recordstore = RecordStore.openRecordStore("r", true);
      if(recordstore.getNumRecords() == 0)
        recordstore.addRecord(abyte0, 0, abyte0.length);
      else
        recordstore.setRecord(1, abyte0, 0, abyte0.length);
      recordstore.closeRecordStore();
    }
    catch(Exception exception) { }
  }

  /**
   * Plays sound id, the resource "/id.wav", when sound is on. A failure is swallowed, as image
   * loading does; a phone without a sound device throws IllegalArgumentException here.
   */
  private final void playSound(int id)
  {
    if(!soundEnabled)
      return;
    try
    {
      Player sound = Manager.createPlayer(getClass().getResourceAsStream("/" + id + ".wav"), "audio/x-wav");
      sound.start();
    }
    catch(Exception exception) { }
  }

  /**
   * Switches to the paused screen 397 and tells the MIDlet it is paused; the left soft key later
   * resumes play through state 11.
   */
  public final void pauseGame()
  {
    selected = 0;
    ticker.stage = 3;
    ticker.ticks = 0;
    state = 397;
    midlet.notifyPaused();
  }

  /**
   * Splits s into lines narrower than 123 px for the help page, breaking at '~' or at the last
   * space before the width runs out, and stores each line's start offset in lineBreaks.
   */
  private final void layoutText(String s)
  {
    Vector vector = new Vector();
    int i = 0;
    int j = s.length();
    // Maximum line width in pixels, measured with the same charWidth + 2 rule as drawText.
    int k = 123;
    // Evaluates to 115 / 14 = 8 visible lines of 14 px.
    visibleLines = (viewHeight - (viewHeight - 115)) / 14;
    for(; i < j; i++)
    {
      // Each outer pass records where a line starts; the inner loop then measures characters until
      // the width reaches k, the text ends or a '~' forces a break, and the outer i++ steps past
      // the '~'.
      vector.addElement(new Integer(i));
      int l = i;
      lineWidth = 0;
      for(; lineWidth < k && i < j && s.charAt(i) != '~'; i++)
      {
        currentChar = s.charAt(i);
        if(currentChar == ' ')
        {
          lastSpace = textIndex + 1;
          // Spaces count 4 px, the same advance drawText uses.
          lineWidth += 4;
        } else
        {
          lineWidth += charWidth(currentChar) + 2;
        }
      }

      // Overflow: step back to the last character added and search backwards for a space; if one
      // is found, continue and the outer i++ start the next line just after it.
      if(lineWidth >= k)
      {
        i--;
        int i1 = i;
        for(; i > l && s.charAt(i) != ' '; i--);
        if(i > l)
          continue;
        // No space on the line: the overflowing character stays on this line and the next line
        // starts right after it.
        i = i1;
      }
    }

    // The final entry is the end of the text, so line n always spans lineBreaks[n-1] to
    // lineBreaks[n].
    vector.addElement(new Integer(i));
    lineBreaks = new short[vector.size()];
    {
      for(int j1 = vector.size() - 1; j1 >= 0; j1--)
        lineBreaks[j1] = (short)((Integer)vector.elementAt(j1)).intValue();

    }
    needsLayout = false;
  }

  /**
   * Opens the map resource for the current stage and level and reads its header and first 12
   * columns into tileInfo and tileMap, spawning sprites and placing the player at the start tile.
   * resetLevel must create the player first, because the start tile calls player.setPosition.
   */
  private final void loadLevel()
  {
    loadProgress = 0;
    loadTotal = 182;
    needsLayout = true;
    spriteLayer.reset(backBuffer);
    loadProgress++;
    // Frees every particle slot.
    for(int k = 0; k < 20; k++)
      particleLife[k] = 0;

    idleCounter = 0;
    loadProgress++;
    try
    {
      // The resource name is m followed by the stage and level digits, for example m23 for stage 2
      // level 3; an earlier stream is closed before it is replaced.
      InputStream inputstream = getClass().getResourceAsStream("m" + stage + level);
      if(mapStream != null)
        mapStream.close();
      mapStream = new DataInputStream(inputstream);
    }
    catch(Exception exception) { }
    loadProgress++;
    try
    {
      // Header: one byte selects tiles<n+1>.png, the next gives the number of tile ids, then three
      // attribute bytes follow for each id.
      byte byte0 = mapStream.readByte();
      spriteLayer.loadTiles("tiles" + (byte0 + 1) + ".png");
      loadProgress += 50;
      byte0 = mapStream.readByte();
      tileInfo = new int[byte0][3];
      for(int i1 = 0; i1 < byte0; i1++)
      {
        tileInfo[i1][0] = mapStream.readByte();
        tileInfo[i1][1] = mapStream.readByte();
        tileInfo[i1][2] = mapStream.readByte();
      }

      // Body: 12 columns of 16 bytes, column by column, the same per-column layout that
      // advanceMapColumn reads later.
      for(int j2 = 0; j2 < 12; j2++)
      {
        for(int l2 = 0; l2 < 16; l2++)
        {
          try
          {
            tileMap[j2][l2] = mapStream.read();
          }
          catch(Exception exception7) { }
          try
          {
            // Attribute 7 sets the camera so the start row sits at topLimit, clamped to 0..48. Row
            // 12: 192 - 80 = 112 is over 48, so scrollY becomes 48 and the player y 80 + 64 = 144.
            // Row 3: 48 - 80 is negative, so scrollY becomes 0 and the player y 48. In between the
            // player keeps the y resetLevel gave it.
            if(tileInfo[tileMap[j2][l2]][1] == 7)
            {
              scrollY = (l2 << 4) - topLimit;
              if(scrollY > 256 - viewHeight)
              {
                player.setPosition(16, topLimit + (scrollY - (256 - viewHeight)));
                scrollY = 256 - viewHeight;
              } else
              if(scrollY <= 0)
              {
                scrollY = 0;
                player.setPosition(16, l2 << 4);
              }
            } else
            if(tileInfo[tileMap[j2][l2]][0] >= 10 && tileInfo[tileMap[j2][l2]][0] < 37)
            {
              // Types 12 and 19 to 36 get a 16x16 box; 10, 11 and 13 to 18 get 16x32.
              Sprite sprite;
              if(tileInfo[tileMap[j2][l2]][0] == 12 || tileInfo[tileMap[j2][l2]][0] > 18)
              {
                sprite = new Sprite(tileInfo[tileMap[j2][l2]][0], 16, 16);
                sprite.setHitBox(0, 0, 16, 16);
              } else
              {
                sprite = new Sprite(tileInfo[tileMap[j2][l2]][0], 16, 32);
                sprite.setHitBox(0, 0, 16, 32);
              }
              // x is the column's left edge and y is made screen-relative with scrollY as it
              // stands when this tile is read.
              sprite.setPosition(j2 << 4, (l2 << 4) - scrollY);
              sprite.state = 0;
              spriteLayer.sprites.addElement(sprite);
            }
          }
          catch(Exception exception8) { }
          loadProgress++;
        }

      }

    }
    catch(Exception exception5) { }
    System.gc();
    mapLoaded = true;
  }

  /**
   * Shifts the 12-column window one column left, dropping column 0, and reads the next 16 tile
   * bytes into column 11, spawning sprites for its tiles of type 10 to 36.
   */
  private final void advanceMapColumn()
  {
    try
    {
      // arraycopy copies the values of column i + 1 into column i, so each column keeps its own
      // array.
      for(int i = 0; i < 11; i++)
        System.arraycopy(tileMap[i + 1], 0, tileMap[i], 0, 16);

      for(int j = 0; j < 16; j++)
      {
        tileMap[11][j] = mapStream.read();
        if(tileInfo[tileMap[11][j]][0] >= 10 && tileInfo[tileMap[11][j]][0] < 37)
        {
          Sprite sprite;
          if(tileInfo[tileMap[11][j]][0] == 12 || tileInfo[tileMap[11][j]][0] > 18)
          {
            sprite = new Sprite(tileInfo[tileMap[11][j]][0], 16, 16);
            sprite.setHitBox(0, 0, 16, 16);
          } else
          {
            sprite = new Sprite(tileInfo[tileMap[11][j]][0], 16, 32);
            sprite.setHitBox(0, 0, 16, 32);
          }
          // Compensates for the closing shift in updateGame: after it the sprite lands at x 176 -
          // scrollX, the column just right of the view, and at y j * 16 - scrollY.
          sprite.setPosition(maxWidth + scrollDeltaX - scrollX, (j << 4) - scrollY - scrollDeltaY);
          sprite.state = 0;
          spriteLayer.sprites.addElement(sprite);
        }
      }

    }
    catch(Exception exception)
    {
      // At the end of the stream read returns -1, indexing tileInfo with it throws, and the map is
      // marked as ended.
      streamEnded = true;
    }
  }

  /**
   * Paints the whole screen one colour after resetting the clip, and leaves white as the current
   * colour.
   */
  private final void fillScreen(Graphics g, int red, int green, int blue)
  {
    g.setColor(red, green, blue);
    g.setClip(0, 0, screenWidth, screenHeight);
    g.fillRect(0, 0, screenWidth, screenHeight);
    g.setColor(255, 255, 255);
  }

  /**
   * Draws a frame of width i and height j centred on centerX just above menuBaseY by clipping
   * strips out of menu.png, then corner icons picked by the bits of k and, when flag is set, a
   * selection box around the highlighted entry.
   */
  private final void drawDialog(Graphics g, int i, int j, int k, boolean flag)
  {
    int l = centerX - (i >> 1);
    int i1 = menuBaseY - (j >> 1) - 10;
    // The top and bottom edges are tiled in 16-px pieces, each clipped so only one strip of
    // menu.png shows.
    for(int j1 = 2; j1 < i - 16; j1 += 16)
    {
      g.setClip(l + j1, i1, 16, 1);
      g.drawImage(frameImage, (l + j1) - 2, (i1 - 1), Graphics.TOP | Graphics.LEFT);
      g.setClip(l + j1, i1 + j - 2, 16, 2);
      g.drawImage(frameImage, (l + j1) - 2, (i1 + j) - 2, Graphics.TOP | Graphics.LEFT);
    }

    for(int k1 = 1; k1 < j - 16; k1 += 16)
    {
      g.setClip(l, i1 + k1, 2, 16);
      g.drawImage(frameImage, l, i1 + k1, Graphics.TOP | Graphics.LEFT);
      g.setClip((l + i) - 1, i1 + k1, 1, 16);
      g.drawImage(frameImage, (l + i) - 1, i1 + k1, Graphics.TOP | Graphics.LEFT);
    }

    // Bit 2, or else bit 4, draws an icon in the bottom-right corner from different source
    // offsets; bit 8 draws one bottom-left. 10 is 8 | 2, so those dialogs get both corners.
    if(k != 0)
    {
      if((k & 2) != 0)
      {
        g.setClip(((centerX + menuHalfWidth) + 1) - 14, viewHeight - 13, 14, 12);
        g.drawImage(frameImage, ((centerX + menuHalfWidth) + 1) - 14 - 26, viewHeight - 13, Graphics.TOP | Graphics.LEFT);
        g.setClip(((centerX + menuHalfWidth) + 4) - 14, viewHeight - 11, 8, 8);
        g.drawImage(frameImage, ((centerX + menuHalfWidth) + 4) - 24, viewHeight - 15, Graphics.TOP | Graphics.LEFT);
      } else
      if((k & 4) != 0)
      {
        g.setClip(((centerX + menuHalfWidth) + 1) - 14, viewHeight - 13, 14, 12);
        g.drawImage(frameImage, ((centerX + menuHalfWidth) + 1) - 14 - 26, viewHeight - 13, Graphics.TOP | Graphics.LEFT);
        g.setClip(((centerX + menuHalfWidth) + 4) - 14, viewHeight - 11, 8, 8);
        g.drawImage(frameImage, ((centerX + menuHalfWidth) + 4) - 32, viewHeight - 11, Graphics.TOP | Graphics.LEFT);
      }
      if((k & 8) != 0)
      {
        g.setClip((centerX - menuHalfWidth) + 1, viewHeight - 13, 14, 12);
        g.drawImage(frameImage, ((centerX - menuHalfWidth) + 1) - 26, viewHeight - 13, Graphics.TOP | Graphics.LEFT);
        g.setClip((centerX - menuHalfWidth) + 4, viewHeight - 11, 8, 8);
        g.drawImage(frameImage, ((centerX - menuHalfWidth) + 4) - 2, viewHeight - 15, Graphics.TOP | Graphics.LEFT);
      }
    }
    if(flag)
    {
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(200, 50, 50);
      // Entries are 18 px apart counted back from menuBaseY + 57 = 161: with menuCount 3 and
      // selected 0 the box is based on 161 - 54 - 2 = 105.
      int k2 = ((menuBaseY + 57) - (14 * (menuCount - selected) + 4 * (menuCount - selected))) - 2;
      g.drawLine((centerX - (selectionWidth >> 1)) - 6, k2 + (cursorOffset >> 1), (centerX + (selectionWidth >> 1)) + 4, k2 + (cursorOffset >> 1));
      g.drawLine((centerX - (selectionWidth >> 1)) - 6, (k2 - (cursorOffset >> 1) + 14) + 1, (centerX + (selectionWidth >> 1)) + 4, (k2 - (cursorOffset >> 1) + 14) + 1);
      g.drawLine((centerX - (selectionWidth >> 1)) - 3, (k2 + (cursorOffset >> 1)) - 2, (centerX - (selectionWidth >> 1)) - 3, (k2 - (cursorOffset >> 1) + 14) + 3);
      g.drawLine((centerX + (selectionWidth >> 1)) + 1, (k2 + (cursorOffset >> 1)) - 2, (centerX + (selectionWidth >> 1)) + 1, (k2 - (cursorOffset >> 1) + 14) + 3);
      // Each call narrows the box: cursorOffset runs 18, 14, 10, 6, 2, -2 and then stays at 0.
      if(cursorOffset > 0)
        cursorOffset -= 4;
      else
        cursorOffset = 0;
      if(animFrame >= 2)
        animFrame = 0;
      else
        animFrame++;
    }
  }

  /**
   * Returns a glyph's pixel width without the 2-px gap callers add; accented letters reuse their
   * base letter's width and anything unmatched counts as 2.
   */
  private final int charWidth(char c)
  {
    if(c == ' ')
      return 2;
    // '!' is 33, so the range '!' to '@' maps onto indices 0 to 31.
    if(c >= '!' && c <= '@')
      return symbolWidths[c - 33];
    if(c >= 'a' && c <= 'z')
      return letterWidths[c - 97];
    if(c >= 'A' && c <= 'Z')
      return letterWidths[c - 65];
    // Latin-1 code points: 224 to 228 take a's width, 201 and 232 to 234 e's, 237 and 238 i's, 241
    // n's, 243 to 246 o's and 249 to 252 u's.
    switch(c)
    {
    case 224: // '\340'
    case 225: // '\341'
    case 226: // '\342'
    case 227: // '\343'
    case 228: // '\344'
      return letterWidths[0];

    case 231: // '\347'
      return symbolWidths[33];

    case 233: // '\351'
    case 234: // '\352'
    case 201: // '\311'
    case 232: // '\350'
      return letterWidths[4];

    case 237: // '\355'
    case 238: // '\356'
      return letterWidths[8];

    case 241: // '\361'
      return letterWidths[13];

    case 243: // '\363'
    case 244: // '\364'
    case 245: // '\365'
    case 246: // '\366'
      return letterWidths[14];

    case 250: // '\372'
    case 251: // '\373'
    case 252: // '\374'
    case 249: // '\371'
      return letterWidths[20];

    case 223: // '\337'
      return symbolWidths[32];

    case 161: // '\241'
      return symbolWidths[34];

    case 191: // '\277'
      return symbolWidths[35];
    }
    return 2;
  }

  /**
   * Draws s in the bitmap font at (i, j): 'l' uses i as the left edge, 'c' centres and 'r'
   * right-aligns after measuring the lower-cased text. When k equals selected + 1 the measured
   * width is kept in selectionWidth for drawDialog.
   */
  private final void drawText(Graphics g, String s, int i, int j, char c, int k)
  {
    textLength = s.length();
    // Drawing uses the lower-cased copy, so upper- and lower-case input draw with the same glyphs.
    String s1 = s.toLowerCase();
    textWidth = 0;
    charCursor = 0;
    // Measuring is skipped for 'l', which needs no width; a space measures 2 + 2 = 4, the same 4
    // px the drawing loop advances.
    if(c != 'l')
    {
      for(; charCursor < textLength; charCursor++)
      {
        currentChar = s1.charAt(charCursor);
        textWidth += charWidth(currentChar) + 2;
      }

    }
    switch(c)
    {
    case 108: // 'l'
      alignOffset = 20;
      break;

    case 99: // 'c'
      alignOffset = 17;
      // Centring "ab": width (5 + 2) + (5 + 2) = 14, so text centred on 88 starts at x 81.
      i -= textWidth >> 1;
      break;

    case 114: // 'r'
      alignOffset = 24;
      i -= textWidth;
      break;
    }
    if(selected + 1 == k)
      selectionWidth = textWidth;
    textWidth = 0;
    for(charCursor = 0; charCursor < textLength; charCursor++)
    {
      currentChar = s1.charAt(charCursor);
      if(currentChar == ' ')
      {
        textWidth += 4;
      } else
      {
        if(currentChar >= '!' && currentChar <= '@')
        {
          glyphWidth = symbolWidths[currentChar - 33];
          // Clipping to the glyph and shifting the whole strip left by 7 * index leaves just that
          // glyph visible; for 'c', index 2, the strip is drawn 14 px left of the pen through a
          // 5-px clip.
          g.setClip(i + textWidth, j, glyphWidth, 9);
          g.drawImage(symbolImage, (i + textWidth + (currentChar - 33) * -7), j, Graphics.TOP | Graphics.LEFT);
        } else
        if(currentChar >= 'a' && currentChar <= 'z')
        {
          glyphWidth = letterWidths[currentChar - 97];
          g.setClip(i + textWidth, j, glyphWidth, 9);
          g.drawImage(letterImage, (i + textWidth + (currentChar - 97) * -7), j, Graphics.TOP | Graphics.LEFT);
        } else
        if(currentChar >= 'A' && currentChar <= 'Z')
        {
          glyphWidth = letterWidths[currentChar - 65];
          g.setClip(i + textWidth, j, glyphWidth, 9);
          g.drawImage(letterImage, (i + textWidth + (currentChar - 65) * -7), j, Graphics.TOP | Graphics.LEFT);
        } else
        {
          // accented letters: base glyph plus an accent taken from the symbol strip
          switch(currentChar)
          {
          case '\u00a1':
            glyphWidth = symbolWidths[34];
            g.setClip(i + textWidth, j, glyphWidth, 9);
            g.drawImage(symbolImage, (i + textWidth - 238), j, Graphics.TOP | Graphics.LEFT);
            break;

          case '\u00bf':
            glyphWidth = symbolWidths[35];
            g.setClip(i + textWidth, j, glyphWidth, 9);
            g.drawImage(symbolImage, (i + textWidth - 245), j, Graphics.TOP | Graphics.LEFT);
            break;

          // Accented forms widen the clip to 18 px starting 9 px above the line, draw the base
          // letter from its 7-px cell (e is cell 4, hence -28), then a 4-px accent from the symbol
          // strip past x 252, 8 px higher; the extra shift of 0, 4, 8, 16 or 24 picks the accent.
          case '\u00c9':
            glyphWidth = letterWidths[4];
            g.setClip(i + textWidth, j - 9, glyphWidth, 18);
            g.drawImage(letterImage, (-28 + (i + textWidth)), j, Graphics.TOP | Graphics.LEFT);
            g.setClip(i + textWidth, j - 9, 4, 18);
            g.drawImage(symbolImage, ((-16 + (i + textWidth)) - 252), j - 8, Graphics.TOP | Graphics.LEFT);
            break;

          case '\u00df':
            glyphWidth = symbolWidths[32];
            g.setClip(i + textWidth, j - 9, glyphWidth, 18);
            g.drawImage(symbolImage, (i + textWidth - 224), j, Graphics.TOP | Graphics.LEFT);
            break;

          case '\u00e0':
            glyphWidth = letterWidths[0];
            g.setClip(i + textWidth, j - 9, glyphWidth, 18);
            g.drawImage(letterImage, i + textWidth + 0, j, Graphics.TOP | Graphics.LEFT);
            g.setClip(i + textWidth, j - 9, 4, 18);
            g.drawImage(symbolImage, ((-8 + (i + textWidth)) - 252), j - 8, Graphics.TOP | Graphics.LEFT);
            break;

          case '\u00e1':
            glyphWidth = letterWidths[0];
            g.setClip(i + textWidth, j - 9, glyphWidth, 18);
            g.drawImage(letterImage, i + textWidth + 0, j, Graphics.TOP | Graphics.LEFT);
            g.setClip(i + textWidth, j - 9, 4, 18);
            g.drawImage(symbolImage, ((-16 + (i + textWidth)) - 252), j - 8, Graphics.TOP | Graphics.LEFT);
            break;

          case '\u00e2':
            glyphWidth = letterWidths[0];
            g.setClip(i + textWidth, j - 9, glyphWidth, 18);
            g.drawImage(letterImage, i + textWidth + 0, j, Graphics.TOP | Graphics.LEFT);
            g.setClip(i + textWidth, j - 9, 4, 18);
            g.drawImage(symbolImage, ((-4 + (i + textWidth)) - 252), j - 8, Graphics.TOP | Graphics.LEFT);
            break;

          case '\u00e3':
            glyphWidth = letterWidths[0];
            g.setClip(i + textWidth, j - 9, glyphWidth, 18);
            g.drawImage(letterImage, i + textWidth + 0, j, Graphics.TOP | Graphics.LEFT);
            g.setClip(i + textWidth, j - 9, 4, 18);
            g.drawImage(symbolImage, ((-24 + (i + textWidth)) - 252), j - 8, Graphics.TOP | Graphics.LEFT);
            break;

          case '\u00e4':
            glyphWidth = letterWidths[0];
            g.setClip(i + textWidth, j - 9, glyphWidth, 18);
            g.drawImage(letterImage, i + textWidth + 0, j, Graphics.TOP | Graphics.LEFT);
            g.setClip(i + textWidth, j - 9, 4, 18);
            g.drawImage(symbolImage, (i + textWidth - 252), j - 8, Graphics.TOP | Graphics.LEFT);
            break;

          case '\u00e7':
            glyphWidth = symbolWidths[33];
            g.setClip(i + textWidth, j, glyphWidth, 9);
            g.drawImage(symbolImage, (i + textWidth - 231), j, Graphics.TOP | Graphics.LEFT);
            break;

          case '\u00e8':
            glyphWidth = letterWidths[4];
            g.setClip(i + textWidth, j - 9, glyphWidth, 18);
            g.drawImage(letterImage, (-28 + (i + textWidth)), j, Graphics.TOP | Graphics.LEFT);
            g.setClip(i + textWidth, j - 9, 4, 18);
            g.drawImage(symbolImage, ((-8 + (i + textWidth)) - 252), j - 8, Graphics.TOP | Graphics.LEFT);
            break;

          case '\u00e9':
            glyphWidth = letterWidths[4];
            g.setClip(i + textWidth, j - 9, glyphWidth, 18);
            g.drawImage(letterImage, (-28 + (i + textWidth)), j, Graphics.TOP | Graphics.LEFT);
            g.setClip(i + textWidth, j - 9, 4, 18);
            g.drawImage(symbolImage, ((-16 + (i + textWidth)) - 252), j - 8, Graphics.TOP | Graphics.LEFT);
            break;

          case '\u00ea':
            glyphWidth = letterWidths[4];
            g.setClip(i + textWidth, j - 9, glyphWidth, 18);
            g.drawImage(letterImage, (-28 + (i + textWidth)), j, Graphics.TOP | Graphics.LEFT);
            g.setClip(i + textWidth, j - 9, 4, 18);
            g.drawImage(symbolImage, ((-4 + (i + textWidth)) - 252), j - 8, Graphics.TOP | Graphics.LEFT);
            break;

          case '\u00ed':
            glyphWidth = letterWidths[8];
            g.setClip(i + textWidth, j - 9, glyphWidth, 18);
            g.drawImage(letterImage, (-56 + (i + textWidth)), j, Graphics.TOP | Graphics.LEFT);
            g.setClip(i + textWidth, j - 9, 4, 18);
            g.drawImage(symbolImage, ((-16 + (i + textWidth)) - 252), j - 8, Graphics.TOP | Graphics.LEFT);
            break;

          case '\u00ee':
            glyphWidth = letterWidths[8];
            g.setClip(i + textWidth, j - 9, glyphWidth, 18);
            g.drawImage(letterImage, (-56 + (i + textWidth)), j, Graphics.TOP | Graphics.LEFT);
            g.setClip(i + textWidth, j - 9, 4, 18);
            g.drawImage(symbolImage, ((-4 + (i + textWidth)) - 252), j - 8, Graphics.TOP | Graphics.LEFT);
            break;

          case '\u00f1':
            glyphWidth = letterWidths[13];
            g.setClip(i + textWidth, j - 9, glyphWidth, 18);
            g.drawImage(letterImage, (-91 + (i + textWidth)), j, Graphics.TOP | Graphics.LEFT);
            g.setClip(i + textWidth, j - 9, 4, 18);
            g.drawImage(symbolImage, ((-24 + (i + textWidth)) - 252), j - 8, Graphics.TOP | Graphics.LEFT);
            break;

          case '\u00f3':
            glyphWidth = letterWidths[14];
            g.setClip(i + textWidth, j - 9, glyphWidth, 18);
            g.drawImage(letterImage, (-98 + (i + textWidth)), j, Graphics.TOP | Graphics.LEFT);
            g.setClip(i + textWidth, j - 9, 4, 18);
            g.drawImage(symbolImage, ((-16 + (i + textWidth)) - 252), j - 8, Graphics.TOP | Graphics.LEFT);
            break;

          case '\u00f4':
            glyphWidth = letterWidths[14];
            g.setClip(i + textWidth, j - 9, glyphWidth, 18);
            g.drawImage(letterImage, (-98 + (i + textWidth)), j, Graphics.TOP | Graphics.LEFT);
            g.setClip(i + textWidth, j - 9, 4, 18);
            g.drawImage(symbolImage, ((-4 + (i + textWidth)) - 252), j - 8, Graphics.TOP | Graphics.LEFT);
            break;

          case '\u00f5':
            glyphWidth = letterWidths[14];
            g.setClip(i + textWidth, j - 9, glyphWidth, 18);
            g.drawImage(letterImage, (-98 + (i + textWidth)), j, Graphics.TOP | Graphics.LEFT);
            g.setClip(i + textWidth, j - 9, 4, 18);
            g.drawImage(symbolImage, ((-24 + (i + textWidth)) - 252), j - 8, Graphics.TOP | Graphics.LEFT);
            break;

          case '\u00f6':
            glyphWidth = letterWidths[14];
            g.setClip(i + textWidth, j - 9, glyphWidth, 18);
            g.drawImage(letterImage, (-98 + (i + textWidth)), j, Graphics.TOP | Graphics.LEFT);
            g.setClip(i + textWidth, j - 9, 4, 18);
            g.drawImage(symbolImage, (i + textWidth - 252), j - 8, Graphics.TOP | Graphics.LEFT);
            break;

          case '\u00f9':
            glyphWidth = letterWidths[20];
            g.setClip(i + textWidth, j - 9, glyphWidth, 18);
            g.drawImage(letterImage, (-140 + (i + textWidth)), j, Graphics.TOP | Graphics.LEFT);
            g.setClip(i + textWidth, j - 9, 4, 18);
            g.drawImage(symbolImage, ((-8 + (i + textWidth)) - 252), j - 8, Graphics.TOP | Graphics.LEFT);
            break;

          case '\u00fa':
            glyphWidth = letterWidths[20];
            g.setClip(i + textWidth, j - 9, glyphWidth, 18);
            g.drawImage(letterImage, (-140 + (i + textWidth)), j, Graphics.TOP | Graphics.LEFT);
            g.setClip(i + textWidth, j - 9, 4, 18);
            g.drawImage(symbolImage, ((-16 + (i + textWidth)) - 252), j - 8, Graphics.TOP | Graphics.LEFT);
            break;

          case '\u00fb':
            glyphWidth = letterWidths[20];
            g.setClip(i + textWidth, j - 9, glyphWidth, 18);
            g.drawImage(letterImage, (-140 + (i + textWidth)), j, Graphics.TOP | Graphics.LEFT);
            g.setClip(i + textWidth, j - 9, 4, 18);
            g.drawImage(symbolImage, ((-4 + (i + textWidth)) - 252), j - 8, Graphics.TOP | Graphics.LEFT);
            break;

          case '\u00fc':
            glyphWidth = letterWidths[20];
            g.setClip(i + textWidth, j - 9, glyphWidth, 18);
            g.drawImage(letterImage, (-140 + (i + textWidth)), j, Graphics.TOP | Graphics.LEFT);
            g.setClip(i + textWidth, j - 9, 4, 18);
            g.drawImage(symbolImage, (i + textWidth - 252), j - 8, Graphics.TOP | Graphics.LEFT);
            break;
          }
        }
        // Advance by the glyph plus a 2-px gap, the same rule used when measuring.
        textWidth += glyphWidth + 2;
      }

    }
    g.setClip(0, 0, screenWidth, screenHeight);
  }

  /**
   * Draws the next line of story page s, at most j px wide, and returns true when the page has
   * been finished, having incremented pageIndex and reset the cursor for the next page.
   */
  private boolean drawTextPage(Graphics g, int i, String s, int j, boolean flag)
  {
    lastSpace = 0;
    lineWidth = 0;
    lineStart = textIndex;
    // Consumes characters from textIndex until the measured width reaches j or the text ends.
    do
    {
      if(lineWidth >= j || textIndex >= s.length())
        break;
      currentChar = s.charAt(textIndex);
      if(currentChar == ' ')
      {
        lastSpace = textIndex + 1;
        lineWidth += 4;
      } else
      {
        lineWidth += charWidth(currentChar) + 2;
      }
      textIndex++;
    } while(true);
    // If the line overflowed after a space, rewind to just past that space so the last word starts
    // the next line and is measured again.
    if(lineWidth >= j && lastSpace > 0)
      textIndex = lastSpace;
    // The first page of stage 1, the first page of levels 2 and 3 from stage 2 on, and the second
    // page of level 1 for stages 2 to 5 are centred on the screen; the rest are left-aligned at x
    // 20 on row i.
    if((pageIndex == 0 && stage == 1) || (pageIndex == 0 && stage > 1 && level != 1) || (pageIndex == 1 && stage > 1 && level == 1 && stage < 6))
      drawText(g, s.substring(lineStart, textIndex), centerX, centerY, 'c', 0);
    else
      drawText(g, s.substring(lineStart, textIndex), 20, i, 'l', 0);
    // The page ends when the cursor reaches the end of the text; otherwise the next paint
    // continues it.
    if(textIndex >= s.length())
    {
      pageIndex++;
      lineStart = 0;
      textIndex = 0;
      return true;
    } else
    {
      return false;
    }
  }

  /**
   * Starts or restarts the current stage and level: clears the forms and boss flags, builds a
   * fresh player with 100 health at (16, topLimit), reloads the map and switches to play through
   * state 11.
   */
  public void resetLevel()
  {
    batForm = false;
    vapourForm = false;
    boosted = false;
    bossInView = false;
    bossDefeated = false;
    streamEnded = false;
    player = new Sprite(0, 16, 32);
    player.setPosition(16, topLimit);
    player.setHitBox(0, 0, 16, 32);
    player.state = 0;
    player.facingLeft = true;
    // Camera starts at the map bottom; loadLevel may move it to the start tile.
    scrollY = 256 - viewHeight;
    scrollX = 0;
    scrollDeltaX = 0;
    scrollDeltaY = 0;
    stakes = 0;
    player.health = 100;
    loadLevel();
    // Rounds scrollY down to a multiple of 16 while moving the player and each sprite down by the
    // same remainder, so nothing shifts on screen; a scrollY of 37 would move them 5 px and become
    // 32.
    player.y += scrollY & 0xf;
    for(Enumeration enumeration = spriteLayer.sprites.elements(); enumeration.hasMoreElements(); ((Sprite)enumeration.nextElement()).y += scrollY & 0xf);
    scrollY -= scrollY & 0xf;
    ticker.ticks = 0;
    ticker.stage = 5;
    state = 11;
    repaint();
  }

  /**
   * Draws the screen for state. Some cases have no break and fall into the next after a one-time
   * setup: 9 into 1, 40 into 3, 11 into 5 and 42 into 31.
   */
  public final void paint(Graphics graphics)
  {
    switch(state)
    {
    case 9: // '\t'
      // Entering the main menu: saves settings, drops the intro image and the player and collects
      // garbage.
      introImage2 = null;
      saveSettings();
      menuCount = 3;
      continuePossible = false;
      player = null;
      System.gc();
      state = 1;

    case 1: // '\001'
      graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      graphics.drawImage(titleImage, 34, 10, Graphics.TOP | Graphics.LEFT);
      graphics.setColor(200, 10, 200);
      // Three entries at y 101, 121 and 141 (161 less 60, 40 and 20), each at x 60.
      graphics.drawString("开始游戏", centerX - (titleOffset ), (menuBaseY + 57) - 60, 0);
      graphics.drawString("游戏内容", centerX - (titleOffset ), (menuBaseY + 57) - 40, 0);
      graphics.drawString("退出游戏", centerX - (titleOffset ), (menuBaseY + 57) - 20, 0);
      graphics.setColor(10066278);
      // Highlight box: selected 0 gives y 161 - 60 - 2 = 99, and each entry down moves it 20 px.
      graphics.drawRect((centerX - (titleOffset )) - 14, ((menuBaseY + 57) - (3 - selected) * 20) - 2, 90, 20);
      break;

    case 40: // '('
      // Help entry 2 shows helpText[3] instead of helpText[2] when hasGameKeys is true.
      if(selected == 2 && hasGameKeys)
        layoutText(GameText.helpText[selected + 1]);
      else
        layoutText(GameText.helpText[selected]);
      // Line numbering starts at 1 because line n is read from lineBreaks[n-1] to lineBreaks[n].
      lineOffset = 1;
      lastLine = lineBreaks.length - 1;
      state = 3;

    case 3: // '\003'
      graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      graphics.setColor(200, 10, 200);
      switch(selected)
      {
      case 0: // '\0'
        graphics.drawString("游戏背景", centerX - (titleOffset ), menuBaseY - 95, 0);
        graphics.drawString("在几十年前，废弃", 5, menuBaseY - 65, 0);
        graphics.drawString("古城里出现了一个", 5, menuBaseY - 45, 0);
        graphics.drawString("全身腐烂的僵尸吞", 5, menuBaseY - 25, 0);
        graphics.drawString("食着平民，身强力", 5, menuBaseY - 5, 0);
        graphics.drawString("壮的勇士都自发的", 5, menuBaseY + 15, 0);
        graphics.drawString("前去讨伐它，可是", 5, menuBaseY + 35, 0);
        graphics.drawString("一个都没回来，整", 5, menuBaseY + 55, 0);
        graphics.drawString("个世界陷入混乱。", 5, menuBaseY + 75, 0);
        break;
      // The laid-out lines from lineOffset on, as many as fit; up and down scroll them.
      case 1: // '\001'
        graphics.drawString("游戏关于", centerX - (titleOffset ), menuBaseY - 95, 0);
        for(int i = lineOffset; i < lineOffset + visibleLines && i <= lastLine; i++)
          drawText(graphics, GameText.helpText[selected].substring(lineBreaks[i - 1], lineBreaks[i]), 5, (menuBaseY - 65) + (i - lineOffset) * 14, 'l', 0);
        break;
      case 2: // '\002'
        graphics.drawString("按键说明", centerX - (titleOffset ), menuBaseY - 90, 0);
        graphics.drawString("数字键3：向前跳", 5, menuBaseY - 70, 0);
        graphics.drawString("2或上键：上跳", 5, menuBaseY - 50, 0);
        graphics.drawString("4或左键：左移", 5, menuBaseY - 30, 0);
        graphics.drawString("6或右键：右移", 5, menuBaseY - 10, 0);
        graphics.drawString("5或中间键： 攻击", 5, menuBaseY + 10, 0);
        graphics.drawString("右软键：", 5, menuBaseY + 30, 0);
        graphics.drawString("确定和返回游戏", 10, menuBaseY + 50, 0);
        graphics.drawString("左软键：暂停/继续", 5, menuBaseY + 70, 0);
        break;
      }
      break;

    case 11: // '\013'
      fillScreen(graphics, 0, 0, 0);
      state = 5;

    case 5: // '\005'
      // Free heap is sampled and printed at the top of each play frame.
      freeMemory = Runtime.getRuntime().freeMemory();
      drawText(graphics, "[MEM:" + freeMemory + "]", centerX, 20, 'c', 0);
      graphics.translate(viewOffsetX, viewOffsetY);
      // renderTiles redraws backBuffer from the tile window; blitting it at -scrollX and -(scrollY
      // & 15) - 16 places the map with its sub-tile scroll.
      spriteLayer.renderTiles(16, scrollX, scrollY, backBuffer);
      graphics.setClip(0, 0, maxWidth, viewHeight);
      graphics.drawImage(backBuffer, 0 - scrollX, (0 - (scrollY & 0xf)) - 16, Graphics.TOP | Graphics.LEFT);
      spriteLayer.drawSprites(graphics);
      spriteLayer.drawPlayer(player, graphics);
      graphics.setClip(0, 0, maxWidth, viewHeight);
      // Particles move here rather than in updateGame, one step per paint; subtracting
      // scrollDeltaX and adding scrollDeltaY from the last update keeps them on the scrolling map.
      for(int i = 0; i < 20; i++)
      {
        if(particleLife[i] == 0)
          continue;
        graphics.setColor(particleColor[i]);
        // Burst colours: a negative life moves left and counts up to 0, a positive one moves right
        // and counts down; life 3 becomes 2 with x + 5 and y - 3 before the scroll terms.
        if(particleColor[i] == 14688288 || particleColor[i] == 16308848)
        {
          graphics.drawLine(particleX[i], particleY[i], particleX[i] + particleLife[i], particleY[i] + 1);
          if(particleLife[i] < 0)
          {
            particleLife[i]++;
            particleX[i] -= bounceTable[0 - particleLife[i]] + scrollDeltaX;
            particleY[i] -= bounceTable[(0 - particleLife[i]) + 1] - scrollDeltaY;
          } else
          if(particleLife[i] > 0)
          {
            particleLife[i]--;
            particleX[i] += bounceTable[particleLife[i]] - scrollDeltaX;
            particleY[i] -= bounceTable[particleLife[i] + 1] - scrollDeltaY;
          }
        } else
        if(particleColor[i] == 11184810)
        {
          // This colour drifts up 1 px per paint until its life reaches 0.
          graphics.drawLine(particleX[i], particleY[i], particleX[i], particleY[i]);
          particleLife[i]--;
          particleY[i] -= 1 - scrollDeltaY;
          particleX[i] -= scrollDeltaX;
        } else
        if(particleColor[i] == 28893)
          if(particleX[i] >> 4 >= 12 || particleX[i] >> 4 < 0 || particleY[i] + scrollY >> 4 >= 16 || particleY[i] + scrollY >> 4 < 0)
          {
            // Streaks of colour 28893 end when they leave the 12x16 map or meet an attribute-1
            // tile; otherwise they fall 8 px per paint.
            particleLife[i] = 0;
          } else
          if(tileInfo[tileMap[particleX[i] >> 4][particleY[i] + scrollY >> 4]][1] == 1)
          {
            particleLife[i] = 0;
          } else
          {
            graphics.drawLine(particleX[i], particleY[i], particleX[i], particleY[i] - 1);
            particleY[i] += 8 - scrollDeltaY;
            particleX[i] -= scrollDeltaX;
          }
      }

      // Clip for the health bar. Health 100 gives j = -3 and a 33-px clip; health 30 gives j = 20
      // and shows only the bottom 10 px.
      int j = 30 - player.health / 3;
      graphics.setClip(5, 5 + j, 30, 30 - j);
      graphics.drawImage(guiImage, -31, 5, Graphics.TOP | Graphics.LEFT);
      graphics.setClip(0, 0, 36, 36);
      graphics.drawImage(guiImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      int k = 0;
      // When the player is idle and a grabbable enemy stands on the same row within 32 px, another
      // gui cell replaces the stake icons.
      if(player.phase == 0 && !batForm && !vapourForm)
      {
        for(Enumeration enumeration1 = spriteLayer.sprites.elements(); enumeration1.hasMoreElements();)
        {
          Sprite sprite = (Sprite)enumeration1.nextElement();
          if((sprite.type == 10 || sprite.type == 11 || (sprite.type > 13 && sprite.type < 19 && (sprite.state == 0 || (sprite.phase > 16 && (sprite.state == 20 || sprite.state == 19))))) && sprite.y == player.y && Math.abs(sprite.x - player.x) < 32 && sprite.x >= 0)
          {
            k = 1;
            break;
          }
        }

      }
      if(k == 0)
      {
        for(int l = 1; l <= stakes; l++)
        {
          // Stake icons stack leftward from x 168, 4 px apart, so five stakes end at x 152.
          graphics.setClip(172 - (l << 2), viewHeight - 15, 3, 11);
          graphics.drawImage(guiImage, -67 + (172 - (l << 2)), viewHeight - 15, Graphics.TOP | Graphics.LEFT);
        }

      } else
      {
        graphics.setClip(156, viewHeight - 20, 16, 16);
        graphics.drawImage(guiImage, 89, -11 + (viewHeight - 20), Graphics.TOP | Graphics.LEFT);
      }
      // Undo whatever translation is in effect before drawing the side bars in screen coordinates.
      graphics.translate(0 - graphics.getTranslateX(), 0 - graphics.getTranslateY());
      graphics.setColor(0, 0, 0);
      graphics.setClip(0, 0, screenWidth, screenHeight);
      // Bars fill the margins left and right of the view; with viewOffsetX 0 they have no width.
      graphics.fillRect(0, 0, viewOffsetX, screenHeight);
      graphics.fillRect(screenWidth - viewOffsetX, 0, viewOffsetX, screenHeight);
      break;

    case 6: // '\006'
      // First intro image, centred on a light background.
      fillScreen(graphics, 0, 0, 0);
      graphics.setColor(250, 250, 250);
      graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
      graphics.drawImage(introImage1, (this.getWidth() - introImage1.getWidth()) / 2, (this.getHeight() - introImage1.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
      System.gc();
      break;

    // Second intro image; dropping introImage1 lets it be collected.
    case 8: // '\b'
      fillScreen(graphics, 0, 0, 0);
      graphics.setColor(250, 250, 250);
      graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
      introImage1 = null;
      graphics.drawImage(introImage2, (this.getWidth() - introImage2.getWidth()) / 2, (this.getHeight() - introImage2.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
      System.gc();
      break;

    // In-game menu with two entries at y 87 and 107; the box marks the selected one.
    case 21: // '\025'
      graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      graphics.setColor(200, 10, 200);
      graphics.drawString("返回", 5, menuBaseY + 80, 0);
      graphics.drawString("确定", 146, menuBaseY + 80, 0);
      graphics.drawString("游戏内容", centerX - (titleOffset ), (menuBaseY - 57) + 40, 0);
      graphics.drawString("主菜单", centerX - (titleOffset ), (menuBaseY - 57) + 60, 0);
      graphics.setColor(10066278);
      if(selected < 2)
        graphics.drawRect((centerX - (titleOffset )) - 18, ((menuBaseY - 57) + (2 + selected) * 20) - 3, 90, 20);
      break;

    // Loading screen: the frame and caption are drawn once, and state 36 then repaints only the
    // bar.
    case 25: // '\031'
      fillScreen(graphics, 0, 0, 0);
      drawDialog(graphics, 147, 51, 0, false);
      drawText(graphics, "cargando", centerX, menuBaseY - 16, 'c', 0);
      graphics.setColor(0, 0, 0);
      graphics.setClip(centerX - 21, (menuBaseY + 14) - 1, 62, 8);
      graphics.fillRect(centerX - 21, (menuBaseY + 14) - 1, 42, 8);
      state = 36;
      break;

    // Reached from play by the right soft key: collects garbage once, then the next paint shows
    // the in-game menu.
    case 30: // '\036'
      System.gc();
      state = 21;
      break;

    // The player fell below the view: sprites are cleared once, then the countdown prompt paints.
    case 42: // '*'
      spriteLayer.reset(backBuffer);
      state = 31;

    case 31: // '\037'
      idleCounter++;
      fillScreen(graphics, 0, 0, 0);
      graphics.setColor(200, 10, 200);
      graphics.drawString(" 是否继续? ", 50, menuBaseY - 16, 0);
      // Shows 10 - idleCounter / 10, for example 7 after 35 paints.
      drawText(graphics, String.valueOf(10 - idleCounter / 10), centerX, menuBaseY + 20, 'c', 0);
      graphics.drawString("否", 5, menuBaseY + 75, 0);
      graphics.drawString("是", 150, menuBaseY + 75, 0);
      break;

    case 36: // '$'
      graphics.setColor(0, 0, 0);
      graphics.setClip(centerX - 21, (menuBaseY + 14) - 1, 62, 8);
      graphics.fillRect(centerX - 21, (menuBaseY + 14) - 1, 42, 8);
      // With loadTotal 182, loadTotal / 100 is 1, so the percentage is loadProgress itself, capped
      // at 100; loadProgress 53 gives a clip 40 * 53 / 100 + 1 = 22 px wide. With loadTotal 100 or
      // less the earlier 62-px clip stays.
      if(loadTotal > 100)
        graphics.setClip(centerX - 20, menuBaseY + 14, (40 * ((loadProgress / (loadTotal / 100)) + 1 >= 100 ? 100 : loadProgress / (loadTotal / 100))) / 100 + 1, 6);
      graphics.drawImage(frameImage, centerX - 20, (menuBaseY + 14) - 16, Graphics.TOP | Graphics.LEFT);
      break;

    case 39: // '\''
      // Help menu; needsLayout marks the help text for layout, which state 40 performs when an
      // entry is chosen.
      needsLayout = true;
      graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      graphics.setColor(200, 10, 200);
      graphics.drawString("返回", 5, menuBaseY + 80, 0);
      graphics.drawString("确定", 146, menuBaseY + 80, 0);
      graphics.drawString("游戏内容", centerX - (titleOffset ), (menuBaseY - 57) + 14, 0);
      graphics.drawString("游戏背景", centerX - (titleOffset ), (menuBaseY + 57) - 60, 0);
      graphics.drawString("游戏关于", centerX - (titleOffset ), (menuBaseY + 57) - 40, 0);
      graphics.drawString("按键说明", centerX - (titleOffset ), (menuBaseY + 57) - 20, 0);
      graphics.setColor(10066278);
      graphics.drawRect((centerX - (titleOffset )) - 14, ((menuBaseY + 57) - (3 - selected) * 20) - 2, 90, 20);
      break;

    case 43: // '+'
      fillScreen(graphics, 0, 0, 0);
      graphics.setClip(0, 0, screenWidth, screenHeight);
      // The first page of level 1 shows jvh.png from stage 2 on; after stage 5, pageIndex 2 and up
      // load coffin.png (with eyes.png on pageIndex 2) and set bonusUnlocked; other pages show
      // eve.png, alternating with jvh.png by page on level 3.
      if(pageIndex == 0 && level == 1)
      {
        if(stage > 1)
          graphics.drawImage(jvhImage, centerX, (centerY - 73) + 5, Graphics.TOP | Graphics.HCENTER);
      } else
      if(stage > 5 && pageIndex > 1)
      {
        bonusUnlocked = true;
        Image image = spriteLayer.loadImage("coffin.png");
        graphics.drawImage(image, centerX, (centerY - 73) + 5, Graphics.TOP | Graphics.HCENTER);
        if(pageIndex == 2)
        {
          image = spriteLayer.loadImage("eyes.png");
          graphics.drawImage(image, centerX - 16, (centerY - 73) + 24, Graphics.TOP | Graphics.LEFT);
        }
      } else
      if((stage == 1 && level == 1 && pageIndex == 1) || (stage > 1 && level == 1 && pageIndex != 1) || (level != 1 && pageIndex != 0) || stage > 5)
      {
        if(level == 3)
        {
          if((pageIndex & 1) == 1)
            graphics.drawImage(jvhImage, centerX, (centerY - 73) + 5, Graphics.TOP | Graphics.HCENTER);
          else
            graphics.drawImage(eveImage, centerX, (centerY - 73) + 5, Graphics.TOP | Graphics.HCENTER);
        } else
        {
          graphics.drawImage(eveImage, centerX, (centerY - 73) + 5, Graphics.TOP | Graphics.HCENTER);
        }
      }
      graphics.setClip(0, 0, screenWidth, screenHeight);
      // Draws up to three lines per paint, at y 122, 136 and 150. textIndex carries over between
      // paints, so each repaint continues where the previous one stopped. The loop stops early
      // when the page ends, and draws nothing once the last page has been shown.
      for(int i1 = 4; i1 > 1 && pageIndex < GameText.levelTitles[(stage - 1) * 3 + level - 1].length; i1--)
        if(drawTextPage(graphics, screenHeight - ((i1 + 1) * 14 + 16), GameText.levelTitles[(stage - 1) * 3 + level - 1][pageIndex], 136, true))
          break;

      // Once all pages are read, only the bit-4 corner icon appears; otherwise the title band is
      // drawn with the bit-2 icon after stage 5 or both corners (10) before.
      if(pageIndex >= GameText.levelTitles[(stage - 1) * 3 + level - 1].length)
        drawDialog(graphics, 147, 147, 4, false);
      else
      {
        graphics.setColor(200, 10, 0);
        graphics.drawString(" 第      关 ", 60, 100, 0);
        if(stage > 5)
          drawDialog(graphics, 147, 147, 2, false);
        else
          drawDialog(graphics, 147, 147, 10, false);
      }
      break;

    case 46: // '.'
      fillScreen(graphics, 0, 0, 0);
      drawDialog(graphics, 147, 51, 0, false);
      drawText(graphics, "cargando gráficos", centerX, menuBaseY - 16, 'c', 0);
      graphics.setColor(0, 0, 0);
      graphics.setClip(centerX - 21, (menuBaseY + 14) - 1, 62, 8);
      graphics.fillRect(centerX - 21, (menuBaseY + 14) - 1, 42, 8);
      state = 36;
      break;

    // Paused: a dark band with a label across the middle.
    case 397:
      graphics.setColor(0);
      graphics.fillRect(0, 90, this.getWidth(), 20);
      graphics.setColor(250, 250, 250);
      graphics.drawString("游戏暂停", 40, 90 + 2, 0);
      break;
    }
  }

  /**
   * -21/21 and -22/22 act as the two soft keys.
   */
  protected void keyPressed(int keyCode)
  {
    // Dispatch by mode; soft keys are matched as both negative and positive codes, with 22
    // confirming and 21 going back or pausing in most modes.
    switch(state)
    {
    case 1: // '\001'
      // Menus wrap, so up from entry 0 goes to menuCount - 1; the number keys count only when
      // hasGameKeys is false.
      if(getGameAction(keyCode) == UP || (!hasGameKeys && keyCode == KEY_NUM2))
      {
        if(selected == 0)
          selected = menuCount - 1;
        else
          selected--;
        // Restart the selection box animation for the new entry.
        selectionWidth = 20;
        cursorOffset = 18;
        break;
      }
      if(getGameAction(keyCode) == DOWN || (!hasGameKeys && keyCode == KEY_NUM8))
      {
        if(selected == menuCount - 1)
          selected = 0;
        else
          selected++;
        selectionWidth = 20;
        cursorOffset = 18;
        break;
      }
      if(getGameAction(keyCode) != FIRE && (hasGameKeys || keyCode != KEY_NUM5) && keyCode != -22 && keyCode != 22)
        break;
      // Entry 0 starts the story pages for the current stage and level, entry 1 opens the help
      // menu and entry 2 calls openWebsite.
      switch(selected)
      {
      case 0: // '\0'
        pageIndex = 0;
        lineStart = 0;
        textIndex = 0;
        ticker.ticks = 0;
        ticker.stage = 7;
        state = 43;
        repaint();
        break;

      case 1: // '\001'
        selected = 0;
        menuCount = 3;
        ticker.stage = 3;
        ticker.ticks = 0;
        state = 39;
        repaint();
        break;

      case 2: // '\002'
        selected = 0;
        menuCount = 1;
        ticker.stage = 7;
        ticker.ticks = 0;
        Vampire.openWebsite();
        repaint();
        break;
      }
      break;

    case 3: // '\003'
      // Left soft returns to the three-entry help menu.
      if(keyCode == -21 || keyCode == 21)
      {
        ticker.stage = 3;
        ticker.ticks = 0;
        selected = 0;
        menuCount = 3;
        state = 39;
      } else
      if(textIndex >= GameText.helpText[selected].length())
      {
        textIndex = 0;
        break;
      }
      if((getGameAction(keyCode) == UP || (!hasGameKeys && keyCode == KEY_NUM2)) && lineOffset > 1)
        lineOffset--;
      else
      if((getGameAction(keyCode) == DOWN || (!hasGameKeys && keyCode == KEY_NUM8)) && lineOffset + visibleLines <= lastLine)
        lineOffset++;
      repaint();
      break;

    case 4: // '\004'
      if((getGameAction(keyCode) == UP || (!hasGameKeys && keyCode == KEY_NUM2)) && lineOffset > 1)
        lineOffset--;
      else
      if((getGameAction(keyCode) == DOWN || (!hasGameKeys && keyCode == KEY_NUM8)) && lineOffset + visibleLines <= lastLine)
        lineOffset++;
      else
      if(keyCode == -22 || keyCode == 22)
        Vampire.openWebsite();
      repaint();
      break;

    case 5: // '\005'
      // No input is taken while falling (9), grabbing (16) or dashing (18).
      if(player.state == 9 || player.state == 16 || player.state == 18)
        break;
      // Any handled play key restarts the idle count.
      idleCounter = 0;
      // Right soft opens the two-entry in-game menu through state 30.
      if(keyCode == -22 || keyCode == 22)
      {
        selected = 0;
        menuCount = 2;
        ticker.ticks = 0;
        ticker.stage = 3;
        state = 30;
        repaint();
        break;
      }
      // Left soft pauses play on screen 397.
      if(keyCode == -21 || keyCode == 21)
      {
        ticker.ticks = 0;
        ticker.stage = 3;
        state = 397;
        break;
      }
      if(getGameAction(keyCode) == UP || (!hasGameKeys && keyCode == KEY_NUM2))
      {
        // A jump needs a non-zero attribute under either column the feet may straddle, and is
        // refused while airborne or in bat form.
        if(!airborne && !batForm && (tileInfo[tileMap[player.x >> 4][(player.y + scrollY >> 4) + 2]][1] != 0 || tileInfo[tileMap[(player.x >> 4) + 1][(player.y + scrollY >> 4) + 2]][1] != 0))
        {
          stepIndex = 0;
          player.frame = 0;
          jumping = true;
          cameraAtTop = false;
        }
        // Climbing up needs attribute 6 and a sub-tile offset of 0, 4 or 12; bat form allows
        // it anywhere.
        if(tileAttribute(1, -8, 0, 0, 1) == 6 && ((player.x + scrollX & 0xf) == 12 || (player.x + scrollX & 0xf) == 4 || (player.x + scrollX & 0xf) == 0) || batForm)
        {
          player.state = 6;
          moveStarted = true;
        }
      } else
      if((getGameAction(keyCode) == DOWN || (!hasGameKeys && keyCode == KEY_NUM8)) && player.state != 7)
      {
        if(tileAttribute(1, -8, 0, 0, 2) == 6 && ((player.x + scrollX & 0xf) == 12 || (player.x + scrollX & 0xf) == 4 || (player.x + scrollX & 0xf) == 0) || batForm)
        {
          player.state = 7;
          moveStarted = true;
        }
      } else
      if(getGameAction(keyCode) == LEFT || (!hasGameKeys && keyCode == KEY_NUM4))
      {
        // Walking: state 2 moves left and state 1 right until keyReleased returns the player to
        // state 0.
        player.frame = 0;
        player.state = 2;
      } else
      if(getGameAction(keyCode) == RIGHT || (!hasGameKeys && keyCode == KEY_NUM6))
      {
        player.frame = 0;
        player.state = 1;
      } else
      if((getGameAction(keyCode) == FIRE || (!hasGameKeys && keyCode == KEY_NUM5)) && player.phase == 0 && !vapourForm)
      {
        // Attack needs phase 0, so an earlier attack or grab must have finished counting down, and
        // is refused in vapour form.
        player.frame = 0;
        player.state = 3;
      } else
      if(!hasGameKeys && keyCode == KEY_NUM3 || hasGameKeys && keyCode == KEY_NUM0)
      {
        // Dash (3, or 0 with hasGameKeys) needs a non-zero attribute under the feet and not bat
        // form.
        if(!batForm && tileInfo[tileMap[player.x >> 4][(player.y + scrollY >> 4) + 2]][1] != 0)
        {
          cameraAtTop = false;
          player.state = 18;
          player.frame = 0;
          stepIndex = 0;
        }
      } else
      if((!hasGameKeys && keyCode == KEY_NUM0 || hasGameKeys && keyCode == KEY_NUM5 || keyCode == -22 || keyCode == 22) && (cheatEnabled || bonusUnlocked))
      {
        // Level skip, enabled by the cheat or the bonus flag: advances stage and level as the
        // level end does and shows the story pages.
        spriteLayer.reset(backBuffer);
        if(level < 3)
          level++;
        else
        {
          level = 1;
          if(stage < 6)
            stage++;
        }
        try
        {
          mapStream.close();
        }
        catch(Exception exception) { }
        pageIndex = 0;
        lineStart = 0;
        textIndex = 0;
        ticker.ticks = 0;
        ticker.stage = 7;
        state = 43;
        repaint();
        break;
      } else
      {
        try
        {
          // Moves the map 16 columns ahead, sets scrollY to 16 and sets each sprite falling in
          // state 9.
          if((!hasGameKeys && keyCode == KEY_STAR || hasGameKeys && keyCode == KEY_NUM6) && cheatEnabled)
          {
            for(int j = 0; j < 16; j++)
              advanceMapColumn();

            scrollY = 16;
            for(Enumeration enumeration = spriteLayer.sprites.elements(); enumeration.hasMoreElements();)
            {
              Sprite sprite = (Sprite)enumeration.nextElement();
              sprite.count = 0;
              sprite.state = 9;
            }

            break;
          }
          // Turns on bat form without resetting effectTimer.
          if((!hasGameKeys && keyCode == KEY_POUND || hasGameKeys && keyCode == KEY_NUM7) && cheatEnabled)
            batForm = true;
        }
        catch(Exception exception1) { }
      }
      break;

    // Any key advances the intro: 6 to 8, then 8 to 9, the main menu.
    case 6: // '\006'
      ticker.ticks = 0;
      ticker.stage = 2;
      state = 8;
      repaint();
      break;

    case 8: // '\b'
      ticker.ticks = 0;
      ticker.stage = 3;
      state = 9;
      repaint();
      break;

    case 31: // '\037'
      // Right soft restarts the level and left soft returns to the main menu through state 9.
      if(keyCode == -22 || keyCode == 22)
      {
        continuePossible = true;
        resetLevel();
      } else
      if(keyCode == -21 || keyCode == 21)
      {
        continuePossible = false;
        selected = 0;
        menuCount = 4;
        ticker.stage = 3;
        ticker.ticks = 0;
        state = 9;
      }
      break;

    case 39: // '\''
      if(getGameAction(keyCode) == UP || (!hasGameKeys && keyCode == KEY_NUM2))
      {
        if(selected == 0)
          selected = menuCount - 1;
        else
          selected--;
        selectionWidth = 20;
        cursorOffset = 18;
      } else
      if(getGameAction(keyCode) == DOWN || (!hasGameKeys && keyCode == KEY_NUM8))
      {
        if(selected == menuCount - 1)
          selected = 0;
        else
          selected++;
        selectionWidth = 20;
        cursorOffset = 18;
      } else
      {
        // Confirm lays out the chosen help text (state 40) and shows it.
        if(getGameAction(keyCode) == FIRE || (!hasGameKeys && keyCode == KEY_NUM5) || keyCode == -22 || keyCode == 22)
        {
          state = 40;
          break;
        }
        // Back goes to the in-game menu if a level has been played, otherwise to the main menu.
        if(keyCode != -21 && keyCode != 21)
          break;
        selected = 0;
        if(continuePossible)
        {
          menuCount = 2;
          state = 21;
        } else
        {
          menuCount = 3;
          state = 1;
        }
      }
      break;

    case 21: // '\025'
      if(getGameAction(keyCode) == UP || (!hasGameKeys && keyCode == KEY_NUM2))
      {
        if(selected == 0)
          selected = menuCount - 1;
        else
          selected--;
        selectionWidth = 20;
        cursorOffset = 18;
      } else
      if(getGameAction(keyCode) == DOWN || (!hasGameKeys && keyCode == KEY_NUM8))
      {
        if(selected == menuCount - 1)
          selected = 0;
        else
          selected++;
        selectionWidth = 20;
        cursorOffset = 18;
      } else
      if(getGameAction(keyCode) == FIRE || (!hasGameKeys && keyCode == KEY_NUM5) || keyCode == -22 || keyCode == 22)
      {
        // Entry 0 opens the help menu and entry 1 the main menu; left soft below resumes play
        // through state 11.
        switch(selected)
        {
        case 0: // '\0'
          selected = 0;
          menuCount = 3;
          ticker.stage = 3;
          ticker.ticks = 0;
          state = 39;
          repaint();
          break;

        case 1: // '\001'
          selected = 0;
          menuCount = 3;
          ticker.stage = 3;
          ticker.ticks = 0;
          state = 9;
          break;
        }
        break;
      }
      if(keyCode == -21 || keyCode == 21)
      {
        ticker.ticks = 0;
        ticker.stage = 5;
        state = 11;
      }
      break;

    case 43: // '+'
      // Left soft skips the story and starts the level, except after stage 5. Right soft shows the
      // next lines, and after the last page starts the level or, after stage 5, returns to stage 1
      // level 1 and the main menu.
      if(keyCode != -22 && keyCode != 22)
      {
        if(keyCode != -21 && keyCode != 21 || stage >= 6)
          break;
        continuePossible = true;
        resetLevel();
        break;
      }
      if(pageIndex >= GameText.levelTitles[(stage - 1) * 3 + level - 1].length)
      {
        if(stage < 6)
        {
          continuePossible = true;
          resetLevel();
          break;
        }
        stage = 1;
        level = 1;
        continuePossible = false;
        selected = 0;
        menuCount = 4;
        ticker.stage = 3;
        ticker.ticks = 0;
        state = 9;
        break;
      }
      repaint();
      break;

    case 45: // '-'
      // Both soft keys lead to the two-entry options screen 48; the right one also resets to stage
      // 1 level 1.
      if(keyCode == -22 || keyCode == 22)
      {
        stage = 1;
        level = 1;
        selected = 0;
        menuCount = 2;
        state = 48;
      } else
      if(keyCode == -21 || keyCode == 21)
      {
        selected = 0;
        menuCount = 2;
        state = 48;
      }
      break;

    case 48: // '0'
      // Options: entry 0 toggles sound, saved when the main menu next paints, and entry 1 or left
      // soft returns to the main menu.
      if(getGameAction(keyCode) == UP || keyCode == KEY_NUM2 || keyCode == getKeyCode(UP))
      {
        if(selected == 0)
          selected = menuCount - 1;
        else
          selected--;
        selectionWidth = 20;
        cursorOffset = 18;
      }
      else
      if(getGameAction(keyCode) == DOWN || keyCode == KEY_NUM8 || keyCode == getKeyCode(DOWN))
      {
        if(selected == menuCount - 1)
          selected = 0;
        else
          selected++;
        selectionWidth = 20;
        cursorOffset = 18;
      }
      else
      if(getGameAction(keyCode) == FIRE || keyCode == KEY_NUM5 || keyCode == -22 || keyCode == 22)
      {
        switch(selected)
        {
        case 0: // '\0'
          soundEnabled = !soundEnabled;
          break;

        case 1: // '\001'
          state = 9;
          break;
        }
      }
      else
      if((keyCode == -21 || keyCode == 21))
          state = 9;
      break;

    case 397:
      // Left soft resumes from pause; state 11 clears the screen before play continues.
      if(keyCode == -21 || keyCode == 21)
      {
        ticker.ticks = 0;
        ticker.stage = 5;
        state = 11;
      }
      break;

    default:
      break;
    }
  }

  /**
   * Only state 5 reacts to key releases.
   */
  protected void keyReleased(int keyCode)
  {
    // Releasing left, right or '3' while walking (1, 2, 11) returns the player to standing, and
    // in bat form any release does. Releasing up or down during a climb (6 or 7) switches to
    // state 8.
    if(state == 5)
      if(((getGameAction(keyCode) != LEFT && keyCode != KEY_NUM4 && keyCode != getKeyCode(LEFT) && getGameAction(keyCode) != RIGHT && keyCode != KEY_NUM6 && keyCode != getKeyCode(RIGHT) && keyCode != KEY_NUM3) || (player.state != 1 && player.state != 2 && player.state != 11) || player.state == 16) && !batForm)
      {
        if(getGameAction(keyCode) == UP || keyCode == KEY_NUM2 || keyCode == getKeyCode(UP) || getGameAction(keyCode) == DOWN || keyCode == KEY_NUM8 || keyCode == getKeyCode(DOWN))
          if(player.state != 16 && (player.state == 6 || player.state == 7))
            player.state = 8;
      } else
      {
        player.state = 0;
        player.frame = 0;
      }
  }

  /**
   * Returns that attribute column of the tile under the player, the point first moved the given
   * pixels left and up, then the given columns and rows on. Row offsets 0 and 1 cover the 32-px body
   * and 2 is the tile below the feet. Anything outside the 12x16 map reads as 0.
   */
  private final int tileAttribute(int attribute, int left, int up, int columns, int rows)
  {
    // Example: player at (32, 80) with scrollX 4, scrollY 48, no shifts, columns 0 and rows 2
    // reads column 36 >> 4 = 2 and row (128 >> 4) + 2 = 10.
    return (player.y + scrollY - up >> 4) + rows < 0 || (player.x + scrollX - left >> 4) + columns < 0 || (player.y + scrollY - up >> 4) + rows >= 16 || (player.x + scrollX - left >> 4) + columns >= 12 ? 0 : tileInfo[tileMap[(player.x + scrollX - left >> 4) + columns][(player.y + scrollY - up >> 4) + rows]][attribute];
  }

  /**
   * Fills up to k slots whose life is 0; if fewer are free, the rest are dropped. Burst
   * colours get a signed life depending on which side of (i, j) the particle starts.
   */
  private final void spawnParticles(int i, int j, int k, int l)
  {
    // i1 counts filled slots; the scan stops after k of them or after all 20 slots.
    int i1 = 0;
    for(int j1 = 0; i1 < k && j1 < 20; j1++)
      if(particleLife[j1] == 0)
      {
        if(l == 14688288 || l == 16308848)
        {
          particleX[j1] = (i - 4) + spriteLayer.nextRandom(8);
          particleY[j1] = (j - 4) + spriteLayer.nextRandom(8);
          // A particle placed right of x i gets a negative life, which paint moves left; one at or
          // left of i gets a positive life and moves right.
          if(particleX[j1] > i)
            particleLife[j1] = -spriteLayer.nextRandom(8);
          else
            particleLife[j1] = spriteLayer.nextRandom(8);
        } else
        {
          particleX[j1] = i;
          particleY[j1] = j;
          particleLife[j1] = spriteLayer.nextRandom(8);
        }
        particleColor[j1] = l;
        i1++;
      }

  }

  /**
   * Snaps the vertical position for attribute j (2 to 5) found in row i (1 body, 2 below the
   * feet), with an offset k from a table indexed by scrollX (0 or 16, 4, 8, 12). The player moves
   * when scrollY is 0 and the player is below y 96, or scrollY is 48 and the player is above it;
   * otherwise the camera moves. airborne is then cleared.
   */
  private final void snapToGrid(int i, int j)
  {
    int k = 0;
    int l = scrollY;
    switch(scrollX)
    {
    case 0: // '\0'
    case 16: // '\020'
      if(i == 1)
      {
        if(j == 2)
          k = -2;
        else
        if(j == 3)
          k = -10;
        else
        if(j == 4)
          k = -14;
        else
        if(j == 5)
          k = -6;
      } else
      if(i == 2)
      {
        if(j == 2)
          k = 14;
        else
        if(j == 3)
          k = 6;
        else
        if(j == 4)
          k = 2;
        else
        if(j == 5)
          k = 10;
      }
      break;

    case 4: // '\004'
      if(i == 1)
      {
        if(j == 2)
          k = -4;
        else
        if(j == 3)
          k = -12;
        else
        if(j == 4)
          k = -12;
        else
        if(j == 5)
          k = -4;
      } else
      if(i == 2)
      {
        if(j == 2)
          k = 12;
        else
        if(j == 3)
          k = 4;
        else
        if(j == 4)
          k = 4;
        else
        if(j == 5)
          k = 12;
      }
      break;

    case 8: // '\b'
      if(i == 1)
      {
        if(j == 2)
          k = -6;
        else
        if(j == 3)
          k = -14;
        else
        if(j == 4)
          k = -10;
        else
        if(j == 5)
          k = -2;
      } else
      if(i == 2)
      {
        if(j == 2)
          k = 10;
        else
        if(j == 3)
          k = 2;
        else
        if(j == 4)
          k = 6;
        else
        if(j == 5)
          k = 14;
      }
      break;

    case 12: // '\f'
      if(i == 1)
      {
        if(j == 2)
          k = -8;
        else
        if(j == 3)
          k = -16;
        else
        if(j == 4)
          k = -8;
        else
        if(j == 5)
          k = 0;
      } else
      if(i == 2)
      {
        if(j == 2)
          k = 8;
        else
        if(j == 3)
          k = 0;
        else
        if(j == 4)
          k = 8;
        else
        if(j == 5)
          k = 16;
      }
      break;
    }
    if(scrollY == 0 && player.y > centerThreshold)
    {
      // Player path: row 2 rounds y down to the tile and adds k; row 1 adds the sub-tile remainder
      // instead before adding k.
      if(i == 2)
        player.y = (player.y - (player.y & 0xf)) + k;
      else
        player.y = (player.y + (player.y & 0xf)) + k;
    } else if(scrollY == 256 - viewHeight && player.y < centerThreshold)
    {
      if(i == 2)
        player.y = (player.y - (player.y & 0xf)) + k;
      else
        player.y = (player.y + (player.y & 0xf)) + k;
    } else
    {
      // Camera path: scrollY 40 with scrollX 4, i 1, j 3 (k -12) becomes 32 - 12 = 20, and
      // scrollDeltaY grows by 40 - 20 = 20 so the sprites follow.
      scrollY = (scrollY - (scrollY & 0xf)) + k;
      scrollDeltaY += l - scrollY;
    }
    airborne = false;
  }

  /**
   * Advances play by one step: level end and death checks, timed forms, the player's current move,
   * the jump, column refill, hazards, gravity and slope snapping, each sprite's behaviour, and
   * finally the shift of every sprite by this step's camera movement.
   */
  protected final void updateGame()
  {
    // Every camera move below adds to these deltas, so the closing loop can move sprites by the
    // net amount.
    scrollDeltaX = 0;
    scrollDeltaY = 0;
    // Attribute 8 in any of the player's three rows, or bossDefeated, finishes the level. Level 3
    // rolls into the next stage, which stops at 6, and the story screen follows.
    if(tileAttribute(1, 0, 0, 0, 0) == 8 || tileAttribute(1, 0, 0, 0, 1) == 8 || tileAttribute(1, 0, 0, 0, 2) == 8 || bossDefeated)
    {
      // Level end: clears sprites, advances level and stage, closes the stream and shows the story
      // pages in state 43.
      spriteLayer.reset(backBuffer);
      if(level < 3)
        level++;
      else
      {
        level = 1;
        if(stage < 6)
          stage++;
      }
      try
      {
        mapStream.close();
      }
      catch(Exception exception) { }
      pageIndex = 0;
      lineStart = 0;
      textIndex = 0;
      ticker.ticks = 0;
      ticker.stage = 7;
      state = 43;
      repaint();
      return;
    }
    // At health 0 or below the fall state starts once.
    if(player.health <= 0 && player.state != 9)
    {
      stepIndex = 0;
      player.state = 9;
      playSound(8);
    }
    // Vapour form trails three drifting particles per update.
    if(vapourForm)
    {
      for(int i = 0; i < 3; i++)
        spawnParticles(player.x + 4 + spriteLayer.nextRandom(8), player.y + 16 - spriteLayer.nextRandom(16), 1, 11184810);

    }
    if(player.phase > 0)
    {
      // Phase 1 is an attack's or grab's last count: grabbed sprites are damaged and released, the
      // player returns to state 0, and after a grab phase becomes 12, so after the decrement FIRE
      // stays locked for 11 more updates; earlier grab counts spray one particle each.
      if(player.phase == 1)
      {
        if(player.state == 16)
        {
          for(Enumeration enumeration = spriteLayer.sprites.elements(); enumeration.hasMoreElements();)
          {
            Sprite sprite = (Sprite)enumeration.nextElement();
            if(sprite.state == 15)
            {
              // Each grabbed sprite (state 15) loses 20 health; types 14 to 18 also turn round and
              // get phase 20.
              sprite.health -= 20;
              if(sprite.type >= 14 && sprite.type <= 18)
              {
                sprite.facingLeft = !sprite.facingLeft;
                sprite.phase = 20;
              }
              if(sprite.health <= 0)
              {
                sprite.phase = 0;
                sprite.count = 0;
                sprite.state = 9;
              } else
              if(sprite.type >= 14 && sprite.type <= 18)
              {
                if(sprite.facingLeft)
                  sprite.state = 2;
                else
                  sprite.state = 1;
              } else
              {
                sprite.state = 0;
              }
            }
          }

        }
        if(player.state == 3 || player.state == 16)
        {
          if(player.state == 16)
            player.phase = 12;
          player.state = 0;
        }
      } else
      if(player.state == 16)
        spawnParticles(player.x + 8, player.y + 8, 1, 14688288);
      // Any non-zero phase counts down by one per update.
      player.phase--;
    }
    // Dropped below the view: close the map and show the continue prompt through state 42.
    if(player.y >= viewHeight)
    {
      try
      {
        mapStream.close();
      }
      catch(Exception exception) { }
      ticker.ticks = 0;
      ticker.stage = 6;
      state = 42;
      return;
    }
    // While falling the player does nothing else; stepIndex is raised before use, giving steps of
    // -4, 0, 4, 8, 8 and then 16 px per update.
    if(player.state == 9)
    {
      if(stepIndex < fallSpeeds.length - 1)
        stepIndex++;
      player.y += fallSpeeds[stepIndex];
      return;
    }
    // The three effects share effectTimer and are checked in this order, so only one counts per
    // update. Bat form ends after 50 counts, the others after 60.
    if(batForm)
    {
      // Bat frames cycle 0, 1, 2.
      if(player.frame == 2)
        player.frame = 0;
      else
        player.frame++;
      if(effectTimer == 50)
        batForm = false;
      else
        effectTimer++;
    } else
    if(vapourForm)
    {
      player.frame = player.frame ^ 1;
      if(effectTimer == 60)
        vapourForm = false;
      else
        effectTimer++;
    } else
    if(boosted)
    {
      if(effectTimer == 60)
        boosted = false;
      else
        effectTimer++;
    }
    if(player.state == 6)
    {
      // Climbing up continues on attribute 6, or in bat form as long as the tile above is
      // empty.
      if(tileAttribute(1, -4, 0, 0, 0) == 0 && batForm || tileAttribute(1, -8, 4, 0, 1) == 6 && !batForm)
      {
        // First climb step only: a sub-tile offset of 12 scrolls the map 4 px and an offset of 4
        // moves the player 4 px left, so a climb started at 0, 4 or 12 continues from offset 0.
        if(moveStarted && !batForm)
        {
          if((player.x + scrollX & 0xf) == 12)
          {
            scrollDeltaX = 4;
            scrollX += 4;
          } else
          if((player.x + scrollX & 0xf) == 4)
            player.x -= 4;
          moveStarted = false;
        }
        jumping = false;
        // Climbing up moves the player until topLimit, then the camera until scrollY reaches 0,
        // then the player again.
        if(player.y > topLimit)
          player.y -= 4;
        else
        if(scrollY > 0)
        {
          scrollY -= 4;
          scrollDeltaY += 4;
        } else
        {
          player.y -= 4;
        }
      } else
      {
        player.state = 0;
      }
      if(!batForm && !vapourForm)
        player.frame = player.frame ^ 1;
    } else
    if(player.state == 7)
    {
      // Climbing down needs attribute 6 below the feet, with x at least 4 unless scrollX is 0; bat
      // form needs an empty tile there instead.
      if(tileAttribute(1, 4, 0, 0, 2) == 0 && batForm || tileAttribute(1, -8, 0, 0, 2) == 6 && (player.x >= 4 || scrollX == 0) && !batForm)
      {
        if(moveStarted && !batForm)
        {
          if((player.x + scrollX & 0xf) == 12)
          {
            scrollDeltaX = 4;
            scrollX += 4;
          } else
          if((player.x + scrollX & 0xf) == 4)
            player.x -= 4;
          moveStarted = false;
        }
        jumping = false;
        // Mirror of climbing up: the player moves down to topLimit, then the camera down to
        // scrollY 48, then the player.
        if(player.y < topLimit)
          player.y += 4;
        else
        if(scrollY < 256 - viewHeight)
        {
          scrollY += 4;
          scrollDeltaY -= 4;
        } else
        {
          player.y += 4;
        }
      } else
      {
        player.state = 0;
      }
      if(!batForm && !vapourForm)
        player.frame = player.frame ^ 1;
    } else
    if(player.state == 1)
    {
      // Walking right needs both body rows of the next column free of attribute 1 (and the row
      // below too when airborne), or all three rows ahead free while standing on a non-zero tile,
      // with x under 160.
      if(((tileAttribute(1, 0, 0, 1, 0) != 1 && tileAttribute(1, 0, 0, 1, 1) != 1 && !airborne) || (tileAttribute(1, 0, 0, 1, 0) != 1 && tileAttribute(1, 0, 0, 1, 1) != 1 && tileAttribute(1, 0, 0, 1, 2) != 1 && airborne) || (tileAttribute(1, 0, 0, 1, 0) != 1 && tileAttribute(1, 0, 0, 1, 1) != 1 && tileAttribute(1, 0, 0, 1, 2) != 1 && tileAttribute(1, 0, 0, 0, 2) != 0)) && player.x < 160)
        if(player.x >= 16 && !bossInView && !streamEnded)
        {
          // From x 16 on the map scrolls instead, holding the player at x 16; with a boss in view
          // or the map stream ended, the player walks on instead.
          scrollX += 4;
          scrollDeltaX += 4;
        } else
        {
          player.x += 4;
        }
      player.facingLeft = true;
      if(!batForm && !vapourForm)
      {
        if(player.frame == 2)
          player.frame = 0;
        else
          player.frame++;
      }
    } else
    if(player.state == 2)
    {
      // Walking left moves only the player, stopping at x 0, and does nothing when the column
      // behind is blocked.
      if((tileAttribute(1, 0, 0, -1, 0) != 1 && tileAttribute(1, 0, 0, -1, 1) != 1) || (tileAttribute(1, 0, 0, -1, 0) != 1 && tileAttribute(1, 0, 0, -1, 1) != 1 && tileAttribute(1, 0, 0, -1, 2) != 1))
      {
        if(player.x > 0)
          player.x -= 4;
        player.facingLeft = false;
        if(!batForm && !vapourForm)
        {
          if(player.frame == 2)
            player.frame = 0;
          else
            player.frame++;
        }
      }
    } else
    if(player.state == 18)
    {
      // A dash ends after its last step, when something blocks it ahead, or at once while
      // in bat form.
      if(stepIndex >= dashSpeeds.length || batForm)
      {
        stepIndex = 0;
        player.state = 0;
      } else
      if(!((tileAttribute(1, 0, 0, 1, 0) != 1 && tileAttribute(1, 0, 0, 1, 1) != 1 && !airborne) || (tileAttribute(1, 0, 0, 1, 0) != 1 && tileAttribute(1, 0, 0, 1, 1) != 1 && tileAttribute(1, 0, 0, 1, 2) != 1 && airborne) || (tileAttribute(1, 0, 0, 1, 0) != 1 && tileAttribute(1, 0, 0, 1, 1) != 1 && tileAttribute(1, 0, 0, 1, 2) != 1 && tileAttribute(1, 0, 0, 0, 2) != 0 && tileAttribute(1, 0, 4, 0, 0) == 0 && tileAttribute(1, 0, 4, scrollX != 0 ? 1 : 0, 0) == 0)))
      {
        stepIndex = 0;
        player.state = 0;
      } else
      if(player.x + dashSpeeds[stepIndex] < 160)
      {
        if(player.x >= 16 && !bossInView && !streamEnded)
        {
          scrollX += dashSpeeds[stepIndex];
          scrollDeltaX += dashSpeeds[stepIndex];
        } else
        {
          player.x += dashSpeeds[stepIndex];
        }
        player.facingLeft = true;
        // A dash also rises: the player moves up to topLimit, then the camera, then the player
        // again once the camera reaches 0 (cameraAtTop).
        if(player.y - dashSpeeds[stepIndex] > topLimit)
          player.y -= dashSpeeds[stepIndex];
        else
        if(scrollY - dashSpeeds[stepIndex] > 0 && !cameraAtTop)
        {
          // Split step: the part of the rise beyond topLimit moves the camera, so player.y 90 with
          // step 16 puts the player at 80 and scrolls the camera 6 px.
          int j1 = player.y - topLimit;
          player.y = topLimit;
          scrollY -= dashSpeeds[stepIndex] - j1;
          scrollDeltaY += dashSpeeds[stepIndex] - j1;
        } else
        if(!cameraAtTop)
        {
          // The camera would pass 0: it stops at 0, the player takes the rest of the step and
          // cameraAtTop sends later steps to the player.
          scrollDeltaY += scrollY;
          player.y -= dashSpeeds[stepIndex] - scrollY;
          scrollY = 0;
          cameraAtTop = true;
        } else
        {
          player.y -= dashSpeeds[stepIndex];
        }
        // The dash sound plays on the first step only.
        if(stepIndex == 0)
          playSound(3);
        stepIndex++;
        if(!batForm && !vapourForm)
        {
          if(player.frame == 2)
            player.frame = 0;
          else
            player.frame++;
        }
      } else
      {
        stepIndex = 0;
        player.state = 0;
      }
    } else
    if(player.state == 3 && player.phase == 0)
    {
      // Attack start: phase 15 counts down in the phase block; the first grabbable sprite within
      // 32 px across and 16 px vertically, with the player on the ground, is grabbed instead of a
      // throw.
      player.phase = 15;
      for(Enumeration enumeration1 = spriteLayer.sprites.elements(); enumeration1.hasMoreElements();)
      {
        Sprite sprite1 = (Sprite)enumeration1.nextElement();
        if((sprite1.type == 10 || sprite1.type == 11 || (sprite1.type >= 14 && sprite1.type <= 18 && (sprite1.state == 0 || (sprite1.phase > 16 && (sprite1.state == 20 || sprite1.state == 19))))) && !jumping && !airborne && Math.abs(sprite1.x - player.x) < 32 && sprite1.x >= 0 && Math.abs(sprite1.y - player.y) < 16 && sprite1.y >= 0)
        {
          playSound(4);
          sprite1.phase = 0;
          sprite1.state = 15;
          player.state = 16;
          // With the grabbed sprite to the right, slideDistance records the gap and state 16
          // scrolls it back 4 px per update; with a boss in view the player just jumps onto it.
          if(sprite1.x > player.x && !bossInView)
          {
            slideDistance = sprite1.x - player.x;
            player.x = sprite1.x;
          } else
          {
            player.x = sprite1.x;
          }
          player.y = sprite1.y;
          player.frame = 0;
          spawnParticles(player.x, player.y + 8, 5, 14688288);
          break;
        }
      }

      // No grab: one stake is spent and the shot appears at phase 13, two updates later; with no
      // stakes the attack ends at once.
      if(stakes > 0 && player.state != 16)
        stakes--;
      else
      if(stakes == 0 && player.state != 16)
      {
        player.phase = 0;
        player.state = 0;
      }
    } else
    if(player.state == 3 && player.phase == 13 && player.state != 16)
    {
      // The player's shot (type 101) starts 16 px ahead on the side the player faces.
      playSound(7);
      Sprite sprite2 = new Sprite(101, 16, 16);
      sprite2.facingLeft = player.facingLeft;
      sprite2.setHitBox(2, 2, 12, 12);
      if(player.facingLeft)
        sprite2.setPosition(player.x + 16, player.y + 8);
      else
        sprite2.setPosition(player.x - 16, player.y + 8);
      spriteLayer.sprites.addElement(sprite2);
    } else
    if(player.state == 16)
    {
      // While grabbing, health rises 2 per update, capped at 100.
      if(player.health + 2 > 100)
        player.health = 100;
      else
        player.health += 2;
      if(slideDistance > 0)
      {
        scrollX += 4;
        player.x -= 4;
        scrollDeltaX += 4;
        slideDistance -= 4;
      }
    } else
    if(player.state == 0)
    {
      if(!batForm && !vapourForm)
        if(player.frame == 2)
          player.frame = 0;
        else
          player.frame++;
    } else
    if(player.state == 16 && !batForm && !vapourForm)
      player.frame = player.frame ^ 1;
    // Jump step: scrollY is first aligned to a multiple of 4, then the player rises only while the
    // tile above the head (and the next column when scrollX is not 0) is empty; a blocked head
    // ends the jump.
    if(jumping && !batForm)
      if(stepIndex < jumpSpeeds.length)
      {
        if((scrollY & 3) != 0)
        {
          scrollDeltaY += scrollY & 3;
          scrollY -= scrollY & 3;
        }
        if(tileAttribute(1, 0, 4, 0, 0) == 0 && tileAttribute(1, 0, 4, scrollX != 0 ? 1 : 0, 0) == 0)
        {
          // Same player-then-camera split as the dash, but the camera may reach exactly 0 here.
          if(player.y - jumpSpeeds[stepIndex] > topLimit)
            player.y -= jumpSpeeds[stepIndex];
          else
          if(scrollY - jumpSpeeds[stepIndex] >= 0 && !cameraAtTop)
          {
            int k1 = player.y - topLimit;
            player.y = topLimit;
            scrollY -= jumpSpeeds[stepIndex] - k1;
            scrollDeltaY += jumpSpeeds[stepIndex] - k1;
          } else
          if(!cameraAtTop)
          {
            scrollDeltaY += scrollY;
            player.y -= jumpSpeeds[stepIndex] - scrollY;
            scrollY = 0;
            cameraAtTop = true;
          } else
          {
            player.y -= jumpSpeeds[stepIndex];
          }
          stepIndex++;
          if(player.frame == 2)
            player.frame = 0;
          else
            player.frame++;
        } else
        {
          jumping = false;
        }
      } else
      {
        jumping = false;
      }
    // Stage 1 only: when nextRandom(16) returns 1, a falling streak starts near the top in a
    // column chosen by nextRandom(6).
    if(stage == 1 && spriteLayer.nextRandom(16) == 1)
      spawnParticles((spriteLayer.nextRandom(6) + 1) << 4, spriteLayer.nextRandom(2), 1, 28893);
    // Once the map has scrolled a whole tile, wrap scrollX and pull in the next column.
    if(scrollX >= 16)
    {
      scrollX -= 16;
      advanceMapColumn();
    }
    // Hazard attribute of the tile below the feet: 2 drains 4 health per update, 3 starts the fall
    // at once.
    if(tileAttribute(2, 0, 0, 0, 2) == 2 && player.state != 9)
    {
      if(player.health - 4 <= 0)
      {
        stepIndex = 0;
        player.state = 9;
        playSound(8);
      } else
      {
        spawnParticles(player.x + 4 + spriteLayer.nextRandom(8), player.y + 8 - spriteLayer.nextRandom(8), 1, 11184810);
        player.health -= 4;
      }
    } else
    if(tileAttribute(2, 0, 0, 0, 2) == 3 && player.state != 9)
    {
      playSound(8);
      stepIndex = 0;
      player.state = 9;
    }
    // Ground test: with no attribute 1 or 6 under the feet (this column and one beside it) and not
    // in bat form, the player is airborne and falls unless a slope tile snaps it first.
    if(tileAttribute(1, 0, 0, 0, 2) != 1 && tileAttribute(1, -4, 0, scrollX == 0 && player.state != 2 && tileAttribute(1, 0, 0, 0, 2) != 3 ? 0 : 1, 2) != 1 && tileAttribute(1, 0, 0, 0, 2) != 6 && tileAttribute(1, -4, 0, scrollX == 0 && player.state != 2 ? 0 : 1, 2) != 6 && !batForm)
    {
      if((scrollY & 3) != 0)
      {
        scrollDeltaY += scrollY & 3;
        scrollY -= scrollY & 3;
      }
      airborne = true;
      // Slope attributes are tested in fixed order, 2 and 3 at one probe point and 4 and 5 at
      // another; the first match snaps and replaces the fall for this update.
      if(tileAttribute(1, 8 + scrollX, 0, 1, 1) == 2)
        snapToGrid(1, 2);
      else
      if(tileAttribute(1, 8 + scrollX, 0, 1, 2) == 2)
        snapToGrid(2, 2);
      else
      if(tileAttribute(1, 8 + scrollX, 0, 1, 1) == 3)
        snapToGrid(1, 3);
      else
      if(tileAttribute(1, 8 + scrollX, 0, 1, 2) == 3)
        snapToGrid(2, 3);
      else
      if(tileAttribute(1, -8 + scrollX, 0, 1, 1) == 4)
      {
        System.out.println("1 - ap: " + scrollY + " - as: " + (scrollY - (scrollY & 0xf)) + ", " + (scrollY & 0xf));
        snapToGrid(1, 4);
      } else
      if(tileAttribute(1, -8 + scrollX, 0, 1, 2) == 4)
      {
        System.out.println("2 - ap: " + scrollY + " - as: " + (scrollY - (scrollY & 0xf)) + ", " + (scrollY & 0xf));
        snapToGrid(2, 4);
      } else
      if(tileAttribute(1, -8 + scrollX, 0, 1, 1) == 5)
        snapToGrid(1, 5);
      else
      if(tileAttribute(1, -8 + scrollX, 0, 1, 2) == 5)
        snapToGrid(2, 5);
      else
      if(scrollY < 256 - viewHeight)
      {
        // Nothing to snap to: fall 4 px, moving the player down to topLimit, then the camera down
        // to 48, then the player.
        if(player.y < topLimit)
          player.y += 4;
        else
        {
          scrollY += 4;
          scrollDeltaY -= 4;
        }
      } else
      {
        player.y += 4;
      }
    } else
    {
      // On the ground, slope tiles still snap the height so walking follows them.
      airborne = false;
      if(tileAttribute(1, 8 + scrollX, 0, 1, 1) == 2)
        snapToGrid(1, 2);
      else
      if(tileAttribute(1, 8 + scrollX, 0, 1, 2) == 2)
        snapToGrid(2, 2);
      else
      if(tileAttribute(1, 8 + scrollX, 0, 1, 1) == 3)
        snapToGrid(1, 3);
      else
      if(tileAttribute(1, 8 + scrollX, 0, 1, 2) == 3)
        snapToGrid(2, 3);
      else
      if(tileAttribute(1, -8 + scrollX, 0, 1, 1) == 4)
        snapToGrid(1, 4);
      else
      if(tileAttribute(1, -8 + scrollX, 0, 1, 2) == 4)
        snapToGrid(2, 4);
      else
      if(tileAttribute(1, -8 + scrollX, 0, 1, 1) == 5)
        snapToGrid(1, 5);
      else
      if(tileAttribute(1, -8 + scrollX, 0, 1, 2) == 5)
        snapToGrid(2, 5);
    }
    // while boosted, sprites only move every other tick
    if(!boosted || (effectTimer & 1) == 0)
    {
      for(Enumeration enumeration2 = spriteLayer.sprites.elements(); enumeration2.hasMoreElements();)
      {
        Sprite sprite3 = (Sprite)enumeration2.nextElement();
        // Sprites are removed 32 px past the left edge, beyond x 192, or once fallen below the
        // view in state 9.
        if(sprite3.x <= -32 || sprite3.x > 192 || sprite3.y > viewHeight && sprite3.state == 9)
        {
          spriteLayer.sprites.removeElement(sprite3);
        } else
        if(sprite3.type == 10 && sprite3.state != 15 && !vapourForm)
        {
          // Type 10, when not grabbed and the player is not in vapour form: within a 32-px box it
          // swipes (500 on its left, 501 on its right) and waits in state 17 with phase 14; in the
          // same 64-px band further away it fires a type-100 shot left and waits in state 3 with
          // phase 15.
          if(sprite3.phase == 0 && sprite3.state != 9)
          {
            if(player.y >= sprite3.y - 32 && player.y <= sprite3.y + 32 && player.x >= sprite3.x - 32 && player.x <= sprite3.x + 32)
            {
              if(player.x < sprite3.x + 8)
              {
                playSound(6);
                Sprite sprite10 = new Sprite(500, 64, 20);
                sprite10.setPosition(sprite3.x - 32, sprite3.y - 8);
                sprite10.setHitBox(2, 2, 60, 16);
                sprite10.count = 4;
                spriteLayer.sprites.addElement(sprite10);
                sprite3.facingLeft = false;
              } else
              {
                playSound(3);
                Sprite sprite11 = new Sprite(501, 64, 20);
                sprite11.setPosition(sprite3.x - 16, sprite3.y - 8);
                sprite11.setHitBox(2, 2, 60, 16);
                sprite11.count = 4;
                spriteLayer.sprites.addElement(sprite11);
                sprite3.facingLeft = true;
              }
              sprite3.phase = 14;
              sprite3.state = 17;
            } else
            if(player.y >= sprite3.y - 32 && player.y <= sprite3.y + 32)
            {
              playSound(7);
              Sprite sprite8 = new Sprite(100, 16, 16);
              sprite8.setHitBox(2, 2, 12, 12);
              sprite8.setPosition(sprite3.x - 16, sprite3.y + 8);
              spriteLayer.sprites.addElement(sprite8);
              sprite3.phase = 15;
              sprite3.state = 3;
            } else
            if(sprite3.state == 9)
            {
              if(sprite3.count < fallSpeeds.length - 1)
                sprite3.count++;
              sprite3.y += fallSpeeds[sprite3.count];
            } else
            if(sprite3.phase > 0)
              sprite3.phase--;
            else
              sprite3.state = 0;
          } else
          if(sprite3.state == 9)
          {
            if(sprite3.count < fallSpeeds.length - 1)
              sprite3.count++;
            sprite3.y += fallSpeeds[sprite3.count];
          } else
          if(sprite3.phase > 0)
          {
            sprite3.phase--;
          } else
          {
            sprite3.frame = 0;
            sprite3.phase = 10;
            sprite3.state = 0;
          }
        } else
        if(sprite3.type == 11 && sprite3.state != 15)
        {
          // Type 11 waits until the player is within 32 px, then moves left 4 px per update in
          // state 2, dropping 4 px while the tile under it is empty.
          if(sprite3.state == 2)
          {
            if(sprite3.y > 0 && sprite3.x > 0 && sprite3.y < viewHeight - 32 && sprite3.x < 160 && tileInfo[tileMap[sprite3.x >> 4][(sprite3.y + scrollY >> 4) + 2]][1] == 0)
              sprite3.y += 4;
            sprite3.x -= 4;
          } else
          if(sprite3.state == 9)
          {
            if(sprite3.count < fallSpeeds.length - 1)
              sprite3.count++;
            sprite3.y += fallSpeeds[sprite3.count];
          } else
          if(player.y >= sprite3.y - 32 && player.y <= sprite3.y + 32 && player.x >= sprite3.x - 32 && player.x <= sprite3.x + 32 && sprite3.state != 9 && sprite3.state != 15 && !vapourForm)
            sprite3.state = 2;
        } else
        if(sprite3.type == 12)
        {
          sprite3.frame ^= 1;
          if(sprite3.collidesWith(player) && !vapourForm)
          {
            spawnParticles(player.x + 8, player.y + 8, 1, 14688288);
            player.health -= 10;
          }
          if(sprite3.state == 9)
          {
            if(sprite3.count < fallSpeeds.length - 1)
              sprite3.count++;
            sprite3.y += fallSpeeds[sprite3.count];
          } else
          {
            // Type 12 moves left 8 px, dropping 4 px over empty tiles, and costs 10 health on
            // contact.
            if(sprite3.y > 0 && sprite3.x > 16 && sprite3.y < viewHeight - 32 && sprite3.x < 160 && tileInfo[tileMap[(sprite3.x >> 4) - 1][(sprite3.y + scrollY >> 4) + 1]][1] == 0)
              sprite3.y += 4;
            sprite3.x -= 8;
          }
        } else
        if(sprite3.type == 13)
        {
          // Type 13 costs 5 health on contact; it moves left 4 px and bobs through fallSpeeds, a
          // net 24 px down every seven updates.
          if(sprite3.collidesWith(player) && !vapourForm)
          {
            spawnParticles(player.x + 8, player.y + 8, 1, 16308848);
            player.health -= 5;
          }
          if(sprite3.state == 9)
          {
            if(sprite3.count < fallSpeeds.length - 1)
              sprite3.count++;
            sprite3.y += fallSpeeds[sprite3.count];
          } else
          {
            sprite3.x -= 4;
            if(sprite3.phase < fallSpeeds.length - 1)
              sprite3.phase++;
            else
              sprite3.phase = 0;
            sprite3.y += fallSpeeds[sprite3.phase];
          }
        } else
        if(sprite3.type >= 14 && sprite3.type <= 18)
        {
          // The first boss sprite inside x 160 stops the map from scrolling.
          if(!bossInView && sprite3.x <= 160)
            bossInView = true;
          // A grabbed boss is frozen until the grab releases it.
          if(sprite3.state == 15)
            continue;
          if(sprite3.state == 9)
          {
            // A defeated type 14 to 18 sprite walks off the right edge when stage is below 5, or
            // falls off the bottom on stage 5; either way bossDefeated ends the level.
            if(stage < 5)
            {
              if(sprite3.x < 184)
                sprite3.x += 4;
              else
                bossDefeated = true;
            } else
            {
              if(sprite3.count < fallSpeeds.length - 1)
                sprite3.count++;
              sprite3.y += fallSpeeds[sprite3.count];
              if(sprite3.y > viewHeight)
                bossDefeated = true;
            }
          } else
          {
            // Patrol: states 2 and 1 move 6 px left or right between x 6 and 160; at the end the
            // sprite turns round or stops with phase 5, depending on facingLeft.
            if(sprite3.state == 2 || sprite3.state == 1)
            {
              if(sprite3.state == 2)
              {
                if(sprite3.x <= 6)
                {
                  if(sprite3.facingLeft)
                  {
                    sprite3.state = 0;
                    sprite3.phase = 5;
                    sprite3.frame = 0;
                  } else
                  {
                    sprite3.phase = 0;
                    sprite3.state = 1;
                    sprite3.frame = 0;
                  }
                } else
                {
                  sprite3.x -= 6;
                }
              } else
              if(sprite3.x + 6 >= 160)
              {
                if(sprite3.facingLeft)
                {
                  sprite3.phase = 0;
                  sprite3.state = 2;
                  sprite3.frame = 0;
                } else
                {
                  sprite3.state = 0;
                  sprite3.phase = 5;
                  sprite3.frame = 0;
                }
              } else
              {
                sprite3.x += 6;
              }
            } else
            if(sprite3.phase - 1 == 0 && sprite3.state != 0)
            {
              // When phase is about to reach 0 in any other state the sprite returns to state 0,
              // with a 10-update pause unless it was swiping (17).
              if(sprite3.state != 17)
                sprite3.phase = 10;
              sprite3.state = 0;
              sprite3.frame = 0;
            } else
            if(sprite3.phase != 0 || sprite3.state != 0)
            {
              if(sprite3.phase != 0 || sprite3.state != 17)
                sprite3.phase--;
            }
            // Area attacks fire as phase passes 16 on its way down from 25: state 19 drops nine
            // type-400 sprites across x 16 to 144, state 20 drops one type-700 above the player.
            if(sprite3.state == 19 && sprite3.phase == 16)
            {
              for(int i2 = 0; i2 < 9; i2++)
              {
                Sprite sprite4 = new Sprite(400, 16, 16);
                sprite4.setHitBox(6, 2, 4, 12);
                sprite4.setPosition(16 + (i2 << 4), -8);
                spriteLayer.sprites.addElement(sprite4);
              }

            }
            if(sprite3.state == 20 && sprite3.phase == 16)
            {
              Sprite sprite5 = new Sprite(700, 16, 16);
              sprite5.frame = 1;
              sprite5.setHitBox(0, 0, 32, 16);
              sprite5.setPosition(player.x - 8, 0);
              spriteLayer.sprites.addElement(sprite5);
            }
            // At rest: a player within 32 px gets a swipe (600 or 601 while patrolling, otherwise
            // 500 or 501), and a sprite that is neither patrolling nor swiping then picks its next
            // action.
            if(sprite3.phase == 0 && sprite3.state != 9)
            {
              if(player.y >= sprite3.y - 32 && player.y <= sprite3.y + 32 && player.x >= sprite3.x - 32 && player.x <= sprite3.x + 32)
              {
                if(player.x < sprite3.x + 8)
                {
                  playSound(6);
                  Sprite sprite12;
                  if(sprite3.state == 2)
                    sprite12 = new Sprite(600, 64, 20);
                  else
                  {
                    sprite12 = new Sprite(500, 64, 20);
                    sprite3.facingLeft = false;
                  }
                  sprite12.setPosition(sprite3.x - 32, sprite3.y - 8);
                  sprite12.setHitBox(2, 2, 60, 16);
                  sprite12.count = 4;
                  spriteLayer.sprites.addElement(sprite12);
                } else
                {
                  playSound(6);
                  Sprite sprite13;
                  if(sprite3.state == 1)
                    sprite13 = new Sprite(601, 64, 20);
                  else
                  {
                    sprite13 = new Sprite(501, 64, 20);
                    sprite3.facingLeft = true;
                  }
                  sprite13.setPosition(sprite3.x - 16, sprite3.y - 8);
                  sprite13.setHitBox(2, 2, 60, 16);
                  sprite13.count = 4;
                  spriteLayer.sprites.addElement(sprite13);
                }
                sprite3.phase = 14;
                sprite3.frame = 0;
                if(sprite3.state != 2 && sprite3.state != 1)
                  sprite3.state = 17;
              }
              if(sprite3.state != 2 && sprite3.state != 1 && sprite3.state != 17)
              {
                // k is forced to 1 when facingLeft at x 88 or more, or not facingLeft below 88;
                // otherwise nextRandom(3) chooses. 0 shoots (102 to the right when facingLeft, 100
                // to the left), 1 starts a patrol, 2 starts an area attack with phase 25.
                int k = sprite3.facingLeft && sprite3.x >= menuHalfWidth || !sprite3.facingLeft && sprite3.x < menuHalfWidth ? 1 : spriteLayer.nextRandom(3);
                if(k == 0)
                {
                  playSound(7);
                  Sprite sprite6;
                  if(sprite3.facingLeft)
                  {
                    sprite6 = new Sprite(102, 16, 16);
                    sprite6.setPosition(sprite3.x + 16, sprite3.y + 8);
                  } else
                  {
                    sprite6 = new Sprite(100, 16, 16);
                    sprite6.setPosition(sprite3.x - 16, sprite3.y + 8);
                  }
                  sprite6.setHitBox(2, 2, 12, 12);
                  spriteLayer.sprites.addElement(sprite6);
                  sprite3.phase = 15;
                  sprite3.state = 3;
                  sprite3.frame = 0;
                } else
                if(k == 1)
                {
                  playSound(3);
                  if(sprite3.facingLeft)
                    sprite3.state = 1;
                  else
                    sprite3.state = 2;
                  sprite3.frame = 0;
                } else
                if(k == 2)
                {
                  playSound(5);
                  if(stage == 5)
                    sprite3.state = 20;
                  else
                    sprite3.state = 19;
                  sprite3.frame = 0;
                  sprite3.phase = 25;
                }
              }
            }
          }
        } else
        if(sprite3.type == 19)
        {
          // Pickups: 19 grants bat form, 20 vapour form and 21 the boost; each restarts
          // effectTimer.
          if(player.collidesWith(sprite3))
          {
            playSound(1);
            batForm = true;
            player.state = 0;
            player.frame = 0;
            effectTimer = 0;
            spriteLayer.sprites.removeElement(sprite3);
          }
        } else
        if(sprite3.type == 20)
        {
          if(player.collidesWith(sprite3))
          {
            playSound(2);
            vapourForm = true;
            player.frame = 0;
            effectTimer = 0;
            spriteLayer.sprites.removeElement(sprite3);
          }
        } else
        if(sprite3.type == 21)
        {
          if(player.collidesWith(sprite3))
          {
            playSound(0);
            boosted = true;
            player.frame = 0;
            effectTimer = 0;
            spriteLayer.sprites.removeElement(sprite3);
          }
        } else
        if(sprite3.type != 22 && sprite3.type != 23)
          if(sprite3.type == 24)
          {
            // Types 22 and 23 get no update; type 24 cycles four frames and emits a drifting
            // particle each time it wraps.
            if(sprite3.frame < 3)
            {
              sprite3.frame++;
            } else
            {
              sprite3.frame = 0;
              spawnParticles(sprite3.x + spriteLayer.nextRandom(5), sprite3.y, 1, 11184810);
            }
          } else
          if(sprite3.type == 25)
          {
            // Type 25 refills stakes to 5 on contact and disappears.
            if(player.collidesWith(sprite3))
            {
              stakes = 5;
              spriteLayer.sprites.removeElement(sprite3);
            }
          } else
          if(sprite3.type == 100 || sprite3.type == 102 || sprite3.type == 400)
          {
            // Types 100, 102 and 400 are enemy shots: count 0 removes them, a wall hit zeroes
            // count with a burst so removal follows next update, and contact costs 10 health and
            // removes the shot at once.
            boolean flag2 = true;
            if(sprite3.count == 0)
            {
              spriteLayer.sprites.removeElement(sprite3);
            } else
            {
              // Wall test: attribute 1 in the next column at the shot's row, or at the row below a
              // point 4 px higher; shots outside the map skip it.
              if(sprite3.x >> 4 >= 0 && (sprite3.x >> 4) + 1 < 12 && sprite3.y + scrollY >> 4 >= 0 && (sprite3.y + scrollY >> 4) + 1 < 16 && (tileInfo[tileMap[(sprite3.x >> 4) + 1][sprite3.y + scrollY >> 4]][1] == 1 || tileInfo[tileMap[(sprite3.x >> 4) + 1][(sprite3.y + scrollY - 4 >> 4) + 1]][1] == 1))
              {
                sprite3.count = 0;
                spawnParticles(sprite3.x + 8, sprite3.y + 8, 5, 16308848);
                flag2 = false;
              }
              if(flag2)
              {
                // Moves: 100 goes left 8 px, 102 right 8 px (removed past x 176) and 400 down 8
                // px.
                if(sprite3.collidesWith(player))
                {
                  player.health -= 10;
                  spriteLayer.sprites.removeElement(sprite3);
                  spawnParticles(player.x + 8, player.y + 8, 5, 14688288);
                } else
                if(sprite3.type == 100)
                  sprite3.x -= 8;
                else
                if(sprite3.type == 102)
                {
                  sprite3.x += 8;
                  if(sprite3.x > 176)
                    spriteLayer.sprites.removeElement(sprite3);
                } else
                {
                  sprite3.y += 8;
                }
              }
            }
          } else
          if(sprite3.type == 101)
          {
            // The player's shot uses the same wall test; a wall hit zeroes count, but the shot
            // still checks enemies and moves this update and is removed on the next.
            boolean flag4 = true;
            if(sprite3.count == 0)
            {
              spriteLayer.sprites.removeElement(sprite3);
            } else
            {
              if(sprite3.x >> 4 >= 0 && (sprite3.x >> 4) + 1 < 12 && sprite3.y + scrollY >> 4 >= 0 && (sprite3.y + scrollY >> 4) + 1 < 16 && (tileInfo[tileMap[(sprite3.x >> 4) + 1][sprite3.y + scrollY >> 4]][1] == 1 || tileInfo[tileMap[(sprite3.x >> 4) + 1][(sprite3.y + scrollY - 4 >> 4) + 1]][1] == 1))
              {
                sprite3.count = 0;
                spawnParticles(sprite3.x + 8, sprite3.y + 8, 5, 16308848);
              }
              if(flag4)
              {
                for(Enumeration enumeration3 = spriteLayer.sprites.elements(); enumeration3.hasMoreElements();)
                {
                  Sprite sprite14 = (Sprite)enumeration3.nextElement();
                  // The player's shot hurts only types 10 to 13, 5 health per hit, and is used up
                  // on the first one it touches.
                  if(sprite14.type >= 10 && sprite14.type <= 13 && sprite3.collidesWith(sprite14))
                  {
                    sprite14.health -= 5;
                    if(sprite14.health <= 0)
                    {
                      sprite14.count = 0;
                      sprite14.state = 9;
                    }
                    spriteLayer.sprites.removeElement(sprite3);
                    spawnParticles(sprite14.x + 8, sprite14.y + 8, 5, 14688288);
                    flag4 = false;
                    break;
                  }
                }

              }
              if(flag4)
              {
                // Travels 8 px per update: right when facingLeft is true, left otherwise.
                if(sprite3.facingLeft)
                  sprite3.x += 8;
                else
                  sprite3.x -= 8;
              }
            }
          } else
          if(sprite3.type == 500 || sprite3.type == 501 || sprite3.type == 600 || sprite3.type == 601)
          {
            if(sprite3.collidesWith(player))
            {
              // Swipes cost 5 health, or 8 for types 500 and 501 on level 3. Types 600 and 601 also
              // travel 8 px per update.
              if((sprite3.type != 500 && sprite3.type != 501) || level != 3)
                player.health -= 5;
              else
                player.health -= 8;
              spawnParticles(player.x + 8, player.y + 8, 3, 14688288);
            }
            if(sprite3.type == 600)
              sprite3.x -= 8;
            else
            if(sprite3.type == 601)
              sprite3.x += 8;
            // Spawned with count 4, a swipe lasts five updates (4, 3, 2, 1, 0) and can hurt on
            // each of them.
            if(sprite3.count == 0)
            {
              spriteLayer.sprites.removeElement(sprite3);
            } else
            {
              sprite3.count--;
            }
          } else
          if(sprite3.type == 700)
          {
            // Type 700 counts down each update and is removed at 0. While count is negative its
            // move here cancels the closing shift, so it holds its screen position until it
            // reaches a solid tile or the last visible row, which starts a countdown from 3;
            // touching the player costs 15 and starts one from 2.
            if(sprite3.count == 0)
            {
              spriteLayer.sprites.removeElement(sprite3);
            } else
            {
              sprite3.count--;
            }
            if(sprite3.count < 0)
              if((sprite3.y + scrollY >> 4) + sprite3.frame + 1 >= visibleRows)
                sprite3.count = 3;
              else
              if(tileInfo[tileMap[(sprite3.x >> 4) + 1][(sprite3.y + scrollY >> 4) + sprite3.frame]][1] != 1 && tileInfo[tileMap[(sprite3.x >> 4) + 1][(sprite3.y + scrollY - 4 >> 4) + 1 + sprite3.frame]][1] != 1)
              {
                if(sprite3.collidesWith(player))
                {
                  player.health -= 15;
                  sprite3.count = 2;
                  sprite3.facingLeft = true;
                  spawnParticles(player.x + 8, player.y + 8, 2, 11184810);
                }
                sprite3.setPosition(sprite3.x + scrollDeltaX, sprite3.y - scrollDeltaY);
              } else
              {
                sprite3.count = 3;
              }
          }
      }

    }
    // Closing shift: each sprite moves left by scrollDeltaX and down by scrollDeltaY so it keeps
    // its place on the map.
    for(Enumeration enumeration4 = spriteLayer.sprites.elements(); enumeration4.hasMoreElements();)
    {
      Sprite sprite9 = (Sprite)enumeration4.nextElement();
      sprite9.setPosition(sprite9.x - scrollDeltaX, sprite9.y + scrollDeltaY);
    }

  }
  
  /**
   * Horizontal offset of the menu labels from centerX; the constructor sets it to 28.
   */
  public int titleOffset;
}
