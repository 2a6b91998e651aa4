/*
 * Plays one MIDI tune at a time from application resources through a single static current player.
 * init stores the MIDlet and one listener instance, and it must run before any tune is requested,
 * because createPlayer reads both. Each of the four methods that load a tune first calls
 * stopAndReset, then builds a new player, starts it and sets playMode to 1. playerUpdate then
 * deallocates players as they end or stop. With music disabled, those methods leave the state
 * reset and start nothing.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class MusicPlayer implements PlayerListener
{
    /**
     * A second call is ignored, so the first MIDlet and listener stay in use.
     */
    public static void init(MIDlet m)
    {
        if (initialized)
            return;

        midlet = m;
        instance = new MusicPlayer();
        initialized = true;
    }


    /**
     * Disabling stops the current tune at once. Enabling starts nothing; the next tune request
     * does, because the flag is checked only when a tune is requested.
     */
    public static void setMusicEnabled(boolean enabled)
    {
        musicEnabled = enabled;
        if ((!enabled) && (currentPlayer != null))
        {
            try
            {
                // If stop throws, stopAndReset is skipped and the flags keep their values.
                currentPlayer.stop();
                stopAndReset();
            }
            catch (Exception e)
            {
            }
        }
    }


    public static void stopAndReset()
    {
        // The flags are cleared before the player is touched, so they are reset even when stopping
        // fails.
        midiActive = false;
        countdownActive = false;
        introPending = false;
        try
        {
            if (currentPlayer != null)
            {
                // Only a running player is stopped. The reference is
                // dropped here; playerUpdate deallocates the player on its stopped event.
                if (currentPlayer.getState() == Player.STARTED)
                {
                    try
                    {
                        currentPlayer.stop();
                    }
                    catch (Exception e)
                    {
                    }
                }
                currentPlayer = null;
            }
        }
        catch (Exception e)
        {
        }
    }


    public static void playTitle()
    {
        // Any running tune is stopped and dropped first, so the new one does not play over it.
        stopAndReset();
        if (musicEnabled)
        {
            try
            {
                if (currentPlayer != null)
                {
                    currentPlayer.stop();
                }
                currentPlayer = createPlayer("/title.mid");
                currentPlayer.start();
                // Loop count 1 plays the tune once. Because playMode is 1, playerUpdate then
                // deallocates it at end of media instead of restarting it.
                currentPlayer.setLoopCount(1);
            }
            catch (Exception e)
            {
            }
            // This is set even if loading failed, since the catch above swallows the error.
            playMode = 1;
        }
    }


    public static void playCrash()
    {
    }


    public static void playReadySetGo()
    {
        stopAndReset();
        if (musicEnabled)
        {
            try
            {
                if (currentPlayer != null)
                {
                    currentPlayer.stop();
                }
                currentPlayer = createPlayer("/readysetgo.mid");
                currentPlayer.start();
                currentPlayer.setLoopCount(1);
            }
            catch (Exception e)
            {
            }
            // This flag is public, so other classes can read it. It stays true until the next
            // stopAndReset clears it.
            countdownActive = true;
            playMode = 1;
        }
    }


    public static void playJump()
    {
    }


    public static void playLanding()
    {
    }


    public static void playTurn()
    {
    }


    public static void playMenu()
    {
    }


    public static void playGameOver()
    {
    }


    public static void playPause()
    {
    }


    public static void playCoin()
    {
    }


    public static void playCountdown()
    {
    }


    public static void playHighscore()
    {
        stopAndReset();
        if (musicEnabled)
        {
            try
            {
                if (currentPlayer != null)
                {
                    currentPlayer.stop();
                }
                currentPlayer = createPlayer("/highscore.mid");
                currentPlayer.start();
                currentPlayer.setLoopCount(1);
            }
            catch (Exception e)
            {
            }
            playMode = 1;
        }
    }


    public static void playMissionOver()
    {
        stopAndReset();
        if (musicEnabled)
        {
            try
            {
                if (currentPlayer != null)
                {
                    currentPlayer.stop();
                }
                currentPlayer = createPlayer("/missionover.mid");
                currentPlayer.start();
                currentPlayer.setLoopCount(1);
            }
            catch (Exception e)
            {
            }
            playMode = 1;
        }
    }


    public static void playFinish()
    {
    }


    public static void stopMusic()
    {
        stopAndReset();
        if (currentPlayer != null)
        {
            try
            {
                currentPlayer.stop();
            }
            catch (Exception e)
            {
            }
            currentPlayer = null;
        }
    }


    /**
     * The media system calls this for each player built by createPlayer, since each registers the
     * shared instance.
     */
    public void playerUpdate(Player player, String event, Object arg)
    {
        // With playMode -1, an ended tune is started again to loop. If the restart throws, the
        // player is released instead.
        if ((event == END_OF_MEDIA) && (playMode == -1))
        {
            try
            {
                player.start();
            }
            catch (Exception e)
            {
                player.deallocate();
            }
            return;
        }
        // Events other than end of media and stopped are ignored.
        if ((event == END_OF_MEDIA) || (event == STOPPED))
        {
            // A player that finishes or stops is deallocated, and forgotten if it is the current
            // one.
            if (player == currentPlayer)
            {
                currentPlayer = null;
            }
            player.deallocate();
        }
    }


    public static Player createPlayer(String path) throws Exception
    {
        // The resource is read through the MIDlet's class, so paths are absolute jar paths such as
        // /title.mid. Creation throws for a missing resource, and each caller swallows that.
        Player p = Manager.createPlayer(midlet.getClass().getResourceAsStream(path), "audio/midi");


        // Registering the shared listener is what lets playerUpdate release this player when it
        // finishes.
        p.addPlayerListener(instance);

        return p;
    }


    private static boolean musicEnabled = true;
    private static boolean midiActive = false;
    private static boolean introPending = false;
    private static MusicPlayer instance;
    private static MIDlet midlet;
    private static Player currentPlayer = null;
    /**
     * This is 1 after a tune starts. A value of -1 makes playerUpdate restart a tune when it
     * reaches its end.
     */
    private static int playMode = 0;
    public static boolean countdownActive = false;
    private static boolean initialized = false;
}
