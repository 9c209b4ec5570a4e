/*
 * Unpacks a gzip response body as it is read, one byte per read call. The constructor checks and
 * skips the gzip header, then read takes bytes, in order of priority, from a pending back
 * reference, a stored block or the current Huffman block, and calls startBlock whenever a block
 * ends. bits pulls input bytes into a bit buffer with the lowest bit first, and put records every
 * output byte in the 32 KB window that back references copy from. A body that is not gzip goes
 * straight through to the wrapped stream.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * The body of an HTTP response. A body sent with "Content-Encoding: gzip" is unpacked here while
 * it is read (CLDC has no inflater: this is the plain inflate of RFC 1951 behind the gzip header
 * of RFC 1952; the trailer's checksum is not checked). Other bodies pass through as they are.
 */
public class ResponseStream extends InputStream {

    /**
     * Indexed by length symbol minus 257: symbol 265 gives index 8, base 11 plus one extra bit, so
     * a length of 11 or 12.
     */
    private static final int[] LENGTH_BASE = { 3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31, 35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258 };
    private static final int[] LENGTH_EXTRA = { 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0 };
    /**
     * Indexed by distance symbol: symbol 4 has base 5 and one extra bit, so a distance of 5 or 6.
     */
    private static final int[] DIST_BASE = { 1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577 };
    private static final int[] DIST_EXTRA = { 0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13 };
    /** Order of the code length code lengths in a dynamic block header. */
    private static final int[] CLEN_ORDER = { 16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15 };

    private final InputStream in;
    private final boolean gzip;

    /**
     * Input bits not yet used, the next one in bit 0; bitCount says how many are valid.
     */
    private int bitBuf;
    private int bitCount;
    /** The last 32 KB of output, which back references copy from. */
    private byte[] window;
    private int windowPos;
    /** -1 between blocks, 0 in a stored block, 1 in a Huffman block. */
    private int blockType = -1;
    private boolean lastBlock;
    /**
     * Bytes still to pass through in the current stored block.
     */
    private int storedLeft;
    /**
     * The pending back reference: bytes still to copy and how far back in the window they start.
     */
    private int copyLeft;
    private int copyDist;
    /** Huffman tables: codes per bit length (16) and the symbols in code order. */
    private final int[] lenCount = new int[16];
    /**
     * While a dynamic header is read, these also hold the 19-symbol code length code.
     */
    private final int[] lenSymbol = new int[288];
    private final int[] distCount = new int[16];
    private final int[] distSymbol = new int[30];

    public ResponseStream(InputStream in, boolean gzip) throws IOException {
        this.in = in;
        this.gzip = gzip;
        if (gzip) {
            this.window = new byte[32768];
            // The header is skipped here, so the first read starts on deflate bits.
            this.readHeader();
        }
    }

    private int nextByte() throws IOException {
        int b = this.in.read();
        if (b < 0) throw new IOException("unexpected end of gzip data");
        return b;
    }

    /** Skips the gzip member header (magic, method 8, flags and their optional fields). */
    private void readHeader() throws IOException {
        if (this.nextByte() != 0x1f || this.nextByte() != 0x8b || this.nextByte() != 8) throw new IOException("not gzip");
        int flags = this.nextByte();
        for (int i = 0; i < 6; i++) this.nextByte();
        if ((flags & 4) != 0) {
            // The extra field's length is little-endian.
            int extra = this.nextByte() | this.nextByte() << 8;
            while (extra-- > 0) this.nextByte();
        }
        // The file name and the comment each end at a zero byte; the header CRC that follows is
        // two bytes.
        if ((flags & 8) != 0) while (this.nextByte() != 0) { }
        if ((flags & 16) != 0) while (this.nextByte() != 0) { }
        if ((flags & 2) != 0) { this.nextByte(); this.nextByte(); }
    }

    /**
     * bits(0) returns 0 without reading, which is what the zero-bit entries of the extra tables
     * rely on.
     */
    private int bits(int n) throws IOException {
        while (this.bitCount < n) {
            this.bitBuf |= this.nextByte() << this.bitCount;
            this.bitCount += 8;
        }
        int v = this.bitBuf & ((1 << n) - 1);
        this.bitBuf >>>= n;
        this.bitCount -= n;
        return v;
    }

    /** Builds a canonical Huffman table from lengths[off .. off+n-1]. */
    private static void build(int[] count, int[] symbol, int[] lengths, int off, int n) {
        // offs[len] is where the codes of length len start in symbol, so symbols are stored by
        // code length and then by value, the canonical order; count[0] is cleared so unused
        // symbols take no code.
        int[] offs = new int[16];
        for (int i = 0; i < 16; i++) count[i] = 0;
        for (int i = 0; i < n; i++) count[lengths[off + i]]++;
        count[0] = 0;
        for (int len = 1; len < 15; len++) offs[len + 1] = offs[len] + count[len];
        for (int i = 0; i < n; i++) {
            if (lengths[off + i] != 0) symbol[offs[lengths[off + i]]++] = i;
        }
    }

