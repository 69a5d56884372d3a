/*
 * Lets Java Sound open clips with no audio hardware: as a MixerProvider it offers one mixer, a
 * proxy that accepts any line and makes a fresh proxy Clip for each getLine. Each clip adds up the
 * bytes of the stream passed to open, and on start appends that total to the shared started list,
 * which the sound tests read and compare against the size they expect.
 */
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * A stand-in sound device for the tests: this machine has none. Java Sound finds it through
 * META-INF/services; its one mixer hands out clips that read the audio they are opened with and,
 * when started, record how many bytes that was.
 */
public class SoundDevice extends MixerProvider
{
	/** The bytes each started clip was opened with, in the order they started. */
	static final List<Integer> started = new Vector<Integer>();

	/**
	 * The anonymous subclass is needed because Mixer.Info's constructor is protected.
	 */
	final Mixer.Info info = new Mixer.Info("test", "tests", "a stand-in sound device", "1") {};

	public Mixer.Info[] getMixerInfo()
	{
		return new Mixer.Info[] {info};
	}

	public Mixer getMixer(Mixer.Info info)
	{
		return (Mixer)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Mixer.class}, (mixer, method, args) -> {
			switch(method.getName())
			{
			case "isLineSupported":
				return true;
			case "getMaxLines":
				return AudioSystem.NOT_SPECIFIED;
			case "getLine":
				return clip();
			}
			// Every other Mixer method answers null; the two answered above return primitives,
			// which cannot be null.
			return null;
		});
	}

	static Clip clip()
	{
		// A one-element array lets the lambda keep a running byte count for this clip.
		int[] bytes = {0};
		return (Clip)Proxy.newProxyInstance(SoundDevice.class.getClassLoader(), new Class[] {Clip.class}, (clip, method, args) -> {
			if(method.getName().equals("open"))
			{
				byte[] buffer = new byte[1024];
				// Reads the whole stream in 1024-byte chunks until read returns 0 or -1; a
				// 3000-byte stream adds 1024, 1024 and 952.
				for(int n; (n = ((AudioInputStream)args[0]).read(buffer)) > 0;)
					bytes[0] += n;
			}
			else if(method.getName().equals("start"))
				started.add(bytes[0]);
			return null;
		});
	}
}
