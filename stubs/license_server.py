#!/usr/bin/env python3
"""Stand-in for the ALE licence server (license_server), which the ALE server's LicenseClient
subscribes to on tcp://127.0.0.1:6996.

This stand-in always refuses: every heartbeat carries status 91 (hb_LICENSE_BLOCKED). It is a
ZeroMQ PUB socket written with the standard library only (ZMTP/2.0, the wire protocol of the
jeromq 0.3 SUB socket in LicenseClient). Each heartbeat is one frame holding
"<status code> <yyyyMMddTHHmmss>", Base64-encoded and then shifted down by 4 per character,
the reverse of LicenseClient.Decrypt (unMungeStr adds 4, then Base64 is decoded).

    python3 stubs/license_server.py [--port 6996] [--interval 30]
"""
import argparse
import base64
import socket
import threading
import time

BLOCKED = 91  # hb_LICENSE_BLOCKED in LicenseClient.setLicenseStatusStr


def heartbeat(code):
    text = "%d %s" % (code, time.strftime("%Y%m%dT%H%M%S"))
    b64 = base64.b64encode(text.encode()).decode()
    return "".join(chr(ord(c) - 4) for c in b64).encode()


def recv_exact(conn, n):
    data = b""
    while len(data) < n:
        part = conn.recv(n - len(data))
        if not part:
            raise ConnectionError("peer closed")
        data += part
    return data


def frame(body):
    if len(body) < 256:
        return b"\x00" + bytes([len(body)]) + body
    return b"\x02" + len(body).to_bytes(8, "big") + body


def serve(conn, interval):
    try:
        # ZMTP/2.0 greeting: signature, revision 1, socket type PUB (1), then an empty identity
        conn.sendall(b"\xff" + (1).to_bytes(8, "big") + b"\x7f" + b"\x01\x01")
        recv_exact(conn, 12)
        conn.sendall(frame(b""))
        flags = recv_exact(conn, 1)[0]
        size = recv_exact(conn, 8 if flags & 2 else 1)
        recv_exact(conn, int.from_bytes(size, "big"))
        while True:  # subscriptions from the SUB side are not read: every peer gets every beat
            conn.sendall(frame(heartbeat(BLOCKED)))
            time.sleep(interval)
    except OSError:
        pass
    finally:
        conn.close()


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=6996)
    ap.add_argument("--interval", type=float, default=30)
    args = ap.parse_args()
    srv = socket.socket()
    srv.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    srv.bind(("127.0.0.1", args.port))
    srv.listen()
    while True:
        conn, _ = srv.accept()
        threading.Thread(target=serve, args=(conn, args.interval), daemon=True).start()


if __name__ == "__main__":
    main()
