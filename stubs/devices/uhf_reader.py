"""Stand-in for the handheld's UHF RFID reader module on the serial port /dev/ttyMSM2.
    uhf_reader.py SOFTWARE_VERSION [uid=HEX] [TAG...]
SOFTWARE_VERSION (hex) follows the 6-byte hardware version in GetVersion's reply: 3 bytes make
the stand-in the tag module (length field of 7-bit groups, low first; its opcodes), any other
length the RMU900+ (one length byte; its opcodes). uid is what the tag module's ReadUid gives.
TAG = EPC[/USER[/ACCESS_PASSWORD[/KILL_PASSWORD]]] in hex: a tag in the field, its memory banks
reserved (kill and access password), UII (CRC, PC, EPC), TID, user.
Frames: AA, length (counts itself, command, [status,] payload, CRC), command (bit 7: CRC present),
payload, CRC-16 (CCITT, start FFFF, inverted, high byte first, over length..payload), 55; AA 55 FF
in between are escaped with FF. A reply mirrors the request's CRC bit and puts a status byte before
its payload: bit 7 failed, bit 0 an error code follows (on success: no tag / the UID follows).
Error codes: 03 memory overrun, 04 memory locked, 09 wrong password, 0A no such tag in the field.
The module answers only while $STUB_ROOT/proc/vbat_en and usb_dc_en say "on" (init powers it).
A stdin line "badcrc" gives the next reply a wrong CRC.
"""
import os
import sys

from ptylink import log, serve

# opcodes, as in UhfRmu900PlusCommands.getRmuOpCode and UhfTagCommands.getRlmOpCode
RMU = {0x00: "IsReady", 0x01: "GetPower", 0x02: "SetPower", 0x03: "SetFrequency", 0x04: "GetFrequency",
       0x07: "GetVersion", 0x10: "StartInventorySingleTag", 0x11: "StartInventoryWithAntiCollision",
       0x12: "StopOperation", 0x13: "ReadDataByUii", 0x14: "WriteWordDataByUii", 0x15: "EraseDataByUii",
       0x16: "LockMemByUii", 0x17: "KillTagByUii", 0x18: "InventorySingleStep", 0x19: "ReadDataFromSingleTag",
       0x1A: "WriteWordDataToSingleTag"}
RLM = {0x07: "GetVersion", 0x20: "IsReady", 0x21: "GetPower", 0x22: "SetPower", 0x23: "GetFrequency",
       0x24: "SetFrequency", 0x30: "StartInventorySingleTag", 0x31: "StartInventoryWithAntiCollision",
       0x32: "StopOperation", 0x33: "InventorySingleStep", 0x40: "ReadDataByUii", 0x41: "ReadDataFromSingleTag",
       0x42: "WriteWordDataByUii", 0x43: "WriteWordDataToSingleTag", 0x44: "WriteBlockDataByUii",
       0x45: "WriteBlockDataToSingleTag", 0x46: "EraseDataByUii", 0x47: "EraseDataFromSingleTag",
       0x48: "LockMemByUii", 0x49: "LockMemFromSingleTag", 0x4A: "KillTagByUii", 0x4B: "KillSingleTag",
       0x50: "AddFilter", 0x51: "DeleteFilterByIndex", 0x52: "SelectFilterByIndex", 0x53: "GetFilterByIndex",
       0x60: "EnterSleepMode", 0x61: "ReadUid"}
OVERRUN, LOCKED, WRONG_PASSWORD, NO_TAG = 0x03, 0x04, 0x09, 0x0A
ZERO = bytes(4)

software = bytes.fromhex(sys.argv[1])
tag_module = len(software) == 3
ops = RLM if tag_module else RMU
uid = bytes.fromhex("0102030405060708")
state = {"power": 26, "frequency": bytes([1, 0, 0x10, 16, 2, 0]), "badcrc": False}
filters, active = {}, []


def crc16(data):
    r = 0xFFFF
    for b in data:
        r ^= b << 8
        for _ in range(8):
            r = ((r << 1) ^ 0x1021 if r & 0x8000 else r << 1) & 0xFFFF
    return bytes([(r ^ 0xFFFF) >> 8, (r ^ 0xFFFF) & 0xFF])


def varint(n):
    out = bytearray()
    while n > 0x7F:
        out.append(n & 0x7F | 0x80)
        n >>= 7
    return bytes(out + bytes([n]))


def take_varint(b, i):
    n = shift = 0
    while True:
        n |= (b[i] & 0x7F) << shift
        shift += 7
        i += 1
        if not b[i - 1] & 0x80:
            return n, i


