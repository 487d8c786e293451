"""Stand-in for the appliance's local web server and for the Meridian status service.

Serves on 127.0.0.1:80 (port from the first argument):
  /health.json     status of the appliance's processes, read from this machine's process list
  /version.json    the ALE version (from pom.xml beside stubs/) and this machine's MAC address
  /api/rtls/<mac>  the Meridian tunnel status of an appliance; reached through the host name
                   location.meridianapps.com, which the JVM maps to this machine (-Djdk.net.hosts.file)
"""
import json
import os
import re
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

POM = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "pom.xml")
PROCS = [("ls_analytics.py", "locationserver"), ("uicli.py", "locationserver"),
         ("redis-server", "ale-webapps"), ("WebService", "ale-webapps"), ("WebLaunch", "ale-webapps"),
         ("wstunnel", "meridian-tunnel")]


def cmdlines():
    for pid in filter(str.isdigit, os.listdir("/proc")):
        try:
            with open("/proc/%s/cmdline" % pid, "rb") as f:
                yield f.read().replace(b"\0", b" ").decode(errors="replace")
        except OSError:
            pass


def mac():
    first = sorted(i for i in os.listdir("/sys/class/net") if i != "lo")[0]
    return open("/sys/class/net/%s/address" % first).read().strip().upper()


def health():
    running = list(cmdlines())
    return {"activityStatus": [],
            "processStatus": [{"name": n, "rpm": r, "status": "Up" if any(n in c for c in running) else "Down"}
                              for n, r in PROCS]}


def version():
    ver = re.search(r"</modelVersion>.*?<version>([^<]+)</version>", open(POM).read(), re.S).group(1)
    return {"rpms": [{"app": "ALE", "version": ver}], "mac": [mac()]}


def meridian(mac):
    return {"mac": mac, "tunnel": "Up" if any("wstunnel" in c for c in cmdlines()) else "Down"}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        if self.path == "/health.json":
            body = health()
        elif self.path == "/version.json":
            body = version()
        elif self.path.startswith("/api/rtls/"):
            body = meridian(self.path[len("/api/rtls/"):])
        else:
            self.send_error(404)
            return
        data = json.dumps(body).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 80), Handler).serve_forever()
