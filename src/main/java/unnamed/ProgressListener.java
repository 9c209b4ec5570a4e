package unnamed;

import cn.uc.application.app.WebClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;

/**
 * A transfer that runs on a thread of its own. action says which: LOAD_PAGE fetches url and
 * shows it in the window given to the constructor (AppContext.loadUrl starts it; Submitter posts
 * through it), LOAD_IMAGES fetches a page's images (DataStore.request), LOAD_LANGUAGE installs the
 * language pack the language screen picked (ResourceFetcher.startLoading). While a page load runs
 * isLoading(window) is true for its window, and while any task without the BACKGROUND option
 * runs, BusyState is busy. FileBrowser.copyToStream stops once isRunning() turns false and reports
 * its progress through update(label).
 */
public class ProgressListener extends Thread {

    /** action: fetch url and show it in the target window. */
    public static final int LOAD_PAGE = 1;
    /** action: fetch the images a form's DataStore has queued (the target), one after another. */
    public static final int LOAD_IMAGES = 2;
    /** action: download and install the language pack of the language screen. */
    public static final int LOAD_LANGUAGE = 8;
    /** options: a task whose progress its own screen shows (the language loader's states), or that goes on behind the page (images). */
    public static final int BACKGROUND = 0x100000;
    /** Redirects followed before a load gives up. */
    private static final int MAX_REDIRECTS = 5;

    /** The newest page load of each window: an older one that ends later is dropped. */
    private static final Hashtable loads = new Hashtable();
    private static int busyCount;

    public int action;
    public int options;
    /** LOAD_PAGE: the address, the final one (after redirects) once fetched. */
    public String url;
    /** LOAD_PAGE: a body to POST (a form's submit, Submitter), sent as contentType; null for GET. */
    public byte[] postData;
    public String contentType;
    /** LOAD_PAGE: the charset the response's Content-Type names, or null. */
    private String charset;
    /** LOAD_PAGE: the response's Content-Type. */
    private String type;
    /** LOAD_PAGE: the window the page goes to. */
    private final Object target;
    private volatile boolean running;
    /** The last progress text that update reported. */
    public String label;

    public ProgressListener(Object target) {
        this.target = target;
    }

    public void start() {
        this.running = true;
        if ((this.options & BACKGROUND) == 0) changeBusy(1);
        if (this.action == LOAD_PAGE) loads.put(this.target, this);
        super.start();
    }

    public void run() {
        try {
            if (this.action == LOAD_LANGUAGE) {
                WebClient.fetcher.loadUrl(WebClient.fetcher.getCurrentUrl());
            } else if (this.action == LOAD_PAGE) {
                this.loadPage();
            } else if (this.action == LOAD_IMAGES) {
                this.loadImages();
            }
        } catch (Throwable e) {
        } finally {
            if (this.action == LOAD_PAGE && loads.get(this.target) == this) loads.remove(this.target);
            if ((this.options & BACKGROUND) == 0) changeBusy(-1);
            this.running = false;
            AppContext app = AppContext.getInstance();
            if (app != null) app.requestRepaint(0);
        }
    }

    /** BusyState is busy while a task without the BACKGROUND option runs. */
    private static synchronized void changeBusy(int delta) {
        busyCount += delta;
        BusyState.getInstance().busy = busyCount > 0;
    }

    /** True while a page load for window runs. */
    public static boolean isLoading(Object window) {
        return window != null && loads.get(window) != null;
    }

    /** Fetches this.url and shows the page in the target window, or reports why it failed. */
    private void loadPage() {
        String error;
        try {
            byte[] data = this.fetch();
            if (loads.get(this.target) == this) this.showPage(data);
            return;
        } catch (IOException e) {
            error = e.getMessage();
        } catch (Exception e) {
            error = e.toString();
        }
        if (loads.get(this.target) == this) {
            AppContext.getInstance().showToast(StringTable.get(453) + " " + this.url + (error != null ? ": " + error : ""));
        }
    }

    /**
     * Reads the page into a Form here (a PNG, JPEG or GIF picture: a page that holds it) and shows
     * it in the target window on the event thread; the load counts as running until it is shown.
     */
    private void showPage(byte[] data) throws InterruptedException {
        String mime = this.type != null ? this.type.toLowerCase() : "";
        final Form form;
        if (mime.startsWith("image/png") || mime.startsWith("image/jpeg") || mime.startsWith("image/gif")) {
            form = Form.create();
            form.beginForm();
            form.addImage(StringUtil.toBytes(this.url), null, data);
            form.endForm();
        } else {
            form = HtmlReader.read(data, this.charset, this.url);
        }
        final Window window = (Window) this.target;
        form.url = this.url;
        form.type = this.type;
        // the page it was opened from (Form.getReferer: the share form's title)
        form.referer = window.currentForm() != null ? window.currentForm().url : null;
        final ProgressListener task = this;
        Runnable show = new Runnable() {
            public void run() {
                try {
                    if (loads.get(window) == task) window.addPage(form);
                } finally {
                    synchronized (this) {
                        this.notify();
                    }
                }
            }
        };
        synchronized (show) {
            Display.getDisplay(WebClient.instance).callSerially(show);
            show.wait();
        }
    }

