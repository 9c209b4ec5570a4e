package unnamed;

import java.io.IOException;
import java.io.InputStream;

/** Passes on at most limit bytes of the stream it wraps, then reads as ended. */
public class LimitedInputStream extends InputStream {

    private final InputStream in;
    /** Bytes still to pass on; set by the creator. */
    public int limit;

    public LimitedInputStream(InputStream in) {
        this.in = in;
    }

    public int read() throws IOException {
        if (this.limit <= 0) return -1;
        int b = this.in.read();
        if (b >= 0) this.limit--;
        return b;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (this.limit <= 0) return -1;
        int n = this.in.read(b, off, Math.min(len, this.limit));
        if (n > 0) this.limit -= n;
        return n;
    }

    public void close() throws IOException {
        this.in.close();
    }
}
