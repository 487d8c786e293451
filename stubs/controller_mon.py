#!/usr/bin/env python3
"""Stand-in for a wireless controller's HTTPS management API, as MonHttpsClient uses it.

    python3 stubs/controller_mon.py PORT [DATA_FILE] [CERT_DIR]

PORT 0 picks a free port. DATA_FILE (default stubs/controller_mon_data.json, read on every
request) holds the login ("username", "password") and, per MON device type ("ap", "radio", "vap",
"sta", "fw_application"), a list of rows keyed by MON column name. The server certificate is
CERT_DIR/stub.crt with key CERT_DIR/stub.key (default /tmp/ale-stubs), made with openssl
(self-signed, CN and subjectAltName 127.0.0.1) when missing; peer_ale.py uses the same pair.

POST /screens/wms/wms.login   form opcode=login&uid=..&passwd=..  -> 200 with a SESSION cookie,
                                                                    401 on a wrong login
POST /screens/cmnutil/execUiQuery.xml  form UIDARUBA=<session>&query=<aruba_queries XML>
     -> <aruba_query_response> list of the requested columns of that device type, sorted by
        sort_by_field in sort_order, rows start_row .. start_row+num_rows-1.
Prints "port N" on stdout once it listens.
"""
import json
import os
import secrets
import ssl
import subprocess
import sys
import tempfile
import xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs
from xml.sax.saxutils import escape

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = sys.argv[2] if len(sys.argv) > 2 else os.path.join(HERE, "controller_mon_data.json")
CERT_DIR = sys.argv[3] if len(sys.argv) > 3 else "/tmp/ale-stubs"
SESSIONS = set()


def cert_pair(cert_dir):
    """Self-signed certificate for 127.0.0.1, made once; the directory appears whole or not at all."""
    if not os.path.exists(os.path.join(cert_dir, "stub.crt")):
        parent = os.path.dirname(os.path.abspath(cert_dir))
        os.makedirs(parent, exist_ok=True)
        tmp = tempfile.mkdtemp(dir=parent)
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "3650",
                        "-subj", "/CN=127.0.0.1", "-addext", "subjectAltName=IP:127.0.0.1",
                        "-keyout", os.path.join(tmp, "stub.key"), "-out", os.path.join(tmp, "stub.crt")],
                       check=True, capture_output=True)
        try:
            os.rename(tmp, cert_dir)
        except OSError:  # made meanwhile by another stand-in
            subprocess.run(["rm", "-rf", tmp])
    return os.path.join(cert_dir, "stub.crt"), os.path.join(cert_dir, "stub.key")


def query_response(data, query):
    q = ET.fromstring(query).find("query")
    lq = q.find("list_query")
    dtype = lq.findtext("device_type")
    columns = (lq.findtext("requested_columns") or "").split()
    sort_by = lq.findtext("sort_by_field")
    start = int(lq.findtext("pagination/start_row") or 0)
    count = int(lq.findtext("pagination/num_rows") or 0)
    rows = list(data.get(dtype, []))
    if sort_by:
        rows.sort(key=lambda r: str(r.get(sort_by, "")), reverse=lq.findtext("sort_order") == "desc")
    page = rows[start:start + count]
    out = ["<aruba_query_response><response><qname>%s</qname><type>list</type><result>success</result>"
           "<list_response><total_row_count>%d</total_row_count><header>"
           % (escape(q.findtext("qname") or ""), len(rows))]
    out += ["<column_name>%s</column_name>" % escape(c) for c in columns]
    out.append("</header><rows>")
    for r in page:
        out.append("<row>%s</row>" % "".join("<value>%s</value>" % escape(str(r.get(c, ""))) for c in columns))
    out.append("</rows></list_response></response></aruba_query_response>")
    return "".join(out)


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, body, ctype="text/xml", headers=()):
        raw = body.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(raw)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(raw)

    def do_POST(self):
        form = parse_qs(self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8"),
                        keep_blank_values=True)
        field = lambda k: form.get(k, [""])[0]
        with open(DATA) as f:
            data = json.load(f)
        if self.path == "/screens/wms/wms.login":
            if field("uid") != data.get("username") or field("passwd") != data.get("password"):
                return self.answer(401, "<re><status>Authentication failed</status></re>")
            session = secrets.token_hex(16)
            SESSIONS.add(session)
            return self.answer(200, "<re><status>ok</status></re>",
                               headers=[("Set-Cookie", "SESSION=%s; path=/; secure" % session)])
        if self.path == "/screens/cmnutil/execUiQuery.xml":
            if field("UIDARUBA") not in SESSIONS:
                return self.answer(401, "<re><status>Not logged in</status></re>")
            try:
                return self.answer(200, query_response(data, field("query")))
            except (ET.ParseError, AttributeError, ValueError) as e:
                return self.answer(400, "<re><status>Bad query: %s</status></re>" % escape(str(e)))
        self.answer(404, "<re><status>Not found</status></re>")


def serve_https(handler, default_port):
    """Serves on 127.0.0.1 at the port of the first argument, with the stand-ins' certificate."""
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else default_port), handler)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(*cert_pair(CERT_DIR))
    server.socket = ctx.wrap_socket(server.socket, server_side=True)
    print("port %d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    serve_https(Handler, 4343)
