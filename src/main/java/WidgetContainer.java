/*
 * Keeps a flat table of on-screen widgets in parallel arrays indexed by widget id, and paints
 * them, lays them out and routes key input to them. Widgets are appended with addWidget and live
 * until resetAll empties the table and recreates the root group at id 0. setSelected runs resetAll
 * and then calls the subclass's onAction with code 30 so it can build the next screen. handleEvent
 * offers key events to the focused widget first, then falls back to moving focus or reporting FIRE
 * and the right soft key, and broadcasts any other event to visible, selectable widgets. Caret,
 * multi-tap and timer state for text editing lives in container fields, so only the focused text
 * field can be mid-edit.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Subclasses supply onAction, which receives the notification codes used below: 20–23 for label
 * and track keys, 30–32 for screen selection, FIRE and right soft key, 35 for text changes and 38
 * for focus moves.
 */
public abstract class WidgetContainer {
    /**
     * Widget kind per id: 1 label, 2 text field, 3 paged list, 4 filled rectangle, 5 sprite, 6
     * text block, 7 scroll track, 8 group whose data slot holds an int[] of child ids; 0 and 8
     * draw nothing themselves.
     */
    private int[] types = new int[10];
    /**
     * Parent id per widget, -1 for a root group; addWidget also appends each child to its parent's
     * int[] in data.
     */
    public int[] parents = new int[10];
    /**
     * Anchor point per widget; the drawn top-left corner is derived from it by getAbsX/getAbsY
     * using the widget's size and scale factors.
     */
    private int[] posX = new int[10];
    private int[] posY = new int[10];
    private int[] widths = new int[10];
    private int[] heights = new int[10];
    /**
     * Horizontal anchor factor (see setScale); 0 makes posX the left edge, and paintTextBlock
     * reuses it to align wrapped lines.
     */
    private int[] scaleX = new int[10];
    private int[] scaleY = new int[10];
    /**
     * Bit 1 makes a widget painted, bit 2 makes it selectable (it gets broadcast events and its
     * active look), bit 4 makes it focusable; focus needs all three bits (mask 7).
     */
    private int[] flags = new int[10];
    /**
     * Caller-chosen id that label, text-field and track handlers report to onAction instead of the
     * table index; addWidget sets it to -1.
     */
    private int[] tags = new int[10];
    /**
     * Per-kind payload: int[] children for groups, Integer colour for filled rectangles, Object[]
     * for the rest, laid out by the matching add method.
     */
    private Object[] data = new Object[10];
    /**
     * Number of used slots; ids 0..count-1 are live and ids are never reused until resetAll.
     */
    private int count;
    /**
     * Always 0 after resetAll, because the table is emptied before the root group is added.
     */
    public int rootId;
    /**
     * Id of the focused widget or -1; only widgets with flag mask 7 are ever made focused.
     */
    public int focusIndex;
    public GameCanvas host;
    /**
     * Parallel stacks of screen id and focus id written by pushState and read back by popState; 16
     * deep.
     */
    private int[] savedIndices = new int[16];
    private int[] savedFocus = new int[16];
    private int stackSize = 0;
    /**
     * Screen id last passed to setSelected and reported with codes 30, 31 and 32; -1 means no
     * screen, and pushState then saves nothing.
     */
    public int cursor = -1;
    /**
     * Style entries created by addImageEntry: each is an int[10] of sprite sheet, frame, font,
     * palette, left/top/right slice widths, alignment bits and horizontal/vertical padding. Labels
     * and text fields store indices into it.
     */
    public int[][] entries = new int[10][];
    private int entryCount = 0;
    /**
     * Editing state of the focused text field: 0 not editing, 1 caret between characters, 2 a
     * multi-tap character at caretPos is still pending.
     */
    private int editMode;
    /**
     * paintTextField compares a field's caret-style slot with this object by reference, so only
     * this shared instance selects the filled block caret.
     */
    public static final Integer INTEGER_ZERO = new Integer(0);
    public static final Integer INTEGER_ONE = new Integer(1);
    private boolean cursorBlink = true;
    /**
     * Accumulates the tick values passed with event 3; the caret blink toggles when it reaches
     * 300.
     */
    private int blinkTimer;
    /**
     * Time since the last multi-tap keystroke; at 1500 the pending character is committed.
     */
    private int idleTimer;
    private int caretPos = 0;
    /**
     * Position in the current key's character cycle, used for the next press of the same key.
     */
    private int charIndex = 0;
    private int lastKey = 0;
    /**
     * While true, typing at position 0 forces upper case and typing elsewhere forces lower case;
     * only the '*' key clears it.
     */
    private boolean freshInput = true;

    /**
     * Row n is the cycle of characters produced by repeated presses of digit key n; rows 1–9 end
     * with the digit itself.
     */
    private char[][] multiTapChars = new char[][]{{'0', ' ', '\"', '(', ')', '_', ';', '+', '&', '%', '*', '=', '<', '>', '[', ']', '{', '}', '\\', '~', '^', '#', '$', ';', '`', '|'}, {'.', ',', '-', '\'', '@', ':', '!', '?', '/', '1'}, {'a', 'b', 'c', '2'}, {'d', 'e', 'f', '3'}, {'g', 'h', 'i', '4'}, {'j', 'k', 'l', '5'}, {'m', 'n', 'o', '6'}, {'p', 'q', 'r', 's', '7'}, {'t', 'u', 'v', '8'}, {'w', 'x', 'y', 'z', '9'}};

    /**
     * host must be set before resetAll, which sizes the root group from the host's width and
     * height.
     */
    public WidgetContainer(GameCanvas owner) {
        this.host = owner;
        resetAll();
    }

    /**
     * Discards every widget, records the new screen id and lets the subclass rebuild through
     * onAction code 30; the root group exists again before onAction runs.
     */
    public final void setSelected(int id) {
        resetAll();
        this.cursor = id;
        onAction(30, id, null);
    }

    /**
     * Saves the current screen and focus so popState can return to them; does nothing when no
     * screen is selected.
     */
    public final void pushState() {
        if (cursor != -1) {
            savedIndices[stackSize] = cursor;
            savedFocus[stackSize] = focusIndex;
            stackSize++;
        }
    }

    public final void clearState() {
        stackSize = 0;
    }

    /**
     * The screen is rebuilt before focus is restored, because setSelected clears focus and the
     * saved id only refers to a widget once onAction has recreated it. setFocus silently ignores
     * the saved id if that widget can no longer take focus.
     */
    public final void popState() {
        if (stackSize > 0) {
            stackSize--;
            setSelected(savedIndices[stackSize]);
            setFocus(savedFocus[stackSize]);
        }
    }

    /**
     * Widgets are painted in id order, so later ones cover earlier ones; addWidget needs the
     * parent to exist first, so children draw over their parents.
     */
    public void paint(Graphics g) {
        g.setClip(0, 0, this.host.getWidth(), this.host.getHeight());
        for (int i = 0; i < count; i++) {
            if ((flags[i] & 1) != 0) {
                paintItem(g, i);
            }
        }
    }

    /**
     * Chooses the painter by widget kind; groups (8) and kind 0 fall through and draw nothing.
     */
    public void paintItem(Graphics g, int id) {
        switch (types[id]) {
            case 0:
                return;
            case 1:
                paintLabel(g, id);
                return;
            case 2:
                paintTextField(g, id);
                return;
            case 3:
                paintPagedList(g, id);
                return;
            case 4:
                paintFilledRect(g, id);
                return;
            case 5:
                paintSprite(g, id);
                return;
            case 6:
                paintTextBlock(g, id);
                return;
            case 7:
                paintScrollbar(g, id);
                return;
            default:
                return;
        }
    }

