import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** RacingScreen's readers of the track files and of the sprite frame data. */
public class TrackAndFramesTest {
    private static RacingScreen game;

    @BeforeClass
    public static void startMidlet() throws Exception {
        game = (RacingScreen) Phone.get(new Phone().midlet, "gameCanvas");
    }

    /** Writes a resource where the class path finds it, as the game's own files are found. */
    private static void resource(String name, byte[] data) throws Exception {
        File dir = new File(TrackAndFramesTest.class.getResource("/").toURI());
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(data);
        }
    }

    private static int at(String array, int row, int col) throws Exception {
        return ((byte[]) Phone.get(game, array))[row * 15 + col];
    }

    @Test
    public void trackBytesGiveTypeAndHeightAndItemsJoinTheRailOrBoxAroundThem() throws Exception {
        byte[] track = new byte[3840];
        int[][] cells = {
            {10, 7, 0x23}, {11, 7, 0x84}, {12, 7, 0x25},   // star between rails: joins the rail
            {20, 7, 0x62}, {21, 7, 0xC1}, {22, 7, 0x62},   // flag between boxes: joins the box
            {30, 7, 0x23}, {31, 7, 0x84}, {32, 7, 0x62},   // star between a rail and a box: alone
            {40, 5, 0x40}, {40, 6, 0xA3}, {40, 8, 0xE3},   // pad; types 5 and 7 are empty
        };
        for (int[] c : cells) {
            track[c[0] * 15 + c[1]] = (byte) c[2];
        }
        resource("testpipe.txt", track);
        game.readTrack("testpipe.txt");
        assertEquals(1, at("trackTiles", 11, 7));
        assertEquals(3, at("tileHeights", 11, 7));
        assertEquals(32 + 3, at("tileItems", 11, 7));
        assertEquals(3, at("trackTiles", 21, 7));
        assertEquals(64 + 2, at("tileItems", 21, 7));
        assertEquals(0, at("trackTiles", 31, 7));
        assertEquals(32 + 4, at("tileItems", 31, 7));
        assertEquals(2, at("trackTiles", 40, 5));
        assertEquals(0, at("trackTiles", 40, 6) + at("tileItems", 40, 6) + at("trackTiles", 40, 8) + at("tileItems", 40, 8));
        game.readTrack("missingpipe.txt");
        assertEquals(0, at("trackTiles", 10, 7));
    }

    @Test
    public void frameValuesOver127TakeTwoBytes() throws Exception {
        resource("test.bin", new byte[] {0, 2, 5, (byte) 0xC8, 1, 127, (byte) 0x80, 1, 0, 1, (byte) 0xFF, 0x7F, 9});
        Method read = RacingScreen.class.getDeclaredMethod("readFrames", String.class);
        read.setAccessible(true);
        assertArrayEquals(new short[] {5, 200, 127, 128, 0, 1, 16383, 9}, (short[]) read.invoke(game, "/test.bin"));
    }
}
