/*
 * Tracks up to four touch pointers in fixed slots, so each finger keeps its slot while others go
 * down and up. Each MotionEvent goes to onTouchEvent, which stores it and claims a slot on a down.
 * readPositions then copies coordinates in slot order and frees the slot on an up. findSlot gives
 * the acting pointer's slot; on an up it finds it only before readPositions clears it.
 */
package jp.ralrerel.zescapeky;

import android.view.MotionEvent;

final class TouchTracker {
    private int actionIndex, actionType, pointerId, pointerCount;
    /**
     * -1 marks a free slot; any other value is a MotionEvent pointer id.
     */
    private int[] pointerIds = new int[4];
    private MotionEvent event;

    public TouchTracker() {
        for (int i = 0; i < 4; i++) {
            pointerIds[i] = -1;
        }
    }

    /**
     * Event index of the pointer in a slot, falling back to index 0 when the slot is free or its
     * pointer is absent from the event.
     */
    private int findPointerIndex(int slot) {
        for (int i = 0; i < pointerCount; i++) {
            if (event.getPointerId(i) == pointerIds[slot]) {
                return i;
            }
        }
        return 0;
    }

    public final int getPointerCount() {
        return pointerCount;
    }

    public final int onTouchEvent(MotionEvent aEvent) {
        event = aEvent;
        // Pointer down and up are folded into plain down and up, so one case handles every finger.
        actionIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        actionType = event.getAction() & MotionEvent.ACTION_MASK;
        switch (actionType) {
        case MotionEvent.ACTION_POINTER_DOWN:
        	actionType = MotionEvent.ACTION_DOWN;
        	break;
        case MotionEvent.ACTION_POINTER_UP:
        	actionType = MotionEvent.ACTION_UP;
        	break;
        }

        // With more than four pointers it returns ACTION_CANCEL and changes no state.
        if (event.getPointerCount() > 4) {
            return MotionEvent.ACTION_CANCEL;
        } else {
            pointerCount = event.getPointerCount();
            pointerId = event.getPointerId(actionIndex);
            switch (actionType) {

            // Claims the first free slot; if all four are taken, the pointer gets none.
            case MotionEvent.ACTION_DOWN:
                for (int i = 0; i < 4; i++) {
                    if (pointerIds[i] == -1) {
                        pointerIds[i] = pointerId;
                        break;
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                break;

            }
            return actionType;

        }
    }

    /**
     * Both arrays need pointerCount entries, filled by slot rather than event index: if slots 0
     * and 1 hold ids 3 and 1, xCoords[0] is pointer 3's position.
     */
    public final void readPositions(float[] xCoords, float[] yCoords) {
        for (int i = 0; i < pointerCount; i++) {
            xCoords[i] = event.getX(findPointerIndex(i));
            yCoords[i] = event.getY(findPointerIndex(i));

        }

        switch (actionType) {

        // Frees the lifted pointer's slot, and when it was the last pointer, clears every slot.
        case MotionEvent.ACTION_UP:
            for (int i = 0; i < 4; i++) {
                if (pointerIds[i] == pointerId) {
                    pointerIds[i] = -1;
                    break;
                }
            }
            if (pointerCount == 1) {
                for (int i = 0; i < 4; i++) {
                    pointerIds[i] = -1;
                }
            }
            break;

        }
    }

    /**
     * Returns 0 when the acting pointer holds no slot, which callers cannot tell apart from slot
     * 0.
     */
    public final int findSlot() {
        for (int i = 0; i < 4; i++) {
            if (pointerId == pointerIds[i]) {
                return i;
            }
        }
        return 0;
    }
  
}
