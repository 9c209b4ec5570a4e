/*
 * Keeps a menu tree of Bookmark nodes, with each level a circular doubly linked ring of siblings
 * under a hidden root, and shows it as an overlay on a Window between show and close. show saves
 * the window's soft keys and picks the first entry. paint draws the open levels as cascading
 * lists, and paintWithTitle draws the current level as a grid. Both write each drawn node's
 * rectangle into the node, and hitTest reads those rectangles back for touch input. handleKey and
 * handleTouch move the selection, open and leave submenus, and run a leaf's command through the
 * owning AppContext. Whenever show or navigate enters a list, refreshEnabled sets each entry's
 * enabled flag from the current view's state according to keyMode.
 */
package unnamed;

import java.util.Stack;
import java.util.Vector;

public final class Menu {
    /**
     * Flat record of every node made by addItem, in creation order, separate from the rings; only
     * dispose walks it, to unlink all nodes.
     */
    private java.util.Vector items = null;
    private AppContext owner = null;
    public Window display = null;
    /**
     * Soft-key commands that show reads from the window and close puts back.
     */
    public Command savedLeft = null;
    public Command savedRight = null;
    /**
     * Only used in keyMode -125: the index of the pressed key's character picks the entry, so '0'
     * chooses the first entry, '9' the tenth, '*' the eleventh and '#' the twelfth.
     */
    private static String KEYS = "0123456789*#";
    /**
     * Chooses which enable rules refreshEnabled applies, how digit keys map to entries, whether
     * rows get a "1." style prefix (not in -125) and whether glyph boxes are drawn (only 0 and 1).
     * A negative value also routes commands through runMenuCommand.
     */
    private byte keyMode = 0;
    /**
     * 1 from show until close or dispose; handleKey with no selection closes only while this is 1.
     */
    public byte state = 0;
    /**
     * Hidden parent of the top-level entries; it is never painted, and a list whose parent is this
     * node counts as the top level in navigate, paintWithTitle and hitTest.
     */
    private Bookmark rootItem = null;
    /**
     * Current entry; the ring it sits in is the innermost open list. Paint and show fall back to
     * the root's first child when it is null.
     */
    private Bookmark selected = null;
    /**
     * Set by refreshEnabled when no entry of the selection's list is enabled; while set, handleKey
     * only accepts back and close keys and moveFocus does nothing.
     */
    private boolean suspended = false;
    /**
     * -1 means unset, so paintList picks default placement; paintWithTitle sets both to the panel
     * corner, hitTest uses them as the top-left of the screen catch area, and close resets them.
     */
    public int anchorX = -1;
    public int anchorY = -1;
    /**
     * Drawing cursor that paintList and paintWithTitle move as they lay out rows, and that one
     * list hands on to the next.
     */
    private int drawX = -1;
    private int drawY = -1;
    /**
     * Cleared after the first hint toast shown by activate, so that hint appears only once per
     * menu.
     */
    private boolean firstPass = true;
    /**
     * Overwritten on every paintList with three character widths of the current font.
     */
    public static int minWidth = 60;

    public Menu(AppContext owner) {
        // Room for 40 entries, with keyMode 0 (digit prefixes and glyph boxes shown, commands run
        // through owner.runCommand).
        this(40, 0, owner);
    }

    /**
     * Only creates the hidden root; entries come later through addItem.
     */
    public Menu(int itemCount, int keyMode, AppContext owner, byte flags) {
        this.items = new java.util.Vector(itemCount);
        this.rootItem = new Bookmark();
        this.owner = owner;
        this.keyMode = (byte) keyMode;
        this.rootItem.title = "root";
    }

    public Menu(int itemCount, int keyMode, AppContext owner) {
        this(itemCount, keyMode, owner, (byte) 0);
    }

    public final Bookmark addItem(String title, byte code, Bookmark parent) {
        return this.addItem(title, 0, code, parent);
    }

    /**
     * Appends a new node as the last member of parent's ring (the root's when parent is null); id
     * is cut to a short and code to a byte. Example: for the ring A<->B, adding C walks to B, the
     * node whose next is the head A, then links B->C->A and sets A.prev to C.
     */
    public final Bookmark addItem(String title, int id, int code, Bookmark parent) {
        Bookmark item = new Bookmark();
        item.title = title;
        item.id = (short) id;
        item.code = (byte) code;
        if (parent == null)
            parent = this.rootItem;
        item.parent = parent;
        if (parent.child != null) {
            Bookmark prev = parent.child;
            while (true) {
                // The tail is the node whose next is the head again; every node's parent is the
                // same parent here, so prev.parent.child is parent.child.
                if (prev.next == prev.parent.child) {
                    prev.next = item;
                    parent.child.prev = item;
                    item.prev = prev;
                    item.next = parent.child;
                    break;
                }
                prev = prev.next;
            }
        } else {
            // A lone child forms a ring of one, with next and prev pointing at itself; the ring
            // walks in this class rely on next never being null.
            parent.child = item;
            item.next = item;
            item.prev = item;
        }
        this.items.addElement(item);
        return item;
    }

