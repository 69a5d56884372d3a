/*
 * Replaces the emulator behind MIDletBridge with a proxy whose platformRequest answers true, then
 * chooses the main menu's exit item and checks that the MIDlet is still cleared and destroyed.
 */
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** Job 4 on a phone whose request answers true: it fetches the page only after the MIDlet ends. */
public class ExitBeforeFetchTest extends Phone
{
  @Test
  public void exitQuitsSoThePhoneCanFetchThePage() throws Exception
  {
    boot();
    toMainMenu();
    MicroEmulator phone = MIDletBridge.getMicroEmulator();
    // Every other call is passed on to the saved real emulator, so only the request's answer
    // changes.
    MIDletBridge.setMicroEmulator((MicroEmulator)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {MicroEmulator.class},
        (proxy, method, args) -> method.getName().equals("platformRequest") ? Boolean.TRUE : method.invoke(phone, args)));
    Vampire midlet = Vampire.instance;
    // UP wraps from the first item to the third, which FIRE chooses.
    key(UP);
    key(FIRE);
    assertNull(Vampire.instance);
    await("the MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != midlet);
  }
}
