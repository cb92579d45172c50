# Shared by the stand-ins of the device's network tools (su, busybox, start, stop): the stand-in
# network state lives in $STUB_ROOT/net (if/NAME: one file an interface, routes: the default
# routes) and is shown in $STUB_ROOT/proc/net/dev and $STUB_ROOT/sys/class/net/ppp0/operstate.
NET="${STUB_ROOT:?STUB_ROOT names the stand-in root}/net"

# /proc/net/dev as the kernel prints it: lo and every interface there is (not the aliases)
write_netdev() {
	mkdir -p "$NET/if" "$STUB_ROOT/proc/net"
	{
		echo 'Inter-|   Receive                                                |  Transmit'
		echo ' face |bytes    packets errs drop fifo frame compressed multicast|bytes    packets errs drop fifo colls carrier compressed'
		for n in lo $(ls "$NET/if" | grep -v :); do
			printf '%6s:%8d %7d %4d %4d %4d %5d %10d %9d %8d %7d %4d %4d %4d %5d %7d %10d\n' "$n" 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0
		done
	} >"$STUB_ROOT/proc/net/dev.$$" && mv -f "$STUB_ROOT/proc/net/dev.$$" "$STUB_ROOT/proc/net/dev"
}
