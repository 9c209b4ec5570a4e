#!/usr/bin/env python3
"""Builds the language pack /uclang.pk from strings.txt (beside this file).

The pack is four blocks, each an int32 length and its bytes (big-endian): block0, block1,
block2 (the keys of those names in strings.txt, as UTF-8), and block 3, the string table that
StringTable.load reads: int32 N, int8 mode 0, the texts of ids 0..N-1 joined as one
DataOutput.writeUTF string, then N int16 lengths. N is the largest id + 1.
"""
import os
import struct
import sys

HERE = os.path.dirname(os.path.abspath(__file__))


def modified_utf8(text):
    out = bytearray()
    for ch in text:
        c = ord(ch)
        if c > 0xFFFF:
            raise ValueError("a character outside the BMP: %r" % ch)
        if 0 < c < 0x80:
            out.append(c)
        elif c < 0x800:
            out += bytes([0xC0 | c >> 6, 0x80 | c & 0x3F])
        else:
            out += bytes([0xE0 | c >> 12, 0x80 | c >> 6 & 0x3F, 0x80 | c & 0x3F])
    return bytes(out)


def main():
    src = os.path.join(HERE, "strings.txt")
    dst = sys.argv[1] if len(sys.argv) > 1 else os.path.join(HERE, "..", "resources", "uclang.pk")
    blocks, texts = {}, {}
    with open(src, encoding="utf-8") as f:
        for line in f:
            line = line.rstrip("\n")
            if not line or line.startswith("#"):
                continue
            key, text = line.split("=", 1)
            text = text.replace("\\n", "\n")
            if key.startswith("block"):
                blocks[key] = text.encode("utf-8")
            else:
                texts[int(key)] = text
    n = max(texts) + 1
    units = [texts.get(i, "").encode("utf-16-be") for i in range(n)]
    joined = modified_utf8("".join(texts.get(i, "") for i in range(n)))
    if len(joined) > 0xFFFF:
        raise ValueError("the texts are over 64 KB")
    table = struct.pack(">iBH", n, 0, len(joined)) + joined
    table += b"".join(struct.pack(">h", len(u) // 2) for u in units)
    with open(dst, "wb") as f:
        for data in (blocks["block0"], blocks["block1"], blocks["block2"], table):
            f.write(struct.pack(">i", len(data)) + data)
    print("%s: %d strings" % (dst, n))


if __name__ == "__main__":
    main()