    /** Fetches the images the target DataStore queued; one that fails is left out (it keeps its placeholder). */
    private void loadImages() {
        DataStore store = (DataStore) this.target;
        Object[] next;
        while ((next = store.next()) != null) {
            byte[] data = null;
            try {
                this.url = (String) next[1];
                data = this.fetch();
            } catch (Exception e) {
            }
            store.loaded(((Integer) next[0]).intValue(), data);
        }
    }

    /**
     * GETs (or POSTs postData to) this.url as ResourceFetcher.fetchUrl does (cookies sent and stored, gzip accepted),
     * following redirects, and returns the body; this.url is then the address it came from.
     */
    private byte[] fetch() throws IOException {
        for (int redirects = 0; ; redirects++) {
            HttpConnection hc = null;
            ResponseStream is = null;
            try {
                String[] parts = UrlUtil.splitUrl(this.url);
                hc = openConnection("http://", parts[0], parts[1]);
                hc.setRequestMethod(this.postData != null ? HttpConnection.POST : HttpConnection.GET);
                hc.setRequestProperty("Accept-Encoding", "gzip;q=1.0,identity;q=0.8");
                RequestTracker.getInstance().addHeaders(parts[0], parts[1], hc);
                if (this.postData != null) {
                    hc.setRequestProperty("Content-Type", this.contentType);
                    hc.setRequestProperty("Content-Length", String.valueOf(this.postData.length));
                    OutputStream os = hc.openOutputStream();
                    os.write(this.postData);
                    os.close();
                }
                int code = hc.getResponseCode();
                RequestTracker.getInstance().processResponse(parts[0], hc);
                if (code >= HttpConnection.HTTP_MULT_CHOICE && code <= HttpConnection.HTTP_TEMP_REDIRECT) {
                    String location = hc.getHeaderField("Location");
                    if (StringUtil.isEmpty(location) || redirects >= MAX_REDIRECTS) throw new IOException("HTTP " + code);
                    this.url = UrlUtil.resolve(this.url, location);
                    this.postData = null;
                    continue;
                }
                if (code != HttpConnection.HTTP_OK) throw new IOException("HTTP " + code);
                this.type = hc.getType();
                this.charset = charsetOf(this.type);
                is = openStream(hc, new int[1]);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = is.read(buffer)) != -1) {
                    if (this.action == LOAD_PAGE && loads.get(this.target) != this) throw new IOException("cancelled");
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            } finally {
                if (is != null) is.close();
                if (hc != null) hc.close();
            }
        }
    }

    /** The charset parameter of a Content-Type value ("text/html; charset=UTF-8"), or null. */
    private static String charsetOf(String type) {
        if (type == null) return null;
        int at = type.toLowerCase().indexOf("charset=");
        if (at == -1) return null;
        String value = type.substring(at + 8);
        int end = value.indexOf(';');
        if (end != -1) value = value.substring(0, end);
        value = value.trim();
        if (value.length() > 1 && value.charAt(0) == '"') value = value.substring(1, value.length() - 1);
        return value.length() == 0 ? null : value;
    }

    /** Opens an HTTP connection to scheme + host + path (path starts with "/"). */
    public static HttpConnection openConnection(String scheme, String host, String path) throws IOException {
        return (HttpConnection) Connector.open(scheme + host + path, Connector.READ_WRITE, true);
    }

    /**
     * Opens the body of a response whose headers have arrived; length[0] receives the length
     * the server announced (-1 when unknown). A gzip body is unpacked while it is read.
     */
    public static ResponseStream openStream(HttpConnection hc, int[] length) throws IOException {
        length[0] = (int) hc.getLength();
        String encoding = hc.getHeaderField("Content-Encoding");
        return new ResponseStream(hc.openInputStream(), encoding != null && encoding.toLowerCase().indexOf("gzip") != -1);
    }

    public boolean isRunning() {
        return this.running;
    }

    /** Shows the progress text of a long transfer. */
    public void update(String label) {
        this.label = label;
        AppContext.getInstance().showToast(label);
    }
}
