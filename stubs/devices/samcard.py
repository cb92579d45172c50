"""Stand-in for the SAM card reader module on a serial port.
    samcard.py DEVNAME ATR [APDU=RESPONSE...]      (hex, e.g. 0084000008=1122334455667788 9000)
DEVNAME is linked at $STUB_ROOT/dev/DEVNAME. Frames both ways: AA 66 | length (2) | command | data
| checksum, where length = data length + 3, each AA in data and checksum is followed by 00, and
the checksum is the byte sum of length, command and data. Reset (37, data 50) answers the ATR;
an APDU (38, data 05 + APDU) answers the response given for that APDU, 6D00 for any other.
A stdin line APDU=RESPONSE adds or changes one.
"""
import os
import sys

from ptylink import log, serve

atr = bytes.fromhex(sys.argv[2])
apdus = {}
buf = bytearray()


def learn(master, line):
    apdu, resp = line.split("=")
    apdus[bytes.fromhex(apdu)] = bytes.fromhex(resp)


for arg in sys.argv[3:]:
    learn(None, arg)


def frame(cmd, data):
    body = (len(data) + 3).to_bytes(2, "big") + bytes([cmd]) + data
    out = bytearray(b"\xaa\x66")
    for b in body + bytes([sum(body) & 0xFF]):
        out += bytes([b, 0]) if b == 0xAA else bytes([b])
    return bytes(out)


def take():
    """One frame off buf as (command, data) with the escapes removed; None while incomplete."""
    start = buf.find(b"\xaa\x66")
    if start < 0 or len(buf) < start + 5:
        return None
    n = int.from_bytes(buf[start + 2:start + 4], "big") - 3
    data, i = bytearray(), start + 5
    while len(data) < n + 1:  # the data and the checksum
        if i >= len(buf) or (buf[i] == 0xAA and i + 1 >= len(buf)):
            return None
        data.append(buf[i])
        i += 2 if buf[i] == 0xAA else 1
    cmd, crc, head = buf[start + 4], data.pop(), sum(buf[start + 2:start + 5])
    del buf[:i]
    if (head + sum(data)) & 0xFF != crc:
        log("samcard: bad checksum")
        return False
    return cmd, bytes(data)


def on_data(master, data):
    buf.extend(data)
    while True:
        got = take()
        if got is None:
            return
        if got is False:
            continue
        cmd, data = got
        log("samcard: command %02X %s" % (cmd, data.hex()))
        if cmd == 0x37:
            os.write(master, frame(cmd, atr))
        elif cmd == 0x38 and data[:1] == b"\x05":
            os.write(master, frame(cmd, apdus.get(data[1:], b"\x6d\x00")))


serve(sys.argv[1], on_data, learn)
