/*
 * Plays levels on the live game loop by holding and tapping keys and polling positions, states and
 * fields until each expected event happens. Each test starts from a freshly written progress
 * record through play or toMainMenu, so tests share no game state. Positions are measured against
 * ground row 12 at 16 pixels a tile: height turns the player's y plus scrollY into pixels above
 * that row, and tile reads the attributes of the visible map. Several tests set health directly,
 * to reach a death quickly or to keep the player alive.
 */
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 5-13, 15 and 16 without the cheat property: the levels as they are played. */
public class PlayTest extends Phone
{
  @BeforeClass
  public static void start()
  {
    boot();
  }

  @Test
  public void storyPagesLeadIntoTheLevelOnTheStartRow() throws Exception
  {
    progress(1, 1, 1, 0);
    toMainMenu();
    key(FIRE);
    // pageIndex counts the story pages shown so far, and soft right turns to the next one.
    await("the first page", () -> num("pageIndex") == 1);
    key(SOFT_RIGHT);
    await("the second page", () -> num("pageIndex") == 2);
    assertEquals(43, game.state);
    // Painted again after its last page, the story shows only the dialog.
    screen();
    key(SOFT_RIGHT);
    await("play", () -> game.state == 5);
    // The start kind stands in row 12 of column 1.
    assertEquals(16, player().x);
    assertEquals(12 * 16, player().y + num("scrollY"));

    // A second start, this time skipping the whole story with soft left.
    toMainMenu();
    key(FIRE);
    key(SOFT_LEFT);
    await("play", () -> game.state == 5);
  }

  @Test
  public void walkingRightScrollsTheMapAndTheExitBringsTheNextLevel() throws Exception
  {
    play(1, 2);
    game.keyPressed(RIGHT);
    // Holding right, the feet climb to one tile above the ground on the hill and come back down to
    // 0.
    await("up the hill's slopes", () -> height() == 16);
    await("down the hill's slopes", () -> height() == 0);
    // streamEnded turns true before the exit opens the next story, and level 2 is followed by
    // level 3 of the same stage.
    await("the map's end", () -> flag("streamEnded"));
    await("the next story", () -> game.state == 43);
    game.keyReleased(RIGHT);
    assertEquals(1, num("stage"));
    assertEquals(3, num("level"));
  }

  @Test
  public void jumpDashAndFallBackToTheGround() throws Exception
  {
    play(1, 2);
    key(UP);
    // A jump rises more than two tiles, 32 pixels, before it lands.
    await("the jump's top", () -> height() > 32);
    await("the landing", () -> height() == 0 && !game.airborne);
    key(DASH);
    // State 18 is the dash; when it ends the player is still above the ground, so a fall follows.
    await("the dash", () -> player().state == 18);
    await("the dash's end", () -> player().state == 0);
    assertTrue(height() > 0);
    await("the landing", () -> height() == 0 && !game.airborne);
  }

  @Test
  public void climbTheLadderToTheLedgeAndDown() throws Exception
  {
    play(1, 1);
    // The hunter, type 10, is bitten first, and the walk right starts only after the bite ends.
    bite(10);
    await("the bite's end", () -> player().state == 0);
    game.keyPressed(RIGHT);
    // UP is pressed only once atLadder holds, since UP elsewhere jumps, as the jump test shows;
    // state 6 is climbing.
    await("the climb", () -> {
      if(atLadder())
        game.keyPressed(UP);
      return player().state == 6;
    });
    game.keyReleased(RIGHT);
    await("the ladder's top", () -> player().state == 0);
    game.keyReleased(UP);
    // The ledge is four tiles, 64 pixels, above the ground.
    assertEquals(4 * 16, height());
    game.keyPressed(DOWN);
    await("the climb down", () -> player().state == 7);
    await("the ground", () -> player().state == 0 && height() == 0);
    game.keyReleased(DOWN);
    // Holding UP at the ladder's foot climbs straight back to the 64-pixel ledge.
    game.keyPressed(UP);
    await("the ladder's top", () -> player().state == 0 && height() == 64);
    game.keyReleased(UP);
    // Walking right off the ledge makes the player airborne until it lands at height 0.
    game.keyPressed(RIGHT);
    await("the fall off the ledge", () -> game.airborne);
    await("the ground", () -> height() == 0 && !game.airborne);
    game.keyReleased(RIGHT);
  }

  /** The height of the player's feet above the ground rows. */
  static int height() throws Exception
  {
    // Ground row 12 is 192 pixels down; with y plus scrollY at 128 this gives 64, the ledge.
    return 12 * 16 - (player().y + num("scrollY"));
  }

