"""Shared part of the device stand-ins (not a device itself): a raw pseudo-terminal linked at
$STUB_ROOT/dev/NAME, "ready" on stdout, then a loop that hands the stand-in what the code wrote
(on_data), each line of stdin (on_line) and a tick every 20 ms (on_tick). Ends, removing the link,
when stdin closes or on SIGTERM."""
import os
import pty
import select
import signal
import sys
import tty


def serve(name, on_data, on_line=None, on_tick=None):
    master, slave = pty.openpty()
    tty.setraw(master)
    tty.setraw(slave)
    link = os.path.join(os.environ["STUB_ROOT"], "dev", name)
    os.makedirs(os.path.dirname(link), exist_ok=True)
    if os.path.lexists(link):
        os.remove(link)
    os.symlink(os.ttyname(slave), link)
    signal.signal(signal.SIGTERM, lambda *a: sys.exit(0))
    print("ready", flush=True)
    try:
        while True:
            r = select.select([master, sys.stdin], [], [], 0.02)[0]
            if sys.stdin in r:
                line = sys.stdin.readline()
                if not line:
                    return
                if on_line:
                    on_line(master, line.strip())
            if master in r:
                on_data(master, os.read(master, 4096))
            if on_tick:
                on_tick(master)
    finally:
        if os.path.islink(link) and os.readlink(link) == os.ttyname(slave):
            os.remove(link)


def log(*args):
    print(*args, file=sys.stderr, flush=True)
