/*
 * Runs the game's front end on a 176×208 screen as a single state machine. The states are the
 * logos (1 and 3), the animated title (4), the menu and its loading, sound and ranking panels (5),
 * the opening story (6), the ending text (7) and quit (8). setState is the only place the state
 * changes, and it frees and reloads the images each state needs, except when switching between
 * title and menu, which share assets. update advances timers, music and menu actions and returns
 * true once the scene reaches state 8. draw paints the current state, and the title intro advances
 * its phases inside drawTitle, while onKeyPressed moves between states and menu items.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene extends Actor {

    /**
     * While true, the 8-tick music check in update is skipped; it is set when the loading choice
     * starts and cleared when the loading bar completes.
     */
    private boolean paused = false;
    /**
     * Current screen: 1 and 3 logos, 4 title, 5 menu, 6 story, 7 ending, 8 quit.
     */
    public byte state;
    /**
     * Walking figure on the title screen, rebuilt from images[6] each time title assets load.
     */
    public Sprite actor;

    /**
     * enterAtStart chooses the boot path (first logo, with the story later paged from storyText)
     * or the ending path (endingText paged at once). pageCount is a ceiling division by
     * charsPerLine, so it counts text lines: a 75-character text gives 75/10 = 7 with remainder 5,
     * so 8 lines.
     */
    public GameScene(MainCanvas app, boolean enterAtStart) {
        this.app = app;
        images = new Image[8];
        titlePhase = 0;
        fadeAlpha = 0xff;
        slideOffset = -120;
        walkerX = 176;
        pendingChoice = -1;
        lastChoice = -1;
        selectedIndex = 0;
        frameTimer = 0;
        if (enterAtStart) {
            setState((byte) 1);
            pageIndex = 0;
            // storyText and charsPerLine are instance field initializers, which Java runs before
            // this body, so they are already set here.
            if (storyText.length() % charsPerLine == 0) {
                pageCount = storyText.length() / charsPerLine;
            } else {
                pageCount = storyText.length() / charsPerLine + 1;
            }
        } else {
            setState((byte) 7);
            pageIndex = 0;
            if (endingText.length() % charsPerLine == 0) {
                pageCount = endingText.length() / charsPerLine;
            } else {
                pageCount = endingText.length() / charsPerLine + 1;
            }
        }
    }

    /**
     * Every call clears any open menu choice and puts the cursor back on the first item, even when
     * the state does not change; entering the title also makes the fade overlay fully opaque
     * again.
     */
    public final void setState(byte state) {
        pendingChoice = -1;
        selectedIndex = 0;
        if (state == 4) {
            fadeAlpha = 0xff;
        }
        // switching between title and menu keeps the loaded assets
        if (this.state != state && (this.state != 4 || state != 5) && (this.state != 5 || state != 4)) {
            this.state = state;
            loadStateAssets();
            // Entering the title from any state but the menu sets startMusic, so update starts the
            // title music at its next 8-tick check.
            if (state == 4 && this.state != 5) {
                startMusic = true;
            }
        } else {
            // Same state or a title/menu switch: only the value changes, so images, sprite, map
            // and the music flag are left alone.
            this.state = state;
            return;
        }
    }

    /**
     * Loads into a slot only when it is empty, so a slot kept from an earlier load is not read
     * again; a failed load is swallowed and leaves the slot null.
     */
    private void loadImage(int id, String path) {
        try {
            if (images[id] == null) {
                images[id] = Image.createImage(path);
            }
        } catch (Exception e) {
        }
    }

    private void loadStateAssets() {
        // free old images
        for (byte i = 0; i < 6; i++) {
            images[i] = null;
        }
        System.gc();
        switch (state) {
            case 1:
                loadImage(0, "/logo1.png");
                break;
            case 3:
                loadImage(2, "/logo3.png");
                break;
            case 4:
            case 5:
                loadImage(3, "/copyright.png");
                loadImage(4, "/title.png");
                loadImage(5, "/sword.png");
                loadImage(6, "/dengZou.png");
                loadImage(7, "/map2.png");
                // A new sprite is built on every title load, with its frames taken from the walker
                // image in slot 6.
                actor = new Sprite((byte) 3);
                actor.loadFrames(images[6], (byte) 4);

                // map tile indices of the title background
                mapData = new byte[24];
                try {
                    // Reads 24 bytes one at a time, matching the 3 rows of 8 tiles drawTitle
                    // paints; an exception, including a missing resource, leaves the unread
                    // entries at zero.
                    InputStream is = this.getClass().getResourceAsStream("/title.mpd");
                    for (byte i = 0; i < mapData.length; i++) {
                        mapData[i] = (byte) is.read();
                    }

                    is.close();
                    System.gc();

                } catch (Exception e) {
                }
                break;
        }
    }

    public final void draw(Graphics g) {
        // Nothing is painted while the owning canvas reports it is not running.
        if (!app.running) {
            return;
        }

        switch (state) {
            case 1:
            case 2:
            case 3:
                drawLogo(g);
                return;
            case 4:
            case 5:
                //draw title on the back
                drawTitle(g, state == 5);
                // pendingChoice -1 means the item list is open; otherwise the chosen item's panel
                // is drawn over the title. Choices 0, 4, 5 and 6 have no panel because update
                // leaves the menu on its next tick.
                if (pendingChoice == -1 && state == 5) {
                    drawMenu(g);
                } else if (pendingChoice == 1) {
                    drawLoading(g);
                } else if (pendingChoice == 2) {
                    drawSoundOption(g);
                } else if (pendingChoice == 3) {
                    drawRanking(g);
                }
                return;
            case 6:
                drawStory(g, true);
                return;
            case 7:
                drawStory(g, false);
                return;
        }
    }

    private void drawLogo(Graphics g) {
        g.setColor(0xffffff);
        g.setClip(0, 0, 176, 208);
        g.fillRect(0, 0, 176, 208);
        // State 1 shows slot 0 and state 3 shows slot 2, centred on the screen.
        g.drawImage(images[state - 1], 88, 104, Graphics.HCENTER | Graphics.VCENTER);
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);

        // logo动画控制
        if (state == 1) {
            if (fadeAlpha > 0) {
                // Shifting the alpha into the top byte gives an ARGB black whose opacity falls as
                // update lowers fadeAlpha by 24 per tick: 255, 231, … 15, then −9 after 11 ticks,
                // when the overlay stops.
                int color = fadeAlpha << 24;
                polyX = new int[]{0, 176, 176, 0};
                polyY = new int[]{0, 0, 208, 208};
                dg.fillPolygon(polyX, 0, polyY, 0, 4, color);
            }
        }
    }

    /**
     * The flag is true in the menu, where the finished title is painted at once, and false in
     * state 4, where the intro runs through titlePhase 0 to 4. Phase tests run in sequence, so a
     * phase that ends during a call already paints the next phase in that same call.
     */
    private void drawTitle(Graphics g, boolean onlyDrawTitle) {
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        // 黑色背景

        // Background
        for (byte y = 5; y < 8; y++) {
            for (byte x = 0; x < 8; x++) {
                // mapData holds 1-based tile numbers. The 22-pixel clip exposes one cell, and the
                // tile strip in slot 7 is shifted left so the wanted tile lands in it: value 3
                // gives id 2, so strip columns 44 to 65 fill the cell.
                int id = mapData[(y - 5) * 8 + x] - 1;
                g.setClip(x * 22, y * 22, 22, 22);
                g.drawImage(images[7], x * 22 - id * 22, y * 22, Graphics.LEFT | Graphics.TOP);
            }
        }

        g.setClip(0, 0, 176, 208);
        g.drawImage(images[3], 88, 208 - images[3].getHeight() / 2 - 18, Graphics.HCENTER | Graphics.VCENTER);

        if (onlyDrawTitle) {
            g.drawImage(images[4], 88, 60, Graphics.HCENTER | Graphics.VCENTER);
            // title
            g.drawImage(images[5], 0, 0, Graphics.LEFT | Graphics.TOP);
            // sword
            actor.nextFrame();
            actor.paint(g, (short) 152, (short) 120);
            // 小人
            return;
        }
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        if (titlePhase == 0) {
            // Phase 0 covers the tile rows (y 110 to 176) and a smaller band below with fading
            // black, so those areas emerge first.
            if (fadeAlpha > 0) {
                int color = fadeAlpha << 24;
                polyX = new int[]{0, 176, 176, 0};
                polyY = new int[]{110, 110, 176, 176};
                dg.fillPolygon(polyX, 0, polyY, 0, 4, color);
                polyX = new int[]{52, 176 - 52, 176 - 52, 52};
                polyY = new int[]{184, 184, 208 - 16, 208 - 16};
                dg.fillPolygon(polyX, 0, polyY, 0, 4, color);
            } else {
                // The fade resets to opaque for the next phase; update lowers it by 12 per tick,
                // so each fade lasts 22 ticks (255 − 12×22 = −9).
                titlePhase = 1;
                fadeAlpha = 0xff;
            }
        }
        if (titlePhase > 0) {
            // HCENTER at half the image's width puts the title's left edge at x 0.
            g.drawImage(images[4], images[4].getWidth() / 2, 60, Graphics.HCENTER | Graphics.VCENTER);
        }
        // title
        if (titlePhase == 1) {
            if (fadeAlpha > 0) {
                int color = fadeAlpha << 24;
                polyX = new int[]{0, 176, 176, 0};
                polyY = new int[]{38, 38, 82, 82};
                dg.fillPolygon(polyX, 0, polyY, 0, 4, color);
            } else {
                titlePhase = 2;
                fadeAlpha = 0xff;
            }
            // title淡化
        }
        // sword slides in from the top
        if (titlePhase == 2) {
            // slideOffset starts at −120 and is drawn at −100, −80, −60, −40 and −20; on the sixth
            // call −20 + 20 is not below 0, so phase 3 begins and the block below paints the sword
            // at 0 in that same call.
            if (slideOffset + 20 < 0) {
                slideOffset += 20;
                g.drawImage(images[5], 0, slideOffset, Graphics.LEFT | Graphics.TOP);
            } else {
                titlePhase = 3;
            }
        }
        // 完全显示剑
        if (titlePhase > 2) {
            g.drawImage(images[5], 0, 0, Graphics.LEFT | Graphics.TOP);
        }
        if (titlePhase > 2) {
            actor.nextFrame();
            // 移动小人
            if (walkerX - 1 > 152) {
                walkerX--;
                actor.paint(g, walkerX, (short) 120);
            } else {
                titlePhase = 4;
                actor.paint(g, (short) 152, (short) 120);
                try {
                    // The prompt is drawn only in state 4 and is loaded from its resource on each
                    // such draw; onKeyPressed accepts the left soft key only once titlePhase
                    // reaches 4.
                    if (state == 4) {
                        // animation finished: show the menu prompt
                        g.drawImage(Image.createImage("/menu.png"), 3, 205, Graphics.LEFT | Graphics.BOTTOM);
                    }
                } catch (Exception e) {
                    System.out.println("drawTitle:" + e);
                }
            }
        }
    }

    /**
     * Draws a black, white-bordered box anchored to the bottom-left corner and tall enough for all
     * items, with the selected row shown as a white bar carrying black text.
     */
    private void drawMenu(Graphics g) {
        // Menu
        g.setClip(0, 0, 176, 208);
        //menuItems.length=7
        g.setColor(0);
        g.fillRect(1,
                207 - itemHeight * menuItems.length - 4,
                menuWidth + 6,
                itemHeight * menuItems.length + 4);
        // 显示边框，填充黑色
        g.setColor(0xffffff);
        g.drawRect(2,
                207 - itemHeight * menuItems.length - 3,
                menuWidth + 4,
                itemHeight * menuItems.length + 3);
        // 描出白色边框
        // CURSOR
        g.setColor(0xffffff);
        // The bar's top is 207 − itemHeight×(len − index) − 1, which equals topY +
        // selectedIndex×itemHeight − 1, the row the item's text uses below.
        g.fillRect(4, 207 - itemHeight * (menuItems.length - selectedIndex) - 1, menuWidth + 1, itemHeight);

        g.setColor(0xffffff);
        final int topY = 207 - itemHeight * menuItems.length;
        g.setFont(font);
        for (byte i = 0; i < menuItems.length; i++) {
            if (i == selectedIndex) {
                g.setColor(0);
                g.drawString(menuItems[i], 5, topY + i * itemHeight, Graphics.TOP | Graphics.LEFT);
                // The colour goes back to white so the following rows are drawn white.
                g.setColor(0xffffff);
            } else {
                g.drawString(menuItems[i], 5, topY + i * itemHeight, Graphics.TOP | Graphics.LEFT);
            }

        }
    }

    /**
     * pageCount counts lines of charsPerLine characters, and pageIndex is the first line shown;
     * once pageIndex passes the last line nothing is drawn and update moves on.
     */
    private void drawStory(Graphics g, boolean isStory) {
        if (pageIndex >= pageCount) {
            return;
        }
        // The box fits one line of full-width glyphs plus padding and is centred: for example,
        // with a 12-pixel glyph it is 10×12 + 8 = 128 wide, placed at x 24.
        int boxWidth = charsPerLine * charWidth + 2 * paddingX;
        int boxHeight = linesPerPage * lineHeight + 2 * paddingY;
        int boxX = (176 - boxWidth) / 2;
        int boxY = (208 - boxHeight) / 2;
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);

        g.setColor(0x56580c);
        g.fillRect(boxX, boxY, boxWidth, boxHeight);
        g.setColor(0xd89e26);
        g.drawRect(boxX, boxY, boxWidth, boxHeight);
        // 框的边框

        String story = isStory ? storyText : endingText;
        // 文本内容
        g.setFont(font);

        for (byte i = 0; i < linesPerPage; i++) {
            if (i + pageIndex < pageCount - 1) {
                g.drawString(story.substring((i + pageIndex) * charsPerLine, (i + pageIndex + 1) * charsPerLine), boxX + paddingX, boxY + paddingY + i * lineHeight, Graphics.TOP | Graphics.LEFT);
            } else if (i + pageIndex == pageCount - 1) {
                g.drawString(story.substring((i + pageIndex) * charsPerLine), boxX + paddingX, boxY + paddingY + i * lineHeight, Graphics.TOP | Graphics.LEFT);
            } else if (i + pageIndex >= pageCount) {
                break;
            }
        }
    }

    /**
     * Shows the first five entries of GameData.topScores in a grey panel, 18 pixels apart; update
     * reloads them on every tick while this panel is open.
     */
    private static void drawRanking(Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.setColor(100, 100, 100);
        g.fillRect(13, 44, 150, 120);
        g.setColor(80, 80, 80);
        g.drawRect(13, 44, 150, 120);
        String title = "修为榜";
        g.setFont(font);
        g.setColor(255, 255, 255);
        g.drawString(title, 88, 49, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < 5; i++) {
            g.drawString((i + 1) + "  修为值  " + GameData.topScores[i], 23, 67 + i * 18, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * loadProgress is treated as a percentage of a 100-pixel bar, so the fill width equals
     * loadProgress; the outline is one pixel larger on each side, starting at x 37.
     */
    private void drawLoading(Graphics gg) {
        gg.setClip(0, 0, 176, 208);
        gg.setColor(0);
        gg.fillRect(0, 0, 176, 208);
        gg.setColor(255, 255, 255);
        gg.setFont(MainCanvas.textFont);
        String title = "读取中...";
        gg.drawString(title, 88, 69 - MainCanvas.textFont.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
        gg.setColor(31, 31, 233);
        gg.drawRect(176 / 2 - 100 / 2 - 1, 136, 100 + 1, 6);
        gg.setColor(238, 223, 43);
        gg.fillRect(176 / 2 - 100 / 2, 136 + 1, 100 * loadProgress / 100, 5);
    }

    /**
     * The label reads SoundManager's paused flag, so it changes as soon as onKeyPressed toggles
     * it.
     */
    private static void drawSoundOption(Graphics gg) {
        String text = "游戏声音：";
        if (!SoundManager.getInstance().paused) {
            text += "开";
        } else {
            text += "关";
        }

        gg.setClip(0, 0, 176, 208);
        gg.setColor(100, 100, 100);
        gg.fillRect(28, 89, 120, 30);
        gg.setColor(80, 80, 80);
        gg.drawRect(28, 89, 120, 30);
        gg.setFont(font);
        gg.setColor(255, 255, 255);
        gg.drawString(text, 88, (208 - lineHeight) / 2, Graphics.TOP | Graphics.HCENTER);
    }

    // ==================================================
    public final boolean update() {
        frameTimer++;
        tickCounter++;

        // background music
        if (state == 5 || state == 4) {
            // tickCounter & 7 is 0 on every eighth tick, and the mask keeps working after the int
            // wraps to negative values.
            if ((tickCounter & 0x7) == 0 && !paused) {
                if (startMusic) {
                    startMusic = false;
                    // This check runs every 8th tick. When startMusic is set and nothing is
                    // playing, track 0 starts. When the music is found stopped, startMusic is set
                    // again, so the title music loops with a gap of up to 8 ticks. paused is true
                    // while loading, which keeps the music off.
                    if (!SoundManager.getInstance().isPlaying()) {
                        SoundManager.getInstance().play((byte) 0);
                    }
                } else {
                    if (!SoundManager.getInstance().isPlaying()) {
                        startMusic = true;
                    }
                }
            }
        }

        switch (state) {
            case 1: // logos
                // The fade drops 24 per tick; after 21 ticks frameTimer exceeds 20 and the second
                // logo follows.
                fadeAlpha -= 24;
                if (frameTimer > 20) {
                    frameTimer = 0;
                    setState((byte) 3);
                }
                break;
            case 3:
                // The second logo stays for 61 ticks unless a key skips it.
                if (frameTimer > 60) {
                    frameTimer = 0;
                    setState((byte) 4);
                    fadeAlpha = 0xff;
                }
                break;
            case 4: // title
                if (titlePhase == 0 || titlePhase == 1) {
                    // Only the two fade phases are ticked here; the sword and walker advance per
                    // draw.
                    fadeAlpha -= 12;
                }
                break;
            case 5: // menu
                // pendingChoice holds the code onKeyPressed set through choiceMap. lastChoice
                // records a result code that differs from the item index for settings (3), ranking
                // (4) and help (2).
                switch (pendingChoice) {
                    case -1:
                    default:
                        break;
                    case 0: // 新游戏
                        lastChoice = 0;
                        setState(GameScene.STATE_STORY);
                        pendingChoice = -1;
                        SoundManager.getInstance().stop(0); // stop title music
                        break;
                    case 1: // 读取进度
                        lastChoice = 1;
                        // Post-increment: the test sees the old value, so the quit happens on the
                        // tick that reads 100, after 101 ticks, leaving loadProgress at 101.
                        if (loadProgress++ >= 100) {
                            paused = false;
                            setState(GameScene.STATE_QUIT);
                            pendingChoice = -1;
                        }
                        break;
                    case 6: // 退出游戏
                        lastChoice = 6;
                        setState(GameScene.STATE_QUIT);
                        break;
                    case 2: //游戏设置
                        // Settings stays open; onKeyPressed toggles sound and closes the panel.
                        lastChoice = 3;
                        break;
                    case 3: //排行榜
                        lastChoice = 4;
                        GameData.loadTopScores();
                        break;
                    case 4: //游戏帮助
                        lastChoice = 2;
                        setState(GameScene.STATE_QUIT);
                        break;
                    case 5: //关于
                        lastChoice = 5;
                        setState(GameScene.STATE_QUIT);
                        break;
                }
                break;
            case 6: // story
                // The story ends once key presses push pageIndex past the last line, and the scene
                // then quits.
                if (pageIndex >= pageCount) {
                    pageIndex = 0;
                    setState(GameScene.STATE_QUIT);
                }
                break;
            case 7: // ending story
                lastChoice = -2;
                if (pageIndex >= pageCount) {
                    pageIndex = 0;
                    // After the ending, the opening story's line count is restored, so a new game
                    // from the menu pages storyText with its own line count.
                    if (storyText.length() % charsPerLine == 0) {
                        pageCount = storyText.length() / charsPerLine;
                    } else {
                        pageCount = storyText.length() / charsPerLine + 1;
                    }
                    SoundManager.getInstance().stop(2);
                    setState((byte) 4);
                    // titlePhase 4 skips the fades and the sword slide, but walkerX was never
                    // moved on this path, so the walker still walks in from 176 before the prompt
                    // appears. The left soft key works at once, and entering the title from state
                    // 7 set startMusic.
                    titlePhase = 4;
                }
                break;

            case 8: // quit
                return true;
        }
        return false;
    }

    public final void onKeyPressed(int keyCode) {
        // only the soft keys, and keys with no game action (2, 8 and 5 on some phones), keep their
        // own code
        if (keyCode != -6 && keyCode != -7 && super.gameAction != 0) {
            keyCode = super.gameAction;
        }
        switch (state) {
            case 1:
                // Any key skips the rest of the current logo.
                frameTimer = 0;
                setState((byte) 3);
                return;
            case 3:
                frameTimer = 0;
                setState((byte) 4);
                return;
            case 4:
                // The menu opens only from the left soft key, and only after the intro has reached
                // phase 4.
                if (titlePhase == 4 && keyCode == -6) {
                    setState(GameScene.STATE_MENU);
                    selectedIndex = 0;
                }
                break;
            case 5:
                if (pendingChoice == -1) {
                    switch (keyCode) {
                        case -1:
                        case Canvas.KEY_NUM2:
                        case Canvas.UP:
                            // Stepping up wraps around: from 0, −1 + 7 = 6 and 6 % 7 = 6, the last
                            // item.
                            selectedIndex--;
                            selectedIndex += menuItems.length;
                            selectedIndex %= menuItems.length;
                            return;
                        case -2:
                        case Canvas.KEY_NUM8:
                        case Canvas.DOWN:
                            selectedIndex++;
                            selectedIndex %= menuItems.length;
                            return;
                        case -5:
                        case Canvas.KEY_NUM5:
                        case Canvas.FIRE:
                        case -6:
                            // The item index is mapped through choiceMap; an index past its end
                            // selects nothing.
                            pendingChoice = selectedIndex < choiceMap.length ? choiceMap[selectedIndex] : -1;
                            // Loading restarts its bar and sets paused, so the music check in
                            // update stays off until loading ends.
                            if (pendingChoice == 1) {
                                loadProgress = 0;
                                paused = true;
                                // stop music while loading
                                SoundManager.getInstance().stop(0);
                                return;
                            } else {
                                // Other choices are carried out by update on its next tick.
                                break;
                            }
                        case -7:
                            // The right soft key returns to the title; as a menu-to-title switch
                            // this keeps the assets and does not set startMusic.
                            setState(GameScene.STATE_TITLE);
                            return;
                    }
                } else if (pendingChoice == 3 && keyCode == -7) {
                    pendingChoice = -1;
                    // setState to the current state only closes the panel and puts the cursor back
                    // on the first item.
                    setState(GameScene.STATE_MENU);
                } else if (pendingChoice == 2) {
                    switch (keyCode) {
                        case -5:
                        case Canvas.KEY_NUM5:
                        case Canvas.FIRE:
                        case -6:
                            // Confirm toggles sound and saves the options right away.
                            SoundManager.getInstance().setPaused(!SoundManager.getInstance().paused);
                            MainCanvas.saveOptions();
                            return;
                        case -7:
                            pendingChoice = -1;
                            setState(GameScene.STATE_MENU);
                            return;
                    }
                }
                break;
            case 6:
                // Any key moves forward a whole page of linesPerPage lines.
                pageIndex += linesPerPage;
                return;
            case 7:
                pageIndex += linesPerPage;
                break;
        }
    }

    public final void onKeyReleased(int keyCode) {

    }

    /**
     * Drops the scene's references to its map, images and sprite.
     */
    public final void init() {
        mapData = null;
        images = null;
        actor = null;
    }

    /**
     * Stops track 0, which update plays as the title music.
     */
    public final void destroy() {
        SoundManager.getInstance().stop(0);
    }
    public Image[] images;
    //==================================================
    private static final byte STATE_TITLE = 4;
    private static final byte STATE_MENU = 5;
    private static final byte STATE_STORY = 6;
    private static final byte STATE_QUIT = 8;

    /**
     * Shared monospace font for the menu, story, ranking and sound panel; the sizes below are
     * measured from it once, when the class loads.
     */
    public static Font font = Font.getFont(
            Font.FACE_MONOSPACE,
            Font.STYLE_PLAIN,
            Font.SIZE_MEDIUM
    );

    /**
     * Menu text width is four full-width glyphs, the length of the longest items, plus 4 pixels.
     */
    public static int menuWidth = font.charWidth('加') * "加载进度".length() + 4;
    public static int itemHeight = font.getHeight() + 1;

    public static int charWidth = font.charWidth('加');
    public static int lineHeight = font.getHeight() + 1;

    /**
     * Order matters: each index goes through choiceMap to the codes handled in update, from 0 (new
     * game) to 6 (exit).
     */
    public String[] menuItems = {
        "新游戏",
        "读取进度",
        "游戏设置",
        "排行榜",
        "游戏帮助",
        "关于",
        "退出游戏"
    };

    public String storyText = "战国9年，魔怪猖獗杀戮村民，无恶不作。剑客燕赤侠浪迹天涯，途经鲁国，闻知此地有妖魔出没，决定协助村人，铲除邪魔，并救出作为活祭献给蛇王的少女阿雅。此行甚是危险。为不负乡人所托，燕赤侠拜访异人，习得通灵法术，此术可使施术者侵占妖魔体内，并可由此控制妖魔，由此达到五行相克，以妖灭妖的目的。天色渐亮，准备好一切的燕赤侠辞别乡里，在晨雾的笼罩下，走向蛇谷。";
    public String endingText = "蛇谷的一伙妖孽在燕赤侠强大的通灵术面前变得不堪一击，得到了他们应有的报应。而鲁国的村民从此又可以继续过上安静祥和的日子，而燕赤侠又再次踏上了他的征途……";

    public byte selectedIndex;
    /**
     * -1 while the item list is shown; otherwise the chosen item's code, which selects the panel
     * drawn and the action taken in update.
     */
    public byte pendingChoice = -1;
    /**
     * Maps a menu index to a choice code; it is an identity map for the seven items.
     */
    public byte[] choiceMap = {0, 1, 2, 3, 4, 5, 6};

    public int frameTimer = 0;
    public MainCanvas app;

    public byte lastChoice;

    /**
     * Opacity, from 0 to 255, of the black overlay in the logo and title fades; the overlay is
     * drawn only while this is above 0.
     */
    public int fadeAlpha;
    public short slideOffset;
    public short walkerX;
    /**
     * Scratch corner arrays for fillPolygon, rebuilt on each fade draw.
     */
    public int[] polyX;
    public int[] polyY;
    /**
     * Title intro step: 0 background fade, 1 title fade, 2 sword slide, 3 walker walk-in, 4
     * finished.
     */
    public byte titlePhase;
    public byte[] mapData;
    private int tickCounter = 0;
    /**
     * Loading bar value, from 0 to 101.
     */
    public byte loadProgress = 0;
    /**
     * Story layout: characters per line and lines per page.
     */
    public int charsPerLine = 10;
    public int linesPerPage = 7;
    public int paddingX = 4;
    public int paddingY = 4;

    /**
     * Index of the first text line shown; pageCount is the total number of lines, not pages.
     */
    public int pageIndex;
    public int pageCount;
    /**
     * Set to request the title music at the next 8-tick check in update.
     */
    private boolean startMusic = false;
}
