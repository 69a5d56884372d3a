import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Assert;
import org.junit.Test;

/** Job 17: every sound that playSound plays, ids 0 to 8, is a WAV among the game's resources. */
public class SoundTest extends Assert
{
  @Test
  public void eachSoundIdReadsAsWavAudio() throws Exception
  {
    for(int id = 0; id <= 8; id++)
    {
      InputStream in = GameCanvas.class.getResourceAsStream("/" + id + ".wav");
      assertNotNull("sound " + id, in);
      AudioInputStream audio = AudioSystem.getAudioInputStream(new BufferedInputStream(in));
      assertTrue("sound " + id, audio.getFrameLength() > 0);
      audio.close();
    }
  }
}