    /**
     * Draws the selection's list as a grid of cells in a filled panel just above the soft-key bar,
     * with a title row and back button when the list is a submenu. Each cell's rectangle is stored
     * in its node for hitTest.
     */
    public final void paintWithTitle(Painter painter) {
        // Sets every node's rectangle to -1 first, so that entries not drawn this time are skipped
        // by hitItem, whose checks need x >= 0.
        this.resetPositions();
        if (this.selected == null)
            this.selected = this.rootItem.child;
        int fontId = StringUtil.fontOf(painter.getFont());
        int glyphW = StringUtil.charWidth(fontId);
        int glyphH = StringUtil.fontHeight(fontId);
        int contentW = AppContext.screenWidth - 8;
        int pad = 12;
        // A cell is four glyphs wide plus 12 pixels. Example: screenWidth 240 and glyphW 8 give
        // contentW 232, cell 44 and cols 5.
        int cols = contentW / ((glyphW << 2) + 12);
        int itemCount = 0;
        Bookmark walk = this.selected.parent.child;
        // Counts the ring by walking next until it is back at the head.
        do { itemCount++; } while ((walk = walk.next) != this.selected.parent.child);
        // Rounds up, so 7 entries in 5 columns need 2 rows.
        int rows = (itemCount + cols - 1) / cols;
        int titleRowH = glyphH + 10 + 3;
        int cellH;
        int totalH;
        // Shrink the padding until the grid fits into three quarters of the view height
        do {
            // cellH is computed from pad before the decrement, so it keeps the last value tried.
            // Example: glyphH 12, 3 rows and viewHeight 200 give pad 12, cellH 36 and totalH 114,
            // which fits under 150 on the first pass.
            cellH = glyphH + (pad << 1);
            totalH = cellH * rows + 3 * (rows - 1);
            if (this.selected.parent != null && this.selected.parent != this.rootItem)
                totalH += titleRowH;
            pad -= 2;
        } while (totalH > AppContext.viewHeight * 3 / 4 && pad > 2);
        // The frame drawn below is totalH + 6 tall, so its bottom lands 2 pixels above the
        // soft-key bar; the anchors keep this corner for hitTest's screen area.
        this.drawY = this.anchorY = AppContext.softKeyBar[0] - totalH - 2 - 6;
        this.anchorX = 1;
        this.drawX = 1;
        // Spreads the width left over by whole cells: each column gets extraEach, and the first
        // leftover columns of every row get one pixel more. Example: 232 - 44*5 = 12 gives
        // extraEach 2, leftover 2 and colW 46, so the first two columns are 47 wide.
        int extraW = contentW - ((glyphW << 2) + 12) * cols;
        int extraEach = extraW / cols;
        int leftover = extraW % cols;
        int colW = (glyphW << 2) + 12 + extraEach;
        painter.setColor(Resources.colors[335]);
        painter.graphics.fillRect(this.drawX + 1, this.drawY + 1, AppContext.screenWidth - 4, totalH + 6 - 2);
        // Only a submenu (parent not the root) gets the title row with the parent's title.
        if (this.selected.parent != null && this.selected.parent != this.rootItem) {
            painter.drawPanel(this.drawX + 1, this.drawY + 1, AppContext.screenWidth - 4, titleRowH, Resources.colors, 337, 8);
            painter.setColor(Resources.colors[345]);
            painter.drawLine(this.drawX + 1, this.drawY + 1,
                    this.drawX - 1 + AppContext.screenWidth - 4, this.drawY + 1, false);
            painter.setColor(Resources.colors[346]);
            painter.drawString(this.selected.parent.title, this.drawX + 10 + 1, this.drawY + 1,
                    AppContext.screenWidth - 4, titleRowH, 1, 2, false);
            // The back button is two glyphs plus 12 pixels wide and as tall as the title row minus
            // 3.
            int titleBtnW = (glyphW << 1) + 12;
            int titleBtnH = glyphH + 10;
            // The back button sits at the right end of the title row; this rectangle is what
            // hitTest checks.
            this.owner.backButton.x = (short) (this.drawX + 3 + contentW - titleBtnW - 1);
            this.owner.backButton.y = (short) (this.drawY + 3);
            this.owner.backButton.width = (short) titleBtnW;
            this.owner.backButton.height = (short) titleBtnH;
            this.paintItem(painter, this.owner.backButton);
        }
        painter.setColor(Resources.colors[336]);
        painter.drawFrame(this.drawX, this.drawY, AppContext.screenWidth - 2, totalH + 6, 1, false);
        // Cells start below the title row plus a 3 pixel gap, or 3 pixels below the frame top when
        // there is no title.
        if (this.selected.parent != null && this.selected.parent != this.rootItem)
            this.drawY += titleRowH + 3;
        else
            this.drawY += 3;
        this.drawX = 4;
        int col = 0;
        Bookmark cur = this.selected.parent.child;
        int extraLeft = leftover;
        do {
            cur.x = (short) this.drawX;
            cur.y = (short) this.drawY;
            // Post-decrement gives the bonus pixel to the first leftover cells of the row only.
            int pixelBonus = (extraLeft-- <= 0 ? 0 : 1);
            cur.height = (short) cellH;
            // A cell is 3 pixels narrower than its column while the cursor moves 1 pixel more than
            // the column, which leaves a 4 pixel gap between cells.
            cur.width = (short) (colW + pixelBonus - 2 - 1);
            this.paintItem(painter, cur);
            cur = cur.next;
            this.drawX += colW + pixelBonus + 2 - 1;
            // extraLeft restarts with each row, so the extra pixels go to the same columns in every
            // row.
            if (++col % cols == 0) {
                this.drawX = 4;
                this.drawY += cellH + 3;
                extraLeft = leftover;
            }
        } while (cur != this.selected.parent.child);
    }

    /**
     * Picks panel, text colour and accent from three states: selected and enabled, back button
     * (type 16), or a plain entry, where a disabled entry only changes text colour. A disabled
     * selection is drawn as unselected.
     */
    private void paintItem(Painter painter, Bookmark item) {
        int accent;
        int fillColor;
        int iconSet;
        if (item == this.selected && item.enabled) {
            if (item.type == 16) {
                fillColor = Resources.colors[356];
                iconSet = 357;
                accent = 8;
            } else {
                fillColor = Resources.colors[379];
                iconSet = 369;
                accent = 10;
            }
        } else if (item.type == 16) {
            fillColor = Resources.colors[347];
            iconSet = 348;
            accent = 8;
        } else {
            fillColor = (item.enabled ? Resources.colors[366] : Resources.colors[367]);
            iconSet = 365;
            accent = 1;
        }
        painter.drawPanel(item.x, item.y, item.width, item.height, Resources.colors, iconSet, accent);
        painter.setColor(fillColor);
        painter.drawString(item.title, item.x, item.y, item.width, item.height, 2, 2, false);
        // Entries with a submenu get a 9 pixel triangle in their bottom-right corner; the back
        // button never does.
        if (item.child != null && item.type != 16) {
            int arrowX = item.x + item.width - 2;
            int arrowY = item.y + item.height - 9 - 2;
            painter.setColor(item == this.selected ? Resources.colors[380] : Resources.colors[368]);
            painter.graphics.fillTriangle(arrowX, arrowY, arrowX, arrowY + 9, arrowX - 9, arrowY + 9);
        }
    }

    /**
     * Draws every open level as a cascade, outermost first, so inner lists lie on top of outer
     * ones.
     */
    public final void paint(Painter painter) {
        this.resetPositions();
        // Starting from the anchors means -1 at the first list, which lets paintList choose its
        // default right or bottom placement.
        this.drawY = this.anchorY;
        this.drawX = this.anchorX;
        // Build breadcrumb stack from selected back to root (exclusive)
        Stack breadcrumb = new Stack();
        if (this.selected == null) {
            this.selected = this.rootItem.child;
        }
        Bookmark node = this.selected;
        do {
            // Pushes the selection and then each ancestor below the root; popping yields the
            // outermost list first, and each popped node is the entry selected within its own
            // list.
            breadcrumb.push(node);
        } while ((node = node.parent) != null && node != this.rootItem);
        while (breadcrumb.size() != 0) {
            Bookmark parentItem = (Bookmark) breadcrumb.pop();
            // isTopLevel is true only for the last list drawn, the one holding the current
            // selection, which gets the first palette set.
            this.paintList(parentItem, painter, breadcrumb.size() == 0);
        }
    }

