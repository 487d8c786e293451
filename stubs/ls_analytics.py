#!/usr/bin/env python3
"""Stand-in for the analytics process /opt/ale/bin/ls_analytics.py (started as `ls_analytics.py -h N`).

Reads commands on stdin: `uiserver start`, `uiserver stop`, `q` (quit); end of input also quits.
"""
import sys

uiserver = False
for line in sys.stdin:
    cmd = line.strip()
    if cmd == "q":
        break
    if cmd in ("uiserver start", "uiserver stop"):
        uiserver = cmd.endswith("start")
        print("uiserver " + ("running" if uiserver else "stopped"), flush=True)
    elif cmd:
        print("unknown command: " + cmd, flush=True)
