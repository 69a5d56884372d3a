/*
 * Collects the text of every emulator message through a Message listener, chooses the main menu's
 * third item, and waits for the game's page address among the messages before checking that the
 * MIDlet is cleared and destroyed.
 */
import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** Job 4: exit hands the web page to the phone, then the MIDlet is destroyed. */
public class ExitTest extends Phone
{
  @Test
  public void exitHandsTheUrlToThePhoneAndDestroysTheMidlet() throws Exception
  {
    Vector<String> messages = new Vector<String>();
    // The listener is added before boot, so it is in place before the MIDlet runs.
    Message.addListener((level, title, text, error) -> messages.add(text));
    boot();
    toMainMenu();
    Vampire midlet = Vampire.instance;
    assertSame(midlet, MIDletBridge.getCurrentMIDlet());
    key(UP);
    key(FIRE);
    await("the URL at the phone", () -> messages.toString().contains("http://203.0.113.127:82/qwfogame.php"));
    assertNull(Vampire.instance);
    // The bridge's current MIDlet may change after the key returns, so it is awaited rather than
    // asserted.
    await("the MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != midlet);
  }
}
