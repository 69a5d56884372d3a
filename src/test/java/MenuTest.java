/*
 * Drives the start-up and the menus through key taps and pixel reads, with one boot for the class
 * and a restart or toMainMenu at the start of each test. States seen here are 6 and 8 for the two
 * splashes, 1 for the main menu, 39 for the game-content menu and 3 for a shown page. The last
 * test writes a progress record, lets a new canvas read it, then forces out-of-range values and
 * checks both what is read and what the main menu writes back to record store "r".
 */
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 1-3 and 14: the start, the main menu, the game-content pages and the kept progress. */
public class MenuTest extends Phone
{
  @BeforeClass
  public static void start()
  {
    // Booted once for the class; each test then rebuilds the canvas, so no test depends on
    // another's state.
    boot();
  }

  @Test
  public void startShowsBothSplashesThenTheMainMenuByItself() throws Exception
  {
    restart();
    assertEquals(6, game.state);
    // A splash painted again, as a system repaint does, still shows its image.
    screen();
    // (88, 104) is the centre of the 176 by 208 screen; the first splash shows red there and the
    // second blue.
    assertEquals(0xc80000, rgb(screen(), 88, 104));
    await("the second splash", () -> game.state == 8);
    screen();
    assertEquals(0x0000c8, rgb(screen(), 88, 104));
    await("the main menu", () -> game.state == 1);
    assertEquals(3, game.menuCount);

    // An image that is not there loads as null instead of holding up the start.
    FutureTask<Image> load = new FutureTask<Image>(() -> ((MapRenderer)get("spriteLayer")).loadImage("missing.png"));
    Thread thread = new Thread(load);
    thread.setDaemon(true);
    thread.start();
    assertNull(load.get(30, TimeUnit.SECONDS));
  }

  @Test
  public void aKeySkipsEachSplash() throws Exception
  {
    restart();
    key(FIRE);
    assertEquals(8, game.state);
    key(FIRE);
    await("the main menu", () -> game.state == 1);
  }

  @Test
  public void mainMenuMovesWrapAroundAndTheBoxFollows() throws Exception
  {
    toMainMenu();
    key(UP);
    assertEquals(2, game.selected);
    // The selection box of the third item, row 3 of the menu, in its colour 0x999966.
    assertEquals(0x999966, rgb(screen(), 46, 150));
    // DOWN from the last item wraps to item 0.
    key(DOWN);
    assertEquals(0, game.selected);
    key(DOWN);
    assertEquals(1, game.selected);
  }

  @Test
  public void eachGameContentPageOpensAndBackReturns() throws Exception
  {
    toMainMenu();
    key(DOWN);
    key(FIRE);
    assertEquals(39, game.state);
    for(int page = 0; page < 3; page++)
    {
      // The page is chosen by setting selected directly; FIRE opens it, and lastLine above 1 means
      // more than one laid-out line.
      game.selected = page;
      key(FIRE);
      await("page " + page, () -> game.state == 3);
      assertTrue(num("lastLine") > 1);
      // The about page draws its laid-out lines in the letter strip's colour.
      if(page == 1)
        assertTrue("the about lines", Arrays.stream(screen()).anyMatch(pixel -> (pixel & 0xffffff) == 0xffffff));
      key(SOFT_LEFT);
      assertEquals(39, game.state);
    }
    key(UP);
    assertEquals(2, game.selected);
    // Soft left leaves the game-content menu for the main menu, which still has 3 items.
    key(SOFT_LEFT);
    assertEquals(1, game.state);
    assertEquals(3, game.menuCount);
  }

  @Test
  public void progressWrittenAtTheMainMenuIsReadByTheNextCanvas() throws Exception
  {
    // The record holds sound 0, stage 4, level 2 and bonus 1; toMainMenu restarts, so the new
    // canvas reads them.
    progress(0, 4, 2, 1);
    toMainMenu();
    assertFalse(flag("soundEnabled"));
    assertEquals(4, num("stage"));
    assertEquals(2, num("level"));
    assertTrue(flag("bonusUnlocked"));

    // Out-of-range values are read as stage and level 1; the main menu writes them back.
    set("stage", 9);
    set("level", 0);
    set("soundEnabled", true);
    // Forcing state 9 makes the canvas go back to the main menu by itself, within the await's
    // bound.
    game.state = 9;
    await("the main menu", () -> game.state == 1);
    // The restart builds a new canvas that reads the record again, so the 1s below come from the
    // read rule, not from the fields just set.
    restart();
    assertEquals(1, num("stage"));
    assertEquals(1, num("level"));
    assertTrue(flag("soundEnabled"));
    RecordStore store = RecordStore.openRecordStore("r", false);
    // The stored bytes keep stage 9 and level 0 as set, with sound and bonus 1; only reading maps
    // them to 1.
    assertArrayEquals(new byte[] {1, 9, 0, 1}, store.getRecord(1));
    store.closeRecordStore();
  }
}
