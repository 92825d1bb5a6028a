#!/usr/bin/env python3
"""Stand-in for the data-collector app's sync server -- NOT the real server.

For trying the app by hand only: no token check, nothing is stored on disk.
Run:  python3 stubs/sync_server.py PORT [DATA_FILE]
Listens on 127.0.0.1:PORT only. DATA_FILE (default: sync_data.json beside this
script) holds {"programs": [...], "categories": [...]}.
  POST /datacollector/  form fields json, token -> programs, categories, transfered ids
  GET  /records         JSON list of all records received so far
In the app, set the URL to e.g. http://<host>:PORT/ (with the trailing slash).
"""
import json
import os
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

RECORDS = []
LOCK = threading.Lock()
DATA = {}


class Handler(BaseHTTPRequestHandler):
    def send_json(self, obj, status=200):
        body = json.dumps(obj).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        if urlsplit(self.path).path != "/records":
            return self.send_json({"success": False, "message": "not found"}, 404)
        with LOCK:
            self.send_json(list(RECORDS))

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length).decode("utf-8", "replace")
        if urlsplit(self.path).path != "/datacollector/":
            return self.send_json({"success": False, "message": "not found"}, 404)
        try:
            payload = json.loads(parse_qs(raw).get("json", [""])[0])
        except ValueError:
            payload = None
        if not isinstance(payload, dict) or not isinstance(payload.get("data"), list):
            return self.send_json({"success": False, "message": "invalid json"})
        taken = []
        for rec in payload["data"]:
            rid = rec.get("id") if isinstance(rec, dict) else None
            # The app deletes each confirmed id locally, so only confirm integer ids, once each.
            if isinstance(rid, int) and not isinstance(rid, bool) and rid not in taken:
                taken.append(rid)
                entry = dict(rec, event=payload.get("event"))
                with LOCK:
                    RECORDS.append(entry)
                print("record:", json.dumps(entry), flush=True)
        self.send_json({
            "success": True,
            "message": "%d record(s) received" % len(taken),
            "data": DATA.get("programs", []),
            "category": DATA.get("categories", []),
            "transfered": taken,
        })


def main():
    if len(sys.argv) not in (2, 3):
        sys.exit(__doc__)
    port = int(sys.argv[1])
    path = sys.argv[2] if len(sys.argv) == 3 else os.path.join(
        os.path.dirname(os.path.abspath(__file__)), "sync_data.json")
    with open(path, encoding="utf-8") as f:
        DATA.update(json.load(f))
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("stand-in sync server on http://127.0.0.1:%d/ serving %s" % (port, path), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    server.server_close()


if __name__ == "__main__":
    main()
