"""Stand-in for the handheld's barcode scanner on a serial port.
    scanner.py DEVNAME TRIGGER [BARCODE...]
DEVNAME is linked at $STUB_ROOT/dev/DEVNAME. Each trigger sends the next barcode of the list (one
more may be added per stdin line); with none left a trigger sends nothing. TRIGGER:
  start_scan  the SE955-type scanner: "on" written to the sysfs file
              /sys/devices/platform/scan_se955/start_scan (under $STUB_ROOT); sends the bare code
              at the pace of its 9600 baud line, a byte about every millisecond
  U           the scanner behind SerialRead: the byte "U" on the port; sends the code + CR LF
"""
import os
import sys
import time

from ptylink import log, serve

name, trigger, codes = sys.argv[1], sys.argv[2], sys.argv[3:]
sysfs = os.path.join(os.environ["STUB_ROOT"], "sys/devices/platform/scan_se955")
os.makedirs(sysfs, exist_ok=True)
start_scan = os.path.join(sysfs, "start_scan")
for f in ("power_status", start_scan):
    with open(os.path.join(sysfs, f), "w") as fh:
        fh.write("off\n")


def state():
    with open(start_scan) as fh:
        return os.fstat(fh.fileno()).st_mtime_ns, fh.read().strip()


last = [state()]


def scan(master, suffix, byte_time=0):
    code = codes.pop(0) if codes else None
    log("scanner: trigger ->", code)
    if code and byte_time:
        for b in code.encode() + suffix:
            os.write(master, bytes([b]))
            time.sleep(byte_time)
    elif code:
        os.write(master, code.encode() + suffix)


def on_data(master, data):
    if trigger == "U" and b"U" in data:
        scan(master, b"\r\n")


def on_tick(master):
    if trigger != "start_scan":
        return
    seen = state()
    if seen != last[0]:
        last[0] = seen
        if seen[1] == "on":
            scan(master, b"", 10 / 9600)


serve(name, on_data, lambda master, line: codes.append(line), on_tick)
