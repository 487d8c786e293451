#!/usr/bin/env python3
"""Stand-in for the wireless controller's AMON sender.

Builds AMON packets from a JSON file of values and sends them to the ALE server:
  amon_sender.py PACKETS.json [--socket /tmp/.sock/9001.sock]   one Unix-socket connection per
                                                                 packet, after a 76-byte prefix
  amon_sender.py PACKETS.json --udp 127.0.0.1:PORT               one UDP datagram per packet,
                                                                 after a 44-byte prefix
PACKETS.json holds a packet or a list of packets:
  {"lms_ip": "127.0.0.1", "magic": 16962,            (both optional)
   "messages": [{"type": "AMON_AP_INFO_MESSAGE",     (a name of MESSAGE_TYPES)
                 "timestamp": 1700000000,            (optional, default now)
                 "msg_length": 24,                   (optional, overrides the computed length)
                 "rows": [{"AP_ETH_MAC": "00:1a:1e:00:00:01", "AP_NAME": "ap-1"}]}]}
Row keys are names of COLUMNS; a row lacking a key of another row sends zeros for it. Values:
MAC "aa:bb:cc:dd:ee:ff", IP "10.0.0.1" or IPv6, strings, numbers, PRIO_STATS [[tx, rx, drops]
per priority], TRAFFIC_STATS [[tx, rx] per traffic type], RATE_STATS [[rate, tx_f, tx_b, rx_f,
rx_b], ...]. The numbering is the server's AmonDefs (see the README).
"""
import argparse
import ipaddress
import json
import socket
import struct
import time

MESSAGE_TYPES = [
    "AMON_USER_INFO_MESSAGE", "AMON_STATION_RSSI_INFO_MESSAGE", "AMON_FW_APP_MESSAGE",
    "AMON_FW_AGG_SESSIONS_MESSAGE", "AMON_FW_DNS_MESSAGE", "AMON_AP_INFO_MESSAGE",
    "AMON_VAP_INFO_MESSAGE", "AMON_RADIO_INFO_MESSAGE", "AMON_DHCP_STATION_INFO_MESSAGE",
    "AMON_MACAUTH_MESSAGE", "AMON_AUTH_SERVER_TIMEOUT_MESSAGE", "AMON_DOT1X_MESSAGE",
    "AMON_WPA_KEY_HANDSHAKE_MESSAGE", "AMON_CP_MESSAGE", "AMON_PASSIVE_AP_STATION_STATS_MESSAGE",
    "AMON_PASSIVE_CTRL_STATION_STATS_MESSAGE", "AMON_PASSIVE_AP_AGGR_STATS_MESSAGE",
    "AMON_DHCP_EXHAUSTED_VLAN_MESSAGE", "AMON_DNS_SERVER_INFO_MESSAGE", "AMON_RADIO_STATS_MESSAGE",
    "AMON_VAP_STATS_MESSAGE", "AMON_STATION_STATS_MESSAGE", "AMON_FW_WEB_CC_INFO_MESSAGE",
]

# (column name, encoding), in column id order
COLUMNS = [
    ("OP", "u8"), ("STA_ETH_MAC", "mac"), ("USERNAME", "str"), ("ROLE", "str"), ("BSSID", "mac"),
    ("DEVICE_TYPE", "str"), ("STA_IP_ADDRESS", "ip"), ("AP_ETH_MAC", "mac"), ("RADIO_BSSID", "mac"),
    ("MODE", "str"), ("PHY", "u8"), ("HT", "u8"), ("AP_NAME", "str"), ("AP_GROUP", "str"),
    ("AP_MODEL", "str"), ("DEPL_MODE", "str"), ("AP_IP_ADDRESS", "ip"), ("SSID", "str"),
    ("APP_ID", "u32"), ("APP_NAME", "str"), ("APP_CATEGORY", "str"), ("DEST_IP", "ip"),
    ("DEST_NAME", "str"), ("DEST_ALIAS_NAME", "str"), ("CLIENT_IP", "ip"), ("IP_PROTO", "u8"),
    ("TX_PKTS", "u64"), ("TX_BYTES", "u64"), ("RX_PKTS", "u64"), ("RX_BYTES", "u64"),
    ("DEVICE_MAC", "mac"), ("TX_FRAMES", "u32"), ("RX_FRAMES", "u32"), ("PRIO_STATS", "prio"),
    ("TRAFFIC_STATS", "traffic"), ("RATE_STATS", "rate"), ("AUTH_TYPE", "u32"), ("STATUS", "u32"),
    ("REASON", "str"), ("VLAN", "u16"), ("DNS_SERVER_IP", "ip"), ("REQUEST_COUNT", "u32"),
    ("RESPONSE_COUNT", "u32"),
]
COLUMN_IDS = {name: (i, kind) for i, (name, kind) in enumerate(COLUMNS)}
NUMBERS = {"u8": "B", "u16": "H", "u32": "I", "u64": "Q"}
ENTRIES = {"prio": 3, "traffic": 2, "rate": 5}  # u32 values per stats entry