  /** Whether the player stands aligned at a ladder, where up climbs. */
  static boolean atLadder() throws Exception
  {
    int x = player().x + game.scrollX;
    // x + 8 >> 4 is the column under the player's middle, and movement attribute 6 in row 13 marks
    // a ladder; an offset of exactly 8 within the tile is refused, so x 40 fails while x 32
    // passes.
    return tile(x + 8 >> 4, 13)[1] == 6 && (x & 15) != 8;
  }

  @Test
  public void biteHealsStakesHurtEnemiesAndHazardsDamage() throws Exception
  {
    play(1, 1);
    // The hunter's shot is type 100, and its hit takes health below 100.
    await("the hunter's shot", () -> sprite(100) != null);
    await("the hit", () -> player().health < 100);
    Sprite hunter = bite(10);
    // Health taken as the bite starts; the healing await needs it to rise above this.
    int bitten = player().health;
    await("the healing", () -> player().health > bitten);
    await("the hunter's fall", () -> hunter.state == 9);
    await("the bite's end", () -> player().state == 0);

    game.keyPressed(RIGHT);
    // The stakes count reaches 5 on the way; FIRE within 96 pixels of the walker, type 11, then
    // throws one as a type 101 sprite.
    await("the stakes", () -> num("stakes") == 5);
    await("the walker", () -> sprite(11) != null && sprite(11).x - player().x < 96);
    Sprite walker = sprite(11);
    game.keyReleased(RIGHT);
    key(FIRE);
    await("the stake", () -> sprite(101) != null);
    assertEquals(4, num("stakes"));
    await("the walker's fall", () -> walker.state == 9);

    await("the attack's end", () -> player().state == 0);
    // Health is reset so the draining tile shows as a drop from 100.
    player().health = 100;
    game.keyPressed(RIGHT);
    await("the draining tile", () -> player().health < 100);
    // State 9 is the fall, as for the hunter and walker, and it leads to the continue prompt,
    // state 31.
    await("the killing tile", () -> player().state == 9);
    game.keyReleased(RIGHT);
    await("the continue prompt", () -> game.state == 31);
  }

  @Test
  public void pickUpsTakeEffect() throws Exception
  {
    play(1, 1);
    bite(10);
    await("the bite's end", () -> player().state == 0);
    game.keyPressed(RIGHT);
    await("the stakes", () -> num("stakes") == 5);
    // The jump starts once the killing tile, hazard 3, is two columns ahead; the awaits after it
    // expect speed, then vapour, then bat.
    await("the killing tile ahead", () -> hazardAhead() == 3);
    key(UP);
    await("the speed", () -> game.boosted);
    await("the vapour", () -> game.vapourForm);
    key(FIRE);
    // As vapour, FIRE leaves state 1 in place instead of starting an attack.
    assertEquals("no attack as vapour", 1, player().state);
    await("the bat", () -> game.batForm);
    assertEquals(0, player().state);
    int y = player().y;
    game.keyPressed(UP);
    // As a bat, holding UP lowers y, which is flight.
    await("the bat's flight", () -> player().y < y);
    game.keyReleased(UP);
    await("the bat's end", () -> !game.batForm);
  }

  /** The hazard attribute of the ground two columns ahead of the player. */
  static int hazardAhead() throws Exception
  {
    // The column of the player's left edge in map pixels, plus 2, in ground row 14.
    return tile((player().x + game.scrollX >> 4) + 2, 14)[2];
  }

  @Test
  public void deathOffersToContinueOrReturnsToTheMainMenu() throws Exception
  {
    play(1, 2);
    player().health = 0;
    await("the continue prompt", () -> game.state == 31);
    // Soft right continues: the same level restarts with full health.
    key(SOFT_RIGHT);
    await("the level again", () -> game.state == 5);
    assertEquals(100, player().health);
    assertEquals(2, num("level"));

    player().health = 0;
    await("the continue prompt", () -> game.state == 31);
    // Soft left declines and returns to the main menu.
    key(SOFT_LEFT);
    await("the main menu", () -> game.state == 1);

    key(FIRE);
    key(SOFT_LEFT);
    await("play", () -> game.state == 5);
    player().health = 0;
    await("the continue prompt", () -> game.state == 31);
    // Left alone, the prompt counts down to the main menu, after which continuePossible is false.
    await("the countdown's end", () -> game.state == 1);
    assertFalse(game.continuePossible);
  }

