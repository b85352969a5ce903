/*
 * Stand-in for the Nokia phone's own com.nokia.mid.ui.DirectGraphics, which no registry serves:
 * only the members the game calls. DirectUtils hands out the implementation.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    int FLIP_HORIZONTAL = 8192;

    /**
     * manipulation is 0 or FLIP_HORIZONTAL.
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);

    /**
     * Fills the polygon with an ARGB colour whose alpha blends over what is already drawn.
     */
    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
