"""Stand-in for the xDSL modem that the device reaches over telnet (192.168.1.1:23 on the device).
    modem.py VENDOR PORT [KEY=VALUE...]        VENDOR: broadcom or conexant
A TCP server on 127.0.0.1:PORT with the vendor's login dialogue (banner naming BCM or Conexant,
"Login:", "Password:", the user and password given, admin by default, then the prompt " > " or
"$"; a refused login asks again). Each command line
is echoed and answered from the line values below in the vendor's format: Broadcom "adsl info
--stats", "adsl info --Bits", "wan show"; Conexant "get dsl config", "get dsl params", "get dsl
stats cntrs", "get atm vc intf"; other commands get an empty reply, quit/exit closes.
Values (KEY=VALUE, also one a stdin line to change them later): status, mode (the standard),
up/down (line rates, kbps), maxup/maxdown, snrup/snrdown, attnup/attndown, pwrup/pwrdown (dB,
dBm), crc*/fec*/hec* up/down (error counters), pvc (VPI/VCI,...), bits (bits of each data tone),
channel (FAST or INTR), mute=1 (commands go unanswered), blank (commands, comma-separated, that
get an empty reply), user/password (the login), banner (the banner line instead of the vendor's).
"""
import socketserver
import sys
import threading

vendor, port = sys.argv[1], int(sys.argv[2])
v = dict(status="Showtime", mode="ADSL2+", up="1024", down="8192", maxup="1280", maxdown="20059",
         snrup="12.5", snrdown="30.5", attnup="10.5", attndown="25.5", pwrup="12.4", pwrdown="20.5",
         crcup="0", crcdown="0", fecup="0", fecdown="0", hecup="0", hecdown="0", pvc="0/35",
         bits="8", channel="INTR", mute="0", blank="", user="admin", password="admin")
v.update(a.split("=", 1) for a in sys.argv[3:])


def log(*args):
    print("modem:", *args, file=sys.stderr, flush=True)


def tones(first, last, count):
    return [int(v["bits"]) if first <= t <= last else 0 for t in range(count)]


def pair(k1, v1, k2="", v2="", w1=18, w2=22):
    return ("%-*s: %-*s%s" % (w1, k1, w2, v1, "%-*s: %s" % (w1 + 1, k2, v2) if k2 else "")).rstrip()


def pvcs():
    return [p.split("/") for p in v["pvc"].split(",") if p]


def bcm_stats():
    up = v["status"].startswith("Showtime")
    out = ["adsl: ADSL driver and PHY status", "Status: " + v["status"], "Retrain Reason: 0"]
    if up:
        out += ["Max:\tUpstream rate = %s Kbps, Downstream rate = %s Kbps" % (v["maxup"], v["maxdown"]),
                "Channel:\t%s, Upstream rate = %s Kbps, Downstream rate = %s Kbps" % (v["channel"], v["up"], v["down"]),
                "", "Link Power State:\tL0", "Mode:\t\t\t" + v["mode"], "TPS-TC:\t\t\tATM Mode", "Trellis:\t\tON",
                "Line Status:\t\tNo Defect", "Training Status:\t" + v["status"], "\t\tDown\t\tUp"]
        out += ["%s\t %s\t\t %s" % (k, v[n + "down"], v[n + "up"]) for k, n in
                (("SNR (dB):", "snr"), ("Attn(dB):", "attn"), ("Pwr(dBm):", "pwr"))]
        out += ["", "\t\tDown\t\tUp"]
        out += ["%s\t\t%s\t\t%s" % (k, v[n + "down"], v[n + "up"]) for k, n in
                (("SFErr:", "crc"), ("RSCorr:", "fec"), ("HEC:", "hec"))]
        out += ["RSUnCorr:\t0\t\t0", "OCD:\t\t0\t\t0", "LCD:\t\t0\t\t0", "", "INP:\t\t0.00\t\t0.00"]
    return out


def bcm_bits():
    return bcm_stats()[:5] + ["", "Tone number      Bit Allocation"] + [
        "%4d\t\t%d" % (t, b) for t, b in enumerate(tones(6, 31, 32) + tones(32, 511, 512)[32:])]


def bcm_wan():
    return ["VCC\tService\t\tInterface\tProto.\tIGMP\tStatus\t\tIP", "\tName\t\tName\t\t\t\t\t\taddress"] + [
        "0.%s.%s\tbr_0_%s_%s\tatm%d\t\tBridge\tN/A\tUp\t\t0.0.0.0" % (p[0], p[1], p[0], p[1], i)
        for i, p in enumerate(pvcs())]


def cnx_config():
    return [pair("Whip", "Disable", "Annex Type", "ADSL2/2+"), pair("Standard", "Adsl2PlusAuto", "Trellis coding", "Enable"),
            pair("Conn Standard", v["mode"], "Max Down Rate", "0x1ff"), pair("Bit Swap", "Enable", "Pmode", "Enable"),
            pair("Oper Status", v["status"], "Startup Progress", "0x0"), pair("Profile", "Mii")]


