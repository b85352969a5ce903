/*
 * Animates a horizontal image strip cut into equal-width frames, stepping frames on a tick counter
 * and drawing the current frame with this sprite's transform. loadFrames must run before paint,
 * and release frees the frames again.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
    public byte frameIndex;
    public byte frameCount;
    /**
     * nextFrame advances one frame on every (frameDelay + 1)th call.
     */
    public byte frameDelay = (byte) 3;
    private int frameWidth;
    private int frameHeight;
    /**
     * Transform applied to the current frame only while paint draws it.
     */
    public int flags;
    public SpriteFrameDrawer[] frames;
    public int savedTransform;
    private short tickCounter;

    public Sprite(byte frameDelay) {
        this.frameDelay = frameDelay;
        this.frameIndex = (byte) 0;
        this.frameCount = (byte) 0;
        this.tickCounter = (short) 0;
    }

    public Sprite() {
        this.frameIndex = (byte) 0;
        this.frameCount = (byte) 0;
        this.tickCounter = (short) 0;
    }

    /**
     * frameWidth is the image width divided by frameCount, dropping any remainder. For example, a
     * 240-pixel strip with 8 frames gives 30-pixel frames, with frame 3 starting at x 90.
     */
    public final void loadFrames(Image srcImage, byte frameCount) {
        int srcWidth = srcImage.getWidth();
        int srcHeight = srcImage.getHeight();
        this.frameWidth = srcWidth / frameCount;
        this.frameHeight = srcHeight;
        this.frameCount = frameCount;
        this.frames = new SpriteFrameDrawer[frameCount];
        for (byte i = (byte) 0; i < frameCount; i++) {
            this.frames[i] = SpriteFrameDrawer.create(srcImage, (short) (this.frameWidth * i), (short) this.frameHeight, (short) this.frameWidth, (short) this.frameHeight);
        }
    }

    public final void paint(Graphics g, short x, short y) {
        if (this.frames[this.frameIndex] != null) {
            // apply this sprite's transform only for the duration of the draw
            this.savedTransform = this.frames[this.frameIndex].transform;
            this.frames[this.frameIndex].transform = this.flags;
            this.frames[this.frameIndex].draw(g, x, y);
            this.frames[this.frameIndex].transform = this.savedTransform;
        }
    }

    /**
     * Releases every frame drawer, then drops the array and asks the VM to collect garbage.
     */
    public final void release() {
        byte i = (byte) 0;
        while (i < this.frameCount) {
            if (this.frames[i] != null) {
                this.frames[i].release();
                this.frames[i] = null;
            }
            i = (byte) (i + 1);
        }
        this.frames = null;
        System.gc();
    }

    public final void reset() {
        this.frameIndex = (byte) 0;
        this.tickCounter = (short) 0;
    }

    /**
     * Returns true only on the call that wraps past the last frame back to 0. Example: with delay
     * 3 and 2 frames, calls 4 and 8 advance, and call 8 returns true.
     */
    public boolean nextFrame() {
        if (this.tickCounter++ < this.frameDelay) {
            return false;
        }
        this.frameIndex = (byte) (this.frameIndex + 1);
        this.tickCounter = (short) 0;
        if (this.frameIndex < this.frameCount) {
            return false;
        }
        this.frameIndex = (byte) 0;
        return true;
    }
}
