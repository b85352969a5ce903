/*
 * Runs the in-game screen of a scrolling fighting game. Each call to update advances one frame
 * through a state machine held in state: title card, play, rank text, game over, save prompt,
 * saving and stage end. update returns true, with exitCode set, when the screen should be left.
 * draw paints whichever state is current. During play, units holds the hero in slot 0 and the
 * current wave's enemies, which loadStage reads from a per-stage .cd resource, while loadMap
 * builds the tiled background and fills GameData's images and damage tables. onKeyPressed and
 * onKeyReleased only change menu fields, targets and the hero's state and flags; update applies
 * the results, scrolls the view and advances effect sprites.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends Actor {
	/**
	 * FRIENDLY serves both as the hero's slot index in units and as the hero's Creature.kind. NPC
	 * is a kind value. The other constants in this group and the next are Creature.state values,
	 * so READY and NPC share the value 6 but are compared against different fields.
	 */
	protected static final byte FRIENDLY = 0;
	private static final byte WALK = 1;
	private static final byte NPC = 6;
	
	private static final byte ATTACK = 2;
	private static final byte SKILL = 3;
	protected static final byte HURT = 4;
	private static final byte LOSE = 5;
	private static final byte READY = 6;
	private static final byte POSSESS = 7;
	private static final byte SPECIAL = 8;
	private static final byte EVOLVE = 9;
	private static final byte FLY_AWAY = 10;
	
	/**
	 * Values of this screen's own state field: FROZEN shows the stage title card, PLAYING runs the
	 * battle, and the rest are timed or key-driven screens between stages.
	 */
	private static final int FROZEN = 0;
	protected static final int PLAYING = 1;
	protected static final int RANK_UP = 2;
	private static final int GAME_OVER = 3;
	private static final int SAVE = 4;
	private static final int SAVING = 5;
	private static final int STAGE_END = 6;
	
	/**
	 * Map and view sizes are in pixels. Unit positions use 2-pixel steps, so the code converts
	 * with position.x * 2, and a unit's screen y is position.y * 2 + 66.
	 */
	public short mapWidth = 176;
	public short mapHeight = 176;
	public short viewWidth = 176;
	public short viewHeight = 208;
	/**
	 * Horizontal scroll in pixels. update keeps it within 0..viewWidth, and drawBackground uses it
	 * to wrap the map image.
	 */
	public short scrollOffset;
	/**
	 * Index into units of the current attack or possession target, or -1 when there is none.
	 */
	public byte selectedIndex = -1;
	public Creature[] units;
	/**
	 * Skill charges. Each '*' press spends one, updateRage earns them back up to 4, and drawEnergy
	 * shows up to four icons.
	 */
	public byte rage;
	public byte killCount = 0;
	public EffectSprite effect = null;
	public EffectSprite hitEffect = null;
	public EffectSprite chargeEffect = null;
	public EffectSprite moveEffect = null;
	/**
	 * One projectile sprite per units slot, indexed like units and reallocated with it in
	 * loadStage.
	 */
	public EffectSprite[] effects;
	/**
	 * Set when a fire press extends the hero's combo; update applies one extra hit for it and then
	 * clears it.
	 */
	public boolean pendingAttack = false;
	public short tickCounter = 0;
	/**
	 * Last value from getBattleResult: 0 wave not cleared, 1 go to next wave, 2 last wave cleared.
	 */
	public byte battleResult = 0;
	public byte state = 0;
	/**
	 * Frame counter for the timed screens; every timed transition resets it to 0.
	 */
	public short stateTimer = 0;
	/**
	 * -1 while the screen runs. It is set to 1 when leaving for the main menu or after game over,
	 * and to 0 after stage 4 ends, just before update returns true.
	 */
	public byte exitCode;
	public String[] menuItems = {"继续游戏", "游戏帮助", "回主菜单" };
	public boolean menuOpen = false;
	public boolean paused = false;
	public byte menuCursor = 0;
	/**
	 * -1 while the menu cursor moves; otherwise the chosen row, which update acts on.
	 */
	public byte menuChoice = -1;
	public ReturnForm helpScreen;
	public MainCanvas canvas;	
	/**
	 * A view-relative hero x recorded after a wave change, or -1. Any scroll step clears it.
	 */
	public byte scrollLimit = -1;
	public InputStream dataStream = null;
	public DataInputStream dataIn = null;
	
	public byte stage;
	public Image mapImage;
	
	/*
	 * 当前关卡内的波次
	 */
	public byte turn;
	/*
	 * 生命数
	 */
	public byte lives;
	/**
	 * 64 tile bytes for an 8 by 8 grid, read from the stage's .mpd resource.
	 */
	public byte[] mapData;
	public String mapImagePath;
	
	/**
	 * stage must be set before loadMap runs, because loadMap builds the tile sheet and tile data
	 * names from the field and only the .atd name from its argument.
	 */
	public GameScreen(MainCanvas canvas) {
		stage = 1;
		turn = 1;
		lives = 3;
		rage = 1;
		scrollOffset = 0;
		state = FROZEN;
		loadMap(stage);
		this.canvas = canvas;
		exitCode = -1;
		// Registers this screen in GameData and resets the score kept in GameData.score.
		GameData.game = this;
		GameData.score = 0;
	}

	/**
	 * Sets up a session from given values. As in the constructor, stage is assigned before loadMap
	 * for the same reason. FROZEN makes the next updates show the title card and then load the
	 * wave for the current turn.
	 */
	public final void enter(byte stage, byte lives, byte rage, int totalScore) {
		this.stage = stage;
		this.lives = lives;
		this.rage = rage;
		scrollOffset = 0;
		state = FROZEN;
		loadMap(this.stage);
		GameData.score = totalScore;
	}

	// 保存
	private void saveProgress() {
		try {
			// Writes seven bytes: stage, lives and rage as one byte each, then the score as a
			// big-endian int. SAVING runs after STAGE_END has already incremented stage, so the
			// saved stage is the one about to be played.
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(buffer);
			out.writeByte(stage);
			out.writeByte(lives);
			out.writeByte(rage);
			out.writeInt(GameData.score);
			out.flush();
			byte[] savedata = buffer.toByteArray();
			out.close();
			buffer.close();
			// Only one record is kept. An empty store gets a new record; otherwise the first
			// record the enumeration yields is overwritten, and one is added if the enumeration
			// yields none. Any exception is swallowed, so a failed save reports nothing and play
			// continues.
			RecordStore store = RecordStore.openRecordStore("Tongling", true);
			int numRecords = store.getNumRecords();
			if (numRecords == 0) {
				store.addRecord(savedata, 0, savedata.length);
			} else {
				RecordEnumeration records = store.enumerateRecords(null, null,
						false);
				if (records.hasNextElement()) {
					int id = records.nextRecordId();
					store.setRecord(id, savedata, 0, savedata.length);
				} else {
					store.addRecord(savedata, 0, savedata.length);
				}
			}
			store.closeRecordStore();
			System.gc();
		} catch (Exception exception) {
		}
	}

	/**
	 * Paints the units sorted by position.y, so units lower in the view overlap those above them.
	 * Slot 0 (the hero) and units of kind NPC get false as draw's last argument; every other unit
	 * gets true.
	 */
	private void drawUnits(Graphics graph) {
		if (units == null) {
			return;
		}
		// drawOrder starts as the identity order. The nested loop swaps entries so that earlier
		// positions hold smaller y, in the manner of a selection sort.
		byte[] drawOrder = new byte[units.length];
		for (byte i = 0; i < units.length; i++) {
			drawOrder[i] = i;
		}
		for (byte i = 0; i < units.length; i++) {
			if (units[i] != null) {
				for (byte j = (byte) (i + 1); j < units.length; j++) {
					if (units[j] != null
							&& units[drawOrder[j]].position.y < units[drawOrder[i]].position.y) {
						byte temp = drawOrder[j];
						drawOrder[j] = drawOrder[i];
						drawOrder[i] = temp;
					}
				}
			}
		}
		for (byte i = 0; i < units.length; i++) {
			if (units[drawOrder[i]] != null) {
				// A failure while drawing one unit is swallowed, so the remaining units still
				// draw.
				try {
					if (drawOrder[i] != 0
							&& units[drawOrder[i]].kind != GameScreen.NPC) {
						units[drawOrder[i]].draw(graph, scrollOffset, true);
					} else {
						units[drawOrder[i]].draw(graph, scrollOffset, false);
					}
				} catch (Exception exception) {
				}
			}
		}
	}

	/**
	 * Draws the pause menu as a black panel with a white border, anchored to the bottom left at y
	 * 207. With three items of height h, item k's text top is 207 - 3h + kh, and the white
	 * highlight bar for the cursor row starts one pixel above that text.
	 */
	private void drawMenu(Graphics g) {
		// 清剪切矩阵
		g.setClip(0, 0, 176, 208);
		// 绘制菜单背景
		g.setColor(0, 0, 0);
		g.fillRect(1, 207
				- GameScene.itemHeight * menuItems.length - 4,
				GameScene.menuWidth+6, GameScene.itemHeight * menuItems.length + 4);
		g.setColor(255, 255, 255);
		g.drawRect(2, 207
				- GameScene.itemHeight * menuItems.length - 3,
				GameScene.menuWidth + 4, GameScene.itemHeight * menuItems.length + 3);
		g.setColor(255, 255, 255);
		g.fillRect(4, 207 - GameScene.itemHeight
				* (menuItems.length - menuCursor) - 1, GameScene.menuWidth + 1,
				GameScene.itemHeight);
		g.setColor(255, 255, 255);
		int top = 207 - GameScene.itemHeight
				* menuItems.length;
		// 绘制字符串
		g.setFont(GameScene.font);
		for (byte iIndex=0; iIndex<menuItems.length;iIndex++) {
			// The selected row is drawn in black on the white bar, and the colour is then set back
			// to white for the rows after it.
			if (iIndex == menuCursor) {
				g.setColor(0, 0, 0);
				g.drawString(menuItems[iIndex], 5, top + iIndex * GameScene.itemHeight,
						Graphics.LEFT | Graphics.TOP);
				g.setColor(255, 255, 255);
			}
			else {
				g.drawString(menuItems[iIndex], 5, top + iIndex * GameScene.itemHeight,
						Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	/**
	 * With cover set, the whole 176 by 208 screen is blacked out before the box is filled and
	 * outlined.
	 */
	private static void drawBox(Graphics graph, int x, int y, int width,
			int height, boolean cover) {
		if (cover) {
			graph.setColor(0, 0, 0);
			graph.fillRect(0, 0, 176, 208);
		}
		graph.setColor(86, 88, 12);
		graph.fillRect(x, y, width, height);
		graph.setColor(216, 158, 38);
		graph.drawRect(x, y, width, height);
	}

	/**
	 * startX is the wanted centre: a 48-pixel-wide string centred at 88 is drawn from x 64.
	 */
	private static void drawCenteredText(Graphics graph, String text,
			int startX, int startY) {
		int textWidth = GameScene.font.stringWidth(text);
		startX = startX - textWidth / 2;
		graph.setFont(GameScene.font);
		graph.drawString(text, startX, startY, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Paints nothing while canvas.running is false, which update sets before the help form takes
	 * the display.
	 */
	public final void draw(Graphics graph) {
		if (!canvas.running) {
			return;
		}
		// 绘制游戏字体
		graph.setFont(GameScene.font);
		switch (state) {
		case GAME_OVER /* 3 */:
			// 提示游戏结束
			graph.setClip(0, 0, viewWidth, viewHeight);
			graph.setColor(0, 0, 0);
			graph.fillRect(0, 0, viewWidth, viewHeight);
			graph.setColor(255, 255, 255);
			drawCenteredText(graph, "游戏结束", viewWidth / 2,
					(viewHeight - GameScene.font.getHeight()) / 2);
			break;
		// Title card over the map and HUD: two centred lines from levelNames[stage - 1], at
		// viewHeight / 2 - lineHeight and at viewHeight / 2.
		case FROZEN /* 0 */:
			// 绘制地图、头像框、血槽
			drawBackground(graph);
			drawHud(graph);
			graph.setClip(0, 0, viewWidth, viewHeight);
			// 关卡名提示信息 
			graph.setColor(255, 255, 255);
			drawBox(
					graph,
					viewWidth
							/ 2
							- GameData.levelNames[1][1].length()
							* GameScene.charWidth / 2 - 2,
					viewHeight / 2 - GameScene.lineHeight - 4,
					GameData.levelNames[1][1].length()
							* GameScene.charWidth + 4,
					2 * GameScene.lineHeight + 8, false);
			drawCenteredText(graph, GameData.levelNames[stage - 1][0],
					viewWidth / 2, viewHeight / 2
							- GameScene.lineHeight);
			// 第二行提示
			drawCenteredText(graph, GameData.levelNames[stage - 1][1],
					viewWidth / 2, viewHeight / 2);
			break;
		// The rank text is drawn for stages 1 to 3 only, with the name taken from
		// rankNames[stage]. For stage 4, update moves straight to STAGE_END.
		case RANK_UP /* 2 */:
			if (stage != 4) {
				// 本节剧情结束时的提示窗口
				String status = "修为大增";
				String score = "燕赤侠成长为";
				score = score + GameData.rankNames[stage];
				drawBox(
						graph,
						viewWidth / 2 - score.length() * GameScene.charWidth
								/ 2 - 2,
						viewHeight / 2 - GameScene.lineHeight - 2,
						score.length() * GameScene.charWidth + 3,
						2 * GameScene.lineHeight + 3, false);
				graph.setColor(214, 205, 103);
				drawCenteredText(graph, status, viewWidth / 2,
						viewHeight / 2 - GameScene.lineHeight);
				drawCenteredText(graph, score, viewWidth / 2,
						viewHeight / 2);
			}
			break;
		// The prompt and the saving step show the same question. onKeyPressed picks between
		// skipping and saving, and the save itself runs during the next update.
		case SAVE /* 4 */:
		case SAVING /* 5 */:
			// 绘制游戏保存提示信息
			graph.setClip(0, 0, viewWidth, viewHeight);
			graph.setColor(0, 0, 0);
			graph.fillRect(0, 0, viewWidth, viewHeight);
			graph.setColor(255, 255, 255);
			graph.drawString("保存进度？", viewWidth / 2, viewHeight / 2
					- GameScene.itemHeight, Graphics.HCENTER | Graphics.TOP);
			graph.drawString("（１）是　（０）否", viewWidth / 2, viewHeight / 2,
					Graphics.HCENTER | Graphics.TOP);
			break;
		case STAGE_END /* 6 */:
			// 提示本关结束或通关
			graph.setClip(0, 0, viewWidth, viewHeight);
			graph.setColor(0, 0, 0);
			graph.fillRect(0, 0, viewWidth, viewHeight);
			graph.setColor(255, 255, 255);
			String last;
			// Stages 1 to 3 show the stage number; stage 4 shows the completion text.
			if (stage != 4) {
				last = "第 " + stage + " 关结束";
			} else {
				last = "通关";
			}
			drawCenteredText(graph, last, viewWidth / 2,
					(viewHeight - GameScene.font.getHeight()) / 2);
			break;
		// PLAYING: the map, HUD and units come first, then every active effect sprite, so effects
		// land on top. Projectile sprites are skipped while their tickCount is 0.
		default:
			drawBackground(graph);
			drawHud(graph);
			drawUnits(graph);
			if (moveEffect != null) {
				moveEffect.drawEffect(graph, scrollOffset);
			}
			if (hitEffect != null) {
				hitEffect.drawEffect(graph, scrollOffset);
			}
			if (chargeEffect != null) {
				chargeEffect.drawEffect(graph, scrollOffset);
			}
			if (effect != null) {
				effect.drawEffect(graph, scrollOffset);
			}
			for (int i = 0; i < units.length; i++) {
				if (effects[i] != null) {
					if (effects[i].tickCount != 0) {
						effects[i].drawEffect(graph, scrollOffset);
					}
				}
			}
		}
		// The menu is drawn after the state so it overlaps it. Once a row is chosen the menu is no
		// longer drawn, and choice 2 only prints to the console.
		if (menuOpen) {
			if (menuChoice == -1) {
				drawMenu(graph);
				return;
			}
			switch (menuChoice) {
			case 2:
				System.out.println("ACTION2");
				return;
			}
		}
	}

	// 检查本波敌人是否全部清除：0 未清除，1 进入下一波，2 本关最后一波已清除
	private byte getBattleResult() {
		// Slot 0 is the hero and is skipped. Any enemy slot still holding a unit that is not in
		// FLY_AWAY keeps the wave open, while FLY_AWAY units left lying do not. Example: with
		// waveCount 3, clearing turn 2 gives 1 and clearing turn 3 gives 2.
		boolean isClear = true;
		for (byte i = 1; i < units.length; i++) {
			if (units[i] != null && (units[i] == null || units[i].state != FLY_AWAY)) {
				isClear = false;
			}
		}
		if (!isClear) {
			return 0;
		}
		if (turn != GameData.waveCount) {
			return 1;
		}
		return 2;
	}

	/**
	 * Advances one frame and returns true only when the screen should be left, with exitCode
	 * telling why. While the menu is open, nothing else advances.
	 */
	public final boolean update() {
		// 判断菜单菜单项
		if (menuOpen) {
			// Drawing is stopped through canvas.running before the help form takes the display.
			// That form returns to canvas.
			if (menuChoice == 1) {
				canvas.running = false;
				helpScreen = new ReturnForm("帮助", GameData.helpText);
				helpScreen.midlet = canvas.midlet;
				helpScreen.returnScreen = canvas;
				try {
					Thread.sleep(20);
				} catch (InterruptedException exception) {
				}
				Display.getDisplay(canvas.midlet).setCurrent(helpScreen);
				helpScreen = null;
				System.gc();
				menuChoice = -1;
				menuCursor = 0;
				return false;
			}
			// Row 2 leaves the game at once with exitCode 1.
			if (menuChoice == 2) {
				exitCode = 1;
				return true;
			}
			return false;
		}
		switch (state) {
		// The post-increment test passes when stateTimer was 31, so the title card stays for 32
		// updates. Then the wave for the current turn is loaded.
		case FROZEN:
			// 进入标题提示
			if (stateTimer++ > 30) {
				stateTimer = 0;
				state = PLAYING;
				loadStage(stage, turn);
			}
			break;
		// Stages 1 to 3 hold the rank text for 102 updates, counted the same way; stage 4 goes
		// straight on.
		case RANK_UP:
			// 本节剧情结束
			if (stage == 4) {
				state = STAGE_END;
			} else if (stateTimer++ > 100) {
				stateTimer = 0;
				state = STAGE_END;
			}
			break;
		// After 32 updates the score goes to GameData.saveScore and sound 1 is stopped before
		// leaving.
		case GAME_OVER:
			// 游戏结束状态提示
			if (stateTimer++ > 30) {
				stateTimer = 0;
				exitCode = 1;
				GameData.saveScore(GameData.score);
				SoundManager.getInstance().stop(1);
				return true;
			}
			break;
		// Waits for onKeyPressed to choose '1' (SAVING) or '0' (FROZEN).
		case SAVE:
			break;
		// After saving, the FROZEN title card leads into the wave for the current turn, which
		// STAGE_END has reset to 1.
		case SAVING:
			// 保存进度
			saveProgress();
			state = FROZEN;
			break;
		// After 32 updates, turn and scroll are reset. Stage 4 ends the game with exitCode 0. Any
		// other stage moves to the save prompt with stage already incremented and its map loaded.
		case STAGE_END:
			// 关卡切换状态提示
			if (stateTimer++ > 30) {
				stateTimer = 0;
				turn = 1;
				scrollOffset = 0;
				// 如果第四关结束则退出游戏
				if (stage == 4) {
					exitCode = 0;
					GameData.saveScore(GameData.score);
					return true;
				}
				state = SAVE;
				stage++;
				loadMap(stage);
			}
			break;
		default:
			// In the final wave the ending starts when the hero, facing right, has the NPC in
			// reach. effect is created once. It blocks all keys until it finishes and moves the
			// game to RANK_UP.
			if (stage == 4 && turn == GameData.waveCount) {
				// 最后一关最后一波
				selectedIndex = findTargetIndex();
				if (selectedIndex != -1 && (units[FRIENDLY].moveFlags & 2) != 0
						&& effect == null) {
					// midX is the midpoint in pixels between the hero's x * 2 plus its width and
					// the target's x * 2. y1 halves the summed y before doubling it, so y values
					// 27 and 28 give 27 * 2 + 66 = 120.
					short midX = (short) ((units[FRIENDLY].position.x * 2
							+ GameData.widthTable[0] + units[selectedIndex].position.x * 2) / 2);
					short y1 = (short) ((units[FRIENDLY].position.y + units[selectedIndex].position.y) / 2 * 2 + 66);
					effect = new EffectSprite((byte) 10, midX, y1,
							(short) 12, (short) 35);
					SoundManager.getInstance().play((byte) 2);
				}
			}

			// 更新所有单位的状态
			updateUnits();
			// The target is kept only in HURT, READY or SPECIAL. SPECIAL keeps the possession
			// target valid until chargeEffect finishes and reads it.
			if (selectedIndex != -1 && units[selectedIndex].state != HURT
					&& units[selectedIndex].state != READY
					&& units[selectedIndex].state != SPECIAL) {
				selectedIndex = -1;
			}
			
			// 处理可累积攻击
			if (units[FRIENDLY].state == ATTACK) {
				// Combo follow-up: a pending press at tier 2 or 3 finds the target again and hits
				// it once if it is not already downed. The hit's direction flag is true when the
				// hero's centre lies right of the target's. pendingAttack is cleared even when no
				// target is found, so one press gives at most one hit.
				if (units[FRIENDLY].getAttackTier() == 2
						|| units[FRIENDLY].getAttackTier() == 3) {
					if (pendingAttack) {
						selectedIndex = findTargetIndex();
						if (selectedIndex != -1) {
							if (units[selectedIndex] != null) {
								if (units[selectedIndex].state != EVOLVE
										&& units[selectedIndex].state != LOSE
										&& units[selectedIndex].state != FLY_AWAY) {
									if (units[FRIENDLY].position.x + GameData.widthTable[0] / 2 > units[selectedIndex].position.x
											+ GameData.widthTable[units[selectedIndex].kind] / 2) {
										units[selectedIndex].attack(stage,
												units[FRIENDLY].kind, true);
									} else {
										units[selectedIndex].attack(stage,
												units[FRIENDLY].kind, false);
									}
									units[selectedIndex].updateCurrentSlot();
								}
							}
						}
						pendingAttack = false;
					}
				}
			}
			
			// 处理每个单位
			for (byte i = 0; i < units.length; i++) {
				if (units[i] != null) {
					// 单位已倒下且不留道具：主角损失一条命，敌人被移除
					if (units[i].state == FLY_AWAY && units[i].variant == 0) {
						// With lives 3, the hero is replaced three times and the fourth defeat
						// starts GAME_OVER. A replacement keeps the old x and moves 2 down, or 2
						// up when y + 2 would pass 55.
						if (i == 0) {
							lives--;
							if (lives < 0) {
								// 游戏结束
								state = GAME_OVER;
								SoundManager.getInstance().play((byte) 1);
							} else {
								short x = units[FRIENDLY].position.x;
								short y = units[FRIENDLY].position.y;
								units[FRIENDLY] = createUnit(stage, FRIENDLY);
								short ny = (short) (((y + 2) <= 55) ? (y + 2) : (y - 2));
								units[FRIENDLY].position.setPosition(x, ny);
							}
						} else {
							// Each removed enemy adds killScores[kind][0] and counts toward the
							// next rage charge.
							GameData.score += GameData.killScores[units[i].kind][0];
							updateRage();
							// 消灭第5类单位时，其余敌人全部击倒，主角恢复原形
							if (units[i].kind == 5) {
								// Enemies still active get health 0 and a hit so they go down.
								// Those already in LOSE, EVOLVE, FLY_AWAY or state 0 are removed
								// outright.
								for (byte j = 1; j < units.length; j++) {
									if (units[j] != null && units[j].state != LOSE
											&& units[j].state != EVOLVE
											&& units[j].state != FLY_AWAY
											&& units[j].state != 0) {
										units[j].health = 0;
										units[j].attack(stage, FRIENDLY, true);
									} else if (units[j] != null) {
										units[j] = null;
									}
								}
								System.gc();
								// A possessed hero returns to kind FRIENDLY. moveFlags are saved
								// before evolve and set again after it, so the hero keeps its
								// facing.
								if (units[0].kind != FRIENDLY) {
									byte i3 = units[0].moveFlags;
									units[0].evolve(FRIENDLY, stage);
									units[0].setState(READY);
									units[0].setMoveFlags(i3);
								}
							}
							units[i] = null;
						}
					}
					// 正常移动流程
					else {
						// A dormant unit (state 0) wakes once its pixel x enters the view. With
						// scrollOffset 40, x 100 gives 200 < 216, so the unit becomes READY.
						if (units[i].state == 0
								&& units[i].position.x * 2 < scrollOffset
										+ viewWidth) {
							units[i].setState(READY);
						}
						// 远程单位攻击时发射飞行物
						if (units[i].kind == 2
								&& units[i].state == ATTACK) {
							units[i].update();
							if (units[i].isReadyToFire()) {
								// Bit 1 of moveFlags marks a unit facing left, so its projectile
								// sprite gets -1 instead of 1, matching that facing.
								if ((units[i].moveFlags & 1) != 0) {
									effects[i] = new EffectSprite((byte) 9,
											(short) (units[i].position.x * 2),
											(short) (units[i].position.y * 2 + 66),
											(short) -1, (short) 0);
								} else {
									effects[i] = new EffectSprite((byte) 9,
											(short) (units[i].position.x * 2),
											(short) (units[i].position.y * 2 + 66),
											(short) 1, (short) 0);
								}
							}
						}
						// 特技：击退范围内所有敌人
						else if (i == 0 && units[i].state == SKILL) {
							// When the hero's skill animation reports completion, every active
							// non-NPC enemy in the wave goes into HURT and takes 10 damage,
							// whatever its distance. The direction flag is true when the hero's
							// centre is right of the enemy's.
							if (units[0].update()) {
								hitEffect = new EffectSprite(units[0].kind,
										(short) (units[FRIENDLY].position.x * 2),
										(short) (units[FRIENDLY].position.y * 2 + 66),
										(short) 0, (short) 0);
								for (byte j = 1; j < units.length; j++) {
									if (units[j] != null
											&& units[j].kind != NPC
											&& units[j].state != FLY_AWAY
											&& units[j].state != LOSE
											&& units[j].state != EVOLVE
											&& units[j].state != 0) {
										units[j].setState(HURT);
										if ((units[0].position.x + GameData.widthTable[0] / 2) > (units[j].position.x + GameData.widthTable[units[j].kind] / 2)) {
											units[j].applyDamage(
													units[FRIENDLY].kind, true,
													10);
										} else {
											units[j].applyDamage(
													units[FRIENDLY].kind,
													false, 10);
										}
									}
								}
							}
						}
						// 附身判定逻辑：目标血量不高于五分之一时附身
						else if (i == 0 && units[i].state == POSSESS) {
							// The '#' key toggles possession: a possessed hero reverts at once and
							// keeps its facing as above.
							if (units[0].kind != FRIENDLY) {
								byte i3 = units[0].moveFlags;
								units[0].evolve(FRIENDLY, stage);
								units[0].setState(READY);
								units[0].setMoveFlags(i3);
							} else {
								// Possession needs a target that is not kind 5 or NPC, is not
								// downed, and has health at most a fifth of its maximum. With
								// maxHealth 100 the limit is 20: health 20 qualifies, while 21
								// sends the hero back to READY.
								selectedIndex = findTargetIndex();
								if (selectedIndex != -1
										&& units[selectedIndex].kind != 5
										&& units[selectedIndex].kind != NPC) {
									if (selectedIndex == -1
											|| units[selectedIndex].state == EVOLVE
											|| units[selectedIndex].state == LOSE
											|| units[selectedIndex].state == FLY_AWAY) {
										units[0].setState(READY);
									} else {
										int hp = units[selectedIndex].maxHealth / 5;
										if (units[selectedIndex].health <= hp) {
											// Both units enter SPECIAL, which keeps selectedIndex
											// alive, while chargeEffect travels from in front of
											// the hero to the target. The swap itself happens when
											// that sprite finishes.
											units[0].setState(SPECIAL);
											units[selectedIndex].setState(SPECIAL);
											short y1 = (short) ((units[FRIENDLY].position.y * 2 + 66)
													- GameData.heightTable[0] / 2);
											short startX;
											if ((units[0].moveFlags & 1) != 0) {
												startX = (short) ((units[FRIENDLY].position.x * 2 + GameData.leftFacingOffset[0]) - 30);
											} else {
												startX = (short) (units[FRIENDLY].position.x * 2 + GameData.rightFacingOffset[FRIENDLY] + 10);
											}
											short n3;
											if ((units[selectedIndex].moveFlags & 1) != 0) {
												n3 = (short) (units[selectedIndex].position.x * 2 + GameData.leftFacingOffset[units[selectedIndex].kind]);
											} else {
												n3 = (short) (units[selectedIndex].position.x * 2 + GameData.rightFacingOffset[units[selectedIndex].kind]);
											}
											if ((units[0].moveFlags & 1) != 0) {
												n3 -= 30;
											}
											// The fourth argument is the horizontal distance from
											// startX to the target's facing-dependent edge,
											// shortened by 30 when the hero faces left.
											chargeEffect = new EffectSprite(
													(byte) 7,
													startX,
													y1,
													(short) (n3 - startX),
													(short) 0);
										} else {
											units[0].setState(READY);
										}
									}
								} else {
									units[0].setState(READY);
								}
							}
						}
						// 正常移动更新逻辑
						else {
							units[i].update();
						}
						// 内存回收
						if (tickCounter++ > 100) {
							// tickCounter grows once per processed unit, not once per frame, so
							// garbage collection runs after about a hundred unit updates.
							tickCounter = 0;
							System.gc();
						}
					}
				}
			}

			// ===== 滚动限制及处理 =====
			short triggerX = (short) ((((viewWidth - 32) / 4) - 4));
			// A wave can end only when the hero faces right at x 120, or at x 160 while
			// GameData.itemsOnGround is nonzero. getBattleResult decides whether it ends.
			if ((units[FRIENDLY].position.x >= 120
					&& (units[FRIENDLY].moveFlags & 2) != 0 && GameData.itemsOnGround == 0)
					|| (units[FRIENDLY].position.x >= 160
							&& (units[FRIENDLY].moveFlags & 2) != 0 && GameData.itemsOnGround != 0)) {
				battleResult = getBattleResult();
				if (battleResult != 0) {
					switch (battleResult) {
					case 1:
						// Next wave: the scroll is reset and the hero is moved back by viewWidth /
						// 2 = 88 units. So x 120 becomes 32, exactly triggerX, and no limit is
						// set, while x 160 becomes 72 and scrollLimit becomes 72.
						turn++;
						scrollOffset = 0;
						units[FRIENDLY].position.x = (short) (units[FRIENDLY].position.x - viewWidth / 2);
						if (units[FRIENDLY].position.x - scrollOffset / 2 > triggerX) {
							scrollLimit = (byte) (units[FRIENDLY].position.x - scrollOffset / 2);
						}
						// 增加分数
						if (GameData.itemsOnGround != 0) {
							for (int i = 1; i < units.length; i++) {
								// Items not picked up (FLY_AWAY with nonzero variant) still score
								// as the wave is left, but only while GameData.itemsOnGround is nonzero.
								if (units[i] != null
										&& units[i].state == FLY_AWAY
										&& units[i].variant != 0) {
									GameData.score += GameData.killScores[units[i].kind][0];
								}
							}
						}
						loadStage(stage, turn);
						break;
					case 2:
						// The last wave ends only after the hero has stayed in the trigger
						// condition for 32 updates.
						if (stateTimer++ > 30) {
							stateTimer = 0;
							state = RANK_UP;
						}
						break;
					}
				}
			}
			// triggerX is (176 - 32) / 4 - 4 = 32, the view-relative hero x (in position units)
			// that scrolling tries to hold, moving 2 pixels per update. Hero x 60 with
			// scrollOffset 40 sits at 60 - 20 = 40, which is at least 33, so scrollOffset becomes
			// 42. Scrolling back left happens only while the hero faces left; otherwise the offset
			// snaps so the hero sits at triggerX.
			short playerX = units[FRIENDLY].position.x;
			// 向右移动超出阈值
			if (playerX - scrollOffset / 2 >= triggerX + 1) {
				scrollOffset += 2;
				scrollLimit = -1;
			}
			// 向左移动超出阈值
			else if (playerX - scrollOffset / 2 <= triggerX - 1
					&& (units[FRIENDLY].moveFlags & 1) != 0) {
				scrollOffset -= 2;
				scrollLimit = -1;
			}
			// 向左移动调整
			else if (playerX - scrollOffset / 2 < triggerX) {
				scrollOffset = (short) ((units[FRIENDLY].position.x - triggerX) * 2);
				scrollLimit = -1;
			}
			// 面向右侧时按滚动限制推进
			else if (playerX - scrollOffset / 2 > triggerX + 1
					&& (units[FRIENDLY].moveFlags & 2) != 0) {
				if (scrollLimit != -1 && playerX - scrollOffset / 2 == scrollLimit + 1) {
					scrollOffset += 2;
				}
			}
			// 无滚动限制时重新对齐
			else if (playerX - scrollOffset / 2 > triggerX + 1 && scrollLimit == -1) {
				scrollOffset = (short) ((units[FRIENDLY].position.x - triggerX) * 2);
				scrollLimit = -1;
			}
			// 不允许越界
			if (scrollOffset < 0) {
				// The clamp to 0..viewWidth matches drawBackground, whose two blits cover the
				// 176-pixel map for any offset in that range.
				scrollOffset = 0;
			} else if (scrollOffset > viewWidth) {
				scrollOffset = viewWidth;
			}
			// ===== 处理各种效果帧 =====
			// 移动特效
			if (moveEffect != null) {
				if (moveEffect.nextFrame()) {
					moveEffect = null;
				}
			}
			// 最后一波的特效，播放完毕后本关结束
			if (effect != null) {
				// Returning here skips the remaining effect updates for this frame.
				if (effect.nextFrame()) {
					state = RANK_UP;
					return false;
				}
			}
			// 命中特效
			if (hitEffect != null) {
				if (hitEffect.nextFrame()) {
					hitEffect = null;
				}
			}
			// 附身特效，播放完毕后主角变为目标单位
			if (chargeEffect != null) {
				// The hero takes the target's kind, position and facing in READY, and the target's
				// slot is emptied.
				if (chargeEffect.nextFrame()) {
					chargeEffect = null;
					units[FRIENDLY].evolve(units[selectedIndex].kind, stage);
					units[FRIENDLY].position.setPosition(
							units[selectedIndex].position.x,
							units[selectedIndex].position.y);
					units[FRIENDLY].setMoveFlags(units[selectedIndex].moveFlags);
					units[FRIENDLY].setState(READY);
					units[selectedIndex] = null;
					selectedIndex = -1;
				}
			}
			// 清除已结束的飞行物特效
			for (int i = 0; i < units.length; i++) {
				if (effects[i] != null) {
					// A projectile is dropped when its animation ends or when its tickCount is 0.
					if (effects[i].nextFrame() || effects[i].tickCount == 0) {
						effects[i] = null;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Only records intent: it changes menu fields, the save choice, or the hero's state, move
	 * flags and target, and update carries out the rest.
	 */
	public final void onKeyPressed(int code) {
		// 特效播放时，不能对按键响应
		if (effect != null) {
			return;
		}
		// 软键 -6 打开菜单
		if (code == -6 && !menuOpen && state == PLAYING && !paused) {
			menuOpen = true;
			return;
		}
		if (menuOpen) {
			if (menuChoice == -1) {
				// 上下移动菜单光标
				if (code == -1 || code == Canvas.KEY_NUM2) {
					// Wrap-around: from row 0, the decrement gives -1, adding the 3 items gives 2,
					// and the modulo keeps it at 2.
					menuCursor--;
					menuCursor += menuItems.length;
					menuCursor %= menuItems.length;
					return;
				}
				if (code == -2 || code == Canvas.KEY_NUM8) {
					menuCursor++;
					menuCursor %= menuItems.length;
					return;
				}
				// Row 0 closes the menu; rows 1 and 2 are stored in menuChoice for update to act
				// on.
				if (code == -5 || code == Canvas.KEY_NUM5 || code == -6) {
					switch (menuCursor) {
					case 0:// 继续游戏
					{
						menuOpen = false;
					}
						return;
					case 1:// 游戏帮助
					case 2:// 回主菜单
					case 3:
						// 设置菜单选项，处理对象为menuChoice
						menuChoice = (byte) menuCursor;
						return;
					}
				} else if (code == -7) {
					menuOpen = false;
				}
			} else if (menuChoice == 2) {
				// With row 2 chosen, confirm calls MainCanvas.saveOptions and -7 goes back to the
				// list.
				if (code == -5 || code == Canvas.KEY_NUM5 || code == -6) {
					MainCanvas.saveOptions();
					return;
				}
				if (code == -7) {
					menuChoice = -1;
					menuCursor = 0;
				}
			}
		} else {
			// At the save prompt, '0' skips and '1' saves on the next update.
			if (state == SAVE) {
				if (code == Canvas.KEY_NUM0) {
					state = FROZEN;
					return;
				}
				if (code == Canvas.KEY_NUM1) {
					state = SAVING;
				}
			} else if (units == null || units[FRIENDLY] == null) {
			} else {// 根据主角状态处理按键
				byte status = units[0].state;
				// The hero's state selects the handling: WALK while walking, READY while
				// standing, ATTACK while attacking, HURT while being hit.
				switch (status) {
				case WALK:
				case READY: {
					// Fire starts ATTACK even when no target is found or the target is the NPC;
					// only a target that is not downed is actually hit.
					if (code == Canvas.KEY_NUM5 || code == -5) {
						units[0].setState(ATTACK);
						selectedIndex = findTargetIndex();
						if (selectedIndex == -1) {
							return;
						}
						if (units[selectedIndex].kind == NPC) {
							return;
						}
						// A hit puts the target in HURT and attacks it, with direction true when
						// the hero's centre is right of the target's. It also replaces any hit
						// sprite with a new one above the target.
						if (units[selectedIndex].state != FLY_AWAY
								&& units[selectedIndex].state != EVOLVE
								&& units[selectedIndex].state != LOSE) {
							units[selectedIndex].setState(HURT);
							// 设置攻击方向
							boolean toRight = false;
							if (units[FRIENDLY].position.x
									+ GameData.widthTable[0]
									/ 2 > units[selectedIndex].position.x
									+ GameData.widthTable[units[selectedIndex].kind]
									/ 2) {
								toRight = true;
							}
							units[selectedIndex].attack(stage,
									units[FRIENDLY].kind, toRight);
							// 构造受打特效
							if (moveEffect != null) {
								moveEffect = null;
							}
							moveEffect = new EffectSprite((byte) 8, (short) (units[selectedIndex].position.x * 2),
									(short) (units[selectedIndex].position.y * 2 + 66 - GameData.widthTable[units[selectedIndex].kind]),
									(short) 0, (short) 0);
						} else {
							// A target in EVOLVE is finished off: it turns FLY_AWAY and scores
							// killScores[kind][1].
							if (units[selectedIndex].state == EVOLVE) {
								units[0].setState(READY);
								units[selectedIndex].setState(FLY_AWAY);
								GameData.score += GameData.killScores[units[selectedIndex].kind][1];
							} else if (units[selectedIndex].state == FLY_AWAY) {
								// A FLY_AWAY unit with variant 2 or 1 is an item. Variant 2
								// restores full health. Variant 1 adds a third of maxHealth,
								// capped at the maximum, so 70 of 90 becomes 100 and then 90.
								// Setting variant to 0 lets update remove the item, which also
								// adds killScores[kind][0] and counts toward rage.
								if (units[selectedIndex].variant == 2) {
									// 恢复血量
									units[0].health = units[0].maxHealth;
									// 标记道具已使用
									units[selectedIndex].variant = 0;
									System.gc();
									GameData.itemsOnGround--;
								} else if (units[selectedIndex].variant == 1) {
									// 增加血量
									units[0].health += units[0].maxHealth / 3;
									if (units[0].health > units[0].maxHealth) {
										units[0].health = units[0].maxHealth;
									}
									// 标记道具已使用
									units[selectedIndex].variant = 0;
									System.gc();
									GameData.itemsOnGround--;
								}
							}
						}
					} else if (code == -3 || code == Canvas.KEY_NUM4 || code == -4
							|| code == Canvas.KEY_NUM6 || code == -1 || code == Canvas.KEY_NUM2
							|| code == -2 || code == Canvas.KEY_NUM8) {
						// 方向键移动
						units[0].setState(WALK);
						// Directions are bit flags, matching computeAttackFlags: 1 left, 2 right,
						// 4 up, 8 down. Each press replaces the flags with a single direction.
						int direction = 0;
						switch (code) {
						case -4:
						case Canvas.RIGHT:
						case Canvas.KEY_NUM6:
							direction = 2;
							break;
						case -3:
						case Canvas.LEFT:
						case Canvas.KEY_NUM4:
							direction = 1;
							break;
						case -2:
						case Canvas.DOWN:
						case Canvas.KEY_NUM8:
							direction = 8;
							break;
						case -1:
						case Canvas.UP:
						case Canvas.KEY_NUM2:
							direction = 4;
							break;
						default:
							break;
						}
						units[0].setMoveFlags((byte) direction);
					} else if (code == Canvas.KEY_POUND) {
						units[0].setState(POSSESS);
					} else if (code == Canvas.KEY_STAR) {
						// '*' starts SKILL only while a rage charge is left, and spends that
						// charge.
						if (rage > 0) {
							rage--;
							units[0].setState(SKILL);
						}
					}
					break;
				}
				case ATTACK: {
					if (code == Canvas.KEY_NUM5 || code == -5) {
						byte tier;
						// Each extra fire press during an attack raises the combo tier by one, up
						// to 3. The hit itself is left to update through pendingAttack.
						if ((tier = units[FRIENDLY].getAttackTier()) < 3) {
							selectedIndex = findTargetIndex();
							units[FRIENDLY].setComboLength(++tier);
							pendingAttack = true;
							return;
						}
					}
					if (code == Canvas.KEY_POUND) {
						units[0].setState(POSSESS);
					} else if (code == Canvas.KEY_STAR) {
						if (rage > 0) {
							rage--;
							units[0].setState(SKILL);
						}
					}
					break;
				}
				// While hurt, only skill and possession can be started.
				case HURT: {
					if (code == Canvas.KEY_STAR) {
						if (rage > 0) {
							rage--;
							units[0].setState(SKILL);
						}
					} else if (code == Canvas.KEY_POUND) {
						units[0].setState(POSSESS);
					}
					break;
				}
				default:
					break;
				}
			}
		}
	}

	// 按键松开后的移动
	public final void onKeyReleased(int code) {
		// Releasing any direction key while walking stops the hero in READY; other releases and
		// other states change nothing.
		if (units == null || units[FRIENDLY] == null) {
		} else {
			byte status = units[FRIENDLY].state;
			switch (status) {
			// 移动时按键松开
			case GameScreen.WALK: {
				if (code == -3 || code == Canvas.KEY_NUM4
						|| code == -4 || code == Canvas.KEY_NUM6
						|| code == -1 || code == Canvas.KEY_NUM2
						|| code == -2 || code == Canvas.KEY_NUM8) {
					units[0].setState(GameScreen.READY);
				}
			}
			default:
				break;
			}
		}
	}

	/**
	 * Drops the references to units, the map image, tile data and effects. loadMap and loadStage
	 * build them again, and draw during play needs units and mapImage.
	 */
	public final void init() {
		units = null;
		mapImage = null;
		mapData = null;
		effects = null;
	}

	/**
	 * Copies a width by height block whose bottom left lands at (destX, destY), taken from the
	 * image columns starting at offsetX and the rows ending at offsetY. The clip confines drawing
	 * to the block, and the image is shifted so that its row offsetY lines up with destY. Example:
	 * offsetY 19 with height 7 shows image rows 12 to 18.
	 */
	private static void drawScrolledImage(Image image, int destX, int destY,
			int offsetX, int offsetY, int width, int height, Graphics g) {
		g.setClip(destX, destY - height, width, height);
		g.drawImage(image, destX - offsetX, destY + image.getHeight()
				- offsetY, Graphics.LEFT | Graphics.BOTTOM);
	}

	/**
	 * Wraps the map horizontally: with scrollOffset 40, map columns 40 to 175 fill screen x 0 to
	 * 135 and columns 0 to 39 fill x 136 to 175.
	 */
	private void drawBackground(Graphics g) {
		// 绘制背景map
		int mapVInner = mapHeight;
		int mapHInner = mapWidth;
		drawScrolledImage(mapImage, 0, mapVInner, scrollOffset, mapVInner,
				mapHInner - scrollOffset, mapVInner, g);
		drawScrolledImage(mapImage, mapHInner - scrollOffset, mapVInner, 0,
				mapVInner, scrollOffset, mapVInner, g);
	}

	/**
	 * Draws the score text at the top, then the bottom panel, the portrait, the health bar, one
	 * life icon every 10 pixels from x 54, and the rage gauge.
	 */
	private void drawHud(Graphics g) {
		// 绘制头像框、血槽等ui图片
		g.setClip(0, 0, viewWidth, viewHeight);
		g.setColor(255, 255, 255);
		g.drawString("修为值:" + Integer.toString(GameData.score), 3,
				1, Graphics.LEFT | Graphics.TOP);
		drawScrolledImage(GameData.images[36], 0, viewHeight, 0, 41, 176, 41, g);
		drawScrolledImage(GameData.images[45], 7, 206, 0, 22,
				41, 22, g);
		drawScrolledImage(GameData.images[38], 54, 192, 0, 12, 61, 12, g);
		try {
			if (units != null && units[0] != null) {
				drawProgressBar(units[0].health, g);
			}
		} catch (Exception exception) {
		}
		for (int i = 0; i < lives; i++) {
			drawScrolledImage(GameData.images[43], 54 + 10 * i, 202, 0, 8, 8, 8, g);
		}
		drawScrolledImage(GameData.images[40], 122, 204, 0, 29,
				47, 29, g);
		drawEnergy(rage, g);
	}

	/**
	 * Levels outside 0..4 draw nothing. Each level up to 4 adds one 15 by 7 quarter of the gauge
	 * image at a fixed corner.
	 */
	private static void drawEnergy(int energyLevel, Graphics g) {
		if (energyLevel < 0 || energyLevel > 4) {
			return;
		}
		if (energyLevel > 0) {
			drawScrolledImage(GameData.images[41], 127, 187, 0, 7, 15, 7, g);
		}
		if (energyLevel > 1) {
			drawScrolledImage(GameData.images[41], 128, 199, 0, 19, 15, 7, g);
		}
		if (energyLevel > 2) {
			drawScrolledImage(GameData.images[41], 148, 199, 20, 19, 15, 7, g);
		}
		if (energyLevel > 3) {
			drawScrolledImage(GameData.images[41], 148, 187, 20, 7, 15, 7, g);
		}
	}

	/**
	 * Splits the bar into stage segments of maxHealth / stage each. The full 57-pixel bar is
	 * painted in the colour of the last filled segment, then the partial segment on top in the
	 * next colour. Example stage 2, maxHealth 200, health 150: the segment is 100, colorIndex is
	 * 1, the remainder is 50, and barWidth is 50 * 57 / 100 = 28. value is only checked for sign.
	 * A segment width of 0 throws inside the try, and nothing is drawn.
	 */
	private void drawProgressBar(int value, Graphics rg) {
		try {
			if (value < 0) {
				return;
			}
			short maxValue = this.units[0].maxHealth;
			short remainingValue = this.units[0].health;
			int segmentWidth = maxValue / stage;
			int colorIndex = remainingValue / segmentWidth;
			int remainder = remainingValue % segmentWidth;
			int totalSegments = stage;
			int barWidth = remainder * 57 / (maxValue / totalSegments);
			if (colorIndex > 0) {
				rg.setColor(GameData.palette[colorIndex - 1][0],
						GameData.palette[colorIndex - 1][1],
						GameData.palette[colorIndex - 1][2]);
				rg.fillRect(56, 184, 57, 6);
			}
			if (barWidth != 0 && colorIndex >= 0) {
				rg.setColor(GameData.palette[colorIndex][0],
						GameData.palette[colorIndex][1],
						GameData.palette[colorIndex][2]);
				rg.fillRect(56, 184, barWidth, 6);
			}
		} catch (Exception exception) {
			return;
		}
	}

	/**
	 * Makes enemy decisions for slots 1 upward. Only units in WALK or READY decide; the rest are
	 * left to their own update calls.
	 */
	private void updateUnits() {
		for (byte i = 1; i < units.length; i++) {
			if (units[i] == null) {
				continue;
			}
			switch (units[i].state) {
			case WALK:
				// An enemy in reach attacks only while the hero is neither HURT nor in SKILL, and
				// only when GameData.rollChance(2) passes. The hero is then put in HURT and hit,
				// with direction true when the enemy's centre is right of the hero's, and a hit
				// sprite is placed on the hero. A failed roll stops the enemy in READY.
				if (isInRange(i)) {
					if (units[FRIENDLY].state != HURT
							&& units[FRIENDLY].state != SKILL) {
						if (GameData.rollChance(2)) {
							units[i].setState(ATTACK);
							units[FRIENDLY].setState(HURT);
							if (units[i].position.x + GameData.widthTable[units[i].kind] / 2 > units[FRIENDLY].position.x
									+ GameData.widthTable[0] / 2) {
								units[FRIENDLY].attack(stage, units[i].kind,
										true);
							} else {
								units[FRIENDLY].attack(stage, units[i].kind,
										false);
							}
							if (moveEffect != null) {
								moveEffect = null;
							}
							moveEffect = new EffectSprite((byte) 8, (short) (units[FRIENDLY].position.x * 2),
									(short) (units[FRIENDLY].position.y * 2 + 66 - GameData.widthTable[units[FRIENDLY].kind]),
									(short) 0, (short) 0);
						} else {
							units[i].setState(READY);
						}
					} else {
						units[i].setState(READY);
					}
				} else {
					// Out of reach, a passed rollChance(50) picks new move flags from
					// computeAttackFlags. A vertical need wins when it is the only one; when a
					// horizontal need also exists, another roll chooses between them, so an enemy
					// closes distance one axis at a time.
					if (GameData.rollChance(50)) {
						byte flags = computeAttackFlags(units[i]);
						if ((flags & 4) != 0) {
							if ((flags & 1) != 0 || (flags & 2) != 0) {
								if (GameData.rollChance(50)) {
									units[i].setMoveFlags((byte) 4);
								} else if ((flags & 1) != 0) {
									units[i].setMoveFlags((byte) 1);
								} else {
									units[i].setMoveFlags((byte) 2);
								}
							} else {
								units[i].setMoveFlags((byte) 4);
							}
						} else if ((flags & 8) != 0) {
							if ((flags & 1) != 0 || (flags & 2) != 0) {
								if (GameData.rollChance(50)) {
									units[i].setMoveFlags((byte) 8);
								} else if ((flags & 1) != 0) {
									units[i].setMoveFlags((byte) 1);
								} else {
									units[i].setMoveFlags((byte) 2);
								}
							} else {
								units[i].setMoveFlags((byte) 8);
							}
						} else if ((flags & 1) != 0) {
							units[i].setMoveFlags((byte) 1);
						} else if ((flags & 2) != 0) {
							units[i].setMoveFlags((byte) 2);
						}
					}
				}
				break;
			case READY:
				if (units[i].kind == NPC) {
					break;
				}
				// An NPC never walks or attacks here. A READY enemy out of reach starts walking;
				// one in reach rolls to attack as in WALK, and stays READY while the hero is HURT
				// or in SKILL.
				if (!isInRange(i)) {
					units[i].setState(WALK);
					break;
				}
				if (units[FRIENDLY].state != HURT
						&& units[FRIENDLY].state != SKILL) {
					if (GameData.rollChance(2)) {
						units[i].setState(ATTACK);
						units[FRIENDLY].setState(HURT);
						if (units[i].position.x + GameData.widthTable[units[i].kind] / 2 > units[FRIENDLY].position.x
								+ GameData.widthTable[0] / 2) {
							units[FRIENDLY].attack(stage, units[i].kind, true);
						} else {
							units[FRIENDLY].attack(stage, units[i].kind, false);
						}
						// 设置受打特效
						if (moveEffect != null) {
							moveEffect = null;
						}
						moveEffect = new EffectSprite((byte) 8, (short) (units[FRIENDLY].position.x * 2),
								(short) (units[FRIENDLY].position.y * 2 + 66 - GameData.widthTable[units[FRIENDLY].kind]),
								(short) 0, (short) 0);
					}
				} else {
					units[i].setState(READY);
				}
				break;
			default:
				break;
			}
		}
	}

	// 根据玩家和敌方单位的相对位置，决定敌方单位可用的移动方向（位掩码）
	private byte computeAttackFlags(Creature unit) {
		byte flags = 0;
		// 设置移动方向
		short x;
		short y;
		// x compares centres in pixels with a 3-pixel dead zone; y compares position units with a
		// dead zone of 1. Example: an enemy centre of 150 against a hero centre of 100 sets 1
		// (move left), and enemy y 20 against hero y 18 adds 4 (move up).
		x = (short) (unit.position.x * 2 + GameData.widthTable[unit.kind] / 2);
		y = unit.position.y;
		if (x > units[0].position.x * 2 + GameData.widthTable[0] / 2 + 3) {
			flags = 1;
		} else if (x < units[0].position.x * 2 + GameData.widthTable[0] / 2 - 3) {
			flags = 2;
		}
		if (y > units[0].position.y + 1) {
			flags |= 4;
		} else if (y < units[0].position.y - 1) {
			flags |= 8;
		}
		return flags;
	}

	// 敌方单位攻击判定
	private boolean isInRange(byte index) {
		if (index == 0 || index >= units.length || units[index] == null) {
			return false;
		}
		// No enemy is in reach of a hero in SKILL, LOSE, EVOLVE or FLY_AWAY.
		if (units[FRIENDLY].state == SKILL || units[FRIENDLY].state == LOSE
				|| units[FRIENDLY].state == EVOLVE
				|| units[FRIENDLY].state == FLY_AWAY) {
			return false;
		}
		int gray = 0;
		int playerWidth = units[FRIENDLY].position.x * 2 + GameData.widthTable[0] / 2;
		int enemyWidth = units[index].position.x * 2
				+ GameData.widthTable[units[index].kind] / 2;
		// allign is the sum of both half widths. The enemy centre minus the hero centre must lie
		// within -allign..allign, extended by 3 pixels on the side the enemy faces, and y may
		// differ by at most 1.
		int allign = GameData.widthTable[0] / 2 + GameData.widthTable[units[index].kind]
				/ 2;
		int yDeatil = units[index].position.y - units[FRIENDLY].position.y;
		if ((units[index].moveFlags & 1) != 0) {
			if (enemyWidth - playerWidth >= -allign
					&& enemyWidth - playerWidth <= allign + 3) {
				if (yDeatil == 0 || yDeatil == 1 || yDeatil == -1) {
					gray = 1;
				}
			}
		}
		// 敌人面向右侧
		else {
			if (enemyWidth - playerWidth <= allign
					&& enemyWidth - playerWidth >= -(allign + 3)) {
				if (yDeatil == 0 || yDeatil == 1 || yDeatil == -1) {
					gray = 1;
				}
			}
		}
		if (gray != 0) {
			return true;
		}
		return false;
	}

	// 根据玩家位置查找范围内的敌军，忽略状态5的单位
	private byte findTargetIndex() {
		// Returns the first slot in array order, not the nearest. That slot's centre lies within
		// the sum of half widths of the hero's centre, plus 3 pixels on the side the hero faces,
		// and its y differs by at most 2. NPCs, items and downed units can be returned, so callers
		// check kind and state.
		for (byte i = 1; i < units.length; i++) {
			if (units[i] == null || units[i].state == LOSE) {
				continue;
			}
			int gray = 0;
			int allign = 0;
			int yDeatil;
			int playerWidth = units[FRIENDLY].position.x * 2 + GameData.widthTable[0] / 2;
			int enemyWidth = units[i].position.x * 2 + GameData.widthTable[units[i].kind] / 2;
			allign = GameData.widthTable[0] / 2 + GameData.widthTable[units[i].kind] / 2;
			if ((units[0].moveFlags & 1) != 0) {
				if (playerWidth - enemyWidth >= -allign && playerWidth - enemyWidth <= allign + 3) {
					yDeatil = units[0].position.y - units[i].position.y;
					if (yDeatil == 0 || yDeatil == 1 || yDeatil == -1
							|| yDeatil == 2 || yDeatil == -2) {
						gray = 1;
					}
				}
			} else {
				if (enemyWidth - playerWidth >= -allign && enemyWidth - playerWidth <= allign + 3) {
					yDeatil = units[0].position.y - units[i].position.y;
					if (yDeatil == 0 || yDeatil == 1 || yDeatil == -1
							|| yDeatil == 2 || yDeatil == -2) {
						gray = 1;
					}
				}
			}
			if (gray != 0) {
				return i;
			}
		}
		return -1;
	}

	/*
	 * 每消灭一个敌人计数一次，计数达到 5、7、10、15 时特技次数加一，最多 4 次
	 */
	private void updateRage() {
		// Surplus kills carry over: at rage 1 with killCount 6, the next kill makes 7, so rage
		// becomes 2 and killCount 0. At rage 4 the increment is undone, so the count stays put.
		killCount++;
		switch (rage) {
		case 0:
			if (killCount >= 5) {
				rage++;
				killCount -= 5;
			}
			break;
		case 1:
			if (killCount >= 7) {
				rage++;
				killCount -= 7;
			}
			break;
		case 2:
			if (killCount >= 10) {
				rage++;
				killCount -= 10;
			}
			break;
		case 3:
			if (killCount >= 15) {
				rage++;
				killCount -= 15;
			}
			break;
		case 4:
			killCount--;
			break;
		}
	}

	/**
	 * Returns null when the image cannot be created.
	 */
	public static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception exception) {
			return null;
		}
	}

	/**
	 * An occupied slot is left as it is, so repeated calls load each image once; a failed load
	 * leaves the slot null.
	 */
	public static void loadImageSlot(int slot, String path) {
		try {
			if (GameData.images[slot] == null) {
				GameData.images[slot] = Image.createImage(path);
			}
		} catch (Exception exception) {
		}
	}

	/**
	 * Clearing the slot makes the next loadImageSlot call for it load again.
	 */
	private static void unloadImage(int slot) {
		GameData.images[slot] = null;
		System.gc();
	}

	/**
	 * Builds what a stage needs: HUD images, the composed background, sprite groups and the damage
	 * tables. Indices outside 1..4 do nothing.
	 */
	private void loadMap(byte mapIndex) {
		if (mapIndex < 1 || mapIndex > 4) {
			return;
		}
		if (GameData.images[36] == null) {
			loadImageSlot(36, "/ban.png");
		}
		if (GameData.images[37] == null) {
			loadImageSlot(37, "/enemyCao.png");
		}
		if (GameData.images[38] == null) {
			loadImageSlot(38, "/renzheCao.png");
		}
		if (GameData.images[39] == null) {
			loadImageSlot(39, "/bianShen.png");
		}
		if (GameData.images[40] == null) {
			loadImageSlot(40, "/tejiCao.png");
		}
		if (GameData.images[41] == null) {
			loadImageSlot(41, "/teji.png");
		}
		if (GameData.images[43] == null) {
			loadImageSlot(43, "/fu.png");
		}
		if (GameData.images[45] == null) {
			loadImageSlot(45, "/touxiang.png");
		}
		if (GameData.images[46] == null) {
			loadImageSlot(46, "/yaoLing.png");
		}
		if (GameData.images[47] == null) {
			loadImageSlot(47, "/yaoShang.png");
		}
		if (GameData.images[48] == null) {
			loadImageSlot(48, "/linghun.png");
		}
		// The tile sheet and tile data names come from the stage field; stage 2 gives /map2.png
		// and /map2.mpd.
		String mapDataFile;
		mapData = new byte[64];
		mapImagePath = "/map";
		mapImagePath += stage;
		mapImagePath += ".png";
		mapDataFile = "/map";
		mapDataFile += stage;
		mapDataFile += ".mpd";
		// Slot 0 is emptied first so that loadImageSlot loads this stage's tile sheet instead of
		// keeping the earlier one.
		unloadImage(0);
		// 加载背景图片
		loadImageSlot(0, mapImagePath);
		// 加载背景数据
		try {
			InputStream in = getClass().getResourceAsStream(mapDataFile);
			// Read errors are swallowed; bytes read before the failure stay in mapData.
			for (byte i = 0; i < 64; i++) {
				mapData[i] = (byte) in.read();
			}
			in.close();
			System.gc();
		} catch (Exception exception) {
		}
		mapImage = Image.createImage(mapWidth, mapHeight);
		Graphics g = mapImage.getGraphics();
		// 绘制背景图片
		for (byte row = 0; row < 8; row++) {
			for (byte col = 0; col < 8; col++) {
				// Each byte is a 1-based tile column in the sheet. Byte 3 gives tileIndex 2, so
				// the sheet is drawn 44 pixels to the left and the 22-pixel clip shows its columns
				// 44 to 65. Eight 22-pixel tiles make the 176-pixel map.
				int tileIndex = mapData[row * 8 + col] - 1;
				g.setClip(col * 22, row * 22, 22, 22);
				g.drawImage(GameData.images[0], col * 22 - tileIndex * 22, row
						* 22, Graphics.LEFT | Graphics.TOP);
			}
		}
		// The tile sheet is only needed while composing, so slot 0 is freed afterwards.
		unloadImage(0);
		System.gc();
		loadImagesForGroup(0);
		loadImagesForGroup(1);
		loadImagesForGroup(2);
		loadImagesForGroup(3);
		loadImagesForGroup(4);
		loadImagesForGroup(5);
		// The 6 by 6 damage tables are allocated once and refilled for each stage.
		if (GameData.minDamage == null) {
			GameData.minDamage = new short[6][6];
		}
		if (GameData.maxDamage == null) {
			GameData.maxDamage = new short[6][6];
		}
		// 读取 .atd 数据表
		String atdFile = "/" + mapIndex + ".atd";
		try {
			InputStream fi = getClass().getResourceAsStream(atdFile);
			DataInputStream df = new DataInputStream(fi);
			for (byte i = 0; i < 6; i++) {
				for (byte j = 0; j < 6; j++) {
					// The .atd holds 36 pairs of shorts, interleaved per cell as minDamage then
					// maxDamage.
					GameData.minDamage[i][j] = df.readShort();
					GameData.maxDamage[i][j] = df.readShort();
				}
			}
			df.close();
		} catch (Exception exception) {
		}
	}

	/**
	 * Group n fills slots 5n + 1 to 5n + 5. Groups 1 to 4 load four images each and leave their
	 * third slot empty.
	 */
	private static void loadImagesForGroup(int index) {
		switch (index) {
		case 0:// 人员1
		{
			loadImageSlot(1, "/renzheZou.png");
			loadImageSlot(2, "/renzheGong.png");
			loadImageSlot(3, "/renzheFang.png");
			loadImageSlot(4, "/renzheShou.png");
			loadImageSlot(5, "/renzheSi.png");
			break;
		}
		// 人员2
		case 1: {
			loadImageSlot(6, "/dengZou.png");
			loadImageSlot(7, "/dengGong.png");
			loadImageSlot(9, "/dengShou.png");
			loadImageSlot(10, "/dengSi.png");
			break;
		}
		// 人员3
		case 2: {
			loadImageSlot(11, "/lvmaoZou.png");
			loadImageSlot(12, "/lvmaoGong.png");
			loadImageSlot(14, "/lvmaoShou.png");
			loadImageSlot(15, "/lvmaoSi.png");
			break;
		}
		// 人员4
		case 3: {
			loadImageSlot(16, "/tiejiaZou.png");
			loadImageSlot(17, "/tiejiaGong.png");
			loadImageSlot(19, "/tiejiaShou.png");
			loadImageSlot(20, "/tiejiaSi.png");
			break;
		}
		// 人员5
		case 4: {
			loadImageSlot(21, "/jushiZou.png");
			loadImageSlot(22, "/jushiGong.png");
			loadImageSlot(24, "/jushiShou.png");
			loadImageSlot(25, "/jushiSi.png");
			break;
		}
		// 人员6
		case 5: {
			loadImageSlot(26, "/bossZou.png");
			loadImageSlot(27, "/bossGong.png");
			loadImageSlot(28, "/bossFang.png");
			loadImageSlot(29, "/bossShou.png");
			loadImageSlot(30, "/bossSi.png");
			break;
		}
		}
	}

	/**
	 * Rebuilds units for one wave from /N.cd. The file holds a wave-count byte, one size byte per
	 * wave, then 3 bytes per unit for all waves in order. The hero in slot 0 is carried over,
	 * except on turn 1 or when none exists, where a new one starts at (9, 7).
	 */
	private void loadStage(byte stageIndex, byte turnIndex) {
		// 保留主角
		Creature mainCreature = null;
		if (units != null) {
			mainCreature = units[0];
		}
		units = null;
		System.gc();
		// 最后一关最后一波
		if (stage == 4 && turnIndex == GameData.waveCount) {
			// The extra last wave of stage 4 holds only the hero and an NPC at (120, 27) facing
			// left. Its test relies on GameData.waveCount from an earlier call for this stage. It
			// returns before itemsOnGround is reset and before effects is reallocated.
			units = new Creature[2];
			units[0] = mainCreature;
			units[1] = new Creature(NPC);
			units[1].health = 100;
			units[1].maxHealth = 100;
			units[1].setMoveFlags((byte) 1);
			units[1].position.setPosition((short) 120, (short) 27);
			return;
		}
		GameData.itemsOnGround = 0;
		hitEffect = null;
		String path = "/" + stageIndex + ".cd";
		try {
			dataStream = getClass().getResourceAsStream(path);
			dataIn = new DataInputStream(dataStream);
			// In stage 4 one more wave is played than the file lists. waveCount is the stored count
			// plus one, and that extra last wave is built by the early return above, not from the
			// file.
			if (stage == 4) {
				GameData.waveCount = (byte) (dataIn.readByte() + 1);
				GameData.waveSizes = new byte[GameData.waveCount];
				for (int i = 0; i < GameData.waveCount - 1; i++) {
					GameData.waveSizes[i] = dataIn.readByte();
				}
				GameData.waveSizes[GameData.waveCount - 1] = 1;
			} else {
				GameData.waveCount = dataIn.readByte();
				GameData.waveSizes = new byte[GameData.waveCount];
				for (byte i = 0; i < GameData.waveCount; i++) {
					GameData.waveSizes[i] = dataIn.readByte();
				}
			}
			// One slot more than the wave size, for the hero.
			units = new Creature[GameData.waveSizes[turnIndex - 1] + 1];
			effects = new EffectSprite[units.length];
			if (turnIndex == 1) {
				units[0] = createUnit(stageIndex, FRIENDLY);
				units[0].position.setPosition((short) 9, (short) 7);
			} else {
				units[0] = mainCreature;
				if (units[0] == null) {
					units[0] = createUnit(stageIndex, FRIENDLY);
					units[0].position.setPosition((short) 9, (short) 7);
				}
			}
			// 跳过之前各波的单位数据（每个单位3字节）
			byte skipCount = 0;
			// Earlier waves are skipped at 3 bytes per unit: sizes 3 and 4 with turn 3 skip 7
			// units, which is 21 bytes.
			for (int index = 0; index < turnIndex - 1; index++) {
				skipCount += GameData.waveSizes[index];
			}
			dataIn.skipBytes(skipCount * 3);
			// 添加敌方单位
			for (int index = 1; index <= GameData.waveSizes[turnIndex - 1]; index++) {
				int monsterType = dataIn.readByte();
				units[index] = createUnit(stageIndex, (byte) monsterType);
				// x is stored relative to 88. The third byte is read as unsigned, so -56 becomes
				// 200. y is that value's remainder by 55 (200 gives 35), and variant is derived
				// from the same byte.
				short unitX = (short) (dataIn.readByte() + 88);
				short packed = dataIn.readByte();
				if (packed < 0) {
					packed += 256;
				}
				units[index].position.setPosition(unitX, (short) (packed % 55));
				units[index].variant = (byte) (-packed / 55);
			}
			dataIn.close();
			System.gc();
		} catch (Exception exception) {
		}
	}

	/**
	 * The hero starts facing right (2) and every other kind facing left (1). Both health and
	 * maxHealth come from healthTable for the stage and kind.
	 */
	private static Creature createUnit(byte mapIndex, byte kind) {
		Creature creature = new Creature(kind);
		// 设置移动方向
		if (kind == 0) {
			creature.setMoveFlags((byte) 2);
		} else {
			creature.setMoveFlags((byte) 1);
		}
		creature.maxHealth = creature.health = GameData.healthTable[mapIndex - 1][kind];
		return creature;
	}

	public final void destroy() {
	}
}
