/*
 * Draws numbered frames cut out of one sprite sheet, plus whole-image backgrounds, resetting the
 * clip to 0,0,128,112 after each frame. setFrameData must be called before any frame drawing.
 * frameRects holds four shorts per frame: the frame's origin on the sheet, then its width and
 * height. drawClippedFrame clips to that size at the target point and shifts the sheet so only
 * that frame shows. The drawFrameN methods anchor each frame by subtracting fixed offsets from the
 * given point. loadBackgrounds picks four images by level, and the background methods centre one
 * of them on a point.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteDrawer {
    /**
     * Frame n occupies indices 4n to 4n+3: origin x, origin y, width, height.
     */
    private short[] frameRects;
    private Image spriteSheet;
    /**
     * Slots 0 and 1 are read by drawBackground, slots 2 and 3 by drawAltBackground through index
     * plus 2.
     */
    private Image[] backgrounds;

    /**
     * After this, loadBackgrounds must run again before any background is drawn.
     */
    public void releaseBackgrounds() {
        if (backgrounds != null) {
            for (int idx = 0; idx < backgrounds.length; idx++) {
                backgrounds[idx] = null;
            }
            backgrounds = null;
        }
    }

    public void loadBackgrounds(int level) {
        backgrounds = new Image[4];
        try {
            // Levels below 3 get the first set of four images, all others the second.
            if (level < 3) {
                backgrounds[0] = Image.createImage("/bgr2.png");
                backgrounds[1] = Image.createImage("/bgr1.png");
                backgrounds[2] = Image.createImage("/bgr6_.png");
                backgrounds[3] = Image.createImage("/bgr5_.png");
            } else {
                backgrounds[0] = Image.createImage("/bgr4.png");
                backgrounds[1] = Image.createImage("/bgr3.png");
                backgrounds[2] = Image.createImage("/bgr8_.png");
                backgrounds[3] = Image.createImage("/bgr7_.png");
            }
        } catch (Exception e) {
            // A failed load returns with the failing slot and all later ones left null.
            return;
        }
    }

    public void setFrameData(short[] frameRects, Image spriteSheet) {
        this.frameRects = frameRects;
        this.spriteSheet = spriteSheet;
    }

    public void drawFrame19(Graphics graphics, int x, int y) {
        // Offsets move the anchor from the given point to the frame's top-left; for example x 60,
        // y 50 draws frame 19 with its top-left at 46,34.
        drawClippedFrame(graphics, 19, x - 14, y - 16);
    }

    public void drawFrame20(Graphics graphics, int x, int y) {
        // (y - 7) + 10 places the top edge at y + 3.
        drawClippedFrame(graphics, 20, x - 20, (y - 7) + 10);
    }

    public void drawFrame17(Graphics graphics, int x, int y) {
        drawClippedFrame(graphics, 17, x - 10, y - 20);
    }

    public void drawFrame18(Graphics graphics, int x, int y) {
        drawClippedFrame(graphics, 18, x - 14, (y - 8) + 10);
    }

    public void drawFrame15(Graphics graphics, int x, int y) {
        drawClippedFrame(graphics, 15, x - 16, y - 17);
    }

    public void drawFrame16(Graphics graphics, int x, int y) {
        drawClippedFrame(graphics, 16, x - 14, (y - 6) + 10);
    }

    public void drawFrame68(Graphics graphics, int x, int y) {
        drawClippedFrame(graphics, 68, x - 3, y - 13);
    }

    public void drawFrame69(Graphics graphics, int x, int y) {
        drawClippedFrame(graphics, 69, x - 11, y - 8);
    }

    public void drawFrame35(Graphics graphics, int x, int y) {
        drawClippedFrame(graphics, 35, x - 12, y - 14);
    }

    public void drawFrame56(Graphics graphics, int x, int y) {
        drawClippedFrame(graphics, 56, x - 14, y - 12);
    }

    public void drawFrame47(Graphics graphics, int x, int y) {
        drawClippedFrame(graphics, 47, x - 2, y - 13);
    }

    public void drawFrame48(Graphics graphics, int x, int y) {
        drawClippedFrame(graphics, 48, x - 8, y - 11);
    }

    public void drawFrame52(Graphics graphics, int x, int y) {
        drawClippedFrame(graphics, 52, x - 6, y - 12);
    }

    public void drawFrame49(Graphics graphics, int x, int y) {
        drawClippedFrame(graphics, 49, x - 2, y - 12);
    }

    public void drawFrame50(Graphics graphics, int x, int y) {
        drawClippedFrame(graphics, 50, x - 5, y - 14);
    }

    public void drawFrame51(Graphics graphics, int x, int y) {
        drawClippedFrame(graphics, 51, x - 8, y - 13);
    }

    public void drawFrame53(Graphics graphics, int x, int y) {
        drawClippedFrame(graphics, 53, x - 6, y - 9);
    }

    public void drawFrame54(Graphics graphics, int x, int y) {
        drawClippedFrame(graphics, 54, x - 11, y - 8);
    }

    public void drawFrame55(Graphics graphics, int x, int y) {
        drawClippedFrame(graphics, 55, x - 13, y - 5);
    }

    public void drawFrame34(Graphics graphics, int x, int y) {
        drawClippedFrame(graphics, 34, x - 3, y - 10);
    }

    public void drawCenteredFrame1(Graphics graphics, int y) {
        // Shift binds looser than minus, so this is (128 - width) >> 1; a 40-pixel frame starts at
        // x 44.
        drawClippedFrame(graphics, 1, 128 - getFrameWidth(1) >> 1, y);
    }

    public void fillRectangle(int x, int y, int w, int h, int color, Graphics graphics) {
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
    }

    public void drawFrame7(Graphics graphics, int x, int y) {
        drawClippedFrame(graphics, 7, x - 7, y - 13);
    }

    public void drawFrame8(Graphics graphics, int x, int y) {
        drawClippedFrame(graphics, 8, x - 15, y - 13);
    }

    public void drawFrame9(Graphics graphics, int x, int y) {
        drawClippedFrame(graphics, 9, x - 18, y - 12);
    }

    public void drawFrame10(Graphics graphics, int x, int y) {
        drawClippedFrame(graphics, 10, x - 15, y - 15);
    }

    public void drawFrame11(Graphics graphics, int x, int y) {
        drawClippedFrame(graphics, 11, x - 12, y - 14);
    }

    public void drawFrame12(Graphics graphics, int x, int y) {
        drawClippedFrame(graphics, 12, x - 11, y - 13);
    }

    public void drawFrame13(Graphics graphics, int x, int y) {
        drawClippedFrame(graphics, 13, x - 8, y - 12);
    }

    public void drawFrame26(Graphics graphics, int x, int y) {
        drawClippedFrame(graphics, 26, x - 4, y - 11);
    }

    public void drawFrame27(Graphics graphics, int x, int y) {
        drawClippedFrame(graphics, 27, x - 5, y - 23);
    }

    public void drawFrame28(Graphics graphics, int x, int y) {
        drawClippedFrame(graphics, 28, x - 5, y - 22);
    }

    public void drawFrame29(Graphics graphics, int x, int y) {
        drawClippedFrame(graphics, 29, x - 12, y - 18);
    }

    public void drawFrame30(Graphics graphics, int x, int y) {
        drawClippedFrame(graphics, 30, x - 11, y - 19);
    }

    public void drawFrame31(Graphics graphics, int x, int y) {
        drawClippedFrame(graphics, 31, x - 11, y - 17);
    }

    public void drawFrame32(Graphics graphics, int x, int y) {
        drawClippedFrame(graphics, 32, x - 8, y - 13);
    }

    /**
     * Fills height + 1 one-pixel rows from y - height down to y, each one pixel wider than the
     * last, in the current colour. With height 3 the widths are 0, 1, 2 and 3, and the width-0 row
     * draws nothing.
     */
    public void drawBarFill(int x, int y, int height, int unused, Graphics graphics) {
        int step = 0;
        for (int row = y - height; row <= y; row++) {
            graphics.fillRect(x, row, step, 1);
            step++;
        }
    }

    /**
     * Centers the image on (x, y). A null slot throws here.
     */
    public void drawBackground(Graphics graphics, int x, int y, int index) {
        graphics.drawImage(backgrounds[index], x - (backgrounds[index].getWidth() >> 1),
                y - (backgrounds[index].getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
    }

    public void drawAltBackground(Graphics graphics, int x, int y, int index) {
        // Index 0 or 1 selects the alternate image in slot 2 or 3.
        graphics.drawImage(backgrounds[index + 2], x - (backgrounds[index + 2].getWidth() >> 1),
                y - (backgrounds[index + 2].getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
    }

    public void drawFrame57(Graphics graphics, int x, int y) {
        // Centred horizontally on x and 13 pixels below y; frames 58 and 59 use the same centring
        // shifted 12 pixels right or left.
        drawClippedFrame(graphics, 57, x - (getFrameWidth(57) >> 1), y + 13);
    }

    public void drawFrame58(Graphics graphics, int x, int y) {
        drawClippedFrame(graphics, 58, (x - (getFrameWidth(58) >> 1)) + 12, y + 6);
    }

    public void drawFrame59(Graphics graphics, int x, int y) {
        drawClippedFrame(graphics, 59, (x - (getFrameWidth(59) >> 1)) - 12, y + 6);
    }

    public void drawFrame67(Graphics graphics, int x, int y) {
        drawClippedFrame(graphics, 67, x - 10, y - 13);
    }

    public void drawFrame33(Graphics graphics, int x, int y) {
        drawClippedFrame(graphics, 33, x - 8, y - 9);
    }

    /**
     * Mode -1 draws two frames at y + 13, any other mode four at y + 10. Each frame id is 60 plus
     * (phase * step & 3), with 3 folded to 2, so only ids 60 to 62 appear; for phase 5 the steps
     * give 61, 62, 62, 60.
     */
    public void drawWaveLabel(Graphics graphics, int x, int y, int phase, int mode, int[] wave) {
        if (mode == -1) {
            for (int step = 1; step < 3; step++) {
                int frame;
                if ((frame = phase * step & 3) == 3) {
                    frame = 2;
                }
                int frameId = 60 + frame;
                drawClippedFrame(graphics, frameId,
                        (x - (getFrameWidth(frameId) >> 1)) + (wave[step * phase & 0xff] << 3 >> 8), (y + 13));
            }
            return;
        }
        for (int step = 1; step < 5; step++) {
            int frame;
            if ((frame = phase * step & 3) == 3) {
                frame = 2;
            }
            int frameId = 60 + frame;
            drawClippedFrame(graphics, frameId,
                    (x - (getFrameWidth(frameId) >> 1)) + (wave[step * phase & 0xff] * 13 >> 8), y + 10);
        }
    }

    public void drawClippedFrame(Graphics graphics, int frame, int x, int y) {
        // Frame 19, for example, reads its four values from indices 76 to 79.
        int base = frame << 2;
        short originX = frameRects[base];
        short originY = frameRects[base + 1];
        // clipRect intersects with the current clip, so any clip the caller set still limits the
        // frame.
        graphics.clipRect(x, y, frameRects[base + 2], frameRects[base + 3]);
        graphics.drawImage(spriteSheet, x - originX, y - originY, Graphics.TOP | Graphics.LEFT);
        // Resets to the fixed full area, discarding any clip the caller had before the call.
        graphics.setClip(0, 0, 128, 112);
    }

    /**
     * The caller chooses the clip size, and offX and offY shift the sheet further, so a sub-region
     * of the frame or its neighbourhood shows instead of the whole frame.
     */
    public void drawClippedFrameOffset(Graphics graphics, int frame, int x, int y, int offX, int offY, int w, int h) {
        int base = frame << 2;
        short originX = frameRects[base];
        short originY = frameRects[base + 1];
        graphics.clipRect(x, y, w, h);
        graphics.drawImage(spriteSheet, (x - originX) - offX, (y - originY) - offY, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, 128, 112);
    }

    public int getFrameWidth(int frame) {
        // Reads index 4n + 2, the stored width of frame n.
        return this.frameRects[(frame << 2) + 2];
    }
}