def column_length(kind, values):
    if kind == "mac":
        return 6
    if kind == "ip":
        return 18 if any(ipaddress.ip_address(v).version == 6 for v in values) else 6
    if kind == "str":
        return max(len(v.encode()) for v in values) + 1
    if kind in NUMBERS:
        return struct.calcsize(">" + NUMBERS[kind])
    return max(len(v) for v in values) * ENTRIES[kind] * 4


def encode(kind, value, length):
    if kind == "mac":
        return bytes(int(b, 16) for b in value.split(":"))
    if kind == "ip":
        addr = ipaddress.ip_address(value)
        return struct.pack(">H", 2 if addr.version == 4 else 10) + addr.packed.ljust(length - 2, b"\0")
    if kind == "str":
        return value.encode().ljust(length, b"\0")
    if kind in NUMBERS:
        return struct.pack(">" + NUMBERS[kind], value)
    return b"".join(struct.pack(">%dI" % ENTRIES[kind], *entry) for entry in value).ljust(length, b"\0")


def build_message(msg, seq):
    rows = msg["rows"]
    names = []
    for row in rows:
        names += [n for n in row if n not in names]
    columns = []
    for name in names:
        cid, kind = COLUMN_IDS[name]
        columns.append((name, cid, kind, column_length(kind, [r[name] for r in rows if name in r])))
    table = b"".join(struct.pack(">HH", cid, length) for _, cid, _, length in columns)
    body = b"".join(encode(kind, row[name], length) if name in row else b"\0" * length
                    for row in rows for name, _, kind, length in columns)
    length = msg.get("msg_length", 24 + len(table) + len(body))
    hdr = struct.pack(">BBHHHIHHQ", 1, 0, 24, length, MESSAGE_TYPES.index(msg["type"]),
                      msg.get("timestamp", int(time.time())), len(columns), 0, seq)
    return hdr + table + body


def build_packet(pkt):
    msgs = b"".join(build_message(m, i) for i, m in enumerate(pkt["messages"]))
    lms = ipaddress.ip_address(pkt.get("lms_ip", "127.0.0.1"))
    addr = lms.packed if lms.version == 6 else ipaddress.IPv6Address("::ffff:" + str(lms)).packed
    hdr = struct.pack(">HBBBBHHH", pkt.get("magic", 0x4242), 1, 0, 1, 0, 28, 28 + len(msgs),
                      len(pkt["messages"])) + addr
    return hdr + msgs


def main():
    parser = argparse.ArgumentParser(description="AMON sender stand-in")
    parser.add_argument("packets")
    parser.add_argument("--socket", default="/tmp/.sock/9001.sock")
    parser.add_argument("--udp", help="HOST:PORT of an AmonNettyReceiver")
    args = parser.parse_args()
    with open(args.packets) as f:
        packets = json.load(f)
    for pkt in packets if isinstance(packets, list) else [packets]:
        data = build_packet(pkt)
        if args.udp:
            host, port = args.udp.rsplit(":", 1)
            with socket.socket(socket.AF_INET, socket.SOCK_DGRAM) as s:
                s.sendto(b"\0" * 44 + data, (host, int(port)))
        else:
            with socket.socket(socket.AF_UNIX, socket.SOCK_STREAM) as s:
                s.connect(args.socket)
                s.sendall(b"\0" * 76 + data)
        print("sent %d bytes, %d messages" % (len(data), len(pkt["messages"])))
        time.sleep(0.05)


if __name__ == "__main__":
    main()
