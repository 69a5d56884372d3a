/*
 * Shared JUnit base that drives the game through MicroEmulator's headless phone. boot starts the
 * phone on its own thread once per JVM and keeps the canvas in the static game field; restart
 * cancels that canvas's timer and has the MIDlet build a new one. key, await, screen and the field
 * accessors all act on whatever canvas game holds, so a test must boot before using them. Private
 * canvas fields are reached by reflection on GameCanvas's declared fields, so a renamed field
 * fails at run time with NoSuchFieldException.
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import javax.microedition.rms.RecordStore;

import org.junit.Assert;
import org.microemu.app.Headless;

/**
 * Test helper: starts the game in MicroEmulator's headless phone (once per test JVM; surefire
 * forks one a class), restarts it, presses keys and waits, with a bound, for states.
 */
public abstract class Phone extends Assert
{
  /**
   * Key codes as the canvas receives them: the soft keys are negative, the rest are the characters
   * '2', '8', '4', '6', '5' and '3'.
   */
  static final int SOFT_LEFT = -21, SOFT_RIGHT = -22, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, DASH = 51;
  /**
   * Replaced by boot and restart, since each start of the MIDlet builds a new canvas.
   */
  static GameCanvas game;

  /** Starts the phone with the MIDlet, extra arguments (such as a JAD) first. */
  static void boot(String... extra)
  {
    // Vampire.canvas is set once the MIDlet has started, so a later boot in the same JVM reuses it
    // and ignores its extra arguments.
    if(Vampire.canvas == null)
    {
      String[] args = new String[extra.length + 5];
      System.arraycopy(extra, 0, args, 0, extra.length);
      // Extras go first so the MIDlet class name stays last; with the cheat test's two extras args
      // has 7 entries.
      System.arraycopy(new String[] {"--rms", "memory", "--appclassloader", "system", "Vampire"}, 0, args, extra.length, 5);
      // Headless.main runs on its own thread, and await polls for the canvas the MIDlet sets.
      new Thread(() -> Headless.main(args)).start();
      await("the MIDlet starts", () -> Vampire.canvas != null);
    }
    game = Vampire.canvas;
  }

  /** Stops the running canvas's timer and starts the MIDlet again, which builds a new canvas. */
  static void restart() throws Exception
  {
    ((java.util.Timer)get("timer")).cancel();
    // Clearing the field makes the next line pick up the canvas that startApp creates.
    Vampire.canvas = null;
    Vampire.instance.startApp();
    game = Vampire.canvas;
  }

  /** From a new start, skips both splashes and waits for the main menu. */
  static void toMainMenu() throws Exception
  {
    restart();
    // One FIRE skips each of the two splashes.
    key(FIRE);
    key(FIRE);
    await("the main menu", () -> game.state == 1);
  }

  /** Keeps sound flag, stage, level and bonus flag in record store "r", where the next canvas reads them. */
  static void progress(int sound, int stage, int level, int bonus) throws Exception
  {
    RecordStore store = RecordStore.openRecordStore("r", true);
    byte[] record = {(byte)sound, (byte)stage, (byte)level, (byte)bonus};
    // Only record 1 is used: it is added on first use and overwritten afterwards, always 4 bytes,
    // each value cast to a byte.
    if(store.getNumRecords() == 0)
      store.addRecord(record, 0, 4);
    else
      store.setRecord(1, record, 0, 4);
    store.closeRecordStore();
  }

  /** Starts a new game at the given level with sound on, skipping its story with soft left. */
  static void play(int stage, int level) throws Exception
  {
    play(1, stage, level);
  }

  /** Starts a new game at the given level with that sound flag, skipping its story with soft left. */
  static void play(int sound, int stage, int level) throws Exception
  {
    progress(sound, stage, level, 0);
    toMainMenu();
    // FIRE on the first main-menu item starts a new game at its story, state 43; soft left skips
    // the story to play, state 5.
    key(FIRE);
    assertEquals(43, game.state);
    key(SOFT_LEFT);
    await("play", () -> game.state == 5);
  }

  static Sprite player() throws Exception
  {
    return (Sprite)get("player");
  }

  /** The first sprite of that type on the map, or null. */
  static Sprite sprite(int type) throws Exception
  {
    // Scans in list order, so with several sprites of one type the earliest listed is returned.
    for(Object o : ((MapRenderer)get("spriteLayer")).sprites.toArray())
      if(((Sprite)o).type == type)
        return (Sprite)o;
    return null;
  }

  /** Walks right until the sprite of that type is within reach, then bites it; returns as the bite starts. */
  static Sprite bite(int type) throws Exception
  {
    await("a sprite of type " + type, () -> sprite(type) != null);
    Sprite enemy = sprite(type);
    game.keyPressed(RIGHT);
    // Reach is a gap of under 24 pixels from the player's x to the sprite's x.
    await("within reach", () -> enemy.x - player().x < 24);
    game.keyReleased(RIGHT);
    // FIRE is tapped on every poll until the player's state turns 16, so a tap that lands while no
    // bite can start is repeated.
    await("the bite", () -> {
      key(FIRE);
      return player().state == 16;
    });
    return enemy;
  }

  static void key(int code)
  {
    // Press and release on one thread make a tap; tests that hold a key call keyPressed and
    // keyReleased themselves.
    game.keyPressed(code);
    game.keyReleased(code);
  }

  static void await(String what, Check check)
  {
    // Polls every 10 ms for up to 30 seconds; a check that throws is reported as an AssertionError
    // carrying its exception, while the timeout's own AssertionError is an Error and passes the
    // catch unchanged.
    long end = System.currentTimeMillis() + 30000;
    try
    {
      while(!check.ok())
      {
        if(System.currentTimeMillis() > end)
          Assert.fail("timed out waiting for " + what);
        Thread.sleep(10);
      }
    }
    catch(Exception e)
    {
      throw new AssertionError(what, e);
    }
  }

  interface Check
  {
    boolean ok() throws Exception;
  }

  /** Paints the current screen into an image, as the phone does, and returns its pixels. */
  static int[] screen()
  {
    // 176 by 208 matches the row width of 176 that rgb indexes by.
    Image image = Image.createImage(176, 208);
    Graphics g = image.getGraphics();
    game.paint(g);
    int[] pixels = new int[176 * 208];
    image.getRGB(pixels, 0, 176, 0, 0, 176, 208);
    return pixels;
  }

  static int rgb(int[] screen, int x, int y)
  {
    // Row times 176 plus column, with alpha masked off: (88, 104) reads index 104 * 176 + 88 =
    // 18392.
    return screen[y * 176 + x] & 0xffffff;
  }

  static Object get(String name) throws Exception
  {
    Field f = GameCanvas.class.getDeclaredField(name);
    f.setAccessible(true);
    // Always reads from the current game, so values belong to the canvas of the latest restart.
    return f.get(game);
  }

  static int num(String name) throws Exception
  {
    // Goes through Number, so any numeric field type reads as an int.
    return ((Number)get(name)).intValue();
  }

  /** The kind of the tile in that column and row of the visible map: image, movement, hazard. */
  static int[] tile(int column, int row) throws Exception
  {
    // tileMap holds a kind index per column and row, and tileInfo maps that index to its three
    // attributes.
    return ((int[][])get("tileInfo"))[game.tileMap[column][row]];
  }

  static boolean flag(String name) throws Exception
  {
    return (Boolean)get(name);
  }

  static void set(String name, Object value) throws Exception
  {
    Field f = GameCanvas.class.getDeclaredField(name);
    f.setAccessible(true);
    f.set(game, value);
  }
}