    /**
     * Huffman codes are read one bit at a time, most significant bit first. With count[1]=1 and
     * count[2]=2 the codes are 0, 10, 11; reading 1 then 0 gives code 2 at length 2, and 2-2 < 2
     * picks symbol[1+0].
     */
    private int decode(int[] count, int[] symbol) throws IOException {
        int code = 0, first = 0, index = 0;
        for (int len = 1; len < 16; len++) {
            code |= this.bits(1);
            int c = count[len];
            if (code - c < first) return symbol[index + (code - first)];
            index += c;
            first = (first + c) << 1;
            code <<= 1;
        }
        throw new IOException("bad deflate code");
    }

    /** Reads a block header and sets up its tables. */
    private void startBlock() throws IOException {
        this.lastBlock = this.bits(1) == 1;
        int type = this.bits(2);
        if (type == 0) {
            // A stored block starts on a byte boundary, so the remaining bits are dropped; after
            // the little-endian length, its two-byte complement is skipped.
            this.bitBuf = 0;
            this.bitCount = 0;
            this.storedLeft = this.nextByte() | this.nextByte() << 8;
            this.nextByte();
            this.nextByte();
            this.blockType = 0;
            return;
        }
        // Literal/length code lengths sit at 0..287 and distance lengths from 288, so one array
        // feeds both builds.
        int[] lengths = new int[320];
        int nlen = 288, ndist = 30;
        if (type == 1) {
            for (int i = 0; i < 288; i++) lengths[i] = i < 144 ? 8 : i < 256 ? 9 : i < 280 ? 7 : 8;
            for (int i = 0; i < 30; i++) lengths[288 + i] = 5;
        } else if (type == 2) {
            nlen = this.bits(5) + 257;
            ndist = this.bits(5) + 1;
            int ncode = this.bits(4) + 4;
            int[] clen = new int[19];
            // Lengths come in CLEN_ORDER; entries that are not read stay 0 and take no code.
            for (int i = 0; i < ncode; i++) clen[CLEN_ORDER[i]] = this.bits(3);
            build(this.lenCount, this.lenSymbol, clen, 0, 19);
            for (int i = 0; i < nlen + ndist; ) {
                int sym = this.decode(this.lenCount, this.lenSymbol);
                int repeat = 1, value = sym;
                // 16 repeats the previous length 3-6 times, 17 writes 3-10 zeros, 18 writes 11-138
                // zeros (18 with 127 in its seven bits gives 138).
                if (sym == 16) {
                    if (i == 0) throw new IOException("bad deflate lengths");
                    value = lengths[i - 1];
                    repeat = 3 + this.bits(2);
                } else if (sym == 17) {
                    value = 0;
                    repeat = 3 + this.bits(3);
                } else if (sym == 18) {
                    value = 0;
                    repeat = 11 + this.bits(7);
                }
                while (repeat-- > 0) lengths[i++] = value;
            }
            // The distance lengths come straight after the nlen literal ones; with nlen 260 they
            // start at index 260 and are moved to 288.
            System.arraycopy(lengths, nlen, lengths, 288, ndist);
        } else {
            throw new IOException("bad deflate block");
        }
        build(this.lenCount, this.lenSymbol, lengths, 0, nlen);
        build(this.distCount, this.distSymbol, lengths, 288, ndist);
        this.blockType = 1;
    }

    /**
     * The mask wraps the position at 32768, so the window always holds the most recent 32 KB.
     */
    private int put(int b) {
        this.window[this.windowPos] = (byte) b;
        this.windowPos = (this.windowPos + 1) & 32767;
        return b & 0xff;
    }

    public int read() throws IOException {
        if (!this.gzip) return this.in.read();
        while (true) {
            // A copy is emitted one byte per call from the window being written, so a distance
            // shorter than the length repeats output: distance 1, length 5 repeats the last byte
            // five times.
            if (this.copyLeft > 0) {
                this.copyLeft--;
                return this.put(this.window[(this.windowPos - this.copyDist) & 32767]);
            }
            if (this.blockType == 0 && this.storedLeft > 0) {
                this.storedLeft--;
                return this.put(this.nextByte());
            }
            if (this.blockType == 1) {
                int sym = this.decode(this.lenCount, this.lenSymbol);
                if (sym < 256) return this.put(sym);
                // Symbol 256 ends the block and falls through to the block change below.
                if (sym > 256) {
                    sym -= 257;
                    if (sym >= 29) throw new IOException("bad deflate length");
                    this.copyLeft = LENGTH_BASE[sym] + this.bits(LENGTH_EXTRA[sym]);
                    int d = this.decode(this.distCount, this.distSymbol);
                    this.copyDist = DIST_BASE[d] + this.bits(DIST_EXTRA[d]);
                    continue;
                }
            }
            // The block has ended.
            this.blockType = -1;
            // Once the last block has ended, every later call returns -1 here.
            if (this.lastBlock) return -1;
            this.startBlock();
        }
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (!this.gzip) return this.in.read(b, off, len);
        // InputStream's default fills the array through read(), one decoded byte at a time.
        return super.read(b, off, len);
    }

    public int available() throws IOException {
        // How many bytes the compressed input will decode to is not known, so 0 is reported.
        return this.gzip ? 0 : this.in.available();
    }

    public void close() throws IOException {
        this.in.close();
    }
}
