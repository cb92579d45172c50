"""Stand-in for the IoT barcode module's serial scanner (SerialBarcodeScanner), speaking SSI.
    ssi_scanner.py DEVNAME [--piece=N] [BARCODE...]
DEVNAME is linked at $STUB_ROOT/dev/DEVNAME. Frames both ways: length | opcode | source (04 the
host, 00 the scanner) | status | data | checksum (2 bytes, big-endian: the two's complement of the
byte sum). PARAM_SEND (C6, data: beep code, then parameter/value pairs) keeps the values;
START_DECODE (E4) is acknowledged and, when the trigger mode (parameter 8A) is host (08), the next
barcode of the list follows 0.2 s later as raw data (one more may be added per stdin line; none
left: nothing follows; with --piece=N it goes out in pieces of N bytes, 0.1 s apart, as from a
port that hands on N bytes at a time); in another trigger mode it is refused (CMD_NAK, cause 06
denied). STOP_DECODE (E5) is acknowledged and drops what is not sent yet. A wrong checksum gets
CMD_NAK cause 01 (resend), an unknown opcode cause 02 (bad context); CMD_ACK is D0.
"""
import os
import sys
import time

from ptylink import log, serve

piece = int(sys.argv[2][8:]) if sys.argv[2:3] and sys.argv[2].startswith("--piece=") else 0
codes = sys.argv[3 if piece else 2:]
params = {}
buf = bytearray()
pending = []  # (time, what is left to send) of the decode going on


def frame(opcode, data=b""):
    body = bytes([len(data) + 4, opcode, 0x00, 0x00]) + data
    return body + ((0x10000 - sum(body)) & 0xFFFF).to_bytes(2, "big")


def on_data(master, data):
    buf.extend(data)
    while buf and len(buf) >= buf[0] + 2:
        n = buf[0]
        body, check = bytes(buf[:n]), int.from_bytes(buf[n:n + 2], "big")
        del buf[:n + 2]
        log("ssi_scanner: frame", body.hex())
        if (sum(body) + check) & 0xFFFF != 0:
            os.write(master, frame(0xD1, b"\x01"))
        elif body[1] == 0xC6:
            for i in range(5, n - 1, 2):
                params[body[i]] = body[i + 1]
            os.write(master, frame(0xD0))
        elif body[1] == 0xE4 and params.get(0x8A) == 0x08:
            os.write(master, frame(0xD0))
            pending[:] = [(time.time() + 0.2, codes.pop(0).encode())] if codes else []
        elif body[1] == 0xE4:
            os.write(master, frame(0xD1, b"\x06"))
        elif body[1] == 0xE5:
            pending.clear()
            os.write(master, frame(0xD0))
        else:
            os.write(master, frame(0xD1, b"\x02"))


def on_tick(master):
    if pending and time.time() >= pending[0][0]:
        data = pending.pop()[1]
        log("ssi_scanner: sends", data[:piece or len(data)].decode())
        os.write(master, data[:piece or len(data)])
        if piece and data[piece:]:
            pending.append((time.time() + 0.1, data[piece:]))


serve(sys.argv[1], on_data, lambda master, line: codes.append(line), on_tick)
