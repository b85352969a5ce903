/*
 * Draws one rectangular frame cut from a larger image, clipped to the frame's size and optionally
 * mirrored through Nokia's DirectGraphics transform. create builds a drawer from an image and the
 * frame's source rectangle. draw saves the caller's clip, paints and then restores the clip, and
 * release drops the image and the rectangle.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteFrameDrawer
{
    /**
     * A DirectGraphics transform; only FLIP_HORIZONTAL also changes which part of the image is
     * used.
     */
    public int transform = 0;
    private Image image;
    private Rect frame;
    private int savedClipX;
    private int savedClipY;
    private int savedClipHeight;
    private int savedClipWidth;
    private short savedX;

    public static SpriteFrameDrawer create(Image image,short x,short y,short width,short height)
    {
        SpriteFrameDrawer sprite = new SpriteFrameDrawer();
        sprite.init(image,x,y,width,height);
        return sprite;
    }

    private void init(Image image,short x,short y,short width,short height)
    {
        this.image = image;
        this.frame = new Rect();
        this.frame.setBounds(x,y,width,height);
    }

    public final void release()
    {
        this.image = null;
        this.frame = null;
    }

    public final void draw(Graphics graphics,int x,int y)
    {
        this.savedClipX = graphics.getClipX();
        this.savedClipY = graphics.getClipY();
        this.savedClipHeight = graphics.getClipHeight();
        this.savedClipWidth = graphics.getClipWidth();
        // savedX keeps the source x so it can be put back after a flip; for example, a 16 px wide
        // frame at x 20 in a 100 px image is read from x 64 while flipped.
        this.savedX = this.frame.x;

        // a horizontal flip mirrors the frame's source x inside the image
        if (this.transform == DirectGraphics.FLIP_HORIZONTAL)
            this.frame.x = (short) (this.image.getWidth() - this.frame.x - this.frame.w);

        // The clip is the frame's size with its bottom edge at y, so only that box is painted.
        graphics.setClip(x,y - this.frame.h,this.frame.w,this.frame.h);
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        // Shifting the image left by frame.x puts the frame's source column at screen x, inside
        // the clip.
        directGraphics.drawImage(this.image,x - this.frame.x,y + this.frame.y - this.image.getHeight(),Graphics.BOTTOM | Graphics.LEFT,this.transform);

        if (this.transform == DirectGraphics.FLIP_HORIZONTAL)
            this.frame.x = this.savedX;

        // Restores the caller's clip so that later drawing is not confined to this frame.
        graphics.setClip(this.savedClipX,this.savedClipY,this.savedClipWidth,this.savedClipHeight);
    }
}
