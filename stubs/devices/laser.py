"""Stand-in for the laser range finder module on a serial port.
    laser.py DEVNAME DISTANCE_MM QUALITY
DEVNAME is linked at $STUB_ROOT/dev/DEVNAME. Requests: AA | address | register (2) | count (2) |
value (2) | checksum (byte sum after AA); the laser switch (register 0001 without a count, value
0001 on, 0000 off) is answered with the frame itself; a measure (register 0020, value 0000 auto,
0001 slow, 0002 fast) with AA | address | 00 22 | 00 03 | distance in mm (4) | quality (2) |
checksum. A lone 55 (auto baud) gets no answer. A stdin line "DISTANCE_MM QUALITY" changes the
reading, "silent" makes measures go unanswered.
"""
import os
import sys

from ptylink import log, serve

reading = [int(sys.argv[2]), int(sys.argv[3])]
buf = bytearray()


def on_line(master, line):
    reading[:] = [None, None] if line == "silent" else [int(v) for v in line.split()]


def on_data(master, data):
    buf.extend(data)
    while buf:
        if buf[0] != 0xAA:
            del buf[0]
            continue
        size = 9 if buf[2:4] == b"\x00\x20" else 7
        if len(buf) < size:
            return
        req = bytes(buf[:size])
        del buf[:size]
        if sum(req[1:-1]) & 0xFF != req[-1]:
            log("laser: bad checksum", req.hex())
            continue
        log("laser: request", req.hex())
        if size == 7:
            os.write(master, req)
        elif reading[0] is not None:
            out = req[1:2] + b"\x00\x22\x00\x03" + reading[0].to_bytes(4, "big") + reading[1].to_bytes(2, "big")
            os.write(master, b"\xaa" + out + bytes([sum(out) & 0xFF]))


serve(sys.argv[1], on_data, on_line)
