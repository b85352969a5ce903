package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Subclasses supply the per-tick update, drawing, lifecycle and key handling.
 */
public abstract class Actor {
    public byte slot;
    public int gameAction;

    public abstract boolean update();

    public abstract void draw(Graphics graphics);

    public abstract void init();

    public abstract void destroy();

    public abstract void onKeyPressed(int i);

    public abstract void onKeyReleased(int i);

    /**
     * Called when the phone hides the canvas: stops the sound now playing.
     */
    public void pause() {
        SoundManager.getInstance().stop(SoundManager.getInstance().currentIndex);
    }
}
