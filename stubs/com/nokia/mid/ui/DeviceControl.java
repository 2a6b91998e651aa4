/*
 * Stand-in for the Nokia UI API's DeviceControl, which no package registry serves. The emulated
 * device has no backlight, so it only keeps the level last set.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    private static int lightLevel;

    public static void setLights(int num, int level) {
        lightLevel = level;
    }
}
