/*
 * Holds one track's tile grid and placed objects, loads their images by track code, and draws them
 * scrolled to a camera position. Tile images are composed at load time from 18-pixel regions of
 * three sheets. draw alternates between two screen-sized buffers. After the first full paint it
 * copies the previous buffer, shifted by the camera movement, and repaints only the exposed edge
 * strips. It then shows the buffer and draws objects directly onto the screen, retrying each
 * object at a wrapped vertical position. The caller fills tiles and objectCount and then uses
 * allocateObjects and setObject before drawing.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Level {
    public int cols;
    public int rows;
    public int widthPx;
    public int heightPx;
    public int objectCount;
    public int[] objX;
    public int[] objY;
    public byte[] objType;
    public int[] objW;
    public int[] objH;
    /**
     * Indexed [column][row]; each value must be 1 to 14, since drawing uses tileImages[value - 1].
     */
    public byte[][] tiles;
    private Image[] tileImages;
    private Image[] objImages;
    private Image[] buffers;
    public int camX;
    public int camY;
    /**
     * Index of the buffer holding the most recently drawn frame.
     */
    private int bufferIndex = 0;
    /**
     * False until the first full paint; after that draw repaints only edge strips.
     */
    public boolean initialized = false;
    public static final char[] trackCodes = new char[] {
    	'S', 'W', 'D', 'C'
    };
    public int trackId;

    /**
     * trackType selects the letter in trackCodes used in every image file name, so it must be 0 to
     * 3. Load errors are only logged.
     */
    public Level(final int cols, final int rows, final int n, int trackType) {
        this.cols = cols;
        this.rows = rows;
        this.trackId = trackType;
        this.tiles = new byte[this.cols][this.rows];
        this.widthPx = this.cols * 18;
        this.heightPx = this.rows * 18;
        this.buffers = new Image[2];
        for (int i = 0; i < 2; ++i) {
            this.buffers[i] = Image.createImage(Midlet.screenWidth, Midlet.screenHeight);
            this.buffers[i].getGraphics().setColor(0, 0, 0);
            this.buffers[i].getGraphics().fillRect(0, 0, Midlet.screenWidth, Midlet.screenHeight);
        }
        try {
            this.loadTiles(Level.trackCodes[trackType]);
            System.out.println("loaded tiles!");
            this.loadObjects(Level.trackCodes[trackType]);
            System.out.println("loaded objs!");
        }
        catch (Exception ex) {
            System.out.println("map load err" + ex);
        }
    }

    private void loadObjects(char trackCode) throws IOException {
        this.objImages = new Image[11];
        this.objW = new int[11];
        this.objH = new int[11];
        for (int i = 0; i < 11; ++i) {
            String s = "";
            // Objects 0, 1, 5 and 6 use per-track images. Example: trackType 1 gives
            // /images/W_obj5.png, while object 3 stays /images/obj3.png.
            if (i < 2 || i == 5 || i == 6) {
                s = s + trackCode + "_";
            }
            this.objImages[i] = Image.createImage("/images/" + s + "obj" + i + ".png");
            System.out.println(s + "obj" + i + ".png");
        }
        // Cached sizes are used by setObject for centering and by drawObject for the visibility
        // check.
        for (int j = 0; j < 11; ++j) {
            this.objW[j] = this.objImages[j].getWidth();
            this.objH[j] = this.objImages[j].getHeight();
        }
    }

    private void loadTiles(char trackCode) throws IOException {
        this.tileImages = new Image[14];
        for (int i = 0; i < 14; ++i) {
            this.tileImages[i] = Image.createImage(18, 18);
        }
        Image trackSheet = Image.createImage("/images/" + trackCode + "_tiles.png");
        Image tileSheet = Image.createImage("/images/" + trackCode + "_otiles0.png");
        Image overlay = Image.createImage("/images/otiles123.png");
        for (int j = 0; j < 14; ++j) {
            Graphics graphics = this.tileImages[j].getGraphics();
            // Tiles 1 to 4 and 11 to 13 start from the sheet region at x 31, the rest from x 13.
            int n = 13;
            if ((j > 0 && j < 5) || j >= 11) {
                n = 31;
            }
            graphics.drawRegion(trackSheet, n, 0, 18, 18, 0, 0, 0, 0);
            if ((j > 1 && j < 5) || j >= 11) {
                if (j >= 11) {
                    graphics.drawRegion(overlay, 0, 0, 18, 18, 0, 0, 0, 0);
                }
                // Tiles 2 and 12 get a 4-pixel strip on the left edge, 3 and 13 on the right edge
                // at x 14, and 4 and 11 a 9-pixel strip at x 4. Tiles 11 to 13 get the shared
                // overlay first.
                switch (j) {
                    case 2:
                    case 12: {
                        graphics.drawRegion(trackSheet, 0, 0, 4, 18, 0, 0, 0, 0);
                        break;
                    }
                    case 3:
                    case 13: {
                        graphics.drawRegion(trackSheet, 0, 0, 4, 18, 0, 14, 0, 0);
                        break;
                    }
                    case 4:
                    case 11: {
                        graphics.drawRegion(trackSheet, 4, 0, 9, 18, 0, 4, 0, 0);
                        break;
                    }
                }
            }
            else if (j >= 5 && j < 11) {
                // Tiles 5 to 10 are replaced by consecutive 18-pixel columns of the track's
                // object-tile sheet.
                graphics.drawRegion(tileSheet, (j - 5) * 18, 0, 18, 18, 0, 0, 0, 0);
                System.out.println("!!+" + j);
            }
        }
        System.gc();
    }

    /**
     * Drops every image; draw and drawTiles cannot be used afterward.
     */
    public final void release() {
        try {
            this.tileImages = null;
            this.objImages = null;
            this.buffers[0] = null;
            this.buffers[1] = null;
        }
        catch (Exception ex) {}
        System.gc();
    }

    public final void draw(Graphics graphics, int n, int n2) {
        // Keeps the old index so the new buffer can start from a shifted copy of the previous
        // frame.
        final int bufferIndex = this.bufferIndex;
        if (this.bufferIndex == 0) {
            this.bufferIndex = 1;
        }
        else {
            this.bufferIndex = 0;
        }
        Graphics graphics2 = this.buffers[this.bufferIndex].getGraphics();
        if (this.initialized) {
            // shift the previous frame by the camera movement and redraw only the exposed strips
            graphics2.setColor(0, 0, 0);
            graphics2.fillRect(0, 0, Midlet.screenWidth, Midlet.screenHeight);
            // Example: moving the camera 3 pixels right draws the old frame at x -3, leaving a
            // strip to repaint on the right.
            graphics2.drawImage(this.buffers[bufferIndex], this.camX - n, this.camY - n2, 0);
            this.drawTiles(graphics2, n, n2, true);
        }
        else {
            this.drawTiles(graphics2, n, n2, false);
            this.initialized = true;
        }
        graphics.drawImage(this.buffers[this.bufferIndex], 0, 0, 0);
        // Objects are drawn to the screen, not the buffer, so they never carry over into the next
        // shifted copy.
        this.drawObjects(graphics, n, n2);
        // Saved last so the next drawTiles can compare the new camera position with this one.
        this.camX = n;
        this.camY = n2;
    }

    /**
     * Pass 0 handles columns and pass 1 rows. With b set, each pass repaints a 3-tile strip on the
     * side the camera moved toward and is skipped when that axis did not move. Without b, a single
     * pass paints the whole screen.
     */
    private void drawTiles(Graphics graphics, int x, int y, boolean b) {
        int n2;
        if ((n2 = x) <= 0) {
            n2 = 0;
        }
        final int n3 = n2 / 18;
        final int n4 = y / 18;
        final int n5 = n2 % 18;
        final int n6 = y % 18;
        final int n7 = -n5;
        final int n8 = -n6;
        // Two extra tiles cover the partial tiles at both edges. Example: a 176-pixel screen needs
        // 9 + 2 = 11 columns.
        final int n9 = 2 + Midlet.screenWidth / 18;
        final int n10 = 2 + Midlet.screenHeight / 18;
        for (int i = 0; i < 2; ++i) {
            int n11 = 0;
            int n12 = 0;
            int n13 = n10;
            int n14 = n9;
            if (b) {
                if (this.camX == n2 && this.camY == y) {
                    break;
                }
                if (i == 0) {
                    if (this.camX < n2) {
                        // Moving right repaints the last 3 columns and moving left the first 3, so
                        // the camera must move less than the strip's width per frame for the copy
                        // to stay complete.
                        n12 = n14 - 3;
                    }
                    else {
                        if (this.camX <= n2) {
                            continue;
                        }
                        n14 = 3;
                    }
                }
                else if (this.camY < y) {
                    n11 = n13 - 3;
                }
                else {
                    if (this.camY <= y) {
                        continue;
                    }
                    n13 = 3;
                }
            }
            else if (i == 1) {
                break;
            }
            // Clamps the counts at the far map edge so the tile indexes stay in range.
            if (n13 + n4 > this.rows) {
                n13 = this.rows - n4;
            }
            if (n14 + n3 > this.cols) {
                n14 = this.cols - n3;
            }
            int j = n11;
            int n15 = n8 + n11 * 18;
            while (j < n13) {
                int k = n12;
                int n16 = n7 + n12 * 18;
                while (k < n14) {
                    final byte b2 = this.tiles[n3 + k][n4 + j];
                    graphics.drawImage(this.tileImages[b2 - 1], n16, n15, 0);
                    n16 += 18;
                    ++k;
                }
                n15 += 18;
                ++j;
            }
        }
    }

    /**
     * Centers an object of the given type on tile (x, y). It needs allocateObjects and loadObjects
     * to have run first. Example: a 30-pixel-wide object at x 2 gives 36 - 6 = 30.
     */
    public final void setObject(int index, int type, int x, int y) {
        this.objX[index] = x * 18 - (this.objW[type] - 18) / 2;
        this.objY[index] = y * 18 - (this.objH[type] - 18) / 2;
        this.objType[index] = (byte)type;
    }

    private void drawObjects(Graphics graphics, int camX, int camY) {
        for (int i = 0; i < this.objectCount; ++i) {
            this.drawObject(graphics, i, this.objX[i], this.objY[i], camX, camY, true);
        }
    }

    /**
     * Draws the object only when Collision.overlaps reports it inside the screen, otherwise tries
     * once more at the vertically wrapped position when b is true.
     */
    private void drawObject(Graphics graphics, int index, int n, int n2, int n3, int n4, boolean b) {
        final byte b2 = this.objType[index];
        if (Collision.overlaps(n, n2, this.objW[b2], this.objH[b2], n3, n4, Midlet.screenWidth, Midlet.screenHeight)) {
            graphics.drawImage(this.objImages[b2], n - n3, n2 - n4, 0);
        }
        else if (b) {
            if (n2 > this.heightPx - 216) {
                this.drawObject(graphics, index, n, n2 - (this.heightPx - 216), n3, n4, false);
            }
            else if (n2 < 216) {
                this.drawObject(graphics, index, n, n2 + (this.heightPx - 216), n3, n4, false);
            }
        }
    }

    /**
     * Sizes the arrays by objectCount, which must be set beforehand, and replaces any earlier
     * arrays.
     */
    public final void allocateObjects() {
        this.objX = new int[this.objectCount];
        this.objY = new int[this.objectCount];
        this.objType = new byte[this.objectCount];
    }
}