    /**
     * Draws anchor's whole sibling list as a bordered box, with an optional scroll window, digit
     * prefixes, glyph boxes and submenu arrows. It stores each shown row's rectangle in its node,
     * then leaves drawX and drawY where the next nested list should start.
     */
    private final void paintList(Bookmark anchor, Painter painter, boolean isTopLevel) {
        if (anchor == null) return;
        Bookmark cursor = anchor.parent.child;
        java.util.Vector visibleItems = new java.util.Vector(8);
        int fontId = StringUtil.fontOf(painter.getFont());
        int rowH = StringUtil.fontHeight(fontId) + 2;
        // Placeholder index; it is always replaced, because anchor is a member of its own ring.
        int selectedIdx = 99999;
        int maxW = 0;
        int keyLabelW = StringUtil.stringWidth(fontId, "9.");
        int glyphBoxW = (StringUtil.charWidth(fontId) << 1) + 7;
        // Measure widest item and index of selected
        do {
            int needed = StringUtil.stringWidth(fontId, cursor.title);
            if (this.keyMode != -125)
                needed += keyLabelW;
            if ((this.keyMode == 0 || this.keyMode == 1)
                    && Glyphs.glyphsFor(cursor.code) != null)
                needed += glyphBoxW;
            if (cursor.child != null)
                needed += 7;
            if (maxW < needed)
                maxW = needed;
            if (cursor == anchor)
                selectedIdx = visibleItems.size();
            visibleItems.addElement(cursor);
        } while ((cursor = cursor.next) != anchor.parent.child);
        minWidth = StringUtil.charWidth(fontId) * 3;
        if (maxW < minWidth) maxW = minWidth;
        // Adds 10 pixels of padding and makes the row one pixel taller, so rowH ends up as font
        // height plus 3.
        maxW += 10;
        rowH++;
        if (maxW > AppContext.viewWidth - 2)
            maxW = AppContext.viewWidth - 2;
        int visibleCount = visibleItems.size();
        int boxH = rowH * visibleCount;
        boolean rightAnchored = AppContext.menuOnRight && !AppInfo.isLeftHanded();
        // Height between the lower of the title and tab bars and the top of the soft-key bar.
        int availableH = AppContext.softKeyBar[0] - Math.max(AppContext.titleBar[1], AppContext.tabBar[1]);
        boolean needsScroll = (boxH > availableH);
        int maxVisible = availableH / rowH;
        int renderedCount = visibleCount;
        int renderedH = boxH;
        // When the list does not fit between the top bars and the soft key bar, one row fewer than
        // fits is shown. The freed row height is split into the up and down arrow strips. Example:
        // availableH 200 and rowH 20 give maxVisible 10, 9 shown rows and renderedH 200.
        if (needsScroll) {
            renderedCount = maxVisible - 1;
            renderedH = renderedCount * rowH + rowH;
            // Marks the list's parent so hitItem also tests the scroll arrow strips of this list.
            anchor.parent.type = 1;
        }
        // Resolve horizontal anchor
        if (rightAnchored) {
            // The first right-anchored list touches the right edge; each later one is placed so
            // its right edge overlaps the previous list's left edge by 2. Example: screenWidth 240
            // and maxW 100 give 139, and a next list of width 80 starts at 61.
            this.drawX = (this.drawX == -1 ? AppContext.screenWidth - maxW - 1 : this.drawX - (maxW - 2));
            if (this.drawX <= 0) this.drawX = 1;
        } else {
            // Left-anchored lists start at the cursor, pushed left only as far as needed to stay
            // on screen.
            if (this.drawX < 0)
                this.drawX = 1;
            if (this.drawX + maxW > AppContext.screenWidth - 1)
                this.drawX = AppContext.screenWidth - maxW - 1;
        }
        // Resolve vertical anchor
        if (this.owner.currentView().isFullScreen() && AppContext.layoutMode == 2) {
            this.drawY = AppContext.softKeyBar[0] - renderedH
                    - StringUtil.fontHeight(AppContext.font) - 6;
        } else if (this.drawY == -1) {
            this.drawY = AppContext.softKeyBar[0] - renderedH;
        } else if (this.drawY + renderedH > AppContext.softKeyBar[0] - 4) {
            this.drawY = AppContext.softKeyBar[0] - 4 - renderedH;
            this.drawY = Math.max(this.drawY,
                    Math.max(AppContext.titleBar[1], AppContext.tabBar[1]));
        }
        if (this.drawX < 0) this.drawX = 0;
        // Final clamp after all anchor rules, so the box never starts off the top-left of the
        // screen.
        if (this.drawY < 0) this.drawY = 0;
        // Background
        int[] pal = Resources.colors;
        painter.graphics.setColor(isTopLevel ? pal[26] : pal[30]);
        painter.graphics.fillRect(this.drawX, this.drawY, maxW, renderedH);
        // Inner border
        painter.graphics.setColor(isTopLevel ? pal[27] : pal[37]);
        painter.graphics.drawRect(this.drawX + 1, this.drawY + 1, maxW - 2, renderedH - 2);
        // Outer border
        painter.graphics.setColor(isTopLevel ? pal[28] : pal[38]);
        painter.graphics.drawRect(this.drawX, this.drawY, maxW, renderedH);
        int scrollStart = 0;
        int savedY = this.drawY;
        if (needsScroll) {
            // Draw upward scroll indicator
            int cx = this.drawX + (maxW >> 1);
            int cy = this.drawY + (rowH >> 2);
            painter.graphics.setColor(isTopLevel ? pal[33] : pal[34]);
            painter.graphics.drawLine(cx, cy, cx, cy);
            painter.graphics.drawLine(cx - 1, cy + 1, cx + 1, cy + 1);
            painter.graphics.drawLine(cx - 2, cy + 2, cx + 2, cy + 2);
            painter.graphics.drawLine(cx - 3, cy + 3, cx + 3, cy + 3);
            this.drawY += rowH >> 1;
            // Scrolls only far enough that the selection is the last shown row. Example:
            // selectedIdx 12 and renderedCount 9 give scrollStart 4, so rows 4 to 12 are shown.
            scrollStart = selectedIdx - (renderedCount - 1);
            if (scrollStart <= 0) scrollStart = 0;
        }
        // Digit label of the first shown entry: '1' plus the scroll offset
        int keyDigit = scrollStart + 49;
        // The window never passes the list end: with scrollStart above 0 it ends at the selection,
        // and at 0 renderedCount is below visibleCount because the list needs scrolling.
        for (int i = scrollStart; i < renderedCount + scrollStart; i++) {
            Bookmark item = (Bookmark) visibleItems.elementAt(i);
            // Only rows in the window get a rectangle; the others keep -1 from resetPositions and
            // are skipped by hitItem.
            item.x = (short) this.drawX;
            item.y = (short) this.drawY;
            item.width = (short) maxW;
            item.height = (short) rowH;
            boolean isSelected = (i == selectedIdx);
            if (isSelected && item.enabled) {
                // savedY remembers the highlighted row so the next nested list opens level with
                // it; without an enabled selection it stays at the box top.
                savedY = this.drawY;
                painter.save();
                painter.fillGradient(new int[]{pal[29], pal[53], pal[54], pal[55], pal[56]},
                        this.drawX + 2, this.drawY + 2, maxW - 3, rowH - 3, false, 0, 5);
                painter.restore();
            }
            if (!item.enabled) {
                painter.setColor(isTopLevel ? pal[31] : pal[39]);
            } else if (isSelected) {
                painter.setColor(isTopLevel ? pal[32] : pal[52]);
            } else {
                painter.setColor(isTopLevel ? pal[33] : pal[34]);
            }
            String label;
            if (this.keyMode != -125) {
                // The prefix is the digit character followed by '.' (46).
                label = StringUtil.prefix(
                        new String(new byte[]{ (byte) keyDigit, 46 }), item.title);
            } else {
                label = item.title;
            }
            int labelAvailW = maxW - 3;
            if (this.keyMode == 0 || this.keyMode == 1) {
                if (Glyphs.glyphsFor(item.code) != null) {
                    // Reserves room for two wide characters plus 6 pixels, matching the glyph
                    // column drawn below.
                    labelAvailW = labelAvailW - 2 * StringUtil.charWidth(fontId, '\u56fd') - 6;
                }
                if (item.child != null)
                    labelAvailW -= 6;
            }
            painter.drawTextClipped(label, this.drawX + 4, this.drawY + 2,
                    labelAvailW, rowH - 3, 1, 2, "...", false, 0);
            char[] glyphs;
            if ((this.keyMode == 0 || this.keyMode == 1)
                    && (glyphs = Glyphs.glyphsFor(item.code)) != null) {
                int gw = StringUtil.charWidth(fontId);
                int gh = rowH - 5;
                // Glyph boxes start two glyph widths plus 6 from the right edge and step gw + 3
                // each.
                int glyphX = this.drawX + maxW - (gw << 1) - 6;
                int glyphY = this.drawY + 3;
                int[] colors = new int[3];
                if (!item.enabled) {
                    colors[0] = pal[49]; colors[1] = pal[50]; colors[2] = pal[51];
                } else if (isSelected) {
                    colors[0] = pal[46]; colors[1] = pal[47]; colors[2] = pal[48];
                } else {
                    colors[0] = pal[43]; colors[1] = pal[44]; colors[2] = pal[45];
                }
                for (int gi = 0; gi < glyphs.length; gi++) {
                    painter.setColor(colors[0]);
                    painter.graphics.fillRect(glyphX + 1, glyphY + 1, gw - 2, gh - 2);
                    painter.drawFrame(glyphX, glyphY, gw, gh, 0, false);
                    painter.setColor(colors[1]);
                    painter.graphics.drawLine(glyphX + 1, glyphY + 1, glyphX + gw - 2, glyphY + 1);
                    painter.setColor(colors[2]);
                    painter.drawString(new String(glyphs, gi, 1),
                            glyphX, glyphY, gw, gh, 2, 2, false);
                    glyphX += gw + 3;
                }
            }
            // Advances once per shown row, so the labels match the digit order handleKey uses.
            keyDigit++;
            if (item.child != null) {
                // A right-pointing triangle, 8 pixels tall, with its tip 3 pixels in from the
                // right edge and centred on the row.
                int ax = this.drawX + maxW - 6 + 3;
                int ay = this.drawY + (rowH >> 1);
                painter.save();
                if (isSelected) {
                    painter.setColor(pal[32]);
                } else {
                    painter.setColor(isTopLevel ? pal[33] : pal[34]);
                }
                painter.graphics.fillTriangle(ax, ay, ax - 4, ay - 4, ax - 4, ay + 4);
                painter.restore();
            }
            this.drawY += rowH;
        }
        // The cursor is now below the last row, so the down arrow fills the bottom half-row strip
        // with its tip pointing down.
        if (needsScroll) {
            // Draw downward scroll indicator
            int cx = this.drawX + (maxW >> 1);
            int cy = this.drawY + (rowH >> 2);
            painter.setColor(isTopLevel ? pal[33] : pal[34]);
            painter.graphics.drawLine(cx, cy, cx, cy);
            painter.graphics.drawLine(cx - 1, cy - 1, cx + 1, cy - 1);
            painter.graphics.drawLine(cx - 2, cy - 2, cx + 2, cy - 2);
            painter.graphics.drawLine(cx - 3, cy - 3, cx + 3, cy - 3);
        }
        // Both sides continue the cascade at the selected row's height; only left-anchored lists
        // move the cursor to their right edge minus 2, while right-anchored ones keep the left
        // edge that the next list is placed against.
        if (rightAnchored) {
            this.drawY = savedY;
        } else {
            this.drawY = savedY;
            this.drawX += maxW - 2;
        }
        visibleItems.removeAllElements();
    }

