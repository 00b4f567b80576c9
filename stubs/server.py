#!/usr/bin/env python3
"""Stand-in for the app's server, which can't be had here. It serves the apps and the download
config from data.json beside it, answers a download with a file made for that app, records the
reports (stat) and installed-package lists (packages) that clients send, and lists them back
(GET /stats, GET /packages). Listens on 127.0.0.1, on the port in $PORT (default 8089)."""
import io, json, os, sys, threading, zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json")))
reports, packages, lock = [], {}, threading.Lock()


class Handler(BaseHTTPRequestHandler):
    def answer(self, body, kind="application/json", status=200):
        if not isinstance(body, bytes):
            body = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.send_header("Access-Control-Allow-Origin", "*")
        self.end_headers()
        self.wfile.write(body)

    def app(self, app):
        return dict(app, url="http://%s/download?id=%s" % (self.headers["Host"], app["id"]))

    def do_GET(self):
        url = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        found = [a for a in DATA["apps"] if a["id"] == q.get("id")]
        if url.path == "/apps":
            self.answer([self.app(a) for a in DATA["apps"] if a["type"] == q.get("type")])
        elif url.path == "/app" and found:
            self.answer(self.app(found[0]))
        elif url.path == "/download" and found:
            apk = io.BytesIO()
            with zipfile.ZipFile(apk, "w") as z:
                z.writestr("package.txt", found[0]["package_name"])
            self.answer(apk.getvalue(), "application/vnd.android.package-archive")
        elif url.path == "/config":
            self.answer(DATA["config"])
        elif url.path == "/stat":
            with lock:
                reports.append(q)
            self.answer({"received": len(reports)})
        elif url.path == "/stats":
            with lock:
                self.answer(reports)
        elif url.path == "/packages":
            with lock:
                self.answer(packages)
        else:
            self.answer({"error": "not found"}, status=404)

    def do_POST(self):
        url = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        if url.path != "/packages":
            return self.answer({"error": "not found"}, status=404)
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode()
        names = [n for n in body.split("\n") if n]
        with lock:
            packages[q.get("imei", "")] = names
        self.answer({"packages": len(names)})


if __name__ == "__main__":
    port = int(os.environ.get("PORT", "8089"))
    print("server stand-in on 127.0.0.1:%d" % port, flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
