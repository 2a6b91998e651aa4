/*
 * Stand-in for the Vodafone sound API's track, which no package registry serves. It keeps which
 * sound is set and whether it plays, and produces no audio.
 */
package com.vodafone.v10.sound;

public class SoundTrack {
    private Sound sound;
    private boolean playing;
    private int loops;

    public void setSound(Sound sound) {
        this.sound = sound;
    }

    public void removeSound() {
        stop();
        sound = null;
    }

    public void play() {
        play(1);
    }

    /** loops: 0 repeats until stop(). */
    public void play(int loops) {
        if (sound != null) {
            this.loops = loops;
            playing = true;
        }
    }

    public void stop() {
        playing = false;
    }
}
