#!/bin/sh
# Test JVM launcher (the pom's surefire <jvm>): runs java in a network namespace of its own with
# loopback and a wlan0, since LocalNetcoreImpl reads the MAC of wlan0 and a machine here has none.
# wlan0 is one end of a veth pair (the dummy link type is not available); Java lists an interface
# only when it is up with an address. Without unshare (not root) java runs as it is.
java=${NETNS_JAVA:-java}
if unshare -n true 2>/dev/null; then
  exec unshare -n sh -c 'ip link set lo up && ip link add wlan0 address 02:00:00:00:00:01 type veth peer name wlan1 &&
    ip link set wlan0 up && ip addr add 192.168.77.2/24 dev wlan0 && exec "$@"' sh "$java" "$@"
fi
exec "$java" "$@"
