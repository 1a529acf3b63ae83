package jp.ralrerel.zescapeky;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Random;

/**
 * Main game view, rendering thread and input dispatch.
 */
final class GameView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	BitmapHolder buttonB;
	BitmapHolder buttonC2;
	BitmapHolder buttonO;
	BitmapHolder buttonP;
	Random random;
	private int cellCount;
	private boolean paused;
	private byte difficulty;
	private byte loadFlag;
	private byte positionFlag;
	private byte continueFlag;
	private int menuIndex;
	private boolean inMessage;
	private boolean busyFlag;
	private int scrollX;
	private int scrollY;
	BitmapHolder buttonC;
	private int offsetY;
	private int scrollOffset;
	private float touchScaleX;
	private float touchScaleY;
	private float scaleX;
	private boolean portrait;
	private boolean flipped;
	private boolean hasPassword;
	private boolean hasPanel;
	private int baseX;
	private int baseY;
	private int gridW;
	private int gridH;
	private long lastMoveTime;
	private long lastMoveStamp;
	private int diveCount;
	private int phase;
	private int selectedSlot;
	private ScreenCanvas backBuffer;
	private ScreenCanvas canvas;
	private BitmapHolder activeButton;
	private ZEscapeKy owner;
	private int offsetX;
	BitmapHolder buttonD;
	private boolean firstItemAllowed;
	private boolean secondItemAllowed;
	private boolean thirdItemAllowed;
	private long hintStartTime;
	private boolean hintShown;
	private int lastMinute;
	private float trackballX;
	private float trackballY;
	private boolean trackballPressed;
	private int clockMode;
	private int launchCount;
	private int lastScene;
	private boolean exitRequested;
	private boolean needsRedraw;
	private boolean forceRedraw;
	private boolean layoutDirty;
	private boolean clearRequested;
	private boolean handlingInput;
	private boolean handlingTimer;
	BitmapHolder buttonE;
	private BitmapHolder yUpImage;
	private BitmapHolder yDownImage;
	private BitmapHolder yLeftImage;
	private BitmapHolder yRightImage;
	private BitmapHolder yLabel2Image;
	private BitmapHolder yEnterImage;
	private BitmapHolder yMiniImage;
	private BitmapHolder baseImage;
	private BitmapHolder upImage;
	private BitmapHolder downImage;
	private BitmapHolder leftImage;
	private BitmapHolder rightImage;
	private BitmapHolder label2Image;
	private BitmapHolder label4Image;
	private BitmapHolder enterImage;
	private BitmapHolder yBase1Image;
	private BitmapHolder yBase2Image;
	private int gridLeft;
	private int gridTop;
	private int gridWidth;
	private int gridHeight;
	private int letterIndex;
	private long noticeTime;
	private boolean adsAllowed;
	private boolean noticePending;
	private boolean noticeDone;
	private boolean noticeBlocked;
	BitmapHolder buttonK2;
	BitmapHolder buttonL2;
	BitmapHolder buttonP2;
	BitmapHolder buttonR;
	BitmapHolder buttonS2;
	BitmapHolder buttonW;
	BitmapHolder buttonX2;
	private int screenState = -10341;
	private int[][] grid;
	private int[] animValues;
	final int[][] hitBoxes;
	private Thread gameThread;
	private boolean[] doorClosed;
	private boolean[] dirtyFlags;
	private int[] cellValues;
	private int[] timerCounts;
	private int lastDirection;
	private boolean[] buttonDown;
	private boolean[] dirDown;
	private boolean[] fieldEnabled;
	private int[] buttonX;
	private int[] buttonY;
	private String[] messages;
	private int digitIndex;
	private SurfaceHolder surfaceHolder;

	@Override
	public final boolean onTrackballEvent(MotionEvent event) {
		trackballX = event.getX();
		trackballY = event.getY();
		switch(event.getAction()) {

		case MotionEvent.ACTION_DOWN:
			trackballPressed = true;
			pressKey(1);
			break;

		case MotionEvent.ACTION_UP:
			trackballPressed = false;
			releaseKey(1);
			break;

		case MotionEvent.ACTION_MOVE:
			float absX = trackballX > 0 ? trackballX : -trackballX;
			float absY = trackballY > 0 ? trackballY : -trackballY;
			// Dominant axis picks the direction: 2 up, 3 down, 4 left, 5 right, 0 when both
			// offsets are zero. Ties (equal magnitude) fall to the vertical branch.
			int direction = !(absX > absY) ? ((!(trackballY > 0) ? (!(trackballY < -0) ? 0 : 2) : 3)) : ((!(trackballX > 0) ? (!(trackballX < -0) ? 0 : 4) : 5));
			long now = System.currentTimeMillis();
			// A repeat in the same direction uses the real gap since the last move; a new
			// direction counts as a slow move (1000 ms), so it always gets step 1.
			int interval = direction == lastDirection ? (int)(now - lastMoveStamp) : 1000;
			// Clamping at 25 ms caps the step and also keeps a zero or negative gap from dividing
			// by zero below.
			if(interval <= 25) interval = 25;
			// Faster repeats scroll further: a 25 ms gap gives 100/25+1 = 5, a 50 ms gap gives 3,
			// and anything over 100 ms gives 1.
			int step = 100 / interval + 1;

			boolean scrolled = false;
			float sx = trackballX;
			float sy = trackballY;
			switch(screenState) {
			case 101:
				switch(direction) {
				case 2:
					scrollY -= step * 100;
					// The cross-axis share is scaled by the ratio of the minor to major offset, so
					// diagonal motion keeps its slope. The divisor is nonzero here because
					// direction 2 requires trackballY < 0.
					scrollX += (int)(step * 100.0F * sx / (sy > 0 ? sy : -sy));
					break;
				case 3:
					scrollY += step * 100;
					scrollX += (int)(step * 100.0F * sx / (!(sy > 0) ? -sy : sy));
					break;
				case 4:
					scrollX -= step * 100;
					// For horizontal directions sy can be 0, which gives 0/0 as a float NaN; the
					// int cast turns it into 0, so scrollY does not move.
					scrollY += (int)(step * 100.0F * sy / (!(sy > 0) ? -sy : sy));
					break;
				case 5:
					scrollX += step * 100;
					scrollY += (int)(step * 100.0F * sy / (!(sy > 0) ? -sy : sy));
					break;
				default:
					break;
				}
				updateScroll();
				needsRedraw = true;
				scrolled = true;
				break;

			default:
				break;
			}
			// While scrolling, every move is applied with no rate limit; key repeats below are
			// throttled instead.
			if(scrolled) {
				lastDirection = direction;
				lastMoveStamp = now;
				break;
			}
			lastMoveStamp = now;
			// Directional key presses from the trackball fire at most once per 100 ms.
			if(now - lastMoveTime > 100L) {
				holdKey(direction);
				lastDirection = direction;
				lastMoveTime = now;
			}
			break;

		default:
			break;

		}
		return true;
	}

	@Override
	public final void run() {

		// The loop may start before surfaceCreated has stored gameThread; it waits because a null
		// gameThread is also the stop signal for the frame loop below.
		while(gameThread == null) {
			try {
				Thread.sleep(50L);
			} catch(Exception ex) { }
		}

		final int mem = 3500;
		SaveStore.createFile("0", mem);
		loadSaveData();
		// The difficulty read from storage is kept so it survives the reset of invalid save data
		// below.
		final byte savedDifficulty = difficulty;

		if(loadFlag != 1) {
			// save data is not valid: clear it and store the defaults
			try {
				DataOutputStream dataoutputstream = SaveStore.startWrite("0");
				// Zero-fills exactly mem bytes, matching the size given to createFile, and then
				// reloads so every field comes from the zeroed file.
				for(int remaining = mem; remaining-- > 0; )
					dataoutputstream.writeByte(0);
				dataoutputstream.close();
				SaveStore.flushToFile();
			} catch(Exception ex) { }
			loadSaveData();
			cellCount = 5;
			difficulty = savedDifficulty;
			animValues[0] = 200;
			animValues[1] = 300;
			for(int k = 0; k < 10; k++) {
				grid[0][k] = 200;
				grid[1][k] = 300;
			}
			saveState();
		}

		// Positions are reset to 200/300 when their flag is not 1, even when the rest of the save
		// data loaded correctly.
		if(positionFlag != 1) {
			animValues[0] = 200;
			animValues[1] = 300;
			for(int j = 0; j < 10; j++) {
				grid[0][j] = 200;
				grid[1][j] = 300;
			}
			saveState();
		}

		// Without a valid continue flag, the game never resumes into the paused menu.
		if(continueFlag != 1) {
			paused = false;
			saveState();
		}
		if(paused) menuIndex = 1;

		setCellValue(0, 100);
		setCellValue(2, 50);
		random = new Random();
		screenState = -2;

		baseImage = ImageLoader.loadImage("AndBase.png").bitmap;
		upImage = ImageLoader.loadImage("AndUp.png").bitmap;
		downImage = ImageLoader.loadImage("AndDown.png").bitmap;
		leftImage = ImageLoader.loadImage("AndLeft.png").bitmap;
		rightImage = ImageLoader.loadImage("AndRight.png").bitmap;
		label2Image = ImageLoader.loadImage("AndLabel2.png").bitmap;
		label4Image = ImageLoader.loadImage("AndLabel4.png").bitmap;
		enterImage = ImageLoader.loadImage("AndEnter.png").bitmap;

		yBase1Image = ImageLoader.loadImage("AndYBase1.png").bitmap;
		yBase2Image = ImageLoader.loadImage("AndYBase2.png").bitmap;
		yUpImage = ImageLoader.loadImage("AndYUp.png").bitmap;
		yDownImage = ImageLoader.loadImage("AndYDown.png").bitmap;
		yLeftImage = ImageLoader.loadImage("AndYLeft.png").bitmap;
		yRightImage = ImageLoader.loadImage("AndYRight.png").bitmap;
		yLabel2Image = ImageLoader.loadImage("AndYLabel2.png").bitmap;
		yEnterImage = ImageLoader.loadImage("AndYEnter.png").bitmap;
		yMiniImage = ImageLoader.loadImage("AndYMini.png").bitmap;

		// The layout is registered and drawn between beginFrame and endFrame, so the first frame
		// appears complete.
		canvas.beginFrame();
		if(hasPassword) {
			int d = 8;
			addMenuItem(5, d, 248, 64, 40, false, "");
			addMenuItem(6, d + 160, 248, 64, 40, false, "");
			addMenuItem(7, d + 66, 251, 46, 34, false, "");
			addMenuItem(8, d + 112, 251, 46, 34, false, "");
			addMenuItem(9, d + 66, 292, 46, 34, false, "");
			addMenuItem(10, d + 112, 292, 46, 34, false, "");
			canvas.drawBitmap(baseImage, -scrollOffset, 240);
			if(launchCount <= 3) showHintText(true);
		} else if(portrait) {
			addMenuItem(0, 56, 248, 48, 33, true, "");
			addMenuItem(1, 56, 328, 48, 33, true, "");
			addMenuItem(2, 4, 288, 48, 33, true, "");
			addMenuItem(3, 108, 288, 48, 33, true, "");
			addMenuItem(4, 56, 288, 48, 33, true, "");
			addMenuItem(7, 4, 248, 46, 34, false, "");
			addMenuItem(8, 108, 248, 46, 34, false, "");
			addMenuItem(9, 4, 288 + 40, 46, 34, false, "");
			addMenuItem(10, 108, 288 + 40, 46, 34, false, "");
			addMenuItem(11, 26, 284, 44, 54, false, "");
			addMenuItem(12, 108, 284, 44, 54, false, "");
			addMenuItem(5, 172, 248 + 10, 64, 40, false, "");
			addMenuItem(6, 172, 248 + 68, 64, 40, false, "");
			addMenuItem(15, 10, 248, 30, 26, false, "1");
			addMenuItem(16, 10 + 40, 248, 30, 26, false, "2");
			addMenuItem(17, 10 + 80, 248, 30, 26, false, "3");
			addMenuItem(18, 10, 248 + 40, 30, 26, false, "4");
			addMenuItem(19, 10 + 40, 248 + 40, 30, 26, false, "5");
			addMenuItem(20, 10 + 80, 248 + 40, 30, 26, false, "6");
			addMenuItem(21, 10, 248 + 80, 30, 26, false, "7");
			addMenuItem(22, 10 + 40, 248 + 80, 30, 26, false, "8");
			addMenuItem(23, 10 + 80, 248 + 80, 30, 26, false, "9");
			addMenuItem(14, 10 + 120, 248 + 80, 30, 26, false, "0");
			canvas.drawBitmap(baseImage, -scrollOffset, 240);
		} else {
			int offsets[] = computeOffsets(-1, 4);
			hasPanel = true;
			baseX = offsets[0] + 4;
			baseY = offsets[1] + 132;
			gridW = 88;
			gridH = 88;
			// This branch runs only when portrait is false, so the mirroring never takes effect
			// here.
			if(portrait && flipped) {
				baseX = 240 - (baseX + gridW + 6);
			}
			addMenuItem(0, 38, 132, 20, 38, true, "");
			addMenuItem(1, 38, 132 + 50, 20, 38, true, "");
			addMenuItem(2, 4, 132 + 34, 38, 26, true, "");
			addMenuItem(3, 38 + 16, 132 + 34, 38, 26, true, "");
			addMenuItem(7, 4, 28, 46, 34, false, "");
			addMenuItem(8, 52, 28, 46, 34, false, "");
			addMenuItem(9, 4, 66, 46, 34, false, "");
			addMenuItem(10, 52, 66, 46, 34, false, "");
			addMenuItem(5, 348, 54, 44, 40, false, "");
			addMenuItem(6, 348, 104, 44, 40, false, "");
			addMenuItem(4, 348, 164, 44, 54, true, "");
			addMenuItem(11, 9, 164, 44, 54, false, "");
			addMenuItem(12, 348, 164, 44, 54, false, "");
			addMenuItem(15, 2, 14, 30, 26, false, "1");
			addMenuItem(16, 34, 14, 30, 26, false, "2");
			addMenuItem(17, 66, 14, 30, 26, false, "3");
			addMenuItem(18, 2, 28 + 14, 30, 26, false, "4");
			addMenuItem(19, 34, 28 + 14, 30, 26, false, "5");
			addMenuItem(20, 66, 28 + 14, 30, 26, false, "6");
			addMenuItem(21, 2, 70, 30, 26, false, "7");
			addMenuItem(22, 34, 70, 30, 26, false, "8");
			addMenuItem(23, 66, 70, 30, 26, false, "9");
			addMenuItem(14, 34, 98, 30, 26, false, "0");
			canvas.drawBitmap(yBase1Image, -scrollOffset, 0);
			canvas.drawBitmap(yBase2Image, 240, 0);
		}
		// In landscape these entries are added after the ones above, for slots that were already
		// registered.
		if(!portrait) {
			addMenuItem(7, 28, 70, 46, 34, false, "");
			addMenuItem(10, 28, 32, 46, 34, false, "");
			addMenuItem(8, 347, 70, 46, 34, false, "");
			addMenuItem(9, 347, 108, 46, 34, false, "");
			addMenuItem(5, 348, 14, 44, 40, false, "");
			addMenuItem(6, 348, 64, 44, 40, false, "");
			addMenuItem(4, 348, 164, 44, 54, true, "");
		}
		firstItemAllowed = true;
		secondItemAllowed = false;
		thirdItemAllowed = false;
		setDirectionFlags(0, false);
		setDirectionFlags(1, false);
		setDirectionFlags(2, false);
		setDirectionFlags(3, false);
		setDirectionFlags(4, false);
		// Passing -1,-1 places no point inside any button, which clears the highlight before the
		// first frame.
		getButtonAt(-1, -1, 0);
		canvas.setFrameSkip(3);
		canvas.endFrame();
		drawScreen();

		int sleepTime = 35;
		while(gameThread != null) {
			long frameStart = System.currentTimeMillis();
			long delay = sleepTime;
			try { Thread.sleep(delay); } catch(Exception ex) { }

			owner.waitThenExit();

			// A scene change forces a full redraw on the next frame instead of the skip of 3 used
			// at startup.
			if(lastScene != screenState) {
				lastScene = screenState;
				canvas.setFrameSkip(1);
			}

			boolean showClock = clockMode == 1;
			if(!portrait && showClock) {
				Calendar calendar = Calendar.getInstance();
				int hour = calendar.get(11);
				// Fields 11 and 12 are HOUR_OF_DAY and MINUTE, so this is minutes since midnight
				// (0 to 1439). The clock redraws only when it changes.
				int minuteOfDay = calendar.get(12) + hour * 60;
				if(lastMinute != minuteOfDay) {
					lastMinute = minuteOfDay;
					drawClock(true);
				}
			}
			if(hintShown && System.currentTimeMillis() - hintStartTime > 5000L)
				showHintText(false);
			// The notice logic runs only from the third launch on, on screens 0 and 5. Ads are
			// allowed after the screen has stayed up for 1 s with no touch on field 0.
			if(	screenState != -4 && !noticeDone && launchCount >= 3	) {
				boolean noticeScreen;
				switch(screenState) {
				case 0:
				case 5:
					noticeScreen = true;
					break;

				default:
					noticeScreen = false;
					break;
				}
				if(noticeScreen) {
					if(!noticePending) {
						noticePending = true;
						noticeTime = System.currentTimeMillis();
					}
				} else {
					adsAllowed = noticePending = false;
				}
				if(	fieldEnabled[0]	) adsAllowed = noticePending = false;
				if(	noticePending && System.currentTimeMillis() - noticeTime >= 1000L ) adsAllowed = true; else adsAllowed = false;
				owner.setAdsAllowed(adsAllowed);
			}

			if(!noticeBlocked) {
				// 8 s after noticeTime, the notice area is shut for good through noticeBlocked, so
				// the URL tap check below stops too.
				if(	noticeDone && System.currentTimeMillis() - noticeTime >= 8000L )
				{
					noticeDone = false;
					noticeBlocked = true;
					needsRedraw = true;
				}
				switch(screenState) {
				case 0:
					if(fieldEnabled[0] && noticeDone) {
						int touchX = buttonX[0];
						int touchY = buttonY[0];
						if(	isInRange(gridLeft, gridLeft + gridWidth, gridTop, gridTop + gridHeight, touchX, touchY) )
						{
							// messages is indexed one past letterIndex, so it needs at least
							// letterIndex + 2 entries.
							String as[] = {messages[letterIndex + 1]};
							openUrl(as[0]);
						}
					}
					break;

				default:
					break;
				}
			}
			switch(screenState) {
			default:
				setSuspended(false);
				clearAllText();
				break;

			case 101:
				if(busyFlag || inMessage) {
					setSuspended(false);
					clearAllText();
				} else if(isLateGame()) {
					if(portrait) {
						if(phase == 29)
							drawStrings((new StringBuilder()).append(digitIndex).append("\u5165\u529b").toString(), "\u6570\u5b57\u5909", "\u2193", selectedSlot != -1 ? "\uff71\uff72\uff83\uff91\n\u8abf\u67fb" : "");
						else
							drawStrings("", "", "\u2193", selectedSlot != -1 ? "\uff71\uff72\uff83\uff91\n\u8abf\u67fb" : "");
					} else if(phase == 29) {
						drawStrings("", "", "\u2193", "");
						setSuspended(true);
					} else {
						setSuspended(false);
						drawStrings("", "", "\u2193", selectedSlot != -1 ? "\uff71\uff72\uff83\uff91\n\u8abf\u67fb" : "");
					}
				} else {
					setSuspended(false);
					drawStrings("\u2190", "\u2192", "", selectedSlot != -1 ? "\uff71\uff72\uff83\uff91\n\u8abf\u67fb" : "");
				}
				break;
			}
			// While diveCount is above zero, pressed keys are dropped (see the check on code
			// below), but release events still go through.
			if(diveCount > 0) diveCount--;
			int pressed = firstPressedKey();
			if(	pressed != -1	) { 			// btn pressed
				int code = pressed;
				switch(screenState) {
				case 101:
					// In phase 29, key 21 cycles digitIndex through 0 to 9 and key 20 sends code
					// digitIndex + 8, so digits map to codes 8 to 17.
					if(phase == 29 && (pressed == 20 || pressed == 21)) {
						if(pressed == 20) {
							code = digitIndex + 8;
						} else {
							digitIndex = digitIndex >= 9 ? 0 : digitIndex + 1;
							code = -1;
						}
						break;
					}
					switch(pressed) {
					case 7:
						if(!hasPassword) code = -1;
						break;

					case 20:
						nextPage();
						break;

					case 21:
						previousPage();
						break;

					case 22:
						code = 7;
						break;

					case 23:
						code = 18;
						break;

					default:
						break;
					}
					break;

				default:
					break;
				}
				// The pressed flag is cleared even when the key is remapped to -1 or dropped, so
				// only one key is handled per frame.
				buttonDown[pressed] = false;
				if(code != -1 && diveCount == 0) {
					handlingInput = true;
					handleKey(0, code);
					handlingInput = false;
				}
			}
			int released = firstReleasedKey();
			if(released != -1) { 				// btn released
				dirDown[released] = false;
				handlingInput = true;
				handleKey(1, released);
				handlingInput = false;
			}

			if(exitRequested) {
				exitRequested = false;
				runMainLoop();
				needsRedraw = true;
			}

			if(needsRedraw || forceRedraw) {
				needsRedraw = forceRedraw = false;
				// Event type 3 is the redraw request; both flags are cleared first, so a redraw
				// asked for during handling is kept for the next frame.
				handleKey(3, 0);
			}

			if(layoutDirty) {
				layoutDirty = false;
				loadLayout();
				applyLayout();
			}

			// Clearing is done under the shared lock so it does not overlap other drawing that
			// holds LockHolder.lock.
			synchronized(LockHolder.lock) {
				if(clearRequested) {
					clearRequested = false;
					canvas.beginFrame();
					setDirectionFlags(4, false);
					setDirectionFlags(5, false);
					setDirectionFlags(6, false);
					canvas.endFrame();
				}
			}
			long workEnd = System.currentTimeMillis();
			long elapsed = workEnd - frameStart;

			// seven countdown timers; an expired one fires handleKey(2, index)
			sleepTime = 35;
			// A repeating timer (dirtyFlags set) reloads its period. Lateness is capped at -100 ms
			// so a long stall cannot cause a burst of catch-up fires. A one-shot timer is disarmed
			// instead.
			for(int t = 0; t < 7; t++) {
				if(doorClosed[t]) {
					timerCounts[t] -= elapsed;
					if( timerCounts[t] < 15	) {
						if(dirtyFlags[t]) {
							if(timerCounts[t] < -100) {
								timerCounts[t] = -100;
							}
							timerCounts[t] += cellValues[t];
						} else {
							doorClosed[t] = false;
						}
						handlingTimer = true;
						handleKey(2, t);
						handlingTimer = false;
					}
					// The next sleep is cut down to the soonest timer due, with a floor of 15 ms
					// applied after the loop.
					if(sleepTime > timerCounts[t]) sleepTime = timerCounts[t];
				}
			}

			if(sleepTime < 15) sleepTime = 15;
			long timersEnd = System.currentTimeMillis();
			long timersElapsed = timersEnd - workEnd;
			// Time spent running timer handlers is taken off too, so the countdowns track
			// wall-clock time.
			for(int t = 0; t < 7; t++) {
				if(doorClosed[t]) timerCounts[t] -= timersElapsed;
			}
			releaseTimers(timersEnd);
		}
	}

	@Override
	public final void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) { }

	@Override
	public final void surfaceCreated(SurfaceHolder surfaceholder) {
		if(gameThread == null) {
			int width = getWidth();
			int height = getHeight();
			// On this model, getWidth and getHeight are replaced by the values already held in
			// touchScaleX and touchScaleY.
			if(Build.MODEL.indexOf("Kindle Fire") >= 0) {
				width = (int)touchScaleX;
				height = (int)touchScaleY;
			}
			int bufferWidth;
			int length;
			// The dimensions are swapped when the reported orientation disagrees with the portrait
			// setting, so bufferWidth is always the short side in portrait.
			if(portrait && width > height || !portrait && width < height) {
				bufferWidth = height;
				length = width;
			} else {
				bufferWidth = width;
				length = height;
			}
			int y;
			float scale;
			int x;
			int bufferHeight;
			if(bufferWidth < length) {
				int adSpace;
				if(ZEscapeKy.tabletMode) {
					adSpace = ZEscapeKy.adHeight + length / 50;
					length -= adSpace;
					y = bufferWidth * 50 / 320;
				} else {
					adSpace = 0;
					y = 0;
				}
				// Portrait logic is 240 wide at 2:3. For example, 480x800 gives 720 <= 800, so
				// scale is 2.0 with no side margin. Otherwise the width is fitted to the height
				// and the result centered.
				if(bufferWidth * 3 / 2 <= length) {
					scale = bufferWidth / 240.0F;
					x = 0;
				} else {
					int fitWidth = length * 2 / 3;
					x = (bufferWidth - fitWidth) / 2;
					scale = fitWidth / 240.0F;
				}
				bufferHeight = adSpace + length;
				scrollOffset = 0;
			} else {
				if(Build.MODEL.indexOf("Kindle Fire") >= 0) {
					length -= 20;
				}
				int adSpace;
				if(ZEscapeKy.tabletMode) {
					if(ZEscapeKy.adHeight <= 50)
						adSpace = ZEscapeKy.adHeight - 18;
					else
						adSpace = ZEscapeKy.adHeight - 2;
					length -= adSpace;
				} else {
					adSpace = 0;
				}
				int margin;
				// Landscape logic is 5:3 with a 240 height. For example, 800x480 gives 480*5/3 =
				// 800 <= 800, so scale is 2.0 and x is 0. Otherwise the height is fitted to the
				// width and centered vertically.
				if(length * 5 / 3 <= bufferWidth) {
					x = (bufferWidth - length * 5 / 3) / 2;
					margin = 0;
					scale = length / 240.0F;
				} else {
					int fitLength = bufferWidth * 3 / 5;
					margin = (length - fitLength) / 2;
					x = 0;
					scale = fitLength / 240.0F;
				}
				y = margin + adSpace;
				bufferHeight = adSpace + length;
				scrollOffset = 100;
			}
			Log.i("MyTrace", "ZEscapeKy.adWidth = " + ZEscapeKy.adWidth + " ZEscapeKy.adHeight = " + ZEscapeKy.adHeight);
			Log.i("MyTrace", "x = " + x + " y = " + y + " width = " + bufferWidth + " height = " + bufferHeight);
			Log.i("MyTrace", "scale = " + scale);

			offsetX = x;
			offsetY = y;
			scaleX = scale;
			touchScaleX = bufferWidth;
			touchScaleY = bufferHeight;
			// The buffer covers the whole screen area including the ad space; offset and scale map
			// the logical 240-unit screen onto it.
			activeButton = BitmapHolder.createBitmap(bufferWidth, bufferHeight);
			backBuffer = canvas = new ScreenCanvas(activeButton, surfaceHolder, owner);
			canvas.setScale(offsetX, offsetY, scrollOffset, scaleX);
			// A 1 MB stack is requested for the game thread. Setting gameThread releases the wait
			// at the start of run.
			gameThread = new Thread(new ThreadGroup("main"), this, "name", 0x100000L);
			gameThread.start();
		} else {
			// On later surface recreation, the current frame is pushed again only when no render
			// is in progress and the surface is not locked.
			if(!ScreenCanvas.isRendering()) {
				if(!ScreenCanvas.isSurfaceLocked()) {
					canvas.endFrame();
				}
			}
		}
	}

	@Override
	public final void surfaceDestroyed(SurfaceHolder surfaceholder) { }
}
