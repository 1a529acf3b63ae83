package jp.ralrerel.zescapeky;

import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

// Game view: rendering and touch input handling.
final class GameView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    BitmapHolder spriteSheet;
    private boolean cursorFrozen;
    private boolean endingSeen;
    private int cursorX;
    private int cursorY;
    BitmapHolder backgroundImage;
    private boolean clampX;
    private int frameCounter2;
    private boolean isPaused2;
    private ScreenCanvas backBuffer;
    private ScreenCanvas canvasB;
    BitmapHolder itemImage;
    private boolean needsRedraw;
    BitmapHolder iconImage;
    private int hoverCell;
    private boolean cursorMode;
    private boolean touchLocked;
    private boolean dialogOpen;
    private boolean cursorOffsetActive;
    private int hoverButton;
    BitmapHolder frameImage;
    BitmapHolder overlayImage;
    BitmapHolder windowImage;
    BitmapHolder cursorImage;
    private int screenState = -10341;
    private boolean[] eventFlags;
    private boolean[] slotDirty;
    private int[] slotValues;
    private boolean[] pointerDown;
    private boolean[] pointerMoved;
    private boolean[] pointerDragged;
    private int[] pointerKey;
    private int[] pointerKeyGroup;
    private int[] pointerX;
    private int[] pointerY;
    private int[] pointerStartX;
    private int[] pointerStartY;
    private boolean[] entryActive;
    private String[] entryText;

    /**
     * frameCounter2 picks the page: 0 for the opening notice, 1 for the story text. Any other
     * value fades an empty message at y=40.
     */
    private void showIntroText(boolean clear) {
        String msg = "";
        int y;
        switch (frameCounter2) {
            case 0:
                msg = new StringBuilder()
                        .append("\u5bc6\u5ba4\u304b\u3089\u8131\u51fa\u3057\u3066\u304f\u3060\u3055\u3044\u3002\n\u82e5\u5e72\u6016\u3044\u6f14\u51fa\u304c\u3042\u308b\u306e\u3067\u3001\u6016\u3044\u306e\u304c\n\u6975\u7aef\u306b\u82e6\u624b\u306a\u65b9\u306f\u6ce8\u610f\u3057\u3066\u304f\u3060\u3055\u3044\u3002\n\n")
                        .append("\n\u3000\u30af\u30ea\u30c3\u30af\u30dd\u30a4\u30f3\u30c8\u5fae\u8abf\u6574\u306f\u3001\n\u3000\u30bf\u30c3\u30c1\u3057\u3066\u753b\u9762\u30c9\u30e9\u30c3\u30b0\u3059\u308b\u304b\u3001\n\u3000\u5341\u5b57\u30ad\u30fc\u3092\u4f7f\u3046\u306e\u304c\u4fbf\u5229\u3067\u3059\u3002\n")
                        .toString();
                y = 40;
                break;
            case 1:
                // Only page 1 blanks the screen here, and only when clear is set.
                if (clear) {
                    fillRect(0, 0, 240, 240, Color.rgb(0, 0, 0));
                }
                msg = "\u76ee\u304c\u899a\u3081\u305f\u3089\u3001\u3053\u306e\u8584\u6697\u3044\u90e8\u5c4b\u306b\u9589\u3058\n\u8fbc\u3081\u3089\u308c\u3066\u3044\u305f\u2026\n\n\u82e5\u5e72\u306e\u6050\u6016\u3092\u611f\u3058\u308b\u306e\u306f\u3001\u6c17\u306e\u305b\u3044\n\u3060\u308d\u3046\u304b\u2026\n\n\u3068\u306b\u304b\u304f\u3053\u3053\u304b\u3089\u51fa\u306a\u3044\u3068\u2026\n\n";
                y = 64;
                break;
            default:
                y = 40;
                break;
        }
        fadeText(msg, y, clear);
    }

    private void setSlotValue(int index, int value) {
        slotValues[index] = value;
        slotDirty[index] = true;
    }

    /**
     * Tracks one pointer's motion. When clampX is set, x is clamped to 0..239 before it is stored,
     * and y is never clamped. A move counts as a drag once the pointer is more than 12 px from its
     * press point on either axis. Once set, the drag flag is not cleared here.
     */
    private void onPointerMove(int x, int y, int pointer) {
        int clampedX = 239;
        if (clampX) {
            if (x < 239) {
                clampedX = x;
            }
            if (clampedX <= 0) {
                clampedX = 0;
            }
        } else {
            clampedX = x;
        }
        pointerX[pointer] = clampedX;
        pointerY[pointer] = y;
        // Moving more than 12 px away from the press point counts as a drag
        if (Math.abs(pointerStartX[pointer] - pointerX[pointer]) > 12
                || Math.abs(pointerStartY[pointer] - pointerY[pointer]) > 12) {
            pointerDragged[pointer] = true;
        }
        if (pointer == 0) {
            updatePrimaryPointer();
        }
        if (!touchLocked && !dialogOpen && pointer == 0) {
            int px = pointerX[pointer];
            int py = pointerY[pointer];
            int consumed;
            if (cursorMode) {
                switch (screenState) {
                    case 101:
                        if (!cursorFrozen && pointerDragged[0]) {
                            // Near the bottom edge (y >= 210) the cursor follows the finger
                            // directly. Elsewhere it sits 35 px above it. Once the offset is
                            // active it stays active even if the finger returns below 210, so the
                            // cursor does not jump back under the finger.
                            if (py >= 210 && !cursorOffsetActive) {
                                // Cursor coordinates are kept in hundredths of a pixel. For
                                // example, a touch at x=120 stores cursorX=12000.
                                cursorX = px * 100;
                                cursorY = py * 100;
                            } else {
                                // Keep the cursor above the finger
                                cursorOffsetActive = true;
                                cursorX = px * 100;
                                cursorY = (py - 35) * 100;
                            }
                            applyCursorPosition();
                            needsRedraw = true;
                        }
                        consumed = 1;
                        break;
                    default:
                        consumed = 0;
                        break;
                }
            } else {
                consumed = 0;
            }
            // When the cursor handled the move and this pointer holds no key, the key and hover
            // tracking below is skipped. This also leaves pointerMoved unset for this event.
            if (consumed != 0 && pointerKey[pointer] == -1) {
                return;
            }
        }
        pointerMoved[pointer] = true;
        int px = pointerX[pointer];
        int py = pointerY[pointer];
        if (pointerDown[pointer]) {
            int key = findKeyAt(px, py, pointer);
            if (key != -1) {
                // When sliding from one key to another, the old key, including both halves of a
                // diagonal, is redrawn unselected before the new key is pressed. This keeps two
                // keys from showing as lit at once.
                if (key != pointerKey[pointer]) {
                    if (pointerKey[pointer] != -1) {
                        canvasB.beginDraw();
                        setDirectionFlags(pointerKey[pointer], false);
                        canvasB.endDraw();
                        refreshKey(pointerKey[pointer]);
                        refreshKeyGroup(pointerKeyGroup[pointer]);
                    }
                    pressAt(px, py, pointer);
                }
            } else if (pointerKey[pointer] != -1) {
                canvasB.beginDraw();
                setDirectionFlags(pointerKey[pointer], false);
                canvasB.endDraw();
                refreshKey(pointerKey[pointer]);
                refreshKeyGroup(pointerKeyGroup[pointer]);
                // Sliding off every key releases the held key, so pointerKey goes back to -1.
                pointerKey[pointer] = -1;
            }
            // Hover over grid cells and buttons is tracked only for the primary pointer, index 0.
            if (pointer == 0) {
                int cell = findGridCell(px, py);
                if (cell != -1) {
                    if (cell != hoverCell) {
                        pressAt(px, py, 0);
                    }
                } else if (hoverCell != -1) {
                    needsRedraw = true;
                    hoverCell = -1;
                }
                int button = findButtonAt(px, py, true);
                if (button != -1) {
                    if (button != hoverButton) {
                        if (hoverButton != -1) {
                            canvasB.beginDraw();
                            drawButton(hoverButton, false);
                            canvasB.endDraw();
                        }
                        pressAt(px, py, 0);
                    }
                } else if (hoverButton != -1) {
                    canvasB.beginDraw();
                    drawButton(hoverButton, false);
                    canvasB.endDraw();
                    hoverButton = -1;
                }
            }
        }
    }

    private void paintRect(int x, int y, int width, int height, int color) {
        canvasB.setColor(color);
        canvasB.fillRect(x, y, width, height);
    }

    // Diagonal keys light up both of their direction keys
    private void setDirectionFlags(int cellId, boolean select) {
        // Cell ids 24 to 27 are diagonals. Each one maps to one of entries 0 or 1 combined with
        // one of entries 2 or 3. Any other id is drawn as a single entry.
        switch (cellId) {
            case 24:
                drawEntry(0, select);
                drawEntry(2, select);
                break;
            case 25:
                drawEntry(0, select);
                drawEntry(3, select);
                break;
            case 26:
                drawEntry(1, select);
                drawEntry(2, select);
                break;
            case 27:
                drawEntry(1, select);
                drawEntry(3, select);
                break;
            default:
                drawEntry(cellId, select);
                break;
        }
    }

    private void showHint(String text) {
        if (!endingSeen) {
            showInfo(text);
        }
    }

    private void drawCenteredText2(String text, int y, int color) {
        canvasB.setColor(color);
        // Centres on the 240 px wide screen using the widest line. For example, a 100 px line
        // starts at x=70.
        drawMultilineText(text, (240 - measureTextWidth(text)) / 2, y);
    }

    private void drawText2(String text, int x, int y, int color) {
        canvasB.setColor(color);
        drawMultilineText(text, x, y);
    }

    /**
     * Clears both text fields and flushes the pending draws before blanking the screen, so old
     * text is not drawn over the ending. eventFlags[32] chooses which ending text is shown, and
     * frameCounter2 chooses the page: 0 for the story text, 1 for the closing text, anything else
     * for no text.
     */
    private void showEndingText(boolean clearAll) {
        setTextField(1, "");
        setTextField(2, "");
        flushPendingDrawsA();
        fillRect(0, 0, 240, 240, Color.rgb(0, 0, 0));
        String msg;
        if (eventFlags[32]) {
            switch (frameCounter2) {
                case 0:
                    if (clearAll) {
                        fillRect(0, 0, 240, 240, Color.rgb(0, 0, 0));
                    }
                    msg = "\u5316\u3051\u7269\u306e\u5de6\u76ee\u306b\u8056\u6c34\u3092\u632f\u308a\u639b\u3051\u308b\u3068\n\u5316\u3051\u7269\u306f\u6d88\u3048\u53bb\u3063\u305f\u2026\n\n\u3082\u3046\u3053\u308c\u3067\u3001\u3053\u306e\u5316\u3051\u7269\u304c\u5fa9\u6d3b\u3059\u308b\n\u3053\u3068\u306f\u306a\u3044\u3060\u308d\u3046\u2026\n";
                    break;
                case 1:
                    msg = "\u8131\u51fa\u307e\u3067\u30d7\u30ec\u30fc\u3057\u3066\u3044\u305f\u3060\u304d\n\u3042\u308a\u304c\u3068\u3046\u3054\u3056\u3044\u307e\u3059\u3002\n\u4eca\u56de\u306f\u30cf\u30c3\u30d4\u30fc\u30a8\u30f3\u30c9\u3067\u3057\u305f\uff01";
                    break;
                default:
                    msg = "";
                    break;
            }
        } else {
            switch (frameCounter2) {
                case 0:
                    if (clearAll) {
                        fillRect(0, 0, 240, 240, Color.rgb(0, 0, 0));
                    }
                    msg = "\u5316\u3051\u7269\u306f\u8056\u6c34\u3092\u632f\u308a\u639b\u3051\u308b\u3068\n\u9003\u3052\u53bb\u3063\u305f\u2026\n\n\u3057\u304b\u3057\u3001\u3044\u3064\u306e\u65e5\u306b\u304b\u307e\u305f\n\u3053\u306e\u5316\u3051\u7269\u304c\u8105\u5a01\u3068\u306a\u308b\u3053\u3068\u304c\n\u3042\u308b\u304b\u3082\u77e5\u308c\u306a\u3044\u2026\n";
                    break;
                case 1:
                    msg = "\u8131\u51fa\u307e\u3067\u30d7\u30ec\u30fc\u3057\u3066\u3044\u305f\u3060\u304d\n\u3042\u308a\u304c\u3068\u3046\u3054\u3056\u3044\u307e\u3059\u3002\n\n\u4eca\u56de\u306f\u30ce\u30fc\u30de\u30eb\u30a8\u30f3\u30c9\u3067\u3057\u305f\uff01\n";
                    break;
                default:
                    msg = "";
                    break;
            }
        }
        fadeText(msg, 64, clearAll);
    }

    /**
     * Sleeps for ms milliseconds. If a pause was pending, the flag is cleared and the back buffer
     * is refreshed before sleeping. Returns true only in that case. An interrupt during the sleep
     * is swallowed, so the wait may end early.
     */
    private boolean sleepFrame(int ms) {
        boolean woke = false;
        if (isPaused2) {
            isPaused2 = false;
            backBuffer.refresh();
            long duration = ms;
            try {
                Thread.sleep(duration);
            } catch (Exception e) {
            }
            woke = true;
        } else {
            try {
                Thread.sleep(ms);
            } catch (Exception e) {
            }
        }
        return woke;
    }

    /**
     * Returns true when the visible entry changes. That happens when a non-empty label is shown on
     * an inactive entry or replaces different text, or when an empty label hides an active entry.
     * An empty label disables the entry and leaves its stored text alone. A null label throws.
     */
    private boolean setButtonLabel(int idx, String label) {
        boolean changed = false;
        boolean need = true;
        int i = findTrackIndex(idx);
        if (!label.equals("")) {
            if (!entryActive[i] || !label.equals(entryText[i])) {
                changed = true;
            }
            setEnabledFlag(idx, true);
            setEntryText(idx, label);
        } else {
            // Hiding counts as a change only if the entry was showing.
            changed = entryActive[i] ? need : false;
            setEnabledFlag(idx, false);
        }
        return changed;
    }

    // Width of the widest line of a multi-line text
    private int measureTextWidth(String s) {
        int pos = 0;
        int max = 0;
        while (true) {
            int q = s.indexOf('\n', pos);
            if (q == -1) {
                break;
            }
            int w = canvasB.stringWidth(s.substring(pos, q));
            if (w >= max) {
                max = w;
            }
            pos = q + 1;
        }
        // The text after the last newline, or the whole string when there is no newline, is
        // measured here because the loop stops before it.
        int w2 = canvasB.stringWidth(s.substring(pos));
        return w2 >= max ? w2 : max;
    }
}
