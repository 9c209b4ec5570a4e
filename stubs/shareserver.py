#!/usr/bin/env python3
"""Stand-in for the share server (the address the share form is sent to, ResourceFetcher.shareUrl,
whose picture page the form links to, ResourceFetcher.baseUrl). On 127.0.0.1:PORT it answers
  GET  /share?type=N  a small page with a picture upload form (the form's "Upload a picture" link)
  POST /share         a share: prints every field it received (a file by its name and size) and
                      answers with a page that lists them
Run: python3 stubs/shareserver.py PORT, and start the program with -Dshare.url=http://127.0.0.1:PORT/share
"""
import http.server
import sys
import urllib.parse


def fields(content_type, body):
    """[(name, value or (filename, bytes))] of a urlencoded or multipart/form-data body."""
    if content_type.startswith("multipart/form-data"):
        boundary = content_type.split("boundary=", 1)[1].strip('"').encode()
        out = []
        for part in body.split(b"--" + boundary)[1:]:
            if part.startswith(b"--"):
                break
            head, _, value = part.lstrip(b"\r\n").partition(b"\r\n\r\n")
            value = value[:-2] if value.endswith(b"\r\n") else value
            disposition = [h for h in head.decode("utf-8", "replace").split("\r\n")
                           if h.lower().startswith("content-disposition")][0]
            params = dict(p.strip().split("=", 1) for p in disposition.split(";")[1:] if "=" in p)
            name = params.get("name", "").strip('"')
            if "filename" in params:
                out.append((name, (params["filename"].strip('"'), value)))
            else:
                out.append((name, value.decode("utf-8", "replace")))
        return out
    return urllib.parse.parse_qsl(body.decode("utf-8", "replace"), keep_blank_values=True)


class Handler(http.server.BaseHTTPRequestHandler):
    def answer(self, html):
        body = ("<html><head><title>Share</title></head><body>%s</body></html>" % html).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "text/html; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        self.answer('<p>Upload a picture</p><form method="post" enctype="multipart/form-data" '
                    'action="/share"><input type="file" name="file"><input type="submit" value="Send"></form>')

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        lines = []
        for name, value in fields(self.headers.get("Content-Type", ""), body):
            if isinstance(value, tuple):
                lines.append("%s: file %s, %d bytes" % (name, value[0], len(value[1])) if value[0] else "%s: no file" % name)
            else:
                lines.append("%s: %s" % (name, value))
        print("share received:\n  " + "\n  ".join(lines), flush=True)
        self.answer("<p>Received</p>" + "".join("<p>%s</p>" % l.replace("&", "&amp;").replace("<", "&lt;") for l in lines))


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8021
    print("share server on http://127.0.0.1:%d/share" % port, flush=True)
    http.server.HTTPServer(("127.0.0.1", port), Handler).serve_forever()
