/*
 * Points Java Sound's default clip at SoundDevice, then plays level 1 twice, sound on and then
 * off, counting the clips that a bite and a dash start. With sound 1 each adds one clip and with
 * sound 0 none. Every clip started must also have been opened with the byte length worked out from
 * the test WAV's frame count.
 */
import javax.sound.sampled.AudioSystem;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 17: game events play their sounds through the phone's player, only when sound is on. */
public class SoundTest extends Phone
{
  @BeforeClass
  public static void start()
  {
    // Clips come from the stand-in device, even on a machine that has a real one.
    System.setProperty("javax.sound.sampled.Clip", "SoundDevice");
    boot();
  }

  @Test
  public void theBiteAndTheDashEachStartOneClipOnlyWithSoundOn() throws Exception
  {
    // The phone's player widens the WAV's 8-bit samples to 16 bits before it opens the clip.
    long bytes = 2 * AudioSystem.getAudioInputStream(getClass().getResource("/4.wav")).getFrameLength();
    // Sound 1 runs first, then 0, with each expected count scaled by the flag.
    for(int sound = 1; sound >= 0; sound--)
    {
      play(sound, 1, 1);
      await("the hunter", () -> sprite(10) != null);
      // The hunter waits instead of shooting or swiping, so every clip is the player's own.
      sprite(10).phase = 1000;
      // Counts are differences from this size, since started keeps every clip from earlier rounds.
      int before = SoundDevice.started.size();
      Sprite hunter = bite(10);
      await("the hunter's fall", () -> hunter.state == 9);
      await("the bite's end", () -> player().state == 0);
      assertEquals("the bite, sound " + sound, sound, SoundDevice.started.size() - before);
      key(DASH);
      await("the dash", () -> player().state == 18);
      await("the dash's end", () -> player().state == 0);
      // Measured from the same size as the bite's count, so with sound on the dash brings the
      // difference to 2.
      assertEquals("the dash, sound " + sound, 2 * sound, SoundDevice.started.size() - before);
    }
    for(int opened : SoundDevice.started)
      assertEquals(bytes, opened);
  }
}
