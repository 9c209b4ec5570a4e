package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/** The data of a form's controls and images that is not in its records. */
public class DataStore  {
    private final Form form;

    public DataStore(Form form) {
        this.form = form;
    }

    /** The choices of a select: String[] {label, value} each. */
    public Vector getOptions(byte[] select) {
        return (Vector) ((Object[]) this.form.store.elementAt(LayoutNode.getAttribute(select, 2)))[3];
    }

    // pages: the page's images
    /** Images waiting for the loader (Integer image index), with the address of each in requested. */
    private final Vector queue = new Vector();
    /** Integer image index -> its address, for every image asked for once. */
    private final Hashtable requested = new Hashtable();
    /** The thread fetching the queue (ProgressListener.LOAD_IMAGES), null when none runs. */
    private ProgressListener loader;
    /** Decoded images by Integer image index, as AppContext.getImage last sized them. */
    private final Hashtable images = new Hashtable();

    /**
     * Loads image id of the form (an index into imageData/imageRefs) over HTTP on a thread, from
     * url, else from its address in imageRefs (relative to the page's); once it is there the form
     * is laid out again and repainted. An image asked for before, one that is there and one with
     * an internal address (ext:li:N, AppContext.getImage) are not fetched; one that fails keeps
     * its placeholder.
     */
    public synchronized void request(int id, char[] url) {
        Integer key = new Integer(id);
        if (id < 0 || id >= this.form.imageData.size() || this.form.imageData.elementAt(id) != null || this.requested.containsKey(key)) {
            return;
        }
        String address = url != null ? new String(url) : (String) this.form.imageRefs.elementAt(id);
        if (StringUtil.isEmpty(address) || UrlUtil.isInternal(address)) {
            return;
        }
        address = UrlUtil.resolve(this.form.url, address);
        if (!address.startsWith("http://")) {
            return;
        }
        this.requested.put(key, address);
        this.queue.addElement(key);
        if (this.loader == null) {
            this.loader = new ProgressListener(this);
            this.loader.action = ProgressListener.LOAD_IMAGES;
            this.loader.options = ProgressListener.BACKGROUND;
            this.loader.start();
        }
    }

    /** The next image for the loader, {Integer index, String address}; null when none is left (the loader ends). */
    synchronized Object[] next() {
        if (this.queue.isEmpty()) {
            this.loader = null;
            return null;
        }
        Object key = this.queue.elementAt(0);
        this.queue.removeElementAt(0);
        return new Object[]{key, this.requested.get(key)};
    }

    /**
     * The loader fetched image id (data null: it failed). Bytes that make an image go into the
     * form on the event thread, which lays it out again and repaints its window.
     */
    void loaded(final int id, final byte[] data) {
        try {
            if (data == null) {
                return;
            }
            Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            return;
        }
        Display.getDisplay(WebClient.instance).callSerially(new Runnable() {
            public void run() {
                Form form = DataStore.this.form;
                form.imageData.setElementAt(data, id);
                DataStore.this.images.remove(new Integer(id));
                if (form.view != null && form.view.currentForm() == form) {
                    form.view.relayout();
                    form.view.requestRepaint();
                } else {
                    form.rootNode.reset();
                }
            }
        });
    }

    /**
     * Image index decoded from its bytes and scaled to size {w, h} (kept for the next paint);
     * null while its bytes are not there (they are asked for), StringUtil.missingImage when they
     * make no image.
     */
    public Image getImage(int index, int[] size) {
        byte[] data = (byte[]) this.form.imageData.elementAt(index);
        if (data == null) {
            this.request(index, null);
            return null;
        }
        Integer key = new Integer(index);
        Image image = (Image) this.images.get(key);
        if (image == null || size != null && (image.getWidth() != size[0] || image.getHeight() != size[1])) {
            try {
                image = Image.createImage(data, 0, data.length);
            } catch (Exception e) {
                return StringUtil.missingImage;
            }
            image = size == null ? image : scale(image, size[0], size[1]);
            this.images.put(key, image);
        }
        return image;
    }

    /** image scaled to w x h (nearest pixel); as it is when it has that size or the size is not positive. */
    private static Image scale(Image image, int w, int h) {
        int iw = image.getWidth();
        int ih = image.getHeight();
        if (w <= 0 || h <= 0 || w == iw && h == ih) {
            return image;
        }
        int[] from = new int[iw * ih];
        image.getRGB(from, 0, iw, 0, 0, iw, ih);
        int[] to = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                to[y * w + x] = from[y * ih / h * iw + x * iw / w];
            }
        }
        return Image.createRGBImage(to, w, h, true);
    }
}
