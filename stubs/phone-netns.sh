#!/bin/sh
# Stand-in network for phone transfer — not part of the program. Two network namespaces joined
# only by a veth pair, so neither side sees this machine's own network: "sc-phone" (10.213.7.2/24,
# where PhoneApp runs) and "sc-pc" (10.213.7.1/24, where the program runs). Pick another /24 in
# NET=... if 10.213.7.0/24 is used on this machine (check with: ip addr).
#   sudo stubs/phone-netns.sh up
#   sudo ip netns exec sc-phone java -cp CP app.safecookie.stubs.PhoneApp phone.json
#   sudo ip netns exec sc-pc java -cp CP app.safecookie.ui.Main      (or any program on the PC side)
#   sudo stubs/phone-netns.sh down
set -e
NET=${NET:-10.213.7}
case "$1" in
up)
    ip netns add sc-pc
    ip netns add sc-phone
    ip link add sc-pc0 netns sc-pc type veth peer name sc-phone0 netns sc-phone
    ip -n sc-pc addr add "$NET.1/24" dev sc-pc0
    ip -n sc-phone addr add "$NET.2/24" dev sc-phone0
    for n in sc-pc sc-phone; do ip -n $n link set lo up; done
    ip -n sc-pc link set sc-pc0 up
    ip -n sc-phone link set sc-phone0 up
    ;;
down)
    ip netns del sc-pc
    ip netns del sc-phone
    ;;
*)
    echo "usage: $0 up|down" >&2; exit 2
    ;;
esac
