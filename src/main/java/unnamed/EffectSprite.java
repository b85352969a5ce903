/*
 * Plays one of several short visual effects as a frame-strip animation, chosen by an effect number
 * that the main constructor shifts before use. The constructor maps the type, then loads and
 * slices the matching strip through setupEffect, and records the effect's rectangle. The caller
 * then advances the effect with nextFrame and draws it with drawEffect, passing the horizontal
 * view offset. Every effect except 10 uses the inherited frame timing and differs only in where
 * drawEffect places each frame. Effect 10 instead moves its own six rising points.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

public final class EffectSprite extends Sprite {
    /**
     * Effect number after the constructor's mapping. 0 means nothing is loaded or drawn, and 1 to
     * 10 each pick an image strip in setupEffect and a layout in drawEffect.
     */
    public byte effectType;
    /**
     * World-space rectangle of the effect. drawEffect subtracts viewX from its x, some types use
     * its width as a step or offset, and the sign of its width picks the mirroring for types 6 and
     * 9.
     */
    public Rect bounds;
    /**
     * Counts calls between moves of effect 10's points; other types leave it at 0.
     */
    public short tickCount;
    /**
     * Only allocated for raw type 10: six {x, y} offsets from bounds.x and bounds.y, all starting
     * at 0.
     */
    public byte[][] points;
    /**
     * Sign of the sideways step (+1 or -1), shared by all six points, so one point reaching an
     * edge reverses the sway for the others too.
     */
    public byte direction;

    public EffectSprite(byte type, short x, short y, short w, short h) {
        this.tickCount = (short) 0;
        this.bounds = new Rect();
        this.direction = (byte) 1;
        // Raw types 0 to 5 shift up by one and all others keep their value. For example, 0 becomes
        // 1 and 5 becomes 6, while 6 stays 6 and 10 stays 10, so raw 5 and raw 6 give the same
        // effect.
        if (type < (byte) 0 || type > (byte) 5) {
            this.effectType = type;
        } else {
            this.effectType = (byte) (type + 1);
        }
        // Negative raw types become 0, for which setupEffect loads nothing.
        if (this.effectType < (byte) 1) {
            this.effectType = (byte) 0;
        }
        setupEffect();
        this.bounds.setBounds(x, y, w, h);
        // a negative width means the effect is drawn mirrored
        if (w < (short) 0) {
            this.flags = DirectGraphics.FLIP_HORIZONTAL;
        } else {
            this.flags = 0;
        }
        // Tests the raw type; since only raw 10 maps to effect 10, the points exist exactly when
        // nextFrame and drawEffect use them.
        if (type == (byte) 10) {
            this.points = new byte[6][];
            for (byte i = (byte) 0; i < 6; i++) {
                this.points[i] = new byte[2];
                byte[] bArr2 = this.points[i];
                this.points[i][1] = (byte) 0;
                bArr2[0] = (byte) 0;
            }
        }
    }

    /**
     * Builds an inert effect of type 0 with no frames loaded, so drawEffect draws nothing for it.
     */
    public EffectSprite() {
        this.tickCount = (short) 0;
        this.bounds = new Rect();
        this.direction = (byte) 1;
        this.effectType = (byte) 0;
    }

    /**
     * Returns true when the effect's cycle ends. For ordinary types this is when the inherited
     * frame counter wraps; for effect 10 it is when the last point has risen past the top and been
     * reset.
     */
    public final boolean nextFrame() {
        if (this.effectType != (byte) 10) {
            return super.nextFrame();
        }
        // Points move only on every fifth call: tickCount counts 0 to 3 on the calls in between,
        // then resets.
        if (this.tickCount < (short) 4) {
            this.tickCount = (short) (this.tickCount + 1);
            return false;
        }
        this.tickCount = (short) 0;
        // each point rises and sways sideways within the bounds
        byte i = (byte) 0;
        while (i < (byte) 6) {
            byte[] bArr;
            bArr = this.points[i];
            bArr[1] = (byte) (bArr[1] - 5);
            // Once a point rises more than the rectangle's height above it, it restarts at 1,
            // which also hides it because drawEffect only shows negative y.
            if (this.points[i][1] < (-this.bounds.h)) {
                this.points[i][1] = (byte) 1;
            }
            bArr = this.points[i];
            bArr[0] = (byte) (bArr[0] + (this.direction * 3));
            // The limits are half the width on each side of bounds.x. On crossing one, the shared
            // direction flips and the point steps back by 3.
            if (this.points[i][0] > ((byte) (this.bounds.w / 2)) || this.points[i][0] < ((byte) ((-this.bounds.w) / 2))) {
                this.direction = (byte) (this.direction * -1);
                this.points[i][0] = (byte) (this.points[i][0] + (this.direction * 3));
            }
            // later points only start once the previous one has moved
            if (i < (byte) 5 && this.points[i][1] == (byte) -5 && this.points[i + 1][1] == 0) {
                break;
            }
            i = (byte) (i + 1);
        }
        // Completion is reported only on the move where the sixth point wraps to 1.
        if (this.points[5][1] == (byte) 1) {
            return true;
        }
        return false;
    }

    /**
     * Frees any current frames, loads the strip for effectType into its fixed GameData.images slot
     * if that slot is still empty, and slices it into that type's frame count. Types 1 and 2 share
     * one strip, and type 0 or any unlisted type loads nothing.
     */
    private void setupEffect() {
        switch (this.effectType) {
            case (byte) 1:
                release();
                if (GameData.images[31] == null) {
                    GameScreen.loadImageSlot((byte) 31, "/renzheBao.png");
                }
                loadFrames(GameData.images[31], (byte) 8);
                return;
            case (byte) 2:
                release();
                if (GameData.images[31] == null) {
                    GameScreen.loadImageSlot((byte) 31, "/renzheBao.png");
                }
                loadFrames(GameData.images[31], (byte) 8);
                return;
            case (byte) 3:
                release();
                if (GameData.images[32] == null) {
                    GameScreen.loadImageSlot((byte) 32, "/lvmaoBao.png");
                }
                loadFrames(GameData.images[32], (byte) 2);
                return;
            case (byte) 4:
                release();
                if (GameData.images[33] == null) {
                    GameScreen.loadImageSlot((byte) 33, "/tiejiaBao.png");
                }
                loadFrames(GameData.images[33], (byte) 4);
                return;
            case (byte) 5:
                release();
                if (GameData.images[34] == null) {
                    GameScreen.loadImageSlot((byte) 34, "/jushiBao.png");
                }
                loadFrames(GameData.images[34], (byte) 6);
                return;
            case (byte) 6:
                release();
                if (GameData.images[35] == null) {
                    GameScreen.loadImageSlot((byte) 35, "/bossBao.png");
                }
                loadFrames(GameData.images[35], (byte) 2);
                return;
            case (byte) 7:
                release();
                if (GameData.images[39] == null) {
                    GameScreen.loadImageSlot((byte) 39, "/bianShen.png");
                }
                loadFrames(GameData.images[39], (byte) 8);
                return;
            case (byte) 8:
                release();
                if (GameData.images[42] == null) {
                    GameScreen.loadImageSlot((byte) 42, "/deadEff.png");
                }
                loadFrames(GameData.images[42], (byte) 4);
                return;
            case (byte) 9:
                release();
                if (GameData.images[44] == null) {
                    GameScreen.loadImageSlot((byte) 44, "/lvmaoWu.png");
                }
                loadFrames(GameData.images[44], (byte) 2);
                return;
            case (byte) 10:
                release();
                if (GameData.images[50] == null) {
                    GameScreen.loadImageSlot((byte) 50, "/xin.png");
                }
                loadFrames(GameData.images[50], (byte) 1);
                return;
            default:
                return;
        }
    }

    /**
     * Draws the current frame in the layout for effectType, subtracting viewX from the world x for
     * every type that places itself by the rectangle.
     */
    public final void drawEffect(Graphics g, short viewX) {
        byte i;
        switch (this.effectType) {
            case (byte) 1:
            case (byte) 2:
            case (byte) 5:
                // Types 1, 2 and 5 ignore the rectangle and viewX and draw three copies at fixed
                // screen positions.
                super.paint(g, (short) 44, (short) 100);
                super.paint(g, (short) 95, (short) 120);
                super.paint(g, (short) 147, (short) 140);
                return;
            case (byte) 3:
                // Each frame slides the three copies 30 pixels right, and the middle copy is also
                // offset by the rectangle's width. Example: frameIndex 1 with x 100, w 20 and
                // viewX 0 draws at x 130, 150 and 130.
                i = this.frameIndex;
                super.paint(g, (short) ((this.bounds.x + (i * 30)) - viewX), (short) 90);
                super.paint(g, (short) (((this.bounds.x + this.bounds.w) + (i * 30)) - viewX), (short) 120);
                super.paint(g, (short) ((this.bounds.x + (i * 30)) - viewX), (short) 150);
                return;
            case (byte) 4:
                // Same layout as type 3 with a 20-pixel step per frame.
                i = this.frameIndex;
                super.paint(g, (short) ((this.bounds.x + (i * 20)) - viewX), (short) 90);
                super.paint(g, (short) (((this.bounds.x + this.bounds.w) + (i * 20)) - viewX), (short) 120);
                super.paint(g, (short) ((this.bounds.x + (i * 20)) - viewX), (short) 150);
                return;
            case (byte) 6:
                // The strip travels 40 pixels per frame from the rectangle's x: rightward when
                // mirrored, leftward otherwise.
                i = this.frameIndex;
                if (this.bounds.w > (short) 0) {
                    // A positive width draws mirrored, any other width unmirrored.
                    this.flags = DirectGraphics.FLIP_HORIZONTAL;
                    super.paint(g, (short) ((this.bounds.x + (i * 40)) - viewX), this.bounds.y);
                    return;
                }
                this.flags = 0;
                super.paint(g, (short) ((this.bounds.x - (i * 40)) - viewX), this.bounds.y);
                return;
            case (byte) 7:
                i = this.frameIndex;
                // Spreads the frames across the rectangle, each frame moving w/8 pixels; a
                // 160-wide rectangle steps 20 pixels per frame.
                super.paint(g, (short) ((this.bounds.x - viewX) + (i * (this.bounds.w / 8))), this.bounds.y);
                return;
            case (byte) 8:
                super.paint(g, (short) (this.bounds.x - viewX), this.bounds.y);
                return;
            case (byte) 9:
                i = this.frameIndex;
                // Works like type 6 with a 10-pixel step, drawn 10 pixels left and 11 pixels up.
                // The mirrored side also adds GameData.widthTable[2].
                if (this.bounds.w > (short) 0) {
                    this.flags = DirectGraphics.FLIP_HORIZONTAL;
                    super.paint(g, (short) ((((this.bounds.x + GameData.widthTable[2]) + (i * 10)) - viewX) - 10), (short) (this.bounds.y - 11));
                    return;
                }
                this.flags = 0;
                super.paint(g, (short) (((this.bounds.x - (i * 10)) - viewX) - 10), (short) (this.bounds.y - 11));
                return;
            case (byte) 10:
                for (i = (byte) 0; i < (byte) 6; i++) {
                    // Only points above the rectangle's top edge are drawn, so points that have
                    // not started (0) or have just wrapped (1) stay hidden.
                    if (this.points[i][1] < (byte) 0) {
                        super.paint(g, (short) ((this.bounds.x + this.points[i][0]) - viewX), (short) (this.bounds.y + this.points[i][1]));
                    }
                }
                return;
            default:
                return;
        }
    }
}
