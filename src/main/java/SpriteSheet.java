/*
 * Draws the game's graphics from one sprite sheet image and a table of shorts with four values per
 * sprite: its x, y, width and height in the sheet. setSpriteData must supply both before any
 * sprite is drawn. The drawSpriteN helpers pass fixed anchor offsets to drawSpriteClipped, which
 * clips to one sprite's rectangle and then restores a 128 by 96 clip. A separate set of four
 * background images is loaded per track with loadBackgrounds, drawn centred by drawBackground or
 * drawBackgroundPart, and dropped by releaseBackgrounds.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet
{
    /**
     * Clears each slot as well as the array so the images can be garbage collected. It does
     * nothing when no set is loaded.
     */
    public void releaseBackgrounds()
    {
        if (backgroundImages != null)
        {
            for (int i = 0; i < backgroundImages.length; i++)
                backgroundImages[i] = null;
            backgroundImages = null;
        }
    }


    public void loadBackgrounds(int trackIndex)
    {
        // A new array is made on each call, replacing any previous set.
        backgroundImages = new Image[4];

        // If an image fails to load, the slots after it stay null, and the slots already loaded
        // keep their images.
        try
        {
            // Track indexes below 3 use the first image set and all others use the second. Slots 2
            // and 3 are the ones drawBackgroundPart reads.
            if (trackIndex < 3)
            {
                backgroundImages[0] = Image.createImage("/bgr2.png");
                backgroundImages[1] = Image.createImage("/bgr1.png");
                backgroundImages[2] = Image.createImage("/bgr6_.png");
                backgroundImages[3] = Image.createImage("/bgr5_.png");
            }
            else
            {
                backgroundImages[0] = Image.createImage("/bgr4.png");
                backgroundImages[1] = Image.createImage("/bgr3.png");
                backgroundImages[2] = Image.createImage("/bgr8_.png");
                backgroundImages[3] = Image.createImage("/bgr7_.png");
            }
        }
        catch (Exception e)
        {
        }
    }


    public int getIndex53()
    {
        return 53;
    }


    /**
     * This must be called before any sprite is drawn. The table is read four shorts per sprite, so
     * sprite n needs entries 4n to 4n + 3.
     */
    public void setSpriteData(short[] data, Image image)
    {
        spriteData = data;
        spriteImage = image;
    }


    public String getImagePath()
    {
        return "/snowboarding_gx10.png";
    }


    public String getDataPath()
    {
        return "/snowboarding_gx10.bin";
    }


    public int getIndex84()
    {
        return 84;
    }


    /**
     * The drawSpriteN helpers shift (x, y) by fixed amounts, so the point marks an anchor inside
     * the sprite rather than its top-left corner. Here sprite 26's top-left lies 14 pixels left of
     * the point and 16 above it.
     */
    public void drawSprite26(Graphics g, int x, int y)
    {
        drawSpriteClipped(g, 26, x - 14, y - 16);
    }


    public void drawSprite27(Graphics g, int x, int y)
    {
        // A positive y offset puts the sprite's top 3 pixels below the given point rather than
        // above it.
        drawSpriteClipped(g, 27, x - 20, y + 3);
    }


    public void drawSprite24(Graphics g, int x, int y)
    {
        drawSpriteClipped(g, 24, x - 10, y - 20);
    }


    public void drawSprite25(Graphics g, int x, int y)
    {
        drawSpriteClipped(g, 25, x - 14, y + 2);
    }


    public void drawSprite22(Graphics g, int x, int y)
    {
        drawSpriteClipped(g, 22, x - 16, y - 17);
    }


    public void drawSprite23(Graphics g, int x, int y)
    {
        drawSpriteClipped(g, 23, x - 14, y + 4);
    }


    public void drawSprite87(Graphics g, int x, int y)
    {
        drawSpriteClipped(g, 87, x - 3, y - 13);
    }


    public void drawSprite88(Graphics g, int x, int y)
    {
        drawSpriteClipped(g, 88, x - 11, y - 8);
    }


    public void drawSprite51(Graphics g, int x, int y)
    {
        drawSpriteClipped(g, 51, x - 12, y - 14);
    }


    public void drawSprite52(Graphics g, int x, int y)
    {
        drawSpriteClipped(g, 52, x - 9, y - 8);
    }


    public void drawSprite73(Graphics g, int x, int y)
    {
        drawSpriteClipped(g, 73, x - 14, y - 12);
    }


    public void drawSprite74(Graphics g, int x, int y)
    {
        drawSpriteClipped(g, 74, x - 12, y - 13);
    }


    public void drawSprite64(Graphics g, int x, int y)
    {
        drawSpriteClipped(g, 64, x - 2, y - 13);
    }


    public void drawSprite65(Graphics g, int x, int y)
    {
        drawSpriteClipped(g, 65, x - 8, y - 11);
    }


    public void drawSprite69(Graphics g, int x, int y)
    {
        drawSpriteClipped(g, 69, x - 6, y - 12);
    }


    public void drawSprite66(Graphics g, int x, int y)
    {
        drawSpriteClipped(g, 66, x - 2, y - 12);
    }


    public void drawSprite67(Graphics g, int x, int y)
    {
        drawSpriteClipped(g, 67, x - 5, y - 14);
    }


    public void drawSprite68(Graphics g, int x, int y)
    {
        drawSpriteClipped(g, 68, x - 8, y - 13);
    }


    public void drawSprite70(Graphics g, int x, int y)
    {
        drawSpriteClipped(g, 70, x - 6, y - 9);
    }


    public void drawSprite71(Graphics g, int x, int y)
    {
        drawSpriteClipped(g, 71, x - 11, y - 8);
    }


    public void drawSprite72(Graphics g, int x, int y)
    {
        drawSpriteClipped(g, 72, x - 13, y - 5);
    }


    public void drawSprite49(Graphics g, int x, int y)
    {
        drawSpriteClipped(g, 49, x - 3, y - 10);
    }


    public int getIndex21()
    {
        return 21;
    }


    public int getIndex0()
    {
        return 0;
    }


    public void drawCenteredSprite1(Graphics g, int y)
    {
        // The shift binds looser than the minus, so this is (128 - width) / 2. A 60-pixel sprite
        // starts at x 34, centred across the 128-pixel width.
        drawSpriteClipped(g, 1, 128 - getSpriteWidth(1) >> 1, y);
    }


    /**
     * The graphics colour stays set to color for later calls on g.
     */
    public void fillRectColor(int x, int y, int w, int h, int color, Graphics g)
    {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }


    public int getIndex63()
    {
        return 63;
    }


    public void drawSprite7(Graphics g, int x, int y)
    {
        drawSpriteClipped(g, 7, x - 7, y - 13);
    }


    public void drawSprite13(Graphics g, int x, int y)
    {
        drawSpriteClipped(g, 13, x - 15, y - 13);
    }


    public void drawSprite14(Graphics g, int x, int y)
    {
        drawSpriteClipped(g, 14, x - 18, y - 12);
    }


    public void drawSprite15(Graphics g, int x, int y)
    {
        drawSpriteClipped(g, 15, x - 15, y - 15);
    }


    public void drawSprite16(Graphics g, int x, int y)
    {
        drawSpriteClipped(g, 16, x - 12, y - 14);
    }


    public void drawSprite17(Graphics g, int x, int y)
    {
        drawSpriteClipped(g, 17, x - 11, y - 13);
    }


    public void drawSprite18(Graphics g, int x, int y)
    {
        drawSpriteClipped(g, 18, x - 8, y - 12);
    }


    public void drawSprite19(Graphics g, int x, int y)
    {
        drawSpriteClipped(g, 19, x - 8, y - 13);
    }


    public void drawSprite20(Graphics g, int x, int y)
    {
        drawSpriteClipped(g, 20, x - 21, y - 11);
    }


    public void drawSprite8(Graphics g, int x, int y)
    {
        drawSpriteClipped(g, 8, x - 13, y - 19);
    }


    public void drawSprite9(Graphics g, int x, int y)
    {
        drawSpriteClipped(g, 9, x - 15, y - 19);
    }


    public void drawSprite10(Graphics g, int x, int y)
    {
        drawSpriteClipped(g, 10, x - 20, y - 18);
    }


    public void drawSprite11(Graphics g, int x, int y)
    {
        drawSpriteClipped(g, 11, x - 14, y - 15);
    }


    public void drawSprite12(Graphics g, int x, int y)
    {
        drawSpriteClipped(g, 12, x - 6, y - 14);
    }


    public void drawSprite33(Graphics g, int x, int y)
    {
        drawSpriteClipped(g, 33, x - 4, y - 11);
    }


    public void drawSprite39(Graphics g, int x, int y)
    {
        drawSpriteClipped(g, 39, x - 5, y - 23);
    }


    public void drawSprite40(Graphics g, int x, int y)
    {
        drawSpriteClipped(g, 40, x - 5, y - 22);
    }


    public void drawSprite41(Graphics g, int x, int y)
    {
        drawSpriteClipped(g, 41, x - 12, y - 18);
    }


    public void drawSprite42(Graphics g, int x, int y)
    {
        drawSpriteClipped(g, 42, x - 11, y - 19);
    }


    public void drawSprite43(Graphics g, int x, int y)
    {
        drawSpriteClipped(g, 43, x - 11, y - 17);
    }


    public void drawSprite44(Graphics g, int x, int y)
    {
        drawSpriteClipped(g, 44, x - 8, y - 13);
    }


    public void drawSprite45(Graphics g, int x, int y)
    {
        drawSpriteClipped(g, 45, x - 12, y - 9);
    }


    public void drawSprite46(Graphics g, int x, int y)
    {
        drawSpriteClipped(g, 46, x - 11, y - 22);
    }


    public void drawSprite34(Graphics g, int x, int y)
    {
        drawSpriteClipped(g, 34, x - 14, y - 20);
    }


    public void drawSprite35(Graphics g, int x, int y)
    {
        drawSpriteClipped(g, 35, x - 12, y - 18);
    }


    public void drawSprite36(Graphics g, int x, int y)
    {
        drawSpriteClipped(g, 36, x - 6, y - 24);
    }


    public void drawSprite37(Graphics g, int x, int y)
    {
        drawSpriteClipped(g, 37, x - 6, y - 18);
    }


    public void drawSprite38(Graphics g, int x, int y)
    {
        drawSpriteClipped(g, 38, x - 5, y - 13);
    }


    /**
     * Fills rows from y - h down to y, each one pixel wider than the last, starting at width 0. So
     * h + 1 rows are filled and the first is empty; h = 3 gives widths 0, 1, 2 and 3, with the
     * left edge at x. It uses the graphics' current colour.
     */
    public void fillTriangle(int x, int y, int h, int unused, Graphics g)
    {
        int w = 0;
        int rowY = y - h;

        while (rowY <= y)
        {
            g.fillRect(x, rowY, w, 1);
            rowY++;
            w++;
        }
    }


    public int getIndex6()
    {
        return 6;
    }


    public int getIndex32()
    {
        return 32;
    }


    public void drawBackground(Graphics g, int x, int y, int index)
    {
        // Centres the image on (x, y). The index must be 0 to 3
        // and the slot must be loaded.
        g.drawImage(backgroundImages[index], x -
                (backgroundImages[index].getWidth() >> 1), y -
                (backgroundImages[index].getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
    }


    public void drawBackgroundPart(Graphics g, int x, int y, int index)
    {
        // Draws slot index + 2 centred on its own size, so index must be 0 or 1.
        g.drawImage(backgroundImages[index + 2], x -
                (backgroundImages[index + 2].getWidth() >> 1), y -
                (backgroundImages[index + 2].getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
    }


    public void drawSprite75(Graphics g, int x, int y)
    {
        // The sprite is centred horizontally on x by half its table width, with its top 13 pixels
        // below y.
        drawSpriteClipped(g, 75, x - (getSpriteWidth(75) >> 1), y + 13);
    }


    public void drawSprite76(Graphics g, int x, int y)
    {
        // Same centring as sprite 75, but 12 pixels right and 6 below y. drawSprite77 mirrors it
        // 12 pixels to the left.
        drawSpriteClipped(g, 76, x - (getSpriteWidth(76) >> 1) + 12, y + 6);
    }


    public void drawSprite77(Graphics g, int x, int y)
    {
        drawSpriteClipped(g, 77, x - (getSpriteWidth(77) >> 1) - 12, y + 6);
    }


    public void drawSprite85(Graphics g, int x, int y)
    {
        drawSpriteClipped(g, 85, x - 10, y - 13);
    }


    public void drawSprite86(Graphics g, int x, int y)
    {
        drawSpriteClipped(g, 86, x - 9, y - 8);
    }


    public void drawSprite47(Graphics g, int x, int y)
    {
        drawSpriteClipped(g, 47, x - 8, y - 9);
    }


    public void drawSprite48(Graphics g, int x, int y)
    {
        drawSpriteClipped(g, 48, x - 9, y - 15);
    }


    /**
     * Draws two sprites when crashTimer is -1 and four otherwise. Each is chosen from sprites 78
     * to 80 and shifted sideways by a value from offsets, which needs at least 256 entries.
     */
    public void drawWaveSprites(Graphics g, int x, int y, int time, int crashTimer, int[] offsets)
    {
        int i;
        int spriteIndex;
        int index;

        if (crashTimer == -1)
        {
            for (i = 1; i < 3; i++)
            {
                // The multiplication binds tighter than &, so this is (time * i) mod 4. A value of
                // 3 folds onto 2, so only sprites 78, 79 and 80 are used.
                index = time * i & 3;
                if (index == 3)
                    index = 2;
                spriteIndex = 78 + index;

                // << 3 >> 8 scales the entry by 8/256, so an entry of 128 moves the sprite 4
                // pixels. Time 5 with i 2 picks frame 10 & 3 = 2, which is sprite 80, and reads
                // entry 10.
                drawSpriteClipped(g, spriteIndex, x - (getSpriteWidth(spriteIndex) >> 1) + (offsets[time * i & 255] << 3 >> 8), y + 13);
            }
        }
        else
        {
            for (i = 1; i < 5; i++)
            {
                int pos = time * i & 3;
                if (pos == 3)
                    pos = 2;
                spriteIndex = 78 + pos;

                // Here the entry is scaled by 13/256, so 128 gives 6 pixels, and the sprites sit 3
                // pixels higher than in the other branch.
                drawSpriteClipped(g, spriteIndex, x - (getSpriteWidth(spriteIndex) >> 1) + (offsets[time * i & 255] * 13 >> 8), y + 10);
            }
        }
    }


    public void drawSprite89(Graphics g, int x, int y)
    {
        drawSpriteClipped(g, 89, x - 9, y - 18);
    }


    public void drawSprite90(Graphics g, int x, int y)
    {
        drawSpriteClipped(g, 90, x - 13, y - 14);
    }


    public void drawSprite50(Graphics g, int x, int y)
    {
        drawSpriteClipped(g, 50, x - 15, y - 8);
    }


    public void drawSpriteClipped(Graphics g, int spriteIndex, int x, int y)
    {
        // Each sprite takes four shorts, so sprite 5's entry starts at index 20.
        int offset = spriteIndex << 2;

        short sx = spriteData[offset];
        short sy = spriteData[offset + 1];
        short sw = spriteData[offset + 2];
        short sh = spriteData[offset + 3];

        // clipRect intersects with the current clip, so drawing the whole sheet offset by the
        // sprite's sheet position shows only that sprite. With sx 40, sy 10 and size 16 by 12
        // drawn at (5, 20), the clip is (5, 20, 16, 12) and the sheet's origin goes to (-35, 10).
        g.clipRect(x, y, sw, sh);
        g.drawImage(spriteImage, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
        // restore the full-screen clip
        g.setClip(0, 0, 128, 96);
    }


    /**
     * Shows a cutW by cutH window of the sprite, starting cutLeft and cutTop pixels into it. The
     * window size comes from the arguments, not from the table.
     */
    public void drawSpriteClippedOffset(Graphics g, int spriteIndex, int x, int y, int cutLeft, int cutTop, int cutW, int cutH)
    {
        int offset = spriteIndex << 2;

        short sx = spriteData[offset];
        short sy = spriteData[offset + 1];

        g.clipRect(x, y, cutW, cutH);
        // With cutLeft 4, cutTop 2, sx 40 and sy 10 drawn at (5, 20), the sheet goes to (-39, 8),
        // so sheet pixel (44, 12) appears at (5, 20).
        g.drawImage(spriteImage, x - sx - cutLeft, y - sy - cutTop, Graphics.TOP | Graphics.LEFT);
        // The clip is reset to the full 128 by 96 screen, not to the caller's earlier clip, so a
        // clip set before this call does not survive it.
        g.setClip(0, 0, 128, 96);
    }


    /**
     * Reads the third of the sprite's four shorts.
     */
    public int getSpriteWidth(int index)
    {
        return spriteData[(index << 2) + 2];
    }


    /**
     * Four shorts per sprite: sheet x, sheet y, width and height, set by setSpriteData.
     */
    private short[] spriteData;


    private Image spriteImage;


    /**
     * Four slots read by drawBackground, of which drawBackgroundPart reads only slots 2 and 3. The
     * array is null before loadBackgrounds and after releaseBackgrounds.
     */
    private Image[] backgroundImages;
}
