/*
 * Keeps a two-ended text selection over the active window's current form, each end a span naming a
 * layout node, a segment offset in it and a caret index. Key, pointer and command input all pass
 * through one state machine in processEvent that places the anchor and then moves the extent or
 * the anchor. After each move rebuildSegments walks the layout between the ends into a segment
 * list and a character count. buildSelectedText reads that list, paint draws the handles and
 * snapshots both ends, and scrollLoop scrolls while the pointer rests in a screen edge strip,
 * coordinated with event handling through wait/notify on this object.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class PredictiveTextController {
    /**
     * The span arrays are created by resetSpans and dropped by clearSelection; an end is unset
     * while slot 0 (its node) is null, which is all isSpanEmpty looks at.
     */
    private Object[] dragA;     // selection anchor
    private Object[] dragB;     // selection extent
    /**
     * paint copies dragA and dragB here before drawing. rebuildSegments skips work while both ends
     * still equal these copies, and collectRects compares them with the live ends to find the area
     * that needs repainting.
     */
    private Object[] snapshotA; // anchor state at the last paint
    private Object[] snapshotB; // extent state at the last paint
    /**
     * Holds segment byte arrays in document order between the two ends. The first and last
     * elements are the segments that hold the ends, which getSegmentBounds, buildSelectedText and
     * buildDisplayRow rely on when they cut partial text.
     */
    private Vector   spans;     // selected segment list
    /**
     * Rebuilt from scratch by rebuildSegments: characters of text segments between the ends, plus
     * one for each line-break segment that addSegment appends.
     */
    private int      charCount; // total selected characters

    /**
     * isActive treats any non-zero value as an active selection, so every public query returns
     * early or null while this is 0.
     */
    private byte    state;               // 0 idle, 1 placing anchor, 2 moving extent, 3 moving anchor
    /**
     * When set as the selection starts, state 1 is entered without placing the anchor at the
     * cursor and only the right soft key is shown. processEvent clears it after each handled
     * event, so it affects only the next one.
     */
    private boolean locked;              // locked flag
    /**
     * The handle and arrow sizes stay at 16 unless image resource 53 loads; hitHandle sizes its
     * touch boxes and spanRect its repaint boxes from them.
     */
    private byte    handleWidth = 16;    // handle glyph width
    private byte    handleHeight = 16;   // handle glyph height
    private byte    arrowWidth = 16;     // arrow glyph width
    private byte    arrowHeight = 16;    // arrow glyph height
    private AppContext app;

    /**
     * Built when the class loads. The constructor reads the active window's current form for
     * scrollStep, so a window with a form must exist before the class is first used.
     */
    private static final PredictiveTextController instance = new PredictiveTextController(); // singleton

    /**
     * onCommand matches these three objects by identity, so the same instances must be the ones
     * handed to the window's soft keys.
     */
    private Command softLeft = new Command(StringTable.get(435), (short) -1);  // toggle select
    private Command softMid = new Command(StringTable.get(436), (short) -1);   // show command menu
    private Command softRight = new Command(StringTable.get(423), (short) -1); // done / cancel selection

    /**
     * Set on pen-down by hitHandle in states 2 and 3; a later drag moves an end only while the
     * matching flag is set, otherwise the drag is reported as unhandled.
     */
    private boolean anchorHeld;  // pointer grabbed the anchor handle
    private boolean extentHeld;  // pointer grabbed the extent handle
    private Menu    cmdMenu;     // command menu

    /**
     * Written by the event path in scrollSpan, cancelScroll and commitText and read by scrollLoop,
     * which blocks in wait while it is false.
     */
    private boolean dragActive;     // edge-scroll requested, worker should keep scrolling
    /**
     * Set by scrollLoop just before it waits and reset only when scrollSpan starts a new worker.
     * Callers may therefore notify when no thread is waiting, which has no effect.
     */
    private boolean workerWaiting;  // autoscroll worker is waiting to be notified
    private Worker  scrollWorker;   // autoscroll thread
    /**
     * processEvent stores each pointer event's position here; scrollLoop then advances dragY by
     * scrollStep per tick, so each autoscroll step continues from where the previous one ended.
     */
    private int     dragX;          // last pointer x of a pointer event
    private int     dragY;          // last pointer y of a pointer event
    private Object[] dragSpan;      // span being dragged (anchor or extent)
    /**
     * Font height plus line gap of the form that was current when the constructor ran; scrollLoop
     * moves the dragged end by this much per tick.
     */
    private int     scrollStep;     // one scroll line

    /**
     * Fixed when the class loads; for a screen 320 pixels high the top and bottom strips are each
     * 64 pixels tall.
     */
    private static final int edgeZone = AppContext.screenHeight / 5; // autoscroll strip height
    /**
     * Only read here, by inTopEdge and inBottomEdge. Nothing in this class assigns them, so the
     * code that delivers pointer events has to keep them current for autoscroll to work.
     */
    public static int pointerX; // last pointer x (pixels)
    public static int pointerY; // last pointer y (pixels)

    /**
     * Stays unlimited until init reads the real limit. stepSpanCursor, rebuildSegments and
     * moveSpan compare the selection size against it.
     */
    private int selMaxChars = Integer.MAX_VALUE; // max characters allowed in selection
    /**
     * Set by rebuildSegments when charCount exceeds selMaxChars. While it is set, refreshSelection
     * hides the middle soft key, moveSpan refuses moves that would grow the selection, and
     * scrollLoop ends.
     */
    private boolean limitNotified;               // selection exceeds selMaxChars
    /**
     * Number of type 30 segments that the last buildSelectedText turned into spaces; getSpaceCount
     * exposes it.
     */
    private int     spaceCount;

    private PredictiveTextController() {
        this.app = AppContext.getInstance();
        Image image;
        // Image resource 53 is the glyph that paint draws on both ends, so the hit boxes and
        // repaint boxes follow its real size.
        if ((image = Resources.getImage(53)) != null) {
            this.handleWidth = (byte) image.getWidth();
            this.handleHeight = (byte) image.getHeight();
        }
        final Image image2;
        if ((image2 = Resources.getImage(53)) != null) {
            this.arrowWidth = (byte) image2.getWidth();
            this.arrowHeight = (byte) image2.getHeight();
        }
        // Command menu that flushSelection opens on a non-empty selection.
        this.cmdMenu = new Menu(4, 1, this.app);
        this.cmdMenu.addItem(StringTable.get(376), (byte) 94, null);
        this.cmdMenu.addItem(StringTable.get(125), (byte) 96, null);
        this.cmdMenu.addItem(StringTable.get(351), (byte) 5, null);
        this.cmdMenu.addItem(StringTable.get(529), (byte) -15, null);
        this.cmdMenu.addItem(StringTable.get(413), (byte) 63, null);
        final Form form;
        // Reads the form once at construction, so later forms with a different font or line gap
        // still scroll by this value.
        this.scrollStep = StringUtil.fontHeight((form = this.app.activeWindow().currentForm()).fontFace) + form.lineGap;
    }

    // (re)init spans and segment list for a new drag or after reset
    private void resetSpans() {
        // On first use the span arrays are allocated; later calls only null the node slots and
        // keep the arrays. Identity checks such as span == this.dragA in other methods therefore
        // stay valid across restarts.
        if (this.dragA == null) {
            this.dragA = newSpan();
            this.snapshotA = copySpan(this.dragA);
        } else {
            this.dragA[0] = null;
            this.snapshotA[0] = null;
        }
        if (this.dragB == null) {
            this.dragB = newSpan();
            // snapshotB is null on this path; the getters map a null array to a null node and -1
            // indices, so the copy is an empty span just like snapshotA's.
            this.snapshotB = copySpan(this.snapshotB);
        } else {
            this.dragB[0] = null;
            this.snapshotB[0] = null;
        }
        // The list is created lazily because clearSelection sets it to null.
        if (this.spans == null) {
            this.spans = new Vector();
        }
        this.spans.removeAllElements();
        this.charCount = 0;
    }

    // mark state idle, clear spans and segment list
    private void clearSelection() {
        // Unlike resetSpans this releases the span arrays and the list, so the next selection must
        // go through resetSpans first, as state 0 in processEvent and extractText both do.
        this.state = 0;
        clearSpan(this.dragA);
        clearSpan(this.dragB);
        clearSpan(this.snapshotA);
        clearSpan(this.snapshotB);
        this.dragA = (this.dragB = null);
        this.snapshotA = (this.snapshotB = null);
        if (this.spans != null) {
            this.spans.removeAllElements();
            this.spans = null;
        }
        this.charCount = 0;
    }

    /**
     * Nulling slot 1 as well makes getSpanStart and getSpanEnd return -1 for the cleared span
     * instead of the old indices.
     */
    private static void clearSpan(Object[] array) {
        if (array != null) {
            array[0] = null;
            array[1] = null;
        }
    }

    // [x, y, height] of the span's end position
    private static int[] measureSpan(final Object[] array, final Form form) {
        int[] result = null;
        // The caret sits after the character at spanEnd; -1 puts it before the first character.
        // The result is null when the node has no segment at spanStart.
        final LayoutNode spanSegment = getSpanSegment(array);
        final int spanStart = getSpanStart(array);
        final int spanEnd = getSpanEnd(array);
        byte[] bytes = Form.nodeBytes(spanSegment, spanStart);
        final int[] position = new int[2];
        if (bytes != null) {
            result = new int[3];
            int x;
            // Text segment: find the wrapped line that holds spanEnd. Each line record stores at
            // byte 9 the index where the line ends, exclusive. With line ends 10 and 25 and
            // spanEnd 12, the first line is skipped (lineStart becomes 10) and the second is
            // chosen, so the caret x is that line's x plus the width of characters 10 to 12.
            if (bytes[0] == 0) {
                byte[][] lines = null;
                int index;
                if (form != null && (index = LayoutNode.getField(bytes, Form.TEXT_FIELDS, 1)) != -1) {
                    lines = (byte[][]) form.segmentTable.elementAt(index);
                }
                final char[] text = LayoutNode.getText(bytes, form);
                final int getOffset = LayoutNode.getFontOf(bytes, form);
                int lineStart = 0;
                if (lines != null) {
                    for (int i = 0; i < lines.length; ++i) {
                        final int lineEnd = Form.readShort(lines[i], 9);
                        // spanEnd -1 stops at the first line and measures zero characters, which
                        // puts the caret at the line's left edge.
                        if (spanEnd == -1 || (spanEnd >= lineStart && spanEnd < lineEnd)) {
                            bytes = lines[i];
                            break;
                        }
                        lineStart = lineEnd;
                    }
                }
                final int width = StringUtil.charsWidth(getOffset, text, lineStart, spanEnd - lineStart + 1);
                form.readPosition(spanSegment, bytes, position);
                x = position[0] + width;
            } else {
                form.readPosition(spanSegment, bytes, position);
                // Non-text segment: -1 means its left edge; any other index places the caret at
                // the left edge plus the packed value at byte 5.
                x = (spanEnd == -1) ? position[0] : (position[0] + LayoutNode.getPackedLeft(bytes, 5));
            }
            result[2] = LayoutNode.getPackedValueLow(bytes, 5);
            result[0] = x;
            result[1] = position[1];
            // A segment at least as tall as the view gets a caret only 20 pixels high at its
            // bottom. For example top 100 and height 500 in a 400 pixel view gives y 580 and
            // height 20, so handles and scrolling stay usable.
            if (result[2] >= form.viewHeight) {
                result[1] += result[2] - 20;
                result[2] = 20;
            }
        }
        return result;
    }

    // allocate new span [node, [offset, end]] with offset/end = -1
    private static Object[] newSpan() {
        return new Object[] { null, new int[] { -1, -1 } };
    }

    /**
     * The copy has its own node slot and index array, so moving it never changes the source span.
     */
    private static Object[] copySpan(final Object[] array) {
        final Object[] copy;
        assignSpan(copy = newSpan(), array);
        return copy;
    }

    /**
     * Writes into the existing arrays of the target instead of replacing them, so the target keeps
     * its identity; the source may be null, which empties the target.
     */
    private static void assignSpan(final Object[] array, final Object[] array2) {
        setSpan(array, getSpanSegment(array2), getSpanStart(array2), getSpanEnd(array2));
    }

    private static void setSpan(final Object[] array, final LayoutNode node, final int n, final int n2) {
        array[0] = node;
        setSpanStart(array, n);
        setSpanEnd(array, n2);
    }

    private static void setSpanStart(final Object[] array, final int n) {
        ((int[]) array[1])[0] = n;
    }

    private static void setSpanEnd(final Object[] array, final int n) {
        ((int[]) array[1])[1] = n;
    }

    /**
     * Ends the selection completely: state back to 0, the window's commands and soft keys
     * restored, handle grabs and the lock flag cleared, then a repaint.
     */
    private void resetAll() {
        clearSelection();
        this.app.activeWindow().setCommand(this.app.blankCmd);
        this.app.activeWindow().setSoftKeys(this.app.clearCmd, null);
        this.anchorHeld = false;
        this.extentHeld = false;
        this.locked = false;
        this.app.repaint();
    }

    // pointer-event adapter: delegates to the unified state machine
    private boolean handleEvent(final int pointerType, final int x, final int y, final int lastY) {
        return processEvent(-1, 0, pointerType, x, y, lastY, -1);
    }

    // key-event adapter: delegates to the unified state machine
    private void dispatchKey(final int kind, final int key, final int command) {
        processEvent(kind, key, -1, 0, 0, 0, command);
    }

    /**
     * kind is 1 for key events and -1 otherwise; pointerType is 2 for pen-down and 3 for drag;
     * command 0 starts a selection, 1 cancels it and -1 means none. The method returns false when
     * there is no form, or when a drag in state 2 or 3 holds no handle, so the caller can treat
     * that drag as plain scrolling.
     */
    private boolean processEvent(final int kind, final int key, final int pointerType, final int x, final int y, final int lastY, final int command) {
        // The eight step codes split as follows in stepSpanCursor: 1 and 50 move up a line, 6 and
        // 56 down a line, 2 and 52 one position back, 5 and 54 one position forward.
        final boolean stepKey = kind == 1 && (key == 1 || key == 2 || key == 6 || key == 5 || key == 50 || key == 52 || key == 56 || key == 54);
        final boolean selectKey = kind == 1 && (key == 53 || key == 8);
        final boolean isKey = kind == 1;
        final boolean isPointer = pointerType == 2 || pointerType == 3 || pointerType == 4;
        final Window window;
        final Form form;
        // Without an active window and form the event is dropped and nothing changes, including
        // editCount.
        if ((window = this.app.activeWindow()) != null && (form = window.currentForm()) != null) {
            boolean handled = true;
            if (isPointer) {
                this.dragX = x;
                this.dragY = y;
            }
            try {
                // Cancel works in every state, before the state switch is consulted.
                if (command == 1) {
                    this.resetAll();
                } else {
                    switch (this.state) {
                        case 0:
                            // State 0 reacts only to command 0, which init sends; keys and pointer
                            // events are ignored until then.
                            if (command == 0) {
                                this.resetSpans();
                                this.state = 1;
                                if (this.locked) {
                                    this.postCommand(null, this.softRight);
                                    break;
                                }
                                this.findWordAtCursor(form);
                                this.postCommand(this.softLeft, this.softRight);
                            }
                            break;
                        case 1:
                            // If the anchor is still unset, because the start was locked or a
                            // pen-down cleared it, the first key press places it at the cursor
                            // before the key itself is handled.
                            if (isKey) {
                                if (isSpanEmpty(this.dragA)) {
                                    this.findWordAtCursor(form);
                                    this.postCommand(this.softLeft, this.softRight);
                                }
                                // The select key fixes the anchor and starts the extent at the
                                // same spot, so the selection begins empty and grows as the extent
                                // moves.
                                if (selectKey) {
                                    this.state = 2;
                                    this.postCommand(null, this.softRight);
                                    assignSpan(this.dragB, this.dragA);
                                    break;
                                }
                                if (stepKey) {
                                    this.stepSpanCursor(form, this.dragA, key);
                                }
                                break;
                            }
                            if (isPointer) {
                                switch (pointerType) {
                                    case 2:
                                        // Pen-down away from the anchor handle unsets the anchor,
                                        // so the next drag can drop it somewhere else.
                                        if (!isSpanEmpty(this.dragA) && !this.hitHandle(this.dragA, form, x, y)) {
                                            this.dragA[0] = null;
                                            this.postCommand(null, this.softRight);
                                        }
                                        break;
                                    case 3:
                                        // One drag gesture both places the anchor nearest the
                                        // pointer, if none is set yet, and switches to moving the
                                        // extent from there, marking it held so later drag events
                                        // move it.
                                        if (isSpanEmpty(this.dragA)) {
                                            this.selectAt(form, x, y);
                                        }
                                        if (!isSpanEmpty(this.dragA)) {
                                            assignSpan(this.dragB, this.dragA);
                                            this.extentHeld = true;
                                            this.state = 2;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        case 2:
                            if (isKey) {
                                if (selectKey) {
                                    // In states 2 and 3 the select key opens the command menu; the
                                    // state stays unchanged, so the selection stays active behind
                                    // the menu.
                                    this.flushSelection();
                                    break;
                                }
                                if (stepKey) {
                                    this.stepSpanCursor(form, this.dragB, key);
                                    // After each step the segment list and soft keys are rebuilt;
                                    // this happens before the next paint, so rebuildSegments
                                    // compares against the snapshots from the previous paint.
                                    this.refreshSelection(form);
                                }
                                break;
                            }
                            if (isPointer) {
                                switch (pointerType) {
                                    case 2:
                                        // The anchor handle is tested first, so where both handles
                                        // overlap the anchor wins and the controller switches to
                                        // state 3.
                                        if (this.anchorHeld = this.hitHandle(this.dragA, form, x, y)) {
                                            this.state = 3;
                                            break;
                                        }
                                        this.extentHeld = this.hitHandle(this.dragB, form, x, y);
                                        break;
                                    case 3:
                                        if (this.extentHeld) {
                                            this.scrollSpan(this.dragB, form, x, y, lastY);
                                            break;
                                        }
                                        handled = false;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        case 3:
                            if (isKey) {
                                if (selectKey) {
                                    this.flushSelection();
                                    break;
                                }
                                if (stepKey) {
                                    this.stepSpanCursor(form, this.dragA, key);
                                    this.refreshSelection(form);
                                }
                                break;
                            }
                            if (isPointer) {
                                switch (pointerType) {
                                    case 2:
                                        // Mirror of state 2: the extent handle is tested first
                                        // here, so switching back to state 2 wins when both
                                        // handles overlap.
                                        if (this.extentHeld = this.hitHandle(this.dragB, form, x, y)) {
                                            this.state = 2;
                                            break;
                                        }
                                        this.anchorHeld = this.hitHandle(this.dragA, form, x, y);
                                        break;
                                    case 3:
                                        if (this.anchorHeld) {
                                            this.scrollSpan(this.dragA, form, x, y, lastY);
                                            break;
                                        }
                                        handled = false;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            } catch (Exception ex) {
                // Any exception inside the state machine ends the selection through resetAll
                // instead of leaving it half updated; the method still returns true unless a drag
                // was already marked unhandled.
                this.resetAll();
            }
            // Runs after every event that reaches a form, including ignored ones, so the lock
            // never outlives one event and editCount rises each time.
            this.locked = false;
            ++form.editCount;
            this.app.notifyKey(44);
            return handled;
        }
        return false;
    }

    private void findWordAtCursor(final Form form) {
        // Tries three places in turn: the form's cursor if its first line is visible, the last
        // touch point if the cursor has no line, and the first span inside the view.
        final Vector lineSegments = form.lineSegments(form.cursorNode, form.cursorOffset, 1);
        boolean found = false;
        final int[] view = {form.viewX, form.viewY, form.viewWidth, form.viewHeight};
        search: {
            if (lineSegments != null && lineSegments.size() > 0) {
                final byte[] line = (byte[]) lineSegments.elementAt(0);
                final int[] position = new int[2];
                form.readPosition(form.cursorNode, line, position);
                if (StringUtil.overlaps(position[0], position[1], view[0], view[1], view[2], view[3])) {
                    final byte[] bytes = Form.nodeBytes(form.cursorNode, form.cursorOffset);
                    int offset = form.cursorOffset;
                    // For a type 14 segment the offset advances over following segments while
                    // their type bit is set in the mask constant. Reaching a type 15 segment first
                    // abandons cursor placement and falls back to the region search.
                    if (bytes[0] == 14) {
                        byte[] next;
                        long mask;
                        do {
                            if ((next = Form.nodeBytes(form.cursorNode, ++offset))[0] == 15) {
                                break search;
                            }
                        } while (((mask = 1L << next[0]) & ~0x9ffffcefddd06L) != mask);
                        setSpan(this.dragA, form.cursorNode, offset, -1);
                        found = true;
                    } else {
                        setSpan(this.dragA, form.cursorNode, offset, -1);
                        found = true;
                    }
                }
            } else if (form.hasTouch() && StringUtil.overlaps(form.touchX, form.touchY, view[0], view[1], view[2], view[3])) {
                found = this.selectAt(form, form.touchX, form.touchY);
            }
        }
        if (!found) {
            // The fallback region drops the top eighth of the view but keeps the bottom edge; for
            // a view at y 0 with height 400 it covers y 50 to 400.
            view[1] += form.viewHeight >> 3;
            view[3] -= form.viewHeight >> 3;
            final Object[] spanAtRegion;
            if (!isSpanEmpty(spanAtRegion = spanAtRegion(form, view, 1))) {
                assignSpan(this.dragA, spanAtRegion);
                found = true;
            }
        }
        if (found) {
            this.scrollIntoView(form, this.dragA);
        }
    }

    // first (direction 1) or last (direction -1) span inside the region
    private static Object[] spanAtRegion(final Form form, final int[] region, final int direction) {
        final LayoutNode[] nodes = new LayoutNode[1];
        final int[] offsets = new int[1];
        final int[] position = new int[2];
        nodes[0] = form.rootNode;
        offsets[0] = -1;
        // findNext advances the node and offset held in the one-element arrays, starting before
        // the first child of the root, and returns null when no further matching segment
        // intersects the region.
        while (form.finder.findNext(form.rootNode, -2814748944882951L, region, nodes, offsets, direction) != null) {
            final Vector lineSegments;
            if ((lineSegments = form.lineSegments(nodes[0], offsets[0], 1)) != null) {
                final int size = lineSegments.size();
                final boolean backward = direction == -1;
                for (int i = 0; i < size; ++i) {
                    final byte[] line = (byte[]) lineSegments.elementAt(backward ? (size - 1 - i) : i);
                    form.readPosition(nodes[0], line, position);
                    final int height = LayoutNode.getPackedValueLow(line, 5);
                    // Going backward a line counts when its bottom-left corner is in the region;
                    // going forward when its top-left corner is, or when the line reaches the
                    // region's bottom, so a tall line that crosses the whole region is still
                    // found.
                    if (backward ? StringUtil.overlaps(position[0], position[1] + height, region[0], region[1], region[2], region[3])
                            : StringUtil.overlaps(position[0], position[1], region[0], region[1], region[2], region[3]) || position[1] + height >= region[1] + region[3]) {
                        // A backward match ends after the last character: the last text index, or
                        // one before the line end for type 120 lines. A forward match starts at
                        // -1, or for a type 120 line following another at the previous line's end
                        // index.
                        int end = backward ? 0 : -1;
                        if (backward) {
                            if (line[0] == 0) {
                                end = LayoutNode.getText(line, form).length - 1;
                            } else if (line[0] == 120) {
                                end = Form.readShort(line, 9) - 1;
                            }
                        } else {
                            final byte[] previous;
                            if (line[0] == 120 && i != 0 && (previous = (byte[]) lineSegments.elementAt(i - 1))[0] == 120) {
                                end = Form.readShort(previous, 9);
                            }
                        }
                        final Object[] span;
                        setSpan(span = newSpan(), nodes[0], offsets[0], end);
                        return span;
                    }
                }
            }
        }
        return null;
    }

    // move a span end one step for the given key
    private void stepSpanCursor(final Form form, final Object[] span, final int key) {
        if (isSpanEmpty(span)) {
            return;
        }
        final int direction;
        // Codes 1, 2, 50 and 52 move backward; 1, 50, 6 and 56 also move vertically. Horizontal
        // keys stop after one position, while vertical keys walk position by position until the
        // caret reaches the next line and roughly the same x.
        final boolean backward = (direction = ((key != 1 && key != 2 && key != 50 && key != 52) ? 1 : -1)) == -1;
        final boolean vertical = key == 1 || key == 50 || key == 6 || key == 56;
        final byte[] bytes = Form.nodeBytes(getSpanSegment(span), getSpanStart(span));
        byte[] firstSegment = null;
        boolean limitHit = false;
        int count = this.charCount;
        final Object[] other;
        if (span == this.dragA) {
            other = this.dragB;
        } else {
            other = this.dragA;
        }
        if (this.spans.size() != 0) {
            firstSegment = (byte[]) this.spans.firstElement();
        }
        final Object[] firstSpan;
        // Works out which end owns the first listed segment, so a move of that end backward, or of
        // the other end forward, counts as growing the selection.
        if (bytes == firstSegment) {
            firstSpan = span;
        } else {
            firstSpan = other;
        }
        // The search runs on copies: result holds the last accepted position and probe the one
        // being tried, and the real span is only updated at the end.
        final Object[] result = copySpan(span);
        final Object[] probe = copySpan(span);
        final LayoutNode node = getSpanSegment(result);
        final int offset = getSpanStart(result);
        final int end = getSpanEnd(result);
        int[] origin = null;
        int[] best = null;
        boolean lineChanged = false;
        if (vertical) {
            // For vertical moves origin holds the caret rectangle before the move; best becomes
            // the first caret rectangle found on a different line.
            best = origin = measureSpan(result, form);
        }
        final LayoutNode[] nodes = new LayoutNode[1];
        final int[] offsets = new int[1];
        byte[] current = Form.nodeBytes(node, offset);
        nodes[0] = node;
        offsets[0] = offset;
        int index = end;
        boolean enteredNode = false;
        while (true) {
            int length = 1;
            final boolean isText = current[0] == 0;
            char[] text = null;
            if (isText) {
                length = (text = LayoutNode.getText(current, form)).length;
            }
            while (true) {
                done: {
                    nextNode: {
                        final boolean moved;
                        // Entering a new segment positions the index at its start (-1) when moving
                        // forward, or at its last character (text) or 0 when moving backward. This
                        // is not counted as a move.
                        if (enteredNode) {
                            index = backward ? (isText ? text.length - 1 : 0) : -1;
                            enteredNode = false;
                            moved = false;
                        } else if (backward && index >= 0) {
                            --index;
                            moved = true;
                        } else {
                            // Past the first or last index of the segment the loop breaks to
                            // nextNode, which fetches the adjacent segment in the same direction.
                            if (backward || index >= length - 1) {
                                break nextNode;
                            }
                            ++index;
                            moved = true;
                        }
                        setSpan(probe, nodes[0], offsets[0], index);
                        // When both ends are in the same segment the count becomes the index
                        // distance, and the move is refused only if that grows past the limit.
                        // Across segments each move away from the other end adds one and each move
                        // toward it subtracts one.
                        if (!isSpanEmpty(this.dragA) && !isSpanEmpty(this.dragB) && !isSameSpan(other, probe)) {
                            if (isSameSegment(other, probe)) {
                                if ((count = Math.abs(getSpanEnd(other) - getSpanEnd(probe))) > this.selMaxChars && count > this.charCount) {
                                    limitHit = true;
                                    break nextNode;
                                }
                            } else if (moved) {
                                if ((span == firstSpan) == backward) {
                                    ++count;
                                    if (count > this.selMaxChars) {
                                        limitHit = true;
                                        break nextNode;
                                    }
                                } else {
                                    --count;
                                }
                            }
                        }
                        if (vertical && !backward && lineChanged && isBefore(best, measureSpan(probe, form))) {
                            break done; // past the next line, which ends left of the caret: stay at its end
                        }
                        setSpan(result, nodes[0], offsets[0], index);
                        // Backward: walk until the caret lands on a line above origin, then keep
                        // going while x stays right of the origin x and the caret remains on that
                        // line. Forward: walk to the next line, then keep going while x is left of
                        // the origin x. With origin x 40, going down stops at the first caret on
                        // the next line with x of at least 40.
                        if (vertical) {
                            final int[] measured = measureSpan(result, form);
                            if (backward) {
                                if (lineChanged) {
                                    if (measured[0] > origin[0] && !isBefore(measured, best)) {
                                        continue;
                                    }
                                    break done;
                                }
                                if (lineChanged = isBefore(measured, origin)) {
                                    best = measured;
                                }
                                continue;
                            }
                            if (!lineChanged) {
                                if (lineChanged = isBefore(origin, measured)) {
                                    best = measured;
                                }
                                continue;
                            }
                            if (measured[0] < origin[0] && !isBefore(best, measured)) {
                                continue;
                            }
                        }
                        break done;
                    }
                    // When a move hits the limit no further segment is fetched; when findNext
                    // finds none, the end stays at the last accepted position.
                    if (!limitHit) {
                        enteredNode = true;
                        if ((current = form.finder.findNext(form.rootNode, -2814748944882951L, null, nodes, offsets, direction)) != null) {
                            break;
                        }
                    }
                }
                // The view scrolls before the span is committed, so the caret the user sees is the
                // one that was stored.
                this.scrollIntoView(form, result);
                assignSpan(span, result);
                if (limitHit) {
                    AppContext.getInstance().showToast(StringTable.get(499));
                }
                return;
            }
        }
    }

    // scroll the form so that the span is inside the view
    private boolean scrollIntoView(final Form form, final Object[] span) {
        boolean scrolled = false;
        // The margin is an eighth of the view height. With view top 1000, height 400 and margin
        // 50, a caret at y 1020 gives -30 and scrolls up by 30; a caret whose bottom passes 1350
        // scrolls down by the overshoot.
        final int[] rect = measureSpan(span, form);
        final int margin = form.viewHeight >> 3;
        final int above;
        if ((above = rect[1] - (form.viewY + margin)) < 0) {
            scrolled = form.scroll(0, above);
        } else {
            final int below;
            if ((below = rect[1] + rect[2] - (form.viewY + form.viewHeight - margin)) > 0) {
                scrolled = form.scroll(0, below);
            }
        }
        if (scrolled) {
            // A repaint is only requested when form.scroll reports that the view moved.
            this.app.requestRepaint(2);
        }
        return scrolled;
    }

    // true if `rect` ends above the top of `other`
    private static boolean isBefore(final int[] rect, final int[] other) {
        // A rectangle whose bottom exactly touches the other's top also counts as before.
        if (rect[1] + rect[2] <= other[1]) {
            return true;
        }
        return false;
    }

    /**
     * Reading-order test on caret positions: true when the first caret is on a higher line, or on
     * the same y further left; false if either end is unset.
     */
    private static boolean isSpanLeftOf(final Form form, final Object[] array, final Object[] array2) {
        if (!isSpanEmpty(array) && !isSpanEmpty(array2)) {
            final int[] measureSpan = measureSpan(array, form);
            final int[] measureSpan2 = measureSpan(array2, form);
            if ((measureSpan[1] == measureSpan2[1] && measureSpan[0] < measureSpan2[0]) || measureSpan[1] < measureSpan2[1]) {
                return true;
            }
            return false;
        }
        return false;
    }

    private void postCommand(final Command command, final Command command2) {
        this.app.activeWindow().setSoftKeys(command, command2);
    }

    private void refreshSelection(final Form form) {
        this.rebuildSegments(form);
        // The middle command appears only when at least one character is selected and the size
        // limit is not exceeded.
        this.postCommand(this.charCount != 0 && !this.limitNotified ? this.softMid : null, this.softRight);
    }

    private void rebuildSegments(final Form form) {
        if (!isSpanEmpty(this.dragA) && !isSpanEmpty(this.dragB)) {
            // Nothing is rebuilt while both ends still equal the snapshots from the last paint, so
            // repeated calls between two paints do no work.
            if (isSameSpan(this.dragA, this.snapshotA) && isSameSpan(this.dragB, this.snapshotB)) {
                return;
            }
            this.spans.removeAllElements();
            this.charCount = 0;
            // Both ends in one segment: a text segment contributes the index distance, so ends 3
            // and 7 give 4 characters (indices 4 to 7). A non-text segment is listed with no
            // count.
            if (isSameSegment(this.dragA, this.dragB)) {
                final byte[] nodeBytes;
                if ((nodeBytes = Form.nodeBytes(getSpanSegment(this.dragA), getSpanStart(this.dragA)))[0] == 0) {
                    this.charCount += Math.abs(getSpanEnd(this.dragA) - getSpanEnd(this.dragB));
                }
                this.spans.addElement(nodeBytes);
            } else {
                final LayoutNode[] nodes = new LayoutNode[1];
                final int[] offsets = new int[1];
                boolean started = false;
                boolean fromAnchor = false;
                nodes[0] = form.rootNode;
                offsets[0] = -1;
                // The walk starts in document order with a mask of the two end segment types plus
                // type 0. It begins collecting at whichever end comes first, records whether that
                // was the anchor, widens the mask once started, and stops at the other end.
                long mask = 1L << spanType(this.dragA) | 1L << spanType(this.dragB) | 1L;
                boolean finished = false;
                LayoutNode lastNode = null;
                byte[] bytes;
                do {
                    if ((bytes = form.finder.findNext(form.rootNode, mask, null, nodes, offsets, 1)) != null) {
                        boolean atEdge;
                        if (started) {
                            if (atEdge = isSpanAt(fromAnchor ? this.dragB : this.dragA, nodes[0], offsets[0])) {
                                finished = true;
                            }
                        } else {
                            if (atEdge = isSpanAt(this.dragA, nodes[0], offsets[0])) {
                                started = true;
                                fromAnchor = true;
                            } else if (atEdge = isSpanAt(this.dragB, nodes[0], offsets[0])) {
                                started = true;
                            }
                            if (started) {
                                if (lastNode == null) {
                                    lastNode = nodes[0];
                                }
                                mask |= 0x40381006L;
                            }
                        }
                        if (started) {
                            switch (bytes[0]) {
                                case 0: {
                                    // Before a text segment in a new node, addSegment is offered
                                    // the previous node's data so that a line-break type node adds
                                    // one separator. A type 21 node only does this when it is its
                                    // parent's last child.
                                    if (lastNode != nodes[0] && (lastNode.data[0] != 21
                                            || lastNode.data[0] == 21 && lastNode.parent != null && lastNode.parent.indexOfChild(lastNode) == lastNode.parent.childCount - 1)) {
                                        this.addSegment(lastNode.data);
                                    }
                                    lastNode = nodes[0];
                                    final int length = LayoutNode.getText(bytes, form).length;
                                    int n;
                                    // Text at the edges is partly counted: the first edge counts
                                    // the characters after its caret, the last one counts up to
                                    // and including its caret. A length 10 segment starting at
                                    // index 6 adds 3; one ending at index 4 adds 5.
                                    if (atEdge) {
                                        if (finished) {
                                            n = getSpanEnd(fromAnchor ? this.dragB : this.dragA) + 1;
                                        } else {
                                            n = length - 1 - getSpanEnd(fromAnchor ? this.dragA : this.dragB);
                                        }
                                    } else {
                                        n = length;
                                    }
                                    this.charCount += n;
                                    this.spans.addElement(bytes);
                                    break;
                                }
                                case 1:
                                case 19:
                                case 20:
                                case 21:
                                    // Container types 1, 19, 20 and 21 are entered: the walk moves
                                    // into the child at the current offset and restarts before its
                                    // first child. Types other than 21 also add a separator.
                                    nodes[0] = (LayoutNode) nodes[0].children[offsets[0]];
                                    offsets[0] = -1;
                                    if (bytes[0] != 21) {
                                        this.addSegment(bytes);
                                    }
                                    break;
                                case 2:
                                case 12:
                                    this.addSegment(bytes);
                                    break;
                                default:
                                    // Other segment types are listed so that text building and
                                    // painting see them, but they add no characters.
                                    this.spans.addElement(bytes);
                                    break;
                            }
                        }
                        if (finished) {
                            break;
                        }
                    }
                } while (bytes != null);
            }
            // Past the limit the new list and count are kept, but the flag is raised and a message
            // shown instead of repainting.
            if (this.charCount > this.selMaxChars) {
                this.limitNotified = true;
                AppContext.getInstance().showToast(StringTable.get(499));
                return;
            }
            this.limitNotified = false;
            AppContext.getInstance().repaint();
        }
    }

    // append a line-break segment unless the last segment already is one
    private void addSegment(byte[] segment) {
        // Only segments of the break types are added, each counted as one character. A break is
        // never added twice in a row, whether it is the same array or two different break
        // segments.
        if (segment[0] != 2 && segment[0] != 1 && segment[0] != 12 && segment[0] != 20 && segment[0] != 19 && segment[0] != 21) {
            return;
        }
        if (this.spans.size() == 0) {
            this.charCount++;
            this.spans.addElement(segment);
            return;
        }
        final byte[] last = (byte[]) this.spans.lastElement();
        if (segment == last || last[0] == 2 || last[0] == 1 || last[0] == 12 || last[0] == 20 || last[0] == 19 || last[0] == 21) {
            return;
        }
        this.charCount++;
        this.spans.addElement(segment);
    }

    /**
     * Compares node identity and segment offset only, not the caret index.
     */
    private static boolean isSpanAt(final Object[] span, final LayoutNode node, final int offset) {
        boolean b = true;
        if (getSpanSegment(span) != node || getSpanStart(span) != offset) {
            b = false;
        }
        return b;
    }

    /**
     * Identity comparison with the byte array the layout holds for the span's segment.
     */
    private static boolean isSpanOf(final Object[] span, final byte[] segment) {
        return Form.nodeBytes(getSpanSegment(span), getSpanStart(span)) == segment;
    }

    /**
     * True when both spans point at the same segment, whatever their caret indices are.
     */
    private static boolean isSameSegment(final Object[] span, final Object[] other) {
        boolean b = true;
        if (getSpanSegment(span) != getSpanSegment(other) || getSpanStart(span) != getSpanStart(other)) {
            b = false;
        }
        return b;
    }

    private static boolean isSpanEmpty(final Object[] span) {
        if (getSpanSegment(span) == null) {
            return true;
        }
        return false;
    }

    // place the anchor at the span nearest to (x, y)
    private boolean selectAt(final Form form, final int x, final int y) {
        final Object[] spanAt;
        if (!isSpanEmpty(spanAt = findSpanAt(form, x, y))) {
            assignSpan(this.dragA, spanAt);
            return true;
        }
        return false;
    }

    private void moveSpan(final Form form, final Object[] span, final int x, final int y, final int lastY) {
        try {
            final Object[] target = findSpanAt(form, x, y);
            Object[] other = null;
            // At the limit only shrinking moves are allowed. Within one segment the end may not
            // move further away from the other end. Across segments the first-segment end may not
            // move earlier and the last-segment end may not move later; any other move lifts the
            // flag.
            if (this.limitNotified && (this.state == 2 || this.state == 3) && this.spans.size() != 0) {
                final byte[] bytes = Form.nodeBytes(getSpanSegment(span), getSpanStart(span));
                final byte[] first = (byte[]) this.spans.firstElement();
                final byte[] last = (byte[]) this.spans.lastElement();
                if (isSameSegment(span, target)) {
                    if (span == this.dragB) {
                        other = this.dragA;
                    } else if (span == this.dragA) {
                        other = this.dragB;
                    }
                    // When the other end has the lower index, the moving end lies to its right, so
                    // a target further right would grow the selection.
                    if (getSpanEnd(other) < getSpanEnd(span)) {
                        if (isSpanLeftOf(form, span, target)) {
                            AppContext.getInstance().showToast(StringTable.get(499));
                            return;
                        }
                    } else if (isSpanLeftOf(form, target, span)) {
                        AppContext.getInstance().showToast(StringTable.get(499));
                        return;
                    }
                } else {
                    if (bytes == first && isSpanLeftOf(form, target, span)) {
                        AppContext.getInstance().showToast(StringTable.get(499));
                        return;
                    }
                    if (bytes == last && isSpanLeftOf(form, span, target)) {
                        AppContext.getInstance().showToast(StringTable.get(499));
                        return;
                    }
                    this.limitNotified = false;
                }
            }
            // No text under the pointer: the drag scrolls the form by the pointer movement and any
            // pending autoscroll request is dropped.
            if (isSpanEmpty(target)) {
                form.scroll(0, y - lastY);
                this.dragActive = false;
                return;
            }
            if (isSameSpan(span, target)) {
                // The caret did not change: inside a segment at least as tall as the view, the
                // form scrolls an eighth of the view in the drag direction so the user can move
                // past it.
                if (LayoutNode.getPackedValueLow(Form.nodeBytes(getSpanSegment(span), getSpanStart(span)), 5) >= form.viewHeight) {
                    form.scroll(0, y - lastY < 0 ? -(form.viewHeight >>> 3) : form.viewHeight >>> 3);
                }
                return;
            }
            this.scrollIntoView(form, target);
            assignSpan(span, target);
        } catch (Exception ex) {
            return;
        }
    }

    // span whose end lies closest to (x, y) on the line at y
    private static Object[] findSpanAt(final Form form, final int x, final int y) {
        final LayoutNode[] nodes = new LayoutNode[1];
        final int[] offsets = new int[1];
        nodes[0] = form.rootNode;
        offsets[0] = -1;
        // The search region is a strip 3 pixels high at the pointer y across the full view width.
        final int[] array3 = {
                0,
                y,
                form.viewWidth,
                3
        };
        Object[] probe = null;
        Object[] best = null;
        int bestDistance = Integer.MAX_VALUE;
        byte[] bytes;
        do {
            if ((bytes = form.finder.findNext(form.rootNode, -2814748944882951L, array3, nodes, offsets, 1)) != null) {
                if (probe == null) {
                    setSpan(best = newSpan(), nodes[0], offsets[0], -1);
                    probe = newSpan();
                }
                probe[0] = nodes[0];
                setSpanStart(probe, offsets[0]);
                int length = 0;
                if (bytes[0] == 0) {
                    length = LayoutNode.getText(bytes, form).length - 1;
                }
                // Every caret index of each matching segment is measured, from -1 to the last
                // character, and the one closest to the pointer by squared distance wins. A caret
                // at (30, 100) and a pointer at (33, 104) give 9 + 16 = 25. The result is null
                // when no segment meets the strip.
                for (int i = -1; i <= length; ++i) {
                    setSpanEnd(probe, i);
                    final int[] spanRect;
                    final int distance;
                    if ((distance = Math.abs(((spanRect = measureSpan(probe, form))[0] - x) * (spanRect[0] - x) + (spanRect[1] - y) * (spanRect[1] - y))) < bestDistance) {
                        bestDistance = distance;
                        assignSpan(best, probe);
                    }
                }
            }
        } while (bytes != null);
        return best;
    }

    // hit-test the handle drawn for the given span
    private boolean hitHandle(final Object[] span, final Form form, final int x, final int y) {
        final int[] spanPos = measureSpan(span, form);
        if (span == this.dragA) {
            // The touch box is 2w+1 pixels wide and starts w+1 left of the caret. The anchor box
            // sits mostly above the caret top, starting 1.5 handle heights plus one above it; the
            // extent box starts half a handle height above the caret bottom. With 16 pixel handles
            // and an anchor caret at (50, 100), the box starts at (33, 75) and spans 33 pixels
            // each way.
            return StringUtil.overlaps(x, y, spanPos[0] - this.handleWidth - 1, spanPos[1] - this.handleHeight * 3 / 2 - 1, (this.handleWidth << 1) + 1, (this.handleHeight << 1) + 1);
        }
        return StringUtil.overlaps(x, y, spanPos[0] - this.handleWidth - 1, spanPos[1] + spanPos[2] - this.handleHeight / 2 - 1, (this.handleWidth << 1) + 1, (this.handleHeight << 1) + 1);
    }

    private static int spanType(final Object[] span) {
        return Form.nodeBytes(getSpanSegment(span), getSpanStart(span))[0];
    }

    // build handle rect [x, y, width, height] around span char position
    private int[] spanRect(final Form form, final Object[] span, final boolean anchor) {
        final int[] rect = new int[4];
        final int[] position = measureSpan(span, form);
        // The anchor box covers the handle above the caret plus the caret itself. The extent box
        // starts at the caret top and reaches an arrow height below it. Both are two pixels wider
        // than the glyph.
        rect[0] = position[0] - ((anchor ? this.handleWidth : this.arrowWidth) >> 1);
        rect[1] = position[1] - (anchor ? this.handleHeight : 0);
        rect[2] = (anchor ? this.handleWidth : this.arrowWidth);
        rect[2] += 2;
        rect[3] = position[2] + (anchor ? this.handleHeight : this.arrowHeight);
        return rect;
    }

    private void flushSelection() {
        // The menu opens only when at least one character is selected, so an empty or zero-length
        // selection ignores the request.
        if (this.spans != null && this.spans.size() > 0 && this.charCount > 0) {
            this.app.activeWindow().showMenu(this.app.activeWindow().currentForm(), -1, -1, this.cmdMenu);
        }
    }

    public static PredictiveTextController getInstance() {
        return instance;
    }

    // enter selection mode and read the selection size limit
    public final void init() {
        // Command 0 in state 0 starts a selection at the cursor; if a selection is already active
        // it has no effect. The limit is read afterwards and applies from the first move on.
        this.dispatchKey(-1, 0, 0);
        final int limit = AppContext.selectionLimit();
        // On devices reporting a large heap the limit is capped at 2048 characters; otherwise the
        // platform value is used unchanged.
        this.selMaxChars = AppInfo.hasLargeHeap() ? Math.min(2048, limit) : limit;
    }

    /**
     * Null-safe, like the other getters, so cleared or missing spans read as index -1.
     */
    private static int getSpanEnd(Object[] array) {
        if (array == null || array[1] == null) {
            return -1;
        }
        return ((int[]) array[1])[1];
    }

    private static int getSpanStart(Object[] array) {
        if (array == null || array[1] == null) {
            return -1;
        }
        return ((int[]) array[1])[0];
    }

    private static LayoutNode getSpanSegment(Object[] array) {
        if (array == null) {
            return null;
        }
        return (LayoutNode) array[0];
    }

    public final boolean isActive() {
        if (this.state != 0) {
            return true;
        }
        return false;
    }

    public final boolean onKey(Window ui, int keyCode, int gameAction) {
        if (ui == null || !this.isActive()) {
            return false;
        }
        // While a selection is active every key is consumed. With an overlay open all keys go to
        // the window. Otherwise step and select codes drive the selection, codes -6 and -7 go to
        // the window, and anything else is dropped.
        boolean overlayOpen = ui.overlay != null && ui.overlay.state == 1;
        if (!overlayOpen && (gameAction == 1 || gameAction == 2 || gameAction == 6 || gameAction == 5 || gameAction == 50 || gameAction == 52 || gameAction == 56 || gameAction == 54 || gameAction == 53 || gameAction == 8)) {
            this.dispatchKey(1, gameAction, -1);
        } else if (overlayOpen || gameAction == -6 || gameAction == -7) {
            ui.executeCommand(gameAction, keyCode, new int[]{0});
        }
        return true;
    }

    // pen-down at (x, y) pixels
    public final void onPointerDown(final int x, final int y) {
        // Pen-down has no previous position, so y serves as lastY.
        this.handleEvent(2, x, y, y);
    }

    // pen-drag at (x, y)
    public final boolean onPointerDrag(final int x, final int y, final int lastY) {
        // The result says whether the drag was used for the selection; false leaves the caller
        // free to scroll.
        return this.handleEvent(3, x, y, lastY);
    }

    // clear lock and handle-grab flags
    public final void clearFlags() {
        this.locked = false;
        this.anchorHeld = false;
        this.extentHeld = false;
    }

    public final String getSelectedText() {
        if (!this.isActive()) {
            return null;
        }
        return buildSelectedText();
    }

    /**
     * Needs the ends and the segment list from rebuildSegments. The result is null when the ends
     * coincide, or when they are in different segments and the list is empty.
     */
    private String buildSelectedText() {
        this.spaceCount = 0;
        final Form form = this.app.activeWindow().currentForm();
        String string = null;
        final StringBuffer sb = new StringBuffer();
        if (!isSameSpan(this.dragA, this.dragB)) {
            if (isSameSegment(this.dragA, this.dragB)) {
                final byte[] bytes = Form.nodeBytes(getSpanSegment(this.dragA), getSpanStart(this.dragA));
                // Within one segment the text runs from after the lower caret through the higher
                // caret: ends 3 and 7 take characters 4 to 7.
                final int start = Math.min(getSpanEnd(this.dragA), getSpanEnd(this.dragB)) + 1;
                final int max = Math.max(getSpanEnd(this.dragA), getSpanEnd(this.dragB));
                sb.append(LayoutNode.getText(bytes, form), start, max - start + 1);
                string = sb.toString();
            } else if (this.spans != null && this.spans.size() > 0) {
                for (int i = 0; i < this.spans.size(); ++i) {
                    final byte[] segment;
                    // Type 30 segments become spaces and are counted in spaceCount; break types
                    // become newlines; text segments are cut at the ends, with the first listed
                    // segment starting after its caret and the last one stopping at its caret.
                    if ((segment = (byte[]) this.spans.elementAt(i))[0] == 30) {
                        sb.append(' ');
                        ++this.spaceCount;
                    } else if (segment[0] == 2 || segment[0] == 1 || segment[0] == 12 || segment[0] == 20 || segment[0] == 19 || segment[0] == 21) {
                        sb.append('\n');
                    } else if (segment[0] == 0) {
                        final char[] text = LayoutNode.getText(segment, form);
                        int start;
                        int end;
                        if (i == 0) {
                            Object[] span;
                            if (isSpanOf(this.dragA, segment)) {
                                span = this.dragA;
                            } else {
                                span = this.dragB;
                            }
                            start = getSpanEnd(span) + 1;
                            end = text.length - 1;
                        } else if (i == this.spans.size() - 1) {
                            start = 0;
                            Object[] span;
                            if (isSpanOf(this.dragA, segment)) {
                                span = this.dragA;
                            } else {
                                span = this.dragB;
                            }
                            end = getSpanEnd(span);
                        } else {
                            start = 0;
                            end = text.length - 1;
                        }
                        sb.append(text, start, end - start + 1);
                    }
                }
                // Trimming removes spaces and newlines that separator segments add at either end
                // of a multi-segment selection.
                string = sb.toString().trim();
            }
        }
        return string;
    }

    private int getSelectedCount() {
        if (this.isActive()) {
            return this.charCount;
        }
        return 0;
    }

    /**
     * False if either array is null; otherwise node, segment offset and caret index must all
     * match.
     */
    private static boolean isSameSpan(final Object[] array, final Object[] array2) {
        if (array != null && array2 != null && getSpanSegment(array) == getSpanSegment(array2) && getSpanStart(array) == getSpanStart(array2) && getSpanEnd(array) == getSpanEnd(array2)) {
            return true;
        }
        return false;
    }

    public final void lock() {
        // Takes effect on the next selection start; any processed event clears it again.
        this.locked = true;
    }

    public final void unlock() {
        this.locked = false;
    }

    public final boolean isLocked() {
        return this.locked;
    }

    // collect the rects covered by the selection handles
    public final void collectRects(final Vector vector) {
        if (vector == null || !this.isActive()) {
            return;
        }
        final Form form = this.app.activeWindow().currentForm();
        switch (this.state) {
            case 1: {
                // While the anchor is being placed, the dirty area is the anchor handle box at the
                // last paint, grown by one pixel on each side.
                if (!isSpanEmpty(this.snapshotA)) {
                    final int[] spanRect = this.spanRect(form, this.snapshotA, true);
                    spanRect[0]--;
                    spanRect[1]--;
                    spanRect[2] += 2;
                    spanRect[3] += 2;
                    vector.addElement(spanRect);
                    return;
                }
                break;
            }
            case 2:
            case 3: {
                if (!isSpanEmpty(this.snapshotB)) {
                    // While an end moves, the dirty area is a full-width band from the higher top
                    // to the lower bottom of its old and new boxes, plus the other end's box.
                    // Boxes at tops 100 and 130, each 40 high, give a band from 100 that is 70
                    // high.
                    final boolean movingAnchor = 3 == this.state;
                    final int[] oldRect = this.spanRect(form, movingAnchor ? this.snapshotA : this.snapshotB, movingAnchor);
                    final int[] newRect = this.spanRect(form, movingAnchor ? this.dragA : this.dragB, movingAnchor);
                    final int[] band = new int[4];
                    band[1] = Math.min(oldRect[1], newRect[1]);
                    band[2] = form.viewWidth;
                    band[3] = Math.max(oldRect[1] + oldRect[3], newRect[1] + newRect[3]) - band[1];
                    vector.addElement(band);
                    vector.addElement(this.spanRect(form, !movingAnchor ? this.snapshotA : this.snapshotB, !movingAnchor));
                }
                break;
            }
            default:
                break;
        }
    }

    public final String getCurrentText() {
        final Form form = this.app.activeWindow().currentForm();
        // Selects from the first to the last span visible in the view, reads the text and discards
        // the selection.
        return this.extractText(form, new int[] {
                form.viewX,
                form.viewY,
                form.viewWidth,
                form.viewHeight
        });
    }

    public final String getWholeText() {
        final Form form = this.app.activeWindow().currentForm();
        // Same as getCurrentText, but over the whole content area of the form.
        return this.extractText(form, new int[] { 0, 0, form.contentWidth, form.contentHeight });
    }

    private String extractText(final Form form, final int[] array) {
        String string = null;
        // Because clearSelection at the end also sets state 0, calling this during an active
        // selection discards that selection. After resetSpans the snapshots are empty, so
        // rebuildSegments always runs here.
        this.resetSpans();
        final Object[] spanAtRegion;
        if (!isSpanEmpty(spanAtRegion = spanAtRegion(form, array, 1))) {
            assignSpan(this.dragA, spanAtRegion);
            final Object[] spanAtRegion2;
            if (!isSpanEmpty(spanAtRegion2 = spanAtRegion(form, array, -1))) {
                assignSpan(this.dragB, spanAtRegion2);
                this.rebuildSegments(form);
                string = this.buildSelectedText();
            }
        }
        this.clearSelection();
        return string;
    }

    public final boolean onCommand(final Command command) {
        if (this.isActive()) {
            // The left command behaves like the select key: in state 1 it starts extending, in
            // states 2 and 3 it opens the menu.
            if (this.softLeft == command) {
                this.dispatchKey(1, 53, -1);
            } else if (this.softMid == command) {
                this.dispatchKey(1, 53, -1);
                this.flushSelection();
            } else if (this.softRight == command) {
                // The right command cancels; a waiting autoscroll worker is woken so it sees state
                // 0 and leaves its loop.
                this.dispatchKey(-1, 0, 1);
                if (this.workerWaiting) {
                    synchronized (this) {
                        this.notify();
                    }
                }
            }
            return true;
        }
        return false;
    }

    // identity check: is this segment part of the selection?
    public final boolean containsSegment(final byte[] segment) {
        final int size;
        if (!isActive() || this.spans == null || (size = this.spans.size()) == 0) {
            return false;
        }
        try {
            for (int i = 0; i < size; ++i) {
                if (segment == this.spans.elementAt(i)) {
                    return true;
                }
            }
        } catch (Exception ex) {
            return false;
        }
        return false;
    }

    public final boolean paint(final Painter painter, final Form form) {
        if (!this.isActive()) {
            return false;
        }
        final int color = Resources.isDarkTheme() ? 1477317 : 40167;
        // Updating the snapshots here ties them to what is on screen, which rebuildSegments and
        // collectRects depend on.
        assignSpan(this.snapshotA, this.dragA);
        assignSpan(this.snapshotB, this.dragB);
        final int[] measureSpan = measureSpan(this.snapshotA, form);
        painter.save();
        painter.setColor(color);
        if (measureSpan != null) {
            // Each caret is drawn as a 2 pixel bar, clamped so that a caret at the right edge is
            // still visible; the anchor glyph is placed at the caret top and the extent glyph at
            // its bottom, matching the touch boxes in hitHandle.
            final int min = Math.min(measureSpan[0], form.viewWidth - 2);
            painter.fillRect(min, measureSpan[1], 2, measureSpan[2]);
            final Image image;
            if ((image = Resources.getImage(53)) != null) {
                painter.drawImage(image, min + 1, measureSpan[1], 33);
            }
        }
        final int[] measureSpan2;
        if ((measureSpan2 = measureSpan(this.snapshotB, form)) != null) {
            final int min2 = Math.min(measureSpan2[0], form.viewWidth - 2);
            painter.fillRect(min2, measureSpan2[1], 2, measureSpan2[2]);
            final Image image2;
            if ((image2 = Resources.getImage(53)) != null) {
                painter.drawImage(image2, min2 + 1, measureSpan2[1] + measureSpan2[2], 17);
            }
        }
        painter.restore();
        return true;
    }

    // selected character range of a segment, [start, end)
    public final int[] getSegmentBounds(final byte[] segment) {
        final Form form = this.app.activeWindow().currentForm();
        final int spanEnd = getSpanEnd(this.dragA);
        final int spanEnd2 = getSpanEnd(this.dragB);
        final byte[] first = (byte[]) this.spans.elementAt(0);
        final byte[] last = (byte[]) this.spans.elementAt(this.spans.size() - 1);
        if (isSameSegment(this.dragA, this.dragB)) {
            if (spanEnd < spanEnd2) {
                return new int[] {
                        spanEnd + 1,
                        spanEnd2 + 1
                };
            }
            return new int[] {
                    spanEnd2 + 1,
                    spanEnd + 1
            };
        } else if (segment == first) {
            final char[] text = LayoutNode.getText(segment, form);
            final int endIdx = isSpanOf(this.dragA, segment) ? spanEnd : spanEnd2;
            final int length = text.length;
            if (endIdx + 1 > text.length) {
                return new int[] {
                        length, length
                };
            }
            return new int[] {
                    endIdx + 1, length
            };
        } else if (segment == last) {
            LayoutNode.getText(segment, form);
            final int endIdx2 = isSpanOf(this.dragA, segment) ? spanEnd : spanEnd2;
            return new int[] {
                    0,
                    endIdx2 + 1
            };
        } else {
            return new int[] {
                    0, LayoutNode.getText(segment, form).length
            };
        }
    }

    public final String commitText() {
        // The text is read before cancelling because getSelectedText returns null once the state
        // is back to 0.
        final String string = this.getSelectedText();
        if (this.isActive()) {
            this.dispatchKey(-1, 0, 1);
        }
        // Drops any autoscroll request and wakes a waiting worker so it sees the idle state and
        // exits.
        this.dragActive = false;
        if (this.workerWaiting) {
            synchronized (this) {
                this.notify();
            }
        }
        return string;
    }

    // true if the current form has a selectable node
    public final boolean hasPendingWord() {
        final Window window;
        final Form form = (window = this.app.activeWindow()).currentForm();
        // Only a ready, non-empty form in a window that is not busy is searched; a single match of
        // the mask anywhere in the layout is enough.
        if (!window.isBusy() && !form.isEmpty() && form.isReady()) {
            final LayoutNode[] array = new LayoutNode[1];
            final int[] array2 = new int[1];
            array[0] = form.rootNode;
            array2[0] = -1;
            if (form.finder.findNext(form.rootNode, -2814748944882951L, null, array, array2, 1) == null) {
                return false;
            }
            return true;
        }
        return false;
    }

    // four characters around the span end and the highlighted range among them
    private Object[] buildDisplayRow(final Form form, final Object[] span) {
        // The caret sits between chars[1] and chars[2]. Highlight holds an inclusive index range
        // into chars, with -1 meaning nothing. Slots left as '\0' are skipped by paintChars.
        final char[] chars = new char[4];
        final int[] highlight = new int[2];
        final byte[] bytes = Form.nodeBytes(getSpanSegment(span), getSpanStart(span));
        final int end = getSpanEnd(span);
        if (bytes[0] == 0) {
            final byte[] first = (byte[]) this.spans.firstElement();
            final byte[] last = (byte[]) this.spans.lastElement();
            final char[] text;
            // At most two characters fit on each side of the caret.
            final int count = (text = LayoutNode.getText(bytes, form)).length > 2 ? 2 : text.length;
            final int width = this.getSelectedCount();
            boolean ranged = false;
            // Caret before the first character: up to two leading characters fill slots 2 and 3.
            if (end == -1) {
                System.arraycopy(text, 0, chars, 2, count);
                if (first == bytes) {
                    highlight[0] = 2;
                    highlight[1] = chars.length - 1;
                } else if (last == bytes) {
                    highlight[0] = -1;
                    highlight[1] = -1;
                }
            } else if (end == text.length - 1) {
                // Caret after the last character: up to two trailing characters fill the slots
                // just left of the caret.
                System.arraycopy(text, text.length - count, chars, 2 - count, count);
                if (first == bytes) {
                    highlight[0] = -1;
                    highlight[1] = -1;
                } else if (last == bytes) {
                    highlight[0] = 2 - count;
                    highlight[1] = 1;
                }
            } else {
                int lineStart = 0;
                int lineEnd = 0;
                final int index;
                final byte[][] lines;
                if ((lines = (index = LayoutNode.getField(bytes, Form.TEXT_FIELDS, 1)) == -1 ? null : (byte[][]) form.segmentTable.elementAt(index)) != null) {
                    int start = 0;
                    for (int i = 0; i < lines.length; ++i) {
                        final int next = Form.readShort(lines[i], 9);
                        if (end >= start && end < next) {
                            lineStart = start;
                            lineEnd = next - 1;
                            break;
                        }
                        start = next;
                    }
                } else {
                    lineStart = 0;
                    lineEnd = text.length - 1;
                }
                // Mid-text, the characters at end-1 through end+2 are shown if they lie on the
                // caret's wrapped line. In "hello world" with end 4 the slots read l, o, space, w,
                // with the caret after o.
                for (int j = -1; j <= 2; ++j) {
                    final int pos;
                    if ((pos = end + j) >= lineStart && pos <= lineEnd) {
                        chars[j + 1] = text[pos];
                    } else {
                        chars[j + 1] = '\0';
                    }
                }
                final int spanEnd = getSpanEnd(this.dragA);
                final int spanEnd2 = getSpanEnd(this.dragB);
                if (isSameSegment(this.dragA, this.dragB) && (spanEnd >= lineStart && spanEnd <= lineEnd) && (spanEnd2 >= lineStart && spanEnd2 <= lineEnd)) {
                    if (span == (spanEnd > spanEnd2 ? this.dragA : this.dragB)) {
                        // With a selection shorter than two characters the highlight narrows to
                        // the single slot next to the caret.
                        highlight[0] = width < 2 ? width : 0;
                        highlight[1] = count - 1;
                    } else {
                        highlight[0] = 2;
                        highlight[1] = width < 2 ? 2 : 3;
                    }
                    ranged = true;
                } else if (first == bytes) {
                    highlight[0] = count;
                    highlight[1] = count + 1;
                } else if (last == bytes) {
                    highlight[0] = 0;
                    highlight[1] = count - 1;
                }
            }
            // Equal ends mean an empty selection, so nothing is highlighted whatever the earlier
            // branches chose.
            if (isSameSpan(this.dragA, this.dragB)) {
                highlight[0] = -1;
                highlight[1] = -1;
            } else if (isSameSegment(this.dragA, this.dragB) && !ranged) {
                if (span == (getSpanEnd(this.dragA) > getSpanEnd(this.dragB) ? this.dragA : this.dragB)) {
                    if (width < 2) {
                        highlight[0] = count - 1;
                        highlight[1] = count - 1;
                    } else {
                        highlight[0] = 0;
                        highlight[1] = count - 1;
                    }
                } else if (width < 2) {
                    highlight[0] = count;
                    highlight[1] = count;
                } else {
                    highlight[0] = count;
                    highlight[1] = count + 1;
                }
            }
        }
        return new Object[] { chars, highlight };
    }

    // draw the character strip around the dragged end and the selection counter
    public final boolean paintChars(final Painter painter, final Form form, final int top, final int width, final int height) {
        if (!this.isActive()) {
            return false;
        }
        if (this.state == 2 || this.state == 3) {
            if (this.spans.size() == 0) {
                return true;
            }
            // State 2 shows the characters around the extent, state 3 those around the anchor.
            final Object[] row = (this.state == 2) ? this.buildDisplayRow(form, this.dragB) : this.buildDisplayRow(form, this.dragA);
            final int[] highlight = (int[]) row[1];
            final char[] chars = (char[]) row[0];
            final int textColor = Resources.colors[141];
            final int frameColor = AppContext.frameColor;
            int caretColor;
            int highlightTextColor;
            int highlightColor;
            if (Resources.isDarkTheme()) {
                caretColor = 1477317;
                highlightTextColor = 1797306;
                highlightColor = 405590;
            } else {
                caretColor = 1392344;
                highlightTextColor = 674484;
                highlightColor = 11388159;
            }
            final int translateX = painter.translateX;
            final int translateY = painter.translateY;
            // Drawing happens in screen coordinates, clipped to the strip area; the previous
            // translation and clip are restored at the end.
            painter.translate(0, 0);
            painter.resetClip();
            painter.setClip(0, top, width, height);
            final int fontWidth = StringUtil.charWidth(AppContext.font);
            final int fontHeight = StringUtil.fontHeight(AppContext.font);
            int x = fontWidth + 4;
            // Centres the text vertically: subtraction binds before the shift, so a height of 40
            // and a font of 16 give 12.
            final int y = height - fontHeight >> 1;
            // The box holds four average characters plus padding, and the caret bar sits in its
            // middle.
            final int stripWidth = (fontWidth << 2) + 4;
            painter.setColor(frameColor);
            painter.drawRect(x, y - 1, stripWidth + 2, fontHeight + 2);
            painter.fillRect(x + 1, y, stripWidth + 1, fontHeight);
            final int caretX = x + (stripWidth >> 1);
            painter.setColor(caretColor);
            painter.fillRect(caretX, y, 2, fontHeight);
            final int mid = chars.length >> 1;
            painter.setFont(AppContext.font);
            for (int i = 0; i < chars.length; ++i) {
                if (i < mid) {
                    // The two left slots are drawn right-aligned against the caret: slot 0 starts
                    // the combined width of slots 0 and 1 left of it, slot 1 after slot 0. The
                    // right slots start 3 pixels past the caret.
                    x = caretX - StringUtil.charsWidth(AppContext.font, chars, 0, mid) - 1 + StringUtil.charsWidth(AppContext.font, chars, 0, i % 2);
                } else {
                    if (i == mid) {
                        x = caretX + 3;
                    }
                    x += StringUtil.charsWidth(AppContext.font, chars, 2, i % 2);
                }
                if (i >= highlight[0] && i <= highlight[1] && chars[i] != '\0') {
                    final int charWidth = StringUtil.charWidth(AppContext.font, chars[i]);
                    painter.setColor(highlightColor);
                    painter.fillRect(x, y, charWidth, fontHeight);
                    painter.setColor(highlightTextColor);
                    painter.drawChar(chars[i], x, y);
                } else if (chars[i] != '\0') {
                    final int charWidth = StringUtil.charWidth(AppContext.font, chars[i]);
                    painter.setColor(frameColor);
                    painter.fillRect(x, y, charWidth, fontHeight);
                    painter.setColor(textColor);
                    painter.drawChar(chars[i], x, y);
                }
            }
            // The counter is right-aligned in a box wide enough for four digits, ending two
            // character widths before the screen's right edge.
            final int counterRight = AppContext.screenWidth - (fontWidth << 1);
            final int counterWidth = (StringUtil.charWidth(AppContext.font, '8') << 2) + 10;
            final int counterX = counterRight - counterWidth;
            painter.setColor(Resources.colors[4]);
            painter.drawString(String.valueOf(this.getSelectedCount()), counterX - 1, 0, counterWidth, height, 2, 2);
            painter.resetClipAll();
            painter.translate(translateX, translateY);
        }
        return true;
    }

    // pointer inside the bottom autoscroll strip
    private static boolean inBottomEdge() {
        // Uses the static pointer coordinates, not dragX and dragY.
        return StringUtil.overlaps(PredictiveTextController.pointerX, PredictiveTextController.pointerY, 0, AppContext.screenHeight - edgeZone, AppContext.screenWidth, edgeZone);
    }

    // pointer inside the top autoscroll strip
    private static boolean inTopEdge() {
        return StringUtil.overlaps(PredictiveTextController.pointerX, PredictiveTextController.pointerY, 0, 0, AppContext.screenWidth, edgeZone);
    }

    // autoscroll loop, run on the worker thread
    public final void scrollLoop() {
        // The form is captured once, so the loop keeps working on the form that was current when
        // it started.
        final Form form = this.app.activeWindow().currentForm();
        // The loop ends once the selection is idle or over its limit; the worker must then be
        // restarted by scrollSpan.
        while (!this.limitNotified && this.state != 0) {
            if (!this.dragActive) {
                try {
                    this.workerWaiting = true;
                    // checked again under the lock: a request made since the check above is kept,
                    // and its notify comes only once this thread waits
                    synchronized (this) {
                        if (!this.dragActive) this.wait();
                    }
                } catch (Exception ex) {
                }
            } else if (inTopEdge()) {
                // Moves the dragged end as if the pointer had moved one scroll step up from the
                // last drag y, then continues from there on the next tick.
                this.moveSpan(form, this.dragSpan, this.dragX, this.dragY - this.scrollStep, this.dragY);
                this.refreshSelection(form);
                this.dragY -= this.scrollStep;
                this.app.flushPaint();
            } else if (inBottomEdge()) {
                this.moveSpan(form, this.dragSpan, this.dragX, this.dragY + this.scrollStep, this.dragY);
                this.refreshSelection(form);
                this.dragY += this.scrollStep;
                this.app.flushPaint();
            }
            // Every iteration, waiting or scrolling, sleeps 150 ms, which sets the autoscroll rate
            // to one step per tick.
            StringUtil.sleep(150L);
        }
    }

    // clear the pending scroll flag
    public final void cancelScroll() {
        this.dragActive = false;
    }

    private void scrollSpan(final Object[] span, final Form form, final int x, final int y, final int lastY) {
        // Away from the top and bottom of the content, a pointer outside the edge strips moves the
        // end directly; inside a strip, autoscroll takes over. Near the content ends the end is
        // always moved directly.
        if (this.dragY <= form.contentHeight - edgeZone && this.dragY >= edgeZone) {
            if (!inBottomEdge() && !inTopEdge()) {
                this.dragActive = false;
                this.moveSpan(form, span, x, y, lastY);
                this.refreshSelection(form);
            } else {
                // The dragged end is recorded for scrollLoop; a worker is started if none is
                // alive, otherwise a waiting one is woken.
                this.dragActive = true;
                this.dragSpan = span;
                if (this.scrollWorker == null || !this.scrollWorker.isAlive()) {
                    this.scrollWorker = new Worker(19, null);
                    this.workerWaiting = false;
                    this.scrollWorker.start();
                    return;
                }
                if (this.workerWaiting) {
                    synchronized (this) {
                        this.notify();
                    }
                    return;
                }
            }
            return;
        }
        this.dragActive = false;
        this.moveSpan(form, span, x, y, lastY);
        this.refreshSelection(form);
    }

    /**
     * Commits the selection and shows its text in window 0, flagged by whether TextRules sees it
     * as symbol text.
     */
    public final void showCommitted() {
        final String text = this.commitText();
        final Window window = this.app.getWindow((byte) 0);
        this.app.showText(text, TextRules.isSymbolText(text) ? 1 : 0, 0, window);
    }

    /**
     * Valid only after a call that builds the selected text; it is reset at the start of each
     * build.
     */
    public final int getSpaceCount() {
        return this.spaceCount;
    }

}
