/*
 * Models one creature as a small state machine that the game ticks with update and paints with
 * draw. The state picks the animation slot: state n uses anim[n-1] for states 1 to 5, and anim[5]
 * for state 9. States 6 to 8 show the first frame of anim[0], state 10 shows a still image, and
 * state 0 shows nothing. applyDamage, evolve, setMoveFlags and setComboLength change health, kind,
 * facing and combo length from outside, and setState filters which transitions may happen.
 * Whenever kind changes, freeAnim and then initAnim must run so the slots match the new kind.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

public final class Creature
{
    public Sprite[] anim;                 // animations: anim[0..4] for states 1..5, anim[5] for state 9
    /**
     * World position in unscaled units, kept within x 0..160 and y 0..55 by moveByInput and the
     * slide in update; draw doubles it for the screen.
     */
    public Rect     position      = new Rect((short) 0 , (short) 0);   // position
    public int      eFlags;               // draw flags (FLIP_HORIZONTAL = mirrored)
    /**
     * maxHealth is read from GameData.healthTable by evolve and is split into stage-sized segments
     * by drawHealthBar.
     */
    public short    health,
                    maxHealth;
    public byte     moveFlags,                  // direction flags: 1 left, 2 right, 4 up, 8 down
                    state;                // current state
    /**
     * Paces walking in update: kind 0 moves every tick, other kinds every second tick.
     */
    private byte    moveTick = 0;
    /**
     * In state 10, 1 or 2 selects the still image; a negative value marks a pending
     * GameData.itemsOnGround increment that setState makes once.
     */
    public byte     variant = 0;
    /**
     * Combo length for kind 0 attacks, 1 to 3; update resets it to 1 when a longer combo ends.
     */
    public byte 	count = 1;
	/**
	 * Set by applyDamage; the slide in state 4 moves against this direction.
	 */
	public boolean 	facingRight = true;
	/**
	 * -1 while the state 4 animation plays, 0 once it has ended and the single 4-unit shift is
	 * pending.
	 */
	public byte 	slideStep=-1;
	/**
	 * Holds attack frame 3 for one extra tick when the combo goes on past the first hit.
	 */
	public byte 	attackTick=0;
    public byte     kind;                 // creature type

    /**
     * Leaves kind and state at 0 and loads no animations, so a later kind change must load the
     * slots before the creature is drawn in another state.
     */
    public Creature() {
        this.anim   = new Sprite[6];
        this.moveFlags    = 0;
        this.eFlags = 0;
        this.health = 0;
        this.maxHealth = 0;
    }

    public Creature(byte type) {
        this.anim   = new Sprite[6];
        this.moveFlags    = 0;
        this.eFlags = 0;
        this.kind   = type;
        this.health = 0;
        this.maxHealth = 0;
        
        // Kinds 0 and 6 start in state 6. Other kinds stay in state 0, because setState(0) returns
        // at once when the state is still its default 0.
        if(this.kind != 0 && this.kind != 6)
        {
        	this.setState((byte)0);
        }
        else
        {
        	this.setState((byte)6);
        }
        // Runs after setState, so the setState reset finds empty slots; on a fresh array freeAnim
        // has nothing to release.
        this.freeAnim();
        this.initAnim();
    }

    public final void attack(byte stage, byte opponent, boolean isHit)
    {
    	// Forwards the hit with a damage multiplier of 1; stage is not used.
    	this.applyDamage(opponent, isHit, (byte) 1);
    }

    public final void applyDamage(byte attacker, boolean dir, int damageType)
    {
        // States 5, 10 and 0 ignore hits.
        if(state == 5 || state == 10 || state == 0)
        {
            return;
        }

        int lo = GameData.minDamage[attacker][kind];
        int hi  = GameData.maxDamage [attacker][kind];

        // Adds GameData.randomBelow(hi - lo + 1) to the minimum damage. Example: min 3 and max 7
        // pass 5.
        lo += GameData.randomBelow(hi - lo + 1);

        // damageType scales the damage; attack always passes 1.
        health -= lo * damageType;

        facingRight = dir;

        // A hit turns a creature of non-zero kind to face dir. Moving right sets the horizontal
        // flip for these kinds.
        if (kind != 0)
        {
            if (dir)
            {
                setMoveFlags((byte) 2);
            }
            else
            {
                setMoveFlags((byte) 1);
            }
        }
        if (health <= 0)
        {
        	// If units[0] dies while it holds another kind, it first reverts to kind 0 and reloads
        	// its slots, so the death animation is the kind 0 one.
        	if(kind != 0 && GameData.game.units[0] == this)
        	{
	        	kind = 0;
	        	this.freeAnim();
	        	this.initAnim();
        	}
            this.setState((byte) 5);
        }
    }

    /**
     * Switches type and rescales hp to the new maximum. stage is 1-based. Example: hp 50, old-type
     * parameter 100, new maxHealth 200 gives hp 100.
     */
    public final void evolve(byte newType, byte stage)
    {
        if(this.kind == newType)
        {
            return;
        }
        // maxHealth is set before the ratio is computed, and kind changes only after the old-kind
        // lookup. The product is computed as an int, so two shorts cannot overflow it.
        this.maxHealth = GameData.healthTable[stage - 1][newType];
        int tmp         = this.health * this.maxHealth;
        int tmp2        = GameData.healthTable[stage - 1][this.kind];
        this.health = (short)(tmp / tmp2);
        this.kind = newType;
        this.freeAnim();
        this.initAnim();
    }

    public final void setMoveFlags(byte flags)
    {
        // vertical moves keep the current horizontal facing
        if (flags == 4 || flags == 8)
        {
            // Example: moveFlags 1 and flags 4 give 5, up while facing left; with no left bit the
            // result is 4 | 2 = 6.
            if ((this.moveFlags & 1) != 0)
            {
                this.moveFlags = (byte) (flags | 1);
            }
            else
            {
                this.moveFlags = (byte) (flags | 2);
            }
        }
        else
        {
            this.moveFlags = flags;
        }

        boolean left = (this.moveFlags & 1) != 0;
        boolean right = (this.moveFlags & 2) != 0;

        // Kind 0 is mirrored when facing left and every other kind when facing right.
        if ((this.kind == 0 && left) || (this.kind != 0 && right))
        {
        	this.eFlags = DirectGraphics.FLIP_HORIZONTAL;
        }
        else
        {
        	this.eFlags = 0;
        }
    }

    public final void setState(byte actType)
    {
        if (state == actType)
        {
            return;
        }
        // A creature in state 9 cannot be sent back to state 5, and neither state 5 nor state 9
        // can be sent to state 7.
        if (state == 9 && actType == 5)
        {
            return;
        }
        if ((state == 5 || state == 9) && actType == 7)
        {
            return;
        }
        // Kind 6 accepts only state 6.
        if(kind == 6)
        {
        	if(actType != 6)
        	{
        		return;
        	}
        }
        state = actType;
        
        byte s;
        // Only slots 0..4 are reset here, so anim[5] for state 9 keeps its frame position.
        if((s = (byte) (state - 1)) >= 0 && s <= 4 && anim[s] != null)
        {
            anim[s].reset();
        }

        // A negative variant advances GameData.itemsOnGround once; its sign is flipped, so later
        // entries do not advance it again.
        if(state == 10 && variant < 0)
        {
          variant = (byte) -variant;
          GameData.itemsOnGround++;
        }
    }

    public final void setComboLength(byte sel)
    {
        // Only kind 0 in its attack state accepts a new length, and only values 1 to 3; anything
        // else is ignored. update ends the combo after frame 3 for length 1 and after frame 6 for
        // length 2, and length 3 plays every frame.
        if (kind == 0 && state == 2)
        {
        	if(sel <= 3 && sel >= 1)
        	{
        		count = sel;
        	}
        }
    }

    public final byte getAttackTier()
    {
        if (kind != 0 || state != 2)
        {
            return -1;
        }
        byte frame;
        
        // The attack frames form groups of hits: frames 0 to 3 are tier 1, frames 4 to 6 tier 2,
        // frames 7 to 9 tier 3, and anything later gives -1.
        if((frame = anim[1].frameIndex) <= 3)
        {
            return 1;
        }
        else if (frame <= 6)
        {
            return 2;
        }
        else if (frame <= 9)
        {
            return 3;
        }
        else
        {
            return -1;
        }
    }

    private void initAnim()
    {
        // Each slot i holds the animation for state i + 1, and every kind except 6 shares
        // images[48] for state 9. Kinds 1 to 4 have no state 3 slot, and draw and update handle
        // that state with anim[0].
        switch (this.kind) {
            case 0: {
                anim[0] = new Sprite((byte) 1);
                anim[0].loadFrames(GameData.images[1], (byte) 4);

                anim[1] = new Sprite();  // attack
                anim[1].loadFrames(GameData.images[2], (byte) 10);

                anim[2] = new Sprite();
                anim[2].loadFrames(GameData.images[3], (byte) 6);

                anim[3] = new Sprite();
                anim[3].loadFrames(GameData.images[4], (byte) 2);

                anim[4] = new Sprite();  // death
                anim[4].loadFrames(GameData.images[5], (byte) 6);

                anim[5] = new Sprite((byte) 9);
                anim[5].loadFrames(GameData.images[48], (byte) 4);
                break;
            }
            case 1: {
                anim[0] = new Sprite((byte) 1);
                anim[0].loadFrames(GameData.images[6], (byte) 4);

                anim[1] = new Sprite();
                anim[1].loadFrames(GameData.images[7], (byte) 4);

                anim[2] = null;

                anim[3] = new Sprite();
                anim[3].loadFrames(GameData.images[9], (byte) 4);

                anim[4] = new Sprite();
                anim[4].loadFrames(GameData.images[10], (byte) 4);

                anim[5] = new Sprite((byte) 9);
                anim[5].loadFrames(GameData.images[48], (byte) 4);
                break;
            }
            case 2: {
                anim[0] = new Sprite((byte) 1);
                anim[0].loadFrames(GameData.images[11], (byte) 4);

                anim[1] = new Sprite();
                anim[1].loadFrames(GameData.images[12], (byte) 5);

                anim[2] = null;

                anim[3] = new Sprite();
                anim[3].loadFrames(GameData.images[14], (byte) 4);

                anim[4] = new Sprite();
                anim[4].loadFrames(GameData.images[15], (byte) 5);

                anim[5] = new Sprite((byte) 9);
                anim[5].loadFrames(GameData.images[48], (byte) 4);
                break;
            }
            case 3: {
                anim[0] = new Sprite((byte) 1);
                anim[0].loadFrames(GameData.images[16], (byte) 4);

                anim[1] = new Sprite();
                anim[1].loadFrames(GameData.images[17], (byte) 5);

                anim[2] = null;

                anim[3] = new Sprite();
                anim[3].loadFrames(GameData.images[19], (byte) 4);

                anim[4] = new Sprite();
                anim[4].loadFrames(GameData.images[20], (byte) 6);

                anim[5] = new Sprite((byte) 9);
                anim[5].loadFrames(GameData.images[48], (byte) 4);
                break;
            }
            case 4: {
                anim[0] = new Sprite((byte) 1);
                anim[0].loadFrames(GameData.images[21], (byte) 4);

                anim[1] = new Sprite();
                anim[1].loadFrames(GameData.images[22], (byte) 4);

                anim[2] = null;

                anim[3] = new Sprite();
                anim[3].loadFrames(GameData.images[24], (byte) 4);

                anim[4] = new Sprite();
                anim[4].loadFrames(GameData.images[25], (byte) 8);

                anim[5] = new Sprite((byte) 9);
                anim[5].loadFrames(GameData.images[48], (byte) 4);
                break;
            }
            case 5: {
                anim[0] = new Sprite((byte) 1);
                anim[0].loadFrames(GameData.images[26], (byte) 4);

                anim[1] = new Sprite();
                anim[1].loadFrames(GameData.images[27], (byte) 5);

                anim[2] = new Sprite();
                anim[2].loadFrames(GameData.images[28], (byte) 6);

                anim[3] = new Sprite();
                anim[3].loadFrames(GameData.images[29], (byte) 4);

                anim[4] = new Sprite();
                anim[4].loadFrames(GameData.images[30], (byte) 7);

                anim[5] = new Sprite((byte) 9);
                anim[5].loadFrames(GameData.images[48], (byte) 4);
                break;
            }
            case 6:
            {
            	anim[0] = new Sprite((byte) 1);
            	// Kind 6 has only one single-frame image.
            	anim[0].loadFrames(GameScreen.loadImage("/nvhai.png"), (byte) 1);
            	break;
            }
            default:
            	break;
        }
    }

    private void freeAnim()
    {
        // The loop releases slots 0 to 4 only; slot 5 is left alone here and replaced directly by
        // initAnim.
        for (byte i = 0; i < 5; i++)
        {
            if (anim[i] != null)
            {
                anim[i].release();
                anim[i] = null;
            }
        }
    }

    public final void draw(Graphics g, short offsetX, boolean drawHp)
    {
        // World coordinates are doubled, shifted by the scroll offset and moved down 66. Example:
        // position.x 10, offsetX 5 gives dx 15.
        short dx = (short) (position.x * 2 - offsetX);
        short dy = (short) (position.y * 2 + 66);
        // idx is state - 1 and is used only by the cases whose slot exists.
        byte idx = (byte) (state - 1);

        switch (state) {

            case 0:
                return;

            case 3:
                // Kind 0 plays its own state 3 slot. Other kinds show the first frame of anim[0]
                // on every draw, without a health bar.
                if(kind == 0)
                {
                    this.anim[idx].flags = eFlags;
                    this.anim[idx].paint(g, dx, dy);
                    return;
                }
                this.anim[0].reset();
                this.anim[0].flags = eFlags;
                this.anim[0].paint(g, dx, dy);
                return;

            case 6:
            case 7:
            case 8:
                // States 6 to 8 reset anim[0] each frame, so the idle pose is a still first frame,
                // with the health bar drawn over it.
                if(this.anim[0] != null)
                {
                    this.anim[0].reset();
                }
                this.anim[0].flags = eFlags;
                this.anim[0].paint(g, dx, dy);
                if (drawHp) drawHealthBar(g, offsetX);
                break;

            case 9:
                // State 9 draws no health bar.
                this.anim[5].flags = eFlags;
                this.anim[5].paint(g, dx, dy);
                break;

            case 10:
            	// Finished creatures show a still image chosen by variant 1 or 2; any other
            	// value draws nothing. The clip spans the image height above dy because the image
            	// is anchored bottom-left.
            	if(this.variant == 1)
            	{
                    g.setClip(dx, dy - 33, 34, 33);
                    g.drawImage(GameData.images[47], dx, dy, Graphics.BOTTOM | Graphics.LEFT);
                    break;
            	}
            	if(this.variant == 2)
            	{
                    g.setClip(dx, dy - 31, 36, 31);
                    g.drawImage(GameData.images[46], dx, dy, Graphics.BOTTOM | Graphics.LEFT);
                    break;
            	}
            	break;

            // States 1, 2, 4 and 5 play their own slot and can show the health bar.
            default:
                this.anim[idx].flags = eFlags;
                this.anim[idx].paint(g, dx, dy);
                if (drawHp) drawHealthBar(g, offsetX);
                break;
        }
    }

    /**
     * hp is split into stage segments of maxHealth / stage each. fill counts full segments and remW is
     * the width of the partial one. Example: maxHealth 300, stage 3, hp 250 give fill 2 and remW 50 *
     * 31 / 100 = 15.
     */
    private void drawHealthBar(Graphics g, short offsetX)
    {
        // A negative health draws no bar; 0 still draws the black base.
        if (health < 0) return;
 
        int barW   = 31;
        int dx     = position.x * 2 - offsetX;
        // The bar sits heightTable[kind] + 5 pixels above the creature's screen base line.
        int dy     = position.y * 2 + 66 - GameData.heightTable[kind] - 5;
        int fill   = health / (maxHealth / GameData.game.stage);
        int remW   = (health % (maxHealth / GameData.game.stage)) * barW / (maxHealth / GameData.game.stage);

        // The clip is reset to the full 176 by 208 area, so a narrower clip left by earlier
        // painting cannot cut off the bar.
        g.setClip(0, 0, 176, 208);
        g.setColor(0, 0, 0);
        // Layers are drawn in order: a black base, then the full width in the colour of the last
        // completed segment, then the partial width in the next colour. At full health, 300 of 300
        // with stage 3, fill is 3 and remW is 0, so only palette[2] shows.
        g.fillRect(dx, dy, barW, 1);

        if (fill > 0) {
            g.setColor(GameData.palette[fill - 1][0],
                       GameData.palette[fill - 1][1],
                       GameData.palette[fill - 1][2]);
            g.fillRect(dx, dy, barW, 1);

            if (remW != 0) {
                g.setColor(GameData.palette[fill][0],
                           GameData.palette[fill][1],
                           GameData.palette[fill][2]);
                g.fillRect(dx, dy, remW, 1);
            }
        } else if (fill == 0) {
            g.setColor(GameData.palette[fill][0],
                       GameData.palette[fill][1],
                       GameData.palette[fill][2]);
            g.fillRect(dx, dy, remW, 1);
        }
    }

    /**
     * Restarts the animation of the current state, provided its slot is loaded.
     */
    public final void updateCurrentSlot()
    {
        if (this.anim != null && this.anim[this.state - 1] != null)
        {
            this.anim[this.state - 1].reset();
        }
    }

    private void moveByInput()
    {
        // Movement happens only while walking (state 1).
        if (this.state != 1) return;
        
        // Only one axis moves per step, with priority up, down, left, right. Example: moveFlags 5
        // (up and left) moves only up.
        if((moveFlags & 4) != 0)
        {
        	position.y --;
        }
        else if((moveFlags & 8) != 0)
        {
        	position.y ++;
        }
        else if((moveFlags & 1) != 0)
        {
        	position.x --;
        }
        else if((moveFlags & 2) != 0)
        {
        	position.x ++;
        }
        
        if (position.y > 55)
        {
        	position.y = 55;
        }
        if (position.y < 0)
        {
        	position.y = 0;
        }
        if (position.x > 160)
        {
        	position.x = 160;
        }
        if (position.x < 0)
        {
        	position.x = 0;
        }		
    }

    public final boolean isReadyToFire()
    {
        // True only while a kind 2 attack shows frame 1; update advances the frames, so callers
        // poll this once per tick.
        if (this.kind == 2 && this.state == 2 &&
            this.anim[this.state - 1] != null &&
            this.anim[this.state - 1].frameIndex == 1) {
            return true;
        }
        return false;
    }

    /**
     * Advances one tick. It returns true while idle, while walking, or on the tick an action ends
     * and the creature moves to its next state. It returns false while an action is still playing,
     * and in states 7 and 10.
     */
    public final boolean update()
    {
        byte animIdx = (byte) (this.state - 1);
        boolean atMax;

        if (this.state == 6 || this.state == 0 || this.state == 8)
        {
            return true;
        }
        if (this.state == 5)
        {
            // Once the death animation ends, kind 0 goes straight to state 10, and other kinds
            // play state 9 first.
            atMax = this.anim[animIdx].nextFrame();
            if (atMax)
            {
            	if(this.kind == 0)
            	{
            		setState((byte) 10);
            	}
            	else
            	{
            		setState((byte) 9);
            	}
                return true;
            }
        }
        else if (this.state == 3)
        {
            // Kinds other than 0 leave state 3 at once.
            if(this.kind != 0)
            {
            	setState((byte) 6);
            	return true;
            }
            atMax = this.anim[animIdx].nextFrame();
            if (atMax)
            {
            	setState((byte) 6);
                return true;
            }
        }
        else if (this.state == 2)
        {
            if(this.kind == 0)
            {
                // the combo can stop after the first or second hit, depending on count
                if(this.anim[animIdx].frameIndex == 3)
                {
                    // With count 1 the combo ends at frame 3. Otherwise attackTick lets frame 3
                    // stay one more tick: 0 becomes 1 without advancing, then 1 > 0 resets it and
                    // moves on.
                    if(count == 1)
                    {
                        setState((byte) 6);
                        return true;
                    }
                    else if(attackTick++ > 0)
                    {
                        attackTick = 0;
                        this.anim[animIdx].nextFrame();
                    }
                }
                else if(this.anim[animIdx].frameIndex == 6)
                {
                    if(count == 2)
                    {
                        setState((byte) 6);
                        count = 1;
                        return true;
                    }
                    this.anim[animIdx].nextFrame();
                }
                else
                {
                    atMax = this.anim[animIdx].nextFrame();
                    if(atMax)
                    {
                        setState((byte) 6);
                        count = 1;
                        return true;
                    }
                }
            }
            else
            {
                atMax = this.anim[animIdx].nextFrame();
                if (atMax)
                {
                    setState((byte) 6);
                    return true;
                }
            }
        }
        else if (this.state == 4)
        {
            // The first phase plays the slot to its end; the second phase shifts the creature once
            // by 4 units and returns to state 6 on that same tick.
            if(slideStep==-1)
            {
                atMax = this.anim[animIdx].nextFrame();
                if(atMax)
                {
                  slideStep = 0;
                }
                return false;
            }
            slideStep++;        
            // Example: x 2 with facingRight true gives -2, which is then clamped to 0.
            if(facingRight)
            {
            	this.position.x -= 4;
            }
            else
            {
            	this.position.x += 4;
            }
            if(this.position.x > 160)
            {
            	this.position.x = 160;
            }
            else if(this.position.x < 0)
            {
            	this.position.x = 0;
            }
            if(slideStep>=1)
            {
            	slideStep = -1;
            	setState((byte) 6);
            	return true;
            }
        }
        else if (this.state == 9)
        {
            // State 9 uses anim[5] and ends in state 10.
            atMax = this.anim[5].nextFrame();
            if (atMax)
            {
                setState((byte) 10);
                return true;
            }
        }
        else if(this.state == 1)
        {
            // The walk animation advances every tick, whether or not the creature moves.
            this.anim[animIdx].nextFrame();
            if(this.kind == 0)
            {
                // Kind 0 moves on every tick, since moveTick is reset to 0 each time. Other kinds
                // move on every second tick: 0 fails the test and becomes 1, then 1 passes and is
                // reset.
                if(moveTick++ >= 0)
                {
                    moveTick = 0;
                    moveByInput();
                }
            }
            else
            {
                if(moveTick++ > 0)
                {
                    moveTick = 0;
                    moveByInput();
                }
            }
            return true;
        }
        return false;
    }
}