def cnx_bins(bits):
    return ["Bin %3d = %s" % (b, "".join("%3x" % x for x in bits[b:b + 16])) for b in range(0, len(bits), 16)]


def cnx_params():
    w = dict(w1=21, w2=20)
    return [pair("Vendor ID", "0039", **w), pair("Standard", v["mode"], "Trellis Coding", "-", **w),
            pair("Local Tx. Power(dB)", v["pwrup"], "Remote Tx.Power(dB)", v["pwrdown"], **w),
            pair("Local Line Atten(dB)", v["attndown"], "Remote Line Atten(dB)", v["attnup"], **w),
            pair("Local SNR Margin(dB)", v["snrdown"], "Remote SNR Margin(dB)", v["snrup"], **w),
            pair("Tx Line Rate(kbps)", v["up"], "Rx Line Rate(kbps)", v["down"], **w), "",
            "           UpIntrlvd UpFast DownIntrlvd DownFast"] + [
        "%s: -         -      -           -" % r for r in ("AS0(kbps)", "AS1(kbps)", "LS0(kbps)", "LS1(kbps)")] + [
        "", "Upstream Bits Per Bin:"] + cnx_bins(tones(6, 31, 64)) + ["Downstream Bits Per Bin:"] + cnx_bins(
        tones(32, 511, 512)) + [pair("Rx Line Capability", " %s kbps" % v["maxdown"], "Tx Line Capability",
                                     "  %s kbps" % v["maxup"], w1=19, w2=18)]


def cnx_stats():
    out = [pair("%s %s Interleave" % (s, k), "-", "%s %s Fast" % (s, k), "-", 20, 15)
           for k in ("FEC", "CRC", "NCD", "HEC") for s in ("Near", "Far")]
    return out + [pair("Local %s0" % k.upper(), v[k + "down"], "Rmt %s0" % k.upper(), v[k + "up"], 20, 15)
                  for k in ("hec", "fec", "crc")]


def cnx_atm():
    out = []
    for i, p in enumerate(pvcs()):
        out += ["%-16s: %-12s%-9s: %-12s%-9s: %s" % ("LowIf", "atm-0", "VPI", p[0], "VCI", p[1]), pair("VC IfName", "aal5-%d" % i, "VC Type", "PVC", 16, 12),
                pair("Admin Status", "Up", "Oper Status", "Up", 16, 12), ""]
    return out


VENDORS = {
    "broadcom": ("BCM96348 ADSL Router", " > ", {"adsl info --stats": bcm_stats, "adsl info --Bits": bcm_bits,
                                                  "wan show": bcm_wan}),
    "conexant": ("Conexant ADSL Router", "$", {"get dsl config": cnx_config, "get dsl params": cnx_params,
                                               "get dsl stats cntrs": cnx_stats, "get atm vc intf": cnx_atm}),
}
banner, prompt, commands = VENDORS[vendor]


class Session(socketserver.StreamRequestHandler):
    def line(self):
        """One line the client typed: ends at CR or LF (a CR LF or CR NUL pair counts once)."""
        out = bytearray()
        while True:
            c = self.rfile.read(1)
            if not c:
                return None
            if c in b"\r\n":
                if out or c == b"\r":
                    return out.decode("latin-1")
            elif c != b"\0":
                out += c

    def send(self, text):
        self.wfile.write(text.replace("\n", "\r\n").encode("latin-1"))
        self.wfile.flush()

    def handle(self):
        log(vendor, "connection from", self.client_address)
        self.send("\n%s\nLogin: " % v.get("banner", banner))
        while True:
            user = self.line()
            self.send("\nPassword: ")
            password = self.line()
            if user is None or password is None:
                return
            if (user, password) == (v["user"], v["password"]):
                break
            self.send("\nLogin incorrect\nLogin: ")
        self.send("\n" + prompt)
        while True:
            cmd = self.line()
            if cmd is None or cmd.strip() in ("quit", "exit"):
                return
            log(vendor, "command", repr(cmd), "muted" if v["mute"] == "1" else "")
            if v["mute"] == "1":
                continue
            body = [] if cmd.strip() in v["blank"].split(",") else commands.get(cmd.strip(), lambda: [])()
            self.send(cmd + "\n\n" + "".join(s + "\n" for s in body) + "\n" + prompt)


class Server(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


server = Server(("127.0.0.1", port), Session)
threading.Thread(target=server.serve_forever, daemon=True).start()
print("ready", flush=True)
for change in sys.stdin:
    if "=" in change:
        key, value = change.strip().split("=", 1)
        v[key] = value
        log(vendor, "set", key, "=", value)
server.shutdown()
