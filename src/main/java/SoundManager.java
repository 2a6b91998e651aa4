/*
 * Plays the game's sound effects and music through one shared SoundTrack, all held in static
 * state. loadSounds must run first: it reads each .spf resource into a Sound and obtains the
 * player and its track. The play methods do nothing until loading succeeds, or while sound is
 * disabled. Each play request stops and removes whatever the track holds, then sets and starts the
 * new sound, so only one sound plays at a time. currentSound records what is playing; while it is
 * the tuplaus sound, plain play requests are ignored until stopTrack clears it.
 */
import com.vodafone.v10.sound.Sound;
import com.vodafone.v10.sound.SoundPlayer;
import com.vodafone.v10.sound.SoundTrack;

import java.io.DataInputStream;

import javax.microedition.midlet.MIDlet;

public class SoundManager {
    private static boolean enabled = true;

    private static SoundPlayer player;
    private static SoundTrack track = null;
    private static SoundTrack spareTrack = null;
    /**
     * Set by every play; only stopTrack resets it.
     */
    private static boolean trackPlaying;
    /**
     * Cleared when loading fails, which silences all play calls; initialized, by contrast, becomes
     * true only after a full load and stops later calls from reloading.
     */
    private static boolean loaded;

    private static Sound titleSound;
    private static Sound menuSound;
    private static Sound readySetGoSound;
    private static Sound falloverSound;
    private static Sound sound720;
    private static Sound grabSound;
    private static Sound speedUpSound;
    private static Sound powerUpSound;
    private static Sound taskCompleteSound;
    private static Sound lippuSound;
    private static Sound highScoreSound;
    private static Sound missionOverSound;
    private static Sound tuplausSound;

    /**
     * Non-null exactly when stopTrack has something to stop.
     */
    private static SoundTrack currentTrack = null;
    private static Sound currentSound = null;
    private static boolean initialized = false;

    /**
     * Reads the resource with one read into the caller's buffer, then copies just the bytes read
     * into a new array, so the buffer can be reused for the next file.
     */
    public static Sound loadSound(MIDlet midlet, String path, byte[] buf) {
        Sound retval;

        try {
            DataInputStream dis = new DataInputStream(midlet.getClass().getResourceAsStream(path));
            int bytesRead = dis.read(buf);
            byte[] soundData = new byte[bytesRead];
            System.arraycopy(buf, 0, soundData, 0, soundData.length);
            retval = new Sound(soundData);
            dis.close();

        } catch (Throwable t) {
            throw sneakyThrow(t);
        }

        return retval;
    }

    public static void loadSounds(MIDlet midlet) {
        // Set before loading so the failure path below can clear it.
        loaded = true;

        // One 3000-byte buffer is shared by every loadSound call below.
        byte[] buf = new byte[3000];

        if (!initialized) {
            try {
                titleSound = loadSound(midlet, "/title.spf", buf);
                menuSound = loadSound(midlet, "/menu.spf", buf);
                readySetGoSound = loadSound(midlet, "/readysetgo.spf", buf);
                falloverSound = loadSound(midlet, "/fallover.spf", buf);
                sound720 = loadSound(midlet, "/720yli3sek.spf", buf);
                grabSound = loadSound(midlet, "/grabyli3sek.spf", buf);
                speedUpSound = loadSound(midlet, "/speedup.spf", buf);
                powerUpSound = loadSound(midlet, "/powerup.spf", buf);
                lippuSound = loadSound(midlet, "/lippu.spf", buf);
                highScoreSound = loadSound(midlet, "/highscore.spf", buf);
                missionOverSound = loadSound(midlet, "/missionover.spf", buf);
                taskCompleteSound = loadSound(midlet, "/taskmissioncomplete.spf", buf);
                tuplausSound = loadSound(midlet, "/tuplaus.spf", buf);

                player = SoundPlayer.getPlayer();
                track = player.getTrack();
                initialized = true;
                trackPlaying = false;
            } catch (Exception ex) {
                loaded = false;
                ex.printStackTrace();
                return;
            }
        }
    }

    public static void setEnabled(boolean on) {
        enabled = on;
        // The track stops, but trackPlaying and currentSound stay set, so the next play after
        // re-enabling stops and removes the old sound first.
        if (!enabled && trackPlaying) {
            track.stop();
        }
    }

    public static void stopTrack() {
        if (enabled && loaded && currentTrack != null) {
            track.stop();
            track.removeSound();
            trackPlaying = false;
            currentTrack = null;
        }
        // Cleared even when nothing was stopped, which always releases the tuplaus lock.
        currentSound = null;
    }

    public static void stopPlayback() {
        stopTrack();
    }

    public static void playTitle() {
        playSoundWithVolume(titleSound, false, 80);
    }

    public static void playMenu() {
        // stopPlayback first clears currentSound, so the menu music starts even over the tuplaus
        // sound; playFallover, playHighScore and playMissionOver rely on the same step.
        stopPlayback();
        playSoundWithVolume(menuSound, true, 100);
    }

    public static void playReadySetGo() {
        playSound(readySetGoSound, false);
    }

    public static void playFallover() {
        stopTrack();
        playSound(falloverSound, false);
    }

    public static void playSound720() {
        playSound(sound720, false);
    }

    public static void playTuplaus() {
        // Looping, and while it holds the track every play call that does not stop the track first
        // is ignored.
        playSoundWithVolume(tuplausSound, true, 60);
    }

    public static void stopIfTuplaus() {
        if (currentSound == tuplausSound) {
            stopTrack();
        }
    }

    public static void playGrab() {
        playSound(grabSound, false);
    }

    public static void playSpeedUp() {
        playSound(speedUpSound, false);
    }

    public static void playPowerUp() {
        playSound(powerUpSound, false);
    }

    public static void playLippu() {
        playSound(lippuSound, false);
    }

    public static void playHighScore() {
        stopPlayback();
        playSoundWithVolume(highScoreSound, false, 80);
    }

    public static void playMissionOver() {
        stopPlayback();
        playSoundWithVolume(missionOverSound, false, 80);
    }

    public static void playTaskComplete() {
        playSound(taskCompleteSound, false);
    }

    private static void playSound(Sound sound, boolean loop) {
        // The tuplaus check is what locks the track; only callers that ran stopTrack beforehand
        // get past it.
        if (enabled && loaded && currentSound != tuplausSound) {
            if (trackPlaying) {
                track.stop();
                track.removeSound();
            }

            track.setSound(sound);

            if (loop) {
                // Loop requests start with play(0), others with play().
                track.play(0);
            } else {
                track.play();
            }

            trackPlaying = true;
            currentTrack = track;
            currentSound = sound;
        }
    }

    private static void playSoundWithVolume(Sound sound, boolean loop, int volume) {
        if (enabled && loaded && currentSound != tuplausSound) {
            if (trackPlaying) {
                track.stop();
                track.removeSound();
            }

            track.setSound(sound);

            if (loop) {
                track.play(0);
            } else {
                track.play();
            }

            trackPlaying = true;
            currentTrack = track;
            currentSound = sound;
        }
    }

    public static void replayMenu() {
        playMenu();
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
