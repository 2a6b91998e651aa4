/*
 * Draws frames cut from a single sprite sheet whose layout is a flat short array with four values
 * per frame: x and y in the sheet, then width and height. Each frame draw clips to the frame's
 * rectangle, draws the whole sheet shifted so the frame lands at the target, and resets the clip
 * to 0,0,176,208. setSheet must run before any frame draw, and loadBackgrounds before the
 * background draws. The drawSpriteN helpers turn an anchor point into the frame's top-left using
 * fixed offsets for each frame. DirectGraphics supplies the mirrored and flipped draws and the
 * ARGB polygon fills.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteRenderer {

    /**
     * Frame n uses entries 4n to 4n+3.
     */
    private short[] frameData;
    private Image sheet;
    private Image[] backgrounds;

    public void loadBackgrounds(int track) {
        backgrounds = new Image[2];
        try {
            // Tracks below 3 use one pair of background images and all others the second pair; a
            // load failure leaves the slots null.
            if (track < 3) {
                backgrounds[0] = Image.createImage("/bgr2.png");
                backgrounds[1] = Image.createImage("/bgr1.png");
            } else {
                backgrounds[0] = Image.createImage("/bgr4.png");
                backgrounds[1] = Image.createImage("/bgr3.png");
            }
        } catch (Exception ex) {
        }
    }

    public int getColonFrame() {
        return 62;
    }

    public int getDigitFrame() {
        return 52;
    }

    /**
     * Corners are inclusive: x=10 with width=5 puts the right edge at 14.
     */
    public void fillQuad(int x, int y, int width, int height, int color, Graphics g) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        int[] pXPoints = new int[4];
        int[] pYPoints = new int[4];
        pXPoints[0] = x;
        pYPoints[0] = y;
        pXPoints[1] = x+width-1;
        pYPoints[1] = y;
        pXPoints[2] = x+width-1;
        pYPoints[2] = y+height-1;
        pXPoints[3] = x;
        pYPoints[3] = y+height-1;
        dg.fillPolygon(pXPoints, 0, pYPoints, 0, 4, color);
    }

    public void fillTriangle(int x, int y, int height, int color, Graphics g) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        // Moves the base down one pixel: with y=50 and height=8 the vertices are (x,43), (x,51)
        // and (x+8,51), a right triangle whose right angle is at the bottom-left.
        y+=1; 
        dg.fillTriangle(x, y-height, x, y, x + height, y, color);
    }

    /**
     * Both are stored together because every draw reads sheet coordinates from frameData, so the
     * two must describe the same layout.
     */
    public void setSheet(short[] frameData, Image sheet) {
        this.frameData = frameData;
        this.sheet = sheet;
    }

    public String getImagePath() {
        return "/snowboarding_s60.png";
    }

    public String getDataPath() {
        return "/snowboarding_s60.bin";
    }

    public int getArrowFrame() {
        return 0;
    }

    public int getContinueFrame() {
        return 20;
    }

    public int getCountdownFrame() {
        return 82;
    }

    public int getStarFrame() {
        return 5;
    }

    public int getFlagFrame() {
        return 31;
    }

    public void drawImageCentered(Graphics g, int x, int y, int n) {
        // >>1 halves the size to center the image: a 100-pixel-wide image at x=88 is drawn from
        // 38.
        g.drawImage(backgrounds[n], x - (backgrounds[n].getWidth() >> 1), y - (backgrounds[n].getHeight() >> 1), 0);
    }

    public void drawImageCenteredMirrored(Graphics g, int x, int y, int n) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        // Same centering with the image flipped horizontally, so a mirrored background keeps the
        // same center.
        dg.drawImage(backgrounds[n], x - (backgrounds[n].getWidth() >> 1), y - (backgrounds[n].getHeight() >> 1), 0, DirectGraphics.FLIP_HORIZONTAL);
    }

    /**
     * Each helper draws one fixed frame with its own offsets, so callers pass an anchor point
     * rather than a top-left corner: here the top-left is 21 pixels left of and 23 above the
     * anchor.
     */
    public void drawSprite25(Graphics g, int x, int y) {
        drawRegion(g, 25, x - 21, y - 23);
    }

    public void drawSprite26(Graphics g, int x, int y) {
        // (y - 10) + 15 comes to y + 5, so this frame starts below the anchor.
        drawRegion(g, 26, x - 27, (y - 10) + 15);
    }

    public void drawSprite88(Graphics g, int x, int y) {
        drawRegion(g, 88, x - 14, y - 26);
    }

    public void drawSprite89(Graphics g, int x, int y) {
        drawRegion(g, 89, x - 19, y - 21);
    }

    public void drawSprite49(Graphics g, int x, int y) {
        drawRegion(g, 49, x - 23, y - 14);
    }

    public void drawSprite6(Graphics g, int x, int y) {
        drawRegion(g, 6, x - 8, y - 17);
    }

    public void drawSprite12(Graphics g, int x, int y) {
        drawRegion(g, 12, x - 22, y - 20);
    }

    public void drawSprite13(Graphics g, int x, int y) {
        drawRegion(g, 13, x - 26, y - 16);
    }

    public void drawSprite14(Graphics g, int x, int y) {
        drawRegion(g, 14, x - 22, y - 19);
    }

    public void drawSprite15(Graphics g, int x, int y) {
        drawRegion(g, 15, x - 19, y - 21);
    }

    public void drawSprite16(Graphics g, int x, int y) {
        drawRegion(g, 16, x - 18, y - 19);
    }

    public void drawSprite17(Graphics g, int x, int y) {
        drawRegion(g, 17, x - 10, y - 18);
    }

    public void drawSprite18(Graphics g, int x, int y) {
        drawRegion(g, 18, x - 10, y - 17);
    }

    public void drawSprite19(Graphics g, int x, int y) {
        drawRegion(g, 19, x - 28, y - 16);
    }

    public void drawSprite7(Graphics g, int x, int y) {
        drawRegion(g, 7, x - 16, y - 24);
    }

    public void drawSprite8(Graphics g, int x, int y) {
        drawRegion(g, 8, x - 21, y - 27);
    }

    public void drawSprite9(Graphics g, int x, int y) {
        drawRegion(g, 9, x - 27, y - 24);
    }

    public void drawSprite10(Graphics g, int x, int y) {
        drawRegion(g, 10, x - 19, y - 21);
    }

    public void drawSprite11(Graphics g, int x, int y) {
        drawRegion(g, 11, x - 9, y - 20);
    }

    public void drawSprite23(Graphics g, int x, int y) {
        drawRegion(g, 23, x - 16, y - 24);
    }

    public void drawSprite24(Graphics g, int x, int y) {
        // Comes to y + 4, below the anchor.
        drawRegion(g, 24, x - 24, (y - 11) + 15);
    }

    public void drawSprite21(Graphics g, int x, int y) {
        drawRegion(g, 21, x - 24, y - 25);
    }

    public void drawSprite22(Graphics g, int x, int y) {
        // Comes to y + 15.
        drawRegion(g, 22, x - 21, (y - 13) + 28);
    }

    public void drawSprite86(Graphics g, int x, int y) {
        drawRegion(g, 86, x - 7, y - 20);
    }

    public void drawSprite87(Graphics g, int x, int y) {
        drawRegion(g, 87, x - 14, y - 10);
    }

    public void drawSprite50(Graphics g, int x, int y) {
        drawRegion(g, 50, x - 17, y - 20);
    }

    public void drawSprite51(Graphics g, int x, int y) {
        drawRegion(g, 51, x - 11, y - 13);
    }

    public void drawSprite83(Graphics g, int x, int y) {
        drawRegion(g, 83, x - 15, y - 17);
    }

    public void drawSprite85(Graphics g, int x, int y) {
        drawRegion(g, 85, x - 13, y - 11);
    }

    public void drawSprite32(Graphics g, int x, int y) {
        drawRegion(g, 32, x - 3, y - 14);
    }
    
    public void drawSprite38(Graphics g, int x, int y) {
        drawRegion(g, 38, x - 4, y - 31);
    }

    public void drawSprite39(Graphics g, int x, int y) {
        drawRegion(g, 39, x - 8, y - 30);
    }

    public void drawSprite40(Graphics g, int x, int y) {
        drawRegion(g, 40, x - 16, y - 25);
    }

    public void drawSprite41(Graphics g, int x, int y) {
        drawRegion(g, 41, x - 16, y - 27);
    }

    public void drawSprite42(Graphics g, int x, int y) {
        drawRegion(g, 42, x - 16, y - 24);
    }

    public void drawSprite43(Graphics g, int x, int y) {
        drawRegion(g, 43, x - 11, y - 19);
    }

    public void drawSprite44(Graphics g, int x, int y) {
        drawRegion(g, 44, x - 16, y - 12);
    }

    public void drawSprite45(Graphics g, int x, int y) {
        drawRegion(g, 45, x - 15, y - 31);
    }

    public void drawSprite33(Graphics g, int x, int y) {
        drawRegion(g, 33, x - 19, y - 27);
    }

    public void drawSprite34(Graphics g, int x, int y) {
        drawRegion(g, 34, x - 16, y - 25);
    }

    public void drawSprite35(Graphics g, int x, int y) {
        drawRegion(g, 35, x - 9, y - 34);
    }

    public void drawSprite36(Graphics g, int x, int y) {
        drawRegion(g, 36, x - 3, y - 23);
    }

    public void drawSprite37(Graphics g, int x, int y) {
        drawRegion(g, 37, x - 4, y - 17);
    }

    public void drawSprite46(Graphics g, int x, int y) {
        drawRegion(g, 46, x - 13, y - 18);
    }

    public void drawSprite47(Graphics g, int x, int y) {
        drawRegion(g, 47, x - 11, y - 22);
    }

    public void drawSprite72(Graphics g, int x, int y) {
        drawRegion(g, 72, x - 21, y - 20);
    }

    public void drawSprite73(Graphics g, int x, int y) {
        drawRegion(g, 73, x - 18, y - 20);
    }

    public void drawSprite63(Graphics g, int x, int y) {
        drawRegion(g, 63, x - 5, y - 19);
    }

    public void drawSprite64(Graphics g, int x, int y) {
        drawRegion(g, 64, x - 12, y - 18);
    }

    public void drawSprite68(Graphics g, int x, int y) {
        drawRegion(g, 68, x - 11, y - 18);
    }

    public void drawSprite65(Graphics g, int x, int y) {
        drawRegion(g, 65, x - 5, y - 18);
    }

    public void drawSprite66(Graphics g, int x, int y) {
        drawRegion(g, 66, x - 7, y - 20);
    }

    public void drawSprite67(Graphics g, int x, int y) {
        drawRegion(g, 67, x - 10, y - 20);
    }

    public void drawSprite69(Graphics g, int x, int y) {
        drawRegion(g, 69, x - 10, y - 12);
    }

    public void drawSprite70(Graphics g, int x, int y) {
        drawRegion(g, 70, x - 17, y - 11);
    }

    public void drawSprite71(Graphics g, int x, int y) {
        drawRegion(g, 71, x - 20, y - 8);
    }

    public void drawSprite48(Graphics g, int x, int y) {
        drawRegion(g, 48, x - 7, y - 16);
    }

    public void drawSpriteRow(Graphics g, int x, int y, int time, int crashTimer, int[] curve) {
        // Only -1 selects the row of two sprites with a 13-pixel sway at y+18; any other value
        // draws four sprites with a 22-pixel sway at y+15.
        if (crashTimer == -1) {
            for (int i = 1; i < 3; i++) {
                // (time*i)&3 cycles through 0 to 3 and 3 is folded into 2, so the frames run 76,
                // 77, 78, 78 and frame 78 shows half the time.
                int frame = (time * i) & 3;
                if (frame == 3) {
                    frame = 2;
                }
                int spriteFrame = frame + 76;
                // curve is indexed by (i*time)&0xFF, so it needs at least 256 entries; a curve
                // value of 128 moves the sprite 128*13>>8 = 6 pixels from its centered position.
                drawRegion(g, spriteFrame, (x - (getFrameWidth(spriteFrame) >> 1)) + ((curve[(i * time) & 0xFF] * 13) >> 8), y + 18);
            }
            return;
        }
        for (int i = 1; i < 5; i++) {
            int frame = (time * i) & 3;
            if (frame == 3) {
                frame = 2;
            }
            int spriteFrame = frame + 76;
            // Same sway with a factor of 22, so a curve value of 128 gives an 11-pixel shift.
            drawRegion(g, spriteFrame, (x - (getFrameWidth(spriteFrame) >> 1)) + ((curve[(i * time) & 0xFF] * 22) >> 8), y + 15);
        }
    }

    public void drawSpriteCentered74(Graphics g, int x, int y) {
        // Centered on x using the frame's own width from the table.
        drawRegion(g, 74, x - (getFrameWidth(74) >> 1), y + 24);
    }

    public void drawSpriteOffsetRight75(Graphics g, int x, int y) {
        drawRegion(g, 75, (x - (getFrameWidth(75) >> 1)) + 13, y + 10);
    }

    public void drawSpriteOffsetLeft75(Graphics g, int x, int y) {
        // Mirror of the helper above: the same frame placed 13 pixels left of center instead of
        // right, drawn flipped.
        drawRegionMirrored(g, 75, (x - (getFrameWidth(75) >> 1)) - 13, y + 10);
    }

    public void drawFlippedArrow(Graphics g, int y) {
        int arrowFrame = getArrowFrame();
        // Centers within a 176-pixel width: a 20-pixel frame starts at 78, and drawRegionFlipped
        // adds one more pixel.
        drawRegionFlipped(g, arrowFrame, (176 - getFrameWidth(arrowFrame)) >> 1, y);
    }

    public void drawRegionClipped(Graphics g, int index, int x, int y, int offsetX, int offsetY, int width, int height) {
        // Only the region origin is read: the caller gives the visible size, and offsetX and
        // offsetY scroll inside the sheet, so offsetX=4 shows the frame from its fifth column.
        int offset = index << 2;
        short regionX = frameData[offset];
        short regionY = frameData[offset + 1];

        g.clipRect(x, y, width, height);
        g.drawImage(sheet, x - regionX - offsetX, y - regionY - offsetY, 0);
        // The clip is reset to a fixed 176x208 rectangle, not restored, so a clip set by the
        // caller does not last past this call.
        g.setClip(0, 0, 176, 208);
    }

    public void drawRegion(Graphics g, int index, int x, int y) {
        // For index 25 the record is entries 100 to 103.
        int offset = index << 2;
        short regionX = frameData[offset];
        short regionY = frameData[offset + 1];
        short width = frameData[offset + 2];
        short height = frameData[offset + 3];
        // The clip leaves only the frame visible while the whole sheet is drawn, placed so the
        // frame's origin falls on (x, y).
        g.clipRect(x, y, width, height);
        g.drawImage(sheet, x - regionX, y - regionY, 0);
        g.setClip(0, 0, 176, 208);
    }

    public void drawRegionMirrored(Graphics g, int index, int x, int y) {
        int offset = index << 2;
        short regionX = frameData[offset];
        short regionY = frameData[offset + 1];
        short width = frameData[offset + 2];
        short height = frameData[offset + 3];
        // The mirrored frame is drawn one pixel right of the requested x.
        x++;
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        g.clipRect(x, y, width, height);
        // Flipping mirrors the whole sheet, so the frame's left edge moves to sheetWidth - regionX
        // - width: with a 200-wide sheet, regionX 30 and width 20 it is at 150.
        int mirroredX = (sheet.getWidth() - regionX) - width;
        dg.drawImage(sheet, (x - mirroredX), y - regionY, 0, DirectGraphics.FLIP_HORIZONTAL);
        g.setClip(0, 0, 176, 208);
    }

    public void drawRegionFlipped(Graphics g, int index, int x, int y) {
        int offset = index << 2;
        short regionX = frameData[offset];
        short regionY = frameData[offset + 1];
        short width = frameData[offset + 2];
        short height = frameData[offset + 3];
        // One pixel right of the requested x, as in the mirrored draw.
        x++;
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        g.clipRect(x, y, width, height);
        // Vertical version of the same rule: in a 100-high sheet, regionY 10 with height 15 puts
        // the frame's top at 75 once flipped.
        int flippedY = (sheet.getHeight() - regionY) - height;
        dg.drawImage(sheet, x - regionX, y - flippedY, 0, DirectGraphics.FLIP_VERTICAL);
        g.setClip(0, 0, 176, 208);
    }

    public int getFrameWidth(int index) {
        // The third short of the frame's record.
        return frameData[(index << 2) + 2];
    }
}
