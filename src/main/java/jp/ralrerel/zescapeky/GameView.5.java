package jp.ralrerel.zescapeky;

import android.graphics.Color;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

final class GameView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	//タイトル帯を描画するメソッド
	private void drawTitle(String title, int y)  {
		// A null or empty title draws nothing, not even the band.
		if (title == null)
			return;
		if (title.compareTo("") == 0)
			return;
		
		measureMaxLineWidth(title);
		// The band is 240x33 with a 1 px lighter border, and text is wrapped to 224 px inside it.
		fillRect(0, y, 240, 33, Color.rgb(0x44, 0x44, 0x44));
		fillRect(1, y + 1, 238, 31, Color.rgb(0x22, 0x22, 0x22));

		drawTextAt(wrapText(title, 224), 8, y + 4, Color.rgb(255, 255, 255));
	}
	//文字を横中央に表示するメソッド
	private void drawCenteredText(String str, int y, int color) {
		// Centering assumes a 240 px wide screen. Text wider than 240 gives a negative x.
		int x = (240 - measureMaxLineWidth(str)) / 2;
		drawTextAt(str, x, y, color);
	}
	//テキスト表示のメソッド
	private void drawText(String text, int x, int y, int width) {
		drawTextBlock(wrapText(text, width), x, y);
	}
	//色アウトラインでテキスト表示のメソッド
	private void drawOutlinedText(String text, int x, int y, int color, int outlineColor) {
		drawTextAt(text, x, y + 1, outlineColor);
		
		drawTextAt(text, x + 1, y, outlineColor);

		drawTextAt(text, x, y - 1, outlineColor);

		drawTextAt(text, x - 1, y, outlineColor);

		drawTextAt(text, x, y, color);
	}
	private void drawStrings(final String str1, final String str2, final String str3, final String str4) {
		setTexts(str1, str2, str3, str4);
	}
	
	private void showMessage(String message, boolean p) {
		int y;
		if (p) {
			y = 177;
		} else {
			y = 240 - 44;
		}
		flushPendingDrawsA();
		
		// The trailing spaces pad the message before it is wrapped. p picks y = 177 instead of
		// 196.
		drawTitle(message + "   ", y);
		resume();
		reloadAssets();
	}
	BitmapHolder scene0Sprite;
	BitmapHolder scene1Sprite;
	BitmapHolder scene5Background;
	BitmapHolder commonBackground;
	BitmapHolder closedBackground;
	BitmapHolder scene12Background;
	BitmapHolder scene17Background;
	BitmapHolder scene14Background;
	BitmapHolder scene22Background;
	BitmapHolder scene22AltBackground;
	BitmapHolder scene23Background;
	BitmapHolder scene24Background;
	BitmapHolder scene27Background;
	BitmapHolder scene28Background;
	BitmapHolder scene29Background;
	BitmapHolder auxBackground;
	BitmapHolder scene25Background;
	BitmapHolder scene13Background;
	BitmapHolder scene30Background;
	BitmapHolder spareBackground;
	//画像を解放するメソッド（trueなら参照を外すだけ）
	private void releaseSprites(boolean p) {
		// With p true, references are only dropped and the bitmaps are not recycled, for cases
		// where the bitmap may still be in use elsewhere. With p false, each bitmap is recycled
		// before the reference is cleared, and null fields are skipped.
		if (p) scene5Background = null; else { if (scene5Background != null) scene5Background.bitmap.recycle(); scene5Background = null; }
		if (p) commonBackground = null; else { if (commonBackground != null) commonBackground.bitmap.recycle(); commonBackground = null; }
		if (p) closedBackground = null; else { if (closedBackground != null) closedBackground.bitmap.recycle(); closedBackground = null; }
		if (p) scene12Background = null; else { if (scene12Background != null) scene12Background.bitmap.recycle(); scene12Background = null; }
		if (p) scene17Background = null; else { if (scene17Background != null) scene17Background.bitmap.recycle(); scene17Background = null; }
		if (p) scene14Background = null; else { if (scene14Background != null) scene14Background.bitmap.recycle(); scene14Background = null; }
		if (p) scene22Background = null; else { if (scene22Background != null) scene22Background.bitmap.recycle(); scene22Background = null; }
		if (p) scene22AltBackground = null; else { if (scene22AltBackground != null) scene22AltBackground.bitmap.recycle(); scene22AltBackground = null; }
		if (p) scene23Background = null; else { if (scene23Background != null) scene23Background.bitmap.recycle(); scene23Background = null; }
		if (p) scene24Background = null; else { if (scene24Background != null) scene24Background.bitmap.recycle(); scene24Background = null; }
		if (p) scene27Background = null; else { if (scene27Background != null) scene27Background.bitmap.recycle(); scene27Background = null; }
		if (p) scene28Background = null; else { if (scene28Background != null) scene28Background.bitmap.recycle(); scene28Background = null; }
		if (p) scene29Background = null; else { if (scene29Background != null) scene29Background.bitmap.recycle(); scene29Background = null; }
		if (p) auxBackground = null; else { if (auxBackground != null) auxBackground.bitmap.recycle(); auxBackground = null; }
		if (p) scene25Background = null; else { if (scene25Background != null) scene25Background.bitmap.recycle(); scene25Background = null; }
		if (p) scene13Background = null; else { if (scene13Background != null) scene13Background.bitmap.recycle(); scene13Background = null; }
		if (p) scene30Background = null; else { if (scene30Background != null) scene30Background.bitmap.recycle(); scene30Background = null; }
		if (p) spareBackground = null; else { if (spareBackground != null) spareBackground.bitmap.recycle(); spareBackground = null; }
	}
	//メニュー項目を描画するメソッド
	private void drawMenu2(String[] menus, int value) {
		int p = menus.length;
		// The menu is disabled (last argument) whenever another screen state is active or the game
		// is paused.
		setupMenu(96, 131, maxWidthOf(menus), 16, p, screenState != 0 || paused);
		for (int i = 0; i < p; i++) {
			
			drawOutlinedText(menus[i], 96, 16*i + 128 + 3, Color.rgb(255, 255, 255), Color.rgb(0, 0, 0));
			if (value == i) {
				
				drawCorner(96 - 16, 16*i + 128 + 8, Color.rgb(255, 255, 0));
				drawOutlinedText(menus[i], 96, 16*i + 128 + 3, Color.rgb(255, 255, 0), Color.rgb(0, 0, 0));
			}
			// The slot being touched is highlighted with a yellow bar and black text drawn over
			// the normal rendering.
			if (getPendingTouchSlot() == i) {
				fillRect(94, 16*i + 128 + 3 - 1, maxWidthOf(menus) + 4, backBuffer.getFontSize() + 2, Color.rgb(255, 255, 0));
				drawTextAt(menus[i], 96, 16*i + 128 + 3, Color.rgb(0, 0, 0));
			}
		}
	}
	//点(x, y)が矩形の範囲内にあるかを判定するメソッド
	private static boolean isInside(int left, int right, int top, int bottom, int x, int y) {
		return left <= x && x <= right && top <= y && y <= bottom;
	}
	//ゲーム画面の画像表示のメソッド
	private void drawScene(int scene) {
		int page = -1;
		int message = -1;
		// The old cursor area, one pixel larger than the 11x19 cursor on each side, is set as the
		// clip region before redrawing. The clip is reset to the full 240x240 screen at the end.
		if (dirty2) {
			backBuffer.blitClip(cursorX2 - 1, cursorY2 - 1, 13, 21);
		}
		switch (scene) {
		case 0:
			backBuffer.drawBitmap(backgroundSprite, 0, 0);	
			backBuffer.drawBitmap(scene0Sprite, 130, 90);

			backBuffer.drawBitmap( (flags[0x10] ) ?scene0ItemAlt : scene0Item, 150, 74);
			break;

		case 1:
			backBuffer.drawBitmap(backgroundSprite, 0, 0);	
			backBuffer.drawBitmap(scene1Sprite, 45, 60);

			break;
		case 2:
			backBuffer.drawBitmap(backgroundSprite, 0, 0);	
			backBuffer.drawBitmap( (flags[0x1a] ) ?scene2ObjectAlt : scene2Object, imageA[20][0],imageA[20][1]);
			break;

			
		case 3:
			backBuffer.drawBitmap(backgroundSprite, 0, 0);	
				break;
			
		case 5:
			backBuffer.drawBitmap(scene5Background, 0, 0);

			if (!flags[0x12]) {
				backBuffer.drawBitmap(scene5Overlay, 0, 0);
			}
			break;
		case 6:
			backBuffer.drawBitmap(commonBackground, 0, 0);

				break;
		case 7:
			backBuffer.drawBitmap((flags[0x10] ) ?commonBackground : closedBackground, 0, 0);

			// With flag 0x10 off the closed background is shown, and page reserves flag 8 so its
			// hit sprite is not drawn.
			if (!flags[0x10]) page = 8;
			break;
		

		case 8:
			backBuffer.drawBitmap(commonBackground, 0, 0);

				break;

		case 12:
			backBuffer.drawBitmap(scene12Background, 0, 0);

			break;
		case 13:
			backBuffer.drawBitmap(scene13Background, 0, 0);
			
					break;
		case 14:
			backBuffer.drawBitmap( (flags[0x18] ) ?scene14Background : scene14ClosedBackground, 0, 0);

			if (flags[0x18]) {
				backBuffer.drawBitmap(scene14Item, 70, 100);
			}
			break;
		case 15:

			backBuffer.drawBitmap(commonBackground, 0, 0);

					break;
		case 16:
			backBuffer.drawBitmap( (flags[0x11] ) ?commonBackground : closedBackground, 0, 0);
			if (!flags[0x11]) page = 11;
			break;
		case 17:
			backBuffer.drawBitmap(scene17Background, 0, 0);
				break;
		case 22:
			backBuffer.drawBitmap((flags[0x1a] ) ?scene22AltBackground : scene22Background, 0, 0);
			
				break;
		case 23:
			backBuffer.drawBitmap(scene23Background, 0, 0);
			
				break;
		case 24:
			backBuffer.drawBitmap(scene24Background, 0, 0);
			
				break;
		case 25:
			backBuffer.drawBitmap(scene25Background, 0, 0);

					break;
		case 27:
			backBuffer.drawBitmap(scene27Background, 0, 0);

			if (flags[0x19]) {
				backBuffer.drawBitmap(scene27Item, 103, 20);
			}
			
					break;
		case 28:
			backBuffer.drawBitmap(scene28Background, 0, 0);
				break;
		case 29:

			int length = codeText.length();
			backBuffer.drawBitmap(scene29Background, 0, 0);

			for (int i = 0; i < length; i++) {
				int x = 24*i + 68;
				String str1 = "";
				// Each code character is read as a digit 0-9 and drawn as a full-width glyph, one
				// every 24 px from x = 68. A non-digit character draws an empty string.
				int digit = codeText.charAt(i) - '0';
				switch (digit) {
				case 0: str1 = "\uff2f"; break;
				case 1: str1 = "\u4e00"; break;
				case 2: str1 = "\u4e8c"; break;
				case 3: str1 = "\u4e09"; break;
				case 4: str1 = "\u56db"; break;
				case 5: str1 = "\u4e94"; break;
				case 6: str1 = "\u516d"; break;
				case 7: str1 = "\u4e03"; break;
				case 8: str1 = "\u516b"; break;
				case 9: str1 = "\u4e5d"; break;
				default: break;
				}
				drawTextAt(str1, x, 152, Color.rgb(0,0,0));
			}

			if (flags[0x16]) {
				backBuffer.drawBitmap(solvedMark, 21, -30);
			}

			if (flags[0x17]) {
				backBuffer.drawBitmap(solvedMark, 105, -30);
			}


			if (!flags[0x16]) page = 9;
			if (!flags[0x17]) message = 1;
			break;
				
		case 30:
			backBuffer.drawBitmap(scene30Background, 0, 0);
				break;
		}

		// Hit sprites are drawn only for buttons on the current hand position handx. Button 10 is
		// shown only while flag 0x10 is off, button 16 only while it is on, and button 20 never,
		// because scene 2 draws that slot itself.
		for (int i = 0; i < buttonCount; i++) {
            if (handx == andC[i]) {
            	if (i == 10 && flags[0x10]) continue;
            	if (i == 16 && !flags[0x10]) continue;
	            if (i == 20) continue;
	            if (andA[i] != -1) {
        			// A button tied to a flag is hidden once its flag is set, and also when this
        			// scene has reserved that flag number through page or message.
        			if (page != andA[i]
   				    &&  message != andA[i]
   				    &&  -1 != andA[i]
   				    &&  -1 != andA[i]
   				    && !flags[andA[i]]) {
	            		backBuffer.drawBitmap(hitSprite[i], imageA[i][0], imageA[i][1]);
   				    }
   				} else if (handx == andC[i]) {
	                if (hitSprite[i] != null) {
	            		backBuffer.drawBitmap(hitSprite[i], imageA[i][0], imageA[i][1]);
	            	}
   				}
            }
        }
        
		if (dirty2) {
			dirty2 = false;
			backBuffer.setClipRect(0, 0, 240, 240);
		}
	}
	//キー入力を処理するメソッド
	private void handleKey(int key, int keyCode) {
		boolean handled = false; 
		
		switch (key) {
		case 0:
			
			if(screenState==-10340 ){
			initing = false;
			boolean event = false;
			switch (keyCode) {
				
				case 6:
					
					// With no taps recorded, this key resets all three offsets to zero and saves
					// them, and the screen stays on calibration because event stays false.
					if (initCount == 0) {
						initing = true;
						for (int i = 0; i < 3; i++) {
							andConfigTouchX[i] = 0;
							andConfigTouchY[i] = 0;
						}
						saveConfig();
						break;
					}
					// Fewer than nine taps leaves the stored offsets unchanged and stays on
					// calibration.
					if (initCount < 9) {
						break;
					}
					// 平均を算出する
                    andConfigTouchX[0] = (initTouchX[0] + initTouchX[3] + initTouchX[6]) / 3; 
                    andConfigTouchY[0] = (initTouchY[0] + initTouchY[1] + initTouchY[2]) / 3;
                    andConfigTouchX[1] = (initTouchX[1] + initTouchX[4] + initTouchX[7]) / 3; 
                    andConfigTouchY[1] = (initTouchY[3] + initTouchY[4] + initTouchY[5]) / 3;
                    andConfigTouchX[2] = (initTouchX[2] + initTouchX[5] + initTouchX[8]) / 3;
                    andConfigTouchY[2] = (initTouchY[6] + initTouchY[7] + initTouchY[8]) / 3;

                    // Each averaged offset is clamped to the range -16..16 inclusive, so an
                    // average of 40 is stored as 16 and -20 as -16.
                    for (int i = 0; i < 3; i++) {
                    	andConfigTouchX[i] = andConfigTouchX[i] < 16 ? andConfigTouchX[i] : 16;
                    	andConfigTouchY[i] = andConfigTouchY[i] < 16 ? andConfigTouchY[i] : 16;
                    	andConfigTouchX[i] = andConfigTouchX[i] > -16 ? andConfigTouchX[i] : -16;
                    	andConfigTouchY[i] = andConfigTouchY[i] > -16 ? andConfigTouchY[i] : -16;

	                    Log.i("MyTrace", "i = " + i + " andConfigTouchX[i] = " + andConfigTouchX[i] + " andConfigTouchY[i] = " + andConfigTouchY[i]);
        	        }
					saveConfig();
					event = true;
					break;
				
				case 7: //元の画面に戻る
					
					event = true;
					break;
					
				}
				// Leaving calibration restores the saved state, copies the saved screen image into
				// the offscreen bitmap, and restores both saved text fields before refreshing.
				if (event) {
					screenState = savedScreenState;
					clearKeyFlags(); 
					cooldown = 3;
					new ScreenCanvas(offscreenBitmap).drawBitmap(savedScreen, 0, 0);

					canvasB.setFrameSkip(3);
					setTextField(1, savedFirstText);
					setTextField(2, savedSecondText);
					refreshScreen();
				}
				
				handled = true;
		}
			// This runs after the switch above, so when screenState is still -10340 (no event, or
			// key 6 with too few taps) the init menu is redrawn. When event restored another
			// state, this block is skipped.
			if(screenState==-10340 ){
				backBuffer.beginFrameA();
				showInitMenu();
				backBuffer.endFrameA();
				handled = true;
		}
		break;
		case 3:
			if(screenState==-10340 ){
				backBuffer.beginFrameA();
				showInitMenu();
				backBuffer.endFrameA();
				handled = true;
		}
		break;
		
		}
		// Keys consumed by the calibration screen never reach the normal game state update.
		if (!handled)
			updateState(key, keyCode);
	}
	//イベントをキューに積むメソッド
	private void queueEvent(int p, int eventType, int eventVal) {
		// There is no bounds check: eventCount must stay below the length of all three event
		// arrays, and the caller is expected to reset it.
		eventParams[eventCount] = p;
		eventTypes[eventCount] = eventType;
		eventValues[eventCount] = eventVal;
		eventCount++;
	}
	//グラデーションの四角を描画するメソッド
	private void drawGradientRect(int x, int y, int width, int height) {
		int brightness;
		drawColoredRect(x, y, width, height, Color.rgb(0, 0, 0));
		width -= 1;
		height -= 1;
		for (int i = 0; i < height; i++) {
			// Brightness runs from 50 on the first row to 85 on the last, so the grey
			// 3200/brightness goes from 64 down to 37, fading darker downward. A height of 2 or
			// less makes height - 1 zero or less after the decrement, so the division fails or
			// gives a wrong ramp.
			brightness = (50 + i * 35 / (height - 1));
			drawColoredRect(x, y + i, width, 1,
					Color.rgb(3200 / brightness, 3200 / brightness, 3200 / brightness));
		}
	}
	
	private void drawFrame(int x, int y, int width, int height, int color) {
		fillRect(x + 4, y, width - 10, 1, color);
		fillRect(x + 2, y + 1, width - 6, 1, color);
		fillRect(x + 1, y + 2, width - 4, 1, color);
		fillRect(x + 1, y + 3, width - 4, 1, color);
		fillRect(x, y + 4, width - 2, 1, color);
		fillRect(x, y + 5, width - 2, 1, color);
		fillRect(x, y + 6, width - 2, height - 12, color);
		fillRect(x, y + 6 + height - 12, width - 2, 1, color);
		fillRect(x, y + 6 + height - 12 + 1, width - 2, 1, color);
		fillRect(x + 1, y + 6 + height - 12 + 2, width - 4, 1, color);
		fillRect(x + 1, y + 6 + height - 12 + 3, width - 4, 1, color);
		fillRect(x + 2, y + 6 + height - 12 + 4, width - 6, 1, color);
		fillRect(x + 3, y + 6 + height - 12 + 5, width - 8, 1, color);
	}
	
	private String[] entryText;
	private int scrollOffset;
	private boolean hasPanel;
	private void setEntryText(int index, String message) {
		// An index with no track entry (negative result) is ignored.
		int i = findTrackIndex(index);
		if (i >= 0)
			entryText[i] = message;
	}
	//ボタンとその文字を描画するメソッド
	private void drawEntry(int index, boolean pressed) {
		int i = findTrackIndex(index);
		if (i >= 0) {
			if (andD[i]) {
				String text  = entryText[i];
				int x = andE[i] - scrollOffset;
				int y = andedit[i];
				int w = andH[i];
				int h = andI[i];
				int textWidth = measureTextWidth(text);
				BitmapHolder img = selectButtonImage(index);
				
				// With the panel shown, buttons 0-3 are placed at fixed offsets from baseX/baseY,
				// like a direction pad, instead of at their table positions. Both cases still
				// subtract scrollOffset.
				if (hasPanel) {
					switch (index) {
					case 0:
						
						x = 14 + baseX - scrollOffset;
						y = 4 + baseY;
						break;
					case 1:
						
						x = 14 + baseX - scrollOffset;
						y = 51 + baseY;
						break;
					case 2:
						
						x = 4 + baseX - scrollOffset;
						y = 13 + baseY;
						break;
					case 3:

						x = 51 + baseX - scrollOffset;
						y = 13 + baseY;
						break;

					default:
						break;
					}
				}
				// Button images hold two states stacked vertically. Only half the height is drawn,
				// taking the lower half when pressed.
				canvasB.drawBitmapRegion(
					img, x, y, 0, (pressed) ? img.getDisplayHeight() / 2 : 0,
					img.getDisplayWidth(), img.getDisplayHeight() / 2
				);

				y += 1;
				
				// Text with a newline is split into two lines 13 px apart, centered within a 25 px
				// band. Both lines are centered using the full text width, newline included.
				if (text.indexOf("\n") >= 0) {
					int sp = text.indexOf("\n");
					String text1 = text.substring(0, sp);
					String text2 = text.substring(sp + 1);
					drawShadowText(text1, x + (w - textWidth) / 2,
						      (h - 25) / 2 + y - 1,
							Color.rgb(255, 255, 255), Color.rgb(0,0,0)
						);
					drawShadowText(text2, x + (w - textWidth) / 2,
							(h - 25) / 2 + y + 12,
							Color.rgb(255, 255, 255), Color.rgb(0,0,0)
						);
	            } else {
	            	drawShadowText(text, x + (w - textWidth) / 2,
				        (h - 12) / 2 + y - 2,
				        Color.rgb(255, 255, 255), Color.rgb(0,0,0)
				    );
	            }
				entryPressed[i] = pressed;
			} else {
				// Hidden items 4, 11-12 and 14-23 are left untouched while their permission flag
				// is off. Otherwise the area one pixel wider on every side is restored from the
				// background.
				if ((index == 4 &&   !allowItemA)
				||  (14 <= index && index <= 23 && !allowItemB)
				||  (11 <= index && index <= 12 && !allowItemC)
				) {
					return;
				}
				blit( andE[i]- 1, andedit[i] - 1, andH[i] + 2, andI[i] + 2);
				entryPressed[i] = false;
			}
		}
	}
	private boolean allowItemA;
	private boolean allowItemB;
	private boolean allowItemC;
	BitmapHolder panelImage;
	BitmapHolder dialogImage;
	BitmapHolder scene27Item;
	BitmapHolder solvedMark;
	BitmapHolder iconImage;
	BitmapHolder scene2Object;
	BitmapHolder scene2ObjectAlt;
	BitmapHolder arrowImage;
	BitmapHolder buttonImage;
	BitmapHolder itemImage;
	BitmapHolder scene5Overlay;
	BitmapHolder scene14ClosedBackground;
	BitmapHolder scene14Item;
	BitmapHolder scene0Item;
	BitmapHolder scene0ItemAlt;
	BitmapHolder markImage;
	private int[][] imageA;
	private int[] andA;
	private int[] andC;
	private BitmapHolder[] hitSprite;
	private boolean[] andD;
	private boolean[] entryPressed;
	private int[] andedit;
	private int[] andE;
	private int[] andH;
	private int[] andI;

	private boolean inMessage;
	private boolean busyFlag;
	private void showInfoBar(String message) {
		// The info bar sits at y = 196 normally and moves up to 177 while a message or busy state
		// is active.
		drawTitle(message, (!inMessage && !busyFlag) ? 196 : 177);
	}

	private int cooldown;

	private void drawMultilineText(String p, int y, int x) {
		// Here the parameters are swapped by name: x is used as the baseline Y, moved from the top
		// down by ascent, and each newline advances it 16 px.
		x += (canvasB.getFontSize() - canvasB.getFontDescent());

		int lineStart = 0;
		int i;
		while ((i = p.indexOf(10, lineStart)) != -1) {
			canvasB.drawText(p.substring(lineStart, i), y, x);
			lineStart = i + 1;
			x += 16;
		}
		canvasB.drawText(p.substring(lineStart), y, x);
	}
	//指定した幅の領域を横中央に置いて表示をするメソッド
	private void drawCenteredAt(String str, int y, int color, int width) {
		int x = (240 - width) / 2;
		backBuffer.setColor(color);
		drawText(str, x, y, width);
	}
	//影や縁取りが必要な文言をまとめたメソッド
	private void drawShadowText(String p, int y, int x, int color, int shadowColor) {
		drawCanvasText(p, y, x + 1 + 0, shadowColor);
		drawCanvasText(p, y + 1, x + 0, shadowColor);
		drawCanvasText(p, y, x - 1 + 0, shadowColor);
		drawCanvasText(p, y - 1, x + 0, shadowColor);
		drawCanvasText(p, y, x + 0 + 0, color);
	}
	private int[] andConfigTouchX;
	private int[] andConfigTouchY;
	private int[] initTouchX;
	private int[] initTouchY;
	private int buttonCount;
	private int handx;
	private int eventCount;
	private int[] eventParams;
	private int[] eventTypes;
	private int[] eventValues;
	private int initCount;
	private boolean initing;
	private int baseX;
	private int baseY;

	private int cursorX2;
	private int cursorY2;
	private boolean dirty2;
	private boolean[] flags;
	BitmapHolder backgroundSprite;
	private String codeText;

    private ScreenCanvas backBuffer;
    private boolean paused;
    private int screenState = -10341;
	private ScreenCanvas canvasB;
	private BitmapHolder offscreenBitmap;
	private int savedScreenState;
	private String savedFirstText;
	private String savedSecondText;
	private BitmapHolder savedScreen;
}