    /**
     * Events 0, 1 and 2 carry a key code. Any other event id is sent to every visible, selectable
     * widget regardless of focus.
     */
    public void handleEvent(int eventId, int keyCode, Object param) {
        if (eventId == 0 || eventId == 2 || eventId == 1) {
            int action = this.host.getGameAction(keyCode);
            if (this.focusIndex != -1) {
                // A widget that consumes the key stops the fallback, and event 1 never moves focus
                // or reports actions. Otherwise UP and DOWN move focus and FIRE on event 0 reports
                // code 31 for the current screen.
                if (dispatchEvent(this.focusIndex, eventId, keyCode, param) || eventId == 1) {
                    return;
                }
                if (action == Canvas.UP) {
                    moveFocus(false);
                } else if (action == Canvas.DOWN) {
                    moveFocus(true);
                } else if (action == Canvas.FIRE && eventId == 0) {
                    onAction(31, this.cursor, null);
                }
                // Checked after the UP/DOWN/FIRE chain, so the right soft key reports code 32
                // whatever its game action is.
                if (keyCode == GameCanvas.KEY_SOFT_RIGHT && eventId == 0) {
                    onAction(32, this.cursor, null);
                    return;
                }
                return;
            }
            // With nothing focused, only event 0 can report FIRE or the right soft key.
            if (eventId == 0) {
                if (action == Canvas.FIRE) {
                    onAction(31, this.cursor, null);
                } else if (keyCode == GameCanvas.KEY_SOFT_RIGHT) {
                    onAction(32, this.cursor, null);
                }
            }
        } else {
            // Both bit 1 and bit 2 are required, so hidden widgets never receive broadcast events
            // such as the timer tick.
            for (int i = 0; i < count; i++) {
                if ((flags[i] & 3) == 3) {
                    dispatchEvent(i, eventId, keyCode, param);
                }
            }
        }
    }

    /**
     * Returns true when the widget consumed the event. Paged lists (3) forward it to their scroll
     * track, and kinds without a handler return false.
     */
    public boolean dispatchEvent(int id, int eventId, int keyCode, Object param) {
        switch (types[id]) {
            case 1:
                return handleCommandKey(id, eventId, keyCode);
            case 2:
                return handleTextKey(id, eventId, keyCode);
            case 3:
                return dispatchSubKey(id, eventId, keyCode, param);
            case 7:
                return handleSpinnerKey(id, eventId, keyCode, param);
            default:
                return false;
        }
    }

    public abstract void onAction(int eventId, int targetId, Object param);

    /**
     * Linear scan that returns the first widget carrying the tag, or -1.
     */
    public final int indexOfTag(int tag) {
        for (int i = 0; i < count; i++) {
            if (tags[i] == tag) {
                return i;
            }
        }
        return -1;
    }

    public final int getParent(int id) {
        return parents[id];
    }

    public final int getTag(int id) {
        return tags[id];
    }

    /**
     * Returns the tag of the given id, with -1 for a negative id instead of an array access.
     */
    public final int indexOfTagSafe(int id) {
        return id < 0 ? -1 : tags[id];
    }

    public final int getPosX(int id) {
        return this.posX[id];
    }

    public final int getPosY(int id) {
        return this.posY[id];
    }

    public final int getScaleX(int id) {
        return this.scaleX[id];
    }

    // Anchor factors in 1/256 units of the widget's size.
    public final void setScale(int id, int sx, int sy) {
        this.scaleX[id] = sx;
        this.scaleY[id] = sy;
    }

    /**
     * Left edge = posX - width*scaleX/256; with width 60 and scaleX 256, posX 200 gives 140, so
     * posX is the right edge.
     */
    public final int getAbsX(int id) {
        if (this.scaleX[id] != 0) {
            return this.posX[id] - ((this.widths[id] * this.scaleX[id]) / 256);
        }
        return this.posX[id];
    }

    public final int getAbsY(int id) {
        if (this.scaleY[id] != 0) {
            return this.posY[id] - ((this.heights[id] * this.scaleY[id]) / 256);
        }
        return this.posY[id];
    }

    /**
     * Moves the widget so its drawn top-left lands on (x, y), keeping the anchor factors. Groups
     * shift every child by the same delta, measured from the old drawn position.
     */
    public final void setAbsPosition(int id, int x, int y) {
        int dx = x - getAbsX(id);
        int dy = y - getAbsY(id);
        // posX + (x - getAbsX) keeps the anchor offset: with posX 50, width 20 and scaleX 128,
        // getAbsX is 40, so asking for x 100 stores posX 110.
        this.posX[id] = (x + this.posX[id]) - getAbsX(id);
        this.posY[id] = (this.posY[id] + y) - getAbsY(id);
        if (getType(id) == 8) {
            int[] children = (int[]) this.data[id];
            for (int i = 0; i < children.length; i++) {
                int child = children[i];
                setAbsPosition(child, getAbsX(child) + dx, getAbsY(child) + dy);
            }
        }
    }

    /**
     * Like setAbsPosition but sets the anchor point itself; group children move by the anchor
     * delta, recursively through nested groups.
     */
    public final void setPosition(int id, int x, int y) {
        int dx = x - getPosX(id);
        int dy = y - getPosY(id);
        this.posX[id] = x;
        this.posY[id] = y;
        if (getType(id) == 8) {
            int[] children = (int[]) this.data[id];
            for (int i = 0; i < children.length; i++) {
                int child = children[i];
                setPosition(child, getPosX(child) + dx, getPosY(child) + dy);
            }
        }
    }

    public final void setSize(int id, int w, int h) {
        this.widths[id] = w;
        this.heights[id] = h;
    }

    public final int getWidth(int id) {
        return this.widths[id];
    }

    public final int getHeight(int id) {
        return this.heights[id];
    }

    public final int getType(int id) {
        return this.types[id];
    }

    public final Object getData(int id) {
        return this.data[id];
    }

    /**
     * Every flag change goes through updateFocus, so focus is taken or handed on as soon as a
     * widget's mask 7 changes.
     */
    public final void setVisible(int id, boolean visible) {
        if (visible) {
            this.flags[id] |= 1;
        } else {
            // -2 clears bit 1 and keeps every other bit.
            this.flags[id] &= -2;
        }
        updateFocus(id);
    }

    public final boolean isSelectable(int id) {
        return (this.flags[id] & 2) != 0;
    }

    public final void setSelectable(int id, boolean selectable) {
        if (selectable) {
            this.flags[id] |= 2;
        } else {
            this.flags[id] &= -3;
        }
        updateFocus(id);
    }

    public final void setFocusable(int id, boolean focusable) {
        if (focusable) {
            this.flags[id] |= 4;
        } else {
            this.flags[id] &= -5;
        }
        updateFocus(id);
    }

