/*
 * Lays out and paints a tree of nodes whose children are either further nodes or byte-array
 * elements, each element's bytes holding a type byte, a packed position at offset 1, a packed size
 * at offset 5 and a length-prefixed attribute block read through getAttribute and getField. layout
 * walks a node's children, sizes leaf elements with sizeElement, breaks text into line parts with
 * StringUtil.breakLine and queues them in the Form's shared segments vector. layoutLine then
 * places each full line and removes what it placed, while tables go through gridInfo and
 * layoutTable. The mark field, lowered by propagateMark and reset, decides whether layout does any
 * work on a node. paint translates to each node's position and dispatches every element to a
 * painting helper by its type byte.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LayoutNode {
    /**
     * Each slot holds either a LayoutNode or a byte[] element. Only the first childCount slots are
     * read, and most loops test instanceof to tell the two kinds apart.
     */
    public Object[] children = null;
    public short childCount = 0;
    /**
     * Null at the root, which is where propagateMark stops climbing.
     */
    public LayoutNode parent = null;
    /**
     * The node's own element bytes, read and written through the same packed-value and field
     * helpers as leaf elements, so a node child and its data array are laid out alike.
     */
    public byte[] data = null;
    /**
     * Short.MAX_VALUE means clean: layout returns at once. Lower values mark the node for the next
     * pass, and Short.MIN_VALUE makes layout skip every child and only recompute the node's own
     * size.
     */
    public short mark = Short.MAX_VALUE;

    /**
     * Starts with room for 16 children while childCount stays 0.
     */
    public LayoutNode() {
        children = new Object[16];
    }

    /**
     * Climbs from this node to the root, storing index as the mark of each node whose mark is
     * higher, then switching index to that node's position in its parent. The climb stops at the
     * first node already marked at or below the index, or at the root. Example: propagateMark(5)
     * on a clean child at position 2 sets its mark to 5, then the parent's mark to 2, and so on
     * upward.
     */
    public final void propagateMark(int index) {
        LayoutNode node = this;
        LayoutNode next;
        // The update clause reads indexOfChild while node still points at the child, so index
        // becomes the child's position in its parent before node moves up.
        for (; index < node.mark; index = node.parent.indexOfChild(node), node = next) {
            node.mark = (short) index;
            if (node.parent == null) {
                break;
            }
            next = node.parent;
        }
    }

    /**
     * Sets this mark to 0 unless it is already 0 or negative, so a Short.MIN_VALUE mark survives
     * here, then forces every child node's mark to 0 before recursing, marking the whole subtree
     * for a full pass.
     */
    private void clearMarks(Object obj) {
        if (mark > 0) {
            mark = 0;
        }
        for (int i = 0; i < childCount; i++) {
            if (children[i] instanceof LayoutNode) {
                ((LayoutNode) children[i]).mark = 0;
                ((LayoutNode) children[i]).clearMarks(obj);
            }
        }
    }

    /**
     * propagateMark(0) first marks the ancestor chain so a pass from the root reaches this node,
     * then clearMarks marks every descendant.
     */
    public final void reset() {
        propagateMark(0);
        clearMarks(null);
    }

    /**
     * Compares by identity from the last child backwards, so with duplicates the highest index
     * wins; -1 when the object is not a child.
     */
    public final int indexOfChild(Object child) {
        for (int i = childCount - 1; i >= 0; i--) {
            if (children[i] == child) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Lays out this node's children inside width, writing each element's packed position and size
     * and finally this node's own size. Inline children are collected in form.segments and flushed
     * line by line through layoutLine. Block children are stacked vertically with collapsed
     * margins. Child nodes are laid out recursively, or through layoutTable for type 19 when flag
     * 1 is set. Flag 1 ignores this node's style width, padding and margin; flag 2 skips resizing
     * elements already sized by measureNode.
     */
    public final void layout(int width, int flags, Form form) {
        // A clean node keeps its previous geometry, which makes repeated passes from the root
        // cheap.
        if (this.mark == Short.MAX_VALUE) {
            return;
        }
        // Kept only to detect Short.MIN_VALUE, because the mark is reset on the next line.
        short oldMark = this.mark;
        // Resetting before the child loop lets the propagateMark call for pending images inside
        // the loop mark this node again for a later pass.
        this.mark = Short.MAX_VALUE;
        int styleId = getStyleId(this.data);
        int fixedWidth = 0;
        int margins = 0;
        int paddings = 0;
        // Without a style, or with flag 1, the fixed width, paddings and margins all stay 0.
        if (styleId != -1 && !StringUtil.hasFlag(flags, 1)) {
            // Attribute 42 serves as the width attribute throughout this file, resolved here
            // against the available width.
            fixedWidth = getStyleValue(42, styleId, form, width);
            paddings = paddingLeft(this.data, form, width) + paddingRight(this.data, form, width);
            margins = marginLeft(this.data, form, width) + marginRight(this.data, form, width);
        }
        int display = getDisplay(this, form);
        int boxWidth;
        // Precedence groups this as (no flag 1 and display 50) or display 41 or display 37, so
        // displays 41 and 37 are shrink-wrapped even when flag 1 is set.
        if (!StringUtil.hasFlag(flags, 1) && display == 50 || display == 41 || display == 37) {
            // Element 0 of measureNode's result is the preferred width: the widest line of the
            // content plus margins and paddings.
            boxWidth = measureNode(this, form, width, true, false)[0];
            // measureNode ran sizeElement on every element child with resize on, so flag 2 stops
            // the loop below from resizing those elements a second time.
            flags |= 2;
        } else if (fixedWidth > 0) {
            // An explicit style width is a content width, so the padding is added on top of it.
            boxWidth = fixedWidth + paddings;
        } else {
            boxWidth = width - margins;
        }
        // Clamps the box between 0 and the width left after margins. Example: width 200, margins
        // 20 and a box of 250 give 180; a negative box gives 0.
        int contentWidth = Math.max(0, Math.min(width - margins, boxWidth));
        // Only the width is known at this point, so the currently stored height is kept until the
        // final height is written at the end of this method.
        setPackedValue(this.data, 5, contentWidth, getPackedValueLow(this.data, 5));
        // Start index Short.MAX_VALUE makes the child loop run zero times; every other mark value
        // restarts from the first child.
        int start = oldMark == Short.MIN_VALUE ? Short.MAX_VALUE : 0;
        int lineHeight = 0;
        if (styleId != -1) {
            lineHeight = getStyleValue(12, styleId, form, 0);
        }
        if (lineHeight <= 0) {
            // Falls back to 1.2 times the font height rounded up. Example: font height 16 gives
            // (192 + 9) / 10 = 20.
            lineHeight = (StringUtil.fontHeight(getFont(form, styleId)) * 12 + 9) / 10;
        }
        int textPos = -1;
        // The first line starts below the top padding, which also includes the top border width
        // when a top border style is set.
        int y = paddingTop(this.data, form);
        int padLeft = paddingLeft(this.data, form, width);
        int padRight = paddingRight(this.data, form, width);
        int lineX = padLeft;
        // The width children are laid out in. It is also passed as the base for their
        // percentage-like style values.
        int innerWidth = contentWidth - padLeft - padRight;
        char[] text = null;
        int font = 0;
        // Segments from this node begin at the current size of the shared vector. layoutLine
        // only processes entries from here on and removes them, so an enclosing node's pending
        // segments stay untouched.
        int lineStart = form.segments.size();
        // Tracks the horizontal space still free on the current line; every flush through
        // layoutLine resets it to innerWidth.
        int remaining = innerWidth;
        int index = start;
        while (index < this.childCount) {
            byte[] element;
            // nodeBytes yields the element itself or the data of a child node, so the type byte
            // test works for both kinds of child.
            if (!Form.isRenderable((element = Form.nodeBytes(this, index))[0])) {
                index++;
                continue;
            }
            int elementStyle = getStyleId(element);
            int childDisplay;
            // Children with display 37, 41 or 50 are placed inline, so their horizontal margins
            // come out of the current line's free space. getDisplay defaults elements to 37 and
            // nodes to 38, the block path below.
            if ((childDisplay = getDisplay(children[index], form)) == 37 || childDisplay == 41 || childDisplay == 50) {
                remaining = remaining - marginLeft(element, form, innerWidth) - marginRight(element, form, innerWidth);
            }
            // Only leaf elements are sized here; child nodes size themselves in their own layout
            // call.
            if (children[index] instanceof byte[] && !StringUtil.hasFlag(flags, 2)) {
                sizeElement(element, innerWidth, form);
            }
            switch (element[0]) {
                case 0:
                    {
                        // text stays non-null while one text element is being split over several
                        // lines, and textPos is the offset where its next part starts.
                        if (text == null) {
                            text = getText(element, form);
                            textPos = 0;
                            font = getFont(form, elementStyle);
                        }
                        int textPadLeft = paddingLeft(element, form, innerWidth);
                        int textPadRight = paddingRight(element, form, innerWidth);
                        // When even the first character cannot fit between the text's own
                        // paddings, the inner width is widened to this node's width minus padding
                        // so breakLine can make progress instead of looping.
                        if (innerWidth - (textPadLeft + textPadRight) < StringUtil.charWidth(font, text[0])) {
                            remaining = innerWidth = width - padLeft - padRight;
                        }
                        // A line with no room beyond the text's paddings is flushed before
                        // breaking, so each part starts on a line with space.
                        if (remaining <= textPadLeft + textPadRight) {
                            y = layoutLine(form, y, lineX, innerWidth, lineHeight, remaining, lineStart);
                            remaining = innerWidth;
                        }
                        // breakLine receives the full line width through lineState[2]; after the
                        // call the same slot is read as the width of the piece just broken off.
                        form.lineState[2] = innerWidth;
                        int end;
                        // A result past textPos means a piece fits. -1 drops the rest of the text.
                        // Any other result leaves remaining at 0, so the next iteration flushes
                        // the line and retries the same element on an empty one.
                        if ((end = StringUtil.breakLine(text, textPos, remaining, font, form.lineState)) > textPos) {
                            textPos = end;
                            Vector parts = form.lineParts;
                            // The += also stores the padded width back into lineState[2], so the
                            // later subtractions from remaining include the text's paddings.
                            int partWidth = form.lineState[2] += textPadLeft + textPadRight;
                            int partHeight = StringUtil.fontHeight(font);
                            // a line part of a wrapped text: type 120, end offset at 9
                            byte[] part;
                            (part = new byte[11])[0] = 120;
                            Form.writeShort(part, 9, (short) textPos);
                            // The part's size is its padded width by one font height; layoutLine
                            // fills in its position.
                            setPackedValue(part, 5, partWidth, partHeight);
                            parts.addElement(part);
                            // The text is not finished, so this part ends the line. The pair lets
                            // layoutLine position the part while taking its style from the
                            // owning element. The `continue` re-enters the same element without
                            // advancing index.
                            if (textPos < text.length) {
                                form.segments.addElement(new byte[][]{element, (byte[]) form.lineParts.lastElement()});
                                // Passing the free space left after this part lets layoutLine
                                // apply right or centred text alignment to the full line.
                                y = layoutLine(form, y, lineX, innerWidth, lineHeight, remaining - form.lineState[2], lineStart);
                                remaining = innerWidth;
                                continue;
                            }
                            // Field 1 of a text element indexes form.segmentTable, where a text
                            // split over several lines keeps its parts; -1 means no entry.
                            int tableIndex = getField(element, Form.TEXT_FIELDS, 1);
                            int partCount;
                            // With a single part, its position and size bytes 1 to 8 are copied
                            // into the element itself, and any old table entry is nulled so
                            // paintText draws from the element's own geometry.
                            if ((partCount = form.lineParts.size()) == 1) {
                                System.arraycopy(form.lineParts.elementAt(0), 1, element, 1, 8);
                                if (tableIndex != -1) {
                                    form.segmentTable.setElementAt(null, tableIndex);
                                }
                            } else {
                                // Several parts are stored as one array, either appended with its
                                // new index written into field 1, or put over the element's
                                // existing slot.
                                byte[][] lines = new byte[form.lineParts.size()][];
                                for (int k = 0; k < partCount; k++) {
                                    lines[k] = (byte[]) form.lineParts.elementAt(k);
                                }
                                if (tableIndex == -1) {
                                    setField(element, Form.TEXT_FIELDS, 1, form.segmentTable.size());
                                    form.segmentTable.addElement(lines);
                                } else {
                                    form.segmentTable.setElementAt(null, tableIndex);
                                    form.segmentTable.setElementAt(lines, tableIndex);
                                }
                            }
                            // Earlier parts were already queued as the line ended, so only the
                            // last part goes to layoutLine now; a single part is queued as the
                            // element, whose geometry it now carries.
                            if (partCount > 1) {
                                form.segments.addElement(new byte[][]{element, (byte[]) form.lineParts.lastElement()});
                            } else {
                                form.segments.addElement(element);
                            }
                            text = null;
                            index++;
                            form.lineParts.removeAllElements();
                            // The last part shares the line with whatever inline children follow
                            // it.
                            remaining -= form.lineState[2];
                            continue;
                        }
                        // Text that breakLine rejects outright is skipped and leaves no parts
                        // behind.
                        if (end == -1) {
                            text = null;
                            form.lineParts.removeAllElements();
                            index++;
                            continue;
                        }
                        remaining = 0;
                        continue;
                    }
                case 2:
                    // A type 2 element forces a line break.
                    y = layoutLine(form, y, lineX, innerWidth, lineHeight, remaining, lineStart);
                    remaining = innerWidth;
                    index++;
                    continue;
                default:
                    {
                        // Type 25 elements whose block field 1 equals 1 take no space; measureNode
                        // skips them too.
                        if (element[0] == 25 && getField(element, Form.BLOCK_FIELDS, 1) == 1) {
                            index++;
                            continue;
                        }
                        // A block-display child node first flushes the pending inline line, so it
                        // starts below it.
                        if (children[index] instanceof LayoutNode) {
                            if (childDisplay == 38) {
                                y = layoutLine(form, y, lineX, innerWidth, lineHeight, remaining, lineStart);
                                remaining = innerWidth;
                            }
                            // A child node is laid out before its own position is assigned below,
                            // so its height is known when y advances.
                            if (element[0] == 19 && StringUtil.hasFlag(flags, 1)) {
                                ((LayoutNode) children[index]).layoutTable(innerWidth, flags, form);
                            } else {
                                ((LayoutNode) children[index]).layout(innerWidth, flags, form);
                            }
                        }
                        if (childDisplay == 38) {
                            // A top margin is added only after a non-node sibling. Between two
                            // node siblings the earlier one's gap already took the larger of its
                            // bottom margin and this top margin, so the margins collapse. Example:
                            // bottom 10 and top 6 give a single gap of 10.
                            if (index == 0 || !(children[index - 1] instanceof LayoutNode)) {
                                y += marginTop(element, form);
                            }
                            int offset = -1;
                            int childStyle;
                            if ((childStyle = getStyleId(element)) != -1) {
                                int type = form.styles.getType(childStyle, 25);
                                int value = form.styles.getValue(childStyle, 25);
                                if (type == 16 && value == 1) {
                                    // Attribute 25 of type 16 with value 1 centres the block.
                                    // Example: innerWidth 200 and block width 120 give an offset
                                    // of (200 - 120) >> 1 = 40.
                                    offset = innerWidth - getPackedLeft(element, 5) >> 1;
                                } else {
                                    // Otherwise the block is indented by its resolved left margin.
                                    offset = getStyleValue(25, childStyle, form, innerWidth);
                                }
                            }
                            // A block without style is placed at the line start with no indent.
                            setPackedValue(element, 1, offset == -1 ? lineX : lineX + offset, y);
                            int elementBottom = y + getPackedValueLow(element, 5);
                            int gap = marginBottom(element, form);
                            // The gap to a following node is the larger of this bottom margin and
                            // that node's top margin.
                            if (index + 1 < this.childCount && children[index + 1] instanceof LayoutNode) {
                                gap = Math.max(gap, marginTop(((LayoutNode) children[index + 1]).data, form));
                            }
                            y = elementBottom + gap;
                        } else {
                            int elementWidth;
                            // An inline element wider than the free space starts a new line first.
                            // One wider than innerWidth is still placed on the fresh line and
                            // overflows it.
                            if ((elementWidth = getPackedLeft(element, 5)) > remaining) {
                                y = layoutLine(form, y, lineX, innerWidth, lineHeight, remaining, lineStart);
                                remaining = innerWidth;
                            }
                            form.segments.addElement(element);
                            // Packed widths are never negative, so this only skips zero-width
                            // elements.
                            if (elementWidth > 0) {
                                remaining -= elementWidth;
                            }
                        }
                        index++;
                        int elementFlags;
                        // An image that is not yet flagged 1 or 2, with image loading on and form
                        // mode flag 32, marks this node again from the next child, so a later pass
                        // lays it out once its data may have arrived.
                        if (Form.isImage(element[0]) && Resources.loadImages != 0 && !StringUtil.hasFlag(elementFlags = Form.getFlags(element), 1) && !StringUtil.hasFlag(elementFlags, 2) && StringUtil.hasFlag(form.mode, 32)) {
                            propagateMark(index);
                        }
                        continue;
                    }
            }
        }
        // Flushes whatever is still pending from this node as the final line; the returned y is
        // its bottom.
        int bottom = layoutLine(form, y, lineX, innerWidth, lineHeight, remaining, lineStart);
        int bottomStyle;
        // Adds the bottom padding (attribute 40) and, when bottom border style 36 is set, the
        // bottom border width (attribute 32), mirroring paddingTop.
        int height = bottom + ((bottomStyle = getStyleId(this.data)) != -1 ? getStyleValue(40, bottomStyle, form, 0) + (form.styles.getValue(bottomStyle, 36) == 0 ? 0 : getStyleValue(32, bottomStyle, form, 0)) : 0);
        if (styleId != -1) {
            // A style minimum height (attribute 43) can only raise the height.
            height = Math.max(height, form.styles.resolveValue(styleId, 43, 0));
        }
        // Writes the final size, replacing the provisional values written earlier in this method
        // and by layoutLine.
        setPackedValue(this.data, 5, contentWidth, height);
    }

    /**
     * Computes a leaf element's intrinsic size and stores it at offset 5 only when resize ends up
     * true. Images take the decoded image size when data is present, or a placeholder size
     * otherwise. Other elements take their style width and height plus padding, capped to the
     * space left after margins.
     */
    private static void sizeElement(byte[] element, int width, Form form) {
        // Flagged elements and line breaks keep their size. resize starts from isAutoSized and
        // decides whether w and h are written back at the end.
        if (!Form.isFlagged(element[0]) && element[0] != 2) {
            boolean resize = Form.isAutoSized(element);
            int w = getPackedLeft(element, 5);
            int h = getPackedValueLow(element, 5);
            int styleId = getStyleId(element);
            int styleWidth = getStyleValue(42, styleId, form, width);
            int styleHeight = getStyleValue(43, styleId, form, 0);
            // Images fall into this branch unless both a style width and a style height are set.
            if (Form.isImage(element[0]) && (styleWidth == 0 || styleHeight == 0)) {
                try {
                    int imageIndex = getField(element, element[0] == 3 ? Form.IMAGE_FIELDS : Form.OBJECT_FIELDS, 0);
                    int flags;
                    // Only images flagged neither 1 nor 2 are measured from data; any exception in
                    // this block keeps the previously stored width and height.
                    if (!StringUtil.hasFlag(flags = Form.getFlags(element), 1) && !StringUtil.hasFlag(flags, 2)) {
                        int[] size = null;
                        byte[] imageData;
                        if ((imageData = (byte[]) form.imageData.elementAt(imageIndex)) != null) {
                            size = StringUtil.imageSize(imageData);
                            resize = true;
                            Form.markSized(element);
                        } else if (Form.isAutoSized(element)) {
                            size = new int[2];
                            String label;
                            if (StringUtil.isEmpty(label = StringUtil.readString(element, getField(element, element[0] == 3 ? Form.IMAGE_FIELDS : Form.OBJECT_FIELDS, 1)))) {
                                size[0] = 18;
                                size[1] = 14;
                            } else {
                                byte font = StringUtil.getFont(0, 8);
                                size[0] = Math.min(StringUtil.stringWidth(font, label) + 18, form.viewWidth / 2);
                                size[1] = Math.max(14, StringUtil.fontHeight(font));
                            }
                        }
                        if (size != null && size[0] > 0 && size[1] > 0) {
                            w = size[0];
                            h = size[1];
                        }
                    }
                } catch (Exception e) {}
            } else {
                // Width type 1, which gridInfo treats as a percentage, always forces a resize so
                // the width follows the container.
                if (styleId != -1 && form.styles.getType(styleId, 42) == 1) {
                    resize = true;
                }
                // Left and right padding (41, 39) and left and right margin (25, 23) as resolved
                // against the available width.
                int horizontalPadding = getStyleValue(41, styleId, form, width) + getStyleValue(39, styleId, form, width);
                int horizontalMargin = getStyleValue(25, styleId, form, width) + getStyleValue(23, styleId, form, width);
                if (resize) {
                    if (styleWidth > 0) {
                        w = styleWidth + horizontalPadding;
                    }
                    // Caps the width to the space inside the margins. Example: width 200 and
                    // margins 10 + 10 turn 250 into 180.
                    w = Math.min(w, width - horizontalMargin);
                    if (styleHeight > 0) {
                        // A style height is a content height, so top and bottom padding (38, 40)
                        // are added.
                        h = styleHeight + getStyleValue(38, styleId, form, width) + getStyleValue(40, styleId, form, width);
                    }
                }
                // A type 13 element with a style and no background image (attribute 51 below 0)
                // grows to fit its label, with 10 px horizontal and 6 px vertical slack.
                if (element[0] == 13) {
                    String label = FormUtil.getLabel(form.store, element);
                    if (styleId != -1) {
                        int font = getFont(form, styleId);
                        if (form.styles.getValue(styleId, 51) < 0) {
                            w = Math.max(w, StringUtil.stringWidth(font, label) + 10);
                            h = Math.max(h, StringUtil.fontHeight(font) + 6);
                        }
                    }
                }
                // Marks any non-empty image sized through its style dimensions.
                if (Form.isImage(element[0]) && w > 0 && h > 0) {
                    Form.markSized(element);
                }
            }
            if (resize) {
                setPackedValue(element, 5, w, h);
            }
            return;
        }
    }

    /**
     * Lays out a table whose row children are type 20 nodes and whose cells are type 21 nodes.
     * gridInfo supplies the cell grid and per-column preferred, minimum, percent and fixed widths.
     * The method picks a target width, distributes it to columns, lays out each cell at its
     * column's x with the summed width of its span, derives row heights, shifts shorter cells by
     * vertical alignment and stacks rows and other children vertically.
     */
    private void layoutTable(int width, int flags, Form form) {
        int styleId = getStyleId(data);
        Object[] grid;
        Object[][][] cells = (Object[][][]) (grid = gridInfo(form, width))[0];
        int[][] columns = (int[][]) grid[1];
        LayoutNode[] rows = (LayoutNode[]) grid[2];
        int rowCount = ((int[]) grid[3])[0];
        int columnCount = ((int[]) grid[3])[1];
        // With no rows or no columns nothing is laid out and the table keeps its old size.
        if (rowCount > 0 && columnCount > 0) {
            int[] columnWidths = new int[columnCount];
            int padLeft = paddingLeft(data, form, width);
            int padRight = paddingRight(data, form, width);
            // The width left for columns after the table's margins and paddings.
            int available = width - marginLeft(data, form, width) - marginRight(data, form, width) - padLeft - padRight;
            int tableWidth = getStyleValue(42, styleId, form, width);
            int total = 0;
            int minSum = 0;
            int percentSum = 0;
            int fixedSum = 0;
            int flexMinSum = 0;
            int flexPrefSum = 0;
            int percentSpace = 0;
            int extra = 0;
            boolean preferred = false;
            boolean minimal = false;
            int prefSum = 0;
            int restMinSum = 0;
            // columns[i]: preferred width, minimum width, percent, fixed width
            for (int col = 0; col < columnCount; col++) {
                minSum += columns[col][1];
                // Percentages are accepted while their running total stays at or below 100. A
                // column that would exceed it loses its percent and is sized like an ordinary
                // column. Example: 60 then 50 keeps 60 and clears the 50.
                if (columns[col][2] > 0 && percentSum <= 100 - columns[col][2]) {
                    percentSum += columns[col][2];
                } else {
                    if (columns[col][2] > 0) {
                        columns[col][2] = 0;
                    }
                    prefSum += columns[col][0];
                    restMinSum += columns[col][1];
                    if (columns[col][3] > 0) {
                        fixedSum += columns[col][3];
                    } else {
                        flexMinSum += columns[col][1];
                        flexPrefSum += columns[col][0];
                    }
                }
            }
            // When the minimum widths alone do not fit, the method returns without laying out any
            // cell.
            if (minSum > available) {
                return;
            }
            // An explicit table width above the minimum total becomes the target; an explicit
            // width at or below it switches to minimal mode, where every column gets exactly its
            // minimum.
            if (minSum < tableWidth && tableWidth > 0) {
                total = tableWidth;
            } else if (tableWidth > 0) {
                minimal = true;
                total = minSum;
            }
            if (!minimal) {
                int space;
                if (percentSum != 0) {
                    if (total == 0) {
                        int needed;
                        // Picks the smallest total whose non-percent share holds the preferred
                        // widths, rounded up. Example: prefSum 120 with 40 percent gives (12000 +
                        // 99 - 40) / 60 = 200. At 100 percent the full available width is used.
                        if (percentSum != 100 && (needed = (prefSum * 100 + 99 - percentSum) / (100 - percentSum)) < available) {
                            total = needed;
                        } else {
                            total = available;
                        }
                    }
                    // Non-percent columns get the share outside the percentages, never less than
                    // their minimums; percent columns split the rest. Example: total 200 at 40
                    // percent gives space 120 and percentSpace 80.
                    if ((space = total * (100 - percentSum) / 100) < restMinSum) {
                        space = restMinSum;
                    }
                    percentSpace = total - space;
                } else {
                    if (total == 0) {
                        // Without percentages the target is the preferred width of the non-percent
                        // columns, capped at the available width.
                        if (flexPrefSum + fixedSum < available) {
                            total = flexPrefSum + fixedSum;
                        } else {
                            total = available;
                        }
                    }
                    space = total;
                }
                // Three cases: preferred widths fit and the surplus is spread; even the minimums
                // plus fixed widths overflow and fixed columns give way; otherwise columns start
                // from their minimums and share the surplus.
                if (flexPrefSum + fixedSum <= space) {
                    preferred = true;
                    extra = space - flexPrefSum - fixedSum;
                } else if (flexMinSum + fixedSum > space) {
                    // From the last column backwards, each fixed column is turned flexible and its
                    // excess over its minimum is counted. Once the rest fits, the column just
                    // released gets its minimum plus the leftover as a new fixed width. Example:
                    // space 100, flexible minimums 60, fixed 30 (minimum 10) and 40 (minimum 15):
                    // the second release leaves 85 < 100, so that column is fixed at 10 + 15 = 25.
                    int reduced = 0;
                    for (int col = columnCount - 1; col >= 0; col--) {
                        if (columns[col][3] > 0) {
                            reduced += columns[col][3] - columns[col][1];
                            columns[col][3] = 0;
                            if (flexMinSum + fixedSum - reduced < space) {
                                columns[col][3] += columns[col][1] + space - (flexMinSum + fixedSum - reduced);
                                break;
                            }
                        }
                    }
                    extra = 0;
                } else {
                    extra = space - flexMinSum - fixedSum;
                }
            }
            for (int col = 0; col < columnCount; col++) {
                if (minimal) {
                    columnWidths[col] = columns[col][1];
                } else if (columns[col][2] > 0) {
                    // Each percent column takes its share of the remaining percent pool, at least
                    // its minimum; shrinking the pool and the percent sum leaves rounding to the
                    // later columns. Example: pool 80 with 25 and 15 percent gives 50, then 30.
                    columnWidths[col] = percentSpace * columns[col][2] / percentSum;
                    columnWidths[col] = Math.max(columns[col][1], columnWidths[col]);
                    percentSpace -= columnWidths[col];
                    percentSum -= columns[col][2];
                } else if (columns[col][3] > 0) {
                    columnWidths[col] = columns[col][3];
                } else {
                    if (preferred) {
                        columnWidths[col] = columns[col][0];
                    } else {
                        columnWidths[col] = columns[col][1];
                    }
                    // Surplus is shared in proportion to each column's preferred minus minimum,
                    // shrinking the pools as it goes so the last column absorbs rounding. Example:
                    // surplus 30, gaps 30 and 10 give 30 * 30 / 40 = 22 then 8.
                    if (flexPrefSum != flexMinSum) {
                        int share = extra * (columns[col][0] - columns[col][1]) / (flexPrefSum - flexMinSum);
                        columnWidths[col] += share;
                        extra -= share;
                        flexPrefSum -= columns[col][0];
                        flexMinSum -= columns[col][1];
                    } else if (columns[col][0] != columns[col][1] && extra > 0) {
                        columnWidths[col] += extra;
                        extra = 0;
                    }
                }
            }
            int padTop;
            // Rows are stacked downward from the top padding.
            int rowY = padTop = paddingTop(data, form);
            int row = 0;
            // Row children are laid out as grid rows; any other child is stacked vertically at its
            // current height.
            for (int index = 0; index < this.childCount; index++) {
                if (children[index] instanceof LayoutNode && ((LayoutNode) children[index]).data[0] == 20) {
                    int rowHeight = 0;
                    int cellX = 0;
                    int column = 0;
                    // Rows sit at the left padding; cell x values are relative to the row.
                    setPackedValue(rows[row].data, 1, padLeft, rowY);
                    LayoutNode rowNode = (LayoutNode) children[index];
                    // cellIndex walks the row's children while column walks the grid; the two
                    // advance separately when spans or placeholders occupy grid slots.
                    for (int cellIndex = 0; cellIndex < rowNode.childCount; cellIndex++) {
                        if (rowNode.children[cellIndex] instanceof LayoutNode && ((LayoutNode) rowNode.children[cellIndex]).data[0] == 21) {
                            int colSpan = 1;
                            int rowSpan = 1;
                            LayoutNode cell;
                            // gridInfo stores a row-spanning cell in its last spanned row, so such
                            // a cell is laid out while that row is processed; slots without a cell
                            // keep a span of 1.
                            if ((cell = (LayoutNode) cells[row][column][0]) != null) {
                                colSpan = ((int[]) cells[row][column][1])[1];
                                rowSpan = ((int[]) cells[row][column][1])[0];
                            }
                            int cellWidth = 0;
                            for (int k = 0; k < colSpan; k++) {
                                cellWidth += columnWidths[column + k];
                            }
                            if (cell != null) {
                                // Cells start at the row's top; vertical alignment shifts their
                                // content later.
                                setPackedValue(cell.data, 1, cellX, 0);
                                cell.layout(cellWidth, flags, form);
                                // Only single-row cells set the row height here; spanning cells
                                // are settled in the pass below.
                                if (rowSpan == 1) {
                                    rowHeight = Math.max(rowHeight, getPackedValueLow(cell.data, 5));
                                }
                            }
                            // When the grid slot holds a different cell than the current child, or
                            // holds a row-span placeholder, the child is visited again at the next
                            // slot.
                            if (rowNode.children[cellIndex] != cell && cell != null || cell == null && cells[row][column][1] == this) {
                                cellIndex--;
                            }
                            cellX += cellWidth;
                            column += colSpan;
                        } else {
                            // Non-cell children of a row are moved to the largest packable
                            // coordinates, far beyond the table.
                            setPackedValue(Form.nodeBytes(rowNode, cellIndex), 1, 4095, 1048575);
                        }
                    }
                    int rowWidth = padLeft + cellX;
                    // Second pass over the row's columns: spanning cells claim height from earlier
                    // rows, and cells shorter than the row are shifted.
                    for (int col = 0; col < columnCount; col++) {
                        LayoutNode cell;
                        if ((cell = (LayoutNode) cells[row][col][0]) != null) {
                            int cellStyle = getStyleId(cell.data);
                            int cellHeight = getPackedValueLow(cell.data, 5);
                            int rowSpan = ((int[]) cells[row][col][1])[0];
                            int spanned = 0;
                            int ownHeight = 0;
                            // spanned sums, for each earlier row in the span, the height of the
                            // first cell found in that row. Example: cell 100, spanned 60, row 30
                            // gives ownHeight 40 and a full span height of 100.
                            if (rowSpan > 1) {
                                for (int k = 1; k < rowSpan; k++) {
                                    for (int other = 0; other < columnCount; other++) {
                                        if (cells[row - k][other][0] != null) {
                                            spanned += getPackedValueLow(((LayoutNode) cells[row - k][other][0]).data, 5);
                                            break;
                                        }
                                    }
                                }
                                int max;
                                ownHeight = max = Math.max(cellHeight - spanned, rowHeight);
                                rowHeight = max + spanned;
                            }
                            // With alignment 115 or 111, the default being 115, the cell is
                            // centred; with 58 it drops to the bottom; other values leave it at
                            // the top. Example: row 40 and cell 30 centred gives a shift of 5.
                            if (cellHeight != rowHeight) {
                                int align = 115;
                                if (cellStyle != -1) {
                                    align = form.styles.getValue(cellStyle, 60);
                                }
                                int shift = 0;
                                if (align != 115 && align != 111) {
                                    if (align == 58) {
                                        shift = rowHeight - cellHeight;
                                    }
                                } else {
                                    shift = rowHeight - cellHeight >> 1;
                                }
                                // The shift is applied to each renderable child except line
                                // breaks, and to every stored line of wrapped text, since those
                                // lines carry their own positions.
                                for (int k = 0; k < cell.childCount; k++) {
                                    byte[] element;
                                    if (Form.isRenderable((element = Form.nodeBytes(cell, k))[0]) && element[0] != 2) {
                                        int tableIndex;
                                        byte[][] lines;
                                        if (element[0] == 0 && (lines = (tableIndex = getField(element, Form.TEXT_FIELDS, 1)) == -1 ? null
                                                : (byte[][]) form.segmentTable.elementAt(tableIndex)) != null) {
                                            for (int line = 0; line < lines.length; line++) {
                                                setPackedValue(lines[line], 1, getPackedLeft(lines[line], 1), getPackedValueLow(lines[line], 1) + shift);
                                            }
                                        } else {
                                            setPackedValue(element, 1, getPackedLeft(element, 1), getPackedValueLow(element, 1) + shift);
                                        }
                                    }
                                }
                                // The cell is stretched to the row height, so its box fills the
                                // row.
                                setPackedValue(cell.data, 5, getPackedLeft(cell.data, 5), rowHeight);
                            }
                            // The row where the spanning cell lives gets the height of the whole
                            // span, and this row continues with only its own share.
                            if (rowSpan > 1) {
                                setPackedValue(cell.parent.data, 5, getPackedLeft(cell.parent.data, 5), rowHeight);
                                rowHeight = ownHeight;
                            }
                        }
                    }
                    rowY += rowHeight;
                    // A row is as wide as its cells together and as tall as its tallest single-row
                    // cell.
                    setPackedValue(rows[row++].data, 5, rowWidth - padLeft, rowHeight);
                } else {
                    // Non-row children such as captions are stacked at their current heights.
                    byte[] element = Form.nodeBytes(this, index);
                    setPackedValue(element, 1, getPackedLeft(element, 1), rowY);
                    rowY += getPackedValueLow(element, 5);
                }
            }
            // The table width is the chosen total plus horizontal padding, and the height is rowY
            // plus padTop.
            setPackedValue(data, 5, total + padLeft + padRight, rowY + padTop);
            return;
        }
    }

    /**
     * Builds the table grid in two passes over the row children. The first counts rows and
     * columns, the second places cells and gathers column statistics from measureNode. Returns
     * cells[row][column] as {cell or null, int[]{rowSpan, colSpan} or this for a row-span
     * placeholder}, the columns as {preferred, minimum, percent, fixed}, the row nodes and
     * {rowCount, columnCount}.
     */
    private Object[] gridInfo(Form form, int width) {
        int rowCount = 0;
        int columnCount = 0;
        int row = 0;
        int widthType = 0;
        int widthValue = 0;
        int pendingSpans = 0;
        // Cell field 0 holds the span: positive for a column span, negative for a row span stored
        // in its low seven bits.
        for (int index = 0; index < this.childCount; index++) {
            if (children[index] instanceof LayoutNode && ((LayoutNode) children[index]).data[0] == 20) {
                rowCount++;
                int rowColumns = 0;
                LayoutNode rowNode = (LayoutNode) children[index];
                for (int k = 0; k < rowNode.childCount; k++) {
                    if (rowNode.children[k] instanceof LayoutNode && ((LayoutNode) rowNode.children[k]).data[0] == 21) {
                        int span = getField(((LayoutNode) rowNode.children[k]).data, Form.CELL_FIELDS, 0);
                        int colSpan = 1;
                        if (span > 0) {
                            colSpan = span;
                        } else if (span < 0) {
                            pendingSpans++;
                        }
                        rowColumns += colSpan;
                    }
                }
                // A row's width counts its column spans plus one slot for each pending row span;
                // each row-spanning cell adds one pending slot, and one is dropped after every
                // row.
                columnCount = Math.max(columnCount, rowColumns + pendingSpans);
                if (pendingSpans > 0) {
                    pendingSpans--;
                }
            }
        }
        // columnCount is the widest row found, so narrower rows leave null slots.
        Object[][][] cells = new Object[rowCount][columnCount][2];
        int[][] columns = new int[columnCount][4];
        LayoutNode[] rows = new LayoutNode[rowCount];
        for (int index = 0; index < this.childCount; index++) {
            if (children[index] instanceof LayoutNode && ((LayoutNode) children[index]).data[0] == 20) {
                LayoutNode rowNode = (LayoutNode) children[index];
                rows[row] = rowNode;
                int column = 0;
                int remainingSpan = 0;
                for (int k = 0; k < rowNode.childCount; k++) {
                    if (rowNode.children[k] instanceof LayoutNode && ((LayoutNode) rowNode.children[k]).data[0] == 21) {
                        LayoutNode cell;
                        int cellStyle;
                        if ((cellStyle = getStyleId((cell = (LayoutNode) rowNode.children[k]).data)) != -1) {
                            widthType = form.styles.getType(cellStyle, 42);
                            widthValue = form.styles.getValue(cellStyle, 42);
                        }
                        int colSpan = 1;
                        int rowSpan = 1;
                        int span;
                        if ((span = getField(cell.data, Form.CELL_FIELDS, 0)) > 0) {
                            colSpan = span;
                            if (remainingSpan == 0) {
                                remainingSpan = colSpan;
                            }
                        } else if (span < 0) {
                            // Example: a span of rows 3 starting at row 0 puts a placeholder in
                            // row 1 and the cell itself in row 2.
                            rowSpan = span & 0x7f;
                            for (int r = row + 1; r < row + rowSpan - 1; r++) {
                                cells[r][column][1] = this;
                            }
                        }
                        // Skips slots already taken by placeholders or earlier cells in the row
                        // where the cell is stored.
                        for (; cells[row + rowSpan - 1][column][1] != null && column < columnCount; column++) {}
                        cells[row + rowSpan - 1][column][0] = cell;
                        cells[row + rowSpan - 1][column][1] = new int[]{rowSpan, colSpan};
                        int[] size = measureNode(cell, form, width, true, true);
                        // Each spanned column takes an equal share of the cell's preferred and
                        // minimum widths, kept as a running maximum over the column's cells.
                        columns[column][0] = Math.max(columns[column][0], size[0] / colSpan);
                        columns[column][1] = Math.max(columns[column][1], size[1] / colSpan);
                        // Width type 1 feeds the percent slot and type 9 the fixed slot.
                        if (widthType == 1) {
                            columns[column][2] = Math.max(columns[column][2], widthValue / colSpan);
                        }
                        if (widthType == 9) {
                            columns[column][3] = Math.max(columns[column][3], widthValue / colSpan);
                            // A fixed width below the preferred width is discarded.
                            if (columns[column][3] < columns[column][0]) {
                                columns[column][3] = 0;
                            }
                        } else if (size[2] != 0) {
                            columns[column][3] = Math.max(columns[column][3], size[2] / colSpan);
                        }
                        column++;
                        // A column-spanning cell is visited again for each spanned column, so it
                        // fills every spanned slot. Example: span 3 sets remainingSpan 3, revisits
                        // at 2 and 1, and moves on at 0.
                        if (remainingSpan > 0 && --remainingSpan > 0) {
                            k--;
                        }
                    }
                }
                row++;
            }
        }
        return new Object[]{cells, columns, rows, new int[]{rowCount, columnCount}};
    }

    /**
     * Places the segments queued in form.segments from index start as one line at y and removes
     * them. The first pass sets x positions and finds the line height and the baseline segment.
     * The second computes vertical offsets by alignment attribute 60 and how far the line reaches
     * above (top) and below (bottomExtra). The third adds top or bottom alignment and each
     * segment's inner offset, and the fourth writes the y positions. Returns the y of the next
     * line.
     */
    private int layoutLine(Form form, int y, int x, int width, int lineHeight, int remaining, int start) {
        int size;
        // With nothing queued from this node the line is empty and y is returned unchanged.
        if ((size = form.segments.size()) != 0 && start < size) {
            int textAlign = 59;
            int styleId;
            if ((styleId = getStyleId(data)) != -1) {
                textAlign = form.styles.getValue(styleId, 16);
            }
            // Text alignment applies only to a partly filled line: 57 shifts by all of the free
            // space and 8 by half of it. Example: 40 px free gives +40 or +20; other values, 59 by
            // default, stay left.
            if (remaining > 0 && remaining < width) {
                if (textAlign == 57) {
                    x += remaining;
                } else if (textAlign == 8) {
                    x += remaining >> 1;
                }
            }
            int align = 111;
            int[] offsets = new int[size - start];
            int count = 0;
            byte[] baselineSegment = null;
            byte[] owner = null;
            int maxFontHeight = 0;
            int baselineHeight = 0;
            // Line parts from text are only 11 bytes and have no style, so a pair's first entry
            // supplies the style used for the part.
            for (int k = start; k < size; k++) {
                byte[] segment;
                if (form.segments.elementAt(k) instanceof byte[][]) {
                    byte[][] pair;
                    owner = (pair = (byte[][]) form.segments.elementAt(k))[0];
                    segment = pair[1];
                } else {
                    segment = (byte[]) form.segments.elementAt(k);
                }
                int segmentStyle = getStyleId(owner == null ? segment : owner);
                maxFontHeight = Math.max(maxFontHeight, StringUtil.fontHeight(getFont(form, segmentStyle)));
                int segmentLineHeight = getStyleValue(12, segmentStyle, form, 0);
                // Non-text segments only raise the line height; text segments and line parts take
                // part in baseline alignment below.
                if (segment[0] != 0 && segment[0] != 120) {
                    // When the vector holds only one segment and it is type 12 or at most 2 px
                    // tall, the line shrinks to that height, so a rule does not take a full text
                    // line.
                    if (size == 1 && (segment[0] == 12 || getPackedValueLow(segment, 5) <= 2)) {
                        lineHeight = getPackedValueLow(segment, 5);
                        maxFontHeight = 0;
                    } else if (segmentLineHeight > lineHeight) {
                        lineHeight = segmentLineHeight;
                    }
                } else {
                    align = 111;
                    if (segmentStyle != -1) {
                        align = form.styles.getValue(segmentStyle, 60);
                    }
                    // Among baseline-aligned text, the segment with the tallest style line height,
                    // or else the first one, becomes the baseline segment. Later ones with no line
                    // height or the same height are marked -1 so they sit at offset 0.
                    if (align == 111) {
                        if (segmentLineHeight > lineHeight) {
                            baselineSegment = segment;
                            lineHeight = segmentLineHeight;
                            baselineHeight = segmentLineHeight;
                        } else if (baselineSegment == null) {
                            baselineSegment = segment;
                            baselineHeight = segmentLineHeight;
                        } else if (segmentLineHeight <= 0 || segmentLineHeight == baselineHeight) {
                            offsets[count] = -1;
                        }
                    }
                }
                // Each segment's x is its left margin past the previous segment's right edge; y is
                // set to 0 until the offsets are known.
                int segmentX = x + marginLeft(owner == null ? segment : owner, form, width);
                setPackedValue(segment, 1, segmentX, 0);
                x = segmentX + getPackedLeft(segment, 5) + marginRight(owner == null ? segment : owner, form, width);
                count++;
            }
            int top = 0;
            int bottomExtra = 0;
            // A baseline segment's own height replaces the largest font height when working out
            // the baseline.
            if (baselineSegment != null) {
                maxFontHeight = getPackedValueLow(baselineSegment, 5);
            }
            // The line is never shorter than its tallest font.
            if (lineHeight < maxFontHeight) {
                lineHeight = maxFontHeight;
            }
            int halfLeading;
            int baseline = (halfLeading = (lineHeight - maxFontHeight + 1) / 2) + maxFontHeight;
            int alignIndex = 0;
            byte[] heightOwner = null;
            // top holds the most negative offset, showing how far the line reaches above y, and
            // bottomExtra how far below lineHeight.
            for (int k = start; k < size; k++) {
                byte[] segment;
                if (form.segments.elementAt(k) instanceof byte[][]) {
                    byte[][] pair;
                    heightOwner = (pair = (byte[][]) form.segments.elementAt(k))[0];
                    segment = pair[1];
                } else {
                    segment = (byte[]) form.segments.elementAt(k);
                }
                int segmentStyle = getStyleId(heightOwner == null ? segment : heightOwner);
                int segmentHeight = getPackedValueLow(segment, 5);
                if (segment[0] != 0 && segment[0] != 120) {
                    segmentHeight = segmentHeight + marginTop(segment, form) + marginBottom(segment, form);
                } else {
                    int styleLineHeight;
                    if ((styleLineHeight = getStyleValue(12, segmentStyle, form, 0)) != 0) {
                        segmentHeight = styleLineHeight;
                    }
                }
                if (segmentStyle != -1) {
                    align = form.styles.getValue(segmentStyle, 60);
                }
                // Value 111 aligns the segment's bottom with the baseline, 114 hangs it at
                // halfLeading, and 116 aligns its bottom with the line's bottom. Example: baseline
                // 18 and a 30 px image give offset -12, so top becomes -12.
                if (segment != baselineSegment && offsets[alignIndex] != -1) {
                    switch (align) {
                        case 111:
                            offsets[alignIndex] = baseline - segmentHeight;
                            if (offsets[alignIndex] < top) {
                                top = offsets[alignIndex];
                            }
                            break;
                        case 114:
                            offsets[alignIndex] = halfLeading;
                            if (segmentHeight + halfLeading > bottomExtra + lineHeight) {
                                bottomExtra = segmentHeight + halfLeading - lineHeight;
                            }
                            break;
                        case 116:
                            offsets[alignIndex] = -(segmentHeight + halfLeading - lineHeight);
                            if (offsets[alignIndex] < top) {
                                top = offsets[alignIndex];
                            }
                            break;
                        default:
                            break;
                    }
                    int fullHeight = -top + lineHeight + bottomExtra;
                    // Value 58 extends top for segments taller than the line, and 115 centres
                    // them, growing top or bottomExtra as needed.
                    switch (align) {
                        case 58:
                            if (segmentHeight > fullHeight) {
                                top += lineHeight + bottomExtra - segmentHeight;
                            }
                            break;
                        case 115:
                            if (lineHeight - segmentHeight < top << 1) {
                                top = (lineHeight - segmentHeight + 1) / 2;
                            }
                            if (segmentHeight - lineHeight > bottomExtra << 1) {
                                bottomExtra = segmentHeight - lineHeight + top;
                            }
                            offsets[alignIndex] = (lineHeight - segmentHeight) / 2;
                            break;
                        default:
                            break;
                    }
                    alignIndex++;
                } else {
                    offsets[alignIndex++] = 0;
                }
            }
            int offsetIndex = 0;
            byte[] offsetOwner = null;
            // This pass uses each segment's outer height: margins for non-text segments, or the
            // style line height for text, where the inner offset centres the glyph height.
            for (int k = start; k < size; k++) {
                byte[] segment;
                if (form.segments.elementAt(k) instanceof byte[][]) {
                    byte[][] pair;
                    offsetOwner = (pair = (byte[][]) form.segments.elementAt(k))[0];
                    segment = pair[1];
                } else {
                    segment = (byte[]) form.segments.elementAt(k);
                }
                int segmentStyle = getStyleId(offsetOwner == null ? segment : offsetOwner);
                int segmentHeight = getPackedValueLow(segment, 5);
                int offset;
                int outerHeight;
                if (segment[0] != 0 && segment[0] != 120) {
                    offset = marginTop(segment, form);
                    outerHeight = segmentHeight + offset + marginBottom(segment, form);
                } else {
                    int styleLineHeight;
                    if ((styleLineHeight = getStyleValue(12, segmentStyle, form, 0)) <= 0) {
                        styleLineHeight = lineHeight;
                    }
                    offset = styleLineHeight - segmentHeight >> 1;
                    outerHeight = styleLineHeight;
                }
                if (segmentStyle != -1) {
                    align = form.styles.getValue(segmentStyle, 60);
                }
                // Value 56 pins to the line's top edge, possibly growing bottomExtra, and 58 pins
                // to its bottom edge.
                switch (align) {
                    case 56:
                        offsets[offsetIndex] = top;
                        if (outerHeight > -top + lineHeight + bottomExtra) {
                            bottomExtra = outerHeight + top - lineHeight;
                        }
                        break;
                    case 58:
                        offsets[offsetIndex] = lineHeight + bottomExtra - outerHeight;
                        break;
                    default:
                        break;
                }
                offsets[offsetIndex++] += offset;
            }
            int segmentIndex = 0;
            for (int k = start; k < size; k++) {
                byte[] segment;
                if (form.segments.elementAt(k) instanceof byte[][]) {
                    segment = ((byte[][]) form.segments.elementAt(k))[1];
                } else {
                    segment = (byte[]) form.segments.elementAt(k);
                }
                // Subtracting top, which is at most 0, moves the whole line down so its highest
                // segment starts at y.
                setPackedValue(segment, 1, getPackedLeft(segment, 1), y + Math.max(0, offsets[segmentIndex] - top));
                segmentIndex++;
            }
            // Removing from the end keeps indices valid and leaves the segments an enclosing node
            // queued before start.
            for (int k = size - 1; k >= start; k--) {
                form.segments.removeElementAt(k);
            }
            // Stores y as this node's height; layout replaces it with the real height when it
            // finishes.
            setPackedValue(data, 5, getPackedLeft(data, 5), y);
            // Example: y 100, lineHeight 18, top -12 and bottomExtra 0 give 130.
            return y + bottomExtra + lineHeight - top;
        }
        return y;
    }

    /**
     * Writes the packed position at offset 1 and the packed size at offset 5.
     */
    public static void setBounds(byte[] element, int x, int y, int width, int height) {
        setPackedValue(element, 1, x, y);
        setPackedValue(element, 5, width, height);
    }

    // packs a 12-bit and a 20-bit value into one int
    public static void setPackedValue(byte[] element, int offset, int high, int low) {
        // high is shifted into the top 12 bits unmasked; low is cut to its lower 20 bits, so any
        // bits above 1048575 are lost.
        Form.writeInt(element, offset, high << 20 | low & 0xfffff);
    }

    public static int getPackedLeft(byte[] element, int offset) {
        // The arithmetic shift can carry the sign bit, so the 0xfff mask is what keeps the result
        // in 0 to 4095.
        return Form.readInt(element, offset) >> 20 & 0xfff;
    }

    public static int getPackedValueLow(byte[] element, int offset) {
        return Form.readInt(element, offset) & 0xfffff;
    }

    private static int getX(byte[] element) {
        return getPackedLeft(element, 1);
    }

    /**
     * In thumbnail mode positions and sizes are converted through form.scale before painting.
     */
    private static int getScaledX(byte[] element, Form form) {
        if (form.isThumbnail()) {
            return form.scale(getPackedLeft(element, 1));
        }
        return getPackedLeft(element, 1);
    }

    private static int getY(byte[] element) {
        return getPackedValueLow(element, 1);
    }

    private static int getScaledY(byte[] element, Form form) {
        if (form.isThumbnail()) {
            return form.scale(getPackedValueLow(element, 1));
        }
        return getPackedValueLow(element, 1);
    }

    public static int getWidth(byte[] element) {
        return getPackedLeft(element, 5);
    }

    /**
     * Scaled sizes are at least 1, so small elements do not vanish from thumbnails.
     */
    public static int getScaledWidth(byte[] element, Form form) {
        if (form.isThumbnail()) {
            return Math.max(1, form.scale(getPackedLeft(element, 5)));
        }
        return getPackedLeft(element, 5);
    }

    public static int getHeight(byte[] element) {
        return getPackedValueLow(element, 5);
    }

    public static int getScaledHeight(byte[] element, Form form) {
        if (form.isThumbnail()) {
            return Math.max(1, form.scale(getPackedValueLow(element, 5)));
        }
        return getPackedValueLow(element, 5);
    }

    /**
     * Left margin is attribute 25. A styled text element with neither margin nor left padding gets
     * 1 px; an unstyled element gets 0.
     */
    private static int marginLeft(byte[] element, Form form, int width) {
        int styleId;
        if ((styleId = getStyleId(element)) != -1) {
            int margin = getStyleValue(25, styleId, form, width);
            if (element[0] == 0 && margin == 0 && paddingLeft(element, form, width) == 0) {
                return 1;
            }
            return margin;
        }
        return 0;
    }

    private static int marginRight(byte[] element, Form form, int width) {
        int styleId;
        if ((styleId = getStyleId(element)) != -1) {
            int margin = getStyleValue(23, styleId, form, width);
            if (element[0] == 0 && margin == 0 && paddingRight(element, form, width) == 0) {
                return 1;
            }
            return margin;
        }
        return 0;
    }

    /**
     * Top margin is attribute 22 and bottom margin attribute 24, resolved with base 0.
     */
    private static int marginTop(byte[] element, Form form) {
        int styleId;
        if ((styleId = getStyleId(element)) != -1) {
            return getStyleValue(22, styleId, form, 0);
        }
        return 0;
    }

    private static int marginBottom(byte[] element, Form form) {
        int styleId;
        if ((styleId = getStyleId(element)) != -1) {
            return getStyleValue(24, styleId, form, 0);
        }
        return 0;
    }

    /**
     * Left padding (41) includes the left border width (33) only when left border style 37 is set,
     * matching the sides paintBox draws. paddingRight and paddingTop follow the same pattern with
     * 39/31/35 and 38/30/34.
     */
    private static int paddingLeft(byte[] element, Form form, int width) {
        int styleId;
        if ((styleId = getStyleId(element)) != -1) {
            return getStyleValue(41, styleId, form, width) + (form.styles.getValue(styleId, 37) == 0 ? 0 : getStyleValue(33, styleId, form, width));
        }
        return 0;
    }

    private static int paddingRight(byte[] element, Form form, int width) {
        int styleId;
        if ((styleId = getStyleId(element)) != -1) {
            return getStyleValue(39, styleId, form, width) + (form.styles.getValue(styleId, 35) == 0 ? 0 : getStyleValue(31, styleId, form, width));
        }
        return 0;
    }

    private static int paddingTop(byte[] element, Form form) {
        int styleId;
        if ((styleId = getStyleId(element)) != -1) {
            return getStyleValue(38, styleId, form, 0) + (form.styles.getValue(styleId, 34) == 0 ? 0 : getStyleValue(30, styleId, form, 0));
        }
        return 0;
    }

    /**
     * Type 16 values are converted by TextMetrics.toPixels; all others go through resolveValue
     * with the given base and are clamped at 0. Without a style every value is 0.
     */
    public static int getStyleValue(int attribute, int styleId, Form form, int base) {
        if (styleId != -1) {
            if (form.styles.getType(styleId, attribute) == 16) {
                return TextMetrics.toPixels(form.styles.getValue(styleId, attribute));
            }
            return Math.max(0, form.styles.resolveValue(styleId, attribute, base));
        }
        return 0;
    }

    /**
     * Display is attribute 5; when it is absent nodes default to 38, the block path in layout, and
     * elements to 37, an inline display.
     */
    private static int getDisplay(Object child, Form form) {
        int display = -1;
        boolean isNode;
        int styleId;
        if ((styleId = getStyleId((isNode = child instanceof LayoutNode) ? ((LayoutNode) child).data : (byte[]) child)) != -1) {
            display = form.styles.getValue(styleId, 5);
        }
        if (display == -1) {
            if (isNode) {
                display = 38;
            } else {
                display = 37;
            }
        }
        return display;
    }

    /**
     * Colour is attribute 4 and background attribute 0; both are 0 when there is no style.
     */
    private static int getColor(int styleId, Form form) {
        if (styleId != -1) {
            return form.styles.getValue(styleId, 4);
        }
        return 0;
    }

    private static int getBackground(int styleId, Form form) {
        if (styleId != -1) {
            return form.styles.getValue(styleId, 0);
        }
        return 0;
    }

    /**
     * Returns 0 for a null element or form instead of consulting the default font.
     */
    public static int getFontOf(byte[] element, Form form) {
        if (element != null && form != null) {
            return getFont(form, getStyleId(element));
        }
        return 0;
    }

    /**
     * Font is attribute 7; -1 or a missing style falls back to the form's default font.
     */
    public static int getFont(Form form, int styleId) {
        int font;
        if ((font = styleId == -1 ? form.defaultFont : form.styles.getValue(styleId, 7)) == -1) {
            return form.defaultFont;
        }
        return font;
    }

    /**
     * Text field 0 indexes form.texts; -1 means the element has no text and null is returned.
     */
    public static char[] getText(byte[] element, Form form) {
        int index;
        if ((index = getField(element, Form.TEXT_FIELDS, 0)) == -1) {
            return null;
        }
        return (char[]) form.texts.elementAt(index);
    }

    public static final String getString(byte[] element, byte[] layout, int field) {
        StringBuffer buffer = new StringBuffer();
        appendString(element, layout, field, buffer);
        return buffer.toString();
    }

    /**
     * A type 5 field's offset points at a 2-byte length, so the characters start 2 bytes later.
     */
    public static final void appendString(byte[] element, byte[] layout, int field, StringBuffer buffer) {
        int offset = getField(element, layout, field);
        StringUtil.appendString(element, offset + 2, StringUtil.readLength(element, offset), buffer);
    }

    /**
     * Fields start right after the attribute block, whose byte length is the short at offset 9.
     * The layout array gives each field's kind: 1 byte, 2 short, 4 int, 5 length-prefixed block
     * whose offset is returned. Other kinds take no bytes. Example: attributes of 6 bytes and
     * layout {2, 5} put field 0 at 17 and field 1's length at 19.
     */
    public static int getField(byte[] element, byte[] layout, int field) {
        int offset = Form.readShort(element, 9) + 9 + 2;
        for (int k = 0; k < layout.length; k++) {
            switch (layout[k]) {
                case 1:
                    if (k == field) {
                        // Byte fields are sign-extended, so a stored 0xff reads as -1, the value
                        // callers test for "unset".
                        return element[offset];
                    }
                    offset++;
                    break;
                case 2:
                    if (k == field) {
                        return Form.readShort(element, offset);
                    }
                    offset += 2;
                    break;
                case 4:
                    if (k == field) {
                        return Form.readInt(element, offset);
                    }
                    offset += 4;
                    break;
                case 5:
                    if (k == field) {
                        return offset;
                    }
                    offset += 2 + Form.readShort(element, offset);
                    break;
                default:
                    break;
            }
        }
        return -1;
    }

    /**
     * Walks the same layout as getField but can only write byte and short fields; if the field
     * index is never reached nothing is written.
     */
    public static void setField(byte[] element, byte[] layout, int field, int value) {
        int offset = Form.readShort(element, 9) + 9 + 2;
        for (int k = 0; k < layout.length; k++) {
            switch (layout[k]) {
                case 1:
                    if (k == field) {
                        element[offset] = (byte) value;
                        return;
                    }
                    offset++;
                    break;
                case 2:
                    if (k == field) {
                        Form.writeShort(element, offset, (short) value);
                        return;
                    }
                    offset += 2;
                    break;
                case 5:
                    offset += StringUtil.readLength(element, offset) + 2;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Attributes run from offset 11 up to 11 plus the short at 9, each one a key byte followed by
     * a value whose size comes from Form.ATTRIBUTE_SIZES for that key. Returns -1 when the key is
     * absent.
     */
    public static int getAttribute(byte[] element, int attribute) {
        int end = Form.readShort(element, 9) + 11;
        int value = -1;
        int offset = 11;
        while (offset < end) {
            byte key;
            // Size 3 is a big-endian unsigned 24-bit value, so bytes 1, 2, 3 read as 66051; size 5
            // returns the offset of a length-prefixed block.
            switch (Form.ATTRIBUTE_SIZES[key = element[offset]]) {
                case 1:
                    if (element[offset] == attribute) {
                        value = element[offset + 1];
                    }
                    offset += 2;
                    break;
                case 2:
                    if (element[offset] == attribute) {
                        value = Form.readShort(element, offset + 1);
                    }
                    offset += 3;
                    break;
                case 3:
                    if (element[offset] == attribute) {
                        value = ((element[offset + 1] & 0xff) << 16) + ((element[offset + 2] & 0xff) << 8) + (element[offset + 3] & 0xff);
                    }
                    offset += 4;
                    break;
                case 4:
                    if (element[offset] == attribute) {
                        value = Form.readInt(element, offset + 1);
                    }
                    offset += 5;
                    break;
                case 5:
                    if (element[offset] == attribute) {
                        value = offset + 1;
                    }
                    offset += Form.readShort(element, offset + 1) + 3;
                    break;
                default:
                    break;
            }
            // The scan ends at the first matching key, so a repeated key keeps its first value.
            if (key == attribute) {
                break;
            }
        }
        return value;
    }

    /**
     * The style id is attribute 0.
     */
    public static int getStyleId(byte[] element) {
        // Elements of 11 bytes or fewer, such as the line parts built in layout, have no attribute
        // block and therefore no style.
        if (element != null && element.length >= 12) {
            return getAttribute(element, 0);
        }
        return -1;
    }

    /**
     * Returns {preferred, minimum, 0} including margins. Text prefers its full width and needs at
     * most its widest character, plus padding. Other elements with attributes use their stored
     * width, after sizeElement when resize is set. Elements of 11 bytes or fewer count only their
     * margins.
     */
    private static int[] measureElement(byte[] element, Form form, int width, boolean resize) {
        int margins;
        int preferred = margins = marginLeft(element, form, width) + marginRight(element, form, width);
        int minimum = margins;
        if (resize) {
            sizeElement(element, width, form);
        }
        if (element[0] == 0) {
            int insets = paddingLeft(element, form, width) + paddingRight(element, form, width);
            int font = getFontOf(element, form);
            int textWidth = StringUtil.textWidth(font, getText(element, form));
            int preferredWidth = margins + textWidth;
            int minimumWidth = margins + Math.min(textWidth, StringUtil.maxCharWidth(font));
            preferred = preferredWidth + insets;
            minimum = minimumWidth + insets;
        } else if (element.length > 11) {
            preferred = margins + getPackedLeft(element, 5);
            minimum = margins + getPackedLeft(element, 5);
        }
        return new int[]{preferred, minimum, 0};
    }

    /**
     * Measures a node as {preferred, minimum, fixed}. Inline children (display 37, 41, 50) add up
     * along a line, line breaks end a line, and any other child takes a line of its own. Preferred
     * is the widest line, minimum the largest child minimum, both plus this node's margins and
     * paddings. Example: inline 30 and 40, a break, then 50 give 70.
     */
    private int[] measureNode(LayoutNode node, Form form, int width, boolean resize, boolean expandTables) {
        int maxLine = 0;
        int fixed = 0;
        int margins = marginLeft(node.data, form, width) + marginRight(node.data, form, width);
        int paddings = paddingLeft(node.data, form, width) + paddingRight(node.data, form, width);
        int line = 0;
        int minimum = 0;
        // Every child is measured against the same width, without subtracting this node's margins
        // or padding.
        int childWidth = width;
        for (int k = 0; k < node.childCount; k++) {
            byte[] element = Form.nodeBytes(node, k);
            boolean isNode = node.children[k] instanceof LayoutNode;
            if (Form.isRenderable(element[0])) {
                int[] size;
                if (isNode) {
                    // Hidden type 25 blocks are skipped, as in layout.
                    if (element[0] == 25 && getField(element, Form.BLOCK_FIELDS, 1) == 1) {
                        continue;
                    }
                    size = measureNode((LayoutNode) node.children[k], form, childWidth, resize, expandTables);
                } else {
                    size = measureElement((byte[]) node.children[k], form, childWidth, resize);
                }
                fixed = size[2];
                int display;
                // fixed keeps the third value of the last renderable child measured, unless a
                // table child replaces it below.
                if ((display = getDisplay(node.children[k], form)) != 37 && display != 41 && display != 50) {
                    // A table child's fixed width becomes the sum of its preferred column widths
                    // plus its own and this node's margins and paddings.
                    if (element[0] == 19 && expandTables) {
                        LayoutNode table = (LayoutNode) node.children[k];
                        int[][] columns = (int[][]) table.gridInfo(form, childWidth)[1];
                        int sum = 0;
                        for (int col = 0; col < columns.length; col++) {
                            sum += columns[col][0];
                        }
                        fixed = sum + paddingLeft(table.data, form, childWidth) + paddingRight(table.data, form, childWidth)
                                + marginLeft(table.data, form, childWidth) + marginRight(table.data, form, childWidth) + margins + paddings;
                    }
                    maxLine = Math.max(maxLine, Math.max(line, size[0]));
                    line = 0;
                } else if (element[0] == 2) {
                    maxLine = Math.max(maxLine, line);
                    line = 0;
                } else {
                    line += size[0];
                }
                minimum = Math.max(minimum, size[1]);
            }
        }
        // The last line may be wider than all earlier ones.
        int max = Math.max(maxLine, line);
        return new int[]{max + margins + paddings, minimum + margins + paddings, fixed};
    }

    /**
     * Paints a shared outline around the union of the elements' rectangles. Each rectangle is
     * inflated by the inset and turned into a start edge and an end edge, kept sorted by x in the
     * edges vector. A sweep over every distinct top and bottom y then counts, between neighbouring
     * edges, how many rectangles cover the band above and the line below. Borders are drawn where
     * coverage changes between zero and non-zero, and a translucent tile fills covered bands that
     * no large rectangle covers.
     */
    static void paintRegions(Painter painter, Form form, Vector elements, int fixedWidth) {
        int[] bounds = new int[4];
        // groups of five: x, top, bottom, +1 start / -1 end, shading
        Vector edges = new Vector();
        int top = Integer.MAX_VALUE;
        boolean showHint = false;
        // Rectangles wider than 40 and taller than twice the default font height plus 2 count as
        // large and are left unshaded.
        int minHeight = 2 + (StringUtil.fontHeight(form.defaultFont) << 1);
        int count;
        int inset;
        // A single element gets a 2 px inset, several get 3 px.
        if ((count = elements.size()) == 1) {
            inset = 2;
        } else {
            inset = 3;
        }
        int index = 0;
        while (index < count) {
            byte[] element = (byte[]) elements.elementAt(index);
            form.locate(form.rootNode, element, bounds);
            bounds[2] = fixedWidth > 0 ? fixedWidth : getScaledWidth(element, form);
            bounds[3] = getScaledHeight(element, form);
            // The hint is shown only for a single type 3 element wider than
            // AppContext.wideThreshold whose image data is present.
            if (element[0] == 3 && bounds[2] > AppContext.wideThreshold && count == 1) {
                int imageIndex = getField(element, element[0] == 3 ? Form.IMAGE_FIELDS : Form.OBJECT_FIELDS, 0);
                showHint = form.imageData != null && form.imageData.size() > imageIndex && form.imageData.elementAt(imageIndex) != null;
            }
            if (Form.isListRow(element[0])) {
                // List rows only shift 1 px up and left, without the inset.
                bounds[0]--;
                bounds[1]--;
            } else {
                // Grows the box by the inset on each side minus 2 in total; near the origin the
                // box is clamped at 0. Example: inset 3, x 10, width 50 give x 7, width 54.
                if (bounds[0] >= inset) {
                    bounds[0] -= inset;
                    bounds[2] += (inset << 1) - 2;
                } else {
                    bounds[2] += 2 * bounds[0] - 2;
                    bounds[0] = 0;
                }
                if (bounds[1] >= inset) {
                    bounds[1] -= inset;
                    bounds[3] += (inset << 1) - 2;
                } else {
                    bounds[3] += 2 * bounds[1] - 2;
                    bounds[1] = 0;
                }
                // The right edge is kept inside the view minus the inset.
                if (bounds[0] + bounds[2] > form.viewX + form.viewWidth - inset) {
                    bounds[2] = form.viewX + form.viewWidth - inset - bounds[0];
                }
            }
            top = Math.min(top, bounds[1]);
            int left;
            int right = (left = bounds[0]) + bounds[2];
            int position = 0;
            while (true) {
                // Past the last edge this value stands in, one below Integer.MAX_VALUE, so it
                // still passes the start test before the start is inserted, but not afterwards
                // when left is set to Integer.MAX_VALUE.
                int edge = 2147483646;
                if (position < edges.size()) {
                    edge = (Integer) edges.elementAt(position);
                }
                // The start group goes before the first edge at or right of left, then left is set
                // so it is not inserted twice.
                if (edge >= left) {
                    edges.insertElementAt(new Integer(left), position++);
                    edges.insertElementAt(new Integer(bounds[1]), position++);
                    edges.insertElementAt(new Integer(bounds[1] + bounds[3]), position++);
                    edges.insertElementAt(new Integer(1), position++);
                    edges.insertElementAt(new Integer(bounds[2] > 40 && bounds[3] > minHeight ? 1 : 0), position++);
                    left = Integer.MAX_VALUE;
                }
                if (edge > right) {
                    // Inserting each value at the same position pushes the earlier ones right, so
                    // the group ends up in order right, top, bottom, -1, shading.
                    edges.insertElementAt(new Integer(bounds[2] > 40 && bounds[3] > minHeight ? -1 : 0), position);
                    edges.insertElementAt(new Integer(-1), position);
                    edges.insertElementAt(new Integer(bounds[1] + bounds[3]), position);
                    edges.insertElementAt(new Integer(bounds[1]), position);
                    edges.insertElementAt(new Integer(right), position);
                    index++;
                    break;
                }
                // Each group is five entries, so the scan steps by five.
                position += 5;
            }
        }
        // Each sweep stop is a y where some rectangle starts or ends; next collects the smallest
        // such y below the current one.
        int previous = top;
        int next;
        for (; top != Integer.MAX_VALUE; top = next) {
            next = Integer.MAX_VALUE;
            int x = 0;
            int above = 0;
            int below = 0;
            int shaded = 0;
            int pendingShade = 0;
            int position = 0;
            while (position < edges.size()) {
                int aboveBefore = above;
                int belowBefore = below;
                // Edges within 1 px of the first edge in a group are consumed together, so
                // touching rectangles produce no border between them.
                int edgeX = ((Integer) edges.elementAt(position)).intValue() + 1;
                shaded += pendingShade;
                pendingShade = 0;
                do {
                    position++;
                    int start = (Integer) edges.elementAt(position++);
                    int end = (Integer) edges.elementAt(position++);
                    int delta = (Integer) edges.elementAt(position++);
                    int shade = (Integer) edges.elementAt(position++);
                    if (start > top) {
                        next = Math.min(next, start);
                    }
                    if (end > top) {
                        next = Math.min(next, end);
                    }
                    // above counts rectangles covering the band from the previous stop down to
                    // this y, and below those covering the band starting at this y.
                    if (start < top && end >= top) {
                        above += delta;
                        pendingShade += shade;
                    }
                    if (start <= top && end > top) {
                        below += delta;
                    }
                } while (position < edges.size() && ((Integer) edges.elementAt(position)).intValue() <= edgeX);
                // The 1 px allowance is taken back, so edgeX is the edge's x again.
                edgeX--;
                // Covered bands with no large rectangle over them get the translucent tile,
                // created once from colour 21 and cached in imageCache[15], and only when alpha is
                // supported and the app is not busy.
                if (shaded == 0 && aboveBefore > 0) {
                    Image image = null;
                    if (AppInfo.supportsAlpha() && (image = AppContext.getInstance().imageCache[15]) == null) {
                        Image tile;
                        Graphics graphics;
                        (graphics = (tile = Image.createImage(16, 16)).getGraphics()).setColor(Resources.colors[21]);
                        graphics.fillRect(0, 0, tile.getWidth(), tile.getHeight());
                        image = StringUtil.withAlpha(20, tile);
                        AppContext.getInstance().imageCache[15] = image;
                    }
                    if (image != null && !BusyState.getInstance().isBusy()) {
                        painter.pushClip();
                        painter.clipRect(x + 1, previous + 1, edgeX - x, top - previous);
                        for (int ty = previous; ty <= top; ty += image.getHeight()) {
                            for (int tx = x; tx <= edgeX; tx += image.getWidth()) {
                                painter.drawImage(image, tx, ty, 20);
                            }
                        }
                        painter.popClip();
                    }
                }
                painter.setColor(Resources.colors[25]);
                // A 2 px vertical border where coverage of the band above changes between zero and
                // non-zero across this edge.
                if ((aboveBefore == 0) != (above == 0)) {
                    painter.fillRect(edgeX, previous + 1, 2, top - previous);
                }
                // A 2 px horizontal border where the band above and the band below differ in being
                // covered.
                if ((aboveBefore == 0) != (belowBefore == 0)) {
                    painter.fillRect(x + 1, top, edgeX - x, 2);
                }
                x = edgeX;
            }
            previous = top;
        }
        // The hint uses bounds, which still hold the last (only) element's rectangle from the
        // first loop.
        if (showHint && !form.hasFeature(3) && form.status == 2) {
            painter.pushClip();
            painter.clipRect(bounds[0], bounds[1], bounds[2], bounds[3]);
            String hint = StringTable.get(140);
            painter.setColor(Resources.colors[298]);
            painter.fillRect(bounds[0] + 3, bounds[1] + 3, StringUtil.stringWidth(0, hint) + 2, StringUtil.fontHeight(0) + 4);
            painter.setColor(16777215);
            painter.setFont(StringUtil.getFont(0, 8));
            painter.drawString(hint, bounds[0] + 4, bounds[1] + 4, 20);
            painter.popClip();
        }
    }

    /**
     * Paints this node and its subtree with clip coordinates relative to the parent. Nothing is
     * painted when the node has no size, is a hidden type 25 block, or lies outside the clip.
     * Otherwise its box is painted, the painter is translated to the node's position and each
     * child is painted in local coordinates, elements through the helper for their type byte and
     * child nodes recursively.
     */
    public final void paint(Painter painter, Form form, int clipX, int clipY, int clipWidth, int clipHeight, int renderFlags) {
        int originX = painter.translateX;
        int originY = painter.translateY;
        try {
            int x = getX(data);
            int y = getY(data);
            int width = getWidth(data);
            int height = getHeight(data);
            int translateX = x;
            int translateY = y;
            if (width == 0 || height == 0) {
                return;
            }
            // A type 25 block with bit 1 of block field 1 set is hidden along with its subtree.
            if (data[0] == 25 && (getField(data, Form.BLOCK_FIELDS, 1) & 1) != 0) {
                return;
            }
            if (StringUtil.intersects(x, y, width, height, clipX, clipY, clipWidth, clipHeight)) {
                // Type 51 nodes get a frame from Window.drawFrameBox instead of a styled box.
                if (data[0] == 51) {
                    Window.drawFrameBox(painter, data);
                } else {
                    paintBox(painter, data, form, renderFlags);
                }
                // In thumbnail mode the translation is recomputed from the located position,
                // scaled relative to the form origin; the root then translates by 0.
                if (form.isThumbnail()) {
                    int[] position = new int[2];
                    if (this.parent == null) {
                        form.locate(this, data, position);
                        translateX = 0;
                        translateY = 0;
                    } else {
                        Form.locateInParent(this.parent.parent, this.parent, data, position);
                        translateX = form.originX + form.scaleX(position[0] - form.originX);
                        translateY = form.originY + form.scale(position[1] - form.originY);
                    }
                }
                painter.translate(translateX, translateY);
                // Children store positions relative to this node, so the clip is moved into the
                // same space.
                int localClipX = clipX - x;
                int localClipY = clipY - y;
                for (int index = 0; index < this.childCount; index++) {
                    if (children[index] instanceof byte[]) {
                        byte[] element = (byte[]) children[index];
                        // Types 14 and 15 open and close a link: the link state from field 3 is
                        // shifted left with flag 1 set, and paintText reads the flag and the
                        // shifted-back state to colour the text inside.
                        if (element[0] == 14) {
                            byte linkState;
                            if ((linkState = (byte) getField(element, Form.LINK_FIELDS, 3)) != -1) {
                                form.textStyle = linkState;
                            }
                            form.textStyle = (byte) StringUtil.setFlag(form.textStyle <<= 1, 1);
                        } else if (element[0] == 15) {
                            form.textStyle = 0;
                        }
                        if (Form.isPaintable(element[0])) {
                            int elementX = getX(element);
                            int elementY = getY(element);
                            int elementWidth = getWidth(element);
                            int elementHeight = getHeight(element);
                            // Text is not tested against the clip here because paintText tests
                            // each wrapped line itself.
                            if (form.isPainting() && (element[0] == 0 || StringUtil.intersects(elementX, elementY, elementWidth, elementHeight, localClipX, localClipY, clipWidth, clipHeight))) {
                                // Outside full mode every element's styled background and border
                                // is painted beneath its content.
                                if (!form.isFullMode()) {
                                    paintBox(painter, element, form, renderFlags);
                                }
                                switch (element[0]) {
                                    case 0:
                                        paintText(painter, element, form, localClipX, localClipY, clipWidth, clipHeight, renderFlags);
                                        break;
                                    case 3:
                                        paintPicture(painter, element, form, renderFlags);
                                        break;
                                    case 4:
                                        {
                                            // Types 4 and 5 pick one of two icons depending on
                                            // whether the stored value starts with '1'; thumbnails
                                            // skip the icons.
                                            Image image = Resources.getImage(FormUtil.getValue(form.store, element)[0] == '1' ? 18 : 17);
                                            int iconX = getScaledX(element, form);
                                            int iconY = getScaledY(element, form);
                                            if (!form.isThumbnail()) {
                                                painter.drawImage(image, iconX, iconY, 0);
                                            }
                                            break;
                                        }
                                    case 5:
                                        {
                                            Image image = Resources.getImage(FormUtil.getValue(form.store, element)[0] == '1' ? 16 : 15);
                                            int iconX = getScaledX(element, form);
                                            int iconY = getScaledY(element, form);
                                            if (!form.isThumbnail()) {
                                                painter.drawImage(image, iconX, iconY, 0);
                                            }
                                            break;
                                        }
                                    case 6:
                                        paintFileInput(painter, element, form);
                                        break;
                                    case 7:
                                        {
                                            painter.save();
                                            int fieldX = getScaledX(element, form);
                                            int fieldY = getScaledY(element, form);
                                            int fieldWidth = getScaledWidth(element, form);
                                            int fieldHeight = getScaledHeight(element, form);
                                            int styleId = getStyleId(element);
                                            painter.pushClip();
                                            painter.clipRect(fieldX, fieldY, fieldWidth, fieldHeight);
                                            boolean thumbnail = form.isThumbnail();
                                            int font = getFont(form, styleId);
                                            int lineMode = getField(element, Form.INPUT_FIELDS, 1);
                                            int inputType = getField(element, Form.INPUT_FIELDS, 2);
                                            char[] value = FormUtil.getValue(form.store, element);
                                            boolean placeholder = false;
                                            // An empty value is replaced by the text of input
                                            // field 3 and drawn in the placeholder colour 367.
                                            if (value == null || value.length <= 0) {
                                                value = StringUtil.readString(element, getField(element, Form.INPUT_FIELDS, 3)).toCharArray();
                                                placeholder = true;
                                            }
                                            painter.setColor(Resources.colors[147]);
                                            painter.fillRect(fieldX + 1, fieldY + 1, fieldWidth - 2, fieldHeight - 2);
                                            if (!thumbnail && value != null && value.length > 0) {
                                                painter.setColor(Resources.colors[placeholder ? 367 : 146]);
                                                painter.setFont(font);
                                                int textX = fieldX + 5;
                                                int textWidth = fieldWidth - 10;
                                                // Input type 3 shows a fixed run of asterisks
                                                // instead of the value, but the placeholder is shown
                                                // as is.
                                                if (inputType == 3 && !placeholder) {
                                                    painter.drawText("*********", textX, fieldY, textWidth, fieldHeight, 1, 2);
                                                } else if (lineMode == 1) {
                                                    painter.drawTextClipped(new String(value), textX, fieldY, textWidth, fieldHeight, 1, 2, "...", true, 0);
                                                } else if (lineMode == 2) {
                                                    painter.drawWrapped(value, textX, fieldY + 2, textWidth, fieldHeight);
                                                }
                                            }
                                            painter.popClip();
                                            painter.setColor(Resources.colors[148]);
                                            painter.drawFrame(fieldX, fieldY, fieldWidth, fieldHeight);
                                            painter.restore();
                                            break;
                                        }
                                    case 9:
                                        {
                                            painter.save();
                                            painter.setColor(0);
                                            boolean thumbnail = form.isThumbnail();
                                            int styleId = getStyleId(element);
                                            int boxX = getX(element);
                                            int boxY = getY(element);
                                            int boxWidth = getWidth(element);
                                            int boxHeight = getHeight(element);
                                            int[] colors = Resources.colors;
                                            int textPadding = 5;
                                            int right = boxX + boxWidth;
                                            int bottom = boxY + boxHeight;
                                            int buttonX;
                                            // The button occupies the rightmost 20 px, with its
                                            // inner gradient and frame 1 px inside.
                                            int buttonInnerX = (buttonX = right - 20) + 1;
                                            int buttonInnerY = boxY + 1;
                                            int buttonInnerWidth = 18;
                                            int buttonInnerHeight = boxHeight - 2;
                                            int buttonFrameWidth = 17;
                                            int buttonFrameHeight = boxHeight - 3;
                                            // The arrow is anchored at the button's centre, moved
                                            // 1 px left and 3 px down.
                                            int arrowX = buttonX + (right - buttonX >> 1);
                                            int arrowY = boxY + (bottom - boxY >> 1);
                                            arrowX--;
                                            arrowY += 3;
                                            // Thumbnails scale every coordinate and skip the arrow
                                            // and the selected text.
                                            if (thumbnail) {
                                                boxX = form.scale(boxX);
                                                boxY = form.scale(boxY);
                                                boxWidth = form.scale(boxWidth);
                                                boxHeight = form.scale(boxHeight);
                                                buttonX = form.scale(buttonX);
                                                textPadding = form.scale(5);
                                                buttonInnerX = form.scale(buttonInnerX);
                                                buttonInnerY = form.scale(buttonInnerY);
                                                buttonInnerWidth = form.scale(18);
                                                buttonInnerHeight = form.scale(buttonInnerHeight);
                                                buttonFrameWidth = form.scale(17);
                                                buttonFrameHeight = form.scale(buttonFrameHeight);
                                                arrowX = form.scale(arrowX);
                                                arrowY = form.scale(arrowY);
                                            }
                                            painter.setColor(colors[226]);
                                            painter.fillRect(boxX + 1, boxY + 1, boxWidth - 2, boxHeight - 2);
                                            painter.setColor(colors[227]);
                                            painter.drawFrame(boxX, boxY, boxWidth, boxHeight);
                                            painter.drawLine(buttonX, boxY, buttonX, boxY + boxHeight - 1);
                                            painter.fillGradient(colors, buttonInnerX, buttonInnerY, buttonInnerWidth, buttonInnerHeight, true, 228, 4);
                                            painter.setColor(colors[232]);
                                            painter.drawRect(buttonInnerX, buttonInnerY, buttonFrameWidth, buttonFrameHeight);
                                            if (!thumbnail) {
                                                // drop-down arrow
                                                painter.setColor(colors[235]);
                                                painter.drawLine(arrowX - 4, arrowY - 4, arrowX, arrowY);
                                                painter.drawLine(arrowX + 1 + 4, arrowY - 4, arrowX + 1, arrowY);
                                                painter.setColor(colors[233]);
                                                painter.drawLine(arrowX - 4, arrowY - 5, arrowX, arrowY - 1);
                                                painter.drawLine(arrowX + 1 + 4, arrowY - 5, arrowX + 1, arrowY - 1);
                                                painter.drawLine(arrowX - 3, arrowY - 5, arrowX, arrowY - 2);
                                                painter.drawLine(arrowX + 1 + 3, arrowY - 5, arrowX + 1, arrowY - 2);
                                                painter.drawLine(arrowX - 3, arrowY - 6, arrowX, arrowY - 3);
                                                painter.drawLine(arrowX + 1 + 3, arrowY - 6, arrowX + 1, arrowY - 3);
                                            }
                                            Vector options = form.dataStore.getOptions(element);
                                            String selected = FormUtil.getSelection(form.store, options, element);
                                            if (!thumbnail && selected != null && selected.length() > 0) {
                                                int font = getFont(form, styleId);
                                                painter.setColor(colors[234]);
                                                painter.setFont(font);
                                                // The selected option's text is clipped with "..."
                                                // to the space between the left padding and the
                                                // button.
                                                painter.drawTextClipped(selected, boxX + textPadding, boxY, buttonX - boxX - (textPadding << 1), boxHeight, 1, 2, "...", true, 0);
                                            }
                                            painter.restore();
                                            break;
                                        }
                                    case 12:
                                        paintSeparator(painter, element);
                                        break;
                                    case 13:
                                        paintButton(painter, element, form, renderFlags);
                                        break;
                                    case 17:
                                        paintPicture(painter, element, form, renderFlags);
                                        break;
                                    case 22:
                                        paintFill(painter, element, form);
                                        break;
                                    case 28:
                                        paintSwitch(painter, element);
                                        break;
                                    case 31:
                                        paintCheck(painter, element);
                                        break;
                                    default:
                                        {
                                            Window.drawRow(painter, element, form);
                                            break;
                                        }
                                }
                            }
                        }
                    } else {
                        ((LayoutNode) children[index]).paint(painter, form, localClipX, localClipY, clipWidth, clipHeight, renderFlags);
                    }
                }
                // Undoes this node's translation so siblings paint in the parent's coordinates.
                painter.translate(-translateX, -translateY);
            }
            // Any exception stops painting this node and its remaining children without reporting;
            // the painter gets back the translation it came with.
            return;
        } catch (Exception e) {
            painter.translate(originX - painter.translateX, originY - painter.translateY);
            return;
        }
    }

    /**
     * Paints a file input as a box with the chosen file name on the left and a button labelled
     * with string 97 on the right. Any exception ends painting early, and the finally block
     * restores the painter state.
     */
    private static void paintFileInput(Painter painter, byte[] element, Form form) {
        int x = getScaledX(element, form);
        int y = getScaledY(element, form);
        int width = getScaledWidth(element, form);
        int height = getScaledHeight(element, form);
        byte font = form.defaultFont;
        String value = new String(FormUtil.getValue(form.store, element));
        boolean thumbnail = form.isThumbnail();
        painter.save();
        try {
            String label = StringTable.get(97);
            // The button is 4 px wider than its label, scaled in thumbnails.
            int buttonWidth = StringUtil.stringWidth(font, label) + 4;
            if (thumbnail) {
                buttonWidth = form.scaleWidth(buttonWidth);
            }
            int[] colors = Resources.colors;
            int buttonX;
            int textRight = (buttonX = x + width - buttonWidth) - 1;
            painter.setColor(colors[133]);
            painter.fillRect(x + 1, y + 1, width - 2, height - 2);
            painter.setColor(colors[134]);
            painter.drawFrame(x, y, width, height);
            painter.drawLine(buttonX - 1, y, buttonX - 1, y + height - 1);
            if (!thumbnail) {
                // An empty value shows the text of file field 2.
                if (StringUtil.isEmpty(value)) {
                    value = getString(element, Form.FILE_FIELDS, 2);
                } else if (value.startsWith("photo://UC_Photo_")) {
                    int photoIndex = Integer.parseInt(value.substring("photo://UC_Photo_".length(), value.indexOf(".png")));
                    if (form.photos != null && form.photos.elementAt(photoIndex) != null) {
                        value = value.substring(8);
                    } else {
                        form.dataStore.request((short) FormUtil.getImageId(element), null);
                        value = null;
                    }
                } else if (value.startsWith(NaviManager.localScheme)) {
                    value = getString(element, Form.FILE_FIELDS, 2);
                }
                if (StringUtil.isNotEmpty(value)) {
                    painter.setColor(colors[140]);
                    painter.drawText(value, x + 1, y, textRight - x - 1, height, 1, 2);
                }
            }
            int fileType = getField(element, Form.FILE_FIELDS, 1);
            int fileMode = getField(element, Form.FILE_FIELDS, 0);
            painter.fillGradient(colors, buttonX, y + 1, buttonWidth - 2, height - 2, true, 135, 4);
            painter.setColor(colors[139]);
            painter.drawRect(buttonX, y + 1, buttonWidth - 2, height - 3);
            // File type 0 with mode 16 shows image 19 centred on the button (anchor 3 is
            // HCENTER|VCENTER in MIDP Graphics); every other combination shows the label.
            if (fileType == 0 && fileMode == 16) {
                Image image;
                if ((image = Resources.getImage(19)) != null) {
                    painter.drawImage(image, buttonX + (buttonWidth >> 1), y + (height >> 1), 3);
                }
            } else {
                painter.setColor(colors[140]);
                painter.drawText(label, buttonX, y, buttonWidth, height, 2, 2);
            }
        } catch (Exception e) {
            return;
        } finally {
            painter.restore();
        }
    }

    /**
     * Draws a type 3 or type 17 element's image, tiled in full mode, or a placeholder with an icon
     * and the label from field 1 when the image is missing. Nothing is drawn for zero-size
     * elements, or for flag-4 type 3 images in simplified dark mode.
     */
    private void paintPicture(Painter painter, byte[] element, Form form, int renderFlags) {
        int flags = Form.getFlags(element);
        if (Resources.isDarkTheme() && form.isSimplified() && element[0] == 3 && StringUtil.hasFlag(flags, 4)) {
            return;
        }
        // An image counts as loadable in full mode or when flagged 1 or 2; it is fetched only when
        // render flag 2 is also set.
        boolean loaded = form.isFullMode() || StringUtil.hasFlag(flags, 2) || StringUtil.hasFlag(flags, 1);
        int width = getScaledWidth(element, form);
        int height = getScaledHeight(element, form);
        if (width > 0 && height > 0) {
            int x = getScaledX(element, form);
            int y = getScaledY(element, form);
            painter.save();
            int imageIndex = getField(element, element[0] == 3 ? Form.IMAGE_FIELDS : Form.OBJECT_FIELDS, 0);
            Image image = null;
            if (StringUtil.hasFlag(renderFlags, 2) && loaded) {
                int[] size = AppContext.getImageSize(form, element, width, height);
                image = AppContext.getInstance().getImage(form, this, indexOfChild(element), flags, imageIndex, size);
            }
            // StringUtil.missingImage counts as no image.
            if (image != null && image != StringUtil.missingImage) {
                if (form.isFullMode()) {
                    Image tile = image;
                    painter.pushClip();
                    painter.clipRect(x, y, width, height);
                    int tileWidth = tile.getWidth();
                    int tileHeight = tile.getHeight();
                    int visibleX = painter.getClipX();
                    int visibleY = painter.getClipY();
                    int visibleWidth = painter.getClipWidth();
                    int visibleHeight = painter.getClipHeight();
                    // small tiles are pre-repeated into a larger image to draw fewer times
                    if (visibleWidth * visibleHeight / (tileWidth * tileHeight) > 500 && tileWidth * tileHeight < 625) {
                        int newWidth = tileWidth;
                        int newHeight = tileHeight;
                        // The tile is repeated four times along the longer direction. Example: a
                        // 10 by 10 tile under a 240 by 300 clip covers 720 tile areas, over 500,
                        // and 30 rows against 24 columns give a 10 by 40 tile; failure to create
                        // it keeps the small tile.
                        if (visibleWidth / tileWidth > visibleHeight / tileHeight) {
                            newWidth = tileWidth << 2;
                        } else {
                            newHeight = tileHeight << 2;
                        }
                        try {
                            Image larger;
                            Graphics graphics = (larger = Image.createImage(newWidth, newHeight)).getGraphics();
                            for (int tx = 0; tx < newWidth; tx += tileWidth) {
                                for (int ty = 0; ty < newHeight; ty += tileHeight) {
                                    graphics.drawImage(tile, tx, ty, 20);
                                }
                            }
                            tile = larger;
                            tileWidth = newWidth;
                            tileHeight = newHeight;
                        } catch (Throwable e) {}
                    }
                    // A tile covering the whole box is drawn once; otherwise only tiles meeting
                    // the visible clip are drawn.
                    if (tileWidth >= width && tileHeight >= height) {
                        painter.drawImage(tile, x, y, 20);
                    } else {
                        for (int ty = y; ty < y + height; ty += tileHeight) {
                            for (int tx = x; tx < x + width; tx += tileWidth) {
                                if (StringUtil.intersects(visibleX, visibleY, visibleWidth, visibleHeight, tx, ty, tileWidth, tileHeight)) {
                                    painter.drawImage(tile, tx, ty, 20);
                                }
                            }
                        }
                    }
                    painter.popClip();
                } else {
                    painter.drawImage(image, x, y, 20);
                }
                // With alpha support in the dark theme the picture is darkened by paintHatch.
                if (AppInfo.supportsAlpha() && Resources.isDarkTheme()) {
                    paintHatch(painter, x, y, width, height);
                }
            } else if (form.imageRefs.elementAt(imageIndex) != null && (element[0] != 3 || !StringUtil.hasFlag(flags, 4))) {
                // The framed placeholder appears only outside thumbnails when data is missing or
                // loading is not allowed; otherwise the box is filled with colour 301.
                if (!form.isThumbnail() && (form.imageData.elementAt(imageIndex) == null || !loaded)) {
                    int outlineColor = Resources.colors[299];
                    int textColor = Resources.colors[300];
                    Image icon = Resources.getImage(!StringUtil.hasFlag(form.mode, 32) && Resources.loadImages != 0 ? 21 : 20);
                    painter.setColor(outlineColor);
                    painter.drawFrame(x, y, width, height);
                    painter.pushClip();
                    painter.clipRect(x + 1, y + 1, width - 1, height - 1);
                    painter.drawImage(icon, x + 1, y + 1, 20);
                    String label;
                    if (StringUtil.isNotEmpty(label = StringUtil.readString(element, getField(element, element[0] == 3 ? Form.IMAGE_FIELDS : Form.OBJECT_FIELDS, 1)))) {
                        painter.setColor(textColor);
                        painter.setFont(0);
                        painter.drawText(label, x + 2 + icon.getWidth(), y + 1, width - 3, height - 2, 1, 1);
                    }
                    painter.popClip();
                } else {
                    painter.setColor(Resources.colors[301]);
                    painter.fillRect(x, y, width, height);
                }
            }
            painter.restore();
            return;
        }
    }

    /**
     * Covers the rectangle with a cached 16 by 16 black tile that StringUtil.withAlpha turned
     * translucent; the tile is created once and kept in imageCache[19].
     */
    public static void paintHatch(Painter painter, int x, int y, int width, int height) {
        AppContext context;
        if ((context = AppContext.getInstance()).imageCache[19] == null) {
            Image image;
            Graphics graphics;
            (graphics = (image = Image.createImage(16, 16)).getGraphics()).setColor(0);
            graphics.fillRect(0, 0, 16, 16);
            context.imageCache[19] = StringUtil.withAlpha(140, image);
        }
        painter.pushClip();
        painter.clipRect(x, y, width, height);
        int bottom = y + height;
        int right = x + width;
        // y itself is advanced row by row, so it no longer holds the original value after the
        // loop.
        for (; y < bottom; y += 16) {
            for (int tx = x; tx < right; tx += 16) {
                painter.drawImage(context.imageCache[19], tx, y, 20);
            }
        }
        painter.popClip();
    }

    /**
     * Draws a text element either as one run from its own geometry or, when segmentTable holds its
     * lines, line by line using each part's end offset. Text is inset by the left and right
     * padding. Backgrounds, background images, predictive-text highlights and decorations are
     * drawn per run, and thumbnails get placeholder boxes instead of glyphs.
     */
    private void paintText(Painter painter, byte[] element, Form form, int clipX, int clipY, int clipWidth, int clipHeight, int renderFlags) {
        painter.save();
        char[] text = getText(element, form);
        int tableIndex = getField(element, Form.TEXT_FIELDS, 1);
        int styleId;
        int color = getColor(styleId = getStyleId(element), form);
        int background = getBackground(styleId, form);
        // Inside a link, states 1 and 2 get fixed colours and others use colour 142 unless the
        // style colour is set and the theme is light; outside links colour 141 replaces an unset
        // colour or any colour in the dark theme.
        if (StringUtil.hasFlag(form.textStyle, 1)) {
            byte linkState;
            if ((linkState = (byte) (form.textStyle >> 1)) == 1) {
                color = Resources.isDarkTheme() ? 5242960 : 8388736;
            } else if (linkState == 2) {
                color = Resources.isDarkTheme() ? 1400599 : 46336;
            } else if (color == 0 || Resources.isDarkTheme()) {
                color = Resources.colors[142];
            }
        } else if (color == 0 || Resources.isDarkTheme()) {
            color = Resources.colors[141];
        }
        int font = getFont(form, styleId);
        painter.setFont(font);
        // Decoration is attribute 17; see paintDecoration.
        int decoration = styleId != -1 && form.styles != null ? form.styles.getValue(styleId, 17) : 0;
        int padLeft = getStyleValue(41, styleId, form, 0);
        int padRight = getStyleValue(39, styleId, form, 0);
        int selectionColor;
        int selectedTextColor;
        if (Resources.isDarkTheme()) {
            selectionColor = 467001;
            selectedTextColor = 3175835;
        } else {
            selectionColor = 12967415;
            selectedTextColor = 2768725;
        }
        // A null entry in segmentTable, left when text stopped wrapping, is treated like a missing
        // index.
        byte[][] lines = tableIndex == -1 ? null : (byte[][]) form.segmentTable.elementAt(tableIndex);
        boolean thumbnail = form.isThumbnail();
        if (lines == null) {
            int textX = getPackedLeft(element, 1) + padLeft;
            int textY = getPackedValueLow(element, 1);
            int textWidth = getPackedLeft(element, 5) - padLeft - padRight;
            int textHeight = getPackedValueLow(element, 5);
            // The clip test uses the padded-in text box; the background then expands back over the
            // paddings.
            if (StringUtil.intersects(textX, textY, textWidth, textHeight, clipX, clipY, clipWidth, clipHeight)) {
                if (thumbnail) {
                    paintTextBox(painter, form.scale(textX), form.scale(textY), form.scale(textWidth), form.scale(textHeight), color);
                } else {
                    if (background != 0 && !Resources.isDarkTheme()) {
                        painter.setColor(background);
                        painter.fillRect(textX - padLeft, textY, textWidth + padLeft + padRight, textHeight);
                    }
                    paintBackgroundImage(painter, element, form, textX - padLeft, textY, textWidth + padLeft + padRight, textHeight, renderFlags);
                    // When the predictive-text controller holds this element, the run is split
                    // into before, selected and after pieces, with the selection drawn on a
                    // highlight colour.
                    if (PredictiveTextController.getInstance().containsSegment(element)) {
                        int[] selection = PredictiveTextController.getInstance().getSegmentBounds(element);
                        int beforeWidth = StringUtil.charsWidth(font, text, 0, selection[0]);
                        int selectedWidth = StringUtil.charsWidth(font, text, selection[0], selection[1] - selection[0]);
                        int afterWidth = textWidth - beforeWidth - selectedWidth;
                        painter.setColor(color);
                        painter.drawChars(text, 0, selection[0], textX, textY);
                        paintDecoration(painter, textX, textY, beforeWidth, textHeight, decoration);
                        int selectedX = textX + beforeWidth;
                        painter.setColor(selectionColor);
                        painter.fillRect(selectedX, textY, selectedWidth, textHeight);
                        painter.setColor(selectedTextColor);
                        painter.drawChars(text, selection[0], selection[1] - selection[0], selectedX, textY);
                        paintDecoration(painter, selectedX, textY, selectedWidth, textHeight, decoration);
                        int afterX = selectedX + selectedWidth;
                        painter.setColor(color);
                        painter.drawChars(text, selection[1], text.length - selection[1], afterX, textY);
                        paintDecoration(painter, afterX, textY, afterWidth, textHeight, decoration);
                    } else {
                        painter.setColor(color);
                        painter.drawChars(text, 0, text.length, textX, textY);
                        paintDecoration(painter, textX, textY, textWidth, textHeight, decoration);
                    }
                }
            }
        } else {
            // Each line covers text from the previous line's end offset up to its own end offset
            // stored at byte 9.
            int lineStart = 0;
            for (int k = 0; k < lines.length; k++) {
                // Thumbnails draw the scaled line without padding adjustments.
                int lineEnd = Form.readShort(lines[k], 9);
                int lineX = getScaledX(lines[k], form) + (thumbnail ? 0 : padLeft);
                int lineY = getScaledY(lines[k], form);
                int lineWidth = getScaledWidth(lines[k], form) - (thumbnail ? 0 : padRight + padLeft);
                int lineHeight = getScaledHeight(lines[k], form);
                if (StringUtil.intersects(lineX, lineY, lineWidth, lineHeight, clipX, clipY, clipWidth, clipHeight)) {
                    if (thumbnail) {
                        paintTextBox(painter, lineX, lineY, lineWidth, lineHeight, color);
                    } else {
                        if (background != 0 && !Resources.isDarkTheme()) {
                            painter.setColor(background);
                            painter.fillRect(lineX - padLeft, lineY, lineWidth + padLeft + padRight, lineHeight);
                        }
                        paintBackgroundImage(painter, element, form, lineX - padLeft, lineY, lineWidth + padLeft + padRight, lineHeight, renderFlags);
                        if (PredictiveTextController.getInstance().containsSegment(element)) {
                            int[] selection = PredictiveTextController.getInstance().getSegmentBounds(element);
                            // Lines that overlap the selection range get the highlight; others are
                            // drawn plainly.
                            if (lineStart <= selection[1] && lineEnd >= selection[0]) {
                                int from = Math.max(lineStart, selection[0]);
                                int to = Math.min(selection[1], lineEnd);
                                int beforeWidth = StringUtil.charsWidth(font, text, lineStart, from - lineStart);
                                int selectedWidth = StringUtil.charsWidth(font, text, from, to - from);
                                int afterWidth = lineWidth - beforeWidth - selectedWidth;
                                painter.setColor(color);
                                painter.drawChars(text, lineStart, from - lineStart, lineX, lineY);
                                paintDecoration(painter, lineX, lineY, lineWidth, lineHeight, decoration);
                                paintDecoration(painter, lineX, lineY, beforeWidth, lineHeight, decoration);
                                int selectedX = lineX + beforeWidth;
                                painter.setColor(selectionColor);
                                painter.fillRect(selectedX, lineY, selectedWidth, lineHeight);
                                painter.setColor(selectedTextColor);
                                painter.drawChars(text, from, to - from, selectedX, lineY);
                                paintDecoration(painter, selectedX, lineY, selectedWidth, lineHeight, decoration);
                                int afterX = selectedX + selectedWidth;
                                painter.setColor(color);
                                painter.drawChars(text, to, lineEnd - to, afterX, lineY);
                                paintDecoration(painter, afterX, lineY, afterWidth, lineHeight, decoration);
                            } else {
                                painter.setColor(color);
                                painter.drawChars(text, lineStart, lineEnd - lineStart, lineX, lineY);
                            }
                        } else {
                            painter.setColor(color);
                            painter.drawChars(text, lineStart, lineEnd - lineStart, lineX, lineY);
                            paintDecoration(painter, lineX, lineY, lineWidth, lineHeight, decoration);
                        }
                    }
                }
                lineStart = lineEnd;
            }
        }
        painter.restore();
    }

    // 105: line at the top, 106: line through the middle
    private static void paintDecoration(Painter painter, int x, int y, int width, int height, int decoration) {
        // Any other value draws nothing. Example: y 100 and height 15 put value 106's line at 107.
        if (decoration == 106 || decoration == 105) {
            int lineY = 0;
            switch (decoration) {
                case 105:
                    lineY = y;
                    break;
                case 106:
                    lineY = y + (height >> 1);
                    break;
                default:
                    break;
            }
            painter.drawLine(x, lineY, x + width - 1, lineY);
        }
    }

    /**
     * The placeholder is clipped to the box so it cannot spill into neighbours.
     */
    private static void paintTextBox(Painter painter, int x, int y, int width, int height, int color) {
        painter.pushClip();
        painter.clipRect(x, y, width, height);
        painter.drawTextPlaceholder(x, y, width, color);
        painter.popClip();
    }

    /**
     * Paints a styled element's background colour, background image and per-side borders. Text
     * (type 0) and rows (type 20), unstyled elements, and everything in the dark theme are
     * skipped. A bottom border style of 35 instead draws a tooltip box with an upward arrow.
     */
    private void paintBox(Painter painter, byte[] element, Form form, int renderFlags) {
        if (!Resources.isDarkTheme() && element[0] != 0 && element[0] != 20) {
            int styleId;
            if ((styleId = getStyleId(element)) == -1) {
                return;
            }
            int borderStyle = -1;
            if (styleId != -1) {
                borderStyle = form.styles.getValue(styleId, 36);
            }
            boolean tooltip = borderStyle == 35;
            painter.save();
            int x = getPackedLeft(element, 1);
            int y = getPackedValueLow(element, 1);
            int width = getPackedLeft(element, 5);
            int height = getPackedValueLow(element, 5);
            // The tooltip body is shrunk, leaving 6 px above for the arrow and 1 px on each side
            // for its frame.
            if (tooltip) {
                y += 6;
                x++;
                width -= 2;
                height -= 8;
            }
            int background;
            if ((background = form.styles.getValue(styleId, 0)) != 0) {
                painter.setColor(background);
                painter.fillRect(x, y, width, height);
            }
            paintBackgroundImage(painter, element, form, x, y, width, height, renderFlags);
            // rows: stroke, color, thickness; columns: top, left, bottom, right
            int[][] borders;
            (borders = new int[3][4])[0][0] = form.styles.getValue(styleId, 34);
            borders[0][1] = form.styles.getValue(styleId, 37);
            borders[0][2] = form.styles.getValue(styleId, 36);
            borders[0][3] = form.styles.getValue(styleId, 35);
            borders[2][0] = getStyleValue(30, styleId, form, 0);
            borders[2][1] = getStyleValue(33, styleId, form, 0);
            borders[2][2] = getStyleValue(32, styleId, form, 0);
            borders[2][3] = getStyleValue(31, styleId, form, 0);
            borders[1][0] = form.styles.getValue(styleId, 26);
            borders[1][1] = form.styles.getValue(styleId, 29);
            borders[1][2] = form.styles.getValue(styleId, 28);
            borders[1][3] = form.styles.getValue(styleId, 27);
            int lineX = x;
            int lineY = y;
            // Each side's border is drawn as thickness lines of its stroke and colour, moving
            // inward one pixel per line. Example: top thickness 2 draws rows y and y + 1.
            if (!tooltip) {
                for (int side = 0; side < 4; side++) {
                    // A side is drawn only when stroke, colour and thickness are all non-zero; the
                    // line origin is reset after each drawn side.
                    if (borders[0][side] != 0 && borders[1][side] != 0 && borders[2][side] != 0) {
                        painter.setStroke(borders[0][side]);
                        painter.setColor(borders[1][side]);
                        for (int k = 0; k < borders[2][side]; k++) {
                            switch (side) {
                                case 0:
                                    painter.drawLine(lineX, lineY, lineX + width - 1, lineY);
                                    lineY++;
                                    break;
                                case 1:
                                    painter.drawLine(lineX, lineY, lineX, lineY + height - 1);
                                    lineX++;
                                    break;
                                case 2:
                                    painter.drawLine(lineX, lineY + height - 1, lineX + width - 1, lineY + height - 1);
                                    lineY--;
                                    break;
                                case 3:
                                    painter.drawLine(lineX + width - 1, lineY, lineX + width - 1, lineY + height - 1);
                                    lineX--;
                                    break;
                                default:
                                    break;
                            }
                        }
                        lineX = x;
                        lineY = y;
                    }
                }
            } else {
                // The tooltip gets a single frame in the top border colour, drawn just outside the
                // shrunk body.
                painter.setColor(borders[1][0]);
                painter.drawFrame(lineX - 1, lineY - 1, width + 2, height + 2);
            }
            // The arrow stands on the top edge 23 px from the left; the inner lines are filled
            // with the background colour to cover the frame below the arrow.
            if (tooltip) {
                int arrowX = lineX + 23;
                int arrowY = lineY - 1;
                painter.setColor(background);
                for (int k = 0; k < 6; k++) {
                    painter.drawLine(arrowX + k, arrowY - k, arrowX + 10 - k, lineY - k);
                }
                painter.setColor(borders[1][0]);
                painter.drawLine(arrowX, arrowY, arrowX + 5, arrowY - 5);
                painter.drawLine(arrowX + 10, arrowY, arrowX + 5, arrowY - 5);
            }
            painter.restore();
            return;
        }
    }

    /**
     * Tiles a style background image (attribute 51) over the rectangle and returns true only when
     * it drew something. Nothing happens without render flag 2. A failed lookup, a missing image
     * or any exception returns false.
     */
    private boolean paintBackgroundImage(Painter painter, byte[] element, Form form, int x, int y, int width, int height, int renderFlags) {
        int styleId = getStyleId(element);
        int imageIndex = -1;
        if (styleId != -1) {
            imageIndex = form.styles.getValue(styleId, 51);
        }
        try {
            if (imageIndex != -1 && StringUtil.hasFlag(renderFlags, 2)) {
                int[] size;
                if ((size = StringUtil.imageSize((byte[]) form.imageData.elementAt(imageIndex)))[0] > 0 && size[1] > 0) {
                    // Zoom is a fixed-point factor with 256 as one; above it the requested size
                    // grows. Example: 100 by 50 at zoom 384 becomes 150 by 75.
                    if (form.zoom > 256) {
                        size[0] = size[0] * form.zoom >> 8;
                        size[1] = size[1] * form.zoom >> 8;
                    }
                    Image image;
                    // The image is looked up by this node's position in its parent.
                    if ((image = AppContext.getInstance().getImage(form, this.parent, this.parent.indexOfChild(this), 0, imageIndex, size)) == StringUtil.missingImage) {
                        image = null;
                    }
                    // 21: repeat horizontally, 22: repeat vertically, 23: no repeat
                    int repeat = form.styles.getValue(styleId, 50);
                    if (image != null) {
                        painter.pushClip();
                        painter.clipRect(x, y, width, height);
                        int tileWidth = image.getWidth();
                        int tileHeight = image.getHeight();
                        int startX = x;
                        int startY = y;
                        // Small tiles under a repeat other than 23 are pre-repeated: eight times
                        // across for 21, eight times down for 22, otherwise four times along the
                        // longer direction. A failed allocation keeps the small tile.
                        if (repeat != 23 && tileWidth * tileHeight < 625 && width * height / (tileWidth * tileHeight) >= 200) {
                            int newWidth = tileWidth;
                            int newHeight = tileHeight;
                            if (repeat == 21) {
                                newWidth = tileWidth << 3;
                            } else if (repeat == 22) {
                                newHeight = tileHeight << 3;
                            } else if (width / tileWidth > height / tileHeight) {
                                newWidth = tileWidth << 2;
                            } else {
                                newHeight = tileHeight << 2;
                            }
                            try {
                                Image larger;
                                Graphics graphics = (larger = Image.createImage(newWidth, newHeight)).getGraphics();
                                for (int tx = 0; tx < newWidth; tx += tileWidth) {
                                    for (int ty = 0; ty < newHeight; ty += tileHeight) {
                                        graphics.drawImage(image, tx, ty, 20);
                                    }
                                }
                                image = larger;
                                tileWidth = newWidth;
                                tileHeight = newHeight;
                            } catch (Throwable e) {}
                        }
                        // Alignment attributes 48 and 49: 59 or -1 keeps the left edge, 56 or -1
                        // keeps the top, 8 centres, 57 and 58 align right and bottom, and any
                        // other value is a pixel offset.
                        int alignX = form.styles.getValue(styleId, 48);
                        int alignY = form.styles.getValue(styleId, 49);
                        if (alignX != -1 && alignX != 59) {
                            if (alignX == 8) {
                                startX = x + (width - tileWidth >> 1);
                            } else if (alignX == 57) {
                                startX = x + (width - tileWidth);
                            } else {
                                startX = x + alignX;
                            }
                        }
                        if (alignY != -1 && alignY != 56) {
                            if (alignY == 8) {
                                startY = y + (height - tileHeight >> 1);
                            } else if (alignY == 58) {
                                startY = y + (height - tileHeight);
                            } else {
                                startY = y + alignY;
                            }
                        }
                        // Draws from the start tile towards the right and bottom edges: repeat 23
                        // draws one tile, 21 one row, 22 one column.
                        int tileX = startX;
                        forward: while (tileX < x + width) {
                            int tileY = startY;
                            while (true) {
                                if (tileY < y + height) {
                                    painter.drawImage(image, tileX, tileY, 20);
                                    if (repeat == 23) {
                                        break;
                                    }
                                    if (repeat != 21) {
                                        tileY += tileHeight;
                                        continue;
                                    }
                                }
                                if (repeat != 22) {
                                    tileX += tileWidth;
                                    continue forward;
                                }
                                break;
                            }
                            break;
                        }
                        // Then steps left from one tile before the start and up from one tile
                        // above it, so tiles before a centred or offset start are filled.
                        if (repeat != 23) {
                            int backX = repeat == 22 ? startX : startX - tileWidth;
                            backward: while (true) {
                                int currentX = backX;
                                if (backX < x - tileWidth) {
                                    break;
                                }
                                int backY = repeat == 21 ? startY : startY - tileHeight;
                                while (true) {
                                    int currentY = backY;
                                    if (backY >= y - tileHeight) {
                                        painter.drawImage(image, currentX, currentY, 20);
                                        if (repeat != 21) {
                                            backY = currentY - tileHeight;
                                            continue;
                                        }
                                    }
                                    if (repeat != 22) {
                                        backX = currentX - tileWidth;
                                        continue backward;
                                    }
                                    break;
                                }
                                break;
                            }
                        }
                        // Darkened in the dark theme when alpha is supported, as paintPicture
                        // does.
                        if (AppInfo.supportsAlpha() && Resources.isDarkTheme()) {
                            paintHatch(painter, x, y, width, height);
                        }
                        painter.popClip();
                        return true;
                    }
                    return false;
                }
                return false;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Draws a button with its background image if any, else a gradient or the style background
     * with light and dark frames, then its label. Type 3 buttons show no label in full mode, and
     * thumbnails get a placeholder box instead.
     */
    private void paintButton(Painter painter, byte[] element, Form form, int renderFlags) {
        painter.save();
        int x = getScaledX(element, form);
        int y = getScaledY(element, form);
        int width = getScaledWidth(element, form);
        int height = getScaledHeight(element, form);
        boolean thumbnail = form.isThumbnail();
        int styleId = getStyleId(element);
        int[] colors = Resources.colors;
        String label = FormUtil.getLabel(form.store, element);
        int buttonType = getField(element, Form.BUTTON_FIELDS, 0);
        boolean dark = Resources.isDarkTheme();
        int textColor = colors[242];
        int styleColor;
        // The style colour replaces colour 242 only in the light theme.
        if (!dark && (styleColor = getColor(styleId, form)) != 0) {
            textColor = styleColor;
        }
        if (!paintBackgroundImage(painter, element, form, x, y, width, height, renderFlags)) {
            int background = getBackground(styleId, form);
            if (!dark && background != 0) {
                painter.fillGradient(new int[]{background}, x + 1, y + 1, width - 3, height - 2, true, 0, 1);
            } else {
                painter.fillGradient(colors, x + 1, y + 1, width - 3, height - 2, true, 236, 4);
            }
            // A styled background switches the frames to fixed colours; otherwise colours 240 and
            // 241 are used.
            painter.setColor(dark ? colors[240] : background == 0 ? colors[240] : 16777215);
            painter.drawRect(x + 1, y + 1, width - 3, height - 3);
            painter.setColor(dark ? colors[241] : background == 0 ? colors[241] : 11382189);
            if (!dark && background != 0) {
                painter.drawRect(x, y, width - 1, height - 1);
            } else {
                painter.drawFrame(x, y, width, height);
            }
        }
        if (label != null && (!form.isFullMode() || buttonType != 3)) {
            if (thumbnail) {
                // The placeholder is a centred quarter-width, half-height box. Example: 80 by 24
                // gives x + 30, y + 6, 20 by 12.
                paintTextBox(painter, x + (width >> 3) * 3, y + (height >> 2), width >> 2, height >> 1, textColor);
            } else {
                int font = getFont(form, styleId);
                painter.setFont(font == -1 ? form.defaultFont : font);
                painter.setColor(textColor);
                painter.drawText(new String(label), x, y, width, height, 2, 2);
            }
        }
        painter.restore();
    }

    /**
     * Fills the element's box with its style background; skipped in the dark theme or when the
     * background is unset.
     */
    private static void paintFill(Painter painter, byte[] element, Form form) {
        if (Resources.isDarkTheme()) {
            return;
        }
        painter.save();
        int x = getScaledX(element, form);
        int y = getScaledY(element, form);
        int width = getScaledWidth(element, form);
        int height = getScaledHeight(element, form);
        int background;
        if ((background = getBackground(getStyleId(element), form)) != 0) {
            painter.setColor(background);
            painter.fillRect(x, y, width, height);
        }
        painter.restore();
    }

    /**
     * Draws a one-pixel-high line across the element's width with colour 299 and stroke 29; its
     * height is not used.
     */
    private static void paintSeparator(Painter painter, byte[] element) {
        painter.save();
        int x = getPackedLeft(element, 1);
        int y = getPackedValueLow(element, 1);
        int width = getPackedLeft(element, 5);
        painter.setColor(Resources.colors[299]);
        painter.setStroke(29);
        // drawLine includes both end points, so the line is width + 1 px long.
        painter.drawLine(x, y, x + width, y);
        painter.restore();
    }

    /**
     * Fills the box with a fixed colour, centres image 25 in it and draws two nested rectangle
     * frames.
     */
    private static void paintSwitch(Painter painter, byte[] element) {
        painter.save();
        int x = getPackedLeft(element, 1);
        int y = getPackedValueLow(element, 1);
        int width = getPackedLeft(element, 5);
        int height = getPackedValueLow(element, 5);
        Image background = Resources.getImage(25);
        painter.setColor(14740470);
        painter.fillRect(x, y, width, height);
        painter.drawImage(background, x + (width - background.getWidth() >> 1), y + (height - background.getHeight() >> 1), 20);
        painter.setColor(11258341);
        painter.drawRect(x, y, width - 1, height - 1);
        painter.setColor(15791611);
        painter.drawRect(x + 1, y + 1, width - 3, height - 3);
        painter.restore();
    }

    /**
     * Draws two overlapping rectangles forming a small cross near the element's top-left corner,
     * in colour 141.
     */
    private static void paintCheck(Painter painter, byte[] element) {
        painter.save();
        int x = getPackedLeft(element, 1);
        int y = getPackedValueLow(element, 1);
        painter.setColor(Resources.colors[141]);
        painter.fillRect(x + 6, y + 3, 2, 4);
        painter.fillRect(x + 5, y + 4, 4, 2);
        painter.restore();
    }
}
