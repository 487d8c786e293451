#!/usr/bin/env python3
"""Stand-in for the analytics UI client /opt/ale/bin/uicli.py.

Reads commands on stdin: `feed_ploc start`, `feed_ploc stop`, `q` (quit); end of input also quits.
"""
import sys

feed = False
for line in sys.stdin:
    cmd = line.strip()
    if cmd == "q":
        break
    if cmd in ("feed_ploc start", "feed_ploc stop"):
        feed = cmd.endswith("start")
        print("feed_ploc " + ("running" if feed else "stopped"), flush=True)
    elif cmd:
        print("unknown command: " + cmd, flush=True)
