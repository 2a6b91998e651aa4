/*
 * Stand-in for the Vodafone sound API, which no package registry serves: holds the sound's bytes
 * as they are and decodes nothing.
 */
package com.vodafone.v10.sound;

public class Sound {
    private final byte[] data;

    public Sound(byte[] data) {
        this.data = data;
    }
}
