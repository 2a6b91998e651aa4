/*
 * Keeps every tone as a slice of one resource file read once into memory, wraps each slice in a
 * Sound, and plays them through a single current-sound slot. Effects play once and music loops
 * forever. While the menu melody holds the slot nothing else can start, and a global enabled flag
 * gates all playback.
 */
import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.midlet.MIDlet;

public class AudioPlayer {
	private static boolean enabled = true;

	// Looping melody; no other sound starts while it plays
	private static Sound menuSound;

	// Game melody loop
	private static Sound musicSound;

	// Game sounds
	private static Sound clickSound, shortSound, jumpSound, landSound, crashSound, boostSound, coinSound, noteSound, hitSound, winSound;
	/**
	 * Last sound started by playSound(); stopIfMenu() compares against it to tell whether the menu
	 * melody holds the slot.
	 */
	private static Sound currentSound = null;
	private static boolean loaded = false, initialized = false;
	private static byte[] soundData;

	public static Sound loadSound(MIDlet midlet, int start, int length) throws IOException {
		if (!loaded) {
			soundData = null;
			// Read only on the first call; later calls reuse the buffer.
			soundData = new byte[927];
			DataInputStream in = new DataInputStream(midlet.getClass().getResourceAsStream("/NEWFILE"));
			in.readFully(soundData);
			in.close();
			loaded = true;
		}
		byte[] data = new byte[length];
		// Copies bytes start to start + length - 1 into a new array, so each Sound gets a separate
		// array.
		System.arraycopy(soundData, start, data, 0, data.length);
		return new Sound(data, Sound.FORMAT_TONE);
	}

	public static void loadAll(MIDlet midlet) {
		// initialized is set only after every Sound is built, so a failure leaves it false.
		if (!initialized) {
			try {
				musicSound = loadSound(midlet, 0x1f0, 162);
				clickSound = loadSound(midlet, 0, 156);
				shortSound = loadSound(midlet, 0x32e, 14);
				jumpSound = loadSound(midlet, 156, 49);
				landSound = loadSound(midlet, 205, 39);
				menuSound = loadSound(midlet, 205, 39);
				crashSound = loadSound(midlet, 0x292, 42);
				boostSound = loadSound(midlet, 700, 44);
				noteSound = loadSound(midlet, 244, 34);
				hitSound = loadSound(midlet, 342, 154);
				winSound = loadSound(midlet, 278, 64);
				coinSound = loadSound(midlet, 0x2fa, 52);
				menuSound = loadSound(midlet, 828, 99);
				initialized = true;
				// Drops the shared buffer once every slice has been copied.
				soundData = null;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public static void setEnabled(boolean on) {
		enabled = on;
		// Disabling stops the current sound but keeps it as currentSound.
		if (!enabled && currentSound != null) {
			currentSound.stop();
		}
	}

	public synchronized static void stopCurrent() {
		if (currentSound != null) {
			currentSound.stop();
			currentSound = null;
		}
	}

	public static void startMusic() {
		playMusic();
	}

	public static void playMusic() {
		// Starts the loop only when nothing is playing, so a running effect or melody is not cut
		// off.
		if (currentSound == null || currentSound.getState() != Sound.SOUND_PLAYING) {
			playSound(musicSound, 0);
		}
	}

	public static void playClick() {
		playSound(clickSound, 1);
	}

	public static void playShort() {
		playSound(shortSound, 1);
	}

	public static void playJump() {
		playSound(jumpSound, 1);
	}

	public static void playLand() {
		playSound(landSound, 1);
	}

	public static void playCrash() {
		playSound(crashSound, 1);
	}

	public static void playBoost() {
		playSound(boostSound, 1);
	}

	public static void playNote() {
		playSound(noteSound, 1);
	}

	public static void playHit() {
		playSound(hitSound, 1);
	}

	public static void playWin() {
		playSound(winSound, 1);
	}

	public static void playCoin() {
		playSound(coinSound, 1);
	}

	public static void playMenu() {
		playSound(menuSound, 0);
	}

	public static void stopIfMenu() {
		if (currentSound == menuSound) {
			stopCurrent();
		}
	}

	// loops: 0 repeats forever
	private static void playSound(Sound sound, int loops) {
		// When disabled the call does nothing and currentSound stays unchanged.
		if (enabled) {
			// Blocks every other sound while the menu melody holds the slot, until stopIfMenu() or
			// stopCurrent() clears it.
			if (currentSound != menuSound) {
				sound.play(loops);
				currentSound = sound;
			}
		}
	}

	public static void ensureMusic() {
		playMusic();
	}

};
