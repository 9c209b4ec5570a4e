#!/usr/bin/env python3
"""Stand-in for the language pack server (the list of packs the language screen loads, and the
packs). It serves, on 127.0.0.1:PORT:
  /list   the list: "url,name,code" per pack, joined by ';' (no blanks, no line end)
  /nb.pk  the pack "nb": src/main/lang/strings.txt with the texts of stubs/nb.txt laid over it,
          in the format makepack.py writes
Run: python3 stubs/packserver.py PORT, and start the program with -Dlang.list=http://127.0.0.1:PORT/list
"""
import http.server
import importlib.util
import os
import struct
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
LANG = os.path.join(HERE, "..", "src", "main", "lang")
spec = importlib.util.spec_from_file_location("makepack", os.path.join(LANG, "makepack.py"))
makepack = importlib.util.module_from_spec(spec)
spec.loader.exec_module(makepack)


def read(path, into):
    with open(path, encoding="utf-8") as f:
        for line in f:
            line = line.rstrip("\n")
            if line and not line.startswith("#"):
                key, text = line.split("=", 1)
                into[key] = text.replace("\\n", "\n")


def pack(overlay):
    """The pack of strings.txt with the overlay file's texts (as makepack.py builds it)."""
    entries = {}
    read(os.path.join(LANG, "strings.txt"), entries)
    read(overlay, entries)
    texts = dict((int(k), v) for k, v in entries.items() if not k.startswith("block"))
    n = max(texts) + 1
    joined = makepack.modified_utf8("".join(texts.get(i, "") for i in range(n)))
    table = struct.pack(">iBH", n, 0, len(joined)) + joined
    table += b"".join(struct.pack(">h", len(texts.get(i, "").encode("utf-16-be")) // 2) for i in range(n))
    blocks = [entries[b].encode("utf-8") for b in ("block0", "block1", "block2")] + [table]
    return b"".join(struct.pack(">i", len(b)) + b for b in blocks)


class Handler(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        if self.path == "/list":
            body = ("http://127.0.0.1:%d/nb.pk,Norsk,nb" % self.server.server_port).encode()
        elif self.path == "/nb.pk":
            body = pack(os.path.join(HERE, "nb.txt"))
        else:
            self.send_error(404)
            return
        self.send_response(200)
        self.send_header("Content-Type", "application/octet-stream")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8020
    print("pack server on http://127.0.0.1:%d/list" % port, flush=True)
    http.server.HTTPServer(("127.0.0.1", port), Handler).serve_forever()