    /**
     * Grabs focus for id if nothing is focused and id now has mask 7. If id held focus and lost a
     * bit, the scan picks the first eligible widget after id, or else the last eligible one before
     * it. Example: eligible 1, 3, 7 and id 5 gives 7; eligible 1, 3 gives 3; none gives -1.
     */
    private void updateFocus(int id) {
        if (this.focusIndex == -1 && (this.flags[id] & 7) == 7) {
            this.focusIndex = id;
        } else if (this.focusIndex == id && (this.flags[id] & 7) != 7) {
            this.focusIndex = -1;
            for (int i = 0; i < count; i++) {
                if ((this.flags[i] & 7) == 7) {
                    this.focusIndex = i;
                    if (i > id) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Ignores negative ids and widgets without mask 7, leaving the current focus unchanged.
     */
    public final void setFocus(int id) {
        if (id >= 0 && (this.flags[id] & 7) == 7) {
            this.focusIndex = id;
        }
    }

    public final boolean isFocused(int id) {
        return id == this.focusIndex;
    }

    /**
     * Drops every payload reference and restarts the table at count 0. The entries table, the
     * saved-state stack and the text-editing fields are left as they are.
     */
    public final void resetAll() {
        for (int i = 0; i < this.data.length; i++) {
            this.data[i] = null;
        }
        System.gc();
        this.focusIndex = -1;
        this.count = 0;
        this.rootId = createRootWidget(-1, this.host.getWidth(), this.host.getHeight());
    }

    /**
     * Positions id horizontally against a left and/or right reference (the parent or a sibling, -1
     * for none). offsetType bit 1 places the anchor instead of the drawn left edge. Bit 2 takes a
     * sibling's anchor as the left reference instead of its right edge, and bit 4 takes its anchor
     * as the right reference instead of its left edge. With both references, ratio (1/256) spreads
     * the free space; the vertical position is kept.
     */
    public final void alignHorizontal(int id, int leftRef, int rightRef, int offsetType, int leftOffset, int rightOffset, int ratio) {
        int parent = getParent(id);
        int left = 0;
        if (leftRef != -1) {
            int leftEdge;
            // The parent's left reference is its anchor x, while the parent's right reference
            // below is its drawn right edge.
            if (leftRef == parent) {
                leftEdge = getPosX(parent);
            } else {
                // By default the widget is placed just after the sibling's drawn right edge, plus
                // leftOffset.
                leftEdge = (offsetType & 2) != 0 ? getPosX(leftRef) : getAbsX(leftRef) + getWidth(leftRef);
            }
            left = leftEdge + leftOffset;
        }
        int right = 0;
        if (rightRef != -1) {
            int rightEdge;
            if (rightRef == parent) {
                rightEdge = getAbsX(parent) + getWidth(parent);
            } else {
                rightEdge = (offsetType & 4) != 0 ? getPosX(rightRef) : getAbsX(rightRef);
            }
            right = rightEdge - rightOffset;
        }
        boolean byAnchor = (offsetType & 1) != 0;
        // With only a right reference the widget is flush against it (left = right - width); with
        // only a left reference it stays at left; with neither, left is 0.
        if (rightRef == -1 || leftRef == -1) {
            if (rightRef != -1) {
                if (byAnchor) {
                    left = right;
                } else {
                    left = right - getWidth(id);
                }
            }
        } else if (ratio != -1) {
            // ratio is in 1/256 units of the free space between both references
            if (byAnchor) {
                left += (right - left) * ratio / 256;
            } else {
                // Example: left 10, right 110, width 20 and ratio 128 give 10 + (100-20)*128/256 =
                // 50, centring the widget. Ratio -1 keeps it at the left reference.
                left += ((right - left) - getWidth(id)) * ratio / 256;
            }
        }
        if (byAnchor) {
            setPosition(id, left, getPosY(id));
        } else {
            setAbsPosition(id, left, getAbsY(id));
        }
    }

    /**
     * Vertical twin of alignHorizontal: bits and ratio work the same way with top and bottom
     * references, and the horizontal position is kept.
     */
    public final void alignVertical(int id, int topRef, int bottomRef, int offsetType, int topOffset, int bottomOffset, int ratio) {
        int parent = getParent(id);
        int top = 0;
        if (topRef != -1) {
            int topEdge;
            if (topRef == parent) {
                topEdge = getPosY(parent);
            } else {
                topEdge = (offsetType & 2) != 0 ? getPosY(topRef) : getAbsY(topRef) + getHeight(topRef);
            }
            top = topEdge + topOffset;
        }
        int bottom = 0;
        if (bottomRef != -1) {
            int bottomEdge;
            if (bottomRef == parent) {
                bottomEdge = getAbsY(parent) + getHeight(parent);
            } else {
                bottomEdge = (offsetType & 4) != 0 ? getPosY(bottomRef) : getAbsY(bottomRef);
            }
            bottom = bottomEdge - bottomOffset;
        }
        boolean byAnchor = (offsetType & 1) != 0;
        if (bottomRef == -1 || topRef == -1) {
            if (bottomRef != -1) {
                if (byAnchor) {
                    top = bottom;
                } else {
                    top = bottom - getHeight(id);
                }
            }
        } else if (ratio != -1) {
            if (byAnchor) {
                top += (bottom - top) * ratio / 256;
            } else {
                top += ((bottom - top) - getHeight(id)) * ratio / 256;
            }
        }
        if (byAnchor) {
            setPosition(id, getPosX(id), top);
        } else {
            setAbsPosition(id, getAbsX(id), top);
        }
    }

    /**
     * Fits a group around the union of its children's drawn rectangles plus padding, without
     * moving the children. boundsRight and boundsBottom hold width and height, not edges.
     */
    public final void packChildren(int id, int leftPad, int topPad, int rightPad, int bottomPad) {
        int[] children = (int[]) getData(id);
        int childSet = 0;
        int boundsLeft = 0;
        int boundsTop = 0;
        int boundsRight = 0;
        int boundsBottom = 0;
        for (int i = 0; i < children.length; i++) {
            int child = children[i];
            int childLeft = getAbsX(child);
            int childTop = getAbsY(child);
            int childW = getWidth(child);
            int childH = getHeight(child);
            // Children with no width or height are left out of the bounds; if none remain, the
            // size is just the padding sum.
            if (childH > 0 && childW > 0) {
                if (childSet == 0) {
                    boundsLeft = childLeft;
                    boundsTop = childTop;
                    boundsRight = childW;
                    boundsBottom = childH;
                    childSet = 1;
                } else {
                    // Example: a 30x10 child at (10,20) and a 20x40 child at (50,5) give left 10,
                    // top 5, width 60, height 40; pads of 2 then give (8,3) and 64x44.
                    int childRight = Math.max(boundsLeft + boundsRight, childLeft + childW);
                    int childBottom = Math.max(boundsTop + boundsBottom, childTop + childH);
                    boundsLeft = Math.min(boundsLeft, childLeft);
                    boundsTop = Math.min(boundsTop, childTop);
                    boundsRight = childRight - boundsLeft;
                    boundsBottom = childBottom - boundsTop;
                }
            }
        }
        int paddedLeft = boundsLeft - leftPad;
        int paddedTop = boundsTop - topPad;
        int paddedWidth = boundsRight + leftPad + rightPad;
        int paddedHeight = boundsBottom + topPad + bottomPad;
        // The group is moved, keeping its anchor factors, only when the padded corner is not
        // (0,0).
        if (!(paddedLeft == 0 && paddedTop == 0)) {
            this.posX[id] = (this.posX[id] + paddedLeft) - getAbsX(id);
            this.posY[id] = (this.posY[id] + paddedTop) - getAbsY(id);
        }
        setSize(id, paddedWidth, paddedHeight);
    }

    /**
     * Lays children out in order along one axis inside the group. With tightThreshold -1, the free
     * space is split into count+1 equal gaps including both ends; otherwise into count-1 gaps
     * between children, with the first flush at the start. maxGap caps the gap and tightThreshold
     * sets its minimum. Both are in whole pixels, and the other axis is untouched.
     */
    public final void distributeChildren(int id, int tightThreshold, int maxGap, boolean horizontal) {
        int[] children = (int[]) getData(id);
        int totalSize = 0;
        int spaceCount = 0;
        for (int i = 0; i < children.length; i++) {
            totalSize += horizontal ? getWidth(children[i]) : getHeight(children[i]);
            spaceCount++;
        }
        if (spaceCount != 0) {
            int groupSize = horizontal ? getWidth(id) : getHeight(id);
            // A single child is always centred with count+1 gaps, which also avoids dividing by
            // count-1 = 0. For a group without size, maxGap 0 keeps the gap from being positive.
            if (spaceCount == 1) {
                if (groupSize > 0) {
                    tightThreshold = -1;
                    maxGap = -1;
                } else {
                    tightThreshold = -1;
                    maxGap = 0;
                }
            }
            // gap between children, in 1/256 pixel units
            int step = tightThreshold == -1 ? ((groupSize - totalSize) * 256) / (spaceCount + 1) : ((groupSize - totalSize) * 256) / (spaceCount - 1);
            // maxGap is applied before tightThreshold, so the minimum wins when both bind.
            if (!(maxGap == -1 || step <= (maxGap << 8))) {
                step = maxGap << 8;
            }
            if (!(tightThreshold == -1 || step >= (tightThreshold << 8))) {
                step = tightThreshold << 8;
            }
            // Example: group width 100 at x 0, children 20 and 30 wide, tightThreshold -1: step =
            // 50*256/3 = 4266, so the children land at 16 and 53. Keeping fractions in 1/256 units
            // stops rounding errors from adding up.
            int position = tightThreshold == -1 ? step : 0;
            position += horizontal ? getAbsX(id) * 256 : getAbsY(id) * 256;
            for (int i = 0; i < children.length; i++) {
                int child = children[i];
                if (horizontal) {
                    setAbsPosition(child, position / 256, getAbsY(child));
                    position += getWidth(child) * 256;
                } else {
                    setAbsPosition(child, getAbsX(child), position / 256);
                    position += getHeight(child) * 256;
                }
                position += step;
            }
        }
    }

    /**
     * A group kind with an empty child list and flags 11 (visible, selectable, bit 8), so it is
     * never focusable.
     */
    public final int createRootWidget(int parent, int w, int h) {
        return addWidget(8, parent, w, h, 11, new int[0]);
    }

    /**
     * Appends a style entry, growing the table one slot at a time when it is full, and returns its
     * index. Negative frame, palette and slice widths are stored as 0. The sprite and font indices
     * are kept as given, so -1 turns that layer off.
     */
    public final int addImageEntry(int resourceIndex, int frameIndex, int fontIndex, int paletteIndex, int leftOffset, int topOffset, int rightOffset) {
        if (this.entryCount >= this.entries.length) {
            int[][] newEntries = new int[(this.entries.length + 1)][];
            System.arraycopy(this.entries, 0, newEntries, 0, this.entries.length);
            this.entries = newEntries;
        }
        this.entries[this.entryCount] = new int[10];
        this.entries[this.entryCount][0] = resourceIndex;
        this.entries[this.entryCount][1] = frameIndex > 0 ? frameIndex : 0;
        this.entries[this.entryCount][2] = fontIndex;
        this.entries[this.entryCount][3] = paletteIndex > 0 ? paletteIndex : 0;
        this.entries[this.entryCount][4] = leftOffset > 0 ? leftOffset : 0;
        this.entries[this.entryCount][5] = topOffset > 0 ? topOffset : 0;
        this.entries[this.entryCount][6] = rightOffset > 0 ? rightOffset : 0;
        // Alignment 36 sets bit 4 (centre horizontally in textX) and bit 32 (centre vertically in
        // textY); both paddings start at 0.
        this.entries[this.entryCount][7] = 36;
        this.entries[this.entryCount][8] = 0;
        this.entries[this.entryCount][9] = 0;
        this.entryCount++;
        return this.entryCount - 1;
    }

    /**
     * Draws a horizontal three-slice of entry's frame across width w. The left cap is frame
     * columns 0..left, the right cap is the last right columns, and the middle columns are tiled
     * between the caps. Example: a 30-wide frame with caps of 8 and w 100 tiles source columns
     * 8..22 over x+8..x+92.
     */
    public void paintImage(Graphics g, int id, int x, int y, int w) {
        int[] entry = this.entries[id];
        if (entry[0] != -1) {
            SpriteSheet resource = this.host.getSpriteSheet(entry[0]);
            resource.setFrame(entry[1]);
            int leftOffset = entry[4];
            int topOffset = entry[5];
            int rightOffset = entry[6];
            int frameWidth = resource.frameWidth;
            int frameHeight = resource.frameHeight;
            if (leftOffset > 0) {
                resource.drawClipped(g, x, y, 0, 0, leftOffset, frameHeight);
            }
            // The middle slice is drawn only when entry slot 5 is positive, and it spans the full
            // frame height like the caps.
            if (topOffset > 0) {
                resource.drawTiledRegion(g, x + leftOffset, y, (w - leftOffset) - rightOffset, frameHeight, leftOffset, 0, (frameWidth - leftOffset) - rightOffset, frameHeight);
            }
            if (rightOffset > 0) {
                resource.drawClipped(g, (x + w) - rightOffset, y, frameWidth - rightOffset, 0, rightOffset, frameHeight);
            }
        }
    }

    /**
     * Horizontal text start: bit 4 centres ((w-strW)>>1), bit 2 right-aligns inside the padding,
     * otherwise the text starts after the padding. Example: w 100 and a 40-pixel string centred
     * give x+30.
     */
    private int textX(int id, String str, int x, int w) {
        int[] entry = this.entries[id];
        BitmapFont font = this.host.getFont(entry[2]);
        int alignment = entry[7];
        int hPad = entry[8];
        int strW = font.stringWidth(str);
        if ((alignment & 4) != 0) {
            return x + ((w - strW) >> 1);
        }
        if ((alignment & 2) != 0) {
            return x + (w - strW - hPad);
        }
        return x + hPad;
    }

    /**
     * Vertical text start from the font height: bit 32 centres, bit 16 bottom-aligns above the
     * padding, otherwise the text starts below the padding.
     */
    private int textY(int id, int y, int h) {
        int[] entry = this.entries[id];
        BitmapFont font = this.host.getFont(entry[2]);
        int alignment = entry[7];
        int vPad = entry[9];
        int fontHeight = font.height;
        if ((alignment & 32) != 0) {
            return y + ((h - fontHeight) >> 1);
        }
        if ((alignment & 16) != 0) {
            return y + (h - fontHeight - vPad);
        }
        return y + vPad;
    }

    /**
     * Draws nothing when the entry has no font (-1). The palette is selected on the font before
     * every draw.
     */
    public final void paintText(Graphics g, int id, String str, int x, int y, int w, int h) {
        int[] entry = this.entries[id];
        if (entry[2] != -1) {
            BitmapFont font = this.host.getFont(entry[2]);
            font.selectPalette(entry[3]);
            font.drawClipped(g, str, textX(id, str, x, w), textY(id, y, h));
        }
    }

    /**
     * Height comes from the first entry's sprite frame when it has one, else from its font; width
     * is fixed by the caller. Payload: [0] text, [1] entry for the focused look, [2] entry for the
     * unfocused look, [3] entry used when the label is not selectable.
     */
    public final int addLabel(int parent, int tag, int fixedWidth, String text, int selectedEntry, int focusedEntry, int disabledEntry) {
        int h;
        int spriteId = this.entries[selectedEntry][0];
        int fontId = this.entries[selectedEntry][2];
        if (spriteId != -1) {
            h = this.host.getSpriteSheet(spriteId).frameHeight;
        } else {
            h = this.host.getFont(fontId).height;
        }
        // Flags 15 make the label visible, selectable and focusable, so the first label added can
        // take focus at once.
        int idx = addWidget(1, parent, fixedWidth, h, 15, new Object[]{text, new Integer(selectedEntry), new Integer(focusedEntry), new Integer(disabledEntry)});
        this.tags[idx] = tag;
        return idx;
    }

    public final void setLabel(int id, String text) {
        ((Object[]) this.data[id])[0] = text;
    }

    /**
     * Selectability is checked before focus, so a non-selectable label always uses payload[3]; the
     * entry's image is drawn first and the text over it.
     */
    public void paintLabel(Graphics g, int id) {
        int entryIndex;
        Object[] payload = (Object[]) this.data[id];
        if (!isSelectable(id)) {
            entryIndex = ((Integer) payload[3]).intValue();
        } else {
            entryIndex = isFocused(id) ? ((Integer) payload[1]).intValue() : ((Integer) payload[2]).intValue();
        }
        int drawX = getAbsX(id);
        int drawY = getAbsY(id);
        paintImage(g, entryIndex, drawX, drawY, this.widths[id]);
        paintText(g, entryIndex, (String) payload[0], drawX, drawY, this.widths[id], this.heights[id]);
    }

    /**
     * Consumes LEFT, RIGHT and FIRE on event 0 only while this label is focused, reporting codes
     * 21, 22 and 20 with its tag. Returning true keeps handleEvent from also reporting FIRE as
     * code 31.
     */
    public final boolean handleCommandKey(int id, int eventId, int keyCode) {
        if (eventId == 0 && id == this.focusIndex) {
            switch (this.host.getGameAction(keyCode)) {
                case Canvas.LEFT:
                    onAction(21, this.tags[id], null);
                    return true;
                case Canvas.RIGHT:
                    onAction(22, this.tags[id], null);
                    return true;
                case Canvas.FIRE:
                    onAction(20, this.tags[id], null);
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Payload: [0] entry for the focused look while editing, [1] entry while focused but idle, [2]
     * entry when unfocused. The rest hold the editing defaults named below: max length 8, the
     * multi-tap table, white text colour, unmasked, lower case and the filled caret style. Height
     * is taken from the idle-focused entry.
     */
    public final int addTextField(int parent, int tag, int width, int editEntry, int focusedEntry, int normalEntry) {
        int h;
        // [3] text, [4] max length, [5] key map, [6] text colour, [7] masked, [8] upper case, [9] caret style
        Object[] payload = {new Integer(editEntry), new Integer(focusedEntry), new Integer(normalEntry), new StringBuffer(""), new Integer(8), this.multiTapChars, new Integer(16777215), new Boolean(false), new Boolean(false), INTEGER_ZERO};
        int spriteId = this.entries[focusedEntry][0];
        int fontId = this.entries[focusedEntry][2];
        if (spriteId != -1) {
            h = this.host.getSpriteSheet(spriteId).frameHeight;
        } else {
            h = this.host.getFont(fontId).height;
        }
        int idx = addWidget(2, parent, width, h, 15, payload);
        this.tags[idx] = tag;
        return idx;
    }

    public final void setColor(int id, int color) {
        ((Object[]) this.data[id])[6] = new Integer(color);
    }

    public final String getText(int id) {
        return ((Object[]) this.data[id])[3].toString();
    }

    public final void setText(int id, String str) {
        ((Object[]) this.data[id])[3] = new StringBuffer(str);
    }

    public final void setMasked(int id, boolean masked) {
        ((Object[]) this.data[id])[7] = new Boolean(masked);
    }

    /**
     * Draws the background image, then the text clipped to the area inside the entry's horizontal
     * padding, then the multi-tap highlight or caret; the caller's clip is restored at the end.
     * Edit state applies only when this field is focused.
     */
    public void paintTextField(Graphics g, int id) {
        int entry;
        Object[] payload = (Object[]) this.data[id];
        if (isFocused(id)) {
            if (this.editMode == 0) {
                entry = ((Integer) payload[1]).intValue();
            } else {
                entry = ((Integer) payload[0]).intValue();
            }
        } else {
            entry = ((Integer) payload[2]).intValue();
        }
        paintImage(g, entry, getAbsX(id), getAbsY(id), this.widths[id]);
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int hPad = this.entries[entry][8];
        // The clip is replaced, not intersected, so a field can draw outside a paged list's clip;
        // the old clip is saved above for restoring.
        g.setClip(getAbsX(id) + hPad, getAbsY(id), this.widths[id] - (hPad * 2), this.heights[id]);
        int[] e = this.entries[entry];
        BitmapFont font = this.host.getFont(e[2]);
        font.selectPalette(e[3]);
        StringBuffer caption = (StringBuffer) payload[3];
        boolean obscured = ((Boolean) payload[7]).booleanValue();
        // Editing fields and timers are shared, so an unfocused field is always drawn as not
        // editing.
        int effectiveMode = isFocused(id) ? this.editMode : 0;
        String drawString = null;
        if (obscured) {
            // only the character being multi-tapped stays visible
            StringBuffer m = new StringBuffer(caption.length());
            for (int i = 0; i < caption.length(); i++) {
                if (effectiveMode != 2 || i != this.caretPos) {
                    m.append('*');
                } else {
                    m.append(caption.charAt(i));
                }
            }
            drawString = m.toString();
        } else {
            drawString = caption.toString();
        }
        int drawStartX = textX(entry, drawString, getAbsX(id), this.widths[id]);
        int textY = textY(entry, getAbsY(id), this.heights[id]);
        int clipLeft = getAbsX(id) + hPad;
        int clipRight = (getAbsX(id) + this.widths[id]) - hPad;
        g.setColor(((Integer) payload[6]).intValue());
        if (effectiveMode != 0) {
            // When the text is wider than the inner area during editing, it is left-aligned one
            // spacing inside and then shifted left just enough to keep the caret position inside
            // the right edge.
            if (font.stringWidth(drawString) > clipRight - clipLeft) {
                drawStartX = clipLeft + font.spacing;
                int caretPix = font.stringWidth(drawString.substring(0, this.caretPos));
                if (drawStartX + caretPix > clipRight) {
                    drawStartX = clipRight - caretPix;
                }
            }
            if (effectiveMode == 2) {
                int prefixWidth = 0;
                if (this.caretPos > 0) {
                    prefixWidth = font.stringWidth(drawString.substring(0, this.caretPos)) + font.spacing;
                }
                // The highlight starts one pixel before the pending character and is two pixels
                // wider than its glyph; if it would pass the right edge, the text shifts left.
                int highlightX = prefixWidth - 1;
                int charWidth = font.charWidth(drawString.charAt(this.caretPos)) + 2;
                if (drawStartX + highlightX + charWidth > clipRight) {
                    drawStartX = clipRight - (highlightX + charWidth);
                }
                // The shared INTEGER_ZERO draws a full-height block behind the character; any
                // other object, even a new Integer(0), draws a one-pixel underline below the text.
                if (((Integer) payload[9]) == INTEGER_ZERO) {
                    g.fillRect(drawStartX + highlightX, textY, charWidth, font.height);
                } else {
                    g.fillRect(drawStartX + highlightX, textY + font.height + 1, charWidth, 1);
                }
            }
        } else if (drawStartX < clipLeft) {
            drawStartX = clipLeft;
        }
        int width = 0;
        if (effectiveMode == 1) {
            int prefix;
            if (this.caretPos == 0) {
                // At position 0 the caret sits half a spacing before the first glyph: with spacing
                // 2, width is -2 + 1 = -1.
                prefix = -font.spacing;
            } else if (this.caretPos < drawString.length()) {
                prefix = font.stringWidth(drawString.substring(0, this.caretPos));
            } else {
                prefix = font.stringWidth(drawString);
            }
            width = prefix + (font.spacing / 2);
            // If the caret would touch the right edge, the text shifts so the caret ends one pixel
            // inside it.
            if (drawStartX + width >= clipRight) {
                drawStartX = clipRight - width - 1;
            }
        }
        font.drawClipped(g, drawString, drawStartX, textY);
        if (this.cursorBlink && effectiveMode == 1) {
            // Drawn after the text, in the field's colour, and only while the blink phase is on.
            g.fillRect(drawStartX + width, textY, 1, font.height);
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    private static char applyCase(char c, boolean upper) {
        if (upper) {
            return Character.toUpperCase(c);
        }
        return c;
    }

    /**
     * Posts host event 36 when editing starts and 37 when it ends; switching between modes 1 and 2
     * posts nothing.
     */
    public final void setEditState(int id, int editing) {
        boolean oldEdit = this.editMode != 0;
        this.editMode = editing;
        boolean newEdit = this.editMode != 0;
        if (oldEdit ^ newEdit) {
            if (newEdit) {
                this.host.postEvent(36, id, null);
            } else {
                this.host.postEvent(37, id, null);
            }
        }
    }

    /**
     * Handles a digit key in multi-tap mode. Repeating the same key while a character is pending
     * replaces it with the next one in that key's cycle. A different key first commits the pending
     * character by advancing the caret, then inserts the first character of the new key. Example:
     * pressing 2 four times gives a, b, c, 2, and a fifth press gives a again.
     */
    private void typeMultiTap(int id, int key) {
        Object[] payload = (Object[]) this.data[id];
        char[][] typeTable = (char[][]) payload[5];
        StringBuffer caption = (StringBuffer) payload[3];
        boolean uppercase = ((Boolean) payload[8]).booleanValue();
        if (this.editMode == 2 && this.lastKey == key) {
            caption.setCharAt(this.caretPos, applyCase(typeTable[this.lastKey][this.charIndex], uppercase));
        } else {
            this.charIndex = 0;
            this.lastKey = key;
            if (this.editMode == 2) {
                this.caretPos++;
            }
            // A full buffer (slot 4) moves the caret to the end and leaves multi-tap mode without
            // inserting or reporting a change.
            if (caption.length() >= ((Integer) payload[4]).intValue()) {
                this.caretPos = caption.length();
                setEditState(id, 1);
                return;
            }
            // Auto-capitalisation: while freshInput holds, a character typed at position 0 turns
            // upper case on and one typed elsewhere turns it off, overriding the '*' toggle.
            if (this.caretPos == 0 && this.freshInput) {
                payload[8] = new Boolean(true);
                uppercase = true;
            } else if (!(this.caretPos == 0 || !this.freshInput)) {
                payload[8] = new Boolean(false);
                uppercase = false;
            }
            caption.insert(this.caretPos, applyCase(typeTable[this.lastKey][this.charIndex], uppercase));
        }
        onAction(35, this.tags[id], null);
        this.idleTimer = 0;
        this.charIndex++;
        // The cycle index wraps to 0 after the key's last character.
        if (this.charIndex >= typeTable[key].length) {
            this.charIndex = 0;
        }
        // Keys with several characters leave the new one pending at caretPos (mode 2); a
        // single-character key commits at once and moves the caret past it.
        if (typeTable[key].length > 1) {
            setEditState(id, 2);
            return;
        }
        setEditState(id, 1);
        this.caretPos++;
    }

    /**
     * Inserts a character from a full keyboard; it is accepted only if it appears, ignoring case,
     * anywhere in the field's key map. Length limit and auto-capitalisation follow typeMultiTap,
     * and the result is always committed in mode 1.
     */
    private void typeChar(int id, char c) {
        Object[] payload = (Object[]) this.data[id];
        char[][] typeTable = (char[][]) payload[5];
        char lower = Character.toLowerCase(c);
        boolean mappable = false;
        // Both loops scan from the end and stop at the first match; the match position itself is
        // not used.
        int i = typeTable.length;
        while (i-- > 0) {
            int j = typeTable[i].length;
            while (j-- > 0) {
                if (Character.toLowerCase(typeTable[i][j]) == lower) {
                    mappable = true;
                    break;
                }
            }
            if (mappable) {
                break;
            }
        }
        if (mappable) {
            StringBuffer caption = (StringBuffer) payload[3];
            boolean uppercase = ((Boolean) payload[8]).booleanValue();
            this.charIndex = 0;
            if (this.editMode == 2) {
                this.caretPos++;
            }
            if (caption.length() >= ((Integer) payload[4]).intValue()) {
                this.caretPos = caption.length();
                setEditState(id, 1);
                return;
            }
            if (this.caretPos == 0 && this.freshInput) {
                payload[8] = new Boolean(true);
                uppercase = true;
            } else if (!(this.caretPos == 0 || !this.freshInput)) {
                payload[8] = new Boolean(false);
                uppercase = false;
            }
            caption.insert(this.caretPos, applyCase(c, uppercase));
            onAction(35, this.tags[id], null);
            this.idleTimer = 0;
            this.charIndex++;
            setEditState(id, 1);
            this.caretPos++;
        }
    }

    /**
     * Ignores event 1 and any field that is not focused. Event 3 drives the idle and blink timers,
     * events 0 and 2 edit, and other events return false. A false return lets handleEvent treat
     * the key as navigation.
     */
    public final boolean handleTextKey(int id, int eventId, int keyCode) {
        boolean handled = true;
        if (eventId == 1 || !isFocused(id)) {
            return false;
        }
        Object[] payload = (Object[]) this.data[id];
        StringBuffer caption = (StringBuffer) payload[3];
        if (eventId == 3) {
            // timer tick: keyCode carries the elapsed time
            this.idleTimer += keyCode;
            // Negative tick values are clamped so the timers never run backwards below 0.
            if (this.idleTimer < 0) {
                this.idleTimer = 0;
            }
            // After 1500 units without a keystroke, a pending multi-tap character is committed and
            // the caret moves past it.
            if (this.idleTimer >= 1500 && this.editMode == 2) {
                this.idleTimer = 0;
                this.caretPos++;
                setEditState(id, 1);
            }
            this.blinkTimer += keyCode;
            if (this.blinkTimer < 0) {
                this.blinkTimer = 0;
            }
            if (this.blinkTimer >= 300 && this.editMode == 1) {
                this.cursorBlink = !this.cursorBlink;
                this.blinkTimer = 0;
            }
            return true;
        } else if (eventId != 0 && eventId != 2) {
            return false;
        } else {
            // Not editing: FIRE, left soft key or Enter (code 10 on full keyboards) start editing
            // with the caret at the end and keep the text. Typing a character or digit instead
            // clears the text and starts with that character.
            if (this.editMode == 0) {
                if (keyCode == GameCanvas.KEY_FIRE || keyCode == GameCanvas.KEY_SOFT_LEFT || (GameCanvas.keyNamesValid && keyCode == 10)) {
                    this.caretPos = caption.length();
                    setEditState(id, 1);
                    this.freshInput = true;
                } else if (GameCanvas.keyNamesValid) {
                    char key = this.host.keyToChar(keyCode);
                    if (key > 0) {
                        caption.setLength(0);
                        this.caretPos = caption.length();
                        setEditState(id, 1);
                        typeChar(id, key);
                    } else {
                        handled = false;
                    }
                } else if (keyCode < 48 || keyCode > 57) {
                    return false;
                } else {
                    caption.setLength(0);
                    this.caretPos = caption.length();
                    setEditState(id, 1);
                    this.freshInput = true;
                    typeMultiTap(id, keyCode - 48);
                }
            } else if (keyCode == GameCanvas.KEY_DOWN || keyCode == GameCanvas.KEY_UP || keyCode == GameCanvas.KEY_SOFT_LEFT || keyCode == GameCanvas.KEY_FIRE || (GameCanvas.keyNamesValid && keyCode == 10)) {
                setEditState(id, 0);
                return false;
            } else if (keyCode == GameCanvas.KEY_LEFT) {
                if (this.editMode != 2 && this.caretPos > 0) {
                    this.caretPos--;
                }
                setEditState(id, 1);
            } else if (keyCode == GameCanvas.KEY_RIGHT) {
                // In mode 2 this commits the pending character and puts the caret after it.
                if (this.caretPos < caption.length()) {
                    this.caretPos++;
                }
                setEditState(id, 1);
            } else if (keyCode == GameCanvas.KEY_SOFT_RIGHT || keyCode == GameCanvas.KEY_CLEAR || (GameCanvas.keyNamesValid && keyCode == 8)) {
                // Moving past the pending character first makes it the one deleted: with "ab" and
                // 'b' pending at 1, the caret goes to 2 and index 1 is removed, leaving "a" with
                // the caret at 1.
                if (this.editMode == 2) {
                    this.caretPos++;
                }
                if (this.caretPos > 0) {
                    this.caretPos--;
                    caption.deleteCharAt(this.caretPos);
                    // Emptying the field turns upper case back on, while auto-capitalisation is
                    // active, for the next first letter.
                    if (caption.length() == 0 && this.freshInput) {
                        payload[8] = new Boolean(true);
                    }
                    onAction(35, this.tags[id], null);
                } else if (keyCode == GameCanvas.KEY_SOFT_RIGHT) {
                    setEditState(id, 0);
                    return true;
                }
                setEditState(id, 1);
            } else if (GameCanvas.keyNamesValid) {
                char key = this.host.keyToChar(keyCode);
                if (key > 0) {
                    typeChar(id, key);
                }
            } else {
                if (keyCode >= 48 && keyCode <= 57) {
                    typeMultiTap(id, keyCode - 48);
                } else if (keyCode == 42) {
                    // '*' toggles upper case
                    this.freshInput = false;
                    // Turns auto-capitalisation off, commits any pending character, and then flips
                    // upper case for the characters that follow.
                    if (this.editMode == 2) {
                        this.caretPos++;
                        setEditState(id, 1);
                    }
                    payload[8] = new Boolean(!((Boolean) payload[8]).booleanValue());
                }
            }
            // false only when a full-keyboard key maps to no character while not editing.
            return handled;
        }
    }

    /**
     * The payload is a single Integer, painted as the fill colour by paintFilledRect and read by
     * getValue.
     */
    public final int addValueWidget(int parent, int w, int h, int value) {
        return addWidget(4, parent, w, h, 11, new Integer(value));
    }

    public final int getValue(int id) {
        return ((Integer) this.data[id]).intValue();
    }

    public final void paintFilledRect(Graphics g, int id) {
        g.setColor(getValue(id));
        g.fillRect(getAbsX(id), getAbsY(id), this.widths[id], this.heights[id]);
    }

    /**
     * Sprite payload: [0] sheet, [1] frame (0), [2] tiled flag, [3] transform; this form is sized
     * to the sheet's frame and draws it once.
     */
    public final int addImage(int parent, int spriteId) {
        SpriteSheet resource = this.host.getSpriteSheet(spriteId);
        return addWidget(5, parent, resource.frameWidth, resource.frameHeight, 11, new Object[]{new Integer(spriteId), new Integer(0), new Boolean(false), new Integer(0)});
    }

    /**
     * Adds [4..7] source rectangle within the frame; untiled, so only that region is drawn, at its
     * own size.
     */
    public final int addSizedImage(int parent, int spriteId, int srcX, int srcY, int srcWidth, int srcHeight) {
        return addWidget(5, parent, srcWidth, srcHeight, 11, new Object[]{new Integer(spriteId), new Integer(0), new Boolean(false), new Integer(0), new Integer(srcX), new Integer(srcY), new Integer(srcWidth), new Integer(srcHeight)});
    }

    /**
     * Tiled form: the whole frame is repeated over w x h.
     */
    public final int addImageFixed(int parent, int spriteId, int w, int h) {
        return addWidget(5, parent, w, h, 11, new Object[]{new Integer(spriteId), new Integer(0), new Boolean(true), new Integer(0)});
    }

    /**
     * Tiled form with a source rectangle: that region is repeated over w x h.
     */
    public final int addImageScaled(int parent, int spriteId, int w, int h, int srcX, int srcY, int srcWidth, int srcHeight) {
        return addWidget(5, parent, w, h, 11, new Object[]{new Integer(spriteId), new Integer(0), new Boolean(true), new Integer(0), new Integer(srcX), new Integer(srcY), new Integer(srcWidth), new Integer(srcHeight)});
    }

    public final void setMirror(int id, int transform) {
        ((Object[]) this.data[id])[3] = new Integer(transform);
    }

    /**
     * Frame and transform are set on the sheet before every draw, because they are state of the
     * sheet object. Payloads longer than four slots carry a source rectangle.
     */
    public final void paintSprite(Graphics g, int id) {
        Object[] payload = (Object[]) this.data[id];
        int spriteID = ((Integer) payload[0]).intValue();
        int frameIndex = ((Integer) payload[1]).intValue();
        boolean tiled = ((Boolean) payload[2]).booleanValue();
        int transform = ((Integer) payload[3]).intValue();
        SpriteSheet resource = this.host.getSpriteSheet(spriteID);
        resource.setFrame(frameIndex);
        resource.setTransform(transform);
        if (payload.length > 4) {
            int srcX = ((Integer) payload[4]).intValue();
            int srcY = ((Integer) payload[5]).intValue();
            int frameW = ((Integer) payload[6]).intValue();
            int frameH = ((Integer) payload[7]).intValue();
            if (!tiled) {
                resource.drawClipped(g, getAbsX(id), getAbsY(id), srcX, srcY, frameW, frameH);
            } else {
                resource.drawTiledRegion(g, getAbsX(id), getAbsY(id), this.widths[id], this.heights[id], srcX, srcY, frameW, frameH);
            }
        } else if (tiled) {
            resource.drawTiled(g, getAbsX(id), getAbsY(id), this.widths[id], this.heights[id]);
        } else {
            resource.drawFrame(g, getAbsX(id), getAbsY(id));
        }
    }

    /**
     * With wrapWidth -1 the payload holds one String, and the widget is as wide as the string and
     * one line high. Otherwise it holds the wrapped lines, is wrapWidth wide and has one font
     * height per line. Slots 1–4 keep font, palette, line spacing and wrap width for setTextBlock.
     */
    public final int addTextBlock(int parent, String text, int fontIndex, int paletteIndex, int wrapWidth) {
        int idx;
        BitmapFont font = this.host.getFont(fontIndex);
        if (wrapWidth != -1) {
            String[] wrapped = font.wrapText(text, wrapWidth);
            idx = addWidget(6, parent, wrapWidth, font.height * wrapped.length, 11, new Object[]{wrapped, new Integer(fontIndex), new Integer(paletteIndex), new Integer(font.height), new Integer(wrapWidth)});
        } else {
            idx = addWidget(6, parent, font.stringWidth(text), font.height, 11, new Object[]{text, new Integer(fontIndex), new Integer(paletteIndex), new Integer(font.height), new Integer(wrapWidth)});
        }
        return idx;
    }

    /**
     * Re-wraps with the stored font and width and resizes the widget, keeping its anchor point but
     * not re-running any layout.
     */
    public final void setTextBlock(int id, String text) {
        Object[] payload = (Object[]) this.data[id];
        BitmapFont font = this.host.getFont(((Integer) payload[1]).intValue());
        int wrap = ((Integer) payload[4]).intValue();
        if (wrap != -1) {
            String[] wrapped = font.wrapText(text, wrap);
            setSize(id, wrap, font.height * wrapped.length);
            payload[0] = wrapped;
        } else {
            setSize(id, font.stringWidth(text), font.height);
            payload[0] = text;
        }
    }

    /**
     * A single String is drawn at the drawn position. Wrapped lines are stacked by the stored line
     * spacing, each shifted by the widget's horizontal anchor factor.
     */
    public void paintTextBlock(Graphics g, int id) {
        Object[] payload = (Object[]) this.data[id];
        BitmapFont font = this.host.getFont(((Integer) payload[1]).intValue());
        font.selectPalette(((Integer) payload[2]).intValue());
        if (payload[0] instanceof String) {
            font.drawClipped(g, (String) payload[0], getAbsX(id), getAbsY(id));
            return;
        }
        String[] lines = (String[]) payload[0];
        int spacing = ((Integer) payload[3]).intValue();
        int drawY = getAbsY(id);
        int left = getAbsX(id);
        int width = getWidth(id);
        int scale = getScaleX(id);
        for (int i = 0; i < lines.length; i++) {
            // Example: width 100, a 60-pixel line and scaleX 128 give a shift of 40*128/256 = 20,
            // centring the line; scaleX 0 left-aligns and 256 right-aligns.
            font.drawString(g, lines[i], left + (((width - font.stringWidth(lines[i])) * scale) / 256), drawY, 0);
            drawY += spacing;
        }
    }

    /**
     * Track payload: [0] current, [1] max, [2] sheet, [3] top cap height, [4] middle height, [5]
     * bottom cap height, [6] page size. The tag stores spinnerId, and flags 11 leave the track
     * unfocusable unless focusable is true.
     */
    public final int addTrack(int parent, int spinnerId, int w, int h, int spriteId, int topOffset, int middleHeight, int bottomOffset, boolean focusable) {
        int id = addWidget(7, parent, w, h, 11, new Object[]{new Integer(0), new Integer(0), new Integer(spriteId), new Integer(topOffset), new Integer(middleHeight), new Integer(bottomOffset), new Integer(0)});
        if (focusable) {
            setFocusable(id, true);
        }
        this.tags[id] = spinnerId;
        return id;
    }

    public final void setOffset(int id, int value) {
        ((Object[]) this.data[id])[6] = new Integer(value);
    }

    public final int getOffset(int id) {
        return ((Integer) ((Object[]) this.data[id])[6]).intValue();
    }

    /**
     * Draws nothing until max is positive. The sheet's frame holds the thumb in columns 0..w, with
     * top cap, tileable middle and bottom cap stacked vertically. A second column w..2w, if
     * present, holds the track background in the same layout.
     */
    public void paintScrollbar(Graphics g, int id) {
        Object[] payload = (Object[]) this.data[id];
        int current = ((Integer) payload[0]).intValue();
        int max = ((Integer) payload[1]).intValue();
        if (max > 0) {
            int spriteId = ((Integer) payload[2]).intValue();
            int topHeight = ((Integer) payload[3]).intValue();
            int middleHeight = ((Integer) payload[4]).intValue();
            int bottomHeight = ((Integer) payload[5]).intValue();
            int pages = getOffset(id);
            SpriteSheet resource = this.host.getSpriteSheet(spriteId);
            int sideOffset = resource.frameWidth - this.widths[id];
            int absX = getAbsX(id);
            int absY = getAbsY(id);
            // the track is drawn from the column right of the thumb, if the sheet has one
            if (sideOffset >= this.widths[id]) {
                int w = this.widths[id];
                resource.drawTiledRegion(g, absX, absY + topHeight, w, (this.heights[id] - topHeight) - bottomHeight, w, topHeight, w, middleHeight);
                resource.drawClipped(g, absX, absY, w, 0, w, topHeight);
                resource.drawClipped(g, absX, (absY + this.heights[id]) - bottomHeight, w, topHeight + middleHeight, w, bottomHeight);
            }
            // Thumb height is inner track height * page / (max + page + 1), but never less than a
            // frame height. Example: height 100, caps 4 and 4, page 5, max 15 gives 92*5/21 = 21,
            // raised to 24 for a 24-pixel frame.
            int barHeight = (((this.heights[id] - topHeight) - bottomHeight) * pages) / (max + pages + 1);
            if (barHeight < resource.frameHeight) {
                barHeight = resource.frameHeight;
            }
            // The offset is proportional to current/max over the travel left by the thumb, then
            // clamped to 0..height-thumb.
            int offY = ((this.heights[id] - barHeight) * current) / max;
            if (offY >= this.heights[id] - barHeight) {
                offY = this.heights[id] - barHeight;
            }
            if (offY < 0) {
                offY = 0;
            }
            // The thumb's middle is tiled from column 0 starting below the top cap, then both caps
            // are drawn over its ends.
            resource.drawTiledRegion(g, absX, absY + topHeight + offY, this.widths[id], (barHeight - topHeight) - bottomHeight, 0, topHeight, this.widths[id], middleHeight);
            resource.drawClipped(g, absX, absY + offY, 0, 0, this.widths[id], topHeight);
            resource.drawClipped(g, absX, ((absY + offY) + barHeight) - bottomHeight, 0, topHeight + middleHeight, this.widths[id], bottomHeight);
        }
    }

    /**
     * Adjusts a track on events 0 and 2: UP and DOWN step by 1, LEFT and RIGHT step by the page
     * size, always within 0..max. A change reports code 23 with the track's tag.
     */
    public boolean handleSpinnerKey(int id, int eventId, int keyCode, Object param) {
        if (!(eventId == 0 || eventId == 2)) {
            return false;
        }
        int max = getMax(id);
        int current = getCurrent(id);
        int newValue = -1;
        int globalOffset = getOffset(id);
        switch (this.host.getGameAction(keyCode)) {
            case Canvas.UP:
                // UP at 0 and DOWN at max leave newValue -1, so the key is not consumed and
                // handleEvent can move focus instead.
                if (current > 0) {
                    newValue = current - 1;
                    break;
                }
                break;
            // LEFT and RIGHT clamp rather than fail, so they are consumed and report code 23 even
            // when the value was already at the limit.
            case Canvas.LEFT:
                newValue = current - globalOffset;
                if (newValue < 0) {
                    newValue = 0;
                    break;
                }
                break;
            case Canvas.RIGHT:
                newValue = current + globalOffset;
                if (newValue > max) {
                    newValue = max;
                    break;
                }
                break;
            case Canvas.DOWN:
                if (current < max) {
                    newValue = current + 1;
                    break;
                }
                break;
        }
        if (newValue == -1) {
            return false;
        }
        setCurrent(id, newValue);
        onAction(23, this.tags[id], null);
        return true;
    }

    public final int getCurrent(int id) {
        return ((Integer) ((Object[]) this.data[id])[0]).intValue();
    }

    public final int getMax(int id) {
        return ((Integer) ((Object[]) this.data[id])[1]).intValue();
    }

    /**
     * Clamps to 0..max; with a negative max the value still ends at 0.
     */
    public final void setCurrent(int id, int value) {
        int max = getMax(id);
        if (value > max) {
            value = max;
        }
        if (value < 0) {
            value = 0;
        }
        ((Object[]) this.data[id])[0] = new Integer(value);
    }

    /**
     * Does not re-clamp the current value; setCurrent and the key handler apply the new limit only
     * on their next change.
     */
    public final void setMax(int id, int max) {
        ((Object[]) this.data[id])[1] = new Integer(max);
    }

    /**
     * Builds a group holding a scroll track and a list, and returns the group's id. The list
     * stores the track's id, and key events on the focused list move that track. rowHeight must be
     * positive.
     */
    public final int addPagedWidget(int parent, int width, int height, String[] rows, int rowHeight, int alignment, int fontEntry, int paletteEntry, int trackSpriteId, int trackWidth, int topOffset, int middleHeight, int bottomOffset) {
        int root = createRootWidget(parent, width, height);
        int trackId = addTrack(root, -1, trackWidth, height, trackSpriteId, topOffset, middleHeight, bottomOffset, false);
        // No left reference and the group as right reference put the track flush against the
        // group's right edge.
        alignHorizontal(trackId, -1, root, 0, 0, 0, -1);
        // Example: height 100 and rowHeight 20 give 5 visible rows; 12 rows then give max 7 and a
        // page size of 5.
        int visibleRows = height / rowHeight;
        int lastIndex = rows.length - visibleRows;
        if (lastIndex < 0) {
            lastIndex = 0;
        }
        setMax(trackId, lastIndex);
        setOffset(trackId, visibleRows);
        Object[] payload = {rows, new Integer(trackId), new Integer(fontEntry), new Integer(paletteEntry), new Integer(rowHeight), new Integer(alignment)};
        // leave room for the scroll bar only when the rows do not fit
        if (lastIndex != 0) {
            width -= trackWidth;
        }
        // Flags 15 make the list focusable; the track is added first, so it keeps a lower id and
        // paints before the list.
        addWidget(3, root, width, height, 15, payload);
        return root;
    }

    /**
     * Intersects the clip with the list's area and draws up to a page of rows starting at the
     * track's current value, then restores the caller's clip.
     */
    public final void paintPagedList(Graphics g, int id) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(getAbsX(id), getAbsY(id), getWidth(id), getHeight(id));
        Object[] payload = (Object[]) this.data[id];
        String[] substrings = (String[]) payload[0];
        int scrollBarId = ((Integer) payload[1]).intValue();
        int fontEntry = ((Integer) payload[2]).intValue();
        int palIndex = ((Integer) payload[3]).intValue();
        int rowHeight = ((Integer) payload[4]).intValue();
        int align = ((Integer) payload[5]).intValue();
        BitmapFont font = this.host.getFont(fontEntry);
        font.selectPalette(palIndex);
        int scrollOffset = getCurrent(scrollBarId);
        // Capping at the row count lets a short list be centred (bit 32) or bottom-aligned (bit
        // 16) as a block.
        int visibleRows = getHeight(id) / rowHeight;
        if (visibleRows > substrings.length) {
            visibleRows = substrings.length;
        }
        int drawY = getAbsY(id);
        if ((align & 32) != 0) {
            drawY += (getHeight(id) - (rowHeight * visibleRows)) >> 1;
        } else if ((align & 16) != 0) {
            drawY += getHeight(id) - (rowHeight * visibleRows);
        }
        // Anchor values 1, 8, 4 and 16 match the Graphics HCENTER, RIGHT, LEFT and TOP constants;
        // the x point moves to the centre or right edge to suit.
        int anchor = 0;
        int centerX = getAbsX(id);
        if ((align & 4) != 0) {
            anchor = 1;
            centerX += getWidth(id) >> 1;
        } else if ((align & 2) != 0) {
            anchor = 8;
            centerX += getWidth(id);
        } else {
            anchor = 4;
        }
        // Also stops at the end of the array, so a current value near max never reads past the
        // last row.
        for (int i = 0; i < visibleRows && i + scrollOffset < substrings.length; i++) {
            font.drawString(g, substrings[i + scrollOffset], centerX, drawY, anchor | 16);
            drawY += rowHeight;
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Sends the list's keys to its track, found through payload slot 1, so the track changes even
     * though it is not focusable itself.
     */
    public final boolean dispatchSubKey(int id, int eventId, int keyCode, Object param) {
        return handleSpinnerKey(((Integer) ((Object[]) this.data[id])[1]).intValue(), eventId, keyCode, param);
    }

    /**
     * Steps focus forward or back, wrapping at both ends, to the next widget with mask 7. The loop
     * ends because the old focus is normally still eligible. If it is the only one, focus returns
     * to it and no code 38 is reported.
     */
    public final void moveFocus(boolean forward) {
        if (this.focusIndex != -1) {
            int oldFocus = this.focusIndex;
            if (forward) {
                do {
                    this.focusIndex++;
                    if (this.focusIndex >= count) {
                        this.focusIndex = 0;
                    }
                } while ((this.flags[this.focusIndex] & 7) != 7);
            } else {
                do {
                    this.focusIndex--;
                    if (this.focusIndex < 0) {
                        this.focusIndex = count - 1;
                    }
                } while ((this.flags[this.focusIndex] & 7) != 7);
            }
            if (oldFocus != this.focusIndex) {
                onAction(38, 0, null);
            }
        }
    }

    /**
     * Appends a widget, growing every array by 5 slots when full, and returns its id. Position and
     * anchor factors start at 0 and the tag at -1. The first widget with mask 7 takes focus. A
     * non-negative parent must already be a group whose data is an int[], since the child list is
     * copied one element longer.
     */
    public int addWidget(int type, int parent, int w, int h, int widgetFlags, Object param) {
        if (count >= this.types.length) {
            growCapacity(count + 5);
        }
        this.types[count] = type;
        this.posX[count] = 0;
        this.posY[count] = 0;
        this.widths[count] = w;
        this.heights[count] = h;
        this.flags[count] = widgetFlags;
        this.data[count] = param;
        this.parents[count] = parent;
        this.tags[count] = -1;
        this.scaleX[count] = 0;
        this.scaleY[count] = 0;
        if (this.focusIndex == -1 && (widgetFlags & 7) == 7) {
            this.focusIndex = count;
        }
        if (parent != -1) {
            int[] children = (int[]) this.data[parent];
            int[] newChilder = new int[(children.length + 1)];
            System.arraycopy(children, 0, newChilder, 0, children.length);
            newChilder[children.length] = count;
            this.parents[count] = parent;
            this.data[parent] = newChilder;
        }
        count++;
        return count - 1;
    }

    /**
     * Grows every per-widget array to newSize together so ids stay aligned across them; existing
     * values are copied and new slots start zeroed or null.
     */
    private void growCapacity(int newSize) {
        if (newSize > this.types.length) {
            this.types = copyArray(newSize, this.types);
            this.posX = copyArray(newSize, this.posX);
            this.posY = copyArray(newSize, this.posY);
            this.widths = copyArray(newSize, this.widths);
            this.heights = copyArray(newSize, this.heights);
            this.flags = copyArray(newSize, this.flags);
            this.tags = copyArray(newSize, this.tags);
            this.scaleX = copyArray(newSize, this.scaleX);
            this.scaleY = copyArray(newSize, this.scaleY);
            this.parents = copyArray(newSize, this.parents);
            Object[] newPointerArray = new Object[newSize];
            System.arraycopy(this.data, 0, newPointerArray, 0, this.data.length);
            this.data = newPointerArray;
            System.gc();
        }
    }

    /**
     * Returns a zero-filled array of newSize with oldArray copied to its start; newSize must be at
     * least oldArray's length.
     */
    private static int[] copyArray(int newSize, int[] oldArray) {
        int[] newArray = new int[newSize];
        System.arraycopy(oldArray, 0, newArray, 0, oldArray.length);
        return newArray;
    }
}
