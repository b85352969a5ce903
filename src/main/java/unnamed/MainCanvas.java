/*
 * Runs a game on a Nokia full-screen canvas. A single thread updates the current screen about
 * every 50 ms and then repaints it. Screens live in two slots. The menu (GameScene) and the game
 * (GameScreen) replace each other when the current screen's update returns true, and help or about
 * text is shown as a separate ReturnForm. A switch asked for during a frame is parked in
 * pendingScreen and done later by the run loop, while busy and switching keep paint, keys and
 * updates off a screen being replaced. The sound option and saved progress are kept in record
 * stores.
 */
package unnamed;

import Engine.MyMidlet;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends FullCanvas implements Runnable
{
    public MIDlet midlet;
    /**
     * While false, the run loop skips updates but keeps ticking; hideNotify and the about choice
     * clear it and showNotify sets it again.
     */
    public boolean running = true;
    /**
     * The key currently held, or 0; a new press is ignored until keyReleased clears it, so only
     * one key is tracked at a time.
     */
    public int keyCode = 0;
    /**
     * Set by hideNotify; paint then shows the hint box instead of the screen, and only a release
     * of the right soft key (-7) clears it.
     */
    public boolean paused = false;
    /**
     * Two slots, enough for the outgoing and the incoming screen during a switch; each screen's
     * slot field is its index here.
     */
    private Actor[] screens = new Actor[2];
    private Actor currentScreen = null;
    /**
     * Slot of a switch asked for while a frame was running, or -1 when none; paint draws nothing
     * while it is set.
     */
    private byte pendingScreen = -1;
    /**
     * True while the run loop is inside a frame's update and paint; switchScreen then only records
     * pendingScreen.
     */
    private boolean switching = false;
    /**
     * True during switchScreen's body; keys, paint and frames are skipped while it is set, and a
     * second switch returns at once.
     */
    private boolean busy = false;
    /**
     * Counts frames so that System.gc runs every second frame.
     */
    private byte gcCounter = 0;
    private Thread thread;
    public GameScreen gameScreen;
    public GameScene menuScreen;
    public ReturnForm helpScreen;
    /**
     * Filled by loadProgress and passed to GameScreen.enter; these starting values are used when
     * no saved record exists.
     */
    public byte savedStage = 1;
    public byte savedLives = 3;
    public byte savedRage = 1;
    public int savedScore = 0;
    public static Font hintFont = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_MEDIUM);
    public static final Font textFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);

    /**
     * Creates the menu screen with true, puts it in slot 0 and makes it current directly, since no
     * frame is running yet, then restores the sound option; the thread starts only when start is
     * called.
     */
    public MainCanvas(MyMidlet myMIDlet)
    {
        for (byte id = 0; id < this.screens.length; ++id)
            this.screens[id] = null;

        this.midlet = myMIDlet;
        this.menuScreen = new GameScene(this,true);
        this.addScreen(this.menuScreen);
        this.switchScreen(this.menuScreen.slot);
        loadOptions();
    }

    /**
     * Puts the screen in the first free slot and records that index in its slot; when both slots
     * are taken the exception is swallowed and the screen gets no slot.
     */
    private void addScreen(Actor screen)
    {
        byte i;
        try
        {
            for (i = 0; i < this.screens.length; ++i)
            {
                if (this.screens[i] == null)
                {
                    this.screens[i] = screen;
                    this.screens[i].slot = i;
                    break;
                }
            }

            if (i >= this.screens.length)
                throw new IllegalArgumentException("Index Error " + i);
        }
        catch (Exception exception) {}
    }

    /**
     * Destroys the screen in the given slot and frees that slot for the next addScreen.
     */
    private void removeScreen(byte id)
    {
        try
        {
            if (id > this.screens.length) return;

            if (this.screens[id] != null)
            {
                this.screens[id].destroy();
                this.screens[id] = null;
                System.gc();
            }
        }
        catch (Exception e) {}
    }

    /**
     * Makes the screen in slot id current, destroying the old one and clearing gameAction on both
     * so no key state carries over; switching to the slot that is already current is refused.
     */
    private void switchScreen(byte id)
    {

        try
        {
            if (this.busy) return;

            if (this.switching)
            {
                // a frame is in progress: the switch is done by the run loop afterwards
                this.pendingScreen = id;
                return;
            }
            else
            {
                this.busy = true;

                if (this.currentScreen != null)
                {
                    if (id == this.currentScreen.slot)
                        throw new IllegalStateException("UI's ID is oneself");

                    this.currentScreen.destroy();
                    this.currentScreen.gameAction = 0;
                }
                this.currentScreen = this.screens[id];
                this.currentScreen.gameAction = 0;
                this.pendingScreen = -1;
                this.busy = false;
            }
        }
        catch (Exception e) {}
        System.gc();
    }

    /**
     * Loops until stop sets thread to null, which is checked once per pass.
     */
    public final void run()
    {
        try
        {
            long deltaTime = 0L;

            while (this.thread != null)
            {
                deltaTime = System.currentTimeMillis();

                if (this.running)
                {
                    boolean isRunning = true;

                    // No frame runs while there is no screen or a switch is under way.
                    if (this.currentScreen == null || this.busy || this.switching)
                        isRunning = false;

                    // A parked switch is done here, outside the frame, and this pass does no
                    // update, so the new screen starts on the next pass.
                    if (isRunning & this.pendingScreen != -1)
                    {
                        this.switchScreen(this.pendingScreen);
                        isRunning = false;
                    }

                    if (isRunning)
                    {
                        // Marks the frame so that a switch asked for by updateScreens is parked in
                        // pendingScreen instead of replacing the screen mid-update.
                        this.switching = true;

                        if (!this.paused)
                        {
                            this.updateScreens();
                            this.repaint();
                            // serviceRepaints makes paint finish before the frame ends, so drawing
                            // and the next update do not overlap.
                            this.serviceRepaints();
                        }
                        this.switching = false;
                        ++this.gcCounter;

                        if (this.gcCounter > 1)
                        {
                            System.gc();
                            this.gcCounter = 0;
                        }
                    }
                }
                deltaTime = System.currentTimeMillis() - deltaTime;

                // about 50 ms per frame, sleeping at least 5 ms
                if (deltaTime < 50L)
                {
                    // A 30 ms frame sleeps 20 ms, a 47 ms frame sleeps 5 ms instead of 3, and a 60
                    // ms frame does not sleep at all.
                    int sleepTime = 50 - (int) deltaTime;

                    if (sleepTime < 5)
                        sleepTime = 5;

                    Thread.sleep(sleepTime);
                }
            }
        }
        catch (Exception e) {}
    }

    public final void start()
    {
        this.thread = new Thread(this);
        this.thread.start();
    }

    /**
     * Only clears thread; the run loop sees this at its next check, so the thread may still finish
     * the pass it is in.
     */
    public final void stop()
    {
        this.thread = null;
    }

    public final void paint(Graphics g)
    {
        if (this.paused)
        {
            // Sets a full-screen clip, since earlier drawing may have left a smaller one; the box
            // is centred on a 176 by 208 screen, so a 100 px wide message gets x = 38.
            g.setClip(0,0,176,208);
            String msg = "按右软键继续";
            int width = hintFont.stringWidth(msg);
            int x = (176 - width) / 2;
            int y = (208 - hintFont.getHeight()) / 2;
            g.setColor(0);
            g.fillRect(x - 2,y - 2,width + 4,hintFont.getHeight() + 4);
            g.setColor(16777215);
            // drawRect covers width+1 by height+1 pixels, so width+3 puts the border on the edge
            // of the filled box, which is width+4 wide.
            g.drawRect(x - 2,y - 2,width + 3,hintFont.getHeight() + 3);
            g.drawString(msg,x,y,Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            if (this.currentScreen == null) return;

            try
            {
                // Nothing is drawn while a switch is parked or running, so a screen that was
                // already destroyed is not painted.
                if (this.pendingScreen == -1 && !this.busy)
                    this.currentScreen.draw(g);
            }
            catch (Exception e) {}
        }
    }

    public final void keyPressed(int keyCode)
    {
        if (this.paused) return;

        try
        {
            if (this.keyCode != 0) return;

            if(this.currentScreen == null || this.busy) return;

            // gameAction is set before onKeyPressed so that the screen can read the mapped action
            // inside its handler.
            this.keyCode = keyCode;
            this.currentScreen.gameAction = this.getGameAction(keyCode);
            this.currentScreen.onKeyPressed(keyCode);
        }
        catch (Exception e) {}
    }

    public final void keyReleased(int keyCode)
    {
        if (this.paused)
        {
            // right soft key resumes from the pause message
            if (keyCode == -7)
                this.paused = false;
        }
        else
        {
            try
            {
                if(this.currentScreen == null || this.busy) return;

                // Clearing keyCode lets the next press through.
                this.keyCode = 0;
                this.currentScreen.gameAction = this.getGameAction(keyCode);
                this.currentScreen.onKeyReleased(keyCode);
            }
            catch (Exception e) {}
        }
    }

    /**
     * Reads one boolean, the sound paused flag, from the first record of "Tongling_opt". With no
     * record the sound state stays as it is, and any failure, such as a record too short to read,
     * unpauses the sound.
     */
    private static void loadOptions()
    {
        try
        {
            byte[] bs = null;
            RecordStore rs = RecordStore.openRecordStore("Tongling_opt",true);
            RecordEnumeration re = rs.enumerateRecords(null,null,true);
            ByteArrayInputStream byteInput;
            DataInputStream dataInput;

            if (re.hasNextElement()) bs = rs.getRecord(re.nextRecordId());

            rs.closeRecordStore();

            if (bs != null)
            {
                byteInput = new ByteArrayInputStream(bs);
                dataInput = new DataInputStream(byteInput);
                SoundManager.getInstance().setPaused(dataInput.readBoolean());
            }
        }
        catch (Exception e) {SoundManager.getInstance().setPaused(false);}

    }

    /**
     * Writes the sound paused flag as one byte. It overwrites the first record, or adds a record
     * when the store is empty, so repeated saves reuse the first record rather than adding more.
     */
    public static void saveOptions()
    {
        try
        {
            ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
            DataOutputStream dataOutput = new DataOutputStream(byteOutput);
            dataOutput.writeBoolean(SoundManager.getInstance().paused);
            dataOutput.flush();
            byte[] bs = byteOutput.toByteArray();
            dataOutput.close();
            byteOutput.close();
            RecordStore rs = RecordStore.openRecordStore("Tongling_opt",true);
            RecordEnumeration re;

            if (rs.getNumRecords() == 0)
                rs.addRecord(bs,0,bs.length);
            else if ((re = rs.enumerateRecords(null,null,true)).hasNextElement())
                rs.setRecord(re.nextRecordId(),bs,0,bs.length);
            else
                rs.addRecord(bs,0,bs.length);

            rs.closeRecordStore();
            System.gc();
        }
        catch (Exception e) {System.out.println("in saveOption" + e);}
    }

    /**
     * Reads savedStage, savedLives and savedRage as bytes and savedScore as an int, 7 bytes in
     * all, from the first record of "Tongling"; with no record the fields keep their values.
     */
    private void loadProgress()
    {
        try
        {
            byte[] bs = null;
            RecordStore rs = RecordStore.openRecordStore("Tongling",true);
            RecordEnumeration re;

            if ((re = rs.enumerateRecords(null,null,false)).hasNextElement())
                bs = rs.getRecord(re.nextRecordId());

            rs.closeRecordStore();

            if (bs != null)
            {
                ByteArrayInputStream byteInput = new ByteArrayInputStream(bs);
                DataInputStream dataInput = new DataInputStream(byteInput);
                this.savedStage = dataInput.readByte();
                this.savedLives = dataInput.readByte();
                this.savedRage = dataInput.readByte();
                this.savedScore = dataInput.readInt();
                dataInput.close();
                byteInput.close();
            }
        }
        catch (Exception e) {}
    }

    /**
     * Runs one frame of the current screen. When its update returns true the screen is done, and
     * the menu's lastChoice or the game's exitCode picks what comes next. Switches asked for here
     * are parked, since switching is set during the frame, and run performs them on a later pass.
     */
    private void updateScreens()
    {
        try
        {
            if (this.keyCode != 0)
                this.keyPressed(this.keyCode);

            if (this.currentScreen.update())
            {
                if (this.menuScreen != null)
                {
                    // Choices -2 and 6 leave the switch and reach notifyDestroyed, 6 after
                    // stopping sound 0; 0 and 1 start a game, 1 after loading progress; 2 and 5
                    // show a text form; any other value changes nothing.
                    switch (this.menuScreen.lastChoice)
                    {
                        case -2:
                            break;
                        case 0:
                            // addScreen must come first because it assigns the slot that
                            // switchScreen uses.
                            this.gameScreen = new GameScreen(this);
                            this.addScreen(this.gameScreen);
                            this.switchScreen(this.gameScreen.slot);
                            // The menu is destroyed and its slot freed now, although it stays
                            // current until the parked switch runs; paint draws nothing in the
                            // meantime.
                            this.removeScreen(this.menuScreen.slot);
                            this.menuScreen = null;
                            System.gc();
                            return;
                        case 1:
                            this.gameScreen = new GameScreen(this);
                            // The saved progress is applied to the new game before it is shown.
                            this.loadProgress();
                            this.gameScreen.enter(this.savedStage,this.savedLives,this.savedRage,this.savedScore);
                            this.addScreen(this.gameScreen);
                            this.switchScreen(this.gameScreen.slot);
                            this.removeScreen(this.menuScreen.slot);
                            this.menuScreen = null;
                            System.gc();
                            return;
                        case 2:
                            // The form is given the midlet and this canvas and replaces the canvas
                            // on the display; the menu is then set to state 5.
                            this.helpScreen = new ReturnForm("帮助",GameData.helpText);
                            this.helpScreen.midlet = this.midlet;
                            this.helpScreen.returnScreen = this;
                            Display.getDisplay(this.midlet).setCurrent(this.helpScreen);
                            this.helpScreen = null;
                            System.gc();
                            this.menuScreen.setState((byte) 5);
                            return;
                        case 5:
                            // Unlike the help choice, the about choice also stops frames until
                            // showNotify sets running again.
                            this.running = false;
                            this.helpScreen = new ReturnForm("关于",GameData.aboutText);
                            this.helpScreen.midlet = this.midlet;
                            this.helpScreen.returnScreen = this;
                            Display.getDisplay(this.midlet).setCurrent(this.helpScreen);
                            this.helpScreen = null;
                            System.gc();
                            this.menuScreen.setState((byte) 5);
                            return;
                        case 6:
                            SoundManager.getInstance().stop(0);
                            break;
                        default:
                            return;
                    }
                    this.midlet.notifyDestroyed();
                }
                else if (this.gameScreen != null)
                {
                    // Exit code 0 opens a menu created with false, and 1 opens one created with
                    // true that is already in state 4 with titlePhase 4; other codes leave the
                    // game current.
                    switch (this.gameScreen.exitCode)
                    {
                        case 0:
                            this.menuScreen = new GameScene(this,false);
                            this.addScreen(this.menuScreen);
                            this.switchScreen(this.menuScreen.slot);
                            this.removeScreen(this.gameScreen.slot);
                            this.gameScreen = null;
                            System.gc();
                            break;
                        case 1:
                            this.menuScreen = new GameScene(this,true);
                            this.menuScreen.setState((byte) 4);
                            this.menuScreen.titlePhase = 4;
                            this.addScreen(this.menuScreen);
                            this.switchScreen(this.menuScreen.slot);
                            this.removeScreen(this.gameScreen.slot);
                            this.gameScreen = null;
                            System.gc();
                    }
                }
            }
        }
        catch (Exception e) {}
    }

    /**
     * Stops frames, passes a held key's release to the screen, pauses the screen and then sets
     * paused. The release must come before paused is set, because keyReleased with paused set only
     * looks for the resume key.
     */
    public final void hideNotify()
    {
        this.running = false;

        if (this.keyCode != 0)
            this.keyReleased(this.keyCode);

        if (this.currentScreen != null)
            this.currentScreen.pause();

        this.paused = true;
    }

    /**
     * keyCode is reset because a release may have been missed while hidden; paused stays set, so
     * the hint remains until the right soft key.
     */
    public final void showNotify()
    {
        this.keyCode = 0;
        this.running = true;
    }
}