    /**
     * Hit-test the menu at (x, y) for a tap event and route it.
     */
    public final void handleTouch(int x, int y, int eventType) {
        // All three event types hit-test, and a hit already moves the selection, but only type 2
        // acts on the result. A miss closes, 998 and 999 act like keys 1 and 6, and 1000 activates
        // through key 8.
        switch (eventType) {
            case 0:
            case 1:
            case 2:
                if (this.selected != null) {
                    int[] pressEvents = this.hitTest(x, y);
                    if (pressEvents[0] == -1 && eventType == 2) {
                        this.close();
                        // Setting the flag makes a close request the fuller repaint 62 instead of
                        // 16.
                        pressEvents[1] = 1;
                    } else if (pressEvents[0] == 998 && eventType == 2)
                        this.handleKey(1);
                    else if (pressEvents[0] == 999 && eventType == 2)
                        this.handleKey(6);
                    else if (pressEvents[0] == 1000 && eventType == 2) {
                        this.handleKey(8);
                    } else if (eventType == 2 && this.selected.type == 16)
                        // a press on the back button released off it: the list's head is the
                        // selection again, as the back button is in none of the cell rings
                        this.selected = this.selected.parent.child;
                    // 62 is asked for when the hit landed outside the innermost list or the menu
                    // was closed, otherwise 16.
                    this.owner.requestRepaint(pressEvents[1] == 0 ? 16 : 62);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Walk up the menu hierarchy looking for a hit at screen coord (x, y).
     * @return the hit result (-1 if nothing hit) and a flag set when the hit was outside the innermost list.
     */
    private final int[] hitTest(int x, int y) {
        int hit = -1;
        int[] result = new int[]{0, 0};
        java.util.Vector ancestors = new java.util.Vector();
        // The back button (type 16) is in no ring, so its list is reached through the head of its
        // parent's children.
        Bookmark node = this.selected.type == 16 ? this.selected.parent.child : this.selected;
        do {
            // Innermost list first, then each enclosing list up to but not including the root;
            // hitItem tests the whole ring of the node it gets.
            ancestors.addElement(node);
        } while ((node = node.parent) != null && node != this.rootItem);
        if (Resources.touchMode == 1) {
            // The back button only exists for submenus, so it is tried only when the selection's
            // parent is not the root.
            if (this.selected.parent != null && this.selected.parent != this.rootItem)
                ancestors.addElement(this.owner.backButton);
            // A catch area from the anchors to the soft-key bar, tried last; a press inside it
            // returns 1001 instead of -1, so handleTouch does not close.
            Bookmark screen = new Bookmark();
            screen.x = (short) this.anchorX;
            screen.y = (short) this.anchorY;
            screen.width = (short) AppContext.screenWidth;
            screen.height = (short) (AppContext.softKeyBar[0] - screen.y);
            screen.type = 32;
            ancestors.addElement(screen);
        }
        while (ancestors.size() != 0) {
            hit = this.hitItem((Bookmark) ancestors.elementAt(0), x, y);
            // Only the first test can find result[0] still 0 on a miss, so the flag means the
            // innermost list was missed.
            if (result[0] == 0 && hit == -1) result[0] = 1;
            // Any value of 0 or more, including the scroll codes, ends the search.
            if (hit < 0) {
                ancestors.removeElementAt(0);
            } else {
                if (result[0] == 1) result[1] = 1;
                break;
            }
        }
        ancestors.removeAllElements();
        return new int[]{ hit, result[1] };
    }

    /** Hit-test an item or its list. Returns -1 = miss, 1000 = hit enabled item,
     *  1001 = hit disabled item or screen area, 998/999 = scroll up/down, 10001 = scroll zone while a submenu is open. */
    private final int hitItem(Bookmark item, int x, int y) {
        if (item == null) return -1;
        int result = -1;
        // Back button: a hit selects it and clears suspended.
        if (item.type == 16) {
            if (StringUtil.overlaps(x, y, item.x, item.y, item.width, item.height)) {
                result = 1000;
                this.selected = item;
                this.suspended = false;
            }
            return result;
        }
        if (item.type == 32) {
            if (StringUtil.overlaps(x, y, item.x, item.y, item.width, item.height)) {
                result = 1001;
            }
            return result;
        }
        Bookmark sibling = item.parent.child;
        Bookmark first = sibling;
        // Scroll strips are checked only for a list that paintList marked as scrolling.
        boolean checkScroll = (item.parent.type == 1);
        boolean isFirst = true;
        // Each scroll strip is half a font height deep, just above the first shown row and just
        // below the last.
        int halfH = StringUtil.fontHeight(AppContext.font) >> 1;
        do {
            // Rows outside the shown window or not drawn this time have x -1 and are ignored.
            if (sibling.x >= 0) {
                if (checkScroll) {
                    // A press above the first shown row scrolls up, unless a submenu of this list
                    // is open (its head has a rectangle), which yields 10001 instead.
                    if (isFirst && y >= sibling.y - halfH && y < sibling.y) {
                        if (item.child != null && item.child.x >= 0)
                            return 10001;
                        return 998;
                    }
                    // The last shown row is the one whose next row has no rectangle; a press in
                    // the strip below it scrolls down.
                    if (sibling.next.x < 0 && y >= sibling.y + sibling.height
                            && y < sibling.y + sibling.height + halfH) {
                        if (item.child != null && item.child.x >= 0)
                            return 10001;
                        return 999;
                    }
                    isFirst = false;
                }
                // Enabled rows become the selection and give 1000; disabled rows give 1001, which
                // ends the search without selecting.
                if (StringUtil.overlaps(x, y, sibling.x, sibling.y, sibling.width, sibling.height)) {
                    if (sibling.enabled) {
                        result = 1000;
                        this.selected = sibling;
                        this.suspended = false;
                    } else {
                        result = 1001;
                    }
                    return result;
                }
            }
        } while ((sibling = sibling.next) != first);
        return result;
    }

    /**
     * Maps one key code to menu actions. The digit, touch and plain-key branches are exclusive and
     * are tried in that order after the suspended check. Every path that does not return early
     * ends with flushPaint.
     */
    public final void handleKey(int key) {
        if (this.selected == null) {
            if (this.state == 1)
                this.close();
            return;
        }
        boolean doRepaint = true;
        // With nothing enabled in the list, only going back (2 or '*') and closing (-7) are
        // accepted.
        if (this.suspended) {
            if (key == 2 || key == 42) {
                this.navigate(-1);
                this.suspended = false;
            }
            if (-7 == key) {
                this.close();
                this.suspended = false;
            }
        } else if (KeyUtil.isDigitKey(key)) {
            // Outside keyMode -125, '*' (42) goes back and '#' (35) opens the selection; in -125
            // both are selection keys from KEYS.
            if (this.keyMode != -125 && (key == 35 || key == 42)) {
                this.navigate(key == 42 ? -1 : 1);
            } else {
                java.util.Vector siblings = itemsOf(this.selected);
                int idx;
                // indexOf takes the key code as a character. Example: key 51 ('3') gives index 2,
                // the third entry in mode 0, but index 3 in mode -125.
                if (this.keyMode == -125)
                    idx = KEYS.indexOf(key);
                else
                    idx = "123456789".indexOf(key);
                // Keys with no matching or enabled entry return before the repaint and flush.
                if (idx == -1 || idx >= siblings.size()) return;
                Bookmark item = (Bookmark) siblings.elementAt(idx);
                if (!item.enabled) return;
                this.selected = item;
                // In keyMode -125 a digit picks an entry by id in the current view; otherwise a
                // leaf runs its code (except -128) and a branch opens.
                if (this.keyMode == -125) {
                    this.close();
                    this.owner.currentView().selectEntry(this.selected.id);
                } else {
                    byte code = this.selected.code;
                    if (this.selected.child == null) {
                        this.close();
                        if (code != -128)
                            this.runCommand(code);
                    } else {
                        this.navigate(1);
                    }
                }
                siblings.removeAllElements();
            }
        } else if (Resources.touchMode == 1) {
            if (!this.suspended && this.selected != null) {
                switch (key) {
                    // Keys 1 and 6 walk the ring backward and forward for the nearest enabled
                    // entry with the same x, which is the same column in the grid; keys 2 and 5
                    // take the nearest enabled entry in either direction. Each walk stops when it
                    // returns to the selection, leaving it unchanged.
                    case 1:
                        Bookmark scanUp = this.selected.prev;
                        while (this.selected != scanUp) {
                            if (scanUp.x == this.selected.x && scanUp.enabled) {
                                this.selected = scanUp;
                                break;
                            }
                            scanUp = scanUp.prev;
                        }
                        break;
                    case 2:
                        Bookmark walkUp = this.selected.prev;
                        while (this.selected != walkUp) {
                            if (walkUp.enabled) {
                                this.selected = walkUp;
                                break;
                            }
                            walkUp = walkUp.prev;
                        }
                        break;
                    case 5:
                        Bookmark walkDown = this.selected.next;
                        while (this.selected != walkDown) {
                            if (walkDown.enabled) {
                                this.selected = walkDown;
                                break;
                            }
                            walkDown = walkDown.next;
                        }
                        break;
                    case 6:
                        Bookmark scanDown = this.selected.next;
                        while (this.selected != scanDown) {
                            if (scanDown.x == this.selected.x && scanDown.enabled) {
                                this.selected = scanDown;
                                break;
                            }
                            scanDown = scanDown.next;
                        }
                        break;
                    case 8:
                    case -6:
                        this.activate();
                        break;
                    case -7:
                        this.close();
                        break;
                }
                // Touch-mode keys ask for repaint 16 here, and doRepaint is still true, so 62 is
                // asked for too.
                this.owner.requestRepaint(16);
            }
        } else {
            switch (key) {
                case 2:
                case 52:
                    this.navigate(-1);
                    break;
                case 5:
                case 54:
                    this.navigate(1);
                    // navigate and moveFocus already ask for repaint 16, so the fuller repaint is
                    // skipped for these keys.
                    doRepaint = false;
                    break;
                case 1:
                case 50:
                    this.moveFocus(-1);
                    doRepaint = false;
                    break;
                case 6:
                case 56:
                    this.moveFocus(1);
                    doRepaint = false;
                    break;
                case 8:
                case 53:
                case -6:
                    this.activate();
                    break;
                case -7:
                    this.close();
                    break;
            }
        }
        if (doRepaint) {
            this.owner.requestRepaint(62);
        }
        this.owner.flushPaint();
    }

    private void activate() {
        // A disabled or missing selection does nothing, whatever the key.
        if (this.selected == null || !this.selected.enabled) return;
        if (this.keyMode == -125) {
            this.close();
            this.owner.currentView().openEntry(this.selected.id, new int[1]);
            return;
        }
        byte code = this.selected.code;
        // Activating the back button leaves the current list, making its parent the selection.
        if (this.selected.type == 16) {
            this.navigate(-1);
            return;
        }
        if (this.selected.child == null) {
            this.close();
            if (code != -128) {
                this.runCommand(code);
                if (this.keyMode == 0) {
                    if (this.firstPass) {
                        // Parallel tables: the command code at index i shows the string at index
                        // i. For example, code 14 shows string 474, and only the first matching
                        // command since the menu was made shows a toast.
                        int[] keyCodes = { 1, 11, 12, 14, 23, 21, 4, 28, 13 };
                        int[] stringIds = {
                            471, 472, 473, 474, 475, 476, 477, 478, 479
                        };
                        boolean matched = false;
                        int matchIdx = -1;
                        for (int i = 0; i < keyCodes.length; i++) {
                            if (code == keyCodes[i]) {
                                matched = true;
                                matchIdx = i;
                                break;
                            }
                        }
                        if (matched) {
                            this.owner.showToast(StringTable.get(stringIds[matchIdx]));
                            this.firstPass = false;
                        }
                    }
                }
            }
        } else {
            this.navigate(1);
        }
    }

    private void runCommand(byte code) {
        // Non-negative modes run the code directly; negative modes pass the mode along with the
        // code.
        if (this.keyMode >= 0) {
            this.owner.runCommand(code);
        } else {
            this.owner.runMenuCommand(this.keyMode, code, null);
        }
    }

    /**
     * 1 opens the selection's submenu and -1 leaves the current list; any other value, or no
     * selection, does nothing.
     */
    private void navigate(int direction) {
        if ((direction != -1 && direction != 1) || this.selected == null)
            return;
        if (direction == 1) {
            // On a leaf the selection stays where it is.
            if (this.selected.child != null) {
                // Opening a submenu first selects its head; refreshEnabled may then move the
                // selection to the first enabled entry or set suspended.
                this.selected = this.selected.child;
                this.refreshEnabled();
            }
            this.owner.requestRepaint(16);
        } else if (direction == -1 && this.selected.parent != null) {
            // Leaving a top-level list closes the whole menu instead.
            if (this.selected.parent != this.rootItem) {
                this.selected = this.selected.parent;
            } else {
                this.close();
                this.owner.requestRepaint(62);
            }
        }
        if (Resources.touchMode == 1) {
            // Keeps the back button's parent on the current list's parent, which hitTest and
            // activate use to find the list it belongs to.
            this.owner.backButton.parent = this.selected.parent;
        }
    }

    private void moveFocus(int direction) {
        // The do-while below only ends on an enabled entry; the suspended check, which
        // refreshEnabled sets when none is enabled, stops it from circling forever.
        if (this.suspended) return;
        if ((direction == -1 || direction == 1) && this.selected != null) {
            do {
                if (direction == 1) {
                    this.selected = this.selected.next;
                } else if (direction == -1) {
                    this.selected = this.selected.prev;
                }
            } while (!this.selected.enabled);
            this.owner.requestRepaint(16);
        }
    }

    /**
     * Needs display to be set by show, since it writes the saved soft keys back to it. The overlay
     * is cleared only if it still points at this menu, and the anchors are reset so the next paint
     * places lists by default.
     */
    public final void close() {
        this.state = 0;
        this.display.setSoftKeys(this.savedLeft, this.savedRight);
        if (this.display.overlay == this)
            this.display.overlay = null;
        this.display = null;
        this.anchorY = -1;
        this.anchorX = -1;
    }

    /**
     * Must run before paint, handleKey or refreshEnabled can use display. The root must have at
     * least one child, because refreshEnabled walks the ring of the first entry.
     */
    public final void show(Window display) {
        this.display = display;
        this.selected = this.rootItem.child;
        this.savedLeft = display.getLeftCommand();
        this.savedRight = display.getRightCommand();
        // The left soft key stays as it was, and the right one becomes the owner's close command
        // until close restores both.
        display.setSoftKeys(this.savedLeft, this.owner.closeCommand);
        this.state = 1;
        this.refreshEnabled();
    }

    private final void resetPositions() {
        clearPositions(this.rootItem);
    }

    /**
     * Recurses into each child ring and along next until the ring wraps back to its head; the
     * root's next is null, which stops the walk there.
     */
    private final void clearPositions(Bookmark item) {
        if (item == null) return;
        if (item.child != null)
            clearPositions(item.child);
        if (item.next != null && item.next != item.parent.child)
            clearPositions(item.next);
        item.x = item.y = item.width = item.height = -1;
    }

    /**
     * Closes first if shown, then unlinks every created node so the tree can be collected; the
     * menu is empty afterwards.
     */
    public final void dispose() {
        if (this.state == 1)
            this.close();
        for (int i = 0; i < this.items.size(); i++) {
            Bookmark item = (Bookmark) this.items.elementAt(i);
            item.title = null;
            item.next = null;
            item.child = null;
            item.parent = null;
        }
        this.items.removeAllElements();
        this.rootItem.child = null;
        this.state = 0;
    }

    /**
     * A fresh list of the item's ring starting at its head, so an index here matches the on-screen
     * order from the top that digit keys count in.
     */
    private static java.util.Vector itemsOf(Bookmark item) {
        java.util.Vector siblings = new java.util.Vector(10);
        Bookmark sibling = item.parent.child;
        do { siblings.addElement(sibling); } while ((sibling = sibling.next) != item.parent.child);
        return siblings;
    }

    /**
     * Recomputes enabled for every entry in the selection's list according to keyMode. It then
     * moves the selection to the first enabled entry, or sets suspended when there is none. It
     * reads display.currentForm(), so it may only run while the menu is shown.
     */
    private final void refreshEnabled() {
        java.util.Vector siblings = itemsOf(this.selected);
        Form form = this.display.currentForm();
        for (int i = 0; i < siblings.size(); i++) {
            Bookmark item = (Bookmark) siblings.elementAt(i);
            switch (this.keyMode) {
                // Every mode branch first marks the entry enabled and then disables it by rule;
                // modes 0 and 1 do the same inside updateItemState, and unlisted modes leave the
                // flag as it was.
                case -126: item.enabled = true; {
                    switch (item.code) {
                        case 1:
                        case 3:
                        case 5:
                            // Codes 1, 3 and 5 need typed input, unless inputMode is 2.
                            if (this.owner.inputText.length() <= 0 && this.owner.inputMode != 2)
                                item.enabled = false;
                            break;
                    }
                    break;
                }
                case -125: item.enabled = true;
                    // In this mode the entry's id, mapped through Glyphs.commandFor, picks the
                    // rule instead of its own code.
                    this.updateItemState(item, form, Glyphs.commandFor(item.id));
                    break;
                case 0:    this.updateItemState(item, form, -1); break;
                case 1:    this.updateItemState(item, form, -1); break;
                case -121: item.enabled = true; {
                    Form viewForm;
                    switch (item.code) {
                        case 0:
                        case 102:
                            if (!((FileBrowser) this.owner.currentView().content).canModify())
                                item.enabled = false;
                            break;
                        case 3:
                            if (!((FileBrowser) this.owner.currentView().content).hasPendingName())
                                item.enabled = false;
                            break;
                        case 103: {
                            byte[] formData;
                            if ((formData = (byte[]) (viewForm = this.owner.currentView().parent.currentForm()).getData()) == null)
                                item.enabled = false;
                            else if (FormUtil.decode(viewForm.charset, formData, 2) == null)
                                item.enabled = false;
                            break;
                        }
                    }
                    break;
                }
                case -120: item.enabled = true; {
                    Bookmark selectedBookmark = null;
                    // A bookmark with flag 2 counts as no selection, so every rule below that
                    // needs one disables its entry.
                    if (form.page instanceof BookmarkPage
                            && (selectedBookmark = ((BookmarkPage) form.page).getSelected()) != null
                            && StringUtil.hasFlag(selectedBookmark.flags, 2))
                        selectedBookmark = null;
                    switch (item.code) {
                        case 2:
                        case 13:
                            if (selectedBookmark == null
                                    || BookmarkPage.findSibling(selectedBookmark, -1) == null)
                                item.enabled = false;
                            break;
                        case 3:
                        case 14:
                            if (selectedBookmark == null
                                    || BookmarkPage.findSibling(selectedBookmark, 1) == null)
                                item.enabled = false;
                            break;
                        case 4:
                            // Code 4 needs at least two bookmarks in total.
                            if (BookmarkPage.bookmarks.size() < 2)
                                item.enabled = false;
                            break;
                        case 6:
                            if (selectedBookmark == null
                                    || StringUtil.hasFlag(selectedBookmark.flags, 1))
                                item.enabled = false;
                            break;
                        case 7:
                            if (this.display.isLocked()
                                    || this.display.neighbourIndex(-1) == -1)
                                item.enabled = false;
                            break;
                        case 9:
                            if (selectedBookmark == null
                                    || selectedBookmark.url == null
                                    || TextRules.isSafeUrl(selectedBookmark.url)
                                    || StringUtil.hasFlag(selectedBookmark.flags, 1))
                                item.enabled = false;
                            break;
                        case 11:
                        case 12:
                        case 15:
                            if (selectedBookmark == null)
                                item.enabled = false;
                            break;
                        case 8:
                            if (selectedBookmark == null
                                    || StringUtil.hasFlag(selectedBookmark.flags, 1)
                                    || TextRules.isFolder(selectedBookmark.url))
                                item.enabled = false;
                            break;
                    }
                    break;
                }
                case -122: item.enabled = true; {
                    Entry currentEntry = ((PathPicker) this.owner.mainView.content).currentEntry();
                    // -2 stands for no current entry, so the kind tests below fail when nothing is
                    // picked.
                    byte entryType = -2;
                    if (currentEntry != null)
                        entryType = currentEntry.kind;
                    switch (item.code) {
                        case 1:
                        case 3:
                            if (currentEntry == null)
                                item.enabled = false;
                            break;
                        case 10:
                            if (currentEntry == null
                                    || entryType == 1 || entryType == 3)
                                item.enabled = false;
                            break;
                        case 14:
                            if (!PathPicker.hasFeature(2))
                                item.enabled = false;
                            break;
                        case 17:
                        case 18:
                            if (!PathPicker.hasFeature(1))
                                item.enabled = false;
                            break;
                        case 11:
                        case 32:
                        case 33:
                            if (currentEntry == null
                                    || entryType == -1 || entryType == 0)
                                item.enabled = false;
                            break;
                        case 13:
                            if (currentEntry == null)
                                item.enabled = false;
                            break;
                        case 63:
                            if (NaviManager.routeState != 1)
                                item.enabled = false;
                            if (!AppContext.isOpenable(((PathPicker) this.owner.mainView.content).currentPath()))
                                item.enabled = false;
                            break;
                        case 34:
                            // Code 34 needs an entry of kind 2 that the picker accepts, or any
                            // entry of kind 2 when AppInfo.allowsAll is true.
                            if (entryType != 2
                                    || !((PathPicker) this.owner.mainView.content).accepts(null)
                                           && !AppInfo.allowsAll())
                                item.enabled = false;
                            break;
                    }
                    break;
                }
                default: break;
            }
        }
        boolean hasEnabled = false;
        // Always moves the selection to the first enabled entry of the list, even when another
        // enabled entry was selected before.
        for (int i = 0; i < siblings.size(); i++) {
            if (((Bookmark) siblings.elementAt(i)).enabled) {
                this.selected = (Bookmark) siblings.elementAt(i);
                hasEnabled = true;
                break;
            }
        }
        this.suspended = !hasEnabled;
        siblings.removeAllElements();
    }

    /**
     * Starts with the entry enabled. The listed always-on codes return at once, and most other
     * cases return while their condition holds and otherwise break to the last line, which
     * disables. Codes 28, 36, 90 and 91 set the flag themselves in some paths.
     */
    private final void updateItemState(Bookmark item, Form form, int code) {
        item.enabled = true;
        // Read before the code is resolved; only case 47 uses it, to check that the focused node
        // is of type 14.
        byte[] attrs = Form.nodeBytes(form.focusNode, form.focusIndex);
        // -1 means use the entry's own code, which modes 0 and 1 pass.
        if (code == -1) code = item.code;
        switch (code) {
            case -127:
            case -103:
            case 0:
            case 5:
            case 23:
            case 33:
            case 34:
            case 38:
            case 45:
            case 66:
            case 82:
            case 83:
            case 84:
            case 85:
            case 86:
            case 87:
            case 102:
            case 122:
                return;
            case -104:
                if (this.display.canGoBack() && !this.display.isBusy())
                    return;
                break;
            case 8:
                if (AppContext.pendingItems.size() > 0 && !this.display.isBusy())
                    return;
                break;
            case 9:
                if (form.linkUrl != null && !TextRules.isSafeUrl(form.linkUrl)
                        && !StringUtil.isEmpty(NaviManager.serverUrls[2]))
                    return;
                break;
            case 11:
                if (!this.display.isLocked()
                        && (form.nextLink != null || this.display.neighbourIndex(1) != -1)
                        && !this.display.isBusy())
                    return;
                break;
            case 12:
                if (!this.display.isLocked() && this.display.neighbourIndex(-1) != -1
                        && !this.display.isBusy())
                    return;
                break;
            case 14:
                if (!this.display.isLocked() && form != null && form.selection != null
                        && !this.display.isBusy())
                    return;
                break;
            case 21:
            case 22:
                // Codes 21 and 22 need more than one open view.
                if (this.owner.viewStack.size() > 1) return;
                break;
            case 24:
                // Needs more than one view, but not exactly two with activeIndex 0 and the main
                // view second.
                if (this.owner.viewStack.size() > 1
                        && (this.owner.viewStack.size() != 2 || this.owner.activeIndex != 0
                            || !this.owner.viewStack.elementAt(1).equals(this.owner.mainView)))
                    return;
                break;
            case 25:
                if (this.owner.viewStack.size() > 1 && this.owner.currentView() != this.owner.mainView)
                    return;
                break;
            case 91:
                // When busy, 91 breaks to the disabling line; otherwise it falls through to 28's
                // rule.
                if (this.display.isBusy())
                    break;
                // fall through
            case 28: {
                String selText;
                // Enabled only when the selected text is non-empty and TextRules.isNumeric accepts
                // it.
                if ((selText = form.getSelectedText()) == null || !TextRules.isNumeric(selText)
                        || selText.length() == 0)
                    item.enabled = false;
                return;
            }
            case 36:
                if (form != null && form.focusNode != null && form.focusIndex != -1
                        && !this.display.isBusy()) {
                    // With no links at the focus the case breaks and disables; with links the
                    // rules below decide and return.
                    Vector links = form.linksAt(form.focusNode, form.focusIndex, 0);
                    if (links != null && links.size() > 0) {
                        byte[] linkAttrs = (byte[]) links.elementAt(0);
                        int linkBegin = LayoutNode.getPackedLeft(linkAttrs, 5);
                        if (!Form.isLinkType(linkAttrs[0]) || form.hasTag(3) || Resources.linkPreview == 0
                                || !form.isScrollable()
                                    && (this.display.isBusy() || linkBegin <= AppContext.viewWidth))
                            item.enabled = false;
                        return;
                    }
                }
                break;
            case 47:
                if (form != null && form.focusNode != null && form.focusIndex != -1 && attrs[0] == 14
                        && !this.display.isBusy() && !form.hasTag(14) && !this.display.isBusy())
                    return;
                break;
            case 48:
                if (form.linkUrl != null && form.focusNode != null && form.focusIndex != -1
                        && !TextRules.isSafeUrl(form.linkUrl) && !this.display.isBusy())
                    return;
                break;
            case 56:
                // Each font size entry is enabled only while that size (2, 1 or 0) is not the
                // current one and the display is not busy.
                if (Resources.fontSize != 2 && !this.display.isBusy())
                    return;
                break;
            case 57:
                if (Resources.fontSize != 1 && !this.display.isBusy())
                    return;
                break;
            case 58:
                if (Resources.fontSize != 0 && !this.display.isBusy())
                    return;
                break;
            case 61:
                if (Resources.linkPreview != 0 && form != null && form.focusNode != null
                        && form.focusIndex != -1 && !this.display.isBusy()) {
                    if (Form.nodeBytes(form.focusNode, form.focusIndex)[0] == 14
                            && form.isChecked(form.focusNode, form.focusIndex))
                        return;
                }
                break;
            case 63: {
                String link;
                if ((link = form.linkUrl) != null && !TextRules.isSafeUrl(link)
                        && !this.display.isBusy())
                    return;
                break;
            }
            case 64:
                if (!this.display.isLocked() && form != null && form.selection != null
                        && !this.display.isBusy())
                    return;
                break;
            case 67:
                // Codes 67/68 and 72/73 are enabled only while the setting is not 0 or 1
                // respectively, so each pair offers the value not in effect.
                if (Resources.pageLayout == 0)
                    break;
                return;
            case 68:
                if (Resources.pageLayout == 1)
                    break;
                return;
            case 72:
                if (Resources.imageLoading == 0)
                    break;
                return;
            case 73:
                if (Resources.imageLoading == 1)
                    break;
                return;
            case 89:
                if (PredictiveTextController.getInstance().hasPendingWord()
                        && !this.display.isBusy()
                        && this.display.isReady(false))
                    return;
                break;
            case 90:
                // Starts disabled; only an editable focus not of type 8 or 7 and of type 14 with a
                // query result of 0, or one of type 8 or 7 whose field 2 is not 3, ends enabled.
                item.enabled = false;
                if (this.display.isBusy()) return;
                if (form.isEditable(form.focusNode, form.focusIndex)) {
                    byte[] nodeAttrs;
                    if ((nodeAttrs = Form.nodeBytes(form.focusNode, form.focusIndex))[0] != 8
                            && nodeAttrs[0] != 7) {
                        if (nodeAttrs[0] == 14) {
                            LayoutNode[] nodes = new LayoutNode[]{form.focusNode};
                            int[] offsets = new int[]{form.focusIndex};
                            byte[] queryResult;
                            if ((queryResult = form.document.query(form.focusNode, 32769L, nodes, offsets)) != null
                                    && queryResult[0] == 0)
                                item.enabled = true;
                        }
                        return;
                    }
                    if (LayoutNode.getField(nodeAttrs, Form.INPUT_FIELDS, 2) == 3) {
                        item.enabled = false;
                        return;
                    }
                    item.enabled = true;
                    return;
                }
                return;
            case 96:
                if (StringUtil.isNotEmpty(
                        PredictiveTextController.getInstance().getSelectedText()))
                    return;
                break;
            default:
                // Any code not listed needs the display neither busy nor unready.
                if (!this.display.isBusy() && this.display.isReady(false))
                    return;
                break;
        }
        // Reached by every case that breaks instead of returning.
        item.enabled = false;
    }
}
