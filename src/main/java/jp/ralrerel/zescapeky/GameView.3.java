package jp.ralrerel.zescapeky;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

final class GameView extends SurfaceView implements
        SurfaceHolder.Callback, Runnable {
    private int screenState = -10341;
    private boolean paused;
    private int[][] grid;
    private boolean busyFlag;
    private boolean isPaused;
    private boolean bonusCollected;
    private boolean exitReached;
    private boolean dirty;
    private boolean inMessage;
    private int[] animValues;
    private int animIndex;
    private int hitTarget;
    private int rankStatus;
    private boolean countdownLow;
    private int frameCount;
    private int frameDelay;
    private int helpPage;
    private int phase;
    private int countdown;
    private String messageText;
    final int[][] hitBoxes;
    private int configC;
    private int cellCount;
    private int menuIndex;
    private int frameCounter;
    private int selectedSlot;
    private boolean doorOpen;
    private int dragSlot;
    private int hoverSlot;
    private int scrollX;
    private int scrollY;
    private int[] itemIds;
    private int[] itemSlots;
    private int[] itemW;
    private int[] itemH;
    private int itemCount;
    private int moveCount;
    private boolean[] flags;
    private int eventCount;
    private int[] altStates;
    private int[] altFlags;
    private int[] altCells;
    private int[] hitGroup;
    private int[] hitKey;
    private String[] hitLabel;
    private String[] menuStrings;
    private String saveName;
    private boolean hasPassword;
    private int frameTick;
    private int letterIndex;
    private int[] cellContents;
    private String codeText;
    private boolean dataPending;
    private boolean actionLeft;
    private boolean actionRight;
    private boolean actionUp;
    private boolean flagK;
    private boolean flagL;
    private int bestScore;
    private int goalCount;
    private int[] choices;
    private int menuSelection;
    private int rankPlace;

    private String[] messages;

    private int[] bounds;
    private final String[] menuEntries;
    private boolean[] doorClosed;

    BitmapHolder cursorSprite;

    BitmapHolder snakeImage;

    BitmapHolder buttonV;

    BitmapHolder buttonP;

    BitmapHolder buttonN;

    private int frameCounter2;

    private boolean isMoving;
    private int escapeOrder;
    private int playerY;
    private int cursorX;
    private int cursorY;

    BitmapHolder buttonI2;
    BitmapHolder buttonO2;
    BitmapHolder buttonK2;
    BitmapHolder buttonL2;
    BitmapHolder buttonD;
    BitmapHolder buttonE;
    BitmapHolder buttonT2;
    BitmapHolder buttonN2;
    BitmapHolder buttonU2;
    BitmapHolder buttonS2;
    BitmapHolder buttonR;
    BitmapHolder buttonP2;
    BitmapHolder buttonV2;

    private ScreenCanvas backBuffer;
    private ZEscapeKy owner;

    /**
     * Dispatches one input code according to the current screenState. Key codes used here: 1
     * confirm, 2 and 3 up and down, 4 and 5 left and right, 6 and 7 extra actions, 8 to 17 digits
     * 0 to 9 on the game screen, 18 and 19 item and menu shortcuts.
     */
    private void handleKey(int key) {
        // While countdown is positive every key is dropped and dirty is cleared, so no redraw is
        // requested for it.
        if (countdown > 0) {
            dirty = false;
        } else {
            // countdownLow stays true only while animValues[animIndex] is below
            // grid[animIndex][0]. It is recomputed on every accepted key, before any state branch
            // runs.
            countdownLow = true;
            if (animValues[animIndex] >= grid[animIndex][0]) {
                countdownLow = false;
            }
            switch (screenState) {
                case -4 :
                    switch (key) {
                        case 1 :
                            stopGameThread();
                            break;
                        case 6 :
                            openUrl(messages[1 + letterIndex]);
                            break;
                    }
                    break;
                case -3 :
                    stopGameThread();
                    break;
                case 0 :
                    // The title menu ignores input until frameCount reaches 2, so a press carried
                    // over from the previous screen does not pick an entry.
                    if (frameCount >= 2) {
                        switch (key) {
                            case 2 :
                                // 続きからはセーブがあるときだけ選べる
                                do {
                                    // Wraps upward from 0 to the last entry. Entry 1 is skipped
                                    // while paused is false. This loop ends only if some entry
                                    // other than 1 exists.
                                    menuIndex = menuIndex <= 0 ? menuEntries.length - 1 : menuIndex - 1;
                                } while (menuIndex == 1 && !paused);
                                break;
                            case 3 :
                                do {
                                    // Wraps downward past the last entry back to 0, skipping entry
                                    // 1 under the same rule as moving up.
                                    menuIndex = menuIndex >= menuEntries.length - 1 ? 0 : menuIndex + 1;
                                } while (menuIndex == 1 && !paused);
                                break;
                            case 6 :
                                // cellCount cycles through 0 to 5 on each press of key 6.
                                cellCount++;
                                if (cellCount >= 6) {
                                    cellCount = 0;
                                }
                                break;
                            case 7 :
                                runMainLoop();
                                break;
                            case 1 :
                                switch (menuIndex) {
                                    case 0 :
                                        // Entry 0 goes to the confirm screen (state 14) with
                                        // frameDelay 1 when paused data exists. It goes to the
                                        // same screen with frameDelay 2 when saveName is
                                        // non-empty. Otherwise it starts a new game at once.
                                        if (paused) {
                                            screenState = 14;
                                            frameDelay = 1;
                                        } else if (saveName.equals("")) {
                                            showIntro();
                                            reset();
                                        } else {
                                            screenState = 14;
                                            frameDelay = 2;
                                            dataPending = false;
                                        }
                                        break;
                                    case 1 :
                                        // Entry 1 resumes straight into play state 101. The menu
                                        // only lets it be chosen while paused is true.
                                        showIntro();
                                        screenState = 101;
                                        resetState();
                                        updateStatusText();
                                        loadZoomImage(true);
                                        clampMinLevel();
                                        break;
                                    case 2 :
                                        screenState = 12;
                                        helpPage = 1;
                                        break;
                                    case 3 :
                                        openUrl("http://developer.example/");
                                        break;
                                }
                                break;
                        }
                    }
                    break;
                case 12 :
                    switch (key) {
                        case 4 :
                            // Help pages run from 1 to 6 and wrap in both directions.
                            helpPage = helpPage <= 1 ? 6 : helpPage - 1;
                            break;
                        case 1 :
                        case 5 :
                            helpPage++;
                            if (helpPage >= 7) {
                                helpPage = 1;
                            }
                            break;
                        case 6 :
                            // Only page 6 reacts to key 6 by opening the page URL.
                            if (helpPage == 6) {
                                openUrl("http://developer.example/app/Escape.phtml");
                            }
                            break;
                        case 7 :
                            screenState = 0;
                            break;
                    }
                    break;
                case 14 :
                    switch (key) {
                        case 4 :
                        case 5 :
                            // Keys 4 and 5 flip dataPending between the two answers of the confirm
                            // dialog.
                            dataPending = !dataPending;
                            break;
                        case 1 :
                            // frameDelay selects which dialog state 14 is showing. With value 1,
                            // confirming with dataPending false returns to the title. With true,
                            // it moves on to the second dialog when saveName is set, or starts a
                            // new game when it is not.
                            switch (frameDelay) {
                                case 1 :
                                    if (!dataPending) {
                                        screenState = 0;
                                    } else if (!saveName.equals("")) {
                                        screenState = 14;
                                        frameDelay = 2;
                                        dataPending = false;
                                    } else {
                                        showIntro();
                                        reset();
                                    }
                                    break;
                                case 2 :
                                    // In the second dialog a true dataPending clears saveName
                                    // before a new game starts, so the earlier name is dropped.
                                    if (dataPending) {
                                        saveName = "";
                                    }
                                    showIntro();
                                    reset();
                                    break;
                            }
                            break;
                        case 7 :
                            switch (frameDelay) {
                                case 1 :
                                case 2 :
                                    screenState = 0;
                                    break;
                            }
                            break;
                    }
                    break;
                case 100 :
                    switch (key) {
                        case 1 :
                            pause();
                            showStoryText(true);
                            sleepFrame(300);
                            // Each confirm advances one story page. Play starts (state 101) on the
                            // second confirm, because frameCounter2 has to reach 2.
                            frameCounter2++;
                            if (frameCounter2 >= 2) {
                                screenState = 101;
                                updateStatusText();
                            }
                            break;
                        default :
                            dirty = false;
                            break;
                    }
                    break;
                case 101 : {
                    // savedScrollX and savedScrollY are read here, but nothing in this method
                    // writes them back.
                    int savedScrollX = scrollX;
                    int savedScrollY = scrollY;
                    // check2 decides whether the general game-key handling below still runs. Each
                    // branch that has fully consumed the key clears it.
                    boolean check2 = true;
                    // While a message chain is pending, any key advances it. The key itself is not
                    // otherwise used, because check2 is cleared.
                    if (inMessage) {
                        // イベントの続きで場面を進める
                        check2 = false;
                        inMessage = false;
                        exitReached = false;
                        int nextPhase = phase;
                        // The first item entry whose itemSlots matches the phase is applied. It
                        // sets its flag, places the item into the cell given by itemH, and
                        // continues to the phase in itemW. A next phase of -1 means return to the
                        // phase saved in moveCount.
                        for (int k1 = 0; k1 < itemCount; k1++) {
                            if (itemSlots[k1] == nextPhase) {
                                int itemId = itemIds[k1];
                                int itemNext = itemW[k1];
                                int itemSlot = itemH[k1];

                                flags[itemId] = true;
                                cellContents[itemSlot] = itemId;
                                nextPhase = itemNext;
                                if (nextPhase == -1) {
                                    nextPhase = moveCount;
                                }
                                break;
                            }
                        }
                        // After the item step, the first event whose altStates matches the new
                        // phase is applied. An altCells value of -1 skips placing anything, but
                        // the phase still returns to moveCount.
                        for (int k1 = 0; k1 < eventCount; k1++) {
                            if (altStates[k1] == nextPhase) {
                                int altFlag = altFlags[k1];
                                int altCell = altCells[k1];
                                if (altCell != -1) {
                                    flags[altFlag] = true;
                                    cellContents[altCell] = altFlag;
                                }
                                nextPhase = moveCount;
                                break;
                            }
                        }
                        phase = nextPhase;
                        updateStatusText();
                    } else if (busyFlag) {
                        // アイテム使用モード
                        switch (key) {
                            case 6 :
                                exitReached = false;
                                busyFlag = false;
                                updateFlags();
                                updateStatusText();
                                check2 = false;
                                break;
                            case 1 :
                                // The scroll values are kept at 100 times pixel resolution.
                                // Dividing by 100 gives pixel coordinates, for example 12345
                                // becomes 123.
                                int tx2 = scrollX / 100;
                                int ty2 = scrollY / 100;
                                int index2 = -1;
                                for (int k2 = 0; k2 < 4; k2++) {
                                    // A box counts only if its required item (column 4) equals the
                                    // dragged item, or the box accepts any item (15).
                                    if ((hitBoxes[k2][4] != cellContents[dragSlot])
                                            && (hitBoxes[k2][4] != 15)) {
                                        continue;
                                    }
                                    // The box tests are inclusive on both edges. A box at x 10
                                    // with width 20 accepts x from 10 to 30.
                                    if ((hitBoxes[k2][0] <= tx2)
                                            && (tx2 <= hitBoxes[k2][0]
                                            + hitBoxes[k2][2])
                                            && (hitBoxes[k2][1] <= ty2)
                                            && (ty2 <= hitBoxes[k2][1]
                                            + hitBoxes[k2][3])) {
                                        index2 = k2;
                                        break;
                                    }
                                }
                                switch (index2) {
                                    case 0 :
                                        if (isSlotSelected(6)) {
                                            showMessage("ライターを掃除しよう…", true);
                                            resetSlot(6);
                                            inMessage = true;
                                            busyFlag = false;
                                            exitReached = true;
                                            messageText = "ライターの性能が、きっと上がっただろう！";
                                            // moveCount stores the phase to return to once the
                                            // scripted sequence starting at phase 36 finishes.
                                            moveCount = phase;
                                            phase = 34 + 2;
                                            flags[15] = true;
                                            setVibrate(true);
                                        }
                                        break;
                                    case 1 :
                                        if (isSlotSelected(11)) {
                                            showMessage("紐を石にくくりつけよう…", true);
                                            resetSlot(11);
                                            inMessage = true;
                                            busyFlag = false;
                                            exitReached = true;
                                            messageText = "無事紐をくくりつけることが出来た！";
                                            moveCount = phase;
                                            phase = 34 + 3;
                                            setVibrate(true);
                                        }
                                        break;
                                    case 2 :
                                        if (isSlotSelected(7)) {
                                            showMessage("塩を入れるとしよう…", true);
                                            resetSlot(7);
                                            inMessage = true;
                                            busyFlag = false;
                                            exitReached = true;
                                            messageText = "塩を入れた！";
                                            moveCount = phase;
                                            phase = 34 + 4;
                                            flags[27] = true;
                                            setVibrate(true);
                                        }
                                        break;
                                    case 3 :
                                        // キャンセル
                                        busyFlag = false;
                                        updateStatusText();
                                        check2 = false;
                                        break;
                                }
                                // Without bonusCollected the key is consumed here even when
                                // nothing matched.
                                if (!bonusCollected) {
                                    check2 = false;
                                }
                                break;
                            case 7 :
                                check2 = false;
                                break;
                        }
                    }

                    if (check2) {
                        // 8〜17 のキーは数字 0〜9 にもなる
                        int candidate;
                        // Key 1 never acts as a digit.
                        if (key == 1) {
                            candidate = -1;
                        } else {
                            switch (key) {
                                case 8 :
                                    candidate = 0;
                                    break;
                                case 9 :
                                    candidate = 1;
                                    break;
                                case 10 :
                                    candidate = 2;
                                    break;
                                case 11 :
                                    candidate = 3;
                                    break;
                                case 12 :
                                    candidate = 4;
                                    break;
                                case 13 :
                                    candidate = 5;
                                    break;
                                case 14 :
                                    candidate = 6;
                                    break;
                                case 15 :
                                    candidate = 7;
                                    break;
                                case 16 :
                                    candidate = 8;
                                    break;
                                case 17 :
                                    candidate = 9;
                                    break;
                                default :
                                    candidate = -1;
                                    break;
                            }
                            // 数字入力の場面では数字として扱う
                            if (candidate != -1 && phase == 29) {
                                key = -1;
                            }
                            exitReached = false;
                        }
                        switch (key) {
                            case 7 :
                                if (!isLateGame()) {
                                    doorOpen = !doorOpen;
                                    updateStatusText();
                                } else {
                                    resetToTitle();
                                }
                                break;
                            case 18 :
                                if (selectedSlot != -1) {
                                    doorOpen = false;
                                    // Cells holding -1 or 16 count as empty, so they cannot be
                                    // dragged.
                                    if ((cellContents[selectedSlot] != -1)
                                            && (cellContents[selectedSlot] != 16)) {
                                        moveCount = phase;
                                        dragSlot = selectedSlot;
                                        actionLeft = false;
                                        actionRight = false;
                                        actionUp = false;
                                        busyFlag = true;
                                        updateStatusText();
                                        break;
                                    }
                                }
                                break;
                            case 17 :
                                screenState = 102;
                                isPaused = true;
                                break;
                            case 19 :
                                screenState = 103;
                                break;
                            case 2 :
                            case 3 :
                                if (doorOpen) {
                                    doorOpen = false;
                                    updateStatusText();
                                }
                                break;
                            case 4 :
                                if (doorOpen) {
                                    stepStateBack();
                                }
                                break;
                            case 5 :
                                if (doorOpen) {
                                    stepStateForward();
                                }
                                break;
                            case 6 :
                                // Screen state is always 101 inside this case, so the check
                                // reduces to hasPassword. Either missing condition opens the pause
                                // menu (state 107) instead of the item drag.
                                if ((screenState == 101) && !hasPassword) {
                                    screenState = 107;
                                    break;
                                }
                                if (!bonusCollected) {
                                    screenState = 107;
                                    break;
                                }
                                if (selectedSlot != -1) {
                                    doorOpen = false;
                                    if ((cellContents[selectedSlot] != -1)
                                            && (cellContents[selectedSlot] != 16)) {
                                        moveCount = phase;
                                        dragSlot = selectedSlot;
                                        busyFlag = true;
                                        updateStatusText();
                                        break;
                                    }
                                }
                                break;
                            case 8 : {
                                // 空でない次の枠へ
                                int targetCell2 = selectedSlot;
                                boolean emptySlot;
                                do {
                                    if (targetCell2 >= 7) {
                                        targetCell2 = -1;
                                    } else {
                                        targetCell2++;
                                    }
                                    emptySlot = (targetCell2 != -1)
                                            && ((cellContents[targetCell2] == -1)
                                            || (cellContents[targetCell2] == 16));
                                } while (emptySlot && selectedSlot != targetCell2);
                                selectedSlot = targetCell2;
                                if (targetCell2 != -1) {
                                    // configC only records real cells, so after a -1 selection it
                                    // still holds the last one.
                                    configC = targetCell2;
                                }
                                break;
                            }
                            case 1 :
                                // Confirm works on a priority chain. Close the menu first, then
                                // dismiss a shown message, then any pending left, right or up
                                // action, then select inventory, and only then examine the scene.
                                if (doorOpen) {
                                    doorOpen = false;
                                    updateStatusText();
                                } else if (exitReached) {
                                    exitReached = false;
                                } else if (actionLeft) {
                                    stepStateBack();
                                } else if (actionRight) {
                                    stepStateForward();
                                } else if (actionUp) {
                                    resetToTitle();
                                } else if (bonusCollected) {
                                    // Confirming over an empty inventory cell does nothing.
                                    // Confirming over the selected cell deselects it.
                                    switch (cellContents[hoverSlot]) {
                                        case -1 :
                                        case 16 :
                                            break;
                                        default :
                                            if (selectedSlot == hoverSlot) {
                                                selectedSlot = -1;
                                            } else {
                                                selectedSlot = hoverSlot;
                                                configC = hoverSlot;
                                            }
                                            updateStatusText();
                                            break;
                                    }
                                } else {
                                    int tx = scrollX / 100;
                                    int ty = scrollY / 100;

                                    // 当たりがなければ周囲を探す
                                    int targetCell = hitTestButton(tx, ty);
                                    if (targetCell == -1) {
                                        for (int i1 = 1; i1 <= 8; i1++) {
                                            targetCell = hitTestButton(tx,
                                                    ty - i1);
                                            if (targetCell != -1)
                                                break;
                                        }
                                    }
                                    if (targetCell == -1) {
                                        for (int i1 = 1; i1 <= 8; i1++) {
                                            targetCell = hitTestButton(tx,
                                                    ty + i1);
                                            if (targetCell != -1)
                                                break;
                                        }
                                    }
                                    if (targetCell == -1) {
                                        for (int i1 = 1; i1 <= 8; i1++) {
                                            targetCell = hitTestButton(tx - i1,
                                                    ty);
                                            if (targetCell != -1)
                                                break;
                                        }
                                    }
                                    if (targetCell == -1) {
                                        for (int i1 = 1; i1 <= 8; i1++) {
                                            targetCell = hitTestButton(tx + i1,
                                                    ty);
                                            if (targetCell != -1)
                                                break;
                                        }
                                    }
                                    // 斜め
                                    if (targetCell == -1) {
                                        for (int i1 = 1; i1 <= 5; i1++) {
                                            targetCell = hitTestButton(tx + i1,
                                                    ty - i1);
                                            if (targetCell != -1)
                                                break;
                                        }
                                    }
                                    if (targetCell == -1) {
                                        for (int i1 = 1; i1 <= 5; i1++) {
                                            targetCell = hitTestButton(tx - i1,
                                                    ty - i1);
                                            if (targetCell != -1)
                                                break;
                                        }
                                    }
                                    if (targetCell == -1) {
                                        for (int i1 = 1; i1 <= 5; i1++) {
                                            targetCell = hitTestButton(tx + i1,
                                                    ty + i1);
                                            if (targetCell != -1)
                                                break;
                                        }
                                    }
                                    if (targetCell == -1) {
                                        for (int i1 = 1; i1 <= 5; i1++) {
                                            targetCell = hitTestButton(tx - i1,
                                                    ty + i1);
                                            if (targetCell != -1)
                                                break;
                                        }
                                    }
                                    hitTarget = targetCell;
                                    messageText = null;
                                    switch (hitTarget) {
                                        case 2 :
                                            if (flags[16] == false) {
                                                phase = 7;
                                                loadZoomImage(true);
                                                // pause() and resume() wrap the direct backBuffer
                                                // drawing, so the zoomed scene and the sprite are
                                                // shown together before the message appears.
                                                pause();
                                                drawScene(7);
                                                backBuffer.drawBitmap(
                                                        snakeImage, 0, 0);
                                                resume();
                                                showMessage("うっ！\n蛇だ！", false);
                                            }
                                            break;
                                        case 3 :
                                            if (flags[19] == false) {
                                                if (isSlotSelected(9)) {
                                                    releaseSlot(9);
                                                    // -2 marks an object that has been handled with its
                                                    // own message. The generic label and phase lookup
                                                    // below runs only for values of 0 and up.
                                                    hitTarget = -2;
                                                    messageText = "鍵を開けた！";
                                                    flags[19] = true;
                                                    setVibrate(true);
                                                } else if (isSlotSelected(8)) {
                                                    hitTarget = -2;
                                                    messageText = "鍵が合わない…";
                                                } else {
                                                    hitTarget = -2;
                                                    messageText = "鍵がかかっているようだ…";
                                                }
                                            }
                                            break;
                                        case 4 :
                                            // The water can be poured only while cell 7 holds item
                                            // 13 and item 1 is selected.
                                            if ((cellContents[7] == 13)
                                                    && isSlotSelected(1)) {
                                                hitTarget = -2;
                                                messageText = "バケツの水を入れてみた！";
                                                inMessage = true;
                                                phase = 8 + 3;
                                                setVibrate(true);
                                            }
                                            break;
                                        case 5 :
                                            if (flags[16]) {
                                                hitTarget = -2;
                                                messageText = "蚊取り線香はついている。";
                                            } else if (isSlotSelected(0)) {
                                                showMessage("蚊取り線香をつけるとするか…", false);
                                                // Lighting needs flags[15], which is set by the
                                                // cleaning step at hit box 0. Until then the lighter
                                                // fails and is kept.
                                                if (flags[15]) {
                                                    resetSlot(0);
                                                    hitTarget = -2;
                                                    messageText = "良し！\n無事火はついた！";
                                                    flags[16] = true;
                                                    setVibrate(true);
                                                } else {
                                                    hitTarget = -2;
                                                    messageText = "駄目だ！\nなぜかライターがつかない！";
                                                }
                                            }
                                            break;
                                        case 6 :
                                            if (!flags[18]) {
                                                if (isSlotSelected(10)) {
                                                    releaseSlot(10);
                                                    showMessage(
                                                            "血を浴衣で拭いてみるとするか…", false);
                                                    hitTarget = -2;
                                                    messageText = "何か書かれている！";
                                                    flags[18] = true;
                                                    setVibrate(true);
                                                } else {
                                                    hitTarget = -2;
                                                    messageText = "血が痛々しい…";
                                                }
                                            }
                                            break;
                                        case 11 :
                                            if (flags[20]) {
                                                if (!flags[24]) {
                                                    phase = 14;
                                                    loadZoomImage(true);
                                                    pause();
                                                    drawScene(14);
                                                    backBuffer.drawBitmap(
                                                            buttonV, 0, 0);
                                                    resume();
                                                    showMessage("！！！", false);
                                                }
                                            } else {
                                                if (isSlotSelected(4)) {
                                                    flags[20] = true;
                                                    flags[17] = true;
                                                    hitTarget = -2;
                                                    messageText = "石で扉を叩いてみた！";
                                                } else {
                                                    hitTarget = -2;
                                                    messageText = "鍵はかかってないようだが、\n堅くて扉が開かない…";
                                                }
                                            }
                                            break;
                                        case 12 :
                                            // The first branch needs flags[28] from hitting the
                                            // broken window and item 3 in cell 1. It sets
                                            // flags[31], which the 666 code below requires.
                                            if (flags[28] && (cellContents[1] == 3)) {
                                                flags[31] = true;
                                                showMessage("「化け物には悪魔の数字」",
                                                        false);
                                            } else if (flags[24] == true) {
                                                showMessage("「ありがとう！」",
                                                        false);
                                                showMessage("「東南 北 南 南西」",
                                                        false);
                                                showMessage("驚きだ！！！\n人形がしゃべった！！！",
                                                        false);
                                                showMessage(
                                                        "しかし、何のことだろう…？",
                                                        false);
                                            } else if (isSlotSelected(12)) {
                                                showMessage("お守りでもつけて見るか…",
                                                        false);
                                                resetSlot(12);
                                                hitTarget = -2;
                                                messageText = "人形の表情が変わった！";
                                                flags[24] = true;
                                                setVibrate(true);
                                            } else {
                                                // Looking at the doll without an item also clears
                                                // any partly typed code.
                                                codeText = "";
                                                hitTarget = -2;
                                                messageText = "恐い顔をした日本人形だ…";
                                            }
                                            break;
                                        case 14 :
                                            if (flags[21]) {
                                                if (!flags[17]) {
                                                    phase = 16;
                                                    loadZoomImage(true);
                                                    pause();
                                                    drawScene(16);
                                                    backBuffer.drawBitmap(
                                                            snakeImage, 0, 0);
                                                    resume();
                                                    showMessage("くそっ！\n蛇だ！", false);
                                                }
                                            } else {
                                                if (isSlotSelected(8)) {
                                                    releaseSlot(8);
                                                    hitTarget = -2;
                                                    messageText = "鍵を開けた！";
                                                    flags[21] = true;
                                                    setVibrate(true);
                                                } else if (isSlotSelected(9)) {
                                                    hitTarget = -2;
                                                    messageText = "鍵が合わない…";
                                                } else {
                                                    hitTarget = -2;
                                                    messageText = "鍵がかかっているようだ…";
                                                }
                                            }
                                            break;
                                        case 22 :
                                            if (flags[26]) {
                                                flags[28] = true;
                                                messageText = "うっ！";
                                            } else if (isSlotSelected(5)) {
                                                showMessage(
                                                        "遠心力で石に勢いをつけて\n窓にぶつけてみよう！", false);
                                                showMessage("………", false);
                                                showMessage("………", false);
                                                hitTarget = -2;
                                                resetSlot(5);
                                                messageText = "やった！\n見事、窓が割れたぞ！";
                                                flags[26] = true;
                                                setVibrate(true);
                                            } else if (isSlotSelected(4)) {
                                                showMessage("石で窓を叩いて、\n割ってみよう！",
                                                        false);
                                                showMessage("………", false);
                                                showMessage("………", false);
                                                hitTarget = -2;
                                                messageText = "駄目だ… 窓は割れなかった…\n思ったより頑丈なようだ。";
                                            } else {
                                                hitTarget = -2;
                                                messageText = "窓を割れば、ここから\n外に出れそうだが…";
                                            }
                                            break;
                                        case 30 :
                                            // Only a result of 1 from randomInt(5) shows the bee.
                                            // Otherwise the chime count is stored in choices[1] as
                                            // 1 to 3, and it is forced to 0 unless flags[27] is
                                            // set.
                                            int dmg = randomInt(5);
                                            if (dmg == 1) {
                                                messageText = "蜂だ！！\nびっくりした…";
                                            } else {
                                                choices[1] = randomInt(3)+1;

                                                switch (choices[1]) {
                                                    case 1 :
                                                        showMessage("リーン", false);
                                                        break;
                                                    case 2 :
                                                        showMessage(
                                                                "リーン リーン",
                                                                false);
                                                        break;
                                                    case 3 :
                                                        showMessage(
                                                                "リーン リーン リーン",
                                                                false);
                                                        break;
                                                }
                                                showMessage("風鈴の音が虚しい…",
                                                        false);
                                                if (!flags[27]) {
                                                    choices[1] = 0;
                                                }
                                                hitTarget = -2;
                                            }
                                            break;
                                        case 31 :
                                            // A code unlocks a side only together with its clue
                                            // flag. Every check, whether it matches or not, clears
                                            // codeText.
                                            if (codeText.equals("5298")
                                                    && flags[18]) {
                                                codeText = "";
                                                hitTarget = -2;
                                                messageText = "左側が開いた！";
                                                flags[22] = true;
                                                setVibrate(true);
                                            } else if (codeText.equals("1546")
                                                    && flags[24]) {
                                                codeText = "";
                                                hitTarget = -2;
                                                messageText = "右側が開いた！";
                                                flags[23] = true;
                                                setVibrate(true);
                                            } else {
                                                // Both 666 and 0666 are accepted, because code entry
                                                // keeps up to four digits.
                                                if (flags[28]
                                                        && (cellContents[1] == 3)
                                                        && flags[31]
                                                        && (flags[32] == false)
                                                        && (codeText
                                                        .equals("666") || codeText
                                                        .equals("0666"))) {
                                                    codeText = "";
                                                    hitTarget = -2;
                                                    messageText = "！！！";
                                                    flags[32] = true;
                                                } else {
                                                    codeText = "";
                                                    hitTarget = -2;
                                                    messageText = "数字が正しくないようだ…";
                                                }
                                            }
                                            break;
                                        case 34 :
                                            if (isSlotSelected(2)) {
                                                if (flags[27]) {
                                                    showMessage("この台に置くとしよう…",
                                                            false);
                                                    doorClosed[0] = false;
                                                    flags[25] = true;
                                                    pause();
                                                    drawHud();
                                                    // The display pauses for 3000 ms while flags[25] is
                                                    // set. The flag is cleared right after, so it only
                                                    // affects that drawing.
                                                    sleepFrame(3000);
                                                    flags[25] = false;
                                                    // The bottle changes only when the last chime count
                                                    // stored in choices[1] was exactly 2.
                                                    if (choices[1] == 2) {
                                                        hitTarget = -2;
                                                        messageText = "心なしか、瓶の液体の雰囲気が\n変わった！";
                                                        inMessage = true;
                                                        phase = 34 + 1;
                                                        setVibrate(true);
                                                    } else {
                                                        hitTarget = -2;
                                                        messageText = "この行為に意味はあったのか\n疑問だ…";
                                                    }
                                                    clampMinLevel();
                                                    doorClosed[0] = false;
                                                    latchInput(0);
                                                }
                                            }
                                            break;
                                        case 24 :
                                            if (isSlotSelected(3)) {
                                                resetSlot(3);
                                                hitTarget = -2;
                                                // Using item 3 here ends the game. paused is cleared
                                                // before saving, so the title cannot offer resume,
                                                // and the ending (state 104) starts on its first
                                                // page.
                                                paused = false;
                                                saveState();
                                                menuIndex = 0;
                                                screenState = 104;
                                                frameCounter2 = 0;
                                                break;
                                            }
                                            // 選んでいなければ case 25 と同じ処理
                                        case 25 :
                                            pause();
                                            fillRect(0, 0, 240, 240,
                                                    Color.rgb(170, 0, 0));
                                            sleepFrame(200);
                                            pause();
                                            drawHud();
                                            sleepFrame(30);
                                            pause();
                                            fillRect(0, 0, 240, 240,
                                                    Color.rgb(170, 0, 0));
                                            sleepFrame(1000);
                                            pause();
                                            showMessage("意識が薄れていく…", false);
                                            paused = true;
                                            saveState();
                                            menuIndex = 1;
                                            screenState = 0;
                                            break;
                                    }

                                    // For generic objects the label becomes the message unless a
                                    // case has already set one. When the object's hitKey flag is
                                    // set, the message is blanked. When it is not set, the
                                    // object's hitGroup phase starts a message chain.
                                    if (hitTarget >= 0) {
                                        if (messageText == null) {
                                            messageText = hitLabel[hitTarget];
                                        }
                                        if (hitKey[hitTarget] != -1) {
                                            if (flags[hitKey[hitTarget]]) {
                                                messageText = "";
                                            } else if (hitGroup[hitTarget] != -1) {
                                                inMessage = true;
                                                phase = hitGroup[hitTarget];
                                            }
                                        } else {
                                            if (hitGroup[hitTarget] != -1) {
                                                phase = hitGroup[hitTarget];
                                            }
                                        }
                                    } else if (hitTarget == -1) {
                                        messageText = "";
                                    }
                                    exitReached = true;

                                    int checkNumber = hitTarget;
                                    updateStatusText();
                                }
                                break;
                            default :
                                if (candidate != -1) {
                                    switch (phase) {
                                        case 29 : // 数字入力
                                            // The code keeps at most four digits. A fifth digit
                                            // starts a new code with just that digit.
                                            if (codeText.length() >= 4) {
                                                codeText = ("" + candidate);
                                            } else {
                                                codeText = codeText + candidate;
                                            }
                                            break;
                                        default :
                                            // Digits 1 to 8 pick inventory cells 0 to 7. Empty
                                            // cells are ignored.
                                            if ((candidate > 0)
                                                    && (candidate <= 8)) {
                                                if (((cellContents[candidate - 1] == -1) || (cellContents[candidate - 1] == 16))) {
                                                    break;
                                                }
                                                if (selectedSlot != candidate - 1) {
                                                    flagL = false;
                                                    selectedSlot = candidate - 1;
                                                    configC = candidate - 1;
                                                } else if ((flagL == false)) {
                                                    doorOpen = false;
                                                    flagK = true;
                                                    flagL = true;
                                                    bestScore = scrollX;
                                                    goalCount = scrollY;
                                                    scrollX = (selectedSlot * 30 + 16) * 100;
                                                    scrollY = 220 * 100;
                                                } else if (flagK) {
                                                    flagL = false;
                                                    scrollX = bestScore;
                                                    scrollY = goalCount;
                                                }
                                                updateScroll();
                                                dirty = true;
                                            }
                                            break;
                                    }
                                }
                                break;
                        }
                        if (inMessage) {
                            setVibrate(true);
                        }
                    }

                    loadZoomImage(true);
                    break;
                }
                case 103 :
                    switch (key) {
                        case 6 :
                        case 1 :
                            screenState = 101;
                            updateStatusText();
                            break;
                        case 2 :
                            // frameTick moves in steps of 14 within about 0 to 210. The bound is
                            // checked before stepping, so its value stays between 0 and 210 only
                            // when it starts on a multiple of 14.
                            frameTick = frameTick < 210 ? frameTick + 14
                                    : frameTick;
                            break;
                        case 3 :
                            frameTick = frameTick > 0 ? frameTick - 14 : frameTick;
                            break;
                        default :
                            dirty = false;
                            break;
                    }
                    break;
                case 104 :
                    switch (key) {
                        case 1 :
                            pause();
                            showEndingText(true);
                            sleepFrame(300);
                            frameCounter2++;
                            if (frameCounter2 >= 2) {
                                // The ranking screen (state 105) follows only when the id for the
                                // reached ending, selected by flags[32], is still 0. Otherwise
                                // play returns to the title.
                                screenState = (((bounds[0] == 0) && (!flags[32])) || ((bounds[1] == 0) && flags[32])) ? 105
                                        : 0;
                            }
                            break;
                        default :
                            dirty = false;
                            break;
                    }
                    break;
                case 105 :
                    switch (key) {
                        case 6 : {
                            backBuffer.beginFrameA();
                            drawCentered("通信中…", 160, Color.rgb(255, 255, 255));
                            backBuffer.endFrameA();
                            screenState = 106;
                            rankStatus = -1;
                            doorClosed[0] = false;
                            // id is 1 for the normal ending and 2 for the flags[32] ending. It
                            // picks both the ranking board and the bounds entry sent and updated.
                            int id = (flags[32] ? 1 : 0) + 1;
                            String url = "http://developer.example/app/ZEscapeKy/rankingreg.php?app=ZEscapeKy_"
                                    + id
                                    + "&score="
                                    + makeCode()
                                    + "&id="
                                    + bounds[id - 1];

                            String[] result = null;
                            url += "&ver=1";
                            checkUpdateInfo(false);
                            result = splitPipeFields(fetchText(url));

                            // The reply is split on pipes. Field 0 is the status, and fields 1 to
                            // 8 hold ranking values, with field 7 the assigned id. Fewer than nine
                            // fields throws.
                            rankPlace = parseLeadingInt(result[1]);
                            isMoving = parseLeadingInt(result[2]) == 1;
                            escapeOrder = parseLeadingInt(result[3]);
                            playerY = parseLeadingInt(result[4]);
                            cursorX = parseLeadingInt(result[5]);
                            cursorY = parseLeadingInt(result[6]);
                            bounds[id - 1] = parseLeadingInt(result[7]);
                            frameCounter = parseLeadingInt(result[8]);
                            // A returned id of 0 is replaced by a random negative number, so the
                            // next check in state 104 does not see 0 again.
                            if (bounds[id - 1] == 0)
                                bounds[id - 1] = -randomInt(1073741823);
                            // The state is saved only on an OK reply, so the updated id and rank
                            // persist only then.
                            if (result[0].equals("OK")) {
                                rankStatus = 1;
                                saveState();
                            }
                            latchInput(0);
                            }
                            break;
                        default :
                            owner.showInterstitial();
                            screenState = 0;
                            break;
                    }
                    break;
                case 106 :
                    owner.showInterstitial();
                    screenState = 0;
                    break;
                case 107 : {
                    // ポーズ画面
                    boolean q = false;
                    switch (key) {
                        case 6 :
                        case 19 :
                            updateStatusText();
                            screenState = 101;
                            break;
                        case 2 :
                            // The pause menu wraps in both directions across menuStrings.
                            menuSelection = menuSelection <= 0 ? menuStrings.length - 1 : menuSelection - 1;
                            break;
                        case 3 :
                            menuSelection = menuSelection < menuStrings.length - 1 ? menuSelection + 1 : 0;
                            break;
                        case 1 :
                            switch (menuSelection) {
                                case 0 :
                                    // Save and continue stays in play by setting q. The
                                    // confirmation message is shown through exitReached.
                                    paused = true;
                                    saveState();
                                    q = true;
                                    messageText = "保存しました";
                                    exitReached = true;
                                    break;
                                case 1 :
                                    paused = true;
                                    saveState();
                                    menuIndex = 1;
                                    screenState = 0;
                                    break;
                                case 2 :
                                    screenState = 102;
                                    isPaused = true;
                                    break;
                                case 3 :
                                    screenState = 103;
                                    break;
                                case 4 :
                                    paused = true;
                                    saveState();
                                    runMainLoop();
                                    break;
                            }
                            break;
                    }
                    if (q) {
                        updateStatusText();
                        screenState = 101;
                    }
                    break;
                }
            }
        }
    }
}