  @Test
  public void theBossesDefeatEndsTheStage() throws Exception
  {
    play(1, 3);
    // defeatBoss keeps the player at full health throughout, so only the boss can fall.
    defeatBoss(14);
    await("the boss walking off", () -> game.state == 43);
    // Beating the boss of level 3 moves to level 1 of the next stage.
    assertEquals(2, num("stage"));
    assertEquals(1, num("level"));
  }

  @Test
  public void afterTheLastStageTheClosingPagesUnlockTheBonusSkip() throws Exception
  {
    // Stage 5 level 3 holds the last boss, type 18; after it stage becomes 6 and the closing pages
    // play.
    play(5, 3);
    defeatBoss(18);
    await("the closing pages", () -> game.state == 43);
    assertEquals(6, num("stage"));
    // The level's end repaints twice, so the first paint may already show two pages.
    await("the first page", () -> num("pageIndex") >= 1);
    while(game.state == 43)
    {
      // Each turn waits until pageIndex grows or the story ends, so the loop stops as soon as
      // state leaves 43.
      int shown = num("pageIndex");
      key(SOFT_RIGHT);
      await("the next page", () -> num("pageIndex") > shown || game.state != 43);
    }
    assertTrue(flag("bonusUnlocked"));
    await("the main menu", () -> game.state == 1);
    assertEquals(1, num("stage"));
    key(FIRE);
    key(SOFT_LEFT);
    await("play", () -> game.state == 5);
    // With bonusUnlocked, '0' skips to level 2 even though the cheat property is unset.
    key('0');
    assertEquals(43, game.state);
    assertEquals(2, num("level"));
  }

  /**
   * Walks up to the boss of that type and bites it until it falls. One bite takes 20; the boss
   * is left that much, and the player is kept alive.
   */
  static void defeatBoss(int type) throws Exception
  {
    game.keyPressed(RIGHT);
    await("the boss", () -> sprite(type) != null && flag("bossInView"));
    Sprite boss = sprite(type);
    // At 20 health, one bite finishes the boss.
    boss.health = 20;
    await("the boss's defeat", () -> {
      // Each poll refills health, releases both directions, then walks toward the boss or, within
      // 24 pixels, taps FIRE: a gap of 40 walks right, a gap of -10 bites.
      player().health = 100;
      int gap = boss.x - player().x;
      game.keyReleased(RIGHT);
      game.keyReleased(LEFT);
      if(Math.abs(gap) >= 24)
        game.keyPressed(gap > 0 ? RIGHT : LEFT);
      else
        key(FIRE);
      // The pause lets a held direction move the player before the next poll releases it.
      Thread.sleep(90);
      return boss.state == 9;
    });
    game.keyReleased(RIGHT);
    game.keyReleased(LEFT);
  }

  @Test
  public void pauseHoldsTheGameUntilSoftLeft() throws Exception
  {
    play(1, 2);
    // Soft left during play pauses, state 397, and a RIGHT tap meanwhile leaves the player at
    // state 0.
    key(SOFT_LEFT);
    assertEquals(397, game.state);
    assertEquals("the timer only repaints", 3, ((GameTimer)get("ticker")).stage);
    key(RIGHT);
    assertEquals(0, player().state);
    key(SOFT_LEFT);
    await("play", () -> game.state == 5);

    // A pause from the system gives the same state, and startApp alone does not resume; soft left
    // does.
    Vampire.instance.pauseApp();
    assertEquals(397, game.state);
    Vampire.instance.startApp();
    key(SOFT_LEFT);
    await("play", () -> game.state == 5);
  }

  @Test
  public void inGameMenuOpensGameContentAndTheMainMenu() throws Exception
  {
    play(1, 2);
    // Soft right opens the in-game menu, state 21; its first item opens game content, state 39,
    // whose back returns here.
    key(SOFT_RIGHT);
    await("the in-game menu", () -> game.state == 21);
    key(FIRE);
    assertEquals(39, game.state);
    key(SOFT_LEFT);
    assertEquals("back to the in-game menu", 21, game.state);
    key(SOFT_LEFT);
    await("play", () -> game.state == 5);
    key(SOFT_RIGHT);
    await("the in-game menu", () -> game.state == 21);
    // The second item returns to the main menu.
    key(DOWN);
    key(FIRE);
    await("the main menu", () -> game.state == 1);
  }

  @Test
  public void cheatKeysDoNothingWithoutTheProperty() throws Exception
  {
    // Without the property, '#', '0' and '*' leave the state, level, bat form and hunter as they
    // were.
    play(1, 1);
    key('#');
    key('0');
    key('*');
    assertEquals(5, game.state);
    assertEquals(1, num("level"));
    assertFalse(game.batForm);
    assertNotEquals(9, sprite(10).state);
  }
}
