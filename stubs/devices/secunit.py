"""Stand-in for the security unit module on a serial port.
    secunit.py DEVNAME SOFTWARE HARDWARE SN KEY      e.g. ttyS3 1.02 H1.0 0102030405060708 00112233
DEVNAME is linked at $STUB_ROOT/dev/DEVNAME. SOFTWARE and HARDWARE are 4 characters each; "0.10"
answers the legacy command set. SN is 8 bytes and KEY the module key (hex).
Request: 55 | CLA INS P1 P2 | length (2) | data | check; answer: 55 | status (2) | length (2) |
data | check, the check being the complement of the XOR of the bytes between head and check.
Its computing stands in for the real cipher: "encrypting" is XOR with the key, a MAC is the CRC-32
of key + data, the legacy boot handshake's "encryption" SHA-256 of key + data, cut to 16 bytes.
The session key comes from the negotiation; the handshake's answers from the random numbers sent. Status 9000, or 6985 (no session yet), 6988 (wrong MAC),
6A80 (wrong data), 6A86 (wrong block), 6300 (authentication failed), 6D00 (unknown command).
A stdin line "INSP1 STATUS" (e.g. "A106 6A82") makes those commands answer that status; "9000"
again clears it.
"""
import hashlib
import os
import sys
import zlib

from ptylink import log, serve

soft, hard = sys.argv[2].encode(), sys.argv[3].encode()
sn, kin = bytes.fromhex(sys.argv[4]), bytes.fromhex(sys.argv[5])
st = {"rand": b"", "session": None, "amctr": bytes(6), "blocks": None}
errors = {}
buf = bytearray()


class Refused(Exception):
    pass


def check(ok, sw):
    if not ok:
        raise Refused(sw)


def enc(key, data):
    return bytes(b ^ key[i % len(key)] for i, b in enumerate(data))


def mac(key, data):
    return zlib.crc32(key + data).to_bytes(4, "big")


def session():
    check(st["session"], 0x6985)
    return st["session"]


def verified(key, data):
    check(mac(key, data[:-4]) == data[-4:], 0x6988)
    return data[:-4]


def inv(data):
    return bytes(~b & 0xFF for b in data)


def seal(d):
    return hashlib.sha256(kin + d).digest()[:16]


def inner(d):
    e = seal(d + inv(d))
    return bytes(a ^ b for a, b in zip(e[:8], e[8:16]))


def rand(d):
    st["rand"] = os.urandom(d[0])
    return st["rand"]


def negotiate(d):
    r = os.urandom(48)
    st["session"] = mac(kin, verified(kin, d) + r) * 4
    return enc(kin, r) + mac(kin, enc(kin, r))


def counter(d):
    st["amctr"] = enc(kin, d)[:6]
    return b""


def outer(d):
    check(d == inner(st["rand"]), 0x6300)
    return b""


def step2(d):
    check(d[len(d) // 2:] == inv(d[:len(d) // 2]), 0x6A80)
    return seal(d)


def start_upgrade(d):
    st["blocks"] = [int.from_bytes(d, "big"), 0]
    return b""


def block(d):
    check(st["blocks"] and int.from_bytes(d[:2], "big") == st["blocks"][1], 0x6A86)
    st["blocks"][1] += 1
    return b""


def finish(d):
    b, st["blocks"] = st["blocks"], None
    check(b and b[0] == b[1], 0x6A80)
    return b""


calmac = lambda d: mac(session(), d)
encrypt = lambda d: enc(session(), d) + mac(session(), enc(session(), d))
verify = lambda d: verified(session(), d) and b""
decrypt = lambda d: enc(session(), verified(session(), d))
password = lambda d: enc(kin, verified(kin, d))
same_sn = lambda d: check(d == sn, 0x6A80) or b""
COMMON = {
    (0xA0, 0x00, 0x00): lambda d: soft + hard, (0xA0, 0x01, 0x00): lambda d: sn,
    (0xA0, 0x01, 0x02): lambda d: sn + b"\x00\x01", (0xA0, 0x03, 0x01): same_sn, (0xA0, 0x06, 0x01): same_sn,
    (0xA0, 0x04, 0x01): step2, (0xA0, 0x07, 0x02): outer,
    (0xA1, 0x01, 0x02): lambda d: sn + st["amctr"] + mac(kin, sn + st["amctr"]), (0xA1, 0x02, 0x02): negotiate,
    (0xA1, 0x03, 0x02): lambda d: session() and b"", (0xA1, 0x04, 0x02): lambda d: session() and b"",
    (0xA1, 0x05, 0x02): lambda d: session() and b"", (0xA1, 0x06, 0x02): decrypt, (0xA1, 0x07, 0x02): counter,
    (0xA3, 0x01, 0x00): start_upgrade, (0xA3, 0x02, 0x00): block, (0xA3, 0x03, 0x00): finish,
}
LEGACY = {
    (0xA0, 0x02, 0x02): rand, (0xA0, 0x05, 0x02): inner, (0xA0, 0x08, 0x02): password, (0xA0, 0x09, 0x02): calmac,
    (0xA0, 0x0A, 0x02): verify, (0xA0, 0x0B, 0x02): encrypt, (0xA0, 0x0C, 0x02): decrypt,
}
NEW = {
    (0xA0, 0x02, 0x02): lambda d: rand(d) if len(d) == 1 else password(d), (0xA0, 0x03, 0x02): calmac,
    (0xA0, 0x04, 0x02): verify, (0xA0, 0x05, 0x02): encrypt, (0xA0, 0x06, 0x02): decrypt,
    (0xA0, 0x08, 0x02): lambda d: mac(kin, d), (0xA0, 0x09, 0x02): lambda d: b"", (0xA0, 0x0A, 0x02): calmac,
    (0xA0, 0x0B, 0x02): verify, (0xA0, 0x0C, 0x02): encrypt, (0xA0, 0x0D, 0x02): decrypt,
}
COMMANDS = dict(COMMON)
COMMANDS.update(LEGACY if soft == b"0.10" else NEW)


def xor(data):
    x = 0
    for b in data:
        x ^= b
    return ~x & 0xFF


def on_line(master, line):
    key, sw = line.split()
    errors[bytes.fromhex(key)] = int(sw, 16)


def answer(req):
    head, data = req[2:4], req[7:-1]
    if errors.get(head, 0x9000) != 0x9000:
        return errors[head], b""
    command = COMMANDS.get(tuple(req[2:5]))
    if command is None:
        return 0x6D00, b""
    try:
        return 0x9000, command(data)
    except Refused as e:
        return e.args[0], b""


def on_data(master, data):
    buf.extend(data)
    while buf:
        if buf[0] != 0x55:
            del buf[0]
            continue
        if len(buf) < 8 or len(buf) < 8 + int.from_bytes(buf[5:7], "big"):
            return
        req = bytes(buf[:8 + int.from_bytes(buf[5:7], "big")])
        del buf[:len(req)]
        if xor(req[1:-1]) != req[-1]:
            log("secunit: bad check", req.hex())
            continue
        sw, out = answer(req)
        log("secunit: %s -> %04X %s" % (req[1:5].hex(), sw, out.hex()))
        body = sw.to_bytes(2, "big") + len(out).to_bytes(2, "big") + out
        os.write(master, b"\x55" + body + bytes([xor(body)]))


serve(sys.argv[1], on_data, on_line)
