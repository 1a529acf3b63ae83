package jp.ralrerel.zescapeky;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

final class GameView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	BitmapHolder overlayImage;
	BitmapHolder panelImage;
	BitmapHolder frameImage;
	Random random;
	private int countdown;
	private int frameCount;
	private boolean dirty;
	private int seed;
	BitmapHolder continueIcon;
	private int pendingKey;
	private int holdCount;
	private boolean showKeyboardHint;
	private boolean blinkOn;
	private boolean scoreFirstTap;
	private boolean actionUp;
	private int scrollX;
	private int scrollY;
	private int hitCount;
	private int itemCount;
	private int overrideCount;
	BitmapHolder backgroundImage;
	private int scrollOffset;
	private boolean portrait;
	private boolean flipped;
	private boolean hasPanel;
	private boolean offsetSideButtons;
	private int pressedKeys;
	private int currentPage;
	private String inputText;
	private boolean scrollMoved;
	private int scrollCellX;
	private int scrollCellY;
	private ScreenCanvas canvas;
	private ScreenCanvas screenCanvas;
	BitmapHolder iconImage;
	private boolean option2;
	private boolean option3;
	private boolean option4;
	private boolean pendingDraw;
	private boolean field1Changed;
	private boolean field2Changed;
	private boolean option1;
	BitmapHolder cursorImage;
	private int buttonCount;
	private int directionHeldValue;
	private boolean directionHeld;
	private int dialogScreen;
	private int dialogItemCount;
	private int dialogX;
	private int dialogY;
	private int dialogWidth;
	private int dialogHeight;
	private BitmapHolder portraitBackground;
	private BitmapHolder leftBackground;
	private BitmapHolder rightBackground;
	private String pendingText;
	private boolean textPending;
	boolean running;
	private int choiceCount;
	private int choiceScreen;
	private boolean monochromeButtons;
	BitmapHolder itemImage;
	BitmapHolder windowImage;
	BitmapHolder buttonImage;
	private int screenState = -10341;
	private boolean[] flags;
	private int[][] hitBoxes;
	private int[] hitScreen;
	private int[] hitGroup;
	private int[] hitKey;
	private BitmapHolder[] hitSprite;
	private String[] hitLabel;
	private int[] itemIds;
	private int[] itemSlots;
	private int[] itemWidths;
	private int[] itemHeights;
	private String[] itemLabels;
	private String[] itemNames;
	private BitmapHolder[] detailImages;
	private int[] overrideIds;
	private int[] overrideFlagIndex;
	private BitmapHolder[] overrideImages;
	private boolean[] keyReleased;
	private long[] keyReleaseTimes;
	private String field1Text;
	private String field2Text;
	private boolean[] inputFlags;
	private int[] touchX;
	private int[] touchY;
	private int[] buttonX;
	private int[] buttonY;
	private int[] buttonWidth;
	private int[] buttonHeight;
	private int[] buttonIds;
	private boolean[] buttonEnabled;
	private String[] buttonLabels;
	private boolean[] dialogItemEnabled;
	private int[] choiceX;
	private int[] choiceY;
	private int[] choiceWidth;
	private int[] choiceHeight;
	private int[] choiceId;
	private int[] choiceFontSize;
	private String[] choiceText;
	private String[] choiceSubText;

	private void onEvent(int type, int key) {
		// dirty starts false for every event, and any branch that needs the screen redrawn sets
		// it.
		dirty = false;
		switch (type) {
			case 0:
				dirty = true;
				holdCount = 0;
				this.pendingKey = key;
				handleKey(key);
				break;
			case 1:
				// show the keyboard hint once, keeping the text entered so far
				if (showKeyboardHint) {
					showKeyboardHint = false;
					// The current input text is saved and restored as pendingText once the hint
					// has been drawn.
					String text = this.inputText;
					screenCanvas.beginDraw();
					screenCanvas.setFontSize(12);
					drawOverlayBox(60, 100, 120, 40);
					drawOutlinedText("\u30b9\u30af\u30ea\u30fc\u30f3\u30bf\u30c3\u30c1\u3067\n\u30ad\u30fc\u30dc\u30fc\u30c9\u8868\u793a",
							66, 108, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
					screenCanvas.endDraw();
					pendingText = text;
					textPending = true;
				}
				break;
			case 2:
				switch (key) {
					case 0:
						{
							if (countdown > 0) {
								countdown--;
							}
							int repeatScreen;
							switch (screenState) {
								case 101:
								case 103:
								case 107:
									repeatScreen = 1;
									break;
								default:
									repeatScreen = 0;
									break;
							}
							if (repeatScreen != 0) {
								// repeat a held key on the 3rd tick and from the 5th tick on
								switch (pendingKey) {
									case 1:
									case 2:
									case 3:
									case 4:
									case 5:
										// Key ids 1 to 5 map to bits of the key state mask;
										// holdCount is cleared as soon as the bit for the pending
										// key drops.
										if ((getKeyState() & 1 << pendingKey) != 0) {
											holdCount++;
											// Repeat rule: the key fires again only when holdCount
											// is exactly 3 or at least 5, so a held key acts once
											// on press, skips a tick, fires on tick 3, skips tick
											// 4, then fires every tick after that.
											if (holdCount != 3 && holdCount < 5) {
												break;
											}
											handleKey(pendingKey);
											dirty = true;
											break;
										}
										holdCount = 0;
										break;
									default:
										break;
								}
								break;
							}
							// The blink flag toggles once every 5 ticks, as frameCount is tested
							// before it is incremented; only screens 5 and 7 redraw for it.
							if (frameCount++ % 5 == 0) {
								blinkOn ^= true;
								switch (screenState) {
									case 5:
									case 7:
										dirty = true;
										break;
									default:
										break;
								}
							}
							break;
						}
					default:
						switch (key) {
							case 2:
								switch (screenState) {
									case 101:
										{
											dirty = true;
											// Cell coordinates are taken from the scroll position
											// before updateScroll, in units of 100; for example,
											// scrollX 250 gives cell 2.
											scrollCellX = scrollX / 100;
											scrollCellY = scrollY / 100;
											boolean wasScoreFirstTap = this.scoreFirstTap;
											boolean wasActionUp = this.actionUp;
											updateScroll();
											if (dirty) {
												scrollMoved = true;
												// A move that first sets scoreFirstTap, or that
												// clears actionUp, does not count as a scroll
												// movement even though it still redraws.
												if (!wasScoreFirstTap && this.scoreFirstTap || wasActionUp && !this.actionUp) {
													scrollMoved = false;
												}
											}
											break;
										}
									default:
										break;
								}
								break;
							default:
								break;
						}
						break;
				}
				break;
			case 3:
				dirty = true;
				break;
			default:
				break;
		}
		// At most one redraw happens per event, and it clears pendingDraw so a later deferred draw
		// is skipped.
		if (dirty) {
			drawScreen();
			pendingDraw = false;
		}
	}

	private void drawFramedBox(int x, int y, int width, int height) {
		fillRect(x, y, width, height, Color.rgb(126, 0, 126));
		fillRect(x + 1, y + 1, width - 2, height - 2, Color.rgb(255, 255, 255));
	}

	private void fillRect(int x, int y, int width, int height, int color) {
		canvas.setColor(color);
		canvas.fillRect(x, y, width, height);
	}

	private void drawLine(int x, int y, int length, int direction, int color, int count) {
		canvas.setColor(color);
		while (true) {
			// count is the number of lines drawn, all at the same coordinates; direction 0 means a
			// vertical line, and anything else means horizontal.
			int remaining = count - 1;
			if (count <= 0) {
				return;
			}
			if (direction == 0) {
				canvas.drawLine(x, y, x, y + length - 1);
				count = remaining;
				continue;
			}
			canvas.drawLine(x, y, x + length - 1, y);
			count = remaining;
		}
	}

	private void addHitRegion(int x, int y, int width, int height, int page, int group, int keyCode, BitmapHolder sprite,
			String label) {
		// a sprite's own size overrides the given size
		if (sprite != null) {
			width = sprite.getWidth();
			height = sprite.getHeight();
		}
		// There are no bounds checks here; hitCount must stay below the capacity of the hit
		// arrays.
		hitBoxes[hitCount][0] = x;
		hitBoxes[hitCount][1] = y;
		hitBoxes[hitCount][2] = width;
		hitBoxes[hitCount][3] = height;
		hitScreen[hitCount] = page;
		hitGroup[hitCount] = group;
		hitKey[hitCount] = keyCode;
		hitSprite[hitCount] = sprite;
		hitLabel[hitCount] = label;
		hitCount++;
	}

	private void setupDialog(int x, int y, int width, int height, int itemCount, boolean secondEnabled) {
		dialogScreen = screenState;
		this.dialogX = x;
		this.dialogY = y;
		this.dialogWidth = width;
		this.dialogHeight = height;
		this.dialogItemCount = itemCount;
		// All items are enabled first, and then only item 1 can be disabled, through
		// secondEnabled.
		for (int i = 0; i < itemCount; i++) {
			dialogItemEnabled[i] = true;
		}
		if (itemCount > 0) {
			dialogItemEnabled[0] = true;
		}
		if (1 < itemCount) {
			dialogItemEnabled[1] = secondEnabled;
		}
		if (2 < itemCount) {
			dialogItemEnabled[2] = true;
		}
	}

	private void addButton(int id, int x, int y, int width, int height, boolean enabled, String label) {
		int isNew = 1;
		int[] offset = getButtonOffset(id, x);
		int left = offset[0] + x;
		int top = y + offset[1];
		// mirrored layout: swap left and right buttons and flip the x position
		if (portrait && flipped) {
			int imageWidth = getButtonImage(id).getWidth();
			switch (id) {
				case 2:
					id = 3;
					break;
				case 3:
					id = 2;
					break;
				case 7:
					id = 8;
					break;
				case 8:
					id = 7;
					break;
				case 9:
					id = 10;
					break;
				case 10:
					id = 9;
					break;
				case 11:
					id = 12;
					break;
				case 12:
					id = 11;
					break;
				case 15:
					id = 17;
					label = "3";
					break;
				case 17:
					id = 15;
					label = "1";
					break;
				case 18:
					id = 20;
					label = "6";
					break;
				case 20:
					id = 18;
					label = "4";
					break;
				case 21:
					id = 23;
					label = "9";
					break;
				case 23:
					id = 21;
					label = "7";
					break;
				default:
					break;
			}
			// The mirror is taken over a 240-wide screen using the button image width; for
			// example, a left of 10 with a 30-wide image becomes 200.
			left = 240 - (left + imageWidth);
			if (offsetSideButtons) {
				switch (id) {
					case 0:
					case 1:
						left += 12;
						break;
					default:
						break;
				}
			}
		}
		// If a button with the (possibly swapped) id already exists, it is updated in place, so
		// ids stay unique and buttonCount grows only for new ids.
		int index = findButton(id);
		if (index == -1) {
			index = buttonCount;
		} else {
			isNew = 0;
		}
		buttonX[index] = left;
		buttonY[index] = top;
		buttonWidth[index] = width;
		buttonHeight[index] = height;
		buttonIds[index] = id;
		buttonEnabled[index] = enabled;
		buttonLabels[index] = label;
		if (isNew != 0) {
			buttonCount++;
		}
	}

	private void addItem(int id, int slot, int width, int height, String label, String name) {
		itemIds[itemCount] = id;
		itemSlots[itemCount] = slot;
		itemWidths[itemCount] = width;
		itemHeights[itemCount] = height;
		itemLabels[itemCount] = label;
		itemNames[itemCount] = name;
		itemCount++;
	}

	private void addTextChoice(int y, int index, String text) {
		// Choice ids are offset by 7 from the index, and the choice is drawn highlighted when the
		// first touch point falls on it.
		int id = index + 7;
		choiceX[choiceCount] = 120;
		choiceY[choiceCount] = y;
		choiceText[choiceCount] = text;
		choiceSubText[choiceCount] = null;
		choiceWidth[choiceCount] = 80;
		choiceFontSize[choiceCount] = screenCanvas.getFontSize();
		choiceHeight[choiceCount] = 18;
		choiceId[choiceCount] = id;
		choiceCount++;
		drawChoice(id, findChoice(touchX[0], touchY[0], false) == id);
	}

	private void setDirectionHeld(int id, int value, boolean held) {
		if (held) {
			switch (id) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 24:
				case 25:
				case 26:
				case 27:
					directionHeld = true;
					this.directionHeldValue = value;
					break;
				default:
					break;
			}
		} else {
			directionHeld = false;
		}
	}

	private void drawItemDetail(int id, boolean showMore) {
		int itemIndex = 0;
		fillRect(20, 36, 200, 140, Color.rgb(0, 0, 0));
		drawRect(20, 36, 200, 140, Color.rgb(255, 255, 255));
		int overrideIndex = 0;
		BitmapHolder image;
		// an unlocked override image wins over the item's own detail image
		while (true) {
			if (overrideIndex >= overrideCount) {
				while (true) {
					if (itemIndex >= itemCount) {
						image = null;
						break;
					}
					if (id == itemIds[itemIndex]) {
						image = detailImages[itemIndex];
						break;
					}
					itemIndex++;
				}
				break;
			}
			// Each override is used only when its flag is set and it has an image; overrides are
			// checked before the plain item table.
			if (id == overrideIds[overrideIndex] && flags[overrideFlagIndex[overrideIndex]] && overrideImages[overrideIndex] != null) {
				image = overrideImages[overrideIndex];
				break;
			}
			overrideIndex++;
		}
		// image is null when the id matches neither an unlocked override nor an item, and getWidth
		// is then called on null, so callers must pass an id that exists.
		canvas.drawImage(image, (240 - image.getWidth()) / 2, (140 - image.getHeight()) / 2 + 36);
		if (showMore) {
			canvas.drawImage(continueIcon, 200, 148);
		}
	}

	private void releaseExpiredKeys(long now) {
		// At most one expired key is released per call, starting from index 1, and its bit is
		// cleared from pressedKeys; index 0 is never touched.
		for (int i = 1; i < 26; i++) {
			if (keyReleaseTimes[i] != 0L && keyReleaseTimes[i] <= now) {
				keyReleased[i] = true;
				keyReleaseTimes[i] = 0L;
				pressedKeys = ~(1 << i) & pressedKeys;
				break;
			}
		}
	}

	private void drawMultilineText(String text, int x, int y) {
		int baseline = y + (canvas.getFontSize() - canvas.getDescent());
		int start = 0;
		while (true) {
			// Lines are split on '\n' (code 10), and each following line moves down by the font
			// size plus 2 pixels.
			int indexOf = text.indexOf(10, start);
			if (indexOf == -1) {
				canvas.drawString(text.substring(start), x, baseline);
				return;
			}
			canvas.drawString(text.substring(start, indexOf), x, baseline);
			start = indexOf + 1;
			baseline += canvas.getFontSize() + 2;
		}
	}

	private void drawColoredText(String text, int x, int y, int color) {
		canvas.setColor(color);
		drawMultilineText(text, x, y);
	}

	private void drawTextWithBackground(String text, int x, int y, int color, int backgroundColor) {
		canvas.setColor(backgroundColor);
		canvas.fillRect(x, y, textWidth(text), canvas.getFontSize());
		canvas.setColor(color);
		drawMultilineText(text, x, y);
	}

	private void fadeText(String text, int y, boolean fadeIn) {
		int step;
		if (fadeIn) {
			step = 0;
		} else {
			step = 10;
		}
		for (int i = 0; i < 10; i++) {
			if (fadeIn) {
				step++;
			} else {
				step--;
			}
			// Each frame first clears a black box sized to the text, with 14 pixels per line, so
			// the lighter frames underneath do not show through.
			fillRect((240 - textWidth(text)) / 2 - 2, y - 2, textWidth(text) + 4, (countLines(text) + 1) * 14, Color.rgb(0, 0, 0));
			// The gray level is (10 - step) * 255 / 10, so fading in goes from 229 down to 0 over
			// ten 30 ms frames, and fading out goes from 25 up to 255.
			drawCenteredText(text, y, Color.rgb((10 - step) * 255 / 10, (10 - step) * 255 / 10, (10 - step) * 255 / 10));
			canvas.endDraw();
			try {
				Thread.sleep(30L);
			} catch (Exception e1) {}
			canvas.beginDraw();
		}
	}

	private void drawButton(String label, String subLabel, int x, int y, int width, int height, int fontSize,
			boolean selected) {
		int savedFontSize = screenCanvas.getFontSize();
		screenCanvas.setFontSize(fontSize);
		int labelWidth = overlayTextWidth(label);
		if (monochromeButtons) {
			if (selected) {
				fillRect(x, y, width, height, Color.rgb(255, 128, 0));
			} else {
				fillRect(x, y, width, height, Color.rgb(0, 0, 0));
				int innerWidth = width - 1;
				int innerHeight = height - 1;
				// vertical gray gradient
				for (int row = 0; row < innerHeight; row++) {
					fillRect(x, y + row, innerWidth, 1,
							Color.rgb(11900 / (row * 15 / (innerHeight - 1) + 50), 11900 / (row * 15 / (innerHeight - 1) + 50),
							11900 / (row * 15 / (innerHeight - 1) + 50)));
				}
			}
		} else if (selected) {
			fillRect(x, y, width, height, Color.rgb(255, 128, 0));
		} else {
			fillRect(x, y, width, height, Color.rgb(0, 0, 0));
			int innerWidth = width - 1;
			int innerHeight = height - 1;
			// vertical blue gradient
			for (int row = 0; row < innerHeight; row++) {
				fillRect(x, y + row, innerWidth, 1,
						Color.rgb(4000 / (row * 35 / (innerHeight - 1) + 50), 8000 / (row * 35 / (innerHeight - 1) + 50),
						12750 / (row * 35 / (innerHeight - 1) + 50)));
			}
		}
		if (subLabel == null) {
			if (selected) {
				drawColoredText(label, (width - labelWidth) / 2 + x, (height - fontSize) / 2 + y, Color.rgb(0, 0, 0));
			} else {
				drawOutlinedText(label, x + (width - labelWidth) / 2, y + (height - fontSize) / 2, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
			}
		} else {
			int subWidth = overlayTextWidth(subLabel);
			if (selected) {
				drawColoredText(label, x + 8, (height - fontSize) / 2 + y, Color.rgb(0, 0, 0));
				drawColoredText(subLabel, x + width - subWidth - 8, (height - fontSize) / 2 + y, Color.rgb(0, 0, 0));
			} else {
				drawOutlinedText(label, x + 8, y + (height - fontSize) / 2, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
				drawOutlinedText(subLabel, x + width - subWidth - 8, y + (height - fontSize) / 2, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
			}
		}
		// The caller's font size is restored so drawing a button leaves the shared canvas state as
		// it was.
		screenCanvas.setFontSize(savedFontSize);
	}

	private void setOptions(String value1, String value2, String value3, String value4) {
		option1 = readOption(7, value1);
		option2 = readOption(8, value2);
		option3 = readOption(9, value3);
		option4 = readOption(10, value4);
		saveOptions();
	}

	private void drawConfirmDialog(String message, boolean yesSelected) {
		int messageWidth = textWidth(message);
		int left = (240 - messageWidth) / 2;
		// The box height allows 14 pixels per wrapped line plus one line, with the yes and no
		// choices placed below it at textHeight + 108.
		int textHeight = (countLines(wrapText(message, messageWidth)) + 1) * 14;
		drawFramedBox(left - 8, 96, messageWidth + 16, textHeight + 28);
		drawWrappedText(message, 100, Color.rgb(0, 0, 0), messageWidth);
		drawTextWithBackground("\u306f\u3044", 80, textHeight + 108, Color.rgb(0, 0, 0), yesSelected ? Color.rgb(80, 128, 255) : Color.rgb(255, 255, 255));
		drawTextWithBackground("\u3044\u3044\u3048", 134, textHeight + 108, Color.rgb(0, 0, 0),
				yesSelected ? Color.rgb(255, 255, 255) : Color.rgb(80, 128, 255));
		resetChoices(false);
		addChoiceButton(80, textHeight + 108, 0);
		addChoiceButton(134, textHeight + 108, 1);
	}

	private void drawStatusText(boolean show, String text) {
		for (int id = 14; id <= 23; id++) {
			setButtonShown(id, false);
		}
		// Status text is drawn only in landscape, below button 22; findButton returning -1 here
		// would index out of bounds.
		if (!text.equals("") && !portrait) {
			int index = findButton(22);
			int top = buttonY[index];
			int y = buttonHeight[index] + top + 4;
			if (show) {
				// The text is centred in a 100-pixel-wide strip, with a 1-pixel black shadow drawn
				// first.
				int x = (100 - screenCanvas.stringWidth(text)) / 2 - scrollOffset;
				y += 2;
				int rgb = Color.rgb(255, 255, 255);
				drawOverlayString(text, x + 1, y + 1, Color.rgb(0, 0, 0));
				drawOverlayString(text, x, y, rgb);
			} else {
				drawBackground(0, y, 100, 16);
			}
		}
	}

	private void drawMenu(String[] entries, int selected) {
		int length = entries.length;
		drawFramedBox(55, 64, 130, length * 14 + 1 + 8);
		setupDialog(75, 71, maxTextWidth(entries), 14, length, true);
		for (int i = 0; i < length; i++) {
			if (selected == i) {
				drawArrow(61, i * 14 + 68 + 8, Color.rgb(0, 0, 255));
			}
			drawColoredText(entries[i], 75, i * 14 + 68 + 3, Color.rgb(0, 0, 0));
			// The cursor row is redrawn over an orange highlight after its normal text, so the
			// highlight covers the plain version.
			if (getMenuCursor() == i) {
				fillRect(73, i * 14 + 68 + 3 - 1, maxTextWidth(entries) + 4, canvas.getFontSize() + 2, Color.rgb(255, 128, 0));
				drawColoredText(entries[i], 75, i * 14 + 68 + 3, Color.rgb(0, 0, 0));
			}
		}
	}

	private static byte[] readAll(InputStream stream) throws IOException {
		// The buffer has a fixed size of 20480 bytes; reading stops at end of stream or when the
		// buffer is full, since read returns 0 then.
		byte[] buffer = new byte[20480];
		int length = 0;
		while (true) {
			int read = stream.read(buffer, length, buffer.length - length);
			if (read <= 0) {
				break;
			}
			length += read;
		}
		byte[] result = new byte[length];
		System.arraycopy(buffer, 0, result, 0, length);
		return result;
	}

	private int randomInt(int bound) {
		// The seed is added before dividing by 100, and the result is made non-negative before the
		// modulo; bound must be greater than 0.
		int value = (random.nextInt() + seed) / 100;
		return (value < 0 ? value * -1 : value) % bound;
	}

	private int findHitRegion(int x, int y) {
		int i;
		// some regions only react while certain flags are set or cleared
		for (i = 0; i < hitCount; i++) {
			if (hitScreen[i] == currentPage && hitBoxes[i][0] <= x && x <= hitBoxes[i][0] + hitBoxes[i][2] && hitBoxes[i][1] <= y
					&& y <= hitBoxes[i][1] + hitBoxes[i][3] && (i != 10 || !flags[16]) && (i != 16 || flags[16])
					&& (i != 7 || flags[16]) && (i != 35 || flags[22]) && (i != 36 || flags[23]) && (i != 19 || flags[17])) {
				return i;
			}
		}
		i = -1;
		return i;
	}

	private int findChoice(int x, int y, boolean loose) {
		int i = 0;
		// Choices only respond while the choice screen is showing and input flag 0 is set;
		// otherwise this returns -1.
		if (screenState == choiceScreen && inputFlags[0]) {
			for (int j = 0; j < choiceCount; j++) {
				if (choiceX[j] - 4 <= x && x <= choiceX[j] + choiceWidth[j] + 4 && choiceY[j] <= y && y <= choiceY[j] + choiceHeight[j] + 2) {
					return choiceId[j];
				}
			}
			// retry with a wider margin around each choice
			if (loose) {
				// The loose pass adds 12 pixels on each side and 4 above and 6 below, and it runs
				// only after the exact pass finds nothing.
				for (; i < choiceCount; i++) {
					if (choiceX[i] - 12 <= x && x <= choiceX[i] + choiceWidth[i] + 12 && choiceY[i] - 4 <= y && y <= choiceY[i] + choiceHeight[i] + 6) {
						return choiceId[i];
					}
				}
				return -1;
			}
			return -1;
		}
		return -1;
	}

	private static int countLines(String text) {
		int count = 0;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '\n') {
				count++;
			}
		}
		return count;
	}

	private void drawArrow(int x, int y, int color) {
		fillRect(x, y - 5, 2, 10, color);
		int x2 = x + 2;
		fillRect(x2, y - 4, 2, 8, color);
		int x3 = x2 + 2;
		fillRect(x3, y - 3, 2, 6, color);
		int x4 = x3 + 2;
		fillRect(x4, y - 2, 2, 4, color);
		fillRect(x4 + 2, y - 1, 2, 2, color);
	}

	private void drawBackground(int x, int y, int width, int height) {
		if (portrait) {
			// In portrait the source y is shifted by -240 within the portrait background; in
			// landscape, x values of 240 or more are drawn from the right-hand image.
			screenCanvas.drawRegion(portraitBackground, x - scrollOffset, y, x, y - 240, width, height);
		} else if (x >= 240) {
			screenCanvas.drawRegion(rightBackground, x - scrollOffset, y, x - scrollOffset - 240, y, width, height);
		} else {
			screenCanvas.drawRegion(leftBackground, x - scrollOffset, y, x, y, width, height);
		}
	}

	private void drawRect(int x, int y, int width, int height, int color) {
		canvas.setColor(color);
		canvas.drawRect(x, y, width, height);
	}

	private void setFieldText(int field, String text) {
		switch (screenState) {
			case 101:
				// On screen 101, without a panel, field 2 is forced to empty, which disables
				// button 6.
				if (field == 2 && !hasPanel) {
					text = "";
				}
				break;
			default:
				break;
		}
		switch (field) {
			case 1:
				// This only acts on a real change; empty text disables the linked button and
				// leaves its old label in place.
				if (!this.field1Text.equals(text)) {
					this.field1Text = text;
					field1Changed = true;
					if (findButton(5) >= 0) {
						if (!text.equals("")) {
							setButtonEnabled(5, true);
							setButtonLabel(5, text);
							break;
						}
						setButtonEnabled(5, false);
					}
				}
				break;
			case 2:
				if (!field2Text.equals(text)) {
					field2Text = text;
					field2Changed = true;
					if (findButton(6) >= 0) {
						if (!text.equals("")) {
							setButtonEnabled(6, true);
							setButtonLabel(6, text);
							break;
						}
						setButtonEnabled(6, false);
					}
				}
				break;
			default:
				break;
		}
	}

	private void setButtonEnabled(int id, boolean enabled) {
		int index = findButton(id);
		if (index >= 0) {
			buttonEnabled[index] = enabled;
		}
	}
}
