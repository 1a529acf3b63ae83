package jp.ralrerel.zescapeky;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;

import java.io.DataInputStream;

final class GameView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    static Context appContext;
    BitmapHolder buttonB;
    BitmapHolder buttonH;
    BitmapHolder buttonI;
    BitmapHolder buttonJ;
    BitmapHolder buttonM;
    SoundPlayer frameCallback;
    private int progressLevel;
    public int effectSetting;
    private boolean choiceYes;
    private boolean hitDoor;
    private boolean zoomView;
    private boolean hitItem;
    private boolean hitObject;
    private boolean hitExit;
    private boolean selectionPending;
    private boolean turning;
    private int hitSlot;
    private int cursorX;
    private int cursorY;
    BitmapHolder cursorSprite;
    private int offsetY;
    private int marginUnits;
    private float screenWidth;
    private float screenHeight;
    private float scale;
    private float screenDiagonalCm;
    private boolean squareLayout;
    private boolean tabletLayout;
    private boolean landscapeLayout;
    private int pressedCount;
    private int wall;
    private int selectedItem;
    private String inputText;
    private ScreenCanvas backBuffer;
    private ScreenCanvas canvasB;
    private ZEscapeKy owner;
    private int offsetX;
    BitmapHolder buttonD;
    private boolean hintSetting;
    private boolean dragging;
    private boolean buttonHeld;
    private int lastKeyCode;
    private boolean backHeld;
    private boolean menuHeld;
    private boolean volumeUpHeld;
    private boolean volumeDownHeld;
    private int inputMode;
    private int soundOn;
    private int launchCount;
    private int lastLaunchDay;
    private int launchStreak;
    private int inputModeCount;
    private boolean showReviewPrompt;
    private boolean hasHardwareKeys;
    private boolean optionsOpen;
    private boolean exitRequested;
    private boolean needsRedraw;
    private boolean calibrationStepDone;
    private boolean showHint;
    BitmapHolder buttonE;
    private int heldButton;
    private boolean touchHeld;
    private int noticeScreen;
    private int noticeTimer;
    private boolean touchInside;
    private boolean touchConsumed;
    private int lastTouchX;
    private int lastTouchY;
    private int flingVelX;
    private int flingVelY;
    private boolean messageShown;
    private boolean inputLocked;
    private long lastEventTime;
    private int popupX;
    private int popupY;
    private int popupWidth;
    private int popupHeight;
    private boolean popupVisible;
    EditText inputField;
    private String pendingText;
    private boolean inputRequested;
    boolean inputDialogOpen;
    private boolean aboveInventory;
    private int pressedOption;
    private int bannerTimer;
    private int bannerScreen;
    private boolean paused;
    private volatile boolean quitRequested;
    private boolean calibrationMissed;
    private int calibrationStep;
    BitmapHolder buttonI2;
    BitmapHolder buttonK2;
    BitmapHolder buttonL2;
    BitmapHolder buttonN2;
    BitmapHolder buttonP2;
    BitmapHolder buttonR;
    BitmapHolder buttonS2;
    BitmapHolder buttonT2;
    BitmapHolder buttonU2;
    BitmapHolder buttonV2;
    BitmapHolder buttonW;
    BitmapHolder buttonX2;
    BitmapHolder buttonY2;
    BitmapHolder buttonZ2;
    private int screenState = -10341;
    private int[] itemSlots;
    private int sdkVersion;
    private boolean[] overlayShown;
    private boolean[] keysPressed;
    private boolean[] keysReleased;
    private int[] touchAdjustX;
    private int[] touchAdjustY;
    private boolean[] touchActive;
    private boolean[] touchMoved;
    private boolean[] touchDragged;
    private boolean[] pointerDown;
    private int[] pressedButton;
    private int[] pressedKey;
    private int[] touchX;
    private int[] touchY;
    private int[] startX;
    private int[] startY;
    private String[] optionLabels;
    private int[] calibrationDx;
    private int[] calibrationDy;
    final int[][] positionTable;
    private TouchTracker deviceHelper;

    private void turnRight() {
        // A turn steps the wall index 0..3 around cyclically. Any other value is left as is.
        turning = false;
        switch (wall) {
            case 0:
                wall = 1;
                break;
            case 1:
                wall = 2;
                break;
            case 2:
                wall = 3;
                break;
            case 3:
                wall = 0;
                break;
            default:
                break;
        }
    }

    private void turnLeft() {
        turning = false;
        switch (wall) {
            case 0:
                wall = 3;
                break;
            case 1:
                wall = 0;
                break;
            case 2:
                wall = 1;
                break;
            case 3:
                wall = 2;
                break;
            default:
                break;
        }
    }

    private void restoreWall() {
        hitExit = false;
        turning = false;
        // -1 from loadWall means nothing was saved, so the current wall is kept.
        int savedWall = loadWall(false);
        if (savedWall != -1) {
            wall = savedWall;
        }
        redraw();
    }

    private void fadeOut() {
        setLabel(1, "");
        setLabel(2, "");
        resetScene();
        overlayShown[0] = false;
        int height = 0;
        // The fade draws 20 stripes, 20 px apart, that thicken by 4 px per 40 ms frame. After ten
        // frames they are fully 20 px thick, closing the screen.
        do {
            backBuffer.beginFrame();
            // black stripes growing every 20 pixels
            for (int row = 0; row < 20; row++) {
                fillRect(0, row * 20, 240, height < 20 ? height : 20, Color.rgb(0, 0, 0));
            }
            backBuffer.endFrame();
            try {
                Thread.sleep(40L);
            } catch (Exception e1) {}
            height += 4;
        } while (height < 38);
        // Progress is raised to at least 3 once the fade completes.
        ensureProgress();
        overlayShown[0] = false;
        refreshOverlay(0);
    }

    private void ensureProgress() {
        // Progress below 3 is raised to 3; higher values are kept.
        if (progressLevel <= 3) {
            progressLevel = 3;
        }
    }

    private int firstPressedKey() {
        int index;
        // Key slots 1..25 are scanned; slot 0 is never reported. The lowest index wins and -1
        // means none.
        for (index = 1; index < 26; index++) {
            if (keysPressed[index]) {
                return index;
            }
        }
        index = -1;
        return index;
    }

    private int firstReleasedKey() {
        int index;
        for (index = 1; index < 26; index++) {
            if (keysReleased[index]) {
                return index;
            }
        }
        index = -1;
        return index;
    }

    private void clearKeyStates() {
        for (int index = 1; index < 26; index++) {
            keysPressed[index] = false;
            keysReleased[index] = false;
        }
    }

    private void updateFling() {
        long elapsed;
        // The elapsed time is held at least 1 ms so the speed factor stays defined. A release
        // within 100 ms of the last sample sets velocity to delta times (100 - elapsed). For
        // example, a 10-unit move after 40 ms gives 600. Moves of 2 units or less keep the
        // previous velocity.
        if (1L > System.currentTimeMillis() - lastEventTime) {
            elapsed = 1L;
        } else {
            elapsed = System.currentTimeMillis() - lastEventTime;
        }
        if (elapsed < 100L) {
            if ((touchX[0] - lastTouchX > 0 ? touchX[0] - lastTouchX : -(touchX[0] - lastTouchX)) > 2
                    || (touchY[0] - lastTouchY > 0 ? touchY[0] - lastTouchY : -(touchY[0] - lastTouchY)) > 2) {
                flingVelX = (touchX[0] - lastTouchX) * (100 - (int) elapsed);
                flingVelY = (touchY[0] - lastTouchY) * (100 - (int) elapsed);
            }
        } else {
            flingVelX = 0;
            flingVelY = 0;
        }
        lastTouchX = touchX[0];
        lastTouchY = touchY[0];
        lastEventTime = System.currentTimeMillis();
    }

    /** Screen diagonal in centimetres from the density and the pixel size. */
    public final float computeDiagonal(float xdpi, float ydpi, int width, int height) {
        float widthInches = width / xdpi;
        float heightInches = height / ydpi;
        // Width and height are turned into inches with the per-axis density, and the diagonal is
        // converted at 2.54 cm per inch. For example, 480x800 at 240 dpi gives 2 x 3.33 in, about
        // 9.9 cm.
        screenDiagonalCm = (float) Math.sqrt(widthInches * widthInches + heightInches * heightInches) * 2.54F;
        return screenDiagonalCm;
    }

    public final void resetInput() {
        if (overlayShown[0]) {
            canvasB.scheduleFrames(3);
            overlayShown[0] = false;
            refreshOverlay(0);
            overlayShown[2] = false;
            refreshOverlay(2);
        }
        pressedCount = 0;
        showHint = hintSetting;
    }

    public final void setLayout(int layout, int width, int height) {
        // Only layout 1 is non-square; layout 3 marks a tablet and layout 4 landscape.
        squareLayout = layout != 1;
        tabletLayout = layout == 3;
        landscapeLayout = layout == 4;
        screenWidth = width;
        screenHeight = height;
    }

    /** Result of the text input dialog: 2 is OK, 1 is cancel. */
    public final void onInputResult(int result, String text) {
        if (result == 2 || result == 1) {
            if (result == 2) {
                // Entered text is cut to at most 500 characters. Either result returns to the room
                // screen (101).
                inputText = text.length() > 500 ? text.substring(0, 500) : text;
            }
            screenState = 101;
            redraw();
            applyScreen();
        }
    }

    public final void setOwner(ZEscapeKy owner) {
        this.owner = owner;
    }

    public final void stopSound() {
        if (frameCallback != null) {
            frameCallback.stop();
        }
    }

    public final boolean isIdleScreen() {
        boolean idle;
        switch (screenState) {
            case -4:
            case 0:
                idle = true;
                break;
            default:
                idle = false;
                break;
        }
        return idle;
    }

    public final int loadConfig() {
        int keypadMode = 4;
        try {
            DataInputStream stream = StorageHelper.openInput("config");
            inputMode = stream.readInt();
            soundOn = stream.readInt();
            effectSetting = stream.readInt();
            launchCount = stream.readInt();
            lastLaunchDay = stream.readInt();
            launchStreak = stream.readInt();
            for (int i = 0; i < 3; i++) {
                touchAdjustX[i] = stream.readInt();
                touchAdjustY[i] = stream.readInt();
            }
            stream.close();
        } catch (Exception e1) {}
        for (int i = 0; i < 3; i++) {
            Log.i("MyTrace", "andConfigTouchX[i] = " + touchAdjustX[i] + " andConfigTouchY[i] = " + touchAdjustY[i]);
            // Saved calibration offsets above 16 in magnitude are treated as corrupt and reset to
            // 0. This also covers a missing file, which leaves the defaults.
            if ((touchAdjustX[i] > 0 ? touchAdjustX[i] : -touchAdjustX[i]) > 16) {
                touchAdjustX[i] = 0;
            }
            if ((touchAdjustY[i] > 0 ? touchAdjustY[i] : -touchAdjustY[i]) > 16) {
                touchAdjustY[i] = 0;
            }
        }
        // The day is counted in whole UTC days since the epoch (86,400,000 ms per day).
        int day = (int) (System.currentTimeMillis() / 86400000L);
        launchCount++;
        // The streak counter is negative for the first three launches and counts up afterwards. A
        // gap of 5 or more days resets it and raises the review prompt. The first launch, with a
        // stored day of 0, also raises it.
        if (launchCount > 3) {
            launchStreak++;
            if (day - lastLaunchDay >= 5) {
                launchStreak = 0;
                showReviewPrompt = true;
            }
        } else {
            launchStreak = launchCount - 3;
        }
        if (lastLaunchDay == 0) {
            showReviewPrompt = true;
        }
        lastLaunchDay = day;
        // The config is saved before the input mode is adjusted for the device, so those
        // adjustments are not written back here.
        saveConfig();
        inputModeCount = 3;
        Configuration configuration = getResources().getConfiguration();
        // Screens over 17 cm diagonal with screen info present are forced from mode 0 or 4 to mode
        // 1.
        if (screenDiagonalCm > 17.0F && ZEscapeKy.screenInfo != null && (inputMode == 0 || inputMode == 4)) {
            inputMode = 1;
        }
        // On these two models, or with keyboard type 2 or key code 108 present, hardware keys are
        // assumed and keypad mode 4 is replaced with 1. Keyboard type 3 adds a fourth selectable
        // mode and, for mode 0, picks 4 only when navigation is type 2.
        if (!Build.MODEL.equals("L-04C") && !Build.MODEL.equals("Ally")) {
            if (configuration.keyboard != 2 && !KeyCharacterMap.deviceHasKey(108)) {
                if (configuration.keyboard == 3) {
                    hasHardwareKeys = true;
                    inputModeCount = 4;
                    if (inputMode == 0) {
                        inputMode = configuration.navigation != 2 ? 1 : keypadMode;
                    }
                } else if (inputMode == 0 || inputMode == 4) {
                    inputMode = 1;
                }
            } else {
                hasHardwareKeys = true;
                if (inputMode == 0 || inputMode == 4) {
                    inputMode = 1;
                }
            }
        } else {
            hasHardwareKeys = true;
            if (inputMode == 0 || inputMode == 4) {
                inputMode = 1;
            }
        }
        return inputMode;
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = true;
        // Back (4), menu (82) and volume (24/25) key codes have their held state tracked before
        // any dispatch.
        if (keyCode == 4) {
            backHeld = true;
        }
        if (keyCode == 82) {
            menuHeld = true;
        }
        if (keyCode == 24) {
            volumeUpHeld = true;
        }
        if (keyCode == 25) {
            volumeDownHeld = true;
        }
        switch (screenState) {
            case 0:
                if (keyCode == 4 && !optionsOpen) {
                    exitRequested = true;
                }
                break;
            default:
                break;
        }
        // Repeats of the same key are ignored until its key up resets lastKeyCode. After an exit
        // request no more keys are dispatched.
        if (!exitRequested && lastKeyCode != keyCode) {
            lastKeyCode = keyCode;
            onKeyPressed(mapKeyCode(keyCode));
        }
        // Back and menu are always reported as consumed. Other keys go on to the default handling.
        return keyCode != 4 && keyCode != 82 ? super.onKeyDown(keyCode, event) : consumed;
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == 4) {
            backHeld = false;
        }
        if (keyCode == 82) {
            menuHeld = false;
        }
        if (keyCode == 24) {
            volumeUpHeld = false;
        }
        if (keyCode == 25) {
            volumeDownHeld = false;
        }
        // A key up clears any held button or option regardless of which key was released.
        lastKeyCode = -1;
        onKeyReleased(mapKeyCode(keyCode));
        heldButton = -1;
        pressedOption = -1;
        return keyCode != 4 && keyCode != 82 ? super.onKeyUp(keyCode, event) : true;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        int handled;
        // A touch while the text dialog is flagged open is treated as a cancel. It sends result 1
        // and skips all other handling for this event.
        if (inputDialogOpen) {
            inputDialogOpen = false;
            onInputResult(1, "");
            handled = 1;
        } else if (inputRequested) {
            inputRequested = false;
            String text = pendingText;
            if (!inputDialogOpen) {
                inputDialogOpen = true;
                inputField = new EditText(appContext);
                inputField.setText(text);
                AlertDialog.Builder builder = new AlertDialog.Builder(owner);
                builder.setTitle("\u5185\u5bb9\u3092\u5165\u529b\u3057\u3066\u304f\u3060\u3055\u3044");
                builder.setPositiveButton("OK", new ConfirmClickListener(this));
                builder.setNegativeButton("Cancel", new CancelClickListener(this));
                builder.setView(inputField);
                builder.create();
                builder.show();
            }
            handled = 1;
        } else {
            handled = 0;
        }
        if (handled == 0 && canvasB != null) {
            // The arrays hold at most 4 pointers. Any pointer count above 4 reported by the helper
            // would overrun them.
            float[] xs = new float[4];
            float[] ys = new float[4];
            int action = event.getAction();
            int pointer = 0;
            int pointerCount = 1;
            xs[0] = event.getX();
            ys[0] = event.getY();
            // Before API level 5 there is no multitouch, so only the single pointer from getX/getY
            // is used. On newer platforms the helper supplies the action, index and all positions,
            // and action 3 (cancel) is dropped.
            if (sdkVersion >= 5) {
                action = deviceHelper.getAction(event);
                if (action == 3) {
                    return true;
                }
                pointerCount = deviceHelper.getPointerCount();
                pointer = deviceHelper.getActionIndex();
                deviceHelper.getPositions(xs, ys);
            }
            // map screen pixels to the 240-wide game area and apply the calibration offsets
            for (int p = 0; p < pointerCount; p++) {
                // The left margin is held in game units and multiplied by scale, so it shrinks or
                // grows with the screen along with the play area. The -2 on y is a fixed upward
                // nudge in game units.
                xs[p] = (xs[p] - offsetX - marginUnits * scale) / scale;
                ys[p] = (ys[p] - offsetY) / scale - 2.0F;
                // Screen state -10340 is the calibration screen itself, so raw positions are kept
                // there; the offsets are being measured on that screen and must not be applied
                // twice.
                if (screenState != -10340) {
                    int ix = (int) xs[p];
                    // X calibration is piecewise: the stored offset 0 applies below 40, offset 2
                    // from 200 up, and between them two offsets are blended linearly over 80
                    // units. At ix = 80, for example, the shift is (adjust[1]*40 + adjust[0]*40) /
                    // 80, which is their average.
                    xs[p] = ix < 40 ? ix - touchAdjustX[0]
                            : ix < 120 ? ix - (touchAdjustX[1] * (ix - 40) + touchAdjustX[0] * (120 - ix)) / 80
                            : ix < 200 ? ix - (touchAdjustX[1] * (200 - ix) + touchAdjustX[2] * (ix - 120)) / 80 : ix - touchAdjustX[2];
                    int iy = (int) ys[p];
                    // Y uses the same three-band blend as x, with its own offsets. The integer
                    // division truncates toward zero, so a blended shift smaller than one unit is
                    // dropped.
                    ys[p] = iy < 40 ? iy - touchAdjustY[0]
                            : iy < 120 ? iy - (touchAdjustY[1] * (iy - 40) + touchAdjustY[0] * (120 - iy)) / 80
                            : iy < 200 ? iy - (touchAdjustY[1] * (200 - iy) + touchAdjustY[2] * (iy - 120)) / 80 : iy - touchAdjustY[2];
                }
            }
            // wait for the drawing thread, forcing the frame to finish after a while
            int waits = 0;
            // The touch thread must not change shared state while a frame is being drawn. Each
            // wait is 5 ms, so after about 180 waits (roughly 0.9 s) it calls endFrame on every
            // later pass to release the busy flag rather than block forever.
            while (ScreenCanvas.isBusy()) {
                try {
                    Thread.sleep(5L);
                } catch (Exception e1) {}
                if (waits++ > 180) {
                    canvasB.endFrame();
                }
            }
            // After the wait, busy is checked again under the draw lock because the drawing thread
            // can start a new frame in between; if it has, the event is dropped rather than
            // handled mid-frame.
            synchronized (DrawLock.lock) {
                if (ScreenCanvas.isBusy()) {
                    return true;
                }
                switch (action) {
                    case 0:
                        {
                            int x = (int) xs[pointer];
                            int y = (int) ys[pointer];
                            // In the square layout x is clamped to 0..239 so edge taps still land
                            // in the 240-wide area; y is not clamped but is bounds-checked below.
                            if (squareLayout) {
                                if (x >= 239) {
                                    x = 239;
                                }
                                x = x <= 0 ? 0 : x;
                            }
                            touchX[pointer] = x;
                            touchY[pointer] = y;
                            boolean inside;
                            // A point counts as inside only within 0..240 on x and, in the square
                            // layout, 0..240 on y. In other layouts any y is inside.
                            if (x >= 0 && x <= 240 && (!squareLayout || y >= 0 && y <= 240)) {
                                inside = true;
                            } else {
                                inside = false;
                            }
                            // Only the first down of a pointer resets its start point and drag
                            // state; a repeated down without an up keeps them.
                            if (!pointerDown[pointer]) {
                                pointerDown[pointer] = true;
                                startX[pointer] = touchX[pointer];
                                startY[pointer] = touchY[pointer];
                                touchDragged[pointer] = false;
                                touchInside = false;
                                touchConsumed = false;
                                // Fling tracking and the inside flag follow pointer 0 only.
                                if (pointer == 0) {
                                    lastTouchX = touchX[pointer];
                                    lastTouchY = touchY[pointer];
                                    lastEventTime = System.currentTimeMillis();
                                    flingVelX = 0;
                                    flingVelY = 0;
                                    touchInside = inside;
                                }
                                int downX = touchX[pointer];
                                int downY = touchY[pointer];
                                int calibrated;
                                if (inside) {
                                    switch (screenState) {
                                        case -10340:
                                            calibrationMissed = false;
                                            // Nine calibration targets are stepped through in
                                            // order. A tap counts only within 32 units of the
                                            // target on both axes; a miss leaves the step
                                            // unchanged so the same target is tried again.
                                            if (calibrationStep < 9) {
                                                int dx = downX - positionTable[calibrationStep][0];
                                                int dy = downY - positionTable[calibrationStep][1];
                                                Log.i("MyTrace",
                                                        "andSetTPosTimes = " + calibrationStep + " xzure = " + dx + " yzure = "
                                                        + dy);
                                                if ((dx > 0 ? dx : -dx) <= 32 && (dy > 0 ? dy : -dy) <= 32) {
                                                    calibrationDx[calibrationStep] = dx;
                                                    calibrationDy[calibrationStep] = dy;
                                                    calibrationStep++;
                                                    calibrationStepDone = true;
                                                    calibrated = 1;
                                                    break;
                                                }
                                            }
                                            calibrated = 0;
                                            break;
                                        default:
                                            calibrated = 0;
                                            break;
                                    }
                                } else {
                                    calibrated = 0;
                                }
                                if (calibrated == 0) {
                                    // On the room screen (101), a primary-pointer down only
                                    // records whether it was above the inventory bar (y < 210) and
                                    // clears a pending selection. The break then leaves the
                                    // switch, so button handling is skipped.
                                    if (!messageShown && !inputLocked && pointer == 0) {
                                        int pointerY = touchY[pointer];
                                        int consumed;
                                        if (inside) {
                                            switch (screenState) {
                                                case 101:
                                                    if (selectionPending) {
                                                        selectionPending = false;
                                                        needsRedraw = true;
                                                    }
                                                    aboveInventory = pointerY < 210;
                                                    consumed = 1;
                                                    break;
                                                default:
                                                    consumed = 0;
                                                    break;
                                            }
                                        } else {
                                            consumed = 0;
                                        }
                                        if (consumed != 0) {
                                            break;
                                        }
                                    }
                                    // While a message is shown or no timer or popup covers the
                                    // point, a tap inside the area only beeps and marks the touch
                                    // consumed. That blocks the matching up from acting. An input
                                    // lock suppresses the beep and lets the touch reach
                                    // onTouchDown.
                                    int beep;
                                    if (inputLocked) {
                                        beep = 0;
                                    } else if (!messageShown) {
                                        if (noticeTimer > 0 && noticeScreen == screenState) {
                                            beep = 0;
                                        } else if (bannerTimer > 0 && bannerScreen == screenState) {
                                            beep = 0;
                                        } else if (popupVisible && inRect(popupX, popupX + popupWidth, popupY, popupY + popupHeight, x, y)) {
                                            beep = 0;
                                        } else {
                                            beep = 1;
                                        }
                                    } else {
                                        beep = 1;
                                    }
                                    if (beep != 0 && inside) {
                                        playSound(1);
                                        touchConsumed = true;
                                        break;
                                    }
                                    touchMoved[pointer] = false;
                                    touchActive[pointer] = true;
                                    onTouchDown(touchX[pointer], touchY[pointer], pointer);
                                }
                            }
                            break;
                        }
                    case 1:
                        {
                            int x = (int) xs[pointer];
                            int y = (int) ys[pointer];
                            if (squareLayout) {
                                if (x >= 239) {
                                    x = 239;
                                }
                                if (x <= 0) {
                                    x = 0;
                                }
                            }
                            touchX[pointer] = x;
                            touchY[pointer] = y;
                            pointerDown[pointer] = false;
                            dragging = false;
                            // Fling speed is measured on every up of pointer 0, even if the tap is
                            // otherwise ignored.
                            if (pointer == 0) {
                                updateFling();
                            }
                            // Room taps act on the up event, and only when the down began inside
                            // and was not consumed by the beep path.
                            if (!messageShown && !inputLocked && !touchConsumed && pointer == 0) {
                                int upX = touchX[pointer];
                                int upY = touchY[pointer];
                                int handledTap;
                                if (touchInside) {
                                    switch (screenState) {
                                        case 101:
                                            if (zoomView) {
                                                // In the zoomed view, the side strips below 210 (x <
                                                // 40 or x > 200) play one sound and the rest
                                                // another; no cursor or hit test is involved.
                                                if (upX < 40 && upY < 210) {
                                                    playSound(4);
                                                } else if (200 < upX && upY < 210) {
                                                    playSound(4);
                                                } else {
                                                    playSound(7);
                                                }
                                            } else {
                                                boolean oldHitItem = hitItem;
                                                boolean oldHitObject = hitObject;
                                                boolean oldHitExit = hitExit;
                                                int oldCursorX = cursorX;
                                                int oldCursorY = cursorY;
                                                // Cursor coordinates are kept in hundredths of a
                                                // game unit. When a drag started above the
                                                // inventory, the cursor is placed 35 units above the
                                                // finger, presumably so it stays visible.
                                                if (touchDragged[0]) {
                                                    if (aboveInventory) {
                                                        cursorX = upX * 100;
                                                        cursorY = (upY - 35) * 100;
                                                    } else {
                                                        cursorX = upX * 100;
                                                        cursorY = upY * 100;
                                                    }
                                                } else {
                                                    cursorX = upX * 100;
                                                    cursorY = upY * 100;
                                                }
                                                hitTest();
                                                // Tapping the same kind of target again (item,
                                                // object or exit) restores the previous cursor
                                                // rather than moving it.
                                                if (hitItem && oldHitItem || hitObject && oldHitObject || hitExit && oldHitExit) {
                                                    cursorX = oldCursorX;
                                                    cursorY = oldCursorY;
                                                    playSound(1);
                                                }
                                                selectionPending = false;
                                                if (!hitItem && !hitObject && !hitExit && !hitDoor) {
                                                    playSound(1);
                                                }
                                                // a tap on the inventory bar toggles the selected item
                                                if (upY >= 210) {
                                                    // Slot contents -1 and 16 are not selectable, so
                                                    // taps on them leave the selection unchanged;
                                                    // tapping the selected slot again clears it.
                                                    switch (itemSlots[hitSlot]) {
                                                        case -1:
                                                        case 16:
                                                            break;
                                                        default:
                                                            if (selectedItem == hitSlot) {
                                                                selectedItem = -1;
                                                            } else {
                                                                selectedItem = hitSlot;
                                                            }
                                                            redraw();
                                                            break;
                                                    }
                                                }
                                                needsRedraw = true;
                                            }
                                            handledTap = 1;
                                            break;
                                        default:
                                            handledTap = 0;
                                            break;
                                    }
                                } else {
                                    handledTap = 0;
                                }
                                // A handled room tap ends here unless a button is held under this
                                // pointer, which still needs its release.
                                if (handledTap != 0 && pressedButton[pointer] == -1) {
                                    break;
                                }
                            }
                            // The release path runs only for pointers that reached onTouchDown, so
                            // swallowed touches never fire buttons.
                            if (touchActive[pointer]) {
                                if (pressedButton[pointer] != -1) {
                                    setButtonPressed(pressedButton[pointer], pointer, false);
                                    canvasB.beginUpdate();
                                    drawButton(pressedButton[pointer], false);
                                    canvasB.endUpdate();
                                    onButtonReleased(pressedButton[pointer]);
                                    pressedButton[pointer] = -1;
                                    onKeyReleased(pressedKey[pointer]);
                                    if (pressedCount == 0) {
                                        buttonHeld = false;
                                    }
                                }
                                if (pointer == 0) {
                                    if (heldButton != -1) {
                                        heldButton = -1;
                                        noticeTimer = -1;
                                        playSound(1);
                                    }
                                    if (pressedOption != -1) {
                                        switch (pressedOption) {
                                            case 7:
                                                if (optionsOpen) {
                                                    // Input mode cycles from 1 up to inputModeCount and
                                                    // wraps to 1. That is 1..3, or 1..4 with hardware
                                                    // keys.
                                                    inputMode = inputMode >= inputModeCount ? 1 : inputMode + 1;
                                                    optionLabels[2] = inputModeLabel();
                                                }
                                                break;
                                            case 8:
                                                if (optionsOpen) {
                                                    soundOn ^= 1;
                                                    optionLabels[3] = soundLabel();
                                                    setSoundEnabled(soundOn == 1);
                                                }
                                                break;
                                            case 9:
                                                if (optionsOpen) {
                                                    effectSetting ^= 1;
                                                    optionLabels[4] = effectLabel();
                                                }
                                                break;
                                            case 10:
                                                if (optionsOpen) {
                                                    quitRequested = true;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        canvasB.beginUpdate();
                                        drawOption(pressedOption, false);
                                        canvasB.endUpdate();
                                        // The option id also picks the release sound. For options
                                        // 7 to 10 with the panel open, sound 0 means silence,
                                        // since those options change settings; with the panel
                                        // closed they fall through to sound 1.
                                        int sound = 1;
                                        switch (pressedOption) {
                                            case 0:
                                                choiceYes = true;
                                                break;
                                            case 1:
                                                choiceYes = false;
                                                break;
                                            case 3:
                                                sound = 4;
                                                break;
                                            case 4:
                                                sound = 5;
                                                break;
                                            case 5:
                                                sound = 2;
                                                break;
                                            case 6:
                                                sound = 3;
                                                break;
                                            case 7:
                                            case 8:
                                            case 9:
                                            case 10:
                                                if (optionsOpen) {
                                                    sound = 0;
                                                    break;
                                                }
                                            case 11:
                                            case 12:
                                            case 13:
                                            case 14:
                                            case 15:
                                                sound = 1;
                                                break;
                                            default:
                                                break;
                                        }
                                        // The option is cleared before the sound plays, so a later
                                        // event cannot act on it twice.
                                        pressedOption = -1;
                                        if (sound != 0) {
                                            playSound(sound);
                                        }
                                    }
                                }
                            }
                            touchMoved[pointer] = false;
                            touchActive[pointer] = false;
                            touchHeld = false;
                            break;
                        }
                    // Moves are sent for every pointer, in pointer order, using the already
                    // calibrated positions.
                    case 2:
                        for (int p = 0; p < pointerCount; p++) {
                            onTouchMove((int) xs[p], (int) ys[p], p);
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
        }
        return true;
    }
}
