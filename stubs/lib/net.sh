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

valid_ip() { # dotted IPv4
	case $1 in *[!0-9.]*|*..*|.*|*.) return 1 ;; esac
	local IFS=.; set -- $1
	[ $# -eq 4 ] && [ "$1" -le 255 ] && [ "$2" -le 255 ] && [ "$3" -le 255 ] && [ "$4" -le 255 ]
}
ip2int() { local IFS=.; set -- $1; echo $((($1 << 24) + ($2 << 16) + ($3 << 8) + $4)); }
int2ip() { echo "$(($1 >> 24 & 255)).$(($1 >> 16 & 255)).$(($1 >> 8 & 255)).$(($1 & 255))"; }
# same_net A B MASK: A and B are in one subnet
same_net() { [ $(($(ip2int "$1") & $(ip2int "$3"))) -eq $(($(ip2int "$2") & $(ip2int "$3"))) ]; }

# interface state: if/NAME holds "ADDR MASK HWADDR UP" (- when unset, UP 1 or 0)
if_read() { [ -f "$NET/if/$1" ] && read -r ADDR MASK HW UP <"$NET/if/$1"; }
if_write() { echo "$2 $3 $4 $5" >"$NET/.if.$$" && mv -f "$NET/.if.$$" "$NET/if/$1"; }
# drop interface NAME (and its aliases NAME:n) with its default routes
if_drop() {
	rm -f "$NET/if/$1" "$NET/if/$1":*
	routes_drop "$1"; write_netdev
}
routes_drop() { # drop the default routes through DEV
	grep -v " $1\$" "$NET/routes" >"$NET/.routes.$$" 2>/dev/null; mv -f "$NET/.routes.$$" "$NET/routes"
}
