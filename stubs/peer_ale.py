#!/usr/bin/env python3
"""Stand-in for a peer ALE server's HTTPS REST API, as ALEBootstrap reads it.

    python3 stubs/peer_ale.py PORT [DATA_FILE] [CERT_DIR]

PORT 0 picks a free port. DATA_FILE (default stubs/peer_ale_data.json, read on every request)
holds the Basic-auth login ("username", "password") and the lists "campus", "building", "floor"
and "geo_fence" (ids as hex). Same certificate as controller_mon.py (CERT_DIR/stub.crt, default
/tmp/ale-stubs, made with openssl when missing).

GET /api/v1/{campus,building,floor,geo_fence} with Basic auth ->
    {"<Type>_result": [{"msg": {...}, "ts": <data file's modification time, s>}, ...]}
401 without the right login. Prints "port N" on stdout once it listens.
"""
import base64
import json
import os
import sys
from http.server import BaseHTTPRequestHandler

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from controller_mon import serve_https  # noqa: E402

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = sys.argv[2] if len(sys.argv) > 2 else os.path.join(HERE, "peer_ale_data.json")
RESULTS = {"campus": "Campus_result", "building": "Building_result", "floor": "Floor_result",
           "geo_fence": "Geofence_result"}


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, obj, headers=()):
        raw = json.dumps(obj).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(raw)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(raw)

    def do_GET(self):
        with open(DATA) as f:
            data = json.load(f)
        login = "%s:%s" % (data.get("username"), data.get("password"))
        if self.headers.get("Authorization", "") != "Basic " + base64.b64encode(login.encode()).decode():
            return self.answer(401, {"error": "unauthorized"}, [("WWW-Authenticate", 'Basic realm="ALE"')])
        kind = self.path.split("?")[0].rstrip("/").rsplit("/", 1)[-1]
        if not self.path.startswith("/api/v1/") or kind not in RESULTS:
            return self.answer(404, {"error": "not found"})
        ts = int(os.path.getmtime(DATA))
        self.answer(200, {RESULTS[kind]: [{"msg": m, "ts": ts} for m in data.get(kind, [])]})


if __name__ == "__main__":
    serve_https(Handler, 443)
