"""Stand-in for the AirWave fetch module airwaveFetch (no AirWave server can be had here).

The admin UI runs it with `python -c` in $PYTHON_SRC_DIR:
  fetch(host, username, password)  saves the AirWave server's site as site_<host>.xml in the
                                   working directory (the host must resolve, as for a real fetch)
  serialize()                      reads the saved site*.xml files and writes them to sites.pkl
"""
import glob
import pickle
import re
import socket
import time
from xml.sax.saxutils import quoteattr


def fetch(host, username, password):
    address = socket.gethostbyname(host)
    name = "site_" + re.sub(r"\W", "_", host) + ".xml"
    with open(name, "w") as f:
        f.write("<site host=%s address=%s username=%s fetched=%s/>\n" % (
            quoteattr(host), quoteattr(address), quoteattr(username), quoteattr(time.ctime())))
    print("fetched " + name)


def serialize():
    sites = {}
    for name in glob.glob("site*.xml"):
        with open(name) as f:
            sites[name] = f.read()
    with open("sites.pkl", "wb") as f:
        pickle.dump(sites, f)
    print("serialized %d site file(s)" % len(sites))
