/*
 * Boots the phone with a JAD that sets the cheat property, starts level 1 of stage 1, then checks
 * that '#', '*' and '0' each take effect at once.
 */
import org.junit.Test;

/** Job 16: with the MIDlet property MIDlet-CHEAT set (a JAD handed to the phone), the cheat keys work. */
public class CheatTest extends Phone
{
  @Test
  public void cheatKeysWorkWithTheProperty() throws Exception
  {
    boot("--propertiesjad", getClass().getResource("/cheat.jad").getPath());
    play(1, 1);
    key('#');
    assertTrue(game.batForm);
    Sprite hunter = sprite(10);
    key('*');
    assertEquals("read ahead: every sprite falls", 9, hunter.state);
    key('0');
    assertEquals(43, game.state);
    assertEquals(2, num("level"));
  }
}
