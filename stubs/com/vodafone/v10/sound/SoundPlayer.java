/*
 * Stand-in for the Vodafone sound API's player, which no package registry serves: one player with
 * one track.
 */
package com.vodafone.v10.sound;

public class SoundPlayer {
    private static SoundPlayer player;
    private final SoundTrack track = new SoundTrack();

    public static SoundPlayer getPlayer() {
        if (player == null) {
            player = new SoundPlayer();
        }
        return player;
    }

    public SoundTrack getTrack() {
        return track;
    }
}
