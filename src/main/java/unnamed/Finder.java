package unnamed;

import java.util.Vector;

/** Walks a form's tree in document order. */
public class Finder  {
    private final Form form;

    public Finder(Form form) {
        this.form = form;
    }

    /**
     * The next record after child offsets[0] of nodes[0] (offset -1: from the start of that node,
     * or its end going back) in direction (1 forward, -1 back), staying under root, whose type t
     * has bit t of mask set (bit t % 64) and which, when region {x, y, w, h} is given, meets it in
     * document coordinates (a link start: by its content). nodes[0] and offsets[0] then point at it; null when there is none.
     * A child node whose own type is in the mask is found like an element (its data is returned,
     * and the caller steps into it when it wants its content); any other child node is walked
     * through.
     */
    public byte[] findNext(LayoutNode root, long mask, int[] region, LayoutNode[] nodes, int[] offsets, int direction) {
        LayoutNode n = nodes[0];
        int i = offsets[0] == -1 && direction < 0 ? n.childCount : offsets[0];
        while (true) {
            i += direction;
            if (i < 0 || i >= n.childCount) {
                if (n == root || n.parent == null) {
                    return null;
                }
                i = n.parent.indexOfChild(n);
                n = n.parent;
                continue;
            }
            Object c = n.children[i];
            if (c instanceof LayoutNode && ((mask & 1L << ((LayoutNode) c).data[0]) == 0 || region != null && !this.meets(n, i, region))) {
                n = (LayoutNode) c;
                i = direction > 0 ? -1 : n.childCount;
                continue;
            }
            byte[] e = Form.nodeBytes(n, i);
            if ((mask & 1L << e[0]) != 0 && (region == null || this.meets(n, i, region))) {
                nodes[0] = n;
                offsets[0] = i;
                return e;
            }
        }
    }

    /** findNext forward from child offsets[0] of nodes[0], staying under root. */
    public byte[] query(LayoutNode root, long mask, LayoutNode[] nodes, int[] offsets) {
        return this.findNext(root, mask, null, nodes, offsets, 1);
    }

    private boolean meets(LayoutNode n, int i, int[] region) {
        Vector lines = this.form.focusRegions(n, i);
        int[] p = new int[2];
        for (int k = 0; k < lines.size(); k++) {
            byte[] line = (byte[]) lines.elementAt(k);
            this.form.readPosition(n, line, p);
            if (StringUtil.intersects(p[0], p[1], Math.max(1, LayoutNode.getWidth(line)), Math.max(1, LayoutNode.getHeight(line)), region[0], region[1], region[2], region[3])) {
                return true;
            }
        }
        return false;
    }
}
