"""Stand-in for the optical power meter on /dev/ttyMSM2 (linked at $STUB_ROOT/dev/ttyMSM2).
    powermeter.py NM=DBM...      e.g. 1310=-7.5 1550=-21.3
It holds the given power for each wavelength (a stdin line NM=DBM changes one) and answers the
line protocol of the pon-serialport stand-in: LINK <code> selects the wavelength (code 0..5 =
850 1300 1310 1490 1550 1625 nm), START/STOP switch the measurement; READ answers
"<dBm> <value> <unit code> <stable>" for the linked wavelength: the value in mW (2), uW (3) or
nW (4); stable (1) from the second read on after START. Not started or no power given at that
wavelength: unit code 0 (no reading).
"""
import os
import sys

from ptylink import log, serve

NM = [850, 1300, 1310, 1490, 1550, 1625]
power = dict(a.split("=") for a in sys.argv[1:])
state = {"nm": 1490, "on": False, "reads": 0, "buf": b""}


def answer(cmd):
    if cmd[0] == "LINK" and len(cmd) == 2 and cmd[1].isdigit() and int(cmd[1]) < len(NM):
        state["nm"] = NM[int(cmd[1])]
        return "OK"
    if cmd[0] in ("START", "STOP"):
        state["on"], state["reads"] = cmd[0] == "START", 0
        return "OK"
    if cmd[0] == "READ":
        dbm = power.get(str(state["nm"]))
        if not state["on"] or dbm is None:
            return "0 0 0 0"
        state["reads"] += 1
        mw = 10 ** (float(dbm) / 10)
        value, unit = (mw, 2) if mw >= 1 else (mw * 1e3, 3) if mw >= 1e-3 else (mw * 1e6, 4)
        return "%s %.6g %d %d" % (dbm, value, unit, state["reads"] > 1)
    return "ERR"


def on_data(master, data):
    state["buf"] += data
    while b"\n" in state["buf"]:
        line, state["buf"] = state["buf"].split(b"\n", 1)
        cmd = line.decode(errors="replace").split() or ["?"]
        reply = answer(cmd)
        log("powermeter:", line, "->", reply)
        os.write(master, (reply + "\n").encode())


def on_line(master, line):
    nm, dbm = line.split("=")
    power[nm] = dbm


serve("ttyMSM2", on_data, on_line)
