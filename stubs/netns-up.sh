#!/usr/bin/env bash
# Test host for the fiscal register stand-in: a network namespace joined to this machine by a
# veth pair. This side is 10.213.0.1/30, the namespace side 10.213.0.2/30; both are private
# addresses, which the fiscal relay accepts (it refuses loopback). Safe to run again.
set -euo pipefail
NS=${NQ_NETNS:-nqfiscal}
command -v ip >/dev/null || { apt-get update -q && apt-get install -y -q iproute2; }
ip netns list | grep -qw "$NS" || ip netns add "$NS"
if ! ip link show nqveth0 >/dev/null 2>&1; then
  ip link add nqveth0 type veth peer name nqveth1
  ip link set nqveth1 netns "$NS"
fi
ip addr replace 10.213.0.1/30 dev nqveth0
ip link set nqveth0 up
ip netns exec "$NS" ip addr replace 10.213.0.2/30 dev nqveth1
ip netns exec "$NS" ip link set nqveth1 up
ip netns exec "$NS" ip link set lo up
