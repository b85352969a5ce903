/*
 * Stores a position and size as shorts and lets callers change the position alone or all four
 * values at once.
 */
package unnamed;

public final class Rect {

    public short x;
    public short y;
    public short w;
    public short h;

    public Rect() {
        this.y = 0;
        this.x = 0;
    }

    /**
     * Width and height stay 0 until setBounds is called.
     */
    public Rect(short x, short y) {
        this.x = x;
        this.y = y;
    }

    public final void setPosition(short newX, short newY) {
        x = newX;
        y = newY;
    }

    public final void setBounds(short newX, short newY, short newW, short newH) {
        x = newX;
        y = newY;
        w = newW;
        h = newH;
    }
}
