/*
 * Stand-in for the Nokia phone's own com.nokia.mid.ui.DirectUtils, which no registry serves: it
 * wraps a MIDP 2.0 Graphics in a DirectGraphics that draws through MIDP 2.0 calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new Direct(g);
    }

    private static final class Direct implements DirectGraphics {
        private final Graphics g;

        Direct(Graphics g) {
            this.g = g;
        }

        /**
         * Any manipulation other than FLIP_HORIZONTAL alone, such as a rotation, is drawn
         * unchanged here, whereas Nokia's DirectGraphics applies it.
         */
        public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
            if (manipulation == FLIP_HORIZONTAL) {
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
            } else {
                g.drawImage(img, x, y, anchor);
            }
        }

        public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
            int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
            for (int i = 0; i < nPoints; i++) {
                left = Math.min(left, xPoints[xOffset + i]);
                right = Math.max(right, xPoints[xOffset + i]);
                top = Math.min(top, yPoints[yOffset + i]);
                bottom = Math.max(bottom, yPoints[yOffset + i]);
            }
            int w = right - left, h = bottom - top;
            if (w <= 0 || h <= 0) {
                return;
            }
            // Even-odd rule at each pixel centre; pixels outside the polygon stay transparent.
            int[] argb = new int[w * h];
            for (int py = 0; py < h; py++) {
                double cy = top + py + 0.5;
                for (int px = 0; px < w; px++) {
                    double cx = left + px + 0.5;
                    boolean inside = false;
                    for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
                        double xi = xPoints[xOffset + i], yi = yPoints[yOffset + i];
                        double xj = xPoints[xOffset + j], yj = yPoints[yOffset + j];
                        if ((yi > cy) != (yj > cy) && cx < (xj - xi) * (cy - yi) / (yj - yi) + xi) {
                            inside = !inside;
                        }
                    }
                    if (inside) {
                        argb[py * w + px] = argbColor;
                    }
                }
            }
            g.drawRGB(argb, 0, w, left, top, w, h, true);
        }
    }
}