class Tag:
    def __init__(self, spec):
        parts = (spec.split("/") + ["", "", ""])[:4]
        epc, user = bytes.fromhex(parts[0]), bytes.fromhex(parts[1] or "00" * 8)
        self.mem = [bytearray(bytes.fromhex(parts[3] or "00000000") + bytes.fromhex(parts[2] or "00000000")),
                    bytearray(bytes(2) + bytes([len(epc) // 2 << 3, 0]) + epc),
                    bytearray(bytes.fromhex("E2801100") + crc16(epc) + bytes(2)), bytearray(user)]
        self.lock = 0  # 10 bits, two a field (password lock, permanent lock): kill, access, UII, TID, user
        self.alive = True
        self.fix_crc()

    def uii(self):
        return bytes(self.mem[1][2:4 + (self.mem[1][2] >> 3) * 2])

    def fix_crc(self):
        self.mem[1][0:2] = crc16(self.uii())

    def secured(self, pwd):
        """True/False for the secured/open state the password gives, None for a wrong one."""
        if pwd != ZERO:
            return True if pwd == bytes(self.mem[0][4:8]) else None
        return bytes(self.mem[0][4:8]) == ZERO

    def field(self, bank, word):
        return (0 if word < 2 else 1) if bank == 0 else bank + 1

    def may(self, bank, word, secured, writing):
        f = self.field(bank, word)
        pwd, perma = self.lock >> (9 - 2 * f) & 1, self.lock >> (8 - 2 * f) & 1
        if bank == 0 or writing:
            return not pwd or (secured and not perma)
        return True

    def read(self, pwd, bank, ptr, cnt):
        secured = self.secured(pwd)
        if secured is None:
            return WRONG_PASSWORD, None
        end = len(self.mem[bank]) // 2 if cnt == 0 else ptr + cnt
        if end > len(self.mem[bank]) // 2 or ptr >= end:
            return OVERRUN, None
        if not all(self.may(bank, w, secured, False) for w in range(ptr, end)):
            return LOCKED, None
        return None, bytes(self.mem[bank][ptr * 2:end * 2])

    def write(self, pwd, bank, ptr, data):
        """Writes word by word; returns (error code or None, words written)."""
        secured = self.secured(pwd)
        if secured is None:
            return WRONG_PASSWORD, 0
        for i in range(len(data) // 2):
            w = ptr + i
            if w >= len(self.mem[bank]) // 2:
                return OVERRUN, i
            if not self.may(bank, w, secured, True):
                return LOCKED, i
            self.mem[bank][w * 2:w * 2 + 2] = data[i * 2:i * 2 + 2]
            if bank == 1 and w > 0:
                self.fix_crc()
        return None, len(data) // 2

    def do_lock(self, pwd, lock):
        secured = self.secured(pwd)
        if secured is None:
            return WRONG_PASSWORD
        bits = int.from_bytes(lock, "big")
        mask, action = bits >> 10 & 0x3FF, bits & 0x3FF
        perma = sum(3 << (8 - 2 * f) for f in range(5) if self.lock >> (8 - 2 * f) & 1)
        if not secured or mask & perma:
            return LOCKED
        self.lock = self.lock & ~mask | action & mask
        return None

    def kill(self, pwd):
        if pwd == ZERO or pwd != bytes(self.mem[0][0:4]):
            return WRONG_PASSWORD
        self.alive = False
        return None


tags = []
for arg in sys.argv[2:]:
    if arg.startswith("uid="):
        uid = bytes.fromhex(arg[4:])
    else:
        tags.append(Tag(arg))


def selected(tag, sel):
    ptr, i = take_varint(sel, 1)
    mask = sel[i:]
    bits = "".join(f"{b:08b}" for b in tag.mem[sel[0]])
    return bits[ptr:ptr + len(mask) * 8] == "".join(f"{b:08b}" for b in mask)


def in_view():
    return [t for t in tags if t.alive and all(selected(t, filters[i]) for i in active)]


def by_uii(uii):
    return next((t for t in tags if t.alive and t.uii() == uii), None)


def powered():
    for f in ("vbat_en", "usb_dc_en"):
        try:
            with open(os.path.join(os.environ["STUB_ROOT"], "proc", f)) as fh:
                if fh.read().strip() != "on":
                    return False
        except OSError:
            return False
    return True


def frame(cmd, crc, status, payload):
    n = 2 + len(payload) + (2 if crc else 0)
    if tag_module:
        length = varint(n + (1 if n + 1 <= 0x7F else 2))
    else:
        length = bytes([n + 1])
    body = length + bytes([cmd | (0x80 if crc else 0), status]) + payload
    if crc:
        c = crc16(body)
        if state["badcrc"]:
            state["badcrc"] = False
            c = bytes([c[0] ^ 0xFF, c[1]])
        body += c
    out = bytearray([0xAA])
    for b in body:
        if b in (0xAA, 0x55, 0xFF):
            out.append(0xFF)
        out.append(b)
    return bytes(out + b"\x55")


def params(p):
    """apwd, bank, word pointer, count and the rest, as PayloadBuilder sends them."""
    ptr, i = take_varint(p, 5)
    return p[0:4], p[4], ptr, p[i], p[i + 1:]


def answer(name, p):
    """Returns a list of (status, payload), the first one the reply, the others reports."""
    ok, fail = (lambda b=b"": [(0x00, b)]), (lambda ec, more=b"": [(0x81, bytes([ec]) + more)])
    view = in_view()
    single = view[0] if view else None
    if name == "IsReady" or name == "StopOperation" or name == "EnterSleepMode":
        return ok()
    if name == "GetPower":
        return ok(bytes([state["power"]]))
    if name == "SetPower":
        state["power"] = p[1]
        return ok()
    if name == "GetFrequency":
        return ok(state["frequency"])
    if name == "SetFrequency":
        if len(p) != 6:
            return [(0x80, b"")]
        state["frequency"] = p
        return ok()
    if name == "GetVersion":
        return ok(b"STUHF1" + software)
    if name == "ReadUid":
        return [(0x01, uid)]
    if name in ("StartInventorySingleTag", "StartInventoryWithAntiCollision"):
        found = view[:1] if name == "StartInventorySingleTag" else view
        return ok() + [(0x00, t.uii()) for t in found]
    if name == "InventorySingleStep":
        return ok(single.uii()) if single else [(0x01, b"")]
    if name in ("ReadDataByUii", "ReadDataFromSingleTag"):
        apwd, bank, ptr, cnt, rest = params(p)
        tag = by_uii(rest) if name == "ReadDataByUii" else single
        if tag is None:
            return fail(NO_TAG)
        ec, data = tag.read(apwd, bank, ptr, cnt)
        if ec is not None:
            return fail(ec)
        data = (len(data).to_bytes(2, "big") if cnt == 0 else b"") + data
        return ok(data if name == "ReadDataByUii" else data + tag.uii())
    if name.startswith("Write") or name.startswith("Erase"):
        apwd, bank, ptr, cnt, rest = params(p)
        data, rest = (rest[:cnt * 2], rest[cnt * 2:]) if name.startswith("Write") else (bytes(cnt * 2), rest)
        tag = by_uii(rest) if name.endswith("ByUii") else single
        if tag is None:
            return fail(NO_TAG)
        uii = tag.uii()
        ec, n = tag.write(apwd, bank, ptr, data)
        if ec is None:
            return ok(b"" if name.endswith("ByUii") else tag.uii())
        if "Block" not in name:
            return fail(ec)
        return fail(ec, bytes([n])) if name.endswith("ByUii") else [(0x81, uii + bytes([ec, n]))]
    if name.startswith("Lock"):
        tag = by_uii(p[7:]) if name == "LockMemByUii" else single
        if tag is None:
            return fail(NO_TAG)
        ec = tag.do_lock(p[0:4], p[4:7])
        return fail(ec) if ec is not None else ok(b"" if name == "LockMemByUii" else tag.uii())
    if name.startswith("Kill"):
        tag = by_uii(p[4:]) if name == "KillTagByUii" else single
        if tag is None:
            return fail(NO_TAG)
        uii, ec = tag.uii(), tag.kill(p[0:4])
        return fail(ec) if ec is not None else ok(b"" if name == "KillTagByUii" else uii)
    if name == "AddFilter":
        filters[p[0]] = p[2:p[1]]
        return ok()
    if name == "DeleteFilterByIndex":
        if filters.pop(p[0], None) is None:
            return [(0x80, b"")]
        active[:] = [i for i in active if i != p[0]]
        return ok()
    if name == "SelectFilterByIndex":
        active[:] = [i for i in range(p[0], p[0] + p[1]) if i in filters]
        return ok()
    if name == "GetFilterByIndex":
        return ok() + [(0x00, bytes([i, len(filters[i]) + 2]) + filters[i])
                       for i in range(p[0], p[0] + p[1]) if i in filters]
    return []


def request(master, body):
    if tag_module:
        n, i = take_varint(body, 0)
    else:
        n, i = body[0], 1
    cmd, crc = body[i] & 0x7F, bool(body[i] & 0x80)
    if n != len(body) or crc and crc16(body[:-2]) != body[-2:]:
        log("uhf_reader: bad frame dropped", body.hex())
        return
    name = ops.get(cmd)
    payload = body[i + 1:len(body) - (2 if crc else 0)]
    if not powered() or name is None:
        log("uhf_reader: no answer to", hex(cmd), name, "powered" if powered() else "unpowered")
        return
    replies = answer(name, payload)
    log("uhf_reader:", name, payload.hex(), "->", [(hex(s), b.hex()) for s, b in replies])
    os.write(master, b"".join(frame(cmd, crc, s, b) for s, b in replies))


rx = {"body": None, "escape": False}


def on_data(master, data):
    for b in data:
        if rx["body"] is None:
            if b == 0xAA:
                rx["body"], rx["escape"] = bytearray(), False
        elif rx["escape"]:
            rx["body"].append(b)
            rx["escape"] = False
        elif b == 0xFF:
            rx["escape"] = True
        elif b == 0x55:
            body, rx["body"] = bytes(rx["body"]), None
            try:
                request(master, body)
            except (IndexError, ValueError) as e:
                log("uhf_reader: malformed frame", body.hex(), e)
        elif b == 0xAA:
            rx["body"] = bytearray()
        else:
            rx["body"].append(b)


def on_line(master, line):
    if line == "badcrc":
        state["badcrc"] = True


serve("ttyMSM2", on_data, on_line)
